package com.calsanix.jspwiki.providers;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers for decorated page names of the form "userId=123;projectId=456;PageName" and for
 * converting CodeBeamer DTOs into JspWiki pages.
 */
public class ProviderUtils {

	/**
	 * Only static helpers; protected so the class is not instantiated directly but can still be
	 * subclassed.
	 */
	protected ProviderUtils() {
	}

	/**
	 * Extracts the value of "userId" from a given, so called "decorated" name.
	 * 
	 * @param name
	 *            a given, so called decorated name, eg. something like
	 *            "userId=123;projectId=456;MyJspWikiName"
	 * @return the extracted value for "userId" in a wrapper.
	 */
	public static Integer extractUserIdFromDecoratedName(String name) {
		// A missing "userId=" yields null, and new Integer(null) throws NumberFormatException, as
		// does a non-numeric value.
		return new Integer(StringUtils.substringBetween(name, "userId=", ";"));
	}

	/**
	 * Extracts the value of "projectId" from a given, so called "decorated" name.
	 * 
	 * @param name
	 *            a given, so called decorated name, eg. something like
	 *            "userId=123;projectId=456;MyJspWikiName"
	 * @return the extracted value for "projectId" in a wrapper.
	 */
	public static Integer extractProjectIdFromDecoratedName(String name) {
		String projectId = StringUtils.substringBetween(name, "projectId=", ";");
		// The project id is optional, so a missing one gives null instead of an exception.
		return projectId != null ? new Integer(projectId) : null;
	}

	/**
	 * Extracts the value of the last token (with token separator ";") from
	 * a name.
	 * 
	 * @param name
	 *            a given, so called decorated name, eg. something like
	 *            "userId=123;projectId=456;MyJspWikiName"
	 * @return the extracted value for the original page name
	 */
	public static String extractOriginalNameFromDecoratedName(String name) {
		// Only the text after the last ';' is kept. For example, "userId=1;A;B" gives "B".
		return StringUtils.substringAfterLast(name, ";");
	}

	/**
	 * @param wikiContext
	 *            a given wiki context
	 * @return the user ID
	 */
	public static Integer extractUserIdFromWikiContext(WikiContext wikiContext) {
		// The attribute is set by wikiPageDtoToWikiPage. A page without it fails with a
		// NullPointerException.
		return new Integer(wikiContext.getPage().getAttribute("cbUserId").toString());
	}

	/**
	 * @param wikiContext
	 *            a given wiki context
	 * @return the project ID
	 */
	public static Integer extractProjectIdFromWikiContext(WikiContext wikiContext) {
		return new Integer(wikiContext.getPage().getAttribute("cbProjectId").toString());
	}

	/**
	 * Tries to extract the user ID from the given page name, search for the
	 * corresponding user in CodeBeamer and find the requested wiki page.
	 * 
	 * @param page
	 *            a given page name with encoded user ID
	 * @return a wiki page instance found in CodeBeamer or <code>null</code> if the
	 *         user could not be determined or the page is not found
	 */
	public static WikiPageDto findWikiPageByDecoratedName(String page) {
		WikiPageDto wikiPage = null;
		// A blank name returns null without any lookup.
		if (StringUtils.isNotBlank(page)) {
			// An unparsable user id is already absorbed inside findUserByDecoratedName, giving a
			// null user. Only a non-numeric project id reaches this catch.
			try {
				UserDto user = ProviderUtils.findUserByDecoratedName(page);
				Integer projectId = ProviderUtils.extractProjectIdFromDecoratedName(page);
				String pageName = ProviderUtils.extractOriginalNameFromDecoratedName(page);
				wikiPage = WikiPageManager //
						.getInstance() //
						.findByUserProjectAndName(user, projectId, pageName);
			} catch (NumberFormatException ex) {
			}
		}
		return wikiPage;
	}

	/**
	 * Finds the user from the user ID retrieved from the given page name.
	 * 
	 * @param page
	 *            a given page name
	 * @return the user encoded in the page name or <code>null</code> if the user
	 *         ID could not be determined
	 */
	public static UserDto findUserByDecoratedName(String page) {
		UserDto user = null;
		if (StringUtils.isNotBlank(page)) {
			try {
				Integer userId = ProviderUtils.extractUserIdFromDecoratedName(page);
				// The result may be null if no user has that id. Callers pass it on as is.
				user = Acl.findUser(userId);
			} catch (NumberFormatException ex) {
			}
		}
		return user;
	}

	/**
	 * Converts the given WikiPageDto from CodeBeamer to a JspWiki WikiPage.
	 * 
	 * @param wikiEngine
	 *            the active JspWiki engine
	 * @param wikiPageDto
	 *            a given WikiPageDto
	 * @param user
	 *            the user the WikiPageDto is retrieved for
	 * @return the corresponding JspWiki WikiPage
	 */
	public static WikiPage wikiPageDtoToWikiPage(WikiEngine wikiEngine, WikiPageDto wikiPageDto,
			UserDto user) {
		// The JspWiki page name is the numeric page id, which is how the search provider matches
		// numeric query tokens.
		WikiPage wikiPage = new WikiPage(wikiEngine, String.valueOf(wikiPageDto.getId()));
		wikiPage.setAuthor(wikiPageDto.getOwner().getId().toString());
		wikiPage.setLastModified(wikiPageDto.getLastModifiedAt());
		// this is not accurate since this is the size of the source store in DB, no
		// wiki markup!
		wikiPage.setSize(wikiPageDto.getAdditionalInfo().getObjectLength().intValue());
		// A non-numeric revision throws NumberFormatException, which is not caught here.
		wikiPage.setVersion(Integer.parseInt(wikiPageDto.getAdditionalInfo().getRevision()));
		wikiPage.setAttribute("cbWikiPageId", wikiPageDto.getId());
		wikiPage.setAttribute("cbProjectId", wikiPageDto.getProject().getId());
		// The user must be non-null, otherwise this throws NullPointerException.
		wikiPage.setAttribute("cbUserId", user.getId());
		return wikiPage;
	}

	/**
	 * Converts the given List of WikiPageDtos from CodeBeamer to a List of JspWiki
	 * WikiPages.
	 * 
	 * @param wikiEngine
	 *            the active JspWiki engine
	 * @param wikiPageDtos
	 *            a given List of WikiPageDtos
	 * @param user
	 *            the user the WikiPageDto is retrieved for
	 * @return the corresponding List JspWiki WikiPages
	 */
	public static List<WikiPage> wikiPageDtoListToWikiPageList(WikiEngine wikiEngine,
			List<WikiPageDto> wikiPageDtos, UserDto user) {

		// Null or empty input returns an immutable empty list, so callers must not add to the
		// result.
		List<WikiPage> wikiPageList = Collections.emptyList();
		if (wikiPageDtos != null && !wikiPageDtos.isEmpty()) {

			wikiPageList = new ArrayList<WikiPage>(wikiPageDtos.size());
			for (WikiPageDto wikipage : wikiPageDtos) {
				wikiPageList.add(ProviderUtils.wikiPageDtoToWikiPage(wikiEngine, wikipage, user));
			}
		}

		return wikiPageList;
	}

}
