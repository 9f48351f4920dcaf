package com.oblavel.codebeamer.importer.mantis;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.oblavel.codebeamer.importer.BugImporter;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.remoting.RemoteApi;
import com.oblavel.codebeamer.remoting.RemoteApiFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.PropertyConfigurator;

/**
 * The Mantis bug tracker to codebeamer data migration tool.
 *
 */
public class MantisImporter extends BugImporter {

    /**
     * Class resource with Log4j default configuration.
     */
    public static final String Log4jFile = "mantis-log4j.properties";

    /**
     * Class resource with default choice mapping configuration.
     */
    public static final String ChoiceFile = "mantis-choice.properties";

    /**
     * Class resource with the sql map file for mantis.
     */
    public static final String SqlMapFile = "mantis-sqlmap.xml";

    /**
     * Field name - ID mapping for Mantis bug tracker layout fields.
     */
    public static final Map<String,Integer> TrackerFieldMapping = new LinkedHashMap<String,Integer>(32);

    /**
     * Initializes the mantis field ID mapping.
     */
    static {
        // The numbers are codebeamer layout field ids; insertion order is kept by the linked map
        // and is the order in which layout fields are set up.
        TrackerFieldMapping.put("project_id", new Integer(72));
        TrackerFieldMapping.put("reporter_id", new Integer(6));
        TrackerFieldMapping.put("date_submitted", new Integer(4));
        TrackerFieldMapping.put("summary", new Integer(3));
        TrackerFieldMapping.put("description", new Integer(80));
        TrackerFieldMapping.put("handler_id", new Integer(5));
        TrackerFieldMapping.put("last_updated", new Integer(74));
        TrackerFieldMapping.put("category", new Integer(13));
        TrackerFieldMapping.put("priority", new Integer(2));
        TrackerFieldMapping.put("severity", new Integer(14));
        TrackerFieldMapping.put("status", new Integer(7));
        TrackerFieldMapping.put("resolution", new Integer(15));
        TrackerFieldMapping.put("platform", new Integer(16));
        TrackerFieldMapping.put("os", new Integer(17));
        TrackerFieldMapping.put("version", new Integer(31));
        TrackerFieldMapping.put("eta", new Integer(10));

        // Choice fields
        TrackerFieldMapping.put("reproducibility", new Integer(TrackerLayoutLabelDto.getChoiceFieldId(0)));
        // Must match the choice list slots used in MantisBugDto and in setupMantisFieldLayout.
        TrackerFieldMapping.put("projection", new Integer(TrackerLayoutLabelDto.getChoiceFieldId(1)));

        // Normal custom fields
        TrackerFieldMapping.put("steps_to_reproduce", new Integer(TrackerLayoutLabelDto.getCustomFieldId(0)));
        TrackerFieldMapping.put("additional_information", new Integer(TrackerLayoutLabelDto.getCustomFieldId(1)));
        TrackerFieldMapping.put("os_build", new Integer(TrackerLayoutLabelDto.getCustomFieldId(2)));
        TrackerFieldMapping.put("build", new Integer(TrackerLayoutLabelDto.getCustomFieldId(3)));
        TrackerFieldMapping.put("duplicate_id", new Integer(TrackerLayoutLabelDto.getCustomFieldId(4)));
        TrackerFieldMapping.put("profile_id", new Integer(TrackerLayoutLabelDto.getCustomFieldId(5)));
        TrackerFieldMapping.put("view_state", new Integer(TrackerLayoutLabelDto.getCustomFieldId(6)));
        // Slot 7 is not read from Mantis; prepareTrackerItem writes the Mantis bug id into it.
        TrackerFieldMapping.put("bug_id", new Integer(TrackerLayoutLabelDto.getCustomFieldId(7)));

        // User & role resolution fields in the SQL map
        TrackerFieldMapping.put("username", USER_NAME);
        // These entries are lookup keys for user and role resolution, not layout fields, and
        // setupMantisFieldLayout skips them.
        TrackerFieldMapping.put("access_level", MEMBER_ROLE);
        TrackerFieldMapping.put("field_label", FIELD_LABEL);
    }

    /**
     * The cached default choice mapping configuration.
     */
    private static Map<Integer, Map<Object, Object>> TrackerLabelChoices = null;

    /**
     * The cached SQL Map.
     */
    private static SqlMapClient SqlMap = null;

