/*
 * Manages tracker views, which are stored as artifacts: creating, updating, deleting and loading
 * by id are delegated to the injected ArtifactDaoImpl, and this class registers itself with it as
 * an extension whose hooks map view attributes, detect changed fields and evict cached views.
 * Lookups by owner, entity, type, status or name go through findViews, which fills the parameters
 * of the "selectViews" query, passes the rows through EntityCache, lets a private view hide a
 * public view of the same name, and caches each result under a resource key built by
 * getResourceName. findByName and findByNames read those resource keys before querying. A static
 * singleton is also handed to TrackerViewDto as its predicate factory.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyViewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterPredicate;
import com.oblavel.codebeamer.persistence.util.TrackerItemUpdatePredicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Inherits findList, findListById and getEntityTypeId from AbstractReferableDaoImpl, and
 * implements ArtifactDao.Extension so ArtifactDaoImpl can call the hooks below for views.
 */
public class TrackerViewDaoImpl extends AbstractReferableDaoImpl<TrackerViewDto> implements TrackerViewDao, ArtifactDao.Extension<TrackerViewDto> {

	private static final Logger logger= Logger.getLogger(TrackerViewDaoImpl.class);

    /**
     * Declared before the static block, so the instance is fully constructed by the time the block
     * passes it on.
     */
    private static final TrackerViewDaoImpl instance = new TrackerViewDaoImpl();

    static {
        // Gives TrackerViewDto this instance as its predicate factory; createPredicate below is
        // the method that factory role provides.
        TrackerViewDto.setPredicateFactory(instance);
    }

    /**
     * Protected, so callers outside the package hierarchy go through getInstance; the second class
     * passed to super is the one createCacheEntry wraps views in.
     */
    protected TrackerViewDaoImpl() {
        super(EntityCache.ARTIFACT_TYPE, TrackerViewDto.class, ReadOnlyViewDto.class);
    }

    public static TrackerViewDao getInstance() {
        return instance;
    }

    @Override
    public int getArtifactType() {
        return 24;
    }

    @Override
    public ArtifactDao.Extension<? super TrackerViewDto> getSuperExtension() {
        return null;
    }

    /**
     * Target of every create, update, delete and findById call below, so it must be set before any
     * of them runs.
     */
    private ArtifactDaoImpl artifactDao;

    /**
     * Besides storing the DAO, registers this extension with it; passing null only clears the
     * field and registers nothing.
     */
    public void setArtifactDao(ArtifactDaoImpl dao) {
        this.artifactDao = dao;
        if (dao!=null) {
            dao.registerExtension(this);
        }
    }

	/**
	 * Used by findViews to locate the tracker in its hierarchy and by filterTrackerViews to get
	 * the template hierarchy, so it must be set before views are searched by tracker view type.
	 */
	private TrackerDao trackerDao;

    public void setTrackerDao(TrackerDao dao) {
    	this.trackerDao = dao;
    }

    /**
     * Attribute keys shared by addAttributes, bind and needsNewRevision; ATTR_LAYOUT is used only
     * by needsNewRevision, to report a status change.
     */
    public static final String ATTR_PUBLIC      = "public";
    public static final String ATTR_LAYOUT      = "layout";
    public static final String ATTR_FIELDS      = "fields";
    public static final String ATTR_CONDITION   = "condition";
    public static final String ATTR_ADVANCED    = "advanced";
    public static final String ATTR_SORTING     = "sorting";

