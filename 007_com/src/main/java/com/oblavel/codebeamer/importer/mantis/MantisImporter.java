/*
 * Imports MantisBT projects into a codeBeamer server by plugging Mantis-specific steps into the
 * BugImporter flow. A MantisDao over one shared MyBatis session supplies the data, and the
 * inherited template calls the overridden hooks to shape each tracker's layout, choice options,
 * items, history entries, comments and attachments. Fixed Mantis columns map to tracker field ids
 * through TrackerFieldMapping, while each project's custom fields get free ids at layout time and
 * are remembered per tracker in customFieldMap. That map is filled in adjustTrackerLayout and read
 * by getTrackerField, adjustTrackerChoiceOptions and prepareTrackerItem, so the layout step must
 * run for a tracker before those can see its custom fields. Ticket references written as #number
 * are rewritten to imported ids.
 */
package com.oblavel.codebeamer.importer.mantis;

import com.oblavel.codebeamer.importer.BugImporter;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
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
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.log4j.PropertyConfigurator;

public class MantisImporter extends BugImporter {
    /**
     * Cache for getDefaultChoiceMap. It is built from the bundled choice file on first use and
     * shared by every importer in the JVM.
     */
    private static Map<Integer, Map<Object, Object>> TrackerLabelChoices;
    /**
     * Single session built by getSqlSession and reused by all instances. It is not closed anywhere
     * in this class.
     */
    private static SqlSession sqlSession;

    public static final String Log4jFile = "mantis-log4j.properties";
    public static final String ChoiceFile = "mantis-choice.properties";
    public static final String SqlMapFile = "mantis-sqlmap.xml";

    /**
     * It just the mapping of the common fields from MantisBT to
     * codeBeamer. Other, custom fields will be added in
     * <code>addCustomMantisFields</code>.
     */
    public static final Map<String, Integer> TrackerFieldMapping;

    static {
        // LinkedHashMap keeps insertion order, so setupMantisFieldLayout visits the fields in the
        // order listed here.
        TrackerFieldMapping = new LinkedHashMap<String, Integer>(32);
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
        // The fixed Mantis fields below take choice slots 0 and 1 and custom slots 0 to 7. For
        // that reason addCustomMantisFields starts numbering at choice 2 and custom 8, so project
        // custom fields cannot collide with them.
        TrackerFieldMapping.put("reproducibility", new Integer(TrackerLayoutLabelDto
                .getChoiceFieldId(0))); //0: reproducibility
        TrackerFieldMapping.put("projection", new Integer(TrackerLayoutLabelDto
                .getChoiceFieldId(1)));
        //customFields:
        TrackerFieldMapping.put("steps_to_reproduce", new Integer(
                TrackerLayoutLabelDto.getCustomFieldId(0)));
        TrackerFieldMapping.put("additional_information", new Integer(
                TrackerLayoutLabelDto.getCustomFieldId(1)));
        TrackerFieldMapping.put("os_build", new Integer(TrackerLayoutLabelDto
                .getCustomFieldId(2)));
        TrackerFieldMapping.put("build", new Integer(TrackerLayoutLabelDto
                .getCustomFieldId(3)));
        TrackerFieldMapping.put("duplicate_id", new Integer(
                TrackerLayoutLabelDto.getCustomFieldId(4)));
        TrackerFieldMapping.put("profile_id", new Integer(
                TrackerLayoutLabelDto.getCustomFieldId(5)));
        TrackerFieldMapping.put("view_state", new Integer(
                TrackerLayoutLabelDto.getCustomFieldId(6)));
        TrackerFieldMapping.put("bug_id", new Integer(
                TrackerLayoutLabelDto.getCustomFieldId(7)));
        
        // These three keys hold inherited constants rather than layout field ids, and
        // setupMantisFieldLayout skips them when building the layout.
        TrackerFieldMapping.put("username", USER_NAME);
        TrackerFieldMapping.put("access_level", MEMBER_ROLE);
        TrackerFieldMapping.put("field_label", FIELD_LABEL);
    }

    /**
     * Builds the session once and then returns the same one. The map name resolves relative to
     * this class's package, a missing file raises FileNotFoundException, and the stream is closed
     * even if parsing fails. synchronized keeps two threads from building two sessions.
     */
    public static synchronized SqlSession getSqlSession() throws IOException {
        if (sqlSession == null) {
            InputStream is = MantisImporter.class
                    .getResourceAsStream(SqlMapFile);
            if (is == null) {
                throw new FileNotFoundException(SqlMapFile);
            }
            try {
                SqlSessionFactory sqlSessionFactory = new SqlSessionFactoryBuilder()
                        .build(new InputStreamReader(is, "ISO-8859-1"));
                sqlSession = sqlSessionFactory.openSession();
            } finally {
                is.close();
            }
        }
        return sqlSession;
    }