    /**
     * Gets the SQL map, setups if necessary.
     * @return SQL map
     * @throws IOException if an IO error occured
     */
    public static synchronized SqlMapClient getSqlMap() throws IOException {
        // Built once and shared; the method is synchronized so concurrent callers do not build it
        // twice.
        if (SqlMap == null) {
            InputStream is = MantisImporter.class.getResourceAsStream(SqlMapFile);
            if (is == null)
                throw new FileNotFoundException(SqlMapFile);
            try {
                // The map file is read as ISO-8859-1, so it must not rely on characters outside
                // that charset.
                SqlMap = SqlMapClientBuilder.buildSqlMapClient(new InputStreamReader(is, "ISO-8859-1"));
            } finally {
                is.close();
            }
        }
        return SqlMap;
    }

    /**
     * Gets the choice mapping configuration.
     * @return map of objects mapped to OptionIds for each field
     * @throws IOException if an IO error occured
     */
    public static synchronized Map<Integer, Map<Object, Object>> getDefaultChoiceMap()
            throws IOException {
        // Loaded lazily on first use and cached for all importers in this JVM.
        if (TrackerLabelChoices == null)
            TrackerLabelChoices = readChoiceMap(TrackerFieldMapping,
                    Resources.getResourceAsStream(ChoiceFile));

        return TrackerLabelChoices;
    }

    /**
     * @param args command line arguments: <service-URL> <username> <password> [choice-file]
     * @throws Throwable if the migration failed
     */
    public static void main(String[] args) throws Throwable {
        PropertyConfigurator.configure(MantisImporter.class.getResource(Log4jFile));
        // Three arguments use the bundled choice mapping; a fourth names a choice mapping resource
        // that replaces it.
        if ((args.length >= 3) && (args.length <= 4)) {
            try {
                Map<Integer, Map<Object, Object>> choiceMap = null;
                if (args.length == 4) {
                    // The fourth argument is looked up as a classpath resource, not as a file
                    // path.
                    InputStream input = Resources.getResourceAsStream(args[3]);
                    if (input == null)
                        throw new FileNotFoundException(args[3]);
                    try {
                        choiceMap = readChoiceMap(TrackerFieldMapping, input);
                    } finally {
                        input.close();
                    }
                } else {
                    choiceMap = getDefaultChoiceMap();
                }

                logger.debug("Connecting to " + args[0]);
                RemoteApi target = RemoteApiFactory.getInstance().connect(args[0]);
                logger.debug("Login as " + args[1]);
                String session = target.login(args[1], args[2]);
                MantisImporter importer = new MantisImporter(target, session, choiceMap);
                importer.importAll();
            } catch (Throwable ex) {
                // Failures are logged, then rethrown so the process ends with the error.
                logger.error("Mantis import failed", ex);
                throw ex;
            }
        } else {
            System.err.println("Usage: MantisImporter <service-URL> <username> <password> [choice-mapping-file]");
        }
    }

    /**
     * Creates a new Mantis importer.
     * @param target access to the target codebeamer instance
     * @param session authentication token
     */
    public MantisImporter(RemoteApi target, String session)
            throws Exception {
        this(target, session, getDefaultChoiceMap());
    }

    /**
     * Creates a new Mantis importer.
     * @param target access to the target codebeamer instance
     * @param session authentication token
     * @param choices mapping of external enumeration values to CB choice option IDs for each field
     */
    public MantisImporter(RemoteApi target, String session, Map<Integer, Map<Object, Object>> choices)
            throws Exception {
        // All importers share the one cached SQL map.
        super(new MantisDao(getSqlMap()), TrackerFieldMapping, choices, target, session);
    }