    @Override
    @Deprecated
    public void addAttributes(TrackerViewDto domainObject, Map<String, Object> targetNode) {
        if (domainObject!=null && targetNode!=null) {
            targetNode.put(ATTR_PUBLIC, domainObject.isPublic());
            String fieldLayout = StringUtils.trimToNull(domainObject.getFieldLayout());
            if (fieldLayout!=null) {
                targetNode.put(ATTR_FIELDS, fieldLayout);
            } else {
                targetNode.remove(ATTR_FIELDS);
            }
            String crit = StringUtils.trimToNull(domainObject.getRawCriteria());
            if (crit!=null) {
                targetNode.put(ATTR_CONDITION, crit);
            } else {
                targetNode.remove(ATTR_CONDITION);
            }
            crit = StringUtils.trimToNull(domainObject.getAdvancedCriteria());
            if (crit!=null) {
                targetNode.put(ATTR_ADVANCED, crit);
            } else {
                targetNode.remove(ATTR_ADVANCED);
            }
            crit = StringUtils.trimToNull(domainObject.getSorting());
            if (crit!=null) {
                targetNode.put(ATTR_SORTING, crit);
            } else {
                targetNode.remove(ATTR_SORTING);
            }
        }
    }

    @Override
    @Deprecated
    public void bind(TrackerViewDto domainObject, ObjectNode sourceNode) {
        if (domainObject!=null && sourceNode!=null) {
            JsonNode value = sourceNode.remove(ATTR_PUBLIC);
            if (value!=null && value.isBoolean()) {
                domainObject.setPublic(value.asBoolean());
            }
            value = sourceNode.remove(ATTR_FIELDS);
            if (value!=null && value.isTextual()) {
                domainObject.setFieldLayout(value.asText());
            }
            value = sourceNode.remove(ATTR_CONDITION);
            if (value!=null && value.isTextual()) {
                domainObject.setRawCriteria(value.asText());
            }
            value = sourceNode.remove(ATTR_ADVANCED);
            if (value!=null && value.isTextual()) {
                domainObject.setAdvancedCriteria(value.asText());
            }
            value = sourceNode.remove(ATTR_SORTING);
            if (value!=null && value.isTextual()) {
                domainObject.setSorting(value.asText());
            }
        }
    }

    @Override
    public void create(TrackerViewDto domainObject) {
        artifactDao.create(domainObject);
    }

    @Override
    @Deprecated
    public void prepare(TrackerViewDto domainObject, BinaryStreamDto content, boolean nameChanged) {
        ArtifactDto parent = domainObject.getParent();
        if (parent!=null && parent.getId()!=null) {
            /* everything is fine */
        } else {
            throw new IllegalArgumentException("A (tracker) view must be attached to a subject/parent");
        }

    }

    @Override
    @Deprecated
    public void create(TransactionStatus transaction, TrackerViewDto domainObject, BinaryStreamDto content) throws Exception {
        // SessionCache.getInstance can return null, in which case there is nothing to evict.
        SessionCache cache = SessionCache.getInstance();
        if (cache!=null) {
            // Evicts every session-cached view whose name equals the new view's name, so name
            // lookups do not return an earlier entry.
            cache.removeResources(new TrackerViewNameFilter(domainObject.getName()));
        }
    }

    @Override
    @Deprecated
    public void copy(TransactionStatus transaction, VersionReferenceDto<? extends TrackerViewDto> source, TrackerViewDto copy) throws Exception {
        SessionCache cache = SessionCache.getInstance();
        if (cache!=null) {
            cache.removeResources(new TrackerViewNameFilter(copy.getName()));
        }
    }

    @Override
    @Deprecated
    public void removeFromCache(Integer objectId) {

    }

    @Override
    public void update(TrackerViewDto domainObject) {
        artifactDao.update(domainObject);
    }

