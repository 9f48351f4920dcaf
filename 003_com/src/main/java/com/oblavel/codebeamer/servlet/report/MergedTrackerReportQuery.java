/*
 * Lets a report flagged as merged search items of several trackers at once and show them through
 * the subject tracker's fields. getItems reads the tracker IDs from the first type or tracker
 * filter column and turns the other filter columns into criteria through the overridden
 * add*Criterion hooks. It then fetches the items and translates them with processColumns. Field
 * matches between trackers come from each tracker's basic layout: getMergedField caches them in
 * mappings across calls, while processColumns and getItemHistory build local maps per call. When
 * the report is not merged, every override falls back to the parent behaviour.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A special report query which allows using global report query fields over
 * multiple tracker items with different trackers.
 */
public class MergedTrackerReportQuery extends TrackerReportQuery {

	private static final Logger log = Logger.getLogger(MergedTrackerReportQuery.class);

	/**
	 * Cache of tracker ID -> report field ID -> matching merged field.
	 */
	private Map<Integer, Map<Integer, TrackerLayoutLabelDto>> mappings;

	/**
	 * Returns the IDs of the searched trackers.
	 * 
	 * @return a list of IDs
	 */
	public Collection<String> getTrackerIds() {
		// try to find the tracker type ID filter
		List<ReportColumn> list = getFilterColumns("TASK.type_id");
		// The tracker type filter wins; the tracker ID filter is only consulted when no type
		// filter exists or it is empty.
		if (list == null || list.isEmpty()) {
			// try to find the tracker ID filter
			list = getFilterColumns("TRACKER.id");
		}
		if (list != null && !list.isEmpty()) {
			// Only the first matching column is used, and its in-values are taken as the tracker
			// IDs.
			ReportColumn rc = list.get(0);
			return rc.getInValues();
		}
		log.error("No filter column is available");
		// An empty result leads getItems to an empty tracker filter.
		return Collections.emptyList();
	}

	/**
	 * Returns the <i>property</i> name of the given label.
	 */
	public String setMappedProperty(TrackerLayoutLabelDto label) {
		// Only reads the label's property and changes nothing, despite the setter-like name.
		return label.getProperty();
	}

	/**
	 * Returns the items of the report.
	 * 
	 * @return the matching tracker items
	 */
	@Override
	public List<TrackerItemDto> getItems() {
		// trackerItems works as a cache, so the query and translation run once and later calls
		// return the same list.
		if (trackerItems == null) {
			if (getReport().isMerged()) {
				getFields();
				Criteria criteria = new Criteria();

				Collection<String> trackerIds = getTrackerIds();
				List<Integer> trackerFilter = new ArrayList(trackerIds.size());
				for (String trackerId : trackerIds) {
					// A non-numeric tracker ID throws NumberFormatException here.
					trackerFilter.add(Integer.valueOf(trackerId));
				}

				List<ReportColumn> cols = getFilterColumns();
				if (cols != null && !cols.isEmpty()) {
					for (ReportColumn rc : cols) {
						// The tracker filters are left out because they are already passed
						// separately as trackerFilter.
						if (!"TASK.type_id".equals(rc.getName())
								&& !"TRACKER.id".equals(rc.getName())) {
							addCriteria(criteria, rc);
						}
					}
				}

				String extra_where = getExtraWhere();
				if (extra_where != null) {
					// The extra WHERE text is added unchanged as one more conjunct.
					criteria.add(new Criterion(extra_where));
				}

				// Items are fetched and sorted first, then mapped into the subject tracker's
				// fields.
				trackerItems = processColumns(fetchAndSortItems(
						trackerFilter, criteria));

				// The page shows the same translated list.
				if (page != null) {
					page.setList(trackerItems);
				}
			} else {
				trackerItems = super.getItems();
			}
		}
		return trackerItems;
	}

	/**
	 * Adds a criteria field.
	 * 
	 * @param criteria
	 *            collects all conjuncted criteria field
	 * @param rc
	 *            a single report criteria
	 * @param label
	 *            the field's descriptor
	 */
	@Override
	protected void addFieldCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {
		// The in-values hold the operator at index 0, the compared value at index 1 and, from
		// index 2, field definitions as "fieldId:typeIds", so more than two values are needed. For
		// example ["gt", "5", "1001:3,5"] yields "(TASK.type_id IN (3,5) AND <expression of field
		// 1001>)".
		if (getReport().isMerged() && rc != null && rc.getInValues() != null && rc.getInValues().size() > 2 && label != null) {
			String cmpOp = TrackerItemFieldCriterion.getOperator((String) rc.getInValues().get(0), rc.isNot());
			String cmpVal = (String) rc.getInValues().get(1);
			List<Criterion> criterions = new ArrayList(rc.getInValues().size() - 2);
			// The label is cloned because its ID is overwritten for each definition, which leaves
			// the caller's label unchanged.
			label = (TrackerLayoutLabelDto) label.clone();
			for (String fieldDef : rc.getInValues().subList(2, rc.getInValues().size())) {
				StringBuilder buf = new StringBuilder(256);
				buf.append("(").append("TASK.type_id").append(" IN (").append(toIdList(StringUtils.substringAfter(fieldDef, ":"))).append(") AND ");
				label.setId(Integer.valueOf(StringUtils.substringBefore(fieldDef, ":")));
				buf.append(new TrackerItemFieldCriterion(label, cmpOp, cmpVal).getExpression());
				buf.append(")");
				criterions.add(new Criterion(buf.toString()));
			}
			// Each definition becomes one alternative, so an item matches when any
			// tracker-type-specific field satisfies the comparison.
			criteria.addDisjunction(criterions);
		} else {
			super.addFieldCriterion(criteria, rc, label);
		}
	}

