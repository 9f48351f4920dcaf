package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the ReqIF import settings for one project: item types, relation types, specification types
 * and specifications, each kept in a map keyed by name, so a name occurs at most once per kind and
 * iteration follows insertion order.
 */
public class ProjectImportConfiguration extends ImportConfiguration<ProjectDto> {

	public static final String TOOL_ID = "REQ-IF-TOOL-ID";
	public static final String REPO_ID = "REPOSITORY-ID";
	public static final String CONV_ID = "CONVERSATION-ID";

	/**
	 * Keyed by configuration name; entries with a null name never get in, since every setter and
	 * adder skips them.
	 */
	private Map<String,ItemsImportConfiguration> itemMap = new LinkedHashMap<>();
	private Map<String,RelationImportConfiguration> assocMap = new LinkedHashMap<>();
	private Map<String,SpecTypeImportConfiguration<TrackerDto>> specTMap = new LinkedHashMap<>();
	private Map<String,SpecificationImportConfiguration> specsMap = new LinkedHashMap<>();

	public ProjectImportConfiguration() {
	}

	/**
	 * @param name
	 * @param description
	 */
	public ProjectImportConfiguration(String name, String description) {
		super(name, description);
	}

	/**
	 * @param specification
	 */
	public ProjectImportConfiguration(ProjectDto specification) {
		super(specification);
	}

	/**
	 * @param specification
	 * @param items
	 */
	public ProjectImportConfiguration(ProjectDto specification, Collection<? extends ItemsImportConfiguration> items) {
		super(specification);
		this.setItems(items);
	}

	/**
	 * @param specification
	 */
	public ProjectImportConfiguration(ProjectImportConfiguration specification) {
		// Copies the four maps' entries but shares the entry objects with the source, so editing
		// an entry through the copy also changes the source; use clone() for independent entries.
		super(specification);

		if (specification != null) {
			this.setItems(specification.getItems());
			this.setRelations(specification.getRelations());
			this.setSpecificationTypes(specification.getSpecificationTypes());
			this.setSpecifications(specification.getSpecifications());
		}
	}

	/**
	 * Returns a copy of this object
	 */
	@Override
	public ProjectImportConfiguration clone() {
		// Replaces each map the superclass clone shares with the original, then adds a clone of
		// every entry, so neither object's maps or entries are visible to the other.
		ProjectImportConfiguration copy = (ProjectImportConfiguration) super.clone();
		copy.itemMap = new LinkedHashMap<>(this.itemMap.size());

		if (this.itemMap.size() > 0) {
			for (ItemsImportConfiguration item : this.itemMap.values()) {
				// addItem keeps the original insertion order, and it cannot reject a clone here
				// because the source keys are already unique.
				copy.addItem(item.clone());
			}
		}

		copy.specTMap = new LinkedHashMap<>(this.specTMap.size());

		if (this.specTMap.size() > 0) {
			for (SpecTypeImportConfiguration<TrackerDto> type : this.specTMap.values()) {
				copy.addSpecificationType(type.clone());
			}
		}
		
		copy.assocMap = new LinkedHashMap<>(this.assocMap.size());
		
		if (this.assocMap.size() > 0) {
			for (RelationImportConfiguration assoc : this.assocMap.values()) {
				copy.addRelation(assoc.clone());
			}
		}
		
		copy.specsMap = new LinkedHashMap<>(this.specsMap.size());
		
		if (this.specsMap.size() > 0) {
			for (SpecificationImportConfiguration specification : this.specsMap.values()) {
				copy.addSpecification(specification.clone());
			}
		}
		
		return copy;
	}

	/**
	 * Returns the catenated items of all embedded specifications followed by the items of
	 * this configuration
	 */
	public Collection<? extends ItemsImportConfiguration> getAllItems() {
		// With no specifications this returns the live map view, so callers must not assume they
		// get a copy; otherwise a new list is built each call.
		if (specsMap.isEmpty()) {
			return itemMap.values();
		} else {
			List<ItemsImportConfiguration> result = new ArrayList<>();
			
			for (SpecificationImportConfiguration specification : getSpecifications()) {
				Collection<? extends ItemsImportConfiguration> items = specification.getItems();
				
				if ((items != null) && (items.size() > 0)) {
					result.addAll(items);
				}
			}

			// Own items come after all the specification items, and duplicates between them are
			// kept, not merged.
			result.addAll(itemMap.values());
			return result;
		}
	}

	// Item configs
	