    @Override
    @Deprecated
    public void needsNewRevision(TrackerViewDto head, TrackerViewDto domainObject, List<String> changedFields) {
        if (head.isPublic()!=domainObject.isPublic()) {
            changedFields.add(ATTR_PUBLIC);
        }
        if (IdentifiableDto.compare(head.getStatus(), domainObject.getStatus())!=0) {
            changedFields.remove("status");
            changedFields.add(ATTR_LAYOUT);
        }
        if (NamedDto.compareString(head.getFieldLayout(), domainObject.getFieldLayout())!=0) {
            changedFields.add(ATTR_FIELDS);
        }
        if (NamedDto.compareString(head.getRawCriteria(), domainObject.getRawCriteria())!=0) {
            changedFields.add(ATTR_CONDITION);
        }
        if (NamedDto.compareString(head.getAdvancedCriteria(), domainObject.getAdvancedCriteria())!=0) {
            changedFields.add(ATTR_ADVANCED);
        }
        if (NamedDto.compareString(head.getSorting(), domainObject.getSorting())!=0) {
            changedFields.add(ATTR_SORTING);
        }
    }

    @Override
    @Deprecated
    public void update(TransactionStatus transaction, TrackerViewDto head, TrackerViewDto body, BinaryStreamDto content) throws Exception {
        // Evicts views under the new name and, when the name changed, also under the old one;
        // otherwise a lookup by the old name could still find the renamed view.
        SessionCache cache = SessionCache.getInstance();
        if (cache!=null) {
            cache.removeResources(new TrackerViewNameFilter(body.getName()));
            if (NamedDto.compareNames(body, head)!=0) {
                cache.removeResources(new TrackerViewNameFilter(head.getName()));
            }
        }
    }

    @Override
    public void delete(UserDto user, Integer viewId) {
        artifactDao.delete(user, viewId);
    }

    @Override
    @Deprecated
    public void remove(TransactionStatus transaction, Collection<Integer> ids) throws Exception {
        SessionCache cache = SessionCache.getInstance();
        if (cache!=null) {
            // Only ids are known here, not names, so a null name is used, which matches every
            // cached TrackerViewDto.
            cache.removeResources(new TrackerViewNameFilter(null));
        }
    }

    @Override
    @Deprecated
    public void restore(TransactionStatus transaction, Collection<Integer> ids) throws Exception {

    }

    @Override
    @Deprecated
    public void delete(TransactionStatus transaction, Collection<Integer> ids) throws Exception {
        SessionCache cache = SessionCache.getInstance();
        if (cache!=null) {
            cache.removeResources(new TrackerViewNameFilter(null));
        }
    }

    @Override
    @Deprecated
    public List<AccessPermissionDto> prepareAccessPermissions(Integer connectId, List<AccessPermissionDto> original, Set<Integer> dstParentIds) {
        // Views add no permissions of their own; the list given is returned unchanged.
        return original;
    }

    @Override
    @Deprecated
    public void getAccessPermissions(Set<Integer> reqIds, Map<Integer, Map<Integer, List<AccessPermissionDto>>> result) {

    }

    @Override
    public void preparePermissionCheck(EntityCache cache, Collection<TrackerViewDto> views) {
        // The raw Collection cast lets the list of views pass where the artifact DAO expects
        // artifacts.
        artifactDao.preparePermissionCheck(cache, (Collection) views);
    }

    @Override
    public TrackerViewDto checkPermissions(EntityCache cache, TrackerViewDto view) {
    	if (cache!=null && cache.getUser()!=null && view!=null && view.getId()!=null && !TrackerViewDto.REFERENCE_VIEW_TYPE.equals(view.getViewTypeId()) && !view.isPublic() &&
    			!IdentifiableDto.equals(view.getOwner(), cache.getUser())) {
    		ArtifactDto subject = cache.getArtifact(view.getParent());
    		if (subject==null) {
    			return null;
    		}
    	}
    	return view!=null && (cache==null || cache.getUser()==null || !view.isDeleted() || cache.hasOption(EntityCache.ARTIFACT_TYPE, EntityCache.Option.IgnoreDeletedFlag)) ? view : null;
    }

