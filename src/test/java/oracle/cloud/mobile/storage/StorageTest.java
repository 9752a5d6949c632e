/*
 * Starts a fresh StorageServer on a free port before every test and stops it afterwards, so no
 * state carries over between tests. Each test drives the Storage proxy through a new MobileBackend
 * and checks what comes back, including the status codes in ServiceProxyException and the effect
 * of the Synchronization cache on repeated reads.
 */
package oracle.cloud.mobile.storage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.synchronization.Synchronization;
import server.StorageServer;

/**
 * Each job of the storage proxy, then the rules they rest on, against the stand-in server with
 * pages of two objects.
 */
public class StorageTest {
  private HttpServer server;
  private String base;
  private MobileBackend backend;
  private Storage storage;
  private StorageCollection photos;

  @Before
  public void setUp() throws Exception {
    // Port 0 picks a free port, and a page size of two makes five objects span three pages; photos
    // is described as Holiday, and alice and bob get the IDs a1 and b2.
    server = StorageServer.start(0, 2, "collection:photos:Holiday", "user:alice:a1", "user:bob:b2");
    base = "http://localhost:" + server.getAddress().getPort();
    backend = new MobileBackend(base + "/");
    storage = (Storage) backend.getServiceProxy(Storage.class);
    photos = storage.getStorageCollection("photos");
  }

  @After
  public void tearDown() {
    // stop(0) closes the server at once, without waiting for open exchanges.
    server.stop(0);
  }

  private static StorageObject text(String id, String text) {
    return new StorageObject(id, text.getBytes(UTF_8), "text/plain");
  }

  private static String payload(StorageObject object) {
    return new String(object.getPayloadBytes(), UTF_8);
  }

  @Test
  public void opensCollection() {
    assertEquals("Holiday", photos.getDescription());
    assertNotNull(photos.getETag());
    // An unknown collection fails when it is opened, with the server's 404.
    assertEquals(404, assertThrows(ServiceProxyException.class, () -> storage.getStorageCollection("films")).getStatusCode());
  }

  @Test
  public void opensUserSpaceByName() throws Exception {
    StorageObject own = storage.getStorageCollectionForUser("photos", "alice").put(text("diary", "mine"));
    assertEquals("alice", own.getCreatedBy());
    // The link carries the user's ID, a1, while createdBy gives the name.
    assertEquals("/mobile/platform/storage/collections/photos/objects/diary?user=a1", own.getCanonicalLink());
    // An unknown user name is expected to fail with -1, the code for no readable answer.
    assertEquals(-1, assertThrows(ServiceProxyException.class, () -> storage.getStorageCollectionForUser("photos", "nobody")).getStatusCode());
  }

  @Test
  public void opensUserSpaceById() throws Exception {
    StorageCollection bob = storage.getStorageCollectionForUserId("photos", "b2");
    bob.put(text("diary", "his"));
    assertEquals("bob", bob.get("diary").getCreatedBy());
  }

  @Test
  public void userSpacesAreApartAndSharedByNameAndId() throws Exception {
    storage.getStorageCollectionForUser("photos", "alice").put(text("diary", "hers"));
    // Opening by the name alice and by the ID a1 reaches the same space, while neither the shared
    // space nor bob's sees the object.
    assertEquals("hers", payload(storage.getStorageCollectionForUserId("photos", "a1").get("diary")));
    assertFalse(photos.contains("diary"));
    assertFalse(storage.getStorageCollectionForUser("photos", "bob").contains("diary"));
  }

  @Test
  public void containsAndExists() throws Exception {
    photos.put(text("a", "x"));
    assertTrue(photos.contains("a"));
    assertTrue(photos.exists("a"));
  }

  @Test
  public void getsObjectWithItsMetadata() throws Exception {
    StorageObject sent = text("report 1/2", "hello");
    sent.setDisplayName("Report");
    photos.put(sent);
    // put keeps the caller's ID as given, space and slash included, although StorageServer's JSON
    // returns it percent-encoded.
    assertEquals("report 1/2", sent.getID());
    StorageObject read = photos.get("report 1/2");
    assertEquals("hello", payload(read));
    assertEquals("text/plain", read.getContentType());
    assertEquals("Report", read.getDisplayName());
    // put fills the passed object with the server's ETag and dates, so they can be compared with
    // what a later get reads.
    assertEquals(sent.getETag(), read.getETag());
    assertEquals("anonymous", read.getCreatedBy());
    assertEquals(sent.getCreatedOn(), read.getCreatedOn());
    assertNotNull(read.getCreatedOn());
    assertEquals("anonymous", read.getModifiedBy());
    assertEquals(sent.getModifiedOn(), read.getModifiedOn());
    // The space becomes %20 and the slash %2F, so the ID stays one path segment.
    assertEquals("/mobile/platform/storage/collections/photos/objects/report%201%2F2", read.getCanonicalLink());
  }

