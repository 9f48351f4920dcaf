package com.oblavel.codebeamer.persistence.util;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.HistoricItemFieldResolver;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.MultiTrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.TrackerItemReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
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
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;

/**
 * DTO-handler: Utilities for extracting a field value from a TrackerItemDto,
 * doing ACL and other related queries, etc.
 *
 * Handles tracker item fields, their permissions and their change history.
 *
 * Resolves encoded field values, references and choice options of tracker items into DTOs, and
 * applies field update operations (set, clear, append, increase, add, remove, retain) to item
 * field values.
 *
 * Simple helper class to execute {@link TrackerItemDto} field operations.
 */
public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

    /** Used in extensions */
    public interface Extension {

        /**
         * Check the read permission on an entity by the user
         * @param item the tracker item to be checked
         * @param user the user to be checked for read permission
         * @return true if the user has read permission
         */
        public boolean isReadable(TrackerItemDto item, UserDto user);
        /**
         * Check the write permission on an entity by the user
         * @param item the tracker item to be checked
         * @param user the user to be checked for write permission
         * @return true if the user has write permission
         */
        public boolean isWritable(TrackerItemDto item, UserDto user);

    }

    /** The instance used for logging */
    public static final Logger logger = Logger.getLogger(TrackerItemFieldHandler.class);

    private static final UserDao userDao                                = UserDaoImpl.getInstance();
    /** The global instance */
    private static final TrackerItemManager trackerItemManager          = TrackerItemManager.getInstance();
    private static final TrackerLayoutDao trackerLayoutDao              = TrackerLayoutDaoImpl.getInstance();
    private static final TrackerItemHistoryDao trackerItemHistoryDao    = TrackerItemHistoryDaoImpl.getInstance();
    private static final EntityReferenceResolver entityReferenceResolver= EntityReferenceResolver.getInstance();
    /**
     * The DAO to look up association artifacts
     */
    private static final ArtifactDao artifactDao                        = ArtifactDaoImpl.getInstance();

    public static final Integer TYPE_LABEL_ID               = Integer.valueOf(1);
    public static final Integer PARENT_LABEL_ID             = Integer.valueOf(76);
    public static final Integer SUBMITTED_BY_LABEL_ID       = Integer.valueOf(6);
    public static final Integer SUBMITTED_AT_LABEL_ID       = Integer.valueOf(4);
    public static final Integer MODIFIED_BY_LABEL_ID        = Integer.valueOf(75);
    public static final Integer MODIFIED_AT_LABEL_ID        = Integer.valueOf(74);
    /*
     * Field id of the "Assigned to" field
     */
    public static final Integer ASSIGNED_TO_LABEL_ID        = Integer.valueOf(5);
    /*
     * Field id of the "Supervisor" field
     */
    public static final Integer SUPERVISOR_LABEL_ID         = Integer.valueOf(32);
    /** The Status Field ID */
    public static final Integer STATUS_LABEL_ID             = Integer.valueOf(7);
    public static final Integer PRIORITY_LABEL_ID           = Integer.valueOf(2);
    /*
     * Field id of the "Category" field
     */
    public static final Integer CATEGORY_LABEL_ID           = Integer.valueOf(13);
    public static final Integer SUBJECT_LABEL_ID            = Integer.valueOf(17);
    public static final Integer TEAM_LABEL_ID               = Integer.valueOf(21);
    /*
     * Field id of the "Platform" field
     */
    public static final Integer PLATFORM_LABEL_ID           = Integer.valueOf(16);
    /*
     * Field id of the "Resolution" field
     */
    public static final Integer RESOLUTION_LABEL_ID         = Integer.valueOf(15);
    /*
     * Field id of the "Severity" field
     */
    public static final Integer SEVERITY_LABEL_ID           = Integer.valueOf(14);
    /*
     * Field id of the "Release" field
     */
    public static final Integer VERSION_LABEL_ID            = Integer.valueOf(31);
    public static final Integer REFERERS_LABEL_ID           = Integer.valueOf(78);
    public static final Integer CHILDREN_LABEL_ID           = Integer.valueOf(79);
    public static final Integer TEMPLATE_LABEL_ID           = Integer.valueOf(82);
    public static final Integer FLAGS_LABEL_ID              = Integer.valueOf(85);
    /** ID of the standard, label-based member field: "Staff". */
    public static final Integer STAFF_LABEL_ID              = Integer.valueOf(83);
    public static final Integer ATTACHMENTS_LABEL_ID        = Integer.valueOf(88);
    /*
     * Fixed layout identifier of the "Spent (h)" field
     */
    public static final Integer SPENT_H_LABEL_ID            = Integer.valueOf(11);
    public static final Integer ACCRUED_H_LABEL_ID          = Integer.valueOf(18);
    public static final Integer ESTIMATED_H_LABEL_ID        = Integer.valueOf(10);
    public static final Integer DESCRIPTION_LABEL_ID        = Integer.valueOf(80);
    public static final Integer DESCRIPTION_FORMAT_ID       = Integer.valueOf(84);
    public static final Integer RELEASE_METHOD_LABEL_ID     = Integer.valueOf(33);
    public static final Integer NAME_LABEL_ID               = Integer.valueOf(3);
    public static final Integer BRANCH_ORIGINAL_ITEM_LABEL_ID = Integer.valueOf(34);
    public static final Integer BRANCH_MASTER_ITEM_LABEL_ID = Integer.valueOf(35);
    public static final Integer BRANCH_MERGE_CHAIN_LABEL_ID = Integer.valueOf(36);
    public static final Integer MERGE_INFORMATION_LABEL_ID  = Integer.valueOf(37);
    /*
     * Field id of the "Milestones (Optional)" field
     */
    @Deprecated
    public static final Integer MILESTONES_LABEL_ID         = Integer.valueOf(30);
    public static final Integer SUBSCRIBED_BY_LABEL_ID      = Integer.valueOf(20);

    /*
     * ACL labels are readonly
     */
    public static final Integer ACL_READ_ONLY = Integer.valueOf(8);

    public static final Integer ISSUE_ORDER_CHOICE_FIELD_INDEX = Integer.valueOf(8990);

    /**
     * Fields whose values are references rather than plain values.
     */
    public static final Set<Integer> REFERENCE_FIELD_IDS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
        TYPE_LABEL_ID, PARENT_LABEL_ID, TEMPLATE_LABEL_ID, PRIORITY_LABEL_ID, STATUS_LABEL_ID, NAME_LABEL_ID,
        ASSIGNED_TO_LABEL_ID, SUPERVISOR_LABEL_ID, FLAGS_LABEL_ID))
    );

    /**
     * Choice fields listed here keep the order of their options.
     */
    public static final Set<Integer> CHOICE_FIELD_INDEXES_THAT_MUST_RETAIN_ORDERING = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
        ISSUE_ORDER_CHOICE_FIELD_INDEX))
    );

    public static final String FIELD_HANDLER_RESOURCE = "itemFieldHandler";
    public static final String CURRENT_USER_RESOURCE  = "currentUser";
    public static final String ACL_UPDATE_OVERRIDE    = "aclUpdateOverride";

    /** Matches users */
    public static final Predicate UserPredicate = new Predicate() {
        @Override
        public boolean evaluate(Object object) {
            return (object instanceof UserDto);
        }
    };

    /** Matches roles */
    public static final Predicate RolePredicate = new Predicate() {
        @Override
        public boolean evaluate(Object object) {
            return (object instanceof RoleDto);
        }
    };

    /** Matches group artifacts */
    public static final Predicate GroupPredicate = new Predicate() {
        @Override
        public boolean evaluate(Object object) {
            return ((object instanceof ArtifactDto) && ((ArtifactDto)object).isA(18));
        }
    };

    /** Matches projects */
    public static final Predicate ProjectPredicate = new Predicate() {
        @Override
        public boolean evaluate(Object object) {
            return (object instanceof ProjectDto);
        }
    };

    /** Matches trackers */
    public static final Predicate TrackerPredicate = new Predicate() {
        @Override
        public boolean evaluate(Object object) {
            return (object instanceof TrackerDto);
        }
    };

    /** Matches tracker fields */
    public static final Predicate FieldPredicate = new Predicate() {
        @Override
        public boolean evaluate(Object object) {
            return (object instanceof TrackerLayoutLabelDto);
        }
    };

    /** Matches pseudo fields */
    public static final FilterPredicate<TrackerLayoutLabelDto> PseudoFieldPredicate = new FilterPredicate<TrackerLayoutLabelDto>() {
        @Override
        public boolean evaluate(Object object) {
            // The type check runs first, so the cast in apply only sees TrackerLayoutLabelDto
            // objects.
            return (FieldPredicate.evaluate(object) && apply((TrackerLayoutLabelDto)object));
        }

        @Override
        public boolean apply(TrackerLayoutLabelDto field) {
            return (field != null && TrackerLayoutLabelDto.pseudoFields.contains(field.getId()));
        }
    };

    /** Matches member fields */
    public static final FilterPredicate<TrackerLayoutLabelDto> MemberFieldPredicate = new FilterPredicate<TrackerLayoutLabelDto>() {
        @Override
        public boolean evaluate(Object object) {
            return (FieldPredicate.evaluate(object) && apply((TrackerLayoutLabelDto)object));
        }

        @Override
        public boolean apply(TrackerLayoutLabelDto field) {
            return (isMemberField(field));
        }
    };

    /** @return true if the provided field is a branch reference field. */
    public static boolean isBranchReferenceField(TrackerLayoutLabelDto field) {
    	// A null field is never a branch reference field.
    	if(field == null) {
    		return false;
    	}

    	if(TrackerItemFieldHandler.BRANCH_MASTER_ITEM_LABEL_ID.equals(field.getId()) ||
    		TrackerItemFieldHandler.BRANCH_ORIGINAL_ITEM_LABEL_ID.equals(field.getId()) ||
    		TrackerItemFieldHandler.BRANCH_MERGE_CHAIN_LABEL_ID.equals(field.getId())) {
    		return true;
    	}

    	return false;
    }

    /** Matches principals: users, roles, groups and member fields */
    public static final Predicate PrincipalPredicate = new Predicate() {
        @Override
        public boolean evaluate(Object object) {
            // Member fields count as principals, next to users, roles and groups.
            return UserPredicate.evaluate(object) || RolePredicate.evaluate(object) ||
                   GroupPredicate.evaluate(object) || MemberFieldPredicate.evaluate(object);
        }
    };

    public static final Predicate ChoiceOptionPredicate = new Predicate() {
        @Override
        public boolean evaluate(Object object) {
            return ((object instanceof TrackerChoiceOptionDto));
        }
    };

    protected static final int RESTORED_FLAG = -2147483648;

    /** Entity or transient object cache. */
    protected EntityCache entityCache;
    /**
     * Cache of tracker layouts with field choices
     */
    private Map<Integer, BasicLayoutDto> layoutCache = null;
    /**
     * Transition layouts per tracker id, keyed by the transition's from/to status pair.
     */
    private Map<Integer, Map<ReferenceDto, ReadOnlyLayoutDto>> transitionLayoutCache;
    /**
     * Cache of tracker choice options
     */
    private Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> choiceCache = null;
    /**
     * Cache of item staff
     */
    private Map<Integer, Map<Integer, Set<Integer>>> itemStaffCache = null;
    /** Temporary version specific item cache */
    private Map<Baseline, Map<Integer, Map<Integer, NamedDto>>> baselineItemCache = null;
    /** The item revisions. */
    private Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> itemRevisions = null;
    /** Item field history. */
    private Map<Integer, Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>>> itemFieldHistory = null;
    // association map used for restoring associations of a baselined item (baseline -> (item id -> (field id -> references)))
    private Map<Baseline, Map<Integer, Map<Integer, List<NamedDto>>>> baselineReferences;

    /**
     * Registered extensions are kept in one static list shared by all handlers; the list has no
     * duplicate check and no lock.
     */
    private static final List<Extension> extensions = new ArrayList<>();

    public static <E extends Extension> void addExtension(E extension) {
        extensions.add(extension);
    }

    public static class MemberFieldTypePredicate implements FilterPredicate<TrackerLayoutLabelDto> {

        private int memberType;

        public MemberFieldTypePredicate(int memberType) {
            this.memberType = memberType;
        }

        @Override
        public boolean evaluate(Object object) {
            // Only fields that already pass MemberFieldPredicate are checked against the type
            // mask.
            return (MemberFieldPredicate.evaluate(object) && apply((TrackerLayoutLabelDto)object));
        }

        @Override
        public boolean apply(TrackerLayoutLabelDto memberField) {
            Integer fieldType = memberField != null ? memberField.getMemberType() : null;
            // memberType is a bit mask: a field matches if it shares at least one bit with it. A
            // zero mask matches nothing.
            return (fieldType != null && (fieldType.intValue() & memberType) > 0);
        }
    };

    public class FieldAccessPredicate implements FilterPredicate<TrackerLayoutLabelDto> {

        private UserDto user;
        private TrackerLayoutDto tracker;
        private TrackerItemDto item;
        private int access;

        public FieldAccessPredicate(UserDto user, TrackerLayoutDto tracker, TrackerItemDto item, int access) {
            this.user = user;
            this.tracker = tracker;
            this.item = item;
            this.access = access;

            // When no item is given but the tracker is known, a blank item of that tracker is
            // built here.
            if (item == null && tracker != null && tracker.getTracker() != null) {
                item = new TrackerItemDto();
                item.setTracker(entityCache.getTracker(tracker.getTracker()));
            }
        }

        @Override
        public boolean evaluate(Object object) {
            return (FieldPredicate.evaluate(object) && apply((TrackerLayoutLabelDto)object));
        }

        @Override
        public boolean apply(TrackerLayoutLabelDto field) {
            // A non-positive access value always denies, without checking permissions.
            return (field != null && access > 0 && hasAccess(user, item, tracker, field, access));
        }
    };

    public static class FieldRestNamePredicate implements FilterPredicate<TrackerLayoutLabelDto> {

        private String name;

        public FieldRestNamePredicate(String name) {
            this.name = name;
        }

        @Override
        public boolean evaluate(Object object) {
            return (FieldPredicate.evaluate(object) && apply((TrackerLayoutLabelDto)object));
        }

        @Override
        public boolean apply(TrackerLayoutLabelDto field) {
            // A field matches on its REST name. Unmappable fields also match on the name derived
            // from their label, so both spellings find them.
            return (name != null && field != null && (name.equals(getRestFieldName(field)) ||
                                                      (TrackerLayoutLabelDto.notMapableFields.contains(field.getId()) && name.equals(toRestFieldName(field.getLabel())))));
        }
    }

    /** @return true if the field takes part in the comparison; name and description fields only if checkName is set */
    public static boolean doCheck(TrackerLayoutLabelDto field, boolean checkName) {
        // Type, Flags and Parent never take part; Name, Description and Description Format only
        // when checkName is set; any other field only when it has no formula.
        if (TrackerItemPropertyComparator.doCompare(field)) {
            switch (field.getId()) {
                case TrackerLayoutLabelDto.TYPE_LABEL_ID:     // Type
                case TrackerLayoutLabelDto.FLAGS_LABEL_ID:    // Flags
                case TrackerLayoutLabelDto.PARENT_LABEL_ID:    // Parent
                    return false;
                case TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID:    // Description
                case TrackerLayoutLabelDto.NAME_LABEL_ID:     // Name
                case TrackerLayoutLabelDto.DESCRIPTION_FORMAT_ID:    // Description Format
                    return checkName;
            }

            return (field.getFormula() == null);
        }
        return false;
    }

    public static boolean isImplicitAccessible(TrackerLayoutLabelDto field) {
        if (field != null && field.getId() != null) {
            // Type, Parent, Children and Attachments are accessible without a field permission
            // check.
            switch (field.getId()) {
                case TrackerLayoutLabelDto.TYPE_LABEL_ID:     // Type
                case TrackerLayoutLabelDto.PARENT_LABEL_ID:    // Parent
                case TrackerLayoutLabelDto.CHILDREN_LABEL_ID:    // Children
                case TrackerLayoutLabelDto.ATTACHMENTS_LABEL_ID:    // Attachments
                    return true;
            }
        }
        return false;
    }

    public static boolean isMemberField(TrackerLayoutLabelDto field) {
        // Modified By refers to a user but is not counted as a member field.
        return (field != null && !(MODIFIED_BY_LABEL_ID.equals(field.getId())) && field.isUserReferenceField());
    }

    public static String toRestFieldName(String label) {
        // Labels holding markup are reduced to their text first. If parsing fails, the raw label
        // is used and only a warning is logged.
        if ((label = StringUtils.trimToNull(label)) != null && (label.contains("<") || label.contains(">"))) {
            try {
                label = Jsoup.parse(label).text();
            } catch (Throwable e) {
                logger.warn("Jsoup.parse(" + label + ") failed", e);
            }
        }
        // The label becomes a camel-case identifier. Characters before the first valid identifier
        // start are dropped, and so are all characters that are neither identifier parts nor
        // whitespace. Whitespace makes the next kept character upper case. For example, " Story
        // Points (h)" becomes "storyPointsH", and a null or blank label gives "".
        final int length = StringUtils.length(label);
        boolean cptlze = false;
        final StringBuilder buf = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            char ch = label.charAt(i);
            // The first kept character is always lower case, whatever the label's case.
            if (buf.length() == 0) {
                if (Character.isJavaIdentifierStart(ch)) {
                    buf.append(Character.toLowerCase(ch));
                }
            } else if (Character.isJavaIdentifierPart(ch)) {
                if (cptlze) {
                    ch = Character.toUpperCase(ch);
                    cptlze = false;
                }
                buf.append(ch);
            } else if (Character.isWhitespace(ch)) {
                cptlze = true;
            }
        }
        return buf.toString();
    }

    /**
     * Translate the {@code TrackerLayoutLabel} field to REST-Api field name.
     * @param field field to get the name from
     * @return The REST-Api field name for the given field or {@code null} for non existing fields.
     */
    public static String getRestFieldName(TrackerLayoutLabelDto field) {
        String fieldName = null;
        if (field != null) {
            if (PRIORITY_LABEL_ID.equals(field.getId())) {
                fieldName = "priority";
            } else if (DESCRIPTION_FORMAT_ID.equals(field.getId())) {
                fieldName = "descFormat";
            } else if (ATTACHMENTS_LABEL_ID.equals(field.getId())) {
                fieldName = "comments"; // attachments are named "comments" in the REST API
            } else if (STAFF_LABEL_ID.equals(field.getId())) {
                fieldName = "staff";
            } else if (TrackerLayoutLabelDto.notMapableFields.contains(field.getId())) {
                fieldName = field.getProperty();
            } else {
                fieldName = toRestFieldName(field.getLabel());
            }
        }

        return fieldName;
    }

    /**
     * Find the {@code TrackerLayoutLabel} field by the REST-Api field name.
     *
     * @param tracker
     *         tracker layout to search in
     * @param name
     *         REST name of the requested field
     *
     * @return the requested field or {@code null} when not found
     */
    public static TrackerLayoutLabelDto getFieldByName(TrackerLayoutDto tracker, String name) {
        TrackerLayoutLabelDto field = null;
        if (tracker != null && StringUtils.isNotBlank(name)) {
        	// Lookup order: the translated label id first, then the field's plain name, and last
        	// the REST name derived from the label. The first match wins, so a name matching an id
        	// alias hides a field whose label gives the same REST name.
        	if((field = tracker.getField(TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(name))) == null &&
        			(field = tracker.findField(new NamedDto.NamePredicate(name))) == null) {
        		field = tracker.findField(new FieldRestNamePredicate(name));
        	}
        }
        return field;
    }

    public static TrackerItemFieldHandler getInstance() {
        return getInstance(EntityCache.getInstance(null));
    }

    public static TrackerItemFieldHandler getInstance(UserDto user) {
        return getInstance(EntityCache.getInstance(user));
    }

    public static TrackerItemFieldHandler getInstance(EntityCache entityCache) {
        // One handler per entity cache: the first call creates it and stores it under
        // FIELD_HANDLER_RESOURCE, and later calls share it with its layout and choice caches.
        TrackerItemFieldHandler fieldHandler = entityCache.getResource(FIELD_HANDLER_RESOURCE, TrackerItemFieldHandler.class);
        if (fieldHandler == null) {
            entityCache.addResource(FIELD_HANDLER_RESOURCE, fieldHandler = new TrackerItemFieldHandler(entityCache));
        }

        return fieldHandler;
    }

    public static TrackerItemFieldHandler getInstance(EntityCache entityCache, TrackerItemRevisionDto trackerItemRevision) {
        // The tracker is null when the revision or its item is missing; the check on the second
        // branch then accepts any submit time.
        final TrackerDto tracker = (trackerItemRevision != null && trackerItemRevision.getDto() != null ? trackerItemRevision.getDto().getTracker() : null);

        TrackerItemFieldHandler fieldHandler = null;
        // A revision inside a baseline with a creation time resolves fields as of that time. The
        // resolver is stored as this cache's handler, so later getInstance(EntityCache) calls in
        // the same cache see it too.
        if (trackerItemRevision != null && trackerItemRevision.getBaseline() != null &&
                     trackerItemRevision.getBaseline().getCreatedAt() != null) {
            entityCache.addResource(FIELD_HANDLER_RESOURCE, fieldHandler = HistoricItemFieldResolver.getInstance(entityCache, trackerItemRevision.getBaseline().getCreatedAt()));
        } else if (trackerItemRevision != null && trackerItemRevision.getVersion() != null && trackerItemRevision.getSubmittedAt() != null &&
                     (tracker == null || trackerItemRevision.getSubmittedAt().after(tracker.getCreatedAt()))) {
            entityCache.addResource(FIELD_HANDLER_RESOURCE, fieldHandler = HistoricItemFieldResolver.getInstance(entityCache, trackerItemRevision.getSubmittedAt()));
        } else if ((fieldHandler = hasInstance(entityCache)) == null || (fieldHandler instanceof HistoricItemFieldResolver)) {
            entityCache.addResource(FIELD_HANDLER_RESOURCE, fieldHandler = new TrackerItemFieldHandler(entityCache));
        }

        return fieldHandler;
    }

    public static TrackerItemFieldHandler setInstance(EntityCache entityCache, TrackerItemFieldHandler instance) {
        // Replaces the handler for this cache and returns the previous one, or null if there was
        // none or the stored value was of another type, so a caller can put it back afterwards.
        Object oldInstance = entityCache.addResource(FIELD_HANDLER_RESOURCE, instance);
        return (oldInstance instanceof TrackerItemFieldHandler ? (TrackerItemFieldHandler)oldInstance : null);
    }

    public static TrackerItemFieldHandler hasInstance(EntityCache entityCache) {
        return entityCache.getResource(FIELD_HANDLER_RESOURCE, TrackerItemFieldHandler.class);
    }

    protected TrackerItemFieldHandler(EntityCache entityCache) {
        this.entityCache = entityCache;
    }

    /** @return the user of the entity cache */
    public UserDto getUser() {
        return entityCache.getUser();
    }

    /** @return current {@code EntityCache} */
    public EntityCache getEntityCache() {
        return entityCache;
    }

    /** @return a current session user */
    public UserDto getSessionUser() {
        return entityCache.getSessionUser();
    }

    /** @param user sets a current scope user */
    public UserDto setCurrentUser(final UserDto user) {
        // A user without an id clears the scope user instead of storing it, so getCurrentUser then
        // falls back to the given user or the cache user.
        final Object previous = (user != null && user.getId() != null ? entityCache.addResource(CURRENT_USER_RESOURCE, user) : entityCache.removeResource(CURRENT_USER_RESOURCE));
        return (previous instanceof UserDto ? (UserDto)previous : null);
    }

    /** @return a current scope user */
    public UserDto getCurrentUser() {
        return entityCache.getResource(CURRENT_USER_RESOURCE, UserDto.class);
    }

    /** @return a current scope defined user, the provided, or the user of the entity cache */
    public UserDto getCurrentUser(UserDto user) {
        UserDto result = getCurrentUser();
        // Order of precedence: scope user, then the user passed in, then the user of the entity
        // cache.
        return (result != null ? result : (user != null ? user : getUser()));
    }

    /** @return a cached tracker layout */
    @Override
    public BasicLayoutDto getBasicLayout(Integer trackerId) {
        BasicLayoutDto layout = null;

        if (trackerId != null) {
            // The cache map is created on first use; when it was just created there is nothing to
            // look up, so the lookup is skipped.
            if (layoutCache == null) {
                layoutCache = new HashMap<>();
            } else {
                layout = layoutCache.get(trackerId);
            }
            // A null layout is cached as well, so a tracker with no layout is loaded only once;
            // containsKey tells a cached null apart from a tracker never asked for.
            if (layout == null && !layoutCache.containsKey(trackerId)) {
                layoutCache.put(trackerId, layout = loadBasicLayout(trackerId));
            }
        }

        return layout;
    }

    protected BasicLayoutDto loadBasicLayout(Integer trackerId) {
        return trackerLayoutDao.getBasicLayout(trackerId);
    }

    /** @return cached tracker layouts by the provided tracker ids */
    @Override
    public Map<Integer, BasicLayoutDto> getBasicLayouts(Collection<Integer> trackerIds) {
        // Null or empty input gives an empty map and loads nothing.
        Map<Integer, BasicLayoutDto> result = Collections.emptyMap();

        if (trackerIds != null && trackerIds.size() > 0) {
            // With an empty or new cache every requested id is missing, so the caller's collection
            // is passed on without copying.
            Collection<Integer> missing = trackerIds;

            if (layoutCache == null) {
                layoutCache = new HashMap<Integer, BasicLayoutDto>();
            } else if (layoutCache.size() > 0) {
                // Only ids not yet cached are loaded. The set copy keeps the caller's collection
                // unchanged by removeAll, and also drops duplicate ids.
                missing = new HashSet<Integer>(trackerIds);
                missing.removeAll(layoutCache.keySet());
            }

            if (missing.size() > 0) {
                layoutCache.putAll(loadBasicLayouts(missing));
            }

            // The result is a read-only view of the whole cache, so it can hold layouts of
            // trackers not asked for in this call, and it reflects later loads through this
            // handler.
            result = Collections.unmodifiableMap(layoutCache);
        }

        return result;
    }

    protected Map<Integer, BasicLayoutDto> loadBasicLayouts(Collection<Integer> trackerIds) {
        return trackerLayoutDao.getBasicLayouts(trackerIds);
    }

    /** @return the tracker layout at the given time */
    @Override
    public BasicLayoutDto getBasicLayoutAt(Integer trackerId, Date date) {
        return trackerLayoutDao.getBasicLayoutAt(trackerId, date);
    }

    /** @return the tracker layout in the given baseline */
    @Override
    public BasicLayoutDto getBasicLayoutInBaseline(Integer trackerId, Baseline baseline) {
        return trackerLayoutDao.getBasicLayoutInBaseline(trackerId, baseline);
    }

    @Override
    public BasicLayoutDto getBasicLayout(ArtifactRevision<TrackerDto> tracker) {
        return trackerLayoutDao.getBasicLayout(tracker);
    }

    public ReadOnlyLayoutDto getTrackerLayout(Integer trackerId) {
        return getStatusLayout(trackerId, (Integer)null);
    }

    public ReadOnlyLayoutDto getTrackerLayout(Integer trackerId, int permission) {
    	return (ReadOnlyLayoutDto)filterFields(getStatusLayout(trackerId, (Integer)null), (TrackerItemDto)null, permission, Predicates.not(PseudoFieldPredicate));
    }

    public ReadOnlyLayoutDto getStatusLayout(Integer trackerId, Integer statusId) {
		ReadOnlyLayoutDto result = null;
        BasicLayoutDto layout = getBasicLayout(trackerId);
        if (layout != null) {
           result = layout.getStatusLayout(statusId);
        }
        return result;
	}

    public ReadOnlyLayoutDto getStatusLayoutAt(Integer trackerId, Integer statusId, Date date) {
        ReadOnlyLayoutDto result = null;
        BasicLayoutDto layout = trackerLayoutDao.getBasicLayoutAt(trackerId, date);
        if (layout != null) {
            result = layout.getStatusLayout(statusId);
        }
        return result;
    }

    /**
     * Route item status layout to branch if required
     */
    public ReadOnlyLayoutDto getItemLayout(TrackerItemDto item) {
        ReadOnlyLayoutDto result = null;
        Integer trackerId, statusId;
        if ((item != null) && (item.getTracker()) != null &&
                ((trackerId=item.getTracker().getId()) != null)){
            // An item on a branch uses the branch tracker's layout instead of the layout of the
            // tracker it was created in.
            if ((item.getBranch() != null) && (item.getBranch().getId() != null)) {
                trackerId = item.getBranch().getId();
            }
            statusId = (item.getStatus() != null) ? item.getStatus().getId() : null;
            result = getStatusLayout(trackerId, statusId);
        }
        return result;
    }

    public TrackerLayoutLabelDto getTrackerField(TrackerLayoutDto tracker, Integer id) {
        TrackerLayoutLabelDto result = null;
        if (tracker != null && id != null) {
            result = tracker.getField(id);
            // A table cell id that has no field of its own falls back to its column's field,
            // wrapped under the cell's id so callers still see the cell id.
            if (result == null && TrackerLayoutLabelDto.isTableCell(id) &&
                    (result=tracker.getField(TrackerLayoutLabelDto.getTableColumnId(id))) != null) {
                TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
                field.setId(id);
                result = new LinkedLayoutLabelDto(field, result);
            }
        }
        return result;
    }

    public TrackerLayoutLabelDto getItemFieldByName(TrackerItemDto item, String fieldName) {
        TrackerLayoutLabelDto result = null;
        TrackerLayoutDto tracker = getItemLayout(item);
        if (tracker != null && fieldName != null) {
            result = tracker.getFieldByName(fieldName);
        }
        return result;
    }

    public TrackerLayoutLabelDto getItemFieldById(TrackerItemDto item, Integer id) {
        return getTrackerField(getItemLayout(item), id);
	}

    public Object getItemFieldValueByFieldName(TrackerItemDto item, String fieldName) {
        Object result = null;
        TrackerLayoutLabelDto field = getItemFieldByName(item, fieldName);
        if (field != null) {
            result = field.getValue(item);
        }
        return result;
    }

    /**
     * @return {@link ReadOnlyLayoutDto target status layout} merged
     * with {@link FieldUpdateOp selfUpdates} of all
     * {@link WorkflowActionDto workflow actions} installed on a
     * {@link WorkflowTransitionDto workflow transition}
     */
    public ReadOnlyLayoutDto getTransitionLayout(Integer trackerId, WorkflowTransitionDto transition) {
        ReadOnlyLayoutDto result = null;
        if (trackerId != null) {
            BasicLayoutDto tracker = getBasicLayout(trackerId);
            if (tracker != null) {
                if (transition != null) {
                    ReferenceDto<?> ref = new ReferenceDto<>(transition.getFromStatusId(), transition.getToStatusId());
                    Map<ReferenceDto, ReadOnlyLayoutDto> transitionLayouts = null;
                    if (transitionLayoutCache == null) {
                        transitionLayoutCache = new HashMap<Integer, java.util.Map<ReferenceDto,ReadOnlyLayoutDto>>();
                    } else {
                        transitionLayouts = transitionLayoutCache.get(trackerId);
                    }
                    if (transitionLayouts == null) {
                        transitionLayouts = new HashMap<ReferenceDto, ReadOnlyLayoutDto>();
                        transitionLayoutCache.put(trackerId, transitionLayouts);
                    }
                    // Results are cached per tracker and per from/to status pair, so later changes
                    // to the layout or to the workflow actions are not seen until the cache is
                    // rebuilt.
                    if ((result=transitionLayouts.get(ref)) == null) {
                        TrackerLayoutDto targetStatusLayout = tracker.getStatusLayout(transition.getToStatusId());
                        // A target layout without fields is still wrapped and cached, so an empty
                        // result is not computed again.
                        if (targetStatusLayout.getFields() != null) {
                            List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(targetStatusLayout.getFields().size());
                            TrackerLayoutDto originStatusLayout = null;
                            Map<Integer, TrackerLayoutLabelDto> selfUpdates = Collections.emptyMap();
                            // When the from and to status are the same, origin permissions are not
                            // merged, so only the target status permissions apply.
                            if (IdentifiableDto.compareInteger(transition.getFromStatusId(), transition.getToStatusId()) != 0) {
                                // the origin layout is only needed when the status changes
                                originStatusLayout = tracker.getStatusLayout(transition.getFromStatusId());
                            }
                            List<WorkflowActionDto> actions = WorkflowTransitionDaoImpl.getInstance().getTransitionActions(null, tracker.getTracker(), transition, true);
                            if (actions != null && actions.size() > 0) {
                                // merge selfUpdates from all actions
                                for (WorkflowActionDto action : actions) {
                                    if (action != null && "selfUpdates".equals(action.getName())) {
                                        Map<Integer, TrackerLayoutLabelDto> selfUpdateMap = PersistenceUtils.createLookupMap(action.getFieldUpdates());
                                        if (selfUpdateMap != null && selfUpdateMap.size() > 0) {
                                            // The shared empty map cannot be written to, so the
                                            // first non-empty lookup map replaces it rather than
                                            // being copied in.
                                            if (selfUpdates.isEmpty()) {
                                                selfUpdates = selfUpdateMap;
                                            } else {
                                                // After the first non-empty map is adopted, later
                                                // maps are merged into it, so with several
                                                // selfUpdates actions a field id that appears more
                                                // than once takes the value from the last action.
                                                selfUpdates.putAll(selfUpdateMap);
                                            }
                                        }
                                    }
                                }
                            }
                            for (TrackerLayoutLabelDto field : targetStatusLayout.getFields()) {
                                // Table columns need their own overlays. If only the table field
                                // were wrapped, read-only or merged permissions would not reach
                                // the individual columns.
                                if (field.isTable() && field.getCols() != null && field.getCols().intValue() > 0) {
                                    // we have to apply effects on the table columns as well
                                    List<TrackerLayoutLabelDto> tableCols = field.getTableColumns();
                                    if (tableCols != null && tableCols.size() > 0) {
                                        List<TrackerLayoutLabelDto> tableColOverlays = new ArrayList<TrackerLayoutLabelDto>(tableCols.size());
                                        for (TrackerLayoutLabelDto col : tableCols) {
                                            tableColOverlays.add(getTransitionField(col,
                                                    originStatusLayout != null ? originStatusLayout.getField(col.getId()) : null,
                                                            selfUpdates.get(col.getId()))
                                                        );
                                        }
                                        TrackerLayoutLabelDto tableColOverlay = new TrackerLayoutLabelDto();
                                        tableColOverlay.setTableColumns(Collections.unmodifiableList(tableColOverlays));
                                        // The columns overlay is linked over the original table
                                        // field before the table field itself gets its transition
                                        // overlay, so both layers apply.
                                        field = new LinkedLayoutLabelDto(tableColOverlay, field);
                                    }
                                }
                                fields.add(getTransitionField(field, originStatusLayout != null ? originStatusLayout.getField(field.getId()) : null, selfUpdates.get(field.getId())));
                            }
                            result = new ReadOnlyLayoutDto(tracker.getTracker(), fields, null);
                        } else {
                            result = new ReadOnlyLayoutDto(tracker.getTracker(), targetStatusLayout.getFields(), null);
                        }
                        transitionLayouts.put(ref, result);
                    }
                } else {
                    result = tracker.getStatusLayout(null);
                }
            }
        }
        return result;
    }

    public List<TrackerLayoutLabelDto> getMemberFields(Integer trackerId) {
        List<TrackerLayoutLabelDto> result = Collections.emptyList();
        TrackerLayoutDto tracker = getBasicLayout(trackerId);
        if (tracker != null) {
            result = (List<TrackerLayoutLabelDto>) CollectionUtils.select(tracker.getFields(), MemberFieldPredicate);
        }
        return result;
    }

    public List<TrackerLayoutLabelDto> getMemberFields(Integer trackerId, Integer statusId) {
        List<TrackerLayoutLabelDto> result = Collections.emptyList();
        // Without a current user, no access check is possible, so every member field of the
        // tracker layout is returned unfiltered.
        if (getUser() == null) {
            result = getMemberFields(trackerId);
        } else {
            final TrackerLayoutDto layout = getStatusLayout(trackerId, statusId);
            if (layout != null) {
                // placeholder item that only carries the tracker, for the access check
                final TrackerItemDto item = new TrackerItemDto();
                item.setTracker(entityCache.getTracker(trackerId));
                result = (List<TrackerLayoutLabelDto>) CollectionUtils.select(layout.getFields(), new Predicate() {
                    @Override
                    public boolean evaluate(Object object) {
                        // Access level 1 is read access, so only member fields the current user
                        // can read are returned.
                        return ((FilterPredicate) MemberFieldPredicate).evaluate(object) && hasAccess(item, layout, (TrackerLayoutLabelDto)object, 1);
                    }
                });
            }
        }
        return result;
    }

    protected TrackerLayoutLabelDto getTransitionField(TrackerLayoutLabelDto originalField,
            TrackerLayoutLabelDto originStatusField, TrackerLayoutLabelDto fieldUpdate) {
        TrackerLayoutLabelDto result = originalField;
        // A field update marks a field read-only when it sets the required flag, unless the field
        // is already required in the target status and the update is a clear operation.
        boolean readOnly = fieldUpdate != null && Boolean.TRUE.equals(fieldUpdate.getRequired()) &&
                (!Boolean.TRUE.equals(originalField.getRequired()) || !FieldUpdateOp.isClear(fieldUpdate));
        // An access control value of 0 means the field has no permission list of its own, so
        // read-only is applied by overlaying an access control of ACL_READ_ONLY instead of
        // rewriting permissions.
        if (originalField.getAccessCtrl() != null && originalField.getAccessCtrl().intValue() == 0) {
            if (readOnly) {
                TrackerLayoutLabelDto accessControlOverlay = new TrackerLayoutLabelDto();
                accessControlOverlay.setAccessCtrl(ACL_READ_ONLY);
                accessControlOverlay.setAttribute("aclUpdateOverride", Boolean.TRUE);
                result = new LinkedLayoutLabelDto(accessControlOverlay, originalField);
            }
        } else {
            Collection<? extends AccessPermissionDto> fromPermissions = originStatusField != null ? originStatusField.getAccessPermissions() : null;
            Collection<? extends AccessPermissionDto> toPermissions = originalField.getAccessPermissions();
            Collection<? extends AccessPermissionDto> permissions = null;
            boolean override = false;
            if (fromPermissions != null && fromPermissions.size() > 0) {
                // When the origin and target fields share the same permission collection it is
                // used once, so the merged list holds no duplicate entries.
                if (toPermissions != null && toPermissions.size() > 0 && toPermissions != fromPermissions) {
                    // if same, just use fromPermissions
                    List<AccessPermissionDto> fromTo = new ArrayList<AccessPermissionDto>(fromPermissions.size()+toPermissions.size());
                    fromTo.addAll(fromPermissions);
                    fromTo.addAll(toPermissions);
                    permissions = Collections.unmodifiableList(fromTo);
                } else {
                    permissions = fromPermissions;
                }
            } else if (toPermissions != null && toPermissions.size() > 0) {
                permissions = toPermissions;
            }
            if (permissions != null && permissions.size() > 0 && readOnly) {
                List<AccessPermissionDto> fixedAccessPermissions = new ArrayList<AccessPermissionDto>(permissions.size());
                for (AccessPermissionDto acl : permissions) {
                    // downgrade write access (2) to read access (1)
                    if (acl.hasAccess(2)) {
                        acl = new ReadOnlyAccessPermissionDto(acl.getRoleId(), acl.getFieldId(), 1);
                        override = true;
                    }
                    fixedAccessPermissions.add(acl);
                }
                if (override) {
                    permissions = Collections.unmodifiableList(fixedAccessPermissions);
                }
            }
            // An overlay is built only when the effective permissions differ from the field's own,
            // so an unchanged field is returned as it is.
            if (permissions != null && permissions != originalField.getAccessPermissions()) {
                TrackerLayoutLabelDto permissionOverlay = new TrackerLayoutLabelDto();
                permissionOverlay.setAccessPermissions(permissions);
                if (override) {
                    // flag that a field update enforced read-only restriction
                    permissionOverlay.setAttribute("aclUpdateOverride", Boolean.TRUE);
                }
                result = new LinkedLayoutLabelDto(permissionOverlay, originalField);
            }
        }
        return result;
    }

    public Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> getTrackersChoiceOptions(Set<Integer> trackerIds) {
        Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> result = Collections.emptyMap();
        Set<Integer> newTrackerIds = null;
        if (trackerIds != null && trackerIds.size() > 0) {
            if (choiceCache == null) {
                choiceCache = new HashMap<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>>(4);
                newTrackerIds = trackerIds;
            } else if (choiceCache.size() > 0) {
                newTrackerIds = new HashSet<Integer>(trackerIds);
                newTrackerIds.removeAll(choiceCache.keySet());
            } else {
                newTrackerIds = trackerIds;
            }
            if (newTrackerIds.size() > 0) {
                choiceCache.putAll(loadTrackersChoiceOptions(newTrackerIds));
            }
            // The returned view covers every cached tracker, not only the ones requested.
            result = Collections.unmodifiableMap(choiceCache);
        }
        return result;
    }

    protected Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> loadTrackersChoiceOptions(Set<Integer> trackerIds) {
        return trackerLayoutDao.getTrackersChoiceOptions(trackerIds);
    }

    /**
     * @return the choice options of the tracker per field id
     */
    public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getChoiceOptions(TrackerDto tracker) {
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> result = null;
        if (tracker != null && tracker.getId() != null) {
            if (choiceCache == null) {
                choiceCache = new HashMap<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>>(4);
            } else {
                // A tracker whose options are cached is served from the cache. A missing entry
                // triggers a load, and the loaded result is cached even when it is null.
                result = choiceCache.get(tracker.getId());
            }
            if (result == null) {
                choiceCache.put(tracker.getId(), result = loadChoiceOptions(tracker));
            }
        }
        return result != null ? result : Collections.EMPTY_MAP;
    }

    protected Map<Integer, Map<Object, TrackerChoiceOptionDto>> loadChoiceOptions(TrackerDto tracker) {
        return trackerLayoutDao.getTrackerChoiceOptions(tracker);
    }

    public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptionsAt(TrackerDto tracker, Date date) {
        return trackerLayoutDao.getTrackerChoiceOptionsAt(tracker, date);
    }

    public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptions(TrackerDto tracker, Integer fieldId) {
        return getFieldChoiceOptions(tracker, fieldId, null);
    }

    public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptions(TrackerDto tracker, Integer fieldId, final LocalString filterString) {
        Map<Object, TrackerChoiceOptionDto> result = null;
        if (fieldId != null) {
            result = getChoiceOptions(tracker).get(fieldId);
        }
        if (result != null && filterString != null && StringUtils.isNotBlank(filterString.toString())) {
            // Filtering returns a live view of the cached map, matching option names
            // case-insensitively as a substring.
            result = Maps.filterEntries(result, new com.google.common.base.Predicate<Map.Entry<Object,TrackerChoiceOptionDto>>() {
                @Override
                public boolean  apply(Map.Entry<Object, TrackerChoiceOptionDto> entry) {
                    return StringUtils.containsIgnoreCase(entry.getValue().getName(), filterString.toString());
                }
            });
        }
        return result != null ? result : Collections.EMPTY_MAP;
    }

    public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptions(TrackerDto tracker, TrackerLayoutLabelDto field) {
        Map<Object, TrackerChoiceOptionDto> result = null;
        if (field != null) {
            // Options attached to the field as an "options" attribute take precedence over the
            // tracker's cached options.
            Object optionsAttr = field.getAttribute("options");
            if (optionsAttr instanceof Map) {
                result = (Map<Object, TrackerChoiceOptionDto>)optionsAttr;
            } else {
                result = getFieldChoiceOptions(tracker, field.getId());
            }
        }
        return result != null ? result : Collections.EMPTY_MAP;
    }

    public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptionsAt(TrackerDto tracker, Integer fieldId, Date date) {
        return trackerLayoutDao.getFieldChoiceOptionsAt(tracker, fieldId, date);
    }

    public TrackerChoiceOptionDto getFieldChoiceOption(TrackerDto tracker, Integer fieldId, Object optionId) {
        TrackerChoiceOptionDto result = null;
        if (optionId != null) {
            result = getFieldChoiceOptions(tracker, fieldId).get(optionId);
        }
        return result;
    }

    public TrackerChoiceOptionDto resolveFieldChoiceOption(TrackerLayoutLabelDto field, String optionName) {
        TrackerChoiceOptionDto result = null;
        if (field != null && field.getId() != null && (optionName=StringUtils.trimToNull(optionName)) != null) {
            Map<Object, TrackerChoiceOptionDto> options = getFieldChoiceOptions(field.getTracker(), field);
            if (options != null && options.size() > 0) {
                try {
                    // Options are first looked up by numeric id. If that misses, the lookup falls
                    // back to the lower-cased name, so name keys are expected to be lower case.
                    result = options.get(Integer.valueOf(optionName));
                } catch (NumberFormatException e) {
                    // may not be an issue, may be a text value, but for faster check we used integer key
                }
                if (result == null) {
                    result = options.get(optionName.toLowerCase());
                }
            }
        }
        return result;
    }

    public TrackerChoiceOptionDto mapFieldChoiceOption(TrackerDto tracker, TrackerLayoutLabelDto field, TrackerChoiceOptionDto option) {
        TrackerChoiceOptionDto result = null;
        // option itself must not be null, because only field is checked.
        if (field != null && option.getId() != null && StringUtils.isNotBlank(option.getName())) {
            Map<Object, TrackerChoiceOptionDto> options = getFieldChoiceOptions(tracker, field);
            if (options != null && (result=options.get(option.getName().toLowerCase())) == null) {
                // no match by name, try the id
                result = options.get(option.getId());
            }
        }
        return result;
    }

    public Map<Integer, Map<Integer, Set<Integer>>> getItemsStaff(Map<Integer, Set<Integer>> newItemIdsPerTrackerId) {
        if (newItemIdsPerTrackerId != null && newItemIdsPerTrackerId.size() > 0) {
            // preload the object access permissions of all given trackers
            entityCache.getAclCache().getObjectAccessPermissions(newItemIdsPerTrackerId.keySet());
            if (itemStaffCache == null) {
                itemStaffCache = new HashMap<Integer, Map<Integer,Set<Integer>>>(64);
            }
            for (Map.Entry<Integer, Set<Integer>> entry : newItemIdsPerTrackerId.entrySet()) {
                Set<Integer> itemIds = entry.getValue();
                if (itemIds != null && itemIds.size() > 0) {
                    for (Integer itemId : itemIds) {
                        // The cache is keyed by item id alone, across trackers, and items already
                        // present are skipped, so the staff of an item is never reloaded.
                        if (!itemStaffCache.containsKey(itemId)) {
                            Map<Integer, Set<Integer>> staff = Collections.emptyMap();
                            List<AccessPermissionDto> permissions = entityCache.getAclCache().getObjectAccessPermissions(entry.getKey(), itemId);
                            if (permissions != null && permissions.size() > 0) {
                                staff = new HashMap<Integer, Set<Integer>>(permissions.size());
                                for (AccessPermissionDto acl : permissions) {
                                    if (acl != null && acl.getRoleId() != null && acl.getFieldId() != null) {
                                        Set<Integer> roleFields = staff.get(acl.getRoleId());
                                        if (roleFields == null) {
                                            staff.put(acl.getRoleId(), roleFields = new HashSet<Integer>(8));
                                        }
                                        roleFields.add(acl.getFieldId());
                                    }
                                }
                                // Each role's field set is made unmodifiable before the map is, so
                                // callers cannot change cached entries.
                                for (Map.Entry<Integer, Set<Integer>> staffEntry : staff.entrySet()) {
                                    staffEntry.setValue(Collections.unmodifiableSet(staffEntry.getValue()));
                                }
                                staff = Collections.unmodifiableMap(staff);
                            }
                            itemStaffCache.put(itemId, staff);
                        }
                    }
                }
            }
        }
        // The whole mutable cache is returned, and it may still be null when no ids were given and
        // nothing was loaded before.
        return itemStaffCache;
    }

    public Map<Integer, Set<Integer>> getItemStaff(TrackerItemDto item) {
        Map<Integer, Set<Integer>> result = null;
        if (item != null && item.getId() != null && item.getTracker() != null && item.getTracker().getId() != null) {
            // A cached empty map is not null, so it counts as a hit and no reload happens.
            if (itemStaffCache == null || (result=itemStaffCache.get(item.getId())) == null) {
                result = getItemsStaff(Collections.singletonMap(item.getTracker().getId(), Collections.singleton(item.getId()))).get(item.getId());
            }
        }
        return result != null ? result : Collections.EMPTY_MAP;
    }


    /**
     * Filters the given item staff (role ID to user IDs) down to the roles having 'view'
     * permission on the item's tracker and the users actually holding those roles in the
     * item's project.
     *
     * @param item
     * @param staff
     * @return /
     */
    public Map<Integer, Set<Integer>> checkItemStaff(TrackerItemDto item, Map<Integer, Set<Integer>> staff) {
        Map<Integer, Set<Integer>> result = Collections.emptyMap();

        if ((item != null) && (item.getTracker() != null) && (staff != null) && (staff.size() > 0)) {
            // Resolve standard, label-based member field as being a special field:
            TrackerLayoutLabelDto staffField = getTrackerField(getItemLayout(item), STAFF_LABEL_ID);

            // If there is a field with label ID 83 on the current tracker layout and its access
            // control applies, then (only) the members associated with the specific roles
            // being allowed to "View" the item are subject to be included in the resulting list of
            // members:
            if ((staffField != null) && (Integer.valueOf(0).equals(staffField.getAccessCtrl()) ||
                    ((staffField.getAccessPermissions() != null) && (staffField.getAccessPermissions().size() > 0)))) {
                Set<Integer> allowedRoleIds = entityCache.getAclCache().getRolesWithObjectPermission(
                        item.getTracker(), TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);

                if (allowedRoleIds != null && allowedRoleIds.size() > 0) {
                    result = new HashMap<Integer, Set<Integer>>(staff.size());
                    for (Map.Entry<Integer, Set<Integer>> role : staff.entrySet()) {
                        if (allowedRoleIds.contains(role.getKey()) && role.getValue() != null) {
                            // The role has "View" permission on the current tracker -- now check if the members
                            // designated within the current role are actual members of the project from which we
                            // got the staff object, and if yes, then add them to the list to return:
                            Set<Integer> userIds = new HashSet<Integer>(role.getValue().size());

                            for (Integer userId : role.getValue()) {
                                if (entityCache.getAclCache().isUserInRole(
                                        entityCache.getUser(userId), item.getProject().getId(), role.getKey())) {
                                    userIds.add(userId);
                                }
                            }
                            if (userIds.size() > 0) {
                                result.put(role.getKey(), userIds);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets the set of all users having the given role in the project of the given tracker
     * item -- either directly or indirectly.
     *
     * @param item /
     * @param role /
     * @return /
     */
    public Set<UserDto> getItemRoleMembers(TrackerItemDto item, RoleDto role, boolean onlyDirect) {
        List<UserDto> members = null;

        if ((item != null) && (role != null) && (role.getId() != null)) {
            // Check whether "individually assigned (special)" staff members exist for the current role:
            Set<Integer> memberIds = getItemStaff(item).get(role.getId());

            // Only a non-empty staff entry overrides; an empty set falls through to the
            // project-level lookup, the same as no entry.
            if (memberIds != null && memberIds.size() > 0) {
                members = entityCache.get(UserDto.class, memberIds);
            } else if (item.getProject() != null) {
                // The last argument is the inverse of onlyDirect, so indirect (e.g. group-derived)
                // role holders are included unless onlyDirect is set.
                members = userDao.findByProjectIdAndRoles(
                        getUser(), item.getProject().getId(),
                        PersistenceUtils.createSingleItemList(role),
                        !onlyDirect);
            }
        }
        // The empty result is immutable, so callers that remove from it
        // (filterUsersWithItemAccess) only work because that method skips empty sets.
        return ((members != null && members.size() > 0) ? new TreeSet<>(members) : Collections.emptySet());
    }

    /**
     * Groups holding the role in the item's project, but only when the item has no individually
     * assigned staff for that role; otherwise the result is empty, mirroring the precedence in
     * getItemRoleMembers.
     */
    public Set<ArtifactDto> getItemRoleGroups(TrackerItemDto item, RoleDto role) {
        Set<ArtifactDto> result = Collections.emptySet();

        if (item != null && item.getProject() != null && role != null && role.getId() != null) {
            // Step #1 -- groups are only looked up if no "individually assigned (special)" staff members
            // exist for the current role:
            Set<Integer> memberIds = getItemStaff(item).get(role.getId());
            if (memberIds == null || memberIds.isEmpty()) {
                // Step #2 -- check whether a group has been assigned to the searched role. Add it to the resulting set if so:
                Map<Integer, Set<ReferenceDto<?>>> projMembers = ProjectDaoImpl.getInstance().getProjectMembers(
                        item.getProject().getId(), role.getId(), new ReferenceDto<>(EntityCache.ARTIFACT_TYPE, null));
                Set<ReferenceDto<?>> groupRefs = projMembers.get(role.getId());

                if (groupRefs != null && groupRefs.size() > 0) {
                    // Resolution may drop references that cannot be loaded, which is why the size
                    // is checked again below.
                    entityCache.resolve(groupRefs, true);

                    if (groupRefs.size() > 0) {
                        result = new TreeSet<>();
                        for (ReferenceDto<?> groupRef : groupRefs) {
                            // The ARTIFACT_TYPE filter can still return artifacts that are not
                            // groups; only those passing GroupPredicate are kept.
                            if (GroupPredicate.evaluate(groupRef.getDto())) {
                                result.add((ArtifactDto)groupRef.getDto());
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only the group's memberships are resolved; a non-group artifact, or null, yields an
     * immutable empty set.
     */
    public Set<UserDto> getGroupMembers(UserDto user, ArtifactDto group) {
        List<UserDto> members = null;

        if (GroupPredicate.evaluate(group)) {
            members = userDao.findById(user, userDao.getGroupMemberships(group.getId(), true).keySet());
        }
        return ((members != null && members.size() > 0) ? new TreeSet<>(members) : Collections.emptySet());
    }


    /**
     * Process the given string containing either a single reference or a list of references
     * into a list of entities pointed to: either users, roles, or groups or even tracker
     * layout fields of type 'member field'
     *
     * @param user
     * @param refs
     * @return /
     */
    public List<? extends NamedDto> decodePrincipals(UserDto user, String refs) {
        List<NamedDto> result = Collections.emptyList();
        List<ReferenceDto<?>> memberRefs = decodeFieldReferences(null, refs);

        if (memberRefs != null && memberRefs.size() > 0) {
            result = new ArrayList<>(memberRefs.size());

            for (ReferenceDto<?> memberRef : memberRefs) {
                if (memberRef != null && memberRef.getId() != null) {
                    if (EntityCache.USER_TYPE.equals(memberRef.getTypeId())) {
                        // A user ID of -1 stands for the current user, resolved via
                        // getCurrentUser(user) instead of the cache.
                        UserDto member = (memberRef.getId() == -1 ? getCurrentUser(user) : getEntityCache().getUser(memberRef.getId()));

                        if (member != null) {
                            result.add(member);
                        }
                    } else if (EntityCache.ROLE_TYPE.equals(memberRef.getTypeId())) {
                        RoleDto role; // The role 'without' context:

                        if ((role = getEntityCache().getRole(memberRef.getId())) != null) {
                            result.add(role);
                        }
                    } else if (EntityCache.ARTIFACT_TYPE.equals(memberRef.getTypeId())) {
                        ArtifactDto group = getEntityCache().getArtifact(memberRef.getId());

                        if (GroupPredicate.evaluate(group)) {
                            result.add(group);
                        }
                    } else if (EntityCache.TRACKER_TYPE.equals(memberRef.getTypeId()) && (memberRef instanceof VersionReferenceDto)) {
                        VersionReferenceDto<?> tracker = (VersionReferenceDto<?>)memberRef;
                        TrackerLayoutLabelDto field = getBasicLayout(tracker.getId()).getField(tracker.getVersion());

                        if ((field != null) && isMemberField(field)) {
                            result.add(field);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Resolves the given member reference (tracker item member predicate) into the set
     * of users (class: {@link TreeSet}) actually referenced as members for the item.
     *
     * @param item Tracker item to resolve members for.
     * @param user Current user on behalf of the querying is done.
     * @param members Tracker item member predicate to resolve. The following types of
     * 	 {@link UserDto users}, {@link RoleDto roles}, {@link ArtifactDto groups} (see
     *   predicates {@link #UserPredicate},{@link #RolePredicate},{@link #GroupPredicate}),
     *   {@link String}s or {@link Collection}s of the previous.
     * @param onlyWithItemAccess TRUE to return not only the (active) users having
     *	 some role in the item's project (resolving from the given members) but also only
     * 	 those (active) users as members having 'view' permission on the item.
     * @return /
     */
    public Set<UserDto> resolveItemMembers(UserDto user, TrackerItemDto item,
            Object members, boolean onlyDirect, boolean onlyWithItemAccess) {
        // The dispatch order matters: a single user, role, group or member field is handled
        // directly, and only otherwise is a String decoded and a Collection expanded element by
        // element. Unsupported types yield an empty set.
        Set<UserDto> result = Collections.emptySet();

        if (UserPredicate.evaluate(members)) {
            // Wrapped in a new TreeSet so the access filter at the end can remove from it.
            result = new TreeSet<>(Collections.singleton((UserDto)members));
        } else if (RolePredicate.evaluate(members)) {
            result = getItemRoleMembers(item, (RoleDto)members, onlyDirect);
        } else if (GroupPredicate.evaluate(members)) {
            result = getGroupMembers(user, (ArtifactDto)members);
        } else if (((FilterPredicate)MemberFieldPredicate).evaluate(members)) {
            // A member field resolves to that field's current value on the item, which is fed back
            // into this method; a field whose value names itself would recurse.
            result = resolveItemMemberFieldUsers(user, item, ((TrackerLayoutLabelDto)members).getId(), (String)null, onlyDirect, onlyWithItemAccess);
        } else {
            if (members instanceof String) {
                members = decodePrincipals(user, (String)members);
            }
            if (members instanceof Collection<?>) {
                Collection<?> memberCollection = (Collection<?>)members;

                if (memberCollection.size() > 0) {
                    result = new TreeSet<>();

                    for (Object member : memberCollection) {
                        if (UserPredicate.evaluate(member)) {
                            result.add((UserDto)member);
                        } else if (RolePredicate.evaluate(member)) {
                            result.addAll(getItemRoleMembers(item, (RoleDto)member, onlyDirect));
                        } else if (GroupPredicate.evaluate(member)) {
                            result.addAll(getGroupMembers(user, (ArtifactDto)member));
                        } else if (((FilterPredicate)MemberFieldPredicate).evaluate(member)) {
                            result.addAll(resolveItemMemberFieldUsers(user, item, ((TrackerLayoutLabelDto)member).getId(),
                                    (String)null, onlyDirect, onlyWithItemAccess));
                        }
                    }
                }
            }
        }
        // The filter mutates the set in place. When the result is the immutable empty set this is
        // harmless because the filter skips empty sets.
        return onlyWithItemAccess ? filterUsersWithItemAccess(item, result) : result;
    }

    /**
     * Do the necessary ACL queries and return only those users, which are activated and
     * have 'view' permission on the item.
     *
     * @param item
     * @param users
     * @return /
     */
    public Set<UserDto> filterUsersWithItemAccess(TrackerItemDto item, Set<UserDto> users) {
        if ((item != null) && (users != null) && (users.size() > 0)) {
            for (Iterator<UserDto> it = users.iterator(); it.hasNext(); ) {
                UserDto user = it.next();

                if ((! user.isActivated()) || (! isReadable(user, item))) {
                    it.remove();
                }
            }
        }
        return users;
    }

    public Set<ArtifactDto> resolveItemGroups(UserDto user, TrackerItemDto item,
            Object members, boolean onlyWithItemAccess, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
        Set<ArtifactDto> result = Collections.emptySet();

        if (GroupPredicate.evaluate(members)) {
            result = new TreeSet<>(Collections.singleton((ArtifactDto)members));
        } else if (RolePredicate.evaluate(members)) {
            result = getItemRoleGroups(item, (RoleDto)members);
        } else if (((FilterPredicate)MemberFieldPredicate).evaluate(members)) {
            result = resolveItemMemberFieldGroups(user, item, ((TrackerLayoutLabelDto)members).getId(),
                    (String)null, onlyWithItemAccess, projRoleMembers);
        } else {
            if (members instanceof String) {
                members = decodePrincipals(user, (String)members);
            }

            if (members instanceof Collection<?>) {
                Collection<?> memberCollection = (Collection<?>)members;

                if (memberCollection.size() > 0) {
                    result = new TreeSet<>();

                    for (Object member : memberCollection) {
                        if (GroupPredicate.evaluate(member)) {
                            result.add((ArtifactDto)member);
                        } else if (RolePredicate.evaluate(member)) {
                            result.addAll(getItemRoleGroups(item, (RoleDto)member));
                        } else if (((FilterPredicate)MemberFieldPredicate).evaluate(member)) {
                            result.addAll(resolveItemMemberFieldGroups(user, item, ((TrackerLayoutLabelDto)member).getId(),
                                    (String)null, onlyWithItemAccess, projRoleMembers));
                        }
                    }
                }
            }
        }
        // projRoleMembers is passed through to the ACL cache so repeated permission lookups can
        // reuse project role memberships.
        return onlyWithItemAccess ? filterGroupsWithItemAccess(item, result, projRoleMembers) : result;
    }

    /**
     * Filters the set in place. If no group at all has 'view' on the tracker, every group is
     * removed instead of none.
     */
    public Set<ArtifactDto> filterGroupsWithItemAccess(TrackerItemDto item, Set<ArtifactDto> groups, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
        if (item != null && groups != null && groups.size() > 0) {
            // Get the set of group IDs having 'view' permission on the tracker:
            Set<Integer> allowedGroupIds = PersistenceUtils.grabIdSet(entityCache.getAclCache().getMembersWithObjectPermission(
                    item.getTracker(), new ReferenceDto<>(EntityCache.ARTIFACT_TYPE, null), projRoleMembers, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own));

            if (allowedGroupIds != null && allowedGroupIds.size() > 0) {
                // It is only the groups having 'view' permission (including the project-level permissions of course)
                // to be accepted as members, all others should be filtered out:
                for (Iterator<ArtifactDto> it = groups.iterator(); it.hasNext(); ) {
                    ArtifactDto group = it.next();

                    if (group == null || (! allowedGroupIds.contains(group.getId()))) {
                        it.remove();
                    }
                }
            } else {
                // No groups having 'view' permission on the tracker are found -- means no groups can
                // exist in the resulting set to return after all:
                groups.clear();
            }
        }
        return groups;
    }

    /**
     * Resolves the given member reference (tracker item member predicate) into the set
     * of user roles actually referenced as possible payload roles for the item.
     *
     * @param item Tracker item to resolve roles for.
     * @param user Current user on behalf of the querying is done.
     * @param members Tracker item member predicate to resolve: {@link RoleDto roles}
     *   (see predicate {@link #RolePredicate}), member fields,
     *   {@link String}s or {@link Collection}s of the previous.
     * @param onlyWithItemAccess TRUE to return only those roles having 'view'
     * 	 permission on the item's tracker.
     * @return /
     */
    public Set<RoleDto> resolveItemRoles(UserDto user, TrackerItemDto item,
            Object members, boolean onlyWithItemAccess) {
        Set<RoleDto> result = Collections.emptySet();

        if (RolePredicate.evaluate(members)) {
            result = new TreeSet<>(Collections.singleton((RoleDto)members));
        } else if (((FilterPredicate)MemberFieldPredicate).evaluate(members)) {
            result = resolveItemMemberFieldRoles(user, item, ((TrackerLayoutLabelDto)members).getId(), (String)null, onlyWithItemAccess);
        } else {
            if (members instanceof String) {
                members = decodePrincipals(user, (String)members);
            }
            if (members instanceof Collection<?>) {
                Collection<?> memberCollection = (Collection<?>)members;

                if (memberCollection.size() > 0) {
                    result = new TreeSet<>();

                    for (Object member : memberCollection) {
                        if (RolePredicate.evaluate(member)) {
                            result.add((RoleDto)member);
                        } else if (((FilterPredicate)MemberFieldPredicate).evaluate(member)) {
                            result.addAll(resolveItemMemberFieldRoles(user, item, ((TrackerLayoutLabelDto)member).getId(),
                                    (String)null, onlyWithItemAccess));
                        }
                    }
                }
            }
        }
        // As for users, the role filter mutates the result in place.
        return onlyWithItemAccess ? filterRolesWithItemAccess(item, result) : result;
    }

    /**
     * Filters the set in place. An empty allowed-role set clears all roles rather than skipping
     * the filter.
     */
    public Set<RoleDto> filterRolesWithItemAccess(TrackerItemDto item, Set<RoleDto> roles) {
        if ((item != null) && (roles != null) && (roles.size() > 0)) {
            // Figure out the set of role IDs having 'view' permission on the tracker:
            Set<Integer> allowedRoleIds = entityCache.getAclCache().getRolesWithObjectPermission(
                    item.getTracker(), TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);

            if (allowedRoleIds != null && allowedRoleIds.size() > 0) {
                // It is only the roles having 'view' permission on the tracker, which should be accepted as possible
                // payload roles of the item, all others should be filtered out:
                for (Iterator<RoleDto> it = roles.iterator(); it.hasNext(); ) {
                    RoleDto role = it.next();

                    if (role == null || (! allowedRoleIds.contains(role.getId()))) {
                        it.remove();
                    }
                }
            } else {
                // No roles having 'view' permission on the tracker are found -- means no roles can
                // exist in the resulting set to return after all:
                roles.clear();
            }
        }
        return roles;
    }

    /**
     * Returns the value itself if it is a member type the field accepts and, when requested, that
     * member can read the item; otherwise null. The numbers 2, 4 and 8 are the member-type flags
     * tested for users, groups and roles respectively.
     */
    public NamedDto checkItemMemberFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field,
            Object value, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers, boolean onlyWithItemAccess) {
        NamedDto result = null;

        if ((field != null) && field.isUserReferenceField()) {
            if (UserPredicate.evaluate(value)) {
                UserDto member = (UserDto)value;

                if (field.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_USER) &&
                        (! onlyWithItemAccess || (member.isActivated() && isReadable(member, item)))) {
                    result = member;
                }
            } else if (GroupPredicate.evaluate(value)) {
                ArtifactDto group = (ArtifactDto)value;

                if (field.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_GROUP) &&
                        (! onlyWithItemAccess || isReadable(group, item, projRoleMembers))) {
                    result = group;
                }
            } else if (RolePredicate.evaluate(value)) {
                RoleDto role = (RoleDto)value;

                if (field.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_ROLE) &&
                        (! onlyWithItemAccess || isReadable(role, item))) {
                    result = role;
                }
            }
        }
        return result;
    }

    /**
     * Check the given member field value(s) and return only those members, which the field
     * allows (and, if requested, which have 'view' permission on the item), or NULL.
     *
     * @param item
     * @param field
     * @param members
     * @param projRoleMembers
     * @param onlyWithItemAccess
     * @return /
     */
    public List<? extends NamedDto> checkItemMemberFieldValues(TrackerItemDto item, TrackerLayoutLabelDto field,
            Object members, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers, boolean onlyWithItemAccess) {
        // Null (not an empty list) is returned when the input is null or the field is not a member
        // field; an empty collection also leaves the result null.
        List<NamedDto> result = null;

        if ((item != null) && (field != null) && field.isUserReferenceField() && (members != null)) {
            NamedDto member = null;

            if (members instanceof String) {
                members = decodeFieldValue(field, (String)members);
            }

            if (members instanceof Collection<?>) {
                Collection<?> values = (Collection<?>)members;

                if (values.size() > 0) {
                    result = new ArrayList<>(values.size());

                    for (Object value : values) {
                        if ((member = checkItemMemberFieldValue(item, field, value, projRoleMembers, onlyWithItemAccess)) != null) {
                            result.add(member);
                        }
                    }
                }
            } else if ((member = checkItemMemberFieldValue(item, field, members, projRoleMembers, onlyWithItemAccess)) != null) {
                // A single accepted value gives an immutable one-element list.
                result = Collections.singletonList(member);
            }
        }
        return result;
    }

    /**
     * Resolves the members of the indicated tracker item field into the set of
     * actual users (object type: {@link UserDto}) expected to be the users as
     * members identified by the field's current value.
     *
     * @param item
     * @param fieldId
     * @param fieldName
     * @param onlyDirect
     * @param onlyWithItemAccess
     * @return /
     */
    public Set<UserDto> resolveItemMemberFieldUsers(UserDto user, TrackerItemDto item, Integer fieldId,
            String fieldName, boolean onlyDirect, boolean onlyWithItemAccess) {
        return resolveItemMembers(user, item, getItemFieldValueByFieldIdOrName(user, item, fieldId, fieldName),
                onlyDirect, onlyWithItemAccess);
    }

    public Set<UserDto> resolveItemMemberFieldUsers(UserDto user, TrackerItemDto item, String fieldName,
            boolean onlyDirect, boolean onlyWithItemAccess) {
        return resolveItemMembers(user, item, getItemFieldValueByFieldName(user, item, fieldName),
                onlyDirect, onlyWithItemAccess);
    }

    public Set<ArtifactDto> resolveItemMemberFieldGroups(UserDto user, TrackerItemDto item, Integer fieldId,
            String fieldName, boolean onlyWithItemAccess, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
        return resolveItemGroups(user, item, getItemFieldValueByFieldIdOrName(user, item, fieldId, fieldName),
                                 onlyWithItemAccess, projRoleMembers);
    }

    public Set<RoleDto> resolveItemMemberFieldRoles(UserDto user, TrackerItemDto item, Integer fieldId,
            String fieldName, boolean onlyWithItemAccess) {
        return resolveItemRoles(user, item, getItemFieldValueByFieldIdOrName(user, item, fieldId, fieldName), onlyWithItemAccess);
    }


    /**
     * Get the possible item roles of the given user on the given tracker item,
     * taking into account: The project-level roles of the user within the target
     * project and other (e.g. item-level) assignments on the item as well.
     *
     * @param user /
     * @param item /
     * @return IDs of those roles held by the given user which belong to the item
     * 	 either directly (item-level staff) or indirectly (project-level role).
     */
    public Set<Integer> getUserItemRoles(UserDto user, TrackerItemDto item) {
        Set<Integer> roles = Collections.emptySet();

        if ((item != null) && (item.getId() != null) && (item.getProject() != null)) {
            roles = entityCache.getAclCache().getUserProjectRoles(
                    user, item.getProject().getId());

            // Filter out the roles, which have no assigned user corresponding to the current user:
            if (roles != null && roles.size() > 0) {
                // Item staff narrows project roles: a role with a staff entry is kept only if the
                // user is listed there; roles without an entry stay as granted by the project.
                Map<Integer, Set<Integer>> special = getItemStaff(item);

                if (special != null && special.size() > 0) {
                    // The user's set of project-roles is still changeable:
                    roles = new HashSet<Integer>(roles);

                    for (Iterator<Integer> it = roles.iterator(); it.hasNext(); ) {
                        Integer role = it.next();
                        Set<Integer> members = special.get(role);

                        // An empty staff set for a role removes that role for every user, unlike
                        // getItemRoleMembers, which treats an empty set as absent.
                        if ((members != null) && (! members.contains(user.getId()))) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return roles;
    }  // getUserItemRoles()

    public Set<Integer> getUserItemRoles(TrackerItemDto item) {
        return getUserItemRoles(this.getUser(), item);
    } // getUserItemRoles()


    /**
     * Get access type constants of the given user on the given tracker item.
     *
     * @param user /
     * @param item /
     * @return via {@link #getUserItemRoles}.
     */
    public int getUserItemAccess(UserDto user, TrackerItemDto item) {
        int result = 0;

        if ((user != null) && (user.getId() != null) &&
                (item != null) && (item.getTracker() != null)) {
            if (item.getId() == null) {
                // No item ID -- means a virtual item (permission check from tracker):
                result = entityCache.getAclCache().getAccess(user, item.getTracker());
            } else {
                // Resolve project-roles of the user:
                Set<Integer> roles = getUserItemRoles(user, item);

                // Collect all access permissions available for the tracker associated with
                // the item (including access permissions came from an eventually present
                // project):
                if (roles != null && roles.size() > 0) {
                    // The null second argument requests the tracker's permissions without
                    // narrowing to a single role; project-inherited permissions are included.
                    Collection<? extends AccessPermissionDto> perms =
                            entityCache.getAclCache().getObjectAccessPermissions(
                                    item.getTracker().getId(), (Integer)null);

                    if ((perms != null) && (perms.size() > 0)) {
                        AccessPermissionDto granted = new AccessPermissionDto();

                        for (AccessPermissionDto perm : perms) {
                            Integer role;
                            int delta = perm.getAccess();

                            // Access bits accumulate as a union over all permission entries whose
                            // role the user holds; entries already fully covered by granted bits
                            // are skipped. Entries without a role ID never contribute.
                            if ((! granted.hasAccess(delta)) &&
                                    ((role = perm.getRoleId()) != null)) {
                                if (roles.contains(role)) {
                                    granted.grant(delta);
                                }
                            }
                        }
                        // Stays 0 when no held role matches, meaning no access at all.
                        result = granted.getAccess();
                    }
                }
            }
        }
        return result;
    }  // getUserItemAccess()

    public int getUserItemAccess(TrackerItemDto item) {
        return getUserItemAccess(this.getUser(), item);
    } // getUserItemAccess()


    public boolean checkUserItemPermission(TrackerItemDto item, TrackerPermission...permissions) {
        return checkUserItemPermission(
                getUser(), item, permissions);
    } // checkUserItemPermission()

    /**
     * Check if the given user has the permissions on the item indicated via the given
     * set of permissions.
     *
     * @param user /
     * @param item /
     * @param permissions The set of required permissions.
     * @return TRUE if the user has some access on the item and all of the given permissions.
     * @see #getUserItemAccess(UserDto,TrackerItemDto)
     */
    public boolean checkUserItemPermission(
            UserDto user, TrackerItemDto item, TrackerPermission...permissions) {
        if ((user != null) && (user.getId() != null) && (item != null) && (item.getTracker() != null)) {
            int access = getUserItemAccess(user, item);

            // Zero access fails the check even when no specific permissions are requested; with no
            // permissions, any non-zero access is enough.
            if (access != 0) {
                if (permissions != null && permissions.length > 0) {
                    for (TrackerPermission permission : permissions) {
                        // Null entries in the permission list are ignored rather than failing the
                        // check.
                        if ((permission != null) && (! permission.check(access))) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    } // checkUserItemPermission()


    public <T extends TrackerItemDto> List<T> filterItemsWhereUserHasPermission(
            UserDto user, Collection<T> items, TrackerPermission...permissions) {
        // The returned list is immutable when nothing is checked; note that an empty permission
        // array returns no items at all rather than all of them.
        List<T> result = Collections.emptyList();

        if ((user != null) && (user.getId() != null) && (items != null) && (items.size() > 0) &&
                (permissions != null) && (permissions.length > 0)) {
            result = new ArrayList<>(items.size());

            for (T item : items) {
                if (checkUserItemPermission(user, item, permissions)) {
                    result.add(item);
                }
            }
        }
        return result;
    }
    
    /**
     * Grab all item IDs from the given collection which the user has the specified permission.
     * 
     * @param user the user to check permissions for, must be non null
     * @param items the list of {@link TrackerItemDto} or itemIds
     * @param checked status map of permission checks per item, could be null
     * @param permissions one ore more permissions to check
     * @return collection non null item ID collection
     */
    public Set<Integer> grabItemIdsWhereUserHasPermission(UserDto user, Collection<?> items, Map<Integer, Boolean> checked, TrackerPermission... permissions) {
        // Any missing user, user ID, item or permission gives an empty, immutable set.
        Set<Integer> result = Collections.emptySet();

        if ((user != null) && (user.getId() != null) && (items != null) && (items.size() > 0) && (permissions != null) && (permissions.length > 0)) {
            Set<Integer> itemIds = new HashSet<Integer>(items.size());
            result = new HashSet<Integer>(items.size());

            for (Object item: items) {
                Integer id = PersistenceUtils.getId(item);
                if (id != null) {
                    // A result already cached in the checked map skips the permission check;
                    // cached denials are left out of the result.
                    Boolean check = (checked != null) ? checked.get(id) : null;

                    if (check == null) {
                        if (item instanceof ReferenceDto<?>) {
                            ReferenceDto<?> ref = (ReferenceDto<?>)item;
                            if (ref.getDto() instanceof IdentifiableDto) {
                                IdentifiableDto dto = (IdentifiableDto)ref.getDto();

                                // A reference is swapped for its DTO only when both carry the same
                                // identity, so the DTO's tracker can be used without a lookup.
                                if (IdentifiableDto.equals(ref, dto)) {
                                    item = dto;
                                }
                            }
                        }

                        if (item instanceof TrackerItemDto) {
                            TrackerItemDto trackerItem = (TrackerItemDto)item;
                            if (trackerItem.getId() != null) {
                                if (trackerItem.getTracker() != null) {
                                    if (checkUserItemPermission(user, trackerItem, permissions)) {
                                        result.add(id);
                                        if (checked != null) {
                                            checked.put(id, Boolean.TRUE);
                                        }
                                    } else if (checked != null) {
                                        checked.put(id, Boolean.FALSE);
                                    }
                                } else {
                                    // Items without a tracker are reloaded in one batch from the
                                    // entity cache before checking.
                                    itemIds.add(trackerItem.getId());
                                }
                            }
                        } else {
                            itemIds.add(id);
                        }						
                    } else if (check) {
                        result.add(id);
                    }					
                }
            }

            if (itemIds.size() > 0) {
                // Ensure entities are loaded by default
                for (TrackerItemDto trackerItem: entityCache.get(TrackerItemDto.class, EntityCache.TRACKER_ITEM_TYPE, itemIds)) {
                    // Whatever stays in itemIds after the loop could not be loaded and is recorded
                    // as denied.
                    itemIds.remove(trackerItem.getId());
                    if (checkUserItemPermission(user, trackerItem, permissions)) {
                        result.add(trackerItem.getId());
                        if (checked != null) {
                            checked.put(trackerItem.getId(), Boolean.TRUE);
                        }
                    } else if (checked != null) {
                        checked.put(trackerItem.getId(), Boolean.FALSE);
                    }
                }

                // Not found item IDs that has no access too
                if (checked != null) {
                    for (Integer itemId: itemIds) {
                        checked.put(itemId, Boolean.FALSE);
                    }
                }
            }
        }

        return(result);
    }

    /**
     * Read the change history of items.
     * 
     * @param itemIds selected tracker items
     * @return non null item revisions
     */
    public Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> getItemRevisionHistory(Set<Integer> itemIds) {
        if ((itemIds != null) && (itemIds.size() > 0)) {
            Set<Integer> missing = null;
            
            // Revisions are cached per item for the life of this handler; only IDs not already
            // cached are fetched.
            if ((itemRevisions != null) && (!itemRevisions.isEmpty())) {
                missing = new HashSet<Integer>(itemIds);
                missing.removeAll(itemRevisions.keySet());
            } else {
                itemRevisions = new HashMap<Integer, SortedMap<Integer,TrackerItemRevisionDto>>(Math.max(16, itemIds.size()));
                
                // The caller's set is used as is and not copied.
                missing = itemIds;
            }
                
            if (missing.size() > 0) {
                for (Map.Entry<Integer, SortedMap<Integer, TrackerItemRevisionDto>> delta: trackerItemHistoryDao.getChangeHistory(missing).entrySet()) {
                    SortedMap<Integer, TrackerItemRevisionDto> revisions = delta.getValue();

                    if ((revisions != null) && (revisions.size() > 0)) {
                        SortedMap<Integer, TrackerItemRevisionDto> resolved = new TreeMap<Integer, TrackerItemRevisionDto>();

                        for (TrackerItemRevisionDto revision: revisions.values()) {
                            // resolve revision submitter reference
                            UserDto submitter = entityCache.getUser(revision.getSubmitter());

                            // Set RW cloned submitter
                            if (submitter != null) {
                                revision = (TrackerItemRevisionDto)revision.clone();
                                revision.setSubmitter(submitter);
                            }

                            resolved.put(revision.getVersion(), revision);
                        }

                        // Item entries with no revisions are still cached as returned, so they are
                        // not fetched again.
                        revisions = Collections.unmodifiableSortedMap(resolved);
                    }

                    itemRevisions.put(delta.getKey(), revisions);
                }
            }
        }

        return((itemRevisions != null) ? itemRevisions : Collections.<Integer, SortedMap<Integer, TrackerItemRevisionDto>>emptyMap());
    }

    /**
     * Fetch the change history of one tracker item.
     * 
     * @param itemId selected tracker item ID
     * @return non null immutable revision history
     */
    public SortedMap<Integer, TrackerItemRevisionDto> getRevisionHistory(Integer itemId) {
        // A null item ID or an item with no history gives the shared empty revision constant.
        SortedMap<Integer, TrackerItemRevisionDto> result = (itemId != null) ? getItemRevisionHistory(Collections.singleton(itemId)).get(itemId) : null;

        return((result != null) ? result : TrackerItemHistoryDao.NO_REVISIONS);
    }

    /**
     * Fetch the historic version of one tracker item revision.
     * 
     * @param itemId selected tracker item ID
     * @param version revision version to look for
     * @return the fetched item revision
     */
    public TrackerItemRevisionDto getRevision(Integer itemId, Integer version) {
        TrackerItemRevisionDto result = null;

        if ((itemId != null) && (version != null)) {
            SortedMap<Integer, TrackerItemRevisionDto> revisions = getRevisionHistory(itemId);

            if (revisions != null) {
                result = revisions.get(version);
            }
        }

        return(result);
    }

    /**
     * Read the change history for each field of one tracker item.
     * 
     * @param itemId selected tracker item ID
     * @return non null field history
     */
    public Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>> getFieldChangeHistory(Integer itemId) {
        Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>> result = null;

        if (itemId != null) {
            // A newly created cache map means this item cannot be cached yet, so the lookup is
            // skipped.
            if (itemFieldHistory == null) {
                itemFieldHistory = new HashMap<Integer, Map<Integer,SortedMap<Integer,TrackerItemHistoryEntryDto>>>();
            } else {
                result = itemFieldHistory.get(itemId);
            }
            
            if (result == null) {
                SortedMap<Integer, TrackerItemRevisionDto> revisions = getRevisionHistory(itemId);

                if ((revisions != null) && (revisions.size() > 0)) {
                    result = new HashMap<Integer, SortedMap<Integer,TrackerItemHistoryEntryDto>>();
                    
                    for (TrackerItemRevisionDto revision: revisions.values()) {
                        if ((revision.getChanges() != null) && (revision.getChanges().size() > 0)) {
                            for (TrackerItemHistoryEntryDto change: revision.getChanges()) {
                                SortedMap<Integer, TrackerItemHistoryEntryDto> fieldHistory = result.get(change.getTypeId());
                                
                                if (fieldHistory == null) {
                                    result.put(change.getTypeId(), fieldHistory = new TreeMap<Integer, TrackerItemHistoryEntryDto>());
                                }
                                
                                // Per field, changes are ordered by version; a second change with
                                // the same version replaces the first.
                                fieldHistory.put(change.getVersion(), change);
                            }
                        }
                    }
                } else {
                    // Items with no revisions are cached as an empty map so history is not read
                    // again.
                    result = Collections.emptyMap();
                }
                
                itemFieldHistory.put(itemId, result);
            }
        }
        
        return((result != null) ? result : Collections.<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>>emptyMap());
    }
    
    /**
     * Fetch the fieldChanges of one tracker item.
     * 
     * @param field tracker field DTO to fetch
     * @param revisions tracker item revisions
     * @return non null field value list
     */
    public List<IdentifiableFieldValueDto> getFieldChanges(TrackerLayoutLabelDto field,  SortedMap<Integer, TrackerItemRevisionDto> revisions) {
        List<IdentifiableFieldValueDto> result = Collections.emptyList();
        
        if ((field != null) && (field.getId() != null) && (revisions != null) && (revisions.size() > 0)) {
            // Negative indexes mean the field is not a table column; the cell branch below then
            // never matches.
            int tableIndex = TrackerLayoutLabelDto.getTableIndex(field.getId());
            int columnIndex = TrackerLayoutLabelDto.getTableColumnIndex(field.getId());
            // Only the status field keeps every intermediate new value, so each status step can be
            // reported and not just the net change.
            List<String> statusHistory = STATUS_LABEL_ID.equals(field.getId()) ? new ArrayList<String>() : null;
            Map<Integer, TrackerItemHistoryEntryDto> colDiff = null;
            TrackerItemHistoryEntryDto diff = null;
                                                
            for (TrackerItemRevisionDto revision: revisions.values()) {
                if (revision != null) {
                    List<TrackerItemHistoryEntryDto> changes = revision.getChanges();					

                    if ((changes != null) && (changes.size() > 0)) {
                        for (TrackerItemHistoryEntryDto change: changes) {
                            if (change != null) {
                                Integer fieldId = (change.getField() != null) ? change.getField().getId() : change.getTypeId();

                                if ((fieldId != null) && (fieldId.equals(field.getId()))) {
                                    // One field change here
                                    //
                                    // Consolidate changes to be able to produce a new value based on old and new ones
                                    //
                                    // The last old value and the first new value along with the new value
                                    if (diff == null) {
                                        diff = new TrackerItemHistoryEntryDto();
                                        diff.setDto(revision.getDto());
                                        diff.setVersion(revision.getVersion());
                                        diff.setField(field);
                                        diff.setOldValue(change.getOldValue());
                                    }

                                    diff.setNewValue(change.getNewValue());
                                    if (statusHistory != null) statusHistory.add(change.getNewValue());
                                    // Only the first change of this field per revision is taken
                                    // into account.
                                    break;
                                } else if ((fieldId != null) && (tableIndex >= 0) && (TrackerLayoutLabelDto.getTableIndex(fieldId) == tableIndex)
                                            && (columnIndex >= 0) && (TrackerLayoutLabelDto.getTableColumnIndex(fieldId) == columnIndex)) {
                                    // One field cell change here
                                    //
                                    // Consolidate changes to be able to produce a new value based on old and new ones
                                    //
                                    // The last old value and the first new value along with the new value
                                    int rowIndex = TrackerLayoutLabelDto.getTableRowIndex(fieldId);
                                    
                                    // Once a cell change is seen, the plain field diff is dropped
                                    // and one diff is kept per row, sorted by row index.
                                    if (colDiff == null) {
                                        colDiff = new TreeMap<Integer, TrackerItemHistoryEntryDto>();
                                        diff = null;
                                    } else {
                                        diff = colDiff.get(rowIndex);
                                    }
                                    
                                    if (diff == null) {
                                        diff = new TrackerItemHistoryEntryDto();
                                        diff.setDto(revision.getDto());
                                        diff.setVersion(revision.getVersion());
                                        diff.setField(field);
                                        diff.setTypeId(fieldId);
                                        diff.setOldValue(change.getOldValue());
                                        colDiff.put(rowIndex, diff);
                                    }

                                    diff.setNewValue(change.getNewValue());									
                                }
                            }
                        }
                    }
                }
            }
            
            if (colDiff != null) {
                //
                // Decode table cell change. Filter out dummy({old/new}Value equal) changes.
                //
                result = new ArrayList<IdentifiableFieldValueDto>(colDiff.size());				
                
                for (Map.Entry<Integer, TrackerItemHistoryEntryDto> entry: colDiff.entrySet()) {
                    // Rows whose net old and new strings are equal are left out, e.g. a cell
                    // changed from "a" to "b" and back to "a".
                    if (((diff = entry.getValue()) != null) && (!StringUtils.equals(diff.getOldValue(), diff.getNewValue()))) {
                        result.add(new IdentifiableFieldValueDto(diff, diff.getTypeId(), diff.getNewValue(), Integer.valueOf(FieldUpdateOp.Set.ordinal())));
                    }
                }
                
                colDiff.clear();
            } else if ((diff != null) && (!StringUtils.equals(diff.getOldValue(), diff.getNewValue()))) {
                EntityCache cache = getEntityCache();
                // Deleted artifacts and attachments the user cannot see must still decode for
                // history; the earlier options are put back in the finally block.
                EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag, EntityCache.Option.DontCheckIssueAttachmentPermissions), true);

                try {
                    // decode historic field values, field value compare when they're not equals
                    Object newValue = decodeString(field, diff.getNewValue());

                    if (STATUS_LABEL_ID.equals(field.getId())) {
                        // Status picker change history
                        result = new ArrayList<IdentifiableFieldValueDto>(statusHistory.size());

                        for (String newStatus: statusHistory) {
                            Object status = decodeFieldValue(field, newStatus);

                            if (status instanceof TrackerChoiceOptionDto) {
                                result.add(new IdentifiableFieldValueDto(diff, field.getId(), (TrackerChoiceOptionDto)status, Integer.valueOf(FieldUpdateOp.Set.ordinal())));
                            }
                        }
                    } else if ((ATTACHMENTS_LABEL_ID.equals(field.getId())) || ((field.isUserReferenceField() || field.isChoiceField() || field.isLanguageField() || field.isCountryField())
                                                                                && (!field.isForeignKey()) && (Boolean.TRUE.equals(field.getMultipleSelection())))) {
                        // for reference fields more than one value indicates a change, so we can simply process the selection as a removal/addition.
                        //
                        // multi value list fields diff 
                        // remove first the any removed and then add the ones newly added

                        Object oldValue = decodeString(field, diff.getOldValue());;

                        @SuppressWarnings("unchecked")
                        List<Object> newValues = (newValue instanceof List<?>) ? (List<Object>)newValue : Collections.emptyList();
                        @SuppressWarnings("unchecked")
                        List<Object> oldValues = (oldValue instanceof List<?>) ? (List<Object>)oldValue : Collections.emptyList();
                        result = new ArrayList<IdentifiableFieldValueDto>(newValues.size() + oldValues.size());
                                        
                        if (oldValues.size() > 0) {
                            for (Object value: oldValues) {
                                // remove() also takes matched values out of newValues, so only
                                // added ones are left for the Add pass; a value with duplicates in
                                // the new list loses only one copy.
                                if ((value instanceof Comparable<?>) && (!newValues.remove(value))) {
                                    result.add(new IdentifiableFieldValueDto(diff, field.getId(), (Comparable<?>)value, Integer.valueOf(FieldUpdateOp.Remove.ordinal())));
                                }
                            }
                        }

                        if (newValues.size() > 0) {
                            for (Object value: newValues) {
                                if (value instanceof Comparable<?>) {
                                    result.add(new IdentifiableFieldValueDto(diff, field.getId(), (Comparable<?>)value, Integer.valueOf(FieldUpdateOp.Add.ordinal())));
                                }
                            }
                        }
                    } else {
                        // Scalar or singe value field update
                        result = PersistenceUtils.createSingleItemList(new IdentifiableFieldValueDto(diff, field.getId(), (Comparable<?>)newValue, Integer.valueOf(FieldUpdateOp.Set.ordinal())));
                    }
                } catch (Throwable ex) {
                    logger.error("Resolving " + diff + " failed", ex);
                } finally {
                    cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
                }
            }
        }

        return(result);
    }

    /**
     * Collect all field changes per field in a tracker.
     * 
     * @param tracker the tracker which the fields belongs to
     * @param fieldIds non null selected field IDs
     * @param revisions the item revisions
     * @return non null field value list
     */
    public Map<Integer, List<IdentifiableFieldValueDto>> getFieldChangesPerField(TrackerLayoutDto tracker, Set<Integer> fieldIds, SortedMap<Integer, TrackerItemRevisionDto> revisions) {
        Map<Integer, List<IdentifiableFieldValueDto>> result = Collections.emptyMap();

        // Any field change belonging that belongs the given fields
        if ((tracker != null) && (fieldIds != null) && (fieldIds.size() > 0)
                && (revisions != null) && (revisions.size() > 0)) {
            result = new HashMap<Integer, List<IdentifiableFieldValueDto>>(fieldIds.size());
            
            for (Integer fieldId: fieldIds) {
                TrackerLayoutLabelDto field = tracker.getField(fieldId);

                if (field != null) {
                    if (field.isTable()) {						
                        List<TrackerLayoutLabelDto> columns = field.getTableColumns();
                        
                        if ((columns != null) && (columns.size() > 0)) {
                            List<IdentifiableFieldValueDto> columnChanges = new ArrayList<IdentifiableFieldValueDto>(columns.size());
                            
                            for (TrackerLayoutLabelDto column: columns) {
                                List<IdentifiableFieldValueDto> changes = getFieldChanges(column, revisions);
                                
                                if ((changes != null) && (changes.size() > 0)) {
                                    // Add one change per table column
                                    columnChanges.add(new IdentifiableFieldValueDto(changes.get(0).getId(), column.getId(), (Comparable<?>)changes, Integer.valueOf(FieldUpdateOp.Set.ordinal())));
                                }
                            }
                            
                            if (columnChanges.size() > 0) {
                                result.put(fieldId, columnChanges);
                            }
                        }
                    } else {
                        List<IdentifiableFieldValueDto> changes = getFieldChanges(field, revisions);
    
                        if ((changes != null) && (changes.size() > 0)) {
                            result.put(fieldId, changes);
                        }
                    }
                }
            }
        }

        return(result);
    }
    
    /**
     * Collect the last change per field from the given changes.
     * 
     * @param changes selected field changes
     * @return non null field changes
     */
    public static <T extends TrackerItemHistoryEntryDto> Map<Integer, T> getChangePerField(Collection<T> changes) {
        Map<Integer, T> result = Collections.emptyMap();

        if ((changes != null) && (changes.size() > 0)) {
            result = new HashMap<Integer, T>(changes.size());
            
            for (T change: changes) {
                if (change != null) {
                    Integer fieldId = (change.getField() != null) ? change.getField().getId() : change.getTypeId();
                    
                    if (fieldId != null) {
                        // Collect the change, a later one replaces an earlier one
                        result.put(fieldId, change);
                    }
                }
            }
        }

        return(result);
    }
    
    /**
     * Collect all changes per field in all revisions.
     * 
     * @param revisions non null selected revision history
     * @return non null field changes
     */
    public static Map<Integer, List<TrackerItemHistoryEntryDto>> getChangesPerField(Collection<? extends TrackerItemRevisionDto> revisions) {
        Map<Integer, List<TrackerItemHistoryEntryDto>> result = Collections.emptyMap();

        if ((revisions != null) && (revisions.size() > 0)) {
            result = new TreeMap<Integer, List<TrackerItemHistoryEntryDto>>();
            
            for (TrackerItemRevisionDto revision: revisions) {
                if (revision != null) {
                    List<TrackerItemHistoryEntryDto> changes = revision.getChanges();					

                    if ((changes != null) && (changes.size() > 0)) {
                        // Collect the change(s)
                        for (TrackerItemHistoryEntryDto change: changes) {
                            if (change != null) {
                                Integer fieldId = (change.getField() != null) ? change.getField().getId() : change.getTypeId();
                                
                                if (fieldId != null) {
                                    List<TrackerItemHistoryEntryDto> fieldChanges = result.get(fieldId);
                                    
                                    if (fieldChanges == null) {
                                        // The map is sorted by field ID; each list keeps revision
                                        // order.
                                        result.put(fieldId, fieldChanges = new ArrayList<TrackerItemHistoryEntryDto>(revisions.size()));
                                    }
                                    
                                    fieldChanges.add(change);
                                }
                            }
                        }
                    }
                }
            }
        }

        return(result);
    }	

    /**
     * Mark the transient flag as restored.
     * 
     * @param item the current item to tag
     */
    protected static void setRestored(TrackerItemDto item) {
        // The top bit is kept only in memory to mark a rebuilt historic version; the other flag
        // bits are kept.
        item.setFlags(item.getFlags() | 0x80000000);
    }
    
    /**
     * Test if the transient flag has the restored flag set.
     * 
     * @param item selected tracker item version to test
     * @return true if the item restored
     */
    public static boolean isRestored(TrackerItemDto item) {
        // 0x80000000 as an int equals Integer.MIN_VALUE, so this holds only when the top bit is
        // set.
        return((item != null) && ((item.getFlags() & 0x80000000) == Integer.MIN_VALUE));
    }
    
    /**
     * Restore a field value of an item.
     * 
     * @param item the current item to modify
     * @param field the selected field to compute the new value
     * @param changes the tracked changes
     * @param decoder used to decode field value when not null
     * @param tableIndex table index of the field or -1
     * @param columnIndex table column index of the field or -1
     * @param rowIndex table row index of the field or -1
     * @return true if the value has been modified
     */
    protected boolean restoreFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field, SortedMap<Integer, TrackerItemHistoryEntryDto> changes, TrackerItemFieldHandler decoder, int tableIndex, int columnIndex, int rowIndex) {
        boolean result = false;

        if ((field != null) && (changes != null) && (changes.size() > 0)) {
            // decode field values
            String value = "null";
            
            // read the recent changes and extract the earliest change value
            // - change if is version is greater then selected one
            // - if the change is the latest one then from current value use the null historic marker, otherwise
            //   retrieve the old value from the next change recent version
            for (TrackerItemHistoryEntryDto change: changes.values()) {
                // Changes are walked in ascending version order. The first change with a version
                // at or after the item's version decides the value; if none does, the newest
                // change's new value is used. Example: changes at 3, 5 and 8 with item version 5
                // give the new value of 5, but item version 8 gives the "null" marker, so the
                // current value stays.
                int where = IdentifiableDto.compareInteger(change.getVersion(), item.getVersion());
                                    
                if (where > 0) {
                    // Current change occurred after ours
                    // Take the old value
                    value = change.getOldValue();
                } else if (change.getVersion().equals(changes.lastKey())) {
                    // This is the last change
                    value = "null";
                } else {
                    // Take the new value
                    value = change.getNewValue();
                }

                // A zero or positive result means the deciding change was found; later entries
                // have higher versions and cannot matter.
                if (where >= 0) {
                    // Since the collection is sorted by version idx we can stop search
                    break;
                }
            }

            // Compares references, not contents: only the "null" literal assigned above counts as
            // "keep current value", so a history value that merely reads "null" still gets
            // restored.
            if (value != "null") {
                if (decoder == null) {
                    decoder = this;
                }
                
                try {
                    // Table fields are restored only when both column and row are known; a table
                    // index with a missing column or row restores nothing and returns false.
                    if (tableIndex != -1) {
                        if ((columnIndex != -1) && (rowIndex != -1)) {
                            // Restore table cell 
                            item.setTableCell(tableIndex, rowIndex, columnIndex, value);
                            
                            // The raw cell string is stored first; decoded reference values then
                            // also go into the reference cell, and with a list each wrapper
                            // overwrites the same cell, so the last one stays.
                            Object decodedValues = decoder.decodeFieldValue(field, value);
                            
                            if (decodedValues != null) {
                                if (decodedValues instanceof List<?>) {
                                    List<?> valueList = (List<?>)decodedValues;
                                    for (Object currentValue : valueList) {
                                        if (currentValue instanceof TrackerItemReferenceWrapperDto) {
                                            item.setTableReferenceCell(tableIndex, rowIndex, columnIndex, (TrackerItemReferenceWrapperDto) currentValue);
                                        }
                                    }
                                } else if (decodedValues instanceof TrackerItemReferenceWrapperDto) {
                                    item.setTableReferenceCell(tableIndex, rowIndex, columnIndex, (TrackerItemReferenceWrapperDto) decodedValues);
                                }
                            }
                            
                            result = true;
                        }						
                    } else {
                        field.setValue(item, decoder.decodeFieldValue(field, value));
                        
                        result = true;
                    }
                } catch (Throwable ex) {
                    logger.warn("Restoring historic " + item + " field " + field + " value '" + value + "' failed", ex);
                    result = false;
                }
            }
        }

        return(result);
    }

    /**
     * Replace the choice options of a historic choice field value with the whole
     * options (id, name, icon, etc.) resolved by the given resolver.
     */
    protected void restoreFieldChoiceOptions(TrackerItemDto item, TrackerLayoutLabelDto field, HistoricItemFieldResolver resolver) {
        if ((item != null) && (field != null) && (field.isChoiceField())) {
            Object value = TrackerLayoutLabelDto.getValue(item, field.getId());

            if (value instanceof TrackerChoiceOptionDto) {
                TrackerChoiceOptionDto option = (TrackerChoiceOptionDto)value;
                // The resolver may return null, which then becomes the field value.
                option = resolver.getFieldChoiceOption(item.getTracker(), field.getId(), option.getId());

                TrackerLayoutLabelDto.setValue(item, field.getId(), option);
            } else if (value instanceof Collection<?>) {
                Collection<?> values = (Collection<?>)value;

                if (values.size() > 0) {
                    boolean replace = false;
                    List<NamedDto> checked = new ArrayList<NamedDto>(values.size());

                    for (Object elem: values) {
                        if (elem instanceof TrackerChoiceOptionDto) {
                            TrackerChoiceOptionDto option = (TrackerChoiceOptionDto)elem;
                            
                            if ((option = resolver.getFieldChoiceOption(item.getTracker(), field.getId(), option.getId())) != null) {
                                checked.add(option);
                            }

                            // A list is rewritten if any element was a choice option, even one
                            // that failed to resolve and was dropped; other named elements are
                            // kept in place.
                            replace = true;
                        } else if (elem instanceof NamedDto) {
                            checked.add((NamedDto)elem);
                        }
                    }

                    if (replace) {
                        TrackerLayoutLabelDto.setValue(item, field.getId(), checked.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(checked));
                    }
                }
            }
        }
    }

    /**
     * Restores an item to a specific version.
     * Sets the following properties for the returned item (clone): version, modifiedAt, modifier.
     *
     * This method restores the tracker item field values from the field change history.
     * All fields are restored when fieldIds is null, otherwise only the fields defined at fieldIds.
     *
     * @param item the tracker item
     * @param version the version to restore
     * @param fieldIds if {@code null} the method restores all fields, otherwise it restores only fields with the specified IDs
     * @param baseline if not null, restores the references of the item in this baseline
     *
     * @return the item itself if nothing was restored, otherwise a <b>clone</b> of the item with the restored values
     *
     * @see TrackerItemRowHandler#RESOLVE_NO_REFERENCES
     * @see TrackerItemRowHandler#RESOLVE_PERMISSION_REFS
     */
    public TrackerItemDto restore(TrackerItemDto item, Integer version, Collection<Integer> fieldIds, Baseline baseline) {
        // Restoring runs only for a baseline or a strictly older version; a version equal to or
        // newer than the item's own returns the item unchanged, apart from the baseline step
        // below.
        if (item != null && item.getId() != null && version != null && (baseline != null || version.compareTo(item.getVersion()) < 0)) {
            TrackerItemRevisionDto revision = getRevision(item.getId(), version);
            // With no stored revision for that version, the item keeps its current values and is
            // not cloned here.
            if (revision != null) {
                // clone the item
                item = item.clone();
                // The clone's references are made modifiable before any field is overwritten, so
                // restored values can be set on it.
                item.makeReferencesModifiable();

                // set basic props from the version
                item.setVersion(revision.getVersion());
                item.setModifiedAt(revision.getSubmittedAt());
                item.setModifier(revision.getSubmitter());

                // reset all reference so populate children later
                item.setChildren(null);

                // restore fields only if any are requested
                if (fieldIds == null || fieldIds.size() > 0) {
                    Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>> history = getFieldChangeHistory(item.getId());
                    // A baseline restores fields as of the baseline's creation time, not as of the
                    // revision's submit time.
                    Date date = (baseline != null ? baseline.getCreatedAt() : revision.getSubmittedAt());
                    HistoricItemFieldResolver historic = HistoricItemFieldResolver.getInstance(entityCache, date);

                    // start restore with the field 1, which is the parent tracker
                    TrackerDto tracker = item.getTracker();
                    TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(1);
                    // Field 1 is restored first because the tracker it yields decides which layout
                    // the remaining fields are read against.
                    if (restoreFieldValue(item, field, history.get(field.getId()), this, -1, -1, -1)) {
                        // preserve tracker ref
                        if (item.getTracker() != null && item.getTracker().getId() != null) {
                            tracker = item.getTracker();
                        } else {
                            // set the tracker ref back and use the current layout instead of the historic one
                            item.setTracker(tracker);
                            // A restored tracker ref without an id cannot locate a historic
                            // layout, so the current tracker and current layout are used instead.
                            historic = null;
                        }
                    }
                    // if date is before the tracker creation date, use the current layout
                    if (tracker != null && historic != null && date.before(tracker.getCreatedAt())) {
                        historic = null;
                    }
                    // restore the rest of the fields
                    TrackerLayoutDto layout = (historic != null ? historic : this).getBasicLayout(tracker.getId());
                    if (layout != null) {
                        Set<Integer> restored = Collections.emptySet();
                        if (historic != null) {
                            // restore tracker ref from the historic layout
                            item.setTracker(layout.getTracker());
                        }

                        if (history != null && history.size() > 0) {
                            if (fieldIds == null) {
                                // Replacing a null fieldIds with the history keys means only
                                // fields that ever changed are restored from history.
                                fieldIds = history.keySet();
                            }

                            restored = new HashSet<Integer>(fieldIds.size());
                            // restore field values for the history
                            for (Integer fieldId: fieldIds) {
                                // Field 1 (the tracker) was already handled above and is skipped
                                // here.
                                if (fieldId != null && fieldId > 1) {
                                    int colIdx = -1;
                                    int rowIdx = -1;
                                    int tblIdx = TrackerLayoutLabelDto.getTableIndex(fieldId);
                                    if (tblIdx != -1) {
                                /*
                                 * Item got changes in table - get the field and changes.
                                 */
                                        if ((colIdx = TrackerLayoutLabelDto.getTableColumnIndex(fieldId)) == -1
                                                || (rowIdx = TrackerLayoutLabelDto.getTableRowIndex(fieldId)) == -1) {
                                            continue;
                                        }
                                        // Table cells are looked up by their column definition,
                                        // while the row index is passed separately to
                                        // restoreFieldValue.
                                        field = layout.getField(TrackerLayoutLabelDto.getTableColumnId(tblIdx, colIdx));
                                    } else {
                                        field = layout.getField(fieldId);
                                    }
                                    if (restoreFieldValue(item, field, history.get(fieldId), (historic != null ? historic : this), tblIdx, colIdx, rowIdx)) {
                                        restored.add(fieldId);
                                    }
                                }
                            }
                        }
                        if (historic != null) {
                            // restore field choice options if not already set
                            for (TrackerLayoutLabelDto check: layout.getFields()) {
                                // Fields not restored from history still get their choice options
                                // from the historic layout, so option names match that point in
                                // time.
                                if (check != null && check.getId() != null && !restored.contains(check.getId())) {
                                    restoreFieldChoiceOptions(item, check, historic);
                                }
                            }
                        }
                    }
                }
                setRestored(item);
            }
        }
        // This step runs whenever a baseline is given, even if the revision lookup above found
        // nothing and the item was not cloned.
        if (baseline != null) {
            // create a new item from the restored revision item
            TrackerItemDto clonedItem = item.clone();
            clonedItem.makeReferencesModifiable();
            // item references have changed, delete all references and re-create those from baseline
            clonedItem.deleteReferences();

            // restore the baselined references, if needed
            if (fieldIds != TrackerItemRowHandler.RESOLVE_NO_REFERENCES && fieldIds != TrackerItemRowHandler.RESOLVE_PERMISSION_REFS) {
                // Preloading puts an empty map for items without references, so null here means
                // the item was not preloaded for this baseline.
                Map<Integer, List<NamedDto>> itemReferences = (baselineReferences != null && baselineReferences.get(baseline) != null && baselineReferences.get(baseline).get(item.getId()) != null ? baselineReferences.get(baseline).get(item.getId()) : null);
                if (itemReferences == null) {
                    // baseline references not loaded for the whole baseline, load for myself
                    // FIXME: lower level API :(
                    Map<Integer, Map<Integer, List<NamedDto>>> references = TrackerItemDaoImpl.getInstance().getItemBaselineReferences(getUser(), Collections.<Integer>singletonList(item.getId()), baseline);
                    if (references != null) {
                        itemReferences = references.get(item.getId());
                    }
                }
                // maybe we have more than one association linked to the same field
                if (itemReferences != null && !itemReferences.isEmpty()) {
                    // itemRef at the moment is filled with references in the format itemId:fieldId ={Reference1,Reference2,...}, however in case of tableFields the fieldId can be 1xx:xx because it is much more easier (time-wise) to search in the baseline for all fieldId regardless of their parent
                    // However, an item can have more than one table field linked to the same fieldID of a particular tracker item. For this reason we need to distinguish among the custom field ID to which belongs each reference.
                    // To do that we decode the custom field ID and extract the Association ID from it. Then we search the Association ID inside the itemRef map and we figure which of the tableField (fieldID) we have to use to put the reference

                    BasicLayoutDto layout = getBasicLayout(new ArtifactRevision<TrackerDto>(item.getTracker().getId(), null, baseline));
                    Map<Integer, Integer> associationToField = new HashMap<Integer, Integer>();
                    // build map of Association Id -> CustomField ID
                    Map<Integer, String> customFields = new HashMap<Integer, String>(clonedItem.getCustomFields());
                    // Deleted reference info is appended to the cell values with a comma, so
                    // associations that exist only in deleted references can still be mapped to
                    // their cell.
                    Map<Integer, String> deletedReferenceInfo = clonedItem.getDeletedCustomFieldReferenceInfo();
                    for (Map.Entry<Integer, String> currentDeletedReferenceInfo: deletedReferenceInfo.entrySet()) {
                        String fieldRefs = customFields.get(currentDeletedReferenceInfo.getKey());
                        if (fieldRefs != null) {
                            fieldRefs += "," + currentDeletedReferenceInfo.getValue();
                        } else {
                            fieldRefs = currentDeletedReferenceInfo.getValue();
                        }
                        customFields.put(currentDeletedReferenceInfo.getKey(), fieldRefs);
                    }
                    for (Map.Entry<Integer, String> customFieldValues: customFields.entrySet()) {
                        // Only table cells whose column refers to tracker items are scanned for
                        // association references.
                        if (TrackerLayoutLabelDto.isTableCell(TrackerLayoutLabelDto.getCustomFieldId(customFieldValues.getKey()))) {
                            TrackerLayoutLabelDto cell = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(customFieldValues.getKey()));
                            TrackerLayoutLabelDto customTable = layout.getField(TrackerLayoutLabelDto.getTableId(cell.getTableIndex()));
                            if (customTable != null) {
                                TrackerLayoutLabelDto column = customTable.getTableColumn(TrackerLayoutLabelDto.getTableColumnId(cell.getId()));
                                if (customFieldValues.getValue() != null && column != null && column.getReferenceType() != null && column.getReferenceType().intValue() == EntityCache.TRACKER_ITEM_TYPE.intValue()) {
                                    String[] values = customFieldValues.getValue().split(",");
                                    for (String value : values) {
                                        try {
                                            // A token that fails to decode is logged and skipped;
                                            // the remaining tokens of the cell are still
                                            // processed.
                                            ReferenceDto<?> decodedRefs = EntityReferenceResolver.getInstance().decodeInterwikiLink(value);
                                            if (decodedRefs instanceof AssociationVersionReferenceDto) {
                                                // If the same association id appears in more than
                                                // one cell, the cell scanned last wins.
                                                associationToField.put(((AssociationVersionReferenceDto) decodedRefs).getAssociationId(), customFieldValues.getKey());
                                            }
                                        } catch (Exception e) {
                                            logger.error(e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    TrackerLayoutLabelDto field;
                    for (Map.Entry<Integer, List<NamedDto>> referencesInCurrentField: itemReferences.entrySet()) {
                        field = layout.getField(referencesInCurrentField.getKey());
                        if (field != null && field.getId() != null) {
                            // Baseline references of table columns are keyed by column, not by
                            // cell, so the association map built above picks the exact cell for
                            // each reference.
                            if (field.isTableColumn()) {
                                for (NamedDto namedDto : referencesInCurrentField.getValue()) {
                                    if (namedDto instanceof TrackerItemReferenceWrapperDto) {
                                        Integer assocId = ((TrackerItemReferenceWrapperDto) namedDto)
                                                .getReferenceDataDto().getAssocId();
                                        Integer realCustomFieldIdx = associationToField.get(assocId);
                                        // References whose association maps to no cell, or that
                                        // are not readable, are dropped rather than placed on the
                                        // column.
                                        if (realCustomFieldIdx != null && isReadable((TrackerItemReferenceWrapperDto) namedDto)) {
                                            clonedItem.addCustomFieldReference(realCustomFieldIdx, (TrackerItemReferenceWrapperDto) namedDto);
                                        }
                                    }
                                }
                            } else {
                                for (NamedDto currentReference : referencesInCurrentField.getValue()) {
                                    addItemFieldValue(clonedItem, field.getId(), currentReference);
                                }
                            }
                        }
                    }
                }
            }
            // The returned item is always this fresh clone when a baseline is given, even if it
            // was already cloned above.
            item = clonedItem;
            setRestored(item);
        }
        return item;
    }

    /**
     * Restores an item to a specific <i>Revision</i> or <i>Baseline</i> version, restoring all references.
     *
     * @see #restore(TrackerItemDto, TrackerItemRevisionDto, boolean)
     *
     * @param item
     * @param revision
     * @return a <b>clone</b> of the item at the specified version, null if the version could not be restored
     */
    public TrackerItemDto restore(TrackerItemDto item, TrackerItemRevisionDto revision) {
        return restore(item, revision, false);
    }

    /**
     * Restores an item to a specific <i>Revision</i> or <i>Baseline</i> version.
     * The following properties in <b>this</b> {@link TrackerItemRevisionDto} will be set:
     * <ul>
     *   <li>{@link TrackerItemRevisionDto#setDto(TrackerItemDto)}</li>
     *   <li>{@link TrackerItemRevisionDto#setVersion(Integer)}</li>
     *   <li>{@link TrackerItemRevisionDto#setSubmittedAt(Date)}</li>
     *   <li>{@link TrackerItemRevisionDto#setSubmitter(UserDto)}</li>
     * </ul>
     *
     * @param item
     * @param revision
     * @param onlyPermissionReferences only restores the references needed for checking permission propagation. Useful when computing the permissions of large AggregatedBaselines for baseline diff
     * @return a <b>clone</b> of the item at the specified version, null if the version could not be restored
     */
    public TrackerItemDto restore(TrackerItemDto item, TrackerItemRevisionDto revision, boolean onlyPermissionReferences) {
 		if (item != null && revision != null && IdentifiableDto.equals(item, revision)) {
            Integer version = revision.getVersion();
            Baseline baseline = revision.getBaseline();
            // if version is baseline, get real revision
            if (baseline != null) {
                // A baseline stored on the revision takes precedence; the item's revision is the
                // one recorded in that baseline.
                version = baseline.getItemRevision(item.getId());
            } else if (artifactDao.isBaseline(version)) {
                baseline = artifactDao.getBaseline(version);
                if (baseline != null) {
                    version = baseline.getItemRevision(item.getId());
                }
            }
            // If the baseline holds no revision for the item, the item's current version is looked
            // up instead.
            TrackerItemRevisionDto found = getRevision(item.getId(), (version != null ? version : item.getVersion()));
            if (found != null) {
                revision.setSubmittedAt(found.getSubmittedAt());
                revision.setSubmitter(found.getSubmitter());
                // The baseline from the revision is passed, not the one resolved from a baseline
                // version number.
                revision.setDto(restore(item, version, (onlyPermissionReferences ? TrackerItemRowHandler.RESOLVE_PERMISSION_REFS : null), revision.getBaseline()));
                // The revision keeps the resolved version, which may be null when the baseline has
                // no revision for the item.
                revision.setVersion(version);

                // we MODIFY the revision although the restore method did not modify the original!
                return revision.getDto();
            }
        }
        // Also returned for a null item, a null revision, or an item and revision with different
        // ids.
        return null;
    }

    /**
     * Restores the provided {@code items} to all <i>Revision</i> or <i>Baseline</i> version.
     * Uses recent revision info (submittedAt and submitter) from the fetched version info.
     * @param items
     * @param revisions
     */
    public void restore(Collection<? extends TrackerItemDto> items, Collection<? extends TrackerItemRevisionDto> revisions) {
        restore(items, revisions, false);
    }

        /**
         * Restores the provided {@code items} to all <i>Revision</i> or <i>Baseline</i> version.
         * Uses recent revision info (submittedAt and submitter) from the fetched version info.
         * @param items
         * @param revisions
         * @param onlyPermissionReferences only restores the references needed for checking permission propagation. Useful when computing the permissions of large AggregatedBaselines for baseline diff
         */
    public void restore(Collection<? extends TrackerItemDto> items, Collection<? extends TrackerItemRevisionDto> revisions, boolean onlyPermissionReferences) {
        // Items are matched to revisions by id; a revision whose item is missing from the map gets
        // null from the single-item restore.
        Map<Integer, ? extends TrackerItemDto> itemMap = PersistenceUtils.createLookupMap(items);

        if (itemMap != null && itemMap.size() > 0 && revisions != null && revisions.size() > 0) {
            // preload the revision history of the items
            getItemRevisionHistory(itemMap.keySet());

            // collect all baselines to preload references for
            Map<Baseline, Set<Integer>> baselineItems = new HashMap<Baseline, Set<Integer>>();
            for (TrackerItemRevisionDto revision: revisions) {
                if (revision.getBaseline() != null) {
                    Set<Integer> currentBaselineItems = baselineItems.get(revision.getBaseline());
                    if (currentBaselineItems == null) {
                        baselineItems.put(revision.getBaseline(), (currentBaselineItems = new HashSet<Integer>()));
                    }
                    // Only revisions with a baseline are grouped here; plain revisions need no
                    // baseline references.
                    currentBaselineItems.add(revision.getId());
                }
            }

            // References are loaded once per baseline before the loop, so the single-item restore
            // finds them in baselineReferences instead of querying per item.
            preloadBaselineItemReferences2Level(baselineItems);

            for (TrackerItemRevisionDto revision: revisions) {
                if (revision != null) {
                    restore(itemMap.get(revision.getId()), revision, onlyPermissionReferences);
                }
            }
        }
    }

    /**
     * preload the references in the baselined items, in 2 levels (for item references)
     * @param baselineItems
     */
    public void preloadBaselineItemReferences2Level(Map<Baseline, Set<Integer>> baselineItems) {
        // The second pass loads references of the items referred to by the first-level items;
        // nothing deeper is loaded.
        Map<Baseline, Set<Integer>> firstLevel = preloadBaselineItemReferences(baselineItems);
        if (!firstLevel.isEmpty()) {
            // collect the referred items, for finding references
            preloadBaselineItemReferences(firstLevel);
        }
    }

	/**
	 * preload the baselined references for 1 level, referenced items should be grouped to a single set (for subject references)
	 * @param baselineItems
	 * @return the items referred by the loaded items, per baseline
	 */
	private Map<Baseline, Set<Integer>> preloadBaselineItemReferences(Map<Baseline, Set<Integer>> baselineItems) {
        Map<Baseline, Set<Integer>> referredItemReferences = new HashMap<Baseline, Set<Integer>>();

	    for (Map.Entry<Baseline, Set<Integer>> currentBaselineReferences: baselineItems.entrySet()) {
        	// preload set of baseline references for all items
            if (baselineReferences == null) {
                baselineReferences = new HashMap<Baseline, Map<Integer,Map<Integer,List<NamedDto>>>>();
            }
            // load baseline map for the baseline
            Map<Integer, Map<Integer, List<NamedDto>>> currentLoadedBaselineEntries = baselineReferences.get(currentBaselineReferences.getKey());
            if (currentLoadedBaselineEntries == null) {
                baselineReferences.put(currentBaselineReferences.getKey(), (currentLoadedBaselineEntries = new HashMap<Integer, Map<Integer,List<NamedDto>>>()));
            }

            // which items need to load baseline references?
        	Set<Integer> missing = new HashSet<Integer>();
        	for (Integer currentItemId: currentBaselineReferences.getValue()) {
        		// Items already cached for this baseline are not queried again.
        		if (!currentLoadedBaselineEntries.containsKey(currentItemId)) {
        			missing.add(currentItemId);
        		}
        	}
            // load
            if (!missing.isEmpty()) {
            	Map<Integer, Map<Integer, List<NamedDto>>> references = TrackerItemDaoImpl.getInstance().getItemBaselineReferences(getUser(), new ArrayList<Integer>(missing), currentBaselineReferences.getKey());

                // collect items referred by the referenced items
                Set<Integer> currentReferredItems = new HashSet<Integer>();
                // The DAO result is iterated without a null check.
                for (Map<Integer, List<NamedDto>> fieldReferences: references.values()) {
                    // collect create item references for the referred items
                    for (List<NamedDto> currentRefs: fieldReferences.values()) {
                        for (NamedDto currentRef: currentRefs) {
                            if (currentRef instanceof TrackerItemDto) {
                                currentReferredItems.add(currentRef.getId());
                            }
                        }
                    }
                }
                // remove already loaded items(may be circular references), we only need items that can be New
                currentReferredItems.removeAll(missing);
                if (!currentReferredItems.isEmpty()) {
                    referredItemReferences.put(currentBaselineReferences.getKey(), currentReferredItems);
                }

            	currentLoadedBaselineEntries.putAll(references);
            	// mark those without references
            	for (Integer currentItemId: missing) {
            		if (!currentLoadedBaselineEntries.containsKey(currentItemId)) {
            			// An empty map marks items that were queried but have no references, so
            			// later lookups do not treat them as unloaded.
            			currentLoadedBaselineEntries.put(currentItemId, new HashMap<Integer, List<NamedDto>>());
            		}
            	}
            }

	    }

	    return referredItemReferences;
	}

    /**
     * Gets the default value for a Tracker Field
     *
     * The data type (e.g TrackerItemDto, String, Integer, etc.) depends on the field type. For example a single-select field
     * will return a {@link TrackerChoiceOptionDto} or null.
     *
     * @see #decodeFieldValue(TrackerLayoutLabelDto, String)
     *
     * @param field
     *
     * @return
     */
    public Object getDefaultValue(TrackerLayoutLabelDto field) {
        // Decoding the default value goes through the same rules as any stored value, so an empty
        // default or the text "null" gives null.
        return (field != null ? decodeFieldValue(field, field.getDefaultValue()) : null);
    }

    /**
     * Decodes a Tracker Field value from a String into a usable object, if possible.
     *
     * The data type (e.g TrackerItemDto, String, Integer, etc.) depends on the field type. For example a single-select field
     * will return a {@link TrackerChoiceOptionDto} or null.
     *
     * @see #decodeFieldValue(TrackerLayoutLabelDto, String, boolean)
     * @see com.oblavel.codebeamer.persistence.dto.TrackerItemDto#getFieldValue(Integer)
     *
     * @param field
     * @param encoded
     *
     * @return
     */
    public Object decodeFieldValue(TrackerLayoutLabelDto field, String encoded) {
        return decodeFieldValue(field, encoded, false);
    }

    /**
     * Decodes a Tracker Field value from a String into a usable object, if possible.
     *
     * The data type (e.g TrackerItemDto, String, Integer, etc.) depends on the field type. For example a single-select field
     * will return a {@link TrackerChoiceOptionDto} or null.
     *
     * if the {@link TrackerLayoutLabelDto} is configured to be single select field, it returns the first choice
     * option value, otherwise (multi select) it returns the list of decoded values.
     *
     * @param field
     * @param encoded
     * @param allowMultipleValues whether to silently allow multiple values even if the specified {@link TrackerLayoutLabelDto} is configured to single select field
     *
     * @return
     */
    public Object decodeFieldValue(TrackerLayoutLabelDto field, String encoded, boolean allowMultipleValues) {
        Object value = null;
        // Blank values and the literal text "null" in any case decode to null.
        if (field != null && field.getId() != null && (encoded = StringUtils.trimToNull(encoded)) != null && !"null".equalsIgnoreCase(encoded)) {
            // decode field value
            if (field.isChoiceField() || fieldIsReference(field)) {
                // resolve to multichoice
                List<? extends NamedDto> choices = decodeChoiceValues(field, encoded);
                if (choices != null && choices.size() > 0) {
                    // Single-select foreign key fields yield only the first option unless
                    // allowMultipleValues is set; every other choice field yields the whole list.
                    if (field.isForeignKey() && !allowMultipleValues) {
                        value = choices.get(0);
                    } else {
                        value = choices;
                    }
                }
            } else {
                // resolve to basic field decoding
                try {
                    value = TrackerLayoutLabelDto.decodeString(getUser(), encoded, field.getInputType());
                } catch (Throwable ex) {
                    logger.warn("Could not decode field " + field + " value '" + encoded + "'", ex);
                }
            }
        }
        return value;
    }

    /**
     * Decodes tracker field choice or reference values from a String into a {@link List} of usable objects, if possible.
     *
     * <br/><b>NOTE</b>: table cells are resolved via {@link #getTrackerLayout(Integer)}, therefore
     *   the layout of <b>this</b> handler must always be set!
     *
     * @see #decodeChoiceValues(TrackerLayoutLabelDto, String, LocalString)
     *
     * @param field
     * @param encoded
     */
    public List<? extends NamedDto> decodeChoiceValues(TrackerLayoutLabelDto field, String encoded) {
        return decodeChoiceValues(field, encoded, null);
    }

    /**
     * Decodes tracker field choice or reference values from a String into a {@link List} of usable objects, if possible.
     *
     * <br/><b>NOTE</b>: table cells are resolved via {@link #getTrackerLayout(Integer)}, therefore
     *   the layout of <b>this</b> handler must always be set!
     *
     * @param field
     * @param encoded set of IDs or names divided by ',' or ';'
     * @param filter if not null, then only those values are returned whose name contains or whose id equals the filter string (case-insensitive)
     */
    public List<? extends NamedDto> decodeChoiceValues(TrackerLayoutLabelDto field, String encoded, LocalString filter) {
        List<NamedDto> result = null;
        if (field != null && field.isTableCell() && field.getTracker() != null) {
            // important to set the subtype of the field to the table-cell column, so we find the options correctly
            field = getTrackerLayout(field.getTracker().getId()).getField(TrackerLayoutLabelDto.getTableColumnId(field.getId()));
        }
        if (field != null && field.getId() != null && (field.isChoiceField() || fieldIsReference(field) || field.isTableColumn()) && (encoded = StringUtils.trimToNull(encoded)) != null && !"null".equalsIgnoreCase(encoded)) {
            result = new ArrayList<NamedDto>(4);
            // Both ',' and ';' separate values, and blank tokens are skipped.
            StringTokenizer parser = new StringTokenizer(encoded, ",;");
            String token;
            NamedDto option;
            while (parser.hasMoreTokens()) {
                if ((token = StringUtils.trimToNull(parser.nextToken())) != null) {
                    if (fieldIsReference(field)) {
                        // Reference fields resolve each token as a referable object; other fields
                        // resolve it as a choice option of the field.
                        option = resolveFieldValue(field.getId(), token);
                        if (option != null) {
                            result.add(option);
                        } else {
                            // Unresolvable tokens are logged and dropped, so the result can be
                            // shorter than the number of tokens.
                            logger.warn("Could not resolve field " + field + " value '" + token + "' to a ReferableDto");
                        }
                    } else {
                        option = resolveFieldChoiceOption(field, token);
                        if (option != null) {
                            result.add(option);
                        } else {
                            logger.warn("Could not resolve field " + field + " value '" + token + "' to a choice option");
                        }
                    }
                }
            }
        }

        // filter result by the filter string
        if (result != null && filter != null && StringUtils.isNotBlank(filter.toString())) {
            Iterator<? extends NamedDto> it = result.iterator();
            while (it.hasNext()) {
                NamedDto item = it.next();
                // An entry is kept if its name contains the filter or its id equals it, both
                // ignoring case.
                if (!StringUtils.containsIgnoreCase(item.getName(), filter.toString()) && !StringUtils.equalsIgnoreCase(item.getId().toString(), filter.toString())) {
                    it.remove();
                }
            }
        }
        return result;
    }

    public NamedDto resolveFieldValue(final Integer fieldId, final String interwikiId) {
        final ReferenceDto<?> decoded = decodeFieldReference(fieldId, interwikiId);
        NamedDto resolved = null;

        if (decoded != null) {
            if (decoded instanceof TrackerItemReferenceDto) {
                final TrackerItemReferenceDto referenceDto = (TrackerItemReferenceDto)decoded;
                final TrackerItemDto trackerItem = trackerItemManager.findById(getUser(), referenceDto.getId());
                final TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto(trackerItem);

                if (referenceDto.getAssociationId() != null) {
                    wrapper.getReferenceDataDto().setAssocId(referenceDto.getAssociationId());
                }

                // The association artifact is replaced by a clone before any further setter runs,
                // so the changes below land on a private copy.
                wrapper.getReferenceDataDto().setAssociactionArtifact(wrapper.getReferenceDataDto().getAssociationArtifact().clone());

                if (wrapper.getReferenceDataDto().getAssocId() != null) {
                    ArtifactDto artifact = ArtifactManager.getInstance().findById(getUser(), wrapper.getReferenceDataDto().getAssocId());

                    // Read-only artifacts are cloned before they are attached, so the wrapper can
                    // hold and change its own copy.
                    if (artifact instanceof ReadOnlyArtifactDto) {
                        artifact = artifact.clone();
                    }

                    wrapper.getReferenceDataDto().setAssociactionArtifact(artifact);
                }

                wrapper.getReferenceDataDto().setPropagatingSuspects(referenceDto.isPropagateSuspects());
                wrapper.getReferenceDataDto().setReverse(referenceDto.isReverseSuspect());
                wrapper.getReferenceDataDto().setBiDirectReference(referenceDto.isBidirectionalSuspect());
                wrapper.getReferenceDataDto().setPropagatingDependencies(referenceDto.isPropagateDependencies());

                if (referenceDto.getVersion() != null) {
                    wrapper.getReferenceDataDto().setRevision(referenceDto.getVersion());
                }

                resolved = wrapper;
            } else if (decoded instanceof AssociationVersionReferenceDto) {
                final AssociationVersionReferenceDto associationRef = (AssociationVersionReferenceDto)decoded;
                // Looks up the association as it was at the given version, not its current state.
                final AssociationDto<?, ?> association = AssociationDaoImpl.getInstance().findRevision(null, associationRef.getAssociationId(), associationRef.getAssociationVersion());

                if (association != null && association.getTo() != null) {
                    final Object associationTarget = association.getTo().getDto();
                    // The association target is cast to a tracker item, so a target of any other
                    // type throws ClassCastException here.
                    final TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto((TrackerItemDto)associationTarget);
                    wrapper.getReferenceDataDto().setAssocId(associationRef.getAssociationId());
                    wrapper.getReferenceDataDto().setAssociactionArtifact(association.getAttributes());
                    wrapper.getReferenceDataDto().setReferrerItemId(association.getFrom().getId());
                    // The revision stored on the wrapper is the item version from the reference,
                    // not the association version.
                    wrapper.getReferenceDataDto().setRevision(((AssociationVersionReferenceDto)decoded).getItemVersion());

                    resolved = wrapper;
                }
            } else if (EntityCache.USER_TYPE.equals(decoded.getTypeId()) && decoded.getId() != null && decoded.getId().intValue() == -1) {
                // user id -1 stands for the current user
                resolved = getCurrentUser(null);
            } else {
                // Any other decoded reference is looked up through the entity cache by its type
                // and id; a miss yields null.
                resolved = entityCache.get(decoded.getTypeId(), decoded.getId());
            }
        }

        return resolved;
    }

    /**
     * Decodes a comma or semicolon separated list of references and resolves them all in one batch
     * through the entity cache. References whose DTO is not a NamedDto after resolution are
     * dropped, and empty input yields an immutable empty list.
     */
    public List<NamedDto> resolveFieldValues(final Integer fieldId, final String interwikiIds) {
        List<NamedDto> resolved = Collections.emptyList();
        final List<ReferenceDto<?>> references = decodeFieldReferences(fieldId, interwikiIds);

        if (!references.isEmpty()) {
            entityCache.resolve(references, false);

            // Checked again because the resolve call may leave the list empty.
            if (!references.isEmpty()) {
                resolved = new ArrayList<NamedDto>(references.size());

                for (final ReferenceDto<?> reference : references) {
                    if (reference.getDto() instanceof NamedDto) {
                        resolved.add((NamedDto)reference.getDto());
                    }
                }
            }
        }

        return resolved;
    }

    /**
     * Without an explicit type id and with a field id that maps to no entity type, the value id is
     * taken as a choice option id of the item's tracker.
     */
    public NamedDto resolveItemFieldValue(final TrackerItemDto item, final Integer fieldId, Integer typeId, final Integer valueId) {
        NamedDto result = null;
        typeId = checkTypeId(typeId, fieldId);

        if (typeId == null) {
            result = getFieldChoiceOption(item.getTracker(), fieldId, valueId);
        } else {
            result = entityCache.get(typeId, valueId);
        }

        return result;
    }

    /**
     * Returns the value the field should have after applying op. When the item, field or op is
     * null, when op does not apply to the field, or when the op changes nothing, currentValue is
     * returned unchanged. String values are first decoded by field type, so operands can arrive
     * either as text or as typed objects.
     */
    public Object applyItemFieldValueOp(final TrackerItemDto item, final TrackerLayoutLabelDto field, final FieldUpdateOp op, Object currentValue, Object value, final String separator) throws ParseException {
        Object result = currentValue;

        if (item != null && field != null && op != null && op.apply(field)) {
            if (currentValue instanceof String) {
                currentValue = decodeString(field, (String)currentValue);
            }

            switch (op) {
            // set new value as is
            case Set:
                result = value;
                break;

            // clear value
            case Clear:
                result = null;
                break;

            // append/prepend new value to current one, joined by separator
            case Append:
            case Prepend:
                final String stringValue = value != null ? value.toString() : null;

                // A blank operand leaves the current value untouched.
                if (!StringUtils.isBlank(stringValue)) {
                    final String currentString = currentValue != null ? currentValue.toString() : null;

                    // With a blank current value the operand replaces it and no separator is
                    // added. For example, Append of "b" to "a" with "," gives "a,b", Prepend gives
                    // "b,a", and Append of "b" to "" gives "b".
                    if (StringUtils.isNotBlank(currentString)) {
                        final StringBuilder buf = new StringBuilder(currentString.length() + StringUtils.length(separator) + stringValue.length());

                        if (op == FieldUpdateOp.Prepend) {
                            buf.append(stringValue);

                            if (separator != null) {
                                buf.append(separator);
                            }
                        }

                        buf.append(currentString);

                        if (op == FieldUpdateOp.Append) {
                            if (separator != null) {
                                buf.append(separator);
                            }

                            buf.append(stringValue);
                        }

                        result =  buf.toString();
                    } else {
                        result = stringValue;
                    }
                }
                break;

            // increase/decrease value by new one
            case Increase:
            case Decrease:
                if (value instanceof String) {
                    value = decodeString(field, (String)value);
                }

                // A non-numeric operand, or a String that does not decode to a Number, leaves the
                // value unchanged.
                if (value != null && value instanceof Number) {
                    if (currentValue instanceof Number) {
                        final Number currentNumber = (Number)currentValue;
                        final Number numberValue = (Number)value;

                        // The arithmetic follows the type of the current value: a Long stays a
                        // Long, an Integer stays an Integer. A Double operand is truncated when
                        // applied to an integral value, so an Increase of 2 by 1.7 gives 3. Other
                        // Number types are left unchanged.
                        if (currentNumber instanceof Long) {
                            long longVal = currentNumber.longValue();
                            final long diffVal = numberValue.longValue();

                            // A zero difference keeps the current value object as it is.
                            if (diffVal != 0) {
                                if (op == FieldUpdateOp.Increase) {
                                    longVal += diffVal;
                                } else {
                                    longVal -= diffVal;
                                }

                                // Fields of input type 11 are clamped at zero. For example, 3
                                // decreased by 5 gives 0 instead of -2. The int and long sums can
                                // still overflow silently.
                                if (field.getInputType() == 11) {
                                    longVal = Math.max(0, longVal);
                                }

                                result = longVal;
                            }
                        } else if (currentValue instanceof Integer) {
                            int intVal = currentNumber.intValue();
                            final int diffInt = numberValue.intValue();

                            if (diffInt != 0) {
                                if (op == FieldUpdateOp.Increase) {
                                    intVal += diffInt;
                                } else {
                                    intVal -= diffInt;
                                }

                                if (field.getInputType() == 11) {
                                    intVal = Math.max(0, intVal);
                                }

                                result = intVal;
                            }
                        } else if (currentValue instanceof Double) {
                            double dblVal = currentNumber.doubleValue();
                            final double dblDiff = numberValue.doubleValue();

                            if (dblDiff != 0.0) {
                                if (op == FieldUpdateOp.Increase) {
                                    dblVal += dblDiff;
                                } else {
                                    dblVal -= dblDiff;
                                }

                                result = new Double(dblVal);
                            }
                        }
                    } else if (op == FieldUpdateOp.Increase) {
                        result = value;
                    }
                }
                break;

            // add new value to current one unless it contains the same value
            case Add:
                // pass on
            case Remove:
                // pass on
            // remove additional values from current one if it is not equals to new one
            case Retain:
                if (value instanceof String) {
                    value = decodeString(field, (String)value);
                }

                if (value != null) {
                    if (currentValue == null) {
                        // A null current value is treated as empty, so Add can start a new
                        // collection.
                        currentValue = Collections.emptyList();
                    }

                    if (currentValue instanceof Collection<?>) {
                        Collection<Object> collection = (Collection<Object>)currentValue;

                        // On an empty collection only Add can change anything, so Remove and
                        // Retain skip the work. The copy keeps the caller's collection unmodified.
                        if (!(collection.isEmpty() && op != FieldUpdateOp.Add)) {
                            collection = new LinkedList<Object>(collection);
                            boolean modified = false;

                            if (value instanceof Collection<?>) {
                                final Collection values = (Collection)value;

                                if (op == FieldUpdateOp.Retain) {
                                    // For member choice fields, matching goes through
                                    // isPrincipalInList with the item as context, not through
                                    // plain equals. The elements that are kept or removed are
                                    // decided per member.
                                    if (field.isMemberChoice()) {
                                        Iterator<Object> it = collection.iterator();
                                        Object elem;

                                        while (it.hasNext()) {
                                            elem = it.next();

                                            if (!(elem instanceof NamedDto && isPrincipalInList((NamedDto)elem, item, values, null))) {
                                                it.remove();
                                                modified = true;
                                            }
                                        }
                                    } else {
                                        // Wrapped tracker item references are unwrapped first, so
                                        // they compare equal to the plain items in the collection.
                                        modified = collection.retainAll(TrackerItemReferenceWrapperDto.unwrapCollection(values));
                                    }
                                } else if (op == FieldUpdateOp.Remove) {
                                    if (field.isMemberChoice()) {
                                        Iterator<Object> it = collection.iterator();
                                        Object elem;

                                        while (it.hasNext()) {
                                            elem = it.next();

                                            if (elem instanceof NamedDto && isPrincipalInList((NamedDto)elem, item, values, null)) {
                                                it.remove();
                                                modified = true;
                                            }
                                        }
                                    } else {
                                        modified = collection.removeAll(TrackerItemReferenceWrapperDto.unwrapCollection(values));
                                    }
                                } else if (values.size() > 0) {
                                    for (final Object object : values) {
                                        if (object != null) {
                                            switch (op) {
                                                case Add:
                                                    // The duplicate check runs on the unwrapped object,
                                                    // but the object is added as given, so a wrapper may
                                                    // be stored.
                                                    if (!collection.contains(TrackerItemReferenceWrapperDto.unwrap(object))) {
                                                        if (collection.add(object)) {
                                                            modified = true;
                                                        }
                                                    }
                                                    break;

                                                case Remove:
                                                    if (collection.remove(TrackerItemReferenceWrapperDto.unwrap(object))) {
                                                        modified = true;
                                                    }
                                                    break;

                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            } else if (value != null) {
                                switch (op) {
                                    case Add:
                                        if (!collection.contains(TrackerItemReferenceWrapperDto.unwrap(value))) {
                                            modified = collection.add(value);
                                        }
                                        break;

                                    case Remove:
                                        if (field.isMemberChoice() && value instanceof NamedDto) {
                                            final List<NamedDto> principals = Collections.singletonList((NamedDto)value);
                                            Iterator<Object> it = collection.iterator();
                                            Object elem;

                                            while (it.hasNext()) {
                                                elem = it.next();

                                                if (elem instanceof NamedDto && isPrincipalInList((NamedDto)elem, item, principals, null)) {
                                                    it.remove();
                                                    modified = true;
                                                }
                                            }
                                        } else {
                                            modified = collection.remove(TrackerItemReferenceWrapperDto.unwrap(value));
                                        }
                                        break;

                                    case Retain:
                                        if (field.isMemberChoice() && value instanceof NamedDto) {
                                            final List<NamedDto> principals = Collections.singletonList((NamedDto) value);
                                            Iterator<Object> it = collection.iterator();
                                            Object elem;

                                            while (it.hasNext()) {
                                                elem = it.next();

                                                if (!(elem instanceof NamedDto && isPrincipalInList((NamedDto)elem, item, principals, null))) {
                                                    it.remove();
                                                    modified = true;
                                                }
                                            }
                                        } else if (collection.contains(TrackerItemReferenceWrapperDto.unwrap(value))) {
                                            if (collection.size() > 1) {
                                                collection.clear();
                                                collection.add(value);
                                                modified = true;
                                            }
                                        } else if (collection.size() > 0) {
                                            collection.clear();
                                            modified = true;
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }

                            if (modified) {
                                // An emptied collection becomes null. Collections with several
                                // elements are sorted, so their elements must be mutually
                                // Comparable or sorting throws ClassCastException.
                                if (collection.isEmpty()) {
                                    result = null;
                                } else {
                                    if (collection.size() > 1) {
                                        Collections.sort((List) collection);
                                    }

                                    result = collection;
                                }
                            }
                        }
                    }
                }
                break;

            default:
                break;
            }
        }

        return result;
    }

    /**
     * Reads the field's current value from the item, applies the op, and writes the result back
     * through setItemFieldValue, including a null result.
     */
    public void applyItemFieldValueOp(final TrackerItemDto item, final TrackerLayoutDto layout, final TrackerLayoutLabelDto field, final FieldUpdateOp op, final Object value, final String separator) throws Exception {
        if (item != null && field != null && op != null && op.apply(field)) {
            final Object oldValue = field.getValue(item);
            final Object newValue = applyItemFieldValueOp(item, field, op, oldValue, value, separator);

            setItemFieldValue(null, item, layout, field, newValue);
        }
    }

    public List<IdentifiableFieldValueDto> collectItemChoiceValues(final TrackerItemDto item) {
        List<IdentifiableFieldValueDto> result = Collections.emptyList();

        if (item != null) {
            result = new TrackerItemFieldValueCollector(this).add(item).getFieldValues();
        }

        return result;
    }

    /**
     * Only fills in a missing typeId: user reference fields map to users, 78 and 79 to tracker
     * items, 88 to artifacts, and any other field stays null. A given typeId is returned
     * unchanged.
     */
    public static Integer checkTypeId(Integer typeId, final Integer fieldId) {
        if (typeId == null && fieldId != null) {
            if (TrackerLayoutLabelDto.isUserReferenceField(fieldId.intValue())) {
                typeId = EntityCache.USER_TYPE;
            } else {
                switch (fieldId) {
                    case TrackerLayoutLabelDto.REFERERS_LABEL_ID:
                    case TrackerLayoutLabelDto.CHILDREN_LABEL_ID:
                        typeId = EntityCache.TRACKER_ITEM_TYPE;
                        break;

                    case TrackerLayoutLabelDto.ATTACHMENTS_LABEL_ID:
                        typeId = EntityCache.ARTIFACT_TYPE;
                        break;

                    default:
                        break;
                }
            }
        }

        return typeId;
    }

    public static boolean fieldIsReference(final TrackerLayoutLabelDto field) {
        return field != null && (field.isUserReferenceField() || field.getInputType() == 7);
    }

    /**
     * An interwiki link is tried first. Otherwise a bare number is accepted for fields that have
     * an entity type, and Integer.decode also accepts hex forms such as "0x1F". Text that is not a
     * number yields null.
     */
    public static ReferenceDto<?> decodeFieldReference(final Integer fieldId, String ref) {
        ReferenceDto decoded = entityReferenceResolver.decodeInterwikiLink(ref);

        if (decoded == null && (ref = StringUtils.trimToNull(ref)) != null) {
            final Integer typeId = checkTypeId(null, fieldId);

            if (typeId != null) {
                try {
                    decoded = new ReferenceDto<>(typeId, Integer.decode(ref));
                } catch (NumberFormatException e) {
                    /* ignore */
                }
            }
        }

        return decoded;
    }

    /**
     * Tokens that cannot be decoded are skipped silently. The returned list is an immutable empty
     * list until the first reference is found.
     */
    public static List<ReferenceDto<?>> decodeFieldReferences(final Integer fieldId, String refs) {
        List<ReferenceDto<?>> decoded = Collections.emptyList();

        if ((refs = StringUtils.trimToNull(refs)) != null) {
            final StringTokenizer parser = new StringTokenizer(refs, ",;");

            while (parser.hasMoreTokens()) {
                final ReferenceDto<?> reference = decodeFieldReference(fieldId, parser.nextToken());

                if (reference != null) {
                    if (decoded.isEmpty()) {
                        decoded = new ArrayList<ReferenceDto<?>>();
                    }

                    decoded.add(reference);
                }
            }
        }

        return decoded;
    }

    public static void clearChoiceList(final List<? extends NamedDto> choiceList) {
        if (choiceList != null) {
            choiceList.clear();
        }
    }

    public static void clearPredefinedChoices(final TrackerItemDto item) {
        if (item != null) {
            item.setAssignedTo(null);
            item.setSupervisors(null);
            item.setCategories(null);
            item.setMilestones(null);
            item.setSubjects(null);
            item.setTeams(null);
            item.setPlatforms(null);
            item.setResolutions(null);
            item.setSeverities(null);
            item.setVersions(null);
            item.setReleaseMethod(null);
            item.setBranchOriginalItem(null);
            item.setBranchMasterItem(null);
            item.setBranchMergeChain(null);
            item.setMergeInformation(null);
        }
    }

    public static void clearCustomChoices(final TrackerItemDto item) {
        if (item != null) {
            final Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();

            if (choiceLists != null) {
                choiceLists.clear();
            }
        }
    }

    /**
     * Unlike the two helpers it calls, this method dereferences item and throws on null.
     */
    public static void clearReferences(final TrackerItemDto item) {
        clearPredefinedChoices(item);
        clearCustomChoices(item);
        item.setReferers(null);
        item.setChildren(null);
        item.setAttachments(null);
    }

    /**
     * Appends value to list, but only if the value has an id. A null or empty list is replaced
     * with a new ArrayList, and otherwise the given list is changed in place and returned. When
     * the value is rejected, the input list is returned as given, even if null.
     */
    public static <T extends IdentifiableDto> List<T> addListValue(final List<? extends T> list, final T value) {
        List<T> result = (List<T>) list;

        if (value != null && value.getId() != null) {
            if (result == null || result.isEmpty()) {
                result = new ArrayList<T>(4);
            }

            result.add(value);
        }

        return result;
    }

    public void addItemFieldValue(final TrackerItemDto item, final int fieldId, final NamedDto value) {
        final TrackerItemDto valueItem = value instanceof TrackerItemDto ? (TrackerItemDto)value : null;
        final TrackerItemDto unwrappedItem = valueItem != null && valueItem instanceof TrackerItemReferenceWrapperDto ? ((TrackerItemReferenceWrapperDto)valueItem).getOriginalTrackerItem() : valueItem;

        // Tracker item values are added only when they are not deleted and the user can read them.
        // The parent field 76 bypasses that check.
        if (item != null && value != null && (valueItem == null || fieldId == TrackerLayoutLabelDto.PARENT_LABEL_ID || (!valueItem.isDeleted() && isReadable(getUser(), valueItem)))) {
            switch (fieldId) {
                case TrackerLayoutLabelDto.TYPE_LABEL_ID:
                    if (value instanceof TrackerDto) {
                        item.setTracker((TrackerDto)value);
                    }
                    break;

                case TrackerLayoutLabelDto.ASSIGNED_TO_LABEL_ID:
                    item.setAssignedTo(addListValue(item.getAssignedTo(), value));
                    break;

                case TrackerLayoutLabelDto.CATEGORY_LABEL_ID:
                    item.setCategories(addListValue(item.getCategories(), value));
                    break;

                case TrackerLayoutLabelDto.SEVERITY_LABEL_ID:
                    item.setSeverities(addListValue(item.getSeverities(), value));
                    break;

                case TrackerLayoutLabelDto.RESOLUTION_LABEL_ID:
                    item.setResolutions(addListValue(item.getResolutions(), value));
                    break;

                case TrackerLayoutLabelDto.PLATFORM_LABEL_ID:
                    item.setPlatforms(addListValue(item.getPlatforms(), value));
                    break;

                case TrackerLayoutLabelDto.SUBJECT_LABEL_ID:
                    item.setSubjects(addListValue(item.getSubjects(), value));
                    break;

                case TrackerLayoutLabelDto.TEAM_LABEL_ID:
                    item.setTeams(addListValue(item.getTeams(), value));
                    break;

                case TrackerLayoutLabelDto.MILESTONES_LABEL_ID:
                    item.setMilestones(addListValue(item.getMilestones(), value));
                    break;

                case TrackerLayoutLabelDto.VERSION_LABEL_ID:
                    item.setVersions(addListValue(item.getVersions(), value));
                    break;

                case TrackerLayoutLabelDto.SUPERVISOR_LABEL_ID:
                    item.setSupervisors(addListValue(item.getSupervisors(), value));
                    break;

                case TrackerLayoutLabelDto.RELEASE_METHOD_LABEL_ID:
                    item.setReleaseMethod(value);
                    break;

                case TrackerLayoutLabelDto.BRANCH_ORIGINAL_ITEM_LABEL_ID:
                    // Fields 34 and 35 expect a wrapper, and any other NamedDto throws
                    // ClassCastException.
                    item.setBranchOriginalItem((TrackerItemReferenceWrapperDto)value);
                    break;

                case TrackerLayoutLabelDto.BRANCH_MASTER_ITEM_LABEL_ID:
                    item.setBranchMasterItem((TrackerItemReferenceWrapperDto)value);
                    break;

                case TrackerLayoutLabelDto.BRANCH_MERGE_CHAIN_LABEL_ID:
                    item.setBranchMergeChain(addListValue(item.getBranchMergeChain(), value));
                    break;

                case TrackerLayoutLabelDto.MERGE_INFORMATION_LABEL_ID:
                    item.setMergeInformation(addListValue(item.getMergeInformation(), value));
                    break;

                case TrackerLayoutLabelDto.PARENT_LABEL_ID:
                    item.setParent(unwrappedItem != null ? unwrappedItem : value);
                    break;

                case TrackerLayoutLabelDto.REFERERS_LABEL_ID:
                    item.setReferers(addListValue(item.getReferers(), value));
                    break;

                case TrackerLayoutLabelDto.CHILDREN_LABEL_ID:
                    if (unwrappedItem != null) {
                        // Children are stored unwrapped, while referers at 78 keep the value as
                        // given.
                        item.setChildren(addListValue(item.getChildren(), unwrappedItem));
                    }
                    break;

                case TrackerLayoutLabelDto.TEMPLATE_LABEL_ID:
                    item.setTemplate(value);
                    break;

                case TrackerLayoutLabelDto.ATTACHMENTS_LABEL_ID:
                    if (value instanceof ArtifactDto) {
                        item.setAttachments(addListValue(item.getAttachments(), (ArtifactDto)value));
                    }
                    break;

                default:
                    // Any other field id is treated as a custom choice list slot. Ids without a
                    // slot are ignored.
                    final int idx = TrackerLayoutLabelDto.getChoiceFieldIndex(fieldId);

                    if (idx != -1) {
                        item.setChoiceList(idx, addListValue(item.getChoiceList(idx), value));
                    }
                    break;
            }
        }
    }

    public void addItemFieldValue(final TrackerItemDto item, final IdentifiableFieldValueDto value) {
        // A null field id is mapped to 0 here only to look up a custom field index. The choice
        // path below unboxes the field id and throws on null.
        final int userDefinedFieldIdx = TrackerLayoutLabelDto.getCustomFieldIndex(value.getFieldId() != null ? value.getFieldId().intValue() : 0);

        if (userDefinedFieldIdx != -1) {
            item.setCustomField(userDefinedFieldIdx, value.getStringValue());
        } else {
            final NamedDto choice = resolveItemFieldValue(item, value.getFieldId(), value.getTypeId(), value.getIntValue());

            if (choice != null) {
                addItemFieldValue(item, value.getFieldId(), choice);
            }
        }
    }

    /*
     * Bulk add item field references into a certain item field.
     */
    public void addItemFieldValues(TrackerItemDto item, Integer fieldId, final List <? extends IdentifiableDto> values) {
        if (fieldId != null && values != null && !values.isEmpty()) {
            for (IdentifiableDto value : values) {
                if (value != null) {
                    if (value instanceof IdentifiableFieldValueDto) {
                        IdentifiableFieldValueDto refValue = (IdentifiableFieldValueDto) value;
                        // A field value is added only if it has a value and does not belong to
                        // another item or another field; a matching value without a field id gets
                        // this field id first.
                        if (refValue.getIntValue() != null && (refValue.getId() == null || refValue.getId().equals(item.getId())) && (refValue.getFieldId() == null || refValue.getFieldId().equals(fieldId))) {
                            refValue.setFieldId(fieldId);
                            addItemFieldValue(item, refValue);
                        }
                    } else if (value.getId() != null) {
                        // Named, referable values go through the named overload; other identified
                        // values are wrapped as plain field references. Values without an id are
                        // skipped.
                        if (value instanceof ReferableDto && value instanceof NamedDto) {
                            addItemFieldValue(item, fieldId, (NamedDto) value);
                        } else {
                            addItemFieldValue(item, new IdentifiableFieldValueDto(item, fieldId, value.getId(), null));
                        }
                    }
                }
            }
        }
    }

    /*
     * Merge mapped choice lists into the base tracker item field references.
     */
    public void mergeItemChoiceLists(TrackerItemDto base, TrackerItemDto item) {
        addItemFieldValues(base, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, item.getAssignedTo());
        addItemFieldValues(base, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, item.getSupervisors());
        addItemFieldValues(base, TrackerItemFieldHandler.MILESTONES_LABEL_ID, item.getMilestones());
        addItemFieldValues(base, TrackerItemFieldHandler.PLATFORM_LABEL_ID, item.getPlatforms());
        addItemFieldValues(base, TrackerItemFieldHandler.SUBJECT_LABEL_ID, item.getSubjects());
        addItemFieldValues(base, TrackerItemFieldHandler.CATEGORY_LABEL_ID, item.getCategories());
        addItemFieldValues(base, TrackerItemFieldHandler.RESOLUTION_LABEL_ID, item.getResolutions());
        addItemFieldValues(base, TrackerItemFieldHandler.SEVERITY_LABEL_ID, item.getSeverities());
        addItemFieldValues(base, TrackerItemFieldHandler.VERSION_LABEL_ID, item.getVersions());

        Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();
        if (choiceLists != null && !choiceLists.isEmpty()) {
            for (Map.Entry<Integer, List<? extends NamedDto>> entry : choiceLists.entrySet()) {
                Integer index = entry.getKey();
                List<? extends NamedDto> choices = entry.getValue();
                if (index != null && choices != null && !choices.isEmpty()) {
                    // Choice list keys are indexes converted to field ids; -1 means the index has
                    // no choice field, and that list is skipped.
                    int id = TrackerLayoutLabelDto.getChoiceFieldId(index);
                    if (id != -1) {
                        addItemFieldValues(base, id, choices);
                    }
                }
            }
        }
    }

    /*
     * Find if the user is in the selected role
     */
    public boolean isUserInRole(final UserDto user, final TrackerItemDto item, final Integer roleId) {
        if (user != null && user.getId() != null && item != null && roleId != null) {
            Set<Integer> members = getItemStaff(item).get(roleId);
            if (members != null) {
                return members.contains(user.getId());
            } else if (item.getProject() != null) {
                return entityCache.getAclCache().isUserInRole(user, item.getProject().getId(), roleId);
            }
        }
        return false;
    }

    /*
     * Find if the user is in a given list of users, groups or roles
     */
    public boolean isUserInList(final UserDto user, final TrackerItemDto item, final Collection<? extends NamedDto> principals) {
        if (user != null && user.getId() != null && principals != null && principals.size() > 0) {
            // A direct match on the user object comes first; roles and groups in the list are
            // expanded only when an item is given.
            if (principals.contains(user)) {
                return true;
            }
            if (item != null) {
                for (NamedDto principal : principals) {
                    if (principal instanceof RoleDto) {
                        if (isUserInRole(user, item, principal.getId())) {
                            return true;
                        }
                    } else if (principal instanceof ArtifactDto) {
                        if (entityCache.getAclCache().isUserInGroup(user, (ArtifactDto) principal)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /*
     * Find if the group is in a given role
     */
    public boolean isGroupInRole(final ArtifactDto group, final ProjectDto project, final Integer roleId) {
        return entityCache.getAclCache().isGroupInRole(group, (project != null) ? project.getId() : null, roleId);
    }

    /*
     * Find if the group is in a given list of users, groups or roles
     */
    public boolean isGroupInList(final ArtifactDto group, final ProjectDto project, final Collection<? extends NamedDto> principals, final Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
        return entityCache.getAclCache().isGroupInList(group, principals, (project != null) ? project.getId() : null, projRoleMembers);
    }

    /*
     * Find if the principal (user, group or role) is in a given list of users, groups or roles
     */
    public boolean isPrincipalInList(final NamedDto principal, final TrackerItemDto item, final Collection<? extends NamedDto> principals, final Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
        boolean result = false;
        if (principal != null && principal.getId() != null && principals != null && principals.size() > 0) {
            if (UserPredicate.evaluate(principal)) {
                result = TrackerItemFieldHandler.this.isUserInList((UserDto) principal, item, principals);
            } else if (GroupPredicate.evaluate(principal)) {
                result = TrackerItemFieldHandler.this.isGroupInList((ArtifactDto) principal, (item != null) ? item.getProject() : null, principals, projRoleMembers);
            } else if (RolePredicate.evaluate(principal)) {
                result = principals.contains(principal);
            }
        }
        return result;
    }

    /*
     * Find if principals (users,or groups, or roles) are in a given list of users, groups or roles
     */
    public boolean arePrincipalsInList(TrackerItemDto item, final Collection<? extends NamedDto> principals, final Collection<? extends NamedDto> references) {
        // An empty principal or reference collection never matches.
        if (principals != null && principals.size() > 0) {
            if (references != null && references.size() > 0) {
                //  We have to check for the either user, or group, or role is in list ?
                Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<Integer, Map<Integer, Set<ReferenceDto<?>>>>(2);
                // When a principal is a role or a group, the check is also run the other way
                // round, testing each reference against the principals, because a user reference
                // can belong to a role or group being checked. The shared map keeps project role
                // members gathered across both passes.
                boolean reverse = false;
                for (NamedDto principal : principals) {
                    if (isPrincipalInList(principal, item, references, projRoleMembers)) {
                        return true;
                    } else if (principal instanceof RoleDto || (principal instanceof ArtifactDto && ((ArtifactDto) principal).isA(18))) {
                        reverse = true;
                    }
                }
                if (reverse) {
                    for (Object reference : references) {
                        if (reference instanceof NamedDto) {
                            if (isPrincipalInList((NamedDto) reference, item, principals, projRoleMembers)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /*
     * Check if the principals are the submitter of the item
     */
    public boolean isUserSubmitterOfItem(final UserDto user, final TrackerItemDto item) {
        return (user != null && item != null) ? IdentifiableDto.equals(item.getSubmitter(), user) : false;
    }

    /*
     * Check if the user is directly assigned a tracker item
     */
    public boolean isUserAssignedToItem(final UserDto user, final TrackerItemDto item) {
        return (item != null) ? isUserInList(user, item, item.getAssignedTo()) : false;
    }

    /*
     * Check if the user is directly supervise a tracker item
     */
    public boolean isUserSupervisorOfItem(final UserDto user, final TrackerItemDto item) {
        return (item != null) ? isUserInList(user, item, item.getSupervisors()) : false;
    }

    /*
     * Check if the user assigned to or the supervisor of or the submitter of the item directly
     */
    public boolean isUserItem(final UserDto user, final TrackerItemDto item) {
        // Stops at the first relation that matches, so submitter is checked before assignee and
        // supervisor.
        return isUserSubmitterOfItem(user, item) || isUserAssignedToItem(user, item) || isUserSupervisorOfItem(user, item);
    }

    /**
     * Get the current access privileges of a field.
     *
     * @param layout the layout of the tracker item
     * @param field describes the field defined in tracker layout
     * @return the access permissions
     */
    protected AccessPermissionDto getAccess(final UserDto user, final TrackerItemDto item, final TrackerLayoutDto layout, TrackerLayoutLabelDto field) {

        // Starts with no access at all, so a missing field, a missing or deleted project, or no
        // matching permission all return a result granting nothing.
        AccessPermissionDto result = new AccessPermissionDto(null, (field != null) ? field.getId() : null, 0);
        if (field == null || field.getId() == null) {
            return result;
        }

        // Bit 1 is read and bit 2 is write; a mask of 3 allows both, 1 allows read only. Every
        // grant below is ANDed with this mask, so a read-only field can never gain write access.
        int mask = TrackerLayoutLabelDto.isEditableAtAll(field.getId()) ? 3 : 1;
        if (item != null) {
            ProjectDto project = item.getProject();
            if (project == null || project.isDeleted()) {
                return result;
            } else if (Boolean.TRUE.equals(project.isDisabled()) || project.isClosed()) {
                // You can only read items from disabled or closed projects
                mask = 1;
            }
        }

        // Computed values cannot be written: fields with a formula, and aggregated fields without
        // a distribution rule on a saved item that has children, or Spent (h) once accrued time
        // exists.
        if (field.getFormula() != null ||
                (field.getAggregationRuleId() != null && field.getDistributionRuleId() == null &&
                        item != null && item.getId() != null && ((SPENT_H_LABEL_ID.equals(field.getId()) && item.getAccruedMillis() != null) || (item.getChildren() != null && item.getChildren().size() > 0)))) {
            mask = 1;
        }

        // A table column whose table has no column count takes its access from the table field;
        // the identity check keeps the field from being swapped for itself.
        int tableIndex = TrackerLayoutLabelDto.getTableIndex(field.getId());
        if (tableIndex != -1) {
            //  If a table column then get access from the table field!!!
            final TrackerLayoutLabelDto tableField = (layout != null) ? layout.getField(TrackerLayoutLabelDto.getTableId(tableIndex)) : null;
            if (tableField != null && tableField != field && (tableField.getCols() == null || tableField.getCols().intValue() == 0)) {
                field = tableField;
            }
        }

        // Access control 0 means default access, so the mask is granted as is (read, plus write
        // when editable).
        if (field.getAccessCtrl() != null && field.getAccessCtrl().intValue() == 0) {
            //  If default access then everyone can read and write in case of editable field
            result.grant(mask);
        } else if (ACL_READ_ONLY.equals(field.getAccessCtrl())) {
            //  Read-Only fields - no write access for any users
            result.grant(mask & 1);
        } else {
            //  Check by each access permisson item
            Collection<? extends AccessPermissionDto> perms = field.getAccessPermissions();
            if (perms != null && perms.size() > 0) {
                // check role and user
                for (AccessPermissionDto perm : perms) {
                    // Each permission only counts for the bits the mask allows; a permission is
                    // skipped once its bits are already granted, which avoids repeated role or
                    // field lookups.
                    int access = perm.getAccess() & mask;
                    if (!result.hasAccess(access)) {
                        if (isGranted(user, perm, item, layout)) {
                            result.grant(access);
                        }
                    }
                }
            } else if (perms == null) {
                //  read privilege implied from another fields
                if (field.getId().intValue() == TrackerLayoutLabelDto.DESCRIPTION_FORMAT_ID) {
                    if (layout != null) {
                        // Field 84 takes its access from field 80 and field 18 from field 11, each
                        // still limited by this field's mask. This recursion ends as long as
                        // fields 80 and 11 do not point back here.
                        AccessPermissionDto perm = getAccess(user, item, layout, layout.getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID));
                        result.grant(perm.getAccess() & mask);
                    }
                } else if (field.getId().intValue() == TrackerLayoutLabelDto.ACCRUED_H_LABEL_ID) {
                    if (layout != null) {
                        AccessPermissionDto perm = getAccess(user, item, layout, layout.getField(TrackerLayoutLabelDto.SPENT_H_LABEL_ID));
                        result.grant(perm.getAccess() & mask);
                    }
                } else if (isImplicitAccessible(field)) {
                    result.grant(3 & mask);
                }
            }
        }
        return result;
    }

    /**
     * Check for access privileges.
     *
     * @param user   represents the logged in user
     * @param item   represents the tracker item
     * @param field  describes the field defined in tracker layout
     * @param access wanted permission
     */
    protected boolean checkAccess(final UserDto user, final TrackerItemDto item, final TrackerLayoutDto layout, TrackerLayoutLabelDto field, final int access) {
        //  Items of deleted projects are not accessible, items of disabled or closed projects are only readable
        if (item != null) {
            ProjectDto project = item.getProject();
            // Items of deleted or missing projects are never accessible. In disabled or closed
            // projects only pure read (access 1) passes; any request above 1 is refused.
            if (project == null || project.isDeleted() || (access > 1 && (Boolean.TRUE.equals(project.isDisabled()) || project.isClosed()))) {
                return false;
            }
        }

        // An access of 0 or less is never granted.
        if (field != null && field.getId() != null && access > 0) {
            //  Read/write bits initialized from the field
            AccessPermissionDto mask = new AccessPermissionDto(null, null, TrackerLayoutLabelDto.isEditableAtAll(field.getId()) ? 3 : 1);

            if (field.getFormula() != null ||
                    (field.getAggregationRuleId() != null && field.getDistributionRuleId() == null &&
                            item != null && item.getId() != null && ((SPENT_H_LABEL_ID.equals(field.getId()) && item.getAccruedMillis() != null) || (item.getChildren() != null && item.getChildren().size() > 0)))) {
                // Removes only the write bit, so read stays possible on computed fields.
                mask.revoke(2);
            }

            // When the requested bits go beyond what the field allows at all, the method falls
            // through to false without checking permissions.
            if (mask.hasAccess(access)) {
                int tableIndex = TrackerLayoutLabelDto.getTableIndex(field.getId());

                if (tableIndex != -1) {
                    //  If a table column then get access from the table field!!!
                    final TrackerLayoutLabelDto tableField = (layout != null) ? layout.getField(TrackerLayoutLabelDto.getTableId(tableIndex)) : null;
                    if (tableField != null && tableField != field && (tableField.getCols() == null || tableField.getCols().intValue() == 0)) {
                        field = tableField;
                    }
                }

                if (field.getAccessCtrl() != null && field.getAccessCtrl().intValue() == 0) {
                    //  If default access then everyone can read and write in case of editable field
                    return true;
                } else if (ACL_READ_ONLY.equals(field.getAccessCtrl())) {
                    //  Read-Only fields - no write access for any users
                    mask.setAccess(1);
                    // The read-only setting lowers the mask to read, so a request that includes
                    // write fails.
                    return mask.hasAccess(access);
                } else {
                    Collection<? extends AccessPermissionDto> perms = field.getAccessPermissions();
                    if (perms != null && perms.size() > 0) {
                        AccessPermissionDto granted = new AccessPermissionDto();
                        for (AccessPermissionDto perm : perms) {
                            // Grants build up across permissions, so read from one permission and
                            // write from another together satisfy a request of 3; the loop returns
                            // once all requested bits are covered.
                            int delta = perm.getAccess() & mask.getAccess();
                            if (!granted.hasAccess(delta)) {
                                if (isGranted(user, perm, item, layout)) {
                                    granted.grant(delta);
                                    if (granted.hasAccess(access)) {
                                        return true;
                                    }
                                }
                            }
                        }

                    } else if (perms == null) {
                        //  read privilege implied from another fields
                        if (field.getId().intValue() == TrackerLayoutLabelDto.DESCRIPTION_FORMAT_ID) {
                            if (layout != null) {
                                // Delegates to the public hasAccess, so the related field also
                                // passes through multi-tracker and missing-item handling.
                                return hasAccess(user, item, layout, layout.getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID), access);
                            }
                        } else if (field.getId().intValue() == TrackerLayoutLabelDto.ACCRUED_H_LABEL_ID) {
                            if (layout != null) {
                                return hasAccess(user, item, layout, layout.getField(TrackerLayoutLabelDto.SPENT_H_LABEL_ID), access);
                            }
                        } else if (isImplicitAccessible(field)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if the field is readable and/or writable
     *
     * @param item the tracker item
     * @param access the access
     * @param field describes the field defined in tracker layout
     */
    public boolean hasAccess(TrackerItemDto item, final TrackerLayoutDto layout, final TrackerLayoutLabelDto field, final int access) {
        return hasAccess(getUser(), item, layout, field, access);
    }

    /**
     * Check if the field is readable and/or writable
     *
     * @param user the user
     * @param item the tracker item
     * @param access the access
     * @param field describes the field defined in tracker layout
     */
    public boolean hasAccess(final UserDto user, TrackerItemDto item, final TrackerLayoutDto layout, final TrackerLayoutLabelDto field, final int access) {
        // A field spanning several trackers is checked against the sub-field for the item's own
        // tracker when one exists, using that item's layout.
        if (field instanceof MultiTrackerFieldDto) {
            MultiTrackerFieldDto multi = (MultiTrackerFieldDto) field;
            TrackerLayoutLabelDto source = multi.getTrackerField(item);
            if (source != null) {
                return checkAccess(user, item, getItemLayout(item), source, access);
            }

            Map<Integer, TrackerLayoutLabelDto> trackerFields = multi.getTrackerFields();
            if (trackerFields != null && trackerFields.size() > 0) {
                // Without a matching sub-field, access is granted if any tracker's sub-field
                // allows it; one placeholder item is reused, with only its tracker reset each
                // time. Trackers missing from the cache are skipped.
                TrackerItemDto delegate = new TrackerItemDto();
                for (Map.Entry<Integer, TrackerLayoutLabelDto> trackerField : trackerFields.entrySet()) {
                    TrackerDto tracker = entityCache.getTracker(trackerField.getKey());
                    if (tracker != null) {
                        delegate.setTracker(tracker);
                        if (checkAccess(user, delegate, getTrackerLayout(tracker.getId()), trackerField.getValue(), access)) {
                            return true;
                        }
                    }
                }
                // A multi-tracker field with no sub-fields falls through to the general check
                // below.
                return false;
            }
        } else if (item == null && layout != null && layout.getTracker() != null) {
            // A placeholder item carrying the layout's tracker lets project-state checks run when
            // access is checked without an item.
            item = new TrackerItemDto();
            item.setTracker(entityCache.getTracker(layout.getTracker()));
        }
        return checkAccess(user, item, layout, field, access);
    }

    /**
     * Check if the specified permission is granted for the user
     *
     * @param perm the permission to check
     * @return true if the permission is granted for the user
     */
    public boolean isGranted(final UserDto user, final AccessPermissionDto perm, final TrackerItemDto item, final TrackerLayoutDto layout) {
        boolean granted = false;

        if (perm != null) {
            if (perm.getRoleId() != null) {
                // A role permission is checked first; if it has a role, any field id on it is
                // ignored.
                granted = isUserInRole(user, item, perm.getRoleId());
            } else if (perm.getFieldId() != null) {
                if (item != null && layout != null) {
                    final TrackerLayoutLabelDto memberFld = layout.getField(perm.getFieldId());
                    if (memberFld != null && memberFld.isUserReferenceField()) {
                        // The permission applies to whoever is referenced by the given
                        // user-reference field on this item; if that field is missing or is not a
                        // user reference, nothing is granted.
                        final Object value = memberFld.getValue(item);
                        if (value != null) {
                            Collection<NamedDto> principals = null;
                            if (value instanceof Collection<?>) {
                                final Collection<?> valueCollection = (Collection<?>) value;
                                if (valueCollection.size() > 0) {
                                    principals = new ArrayList<NamedDto>(valueCollection.size());
                                    for (Object currentValue : valueCollection) {
                                        if (currentValue instanceof NamedDto) {
                                            principals.add((NamedDto) currentValue);
                                        } else if (currentValue instanceof String) {
                                            // String entries are decoded per field and may become
                                            // one principal or a collection; undecodable entries
                                            // are dropped.
                                            Object decodedValue = decodeFieldValue(memberFld, (String) currentValue);
                                            if (decodedValue != null) {
                                                if (decodedValue instanceof NamedDto) {
                                                    principals.add((NamedDto) decodedValue);
                                                } else if (decodedValue instanceof Collection<?>) {
                                                    principals.addAll((Collection<? extends NamedDto>) decodedValue);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (value instanceof NamedDto) {
                                principals = Collections.<NamedDto> singletonList((NamedDto) value);
                            }
                            // Principals stays null for an empty collection or an unsupported
                            // value type, and isUserInList then returns false.
                            granted = isUserInList(user, item, principals);
                        }
                    }
                }
            } else {
                // A permission with neither a role nor a field applies to everyone.
                granted = true;
            }
        }

        return granted;
    }

    /**
     * Check if the field is readable or writable by the user
     *
     * @param user the user
     * @param item the tracker item
     * @param access the access
     * @param permissions the access permissions to check
     */
    public boolean hasAccess(UserDto user, final TrackerItemDto item, final TrackerLayoutDto layout, final List<AccessPermissionDto> permissions, final int access) {
        if (permissions != null && permissions.size() > 0 && access > 0) {
            for (AccessPermissionDto permission : permissions) {
                // A permission must cover every requested bit alone; unlike checkAccess, bits from
                // different permissions are not combined.
                if (permission != null && permission.hasAccess(access)) {
                    if (isGranted(user, permission, item, layout)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /*
     * Check if the role has permission to read tracker items
     */
    public boolean isReadable(RoleDto role, final TrackerItemDto item) {
        if (role != null && role.getId() != null && item != null) {
            // Deleted items count as unreadable unless the cache has the IgnoreDeletedFlag option
            // for tracker items.
            if (entityCache.getTracker(item.getTracker()) != null && (!item.isDeleted() || entityCache.hasOption(EntityCache.TRACKER_ITEM_TYPE, EntityCache.Option.IgnoreDeletedFlag))) {
                Set<Integer> allowedRoleIds = entityCache.getAclCache().getRolesWithObjectPermission(item.getTracker(), TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);
                return allowedRoleIds != null && allowedRoleIds.contains(role.getId());
            }
        }
        return false;
    }

    /*
     * Check if the group has permission to read tracker items
     */
    public boolean isReadable(final ArtifactDto group, final TrackerItemDto item, final Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
        TrackerDto tracker = null;
        if (group != null && group.getId() != null && item != null && ((tracker = entityCache.getTracker(item.getTracker())) != null) && tracker.getProject() != null) {
            if (!item.isDeleted() || entityCache.hasOption(EntityCache.TRACKER_ITEM_TYPE, EntityCache.Option.IgnoreDeletedFlag)) {
                Set<ReferenceDto<?>> allowedGroups = entityCache.getAclCache().getMembersWithObjectPermission(tracker, new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, null), projRoleMembers, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);
                // Compared as references, so the group matches by type and id, not by object
                // identity.
                return allowedGroups != null && allowedGroups.contains(ReferenceDto.of(group));
            }
        }
        return false;
    }

    /*
     * Check if the principals are allowed to read tracker items
     */
    public boolean isReadable(UserDto user, final TrackerItemDto item) {
        // Branch items are readable only when their branch tracker is in the cache as well.
        if (item != null && entityCache.getTracker(item.getTracker()) != null && (!item.isBranchItem() || (item.getBranch() != null && entityCache.getTracker(item.getBranch().getId()) != null))) {
            //  Anonymous user
            if (user == null) {
                // A null user counts as anonymous and is given read access whenever the tracker is
                // found.
                return true;
            } else if (item.isDeleted() && !entityCache.hasOption(EntityCache.TRACKER_ITEM_TYPE, EntityCache.Option.IgnoreDeletedFlag)) {
                // Deleted tracker items are not accessible at all, except when the IgnoreDeletedFlag option is defined,
                // in which case deleted items are processed as normal items
                return false;
            } else {
                final int access = getUserItemAccess(user, item);
                // The "not own" view permission allows reading any item; the plain view permission
                // allows only items the user submitted, is assigned to or supervises, either
                // directly or through a role or group.
                if (TrackerPermission.issue_view_not_own.check(access) || (TrackerPermission.issue_view.check(access) && isUserItem(user, item))) {
                    return true;
                }
                boolean result = false;
                // Registered extensions can only add read access; they are asked after the
                // permission checks fail, and once one grants, the short-circuit skips the rest.
                for (Extension extension : extensions) {
                    result = result || extension.isReadable(item, user);
                }
                return result;
            }
        }
        return false;
    }


    /*
     * Check if the field has access to read
     */
    public boolean isFieldReadable(TrackerItemDto item, final int fieldId) {
        final ReadOnlyLayoutDto layout = getItemLayout(item);
        return layout != null && hasAccess(item, layout, layout.getField(fieldId), 1);
    }

    /*
     * Check if the principals are allowed to read tracker items
     */
    public boolean isReadable(final TrackerItemDto item) {
        return isReadable(entityCache.getUser(), item);
    }

    /*
     * Check if principals are allowed to update tracker item
     */
    public boolean isEditable(final TrackerItemDto item) {
        return isEditable(entityCache.getUser(), item, null);
    }

    /*
     * Check if principals are allowed to update tracker item
     */
    public boolean isEditable(final TrackerItemDto item, final TrackerLayoutDto layout) {
        return isEditable(entityCache.getUser(), item, layout);
    }

    /*
     * Check if the user has permission to edit the item
     */
    public boolean isEditable(final UserDto user, final TrackerItemDto item) {
        return isEditable(user, item, null);
    }

    /**
     * Decides if the USER can edit an item of a TRACKER
     * return TRUE only if the USER has a license to the tracker and either "Edit All Items",
     * or "Edit Own Items" and the ITEM belongs to the USER, or an extension allows editing,
     * and the USER can update at least one of the checked fields
     * @param user the user, or null to skip the user checks
     * @param item the item
     * @param layout the layout of the item's tracker, or null to load it
     * @return true if the item is editable
     */
    public boolean isEditable(UserDto user, TrackerItemDto item, TrackerLayoutDto layout) {
        if ((item == null) || (item.getTracker() == null)) return false;

        boolean result = false;
        boolean extensionEditable = false;
        if (item instanceof ReadOnlyDto) {
            // A read-only item is copied first because setTracker is called on it below; only the
            // copy is changed, so the caller's instance is never touched.
            item = new TrackerItemDto(item);
        }
        TrackerDto originalTracker = item.getTracker();
        try {
            // A branch item is checked against its branch's tracker, which is loaded through the
            // cache for this user, rather than the tracker it is stored under.
            TrackerDto tracker = item.isBranchItem() ? EntityCache.getInstance(user).getTracker(item.getBranch().getId()) : item.getTracker();
            item.setTracker(tracker);	// Transiently set the tracker

            ProjectDto project = item.getTracker().getProject();

            // A missing, disabled, closed or deleted project blocks editing for everyone,
            // including calls with no user.
            if ((project == null) ||
                Boolean.TRUE.equals(project.isDisabled()) ||
                project.isClosed() ||
                project.isDeleted()) return false;

            // With no user, the license, permission and field checks are all skipped, but the
            // project checks above still apply.
            if (user == null) {
                result = true;	// Without a user no permissions are checked
            } else {
                boolean licenseToTracker = trackerItemManager.hasLicense(user, item.getTracker(), 2);
                if (!licenseToTracker) {
                    result = false;
                } else {
                    int access = getUserItemAccess(user, item);
                    extensionEditable = isEditableByExtension(user, item);

                    // Editing of items the user does not own, editing of the user's own items, or
                    // any extension allowing it is enough to reach the field check; none of them
                    // alone makes the result true.
                    if (TrackerPermission.issue_edit_not_own.check(access) ||
                        (
                            TrackerPermission.issue_edit.check(access) &&
                            isUserItem(user, item)
                        ) ||
                        extensionEditable
                    ){
                        // User has somehow the capability to edit the item, now lets go through the fields
                        if ((layout == null) || !IdentifiableDto.equals(layout.getTracker(), item.getTracker())) {
                            layout = this.getItemLayout(item);	// Load the layout of the item
                        }
                        if (layout == null) {
                            return false;	// No layout, so no field is editable
                        }

                        // The item counts as editable only if at least one counted field passes
                        // the access check; a layout whose fields are all skipped yields false
                        // even for users with full edit rights.
                        for (TrackerLayoutLabelDto field : layout.getFields()) {
                            if (STATUS_LABEL_ID.equals(field.getId()) && item.getTracker().isUsingWorkflow()) {
                                // Status field of a tracker using workflow is not counted
                                continue;
                            }

                            if (!TrackerItemPropertyComparator.doCompare(field)) continue;

                            // Implicitly accessible fields are not counted
                            if (isImplicitAccessible(field)) {
                                continue;
                            }

                            if (hasAccess(user, item, layout, field, 3)) {
                                result = true;
                                break;	// Yes we can edit, so we're done
                            }
                        }
                    }
                }
            }

            return result;
        } finally {
            // The tracker was swapped for the branch tracker at the start, so it is put back even
            // when a check returns early or throws; without this the caller's item would keep
            // pointing at the branch tracker.
            item.setTracker(originalTracker);
        }
    }

    /**
     * Is the item writable based on extensions
     *
     * @param user the user
     * @param item the item
     * @return true if writable, false if not
     * @see Extension#isWritable(TrackerItemDto, UserDto)
     */
    public boolean isEditableByExtension(UserDto user, TrackerItemDto item) {
        boolean extensionEditable = false;
        for (Extension extension : extensions) {
            // Once one extension returns true the short-circuit stops calling the remaining
            // extensions; with no extensions registered the result is false.
            extensionEditable = extensionEditable || extension.isWritable(item, user);
        }
        return extensionEditable;
    }

    /**
     * Returns a filtered layout using the given {@link com.google.common.base.Predicate}
     * @return the filtered Tracker Layout or the original layout if the field predicate was null
     */
    public TrackerLayoutDto filterFields(TrackerLayoutDto layout, com.google.common.base.Predicate<TrackerLayoutLabelDto> predicate) {
        if ((layout != null) && (layout.getFields() != null) && (predicate != null)) {
            List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());

            for (TrackerLayoutLabelDto field : layout.getFields()) {
                if (predicate.apply(field)) {
                    fields.add(field);
                }
            }

            // The result is a new read-only layout; the passed layout keeps all of its fields.
            layout = new ReadOnlyLayoutDto(layout.getTracker(), fields, null);
        }

        return layout;
    }

    /**
     * Returns a filtered layout copy using the given access permission value
     * @return a filtered Tracker Layout copy or the original layout if permission was 0
     */
    public TrackerLayoutDto filterFields(TrackerLayoutDto layout, TrackerItemDto item, int access) {
        return filterFields(layout, item, access, null);
    }

    /**
     * Returns a filtered layout copy using the given access permission value
     * and {@link TrackerLayoutLabelDto} predicate
     * @return a filtered Tracker Layout copy or the original layout if permission was 0
     */
    public TrackerLayoutDto filterFields(TrackerLayoutDto layout, TrackerItemDto item, int access,  com.google.common.base.Predicate<TrackerLayoutLabelDto> predicate) {
        // An access value of 0 or less returns the layout unchanged instead of filtering it.
        if ((layout != null) && (layout.getFields() != null) && (access > 0)) {
            FieldAccessPredicate filter = new FieldAccessPredicate(this.getUser(), layout, item, access);

            // When both filters are given, a field is kept only if it passes the access filter and
            // the caller's predicate.
            return filterFields(layout, (predicate != null) ? Predicates.and(filter, predicate) : filter);
        }

        return layout;
    }

    /**
     * Clears values of {@link TrackerLayoutLabelDto} for which the user does not have read access
     * @return the filtered item
     */
    public TrackerItemDto applyPropertyLevelSecurity(TrackerItemDto item) {
        TrackerLayoutDto layout = getItemLayout(item);

        if ((layout != null) && (layout.getFields() != null)) {
            for (TrackerLayoutLabelDto field : layout.getFields()) {
                // Since the user did not have right to read the field, set to NULL in case the value was set
                if (doCheck(field, false) && (field.getValue(item) != null) && !hasAccess(item, layout, field, 1)) {
                    try {
                        if (item instanceof ReadOnlyDto) {
                            // After the first clone, later fields are cleared on the same copy,
                            // and the copy is what is returned.
                            item = item.clone();	// Need to create modifiable copy
                        }
                        field.setValue(item, null);
                        if (logger.isTraceEnabled()) logger.trace("Cleared inaccessible field: " + field);
                    } catch (Throwable ex) {
                        logger.error("Unable to clear inaccessible field: " + field, ex);
                    }
                }
            }
        }

        return item;
    }

    public List<TrackerItemDto> applyPropertyLevelSecurity(List<TrackerItemDto> items) {
        if ((items != null) && (items.size() > 0)) {
            ListIterator<TrackerItemDto> it = items.listIterator();

            while (it.hasNext()) {
                // Each element is replaced because the method may return a copy instead of the
                // passed item; the list must therefore support set.
                it.set(applyPropertyLevelSecurity(it.next()));	// Need to replace each element, since a modifiable copy may be returned
            }
        }

        return items;
    }

    /**
     * Clears inaccessible fields from a Collection of item references
     */
    public void applyPropertyLevelSecurity(Collection<? extends ReferenceDto<? extends TrackerItemDto>> itemRefs) {
        if ((itemRefs != null) && (itemRefs.size() > 0)) {
            for (ReferenceDto<? extends TrackerItemDto> itemRef :  itemRefs) {
                if (itemRef != null) {
                    // The returned copy is discarded here, so references holding read-only items
                    // are not changed by this call.
                    applyPropertyLevelSecurity(itemRef.getDto());
                }
            }
        }
    }

    /**
     * Returns the field-level permissions for an item view.
     * If item is null, then a temporary item of the layout's tracker is used.
     */
    public List<AccessPermissionDto> getFieldAccessPermissions(UserDto user, TrackerItemDto item, TrackerLayoutDto layout) {
        List<AccessPermissionDto> perms = Collections.emptyList();
        if ((layout != null) && (layout.getFields() != null) && (layout.getFields().size() > 0)) {
            TrackerItemDto delegate = item;	// The item whose access is checked

            // With no item, access is checked against a temporary item of the layout's tracker; if
            // the layout has no tracker either, the delegate stays null.
            if ((item == null) && (layout.getTracker() != null)) {
                // Create a temporary delegate from passed Layout
                delegate = new TrackerItemDto();
                delegate.setTracker(this.entityCache.getTracker(layout.getTracker()));
            }

            perms = new ArrayList<AccessPermissionDto>(layout.getFields().size());

            for (TrackerLayoutLabelDto field : layout.getFields()) {
                AccessPermissionDto perm = getAccess(user, delegate, layout, field);

                // For a tracker using workflow the Status field is stripped of the permission
                // value 2, so status is changed only through workflow.
                if (STATUS_LABEL_ID.equals(perm.getFieldId()) && (delegate != null) && (delegate.getTracker() != null) && delegate.getTracker().isUsingWorkflow()) {
                    perm.revoke(2);
                }

                // Each permission is wrapped read-only and the list made unmodifiable so callers
                // cannot change the computed rights.
                perms.add(new ReadOnlyAccessPermissionDto(perm));
            }

            perms = Collections.unmodifiableList(perms);
        }

        return perms;
    }

    /**
     * Returns the table columns that is accessible to the user
     * @return the table columns
     */
    public List<TrackerLayoutLabelDto> getTableColumns(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field) {
        List<TrackerLayoutLabelDto> result = Collections.emptyList();

        if ((field != null) && field.isTable() && this.hasAccess(user, item, layout, field, 1)) {
            List<TrackerLayoutLabelDto> columns = field.getTableColumns();

            if ((columns != null) && (columns.size() > 0)) {
                // A table without a fixed column count returns every column unfiltered; only with
                // a column count set are columns checked for read access one by one.
                if ((field.getCols() == null) || (field.getCols() == 0)) {
                    result = columns;	// This table has no fixed Column limit, so just return them all
                } else {
                    List<TrackerLayoutLabelDto> visibleColumns = new ArrayList<TrackerLayoutLabelDto>(columns.size());

                    for (TrackerLayoutLabelDto column : columns) {
                        if (hasAccess(user, item, layout, column, 1)) {
                            visibleColumns.add(column);
                        }
                    }

                    result = visibleColumns;
                }
            }
        }

        return result;
    }

    /**
     * Decodes the raw STRING value into the proper target Object
     */
    public Object decodeString(TrackerLayoutLabelDto field, String strVal) throws ParseException {
        return this.decodeString(field, strVal, false);
    }

    public Object decodeString(TrackerLayoutLabelDto field, String strVal, boolean skipTimeZoneSetting) throws ParseException {
        Object decoded = null;

        if ((field != null) && (strVal != null)) {
            switch (field.getInputType()) {
                case 5: {
                    List<? extends NamedDto> principals = this.decodePrincipals(this.getUser(), strVal);
                    if (Boolean.TRUE.equals(field.getMultipleSelection())) {
                        decoded = principals;
                    } else if ((principals != null) && (principals.size() > 0)) {
                        decoded = principals.get(0);
                    }
                    break;
                }

                case 6:
                case 7: {
                    List<? extends NamedDto> choices = this.decodeChoiceValues(field, strVal);

                    // The attachments field always decodes to a list, even when it is not multiple
                    // selection.
                    if (Boolean.TRUE.equals(field.getMultipleSelection()) || ATTACHMENTS_LABEL_ID.equals(field.getId())) {
                        decoded = choices;
                    } else if ((choices != null) && (choices.size() > 0)) {
                        decoded = choices.get(0);
                    }

                    break;
                }

                case 8:
                case 9:
                    if (Boolean.TRUE.equals(field.getMultipleSelection())) {
                        // Transform list
                        List<String> valueList = new ArrayList<String>();

                        // Parse the string
                        StringTokenizer parser = new StringTokenizer(strVal, ",");

                        // Empty or blank entries are dropped, e.g. "a, ,b," becomes [a, b]; a
                        // string with no non-blank entry decodes to null rather than an empty
                        // list.
                        while (parser.hasMoreTokens()) {
                            String token = StringUtils.trimToNull(parser.nextToken());
                            if (token != null) {
                                valueList.add(token);
                            }
                        }

                        if (valueList.size() > 0) {
                            decoded = valueList;
                        } else {
                            decoded = null;
                        }
                    } else {
                        decoded = strVal;
                    }
                    break;

                default:	// Everything else
                    decoded = TrackerLayoutLabelDto.decodeString(this.getUser(), strVal, field.getInputType(), skipTimeZoneSetting);
                    break;
            }
        }

        return decoded;
    }

    /**
     * Encodes the Object value into a String for the specified field
     */
    public static String encodeString(TrackerLayoutLabelDto field, Object value) {
        String encoded = null;

        if ((field != null) && (value != null)) {
            switch (field.getInputType()) {
                case 5:
                case 6:
                case 7: {
                    // A String is passed through unchanged; any other value type leaves the result
                    // null.
                    if (value instanceof Collection) {
                        encoded = ReferenceHandlerSupport.getReferenceIds((Collection) value);
                    } else if (value instanceof IdentifiableDto) {
                        encoded = ReferenceHandlerSupport.getReferenceId((IdentifiableDto) value);
                    } else if (value instanceof String) {
                        encoded = (String) value;
                    }
                    break;
                }

                case 8:
                case 9:
                    if (value instanceof Collection) {
                        // Encode Collection into a comma-separated String
                        encoded = StringUtils.join((Collection<?>) value, ',');
                    } else {
                        encoded = value.toString();
                    }
                    break;

                default:	// Everything else
                    encoded = TrackerLayoutLabelDto.encodeString(value);
                    break;
            }
        }

        return encoded;
    }

    /**
     * Encapsulates the Table rows and columns
     */
    public static class Table implements Comparable {
        private TrackerLayoutLabelDto field;
        private List<TrackerLayoutLabelDto> columns;
        private Object[][] rows;
        private boolean joined;

        public Table(TrackerLayoutLabelDto field, List<TrackerLayoutLabelDto> columns, boolean joined, Object[][] rows) {
            this.field = field;
            this.columns = columns;
            this.joined = joined;
            this.rows = rows;
        }

        public TrackerLayoutLabelDto getField() {
            return field;
        }

        public List<TrackerLayoutLabelDto> getColumns() {
            return columns;
        }

        public Object[][] getRows() {
            return rows;
        }

        public boolean isJoined() {
            return joined;
        }

        /**
         * Returns the Column Idx for the given Name
         * @return the Column Idx or -1 if not found
         */
        public int getColumnIdx(final String columnName) {
            if (columnName == null) return -1;

            return getColumnIdx(new Predicate() {
                public boolean evaluate(Object object) {
                    return columnName.equals(((TrackerLayoutLabelDto) object).getName());
                }});
        }

        /**
         * Returns the Column Idx for the given ID
         * @return the Column Idx or -1 if not found
         */
        public int getColumnIdx(final Integer columnId) {
            if (columnId == null) return -1;

            return getColumnIdx(new Predicate() {
                public boolean evaluate(Object object) {
                    return columnId.equals(((TrackerLayoutLabelDto) object).getId());
                }});
        }

        /**
         * Returns the Column Idx for the given Predicate
         * @return the Column Idx or -1 if not found
         */
        public int getColumnIdx(Predicate finder) {
            if ((finder == null) || (columns == null) || (columns.size() <= 0)) return -1;

            int colIdx = 0;
            for (TrackerLayoutLabelDto column : columns) {
                if (finder.evaluate(column)) return colIdx;
                colIdx++;
            }

            return -1;
        }

        @SuppressWarnings("unchecked")
        public <T> T getValue(int rowIdx, String columnName) {
            int colIdx = getColumnIdx(columnName);

            return getValue(rowIdx, colIdx);
        }

        @SuppressWarnings("unchecked")
        public <T> T getValue(int rowIdx, int colIdx) {
            T value = null;

            // colIdx is checked only against negatives, so an index beyond the row length throws;
            // a missing column name gives -1 and thus null.
            if ((rows != null) && (rowIdx >= 0) && (rowIdx < rows.length) && (colIdx >= 0)) {
                value = (T) rows[rowIdx][colIdx];
            }

            return value;
        }

        /**
         * Uses {@link DtoComparator.CaseSensitive} to compare columns and rows
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object object) {
            // A non-Table argument compares as less than this table.
            int result = -1;

            if (object == this) return 0;
            if (object instanceof Table) {
                Table other = (Table) object;
                Object val,ovl;
                Object[] row, orw;
                Object[][] rows = this.rows;
                Object[][] orws = other.getRows();

                // check basic attributes
                if (((result = IdentifiableDto.compare(this.getField(), other.getField())) == 0) &&

                    ((result = ((this.columns != null) ? this.columns.size()     : 0) -
                               ((other.getColumns() != null) ? other.getColumns().size() : 0)) == 0) &&

                    ((result = ((rows != null) ? rows.length       : 0) -
                               ((orws != null) ? orws.length : 0)) == 0) &&

                    // Check individual values
                    (rows != null) && (rows.length > 0)) {
                    for (int i = 0; (i < rows.length) && (result == 0); i++) {
                        row = rows[i];
                        orw = orws[i];

                        if (((result = ((row != null) ? row.length       : 0) -
                                 	   ((orw != null) ? orw.length : 0)) == 0) &&

                            (row != null) && (row.length > 0)) {
                            for (int j = 0; (j < row.length) && (result == 0); j++) {
                                val = row[j];
                                ovl = orw[j];
                                result = DtoComparator.CaseSensitive.compare(val, ovl);	// Finally compare values
                            }
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Creates a new table from the given object fields
     * @return the created table
     */
    public Table getTable(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field, boolean onlyVisible) {
        Table result = null;

        if ((item != null) && (field != null) && field.isTable()) {
            boolean joined = false;
            Object[][] rows = null;
            List<?> values;
            List<TrackerLayoutLabelDto> columns = (user != null) && onlyVisible ? getTableColumns(user, item, layout, field) : field.getTableColumns();

            if ((columns != null) && (columns.size() > 0)) {
                int 	rowCount   = 0,
                    tableIndex = field.getTableIndex();
                String projection = "table[" + tableIndex + "].{";
                Map<Integer, List<?>> columnValues = null;

                // Compute number of Rows needed in table
                for (TrackerLayoutLabelDto column : field.getTableColumns()) {
                    if (column.getCompiledFormula() != null) {
                        try {
                            values = (List<?>) column.getValue(item);

                            // First create a temporary store for the values
                            if (columnValues == null) {
                                columnValues = new HashMap<Integer, List<?>>(columns.size());
                            }
                            columnValues.put(column.getId(), values);

                            // If this column is using a formula, we need to check whether the formula is a mere projection of the table column
                            if ((StringUtils.startsWith(column.getFormula(), projection) && (StringUtils.endsWith(column.getFormula(), "}")))) {
                                continue;	// If formula is equivalent of a mere projection, then the row count is not affected.
                            }

                            // Whatever the formula is, we won't use any table values directly, so compute the number of rows now.
                            rowCount = Math.max(rowCount, (values != null) ? values.size() : 0);
                            joined = true;
                        } catch (StackOverflowError ex) {
                            if (logger.isDebugEnabled()) logger.debug("Ignored:" + ex);
                        } catch (ClassCastException ex) {
                            if (logger.isDebugEnabled()) logger.debug("Ignored:" + ex);
                        }
                    }
                }

                // Only when no non-projection formula was evaluated is the stored row count of the
                // item's table used.
                if (!joined) {
                    // Simply load the number of table rows
                    rowCount = item.getTableRowCount(tableIndex);
                }

                if (rowCount > 0) {
                    rows = new Object[rowCount][];
                    for (int i = 0; i < rowCount; i++) {
                        rows[i] = new Object[columns.size()];
                    }

                    int colPos = 0;
                    for (TrackerLayoutLabelDto column : columns) {
                        // When onlyVisible is set the columns were already filtered by access, so
                        // no second check is made; a skipped column still advances colPos, leaving
                        // its cells null.
                        if (onlyVisible || (user == null) || this.hasAccess(user, item, layout, column, 1)) {
                            int colIdx = column.getTableColumnIndex();

                            for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
                                Object value = null;
                                String strVal = null;

                                if ((columnValues != null) && columnValues.containsKey(column.getId())) {
                                    values = columnValues.get(column.getId());
                                    if ((values != null) && (values.size() > rowIdx)) {
                                        value = values.get(rowIdx);
                                        // A formula value that is a String is decoded like a
                                        // stored cell below, so it may still become a reference or
                                        // a typed value.
                                        if (value instanceof String) {
                                            strVal = (String) value;
                                            value = null;
                                        }
                                    }
                                } else {
                                    strVal = item.getTableCell(tableIndex, rowIdx, colIdx);
                                }

                                if ((value == null) && (strVal != null)) {
                                    //it's a potential reference cell
                                    try {
                                        List<TrackerItemReferenceWrapperDto> referenceValue = item.getTableReferenceCell(tableIndex, rowIdx, colIdx);
                                        if (referenceValue != null) {
                                            value = referenceValue;

                                        } else {
                                            //this is simple string value
                                            value = this.decodeString(column, strVal, true);
                                        }
                                    } catch (Throwable ex) {
                                        logger.info("Could not decode " + field + "[" + rowIdx + "]." + column +  "=" + strVal + " : " + ex.toString(), ex);
                                    }
                                }

                                rows[rowIdx][colPos] = value;
                            }
                        }
                        colPos++;
                    }
                }
            }

            result = new Table(field, columns, joined, rows);
        }

        return result;
    }

    /**
     * Updates the item table with the given table
     */
    public void setTable(UserDto user, TrackerItemDto item, Table table) {
        this.setTable(user, item, null, table);
    }

    public void setTable(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, Table table) {
        TrackerLayoutLabelDto field = null;

        if (layout == null) {
            layout = getItemLayout(item);
        }

        if (item != null && layout != null && table != null && (field = table.getField()) != null && field.isTable()) {

            if (user == null || (this.hasAccess(user, item, layout, field, 2))) {
                List<TrackerLayoutLabelDto> columns 	 = table.getColumns();
                Object[][] 		   rows 	 = table.getRows();
                int 				   tblIdx = field.getTableIndex();

                // The stored table is cleared before writing, so columns the user may not write
                // and rows missing from the given table end up empty rather than keeping old
                // values.
                item.setTable(tblIdx, null);

                if ((columns != null) && (columns.size() > 0) && (rows != null) && (rows.length > 0)) {
                    int colPos = 0;
                    for (TrackerLayoutLabelDto column : columns) {
                        if (user == null || this.hasAccess(user, item, layout, column, 2)) {
                            int colIdx = column.getTableColumnIndex();

                            for (int rowIdx = 0; rowIdx < rows.length; rowIdx++) {
                                Object[] row = rows[rowIdx];
                                // colPos is the position in the given rows, while colIdx is the
                                // column's storage index in the item; the two differ when columns
                                // are reordered or filtered.
                                if ((row != null) && (row.length > colPos)) {
                                    //it might potentially be a reference cell, which is stored separately as well
                                    item.setTableCell(tblIdx, rowIdx, colIdx, encodeString(column, row[colPos]));
                                    if (row[colPos] instanceof List) {
                                        ArrayList list = (ArrayList)row[colPos];

                                        // A list is stored as a reference cell only when its first
                                        // element is a reference wrapper; other lists are kept
                                        // only as the encoded string.
                                        if (list != null && !list.isEmpty() && list.get(0) instanceof TrackerItemReferenceWrapperDto) {
                                            item.setTableReferenceCell(tblIdx, rowIdx, colIdx, list);
                                        }

                                    } else if (row[colPos] instanceof TrackerItemReferenceWrapperDto) {
                                        item.setTableReferenceCell(tblIdx, rowIdx, colIdx, (TrackerItemReferenceWrapperDto)row[colPos]);
                                    }
                                }
                            }
                        }
                        colPos++;
                    }
                }
            }
        }
    }

    /**
     * Find the {@link TrackerLayoutLabelDto} matching the given ID or Name
     * @param user the current user whose rights are checked
     * @param layout the layout to search in
     * @param id the TrackerItemField ID
     * @param name the TrackerItemField Name
     * @return the matching field
     */
    public TrackerLayoutLabelDto getItemField(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, Integer id, String name) {
        if ((layout != null) && ((id != null) || (name != null))) {
            TrackerLayoutLabelDto field = layout.getField(id);

            // The name is used only when no field matches the ID.
            if ((field == null) && (name != null)) {
                field = layout.getFieldByName(name);
            }

            // A field the user cannot read is reported as not found.
            if ((field != null) && ((user == null) || this.hasAccess(user, item, layout, field, 1))) {
                return field;
            }
        }
        return null;
    }

    public TrackerLayoutLabelDto getItemField(UserDto user, TrackerItemDto item, Integer id, String name) {
        return this.getItemField(user, item, this.getItemLayout(item), id, name);
    }

    /**
     * Returns the item field value
     * @return the field value
     */
    @SuppressWarnings("unchecked")
    public <T> T getItemFieldValue(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field) {
        T result = null;

        if ((item != null) && (layout != null) && (field != null) && (field.getId() != null)) {
            // Extract value...
            if (field.isTable()) {
                result = (T) getTable(user, item, layout, field, false);
            } else if (field.getCompiledFormula() != null) {
                result = (T) field.getValue(item);
            } else {
                Object value = TrackerLayoutLabelDto.getValue(item, field.getId().intValue());

                // Values of a table column field arrive as a list of strings, one per row; each is
                // decoded and a string that fails to decode is kept as is.
                if (field.isTableColumn() && (value instanceof List)) {	// Make sure value is List
                    List<String> strings = (List<String>) value;
                    List<Object> values = Collections.emptyList();	// Set default result value

                    if (strings.size() > 0) {
                        values = new ArrayList<Object>(strings.size());

                        for (String string : strings ) {
                            try {
                                value = this.decodeString(field, string);
                            } catch (Exception ex) {
                                logger.error("Could not decode field " + field + " value string '" + string + "'", ex);
                                value = string;	// On error, simply add the String..
                            }
                            values.add(value);	// Add value string
                        }
                    }

                    result = (T) values;
                } else {
                    if (value instanceof String) {	// String values are decoded
                        try {
                            result = (T) this.decodeString(field, (String) value);
                        } catch (Exception ex) {
                            // A stored string that fails to decode is logged and the result stays
                            // null.
                            logger.error("Could not decode field " + field + " value string '" + value + "'", ex);
                        }
                    } else {
                        result = (T) value;
                    }
                }
            }
        }

        return result;
    }

    public void setItemFieldValue(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field, Object value) throws Exception {
        // Items or fields without an id are ignored silently.
        if (item == null || field == null || field.getId() == null) {
            return;
        }
        if (layout == null) {
            layout = getItemLayout(item);
        }
        if (field.isTable()) {
            setTable(user, item, layout, (Table) value);
        } else {
            if (field.isTableColumn()) {
                // Table column values are encoded to strings one by one. A non-collection or empty
                // value stores an empty list.
                List<String> values = Collections.emptyList();
                if (value instanceof Collection) {
                    Collection<?> objects = (Collection<?>) value;
                    if (objects.size() > 0) {
                        values = new ArrayList<String>(objects.size());
                        for (Object object : objects) {
                            values.add(TrackerItemFieldHandler.encodeString(field, object));
                        }
                    }
                }
                field.setValue(item, values);
            } else {
                // A null value is stored as null, clearing the field, without any encoding.
                if (value == null) {
                    // continue with the null value
                } else if (field.isUserDefined()) {
                    value = TrackerItemFieldHandler.encodeString(field, value);
                } else if (field.isForeignKey()) {
                    if (value instanceof Collection) {
                        Collection<?> values = (Collection<?>) value;
                        // Foreign key fields hold a single value, so only the first element of a
                        // collection is kept. An empty collection clears the field.
                        value = values.size() > 0 ? values.iterator().next() : null;
                    }
                } else if (field.isChoiceField()) {
                    if (value instanceof NamedDto) {
                        // Choice fields store lists, so a single option is wrapped.
                        value = Collections.singletonList((NamedDto) value);
                    }
                }
                field.setValue(item, value);
            }
        }
    }

    public Object checkItemFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field, FilterPredicate<?> predicate, Object value, boolean checkMemberFields, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers, boolean onlyWithItemAccess) {
        Object result = value;
        // Values of field 36 bypass every check, including member expansion and the predicate.
        if (field != null && field.getId() != null && field.getId().equals(TrackerLayoutLabelDto.BRANCH_MERGE_CHAIN_LABEL_ID)) {
            // values of the field with id 36 are returned unchecked
            return result;
        } else if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            if (values.size() > 0) {
                List<Object> checked = new ArrayList<Object>(values.size());
                for (Object object : values) {
                    // Each element is checked recursively. Nested collection results are flattened
                    // and deduplicated, and null or rejected elements are dropped. An empty input
                    // collection is returned as is.
                    if ((result = checkItemFieldValue(item, field, predicate, object, checkMemberFields, projRoleMembers, onlyWithItemAccess)) != null) {
                        if (result instanceof Collection) {
                            for (Object elem : (Collection<?>) result) {
                                if (elem != null && !checked.contains(elem)) {
                                    checked.add(elem);
                                }
                            }
                        } else {
                            checked.add(result);
                        }
                    }
                }
                result = checked;
            }
        } else if (value instanceof TrackerChoiceOptionDto) {
            result = mapFieldChoiceOption(item.getTracker(), field, (TrackerChoiceOptionDto) value);
        } else if (value instanceof NamedDto) {
            if (field.isUserReferenceField()) {
                // Member expansion runs only when the direct check finds no match. The expanded
                // members are then checked again recursively.
                if (checkMemberFields && (result = checkItemMemberFieldValue(item, field, value, projRoleMembers, onlyWithItemAccess)) == null) {
                    Object members = null;
                    if (((FilterPredicate) MemberFieldPredicate).evaluate(value)) {
                        members = getItemFieldValue(getUser(), item, getItemLayout(item), (TrackerLayoutLabelDto) value);
                    } else if (RolePredicate.evaluate(value)) {
                        RoleDto role = (RoleDto) value;
                        Set<UserDto> users = null;
                        Set<ArtifactDto> groups = null;
                        // Member type 4 allows groups and 2 allows users. When the field allows
                        // both and both are non-empty, groups come first in the combined list.
                        if (field.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_GROUP)) {
                            groups = getItemRoleGroups(item, role);
                        }
                        if (field.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_USER)) {
                            users = getItemRoleMembers(item, role, true);
                        }
                        if (groups != null && groups.size() > 0) {
                            if (users != null && users.size() > 0) {
                                List<NamedDto> roleMembers = new ArrayList<NamedDto>(groups.size() + users.size());
                                roleMembers.addAll(groups);
                                roleMembers.addAll(users); // allow both
                                members = roleMembers;
                            } else {
                                members = groups;
                            }
                        } else {
                            members = users;
                        }
                    } else if (GroupPredicate.evaluate(value)) {
                        if (field.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_USER)) {
                            members = getGroupMembers(getUser(), (ArtifactDto) value);
                        }
                    }
                    if (members != null) {
                        result = checkItemFieldValue(item, field, predicate, members, checkMemberFields, projRoleMembers, onlyWithItemAccess);
                    }
                }
            } else if (predicate != null) {
                // Non-user references pass only if the predicate accepts them. With no predicate,
                // the value is returned unchanged.
                result = ((FilterPredicate) predicate).evaluate(value) ? value : null;
            }
        }
        return result;
    }

    /**
     * Generic method to access the value of a single item field
     */
    public <T> T getItemFieldValueByFieldIdOrName(UserDto user, TrackerItemDto item, Integer fieldId, String fieldName) {
        TrackerLayoutDto layout = getItemLayout(item);
        TrackerLayoutLabelDto field = getItemField(user, item, layout, fieldId, fieldName);
        return getItemFieldValue(user, item, layout, field);
    }

    /**
     * Generic method to access the value of a single item field
     */
    public <T> T getItemFieldValueByFieldId(UserDto user, TrackerItemDto item, Integer fieldId) {
        return getItemFieldValueByFieldIdOrName(user, item, fieldId, null);
    }

    /**
     * Generic method to access the value of a single item field
     */
    public <T> T getItemFieldValueByFieldName(UserDto user, TrackerItemDto item, String fieldName) {
        return getItemFieldValueByFieldIdOrName(user, item, null, fieldName);
    }

    /**
     * Returns a default field mapping between the layouts of two trackers.
     *
     * @param sourceTrackerId the source tracker {@link Integer id}
     * @param targetTrackerId the target tracker {@link Integer id}
     * @return the {@link TrackerItemFieldMapping field mapping}
     */
    public TrackerItemFieldMapping getDefaultFieldMapping(Integer sourceTrackerId, Integer targetTrackerId) {
        TrackerLayoutDto source = getBasicLayout(sourceTrackerId);
        TrackerLayoutDto target = getBasicLayout(targetTrackerId);
        return new TrackerItemFieldMapping(source, target);
    }

    /**
     * Returns the cache map for a baseline and type id, creating the missing levels on demand, so
     * the result is never null. The null baseline is a valid key for current, non-versioned data.
     */
    protected Map<Integer, NamedDto> getItemCache(Baseline baseline, Integer typeId) {
        Map<Integer, NamedDto> itemCache = null;
        Map<Integer, Map<Integer, NamedDto>> baselineCache = null;
        if (baselineItemCache == null) {
            baselineItemCache = new HashMap<Baseline, Map<Integer, Map<Integer, NamedDto>>>(4);
        } else {
            baselineCache = baselineItemCache.get(baseline);
        }
        if (baselineCache == null) {
            baselineItemCache.put(baseline, baselineCache = new HashMap<Integer, Map<Integer, NamedDto>>(8));
        } else {
            itemCache = baselineCache.get(typeId);
        }
        if (itemCache == null) {
            baselineCache.put(typeId, itemCache = new HashMap<Integer, NamedDto>());
        }
        return itemCache;
    }

    /**
     * Read-only check that never creates cache levels. Returns false for a null type or id, or
     * when the cache was never built.
     */
    protected boolean itemCacheContainsKey(Baseline baseline, Integer typeId, Integer id) {
        if (baselineItemCache != null && typeId != null && id != null) {
            Map<Integer, Map<Integer, NamedDto>> baselineCache = baselineItemCache.get(baseline);
            if (baselineCache != null) {
                Map<Integer, NamedDto> itemCache = baselineCache.get(typeId);
                if (itemCache != null) {
                    return itemCache.containsKey(id);
                }
            }
        }
        return false;
    }

    @Override
    public Set<Integer> getTypeAlias(TrackerItemDto item) {
        return Collections.emptySet();
    }

    @Override
    public void preparePermissionCheck(EntityCache cache, Collection<TrackerItemDto> items) {
        if (cache != null && cache.getUser() != null && items != null && items.size() > 0) {
            Map<Integer, Set<Integer>> itemRefs = new HashMap<Integer, Set<Integer>>();
            itemRefs.put(EntityCache.TRACKER_ITEM_TYPE, new HashSet<Integer>());
            itemRefs.put(EntityCache.TRACKER_TYPE, new HashSet<Integer>());
            Map<Integer, Set<Integer>> itemsPerTracker = new HashMap<Integer, Set<Integer>>();
            // Plain items have no baseline, so all of their references are collected under the
            // null key.
            Map<Baseline, Map<Integer, Set<Integer>>> independentItemRefs = Collections.singletonMap(null, itemRefs);

            // Clear the temporary version specific item cache
            if (baselineItemCache != null) {
                baselineItemCache.clear();
            }
            Map<Integer, NamedDto> itemCache = getItemCache(null, EntityCache.TRACKER_ITEM_TYPE);
            for (TrackerItemDto item : items) {
                if (item != null && item.getId() != null) {
                    if (item.getTracker() != null && item.getTracker().getId() != null) {
                        Set<Integer> trackerItemIds = itemsPerTracker.get(item.getTracker().getId());
                        if (trackerItemIds == null) {
                            itemsPerTracker.put(item.getTracker().getId(), trackerItemIds = new HashSet<Integer>(items.size()));
                        }
                        trackerItemIds.add(item.getId());
                    }
                    // Placeholder entry. It marks the item as already collected before its
                    // references are loaded, and the second loop over the items replaces it.
                    itemCache.put(item.getId(), null);
                    collectReferences(item, 0, independentItemRefs, null, null);
                }
            }
            // Attachment permission checks are suspended while loading. The previous options are
            // restored in the finally block even if a load fails, so the shared cache does not
            // keep this override.
            EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
            try {
                for (Map.Entry<Integer, Set<Integer>> refs : itemRefs.entrySet()) {
                    // except for the directly collected items we pre-load all kinds of items
                     if (!EntityCache.TRACKER_ITEM_TYPE.equals(refs.getKey())) {
                        cache.load(refs.getKey(), refs.getValue());
                    }
                }
            } finally {
                cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
            }
            getItemsStaff(itemsPerTracker);
            for (TrackerItemDto item : items) {
                if (item != null && item.getId() != null) {
                    // The item cache is filled in two passes. First every id is put with a null
                    // value, and only after references, staff and choice options are loaded is it
                    // replaced by the permission-checked item. An unreadable item keeps a null
                    // value, so itemCacheContainsKey still reports it as known.
                    itemCache.put(item.getId(), checkPermissions(cache, item));
                }
            }
            getTrackersChoiceOptions(itemsPerTracker.keySet());
            itemsPerTracker.clear();
            itemRefs.clear();
        }
    }

    public void prepareRevisionCheck(EntityCache cache, Collection<TrackerItemRevisionDto> revisions) {
        if (cache != null && cache.getUser() != null && revisions != null && revisions.size() > 0) {
            Map<Integer, Set<Integer>> itemsPerTracker = new HashMap<Integer, Set<Integer>>();
            Set<Integer> baselineItemIds = null;
            Map<Baseline, Map<Integer, Set<Integer>>> baselineItemRefs = new HashMap<Baseline, Map<Integer, Set<Integer>>>();
            Map<Integer, Set<Integer>> independentRefs = new HashMap<Integer, Set<Integer>>();
            independentRefs.put(EntityCache.TRACKER_ITEM_TYPE, new HashSet<Integer>());
            independentRefs.put(EntityCache.TRACKER_TYPE, new HashSet<Integer>());
            baselineItemRefs.put(null, independentRefs);

            // Clear the temporary version specific item cache
            if (baselineItemCache != null) {
                baselineItemCache.clear();
            }
            for (TrackerItemRevisionDto revision : revisions) {
                TrackerItemDto item = revision != null ? revision.getDto() : null;
                if (item != null && item.getId() != null) {
                    if (item.getTracker() != null && item.getTracker().getId() != null) {
                        Set<Integer> trackerItemIds = itemsPerTracker.get(item.getTracker().getId());
                        if (trackerItemIds == null) {
                            itemsPerTracker.put(item.getTracker().getId(), trackerItemIds = new HashSet<Integer>(revisions.size()));
                        }
                        trackerItemIds.add(item.getId());
                    }
                    // Placeholder per baseline. A revision without a baseline lands in the null
                    // (current) bucket, shared with plain items.
                    getItemCache(revision.getBaseline(), EntityCache.TRACKER_ITEM_TYPE).put(item.getId(), null);
                }
            }

            // pre-load the specific version of the item attachments
            Map<Baseline, Set<Integer>> preLoadBaselineItemArtifactVersions = new HashMap<Baseline, Set<Integer>>();
            for (TrackerItemRevisionDto revision : revisions) {
                if (revision != null && revision.getBaseline() != null && revision.getDto() != null && revision.getDto().getAttachments() != null) {
                    List<Integer> currentIds = PersistenceUtils.grabIds(revision.getDto().getAttachments());
                    Set<Integer> baselineIds = preLoadBaselineItemArtifactVersions.get(revision.getBaseline());
                    if (baselineIds == null) {
                        preLoadBaselineItemArtifactVersions.put(revision.getBaseline(), baselineIds = new HashSet<Integer>());
                    }
                    baselineIds.addAll(currentIds);
                }
            }
            for (Map.Entry<Baseline, Set<Integer>> currentBaseline : preLoadBaselineItemArtifactVersions.entrySet()) {
                // Nodes of each baseline are loaded in one batch per baseline before references
                // are resolved. getNode lookups in the loop below rely on this.
                currentBaseline.getKey().loadNodes(PersistenceUtils.grabIds(currentBaseline.getValue()));
            }

            for (TrackerItemRevisionDto revision : revisions) {
                TrackerItemDto item = revision != null ? revision.getDto() : null;
                if (item != null && item.getId() != null) {
                    if (revision.getBaseline() != null) {
                        Map<Integer, Set<Integer>> itemRefs = baselineItemRefs.get(revision.getBaseline());
                        if (itemRefs == null) {
                            itemRefs = new HashMap<Integer, Set<Integer>>();
                            itemRefs.put(EntityCache.TRACKER_ITEM_TYPE, new HashSet<Integer>());
                            baselineItemRefs.put(revision.getBaseline(), itemRefs);
                        }
                        if (baselineItemIds == null) {
                            baselineItemIds = new HashSet<Integer>(revisions.size());
                        }
                        collectReferences(item, 0, baselineItemRefs, revision.getBaseline(), baselineItemIds);
                    } else {
                        collectReferences(item, 0, baselineItemRefs, null, null);
                    }
                }
            }
            // Besides skipping attachment permission checks, deleted attachments are also loaded,
            // because an older baseline may still reference them.
            EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions, EntityCache.Option.IgnoreDeletedFlag), true);
            try {
                for (Map.Entry<Baseline, Map<Integer, Set<Integer>>> baselineItems : baselineItemRefs.entrySet()) {
                    Baseline baseline = baselineItems.getKey();
                    Map<Integer, Set<Integer>> itemRefs = baselineItems.getValue();
                    for (Map.Entry<Integer, Set<Integer>> refs : itemRefs.entrySet()) {
                        // except for the directly collected items we pre-load all kinds of items
                        if (!EntityCache.TRACKER_ITEM_TYPE.equals(refs.getKey())) {
                            if (baseline != null) {
                                List<VersionReferenceDto<?>> vrefs = new ArrayList<VersionReferenceDto<?>>(refs.getValue().size());
                                for (Integer id : refs.getValue()) {
                                    if (EntityCache.ARTIFACT_TYPE.equals(refs.getKey())) {
                                        Directory.Node node = baseline.getNode(id);
                                        // A node missing from the baseline falls back to version 1
                                        // of the attachment.
                                        vrefs.add(new ArtifactRevision(id, Integer.valueOf(node != null ? node.getVersion() : 1), baseline));
                                    } else {
                                        vrefs.add(new VersionReferenceDto(refs.getKey(), id, baseline.getId()));
                                    }
                                }
                                EntityResolver.getInstance().resolve(cache.getUser(), vrefs);
                                Map<Integer, NamedDto> itemCache = getItemCache(baseline, refs.getKey());
                                for (VersionReferenceDto<?> vref : vrefs) {
                                    // Resolved references whose dto is not a NamedDto are stored
                                    // as null. The key stays present, so the entry counts as
                                    // looked up.
                                    itemCache.put(vref.getId(), vref.getDto() instanceof NamedDto ? (NamedDto) vref.getDto() : null);
                                }
                            } else {
                                cache.load(refs.getKey(), refs.getValue());
                            }
                        }
                    }
                    // Each baseline's reference sets are cleared once loaded, to release memory
                    // while the remaining baselines are processed.
                    itemRefs.clear();
                }
            } finally {
                cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
            }
            getItemsStaff(itemsPerTracker);
            for (TrackerItemRevisionDto revision : revisions) {
                TrackerItemDto item = revision != null ? revision.getDto() : null;
                if (item != null && item.getId() != null) {
                    getItemCache(revision.getBaseline(), EntityCache.TRACKER_ITEM_TYPE).put(item.getId(), checkPermissions(cache, item));
                }
            }
            getTrackersChoiceOptions(itemsPerTracker.keySet());
            itemsPerTracker.clear();
            baselineItemRefs.clear();

            // Revision history is fetched only when at least one revision had a baseline. Only
            // then is baselineItemIds created and filled.
            if (baselineItemIds != null && baselineItemIds.size() > 0) {
                getItemRevisionHistory(baselineItemIds);
                baselineItemIds.clear();
            }
        }
    }

    @Override
    public TrackerItemDto checkPermissions(EntityCache cache, TrackerItemDto item) {
        if (cache != null && item != null && !isReadable(cache.getUser(), item)) {
            return null;
        }
        return item;
    }

    public ArtifactDto checkAttachmentPermissions(UserDto user, TrackerItemDto item, ArtifactDto artifact) {
        if (user != null && artifact != null) {
            // The owner of an attachment always sees it. For anyone else, access is denied only
            // when explicit permissions exist and none of them grant access.
            if (!IdentifiableDto.equals(user, artifact.getOwner())) {
                List<AccessPermissionDto> permissions = entityCache.getAclCache().getObjectAccessPermissions(artifact.getId(), item != null ? item.getId() : null);
                if (permissions.size() > 0 && !hasAccess(user, item, getItemLayout(item), permissions, 1)) {
                    return null;
                }
            }
        }
        return artifact;
    }

    /**
     * Try to fetch the binary revision of an item attachment,
     * based on the last modification timestamp of the parent item fetched.
     *
     * @return the attachment revision not newer than the item, or the given attachment otherwise
     */
    public ArtifactDto restoreAttachmentRevision(UserDto user, TrackerItemDto item, ArtifactDto attachment) {
        if (isRestored(item) && attachment != null && attachment.getLastModifiedAt().compareTo(item.getModifiedAt()) > 0) {
            PaginatedDtoList<ArtifactDto> attachmentHistory = ArtifactDaoImpl.getInstance().getRevisionHistory(getUser(), attachment.getId(), null, null);
            if (attachmentHistory != null) {
                List<ArtifactDto> attachmentRevisions = attachmentHistory.getList();
                if (attachmentRevisions != null && attachmentRevisions.size() > 0) {
                    for (ArtifactDto attachmentRevision : attachmentRevisions) {
                        attachment = attachmentRevision;
                        if (attachmentRevision.getLastModifiedAt().compareTo(item.getModifiedAt()) <= 0) {
                            // we've eventually found an attachment that is older or equal to the item timestamp
                            break;
                        }
                    }
                }
            }
        }
        return attachment;
    }

    public void resolveItemReferences(TrackerItemDto item) {
        if (item != null) {
            TrackerDto tracker = entityCache.getTracker(item.getTracker());
            if (tracker != null) {
                item.setTracker(tracker);
            }
            item.setSubmitter(entityCache.getUser(item.getSubmitter()));
            item.setModifier(entityCache.getUser(item.getModifier()));
            if (item.getStatus() != null) {
                // The status and priority objects are replaced with the tracker's own choice
                // options, found by their ids. If the tracker is not in the cache, null is passed
                // as the tracker.
                item.setStatus(getFieldChoiceOption(tracker, STATUS_LABEL_ID, item.getStatus().getId()));
            }
            if (item.getNamedPriority() != null) {
                item.setNamedPriority(getFieldChoiceOption(tracker, PRIORITY_LABEL_ID, item.getNamedPriority().getId()));
            }
        }
    }

    @Override
    public TrackerItemDto createCacheEntry(EntityCache cache, TrackerItemDto item) {
        EnumSet<EntityCache.Option> options = null;
        // Restored items keep their historic references, so resolving is skipped. Deleted
        // attachments must also be loadable while the references are checked.
        boolean restored = isRestored(item);
        if (restored) {
            options = entityCache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
        }
        try {
            if (!restored) {
                resolveItemReferences(item);
            }
            checkReferences(item, null);

            // Cached entries are wrapped read-only. Only exact TrackerItemDto instances and pull
            // requests are wrapped, and other subclasses are returned as they are.
            if (item instanceof ScmPullRequestDto) {
                item = new ReadOnlyPullRequestDto(item);
            } else if (TrackerItemDto.class.equals(item.getClass())) {
                item = new ReadOnlyTrackerItemDto(item);
            }
        } finally {
            if (restored) {
                // The artifact options are reset only when they were changed above, so the null
                // options of a non-restored item are never applied.
                entityCache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
            }
        }
        return item;
    }

    public TrackerItemDto createBaselineEntry(EntityCache cache, Baseline baseline, TrackerItemDto item) {
        checkReferences(item, baseline);
        return item;
    }

    /**
     * Gathers the ids of entities that an item references, grouped per baseline and entity type,
     * so they can be loaded in bulk. The null baseline key holds references that do not depend on
     * a baseline, so refsPerBaseline must contain both the given baseline and null, and each must
     * already have a TRACKER_ITEM_TYPE set.
     */
    protected void collectReferences(TrackerItemDto item, int deep, Map<Baseline, Map<Integer, Set<Integer>>> refsPerBaseline, Baseline baseline, Set<Integer> itemIds) {
        final Map<Integer, Set<Integer>> baselineRefs = refsPerBaseline.get(baseline);
        final Set<Integer> processedItemIds = baselineRefs.get(EntityCache.TRACKER_ITEM_TYPE);

        // Follow referenced items at most one level deep
        if (item != null && item.getId() != null && deep < 2 && !processedItemIds.contains(item.getId())) {
            processedItemIds.add(item.getId());

            // Only items that have a revision in the baseline are recorded, so itemIds lists just
            // the items that must be restored from baseline history.
            if (baseline != null && itemIds != null && baseline.getItemRevision(item.getId()) != null) {
                itemIds.add(item.getId());
            }

            if (item.getTracker() != null && item.getTracker().getId() != null) {
                // Trackers are always collected under the null key, even when a baseline is given.
                final Map<Integer, Set<Integer>> independentRefs = refsPerBaseline.get(null);
                independentRefs.get(EntityCache.TRACKER_TYPE).add(item.getTracker().getId());
            }

            final TrackerItemDto parent = item.getParentItem();
            if (parent != null && parent.getId() != null) {
                // A parent that is already cached is skipped, so it is neither collected nor
                // descended into again.
                if (baseline != null) {
                    final Map<Integer, NamedDto> itemCache = getItemCache(baseline, EntityCache.TRACKER_ITEM_TYPE);
                    if (!itemCache.containsKey(parent.getId())) {
                        collectReferences(parent, deep + 1, refsPerBaseline, baseline, itemIds);
                    }
                } else {
                    if (!entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, parent.getId())) {
                        collectReferences(parent, deep + 1, refsPerBaseline, baseline, itemIds);
                    }
                }
            }

            // Field lists keep the same depth here; the list overload adds one only when it
            // descends into a tracker item.
            collectReferences(item.getAssignedTo(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getSupervisors(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getMilestones(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getPlatforms(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getSubjects(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getTeams(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getCategories(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getResolutions(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getSeverities(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getVersions(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getChildren(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getAttachments(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getBranchMergeChain(), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(item.getMergeInformation(), deep, refsPerBaseline, baseline, itemIds);
            // A singleton list of null is allowed, because the list overload skips null entries.
            collectReferences(Collections.singletonList(item.getBranchOriginalItem()), deep, refsPerBaseline, baseline, itemIds);
            collectReferences(Collections.singletonList(item.getBranchMasterItem()), deep, refsPerBaseline, baseline, itemIds);

            final Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();
            if (choiceLists != null && choiceLists.size() > 0) {
                for (List<? extends NamedDto> list : choiceLists.values()) {
                    collectReferences(list, deep, refsPerBaseline, baseline, itemIds);
                }
            }
        }
    }

    /**
     * Routes each referenced entity: tracker items are descended into unless already cached,
     * artifacts are collected under the baseline only when the baseline contains them, and other
     * referables are collected only when their type is TRACKER_ITEM_TYPE.
     */
    protected void collectReferences(List<? extends NamedDto> values, int deep, Map<Baseline, Map<Integer, Set<Integer>>> refsPerBaseline, Baseline baseline, Set<Integer> itemIds) {
        if (values != null && values.size() > 0) {
            for (NamedDto dto : values) {
                if (dto != null && dto.getId() != null) {
                    if (dto instanceof TrackerItemDto) {
                        final TrackerItemDto item = (TrackerItemDto)dto;

                        if (baseline != null) {
                            final Map<Integer, NamedDto> itemCache = getItemCache(baseline, EntityCache.TRACKER_ITEM_TYPE);
                            if (!itemCache.containsKey(item.getId())) {
                                collectReferences(item, deep + 1, refsPerBaseline, baseline, itemIds);
                            }
                        } else {
                            if (!entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, item.getId())) {
                                collectReferences(item, deep + 1, refsPerBaseline, baseline, itemIds);
                            }
                        }
                    } else if (dto instanceof ArtifactDto) {
                        final Integer typeId = GroupTypeClassUtils.objectToGroupType(dto);

                        // Artifacts that are not part of the baseline are collected under the null
                        // key, so they are loaded in their current state.
                        final Map<Integer, Set<Integer>> refs = refsPerBaseline.get(baseline == null || baseline.getNode(dto) == null ? null : baseline);
                        Set<Integer> ids = refs.get(typeId);
                        if (ids == null) {
                            refs.put(typeId, ids = new HashSet<Integer>());
                        }
                        ids.add(dto.getId());
                    } else if (dto instanceof ReferableDto) {
                        final Integer typeId = GroupTypeClassUtils.objectToGroupType(dto);
                        if (EntityCache.TRACKER_ITEM_TYPE.equals(typeId)) {
                            final Map<Integer, Set<Integer>> refs = refsPerBaseline.get(null);
                            Set<Integer> ids = refs.get(typeId);
                            if (ids == null) {
                                refs.put(typeId, ids = new HashSet<Integer>());
                            }
                            ids.add(dto.getId());
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the readable, cached view of a referenced item, or null when the user may not read
     * it. A reference wrapper input yields a new wrapper around the result that keeps the original
     * reference data.
     */
    protected TrackerItemDto getItemReference(TrackerItemDto itemWrapper, Baseline baseline) {
        TrackerItemDto item = (itemWrapper instanceof TrackerItemReferenceWrapperDto ? ((TrackerItemReferenceWrapperDto)itemWrapper).getOriginalTrackerItem() : itemWrapper);
        TrackerItemDto cached = null;

        if (item != null && item.getId() != null) {
            Integer version = null;
            final Map<Integer, NamedDto> itemCache = getItemCache(baseline, EntityCache.TRACKER_ITEM_TYPE);
            // The item cache is bypassed when the wrapper pins a revision, because the cached
            // entry may hold a different version than the one referenced.
            if (itemCache.containsKey(item.getId()) && !(itemWrapper instanceof TrackerItemReferenceWrapperDto && ((TrackerItemReferenceWrapperDto)itemWrapper).getReferenceDataDto().getRevision() != null)) {
                cached = (TrackerItemDto)itemCache.get(item.getId());
            } else if (baseline != null && (version = baseline.getItemRevision(item.getId())) != null) {
                if (itemWrapper instanceof TrackerItemReferenceWrapperDto && ((TrackerItemReferenceWrapperDto)itemWrapper).getReferenceDataDto().getRevision() != null) {
                    // A pinned reference revision takes precedence over the baseline revision of
                    // the item.
                    version = itemWrapper.getVersion();
                }
                // The item is cloned before restoring so that the instance passed in keeps its
                // current field values.
                final TrackerItemDto clone = item.clone();
                item = restore(clone, version, REFERENCE_FIELD_IDS, baseline);

                if (isReadable(getUser(), item)) {
                    resolveItemReferences(item);
                    item.setAssignedTo(checkReferences(item, item.getAssignedTo(), baseline));
                    item.setSupervisors(checkReferences(item, item.getSupervisors(), baseline));
                    cached = item;
                }
                // Null is cached as well for unreadable items, so a later lookup of the same id
                // hits the cache and is not checked again.
                itemCache.put(item.getId(), cached);
            } else if (itemWrapper instanceof TrackerItemReferenceWrapperDto && ((TrackerItemReferenceWrapperDto)itemWrapper).getReferenceDataDto().getRevision() != null) {
                final Integer revision = ((TrackerItemReferenceWrapperDto)itemWrapper).getReferenceDataDto().getRevision();
                if (entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, item.getId())) {
                    cached = entityCache.getTrackerItem(item.getId());
                }
                // The entity cache entry is reused only when its version equals the pinned
                // revision; otherwise a private clone is resolved. This result is never put into
                // the item cache, so a pinned revision cannot overwrite the shared entry.
                if (cached == null || cached.getVersion() == null || !cached.getVersion().equals(revision)) {
                    item = item.clone();
                    if (isReadable(getUser(), item)) {
                        resolveItemReferences(item);
                        item.setAssignedTo(checkReferences(item, item.getAssignedTo(), baseline));
                        item.setSupervisors(checkReferences(item, item.getSupervisors(), baseline));
                        cached = item;
                    }
                }
            } else if (entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, item.getId())) {
                cached = entityCache.getTrackerItem(item.getId());
            } else {
                item = item.clone();
                if (isReadable(getUser(), item)) {
                    resolveItemReferences(item);
                    item.setAssignedTo(checkReferences(item, item.getAssignedTo(), baseline));
                    item.setSupervisors(checkReferences(item, item.getSupervisors(), baseline));
                    cached = item;
                }
                // Null is cached for unreadable items here too, so permissions are evaluated once
                // per id.
                itemCache.put(item.getId(), cached);
            }
        }

        if (cached != null && itemWrapper instanceof TrackerItemReferenceWrapperDto) {
            final TrackerItemReferenceWrapperDto retWrapper = new TrackerItemReferenceWrapperDto(cached);
            retWrapper.setReferenceDataDto(((TrackerItemReferenceWrapperDto)itemWrapper).getReferenceDataDto());
            cached = retWrapper;
        }

        return cached;
    }


    /**
     * Replaces every reference on the item with its readable, resolved form, in place. Nothing
     * happens when there is no current user.
     */
    protected void checkReferences(TrackerItemDto item, Baseline baseline) {
        if (item != null && getUser() != null) {
            final TrackerItemDto parent = getItemReference(item.getParentItem(), baseline);
            item.setParent(parent);

            // Attachment permission checks are turned off while references are checked, and the
            // previous options are restored in finally even when a check throws.
            final EnumSet<EntityCache.Option> options = entityCache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
            try {
                item.setAssignedTo(checkReferences(item, item.getAssignedTo(), baseline));
                item.setSupervisors(checkReferences(item, item.getSupervisors(), baseline));
                item.setMilestones(checkReferences(item, item.getMilestones(), baseline));
                item.setPlatforms(checkReferences(item, item.getPlatforms(), baseline));
                item.setSubjects(checkReferences(item, item.getSubjects(), baseline));
                item.setTeams(checkReferences(item, item.getTeams(), baseline));
                item.setCategories(checkReferences(item, item.getCategories(), baseline));
                item.setResolutions(checkReferences(item, item.getResolutions(), baseline));
                item.setSeverities(checkReferences(item, item.getSeverities(), baseline));
                item.setVersions(checkReferences(item, item.getVersions(), baseline));
                item.setChildren(checkReferences(item, item.getChildren(), baseline));
                item.setAttachments(checkReferences(item, item.getAttachments(), baseline));
                item.setBranchMergeChain(checkReferences(item, item.getBranchMergeChain(), baseline));
                item.setBranchMasterItem(checkReference(item, item.getBranchMasterItem(), baseline));
                item.setBranchOriginalItem(checkReference(item, item.getBranchOriginalItem(), baseline));
                item.setMergeInformation(checkReferences(item, item.getMergeInformation(), baseline));

                final Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();
                if (choiceLists != null && !choiceLists.isEmpty()) {
                    final Iterator<Map.Entry<Integer, List<? extends NamedDto>>> it = choiceLists.entrySet().iterator();
                    while (it.hasNext()) {
                        final Map.Entry<Integer, List<? extends NamedDto>> entry = it.next();
                        final List<? extends NamedDto> checked = checkReferences(item, entry.getValue(), baseline);
                        if (checked != null && checked.size() > 0) {
                            entry.setValue(checked);
                        } else {
                            // Choice fields whose references are all unreadable are removed from
                            // the map instead of being kept as empty lists.
                            it.remove();
                        }
                    }
                }

                // The map is iterated over a copy because setCustomFieldReference changes the
                // item's own map during the loop.
                Map<Integer, List<TrackerItemReferenceWrapperDto>> customReferences = new TreeMap<Integer, List<TrackerItemReferenceWrapperDto>>(item.getCustomFieldReferences());
                for (Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry : customReferences.entrySet()) {
                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        final List<? extends NamedDto> checked = checkReferences(item, entry.getValue(), baseline);
                        // replace old list with new one containing just readable wrappers
                        item.setCustomFieldReference(entry.getKey(), (List) checked);
                    }
                }
            } finally {
                entityCache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends NamedDto> T checkReference(TrackerItemDto item, T value, Baseline baseline) {
        T result = null;
        if (value != null) {
            List<T> resultRefs = checkReferences(item, new ArrayList<T>(Collections.singletonList(value)), baseline);
            if (resultRefs != null && resultRefs.size() == 1) {
                result = resultRefs.get(0);
                // keep a branch reference typed as a branch
                if (value instanceof BranchDto && result != null && result instanceof TrackerDto) {
                    result = (T) BranchDto.narrow((TrackerDto) result);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected <T extends NamedDto> List<T> checkReferences(TrackerItemDto item, List<T> referables, Baseline baseline) {
        if (referables != null && referables.size() > 0) {
            final UserDto user = getUser();
            final List<T> checked = new ArrayList<T>(referables);
            for (ListIterator<T> it = checked.listIterator(); it.hasNext();) {
                final T check = it.next();
                if (check != null && check.getId() != null) {
                    if (check instanceof TrackerItemDto) {
                        final TrackerItemDto dto = getItemReference((TrackerItemDto) check, baseline);

                        if (dto != null) {
                            it.set((T) dto);
                        } else {
                            it.remove();
                        }
                    } else if (check instanceof ReferableDto) {
                        final Integer typeId = GroupTypeClassUtils.objectToGroupType(check);
                        NamedDto dto = null;

                        // The baseline's item cache takes precedence over the shared entity cache.
                        if (itemCacheContainsKey(baseline, typeId, check.getId())) {
                            dto = getItemCache(baseline, typeId).get(check.getId());
                        } else {
                            dto = entityCache.get(typeId, check.getId());
                        }

                        if (dto instanceof ArtifactDto) {
                            ArtifactDto artifact = (ArtifactDto) dto;
                            dto = checkAttachmentPermissions(user, item, artifact);
                            // The attachment revision is restored only outside a baseline; inside
                            // a baseline the entry from the baseline cache is kept.
                            if (dto != null && baseline == null) {
                                dto = restoreAttachmentRevision(user, item, artifact);
                            }
                        }

                        if (dto != null) {
                            it.set((T) dto);
                        } else {
                            it.remove();
                        }
                    }
                } else {
                    it.remove();
                }
            }

            referables = checked.isEmpty() ? null : checked;
        }

        return referables;
    }

    public void checkItemChoices(TrackerItemDto item) {
        checkItemChoiceLists(item, null);
    }

    /**
     * Check the choices of an item
     * @param item the current item
     * @param prev the previous revision of the same item
     */
    public void checkItemChoiceLists(TrackerItemDto item, TrackerItemDto prev) {
        if (item == null || item.getTracker() == null || item.getTracker().getId() == null) return;

        TrackerLayoutDto layout = getBasicLayout(item.getTracker().getId());

        // first set singular choices
        if (item.getStatus() != null) item.setStatus(getFieldChoiceOption(item.getTracker(),
                                                                        STATUS_LABEL_ID,
                                                                        item.getStatus().getId()));
        if (item.getNamedPriority() != null) item.setNamedPriority(getFieldChoiceOption(item.getTracker(),
                                                                        PRIORITY_LABEL_ID,
                                                                        item.getNamedPriority().getId()));

        // The previous revision is used only when it is the same item by ID; otherwise hidden old
        // values must not be merged in.
        if (prev == null || !IdentifiableDto.equals(item, prev)) prev = null;

        if (item.getReleaseMethod() != null) {
            item.setReleaseMethod(getFieldChoiceOption(item.getTracker(), RELEASE_METHOD_LABEL_ID, item.getReleaseMethod().getId()));
        }

        // Attachment permission checks are turned off in the entity cache while choices are
        // resolved, and the old options are restored in the finally block, even on failure.
        EnumSet<EntityCache.Option> options = entityCache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
        try {
            // ..and do the multiples...
            item.setAssignedTo(checkItemChoices(item, layout, NamedDto.class,
                                            item.getAssignedTo(),
                                            prev, prev != null ? prev.getAssignedTo() : null,
                                            ASSIGNED_TO_LABEL_ID));
            item.setSupervisors(checkItemChoices(item, layout, NamedDto.class,
                                            item.getSupervisors(),
                                            prev, (prev != null ? prev.getSupervisors() : null),
                                            SUPERVISOR_LABEL_ID));
            item.setMilestones(checkItemChoices(item, layout, NamedDto.class,
                                            item.getMilestones(),
                                            prev, prev != null ? prev.getMilestones() : null,
                                            MILESTONES_LABEL_ID));
            item.setPlatforms(checkItemChoices(item, layout, NamedDto.class,
                                            item.getPlatforms(),
                                            prev, prev != null ? prev.getPlatforms() : null,
                                            PLATFORM_LABEL_ID));
            item.setSubjects(checkItemChoices(item, layout, NamedDto.class,
                                            item.getSubjects(),
                                            prev, prev != null ? prev.getSubjects() : null,
                                            SUBJECT_LABEL_ID));
            item.setTeams(checkItemChoices(item, layout, NamedDto.class,
                                            item.getTeams(),
                                            prev, prev != null ? prev.getTeams() : null,
                                            TEAM_LABEL_ID));
            item.setCategories(checkItemChoices(item, layout, NamedDto.class,
                                            item.getCategories(),
                                            prev, prev != null ? prev.getCategories() : null,
                                            CATEGORY_LABEL_ID));
            item.setResolutions(checkItemChoices(item, layout, NamedDto.class,
                                            item.getResolutions(),
                                            prev, prev != null ? prev.getResolutions() : null,
                                            RESOLUTION_LABEL_ID));
            item.setSeverities(checkItemChoices(item, layout, NamedDto.class,
                                            item.getSeverities(),
                                            prev, prev != null ? prev.getSeverities() : null,
                                            SEVERITY_LABEL_ID));
            item.setVersions(checkItemChoices(item, layout, NamedDto.class,
                                            item.getVersions(),
                                            prev, prev != null ? prev.getVersions() : null,
                                            VERSION_LABEL_ID));
            item.setAttachments(checkItemChoices(item, layout, ArtifactDto.class,
                                            item.getAttachments(),
                                            prev, prev != null ? prev.getAttachments() : null,
                                            ATTACHMENTS_LABEL_ID));

            // The branch fields hold one reference each, so they are wrapped in single-element
            // lists to reuse the list check. A null or empty result leaves the existing value in
            // place.
            List<? extends TrackerItemReferenceWrapperDto> branchResult = checkItemChoices(item, layout, TrackerItemReferenceWrapperDto.class,
                    Collections.singletonList(item.getBranchOriginalItem()),
                    prev, prev != null ? Collections.singletonList(prev.getBranchOriginalItem()) : null,
                    BRANCH_ORIGINAL_ITEM_LABEL_ID);

            if (branchResult != null && !branchResult.isEmpty()) {
                item.setBranchOriginalItem(branchResult.get(0));
            }

            branchResult = checkItemChoices(item, layout, TrackerItemReferenceWrapperDto.class,
                    Collections.singletonList(item.getBranchMasterItem()),
                    prev, prev != null ? Collections.singletonList(prev.getBranchMasterItem()) : null,
                    BRANCH_MASTER_ITEM_LABEL_ID);

            if (branchResult != null && !branchResult.isEmpty()) {
                item.setBranchMasterItem(branchResult.get(0));
            }

            item.setBranchMergeChain(checkItemChoices(item, layout, NamedDto.class,
                    item.getBranchMergeChain(),
                    prev, prev != null ? prev.getBranchMergeChain() : null,
                    BRANCH_MERGE_CHAIN_LABEL_ID));

            item.setMergeInformation(checkItemChoices(item, layout, NamedDto.class,
                    item.getMergeInformation(),
                    prev, prev != null ? prev.getMergeInformation() : null,
                    MERGE_INFORMATION_LABEL_ID));

            Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();
            if (choiceLists != null && choiceLists.size() > 0) {
                for (Iterator<Map.Entry<Integer, List<? extends NamedDto>>>  it = choiceLists.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<Integer, List<? extends NamedDto>> entry = it.next();
                    Integer index = entry.getKey();
                    List<? extends NamedDto> choices = entry.getValue();
                    try {
                        if (index != null && choices != null) {
                            int typeId = TrackerLayoutLabelDto.getChoiceFieldId(index);
                            // An index that maps to no choice field gives -1; such entries are
                            // removed rather than checked.
                            if (typeId == -1) { it.remove(); continue; }
                            List<? extends NamedDto> checked = checkItemChoices(item, layout, NamedDto.class,
                                                                        choices,
                                                                        prev, prev != null ? prev.getChoiceList(index) : null,
                                                                        typeId);
                            // An empty checked list removes the field from the map instead of
                            // storing it.
                            if (checked == null || checked.isEmpty()) it.remove();
                            else entry.setValue(checked);
                        } else {
                            it.remove();
                        }
                    } catch (Throwable t) {
                        // skip this entry
                    }
                }
            }
            // Fields set only in the previous revision go through the check with no new values, so
            // hidden old values are carried over; fields the user could see are not.
            if (prev != null && (choiceLists = prev.getChoiceLists()) != null && choiceLists.size() > 0) {
                for (Map.Entry<Integer, List<? extends NamedDto>> entry : choiceLists.entrySet()) {
                    Integer index = entry.getKey();
                    if (index != null && item.getChoiceList(index) == null) {
                        int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(index);
                        if (fieldId == -1) continue;
                        item.setChoiceList(index, checkItemChoices(item, layout, NamedDto.class,
                                                                null,
                                                                prev, entry.getValue(),
                                                                fieldId));
                    }
                }
            }

            // The references are copied into a sorted map, so entries can be removed while
            // iterating without changing the item's own map, and fields are written back in index
            // order.
            Map<Integer, List<TrackerItemReferenceWrapperDto>> customFieldReferences  = new TreeMap<>(item.getCustomFieldReferences());
            if (customFieldReferences != null && customFieldReferences.size() > 0) {
                for (Iterator<Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>>>  it = customFieldReferences.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry = it.next();
                    Integer index = entry.getKey();
                    List<? extends NamedDto> choices = entry.getValue();
                    try {
                        if (index != null && choices != null) {
                            int typeId = TrackerLayoutLabelDto.getCustomFieldId(index);
                            if (typeId == -1) { it.remove(); continue; }
                            List<? extends NamedDto> checked = checkItemChoices(item, layout, NamedDto.class,
                                                                        choices,
                                                                        prev, prev != null ? prev.getCustomFieldReference(index) : null,
                                                                        typeId);
                            if (checked == null || checked.isEmpty()) it.remove();
                            else entry.setValue((List<TrackerItemReferenceWrapperDto>) checked);
                        } else {
                            it.remove();
                        }
                    } catch (Throwable t) {
                        // skip this entry
                    }
                }
            }

            // Only the surviving entries are written back; entries removed above are left
            // unchanged on the item.
            for (Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry : customFieldReferences .entrySet()) {
                    item.setCustomFieldReference(entry.getKey(), entry.getValue());
            }

            if (prev != null && (customFieldReferences  = prev.getCustomFieldReferences()) != null && customFieldReferences .size() > 0) {
                for (Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry : customFieldReferences .entrySet()) {
                    Integer index = entry.getKey();
                    if (index != null && item.getCustomFieldReference(index) == null) {
                        int fieldId = TrackerLayoutLabelDto.getCustomFieldId(index);
                        if (fieldId == -1) continue;
                        item.setCustomFieldReference(index, (List) checkItemChoices(item, layout, NamedDto.class,
                                                                null,
                                                                prev, entry.getValue(),
                                                                fieldId));
                    }
                }
            }
        } finally {
            entityCache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
        }

        // Flags are set last, because they depend on the choice values resolved above.
        TrackerItemFlagHandler.setFlags(item);
    }

    /**
     * Check an itemly linked choice list
     * @param item the current item
     * @param layout the layout of the tracker the current item belongs to
     * @param values the list of choice options to be checked
     * @param prev the previous revision of the same item
     * @param oldvals the previous list of choice options to be checked
     * @param fieldId the ID of the choice list field
     * @return the checked list
     */
    protected  <T extends NamedDto> List<? extends T> checkItemChoices(TrackerItemDto item, TrackerLayoutDto layout,
                                                                Class<T> valueClass,
                                                                List<? extends T> values,
                                                                TrackerItemDto prev, List<? extends T> oldvals,
                                                                Integer fieldId) {
        // A copy is made so removals and replacements never touch the caller's list; null or empty
        // input starts as a null result, not an empty list.
        List<T> result = values != null && values.size() > 0 ? new ArrayList<T>(values) : null;
        if (result != null && result.size() > 0) {
            for (ListIterator<T> it = result .listIterator(); it.hasNext();) {
                T dto = it.next();
                if (dto == null || dto.getId() == null) {
                    // Attachments may be new ArtifactDto objects not yet stored, so they are kept
                    // without an ID; any other null entry or entry without an ID is dropped.
                    if(ATTACHMENTS_LABEL_ID.equals(fieldId) && (dto instanceof ArtifactDto)){
                        // NOTE: we support ArtifactDto without ID
                        continue;
                    }
                    it.remove();
                    continue;
                }
                NamedDto resolved = null;
                if (dto instanceof ReferableDto) {
                    resolved = resolveItemFieldValue(item, fieldId, GroupTypeClassUtils.objectToGroupType(dto), dto.getId());
                    if (resolved instanceof TrackerItemDto) {
                        TrackerItemReferenceWrapperDto wrapper  = new TrackerItemReferenceWrapperDto((TrackerItemDto) resolved);

                        // The reference flags are read from the incoming wrapper before its
                        // reference data is moved to the new wrapper, so they can be restored
                        // after the association artifact is attached.
                        boolean propagateSuspects  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isPropagatingSuspects();
                        boolean reverseSuspect  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isReverse();
                        boolean bidirectionalSuspect  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isBiDirectReference();
                        boolean biDirectIncomingSuspected  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isBiDirectIncomingSuspected();
                        boolean biDirectOutgoingSuspected  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isBiDirectOutgoingSuspected();
                        boolean suspect  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isSuspected();
                        boolean propagateDependencies = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isPropagatingDependencies();

                        wrapper.setReferenceDataDto(((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto());
                        wrapper.getReferenceDataDto().setReferrerItemId(item.getId());
                        Integer associationId = wrapper.getReferenceDataDto().getAssocId();

                        if (associationId != null) {
                            ArtifactDto artifact = artifactDao.findById(getUser(), associationId);

                            if (artifact != null) {

                                // A read-only artifact is cloned before it is attached to the
                                // reference data, which is then changed on the item.
                                if(artifact instanceof ReadOnlyArtifactDto){
                                    artifact = artifact.clone();
                                }

                                wrapper.getReferenceDataDto().setAssociactionArtifact(artifact);

                                wrapper.getReferenceDataDto().setPropagatingSuspects(propagateSuspects);
                                wrapper.getReferenceDataDto().setReverse(reverseSuspect);
                                wrapper.getReferenceDataDto().setBiDirectReference(bidirectionalSuspect);
                                wrapper.getReferenceDataDto().setBiDirectOutgoingSuspected(biDirectOutgoingSuspected);
                                wrapper.getReferenceDataDto().setBiDirectIncomingSuspected(biDirectIncomingSuspected);
                                wrapper.getReferenceDataDto().setSuspected(suspect);
                                wrapper.getReferenceDataDto().setPropagatingDependencies(propagateDependencies);

                            }
                        }

                        // A read-only resolved item yields a read-only wrapper, so the reference
                        // stays as protected as the item it points to.
                        if (resolved instanceof ReadOnlyDto) {
                            wrapper = new ReadOnlyTrackerItemReferenceWrapperDto(wrapper);
                        }

                        resolved = wrapper;
                    }
                } else {
                    resolved = resolveItemFieldValue(item, fieldId, null, dto.getId());
                }


                // Any resolved value that is not of the requested class, including null when the
                // value cannot be resolved, is removed from the result.
                if (valueClass.isInstance(resolved)) it.set(valueClass.cast(resolved));
                else it.remove();
            }
        }

        UserDto user = getUser();
        // Old values the current user cannot see in the entity cache are carried over from the
        // previous revision, so an edit by this user does not drop them. This runs only when a
        // user is present.
        if (prev != null && oldvals != null && oldvals.size() > 0 && user != null) {
            for (T dto : oldvals) {
                // Values already in the result are skipped, so a carried-over value is never added
                // twice.
                if (dto instanceof ReferableDto && (result == null || !result.contains(dto))) {
                    NamedDto check = entityCache.get(dto);
                    // For attachments, the permission check against the previous revision decides;
                    // a null result means the value is hidden and is kept.
                    if (check instanceof ArtifactDto) check = checkAttachmentPermissions(user, prev, (ArtifactDto) check);
                    if (check == null) {
                        if (result == null) result = new ArrayList<T>(oldvals.size());
                        result.add(dto);
                    }
                }
            }
        }

        int fieldIndex = TrackerLayoutLabelDto.getChoiceFieldIndex(fieldId);
        if (result != null && !result.isEmpty()) {
            // Only the issue order choice field keeps its given order; every other non-empty
            // result is sorted by name, ignoring case.
            if(!CHOICE_FIELD_INDEXES_THAT_MUST_RETAIN_ORDERING.contains(fieldIndex)){
                return DtoComparator.IgnoreCase.sort(result);
            } else {
                //IMPORTANT: do not resort these fields !
                return result;
            }
        }

        // An empty result becomes null, so callers can remove the field instead of storing an
        // empty list.
        return null;
    }

    /**
     * Resolve the list of qualifiers for a list of reference field labels
     * @param fields a collection of reference field labels
     */
    public List<TrackerLayoutLabelDto> resolveReferenceFieldQualifiers(Collection<? extends TrackerLayoutLabelDto> fields) {
        // Null or empty input gives an immutable empty list; otherwise the result keeps the order
        // of the input with null fields left out.
        List<TrackerLayoutLabelDto> result = Collections.emptyList();
        if (fields != null && fields.size() > 0) {
            List<ReferenceDto<?>> domains = new ArrayList<ReferenceDto<?>>();
            result = new ArrayList<TrackerLayoutLabelDto>(fields.size());
            for (TrackerLayoutLabelDto field : fields) {
                if (field == null) continue;
                Collection<? extends ReferenceFilterDto> refFilters = field.getReferenceFilters();
                if (refFilters != null && refFilters.size() > 0) {
                    List<ReferenceFilterDto> resolved = new ArrayList<ReferenceFilterDto>(refFilters.size());
                    boolean link = false;
                    for (ReferenceFilterDto referenceFilter : refFilters) {
                        if (referenceFilter == null) continue;
                        ReferenceDto<?> domain = referenceFilter.getReference();
                        if (domain != null && EntityCache.TRACKER_TYPE.equals(domain.getTypeId()) && domain.getId() != null) {
                            // Only tracker references whose tracker is not yet loaded are
                            // gathered, so they can be resolved together in one call at the end.
                            if (!(domain.getDto() instanceof TrackerDto)) {
                                // A read-only reference is cloned, together with its filter if
                                // that is read-only, before the filter is pointed at the clone.
                                if (domain instanceof ReadOnlyDto) {
                                    domain = (ReferenceDto) domain.clone();
                                    if (referenceFilter instanceof ReadOnlyDto)
                                        referenceFilter = referenceFilter.clone();
                                    referenceFilter.setReference(domain);
                                }
                                domains.add(domain);
                                link = true;
                            }
                        }
                        resolved.add(referenceFilter);
                    }
                    // A field with unloaded tracker domains is wrapped in a linked label that
                    // carries the rewritten filters; other fields are returned unchanged.
                    if (link) {
                        TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
                        proxy.setReferenceFilters(resolved);
                        field = new LinkedLayoutLabelDto(proxy, field);
                    } else
                        resolved.clear();
                }
                result.add(field);
            }
            // The gathered domains are resolved once for all fields, filling in the references
            // already placed in the filters above.
            if (domains.size() > 0) entityCache.resolve(domains, false);
        }
        return result;
    }

    /**
     * Delete cached values of a given tracker
     * @param trackerId the ID of the tracker to be deleted from the cache; null is ignored
     */
    @Override
    public void delete(Integer trackerId) {
        if (trackerId != null) {
            if (choiceCache != null) choiceCache.remove(trackerId);
            if (layoutCache != null) layoutCache.remove(trackerId);
            if(transitionLayoutCache != null) transitionLayoutCache.remove(trackerId);
            // Staff entries are not keyed by tracker here, so the whole staff cache is cleared
            // whenever any tracker is deleted.
            if (itemStaffCache != null) itemStaffCache.clear();
        }
    }

    /**
     * Delete cached values of a given set of trackers
     * @param trackerIds the ID of the trackers to be deleted from the cache; null or empty is ignored
     */
    @Override
    public void delete(Collection<Integer> trackerIds) {
        if (trackerIds != null && trackerIds.size() > 0) {
            for (Integer trackerId : trackerIds)
                delete(trackerId);
        }
    }

    /**
     * Clear the tracker layout and choice cache.
     */
    @Override
    public void clearCache() {
        // Only the layout and choice caches are cleared; staff, revision, history and baseline
        // caches stay until clear() is called.
        if (choiceCache != null) choiceCache.clear();
        if (layoutCache != null) layoutCache.clear();
        if (transitionLayoutCache != null) transitionLayoutCache.clear();
    }

    public void clear() {
        clearCache();
        if (itemStaffCache != null) itemStaffCache.clear();
        if (itemRevisions != null) itemRevisions.clear();
        if (itemFieldHistory != null) itemFieldHistory.clear();
        if (baselineItemCache != null) baselineItemCache.clear();
    }

    /**
     * Setting the caches to null after clearing them means every later use must handle null
     * caches, as the null checks in this class do.
     */
    public void close() {
        clear();
        choiceCache = null;
        layoutCache = null;
        itemRevisions = null;
        itemStaffCache = null;
        itemFieldHistory = null;
        baselineItemCache = null;
        transitionLayoutCache = null;
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

}