    @Override
    public TrackerViewDto createCacheEntry(EntityCache cache, TrackerViewDto view) {
        // Swaps project, parent, owner and last modifier for the instances the cache holds,
        // keeping the existing reference where the cache has none.
        if (cache!=null && view!=null) {
            ProjectDto project = cache.getProject(view.getProject());
            if (project!=null) {
                view.setProject(project);
            }
            ArtifactDto parent = cache.getArtifact(view.getParent());
            if (parent!=null) {
                view.setParent(parent);
            }
            UserDto owner = cache.getUser(view.getOwner());
            if (owner!=null) {
                view.setOwner(owner);
            }
            UserDto lastModifierBy = cache.getUser(view.getLastModifiedBy());
            if (lastModifierBy!=null) {
                view.setLastModifiedBy(lastModifierBy);
            }
            // The predicate is set before wrapping, so the ReadOnlyViewDto is built from a view
            // that already has it; the wrapper, not the given view, is returned.
            view.setPredicate(createPredicate(view));
            view = new ReadOnlyViewDto(view);
        }
        return view;
    }

    @Override
    public Predicate createPredicate(TrackerViewDto view) {
        Predicate predicate = null;
        if (view!=null) {
            TrackerViewDto.PredicateFactory factory = null;
            if (TrackerViewDto.TRACKER_VIEW_TYPE.equals(view.getViewTypeId())) {
                factory = TrackerItemFilterPredicate.factory;
            } else if (TrackerViewDto.ISSUE_CHANGES_FILTER.equals(view.getViewTypeId())) {
                factory = TrackerItemUpdatePredicate.factory;
            }
            if (factory!=null) {
                predicate = factory.createPredicate(view);
            }
        }
        return predicate;
    }

    @Override
    protected List<TrackerViewDto> findListByIds(UserDto user, Collection<Integer> idSet) {
    	// Views are loaded by id through artifactDao instead, so this inherited path only logs a
    	// warning and returns an empty list.
    	logger.warn("findListByIds() should not be called");
        return Collections.emptyList();
    }

    @Override
    public TrackerViewDto findById(UserDto user, Integer viewId) {
        // The artifact DAO can return an artifact of any type; anything that is not a
        // TrackerViewDto, null included, becomes null.
        ArtifactDto view = artifactDao.findById(user, viewId);
        return view instanceof TrackerViewDto ? (TrackerViewDto)view : null;
    }

    @Override
    public List<TrackerViewDto> findById(UserDto user, Collection<?> viewIds) {
        // Stays the immutable empty list unless views are found; entries that are not
        // TrackerViewDto are dropped, so the result can be shorter than viewIds.
        List<TrackerViewDto> result = Collections.emptyList();
        List<ArtifactDto> views = artifactDao.findById(user, viewIds);
        if (views!=null && views.size()>0) {
            result = new ArrayList<TrackerViewDto>(views.size());
            for (ArtifactDto view : views) {
                if (view instanceof TrackerViewDto) {
                    result.add((TrackerViewDto)view);
                }
            }
        }
        return result;
    }

    @Override
    public List<TrackerViewDto> findAll(UserDto user) {
        // With every filter null, the query is restricted only by the user's id, when a user is
        // given.
        return findViews(user, null, null, null, null);
    }

    @Override
    public List<TrackerViewDto> findAll(UserDto user, Integer entityId, Integer viewType) {
        // A single type is wrapped in a singleton list; a null type means no type restriction.
        return findViews(user, entityId, viewType!=null ? Collections.singletonList(viewType) : null, null, null);
    }

    @Override
    public List<TrackerViewDto> findAll(UserDto user, Integer entityId, Integer viewType, List<Integer> statuses) {
        return findViews(user, entityId, viewType!=null ? Collections.singletonList(viewType) : null, statuses, null);
    }

    @Override
    public List<TrackerViewDto> findAll(UserDto user, Integer entityId, List<Integer> viewTypes, List<Integer> statuses) {
        return findViews(user, entityId, viewTypes, statuses, null);
    }

