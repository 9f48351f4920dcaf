/*
 * Migrates users, projects, project members, bug tracker items with their history, comments and
 * attachments, news posts and associations from a BugDao source into a target server, through
 * RemoteApi calls that all pass the same session token. importAll runs the steps in dependency
 * order. Each created object, or its new id, is recorded in typeIdMap under its type and source
 * id, and later steps use these records to translate references such as submitters and association
 * ends. A choice map, which readChoiceMap can build from a properties file, renames users, roles
 * and field labels and defines predefined choice options. Empty protected prepare methods let
 * subclasses adjust objects before they are created.
 */
package com.oblavel.codebeamer.importer;

import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.remoting.RemoteApi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Logger;

public class BugImporter {

    public static final Logger logger = Logger.getLogger(BugImporter.class);

    /**
     * Object type ids used as keys of typeIdMap and ObjectTypes. Associations name their ends with
     * type ids that are looked up directly among these keys, so the source must use the same
     * numbering.
     */
    public static final Integer USER = 1;
    public static final Integer PROJECT = 2;
    public static final Integer TRACKER = 3;
    public static final Integer TASK = 9;
    public static final Integer COMMENT = 10;
    public static final Integer ATTACHMENT = 12;
    public static final Integer FORUM = 4;
    public static final Integer FORUM_POST = 11;
    public static final Integer STATUS = 7;
    public static final Integer PRIORITY = 2;

    /**
     * Pseudo field ids. When fieldMap maps a property name to one of these, readChoiceMap parses
     * that property as a user, role or label renaming instead of as tracker choice options.
     */
    public static final Integer USER_NAME = 110;
    public static final Integer MEMBER_ROLE = 111;
    public static final Integer FIELD_LABEL = 112;

    /**
     * Offset given to the first layout field that getOrCreateLayoutField adds to a tracker. Each
     * later added field of the same tracker gets 10 more: 260, then 270.
     */
    public static final Integer FIELD_OFFSET = 260;

    /**
     * Field ids that setupFieldPermissions grants to every role, in addition to the mapped fields
     * and the custom fields.
     */
    public static final Integer[] DefaultLabels = new Integer[] {
        0,
        1,
        76,
        79,
        77,
        75,
    };

    /**
     * Parameter list used to find a single-String constructor when a translated field value is
     * rebuilt from an option name.
     */
    public static final Class[] STRING_ARG = new Class[] { String.class };

    /**
     * Display names for logImportResult, kept in insertion order. The keys are also the only types
     * for which addImportedObject creates an id map.
     */
    public static final Map<Integer, String> ObjectTypes = new LinkedHashMap<Integer, String>(8);
    static {
        ObjectTypes.put(USER, "Users");
        ObjectTypes.put(PROJECT, "Projects");
        ObjectTypes.put(TRACKER, "Trackers");
        ObjectTypes.put(TASK, "Tracker Items");
        ObjectTypes.put(COMMENT, "Comments");
        ObjectTypes.put(ATTACHMENT, "Attachments");
        ObjectTypes.put(FORUM, "Forums");
        ObjectTypes.put(FORUM_POST, "Forum Posts");
    }

    /**
     * Reads the choice mapping from a properties file.
     *
     * Each property name is a mapped field name, its value a comma separated list of
     * key=name#id entries:
     * - user name field: maps old user names to new user names
     * - member role field: maps role ids to role names
     * - field label field: maps field names to new field labels
     * - any other field: defines tracker choice options, the key being the option offset
     */
    public static Map<Integer, Map<Object, Object>> readChoiceMap(Map<String, Integer> fieldMap, InputStream input) throws IOException {
        // Returned as is when fieldMap or input is null. It is replaced by a mutable HashMap
        // before any put.
        Map<Integer, Map<Object, Object>> choiceMap = Collections.emptyMap();

        if (fieldMap != null && input != null) {
            Properties choices = new Properties();
            choices.load(input);

            choiceMap = new HashMap<Integer, Map<Object, Object>>(choices.size());

            // Property names that fieldMap does not know, or whose values are blank, are skipped
            // entirely.
            for (Enumeration<?> fields = choices.propertyNames(); fields.hasMoreElements();) {
                String field = (String) fields.nextElement();
                Integer label = fieldMap.get(field);

                String values = choices.getProperty(field);
                if (label != null && StringUtils.isNotBlank(values)) {
                    Properties choice = new Properties();
                    // Commas become newlines so that each key=name#id entry is read as its own
                    // property line. ISO-8859-1 is the encoding Properties.load(InputStream)
                    // expects. A comma can therefore never appear inside a name.
                    choice.load(new ByteArrayInputStream(values.replaceAll(",", "\n").getBytes("ISO-8859-1")));

                    // Iterates over a copy of the keys, because each entry is removed and may be
                    // put back under a different key, such as an Integer role id or field id. That
                    // would break an iterator over the live key set.
                    for (Iterator<?> keys = (new ArrayList<Object>(choice.keySet())).iterator(); keys.hasNext();) {
                        String key = (String) keys.next();
                        // Removing the entry first means it is dropped whenever none of the
                        // branches below puts it back. This happens for a blank name, an unknown
                        // field label key, or an option whose name is blank after the id is cut
                        // off.
                        String name = (String) choice.remove(key);

                        Integer id = null;
                        if (StringUtils.isNotBlank(name)) {
                            int sep = name.indexOf('#');
                            if (sep != -1) {
                                try {
                                    // The text after '#' is the id. If it cannot be parsed, id
                                    // stays null and the option falls back to its key.
                                    id = Integer.valueOf(name.substring(sep + 1).trim());
                                } catch (Throwable ex) {
                                    logger.warn("Invalid ChoiceOption ID: " + field + ": " + key + "=" + name, ex);
                                }
                                // The name is only the part before '#'. For example, "High#17"
                                // gives the name "High", and "#17" gives null.
                                name = StringUtils.trimToNull(name.substring(0, sep));
                            }

                            // User names map old name to new name as strings. The '#' part is cut
                            // off, and any parsed id is ignored.
                            if (USER_NAME.equals(label)) {
                                choice.put(key, name);
                            } else if (MEMBER_ROLE.equals(label)) {
                                // Role keys must be integers, otherwise Integer.valueOf throws and
                                // the whole read fails. The result maps a role id to a role name,
                                // as mapRole expects.
                                Integer role = Integer.valueOf(key);
                                choice.put(role, name);
                            } else if (FIELD_LABEL.equals(label)) {
                                // Label keys are source field names. They are translated to field
                                // ids through fieldMap, matching how prepareTrackerLayout looks
                                // them up. Names that fieldMap does not know are dropped.
                                id = fieldMap.get(key);
                                if (id != null) {
                                    choice.put(id, name);
                                }
                            } else if (StringUtils.isNotBlank(name)) {
                                TrackerChoiceOptionDto option = new TrackerChoiceOptionDto();
                                option.setLabelId(label);
                                // An explicit id wins, otherwise the key is used. For example,
                                // "3=High#17" gives offset 3 and id 17, while "4=Low" gives offset
                                // 4 and id 4. The key must be an integer in both cases.
                                option.setId(id != null ? id : Integer.valueOf(key));
                                option.setName(name);
                                option.setOffset(Integer.valueOf(key));
                                option.setVisible(Boolean.TRUE);
                                choice.put(key, option);
                            }
                        }
                    }

                    // Stored even if every entry was dropped. A field label with an empty map
                    // still counts as predefined in setTrackerChoiceOptions.
                    choiceMap.put(label, choice);
                }
            }
        }

        return choiceMap;
    }

