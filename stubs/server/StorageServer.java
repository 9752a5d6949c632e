// Stand-in for the mobile back end's storage service, which can't be had here: a small working
// replacement written from what Storage and StorageCollection send and read, holding everything in
// memory. Not the real service.
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started as {@code StorageServer <port> <pageSize> [collection:<id>[:<description>]]... [user:<name>:<id>]...}.
 * Answers below /mobile/platform: the users' IDs, the collections, and their objects, shared or in
 * a user's space (?user=&lt;id&gt;).
 */
public class StorageServer {
  private static final String BASE = "/mobile/platform";
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  private static class StoredObject {
    String id, name, contentType, eTag, createdBy, createdOn, modifiedBy, modifiedOn, user;
    byte[] payload;
  }

  private static class Collection {
    String description;
    int version;
    /** Objects by user ID ("" for the shared space), in the order they were created. */
    final Map<String, Map<String, StoredObject>> spaces = new HashMap<String, Map<String, StoredObject>>();
  }

  private final int pageSize;
  private final Map<String, Collection> collections = new HashMap<String, Collection>();
  private final Map<String, String> userIds = new HashMap<String, String>();
  private final Map<String, String> userNames = new HashMap<String, String>();
  private long lastETag;

  private StorageServer(int pageSize, String[] specs) {
    this.pageSize = pageSize;
    for (String spec : specs) {
      String[] part = spec.split(":", 3);
      if (part[0].equals("collection")) {
        Collection collection = new Collection();
        collection.description = part.length > 2 ? part[2] : "";
        collections.put(part[1], collection);
      } else if (part[0].equals("user")) {
        userIds.put(part[1], part[2]);
        userNames.put(part[2], part[1]);
      } else {
        throw new IllegalArgumentException("Neither collection: nor user: " + spec);
      }
    }
  }

