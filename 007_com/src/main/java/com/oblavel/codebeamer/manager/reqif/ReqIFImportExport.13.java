package com.oblavel.codebeamer.manager.reqif;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutBuilder;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.rdbms.derby.CompatibilityFunctions;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.RegexpUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.stream.XMLStreamException;
import org.apache.commons.lang3.StringUtils;

public class ReqIFImportExport extends ImporterSupport {
	/**
	 * Class to store node of the spec object.
	 */
	public static class SpecObject extends SpecElement<TrackerItemDto> {
		/**
		 * Empty constructor.
		 */
		public SpecObject() {
			super();
		}

		/**
		 * Create specification object.
		 *
		 * @param type specification object type
		 * @param attrs specification object attributes
		 */
		public SpecObject(TrackerDto type, Map<String, AttrValue> attrs) {
			super(type, attrs);
		}

		/**
		 * Extract the "object" part from the specification object hierarchy.
		 *
		 * @param id specification object identifier
		 * @param objects {@link Map} of specification objects
		 *
		 * @return if the {@code objects} are not {@code null} and contain the specification object identified by {@code id} then
		 *         the related descriptor, else {@code null}
		 */
		public static SpecObject getObject(final String id, final Map<String, SpecObject> objects) {
			return id != null && objects != null ? objects.get(id) : null;
		}

		/**
		 * Extract and remove the "object" part from the specification object hierarchy.
		 *
		 * @param id specification object identifier
		 * @param objects {@link Map} of specification objects
		 *
		 * @return if the {@code objects} are not {@code null} and contain the specification object identified by {@code id} then
		 *         the related descriptor, else {@code null}
		 */
		public static SpecObject removeObject(final String id, final Map<String, SpecObject> objects) {
			return id != null && objects != null ? objects.remove(id) : null;
		}

		/**
		 * Get the target tracker item of the specification object.
		 *
		 * @param object a SpecObject object
		 *
		 * @return if the <b>object</b> are not {@code null} then the related target tracker item, else {@code null}
		 */
		public static TrackerItemDto getItem(final SpecObject object) {
			return object != null ? object.getTarget() : null;
		}
	}

	/**
	 * Class to store specification hierarchical tree.
	 */
	public static class Specification extends SpecElement<TrackerDto> {
		/**
		 * List of children.
		 */
		private List<SpecHierarchy> children;

		/**
		 * Empty constructor.
		 */
		public Specification() {
			super();
		}

		/**
		 * Create specification root.
		 *
		 * @param type specification type
		 * @param attrs specification attributes
		 */
		public Specification(TrackerDto type, Map<String, AttrValue> attrs) {
			super(type, attrs);
		}

		/**
		 * Add child of the spec object.
		 *
		 * @param child a {@link SpecHierarchy}
		 */
		public void addChild(SpecHierarchy child) {
			if (child != null) {
				if (children == null || children.isEmpty()) {
					children = new ArrayList<SpecHierarchy>(100);
				}
				children.add(child);
			}
		}

		/**
		 * Get the children of this specification.
		 *
		 * @return the children, or an empty list if there are none
		 */
		public List<SpecHierarchy> getChildren() {
			return children != null ? children : Collections.emptyList();
		}
	}

	/**
	 * Class to find all specification link references in the description and replace them with the identifier of the created tracker item.
	 *
	 */
	public static class SpecObjectLinkReplacer implements RegexpUtils.IReplacementLogic {
		/**
		 * Pattern to find all specification link references in the description.
		 */
		public static final Pattern PATTERN = Pattern.compile("[\\[\\|]ISSUE:([^\\]]+)\\]");

		/**
		 * {@link Map} of specification objects.
		 */
		private Map<String, SpecObject> specObjects;

		/**
		 * CTor.
		 *
		 * @param specObjects a {@link Map} of spec-objects and spec-links to replace the references to in descriptions.
		 */
		public SpecObjectLinkReplacer(final Map<String, SpecObject> specObjects) {
			this.specObjects = specObjects != null ? specObjects : Collections.<String, SpecObject> emptyMap();
		}

