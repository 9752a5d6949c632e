/*
 * Acts as the client-side handle for one storage collection: it builds object URLs under the
 * owning Storage's base URL, opens every request through Storage's Synchronization, and maps
 * responses onto StorageObject instances. Reads use GET. Writes send the payload bytes, copy the
 * server's JSON reply into the same StorageObject, then evict that object's URL from the
 * Synchronization cache. The collection ID, isUserIsolated and userID are shared by every URL
 * builder, so a user set through setUserWithUserID or setUserWithUserName applies to all later
 * calls. Failures become ServiceProxyException carrying the HTTP status, or -1 for I/O, JSON and
 * interruption errors.
 */
package oracle.cloud.mobile.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.io.HttpConnection;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from package code through the constructor; description and eTag stay null
 * until Storage calls setDescription and setETag.
 */
public class StorageCollection {
	private static final String TAG = StorageCollection.class.getSimpleName();
	private String collectionID;
	private String description;
	private String eTag;
	private Storage storage;
	/**
	 * When true, generateUrlForObject and generateUrlForObjectArray append "?user=" plus userID.
	 * Nothing in this class resets it to false.
	 */
	private boolean isUserIsolated = false;
	private String userID;

	StorageCollection(String ID, Storage storage) {
		this.collectionID = ID;
		this.storage = storage;
	}

	public String getID() {
		return this.collectionID;
	}

	public String getDescription() {
		return this.description;
	}

	public String getETag() {
		return this.eTag;
	}

	/**
	 * Same as {@link #contains(String)}.
	 */
	public boolean exists(String objectID) throws ServiceProxyException {
		return contains(objectID);
	}

	/**
	 * <p>
	 * Indicates if the collection contains an object with the given ID.
	 * </p>
	 * 
	 * @param objectID
	 *            ID of the object that this method should check existence of in
	 *            this collection.
	 * @return True if the object exists within this collection; otherwise,
	 *         false.
	 * @throws ServiceProxyException
	 *             Failed to get connection to server.
	 */
	public boolean contains(String objectID) throws ServiceProxyException {
		// The URL carries the user query when the collection is user-isolated, so existence is
		// checked inside that user's folder.
		String urlString = generateUrlForObject(this.collectionID, objectID);

		HttpConnection con = null;
		try {
			con = storage.getSynchronization().getConnection(urlString);
			con.setRequestMethod("GET");
			int responseCode = con.getResponseCode();
			// Both 200 and 204 count as present. Any other status, such as 404, returns false
			// instead of throwing; only connection and interruption errors throw.
			return (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_NO_CONTENT);

		} catch (IOException e) {
			// The wrapper gets the IOException's message and cause, not the IOException itself.
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} catch (InterruptedException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} finally {
			closeConnection(con);
		}
	}

	/**
	 * <p>
	 * Walks through the pages returned by the backend and fetches every object
	 * whose position in the collection lies in [offset, offset + limit).
	 * </p>
	 */
	public Map<String, StorageObject> get(int offset, int limit) throws ServiceProxyException {
		Map<String, StorageObject> result = new HashMap<String, StorageObject>();

		boolean hasMore = true;
		// Only the first page uses this URL; each later page uses the nextUri returned by the
		// previous page.
		String urlString = generateUrlForObjectArray(this.collectionID);
		// Absolute position in the collection of the first item on the current page.
		int offsetForNextPage = 0;
		while (hasMore) {
			Map singlePageMap = getSinglePageInfo(urlString);

			// The unboxing is safe because getSinglePageInfo always stores hasMore, defaulting to
			// false.
			hasMore = (Boolean) singlePageMap.get("hasMore");
			// This is null when the page has no "next" link; the loop reads it only while hasMore
			// is true.
			urlString = (String) singlePageMap.get("nextUri");
			// The server's count, not uris.size(), advances the position, so the two must agree
			// for positions to stay aligned.
			int countForThisPage = (Integer) singlePageMap.get("count");
			@SuppressWarnings("unchecked")
			List<String> uris = (List<String>) singlePageMap.get("uris");

			for (int i = 0; i < uris.size(); i++) {
				String uri = uris.get(i);
				// Example with offset 3, limit 4 and pages of 5: page one keeps i=3 and 4
				// (positions 3 and 4); on page two offsetForNextPage is 5, so i=0 and 1 (positions
				// 5 and 6) are kept and position 7 is not. Paging continues until hasMore is
				// false, whatever the range.
				if (isInThisPage(offsetForNextPage, i, offset, limit)) {
					StorageObject object = new StorageObject(getStorageObjectID(uri));
					// Each kept object costs one more GET for its headers and payload. The map is
					// keyed by ID, so a repeated ID replaces the earlier entry.
					fetchSingleObjectInfo(object, uri);
					result.put(object.getID(), object);
				}
			}

			offsetForNextPage += countForThisPage;
		}
		return result;
	}