  @Test
  public void listsObjectsByPositionAcrossPages() throws Exception {
    for (int i = 0; i < 5; i++) {
      photos.put(text("o" + i, "payload " + i));
    }
    // Creation order is kept, so positions 1 to 3 are o1, o2 and o3, although they straddle the
    // two-object pages.
    assertEquals(new HashSet<String>(Arrays.asList("o1", "o2", "o3")), photos.get(1, 3).keySet());
    assertEquals("payload 4", payload(photos.get(4, 10).get("o4")));
    // A count past the end is cut short: from position 4 only o4 remains.
    assertEquals(1, photos.get(4, 10).size());
  }

  @Test
  public void postsUnderAnIdTheServerPicks() throws Exception {
    // A null ID makes the server pick one, which is read back from the returned object.
    StorageObject posted = photos.post(text(null, "new"));
    assertNotNull(posted.getID());
    assertEquals("new", payload(photos.get(posted.getID())));
  }

  @Test
  public void putReplacesAndALaterGetShowsIt() throws Exception {
    photos.put(text("a", "old"));
    assertEquals("old", payload(photos.get("a")));
    // The earlier get kept the old answer in the cache; this PUT drops it, which is why the next
    // get sees new.
    photos.put(text("a", "new"));
    assertEquals("new", payload(photos.get("a")));

    // Gives three bytes and then fails, like a connection lost during the upload.
    InputStream dropped = new InputStream() {
      private int left = 3;

      @Override
      public int read() throws IOException {
        if (left-- <= 0) {
          throw new IOException("connection dropped");
        }
        return 'x';
      }
    };
    // The status is -1 because no answer was read, and the stored object keeps its previous
    // payload.
    assertEquals(-1, assertThrows(ServiceProxyException.class, () -> photos.put(new StorageObject("a", dropped, "text/plain"))).getStatusCode());
    assertEquals("new", payload(photos.get("a")));
  }

  @Test
  public void removesByIdAndByObject() throws Exception {
    photos.put(text("a", "x"));
    // This puts the object's answer in the cache, so the 404 below shows that the DELETE behind
    // remove also evicted it.
    photos.get("a");
    assertTrue(photos.remove("a"));
    // put returns the stored object, which remove accepts in place of its ID.
    assertTrue(photos.remove(photos.put(text("b", "y"))));
    assertFalse(photos.contains("b"));
    assertEquals(404, assertThrows(ServiceProxyException.class, () -> photos.get("a")).getStatusCode());
  }

  @Test
  public void payloadCanBeReadAgain() {
    byte[] bytes = "same".getBytes(UTF_8);
    // A stream-backed payload is kept after the first read, so both reads give the same bytes; a
    // byte-backed payload is not used up by reading either.
    StorageObject fromStream = new StorageObject("s", new ByteArrayInputStream(bytes), "text/plain");
    assertArrayEquals(bytes, fromStream.getPayloadBytes());
    assertArrayEquals(bytes, fromStream.getPayloadBytes());
    StorageObject fromBytes = new StorageObject("b", bytes, "text/plain");
    fromBytes.getPayloadBytes();
    assertArrayEquals(bytes, fromBytes.getPayloadBytes());
  }

  @Test
  public void cachedGetHoldsUntilEvictedOrPurged() throws Exception {
    photos.put(text("a", "v1"));
    assertEquals("v1", payload(photos.get("a")));
    // A second MobileBackend has its own proxies and so its own cache; its writes don't evict the
    // first back end's answer, so v1 is still served.
    StorageCollection elsewhere = ((Storage) new MobileBackend(base).getServiceProxy(Storage.class)).getStorageCollection("photos");
    elsewhere.put(text("a", "v2"));
    assertEquals("v1", payload(photos.get("a")));

    Synchronization synchronization = (Synchronization) backend.getServiceProxy(Synchronization.class);
    // The key must equal the URL string that the cached GET used.
    synchronization.evictResource(base + "/mobile/platform/storage/collections/photos/objects/a");
    assertEquals("v2", payload(photos.get("a")));
    elsewhere.put(text("a", "v3"));
    // The re-read v2 was kept again, so the write of v3 stays unseen until purge clears
    // everything.
    assertEquals("v2", payload(photos.get("a")));
    synchronization.purge();
    assertEquals("v3", payload(photos.get("a")));
  }

  @Test
  public void errors() throws Exception {
    assertEquals(404, assertThrows(ServiceProxyException.class, () -> photos.get("missing")).getStatusCode());
    // Removing or checking a missing object answers false instead of throwing.
    assertFalse(photos.remove("missing"));
    assertFalse(photos.contains("missing"));
    server.stop(0);
    // With the server stopped, the connection itself fails, which gives -1.
    assertEquals(-1, assertThrows(ServiceProxyException.class, () -> photos.get("missing")).getStatusCode());
  }
}
