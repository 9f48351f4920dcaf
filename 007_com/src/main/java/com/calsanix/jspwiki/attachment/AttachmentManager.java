package com.calsanix.jspwiki.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiException;
import com.calsanix.jspwiki.WikiPage;
import com.calsanix.jspwiki.providers.BasicAttachmentProvider;
import com.calsanix.jspwiki.providers.ProviderException;
import com.calsanix.jspwiki.providers.WikiAttachmentProvider;
import com.calsanix.jspwiki.providers.WikiPageProvider;

/**
 * Finds attachments through the attachment provider configured in "jspwiki.attachmentProvider".
 */
public class AttachmentManager {

	public static final String PROP_PROVIDER = "jspwiki.attachmentProvider";

	private final WikiEngine m_engine;
	private final Properties m_properties;
	private WikiAttachmentProvider m_provider;

	public AttachmentManager(WikiEngine engine, Properties props) {
		m_engine = engine;
		m_properties = props;
	}

	/**
	 * The provider is made on first use, so a wiki that never reads attachments needs no storage.
	 */
	private synchronized WikiAttachmentProvider getProvider() throws ProviderException {
		// The check runs under the lock, so concurrent first calls create only one provider.
		if (m_provider == null) {
			String className = m_properties.getProperty(PROP_PROVIDER, BasicAttachmentProvider.class.getName());
			try {
				WikiAttachmentProvider provider = (WikiAttachmentProvider) Class.forName(className.trim()).newInstance();
				provider.initialize(m_engine, m_properties);
				// The field is set only after initialize succeeds, so a failed start is tried
				// again on the next call.
				m_provider = provider;
			} catch (WikiException | IOException | ReflectiveOperationException ex) {
				throw new ProviderException("Cannot start attachment provider " + className + ": " + ex.getMessage());
			}
		}
		return m_provider;
	}

	/**
	 * @param name the attachment name, "page/file"
	 * @return the latest version of the attachment, or null if there is none
	 */
	public Attachment getAttachmentInfo(String name) throws ProviderException {
		// The name is split at the last '/', so "A/B/c.txt" is page "A/B" and file "c.txt".
		int cut = name != null ? name.lastIndexOf('/') : -1;
		// No '/' (-1) or a leading '/' (0) leaves no page part, so it returns null without
		// starting the provider.
		if (cut <= 0) {
			return null;
		}
		WikiPage page = new WikiPage(m_engine, name.substring(0, cut));
		return getProvider().getAttachmentInfo(page, name.substring(cut + 1), WikiPageProvider.LATEST_VERSION);
	}

	public InputStream getAttachmentStream(Attachment att) throws ProviderException, IOException {
		return getProvider().getAttachmentData(att);
	}
}