	/**
	 * The object is filled from the response headers, with the unread response stream as its
	 * payload. Any status other than 200 throws with that status.
	 */
	public StorageObject get(String objectID) throws ServiceProxyException {
		StorageObject object = new StorageObject(objectID);
		String urlString = generateUrlForObject(this.collectionID, objectID);
		fetchSingleObjectInfo(object, urlString);
		return object;
	}

	/**
	 * Sends to the collection's objects URL, not an object URL. The ID in the reply then replaces
	 * the object's ID, and the same instance is returned.
	 */
	public StorageObject post(StorageObject object) throws ServiceProxyException {
		String urlString = generateUrlForObjectArray(this.collectionID);
		return writeObject(urlString, "POST", object);
	}

	/**
	 * Targets the object's own URL. A null ID makes URLEncoder.encode throw NullPointerException
	 * while the URL is built.
	 */
	public StorageObject put(StorageObject object) throws ServiceProxyException {
		String urlString = generateUrlForObject(this.collectionID, object.getID());
		return writeObject(urlString, "PUT", object);
	}

	public boolean remove(String objectID) throws ServiceProxyException {
		String urlString = generateUrlForObject(this.collectionID, objectID);

		HttpConnection con = null;
		try {
			con = storage.getSynchronization().getConnection(urlString);
			con.setRequestMethod("DELETE");

			int responseCode = con.getResponseCode();

			// Only 204 counts as a successful delete; every other status, including 200 and 404,
			// returns false.
			if (responseCode != HttpConnection.HTTP_NO_CONTENT) {
				return false;
			} else {
				Logger.debug(TAG, "Delete Succeed!");
				return true;
			}

		} catch (IOException e) {
			// Unlike the other wrappers, this one passes no message, only the cause.
			throw new ServiceProxyException(-1, null, e.getCause());
		} catch (InterruptedException e) {
			throw new ServiceProxyException(-1, null, e.getCause());
		} finally {
			closeConnection(con);
		}
	}

	public boolean remove(StorageObject object) throws ServiceProxyException {
		return remove(object.getID());
	}

	void setDescription(String description) {
		this.description = description;
	}

	void setETag(String eTag) {
		this.eTag = eTag;
	}

	/**
	 * The server is not asked whether this ID exists; later URLs simply carry it.
	 */
	void setUserWithUserID(String userId) {
    	this.isUserIsolated = true;
    	this.userID = userId;
	}

	/**
	 * set the isUserIsolated flag and userID
	 */
	void setUserWithUserName(String userName) throws ServiceProxyException {
    	// The flag is set before the lookup. If the lookup fails, ServiceProxyException is thrown
    	// with code -1.
    	this.isUserIsolated = true;
    	// If the lookup succeeds, its result replaces userID; on failure userID keeps its previous
    	// value.
    	setUserId(userName);
	}

	private void setUserId(String userName) throws ServiceProxyException {
        // userName is encoded as collection and object names are.
        String urlString = storage.getBaseURL() + "/mobile/platform/users/" + encodeName(userName);
        HttpConnection con = null;
        try {
			con = storage.getSynchronization().getConnection(urlString);
			con.setRequestMethod("GET");
			InputStream in = con.openInputStream();
			String jsonString = getInputStreamContent(in);
			JSONObject jsonBody = new JSONObject(jsonString);
			// A reply without an "id" field throws JSONException, which is wrapped below with code
			// -1.
			this.userID = jsonBody.getString("id");
		} catch (IOException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} catch (InterruptedException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} catch (JSONException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} finally {
			closeConnection(con);
		}
	}

