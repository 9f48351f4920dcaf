/*
 * Finds the references of an entity and evaluates the object filters of an association type, then
 * turns the results into HTML links or paged lists. Filters are dispatched by entity type ID to
 * the matching domain manager. The type IDs are the indices of REF_OBJ_TYPE_NAMES, for example 9
 * for items and 11 for forum posts. The request-based evaluate reads per-filter paging and sorting
 * parameters, evaluates each filter through the paged evaluateFilter and writes the page size back
 * into the request. That paged path calls getPage, which sorts in memory, for every type except
 * items. The domain managers, DAO and resolver are injected through setters before use.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;

public class EntityReferenceManager {

    /**
     * Lower and upper bounds for the page size taken from the "pagesize" request parameter; the
     * upper one also caps the "itemNumber" attribute.
     */
    public final static int MIN_PAGE_SIZE = 15;
    public final static int MAX_PAGE_SIZE = 500;

    /**
     * Accessors for the from side and the to side of a reference, passed to EntityCache to choose
     * which end of each reference gets resolved.
     */
    public static final ReferenceAccessor<AbstractReferenceDto> SOURCE_REFS = AbstractReferenceDto.FromReferences;
    public static final ReferenceAccessor<AbstractReferenceDto> TARGET_REFS = AbstractReferenceDto.ToReferences;

    /**
     * Indexed by entity type ID; the switch cases in describeFilter and evaluateFilter use the
     * same IDs.
     */
    public static final String[] REF_OBJ_TYPE_NAMES = {"Unknown"             // 0 -> Unknown
        , "Users"               // 1 -> user
        , "Projects"            // 2 -> project
        , "Issue Trackers/Item Categories" // 3 -> tracker
        , "Forums"              // 4 -> forum
        , "Documents"           // 5 -> artifact
        , "Builds"              // 6 -> -
        , "Source Files"        // 7 -> -
        , "Document Comments"   // 8 -> -
        , "Issues/Items"        // 9 -> issue
        , "Item Comments"       // 10 -> -
        , "Forum Posts"         // 11 -> forumPost
        , "Item Attachments"    // 12
        , "Roles"               // 13 -> -
        , "SCM Commits"         // 14 -> -
    };

    private static final Logger logger = Logger.getLogger(EntityReferenceManager.class);

    private static EntityReferenceManager instance = new EntityReferenceManager();

    /**
     * Builds an anchor whose href is argument 0 followed by argument 1 and whose text is argument
     * 2. Only these three of the arguments passed in getReference appear in the output.
     */
    private static MessageFormat referablePattern = new MessageFormat("<a href=\"{0}{1}\">{2}</a>");

    public static String getReferencedObjectsType(int typeId) {
        // Out-of-range IDs map to index 0. For example, 20 or -1 gives "Unknown", while 9 gives
        // "Issues/Items".
        return REF_OBJ_TYPE_NAMES[(typeId >= 0 && typeId < REF_OBJ_TYPE_NAMES.length) ? typeId : 0];
    }

    /**
     * Reference rows come from here; findAndResolveBySource and findAndResolveByTarget only add
     * resolution on top.
     */
    protected EntityReferenceDao entityReferenceDao;

    private UserManager userManager;

    private ProjectManager projectManager;

    private TrackerManager trackerManager;

    private TrackerItemManager itemManager;

    private ForumManager forumManager;

    private ForumPostManager forumPostManager;

    private ArtifactManager artifactManager;
    
    /**
     * Turns a group description into the referable object it points to, for the given user.
     */
    private EntityReferenceResolver entityReferenceResolver;

    protected EntityReferenceManager() {
    }

    public static EntityReferenceManager getInstance() {
        return instance;
    }

    /**
     * find the outgoing references of an entity
     *
     * @param fromTypeId entity type ID
     * @param fromId     entity ID
     * @return the outgoing link list
     */
    public List<EntityReferenceDto> findAndResolveBySource(UserDto user, Integer fromTypeId, Integer fromId) {
        // Outgoing references start at this entity, so the target side is resolved to show what
        // they point at.
        List<EntityReferenceDto> outgoingReferences = entityReferenceDao.findBySource(fromTypeId, fromId);
        EntityCache.getInstance(user).resolve(outgoingReferences, true, TARGET_REFS);
        return outgoingReferences;
    }

    /**
     * find the incoming references of an entity
     *
     * @param toTypeId entity type ID
     * @param toId     entity ID
     * @return the incoming link list
     */
    public List<EntityReferenceDto> findAndResolveByTarget(UserDto user, Integer toTypeId, Integer toId) {
        List<EntityReferenceDto> incomingReferences = entityReferenceDao.findByTarget(toTypeId, toId);
        // Incoming references end at this entity, so the source side is the one resolved.
        EntityCache.getInstance(user).resolve(incomingReferences, true, SOURCE_REFS);
        return incomingReferences;
    }            
    
    public ReferableDto resolve(UserDto user, GroupDto group) {
        return entityReferenceResolver.resolve(user, group);
    }

    /**
     * Creates a clickable reference for the given object
     *
     * @param contextPath the context path
     * @param target      the referable object
     */
    public String getReference(String contextPath, ReferableDto target) {
        String refStr = null;
        // Users get their link from UserManager. A null target falls through and yields null.
        if (target instanceof UserDto) {
            refStr = userManager.getReference(contextPath, (UserDto) target);
        } else if (target != null) {
            String urlLink = target.getUrlLink();
            // Without a URL the link points to "#", and the context path is dropped so the href is
            // exactly "#".
            if (StringUtils.isEmpty(urlLink)) {
                contextPath = "";
                urlLink = "#";
            }
            // The description is cut to 25 characters before HTML escaping. A null description
            // stays null and makes the method fall back to the interwiki link.
            String abbrevDescription = StringEscapeUtils.escapeHtml(abbreviate(target.getShortDescription()));
            String interwikiLink = target.getInterwikiLink();
            String[] params = {StringUtils.defaultString(contextPath), urlLink, abbrevDescription, interwikiLink, target.getIconUrl()};
            // After the "#" substitution urlLink is never blank, so in practice only a blank
            // description selects the interwiki link.
            if (StringUtils.isNotBlank(urlLink) && StringUtils.isNotBlank(abbrevDescription)) {
                refStr = referablePattern.format(params);
            } else {
                refStr = interwikiLink;
            }
        }
        return refStr;
    }

    /**
     * Shorthand to abbreviate descriptions in a consistent way.
     */
    public static String abbreviate(String string) {
        // StringUtils.abbreviate keeps strings of up to 25 characters. Longer ones become their
        // first 22 characters plus "...", and null stays null.
        return StringUtils.abbreviate(string, 25);
    }

    /**
     * Return an ordered page of items based on the given page parameters.
     */
    public static <T extends ReferableDto> PaginatedDtoList<T> getPage(Collection<T> items, PaginatedDtoList<?> page) {
        if (items != null) {
            // Nothing is sorted for null, empty or single-item collections, or when no page is
            // given; the page is then cut unsorted.
            if (items.size() > 1 && page != null) {
                boolean descending = page.getSortDirection() == SortOrderEnum.DESCENDING;
                if ("id".equalsIgnoreCase(page.getSortCriterion())) {
                    // A List argument is sorted in place, so the caller's list order changes;
                    // other collections are copied first.
                    List list = (items instanceof List) ? (List) items : new ArrayList<T>(items);
                    Collections.sort(list, new IdentifiableDto.IdComparator(descending));
                    items = list;
                } else {
                    // Any criterion other than "id", including null, sorts by description. The
                    // page's criterion is then rewritten to "shortDescription" to match what was
                    // actually applied.
                    List<T> list = (items instanceof List) ? (List<T>) items : new ArrayList<T>(items);
                    Collections.sort(list, new ReferableDto.DescriptionComparator(descending));
                    items = list;
                    page.setSortCriterion("shortDescription");
                }
                // Normalises the direction: anything that is not DESCENDING, null included, is
                // stored as ASCENDING.
                page.setSortDirection((descending) ? SortOrderEnum.DESCENDING : SortOrderEnum.ASCENDING);
            }
        }

        return PaginatedDtoList.getPage(items, page);
    }

    public String describeFilter(UserDto user, ObjectFilterDto filter, String contextPath) {
        String result = null;
        // A filter without a type, domain or domain ID is not described, and the result is null.
        if (filter != null && filter.getType() != null && filter.getDomain() != null && filter.getDomain().getId() != null) {
            ObjectFilterDto description = null;
            switch (filter.getType()) {
                case 1:
                    description = userManager.describeFilter(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 2:
                    description = projectManager.describeFilter(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 3:
                    description = trackerManager.describeFilter(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 4:
                    description = forumManager.describeFilter(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 5:
                    description = artifactManager.describeFilter(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 9:
                    description = itemManager.describeFilter(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 11:
                    description = forumPostManager.describeFilter(user, filter.getDomain(), filter.getQualifier());
                    break;
                default:
                    logger.warn("describeFilter() for [type=" + filter.getType() + "] not implemented");
            }

            // The qualifier returned by the domain manager is used as a MessageFormat pattern
            // whose {0} becomes a link to the resolved domain. An unknown type or a blank
            // qualifier leaves the result null.
            if (description != null && StringUtils.isNotBlank(description.getQualifier())) {
                ReferableDto domain = this.resolve(user, description.getDomain());
                String[] params = new String[]{
                    StringUtils.defaultString(getReference(contextPath, domain))};
                result = MessageFormat.format(description.getQualifier(), (Object[]) params);
            }
        }
        return result;
    }

    public String describe(UserDto user, AssociationTypeDto associationType, String contextPath) {
        StringBuffer buf = new StringBuffer();
        // A missing association type is described as "Static"; otherwise its own description is
        // used.
        if (associationType == null) {
            buf.append("Static");
        } else {
            buf.append(associationType.getDescription());
        }

        return buf.toString();
    }

    public Collection<? extends ReferableDto> evaluateFilter(UserDto user, ObjectFilterDto filter) {
        // Incomplete filters and unknown types both give this immutable empty list instead of
        // null.
        Collection<? extends ReferableDto> result = Collections.emptyList();
        if (filter != null && filter.getType() != null && filter.getDomain() != null && filter.getDomain().getId() != null) {
            switch (filter.getType()) {
                case 1:
                    result = userManager.findUsers(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 2:
                    result = projectManager.findProjects(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 3:
                    result = trackerManager.findTrackers(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 4:
                    result = forumManager.findForums(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 5:
                    result = artifactManager.findArtifacts(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 9:
                    result = itemManager.findItems(user, filter.getDomain(), filter.getQualifier());
                    break;
                case 11:
                    result = forumPostManager.findPosts(user, filter.getDomain(), filter.getQualifier());
                    break;
                default:
                    logger.warn("evaluateFilter() for [type=" + filter.getType() + "] not implemented");
            }
        }
        return result;
    }

    public PaginatedDtoList<? extends ReferableDto> evaluateFilter(UserDto user, ObjectFilterDto filter, PaginatedDtoList<?> page) {
        PaginatedDtoList<? extends ReferableDto> result = null;
        // Returns null for an incomplete filter. Callers such as evaluate keep their own empty
        // page in that case.
        if (filter != null && filter.getType() != null && filter.getDomain() != null && filter.getDomain().getId() != null) {
            switch (filter.getType()) {
                case 9:
                    // the item manager does the paging itself
                    result = itemManager.findItems(user, filter.getDomain(), filter.getQualifier(), page);
                    break;
                default: {
                    // Every other type loads its full result and pages it in memory through
                    // getPage, so sorting and cutting happen here.
                    Collection<? extends ReferableDto> found = evaluateFilter(user, filter);
                    result = getPage(found, page);
                }
            }
        }
        return result;
    }

    public Map<ObjectFilterDto, PaginatedDtoList<? extends ReferableDto>> evaluate(UserDto user, AssociationTypeDto associationType, HttpServletRequest request) {
        Map<ObjectFilterDto, PaginatedDtoList<? extends ReferableDto>> result = Collections.emptyMap();
        if (associationType != null && associationType.getFilters() != null && !associationType.getFilters().isEmpty()) {
            // The size is clamped to 15..500 and defaults to 30. For example, "1000" gives 500,
            // "5" gives 15, and a missing or non-numeric value gives 30.
            int pageSize = Math.max(MIN_PAGE_SIZE, Math.min(MAX_PAGE_SIZE, NumberUtils.toInt(request.getParameter("pagesize"), 30)));
            int maxFullSize = 0;
            // LinkedHashMap keeps the association type's filter order for display.
            result = new LinkedHashMap<ObjectFilterDto, PaginatedDtoList<? extends ReferableDto>>(associationType.getFilters().size());
            for (ObjectFilterDto filter : associationType.getFilters()) {
                // Request parameters are scoped per filter by its hash code. A filter hashing to
                // 42 reads "page-42", "sort-42" and "dir-42".
                int fltrId = filter.hashCode();
                // Missing, non-numeric, zero or negative page numbers all become page 1.
                int pageNo = Math.max(1, NumberUtils.toInt(request.getParameter("page-" + fltrId), 1));
                PaginatedDtoList<? extends ReferableDto> page = new PaginatedDtoList(pageNo, pageSize, Collections.EMPTY_LIST, 0);
                String sortCriterion = StringUtils.trimToNull(request.getParameter("sort-" + fltrId));
                // The direction is read only when a sort criterion is given, and only "desc", in
                // any case, selects descending.
                if (sortCriterion != null) {
                    page.setSortCriterion(sortCriterion);
                    page.setSortDirection((StringUtils.equalsIgnoreCase(request.getParameter("dir-" + fltrId), "desc") ? SortOrderEnum.DESCENDING : SortOrderEnum.ASCENDING));
                }
                // The empty placeholder page is kept when evaluation returns null, so every filter
                // always gets a map entry.
                PaginatedDtoList<? extends ReferableDto> evaluated = evaluateFilter(user, filter, page);
                if (evaluated != null) {
                    page = evaluated;
                }
                maxFullSize = Math.max(maxFullSize, page.getFullListSize());
                result.put(filter, page);
            }
            // update the request with the paging data
            request.setAttribute("pagesize", pageSize);
            // Reports the largest full result size among the filters, capped at 500. With sizes
            // 120 and 800 the attribute becomes 500.
            request.setAttribute("itemNumber", Math.min(MAX_PAGE_SIZE, maxFullSize));
        }
        return result;
    }

    public Collection<ReferableDto> evaluate(UserDto user, AssociationTypeDto associationType) {
        // Without filters an immutable empty list is returned; otherwise the results of all
        // filters are concatenated in filter order, with duplicates kept.
        List<ReferableDto> allMatches = Collections.emptyList();
        if (associationType != null && associationType.getFilters() != null && !associationType.getFilters().isEmpty()) {
            allMatches = new ArrayList<ReferableDto>();
            for (ObjectFilterDto filter : associationType.getFilters()) {
                Collection<? extends ReferableDto> matches = evaluateFilter(user, filter);
                allMatches.addAll(matches);
            }
        }
        return allMatches;
    }

    public Map<Integer, SortedSet<ReferableDto>> evaluateAndGroupByType(UserDto user, AssociationTypeDto associationType) {
        Collection<ReferableDto> allMatches = evaluate(user, associationType);
        // Takes the combined matches of evaluate and hands them to GroupTypeClassUtils, which
        // groups them by type.
        return GroupTypeClassUtils.groupObjectByType(allMatches);
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public void setProjectManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public void setTrackerManager(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }

    public void setForumManager(ForumManager forumManager) {
        this.forumManager = forumManager;
    }

    public void setTrackerItemManager(TrackerItemManager itemManager) {
        this.itemManager = itemManager;
    }

    public void setForumPostManager(ForumPostManager forumPostManager) {
        this.forumPostManager = forumPostManager;
    }

    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

    public void setEntityReferenceDao(EntityReferenceDao dao) {
        this.entityReferenceDao = dao;
    }
    
    public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
    	this.entityReferenceResolver = entityReferenceResolver;
    }
}
