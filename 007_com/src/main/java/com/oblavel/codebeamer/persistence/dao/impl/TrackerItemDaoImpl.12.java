package com.oblavel.codebeamer.persistence.dao.impl;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto> implements TrackerItemDao {
    private static final Logger logger = Logger.getLogger(TrackerItemDaoImpl.class);

    private ArtifactDao artifactDao;

    private TrackerFieldDao trackerFieldDao;

    private TrackerLayoutDao trackerLayoutDao;

    private TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;

    @Override
    public void checkAccessibility(final EntityCache cache, final TrackerItemRevisionDto revision) {
        final TrackerItemDto item = revision.getDto();
        final Baseline baseline = revision.getBaseline();

        if (item != null && baseline != null) {
            final Integer version = revision.getVersion();
            final ArtifactDto tag = cache.getArtifact(baseline.getId());
            final TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(cache);

            if (tag != null && tag.isReadable() && handler.isReadable(cache.getUser(), item)) {
                // A baseline item is visible only if the baseline artifact and the item are both
                // readable; otherwise the revision's dto is cleared.
                revision.setDto(handler.createBaselineEntry(cache, baseline, item));
            } else {
                revision.setDto(null);
            }
            // The version read before the dto was replaced is written back, so the revision keeps
            // the version it was requested with.
            revision.setVersion(version);
        } else {
            // Revisions without a baseline, or without an item, use the inherited check.
            super.checkAccessibility(cache, revision);
        }
    }

    @Override
    public void checkAccessibility(final EntityCache cache, final List<TrackerItemRevisionDto> checkRefs) {
        // Baseline references are preloaded in one pass per baseline so the per-reference checks
        // below can use already resolved data; references without a baseline skip the preload.
        final Map<Baseline, Set<Integer>> baselineItems = new HashMap<Baseline, Set<Integer>>();

        // group the baseline references by their baseline objects
        for (final TrackerItemRevisionDto ref : checkRefs) {
            if (ref.getBaseline() != null) {
                Set<Integer> items = baselineItems.get(ref.getBaseline());
                if (items == null) {
                    baselineItems.put(ref.getBaseline(), items = new HashSet<Integer>());
                }
                items.add(ref.getId());
            }
        }

        // for each reference 2 levels deep, resolve items and necessary read permissions for their data
        if (!baselineItems.isEmpty()) {
            TrackerItemFieldHandler.getInstance(cache).preloadBaselineItemReferences2Level(baselineItems);
        }

        // and check accessibility of each baseline item
        for (final TrackerItemRevisionDto ref : checkRefs) {
            checkAccessibility(cache, ref);
        }
    }

    @Override
    public TrackerItemDto createIbatisCacheEntry(final TrackerItemDto object) {
        // Pull requests are cached as read-only wrappers; exact TrackerItemDto instances use the
        // inherited entry, other subclasses are cloned.
        if (object instanceof ScmPullRequestDto) {
            return new ReadOnlyPullRequestDto(object);
        }

        if (TrackerItemDto.class.equals(object.getClass())) {
            return super.createIbatisCacheEntry(object);
        } else {
            return object.clone();
        }
    }

    @Override
    public TrackerItemDto createCacheEntry(final EntityCache cache, final TrackerItemDto entry) {
        TrackerItemDto result = entry;

        // Without a cache, a user or an entry, the entry is returned unchanged.
        if (cache != null && cache.getUser() != null && entry != null) {
            result = TrackerItemFieldHandler.getInstance(cache).createCacheEntry(cache, entry);
        }
        return result;
    }

    public void setTrackerItemPropertyLabelIdTranslator(TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator) {
        this.trackerItemPropertyLabelIdTranslator = trackerItemPropertyLabelIdTranslator;
    }

    @Override
    public void updateTrackerItemsAfterTrackerLayoutChange(UserDto user, Date updateDate, TrackerDto tracker, NodeHierarchy.Node scope,
            TrackerLayoutDto oldLayout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) {
        if (tracker == null || tracker.getId() == null || oldLayout == null) {
            return;
        }

        // timestamp of the new revisions, slightly before the change date
        Date tsDate = new Date((updateDate != null ? updateDate.getTime() : System.currentTimeMillis()) - 1001L);

        FieldValueMapper fieldValueMapper = new FieldValueMapper(user, tsDate, tracker, oldLayout, oldChoices);
        TrackerItemFlagUpdater flagUpdater = new TrackerItemFlagUpdater(tracker, null, oldChoices);

        // Order matters: overrides of obsolete fields are removed first, then field values are
        // mapped, then flags are updated; without a scope only the tracker itself is processed.
        if (scope != null) {
            scope.traverseDown(new OverridesCleaner(user, tracker, oldLayout), false);
            fieldValueMapper.execute(scope);
            flagUpdater.execute(scope);
        } else {
            fieldValueMapper.execute(tracker.getId());
            flagUpdater.execute(tracker.getId());
        }

        // remove tracker items from session cache
        SessionCache session = SessionCache.getInstance();

        if (session != null) {
            session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
        }
    }

    @Override
    public void updateTrackerItemsAfterChoiceOptionChange(UserDto user, TrackerDto tracker, NodeHierarchy.Node scope,
            Set<Integer> fieldIds, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldValues) {
        if (tracker == null || tracker.getId() == null) {
            return;
        }
        // With no field ids nothing is updated and the session cache is left untouched.
        if (fieldIds == null || fieldIds.size() <= 0) {
            return;
        }

        TrackerItemFlagUpdater flagUpdater = new TrackerItemFlagUpdater(tracker, fieldIds, oldValues);

        if (scope != null) {
            flagUpdater.execute(scope);
        } else {
            flagUpdater.execute(tracker.getId());
        }

        // remove tracker items from session cache
        SessionCache session = SessionCache.getInstance();

        if (session != null) {
            session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
        }
    }

    /**
     * Returns the SQL expression for the column's value: the plain column name, a date to ISO string
     * conversion or a varchar cast, depending on the field type.
     */
    public String getColumnCastClause(NamedDto column) {
        String result = column.getName();

        switch (TrackerLayoutLabelDto.getType(column.getId(), null, null)) {
            case 0:
            case 10:
                break;
            case 3:
                result = getDatabaseProvider().getDateToISOStringClause(column.getName());
                break;
            default:
                result = getDatabaseProvider().getVarcharCastClaus(column.getName());
                break;
        }
        return result;
    }

    /**
     * Class to map historical values of tracker fields to new ones
     * or rather cleaning them up by deleting the values of not existing fields.
     */
    public class FieldValueMapper implements NodeHierarchy.Visitor {
        private UserDto user;

        private Date date;

        private List<NamedDto> columns;

        private Map<Integer, Integer> valMap;

        private Map<Integer, Integer> refMap;

        private Map<Integer, Map<Integer, Integer>> valueMapping;

        public FieldValueMapper(UserDto user, Date date, TrackerDto tracker, TrackerLayoutDto oldLayout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) {
            this.user = user;
            this.date = date;
            this.columns = new ArrayList<NamedDto>();
            this.valMap = new TreeMap<Integer, Integer>();
            this.refMap = new TreeMap<Integer, Integer>();
            // Stays empty unless old choices are given and the layout DAO reports a non-empty
            // field mapping.
            this.valueMapping = Collections.emptyMap();

            // Guards against adding the same column twice when several old fields share it.
            final Set<Integer> columnIds = new HashSet<Integer>(8);

            if (oldChoices != null) {
                final Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMap = trackerLayoutDao.getFieldMapping(tracker.getId(), oldLayout);

                if (fieldMap != null && fieldMap.size() > 0) {
                    for (final Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fldMapping : fieldMap.entrySet()) {
                        addMapping(fldMapping.getKey(), fldMapping.getValue(), columnIds);
                    }

                    this.valueMapping = trackerLayoutDao.getChoiceValueMapping(user, tracker, fieldMap, oldChoices);
                }
            }

            if (tracker != null && oldLayout != null) {
                final TrackerLayoutDto newLayout = trackerLayoutDao.getBasicLayout(tracker.getId());

                for (final TrackerLayoutLabelDto oldField : oldLayout.getFlatFieldList()) {
                    if (oldField != null && oldField.getId() != null) {
                        addMapping(oldField, newLayout.getField(oldField.getId()), columnIds);
                    }
                }
            }
        }

        protected void addMapping(TrackerLayoutLabelDto oldField, TrackerLayoutLabelDto newField, Set<Integer> columnIds) {
            // Fields that map onto themselves need no change, and a field without id cannot be
            // mapped.
            if (oldField == null || oldField.getId() == null || IdentifiableDto.equals(oldField, newField)) {
                return;
            }
            final Integer newId = newField != null ? newField.getId() : null;

            switch (oldField.getId()) {
                case 5:
                    // field 5 is stored in the column of field 29
                    if (columnIds.add(29)) {
                        columns.add(new NamedDto(29, StringUtils.substringAfter(TrackerItemRestrictions.getSqlColumnName(29), ".")));
                    }
                    // First mapping wins: the constructor adds explicit field mappings before
                    // layout-based ones, so the containsKey checks keep the explicit target.
                    if (!refMap.containsKey(oldField.getId())) {
                        refMap.put(oldField.getId(), newId);
                    }
                    break;

                case 8:
                case 9:
                case 10:
                case 11:
                case 19:
                case 29:
                    if (columnIds.add(oldField.getId())) {
                        columns.add(new NamedDto(oldField.getId(), StringUtils.substringAfter(TrackerItemRestrictions.getSqlColumnName(oldField.getId()), ".")));
                    }
                    break;
                case 32:
                    if (!refMap.containsKey(oldField.getId())) {
                        refMap.put(oldField.getId(), newId);
                    }
                    break;
                default:
                    if (oldField.isTableColumn()) {
                        if (!refMap.containsKey(oldField.getId())) {
                            final int oldColId = oldField.getId();
                            // 0 stands for "no new field", which the loop turns into null targets.
                            final int newColId = (newId != null ? newId : 0);

                            // each table field has 100 corresponding columns
                            for (int i = 1; i <= 100; i++) {
                                // Example: old table field 1000 moved to 2000 maps columns
                                // 1100→2100 up to 11000→12000; if the field is gone, every column
                                // maps to null and its values are later deleted as obsolete.
                                valMap.put(oldColId + i * 100, newColId > 0 ? newColId + i * 100 : null);
                            }
                            refMap.put(oldField.getId(), newId);
                        }
                    } else if (oldField.isForeignKey()) {
                        // foreign key fields need no mapping
                    } else {
                        // A field can land in both valMap and refMap when reference field
                        // configuration is allowed.
                        if ((oldField.isUserDefined() || oldField.isReferenceFieldConfigurationAllowed()) && !valMap.containsKey(oldField.getId())) {
                            valMap.put(oldField.getId(), newId);
                        }
                        if ((oldField.isMemberChoice() || oldField.isReferenceFieldConfigurationAllowed()) && !refMap.containsKey(oldField.getId())) {
                            refMap.put(oldField.getId(), newId);
                        }
                    }
                    break;
            }
        }

        /**
         * An empty mapper does nothing, and its visit stops descending.
         */
        public boolean isEmpty() {
            return columns.isEmpty() && valMap.isEmpty() && refMap.isEmpty() && valueMapping.isEmpty();
        }

        public void execute(Integer trackerId) {
            if (trackerId == null || isEmpty()) {
                return;
            }

            final Map<String, Object> params = new HashMap<String, Object>(8);
            params.put("trackerId", trackerId);
            // Without a user, or a user without id, the revisions are attributed to user id 1.
            params.put("userId", user != null && user.getId() != null ? user.getId() : Integer.valueOf(1));
            params.put("date", date);

            boolean valuesMapped = false;

            if (columns.size() > 0 || valMap.size() > 0 || refMap.size() > 0) {
                params.put("columns", columns);
                params.put("values", valMap.keySet());
                params.put("refs", refMap.keySet());

                // create new revision for each TrackerItem in this Tracker
                final int revCount = create("createNewRevisonsForTrackerItemsWithFieldValues", params);

                // Activation, column removal and value and reference mapping run only when at
                // least one new revision was created.
                if (revCount > 0) {
                    // activate new revision for each TrackerItem
                    update("activateNewRevisonsForTrackerItemsWithFieldValues", params);

                    removeColumns(params);
                    valuesMapped = mapCustomChoiceFields(params);
                    mapReferenceFields(params);
                }

                // These keys are set by the steps above and are dropped so the choice value
                // mapping below runs with only the tracker, user and date entries.
                params.remove("fieldMapping");
                params.remove("fieldIds");
                params.remove("columns");
                params.remove("values");
                params.remove("refs");
            }

            // mapCustomChoiceFields returns true only after it has already run
            // mapChoiceFieldValues for remapped fields, so this guard keeps the choice value
            // mapping from being applied twice.
            if (!valuesMapped) {
                mapChoiceFieldValues(params);
            }
        }

        protected void removeColumns(Map<String, Object> params) {
            if (columns.size() > 0) {
                // first add history for columns to be removed
                for (final NamedDto column : columns) {
                    params.put("column", column);
                    params.put("columnValueExpr", getColumnCastClause(column));
                    create("createHistoryForObsoleteTrackerItemColumn", params);
                }
                // reset them to be null
                update("clearUndefinedTrackerItemColumns", params);
            }
        }

        protected boolean mapCustomChoiceFields(Map<String, Object> params) {
            boolean valuesMapped = false;

            if (valMap.size() > 0) {
                final Set<Integer> obsolete = new TreeSet<Integer>();
                final Map<Integer, Integer> mapped = new TreeMap<Integer, Integer>();

                // divide custom fields which have to mapped to others or just deleted
                for (final Map.Entry<Integer, Integer> entry : valMap.entrySet()) {
                    if (entry.getValue() != null) {
                        mapped.put(entry.getKey(), entry.getValue());
                    } else {
                        obsolete.add(entry.getKey());
                    }
                }
                // for obsolete fields add history records to their values
                create("createHistoryForObsoleteTrackerItemFieldValues", params);

                if (obsolete.size() > 0) {
                    params.put("fieldIds", obsolete);
                    delete("deleteUndefinedTrackerItemFieldValues", params);
                }

                // and finally changing fields ids of values
                if (mapped.size() > 0) {
                    params.put("values", mapped.values());
                    params.put("fieldIds", mapped.keySet());
                    params.put("fieldMapping", mapped);
                    // Field ids of values are switched to their new fields first, so the choice
                    // value translation that follows acts on the new field ids.
                    update("mapChoiceValueFields", params);
                    valuesMapped = mapChoiceFieldValues(params);
                    List<IdentifiableFieldValueDto> mappedValues = findList("getTrackerItemFieldHistoryValues", params);

                    if (mappedValues != null && mappedValues.size() > 0) {
                        // History rows that could not be updated are inserted instead;
                        // excludeExistingEntries is removed in finally so the flag never leaks
                        // into later statements, even on failure.
                        int updated = batch(2, mappedValues.size(), "setNewTrackerItemHistoryFieldValue", mappedValues);

                        if (updated < mappedValues.size()) {
                            params.put("excludeExistingEntries", Boolean.TRUE);

                            try {
                                int added = create("addNewTrackerItemHistoryFieldValue", params);

                                // A shortfall only logs a warning; the mapping is not rolled back.
                                if (added < mappedValues.size() - updated) {
                                    logger.warn("addNewTrackerItemHistoryFieldValue, actual: " + added + ", expected: " + (mappedValues.size() - updated));
                                }

                            } finally {
                                params.remove("excludeExistingEntries");
                            }
                        }
                    }
                }
            }
            return valuesMapped;
        }

        protected void mapReferenceFields(Map<String, Object> params) {
            if (refMap.size() > 0) {
                final Set<Integer> obsolete = new TreeSet<Integer>();
                final Map<Integer, Integer> mapped = new TreeMap<Integer, Integer>();

                for (final Map.Entry<Integer, Integer> entry : refMap.entrySet()) {
                    if (entry.getValue() != null) {
                        mapped.put(entry.getKey(), entry.getValue());
                    } else {
                        obsolete.add(entry.getKey());
                    }
                }

                // add history items to obsolete field references
                create("createHistoryForObsoleteTrackerItemFieldReferences", params);

                if (obsolete.size() > 0) {
                    params.put("fieldIds", obsolete);
                    delete("deleteUndefinedTrackerItemFieldReferences", params);
                }

                if (mapped.size() > 0) {
                    params.put("refs", mapped.values());
                    params.put("fieldIds", mapped.keySet());
                    params.put("fieldMapping", mapped);
                    update("mapDynChoiceRefFields", params);
                    List<IdentifiableFieldValueDto> mappedRefs = findList("getTrackerItemReferenceHistoryValues", params);
                    if (mappedRefs != null && mappedRefs.size() > 0) {
                        int updated = batch(2, mappedRefs.size(), "setNewTrackerItemHistoryFieldValue", mappedRefs);

                        if (updated < mappedRefs.size()) {
                            params.put("excludeExistingEntries", Boolean.TRUE);

                            try {
                                final int added = create("addNewTrackerItemReferenceHistoryValues", params);

                                if (added < mappedRefs.size() - updated) {
                                    logger.warn("addNewTrackerItemReferenceHistoryValues, actual: " + added + ", expected: " + (mappedRefs.size() - updated));
                                }
                            } finally {
                                params.remove("excludeExistingEntries");
                            }
                        }
                    }
                }
            }
        }

        protected boolean mapChoiceFieldValues(Map<String, Object> params) {
            if (valueMapping.size() > 0) {
                for (final Map.Entry<Integer, Map<Integer, Integer>> fieldValueMapping : valueMapping.entrySet()) {
                    final Integer fieldId = fieldValueMapping.getKey();
                    final Map<Integer, Integer> valueMap = fieldValueMapping.getValue();

                    if (valueMap != null && valueMap.size() > 0) {
                        params.put("labelId", fieldId);
                        params.put("valueIds", valueMap.keySet());
                        params.put("valueMapping", valueMap);
                        update(TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId) ? "mapTaskStatusValues" : "mapFieldChoiceValues", params);
                    }
                }
            }
            return true;
        }

        /**
         * Each node visited below the given one gets the same mapping applied as a single tracker.
         */
        public void execute(NodeHierarchy.Node tracker) {
            if (tracker == null || isEmpty()) {
                return;
            }

            // traverse downwards from this node
            tracker.traverseDown(this, true);
        }

        @Override
        public int visit(NodeHierarchy.Node node) {
            if (node == null || isEmpty()) {
                return 1;
            }

            execute(node.getId());
            return 0;
        }
    }

    /**
     * Deletes the per-tracker field artifacts of fields that the new layout no longer has, or that
     * were linked fields and are no longer linked.
     */
    public class OverridesCleaner implements NodeHierarchy.Visitor {
        private UserDto user;

        private Set<Integer> obsoleteFields;

        public OverridesCleaner(UserDto user, TrackerDto tracker, TrackerLayoutDto oldLayout) {
            this.obsoleteFields = new TreeSet<Integer>();
            this.user = user;

            final TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
            TrackerLayoutLabelDto newField = null;

            for (final TrackerLayoutLabelDto oldField : oldLayout.getFlatFieldList()) {
                newField = layout.getField(oldField.getId());

                if (newField == null || (oldField instanceof LinkedLayoutLabelDto && !(newField instanceof LinkedLayoutLabelDto))) {
                    obsoleteFields.add(oldField.getId());
                }
            }
        }

        public int execute(Integer trackerId) {
            if (obsoleteFields.isEmpty()) {
                return 1;
            }

            // Keys are field ids and values artifact ids here; only entries of obsolete fields are
            // kept and their artifacts removed.
            final Map<Integer, Integer> fieldIds = trackerFieldDao.getTrackerFieldIds(trackerId, false);
            fieldIds.keySet().retainAll(obsoleteFields);
            artifactDao.remove(user, fieldIds.values());

            return 0;
        }

        @Override
        public int visit(NodeHierarchy.Node node) {
            return execute(node.getId());
        }
    }
}
