package com.oblavel.codebeamer.manager;

import com.calsanix.jspwiki.CodeBeamerUtils;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.primitives.Ints;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.VersionSelector;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetContainer;
import com.oblavel.codebeamer.dashboard.component.containers.grid.FixedGridLayoutFactory;
import com.oblavel.codebeamer.dashboard.component.serializer.JsonComponentTreeConverter;
import com.oblavel.codebeamer.dashboard.component.widgets.wiki.WikiMarkupWidgetFactory;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyWikiPageDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.hook.MarkupChange;
import com.oblavel.codebeamer.wiki.hook.PageNameReferenceToPageIdReferenceConverterHook;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.transaction.TransactionStatus;

public class WikiPageManager extends AbstractEntityManagerImpl {

	private static final Logger log = Logger.getLogger(WikiPageManager.class);

	public static final Integer USER_WIKIPAGE = 8;

	public static final Integer PROJECT_WIKIPAGE = 6;

	public static final Integer PROJECT_NAVIGATIONBAR_WIKIPAGE = 7;

	public static final Integer TRACKER_WIKIPAGE = 11;

	public static final List<Integer> WIKIPAGE_TYPES = Collections.unmodifiableList(Arrays.asList(
			WikiPageManager.USER_WIKIPAGE, WikiPageManager.PROJECT_WIKIPAGE,
			WikiPageManager.PROJECT_NAVIGATIONBAR_WIKIPAGE, WikiPageManager.TRACKER_WIKIPAGE));

	public static final List<Integer> DASHBOARD_TYPES = Collections.unmodifiableList(Arrays.asList(32, 31, 30));

	/** {@link ArtifactManager.DownloadOptions} to turn off sending access log and notifications. */
	public static final EnumSet<ArtifactManager.DownloadOptions> SILENT_DOWNLOAD = EnumSet.of(ArtifactManager.DownloadOptions.NO_ACCESS_LOG,
			ArtifactManager.DownloadOptions.NO_NOTIFICATION);

	private static final String TEMPLATE_PATH = "config/templates/wiki/";

	private static final String USER_HOMEPAGE_TEMPLATE = "user-homepage.wki";

	private static final String PROJECT_WIKI_HOMEPAGE_TEMPLATE = "project-homepage.wki";

	private static final String PROJECT_NAVIGATIONBAR_TEMPLATE = "project-navigationbar.wki";

	private static final String PROJECT_TRACKERS_HOMEPAGE_TEMPLATE = "project-trackers-homepage.wki";

	private static final String USER_HOMEPAGE_TEMPLATE_PATH = TEMPLATE_PATH + USER_HOMEPAGE_TEMPLATE;

	private static final String PROJECT_WIKI_HOMEPAGE_TEMPLATE_PATH = TEMPLATE_PATH
			+ PROJECT_WIKI_HOMEPAGE_TEMPLATE;

	private static final String PROJECT_NAVIGATIONBAR_TEMPLATE_PATH = TEMPLATE_PATH
			+ PROJECT_NAVIGATIONBAR_TEMPLATE;

	private static final String PROJECT_TRACKERS_HOMEPAGE_TEMPLATE_PATH = TEMPLATE_PATH
			+ PROJECT_TRACKERS_HOMEPAGE_TEMPLATE;

	public static final String WIKI_CONTENT_ENCODING = "UTF-8";

	/** Name of the attribute holding ordinal metadata of wiki-pages as pageId-&gt;ordinal map. */
	public static final String ORDINALS_ATTR = "ordinals";

	/** Separator to denote the end of the content and the start of the ordinals list. */
	private static final String ORDINALS_SEP = "//##:";

	private static WikiPageManager instance = new WikiPageManager();

	private ArtifactDao artifactDao;

	private ArtifactManager artifactManager;

	private ProjectDao projectDao;

	private TemplateRenderer templateRenderer;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	private UserDao userDao;

	private UserManager userManager;

	@Autowired
	private MessageSource messageSource;

	private Cache wikiPageOrdinalsCache;

	@Autowired
	private FixedGridLayoutFactory fixedGridLayoutFactory;

	@Autowired
	private WikiMarkupWidgetFactory wikiMarkupWidgetFactory;

	@Autowired
	@Qualifier("jsonComponentTreeConverter")
	private JsonComponentTreeConverter jsonComponentTreeConverter;

	@Autowired
	private VersionSelector versionSelector;

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	protected WikiPageManager() {
	}

	public static WikiPageManager getInstance() {
		return instance;
	}

	public void create(UserDto user, WikiPageDto wikiPage, String markup, HttpServletRequest request)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {

		// Only a system administrator may create a page on behalf of another owner; everyone else,
		// or a request with no owner id, becomes the owner.
		if (wikiPage.getOwner() == null || wikiPage.getOwner().getId() == null || !userManager.isSystemAdministrator(user)) {
			wikiPage.setOwner(user);
		}

		if (wikiPage.getTypeId() == null) {
			wikiPage.setTypeId(WikiPageManager.PROJECT_WIKIPAGE);
		}

		// A new child page without its own reference takes the parent's, which keeps child pages
		// linked to the same navigation bar page.
		if ((wikiPage.getGenericReferenceId() == null || wikiPage.getGenericReferenceId() <= 0)
				&& (wikiPage.getParent() != null) && (wikiPage.getParent().getId() > 0)) {
			wikiPage.setGenericReferenceId(wikiPage.getParent().getGenericReferenceId());
		}
		update(user, wikiPage, markup, request, true);
	}

	public boolean canAddNewChildWikiPage(HttpServletRequest request, WikiPageDto wikiPage) {
		return licenseCode.isEnabled("wikispace")
				&& (wikiPage == null
						|| wikiPage.getProject() == null
						|| (request != null && EntityCache.getInstance(ControllerUtils.getCurrentUser(request)).hasPermission(wikiPage.getProject(),
								ProjectPermission.document_add))) && (wikiPage == null || wikiPage.isWritable());
	}

	public void update(UserDto user, WikiPageDto wikiPage, String markup, HttpServletRequest request)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {

		update(user, wikiPage, markup, request, true);
	}

	public void update(UserDto user, WikiPageDto wikiPage, String markup, HttpServletRequest request, boolean fireEvents)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {

		CodeBeamerWikiContext wikiContext = null;
		BinaryStreamDto encoded = null;

		// A null markup updates only metadata: no content stream is written and no after-saving
		// hook runs.
		if (markup != null) {
			try {
				wikiContext = new CodeBeamerWikiContext(request, wikiPage.getProject(), wikiPage, user);
				// Markup is rewritten before encoding, so the stored bytes and the after-saving
				// hook both see the processed text.
				markup = wikiMarkupProcessor.processBeforeSaving(request, markup, wikiContext);
				encoded = BinaryStreamDtoHelper.createFromBytes(markup.getBytes(WIKI_CONTENT_ENCODING));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException("Invalid wikipage markup", e);
			}
		}

		artifactManager.update(user, wikiPage, encoded, request, fireEvents);

		// The after-saving hook runs only after the artifact is persisted, so it can rely on the
		// page id.
		if (wikiContext != null) {
			wikiMarkupProcessor.processAfterSaving(request, 99, markup, wikiContext);
		}
	}

	public void delete(UserDto user, Integer wikiPageId, HttpServletRequest request)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

