package com.calsanix.jspwiki.providers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import com.calsanix.jspwiki.NoRequiredPropertyException;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.calsanix.jspwiki.attachment.Attachment;

/**
 * Keeps attachments as files: &lt;storageDir&gt;/&lt;page name&gt;-att/&lt;file name&gt;
 * ("jspwiki.basicAttachmentProvider.storageDir").
 */
public class BasicAttachmentProvider implements WikiAttachmentProvider {

	public static final String PROP_STORAGEDIR = "jspwiki.basicAttachmentProvider.storageDir";

	private WikiEngine m_engine;
	private File m_storageDir;

	@Override
	public void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException {
		m_engine = engine;
		// No default: a missing storage directory stops initialization rather than using some
		// other location.
		String dir = properties.getProperty(PROP_STORAGEDIR);
		if (dir == null) {
			throw new NoRequiredPropertyException("Attachment storage directory is not set", PROP_STORAGEDIR);
		}
		m_storageDir = new File(dir);
	}

	private File findFile(String pageName, String fileName) {
		// E.g. storage dir "/data", page "Main", file "a.png" gives "/data/Main-att/a.png".
		return new File(new File(m_storageDir, pageName + "-att"), fileName);
	}

	@Override
	public Attachment getAttachmentInfo(WikiPage page, String name, int version) throws ProviderException {
		File file = findFile(page.getName(), name);
		// A missing file or a directory gives null, as the interface allows.
		if (!file.isFile()) {
			return null;
		}
		Attachment att = new Attachment(m_engine, page.getName(), name);
		att.setSize(file.length());
		att.setLastModified(new Date(file.lastModified()));
		// Only one file per name exists; the version is recorded as asked, so LATEST_VERSION stays
		// -1.
		att.setVersion(version);
		return att;
	}

	@Override
	public InputStream getAttachmentData(Attachment att) throws ProviderException, IOException {
		File file = findFile(att.getParentName(), att.getFileName());
		if (!file.isFile()) {
			throw new ProviderException("No such attachment: " + att.getName());
		}
		// The caller owns the stream and has to close it.
		return new FileInputStream(file);
	}
}