    /**
     * Reads the bundled choice mapping once and caches it. MyBatis Resources looks the name up on
     * the classpath and raises IOException when it is absent.
     */
    public static synchronized Map<Integer, Map<Object, Object>> getDefaultChoiceMap()
            throws IOException {
        if (TrackerLabelChoices == null) {
            TrackerLabelChoices = readChoiceMap(TrackerFieldMapping,
                Resources.getResourceAsStream(ChoiceFile));
        }
        return TrackerLabelChoices;
    }

    /**
     * Command-line entry point. It configures log4j from the bundled properties, then expects a
     * service URL, login name, password and an optional choice-mapping resource. With three or
     * four arguments it connects, logs in and runs importAll; with any other count it prints usage
     * and returns.
     */
    public static void main(String[] args) throws Throwable {
        PropertyConfigurator.configure(MantisImporter.class
                .getResource(Log4jFile));
        if (args.length < 3 || args.length > 4) {
            System.err
                    .println("Usage: MantisImporter <service-URL> <username> <password> [choice-mapping-file]");
            return;
        }

        try {
            RemoteApi rpc;
            Map<Integer, Map<Object, Object>> choiceMap = null;
            // A fourth argument replaces the bundled choice mapping for this run only; the cached
            // default is left untouched.
            if (args.length == 4) {
                InputStream input = Resources.getResourceAsStream(args[3]);
                if (input == null) {
                    throw new FileNotFoundException(args[3]);
                }
                try {
                    choiceMap = readChoiceMap(TrackerFieldMapping, input);
                } finally {
                    input.close();
                }
            } else {
                choiceMap = getDefaultChoiceMap();
            }

            logger.debug("Connecting to " + args[0]);
            rpc = RemoteApiFactory.getInstance().connect(args[0]);
            logger.debug("Login as " + args[1]);
            String session = rpc.login(args[1], args[2]);
            MantisImporter importer = new MantisImporter(rpc, session,
                    choiceMap);
            importer.importAll();
        } catch (Throwable ex) {
            logger.error("Mantis import failed", ex);
            throw ex;
        }
    }

    /**
     * Uses the cached default choice mapping and passes the token on as the session.
     */
    public MantisImporter(RemoteApi api, String token) throws Exception {
        this(api, token, getDefaultChoiceMap());
    }

    public MantisImporter(RemoteApi api, String session,
            Map<Integer, Map<Object, Object>> choiceMap) throws Exception {
        // Every instance wraps the same shared session, so the first construction also triggers
        // the SQL map load.
        super(new MantisDao(getSqlSession()), TrackerFieldMapping, choiceMap,
            api, session);
    }

    /**
     * Makes sure a layout field exists for each mapped Mantis column and labels the Mantis-only
     * ones. The two long text fields are 60 by 5, span three columns and start their own row.
     * Duplicate, profile, view state and bug id get input type 1. Fields with other ids are
     * fetched or created but left as getOrCreateLayoutField returns them.
     */
    protected void setupMantisFieldLayout(TrackerLayoutDto layout) {
        for (Integer fldId : TrackerFieldMapping.values()) {
            if (!USER_NAME.equals(fldId) && !MEMBER_ROLE.equals(fldId)
                && !FIELD_LABEL.equals(fldId)) {
                TrackerLayoutLabelDto field = getOrCreateLayoutField(
                    layout, fldId);
                if (field.getId().intValue() == TrackerLayoutLabelDto
                        .getChoiceFieldId(0)) {
                    field.setLabel("Reproducibility");
                } else if (field.getId().intValue() == TrackerLayoutLabelDto
                        .getChoiceFieldId(1)) {
                    field.setLabel("Projection");
                } else if (field.getId().intValue() == TrackerLayoutLabelDto
                        .getCustomFieldId(0)) {
                    field.setLabel("Steps to reproduce");
                    field.setCols(new Integer(60));
                    field.setRows(new Integer(5));
                    field.setBreakRow(Boolean.TRUE);
                    field.setColspan(new Integer(3));
                } else if (field.getId().intValue() == TrackerLayoutLabelDto
                        .getCustomFieldId(1)) {
                    field.setLabel("Additional information");
                    field.setCols(new Integer(60));
                    field.setRows(new Integer(5));
                    field.setBreakRow(Boolean.TRUE);
                    field.setColspan(new Integer(3));
                } else if (field.getId().intValue() == TrackerLayoutLabelDto
                        .getCustomFieldId(2)) {
                    field.setLabel("OS Build");
                } else if (field.getId().intValue() == TrackerLayoutLabelDto
                        .getCustomFieldId(3)) {
                    field.setLabel("Build");
                } else if (field.getId().intValue() == TrackerLayoutLabelDto
                        .getCustomFieldId(4)) {
                    field.setLabel("Duplicate");
                    field.setInputType(1);
                } else if (field.getId().intValue() == TrackerLayoutLabelDto
                        .getCustomFieldId(5)) {
                    field.setLabel("Profile");
                    field.setInputType(1);
                } else if (field.getId().intValue() == TrackerLayoutLabelDto
                        .getCustomFieldId(6)) {
                    field.setLabel("View state");
                    field.setInputType(1);
                } else if (field.getId().intValue() == TrackerLayoutLabelDto
                        .getCustomFieldId(7)) {
                    field.setLabel("Mantis Bug-ID");
                    field.setInputType(1);
                }
            }
        }
    }

