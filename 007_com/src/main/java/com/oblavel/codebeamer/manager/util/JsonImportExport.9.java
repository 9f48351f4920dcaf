package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Class for exporting and importing data to/from a JSON format.
 */
public class JsonImportExport extends ImporterSupport implements Closeable {

    public static final Logger logger = Logger.getLogger(JsonImportExport.class);
    
    /** the ISO-8601 formatted date and time format */
    public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();

    /** the import parser data source (if any) */
    private JsonParser source;
    
    /** the export generator data target (if any) */
    private JsonGenerator target;

    /** the internal cache for the current session */
    private EntityCache cache;
    
    /** the import/ export option for the project */
    private ProjectImportExportOption projectImportExportOption;
    
    
    /**
     * Options for project import/ export.
     * 
     */
    public static class ProjectImportExportOption {
        private boolean skipTrackerItems;
        private boolean skipWikiPages;
        private boolean skipAssosiations;
        private boolean skipDocuments;
        private boolean skipQueries;
        private boolean skipBranches;
        private boolean skipAllTrackers;

        /**
         * The skip flags default to false, so nothing is skipped until a flag is set.
         */
        public boolean isSkipTrackerItems() {
            return skipTrackerItems;
        }
        public void setSkipTrackerItems(boolean skipTrackerItems) {
            this.skipTrackerItems = skipTrackerItems;
        }
        public boolean isSkipWikiPages() {
            return skipWikiPages;
        }
        public void setSkipWikiPages(boolean skipWikiPages) {
            this.skipWikiPages = skipWikiPages;
        }
        public boolean isSkipAssosiations() {
            return skipAssosiations;
        }
        public void setSkipAssosiations(boolean skipAssosiations) {
            this.skipAssosiations = skipAssosiations;
        }
        public boolean isSkipDocuments() { 
            return skipDocuments;
        }
        public void setSkipDocuments(boolean skipDocuments) {
            this.skipDocuments = skipDocuments;
        }
        public boolean isSkipQueries() { 
            return skipQueries;
        }
        public void setSkipQueries(boolean skipQueries) {
            this.skipQueries = skipQueries;
        }
        public boolean isSkipBranches() { 
            return skipBranches;
        }
        public void setSkipBranches(boolean skipBranches) {
            this.skipBranches = skipBranches;
        }
        public boolean isSkipTrackers() { 
            return skipAllTrackers;
        }
        public void setSkipTrackers(boolean skipTrackers) {
            this.skipAllTrackers = skipTrackers;
        }