		@Override
		public String getReplacement(final Matcher m) {
			final String doorsId = m.group(1);
			String replacement = null;

			final SpecObject specObject = specObjects.get(doorsId);
			if (specObject != null && specObject.getTarget() != null && specObject.getTarget().getId() != null) {
				// Only the captured id is swapped for the item id, so the surrounding brackets and
				// the "ISSUE:" prefix remain; for example "[ISSUE:R-7]" becomes "[ISSUE:4711]"
				// when the target item id is 4711.
				replacement = m.group().replace(doorsId, specObject.getTarget().getId().toString());
			}

			// A null result leaves the matched text unchanged when the referenced object is
			// unknown or its item has no id yet.
			return replacement;
		}
	}

	/**
	 * {@link ReqIFJsonSupport} to parse JSON settings and access ReqIF identifiers.
	 */
	private ReqIFJsonSupport jsonSupport;

	/**
	 * {@link Properties} containing the ReqIF settings.
	 */
	private Properties configuration;

	/**
	 * Process specification objects as tracker items to create.
	 *
	 * @param project project of the import
	 * @param objects specification object tracker items to process
	 * @param artifacts user artifact configurations
	 *
	 * @throws XMLStreamException
	 */
	protected void processSpecObjects(ProjectConfiguration project, Map<String, SpecObject> objects, Map<Integer, ArtifactConfiguration> artifacts) throws XMLStreamException {
		// Process specification objects as tracker items.
		if (objects != null && objects.size() > 0) {
			// Replaces references to specification objects in descriptions with the ids of the created tracker items.
			final SpecObjectLinkReplacer replacements = new SpecObjectLinkReplacer(objects);

			// Create tracker items from the specification objects that have no target item yet.
			for (Map.Entry<String, SpecObject> entry : objects.entrySet()) {
				final SpecObject object = entry.getValue();
				if (object != null) {
					TrackerItemDto item = object.getTarget();
					// Objects whose type carries "subObjects" are skipped here, and so are objects
					// that already have a target.
					if (item == null && object.getType() != null && object.getType().getAttribute("subObjects") == null) {
						final ItemsImportConfiguration mapping = (ItemsImportConfiguration) object.getType().getAttribute("mapping");
						if (mapping != null && mapping.getTarget() != null) {
							// This Specification Object has destination tracker and mapping.
							final TrackerConfigurationDto tracker = project.getTracker(mapping.getTarget().getName());
							if (tracker != null) {
								// Create a new item in the selected tracker.
								if ((item = createTrackerItem(project, tracker, null, null, object, 0x01, artifacts)) != null && item.getId() != null) {
									// Register the new created item to the tracker.
									Collection<TrackerItemDto> items = (Collection<TrackerItemDto>) tracker.getTrackerItems();
									if (items == null || items.isEmpty()) {
										tracker.setTrackerItems(items = new ArrayList<TrackerItemDto>(80));
									}
									items.add(item);
								}
							}
						}
					}
				}
			}

			// Replace all specification object references in the tracker item descriptions.
			for (Map.Entry<String, SpecObject> entry : objects.entrySet()) {
				final SpecObject object = entry.getValue();
				if (object != null) {
					final TrackerItemDto item = object.getTarget();
					if (item != null) {
						item.setDescription(RegexpUtils.replaceAllRegexpMatches(item.getDescription(), SpecObjectLinkReplacer.PATTERN, replacements));
					}
				}
			}
		}
	}

