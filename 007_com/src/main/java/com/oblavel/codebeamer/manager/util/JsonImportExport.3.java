package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.LayoutContainer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.serializer.JsonComponentTreeConverter;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.project.QueryWidget;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerViewDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;

public class JsonImportExport extends ImporterSupport implements Closeable {
    public static final Logger logger = Logger.getLogger(JsonImportExport.class);
    private JsonParser source;
    private JsonGenerator target;
    private EntityCache cache;
    private final ApplicationContext applicationContext;
    private Set<Integer> referredQueryIds = new HashSet<>();

    // --------------------------------------------------------------------------
    // export methods

    /** Writes an artifact, including the full artifact hierarchy and the wiki/file content, into the target. */
    public void writeArtifact(ArtifactDto artifact, final Integer scope, String key, List<Integer> childTypes, final Integer projectId) throws IOException {
        if (artifact != null && artifact.getId() != null && artifact.getTypeId() != null) {
            target.writeStartObject();
            // The id key can be renamed so the same writer serves nested references. readArtifact
            // must then be given the same key.
            target.writeNumberField(StringUtils.defaultString(key, "artifact"), artifact.getId().intValue());
            target.writeNumberField("type", artifact.getTypeId().intValue());
            if (StringUtils.isNotBlank(artifact.getName())) {
                target.writeStringField("name", artifact.getName());
            }

            if (StringUtils.isNotBlank(artifact.getDescription())) {
                target.writeStringField("description", artifact.getDescription());
                if (StringUtils.isNotBlank(artifact.getDescriptionFormat())) {
                    target.writeStringField("descFormat", artifact.getDescriptionFormat());
                }
            }
            writeNamedDtoField("status", artifact.getStatus());

            writeAdditionalAttributes(artifact.getAttributes());

            final ArtifactAdditionalInfoDto additionalInfo = artifact.getAdditionalInfo();
            // The "additional" object is written only when at least one of its three values would
            // appear.
            if (additionalInfo != null && (additionalInfo.getKeptHistoryEntries() != null || additionalInfo.getLockedBy() != null || Boolean.TRUE.equals(additionalInfo.isContentFrozen()))) {
                target.writeObjectFieldStart("additional");
                if (additionalInfo.getKeptHistoryEntries() != null) {
                    target.writeNumberField("history", additionalInfo.getKeptHistoryEntries().intValue());
                }

                writeNamedDtoField("lockedBy", additionalInfo.getLockedBy());
                if (Boolean.TRUE.equals(additionalInfo.isContentFrozen())) {
                    target.writeBooleanField("frozen", true);
                }

                target.writeEndObject();
            }

            ArtifactManager.getInstance().doInTransaction(new TransactionCallback<Void>() {
                /**
                 * Callback run inside a transaction.
                 *
                 * @param transaction The current transaction
                 * @return always <code>null</code>
                 * @throws Exception
                 */
                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    BinaryStreamDto content = ArtifactDaoImpl.getInstance().getFileContent(artifact);
                    if (content != null) {
                        InputStream input = null;
                        try {
                            if ((input = content.getInputStream()) != null) {
                                // Wiki and dashboard content is written as UTF-8 text under
                                // "markup". Other files are written as binary "content", and only
                                // when their length is known.
                                if (artifact.isWikiPage() || artifact.isDashboard()) {
                                    String markup = IOUtils.toString(input, "UTF-8");
                                    target.writeStringField("markup", markup);

                                    // The dashboard layout is parsed only to collect the query ids
                                    // its widgets refer to. The markup itself was already written
                                    // above.
                                    if(artifact.isDashboard()) { //dashboard
                                        // parse the widgets and collect the ids of the queries they refer to
                                        JsonComponentTreeConverter jsonComponentTreeConverter = (JsonComponentTreeConverter) applicationContext.getBean("jsonComponentTreeConverter");
                                        final LayoutContainer container = jsonComponentTreeConverter.deserialize(markup);

                                        List<Widget> widgets = container.flattenHierarchy();
                                        if(widgets != null) {
                                            for(Widget w:widgets) {
                                                // Skips widgets with neither query id attribute.
                                                // Chart widgets and query widgets store the id under
                                                // different names.
                                                if(w == null || w.getAttributes() == null || (w.getAttributes().get(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME) == null && w.getAttributes().get(QueryWidget.Attribute.QUERY_ID.getLabel()) == null) ) {
                                                    continue;
                                                }

                                                WidgetAttribute queryId = (WidgetAttribute) w.getAttributes().get(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME);
                                                // For Query widgets, the attribute name is different
                                                if( queryId == null) {
                                                    queryId = (WidgetAttribute) w.getAttributes().get(QueryWidget.Attribute.QUERY_ID.getLabel());
                                                }

                                                // Only numeric values are collected. A blank or
                                                // non-numeric id is ignored instead of failing
                                                // Integer.valueOf.
                                                if(queryId == null || queryId.getValue() == null || !NumberUtils.isCreatable( queryId.getValue().toString())) {
                                                    continue;
                                                }

                                                // isCreatable also accepts forms such as decimals or
                                                // hex, which Integer.valueOf then rejects. An id
                                                // outside int range also throws.
                                                referredQueryIds.add(Integer.valueOf(queryId.getValue().toString()));
                                            }
                                        }
                                    }
                                } else if (content.getLength() != null) {
                                    target.writeFieldName("content");
                                    target.writeBinary(input, content.getLength().intValue());
                                }
                            }
                        } finally {
                            if (input != null) {
                                // The stream is closed inside the transaction callback, so the
                                // file content is released before the transaction ends.
                                IOUtils.closeQuietly(input);
                            }
                        }
                    }
                    return null;
                }

            });

            // write the access permissions
            List<? extends AccessPermissionDto> permissions;
            // Permissions that may span projects are narrowed. Those of the current project are
            // kept as clones with the project removed, those of other projects are dropped, and
            // project-less ones stay.
            if (AclCache.canBeOverProjectLevel(artifact)) {
                // keep only the permissions of this project, written as project independent ones,
                // and those without a project
                permissions = new ArrayList<>(ArtifactDaoImpl.getInstance().getAccessPermissions(artifact.getId(), null));
                for (ListIterator<AccessPermissionDto> it = (ListIterator<AccessPermissionDto>)permissions.listIterator(); it.hasNext();) {
                    AccessPermissionDto currentPermission = it.next();
                    if (currentPermission.getProjectId() != null) {
                        if (currentPermission.getProjectId().equals(projectId)) {
                            // The list entry is replaced by a clone so the permission objects the
                            // DAO returned are not modified.
                            AccessPermissionDto clone = currentPermission.clone();
                            clone.setProjectId(null);
                            it.set(clone);
                        } else {
                            it.remove();
                        }
                    }
                }
            } else {
                permissions = ArtifactDaoImpl.getInstance().getAccessPermissions(artifact.getId(), scope);
            }
            writeAccessPermissions("permissions", permissions);

            List<ArtifactDto> children = ArtifactDaoImpl.getInstance().findByScopeAndName(null,
                    null,
                    artifact.getId(),
                    null,
                    Boolean.FALSE,
                    false,
                    childTypes);

            if (children != null && children.size() > 0) {
                // Loads the children's permissions in one batch before the recursive writes ask
                // for them one by one.
                ArtifactDaoImpl.getInstance().getAccessPermissions(children);

                target.writeArrayFieldStart("children");
                for (ArtifactDto child: children) {
                    writeArtifact(child, scope, null, childTypes, projectId);
                }
                target.writeEndArray();
            }

            target.writeEndObject();
            // The artifact is evicted from the cache once its whole subtree is written, which
            // keeps memory bounded on large hierarchies.
            cache.remove(EntityCache.ARTIFACT_TYPE, artifact.getId());
        }
    }

    public void writeAdditionalAttributes(Map<String, Object> attributes) throws IOException {
        if (attributes != null && attributes.size() > 0) {
            target.writeObjectFieldStart("attributes");
            for (Map.Entry<String, Object> attribute: attributes.entrySet()) {
                target.writeObjectField(attribute.getKey(), attribute.getValue());
            }
            target.writeEndObject();
        }
    }

    // --------------------------------------------------------------------------
    // import methods

    /** Inputs an artifact object from the JsonParser. */
    public ArtifactDto readArtifact(ProjectDto project, TrackerItemDto item, ArtifactDto parent, String key, List<ArtifactConfiguration> artifacts) throws IOException {
        ArtifactDto artifact = null;
        // Enters only when the object's first field is the expected key ("artifact" unless another
        // is given). Otherwise the whole object is skipped and null is returned, so callers must
        // expect null.
        if (source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT && StringUtils.equals(source.getCurrentName(), StringUtils.defaultString(key, "artifact"))) {
            // The parser sits on the key field here, so nextIntValue reads its value. A missing or
            // non-integer value gives id 0.
            artifact = new ArtifactDto(source.nextIntValue(0), null);
            artifact.setProject(project);
            artifact.setParent(parent);

            ArtifactConfiguration artifactConfig = new ArtifactConfiguration(artifact);
            artifactConfig.setItem(item);
            while (source.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = source.getCurrentName();
                if ("type".equals(fieldname)) {
                    artifact.setTypeId(source.nextIntValue(0));
                    // artifacts of type 14 become attributes of their parent instead
                    if (!artifact.isA(14)) {
                        artifacts.add(artifactConfig);
                    }
                } else if ("name".equals(fieldname)) {
                    artifact.setName(StringUtils.trimToNull(source.nextTextValue()));
                } else if ("description".equals(fieldname)) {
                    artifact.setDescription(StringUtils.trimToNull(source.nextTextValue()));
                } else if ("descFormat".equals(fieldname)) {
                    artifact.setDescriptionFormat(StringUtils.trimToNull(source.nextTextValue()));
                } else if ("status".equals(fieldname)) {
                    artifact.setStatus(nextNamedDto());
                } else if ("attributes".equals(fieldname)) {
                    readAdditionalAttributes(artifact);
                } else if ("additional".equals(fieldname)) {
                    if (source.nextToken() == JsonToken.START_OBJECT) {
                        ArtifactAdditionalInfoDto additionalInfo = new ArtifactAdditionalInfoDto();

                        while (source.nextToken() != JsonToken.END_OBJECT) {
                            fieldname = source.getCurrentName();
                            if ("history".equals(fieldname)) {
                                additionalInfo.setKeptHistoryEntries(source.nextIntValue(0));
                            } else if ("lockedBy".equals(fieldname)) {
                                additionalInfo.setLockedBy(nextUser());
                            } else if ("frozen".equals(fieldname)) {
                                additionalInfo.setContentFrozen(source.nextBooleanValue());
                            } else {
                                skipNext(fieldname);
                            }
                        }

                        artifact.setAdditionalInfo(additionalInfo);
                    } else {
                        source.skipChildren();
                    }
                } else if ("markup".equals(fieldname)) {
                    String markup = StringUtils.trimToNull(source.nextTextValue());
                    if (markup != null) {
                        byte[] bytes = markup.getBytes("UTF-8");
                        // Markup over 2048 UTF-8 bytes is spooled to a temp file; smaller markup
                        // stays in memory. For example, 1000 characters of three-byte text is 3000
                        // bytes, so it goes to a file.
                        if (bytes.length > 2048) {
                            artifactConfig.setContent(readArtifactContent(artifact, bytes));
                        } else {
                            artifactConfig.setContent(BinaryStreamDtoHelper.createFromBytes(bytes));
                        }
                    }
                } else if ("content".equals(fieldname)) {
                    JsonToken token = source.nextToken();
                    // Binary content comes as a base64 string or an embedded object. Any other
                    // token, including null, is skipped and no content is set.
                    if (token == JsonToken.VALUE_STRING || token == JsonToken.VALUE_EMBEDDED_OBJECT) {
                        artifactConfig.setContent(readArtifactContent(artifact, null));
                    } else {
                        source.skipChildren();
                    }
                } else if ("permissions".equals(fieldname)) {
                    artifactConfig.setPermissions(nextAccessPermissions());
                } else if ("children".equals(fieldname)) {
                    if (source.nextToken() == JsonToken.START_ARRAY) {
                        // Each loop pass leaves the parser on a child's START_OBJECT, which is
                        // what readArtifact expects. Children are read recursively and added to
                        // the same flat list after their parent.
                        while (source.nextToken() != JsonToken.END_ARRAY) {
                            readArtifact(project, item, artifact, null, artifacts);
                        }
                    } else {
                        source.skipChildren();
                    }
                } else {
                    skipNext(fieldname);
                }
            }

            // A type 14 artifact is turned into a parent attribute after the loop ends, so name
            // and description are complete whatever the field order. With no parent it is dropped
            // silently.
            if (artifact.isA(14) && parent != null) {
                parent.setAttribute(artifact.getName(), artifact.getDescription());
            }
        } else {
            source.skipChildren();
        }

        return artifact;
    }

    /** Inputs the next artifact object from the JsonParser. */
    public ArtifactDto nextArtifact(ProjectDto project, TrackerItemDto item, ArtifactDto parent, String key, List<ArtifactConfiguration> artifacts) throws IOException {
        ArtifactDto artifact = null;
        if (source.nextToken() == JsonToken.START_OBJECT) {
            artifact = readArtifact(project, item, parent, key, artifacts);
        } else {
            source.skipChildren();
        }

        return artifact;
    }

    /** Inputs content bytes and save it as file. */
    public BinaryStreamDto readArtifactContent(ArtifactDto artifact, byte[] bytes) {
        BinaryStreamDto result = null;
        File tempFile = null;
        try {
            // The temp file is handed to an AutoClosingInputStream. It is deleted here only if
            // writing fails, and then the result stays null.
            OutputStream out = new FileOutputStream(tempFile = File.createTempFile(artifact.isWikiPage() ? "wiki" : "file", null));
            try {
                if (bytes != null) {
                    out.write(bytes);
                } else {
                    // With no bytes given, the current parser token must be the binary value, as
                    // set up by the "content" branch.
                    source.readBinaryValue(out);
                }
            } finally {
                IOUtils.closeQuietly(out);
            }

            result = BinaryStreamDtoHelper.createFromStream(new AutoClosingInputStream(tempFile, true), tempFile.length());
        } catch (Throwable ex) {
            logger.warn("Could not save " + artifact + " content to temporary file: " + tempFile, ex);
            FileUtils.deleteQuietly(tempFile);
        }

        return result;
    }

    /** Inputs the additional attributes from the JsonParser. */
    public void readAdditionalAttributes(AttributedDto artifact) throws IOException {
        if (source.nextToken() == JsonToken.START_OBJECT) {
            while (source.nextToken() != JsonToken.END_OBJECT) {
                String name = source.getCurrentName();
                // nextValue moves onto the value. On a read failure skipChildren jumps past a
                // partly read object or array so the loop can carry on at the next field.
                JsonToken value = source.nextValue();
                if (name != null && value != null) {
                    try {
                        Object object = source.readValueAs(Object.class);
                        artifact.setAttribute(name, object);
                    } catch (Throwable ex) {
                        source.skipChildren();
                    }
                }
            }
        } else {
            source.skipChildren();
        }
    }

    /** Inputs a major tracker type from the JsonParser. */
    public TrackerTypeDto readTrackerType() throws IOException {
        TrackerTypeDto type = null;
        NamedDto idAndName = readNamedDto();
        // An id lookup is tried first. The name is used only when the id does not match a known
        // type.
        if (idAndName != null && (type = TrackerTypeDto.getInstance(idAndName.getId())) == null) {
            type = TrackerTypeDto.valueOf(idAndName.getName());
        }

        return type;
    }

    /** Inputs the next major tracker type IdAndName bean from the JsonParser. */
    public TrackerTypeDto nextTrackerType() throws IOException {
        TrackerTypeDto type = null;
        if (source.nextToken() == JsonToken.START_OBJECT) {
            type = readTrackerType();
        } else {
            source.skipChildren();
        }

        return type;
    }

    /** Inputs a tracker reference DTO from the JsonParser. */
    public TrackerDto readTrackerReference(ProjectDto project) throws IOException {
        TrackerDto tracker = null;
        ArtifactStatusDto idNameAndProject = readNamedDto();
        if (idNameAndProject != null) {
            // A tracker reference from another project carries that project, which replaces the
            // given default.
            if (idNameAndProject.getProject() != null && idNameAndProject.getProject().getName() != null) {
                project = idNameAndProject.getProject();
            }

            tracker = getTrackerReference(project, idNameAndProject.getId(), idNameAndProject.getName());
        }
        return tracker;
    }

    /** Inputs the next tracker IdAndName bean from the JsonParser. */
    public TrackerDto nextTrackerReference(ProjectDto project) throws IOException {
        TrackerDto tracker = null;
        if (source.nextToken() == JsonToken.START_OBJECT) {
            tracker = readTrackerReference(project);
        } else {
            source.skipChildren();
        }

        return tracker;
    }

    /** Writes the TrackerViewReference into the target. */
    public void writeTrackerViewReference(String field, TrackerDto tracker, NamedDto view) throws IOException {
        TrackerViewDto viewDef = (view != null ? (view instanceof TrackerViewDto ? (TrackerViewDto)view : TrackerViewDaoImpl.getInstance().findById(view.getId())) : null);
        if (viewDef != null && viewDef.getId() != null) {
            TrackerDto viewTracker = EntityCache.getInstance(null).getTracker(viewDef.getParent() != null ? viewDef.getParent().getId() : null);
            target.writeObjectFieldStart(field);
            target.writeNumberField("id", viewDef.getId().intValue());
            target.writeStringField("name", viewDef.getName());

            // The tracker is written only when it differs from the given one, and its project only
            // when that differs too, so references stay short within one tracker.
            if (viewTracker != null && !IdentifiableDto.equals(tracker, viewTracker)) {
                // Assumes tracker is not null, because its project is read here.
                writeNamedDtoField("tracker", viewTracker, !IdentifiableDto.equals(tracker.getProject(), viewTracker.getProject()) ? viewTracker.getProject() : null);
            }
            target.writeEndObject();
        }
    }

    /** Inputs a tracker view reference DTO from the JsonParser. */
    public TrackerViewDto readTrackerViewReference(TrackerDto tracker) throws IOException {
        TrackerViewDto view = null;
        if (source.getCurrentToken() == JsonToken.START_OBJECT) {
            Integer id = null;
            String name = null;
            TrackerDto parent = tracker;
            while (source.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = source.getCurrentName();
                if ("id".equals(fieldname)) {
                    id = source.nextIntValue(0);
                } else if ("name".equals(fieldname)) {
                    name = StringUtils.trimToNull(source.nextTextValue());
                } else if ("tracker".equals(fieldname)) {
                    // A view in another tracker names that tracker. It is resolved within the
                    // given tracker's project unless it carries its own.
                    parent = nextTrackerReference(tracker.getProject());
                } else {
                    skipNext(fieldname);
                }
            }

            // Resolution uses the id and the name together. Either may be null if the field was
            // absent.
            view = getTrackerViewReference(parent, id, name);
        } else {
            source.skipChildren();
        }

        return view;
    }

    /** Inputs the next tracker view IdAndName bean from the JsonParser. */
    public TrackerViewDto nextTrackerViewReference(TrackerDto tracker) throws IOException {
        TrackerViewDto view = null;
        if (source.nextToken() == JsonToken.START_OBJECT) {
            view = readTrackerViewReference(tracker);
        } else {
            source.skipChildren();
        }

        return view;
    }

    /** Writes an TrackerItemReference DTO into the target. */
    public void writeTrackerItemReference(String field, TrackerDto tracker, TrackerItemDto item) throws IOException {
        if (item != null && item.getId() != null) {
            target.writeObjectFieldStart(field);
            target.writeNumberField("item", item.getId().intValue());
            // As with views, the tracker and project are written only when they differ from the
            // context tracker.
            if (!IdentifiableDto.equals(tracker, item.getTracker())) {
                writeNamedDtoField("tracker", item.getTracker(), !IdentifiableDto.equals(tracker.getProject(), item.getTracker().getProject()) ? item.getTracker().getProject() : null);
            }
            target.writeEndObject();
        }
    }

    /** Inputs a TrackerItemReference DTO from the JsonParser. */
    public TrackerItemDto readTrackerItemReference(TrackerDto tracker) throws IOException {
        TrackerItemDto item = null;
        if (source.getCurrentToken() == JsonToken.START_OBJECT) {
            Integer id = null;
            String name = null;
            TrackerDto parent = tracker;
            while (source.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = source.getCurrentName();
                // writeTrackerItemReference writes the id as "item"
                if ("id".equals(fieldname) || "item".equals(fieldname)) {
                    id = source.nextIntValue(0);
                } else if ("name".equals(fieldname)) {
                    name = StringUtils.trimToNull(source.nextTextValue());
                } else if ("tracker".equals(fieldname)) {
                    parent = nextTrackerReference(tracker.getProject());
                } else {
                    skipNext(fieldname);
                }
            }

            item = getTrackerItemReference(parent, id, name);
        } else {
            source.skipChildren();
        }

        return item;
    }

    /** Inputs the next TrackerItemReference DTO from the JsonParser. */
    public TrackerItemDto nextTrackerItemReference(TrackerDto tracker) throws IOException {
        TrackerItemDto item = null;
        if (source.nextToken() == JsonToken.START_OBJECT) {
            item = readTrackerItemReference(tracker);
        } else {
            source.skipChildren();
        }

        return item;
    }

    /** Writes a full trackerConfiguration object, including the child Items and branches into the target. */
    public void writeTrackerConfiguration(TrackerConfigurationDto configuration) throws IOException {
        TrackerDto tracker = null;
        if (configuration != null && (tracker = configuration.getTracker()) != null && tracker.getId() != null) {
            target.writeStartObject();
            target.writeNumberField("tracker", tracker.getId().intValue());
            target.writeStringField("name", tracker.getName());
            target.writeStringField("keyName", tracker.getKeyName());
            if (StringUtils.isNotBlank(tracker.getDescription())) {
                target.writeStringField("description", tracker.getDescription());
                if (StringUtils.isNotBlank(tracker.getDescriptionFormat())) {
                    target.writeStringField("descFormat", tracker.getDescriptionFormat());
                }
            }
            writeNamedDtoField("project", tracker.getProject());
            writeNamedDtoField("type", tracker.getType());

            TrackerDto template = configuration.getTemplateTracker();
            if (template != null) {
                writeNamedDtoField("extends", template, IdentifiableDto.equals(template.getProject(), tracker.getProject()) ? null : template.getProject());
            }
            target.writeBooleanField("template", tracker.isTemplate());
            target.writeBooleanField("workflow", tracker.isUsingWorkflow());
            // "visible" is written only when false, so a missing field stands for visible.
            if (Boolean.FALSE.equals(tracker.getVisible())) {
                target.writeBooleanField("visible", false);
            }

            writeAdditionalAttributes(tracker.getAttributes());
            writeAccessPermissions("permissions", configuration.getTrackerPermissions());

            writeTrackerViews(configuration.getTrackerViews());
            writeTrackerFields(tracker, configuration.getFlatFieldList(), configuration.getChoiceFieldValues(), configuration.getDefaultsPerStatusAndField(), configuration.getFieldValueCombinations());
            writeStateTransitions(tracker, configuration.getTransitions());
            writeEscalations(tracker, configuration.getEscalationRules());
            writeNotifications(configuration.getNotifications());
            writeTrackerQueries(configuration.getTrackerQueries());

            // Items and branches are exported only when the matching import options are on. This
            // keeps export and import symmetric.
            if (isImportingTrackerItems()) {
                writeTrackerItems("items", configuration.getTrackerItems());
            }

            // Branches are not nested further, since only a non-branch tracker writes a branches
            // array. The empty array is still written when there are none.
            if (isImportingBranches() && !tracker.isBranch()) {
                target.writeArrayFieldStart("branches");
                List<TrackerConfigurationDto> branches = configuration.getBranches();
                if (branches != null) {
                    for (TrackerConfigurationDto branch: branches) {
                        // Each branch is written as a full configuration through recursion.
                        writeTrackerConfiguration(branch);
                    }
                }
                target.writeEndArray();
            }

            target.writeEndObject();
        }
    }

}