    /**
     * For each tracker id, maps every Mantis custom field id to its DTO, whose own id has been
     * replaced by the layout field id. It is filled by addCustomMantisFields and stays null until
     * the first project that has custom fields.
     */
    protected Map<Integer, Map<Integer, TrackerLayoutLabelDto>> customFieldMap;

    /**
     * Copies the project's Mantis custom fields into the layout. A field with a non-blank max
     * value (its option list) takes the next free choice slot, and any other field takes the next
     * free custom slot. For example, three fields where only the second has options get custom 8,
     * choice 2 and custom 9. Returns the custom DTOs, or an empty collection when the project has
     * none, in which case nothing is stored for the tracker.
     */
    protected Collection<TrackerLayoutLabelDto> addCustomMantisFields(
            Integer pid, TrackerDto tracker, TrackerLayoutDto layout)
            throws Exception {
        Map<Integer, TrackerLayoutLabelDto> customMap = Collections.emptyMap();
        MantisDao mantisDao = (MantisDao) dao;
        List<TrackerLayoutLabelDto> customFields = mantisDao
                .findCustomFields(pid);
        if (!customFields.isEmpty()) {
            int nextCustomId = 8;
            int nextChoiceId = 2;
            customMap = new HashMap<Integer, TrackerLayoutLabelDto>(customFields.size());
            for (TrackerLayoutLabelDto custom : customFields) {
                int fldId = -1;
                if (StringUtils.isNotBlank(custom.getMaxValue())) {
                    fldId = TrackerLayoutLabelDto
                            .getChoiceFieldId(nextChoiceId++);
                } else {
                    fldId = TrackerLayoutLabelDto
                            .getCustomFieldId(nextCustomId++);
                }
                // A -1 from the id helpers is treated as running out of slots, so the field is
                // logged and skipped.
                if (fldId != -1) {
                    TrackerLayoutLabelDto field = getOrCreateLayoutField(
                        layout, new Integer(fldId));
                    field.setLabel(custom.getLabel());
                    field.setRequired(custom.getRequired());
                    field.setValueType(custom.getValueType());
                    field.setDefaultValue(custom.getDefaultValue());
                    field.setCols(custom.getCols());
                    field.setRows(custom.getRows());
                    field.setColspan(custom.getColspan());
                    // The key is the Mantis id, put in before setId overwrites it. Item values
                    // that carry the Mantis id can still find the field, while the DTO itself now
                    // points at the layout field.
                    customMap.put(custom.getId(), custom);
                    custom.setId(field.getId());
                } else {
                    logger.warn("Too many custom fields for tracker "
                            + tracker + ": Cannot migrate " + custom);
                }
            }
            if (customFieldMap == null) {
                customFieldMap = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>();
            }
            customFieldMap.put(tracker.getId(), customMap);
        }
        return customMap.values();
    }

