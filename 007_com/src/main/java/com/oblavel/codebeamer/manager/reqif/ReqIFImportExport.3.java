package com.oblavel.codebeamer.manager.reqif;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerItemNumbers;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.xml.stream.XMLStreamException;
import org.apache.commons.lang3.StringUtils;

public class ReqIFImportExport extends ImporterSupport {

	private Map<String, String>						header;
	private ReqIFImportTarget						reImport;
	private ReqIFJsonSupport 						jsonSupport;
	private boolean									response;

	protected <T extends SpecTypeImportConfiguration<?>> T configure(final T specType, final String type) {
		specType.removeFields(getCSVSet(specType.getName(), type, ".skipAttribs"));
		final Collection<? extends  AttributeImportConfiguration> fields = specType.getFields();
		if (fields != null && fields.size() > 0) {
			final Set<String> ignoreAttribsStartingWith = getCSVSet(specType.getName(), type, ".ignoreAttribsStartingWith");
			final Set<String> tableAttributes = getCSVSet(specType.getName(), type, ".tableAttribs");
			for (final AttributeImportConfiguration field : fields) {
				String name = field.getName();
				final int count = getCount(field);
				if (StringUtils.startsWith(name, "ReqIF.")) {
					name = StringUtils.substring(name, 6);
					// A "ReqIF."-prefixed attribute is looked up without its prefix, e.g.
					// "ReqIF.Text" by ".Text"; a numeric setting binds by field ID, a name binds
					// only if the attribute has values, otherwise the field is ignored with ID -1.
					if ((name = getSetting(specType.getName(), type, "." + name, name)) != null) {
						final TrackerLayoutLabelDto target = new TrackerLayoutLabelDto();
						if (StringUtils.isNumeric(name)) {
							target.setId(Integer.valueOf(name));
						} else {
							if (count > 0) {
								target.setName(name);
							} else {
								target.setId(-1);
							}
						}
						field.setTarget(target);
					} else {
						field.setTarget(new TrackerLayoutLabelDto(-1));
					}
				} else if (tableAttributes.contains(name)) {
					field.setAttribute("table", Boolean.TRUE);
					if ((name = getSetting(specType.getName(), type, "." + name, null)) != null) {
						bindField(specType, type, field, name);
					} else {
						field.setTarget(new TrackerLayoutLabelDto(-1));
					}
				} else if (ignoreAttribsStartingWith.size() > 0) {
					for (final String ign : ignoreAttribsStartingWith) {
						if (StringUtils.startsWith(name, ign)) {
							field.setTarget(new TrackerLayoutLabelDto(-1));
							break;
						}
					}
				}
				// Any attribute not decided above is bound only when a setting exists and it has
				// at least one value; all others are ignored by default.
				if (field.getTarget() == null) {
					if ((name = getSetting(specType.getName(), type, "." + name, name)) != null && count > 0) {
						bindField(specType, type, field, name); // we found binding in the config file
					} else {
						field.setTarget(new TrackerLayoutLabelDto(-1)); // ignore field by default
					}
				}
			}
			// Of each pair of attributes aimed at the same purpose only one stays bound; the other
			// is set to ID -1.
			chooseAttribute(specType.getField("ReqIF.Name"), specType.getField("ReqIF.ChapterName"));
			chooseAttribute(specType.getField("ReqIF.Text"), specType.getField("ReqIF.Description"));
		}
		return specType;
	}

	protected void bindField(final SpecTypeImportConfiguration<?> specType, final String type, final AttributeImportConfiguration field, final String name) {
		final TrackerLayoutLabelDto target = new TrackerLayoutLabelDto();
		if (StringUtils.isNumeric(name)) {
			target.setId(Integer.valueOf(name));
		} else {
			target.setName(name);
		}
		field.setTarget(target);
		if (! StringUtils.equals(name, field.getName())) { // option bindings are only looked up for a renamed attribute
			final Collection<? extends ImportConfiguration<TrackerChoiceOptionDto>> options = field.getOptions();
			if (options != null && options.size() > 0) {
				final String optBase = "." + name + ".";
				for (final ImportConfiguration<TrackerChoiceOptionDto> option : options) {
					String optName = StringUtils.capitalize(option.getName());
					if ((optName = getSetting(specType.getName(), type, optBase + optName, optName)) != null) {
						final TrackerChoiceOptionDto optTarget = new TrackerChoiceOptionDto();
						if (StringUtils.isNumeric(optName)) {
							optTarget.setId(Integer.valueOf(optName));
						} else {
							optTarget.setName(optName);
						}
						option.setTarget(optTarget);
					}
				}
			}
		}
	}

