/*
 * Extends the tracker report query so that one report can cover several trackers, mapping their
 * fields onto the base tracker's fields. When the report is merged, getItems builds Criteria from
 * the filter columns, and the overridden field, reference and choice criterion methods turn
 * per-tracker values into "(TASK.type_id IN (...) AND expr)" disjunctions, with tracker lists
 * resolved by getTrackerIdInList. Fetched items then go through processColumns, which copies each
 * foreign tracker's matching field values into clones laid out like the base fields.
 * getMergedField caches per-tracker field mappings in the mappings field, and getItemHistory keeps
 * only the requested tracker and field history entries and relabels foreign ones. When the report
 * is not merged, each override defers to the superclass.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class for supporting merged reports
 */
public class MergedTrackerReportQuery extends TrackerReportQuery {

	private static final Logger log = Logger.getLogger(MergedTrackerReportQuery.class);

	/**
	 * Cache keyed by tracker id; each value maps a base field id to the matching field in that
	 * tracker's basic layout, which may be null. It is created lazily by getMergedField and is not
	 * cleared here.
	 */
	private Map<Integer, Map<Integer, TrackerLayoutLabelDto>> mappings;

	public String setMappedProperty(TrackerLayoutLabelDto label) {
		return label.getProperty();
	}

	/**
	 * Gets the tracker items which match to the filters
	 */
	@Override
	public List<TrackerItemDto> getItems() {
		// The result is cached in trackerItems, so the query runs only on the first call until
		// trackerItems is reset.
		if (trackerItems == null) {
			if ( getReport().isMerged() ) {
				getFields();
				Criteria criteria = new Criteria();
				// Only trackers that trackerManager returns for the current user end up in
				// trackerFilter.
				List<TrackerDto> trackers = trackerManager.findById(getUser(), getTrackerIds());
				List<Integer> trackerFilter = PersistenceUtils.grabIds(trackers);
				List<ReportColumn> cols = getFilterColumns();
				if (cols != null && !cols.isEmpty()) {
					for (ReportColumn rc : cols ) {
						// Tracker type and tracker id columns are skipped because the tracker
						// restriction comes from trackerFilter, which is passed to
						// fetchAndSortItems.
						if (!"TASK.type_id".equals(rc.getName()) && !"TRACKER.id".equals(rc.getName())) {
							addCriteria( criteria, rc );
						}
					}
				}

				// Extra WHERE text is added as one more criterion, exactly as given.
				String extra_where = getExtraWhere();
				if (extra_where != null) {
					criteria.add(new Criterion( extra_where ));
				}

				// Items are remapped after fetching and sorting, and the page, if any, receives
				// the same processed list.
				trackerItems = processColumns( fetchAndSortItems( trackerFilter,  criteria ));
				if (page != null) {
					page.setList( trackerItems );
				}
			} else {
				trackerItems = super.getItems();
			}
		}
		return trackerItems;
	}

	/**
	 * Parses a comma-separated list of tracker ids and returns only the ids trackerManager
	 * resolves for the user, for use inside an IN list. Blank or non-integer tokens are dropped
	 * silently, and the TreeSet removes duplicates. For example, "3, x, 5,3" becomes {3,5} and
	 * then "3, 5" if both are found. If none are found the result is "0", and null input is
	 * returned as null.
	 */
	protected String getTrackerIdInList(String csvs) {
		String result = csvs;
		if ( csvs != null ) {
			Set<Integer> trackerIds = new TreeSet<Integer>();
			StringTokenizer parser = new StringTokenizer(csvs, ",");
			while ( parser.hasMoreElements() ) {
				String csv = StringUtils.trimToNull(parser.nextToken());
				if ( csv != null ) {
					try {
						trackerIds.add(Integer.valueOf(csv));
					} catch (NumberFormatException ex) {
					}
				}
			}
			List<TrackerDto> trackers = trackerManager.findById(getUser(), trackerIds);
			if ( trackers != null && trackers.size() > 0 ) {
				if ( trackers.size() == 1 ) {
					result = trackers.get(0).getId().toString();
				} else {
					// Capacity assumes about 12 characters per id and separator.
					StringBuilder buf = new StringBuilder(trackers.size()*12);
					Iterator<TrackerDto> it = trackers.iterator();
					while ( it.hasNext() ) {
						buf.append(it.next().getId());
						if ( it.hasNext() ) {
							buf.append(", ");
						}
					}
					result = buf.toString();
				}
			} else {
				result = "0";
			}
		}
		return result;
	}

