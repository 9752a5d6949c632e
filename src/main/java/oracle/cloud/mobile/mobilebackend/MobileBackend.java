/*
 * Creates each service proxy by reflection when it is first asked for, and keeps it per class, so
 * every later call for that class on this back end returns the same instance. The method is
 * synchronized because the HashMap is not thread-safe.
 */
package oracle.cloud.mobile.mobilebackend;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.config.MobileBackendConfig;

/**
 * The library's start: one back end, at one base URL, and its service proxies.
 */
public class MobileBackend {
  private final MobileBackendConfig config;
  private final Map<Class<?>, ServiceProxy> proxies = new HashMap<Class<?>, ServiceProxy>();

  public MobileBackend(String baseUrl) {
    this.config = new MobileBackendConfig(baseUrl);
  }

  public MobileBackendConfig getConfig() {
    return config;
  }

  /**
   * Gives this back end's one proxy of the given class, creating it on the first call.
   */
  public synchronized ServiceProxy getServiceProxy(Class<? extends ServiceProxy> proxyClass) {
    ServiceProxy proxy = proxies.get(proxyClass);
    if (proxy == null) {
      try {
        proxy = proxyClass.getConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("Cannot create " + proxyClass.getName(), e);
      }
      // This is set before initConcreteConfig because that method may read it, as
      // Synchronization's does; if either step throws, nothing is stored and the next call starts
      // over.
      proxy.setMobileBackend(this);
      proxy.initConcreteConfig();
      proxies.put(proxyClass, proxy);
    }
    return proxy;
  }
}
