package com.calsanix.jspwiki.parser;

import com.calsanix.jspwiki.WikiContext;

/**
 * Told by the markup parser about each heading it finds.
 */
public interface HeadingListener {
	/**
	 * Called once the Heading fields are filled, before the heading element joins the document.
	 */
	void headingAdded(WikiContext context, Heading hd);
}
