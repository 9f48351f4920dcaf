package com.oblavel.codebeamer.importer;

import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Logger;

/**
 * The main class, which imports the bugtracker data for a project.
 */
public class BugImporter {

    /** The log4j Logger for this class. */
    public static final Logger logger = Logger.getLogger(BugImporter.class);

    /** Type IDs used for grouping imported objects per type */
    public static final Integer USER = 1;
    public static final Integer PROJECT = 2;
    public static final Integer TRACKER = 3;
    public static final Integer TASK = 9;
    public static final Integer ARTIFACT = 5;
    public static final Integer FORUM = 4;
    public static final Integer FORUM_POST = 11;
    public static final Integer STATUS = 7;
    public static final Integer PRIORITY = 2;
    public static final Integer USER_NAME = 110;
    public static final Integer MEMBER_ROLE = 111;
    public static final Integer FIELD_LABEL = 112;

    /** The first offset for those custom fields that do not have properly set offset field. */
    public static final Integer FIELD_OFFSET = 260;

    /** Pre-defined IDs for the default/mandatory bug fields, which the bugtrackers should contain by default. */
    public static final Integer[] DefaultLabels = { 0, 1, 75 };

    /** The argument types identifying the constructor (String). */
    public static final Class[] STRING_ARG = { String.class };

    /** The display names of the imported object types. */
    public static final Map<Integer, String> ObjectTypes = new LinkedHashMap<Integer, String>(8);
    static {
        ObjectTypes.put(USER, "Users");
        ObjectTypes.put(PROJECT, "Projects");
        ObjectTypes.put(TRACKER, "Trackers");
        ObjectTypes.put(TASK, "Tracker Items");
        ObjectTypes.put(ARTIFACT, "Comments/Attachments");
        ObjectTypes.put(FORUM, "Forums");
        ObjectTypes.put(FORUM_POST, "Forum Posts");
    }

    /**
     * Loads the mapping between external and internal tracker choice-values (users, statuses, tracker) from an input stream.
     *
     * @param fieldMap  The data fields grouped by their names.
     * @param in        An Input stream that contains property-lines defining the mapping from tracker field
     *                  choice-values to internal values.
     *
     * @return The choice-values grouped by their tracker-field-IDs and values.
     *
     * @throws IOException When the source Input stream read fails.
     */
    public static Map<Integer, Map<Object, Object>> readChoiceMap(Map<String, Integer> fieldMap, InputStream in)
    throws IOException {
        // With a null fieldMap or stream, the result is an immutable empty map, so callers must
        // not add entries to it.
        Map<Integer, Map<Object, Object>> choiceMap = Collections.emptyMap();

        if (fieldMap != null && in != null) {
            // Load and separate the field lines to process individually
            Properties allLists = new Properties();
            allLists.load(in);
            choiceMap = new HashMap<Integer, Map<Object, Object>>(allLists.size());

            // All field lines
            for (Enumeration<?> names = allLists.propertyNames(); names.hasMoreElements(); ) {
                String name = (String)names.nextElement();

                // Field-ID
                Integer fieldId = fieldMap.get(name);

                // One field line
                String entries = allLists.getProperty(name);
                if (fieldId == null || StringUtils.isBlank(entries))
                    continue;

                Properties choices = new Properties();
                // Commas are turned into line breaks so that a single property value holding a
                // comma-separated list such as "1=Open#5,2=Closed" loads as separate key=value
                // choices. ISO-8859-1 matches the encoding that Properties.load(InputStream)
                // expects.
                choices.load(new ByteArrayInputStream(entries.replaceAll(",","\n").getBytes("ISO-8859-1")));
                // The loop walks over a copy of the key set because each entry is removed and then
                // put back under a new key or value type, which would otherwise disturb the live
                // key set.
                for (Iterator<?> entryKeys = new ArrayList(choices.keySet()).iterator();
                     entryKeys.hasNext();
                     ) {
                    String key = (String)entryKeys.next();
                    // Removing the key before processing means a value that is blank, or that
                    // fails to decode, leaves no entry behind. Only successfully mapped choices
                    // remain in the map.
                    String value = (String)choices.remove(key);
                    Integer id = null;

                    // split val#id
                    if (StringUtils.isNotBlank(value)) {
                        // A value of the form "name#id" carries an explicit internal ID. For
                        // "Fixed#42", the name becomes "Fixed" and the ID becomes 42.
                        int offset = value.indexOf('#');
                        if (offset != -1) {
                            try {
                                // A non-numeric ID is only logged, and the entry falls back to the
                                // numeric key as its ID. Throwable is caught, so the same applies
                                // to a NumberFormatException.
                                id = Integer.valueOf(value.substring(offset + 1).trim());
                            } catch (Throwable ex) {
                                logger.warn("Invalid ChoiceOption ID: " + name + ": " + key + '=' + value, ex);
                            }
                            value = StringUtils.trimToNull(value.substring(0, offset));
                        }

                        // For user-name lines, the key is the old login and the value is the new
                        // login, both kept as strings. Any "#id" part has already been dropped.
                        if (USER_NAME.equals(fieldId)) {
                            choices.put(key, value);
                            continue;
                        }

                        // For member-role lines, the key must be numeric, because it becomes the
                        // Integer role ID that mapRole looks up. A non-numeric key throws
                        // NumberFormatException out of readChoiceMap.
                        if (MEMBER_ROLE.equals(fieldId)) {
                            id = Integer.valueOf(key);
                            choices.put(id, value);
                            continue;
                        }

                        // For field-label lines, the key is a field name resolved through
                        // fieldMap. Names that fieldMap does not know are dropped silently.
                        if (FIELD_LABEL.equals(fieldId)) {
                            if ((id = fieldMap.get(key)) != null)
                                choices.put(id, value);
                            continue;
                        }

                        // The status field decodes into the status-option subtype. Every other
                        // field decodes into a plain choice option.
                        TrackerChoiceOptionDto choiceOption =
                            (STATUS.equals(fieldId))
                          ? TrackerStatusOptionDto.decode(value)
                          : TrackerChoiceOptionDto.decode(value);
                        if (choiceOption != null) {
                            // The key must be numeric. Integer.valueOf throws on a non-numeric
                            // key, even when an explicit "#id" was given, because the offset step
                            // below parses the key again.
                            choiceOption.setId((id != null) ? id : Integer.valueOf(key));

                            // The original choice key is kept in the offset field
                            choiceOption.setOffset(Integer.valueOf(key));
                            choices.put(key, choiceOption);
                        }
                    }
                }

                // Lines whose field name is not in fieldMap, or whose value is blank, never get
                // here. choiceMap therefore has entries only for known, non-empty fields.
                choiceMap.put(fieldId, choices);
            }
        }

        return choiceMap;
    }

