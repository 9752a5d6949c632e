/*
 * Holds the back end that a proxy belongs to. getMobileBackend gives null until MobileBackend sets
 * it, and setMobileBackend is package-private, so only code in this package can set it.
 */
package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.IConfig;

/**
 * A service of the back end. {@link MobileBackend#getServiceProxy(Class)} creates it, hands it the
 * back end and then calls {@link #initConcreteConfig()}.
 */
public abstract class ServiceProxy {
  private MobileBackend mobileBackend;

  public MobileBackend getMobileBackend() {
    return mobileBackend;
  }

  void setMobileBackend(MobileBackend mobileBackend) {
    this.mobileBackend = mobileBackend;
  }

  /**
   * Builds this service's configuration from the back end's.
   */
  protected abstract IConfig initConcreteConfig();
}
