package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.ui.view.table.TrackerItemHistoryDecorator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Contains a tracker item with change history.
 *
 */
public class TrackerItemDiff extends TrackerItemRevisionDto implements TrackerItemChangeLog, TrackerItemErrorLog {

	/**
	 * List of fields, whose changes should be ignored from the tracker item change history.
	 */
	public static final List<Integer> IGNORE_FIELDS = Collections.unmodifiableList(Arrays.asList(
		TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID,
		TrackerItemFieldHandler.FLAGS_LABEL_ID
	));

	/**
	 * Original item.
	 */
	private TrackerItemDto original;

	/**
	 * List of change history entries.
	 */
	private List<TrackerItemHistoryConfiguration> entries;

	/**
	 * Creates a new object
	 * @param item tracker item
	 * @param original original item
	 */
	public TrackerItemDiff(TrackerItemDto item, TrackerItemDto original) {
		super(item, item.getVersion(), null);
		this.original = original;
	}

	/**
	 * Save an update failure
	 * @param field target field of failed change
	 * @param op update operation
	 * @param value value of failed change
	 * @param failure failure occurred during update
	 */
	@Override
	public void failed(TrackerLayoutLabelDto field, FieldUpdateOp op, Object value, Failure failure){
		if (field != null && op != null) {
			TrackerItemHistoryConfiguration entry = new TrackerItemHistoryConfiguration(this, field, op, value, failure);
			// For a Set of an attachment or comment artifact, the artifact's version at logging
			// time is kept as the old value. The render method compares it with the version at
			// render time and skips the entry when the two are equal.
			if (op == FieldUpdateOp.Set && value instanceof ArtifactDto && (TrackerImportConfigurationDto.ATTACHMENT.equals(field) || TrackerImportConfigurationDto.COMMENT.equals(field))) {
				entry.setOldValueObject(((ArtifactDto)value).getVersion());
			}

			// The entry list is created lazily, so it stays null until the first change is logged.
			// The render method checks for both null and empty.
			if (entries == null) {
				entries = new ArrayList<TrackerItemHistoryConfiguration>();
			}
			entries.add(entry);
		}
	}

	/**
	 * Save an update failure
	 * @param tracker related tracker
	 * @param fieldId ID of target field of failed change
	 * @param updates field value updates
	 * @param failure failure occurred during update
	 * @param filter selects the changes to log
	 */
	@Override
	public void failed(TrackerLayoutDto tracker, Integer fieldId, List<IdentifiableFieldValueDto> updates, Failure failure, TrackerItemLogFilter filter) {
		// Nothing is logged for a null tracker, a null field ID, or a null or empty update list.
		// It is also skipped when the tracker does not know the field ID.
		if (tracker != null && fieldId != null && updates != null && updates.size() > 0) {
			TrackerLayoutLabelDto field = tracker.getField(fieldId);
			if (field != null) {
				for (IdentifiableFieldValueDto update : updates) {
					// Null updates are skipped. A null filter logs every update, and otherwise
					// only the updates the filter accepts are logged. The item passed to the
					// filter is the modified item, not the original.
					if (update != null && (filter == null || filter.doLogFieldUpdate(tracker, getDto(), field, update, failure))) {
						// The update's type ID is turned into the operation through
						// FieldUpdateOp.valueOf, so an unknown type ID fails here.
						failed(field, FieldUpdateOp.valueOf(update.getTypeId()), update.getValue(), failure);
					}
				}
			}
		}
	}

	/**
	 * Save an update failure
	 * @param tracker related tracker
	 * @param fieldId ID of target field of failed change
	 * @param updates field value updates
	 * @param failure failure occurred during update
	 */
	@Override
	public void failed(TrackerLayoutDto tracker, Integer fieldId, List<IdentifiableFieldValueDto> updates, Failure failure) {
		failed(tracker, fieldId, updates, failure, null);
	}

	/**
	 * Save an update failure
	 * @param tracker tracker containing failed field
	 * @param updates field value updates by field ID
	 * @param failure failure occurred during update
	 * @param filter selects the changes to log
	 */
	@Override
	public void failed(TrackerLayoutDto tracker, Map<Integer, List<IdentifiableFieldValueDto>> updates, Failure failure, TrackerItemLogFilter filter) {
		// Each map key is a field ID and is logged with its own update list. Null or empty maps
		// log nothing.
		if (tracker != null && updates != null && updates.size() > 0) {
			for (Map.Entry<Integer, List<IdentifiableFieldValueDto>> update : updates.entrySet()) {
				failed(tracker, update.getKey(), update.getValue(), failure, filter);
			}
		}
	}

	/**
	 * Save an update failure
	 * @param tracker tracker containing failed field
	 * @param updates field value updates by field ID
	 * @param failure failure occurred during update
	 */
	@Override
	public void failed(TrackerLayoutDto tracker, Map<Integer, List<IdentifiableFieldValueDto>> updates, Failure failure) {
		failed(tracker, updates, failure, null);
	}

	/**
	 * Save a successful update
	 * @param field target field of successful change
	 * @param op update operation
	 * @param value value of successful change
	 */
	@Override
	public void updated(TrackerLayoutLabelDto field, FieldUpdateOp op, Object value) {
		// A successful update is logged as a failure entry with a null failure.
		failed(field, op, value, null);
	}

	/**
	 * Save a successful update
	 * @param tracker related tracker
	 * @param fieldId ID of target field of successful change
	 * @param updates field value updates
	 */
	@Override
	public void updated(TrackerLayoutDto tracker, Integer fieldId, List<IdentifiableFieldValueDto> updates) {
		failed(tracker, fieldId, updates, null, null);
	}

