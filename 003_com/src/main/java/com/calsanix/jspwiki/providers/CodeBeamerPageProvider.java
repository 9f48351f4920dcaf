/*
 * Serves CodeBeamer wiki pages to the JSPWiki-style provider interface as a read-only store. Page
 * names are "decorated" with user ID, project ID and page name, and pageExists and getPageText
 * resolve them through ProviderUtils to a CodeBeamer page and user. getPageText downloads text
 * through WikiPageManager and keeps each page version's text in a per-user EntityCache map. The
 * listing, search and history methods return an empty collection, null or zero, and the write,
 * delete and move methods only log a warning.
 */
package com.calsanix.jspwiki.providers;

import com.calsanix.jspwiki.QueryItem;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class CodeBeamerPageProvider implements WikiPageProvider {

	private static final Logger log = Logger.getLogger(CodeBeamerPageProvider.class);

	/**
	 * Name of the resource for storing page text in the entity cache.
	 */
	public static final String WIKI_TEXT_PER_PAGE_VERSION = "WikiTextPerPageVersion";

	/**
	 * Passed as the ActionData payload of every download in getPageText, so text fetched for
	 * rendering goes through the manager with these options set.
	 */
	public static final EnumSet<ArtifactManager.DownloadOptions> NO_HISTORY_NO_NOTIFICATION = EnumSet.of(
			ArtifactManager.DownloadOptions.NO_READ_HISTORY, ArtifactManager.DownloadOptions.NO_NOTIFICATION);

	/**
	 * Set only by initialize; getPageInfo hands it to each WikiPage it builds, so initialize must
	 * run first.
	 */
	private WikiEngine wikiEngine;


	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#getProviderInfo()
	 */
	public String getProviderInfo() {
		return "CodeBeamer Page Provider";
	}

	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#initialize(com.calsanix.jspwiki.WikiEngine,
	 *      java.util.Properties)
	 */
	public void initialize(WikiEngine engine, Properties properties) {
		this.wikiEngine = engine;
	}

	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#pageExists(java.lang.String)
	 */
	public boolean pageExists(String page) {
		// True only when the decorated name parses and CodeBeamer finds the page for that user and
		// project; a blank or malformed name yields false rather than an exception.
		return ProviderUtils.findWikiPageByDecoratedName(page) != null;
	}

	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#getPageInfo(java.lang.String,
	 *      int)
	 */
	public WikiPage getPageInfo(String page, int version) {
		// Builds a bare page object without asking CodeBeamer, so it succeeds even for names that
		// do not exist.
		WikiPage info = new WikiPage(this.wikiEngine, page);
		info.setVersion(version);
		return info;
	}

	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#getAllPages()
	 */
	public Collection getAllPages() {
		return CollectionUtils.EMPTY_COLLECTION;
	}

	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#getAllChangedSince(java.util.Date)
	 */
	public Collection getAllChangedSince(Date date) {
		log.info("getAllChangedSince(Date) is not supported");
		return null;
	}

	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#findPages(com.calsanix.jspwiki.QueryItem[])
	 */
	public Collection findPages(QueryItem[] query) {
		log.info("findPages(QueryItem[]) is not supported");
		return null;
	}

	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#getPageCount()
	 */
	public int getPageCount() {
		log.info("getPageCount() is not supported");
		return 0;
	}

	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#getVersionHistory(java.lang.String)
	 */
	public List getVersionHistory(String page) {
		log.info("getVersionHistory(String) is not supported");
		return null;
	}

	@Override
	public String getPageText(String page, int version) {

		String pageText = null;

		WikiPageDto wikiPage = ProviderUtils.findWikiPageByDecoratedName(page);
		if (wikiPage != null) {

			// Packs the page ID into the high 32 bits and the version into the low bits to get one
			// cache key, e.g. ID 5, version 3 gives 5 * 2^32 + 3 = 21474836483.
			final Long pageVersionId = new Long((wikiPage.getId().longValue() << 32) + version);

			UserDto user = ProviderUtils.findUserByDecoratedName(page);
			// The cache is looked up per user, so the same page version read by two users is
			// cached twice.
			EntityCache cache = EntityCache.getInstance(user);
			Map<Long, String> pageTextPerVersionId = (Map<Long, String>) cache.getResource(WIKI_TEXT_PER_PAGE_VERSION, Map.class);
			if (pageTextPerVersionId == null) {
				// The first call for a user registers an empty map, which later calls find and
				// reuse.
				cache.addResource(WIKI_TEXT_PER_PAGE_VERSION, pageTextPerVersionId = new HashMap<Long, String>());
			} else {
				pageText = pageTextPerVersionId.get(pageVersionId);
			}
			// A stored null reads back the same as a missing key, so a version whose download
			// failed is fetched again on the next call.
			if (pageText == null) {
				try {
					ActionData params = new ActionData(null);
					params.setData(NO_HISTORY_NO_NOTIFICATION);
					// LATEST_VERSION uses the overload without a revision; any other version is
					// passed as its decimal string.
					if (version != WikiPageProvider.LATEST_VERSION) {
						pageText = WikiPageManager //
								.getInstance() //
								.download(user, wikiPage, Integer.toString(version), params);
					} else {
						pageText = WikiPageManager //
								.getInstance() //
								.download(user, wikiPage, params);
					}
				} catch (Throwable ex) {
					// Any download failure, including errors, is logged and swallowed; pageText
					// stays null and the caller gets null.
					log.warn("getPageText() for '" + wikiPage + "', version '" + version + "' failed", ex);
				}
				pageTextPerVersionId.put(pageVersionId, pageText);
			}
		}

		// Null when the name does not resolve or the download failed.
		return pageText;
	}

	@Override
	public void putPageText(WikiPage page, String text) {
		// The text is neither stored nor cached, so a later getPageText still returns CodeBeamer's
		// content.
		log.warn("putPageText(WikiPage, String) is not supported");
	}

	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#deleteVersion(java.lang.String,
	 *      int)
	 */
	public void deleteVersion(String pageName, int version) {
		log.warn("deleteVersion(String, int) is not supported");
	}

	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#deletePage(java.lang.String)
	 */
	public void deletePage(String pageName) {
		log.warn("deletePage(String) is not supported");
	}

	/**
	 * @see com.calsanix.jspwiki.providers.WikiPageProvider#movePage(java.lang.String,
	 *      java.lang.String)
	 */
	public void movePage(String from, String to) throws ProviderException {
		// Declares ProviderException but never throws it; callers only see the log entry.
		log.warn("movePage(String, String) is not supported");
	}

}