    protected BugDao dao;
    protected RemoteApi api;
    protected String token;
    protected Map<String, Integer> fieldMap;
    protected Map<Integer, Map<Object, Object>> choiceMap;
    protected Map<Integer /* importType */, Map<Integer /* extId */, Object>> typeIdMap = new HashMap<Integer, Map<Integer, Object>>(8);
    protected Map<Integer, Integer> customFieldOffset = new HashMap<Integer, Integer>();

    /**
     * Constructor that also initializes the field mapping and field-choice mapping.
     *
     * @param dao           The source Data-Access-Object.
     * @param fieldMap      The data field-ID grouped by their field-names as the import-mapping of fields from the source.
     * @param choiceMap     The mapping between external and internal tracker choice-values (users, statuses, tracker) as well as usernames.
     * @param api           The codeBeamer remote API client, which allows invocation of remote API calls to the codeBeamer server.
     * @param token         The security token, which has to be passed with every remote API call.
     */
    public BugImporter(BugDao dao, Map<String, Integer> fieldMap, Map<Integer, Map<Object, Object>> choiceMap, RemoteApi api, String token)
    throws Exception
    {
        this.dao = dao;
        this.api = api;
        this.token = token;

        // Null maps are replaced by immutable empty maps, so lookups never hit a null map, but
        // nothing can be added to these maps later.
        this.fieldMap = (fieldMap != null) ? fieldMap : Collections.EMPTY_MAP;
        this.choiceMap = (choiceMap != null) ? choiceMap : Collections.EMPTY_MAP;
    }

    protected Map<String, Integer> getFieldMap() {
        return this.fieldMap;
    }

    protected Map<Integer, Map<Object, Object>> getChoiceMap() {
        return this.choiceMap;
    }

    /**
     * Returns the import-result index-table for a type.
     *
     * @param type  The import DTO type-ID (see {@link BugImporter#USER,PROJECT,...}).
     * @return The import-result index-table for {@code type}, {@code null} if nothing was imported for it.
     */
    protected Map<Integer /* extId */, Object> getTypeIdMap(Integer type) {
        Map<Integer, Object> idMap = null;
        if (type != null)
            idMap = typeIdMap.get(type);

        return idMap;
    }

    /**
     * Saves the import result and associates the external ID with the newly imported DTO, which contains the internal ID.
     *
     * @param type  The import DTO type-ID (see {@link BugImporter#USER,PROJECT,...}) to associate with the external ID.
     * @param extId The external ID to associate with the internal DTO.
     * @param newObj The imported DTO that is persisted on the server.
     */
    protected void addImportedObject(Integer type, Integer extId, Object newObj) {
        if (type != null && extId != null) {
            Map<Integer, Object> idMap = getTypeIdMap(type);
            // Tables are created only for types listed in ObjectTypes. For any other type ID the
            // imported object is silently not recorded.
            if (idMap == null && ObjectTypes.containsKey(type)) {
                // Projects keep their insertion order, so that importProjects processes project
                // data in the order the projects were created.
                idMap = (PROJECT.equals(type))
                        ? new LinkedHashMap<Integer, Object>(64)
                      : new HashMap<Integer, Object>(1024);
                typeIdMap.put(type, idMap);
            }

            if (idMap != null)
                idMap.put(extId, newObj);
        }
    }

    /**
     * Retrieves an imported DTO by its external source-ID.
     *
     * @param type  The import DTO type-ID (see {@link BugImporter#USER,PROJECT,...}).
     * @param extId The external ID of the imported DTO.
     * @return The (presumably newly persisted) imported {@link com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto} object.
     */
    public Object getImportedObject(Integer type, Integer extId) {
        if (type != null && extId != null) {
            Map<Integer, Object> idMap = getTypeIdMap(type);
            if (idMap != null)
                return idMap.get(extId);
        }

        return null;
    }

    /**
     * Retrieves the internal (new) ID for the imported object that is associated with its external ID.
     *
     * @param importType The import DTO type-ID (see {@link BugImporter#USER,PROJECT,...}).
     * @param extId The external ID associated with the DTO to interrogate.
     * @return The newly assigned (internal) ID of the imported DTO object, {@code null} if it was not imported.
     */
    public Integer getImportedId(Integer importType, Integer extId) {
        Object newObj = getImportedObject(importType, extId);
        // An imported entry may be a bare internal ID, as for tracker items, or a whole DTO.
        if (newObj instanceof Integer)
            return (Integer)newObj;

        if (newObj instanceof IdentifiableDto)
            return ((IdentifiableDto)newObj).getId();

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
        for (Integer type: ObjectTypes.keySet())
            logImportCount(type);
    }

    /** Imports all users, projects, trackers and bugs along with their file attachments. */
    public void importAll()
    throws Exception
    {
        // The counts are logged even when a step throws, so a partial import still reports what
        // was created. Associations run last because they refer to objects created by the earlier
        // steps.
        try {
            importUsers();
            importProjects();
            importAssociations();
        } finally {
            logImportResult();
        }
    }

    /** Imports all users into ALP database. */
    public void importUsers()
    throws Exception
    {
        List<UserDto> users = dao.findAllUsers();
        logger.debug("Importing " + users.size() + " users ...");

        for (UserDto user: users) {
            Integer uid = user.getId();
            prepareUser(uid, user);
            logger.debug("Creating user " + user);
            // The user is replaced with the server's copy, so the stored entry carries the
            // internal ID that later mapUser calls return.
            user = api.createUser(token, user, user.getPassword());

            // Save the result
            addImportedObject(USER, uid, user);
        }
    }

    /**
     * Adjusts the default user.
     *
     * @param uid The original user-ID.
     * @param user The new user about to create on codeBeamer.
     */
    protected void prepareUser(Integer uid, UserDto user)
        throws Exception
    {
        // Try to map the old username to a new user
        Map<Object, Object> nameMap = getChoiceMap().get(USER_NAME);
        if (nameMap != null) {
            // The lookup uses the source login. A user without a mapping keeps its original name.
            String mappedName = (String)nameMap.get(user.getName());
            if (mappedName != null)
                user.setName(mappedName);
        }

        // Names are derived from the email only when both the first and the last name are blank.
        if (StringUtils.isBlank(user.getFirstName()) && StringUtils.isBlank(user.getLastName()))
            deriveNamesFromEmail(user);
    }