        /** skip content of project */
        public void skipContent() {
            // Sets every skip flag, so only the project itself is imported or exported.
            skipAssosiations = true;
            skipDocuments = true;
            skipTrackerItems = true;
            skipWikiPages = true;
            skipQueries = true;
            skipBranches = true;
            skipAllTrackers = true;
        }
    }
    
    
    /**
     * Write a tracker item.
     */
    public void writeTrackerItem(TrackerItemDto item) throws IOException {
        // An item without an id cannot be read back, since the reader requires the "item" field,
        // so nothing at all is written for it.
        if (item == null || item.getId() == null) {
            return;
        }

        target.writeStartObject();

        // This must stay the first field of the object: readTrackerItem returns null for any
        // object that does not start with "item".
        target.writeNumberField("item", item.getId().intValue());
        target.writeNumberField("ordinal", item.getOrdinal());
        
        if (StringUtils.isNotBlank(item.getName())) {
            target.writeStringField("name", item.getName());
        }

        if (StringUtils.isNotBlank(item.getDescription())) {
            target.writeStringField("description", item.getDescription());
        }

        if (StringUtils.isNotBlank(item.getDescriptionFormat())) {
            target.writeStringField("descFormat", item.getDescriptionFormat());
        }

        // write the template reference
        IdentifiableDto template = item.getTemplate();
        if (template instanceof TrackerItemDto) {
            writeTrackerItemReference("template", item.getTracker(), (TrackerItemDto) template);
        }
        
        // write the common named objects
        writeNamedDtoField( "status", item.getStatus());
        writeNamedDtoField( "priority", item.getNamedPriority());
        
        // write the common reference fields
        writeReferenceField("severity", item.getTracker(), item.getSeverities());
        writeReferenceField("category", item.getTracker(), item.getCategories());
        writeReferenceField("subject", item.getTracker(), item.getSubjects());
        writeReferenceField("resolution", item.getTracker(), item.getResolutions());
        writeReferenceField("assignedTo", item.getTracker(), item.getAssignedTo());
        writeReferenceField("supervisor", item.getTracker(), item.getSupervisors());
        writeReferenceField("team", item.getTracker(), item.getTeams());
        writeReferenceField("milestone", item.getTracker(), item.getMilestones());
        writeReferenceField("release", item.getTracker(), item.getVersions());

        // write the original branch item
        if (item.getBranchOriginalItem() != null) {
            writeReferenceField("branchOriginal", item.getTracker(), Collections.singletonList(item.getBranchOriginalItem()));
        }
        
        // write the master branch item 
        if (item.getBranchMasterItem() != null) {
            writeReferenceField("branchMaster", item.getTracker(), Collections.singletonList(item.getBranchMasterItem()));
        }

        // write the date fields
        if (item.getStartDate() != null) {
            // Dates are written as ISO-8601 without milliseconds, so milliseconds are lost on a
            // round trip.
            target.writeStringField("start", ISO_DATE_TIME.print(item.getStartDate().getTime()));
        }
        if (item.getEndDate() != null) {
            target.writeStringField("end", ISO_DATE_TIME.print(item.getEndDate().getTime()));
        }

        // write the planned time, story points
        if (item.getStoryPoints() != null && item.getStoryPoints().intValue() > 0) {
            target.writeNumberField("points", item.getStoryPoints().intValue());
        }
        if (item.getEstimatedMillis() != null && item.getEstimatedMillis() > 0) {
            target.writeNumberField("planned", item.getEstimatedMillis());
        }
        if (item.getSpentMillis() != null && item.getSpentMillis() > 0) {
            target.writeNumberField("spent", item.getSpentMillis());
        }
        if (item.getAccruedMillis() != null && item.getAccruedMillis() > 0) {
            target.writeNumberField("accrued", item.getAccruedMillis());
        }

        // write the custom flow dates
        if (item.getAssignedAt() != null) {
            target.writeStringField("assigned", ISO_DATE_TIME.print(item.getAssignedAt().getTime()));
        }
        if (item.getClosedAt() != null) {
            target.writeStringField("closed", ISO_DATE_TIME.print(item.getClosedAt().getTime()));
        }

        // write all bits of the flags field (except the unresolved dependency)
        if (item.getFlags() > 0) {
            // The unresolved dependency bits are cleared before export because they describe state
            // in the exporting system; other flag bits pass through unchanged.
            int flags = TrackerItemDto.Flag.HasPropagateUnresolvedDependency.clear(TrackerItemDto.Flag.HasUnresolvedDependency.clear(item.getFlags()));
            target.writeNumberField("flags", flags);
        }
        
        // write the rest of the choice fields
        Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();
        if (choiceLists != null && choiceLists.size() > 0) {
            // Keys are written as strings because JSON object field names must be strings;
            // readTrackerItem parses them back to integers.
            target.writeObjectFieldStart("choiceLists");
            for (Map.Entry<Integer, List<? extends NamedDto>> choiceList : choiceLists.entrySet()) {
                writeReferenceField(choiceList.getKey().toString(), item.getTracker(), choiceList.getValue());
            }
            target.writeEndObject();
        }

        // write the custom string fields
        Map<Integer, String> customFields = item.getCustomFields();
        if (customFields != null && customFields.size() > 0) {
            target.writeObjectFieldStart("customFields");
            for (Map.Entry<Integer, String> customField : customFields.entrySet()) {
                target.writeStringField(customField.getKey().toString(), customField.getValue());
            }
            target.writeEndObject();
        }

        // write the custom reference fields
        Map<Integer, List<TrackerItemReferenceWrapperDto>> customFieldReferences = item.getCustomFieldReferences();
        if (customFieldReferences != null && customFieldReferences.size() > 0) {
            target.writeObjectFieldStart("customFieldReferences");
            for (Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> currentCustomField : customFieldReferences.entrySet()) {
                writeReferenceField(currentCustomField.getKey().toString(), item.getTracker(), currentCustomField.getValue());
            }
            target.writeEndObject();
        }

        // write the tracker item staff details
        writeTrackerItemStaff(item);
        
        // write the attachments
        List<? extends ArtifactDto> attachments = item.getAttachments();
        if (attachments != null && attachments.size() > 0) {
            target.writeArrayFieldStart("attachments");

            for (ArtifactDto attachment : attachments) {
                // Only top-level attachments are written here; artifacts that have a parent are
                // expected to be written under that parent.
                if (attachment != null && attachment.getParent() == null) {
                    // The list holding 15 and the project id are passed through to writeArtifact
                    // unchanged.
                    writeArtifact(attachment, item.getId(), "attachment", Collections.singletonList(15), item.getProject().getId());
                }
            }

            target.writeEndArray();
        }

        // write the children as well
        if (item.getChildren() != null && item.getChildren().size() > 0) {
            // Children are fetched again from the manager instead of taken from getChildren(). A
            // branched item is queried against its branch as a TrackerDto built from the branch id
            // and name, otherwise against its own tracker.
            writeTrackerItems("children", TrackerItemManager.getInstance().getItems(null, item.getBranch() != null ? new TrackerDto(item.getBranch().getId(), item.getBranch().getName()) : item.getTracker(), item, null));
        }
        
        target.writeEndObject();

        // remove the tracker item from the cache
        cache.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
    }
    
