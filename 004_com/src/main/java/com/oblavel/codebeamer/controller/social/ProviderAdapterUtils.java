/*
 * Reads the whole content behind a URL into a byte array for social profile images. It returns
 * null for a null URL, and also for any failure, which is logged at info level.
 */
package com.oblavel.codebeamer.controller.social;

import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

public class ProviderAdapterUtils {

	private static final Logger logger = Logger.getLogger(ProviderAdapterUtils.class);

	public static byte[] downloadImage(String url) {
		if (url == null) {
			return null;
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			URL _url = new URL(url);
			InputStream in = _url.openStream();
			Common.copyStream(in, buf);
			return buf.toByteArray();
		} catch (Throwable th) {
			logger.info("Failed to download user image from " + url, th);
			return null;
		}
	}
}
