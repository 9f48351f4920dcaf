package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.ui.view.table.TrackerItemHistoryDecorator;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.displaytag.properties.MediaTypeEnum;

/**
 * Helper class for counting imported, updated, deleted and failed tracker
 * items, which in case drill-down is also requested stores detailed
 * information about each affected item.
 * <p>
 * Please note that the drill-down functionality keeps the affected items
 * in memory.
 */
public class TrackerItemNumbers extends Numbers {
	/**
	 * Fixed at construction; it decides once whether the add methods keep whole items in lists or
	 * only bump the inherited counters, so the two modes never mix in one instance.
	 */
	private boolean drilldown;

	/**
	 * Creates an instance making drill-down or not according to the
	 * {@code drilldown} parameter.
	 *
	 * @param drilldown specifies whether drill-down is needed or not
	 */
	public TrackerItemNumbers(boolean drilldown) {
		this.drilldown = drilldown;
	}

	/**
	 * Checks whether the drill-down functionality was requested or not.
	 *
	 * @return true if requested
	 */
	public boolean isDrilldown() {
		return drilldown;
	}

	private List<TrackerItemDto> importedItems;

	/**
	 * Gets the number of imported items. Relies on {@link #getImportedItems()}
	 * if requested or on the inherited method otherwise.
	 *
	 * @see com.oblavel.codebeamer.manager.util.Numbers#getImported()
	 */
	@Override
	public int getImported() {
		// The list exists only in drill-down mode after the first stored item, so a null list
		// means the inherited counter is the count.
		return importedItems != null ? importedItems.size() : super.getImported();
	}

	/**
	 * Use {@link #addImported(TrackerItemDto)} to consistently handle several
	 * counting contexts.
	 *
	 * @see com.oblavel.codebeamer.manager.util.Numbers#addImported()
	 */
	@Deprecated
	@Override
	public int addImported() {
		return super.addImported();
	}

	/**
	 * Counts and stores a new imported item of the import operation.
	 *
	 * @param item new item that has been imported
	 */
	public void addImported(TrackerItemDto item) {
		// A null item is ignored and counts nothing in either mode.
		if (item != null) {
			if (drilldown) {
				if (importedItems == null) {
					importedItems = new ArrayList<TrackerItemDto>();
				}
				importedItems.add(item);
			} else {
				super.addImported();
			}
		}
	}

	/**
	 * Gets the imported items in case drill-down was requested.
	 *
	 * @see #isDrilldown()
	 *
	 * @return the imported items tracked
	 */
	public List<TrackerItemDto> getImportedItems() {
		return importedItems;
	}

	private Set<Integer> updatedIds;

	private List<TrackerItemDiff> updatedItems;

	/**
	 * Gets the number of updated items. Relies on {@link #getUpdatedItems()}
	 * if requested or on the inherited method otherwise.
	 *
	 * @see com.oblavel.codebeamer.manager.util.Numbers#getUpdated()
	 */
	@Override
	public int getUpdated() {
		return updatedItems != null ? updatedItems.size() : super.getUpdated();
	}

	/**
	 * Use {@link #addUpdated(TrackerItemDto, TrackerItemDto)} to consistently
	 * handle counting several contexts.
	 *
	 * @see com.oblavel.codebeamer.manager.util.Numbers#addUpdated()
	 */
	@Deprecated
	@Override
	public int addUpdated() {
		return super.addUpdated();
	}

	/**
	 * Tracks a given {@code item} as an existing item in the project, which
	 * is being changed by the current import operation.
	 *
	 * @param orig clone of the item before any change is applied in the import op
	 * @param item the existing item that is updated by the import
	 */
	public void addUpdated(TrackerItemDto orig, TrackerItemDto item) {
		// Both snapshots must carry the same non-null id; a mismatched pair is silently dropped
		// rather than counted.
		if (orig != null && orig.getId() != null && item != null && orig.getId().equals(item.getId())) {
			// In drill-down mode every call appends a new diff, so the same item passed twice is
			// listed twice.
			if (drilldown) {
				if (updatedItems == null) {
					updatedItems = new ArrayList<TrackerItemDiff>();
				}
				updatedItems.add(new TrackerItemDiff(item, orig));
			} else {
				if (updatedIds == null) {
					updatedIds = new HashSet<Integer>();
				}
				// Without drill-down the id set keeps the counter from counting one item twice,
				// e.g. three updates of item 7 add 1.
				if (updatedIds.add(orig.getId())) {
					super.addUpdated();
				}
			}
		}
	}

