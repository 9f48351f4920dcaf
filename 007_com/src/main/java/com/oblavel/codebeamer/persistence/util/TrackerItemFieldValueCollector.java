/*
 * Gathers, for each tracker item passed to add, the values to store for its fields. Plain values
 * (non-blank custom field strings and choices that are not ReferableDto) go into one flat
 * field-value list. Referable choices become EntityReferenceDto entries, numbered per field. add
 * loads the tracker's basic layout through the handler and writes computed field values onto the
 * item. It then walks the built-in choice fields, the custom choice lists, the reference columns
 * of table fields and the custom field strings. Results build up across calls in instance state
 * and are never reset, so callers add every item first and read the getters afterwards.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A utility class for collecting tracker items field values such as constant values,
 * various kinds of reference field.
 */
public class TrackerItemFieldValueCollector {
	public final static Logger logger = Logger.getLogger(TrackerItemFieldValueCollector.class);

    /** The tracker item basic field handler */
    private TrackerItemFieldHandler handler;
	
	/** collected fields (constant value) */
	private List<IdentifiableFieldValueDto> fieldValues;

	/** collected item choice and reference fields */
	private List<EntityReferenceDto<TrackerItemDto, ?>> references;
	
	/**
	 * Keyed by object identity rather than equals, so each EntityReferenceDto built from a
	 * TrackerItemReferenceWrapperDto choice maps back to exactly the wrapper it came from; other
	 * references never enter this map.
	 */
	private Map<EntityReferenceDto, TrackerItemReferenceWrapperDto> referenceToAssociationMap = new IdentityHashMap<EntityReferenceDto, TrackerItemReferenceWrapperDto>();

	/**
	 * Per item, maps a table cell id (from getTableCellId) to the wrapper references found in that
	 * cell; only filled by collectChoiceColumns.
	 */
	private Map<TrackerItemDto, Map<Integer, List<TrackerItemReferenceWrapperDto>>> customFieldReferences = new HashMap<TrackerItemDto, Map<Integer,List<TrackerItemReferenceWrapperDto>>>();

    /**
     * Per item, maps custom field id to the value collected for it; if the same id is collected
     * again for that item, the later value replaces the earlier one here, while fieldValues keeps
     * both.
     */
    private Map<TrackerItemDto, Map<Integer, IdentifiableFieldValueDto>> customFieldValues = new HashMap<TrackerItemDto, Map<Integer,IdentifiableFieldValueDto>>();

	/**
	 * Uses the handler from getInstance() with no user; the next constructor passes a user to
	 * getInstance instead.
	 */
	public TrackerItemFieldValueCollector() {
	    this(TrackerItemFieldHandler.getInstance());
	}

	public TrackerItemFieldValueCollector(UserDto user) {
	    this(TrackerItemFieldHandler.getInstance(user));
	}

    /**
	 * Constructs a new instance of the tracker item collector.
	 */
	public TrackerItemFieldValueCollector(TrackerItemFieldHandler handler) {
		this.handler = handler;
	}

