/*
 * Builds and post-processes the item query for a report that can span several trackers, using its
 * own logic only when the report is flagged as merged and otherwise deferring to the parent query.
 * getItems turns filter columns into criteria, fetches the items of all selected trackers, then
 * copies values from each other tracker's matching fields onto clones so they appear under the
 * base tracker's columns. The criterion builders turn filter values that name a field per tracker
 * into OR-ed per-tracker conditions. getMergedField and getItemHistory map fields of the other
 * trackers onto the base tracker's fields in the same way.
 */
package com.oblavel.codebeamer.servlet.report;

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
 * Query building class for merged report.
 */
public class MergedTrackerReportQuery extends TrackerReportQuery {
	/** Class level logger. */
	private static final Logger log = Logger.getLogger(MergedTrackerReportQuery.class);

	/** Field mapping by tracker. */
	private Map<Integer, Map<Integer, TrackerLayoutLabelDto>> mappings;

	/**
	 * Returns the property name of the field.
	 *
	 * @param label field
	 * @return property name
	 */
	public String setMappedProperty(TrackerLayoutLabelDto label) {
		// Nothing is stored; the label's property is returned as is.
		return label.getProperty();
	}

	@Override
	public List<TrackerItemDto> getItems() {
		// The list is built once and cached in trackerItems, so later calls return the same list
		// even if filters change afterwards.
		if (trackerItems == null) {
			if (getReport().isMerged()) {
				//Load the fields before the items are fetched
				getFields();

				Criteria criteria = new Criteria();

				// Tracker ids arrive as strings; a non-numeric id makes Integer.valueOf throw
				// NumberFormatException and aborts the load.
				Collection<String> trackerIds = getTrackerIds();
				List<Integer> trackerFilter	  = new ArrayList<Integer>(trackerIds.size());
				for (String trackerId : trackerIds) {
					trackerFilter.add(Integer.valueOf(trackerId));
				}

				List<ReportColumn> cols = getFilterColumns();

				if (cols != null && !cols.isEmpty()) {
					for (ReportColumn rc : cols) {
						// Type and tracker id columns are skipped here because the tracker
						// restriction is passed separately as trackerFilter.
						if (!"TASK.type_id".equals(rc.getName()) && !"TRACKER.id".equals(rc.getName())) {
							addCriteria(criteria, rc);
						}
					}
				}

				String extra_where = getExtraWhere();

				if (extra_where != null) {
					criteria.add(new Criterion(extra_where));
				}

				// Items are fetched and sorted first, then processColumns copies values from other
				// trackers' matching fields onto the base tracker's columns.
				trackerItems = processColumns(fetchAndSortItems(trackerFilter, criteria));

				// Keeps an attached page in step with the freshly built list.
				if (page != null) {
					page.setList(trackerItems);
				}
			} else {
				trackerItems = super.getItems();
			}
		}

		return trackerItems;
	}

	@Override
	protected void addFieldCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {
		// For merged reports the in-values hold the operator at index 0, the compared value at
		// index 1 and from index 2 one "fieldId:trackerIds" definition each, so more than two
		// values are needed. Example: ["=", "5", "1000:12,13", "2001:14"] yields "(TASK.type_id IN
		// (12,13) AND <field 1000 = 5>)" OR "(TASK.type_id IN (14) AND <field 2001 = 5>)".
		if (getReport().isMerged() && rc != null && rc.getInValues() != null && rc.getInValues().size() > 2 && label != null) {
			String cmpOp = TrackerItemFieldCriterion.getOperator(rc.getInValues().get(0), rc.isNot());
			String cmpVal = rc.getInValues().get(1);

			List<Criterion> criterions = new ArrayList<Criterion>(rc.getInValues().size() - 2);

			// The loop rewrites the label id for each definition, so a clone is used to leave the
			// caller's label untouched.
			label = (TrackerLayoutLabelDto)label.clone();

			for (String fieldDef : rc.getInValues().subList(2, rc.getInValues().size())) {
				StringBuilder buf = new StringBuilder(256);

				buf.append("(").append("TASK.type_id").append(" IN (");
				// toIdList reparses the tracker ids as integers, so only integer text enters the
				// expression; a non-numeric id throws NumberFormatException.
				buf.append(toIdList(StringUtils.substringAfter(fieldDef, ":"))).append(") AND ");

				label.setId(Integer.valueOf(StringUtils.substringBefore(fieldDef, ":")));

				buf.append(new TrackerItemFieldCriterion(label, cmpOp, cmpVal).getExpression());
				buf.append(")");

				criterions.add(new Criterion(buf.toString()));
			}

			// Each definition matches different trackers, so the conditions are joined with OR.
			criteria.addDisjunction(criterions);
		} else {
			super.addFieldCriterion(criteria, rc, label);
		}
	}