	/**
	 * Adds a criteria field for referenced fields.
	 * 
	 * @param criteria
	 *            collects all conjuncted criteria field
	 * @param rc
	 *            a single report criteria
	 * @param label
	 *            the field's descriptor
	 */
	@Override
	protected void addReferenceCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {
		// Values containing ':' are "fieldId:typeIds" definitions, and any other value sets the
		// references used by the definitions after it. The order of values therefore matters, and
		// definitions before the first such value get null references.
		if (getReport().isMerged() && rc != null && rc.getInValues() != null && rc.getInValues().size() > 1 && label != null && TrackerItemFieldHandler.fieldIsReference(label)) {
			List<Criterion> criterions = new ArrayList(rc.getInValues().size());
			String references = null;
			label = (TrackerLayoutLabelDto) label.clone();
			for (String value: rc.getInValues()) {
				if (StringUtils.contains(value, ':')) {
					label.setId(Integer.valueOf(StringUtils.substringBefore(value, ":")));
					TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(getUser(), rc.isNot());
					criterion.addLabelReferenceValues(label, references, "null");
					// Definitions that yield no condition are dropped instead of adding an empty
					// clause.
					if (!criterion.isEmpty()) {
						StringBuilder buf = new StringBuilder(256);
						buf.append("(").append("TASK.type_id").append(" IN (").append(toIdList(StringUtils.substringAfter(value, ":"))).append(") AND ");
						buf.append(criterion.getExpression());
						buf.append(")");
						criterions.add(new Criterion(buf.toString()));
					}
				} else {
					references = value;
				}
			}
			if (criterions.size() > 0) {
				criteria.addDisjunction(criterions);
			} else {
				// When no definition produced a condition, the parent builds the criterion
				// instead.
				super.addReferenceCriterion(criteria, rc, label);
			}
		} else {
			super.addReferenceCriterion(criteria, rc, label);
		}
	}

	/**
	 * Converts a comma separated list of numeric IDs into its normalized form.
	 */
	private static String toIdList(String ids) {
		// Each comma-separated part is trimmed and parsed as an integer, so " 3, 5" becomes "3,5".
		// A non-numeric part throws NumberFormatException, so only numbers reach the SQL text, and
		// null or blank input yields an empty result.
		StringBuilder buf = new StringBuilder();
		String[] parts = StringUtils.split(ids, ',');
		if (parts != null) {
			for (String id : parts) {
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(Integer.valueOf(id.trim()));
			}
		}
		return buf.toString();
	}

	/**
	 * Adds a criteria field for choice fields.
	 * 
	 * @param criteria
	 *            collects all conjuncted criteria field
	 * @param rc
	 *            a single report criteria
	 * @param label
	 *            the field's descriptor
	 */
	@Override
	protected void addChoiceCriterion(Criteria criteria, ReportColumn rc,
			TrackerLayoutLabelDto label) {
		// Each value is either a plain choice value of the subject tracker or
		// "tracker-field-choice" triples joined by "_". For example "12-3-7_15-3-9" adds choice
		// "7" for tracker 12 and choice "9" for tracker 15, both with the field ID that getFieldId
		// returns for 3.
		if (getReport().isMerged() && rc != null && rc.getInValues() != null && label != null && label.isChoiceField()) {
			TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(rc.isNot());

			for (String value : rc.getInValues()) {
				if (value != null && (value.indexOf("_") != -1 || value.indexOf("-") != -1)) {
					String[] values = value.split("_");
					for (int i = 0; i < values.length; i++) {
						String[] parts = values[i].split("-");
						// Parts that do not split into exactly three pieces are skipped silently.
						if (parts.length == 3) {
							Integer trackerId = Integer.valueOf(parts[0]);
							Integer fieldId = TrackerReportColumn.getFieldId(Integer.parseInt(parts[1]));
							criterion.addMergedChoiceValue(trackerId, fieldId, parts[2]);
						}
					}
				} else {
					// Plain values are bound to the subject tracker and the given label.
					criterion.addMergedChoiceValue(getTracker().getId(), label.getId(), value);
				}
			}

			// The criterion is only added when at least one value was recorded.
			if (!criterion.isEmpty()) {
				criteria.add(criterion);
			}
		} else {
			super.addChoiceCriterion(criteria, rc, label);
		}
	}