	/**
	 * <p>
	 * Generate url to access the object indicated by objectID inside the
	 * collection indicated by collectionID, using the base url of the storage.
	 * </p>
	 */
	private String generateUrlForObject(String collectionID, String objectID) {
		// Both IDs are path-encoded, but userID is appended unencoded. Example: collection "my
		// docs" and object "a/b" give ".../collections/my%20docs/objects/a%2Fb".
		String urlString = storage.getBaseURL() + "/mobile/platform/storage" + "/collections/" + encodeName(collectionID) + "/objects/" + encodeName(objectID);
		if (isUserIsolated) {
			urlString = urlString + "?user=" + userID;
		}
		Logger.debug(TAG, "isUserIsolated " + isUserIsolated + " generate url " + urlString);
		return urlString;
	}

	/**
	 * <p>
	 * Generate url to access a list of objects inside the collection indicated
	 * by collectionID, using the base url of the storage.
	 * </p>
	 */
	private String generateUrlForObjectArray(String collectionID) {
		// The same prefix without an object segment, used by paging and by post.
		String urlString = storage.getBaseURL() + "/mobile/platform/storage" + "/collections/" + encodeName(collectionID) + "/objects";
		if (isUserIsolated) {
			urlString = urlString + "?user=" + userID;
		}
		return urlString;
	}