    /**
     * Translates the issue user-ID into the internal codeBeamer user object.
     * @param uid The external user-ID to translate.
     *
     * @return The internal user object, {@code null} if a mapping was not found for the external ID.
     */
    public UserDto mapUser(Integer uid) {
        return (UserDto)getImportedObject(USER, uid);
    }

    /**
     * Updates an issue user by the derived name from the given email address.
     * Replaces the first name, last name and company fields in the update when the names are derived successfully.
     *
     * @param user The issue user to update.
     */
    public static void deriveNamesFromEmail(UserDto user) {
        String firstname = user.getEmail();
        String lastname = null;

        // split name@domain
        if (StringUtils.isNotBlank(firstname)) {
            int o = firstname.indexOf('@');
            if (o > 0) {
                // Save to company, unless one is already set
                String company = StringUtils.trimToNull(firstname.substring(o + 1));
                if (company != null && StringUtils.isBlank(user.getCompany())) {
                    int p = company.indexOf('.');
                    // Only the first domain label is kept for the company name.
                    if (p > 0)
                        company = company.substring(0, p);
                    user.setCompany(WordUtils.capitalize(company));
                }

                firstname = StringUtils.trimToNull(firstname.substring(0, o));
            }

            //split f.l.
            if (firstname != null) {
                int l = firstname.indexOf('.');
                // With no dot, or a leading dot, the whole local part becomes the first name and
                // the last name is set to null.
                if (l > 0) {
                    lastname = StringUtils.trimToNull(firstname.substring(l+1));
                    firstname = StringUtils.trimToNull(firstname.substring(0, l));
                }

                // These setters always overwrite both names, even when the last name is null.
                user.setFirstName(WordUtils.capitalize(firstname));
                user.setLastName(WordUtils.capitalize(lastname));
            }
        }
    }

    /**
     * Imports all the projects and their trackers into the codeBeamer project.
     */
    public void importProjects()
    throws Exception
    {
        List<ProjectDto> projects = dao.findAllProjects();
        logger.debug("Importing " + projects.size() + " projects ...");

        // Save the result
        for (ProjectDto project: projects) {
            Integer pid = project.getId();
            logger.debug("Preparing project " + project);
            prepareProject(pid, project);
            project = api.createProject(token, project);

            addImportedObject(PROJECT, pid, project);
        }
        // Project data is imported only after all projects exist, so that references across
        // projects can be resolved.
        Map<Integer, Object> importedProjects = getTypeIdMap(PROJECT);
        if (importedProjects != null) {
            for (Map.Entry<Integer, Object> entry: importedProjects.entrySet())
                importProjectData(entry.getKey(), (ProjectDto)entry.getValue());
        }
    }

    /** Converts optional project data to codeBeamer format. */
    protected void prepareProject(Integer pid, ProjectDto project)
        throws Exception
    {
        // An empty description is replaced by "-", a non-blank placeholder.
        if (StringUtils.isBlank(project.getDescription()))
            project.setDescription("-");
    }

    /**
     * Import every project data referenced by {@code project}
     *
     * @param project The target project to receive the imported source project data.
     */
    protected void importProjectData(Integer pid, ProjectDto project)
    throws Exception
    {
        logger.debug("Importing project #" + pid);

        // Role definitions
        Map<String /* name */, RoleDto> roleMap = findProjectRoles(project);

        // Members
        int members = importProjectMembers(pid, project, roleMap);

        // Bugs and project history
        int bugs = importProjectTrackers(pid, project, roleMap);

        // News
        int news = importProjectNews(pid, project);

        if (logger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer(160);
            buf.append("Imported project #").append(pid).append(" as ").append(project).append(", with ");
            buf.append(members).append(" members, ");
            buf.append(bugs).append(" bugs, ");
            buf.append(news).append(" news");
            logger.debug(buf);
        }
    }

    /**
     * Returns the roles available in the current codeBeamer server.
     *
     * @param project The new project to retrieve roles for, which should have an ID.
     * @return The available roles grouped by their name.
     */
    public Map<String, RoleDto> findProjectRoles(ProjectDto project) {
        Map<String, RoleDto> roleMap = Collections.emptyMap();

        RoleDto[] roles = api.findRolesByProject(token, project.getId());
        // With no roles on the server, an immutable empty map is returned, and every member
        // mapping then yields null.
        if (roles != null && roles.length > 0) {
            roleMap = new HashMap<String, RoleDto>(roles.length);
            for (RoleDto role: roles)
                roleMap.put(role.getName(), role);
        }

        return roleMap;
    }

    /**
     * Maps the role returned by the import source to the roles available in the current codeBeamer server.
     *
     * @param role The role imported by the source.
     * @param roleMap The roles automatically created by codeBeamer grouped by their name.
     * @return The codeBeamer role that corresponds to the supplied role.
     */
    protected RoleDto mapRole(RoleDto role, Map<String, RoleDto> roleMap) {
        if (role != null) {
            String name = role.getName();

            // Resolve the external role-name by its ID
            if (StringUtils.isBlank(name) && role.getId() != null) {
                // When a source role has only an ID, its name comes from the member-role lines of
                // the choice file.
                Map<Object, Object> roleNameMap = getChoiceMap().get(MEMBER_ROLE);
                if (roleNameMap != null)
                    name = (String)roleNameMap.get(role.getId());
            }

            if (StringUtils.isNotBlank(name))
                return roleMap.get(name);
        }

        return null;
    }

    /**
     * Applies the persisted members of the source project to the given new project resource.
     *
     * @param pid The external ID of the project to import.
     * @param project The newly persisted codeBeamer project to import the members for.
     * @param roleMap The codeBeamer roles grouped by their names.
     * @return The number of imported members for the project.
     */
    protected int importProjectMembers(Integer pid, ProjectDto project, Map<String, RoleDto> roleMap)
    throws Exception
    {
        List<GroupUserRoleDto> members = dao.findProjectMembers(pid);
        logger.info("Importing " + members.size() + " project members ...");
        Map<UserDto, Set<RoleDto>> membersAndRoles = new HashMap<UserDto, Set<RoleDto>>();

        for (GroupUserRoleDto member: members) {
            UserDto user = mapUser(member.getUser().getId());
            RoleDto role = mapRole(member.getRole(), roleMap);
            // Members whose user or role cannot be mapped are skipped. Roles for the same user are
            // merged, so one call per user sets all of them.
            if (user == null || role == null)
                continue;

            Set<RoleDto> memberRoles = membersAndRoles.get(user);

            if (memberRoles == null) {
                memberRoles = new HashSet<RoleDto>();
                membersAndRoles.put(user, memberRoles);
            }

            memberRoles.add(role);
        }

        // assign users to project
        for (Map.Entry<UserDto, Set<RoleDto>> memberAndRoles: membersAndRoles.entrySet()) {
            UserDto user = memberAndRoles.getKey();
            List<Integer> roleIds = PersistenceUtils.grabIds(memberAndRoles.getValue());
            api.setUserProjectRoles(token, user.getId(), project.getId(), roleIds.toArray(new Integer[roleIds.size()]));
        }

        return membersAndRoles.size();
    }