    @Override
    public TrackerViewDto findByName(UserDto user, Integer entityId, String viewName, Integer...viewTypes) {
        // A blank name, or a viewTypes array of length zero, yields null, while a null array means
        // any type.
        TrackerViewDto result = null;
        if (StringUtils.isNotBlank(viewName) && (viewTypes==null || viewTypes.length>0)) {
            // Resource keys need both entity and type, so the cache is read only when both are
            // known; types are tried in the given order and the first hit wins.
            if (entityId!=null && viewTypes!=null) {
                EntityCache cache = EntityCache.getInstance(user);
                for (Integer viewType : viewTypes) {
                    // The assignment inside the condition keeps the hit in result; null types are
                    // skipped.
                    if (viewType!=null && (result=cache.getResource(getResourceName(entityId, viewType, viewName), TrackerViewDto.class))!=null) {
                        break;
                    }
                }
            }
            if (result==null) {
                // Falls back to the query and takes the first view of the filtered result.
                List<TrackerViewDto> found = findViews(user, entityId, viewTypes!=null ? Arrays.<Integer> asList(viewTypes) : null, null, Collections.singletonList(viewName));
                if (found!=null && found.size()>0) {
                    result = found.get(0);
                }
            }
        }
        return result;
    }

    @Override
    public List<TrackerViewDto> findByNames(UserDto user, Integer entityId, Integer viewType, Collection<String> names) {
        // With entity and type known, cached views are collected first and the names not found are
        // sent in a single query; otherwise all names go straight to the query.
        List<TrackerViewDto> result = Collections.emptyList();
        if (names!=null && names.size()>0) {
            if (entityId!=null && viewType!=null) {
                EntityCache cache = EntityCache.getInstance(user);
                Set<String> missingNames = null;
                for (String name : names) {
                    // Blank names are skipped in the cached path, though they reach the query in
                    // the other branch.
                    if (StringUtils.isNotBlank(name)) {
                        TrackerViewDto view = cache.getResource(getResourceName(entityId, viewType, name), TrackerViewDto.class);
                        if (view!=null) {
                            if (result.isEmpty()) {
                                result = new ArrayList<TrackerViewDto>(names.size());
                            }
                            result.add(view);
                        } else {
                            if (missingNames==null) {
                                // A TreeSet removes duplicate missing names and hands them to the
                                // query sorted.
                                missingNames = new TreeSet<String>();
                            }
                            missingNames.add(name);
                        }
                    }
                }
                if (missingNames!=null) {
                    List<TrackerViewDto> views = findViews(user, entityId, viewType!=null ? Collections.<Integer> singletonList(viewType) : null, null, missingNames);
                    if (views!=null && !views.isEmpty()) {
                        // With no cache hits, the query's own list becomes the result; otherwise
                        // its views are appended after the cached ones.
                        if (result.isEmpty()) {
                            result = views;
                        } else {
                            result.addAll(views);
                        }
                    }
                }
            } else {
                result = findViews(user, entityId, viewType!=null ? Collections.<Integer> singletonList(viewType) : null, null, names);
            }
        }
        return result;
    }