	protected void chooseAttribute(final AttributeImportConfiguration f1, final AttributeImportConfiguration f2) {
		// Both fields must be bound, meaning a target with a name or an ID of 0 or more, before
		// one of them is dropped.
		if (f1 != null && f1.getTarget() != null && (f1.getTarget().getId() == null || f1.getTarget().getId().intValue() >= 0)
		&& f2 != null && f2.getTarget() != null && (f2.getTarget().getId() == null || f2.getTarget().getId().intValue() >= 0)) {
			final Set<Object> s1 = (Set) f1.getAttribute("values");
			final Set<Object> s2 = (Set) f2.getAttribute("values");
			// Ties keep f1: it wins when its count and its number of distinct values are both at
			// least those of f2.
			if (getCount(f1) >= getCount(f2) && (s1 != null ? s1.size() : 0) >= (s2 != null ? s2.size() : 0)) {
				// keep f1 -> ignore f2
				f2.getTarget().setId(-1);
				f2.getTarget().setName(null);
			} else {
				// keep f2 -> ignore f1
				f1.getTarget().setId(-1);
				f1.getTarget().setName(null);
			}
		}
	}

	protected void setTargetTracker(final ImportConfiguration<TrackerDto> type, final String objType) {
		TrackerDto tracker = ReqIFJsonSupport.parseItemsTarget(null, getJSON(type.getName(), objType, ".target"));
		if (tracker != null) {
			final String name = StringUtils.defaultString(type.getString("label"), type.getName());
			// The tracker key is the first word before '-', ' ' or '_', upper-cased and cut to 10
			// letters, e.g. "System Requirements" gives "SYSTEM"; a separator at position 0 is
			// ignored, and then the whole name is used.
			int i1 = StringUtils.indexOf(name, '-');
			final int i2 = StringUtils.indexOf(name, ' ');
			int i3 = StringUtils.indexOf(name, '_');
			if (i1 > 0) {
				if (i2 > 0) {
					i1 = Math.min(i1, i2);
				}
				if (i3 > 0) {
					i1 = Math.min(i1, i3);
				}
			} else if (i2 > 0) {
				if (i3 > 0) {
					i1 = Math.min(i2, i3);
				} else {
					i1 = i2;
				}
			} else {
				i1 = i3;
			}
			String key = name;
			if (i1 > 0) {
				key = StringUtils.trim(StringUtils.substring(name, 0, i1)); // extract the first word
			}
			key = StringUtils.upperCase(StringUtils.substring(key, 0, 10)); // limit to 10 letters
			tracker.setName(name);
			tracker.setKeyName(key);
			tracker.setDescription(type.getDescription());
		} else {
			// With no target in the configuration the type is mapped to the ignore tracker with ID
			// -1.
			tracker = new TrackerDto(Integer.valueOf(-1), "-IGNORE-");
		}
		type.setTarget(tracker);
	}

	protected ItemsImportConfiguration configure(final ItemsImportConfiguration items) {
		// A type with no objects is always ignored and gets no table mapping.
		if (getCount(items) > 0) {
			setTargetTracker(items, "SPEC-OBJECT");
			items.setTable(ReqIFJsonSupport.parseItemsTable(items.getTarget(), getJSON(items.getName(), "SPEC-OBJECT", ".table")));
		} else {
			items.setTarget(new TrackerDto(Integer.valueOf(-1), "-IGNORE-"));
			items.setTable(null);
		}
		return configure(items, "SPEC-OBJECT");
	}

	protected SpecificationImportConfiguration configure(final SpecificationImportConfiguration spec) {
		setTargetTracker(spec, "SPECIFICATION");
		return spec;
	}