	/**
	 * Create the tracker item of a specification hierarchy node and, recursively, of its children, and set their parent and position.
	 *
	 * @param project project of the import
	 * @param tracker the target tracker configuration
	 * @param specName name of the specification
	 * @param node the input node of the specification hierarchy
	 * @param level type of the item to create (values from 3 on denote table lines)
	 * @param objects specification object tracker items to process
	 * @param artifacts user artifact configurations
	 *
	 * @return the created tracker item, or {@code null}
	 *
	 * @throws XMLStreamException
	 */
	protected TrackerItemDto processSpecHierarchy(ProjectConfiguration project, TrackerConfigurationDto tracker, final String specName, final SpecHierarchy node, final int level,
			final Map<String, SpecObject> objects, Map<Integer, ArtifactConfiguration> artifacts) throws XMLStreamException {
		// Create tracker item from specification object input structure.
		TrackerItemDto item = null;
		if (node != null) {
			// Create the item using field by field copy.
			final SpecObject object = node.getObject(objects);
			if ((item = createTrackerItem(project, tracker, specName, node, object, level, artifacts)) != null) {
				// Create the reference, or the child structure.
				final List<SpecHierarchy> children = node.getChildren();
				if (children != null && children.size() > 0) {
					final List<TrackerItemDto> childItems = new ArrayList<TrackerItemDto>(children.size());

					// Create the children tracker items.
					int ordinal = 0;
					for (SpecHierarchy child : children) {
						// Create child items as hierarchical children of the current item, one level down.
						final TrackerItemDto childItem = processSpecHierarchy(project, tracker, specName, child, level >= 3 ? level + 1 : (child.isInternalTable() ? 3 : level), objects,
								artifacts);
						if (childItem != null) {
							// Children in the same tracker that are already stored and still
							// unparented become hierarchical children, with ordinals 10, 20, 30 in
							// input order.
							if (childItem.getId() != null && IdentifiableDto.equals(childItem.getTracker(), item.getTracker()) && childItem.getParent() == null) {
								// Create the parent-child relation between the existing/created tracker item and the related parent item.
								childItem.setParent(item);
								childItem.setOrdinal(ordinal += 10);
								childItems.add(childItem);
							} else if (!IdentifiableDto.equals(childItem.getTracker(), item.getTracker())) {
								// Add reference from the parent or the child to the opposite (depends on the reference filters)
								// if the child tracker item is not from the same tracker as the parent.
								final TrackerConfigurationDto childTracker = project.getTracker(childItem.getTracker().getName());
								setupReference(tracker, item, childTracker, childItem);
							} else if (childItem.getId() == null && childItem.getParent() == null) {
								// Child table row without hierarchical parent.
								final int tbl = TrackerLayoutLabelDto.getTableIndex(childItem.getVersion().intValue());
								childItem.setParent(item);
								childItem.setOrdinal(item.getTableRowCount(tbl));
								item.setTableRow(tbl, childItem.getOrdinal(), childItem.getTableRow(tbl, 0));
							}
						}
					}//for

					// Assign the new child tracker items to the parent.
					if (childItems.size() > 0) {
						final List<TrackerItemDto> existing = item.getChildren();
						if (existing == null || existing.isEmpty()) {
							item.setChildren(childItems);
						} else {
							// Search for if there are new child items in the hierarchy.
							for (TrackerItemDto childItem : childItems) {
								if (!existing.contains(childItem)) {
									existing.add(childItem);
									childItem.setOrdinal(existing.size() * 10);
								}
							}
						}//if existing
					}//childItems
				}//children

				// Mark table lines with their Doors type.
				if (level >= 0x03) {
					DoorsTableManager.setDoorsType(item, level, item.isDeleted());
					// Nested table lines are marked deleted.
					if (level > 0x03) {
						item.setDeleted(true);
					} else {
						// Convert the table to wiki description.
						item.setDescription(DoorsTableManager.toWiki(item, jsonSupport.getReqIFIdAccessor()));
						item.setDescriptionFormat("W");
					}
				}
			}//item

			// Set the target for the specification object of the hierarchy.
			node.setTarget(object);
		}//node

		return item;
	}