    protected BugDao dao;
    protected RemoteApi api;
    protected String token;

    protected Map<String, Integer> fieldMap;
    protected Map<Integer, Map<Object, Object>> choiceMap;

    /**
     * Per object type, maps each source id to the created DTO (users, projects) or to the new
     * Integer id (items, comments, attachments, posts).
     */
    protected Map<Integer, Map<Integer, Object>> typeIdMap = new HashMap<Integer, Map<Integer, Object>>(8);
    /**
     * Next free layout offset for added fields, keyed by tracker id.
     */
    protected Map<Integer, Integer> customFieldOffset = new HashMap<Integer, Integer>();

    /**
     * Null maps are replaced by empty ones, so later lookups need no null checks. Nothing is
     * fetched or created until an import method is called.
     */
    public BugImporter(BugDao source, Map<String, Integer> fields, Map<Integer, Map<Object, Object>> choices, RemoteApi target, String session) throws Exception {
        super();
        this.dao = source;
        this.api = target;
        this.token = session;
        this.fieldMap = fields != null ? fields : Collections.<String, Integer>emptyMap();
        this.choiceMap = choices != null ? choices : Collections.<Integer, Map<Object, Object>>emptyMap();
    }

    protected Map<String, Integer> getFieldMap() {
        return fieldMap;
    }

    protected Map<Integer, Map<Object, Object>> getChoiceMap() {
        return choiceMap;
    }

    protected Map<Integer, Object> getTypeIdMap(Integer type) {
        Map<Integer, Object> idMap = null;

        if (type != null) {
            idMap = typeIdMap.get(type);
        }

        return idMap;
    }

    /**
     * Ignored when either key is null, and when the type is not in ObjectTypes. Projects use a
     * LinkedHashMap so that importProjects later visits them in creation order. Repeating a source
     * id overwrites the earlier entry.
     */
    protected void addImportedObject(Integer type, Integer extId, Object newObj) {
        if (type != null && extId != null) {
            Map<Integer, Object> idMap = getTypeIdMap(type);
            if (idMap == null && ObjectTypes.containsKey(type)) {
                if (type.equals(PROJECT)) {
                    idMap = new LinkedHashMap<Integer, Object>(64);
                } else {
                    idMap = new HashMap<Integer, Object>(1024);
                }
                typeIdMap.put(type, idMap);
            }

            if (idMap != null) {
                idMap.put(extId, newObj);
            }
        }
    }

    public Object getImportedObject(Integer type, Integer extId) {
        if (type != null && extId != null) {
            Map<Integer, Object> idMap = getTypeIdMap(type);
            if (idMap != null) {
                return idMap.get(extId);
            }
        }

        return null;
    }

    /**
     * Accepts both kinds of recorded value. A plain Integer is returned as is, and for a DTO its
     * new id is returned. It gives null for unknown ids and for objects that are neither.
     */
    public Integer getImportedId(Integer type, Integer extId) {
        Object newObj = getImportedObject(type, extId);

        if (newObj instanceof Integer) {
            return (Integer) newObj;
        }

        if (newObj instanceof IdentifiableDto) {
            return ((IdentifiableDto) newObj).getId();
        }

        return null;
    }

