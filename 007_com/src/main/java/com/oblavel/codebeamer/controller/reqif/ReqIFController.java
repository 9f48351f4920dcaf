package com.oblavel.codebeamer.controller.reqif;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ArtifactController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.reqif.AttributeImportConfiguration;
import com.oblavel.codebeamer.manager.reqif.DoorsTableExportModel;
import com.oblavel.codebeamer.manager.reqif.DoorsTableManager;
import com.oblavel.codebeamer.manager.reqif.ImportConfiguration;
import com.oblavel.codebeamer.manager.reqif.ItemsImportConfiguration;
import com.oblavel.codebeamer.manager.reqif.ItemsQualifier;
import com.oblavel.codebeamer.manager.reqif.ProjectExportConfiguration;
import com.oblavel.codebeamer.manager.reqif.ProjectImportConfiguration;
import com.oblavel.codebeamer.manager.reqif.RelationImportConfiguration;
import com.oblavel.codebeamer.manager.reqif.ReqIFImportExport;
import com.oblavel.codebeamer.manager.reqif.ReqIFImportTarget;
import com.oblavel.codebeamer.manager.reqif.ReqIFJsonSupport;
import com.oblavel.codebeamer.manager.reqif.SpecTypeExportModel;
import com.oblavel.codebeamer.manager.reqif.SpecificationImportConfiguration;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerItemNumbers;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutBuilder;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Project Export/Import (ReqIF files) web interface
 *
 */
@Controller
public class ReqIFController extends ReqIFJsonSupport {

    /**
     * The one static logger for this controller; getLogger at the end of the class hands the same
     * instance to the inherited JSON support, so both log under this class's category.
     */
    public static final Logger logger = Logger.getLogger(ReqIFController.class);

    /**
     * Creates the generators toJSONString uses when it writes a ProjectConfiguration itself
     * instead of passing it to the inherited mapper; one instance is shared by all requests.
     */
    public static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Creates the StAX writer that exportProject points at the zip entry and wraps in an
     * IndentingXMLStreamWriter; it is created once and shared by every export request.
     */
    public static final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

    /**
     * Export configuration is always stored in this session attribute.
     */
    public static final String exportConfigSessionAttribute = "ReqIFExportConfiguration";

    /**
     * List of trackers that cannot be mapped nor exported to ReqIF files.
     */
    public static final List<TrackerTypeDto> notMappableTrackers = Collections.unmodifiableList(Arrays.asList(new TrackerTypeDto[] {
        TrackerTypeDto.PULL, TrackerTypeDto.TEST, TrackerTypeDto.TEAM, TrackerTypeDto.WORKLOG,
        TrackerTypeDto.TESTRUN, TrackerTypeDto.REVIEW, TrackerTypeDto.FORUM_POST, } ));

    /**
     * Checks whether a tracker can be exported into a ReqIF file.
     */
    public static final Predicate<TrackerDto> exportableTrackers = new Predicate<TrackerDto>() {
        // A null tracker or a tracker with no type is rejected. Otherwise the type must be neither
        // a repository type nor one of the types in notMappableTrackers.
        public boolean apply(TrackerDto tracker) {
            TrackerTypeDto type = tracker != null ? tracker.getType() : null;
            return type != null
                    && !TrackerTypeDto.isRepositoryType(type)
                    && !notMappableTrackers.contains(type);
        }
    };

    /**
     * Predicate to check whether another tracker belongs to the same project as `this` one, but it's not the same tracker.
     */
    public static class SameProjectButNotSameTracker implements Predicate<TrackerDto> {
        /**
         * The reference tracker that every candidate is compared with; it must not be null,
         * because apply reads its project on each call.
         */
        private TrackerDto tracker;
        public SameProjectButNotSameTracker(TrackerDto tracker) {
            this.tracker = tracker;
        }
        /**
         * Compares by identity through IdentifiableDto.equals: the candidate must be non-null,
         * must not be the reference tracker itself and must belong to the same project. Combined
         * with exportableTrackers, it narrows reference targets to other exportable trackers of
         * that project.
         */
        public boolean apply(TrackerDto check) {
            return check != null && !IdentifiableDto.equals(check, tracker)
                   && IdentifiableDto.equals(check.getProject(), tracker.getProject());
        }
    }

