/*
 * Implements Java ME's HttpConnection with java.net.HttpURLConnection doing the transport. Every
 * getter that needs the answer goes through getResponse, which consults and updates the
 * Synchronization the connection was created with. The status, named headers and body end up in
 * one Response object that all later getters read, so a connection completes at most one request,
 * and close leaves that answer readable.
 */
package oracle.cloud.mobile.synchronization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.io.HttpConnection;

/**
 * HttpConnection over java.net.HttpURLConnection, answered from the cache of its Synchronization
 * where the request allows it. The method, headers and body are collected first; the request goes
 * out when the answer is first asked for, and the whole answer is read then.
 */
class CachingHttpConnection implements HttpConnection {
  /**
   * These mark a GET as answerable from the cache; both must match, the header name in any case
   * through requestProperties' ordering, the value exactly.
   */
  private static final String FETCH_POLICY = "X-Sync-Fetch-Policy";
  private static final String SERVICE_ON_CACHE_MISS = "service-on-cache-miss";

  /** Status, headers and body of one answer, as they came. The body is null on an error status. */
  static final class Response {
    final int code;
    final String message;
    /**
     * Parallel lists in server order: keys.get(i) names values.get(i), and headers without a name,
     * such as the status line, are left out.
     */
    final List<String> keys = new ArrayList<String>();
    final List<String> values = new ArrayList<String>();
    /**
     * Not final, so send can fill it once the status is known; a Response kept in the cache is
     * handed to every later connection for that URL, and those connections only read it.
     */
    byte[] body;

    Response(int code, String message) {
      this.code = code;
      this.message = message;
    }
  }

  private final URL url;
  private final Synchronization synchronization;
  /**
   * Keys are case-insensitive, so setting Content-Type and then content-type keeps one entry with
   * the later value.
   */
  private final Map<String, String> requestProperties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private String method = GET;
  /**
   * Null until openOutputStream is called; send writes a body only when one was opened, even if
   * nothing was written to it.
   */
  private ByteArrayOutputStream body;
  /**
   * Stays null when the answer came from the cache, so close then has nothing to disconnect.
   */
  private HttpURLConnection con;
  /**
   * Null until the first answer arrives; once it is set, checkNotSent refuses any further change
   * to the request.
   */
  private Response response;

  CachingHttpConnection(String url, Synchronization synchronization) throws IOException {
    this.url = new URL(url);
    this.synchronization = synchronization;
  }

  private Response getResponse() throws IOException {
    if (response == null) {
      String key = url.toString();
      // Example: a GET with X-Sync-Fetch-Policy: service-on-cache-miss is cacheable; the same GET
      // without that header, or a POST with it, is not.
      boolean cacheable = GET.equals(method) && SERVICE_ON_CACHE_MISS.equals(requestProperties.get(FETCH_POLICY));
      if (cacheable) {
        response = synchronization.getCached(key);
      }
      if (response == null) {
        // If send throws, response stays null and the IOException reaches the caller, so the next
        // getter tries sending again.
        response = send();
        // Only a 200 is kept: a 404 for a cacheable GET goes back to the caller, and the next such
        // GET asks the server again.
        if (cacheable && response.code == HTTP_OK) {
          synchronization.keep(key, response);
        } else if (!GET.equals(method)) {
          synchronization.evictResource(key);
        }
      }
    }
    return response;
  }

  private Response send() throws IOException {
    // Each send opens a new HttpURLConnection, and the method and headers are set on it before
    // getOutputStream or getResponseCode connect, after which java.net no longer accepts them.
    con = (HttpURLConnection) url.openConnection();
    con.setRequestMethod(method);
    for (Map.Entry<String, String> property : requestProperties.entrySet()) {
      con.setRequestProperty(property.getKey(), property.getValue());
    }
    if (body != null) {
      con.setDoOutput(true);
      OutputStream out = con.getOutputStream();
      out.write(body.toByteArray());
      out.close();
    }
    // getResponseCode makes the request if writing the body has not already done so.
    Response answer = new Response(con.getResponseCode(), con.getResponseMessage());
    // In HttpURLConnection, index 0 is the status line, whose key is null, so it is skipped; the
    // loop ends at the first index with no value.
    for (int i = 0; con.getHeaderField(i) != null; i++) {
      if (con.getHeaderFieldKey(i) != null) {
        answer.keys.add(con.getHeaderFieldKey(i));
        answer.values.add(con.getHeaderField(i));
      }
    }
    // Below 400 the body is read in full; at 400 and above getInputStream would throw, so body
    // stays null and openInputStream reports the status instead.
    if (answer.code < HTTP_BAD_REQUEST) {
      InputStream in = con.getInputStream();
      answer.body = in.readAllBytes();
      in.close();
    }
    return answer;
  }

