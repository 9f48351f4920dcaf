/*
 * Supplies attachment content as a binary stream, and fetches it from the bridge by path only when
 * the inherited stream is null.
 */
package com.oblavel.codebeamer.controller.doors;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.doorsbridge.DoorsBridge;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class DoorsAttachment extends BinaryStreamDto {
	/** Initialize the logger */
	public static final Logger log = Logger.getLogger(DoorsAttachment.class);

	private DoorsBridge bridge;
	private String      path;

	/**
	 * Creates helper instance
	 *
	 * @param bridge
	 * @param name
	 * @param path
	 */
	public DoorsAttachment(DoorsBridge bridge, String name, String path) {
		super(name, null, null);

		this.bridge = bridge;
		this.path   = path;
	}


	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dto.BinaryStreamDto#getInputStream()
	 */
	@Override
	public InputStream getInputStream() {
		InputStream result = super.getInputStream();

		// A stream that already exists is returned as is; without a bridge or a path there is
		// nothing to fetch, so null can be returned.
		if (result != null || bridge == null || path == null) {
			return result;
		}

		try {
			result = bridge.getAttachment(path);
		} catch (Throwable ex) {
			log.warn("Could not get " + getFileName() + " from " + path, ex);
		}

		return result;
	}
}
