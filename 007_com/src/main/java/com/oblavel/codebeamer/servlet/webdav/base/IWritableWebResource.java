/*
 * Adds writing to a web resource: content comes from a stream, with an overwrite flag.
 */
package com.oblavel.codebeamer.servlet.webdav.base;

import java.io.InputStream;

import org.apache.catalina.WebResource;

public interface IWritableWebResource extends WebResource {
	boolean write(InputStream is, boolean overwrite);
}