	@Override
	protected void addReferenceCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {
		// In-values are either "fieldId:trackerIds" entries or plain reference values. A plain
		// value is remembered in references and used for the colon entries that follow it, so
		// order matters: entries before the first plain value get null references.
		if (getReport().isMerged() && rc != null && rc.getInValues() != null && rc.getInValues().size() > 1 && label != null && TrackerItemFieldHandler.fieldIsReference(label)) {
			List<Criterion> criterions = new ArrayList<Criterion>(rc.getInValues().size());

			String references = null;

			label = (TrackerLayoutLabelDto)label.clone();

			for (String value : rc.getInValues()) {
				if (StringUtils.contains(value, ':')) {
					label.setId(Integer.valueOf(StringUtils.substringBefore(value, ":")));

					TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(getUser(), rc.isNot());

					criterion.addLabelReferenceValues(label, references, "null");

					if (!criterion.isEmpty()) {
						StringBuilder buf = new StringBuilder(256);

						buf.append("(").append("TASK.type_id").append(" IN (");
						buf.append(toIdList(StringUtils.substringAfter(value, ":"))).append(") AND ");

						buf.append(criterion.getExpression());
						buf.append(")");

						criterions.add(new Criterion(buf.toString()));
					}
				}
				else {
					references = value;
				}
			}

			// If no entry produced a non-empty criterion, the parent handles the column instead,
			// with the cloned label.
			if (criterions.size() > 0) {
				criteria.addDisjunction(criterions);
			} else {
				super.addReferenceCriterion(criteria, rc, label);
			}
		} else {
			super.addReferenceCriterion(criteria, rc, label);
		}
	}

	/**
	 * Converts a comma separated list of ids into a list of integer ids.
	 *
	 * @param ids comma separated ids
	 * @return comma separated integer ids
	 */
	private static String toIdList(String ids) {
		// Example: " 12, 13" becomes "12,13". StringUtils.split returns null for null input and
		// drops empty tokens, so null or blank input gives an empty string.
		StringBuilder result = new StringBuilder();
		String[] parts = StringUtils.split(ids, ',');
		if (parts != null) {
			for (String id : parts) {
				if (result.length() > 0) {
					result.append(',');
				}
				result.append(Integer.valueOf(id.trim()));
			}
		}
		return result.toString();
	}

	@Override
	protected void addChoiceCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {
		// A value containing "_" or "-" is a list of "trackerId-fieldNo-value" groups joined by
		// "_", such as "12-3-7_14-3-9". Groups without exactly three parts are ignored; other
		// values are added with the label id as both tracker and field argument.
		if (getReport().isMerged() && rc != null && rc.getInValues() != null && label != null && label.isChoiceField()) {
			TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(rc.isNot());

			for (String value : rc.getInValues()) {
				if (value != null && (value.indexOf("_") != -1 || value.indexOf("-") != -1)) {
					String[] values = value.split("_");

					for (int i = 0; i < values.length; i++) {
						String[] parts = values[i].split("-");

						if (parts.length == 3) {
							Integer trackerId = Integer.valueOf(parts[0]);

							Integer fieldId	 = TrackerReportColumn.getFieldId(Integer.parseInt(parts[1]));

							criterion.addMergedChoiceValue(trackerId, fieldId, parts[2]);
						}
					}
				}
				else {
					criterion.addMergedChoiceValue(label.getId(), label.getId(), value);
				}
			}

			// An empty criterion is not added, so the column then puts no restriction on the
			// query.
			if (!criterion.isEmpty()) {
				criteria.add(criterion);
			}
		} else {
			super.addChoiceCriterion(criteria, rc, label);
		}
	}

