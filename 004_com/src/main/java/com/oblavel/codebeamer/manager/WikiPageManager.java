package com.oblavel.codebeamer.manager;

import com.calsanix.jspwiki.CodeBeamerUtils;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyWikiPageDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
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
import com.oblavel.codebeamer.security.acl.Acl;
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
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.transaction.TransactionStatus;

public class WikiPageManager extends AbstractEntityManagerImpl {
    private static final Logger log = Logger.getLogger(WikiPageManager.class);
    public static final Integer USER_WIKIPAGE = 8;
    public static final Integer PROJECT_WIKIPAGE = 6;
    public static final Integer PROJECT_NAVIGATIONBAR_WIKIPAGE = 7;
    public static final Integer TRACKER_WIKIPAGE = 11;
    public static final List<Integer> WIKIPAGE_TYPES = Collections.unmodifiableList(Arrays.asList(USER_WIKIPAGE, PROJECT_WIKIPAGE, PROJECT_NAVIGATIONBAR_WIKIPAGE, TRACKER_WIKIPAGE));
    public static final EnumSet<ArtifactManager.DownloadOptions> SILENT_DOWNLOAD = EnumSet.of(ArtifactManager.DownloadOptions.NO_ACCESS_LOG, ArtifactManager.DownloadOptions.NO_NOTIFICATION);

    private static final String TEMPLATE_PATH = "config/templates/wiki/";
    private static final String USER_HOMEPAGE_TEMPLATE = "user-homepage.wki";
    private static final String PROJECT_WIKI_HOMEPAGE_TEMPLATE = "project-homepage.wki";
    private static final String PROJECT_NAVIGATIONBAR_TEMPLATE = "project-navigationbar.wki";
    private static final String PROJECT_TRACKERS_HOMEPAGE_TEMPLATE = "project-trackers-homepage.wki";

    private static final String USER_HOMEPAGE_TEMPLATE_PATH = TEMPLATE_PATH + USER_HOMEPAGE_TEMPLATE;
    private static final String PROJECT_WIKI_HOMEPAGE_TEMPLATE_PATH = TEMPLATE_PATH + PROJECT_WIKI_HOMEPAGE_TEMPLATE;
	private static final String PROJECT_NAVIGATIONBAR_TEMPLATE_PATH = TEMPLATE_PATH + PROJECT_NAVIGATIONBAR_TEMPLATE;
	private static final String PROJECT_TRACKERS_HOMEPAGE_TEMPLATE_PATH = TEMPLATE_PATH + PROJECT_TRACKERS_HOMEPAGE_TEMPLATE;
	
	public static final String WIKI_CONTENT_ENCODING = "UTF-8";
	
	private static WikiPageManager instance = new WikiPageManager();

	private ArtifactDao artifactDao;
	private ArtifactManager artifactManager;
	private ProjectDao projectDao;
	private TemplateRenderer templateRenderer;
	@Autowired
	private TrackerManager trackerManager;
	private UserDao userDao;
	private UserManager userManager;

	@Autowired
	MessageSource messageSource;

	protected WikiPageManager() {
	}

	/**
	 * Returns a singleton instance of WikiPageManager
	 *
	 * @return the singleton instance
	 */
	public static WikiPageManager getInstance() {
		return instance;
	}

	// at creating set the generic refId based on the parent wiki page refId
	public void create(UserDto user, WikiPageDto wikiPage, String markup, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException,
																											 ArtifactNameConflictException, ChangeVetoedException {
		// regular user can not change the owner at create, only System administrator can do this
		if (wikiPage.getOwner() == null || wikiPage.getOwner().getId() == null || !userManager.isSystemAdministrator(user)) {
			// if wiki page owner was not defined, then use the current user as wikipage owner
			wikiPage.setOwner(user);
		}

		// wikipage type, PROJECT_WIKIPAGE is the default value here
		if (wikiPage.getTypeId() == null) wikiPage.setTypeId(PROJECT_WIKIPAGE);

		// refid should be taken over from the parent wikipage
		if ((wikiPage.getGenericReferenceId() == null || wikiPage.getGenericReferenceId().intValue() <= 0) &&
		     wikiPage.getParent() != null && wikiPage.getParent().getId().intValue() > 0) {
			wikiPage.setGenericReferenceId(wikiPage.getParent().getGenericReferenceId());
		}
		// Creation goes through update with events enabled. The id-less page is persisted by the
		// artifact manager.
		update(user, wikiPage, markup, request, true);
	}

    /**
     * Is a new child wiki page can be added to the given wiki page by the user of the request
     */
    public boolean canAddNewChildWikiPage(HttpServletRequest request, WikiPageDto wikiPage) {
        // A null request always yields false. A null page means there is no parent whose
        // writability has to be checked.
        return (licenseCode.isEnabled("wikispace") && request != null && request.isUserInRole("document_add")
                && (wikiPage == null || wikiPage.isWritable()));
    }

	public void update(UserDto user, WikiPageDto wikiPage, String markup, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
        update(user, wikiPage, markup, request, true);
    }

	public void update(UserDto user, WikiPageDto wikiPage, String markup,
			HttpServletRequest request, boolean fireEvents) throws IllegalArgumentException,
			AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		CodeBeamerWikiContext wikiContext = null;
		BinaryStreamDto encoded = null;
		
		// With null markup only the metadata is saved. The content is left as is and no wiki pre-
		// or post-processing runs.
		if (markup != null) {
			try {
				wikiContext = new CodeBeamerWikiContext(request, wikiPage.getProject(), wikiPage, user);
				markup = wikiMarkupProcessor.processBeforeSaving(request, markup, wikiContext);
				// Markup is always stored as UTF-8 bytes, and download decodes it with the same
				// charset.
				encoded = BinaryStreamDtoHelper.createFromBytes(markup.getBytes(WIKI_CONTENT_ENCODING));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException("Invalid wikipage markup", e);
			}
		}
		
		// now save it
		artifactManager.update(user, wikiPage, encoded, request, fireEvents);
		
		// Post-save processing runs only after the artifact update succeeded, and only when markup
		// was supplied.
		if (wikiContext != null) {
			wikiMarkupProcessor.processAfterSaving(request, 99, markup, wikiContext);
		}
	}		

	public void delete(UserDto user, Integer wikiPageId, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		WikiPageDto wikiPage = findById(user, wikiPageId);
		if (wikiPage != null) {
			// Children of the deleted page are reattached to its parent, or to top level when it
			// has none, before the page itself is deleted, so they are not lost with it.
			artifactManager.moveChildren(user, wikiPage.getParent() == null ? null : wikiPage.getParent().getId(), wikiPage.getId());
			artifactManager.delete(user, wikiPage.getId(), request);
		}
	}

	protected void validate(UserDto user, WikiPageDto wikiPage) throws IllegalArgumentException {
		artifactManager.validate(user, wikiPage);
	}

	// *** Find by id ***

	public WikiPageDto findById(UserDto user, Integer wikiPageId) {
		return narrow(artifactManager.findById(user, wikiPageId));
	}

