/*
 * Keeps whole answers in memory for each instance, keyed by the exact URL string a
 * CachingHttpConnection used, and offers eviction of one URL or of all; the connection class
 * decides what to read from the cache or keep in it.
 */
package oracle.cloud.mobile.synchronization;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.io.HttpConnection;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;

/**
 * <p>
 * The caching layer that every request goes through.
 * </p>
 * <p>
 * A GET sent with the header X-Sync-Fetch-Policy: service-on-cache-miss is answered from the cache
 * when it holds that URL, else by the service, whose 200 answer is then kept. Other GETs go to the
 * service and leave the cache alone. A request with any other method goes to the service and drops
 * the cached answer for its URL.
 * </p>
 */
public class Synchronization extends ServiceProxy {
  /**
   * A ConcurrentHashMap, so several connections can read and fill it at once; it rejects null, so
   * evictResource(null) throws NullPointerException.
   */
  private final Map<String, CachingHttpConnection.Response> cache = new ConcurrentHashMap<String, CachingHttpConnection.Response>();

  /**
   * Gives a connection to the URL. The request goes out when its answer is first asked for.
   */
  public HttpConnection getConnection(String url) throws IOException, InterruptedException {
    // Nothing is opened yet; each call gives a new connection, and all of them share this cache.
    return new CachingHttpConnection(url, this);
  }

  /**
   * Drops the cached answer for the URL.
   */
  public void evictResource(String url) {
    cache.remove(url);
  }

  /**
   * Drops every cached answer.
   */
  public void purge() throws IOException, InterruptedException {
    cache.clear();
  }

  @Override
  protected IConfig initConcreteConfig() {
    return getMobileBackend().getConfig();
  }

  CachingHttpConnection.Response getCached(String url) {
    return cache.get(url);
  }

  void keep(String url, CachingHttpConnection.Response response) {
    cache.put(url, response);
  }
}