	/**
	 * Returns field with the same usage as original field.
	 *
	 * @param tracker tracker
	 * @param field field
	 * @return matching field from the tracker, or the original field
	 */
	@Override
	public TrackerLayoutLabelDto getMergedField(TrackerDto tracker, TrackerLayoutLabelDto field) {
		// Applies only to merged reports and to trackers other than the base tracker; in every
		// other case the original field comes back.
		if (getReport().isMerged() && tracker != null && field != null && !IdentifiableDto.equals(getTracker(), tracker)) {
			Map<Integer, TrackerLayoutLabelDto> mapping = null;

			// The per-tracker cache is created lazily, so the first call always builds the mapping
			// for its tracker.
			if (mappings == null) {
				mappings= new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>();
			} else {
				mapping = mappings.get(tracker.getId());
			}

			if (mapping == null) {
				// The map is registered before it is filled, keyed by base field id, and built
				// once per tracker from getFields.
				mappings.put(tracker.getId(), mapping = new HashMap<Integer, TrackerLayoutLabelDto>());

				TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());

				for (TrackerLayoutLabelDto column : getFields()) {
					mapping.put(column.getId(), layout.getMatchingField(column));
				}
			}

			TrackerLayoutLabelDto mergedField = mapping.get(field.getId());

			// Falls back to the original field when the tracker has no match for it.
			return (mergedField != null) ? mergedField : field;
		}

