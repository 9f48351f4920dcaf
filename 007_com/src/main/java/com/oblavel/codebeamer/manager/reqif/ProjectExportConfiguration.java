package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** This class is used to map attributes of Tracker Items to fields of a REQIF document. */
public class ProjectExportConfiguration extends AttributedDto {

	private DoorsTableExportModel dataModel;

	/**
	 * Keyed by tracker id; a tracker is registered at most once, and the first registration wins.
	 */
	private Map<Integer, TrackerExportConfiguration> trackerMap;

	/**
	 * Constructs a new ProjectExportConfiguration with the given parameters.
	 *
	 * @param project a list of all trackers and their issue types of the project
	 * @param name an identifier for the exported data model
	 * @param origin the REQIF import configuration from which to derive this object
	 */
	public ProjectExportConfiguration(ProjectConfiguration project, String name, ProjectImportConfiguration origin) {
		// Attributes are taken from the ReqIF data of the import configuration.
		super(project, ImportConfiguration.getReqIFData(origin));
		this.trackerMap = new HashMap<Integer, TrackerExportConfiguration>();

		this.dataModel = new DoorsTableExportModel(name, origin);

		// Order matters: items and specifications register trackers first, and addRelations only
		// reaches trackers that are already in trackerMap.
		this.addItems(project, origin.getItems());
		this.addSpecifications(project, origin);
		this.addRelations(project, origin.getRelations());
	}

	/**
	 * Constructs a new ProjectExportConfiguration with the given parameters.
	 *
	 * @param project a list of all trackers and their issue types of the project
	 * @param name an identifier for the exported data model
	 * @param destination the REQ-IF destination tool the data model is exported to
	 */
	public ProjectExportConfiguration(ProjectConfiguration project, String name, String destination) {
		super(project);
		this.trackerMap = new HashMap<Integer, TrackerExportConfiguration>();

		this.setString("IDENTIFIER", name);
		this.setString("REPOSITORY-ID", name);
		this.setString("REQ-IF-TOOL-ID", destination);

		this.dataModel = new DoorsTableExportModel(name, destination);
	}

	/**
	 * Extends this export configuration with the trackers of a project to export.
	 *
	 * Trackers already in this configuration are extended, others are added.
	 *
	 * @param project the project configuration to export @param can be null
	 * @param assocTypes all the association types defined in the system
	 * @return a reference to this object for chaining
	 */
	public ProjectExportConfiguration addProject(ProjectConfiguration project, List<AssociationTypeDto> assocTypes) {
		if (project != null) {
			// Association types are passed as a lookup map keyed by their id.
			this.addTrackers(project, project.getTrackers(), PersistenceUtils.createLookupMap(assocTypes));
		}

		return this;
	}

	/**
	 * Gets whether the export is an export again to the same destination.
	 *
	 * @return true if this is a re-export
	 */
	public boolean isReExport() {
		return dataModel.isReExport();
	}

	/**
	 * Gets the tool identifier of the destination REQ-IF.
	 *
	 * @return the tool identifier of the destination REQ-IF
	 */
	public String getDestination() {
		return this.getString("REQ-IF-TOOL-ID");
	}

	/**
	 * Gets the configuration properties of the data model.
	 *
	 * @return the configuration properties of the data model
	 */
	public Properties getConfiguration() {
		return dataModel.getConfiguration();
	}

	/**
	 * Gets the object mapping Tracker items to DOORS spec object types, spec types and data
	 * types.
	 *
	 * @return the object mapping Tracker items to DOORS system elements
	 */
	public SpecTypeExportModel getDataModel() {
		return dataModel;
	}

	/**
	 * Gets the export configuration for the tracker with the identifier given.
	 *
	 * @param trackerId the unique system identifier of the tracker containing the export
	 * configuration
	 * @return the export configuration for the tracker (its content) or null if tracker
	 * identifier was unknown
	 */
	public TrackerExportConfiguration getTracker(Integer trackerId) {
		return trackerId != null ? trackerMap.get(trackerId) : null;
	}