	/**
	 * Returns the matching <i>merged</i> field of the given tracker for the
	 * given report field. The match is looked up in the tracker's basic layout
	 * and cached per tracker.
	 * 
	 * @param tracker
	 *            represents the matching <i>target</i> searched tracker
	 * @param field
	 *            the report field
	 * @return the matching tracker layout field descriptor, or the given field
	 *         if there is no match
	 */
	@Override
	public TrackerLayoutLabelDto getMergedField(TrackerDto tracker, TrackerLayoutLabelDto field) {
		// Only user-defined fields are looked up, and all other fields are returned as given.
		if (getReport().isMerged() && tracker != null && field != null && field.isUserDefined()) {
			Map<Integer, TrackerLayoutLabelDto> mapping = null;
			TrackerLayoutLabelDto mergedField = null;

			// The two-level cache is created lazily: first the map per tracker, then the entry per
			// field.
			if (mappings == null) {
				mappings = new HashMap();
			} else {
				mapping = mappings.get(tracker.getId());
			}
			if (mapping == null) {
				mappings.put(tracker.getId(), mapping = new HashMap());
			} else {
				mergedField = mapping.get(field.getId());
			}

			// containsKey separates a cached "no match" (null) from a field not looked up yet, so
			// failed lookups are not repeated.
			if (mergedField == null
					&& !mapping.containsKey(field.getId())) {
				// The report field is first resolved to its layout column by ID, and that column
				// is matched in the target tracker's basic layout.
				TrackerLayoutLabelDto column = (TrackerLayoutLabelDto) getLayoutField().get(field.getId());
				TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
				mapping.put(field.getId(), mergedField = layout.getMatchingField(column));
			}
			// Without a match, the original field is used.
			return (mergedField != null) ? mergedField : field;
		}
		return field;
	}

	/**
	 * Returns the translated items collection into the <i>merged</i> field
	 * value space.
	 * 
	 * @param items
	 *            the items to process
	 * @return the input items or a new set of translated items
	 */
	private List<TrackerItemDto> processColumns(final List<TrackerItemDto> items) {
		// Null or empty input is returned unchanged.
		if (items != null && !items.isEmpty()) {
			// this is the <i>subject</i> tracker of the report:
			final TrackerDto base = getTracker();
			// these are the subject fields of the report:
			final List<TrackerLayoutLabelDto> fields = getFields();
			// the processed (possibly cloned) items:
			final List<TrackerItemDto> processed = new ArrayList(items.size());
			// this is the collection of the mapped fields to the subject
			// fields:
			final Map<Integer, List<TrackerLayoutLabelDto>> fieldMappings = new HashMap();

			for (final TrackerItemDto item : items) {
				final TrackerDto tracker = item.getTracker();
				// filter out the <i>subject</i> tracker:
				if (IdentifiableDto.equals(base, tracker)) {
					processed.add(item);
					continue;
				}
				TrackerItemDto clone = null;
				// the field mapping is cached per tracker:
				List<TrackerLayoutLabelDto> mapping = fieldMappings.get(tracker
						.getId());
				if (mapping == null) {
					// now try to find the matching fields from the source
					// tracker to the destination (<i>subject</i>) report field(s):
					final TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
					// The mapping list runs parallel to fields: index i holds the source field for
					// fields.get(i), or null when nothing is copied.
					fieldMappings.put(tracker.getId(), mapping = new ArrayList(
							fields.size()));

					for (final TrackerLayoutLabelDto field : fields) {
						TrackerLayoutLabelDto source = layout.getMatchingField(field);
						// A field that matches itself needs no copying.
						if (IdentifiableDto.equals(field, source)) {
							// source cannot be == destination field!
							source = null;
						}
						mapping.add(source);
					}
				}

				// now consume the single values of the item:
				final ListIterator<TrackerLayoutLabelDto> mit = mapping.listIterator();
				while (mit.hasNext()) {
					TrackerLayoutLabelDto source = mit.next();
					if (source != null) {
						// previousIndex is the index of the element just returned by next, which
						// lines the target up with its source.
						final TrackerLayoutLabelDto target = fields.get(mit.previousIndex());
						try {
							// copy and map the field value to the merged tracker
							// report
							final Object value = source.getValue(item);
							// The item is cloned only when the first value is copied, so items
							// with no mapped values pass through uncopied and the fetched item
							// itself is never modified.
							if (clone == null){
								clone = item.clone();
							}
							target.setValue(clone, value);
						} catch (Throwable ex) {
							// the value is skipped, the item is still kept
							log.warn("Cannot merge '" + source
									+ "' value to target field '" + target
									+ "': " + ex);
						}
					}
				}
				// The clone replaces the item only if at least one value was mapped.
				processed.add((clone!= null) ? clone : item);
			}
			return processed;
		}
		return items;
	}