  /** Starts a server on the port (0: any free one); stop it with stop(0). */
  public static HttpServer start(int port, int pageSize, String... specs) throws IOException {
    StorageServer storage = new StorageServer(pageSize, specs);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext(BASE, exchange -> {
      try {
        storage.handle(exchange);
      } catch (JSONException e) {
        throw new IOException(e);
      } finally {
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
    System.out.println("Storage stand-in listening on http://localhost:" + server.getAddress().getPort() + BASE);
  }

  private void handle(HttpExchange exchange) throws IOException, JSONException {
    List<String> path = new ArrayList<String>();
    for (String segment : exchange.getRequestURI().getRawPath().substring(BASE.length()).split("/")) {
      if (!segment.isEmpty()) {
        // In a path, unlike a form, "+" is a plus sign.
        path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
      }
    }
    Map<String, String> query = new HashMap<String, String>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] nameValue = pair.split("=", 2);
        query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    String method = exchange.getRequestMethod();

    if (path.size() == 2 && path.get(0).equals("users") && method.equals("GET")) {
      String id = userIds.get(path.get(1));
      if (id == null) {
        send(exchange, 404, null);
      } else {
        send(exchange, 200, new JSONObject().put("id", id));
      }
      return;
    }
    Collection collection = path.size() >= 3 && path.get(0).equals("storage") && path.get(1).equals("collections") ? collections.get(path.get(2)) : null;
    if (collection == null || path.size() > 5 || path.size() > 3 && !path.get(3).equals("objects")) {
      send(exchange, 404, null);
      return;
    }
    String collectionId = path.get(2);
    String user = query.get("user");
    Map<String, StoredObject> space = collection.spaces.computeIfAbsent(user == null ? "" : user, k -> new LinkedHashMap<String, StoredObject>());

    if (path.size() == 3 && method.equals("GET")) {
      send(exchange, 200, new JSONObject().put("id", collectionId).put("description", collection.description).put("eTag", "c" + collection.version));
    } else if (path.size() == 4 && method.equals("GET")) {
      List<StoredObject> all = new ArrayList<StoredObject>(space.values());
      int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
      int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : pageSize;
      int end = Math.min(all.size(), offset + limit);
      JSONArray items = new JSONArray();
      for (int i = offset; i < end; i++) {
        items.put(toJSON(collectionId, all.get(i)));
      }
      JSONArray links = new JSONArray();
      if (end < all.size()) {
        String next = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath() + "?offset=" + end + "&limit=" + limit
            + (user == null ? "" : "&user=" + encode(user));
        links.put(new JSONObject().put("rel", "next").put("href", next));
      }
      send(exchange, 200, new JSONObject().put("items", items).put("count", items.length()).put("hasMore", end < all.size()).put("links", links));
    } else if (path.size() == 4 && method.equals("POST")) {
      send(exchange, 201, toJSON(collectionId, write(exchange, collection, space, UUID.randomUUID().toString(), user)));
    } else if (path.size() == 5 && method.equals("PUT")) {
      boolean created = !space.containsKey(path.get(4));
      send(exchange, created ? 201 : 200, toJSON(collectionId, write(exchange, collection, space, path.get(4), user)));
    } else if (path.size() == 5 && !space.containsKey(path.get(4))) {
      send(exchange, 404, null);
    } else if (path.size() == 5 && method.equals("GET")) {
      StoredObject object = space.get(path.get(4));
      Map<String, String> headers = new LinkedHashMap<String, String>();
      headers.put("Content-Type", object.contentType);
      headers.put("ETag", object.eTag);
      headers.put("Oracle-Mobile-NAME", object.name);
      headers.put("Oracle-Mobile-CREATED-BY", object.createdBy);
      headers.put("Oracle-Mobile-CREATED-ON", object.createdOn);
      headers.put("Oracle-Mobile-MODIFIED-BY", object.modifiedBy);
      headers.put("Oracle-Mobile-MODIFIED-ON", object.modifiedOn);
      headers.put("Oracle-Mobile-CANONICAL-LINK", canonicalLink(collectionId, object));
      for (Map.Entry<String, String> header : headers.entrySet()) {
        if (header.getValue() != null) {
          exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
      }
      sendBytes(exchange, 200, object.payload);
    } else if (path.size() == 5 && method.equals("DELETE")) {
      space.remove(path.get(4));
      collection.version++;
      sendBytes(exchange, 204, new byte[0]);
    } else {
      send(exchange, 405, null);
    }
  }

  /** Creates or replaces the object from the request's body and headers. */
  private StoredObject write(HttpExchange exchange, Collection collection, Map<String, StoredObject> space, String id, String user) throws IOException {
    String now = DATE.format(Instant.now());
    String by = user == null ? "anonymous" : userNames.getOrDefault(user, user);
    StoredObject object = space.get(id);
    if (object == null) {
      object = new StoredObject();
      object.id = id;
      object.user = user;
      object.createdBy = by;
      object.createdOn = now;
      space.put(id, object);
    }
    String name = exchange.getRequestHeaders().getFirst("Oracle-Mobile-NAME");
    object.name = name == null ? id : name;
    object.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    InputStream in = exchange.getRequestBody();
    object.payload = in.readAllBytes();
    object.eTag = String.valueOf(++lastETag);
    object.modifiedBy = by;
    object.modifiedOn = now;
    collection.version++;
    return object;
  }

  private JSONObject toJSON(String collectionId, StoredObject object) throws JSONException {
    JSONArray links = new JSONArray().put(new JSONObject().put("rel", "canonical").put("href", canonicalLink(collectionId, object)));
    return new JSONObject().put("id", encode(object.id)).put("name", object.name).put("eTag", object.eTag).put("createdBy", object.createdBy)
        .put("createdOn", object.createdOn).put("modifiedBy", object.modifiedBy).put("modifiedOn", object.modifiedOn).put("links", links);
  }

  private static String canonicalLink(String collectionId, StoredObject object) {
    return BASE + "/storage/collections/" + encode(collectionId) + "/objects/" + encode(object.id) + (object.user == null ? "" : "?user=" + object.user);
  }

  private static String encode(String name) {
    return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static void send(HttpExchange exchange, int code, JSONObject json) throws IOException {
    if (json != null) {
      exchange.getResponseHeaders().set("Content-Type", "application/json");
    }
    sendBytes(exchange, code, json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void sendBytes(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
}