	/**
	 * Looks up or creates a {@link TrackerItemChangeLog} associated with the
	 * given {@code item}. In case drill-down was requested when this instance
	 * was made, the change log is tracked and looked up by the item id,
	 * otherwise a change log ignoring updates is returned.
	 *
	 * @param item the existing item that is possibly updated
	 * @return the change log, or NULL if the item or its id is missing
	 */
	public TrackerItemChangeLog updateOf(TrackerItemDto item) {
		TrackerItemDiff result = null;
		if (item != null && item.getId() != null) {
			if (drilldown) {
				// The labelled block lets the search stop at the first diff with a matching id and
				// skip the creation below.
				lookup : {
					if (updatedItems == null) {
						updatedItems = new ArrayList<TrackerItemDiff>();
					} else if (updatedItems.size() > 0) {
						for (TrackerItemDiff diff : updatedItems) {
							if (item.getId().equals(diff.getId())) {
								result = diff;
								break lookup;
							}
						}
					}
				}
				if (result == null) {
					// The clone is taken before any change is applied, so the diff keeps the
					// original state while the caller goes on changing the live item.
					updatedItems.add(result = new TrackerItemDiff(item.clone(), null));
				}
			} else {
				// Without drill-down no diff is kept, so the returned log ignores updates and
				// nothing is counted.
				result = new TrackerItemDiff(item, null) {
					@Override
					public void updated(TrackerLayoutLabelDto field, FieldUpdateOp op,
							Object oldValue) {
					}
				};
			}
		}
		return result;
	}

	/**
	 * Gets the updated items in case drill-down was requested.
	 *
	 * @see #isDrilldown()
	 *
	 * @return the updated items tracked
	 */
	public List<TrackerItemDiff> getUpdatedItems() {
		return updatedItems;
	}

	private List<TrackerItemDto> deletedItems;

	/**
	 * Gets the number of deleted items. Relies on {@link #getDeletedItems()}
	 * if requested or on the inherited method otherwise.
	 *
	 * @see com.oblavel.codebeamer.manager.util.Numbers#getDeleted()
	 */
	@Override
	public int getDeleted() {
		return deletedItems != null ? deletedItems.size() : super.getDeleted();
	}

	/**
	 * Use {@link #addDeleted(TrackerItemDto)} to consistently handle
	 * counting in several drill-down contexts.
	 *
	 * @see com.oblavel.codebeamer.manager.util.Numbers#addDeleted()
	 */
	@Deprecated
	@Override
	public int addDeleted() {
		return super.addDeleted();
	}

	/**
	 * Use {@link #addDeleted(TrackerItemDto)} to consistently handle
	 * counting in several drill-down contexts.
	 *
	 * @see com.oblavel.codebeamer.manager.util.Numbers#addDeleted(int)
	 */
	@Deprecated
	@Override
	public int addDeleted(int count) {
		return super.addDeleted(count);
	}

	/**
	 * Marks a new deleted item.
	 *
	 * @param item newly deleted item
	 */
	public void addDeleted(TrackerItemDto item) {
		// Items already flagged as deleted are not counted again, nor are items without an id.
		if (item != null && item.getId() != null && !item.isDeleted()) {
			if (drilldown) {
				if (deletedItems == null) {
					deletedItems = new ArrayList<TrackerItemDto>();
				}
				deletedItems.add(item);
			} else {
				super.addDeleted();
			}
		}
	}

	/**
	 * Gets the deleted items in case drill-down was requested.
	 *
	 * @see #isDrilldown()
	 *
	 * @return the deleted items tracked
	 */
	public List<TrackerItemDto> getDeletedItems() {
		return deletedItems;
	}

	private Set<Integer> failedIds;

	private List<TrackerItemDiff> failedItems;

	/**
	 * Gets the number of failed items. Relies on {@link #getFailedItems()}
	 * if requested or on the inherited method otherwise.
	 *
	 * @see com.oblavel.codebeamer.manager.util.Numbers#getFailed()
	 */
	@Override
	public int getFailed() {
		return failedItems != null ? failedItems.size() : super.getFailed();
	}