	/**
	 * Returns the history content of the report.
	 * 
	 * @return a mapping from <i>artifact ID</i> to its history entries.
	 */
	@Override
	public Map<Integer, List<TrackerItemHistoryEntryDto>> getItemHistory() {
		// Each history field's in-values are "trackerId-labelId". For example "12-1005" on a
		// column with label ID 7 adds label 1005 to tracker 12's filter. If tracker 12 is not the
		// subject, a clone of field 1005 relabeled to 7 is stored under mapping[12][1005].
		final List<ReportColumn> fields = getHistoryFields();
		// History is built once and then served from itemHistory.
		if (itemHistory == null && fields != null && !fields.isEmpty()) {
			final TrackerDto base = getTracker();
			// this is the filter for the selected field IDs per tracker, i.e.
			// <trackerId, Set<fieldId>
			Map<Integer, Set<Integer>> filter = new HashMap();
			// this is the <i>source tracker ID</i> -> <i>source field ID</i> ->
			// <i>field relabeled to the report column ID</i> mapping:
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> mapping = new HashMap();
			// collect all source field IDs for a single query:
			Set<Integer> labelIds = new HashSet();
			for (ReportColumn field : fields) {
				List<String> labels = field.getInValues();
				if (labels != null) {
					Integer labelNo = Integer.valueOf(field.getLabelId());
					for (String tracker_label : labels) {
						Integer tracker_id = Integer.valueOf(StringUtils.substringBefore(tracker_label, "-"));
						Integer label_id = Integer.valueOf(StringUtils.substringAfter(tracker_label, "-"));
						labelIds.add(label_id);

						Set<Integer> required = filter.get(tracker_id);
						if (required == null) {
							filter.put(tracker_id, required = new HashSet(fields.size()));
						}
						required.add(label_id);

						// Fields of the subject tracker need no relabeling.
						if (!base.getId().equals(tracker_id)) {
							TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker_id);
							if (layout != null) {
								TrackerLayoutLabelDto source = layout.getField(label_id);
								if (source != null) {
									Map<Integer, TrackerLayoutLabelDto> tracker = mapping.get(tracker_id);
									if (tracker == null) {
										mapping.put(tracker_id, tracker = new HashMap(fields.size()));
									}
									source = (TrackerLayoutLabelDto) source.clone();
									source.setId(labelNo);
									tracker.put(label_id, source);
								}
							}
						}
					}
				}
			}

			// One query covers all label IDs of all trackers, so it can return entries for a label
			// selected only for another tracker. The filter pass below drops those entries.
			itemHistory = TrackerItemHistoryDaoImpl.getInstance().findByItemAndLabelIds(getUser(), PersistenceUtils.createLookupMap(getItems()),
					labelIds, false);

			if (itemHistory != null && !itemHistory.isEmpty()) {
				for (List<TrackerItemHistoryEntryDto> entries : itemHistory.values()) {
					ListIterator<TrackerItemHistoryEntryDto> hit = entries.listIterator();
					while (hit.hasNext()) {
						TrackerItemHistoryEntryDto entry = hit.next();
						TrackerLayoutLabelDto label = entry.getLabel();
						TrackerDto group = label.getTracker();

						Set<Integer> required = filter.get(group.getId());
						// The entry is dropped through the iterator when its tracker or label was
						// not requested for that tracker.
						if (required == null || !required.contains(label.getId())) {
							// Remove the mismatching data!
							hit.remove();
						} else {
							if (!mapping.isEmpty()) {
								Map<Integer, TrackerLayoutLabelDto> tracker = mapping.get(label.getTracker().getId());
								if (tracker != null) {
									TrackerLayoutLabelDto newLabel = tracker.get(label.getId());
									if (newLabel != null) {
										try {
											// The entry is cloned before relabeling so the fetched
											// object is not changed. If cloning fails, the entry
											// keeps its original label.
											entry = (TrackerItemHistoryEntryDto) entry.clone();
											entry.setLabel(newLabel);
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
		// An empty map is returned when there are no history fields or no history was found.
		return (itemHistory != null) ? itemHistory : Collections.EMPTY_MAP;
	}

	/**
	 * This method can be used to post filter history entries.
	 * 
	 * @param history
	 *            the collection of the <i>artifact ID</i> -> history entries
	 */
	protected void processHistory(Map<Integer, List<TrackerItemHistoryEntryDto>> history) {
	}

}
