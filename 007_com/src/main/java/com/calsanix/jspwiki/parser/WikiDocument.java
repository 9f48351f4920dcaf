package com.calsanix.jspwiki.parser;

import org.jdom.Document;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiPage;

/**
 * The parsed form of a piece of wiki markup: an XHTML element tree under a "domroot" element.
 * Plugins in it ({@link PluginContent}) run when it is rendered, in the context set here.
 */
public class WikiDocument extends Document {
	private static final long serialVersionUID = 1L;

	private final WikiPage m_page;
	/**
	 * Transient, so a deserialized document has no context until setContext is called again, as
	 * XHTMLRenderer.getString does before writing.
	 */
	private transient WikiContext m_context;

	public WikiDocument(WikiPage page) {
		m_page = page;
	}

	public WikiPage getPage() {
		return m_page;
	}

	public WikiContext getContext() {
		return m_context;
	}

	public void setContext(WikiContext context) {
		m_context = context;
	}
}