	@SuppressWarnings("unchecked")
	public ArtifactRevision<WikiPageDto> findRevision(UserDto user, Integer objectId, Integer revision) {
		ArtifactRevision<WikiPageDto> result = null;
		// The raw cast bridges the DAO's revision type. Revisions of artifacts that are not wiki
		// pages yield null rather than a revision.
		ArtifactRevision<ArtifactDto> found = (ArtifactRevision) artifactDao.findRevision(user, objectId, revision);
		if (found != null) {
			WikiPageDto page = narrow(found.getDto());
			if (page != null) {
				result = new ArtifactRevision<WikiPageDto>(page, found.getVersion(), found.getBaseline());
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public List<ArtifactRevision<WikiPageDto>> findRevisions(UserDto user, Collection<?> revisions) {
		List<ArtifactRevision<WikiPageDto>> result = Collections.emptyList();
		List<ArtifactRevision<ArtifactDto>> found = artifactDao.findRevisions(user, revisions);
		
		// Entries whose artifact does not narrow to a wiki page are dropped, so the result can be
		// shorter than the input.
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

	/**
	 * Returns the project's wikipages
	 * (only the wikipages belonging to the project and not belonging to navigation bar)
	 *
	 * @param user
	 * @param projectId
	 * @return List<WikiPageDto> the project's wikipages
	 */
	public List<WikiPageDto> findByProject(UserDto user, Integer projectId) {
		return narrow(artifactManager.findByProjectAndType(user, projectId, PROJECT_WIKIPAGE));
	}

	/**
	 * Returns the user's wikipage
	 * (only the ones without project belongs to)
	 *
	 * @param user
	 * @return List<WikiPageDto> the user's wikipages
	 */
	public List<WikiPageDto> findPersonalPageByUser(UserDto user) {
		return narrow(artifactManager.findByProjectAndType(user, null, USER_WIKIPAGE));
	}

	/**
	 * Returns the wikipage with the given wikipageName and user
	 *
	 * @param user
	 * @param wikiPageName
	 * @return WikiPageDto the wikipage with the given wikipageName and user
	 */
	public WikiPageDto findPersonalPageByUserAndName(UserDto user, String wikiPageName) {
		return user != null ? findByUserAndName(user, user.getId(), wikiPageName) : null;
	}

	/**
	 * Returns the wikipages with the given wiki page names and user
	 *
	 * @param user
	 * @param pageNames
	 * @return List<WikiPageDto> the wikipages with the given wiki page names and user
	 */
	public List<WikiPageDto> findPersonalPagesByUserAndName(UserDto user, Collection<String> pageNames) {
		return user != null ? findByUserAndNames(user, user.getId(), pageNames) : Collections.emptyList();
	}

	/**
	 * Returns the wikipage with the given project and name, project could be null - in this case it is a personal wikipage
	 *
	 * @param user
	 * @param projectId
	 * @param pageName
	 * @return WikiPageDto the wikipage with the given project and name, project could be null - in this case it is a personal wikipage
	 */
	public WikiPageDto findByUserProjectAndName(UserDto user, Integer projectId, String pageName) {
		WikiPageDto wikiPage = null;

		if (StringUtils.isNotBlank(pageName)) {
			// try using ID first
			if (StringUtils.isNumeric(pageName) && (wikiPage = findById(user, Integer.valueOf(pageName))) != null) {
				// The page found by id is cached under its real name, so a later lookup by that
				// name hits the cache.
				EntityCache.getInstance(user).addResource(CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, wikiPage.getName()), wikiPage);
			}

			// plain, old name match
			if (wikiPage == null) {
				EntityCache cache = EntityCache.getInstance(user);
				String decoratedName = CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, pageName);

				// getResource returning null is ambiguous. hasResource tells a cached "not found"
				// apart from a name never looked up, so known misses are not queried again.
				if ((wikiPage = cache.getResource(decoratedName, WikiPageDto.class)) == null && !cache.hasResource(decoratedName)) {
					if (projectId == null) {
						wikiPage = findPersonalPageByUserAndName(user, pageName);
					} else {
						wikiPage = findByProjectAndName(user, projectId, pageName);
					}
					// The result is stored even when it is null, which records the miss for later
					// calls.
					cache.addResource(decoratedName, wikiPage);
				}
			}
		}

		return wikiPage;
	}

	/**
	 * Returns the wikipages with the given project and names (only for internal purpose)
	 *
	 * @param user
	 * @param projectId
	 * @param pageNames
	 * @return List<WikiPageDto>
	 */
	public List<WikiPageDto> findByUserProjectAndNames(UserDto user, Integer projectId, Collection<String> pageNames) {
		List<WikiPageDto> found = Collections.emptyList();

		Set<String> names = PersistenceUtils.grabNames(pageNames);

		if (names != null && !names.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(user);
			found = new ArrayList<WikiPageDto>(names.size());

			for (Iterator<String> nameIterator = names.iterator(); nameIterator.hasNext();) {
				String decorated = CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, nameIterator.next());

				WikiPageDto page = cache.getResource(decorated, WikiPageDto.class);
				if (page != null) {
					found.add(page);
					// Names answered from the cache, whether hit or remembered miss, are removed
					// from the set before the database query, so only unknown names are loaded.
					nameIterator.remove();	// found, not need to load for this name
				} else if (cache.hasResource(decorated)) {
					nameIterator.remove();  // already tried to look up this, no need to check again
				}
			}

			if (!names.isEmpty()) {
				List<WikiPageDto> resolved = null;

				if (projectId == null) {
					resolved = findPersonalPagesByUserAndName(user, names);
				} else {
					resolved = findByProjectAndNames(user, projectId, names);
				}

				// take advantage and feed the decorated page names into the cache
				if (resolved != null && !resolved.isEmpty()) {
					for (WikiPageDto page : resolved) {
						found.add(page);
						// Removing the resolved name leaves only the misses in the set for the
						// negative caching below.
						names.remove(page.getName());	// resolved, no need to load it again
						cache.addResource(CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, page.getName()), page);
					}
				}

				// missed
				if (!names.isEmpty()) {
					// these pages will be loaded from DB, but remember these are not there
					for (String pageName : names) {
						// A null value records the name as known to be absent, so hasResource
						// returns true for it on the next lookup.
						cache.addResource(CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, pageName), null);
					}
				}

				// The set comes from grabNames and is cleared once its names have been dealt with.
				names.clear();
			}
		}