    /**
     * Locates the bug-tracker for a new project, or its first tracker if there is no bug-tracker.
     *
     * @param project The newly imported {@code project}.
     * @return The bug-tracker of the new {@code project}.
     */
    public TrackerDto findProjectBugTracker(ProjectDto project) {
        // Find the Bug tracker
        TrackerDto[] trackers = api.findTrackersByProject(token, project.getId());
        if (trackers == null)
            return null;
        for (TrackerDto tracker: trackers)
            if (tracker.isA(TrackerTypeDto.BUG))
                return tracker;

        return (trackers != null && trackers.length > 0) ? trackers[0] : null;
    }

    /**
     * Imports all bugs for a new project.
     *
     * @param pid The external ID of the project to import.
     * @param project The newly created codeBeamer project.
     * @param roleMap The codeBeamer roles grouped by their names.
     * @return The number of imported bugs.
     * @throws Exception
     */
    protected int importProjectTrackers(Integer pid, ProjectDto project, Map<String, RoleDto> roleMap)
    throws Exception
    {
        TrackerDto tracker = findProjectBugTracker(project);
        if (tracker != null) {
            // a writable copy: the trackers that the remote API answers are read-only
            tracker = new TrackerDto(tracker);
            logger.debug("Configuring tracker " + tracker + " ...");
            tracker.setProject(project);

            // Turn off the Bugtracker workflow
            if (tracker.isUsingWorkflow()) {
                tracker.setUsingWorkflow(false);
                api.updateTracker(token, tracker);
            }

            // Update the field layout and the choice options
            TrackerLayoutDto layout = adjustTrackerLayout(pid, tracker, roleMap);
            // The layout and choice options must be prepared before the items, because item values
            // are mapped through the returned choice lookup tables.
            Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = adjustTrackerChoiceOptions(pid, tracker, layout);

            return importTrackerItems(pid, tracker, layout, choices);
        } else
            logger.error("Could not find bug tracker for project " + project);

        return 0;
    }

    /**
     * Retrieves the field layout of the tracker and prepares it for the import.
     *
     * @param pid
     * @param tracker
     * @param roleMap
     * @throws Exception
     */
    protected TrackerLayoutDto adjustTrackerLayout(Integer pid, TrackerDto tracker, Map<String, RoleDto> roleMap)
    throws Exception
    {
        // a writable copy: the layouts that the remote API answers are read-only
        TrackerLayoutDto layout = api.findTrackerLayout(token, tracker.getId()).clone();
        prepareTrackerLayout(layout);

        return layout;
    }

    /**
     * Modifies the layout to update it for the imported tracker.
     *
     * @param layout The imported tracker layout to update.
     */
    protected void prepareTrackerLayout(TrackerLayoutDto layout)
    throws Exception
    {
        // Try to map field-names for new field-IDs
        Map<Object, Object> nameMap = getChoiceMap().get(FIELD_LABEL);
        if (layout != null && layout.getFields() != null && nameMap != null) {
            for (TrackerLayoutLabelDto fld: layout.getFields()) {
                String name = (String)nameMap.get(fld.getId());
                if (name != null)
                    fld.setLabel(name);
            }
        }
    }

    /**
     * Retrieves the layout-field or creates a new field and adds it to the field layout for this tracker.
     *
     * @param layout    The target layout to add or retrieve the new field to, if {@code null} the method returns {@code null}.
     * @param fieldId   The internal field-ID, which is mapped to the external field.
     *
     * @return The field of the target layout or {@code null} if this method failed to retrieve it.
     */
    protected TrackerLayoutLabelDto getOrCreateLayoutField(TrackerLayoutDto layout, Integer fieldId) {
        TrackerLayoutLabelDto field = null;

        // Negative field-ID means - do not import this field!
        if (layout != null && fieldId != null && fieldId.intValue() >= 0) {
            // Fields already in the layout are returned as they are. Only unknown IDs create a new
            // custom field.
            if ((field = layout.getField(fieldId)) == null) {
                // Offsets are tracked per tracker. They start at FIELD_OFFSET and grow by 10 for
                // each new field, giving 260, 270, 280, and so on.
                Integer offset = customFieldOffset.get(layout.getTracker().getId());
                if (offset == null)
                    offset = BugImporter.FIELD_OFFSET;

                // Create a new custom field
                field = new TrackerLayoutLabelDto(fieldId.intValue());
                field.setOffset(offset);
                field.setListable(Boolean.FALSE);

                // Add the new field to the layout
                List<TrackerLayoutLabelDto> fields = layout.getFields();
                // An empty list is replaced by a new one as well, since an empty list returned by
                // the layout may not accept additions.
                if (fields == null || fields.isEmpty())
                    fields = new ArrayList<TrackerLayoutLabelDto>();
                fields.add(field);
                layout.setFields(fields);

                // Increase offset for the next field
                customFieldOffset.put(layout.getTracker().getId(), offset + 10);
            }
        }

        return field;
    }

    /**
     * Searches the tracker field by its origin name-mapping and retrieves the field from the tracker layout-field list, which represents its system definition.
     *
     * @param tracker   The target tracker of the field, which layout object contains the fields.
     * @param fieldname The name that maps to the new field-ID.
     *
     * @return The field mapped to the given field-name in the target tracker.
     */
    protected TrackerLayoutLabelDto getTrackerField(TrackerLayoutDto tracker, String fieldname) {
        TrackerLayoutLabelDto field = null;

        if (tracker != null && fieldname != null) {
            Integer fieldId = fieldMap.get(fieldname);

            if (fieldId != null)
                field = tracker.getField(fieldId);
        }

        return field;
    }

