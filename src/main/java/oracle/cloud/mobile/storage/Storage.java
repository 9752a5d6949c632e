package oracle.cloud.mobile.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.microedition.io.HttpConnection;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;
import oracle.cloud.mobile.storage.config.StorageConfig;
import oracle.cloud.mobile.synchronization.Synchronization;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Service proxy for the Mobile Backend storage service.
 * 
 * The storage service organizes its content in two levels.
 * 
 * <ul>
 * <li>collections: Collections are directories within the storage where the
 * developer organizes the objects they need.</li>
 * <li>objects: Objects represent the specific files stored by the
 * service.</li>
 * </ul>
 * </p>
 * 
 */
public final class Storage extends ServiceProxy {
  private static final String TAG = Storage.class.getSimpleName();

  private String baseURL;
  private Synchronization mSynchronization;

  /**
   * <p>
   * Create a handle to a particular StorageCollection.
   * </p>
   * <p>
   * This method creates a local instance of a StorageCollection and fetches its
   * description and eTag from the server. It does not create a
   * StorageCollection on the server.
   * </p>
   * 
   * @param id
   *          ID of the StorageCollection
   * @return StorageCollection
   * @throws ServiceProxyException
   *           Failed to fetch the storage collection info from the server.
   */
  public StorageCollection getStorageCollection(String id) throws ServiceProxyException {
    // The handle exists before the fetch; if the fetch throws, it is never returned.
    StorageCollection collection = new StorageCollection(id, this);
    String url = baseURL + "/mobile/platform/storage" + "/collections/" + encodeCollectionName(id);
    fetchSingleCollectionInfo(collection, url);
    return collection;
  }

  /**
   * <p>
   * A convenience method of {@link #getStorageCollection(String id)} to include
   * a folder specific to a user indicated by user name. See also
   * {@link #getStorageCollectionForUserId(String, String)}.
   * </p>
   * 
   * @param id
   *          The ID of the StorageCollection.
   * @param userName
   *          The user name for which all operations on the object should be
   *          performed. The user's ID is looked up on the server.
   * @return The handle to the Storage Collection.
   * @throws ServiceProxyException
   *           Failed to fetch the storage collection info or the user's ID from the server.
   */
  public StorageCollection getStorageCollectionForUser(String id, String userName) throws ServiceProxyException {
    // The user is set after the collection fetch, so that request carries no user query.
    StorageCollection collection = getStorageCollection(id);
    collection.setUserWithUserName(userName);
    return collection;
  }

  /**
   * <p>
   * A convenience method of {@link #getStorageCollection(String id)} to include
   * a folder specific to a user indicated by user ID. See also
   * {@link #getStorageCollectionForUser(String, String)}.
   * </p>
   * 
   * @param id
   *          The ID of the StorageCollection.
   * @param userId
   *          The user ID for which all operations on the object should be
   *          performed. This method does not check whether the user exists.
   * @return The handle to the Storage Collection.
   * @throws ServiceProxyException
   *           Failed to fetch the storage collection info from the server.
   */
  public StorageCollection getStorageCollectionForUserId(String id, String userId) throws ServiceProxyException {
    StorageCollection collection = getStorageCollection(id);
    collection.setUserWithUserID(userId);
    return collection;
  }

  @Override
  protected IConfig initConcreteConfig() {
    StorageConfig config = new StorageConfig(getMobileBackend().getConfig());
    baseURL = getValidBaseUrl(config.getBaseConfig().getUrl());

    mSynchronization = (Synchronization) getMobileBackend().getServiceProxy(Synchronization.class);
    try {
      // Purging runs each time the config is built. Its IOException and InterruptedException are
      // printed and not rethrown, so the config is returned either way.
      mSynchronization.purge();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return config;
  }

  String getBaseURL() {
    return this.baseURL;
  }

  private void fetchSingleCollectionInfo(StorageCollection collection, String urlString) throws ServiceProxyException {
    HttpConnection con = null;
    try {
      con = mSynchronization.getConnection(urlString);
      con.setRequestMethod("GET");
      // Per the header value, the synchronization layer answers from its cache and calls the
      // service only on a cache miss.
      con.setRequestProperty("X-Sync-Fetch-Policy", "service-on-cache-miss");

      int responseCode = con.getResponseCode();
      if (responseCode == HttpConnection.HTTP_OK) {

        InputStream in = con.openInputStream();

        String jsonString = getInputStreamContent(in);

        JSONObject jsonBody = new JSONObject(jsonString);

        // isNull is true for a missing key and for JSON null, so description becomes "" in both
        // cases; a missing eTag throws JSONException and ends as code -1.
        String description = jsonBody.isNull("description") ? "" : jsonBody.getString("description");
        collection.setDescription(description);

        String eTag = jsonBody.getString("eTag");
        collection.setETag(eTag);
      } else {
        throw new ServiceProxyException(responseCode, con.getResponseMessage(), null);
      }

    } catch (IOException e) {
      // Transport, parse and interrupt failures use code -1 and pass on only the exception's
      // cause, which may be null.
      throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
    } catch (JSONException e) {
      throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
    } catch (InterruptedException e) {
      throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
    } finally {
      if (con != null) {
        try {
          con.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Reads to the end in 2048-byte chunks and decodes it as UTF-8, as JSON is sent. A read
   * error is thrown, and the stream is closed either way.
   */
  private String getInputStreamContent(InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int nRead;
    byte[] data = new byte[2048];

    try {
      while ((nRead = in.read(data)) != -1) {
        buffer.write(data, 0, nRead);
      }

      buffer.flush();
    } finally {
      in.close();
    }

    return buffer.toString("UTF-8");
  }

  Synchronization getSynchronization() {
    return mSynchronization;
  }

  private String getValidBaseUrl(String baseURL) {
    if (baseURL.endsWith("/")) {
      return baseURL.substring(0, baseURL.length() - 1);
    }

    return baseURL;
  }

  private String encodeCollectionName(String name) {
    String encodedName = "";
    try {
      // Path encoding: "a b/c" becomes "a%20b%2Fc". If UTF-8 is rejected, "" is returned.
      encodedName = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return encodedName;
  }

}
