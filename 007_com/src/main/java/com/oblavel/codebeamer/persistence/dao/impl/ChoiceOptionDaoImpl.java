/*
 * Stores choice options as generic artifacts through the artifact DAO and builds cached lookup
 * maps from them. For trackers, findByTracker and findByTrackers load option rows and pass them
 * through the per-user EntityCache. buildChoiceOptions then lays them over the template tracker's
 * options into per-field maps keyed by both Integer ID and lower-cased name, ordered by position
 * and then name, and cached per tracker under "trackerChoiceOptions". setTrackerFieldChoiceOptions
 * reconciles a field's wanted options with the stored ones in one transaction, and
 * changeChoiceOptions merges partial changes into the current maps, feeds them to it and then
 * evicts the cached maps. Project status options follow the same pattern under
 * "artifactStatusOptions", where a project's map overlays the map for a null project. The
 * artifact, tracker and tracker field DAOs must be set before use, and setting the artifact DAO
 * registers this object with it as an extension.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ChoiceOptionDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache.Option;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyOptionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * {@link ChoiceOptionDao} implementation.
 *
 */
public class ChoiceOptionDaoImpl extends AbstractReferableDaoImpl<ChoiceOptionDto> implements ChoiceOptionDao, ArtifactDao.Extension<ChoiceOptionDto> {
    private static final Logger logger = Logger.getLogger(ChoiceOptionDaoImpl.class);
    /**
     * Created eagerly when the class loads and handed out by getInstance; its DAO fields stay null
     * until the setters below are called.
     */
    private static final ChoiceOptionDaoImpl instance = new ChoiceOptionDaoImpl();

    /**
     * These keys serve both as attribute map keys in addAttributes and bind and as entries in the
     * diff list built by needsNewRevision; POSITION appears only in diffs.
     */
    public static final String POSITION = "pos";
    public static final String NAME = "name";
    public static final String STYLE = "style";
    public static final String FLAGS = "flags";

    /**
     * Kept as the concrete type because this class calls registerExtension and the type-specific
     * create, update, remove and delete overloads on it.
     */
    private ArtifactDaoImpl artifactDao;
    private TrackerDao trackerDao;
    private TrackerFieldDao trackerFieldDao;

    protected ChoiceOptionDaoImpl() {
        // ReadOnlyOptionDto is the read-only class, matching createCacheEntry, which wraps every
        // cached option in it.
        super(EntityCache.ARTIFACT_TYPE, ChoiceOptionDto.class, ReadOnlyOptionDto.class);
    }