		artifactManager.delete(user, wikiPageId, request);
	}

	protected void validate(UserDto user, WikiPageDto wikiPage) throws IllegalArgumentException {
		artifactManager.validate(user, wikiPage);
	}

	public WikiPageDto findById(UserDto user, Integer wikiPageId) {
		return narrow(artifactManager.findById(user, wikiPageId));
	}

	public ArtifactRevision<WikiPageDto> findRevision(UserDto user, Integer objectId, Integer revision) {
		ArtifactRevision<WikiPageDto> result = null;
		ArtifactRevision<ArtifactDto> found = artifactDao.findRevision(user, objectId, revision);
		if (found != null) {
			WikiPageDto page = narrow(found.getDto());
			if (page != null) {
				result = new ArtifactRevision<WikiPageDto>(page, found.getVersion(), found.getBaseline());
			}
		}
		return result;
	}

	public Integer getWikiPageRevision(HttpServletRequest request) {
		Integer result = null;
		if (request != null) {
			try {
				Integer revision = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("revision")));
				Integer version = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("version")));

				// Work out what revision number to request for a wiki page
				result = this.versionSelector.determineRevision(revision, version);
			} catch (NumberFormatException nfe) {
				// Keep the result null
			}
		}
		return result;
	}

	public List<ArtifactRevision<WikiPageDto>> findRevisions(UserDto user, Collection<?> revisions) {
		List<ArtifactRevision<WikiPageDto>> result = Collections.emptyList();
		List<ArtifactRevision<ArtifactDto>> found = artifactDao.findRevisions(user, revisions);
		if (found != null && found.size() > 0) {
			result = new ArrayList<ArtifactRevision<WikiPageDto>>(found.size());
			for (ArtifactRevision<ArtifactDto> revision : found) {
				WikiPageDto page = narrow(revision.getDto());
				if (page != null) {
					result.add(new ArtifactRevision<WikiPageDto>(page, revision.getVersion(), revision.getBaseline()));
				}
			}
		}
		return result;
	}

	public List<WikiPageDto> findByIds(UserDto user, Collection<?> wikiPageIds) {
		return narrow(artifactManager.findById(user, wikiPageIds));
	}

	public List<WikiPageDto> findByProject(UserDto user, Integer projectId) {
		return narrow(artifactManager.findByProjectAndType(user, projectId, WikiPageManager.PROJECT_WIKIPAGE));
	}

	public List<WikiPageDto> findPersonalPageByUser(UserDto user) {
		return narrow(artifactManager.findByProjectAndType(user, null, WikiPageManager.USER_WIKIPAGE));
	}

	public WikiPageDto findPersonalPageByUserAndName(UserDto user, String wikiPageName) {
		return (user != null ? findByUserAndName(user, user.getId(), wikiPageName) : null);
	}

	public List<WikiPageDto> findPersonalPagesByUserAndName(UserDto user, Collection<String> pageNames) {
		return (user != null ? findByUserAndNames(user, user.getId(), pageNames) : Collections.<WikiPageDto> emptyList());
	}

	/**
	 * A helper function to return an existing {@link WikiPageDto}-object based on project-id & name.
	 *
	 * @param user a {@link UserDto} to be used as the current user.
	 * @param projectId a {@link ProjectDto}-ID to used as the current project context. <br/>
	 *        If {@code null}, only projectless pages are considered.
	 * @param pageName a {@link String} with either the numeric {@link WikiPageDto#getId()} or the
	 *        name to attempt to retrieve the {@link WikiPageDto}-object for.
	 *
	 * @return a {@link WikiPageDto} if found or {@code null} if none.
	 */
	public WikiPageDto findByUserProjectAndName(UserDto user, Integer projectId, String pageName) {
		WikiPageDto wikiPage = null;
		if (StringUtils.isNotBlank(pageName)) {
			// A purely numeric name is treated first as a page id; if no page has that id, the
			// string is looked up as a page name instead.
			if (StringUtils.isNumeric(pageName) && (wikiPage = findById(user, Integer.valueOf(pageName))) != null) {
				EntityCache.getInstance(user).addResource(CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, wikiPage
						.getName()), wikiPage);
			}
			if (wikiPage == null) {
				EntityCache cache = EntityCache.getInstance(user);
				String decoratedName = CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, pageName);
				// The cache also remembers misses (a key mapped to null), so hasResource stops
				// repeated lookups of names that do not exist.
				if ((wikiPage = cache.getResource(decoratedName, WikiPageDto.class)) == null && !cache.hasResource(decoratedName)) {
					if (projectId == null) {
						wikiPage = findPersonalPageByUserAndName(user, pageName);
					} else {
						wikiPage = findByProjectAndName(user, projectId, pageName);
					}
					cache.addResource(decoratedName, wikiPage);
				}
			}

		}
		return wikiPage;
	}

	/**
	 * A helper function to return a list of existing {@link WikiPageDto}-object based on
	 * project-id & name.
	 *
	 * @param user a {@link UserDto} to be used as the current user.
	 * @param projectId a {@link ProjectDto}-ID to used as the current project context. <br/>
	 *        If {@code null}, only projectless pages are considered.
	 * @param pageNames a collection of {@link String} with the names to attempt to retrieve the
	 *        {@link WikiPageDto}-object for.
	 *
	 * @return a {@link List} of found {@link WikiPageDto}-objects. <br/>
	 *         If {@code pageNames} was empty, {@code null} or none of the names were found, the
	 *         empty {@link List} will be returned. The size of the {@link List} is equal to the
	 *         number of names resolved (ie. less or equals to the size of {@code pageNames}).<br/>
	 *         The method tries is best to preserve the order of {@code names} in the result
	 *         {@link List}.
	 */
	public List<WikiPageDto> findByUserProjectAndNames(UserDto user, Integer projectId, Collection<String> pageNames) {
		List<WikiPageDto> found = Collections.emptyList();
		// grabNames gives a mutable set; names are removed from it as they are resolved, so after
		// the loop it holds only the names still to be looked up.
		Set<String> names = PersistenceUtils.grabNames(pageNames);
		if (names != null && !names.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(user);
			found = new ArrayList<WikiPageDto>(names.size());
			for (Iterator<String> name = names.iterator(); name.hasNext();) {
				String decorated = CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, name.next());
				WikiPageDto page = cache.getResource(decorated, WikiPageDto.class);
				if (page != null) {
					found.add(page);
					// Found in cache; it is not queried again.
					name.remove();
				} else if (cache.hasResource(decorated)) {
					// A cached miss; the name is known not to exist, so it is skipped.
					name.remove();
				}
			}
			if (!names.isEmpty()) {
				List<WikiPageDto> resolved;
				if (projectId == null) {
					resolved = findPersonalPagesByUserAndName(user, names);
				} else {
					resolved = findByProjectAndNames(user, projectId, names);
				}
				if (resolved != null && !resolved.isEmpty()) {
					for (WikiPageDto page : resolved) {
						found.add(page);
						// Result order is cache hits first, then database hits, so the order of
						// the given names is only partly kept.
						names.remove(page.getName());
						cache.addResource(CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, page.getName()), page);
					}
				}
				if (!names.isEmpty()) {
					for (String pageName : names) {
						// Names still missing after the query are cached as misses for later
						// calls.
						cache.addResource(CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, pageName), null);
					}
				}
				names.clear();
			}
		}
		return found;
	}

	public WikiPageDto findByUserAndName(UserDto user, Integer ownerId, String wikiPageName) {
		List<WikiPageDto> found = findByUserAndNames(user, ownerId, PersistenceUtils.createSingleItemList(wikiPageName));
		return found != null && !found.isEmpty() ? found.get(0) : null;
	}

	public List<WikiPageDto> findByUserAndNames(UserDto user, Integer ownerId, Collection<String> pageNames) {
		if (ownerId == null || pageNames == null || pageNames.isEmpty()) {
			return Collections.emptyList();
		}
		// Personal lookups match both user wiki pages and type 32, so personal dashboards resolve
		// by name as well.
		return narrow(artifactManager.findByOwnerAndProjectAndNameAndType(user, ownerId, null,
				pageNames, Arrays.asList(WikiPageManager.USER_WIKIPAGE, 32)));
	}

	public WikiPageDto findByProjectAndName(UserDto user, Integer projectId, String wikiPageName) {
		List<WikiPageDto> found = findByProjectAndNames(user, projectId, PersistenceUtils.createSingleItemList(wikiPageName));
		return (found.size() > 0 ? found.get(0) : null);
	}

	public List<WikiPageDto> findByProjectAndNames(UserDto user, Integer projectId, Collection<String> pageNames) {
		// Without a project, this falls back to user page and type 32 lookups rather than project
		// types.
		return narrow(artifactManager.findByProjectAndNameAndType(user, projectId, pageNames,
				(projectId != null ? Arrays.asList(WikiPageManager.PROJECT_WIKIPAGE, 31)
						: Arrays.asList(WikiPageManager.USER_WIKIPAGE, 32))));
	}

	public List<WikiPageDto> findTopByProject(UserDto user, Integer projectId) {
		List<WikiPageDto> result = new ArrayList<WikiPageDto>(narrow(artifactManager.findTopByProjectAndType(user, projectId, WikiPageManager.PROJECT_WIKIPAGE)));
		result.addAll(narrow(artifactManager.findTopByProjectAndType(user, projectId, 31)));
		return result;
	}

	public List<WikiPageDto> findMostRecentByProject(UserDto user, Integer projectId, int limit) {
		return narrow(artifactManager.findMostRecentByProjectAndType(user, projectId, WikiPageManager.PROJECT_WIKIPAGE, limit));
	}

	public List<WikiPageDto> findByParent(UserDto user, Integer parentWikiPageId) {
		return narrow(artifactManager.findNonRemovedByParent(user, parentWikiPageId));
	}

	/**
	 * Find the revisions of all wiki pages under the wiki page specified by
	 * <code>parentPage</code>.
	 *
	 * @param user the {@link UserDto} logged in.
	 * @param parentPage the {@link ReferenceDto} representing the parent wiki page.
	 * @return all the wiki pages under the <code>parentPage</code> specified.
	 */
	public List<ArtifactRevision<WikiPageDto>> findChildPageRevisions(UserDto user,
			ReferenceDto<? extends WikiPageDto> parentPage) {
		List<ArtifactRevision<WikiPageDto>> result = Collections.emptyList();
		ArtifactRevision<ArtifactDto> parentRevision = artifactDao.findRevision(user, parentPage);

		if (parentRevision != null && (parentRevision.getDto() instanceof WikiPageDto)) {
			// Children are searched among the wiki and dashboard types of the same family as the
			// parent; a parent of another type gives an empty list of types.
			List<Integer> findTypes = getDashboardWikiTypesByExample(parentPage.getDto().getTypeId());

			final List<ArtifactRevision<ArtifactDto>> childRevisions = this.artifactDao.findChildRevisions(user,
					null, parentRevision, findTypes, null);

			if (childRevisions != null && childRevisions.size() > 0) {
				result = new ArrayList<ArtifactRevision<WikiPageDto>>(childRevisions.size());
				for (ArtifactRevision<ArtifactDto> child : childRevisions) {
					result.add(new ArtifactRevision<WikiPageDto>(narrow(child.getDto()), child.getVersion(), child.getBaseline()));
				}
			}
		}
		return result;
	}

	public static List<Integer> getDashboardWikiTypesByExample(int exampleTypeId) {
		List<Integer> findTypes = new ArrayList<Integer>();

		// Each family pairs a wiki page type with its dashboard type: 6 with 31, 8 with 32, 11
		// with 30. Any other id yields an empty list.
		if (exampleTypeId == 31 || exampleTypeId == WikiPageManager.PROJECT_WIKIPAGE) {
			findTypes.add(WikiPageManager.PROJECT_WIKIPAGE);
			findTypes.add(31);
		} else if (exampleTypeId == 32 || exampleTypeId == WikiPageManager.USER_WIKIPAGE) {
			findTypes.add(WikiPageManager.USER_WIKIPAGE);
			findTypes.add(32);
		} else if (exampleTypeId == 30 || exampleTypeId == WikiPageManager.TRACKER_WIKIPAGE) {
			findTypes.add(WikiPageManager.TRACKER_WIKIPAGE);
			findTypes.add(30);
		}
		return findTypes;
	}

	public PaginatedDtoList<WikiPageDto> getRevisionHistory(UserDto user, Integer wikiPageId, Integer revision,
		PaginatedDtoList<?> page) {
		return narrow(artifactDao.getRevisionHistory(user, wikiPageId, revision, page));
	}

	/**
	 * Returns the revision history of a given WikiPage.
	 *
	 * @param user the currently logged in user
	 * @param wikiPageId the ID of the wiki page with history
	 * @param revision the current revision
	 *
	 * @return the List of WikiPageDtos
	 */
	public List<WikiPageDto> findHistoryByWikiPage(UserDto user, Integer wikiPageId, Integer revision) {
		PaginatedDtoList<ArtifactDto> page = artifactDao.getRevisionHistory(user, wikiPageId, revision, null);
		return page != null ? narrow(page.getList()) : Collections.<WikiPageDto> emptyList();
	}

	public WikiPageDto findOrCreateUserHomePage(final UserDto user, final UserDto otherUser, final HttpServletRequest request) {
		// Is there ok reference?
		if (otherUser.getWikiHomepageId() != null) {
			WikiPageDto page = findById(user, otherUser.getWikiHomepageId());
			if (page != null) {
				return page;
			} else {
				// Check if page exists (under permission of the system user)
				ArtifactDto exists = artifactDao.findById(otherUser.getWikiHomepageId());
				// A page that exists but is not visible to this user returns null instead of
				// creating a duplicate homepage.
				if (exists != null && exists.isA(WikiPageManager.USER_WIKIPAGE, 32) && !exists.isDeleted()) {
					return null;
				}
			}
		}

		// Fallback to DB check (could have stale data in mem-cached user object)
		UserDto check = userDao.findById(otherUser.getId());
		if (check != null && check.getWikiHomepageId() != null) {
			WikiPageDto page = findById(user, check.getWikiHomepageId());
			if (page != null) {
				return page;
			} else {
				ArtifactDto exists = artifactDao.findById(check.getWikiHomepageId());
				if (exists != null && exists.isA(WikiPageManager.USER_WIKIPAGE, 32) && !exists.isDeleted()) {
					return null;
				}
			}
		}

		return doInTransaction(new TransactionCallback<WikiPageDto>() {

			@Override
			public WikiPageDto doInTransaction(TransactionStatus transaction) throws Exception {

				String userName = ArtifactManager.normalizedName(userManager.getAliasName(otherUser));

				WikiPageDto userHomePage = new WikiPageDto();
				userHomePage.setName(messageSource.getMessage("user.wikipage.name", new Object[] { userName }, "{0}''s Personal Wiki", request.getLocale()));
				userHomePage.setTypeId(32);
				userHomePage.setOwner(otherUser);

				// check if homepage already exists
				List<ArtifactDto> existing = artifactDao.findByOwnerAndProjectAndNameAndType(null, otherUser.getId(), null, Collections.singletonList(userHomePage.getName()),
						Collections.singletonList(userHomePage.getTypeId()));
				if (existing != null && existing.size() > 0) {
					userHomePage = narrow(existing.get(0));
				} else {
					log.info("Creating wiki homepage for user: " + otherUser);
					// put data in the template's context
					VelocityContext context = new VelocityContext();
					context.put("user", otherUser);
					context.put("licenseCode", licenseCode);

					// get the template
					String homepageTemplate = getTemplateContent(request, USER_HOMEPAGE_TEMPLATE_PATH);
					// invoke the template engine, putting the generated content in a string
					String homepageContent = Common.fixLineEndings(templateRenderer.render(homepageTemplate, context,
							new TemplateRenderer.Parameters(request.getLocale())), false);
					homepageContent = createDashboardContentFromWikiPageMarkup(userHomePage.getId(), homepageContent, userHomePage.getName());

					// The page is created as the other user, so that user, not the caller, owns
					// it.
					create(otherUser, userHomePage, homepageContent, request);
				}

				UserDto toUpdate = otherUser;
				if (otherUser.getId() != null) {
					// The fresh database row is cloned and updated, so only the homepage id
					// changes and other fields are not overwritten from a possibly stale object.
					toUpdate = (UserDto) userDao.findById(otherUser.getId()).clone();
				}
				toUpdate.setWikiHomepageId(userHomePage.getId());
				userDao.update(toUpdate);
				// Keeps the caller's object consistent so the next call takes the fast path.
				otherUser.setWikiHomepageId(userHomePage.getId());

				// Re-read the page to make sure, it is returned with the computed permissions...
				return findById(user, userHomePage.getId());
			}

		});
	}

	public WikiPageDto findOrCreateProjectHomePage(final UserDto user, final ProjectDto project, final HttpServletRequest request) {
		return findOrCreateProjectHomePage(user, project, request, null, null);
	}

	public WikiPageDto findOrCreateProjectHomePage(final UserDto user, final ProjectDto project, final HttpServletRequest request,
			final Integer templateProjectId, final Map<Integer, Map<Integer, ProjectManager.CopyMode>> selectedtemplateOptions) {
		// Is there ok reference?
		if (project.getWikiHomepageId() != null) {
			WikiPageDto page = findById(user, project.getWikiHomepageId());
			if (page != null) {
				return page;
			} else {
				// Check if page exists (under permission of the system user)
				ArtifactDto exists = artifactDao.findById(project.getWikiHomepageId());
				if (exists != null && exists.isA(WikiPageManager.PROJECT_WIKIPAGE, 31) && !exists.isDeleted()) {
					return null;
				}
			}
		}

		// Fallback to DB check (could have stale data in mem-cached project object)
		ProjectDto check = projectDao.findById(project.getId());
		if (check != null && check.getWikiHomepageId() != null) {
			WikiPageDto page = findById(user, check.getWikiHomepageId());
			if (page != null) {
				return page;
			} else {
				ArtifactDto exists = artifactDao.findById(check.getWikiHomepageId());
				if (exists != null && exists.isA(WikiPageManager.PROJECT_WIKIPAGE, 31) && !exists.isDeleted()) {
					return null;
				}
			}
		}

		// If the currently logged in user is anonymous, do not create a homepage
		if (Config.isAnonymousUser(user)) {
			return null;
		}

		return doInTransaction(new TransactionCallback<WikiPageDto>() {
			@Override
			public WikiPageDto doInTransaction(TransactionStatus transaction) throws Exception {
				UserDto owner = user;
				List<UserDto> projectAdmins = userDao.findByProjectIdAndRoles(user, project.getId(), Collections.singletonList("Project Admin"), false);
				if (projectAdmins != null && projectAdmins.size() > 0) {
					// Owner order of preference: the project creator if a Project Admin, then the
					// caller if a Project Admin, then the first Project Admin; with no admins, the
					// caller.
					owner = projectAdmins.contains(project.getCreatedBy()) ? project.getCreatedBy() : (projectAdmins.contains(user) ? user : projectAdmins.get(0));
				}

				ProjectDto templateProject = templateProjectId != null ? projectDao.findById(templateProjectId) : null;

				// put data in the template's context
				VelocityContext context = new VelocityContext();
				context.put("project", project);
				context.put("user", owner);
				context.put("licenseCode", licenseCode);
				populateVelocityContextForProjectAndTrackerHomepages(context, owner, project, templateProject, selectedtemplateOptions);

				String projName = ArtifactManager.normalizedName(project.getName());

				WikiPageDto wikiHomePage = new WikiPageDto();
				wikiHomePage.setProject(project);
				wikiHomePage.setName(messageSource.getMessage("project.wikiHomepage.name", new Object[] { projName }, "Welcome to {0}", request.getLocale()));
				wikiHomePage.setTypeId(31);
				wikiHomePage.setOwner(owner);
				// Check if home page already exists => don't create a duplicate
				List<ArtifactDto> existing = artifactDao.findByProjectAndNameAndType(null, project.getId(), Collections.singletonList(wikiHomePage.getName()),
						Collections.singletonList(wikiHomePage.getTypeId()));
				if (existing != null && existing.size() > 0) {
					// Just use the wiki page we found, don't create a new one
					wikiHomePage = (WikiPageDto) narrow(existing.get(0)).clone();
				} else {
					log.info("Creating wiki homepage for project: " + project);

					WikiPageDto navigationBarPage = new WikiPageDto();
					navigationBarPage.setProject(project);
					navigationBarPage.setName(messageSource.getMessage("project.wikiNavBar.name",
							new Object[] { projName }, "Fast Links", request.getLocale()));
					navigationBarPage.setTypeId(WikiPageManager.PROJECT_NAVIGATIONBAR_WIKIPAGE);
					navigationBarPage.setOwner(owner);

					existing = artifactDao.findByProjectAndNameAndType(null, project.getId(), Collections.singletonList(navigationBarPage.getName()),
							Collections.singletonList(navigationBarPage.getTypeId()));
					if (existing != null && existing.size() > 0) {
						// Just use the wiki page we found, don't create a new one
						navigationBarPage = narrow(existing.get(0));
					} else {
						String navbarTemplate = getTemplateContent(request, PROJECT_NAVIGATIONBAR_TEMPLATE_PATH);

						// invoke the template engine, putting the generated content in a string
						String navbarContent = Common.fixLineEndings(templateRenderer.render(navbarTemplate, context,
								new TemplateRenderer.Parameters(request.getLocale())), false);

						create(owner, navigationBarPage, navbarContent, request);
					}

					// The homepage's generic reference points to the navigation bar, so the bar
					// must be created or found first to have an id.
					wikiHomePage.setGenericReferenceId(navigationBarPage.getId());
					String wikiHomePageTemplate = getTemplateContent(request, PROJECT_WIKI_HOMEPAGE_TEMPLATE_PATH);
					// invoke the template engine, putting the generated content in a string
					String wikiHomePageContent = templateRenderer.render(wikiHomePageTemplate, context,
							new TemplateRenderer.Parameters(request.getLocale()));

					// The template output is rendered a second time, so Velocity markup produced
					// by the first pass is evaluated too.
					wikiHomePageContent = Common.fixLineEndings(templateRenderer.render(wikiHomePageContent, context, new TemplateRenderer.Parameters(request.getLocale())), false);
					// The homepage id is still null here, so the dashboard container gets a random
					// UUID as its id.
					wikiHomePageContent = createDashboardContentFromWikiPageMarkup(wikiHomePage.getId(), wikiHomePageContent, wikiHomePage.getName());

					create(owner, wikiHomePage, wikiHomePageContent, request);
				}

				ProjectDto toUpdate = project;
				if (project.getId() != null) {
					toUpdate = projectDao.findById(project.getId()).clone();
				}
				toUpdate.setWikiHomepageId(wikiHomePage.getId());
				toUpdate.setLastModifiedBy(user);
				projectDao.update(toUpdate);
				wikiHomePage.setProject(toUpdate);
				// Read-only project objects are left untouched; only mutable ones get the new id
				// stored for next time.
				if (!(project instanceof ReadOnlyDto)) {
					project.setWikiHomepageId(wikiHomePage.getId()); // set to next time
				}

				// Re-read the page to make sure, it is returned with the computed permissions...
				return findById(user, wikiHomePage.getId());
			}
		});
	}

	public WikiPageDto findOrCreateTrackerHomePage(final UserDto user, final ProjectDto project, final HttpServletRequest request) {
		return findOrCreateTrackerHomePage(user, project, request, null, null);
	}

	public WikiPageDto findOrCreateTrackerHomePage(final UserDto user, final ProjectDto project, final HttpServletRequest request,
			final Integer templateProjectId, final Map<Integer, Map<Integer, ProjectManager.CopyMode>> selectedtemplateOptions) {
		// Is there ok reference?
		if (project.getTrackerHomepageId() != null) {
			WikiPageDto page = findById(user, project.getTrackerHomepageId());
			if (page != null) {
				return page;
			} else {
				// Check if page exists (under permission of the system user)
				ArtifactDto exists = artifactDao.findById(project.getTrackerHomepageId());
				// Tracker homepages count as existing for both the tracker wiki type and dashboard
				// type 30.
				if (exists != null && exists.isA(WikiPageManager.TRACKER_WIKIPAGE, 30) && !exists.isDeleted()) {
					return null;
				}
			}
		}

		// Fallback to DB check (could have stale data in mem-cached project object)
		ProjectDto check = projectDao.findById(project.getId());
		if (check != null && check.getTrackerHomepageId() != null) {
			WikiPageDto page = findById(user, check.getTrackerHomepageId());
			if (page != null) {
				return page;
			} else {
				ArtifactDto exists = artifactDao.findById(check.getTrackerHomepageId());
				if (exists != null && exists.isA(WikiPageManager.TRACKER_WIKIPAGE, 30) && !exists.isDeleted()) {
					return null;
				}
			}
		}

		return doInTransaction(new TransactionCallback<WikiPageDto>() {
			@Override
			public WikiPageDto doInTransaction(TransactionStatus transaction) throws Exception {
				UserDto owner = user;
				List<UserDto> projectAdmins = userDao.findByProjectIdAndRoles(user, project.getId(), Collections.singletonList("Project Admin"), false);
				if (projectAdmins != null && projectAdmins.size() > 0) {
					owner = projectAdmins.contains(project.getCreatedBy()) ? project.getCreatedBy() : (projectAdmins.contains(user) ? user : projectAdmins.get(0));
				}

				ProjectDto templateProject = templateProjectId != null ? projectDao.findById(templateProjectId) : null;

				String projName = ArtifactManager.normalizedName(project.getName());
				WikiPageDto trackerHomePage = new WikiPageDto();
				trackerHomePage.setProject(project);
				trackerHomePage.setName(messageSource.getMessage("project.trackerPage.name", new Object[] { projName }, "Trackers of {0}", request.getLocale()));
				trackerHomePage.setTypeId(Integer.valueOf(30));
				trackerHomePage.setOwner(owner);
				List<ArtifactDto> existing = artifactDao.findByProjectAndNameAndType(null, project.getId(), Collections.singletonList(trackerHomePage.getName()),
						Collections.singletonList(trackerHomePage.getTypeId()));
				if (existing != null && existing.size() > 0) {
					trackerHomePage = (WikiPageDto) narrow(existing.get(0)).clone();
				} else {
					log.info("Creating tracker homepage for project: " + project);

					// put data in the template's context
					VelocityContext context = new VelocityContext();
					context.put("project", project);
					context.put("user", owner);
					context.put("licenseCode", licenseCode);
					populateVelocityContextForProjectAndTrackerHomepages(context, owner, project, templateProject, selectedtemplateOptions);

					String trackerHomePageTemplate = getTemplateContent(request, PROJECT_TRACKERS_HOMEPAGE_TEMPLATE_PATH);
					// invoke the template engine, putting the generated content in a string
					String trackerHomePageContent = Common.fixLineEndings(templateRenderer.render(trackerHomePageTemplate, context, new TemplateRenderer.Parameters(request.getLocale())), false);
					trackerHomePageContent = createDashboardContentFromWikiPageMarkup(trackerHomePage.getId(), trackerHomePageContent, trackerHomePage.getName());
					create(owner, trackerHomePage, trackerHomePageContent, request);
				}

				ProjectDto toUpdate = project;
				if (project.getId() != null) {
					toUpdate = projectDao.findById(project.getId()).clone();
				}
				toUpdate.setTrackerHomepageId(trackerHomePage.getId());
				toUpdate.setLastModifiedBy(user);
				projectDao.update(toUpdate);
				trackerHomePage.setProject(toUpdate);
				if (!(project instanceof ReadOnlyDto)) {
					project.setTrackerHomepageId(trackerHomePage.getId());
				}

				// Re-read the page to make sure, it is returned with the computed permissions...
				return findById(user, trackerHomePage.getId());
			}
		});
	}

	public WikiPageDto findTrackerPageByName(UserDto user, Integer projectId, String name) {
		WikiPageDto page = null;
		if (projectId != null && name != null) {
				// Matches only type 11 tracker wiki pages, never type 30 tracker dashboards.
				List<ArtifactDto> found = artifactManager.findByProjectAndNameAndType(user, projectId, Collections.singletonList(name), WikiPageManager.TRACKER_WIKIPAGE);
				if (found != null && found.size() > 0) {
					page = narrow(found.get(0));
			}
		}
		return page;
	}

	/**
	 * Populates velocity context for project and tracker homepages.
	 *
	 * @param context the Velocity context to store the variables in
	 * @param user current user
	 * @param project the Project the homepage is created in
	 * @param templateProject the project to copy the documents from
	 * @param selectedtemplateOptions the list of copy options for each tracker types
	 */
	public void populateVelocityContextForProjectAndTrackerHomepages(VelocityContext context, UserDto user, ProjectDto project, ProjectDto templateProject,
			Map<Integer, Map<Integer, ProjectManager.CopyMode>> selectedtemplateOptions) {

		Map<Integer, List<TrackerDto>> trackersByType = trackerManager.findByProjectGroupedByType(user, project, null);

		// put extra data in the template's context
		// 0. Project
		context.put("projectId", project.getId());

		// 1.Bug, change, requirement trackers
		context.put("bugTrackers", trackersByType.get(TrackerTypeDto.BUG.getId()));
		context.put("changeRequestTrackers", trackersByType.get(TrackerTypeDto.CHANGE.getId()));
		context.put("requirementTrackers", trackersByType.get(TrackerTypeDto.REQUIREMENT.getId()));
		context.put("taskTrackers", trackersByType.get(TrackerTypeDto.TASK.getId()));

		// 2. requirement tracker only for velocity context purposes
		TrackerDto requirementTracker = trackerManager.findDefaultRequirementTracker(user, project);
		context.put("requirementTracker", requirementTracker);
		populateVelocityContextForTrackerKeyNames(context, trackersByType);

		// 3. cardboard id
		List<TrackerDto> versionCategories = trackersByType.get(TrackerTypeDto.RELEASE.getId());
		context.put("versionCategories", versionCategories);
		List<TrackerItemDto> releases = trackerItemManager.findByTracker(user, versionCategories, EnumSet.of(TrackerItemDto.Flag.Deleted,
				TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved));
		if (releases != null && !releases.isEmpty()) {
			TrackerItemDto cardboard = null;
			for (TrackerItemDto item : releases) {
				cardboard = item;
				// Takes the first release without a parent; if every release has a parent, the
				// last one in the list is used.
				if (cardboard.getParentItem() == null) {
					break;
				}
			}
			context.put("CARDBOARD", cardboard.getId());
		}
	}

	/**
	 * Adds keyName -&gt; trackerId mappings to variable map in the velocity context.
	 *
	 * @param context the Velocity context
	 * @param trackersByType a Map containing the trackers with the same type grouped together
	 */
	private void populateVelocityContextForTrackerKeyNames(VelocityContext context, Map<Integer, List<TrackerDto>> trackersByType) {
		// A key name repeated across trackers maps to whichever tracker comes last, and a key name
		// may overwrite a fixed key such as "projectId".
		for (Integer typeId : trackersByType.keySet()) {
			List<TrackerDto> trackers = trackersByType.get(typeId);
			for (TrackerDto tracker : trackers) {
				String keyName = StringUtils.trimToNull(tracker.getKeyName());
				if (keyName != null) {
					context.put(keyName, tracker.getId());
				}
			}
		}
	}

	public WikiPageDto copyProjectHomepage(UserDto user, ProjectDto project, HttpServletRequest request,
			Integer templateProjectId, Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap) throws AccessRightsException,
			ArtifactNameConflictException {
		if (project == null || project.getId() == null) {
			return null;
		}

		WikiPageDto projectHomePage = null;

		// Try create from template (if provided)
		if (templateProjectId != null && !project.getId().equals(templateProjectId)) {
			WikiPageDto templateHomePage = null;
			ProjectDto templateProject = projectDao.findById(user, templateProjectId);
			if (templateProject != null && (templateHomePage = findById(user, templateProject.getWikiHomepageId())) != null) {

				// Copy all top-level wiki pages of the template project
				Map<WikiPageDto, WikiPageDto> copied = copy(request, user,
						ReferenceDto.setOf(findTopByProject(user, templateProjectId), false), new WikiPageDto(project,
								31), false, refMap);
				// Copies are recorded under the artifact type so references from other copied
				// objects to these pages can be translated.
				Map<ReferenceDto<?>, ReferableDto> artifacts = refMap.get(EntityCache.ARTIFACT_TYPE);
				if (artifacts == null) {
					refMap.put(EntityCache.ARTIFACT_TYPE, artifacts = new HashMap<ReferenceDto<?>, ReferableDto>());
				}
				for (Map.Entry<WikiPageDto, WikiPageDto> entry : copied.entrySet()) {
					artifacts.put(new ReferenceDto<WikiPageDto>(entry.getKey()), entry.getValue());
				}

				// Check for homepage among copied pages
				if ((projectHomePage = copied.get(templateHomePage)) != null) {
					WikiPageDto projectNavBar = null;
					WikiPageDto templateNavBar = findById(user, templateHomePage.getGenericReferenceId());
					// Fix generic reference to the navigation bar
					if (templateNavBar != null) {
						// Create empty holder for the copied navBar
						projectNavBar = new WikiPageDto(project, PROJECT_NAVIGATIONBAR_WIKIPAGE);
						// Insert copied sub-pages as the first references translation
						for (Map.Entry<WikiPageDto, WikiPageDto> copiedWikiPages : copied.entrySet()) {
							// Copied pages are also registered under their own type id before the
							// navigation bar is copied, so links in the bar resolve to the copies.
							Map<ReferenceDto<?>, ReferableDto> existedRefs = refMap.get(copiedWikiPages.getKey().getTypeId());
							if (existedRefs == null) {
								refMap.put(copiedWikiPages.getKey().getTypeId(), existedRefs = new HashMap<ReferenceDto<?>, ReferableDto>());
							}
							existedRefs.put(new ReferenceDto<WikiPageDto>(copiedWikiPages.getKey()), copiedWikiPages.getValue());
						}
						// Copy the navBar
						if ((projectNavBar = copy(request, user, Collections.singletonList(ReferenceDto.of(templateNavBar)), projectNavBar, false, refMap).get(templateNavBar)) != null) {
							// Link all copied pages to get back from the navBar
							for (WikiPageDto page : copied.values()) {
								// Every copied page points back to the copied navigation bar;
								// without this they would still reference the template project's
								// bar.
								page.setGenericReferenceId(projectNavBar.getId());
							}
							artifactDao.updateGenericReferenceIds(copied.values());
						}
					}
					// Set as the project's homepage
					project.setWikiHomepageId(projectHomePage.getId());
					project.setLastModifiedBy(user);
					projectDao.update(project);
					rewriteProjectPageOrdinals(user, project, copied);
				}
			}
		}

		// If there was a problem with the template project => create a new homepage
		if (projectHomePage == null) {
			projectHomePage = findOrCreateProjectHomePage(user, project, request);
		}
		return projectHomePage;
	}

	public WikiPageDto copyTrackerHomepage(UserDto user, ProjectDto project, HttpServletRequest request,
			Integer templateProjectId, Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap)
			throws AccessRightsException, ArtifactNameConflictException {

		WikiPageDto trackerHomepage = null;

		// A null template id is passed straight to the lookup, with no guard as in
		// copyProjectHomepage.
		ProjectDto templateProject = projectDao.findById(user, templateProjectId);
		if (templateProject != null) {

			WikiPageDto templateTrackerHomepage = findById(user, templateProject.getTrackerHomepageId());
			if (templateTrackerHomepage != null) {

				// Copy the tracker homepage hierarchy of the template project
				Map<WikiPageDto, WikiPageDto> copied = copy(request, user,
						Collections.singletonList(ReferenceDto.of(templateTrackerHomepage)), new WikiPageDto(
								project, 30), false, refMap);
				trackerHomepage = copied.get(templateTrackerHomepage);
				Map<ReferenceDto<?>, ReferableDto> artifacts = refMap.get(EntityCache.ARTIFACT_TYPE);
				if (artifacts == null) {
					refMap.put(EntityCache.ARTIFACT_TYPE, artifacts = new HashMap<ReferenceDto<?>, ReferableDto>());
				}
				for (Map.Entry<WikiPageDto, WikiPageDto> entry : copied.entrySet()) {
					artifacts.put(new ReferenceDto<WikiPageDto>(entry.getKey()), entry.getValue());
				}
			}
		}

		if (trackerHomepage != null) {
			// Set as the project's homepage
			project.setTrackerHomepageId(trackerHomepage.getId());
			project.setLastModifiedBy(user);
			projectDao.update(project);
		}

		return trackerHomepage;
	}

	protected void assureRolesAccessToProjectMainWikiPages(ProjectDto project, RoleDto role, Set<ProjectPermission> permissions) {
		if (project != null) {
			updateProjectWikiPagePermission(project.getWikiHomepageId(), role, permissions,
					ProjectPermission.project_admin, ProjectPermission.wiki_space_view);
			updateProjectWikiPagePermission(project.getTrackerHomepageId(), role, permissions,
					ProjectPermission.tracker_admin, ProjectPermission.tracker_view);
		}
	}

	protected void updateProjectWikiPagePermission(Integer wikiPageId, RoleDto role, Set<ProjectPermission> permissions,
			ProjectPermission adminPermission, ProjectPermission viewPermission) {

		// Admin permission grants access level 3, view permission level 1; with neither, nothing
		// is changed.
		int access = permissions.contains(adminPermission) ? 3
				: (permissions.contains(viewPermission) ? 1 : 0);
		if (wikiPageId == null || access == 0) {
			return;
		}

		AccessPermissionDto accessPermission = null;
		TrackerFieldAccessPermissionDto pagePermission = null;

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("objectId", wikiPageId);
		params.put("taskId", null);
		params.put("roleId", role.getId());

		List<TrackerFieldAccessPermissionDto> found = findList("findArtifactAccessPermissions", params);
		if (found != null && found.size() > 0) {
			pagePermission = found.get(0);
			accessPermission = pagePermission.getGranted();
		} else {
			// A new permission starts at level 0 and is raised below; existing grants are only
			// widened, never lowered.
			accessPermission = new AccessPermissionDto(role, 0);
		}
		if (!accessPermission.hasAccess(access)) {
			accessPermission.grant(access);
			if (pagePermission == null) {
				TrackerFieldAccessPermissionDto permission = new TrackerFieldAccessPermissionDto(wikiPageId, null,
						accessPermission);
				create("createArtifactAccessPermissions", permission);
				auditTrailSupport.logPermissionCreateOrUpdate(EntityCache.getInstance().getSessionUser(), Collections.singletonList(permission));
			} else {
				update("updateArtifactAccessPermissions", pagePermission);
				auditTrailSupport.logPermissionCreateOrUpdate(EntityCache.getInstance().getSessionUser(), Collections.singletonList(pagePermission));
			}

			// Changed permissions should appear in the current session
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.ARTIFACT_TYPE, wikiPageId);
			}
		}
	}

	protected WikiPageDto checkDestination(UserDto user, WikiPageDto destination)
			throws AccessRightsException {
		if (destination == null) {
			destination = new WikiPageDto();
		} else if (destination.getId() != null) {
			destination = findById(user, destination.getId());
		}
		artifactManager.checkDestination(user, destination);
		return destination;
	}

	public Map<WikiPageDto, WikiPageDto> checkPaste(HttpServletRequest request, UserDto user,
			Collection<? extends ReferenceDto<WikiPageDto>> pages, WikiPageDto destination, boolean isCopy)
			throws AccessRightsException, ArtifactNameConflictException {

		Map<WikiPageDto, WikiPageDto> conflicts = Collections.emptyMap();

		// Get the type mapping
		Map<Integer, Integer> mapping = getTypeMapping(destination);

		// Check destination
		ProjectDto project = (destination = checkDestination(user, destination)).getProject();
		// A destination without an id means pasting at the top level, with no parent.
		WikiPageDto parent = (destination.getId() != null ? destination : null);

		// Compute conflicts
		List<ArtifactRevision<ArtifactDto>> sources = artifactManager.getAllArtifactsToCopyOrMove(request, user,
				pages, mapping, project, parent, isCopy, null);
		if (sources != null && !sources.isEmpty()) {
			Integer projId = (project != null ? project.getId() : null);
			List<WikiPageDto> existing = findByUserProjectAndNames(user, projId, PersistenceUtils
					.grabNames(sources));
			if (!isCopy) {
				// A move within the project finds the moved pages themselves by name: they are no conflict.
				existing.removeAll(ArtifactRevision.unwrap(sources));
			}
			if (existing != null && !existing.isEmpty()) {
				Map<String, WikiPageDto> existingByName = NamedDto.createLookupMap(existing);
				conflicts = new LinkedHashMap<WikiPageDto, WikiPageDto>(existing.size());
				for (ArtifactRevision<ArtifactDto> source : sources) {
					if (source.getDto() instanceof WikiPageDto) {
						// Conflicts are matched by name only, so pages with the same name in the
						// destination count as conflicts.
						WikiPageDto conflicting = existingByName.get(source.getDto().getName());
						if (conflicting != null) {
							conflicts.put((WikiPageDto) source.getDto(), conflicting);
						}
					}
				}
			}
		}

		return conflicts;
	}

	public Map<WikiPageDto, WikiPageDto> copy(HttpServletRequest request, UserDto user,
			Collection<? extends ReferenceDto<WikiPageDto>> pages, WikiPageDto destination, boolean overwrite)
			throws AccessRightsException, ArtifactNameConflictException {
		return copy(request, user, pages, destination, overwrite, null);
	}

	public Map<WikiPageDto, WikiPageDto> copy(HttpServletRequest request, UserDto user,
			Collection<? extends ReferenceDto<WikiPageDto>> pages, WikiPageDto destination,
			ArtifactManager.ArtifactConflictResolutionStrategy artifactConflictResolutionStrategy,
				Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap)
			throws AccessRightsException, ArtifactNameConflictException {
		Map<WikiPageDto, WikiPageDto> result = Collections.emptyMap();
		if (pages != null && !pages.isEmpty() && destination != null) {
			// Get the type mapping
			Map<Integer, Integer> mapping = getTypeMapping(destination);
			// Copy
			result = narrow(artifactManager.copy(request, user, pages, destination,
				artifactConflictResolutionStrategy, mapping, refMap));
			// Fix generic references for the navBar
			redirectNavigationBar(result.values(), destination);
		}
		return result;
	}

	public Map<WikiPageDto, WikiPageDto> copy(HttpServletRequest request, UserDto user,
			Collection<? extends ReferenceDto<WikiPageDto>> pages, WikiPageDto destination, boolean overwrite,
			Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap)
			throws AccessRightsException, ArtifactNameConflictException {
		return copy(request, user, pages, destination,
			overwrite ?
				ArtifactManager.ArtifactConflictResolutionStrategy.OVERWRITE :
				ArtifactManager.ArtifactConflictResolutionStrategy.NONE,
			refMap
		);
	}

	public Map<WikiPageDto, WikiPageDto> move(HttpServletRequest request, UserDto user,
			Collection<? extends ReferenceDto<WikiPageDto>> pages, WikiPageDto destination, boolean overwrite)
			throws AccessRightsException, ArtifactNameConflictException {
		Map<WikiPageDto, WikiPageDto> result = Collections.emptyMap();
		if (pages != null && !pages.isEmpty() && destination != null) {
			// Get the type mapping
			Map<Integer, Integer> mapping = getTypeMapping(destination);
			// Move
			result = narrow(artifactManager.move(request, user, pages, destination,
					overwrite, mapping));
			// Fix generic references for the navBar
			redirectNavigationBar(result.values(), destination);
		}
		return result;
	}

	protected void redirectNavigationBar(Collection<WikiPageDto> pages, WikiPageDto destination) {
		if (pages != null && pages.size() > 0) {
			for (WikiPageDto page : pages) {
				page.setGenericReferenceId(destination.getGenericReferenceId());
			}
			artifactDao.updateGenericReferenceIds(pages);
		}
	}

	protected Map<Integer, Integer> getTypeMapping(WikiPageDto destination) {
		Map<Integer, Integer> mapping = null;
		if (destination != null) {
			// Try to keep the same type, if it is the same
			Integer toType = null;
			// Inside a project, navigation bar, tracker and dashboard types are kept; every other
			// type becomes a project wiki page.
			if (destination.getProject() != null && destination.getProject().getId() != null) {
				// All wiki pages should be project-pages in a project
				if (PROJECT_NAVIGATIONBAR_WIKIPAGE.equals(destination.getTypeId())) {
					toType = PROJECT_NAVIGATIONBAR_WIKIPAGE;
				} else if (TRACKER_WIKIPAGE.equals(destination.getTypeId())) {
					toType = TRACKER_WIKIPAGE;
				} else if (Integer.valueOf(30).equals(destination.getTypeId())) {
					toType = Integer.valueOf(30);
				} else if (Integer.valueOf(31).equals(destination.getTypeId())) {
					toType = Integer.valueOf(31);
				} else {
					toType = PROJECT_WIKIPAGE;
				}
			} else {
				// Dashboards are user-dashboards in the Favorites area
				if (Integer.valueOf(32).equals(destination.getTypeId())) {
					toType = Integer.valueOf(32);
				} else {
					// Convert all other pages to User-Pages
					toType = USER_WIKIPAGE;
				}

			}
			// Create the mapping to the most appropriate type
			mapping = new HashMap<Integer, Integer>(WIKIPAGE_TYPES.size() + DASHBOARD_TYPES.size());
			// Every known wiki and dashboard type maps to the same target type, so a whole copied
			// tree takes one type.
			for (Integer fromType : WIKIPAGE_TYPES) {
				mapping.put(fromType, toType);
			}
			for (Integer fromType : DASHBOARD_TYPES) {
				mapping.put(fromType, toType);
			}
		}
		return mapping;
	}

	/**
	 * Returns the named template content of the first product license of the user that provides it.
	 *
	 * @param user the {@link UserDto} whose license types are checked.
	 * @param templateName the name of the template to look up.
	 * @return the content with CR/LF line endings, or an empty String if none found.
	 */
	protected String getProductSpecificPageContent(UserDto user, String templateName) {
		String content = null;
		if (licenseCode != null) {
			Iterator<?> iterator = userManager.getUserLicenseTypes(user).keySet().iterator();
			while (iterator.hasNext()) {
				String license = (String) iterator.next();
				ProductLicense product = licenseCode.getProductLicense(license);
				// The first license in the user's license iteration order that defines the
				// template wins.
				if (product != null && (content = product.getString(templateName)) != null) {
					break;
				}
			}
		}
		return fixCrlLfPageContent(content);
	}

	public String fixCrlLfPageContent(String content) {
		// Every line ending becomes CR LF; for example "a\nb\rc" becomes "a\r\nb\r\nc". Null
		// becomes an empty string.
		content = content == null ? "" : content.replaceAll("\r\n|\n|\r", "\r\n");
		return content;
	}

	public void remove(UserDto user, Integer wikiPageId, HttpServletRequest request)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		artifactManager.remove(user, Collections.singletonList(wikiPageId), request);
	}

	public String download(UserDto user, WikiPageDto wikiPage, ActionData actionData) {
		return download(user, new VersionReferenceDto<WikiPageDto>(wikiPage, null), actionData);
	}

	public String download(UserDto user, WikiPageDto wikiPage, Integer revision, ActionData actionData) {
		return download(user, new VersionReferenceDto<WikiPageDto>(wikiPage, revision), actionData);
	}

	public String download(UserDto user, VersionReferenceDto<? extends WikiPageDto> pageRevision, ActionData actionData) {
		String markup = null;
		try {
			BinaryStreamDto content = artifactManager.getContent(user, pageRevision, actionData);
			if (content != null && content.getInputStream() != null) {
				markup = Common.readFileToString(content.getInputStream(), WikiPageManager.WIKI_CONTENT_ENCODING);
			}
		} catch (IOException ioe) {
			WikiPageManager.log.error("download(" + pageRevision + ") failed", ioe);
		}
		return markup;
	}

	public void fixPageNameReferences() {
		int pages = 0;
		int fixes = 0;
		List<ProjectDto> projects = projectDao.findAll();
		for (ProjectDto project : projects) {
			WikiPageManager.log.info("Fixing wiki page name links in project " + project);
			// Pages are read and rewritten as the first project admin; projects without admins are
			// logged and skipped.
			List<UserDto> projectAdmins = userManager.findProjectAdminsByProjectId(project.getId());
			if (projectAdmins.isEmpty()) {
				WikiPageManager.log.error("No administrators in project " + project);
				continue;
			}
			UserDto projectAdmin = projectAdmins.get(0);
			List<ArtifactDto> wikiPages = artifactDao.findByProjectAndType(projectAdmin, project.getId(), WikiPageManager.PROJECT_WIKIPAGE);
			pages += wikiPages.size();
			for (ArtifactDto artifact : wikiPages) {
				WikiPageDto wikiPage = narrow(artifact);
				WikiPageManager.log.info("Fixing wiki page name links in wiki page " + wikiPage);
				try {
					String text = download(projectAdmin, wikiPage, null);
					WikiContext wikiContext = new CodeBeamerWikiContext(MockObjectFactory.createHttpServletRequest(),
							project, wikiPage, projectAdmin);
					PageNameReferenceToPageIdReferenceConverterHook pageNameReferenceToPageIdReferenceConverterHook = new PageNameReferenceToPageIdReferenceConverterHook(true);
					CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new StringReader(text));
					parser.addLocalLinkHook(pageNameReferenceToPageIdReferenceConverterHook);
					// References are not resolved while parsing; the hook only collects name-to-id
					// link changes.
					parser.setResolveReferences(false);
					parser.parse();
					Set<MarkupChange> markupChanges = pageNameReferenceToPageIdReferenceConverterHook.getChanges();
					if (!markupChanges.isEmpty()) {
						WikiPageManager.log.info("Making " + markupChanges.size() + " fixes in " + wikiPage);
						for (MarkupChange change : markupChanges) {
							WikiPageManager.log.info(change);
						}

						fixes += markupChanges.size();
						text = WikiHookUtils.applyMarkupChanges(text, markupChanges);
						// The page is cloned before the comment is set, so the listed instance is
						// not changed.
						wikiPage = (WikiPageDto) wikiPage.clone();
						wikiPage.setComment(markupChanges.size() + " fixes in broken links");
						// Events are not fired for these bulk corrections.
						update(projectAdmin, wikiPage, text, null, false);
					}
				} catch (Exception ex) {
					WikiPageManager.log.error("Unable to fix wiki page " + wikiPage, ex);
				}
			}
		}
		WikiPageManager.log.info("Wiki page name link fixing completed: " + fixes + " fixes made in " + pages + " pages");
	}

	public VersionReferenceDto<ArtifactDto> getRelativeReference(UserDto user, IdentifiableDto refObj, String path,
			Integer version) {
		if (refObj instanceof ReferenceDto<?>) {
			ReferenceDto<? extends ReferableDto> ref = (ReferenceDto<? extends ReferableDto>) refObj;
			return new RelativeReference<ArtifactDto>(user, ref.getTypeId(), ref.getId(), (IdentifiableDto) ref.getDto(), path, version);
		}
		return new RelativeReference<ArtifactDto>(user, refObj, path, version);
	}

	/**
	 * Returns the content of a template (as a String).
	 *
	 * @param request a {@link HttpServletRequest}-object.
	 * @param path a {@link String} with the path to the template resource.
	 * @return the template content (in the locale defined in the {@link HttpServletRequest}) or an
	 *         empty String in case of any problems.
	 */
	public String getTemplateContent(final HttpServletRequest request, final String path) {
		final String filePath = request.getServletContext().getRealPath(path);
		return getTemplateContentWithAbsolutePath(request, filePath);
	}

	public String getTemplateContentWithAbsolutePath(final HttpServletRequest request, String filePath) {
		String fileContent = "";
		try {
			final Locale locale = request.getLocale();
			if (SimpleMessageResolver.isValidTextLocale(locale, messageSource)) {
				List<String> localPaths = new ArrayList<String>(4);
				// Candidate files go from most to least specific: language_country_variant, then
				// language_country, then language; for example with de_AT "x.wki" is tried as
				// "x_de_AT.wki" then "x_de.wki".
				if (StringUtils.isNotBlank(locale.getCountry())) {
					if (StringUtils.isNotBlank(locale.getVariant())) {
						localPaths.add(StringUtils.replace(filePath, ".wki", "_" + locale.getLanguage() + "_" + locale.getCountry() + "_" + locale.getVariant() + ".wki"));
					}
					localPaths.add(StringUtils.replace(filePath, ".wki", "_" + locale.getLanguage() + "_" + locale.getCountry() + ".wki"));
				}
				localPaths.add(StringUtils.replace(filePath, ".wki", "_" + locale.getLanguage() + ".wki"));
				for (String localPath : localPaths) {
					if (localPath != null) {
						File localFile = new File(localPath);
						if (localFile.exists() && localFile.canRead()) {
							filePath = localPath;
							break;
						}
					}
				}
			}
			// fileContent is always empty here, so the chosen file is always read.
			if (StringUtils.isBlank(fileContent)) {
				fileContent = Common.readFileToString(filePath, WikiPageManager.WIKI_CONTENT_ENCODING);
			}
		} catch (IOException ex) {
			log.error("Unable to read wiki page template content", ex);
			fileContent = "";
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			fileContent = "";
		}

		return fileContent;
	}

	public Cache getWikiPageOrdinalsCache() {
		return wikiPageOrdinalsCache;
	}

	public void setWikiPageOrdinalsCache(Cache wikiPageOrdinalsCache) {
		this.wikiPageOrdinalsCache = wikiPageOrdinalsCache;
	}

	/**
	 * <p>Returns the ordinal mapping of pages, with pageId -&gt; ordinal mapping.</p>
	 * <p>The ordinals are held by the wiki homepage of the {@link ProjectDto} (or of the {@link UserDto} if no project given).
	 * If project & baseline are specified, the ordinals are read from the baseline revision of that page.
	 *
	 * See also {@link #setWikiPageOrdinals(UserDto, ProjectDto, Map)}.</p>
	 *
	 * <p>The result will be an unmodifiable {@link Map}.</p>
	 *
	 * @param user a {@link UserDto}-object representation of the currently logged in user.
	 * @param project a {@link ProjectDto}-object to get ordinals for (can be {@code null}).
	 * @param baseline a {@link Baseline}-object to get the pages revised (can be {@code null}). This is for data archives.
	 *
	 * @return a {@link Map} of {@link WikiPageDto#getId()} -&gt; {@code wikipage-ordinal}) {@link Map}. Never {@code null}.
	 */
	public Map<Integer, Integer> getWikiPageOrdinals(final UserDto user, final ProjectDto project, final Baseline baseline) {
		Map<Integer, Integer> result = Collections.emptyMap();

		// The project's wiki homepage holds the ordinals; only without a project does the user's
		// own homepage hold them. A project whose homepage id is null yields an empty map even
		// when the user has one.
		final Integer ordinalHolderId = project != null ? project.getWikiHomepageId() : (user != null ? user.getWikiHomepageId() : null);
		if (ordinalHolderId != null) {
			// Load the artifact to hold ordinals in
			final VersionReferenceDto<ArtifactDto> ordinalHolderRev = new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, ordinalHolderId,
					(project != null && baseline != null ? baseline.getId() : null));
			// Cache key is the holder page id plus the baseline id, so a baseline read and a live
			// read of the same project never share an entry; live reads always use a null
			// baseline.
			final Element cached = wikiPageOrdinalsCache.get(ordinalHolderRev);
			if (cached != null) {
				result = (Map<Integer, Integer>) cached.getObjectValue();
			} else {
				ArtifactDto ordinalHolder = null;
				if (project != null && baseline != null) {
					// Get the revision of the ordinal holder page in the baseline
					ArtifactRevision<ArtifactDto> found = artifactDao.findRevision(ordinalHolderId, baseline.getId());
					if (found != null) {
						ordinalHolder = found.getDto();
					}
				} else {
					ordinalHolder = artifactDao.findById(ordinalHolderId);
				}

				if (ordinalHolder != null) {
					final Object ordinalAttr = ordinalHolder.getAttribute(WikiPageManager.ORDINALS_ATTR);
					if (ordinalAttr instanceof Map<?, ?>) {
						result = narrowOrdinals((Map<?, Integer>) ordinalAttr);
					} else {
						// Try old-style storage in the description...
						if (ordinalHolder.getDescription() != null) {
							// Old-style storage keeps ordinals in the description after the
							// separator, as comma-separated "pageId#ordinal" tokens; for example
							// "Intro//##:12#1,15#2" gives {12=1, 15=2}.
							int offset = ordinalHolder.getDescription().indexOf(WikiPageManager.ORDINALS_SEP);
							if (offset >= 0) {
								final String ordinalCsv = ordinalHolder.getDescription().substring(offset + WikiPageManager.ORDINALS_SEP.length());
								result = new HashMap<Integer, Integer>();
								final StringTokenizer parser = new StringTokenizer(ordinalCsv, ",");
								while (parser.hasMoreTokens()) {
									String ordinal = StringUtils.trimToNull(parser.nextToken());
									// A token needs at least one character before '#'; a token
									// such as "#3", or one with no '#', is dropped, and a token
									// whose parts are not integers is dropped by the empty catch.
									if (ordinal != null && (offset = ordinal.indexOf('#')) > 0) {
										try {
											result.put(Integer.valueOf(ordinal.substring(0, offset)), Integer
													.valueOf(ordinal.substring(offset + 1)));
										} catch (Throwable th) {
										}
									}
								}
								// Migrate!
								if (project == null || baseline == null) {
									setWikiPageOrdinals(user, project, result);
								}
							}
						}
					}
				}
				// Make the result unmodifiable
				if (result.size() > 0) {
					result = Collections.<Integer, Integer> unmodifiableMap(result);
				} else {
					result = Collections.emptyMap();
				}
				// An empty result is cached too, so a holder page without ordinals is not reloaded
				// on every call.
				wikiPageOrdinalsCache.put(new Element(ordinalHolderRev, result));
			}
		}

		return result;
	}

	/**
	 * <p>Sets wiki-page ordinals to be viewed in the wikiPage-list by assigning them to a certain wiki-page marked as ordinal-holder (usually the {@link UserDto#getWikiHomepageId()}).</p>
	 *
	 * <p>See also {@link #getWikiPageOrdinals(UserDto, ProjectDto, Baseline)}.</p>
	 *
	 * @param user a {@link UserDto}-object representation of the currently logged in user (need permissions to get & change the wiki-page).
	 * @param project an optional {@link ProjectDto}-object to get the {@link ProjectDto#getWikiHomepageId()} of (this has a preference over the {@link UserDto#getWikiHomepageId()}).
	 * @param ordinals a {@link Map} of {@link WikiPageDto#getId()} -&gt; {@code wikipage-ordinal} to set for the current user and optional project.
	 */
	public void setWikiPageOrdinals(final UserDto user, final ProjectDto project, final Map<Integer, Integer> ordinals) {

		// Must pick the holder in the same way as getWikiPageOrdinals, or the cache entry written
		// below would sit under a key the reader never looks up.
		final Integer ordinalHolderId = project != null ? project.getWikiHomepageId() : (user != null ? user.getWikiHomepageId() : null);
		if (user != null && ordinalHolderId != null) {

			// Load the artifact to hold ordinals in
			ArtifactDto ordinalHolder = artifactDao.findById(user, ordinalHolderId);

			if (ordinalHolder != null && ordinalHolder.isWritable()) {
				// Copy (doesn't matter if this is the same object that is in the cache, because the instances will be evicted by the modification action)
				ordinalHolder = ordinalHolder.clone();
				ordinalHolder.setLastModifiedBy(user);
				ordinalHolder.setComment("Set WikiPage ordinals");

				// Set the ordinals
				ordinalHolder.setAttribute(WikiPageManager.ORDINALS_ATTR, ordinals == null || ordinals.isEmpty() ? null : ordinals);

				// Support old-style storage...
				final String description = ordinalHolder.getDescription();
				if (description != null) {
					final int offset = description.indexOf(WikiPageManager.ORDINALS_SEP);
					// Removes the old-style suffix so a later read cannot fall back to stale
					// description ordinals.
					if (offset >= 0) {
						ordinalHolder.setDescription(StringUtils.trimToNull(description.substring(0, offset)));
					}
				}

				// Store
				if (log.isDebugEnabled()) {
					log.debug("Storing wiki page ordinals for user <" + user + "> on project <" + project + ">, ordinals: <" + ordinals + ">");
				}
				artifactDao.update(ordinalHolder);
				// Only the live (null baseline) entry is refreshed; entries for baseline revisions
				// stay as they are, because those revisions do not change.
				wikiPageOrdinalsCache.put(new Element(new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, ordinalHolderId, null),
						(ordinals == null || ordinals.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(ordinals))));
			} else {
				log.warn("User <" + user + "> has no permission to store wiki-page ordinals in wikiPage #" + ordinalHolderId);
			}

		}

	}

	/**
	 * Base class to compare objects by ordinal assignments
	 * stored as a Map.
	 */
	public static abstract class ComparatorByOrdinalMap<T> implements Comparator<T> {

		/** A Map of wikipageId -&gt; ordinal. */
		private Map<Integer, Integer> ordinals;

		public ComparatorByOrdinalMap(final Map<Integer, Integer> ordinals) {
			this.ordinals = ordinals;
		}

		/**
		 * Concrete implementations specifiy how to get the ID of the passed T-object.
		 * 
		 * @param compared the object to compared.
		 * @return its ID (or {@code null} if it cannot be resolved)
		 */
		protected abstract Integer getId(T compared);

		/**
		 * Null-safe ordinal resolution of the passed object.
		 *
		 * @param compared an object to be compared by.
		 * @return either the ordinal associated with its ID in the
		 *         {@link #ordinals} or {@code null} if none.
		 */
		protected Integer getOrdinal(final T compared) {
			if (ordinals != null && compared != null) {
				final Integer id = getId(compared);
				if (id == null) {
					return null;
				}
				return ordinals.get(id);
			}
			return null;
		}

		@Override
		public int compare(T o1, T o2) {
			final Integer ordinal1 = getOrdinal(o1);
			final Integer ordinal2 = getOrdinal(o2);

			// Pages without an ordinal sort after pages that have one, and among themselves they
			// compare equal, so a stable sort keeps their incoming order.
			if (ordinal1 == null && ordinal2 == null) {
				return 0;
			} else if (ordinal1 == null) {
				return 1;
			} else if (ordinal2 == null) {
				return -1;
			} else {
				return Ints.compare(ordinal1, ordinal2);
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ComparatorByOrdinalMap<?>)) {
				return false;
			}
			final ComparatorByOrdinalMap<?> other = (ComparatorByOrdinalMap<?>) obj;
			// Throws NullPointerException when this comparator was built with a null map.
			return ordinals.equals(other.ordinals);
		}

	}

	/**
	 * Compares {@link WikiPageDto}-objects by ordinal assignments
	 * stored as a Map.
	 */
	public static class WikiPageComparatorByOrdinalMap extends ComparatorByOrdinalMap<WikiPageDto> {

		public WikiPageComparatorByOrdinalMap(Map<Integer, Integer> ordinals) {
			super(ordinals);
		}

		@Override
		protected Integer getId(WikiPageDto compared) {
			return compared.getId();
		}

	}

	/**
	 * Rewrites a {@link Map}, that holds the "reference &gt; ordinal"-based sorting order of {@link ArtifactDto}-s
	 * with reference copies made of the same {@link ArtifactDto}-s.
	 *
	 * @param user a {@link UserDto}-object to act as the current user.
	 * @param project a {@link ProjectDto}-object to apply the ordinal sorting in.
	 * @param copied a {@link Map} of original {@link WikiPageDto}-&gt;copy {@link WikiPageDto} relations.
	 *
	 * Complements {@link #copyProjectHomepage(UserDto, ProjectDto, HttpServletRequest, Integer, Map)}
	 */
	public void rewriteProjectPageOrdinals(final UserDto user, final ProjectDto project,
			final Map<WikiPageDto, WikiPageDto> copied) {
			if (copied != null && copied.size() > 0) {
				final Map<ReferenceDto<ArtifactDto>, ArtifactDto> mapping = new HashMap<ReferenceDto<ArtifactDto>, ArtifactDto>(copied.size());
				// Keys are the template page ids, so the template project's ordinals can be
				// re-keyed to the ids of the copies.
				for (Map.Entry<WikiPageDto, WikiPageDto> copy : copied.entrySet()) {
					mapping.put(new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, copy.getKey().getId()), copy.getValue());
				}
				rewriteWikiPageOrdinals(user, project, mapping);
				mapping.clear();
			}
	}

	/**
	 * Rewrites a {@link Map}, that holds the "reference &gt; ordinal"-based sorting order of {@link ArtifactDto}-s
	 * with reference copies made of the same {@link ArtifactDto}-s.
	 *
	 * @param user a {@link UserDto}-object to act as the current user.
	 * @param project a {@link ProjectDto}-object to apply the ordinal sorting in.
	 * @param mapping a {@link Map} of original {@link ArtifactDto}-&gt;copy {@link ArtifactDto} relations.
	 *
	 * Complements {@link #rewriteProjectPageOrdinals(UserDto, ProjectDto, Map)} .
	 */
	public void rewriteWikiPageOrdinals(UserDto user, ProjectDto project,
			Map<ReferenceDto<ArtifactDto>, ArtifactDto> mapping) {
		if (project != null && mapping != null && mapping.size() > 0) {
			final Map<Integer, Integer> ordinals = getWikiPageOrdinals(user, project, null);
			if (ordinals != null && ordinals.size() > 0) {
				final Map<Integer, Integer> result = new HashMap<Integer, Integer>(ordinals.size());
				// One reference object is reused for every lookup; this relies on ReferenceDto
				// equality and hashing being based on type and id, matching the keys built in
				// rewriteProjectPageOrdinals.
				final ReferenceDto<ArtifactDto> pageRef = new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, null);
				for (Map.Entry<Integer, Integer> page : ordinals.entrySet()) {
					pageRef.setId(page.getKey());
					final ArtifactDto target = mapping.get(pageRef);
					// Ordinals of pages that were not copied, or whose copy has no id yet, are
					// dropped from the new map.
					if (target != null && target.getId() != null) {
						result.put(target.getId(), page.getValue());
					}
				}
				// Writes to the target project's homepage, which copyProjectHomepage has already
				// set to the copied homepage before calling this.
				setWikiPageOrdinals(user, project, result);
			}
		}
	}

	/**
	 * Resolves the message with the given code via the {@link MessageSource}, if there is one.
	 *
	 * @return the resolved message, or {@code value} if there is no message source
	 */
	@Override
	public String getText(Locale locale, String code, String value, Object... params) {
		if (messageSource != null) {
			value = messageSource.getMessage(code, params, value, locale);
		}
		return value;
	}

	public static WikiPageDto narrow(ArtifactDto artifact) {
		WikiPageDto wikiPage = null;
		if (artifact != null) {
			if (artifact instanceof WikiPageDto) {
				wikiPage = (WikiPageDto) artifact;
			} else if (artifact.isWikiPage() || artifact.isDashboard()) {
				wikiPage = (artifact instanceof ReadOnlyDto ? new ReadOnlyWikiPageDto(artifact) : new WikiPageDto(artifact));
			}
		}
		return wikiPage;
	}

	public static List<WikiPageDto> narrow(Collection<ArtifactDto> artifacts) {
		List<WikiPageDto> result = Collections.emptyList();
		if (artifacts != null && !artifacts.isEmpty()) {
			result = new ArrayList<WikiPageDto>(artifacts.size());
			for (ArtifactDto artifact : artifacts) {
				WikiPageDto wikiPage = narrow(artifact);
				if (wikiPage != null) {
					result.add(wikiPage);
				}
			}
		}
		return result;
	}

	public static PaginatedDtoList<WikiPageDto> narrow(PaginatedDtoList<ArtifactDto> page) {
		PaginatedDtoList<WikiPageDto> result = null;
		if (page != null) {
			result = new PaginatedDtoList<WikiPageDto>(page.getPageNumber(), page.getObjectsPerPage(),
					narrow(page.getList()), page.getFullListSize());
			result.setSearchId(page.getSearchId());
			result.setSortCriterion(page.getSortCriterion());
			result.setSortDirection(page.getSortDirection());
		}
		return result;
	}

	public static Map<WikiPageDto, WikiPageDto> narrow(Map<ArtifactDto, ArtifactDto> artifacts) {
		Map<WikiPageDto, WikiPageDto> result = Collections.emptyMap();
		if (artifacts != null && !artifacts.isEmpty()) {
			result = new HashMap<WikiPageDto, WikiPageDto>(artifacts.size());
			for (Map.Entry<ArtifactDto, ArtifactDto> entry : artifacts.entrySet()) {
				WikiPageDto key = narrow(entry.getKey());
				if (key != null) {
					result.put(key, narrow(entry.getValue()));
				}
			}
		}
		return result;
	}

	/**
	 * Transforms the given {@link Map} of "objectId &gt; ordinal"-s into a type-safe version with {@link Integer} keys.
	 *
	 * @param ordinals a {@link Map} of stored "objectId &gt; ordinal" values.
	 *
	 * @return a new {@link Map}, containing only type-safe entries. If no entries left or passed {@code null}, an empty {@link Map} will be returned.
	 */
	public static Map<Integer, Integer> narrowOrdinals(Map<?, Integer> ordinals) {
		Map<Integer, Integer> result = Collections.emptyMap();
		if (ordinals != null && ordinals.size() > 0) {
			result = new HashMap<Integer, Integer>(ordinals.size());
			for (Map.Entry<?, Integer> entry : ordinals.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					try {
						result.put((entry.getKey() instanceof Integer ? (Integer) entry.getKey()
								: Integer.valueOf(entry.getKey().toString())), entry.getValue());
					} catch (final NumberFormatException nef) {
						// Skip corrupted ordinals
					}
				}
			}
		}
		return result;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setTemplateRenderer(TemplateRenderer templateRenderer) {
		this.templateRenderer = templateRenderer;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}


	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	/**
	 * A {@link VersionReferenceDto} that resolves a path relative to the
	 * <code>rootDto</code>.
	 *
	 */
	public class RelativeReference<T extends ReferableDto> extends VersionReferenceDto<T> {

		private UserDto user;

		private String path;

		private IdentifiableDto rootDto;

		public RelativeReference(UserDto user, IdentifiableDto refObj, String path, Integer version) {
			this(user, GroupTypeClassUtils.objectToGroupType(refObj), refObj != null ? refObj.getId() : null, refObj, path, version);
		}

		public RelativeReference(UserDto user, Integer typeId, Integer objId, IdentifiableDto dto, String path, Integer version) {
			super(typeId, objId, version);
			this.user = user;
			this.path = path;
			this.rootDto = dto;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void setDto(ReferableDto dto) {
			// Without a path nothing is resolved and the given dto is used as it stands.
			if (dto instanceof IdentifiableDto && path != null) {
				IdentifiableDto root = (IdentifiableDto) dto;
				EntityCache cache = EntityCache.getInstance(user);

				String decoratedPath = CodeBeamerUtils.decoratePageName(user == null ? null : user.getId(),
						root.getId(), path);

				// check whether the path refers to an attachment of the original tracker item
				boolean isItemAttachment = rootDto instanceof TrackerItemDto && IdentifiableDto.equals(rootDto, root);

				if (isItemAttachment || (dto = cache.getResource(decoratedPath, ReferableDto.class)) == null) {
					if ((dto = resolveBaselineItem(root, path)) == null) {
						if (root instanceof TrackerItemDto) {
							TrackerItemDto rootItem = (TrackerItemDto) root;

							// The original object is a tracker item that can be in a baseline view
							// restore the attachments on the tracker item to reflect the original state
							if (isItemAttachment) {
								// If the original item is an older version than the loaded one,
								// the older version's attachments are used, matching the baseline
								// view.
								if (IdentifiableDto.compareInteger(((TrackerItemDto) rootDto).getVersion(),
										rootItem.getVersion()) < 0) {
									root = rootDto;
									rootItem = (TrackerItemDto) rootDto;
								}
							}

							dto = resolveTrackerItemAttachment(rootItem, path);
						} else if ((dto = resolveChildArtifact(root, path)) == null) {
							// The last fallback reads the path as "pageName/resource" and looks
							// the page up by name.
							dto = resolvePageArtifact(root);
						}
					}
					// The result, a miss included, is cached under the path decorated with the
					// root id.
					cache.addResource(decoratedPath, dto);
				}

				this.rootDto = root;
			}
			super.setDto((T) dto);
		}

		/**
		 * Returns the other dto from the current baseline if any.
		 *
		 * @param root the original dto
		 * @param relativePath the relative path to the other dto
		 * @return the other dto in the baseline or null if not found
		 */
		protected ArtifactDto resolveBaselineItem(IdentifiableDto root, String relativePath) {
			Directory baseline = ProviderUtils.getPageContext();
			if (baseline != null) {
				Directory.Node start = null;
				if (root instanceof ProjectDto) {
					start = baseline.getRoot();
				} else if (root instanceof UserDto) {
					UserDto owner = (UserDto) root;
					start = baseline.getNode(owner.getWikiHomepageId());
				} else if (root instanceof TrackerItemDto) {
					TrackerItemDto trackerItem = (TrackerItemDto) root;
					// Assumes the page context is a Baseline whenever the root is a tracker item.
					Integer revision = ((Baseline) baseline).getItemRevision(trackerItem.getId());
					if (revision != null) {
						String name = relativePath;
						// The first path segment names the attachment; the rest, if any, is
						// resolved inside that attachment.
						int sepIdx = relativePath.indexOf('/');
						if (sepIdx != -1) {
							name = relativePath.substring(0, sepIdx);
							relativePath = StringUtils.trimToNull(relativePath.substring(sepIdx + 1));
						}
						if (!revision.equals(trackerItem.getVersion())) {
							WikiPageManager.log.warn("Expected to find " + trackerItem + " restored to baseline=" + baseline
									+ ", revision=" + revision + ", but was " + trackerItem.getVersion());
						}
						ArtifactDto attachment = resolveTrackerItemAttachment(trackerItem, name);
						if (attachment != null) {
							start = baseline.getNode(attachment);
							if (start != null) {
								ArtifactRevision<ArtifactDto> resolved = artifactDao.findRevision(start.getId(),
										baseline.getRoot().getId());
								if (resolved != null) {
									return resolved.getDto();
								}
							}
						}
					}
				} else {
					start = baseline.getNode(root);
				}
				if (start != null) {
					Directory.Node node = start.resolve(relativePath, Boolean.FALSE);
					if (node != null) {
						ArtifactRevision<ArtifactDto> resolved = artifactDao.findRevision(node.getId(), baseline
								.getRoot().getId());
						if (resolved != null) {
							return resolved.getDto();
						}
					}
				}
			}
			return null;
		}

		/**
		 * Looks for a child artifact in the path specified based on the root dto specified by <code>rootDto</code>.
		 * @param root the root dto to use to look for the child artifact
		 * @param relativePath the relative path to use to look for the child artifact
		 *
		 * @return the artifact dto object that is found
		 */
		protected ArtifactDto resolveChildArtifact(IdentifiableDto root, String relativePath) {
			ArtifactDto artifact = null;
			String directory = null;
			String filename = relativePath;
			// Only the last segment is the file name; everything before it is the directory.
			if (relativePath.indexOf("/") != -1) {
				directory = StringUtils.substringBeforeLast(relativePath, "/");
				filename = StringUtils.substringAfterLast(relativePath, "/");
			}

			if (root instanceof ProjectDto) {
				ArtifactRevision<ArtifactDto> found = artifactDao.findRevision(user, root.getId(), directory, filename,
						null);
				if (found != null) {
					artifact = found.getDto();
				}
			} else if (root instanceof UserDto) {
				ArtifactRevision<ArtifactDto> found = artifactDao.findRevision(user, null, directory, filename,
						ArtifactDaoImpl.USER_WIKIS);
				if (found != null) {
					artifact = found.getDto();
				}
			} else {
				// attachments are allowed
				Directory context = artifactDao.getDirectory(root);
				if (context != null) {
					Directory.Node node = context.getNode(root);
					if (node != null) {
						node = node.resolve(directory, Boolean.FALSE);
					}
					if (node != null) {
						artifact = artifactDao.findByScopeAndName(user, null, node.getId(), filename,
								Boolean.FALSE);
					}
				}
			}
			return artifact;
		}

		/**
		 * Looks for an artifact in a wiki page.
		 * @param root the root dto
		 *
		 * @return the artifact dto found
		 */
		protected ArtifactDto resolvePageArtifact(IdentifiableDto root) {
			ArtifactDto result = null;
			if (path.contains("/")) {
					String pageName = StringUtils.substringBefore(path, "/").trim();
					String resource = StringUtils.substringAfter(path, "/").trim();
					WikiPageDto page = null;

					// Case 1. the current root is a page
					if (root instanceof WikiPageDto) {
						WikiPageDto context = (WikiPageDto) root;
						if (!context.isUserPage() && !context.isUserDashboard()) {
							page = findByProjectAndName(user, context.getProject().getId(), pageName);
						} else {
							page = findByUserAndName(user, context.getOwner().getId(), pageName);
						}
					} else if (root instanceof ProjectAwareDto) {
						ProjectDto project = ((ProjectAwareDto) root).getProject();
						if (project != null) {
							page = findByProjectAndName(user, project.getId(), pageName);
						}
					}

					if (page != null && (result = resolveBaselineItem(page, resource)) == null) {
						result = resolveChildArtifact(page, resource);
					}
			}
			return result;
		}

		/**
		 * Resolves an attachment of the tracker item by its ID or name.
		 *
		 * @param trackerItem the tracker item to look for attachments
		 * @param name the attachment ID or name
		 * @return the matching attachment or null if none
		 */
		protected ArtifactDto resolveTrackerItemAttachment(TrackerItemDto trackerItem, String name) {
			ArtifactDto found = null;
			List<? extends ArtifactDto> attachments = trackerItem.getAttachments();
			if (attachments != null && attachments.size() > 0) {
				Integer id = null;
				try {
					// A numeric name is matched by attachment id or generic reference id first; a
					// non-numeric one leaves id null.
					id = Integer.valueOf(name);
				} catch (Exception e) {}

				ArtifactDto caseInsensitiveMatch = null;
				for (ArtifactDto attachment : attachments) {
					if (id != null && (id.equals(attachment.getId()) || id.equals(attachment.getGenericReferenceId()))) {
						found = attachment;
						break;
					} else if (StringUtils.equals(attachment.getName(), name)) {
						// Among exact name matches the first in ByLastModificationDescending order
						// wins; a case-insensitive match is used only when there is no exact one.
						if (found == null || ArtifactDto.ByLastModificationDescending.compare(attachment, found) < 0) {
							found = attachment;
						}
					} else if (StringUtils.equalsIgnoreCase(attachment.getName(), name)) {
						if (caseInsensitiveMatch == null
								|| ArtifactDto.ByLastModificationDescending.compare(attachment, caseInsensitiveMatch) < 0) {
							caseInsensitiveMatch = attachment;
						}
					}
				}
				if (found == null) {
					found = caseInsensitiveMatch;
				}
			}

			return found;
		}

		public IdentifiableDto getRootDto() {
			return rootDto;
		}

	}

	/**
	 * Creates the JSON objects of the wiki page specified by <code>wikiPageMarkup</code>.
	 *
	 * @param id the Id of the wiki page to create the content for
	 * @param wikiPageMarkup the markup content of the wiki page
	 * @param wikiPageName the name of the wiki page
	 *
	 * @return the JSON string composed from the data found in the markup specified.
	 */
	public String createDashboardContentFromWikiPageMarkup(Integer id, String wikiPageMarkup, String wikiPageName) {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("markup",
				StringUtils.isBlank(wikiPageMarkup) ? "{{{}}}" : wikiPageMarkup);
		Widget widget = wikiMarkupWidgetFactory.createInstance("widget", attributes);
		widget.setTitle(wikiPageName);

		List<List<Widget>> widgets = new ArrayList<List<Widget>>(1);
		widgets.add(new ArrayList<Widget>(1));
		widgets.get(0).add(widget);

		// Without a page id, a random UUID names the container.
		WidgetContainer container = fixedGridLayoutFactory.createInstance(id == null ? UUID.randomUUID().toString() : id.toString(), widgets);

		return jsonComponentTreeConverter.serialize(container);
	}

	public String getWikiContent(WikiPageDto wikiPageDto) throws IOException {
		BinaryStreamDto content = ArtifactDaoImpl.getInstance().getFileContent(wikiPageDto);
		String markup = null;
		if (content != null) {
			InputStream input = null;
			try {
				if ((input = content.getInputStream()) != null) {
					markup = IOUtils.toString(input, WikiPageManager.WIKI_CONTENT_ENCODING);
				}
			}
			finally {
				if (input != null) {
					IOUtils.closeQuietly(input);
				}
			}
		}
		return markup;
	}

	/**
	 * Returns whether the dashboard specified by <code>dashboardId</code> is editable by the user
	 * specified. The dashboard is editable only if all the following conditions hold true:
	 * <ul>
	 *   <li>its current revision is editable by the user</li>
	 *   <li>it exists, and if it is a tracker page of a project, the user is a project administrator</li>
	 * </ul>
	 *
	 * @param user the user to check for permissions
	 * @param dashboardId the ID of the dashboard to check permissions for
	 *
	 * @return <code>true</code> if the dashboard is editable, <code>false</code> otherwise
	 */
	public boolean isDashboardEditable(UserDto user, Integer dashboardId) {
		ArtifactRevision<WikiPageDto> pageRevision = findRevision(user, dashboardId, null);
		boolean isEditable = artifactManager.isArtifactVersionEditable(user, pageRevision);
		EntityCache entityCache = EntityCache.getInstance(user);

		WikiPageDto dashboard = findById(user, dashboardId);
		// && binds tighter than ||: a missing dashboard is never editable, and a project tracker
		// page is editable only by a project admin.
		if (dashboard == null || dashboard.isTrackerPage() && dashboard.getProject() != null
				&& !entityCache.isProjectAdmin(dashboard.getProject().getId())) {
			// The permission rule applies on top of the revision check, so it can only remove
			// editability.
			isEditable = false;
		}
		return isEditable;
	}
}