	/**
	 * @return the items
	 */
	public Collection<? extends ItemsImportConfiguration> getItems() {
		return itemMap.values();
	}

	/**
	 * Removes all of the items from this configuration, replacing them with the
	 * contents of the specified list
	 * 
	 * @param items the item configurations to sort in this configuration map
	 */
	public void setItems(Collection<? extends ItemsImportConfiguration> items) {
		// Later entries with the same name overwrite earlier ones, unlike addItem, which keeps the
		// first.
		itemMap.clear();
		
		if ((items != null) && (items.size() > 0)) {
			for (ItemsImportConfiguration itemType : items) {
				if ((itemType != null) && (itemType.getName() != null)) {
					itemMap.put(itemType.getName(), itemType);
				}
			}
		}
	}

	/**
	 * Adds an entry into this configuration map
	 * 
	 * @param itemType the item configuration to add
	 * @return true if the entry was added, false if it was null, unnamed or its name is already present
	 */
	public boolean addItem(ItemsImportConfiguration itemType) {
		// The first entry with a given name wins; a duplicate returns false and leaves the
		// existing entry unchanged.
		if ((itemType != null) && (itemType.getName() != null) && !itemMap.containsKey(itemType.getName())) {
			itemMap.put(itemType.getName(), itemType);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns an item configuration from this configuration by its name
	 * 
	 * @param name the item type name to get
	 */
	public ItemsImportConfiguration getItem(String name) {
		return itemMap.get(name);
	}

	/**
	 * Removes an item configuration from this configuration
	 * 
	 * @param name the item type name to remove
	 * @return the removed configuration
	 */
	public ItemsImportConfiguration removeItem(String name) {
		return itemMap != null ? itemMap.remove(name) : null;
	}

	/**
	 * Clears the item configurations
	 */
	public void clearItems() {
		itemMap.clear();
	}

	// Relations
	
	/**
	 * @return the relations
	 */
	public Collection<? extends RelationImportConfiguration> getRelations() {
		return assocMap.values();
	}

	/**
	 * Removes all of the relations from this configuration, replacing them with the
	 * contents of the specified list
	 * 
	 * @param relations the relations to sort in this mapping
	 */
	public void setRelations(Collection<? extends RelationImportConfiguration> relations) {
		// As with setItems, the last relation with a given name replaces any earlier one.
		assocMap.clear();

		if ((relations != null) && (relations.size() > 0)) {
			for (RelationImportConfiguration assocType : relations) {
				if ((assocType != null) && (assocType.getName() != null)) {
					assocMap.put(assocType.getName(), assocType);
				}
			}
		}
	}

	/**
	 * Adds an entry into this relation mapping
	 * 
	 * @param relation the relation to add
	 * @return true if the entry was added, false if it was null, unnamed or its name is already present
	 */
	public boolean addRelation(RelationImportConfiguration relation) {
		if ((relation != null) && (relation.getName() != null) && !assocMap.containsKey(relation.getName())) {
			assocMap.put(relation.getName(), relation);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns a relation configuration from this configuration by its name
	 * 
	 * @param assocID the association type ID to get
	 */
	public RelationImportConfiguration getRelation(String assocID) {
		return assocMap.get(assocID);
	}

	/**
	 * Removes a relation configuration from this configuration
	 * 
	 * @param assocID the association type ID to remove
	 * @return the removed configuration
	 */
	public RelationImportConfiguration removeRelation(String assocID) {
		return assocMap != null ? assocMap.remove(assocID) : null;
	}

	/**
	 * Clears the relation configurations
	 */
	public void clearRelations() {
		assocMap.clear();
	}

	// Specification types

	/**
	 * @return the specification types
	 */
	public Collection<? extends SpecTypeImportConfiguration<TrackerDto>> getSpecificationTypes() {
		return specTMap.values();
	}

	/**
	 * Removes all of the specification types from this mapping, replacing them with the contents of the
	 * specified list
	 * 
	 * @param specTypes the specification types to sort in this mapping
	 */
	public void setSpecificationTypes(Collection<? extends SpecTypeImportConfiguration<TrackerDto>> specTypes) {
		// As with setItems, the last specification type with a given name replaces any earlier
		// one.
		specTMap.clear();

		if ((specTypes != null) && (specTypes.size() > 0)) {
			for (SpecTypeImportConfiguration<TrackerDto> specType : specTypes) {
				if ((specType != null) && (specType.getName() != null)) {
					specTMap.put(specType.getName(), specType);
				}
			}
		}
	}

	/**
	 * Adds an entry into this specification type mapping
	 * 
	 * @param specType the specification type to add
	 * @return true if the entry was added, false if it was null, unnamed or its name is already present
	 */
	public boolean addSpecificationType(SpecTypeImportConfiguration<TrackerDto> specType) {
		if ((specType != null) && (specType.getName() != null) && !specTMap.containsKey(specType.getName())) {
			specTMap.put(specType.getName(), specType);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns a specification type configuration from this configuration by its name
	 * 
	 * @param name the specification type to get
	 */
	public SpecTypeImportConfiguration<TrackerDto> getSpecificationType(String name) {
		return specTMap.get(name);
	}

	/**
	 * Removes a specification type configuration from this configuration
	 * 
	 * @param name the specification type ID to remove
	 * @return the removed configuration
	 */
	public SpecTypeImportConfiguration<TrackerDto> removeSpecificationType(String name) {
		return specTMap != null ? specTMap.remove(name) : null;
	}

	/**
	 * Clears the specification type configurations
	 */
	public void clearSpecificationTypes() {
		specTMap.clear();
	}

	// Specifications

	/**
	 * @return the specifications
	 */
	public Collection<? extends SpecificationImportConfiguration> getSpecifications() {
		return specsMap.values();
	}

	/**
	 * Removes all of the specifications from this mapping, replacing them with the contents of the
	 * specified list
	 * 
	 * @param specifications the specifications to sort in this mapping
	 */
	public void setSpecifications(Collection<? extends SpecificationImportConfiguration> specifications) {
		// As with setItems, the last specification with a given name replaces any earlier one.
		specsMap.clear();

		if ((specifications != null) && (specifications.size() > 0)) {
			for (SpecificationImportConfiguration specification : specifications) {
				if ((specification != null) && (specification.getName() != null)) {
					specsMap.put(specification.getName(), specification);
				}
			}
		}
	}

	/**
	 * Adds an entry into this specification mapping
	 * 
	 * @param specification the specification to add
	 * @return true if the entry was added, false if it was null, unnamed or its name is already present
	 */
	public boolean addSpecification(SpecificationImportConfiguration specification) {
		if ((specification != null) && (specification.getName() != null) && !specsMap.containsKey(specification.getName())) {
			specsMap.put(specification.getName(), specification);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns a specification configuration from this configuration by its name
	 * 
	 * @param specID the specification ID to get
	 */
	public SpecificationImportConfiguration getSpecification(String specID) {
		return specsMap.get(specID);
	}

	/**
	 * Removes a specification configuration from this configuration
	 * 
	 * @param specID the specification ID to remove
	 * @return the removed configuration
	 */
	public SpecificationImportConfiguration removeSpecification(String specID) {
		return specsMap != null ? specsMap.remove(specID) : null;
	}

	/**
	 * Clears this specification mapping
	 */
	public void clearSpecifications() {
		specsMap.clear();
	}

	/**
	 * Clears out all items, relations, specification types and specifications of this configuration,
	 * leaving only the top-level settings
	 */
	public void clear() {
		itemMap.clear();
		assocMap.clear();
		specTMap.clear();
		specsMap.clear();
	}

	/**
	 * Merges the specified configuration into this one
	 * 
	 * @param part the configuration to merge, must belong to the same repository
	 * @param delta if true, entries whose name is already present are skipped instead of rejected
	 * @return a reference of this object
	 */
	public ProjectImportConfiguration merge(ProjectImportConfiguration part, boolean delta) {
		if (part != null) {
			// Both repository IDs may be null; StringUtils.equals treats two nulls as equal, so
			// two configurations with no repository ID can be merged.
			if (!StringUtils.equals(part.getReqIFRepoID(), this.getReqIFRepoID())) {
				throw new IllegalArgumentException("Cannot merge components from " + part.getName()
						+ " for repository '" + part.getReqIFRepoID()
						+ "' into the configuration for repository: " + this.getReqIFRepoID());
			}

			// Each add below already keeps existing entries, so on a clash the delta flag only
			// decides between skipping and throwing. Entries added before the throw stay in this
			// configuration.
			Collection<? extends ItemsImportConfiguration> items = part.getItems();

			if ((items != null) && (items.size() > 0)) {
				for (ItemsImportConfiguration itemType : items) {
					if (!this.addItem(itemType) && !delta) {
						throw new IllegalArgumentException("Cannot merge SPEC-OBJECT-TYPE '"
								+ itemType.getName() + "' from " + part.getName()
								+ " into the configuration for repository: " + this.getReqIFRepoID()
								+ ": Type with same name already present");
					}
				}
			}

			Collection<? extends RelationImportConfiguration> assocs = part.getRelations();

			if ((assocs != null) && (assocs.size() > 0)) {
				for (RelationImportConfiguration assoc : assocs) {
					// Relations never cause an exception here, even when delta is false.
					if (!this.addRelation(assoc) && !delta) {
						// duplicate relation types are skipped silently
					}
				}
			}

			Collection<? extends SpecTypeImportConfiguration<TrackerDto>> stypes = part.getSpecificationTypes();

			if ((stypes != null) && (stypes.size() > 0)) {
				for (SpecTypeImportConfiguration<TrackerDto> specType : stypes) {
					if (!this.addSpecificationType(specType) && !delta) {
						throw new IllegalArgumentException("Cannot merge SPECIFICATION-TYPE '"
								+ specType.getName() + "' from " + part.getName()
								+ " into the configuration for repository: " + this.getReqIFRepoID()
								+ ": Type with same name already present");
					}
				}
			}

			Collection<? extends SpecificationImportConfiguration> specs = part.getSpecifications();

			if ((specs != null) && (specs.size() > 0)) {
				for (SpecificationImportConfiguration spec : specs) {
					if (!this.addSpecification(spec) && !delta) {
						throw new IllegalArgumentException("Cannot merge SPECIFICATION '"
								+ spec.getName() + "' from " + part.getName()
								+ " into the configuration for repository: " + this.getReqIFRepoID()
								+ ": Specification with same name already present");
					}
				}
			}
		}

		return this;
	}

	/**
	 * Applies the specified configuration onto this one
	 * 
	 * @param mapping the configuration source
	 */
	public void apply(ProjectImportConfiguration mapping) {
		// Changes only entries that exist here under the same name; entries found only in the
		// mapping are ignored and nothing is added.
		if (mapping != null) {
			Collection<? extends ItemsImportConfiguration> items = mapping.getItems();

			if ((items != null) && (items.size() > 0)) {
				for (ItemsImportConfiguration itemType : items) {
					if ((itemType != null) && (itemType.getName() != null)) {
						ItemsImportConfiguration itemType0 = this.getItem(itemType.getName());

						if (itemType0 != null) {
							itemType0.apply(itemType);
						}
					}
				}
			}

			Collection<? extends RelationImportConfiguration> assocs = mapping.getRelations();

			if ((assocs != null) && (assocs.size() > 0)) {
				for (RelationImportConfiguration assoc : assocs) {
					if ((assoc != null) && (assoc.getName() != null)) {
						RelationImportConfiguration assoc0 = this.getRelation(assoc.getName());

						if (assoc0 != null) {
							assoc0.apply(assoc);
						}
					}
				}
			}

			Collection<? extends SpecTypeImportConfiguration<TrackerDto>> specs = mapping.getSpecificationTypes();

			if ((specs != null) && (specs.size() > 0)) {
				for (SpecTypeImportConfiguration<TrackerDto> specType : specs) {
					if ((specType != null) && (specType.getName() != null)) {
						SpecTypeImportConfiguration<TrackerDto> specType0 = this.getSpecificationType(specType.getName());

						if (specType0 != null) {
							specType0.apply(specType);
						}
					}
				}
			}

			Collection<? extends SpecificationImportConfiguration> specs0 = mapping.getSpecifications();

			if ((specs0 != null) && (specs0.size() > 0)) {
				for (SpecificationImportConfiguration spec : specs0) {
					if ((spec != null) && (spec.getName() != null)) {
						SpecificationImportConfiguration spec0 = this.getSpecification(spec.getName());

						if (spec0 != null) {
							spec0.apply(spec);
						}
					}
				}
			}
		}
	}

	/**
	 * Validates this mapping data set
	 * 
	 * @param errors errors to collect
	 * @return the collected error messages
	 */
	public Map<String, String> validate(Map<String, String> errors) {
		RelationImportConfiguration.validateSet(this.getRelations(), errors);
		ProjectImportConfiguration.validateSpecificationTypes(this.getSpecificationTypes(), errors);
		// This step also rewrites item labels and targets inside the specifications, so it runs
		// before the combined item check.
		List<ItemsImportConfiguration> items = ProjectImportConfiguration.validateSpecifications(this.getSpecifications(), errors);

		if ((items != null) && (items.size() > 0)) {
			// The list came from validateSpecifications and, when it is not empty, it is a new
			// ArrayList, so adding to it is allowed. When it is empty it may be the immutable
			// empty list, which is why the else branch checks the own items alone.
			items.addAll(this.getItems());
			ItemsImportConfiguration.validateSet(items, errors);
		} else {
			ItemsImportConfiguration.validateSet(this.getItems(), errors);
		}

		return errors;
	}

	public static void validateSpecificationTypes(
			Collection<? extends SpecTypeImportConfiguration<TrackerDto>> specTypes, Map<String, String> errors) {
		if ((specTypes != null) && (specTypes.size() > 0)) {
			for (SpecTypeImportConfiguration<TrackerDto> specification : specTypes) {
				if ((specification != null) && (specification.getName() != null)) {
					specification.validate(null, errors);
				}
			}
		}
	}

	public static List<ItemsImportConfiguration> validateSpecifications(
			Collection<? extends SpecificationImportConfiguration> specifications, Map<String, String> errors) {
		// This immutable empty list is returned when no item gets collected; it is only swapped
		// for an ArrayList once the first items are found.
		List<ItemsImportConfiguration> specItems = Collections.emptyList();

		if ((specifications != null) && (specifications.size() > 0)) {
			Set<String> trackerNames = new HashSet<>(specifications.size());

			for (SpecificationImportConfiguration specification : specifications) {
				if ((specification != null) && (specification.getName() != null)) {
					TrackerDto tracker = specification.getTarget();

					if ((tracker != null) && (tracker.getName() != null)) {
						// Targets named "-IGNORE-" are skipped entirely: they are not checked for
						// duplicates and their items are not collected.
						if (!"-IGNORE-".equals(tracker.getName())) {
							// Step 1. validate the target tracker
							if (!trackerNames.add(tracker.getName().toLowerCase())) {
								errors.put(specification.getName(), "import.specification.target.duplicate");
							} else {
								// Step 2. validate the tracker type
								if (specification.getType() != null) {
									// Adds the specification name in front of the label, e.g.
									// specification "S1" and type label "Doc" give "S1.Doc". This
									// changes the stored attribute, so running validation again
									// would give "S1.S1.Doc".
									String label = specification.getName() + "."
											+ StringUtils.defaultString(specification.getType().getString("label"), specification.getType().getName());
									specification.getType().setAttribute("label", label);
									specification.getType().validate(null, errors);
								}

								// Step 3. validate the item types
								Collection<? extends ItemsImportConfiguration> items = specification.getItems();

								if ((items != null) && (items.size() > 0)) {
									if (specItems.isEmpty()) {
										specItems = new ArrayList<>(Math.max(items.size(), 10));
									}

									specItems.addAll(items);

									for (ItemsImportConfiguration itemType : items) {
										String label = specification.getName() + "."
												+ StringUtils.defaultString(itemType.getString("label"), itemType.getName());
										itemType.setAttribute("label", label);
										// Every item type of the specification is pointed at the
										// specification's target tracker, replacing whatever
										// target it had before.
										itemType.setTarget(tracker);
									}
								}
							}
						}
					} else {
						// A target without a name is reported the same way as a missing target.
						errors.put(specification.getName(), "import.specification.target.missing");
					}
				}
			}
		}

		return specItems;
	}

	public static String getReqIFRepoID(Map<String, ?> reqIFData) {
		// Reads the repository ID stored under REPO_ID in the ReqIF data; gives null when there is
		// no data.
		return reqIFData != null ? AttributedDto.toString(reqIFData.get(REPO_ID)) : null;
	}

	public static String getReqIFRepoID(AttributedDto object) {
		return getReqIFRepoID(getReqIFData(object));
	}

	public String getReqIFRepoID() {
		return getReqIFRepoID(getReqIFData(this));
	}

	public static String getReqIFToolID(Map<String, Object> reqIFData) {
		return reqIFData != null ? AttributedDto.toString(reqIFData.get(TOOL_ID)) : null;
	}

	public static String getReqIFToolID(AttributedDto object) {
		return getReqIFToolID(getReqIFData(object));
	}

	public String getReqIFToolID() {
		return getReqIFToolID(getReqIFData(this));
	}

	public static String getReqIFConversationID(Map<String, ?> reqIFData) {
		return reqIFData != null ? AttributedDto.toString(reqIFData.get(CONV_ID)) : null;
	}

	public static String getReqIFConversationID(AttributedDto object) {
		return getReqIFConversationID(getReqIFData(object));
	}

	public String getReqIFConversationID() {
		return getReqIFConversationID(getReqIFData(this));
	}
}
