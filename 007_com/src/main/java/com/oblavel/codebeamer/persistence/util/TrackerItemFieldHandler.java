package com.oblavel.codebeamer.persistence.util;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.HistoricItemFieldResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;

public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

    public interface Extension {

        public boolean isReadable(TrackerItemDto item, UserDto user);
        public boolean isWritable(TrackerItemDto item, UserDto user);

    }

    public static final Logger logger = Logger.getLogger(TrackerItemFieldHandler.class);

    private static final UserDao userDao                                = UserDaoImpl.getInstance();
    private static final TrackerItemManager trackerItemManager          = TrackerItemManager.getInstance();
    private static final TrackerLayoutDao trackerLayoutDao              = TrackerLayoutDaoImpl.getInstance();
    private static final TrackerItemHistoryDao trackerItemHistoryDao    = TrackerItemHistoryDaoImpl.getInstance();
    private static final EntityReferenceResolver entityReferenceResolver= EntityReferenceResolver.getInstance();
    private static final ArtifactDao artifactDao                        = ArtifactDaoImpl.getInstance();

    public static final Integer TYPE_LABEL_ID               = Integer.valueOf(1);
    public static final Integer PARENT_LABEL_ID             = Integer.valueOf(76);
    public static final Integer SUBMITTED_BY_LABEL_ID       = Integer.valueOf(6);
    public static final Integer SUBMITTED_AT_LABEL_ID       = Integer.valueOf(4);
    public static final Integer MODIFIED_BY_LABEL_ID        = Integer.valueOf(75);
    public static final Integer MODIFIED_AT_LABEL_ID        = Integer.valueOf(74);
    public static final Integer ASSIGNED_TO_LABEL_ID        = Integer.valueOf(5);
    public static final Integer SUPERVISOR_LABEL_ID         = Integer.valueOf(32);
    public static final Integer STATUS_LABEL_ID             = Integer.valueOf(7);
    public static final Integer PRIORITY_LABEL_ID           = Integer.valueOf(2);
    public static final Integer CATEGORY_LABEL_ID           = Integer.valueOf(13);
    public static final Integer SUBJECT_LABEL_ID            = Integer.valueOf(17);
    public static final Integer TEAM_LABEL_ID               = Integer.valueOf(21);
    public static final Integer PLATFORM_LABEL_ID           = Integer.valueOf(16);
    public static final Integer RESOLUTION_LABEL_ID         = Integer.valueOf(15);
    public static final Integer SEVERITY_LABEL_ID           = Integer.valueOf(14);
    public static final Integer VERSION_LABEL_ID            = Integer.valueOf(31);
    public static final Integer REFERERS_LABEL_ID           = Integer.valueOf(78);
    public static final Integer CHILDREN_LABEL_ID           = Integer.valueOf(79);
    public static final Integer TEMPLATE_LABEL_ID           = Integer.valueOf(82);
    public static final Integer FLAGS_LABEL_ID              = Integer.valueOf(85);
    public static final Integer STAFF_LABEL_ID              = Integer.valueOf(83);
    public static final Integer ATTACHMENTS_LABEL_ID        = Integer.valueOf(88);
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
    @Deprecated
    public static final Integer MILESTONES_LABEL_ID         = Integer.valueOf(30);
    public static final Integer SUBSCRIBED_BY_LABEL_ID      = Integer.valueOf(20);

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

    protected EntityCache entityCache;
    private Map<Integer, BasicLayoutDto> layoutCache = null;
    private Map<Integer, Map<ReferenceDto, ReadOnlyLayoutDto>> transitionLayoutCache;
    private Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> choiceCache = null;
    private Map<Integer, Map<Integer, Set<Integer>>> itemStaffCache = null;
    private Map<Baseline, Map<Integer, Map<Integer, NamedDto>>> baselineItemCache = null;
    private Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> itemRevisions = null;
    private Map<Integer, Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>>> itemFieldHistory = null;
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
                case 1:     // Type
                case 85:    // Flags
                case 76:    // Parent
                    return false;
                case 80:    // Description
                case 3:     // Name
                case 84:    // Description Format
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
                case 1:     // Type
                case 76:    // Parent
                case 79:    // Children
                case 88:    // Attachments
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

}
