package com.calsanix.jspwiki.providers;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.Directory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProviderUtils {

	private static final Logger logger = Logger.getLogger(ProviderUtils.class);
	private static final Long ZERO_SIZE = new Long(0);
	/**
	 * Per-thread stack of directory contexts; every push must be matched by a pop on the same
	 * thread or later lookups see a stale baseline.
	 */
	private static final ThreadLocal<Stack<Directory>> pageContext = new ThreadLocal<Stack<Directory>>() {
		@Override
		protected Stack<Directory> initialValue() {
			return new Stack<Directory>();
		}
	};

	private static final String WIKI_PAGE_BY_NAME_CACHE = "WIKI_PAGE_BY_NAME_CACHE";

	protected ProviderUtils() {
		super();
	}

	/**
	 * Set the current thread local context that will be used for all {@link WikiPageProvider} and {@link AttachmentProvider} based
	 * operations.
	 * 
	 * @param context
	 */
	public static void pushPageContext(Directory context) {
		pageContext.get().push(context);
	}

	/**
	 * Pops a page context. Warning the pushed pages must be in the same order as they were pushed. If the given context is not
	 * the current one then this call only logs a warning.
	 * 
	 * @param context
	 */
	public static void popPageContext(Directory context) {
		final Directory top = getPageContext();
		// Identity comparison: only the exact instance on top is popped, and a mismatch leaves the
		// stack unchanged.
		if (top != context) {
			logger.warn("Not the same context as it was pushed before, top:" + top + ", context:" + context);
			return;
		}
		pageContext.get().pop();
	}

	/**
	 * Replaces the whole page context stack by the given context (none: null).
	 * 
	 * @param context
	 */
	public static void setPageContext(Directory context) {
		clearPageContext();
		if (context != null) {
			pushPageContext(context);
		}
	}

	/**
	 * Clears the page context stack.
	 */
	public static void clearPageContext() {
		pageContext.get().clear();
	}

	/**
	 * Executes a code within temporarily set page context. The context is set during the call of the {@code executeInContext} method.
	 * It is reset in {@code finally} - regardless of success or failure.
	 * 
	 * @param context
	 *            The context that will be active during the execution of the executeInContext method.
	 * @param executeInContext
	 *            - A call back method that will be called when then context is set
	 * @return the response object of the {@code executeInContext} method
	 */
	public static <T> T withPageContext(Directory context, final Function<Void, T> executeInContext) {
		// A null context runs the callback with whatever context is already active, and nothing is
		// pushed or popped.
		if (context != null) {
			pushPageContext(context);
		}
		try {
			return executeInContext.apply(null);
		} finally {
			if (context != null) {
				popPageContext(context);
			}
		}
	}

	/**
	 * Returns the current thread local page context.
	 * 
	 * @return The page context or null if not context set.
	 */
	public static Directory getPageContext() {
		Stack<Directory> st = pageContext.get();
		return st.isEmpty() ? null : st.peek();
	}

	/**
	 * Extract the user ID from the decorated name of the page.
	 * 
	 * @param page
	 * @return user id
	 */
	public static Integer extractUserIdFromDecoratedName(String page) {
		// The decorated name holds "userId=<n>;"; a missing or non-numeric value throws
		// NumberFormatException, which callers catch.
		return new Integer(StringUtils.substringBetween(page, "userId=", ";"));
	}

	/**
	 * Extract the project ID from the decorated name of the page.
	 * 
	 * @param page
	 * @return project id
	 */
	public static Integer extractProjectIdFromDecoratedName(String page) {
		String projectId = StringUtils.substringBetween(page, "projectId=", ";");
		// A missing project id gives null rather than an exception.
		return (projectId != null) ? new Integer(projectId) : null;
	}

	/**
	 * Extract the original page name from the decorated name of the page.
	 * 
	 * @param page
	 * @return page name
	 */
	public static String extractOriginalNameFromDecoratedName(String page) {
		// The plain page name is whatever follows the last ';', so page names containing ';' are
		// cut.
		return StringUtils.substringAfterLast(page, ";");
	}

	public static Integer extractUserIdFromWikiContext(WikiContext wikiContext) {
		return new Integer(wikiContext.getPage().getAttribute("cbUserId").toString());
	}

	public static Integer extractProjectIdFromWikiContext(WikiContext wikiContext) {
		return new Integer(wikiContext.getPage().getAttribute("cbProjectId").toString());
	}

	/**
	 * Searches wiki page using the current thread local {@link #getPageContext() page context}. If it finds a matching node
	 * that carries the requested wiki page then returns a lightweight instance of {@link WikiPageDto} with the
	 * necessary data filled. The requested wiki page is searched in the nodes of the current page context based on the supplied
	 * {@code pageId}.
	 * 
	 * @param user
	 *            - the user that the call made with
	 * @param projectId
	 *            - the id of the project the page belongs to
	 * @param pageId
	 *            - the id of the wiki page. Either a name or id.
	 * @return The wiki page dto or null if not found or no current directory context.
	 */
	public static WikiPageDto findWikiPageInPageContext(final UserDto user, final Integer projectId, final String pageId) {
		WikiPageDto wikiPage = null;
		final Directory baseline = getPageContext();
		if (baseline != null && StringUtils.isNotBlank(pageId)) {
			Directory.Node node = null;
			// Find the requested node in the tree based on its name or ID
			if (!StringUtils.isNumeric(pageId)) {
				// Filter for the wiki pages only and then find the one whose name equals to the input pageName
				Collection<Directory.Node> projectWikiPages;

				if (baseline.getNodes() != null) {
					projectWikiPages = Collections2.filter(baseline.getNodes(), new Predicate<Directory.Node>() {
						@Override
						public boolean apply(@Nullable Directory.Node lNode) {
							return WikiPageManager.PROJECT_WIKIPAGE.equals(new Integer(lNode.getType()));
						}
					});
				} else {
					projectWikiPages = new ArrayList<Directory.Node>(0);
				}
				for (final Directory.Node check : projectWikiPages) {
					if (StringUtils.equals(pageId, check.getName())) {
						node = check;
						break;
					}
				}

			} else {
				final Integer id = Integer.valueOf(pageId);
				node = baseline.getNode(id);
			}

			if (node != null) {
				wikiPage = new WikiPageDto();
				wikiPage.setId(node.getId());
				// The version is set to the baseline root id, which wikiPageDtoToWikiPage compares
				// against to keep a baseline version.
				wikiPage.setVersion(baseline.getRoot().getId());
				wikiPage.setTypeId(node.getType());
				wikiPage.setName(node.getName());
				wikiPage.setProject(new ProjectDto(projectId, null));
				wikiPage.setOwner(user);
				wikiPage.setLastModifiedBy(user);
				// Nodes carry no size, so the lightweight dto reports zero.
				wikiPage.setFileSize(ZERO_SIZE);
			}
		}
		return wikiPage;
	}

	/**
	 * Find a WikiPageDto that matches with the given user, page and project id.
	 * 
	 * @param page
	 * @return WikiPageDto
	 */
	@SuppressWarnings("rawtypes")
	public static WikiPageDto findWikiPageByDecoratedName(String page) {
		WikiPageDto wikiPage = null;

		if (StringUtils.isNotBlank(page)) {
			try {
				final UserDto user = findUserByDecoratedName(page);

				Integer projectId = extractProjectIdFromDecoratedName(page);
				final String pageName = extractOriginalNameFromDecoratedName(page);

				wikiPage = findWikiPageInPageContext(user, projectId, pageName);

				if (wikiPage == null) {
					EntityCache entityCache = EntityCache.getInstance(user);
					// Cache layout: project id, then page name, then dto; it is kept per user in
					// the entity cache.
					Map<Integer, Map<String, WikiPageDto>> pageNameCache = entityCache.getResource(WIKI_PAGE_BY_NAME_CACHE,
							Map.class);

					if (pageNameCache == null) {
						pageNameCache = new HashMap<Integer, Map<String, WikiPageDto>>();
					}
					Map<String, WikiPageDto> projectWikiPages = pageNameCache.get(projectId);
					if (projectWikiPages == null) {
						pageNameCache.put(projectId, projectWikiPages = new HashMap<String, WikiPageDto>());
					}

					wikiPage = projectWikiPages.get(pageName);
					if (wikiPage == null) {
						wikiPage = WikiPageManager.getInstance().findByUserProjectAndName(user, projectId, pageName);
						// an empty dto marks a page known to be missing
						if (wikiPage == null) {
							// A blank dto with null id is cached for a page known to be missing,
							// so repeated misses skip the manager lookup.
							projectWikiPages.put(pageName, new WikiPageDto());
						} else {
							projectWikiPages.put(pageName, wikiPage);
						}
						// The map is re-added after every change because it may be new and not yet
						// held by the cache.
						entityCache.addResource(WIKI_PAGE_BY_NAME_CACHE, pageNameCache);
					} else if (wikiPage.getId() == null) {
						wikiPage = null;
					}
				}
			} catch (NumberFormatException e) {
				// ignore this call
			}
		}

		return wikiPage;
	}

	public static UserDto findUserByDecoratedName(String page) {

		UserDto user = null;
		if (StringUtils.isNotBlank(page)) {
			try {
				final Integer userId = extractUserIdFromDecoratedName(page);
				user = UserDaoImpl.getInstance().findById(userId);
			} catch (NumberFormatException e) {
				// ignore this call
			}
		}
		return user;
	}

	public static WikiPage wikiPageDtoToWikiPage(WikiEngine wikiEngine, WikiPageDto wikiPageDto, UserDto user) {
		WikiPage wikiPage = new WikiPage(wikiEngine, String.valueOf(wikiPageDto.getId()));
		wikiPage.setAuthor(wikiPageDto.getOwner().getId().toString());
		wikiPage.setLastModified(wikiPageDto.getLastModifiedAt());

		if (wikiPageDto.getFileSize() != null) {
			wikiPage.setSize(wikiPageDto.getFileSize().intValue());
		}

		final Directory baseline = ProviderUtils.getPageContext();
		// A baseline version is kept only when the dto came from the current context's baseline;
		// otherwise -1 marks the latest version.
		if (baseline != null && baseline.getRoot().getId().equals(wikiPageDto.getVersion())) {
			wikiPage.setVersion(wikiPageDto.getVersion());
		} else {
			wikiPage.setVersion(-1);
		}

		wikiPage.setAttribute("cbWikiPageId", wikiPageDto.getId());
		if (wikiPageDto.getProject() != null) {
			wikiPage.setAttribute("cbProjectId", wikiPageDto.getProject().getId());
		}
		// user must be non-null; the owner of the dto must also be set, or a NullPointerException
		// follows.
		wikiPage.setAttribute("cbUserId", user.getId());
		return wikiPage;
	}

	public static List<WikiPage> wikiPageDtoListToWikiPageList(WikiEngine wikiEngine, List<WikiPageDto> wikiPageDtos,
			UserDto user) {
		// An empty or null input returns an immutable empty list.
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