    protected void logImportCount(Integer type) {
        Map<Integer, Object> ids = getTypeIdMap(type);
        if (ids != null) {
            String name = ObjectTypes.get(type);
            logger.info(ids.size() + " " + name + " successfully imported.");
        }
    }

    protected void logImportResult() {
        for (Integer type : ObjectTypes.keySet()) {
            logImportCount(type);
        }
    }

    /**
     * Order matters. Users must exist before members, submitters and history can be mapped, and
     * associations need the ids of every imported item and post. The finally block logs the counts
     * reached so far, even when a step throws.
     */
    public void importAll() throws Exception {
        try {
            importUsers();

            importProjects();

            importAssociations();

        } finally {
            logImportResult();
        }
    }

    public void importUsers() throws Exception {
        List<UserDto> users = dao.findAllUsers();
        logger.debug("Importing " + users.size() + " users ...");

        for (UserDto user : users) {
            // The source id is saved first because createUser's result replaces the user
            // reference, and that result is stored under the source id.
            Integer uid = user.getId();
            prepareUser(uid, user);

            logger.debug("Creating user " + user);
            user = api.createUser(token, user);
            addImportedObject(USER, uid, user);
        }
    }

    protected void prepareUser(Integer uid, UserDto user) throws Exception {
        // Applies the USER_NAME renaming from the choice map, keyed by the source user name. Names
        // without an entry stay unchanged.
        Map<Object, Object> mapping = getChoiceMap().get(USER_NAME);
        if (mapping != null) {
            String mappedName = (String) mapping.get(user.getName());
            if (mappedName != null) {
                user.setName(mappedName);
            }
        }

        // Names are derived from the email only when both first and last name are blank.
        if (StringUtils.isBlank(user.getFirstName()) && StringUtils.isBlank(user.getLastName())) {
            deriveNamesFromEmail(user);
        }
    }

    public UserDto mapUser(Integer uid) {
        return (UserDto) getImportedObject(USER, uid);
    }

    public static void deriveNamesFromEmail(UserDto user) {
        String firstname = user.getEmail();
        String lastname = null;

        if (StringUtils.isNotBlank(firstname)) {
            int at = firstname.indexOf('@');
            // A position above zero requires a non-empty part before '@'. An address starting with
            // '@' is split no further.
            if (at > 0) {
                String domain = StringUtils.trimToNull(firstname.substring(at + 1));
                if (domain != null && StringUtils.isBlank(user.getCompany())) {
                    int dot = domain.indexOf('.');
                    // Keeps only the label before the first dot of the domain, so "acme.com"
                    // becomes "acme".
                    if (dot > 0) {
                        domain = domain.substring(0, dot);
                    }

                    user.setCompany(WordUtils.capitalize(domain));
                }

                firstname = StringUtils.trimToNull(firstname.substring(0, at));
            }

            if (firstname != null) {
                int dot = firstname.indexOf('.');
                if (dot > 0) {
                    lastname = StringUtils.trimToNull(firstname.substring(dot + 1));
                    firstname = StringUtils.trimToNull(firstname.substring(0, dot));
                }

                user.setFirstName(WordUtils.capitalize(firstname));
                user.setLastName(WordUtils.capitalize(lastname));
            }
        }
    }

    public void importProjects() throws Exception {
        List<ProjectDto> projects = dao.findAllProjects();
        logger.debug("Importing " + projects.size() + " projects ...");

        // The first pass creates every project before any project data is imported. As a result,
        // every project is already in the id map when history values referring to other projects
        // are translated.
        for (ProjectDto project : projects) {
            Integer pid = project.getId();
            logger.debug("Preparing project " + project);
            prepareProject(pid, project);

            project = api.createProject(token, project);
            addImportedObject(PROJECT, pid, project);
        }

        Map<Integer, Object> importedProjects = getTypeIdMap(PROJECT);
        if (importedProjects != null) {
            for (Map.Entry<Integer, Object> entry : importedProjects.entrySet()) {
                // The second pass walks the LinkedHashMap in creation order. The stored value is
                // the project returned by createProject, which carries the target id.
                importProjectData(entry.getKey(), (ProjectDto) entry.getValue());
            }
        }
    }

    protected void prepareProject(Integer pid, ProjectDto project) throws Exception {
        if (StringUtils.isBlank(project.getDescription())) {
            // Blank descriptions are replaced by "-", so every created project has a non-blank
            // description.
            project.setDescription("-");
        }
    }

    protected void importProjectData(Integer pid, ProjectDto project) throws Exception {
        logger.debug("Importing project #" + pid);

        // Target roles are fetched once per project and shared by member and tracker import.
        Map<String, RoleDto> roles = findProjectRoles(project);

        int members = importProjectMembers(pid, project, roles);

        int bugs = importProjectTrackers(pid, project, roles);

        int news = importProjectNews(pid, project);

        if (logger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer(160);
            buf.append("Imported project #").append(pid).append(" as ").append(project).append(", with ")
                .append(members).append(" members, ")
                .append(bugs).append(" bugs, ")
                .append(news).append(" news");
            logger.debug(buf);
        }
    }

    /**
     * Keyed by role name. If two target roles share a name, the later one wins. It returns an
     * immutable empty map when the project has no roles.
     */
    public Map<String, RoleDto> findProjectRoles(ProjectDto project) {
        Map<String, RoleDto> roles = Collections.emptyMap();

        RoleDto[] found = api.findRolesByProject(token, project.getId());
        if (found != null && found.length > 0) {
            roles = new HashMap<String, RoleDto>(found.length);
            for (RoleDto role : found) {
                roles.put(role.getName(), role);
            }
        }

        return roles;
    }

