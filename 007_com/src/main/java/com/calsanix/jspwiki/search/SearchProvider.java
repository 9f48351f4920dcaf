package com.calsanix.jspwiki.search;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

import com.calsanix.jspwiki.NoRequiredPropertyException;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.calsanix.jspwiki.providers.ProviderException;

/**
 * Searches the pages of the wiki ("jspwiki.searchProvider").
 */
public interface SearchProvider {

	/**
	 * Throws NoRequiredPropertyException when a property the provider needs is not set.
	 */
	void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException;

	/**
	 * An empty result is a collection without pages.
	 */
	Collection<WikiPage> findPages(String query) throws ProviderException, IOException;
}
