/*
 * Resolves "decorated" wiki page names to page records and converts those records into wiki engine
 * pages for database-backed page providers. A decorated name carries a user id, an optional
 * project id and a page name, such as "userId=5;projectId=7;Home". findWikiPageByDecoratedName
 * first looks the name up in the current thread's page directory and queries the page manager only
 * when that finds nothing. Pages taken from the directory use its root id as their version, and
 * wikiPageDtoToWikiPage keeps that version only while the same directory root is still set on the
 * thread.
 */
package com.calsanix.jspwiki.providers;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.Directory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for all DB based Wiki Page providers
 *
 */
public class ProviderUtils {
	/** Pseudo constant. */
	private static final Long ZERO_SIZE = (new Long(0));

	/**
	 * Each thread sees only the directory it set itself, and the directory stays on that thread
	 * until it is replaced; calling setPageContext(null) clears it.
	 */
	private final static ThreadLocal<Directory> pageContext = new ThreadLocal<Directory>();

	protected ProviderUtils() {
	}

	public static void setPageContext(final Directory context) {
		pageContext.set(context);
	}

	public static Directory getPageContext() {
		return pageContext.get();
	}

	/**
	 * Takes the text between the first "userId=" and the next ";", so "userId=5;projectId=7;Home"
	 * gives 5; a missing marker or non-numeric text throws NumberFormatException, which the finder
	 * methods catch.
	 */
	public static Integer extractUserIdFromDecoratedName(final String name) {
		return new Integer(StringUtils.substringBetween(name, "userId=", ";"));
	}

	/**
	 * Unlike the user id, the project id is optional: a name with no "projectId=" segment gives
	 * null, but a present, non-numeric value still throws NumberFormatException.
	 */
	public static Integer extractProjectIdFromDecoratedName(final String name) {
		final String projectId = StringUtils.substringBetween(name, "projectId=", ";");
		return projectId != null ? new Integer(projectId) : null;
	}

	/**
	 * Only the text after the last ";" is used, so a page name containing ";" keeps just its final
	 * part, and a string with no ";" gives an empty name.
	 */
	public static String extractOriginalNameFromDecoratedName(final String decoratedName) {
		return StringUtils.substringAfterLast(decoratedName, ";");
	}

	/**
	 * Reads the "cbUserId" attribute that wikiPageDtoToWikiPage sets, so the page must carry that
	 * attribute.
	 */
	public static Integer extractUserIdFromWikiContext(final WikiContext wikiContext) {
		return new Integer(wikiContext.getPage().getAttribute("cbUserId").toString());
	}

	public static Integer extractProjectIdFromWikiContext(final WikiContext wikiContext) {
		return new Integer(wikiContext.getPage().getAttribute("cbProjectId").toString());
	}

	/**
	 * Builds a page record from the thread's directory without a database query; returns null when
	 * no directory is set, the name is blank or no node matches.
	 */
	@SuppressWarnings("unchecked")
	public static WikiPageDto findWikiPageInPageContext(final UserDto user, final Integer projectId, final String pageName) {
		WikiPageDto wikiPage = null;

		final Directory context = getPageContext();
		if (context != null && StringUtils.isNotBlank(pageName)) {
			Directory.Node node = null;
			// A non-numeric name is compared exactly against the names of the root's project wiki
			// page descendants, and the first match wins; an all-digit name is used directly as a
			// node id.
			if (!StringUtils.isNumeric(pageName)) {
				final Iterator<Directory.Node> iterator = ((List<Directory.Node>)context.getRoot().getDescendants(
						Boolean.FALSE, Collections.singletonList(WikiPageManager.PROJECT_WIKIPAGE))).iterator();
				while (iterator.hasNext()) {
					final Directory.Node check = iterator.next();
					if (StringUtils.equals(pageName, check.getName())) {
						node = check;
						break;
					}
				}
			} else {
				node = context.getNode(Integer.valueOf(pageName));
			}
			if (node != null) {
				wikiPage = new WikiPageDto();
				wikiPage.setId(node.getId());
				// The version here is the directory root's id, not a page revision;
				// wikiPageDtoToWikiPage compares against this value.
				wikiPage.setVersion(context.getRoot().getId());
				wikiPage.setTypeId(node.getType());
				wikiPage.setName(node.getName());
				wikiPage.setProject(new ProjectDto(projectId, null));
				wikiPage.setOwner(user);
				wikiPage.setLastModifiedBy(user);
				wikiPage.setFileSize(ZERO_SIZE);
			}
		}
		return wikiPage;
	}

