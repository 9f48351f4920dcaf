package com.calsanix.jspwiki.providers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.calsanix.jspwiki.NoRequiredPropertyException;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.calsanix.jspwiki.attachment.Attachment;

/**
 * Reads the attachments of wiki pages from their store ("jspwiki.attachmentProvider").
 */
public interface WikiAttachmentProvider {

	/**
	 * Throws NoRequiredPropertyException when a property the provider needs is not set.
	 */
	void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException;

	/**
	 * @return the attachment of the page with the given name and version (WikiPageProvider.LATEST_VERSION for the latest), or null
	 */
	Attachment getAttachmentInfo(WikiPage page, String name, int version) throws ProviderException;

	/**
	 * Returns an open stream of the attachment's content, which the caller has to close.
	 */
	InputStream getAttachmentData(Attachment att) throws ProviderException, IOException;
}
