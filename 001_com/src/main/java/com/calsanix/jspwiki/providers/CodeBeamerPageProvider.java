/*
 * Serves codeBeamer wiki page text to JSPWiki as a read-only page store. Page names carry user and
 * project decorations that ProviderUtils resolves to a stored page. getPageText first checks a
 * per-user EntityCache map keyed by page id and version, and downloads the text only on a miss.
 * Write operations only log a warning, and listing, search and history methods return null, zero
 * or an empty collection.
 */
package com.calsanix.jspwiki.providers;

import com.calsanix.jspwiki.QueryItem;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Wiki page provider for codeBeamer
 * to use this a new attribute have to be added to the jspwiki config file:
 * 
 * jspwiki.pageProvider = com.calsanix.jspwiki.providers.CodeBeamerPageProvider
 * 
 */
public class CodeBeamerPageProvider implements WikiPageProvider {

	private static final Logger log = Logger.getLogger(CodeBeamerPageProvider.class);

	/**
	 * Resource key under which getPageText keeps, in each user's EntityCache, a map from combined
	 * page/version id to page text.
	 */
	public static final String WIKI_TEXT_PER_PAGE_VERSION = "WikiTextPerPageVersion";

	/**
	 * Set by initialize; getPageInfo hands it to every WikiPage it builds, so initialize must run
	 * before getPageInfo.
	 */
	private WikiEngine wikiEngine;

	public CodeBeamerPageProvider() {
		super();
	}

	public String getProviderInfo() {
		return "CodeBeamer Page Provider";
	}

	public void initialize(WikiEngine engine, Properties properties) {
		this.wikiEngine = engine;
	}

	public boolean pageExists(String page) {
		// True only when the decorated name resolves to a page, through the thread's page context
		// or the name cache.
		return ProviderUtils.findWikiPageByDecoratedName(page) != null;
	}

	/**
	 * Builds the info from the given name and version alone, without consulting the store.
	 */
	public WikiPage getPageInfo(String page, int version) {
		WikiPage info = new WikiPage(wikiEngine, page);
		info.setVersion(version);
		return info;
	}

	public Collection getAllPages() {
		return CollectionUtils.EMPTY_COLLECTION;
	}

	public Collection getAllChangedSince(Date date) {
		log.info("getAllChangedSince(Date) is not supported");
		return null;
	}

	public Collection findPages(QueryItem[] query) {
		log.info("findPages(QueryItem[]) is not supported");
		return null;
	}

	public int getPageCount() {
		log.info("getPageCount() is not supported");
		return 0;
	}

	public List getVersionHistory(String page) {
		log.info("getVersionHistory(String) is not supported");
		return null;
	}

	public String getPageText(String page, int version) {
		String pageText = null;
		WikiPageDto wikiPage = ProviderUtils.findWikiPageByDecoratedName(page);
		// Key example: page id 5 and version 3 give 5 * 2^32 + 3 = 21474836483.
		if (wikiPage != null) {
			// page id in the upper 32 bits, version in the lower ones
			Long pageVersionId = new Long((wikiPage.getId().longValue() << 32) + version);

			UserDto user = ProviderUtils.findUserByDecoratedName(page);
			EntityCache cache = EntityCache.getInstance(user);
			Map<Long, String> pageTextPerVersionId = cache.getResource(WIKI_TEXT_PER_PAGE_VERSION, Map.class);
			if (pageTextPerVersionId == null) {
				// A fresh map is registered on first use, and the lookup is skipped because the
				// map is still empty.
				cache.addResource(WIKI_TEXT_PER_PAGE_VERSION, pageTextPerVersionId = new HashMap<Long, String>());
			} else {
				pageText = pageTextPerVersionId.get(pageVersionId);
			}
			if (pageText == null) {
				try {
					// Version -1 asks for the latest text, so no version number is passed.
					if (version != -1) {
						pageText = WikiPageManager.getInstance().download(user, wikiPage, Integer.valueOf(version),
								ArtifactManager.SILENTLY);
					} else {
						pageText = WikiPageManager.getInstance().download(user, wikiPage, ArtifactManager.SILENTLY);
					}
				} catch (Throwable ex) {
					log.warn("getPageText() for '" + wikiPage + "', version '" + version + "' failed", ex);
				}
				// Stores the result even when null; because null fails the check above, the next
				// call downloads again.
				pageTextPerVersionId.put(pageVersionId, pageText);
			}
		}
		return pageText;
	}

	/**
	 * No write reaches the store; the call only logs.
	 */
	public void putPageText(WikiPage page, String text) {
		log.warn("putPageText(WikiPage, String) is not supported");
	}

	public void deleteVersion(String pageName, int version) {
		log.warn("deleteVersion(String, int) is not supported");
	}

	public void deletePage(String pageName) {
		log.warn("deletePage(String) is not supported");
	}

	public void movePage(String from, String to) throws ProviderException {
		log.warn("movePage(String, String) is not supported");
	}
}