	/**
	 * Process specification hierarchy.
	 *
	 * @param project project of the import
	 * @param config project import configuration
	 * @param specifications {@link Map} of specification hierarchical trees
	 * @param objects {@link Map} of specification objects
	 * @param artifacts user artifact configuration
	 *
	 * @throws XMLStreamException
	 */
	protected void processSpecifications(ProjectConfiguration project, ProjectImportConfiguration config, Map<String, Specification> specifications, Map<String, SpecObject> objects,
			final Map<Integer, ArtifactConfiguration> artifacts) throws XMLStreamException {
		// Create tracker items from specification object structures.
		if (specifications != null && specifications.size() > 0) {
			for (Specification specification : specifications.values()) {
				if (specification != null && specification.getType() != null) {
					final SpecificationImportConfiguration mapping = config != null ? config.getSpecification(specification.getName()) : null;
					final TrackerDto tracker = mapping != null ? mapping.getTarget() : null;
					final TrackerConfigurationDto trackerCfg = project != null && tracker != null ? project.getTracker(tracker.getName()) : null;
					if (trackerCfg != null) {
						// Copy the attributes from the Specification to the tracker.
						final Map<String, TrackerLayoutLabelDto> typeAttribs = (Map<String, TrackerLayoutLabelDto>) specification.getType().getAttribute("attributes");
						final SpecTypeImportConfiguration<?> typeMapping = (SpecTypeImportConfiguration<?>) specification.getType().getAttribute("mapping");
						setTrackerAttributes(trackerCfg.getTracker(), typeMapping, typeAttribs, specification.getAttrValues());
						ImportConfiguration.copyRefIFData(specification, mapping);
						mapping.setAttribute("type", specification.getType().getName());
						// The attribute values have been copied onto the tracker and the mapping,
						// so they are dropped to free memory before the items are built.
						specification.setAttrValues(null);
						specification.setTarget(trackerCfg.getTracker());

						// Create root tracker items from specification object hierarchies.
						final List<SpecHierarchy> children = specification.getChildren();
						if (children != null && children.size() > 0) {
							final Set<TrackerItemDto> childItems = new LinkedHashSet<TrackerItemDto>(children.size());

							// Create the children tracker items.
							int ordinal = 0;
							for (SpecHierarchy child : children) {
								final TrackerItemDto childItem = processSpecHierarchy(project, trackerCfg, specification.getName(), child, child.isInternalTable() ? 0x03 : 0x01, objects,
										artifacts);
								if (childItem != null) {
									// Identity comparison: only roots that belong to this exact
									// tracker instance and have no parent become top-level items.
									if (childItem.getTracker() == trackerCfg.getTracker() && childItem.getParent() == null) {
										if (childItems.add(childItem)) {
											childItem.setOrdinal(ordinal += 10);
										}
									}
								}
							}

							// Append the tracker items already registered for the tracker.
							final Collection<TrackerItemDto> trackerItems = (Collection<TrackerItemDto>) trackerCfg.getTrackerItems();
							if (trackerItems != null && trackerItems.size() > 0) {
								for (TrackerItemDto trackerItem : trackerItems) {
									// Now the set contains the existing tracker items too.
									if (trackerItem != null && childItems.add(trackerItem)) {
										trackerItem.setOrdinal(ordinal += 10);
									}
								}
							}
							// The tracker's item collection is replaced, so the set must already
							// contain every previously registered item.
							trackerCfg.setTrackerItems(childItems);
						}//children
					}//trackerCfg
				}//specification
			}//for
		}//specifications
	}

	/**
	 * Set tracker item references from the parent or child (depends on the reference filter) to the opposite.
	 *
	 * @param tracker the parent tracker configuration
	 * @param item the parent tracker item to process
	 * @param childTracker child tracker configuration settings
	 * @param child the child tracker item to process
	 *
	 * @throws XMLStreamException
	 */
	protected void setupReference(TrackerConfigurationDto tracker, TrackerItemDto item, TrackerConfigurationDto childTracker, TrackerItemDto child) throws XMLStreamException {
		// The child-side reference is preferred; the parent side is used only when it allows
		// multiple selection, because a parent may hold several children.
		TrackerLayoutLabelDto field = getReferenceField(childTracker, item.getTracker());
		if (field != null) {
			// Reference field to the parent is configured in the child tracker
			setupReference(child, field, item, false);
		} else if ((field = getReferenceField(tracker, child.getTracker())) != null && Boolean.TRUE.equals(field.getMultipleSelection())) {
			// Multiple reference field to the children is configured in the parent tracker
			setupReference(item, field, child, false);
		}
	}