		return found;
	}

	/**
	 * Returns the user's wikipage with the given wiki page name
	 *
	 * @param user
	 * @param ownerId
	 * @param wikiPageName
	 * @return WikiPageDto the user's wikipage with the given wiki page name
	 */
	public WikiPageDto findByUserAndName(UserDto user, Integer ownerId, String wikiPageName) {
		List<WikiPageDto> found = findByUserAndNames(user, ownerId, PersistenceUtils.createSingleItemList(wikiPageName));
		return found != null && !found.isEmpty() ? found.get(0) : null;
	}

	/**
	 * Returns the user's wikipages with the given wiki page names
	 *
	 * @param user
	 * @param ownerId
	 * @param pageNames
	 * @return List<WikiPageDto> the user's wikipages with the given wiki page names
	 */
	public List<WikiPageDto> findByUserAndNames(UserDto user, Integer ownerId, Collection<String> pageNames) {
		if (ownerId == null || pageNames == null || pageNames.isEmpty()) return Collections.emptyList();

		return narrow(artifactManager.findByOwnerAndProjectAndNameAndType(user, ownerId, null, pageNames, USER_WIKIPAGE));
	}

	/**
	 * Returns the wikipage with the given project and name
	 *
	 * @param user
	 * @param projectId
	 * @param wikiPageName
	 * @return WikiPageDto the wikipage with the given project and name
	 */
	public WikiPageDto findByProjectAndName(UserDto user, Integer projectId, String wikiPageName) {
		List<WikiPageDto> found = findByProjectAndNames(user, projectId, PersistenceUtils.createSingleItemList(wikiPageName));
		return found.size() > 0 ? found.get(0) : null;
	}

	/**
	 * Returns the wikipages with the given project and names
	 *
	 * @param user
	 * @param projectId
	 * @param pageNames
	 * @return List<WikiPageDto> the wikipages with the given project and names
	 */
	public List<WikiPageDto> findByProjectAndNames(UserDto user, Integer projectId, Collection<String> pageNames) {
		return narrow(
			artifactManager.findByProjectAndNameAndType(
				user,
				projectId,
				pageNames,
				projectId != null ? PROJECT_WIKIPAGE : USER_WIKIPAGE
			)
		);
	}

	/**
	 * Returns the top level wikipages belongs to the given project
	 *
	 * @param user
	 * @param projectId
	 * @return List<WikiPageDto> the top level wikipages belongs to the given project
	 */
	public List<WikiPageDto> findTopByProject(UserDto user, Integer projectId) {
		return narrow(artifactManager.findTopByProjectAndType(user, projectId, PROJECT_WIKIPAGE));
	}

	/**
	 * Returns the most recent wikipages belongs to the given project sort by the last modification date
	 *
	 * @param user
	 * @param projectId
	 * @param limit
	 * @return List<WikiPageDto> the most recent wikipages belongs to the given project sort by the last modification date
	 */
	public List<WikiPageDto> findMostRecentByProject(UserDto user, Integer projectId, int limit) {
		return narrow(artifactManager.findMostRecentByProjectAndType(user, projectId, PROJECT_WIKIPAGE, limit));
	}

	/**
	 * Returns the wikipages belongs to the parent wikipage
	 *
	 * @param user
	 * @param parentWikiPageId
	 * @return List<WikiPageDto> the wikipages belongs to the parent wikipage
	 */
	public List<WikiPageDto> findByParent(UserDto user, Integer parentWikiPageId) {
		return narrow(artifactManager.findNonRemovedByParent(user, parentWikiPageId));
	}

	/**
	 * Returns the child pages of a wiki page
	 *
	 * @param user
	 * @param parentPage the parent wiki page of the child pages
	 * @return the revisions of the child pages of the given parentPage
	 */
	@SuppressWarnings("unchecked")
	public List<ArtifactRevision<WikiPageDto>> findChildPageRevisions(UserDto user, ReferenceDto<? extends WikiPageDto> parentPage) {
		List<ArtifactRevision<WikiPageDto>> result = Collections.emptyList();

		ArtifactRevision<ArtifactDto> parentRevision = (ArtifactRevision) artifactDao.findRevision(user, parentPage);
		if (parentRevision != null && parentRevision.getDto() instanceof WikiPageDto) {
			// Only children with the same type id as the parent page are collected.
			List<ArtifactRevision<ArtifactDto>> childRevisions = artifactDao.findChildRevisions(user, null, parentRevision, Collections.singletonList(parentRevision.getDto().getTypeId()), null);
			if (childRevisions != null && childRevisions.size() > 0) {
				result = new ArrayList<ArtifactRevision<WikiPageDto>>(childRevisions.size());
				for (ArtifactRevision<ArtifactDto> child : childRevisions) {
					// narrow may give null for a child that is not a wiki page. Such entries are
					// still added here, with a null dto.
					result.add(new ArtifactRevision<WikiPageDto>(narrow(child.getDto()), child.getVersion(), child.getBaseline()));
				}
			}
		}

		return result;
	}

	/**
	 * Returns the revision history of the given wiki page
	 *
	 * @param user
	 * @param wikiPageId
	 * @param page
	 * @return PaginatedDtoList<WikiPageDto> the revisions of the wiki page
	 */
	public PaginatedDtoList<WikiPageDto> getRevisionHistory(UserDto user, Integer wikiPageId, PaginatedDtoList<?> page) {
		return narrow(artifactDao.getRevisionHistory(user, wikiPageId, page));
	}

	/**
	 * Returns the revision history of the given wiki page
	 *
	 * @param user
	 * @param wikiPageId
	 * @return List<WikiPageDto> the revisions of the wiki page
	 */
	public List<WikiPageDto> findHistoryByWikiPage(UserDto user, Integer wikiPageId) {
		PaginatedDtoList<ArtifactDto> page = artifactDao.getRevisionHistory(user, wikiPageId, null);
		// A null history page gives an empty list instead of null.
		return page != null ? narrow(page.getList()) : Collections.EMPTY_LIST;
	}

	// *** Creation of certain wiki pages ***

	/**
	 * Finds or creates a wiki home page for the user, can return null if wiki homepage does not exist and user/project cannot create it
	 *
	 * @param user the user creating the wiki home page
	 * @param otherUser the user, which personal wiki page should be created
	 * @param request the context of the request, if the wiki page template resides in a context expecting ${pageContext}
	 * @return WikiPageDto the wiki home page, can return null if wiki homepage does not exist and user/project cannot create it
	 */
	public WikiPageDto findOrCreateUserHomePage(final UserDto user, final UserDto otherUser, final HttpServletRequest request) {
		// Fast path using the id already held in the session object, then a fresh database read in
		// case another session created the page meanwhile.
		if (otherUser.getWikiHomepageId() != null) {
			return findById(user, otherUser.getWikiHomepageId());
		}

		UserDto check = userDao.findById(otherUser.getId());

		if (check != null && check.getWikiHomepageId() != null) {
			return findById(user, check.getWikiHomepageId());
		}

		// NOTE: not using the global transaction by decorator, because this should run in a distinct transaction
		return doInTransaction(new TransactionCallback<WikiPageDto>() {

			@Override
			public WikiPageDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				String userName = ArtifactManager.normalizedName(otherUser.getName());
				WikiPageDto userHomePage = new WikiPageDto();

				// create home page
				userHomePage.setName(messageSource.getMessage("user.wikipage.name", new Object[] { userName }, "{0}''s Personal Wiki", request.getLocale()));
				userHomePage.setTypeId(USER_WIKIPAGE);
				userHomePage.setOwner(otherUser);

				List<ArtifactDto> existing = artifactDao.findByOwnerAndProjectAndNameAndType(
						null,
						otherUser.getId(),
						null,
						Collections.singletonList(userHomePage.getName()),
						Collections.singletonList(userHomePage.getTypeId())
				);

				// If a page with the same name already exists for this owner it is reused, not
				// duplicated, and only the user reference is set.
				if (existing != null && existing.size() > 0) {
					userHomePage = narrow(existing.get(0));
				} else {
					log.info("Creating wiki homepage for user: " + otherUser);
					VelocityContext context = new VelocityContext();
					context.put("user", otherUser);
					context.put("licenseCode", licenseCode);

					String homepageTemplate = getTemplateContent(request, USER_HOMEPAGE_TEMPLATE_PATH);
					String homepageContent = Common.fixLineEndings(templateRenderer.render(homepageTemplate, context, request.getLocale()), false);

					create(otherUser, userHomePage, homepageContent, request);
				}

				UserDto toUpdate = otherUser;

				// fetch a cloned copy before updating
				if (otherUser.getId() != null) {
					// The update works on a clone of the freshly loaded user, so the cached entity
					// is not changed before the update goes through.
					toUpdate = (UserDto) userDao.findById(otherUser.getId()).clone();
				}

				// only update reference when transaction completed, and this also marks the user for dirty
				toUpdate.setWikiHomepageId(userHomePage.getId());
				userDao.update(toUpdate);

				// update entity for this session
				otherUser.setWikiHomepageId(userHomePage.getId());

				// reload a fresh copy
				return findById(user, userHomePage.getId());
			}
		});
	}

	/**
	 * Finds or creates a wiki home page for a project, can return null if wiki homepage does not exist and user/project cannot create it
	 *
	 * @param user the user creating the project wiki home page
	 * @param project the project, which project wiki page should be created
	 * @param request the context of the request, if the wiki page template resides in a context expecting ${pageContext}
	 * @return WikiPageDto the project wiki home page, can return null if wiki homepage does not exist and user/project cannot create it
	 */
	public WikiPageDto findOrCreateProjectHomePage(UserDto user, ProjectDto project, HttpServletRequest request) {
		return findOrCreateProjectHomePage(user, project, request, null, null);
	}

	/**
	 * Finds or creates a wiki home page for a project, can return null if wiki homepage does not exist and user/project cannot create it
	 *
	 * @param user the user creating the project wiki home page
	 * @param project the project, which project wiki page should be created
	 * @param request the context of the request, if the wiki page template resides in a context expecting ${pageContext}
	 * @param templateProjectId the optional id of the project from which the version categories may be taken
	 * @param selectedtemplateOptions if not null and it has no entry for version categories, then these are taken from the template project, requires templateProjectId
	 * @return WikiPageDto the project wiki home page, can return null if wiki homepage does not exist and user/project cannot create it
	 */
	public WikiPageDto findOrCreateProjectHomePage(final UserDto user, final ProjectDto project, final HttpServletRequest request, final Integer templateProjectId,
			final Map<Integer, Map<Integer, ProjectManager.CopyMode>> selectedtemplateOptions) {
		if (project.getWikiHomepageId() != null) {
			return findById(user, project.getWikiHomepageId());
		}

		ProjectDto check = projectDao.findById(project.getId());

		if (check != null && check.getWikiHomepageId() != null) {
			return findById(user, check.getWikiHomepageId());
		}

		// Anonymous users never trigger creation. They get null when no homepage exists yet.
		if (Acl.isAnonymousUser(user)) {
			return null;
		}

		// NOTE: not using the global transaction by decorator, because this should run in a distinct transaction
		return doInTransaction(new TransactionCallback<WikiPageDto>() {

			@Override
			public WikiPageDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {

				// prefer the project creator over the user and any other admin
				UserDto owner = user;
				List<UserDto> projectAdmins = userDao.findByGroupIdAndRoles(project.getGroupId(), Collections.singletonList("Project Admin"), false);
				if (projectAdmins != null && projectAdmins.size() > 0) {
					// Owner preference: the project creator if they are a Project Admin, else the
					// acting user if they are one, else the first admin. With no admins the acting
					// user stays owner.
					owner = projectAdmins.contains(project.getCreatedBy()) ? project.getCreatedBy() : (projectAdmins.contains(user) ? user : projectAdmins.get(0));
				}

				ProjectDto templateProject = templateProjectId != null ? projectDao.findById(templateProjectId) : null;

				VelocityContext context = new VelocityContext();
				context.put("project", project);
				context.put("user", owner);
				context.put("licenseCode", licenseCode);

				populateVelocityContextForProjectAndTrackerHomepages(context, owner, project, templateProject, selectedtemplateOptions);

				String projName = ArtifactManager.normalizedName(project.getName());
				WikiPageDto wikiHomePage = new WikiPageDto();

				// create home page
				wikiHomePage.setProject(project);
				wikiHomePage.setName(messageSource.getMessage("project.wikiHomepage.name", new Object[] { projName }, "Welcome to {0}", request.getLocale()));
				wikiHomePage.setTypeId(PROJECT_WIKIPAGE);
				wikiHomePage.setOwner(owner);

				List<ArtifactDto> existing = artifactDao.findByProjectAndNameAndType(null, project.getId(), Collections.singletonList(wikiHomePage.getName()), Collections
						.singletonList(wikiHomePage.getTypeId()));

				if (existing != null && existing.size() > 0) {
					// An existing page is cloned so that the setProject call further down does not
					// change a shared instance.
					wikiHomePage = (WikiPageDto) narrow(existing.get(0)).clone();
				} else {
					log.info("Creating wiki homepage for project: " + project);

					WikiPageDto navigationBarPage = new WikiPageDto();
					navigationBarPage.setProject(project);
					navigationBarPage.setName(messageSource.getMessage("project.wikiNavBar.name", new Object[] { projName }, "Navigation Bar for {0}", request.getLocale()));
					navigationBarPage.setTypeId(PROJECT_NAVIGATIONBAR_WIKIPAGE);
					navigationBarPage.setOwner(owner);

					// The navigation bar is looked up or created before the homepage, because the
					// homepage's generic reference id must point to the navigation bar's id.
					existing = artifactDao.findByProjectAndNameAndType(null, project.getId(), Collections.singletonList(navigationBarPage.getName()),
							Collections.singletonList(navigationBarPage.getTypeId()));

					if (existing != null && existing.size() > 0) {
						navigationBarPage = narrow(existing.get(0));
					} else {
						String navbarTemplate = getTemplateContent(request, PROJECT_NAVIGATIONBAR_TEMPLATE_PATH);
						String navbarContent = Common.fixLineEndings(templateRenderer.render(navbarTemplate, context, request.getLocale()), false);

						create(owner, navigationBarPage, navbarContent, request);
					}

					wikiHomePage.setGenericReferenceId(navigationBarPage.getId());

					String wikiHomePageTemplate = getTemplateContent(request, PROJECT_WIKI_HOMEPAGE_TEMPLATE_PATH);
					String wikiHomePageContent = Common.fixLineEndings(templateRenderer.render(wikiHomePageTemplate, context, request.getLocale()), false);

					create(owner, wikiHomePage, wikiHomePageContent, request);
				}

				ProjectDto toUpdate = project;

				// fetch a cloned copy before updating
				if (project.getId() != null) {
					toUpdate = (ProjectDto) projectDao.findById(project.getId()).clone();
				}

				// only update reference when transaction completed, and this also marks the project for dirty
				toUpdate.setWikiHomepageId(wikiHomePage.getId());
				projectDao.update(toUpdate);

				// link the page to the updated project
				wikiHomePage.setProject(toUpdate);

				// update entity for this session
				if (!(project instanceof ReadOnlyDto)) {
					project.setWikiHomepageId(wikiHomePage.getId());
				}

				// copy even the permissions from the template home page and navbar (if possible)
				if (templateProject != null) {
					WikiPageDto templateHomePage = (WikiPageDto) artifactManager.findById(owner, templateProject.getWikiHomepageId());

					if (templateHomePage != null) {
						// The Acl calls use group type 5 for wiki page permission groups.
						// Permissions are copied from template to new page: the homepage first,
						// then the navigation bar found through the template homepage's reference
						// id.
						GroupDto homePageGroup = Acl.findGroup(wikiHomePage.getId().intValue(), 5);
						GroupDto templateHomePageGroup = Acl.findGroup(templateHomePage.getId().intValue(), 5);

						Acl.copyPermissions(templateHomePageGroup, homePageGroup);

						// The null check on templateHomePage here is always true, since this line
						// is inside the non-null branch.
						WikiPageDto templateNavBar = templateHomePage != null ? (WikiPageDto) artifactManager.findById(owner, templateHomePage.getGenericReferenceId()) : null;

						if (templateNavBar != null) {
							GroupDto navBarGroup = Acl.findGroup(wikiHomePage.getGenericReferenceId().intValue(), 5);
							GroupDto templateNavBarGroup = Acl.findGroup(templateNavBar.getId().intValue(), 5);

							Acl.copyPermissions(templateNavBarGroup, navBarGroup);
						} else {
							log.warn("Cannot copy permissions for navbar: template navbar not found.");
						}
					} else {
						log.warn("Cannot copy permissions for wiki homepage: template homepage not found.");
					}
				} else if (templateProjectId != null) {
					log.warn("Cannot copy permissions for default wiki pages: template project not found.");
				}

				// reload a fresh copy
				return findById(user, wikiHomePage.getId());
			}
		});
	}

	/**
	 * Finds or creates a tracker home page for a project, can return null if the trackers homepage does not exist and user/project cannot create it
	 *
	 * @param user the user creating the tracker home page
	 * @param project the project, which tracker home page should be created
	 * @param request the context of the request, if the wiki page template resides in a context expecting ${pageContext}
	 * @return WikiPageDto the tracker wiki home page, can return null if the trackers homepage does not exist and user/project cannot create it
	 */
	public WikiPageDto findOrCreateTrackerHomePage(UserDto user, ProjectDto project, HttpServletRequest request) {
		return findOrCreateTrackerHomePage(user, project, request, null, null);
	}

	/**
	 * Finds or creates a tracker home page for a project, can return null if the trackers homepage does not exist and user/project cannot create it
	 *
	 * @param user the user creating the tracker home page
	 * @param project the project, which tracker home page should be created
	 * @param request the context of the request, if the wiki page template resides in a context expecting ${pageContext}
	 * @param templateProjectId the optional id of the project, which permissions and version categories may be taken over
	 * @param selectedtemplateOptions if not null and it has no entry for version categories, then these are taken from the template project, requires templateProjectId
	 * @return WikiPageDto the tracker wiki home page, can return null if the trackers homepage does not exist and user/project cannot create it
	 */
	public WikiPageDto findOrCreateTrackerHomePage(final UserDto user, final ProjectDto project, final HttpServletRequest request, final Integer templateProjectId,
			final Map<Integer, Map<Integer, ProjectManager.CopyMode>> selectedtemplateOptions) {
		if (project.getTrackerHomepageId() != null) {
			return findById(user, project.getTrackerHomepageId());
		}

		ProjectDto check = projectDao.findById(project.getId());

		if (check != null && check.getTrackerHomepageId() != null) {
			return findById(user, check.getTrackerHomepageId());
		}

		// NOTE: not using the global transaction by decorator, because this should run in a distinct transaction
		return doInTransaction(new TransactionCallback<WikiPageDto>() {

			@Override
			public WikiPageDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				// prefer the project creator over the user and any other admin
				UserDto owner = user;
				List<UserDto> projectAdmins = userDao.findByGroupIdAndRoles(project.getGroupId(), Collections.singletonList("Project Admin"), false);
				if (projectAdmins != null && projectAdmins.size() > 0) {
					owner = projectAdmins.contains(project.getCreatedBy()) ? project.getCreatedBy() : (projectAdmins.contains(user) ? user : projectAdmins.get(0));
				}
				ProjectDto templateProject = templateProjectId != null ? projectDao.findById(templateProjectId) : null;
				String projName = ArtifactManager.normalizedName(project.getName());
				WikiPageDto trackerHomePage = new WikiPageDto();

				// create home page
				trackerHomePage.setProject(project);
				trackerHomePage.setName(messageSource.getMessage("project.trackerPage.name", new Object[] { projName }, "Trackers of {0}", request.getLocale()));
				trackerHomePage.setTypeId(TRACKER_WIKIPAGE);
				trackerHomePage.setOwner(owner);

				List<ArtifactDto> existing = artifactDao.findByProjectAndNameAndType(null, project.getId(), Collections.singletonList(trackerHomePage.getName()), Collections
						.singletonList(trackerHomePage.getTypeId()));

				if (existing != null && existing.size() > 0) {
					trackerHomePage = (WikiPageDto) narrow(existing.get(0)).clone();
				} else {
					log.info("Creating tracker homepage for project: " + project);

					VelocityContext context = new VelocityContext();

					context.put("project", project);
					context.put("user", owner);
					context.put("licenseCode", licenseCode);

					// Unlike the project homepage, the template context is built only when a new
					// page has to be rendered.
					populateVelocityContextForProjectAndTrackerHomepages(context, owner, project, templateProject, selectedtemplateOptions);

					String trackerHomePageTemplate = getTemplateContent(request, PROJECT_TRACKERS_HOMEPAGE_TEMPLATE_PATH);
					String trackerHomePageContent = Common.fixLineEndings(templateRenderer.render(trackerHomePageTemplate, context, request.getLocale()), false);

					create(owner, trackerHomePage, trackerHomePageContent, request);
				}

				ProjectDto toUpdate = project;

				// fetch a cloned copy before updating
				if (project.getId() != null) {
					toUpdate = (ProjectDto) projectDao.findById(project.getId()).clone();
				}

				// only update reference when transaction completed, and this also marks the project for dirty
				toUpdate.setTrackerHomepageId(trackerHomePage.getId());
				projectDao.update(toUpdate);

				// link the page to the updated project
				trackerHomePage.setProject(toUpdate);

				// update entity for this session
				if (!(project instanceof ReadOnlyDto)) {
					project.setTrackerHomepageId(trackerHomePage.getId());
				}

				// copy even the permissions from the template document (if possible)
				if (templateProject != null) {
					WikiPageDto templateTrackerHomePage = (WikiPageDto) artifactManager.findById(owner, templateProject.getTrackerHomepageId());

					if (templateTrackerHomePage != null) {
						GroupDto trackerHomePageGroup = Acl.findGroup(trackerHomePage.getId().intValue(), 5);
						GroupDto templateTrackerHomePageGroup = Acl.findGroup(templateTrackerHomePage.getId().intValue(), 5);

						Acl.copyPermissions(templateTrackerHomePageGroup, trackerHomePageGroup);
					} else {
						// Failures in this method are logged at debug level, while the project
						// homepage variant logs them as warnings.
						log.debug("Cannot copy permissions for tracker homepage: template tracker homepage not found.");
					}
				} else if (templateProjectId != null) {
					log.debug("Cannot copy permissions for default wiki pages: template project not found.");
				}

				// reload a fresh copy
				return findById(user, trackerHomePage.getId());
			}
		});
	}

	public WikiPageDto findTrackerPageByName(final UserDto user, final Integer projectId, final String name) {
		WikiPageDto page = null;

		if (projectId != null && name != null) {
			List<ArtifactDto> found = artifactManager.findByProjectAndNameAndType(user, projectId, Collections.singletonList(name), TRACKER_WIKIPAGE);
			if (found != null && found.size() > 0) {
				page = narrow(found.get(0));
			}
		}

		return page;
	}

	/**
	 * Populates a VelocityContext for rendering the project and tracker home pages
	 * @param context
	 * @param user
	 * @param project
	 * @param templateProject
	 * @param selectedtemplateOptions if not null and it has no entry for version categories, then these are taken from the template project
	 */
	private void populateVelocityContextForProjectAndTrackerHomepages(VelocityContext context, UserDto user, ProjectDto project, ProjectDto templateProject,
			Map<Integer, Map<Integer, ProjectManager.CopyMode>> selectedtemplateOptions) {

		// prepopulate trackers
		Map<Integer, List<TrackerDto>> trackersByType = trackerManager.findByProjectGroupedByType(user, project, null);
		// A type with no trackers puts null into the context, which templates must tolerate.
		context.put("bugTrackers", trackersByType.get(TrackerTypeDto.DefaultTypes.BUG.getId()));
		context.put("changeTrackers", trackersByType.get(TrackerTypeDto.DefaultTypes.CHANGE.getId()));
		context.put("requirementTrackers", trackersByType.get(TrackerTypeDto.DefaultTypes.REQUIREMENT.getId()));
		context.put("taskTrackers", trackersByType.get(TrackerTypeDto.DefaultTypes.TASK.getId()));
		context.put("testTrackers", trackersByType.get(TrackerTypeDto.DefaultTypes.TEST.getId()));

		// take the version categories from the template project or need to be copied?
		boolean versionCategoriesReferencedFromTemplate = (selectedtemplateOptions != null) && (selectedtemplateOptions.get(50) == null);

		if ((templateProject != null) && versionCategoriesReferencedFromTemplate) {
			Map<Integer, List<TrackerDto>> templateTrackersByType = trackerManager.findByProjectGroupedByType(user, templateProject, null);
			context.put("versionCategories", templateTrackersByType.get(TrackerTypeDto.DefaultTypes.VERSION.getId()));
		} else {
			context.put("versionCategories", trackersByType.get(TrackerTypeDto.DefaultTypes.VERSION.getId()));
		}
	}

	/**
	 * Copies the project wiki pages home page
	 *
	 * @param user
	 * @param project the project, which wiki pages should be copied
	 * @param request the context of the request, if the wiki page template resides in a context expecting ${pageContext}
	 * @param templateProjectId the optional id of the project, which project wiki page should be taken as a template, use default template if templateProjectId is null
	 * @return WikiPageDto the project wiki home page, null if the project is missing
	 * @throw AccessRightsException
	 */
	public WikiPageDto copyProjectHomepage(UserDto user, ProjectDto project, HttpServletRequest request,
			Integer templateProjectId) throws AccessRightsException {
		if (project == null || project.getId() == null) return null;

		WikiPageDto projectHomePage = null;

		// Copying from the project itself is skipped, which leaves the default homepage path.
		if (templateProjectId != null && !project.getId().equals(templateProjectId)) {
			WikiPageDto templateHomePage = null;
			ProjectDto templateProject = projectDao.findById(user, templateProjectId);

			if (templateProject != null &&
			    (templateHomePage = findById(user, templateProject.getWikiHomepageId())) != null) {
				Map<WikiPageDto, WikiPageDto> copied = copy(user, request, Collections.singletonList(ReferenceDto.of(templateHomePage)), new WikiPageDto(project, PROJECT_WIKIPAGE), false);

				projectHomePage = copied.get(templateHomePage);

				if (projectHomePage != null) {
					WikiPageDto projectNavBar = null;
					WikiPageDto templateNavBar = findById(user, templateHomePage.getGenericReferenceId());

					if (templateNavBar != null) {
						projectNavBar = new WikiPageDto(project, PROJECT_NAVIGATIONBAR_WIKIPAGE);
						// The earlier copy map is passed as refMap so references inside the copied
						// navigation bar are rewritten to the new homepage copies.
						projectNavBar = copy(user, request, Collections.singletonList(ReferenceDto.of(templateNavBar)), projectNavBar, false, copied).get(templateNavBar);

						if (projectNavBar != null) {
							// Every copied homepage page is pointed at the new navigation bar and
							// persisted in one batch.
							for (WikiPageDto page : copied.values()) {
								page.setGenericReferenceId(projectNavBar.getId());
							}
							artifactDao.updateGenericReferenceIds(copied.values());
						}
					}

					project.setWikiHomepageId(projectHomePage.getId());
					projectDao.update(project);
				}
			}
		}

		// Falls back to the default template when there is no usable template homepage, or when
		// the copy produced nothing.
		if (projectHomePage == null) {
			projectHomePage = findOrCreateProjectHomePage(user, project, request);
		}

		return projectHomePage;
	}

	/**
	 * Copies the project trackers home page
	 *
	 * @param user
	 * @param project the project, which trackers home page should be copied
	 * @param request the context of the request, if the wiki page template resides in a context expecting ${pageContext}
	 * @param templateProjectId
	 * @return WikiPageDto the project tracker home page, can return null if the template has no trackers homepage
	 * @throw AccessRightsException
	 */
	public WikiPageDto copyTrackerHomepage(UserDto user, ProjectDto project, HttpServletRequest request,
			Integer templateProjectId) throws AccessRightsException {
		WikiPageDto trackerHomepage = null;
		// Unlike copyProjectHomepage this has no null guard for project or templateProjectId, and
		// on failure it returns null without creating a default page.
		ProjectDto templateProject = projectDao.findById(user, templateProjectId);

		if (templateProject != null) {
			WikiPageDto templateTrackerHomepage = findById(user, templateProject.getTrackerHomepageId());

			if (templateTrackerHomepage != null) {
				Map<WikiPageDto, WikiPageDto> copied = copy(user, request, Collections.singletonList(ReferenceDto.of(templateTrackerHomepage)),
						new WikiPageDto(project, TRACKER_WIKIPAGE), false);

				trackerHomepage = copied.get(templateTrackerHomepage);
			}
		}

		if (trackerHomepage != null) {
			project.setTrackerHomepageId(trackerHomepage.getId());
			projectDao.update(project);
		}

		return trackerHomepage;
	}

	// loads the persisted destination (or an empty one) and checks it via the artifact manager
	protected WikiPageDto checkDestination(UserDto user, WikiPageDto destination) throws AccessRightsException {
		// A null destination becomes an empty page, which means top level. A destination with an
		// id is replaced by its persisted state before checking.
		if (destination == null) {
			destination = new WikiPageDto();
		} else if (destination.getId() != null) {
			destination = findById(user, destination.getId());
		}
		artifactManager.checkDestination(user, destination);
		return destination;
	}

	/**
	 * Checks if the pages can be pasted into the destination.
	 *
	 * @param user
	 * @param pages
	 * @param destination
	 * @param isCopy
	 * @return artifacts that cannot be copied/moved to the new destination (includes children)
	 */
	public Map<WikiPageDto, WikiPageDto> checkPaste(UserDto user, Collection<? extends ReferenceDto<WikiPageDto>> pages, WikiPageDto destination, boolean isCopy)
			throws AccessRightsException {
		Map<WikiPageDto, WikiPageDto> conflicts = Collections.emptyMap();

		// The type mapping is taken from the caller's destination object before it is replaced by
		// the reloaded one.
		Map<Integer, Integer> mapping = getTypeMapping(destination);

		destination = checkDestination(user, destination);

		ProjectDto project = destination.getProject();
		// Only a persisted destination serves as parent. An id-less one means top level of the
		// project, or the user's personal space when there is no project.
		WikiPageDto parent = destination.getId() != null ? destination : null;

		List<ArtifactRevision<ArtifactDto>> sources = artifactManager.getAllArtifactsToCopyOrMove(user, pages, mapping, project, parent, isCopy, null);
		if (sources != null && !sources.isEmpty()) {
			Integer projId = project != null ? project.getId() : null;
			List<WikiPageDto> existing = findByUserProjectAndNames(user, projId, PersistenceUtils.grabNames(sources));
			if (existing != null && !existing.isEmpty()) {
				// Conflicts are matched by name within the destination's project or personal
				// space. The key is the source page and the value is the existing page it would
				// clash with.
				Map<String, WikiPageDto> existingByName = NamedDto.createLookupMap(existing);
				conflicts = new LinkedHashMap<WikiPageDto, WikiPageDto>(existing.size());

				for (ArtifactRevision<ArtifactDto> source : sources) {
					if (source.getDto() instanceof WikiPageDto) {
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

	/**
	 * Copies one or more wiki pages to the targetProject/parentWikiPage assigned to the given user.
	 *
	 * @param user
	 * @param request
	 * @param pages
	 * @param destination
	 * @param overwrite
	 * @return the originals mapped to their copies
	 * @throws AccessRightsException
	 *             if the user has no right to do this
	 */
	public Map<WikiPageDto, WikiPageDto> copy(UserDto user, HttpServletRequest request, Collection<? extends ReferenceDto<WikiPageDto>> pages, WikiPageDto destination,
			boolean overwrite) throws AccessRightsException {
		return copy(user, request, pages, destination, overwrite, null);
	}

	/**
	 * Copies one or more wiki pages to the targetProject/parentWikiPage assigned to the given user.
	 *
	 * @param user
	 * @param request
	 * @param pages
	 * @param destination
	 * @param overwrite
	 * @param refMap
	 *            an existing map of where to do the FK references
	 * @return the originals mapped to their copies
	 * @throws AccessRightsException
	 *             if the user has no right to do this
	 */
	public Map<WikiPageDto, WikiPageDto> copy(UserDto user, HttpServletRequest request, Collection<? extends ReferenceDto<WikiPageDto>> pages, WikiPageDto destination,
			boolean overwrite, Map<WikiPageDto, WikiPageDto> refMap) throws AccessRightsException {
		Map<WikiPageDto, WikiPageDto> result = Collections.emptyMap();
		if (pages != null && !pages.isEmpty() && destination != null) {
			Map<Integer, Integer> mapping = getTypeMapping(destination);
			result = narrow(artifactManager.copy(user, request, pages, destination, overwrite, mapping, refMap));
			// All copied or moved pages take the destination's navigation bar reference id, which
			// can be null for a top-level destination.
			redirectNavigationBar(result.values(), destination);
		}
		return result;
	}

	/**
	 * Moves one or more wiki pages to the targetProject/parentWikiPage assigned to the given user.
	 *
	 * @param user
	 * @param pages
	 * @param destination
	 * @param overwrite
	 * @return the originals mapped to their moved versions
	 * @throws AccessRightsException
	 *             if the user has no right to do this
	 */
	public Map<WikiPageDto, WikiPageDto> move(UserDto user, Collection<? extends ReferenceDto<WikiPageDto>> pages, WikiPageDto destination,
			boolean overwrite) throws AccessRightsException {
		Map<WikiPageDto, WikiPageDto> result = Collections.emptyMap();
		if (pages != null && !pages.isEmpty() && destination != null) {
			Map<Integer, Integer> mapping = getTypeMapping(destination);
			result = narrow(artifactManager.move(user, pages, destination, overwrite, mapping));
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

	/**
	 * Returns a map of wikipage type mapping
	 * All wikipage types could be mapped to the given destination wikipage's type
	 *
	 * @param destination the destination wikipage
	 * @return Map wikipage type mapping. All wikipage types could be mapped to the given destination wikipage's type
	 */
	protected Map<Integer, Integer> getTypeMapping(WikiPageDto destination) {
		Map<Integer, Integer> mapping = null;

		if (destination != null) {
			Integer toType = null;

			// Every known wiki type maps to a single target type. For example a user page (8)
			// pasted under a project navigation bar page becomes 7, and any page pasted into a
			// project wiki page becomes 6.
			if (destination.getProject() != null && destination.getProject().getId() != null) {
				if (PROJECT_NAVIGATIONBAR_WIKIPAGE.equals(destination.getTypeId())) {
					toType = PROJECT_NAVIGATIONBAR_WIKIPAGE;
				} else if (TRACKER_WIKIPAGE.equals(destination.getTypeId())) {
					toType = TRACKER_WIKIPAGE;
				} else {
					toType = PROJECT_WIKIPAGE;
				}
			} else {
				// A destination without a project gives personal pages.
				toType = USER_WIKIPAGE;
			}

			// Returns null for a null destination, which callers here never pass in.
			mapping = new HashMap<Integer, Integer>(WIKIPAGE_TYPES.size());

			for (Integer fromType : WIKIPAGE_TYPES) {
				mapping.put(fromType, toType);
			}
		}

		return mapping;
	}

	protected String getProductSpecificPageContent(UserDto user, String templateName) {
		String content = licenseCode != null ? licenseCode.getProductLicense(user).getString(templateName) : null;

		// Missing license content becomes an empty string after normalization, never null.
		content = fixCrlLfPageContent(content);

		return content;
	}

	public String fixCrlLfPageContent(final String content) {
		// Replace all CR LF and single CR/LF with CR LF.
		return content == null ? "" : content.replaceAll("\r\n|\n|\r", "\r\n");
	}

	// *** Change ***

	public void remove(UserDto user, Integer wikiPageId, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		WikiPageDto wikiPage = findById(user, wikiPageId);

		if (wikiPage != null) {
			// Same as delete: children are lifted to the parent first, then the page is removed.
			artifactManager.moveChildren(user, wikiPage.getParent() == null ? null : wikiPage.getParent().getId(), wikiPage.getId());
			artifactManager.remove(user, Collections.singletonList(wikiPage), request);
		}
	}

	// *** Content access ***

	/**
	 * Returns the file content of a wiki page.
	 *
	 * @param user
	 * @param wikiPage
	 * @return the script of the given wiki page
	 */
	public String download(UserDto user, WikiPageDto wikiPage, ActionData actionData) {
		return download(user, new VersionReferenceDto<WikiPageDto>(wikiPage, null), actionData);
	}

	/**
	 * Returns the file content of a wiki page revision.
	 *
	 * @param user
	 * @param wikiPage
	 * @param revision
	 * @return the script of the given wiki page
	 */
	public String download(UserDto user, WikiPageDto wikiPage, Integer revision, ActionData actionData) {
		return download(user, new VersionReferenceDto<WikiPageDto>(wikiPage, revision), actionData);
	}

	public String download(UserDto user, VersionReferenceDto<? extends WikiPageDto> pageRevision, ActionData actionData) {
		String markup = null;

		try {
			BinaryStreamDto content = artifactManager.getContent(user, pageRevision, actionData);
			// Returns null when there is no content or reading fails. IO errors are logged, not
			// thrown.
			if (content != null && content.getInputStream() != null) {
				markup = Common.readFileToString(content.getInputStream(), WIKI_CONTENT_ENCODING);
			}
		} catch (IOException ex) {
			log.error("download(" + pageRevision + ") failed", ex);
		}

		return markup;
	}

	public void fixPageNameReferences() {
		int pages = 0;
		int fixes = 0;
		List<ProjectDto> projects = projectDao.findAll();

		for (ProjectDto project : projects) {
			log.info("Fixing wiki page name links in project " + project);
			List<UserDto> projectAdmins = userManager.findProjectAdminsByProjectId(project.getId());
			// Projects with no admin are skipped, since the admin is used as the acting user for
			// reading and saving.
			if (projectAdmins.isEmpty()) {
				log.error("No administrators in project " + project);
				continue;
			}
			UserDto projectAdmin = projectAdmins.get(0);
			List<ArtifactDto> wikiPages = artifactDao.findByProjectAndType(projectAdmin, project.getId(), PROJECT_WIKIPAGE);
			pages += wikiPages.size();
			for (ArtifactDto artifact : wikiPages) {
				WikiPageDto wikiPage = narrow(artifact);
				log.info("Fixing wiki page name links in wiki page " + wikiPage);
				try {
					String text = download(projectAdmin, wikiPage, null);

					// A mock request is used because this runs outside any web request.
					WikiContext wikiContext = new CodeBeamerWikiContext(MockObjectFactory.createHttpServletRequest(), project,
							wikiPage, projectAdmin);
					PageNameReferenceToPageIdReferenceConverterHook pageNameReferenceToPageIdReferenceConverterHook = new PageNameReferenceToPageIdReferenceConverterHook(true);

					CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new StringReader(text));
					parser.addLocalLinkHook(pageNameReferenceToPageIdReferenceConverterHook);
					// References are not resolved during parsing. The hook only collects
					// name-to-id rewrites as markup changes.
					parser.setResolveReferences(false);
					parser.parse();

					Set<MarkupChange> markupChanges = pageNameReferenceToPageIdReferenceConverterHook.getChanges();
					if (!markupChanges.isEmpty()) {
						log.info("Making " + markupChanges.size() + " fixes in " + wikiPage);
						for (MarkupChange change : markupChanges) {
							log.info(change);
						}
						fixes += markupChanges.size();

						text = WikiHookUtils.applyMarkupChanges(text, markupChanges);

						// The page is cloned before the comment is set, so the listed dto is not
						// changed. Saving with events off keeps this bulk fix from sending
						// notifications.
						wikiPage = (WikiPageDto) wikiPage.clone();
						wikiPage.setComment(markupChanges.size() + " fixes in broken links");
						update(projectAdmin, wikiPage, text, null, false);
					}
				} catch (Exception ex) {
					log.error("Unable to fix wiki page " + wikiPage, ex);
				}
			}
		}

		log.info("Wiki page name link fixing completed: " + fixes + " fixes made in " + pages + " pages");
	}

	/**
	 * Gets a relative reference from this artifact
	 *
	 * @param user
	 * @param refObj
	 *            the object this path should be relative to
	 * @param relativePath
	 *            the path to the item (format: Page/subdirectory/subsubdirectory/file.ext)
	 * @param version
	 *            the version to refer to (null refers to the latest)
	 * @return the version reference to the given page resource
	 */
	public VersionReferenceDto<ArtifactDto> getRelativeReference(UserDto user, ReferableDto refObj, String relativePath, Integer version) {
		if (refObj instanceof ReferenceDto) {
			ReferenceDto<? extends ReferableDto> ref = (ReferenceDto) refObj;
			return new RelativeReference<ArtifactDto>(user, ref.getTypeId(), ref.getId(), relativePath, version);
		} else {
			return new RelativeReference<ArtifactDto>(user, refObj, relativePath, version);
		}
	}

	/**
	 * A special reference format that resolves an relative path to the original object that contained this attachment
	 */
	public class RelativeReference<T extends ReferableDto> extends VersionReferenceDto<T> {
		private UserDto user;
		private String path;

		/**
		 * @param user
		 * @param refObj
		 *            the object this path should be relative to
		 * @param relativePath
		 *            the path to the item (format: Page/subdirectory/subsubdirectory/file.ext)
		 * @param version
		 *            the version to refer to (null refers to the latest)
		 */
		public RelativeReference(UserDto user, ReferableDto refObj, String relativePath, Integer version) {
			this(user, GroupTypeClassUtils.objectToGroupType(refObj), refObj instanceof IdentifiableDto ? ((IdentifiableDto) refObj).getId() : null, relativePath,
					version);
		}

		/**
		 * @param user
		 * @param typeId
		 * @param objId
		 * @param path
		 * @param version
		 */
		public RelativeReference(UserDto user, Integer typeId, Integer objId, String path, Integer version) {
			super(typeId, objId, version);

			this.user = user;
			this.path = path;
		}

		/**
		 * If you retrieve this entity from a page context, then it will automatically aim for the matching resource in that context
		 *
		 * @see com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto#setDto(com.oblavel.codebeamer.persistence.dto.base.ReferableDto)
		 */
		@Override
		public void setDto(ReferableDto dto) {
			// Resolution order for a relative path: cached result, then the baseline directory of
			// the current page context, then a tracker item attachment (tracker items stop here),
			// then an artifact under the root, and finally "Page/resource" addressed from the
			// root's project or owner. The result, including null, is cached under the decorated
			// path, so a failed lookup is not retried for the same user, root and path.
			if (dto instanceof IdentifiableDto && path != null) {
				IdentifiableDto root = (IdentifiableDto) dto;

				EntityCache cache = EntityCache.getInstance(user);
				String decoratedPath = CodeBeamerUtils.decoratePageName(user.getId(), root.getId(), path);

				// The cache key combines the user id, the root id and the path, so the same
				// relative path under two different roots resolves independently.
				if ((dto = cache.getResource(decoratedPath, ReferableDto.class)) == null) {
					if ((dto = resolveBaselineItem(root, path)) == null) {
						if (root instanceof TrackerItemDto) {
							dto = resolveTrackerItemAttachment((TrackerItemDto) root, path);
						} else if ((dto = resolveChildArtifact(root, path)) == null) {
							dto = resolvePageArtifact(root);
						}
					}

					// A null result is cached as well, which marks the path as already tried for
					// this user and root.
					cache.addResource(decoratedPath, dto);
				}
			}

			// When the path is null or the dto is not identifiable, the given dto is kept
			// unchanged.
			super.setDto((T) dto);
		}

		/**
		 * Resolves the resource in the baseline context, not by delegating your call to the DAO
		 *
		 * @param root
		 * @param relativePath
		 * @return the baseline artifact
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
					// The cast assumes that a page context holding a tracker item root is a
					// Baseline.
					Integer revision = ((Baseline) baseline).getItemRevision(trackerItem.getId());

					if (revision != null) {
						String name = relativePath;

						// For tracker items the first path segment names the attachment and the
						// rest, possibly null, is resolved inside it. For example
						// "file.zip/docs/a.txt" gives attachment "file.zip" and path "docs/a.txt".
						int sepIdx = relativePath.indexOf('/');
						if (sepIdx != -1) {
							name = relativePath.substring(0, sepIdx);
							relativePath = StringUtils.trimToNull(relativePath.substring(sepIdx + 1));
						}

						if (!revision.equals(trackerItem.getVersion())) {
							log.warn("Expected to find " + trackerItem + " restored to baseline=" + baseline + ", revision=" + revision + ", but was " + trackerItem.getVersion());
						}

						ArtifactDto attachment = resolveTrackerItemAttachment(trackerItem, name);
						if (attachment != null) {
							start = baseline.getNode(attachment);
						}
					}
				} else {
					start = baseline.getNode(root);
				}

				if (start != null) {
					Directory.Node node = start.resolve(relativePath, Boolean.FALSE);
					if (node != null) {
						// The revision is fetched as of the baseline root, not the latest one.
						ArtifactRevision<ArtifactDto> resolved = (ArtifactRevision) artifactDao.findRevision(node.getId(), baseline.getRoot().getId());
						if (resolved != null) {
							return resolved.getDto();
						}
					}
				}
			}

			return null;
		}

		/**
		 * Resolve the relative path to an attached artifact
		 *
		 * @param root
		 * @param relativePath
		 * @return the artifact
		 */
		protected ArtifactDto resolveChildArtifact(IdentifiableDto root, String relativePath) {
			ArtifactDto artifact = null;

			String directory = null;
			String filename = relativePath;

			// The last "/" splits directory and file. For example "a/b/c.txt" gives directory
			// "a/b" and file "c.txt"; with no slash the directory is null.
			if (relativePath.indexOf("/") != -1) {
				directory = StringUtils.substringBeforeLast(relativePath, "/");
				filename = StringUtils.substringAfterLast(relativePath, "/");
			}

			if (root instanceof ProjectDto) {
				ArtifactRevision<ArtifactDto> found = artifactDao.findRevision(user, root.getId(), directory, filename, null);

				if (found != null) {
					artifact = found.getDto();
				}
			} else if (root instanceof UserDto) {
				ArtifactRevision<ArtifactDto> found = artifactDao.findRevision(user, null, directory, filename, ArtifactDaoImpl.USER_WIKIS);

				if (found != null) {
					artifact = found.getDto();
				}
			} else {
				Directory context = artifactDao.getDirectory(root);

				if (context != null) {
					Directory.Node node = context.getNode(root);

					if (node != null) {
						node = node.resolve(directory, Boolean.FALSE);
					}

					if (node != null) {
						artifact = artifactDao.findByScopeAndName(user, null, node.getId(), filename, Boolean.FALSE);
					}
				}
			}

			return artifact;
		}

		protected ArtifactDto resolvePageArtifact(IdentifiableDto root) {
			ArtifactDto result = null;

			// Only paths of the form "Page/resource" are handled. The page name is looked up in
			// the root's owner space for user pages, otherwise in its project.
			if (path.contains("/")) {
				String pageName = StringUtils.substringBefore(path, "/").trim();
				String resource = StringUtils.substringAfter(path, "/").trim();
				WikiPageDto page = null;

				if (root instanceof WikiPageDto) {
					WikiPageDto context = (WikiPageDto) root;
					if (context.isUserPage()) {
						page = findByUserAndName(user, context.getOwner().getId(), pageName);
					} else {
						page = findByProjectAndName(user, context.getProject().getId(), pageName);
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
		 * Tries resolving a tracker item artifact
		 *
		 * @param trackerItem
		 * @param name
		 * @return attachment the attachment
		 */
		protected ArtifactDto resolveTrackerItemAttachment(TrackerItemDto trackerItem, String name) {
			ArtifactDto found = null;

			List<? extends ArtifactDto> attachments = trackerItem.getAttachments();
			if (attachments != null && attachments.size() > 0) {
				Integer id = null;
				try {
					// A non-numeric name just leaves the id null and falls through to matching by
					// name.
					id = Integer.valueOf(name);
				} catch (Exception ex) {
					// ignore
				}

				ArtifactDto caseInsensitiveMatch = null;
				for (ArtifactDto attachment : attachments) {
					// An id match wins at once, against either the attachment id or its generic
					// reference id.
					if (id != null && (id.equals(attachment.getId()) || id.equals(attachment.getGenericReferenceId()))) {
						found = attachment;
						break;
					} else if (StringUtils.equals(attachment.getName(), name)) {
						// look for the most recent one, if there are multiple files with the same name
						if (found == null || attachment.getLastModifiedAt().after(found.getLastModifiedAt())) {
							found = attachment;
						}
					} else if (StringUtils.equalsIgnoreCase(attachment.getName(), name)
							&& (caseInsensitiveMatch == null || attachment.getLastModifiedAt().after(caseInsensitiveMatch.getLastModifiedAt()))) {
						// sometimes, the user may have different letter cases when referring to attached files
						caseInsensitiveMatch = attachment;
					}
				}

				if (found == null) {
					found = caseInsensitiveMatch;
				}
			}

			return found;
		}

	}

	public String getTemplateContent(HttpServletRequest request, String path) {
		String filePath = request.getSession().getServletContext().getRealPath(path);
		String fileContent = "";

		try {
			Locale locale = request.getLocale();

			// Localized templates are tried only when the locale's language equals the message
			// source's "language" entry. Candidates go from most to least specific, for example
			// x_de_AT_v.wki, x_de_AT.wki, x_de.wki, then the plain file.
			if (locale != null && messageSource != null && StringUtils.equals(locale.getLanguage(), messageSource.getMessage("language", null, null, locale))) {
				List<String> localPaths = new ArrayList<String>(4);

				// try match the file with language country variant first
				if (StringUtils.isNotBlank(locale.getCountry())) {
					if (StringUtils.isNotBlank(locale.getVariant())) {
						localPaths.add(StringUtils.replace(filePath, ".wki", "_" + locale.getLanguage() + "_" + locale.getCountry() + "_" + locale.getVariant() + ".wki"));
					}
					localPaths.add(StringUtils.replace(filePath, ".wki", "_" + locale.getLanguage() + "_" + locale.getCountry() + ".wki"));
				}

				localPaths.add(StringUtils.replace(filePath, ".wki", "_" + locale.getLanguage() + ".wki"));

				for (String localPath : localPaths) {
					File localFile = new File(localPath);
					if (localFile.exists() && localFile.canRead()) {
						filePath = localPath;
						break;
					}
				}
			}

			fileContent = Common.readFileToString(filePath, WIKI_CONTENT_ENCODING);
		} catch (IOException ex) {
			log.error("Unable to read wiki page template content", ex);
		}

		return fileContent;
	}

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
			} else if (artifact.isWikiPage()) {
				// Read-only artifacts stay read-only when converted. Artifacts that are not wiki
				// pages give null.
				wikiPage = artifact instanceof ReadOnlyDto ? new ReadOnlyWikiPageDto(artifact) : new WikiPageDto(artifact);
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
			result = new PaginatedDtoList<WikiPageDto>(page.getPageNumber(), page.getObjectsPerPage(), narrow(page.getList()), page.getFullListSize());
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
				// Entries whose key is not a wiki page are dropped, while a value that does not
				// narrow is kept as null. The result is a HashMap, so the source order is lost.
				if (key != null) {
					result.put(key, narrow(entry.getValue()));
				}
			}
		}
		return result;
	}

	/**
	 * @param artifactDao
	 *            the artifactDao to set
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	/**
	 * @param artifactManager
	 *            the artifactManager to set
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	/**
	 * Sets the projectDao, this is for spring creation
	 *
	 * @param projectDao
	 *            the projectDao to set
	 */
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * Sets the templateRenderer, this is for spring creation
	 *
	 * @param templateRenderer
	 *            the templateRenderer to set
	 */
	public void setTemplateRenderer(TemplateRenderer templateRenderer) {
		this.templateRenderer = templateRenderer;
	}

	/**
	 * @param userDao
	 *            the userDao to set
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	/**
	 * @param userManager
	 *            the userManager to set
	 */
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}
}