	@Override
	protected void addFieldCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {
		// In merged form, inValues holds [operator, value, fieldDef...], where each fieldDef is
		// "fieldId:trackerCsv". With two or fewer entries there is no fieldDef, so the superclass
		// handles it. For example, ["=","7","12:3,5","20:8"] yields one term for field 12 limited
		// to trackers 3 and 5, and one for field 20 limited to tracker 8.
		if ( !getReport().isMerged() || rc == null || rc.getInValues() == null
				|| rc.getInValues().size() <= 2 || label == null ) {
			super.addFieldCriterion(criteria, rc, label);
		} else {
			String cmpOp = TrackerItemFieldCriterion.getOperator(rc.getInValues().get(0), rc.isNot());
			String cmpVal = rc.getInValues().get(1);
			List<Criterion> criterions = new ArrayList<Criterion>(rc.getInValues().size()-2);
			// The label is cloned so that setting the id for each fieldDef does not change the
			// caller's label.
			label = label.clone();
			for (String fieldDef : rc.getInValues().subList(2, rc.getInValues().size())) {
				StringBuilder buf = new StringBuilder(256);
				buf.append("(").append("TASK.type_id").append(" IN (")
					.append(getTrackerIdInList(StringUtils.substringAfter(fieldDef, ":")))
					.append(") AND ");
				// A non-integer field id throws NumberFormatException out of this method.
				label.setId(Integer.valueOf(StringUtils.substringBefore(fieldDef, ":")));
				buf.append(new TrackerItemFieldCriterion(label, cmpOp, cmpVal).getExpression());
				buf.append(")");
				criterions.add(new Criterion(buf.toString()));
			}
			criteria.addDisjunction(criterions);
		}
	}

	@Override
	protected void addReferenceCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {
		// inValues mixes plain reference values with "fieldId:trackerCsv" entries. The latest
		// plain value is remembered in references and applied to each later tracker entry, so
		// order matters: a tracker entry that comes before any plain value gets null references.
		if ( !getReport().isMerged() || rc == null || rc.getInValues() == null
				|| rc.getInValues().size() <= 1 || label == null
				|| !TrackerItemFieldHandler.fieldIsReference(label)) {
			super.addReferenceCriterion(criteria, rc, label);
		} else {
			List<Criterion> criterions = new ArrayList<Criterion>(rc.getInValues().size());
			String references = null;
			label = label.clone();
			for ( String value : rc.getInValues() ) {
				if ( StringUtils.contains(value, ':') ) {
					label.setId(Integer.valueOf(StringUtils.substringBefore(value, ":")));
					TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(getUser(), rc.isNot());
					// For versions older than CB_6_2, old role ids are translated through the role
					// DAO's replacement map.
					if ( getVersion().compareTo(CB_6_2)  < 0 ) {
						criterion.setRoleReplacementMap(RoleDaoImpl.getInstance().getOldToNewRoleIdMap());
					}
					criterion.addLabelReferenceValues( label, references, "null");
					if ( !criterion.isEmpty()) {
						StringBuilder buf = new StringBuilder(256);
						buf.append("(").append("TASK.type_id").append(" IN (")
							.append(getTrackerIdInList(StringUtils.substringAfter(value, ":")))
							.append(") AND ");
						buf.append(criterion.getExpression());
						buf.append(")");
						criterions.add(new Criterion(buf.toString()));
					}
				} else {
					references = value;
				}
			}
			// If no tracker entry produced a non-empty criterion, the superclass handles the
			// column with the cloned label.
			if ( criterions.size() > 0 ) {
				criteria.addDisjunction(criterions);
			} else {
				super.addReferenceCriterion(criteria, rc, label);
			}
		}
	}

	@Override
	protected void addChoiceCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {
		// A value containing '_' or '-' is read as underscore-separated
		// "trackerId-columnNo-choiceValue" triples, and any other value applies to the base
		// tracker's label. For example, "3-2-5_8-2-7" adds choice "5" for tracker 3 and "7" for
		// tracker 8, both on field getFieldId(2).
		if ( !getReport().isMerged() || rc == null || rc.getInValues() == null
				|| label == null || !label.isChoiceField() ) {
			super.addChoiceCriterion(criteria, rc, label);
		} else {
			TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(rc.isNot());
			for ( String value : rc.getInValues() ) {
				if ( value != null && ( value.indexOf("_") != -1 || value.indexOf("-") != -1 )) {
					String[] values = value.split("_");
					for (int i = 0; i < values.length; i++) {
						String[] parts = values[i].split("-");
						// Pieces without exactly three parts are ignored, as are trackers that are
						// not found; a non-numeric id throws NumberFormatException.
						if (parts.length == 3) {
							TrackerDto tracker = trackerManager.findById(getUser(), Integer.valueOf(parts[0]));
							if (tracker != null) {
								Integer fieldId = TrackerReportColumn.getFieldId(Integer.parseInt(parts[1]));
								criterion.addMergedChoiceValue(tracker.getId(), fieldId, parts[2]);
							}
						}
					}
				} else {
					criterion.addMergedChoiceValue(getTracker().getId(), label.getId(), value);
				}
			}
			// An empty criterion is not added, so no filter applies for this column.
			if ( !criterion.isEmpty() ) {
				criteria.add(criterion);
			}
		}
	}