		return field;
	}

	/**
	 * Merge items field by field.
	 *
	 * @param items items
	 * @return merged items
	 */
	private List<TrackerItemDto> processColumns(List<TrackerItemDto> items) {
		// Null or empty input is returned unchanged.
		if (items != null && !items.isEmpty()) {
			TrackerDto base = getTracker();

			List<TrackerLayoutLabelDto> fields = getFields();

			List<TrackerItemDto> processed = new ArrayList<TrackerItemDto>(items.size());
			Map<Integer, List<TrackerLayoutLabelDto>> fieldMappings = new HashMap<Integer, List<TrackerLayoutLabelDto>>();

			for (TrackerItemDto item : items) {
				TrackerDto tracker = item.getTracker();

				// Items of the base tracker already use the report's fields and pass through as
				// they are.
				if (IdentifiableDto.equals(base, tracker)) {
					processed.add(item);
				} else {
					TrackerItemDto clone = null;
					List<TrackerLayoutLabelDto> mapping = fieldMappings.get(tracker.getId());

					// The mapping list runs parallel to fields by index; a null entry means
					// nothing is copied for that column.
					if (mapping == null) {
						TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());

						fieldMappings.put(tracker.getId(), mapping = new ArrayList<TrackerLayoutLabelDto>(fields.size()));

						for (TrackerLayoutLabelDto field : fields){
							TrackerLayoutLabelDto source = layout.getMatchingField(field);

							// When the matching field is the target field itself, the value is
							// already in place, so no copy is made.
							if (IdentifiableDto.equals(field, source)) {
								source = null;
							}

							mapping.add(source);
						}
					}

					for (ListIterator<TrackerLayoutLabelDto> mit = mapping.listIterator(); mit.hasNext();){
						TrackerLayoutLabelDto source = mit.next();

						if (source != null) {
							// previousIndex gives the index of the element just returned, which
							// aligns the source with its target in fields.
							TrackerLayoutLabelDto target = fields.get(mit.previousIndex());

							try{
								Object value = source.getValue(item);

								// The item is cloned lazily, at most once, and only after a source
								// value was read, so original items are never changed and items
								// with nothing mapped are kept as they are.
								if (clone == null) {
									clone = (TrackerItemDto)item.clone();
								}

								target.setValue(clone, value);
							} catch (Throwable ex){
								log.warn("Cannot merge '"+source+"' value to target field '"+target+"': "+ex);
							}
						}
					}

					processed.add(clone != null ? clone : item);
				}
			}

			return processed;
		} else {
			return items;
		}
	}

	/**
	 * Returns item history.
	 *
	 * @return map of items
	 */
	@Override
	public Map<Integer,List<TrackerItemRevisionDto>> getItemHistory(){
		List<ReportColumn> fields = getHistoryFields();

		// History is built once and cached in itemHistory, and only when history columns exist.
		if (itemHistory == null && fields != null && fields.size() > 0) {
			TrackerDto base                               = getTracker();
			Map<Integer, Set<Integer>> filter             = new HashMap<Integer, Set<Integer>>();
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> mapping = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>();
			Set<Integer>fieldIds                          = new HashSet<Integer>();

			for (ReportColumn field : fields){
				List<String> labels = field.getInValues();

				if (labels != null){
					// Each in-value is "trackerId-fieldId". Example: labelId "1000" with value
					// "14-2001" gives filter {14: {2001}} and, when 14 is not the base tracker,
					// mapping {14: {2001: clone of field 2001 with id 1000}}.
					Integer fieldNo = Integer.valueOf(field.getLabelId());

					for (String tracker_label : labels){
						Integer trackerId = Integer.valueOf(StringUtils.substringBefore(tracker_label, "-"));
						Integer fieldId   = Integer.valueOf(StringUtils.substringAfter(tracker_label, "-"));

						fieldIds.add(fieldId);

						Set<Integer> required = filter.get(trackerId);

						if (required == null) {
							filter.put(trackerId, required = new HashSet<Integer>(fields.size()));
						}

						required.add(fieldId);

						// Fields of the base tracker keep their own ids, so they need no
						// relabeling.
						if (!base.getId().equals(trackerId)) {
							TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);

							if (layout != null) {
								TrackerLayoutLabelDto source = layout.getField(fieldId);

								if (source != null) {
									Map<Integer, TrackerLayoutLabelDto> tracker = mapping.get(trackerId);

									if (tracker == null) {
										mapping.put(trackerId, tracker = new HashMap<Integer, TrackerLayoutLabelDto>(fields.size()));
									}

									source = (TrackerLayoutLabelDto)source.clone();
									source.setId(fieldNo);

									tracker.put(fieldId, source);
								}
							}
						}
					}
				}
			}

			// Loads history for every item from getItems, which may fetch the items first,
			// restricted to all collected field ids.
			itemHistory = TrackerItemHistoryDaoImpl.getInstance().getRevisionHistory(getUser(), PersistenceUtils.createLookupMap(getItems()), null, fieldIds, false, false);

			//Filter & merge history entries
			if (itemHistory != null && itemHistory.size() > 0) {
				for (List<TrackerItemRevisionDto> revisions : itemHistory.values()){
					if (revisions != null && revisions.size() > 0) {
						for (TrackerItemRevisionDto revision : revisions){
							if (revision != null && revision.getChanges() != null && revision.getChanges().size() > 0) {
								for (ListIterator<TrackerItemHistoryEntryDto> hit = revision.getChanges().listIterator(); hit.hasNext();){
									TrackerItemHistoryEntryDto entry = hit.next();
									TrackerLayoutLabelDto field      = entry.getField();
									TrackerDto group                 = field.getTracker();
									Set<Integer> required            = filter.get(group.getId());

									// fieldIds is one flat set across trackers, so entries are
									// dropped here unless their own tracker requested that field.
									if (required == null || !required.contains(field.getId())) {
										hit.remove();
									} else {
										if (mapping.size() > 0) {
											Map<Integer, TrackerLayoutLabelDto> tracker = mapping.get(group.getId());

											if (tracker != null) {
												TrackerLayoutLabelDto newLabel = tracker.get(field.getId());

												if (newLabel != null) {
													try{
														// The entry is cloned before relabeling and replaced
														// in the list through hit.set; if cloning fails, the
														// entry keeps its original field.
														entry = (TrackerItemHistoryEntryDto)entry.clone();
														entry.setField(newLabel);

														hit.set(entry);
													} catch (Throwable ex){
														log.warn("Cloning TrackerItemHistoryEntryDto failed: "+ex);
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
		}

		// An empty map is returned instead of null.
		return (itemHistory != null) ? itemHistory : (Map)Collections.emptyMap();
	}

	/**
	 * Process loaded item history entries.
	 *
	 * @param history history map
	 */
	protected void processHistory(Map<Integer, List<TrackerItemHistoryEntryDto>> history){}
}