	/**
	 * Adds an item and collects its field values.
	 * 
	 * Aggregated values can be obtained by {@link #getFieldValues()} and
	 * {@link #getReferences()}.
	 * 
	 * @param item tracker item to add and collect references/field values from
	 */
	public TrackerItemFieldValueCollector add(TrackerItemDto item) {
		// Items without an id, tracker or tracker id are skipped silently, and the collector is
		// returned unchanged.
		if (item != null && item.getId() != null && item.getTracker() != null && item.getTracker().getId() != null) {
			ReferenceDto<TrackerItemDto> itemRef = new ReferenceDto<TrackerItemDto>(item);

			// The layout is used twice: its formula fields are evaluated first, and its table
			// fields are scanned later for reference columns.
			TrackerLayoutDto layout = handler.getBasicLayout(item.getTracker().getId());

			// compute/promote all calculated fields to their primitive values
			prepareComputedFields(item, layout);

			// Each call numbers its references from 0, because the ordinal counter is local to
			// collectItemChoices, so ordinals are per field, not per item.
			collectItemChoices(itemRef, item.getAssignedTo(), TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
			collectItemChoices(itemRef, item.getSupervisors(), TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
			collectItemChoices(itemRef, item.getMilestones(), TrackerItemFieldHandler.MILESTONES_LABEL_ID);
			collectItemChoices(itemRef, item.getPlatforms(), TrackerItemFieldHandler.PLATFORM_LABEL_ID);
			collectItemChoices(itemRef, item.getSubjects(), TrackerItemFieldHandler.SUBJECT_LABEL_ID);
			collectItemChoices(itemRef, item.getTeams(), TrackerItemFieldHandler.TEAM_LABEL_ID);
			collectItemChoices(itemRef, item.getCategories(), TrackerItemFieldHandler.CATEGORY_LABEL_ID);
			collectItemChoices(itemRef, item.getResolutions(), TrackerItemFieldHandler.RESOLUTION_LABEL_ID);
			collectItemChoices(itemRef, item.getSeverities(), TrackerItemFieldHandler.SEVERITY_LABEL_ID);
			collectItemChoices(itemRef, item.getVersions(), TrackerItemFieldHandler.VERSION_LABEL_ID);
			collectItemChoices(itemRef, item.getAttachments(), TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID);
			// Single-valued fields are wrapped in a one-element list; if the getter returns null,
			// the list holds just null, which collectItemChoices skips.
			collectItemChoices(itemRef, Collections.singletonList(item.getReleaseMethod()), TrackerItemFieldHandler.RELEASE_METHOD_LABEL_ID);
			collectItemChoices(itemRef, Collections.singletonList(item.getBranchOriginalItem()), TrackerItemFieldHandler.BRANCH_ORIGINAL_ITEM_LABEL_ID);
			collectItemChoices(itemRef, Collections.singletonList(item.getBranchMasterItem()), TrackerItemFieldHandler.BRANCH_MASTER_ITEM_LABEL_ID);
			collectItemChoices(itemRef, item.getBranchMergeChain(), TrackerItemFieldHandler.BRANCH_MERGE_CHAIN_LABEL_ID);
			collectItemChoices(itemRef, item.getMergeInformation(), TrackerItemFieldHandler.MERGE_INFORMATION_LABEL_ID);

			// Custom choice lists are keyed by choice index and mapped to field ids inside
			// collectCustomChoices.
			collectCustomChoices(itemRef, item.getChoiceLists());

			// Table reference columns are collected after the plain choice fields and feed the
			// same references list.
			collectChoiceColumns(itemRef, layout.getFields());
			
			// Custom strings are collected last, after prepareComputedFields has written its
			// results onto the item, so they see any values that step set.
			collectCustomFields(item, item.getCustomFields(), item.getCustomFieldReferences());
		}
		// Returns this so calls can be chained, e.g. new
		// TrackerItemFieldValueCollector().add(a).add(b).
		return this;
	}

	/**
	 * Stays null until the first plain value is collected, so callers must handle null as well as
	 * an empty list.
	 */
	public List<IdentifiableFieldValueDto> getFieldValues() {
		return fieldValues;
	}

	/**
	 * Null until the first valid referable choice is found; entries keep the order in which fields
	 * were walked in add.
	 */
	public List<EntityReferenceDto<TrackerItemDto, ?>> getReferences() {
		return references;
	}

	/**
	 * For every layout field with a compiled formula except field id 80, evaluates the formula
	 * against the item and writes the result back with setValue.
	 */
	private void prepareComputedFields(TrackerItemDto item, TrackerLayoutDto layout) {
		for (TrackerLayoutLabelDto field : layout.getFields()) {
			// skip ordinary fields and field 80
			if (field.getCompiledFormula() != null && field.getId().intValue() != 80) {
				// Any Throwable from evaluating or writing is swallowed, so a failing formula
				// leaves that field as it was and the loop goes on with the rest.
				try {
					// calculate
					Object value = field.getValue(item);
					
					// promote to toplevel
					field.setValue(item, value);
				} catch (Throwable e) {
					// ignore
				}
			}
		}
	}

	private void collectCustomFields(TrackerItemDto item, Map<Integer, String> customField, Map<Integer, List<TrackerItemReferenceWrapperDto>> lCustomFieldReferences) {
		// A null or empty map adds nothing.
		if (customField != null && customField.size() > 0) {
			for (Map.Entry<Integer, String> entry : customField.entrySet()) {
				Integer fldIdx = entry.getKey();
				String fldVal = entry.getValue();
				// Null keys and blank values (null, "" or only spaces) are skipped, so empty
				// custom fields produce no field value.
				if (fldIdx != null && StringUtils.isNotBlank(fldVal)) {
					// The map key is a custom field index, which must first be turned into a field
					// id; a result of 0 or less is skipped.
					int fldId = TrackerLayoutLabelDto.getCustomFieldId(fldIdx);
					if (fldId > 0) {
						IdentifiableFieldValueDto fieldValue = new IdentifiableFieldValueDto(item, fldId, fldVal, null);
						if (fieldValues == null) {
							fieldValues = new ArrayList<IdentifiableFieldValueDto>();
						}
						fieldValues.add(fieldValue);
						
						Map<Integer, IdentifiableFieldValueDto> itemValues = customFieldValues.get(item);
						if (itemValues == null) {
						    itemValues = new HashMap<Integer, IdentifiableFieldValueDto>();
						    customFieldValues.put(item, itemValues);
						}
						itemValues.put(fldId, fieldValue);
					}
				}
			}
		}
	}

	/**
	 * Turns each custom choice list index into its field id and sends non-empty lists through
	 * collectItemChoices under that id.
	 */
	private void collectCustomChoices(ReferenceDto<TrackerItemDto> item, Map<Integer, List<? extends NamedDto>> choiceLists) {
		if (choiceLists != null && choiceLists.size() > 0) {
			for (Map.Entry<Integer, List<? extends NamedDto>> entry : choiceLists.entrySet()) {
				Integer index = entry.getKey();
				List<? extends IdentifiableDto> choices = entry.getValue();
				
				if (index != null && choices != null && choices.size() > 0) {
					// -1 means the index has no choice field, and such lists are dropped.
					int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(index);
					if (fieldId != -1) {
						collectItemChoices(item, choices, fieldId);
					}
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
    private void collectItemChoices(ReferenceDto<TrackerItemDto> item, Collection<? extends IdentifiableDto> choices, Integer fieldId) {
		if (choices != null && choices.size() > 0) {
			int ordinal = 0;
			
			for (IdentifiableDto choice: choices) {
				if (choice != null && choice.getId() != null) {
					if (choice instanceof ReferableDto) {
						// The target points at the choice with a null version; for wrapper choices
						// the version is set below from the reference data.
						VersionReferenceDto<?> target = new VersionReferenceDto<ReferableDto>(ReferenceDto.of((ReferableDto)choice), null);
						// A target without a type id is logged and skipped, and it uses no
						// ordinal.
						if (target.getTypeId() != null) {
							EntityReferenceDto<TrackerItemDto, ReferableDto> reference = null;

							if (references == null) {
								references = new ArrayList<EntityReferenceDto<TrackerItemDto, ?>>();
							}
							if (choice instanceof TrackerItemReferenceWrapperDto) {
								// Wrapper choices carry association data: the association id
								// builds the reference, the revision sets both the target version
								// and the reference version, and the association artifact becomes
								// the reference's dto.
								reference = new EntityReferenceDto<TrackerItemDto, ReferableDto>(((TrackerItemReferenceWrapperDto) choice).getReferenceDataDto().getAssocId() , item, fieldId, target);
								reference.getTo().setVersion(((TrackerItemReferenceWrapperDto) choice).getReferenceDataDto().getRevision());
								reference.getReference().setDto(((TrackerItemReferenceWrapperDto) choice).getReferenceDataDto().getAssociationArtifact());
								reference.getReference().setVersion(((TrackerItemReferenceWrapperDto) choice).getReferenceDataDto().getRevision());
								// Stores the wrapper under this exact reference instance, for
								// lookup through getReferenceToAssociationMap.
								referenceToAssociationMap.put(reference, ((TrackerItemReferenceWrapperDto) choice));
							} else {
								// A bare TrackerItemDto choice is logged and a RuntimeException is
								// thrown; this ends add partway through, and values already
								// collected stay in the collector.
								if (choice instanceof TrackerItemDto) {
								    logger.error("This is a legacy reference! " + item.getId() + "<-->" + choice.getId());
								    throw new RuntimeException("This is a legacy reference! " + item.getId() + "<-->" + choice.getId());
								}
								reference = new EntityReferenceDto<TrackerItemDto, ReferableDto>(item, fieldId, target);
							}
							reference.setOrdinal(ordinal++);
							references.add(reference);
						} else {
							// object without typeId
							logger.warn("Skipping invalid " + item.getInterwikiLink() + ", field = " + fieldId + " value: " + choice);
						}
					} else {
						// Non-referable choices are stored as plain values holding the choice id,
						// without an ordinal.
						IdentifiableFieldValueDto choiceValue = new IdentifiableFieldValueDto(item, fieldId, choice.getId(), null);
						if (fieldValues == null) {
							fieldValues = new ArrayList<IdentifiableFieldValueDto>();
						}
						fieldValues.add(choiceValue);
					}
				}
			}
		}
	}
	
	/*
	 * Collects the reference values of the reference columns in table fields.
	 */
	private void collectChoiceColumns(ReferenceDto<TrackerItemDto> item, List<TrackerLayoutLabelDto> fields) {
	    // The entity cache is obtained from the item's modifier before the field checks, and it is
	    // used to resolve decoded item references.
	    EntityCache cache = EntityCache.getInstance(item.getDto().getModifier());
		if (fields != null && fields.size() > 0) {
			for (TrackerLayoutLabelDto field: fields) {
				// Only table fields are scanned, and within them only the columns that
				// fieldIsReference accepts.
				if (field != null && field.isTable()) {
					List<TrackerLayoutLabelDto> columns = field.getTableColumns();
					if (columns != null && columns.size() > 0) {
						for (TrackerLayoutLabelDto column: columns) {
							if (TrackerItemFieldHandler.fieldIsReference(column)) {
								// A reference column's value is read as a list of strings, one per
								// table row.
								List<String> columnValues = (List<String>)column.getValue(item.getDto());
								if (columnValues != null && columnValues.size() > 0) {
									Collection<IdentifiableDto> refValues = new ArrayList<IdentifiableDto>();
									
									int rowIndex = 0;
									for (String columnValue: columnValues) {
									    // Cell id built from the table index, the current row and
									    // the column index; it keys customFieldReferences for this
									    // cell.
									    int fieldIdx = TrackerLayoutLabelDto.getTableCellId(column.getTableIndex(), rowIndex, column.getTableColumnIndex());
									    // If the item already holds wrapper references for this
									    // cell's custom field index, they are used as they are and
									    // the cell string is not decoded.
									    List<TrackerItemReferenceWrapperDto> currentFieldReferences = item.getDto().getCustomFieldReference(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(column.getTableIndex(), rowIndex, column.getTableColumnIndex())));
									    
									    if (currentFieldReferences != null) {
									        for (TrackerItemReferenceWrapperDto currentFieldReference: currentFieldReferences) {
						                        refValues.add(currentFieldReference);
	                                            // Each wrapper is recorded per item and per cell id,
	                                            // in addition to being added to refValues.
	                                            Map<Integer, List<TrackerItemReferenceWrapperDto>> trackerItemCustomFieldReferences = customFieldReferences.get(item.getDto());
	                                            if (trackerItemCustomFieldReferences == null) {
	                                                trackerItemCustomFieldReferences = new HashMap<Integer, List<TrackerItemReferenceWrapperDto>>();
	                                                customFieldReferences.put(item.getDto(), trackerItemCustomFieldReferences);
	                                            }
	                                            List<TrackerItemReferenceWrapperDto> fieldReferences = trackerItemCustomFieldReferences.get(fieldIdx);
	                                            if (fieldReferences == null) {
	                                                fieldReferences = new ArrayList<TrackerItemReferenceWrapperDto>();
	                                                trackerItemCustomFieldReferences.put(fieldIdx, fieldReferences);
	                                            }
	                                            fieldReferences.add(currentFieldReference);
									        }
									    } else {
									        // Otherwise the cell string is decoded into
									        // references; null means nothing usable, and the row
									        // only advances rowIndex.
									        List<ReferenceDto<?>> decodedReferences = TrackerItemFieldHandler.decodeFieldReferences(column.getId(), columnValue);
    										if (decodedReferences != null) {
    											for (ReferenceDto<?> decodedReference: decodedReferences) {
    			                                    IdentifiableDto currentDecodedRef = null;
    			                                    // Association references become wrappers around the
    			                                    // cached item. The association artifact is loaded at
    			                                    // the association's version, the revision is the
    			                                    // item version, and the referrer is the current
    			                                    // item's id.
    			                                    if (decodedReference instanceof AssociationVersionReferenceDto) {
    			                                        AssociationVersionReferenceDto assocRef = (AssociationVersionReferenceDto) decodedReference;
    			                                        TrackerItemReferenceWrapperDto wrapperDto = new TrackerItemReferenceWrapperDto(cache.getTrackerItem(decodedReference.getId()));
    			                                        ArtifactRevision<ArtifactDto> assocArtifact = (ArtifactRevision) ArtifactDaoImpl.getInstance().findRevision(assocRef.getAssociationId(), assocRef.getAssociationVersion());
    			                                        wrapperDto.getReferenceDataDto().setAssociactionArtifact(assocArtifact.getDto());
    			                                        wrapperDto.getReferenceDataDto().setAssocId(assocRef.getAssociationId());
    			                                        wrapperDto.getReferenceDataDto().setRevision(assocRef.getItemVersion());
    			                                        wrapperDto.getReferenceDataDto().setReferrerItemId(item.getId());
    			                                        currentDecodedRef = wrapperDto;
    			                                    } else if (decodedReference.getTypeId().intValue() == 9) {
    			                                        TrackerItemDto referredItem = cache.getTrackerItem(decodedReference.getId());
    			                                        if (referredItem != null) {
        			                                        TrackerItemReferenceWrapperDto wrapperDto = new TrackerItemReferenceWrapperDto(referredItem);
        			                                        // Only versioned references pass a revision to the
        			                                        // wrapper; otherwise the wrapper's revision is left
        			                                        // as constructed.
        			                                        if (decodedReference instanceof VersionReferenceDto) {
        			                                            wrapperDto.getReferenceDataDto().setRevision(((VersionReferenceDto<?>)decodedReference).getVersion());
        			                                        }
        			                                        currentDecodedRef = wrapperDto;
    			                                        } else {
    			                                            logger.warn("Invalid reference: " + item.getId() + " -> " + decodedReference.toString());
    			                                        }
    			                                    } else {
    			                                        // Any other decoded reference is passed on unchanged
    			                                        // and is not recorded in customFieldReferences.
    			                                        currentDecodedRef = decodedReference;
    			                                    }
    			                                    if (currentDecodedRef != null) {
    			                                        refValues.add(currentDecodedRef);
        			                                    // Only wrappers are recorded per cell, the same way
        			                                    // as already-held references above.
        			                                    if (currentDecodedRef instanceof TrackerItemReferenceWrapperDto) {
        			                                        Map<Integer, List<TrackerItemReferenceWrapperDto>> trackerItemCustomFieldReferences = customFieldReferences.get(item.getDto());
        			                                        if (trackerItemCustomFieldReferences == null) {
        			                                            trackerItemCustomFieldReferences = new HashMap<Integer, List<TrackerItemReferenceWrapperDto>>();
        			                                            customFieldReferences.put(item.getDto(), trackerItemCustomFieldReferences);
        			                                        }
        			                                        List<TrackerItemReferenceWrapperDto> fieldReferences = trackerItemCustomFieldReferences.get(fieldIdx);
        			                                        if (fieldReferences == null) {
        			                                            fieldReferences = new ArrayList<TrackerItemReferenceWrapperDto>();
        			                                            trackerItemCustomFieldReferences.put(fieldIdx, fieldReferences);
        			                                        }
        			                                        fieldReferences.add((TrackerItemReferenceWrapperDto)currentDecodedRef);
        			                                    }
    			                                    }
    			                                }
    										}
									    }
    									// rowIndex advances for every row, including empty or
    									// undecodable ones, so cell ids stay aligned with the
    									// table rows.
    									rowIndex++;
									}
									
									// All cells of the column are collected under the column id
									// with one ordinal sequence across rows: two references in row
									// 0 and one in row 1 get ordinals 0, 1 and 2.
									collectItemChoices(item, refValues, column.getId());
								}
							}
						}
					}
				}
			}
		}
	}

    /**
     * Returns the live map, not a copy, so later add calls keep changing what callers hold.
     */
    public Map<EntityReferenceDto, TrackerItemReferenceWrapperDto> getReferenceToAssociationMap() {
        return referenceToAssociationMap;
    }

    /**
     * Returns the live per-item map of custom field values collected by collectCustomFields.
     */
    public Map<TrackerItemDto, Map<Integer, IdentifiableFieldValueDto>> getCustomFieldValues() {
        return customFieldValues;
    }

    /**
     * Returns the live per-item, per-cell map of wrapper references from table reference columns.
     */
    public Map<TrackerItemDto, Map<Integer, List<TrackerItemReferenceWrapperDto>>> getCustomFieldReferences() {
        return customFieldReferences;
    }
}