    /**
     * A source role with a blank name is named through the MEMBER_ROLE mapping by its id. The
     * result is the target project role with that name, or null when there is no name or no
     * matching role.
     */
    protected RoleDto mapRole(RoleDto role, Map<String, RoleDto> roles) {
        if (role != null) {
            String name = role.getName();
            if (StringUtils.isBlank(name) && role.getId() != null) {
                Map<Object, Object> mapping = getChoiceMap().get(MEMBER_ROLE);
                if (mapping != null) {
                    name = (String) mapping.get(role.getId());
                }
            }

            if (StringUtils.isNotBlank(name)) {
                return roles.get(name);
            }
        }

        return null;
    }

    protected int importProjectMembers(Integer pid, ProjectDto project, Map<String, RoleDto> roles) throws Exception {
        List<GroupUserRoleDto> members = dao.findProjectMembers(pid);
        logger.info("Importing " + members.size() + " project members ...");

        // An explicit iterator is used so that members whose user or role cannot be mapped are
        // removed from the DAO's list. The returned size then counts only the members that were
        // actually added.
        for (Iterator<GroupUserRoleDto> mbrs = members.iterator(); mbrs.hasNext();) {
            GroupUserRoleDto member = mbrs.next();

            UserDto user = mapUser(member.getUser().getId());
            RoleDto role = mapRole(member.getRole(), roles);

            if (user != null && role != null) {
                api.addUserToRole(token, user.getId(), project.getId(), role.getId());
            } else {
                mbrs.remove();
            }
        }
        return members.size();
    }

    /**
     * Prefers the first tracker whose type id is 2, otherwise the first tracker. Gives null when
     * there are no trackers.
     */
    public TrackerDto findProjectBugTracker(ProjectDto project) {
        TrackerDto[] trackers = api.findTrackersByProject(token, project.getId());
        if (trackers == null) {
            return null;
        }

        for (TrackerDto tracker : trackers) {
            if (tracker.getType().getId().intValue() == 2) {
                return tracker;
            }
        }

        return (trackers != null && trackers.length > 0) ? trackers[0] : null;
    }

    protected int importProjectTrackers(Integer pid, ProjectDto project, Map<String, RoleDto> roles) throws Exception {
        TrackerDto tracker = findProjectBugTracker(project);

        if (tracker != null) {
            logger.debug("Configuring tracker " + tracker + " ...");

            // Links the tracker to the created project object before it is updated or used in
            // later calls.
            tracker.setProject(project);
            // disable the tracker workflow before importing
            if (tracker.isUsingWorkflow()) {
                tracker.setUsingWorkflow(false);
                api.updateTracker(token, tracker);
            }

            // The layout must be ready before choice options are set up, because
            // adjustTrackerChoiceOptions decides which fields are choice fields from it.
            TrackerLayoutDto layout = adjustTrackerLayout(pid, tracker, roles);

            Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = adjustTrackerChoiceOptions(pid, tracker, layout);

            // The count returned is the number of source bugs for the project.
            return importTrackerItems(pid, tracker, layout, choices);
        } else {
            logger.error("Could not find bug tracker for project " + project);
        }

        return 0;
    }

    protected TrackerLayoutDto adjustTrackerLayout(Integer pid, TrackerDto tracker, Map<String, RoleDto> roles) throws Exception {
        TrackerLayoutDto layout = api.findTrackerLayout(token, tracker.getId());

        prepareTrackerLayout(layout);

        return layout;
    }

    /**
     * Relabels layout fields from the FIELD_LABEL mapping. That mapping is keyed by field id,
     * because readChoiceMap turned the field names into ids.
     */
    protected void prepareTrackerLayout(TrackerLayoutDto layout) throws Exception {
        Map<Object, Object> naming = getChoiceMap().get(FIELD_LABEL);
        if (layout != null && layout.getFields() != null && naming != null) {
            for (TrackerLayoutLabelDto field : layout.getFields()) {
                String label = (String) naming.get(field.getId());
                if (label != null) {
                    field.setLabel(label);
                }
            }
        }
    }

    /**
     * Returns the existing field when the layout has one, and null for a null layout or a null or
     * negative id. Otherwise it appends a visible, non-listable field at the tracker's next offset
     * and advances that offset by 10.
     */
    protected TrackerLayoutLabelDto getOrCreateLayoutField(TrackerLayoutDto layout, Integer fieldId) {
        TrackerLayoutLabelDto field = null;

        if (layout != null && fieldId != null && fieldId.intValue() >= 0
                && (field = layout.getField(fieldId)) == null) {

            Integer offset = customFieldOffset.get(layout.getTracker().getId());
            if (offset == null) {
                offset = FIELD_OFFSET;
            }

            field = new TrackerLayoutLabelDto(fieldId.intValue());
            field.setOffset(offset);
            field.setVisible(Boolean.TRUE);
            field.setListable(Boolean.FALSE);

            List<TrackerLayoutLabelDto> fields = layout.getFields();
            // An empty list is replaced as well as a null one, so the new field goes into a fresh
            // list.
            if (fields == null || fields.isEmpty()) {
                fields = new ArrayList<TrackerLayoutLabelDto>();
            }

            fields.add(field);
            layout.setFields(fields);

            customFieldOffset.put(layout.getTracker().getId(), offset.intValue() + 10);
        }

        return field;
    }

