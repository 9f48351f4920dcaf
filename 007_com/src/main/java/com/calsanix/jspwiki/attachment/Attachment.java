package com.calsanix.jspwiki.attachment;

import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;

/**
 * A file attached to a wiki page; its name is "page/file".
 */
public class Attachment extends WikiPage {

	private final String m_fileName;
	private final String m_parentName;

	public Attachment(WikiEngine engine, String parentPage, String fileName) {
		// The page name is "parent/file", e.g. "Main/logo.png". AttachmentManager splits names at
		// the last '/'.
		super(engine, parentPage + "/" + fileName);
		m_parentName = parentPage;
		m_fileName = fileName;
	}

	public String getFileName() {
		return m_fileName;
	}

	public String getParentName() {
		return m_parentName;
	}
}