    /**
     * Assigns custom labels to Mantis fields.
     * @param layout tracker layout to modify
     */
    protected void setupMantisFieldLayout(TrackerLayoutDto layout) {
        // Runs over every mapped field id, creating each layout field if it is missing.
        for (Integer fldId : TrackerFieldMapping.values()) {
            if (! USER_NAME.equals(fldId) && ! MEMBER_ROLE.equals(fldId) && ! FIELD_LABEL.equals(fldId)) {
                TrackerLayoutLabelDto field = getOrCreateLayoutField(layout, fldId);

                if (field.getId().intValue() == TrackerLayoutLabelDto.getChoiceFieldId(0)) {
                    field.setLabel("Reproducibility");
                } else if (field.getId().intValue() == TrackerLayoutLabelDto.getChoiceFieldId(1)) {
                    field.setLabel("Projection");
                } else if (field.getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(0)) {
                    field.setLabel("Steps to reproduce");
                    // Wide multi-line text areas spanning three columns on their own row.
                    field.setCols(new Integer(60));
                    field.setRows(new Integer(5));
                    field.setBreakRow(Boolean.TRUE);
                    field.setColspan(new Integer(3));
                } else if (field.getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(1)) {
                    field.setLabel("Additional information");
                    field.setCols(new Integer(60));
                    field.setRows(new Integer(5));
                    field.setBreakRow(Boolean.TRUE);
                    field.setColspan(new Integer(3));
                } else if (field.getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(2)) {
                    field.setLabel("OS Build");
                } else if (field.getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(3)) {
                    field.setLabel("Build");
                } else if (field.getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(4)) {
                    field.setLabel("Duplicate");
                    // Duplicate, profile, view state and bug id are given input type 1.
                    field.setInputType(1);
                } else if (field.getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(5)) {
                    field.setLabel("Profile");
                    field.setInputType(1);
                } else if (field.getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(6)) {
                    field.setLabel("View state");
                    field.setInputType(1);
                } else if (field.getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(7)) {
                    field.setLabel("Mantis Bug-ID");
                    field.setInputType(1);
                }
            }
        }
    }

    /** additional custom fields indexed by tracker id, and then by field id */
    protected Map<Integer, Map<Integer, TrackerLayoutLabelDto>> customFieldMap;

    /**
     * Merges custom field definitions into the migrated mantis fields.
     * Custom field definitions are loaded from the database.
     * @param pid Mantis project id
     * @param tracker Codebeamer tracker definition
     * @param layout tracker layout to modify
     * @return the migrated custom fields
     */
    protected Collection<TrackerLayoutLabelDto> addCustomMantisFields(
            Integer pid, TrackerDto tracker, TrackerLayoutDto layout) throws Exception {
        Map<Integer,TrackerLayoutLabelDto> customMap = Collections.emptyMap();
        List<TrackerLayoutLabelDto> customFields = ((MantisDao)dao).findCustomFields(pid);
        if (! customFields.isEmpty()) {
            // Slots 0 to 7 of the custom fields and 0 to 1 of the choice fields are taken by the
            // built-in Mantis fields, so Mantis custom fields start after them.
            int nextCustomId = 8;
            int nextChoiceId = 2;
            customMap = new HashMap<Integer,TrackerLayoutLabelDto>(customFields.size());
            for (TrackerLayoutLabelDto custom : customFields) {
                int fldId = -1;
                // A non-blank max value marks a choice field; it holds the option list that is
                // split later in adjustTrackerChoiceOptions.
                if (StringUtils.isNotBlank(custom.getMaxValue())) {
                    // postpone maxvalue resolution until the choices are read back
                    fldId = TrackerLayoutLabelDto.getChoiceFieldId(nextChoiceId++);
                } else {
                    fldId = TrackerLayoutLabelDto.getCustomFieldId(nextCustomId++);
                }
                // Neither branch sets -1 here, so every custom field gets a layout field.
                if (fldId != -1) {
                    TrackerLayoutLabelDto field = getOrCreateLayoutField(layout, new Integer(fldId));
                    field.setLabel(custom.getLabel());
                    field.setRequired(custom.getRequired());
                    field.setValueType(custom.getValueType());
                    field.setDefaultValue(custom.getDefaultValue());
                    field.setCols(custom.getCols());
                    field.setRows(custom.getRows());
                    field.setColspan(custom.getColspan());
                    // Keyed by the Mantis custom field id; the stored object's id is then changed
                    // to the codebeamer field id, so its value is a codebeamer field.
                    customMap.put(custom.getId(), custom);
                    custom.setId(field.getId());
                } else {
                    logger.warn("Too many custom fields for tracker " + tracker
                        + ": Cannot migrate " + custom);
                }
            }
            if (customFieldMap == null)
                customFieldMap = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>();
            // Stored under the codebeamer tracker id; later lookups use that id.
            customFieldMap.put(tracker.getId(), customMap);
        }
        // Empty when the project has no custom fields; nothing is added to customFieldMap then.
        return customMap.values();
    }