	private boolean addTracker(TrackerExportConfiguration tracker) {
		// Returns false for a tracker that is null, has no tracker DTO or is already registered,
		// and leaves the existing entry in place.
		if (tracker != null && tracker.getTracker() != null && !trackerMap.containsKey(tracker.getTracker().getId())) {
			trackerMap.put(tracker.getTracker().getId(), tracker);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds the item types of an import configuration to the export to REQIF.
	 *
	 * For each item type that is not a base type, the tracker of the given project named by its
	 * target is looked up. The item type is then added to that tracker's export configuration.
	 *
	 * @param project the configuration of the Codebeamer project to export @param cannot be null
	 * @param objectTypes objects representing item types @param can be null
	 */
	protected void addItems(ProjectConfiguration project, Collection<? extends ItemsImportConfiguration> objectTypes) {
		if (objectTypes != null && objectTypes.size() > 0) {
			for (ItemsImportConfiguration objectType: objectTypes) {
				// Base types are not exported directly; they are used through the specification
				// items that refer to them.
				if (!Boolean.TRUE.equals(objectType.getBoolean("baseType"))) {
					SpecTypeExportConfiguration exportType = dataModel.getObjectType(objectType);

					TrackerConfigurationDto tracker = project.getTracker(objectType.getTarget() != null ?
							objectType.getTarget().getName() : null);

					// Item types whose target does not name a tracker of the project are ignored.
					if (tracker != null) {
						TrackerExportConfiguration trackerExport = getTracker(tracker.getTracker().getId());
						if (trackerExport == null) {
							addTracker(trackerExport = new TrackerExportConfiguration(tracker));
						}

						trackerExport.addItems(objectType, exportType, dataModel);
					}
				}
			}
		}
	}

	/**
	 * Adds the relations of an import configuration to the export to REQIF.
	 *
	 * For each relation with a target association type, the relation export is set for all
	 * trackers. For each relation with reference fields, the reference type is set for the
	 * matching fields of the trackers.
	 *
	 * @param project the configuration of the Codebeamer project to export
	 * @param relations objects representing relation types @param can be null
	 */
	protected void addRelations(ProjectConfiguration project, Collection<? extends RelationImportConfiguration> relations) {
		if (relations != null && relations.size() > 0) {
			for (RelationImportConfiguration relation: relations) {
				SpecTypeExportConfiguration relationType = dataModel.getRelationType(relation);

				// (1) Export associations of the target type as this relation type
				AssociationTypeDto assocType = relation.getTarget();
				// Every tracker registered so far gets the same relation export for this
				// association type, each with its own ItemsExportConfiguration.
				if (assocType != null && assocType.getId() != null) {
					for (TrackerExportConfiguration tracker: trackerMap.values()) {
						tracker.setRelationExport(assocType.getId(), new ItemsExportConfiguration(relationType)
						.addAttributes(ItemsExportConfiguration.mapTargetFields(relation.getFields(), SpecTypeExportModel.ASSOC_FIELDS.values())
							, null, SpecTypeExportModel.ASSOC_FIELDS, null,
						dataModel));
					}
				}

				// (2) Export reference fields of the trackers as this relation type
				Map<Integer, TrackerLayoutLabelDto> referenceFields = relation.getReferenceFields();
				if (referenceFields != null && referenceFields.size() > 0) {
					for (TrackerExportConfiguration trackerExport: trackerMap.values()) {
						TrackerDto tracker = trackerExport.getTracker();

						// Check whether the relation can be connected to a field of that tracker
						TrackerLayoutLabelDto referenceField = referenceFields.get(tracker.getIssueTypeId());
						if (referenceField != null) {
							// Lookup the field in the tracker export configuration
							TrackerLayoutLabelDto trackerField = trackerExport.getField(referenceField.getId());
							if (trackerField != null) {
								// Set the reference field
								trackerExport.setReferenceType(trackerField.getId(), relationType);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the specifications of an import configuration to the export to REQIF.
	 *
	 * For each specification the tracker of the given project named by its target is looked up.
	 * The specification and its item types are then added to that tracker's export
	 * configuration.
	 *
	 * @param project the configuration of the Codebeamer project to export @param cannot be null
	 * @param origin the REQIF importer configuration from which to derive the information @param
	 * cannot be null
	 */
	protected void addSpecifications(ProjectConfiguration project, ProjectImportConfiguration origin) {
		Collection<? extends SpecTypeImportConfiguration<TrackerDto>> specificationTypes = origin.getSpecificationTypes();
		if (specificationTypes != null && specificationTypes.size() > 0) {
			for (SpecTypeImportConfiguration<TrackerDto> specificationType: specificationTypes) {
				// Called to register every specification type in the data model up front; the
				// return value is not used.
				dataModel.getSpecificationType(specificationType);
			}
		}

		Collection<? extends SpecificationImportConfiguration> specifications = origin.getSpecifications();
		if (specifications != null && specifications.size() > 0) {
			for (SpecificationImportConfiguration specification: specifications) {
				SpecTypeImportConfiguration<TrackerDto> specType = specification.getType();
				if (specType != null) {
					dataModel.getSpecificationType(specType);
				} else {
					// Without a type object, the type is resolved through the origin by the
					// specification's "type" name.
					String specTypeName = specification.getString("type");

					specType = origin.getSpecificationType(specTypeName);
				}

				TrackerConfigurationDto tracker = project.getTracker(specification.getTarget() != null ?
						specification.getTarget().getName() : null);

				if (tracker != null) {
					TrackerExportConfiguration trackerExport = getTracker(tracker.getTracker().getId());
					if (trackerExport == null) {
						addTracker(trackerExport = new TrackerExportConfiguration(tracker));
					}

					trackerExport.addSpecification(specification, specType, dataModel);

					Collection<? extends ItemsImportConfiguration> items = specification.getItems();
					if (items != null && items.size() > 0) {
						for (ItemsImportConfiguration itemType: items) {
							ItemsImportConfiguration baseType = origin.getItem(itemType.getName());
							// The item definition of the same name at import level takes
							// precedence when choosing the export object type; it is also recorded
							// as the base type.
							SpecTypeExportConfiguration exportType = dataModel.getObjectType(baseType != null ? baseType : itemType);

							itemType.setBaseType(baseType);

							trackerExport.addItems(itemType, exportType, dataModel);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the given trackers to the export with their default items, fields, default
	 * specification and associations.
	 *
	 * @param project the configuration of the Codebeamer project to export
	 * @param trackers the tracker configurations to export @param can be null
	 * @param assocTypes mapping from association type identifier to association type
	 */
	protected void addTrackers(ProjectConfiguration project, Collection<? extends TrackerConfigurationDto> trackers, Map<Integer, AssociationTypeDto> assocTypes) {
		if (trackers != null && trackers.size() > 0) {
			// Shared across all trackers in this call, so each association type maps to a single
			// spec type.
			Map<Integer, SpecTypeExportConfiguration> associations = new HashMap<Integer, SpecTypeExportConfiguration>(8);
			for (TrackerConfigurationDto trackerConfig: trackers) {
				TrackerDto tracker = trackerConfig.getTracker();

				TrackerExportConfiguration trackerExport = getTracker(tracker.getId());
				if (trackerExport == null) {
					addTracker(trackerExport = new TrackerExportConfiguration(trackerConfig));
				}

				// Default items are added before the fields, which receive
				// trackerExport.getItems().
				trackerExport
					.addDefaultItems(dataModel)
					.addFields(trackerConfig.getFields(), trackerExport.getItems(), dataModel)
					.addDefaultSpecification(project, dataModel)
					.addAssociations(project, (Set)tracker.getAttribute("assocTypeIds"), assocTypes, associations, dataModel)
				;

				// Table meta data is added after the export configuration of the tracker has been
				// built.
				dataModel.addDoorsTableMetaData(trackerConfig, trackerExport);
			}
		}
	}

}