    @Override
    protected TrackerLayoutDto adjustTrackerLayout(Integer pid,
            TrackerDto tracker, Map<String, RoleDto> roles) throws Exception {
        // Order matters here. The base layout comes first, then the fixed Mantis fields, then the
        // custom fields, whose list feeds setupFieldPermissions after prepareTrackerLayout. Only
        // then is the merged layout sent to the server with the session token.
        TrackerLayoutDto layout = super.adjustTrackerLayout(pid, tracker,
            roles);
        setupMantisFieldLayout(layout);
        Collection<TrackerLayoutLabelDto> customFields = addCustomMantisFields(
            pid, tracker, layout);
        prepareTrackerLayout(layout);
        List<TrackerLayoutLabelDto> permissions = setupFieldPermissions(
            tracker, roles.values(), customFields);
        // a field of the layout takes the permissions, keeping its label; only the others are added
        for (TrackerLayoutLabelDto permission : permissions) {
            TrackerLayoutLabelDto field = layout.getField(permission.getId());
            if (field != null) {
                field.setAccessPermissions(permission.getAccessPermissions());
                field.setAccessCtrl(permission.getAccessCtrl());
            } else {
                layout.getFields().add(permission);
            }
        }
        api.updateTrackerLayout(token, layout);
        return layout;
    }

    @Override
    protected TrackerLayoutLabelDto getTrackerField(
            TrackerLayoutDto tracker, String fieldname) {
        // When the base lookup fails, this falls back to custom fields. The name is compared with
        // each custom label, and the layout field under that field's new id is returned; a custom
        // field labelled Customer placed at custom slot 8 is found by "Customer". Returns null
        // when neither lookup matches.
        TrackerLayoutLabelDto field = super.getTrackerField(tracker,
            fieldname);
        if (field == null && customFieldMap != null) {
            Map<Integer, TrackerLayoutLabelDto> customFields = customFieldMap
                    .get(tracker.getTracker().getId());
            if (customFields != null) {
                for (TrackerLayoutLabelDto customField : customFields
                        .values()) {
                    if (fieldname.equals(customField.getLabel())) {
                        field = tracker.getField(customField.getId());
                        break;
                    }
                }
            }
        }
        return field;
    }

    @Override
    protected Map<Integer, Map<Object, TrackerChoiceOptionDto>> adjustTrackerChoiceOptions(
            Integer pid, TrackerDto tracker, TrackerLayoutDto layout)
            throws Exception {
        // Adds options for custom choice fields on top of the base result. The max value is split
        // on '|', each piece is trimmed and blank pieces are dropped, so " low| high ||" yields
        // low and high. The map from setTrackerChoiceOptions is stored under the field's layout
        // id.
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> fieldChoices = super
                .adjustTrackerChoiceOptions(pid, tracker, layout);
        if (customFieldMap != null) {
            Map<Integer, TrackerLayoutLabelDto> customFields = customFieldMap
                    .get(tracker.getId());
            if (customFields != null) {
                for (TrackerLayoutLabelDto field : customFields.values()) {
                    if (field.isChoiceField()) {
                        List<TrackerChoiceOptionDto> options = new ArrayList<TrackerChoiceOptionDto>();
                        StringTokenizer parser = new StringTokenizer(field
                                .getMaxValue(), "|");
                        while (parser.hasMoreTokens()) {
                            String name = parser.nextToken().trim();
                            if (StringUtils.isNotBlank(name)) {
                                options
                                        .add(new TrackerChoiceOptionDto(
                                                tracker, field.getId(),
                                                null, name, null));
                            }
                        }
                        fieldChoices.put(field.getId(),
                            setTrackerChoiceOptions(tracker, field, options));
                    }
                }
            }
        }
        return fieldChoices;
    }

    @Override
    protected void prepareTrackerItem(Integer bid,
            TrackerItemDto item, TrackerLayoutDto layout,
            Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices)
            throws Exception {
        // Rewrites #number links in the description and in custom slots 0 and 1, and sets the
        // description format to "W". Custom slot 4 is remapped as a bug reference, and slot 7
        // receives the bid argument. These are the same indexes passed to getCustomFieldId for
        // steps_to_reproduce, additional_information, duplicate_id and bug_id in
        // TrackerFieldMapping.
        item.setDescription(resolveLinks(item.getDescription()));
        item.setDescriptionFormat("W");
        item.setCustomField(0, resolveLinks(item.getCustomField(0)));
        item.setCustomField(1, resolveLinks(item.getCustomField(1)));
        item.setCustomField(4, mapBugRef(item.getCustomField(4)));
        item.setCustomField(7, bid.toString());

        if (customFieldMap != null) {
            Map<Integer, TrackerLayoutLabelDto> customFields = customFieldMap
                    .get(item.getTracker().getId());
            // Choice slot 2 arrives holding raw custom values, each with the Mantis custom field
            // id in getId and the text in getName. The slot is cleared, and each value is written
            // to its own field instead.
            List<? extends IdentifiableDto> customValues = item
                    .getChoiceList(2);
            if (customFields != null && customValues != null
                && !customValues.isEmpty()) {
                item.setChoiceList(2, null);
                for (IdentifiableDto value : customValues) {
                    TrackerChoiceOptionDto fldval = (TrackerChoiceOptionDto) value;
                    TrackerLayoutLabelDto field = customFields.get(fldval
                            .getId());
                    // Values with no matching custom field, or with blank text, are dropped.
                    if (field != null
                        && StringUtils.isNotBlank(fldval.getName())) {
                        Object valobj = fldval.getName();
                        // A choice field takes a one-element option list found by
                        // mapFieldChoiceValue. Text that matches no option sets the field to null
                        // rather than keeping the raw string.
                        if (field.isChoiceField()) {
                            TrackerChoiceOptionDto choice = mapFieldChoiceValue(
                                field, choices, valobj);
                            if (choice != null) {
                                List<TrackerChoiceOptionDto> values = new ArrayList<TrackerChoiceOptionDto>(1);
                                values.add(choice);
                                valobj = values;
                            } else {
                                valobj = null;
                            }
                        }
                        field.setValue(item, valobj);
                    }
                }
            }
        }
    }