    /*
     * (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugImporter#adjustTrackerLayout(java.lang.Integer, com.oblavel.codebeamer.persistence.dto.TrackerDto, java.util.Map)
     */
    @Override
    protected TrackerLayoutDto adjustTrackerLayout(Integer pid,
            TrackerDto tracker, Map<String, RoleDto> roles) throws Exception {
        // Setup basic non-generic default Mantis fields
        TrackerLayoutDto layout = super.adjustTrackerLayout(pid, tracker, roles);
        // Built-in labels are set before the custom fields are added, so custom fields cannot take
        // those slots.
        setupMantisFieldLayout(layout);

        // Create fields for custom Mantis fields
        Collection<TrackerLayoutLabelDto> customFields = addCustomMantisFields(pid, tracker, layout);

        // Prepare the layout with the new fields
        prepareTrackerLayout(layout);

        // apply field permissions
        List<TrackerLayoutLabelDto> permissions = setupFieldPermissions(
                tracker, roles.values(), customFields);
        // Permission entries are appended after prepareTrackerLayout, then the whole layout is
        // sent in one update.
        layout.getFields().addAll(permissions);

        // update tracker layout
        api.updateTrackerLayout(token, layout);
        return layout;
    }

    /*
     * (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugImporter#getTrackerField(com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto, java.lang.String)
     */
    @Override
    protected TrackerLayoutLabelDto getTrackerField(TrackerLayoutDto tracker,
            String fieldname) {
        TrackerLayoutLabelDto field = super.getTrackerField(tracker, fieldname);
        // Falls back to matching the label of a Mantis custom field when the base lookup finds
        // nothing.
        if ((field == null) && (customFieldMap != null)) {
            Map<Integer, TrackerLayoutLabelDto> customFields =
                customFieldMap.get(tracker.getTracker().getId());
            if (customFields != null) {
                for (TrackerLayoutLabelDto customField : customFields.values()) {
                    if (fieldname.equals(customField.getLabel())) {
                        field = tracker.getField(customField.getId());
                        break;
                    }
                }
            }
        }
        return field;
    }