	protected ArtifactDto createReqIfFolder(final ProjectConfiguration project) {
		List<ArtifactConfiguration> artifacts = project.getArtifacts();
		if (artifacts == null || artifacts.isEmpty()) {
			project.setArtifacts(artifacts = new ArrayList<ArtifactConfiguration>(100));
		}
		// The import folder is created only once; a new folder is also attached to the re-import
		// target, which is created with "Origin.json" as its source if missing.
		ArtifactDto reqIFImport = getImportFolder();
		if (reqIFImport == null) {
			reqIFImport = new ArtifactDto();
			reqIFImport.setId(pseudoArtifactId());
			reqIFImport.setProject(project);
			reqIFImport.setTypeId(Integer.valueOf(2)); // Folder
			reqIFImport.setName("ReqIF Import");
			reqIFImport.setDescription("[{Include message='project.reqIF.folder.description'}]");
			reqIFImport.setDescriptionFormat("W");
			artifacts.add(new ArtifactConfiguration(reqIFImport, null));
			if (reImport == null) {
				reImport = new ReqIFImportTarget(project, null, "Origin.json", reqIFImport, new TreeMap<>());
			} else {
				reImport.setFolder(reqIFImport);
			}
		}
		return reqIFImport;
	}

	protected void saveReqIfConfig(final ProjectConfiguration project, final ProjectImportConfiguration imp, final ArtifactDto folder) throws XMLStreamException {
		try {
			final String repoID = ProjectImportConfiguration.getReqIFRepoID(header);
			final String convID = ProjectImportConfiguration.getReqIFConversationID(header);
			final ProjectImportConfiguration old = reImport != null ? reImport.getSourceImportConfig() : null;
			// The configuration is written only for a first import, when there is no earlier
			// configuration, or when the repository ID equals the earlier one; otherwise nothing
			// is saved and no error is raised.
			if (project.getId() == null || old == null || StringUtils.equals(repoID, old.getReqIFRepoID())) {
				// save the config for a first import or if the repository ID matches the previous config:
				imp.setAttribute("reqIF", header);
				// The earlier configuration is merged into the new one, so settings for types
				// missing from this file are kept.
				imp.merge(old, true);
				final BinaryStreamDto config = BinaryStreamDtoHelper.createFromBytes(jsonSupport.toJSONString(null, imp, true).getBytes("UTF-8"));
				config.setFileName(reImport != null ? reImport.getSource() : "Origin.json");
				ArtifactDto artifact = reImport != null ? reImport.getSourceConfigFile() : null;
				if (artifact != null) {
					// The existing configuration artifact is cloned so the stored reference is not
					// changed; a new version carries the project's modifier and time.
					artifact = artifact.clone();
					artifact.setLastModifiedAt(project.getLastModifiedAt());
					artifact.setLastModifiedBy(project.getLastModifiedBy());
					artifact.setComment(null);
				} else {
					artifact = new ArtifactDto();
					artifact.setId(pseudoArtifactId());
					artifact.setProject(project);
					artifact.setParent(folder);
					artifact.setTypeId(Integer.valueOf(1)); // Document
					artifact.setName(reImport != null ? reImport.getSource() : "Origin.json");
					artifact.setDescription("[{Include message='project.reqIF.config.description'}]");
					artifact.setDescriptionFormat("W");
				}
				artifact.setAttribute("REPOSITORY-ID", StringUtils.defaultString(repoID));
				artifact.setAttribute("CONVERSATION-ID", convID);
				artifact.setFileSize(Long.valueOf(config.getLength()));
				project.getArtifacts().add(new ArtifactConfiguration(artifact, config));
			}
		} catch (final Exception e) {
			// Any failure, including JSON or encoding errors, comes out as XMLStreamException so
			// callers handle a single exception type.
			throw new XMLStreamException("saveReqIfConfig() failed", e);
		}
	}