    /**
     * Constructs a layout-label definition with access permissions for a field, the same in every status.
     *
     * @param tracker The new target tracker of the field, NULL-able.
     * @param fId The tracker field-ID.
     * @param roles The list of roles to apply the permissions to.
     * @return The layout-label definition of the field with its permissions.
     */
    protected TrackerLayoutLabelDto createPermissions(TrackerDto tracker, Integer fId, Collection<RoleDto> roles) {
        TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
        field.setTracker(tracker);
        field.setId(fId);

        if (tracker != null && fId != null && roles != null && roles.size() > 0) {
            List<AccessPermissionDto> acls = new ArrayList<AccessPermissionDto>(roles.size());

            // Editable fields get write access, the others read access
            for (RoleDto r: roles)
                acls.add(new AccessPermissionDto(r,
                         (TrackerLayoutLabelDto.isEditableAtAll(fId))
                       ? 3
                       : 1));
            field.setAccessPermissions(acls);
            field.setAccessCtrl(TrackerLayoutLabelDto.ACL_SINGLE);
        }

        return field;
    }

    /**
     * Populates the list of layout-field configs with the permission profiles for all of the imported fields.
     *
     * @param tracker   The target tracker of the permissions field, NULL-able.
     * @param roles     The roles to set for the permission fields.
     *
     * @return The list of field-permissions configured for the given tracker and new roles.
     */
    protected List<TrackerLayoutLabelDto> setupFieldPermissions(TrackerDto tracker, Collection<RoleDto> roles, Collection<TrackerLayoutLabelDto> customFields)
    {
        if (customFields == null)
            customFields = Collections.emptyList();

        // The list is sized for the default, imported and custom fields together. Duplicate field
        // IDs across these groups each produce their own entry.
        List<TrackerLayoutLabelDto> permissionFields =
            new ArrayList<TrackerLayoutLabelDto>(DefaultLabels.length + fieldMap.size() + customFields.size());

        // Apply default fields
        for (Integer fId: DefaultLabels)
            permissionFields.add(createPermissions(tracker, fId, roles));

        // Apply imported fields
        for (Integer fId: fieldMap.values()) {
            // Skip the user-mapping fields
            if (USER_NAME.equals(fId) || MEMBER_ROLE.equals(fId) || FIELD_LABEL.equals(fId))
                continue;
            permissionFields.add(createPermissions(tracker, fId, roles));
        }

        // Apply existing custom fields
        for (TrackerLayoutLabelDto custom: customFields)
            permissionFields.add(createPermissions(tracker, custom.getId(), roles));

        return permissionFields;
    }

    /**
     * Removes existing tracker-item choice-options for this tracker and creates a new option-set for the tracker.
     *
     * @param pid
     * @param tracker The target tracker to update the choice options.
     * @param layout
     * @throws Exception
     */
    protected Map<Integer, Map<Object, TrackerChoiceOptionDto>> adjustTrackerChoiceOptions(Integer pid, TrackerDto tracker, TrackerLayoutDto layout)
        throws Exception
    {
        // Choices that are changing ID due to imported order or accounting
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> fieldChoices =
            new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>(getChoiceMap().size());

        // Reset options for this tracker
        api.deleteTrackerChoiceOptions(token, tracker.getId());

        for (String fname : fieldMap.keySet()) {
            TrackerLayoutLabelDto field = layout.getField(fieldMap.get(fname));

            // Only fields with choice-options
            if (field == null || !field.isChoiceField() || field.isUserReferenceField())  {
                continue;
            }

            // Returns the key-value mapping if it was set in the choice-import file
            Map<Object, Object> choices = getChoiceMap().get(field.getId());

            List<TrackerChoiceOptionDto> fieldOptions;

            // Apply the user-imported options
            if (choices != null) {
                fieldOptions = new ArrayList<TrackerChoiceOptionDto>(choices.size());
                for (Object choiceOption: choices.values()) {
                    // Do not alter old choice option IDs
                    if (choiceOption instanceof TrackerChoiceOptionDto) {
                        // Each option is cloned so that binding it to this tracker and field leaves the
                        // shared choiceMap entry, which is reused for every project, unchanged.
                        TrackerChoiceOptionDto option = ((TrackerChoiceOptionDto)choiceOption).clone();
                        option.setTracker(tracker);
                        option.setLabelId(field.getId());
                        fieldOptions.add(option);
                    }
                }
            }
            else {
                // Retrieve the choices for this field directly from the import source
                List<String> choiceLabels = dao.findProjectFieldChoices(pid, fname);

                fieldOptions = new ArrayList<TrackerChoiceOptionDto>(choiceLabels.size());
                for (String label: choiceLabels) {
                    if (StringUtils.isNotBlank(label))
                        fieldOptions.add(STATUS.equals(field.getId())
                                      ? new TrackerStatusOptionDto(tracker, null, label, null, 0) // default color-code
                                      : new TrackerChoiceOptionDto(tracker, field.getId(), null, label, null));
                }
            }

            fieldChoices.put(field.getId(), setTrackerChoiceOptions(tracker, field, fieldOptions));
        }

        return fieldChoices;
    }

    /**
     * Sends the full list of available choice-options to the remote codeBeamer server and retrieves the newly persisted set of choices, returning a map of translations.
     *
     * @param tracker       The choice field owner tracker.
     * @param field         The choice field-definition.
     * @param choiceOptions The initial set of the possible choice option values for choice-fields.
     *
     * @return The server'ified version of the {@code choiceOptions} for {@code tracker}.
     * @throws Exception When invocation of remote codeBeamer API failed.
     */
    protected Map<Object, TrackerChoiceOptionDto> setTrackerChoiceOptions(TrackerDto tracker, TrackerLayoutLabelDto field, List<TrackerChoiceOptionDto> choiceOptions)
        throws Exception
    {
        // Persist the new choices
        boolean predefined = (getChoiceMap().get(field.getId()) != null);
        api.setTrackerChoiceOptions(token, choiceOptions);
        // Read the persisted versions
        TrackerChoiceOptionDto[] choices = api.findTrackerChoiceOptions(token, tracker.getId(), field.getId());

        // For options from a choice file, lookups can use the original key as an Integer or as its
        // string form, because history values arrive as strings and field values as numbers.
        // Options without that information are looked up by their display name instead.
        Map<Object, TrackerChoiceOptionDto> lookupMap = new HashMap<Object, TrackerChoiceOptionDto>(choices.length * 2);
        for (TrackerChoiceOptionDto choice: choices) {
            // Add choice-option for default ID if such was given
            if (predefined && choice.getOffset() != null) {
                lookupMap.put(choice.getOffset(), choice);
                lookupMap.put(choice.getOffset().toString(), choice);
            } else
                lookupMap.put(choice.getName(), choice);
        }

        return lookupMap;
    }

