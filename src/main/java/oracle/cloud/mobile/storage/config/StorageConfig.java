/*
 * Stores a reference to the back end's configuration instead of copying its fields, so
 * getBaseConfig().getUrl() gives the back end's base URL.
 */
package oracle.cloud.mobile.storage.config;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.config.MobileBackendConfig;

/**
 * Configuration of the storage service, built from the back end's configuration.
 */
public class StorageConfig implements IConfig {
  private final MobileBackendConfig baseConfig;

  public StorageConfig(MobileBackendConfig baseConfig) {
    this.baseConfig = baseConfig;
  }

  public MobileBackendConfig getBaseConfig() {
    return baseConfig;
  }
}