	@Override
	public TrackerLayoutLabelDto getMergedField(TrackerDto tracker, TrackerLayoutLabelDto field) {
		// The field is returned unchanged when the report is not merged, when either argument is
		// null, or when the tracker is the base tracker. Otherwise, a map from each base field id
		// to the tracker's matching field is built once per tracker. The input field is returned
		// when no match exists or when its id is not among getFields.
		if ( !getReport().isMerged() || tracker == null
				|| field == null || IdentifiableDto.equals(getTracker(), tracker) ) {
			return field;
		}
		Map<Integer, TrackerLayoutLabelDto> mapping = null;
		// On the first call mapping stays null, which forces the map to be built.
		if ( mappings == null ) {
			mappings = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>();
		} else {
			mapping = mappings.get(tracker.getId());
		}
		if ( mapping == null ) {
			mappings.put(tracker.getId(), mapping = new HashMap<Integer, TrackerLayoutLabelDto>());
			TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
			for ( TrackerLayoutLabelDto column : getFields() ) {
				mapping.put(column.getId(), layout.getMatchingField(column));
			}
		}
		TrackerLayoutLabelDto mergedField = mapping.get(field.getId());
		return mergedField != null ? mergedField : field;
	}

	/**
	 * Processes the merged column data fetched from the DB.
	 *
	 * @param items
	 * @return the processed items
	 */
	private List<TrackerItemDto> processColumns(List<TrackerItemDto> items) {
		// Items from the base tracker pass through unchanged. For each other tracker, a list
		// aligned index by index with fields holds the matching source field, or null when the
		// field ids are equal. For example, with fields [A,B] and a layout matching A to A and B
		// to C, the list is [null, C], so C's value on the item is written into B on a clone.
		if (items == null || items.isEmpty()) {
			return items;
		}
		TrackerDto base = getTracker();
		List<TrackerLayoutLabelDto> fields = getFields();
		List<TrackerItemDto> processed = new ArrayList<TrackerItemDto>(items.size());

		Map<Integer, List<TrackerLayoutLabelDto>> fieldMappings = new HashMap<Integer, List<TrackerLayoutLabelDto>>();
		for (TrackerItemDto item : items) {
			TrackerDto tracker = item.getTracker();
			if ( IdentifiableDto.equals(base, tracker)) {
				processed.add(item);
				continue;
			}
			TrackerItemDto clone = null;
			List<TrackerLayoutLabelDto> mapping = fieldMappings .get(tracker.getId());
			if ( mapping == null ) {
				TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
				// fieldMappings is local to this call, unlike the mappings field.
				fieldMappings .put(tracker.getId(), mapping = new ArrayList<TrackerLayoutLabelDto>(fields.size()));
				for ( TrackerLayoutLabelDto field : fields ) {
					TrackerLayoutLabelDto source = layout.getMatchingField(field);
					if ( IdentifiableDto.equals(field, source) ) {
						source = null; // identical fields don't need to be copied
					}
					mapping.add(source);
				}
			}
			for (ListIterator<TrackerLayoutLabelDto> mit = mapping.listIterator(); mit.hasNext(); ) {
				TrackerLayoutLabelDto source = mit.next();
				if ( source != null ) {
					// previousIndex is the index of the element just returned, which aligns the
					// source with its base target.
					TrackerLayoutLabelDto target = fields.get(mit.previousIndex());
					try {
						Object value = source.getValue(item);
						if ( clone == null ) {
							// The item is cloned lazily at the first copy, so items needing no
							// copy keep their original instance and the original is never written
							// to.
							clone = item.clone();
						}
						target.setValue(clone,  value);
					} catch (Throwable ex) {
						// A failing field is logged and skipped, and the clone keeps the values
						// already copied.
						log.warn("Cannot merge '" + source + "' value to target field '" + target + "': " + ex);
					}
				}
			}
			processed.add(clone != null ? clone : item);
		}
		return processed;
	}

	/**
	 * Processes a MAP of history entries when report query.
	 *
	 * @param history
	 */
	protected void processHistory(Map<Integer, List<TrackerItemHistoryEntryDto>> history) {
		// nothing to do
	}