    /**
     * Imports all matching bug-data, from user and choice field, into corresponding ALP field-values, and also imports the entire history for the bug if the options were set.
     *
     * @param pid The ID of the project to update.
     * @param tracker The target tracker for the project.
     * @param layout The default field-layout for the tracker.
     * @throws Exception
     */
    protected int importTrackerItems(Integer pid, TrackerDto tracker, TrackerLayoutDto layout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices)
        throws Exception
    {
        List<TrackerItemDto> bugs = dao.findProjectBugs(pid);
        logger.debug("Importing " + bugs.size() + " project bugs ...");
        for (ListIterator<TrackerItemDto> listIterator = bugs.listIterator(); listIterator.hasNext();) {
            TrackerItemDto bug = listIterator.next();
            Integer bid = bug.getId();
            long now = System.currentTimeMillis();

            bug.setTracker(tracker);
            // A submitter whose user was not imported maps to null and is not replaced with the
            // session user. Only a missing source submitter falls back to the session user.
            if (bug.getSubmitter() != null && bug.getSubmitter().getId() != null)
                bug.setSubmitter(mapUser(bug.getSubmitter().getId()));
            else
                bug.setSubmitter(api.getSessionUser(token)); //In case of missing reporter, set the user who executed the import

            // Map and set the mapped values ...
            for (Integer fieldId: getFieldMap().values()) {
                TrackerLayoutLabelDto field = layout.getField(fieldId);
                if (field == null)
                    continue;

                boolean isChoiceField = field.isChoiceField();
                Map<Object, TrackerChoiceOptionDto> mapping = null;

                // User/choice fields have to be mapped when their value is set
                if (!isChoiceField &&
                    (mapping = choices.get(field.getId())) == null)
                    continue;

                try {
                    // Retrieve the mapped field value
                    Object value = field.getValue(bug);
                    if (value != null) {
                        if (isChoiceField)
                            value = mapTrackerChoiceValue(field, choices, value);
                        else {
                            String valstr = value.toString();
                            // Numeric values that print with a trailing ".0", such as the Double
                            // 3.0, are reduced to "3" so that they match the integer-style keys of
                            // the choice file.
                            TrackerChoiceOptionDto mapval = mapping.get(valstr.endsWith(".0") ? valstr.substring(0, valstr.length()-2) : valstr);
                            if (mapval != null && mapval.getName() != null) {
                                // Instantiate field value from the inferred type of its value
                                value = value.getClass().getConstructor(BugImporter.STRING_ARG).newInstance(mapval.getName());
                            }
                        }
                        field.setValue(bug, value);
                    }
                } catch (Throwable ex) {
                    logger.error("Translating field '" + field + "' value failed", ex);
                }
            }

            // Final mapping, the bug is ready to track
            prepareTrackerItem(bid, bug, layout, choices);

            // Locally collected bug history
            List<TrackerItemRevisionDto> history = getTrackerItemHistory(bid, bug, layout, choices);
            // Sever-persisted bug history, as is
            if (history != null && history.size() > 0)
                bug.setChoiceList(8998, history);

            // Comments as artifacts
            List<ArtifactDto> comments = getTrackerItemComments(bid, bug);
            if (comments != null && comments.size() > 0)
                bug.setAttachments(comments);

            // Save bug with attachments and comments
            bug = api.createTrackerItem(token, bug);
            // Tracker items are recorded by internal ID only, which getImportedId accepts, while
            // getImportedObject returns an Integer for this type.
            addImportedObject(TASK, bid, bug.getId());

            // Import attachments for the bug
            int attachments = importTrackerItemAttachments(bid, bug);

            if (logger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                StringBuffer buf = new StringBuffer(100);
                buf.append("Imported bug #").append(bid).append(" as #").append(bug.getId()).append(", with ");
                buf.append(history.size()).append(" history entries, ");
                buf.append(attachments).append(" attachments, ");
                buf.append(comments.size()).append(" comments");
                buf.append(" in ").append(end - now).append("ms");
                logger.debug(buf);
            }
        }

        return bugs.size();
    }

    /**
     * Sets any final API-call values on the imported bug, which may be needed to persist or access certain values before the bug is persisted on the server.
     *
     * @param bid       The external ID of the bug being imported.
     * @param bug       The local tracker bug object to prepare for adding to the local project.
     * @param layout    The local tracker layout for verification.
     * @param choices   The full mapping of user and choice fields.
     *
     * @throws Exception In case final preparation of {@code bug} fails.
     */
    protected void prepareTrackerItem(Integer bid, TrackerItemDto bug, TrackerLayoutDto layout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices)
    throws Exception
    {
        // NOOP
    }

    /**
     * Translates the list of imported tracker item choice-field values to local values.
     *
     * @param field     The target field for the value, which is mapped to a sibling imported field-value.
     * @param choices   The full mapping of choice option value IDs to local IDs.
     * @param value     Either a single value, or a list of choice field values in the import.
     *
     * @return The translated local single-value or a list of values that represent what {@code value} meant before in the import.
     */
    protected Object mapTrackerChoiceValue(TrackerLayoutLabelDto field, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices, Object value)
    {
        if (field.isUserReferenceField()) {
            if (value instanceof List) {
                // List values are rewritten in place. Users that were not imported are removed, so
                // the list can shrink.
                for (ListIterator<IdentifiableDto> usrs = ((List<IdentifiableDto>)value).listIterator(); usrs.hasNext(); ) {
                    UserDto mapped = mapUser(usrs.next().getId());
                    if (mapped != null) {
                        usrs.set(mapped);
                    }
                    else
                        usrs.remove();
                }
            }
            else
            if (value instanceof UserDto) // mapping for the user-reference value
                value = mapUser(((UserDto)value).getId());
        }
        else
        if (value instanceof List) {
            // Choice values that have no local counterpart are removed from the list, not kept
            // unmapped.
            for (ListIterator<IdentifiableDto> opts = ((List<IdentifiableDto>)value).listIterator(); opts.hasNext();) {
                TrackerChoiceOptionDto mapped = mapFieldChoiceValue(field, choices, opts.next());
                if (mapped != null)
                    opts.set(mapped);
                else
                    opts.remove();
            }
        }
        else
            value = mapFieldChoiceValue(field, choices, value);

        return value;
    }

