package oracle.cloud.mobile.config;

/**
 * The type that the back end's and its services' configurations share.
 */
public interface IConfig {
}