    @Override
    protected boolean prepareTrackerItemHistoryEntry(
            TrackerItemHistoryEntryDto entry) throws Exception {
        // Only changes to the duplicate field are remapped, on both the old and new side.
        // Returning true keeps every entry.
        if (entry.getField().getId().intValue() == TrackerLayoutLabelDto
                .getCustomFieldId(4)) {
            entry.setNewValue(mapBugRef(entry.getNewValue()));
            entry.setOldValue(mapBugRef(entry.getOldValue()));
        }
        return true;
    }

    protected void prepareTrackerItemComment(ArtifactDto comment)
            throws Exception {
        // Comments get the same link rewriting and "W" format as descriptions, after the base
        // preparation.
        super.prepareTrackerItemComment(comment);
        comment.setDescription(resolveLinks(comment.getDescription()));
        comment.setDescriptionFormat("W");
    }

    protected void prepareTrackerItemAttachment(
            ArtifactDto attachment) throws Exception {
        super.prepareTrackerItemAttachment(attachment);
        // Drops the first eight characters when index 7 holds a dash and at least one character
        // follows it, so "abc1234-log.txt" becomes "log.txt". Shorter names, and names with no
        // dash there, are kept as they are.
        String filename = attachment.getName();
        if (filename != null && filename.length() > 8
            && filename.charAt(7) == '-') {
            attachment.setName(filename.substring(8));
        }
    }

    protected String resolveLinks(String text) {
        // Replaces each '#' followed by digits with [BUG:n] when those digits are a Mantis id
        // already imported as a task, n being the new id; any other text is copied unchanged. If
        // 12 was imported as 345 and 99 was not, "see #12, #99 and #" becomes "see [BUG:345], #99
        // and #". Null, or text with no '#', is returned as is.
        if (text != null && text.indexOf('#') != -1) {
            int len = text.length();
            StringBuffer buf = new StringBuffer(len);
            for (int i = 0; i < len; ++i) {
                char c = text.charAt(i);
                if (c == '#') {
                    int j = i + 1;
                    while (j < len && Character.isDigit(text.charAt(j))) {
                        ++j;
                    }
                    if (j > i + 1) {
                        Integer mantisId = null;
                        try {
                            mantisId = Integer.valueOf(text.substring(i + 1, j));
                        } catch (NumberFormatException ex) {
                            // number out of range -> not a task id
                        }
                        Integer bugid = (mantisId != null) ? getImportedId(TASK, mantisId) : null;
                        if (bugid != null) {
                            buf.append("[BUG:").append(bugid).append("]");
                            // Jumps to the last digit, so the loop's ++i resumes just after the
                            // number.
                            i = j - 1;
                            continue;
                        }
                    }
                }
                buf.append(c);
            }
            text = buf.toString();
        }
        return text;
    }

    protected String mapBugRef(String ref) {
        // Turns a Mantis bug id string into the imported id. Blank input stays as it is, "0"
        // becomes null, and an id not yet imported comes back unchanged; "12" gives "345" if bug
        // 12 was imported as 345.
        if (StringUtils.isNotBlank(ref)) {
            if (ref.equals("0")) {
                ref = null;
            } else {
                Integer id = getImportedId(TASK, Integer.valueOf(ref));
                if (id != null) {
                    ref = id.toString();
                }
            }
        }
        return ref;
    }
}
