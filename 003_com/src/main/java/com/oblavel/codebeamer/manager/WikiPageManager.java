/*
 * Manages wiki pages as a specialised kind of artifact: almost every operation is delegated to
 * ArtifactManager or ArtifactDao, and the generic results are turned into WikiPageDto objects by
 * the narrow helpers. Name lookups go through the per-user EntityCache under decorated page names
 * and also record misses there, so repeated lookups of the same name can skip the database. The
 * findOrCreate methods render Velocity templates read through the servlet context, create the
 * pages, run the markup processor's after-save step, store the new page id on the user or project,
 * and can copy ACL permissions from a template project. Copy and move map every wiki page type to
 * the one type that fits the destination, copy also relinks the copied markup, and both stamp the
 * destination's generic reference id on the results. The singleton gets its collaborators through
 * setters, which must all be called before use.
 */
package com.oblavel.codebeamer.manager;

import com.calsanix.jspwiki.CodeBeamerUtils;
import com.calsanix.jspwiki.WikiContext;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.hook.MarkupChange;
import com.oblavel.codebeamer.wiki.hook.PageNameReferenceToPageIdReferenceConverterHook;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Implements LicenseAware so the license code can be injected; the "wikispace" feature check and
 * the product-specific template content both read from it.
 */
public class WikiPageManager extends AbstractEntityManagerImpl implements
        LicenseAware {
    private static final Logger log = Logger.getLogger(WikiPageManager.class);

    /**
     * Artifact type ids handed to the ArtifactManager queries; homepage creation stores each page
     * with one of these, and 6 and 8 are also the values RelativeReference compares its type
     * against.
     */
    public static final Integer USER_WIKIPAGE = 8;
    public static final Integer PROJECT_WIKIPAGE = 6;
    public static final Integer PROJECT_NAVIGATIONBAR_WIKIPAGE = 7;
    public static final Integer TRACKER_WIKIPAGE = 11;

    /**
     * Source types that getTypeMapping remaps and that checkPaste passes on; TRACKER_WIKIPAGE is
     * not in this list, so getTypeMapping has no entry for it.
     */
    public static final List<Integer> WIKIPAGE_TYPES = Collections.unmodifiableList(Arrays
            .asList(USER_WIKIPAGE, PROJECT_WIKIPAGE, PROJECT_NAVIGATIONBAR_WIKIPAGE));

    /**
     * Download options put on the ActionData that copy uses when it reads back the markup of each
     * new copy before relinking it.
     */
    public static final EnumSet<ArtifactManager.DownloadOptions> SILENT_DOWNLOAD = EnumSet
            .of(ArtifactManager.DownloadOptions.NO_READ_HISTORY,
                    ArtifactManager.DownloadOptions.NO_NOTIFICATION);

    /**
     * Template paths are relative to the web application root and are resolved with
     * ServletContext.getRealPath; the bare file names also serve as keys for the product-specific
     * license strings.
     */
    private static final String TEMPLATE_PATH = "config/templates/wiki/";

    private static final String USER_HOMEPAGE_TEMPLATE = "user-homepage.wki";

    private static final String PROJECT_WIKI_HOMEPAGE_TEMPLATE = "project-homepage.wki";

    private static final String PROJECT_NAVIGATIONBAR_TEMPLATE = "project-navigationbar.wki";

    private static final String PROJECT_TRACKERS_HOMEPAGE_TEMPLATE = "project-trackers-homepage.wki";

    private static final String USER_HOMEPAGE_TEMPLATE_PATH = TEMPLATE_PATH + USER_HOMEPAGE_TEMPLATE;

    private static final String PROJECT_WIKI_HOMEPAGE_TEMPLATE_PATH = TEMPLATE_PATH + PROJECT_WIKI_HOMEPAGE_TEMPLATE;

    private static final String PROJECT_NAVIGATIONBAR_TEMPLATE_PATH = TEMPLATE_PATH + PROJECT_NAVIGATIONBAR_TEMPLATE;

    private static final String PROJECT_TRACKERS_HOMEPAGE_TEMPLATE_PATH = TEMPLATE_PATH + PROJECT_TRACKERS_HOMEPAGE_TEMPLATE;

    /**
     * Used both to encode rendered or rewritten markup into bytes and to decode downloaded bytes,
     * so stored content round-trips only while both sides use this same charset.
     */
    public static final String WIKI_CONTENT_ENCODING = "UTF-8";

    /**
     * Created eagerly; its collaborator fields stay null until the setters are called.
     */
    private static WikiPageManager instance = new WikiPageManager();
    private ArtifactDao artifactDao;
    private ArtifactManager artifactManager;
    private ProjectDao projectDao;
    private TemplateRenderer templateRenderer;
    private UserDao userDao;
    private UserManager userManager;
    private WikiMarkupProcessor wikiMarkupProcessor;

    /**
     * May be null; getProductSpecificPageContent then yields null product content instead of
     * failing.
     */
    private LicenseCode licenseCode;

    /**
     * forbid create
     */
    protected WikiPageManager() {
        super();        
    }

    public static WikiPageManager getInstance() {
        return instance;
    }

    /**
     * Fills in the owner, type and generic reference of the page in place before delegating, so
     * the caller's DTO shows those defaults after the call.
     */
    @Override
    public void create(UserDto user, WikiPageDto wikiPage, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
        // Only a system administrator may create a page for another owner; for every other caller,
        // or when the page carries no owner id, the caller is made the owner.
        if (wikiPage.getOwner() == null || wikiPage.getOwner().getId() == null || !userManager.isSystemAdministrator(user)) {
            wikiPage.setOwner(user);
        }

        // A page with no type becomes a project wiki page.
        if (wikiPage.getTypeId() == null) {
            wikiPage.setTypeId(PROJECT_WIKIPAGE);
        }

        // A page without a positive generic reference inherits its parent's, so children keep
        // pointing at the navigation bar id that project homepages store there; the parent must
        // then have a non-null id, or intValue() throws.
        if ((wikiPage.getGenericReferenceId() == null || wikiPage.getGenericReferenceId().intValue() <= 0)
                && wikiPage.getParent() != null && wikiPage.getParent().getId().intValue() > 0) {
            wikiPage.setGenericReferenceId(wikiPage.getParent().getGenericReferenceId());
        }

        artifactManager.create(user, wikiPage, actionData);
    }

    /**
     * All four checks must hold: the "wikispace" license feature, a request, the document_add
     * role, and a writable page; a null page stands for the top level and passes the last check.
     */
    public boolean canAddNewChildWikiPage(HttpServletRequest request, WikiPageDto wikiPage) {
        return licenseCode.isEnabled("wikispace")
            && request != null
            && request.isUserInRole("document_add")
            && (wikiPage == null || wikiPage.isWritable());
    }

    /**
     * Delegates with fireEvents set, the normal path for interactive edits.
     */
    public void update(UserDto user, WikiPageDto wikipage, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
        update(user, wikipage, actionData, true);
    }

    /**
     * The false flag is used by fixPageNameReferences for its batch link repair.
     */
    public void update(UserDto user, WikiPageDto wikipage, ActionData actionData, boolean fireEvents) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
        artifactManager.update(user, wikipage, null, actionData, fireEvents);
    }

    /**
     * A missing or unreadable id is a silent no-op; otherwise the page's parent id (null for a
     * top-level page) and its own id go to moveChildren before the page itself is deleted.
     */
    public void delete(UserDto user, Integer wikiPageId, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        WikiPageDto wikiPage = findById(user, wikiPageId);
        if (wikiPage != null) {
            artifactManager.moveChildren(user, wikiPage.getParent() == null ? null : wikiPage.getParent().getId(), wikiPage.getId());
            artifactManager.delete(user, wikiPage.getId(), actionData);
        }
    }

    @Override
    protected void validate(UserDto user, WikiPageDto wikiPage) throws IllegalArgumentException {
        artifactManager.validate(user, wikiPage);
    }

    /**
     * Returns null both when no artifact exists and when the artifact is not a wiki page, because
     * narrow rejects non-wiki artifacts.
     */
    public WikiPageDto findById(UserDto user, Integer wikiPageId) {
        return narrow(artifactManager.findById(user, wikiPageId));
    }

    public List<WikiPageDto> findByIds(UserDto user, Collection<?> wikiPageIds) {
        return narrow(artifactManager.findById(user, wikiPageIds));
    }
    
    /**
     * Only PROJECT_WIKIPAGE artifacts are returned, so navigation bars and tracker homepages of
     * the project are excluded.
     */
    public List<WikiPageDto> findByProject(UserDto user, Integer projectId) {
        return narrow(artifactManager.findByProjectAndType(user, projectId, PROJECT_WIKIPAGE));
    }

    /**
     * A null project id together with USER_WIKIPAGE selects personal pages.
     */
    public List<WikiPageDto> findPersonalPageByUser(UserDto user) {
        return narrow(artifactManager.findByProjectAndType(user, null, USER_WIKIPAGE));
    }

    /**
     * The current user is both the accessing user and the owner; with no user the result is null.
     */
    public WikiPageDto findPersonalPageByUserAndName(UserDto user, String wikiPageName) {
        return user != null ? findByUserAndName(user, user.getId(), wikiPageName) : null; 
    }

    /**
     * With no user the result is an immutable empty list.
     */
    public List<WikiPageDto> findPersonalPagesByUserAndName(UserDto user, Collection<String> pageNames) {
        return user != null ? findByUserAndNames(user, user.getId(), pageNames)
                     : Collections.<WikiPageDto>emptyList();
    }

    /**
     * Find page by projectId and name using EntityCache.
     *
     * !! This method does not scan the file system to find the page.
     *
     * @return Found page, otherwise NULL.
     */
    public WikiPageDto findByUserProjectAndName(UserDto user, Integer projectId, String pageName) {
        // Null is returned for a blank name without touching the cache.
        WikiPageDto wikiPage = null;
        if (StringUtils.isNotBlank(pageName)) {
            // A purely numeric name is first tried as a page id; on a hit the page is cached under
            // its real decorated name, not under the number. Example: "42" finding page 42 named
            // "Home" caches the "Home" key only. A digit string too long for an int makes
            // Integer.valueOf throw NumberFormatException.
            if (StringUtils.isNumeric(pageName) && (wikiPage = findById(user, Integer.valueOf(pageName))) != null) {
                EntityCache.getInstance(user).addResource(CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, wikiPage.getName()), wikiPage);
            }
            if (wikiPage == null) {
                EntityCache cache = EntityCache.getInstance(user);
                String decoratedName = CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, pageName);
                // A stored null (hasResource true) marks a name already known to be missing; only
                // when no entry exists is the database queried.
                if ((wikiPage = cache.getResource(decoratedName, WikiPageDto.class)) == null && !cache.hasResource(decoratedName)) {
                    // A null project id means the name is looked up among the current user's
                    // personal pages.
                    if (projectId == null) {
                        wikiPage = findPersonalPageByUserAndName(user, pageName);
                    } else {
                        wikiPage = findByProjectAndName(user, projectId, pageName);
                    }

                    // there is no page for the current page name POSSIBLY
                    cache.addResource(decoratedName, wikiPage);
                }
            }
        }
        return wikiPage;
    }

    /**
     * Find page by projectId and name using EntityCache.
     *
     * The existing pages are searched using this way:
     * 1. Lookup in cache the pages by decorated names (wiki name is prefixed with projectId and user id),
     *    then remove the intended page names in the lookup
     * 2. If some names remain to lookup, get all matching pages by project id and page name from the DB
     * 3. If some names remain to lookup, they are indicated them so in cache as non-exist page
     *
     * !! This method does not scan the file system to find the page.
     *
     * @return list of found pages or an empty list
     */
    public List<WikiPageDto> findByUserProjectAndNames(UserDto user, Integer projectId, Collection<String> pageNames) {
        // Returned as is when there are no usable names; this empty list is immutable.
        List<WikiPageDto> found = Collections.emptyList();
        // The set returned here is changed in place by the removals below, so it must be
        // modifiable.
        Set<String> names = PersistenceUtils.grabNames(pageNames);
        if (names != null && !names.isEmpty()) {
            EntityCache cache = EntityCache.getInstance(user);
            found = new ArrayList<WikiPageDto>(names.size());
            WikiPageDto page;
            // For each intended wiki page name, check if exists in cache or not.
            for (Iterator<String> name = names.iterator(); name.hasNext();) {
                String decorated = CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, name.next());
                // A cached page is collected and dropped from the pending names; a cached null is
                // dropped without a result. Example: names {A, B, C} where A is cached as a page,
                // B as null and C is unknown leaves only C for the database.
                if ((page = cache.getResource(decorated, WikiPageDto.class)) != null) {
                    found.add(page);
                    name.remove();
                } else if (cache.hasResource(decorated)) {
                    name.remove();
                }
            }
            // Call DB for the unsolved page names
            if (!names.isEmpty()) {
                List<WikiPageDto> resolved;
                // As in the single-name lookup, a null project selects the current user's personal
                // pages.
                if (projectId == null) {
                    resolved = findPersonalPagesByUserAndName(user, names);
                } else {
                    resolved = findByProjectAndNames(user, projectId, names);
                }
                if (resolved != null && !resolved.isEmpty()) {
                    for (WikiPageDto p : resolved) {
                        found.add(p);
                        // Each resolved page is removed from the pending set by its own name and
                        // cached under its decorated name.
                        names.remove(p.getName());
                        cache.addResource(CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, p.getName()), p);
                    }
                }
                // there are no page for all the remaining page names POSSIBLY
                if (!names.isEmpty()) {
                    // Whatever names are still pending are cached as null; in the example, C would
                    // be cached as missing and the result would be [A].
                    for (String n : names) {
                        cache.addResource(CodeBeamerUtils.decoratePageName(user != null ? user.getId() : null, projectId, n), null);
                    }
                }
                names.clear();
            }
        }
        return found;
    }

    public WikiPageDto findByUserAndName(UserDto user, Integer ownerId, String wikiPageName) {
        // Wraps the name in a one-item list and keeps the first match, or null when none or the
        // name list is empty.
        List<WikiPageDto> found = findByUserAndNames(user, ownerId, PersistenceUtils.createSingleItemList(wikiPageName));
        return found != null && !found.isEmpty() ? found.get(0) : null;
    }

    public List<WikiPageDto> findByUserAndNames(UserDto user, Integer ownerId, Collection<String> pageNames) {
        // The user argument is the accessing user, ownerId selects whose personal pages are
        // searched; a null owner or no names give an immutable empty list without a query.
        return ownerId != null && pageNames != null && !pageNames.isEmpty()
                ? narrow(artifactManager.findByOwnerAndProjectAndNameAndType(user, ownerId, null, pageNames, USER_WIKIPAGE))
                        : Collections.<WikiPageDto>emptyList();
    }

    public WikiPageDto findByProjectAndName(UserDto user, Integer projectId, String wikiPageName) {
        List<WikiPageDto> found = findByProjectAndNames(user, projectId, PersistenceUtils.createSingleItemList(wikiPageName));
        // Returns the first match of the single-name query, or null.
        return found.size() > 0 ? found.get(0) : null;
    }

    public List<WikiPageDto> findByProjectAndNames(UserDto user, Integer projectId, Collection<String> pageNames) {
        // The type follows the project id: null searches USER_WIKIPAGE, any other value
        // PROJECT_WIKIPAGE.
        return narrow(artifactManager.findByProjectAndNameAndType(user, projectId, pageNames, projectId != null ? PROJECT_WIKIPAGE : USER_WIKIPAGE));
    }

    public List<WikiPageDto> findTopByProject(UserDto user, Integer projectId) {
        // Top-level project wiki pages only, again excluding navigation bars and tracker pages.
        return narrow(artifactManager.findTopByProjectAndType(user, projectId, PROJECT_WIKIPAGE));
    }

    public List<WikiPageDto> findMostRecentByProject(UserDto user, Integer projectId, int limit) {
        return narrow(artifactManager.findMostRecentByProjectAndType(user, projectId, PROJECT_WIKIPAGE, limit));
    }

    public List<WikiPageDto> findByParent(UserDto user, Integer parentWikiPageId) {
        // Children already marked as removed are left out by findNonRemovedByParent.
        return narrow(artifactManager.findNonRemovedByParent(user, parentWikiPageId));
    }

    public List<ArtifactHistoryEntryDto> findHistoryByWikiPage(UserDto user, Integer wikiPageId) {
        // The page is first loaded with the caller's rights, and the DAO is passed whatever
        // findById returned.
        return artifactDao.findHistoryEntriesByArtifact(user, findById(user, wikiPageId), null, null, null);
    }

    /**
     * Looks up the wiki homepage of the given user. If no page
     * is found, then creates a new wiki page.
     *
     * @param user
     * @param otherUser - the target user
     * @param request
     * @return
     */
    public WikiPageDto findOrCreateUserHomePage(UserDto user, UserDto otherUser, HttpServletRequest request) {
        // An existing homepage is loaded with the caller's rights, so the result can be null even
        // though an id is set.
        if (otherUser.getWikiHomepageId() != null) {
            return findById(user, otherUser.getWikiHomepageId());
        }
        log.info("Creating wiki homepage for user: " + otherUser);

        VelocityContext context = new VelocityContext();
        context.put("user", otherUser);
        // The product-specific text is looked up with the template file name as key and placed in
        // the context next to the target user.
        context.put("productSpecific", getProductSpecificPageContent(otherUser, USER_HOMEPAGE_TEMPLATE));

        // Create Wiki Homepage (velocity) version
        String homepageTemplatePath = request.getSession().getServletContext()
                .getRealPath(USER_HOMEPAGE_TEMPLATE_PATH);

        // getTemplateContent returns an empty string when the file cannot be read, so rendering
        // still proceeds and yields an empty page body.
        String homepageTemplate = getTemplateContent(homepageTemplatePath);

        // Example: a user named "ann" gets the page title "ann's Personal Wiki".
        String homepageTitle = otherUser.getName() + "'s Personal Wiki";
        String homepageContent = templateRenderer.render(homepageTemplate, context);

        InputStream in = null;

        // If the encoding is unavailable the stream stays null and ActionData receives no content.
        try {
            in = new ByteArrayInputStream(homepageContent.getBytes(WIKI_CONTENT_ENCODING));
        } catch (UnsupportedEncodingException ex) {
            log.error("Couldn't convert wiki hompage template", ex);
        }

        ActionData homepageActionData = new ActionData(null, null, in, request);

        // The user homepage doens't belong to any Project.
        WikiPageDto userHomePage = new WikiPageDto();
        userHomePage.setName(homepageTitle);
        userHomePage.setTypeId(USER_WIKIPAGE);
        userHomePage.setOwner(otherUser);

        try {
            // The page is created with the target user as acting user, not the caller; any failure
            // is logged and null is returned before the user record is touched.
            artifactManager.create(otherUser, userHomePage, homepageActionData);

        } catch (Exception ex) {
            log.error("Unable to create user wiki homepage", ex);

            return null;
        }

        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, null, userHomePage, otherUser);
        // Runs only after create, because the page must already have an id for the context built
        // from it.
        wikiMarkupProcessor.processAfterSaving(request, homepageContent, wikiContext);

        if (otherUser != null) {
            // A freshly loaded copy of the stored user is cloned and updated, and the passed
            // object gets the same id so the caller's instance matches the database.
            UserDto userToUpdate = userDao.findById(otherUser.getId());
            userToUpdate = (UserDto) userToUpdate.clone();
            userToUpdate.setWikiHomepageId(userHomePage.getId());
            userDao.update(userToUpdate);

            otherUser.setWikiHomepageId(userHomePage.getId());
        }

        // Reloads with the caller's rights, so the returned page reflects the stored state and can
        // be null if the caller may not read it.
        userHomePage = findById(user, userHomePage.getId());
        return userHomePage;
    }

    /**
     * Looks up the wiki homepage of the given project. If no page
     * is found, then creates a new wiki page.
     *
     * @param user
     * @param project - the target project
     * @param request
     * @return
     */
    public WikiPageDto findOrCreateProjectHomePage(UserDto user, ProjectDto project, HttpServletRequest request) {
        // Creates default pages without copying any permissions.
        return findOrCreateProjectHomePage(user, project, request, null);
    }

    /**
     * Looks up the wiki homepage of the given project. If no page
     * is found, then creates a new wiki page.
     *
     * @param user
     * @param project -
     *            the target project
     * @param request
     * @param templateProjectId -
     *            the id of the project to copy the page permissions from
     * @return
     */
    public WikiPageDto findOrCreateProjectHomePage(UserDto user, ProjectDto project, HttpServletRequest request, Integer templateProjectId) {
        // An existing homepage is loaded with the caller's rights, as in the user variant.
        if (project.getWikiHomepageId() != null) {
            return findById(user, project.getWikiHomepageId());
        }
        log.info("Creating wiki homepage for project: " + project);

        VelocityContext context = new VelocityContext();

        context.put("project", project);
        context.put("user", user);
        context.put("productSpecific", getProductSpecificPageContent(user, PROJECT_WIKI_HOMEPAGE_TEMPLATE));

        // Create NavigationBar Wiki Page (velocity) version
        String navBarTemplatePath = request.getSession().getServletContext()
                .getRealPath(PROJECT_NAVIGATIONBAR_TEMPLATE_PATH);

        String navbarTemplate = getTemplateContent(navBarTemplatePath);

        // The title is rendered from an inline template; for a project named "Apollo" this gives
        // "Navigation Bar for Apollo".
        String navbarTitle = templateRenderer.render("Navigation Bar for ${project.name}", context);
        String navbarContent = templateRenderer.render(navbarTemplate, context);

        InputStream in = null;

        try {
            in = new ByteArrayInputStream(navbarContent.getBytes(WIKI_CONTENT_ENCODING));
        } catch (UnsupportedEncodingException ex) {
            log.error("Couldn't convert wiki navbar templates", ex);
        }

        ActionData navBarActionData = new ActionData(null, null, in, request);

        // Create Wiki Homepage (velocity) version
        String wikiHomePageTemplatePath = request.getSession().getServletContext()
                .getRealPath(PROJECT_WIKI_HOMEPAGE_TEMPLATE_PATH);

        String wikiHomePageTemplate = getTemplateContent(wikiHomePageTemplatePath);

        // For the same project this gives "Welcome to Apollo".
        String wikiHomePageTitle = templateRenderer.render("Welcome to ${project.name}", context);

        // the product specific content may contain template markup itself
        Object productSpecific = context.get("productSpecific");
        // Rendered after the navigation bar but before the homepage, so only the homepage sees the
        // product text with its own template references filled in.
        if (productSpecific instanceof String) {
            context.put("productSpecific", templateRenderer.render((String) productSpecific, context));
        }

        String wikiHomePageContent = templateRenderer.render(wikiHomePageTemplate, context);

        in = null;
        try {
            in = new ByteArrayInputStream(wikiHomePageContent.getBytes(WIKI_CONTENT_ENCODING));
        } catch (UnsupportedEncodingException ex) {
            log.error("Couldn't convert wiki hompage template", ex);
        }

        ActionData wikiHomePageActionData = new ActionData(null, null, in, request);

        // Create NavBar
        WikiPageDto navigationBarPage = new WikiPageDto();
        navigationBarPage.setProject(project);
        navigationBarPage.setName(navbarTitle);
        navigationBarPage.setTypeId(PROJECT_NAVIGATIONBAR_WIKIPAGE);
        navigationBarPage.setOwner(user);

        // An access failure is only a warning and any other failure an error; either way null is
        // returned before the homepage is created.
        try {
            artifactManager.create(user, navigationBarPage, navBarActionData);
        } catch (AccessRightsException ex) {
            log.warn(ex.getMessage(), ex);

            return null;
        } catch (Throwable ex) {
            log.error("Unable to create navigation bar page", ex);

            return null;
        }

        WikiPageDto wikiHomePage = new WikiPageDto();
        wikiHomePage.setProject(project);
        wikiHomePage.setName(wikiHomePageTitle);
        wikiHomePage.setTypeId(PROJECT_WIKIPAGE);
        wikiHomePage.setGenericReferenceId(navigationBarPage.getId());
        wikiHomePage.setOwner(user);

        // If this fails the navigation bar created above stays in place and the project keeps no
        // homepage id.
        try {
            artifactManager.create(user, wikiHomePage, wikiHomePageActionData);
        } catch (Exception ex) {
            log.error("Unable to create wiki homepage", ex);

            return null;
        }

        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, navigationBarPage, user);
        // After-save processing runs for both pages only once both exist.
        wikiMarkupProcessor.processAfterSaving(request, navbarContent, wikiContext);

        wikiContext = new CodeBeamerWikiContext(request, project, wikiHomePage, user);
        wikiMarkupProcessor.processAfterSaving(request, wikiHomePageContent, wikiContext);

        // The project itself is changed and persisted with the new homepage id, so the caller's
        // object shows it too.
        if (project != null) {
            project.setWikiHomepageId(wikiHomePage.getId());
            projectDao.update(project);
        }

        // Permission copying happens only when a template project id is given; a missing template
        // page or project is logged as a warning and skipped.
        if (templateProjectId != null) {

            ProjectDto templateProject = projectDao.findById(templateProjectId);
            if (templateProject != null) {

                WikiPageDto templateHomePage = (WikiPageDto) artifactManager.findById(user, templateProject.getWikiHomepageId());
                if (templateHomePage != null) {
                    // The ACL group of each page is looked up by page id with the same fixed
                    // second argument, and the template's permissions are copied onto the new
                    // page's group.
                    GroupDto homePageGroup = Acl.findGroup(wikiHomePage.getId().intValue(), 5);

                    GroupDto templateHomePageGroup = Acl.findGroup(templateHomePage.getId().intValue(), 5);

                    Acl.copyPermissions(templateHomePageGroup, homePageGroup);

                } else {
                    log.warn("Cannot copy permissions for wiki homepage: template homepage not found.");
                }

                /**
                 * copy the permissions of the template navbar to the new navbar
                 */
                WikiPageDto templateNavBar = templateHomePage != null ? (WikiPageDto)artifactManager.findById(user, templateHomePage.getGenericReferenceId()) : null;
                if (templateNavBar != null) {
                    GroupDto navBarGroup = Acl.findGroup(navigationBarPage.getId().intValue(), 5);
                    GroupDto templateNavBarGroup = Acl.findGroup(templateNavBar.getId().intValue(), 5);
                    Acl.copyPermissions(templateNavBarGroup, navBarGroup);
                } else {
                    log.warn("Cannot copy permissions for navbar: template navbar not found.");
                }

            } else {
                log.warn("Cannot copy permissions for default wiki pages: template project not found.");
            }
        }

        // Returns the created object itself rather than reloading it.
        return wikiHomePage;
    }

    /**
     * Looks up the tracker homepage of the given project. If no page
     * is found, then creates a new wiki page.
     *
     * @param user
     * @param project -
     *            the target project
     * @param request
     * @return
     */
    public WikiPageDto findOrCreateTrackerHomePage(UserDto user, ProjectDto project, HttpServletRequest request) {
        // Creates the tracker homepage without copying any permissions.
        return findOrCreateTrackerHomePage(user, project, request, null);
    }

    /**
     * Looks up the tracker homepage of the given project. If no page
     * is found, then creates a new wiki page.
     *
     * @param user
     * @param project -
     *            the target project
     * @param request
     * @param templateProjectId -
     *            the id of the project to copy the page permissions from
     * @return
     */
    public WikiPageDto findOrCreateTrackerHomePage(UserDto user, ProjectDto project, HttpServletRequest request, Integer templateProjectId) {
        if (project.getTrackerHomepageId() != null) {
            // An existing tracker homepage is loaded with the caller's rights.
            return findById(user, project.getTrackerHomepageId());
        }
        log.info("Creating tracker homepage for project: " + project);

        VelocityContext context = new VelocityContext();

        context.put("project", project);
        context.put("user", user);
        context
        .put("productSpecific", getProductSpecificPageContent(user, PROJECT_WIKI_HOMEPAGE_TEMPLATE));

        // Create Wiki Homepage (velocity) version
        String trackerHomePageTemplatePath = request.getSession().getServletContext()
                .getRealPath(PROJECT_TRACKERS_HOMEPAGE_TEMPLATE_PATH);

        String trackerHomePageTemplate = getTemplateContent(trackerHomePageTemplatePath);

        String trackerHomePageContent = templateRenderer.render(trackerHomePageTemplate, context);

        InputStream in = null;
        try {
            in = new ByteArrayInputStream(trackerHomePageContent.getBytes(WIKI_CONTENT_ENCODING));
        } catch (UnsupportedEncodingException ex) {
            log.error("Couldn't convert trackers homepage templates", ex);
        }

        ActionData trackerHomePageActionData = new ActionData(null, null, in, request);

        WikiPageDto trackerHomePage = new WikiPageDto();
        trackerHomePage.setProject(project);
        // The page name is fixed rather than rendered from the project.
        trackerHomePage.setName("Trackers");
        trackerHomePage.setTypeId(TRACKER_WIKIPAGE);
        trackerHomePage.setOwner(user);

        try {
            // Failures are logged as in project homepage creation and return null before the
            // project is updated.
            artifactManager.create(user, trackerHomePage, trackerHomePageActionData);
        } catch (AccessRightsException ex) {
            log.warn(ex.getMessage(), ex);

            return null;
        } catch (Throwable ex) {
            log.error("Unable to create trackers homepage", ex);

            return null;
        }

        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, trackerHomePage, user);
        wikiMarkupProcessor.processAfterSaving(request, trackerHomePageContent, wikiContext);

        if (project != null) {
            // Stores the new page id on the caller's project object and persists it.
            project.setTrackerHomepageId(trackerHomePage.getId());
            projectDao.update(project);
        }

        // Same permission copying as for project homepages, but missing template pages or projects
        // are only logged at debug level.
        if (templateProjectId != null) {
            ProjectDto templateProject = projectDao.findById(templateProjectId);
            if (templateProject != null) {

                WikiPageDto templateTrackerHomePage = (WikiPageDto) artifactManager.findById(user, templateProject.getTrackerHomepageId());
                if (templateTrackerHomePage != null) {
                    GroupDto trackerHomePageGroup = Acl.findGroup(trackerHomePage.getId().intValue(), 5);

                    GroupDto templateTrackerHomePageGroup = Acl.findGroup(templateTrackerHomePage.getId().intValue(), 5);

                    Acl.copyPermissions(templateTrackerHomePageGroup, trackerHomePageGroup);
                } else {
                    log.debug("Cannot copy permissions for tracker homepage: template tracker homepage not found.");
                }
            } else {
                log.debug("Cannot copy permissions for default wiki pages: template project not found.");
            }
        }

        return trackerHomePage;
    }

    /**
     * Copy project home page from another project and update the generic references to the navigation bar in the new project.
     * Falls back to creating a default home page if nothing was copied.
     *
     * @param user
     * @param project
     * @param request
     * @param template project id
     * @return
     */
    public WikiPageDto copyProjectHomepage(UserDto user, ProjectDto project, HttpServletRequest request, Integer templateProjectId)
    throws AccessRightsException, DocumentSccException {
        WikiPageDto projectHomePage = null;
        // Without a persisted project there is nothing to attach a homepage to, so null is
        // returned and no default page is created either.
        if (project == null || project.getId() == null) {
            return projectHomePage;
        }

        // if the template project the same as the current project then just keep createProjectHomePage to handle it
        if (templateProjectId != null && !project.getId().equals(templateProjectId)) {

            WikiPageDto templateHomePage = null;
            ProjectDto templateProject = projectDao.findById(user, templateProjectId);
            // Proceeds only when the template project exists and its homepage can be read by the
            // caller.
            if (templateProject != null && (templateHomePage = findById(user, templateProject.getWikiHomepageId())) != null) {


                /**
                 * copy template home page
                 */
                Map<WikiPageDto, WikiPageDto> copied = copy(user, request, Collections.singletonList(templateHomePage), new WikiPageDto(project, WikiPageManager.PROJECT_WIKIPAGE));
                // Null here means ArtifactManager produced no copy, which leads to the default
                // homepage fallback below.
                if ((projectHomePage = copied.get(templateHomePage)) != null) {

                    /**
                     * copy template nav bar and assign is to home page and its parents
                     */
                    WikiPageDto projectNavBar = null;
                    WikiPageDto templateNavBar = findById(user, templateHomePage.getGenericReferenceId());
                    if (templateNavBar != null) {
                        projectNavBar = new WikiPageDto(project, WikiPageManager.PROJECT_NAVIGATIONBAR_WIKIPAGE);
                        // The copied homepage map is passed as reference map, so links in the
                        // navigation bar to the template homepage are rewritten to point at the
                        // copy.
                        Map<WikiPageDto, WikiPageDto> copiedNavBars = copy(user, request, Collections.singletonList(templateNavBar), projectNavBar, copied);
                        if ((projectNavBar = copiedNavBars.get(templateNavBar)) != null) {
                            // copy already stamped every homepage copy with its destination's
                            // generic reference; this overrides that with the new navigation bar
                            // id and persists it in one bulk update.
                            for (WikiPageDto page : copied.values()) {
                                page.setGenericReferenceId(projectNavBar.getId());
                            }
                            artifactDao.updateGenericReferenceIds(copied.values());
                        }
                    }

                    // The project is only given the copied homepage id; without a template
                    // navigation bar the copies keep the reference set by copy.
                    project.setWikiHomepageId(projectHomePage.getId());
                    projectDao.update(project);
                }
            }
        }

        // Covers every path that copied nothing, creating the default pages without permission
        // copying.
        if (projectHomePage == null) {
            projectHomePage = findOrCreateProjectHomePage(user, project, request, null);
        }
        return projectHomePage;
    }

    /**
     * Check a destination page and get its instance if it is not a new one.
     * @param user
     * @param destination
     * @return
     * @throws AccessRightsException
     */
    protected WikiPageDto checkDestination(UserDto user, WikiPageDto destination) throws AccessRightsException {
        // A null destination becomes an empty page, meaning a top-level target; an existing one is
        // reloaded so the check sees its stored state with the caller's rights.
        if (destination == null) {
            destination = new WikiPageDto();
        } else if (destination.isExists()) {
            destination = findById(user, destination.getId());
        }
        // Access failures surface here as AccessRightsException before any lookup or change.
        artifactManager.checkDestination(user, destination);
        return destination;
    }

    /**
     * Check intended copy or move of wiki pages to a destination and find possible target page conflicts.
     * @return non-null map of existing same-named pages in the destination keyed with source pages; empty map if no conflict
     * @throws AccessRightsException
     */
    public Map<WikiPageDto, WikiPageDto> checkPaste(UserDto user, Collection<WikiPageDto> pages, WikiPageDto destination, boolean isCopy) throws AccessRightsException {
        Map<WikiPageDto, WikiPageDto> conflicts = Collections.emptyMap();
        // The destination is replaced by the checked instance, whose project decides which
        // namespace the conflicts are searched in; no project means personal pages.
        ProjectDto project = (destination = checkDestination(user, destination)).getProject();
        // Only an existing destination becomes the parent; otherwise the pages are pasted at the
        // top level.
        WikiPageDto parent = destination.isExists() ? destination : null;

        // ArtifactManager works out the full list of artifacts the copy or move would affect,
        // restricted to the wiki page types.
        List<ArtifactDto> sources = artifactManager.getAllArtifactsToCopyOrMove(user, pages, WIKIPAGE_TYPES, project, parent, isCopy, null);
        if (sources != null && !sources.isEmpty()) {
            Integer projId = project != null ? project.getId() : null;
            // This bulk lookup fills the cache with both found and missing names, so the
            // per-source lookups in the loop below are answered from the cache.
            List<WikiPageDto> existing = findByUserProjectAndNames(user, projId, PersistenceUtils.grabNames(sources));
            if (existing != null && !existing.isEmpty()) {
                // A LinkedHashMap keeps the conflicts in source order.
                conflicts = new LinkedHashMap<WikiPageDto, WikiPageDto>(existing.size());
                for (ArtifactDto source : sources) {
                    WikiPageDto conflicting = findByUserProjectAndName(user, projId, source.getName());
                    if (conflicting != null) {
                        // Each conflicting source must be a WikiPageDto instance, or this cast
                        // throws ClassCastException.
                        conflicts.put((WikiPageDto)source, conflicting);
                    }
                }
            }
        }
        return conflicts;
    }

    /**
     * copy wiki pages from source page to destination page
     *
     * @param pages
     * @param destination
     * @return map of the copies keyed with the source pages
     * @throws DocumentSccException
     */
    public Map<WikiPageDto, WikiPageDto> copy(UserDto user, HttpServletRequest request, Collection<WikiPageDto> pages, WikiPageDto destination)
    throws AccessRightsException, DocumentSccException {
        // Copies without an extra reference map, so links are resolved only against the pages
        // copied in this call.
        return copy(user, request, pages, destination, null);
    }

    /**
     * Variant of the above that also resolves links against the pages in refMap
     */
    public Map<WikiPageDto, WikiPageDto> copy(UserDto user, HttpServletRequest request, Collection<WikiPageDto> pages, WikiPageDto destination,
            Map<WikiPageDto, WikiPageDto> refMap)
    throws AccessRightsException, DocumentSccException {
        Map<WikiPageDto, WikiPageDto> result = Collections.emptyMap();
        if (pages != null && !pages.isEmpty() && destination != null) {
            // Every source wiki page type is mapped to the single type that suits the destination.
            Map<Integer, Integer> mapping = getTypeMapping(destination);

            Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(user, pages, destination, mapping);

            // do not process broken wiki links when none is copied
            result = narrow(copied);
            if (!result.isEmpty()) {
                // further lookups about new wiki pages will be performed in reference map
                if (refMap != null && !refMap.isEmpty()) {
                    // The caller's map is copied before the new pairs are added, so it is never
                    // modified here.
                    refMap = new HashMap<WikiPageDto, WikiPageDto>(refMap);
                    refMap.putAll(result);
                } else {
                    refMap = result;
                }

                // parse content markup of all copied wiki pages and update links to the copied pages
                Map<Integer, WikiPageDto> lookupMap = PersistenceUtils.createLookupMap(refMap.keySet());
                // One silent action data is shared by all downloads in the loop.
                ActionData silent = new ActionData(request);
                silent.setData(SILENT_DOWNLOAD);
                for (WikiPageDto copy : result.values()) {
                    String markup = download(user, copy, silent);
                    if (StringUtils.isNotBlank(markup)) {
                        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, copy.getProject(), copy, user);
                        // The processor receives the markup along with both maps to rewrite links
                        // to sources into links to their copies.
                        String processed = wikiMarkupProcessor.processAfterCopying(markup, lookupMap, refMap);
                        // Compared by reference, so a checkin happens only when the processor
                        // returns a different string object than it was given.
                        if (processed != markup) {
                            try {
                                // UTF-8 is a charset every Java platform must support, so this
                                // catch does not fire in practice.
                                ActionData data = new ActionData(null, null, new ByteArrayInputStream(processed.getBytes(WIKI_CONTENT_ENCODING)), request);
                                ArtifactManager.getDocumentScc().checkin(copy, data);
                                artifactDao.update(copy);
                            } catch (UnsupportedEncodingException uee) {
                                // ignore exception
                            }
                        }
                        // Runs for every copy with non-blank markup, whether or not it was
                        // rewritten.
                        wikiMarkupProcessor.processAfterSaving(request, processed, wikiContext);
                    }

                    // copy the generic reference id of the destination
                    copy.setGenericReferenceId(destination.getGenericReferenceId());
                }

                // All generic reference ids of the copies are persisted in one bulk update.
                artifactDao.updateGenericReferenceIds(result.values());
            }            
        }
        return result;
    }

    public Map<WikiPageDto, WikiPageDto> move(UserDto user, Collection<WikiPageDto> pages, WikiPageDto destination) throws AccessRightsException, DocumentSccException {
        // Same flow as copy without the markup rewrite: moved pages get the destination's generic
        // reference id and are updated in bulk.
        Map<WikiPageDto, WikiPageDto> result = Collections.emptyMap();
        if (pages != null && !pages.isEmpty() && destination != null) {
            Map<Integer, Integer> mapping = getTypeMapping(destination);
            Map<ArtifactDto, ArtifactDto> moved = artifactManager.move(user, pages, destination, mapping);
            
            if (!(result=narrow(moved)).isEmpty()) {
                // copy the generic reference id of the destination
                for (WikiPageDto page : result.values()) {
                    page.setGenericReferenceId(destination.getGenericReferenceId());
                }

                artifactDao.updateGenericReferenceIds(result.values());
            }
        }
        return result;
    }

    protected Map<Integer, Integer> getTypeMapping(WikiPageDto destination) {
        // A null destination yields a null mapping, which is passed on to ArtifactManager
        // unchanged.
        Map<Integer, Integer> mapping = null;
        if (destination != null) {
            Integer toType = null;
            // Example: a navigation bar destination in a project maps all three wiki types to 7,
            // any other project page maps them to 6, and a destination without a persisted project
            // maps them to 8.
            if (destination.getProject() != null && destination.getProject().getId() != null) {
                // project wiki page
                if (PROJECT_NAVIGATIONBAR_WIKIPAGE.equals(destination.getTypeId())) {
                    toType = PROJECT_NAVIGATIONBAR_WIKIPAGE;
                } else {
                    toType = PROJECT_WIKIPAGE;
                }
            } else {
                // user wiki page
                toType = USER_WIKIPAGE;
            }

            mapping = new HashMap<Integer, Integer>(WIKIPAGE_TYPES.size());
            for (Integer fromType : WIKIPAGE_TYPES) {
                mapping.put(fromType, toType);
            }
        }
        return mapping;
    }

    /**
     * Get product specific content.
     *
     * Line endings are normalized to "\r\n".
     *
     */
    protected String getProductSpecificPageContent(UserDto user, String templateName) {
        // The license's string keyed by the template file name; a null license gives null, which
        // the replacements below pass through unchanged.
        String content = licenseCode != null ? licenseCode.getProductLicense(user).getString(templateName) : null;

        // The order matters: CRLF pairs become LF first, then lone CRs, so the final LF to CRLF
        // step doesn't double any ending. Example: "a\rb\r\nc\n" becomes "a\r\nb\r\nc\r\n".
        content = StringUtils.replace(content, "\r\n", "\n");
        content = StringUtils.replace(content, "\r", "\n");
        content = StringUtils.replace(content, "\n", "\r\n");

        return content;
    }

    public void remove(UserDto user, Integer wikiPageId, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        // Same child handling as delete, but the page is handed to artifactManager.remove instead.
        WikiPageDto wikiPage = findById(user, wikiPageId);
        if (wikiPage != null) {
            artifactManager.moveChildren(user, wikiPage.getParent() == null ? null : wikiPage.getParent().getId(), wikiPage.getId());
            artifactManager.remove(user, wikiPage.getId(), actionData);
        }
    }

    /**
     * Download single wiki page
     *
     * @param user
     * @param wikiPage
     * @param actionData
     * @return
     * @throws DocumentSccException
     */
    public String download(UserDto user, WikiPageDto wikiPage, ActionData actionData) throws DocumentSccException {
        // A null revision downloads the current content.
        return download(user, wikiPage, null, actionData);
    }

    /**
     * Download single wiki page for the specified revision no
     *
     * @param user
     * @param wikiPage
     * @param revision - empty means current
     * @param actionData
     * @return page content
     * @throws DocumentSccException
     */
    public String download(UserDto user, WikiPageDto wikiPage, String revision, ActionData actionData) throws DocumentSccException {
        // Missing content is logged and returned as null rather than thrown.
        byte[] bytes = artifactManager.download(user, wikiPage, revision, actionData);
        if (bytes == null) {
            log.warn("Unable to download wiki page #" + wikiPage.getId());

            return null;
        }

        String content = null;
        try {
            // Decoded with the same charset used when storing content.
            content = new String(bytes, WIKI_CONTENT_ENCODING);
        } catch (UnsupportedEncodingException ex) {
            log.error("Unable to convert binary wiki content to string", ex);
        }
        return content;
    }

    /**
     * Runs across every project as a batch job: the first project administrator acts as user, each
     * PROJECT_WIKIPAGE is parsed with a hook that collects name-to-id link changes, and only pages
     * with changes are saved. Projects without administrators are skipped, and a failure on one
     * page is logged without stopping the others.
     */
    public void fixPageNameReferences() {
        int pages = 0;
        int fixes = 0;
        List<ProjectDto> projects = projectDao.findAll();
        for (ProjectDto project : projects) {
            log.info("Fixing wiki page name links in project " + project);
            List<UserDto> projectAdmins = userManager.findProjectAdminsByProjectId(project.getId());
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
                    // Downloaded without action data.
                    String text = download(projectAdmin, wikiPage, null);
                    // The method has no servlet request of its own, so the wiki context gets one
                    // from MockObjectFactory.
                    WikiContext wikiContext = new CodeBeamerWikiContext(MockObjectFactory.createHttpServletRequest(), project, wikiPage, projectAdmin);
                    PageNameReferenceToPageIdReferenceConverterHook pageNameReferenceToPageIdReferenceConverterHook = new PageNameReferenceToPageIdReferenceConverterHook(true);
                    CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new StringReader(text));
                    parser.addLocalLinkHook(pageNameReferenceToPageIdReferenceConverterHook);
                    // References are not resolved while parsing; only the hook's collected changes
                    // are used.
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
                        // Saved with fireEvents false and a summary message, for example "3 fixes
                        // in broken links" when three changes were applied.
                        update(projectAdmin, wikiPage, new ActionData(markupChanges.size() + " fixes in broken links", "W", new ByteArrayInputStream(text
                                .getBytes(WIKI_CONTENT_ENCODING)), null), false);
                    }
                } catch (Exception ex) {
                    log.error("Unable to fix wiki page " + wikiPage, ex);
                }
            }
        }
        log.info("Wiki page name link fixing completed: " + fixes + " fixes made in " + pages + " pages");
    }

    public ReferenceDto getRelativeReference(UserDto user, ReferableDto refObj, String path, int type) {
        return new RelativeReference(user, refObj, path, type);
    }

    private String getTemplateContent(String path) {
        // Starts as an empty string so an unreadable template yields empty content instead of
        // null.
        String fileContent = "";
        try {
            fileContent = Common.readFileToString(path, WIKI_CONTENT_ENCODING);
        } catch (IOException ex) {
            log.error("Unable to read wiki page template content", ex);
        }
        return fileContent;
    }

    /**
     * Returns the same instance when it already is a WikiPageDto; a wiki artifact of another class
     * is copied property by property into a new object; anything else, a null input or a failed
     * copy gives null.
     */
    public static WikiPageDto narrow(ArtifactDto artifact) {
        WikiPageDto wikiPage = null;
        if (artifact != null) {
            if (artifact instanceof WikiPageDto) {
                wikiPage = (WikiPageDto)artifact;
            } else if (artifact.isWikiPage()) {
                wikiPage = new WikiPageDto();
                try {
                    BeanUtils.copyProperties(wikiPage, artifact);
                } catch (Exception ex) {
                    log.error("Unable to convert artifact to wiki page", ex);
                    wikiPage = null;
                }
            }
        }
        return wikiPage;
    }

    public static List<WikiPageDto> narrow(Collection<ArtifactDto> artifacts) {
        // Input without elements yields an immutable empty list; non-wiki artifacts are dropped,
        // so the result can be shorter than the input.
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

    public static Map<WikiPageDto, WikiPageDto> narrow(Map<ArtifactDto, ArtifactDto> artifacts) {
        // Entries whose key is not a wiki page are dropped, while a value that is not one becomes
        // null. Converted keys can be new objects, so lookups by a caller's page rely on
        // WikiPageDto's equals and hashCode.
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
     * The setters below wire the collaborators into the singleton; each one must be set before any
     * method that uses it is called.
     */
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

    public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }

    @Override
    public LicenseCode getLicenseCode() {
        return licenseCode;
    }

    @Override
    public void setLicenseCode(LicenseCode license) {
        this.licenseCode = license;
    }

    /**
     * A non-static inner class, so it resolves paths with the enclosing manager's DAO and finders;
     * the user, path and type given at construction decide how setDto replaces the root object
     * with the referenced one.
     */
    public class RelativeReference extends ReferenceDto {
        private UserDto user;
        private int type;
        private String path;

        /**
         * The group type is derived from the referenced object, and a non-identifiable object gets
         * a null object id.
         */
        public RelativeReference(UserDto user, ReferableDto refObj, String path, int type) {
            this(user, GroupTypeClassUtils.objectToGroupType(refObj), refObj instanceof IdentifiableDto ? ((IdentifiableDto)refObj).getId() : null,
                    path, type);
        }

        public RelativeReference(UserDto user, Integer typeId, Integer objId, String path, int type) {
            super(typeId, objId);
            this.user = user;
            this.type = type;
            this.path = path;
        }

        @Override
        public void setDto(ReferableDto dto) {
            // Only an identifiable root with a path is resolved; any other DTO is passed straight
            // to the superclass.
            if (dto instanceof IdentifiableDto && path != null) {
                IdentifiableDto root = (IdentifiableDto)dto;
                EntityCache cache = EntityCache.getInstance(user);
                // The key combines user id, root id and path, so the user must not be null here.
                String decoratedPath = CodeBeamerUtils.decoratePageName(user.getId(), root.getId(), path);
                // A cached null counts as a miss and is resolved again. Because dto is overwritten
                // here, a failed resolution hands null rather than the root to the superclass.
                if ((dto = cache.getResource(decoratedPath, ReferableDto.class)) == null) {
                    if (root instanceof ProjectDto && (type == 1 || type == 2)) {
                        // artifact looked up by its path in the project
                        String fileName = path.indexOf("/") != -1 ? StringUtils.substringAfterLast(path, "/") : path;
                        List<ArtifactDto> found = artifactDao.findByProjectAndNameAndType(user, root.getId(), PersistenceUtils.createSingleItemList(fileName), type);
                        for (ArtifactDto artifact : found) {
                            if (artifact.getPath().equals(path)) {
                                dto = artifact;
                                break;
                            }
                        }
                    } else {
                        // wiki or wiki documents
                        WikiPageDto wikiPage = null;
                        String attachmentName = null;
                        if (root instanceof WikiPageDto) {
                            // linked document belongs to a wiki page
                            wikiPage = (WikiPageDto)root;
                            // Under a wiki page root the whole path is the attachment name.
                            attachmentName = path;
                        } else {
                            // The page name is the part before the first slash and the attachment
                            // the part after the last; "Home/diagram.png" gives page "Home" and
                            // attachment "diagram.png", while "Home" alone gives a null
                            // attachment.
                            String pageName = StringUtils.trim(StringUtils.substringBefore(path, "/")); 
                            attachmentName = StringUtils.trimToNull(StringUtils.substringAfterLast(path, "/"));
                            if (root instanceof ProjectDto && type == 6) {
                                // linked wiki page in a project
                                wikiPage = findByUserProjectAndName(user, root.getId(), pageName);
                            } else if (root instanceof UserDto && type == 8) {
                                // linked wiki page of a user
                                wikiPage = findByUserAndName(user, root.getId(), pageName);
                            }
                        }
                        if (wikiPage != null) {
                            // The resolved object is the ArtifactCommentManager entry with that
                            // name on the page.
                            dto = ArtifactCommentManager.getInstance().findByArtifactAndName(user, wikiPage.getId(), attachmentName);
                        }
                    }
                    // Stored even when null, though the getResource check above still re-resolves
                    // a null entry on the next call.
                    cache.addResource(decoratedPath, dto);
                }
            }
            super.setDto(dto);
        }
    }
}