	/**
	 * Set tracker item reference from one tracker item to other.
	 *
	 * @param item the tracker item to process
	 * @param field reference field to the value
	 * @param value reference value
	 * @param deleted {@code true} if the reference will be removed, {@code false} otherwise
	 *
	 * @throws XMLStreamException
	 */
	protected void setupReference(TrackerItemDto item, TrackerLayoutLabelDto field, TrackerItemDto value, final boolean deleted) throws XMLStreamException {
		// Any failure, including a runtime one, is wrapped so that callers see a single
		// XMLStreamException naming the field and the item.
		try {
			if (field.isTableColumn()) {
				final int tbl = TrackerLayoutLabelDto.getTableIndex(field.getId().intValue());
				final int col = TrackerLayoutLabelDto.getTableColumnIndex(field.getId().intValue());
				// Table-column references are always kept in the first row of the cell.
				final int row = 0;
				final String itemRef = ReferenceHandlerSupport.getReferenceId(value);
				// The cell holds a comma-separated id list; for example "12, 15" plus item 20
				// becomes "12,15,20", and removing 15 gives "12,20".
				String refIds = item.getTableCell(tbl, col, row);
				if (StringUtils.isBlank(refIds)) {
					if (!deleted) {
						refIds = itemRef;
					}
				} else {
					final List<String> refIdList = new ArrayList<String>();
					final StringTokenizer parser = new StringTokenizer(refIds, ",");
					while (parser.hasMoreTokens()) {
						final String token = StringUtils.trimToNull(parser.nextToken());
						if (token != null) {
							refIdList.add(token);
						}
					}
					if (deleted) {
						if (refIdList.remove(itemRef)) {
							// Removing the last id clears the cell to null rather than leaving an
							// empty string.
							refIds = refIdList.isEmpty() ? null : StringUtils.join(refIdList, ",");
						}
					} else if (!refIdList.contains(itemRef) && refIdList.add(itemRef)) {
						refIds = StringUtils.join(refIdList, ",");
					}
				}
				item.setTableCell(tbl, col, row, refIds);
			} else if (field.isForeignKey()) {
				if (deleted) {
					if (value.equals(field.getValue(item))) {
						field.setValue(item, null);
					}
				} else {
					field.setValue(item, value);
				}
			} else {
				// The current list is copied before it is changed, so the value held by the item
				// is never modified in place.
				List<TrackerItemDto> values = (List<TrackerItemDto>) field.getValue(item);
				final boolean exists = values != null && values.size() > 0 && values.contains(value);
				if (deleted) {
					if (exists) {
						values = new ArrayList<TrackerItemDto>(values);
						if (values.remove(value)) {
							field.setValue(item, values.isEmpty() ? null : values);
						}
					}
				} else if (!exists) {
					if (values == null || values.isEmpty()) {
						values = new ArrayList<TrackerItemDto>(4);
					} else {
						values = new ArrayList<TrackerItemDto>(values);
					}
					if (values.add(value)) {
						field.setValue(item, values);
					}
				}
			}
		} catch (final Throwable ex) {
			throw new XMLStreamException("Set " + field + " of " + item + " failed", ex);
		}
	}

