package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.HistoricItemFieldResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

	public static final Logger logger = Logger.getLogger(TrackerItemFieldHandler.class); // NOPMD

	private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
	
	protected EntityCache entityCache;
	
	// association map used for restoring associations of a baselined item (baseline -> (item id -> (field id -> references)))
	private Map<Baseline, Map<Integer, Map<Integer, List<NamedDto>>>> baselineReferences;

	/**
	 * Restores an item to a specific version.
	 * Sets the following properties for the returned item (clone): version, modifiedAt, modifier.
	 *
	 * This method restores the tracker item field values from the field change history.
	 * All fields are restored when fieldIds is null, otherwise only the fields defined at fieldIds.
	 *
	 * @param item the tracker item
	 * @param version the version to restore
	 * @param fieldIds if {@code null} the method restores all fields, otherwise it restores only fields with the specified IDs
	 * @param baseline if not null, restores the references of the item in this baseline
	 *
	 * @return the item itself if nothing was restored, otherwise a <b>clone</b> of the item with the restored values
	 *
	 * @see TrackerItemRowHandler#RESOLVE_NO_REFERENCES
	 * @see TrackerItemRowHandler#RESOLVE_PERMISSION_REFS
	 */
	public TrackerItemDto restore(TrackerItemDto item, Integer version, Collection<Integer> fieldIds, Baseline baseline) {
		// Restoring runs only for a baseline or a strictly older version; a version equal to or
		// newer than the item's own returns the item unchanged, apart from the baseline step
		// below.
		if (item != null && item.getId() != null && version != null && (baseline != null || version.compareTo(item.getVersion()) < 0)) {
			TrackerItemRevisionDto revision = getRevision(item.getId(), version);
			// With no stored revision for that version, the item keeps its current values and is
			// not cloned here.
			if (revision != null) {
				// clone the item
				item = item.clone();
				// The clone's references are made modifiable before any field is overwritten, so
				// restored values can be set on it.
				item.makeReferencesModifiable();

				// set basic props from the version
				item.setVersion(revision.getVersion());
				item.setModifiedAt(revision.getSubmittedAt());
				item.setModifier(revision.getSubmitter());

				// reset all reference so populate children later
				item.setChildren(null);

				// restore fields only if any are requested
				if (fieldIds == null || fieldIds.size() > 0) {
					Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>> history = getFieldChangeHistory(item.getId());
					// A baseline restores fields as of the baseline's creation time, not as of the
					// revision's submit time.
					Date date = (baseline != null ? baseline.getCreatedAt() : revision.getSubmittedAt());
					HistoricItemFieldResolver historic = HistoricItemFieldResolver.getInstance(entityCache, date);

					// start restore with the field 1, which is the parent tracker
		            TrackerDto tracker = item.getTracker();
		            TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(1);
		            // Field 1 is restored first because the tracker it yields decides which layout
		            // the remaining fields are read against.
		            if (restoreFieldValue(item, field, history.get(field.getId()), this, -1, -1, -1)) {
		                // preserve tracker ref
		                if (item.getTracker() != null && item.getTracker().getId() != null) {
		                    tracker = item.getTracker();
		                } else {
		                    // set the tracker ref back and use the current layout instead of the historic one
                            item.setTracker(tracker);
		                    // A restored tracker ref without an id cannot locate a historic
		                    // layout, so the current tracker and current layout are used instead.
		                    historic = null;
		                }
		            }
                    // if date is before the tracker creation date, use the current layout
                    if (tracker != null && historic != null && date.before(tracker.getCreatedAt())) {
                        historic = null;
                    }
        			// restore the rest of the fields
                    TrackerLayoutDto layout = (historic != null ? historic : this).getBasicLayout(tracker.getId());
					if (layout != null) {
					    Set<Integer> restored = Collections.emptySet();
				        if (historic != null) {
                            // restore tracker ref from the historic layout
                            item.setTracker(layout.getTracker());
	                    }

	                    if (history != null && history.size() > 0) {
    					    if (fieldIds == null) {
    					        // Replacing a null fieldIds with the history keys means only
    					        // fields that ever changed are restored from history.
    					        fieldIds = history.keySet();
    					    }

    					    restored = new HashSet<Integer>(fieldIds.size());
                            // restore field values for the history
		                    for (Integer fieldId: fieldIds) {
		                        // Field 1 (the tracker) was already handled above and is skipped
		                        // here.
		                        if (fieldId != null && fieldId > 1) {
		                            int colIdx = -1;
		                            int rowIdx = -1;
		                            int tblIdx = TrackerLayoutLabelDto.getTableIndex(fieldId);
		                            if (tblIdx != -1) {
								/*
								 * Item got changes in table - get the field and changes.
								 */
		                                if ((colIdx = TrackerLayoutLabelDto.getTableColumnIndex(fieldId)) == -1
		                                        || (rowIdx = TrackerLayoutLabelDto.getTableRowIndex(fieldId)) == -1) {
		                                    continue;
		                                }
		                                // Table cells are looked up by their column definition,
		                                // while the row index is passed separately to
		                                // restoreFieldValue.
		                                field = layout.getField(TrackerLayoutLabelDto.getTableColumnId(tblIdx, colIdx));
		                            } else {
		                                field = layout.getField(fieldId);
		                            }
		                            if (restoreFieldValue(item, field, history.get(fieldId), (historic != null ? historic : this), tblIdx, colIdx, rowIdx)) {
			                            restored.add(fieldId);
									}
			                    }
	                        }
                        }
    					if (historic != null) {
    	                    // restore field choice options if not already set
		                    for (TrackerLayoutLabelDto check: layout.getFields()) {
		                        // Fields not restored from history still get their choice options
		                        // from the historic layout, so option names match that point in
		                        // time.
		                        if (check != null && check.getId() != null && !restored.contains(check.getId())) {
									restoreFieldChoiceOptions(item, check, historic);
								}
		                    }
    					}
					}
				}
				setRestored(item);
			}
		}
		// This step runs whenever a baseline is given, even if the revision lookup above found
		// nothing and the item was not cloned.
		if (baseline != null) {
		    // create a new item from the restored revision item
		    TrackerItemDto clonedItem = item.clone();
		    clonedItem.makeReferencesModifiable();
		    // item references have changed, delete all references and re-create those from baseline
		    clonedItem.deleteReferences();

		    // restore the baselined references, if needed
		    if (fieldIds != TrackerItemRowHandler.RESOLVE_NO_REFERENCES && fieldIds != TrackerItemRowHandler.RESOLVE_PERMISSION_REFS) {
    		    // Preloading puts an empty map for items without references, so null here means
    		    // the item was not preloaded for this baseline.
    		    Map<Integer, List<NamedDto>> itemReferences = (baselineReferences != null && baselineReferences.get(baseline) != null && baselineReferences.get(baseline).get(item.getId()) != null ? baselineReferences.get(baseline).get(item.getId()) : null);
    		    if (itemReferences == null) {
    		        // baseline references not loaded for the whole baseline, load for myself
    		        // FIXME: lower level API :(
    		        Map<Integer, Map<Integer, List<NamedDto>>> references = TrackerItemDaoImpl.getInstance().getItemBaselineReferences(getUser(), Collections.<Integer>singletonList(item.getId()), baseline);
    		        if (references != null) {
    		            itemReferences = references.get(item.getId());
    		        }
    		    }
    		    // maybe we have more than one association linked to the same field
    		    if (itemReferences != null && !itemReferences.isEmpty()) {
    		        // itemRef at the moment is filled with references in the format itemId:fieldId ={Reference1,Reference2,...}, however in case of tableFields the fieldId can be 1xx:xx because it is much more easier (time-wise) to search in the baseline for all fieldId regardless of their parent
    		        // However, an item can have more than one table field linked to the same fieldID of a particular tracker item. For this reason we need to distinguish among the custom field ID to which belongs each reference.
    		        // To do that we decode the custom field ID and extract the Association ID from it. Then we search the Association ID inside the itemRef map and we figure which of the tableField (fieldID) we have to use to put the reference

    		        BasicLayoutDto layout = getBasicLayout(new ArtifactRevision<TrackerDto>(item.getTracker().getId(), null, baseline));
    		        Map<Integer, Integer> associationToField = new HashMap<Integer, Integer>();
                    // build map of Association Id -> CustomField ID
    		        Map<Integer, String> customFields = new HashMap<Integer, String>(clonedItem.getCustomFields());
                    // Deleted reference info is appended to the cell values with a comma, so
                    // associations that exist only in deleted references can still be mapped to
                    // their cell.
                    Map<Integer, String> deletedReferenceInfo = clonedItem.getDeletedCustomFieldReferenceInfo();
                    for (Map.Entry<Integer, String> currentDeletedReferenceInfo: deletedReferenceInfo.entrySet()) {
                        String fieldRefs = customFields.get(currentDeletedReferenceInfo.getKey());
                        if (fieldRefs != null) {
                            fieldRefs += "," + currentDeletedReferenceInfo.getValue();
                        } else {
                            fieldRefs = currentDeletedReferenceInfo.getValue();
                        }
                        customFields.put(currentDeletedReferenceInfo.getKey(), fieldRefs);
                    }
                    for (Map.Entry<Integer, String> customFieldValues: customFields.entrySet()) {
                        // Only table cells whose column refers to tracker items are scanned for
                        // association references.
                        if (TrackerLayoutLabelDto.isTableCell(TrackerLayoutLabelDto.getCustomFieldId(customFieldValues.getKey()))) {
                            TrackerLayoutLabelDto cell = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(customFieldValues.getKey()));
                            TrackerLayoutLabelDto customTable = layout.getField(TrackerLayoutLabelDto.getTableId(cell.getTableIndex()));
                            if (customTable != null) {
                                TrackerLayoutLabelDto column = customTable.getTableColumn(TrackerLayoutLabelDto.getTableColumnId(cell.getId()));
                                if (customFieldValues.getValue() != null && column != null && column.getReferenceType() != null && column.getReferenceType().intValue() == EntityCache.TRACKER_ITEM_TYPE.intValue()) {
                                    String[] values = customFieldValues.getValue().split(",");
                                    for (String value : values) {
                                        try {
											// A token that fails to decode is logged and skipped;
											// the remaining tokens of the cell are still
											// processed.
											ReferenceDto<?> decodedRefs = EntityReferenceResolver.getInstance().decodeInterwikiLink(value);
											if (decodedRefs instanceof AssociationVersionReferenceDto) {
												// If the same association id appears in more than
												// one cell, the cell scanned last wins.
												associationToField.put(((AssociationVersionReferenceDto) decodedRefs).getAssociationId(), customFieldValues.getKey());
											}
                                        } catch (Exception e) {
                                            logger.error(e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                    }

    		        TrackerLayoutLabelDto field;
    		        for (Map.Entry<Integer, List<NamedDto>> referencesInCurrentField: itemReferences.entrySet()) {
    		            field = layout.getField(referencesInCurrentField.getKey());
    		            if (field != null && field.getId() != null) {
    		                // Baseline references of table columns are keyed by column, not by
    		                // cell, so the association map built above picks the exact cell for
    		                // each reference.
    		                if (field.isTableColumn()) {
    		                    for (NamedDto namedDto : referencesInCurrentField.getValue()) {
									if (namedDto instanceof TrackerItemReferenceWrapperDto) {
										Integer assocId = ((TrackerItemReferenceWrapperDto) namedDto)
												.getReferenceDataDto().getAssocId();
										Integer realCustomFieldIdx = associationToField.get(assocId);
										// References whose association maps to no cell, or that
										// are not readable, are dropped rather than placed on the
										// column.
										if (realCustomFieldIdx != null && isReadable((TrackerItemReferenceWrapperDto) namedDto)) {
											clonedItem.addCustomFieldReference(realCustomFieldIdx, (TrackerItemReferenceWrapperDto) namedDto);
                                        }
                                    }
                                }
    		                } else {
        		            	for (NamedDto currentReference : referencesInCurrentField.getValue()) {
									addItemFieldValue(clonedItem, field.getId(), currentReference);
								}
		                    }
		                }
    		        }
    		    }
		    }
	        // The returned item is always this fresh clone when a baseline is given, even if it
	        // was already cloned above.
	        item = clonedItem;
            setRestored(item);
		}
		return item;
	}

	/**
	 * Restores an item to a specific <i>Revision</i> or <i>Baseline</i> version, restoring all references.
	 *
	 * @see #restore(TrackerItemDto, TrackerItemRevisionDto, boolean)
	 *
	 * @param item
	 * @param revision
	 * @return a <b>clone</b> of the item at the specified version, null if the version could not be restored
	 */
	public TrackerItemDto restore(TrackerItemDto item, TrackerItemRevisionDto revision) {
		return restore(item, revision, false);
	}

	/**
	 * Restores an item to a specific <i>Revision</i> or <i>Baseline</i> version.
	 * The following properties in <b>this</b> {@link TrackerItemRevisionDto} will be set:
	 * <ul>
	 *   <li>{@link TrackerItemRevisionDto#setDto(TrackerItemDto)}</li>
	 *   <li>{@link TrackerItemRevisionDto#setVersion(Integer)}</li>
	 *   <li>{@link TrackerItemRevisionDto#setSubmittedAt(Date)}</li>
	 *   <li>{@link TrackerItemRevisionDto#setSubmitter(UserDto)}</li>
	 * </ul>
	 *
	 * @param item
	 * @param revision
	 * @param onlyPermissionReferences only restores the references needed for checking permission propagation. Useful when computing the permissions of large AggregatedBaselines for baseline diff
	 * @return a <b>clone</b> of the item at the specified version, null if the version could not be restored
	 */
	public TrackerItemDto restore(TrackerItemDto item, TrackerItemRevisionDto revision, boolean onlyPermissionReferences) {
 		if (item != null && revision != null && IdentifiableDto.equals(item, revision)) {
			Integer version = revision.getVersion();
			Baseline baseline = revision.getBaseline();
			// if version is baseline, get real revision
			if (baseline != null) {
				// A baseline stored on the revision takes precedence; the item's revision is the
				// one recorded in that baseline.
				version = baseline.getItemRevision(item.getId());
			} else if (artifactDao.isBaseline(version)) {
				baseline = artifactDao.getBaseline(version);
				if (baseline != null) {
					version = baseline.getItemRevision(item.getId());
				}
			}
			// If the baseline holds no revision for the item, the item's current version is looked
			// up instead.
			TrackerItemRevisionDto found = getRevision(item.getId(), (version != null ? version : item.getVersion()));
			if (found != null) {
				revision.setSubmittedAt(found.getSubmittedAt());
				revision.setSubmitter(found.getSubmitter());
				// The baseline from the revision is passed, not the one resolved from a baseline
				// version number.
				revision.setDto(restore(item, version, (onlyPermissionReferences ? TrackerItemRowHandler.RESOLVE_PERMISSION_REFS : null), revision.getBaseline()));
				// The revision keeps the resolved version, which may be null when the baseline has
				// no revision for the item.
				revision.setVersion(version);

				// we MODIFY the revision although the restore method did not modify the original!
			    return revision.getDto();
			}
		}
		// Also returned for a null item, a null revision, or an item and revision with different
		// ids.
		return null;
	}

	/**
	 * Restores the provided {@code items} to all <i>Revision</i> or <i>Baseline</i> version.
	 * Uses recent revision info (submittedAt and submitter) from the fetched version info.
	 * @param items
	 * @param revisions
	 */
	public void restore(Collection<? extends TrackerItemDto> items, Collection<? extends TrackerItemRevisionDto> revisions) {
	    restore(items, revisions, false);
	}

		/**
		 * Restores the provided {@code items} to all <i>Revision</i> or <i>Baseline</i> version.
		 * Uses recent revision info (submittedAt and submitter) from the fetched version info.
		 * @param items
		 * @param revisions
		 * @param onlyPermissionReferences only restores the references needed for checking permission propagation. Useful when computing the permissions of large AggregatedBaselines for baseline diff
		 */
	public void restore(Collection<? extends TrackerItemDto> items, Collection<? extends TrackerItemRevisionDto> revisions, boolean onlyPermissionReferences) {
		// Items are matched to revisions by id; a revision whose item is missing from the map gets
		// null from the single-item restore.
		Map<Integer, ? extends TrackerItemDto> itemMap = PersistenceUtils.createLookupMap(items);

		if (itemMap != null && itemMap.size() > 0 && revisions != null && revisions.size() > 0) {
		    // preload the revision history of the items
		    getItemRevisionHistory(itemMap.keySet());

		    // collect all baselines to preload references for
    	    Map<Baseline, Set<Integer>> baselineItems = new HashMap<Baseline, Set<Integer>>();
		    for (TrackerItemRevisionDto revision: revisions) {
		        if (revision.getBaseline() != null) {
		            Set<Integer> currentBaselineItems = baselineItems.get(revision.getBaseline());
		            if (currentBaselineItems == null) {
		                baselineItems.put(revision.getBaseline(), (currentBaselineItems = new HashSet<Integer>()));
		            }
		            // Only revisions with a baseline are grouped here; plain revisions need no
		            // baseline references.
		            currentBaselineItems.add(revision.getId());
		        }
		    }

		    // References are loaded once per baseline before the loop, so the single-item restore
		    // finds them in baselineReferences instead of querying per item.
		    preloadBaselineItemReferences2Level(baselineItems);

			for (TrackerItemRevisionDto revision: revisions) {
				if (revision != null) {
					restore(itemMap.get(revision.getId()), revision, onlyPermissionReferences);
				}
			}
		}
	}

	/**
	 * preload the references in the baselined items, in 2 levels (for item references)
	 * @param baselineItems
	 */
	public void preloadBaselineItemReferences2Level(Map<Baseline, Set<Integer>> baselineItems) {
	    // The second pass loads references of the items referred to by the first-level items;
	    // nothing deeper is loaded.
	    Map<Baseline, Set<Integer>> firstLevel = preloadBaselineItemReferences(baselineItems);
	    if (!firstLevel.isEmpty()) {
	        // collect the referred items, for finding references
	        preloadBaselineItemReferences(firstLevel);
	    }
	}

	/**
	 * preload the baselined references for 1 level, referenced items should be grouped to a single set (for subject references)
	 * @param baselineItems
	 * @return the items referred by the loaded items, per baseline
	 */
	private Map<Baseline, Set<Integer>> preloadBaselineItemReferences(Map<Baseline, Set<Integer>> baselineItems) {
        Map<Baseline, Set<Integer>> referredItemReferences = new HashMap<Baseline, Set<Integer>>();

	    for (Map.Entry<Baseline, Set<Integer>> currentBaselineReferences: baselineItems.entrySet()) {
        	// preload set of baseline references for all items
            if (baselineReferences == null) {
                baselineReferences = new HashMap<Baseline, Map<Integer,Map<Integer,List<NamedDto>>>>();
            }
            // load baseline map for the baseline
            Map<Integer, Map<Integer, List<NamedDto>>> currentLoadedBaselineEntries = baselineReferences.get(currentBaselineReferences.getKey());
            if (currentLoadedBaselineEntries == null) {
                baselineReferences.put(currentBaselineReferences.getKey(), (currentLoadedBaselineEntries = new HashMap<Integer, Map<Integer,List<NamedDto>>>()));
            }

            // which items need to load baseline references?
        	Set<Integer> missing = new HashSet<Integer>();
        	for (Integer currentItemId: currentBaselineReferences.getValue()) {
        		// Items already cached for this baseline are not queried again.
        		if (!currentLoadedBaselineEntries.containsKey(currentItemId)) {
        			missing.add(currentItemId);
        		}
        	}
            // load
            if (!missing.isEmpty()) {
            	Map<Integer, Map<Integer, List<NamedDto>>> references = TrackerItemDaoImpl.getInstance().getItemBaselineReferences(getUser(), new ArrayList<Integer>(missing), currentBaselineReferences.getKey());

                // collect items referred by the referenced items
                Set<Integer> currentReferredItems = new HashSet<Integer>();
                // The DAO result is iterated without a null check.
                for (Map<Integer, List<NamedDto>> fieldReferences: references.values()) {
                    // collect create item references for the referred items
                    for (List<NamedDto> currentRefs: fieldReferences.values()) {
                        for (NamedDto currentRef: currentRefs) {
                            if (currentRef instanceof TrackerItemDto) {
                                currentReferredItems.add(currentRef.getId());
                            }
                        }
                    }
                }
                // remove already loaded items(may be circular references), we only need items that can be New
                currentReferredItems.removeAll(missing);
                if (!currentReferredItems.isEmpty()) {
                    referredItemReferences.put(currentBaselineReferences.getKey(), currentReferredItems);
                }

            	currentLoadedBaselineEntries.putAll(references);
            	// mark those without references
            	for (Integer currentItemId: missing) {
            		if (!currentLoadedBaselineEntries.containsKey(currentItemId)) {
            			// An empty map marks items that were queried but have no references, so
            			// later lookups do not treat them as unloaded.
            			currentLoadedBaselineEntries.put(currentItemId, new HashMap<Integer, List<NamedDto>>());
            		}
            	}
            }

	    }

	    return referredItemReferences;
	}

	/**
	 * Gets the default value for a Tracker Field
	 *
	 * The data type (e.g TrackerItemDto, String, Integer, etc.) depends on the field type. For example a single-select field
	 * will return a {@link TrackerChoiceOptionDto} or null.
	 *
	 * @see #decodeFieldValue(TrackerLayoutLabelDto, String)
	 *
	 * @param field
	 *
	 * @return
	 */
	public Object getDefaultValue(TrackerLayoutLabelDto field) {
		// Decoding the default value goes through the same rules as any stored value, so an empty
		// default or the text "null" gives null.
		return (field != null ? decodeFieldValue(field, field.getDefaultValue()) : null);
	}

	/**
	 * Decodes a Tracker Field value from a String into a usable object, if possible.
	 *
	 * The data type (e.g TrackerItemDto, String, Integer, etc.) depends on the field type. For example a single-select field
	 * will return a {@link TrackerChoiceOptionDto} or null.
	 *
	 * @see #decodeFieldValue(TrackerLayoutLabelDto, String, boolean)
	 * @see com.oblavel.codebeamer.persistence.dto.TrackerItemDto#getFieldValue(Integer)
	 *
	 * @param field
	 * @param encoded
	 *
	 * @return
	 */
	public Object decodeFieldValue(TrackerLayoutLabelDto field, String encoded) {
		return decodeFieldValue(field, encoded, false);
	}

	/**
	 * Decodes a Tracker Field value from a String into a usable object, if possible.
	 *
	 * The data type (e.g TrackerItemDto, String, Integer, etc.) depends on the field type. For example a single-select field
	 * will return a {@link TrackerChoiceOptionDto} or null.
	 *
	 * if the {@link TrackerLayoutLabelDto} is configured to be single select field, it returns the first choice
	 * option value, otherwise (multi select) it returns the list of decoded values.
	 *
	 * @param field
	 * @param encoded
	 * @param allowMultipleValues whether to silently allow multiple values even if the specified {@link TrackerLayoutLabelDto} is configured to single select field
	 *
	 * @return
	 */
	public Object decodeFieldValue(TrackerLayoutLabelDto field, String encoded, boolean allowMultipleValues) {
		Object value = null;
		// Blank values and the literal text "null" in any case decode to null.
		if (field != null && field.getId() != null && (encoded = StringUtils.trimToNull(encoded)) != null && !"null".equalsIgnoreCase(encoded)) {
			// decode field value
			if (field.isChoiceField() || fieldIsReference(field)) {
				// resolve to multichoice
				List<? extends NamedDto> choices = decodeChoiceValues(field, encoded);
				if (choices != null && choices.size() > 0) {
					// Single-select foreign key fields yield only the first option unless
					// allowMultipleValues is set; every other choice field yields the whole list.
					if (field.isForeignKey() && !allowMultipleValues) {
						value = choices.get(0);
					} else {
						value = choices;
					}
				}
			} else {
				// resolve to basic field decoding
				try {
					value = TrackerLayoutLabelDto.decodeString(getUser(), encoded, field.getInputType());
				} catch (Throwable ex) {
					logger.warn("Could not decode field " + field + " value '" + encoded + "'", ex);
				}
			}
		}
		return value;
	}

	/**
	 * Decodes tracker field choice or reference values from a String into a {@link List} of usable objects, if possible.
	 *
	 * <br/><b>NOTE</b>: table cells are resolved via {@link #getTrackerLayout(Integer)}, therefore
	 *   the layout of <b>this</b> handler must always be set!
	 *
	 * @see #decodeChoiceValues(TrackerLayoutLabelDto, String, LocalString)
	 *
	 * @param field
	 * @param encoded
	 */
	public List<? extends NamedDto> decodeChoiceValues(TrackerLayoutLabelDto field, String encoded) {
		return decodeChoiceValues(field, encoded, null);
	}

	/**
	 * Decodes tracker field choice or reference values from a String into a {@link List} of usable objects, if possible.
	 *
	 * <br/><b>NOTE</b>: table cells are resolved via {@link #getTrackerLayout(Integer)}, therefore
	 *   the layout of <b>this</b> handler must always be set!
	 *
	 * @param field
	 * @param encoded set of IDs or names divided by ',' or ';'
	 * @param filter if not null, then only those values are returned whose name contains or whose id equals the filter string (case-insensitive)
	 */
	public List<? extends NamedDto> decodeChoiceValues(TrackerLayoutLabelDto field, String encoded, LocalString filter) {
		List<NamedDto> result = null;
	    if (field != null && field.isTableCell() && field.getTracker() != null) {
	        // important to set the subtype of the field to the table-cell column, so we find the options correctly
	        field = getTrackerLayout(field.getTracker().getId()).getField(TrackerLayoutLabelDto.getTableColumnId(field.getId()));
	    }
		if (field != null && field.getId() != null && (field.isChoiceField() || fieldIsReference(field) || field.isTableColumn()) && (encoded = StringUtils.trimToNull(encoded)) != null && !"null".equalsIgnoreCase(encoded)) {
			result = new ArrayList<NamedDto>(4);
			// Both ',' and ';' separate values, and blank tokens are skipped.
			StringTokenizer parser = new StringTokenizer(encoded, ",;");
			String token;
			NamedDto option;
			while (parser.hasMoreTokens()) {
				if ((token = StringUtils.trimToNull(parser.nextToken())) != null) {
					if (fieldIsReference(field)) {
						// Reference fields resolve each token as a referable object; other fields
						// resolve it as a choice option of the field.
						option = resolveFieldValue(field.getId(), token);
						if (option != null) {
							result.add(option);
						} else {
							// Unresolvable tokens are logged and dropped, so the result can be
							// shorter than the number of tokens.
							logger.warn("Could not resolve field " + field + " value '" + token + "' to a ReferableDto");
						}
					} else {
						option = resolveFieldChoiceOption(field, token);
						if (option != null) {
							result.add(option);
						} else {
							logger.warn("Could not resolve field " + field + " value '" + token + "' to a choice option");
						}
					}
				}
			}
		}

		// filter result by the filter string
		if (result != null && filter != null && StringUtils.isNotBlank(filter.toString())) {
		    Iterator<? extends NamedDto> it = result.iterator();
		    while (it.hasNext()) {
                NamedDto item = it.next();
                // An entry is kept if its name contains the filter or its id equals it, both
                // ignoring case.
                if (!StringUtils.containsIgnoreCase(item.getName(), filter.toString()) && !StringUtils.equalsIgnoreCase(item.getId().toString(), filter.toString())) {
                    it.remove();
                }
            }
		}
		return result;
	}

}
