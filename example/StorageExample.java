/*
 * Runs one pass over a live back end: it opens the collection named by args[1] and prints its
 * metadata, stores two objects under chosen IDs and one under an ID the server picks, lists the
 * first three positions, prints one object with all its metadata, and checks, removes and rechecks
 * another. It then writes into a named user's space and shows the status that a failed read
 * carries. Any ServiceProxyException other than the one from that last read ends main.
 */
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.storage.Storage;
import oracle.cloud.mobile.storage.StorageCollection;
import oracle.cloud.mobile.storage.StorageObject;

/**
 * Runs each job of the storage proxy against a back end:
 * {@code StorageExample <baseUrl> <collectionId> <userName>}.
 */
public class StorageExample {
  public static void main(String[] args) throws ServiceProxyException {
    // args[0] is the base URL, args[1] the collection ID and args[2] a user name; an argument is
    // first read only where it is used, so with two arguments the shared-collection steps run
    // before the user-space step throws ArrayIndexOutOfBoundsException.
    MobileBackend backend = new MobileBackend(args[0]);
    Storage storage = (Storage) backend.getServiceProxy(Storage.class);

    StorageCollection collection = storage.getStorageCollection(args[1]);
    System.out.println("opened " + collection.getID() + ": " + collection.getDescription() + ", eTag " + collection.getETag());

    collection.put(new StorageObject("note one", "first".getBytes(StandardCharsets.UTF_8), "text/plain"));
    collection.put(new StorageObject("note two", "second".getBytes(StandardCharsets.UTF_8), "text/plain"));
    // A null ID leaves the choice to the server, and the returned object carries the ID it picked.
    StorageObject posted = collection.post(new StorageObject(null, "third".getBytes(StandardCharsets.UTF_8), "text/plain"));
    System.out.println("posted under the server's ID " + posted.getID());

    // Offset 0 and count 3, keyed by ID; if the collection started empty, this is the three
    // objects just stored.
    Map<String, StorageObject> listed = collection.get(0, 3);
    System.out.println("listed " + listed.keySet());

    StorageObject read = collection.get("note one");
    System.out.println("read " + read.getID() + ": \"" + new String(read.getPayloadBytes(), StandardCharsets.UTF_8) + "\", " + read.getContentType()
        + ", name " + read.getDisplayName() + ", eTag " + read.getETag() + ", created by " + read.getCreatedBy() + " on " + read.getCreatedOn()
        + ", modified by " + read.getModifiedBy() + " on " + read.getModifiedOn() + ", link " + read.getCanonicalLink());

    System.out.println("contains \"note two\": " + collection.contains("note two"));
    // Expected to print true, true, then false, since remove answers whether the object existed.
    System.out.println("removed \"note two\": " + collection.remove("note two"));
    System.out.println("contains \"note two\": " + collection.contains("note two"));

    StorageCollection userSpace = storage.getStorageCollectionForUser(args[1], args[2]);
    StorageObject own = userSpace.put(new StorageObject("private", "mine".getBytes(StandardCharsets.UTF_8), "text/plain"));
    System.out.println("put in " + args[2] + "'s space: " + own.getCanonicalLink() + ", created by " + own.getCreatedBy());

    try {
      // No object has this ID unless one was stored earlier; the exception is caught so that the
      // run ends normally, and it prints the server's status, or -1 when no answer could be read.
      collection.get("missing");
    } catch (ServiceProxyException e) {
      System.out.println("get of a missing object: status " + e.getStatusCode() + ", " + e.getMessage());
    }
  }
}