	/**
	 * Save a successful update
	 * @param tracker related tracker
	 * @param fieldId ID of target field of successful change
	 * @param updates field value updates
	 * @param filter selects the changes to log
	 */
	@Override
	public void updated(TrackerLayoutDto tracker, Integer fieldId, List<IdentifiableFieldValueDto> updates, TrackerItemLogFilter filter) {
		failed(tracker, fieldId, updates, null, filter);
	}

	/**
	 * Save a successful update
	 * @param tracker related tracker
	 * @param updates field value updates by field ID
	 */
	@Override
	public void updated(TrackerLayoutDto tracker, Map<Integer, List<IdentifiableFieldValueDto>> updates) {
		failed(tracker, updates, null, null);
	}

	/**
	 * Save a successful update
	 * @param tracker related tracker
	 * @param updates field value updates by field ID
	 * @param filter selects the changes to log
	 */
	@Override
	public void updated(TrackerLayoutDto tracker, Map<Integer, List<IdentifiableFieldValueDto>> updates, TrackerItemLogFilter filter) {
		failed(tracker, updates, null, filter);
	}

	/**
	 * Render history entries
	 * @param tracker related tracker
	 * @param decorator used for label resolution
	 * @return {@code true} if any history entry was rendered, otherwise {@code false}
	 */
	public boolean render(TrackerLayoutDto tracker, TrackerItemHistoryDecorator decorator) {
		// Compare original with modified item
		List<TrackerItemHistoryEntryDto> result = Collections.emptyList();
		// Compares the modified item against the original field by field. When there is no
		// original, only the explicitly logged entries can produce history.
		List<TrackerItemHistoryEntryDto> changes = original != null ? TrackerItemPropertyComparator.compare(tracker.getFields(), getDto(), original, true) : null;

		// Handle moved item
		TrackerItemHistoryEntryDto moved = null;
		// Ordinals are zero based and shown one based. For example, moving from ordinal 2 to 4
		// shows "3." to "5.".
		if (original != null && original.getOrdinal() != getDto().getOrdinal()) {
			moved = new TrackerItemHistoryConfiguration(getDto(), getVersion(), tracker.getField(0),
					(original.getOrdinal() + 1) + ".", (getDto().getOrdinal() + 1) + ".");
			moved.setFieldName(decorator.getText("tracker.action.ordinal.label", "Ordinal"));
		}

		// Prepare history entries
		if (moved != null || (changes != null && changes.size() > 0) || (entries != null && entries.size() > 0)) {
			// The list is presized to the largest possible number of entries. Ignored fields and
			// skipped unchanged artifacts can make it shorter.
			result = new ArrayList<TrackerItemHistoryEntryDto>((moved != null ? 1 : 0) + (changes != null ? changes.size() : 0) + (entries != null ? entries.size() : 0));
			// The decorator must know this revision before any initRow call, because labels and
			// values are resolved against it.
			decorator.setItemRevision(this);

			// Render changes
			if (changes != null && changes.size() > 0) {
				for (TrackerItemHistoryEntryDto change : changes) {
					// Entries without a field, and attachment or flag fields, are left out of the
					// compared changes.
					if (change.getField() != null && !IGNORE_FIELDS.contains(change.getField().getId())) {
						decorator.initRow(change, 0, 0);
						TrackerItemHistoryConfiguration rendered = new TrackerItemHistoryConfiguration(getDto(), getVersion(),
							change.getField(), decorator.getOldValue(), decorator.getNewValue());
						rendered.setFieldName(decorator.getFieldName());
						result.add(rendered);

						// Put moved item after parent changes if any
						if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(change.getField().getId()) && moved != null) {
							result.add(moved);
							moved = null;
						}
					}
				}
			}

			// Render moved item separately
			if (moved != null) {
				result.add(moved);
			}

			// Add extra entries
			if (entries != null && entries.size() > 0) {
				for (TrackerItemHistoryConfiguration entry : entries) {
					Object value = entry.getNewValueObject();
					decorator.initRow(entry, 0, 0);

					// Attachments / Comments are rendered as comment text, unchanged ones are skipped
					if (TrackerImportConfigurationDto.COMMENT.equals(entry.getField())) {
						if (value instanceof ArtifactDto) {
							ArtifactDto comment = (ArtifactDto)value;
							// The artifact's version is unchanged since it was logged, so this Set
							// entry carries no change and is dropped.
							if (entry.getOp() == FieldUpdateOp.Set && comment.getVersion().equals(entry.getOldValueObject())) {
								continue;
							}

							// The stored version was only a marker, so it is cleared so that the
							// old value does not render from it.
							entry.setOldValueObject(null);
							entry.setNewValue(decorator.getComment(new TrackerItemAttachmentGroup(getDto(), comment, null, 0, null)));
						}
					} else if (TrackerImportConfigurationDto.ATTACHMENT.equals(entry.getField())) {
						if (value instanceof ArtifactDto) {
							ArtifactDto attachment = (ArtifactDto)value;
							if (entry.getOp() == FieldUpdateOp.Set && attachment.getVersion().equals(entry.getOldValueObject())) {
								continue;
							}

							entry.setOldValueObject(null);
							entry.setNewValue(decorator.getComment(new TrackerItemAttachmentRevision(getDto(), attachment, null, 0)));
						}
					} else if (TrackerImportConfigurationDto.WORKLOG.equals(entry.getField())) {
						if (value instanceof TrackerItemDto) {
							entry.setNewValue(decorator.getComment((TrackerItemDto)value));
						}
					} else {
						// Any other field takes its displayed new value from the decorator row set
						// up by initRow above.
						entry.setNewValue(decorator.getNewValue());
					}

					entry.setFieldName(decorator.getFieldName());
					result.add(entry);
				}
			}
		}

		// Save history into the target item
		if (result.size() > 0) {
			setChanges(result);
			return true;
		}
		return false;
	}
}
