package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Tracker export configuration.
 */
public class TrackerExportConfiguration
extends TrackerConfigurationDto {
    
    /**
     * The log4j logger instance.
     */
    public static final Logger logger = Logger.getLogger(TrackerExportConfiguration.class);

    /**
     * Items of the tracker to export
     */
    private ItemsSwitch items = new ItemsSwitch();

    /**
     * Items of inner tables to export
     */
    private Map<Integer, ItemsSwitch> tables;
    
    /**
     * Exported specification attributes
     */
    private SpecificationExportConfiguration specification;
    
    /**
     * Other specification types referenced by fields
     */
    private Map<Integer, SpecTypeExportConfiguration> references;
    
    /**
     * Exported associations of requirements
     */
    private Map<Integer, ItemsExportConfiguration> associations;


    /**
     * Creates new tracker export configuration.
     *
     * @param   tracker configuration used by this export
     */
    public TrackerExportConfiguration(TrackerConfigurationDto tracker) {
        // Items start with an empty switch; tables, references and associations stay null until
        // first used, and their getters return empty sets meanwhile.
        super(tracker);
    }


    /**
     * Adds exported items from the specification.
     *
     * @param   origin  import configuration of the items
     * @param   type    exported spectype to use
     * @param   dataTypes   other attribute datatypes
     * @return  this configuration
     */
    public TrackerExportConfiguration addItems(ItemsImportConfiguration origin, SpecTypeExportConfiguration type, DataTypeRepository dataTypes) {
        final ItemsExportConfiguration destination = new ItemsExportConfiguration(type);

        // Items belonging to an inner table go to that table's switch, created on first use,
        // instead of the tracker's own items.
        if (origin.getTable() != null && origin.getTable().getId() != null) {
            ItemsSwitch table = getTable(origin.getTable().getId());
            if (table == null) {
                setTable(origin.getTable().getId(), table = new ItemsSwitch());
            }

            table.add(origin.getQualifiers(), destination);
        } else {
            items.add(origin.getQualifiers(), destination);
            if (origin.getBaseType() != null) {
                // Items with a base type are also registered under the empty qualifier map, which
                // makes them the default that addDefaultItems and addDefaultSpecification rely on.
                items.add(Collections.EMPTY_MAP, destination);
            }
        }

        destination.addAttributes(origin.getFields(), origin.getBaseType(),
                getMapTable(), getChoiceFieldValues(), dataTypes);

        return this;
    }


    /**
     * Adds default exported items to items of this
     * tracker (if all or part of the items were not imported).
     *
     * @param   repository  type repository of this export
     * @return  this configuration
     */
    public TrackerExportConfiguration addDefaultItems(SpecTypeExportModel repository) {
        // Creates a basic specification type that roughly maps a tracker
        if (items.getDefault() == null) {
            // Only runs when no default exists yet, so earlier imported defaults take precedence
            // over the generic tracker type.
            final SpecTypeExportConfiguration trackerType = repository.getObjectType(getTracker());
            if (trackerType != null) {
                items.add(Collections.EMPTY_MAP, new ItemsExportConfiguration(trackerType));
            }
        }

        return this;
    }


    /**
     * Adds exported specification from the original.
     *
     * @param   origin  original specification
     * @param   specType    specification type
     * @param   repository  specification type repository
     * @return  this configuration
     */
    public TrackerExportConfiguration addSpecification(ImportConfiguration<TrackerDto> origin,
            SpecTypeImportConfiguration<TrackerDto> specType, SpecTypeExportModel repository) {

        if (origin != null && specType != null) {
            // The export type is looked up by the ReqIF ID of the imported spec type, and only
            // fields mapped to known specification fields are exported.
            final SpecTypeExportConfiguration exportType = repository.getSpecificationType(specType.getReqIFId());
            final ItemsExportConfiguration exportConfig = new ItemsExportConfiguration(exportType)
                    .addAttributes(ItemsExportConfiguration.mapTargetFields(specType.getFields(), SpecTypeExportModel.SPEC_FIELDS.values()),
                            null, SpecTypeExportModel.SPEC_FIELDS, null, repository);

            // Replaces any specification set earlier.
            specification = new SpecificationExportConfiguration(origin, exportConfig);
        }

        return this;
    }


    /**
     * Adds the default specification for the tracker.
     *
     * @param   project active project
     * @param   repository  specification type repository
     * @return  this configuration
     */
    public TrackerExportConfiguration addDefaultSpecification(ProjectDto project, SpecTypeExportModel repository) {
        // Creates a basic specification type that roughly maps a project or a tracker
        final Set<Integer> exportedFieldIds = items.getDefault().getFieldIds();

        // Only builds the fallback specification when none was added from an import; the id is the
        // repository name, a dash and the tracker ID.
        if (specification == null) {
            specification = new SpecificationExportConfiguration(getTracker(),
                    repository.getName() + "-" + getTracker().getId(), new ItemsExportConfiguration(repository.getDefaultSpecificationType(project)));
        }

        // A field is skipped only if it is not already exported by the default items and the
        // repository re-exports or the field is not SPEC_PREFIX. So a non-exported field is added
        // only when both conditions fail.
        for (TrackerLayoutLabelDto field: SpecTypeExportModel.SPEC_FIELDS.values()) {
            if (!exportedFieldIds.contains(field.getId()) &&
                    (repository.isReExport() || !SpecTypeExportModel.SPEC_PREFIX.equals(field))) continue;

            specification.getConfig().addField(null, field, null, repository);
        }

        return this;
    }


    /**
     * Adds exported fields from the tracker.
     *
     * @param   fields  new fields
     * @param   target  tracker items to add to
     * @param   repository  specification type repository
     * @return  this configuration
     */
    public TrackerExportConfiguration addFields(List<TrackerLayoutLabelDto> fields,
            ItemsSwitch target, SpecTypeExportModel repository) {

        if (target != null && fields != null && fields.size() > 0) {
            final Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldOptions = getChoiceFieldValues();

            for (TrackerLayoutLabelDto field: fields) {
                // Dynamic choice fields get a reference type, created once per field ID; they are
                // not added as attributes of the target.
                if (field.isDynamicChoice()) {
                    SpecTypeExportConfiguration referenceType = getReferenceType(field.getId());
                    if (referenceType == null) {
                        setReferenceType(field.getId(), referenceType = repository.getReferenceType(getTracker(), field));
                    }
                } else if (field.isTable()) {
                    ItemsSwitch table = getTable(field.getId());
                    if (table == null) {
                        setTable(field.getId(), table = new ItemsSwitch());
                    }

                    // A table gets a default item type only once; its columns are then added
                    // recursively into the table's own switch rather than the caller's target.
                    if (table.getDefault() == null) {
                        final SpecTypeExportConfiguration tableType = repository.getObjectType(getTracker(), field);
                        if (tableType != null) {
                            table.add(Collections.EMPTY_MAP, new ItemsExportConfiguration(tableType));
                        }
                    }

                    addFields(field.getTableColumns(), table, repository);
                } else
                    target.addField(this, field, choiceFieldOptions.get(field.getId()), repository);
            }
        }

        return this;
    }


    /**
     * Adds associations to be exported.
     *
     * @param   project active project
     * @param   assocTypeIds    association type IDs
     * @param   assocTypes  association type DTOs
     * @param   shared  already created association types
     * @param   repository  specification type repository
     * @return  this configuration
     */
    public TrackerExportConfiguration addAssociations(ProjectDto project, Set<Integer> assocTypeIds, Map<Integer, AssociationTypeDto> assocTypes,
            Map<Integer, SpecTypeExportConfiguration> shared, SpecTypeExportModel repository) {
        if (assocTypeIds != null && assocTypeIds.size() > 0
           && assocTypes != null && assocTypes.size() > 0) {
            // Uses the default item configuration, so items.getDefault() must have been populated
            // first, for example by addDefaultItems.
            final Set<Integer> exportedFieldIds = items.getDefault().getFieldIds();

            for (Integer assocTypeId: assocTypeIds) {
                final AssociationTypeDto assocType = assocTypes.get(assocTypeId);
                if (assocType != null) {
                    final TrackerConfigurationDto pseudo = new TrackerConfigurationDto(
                            new TrackerDto(assocType.getId(), assocType.getName()));

                    ItemsExportConfiguration relationExport = getRelationExport(assocTypeId);
                    if (relationExport == null) {
                        // Relation types are shared across trackers through the shared map so each
                        // association type is created once. If this tracker already has an export,
                        // its type is put into the shared map.
                        SpecTypeExportConfiguration relationType = shared.get(assocTypeId);
                        if (relationType == null) {
                            shared.put(assocTypeId, relationType = repository.getRelationType(project, assocType));
                        }

                        setRelationExport(assocTypeId, relationExport = new ItemsExportConfiguration(relationType));
                    } else {
                        shared.put(assocTypeId, relationExport.getTarget());
                    }

                    for (TrackerLayoutLabelDto field: SpecTypeExportModel.ASSOC_FIELDS.values()) {
                        // Same rule as for specification fields: a field not exported by the
                        // default items is skipped unless the repository does not re-export and
                        // the field is ASSOC_PROPAGATION or ASSOC_SUSPECTED.
                        if (!exportedFieldIds.contains(field.getId()) &&
                                (repository.isReExport() || !SpecTypeExportModel.ASSOC_PROPAGATION.equals(field)
                                        && !SpecTypeExportModel.ASSOC_SUSPECTED.equals(field))) continue;

                        relationExport.addField(pseudo, field, null, repository);
                    }
                }
            }
        }

        return this;
    }


    /**
     * Returns the exported items.
     *
     * @return  the exported items
     */
    public ItemsSwitch getItems() {
        return items;
    }


    /**
     * Returns the tables within this tracker.
     *
     * @return  table field IDs
     */
    public Set<Integer> getTables() {
        // The key set view of the live map, or an empty immutable set when no tables exist.
        return tables != null
                ? tables.keySet() : Collections.<Integer>emptySet();
    }


    /**
     * Returns the exported items of a table.
     *
     * @param   fieldId field of the table
     * @return  exported items or <code>null</code> if the field is not a table
     */
    public ItemsSwitch getTable(Integer fieldId) {
        return tables != null && fieldId != null
                ? tables.get(fieldId) : null;
    }


    /**
     * Creates a table view.
     *
     * @param   fieldId field of the table
     * @param   table   the table to assign
     * @return  <code>true</code> if the table was assigned successfully
     */
    public boolean setTable(Integer fieldId, ItemsSwitch table) {
        // Never replaces a table already assigned to the same field; returns false then.
        if (fieldId != null && table != null && (tables == null || !tables.containsKey(fieldId))) {
            if (tables == null) {
                tables = new HashMap<Integer, ItemsSwitch>(8);
            }

            tables.put(fieldId, table);

            return true;
        }

        return false;
    }


    /**
     * Returns the specification attributes.
     *
     * @return  the specification attributes
     */
    public SpecificationExportConfiguration getSpecification() {
        return specification;
    }


    /**
     * Returns the activated reference fields of the tracker.
     *
     * @return  currently activated reference fields
     */
    public Set<Integer> getReferenceFields() {
        return references != null
                ? references.keySet() : Collections.<Integer>emptySet();
    }


    /**
     * Retrieves an exported reference type.
     *
     * @param   fieldId reference field ID
     * @return  export type associated with that field, if any
     */
    public SpecTypeExportConfiguration getReferenceType(Integer fieldId) {
        return fieldId != null && references != null
                ? references.get(fieldId) : null;
    }


    /**
     * Associates a reference with its type.
     *
     * @param   fieldId reference field ID
     * @param   referenceType   the referenced type
     * @return  <code>true</code> if the addition succeeded
     */
    public boolean setReferenceType(Integer fieldId, SpecTypeExportConfiguration referenceType) {
        // The first reference type for a field wins; later assignments return false.
        if (fieldId != null && referenceType != null && (references == null || !references.containsKey(fieldId))) {
            if (references == null) {
                references = new HashMap<Integer, SpecTypeExportConfiguration>();
            }

            references.put(fieldId, referenceType);

            return true;
        }

        return false;
    }


    /**
     * Returns the activated association fields of the tracker.
     *
     * @return  currently activated association fields
     */
    public Set<Integer> getAssociations() {
        return associations != null
                ? associations.keySet() : Collections.<Integer>emptySet();
    }


    /**
     * Retrieves an exported association.
     *
     * @param   assocTypeId association type ID
     * @return  the association export
     */
    public ItemsExportConfiguration getRelationExport(Integer assocTypeId) {
        return assocTypeId != null && associations != null
                ? associations.get(assocTypeId) : null;
    }


    /**
     * Associates a relation type with their items.
     *
     * @param   assocTypeId association type ID
     * @param   configuration    the export configuration
     * @return  <code>true</code> if the addition succeeded
     */
    public boolean setRelationExport(Integer assocTypeId, ItemsExportConfiguration configuration) {
        // The first export for an association type wins; later assignments return false.
        if (assocTypeId != null && configuration != null && (associations == null || !associations.containsKey(assocTypeId))) {
            if (associations == null) {
                associations = new HashMap<Integer, ItemsExportConfiguration>(8);
            }

            associations.put(assocTypeId, configuration);

            return true;
        }

        return false;
    }
}
