/*
 * Provides the diff viewer with the value of one tracker field read from any item at any revision,
 * so each side of the diff can come from a different item. Each side is addressed as
 * "itemId/revisionId". The loader fetches that item, replaces it with the matching historical
 * revision, and reads fieldId through the item's layout. No revision list is offered because
 * getRevisions returns null, and the entity name is empty.
 */
package com.oblavel.codebeamer.controller.diffviewer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.diff.IRevisionContentLoader;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class TrackerItemPairDiffViewerCommand extends AbstractDiffViewerCommand {

	// the field whose diff should be shown
	private Integer fieldId;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Override
	protected DiffRenderer getDefaultDiffRenderer() {
		return DiffRenderer.SideBySide;
	}

	@Override
	public String getModule() {
		return "trackers";
	}

	@Override
	protected String getEntityName() {
		return "";
	}

	@Override
	protected String getContentId() {
		// Requires fieldId to be bound before this is called.
		return getFieldId().toString();
	}

	@Override
	protected List<? extends RevisionInfo> getRevisions() {
		return null;
	}

	@Override
	protected IRevisionContentLoader getRevisionContentLoader() {
		return new IRevisionContentLoader() {
			@Override
			public String loadRevisionContent(String contentName, String value) throws Exception {
				UserDto user = ControllerUtils.getCurrentUser(getHttpServletRequest());

				// A null value, a layout lacking the field, or a null field value each produce an
				// empty string.
				if (value != null) {
					// the revision is given as "itemId/revisionId"
					String[] parts = value.split("/");
					Integer itemId = Common.tryToCreateInteger(parts[0]);
					Integer revisionId = Common.tryToCreateInteger(parts[1]);
					TrackerItemDto item = EntityCache.getInstance(user).getTrackerItem(itemId);

					List<TrackerItemRevisionDto> revisions = trackerItemManager.getRevisionHistory(user, item, true, false);

					for (TrackerItemRevisionDto rev : revisions) {
						if (revisionId.equals(rev.getVersion())) {
							item = rev.getDto();
							break;
						}
					}

					TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
					// The layout is looked up for the selected item, which after the loop may be
					// the historical revision rather than the current one.
					TrackerLayoutDto layout = fieldHandler.getItemLayout(item);

					if (layout != null && layout.getField(fieldId) != null) {
						Object fieldValue = layout.getField(fieldId).getValue(item);
						if (fieldValue != null) {
							return fieldValue.toString();
						} else {
							return "";
						}
					} else {
						return "";
					}
				} else {
					return "";
				}
			}
		};
	}

	/** @return the field id */
	public Integer getFieldId() {
		return fieldId;
	}

	/** @param fieldId the field id to initialize */
	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
}