    public static ChoiceOptionDaoImpl getInstance() {
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getArtifactType() {
        // This is also the artifact type passed to artifactDao.create by the create methods of
        // this class.
        return 26;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArtifactDao.Extension<? super ChoiceOptionDto> getSuperExtension() {
        // Returning null declares no parent extension for this artifact type.
        return null;
    }

    /**
     * Sets the generic artifact DAO used for both reading and writing.
     */
    public void setArtifactDao(ArtifactDaoImpl artifactDao) {
        // A null argument only clears the field; a non-null DAO gets this object registered as an
        // extension on it.
        this.artifactDao = artifactDao;
        if (artifactDao != null) {
            artifactDao.registerExtension(this);
        }
    }

    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    public void setTrackerFieldDao(TrackerFieldDao trackerFieldDao) {
        this.trackerFieldDao = trackerFieldDao;
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void addAttributes(ChoiceOptionDto option, Map<String, Object> attributes) {
        // Copies all configuration attributes first and then forces the two special keys. For
        // example, with flags 0 a "flags" entry copied from the configuration attributes is
        // removed again, and a style of "  " trims to null and removes "style".
        if (option != null && attributes != null) {
            TrackerChoiceOptionDto config = option.getConfiguration();
            if (config != null) {
                attributes.putAll(config.getAttributes());
                if (config.getFlags() > 0) {
                    attributes.put(FLAGS, config.getFlags());
                } else {
                    attributes.remove(FLAGS);
                }
                String style = StringUtils.trimToNull(config.getStyle());
                if (style != null) {
                    attributes.put(STYLE, style);
                } else {
                    attributes.remove(STYLE);
                }
            } else {
                // Without a configuration neither special key may stay in the map, whatever the
                // caller put there.
                attributes.remove(FLAGS);
                attributes.remove(STYLE);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void bind(ChoiceOptionDto option, ObjectNode attributes) {
        // Builds a configuration only when the option has none; an existing configuration is kept
        // and the attributes node is left untouched.
        if (option != null) {
            TrackerChoiceOptionDto config = option.getConfiguration();
            if (config == null) {
                config = new TrackerChoiceOptionDto();

                // A parent of type 25 supplies the label ID, and the tracker is then looked for
                // one level higher. With any other parent, the direct parent is only used when it
                // is a TrackerDto.
                ArtifactDto parent = option.getParent();
                if (parent != null && parent.isA(25)) {
                    config.setLabelId(parent.getGenericReferenceId());

                    parent = parent.getParent();
                }
                if (parent instanceof TrackerDto) {
                    config.setTracker((TrackerDto) parent);
                }
                config.setId(option.getGenericReferenceId());
                config.setName(option.getName());
                config.setDescription(option.getDescription());
                config.setDescriptionFormat(option.getDescriptionFormat());

                // The status ID becomes the offset, which is the position used for sorting;
                // prepare performs the reverse mapping from offset back to status.
                config.setOffset(option.getStatus() != null ? option.getStatus().getId() : null);

                if (attributes != null) {
                	// Both keys are removed from the node even when their values have the wrong
                	// JSON type, so they never remain as generic attributes; a non-integer flags
                	// value or a non-text style is simply dropped.
                	JsonNode flags = attributes.remove(FLAGS);
                    if (flags != null && flags.isInt()) {
                        config.setFlags(flags.asInt());
                    }
                    final JsonNode style = attributes.remove(STYLE);
                    if (style != null && style.isTextual()) {
                        config.setStyle(StringUtils.trimToNull(style.asText()));
                    }
                }

                option.setConfiguration(config);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void prepare(ChoiceOptionDto option, BinaryStreamDto content, boolean existing) {
        // A parent without an ID passes this check, so only persisted parents are required to be
        // of type 25.
        ArtifactDto parent = option.getParent();

        if (parent != null && parent.getId() != null && !parent.isA(25)) {
            throw new IllegalArgumentException("A choice option must be child of a field definition");
        }

        TrackerChoiceOptionDto configuration = option.getConfiguration();

        if (configuration != null) {
            // The configuration ID must be present and not negative; zero is accepted.
            if (configuration.getId() == null || configuration.getId().intValue() < 0) {
                throw new IllegalArgumentException("A choice option must have a configuration with at least the option stereotype id");
            }
            // Copies the configuration onto the artifact fields: the ID becomes the generic
            // reference ID, and the offset becomes a status with no name. A null offset clears the
            // status.
            option.setGenericReferenceId(configuration.getId());
            option.setName(configuration.getName());
            option.setStatus(configuration.getOffset() != null ? new ArtifactStatusDto(configuration.getOffset(), null) : null);
            option.setDescription(StringUtils.trimToNull(configuration.getDescription()));
        }
    }

    @Override
    public void create(TransactionStatus transaction, Collection<ChoiceOptionDto> options) throws Exception {
        // Bulk creation goes through the generic artifact DAO under this extension's artifact
        // type.
        artifactDao.create(transaction, 26, options);
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void create(TransactionStatus transaction, ChoiceOptionDto option, BinaryStreamDto content) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void copy(TransactionStatus transaction, VersionReferenceDto<? extends ChoiceOptionDto> source, ChoiceOptionDto target) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void removeFromCache(Integer artifactId) {
        // nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void needsNewRevision(ChoiceOptionDto head, ChoiceOptionDto option, List<String> diff) {
        // When a configuration is present, the artifact-level "status" and "description" entries
        // are replaced by configuration-level comparisons. A head without a configuration is
        // compared against an empty TrackerChoiceOptionDto. For example, offsets 2 and 3 add
        // "pos", and a renamed option adds "name".
        if (option.getConfiguration() != null) {
            TrackerChoiceOptionDto oldConf = (head.getConfiguration() != null ? head.getConfiguration() : new TrackerChoiceOptionDto());
            TrackerChoiceOptionDto newConf = option.getConfiguration();

            diff.remove("status");
            diff.remove("description");
            if (!IdentifiableDto.equals(oldConf, newConf)) {
                // The option ID must stay the same across revisions, so changing it aborts with an
                // exception instead of being recorded as a diff.
                throw new IllegalArgumentException("The option stereotype ID cannot be changed");
            }
            if (IdentifiableDto.compareInteger(oldConf.getOffset(), newConf.getOffset()) != 0) {
                diff.add(POSITION);
            }
            if (NamedDto.compareNames(oldConf, newConf) != 0) {
                diff.add(NAME);
            }
            if (oldConf.getFlags() != newConf.getFlags()) {
                diff.add(FLAGS);
            }
            if (NamedDto.compareString(oldConf.getStyle(), newConf.getStyle()) != 0) {
                diff.add(STYLE);
            }
            if (NamedDto.compareString(oldConf.getDescription(), newConf.getDescription()) != 0) {
                diff.add("description");
            }

            // Attributes are compared case-sensitively on values. The new map is copied, so
            // removing keys while matching does not touch the option. For old {b:2} and new {b:3,
            // c:4}, "b" is added when the comparator finds 2 and 3 different, and "c" is added
            // afterwards as a key that exists only in the new map.
            Map<String, Object> oldAttrs = oldConf.getAttributes();
            Map<String, Object> newAttrs = new TreeMap<>(newConf.getAttributes());
            for (Entry<String, Object> oldAttr : oldAttrs.entrySet()) {
                Object newAttr = newAttrs.remove(oldAttr.getKey());

                if (DtoComparator.CaseSensitive.compare(oldAttr.getValue(), newAttr) != 0) {
                    diff.add(oldAttr.getKey());
                }
            }
            diff.addAll(newAttrs.keySet());
        } else if (diff.remove("status")) {
            diff.add(POSITION);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void update(TransactionStatus transaction, ChoiceOptionDto head, ChoiceOptionDto option, BinaryStreamDto content) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void remove(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void restore(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void delete(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public List<AccessPermissionDto> prepareAccessPermissions(Integer optionId, List<AccessPermissionDto> accessPermissions, Set<Integer> objectIds) {
        return accessPermissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override @Deprecated
    public void getAccessPermissions(Set<Integer> artifactIds, Map<Integer, Map<Integer, List<AccessPermissionDto>>> result) {
        // nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preparePermissionCheck(EntityCache cache, Collection<ChoiceOptionDto> options) {
        // The raw cast lets the option collection be handed to the artifact DAO's method, which
        // works on artifacts.
        artifactDao.preparePermissionCheck(cache, (Collection) options);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChoiceOptionDto checkPermissions(EntityCache cache, ChoiceOptionDto option) {
        // Persisted options seen by a user are always readable; write access depends on where the
        // option lives. A tracker parent requires a tracker-type-specific admin permission, a
        // project requires project admin, and an option with neither requires system admin.
        if (cache != null && cache.getUser() != null && option != null && option.getId() != null) {
            option.setReadable(true);
            option.setWritable(false);

            if (option.getParent() != null && option.getParent().getId() != null) {
                // A parent that the cache cannot resolve hides the option by returning null. A
                // resolved parent that is not a TrackerDto leaves the option read-only.
                ArtifactDto parent = cache.getArtifact(option.getParent());

                if (parent == null) {
                    return null;
                } else if (parent instanceof TrackerDto){
                    TrackerDto tracker = (TrackerDto) parent;
                    ProjectPermission permission;

                    // On repository trackers, the weaker scm_view is enough only when the tracker
                    // has a template ID and was created by the current user; otherwise scm_admin
                    // is needed.
                    if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
                        permission = tracker.getTemplateId() != null && IdentifiableDto.equals(cache.getUser(), tracker.getCreatedBy())
                                ? ProjectPermission.scm_view // user's own tracker
                                : ProjectPermission.scm_admin;
                    } else if (TrackerTypeDto.isCategoryType(tracker.getType())) {
                        permission = ProjectPermission.cmdb_admin;
                    } else {
                        permission = ProjectPermission.tracker_admin;
                    }

                    option.setWritable(cache.hasPermission(tracker.getProject(), permission));
                }
            } else if (option.getProject() != null && option.getProject().getId() != null) {
                ProjectDto project = cache.getProject(option.getProject());

                if (project == null) {
                    return null;
                }
                option.setWritable(cache.isProjectAdmin(project.getId()));
            } else {
                option.setWritable(cache.isSystemAdmin());
            }
        }
        // Deleted options are filtered out only when a cache with a user is present and the cache
        // has not been told to ignore the deleted flag; otherwise the option is returned as is.
        return option != null
                && (cache == null
                 || cache.getUser() == null
                 || !option.isDeleted()
                 || cache.hasOption(EntityCache.ARTIFACT_TYPE, Option.IgnoreDeletedFlag))
                   ? option
                   : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChoiceOptionDto createCacheEntry(EntityCache cache, ChoiceOptionDto option) {
        // Each reference is swapped for the cached instance when the cache knows it and kept
        // otherwise, and the result is wrapped read-only. A null cache returns the option
        // unchanged and unwrapped.
        if (cache != null && option != null) {
            ProjectDto project = cache.getProject(option.getProject());
            if (project != null) {
                option.setProject(project);
            }

            ArtifactDto parent = cache.getArtifact(option.getParent());
            if (parent != null) {
                option.setParent(parent);
            }
            UserDto owner = cache.getUser(option.getOwner());
            if (owner != null) {
                option.setOwner(owner);
            }
            UserDto modifier = cache.getUser(option.getLastModifiedBy());
            if (modifier != null) {
                option.setLastModifiedBy(modifier);
            }

            option = new ReadOnlyOptionDto(option);
        }
        return option;
    }

    @Override
    protected List<ChoiceOptionDto> findListByIds(UserDto user, Collection<Integer> fieldIds) {
        // Lookups by ID go through artifactDao in findById, so this base-class hook only logs and
        // returns an empty list.
        logger.warn("findListByIds() should not be called");
        return Collections.emptyList();
    }

    @Override
    public ChoiceOptionDto findById(UserDto user, Integer optionId) {
        // The artifact DAO may return another artifact type for this ID; anything that is not a
        // ChoiceOptionDto yields null.
        ArtifactDto found = artifactDao.findById(user, optionId);

        return found instanceof ChoiceOptionDto ? (ChoiceOptionDto) found : null;
    }

    @Override
    public List<ChoiceOptionDto> findById(UserDto user, Collection<?> objIds) {
        // When nothing is found the shared empty list is returned, so callers must not add to the
        // result.
        List<ChoiceOptionDto> result = Collections.emptyList();
        List<ArtifactDto> found = artifactDao.findById(user, objIds);

        if (found != null && found.size() > 0) {
            result = new ArrayList<ChoiceOptionDto>(found.size());

            for (ArtifactDto artifact : found) {
                if (artifact instanceof ChoiceOptionDto) {
                    result.add((ChoiceOptionDto) artifact);
                }
            }
        }
        return result;
    }

    public List<ChoiceOptionDto> findByProject(UserDto user, Integer projectId) {
        Map<String, Object> params = new HashMap<String, Object>(4);

        params.put("projectId", projectId);

        // The project ID is passed to the query even when null; buildArtifactStatusOptions calls
        // this with null to load the options for the null project.
        List<ChoiceOptionDto> result = findList("findProjectChoiceOptions", params);

        if (result != null && result.size() > 0) {
            // Passing the rows through the user's EntityCache makes callers receive the cache's
            // entries, which createCacheEntry makes read-only.
            result = EntityCache.getInstance(user).put(EntityCache.ARTIFACT_TYPE, result);
        }
        return result;
    }

    public List<ChoiceOptionDto> findByTracker(UserDto user, Integer trackerId, boolean includingDeleted) {
        // A null field ID is passed to the shared query, which is how all fields of the tracker
        // are requested.
        return findByTrackerAndField(user, trackerId, null, includingDeleted);
    }

    public Map<Integer, List<ChoiceOptionDto>> findByTrackers(UserDto user, Set<Integer> trackerIds, boolean includingDeleted) {
        Map<Integer, List<ChoiceOptionDto>> result = Collections.emptyMap();

        if (trackerIds != null && trackerIds.size() > 0) {
            // Several trackers are loaded with one query on "trackerIds"; a single tracker goes
            // through findByTracker instead.
            if (trackerIds.size() > 1) {
                // execute a single combined query for all trackers
                Map<String, Object> params = new HashMap<String, Object>(4);

                params.put("trackerIds", new ArrayList<Integer>(trackerIds));
                params.put("deleted", includingDeleted);

                List<ChoiceOptionDto> found = findList("findTrackerFieldChoiceOptions", params);

                if (found != null && found.size() > 0) {
                    EntityCache cache = EntityCache.getInstance(user);
                    // When deleted options are wanted, IgnoreDeletedFlag is set for the duration
                    // of the put. The set returned by setOptions is passed back with false in the
                    // finally block, so the change is undone even if put throws.
                    EnumSet<Option> options = includingDeleted
                                            ? cache.setOptions(getEntityTypeId(), EnumSet.of(Option.IgnoreDeletedFlag), true)
                                            : null;

                    try {
                        found = cache.put(getEntityTypeId(), found);
                    } finally {
                        if (options != null) {
                            cache.setOptions(getEntityTypeId(), options, false);
                        }
                    }
                    result = new HashMap<Integer, List<ChoiceOptionDto>>(trackerIds.size());

                    // The option's parent is its field and the field's parent is the tracker, so
                    // rows are grouped by their grandparent's ID. Trackers without options get no
                    // entry here.
                    for (ChoiceOptionDto option: found) {
                        ArtifactDto field = option != null ? option.getParent() : null;
                        ArtifactDto tracker = field != null ? field.getParent() : null;
                        List<ChoiceOptionDto> trackerOptions = result.get(tracker.getId());

                        if (trackerOptions == null) {
                            result.put(tracker.getId(), trackerOptions = new ArrayList<ChoiceOptionDto>());
                        }
                        trackerOptions.add(option);
                    }
                }
            } else {
                Integer trackerId = trackerIds.iterator().next();

                // The single-tracker path always returns an entry, holding an empty list when the
                // tracker has no options.
                result = Collections.singletonMap(trackerId, findByTracker(user, trackerId, includingDeleted));
            }
        }
        return result;
    }

    public List<ChoiceOptionDto> findByTrackerAndField(UserDto user, Integer trackerId, Integer fieldId, boolean includingDeleted) {
        // Returns the shared empty list when the tracker ID is null or the query finds no rows.
        List<ChoiceOptionDto> result = Collections.emptyList();

        if (trackerId != null) {
            Map<String, Object> params = new HashMap<String, Object>(4);

            params.put("trackerId", trackerId);
            params.put("fieldId", fieldId);
            params.put("deleted", includingDeleted);

            List<ChoiceOptionDto> found = findList("findTrackerFieldChoiceOptions", params);

            if (found != null && found.size() > 0) {
                EntityCache cache = EntityCache.getInstance(user);
                // Same temporary IgnoreDeletedFlag handling as in findByTrackers, undone in the
                // finally block.
                EnumSet<Option> options = includingDeleted
                                        ? cache.setOptions(getEntityTypeId(), EnumSet.of(Option.IgnoreDeletedFlag), true)
                                        : null;
                try {
                    result = cache.put(getEntityTypeId(), found);
                } finally {
                    if (options != null) {
                        cache.setOptions(getEntityTypeId(), options, false);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keys by the generic reference ID, which is the option ID within the field, not by artifact
     * ID. Options without one are skipped, and a later option with the same ID replaces an earlier
     * one.
     */
    public Map<Integer, ChoiceOptionDto> createLookupMap(Collection<? extends ChoiceOptionDto> options) {
        Map<Integer, ChoiceOptionDto> result = Collections.emptyMap();

        if (options != null && options.size() > 0) {
            result = new HashMap<Integer, ChoiceOptionDto>(options.size());
            for (ChoiceOptionDto option: options) {
                if (option != null && option.getGenericReferenceId() != null) {
                    result.put(option.getGenericReferenceId(), option);
                }
            }
        }
        return result;
    }

    /**
     * Returns the tracker-specific choice options.
     */
    @Override
    public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(final TrackerDto tracker) {
        // Cached per tracker ID; on a miss the map is built from non-deleted options loaded
        // without a user.
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> result = Collections.emptyMap();

        if (tracker != null && tracker.getId() != null) {
            Cache cache = getCache();
            CacheKey cacheKey = getCacheKey("trackerChoiceOptions", tracker.getId());

            result = getOrBuildCacheEntry(cache, cacheKey, new AbstractDao.CacheEntryBuilder<Map<Integer, Map<Object, TrackerChoiceOptionDto>>>() {
                @Override
                public Map<Integer, Map<Object, TrackerChoiceOptionDto>> build() {
                    List<ChoiceOptionDto> options = findByTracker(null, tracker.getId(), false);

                    return buildTrackerChoiceOptions(tracker, options);
                }
            });
        }
        return result;
    }

    /**
     * Returns the tracker-specific choice options of several trackers.
     * @see #getTrackerChoiceOptions(TrackerDto)
     */
    public Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> getTrackersChoiceOptions(Set<Integer> trackerIds) {
        // Cache hits are collected first. All missing trackers are then loaded with a single
        // findByTrackers call, and each map is built through getOrBuildCacheEntry, which may also
        // pick up an entry built in the meantime. Null IDs are skipped.
        Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> result = Collections.emptyMap();

        if (trackerIds != null && trackerIds.size() > 0) {
            Cache cache = getCache();
            Map<Integer, CacheKey> missing = new HashMap<Integer, CacheKey>(trackerIds.size());
            Map<Integer, Map<Object, TrackerChoiceOptionDto>> existing = null;

            result = new HashMap<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>>(trackerIds.size());

            for (Integer trackerId: trackerIds) {
                if (trackerId != null) {
                    CacheKey cacheKey = getCacheKey("trackerChoiceOptions", trackerId);

                    if ((existing = (Map) cache.getObject(cacheKey)) != null) {
                        result.put(trackerId, existing);
                    } else {
                        missing.put(trackerId, cacheKey);
                    }
                }
            }
            if (missing.size() > 0) {
                final Map<Integer, List<ChoiceOptionDto>> options = findByTrackers(null, missing.keySet(), false);

                for (Entry<Integer, CacheKey> entry: missing.entrySet()) {
                    final Integer trackerId = entry.getKey();
                    CacheKey cacheKey = entry.getValue();

                    existing = getOrBuildCacheEntry(cache, cacheKey, new AbstractDao.CacheEntryBuilder<Map<Integer, Map<Object, TrackerChoiceOptionDto>>>() {
                        @Override
                        public Map<Integer, Map<Object, TrackerChoiceOptionDto>> build() {
                            // A tracker with no loaded options gets null here, so
                            // buildChoiceOptions returns the template's map for it.
                            return buildTrackerChoiceOptions(new TrackerDto(trackerId, null), options.get(trackerId));
                        }
                    });
                    result.put(trackerId, existing);
                }
            }
        }
        return result;
    }

    /**
     * The template tracker's maps come from getTrackerChoiceOptions, so a chain of templates is
     * resolved one level at a time and every level is cached.
     */
    private Map<Integer, Map<Object, TrackerChoiceOptionDto>> buildTrackerChoiceOptions(TrackerDto tracker, List<ChoiceOptionDto> options) {
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> result = Collections.emptyMap();

        if (tracker != null && tracker.getId() != null) {
            Map<Integer, Map<Object, TrackerChoiceOptionDto>> template = Collections.emptyMap();
            // No next template ID means the tracker's options are built over an empty template.
            Integer templateTrackerId = trackerDao.getNextTemplateId(tracker.getId());

            if (templateTrackerId != null) {
                template = getTrackerChoiceOptions(new TrackerDto(templateTrackerId, null));
            }
            result = buildChoiceOptions(options, template);
        }
        return result;
    }

    /**
     * Rebuilds and returns a structure with the specified choice options and optional template.
     *
     * @param options the tracker-specific choice option configurations
     * @param template the choice options of the template tracker
     * @return a structure mapping field ID to fields' choice options;
     *         each field choice option is available by both ID and name
     */
    public static Map<Integer, Map<Object, TrackerChoiceOptionDto>> buildChoiceOptions(List<ChoiceOptionDto> options, Map<Integer, Map<Object, TrackerChoiceOptionDto>> template) {
        // Starts from a shallow copy of the template's outer map, so the template's cached maps
        // are never changed. Fields that no option touches keep the template's map object as is.
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> result = Collections.emptyMap();

        if (options != null && options.size() > 0) {
            result = (template != null && template.size() > 0 ? new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>(template) : new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>());

            for (ChoiceOptionDto option: options) {
                TrackerChoiceOptionDto choice = option.getConfiguration();
                // Template field maps are read-only and not HashMaps, so each is copied into a
                // HashMap before its first change; an existing HashMap shows the field was already
                // copied.
                Map<Object, TrackerChoiceOptionDto> fieldChoices = result.get(choice.getLabelId());

                if (fieldChoices == null) {
                    result.put(choice.getLabelId(), fieldChoices = new HashMap<Object, TrackerChoiceOptionDto>());
                } else if (!(fieldChoices instanceof HashMap)) {
                    result.put(choice.getLabelId(), fieldChoices = new HashMap<Object, TrackerChoiceOptionDto>(fieldChoices));
                }

                // status options get their own read-only type
                if (TrackerStatusOptionDto.FIELD_ID.equals(choice.getLabelId())) {
                    choice = new ReadOnlyStatusOptionDto(choice);
                } else {
                    choice = new ReadOnlyChoiceOptionDto(choice);
                }

                // both ID and name lookup is supported
                TrackerChoiceOptionDto overwritten = fieldChoices.put(choice.getId(), choice);

                if (overwritten != null && overwritten.getName() != null) {
                    fieldChoices.remove(overwritten.getName().toLowerCase());
                }
                if (choice.getName() != null && (overwritten = fieldChoices.put(choice.getName().toLowerCase(), choice)) != null) {
                    fieldChoices.remove(overwritten.getId());
                }
            }
            for (Entry<Integer, Map<Object, TrackerChoiceOptionDto>> entry: result.entrySet()) {
                // Only fields changed above are HashMaps and get rebuilt; untouched template maps
                // stay as they are.
                if (entry.getValue() instanceof HashMap) {
                    List<TrackerChoiceOptionDto> list = new ArrayList<TrackerChoiceOptionDto>(entry.getValue().size());

                    // extract ID-only keys
                    for (Entry<Object, TrackerChoiceOptionDto> option: entry.getValue().entrySet()) {
                        if (option.getKey() instanceof Integer) {
                            list.add(option.getValue());
                        }
                    }
                    // sort field options by position and then name
                    Collections.sort(list, new Comparator<TrackerChoiceOptionDto>() {
                        @Override
                        public int compare(TrackerChoiceOptionDto option1, TrackerChoiceOptionDto option2) {
                            // Orders by offset and then by name, so offsets 0 "z", 1 "b" and 1 "a"
                            // come out as z, a, b.
                            int diff = IdentifiableDto.compareInteger(option1.getOffset(), option2.getOffset());

                            if (diff == 0) {
                                diff = NamedDto.compareNames(option1, option2);
                            }
                            return diff;
                        }
                    });

                    // create the new ID and name map in the resulting order
                    Map<Object, TrackerChoiceOptionDto> orderedMap = new LinkedHashMap<Object, TrackerChoiceOptionDto>(entry.getValue().size());

                    for (TrackerChoiceOptionDto option: list) {
                        // Each option is put under its ID and then its name, so readers that want
                        // one entry per option filter by key type, as the loops here and in
                        // changeChoiceOptions do.
                        orderedMap.put(option.getId(), option);

                        if (option.getName() != null) {
                            orderedMap.put(option.getName().toLowerCase(), option);
                        }
                    }
                    entry.setValue(Collections.unmodifiableMap(orderedMap));
                }
            }
            result = Collections.unmodifiableMap(result);
        } else {
            // With no options the template is returned as the same instance, which may be empty.
            result = template;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTrackerFieldChoiceOptions(final UserDto user, final Date date, final TrackerLayoutLabelDto field, final Collection<? extends TrackerChoiceOptionDto> choices) {
        // Works only for choice fields with an ID and a tracker ID; all changes run in one
        // transaction.
        if (field != null && field.getId() != null && field.getTrackerId() != null && field.isChoiceField()) {
            doInTransaction(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    final Date now = (date != null ? date : new Date());
                    final TrackerDto tracker = field.getTracker();
                    // The template is this field's map in the template tracker. When no template
                    // tracker is found, getTrackerChoiceOptions returns an empty map, so template
                    // ends up null.
                    final TrackerDto parent = trackerDao.findById(trackerDao.getNextTemplateId(tracker.getId()));
                    // Loads existing options including deleted ones, keyed by option ID. Matched
                    // entries are removed as choices are processed, so what remains are candidates
                    // for removal.
                    final Map<Integer, ChoiceOptionDto> existing = createLookupMap(findByTrackerAndField(null, tracker.getId(), field.getId(), true));
                    Map<Object, TrackerChoiceOptionDto> template = getTrackerChoiceOptions(parent).get(field.getId());
                    // Holds lower-cased names of kept choices and later of renamed obsolete ones,
                    // so the two never end up with the same name.
                    final Set<String> names = new HashSet<String>(Math.max(choices != null ? choices.size() : 0, existing != null ? existing.size() : 0));

                    Set<Integer> modifiedFields = new HashSet<>();
                    if (choices != null && choices.size() > 0) {
                        // maxId starts at the highest integer key of the template and rises with
                        // kept choice IDs, so new IDs clash with neither.
                        int maxId = 0;

                        if (template != null) {
                            for (Object key: template.keySet()) {
                                if (key instanceof Integer) {
                                    maxId = Math.max(maxId, (Integer) key);
                                }
                            }
                        } else {
                            template = Collections.emptyMap();
                        }

                        Set<Integer> ids = new HashSet<Integer>(choices.size());
                        List<TrackerChoiceOptionDto> checked = new ArrayList<TrackerChoiceOptionDto>(choices.size());

                        // Each choice is cloned before changes, so the caller's objects are
                        // untouched, and blank names are skipped. For [{1,"A"}, {1,"B"},
                        // {null,"a"}], the first is kept, the second loses its duplicate ID and
                        // gets a new one later, and the third is dropped because "a" repeats "A".
                        for (TrackerChoiceOptionDto choice: choices) {
                            if (choice != null && StringUtils.isNotBlank(choice.getName())) {
                                choice = choice.clone();
                                choice.setName(PersistenceUtils.truncateString(choice.getName(), 255));

                                if (choice.getId() != null && !ids.add(choice.getId())) {
                                    choice.setId(null);
                                }
                                // A choice identical to its template entry is not stored, although
                                // its name is still reserved. Its existing override then stays in
                                // existing and is removed below as shadowing the template.
                                if (names.add(choice.getName().toLowerCase()) && different(choice, template.get(choice.getId()))) {
                                    if (choice.getId() != null) {
                                        maxId = Math.max(maxId, choice.getId());
                                    }
                                    checked.add(choice);
                                }
                            }
                        }
                        if (checked.size() > 0) {
                            TrackerFieldDto trackerField = null;
                            List<ChoiceOptionDto> missing = new ArrayList<ChoiceOptionDto>(checked.size());
                            List<ChoiceOptionDto> updates = new ArrayList<ChoiceOptionDto>(checked.size());

                            for (TrackerChoiceOptionDto choice: checked) {
                                // An existing option with the choice's ID is taken out of existing
                                // and updated; otherwise a new option is created.
                                ChoiceOptionDto option = (choice.getId() != null ? existing.remove(choice.getId()) : null);

                                if (option == null) {
                                    if (trackerField == null) {
                                        // The field configuration artifact is ensured once, on the
                                        // first new option, and becomes the parent of all new
                                        // options.
                                        Integer objectId = trackerFieldDao.assureFieldConfigStubs(user, tracker, Collections.singletonList(field.getId())).get(field.getId());

                                        trackerField = new TrackerFieldDto(objectId);

                                        trackerField.setParent(tracker);
                                        trackerField.setProject(tracker.getProject());
                                        trackerField.setGenericReferenceId(field.getId());
                                        trackerField.setDeletedLevel(tracker.getDeletedLevel());
                                    }
                                    option = new ChoiceOptionDto();

                                    option.setParent(trackerField);
                                    option.setProject(trackerField.getProject());
                                    option.setOwner(user);
                                    option.setCreatedAt(now);
                                    if (choice.getId() == null) {
                                        // Choices without an ID are numbered upward from maxId, so
                                        // with maxId 7 two such choices get 8 and 9.
                                        choice.setId(++maxId);
                                    }
                                    option.setGenericReferenceId(choice.getId());
                                    option.setDeletedLevel(trackerField.getDeletedLevel());
                                    option.setConfiguration(choice);

                                    missing.add(option);
                                } else { // existing
                                    // Cached options are read-only, so a clone carries the new
                                    // configuration and modification data. Its deleted level
                                    // follows the tracker.
                                    option = option.clone();
                                    // specify parameters but no comment for the revision
                                    option.setLastModifiedAt(now);
                                    option.setLastModifiedBy(user);
                                    option.setComment(null);
                                    option.setDeletedLevel(tracker.getDeletedLevel());
                                    if (choice.getId() == null) {
                                        choice.setId(++maxId);
                                    }
                                    option.setConfiguration(choice);

                                    updates.add(option);
                                }
                            }

                            // New options are created before existing ones are updated; both lists
                            // may be empty.
                            artifactDao.create(transaction, 26, missing);

                            // Clones taken before the update keep the old versions. A field counts
                            // as modified only if the update set a different version on the passed
                            // object.
                            Map<Integer, ChoiceOptionDto> beforeUpdate = new HashMap<>();
                            for (ChoiceOptionDto update : updates) {
                                beforeUpdate.put(update.getId(), update.clone());
                            }
                            artifactDao.update(updates);

                            for (ChoiceOptionDto choiceOptionDto : missing) {
                                modifiedFields.add(choiceOptionDto.getParent().getId());
                            }

                            for (ChoiceOptionDto choiceOptionDto : updates) {
                                if (!choiceOptionDto.getVersion().equals(beforeUpdate.get(choiceOptionDto.getId()).getVersion())) {
                                    modifiedFields.add(choiceOptionDto.getParent().getId());
                                }
                            }
                        }
                    }

                    // delete remaining choices not in the template
                    if (existing.size() > 0) {
                        // if template exists then obsolete the choices
                        if (template != null && template.size() > 0) {
                            // Existing options whose ID the template also has only override the
                            // template. They are removed so that the template's version applies
                            // again.
                            List<ChoiceOptionDto> obsolete = new ArrayList<ChoiceOptionDto>(existing.size());

                            Iterator<Entry<Integer, ChoiceOptionDto>> i = existing.entrySet().iterator();
                            while (i.hasNext()) {
                                Entry<Integer, ChoiceOptionDto> option = i.next();

                                if (template.get(option.getKey()) != null) {
                                    obsolete.add(option.getValue());
                                    i.remove();
                                }
                            }
                            artifactDao.remove(user, obsolete);
                        }
                        // delete unused choices
                        if (existing.size() > 0) {
                            Map<String, Object> params = new HashMap<String, Object>(4);

                            // Usage is checked across this tracker and every tracker derived from
                            // it, because items there can hold the same option IDs.
                            params.put("trackerIds", getDerivedTrackerIds(field.getTrackerId()));
                            params.put("fieldId", field.getId());
                            params.put("optionIds", existing.keySet());

                            // The usage query is chosen by field: status and priority fields use
                            // their own queries, and every other choice field uses the generic
                            // one.
                            List<Integer> inUse = findList(TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())
                                                        ? "findTrackerStatusOptionsInUse"
                                                        : TrackerItemFieldHandler.PRIORITY_LABEL_ID.equals(field.getId())
                                                            ? "findTrackerPrioritiesInUse"
                                                            : "findTrackerChoiceOptionsInUse", params);
                            Set<Integer> unused = new TreeSet<Integer>(existing.keySet());

                            if (inUse != null && inUse.size() > 0) {
                                unused.removeAll(inUse);
                            }
                            // unused options that have history entries are kept, but flagged as deleted
                            if (unused.size() > 0) {
                                // For each unused option, the option ID is passed as a string in
                                // place of the ID set to count its history entries.
                                params.remove("optionIds");

                                for (Integer optionId: unused) {
                                    params.put("optionId", optionId.toString());

                                    Integer historyEntries = (Integer) findObject("countTrackerChoiceOptionHistoryEntries", params);

                                    // An unused option with history is added to inUse, so it is
                                    // kept but flagged as deleted rather than removed.
                                    if (historyEntries != null && historyEntries.intValue() > 0) {
                                        if (inUse == null || inUse.isEmpty()) {
                                            // A fresh list is created when inUse is null or empty,
                                            // so the query's result list is only added to when it
                                            // already has entries.
                                            inUse = new ArrayList<Integer>(unused.size());
                                        }
                                        inUse.add(optionId);
                                    }
                                }
                            }
                            if (inUse != null && inUse.size() > 0) {
                                List<ChoiceOptionDto> updates = new ArrayList<ChoiceOptionDto>(inUse.size());

                                for (Integer optionId: inUse) {
                                    ChoiceOptionDto option = existing.remove(optionId);

                                    if (option != null) {
                                        option = option.clone();
                                        // specify parameters but no comment for the revision
                                        option.setLastModifiedAt(now);
                                        option.setLastModifiedBy(user);

                                        TrackerChoiceOptionDto obsolete = option.getConfiguration();

                                        obsolete = obsolete.clone();
                                        obsolete.setFlags(TrackerItemDto.Flag.Deleted.set(obsolete.getFlags()));
                                        // Appends underscores until the name is unused, so "Done"
                                        // becomes "Done_" or "Done__" when kept choices already
                                        // hold those names.
                                        while (!names.add(obsolete.getName().toLowerCase())) {
                                            obsolete.setName(obsolete.getName() + "_");
                                        }
                                        option.setConfiguration(obsolete);

                                        option.setComment(null);

                                        updates.add(option);
                                        modifiedFields.add(option.getParent().getId());
                                    }
                                }
                                artifactDao.update(updates);
                            }
                            // What is left in existing is neither used nor recorded in history, so
                            // it is removed.
                            artifactDao.remove(user, existing.values());
                            for (ChoiceOptionDto choiceToDelete: existing.values()) {
                                modifiedFields.add(choiceToDelete.getParent().getId());
                            }
                        }
                    }

                    // Every field whose options changed is saved with a new modification stamp and
                    // the choiceOptionsWereChanged flag. Read-only cached fields and their
                    // configurations are cloned first, and ListIterator.set swaps the clone into
                    // the list.
                    List<TrackerFieldDto> fieldsToUpdate = trackerFieldDao.findById(modifiedFields);
                    ListIterator<TrackerFieldDto> i = fieldsToUpdate.listIterator();
                    while (i.hasNext()) {
                        TrackerFieldDto trackerFieldDto = i.next();
                        trackerFieldDto = trackerFieldDto instanceof ReadOnlyDto ? trackerFieldDto.clone() : trackerFieldDto;
                        if (trackerFieldDto.getConfiguration() instanceof ReadOnlyDto) {
                            trackerFieldDto.setConfiguration(trackerFieldDto.getConfiguration()
                                                                            .clone());
                        }
                        trackerFieldDto.setLastModifiedAt(now);
                        trackerFieldDto.setLastModifiedBy(user);
                        trackerFieldDto.setChoiceOptionsWereChanged(true);
                        trackerFieldDto.setComment(null);
                        i.set(trackerFieldDto);
                    }
                    artifactDao.update(fieldsToUpdate);

                    return null;
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> changeChoiceOptions(final UserDto user, final Date date, Collection<? extends TrackerChoiceOptionDto> trackerItemChoiceOptions) {
        // Returns the IDs of the trackers whose cached maps were evicted, or an empty set when
        // nothing qualified.
        Set<Integer> result = Collections.emptySet();

        if (trackerItemChoiceOptions != null && trackerItemChoiceOptions.size() > 0) {
            final Map<TrackerDto, Map<Integer, List<TrackerChoiceOptionDto>>> optionsPerTrackerAndField = new HashMap<TrackerDto, Map<Integer, List<TrackerChoiceOptionDto>>>(4);

            for (TrackerChoiceOptionDto opt: trackerItemChoiceOptions) {
                // A change needs a tracker with an ID, a label ID, and an option ID or a non-empty
                // name. Changes are grouped by tracker and then by field.
                if (opt != null && opt.getTracker() != null && opt.getTracker().getId() != null && opt.getLabelId() != null && (opt.getId() != null || StringUtils.isNotEmpty(opt.getName()))) {
                    List<TrackerChoiceOptionDto> options = null;
                    Map<Integer, List<TrackerChoiceOptionDto>> optionsPerField = optionsPerTrackerAndField.get(opt.getTracker());

                    if (optionsPerField == null) {
                        optionsPerTrackerAndField.put(opt.getTracker(), optionsPerField = new HashMap<Integer, List<TrackerChoiceOptionDto>>());
                    } else {
                        options = optionsPerField.get(opt.getLabelId());
                    }
                    if (options == null) {
                        optionsPerField.put(opt.getLabelId(), options = new ArrayList<TrackerChoiceOptionDto>());
                    }
                    // The name is truncated on the caller's object itself, not on a copy.
                    opt.setName(PersistenceUtils.truncateString(opt.getName(), 255));

                    options.add(opt);
                }
            }
            if (optionsPerTrackerAndField.size() > 0) {
                doInTransaction(new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction(TransactionStatus transaction) throws Exception {
                        for (Entry<TrackerDto, Map<Integer, List<TrackerChoiceOptionDto>>> trackerFields: optionsPerTrackerAndField.entrySet()) {
                            TrackerDto tracker = trackerFields.getKey();
                            // The cached map of the tracker is the starting point, so changes are
                            // merged into the options currently in effect, template included.
                            Map<Integer, Map<Object, TrackerChoiceOptionDto>> optionsPerField = getTrackerChoiceOptions(tracker);

                            for (Entry<Integer, List<TrackerChoiceOptionDto>> fieldOptions: trackerFields.getValue().entrySet()) {
                                TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();

                                field.setTracker(tracker);
                                field.setId(fieldOptions.getKey());

                                Map<Object, TrackerChoiceOptionDto> options = optionsPerField.get(field.getId());

                                if (options != null && options.size() > 0) {
                                    // Cached field maps are read-only, so the changes go into a
                                    // LinkedHashMap copy that keeps the current order.
                                    options = new LinkedHashMap<Object, TrackerChoiceOptionDto>(options);
                                } else {
                                    options = new LinkedHashMap<Object, TrackerChoiceOptionDto>(2 * fieldOptions.getValue().size());
                                }

                                for (TrackerChoiceOptionDto option: fieldOptions.getValue()) {
                                    // The existing map is keyed by both ID and lower-cased name. A
                                    // known ID with a null name removes the option. A known ID
                                    // with a name replaces the option and drops the old name key
                                    // if the name changed. A new ID takes its name over from an
                                    // option of the same name; an option without ID only adds a
                                    // new name.
                                    TrackerChoiceOptionDto exists = (option.getId() != null ? options.get(option.getId()) : null);

                                    if (exists != null) {
                                        if (option.getName() == null) {
                                            options.remove(exists.getId());
                                            options.remove(exists.getName().toLowerCase());
                                        } else {
                                            options.put(option.getId(), option);
                                            options.put(option.getName().toLowerCase(), option);

                                            if (!StringUtils.equalsIgnoreCase(option.getName(), exists.getName())) {
                                                options.remove(exists.getName().toLowerCase());
                                            }
                                        }
                                    } else if (option.getName() != null && (option.getId() != null || options.get(option.getName().toLowerCase()) == null)) {
                                        options.put(option.getName().toLowerCase(), option);
                                    }
                                }

                                // Collecting the values under String keys lists every remaining
                                // option once, by name, in map order.
                                List<TrackerChoiceOptionDto> resulting = new ArrayList<TrackerChoiceOptionDto>(options.size());

                                for (Entry<Object, TrackerChoiceOptionDto> option: options.entrySet()) {
                                    if (option.getKey() instanceof String) {
                                        resulting.add(option.getValue());
                                    }
                                }
                                // The complete list for the field is handed over, so any option
                                // missing from it is treated as removed by
                                // setTrackerFieldChoiceOptions.
                                setTrackerFieldChoiceOptions(user, date, field, resulting);
                            }
                        }
                        return null;
                    }
                });

                // Evicts the cached maps of the changed trackers once the transaction callback has
                // returned, and keeps their IDs as the result.
                removeCachedChoiceOptions(result = PersistenceUtils.grabIdSet(optionsPerTrackerAndField.keySet()));
            }
        }
        return result;
    }

    protected boolean different(TrackerChoiceOptionDto option, TrackerChoiceOptionDto template) {
        // Any difference in ID, name, description, offset, flags or style, with style compared
        // ignoring case, means the choice must be stored instead of inherited.
        return (IdentifiableDto.compare(option, template) != 0
                    || 0 != NamedDto.compareNames(option, template)
                    || NamedDto.compareString(option.getDescription(), template.getDescription()) != 0
                    || IdentifiableDto.compareInteger(option.getOffset(), template.getOffset()) != 0
                    || option.getFlags() != template.getFlags()
                    || NamedDto.compareStringIgnoreCase(option.getStyle(), template.getStyle()) != 0);
    }

    /**
     * Returns the ID of the given tracker and the IDs of the trackers derived from it.
     */
    protected List<Integer> getDerivedTrackerIds(Integer trackerId) {
        // An unknown tracker still yields a list with only its own ID, and a null ID yields an
        // empty list.
        List<Integer> result = Collections.emptyList();
        NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(trackerId);
        if (node != null) {
            NodeHierarchy.NodeIdCollector collector = new NodeHierarchy.NodeIdCollector();

            // The collector itself is the resulting list of IDs gathered while walking down from
            // the tracker's node.
            node.traverseDown(collector, true);
            result = collector;
        } else if (trackerId != null) {
            result = Collections.singletonList(trackerId);
        }
        return result;
    }

    public void clearCache() {
        // Clears everything in this DAO's cache, tracker choice maps and status option maps alike.
        getCache().clear();
    }

    public void removeCachedChoiceOptions(Integer trackerId) {
        if (trackerId != null) {
            // A null tracker ID clears the whole cache instead of one entry.
            getCache().removeObject(getCacheKey("trackerChoiceOptions", trackerId));
        } else { // clear all
            getCache().clear();
        }
    }

    public void removeCachedChoiceOptions(Collection<Integer> trackerIds) {
        if (trackerIds != null && trackerIds.size() > 0) {
            Cache cache = getCache();

            for (Integer trackerId: trackerIds) {
                // Only the listed trackers' entries are evicted; a null list or an empty list does
                // nothing.
                cache.removeObject(getCacheKey("trackerChoiceOptions", trackerId));
            }
        }
    }

    /**
     * A null project works on the options for the null project, which buildArtifactStatusOptions
     * uses as the template of every project's map.
     */
    public void setArtifactStatusOptions(final UserDto user, final ProjectDto project, final List<ArtifactStatusDto> options) {
        doInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus transaction) throws Exception {
                final Date now = new Date();
                Integer projectId = (project != null ? project.getId() : null);
                Map<Object, ReadOnlyArtifactStatusDto> existing = getArtifactStatusOptions(projectId);

                if (existing != null && existing.size() > 0) {
                    // The cached map is read-only, so a copy is taken before matched entries are
                    // removed from it.
                    existing = new HashMap<Object, ReadOnlyArtifactStatusDto>(existing);
                }

                if (options != null && options.size() > 0) {
                    // index is the position stored as status, raised only for accepted options.
                    // For [{1,"A"}, {1,"B"}, {2,"C"}], A gets 0, B is rejected for its repeated
                    // ID, and C gets 1.
                    int index = 0;
                    Set<Object> idsAndNames = new HashSet<Object>(options.size() * 2);
                    List<ChoiceOptionDto> updates = new ArrayList<ChoiceOptionDto>(options.size());

                    for (ArtifactStatusDto option: options) {
                        if (option instanceof ReadOnlyDto) {
                            option = option.clone();
                        }
                        if (option != null) {
                            option.setName(StringUtils.trimToNull(option.getName()));
                            option.setDescription(StringUtils.trimToNull(option.getDescription()));
                        }
                        // IDs and lower-cased names share one set without clashing, since they are
                        // Integers and Strings. An ID is recorded even when its option is then
                        // rejected for a repeated or missing name.
                        if (option != null && option.getId() != null && idsAndNames.add(option.getId())
                                && option.getName() != null && idsAndNames.add(option.getName().toLowerCase())) {
                            // Matches by ID first and then by name, removing both keys of the
                            // match so it is not treated as obsolete later.
                            ReadOnlyArtifactStatusDto template = existing.remove(option.getId());

                            if (template != null) {
                                if (template.getName() != null) {
                                    existing.remove(template.getName().toLowerCase());
                                }
                            } else if (option.getName() != null && (template = existing.remove(option.getName().toLowerCase())) != null && template.getId() != null) {
                                existing.remove(template.getId());
                            }

                            // With no match, a new option is created for the project at this
                            // position.
                            if (template == null) {
                                ChoiceOptionDto choiceOption = new ChoiceOptionDto();

                                choiceOption.setOwner(user);
                                choiceOption.setCreatedAt(now);
                                choiceOption.setProject(project);
                                choiceOption.setGenericReferenceId(option.getId());
                                choiceOption.setName(option.getName());
                                choiceOption.setDescription(option.getDescription());
                                choiceOption.setStatus(new ArtifactStatusDto(index, null));

                                artifactDao.create(choiceOption);
                            } else if (!IdentifiableDto.equals(option, template) ||
                                    NamedDto.compareNames(option, template) != 0 ||
                                    !StringUtils.equals(option.getDescription(), template.getDescription()) ||
                                    IdentifiableDto.compareInteger(template.getOffset(), index) != 0) {
                                // A changed option owned by this project is updated in place, with
                                // its configuration cleared. A changed option that comes from the
                                // template is overridden by creating a project-specific copy
                                // instead.
                                if (IdentifiableDto.equals(template.getProject(), project)) {
                                    ChoiceOptionDto choiceOption = ((ChoiceOptionDto) template.getAdminInfo()).clone();

                                    choiceOption.setConfiguration(null);
                                    // specify parameters but no comment for the revision
                                    choiceOption.setLastModifiedAt(now);
                                    choiceOption.setLastModifiedBy(user);

                                    choiceOption.setProject(project);
                                    choiceOption.setGenericReferenceId(option.getId());
                                    choiceOption.setName(option.getName());
                                    choiceOption.setDescription(option.getDescription());
                                    choiceOption.setStatus(new ArtifactStatusDto(index, null));
                                    choiceOption.setComment(null);

                                    updates.add(choiceOption);
                                } else {
                                    ChoiceOptionDto choiceOption = new ChoiceOptionDto();

                                    choiceOption.setOwner(user);
                                    choiceOption.setCreatedAt(now);
                                    choiceOption.setProject(project);
                                    choiceOption.setGenericReferenceId(option.getId());
                                    choiceOption.setName(option.getName());
                                    choiceOption.setDescription(option.getDescription());
                                    choiceOption.setStatus(new ArtifactStatusDto(index, null));

                                    artifactDao.create(choiceOption);
                                }
                            }
                            ++index;
                        }
                    }
                    artifactDao.update(updates);
                }

                // Only Integer keys are looked at, so each leftover option is seen once, and only
                // options owned by this project are deleted; inherited template options stay.
                if (existing.size() > 0) {
                    List<ArtifactDto> obsolete = new ArrayList<ArtifactDto>(existing.size());

                    for (Entry<Object, ReadOnlyArtifactStatusDto> entry: existing.entrySet()) {
                        if (entry.getKey() instanceof Integer && IdentifiableDto.equals(entry.getValue().getProject(), project)) {
                            obsolete.add(entry.getValue().getAdminInfo());
                        }
                    }
                    artifactDao.delete(user, obsolete);
                }
                // Project maps include the template, so a change to the null project's options
                // clears the whole cache, while a project change evicts only that project's entry.
                if (projectId != null) {
                    getCache().removeObject(getCacheKey("artifactStatusOptions", projectId));
                } else { // clear all
                    getCache().clear();
                }
                return null;
            }
        });
    }

    /**
     * Project maps overlay the map for the null project. Building the null project's own map uses
     * an empty template.
     */
    private Map<Object, ReadOnlyArtifactStatusDto> buildArtifactStatusOptions(Integer projectId) {
        Map<Object, ReadOnlyArtifactStatusDto> result = Collections.emptyMap();
        Map<Object, ReadOnlyArtifactStatusDto> template = Collections.emptyMap();

        if (projectId != null) {
            template = getArtifactStatusOptions(null);
        }
        List<ChoiceOptionDto> options = findByProject(null, projectId);

        if (options != null && options.size() > 0) {
            // Starts from a mutable copy of the template and uses the same dual ID and name keys
            // as buildChoiceOptions. A project option replaces the template entry with the same ID
            // and takes over a template name.
            result = new HashMap<Object, ReadOnlyArtifactStatusDto>(template);

            for (ChoiceOptionDto option: options) {
                ReadOnlyArtifactStatusDto status = new ReadOnlyArtifactStatusDto(option);

                // both ID and name lookup is supported
                ReadOnlyArtifactStatusDto overwritten = result.put(status.getId(), status);

                if (overwritten != null && overwritten.getName() != null) {
                    result.remove(overwritten.getName().toLowerCase());
                }
                if (status.getName() != null && (overwritten = result.put(status.getName().toLowerCase(), status)) != null) {
                    result.remove(overwritten.getId());
                }
            }
            // sort choice items by position and then name
            List<ReadOnlyArtifactStatusDto> list = new ArrayList<ReadOnlyArtifactStatusDto>(result.size());

            // extract ID-only keys
            for (Entry<Object, ReadOnlyArtifactStatusDto> option: result.entrySet()) {
                if (option.getKey() instanceof Integer) {
                    list.add(option.getValue());
                }
            }
            Collections.sort(list, new Comparator<ReadOnlyArtifactStatusDto>() {
                @Override
                public int compare(ReadOnlyArtifactStatusDto status1, ReadOnlyArtifactStatusDto status2) {
                    // Orders by offset and then by name, the same order used for tracker choice
                    // options.
                    int diff = IdentifiableDto.compareInteger(status1.getOffset(), status2.getOffset());

                    if (diff == 0) {
                        diff = NamedDto.compareNames(status1, status2);
                    }
                    return diff;
                }
            });

            // create the new ID and name map in the resulting order
            Map<Object, ReadOnlyArtifactStatusDto> orderedMap = new LinkedHashMap<Object, ReadOnlyArtifactStatusDto>(result.size());

            for (ReadOnlyArtifactStatusDto option: list) {
                orderedMap.put(option.getId(), option);

                if (option.getName() != null) {
                    orderedMap.put(option.getName().toLowerCase(), option);
                }
            }
            // The rebuilt map is read-only, which is why setArtifactStatusOptions copies it before
            // changing it.
            result = Collections.unmodifiableMap(orderedMap);
        } else {
            // A project without its own options shares the template map itself.
            result = template;
        }
        return result;
    }

    public Map<Object, ReadOnlyArtifactStatusDto> getArtifactStatusOptions(final Integer projectId) {
        Cache cache = getCache();
        CacheKey cacheKey = getCacheKey("artifactStatusOptions", projectId);
        // Built on demand and cached per project ID, including a null project ID.
        Map<Object, ReadOnlyArtifactStatusDto> result = getOrBuildCacheEntry(cache, cacheKey, new AbstractDao.CacheEntryBuilder<Map<Object, ReadOnlyArtifactStatusDto>>() {
            @Override
            public Map<Object, ReadOnlyArtifactStatusDto> build() {
                return buildArtifactStatusOptions(projectId);
            }
        });
        return result;
    }

    public ReadOnlyArtifactStatusDto getArtifactStatus(Integer projectId, Integer statusId) {
        ReadOnlyArtifactStatusDto result = null;

        if (statusId != null) {
            Map<Object, ReadOnlyArtifactStatusDto> statusOptions = getArtifactStatusOptions(projectId);

            if (statusOptions != null && statusOptions.size() > 0) {
                // An Integer ID only matches the ID keys; name lookups go to the map from
                // getArtifactStatusOptions directly.
                result = statusOptions.get(statusId);
            }
        }
        return result;
    }

    public void removeCachedArtifactStatusOptions(Integer projectId) {
        // Evicts only this project's entry; maps that other projects built over it stay cached.
        getCache().removeObject(getCacheKey("artifactStatusOptions", projectId));
    }

    public void removeCachedArtifactStatusOptions(Collection<Integer> projectIds) {
        if (projectIds != null && projectIds.size() > 0) {
            Cache cache = getCache();

            for (Integer projectId: projectIds) {
                // Each listed project's entry is evicted on its own; a null list or an empty list
                // does nothing.
                cache.removeObject(getCacheKey("artifactStatusOptions", projectId));
            }
        }
    }
}
