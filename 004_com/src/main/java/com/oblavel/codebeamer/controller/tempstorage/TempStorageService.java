/*
 * Keeps byte payloads, each with a MIME type, in an injected Ehcache Cache under string keys.
 * storeData either makes a key from the simple class name, a dash and a hex counter, or takes one
 * from the caller. getData returns null for a key that is unknown or no longer in the cache, and
 * deleteData removes an entry. setCache must be called before any other method.
 */
package com.oblavel.codebeamer.controller.tempstorage;

import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class TempStorageService {

	private static final Logger logger = Logger.getLogger(TempStorageService.class);

	/**
	 * Simple serialzable class storing the byte[] contents of the transfered file
	 */
	public static class StoreData implements Serializable{
		private byte[] data;
		private String mimetype;


		public StoreData(byte[] data, String mimetype) {
			this.data=data;
			this.mimetype=mimetype;
		}
		
		public StoreData(File datafile, String mimetype) throws IOException {
			this.data=Common.readFileToByteArray(datafile);
			this.mimetype=mimetype;
		}


		public byte[] getData() {
			return data;
		}

		public String getMimetype() {
			return mimetype;
		}
		
		@Override
		public String toString() {
			return "StoreData[size="+(data==null?0:data.length)+", mimetype='"+mimetype+"']";
		}
		
	}

	/**
	 * Static counter behind generated keys, so all instances share it. It starts at the current
	 * time in milliseconds modulo 10,000,000, which keeps the start below that value.
	 */
	private static volatile long idSequence=System.currentTimeMillis() % 10000000;

	public static final String GENERATED_CACHEKEY_REGEXP="([a-zA-Z]*\\-[0-9a-z]*)";
	private Cache cache;

	public StoreData getData(String cacheKey) {
		StoreData result=null;
		Element element = cache.get(cacheKey);
		if(element!=null) {
			result = (StoreData) element.getValue();
		} 
		return result;
	}

	public String storeData(StoreData data) {
		String cacheKey = generateCacheKey();
		cache.put(new Element(cacheKey,data));
		return cacheKey;
	}
	
	public void storeData(String cacheKey,StoreData data) {
		cache.put(new Element(cacheKey,data));
	}

	public void deleteData(String cacheKey) {
		if(logger.isDebugEnabled()) logger.debug("Deleting cached data:"+cacheKey);
		cache.remove(cacheKey);
	}
	
	public Cache getCache() {
		return cache;
	}
	
	public void setCache(Cache cache) {
		this.cache = cache;
	}
	
	private String generateCacheKey() {
		// A counter value of 255 gives "TempStorageService-ff". That is letters, a dash, then
		// lowercase hex, which GENERATED_CACHEKEY_REGEXP matches.
		return this.getClass().getSimpleName()+"-"+Long.toHexString(idSequence++);
	}

}