    /**
     * Read a tracker item.
     */
    public TrackerItemConfiguration readTrackerItem(TrackerConfigurationDto config, TrackerItemDto parent) throws IOException {
        TrackerItemConfiguration item = null;
        // A token other than START_OBJECT, an empty object, or an object whose first field is not
        // "item" is skipped as a whole and yields null, so "item" must always be the first field
        // written by writeTrackerItem.
        if (source.getCurrentToken() != JsonToken.START_OBJECT || source.nextToken() == JsonToken.END_OBJECT || !StringUtils.equals(source.getCurrentName(), "item")) {
            source.skipChildren();
            return item;
        }

        // get the tracker object
        final TrackerDto tracker = config.getTracker();

        // A missing or non-numeric id becomes 0, because nextIntValue falls back to its default.
        item = new TrackerItemConfiguration(Integer.valueOf(source.nextIntValue(0)));

        item.setTracker(tracker);
        item.setParent(parent);
        // The item is registered before its fields are read, so references to it inside its own
        // children or fields can be resolved while reading.
        addTrackerItemReference(item);
        
        while (source.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = source.getCurrentName();
            if ("ordinal".equals(fieldname)) {
                item.setOrdinal(source.nextIntValue(0));
            } else if ("name".equals(fieldname)) {
                item.setName(StringUtils.trimToNull(source.nextTextValue()));
            } else if ("description".equals(fieldname)) {
                item.setDescription(StringUtils.trimToNull(source.nextTextValue()));
            } else if ("descFormat".equals(fieldname)) {
                item.setDescriptionFormat(StringUtils.trimToNull(source.nextTextValue()));
            } else if ("template".equals(fieldname)) {
                item.setTemplate(nextTrackerItemReference(tracker));
            } else if ("status".equals(fieldname)) {
                item.setStatus(config.getChoiceOption(TrackerItemFieldHandler.STATUS_LABEL_ID, nextNamedDto()));
            } else if ("priority".equals(fieldname)) {
                item.setNamedPriority(config.getChoiceOption(TrackerItemFieldHandler.PRIORITY_LABEL_ID, nextNamedDto()));
            } else if ("severity".equals(fieldname)) {
                item.setSeverities(nextReferenceField(config, TrackerItemFieldHandler.SEVERITY_LABEL_ID));
            } else if ("category".equals(fieldname)) {
                item.setCategories(nextReferenceField(config, TrackerItemFieldHandler.CATEGORY_LABEL_ID));
            } else if ("subject".equals(fieldname)) {
                item.setSubjects(nextReferenceField(config, TrackerItemFieldHandler.SUBJECT_LABEL_ID));
            } else if ("resolution".equals(fieldname)) {
                item.setResolutions(nextReferenceField(config, TrackerItemFieldHandler.RESOLUTION_LABEL_ID));
            } else if ("assignedTo".equals(fieldname)) {
                item.setAssignedTo(nextReferenceField(config, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID));
            } else if ("supervisor".equals(fieldname)) {
                item.setSupervisors(nextReferenceField(config, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID));
            } else if ("team".equals(fieldname)) {
                item.setTeams(nextReferenceField(config, TrackerItemFieldHandler.TEAM_LABEL_ID));
            } else if ("milestone".equals(fieldname)) {
                item.setMilestones(nextReferenceField(config, TrackerItemFieldHandler.MILESTONES_LABEL_ID));
            } else if ("release".equals(fieldname)) {
                item.setVersions(nextReferenceField(config, TrackerItemFieldHandler.VERSION_LABEL_ID));
            } else if ("start".equals(fieldname)) {
                // parseMillis throws on a malformed or missing date string; the exception is not
                // caught here and aborts reading the whole item.
                item.setStartDate(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));
            } else if ("end".equals(fieldname)) {
                item.setEndDate(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));
            } else if ("points".equals(fieldname)) {
                item.setStoryPoints(new Integer(source.nextIntValue(0)));
            } else if ("planned".equals(fieldname)) {
                item.setEstimatedMillis(new Long(source.nextLongValue(0)));
            } else if ("spent".equals(fieldname)) {
                item.setSpentMillis(new Long(source.nextLongValue(0)));
            } else if ("accrued".equals(fieldname)) {
                item.setAccruedMillis(new Long(source.nextLongValue(0)));
            } else if ("assigned".equals(fieldname)) {
                item.setAssignedAt(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));
            } else if ("closed".equals(fieldname)) {
                item.setClosedAt(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));
            } else if ("flags".equals(fieldname) ) {
                item.setFlags(source.nextIntValue(0));
                // Both unresolved dependency bits are cleared again on import, so a file written
                // elsewhere cannot bring them in.
                item.setFlags(TrackerItemDto.Flag.HasPropagateUnresolvedDependency.clear(TrackerItemDto.Flag.HasUnresolvedDependency.clear(item.getFlags())));
            } else if ("releaseMethod".equals(fieldname)) {
                item.setReleaseMethod(config.getChoiceOption(TrackerItemFieldHandler.RELEASE_METHOD_LABEL_ID, nextNamedDto()));
            } else if ("choiceLists".equals(fieldname)) {
                // A value that is not an object is skipped, so a malformed section leaves the item
                // without choice lists instead of breaking the parse.
                if (source.nextToken() == JsonToken.START_OBJECT) {
                    while (source.nextToken() != JsonToken.END_OBJECT) {
                        fieldname = source.getCurrentName();
                        try {                            
                            // Keys are choice field indexes; a non-numeric key or a failed lookup
                            // skips only that entry.
                            int index = Integer.parseInt(fieldname);
                            item.setChoiceList(index, nextReferenceField(config, TrackerLayoutLabelDto.getChoiceFieldId(index)));
                        } catch (Throwable ex) {
                            skipNext(fieldname);
                        }
                    }
                } else {
                    source.skipChildren();
                }
            } else if ("customFields".equals(fieldname)) {
                if (source.nextToken() == JsonToken.START_OBJECT) {
                    while (source.nextToken() != JsonToken.END_OBJECT) {
                        fieldname = source.getCurrentName();
                        try {
                            // A bad key is only logged. The value was already consumed by
                            // nextTextValue when the key parsed, so the loop stays in step.
                            item.setCustomField(Integer.parseInt(fieldname), source.nextTextValue());
                        } catch (Throwable ex) {
                            logger.warn(ex.getMessage(), ex);
                        }
                    }
                } else {
                    source.skipChildren();
                }
            } else if ("customFieldReferences".equals(fieldname)) {
                if (source.nextToken() == JsonToken.START_OBJECT) {
                    while (source.nextToken() != JsonToken.END_OBJECT) {
                        fieldname = source.getCurrentName();
                        try {
                            // Integer.valueOf throws for a non-numeric key, so the catch skips
                            // that entry's value and keeps the loop aligned.
                            List references = nextReferenceField(config, Integer.valueOf(fieldname));
                            item.setCustomFieldReference(Integer.parseInt(fieldname), references);
                        } catch (Throwable ex) {
                            skipNext(fieldname);
                        }
                    }
                } else {
                    source.skipChildren();
                }
            } else if ("staff".equals(fieldname)) {
                item.setStaff(readTrackerItemStaff(item));
            } else if ("attachments".equals(fieldname)) {
                if (source.nextToken() == JsonToken.START_ARRAY) {
                    List<ArtifactConfiguration> artifacts = new ArrayList<ArtifactConfiguration>();
                    while (source.nextToken() != JsonToken.END_ARRAY) {
                        readArtifact(tracker.getProject(), item, null, "attachment", artifacts);
                    }

                    if (artifacts.size() > 0) {
                        // Read attachments are also added to the owning project's artifact list,
                        // but only when the project is a ProjectConfiguration.
                        if (tracker.getProject() instanceof ProjectConfiguration) {
                            ProjectConfiguration projConfig = (ProjectConfiguration) tracker.getProject();
                            if (projConfig.getArtifacts() != null) {
                                projConfig.getArtifacts().addAll(artifacts);
                            } else {
                                projConfig.setArtifacts(artifacts);
                            }
                        }

                        List<ArtifactDto> attachments = new ArrayList<ArtifactDto>(artifacts.size());
                        for (ArtifactConfiguration artifact : artifacts) {
                            // Entries without an artifact are left out of the item's attachment
                            // list but stay in the project list.
                            if (artifact != null && artifact.getArtifact() != null) {
                                attachments.add(artifact.getArtifact());
                            }
                        }

                        item.setAttachments(attachments);
                    }
                } else {
                    source.skipChildren();
                }
            } else if ("children".equals(fieldname)) {
               item.setChildren((List) nextTrackerItems(config, item));
            } else if ("branchOriginal".equals(fieldname)) {
                List<NamedDto> refs = nextReferenceField(config, TrackerItemFieldHandler.BRANCH_ORIGINAL_ITEM_LABEL_ID);
                // Exactly one reference is needed; an empty list or a list of several is dropped.
                // The cast assumes the reference resolves to a TrackerItemDto.
                if (refs != null && refs.size() == 1) {
                    item.setBranchOriginalItem(new TrackerItemReferenceWrapperDto((TrackerItemDto)refs.get(0)));
                }
            } else if ("branchMaster".equals(fieldname)) {
                List<NamedDto> refs = nextReferenceField(config, TrackerItemFieldHandler.BRANCH_MASTER_ITEM_LABEL_ID);
                if (refs != null && refs.size() == 1) {
                    item.setBranchMasterItem(new TrackerItemReferenceWrapperDto((TrackerItemDto)refs.get(0)));
                }
            } else {
                // Unknown fields are skipped, so files with extra fields can still be read.
                skipNext(fieldname);
            }
        }
        
        // Items with neither a description nor a format get the default markup "W", matching the
        // default the writer leaves implicit.
        if (item.getDescription() == null && StringUtils.isBlank(item.getDescriptionFormat())) {
            // set the default text markup
            item.setDescriptionFormat("W");
        }

        return item;
    }


    public ProjectImportExportOption getProjectImportExportOption() {
        return projectImportExportOption;
    }


    public void setProjectImportExportOption(ProjectImportExportOption projectImportExportOption) {
        this.projectImportExportOption = projectImportExportOption;
    }

    public boolean isImportingDocuments() {
        // With no option object set, every kind of content is imported.
        return projectImportExportOption == null || !projectImportExportOption.isSkipDocuments();
    }
    
    public boolean isImportingWikiPages() {
        return projectImportExportOption == null || !projectImportExportOption.isSkipWikiPages();
    }

    public boolean isImportingTrackerItems() {
        return projectImportExportOption == null || !projectImportExportOption.isSkipTrackerItems();
    }

    public boolean isImportingAssociations() {
        return projectImportExportOption == null || !projectImportExportOption.isSkipAssosiations();
    }

    public boolean isImportingQueries() {
        return projectImportExportOption == null || !projectImportExportOption.isSkipQueries();
    }

    public boolean isImportingBranches() {
        return projectImportExportOption == null || !projectImportExportOption.isSkipBranches();
    }
}
