/*
 * Stand-in for Tomcat 7's org.apache.naming.resources.Resource (removed in Tomcat 8): the content of a file
 * entry of a directory context, as bytes or as a stream. Only the members the web application uses.
 */
package org.apache.naming.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Resource {

	protected byte[] binaryContent = null;

	protected InputStream inputStream = null;

	public Resource() {
	}

	public Resource(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * @return the content as a stream: the bytes if set, else the stream.
	 */
	public InputStream streamContent() throws IOException {
		if (binaryContent != null) {
			return new ByteArrayInputStream(binaryContent);
		}
		return inputStream;
	}
}
