package com.calsanix.jspwiki.providers;

import java.io.IOException;
import java.util.Properties;

import com.calsanix.jspwiki.NoRequiredPropertyException;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;

/**
 * Reads the pages of the wiki from their store ("jspwiki.pageProvider").
 */
public interface WikiPageProvider {

	/** The version number that stands for the latest version of a page. */
	int LATEST_VERSION = -1;

	/**
	 * Throws NoRequiredPropertyException when a property the provider needs is not set.
	 */
	void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException;

	boolean pageExists(String page);

	/**
	 * The version is a version number or LATEST_VERSION (-1) for the latest.
	 */
	WikiPage getPageInfo(String page, int version) throws ProviderException;

	String getPageText(String page, int version) throws ProviderException;
}
