/*
 * Plugs into the wiki engine as its attachment provider, so the engine can be started with this
 * class configured for attachments. Initialization only writes a log line and reports a fixed
 * description. The storage, lookup, listing and move calls keep no state: each either does nothing
 * or returns null, and no method depends on another having run first.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.NoRequiredPropertyException;
import com.calsanix.jspwiki.QueryItem;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.calsanix.jspwiki.attachment.Attachment;
import com.calsanix.jspwiki.providers.ProviderException;
import com.calsanix.jspwiki.providers.WikiAttachmentProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CodeBeamerAttachmentProvider implements WikiAttachmentProvider {

	private static final Logger log = Logger.getLogger(CodeBeamerWikiMarkupParser.class);
	
	public CodeBeamerAttachmentProvider() {
	}

	/**
	 * Neither the engine nor the properties are read or kept, so calling this more than once has
	 * no effect beyond an extra log line.
	 */
	public void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException {
		log.info("Initializing...");
	}

	/**
	 * A fixed label, independent of engine or configuration.
	 */
	public String getProviderInfo() {
		return "CodeBeamer Attachment Provider";
	}
	
	public InputStream getAttachmentData(Attachment att) throws ProviderException, IOException {
	    return null;
	}

	public void putAttachmentData(Attachment att, InputStream data) throws ProviderException, IOException {

	}

	public void deleteAttachment(Attachment att) throws ProviderException {

	}

	public void deleteVersion(Attachment att) throws ProviderException {

	}

	public Attachment getAttachmentInfo(WikiPage page, String name, int version) throws ProviderException {
		return null;
	}

	public List getVersionHistory(Attachment att) {
		return null;
	}

	public Collection findAttachments(QueryItem[] query) {
		return null;
	}

	public List listAllChanged(Date timestamp) throws ProviderException {
		return null;
	}

	public Collection listAttachments(WikiPage page) throws ProviderException {
		return null;
	}

	public void moveAttachmentsForPage(String oldParent, String newParent) throws ProviderException {

	}

}
