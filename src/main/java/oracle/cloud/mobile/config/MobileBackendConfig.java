/*
 * Keeps the base URL handed to MobileBackend, unchanged for the config's whole life.
 */
package oracle.cloud.mobile.config;

/**
 * The back end's own configuration: its base URL.
 */
public class MobileBackendConfig implements IConfig {
  private final String url;

  public MobileBackendConfig(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