    /**
     * List of fields that cannot be mapped to ReqIF attributes.
     */
    public static final Set<Integer> notMappableFields = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(new Integer[] {
        0, 1, 72, 73, 76, 6, 75, 84, 32, 5, 29, 79, 78, 18, 12, 82, 83, 31, 21, 33, 86, 87,
        } )));

    /**
     * Checks whether a tracker field can be exported into a ReqIF file.
     */
    public static final Predicate<TrackerLayoutLabelDto> exportableFields = new Predicate<TrackerLayoutLabelDto>() {
        // Each id listed in the switch makes the field non-exportable. Any other id passes unless
        // it is in TrackerLayoutLabelDto.pseudoFields, and a null field or null id is rejected.
        // The switch list is not the same as notMappableFields: this predicate decides which
        // fields are offered for export and accepted back, while notMappableFields only feeds the
        // mapable flag and the import mapping check.
        public boolean apply(TrackerLayoutLabelDto field) {
            if (field != null && field.getId() != null) {
                switch (field.getId().intValue()) {
                case 1:
                case 12:
                case 18:
                case 21:
                case 29:
                case 31:
                case 33:
                case 76:
                case 78:
                case 79:
                case 81:
                case 82:
                case 84:
                    return false;

                default:
                    return !TrackerLayoutLabelDto.pseudoFields.contains(field.getId()); // Always hide pseudo fields
                }
            }
            return false;
        }
    };

    /**
     * List of fields that must always be presented in a ReqIF export tracker configuration.
     */
    public static final Set<Integer> alwaysReturnFields = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(new Integer[] {
        3, 80,
    } )));

    /**
     * Project configuration that keeps its own list of tracker configurations and looks them up by
     * tracker name. getTrackersConfiguration uses it as the target model when an import is planned
     * from a template or from scratch. addTracker refuses a second entry with an existing name, so
     * each named tracker appears once, while nameless placeholder trackers can be added any number
     * of times.
     */
    public static class PseudoProjectConfiguration extends ProjectConfiguration {

        /**
         * Backing list for every overridden tracker accessor. It keeps insertion order, which is
         * also the order writeProjectConfiguration emits the trackers in.
         */
        private List<TrackerConfigurationDto> trackers = new ArrayList<TrackerConfigurationDto>();

        /**
         * Initialize an empty pseudo project configuration
         */
        public PseudoProjectConfiguration() {
            // Passes a null project id to the superclass, so an empty pseudo configuration has no
            // project identity and starts with no trackers.
            super((Integer)null);
        }

        /**
         * Initialize a copy of a project configuration as a pseudo-project configuration
         */
        public PseudoProjectConfiguration(ProjectConfiguration project) {
            super(project);

            // Roles and trackers are taken from the source configuration. The trackers go through
            // the overridden setTrackers, so they end up in this class's own list, which is the
            // one getTracker, addTracker and removeTracker read.
            if (project != null)
            {
                setRoles(project.getRoles());
                setTrackers(project.getTrackers());
            }
        }

        /**
         * Returns the trackers configurations to be imported.
         */
        @Override
        public Collection<? extends TrackerConfigurationDto> getTrackers() {
            return trackers;
        }

        /**
         * Sets the tracker configurations.
         */
        @Override
        public void setTrackers(Collection<? extends TrackerConfigurationDto> trackers) {
            // Replaces rather than merges: the list is cleared first, so null or an empty
            // collection leaves no trackers. addAll puts the caller's configuration objects into
            // the list as they are, so later changes to them show up here too.
            this.trackers.clear();

            if (null != trackers && trackers.size() > 0)
                this.trackers.addAll(trackers);
        }

        /**
         * Get the configurable tracker upon the specified tracker name.
         */
        @Override
        public TrackerConfigurationDto getTracker(String name) {
            // Linear scan that returns the first configuration whose tracker name equals the given
            // name exactly, case included. Entries with no tracker are skipped, and a null name
            // never matches.
            if (name != null && trackers.size() > 0) {
                for (TrackerConfigurationDto existing : trackers)
                    if (existing != null && existing.getTracker() != null
                            && name.equals(existing.getTracker().getName()))
                        return existing;
            }
            return null;
        }

        /**
         * Adds the tracker configuration unless one with the same tracker name exists already.
         */
        @Override
        public boolean addTracker(TrackerConfigurationDto tracker) {
            // A configuration without a tracker is refused. One whose tracker has no name is
            // always added, because it cannot clash by name. A named one is added only if
            // getTracker finds no entry with that name, so a duplicate returns false and the list
            // is unchanged.
            if (tracker != null && tracker.getTracker() != null
                    && (tracker.getTracker().getName() == null
                            || getTracker(tracker.getTracker().getName()) == null))
                return trackers.add(tracker);
            return false;
        }

        /**
         * Removes the tracker configuration upon the specified tracker name.
         */
        @Override
        public TrackerConfigurationDto removeTracker(String name) {
            if (name != null && trackers.size() > 0) {
                // Removes through the iterator so the list is not changed under an active
                // for-each. Only the first configuration with the matching name is removed and
                // returned, and null means nothing matched.
                for (Iterator<TrackerConfigurationDto> it = trackers.iterator(); it.hasNext();) {
                    TrackerConfigurationDto existing = it.next();
                    if (existing != null && existing.getTracker() != null
                            && name.equals(existing.getTracker().getName())) {
                        it.remove();
                        return existing;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Sets the specObject-tracker item associations and replaces the item names/summaries
     * with the proper ReqIF identifier.
     */
    public static class DeferredSpecObjectIdSetter implements Serializable, TrackerItemDaoImpl.DeferredIdSetter<TrackerDto,TrackerItemDto> {

        /**
         * a mapping between tracker item ReqIF identifier and their names
         */
        private Map<String,String> itemNamePerReqIFId = Collections.emptyMap();

        /**
         * The last item identifier mapped already.
         */
        private Integer lastMappedItemId;

        /**
         * Initializes the ReqIF identifier mapping.
         *
         * @param trackers items to be mapped are found in these trackers
         * @param itemReqIFId ReqIF identifier accessor
         * @param specObjects the SpecObjects of the imported file
         * @throws IllegalArgumentException on duplicate or missing ReqIF identifiers
         */
        public DeferredSpecObjectIdSetter(Collection<? extends TrackerConfigurationDto> trackers, Function<TrackerItemDto,String> itemReqIFId, Map<String,ReqIFImportExport.SpecObject> specObjects) throws IllegalArgumentException {
            // The mapping is built in two passes. SpecObject targets come first, with the
            // SpecObject map keys as their identifiers. Then the remaining items of the tracker
            // configurations follow, with identifiers from itemReqIFId. When trackers is null or
            // empty nothing happens, and itemNamePerReqIFId stays the immutable empty map, so the
            // setter maps nothing.
            if (null != trackers && trackers.size() > 0) {
                if (null != specObjects && specObjects.size() > 0) {
                    // Sized for the SpecObjects. A HashMap grows on its own if tracker items add
                    // more identifiers.
                    itemNamePerReqIFId = new HashMap<String,String>(specObjects.size());
                    prepareSpecObjects(specObjects);
                } else {
                    // Without SpecObjects the capacity is an estimate of 128 items per tracker.
                    // For example, 3 tracker configurations start with an initial capacity of 384
                    // entries.
                    itemNamePerReqIFId = new HashMap<String,String>(trackers.size() * 128);
                }
                try {
                    prepareTrackers(
                            trackers
                            ,new Predicate<TrackerItemDto>() {           // Match only items not mapped from SpecObjects yet
                                public boolean apply(TrackerItemDto item) {
                                    return item.getName() == null
                                            || !itemNamePerReqIFId.containsKey(item.getName());
                                }
                            }
                            ,itemReqIFId);
                } catch (IllegalArgumentException ex) {
                    // On a blank or duplicate identifier, every renamed item in the trackers is
                    // reverted before the exception is rethrown, so the caller's items keep their
                    // original names. restoreItems only touches names that are keys in the map, so
                    // items that were never renamed stay as they are.
                    restoreTrackers(trackers, Predicates.<TrackerItemDto>alwaysTrue());
                    throw ex;
                }
            }
        }

        /**
         * Initializes the ReqIF identifier mapping.
         *
         * @param items items to be mapped
         * @param newItem predicate to select items to be mapped
         * @param itemReqIFId ReqIF identifier accessor
         * @throws IllegalArgumentException on duplicate or missing ReqIF identifiers
         */
        public DeferredSpecObjectIdSetter(Collection<? extends TrackerItemDto> items, Predicate<? super TrackerItemDto> newItem, Function<TrackerItemDto,String> itemReqIFId) throws IllegalArgumentException {
            // Per-tracker variant. It does nothing unless items is non-empty and both the
            // predicate and the accessor are given, in which case itemNamePerReqIFId stays the
            // immutable empty map.
            if (null != items && items.size() > 0 && newItem != null && itemReqIFId != null) {
                itemNamePerReqIFId = new HashMap<String,String>(items.size());
                try {
                    prepareItems(items, newItem, itemReqIFId);
                } catch (IllegalArgumentException ex) {
                    // Reverts only the items that match newItem, the same filter used to rename
                    // them, and then rethrows.
                    restoreItems(items, newItem);
                    throw ex;
                }
            }
        }

        /**
         * Fills the specObject-tracker item associations and replaces the item names/summaries
         * with the proper ReqIF identifier.
         */
        protected void prepareSpecObjects(Map<String,ReqIFImportExport.SpecObject> specObjects) throws IllegalArgumentException {
            // Entries without a key or without a target item are skipped. Unlike prepareItem, this
            // does not check for blank or repeated identifiers, because they come from map keys.
            // The original name is kept through PersistenceUtils.truncateString with a limit of
            // 255, and the item is renamed to its identifier.
            if (null != specObjects && specObjects.size() > 0) {
                for (Map.Entry<String,ReqIFImportExport.SpecObject> entry : specObjects.entrySet()) {
                    String reqIFId = entry.getKey();
                    TrackerItemDto item = entry.getValue() != null ? entry.getValue().getTarget() : null;
                    if (reqIFId != null && item != null) {
                        itemNamePerReqIFId.put(reqIFId, PersistenceUtils.truncateString(item.getName(), 255));
                        item.setName(reqIFId);
                    }
                }
            }
        }

        /**
         * Prepares a tracker item to get its ReqIF identifier and mapping.
         */
        protected void prepareItem(TrackerItemDto item, String reqIFId) throws IllegalArgumentException {
            // A blank identifier and one already in the map are both rejected, so within one
            // setter each ReqIF identifier stands for exactly one item. The exception message
            // includes the item so the bad entry can be found.
            if (StringUtils.isBlank(reqIFId))
                throw new IllegalArgumentException(item + " doesn't have a ReqIFId");
            if (itemNamePerReqIFId.containsKey(reqIFId))
                throw new IllegalArgumentException("Duplicate ReqIFId \"" + reqIFId + "\" of " + item);

            // The original name is kept for restoring, and the item's own name becomes the
            // identifier. After the items are stored, setIds can then find each item's database id
            // by looking up that name.
            itemNamePerReqIFId.put(reqIFId, PersistenceUtils.truncateString(item.getName(), 255));
            item.setName(reqIFId);
        }

        /**
         * Prepares all items select by the specified filter.
         */
        protected void prepareItems(Collection<? extends TrackerItemDto> items, Predicate<? super TrackerItemDto> newItem, Function<TrackerItemDto,String> itemReqIFId) throws IllegalArgumentException {
            // Depth-first over the item tree. A parent is tested and renamed before its children,
            // and the children are visited even when the parent itself is not selected.
            if (null != items && items.size() > 0) {
                for (TrackerItemDto item : items) {
                    if (item != null) {
                        if (newItem.apply(item))
                            prepareItem(item, itemReqIFId.apply(item));
                        prepareItems(item.getChildren(), newItem, itemReqIFId);
                    }
                }
            }
        }

        /**
         * Restore the tracker item names/summaries previously replaced with the proper ReqIF identifiers.
         */
        protected void restoreItems(Collection<? extends TrackerItemDto> items, Predicate<? super TrackerItemDto> newItem) {
            // Reverse of prepareItems. Each restored name is removed from the map, so the walk
            // stops early once the map is empty, and a second call finds nothing left to restore.
            if (null != items && items.size() > 0 && itemNamePerReqIFId.size() > 0) {
                for (TrackerItemDto item : items) {
                    if (itemNamePerReqIFId.isEmpty())
                        break;
                    if (item != null) {
                        // An item is restored only if it matches the filter and its current name
                        // is still a key. remove returns the stored original name, which is then
                        // written back.
                        if (newItem.apply(item) && item.getName() != null && itemNamePerReqIFId.containsKey(item.getName()))
                            item.setName(itemNamePerReqIFId.remove(item.getName()));
                        restoreItems(item.getChildren(), newItem);
                    }
                }
            }
        }

        /**
         * Prepares all items of the trackers select by the specified filter.
         */
        protected void prepareTrackers(Collection<? extends TrackerConfigurationDto> trackers, Predicate<? super TrackerItemDto> newItem, Function<TrackerItemDto,String> itemReqIFId) throws IllegalArgumentException {
            // Only configurations whose getTrackerItems result is a Collection are walked; any
            // other result is ignored.
            if (null != trackers && trackers.size() > 0) {
                for (TrackerConfigurationDto trackerConfig : trackers) {
                    if (null != trackerConfig && trackerConfig.getTrackerItems() instanceof Collection<?>)
                        prepareItems((Collection<? extends TrackerItemDto>)trackerConfig.getTrackerItems(), newItem, itemReqIFId);
                }
            }
        }

        /**
         * Restore the tracker item names previously replaced with the proper ReqIF identifiers.
         */
        protected void restoreTrackers(Collection<? extends TrackerConfigurationDto> trackers, Predicate<? super TrackerItemDto> newItem) {
            // Walks the trackers in the same way as prepareTrackers and stops as soon as every
            // mapped name has been given back.
            if (null != trackers && trackers.size() > 0 && itemNamePerReqIFId.size() > 0) {
                for (TrackerConfigurationDto trackerConfig : trackers) {
                    if (null != trackerConfig && trackerConfig.getTrackerItems() instanceof Collection<?>) {
                        restoreItems((Collection<? extends TrackerItemDto>)trackerConfig.getTrackerItems(), newItem);
                        if (itemNamePerReqIFId.isEmpty())
                            break;
                    }
                }
            }
        }

        /**
         * Sets the ids for the tracker items using their already substituted names (i.e. the original ReqIF identifier).
         */
        @Override
        public void setIds(TransactionStatus transaction, TrackerDto tracker, Collection<TrackerItemDto> items) throws Exception {
            // Called with one tracker's items after they were stored under their ReqIF identifiers
            // as names. It loads id and name pairs for the tracker through getTrackerItemNames,
            // passing lastMappedItemId from earlier calls, and resolves each item by its current
            // name. If nothing is loaded, the items keep their identifier names and get no ids.
            if (tracker != null && tracker.getId() != null && items != null && items.size() > 0) {
                List<NamedDto> found = TrackerItemDaoImpl.getInstance().getTrackerItemNames(tracker.getId(), null, lastMappedItemId);
                if (found != null && found.size() > 0) {
                    // Builds a lookup from stored item name to its id and name pair.
                    Map<String,NamedDto> idsPerName = NamedDto.createLookupMap(found, false);
                    for (TrackerItemDto item : items) {
                        if (null != item && item.getName() != null) {
                            NamedDto ident = idsPerName.get(item.getName());
                            // Every item must resolve. A name with no stored counterpart, a null
                            // item or a null name aborts with IllegalArgumentException before
                            // updateTrackerItemName is reached, so no name is written back for
                            // this batch.
                            if (ident == null)
                                throw new IllegalArgumentException(tracker + " - " + item + ": Name/Summary: \"" + item.getName() + "\" is not a ReqIF identifier");

                            // The id comes from the stored row and the original name is put back
                            // from the map. Unlike restoreItems, the map entry is kept.
                            item.setId(ident.getId());
                            item.setName(itemNamePerReqIFId.get(item.getName()));

                            // Keeps the largest id seen across all calls. For example, after
                            // batches that resolve ids 10, 15 and 12 it holds 15, which is passed
                            // on the next call.
                            if (lastMappedItemId == null || lastMappedItemId.compareTo(ident.getId()) < 0)
                                lastMappedItemId = ident.getId();
                        } else {
                            throw new IllegalArgumentException(tracker + " - " + item + ": Name/Summary: \"" + (item != null ? item.getName() : null) + "\" is not a ReqIF identifier");
                        }
                    }

                    // Writes the restored names back for the whole batch, once every item in it
                    // has resolved.
                    TrackerItemDaoImpl.getInstance().updateTrackerItemName(items);
                }
            }
        }
    }

    /**
     * The project manager instance.
     */
    @Autowired
    private ProjectManager projectManager;

    /**
     * The tracker manager instance.
     */
    @Autowired
    private TrackerManager trackerManager;

    /**
     * The tracker item manager instance.
     */
    @Autowired
    private TrackerItemManager trackerItemManager;

    /**
     * The DOORS tracker table manager instance.
     */
    @Autowired
    private DoorsTableManager doorsTableManager;

    /**
     * The tracker view DAO instance.
     */
    @Autowired
    private TrackerViewDao trackerViewDao;

    /**
     * The tracker layout builder instance.
     */
    @Autowired
    private TrackerLayoutBuilder trackerLayoutBuilder;

    /**
     * The artifact DAO instance.
     */
    @Autowired
    private ArtifactDao artifactDao;

    /**
     * The association DAO instance.
     */
    @Autowired
    private AssociationDao associationDao;

    /**
     * The {@link LicenseCode} singleton instance.
     */
    @Autowired
    private LicenseCode licenseCode;

    /**
     * The {@link UploadStorage} singleton instance.
     */
    @Autowired
    private UploadStorage uploadStorage;

    /**
     * Returns the list of configured ReqIF tools the project can be exported to.
     */
    @RequestMapping(value = "/proj/ajax/ReqIFDestinations.spr", method = RequestMethod.GET)
    public @ResponseView List<String> getDestinations(HttpServletRequest request) throws Exception {
        // Splits the comma-separated "tools" property of the ReqIF configuration. For example, "A,
        // ,B" gives ["A","B"], because each token is trimmed and blank tokens become null and are
        // dropped.
        String tools = ReqIFImportExport.getConfiguration().getProperty("tools");
        List<String> result = new ArrayList<String>();
        for (StringTokenizer parser = new StringTokenizer(tools, ","); parser.hasMoreTokens(); ) {
            String token = StringUtils.trimToNull(parser.nextToken());
            if (null != token) {
                result.add(token);
            }
        }
        return result;
    }

    /**
     * Prepares the model for the given project configuration export.
     */
    public ProjectConfiguration getTrackersConfiguration(ProjectDto project)
    {
        // Builds one tracker configuration per exportable tracker of the project, each holding the
        // tracker's basic layout and its choice options. A null project, or one without an id,
        // gives a configuration with no trackers.
        ProjectConfiguration result = new ProjectConfiguration(project);

        if (project != null && project.getId() != null)
        {
            for (TrackerDto tracker : trackerManager.findByProject(null, project))
            {
                if (exportableTrackers.apply(tracker))
                {
                    TrackerConfigurationDto trackerConfig = new TrackerConfigurationDto(trackerManager.getBasicLayout(tracker.getId()));
                    trackerConfig.setTracker(tracker);
                    trackerConfig.setChoiceFieldValues(trackerManager.getTrackerChoiceOptions(tracker));

                    result.addTracker(trackerConfig);
                }
            }
        }

        return result;
    }

    /**
     * Prepares the model for the given project configuration import.
     */
    public ProjectConfiguration getTrackersConfiguration(ProjectDto template, Map<Integer,Map<Integer,ProjectManager.CopyMode>> templateComponents) throws Exception
    {
        // Builds the import target model. That is either the filtered template trackers, or,
        // without a template, the trackers named in the project properties. Then one placeholder
        // tracker is added for every mappable tracker type that is still missing. Each tracker
        // without an id finally gets a layout generated for the project roles.
        Properties config = getConfiguration();

        // A template is first reduced through projectManager.filter with templateComponents and
        // then wrapped as a pseudo configuration. Without a template the pseudo configuration
        // starts empty.
        ProjectConfiguration project = template != null ? new PseudoProjectConfiguration(projectManager.filter(getTrackersConfiguration(template), templateComponents)) : new PseudoProjectConfiguration();
        // Roles come from the template project or, without one, from the role configurations
        // derived from the project properties. trackerLayoutBuilder.build needs them for the
        // trackers created further down.
        Map<RoleDto, ArtifactDto> roles = getProjectRoles(template != null ? projectManager.getProjectRoles(null, template.getId()) : projectManager.getRoleConfigurations(project, config));
        Set<TrackerTypeDto> types = new LinkedHashSet<TrackerTypeDto>();

        // The candidates are all concrete, non-repository types that are not in
        // notMappableTrackers. The LinkedHashSet keeps them in TrackerTypeDto.TYPES order, which
        // is the order placeholders are added in.
        for (TrackerTypeDto type : TrackerTypeDto.TYPES)
            if (!TrackerTypeDto.isAbstract(type) && !TrackerTypeDto.isRepositoryType(type) && !notMappableTrackers.contains(type))
                types.add(type);

        // With a template, types already covered by a template tracker are not offered again as
        // placeholders.
        if (template != null) {
            Collection<? extends TrackerConfigurationDto> trackers = project.getTrackers();
            if (null != trackers && trackers.size() > 0) {
                for (TrackerConfigurationDto trackerConfig : trackers) {
                    TrackerDto tracker = trackerConfig.getTracker();
                    if (tracker != null) {
                        types.remove(tracker.getType());
                    }
                }
            }
        } else {
            // Without a template, trackers from the "CMDB" property and then the "trackers"
            // property are added first, so they take the place of the placeholder for their type.
            addPossibleTargets(project, config, "CMDB", types);
            addPossibleTargets(project, config, "trackers", types);
        }

        // Drops the types of every tracker now present, including those just added from
        // properties. Each configuration here is expected to have a tracker.
        for (TrackerConfigurationDto tracker : project.getTrackers())
            types.remove(tracker.getTracker().getType());

        // Each remaining type gets an unnamed tracker with no id that ReqIF types can be mapped
        // onto. The pseudo configuration accepts nameless trackers without checking for
        // duplicates, so all of them are added.
        for (TrackerTypeDto type : types) {
            TrackerDto tracker = new TrackerDto();
            tracker.setType(type);
            tracker.setProject(project);
            project.addTracker(new TrackerConfigurationDto(tracker));
        }

        // Only trackers without an id get a generated layout; template trackers keep the layout
        // they already have.
        for (TrackerConfigurationDto trackerConfig : project.getTrackers()) {
            TrackerDto tracker = trackerConfig.getTracker();
            if (tracker != null && tracker.getId() == null)
                trackerLayoutBuilder.build(trackerConfig, roles);
        }

        return project;
    }

    /**
     * Prepares and returns the model for the given project export.
     */
    @RequestMapping(value = "/proj/ajax/ReqIFExportConfig.spr", method = RequestMethod.GET)
    public @ResponseView("ProjectExportConfiguration") ProjectConfiguration getDefaultConfiguration(HttpServletRequest request, @RequestParam("proj_id") Integer projectId, @RequestParam(value = "destination", required = false) String destination) throws Exception {
        // The default export selection has two possible sources. One is a stored import
        // configuration: Origin.json when destination is "reExport", otherwise the destination
        // itself as the file name. When none is found, the tracker and field lists in the
        // destination's property file are used instead.
        UserDto user = ControllerUtils.getCurrentUser(request);
        ProjectDto project = projectManager.findById(user, projectId);
        ProjectConfiguration result = new ProjectConfiguration(project);

        if (project != null) {
            ProjectImportConfiguration reExport = getProjectImportConfiguration(user, project, "reExport".equals(destination) ? "Origin.json" : destination);
            if (reExport != null) {
                // Trackers are looked up by the target names recorded in the import configuration,
                // so only import targets that still exist under that name in the project are
                // added.
                Map<String,TrackerDto> trackerByName = NamedDto.createLookupMap(trackerManager.findByProject(user, project));
                if (null != trackerByName && trackerByName.size() > 0) {
                    TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
                    Collection<? extends SpecificationImportConfiguration> importedSpecs = reExport.getSpecifications();
                    if (null != importedSpecs && importedSpecs.size() > 0) {
                        // Item types of every imported specification are added first. Then the
                        // top-level item types are added, except those flagged baseType.
                        for (SpecificationImportConfiguration specification : importedSpecs) {
                            Collection<? extends ItemsImportConfiguration> importedItems = specification.getItems();
                            if (null != importedItems && importedItems.size() > 0)
                                for (ItemsImportConfiguration items : importedItems)
                                    addItemsExportConfiguration(result, items, trackerByName, resolver);
                        }
                    }

                    Collection<? extends ItemsImportConfiguration> importedItems = reExport.getItems();
                    if (null != importedItems && importedItems.size() > 0)
                        for (ItemsImportConfiguration items : importedItems)
                            if (! Boolean.TRUE.equals(items.getBoolean("baseType")))
                                addItemsExportConfiguration(result, items, trackerByName, resolver);

                    Collection<? extends RelationImportConfiguration> relations = reExport.getRelations();
                    if (null != relations && relations.size() > 0) {
                        // The TreeSet orders the collected association types by their natural
                        // ordering and drops duplicates.
                        Set<AssociationTypeDto> associationTypes = new TreeSet<AssociationTypeDto>();
                        for (RelationImportConfiguration relation : relations) {
                            Map<Integer,TrackerLayoutLabelDto> referenceFields = relation.getReferenceFields();
                            if (null != referenceFields && referenceFields.size() > 0)
                                for (TrackerConfigurationDto trackerConfig : result.getTrackers()) {
                                    TrackerDto tracker = trackerConfig.getTracker();
                                    // The reference field a relation recorded for this tracker's
                                    // issue type id is added to the tracker's export fields if it
                                    // is missing there, taking it from the basic layout.
                                    TrackerLayoutLabelDto referenceField = referenceFields.get(tracker.getIssueTypeId());
                                    if (referenceField != null) {
                                        TrackerLayoutLabelDto trackerField = trackerConfig.getField(referenceField.getId());
                                        if (trackerField == null && (trackerField = resolver.getBasicLayout(tracker.getId()).getField(referenceField.getId())) != null) {
                                            // The field list is read, extended and set back, so
                                            // the change is kept whether getFields hands out the
                                            // live list or a copy.
                                            List<TrackerLayoutLabelDto> fields = trackerConfig.getFields();
                                            fields.add(trackerField);
                                            trackerConfig.setFields(fields);
                                        }
                                    }
                                }

                            if (relation.getTarget() != null && relation.getTarget().getId() != null)
                                associationTypes.add(relation.getTarget());
                        }
                        // All collected association types are given to every tracker in the
                        // result, not only to trackers that got a reference field.
                        if (associationTypes.size() > 0) {
                            for (TrackerConfigurationDto trackerConfig : result.getTrackers())
                                trackerConfig.setAssociationTypes(associationTypes);
                        }
                    }
                }
            } else {
                // Fallback to the destination's property file. Each name in "trackers" that
                // matches a project tracker becomes an export tracker. A "<name>.fields" property,
                // when set, limits the fields to the listed keys in their listed order. For
                // example, with trackers=Bugs and Bugs.fields=x, y only the layout fields found
                // for x and y are exported, and unknown keys are skipped.
                Properties config = ReqIFImportExport.getConfiguration(destination);
                String trackerNames = config.getProperty("trackers");
                if (trackerNames != null) {
                    Map<String,TrackerDto> trackerByName = NamedDto.createLookupMap(trackerManager.findByProject(user, project));
                    for (StringTokenizer parser = new StringTokenizer(trackerNames, ","); parser.hasMoreTokens(); ) {
                        String trackerName = StringUtils.trimToNull(parser.nextToken());
                        if (null != trackerName) {
                            TrackerDto tracker = trackerByName.get(trackerName);
                            if (tracker != null) {
                                TrackerConfigurationDto exportTracker = new TrackerConfigurationDto(tracker);
                                String fieldIds = config.getProperty(trackerName + ".fields");
                                if (fieldIds != null) {
                                    TrackerLayoutDto trackerLayout = trackerManager.getBasicLayout(tracker.getId());
                                    List<TrackerLayoutLabelDto> exportFields = new ArrayList<TrackerLayoutLabelDto>(trackerLayout.getFields().size());
                                    for (StringTokenizer parser2 = new StringTokenizer(fieldIds, ","); parser2.hasMoreTokens(); ) {
                                        String fieldId = StringUtils.trimToNull(parser2.nextToken());
                                        if (null != fieldId) {
                                            TrackerLayoutLabelDto exportField = trackerLayout.getField(fieldId);
                                            if (exportField != null) {
                                                exportFields.add(exportField);
                                            }
                                        }
                                    }
                                    exportTracker.setFields(exportFields);
                                }
                                result.addTracker(exportTracker);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Prepares and returns the list of exportable trackers of the given project.
     */
    @RequestMapping(value = "/proj/ajax/ReqIFExportTrackers.spr", method = RequestMethod.GET)
    public @ResponseView("TrackerExportInfo") List<TrackerDto> getTrackers(HttpServletRequest request, @RequestParam("proj_id") Integer projectId) throws Exception {
        // Only trackers that pass exportableTrackers are returned, in the order findByProject
        // gives them.
        UserDto user = ControllerUtils.getCurrentUser(request);
        ProjectDto project =  projectManager.findById(user, projectId);
        List<TrackerDto> trackers = project != null ? trackerManager.findByProject(user, project) : null;

        return allThatAre(trackers, exportableTrackers);
    }

    /**
     * Prepares and returns the model for the given tracker export.
     */
    @RequestMapping(value = "/trackers/ajax/ReqIFExportTrackerConfig.spr", method = RequestMethod.GET)
    public @ResponseView("TrackerExportConfiguration") TrackerConfigurationDto getTrackerExportConfiguration(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId) throws Exception {
        // For an exportable tracker this fills in the fields offered for export, the tracker's
        // filter views and, grouped by reference label, the other exportable trackers of the same
        // project that refer to it. Any other tracker, including one the user cannot load, gets
        // only the bare tracker configuration.
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerDto tracker = trackerManager.findById(user, trackerId);
        TrackerConfigurationDto result = new TrackerConfigurationDto(tracker);

        if (exportableTrackers.apply(tracker)) {
            TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
            result.setFields(getExportableFields(request.getLocale(), layout.getFields()));
            result.setTrackerViews(trackerViewDao.findAll(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.FILTERS));

            Map<LabelValueBean,Set<TrackerDto>> referringTrackers = trackerManager.getReferenceTypes(user, request.getLocale(), trackerId, false, EnumSet.of(TrackerManager.SpecialTrackerFilter.Invisible), null);
            if (null != referringTrackers && referringTrackers.size() > 0) {
                Predicate<TrackerDto> exportableAndSameProjectButNotSameTracker = Predicates.<TrackerDto>and(
                        new SameProjectButNotSameTracker(tracker)
                       ,exportableTrackers);

                // Each reference group is narrowed to eligible trackers, and a group left empty is
                // removed through the iterator so that the map can safely change while it is being
                // walked.
                for (Iterator<Map.Entry<LabelValueBean,Set<TrackerDto>>> it = referringTrackers.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<LabelValueBean,Set<TrackerDto>> reference = it.next();

                    List<TrackerDto> trackers = allThatAre(reference.getValue(), exportableAndSameProjectButNotSameTracker);
                    if (null != trackers && trackers.size() > 0)
                        reference.setValue(new HashSet<TrackerDto>(trackers));
                    else
                        it.remove();
                }

                result.setReferringTrackers(referringTrackers);
            }
        }

        return result;
    }

    /**
     * Removes the previously stored export configuration, then parses and validates the new one.
     * @return the validated configuration
     * @throws IllegalArgumentException on export configuration validation errors
     */
    public ProjectConfiguration parseAndValidateExportConfiguration(HttpServletRequest request, String json) throws IllegalArgumentException
    {
        // Any earlier stored configuration is dropped first, so a failed validation leaves nothing
        // in the session for a later exportProject call.
        removeExportConfiguration(request);

        return validateExportConfiguration(request, parseProjectExportConfiguration(json));
    }

    /**
     * Validates the project export configuration and returns the validated configuration.
     * @throws IllegalArgumentException on export configuration validation errors
     */
    public ProjectConfiguration validateExportConfiguration(HttpServletRequest request, ProjectConfiguration config) throws IllegalArgumentException {
        // Validation is all or nothing. Each tracker is checked, every error message is collected
        // and joined with ".\n", and if there is even one, the whole configuration is rejected.
        UserDto user = ControllerUtils.getCurrentUser(request);

        if (config == null)
            throw new IllegalArgumentException(projectManager.getText(request, "project.export.config.missing", "There is no export configuration for this project"));

        // The project is reloaded for the current user, and an id that findById does not return
        // for that user is refused with the access message.
        ProjectDto project = projectManager.findById(user, config.getId());
        if (project == null)
            throw new IllegalArgumentException(projectManager.getText(request, "project.export.access.denied", "You have no access to the project to be exported"));

        Collection<? extends TrackerConfigurationDto> trackers = config.getTrackers();
        if (null != trackers && ! trackers.isEmpty()) {
            // The result is built from validated copies taken from the stored layouts, not from
            // the objects that were posted.
            ProjectConfiguration result = new ProjectConfiguration(project);
            List<String> errors = new LinkedList<String>();
            for (TrackerConfigurationDto tracker : trackers) {
                TrackerConfigurationDto validated = validateTrackerExportConfiguration(request.getLocale(), user, project, tracker, errors);
                if (null != validated)
                    result.addTracker(validated);
            }
            if (errors.size() > 0)
                throw new IllegalArgumentException(StringUtils.join(errors, ".\n"));

            return result;
        } else {
            throw new IllegalArgumentException(projectManager.getText(request, "project.export.trackers.missing", "You must at least select one tracker to be exported"));
        }
    }

    /**
     * Stores the export configuration in the session if it validates, otherwise throws an error.
     * @throws IllegalArgumentException on export configuration validation errors
     */
    @RequestMapping(value = "/proj/ajax/setReqIFExportConfig.spr", method = RequestMethod.POST)
    public @ResponseView void setExportConfiguration(HttpServletRequest request, @RequestBody String json)
    {
        // An exception from parsing or validation propagates before anything is stored, and the
        // previous configuration has already been removed by then.
        storeExportConfiguration(request, parseAndValidateExportConfiguration(request, json));
    }

    /**
     * Generates the ReqIF files and returns it in a zip.
     */
    @RequestMapping(value = "/proj/exportAsReqIF.spr", method = RequestMethod.GET, produces = "application/json")
    public void exportProject(final HttpServletRequest request, final HttpServletResponse response, @RequestParam("proj_id") Integer projectId, @RequestParam(value = "destination", required = false) String destination) throws Exception {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final ProjectDto project =  projectManager.findById(user, projectId);
        // The stored configuration is cleared before access is refused, so it cannot be used for a
        // later download.
        if (project == null)
        {
            removeExportConfiguration(request);
            throw new AccessRightsException(projectManager.getText(request, "error.access.to.entity.denied", "User \"{0}\" has no permission to access {1} with id = {2}", user != null ? user.getName() : "null", projectManager.getText(request, "project.label", "Project"), projectId));
        }

        // getExportConfiguration removes the configuration from the session as it reads it. Each
        // stored configuration therefore serves one export, and another download needs a new
        // setExportConfiguration call.
        final ProjectConfiguration config = getExportConfiguration(request);

        // The stored configuration must belong to the requested project; otherwise the request
        // fails as if there were no configuration.
        if (config != null && IdentifiableDto.equals(config, project)) {
            // A destination ending in ".json" means a re-export to an earlier import source, and
            // that source's import configuration must exist in the project.
            boolean isResponse = StringUtils.endsWith(destination, ".json");
            final ProjectImportConfiguration origin = isResponse ? getProjectImportConfiguration(user, project, destination) : null;

            // The message names the source without its extension; for example, "Origin.json" is
            // shown as "Origin".
            if (isResponse && origin == null)
                throw new IllegalArgumentException(projectManager.getText(request, "project.export.origin.missing", "Cannot re-export the project, because there is no information about a previous import from a ReqIF source called {0}", StringUtils.substringBeforeLast(destination, ".json")));

            // The whole archive is produced inside one transaction, so item loading and attachment
            // reads share it.
            projectManager.doInTransaction(new TransactionCallback<Void>() {
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    // Spaces, slashes and backslashes in the project name become underscores. For
                    // example, "My Proj/A" gives the download My_Proj_A.reqifz with the entry
                    // My_Proj_A.reqif.
                    String fileName = StringUtils.replaceEach(project.getName(), new String[] { " ", "/", "\\" }, new String[] { "_", "_", "_" });

                    // The table export preparation for this configuration runs before any header
                    // or byte is written.
                    doorsTableManager.prepareTableExport(user, config);

                    // Encoding and headers are set before the zip writes its first byte, because a
                    // response cannot change them once its output has been committed.
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-type", "application/zip");
                    response.setHeader("Content-disposition","attachment; filename=" + fileName + ".reqifz");

                    // The zip wraps the servlet output directly. The finally block finishes it but
                    // does not close it, so the response stream is left open for the container.
                    ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
                    try {
                        zip.setMethod(ZipOutputStream.DEFLATED);

                        // The ReqIF document is the first entry, and attachments gathered while it
                        // is written follow as further entries.
                        zip.putNextEntry(new ZipEntry(fileName + ".reqif"));
                        Map<String,ArtifactPlusContent> attachments = null;
                        try {
                            // Three nested finally blocks close the exporter, then the XML writer,
                            // then the zip entry, so each layer is flushed into the one below
                            // before the entry ends. Under the StAX contract, closing an
                            // XMLStreamWriter does not close its underlying stream, so the zip can
                            // still take more entries.
                            XMLStreamWriter writer = outputFactory.createXMLStreamWriter(zip, "UTF-8");
                            try {
                                writer = new IndentingXMLStreamWriter(writer);
                                ReqIFImportExport exporter = new ReqIFImportExport(writer, getProjectExportConfiguration(config, origin, destination), ReqIFController.this);
                                try {
                                    // prepareExport first loads each tracker's items into the
                                    // configuration. writeProjectConfiguration then returns the
                                    // attachments it referenced, keyed by their entry name inside
                                    // the archive.
                                    attachments = exporter.writeProjectConfiguration(request, user, prepareExport(user, config));
                                } finally {
                                    exporter.close();
                                }
                            } finally {
                                writer.close();
                            }
                        } finally {
                            zip.closeEntry();
                        }

                        if (null != attachments && attachments.size() > 0) {
                            // Each attachment entry gets the artifact's repository path as its zip
                            // comment, and the artifact's last modification time when one is
                            // known.
                            for (Map.Entry<String,ArtifactPlusContent> attachment : attachments.entrySet()) {
                                ArtifactDto artifact = attachment.getValue().getArtifact();

                                ZipEntry entry = new ZipEntry(attachment.getKey());
                                entry.setComment(artifactDao.getPath(artifact));
                                if (artifact.getLastModifiedAt() != null)
                                    entry.setTime(artifact.getLastModifiedAt().getTime());
                                zip.putNextEntry(entry);
                                try {
                                    BinaryStreamDto content = attachment.getValue().getContent();
                                    // Content not already held with the attachment is read from
                                    // the artifact store, and an attachment with no content gets
                                    // an empty entry.
                                    if (null == content)
                                        content = artifactDao.getFileContent(artifact);
                                    if (null != content) {
                                        InputStream input = null;
                                        try {
                                            if (null != (input = content.getInputStream()))
                                                IOUtils.copyLarge(input, zip);
                                        } finally {
                                            if (null != input)
                                                IOUtils.closeQuietly(input);
                                        }
                                    }
                                } finally {
                                    zip.closeEntry();
                                }
                            }
                        }
                    } finally {
                        // finish writes the zip's central directory even if writing stopped
                        // partway, and flush pushes the remaining bytes to the client.
                        zip.finish();
                        zip.flush();
                    }
                    return null;
                }
            });
        } else {
            throw new IllegalArgumentException(projectManager.getText(request, "project.export.config.missing", "There is no export configuration for this project"));
        }
    }

    /**
     * Returns the previous ReqIF import configuration of the given project(model).
     */
    @RequestMapping(value = "/proj/ajax/ReqIFImportConfig.spr", method = RequestMethod.GET)
    public @ResponseView ProjectImportConfiguration getProjectImportConfiguration(HttpServletRequest request, @RequestParam("proj_id") Integer projectId, @RequestParam(value = "source", required = false) String source) throws Exception {
        UserDto user = ControllerUtils.getCurrentUser(request);
        ProjectDto project =  projectManager.findById(user, projectId);

        // Turns the source into a .json file name: blank becomes "Origin.json", "Foo" becomes
        // "Foo.json", and "Foo.json" stays as it is.
        if (StringUtils.isBlank(source))
            source = "Origin.json";
        else if (! StringUtils.endsWith(source, ".json"))
            source += ".json";

        return getProjectImportConfiguration(user, project, source);
    }

    /**
     * Returns the repository folder for the ReqIF local files
     */
    public ArtifactDto getReqIFImportFolder(ProjectDto project) {
        ArtifactDto folder = null;

        if (project != null && project.getId() != null) {
            // Looks up the project's artifact named "ReqIF Import", restricted to artifact type 2,
            // and takes the first match. The result is null when there is none or the project has
            // no id.
            List<ArtifactDto> found = artifactDao.findByScopeAndName(null, project.getId(), null, "ReqIF Import", Boolean.FALSE, false, Collections.singletonList(Integer.valueOf(2)));
            if (null != found && found.size() > 0)
                folder = found.get(0);
        }

        return folder;
    }

    /**
     * Checks whether the specified file is a valid ReqIF import configuration file.
     */
    protected ProjectImportConfiguration getProjectImportConfiguration(ArtifactDto file) {
        // Returns null for a null artifact, a non-file, missing content, or content that does not
        // parse. Every parse failure, errors included, is only logged as a warning, so callers can
        // treat an unreadable file like a missing one.
        ProjectImportConfiguration result = null;
        if (file != null && file.isFile()) {
            try {
                BinaryStreamDto content = artifactDao.getFileContent(file);
                if (content != null) {
                    result = parseProjectImportConfiguration(parseJSON(content.getInputStream()));
                }
            } catch (Throwable ex) {
                logger.warn("Parsing " + file + " content as ProjectImportConfiguration failed", ex);
            }
        }
        return result;
    }

    /**
     * Returns the previous ReqIF import configuration of the given project(model).
     */
    public ProjectImportConfiguration getProjectImportConfiguration(final UserDto user, final ProjectDto project, final String source) throws Exception {
        // Runs in a transaction through projectManager.doInTransaction. It resolves the path
        // "ReqIF Import"/source and loads the artifact named by the last element of the resolved
        // list.
        return projectManager.doInTransaction(new TransactionCallback<ProjectImportConfiguration>() {
            public ProjectImportConfiguration doInTransaction(TransactionStatus tran) throws Exception {
                ProjectImportConfiguration result = null;
                try {
                    List<ArtifactRevision<ArtifactDto>> found = artifactDao.parsePath(user, project.getId(), "ReqIF Import", source, ArtifactController.DIRECTORY_CONTENT_TO_LIST);
                    if (null != found && found.size() > 0)
                        result = getProjectImportConfiguration(artifactDao.findById(user, found.get(found.size() - 1).getId()));
                } catch (ParseException ex) {
                    // unresolvable path: no configuration
                }
                return result;
            }
        });
    }

    /**
     * Returns the previous ReqIF import configurations of the given project(model).
     */
    public Map<String,ProjectImportConfiguration> getProjectImportConfigurations(final UserDto user, final ProjectDto project, final String reqIFSourceId, final Set<String> others) throws Exception {
        // Works in two modes, chosen by others. With others null it only lists the names of all
        // .json files in the import folder, with null values and without reading any file.
        // Otherwise it returns the configurations whose source id equals reqIFSourceId and adds
        // every other name to others. A missing folder gives the immutable empty map.
        return projectManager.doInTransaction(new TransactionCallback<Map<String,ProjectImportConfiguration>>() {
            public Map<String,ProjectImportConfiguration> doInTransaction(TransactionStatus tran) throws Exception {
                Map<String,ProjectImportConfiguration> result = Collections.emptyMap();
                ArtifactDto folder = getReqIFImportFolder(project);
                if (folder != null) {
                    // Only artifacts of type 1 under the import folder are listed.
                    List<ArtifactDto> files = artifactDao.findByParentAndType(user, folder.getId(), Collections.singletonList(Integer.valueOf(1)));
                    if (null != files && files.size() > 0) {
                        // The TreeMap keeps the source names sorted, and uploadReqIF relies on
                        // this when it falls back to the first matching source.
                        result = new TreeMap<String,ProjectImportConfiguration>();
                        for (ArtifactDto file : files) {
                            if (StringUtils.endsWith(file.getName(), ".json")) {
                                // The map key is the file name without ".json"; for example,
                                // "Origin.json" is listed as "Origin".
                                String name = StringUtils.substringBeforeLast(file.getName(), ".json");
                                if (others != null) {
                                    ProjectImportConfiguration config = null;
                                    // The source id is read from the file's CONVERSATION-ID
                                    // attribute, falling back to REPOSITORY-ID. Only when both are
                                    // absent is the file parsed to take the conversation id, or
                                    // failing that the repository id, from its content. A present
                                    // but blank attribute is trimmed to null and does not lead to
                                    // parsing.
                                    String sourceId = StringUtils.defaultString(file.getString("CONVERSATION-ID"), file.getString("REPOSITORY-ID"));
                                    if (sourceId != null)
                                        sourceId = StringUtils.trimToNull(sourceId);
                                    else if ((config = getProjectImportConfiguration(file)) != null)
                                        sourceId = StringUtils.defaultString(config.getReqIFConversationID(), config.getReqIFRepoID());
                                    // StringUtils.equals counts two nulls as equal, so a file
                                    // without any id matches a null reqIFSourceId. A file already
                                    // parsed for its id is not read a second time.
                                    if (StringUtils.equals(sourceId, reqIFSourceId))
                                        result.put(name, config != null ? config : getProjectImportConfiguration(file));
                                    else
                                        others.add(name);
                                } else {
                                    result.put(name, null);
                                }
                            }
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Returns the previous ReqIF import configurations of the given project(model).
     */
    @RequestMapping(value = "/ajax/project/getReqIFImportConfigs.spr", method = RequestMethod.GET)
    public @ResponseView Set<String> getProjectImportConfigurationNames(HttpServletRequest request, @RequestParam("proj_id") Integer projectId) throws Exception {
        UserDto user = ControllerUtils.getCurrentUser(request);
        ProjectDto project =  projectManager.findById(user, projectId);

        // Passing null for others picks the names-only mode, so no file content is parsed. The
        // names come back sorted, and an unknown project gives an empty set.
        return (project != null) ? getProjectImportConfigurations(user, project, (String)null, (Set<String>)null).keySet() : Collections.<String>emptySet();
    }

    /**
     * Extracts the import configuration from the file(s) of a (multi-part) input stream.
     *
     * @return the import configuration or `null` when the file(s) are not recognized as ReqIF file(s)
     */
    public ProjectImportConfiguration getImportConfiguration(UploadStorage.UploadConversation upload) throws Exception
    {
        // Only the first upload file with a known extension is examined. A .reqifz file is read as
        // an archive, and a .reqif or .xml file as a plain XML stream. The loop ends after that
        // file whatever the outcome, and files with other names are skipped. The result is null
        // when no file qualifies or readMetaData finds no metadata.
        ProjectImportConfiguration result = null;
        if (null != upload) {
            Map<String,File> files = upload.getFilesMap();
            if (null != files && files.size() > 0) {
                for (Map.Entry<String,File> file : files.entrySet()) {
                    String fileName = file.getKey();
                    if (StringUtils.endsWith(fileName, ".reqifz")) {
                        ReqIFImportExport.ReqIFZip reqifz = new ReqIFImportExport.ReqIFZip(file.getValue());
                        try {
                            ReqIFImportExport importer = new ReqIFImportExport(reqifz, null, this);
                            try {
                                if (null != (result = importer.readMetaData())) {
                                    // When the document has no name, or its name starts with the
                                    // ReqIF tool id, the upload file name is used instead. For
                                    // example, "Spec.reqifz" becomes "Spec" by dropping its
                                    // 7-character extension.
                                    if (StringUtils.isEmpty(result.getName()) || StringUtils.startsWith(result.getName(), result.getReqIFToolID()))
                                        result.setName(fileName.substring(0, fileName.length() - 7));
                                }
                            } finally {
                                importer.close();
                            }
                        } finally {
                            reqifz.close();
                        }
                        break;
                    } else if (StringUtils.endsWith(fileName, ".reqif") || StringUtils.endsWith(fileName, ".xml")) {
                        InputStream input = new FileInputStream(file.getValue());
                        try {
                            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                            // External entities are turned off on the StAX factory before the
                            // reader is created, so the uploaded document's external entity
                            // references are not resolved while it is read.
                            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                            XMLStreamReader reader = inputFactory.createXMLStreamReader(input);
                            try {
                                ReqIFImportExport importer = new ReqIFImportExport(reader, null, this);
                                try {
                                    if (null != (result = importer.readMetaData())) {
                                        if (StringUtils.isEmpty(result.getName()) || StringUtils.startsWith(result.getName(), result.getReqIFToolID()))
                                            result.setName(StringUtils.substringBeforeLast(fileName, "."));
                                    }
                                } finally {
                                    importer.close();
                                }
                            } finally {
                                reader.close();
                            }
                        } finally {
                            IOUtils.closeQuietly(input);
                        }
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Prepares the user interface for the import configuration of a ReqIF file.
     */
    public ProjectConfiguration showImportConfiguration(HttpServletRequest request, UserDto user, Integer templateProjId, Map<Integer,Map<Integer,ProjectManager.CopyMode>> templateComponents, ProjectImportConfiguration config) throws Exception
    {
        // Builds the target model from the template project, or from scratch when there is none.
        // It is placed, together with the import configuration and the field catalogues, as JSON
        // strings in the "reqIF" request attribute. uploadReqIF returns the same keys as objects
        // in its response. config must not be null.
        Locale locale = request.getLocale();
        ProjectConfiguration target = getTrackersConfiguration(projectManager.findById(user, templateProjId), templateComponents);

        target.setName(config.getName());
        target.setDescription(config.getDescription());

        // Insertion order is kept, so the entries come out in the order they are put here.
        Map<String,Object> reqIF = new LinkedHashMap<String,Object>(8);
        reqIF.put("importConfig", toJSONString(locale, config));
        reqIF.put("targetConfig", toJSONString(locale, target));
        reqIF.put("assocTypes", toJSONString(locale, ResponseViewHandler.prepare(associationDao.findTypes(), "NamedDto", user, request, locale, projectManager.getMessageSource())));
        reqIF.put("assocFields", toJSONString(locale, ResponseViewHandler.prepare(getAssociationFields(locale), "AttributeDescription", user, request, locale, projectManager.getMessageSource())));
        reqIF.put("specFields", toJSONString(locale, ResponseViewHandler.prepare(getSpecificationFields(locale), "AttributeDescription", user, request, locale, projectManager.getMessageSource())));
        reqIF.put("tableFields", toJSONString(locale, ResponseViewHandler.prepare(getTableFields(locale), "AttributeDescriptionWithId", user, request, locale, projectManager.getMessageSource())));

        request.setAttribute("reqIF", reqIF);

        return target;
    }

    /**
     * Stores the ReqIF multi-part file(s) and returns the generated upload conversation ID
     * and the extracted import configuration.
     *
     * @throws Throwable in case of a processing error
     */
    @RequestMapping(value = "/ajax/project/{projectId}/uploadReqIF.spr", method = RequestMethod.POST)
    public @ResponseView Map<String,Object> uploadReqIF(HttpServletRequest request, @PathVariable("projectId") Integer projectId) throws Throwable {
        UserDto user =  ControllerUtils.getCurrentUser(request);
        Locale locale = request.getLocale();

        ProjectDto project =  projectManager.findById(user, projectId);
        // Only a signed-in user with project admin permission on this project may upload; anyone
        // else gets AccessRightsException.
        if (! Config.isAnonymousUser(user) && EntityCache.getInstance(user).hasPermission(project, ProjectPermission.project_admin)) {
            ProjectImportConfiguration config = null;
            String uploadId = UploadStorage.newConversationId();

            try {
                // Receive Upload stream
                if (request instanceof MultipartHttpServletRequest) {
                    MultipartHttpServletRequest multipart = (MultipartHttpServletRequest)request;
                    Iterator<String> it = multipart.getFileNames();
                    while (it.hasNext()) {
                        String param = it.next();
                        MultipartFile file = multipart.getFile(param);
                        // Create temporary file
                        File tmpFile = File.createTempFile("cbuploads", "");
                        Common.copyStream(file.getInputStream(), new BufferedOutputStream(new FileOutputStream(tmpFile)));
                        uploadStorage.addTempFile(user, uploadId, file.getOriginalFilename(), tmpFile);
                    }
                }

                // If no uploaded file is a readable ReqIF document, or anything fails while
                // storing or reading, the whole conversation and its files are discarded before
                // the error is rethrown.
                if ((config = getImportConfiguration(uploadStorage.getConversation(user, uploadId, null))) == null)
                    throw new IllegalArgumentException(projectManager.getText(request, "project.reqIF.import.invalid", "The specified file is not a ReqIF file or archive."));
            } catch (Throwable ex) {
                uploadStorage.removeConversation(user, uploadId);
                throw ex;
            }

            String source = "Origin";
            Set<String> others = new TreeSet<String>();
            // The upload is matched to earlier imports by its conversation id, or by its
            // repository id when it has none. Earlier import names that do not match are collected
            // in others and returned as reservedSources.
            Map<String,ProjectImportConfiguration> sources = getProjectImportConfigurations(user, project, StringUtils.defaultString(config.getReqIFConversationID(), config.getReqIFRepoID()), others);
            ProjectImportConfiguration origin = sources.get(source);

            // Picks the earlier import to build on: "Origin" if it matches, otherwise the
            // alphabetically first matching name, otherwise none and source is null. For example,
            // matches {"Alpha","Beta"} give "Alpha", and matches {"Beta","Origin"} give "Origin".
            if (origin == null) {
                if (sources.size() > 0) {
                    source = sources.keySet().iterator().next();
                    origin = sources.get(source);
                } else {
                    source = null; // No sources found
                }
            }

            // The chosen earlier configuration is passed to config.apply; it is null when no
            // earlier import matched.
            config.apply(origin);

            Map<String,Object> result = new LinkedHashMap<String,Object>(8);
            result.put("importConfig", ResponseViewHandler.prepare(config, "ProjectImportConfiguration", user, request, locale, projectManager.getMessageSource()));
            // The target model is written with this class's own JSON writer and parsed back, so
            // the response carries that hand-written shape rather than the default view of the
            // object.
            result.put("targetConfig", parseJSON(toJSONString(locale, this.getTrackersConfiguration(project, null))));
            result.put("assocTypes", ResponseViewHandler.prepare(associationDao.findTypes(), "NamedDto", user, request, locale, projectManager.getMessageSource()));
            result.put("assocFields", ResponseViewHandler.prepare(getAssociationFields(locale), "AttributeDescription", user, request, locale, projectManager.getMessageSource()));
            result.put("specFields", ResponseViewHandler.prepare(getSpecificationFields(locale), "AttributeDescription", user, request, locale, projectManager.getMessageSource()));
            result.put("tableFields", ResponseViewHandler.prepare(getTableFields(locale), "AttributeDescriptionWithId", user, request, locale, projectManager.getMessageSource()));

            // The client must send uploadId back to importReqIF or cancelReqIF, and source names
            // the earlier configuration chosen above.
            result.put("uploadId", uploadId);
            result.put("source", source);
            result.put("sources", sources.keySet());
            result.put("reservedSources", others);

            return result;
        } else {
            throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", user.getName()));
        }
    }

    /**
     * Cancels and removes an upload conversation.
     *
     * @throws Throwable in case of unrecognized upload identifier
     */
    @RequestMapping(value = "/ajax/project/{projectId}/upload/{uploadId}/importReqIF.spr", method = RequestMethod.DELETE)
    public @ResponseView void cancelReqIF(HttpServletRequest request, @PathVariable("projectId") Integer projectId, @PathVariable("uploadId") String uploadId) throws Throwable {
        UserDto user =  ControllerUtils.getCurrentUser(request);
        // Removes the conversation of the current user. projectId is only part of the URL and is
        // not checked here.
        uploadStorage.removeConversation(user, uploadId);
    }

    /**
     * Starts and returns the import of an upload conversation.
     *
     * @throws Throwable in case of unrecognized upload identifier
     */
    @RequestMapping(value = "/ajax/project/{projectId}/upload/{uploadId}/importReqIF.spr", method = RequestMethod.POST)
    public @ResponseView("ItemNumbersPerTracker") Map<TrackerDto,TrackerItemNumbers> importReqIF(final HttpServletRequest request, @PathVariable("projectId") Integer projectId, @PathVariable("uploadId") final String uploadId, @RequestParam(value="source", required=false) final String source, @RequestBody JsonNode json) throws Throwable {
        final UserDto user =  ControllerUtils.getCurrentUser(request);
        final ProjectDto project =  projectManager.findById(user, projectId);

        // Same rule as for upload: a signed-in project admin only.
        if (! Config.isAnonymousUser(user) && EntityCache.getInstance(user).hasPermission(project, ProjectPermission.project_admin)) {
            // The posted configuration is parsed and validated before the upload is looked up, so
            // an invalid configuration fails before any transaction starts.
            final ProjectImportConfiguration config = validateImportConfiguration(request, parseProjectImportConfiguration(json));
            final UploadStorage.UploadConversation upload = uploadStorage.getConversation(user, uploadId, null);
            if (null != upload && config != null) {
                // Mapping, reading and the project update all run in one transaction, so they
                // stand or fall together.
                return projectManager.doInTransaction(new TransactionCallback<Map<TrackerDto,TrackerItemNumbers>>() {
                    public Map<TrackerDto,TrackerItemNumbers> doInTransaction(TransactionStatus transaction) throws Exception {
                        ProjectConfiguration update = null;
                        Map<String,TrackerItemNumbers> numbers = null;
                        Map<TrackerDto,TrackerItemNumbers> result = Collections.emptyMap();

                        Map<String,File> files = upload.getFilesMap();
                        if (null != files && files.size() > 0) {
                            for (Map.Entry<String,File> file : files.entrySet()) {
                                String fileName = file.getKey();
                                // As in getImportConfiguration, only the first .reqifz, .reqif or
                                // .xml file is used. extendProjectConfiguration builds the target
                                // model from the existing project before anything is read, and
                                // getReqIFImportTarget uses source to pick which import
                                // configuration file belongs to this import.
                                if (StringUtils.endsWith(fileName, ".reqifz")) {
                                    ReqIFImportExport.ReqIFZip reqifz = new ReqIFImportExport.ReqIFZip(file.getValue());
                                    try {
                                        if ((update = extendProjectConfiguration(request, user, project, config)) != null) {
                                            ReqIFImportExport importer = new ReqIFImportExport(reqifz, getReqIFImportTarget(update, source), ReqIFController.this);
                                            try {
                                                numbers = importer.readProjectConfiguration(update, config);
                                            } finally {
                                                importer.close();
                                            }
                                        }
                                    } finally {
                                        reqifz.close();
                                    }
                                    break;

                                } else if (StringUtils.endsWith(fileName, ".reqif") || StringUtils.endsWith(fileName, ".xml")) {
                                    if ((update = extendProjectConfiguration(request, user, project, config)) != null)
                                        numbers = readProjectConfiguration(update, source, new FileInputStream(file.getValue()), config);
                                    break;
                                }
                            }
                        }

                        // update stays null when no uploaded file had a ReqIF extension.
                        if (update == null)
                            throw new IllegalArgumentException(projectManager.getText(request, "project.reqIF.import.invalid", "The specified file is not a ReqIF file or archive."));

                        // The extended configuration, now holding the items read from the file, is
                        // stored through projectManager.update.
                        projectManager.update(user, update, new ActionData<>(request));

                        if (null != numbers && numbers.size() > 0) {
                            // The result is keyed by tracker and ordered by the tracker
                            // comparator, using a Collator for the request locale.
                            result = new TreeMap<TrackerDto,TrackerItemNumbers>(new TrackerManager.TrackerComparator(Collator.getInstance(request.getLocale())));
                            for (Map.Entry<String,TrackerItemNumbers> entry : numbers.entrySet()) {
                                // Counts come keyed by tracker name and are resolved through
                                // update to the tracker, whose localized form becomes the key.
                                // Trackers whose counts render to nothing are left out.
                                TrackerLayoutDto target = update.getTracker(entry.getKey());
                                TrackerItemNumbers items = entry.getValue();
                                if (target != null && items != null && ! items.render(request, user, target, null).isEmpty())
                                    result.put(trackerManager.localize(request.getLocale(), target.getTracker()), items);
                            }
                        }

                        return result;
                    }
                });
            } else {
                // Reached when the upload conversation is unknown for this user or the parsed
                // configuration is null.
                throw new IllegalArgumentException("/upload/" + uploadId + " not found");
            }
        } else {
            throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", user.getName()));
        }
    }

    /**
     * Validates the JSON ReqIF import configuration.
     *
     * @throws JsonProcessingException if there are any errors during the transformation into Java objects
     * @throws IllegalArgumentException on import configuration validation errors
     */
    @RequestMapping(value = "/ajax/project/validateImportConfiguration.spr", method = RequestMethod.POST)
    public @ResponseView void validateImportConfiguration(HttpServletRequest request, @RequestBody JsonNode json) throws JsonProcessingException, IllegalArgumentException
    {
        // Endpoint for checking a configuration without importing anything. It returns nothing on
        // success and reports problems through IllegalArgumentException.
        validateImportConfiguration(request, parseProjectImportConfiguration(json));
    }

    /**
     * Validates the JSON ReqIF import configuration.
     *
     * @throws JsonProcessingException if there are any errors during the transformation into Java objects
     * @throws IllegalArgumentException on import configuration validation errors
     */
    public ProjectImportConfiguration parseAndValidateImportConfiguration(HttpServletRequest request, String json) throws JsonProcessingException, IllegalArgumentException
    {
        return validateImportConfiguration(request, parseProjectImportConfiguration(json));
    }

    /**
     * Validates the JSON ReqIF import configuration.
     *
     * @throws IllegalArgumentException on import configuration validation errors
     */
    public ProjectImportConfiguration validateImportConfiguration(HttpServletRequest request, ProjectImportConfiguration config) throws IllegalArgumentException {
        if (config != null) {
            // config.validate fills an insertion-ordered map from key to message code. Each code
            // is localized, falling back to the code itself, and prefixed with its key, so an
            // entry ("k", "c") becomes the line "k: " plus the text for c. A null config is
            // returned unchanged.
            Map<String,String> errors = config.validate(new LinkedHashMap<String,String>());
            if (null != errors && errors.size() > 0) {
                Locale locale = request.getLocale();
                List<String> rendered = new ArrayList<String>(errors.size());
                for (Map.Entry<String,String> error : errors.entrySet())
                    rendered.add(error.getKey() + ": " + projectManager.getText(locale, error.getValue(), error.getValue()));

                throw new IllegalArgumentException(StringUtils.join(rendered, ".\n"));
            }
        }
        return config;
    }

    /**
     * Generates a ReqIF project configuration from the import model.
     */
    public ProjectConfiguration importProjectConfiguration(HttpServletRequest request, UserDto user, TransactionStatus transaction, UploadStorage.UploadConversation upload, Integer templateProjId, Map<Integer,Map<Integer,ProjectManager.CopyMode>> templateComponents, ProjectImportConfiguration config) throws Exception {
        // Used when a new project is created from a ReqIF upload. The project model is built from
        // config and an optional template, the first ReqIF file of the upload is read into it, and
        // deferred id setters are attached so item ids can be resolved once the items are saved.
        // The import's configuration file is "Origin.json".
        ProjectConfiguration project = null;

        if (null != upload && config != null) {
            ProjectDto template = projectManager.findById(user, templateProjId);
            Map<String,File> files = upload.getFilesMap();
            if (null != files && files.size() > 0) {
                for (Map.Entry<String,File> file : files.entrySet()) {
                    String fileName = file.getKey();
                    if (StringUtils.endsWith(fileName, ".reqifz")) {
                        ReqIFImportExport.ReqIFZip reqifz = new ReqIFImportExport.ReqIFZip(file.getValue());
                        try {
                            if ((project = importProjectConfiguration(request, user, config, template, templateComponents)) != null) {
                                // For archives the deferred id setters are attached right after
                                // reading; for plain XML, readProjectConfiguration does the same
                                // step itself.
                                ReqIFImportExport importer = new ReqIFImportExport(reqifz, getReqIFImportTarget(project, "Origin.json"), this);
                                try {
                                    importer.readProjectConfiguration(project, config);
                                    setDeferredSpecObjectIdSetter(project, importer);
                                } finally {
                                    importer.close();
                                }
                            }
                        } finally {
                            reqifz.close();
                        }
                        break;

                    } else if (StringUtils.endsWith(fileName, ".reqif") || StringUtils.endsWith(fileName, ".xml")) {
                        if ((project = importProjectConfiguration(request, user, config, template, templateComponents)) != null)
                            readProjectConfiguration(project, "Origin.json", new FileInputStream(file.getValue()), config);
                        break;
                    }
                }
            }
        }

        return project;
    }

    /**
     * Sets the specObject-tracker item associations and replaces the item names/summaries
     * with the proper ReqIF identifier.
     */
    protected void setDeferredSpecObjectIdSetter(ProjectConfiguration project, ReqIFImportExport importer) {
        // A project without an id gets one setter for the whole project, which maps SpecObject
        // targets first. If that setter fails on a blank or repeated identifier, its constructor
        // has already restored the names. In that case, and for projects with an id, each new
        // tracker gets its own setter limited to project.getNewItemPredicate. A tracker whose own
        // setter fails is logged and left without one.
        DeferredSpecObjectIdSetter projectWide = null;
        if (project.getId() == null) {
            try {
                projectWide = new DeferredSpecObjectIdSetter(project.getTrackers(), getReqIFIdAccessor(), importer.getSpecObjects());
            } catch (IllegalArgumentException ex) {
                // fall back to per-tracker mapping
                projectWide = null;
            }
        }
        if (projectWide != null)
            project.setDeferredItemIdSetter(projectWide);
        else
            for (TrackerConfigurationDto trackerConfig : project.getTrackers())
                if (project.isNew(trackerConfig.getTracker()) && trackerConfig.getTrackerItems() instanceof Collection<?>)
                    try {
                        trackerConfig.setDeferredItemIdSetter(new DeferredSpecObjectIdSetter((Collection<? extends TrackerItemDto>)trackerConfig.getTrackerItems(), project.getNewItemPredicate(), getReqIFIdAccessor()));
                    } catch (IllegalArgumentException ex) {
                        logger.warn("setDeferredItemIdSetter(" + trackerConfig.getTracker() + ")", ex);
                    }
    }

    /**
     * Generates a ReqIF project configuration from the import model.
     */
    protected Map<String,TrackerItemNumbers> readProjectConfiguration(ProjectConfiguration project, String source, InputStream input, ProjectImportConfiguration config) throws Exception
    {
        // Reads a plain .reqif or .xml stream into project with external entities turned off and
        // attaches the deferred id setters. It returns the item counts per tracker name. Importer,
        // reader and stream are closed in the reverse order of opening.
        Map<String,TrackerItemNumbers> numbers = null;

        if (project != null) {
            try {
                XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                XMLStreamReader reader = inputFactory.createXMLStreamReader(input);
                try {
                    ReqIFImportExport importer = new ReqIFImportExport(reader, getReqIFImportTarget(project, source), this);
                    try {
                        numbers = importer.readProjectConfiguration(project, config);
                        setDeferredSpecObjectIdSetter(project, importer);
                    } finally {
                        importer.close();
                    }
                } finally {
                    reader.close();
                }
            } finally {
                IOUtils.closeQuietly(input);
            }
        }

        return numbers;
    }

    /**
     * A ProjectConfiguration is written by writeProjectConfiguration, always pretty-printed
     * whatever the pretty flag says. A failure is logged, and the text written up to that point is
     * returned. A ProjectImportConfiguration is first reduced to its "ProjectImportConfiguration"
     * response view, and everything else goes to the inherited serializers.
     */
    @Override
    public String toJSONString(Locale locale, Object data, boolean pretty) {
        if (data instanceof ProjectConfiguration) {
            // Only the initial buffer size of the StringWriter; it grows as needed.
            StringWriter writer = new StringWriter(9128);
            try {
                JsonGenerator generator = jsonFactory.createGenerator(writer).useDefaultPrettyPrinter();
                try {
                    // The inherited jsonMapper becomes the generator's codec, so object values
                    // written through this generator use the same mapper as the rest of the JSON
                    // support.
                    generator.setCodec(jsonMapper);
                    writeProjectConfiguration((ProjectConfiguration)data, generator, locale);
                } finally {
                    generator.close();
                }
            } catch (Throwable ex) {
                logger.warn("Could not generate ProjectConfiguration JSON string", ex);
            }
            return writer.toString();

        } else if (data instanceof ProjectImportConfiguration) {
            data = ResponseViewHandler.prepare(data, "ProjectImportConfiguration", null, null, locale, projectManager.getMessageSource()); // Hide unnecessary properties
        }

        return pretty ? super.toPrettyJSONString(data) : super.toJSONString(data);
    }

    /**
     * Adds those trackers to the specified configuration that are configured into the specified property of the configuration.
     *
     * @param project where to put the tracker configurations
     * @param config configuration source
     * @param module property (module/entity) to be processed
     * @param mappableTypes only trackers of these types are added
     */
    protected void addPossibleTargets(ProjectConfiguration project, Properties config, String module, Set<TrackerTypeDto> mappableTypes)
    {
        // Nothing happens when the property is blank. For the "trackers" module, "Requirements"
        // goes into the name set first, so it is configured before the listed names and a repeat
        // in the list is ignored. For example, "trackers=Bugs, Requirements" configures
        // Requirements and then Bugs.
        String trackers = config.getProperty(module);
        if (StringUtils.isNotBlank(trackers)) {
            Set<String> trackerNames = new LinkedHashSet<String>();

            if ("trackers".equals(module))
                trackerNames.add("Requirements");

            for (StringTokenizer parser = new StringTokenizer(trackers, ","); parser.hasMoreTokens(); ) {
                String trackerName = StringUtils.trimToNull(parser.nextToken());
                if (null != trackerName)
                    trackerNames.add(trackerName);
            }

            for (String trackerName : trackerNames) {
                // trackerLayoutBuilder.configure builds each tracker from the properties. Only
                // trackers whose type is in mappableTypes are added, and addTracker ignores a name
                // already present in a pseudo configuration.
                TrackerDto tracker = trackerLayoutBuilder.configure(project, module, trackerName, config);
                if (tracker != null && mappableTypes.contains(tracker.getType()))
                    project.addTracker(new TrackerConfigurationDto(tracker));
            }
        }
    }

    /**
     * Returns the tracker item table fields.
     */
    public List<TrackerLayoutLabelDto> getTableFields(Locale locale) {
        // Each table pseudo field is built the same way: its id and title come from the table
        // export model constant, it gets a localized label and tooltip, it is marked mapable and,
        // where there is a fixed set of values, it gets an "options" list. It is then wrapped in a
        // LinkedLayoutLabelDto tied to the same constant.
        TrackerLayoutLabelDto tableItemType = new TrackerLayoutLabelDto(DoorsTableExportModel.TABLE_ITEM_TYPE);
        tableItemType.setTitle(DoorsTableExportModel.TABLE_ITEM_TYPE.getName());
        tableItemType.setName(projectManager.getText(locale, "tracker.field.TableType.label", "Table Type"));
        tableItemType.setDescription(projectManager.getText(locale, "tracker.field.TableType.tooltip", "The table item type"));
        tableItemType.setAttribute("mapable", Boolean.TRUE);
        tableItemType.setAttribute("options", DoorsTableExportModel.TABLE_ITEM_TYPES.values());
        tableItemType = new LinkedLayoutLabelDto(tableItemType, DoorsTableExportModel.TABLE_ITEM_TYPE);

        TrackerLayoutLabelDto tableCellAlign = new TrackerLayoutLabelDto(DoorsTableExportModel.TABLE_CELL_ALIGN);
        tableCellAlign.setTitle(DoorsTableExportModel.TABLE_CELL_ALIGN.getName());
        tableCellAlign.setName(projectManager.getText(locale, "tracker.field.TableCellAlign.label", "Table Cell Alignment"));
        tableCellAlign.setDescription(projectManager.getText(locale, "tracker.field.TableCellAlign.tooltip", "The alignment of the table cell"));
        tableCellAlign.setAttribute("mapable", Boolean.TRUE);
        tableCellAlign.setAttribute("options", DoorsTableExportModel.CELL_ALIGN_OPTIONS.values());
        tableCellAlign = new LinkedLayoutLabelDto(tableCellAlign, DoorsTableExportModel.TABLE_CELL_ALIGN);

        // Unlike the other table fields, the cell width gets no "options" attribute.
        TrackerLayoutLabelDto tableCellWidth = new TrackerLayoutLabelDto(DoorsTableExportModel.TABLE_CELL_WIDTH);
        tableCellWidth.setTitle(DoorsTableExportModel.TABLE_CELL_WIDTH.getName());
        tableCellWidth.setName(projectManager.getText(locale, "tracker.field.TableCellWidth.label", "Table Cell Width"));
        tableCellWidth.setDescription(projectManager.getText(locale, "tracker.field.TableCellWidth.tooltip", "The width of the table cell in pixels"));
        tableCellWidth.setAttribute("mapable", Boolean.TRUE);
        tableCellWidth = new LinkedLayoutLabelDto(tableCellWidth, DoorsTableExportModel.TABLE_CELL_WIDTH);

        TrackerLayoutLabelDto tableTopBorder = new TrackerLayoutLabelDto(DoorsTableExportModel.TABLE_TOP_BORDER);
        tableTopBorder.setTitle(DoorsTableExportModel.TABLE_TOP_BORDER.getName());
        tableTopBorder.setName(projectManager.getText(locale, "tracker.field.TableTopBorder.label", "Table Top Border"));
        tableTopBorder.setDescription(projectManager.getText(locale, "tracker.field.TableTopBorder.tooltip", "The top border of the table cell"));
        tableTopBorder.setAttribute("mapable", Boolean.TRUE);
        tableTopBorder.setAttribute("options", DoorsTableExportModel.TABLE_BORDER_OPTIONS.values());
        tableTopBorder = new LinkedLayoutLabelDto(tableTopBorder, DoorsTableExportModel.TABLE_TOP_BORDER);

        TrackerLayoutLabelDto tableBottomBorder = new TrackerLayoutLabelDto(DoorsTableExportModel.TABLE_BOTTOM_BORDER);
        tableBottomBorder.setTitle(DoorsTableExportModel.TABLE_BOTTOM_BORDER.getName());
        tableBottomBorder.setName(projectManager.getText(locale, "tracker.field.TableBottomBorder.label", "Table Bottom Border"));
        tableBottomBorder.setDescription(projectManager.getText(locale, "tracker.field.TableBottomBorder.tooltip", "The bottom border of the table cell"));
        tableBottomBorder.setAttribute("mapable", Boolean.TRUE);
        tableBottomBorder.setAttribute("options", DoorsTableExportModel.TABLE_BORDER_OPTIONS.values());
        tableBottomBorder = new LinkedLayoutLabelDto(tableBottomBorder, DoorsTableExportModel.TABLE_BOTTOM_BORDER);

        TrackerLayoutLabelDto tableLeftBorder = new TrackerLayoutLabelDto(DoorsTableExportModel.TABLE_LEFT_BORDER);
        tableLeftBorder.setTitle(DoorsTableExportModel.TABLE_LEFT_BORDER.getName());
        tableLeftBorder.setName(projectManager.getText(locale, "tracker.field.TableLeftBorder.label", "Table Left Border"));
        tableLeftBorder.setDescription(projectManager.getText(locale, "tracker.field.TableLeftBorder.tooltip", "The left border of the table cell"));
        tableLeftBorder.setAttribute("mapable", Boolean.TRUE);
        tableLeftBorder.setAttribute("options", DoorsTableExportModel.TABLE_BORDER_OPTIONS.values());
        tableLeftBorder = new LinkedLayoutLabelDto(tableLeftBorder, DoorsTableExportModel.TABLE_LEFT_BORDER);

        TrackerLayoutLabelDto tableRightBorder = new TrackerLayoutLabelDto(DoorsTableExportModel.TABLE_RIGHT_BORDER);
        tableRightBorder.setTitle(DoorsTableExportModel.TABLE_RIGHT_BORDER.getName());
        tableRightBorder.setName(projectManager.getText(locale, "tracker.field.TableRightBorder.label", "Table Right Border"));
        tableRightBorder.setDescription(projectManager.getText(locale, "tracker.field.TableRightBorder.tooltip", "The right border of the table cell"));
        tableRightBorder.setAttribute("mapable", Boolean.TRUE);
        tableRightBorder.setAttribute("options", DoorsTableExportModel.TABLE_BORDER_OPTIONS.values());
        tableRightBorder = new LinkedLayoutLabelDto(tableRightBorder, DoorsTableExportModel.TABLE_RIGHT_BORDER);

        // Arrays.asList gives a fixed-size list, so callers can change entries but cannot add or
        // remove any.
        return Arrays.asList(new TrackerLayoutLabelDto[] { tableItemType, tableCellAlign, tableCellWidth, tableTopBorder, tableBottomBorder, tableLeftBorder, tableRightBorder });
    }

    /**
     * Returns the reference relation fields.
     */
    public List<TrackerLayoutLabelDto> getAssociationFields(Locale locale) {
        // The four relation attributes follow the pattern of getTableFields. The description
        // reuses the SPEC_DESCRIPTION constant, and "deleted" reuses SPEC_DELETED, which
        // getSpecificationFields shares. Only "deleted" has no tooltip text.
        TrackerLayoutLabelDto assocDescr = new TrackerLayoutLabelDto(SpecTypeExportModel.SPEC_DESCRIPTION);
        assocDescr.setTitle(SpecTypeExportModel.SPEC_DESCRIPTION.getName());
        assocDescr.setName(projectManager.getText(locale, "association.description.label", "Description"));
        assocDescr.setDescription(projectManager.getText(locale, "association.description.tooltip", "Add your comment about the association"));
        assocDescr.setAttribute("mapable", Boolean.TRUE);
        assocDescr = new LinkedLayoutLabelDto(assocDescr, SpecTypeExportModel.SPEC_DESCRIPTION);

        TrackerLayoutLabelDto propagatingSuspects = new TrackerLayoutLabelDto(SpecTypeExportModel.ASSOC_PROPAGATION);
        propagatingSuspects.setTitle(SpecTypeExportModel.ASSOC_PROPAGATION.getName());
        propagatingSuspects.setName(projectManager.getText(locale, "association.propagatingSuspects.label", "Propagate suspects"));
        propagatingSuspects.setDescription(projectManager.getText(locale, "association.propagatingSuspects.tooltip", "Should this association be marked 'Suspected' whenever the association target is modified?" ));
        propagatingSuspects.setAttribute("mapable", Boolean.TRUE);
        propagatingSuspects = new LinkedLayoutLabelDto(propagatingSuspects, SpecTypeExportModel.ASSOC_PROPAGATION);

        TrackerLayoutLabelDto suspected = new TrackerLayoutLabelDto(SpecTypeExportModel.ASSOC_SUSPECTED);
        suspected.setTitle(SpecTypeExportModel.ASSOC_SUSPECTED.getName());
        suspected.setName(projectManager.getText(locale, "association.suspected.label", "Suspected"));
        suspected.setDescription(projectManager.getText(locale, "association.suspected.tooltip", "Has the association target been modified since creating/resetting this association?" ));
        suspected.setAttribute("mapable", Boolean.TRUE);
        suspected = new LinkedLayoutLabelDto(suspected, SpecTypeExportModel.ASSOC_SUSPECTED);

        TrackerLayoutLabelDto deleted = new TrackerLayoutLabelDto(SpecTypeExportModel.SPEC_DELETED);
        deleted.setTitle(SpecTypeExportModel.SPEC_DELETED.getName());
        deleted.setName(projectManager.getText(locale, "document.deleted.label", "Deleted"));
        deleted.setAttribute("mapable", Boolean.TRUE);
        deleted = new LinkedLayoutLabelDto(deleted, SpecTypeExportModel.SPEC_DELETED);

        return Arrays.asList(new TrackerLayoutLabelDto[] { assocDescr, propagatingSuspects, suspected, deleted });
    }

    /**
     * Returns the specification fields.
     */
    public List<TrackerLayoutLabelDto> getSpecificationFields(Locale locale) {
        // The four specification attributes are built like the table fields, and only name and
        // "deleted" have no tooltip. The returned list is fixed-size as well.
        TrackerLayoutLabelDto name = new TrackerLayoutLabelDto(SpecTypeExportModel.SPEC_NAME);
        name.setTitle(SpecTypeExportModel.SPEC_NAME.getName());
        name.setName(projectManager.getText(locale, "tracker.name.label", "Name"));
        name.setAttribute("mapable", Boolean.TRUE);
        name = new LinkedLayoutLabelDto(name, SpecTypeExportModel.SPEC_NAME);

        TrackerLayoutLabelDto description = new TrackerLayoutLabelDto(SpecTypeExportModel.SPEC_DESCRIPTION);
        description.setTitle(SpecTypeExportModel.SPEC_DESCRIPTION.getName());
        description.setName(projectManager.getText(locale, "tracker.description.label", "Description"));
        description.setDescription(projectManager.getText(locale, "tracker.description.tooltip", "Optional tracker description"));
        description.setAttribute("mapable", Boolean.TRUE);
        description = new LinkedLayoutLabelDto(description, SpecTypeExportModel.SPEC_DESCRIPTION);

        TrackerLayoutLabelDto keyName = new TrackerLayoutLabelDto(SpecTypeExportModel.SPEC_PREFIX);
        keyName.setTitle(SpecTypeExportModel.SPEC_PREFIX.getName());
        keyName.setName(projectManager.getText(locale, "tracker.key.label", "Key"));
        keyName.setDescription(projectManager.getText(locale, "tracker.keyName.label", "Key (short name)"));
        keyName.setAttribute("mapable", Boolean.TRUE);
        keyName = new LinkedLayoutLabelDto(keyName, SpecTypeExportModel.SPEC_PREFIX);

        TrackerLayoutLabelDto deleted = new TrackerLayoutLabelDto(SpecTypeExportModel.SPEC_DELETED);
        deleted.setTitle(SpecTypeExportModel.SPEC_DELETED.getName());
        deleted.setName(projectManager.getText(locale, "document.deleted.label", "Deleted"));
        deleted.setAttribute("mapable", Boolean.TRUE);
        deleted = new LinkedLayoutLabelDto(deleted, SpecTypeExportModel.SPEC_DELETED);

        return Arrays.asList(new TrackerLayoutLabelDto[] { name, description, keyName, deleted });
    }

    /**
     * Returns the list of exportable fields of a tracker.
     *
     * @param locale the user's locale
     * @param fields the tracker fields
     * @return the tracker to be exported fields
     */
    protected List<TrackerLayoutLabelDto> getExportableFields(Locale locale, List<TrackerLayoutLabelDto> fields) {
        // Keeps only fields that pass exportableFields. Then the flags field is replaced in place
        // by a pseudo field titled "ReqIF.ForeignDeleted" and linked to it, so the deleted flag is
        // offered as an attribute of its own. A null or empty result is returned as it is.
        if (null != (fields = allThatAre(fields, exportableFields)) && fields.size() > 0) {
            for (ListIterator<TrackerLayoutLabelDto> it = fields.listIterator(); it.hasNext(); ) {
                TrackerLayoutLabelDto field = it.next();
                if (TrackerItemFieldHandler.FLAGS_LABEL_ID.equals(field.getId())) {
                    TrackerLayoutLabelDto deleted = new TrackerLayoutLabelDto(SpecTypeExportModel.SPEC_DELETED);
                    deleted.setTitle("ReqIF.ForeignDeleted");
                    deleted.setName(projectManager.getText(locale, "issue.flag.Deleted.label", "Deleted"));
                    deleted = new LinkedLayoutLabelDto(deleted, field);
                    it.set(deleted);
                }
            }
        }
        return fields;
    }

    /**
     * Returns the list of project roles.
     */
    protected Map<RoleDto, ArtifactDto> getProjectRoles(Collection<? extends ProjectRole> roles) {
        // Maps each role's type to its attributes artifact in input order; a later role of the
        // same type replaces the earlier value. Null or empty input gives the immutable empty map.
        Map<RoleDto, ArtifactDto> result = Collections.emptyMap();
        if (null != roles && roles.size() > 0) {
            result = new LinkedHashMap<RoleDto, ArtifactDto>(roles.size());
            for (ProjectRole role : roles)
                result.put(role.getType(), role.getAttributes());
        }
        return result;
    }

    /**
     * Generates a JSON object containing the project and its tracker configurations.
     * @param locale the context's locale - for default I18N values
     * @param target where to generate the JSON tokens into
     */
    public void writeProjectConfiguration(ProjectConfiguration project, JsonGenerator target, Locale locale) throws IOException {
        // Writes one JSON object. name is always written, as JSON null when missing, while id,
        // keyName, category and description appear only when set. The "trackers" array appears
        // only when there is at least one tracker.
        target.writeStartObject();

        if (project.getId() != null) {
            target.writeNumberField("id", project.getId());
        }

        target.writeStringField("name", project.getName());

        if (StringUtils.isNotBlank(project.getKeyName())) {
            target.writeStringField("keyName", project.getKeyName());
        }

        if (StringUtils.isNotBlank(project.getCategory())) {
            // The category is localized with the key "project.category.<category>.label" and falls
            // back to the raw value; for example, "Demo" looks up project.category.Demo.label.
            target.writeStringField("category", projectManager.getText(locale, "project.category." + project.getCategory() + ".label", project.getCategory()));
        }

        if (StringUtils.isNotBlank(project.getDescription())) {
            target.writeStringField("description", project.getDescription());
        }

        Collection<? extends TrackerConfigurationDto> trackers = project.getTrackers();
        if (null != trackers && trackers.size() > 0) {
            target.writeArrayFieldStart("trackers");
            for (TrackerConfigurationDto tracker : trackers)
                writeTrackerConfiguration(tracker, target, locale);
            target.writeEndArray();
        }

        target.writeEndObject();
    }

    /**
     * Generates a JSON object containing the tracker name and its field(s).
     * @param locale the context's locale - for default I18N values
     * @param target where to generate the JSON tokens into
     */
    public void writeTrackerConfiguration(TrackerConfigurationDto configuration, JsonGenerator target, Locale locale) throws IOException {
        // configuration must hold a tracker, since its fields are read straight away.
        TrackerDto tracker = configuration.getTracker();
        target.writeStartObject();

        if (tracker.getId() != null) {
            target.writeNumberField("id", tracker.getId());
        }

        // Name, label and description are written only for named trackers, so the unnamed
        // placeholders built per type carry only their type. The description falls back to the
        // localized tooltip, which in turn falls back to the name, so a named tracker without a
        // description gets its name unless a tooltip message exists.
        if (StringUtils.isNotBlank(tracker.getName())) {
            target.writeStringField("name", tracker.getName());
            target.writeStringField("label", projectManager.getText(locale, "tracker." + tracker.getName() + ".label", tracker.getName()));
            String description = StringUtils.defaultString(tracker.getDescription(),
                    projectManager.getText(locale, "tracker." + tracker.getName() + ".tooltip", tracker.getName()));
            if (StringUtils.isNotBlank(description)) {
                target.writeStringField("description", description);
            }
        }

        if (StringUtils.isNotBlank(tracker.getKeyName())) {
            target.writeStringField("keyName", tracker.getKeyName());
        }

        TrackerTypeDto type = tracker.getType();
        if (type != null) {
            target.writeObjectFieldStart("type");
            target.writeNumberField("id", type.getId());
            // The type name is the localized plural, falling back to the raw name plus "s"; for
            // example, "Bug" becomes "Bugs".
            target.writeStringField("name", projectManager.getText(locale, "tracker.type." + type.getName() + ".plural", type.getName() + "s"));
            target.writeEndObject();
        }

        List<TrackerLayoutLabelDto> fields = configuration.getFields();
        if (null != fields && fields.size() > 0) {
            target.writeArrayFieldStart("fields");

            // mapable tells the client whether ReqIF attributes may target this field. User
            // references, dynamic choices other than item references, pseudo fields and ids in
            // notMappableFields are not mapable. importAttributeConfigurations rejects the same
            // fields on the server.
            for (TrackerLayoutLabelDto field : fields)
                writeFieldConfiguration(field, configuration.getChoiceFieldValues(), target, locale,
                        (! field.isUserReferenceField()
                         && (!field.isDynamicChoice() || EntityCache.TRACKER_ITEM_TYPE.equals(field.getReferenceType()))
                         && !TrackerLayoutLabelDto.pseudoFields.contains(field.getId())
                         && ! notMappableFields.contains(field.getId())));

            target.writeEndArray();
        }

        List<TrackerViewDto> views = configuration.getTrackerViews();
        if (null != views && views.size() > 0) {
            target.writeArrayFieldStart("views");

            // Only views with a positive id are listed. validateTrackerExportConfiguration treats
            // non-positive ids as flag filters, and those are not written here.
            for (TrackerViewDto view : views)
                if (view != null && view.getId() != null && view.getId().intValue() > 0)
                    writeTrackerView(view, target, locale);

            target.writeEndArray();
        }

        target.writeEndObject();
    }

    /**
     * Generates a JSON object containing the field name and its type.
     *
     * @param locale the context's locale - for default I18N values
     * @param target where to generate the JSON tokens into
     */
    public void writeFieldConfiguration(TrackerLayoutLabelDto field, Map<Integer,Map<Object,TrackerChoiceOptionDto>> choiceFieldOptions, JsonGenerator target, Locale locale, boolean mapable) throws IOException {
        target.writeStartObject();

        // The "id" key is always present, as null when the field has none.
        if (field.getId() != null)
            target.writeNumberField("id", field.getId());
        else
            target.writeNullField("id");

        // The flags field is presented as the attribute "ForeignDeleted", with REST name "deleted"
        // and type code 4, matching the ReqIF.ForeignDeleted pseudo field from
        // getExportableFields. The attachments field is reported with type code 10, and every
        // other field with its own input type.
        if (TrackerItemFieldHandler.FLAGS_LABEL_ID.equals(field.getId())) {
            target.writeNumberField("type", 4);
            target.writeStringField("name", "ForeignDeleted");
            target.writeStringField("rest", "deleted");
            target.writeStringField("label", projectManager.getText(locale, "issue.flag.Deleted.label", "Deleted"));
        } else {
            target.writeNumberField("type", TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId()) ? 10 : field.getInputType());
            Integer refType = field.getReferenceType();
            if (null != refType)
                target.writeNumberField("refType", refType);
            target.writeStringField("name", field.getName());
            // The REST name is derived from the field name by
            // TrackerItemFieldHandler.toRestFieldName.
            target.writeStringField("rest", TrackerItemFieldHandler.toRestFieldName(field.getName()));
            target.writeStringField("label", projectManager.getText(locale, "tracker.field." + field.getName() + ".label", field.getName()));
        }

        if (StringUtils.isNotBlank(field.getDescription()))
            target.writeStringField("description", field.getDescription());

        target.writeBooleanField("mapable", mapable);

        // Table fields list their columns recursively. Columns use a looser mapable test, without
        // the pseudo-field and notMappableFields checks. Choice fields list their options instead,
        // and choiceFieldOptions must not be null when a choice field is written.
        if (field.isTable()) {
            List<TrackerLayoutLabelDto> columns = field.getTableColumns();
            if (columns != null && columns.size() > 0) {
                target.writeArrayFieldStart("columns");
                for (TrackerLayoutLabelDto column : columns)
                    writeFieldConfiguration(column, choiceFieldOptions, target, locale,
                            !column.isUserReferenceField() && (!column.isDynamicChoice() || EntityCache.TRACKER_ITEM_TYPE.equals(column.getReferenceType())));
                target.writeEndArray();
            }
        } else if (field.isChoiceField()) {
            // Only Integer keys are written. importOptionConfigurations stores each option under
            // both its id and its lower-case name, so this lists every such option once.
            Map<Object,TrackerChoiceOptionDto> options = choiceFieldOptions.get(field.getId());
            if (options != null && options.size() > 0) {
                target.writeArrayFieldStart("options");
                for (Map.Entry<Object, TrackerChoiceOptionDto> option : options.entrySet())
                    if (option.getKey() instanceof Integer)
                        writeChoiceOption(option.getValue(), target, locale);
                target.writeEndArray();
            }
        }

        target.writeEndObject();
    }

    /**
     * Generates a JSON object containing the choice option name and its attributes.
     *
     * @param locale the context's locale - for default I18N values
     * @param target where to generate the JSON tokens into
     */
    public void writeChoiceOption(TrackerChoiceOptionDto option, JsonGenerator target, Locale locale) throws IOException {
        target.writeStartObject();

        if (null != option.getId())
            target.writeNumberField("id", option.getId());
        else
            target.writeNullField("id");
        target.writeStringField("name", option.getName());
        // Option labels use the key "tracker.choice.<name>.label" and fall back to the option
        // name.
        target.writeStringField("label", projectManager.getText(locale, "tracker.choice." + option.getName() + ".label", option.getName()));
        if (StringUtils.isNotBlank(option.getDescription()))
            target.writeStringField("description", option.getDescription());

        target.writeEndObject();
    }

    /**
     * Generates a JSON object containing the tracker view name and its attributes.
     *
     * @param locale the context's locale - for default I18N values
     * @param target where to generate the JSON tokens into
     */
    public void writeTrackerView(TrackerViewDto view, JsonGenerator target, Locale locale) throws IOException {
        target.writeStartObject();

        if (null != view.getId())
            target.writeNumberField("id", view.getId());
        else
            target.writeNullField("id");
        target.writeStringField("name", view.getName());
        // View labels use the key "tracker.view.<name>.label" and fall back to the view name.
        target.writeStringField("label", projectManager.getText(locale, "tracker.view." + view.getName() + ".label", view.getName()));
        if (StringUtils.isNotBlank(view.getDescription()))
            target.writeStringField("description", view.getDescription());

        target.writeEndObject();
    }

    /**
     * Generates a project configuration from the import model.
     */
    public ProjectConfiguration importProjectConfiguration(HttpServletRequest request, UserDto user, ProjectImportConfiguration config, ProjectDto template, Map<Integer,Map<Integer,ProjectManager.CopyMode>> templateComponents) throws Exception {
        // Builds the model of a new project from config. It starts from the target recorded there,
        // takes roles from the template or from the project properties, copies the template
        // trackers, and then maps the imported item types onto trackers. null config gives null.
        ProjectConfiguration project = null;

        if (config != null) {
            project = new ProjectConfiguration(config.getTarget());

            project.setCreatedBy(user);
            project.setArtifacts(new ArrayList<>());
            project.setRoles(template != null ? projectManager.getProjectRoles(null, template.getId()) : projectManager.getRoleConfigurations(project, getConfiguration()));

            if (template != null) {
                Collection<? extends TrackerConfigurationDto> trackers = projectManager.filter(getTrackersConfiguration(template), templateComponents).getTrackers();
                if (null != trackers && trackers.size() > 0) {
                    for (TrackerConfigurationDto tracker : trackers) {
                        // Each filtered template tracker is cloned from its full configuration and
                        // remembers its template configuration in the "templateConfig" attribute.
                        TrackerConfigurationDto derived = trackerManager.getConfiguration(user, tracker.getTracker().getId(), false, null).clone();
                        derived.setTemplateTracker(tracker.getTemplateTracker());
                        TrackerDto derivedTracker = derived.getTracker();
                        derivedTracker.setAttribute("templateConfig", tracker);
                        // Clearing the id also keeps importTrackerConfigurations from loading
                        // existing items for these trackers, because that branch only runs for
                        // trackers with an id.
                        derivedTracker.setId(null); // Turn tracker configuration into creatable
                        derivedTracker.setProject(project);
                        derivedTracker.setTemplateId((tracker.getTemplateTracker() != null) ? tracker.getTemplateTracker().getId() : null);
                        project.addTracker(derived);
                    }
                }
                // While the item types are mapped, the project carries the template's id.
                project.setId(template.getId());
            }

            // descriptionOptional is true here, so the summary and description fields of every
            // mapped tracker are made optional.
            importTrackerConfigurations(request, user, project, config.getAllItems(), true);

            // After mapping, each cloned template tracker gets its template tracker's id back from
            // the "templateConfig" attribute. Trackers created during mapping have no such
            // attribute and keep a null id.
            if (template != null) {
                Collection<? extends TrackerConfigurationDto> trackers = project.getTrackers();
                if (null != trackers && trackers.size() > 0) {
                    for (TrackerConfigurationDto derived : trackers) {
                        TrackerDto tracker = derived.getTracker();
                        TrackerConfigurationDto templateConfig = (TrackerConfigurationDto)tracker.getAttribute("templateConfig");
                        if (templateConfig != null) {
                            tracker.setId(templateConfig.getTracker().getId()); // Restore the template tracker's ID
                        }
                    }
                }
            }

            // config now points to the built project, so later steps read the final model from it.
            config.setTarget(project);
        }

        return project;
    }

    /**
     * Generates a project configuration from the import model.
     */
    public ProjectConfiguration extendProjectConfiguration(HttpServletRequest request, UserDto user, ProjectDto target, ProjectImportConfiguration config) throws Exception {
        // Builds the model for importing into an existing project. It copies the roles and
        // associations and adds every exportable tracker as a data-only clone of an import
        // configuration. Trackers that then receive item types lose the data-only mark in
        // importTrackerConfigurations and get their current items loaded.
        ProjectConfiguration project = null;

        if (config != null) {
            project = new ProjectConfiguration(target);

            project.setLastModifiedBy(user);
            project.setLastModifiedAt(new Date());
            project.setArtifacts(new ArrayList<>());

            project.setRoles(projectManager.getProjectRoles(user, target.getId()));
            project.setAssociations(associationDao.findByProject(user, target, null));

            Collection<? extends TrackerConfigurationDto> trackers = getTrackersConfiguration(target).getTrackers();
            if (null != trackers && trackers.size() > 0) {
                for (TrackerConfigurationDto tracker : trackers) {
                    TrackerImportConfigurationDto trackerConfig = new TrackerImportConfigurationDto(tracker);
                    trackerConfig.setDataOnly(true);
                    project.addTracker(trackerConfig.clone());
                }
            }
            // descriptionOptional is false here, so existing trackers keep their summary and
            // description requirements.
            importTrackerConfigurations(request, user, project, config.getAllItems(), false);

            config.setTarget(project);
        }

        return project;
    }

    /**
     * Adds or prepares the tracker configurations that the imported items are mapped to.
     */
    protected void importTrackerConfigurations(HttpServletRequest request, UserDto user, ProjectConfiguration project, Collection<? extends ItemsImportConfiguration> items, boolean descriptionOptional) throws Exception {
        // The request may be null, in which case English is used to compare default descriptions.
        Locale locale = request != null ? request.getLocale() : Locale.ENGLISH;
        if (null != items && items.size() > 0) {
            Map<RoleDto, ArtifactDto> roles = getProjectRoles(project.getRoles());

            // One AccessPermissionDto with value 1 per project role. This readOnly list is applied
            // to new fields whose attribute is marked not editable.
            List<AccessPermissionDto> readOnly = new ArrayList<AccessPermissionDto>(roles.size());
            for (RoleDto role : roles.keySet())
                readOnly.add(new AccessPermissionDto(role, 1));

            // Ordinary item configurations are grouped by tracker name. Table-row configurations
            // are kept apart and attached afterwards to every container of the same tracker.
            Map<String,List<ItemsImportConfiguration>> trackerItemConfigs = new HashMap<String,List<ItemsImportConfiguration>>(items.size());
            List<ItemsImportConfiguration> tableRowConfigs = new LinkedList<ItemsImportConfiguration>();

            for (ItemsImportConfiguration item : items) {
                if (item != null) {
                    // Targets without a name, or named "-IGNORE-", are skipped.
                    if (item.getTarget() != null && item.getTarget().getName() != null && ! "-IGNORE-".equals(item.getTarget().getName())) { // Only mapped items
                        TrackerConfigurationDto trackerConfig = project.getTracker(item.getTarget().getName());
                        // A target name not yet in the project creates a new tracker copied from
                        // the target. Its id is cleared, it is bound to this project, and it has
                        // workflow on and is visible. A description equal to the name, or to the
                        // localized or English default tooltip, is cleared so that the default
                        // description applies.
                        if (trackerConfig == null) {
                            TrackerDto tracker = new TrackerDto(item.getTarget());
                            tracker.setId(null);
                            tracker.setProject(project);
                            tracker.setUsingWorkflow(true);
                            tracker.setVisible(Boolean.TRUE);
                            if (tracker.getDescription() != null && (StringUtils.equals(tracker.getDescription(), tracker.getName())
                                                                     || StringUtils.equals(tracker.getDescription(), projectManager.getText(locale, "tracker." + tracker.getName() + ".tooltip", tracker.getName()))
                                                                     || StringUtils.equals(tracker.getDescription(), projectManager.getText(Locale.ENGLISH, "tracker." + tracker.getName() + ".tooltip", tracker.getName()))))
                                tracker.setDescription(null); // Set default tracker description
                            trackerConfig = new TrackerConfigurationDto(tracker);
                            trackerLayoutBuilder.build(trackerConfig, roles);
                            project.addTracker(trackerConfig);
                        } else if (trackerConfig.getTracker().getId() != null) { // Mapped to an existing tracker...
                            trackerConfig.setTrackerItems(trackerItemManager.getFilteredItems(null, trackerConfig.getTracker(), null, EnumSet.noneOf(TrackerItemDto.Flag.class)));
                            trackerConfig.setDataOnly(false);
                        }

                        // The item configuration now points to the project's tracker object, so
                        // the grouping below uses the tracker's final name.
                        item.setTarget(trackerConfig.getTracker());
                        importAttributeConfigurations(trackerConfig, item.getTable(), mergeAttributes(item), readOnly);

                        if (descriptionOptional) {
                            TrackerLayoutLabelDto summaryField = trackerConfig.getField(TrackerLayoutLabelDto.NAME_LABEL_ID);
                            if (summaryField != null)
                                summaryField.setRequired(Boolean.FALSE); // summary is optional
                            TrackerLayoutLabelDto descriptionField = trackerConfig.getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID);
                            if (descriptionField != null)
                                descriptionField.setRequired(Boolean.FALSE); // description is optional
                        }

                        // Item types with a table are table rows and wait for their containers;
                        // all others are containers of their tracker.
                        if (item.getTable() != null) {
                            tableRowConfigs.add(item);
                        } else {
                            List<ItemsImportConfiguration> containers = trackerItemConfigs.get(item.getTarget().getName());
                            if (containers == null)
                                trackerItemConfigs.put(item.getTarget().getName(), containers = new LinkedList<ItemsImportConfiguration>());
                            containers.add(item);
                        }

                        // Set default values of the tracker fields
                        trackerItemManager.setNewItemTemplate(request, user, trackerConfig);
                    }
                }
            }

            // Table rows are attached only after all containers are known, so the order of the
            // item configurations does not matter. Rows whose tracker has no container
            // configuration are attached nowhere.
            for (ItemsImportConfiguration embedded : tableRowConfigs) {
                List<ItemsImportConfiguration> containers = trackerItemConfigs.get(embedded.getTarget().getName());
                if (null != containers)
                    for (ItemsImportConfiguration container : containers)
                        container.addEmbeddedTable(embedded);
            }

            trackerItemConfigs.clear();
            tableRowConfigs.clear();
        }
    }

    /**
     * Merges the attributes of an item - where qualifiers become fields with a value (i.e. pre-stored and disabled value).
     */
    protected Collection<? extends AttributeImportConfiguration> mergeAttributes(ItemsImportConfiguration items)
    {
        // Qualifiers become fixed choice attributes placed before the item's own fields. Each
        // qualifier's field is set to input type 6, the type importAttributeConfigurations turns
        // into a choice-field id, and gets the qualifier value, when it has a name, as its only
        // option. Without qualifiers the fields are returned unchanged.
        Collection<? extends AttributeImportConfiguration> result = items.getFields();

        List<ItemsQualifier> qualifiers = items.getQualifiers();
        if (null != qualifiers && qualifiers.size() > 0) {
            // Capacity is the number of qualifiers plus fields; for example, 2 qualifiers and 5
            // fields give 7.
            List<AttributeImportConfiguration> merged = new ArrayList<AttributeImportConfiguration>((qualifiers != null ? qualifiers.size() : 0) + (result != null ? result.size() : 0));

            for (ItemsQualifier qualifier : qualifiers) {
                TrackerLayoutLabelDto field = qualifier.getField();
                // The qualifier's own field object is changed in place.
                field.setInputType(6);

                AttributeImportConfiguration attrib = new AttributeImportConfiguration(field);
                attrib.setTarget(field);

                TrackerChoiceOptionDto value = qualifier.getValue();
                if (value != null && value.getName() != null)
                    attrib.addOption(new ImportConfiguration<TrackerChoiceOptionDto>(value, value));

                merged.add(attrib);
            }

            if (result != null)
                merged.addAll(result);
            result = merged;
        }

        return result;
    }

    /**
     * Maps the imported attributes to existing or new fields of the tracker (or of its table).
     */
    protected void importAttributeConfigurations(TrackerConfigurationDto tracker, TrackerLayoutLabelDto table, Collection<? extends AttributeImportConfiguration> attribs, List<AccessPermissionDto> readOnly) {
        if (null != attribs && attribs.size() > 0) {
            // Counters for new fields: offsets start at 10 and grow in steps of 10, and the custom
            // and choice indexes start at 0.
            int tableIndex = -1, nextOffset = 10, nextCustomIdx = 0, nextChoiceIdx = 0;

            // A table is resolved against this tracker. If the tracker has no such field, or the
            // field is not a table, the attributes go to the tracker's own fields instead.
            if (table != null && table.getId() != null) {
                if ((table = tracker.getField(table.getId())) != null && table.isTable())
                    tableIndex = TrackerLayoutLabelDto.getTableIndex(table.getId());
                else
                    table = null;
            }

            List<TrackerLayoutLabelDto> fields = table != null ? table.getTableColumns() : tracker.getFields();

            // Scans existing fields so that new ids and offsets come after the current maximum.
            // For example, existing offsets 10, 40 and 9010 give nextOffset 50, because offsets of
            // 9000 and above are ignored. A custom field with index 3 makes the next custom index
            // 4.
            for (TrackerLayoutLabelDto field : fields) {
                if (field != null && field.getId() != null) {
                    nextChoiceIdx = Math.max(nextChoiceIdx, TrackerLayoutLabelDto.getChoiceFieldIndex(field.getId()) + 1);
                    if (TrackerLayoutLabelDto.isUserDefined(field.getId()))
                        nextCustomIdx = Math.max(nextCustomIdx, TrackerLayoutLabelDto.getCustomFieldIndex(field.getId()) + 1);
                    else if (TrackerLayoutLabelDto.isTableColumn(field.getId()))
                        nextCustomIdx = Math.max(nextCustomIdx, TrackerLayoutLabelDto.getTableColumnIndex(field.getId()) + 1);
                    if (field.getOffset() != null && field.getOffset().intValue() < 9000)
                        nextOffset = Math.max(nextOffset, field.getOffset().intValue() + 10);
                }
            }

            for (AttributeImportConfiguration attrib : attribs) {
                TrackerLayoutLabelDto target = attrib != null ? attrib.getTarget() : null;
                // An attribute needs a named target with a null or positive id and must not be
                // marked "table"; all others are skipped.
                if (target != null && target.getName() != null && (target.getId() == null || target.getId().intValue() > 0) && ! Boolean.TRUE.equals(attrib.getBoolean("table"))) {
                    int typeId = target.getInputType();
                    // Inside a table the column is found by name. Otherwise the field is found by
                    // id when one is given, and by name when not.
                    TrackerLayoutLabelDto field = table != null ? table.getTableColumn(target.getName()) : (target.getId() != null) ? tracker.getField(target.getId()) : tracker.getFieldByName(target.getName());

                    if (field != null) {
                        // Mapping onto an existing field that is a user reference, a dynamic
                        // choice not referring to items, a pseudo field or an id in
                        // notMappableFields aborts with IllegalArgumentException.
                        // writeTrackerConfiguration marks the same fields as not mapable.
                        if (field.isUserReferenceField()
                                || (field.isDynamicChoice() && !EntityCache.TRACKER_ITEM_TYPE.equals(field.getReferenceType()))
                                || TrackerLayoutLabelDto.pseudoFields.contains(field.getId()) || notMappableFields.contains(field.getId()))
                            throw new IllegalArgumentException("Attribute '" + attrib.getName() + "' cannot be mapped to " + field);
                        if (field.getInputType() != typeId && !(field.isNumericField() && target.isNumericField())) {
                            if (field.isTextField() && typeId != 5 && typeId != 6
                                    && typeId != 7 && typeId != 12) {
                                // mismatching field types are not rejected
                            }
                        }
                    } else {
                        // The new field's id is a table column id when in a table, a choice field
                        // id when the input type is 6, and a custom field id otherwise. Each case
                        // uses up the next index of its counter.
                        field = new TrackerLayoutLabelDto(table != null ? TrackerLayoutLabelDto.getTableColumnId(tableIndex, nextCustomIdx++) : typeId == 6 ? TrackerLayoutLabelDto.getChoiceFieldId(nextChoiceIdx++) : TrackerLayoutLabelDto.getCustomFieldId(nextCustomIdx++));
                        field.setTracker(tracker.getTracker());
                        field.setInputType(typeId);
                        field.setLabel(target.getLabel());
                        field.setDescription(target.getDescription());
                        field.setOffset(nextOffset);
                        // Only table columns are listable.
                        field.setListable(table != null);

                        // An attribute with edit false gives a read-only field: access control 1
                        // plus the readOnly permissions for all roles. Otherwise access control is
                        // 0.
                        if (Boolean.FALSE.equals(attrib.getBoolean("edit"))) {
                            field.setAccessCtrl(1);
                            tracker.setFieldAccessPerms(field, null, readOnly);
                        } else {
                            field.setAccessCtrl(0);
                        }

                        nextOffset += 10;

                        fields.add(field);
                    }

                    // The attribute's target and the attribute itself now point to the real field,
                    // so the item reader works with the final id.
                    target.setId(field.getId());
                    attrib.setTarget(field);
                    List<TrackerChoiceOptionDto> newOptions = importOptionConfigurations(tracker, field, attrib.getOptions());

                    // When the status field gains new options, every field whose access control is
                    // null or 2 gets DEFAULT_PERMS for each new status id.
                    if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && newOptions.size() > 0) {
                        for (TrackerLayoutLabelDto check : fields) {
                            if (null == check.getAccessCtrl() || check.getAccessCtrl().intValue() == 2) {
                                for (TrackerChoiceOptionDto status : newOptions) {
                                    tracker.setFieldAccessPerms(check, status.getId(), Collections.singletonList(TrackerLayoutLabelDto.DEFAULT_PERMS));
                                }
                            }
                        }
                    }
                }
            }

            // The list is set back onto the table or the tracker, which stores newly appended
            // fields even if the getter returned a copy.
            if (table != null)
                table.setTableColumns(fields);
            else
                tracker.setFields(fields);
        }
    }

    /**
     * Imports choice option configurations to a choice field.
     *
     * @param field the choice field's definition - must be a choice field
     * @param options import configurations to be built
     *
     * @return the list of new options to be added
     */
    protected List<TrackerChoiceOptionDto> importOptionConfigurations(TrackerConfigurationDto tracker, TrackerLayoutLabelDto field, Collection<? extends ImportConfiguration<TrackerChoiceOptionDto>> options)
    {
        // Returns only the options added here, or the immutable empty list when none were added or
        // the field is not a choice field.
        List<TrackerChoiceOptionDto> result = Collections.emptyList();

        if (field.isChoiceField() && options != null && options.size() > 0) {
            // Option ids and offsets start at 1.
            int nextId = 1, nextOffset = 1;
            Map<Integer,Map<Object,TrackerChoiceOptionDto>> choiceFieldValues = tracker.getChoiceFieldValues();
            // The maps are created when missing. An empty option map for the field is also
            // replaced by a new one.
            if (choiceFieldValues == null || choiceFieldValues.isEmpty())
                tracker.setChoiceFieldValues(choiceFieldValues = new HashMap<Integer,Map<Object,TrackerChoiceOptionDto>>());

            Map<Object,TrackerChoiceOptionDto> fieldOptions = choiceFieldValues.get(field.getId());
            if (fieldOptions == null || fieldOptions.isEmpty())
                choiceFieldValues.put(field.getId(), fieldOptions = new LinkedHashMap<Object,TrackerChoiceOptionDto>(options.size()));

            // nextId and nextOffset start after the largest existing values. An option stored
            // under several keys is just seen again, which does not change a maximum.
            for (Map.Entry<Object,TrackerChoiceOptionDto> entry : fieldOptions.entrySet()) {
                nextId = Math.max(nextId, (entry.getValue().getId() != null ? entry.getValue().getId().intValue() : 0) + 1);
                nextOffset = Math.max(nextOffset, (entry.getValue().getOffset() != null ? entry.getValue().getOffset().intValue() : 0) + 1);
            }

            for (ImportConfiguration<TrackerChoiceOptionDto> input : options) {
                TrackerChoiceOptionDto target = input != null ? input.getTarget() : null;
                if (target != null && target.getName() != null) {
                    // Existing options are matched by lower-case name; for example, an imported
                    // "Open" reuses an option stored under "open". Unmatched options are cloned
                    // with the next id and offset.
                    TrackerChoiceOptionDto option = fieldOptions.get(target.getName().toLowerCase());
                    if (option == null) {
                        option = target.clone();
                        option.setTracker(tracker.getTracker());
                        option.setLabelId(field.getId());
                        option.setId(nextId++);
                        option.setOffset(nextOffset++);

                        // Stored under both its Integer id and its lower-case name, so later
                        // imports find it by name and writeFieldConfiguration lists it once by id.
                        fieldOptions.put(option.getId(), option);
                        fieldOptions.put(option.getName().toLowerCase(), option);

                        if (result.isEmpty())
                            result = new ArrayList<TrackerChoiceOptionDto>(options.size());
                        result.add(option);
                    }
                    // The input's original target takes the option's id, offset and flags, and the
                    // input then points to the stored option.
                    target.setId(option.getId());
                    target.setOffset(option.getOffset());
                    target.setFlags(option.getFlags());
                    input.setTarget(option);
                }
            }
        }

        return result;
    }

    /**
     * Adds export configurations for a set of items to the projectConfig.
     */
    protected TrackerConfigurationDto addItemsExportConfiguration(ProjectConfiguration project, ItemsImportConfiguration items, Map<String,TrackerDto> trackers, TrackerItemFieldHandler resolver) {
        // Adds the fields that an earlier import mapped for one item type to the export model. A
        // tracker seen for the first time starts with those alwaysReturnFields that its layout
        // has. Table item types add the table with an empty column list and then the mapped
        // columns. Attributes named ReqIF.Foreign*, except ReqIF.ForeignDeleted, are left out.
        TrackerConfigurationDto result = null;
        TrackerDto tracker = items != null && items.getTarget() != null && items.getTarget().getName() != null ? trackers.get(items.getTarget().getName()) : null;
        if (tracker != null) {
            TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
            TrackerLayoutLabelDto table = null;
            List<TrackerLayoutLabelDto> fields = null;

            TrackerConfigurationDto trackerConfig = project.getTracker(tracker.getName());
            if (trackerConfig == null) {
                fields = new ArrayList<TrackerLayoutLabelDto>();
                // Taken in the set's iteration order, skipping ids the layout lacks.
                for (Integer fieldId : alwaysReturnFields) {
                    TrackerLayoutLabelDto field = layout.getField(fieldId);
                    if (field != null)
                        fields.add(field);
                }
                trackerConfig = new TrackerConfigurationDto(tracker);
                trackerConfig.setFields(fields);
                project.addTracker(trackerConfig);
            } else {
                fields = trackerConfig.getFields();
            }

            if (items.getTable() != null && items.getTable().getId() != null) {
                if ((table = trackerConfig.getField(items.getTable().getId())) == null
                        && (table = layout.getField(items.getTable().getId())) != null && table.isTable()) {
                    // table was not in the trackerConfig - add it now
                    List<TrackerLayoutLabelDto> columns = table.getTableColumns();
                    // The table is copied with an empty column list, so only mapped columns are
                    // added rather than every column in the layout.
                    table = new TrackerLayoutLabelDto(table);
                    table.setTableColumns(new ArrayList<TrackerLayoutLabelDto>(columns != null ? columns.size() : 0));
                    fields.add(table);
                    trackerConfig.setFields(fields);
                }

                if (table != null)
                    fields = table.getTableColumns();
            }

            Collection<? extends AttributeImportConfiguration> attributes = mergeAttributes(items);
            if (null != attributes && attributes.size() > 0) {
                for (AttributeImportConfiguration attribute : attributes) {
                    if (attribute != null && (! StringUtils.startsWith(attribute.getName(), "ReqIF.Foreign") || StringUtils.equals(attribute.getName(), "ReqIF.ForeignDeleted"))) {
                        TrackerLayoutLabelDto target = attribute != null ? attribute.getTarget() : null;
                        // Only targets with a non-negative id are considered. A field already
                        // present is not added twice, and a missing one is taken from the basic
                        // layout.
                        if (target != null && target.getId() != null && target.getId().intValue() >= 0) {
                            TrackerLayoutLabelDto field = table != null ? table.getTableColumn(target.getId()) : trackerConfig.getField(target.getId());
                            if (field == null && (field = table != null ? layout.getField(table.getId()).getTableColumn(target.getId()) : layout.getField(target.getId())) != null)
                                fields.add(field);
                        }
                    }
                }

                if (table != null)
                    table.setTableColumns(fields);
                else
                    trackerConfig.setFields(fields);
            }
        }

        return result;
    }

    /**
     * Prepares and returns the model for the given project export.
     */
    protected ProjectConfiguration prepareExport(UserDto user, ProjectConfiguration config) {
        // Loads each tracker's items, using its first view as the filter; trackers without views
        // get no items. When the configuration contains the SPEC_DELETED field, an empty flag set
        // is passed to getFilteredItems instead of null.
        if (config != null) {
            Collection<? extends TrackerConfigurationDto> trackers = config.getTrackers();

            if (null != trackers && trackers.size() > 0) {
                for (TrackerConfigurationDto tracker : trackers) {
                    Set<TrackerItemDto.Flag> flags = tracker.getField(SpecTypeExportModel.SPEC_DELETED.getId()) != null ? EnumSet.noneOf(TrackerItemDto.Flag.class) : null;
                    List<TrackerViewDto> views = tracker.getTrackerViews();
                    if (views != null && views.size() > 0)
                        tracker.setTrackerItems(trackerItemManager.getFilteredItems(user, tracker.getTracker(), views.get(0), flags));
                }
            }
        }

        return config;
    }

    /**
     * Returns a tracker export configuration from `user` input.
     * @param locale for error messages
     * @param project project being exported
     * @param config user's input for that tracker module
     * @param errors here we add all validation error messages
     */
    protected TrackerConfigurationDto validateTrackerExportConfiguration(Locale locale, UserDto user, ProjectDto project, TrackerConfigurationDto config, List<String> errors) {
        TrackerConfigurationDto result = null;

        if (config != null && config.getTracker() != null) {
            // The tracker is reloaded by id for the current user. The posted tracker is only
            // trusted for its id, its "assocTypeIds" attribute, its views and its references.
            TrackerDto tracker = trackerManager.findById(user, config.getTracker().getId());
            if (tracker != null) {
                // The tracker must belong to the exported project and must be exportable.
                if (IdentifiableDto.equals(tracker.getProject(), project) && exportableTrackers.apply(tracker)) {
                    List<TrackerLayoutLabelDto> fieldsToExport = config.getFields();
                    if (fieldsToExport != null && fieldsToExport.size() > 0) {
                        TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
                        List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(fieldsToExport.size());
                        // Association type ids chosen by the user come in the "assocTypeIds"
                        // attribute. The tracker is cloned before they are attached, so the loaded
                        // tracker object itself is not changed.
                        Set<Integer> assocTypeIds = (Set<Integer>)config.getTracker().getAttribute("assocTypeIds");
                        if (assocTypeIds != null && assocTypeIds.size() > 0) {
                            tracker = (TrackerDto)tracker.clone();
                            tracker.setAttribute("assocTypeIds", assocTypeIds);
                        }
                        result = new TrackerConfigurationDto(tracker);

                        // Every field is checked, and failures only add to errors, so one request
                        // reports all problems at once.
                        for (TrackerLayoutLabelDto fieldToExport : fieldsToExport) {
                            TrackerLayoutLabelDto field = validateFieldExportConfiguration(locale, user, tracker, layout, fieldToExport, errors);
                            if (field != null)
                                fields.add(field);
                        }

                        result.setFields(fields);
                        result.setChoiceFieldValues(trackerManager.getTrackerChoiceOptions(tracker));

                        List<TrackerViewDto> views = config.getTrackerViews();
                        if (views != null && views.size() > 0) {
                            TrackerViewDto filter = null;
                            // The first usable view is kept. A non-positive id is a flag filter
                            // looked up by its absolute value in
                            // TrackerItemFlagsOption.FLAGS_BY_ID, so id -2 looks up key 2, and an
                            // unknown one is skipped. A positive id must be found by
                            // trackerViewDao, otherwise the next view is tried.
                            for (TrackerViewDto view : views) {
                                if (view != null && view.getId() != null) {
                                    if (view.getId().intValue() <= 0) {
                                        TrackerItemFlagsOption option = TrackerItemFlagsOption.FLAGS_BY_ID.get(Math.abs(view.getId().intValue()));
                                        if (option == null)
                                            continue;
                                        filter = view;
                                        break;
                                    } else if (view.getId().intValue() <= 0 || (filter = trackerViewDao.findById(user, view.getId())) != null) {
                                        break;
                                    }
                                }
                            }
                            if (filter != null)
                                result.setTrackerViews(Collections.singletonList(filter));
                        }

                        // Only the reference types the user selected are kept, through retainAll
                        // on the key set. They are then narrowed to exportable trackers of the
                        // same project, as in getTrackerExportConfiguration.
                        Set<LabelValueBean> references = config.getReferences();
                        if (null != references && references.size() > 0) {
                            Map<LabelValueBean,Set<TrackerDto>> referringTrackers = trackerManager.getReferenceTypes(user, locale, tracker.getId(), false, EnumSet.of(TrackerManager.SpecialTrackerFilter.Invisible), null);
                            if (null != referringTrackers && referringTrackers.size() > 0) {
                                referringTrackers.keySet().retainAll(references);
                                if (referringTrackers.size() > 0) {
                                    Predicate<TrackerDto> exportableAndSameProjectButNotSameTracker = Predicates.<TrackerDto>and(
                                            new SameProjectButNotSameTracker(tracker)
                                           ,exportableTrackers);
                                    for (Iterator<Map.Entry<LabelValueBean,Set<TrackerDto>>> it = referringTrackers.entrySet().iterator(); it.hasNext(); ) {
                                        Map.Entry<LabelValueBean,Set<TrackerDto>> reference = it.next();

                                        List<TrackerDto> trackers = allThatAre(reference.getValue(), exportableAndSameProjectButNotSameTracker);
                                        if (null != trackers && trackers.size() > 0)
                                            reference.setValue(new HashSet<TrackerDto>(trackers));
                                        else
                                            it.remove();
                                    }
                                    result.setReferringTrackers(referringTrackers);
                                }
                            }
                        }
                    } else {
                        // The three error cases below are prefixed with the posted tracker name:
                        // no fields selected, wrong project or not exportable, and tracker not
                        // found for this user.
                        errors.add(config.getTracker().getName() + ": " + projectManager.getText(locale, "project.export.fields.missing", "You must at least select one tracker field to be exported"));
                    }
                } else {
                    errors.add(config.getTracker().getName() + ": " + projectManager.getText(locale, "project.export.tracker.project.invalid", "The tracker does not belong to the project to be exported"));
                }
            } else {
                errors.add(config.getTracker().getName() + ": " + projectManager.getText(locale, "project.export.tracker.access.denied", "You have no access to the tracker to be exported"));
            }
        } else {
            errors.add(projectManager.getText(locale, "project.export.tracker.config.missing", "There is no export configuration for this tracker"));
        }

        return result;
    }

    /**
     * Returns a field export configuration from `user` input.
     * @param locale for error messages
     * @param layout the tracker layout
     * @param config the user's input for that field
     * @param errors here we add all validation error messages
     */
    protected TrackerLayoutLabelDto validateFieldExportConfiguration(Locale locale, UserDto user, TrackerDto tracker, TrackerLayoutDto layout, TrackerLayoutLabelDto config, List<String> errors) {
        TrackerLayoutLabelDto result = null;

        if (config != null) {
            // The stored layout field found by the posted id decides everything. The posted label
            // and names are used only in error messages and for matching table columns.
            TrackerLayoutLabelDto field = layout.getField(config.getId());
            if (exportableFields.apply(field)) {
                List<TrackerLayoutLabelDto> columnsToExport = config.getTableColumns();
                // For a table with a posted column list, columns are matched by name and unknown
                // names are reported. The result is an override holding only the matched columns,
                // linked to the real table. An empty list is an error, while a table without a
                // posted list is exported with all its columns.
                if (field.isTable() && columnsToExport != null) {
                    if (columnsToExport.size() > 0) {
                        List<TrackerLayoutLabelDto> columns = new ArrayList<TrackerLayoutLabelDto>(columnsToExport.size());
                        for (TrackerLayoutLabelDto columnToExport : columnsToExport) {
                            TrackerLayoutLabelDto column = field.getTableColumn(columnToExport != null ? columnToExport.getName() : null);
                            if (column != null) {
                                columns.add(column);
                            } else {
                                errors.add(config.getTracker().getName() + ": " + StringUtils.defaultString(config.getString("label"), config.getName()) + ": "
                                        + (columnToExport != null ? StringUtils.defaultString(columnToExport.getString("label"), columnToExport.getName()) : null) + ": " + projectManager.getText(locale, "project.export.column.not.found", "There is no such column in the table to be exported"));
                            }
                        }

                        TrackerLayoutLabelDto override = new TrackerLayoutLabelDto();
                        override.setTableColumns(columns);
                        result = new LinkedLayoutLabelDto(override, field);
                    } else {
                        errors.add(config.getTracker().getName() + ": " + StringUtils.defaultString(config.getString("label"), config.getName()) + ": " + projectManager.getText(locale, "project.export.columns.missing", "You must at least select one column of the table to be exported"));
                    }
                } else {
                    result = field;
                }
            } else {
                // Also reached when the id is unknown, because exportableFields rejects a null
                // field.
                errors.add(config.getTracker().getName() + ": " + StringUtils.defaultString(config.getString("label"), config.getName()) + ": " + projectManager.getText(locale, "project.export.field.not.found", "There is no such field in the tracker to be exported"));
            }
        } else {
            errors.add(projectManager.getText(locale, "project.export.field.config.missing", "There is no export configuration for this field"));
        }

        return result;
    }

    /**
     * Derives and returns a project export configuration from the given project and origin import configuration.
     */
    protected ProjectExportConfiguration getProjectExportConfiguration(ProjectConfiguration project, ProjectImportConfiguration origin, String destination) {
        // The repository id is "CB-", the physical host id with ':' replaced by '-', then "-" and
        // the project id. For example, host "ab:cd" and project 7 give "CB-ab-cd-7", and
        // getReqIFImportTarget builds the same value.
        String cbRepoId = "CB-" + licenseCode.getPhysicalHostId().replace(':', '-') + "-" + project.getId();
        // With an origin, the export is derived from the project's full current tracker
        // configuration plus the origin import. Without one it uses the user's configuration and
        // the destination.
        ProjectExportConfiguration result = origin != null ? new ProjectExportConfiguration(getTrackersConfiguration(project), cbRepoId, origin) : new ProjectExportConfiguration(project, cbRepoId, destination);
        result.addProject(project, associationDao.findTypes());
        return result;
    }

    /**
     * Returns the ReqIF import target objects for mapping and importing items.
     */
    protected ReqIFImportTarget getReqIFImportTarget(ProjectDto project, String source) {
        // Returns null for a missing project or one without an id.
        ReqIFImportTarget result = null;

        if (project != null && project.getId() != null) {
            String repoId = "CB-" + licenseCode.getPhysicalHostId().replace(':', '-') + "-" + project.getId();
            ArtifactDto folder = getReqIFImportFolder(project);
            // Files of type 1 in the import folder are indexed by name for the target; there is no
            // index when the folder does not exist.
            Map<String,ArtifactDto> contents = folder != null ? NamedDto.createLookupMap(artifactDao.findByParentAndType(null, folder.getId(), Collections.singletonList(Integer.valueOf(1)))) : null;

            // Same normalisation as in the request-based getProjectImportConfiguration: blank
            // becomes "Origin.json", and a missing extension is appended.
            if (StringUtils.isBlank(source))
                source = "Origin.json";
            else if (! StringUtils.endsWith(source, ".json"))
                source += ".json";

            result = new ReqIFImportTarget(project, repoId, source, folder, contents);
            // Loads the earlier import configuration from the target's source file. It stays null
            // when that file is absent or unreadable.
            result.setSourceImportConfig(getProjectImportConfiguration(result.getSourceConfigFile()));
        }

        return result;
    }

    /**
     * Stores the configuration in the session, creating a session when needed. A null
     * configuration clears the attribute instead.
     */
    protected void storeExportConfiguration(HttpServletRequest request, ProjectConfiguration config) {
        if (config != null) {
            HttpSession session = request.getSession(true);
            if (session != null)
                session.setAttribute(exportConfigSessionAttribute, config);
        } else {
            removeExportConfiguration(request);
        }
    }

    /**
     * Read once: this never creates a session, and it removes the attribute as soon as it is
     * found.
     */
    protected ProjectConfiguration getExportConfiguration(HttpServletRequest request) {
        ProjectConfiguration result = null;

        HttpSession session = request.getSession(false);
        if (session != null && (result = (ProjectConfiguration)session.getAttribute(exportConfigSessionAttribute)) != null)
            session.removeAttribute(exportConfigSessionAttribute); // the configuration is removed after use

        return result;
    }

    /**
     * Never creates a session just to remove the attribute.
     */
    protected void removeExportConfiguration(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session != null)
            session.removeAttribute(exportConfigSessionAttribute);
    }

    /**
     * Loads data/Project.properties through TrackerLayoutBuilder and turns an IOException into an
     * unchecked exception, so callers need no checked handling.
     */
    protected Properties getConfiguration() {
        try {
            return TrackerLayoutBuilder.getProperties("data/Project.properties", null);
        } catch (IOException ex) {
            throw new CodebeamerRuntimeException("Could not read \"Project.properties\" file", ex);
        }
    }

    /**
     * Hands the shared static logger to the inherited JSON support.
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }
}
