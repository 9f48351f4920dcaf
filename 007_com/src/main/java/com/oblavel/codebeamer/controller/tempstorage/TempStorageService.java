package com.oblavel.codebeamer.controller.tempstorage;

import com.google.common.base.MoreObjects;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

/**
 * This service stores temporary files in a cache and exposes their access via an ID.
 *
 */
public class TempStorageService {

	private static final Logger logger = Logger.getLogger(TempStorageService.class);
	/**
	 * Seeded from the clock modulo 10,000,000 so that keys from different runs are unlikely to
	 * start alike. The increment is not atomic, so concurrent calls can get the same counter
	 * value, and the random suffix keeps keys apart.
	 */
	private static volatile long idSequence = (System.currentTimeMillis() % 10000000);
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Matches generated keys: the simple class name, a hyphen, then lowercase hex digits.
	 */
	public static final String GENERATED_CACHEKEY_REGEXP = "([a-zA-Z]*\\-[0-9a-z]*)";

	private Cache cache;

	/**
	 * Data to be stored in the cache.
	 */
	public static class StoreData implements Serializable {
		private byte[] data;

		private String mimetype;

		private String fileName;

		public StoreData(byte[] data, String mimetype) {
			this.data = data;
			this.mimetype = mimetype;
		}

		/**
		 * Reads the whole file into memory at once, so very large files need as much heap as their
		 * size.
		 */
		public StoreData(File datafile, String mimetype) throws IOException {
			this.data = Common.readFileToByteArray(datafile);
			this.mimetype = mimetype;
		}

		/**
		 * Gets data.
		 *
		 * @return the data
		 */
		public byte[] getData() {
			return this.data;
		}

		/**
		 * Gets mimetype.
		 *
		 * @return the mimetype
		 */
		public String getMimetype() {
			return this.mimetype;
		}

		/**
		 * Gets fileName.
		 *
		 * @return the fileName
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 * Sets fileName.
		 *
		 * @param fileName the fileName to set
		 */
		public StoreData setFileName(String fileName) {
			this.fileName = fileName;

			return this;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("size", data == null ? 0 : data.length).add("mimetype", mimetype).add("fileName", fileName).toString();
		}
	}

	/**
	 * Gets the cached data.
	 *
	 * @param cacheKey
	 * @return
	 */
	public StoreData getData(String cacheKey) {
		// Returns null both for unknown keys and for entries the cache has already evicted or
		// expired.
		Element element = this.cache.get(cacheKey);

		if (element != null) {
			return (StoreData) element.getValue();
		} else {
			return null;
		}
	}

	/**
	 * Stores an object in the cache and returns an ID for its access.
	 *
	 * @param data data to store
	 * @return the created temporary storage ID
	 */
	public String storeData(StoreData data) {
		String cacheKey = generateCacheKey();
		this.cache.put(new Element(cacheKey, data));
		return cacheKey;
	}

	/**
	 * Stores an object in the cache accessed by the given ID.
	 *
	 * @param cacheKey cache key
	 * @param data data to store
	 */
	public void storeData(String cacheKey, StoreData data) {
		this.cache.put(new Element(cacheKey, data));
	}

	/**
	 * Deletes the cached data.
	 *
	 * @param cacheKey
	 */
	public void deleteData(String cacheKey) {
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting cached data:" + cacheKey);
		}
		this.cache.remove(cacheKey);
	}

	/**
	 * Gets cache.
	 *
	 * @return the cache
	 */
	public Cache getCache() {
		return this.cache;
	}

	/**
	 * Sets cache.
	 *
	 * @param cache the cache to set
	 */
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	private String generateCacheKey() {
		// Key is class name, "-", the hex counter, then a 128-bit random number in hex. Example:
		// counter 255 gives "ff" followed by up to 32 hex digits. The random part has no zero
		// padding, so key length varies.
		return getClass().getSimpleName() + "-" + Long.toHexString(idSequence++) + new BigInteger(128, RANDOM).toString(16);
	}

}