    protected List<TrackerViewDto> findViews(UserDto user, Integer entityId, List<Integer> viewTypes, List<Integer> statuses, Collection<String> names) {
    	// Set only when the tracker path is searched; after the query it selects
    	// filterTrackerViews over filterUserViews.
    	NodeHierarchy.Node tracker = null;
        Map<String, Object> param = new HashMap<String, Object>(8);
        if (user!=null) {
            param.put("ownerId", user.getId());
        }
        if (entityId!=null) {
        	// When tracker view types are requested and the tracker sits deeper than level 1 in
        	// its hierarchy, the query covers the ids of every node on the tracker's path instead
        	// of the single entity.
        	if (viewTypes!=null && CollectionUtils.containsAny(viewTypes, TrackerViewDto.TRACKER_VIEW_TYPES) &&
        			(tracker=trackerDao.getTrackerInHierarchy(entityId))!=null && tracker.getLevel()>1) {
        		param.put("entityIds", new NodeHierarchy.NodeIdCollector(tracker.getPath()));
        	} else {
        		param.put("entityId", entityId);
        	}
        }
        if (viewTypes!=null) {
            param.put("typeIds", viewTypes);
        }
        if (names!=null && names.size()>0) {
            // Copied into a list so any Collection of names can be passed to the query.
            param.put("names", new ArrayList<String>(names));
        }
        if (statuses!=null && statuses.size()>0) {
            param.put("layouts", statuses);
        }

        List<TrackerViewDto> result = findList("selectViews", param);
        if (result!=null && result.size()>0) {
            EntityCache cache = EntityCache.getInstance(user);
            // The list returned by cache.put replaces the query result, so later steps work on
            // that list.
            result = cache.put(getEntityTypeId(), result);
            // Hiding only matters when there are at least two views.
            if (result.size()>1) {
            	if (tracker!=null && tracker.getLevel()>1) {
            		result = filterTrackerViews(trackerDao.getTrackerTemplateHierarchy(), tracker, result);
            	} else if (user!=null && user.getId()!=null) {
            		result = filterUserViews(result);
            	}
            }
            // Resource keys use the requested entityId, not each view's parent, so a view found on
            // another node of the tracker path is cached under the tracker that was asked for.
            if (entityId!=null && result.size()>0) {
                for (TrackerViewDto view : result) {
                	cache.addResource(getResourceName(entityId, view.getViewTypeId(), view.getName()), view);
                }
            }
        }
        return result;
	}

    protected String getResourceName(Integer entityId, Integer viewType, String viewName) {
        // For name "Open", entity 12 and type 3 the key is "V$Open#12-3"; viewName must not be
        // null, since its length sizes the buffer.
        StringBuilder buf = new StringBuilder(viewName.length()+15);
        buf.append("V$").append(viewName).append("#").append(entityId).append("-").append(viewType);
        return buf.toString();
    }

    protected String getResourceName(TrackerViewDto view) {
        // Keys by the view's own parent id, so the parent must be set.
        return getResourceName(view.getParent().getId(), view.getViewTypeId(), view.getName());
    }

    /**
     * Only when both public and private views are present does anything change: a public view is
     * dropped if a private view has the same parent, type and name. For example, private "Open"
     * and public "Open" on tracker 12 leave just the private one.
     */
    protected List<TrackerViewDto> filterUserViews(List<TrackerViewDto> views) {
        Map<String, UserDto> userViews = new HashMap<String, UserDto>(views.size());

        boolean containsPublicViews = false;

        for (TrackerViewDto view : views) {
            if (view.isPublic()) {
                containsPublicViews = true;
            } else {
                userViews.put(getResourceName(view), view.getOwner());
            }
        }

        if (userViews.size()>0 && containsPublicViews) {
            List<TrackerViewDto> filtered = new ArrayList<TrackerViewDto>(views.size());
            for (TrackerViewDto view : views) {
                if (view.isPublic() && userViews.containsKey(getResourceName(view))) {
                    /* a private view with the same name hides this public one */
                } else {
                    filtered.add(view);
                }
            }
            views = filtered;
        }

        return views;
    }


