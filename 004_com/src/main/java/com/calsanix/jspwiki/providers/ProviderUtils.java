package com.calsanix.jspwiki.providers;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ProviderUtils {
	private static final Long ZERO_SIZE = new Long(0L);
	
	/**
	 * Each thread has its own baseline directory. It must be set before the page lookups on that
	 * thread and stays until it is set again.
	 */
	private static final ThreadLocal<Directory> pageContext = new ThreadLocal<Directory>();
	
	protected ProviderUtils() {
		super();
	}

	public static void setPageContext(Directory context) {
		pageContext.set(context);
	}

	public static Directory getPageContext() {
		return pageContext.get();
	}

	/**
	 * @param name
	 *            Decorated wiki page name
	 * @return User id
	 */
	public static Integer extractUserIdFromDecoratedName(String name) {
		// Takes the text between "userId=" and the next ";". Because of the missing marker this
		// gives null and new Integer throws NumberFormatException, which findUserByDecoratedName
		// catches.
		return new Integer(StringUtils.substringBetween(name, "userId=", ";"));
	}
	
	/**
	 * @param name
	 *            Decorated wiki page name
	 * @return Project id
	 */
	public static Integer extractProjectIdFromDecoratedName(String name) {
		// Unlike the user id, a missing project id gives null rather than an exception.
		final String projectId = StringUtils.substringBetween(name, "projectId=", ";");
		return projectId != null ? new Integer(projectId) : null;
	}
	
	/**
	 * @param name
	 *            Decorated wiki page name
	 * @return Original wiki page name
	 */
	public static String extractOriginalNameFromDecoratedName(String name) {
		// The original page name is everything after the last ";", so "userId=3;projectId=7;Home"
		// gives "Home".
		return StringUtils.substringAfterLast(name, ";");
	}
	
	/**
	 * @param wikiContext
	 * @return User id
	 */
	public static Integer extractUserIdFromWikiContext(WikiContext wikiContext) {
		return new Integer(wikiContext.getPage().getAttribute("cbUserId").toString());
	}

	/**
	 * @param wikiContext
	 * @return Project id
	 */
	public static Integer extractProjectIdFromWikiContext(WikiContext wikiContext) {
		return new Integer(wikiContext.getPage().getAttribute("cbProjectId").toString());
	}

	public static WikiPageDto findWikiPageInPageContext(UserDto user, Integer projectId, String pageName) {
		WikiPageDto wikiPage = null;

		Directory baseline = getPageContext();
		if (baseline != null && StringUtils.isNotBlank(pageName)) {
			Directory.Node node = null;
			// A name made only of digits is taken as a node id, and any other name is matched
			// against the wiki page nodes by exact name. Only the first match is used.
			if (!StringUtils.isNumeric(pageName)) {
				for (Iterator iterator = baseline.getRoot().getDescendants(Boolean.FALSE, Collections.singletonList(WikiPageManager.PROJECT_WIKIPAGE)).iterator(); iterator.hasNext(); ) {
					Directory.Node check = (Directory.Node)iterator.next();
					if (StringUtils.equals(pageName, check.getName())) {
						node = check;
						break;
					}
				}
			} else {
				node = baseline.getNode(Integer.valueOf(pageName));
			}
			if (node != null) {
				wikiPage = new WikiPageDto();
				wikiPage.setId(node.getId());
				// The version is set to the baseline root id, which wikiPageDtoToWikiPage later
				// compares to tell context pages apart.
				wikiPage.setVersion(baseline.getRoot().getId());
				wikiPage.setTypeId(node.getType());
				wikiPage.setName(node.getName());
				wikiPage.setProject(new ProjectDto(projectId, null));
				wikiPage.setOwner(user);
				wikiPage.setLastModifiedBy(user);
				// A page from the context has no stored content size here, so it is given zero.
				wikiPage.setFileSize(ZERO_SIZE);
			}
		}
		
		return wikiPage;
	}
	
	/**
	 * Transform a decorated wiki page name to WikiPageDto
	 * @param page Decorated wiki page name
	 * @return WikiPageDto or null if unable to convert
	 */
	public static WikiPageDto findWikiPageByDecoratedName(String page) {
		WikiPageDto wikiPage = null;

		if(StringUtils.isNotBlank(page)) {
			try {
				UserDto user = findUserByDecoratedName(page);
				Integer projectId = extractProjectIdFromDecoratedName(page);
				String pageName = extractOriginalNameFromDecoratedName(page);
				// The page context is tried first, and the manager lookup is the fallback only
				// when nothing matches. A number that cannot be parsed leaves the result null.
				if ((wikiPage = findWikiPageInPageContext(user, projectId, pageName)) == null) {
					wikiPage = WikiPageManager.getInstance().findByUserProjectAndName(user, projectId, pageName);
				}
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		
		return wikiPage;
	}
	
	/**
	 * Transform a decorated wiki page name to UserDto
	 * @param page Decorated wiki page name
	 * @return UserDto or null if unable to convert
	 */
	public static UserDto findUserByDecoratedName(String page) {
		UserDto user = null;

		if(StringUtils.isNotBlank(page)) {
			try {
				Integer userId = extractUserIdFromDecoratedName(page);
				user = Acl.findUser(userId);
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		
		return user;
	}

	/**
	 * Transform WikiPageDto to JSPWiki WikiPage representation
	 * @param wikiEngine
	 * @param wikiPageDto
	 * @param user
	 * @return JSPWiki WikiPage representation
	 */
	public static WikiPage wikiPageDtoToWikiPage(WikiEngine wikiEngine, WikiPageDto wikiPageDto, UserDto user) {
		// the JSPWiki page name is the wiki page id
		WikiPage wikiPage = new WikiPage(wikiEngine, String.valueOf(wikiPageDto.getId()));
		wikiPage.setAuthor(wikiPageDto.getOwner().getId().toString());
		wikiPage.setLastModified(wikiPageDto.getLastModifiedAt());
		wikiPage.setSize(wikiPageDto.getFileSize().intValue());
		
		Directory baseline = getPageContext();
		// Only a page whose version equals the current baseline root keeps that version. Every
		// other page gets -1.
		if (baseline != null && baseline.getRoot().getId().equals(wikiPageDto.getVersion())) {
            // the page comes from the current page context (baseline), keep its version
            wikiPage.setVersion(wikiPageDto.getVersion());
		} else {
            // no matching page context: latest version
			wikiPage.setVersion(-1);
		}
		
		wikiPage.setAttribute("cbWikiPageId",wikiPageDto.getId());
		
		if(wikiPageDto.getProject() != null) {
			wikiPage.setAttribute("cbProjectId", wikiPageDto.getProject().getId());
		}

		wikiPage.setAttribute("cbUserId", user.getId());

		return wikiPage;
	}

	/**
	 * Transform list of WikiPageDto to JSPWiki WikiPage representation
	 * @param wikiEngine
	 * @param wikiPageDtos
	 * @param user
	 * @return List of JSPWiki WikiPage representations
	 */
	public static List<WikiPage> wikiPageDtoListToWikiPageList(WikiEngine wikiEngine, List<WikiPageDto> wikiPageDtos, UserDto user) {
		// An empty or null input returns the immutable empty list, so callers must not add to the
		// result.
		List<WikiPage> wikiPageList = Collections.emptyList();
		if(wikiPageDtos != null && !wikiPageDtos.isEmpty()) {
			wikiPageList = new ArrayList<WikiPage>(wikiPageDtos.size());
			for (WikiPageDto wikipage : wikiPageDtos) {
				wikiPageList.add(ProviderUtils.wikiPageDtoToWikiPage(wikiEngine, wikipage, user));
			}
		}
		return wikiPageList;
	}
}