    /**
     * Resolves a source field name to the layout field through fieldMap. It returns null when the
     * name is unmapped or the layout lacks that field.
     */
    protected TrackerLayoutLabelDto getTrackerField(TrackerLayoutDto tracker, String fieldname) {
        TrackerLayoutLabelDto field = null;

        if (tracker != null && fieldname != null) {
            Integer fieldId = fieldMap.get(fieldname);
            if (fieldId != null) {
                field = tracker.getField(fieldId);
            }
        }

        return field;
    }

    protected TrackerLayoutLabelDto createPermission(TrackerDto tracker, Integer fieldId, RoleDto role) {
        TrackerLayoutLabelDto permission = new TrackerLayoutLabelDto();
        permission.setTracker(tracker);
        permission.setId(fieldId);
        permission.setRoleId(role.getId());
        permission.setVisible(Boolean.TRUE);
        // Editability comes from the label id alone, not from the role.
        permission.setEditable(TrackerLayoutLabelDto.isEditableAtAll(fieldId));

        return permission;
    }

    /**
     * Builds one permission per role and field, covering default labels, mapped fields and custom
     * fields. With 2 roles, 6 defaults, 3 mapped fields and 1 custom field, the result holds 2 ×
     * 10 = 20 entries.
     */
    protected List<TrackerLayoutLabelDto> setupFieldPermissions(TrackerDto tracker, Collection<RoleDto> roles, Collection<TrackerLayoutLabelDto> customFields) {
        if (customFields == null) {
            customFields = Collections.emptyList();
        }
        List<TrackerLayoutLabelDto> permissions =
                new ArrayList<TrackerLayoutLabelDto>(roles.size() * (DefaultLabels.length + fieldMap.size() + customFields.size()));

        for (RoleDto role : roles) {
            for (Integer fldId : DefaultLabels) {
                permissions.add(createPermission(tracker, fldId, role));
            }

            for (Integer fldId : fieldMap.values()) {
                // The pseudo field ids only select choice map parsing, so no permission is created
                // for them.
                if (!USER_NAME.equals(fldId) && !MEMBER_ROLE.equals(fldId) && !FIELD_LABEL.equals(fldId)) {
                    permissions.add(createPermission(tracker, fldId, role));
                }
            }

            for (TrackerLayoutLabelDto custom : customFields) {
                permissions.add(createPermission(tracker, custom.getId(), role));
            }
        }

        return permissions;
    }

    protected Map<Integer, Map<Object, TrackerChoiceOptionDto>> adjustTrackerChoiceOptions(Integer pid, TrackerDto tracker, TrackerLayoutDto layout)
            throws Exception {
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> fieldChoices = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>(getChoiceMap().size());

        // All existing options of the tracker are deleted first, so only the options set below
        // remain.
        api.deleteTrackerChoiceOptions(token, tracker.getId());

        for (String fname : fieldMap.keySet()) {
            TrackerLayoutLabelDto field = layout.getField(fieldMap.get(fname));
            // Only mapped choice fields of this layout are handled, except fields 5 and 32, which
            // keep no options here and get no lookup map.
            if (field != null && field.isChoiceField()
                    && field.getId().intValue() != 5
                    && field.getId().intValue() != 32) {
                Map<Object, Object> choice = getChoiceMap().get(field.getId());
                List<TrackerChoiceOptionDto> options;
                if (choice != null) {
                    options = new ArrayList<TrackerChoiceOptionDto>(choice.size());
                    for (Object value : choice.values()) {
                        if (value instanceof TrackerChoiceOptionDto) {
                            TrackerChoiceOptionDto option = (TrackerChoiceOptionDto) value;
                            // The predefined options live in the choice map shared by every
                            // project. They are cloned so that setting this tracker does not
                            // change the shared objects.
                            option = (TrackerChoiceOptionDto) option.clone();
                            option.setTracker(tracker);
                            options.add(option);
                        }
                    }
                } else {
                    // Without a predefined list, the options come from the field's values in the
                    // source project. Blank values are skipped, and no id or offset is set.
                    List<String> choices = dao.findProjectFieldChoices(pid, fname);
                    options = new ArrayList<TrackerChoiceOptionDto>(choices.size());
                    for (String name : choices) {
                        if (StringUtils.isNotBlank(name)) {
                            TrackerChoiceOptionDto option = new TrackerChoiceOptionDto();
                            option.setTracker(tracker);
                            option.setLabelId(field.getId());
                            option.setName(name);
                            option.setVisible(Boolean.TRUE);
                            options.add(option);
                        }
                    }
                }

                fieldChoices.put(field.getId(), setTrackerChoiceOptions(tracker, field, options));
            }
        }

        return fieldChoices;
    }