	/**
	 * Get the tracker item history for the fields in the columns
	 * for each tracker item from the filtered tracker items.
	 *
	 * @return Map(item_id, List(TrackerItemRevisionDto))
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<Integer, List<TrackerItemRevisionDto>> getItemHistory() {
		// Each history column's inValues are "trackerId-fieldId" strings, and fieldNo is the
		// column's label id. filter maps a tracker id to its wanted field ids, and mapping maps
		// each non-base tracker to source field id and then to a clone relabeled with fieldNo. For
		// example, with base 3 and column 5 holding ["3-5","8-12"], filter is {3:{5},8:{12}} and
		// field 12 of tracker 8 is shown as 5.
		List<ReportColumn> fields = getHistoryFields();
		if ( itemHistory == null && fields != null && fields.size() > 0 ) {
			TrackerDto base = getTracker();
			Map<Integer, Set<Integer>> filter = new HashMap<Integer, Set<Integer>>();
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> mapping = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>();
			Set<Integer> fieldIds = new HashSet<Integer>();
			for ( ReportColumn field : fields ) {
				List<String> labels = field.getInValues();
				if ( labels != null ) {
					Integer fieldNo = Integer.valueOf(field.getLabelId());
					for ( String tracker_label : labels ) {
						Integer trackerId = Integer.valueOf(StringUtils.substringBefore(tracker_label, "-"));
						Integer fieldId = Integer.valueOf(StringUtils.substringAfter(tracker_label, "-"));
						fieldIds.add(fieldId);
						TrackerDto tracker = trackerManager.findById(getUser(), trackerId);
						if ( tracker != null ) {
							// The resolved tracker id replaces the parsed one when the tracker is
							// found; otherwise the parsed id is kept.
							trackerId = tracker.getId();
						}
						Set<Integer> required = filter.get(trackerId);
						if ( required == null ) {
							filter.put(trackerId, required = new HashSet<Integer>(fields.size()));
						}
						required.add(fieldId);
						if ( !base.getId().equals(trackerId)) {
							TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);
							if ( layout != null ) {
								TrackerLayoutLabelDto source = layout.getField(fieldId);
								if ( source != null ) {
									Map<Integer, TrackerLayoutLabelDto> trackerFields = mapping.get(trackerId);
									if ( trackerFields == null ) {
										mapping.put(trackerId, trackerFields = new HashMap<Integer, TrackerLayoutLabelDto>(fields.size()));
									}
									source = source.clone();
									source.setId(fieldNo);
									trackerFields.put(fieldId, source);
								}
							}
						}
					}
				}
			}
			// History is fetched for every item from getItems over the union of field ids, so
			// entries for pairs that were not requested are pruned below.
			itemHistory = TrackerItemHistoryDaoImpl.getInstance().getRevisionHistory(
					getUser(),
					PersistenceUtils.createLookupMap(getItems()),
					null,
					fieldIds,
					false,
					false);
			if ( itemHistory != null && itemHistory.size() > 0 ) {
				for ( List<TrackerItemRevisionDto> revisions : itemHistory.values() ) {
					if ( revisions != null && revisions.size() > 0 ) {
						for ( TrackerItemRevisionDto revision : revisions ) {
							if ( revision != null && revision.getChanges() != null && revision.getChanges().size() > 0 ) {
								for ( ListIterator<TrackerItemHistoryEntryDto> hit = revision.getChanges().listIterator(); hit.hasNext(); ) {
									TrackerItemHistoryEntryDto entry = hit.next();
									TrackerLayoutLabelDto field = null;
									TrackerDto group = null;
									// Entries missing a field or a field tracker are logged and
									// removed.
									if ( entry == null || ( field = entry.getField() ) == null
											|| ( group = field.getTracker() ) == null ) {
										log.warn("getItemHistory(): Invalid history entry " + entry + ": Field" + (field == null ? "" : " tracker") + " is null");
										hit.remove();
										continue;
									}
									Set<Integer> required = filter.get(group.getId());
									// Entries are removed when their tracker and field pair was
									// not requested, such as field 12 on tracker 3 in the example
									// above.
									if ( required == null || !required.contains(field.getId()) ) {
										hit .remove();
									} else if ( mapping.size() > 0 ) {
										Map<Integer, TrackerLayoutLabelDto> tracker = mapping.get(group.getId());
										if ( tracker != null ) {
											TrackerLayoutLabelDto newLabel = tracker.get(field.getId());
											if ( newLabel != null ) {
												try {
													// The entry is cloned before it is relabeled, so the
													// fetched object is not changed; if cloning fails,
													// the entry keeps its original field.
													entry = entry.clone();
													entry.setField(newLabel);
													hit.set(entry);
												} catch (Throwable ex) {
													log.warn("Cloning TrackerItemHistoryEntryDto failed: " + ex);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// An empty map is returned in place of null.
		return itemHistory != null ? itemHistory : Collections.<Integer, List<TrackerItemRevisionDto>>emptyMap();
	}
}
