/*
 * Satisfies the wiki engine's attachment provider interface without holding any attachments.
 * Initialization only writes a log line. Every lookup and listing, from attachment data to version
 * history and change lists, returns null rather than an empty value, so callers must check for
 * null. Writes, deletions and moves are accepted and ignored without error.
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

/**
 * Attachment provider stub: all storage operations do nothing and lookups return null.
 */
public class CodeBeamerAttachmentProvider implements WikiAttachmentProvider {

	private static final Logger log = Logger.getLogger(CodeBeamerAttachmentProvider.class);

	public void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException {
		log.info("Initializing...");
	}

	public String getProviderInfo() {
		return "CodeBeamer Attachment Provider";
	}

	public InputStream getAttachmentData(Attachment att) throws ProviderException, IOException {
		// The result is null rather than an empty stream; no data is ever kept to return.
		return null;
	}

	public void putAttachmentData(Attachment att, InputStream data) throws ProviderException,
			IOException {
	}

	public void deleteAttachment(Attachment att) throws ProviderException {
	}

	public void deleteVersion(Attachment att) throws ProviderException {
	}

	public Attachment getAttachmentInfo(WikiPage page, String name, int version)
			throws ProviderException {
		return null;
	}

	public List getVersionHistory(Attachment att) {
		return null;
	}

	/**
	 * Any query, including a null or empty one, gets null back.
	 */
	public Collection findAttachments(QueryItem[] query) {
		return null;
	}

	public List listAllChanged(Date timestamp) throws ProviderException {
		return null;
	}

	public Collection listAttachments(WikiPage page) throws ProviderException {
		return null;
	}

	/**
	 * No attachments are stored, so a page rename has nothing to move.
	 */
	public void moveAttachmentsForPage(String oldParent, String newParent)
			throws ProviderException {
	}

}