	/**
	 * Find the first field in the layout containing a reference to the tracker.
	 *
	 * @param layout {@link TrackerLayoutDto} to find the field
	 * @param tracker tracker to assign to the reference
	 *
	 * @return the first matching field, or {@code null}
	 */
	protected TrackerLayoutLabelDto getReferenceField(TrackerLayoutDto layout, TrackerDto tracker) {
		if (layout != null && tracker != null) {
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				final Collection<? extends ReferenceFilterDto> references = field.getReferenceFilters();
				if (references != null && references.size() > 0) {
					for (ReferenceFilterDto reference : references) {
						// The first field in layout order wins, even when several fields reference
						// the tracker.
						if (matches(reference, tracker)) {
							return field;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Test if the reference filter references to the tracker.
	 *
	 * @param reference reference filter
	 * @param tracker tracker filter
	 *
	 * @return {@code true} if the <b>reference</b> refers to the <b>tracker</b>, {@code false} otherwise
	 */
	protected boolean matches(final ReferenceFilterDto reference, final TrackerDto tracker) {
		// Found the references to the tracker directly or for its tracker type.
		if (reference != null && EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTypeId())) {
			final ReferenceDto<?> domain = reference.getReference();
			// A filter matches either the tracker itself or its project; a project filter whose
			// name is blank matches every tracker there, otherwise its comma-separated name set
			// must contain the tracker's issue type id or type name.
			return domain != null && (domain.getDto() == tracker || (domain.getDto() == tracker.getProject()
					&& (StringUtils.isBlank(reference.getName()) || CompatibilityFunctions.findInSet(tracker.getIssueTypeId().toString(), reference.getName()) > 0
							|| CompatibilityFunctions.findInSet(tracker.getType().getName(), reference.getName()) > 0)));
		}

		return false;
	}

	/**
	 * Read the general ReqIF configuration file and the tool specific configurations on demand.
	 *
	 * @param tools names of the tools whose specific configuration files are appended. Optional parameter.
	 *
	 * @return the configured set of settings
	 *
	 * @throws XMLStreamException if a configuration file could not be read
	 */
	public static Properties getConfiguration(String... tools) throws XMLStreamException {
		Properties result = null;
		try {
			// Load the common configuration.
			result = TrackerLayoutBuilder.getProperties(ReqIFImportExport.class, "ReqIF.properties", null);

			// Append the tool specific settings.
			if (tools != null && tools.length > 0) {
				for (String tool : tools) {
					if (StringUtils.isNotBlank(tool)) {
						// The tool file name is the tool name, a space, then "ReqIF.properties".
						result = TrackerLayoutBuilder.getProperties(ReqIFImportExport.class, tool + " ReqIF.properties", result);
					}
				}
			}
		} catch (final IOException ex) {
			throw new XMLStreamException("Could not read \"ReqIF.properties\" file", ex);
		}

		return result;
	}

	/**
	 * Read the setting for given specification and attribute type.
	 *
	 * @param config {@link Properties} to look for the setting
	 * @param name specification name
	 * @param type specification attribute type
	 * @param property setting name
	 * @param dflt default value if the setting could not be found in the configuration
	 *
	 * @return the setting
	 */
	public static String getSetting(Properties config, String name, String type, String property, String dflt) {
		// Lookup precedence is name+property, then type+property, then property alone, then dflt;
		// the keys are concatenated with no separator. A blank value found in the configuration
		// becomes null, but a missing configuration or property returns dflt untrimmed.
		return config != null && property != null
				? StringUtils.trimToNull(config.getProperty(name + property, config.getProperty(type + property, config.getProperty(property, dflt)))) : dflt;
	}

	/**
	 * Read the setting for given specification and attribute type.
	 *
	 * @param name specification name
	 * @param type specification attribute type
	 * @param property setting name
	 * @param dflt default value if the setting could not be found in the configuration
	 *
	 * @return the setting
	 */
	public String getSetting(String name, String type, String property, String dflt) {
		return getSetting(configuration, name, type, property, dflt);
	}

	/**
	 * Read the comma separated setting for given specification and attribute type.
	 *
	 * @param config {@link Properties} to look for the setting
	 * @param name specification name
	 * @param type specification attribute type
	 * @param property setting name
	 *
	 * @return the setting
	 */
	protected static Set<String> getCSVSet(Properties config, String name, String type, String property) {
		// Missing or blank settings give an immutable empty set, so callers must not add to it.
		Set<String> result = Collections.<String> emptySet();
		final String setting = getSetting(config, name, type, property, null);
		if (StringUtils.isNotBlank(setting)) {
			result = new HashSet<String>();
			final StringTokenizer parser = new StringTokenizer(setting, ",");
			while (parser.hasMoreTokens()) {
				final String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					result.add(token);
				}
			}
		}

		return result;
	}

	/**
	 * Read the comma separated setting for given specification and attribute type.
	 *
	 * @param name specification name
	 * @param type specification attribute type
	 * @param property setting name
	 *
	 * @return the setting
	 */
	protected Set<String> getCSVSet(String name, String type, String property) {
		return getCSVSet(configuration, name, type, property);
	}

	/**
	 * Read the JSON value for given specification and attribute type.
	 *
	 * @param name specification name
	 * @param type specification attribute type
	 * @param property setting name
	 *
	 * @return the setting in JSON format
	 */
	protected JsonNode getJSON(String name, String type, String property) {
		return jsonSupport.parseJSON(getSetting(name, type, property, null));
	}
}
