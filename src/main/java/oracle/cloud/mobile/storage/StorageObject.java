package oracle.cloud.mobile.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;

import oracle.cloud.mobile.utils.DateUtil;

/**
 * Metadata plus a payload held as one InputStream. Date strings are parsed through DateUtil when
 * set.
 */
public class StorageObject {
	private final String TAG = StorageObject.class.getSimpleName();

	private String objectID;
	private String displayName;
	private String contentType;
	private String eTag;
	private String createdBy;
	private Date createdOn;
	private String modifiedBy;
	private Date modifiedOn;
	private String canonicalLink;
	private InputStream inputStream;

	public StorageObject(String objectID, byte[] payload, String contentType) {
		this.objectID = objectID;
		this.contentType = contentType;
		this.inputStream = new ByteArrayInputStream(payload);
	}

	public StorageObject(String objectID, InputStream payload, String contentType) {
		this.objectID = objectID;
		this.contentType = contentType;
		this.inputStream = payload;
	}
	
	/**
	 * No payload is set; getPayloadBytes needs a setPayload call first.
	 */
	public StorageObject(String objectID) {
		this.objectID = objectID;
	}

	/**
	 * Returns the live stream. Reading it consumes it, so a later getPayloadBytes returns only
	 * what is left.
	 */
	public InputStream getPayloadStream() {
		return this.inputStream;
	}

	/**
	 * Reads the stream to the end and swaps in a byte-array copy, so repeated calls return the
	 * same bytes. With no payload set, the stream is null and this throws NullPointerException.
	 * A read error throws UncheckedIOException and leaves the stream in place.
	 */
	public byte[] getPayloadBytes() {
		return convertInputStreamToByteArray(this.inputStream);
	}

	public StorageObject setPayload(byte[] payload, String contentType) {
		this.inputStream = new ByteArrayInputStream(payload);
		this.contentType = contentType;
		return this;
	}

	public StorageObject setPayload(InputStream payload, String contentType) {
		this.inputStream = payload;
		this.contentType = contentType;
		return this;
	}

	public String getID() {
		return objectID;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getContentType() {
		return contentType;
	}

	public String getETag() {
		return this.eTag;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public String getCanonicalLink() {
		return canonicalLink;
	}

	// ////////////Package methods
	void setID(String objectID) {
		this.objectID = objectID;
	}

	void setETag(String eTag) {
		this.eTag = eTag;
	}

	void setContentType(String contentType) {
		this.contentType = contentType;
	}

	void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	void setCreatedOn(String createdOn) {
		this.createdOn = DateUtil.parseToDate(createdOn);
	}

	void setModifiedOn(String modifiedOn) {
		this.modifiedOn = DateUtil.parseToDate(modifiedOn);
	}

	void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	void setCanonicalLink(String canonicalLink) {
		this.canonicalLink = canonicalLink;
	}

	void setPayload(InputStream payload) {
		this.inputStream = payload;
	}

	void setPayload(byte[] payload) {
		this.inputStream = new ByteArrayInputStream(payload);
	}

	///////////Private methods
	private byte[] convertInputStreamToByteArray(InputStream in) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[2048];

		try {
			while ((nRead = in.read(data)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();
		} catch (IOException e) {
			// A read error is passed on; the bytes read before it are not returned.
			throw new UncheckedIOException(e);
		}

		byte[] buff = buffer.toByteArray();

		// Replace the consumed stream so the payload can be read again.
		this.inputStream = new ByteArrayInputStream(buff);
		return buff;
	}
}