    protected Map<Object, TrackerChoiceOptionDto> setTrackerChoiceOptions(TrackerDto tracker, TrackerLayoutLabelDto field, List<TrackerChoiceOptionDto> options) throws Exception {
        // A field counts as predefined when the choice map has an entry for it. That decides how
        // the lookup map is keyed.
        boolean predefined = getChoiceMap().get(field.getId()) != null;

        api.setTrackerChoiceOptions(token, options);

        // The options are read back after saving, so the lookup holds the target's stored options
        // with their assigned ids.
        TrackerChoiceOptionDto[] created = api.findTrackerChoiceOptions(token, tracker.getId(), field.getId());
        Map<Object, TrackerChoiceOptionDto> lookupMap = new HashMap<Object, TrackerChoiceOptionDto>(created.length * 2);
        for (TrackerChoiceOptionDto option : created) {
            if (predefined && option.getOffset() != null) {
                // Predefined options are keyed by offset both as an Integer and as a String, so
                // source values of either form match. For example, offset 3 is stored under 3 and
                // under "3". Other options are keyed by name.
                lookupMap.put(option.getOffset(), option);
                lookupMap.put(option.getOffset().toString(), option);
            } else {
                lookupMap.put(option.getName(), option);
            }
        }

        return lookupMap;
    }

    protected int importTrackerItems(Integer pid, TrackerDto tracker, TrackerLayoutDto layout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices)
            throws Exception {
        List<TrackerItemDto> bugs = dao.findProjectBugs(pid);
        logger.debug("Importing " + bugs.size() + " project bugs ...");

        for (ListIterator<TrackerItemDto> it = bugs.listIterator(); it.hasNext();) {
            TrackerItemDto bug = it.next();
            Integer bid = bug.getId();
            // Start time for the per-bug duration logged below.
            long now = System.currentTimeMillis();

            bug.setTracker(tracker);

            if (bug.getSubmitter() != null && bug.getSubmitter().getId() != null) {
                // mapUser returns null for a submitter that was not imported. Only a missing
                // source submitter falls back to the session user.
                bug.setSubmitter(mapUser(bug.getSubmitter().getId()));
            } else {
                bug.setSubmitter(api.getSessionUser(token));
            }

            for (Integer fldId : getFieldMap().values()) {
                TrackerLayoutLabelDto field = layout.getField(fldId);
                if (field != null) {
                    boolean isChoice = field.isChoiceField();
                    Map<Object, TrackerChoiceOptionDto> valueMap = null;
                    // Non-choice fields are only translated when a lookup map exists for their id.
                    // Otherwise the loop moves to the next field.
                    if (!isChoice && (valueMap = choices.get(field.getId())) == null) {
                        continue;
                    }

                    try {
                        Object value = field.getValue(bug);
                        if (value != null) {
                            if (isChoice) {
                                value = mapTrackerChoiceValue(field, choices, value);
                            } else {
                                String valstr = value.toString();
                                // A trailing ".0" is cut off, so a numeric value such as 3.0
                                // matches the offset key "3". The value is then rebuilt as the
                                // same class from the option name.
                                TrackerChoiceOptionDto mapval = valueMap.get(valstr.endsWith(".0")
                                        ? valstr.substring(0, valstr.length() - 2)
                                        : valstr);
                                if (mapval != null && mapval.getName() != null) {
                                    value = value.getClass().getConstructor(STRING_ARG).newInstance(mapval.getName());
                                }
                            }

                            field.setValue(bug, value);
                        }
                    } catch (Throwable ex) {
                        logger.error("Translating field '" + field + "' value failed", ex);
                    }
                }
            }

            prepareTrackerItem(bid, bug, layout, choices);

            // History and comments are prepared before the item is created and are sent with it as
            // choice lists 8998 and 8999.
            List<TrackerItemHistoryEntryDto> history = getTrackerItemHistory(bid, bug, layout, choices);

            List<TrackerItemCommentDto> comments = getTrackerItemComments(bid, bug);

            bug.setChoiceList(8998, history);
            bug.setChoiceList(8999, comments);

            bug = api.createTrackerItem(token, bug);
            // The new item id is recorded as an Integer under the source bug id, captured before
            // createTrackerItem replaced the reference.
            addImportedObject(TASK, bid, bug.getId());

            postProcessTrackerItemComments(comments);

            // Attachments are imported after the item exists, because they reference the created
            // item.
            int attachments = importTrackerItemAttachments(bid, bug);

            if (logger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                StringBuffer buf = new StringBuffer(100);
                buf.append("Imported bug #").append(bid).append(" as #").append(bug.getId()).append(", with ")
                    .append(history.size()).append(" history entries, ")
                    .append(attachments).append(" attachments, ")
                    .append(comments.size()).append(" comments")
                    .append(" in ").append(end - now).append("ms");
                logger.debug(buf);
            }
        }

        return bugs.size();
    }

    protected void prepareTrackerItem(Integer bid, TrackerItemDto item, TrackerLayoutDto layout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices) throws Exception {
    }

    /**
     * List values are changed in place. Users or options that cannot be mapped are removed from
     * the list. A single value may become null when it has no mapping.
     */
    protected Object mapTrackerChoiceValue(TrackerLayoutLabelDto field, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices, Object value) {
        if (field.isUserReferenceField()) {
            if (value instanceof List<?>) {
                for (ListIterator<IdentifiableDto> usrs = ((List) value).listIterator(); usrs.hasNext();) {
                    UserDto user = mapUser(usrs.next().getId());
                    if (user != null) {
                        usrs.set(user);
                    } else {
                        usrs.remove();
                    }
                }
            } else if (value instanceof UserDto) {
                value = mapUser(((UserDto) value).getId());
            }
        } else {
            if (value instanceof List<?>) {
                for (ListIterator<IdentifiableDto> opts = ((List) value).listIterator(); opts.hasNext();) {
                    TrackerChoiceOptionDto option = mapFieldChoiceValue(field, choices, opts.next());
                    if (option != null) {
                        opts.set(option);
                    } else {
                        opts.remove();
                    }
                }
            } else {
                value = mapFieldChoiceValue(field, choices, value);
            }
        }

        return value;
    }