	/**
	 * Use {@link #errorLog(TrackerItemDto)} to consistently handle any
	 * counting context.
	 *
	 * @see com.oblavel.codebeamer.manager.util.Numbers#addFailed()
	 */
	@Deprecated
	@Override
	public int addFailed() {
		return super.addFailed();
	}

	/**
	 * Looks up or creates a {@link TrackerItemErrorLog} associated with the
	 * given {@code item}.
	 * <p>
	 * This method relies on the {@code drilldown} flag, which decides whether
	 * the item is cloned into a tracked error log, or only the number of
	 * failed items is counted.
	 *
	 * @param item the affected existing tracker item of the import
	 * @return the existing drill-down instance to continue tracking, or a new
	 *   one if not started, or NULL if the item or its id is missing
	 */
	public TrackerItemErrorLog errorLog(TrackerItemDto item) {
		TrackerItemDiff result = null;
		if (item != null && item.getId() != null) {
			if (drilldown) {
				// Same lookup as in updateOf: an item that failed before reuses its existing log
				// instead of getting a second entry.
				lookup : {
					if (failedItems == null) {
						failedItems = new ArrayList<TrackerItemDiff>();
					} else if (failedItems.size() > 0) {
						for (TrackerItemDiff diff : failedItems) {
							if (item.getId().equals(diff.getId())) {
								result = diff;
								break lookup;
							}
						}
					}
				}
				if (result == null) {
					failedItems.add(result = new TrackerItemDiff(item.clone(), null));
				}
			} else {
				// Without drill-down the log only counts: the first complete failure reported for
				// an id calls addFailed once, and later failures of the same id are ignored.
				result = new TrackerItemDiff(item, null) {
					@Override
					public void failed(TrackerLayoutLabelDto field, FieldUpdateOp op,
							Object value, Failure failure) {
						// A failure report missing its field, operation or failure object is not
						// counted.
						if (field != null && op != null && failure != null) {
							if (TrackerItemNumbers.this.failedIds == null) {
								TrackerItemNumbers.this.failedIds = new HashSet<Integer>();
							}
							if (TrackerItemNumbers.this.failedIds.add(getId())) {
								TrackerItemNumbers.this.addFailed();
							}
						}
					}
				};
			}
		}
		return result;
	}

	/**
	 * Gets the items failed in case drill-down was requested.
	 *
	 * @see #isDrilldown()
	 *
	 * @return items failed to be imported
	 */
	public List<TrackerItemDiff> getFailedItems() {
		return failedItems;
	}

	/**
	 * Renders the details or summary generated for items for further use.
	 *
	 * @param request the current HTTP request context
	 * @param user the requestor in the request to be used for the processing
	 * @param tracker layout information optionally used to identify fields
	 *   and selection names for the rendering of the detailed information
	 * @param remoteIdFieldName the name or id of the field representing
	 *   the remote id of the item
	 *
	 * @return this instance
	 */
	public TrackerItemNumbers render(HttpServletRequest request, UserDto user,
			TrackerLayoutDto tracker, String remoteIdFieldName) {
		TrackerLayoutLabelDto remoteIdField = null;
		// The name is first looked up as a field name; only if that fails and it is all digits is
		// it read as a field id.
		if (tracker != null && remoteIdFieldName != null &&
				(remoteIdField = tracker.getFieldByName(remoteIdFieldName)) == null &&
				StringUtils.isNumeric(remoteIdFieldName)) {
			// A field built from a bare id is kept only if that id is user defined; otherwise no
			// remote id is rendered.
			if (!(remoteIdField = new TrackerLayoutLabelDto(NumberUtils.toInt(remoteIdFieldName))).isUserDefined()) {
				remoteIdField = null;
			}
		}
		/* Render descriptions of imported items to HTML.
		 */
		if (importedItems != null && importedItems.size() > 0) {
			for (TrackerItemDto item : importedItems) {
				renderDescription(request, user, item, remoteIdField);
			}
		}
		/* Render all accumulated updates or failures, hence quit for those
		 * that are identical to the original.
		 */
		if ((updatedItems != null && updatedItems.size() > 0) || (failedItems != null && failedItems.size() > 0)) {
			// One decorator serves both lists; it is made only when there is at least one diff,
			// since it needs the request locale.
			TrackerItemHistoryDecorator decorator = new TrackerItemHistoryDecorator().init(
					request, user, request.getLocale(), MediaTypeEnum.HTML);
			renderItemDiffs(request, user, tracker, remoteIdField, updatedItems, decorator);
			renderItemDiffs(request, user, tracker, remoteIdField, failedItems, decorator);
		}
		if (deletedItems != null && deletedItems.size() > 0) {
			for (TrackerItemDto item : deletedItems) {
				renderDescription(request, user, item, remoteIdField);
			}
		}
		return this;
	}