  private void checkNotSent() throws IOException {
    if (response != null) {
      throw new IOException("The request has already been sent");
    }
  }

  public String getURL() {
    return url.toString();
  }

  public String getProtocol() {
    return url.getProtocol();
  }

  public String getHost() {
    return url.getHost();
  }

  public String getFile() {
    // A URL without a path part gives null here.
    return url.getPath().isEmpty() ? null : url.getPath();
  }

  public String getRef() {
    return url.getRef();
  }

  public String getQuery() {
    return url.getQuery();
  }

  public int getPort() {
    // A URL without an explicit port reports the scheme's default, such as 80 for http, instead of
    // -1.
    return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
  }

  public String getRequestMethod() {
    return method;
  }

  public void setRequestMethod(String method) throws IOException {
    checkNotSent();
    this.method = method;
  }

  public String getRequestProperty(String key) {
    return requestProperties.get(key);
  }

  public void setRequestProperty(String key, String value) throws IOException {
    checkNotSent();
    requestProperties.put(key, value);
  }

  public int getResponseCode() throws IOException {
    return getResponse().code;
  }

  public String getResponseMessage() throws IOException {
    return getResponse().message;
  }

  public long getExpiration() throws IOException {
    return getHeaderFieldDate("Expires", 0);
  }

  public long getDate() throws IOException {
    return getHeaderFieldDate("Date", 0);
  }

  public long getLastModified() throws IOException {
    return getHeaderFieldDate("Last-Modified", 0);
  }

  public String getHeaderField(String name) throws IOException {
    Response answer = getResponse();
    for (int i = 0; i < answer.keys.size(); i++) {
      if (answer.keys.get(i).equalsIgnoreCase(name)) {
        return answer.values.get(i);
      }
    }
    return null;
  }

  public int getHeaderFieldInt(String name, int def) throws IOException {
    try {
      // Integer.parseInt(null) throws NumberFormatException, so a missing header gives def just as
      // a non-number does; a value beyond int range also gives def.
      return Integer.parseInt(getHeaderField(name));
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public long getHeaderFieldDate(String name, long def) throws IOException {
    String value = getHeaderField(name);
    try {
      // Expects the RFC 1123 form that HTTP uses for Date, Expires and Last-Modified; any other
      // form, or a missing header, gives def, which the three getters above pass as 0.
      return value == null ? def : ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    } catch (DateTimeParseException e) {
      return def;
    }
  }

  public String getHeaderField(int n) throws IOException {
    Response answer = getResponse();
    // Indexes count only named headers, so n is not the index HttpURLConnection uses, where 0 is
    // the status line; an n out of range gives null.
    return n >= 0 && n < answer.values.size() ? answer.values.get(n) : null;
  }

  public String getHeaderFieldKey(int n) throws IOException {
    Response answer = getResponse();
    return n >= 0 && n < answer.keys.size() ? answer.keys.get(n) : null;
  }

  /** The Content-Type header, or null when it is absent or the request failed. */
  public String getType() {
    try {
      return getHeaderField("Content-Type");
    } catch (IOException e) {
      return null;
    }
  }

  /** The Content-Encoding header, or null when it is absent or the request failed. */
  public String getEncoding() {
    try {
      return getHeaderField("Content-Encoding");
    } catch (IOException e) {
      return null;
    }
  }

  /** The Content-Length header, or -1 when it is absent or the request failed. */
  public long getLength() {
    try {
      return getHeaderFieldInt("Content-Length", -1);
    } catch (IOException e) {
      return -1;
    }
  }

  /** A new stream over the body each time; an error status throws IOException, as java.net does. */
  public InputStream openInputStream() throws IOException {
    Response answer = getResponse();
    // body is null only for a status of 400 or above, so success answers, cached ones included,
    // always have something to stream.
    if (answer.body == null) {
      throw new IOException("Server returned HTTP response code: " + answer.code + " for URL: " + url);
    }
    // A new stream over the shared array on every call, so the body can be read more than once and
    // no reader disturbs a cached copy.
    return new ByteArrayInputStream(answer.body);
  }

  public DataInputStream openDataInputStream() throws IOException {
    return new DataInputStream(openInputStream());
  }

  /** The request body, sent when the answer is first asked for. */
  public OutputStream openOutputStream() throws IOException {
    // Calling again before sending returns the same buffer, so bytes written through two opened
    // streams are joined in order.
    checkNotSent();
    if (body == null) {
      body = new ByteArrayOutputStream();
    }
    return body;
  }

  public DataOutputStream openDataOutputStream() throws IOException {
    return new DataOutputStream(openOutputStream());
  }

  public void close() throws IOException {
    // This only disconnects; the Response already read stays available through the getters after
    // close.
    if (con != null) {
      con.disconnect();
    }
  }
}