	protected boolean prepareReImport(final ProjectConfiguration project, final ProjectImportConfiguration imp) {
		if (project.getId() != null) { // re-import case
			String id1 = imp.getReqIFRepoID();
			final String id2 = getImportRepoId();
			// When the file's repository ID matches the one of this import, it is cleared so the
			// same prefix is not put into the maps twice, and the response flag is set.
			if (id2 != null && id1 != null && id1.equals(id2)) {
				id1 = null;
				response = true;
			}
			// Each tracker's item enumeration is used up here and replaced by a lookup map from
			// ReqIF ID, node ReqIF ID or "repoId-itemId" to the item ID; every item is also kept
			// as a reference for later comparison.
			for (final TrackerConfigurationDto type : project.getTrackers()) {
				if (type instanceof TrackerImportConfigurationDto) {
					final TrackerImportConfigurationDto tracker = (TrackerImportConfigurationDto) type;
					if (tracker.getTrackerItems() instanceof Enumeration) {
						final Map<Object, Integer> map = new HashMap<Object, Integer>(256);
						final Enumeration<TrackerItemDto> items = (Enumeration<TrackerItemDto>) tracker.getTrackerItems();
						while (items.hasMoreElements()) {
							final TrackerItemDto item = items.nextElement();
							if (item != null && item.getId() != null) {
								addTrackerItemReference(item.getId(), item);
								final Map<String, Object> data = getReqIFData(item);
								if (data != null) {
									String key = ImportConfiguration.getReqIFId(data);
									if (key != null) {
										map.put(key, item.getId());
										final Map<String, Object> node = (Map<String, Object>) data.get("node");
										if ((key = ImportConfiguration.getReqIFId(node)) != null) {
											map.put(key, item.getId());
										}
									}
								}
								if (id2 != null) {
									// The "repoId-itemId" key, e.g. "R1-1234", matches objects
									// that were exported from this server earlier.
									map.put(id2 + '-' + item.getId(), item.getId());
								}
								if (id1 != null) {
									map.put(id1 + '-' + item.getId(), item.getId());
								}
							}
						}
						tracker.setExternalKeys(map);
						tracker.setTrackerItems(null);
					}
				}
			}

			final List<AssociationDto<?, ?>> assocs = project.getAssociations();
			if (assocs != null && assocs.size() > 0) {
				final Map<String, AssociationDto<?, ?>> map = new HashMap<String, AssociationDto<?, ?>>(3 * assocs.size());
				final Map<AssociationDto.AltKey<?, ?>, AssociationDto<?, ?>> alt = new HashMap<AssociationDto.AltKey<?, ?>, AssociationDto<?, ?>>(assocs.size());
				for (final AssociationDto<?, ?> assoc : assocs) {
					if (assoc != null && assoc.getId() != null && assoc.getFrom() != null && assoc.getFrom().getDto() instanceof TrackerItemDto
					&& assoc.getTo() != null && assoc.getTo().getDto() instanceof TrackerItemDto) {
						final String id = ImportConfiguration.getReqIFId(assoc.getAttributes());
						if (id != null) {
							// A later association with the same ReqIF ID replaces an earlier one
							// in this map.
							map.put(id, assoc); // assume that there is only one relation of this kind
						}
						if (id2 != null) {
							map.put(id2 + "-assoc-" + assoc.getId(), assoc);
						}
						if (id1 != null) {
							map.put(id1 + "-assoc-" + assoc.getId(), assoc);
						}
						// Deleted associations are left out of the alternative key map, so only
						// live associations can be found by their endpoints.
						if (! assoc.getAttributes().isDeleted()) {
							alt.put(assoc.altKey(), assoc);
						}
					}
				}
				put("assocLookupMap", map);
				put("assocAltKeyMap", alt);
				// The associations are removed from the project here; from now on they are reached
				// only through the two maps stored under "assocLookupMap" and "assocAltKeyMap".
				project.setAssociations(null);
			}
		}
		return response;
	}

	protected Map<String, TrackerItemNumbers> finishReImport(final ProjectConfiguration project, final ProjectImportConfiguration imp) {
		Map<String, TrackerItemNumbers> counters = null;
		if (project.getId() != null) {
			// New artifacts and items are told apart from existing ones by their pseudo IDs.
			project.setNewArtifactPredicate(pseudoArtifactIdPredicate());
			project.setNewItemPredicate(pseudoTrackerItemIdPredicate());
			counters = new HashMap<String, TrackerItemNumbers>(project.getTrackers().size());
			for (final TrackerConfigurationDto type : project.getTrackers()) {
				final TrackerDto tracker = type.getTracker();
				if (type.getTrackerItems() instanceof Collection) {
					final Collection<TrackerItemDto> items = (Collection<TrackerItemDto>) type.getTrackerItems();
					if (items != null && items.size() > 0) {
						final TrackerItemNumbers numbers = new TrackerItemNumbers(! project.isNew(tracker));
						if (type instanceof TrackerImportConfigurationDto) {
							final TrackerImportConfigurationDto config = (TrackerImportConfigurationDto) type;
							config.setTrackerItemRevisions(new LinkedList<>());
							buildTrackerItemRevisions(project, config, type.getFields(), items, new TreeSet<Integer>(), numbers);
							if (config.getExternalKeys() != null) {
								config.getExternalKeys().clear();
								config.setExternalKeys(null); // free the memory as early as possible
							}
						} else {
							countTrackerItems(items, numbers);
						}
						if (! numbers.isEmpty()) {
							counters.put(tracker.getName(), numbers);
						}
					}
				}
			}
			// Both lookup maps are removed and emptied even if no tracker had items.
			final Object lookupMap = remove("assocLookupMap"); // free the memory as early as possible
			if (lookupMap instanceof Map) {
				((Map<?, ?>) lookupMap).clear();
			}
			final Object altKeyMap = remove("assocAltKeyMap"); // free the memory as early as possible
			if (altKeyMap instanceof Map) {
				((Map<?, ?>) altKeyMap).clear();
			}
		}
		// The response flag is reset so it does not carry over into the next import.
		response = false; // clear
		return counters;
	}