	/**
	 * Reads to the end in 2048-byte chunks and closes the stream even when a read fails, then
	 * decodes the bytes as UTF-8.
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

	/**
	 * A close failure is printed, not thrown, so it never replaces the result or the exception
	 * leaving the try block.
	 */
	private void closeConnection(HttpConnection con) {
		if (con != null) {
			try {
				con.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * Fetch meta data (display name, content type, eTag, created by, created
	 * on, modified by, modified on, canonical link) from the response headers
	 * and the content as payload stream from server.
	 * </p>
	 * 
	 * @throws ServiceProxyException
	 */
	private void fetchSingleObjectInfo(StorageObject object, String urlString) throws ServiceProxyException {

		HttpConnection con = null;
		try {
			con = storage.getSynchronization().getConnection(urlString);
			con.setRequestMethod("GET");
			con.setRequestProperty("X-Sync-Fetch-Policy", "service-on-cache-miss");

			int responseCode = con.getResponseCode();
			if (responseCode == HttpConnection.HTTP_OK) {
				// Headers are copied before the body stream is opened.
				updateStorageObjectPropertiesWithHttpConnection(object, con);
				InputStream in = con.openInputStream();
				// The stream is handed to the object unread; nothing here buffers it.
				object.setPayload(in);
			} else {
				throw new ServiceProxyException(responseCode, con.getResponseMessage(), null);
			}

		} catch (IOException e) {
			throw new ServiceProxyException(-1, null, e.getCause());
		} catch (InterruptedException e) {
			throw new ServiceProxyException(-1, null, e.getCause());
		} finally {
			closeConnection(con);
		}
	}

	/**
	 * <p>
	 * Write StorageObject into server with the http method set by httpMethod.
	 * </p>
	 * 
	 * @param httpMethod
	 *            POST or PUT.
	 * @throws ServiceProxyException
	 * 
	 */
	private StorageObject writeObject(String urlString, String httpMethod, StorageObject object) throws ServiceProxyException {

		HttpConnection con = null;
		try {
			// The payload is read before any connection opens. getPayloadBytes swaps in a byte
			// copy, so the object still holds its data afterwards. A read failure arrives as
			// UncheckedIOException and is wrapped below.
			byte[] payload = object.getPayloadBytes();

			con = storage.getSynchronization().getConnection(urlString);
			con.setRequestMethod(httpMethod);
			// The name header is sent only when a display name is set.
			if (object.getDisplayName() != null) {
				con.setRequestProperty("Oracle-Mobile-NAME", object.getDisplayName());
			}
			con.setRequestProperty("Content-Type", object.getContentType());
			// The length comes from the bytes actually read, so it matches the body written next.
			con.setRequestProperty("Content-Length", Integer.toString(payload.length));

			OutputStream out = con.openOutputStream();
			out.write(payload);
			// The body must be written and closed before the response code is requested.
			out.close();

			int responseCode = con.getResponseCode();
			// 200 and 201 are accepted. The JSON reply then overwrites the object's ID, name, eTag
			// and audit fields.
			if (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_CREATED) {
				InputStream in = con.openInputStream();

				String jsonString = getInputStreamContent(in);

				updateStorageObjectPropertiesWithJSONBody(jsonString, object);

			} else {
				throw new ServiceProxyException(responseCode, con.getResponseMessage(), null);
			}
			
			// Eviction happens only after a successful write, because every failure throws before
			// this line. For POST it uses the ID just taken from the reply.
			String urlToEvict = getUrlToEvict(urlString, httpMethod, object.getID());
			Logger.debug(TAG, "Evict Resource " + urlToEvict);
			storage.getSynchronization().evictResource(urlToEvict);
			return object;
		} catch (IOException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} catch (UncheckedIOException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} catch (JSONException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} catch (InterruptedException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} finally {
			closeConnection(con);
		}
	}

	/**
	 * id, name, eTag, createdBy, createdOn and links must be present, or JSONException is thrown;
	 * modifiedBy and modifiedOn are optional and are set to null when absent.
	 */
	private void updateStorageObjectPropertiesWithJSONBody(String json, StorageObject object) throws JSONException {
		JSONObject jsonBody = new JSONObject(json);

		String id = jsonBody.getString("id");
		// The ID is URL-decoded before it is stored, so "a%20b" becomes "a b"; encodeName
		// re-encodes it whenever a URL is built.
		object.setID(decodeName(id));

		String displayName = jsonBody.getString("name");
		object.setDisplayName(displayName);

		String eTag = jsonBody.getString("eTag");
		object.setETag(eTag);

		String createdBy = jsonBody.getString("createdBy");
		object.setCreatedBy(createdBy);

		String createdOn = jsonBody.getString("createdOn");
		object.setCreatedOn(createdOn);

		if (jsonBody.has("modifiedBy")) {
			object.setModifiedBy(jsonBody.getString("modifiedBy"));
		} else {
			object.setModifiedBy(null);
		}

		if (jsonBody.has("modifiedOn")) {
			object.setModifiedOn(jsonBody.getString("modifiedOn"));
		} else {
			object.setModifiedOn(null);
		}

		JSONArray linksArray = jsonBody.getJSONArray("links");
		for (int i = 0; i < linksArray.length(); i++) {
			JSONObject linkJSONObject = linksArray.getJSONObject(i);
			// If several links have rel "canonical", the last one wins.
			if (linkJSONObject.getString("rel").equals("canonical")) {
				String canonicalLink = linkJSONObject.getString("href");
				object.setCanonicalLink(canonicalLink);
			}
		}

	}

	/**
	 * Every value is taken from a response header; a header the server left out yields null for
	 * that field.
	 */
	private void updateStorageObjectPropertiesWithHttpConnection(StorageObject object, HttpConnection con) throws IOException {
		String displayName = con.getHeaderField("Oracle-Mobile-NAME");
		object.setDisplayName(displayName);

		String contentType = con.getHeaderField("Content-Type");
		object.setContentType(contentType);

		String createdBy = con.getHeaderField("Oracle-Mobile-CREATED-BY");
		object.setCreatedBy(createdBy);

		String createdOn = con.getHeaderField("Oracle-Mobile-CREATED-ON");
		object.setCreatedOn(createdOn);

		String modifiedBy = con.getHeaderField("Oracle-Mobile-MODIFIED-BY");
		object.setModifiedBy(modifiedBy);

		String modifiedOn = con.getHeaderField("Oracle-Mobile-MODIFIED-ON");
		object.setModifiedOn(modifiedOn);

		String canonicalLink = con.getHeaderField("Oracle-Mobile-CANONICAL-LINK");
		object.setCanonicalLink(canonicalLink);

		String eTag = con.getHeaderField("ETag");
		object.setETag(eTag);
	}

	/**
	 * <p>
	 * Return a map that contains "hasMore" flag, count of objects, full urls of
	 * each object, url of next page.
	 * </p>
	 * 
	 * @throws ServiceProxyException
	 */
	private Map getSinglePageInfo(String urlString) throws ServiceProxyException {
		// Keys are hasMore, count, uris and nextUri; nextUri is present only when the page has a
		// "next" link.
		Map info = new HashMap();

		HttpConnection con = null;
		try {
			con = storage.getSynchronization().getConnection(urlString);
			con.setRequestMethod("GET");

			int responseCode = con.getResponseCode();
			if (responseCode == HttpConnection.HTTP_OK) {
				JSONObject jsonBody = getJSONBody(con);

				boolean hasMore = false;
				// A missing or null hasMore means false; any text other than "true" in any letter
				// case also parses to false.
				if (!jsonBody.isNull("hasMore")) {
					hasMore = Boolean.parseBoolean(jsonBody.getString("hasMore"));
				}
				info.put("hasMore", hasMore);

				// A non-numeric count throws NumberFormatException, which none of the catch blocks
				// below handles.
				int count = Integer.parseInt(jsonBody.getString("count"));
				info.put("count", count);

				List<String> uris = new ArrayList<String>();
				JSONArray linksArray, itemsArray = jsonBody.getJSONArray("items");

				for (int i = 0; i < itemsArray.length(); i++) {
					JSONObject singleObject = itemsArray.getJSONObject(i);
					linksArray = singleObject.getJSONArray("links");

					for (int j = 0; j < linksArray.length(); j++) {
						JSONObject linkJSONObject = linksArray.getJSONObject(j);
						if (linkJSONObject.getString("rel").equals("canonical")) {
							String relativeUri = linkJSONObject.getString("href");
							// Each canonical href is made absolute. An item without a canonical
							// link adds no URI, so get's positions count only linked items.
							uris.add(generateFullUrl(relativeUri));
						}
					}
				}
				info.put("uris", uris);

				// The next link's href is stored unchanged, and get passes it directly to
				// getConnection.
				linksArray = jsonBody.getJSONArray("links");
				for (int i = 0; i < linksArray.length(); i++) {
					JSONObject linkJSONObject = linksArray.getJSONObject(i);
					if (linkJSONObject.getString("rel").equals("next")) {
						info.put("nextUri", linkJSONObject.getString("href"));
						break;
					}
				}

			} else {
				throw new ServiceProxyException(responseCode, con.getResponseMessage(), null);
			}

		} catch (MalformedURLException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} catch (IOException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} catch (JSONException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} catch (InterruptedException e) {
			throw new ServiceProxyException(-1, e.getMessage(), e.getCause());
		} finally {
			closeConnection(con);
		}
		return info;
	}

	// The object ID is the last path segment of the uri, without the user query.
	private String getStorageObjectID(String uri) {
		// Example: ".../objects/a%20b?user=u1" becomes "a%20b?user=u1", then "a%20b", then "a b".
		int index = uri.lastIndexOf('/');
		uri = uri.substring(index + 1);
		if (uri.indexOf("?user=") != -1) {
			int userQueryIndex = uri.indexOf("?user=");
			return decodeName(uri.substring(0, userQueryIndex));
		} else {
			return decodeName(uri);
		}
	}

	private String generateFullUrl(String uri) {
		// Example: "/mobile/platform/storage/collections/c/objects/o" keeps
		// "/collections/c/objects/o" and prefixes the base URL and storage path. Without
		// "/collection" in the string, the index is -1 and substring throws
		// StringIndexOutOfBoundsException.
		int index = uri.indexOf("/collection");
		return storage.getBaseURL() + "/mobile/platform/storage" + uri.substring(index);
	}

	private JSONObject getJSONBody(HttpConnection con) throws IOException, JSONException {
		InputStream in = con.openInputStream();

		String jsonString = getInputStreamContent(in);

		return new JSONObject(jsonString);
	}

	private boolean isInThisPage(int offsetForNextPage, int i, int offset, int limit) {
		// A half-open range on absolute position: offset is included and offset + limit is
		// excluded, so a limit of 0 selects nothing.
		return (offsetForNextPage + i) >= offset && (offsetForNextPage + i) < (offset + limit);
	}

	/**
	 * If UTF-8 is rejected, the empty string is returned.
	 */
	private String encodeName(String name) {
		String encodedName = "";
		try {
			// Path encoding: a space becomes "%20", not the form's "+".
			encodedName = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedName;
	}

	/**
	 * Both "%20" and "+" decode to a space. If UTF-8 is rejected, the empty string is returned.
	 */
	private String decodeName(String encodedName) {
		String decodedName = "";
		try {
			decodedName = URLDecoder.decode(encodedName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decodedName;
	}

	/**
	 * PUT already targets the object's URL, so that URL is evicted unchanged.
	 */
	private String getUrlToEvict(String url, String httpMethod, String objectId) {
		if (httpMethod.equals("POST")) {
			// POST targets the collection URL, so the object's URL is built from the returned ID.
			return generateUrlForObject(this.collectionID, objectId);
		}
		return url;
	}
}