	public static WikiPageDto findWikiPageByDecoratedName(final String page) {
		WikiPageDto wikiPage = null;
		if (StringUtils.isNotBlank(page)) {
			try {
				final UserDto user = findUserByDecoratedName(page);
				final Integer projectId = extractProjectIdFromDecoratedName(page);
				final String pageName = extractOriginalNameFromDecoratedName(page);
				// The thread's directory takes precedence over the page manager.
				if ((wikiPage = findWikiPageInPageContext(user, projectId, pageName)) == null) {
					wikiPage = WikiPageManager.getInstance()
							.findByUserProjectAndName(user, projectId, pageName);
				}
			} catch (NumberFormatException ex) {
				// malformed id: no page
			}
		}
		return wikiPage;
	}

	public static UserDto findUserByDecoratedName(final String page) {
		UserDto user = null;
		if (StringUtils.isNotBlank(page)) {
			try {
				final Integer userId = extractUserIdFromDecoratedName(page);
				user = UserDaoImpl.getInstance().findById(userId);
			} catch (NumberFormatException ex) {
				// missing or malformed user id: no user
			}
		}
		return user;
	}

	/**
	 * Converts a WikiPageDto into a WikiPage.
	 *
	 * @param wikiPageDto wiki page to convert
	 */
	public static WikiPage wikiPageDtoToWikiPage(final WikiEngine wikiEngine, final WikiPageDto wikiPageDto, final UserDto user) {
		WikiPage wikiPage = new WikiPage(wikiEngine, String.valueOf(wikiPageDto.getId()));
		wikiPage.setAuthor(wikiPageDto.getOwner().getId().toString());
		wikiPage.setLastModified(wikiPageDto.getLastModifiedAt());
		if (wikiPageDto.getFileSize() != null) {
			wikiPage.setSize(wikiPageDto.getFileSize().intValue());
		}
		final Directory context = getPageContext();
		// The version survives only if it equals the current root id; records from elsewhere, or
		// any record converted when no directory is set, get -1.
		if (context != null && context.getRoot().getId().equals(wikiPageDto.getVersion())) {
			wikiPage.setVersion(wikiPageDto.getVersion());
		} else {
			wikiPage.setVersion(-1);
		}

		// The extract...FromWikiContext methods read these attributes back; cbUserId is the
		// requesting user, while the author is the record's owner.
		wikiPage.setAttribute("cbWikiPageId", wikiPageDto.getId());
		if (wikiPageDto.getProject() != null) {
			wikiPage.setAttribute("cbProjectId", wikiPageDto.getProject().getId());
		}

		wikiPage.setAttribute("cbUserId", user.getId());
		return wikiPage;
	}

	/**
	 * Converts a List of WikiPageDto objects into a List of WikiPages.
	 *
	 * @param wikiPageDtos list of WikiPageDto objects
	 * @param user user that get the resulting WikiPages
	 *
	 * @return converted List. If no objects, returns an empty List.
	 */
	public static List<WikiPage> wikiPageDtoListToWikiPageList(final WikiEngine wikiEngine,
			final List<WikiPageDto> wikiPageDtos, final UserDto user) {
		// Empty or null input returns the immutable shared empty list, so callers cannot add to
		// the result in that case.
		List<WikiPage> wikiPageList = Collections.emptyList();
		if (wikiPageDtos != null && !wikiPageDtos.isEmpty()) {
			wikiPageList = new ArrayList<WikiPage>(wikiPageDtos.size());
			for (WikiPageDto wikipage : wikiPageDtos) {
				wikiPageList.add(wikiPageDtoToWikiPage(wikiEngine, wikipage, user));
			}
		}
		return wikiPageList;
	}
}