	protected boolean needsUpdate(final TrackerItemDto item, final TrackerItemDto orig) {
		return item.getOrdinal() != orig.getOrdinal()
			|| DoorsTableManager.isCellMetaDataDifferent(item, orig)
			|| ! StringUtils.equals(item.getCustomField(3001), orig.getCustomField(3001));
	}

	protected void buildTrackerItemRevisions(final ProjectConfiguration project, final TrackerImportConfigurationDto type, final List<TrackerLayoutLabelDto> fields, final Collection<TrackerItemDto> items,
	final Set<Integer> done, final TrackerItemNumbers numbers) {
		if (items != null && items.size() > 0) {
			List<TrackerItemDto> children = null;
			for (final Iterator<TrackerItemDto> i = items.iterator(); i.hasNext();) {
				final TrackerItemDto item = i.next();
				if (item != null) {
					boolean equal = false;
					final TrackerItemDto orig = getTrackerItemReference(item.getId());
					// The done set keeps an item reached more than once in the tree from being
					// compared and counted twice; its subtree is still walked.
					if (orig != null && done.add(item.getId())) {
						item.setModifier(project.getLastModifiedBy());
						item.setModifiedAt(project.getLastModifiedAt());
						TrackerItemFlagHandler.setFlags(item);
						final List<TrackerItemHistoryEntryDto> changes = TrackerItemPropertyComparator.compare(fields, item, orig);
						if (changes != null && changes.size() > 0) {
							// The revision number always follows the stored original's version,
							// e.g. stored version 4 gives revision 5, whatever version the
							// incoming item carries.
							item.setVersion(orig.getVersion().intValue() + 1);
							type.getTrackerItemRevisions().add(new TrackerItemRevisionDto(item, item.getVersion(), item.getModifier(), item.getModifiedAt(), null, changes));
						} else {
							// With no field changes, the item is still updated if its ordinal,
							// table cell metadata or custom field 3001 differ from the original.
							equal = ! needsUpdate(item, orig);
						}
					}
					buildTrackerItemRevisions(project, type, fields, item.getChildren(), done, numbers);
					// An unchanged item is dropped from the update list, but its children are
					// lifted into this list after the loop so that changed descendants still get
					// written.
					if (equal) {
						if (item.getChildren() != null && item.getChildren().size() > 0) {
							// The first unchanged item's own child list is reused as the
							// collector, so later addAll calls grow that item's child list too.
							if (children == null || children.isEmpty()) {
								children = item.getChildren();
							} else {
								children.addAll(item.getChildren()); // collect the children of unchanged items
							}
						}
						i.remove(); // don't need to update this TrackerItem
					} else {
						final int doorsType = DoorsTableManager.getDoorsType(item);
						// Only items whose DOORS type is 3 or lower count toward the imported,
						// updated and deleted numbers; other kinds are still written but not
						// counted.
						if (doorsType <= 3) {
							// A deleted item counts as deleted only if the stored original was not
							// already deleted, so a repeated delete adds nothing.
							if (item.isDeleted()) {
								if (orig != null && ! orig.isDeleted()) {
									numbers.addDeleted(item);
								}
							} else {
								if (orig != null) { // existing item => an update
									numbers.addUpdated(orig, item);
								} else { // new item => an import
									numbers.addImported(item);
								}
							}
						}
					}
				} else {
					i.remove();
				}
			}
			// Children are appended only after iteration ends, since adding to the collection
			// while the iterator walks it would break the iteration.
			if (children != null) {
				items.addAll(children);
				children.clear();
			}
		}
	}

	protected void countTrackerItems(final Collection<TrackerItemDto> items, final TrackerItemNumbers numbers) {
		if (items != null && items.size() > 0) {
			for (final TrackerItemDto item : items) {
				if (item != null) {
					numbers.addImported(item);
					countTrackerItems(item.getChildren(), numbers);
				}
			}
		}
	}
}