    /**
     * Matches the history-value field-types and maps user choice-values to local user/tracker.
     *
     * @param field     The target field for the history entry value, which is mapped to a sibling field.
     * @param choices   The full mapping of choice option value IDs to local IDs.
     *
     * @return {@code true} if {@code field} values require mapping, {@code false} if {@code field} has no values that need mapping.
     */
    protected boolean fieldValuesNeedMapping(TrackerLayoutLabelDto field, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices) {
        if (field != null && field.getId() != null) {
            switch (field.getId()) {
            // Project and tracker references always need mapping, even though they are neither
            // choice fields nor mapped through choices.
            case 72: // project
            case 73: // tracker
                return true;
            default:
                return (field.isChoiceField() || field.isForeignKey() || choices.containsKey(field.getId()));
            }
        }

        return false;
    }

    /**
     * Matches the history-value field-types and maps user choice-values to local user/tracker.
     *
     * @param field     The target field for the history entry value, which is mapped to a sibling field.
     * @param choices   The full mapping of choice option value IDs to local IDs.
     * @param value     The single value of the history entry.
     *
     * @return The mapped {@code value} for the history entry.
     */
    protected String mapHistoryFieldValue(TrackerLayoutLabelDto field, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices, String value) {
        if (field.isUserReferenceField()) {
            // User and project values in history are numeric external IDs. A non-numeric string
            // here throws NumberFormatException.
            UserDto user = mapUser(Integer.valueOf(value));
            if (user != null)
                value = String.valueOf(user.getId());
        }
        else
        if (field.isChoiceField()) {
            TrackerChoiceOptionDto option = mapFieldChoiceValue(field, choices, value);
            if (option != null)
                value = option.getName();
        }
        else {
            switch (field.getId()) {
            case 72: { // project
                ProjectDto project = (ProjectDto)getImportedObject(PROJECT, Integer.valueOf(value));
                // Project and tracker references are replaced by the interwiki link of the
                // imported object. A project that was not imported becomes a readable placeholder
                // text.
                if (project != null)
                    value = project.getInterwikiLink();
                else
                    value = "Deleted project " + value;
                break;
            }
            case 73: { // tracker
                TrackerDto tracker = (TrackerDto)getImportedObject(TRACKER, Integer.valueOf(value));
                if (tracker != null)
                    value = tracker.getInterwikiLink();
                break;
            }
            }
        }

        return value;
    }

    /**
     * Translates a choice-field into a valid local choice-value that approximately corresponds to {@code value} in the import.
     *
     * @param field     The target field for the value, which is mapped to a sibling imported field-value.
     * @param choices   The full mapping of choice option value IDs to local IDs.
     * @param value     The choice-type field value to translate to its local equivalent.
     *
     * @return The approximately corresponding local value that represents {@code value} if it should be mapped.
     */
    protected TrackerChoiceOptionDto mapFieldChoiceValue(TrackerLayoutLabelDto field, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices, Object value) {
        TrackerChoiceOptionDto option = null;

        Map<Object, TrackerChoiceOptionDto> options = choices.get(field.getId());
        if (options != null) {
            Object lookup = null;

            // An option with an ID is looked up by that ID, and otherwise by its name. An option
            // with neither maps to null.
            if (value instanceof TrackerChoiceOptionDto) {
                option = (TrackerChoiceOptionDto)value;
                if (option.getId() != null)
                    lookup = option.getId();
                else
                if (option.getName() != null)
                    lookup = option.getName();
                else
                    option = null;
            }
            else
            if (value instanceof IdentifiableDto)
                lookup = ((IdentifiableDto)value).getId();
            else
                lookup = value;

            // Map the option to local options
            if (lookup != null)
                option = options.get(lookup);
        }

        return option;
    }

    /**
     * Coalesces and translates every choice field value into the ALP user/choice-field value for each matching change entry it finds in the local history.
     *
     * @param bid       The external ID of the bug being imported.
     * @param bug       The local tracker bug object to prepare for adding to the local project.
     * @param layout    The local tracker layout for verification.
     * @param choices   The full mapping of user and choice fields.
     *
     * @return The translated revisions of the bug, starting with the creation revision.
     */
    protected List<TrackerItemRevisionDto> getTrackerItemHistory(Integer bid, TrackerItemDto bug, TrackerLayoutDto layout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices)
    throws Exception
    {
        List<TrackerItemRevisionDto> history = dao.findBugHistory(bid);
        if (history != null && history.size() > 0) {
            // The synthetic creation revision added at the end takes version 1. Imported revisions
            // are therefore numbered from 2 upward, in source order.
            int version = 1; // first revision must have always a version 1
            for (Iterator<TrackerItemRevisionDto> it = history.iterator(); it.hasNext(); ) {
                TrackerItemRevisionDto revision = it.next();
                // Revisions with no time or no submitter are dropped before they are numbered, so
                // they consume no version number.
                if (revision == null || revision.getSubmittedAt() == null || revision.getSubmitter() == null) {
                    logger.warn("Invalid revision '" + revision + "' not migrated: Skipped");
                    it.remove();
                    continue;
                }

                // Map history-entry user to persisted user
                revision.setSubmitter(mapUser(revision.getSubmitter().getId()));
                revision.setVersion(++version);

                if (revision.getChanges() != null && revision.getChanges().size() > 0) {
                    for (Iterator<TrackerItemHistoryEntryDto> changeIt = revision.getChanges().iterator(); changeIt.hasNext(); ) {
                        TrackerItemHistoryEntryDto entry = changeIt.next();

                        TrackerLayoutLabelDto field = getTrackerField(layout, entry.getFieldName());
                        if (field != null) {
                            // Map history-entry field to tracker layout field
                            entry.setVersion(revision.getVersion());
                            entry.setField(field);
                            // Once the entry is bound to the layout field, the external field name
                            // is cleared.
                            entry.setFieldName(null);

                            // Map entry values to local values
                            if (fieldValuesNeedMapping(field, choices)) {
                                if (StringUtils.isNotBlank(entry.getNewValue()))
                                    entry.setNewValue(mapHistoryFieldValue(field, choices, entry.getNewValue()));
                                if (StringUtils.isNotBlank(entry.getOldValue()))
                                    entry.setOldValue(mapHistoryFieldValue(field, choices, entry.getOldValue()));
                            }

                            if (prepareTrackerItemHistoryEntry(entry))
                                entry.setDto(null);
                            else {
                                // Drop the revision if the entry was rejected
                                it.remove();
                                break;
                            }
                        }
                        else {
                            // History entries for fields missing from the layout are removed one
                            // by one, while the rest of the revision is kept.
                            logger.warn("Field '" + entry.getFieldName() + "' not migrated: Skipping history entry " + entry);
                            changeIt.remove();
                        }
                    }
                }
            }

            // Add first entry for the creation
            history.add(0, new TrackerItemRevisionDto(null, 1, bug.getSubmitter(), bug.getSubmittedAt(), null, null));
        }

        return history;
    }