	/**
	 * Renders the items in a {@code diffs} list considering the differences
	 * as well. Items being identical to the original will be quit from the
	 * list.
	 *
	 * @param request the current HTTP request context
	 * @param user the requestor in the request to be used for the processing
	 * @param tracker layout information optionally used to identify fields
	 *   and selection names for the rendering of the detailed information
	 * @param remoteIdField the store field representing the remote id of the item
	 * @param diffs list of items and changes that were applied to them
	 * @param decorator to be used to generate the detailed information
	 */
	protected void renderItemDiffs(HttpServletRequest request, UserDto user,
			TrackerLayoutDto tracker, TrackerLayoutLabelDto remoteIdField,
			List<TrackerItemDiff> diffs, TrackerItemHistoryDecorator decorator) {
		if (diffs != null && diffs.size() > 0) {
			Iterator<TrackerItemDiff> it = diffs.iterator();
			while (it.hasNext()) {
				TrackerItemDiff diff = it.next();
				if (diff.render(tracker, decorator)) {
					renderDescription(request, user, diff.getDto(), remoteIdField);
				} else {
					// The diff is removed from the list here, so the updated and failed counts
					// drop after rendering by the number of unchanged items.
					it.remove();
				}
			}
		}
	}

	/**
	 * Renders the description of an item into HTML if the item has no name,
	 * or removes the description otherwise, then sets up the remote id.
	 *
	 * @param request the current HTTP request context
	 * @param user the requestor in the request to be used for the processing
	 * @param item tracker items among imports
	 * @param remoteIdField the field allocated for the remote ids
	 */
	protected void renderDescription(
			HttpServletRequest request, UserDto user,
			TrackerItemDto item, TrackerLayoutLabelDto remoteIdField) {
		if (item != null) {
			// Only unnamed items keep a description, converted to HTML; named items lose it so
			// that only the name is shown.
			if (StringUtils.isBlank(item.getName()) &&
					StringUtils.isNotBlank(item.getDescription())) {
				item.setDescription(WikiMarkupProcessor.getInstance().transformToHtml(
									request, item.getDescription(),
									StringUtils.trim(item.getDescriptionFormat()),
									false, false, item.getProject(), item, user,
									request.getLocale()));
				// Marks the description as already HTML so it is not transformed again.
				item.setDescriptionFormat("H");
			} else {
				item.setDescription(null);
			}
			setRemoteId(item, remoteIdField);
		}
	}

	/**
	 * Relies on the {@code remoteIdField} to extract the remote id from the
	 * given {@code item} that is setup into the {@code releaseMethod} field
	 * of the DTO.
	 * <p>
	 * Any error caught here will be ignored, hence only strictly typed content
	 * is going to be set for remote ids.
	 *
	 * @param item tracker items to be stored for later
	 * @param remoteIdField the field allocated for the remote ids
	 */
	protected void setRemoteId(TrackerItemDto item, TrackerLayoutLabelDto remoteIdField) {
		if (item != null) {
			// Cleared first so a value left from earlier use never survives when the field is
			// missing or holds another type.
			item.setReleaseMethod(null);
			if (remoteIdField != null) {
				try {
					Object remoteId = remoteIdField.getValue(item);
					if (remoteId instanceof Integer) {
						item.setReleaseMethod(new ReadOnlyNamedDto((Integer)remoteId, null));
					} else if (remoteId instanceof String) {
						item.setReleaseMethod(new ReadOnlyNamedDto(null, (String)remoteId));
					}
				} catch (Throwable ignore) {
				}
			}
		}
	}

}
