package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemHistoryConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemRevisionConfiguration;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * ImportController to import JIRA projects.
 */
@Controller
@Lazy(false)
public class JiraImportController
    extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {
    public static final Logger logger = Logger.getLogger(JiraImportController.class);

    /**
     * Converts the JIRA field change record to database record.
     *
     * @param project
     *            the current {@link ProjectConfiguration}
     * @param tracker
     *            the current {@link JiraTrackerSyncConfig}
     * @param field
     *            the {@link TrackerLayoutLabelDto} field definition to use
     * @param node
     *            the JIRA field change record (either JSON object or textual value)
     * @param strVal
     *            the textual field change record (either JSON textual value or string value from the REST API)
     * @param restApi
     *            the associated {@link JiraRestClient}
     * @param importer
     *            the target {@link ImporterSupport} to use
     * @param statistics
     *            the imported work items to update
     * @param resolver
     *            the {@link TrackerItemFieldHandler} to use
     * @return the database history record for the given field change
     */
    protected Object getHistoryFieldValue(ProjectConfiguration project, JiraTrackerSyncConfig tracker,
            TrackerLayoutLabelDto field, JsonNode node, String strVal, JiraRestClient restApi, ImporterSupport importer,
            ImportStatistics statistics, TrackerItemFieldHandler resolver) throws Exception {
        Object value = null;
        if ((node != null && !node.isNull()) || strVal != null) {
            if (field.isUserReferenceField() || field.isChoiceField()) {
                String encoded = (node != null && !node.isNull()) ? StringUtils.trimToNull(node.asText()) : strVal;
                if (encoded != null) {
                    List<NamedDto> values = new ArrayList<>();
                    if (StringUtils.startsWith(encoded, "[") && StringUtils.endsWith(encoded, "]")) {
                        // Strip the surrounding brackets
                        encoded = encoded.substring(1, encoded.length() - 1);
                    }
                    StringTokenizer strValParser = null;
                    // This is an identity check, not an equality check. When encoded was taken
                    // straight from strVal, the two are the same object and no second tokenizer is
                    // built.
                    if (strVal != null && strVal != encoded) {
                        // If the textual value differs, the references are resolved with the help of
                        // their comma separated textual representation.
                        if (StringUtils.startsWith(strVal, "[") && StringUtils.endsWith(strVal, "]")) {
                            // Strip the surrounding brackets
                            strVal = strVal.substring(1, strVal.length() - 1);
                        }
                        strValParser = new StringTokenizer(strVal, ",");
                    }
                    StringTokenizer parser = new StringTokenizer(encoded, ",");
                    while (parser.hasMoreTokens()) {
                        String valToken = StringUtils.trimToNull(parser.nextToken());
                        // Tokens of the two lists are paired by position. If the textual list runs
                        // out first, strToken is null for the remaining values.
                        String strToken = (strValParser != null && strValParser.hasMoreTokens())
                                ? StringUtils.trimToNull(strValParser.nextToken())
                                : null;
                        if (valToken != null) {
                            // A blank after the first character splits a token into display text
                            // and reference. For example, "John Smith jsmith" gives valToken
                            // "jsmith" and, when no textual pair exists, strToken "John Smith".
                            int lastBlankIdx = valToken.lastIndexOf(' ');
                            if (lastBlankIdx > 0 && field.allowsMemberType(2)) {
                                if (strToken == null) {
                                    strToken = StringUtils.trimToNull(valToken.substring(0, lastBlankIdx));
                                }
                                // keep only the part after the last space
                                valToken = valToken.substring(lastBlankIdx + 1);
                            }
                            NamedDto item = getHistoryNamedDto(project, tracker, field, valToken, strToken, restApi,
                                    importer, statistics, resolver);
                            if (item != null) {
                                values.add(item);
                            }
                        }
                    }
                    // If no token resolved, value stays null rather than becoming an empty list.
                    if (values.size() > 0) {
                        // A single-valued reference keeps only the first resolved value and drops
                        // the rest.
                        if (field.isForeignKey()) {
                            value = values.get(0);
                        } else {
                            value = values;
                        }
                    }
                }
            } else if (field.getInputType() == 11) {
                // With no JSON node, strVal must be a plain integer, otherwise Integer.valueOf
                // throws NumberFormatException.
                Integer secs = (node != null) ? getInteger(node, null) : Integer.valueOf(strVal);
                if (secs != null) {
                    // Converts seconds to milliseconds in long arithmetic, so 3600 becomes
                    // 3600000L without int overflow.
                    value = new Long(secs.intValue() * 1000L);
                }
            } else if (field.getInputType() == 3) { // TODO DATE?
                value = (node != null) ? getDate(node, null) : JiraRestClient.decodeDate(strVal);
            } else if (field.isBooleanField() || field.isNumericField()) {
                value = TrackerLayoutLabelDto.decodeString(null, strVal, field.getInputType());
            } else if (field.isWikiTextField()) {
                if (Boolean.TRUE.equals(field.getBoolean("containsURL"))) {
                    // JIRA usage of the field seems to be an URL
                    value = "[" + strVal + "]";
                } else {
                    // Convert field value from JIRA Wiki markup the CodeBeamer wiki markup
                    value = JiraWikiMarkup.jira2cb(strVal);
                }
            } else {
                value = strVal;
            }
        }
        return value;

    }

    /**
     * Returns the value of a cascading field.
     *
     * @param project
     *            the current {@link ProjectConfiguration}
     * @param tracker
     *            the current {@link JiraTrackerSyncConfig}
     * @param field
     *            the primary {@link TrackerLayoutLabelDto} field definition
     * @param cascade
     *            the secondary (cascading) {@link TrackerLayoutLabelDto} field
     * @param node
     *            the field change record
     * @param strVal
     *            the textual field change record holding the parent and the child values
     * @param restApi
     *            the associated {@link JiraRestClient}
     * @param importer
     *            the target {@link ImporterSupport} to use
     * @param statistics
     *            the imported work items to update
     * @param resolver
     *            the {@link TrackerItemFieldHandler} to use
     * @return the array of database history records for the given field change
     */
    protected TrackerChoiceOptionDto[] getCascadingFieldValue(ProjectConfiguration project,
            JiraTrackerSyncConfig tracker, TrackerLayoutLabelDto field, TrackerLayoutLabelDto cascade, JsonNode node,
            JsonNode strVal, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics,
            TrackerItemFieldHandler resolver) {
        TrackerChoiceOptionDto[] result = null;
        if (strVal != null && !strVal.isNull()) {
            String parentVal = StringUtils.trimToNull(strVal.asText());
            String childVal = null;
            // The text holds the parent and the child in one string, for example "Parent values:
            // Hardware(10000)Level 1 values: Disk(10001)". That splits into parent
            // "Hardware(10000)" and child "Disk(10001)".
            int sepIdx = StringUtils.indexOf(parentVal, "Level 1 values: ");
            if (sepIdx >= 0) {
                childVal = StringUtils.trimToNull(parentVal.substring(sepIdx + "Level 1 values: ".length()));
                parentVal = StringUtils.trimToNull(parentVal.substring(0, sepIdx));
            }
            if (StringUtils.startsWith(parentVal, "Parent values: ")) {
                parentVal = StringUtils.trimToNull(parentVal.substring("Parent values: ".length()));
            }
            // Once a textual record is present, the array always has two slots. Slot 0 is the
            // parent and slot 1 is the child, and either stays null if absent or unresolved.
            result = new TrackerChoiceOptionDto[2];
            if (parentVal != null) {
                // For the parent, only the text inside the last parentheses is kept, assuming the
                // closing parenthesis is the last character: "Hardware(10000)" becomes "10000".
                if ((sepIdx = parentVal.lastIndexOf('(')) >= 0) {
                    // Keep only the part within the last parentheses
                    parentVal = StringUtils.trimToNull(parentVal.substring(sepIdx + 1, parentVal.length() - 1));
                }
                // The cast assumes the resolver returns choice options for cascading fields.
                result[0] = (TrackerChoiceOptionDto) getHistoryNamedDto(project, tracker, field, parentVal, null,
                        restApi, importer, statistics, resolver);
            }
            if (childVal != null) {
                // For the child, the name before the parentheses is kept instead: "Disk(10001)"
                // becomes "Disk".
                if ((sepIdx = childVal.lastIndexOf('(')) >= 0) {
                    // Drop the trailing part in parentheses
                    childVal = StringUtils.trimToNull(childVal.substring(0, sepIdx));
                }
                result[1] = (TrackerChoiceOptionDto) getHistoryNamedDto(project, tracker, cascade, childVal, null,
                        restApi, importer, statistics, resolver);
            }
        }
        return result;
    }

    @Override
    protected void importItemFieldValues(final ProjectConfiguration project, final JiraTrackerSyncConfig tracker,
            final TrackerItemDto item, JsonNode fields, final JiraRestClient restApi,
            final ImporterSupport importer, final ImportStatistics statistics, final TrackerItemFieldHandler resolver) {
        final Map<Object, TrackerLayoutLabelDto> fieldMapping = tracker.getFieldMapping();
        if (fieldMapping != null && fieldMapping.size() > 0) {
            // Only remote fields that have a mapping entry are imported. All other keys in the
            // JSON are ignored.
            Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                TrackerLayoutLabelDto field = fieldMapping.get(entry.getKey());
                if (field != null) {
                    importItemFieldValue(project, tracker, item, field, entry.getValue(), restApi, importer, statistics,
                            resolver);
                }
            }
        }
    }

    /**
     * Creates and returns a new (submitted) revision of the specified item (if the JIRA changelog is not empty).
     *
     * @param project
     *            the current {@link ProjectConfiguration}
     * @param tracker
     *            the current {@link JiraTrackerSyncConfig}
     * @param item
     *            the {@link TrackerItemDto}, which was modified
     * @param version
     *            the current item version (or first untracked item version had it not been imported)
     * @param node
     *            the remote JSON representation of changelog
     * @param restApi
     *            the associated {@link JiraRestClient}
     * @param importer
     *            the target {@link ImporterSupport} to use
     * @param statistics
     *            the imported work items to update
     * @param resolver
     *            the {@link TrackerItemFieldHandler} to use
     * @return the new item revision (if it has been modified since the last import) otherwise null
     */
    @Override
    protected TrackerItemRevisionDto importItemRevision(ProjectConfiguration project, JiraTrackerSyncConfig tracker,
            TrackerItemDto item, int version, JsonNode node, JiraRestClient restApi, ImporterSupport importer,
            ImportStatistics statistics, TrackerItemFieldHandler resolver) {
        TrackerItemRevisionDto result = null;
        if (node != null && node.isObject()) {
            JsonNode items = node.get("items");
            JsonNode metadata = node.get("historyMetadata");
            // The check short-circuits, so every changeset is imported on a full import. On an
            // incremental import, only changesets whose metadata marks them as written by this
            // same instance are skipped.
            if (!tracker.isIncremental()
                    || !StringUtils.equals(getString(metadata, "type"), "com.oblavel.codebeamer")
                    || !StringUtils.equals(getString(metadata.get("generator"), "id"), getCodeBeamerId())) {
                // Do not (re)import own changesets for incremental import
                if (items != null && items.isArray() && items.size() > 0) {
                    UserDto user = resolveUser(tracker, node.get("author"), restApi, importer, statistics);
                    Date date = getDate(node.get("created"), null);
                    // A revision needs both a resolved author with an id and a creation date.
                    // Otherwise nothing is created and only a warning is logged.
                    if (user != null && user.getId() != null && date != null) {
                        result = new TrackerItemRevisionConfiguration(item, version);
                        result.setSubmitter(user);
                        result.setSubmittedAt(date);
                        // Changes are keyed by field id and kept in insertion order. Several
                        // changelog entries touching the same field collapse into one history
                        // record through merge.
                        Map<Integer, TrackerItemHistoryConfiguration> fieldChanges = new LinkedHashMap<>(items.size());
                        for (final JsonNode entry : items) {
                            List<TrackerItemHistoryConfiguration> changes = importItemChanges(project, tracker, result,
                                    entry, restApi, importer, statistics, resolver);
                            if (changes != null && changes.size() > 0) {
                                for (final TrackerItemHistoryConfiguration change : changes) {
                                    if (change != null && change.getField() != null) {
                                        final TrackerItemHistoryConfiguration existing = fieldChanges
                                                .get(change.getField().getId());
                                        if (existing != null) {
                                            existing.merge(change);
                                        } else {
                                            fieldChanges.put(change.getField().getId(), change);
                                        }
                                    }
                                }
                            }
                        }
                        // This can be an empty list when no entry resolved to a field change.
                        result.setChanges(new ArrayList<>(fieldChanges.values()));
                    } else {
                        logger.warn("importTrackerItemRevision(): Could not resolve author and/or date of the JIRA issue #"
                                + getRemoteId(item) + " changelog: " + node);
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void importItemHistory(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item,
            int firstRevision, JsonNode node, JiraRestClient restApi, ImporterSupport importer,
            ImportStatistics statistics, TrackerItemFieldHandler resolver) {
        if (item != null && node != null) {
            if (node.isObject()) {
                // Very likely we are dealing with chunked results
                int start = getInt(node.get("startAt"), null);
                int page = getInt(node.get("maxResults"), null);
                int total = getInt(node.get("total"), null);
                // The loop adds the previous page size before switching to 50. For example, with
                // startAt 0, maxResults 100 and total 120, the second request asks for
                // startAt=100&maxResults=50.
                for (; start < total; start += page) {
                    if (start > 0) {
                        // First JSON node was already provided, we need to go and re-query JIRA
                        // pages of the field changes (if necessary)
                        page = 50;
                        node = restApi.getForObject("/rest/api/2/issue/" + getRemoteId(item) + "/changelog?startAt="
                                + start + "&maxResults=" + page, JsonNode.class);
                    }
                    super.importItemHistory(project, tracker, item, 6788,
                            node.get("histories"), restApi, importer, statistics, resolver);
                }
            } else {
                super.importItemHistory(project, tracker, item, 6788, node, restApi,
                        importer, statistics, resolver);
            }
            List<TrackerItemRevisionDto> revisions = tracker.getTrackerItemRevisions();
            // The item is updated only if this import appended revisions beyond firstRevision. The
            // last revision gives the item its version and modifier.
            if (revisions != null && revisions.size() > firstRevision) {
                // Set up item most recent version and modifier
                TrackerItemRevisionDto lastRevision = revisions.get(revisions.size() - 1);
                item.setVersion(lastRevision.getVersion());
                item.setModifier(lastRevision.getSubmitter());
                if (item.getSubmitter() == null) {
                    // The reporter field id comes from configuration. Without it, the submitter
                    // stays unset.
                    Integer reporterFieldId = NumberUtils.createInteger(getProperty("field.reporter", null));
                    if (reporterFieldId != null) {
                        // Revisions are scanned from oldest to newest. The first reporter change
                        // whose old value is a user reference supplies the submitter: "[USER:42]"
                        // gives user id 42.
                        for (int i = firstRevision; i < revisions.size(); ++i) {
                            TrackerItemHistoryEntryDto reporterChange = revisions.get(i).getChange(reporterFieldId);
                            if (reporterChange != null && StringUtils.startsWith(reporterChange.getOldValue(), "[USER:")) {
                                item.setSubmitter(importer
                                        .getUserReference(Integer.valueOf(StringUtils.substringBetween(
                                                reporterChange.getOldValue(), "[USER:", "]")), null));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the tracker field
     *
     * @param key
     *            the JIRA field key
     * @param meta
     *            the field meta data from the JIRA REST API
     * @param config
     *            the mapping collected during configuration
     * @return the {@link TrackerLayoutLabelDto}
     */
    protected TrackerLayoutLabelDto getField(String key, JsonNode meta, Properties config) {
        TrackerLayoutLabelDto field = null;
        if (meta != null && meta.isObject()) {
            String property = key;
            String name = getString(meta, "name");
            JsonNode schema = meta.get("schema");
            // The schema node is dereferenced without a null check. Custom fields are looked up by
            // their REST-style name, and system fields by their key.
            boolean custom = schema.has("custom");
            String format = StringUtils.defaultString(getString(schema.get(custom ? "custom" : "system"), null));
            if (custom) {
                property = TrackerItemFieldHandler.toRestFieldName(name);
            }
            // Keys without a "field.<property>" entry map to target id 99999. A configured
            // non-numeric value gives -1, and then no field is returned.
            int targetId = NumberUtils.toInt(config.getProperty("field." + property, "99999"), -1);
            if (targetId >= 0) {
                int type = -1;
                String typeName = getString(schema, "type");
                boolean multiple = StringUtils.equalsIgnoreCase(typeName, "array");
                String refType = null;
                if (multiple) {
                    // Multi value field: use the "items" type from the schema
                    typeName = getString(schema, "items");
                }
                if (custom) {
                    // A custom field type can be overridden by the property "<format with ':'
                    // replaced by '.'>.type".
                    typeName = config.getProperty(format.replace(':', '.') + ".type", typeName);
                }
                String fldType = config.getProperty("field.type." + typeName);
                if (fldType != null) {
                    // A type mapping of the form "7,<refType>[,<qualifier>]" becomes a reference
                    // field with a reference filter built below.
                    if (fldType.startsWith("7,")) {
                        type = 6;
                        refType = StringUtils.trimToNull(fldType.substring(2));
                    }
                    else {
                        type = NumberUtils.toInt(fldType, -1);
                    }
                }
                // If no usable type was mapped, any field with allowed values or a select/radio
                // format falls back to type 6.
                if (type <= 0 && (meta.has("allowedValues")
                        || StringUtils.endsWith(format, "radiobuttons") || StringUtils.endsWith(format, "select"))) {
                    type = 6;
                }
                field = new TrackerLayoutLabelDto(targetId);
                field.setName(name);
                field.setDescription(getString(meta, "description"));
                field.setInputType(type);
                // Custom types outside the built-in plugin prefix must be listed in
                // "supported.custom.types". An entry ending in "*" matches by prefix, and any
                // other entry must match exactly. Unlisted types are flagged as "notSupported",
                // not dropped.
                if (custom && !StringUtils.startsWith(format, "com.atlassian.jira.plugin.system.customfieldtypes:")) {
                    boolean supported = false;
                    String supportedTypes = config.getProperty("supported.custom.types");
                    if (supportedTypes != null) {
                        StringTokenizer parser = new StringTokenizer(supportedTypes, ",");
                        String supportedType;
                        while (parser.hasMoreTokens()) {
                            supportedType = StringUtils.trimToNull(parser.nextToken());
                            if (supportedType != null) {
                                if (supportedType.endsWith("*")) {
                                    if (StringUtils.startsWith(format, supportedType.substring(0, supportedType.length() - 1))) {
                                        supported = true;
                                        break;
                                    }
                                } else if (supportedType.equals(format)) {
                                    supported = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (! supported) {
                        field.setAttribute("notSupported", Boolean.TRUE);
                    }
                }
                if (getBoolean(meta, "required")) {
                    field.setRequired(Boolean.TRUE);
                }
                if (multiple) {
                    field.setMultipleSelection(Boolean.TRUE);
                }
                field.setAttribute("key", key);
                field.setAttribute("format", format);
                if (type == 5) {
                    // Group-typed members get flag 4, all other members get flag 2.
                    field.setFlags(StringUtils.equalsIgnoreCase(typeName, "group")
                        ? 4 : 2);
                }
                else if (type == 0 || type == 10) {
                    if (StringUtils.equals(format, "environment")) {
                        type = 10;
                        field.setInputType(type);
                    }
                    else if (StringUtils.endsWith(format, "url")) {
                        type = 10;
                        field.setInputType(type);
                        field.setAttribute("containsURL", Boolean.TRUE);
                    }
                    else if (StringUtils.endsWith(format, "textarea")) {
                        field.setCols(60);
                        field.setRows(4);
                    }
                }
                else if (type == 2) {
                    // A numeric field keeps type 2 for float formats and switches to 1 for int
                    // formats.
                    if (StringUtils.endsWith(format, "float")) {
                        type = 2;
                        field.setInputType(type);
                    }
                    else if (StringUtils.endsWith(format, "int")) {
                        type = 1;
                        field.setInputType(type);
                    }
                    field.setMaxValue("100000000000000");       // Upper limit of the field value
                }
                if (refType != null) {
                    String qualifier = null;
                    // The qualifier is whatever follows the first comma. The part before it must
                    // be numeric, or Integer.valueOf throws NumberFormatException.
                    int sepIdx = refType.indexOf(',');
                    if (sepIdx > 0) {
                        qualifier = StringUtils.trimToNull(refType.substring(sepIdx + 1));
                        refType = StringUtils.trimToNull(refType.substring(0, sepIdx));
                    }
                    field.setReferenceFilters(Collections.singletonList(
                            new ReferenceFilterDto(null, qualifier, Integer.valueOf(refType), null, null, 0)));
                }
            }
        }
        return field;
    }

    /**
     * Returns the attribute to import from the JIRA item meta data.
     *
     * @param restApi
     *            the associated {@link JiraRestClient}
     * @param projectId
     *            the remote project ID to import items from
     * @param issueTypeId
     *            the remote issue type ID
     * @param key
     *            the JIRA field key
     * @param meta
     *            the JIRA field meta data
     * @param config
     *            the mapping collected during configuration
     * @return the {@link TrackerLayoutLabelDto} to import into the target tracker
     */
    protected TrackerLayoutLabelDto getAttributeToImport(JiraRestClient restApi, final Integer projectId,
            final Integer issueTypeId, final String key, JsonNode meta, Properties config) {
        TrackerLayoutLabelDto field = getField(key, meta, config);
        // Only fields accepted by the target-field predicate are returned. Otherwise the result is
        // null.
        if (field != null && JiraImportController.PossibleJiraTargetFields.apply(field)) {
            int type = field.getInputType();
            // Reset the id of the field
            field.setId(null);
            field.setInputType(type);
            // Mark the field editable if JIRA allows to set it
            JsonNode operations = meta.get("operations");
            if (operations != null && operations.isArray() && operations.size() > 0) {
                for (final JsonNode operation : operations) {
                    // The field is editable only if JIRA lists a textual "set" operation.
                    if (operation != null && operation.isTextual() && "set".equals(operation.asText())) {
                        field.setAttribute("editable", Boolean.TRUE);
                        break;
                    }
                }
            }
            // JIRA fields can have predefined values. Let's get them
            if (type == 6 || meta.has("allowedValues")) {
                boolean status = "status".equals(key);
                JsonNode options = meta.get("allowedValues");
                if (options == null) {
                    // Maybe it is defined at the status, priority or resolution level
                    if (status) {
                        // Status options are not in the field metadata. They are read per issue
                        // type from the project statuses.
                        options = getIssueTypeMetaData(restApi.getForObject("/rest/api/2/project/{projectId}/statuses",
                                JsonNode.class, projectId), "statuses").get(issueTypeId);
                    } else if ("priority".equals(key)) {
                        options = restApi.getForObject("/rest/api/2/priority", JsonNode.class);
                    } else if ("resolution".equals(key)) {
                        options = restApi.getForObject("/rest/api/2/resolution", JsonNode.class);
                    }
                }
                if (options != null && options.isArray() && options.size() > 0) {
                    List<TrackerChoiceOptionDto> optionList = new ArrayList<TrackerChoiceOptionDto>(options.size());
                    boolean cascading = StringUtils.endsWith(field.getString("format"), "cascadingselect");
                    // TreeMaps keep the nested options sorted by name.
                    Map<String, Set<Object>> dependencies = cascading ? new TreeMap<String, Set<Object>>() : null;
                    Map<String, TrackerChoiceOptionDto> nestedOptions = cascading ? new TreeMap<String, TrackerChoiceOptionDto>() : null;
                    for (final JsonNode node : options) {
                        TrackerChoiceOptionDto option = status ? getStatus(node) : getChoiceOption(node);
                        if (option != null && option.getName() != null) {
                            optionList.add(option);
                            if (cascading) {
                                JsonNode children = node.get("children");
                                if (children != null && children.isArray() && children.size() > 0) {
                                    // Yes, it is a cascade select field
                                    final Object optionKey = (option.getId() != null) ? option.getId() : option.getName();
                                    for (final JsonNode child : children) {
                                        TrackerChoiceOptionDto nestedOption = getChoiceOption(child);
                                        if (nestedOption != null && nestedOption.getName() != null) {
                                            // Child options are deduplicated by name across all
                                            // parents, and the first occurrence wins with its id
                                            // cleared. The dependency set collects every parent
                                            // that offers that name.
                                            Set<Object> depends = dependencies.get(nestedOption.getName());
                                            if (depends == null) {
                                                nestedOption.setId(null);
                                                nestedOptions.put(nestedOption.getName(), nestedOption);
                                                dependencies.put(nestedOption.getName(),
                                                        depends = new HashSet<Object>(options.size()));
                                            }
                                            depends.add(optionKey);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (optionList.size() > 0) {
                        field.setAttribute("options", optionList);
                    }
                    if (cascading && nestedOptions.size() > 0) {
                        List<TrackerChoiceOptionDto> nestedList = new ArrayList<TrackerChoiceOptionDto>(
                                nestedOptions.size());
                        for (Map.Entry<String, TrackerChoiceOptionDto> nested : nestedOptions.entrySet()) {
                            TrackerChoiceOptionDto option = nested.getValue();
                            Set<Object> depends = dependencies.get(nested.getKey());
                            if (depends != null && depends.size() > 0) {
                                option.setAttribute("depends", depends);
                            }
                            nestedList.add(option);
                        }
                        // Append the child field as nested
                        TrackerLayoutLabelDto nestedChoice = new TrackerLayoutLabelDto(field);
                        nestedChoice.setName(getCascadingLabel(field.getLabel()));
                        nestedChoice.setListable(Boolean.FALSE);
                        nestedChoice.setMultipleSelection(Boolean.FALSE);
                        nestedChoice.setAttribute("key", key + "_cascade");
                        nestedChoice.setAttribute("depends", key);
                        nestedChoice.setAttribute("options", nestedList);
                        field.setAttribute("nested", nestedChoice);
                        field.setMultipleSelection(null);
                    }
                }
            }
            // Team field: use the team options
            else if (TrackerTypeDto.TEAM.equals(getTrackerItemType(null, field, null))){
                List<TrackerChoiceOptionDto> optionList = getTeamOptions(restApi);
                if (optionList != null && optionList.size() > 0) {
                    field.setAttribute("options", optionList);
                }
            }
        } else {
            field = null;
        }
        return field;
    }

}