    protected List<TrackerViewDto> filterTrackerViews(NodeHierarchy hierarchy, NodeHierarchy.Node tracker, List<TrackerViewDto> views) {
        // Keys here use the given tracker's id for every view, so views with the same type and
        // name from different nodes of the path share one key.
        Map<String, UserDto> userViews = Collections.emptyMap();
        for (TrackerViewDto view : views) {
            if (!view.isPublic()) {
                if (userViews.isEmpty()) {
                    userViews = new HashMap<String, UserDto>(views.size());
                }
                userViews.put(getResourceName(tracker.getId(), view.getViewTypeId(), view.getName()), view.getOwner());
            }
        }

        // Sorts the given list in place by the hierarchy level of each view's parent.
        Collections.sort(views, new TrackerViewLevelComparator(hierarchy));

        // For each key, a later view in sorted order overwrites an earlier one, so exactly one
        // view per key is kept; the TreeMap also orders the result by key, that is by name text.
        Map<String, TrackerViewDto> filtered = new TreeMap<String, TrackerViewDto>();
        for (TrackerViewDto view : views) {
            String key = getResourceName(tracker.getId(), view.getViewTypeId(), view.getName());
            if (view.isPublic() && userViews.containsKey(key)) {
                /* a private view with the same name hides this public one */
            } else {
                filtered.put(key, view);
            }
        }

        return new ArrayList<TrackerViewDto>(filtered.values());
    }

    @Override
    public List<TrackerViewDto> getTrackerViews(UserDto user, TrackerDto tracker) {
        // Without a tracker id, an immutable empty list is returned.
        List<TrackerViewDto> result = Collections.emptyList();
        if (tracker!=null && tracker.getId()!=null) {
            result = findViews(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPES, null, null);
        }
        return result;
    }

    @Override
    public void setTrackerViews(UserDto user, TrackerDto tracker, Collection<? extends TrackerViewDto> views) {
        if (tracker!=null && tracker.getId()!=null && views!=null && views.size()>0) {
            // Loaded with a null user, so the query is not restricted to one owner.
            Map<Integer, TrackerViewDto> existing = PersistenceUtils.createLookupMap(getTrackerViews(null, tracker));

            Date now = new Date();

            for (TrackerViewDto view : views) {
                // Views already on the tracker by id, and views with blank names, are skipped.
                if (view!=null && !existing.containsKey(view.getId()) && StringUtils.isNotBlank(view.getName())) {
                    // Works on a clone, so the caller's objects are left unchanged; the id is
                    // cleared so creation stores a new artifact under this tracker.
                    view = view.clone();
                    view.setId(null);
                    view.setParent(tracker);
                    view.setLastModifiedBy(user);
                    view.setLastModifiedAt(now);
                    // The copy takes over the tracker's deleted level.
                    view.setDeletedLevel(tracker.getDeletedLevel());
                    view.setComment(null);
                    artifactDao.create(view);
                }
            }
        }
    }

    @Override
    public void deleteTrackerViews(UserDto user, TrackerDto tracker) {
        if (tracker!=null && tracker.getId()!=null) {
            // Reads the tracker's view ids with the "findTrackerViewIds" query and deletes them in
            // one call to the artifact DAO.
            artifactDao.delete(user, findListById("findTrackerViewIds", tracker.getId()));
        }
    }

    /**
     * Guava predicate over session cache entries: entries that are not TrackerViewDto never match,
     * and a null name matches every view.
     */
    public static class TrackerViewNameFilter implements com.google.common.base.Predicate<Map.Entry<String, Object>> {
        private String name;

        public TrackerViewNameFilter(String name) {
            this.name = name;
        }

        @Override
        public boolean apply(Map.Entry<String, Object> entry) {
            if (entry.getValue() instanceof TrackerViewDto) {
                TrackerViewDto view = (TrackerViewDto)entry.getValue();
                return name==null || name.equals(view.getName());
            }
            return false;
        }
    }

    /**
     * Orders views by the hierarchy level of their parent; items that are not views are passed to
     * the base comparator unchanged.
     */
    public static class TrackerViewLevelComparator extends NodeHierarchy.NodeLevelComparator {

		public TrackerViewLevelComparator(NodeHierarchy nodeRevision) {
			super(nodeRevision);
		}


		@Override
		protected int getLevel(Object item) {
			if (item instanceof TrackerViewDto) {
				// Replaces the view with its parent, so the level is taken from the node the view
				// belongs to rather than from the view itself.
				item = ((TrackerViewDto) item).getParent();
			}
			return super.getLevel(item);
		}
	}


}