    /*
     * (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugImporter#adjustTrackerChoiceOptions(java.lang.Integer, com.oblavel.codebeamer.persistence.dto.TrackerDto, com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Map<Integer, Map<Object, TrackerChoiceOptionDto>>
        adjustTrackerChoiceOptions(Integer pid, TrackerDto tracker,
                TrackerLayoutDto layout) throws Exception {
        // Add default Mantis choice fields, and default choice options
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> fieldChoices =
            super.adjustTrackerChoiceOptions(pid, tracker, layout);

        // Retrieve Mantis provided custom field choice options
        if (customFieldMap != null) {
            Map<Integer,TrackerLayoutLabelDto> customFields = customFieldMap.get(tracker.getId());
            if (customFields != null)
                for (TrackerLayoutLabelDto field : customFields.values()) {
                    if (field.isChoiceField()) {
                        // split of multiple choice options
                        List<TrackerChoiceOptionDto> options = new ArrayList<TrackerChoiceOptionDto>();
                        // Options are separated by "|"; blank entries are skipped. For example,
                        // "a| b||c" gives a, b and c.
                        StringTokenizer parser = new StringTokenizer(field.getMaxValue(), "|");
                        while (parser.hasMoreTokens()) {
                            String name = parser.nextToken().trim();
                            if (StringUtils.isNotBlank(name))
                                options.add(new TrackerChoiceOptionDto(tracker, field.getId(), null, name, null));
                        }
                        // import the new choice values, and use the created ids below
                        fieldChoices.put(field.getId(),
                                setTrackerChoiceOptions(tracker, field, options));
                    }
                }
            return fieldChoices;
        }
        return fieldChoices;
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugImporter#prepareTrackerItem(java.lang.Integer, com.oblavel.codebeamer.persistence.dto.TrackerItemDto, com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto, java.util.Map)
     */
    @Override
    protected void prepareTrackerItem(Integer bid, TrackerItemDto item
            , TrackerLayoutDto layout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices)
        throws Exception {
        item.setDescription(resolveLinks(item.getDescription()));
        item.setDescriptionFormat("W"); // WikiText;
        item.setCustomField(0, resolveLinks(item.getCustomField(0)));
        item.setCustomField(1, resolveLinks(item.getCustomField(1)));
        // The duplicate may not have been imported yet, then the original id is kept
        item.setCustomField(4, mapBugRef(item.getCustomField(4)));
        // store the Mantis bug-id
        item.setCustomField(7, bid.toString());

        // adjust custom field choice values
        if (customFieldMap != null) {
            Map<Integer,TrackerLayoutLabelDto> customFields = customFieldMap.get(item.getTracker().getId());
            // Slot 2 holds the Mantis custom values; each value's id is the Mantis custom field id
            // and its name is the value text.
            List<? extends IdentifiableDto> customValues = item.getChoiceList(2);
            if (customFields != null && customValues != null && ! customValues.isEmpty()) {
                // remove the custom fields temporarily, the values are set individually
                item.setChoiceList(2, null);
                for (IdentifiableDto value : customValues) {
                    TrackerChoiceOptionDto fldval = (TrackerChoiceOptionDto)value;
                    TrackerLayoutLabelDto field = customFields.get(fldval.getId());
                    if (field != null && StringUtils.isNotBlank(fldval.getName())) {
                        Object valobj = fldval.getName();
                        if (field.isChoiceField()) {
                            // A value with no matching option is set as null.
                            TrackerChoiceOptionDto choice = mapFieldChoiceValue(field, choices, valobj);
                            if (choice != null) {
                                // choice fields accept only single values
                                List<TrackerChoiceOptionDto> values
                                    = new ArrayList<TrackerChoiceOptionDto>(1);
                                values.add(choice);
                                valobj = values;
                            } else {
                                // drop the value silently
                                valobj = null;
                            }
                        }
                        // set the custom field value
                        field.setValue(item, valobj);
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugImporter#prepareTrackerItemHistoryEntry(com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto)
     */
    @Override
    protected boolean prepareTrackerItemHistoryEntry(
            TrackerItemHistoryEntryDto entry) throws Exception {
        // Only the duplicate-id field holds bug references that need remapping.
        if (entry.getField().getId().intValue() == TrackerLayoutLabelDto.getCustomFieldId(4)) {
            entry.setNewValue(mapBugRef(entry.getNewValue()));
            entry.setOldValue(mapBugRef(entry.getOldValue()));
        }
        return true;
    }

    /**
     * Resolves task links in the comment text, and marks it as wiki text.
     * @param comment the comment to prepare
     */
    protected void prepareTrackerItemComment(TrackerItemCommentDto comment)
            throws Exception {
        comment.setDescription(resolveLinks(comment.getDescription()));
        comment.setDescriptionFormat("W"); // WikiText;
    }

    /**
     * Strips the Mantis file name prefix from the attachment name.
     * @param attachment the attachment to prepare
     */
    protected void prepareTrackerItemAttachment(
            TrackerItemAttachmentDto attachment) throws Exception {
        String filename = attachment.getFilename();
        if (filename != null) {
            // strip off the first 8 characters in the Mantis format: 7 characters + '-'
            if ((filename.length() > 8) && (filename.charAt(7) == '-'))
                attachment.setFilename(filename.substring(8));
        }
    }

    /**
     * Converts task links #n, to cb links [BUG:m].
     * @param text a text with Mantis task links
     * @return text with resolved task links
     */
    protected String resolveLinks(String text) {
        if (text != null && text.indexOf('#') != -1) {
            int len = text.length();
            StringBuffer buf = new StringBuffer(len);
            for (int i = 0; i < len; ++i) {
                char c = text.charAt(i);
                // A '#' followed by digits is replaced only when that bug was imported; otherwise
                // the '#' and digits are copied as they are.
                if (c == '#') {
                    int j = i + 1;
                    while ((j < len) && Character.isDigit(text.charAt(j)))
                        ++j;
                    if (j > i+1) {
                        // found an Mantis task link
                        Integer mantisId = null;
                        try {
                            mantisId = Integer.valueOf(text.substring(i+1, j));
                        } catch (NumberFormatException ex) {
                            // number out of range -> not a task id
                        }
                        Integer bugid = (mantisId != null) ? getImportedId(TASK, mantisId) : null;
                        if (bugid != null) {
                            // replace with the codebeamer link
                            buf.append("[BUG:").append(bugid).append("]");
                            // Skips the digits just replaced; the loop increment moves past the
                            // last one.
                            i = j-1;
                        } else {
                            // task not imported -> keep the original text
                            buf.append(c);
                        }
                    } else {
                        // no task id
                        buf.append(c);
                    }
                } else {
                    // non-link char
                    buf.append(c);
                }
            }
            text = buf.toString();
        }
        return text;
    }

    /**
     * Converts a BugRef to use remapped task IDs.
     * @param ref links to a duplicate bug
     * @return imported item ID if found
     */
    protected String mapBugRef(String ref) {
        if (StringUtils.isNotBlank(ref)) {
            // "0" means no duplicate and becomes null; an unknown id is kept as it is, and blank
            // or null input is returned unchanged.
            if (ref.equals("0"))
                ref = null;
            else {
                Integer id = getImportedId(TASK, Integer.valueOf(ref));
                if (id != null)
                    ref = id.toString();
            }
        }
        return ref;
    }

}