    /**
     * Tells getTrackerItemHistory whether a history entry's string values must be translated. The
     * explicit ids 72 and 73 need this even when they are neither choice nor foreign key fields.
     */
    protected boolean fieldValuesNeedMapping(TrackerLayoutLabelDto field, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices) {
        if (field == null || field.getId() == null) {
            return false;
        }
        switch (field.getId().intValue()) {
            case 72:    // project reference
            case 73:    // tracker reference
                return true;
        }

        return (field.isChoiceField()
                || field.isForeignKey()
                || choices.containsKey(field.getId())
               );
    }

    /**
     * History values are strings. For user and reference fields they must hold integer ids, or
     * Integer.valueOf throws. Values with no mapping are kept, except that an unknown project
     * becomes "Deleted project N".
     */
    protected String mapHistoryFieldValue(TrackerLayoutLabelDto field, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices, String value) {
        if (field.isUserReferenceField()) {
            UserDto user = mapUser(Integer.valueOf(value));
            if (user != null) {
                value = String.valueOf(user.getId());
            }
        } else if (field.isChoiceField()) {
            TrackerChoiceOptionDto option = mapFieldChoiceValue(field, choices, value);
            if (option != null) {
                value = option.getName();
            }
        } else {
            switch (field.getId().intValue()) {
                case 72:
                {
                    ProjectDto project = (ProjectDto) getImportedObject(PROJECT, Integer.valueOf(value));
                    if (project != null) {
                        value = project.getInterwikiLink();
                    } else {
                        value = "Deleted project " + value;
                    }
                    break;
                }
                case 73:
                {
                    TrackerDto tracker = (TrackerDto) getImportedObject(TRACKER, Integer.valueOf(value));
                    if (tracker != null) {
                        value = tracker.getInterwikiLink();
                    }
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Gives null when the field has no lookup map or nothing matches. An option is looked up by
     * its id, or failing that by its name. Other identifiable values are looked up by id, and
     * plain values as they are, such as the name "High" or the offset "3".
     */
    protected TrackerChoiceOptionDto mapFieldChoiceValue(TrackerLayoutLabelDto field, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices, Object value) {
        TrackerChoiceOptionDto option = null;

        Map<Object, TrackerChoiceOptionDto> options = choices.get(field.getId());
        if (options != null) {
            Object lookup = null;

            if (value instanceof TrackerChoiceOptionDto) {
                option = (TrackerChoiceOptionDto) value;
                if (option.getId() != null) {
                    lookup = option.getId();
                } else if (option.getName() != null) {
                    lookup = option.getName();
                } else {
                    // An option with neither id nor name cannot be looked up and maps to null.
                    option = null;
                }
            } else {
                if (value instanceof IdentifiableDto) {
                    lookup = ((IdentifiableDto) value).getId();
                } else {
                    lookup = value;
                }
            }

            if (lookup != null) {
                option = options.get(lookup);
            }
        }

        return option;
    }

    protected List<TrackerItemHistoryEntryDto> getTrackerItemHistory(Integer bid, TrackerItemDto bug, TrackerLayoutDto layout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices) throws Exception {

        List<TrackerItemHistoryEntryDto> entries = dao.findBugHistory(bid);
        for (Iterator<TrackerItemHistoryEntryDto> it = entries.iterator(); it.hasNext();) {
            TrackerItemHistoryEntryDto entry = it.next();

            // Entries whose field name is unmapped or absent from the layout are logged and
            // removed.
            TrackerLayoutLabelDto field = getTrackerField(layout, entry.getFieldName());
            if (field != null) {
                entry.setTrackerItem(bug);
                entry.setLabel(field);
                // The field name is cleared once the label is resolved, so the entry is identified
                // by its label from here on.
                entry.setFieldName(null);

                if (entry.getSubmitter() != null && entry.getSubmitter().getId() != null) {
                    entry.setSubmitter(mapUser(entry.getSubmitter().getId()));
                }

                if (entry.getSubmitter() == null || entry.getSubmitter().getId() == null) {
                    // Entries with no mappable submitter are attributed to the bug's modifier, or
                    // else to its submitter.
                    entry.setSubmitter(bug.getModifier() != null ? bug.getModifier() : bug.getSubmitter());
                }

                if (fieldValuesNeedMapping(field, choices)) {
                    if (StringUtils.isNotBlank(entry.getNewValue())) {
                        entry.setNewValue(mapHistoryFieldValue(field, choices, entry.getNewValue()));
                    }
                    if (StringUtils.isNotBlank(entry.getOldValue())) {
                        entry.setOldValue(mapHistoryFieldValue(field, choices, entry.getOldValue()));
                    }
                }

                // The item reference is set only while the entry is prepared, then cleared. If the
                // hook returns false, the entry is dropped from the list.
                if (prepareTrackerItemHistoryEntry(entry)) {
                    entry.setTrackerItem(null);
                } else {
                    it.remove();
                }
            } else {
                logger.warn("Field '" + entry.getFieldName() + "' not migrated: Skipping history entry " + entry);
                it.remove();
            }
        }

        return entries;
    }

    protected boolean prepareTrackerItemHistoryEntry(TrackerItemHistoryEntryDto entry) throws Exception {
        return true;
    }

    protected int importTrackerItemAttachments(Integer bid, TrackerItemDto bug) throws Exception {
        List<TrackerItemAttachmentDto> files = dao.findBugAttachments(bid);
        for (TrackerItemAttachmentDto file : files) {
            Integer fid = file.getId();

            file.setTrackerItem(bug);

            if (file.getSubmitter() != null && file.getSubmitter().getId() != null) {
                file.setSubmitter(mapUser(file.getSubmitter().getId()));
            }

            if (file.getSubmitter() == null || file.getSubmitter().getId() == null) {
                file.setSubmitter(api.getSessionUser(token));
            }

            prepareTrackerItemAttachment(file);

            file = api.createTrackerItemAttachment(token, file);
            // The attachment record is created first, because the blob upload needs the new
            // attachment id.
            addImportedObject(ATTACHMENT, fid, file.getId());

            // Content is fetched only for a named file with a positive length. It is loaded fully
            // into memory before it is sent.
            if (StringUtils.isNotBlank(file.getFilename()) && file.getLength() != null && file.getLength() > 0L) {
                BinaryStreamDto content = dao.getBugFileContent(fid);
                if (content != null && content.getLength() != null) {
                    api.saveTrackerItemAttachmentBlob(token, file.getId(), BinaryStreamDtoHelper.loadToMemory(content));
                }
            }
        }

        return files.size();
    }

    protected void prepareTrackerItemAttachment(TrackerItemAttachmentDto attachement) throws Exception {
    }

    protected List<TrackerItemCommentDto> getTrackerItemComments(Integer bid, TrackerItemDto bug) throws Exception {
        List<TrackerItemCommentDto> comments = dao.findBugComments(bid);
        for (TrackerItemCommentDto comment : comments) {
            comment.setTrackerItem(bug);

            if (comment.getSubmitter() != null && comment.getSubmitter().getId() != null) {
                comment.setSubmitter(mapUser(comment.getSubmitter().getId()));
            }
            if (comment.getSubmitter() == null || comment.getSubmitter().getId() == null) {
                comment.setSubmitter(api.getSessionUser(token));
            }

            prepareTrackerItemComment(comment);

            // As with history entries, the item reference exists only during the prepare hook.
            comment.setTrackerItem(null);
        }

        return comments;
    }

    protected void prepareTrackerItemComment(TrackerItemCommentDto comment) throws Exception {
    }

    protected void postProcessTrackerItemComments(List<TrackerItemCommentDto> comments) {
        if (comments != null && !comments.isEmpty()) {
            for (TrackerItemCommentDto comment : comments) {
                // Records each comment's current id under that same id, so associations can
                // resolve comment ends.
                addImportedObject(COMMENT, comment.getId(), comment.getId());
            }
        }
    }

    /**
     * Only posts are imported, into the project's first forum whose type id is 4. The count of
     * posts is returned, or 0 when there is no news or no such forum.
     */
    protected int importProjectNews(Integer pid, ProjectDto project) throws Exception {
        List<ForumPostDto> news = dao.findProjectNews(pid);
        if (!news.isEmpty()) {
            ForumDto[] forums = api.findForumsByProject(token, project.getId());

            // the news forum is identified by its forum type
            for (ForumDto forum : forums) {
                if (forum.getType().getId().intValue() == 4) {
                    for (ForumPostDto post : news) {
                        Integer mid = post.getId();
                        post.setForum(forum);

                        if (post.getSubmitter() != null && post.getSubmitter().getId() != null) {
                            post.setSubmitter(mapUser(post.getSubmitter().getId()));
                        } else {
                            post.setSubmitter(api.getSessionUser(token));
                        }

                        prepareForumPost(post);

                        post = api.createForumPost(token, post);
                        addImportedObject(FORUM_POST, mid, post.getId());
                    }

                    // Returning here means the posts go into the first matching forum only. The
                    // warning below is reached only when no forum matched.
                    return news.size();
                }
            }

            logger.warn("No news forum for project " + project + " found");
        }

        return 0;
    }

    protected void prepareForumPost(ForumPostDto post) throws Exception {
    }

    protected void importAssociations() throws Exception {
        List<AssociationDto> assocs = dao.findAllAssociations();
        int counter = 0;

        logger.debug("Importing " + assocs.size() + " associations ...");

        for (AssociationDto assoc : assocs) {
            if (assoc.getSubmitter() != null && assoc.getSubmitter().getId() != null) {
                assoc.setSubmitter(mapUser(assoc.getSubmitter().getId()));
            } else {
                assoc.setSubmitter(api.getSessionUser(token));
            }

            if (assoc.getSubmittedAt() == null) {
                // A missing submission time becomes the time of import.
                assoc.setSubmittedAt(new Date());
            }

            // Both ends are translated through the id maps by their type ids. An end with an
            // unknown type or an id that was never imported becomes null.
            assoc.setFromId(getImportedId(assoc.getFromTypeId(), assoc.getFromId()));
            assoc.setToId(getImportedId(assoc.getToTypeId(), assoc.getToId()));

            // Associations with an unresolved end are skipped and not counted.
            if (assoc.getFromId() != null && assoc.getToId() != null) {
                assoc = api.createAssociation(token, assoc);
                ++counter;
            }
        }

        logger.info(counter + " associations successfully imported.");
    }

    protected void prepareAssociation(AssociationDto assoc) throws Exception {
    }
}