    /**
     * Called on each successfully imported TrackerItemHistoryEntry before it is stored.
     *
     * @param entry the entry that was imported
     * @return false if the revision of this entry should be dropped
     * @throws Exception
     */
    protected boolean prepareTrackerItemHistoryEntry(TrackerItemHistoryEntryDto entry)
        throws Exception
    {
        return true;
    }

    /**
     * Imports the file attachments associated with a bug.
     *
     * @param bid The external bug-ID.
     * @param bug The local persisted version of the bug already created on ALP server.
     *
     * @throws Exception When an attachment storage-API call failed.
     */
    protected int importTrackerItemAttachments(Integer bid, TrackerItemDto bug)
    throws Exception
    {
        List<ArtifactDto> files = dao.findBugAttachments(bid);
        for (ArtifactDto file: files) {
            Integer fid = file.getId();
            // An owner that maps to no imported user is replaced with the session user.
            if (file.getOwner() != null && file.getOwner().getId() != null)
                file.setOwner(mapUser(file.getOwner().getId()));
            if (file.getOwner() == null || file.getOwner().getId() == null)
                file.setOwner(api.getSessionUser(token)); //In case of missing reporter, set the user who executed the import

            prepareTrackerItemAttachment(file);

            // Binary data
            BinaryStreamDto content = null;
            // Binary content is fetched only for named files with a positive size. Otherwise the
            // attachment is sent without content.
            if (StringUtils.isNotBlank(file.getName()) && file.getFileSize() != null && file.getFileSize() > 0) {
                content = dao.getBugFileContent(fid);
                // the attachment is stored under the content's name: the prepared one
                if (content != null)
                    content.setFileName(file.getName());
                // The stream is loaded into memory before the remote call, when its length is
                // known.
                if (content != null && content.getLength() != null)
                    BinaryStreamDtoHelper.loadToMemory(content);
            }

            api.addUpdTrackerItemAttachments(token, bug.getId(), file, (content != null) ? new BinaryStreamDto[] { content } : null, null);
        }

        return files.size();
    }

    /**
     * Performs final customization on the attachments before they are stored in the bug.
     *
     * @param attachment The local attachment object to prepare for adding to the local bug.
     */
    protected void prepareTrackerItemAttachment(ArtifactDto attachment)
    throws Exception
    {
        // Imported attachments are created as new artifacts, so their ID must be cleared
        attachment.setId(null);
    }

    /**
     * Imports all comments of the current bug as comment artifacts.
     *
     * @param bid The external bug-ID.
     * @param bug The local version of the bug about to be created on ALP server.
     *
     * @return The prepared comments of the bug.
     */
    protected List<ArtifactDto> getTrackerItemComments(Integer bid, TrackerItemDto bug)
    throws Exception
    {
        List<ArtifactDto> comments = dao.findBugComments(bid);
        for (ArtifactDto comment: comments) {
            // Set the comment type and name prior to creating the artifact
            comment.setTypeId(15);
            // The name is built from the external comment ID, before the preparation hook clears
            // that ID.
            comment.setName("Comment-" + comment.getId());

            if (comment.getOwner() != null && comment.getOwner().getId() != null)
                comment.setOwner(mapUser(comment.getOwner().getId()));
            if (comment.getOwner() == null || comment.getOwner().getId() == null)
                comment.setOwner(api.getSessionUser(token)); //In case of missing reporter, set the user who executed the import

            prepareTrackerItemComment(comment);
        }

        return comments;
    }

    /**
     * Performs final customization on the comment before it is stored to the tracker item comment list.
     *
     * @param comment The local message object to prepare for adding to the local tracker item.
     */
    protected void prepareTrackerItemComment(ArtifactDto comment)
        throws Exception
    {
        // Imported comments are created as new artifacts, so their ID must be cleared
        comment.setId(null);
    }

    /**
     * Hook for importing the news of the current project; imports nothing by default.
     *
     * @param pid The external ID of the project to import.
     * @param project The local source-import project record.
     * @return The number of imported news.
     */
    protected int importProjectNews(Integer pid, ProjectDto project)
    throws Exception
    {
        return 0;
    }

    /**
     * Customizes each imported forum post before it is saved.
     *
     * @param post mapped forum post to modify before saving
     */
    protected void prepareForumPost(ForumPostDto post) throws Exception {
        // NOOP
    }

    /**
     * Imports all associations from the source database.
     *
     * @throws Exception if the import stops on the first failed association
     */
    protected void importAssociations()
    throws Exception
    {
        List<AssociationDto> assocs = dao.findAllAssociations();
        int counter = 0;

        logger.debug("Importing " + assocs.size() + " associations ...");
        for (AssociationDto assoc: assocs) {
            // Associations missing either end are skipped before any user mapping is done.
            if (assoc.getFrom() == null || assoc.getTo() == null)
                continue;

            if (assoc.getSubmitter() != null && assoc.getSubmitter().getId() != null)
                assoc.setSubmitter(mapUser(assoc.getSubmitter().getId()));
            else
                assoc.setSubmitter(api.getSessionUser(token)); //In case of missing reporter, set the user who executed the import
            // A missing submission time is set to the moment of import.
            if (assoc.getSubmittedAt() == null)
                assoc.setSubmittedAt(new Date());

            // The from and to references are rewritten from external to internal IDs through the
            // type ID they carry. An end that was not imported becomes null.
            assoc.getFrom().setId(getImportedId(assoc.getFrom().getTypeId(), assoc.getFrom().getId()));
            assoc.getTo().setId(getImportedId(assoc.getTo().getTypeId(), assoc.getTo().getId()));
            // both ends must successfully mapped to new object IDs!
            if (assoc.getFrom().getId() != null && assoc.getTo().getId() != null) {
                assoc = api.createAssociation(token, assoc);
                counter++;
            }
        }

        logger.info(counter + " associations successfully imported.");
    }

    /**
     * Hook to set additional properties on an association.
     *
     * @param assoc
     * @throws Exception
     */
    protected void prepareAssociation(AssociationDto assoc)
        throws Exception
    {
        // NOOP - reimplement to set additional properties on the DTO object
    }
}
