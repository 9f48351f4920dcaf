package com.oblavel.codebeamer.importer.msproject;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;

import net.sf.mpxj.TaskMode;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Mark TrackerItems (Issues) with MS-Project TaskMode property {@link TaskMode} in a Tag (Label).
 * Use a Tag (Label) named "MS-PROJECT MANUALLY_SCHEDULED", or "MS-PROJECT AUTO_SCHEDULED",
 * to determine if the TrackerItem was scheduled MANUALLY or AUTOMATICALLY in MS-Project.
 * There is no equivalent of that property in codeBeamer, still useful to determine the scheduling
 * of a Task after Exporting/importing data again from and to MS-Project.
 *
 */
public class TaskModeLabelManager {

	private static final Logger logger = Logger.getLogger(TaskModeLabelManager.class);

	@Autowired
	private EntityLabelManager entityLabelManager;

	/**
	 * Items not yet saved (no id) are ignored; any failure while saving tags is only logged, so it
	 * never stops the caller.
	 */
	public void setTaskMode(UserDto user, TrackerItemDto item, TaskMode taskMode) {
		if (item == null || item.getId() == null) {
			return;
		}

		if(logger.isDebugEnabled()) {
			logger.debug("Saving task-mode to a Tag on " + item +", mode:" + taskMode);
		}

		try {
			List<LabelDto> labels = findLabels(user, item);

			// task-mode tag is already set
			if(taskMode!=null && Iterables.indexOf(labels, isTaskModeLabel(taskMode))!=-1) {
				return;
			}

			// remove all task-mode tags from the item
			for (TaskMode tm : TaskMode.values()) {
				Iterables.removeIf(labels, isTaskModeLabel(tm));
			}

			if(taskMode!=null) {
				labels.add(createLabel(taskMode));
			}
			entityLabelManager.setEntityLabels(user, EntityCache.TRACKER_ITEM_TYPE, item.getId(), labels);
		} catch (Throwable th) {
			logger.info("Failed to save task-mode on " + item + ", mode:" + taskMode +", user:"+user, th);
		}
	}

	/**
	 * Tags match on display name only, for example "MS-PROJECT AUTO_SCHEDULED".
	 */
	private Predicate<LabelDto> isTaskModeLabel(TaskMode tm) {
		final LabelDto label = createLabel(tm);
		return new Predicate<LabelDto>() {
			@Override
			public boolean apply(LabelDto input) {
				return input.getDisplayName().equals(label.getDisplayName());
			}
		};
	}

	private LabelDto createLabel(TaskMode tm) {
		String tagName = getTagName(tm);
		LabelDto label = new LabelDto();
		label.setDisplayName(tagName);
		return label;
	}

	/**
	 * Returns null for unsaved items or items without a task-mode tag; if several are present, the
	 * first in TaskMode declaration order wins.
	 */
	public TaskMode getTaskMode(UserDto user, TrackerItemDto item) {
		List<LabelDto> labels = findLabels(user, item);
		if(CollectionUtils.isEmpty(labels)) {
			return null;
		}
		// lookup task-mode tag
		for (TaskMode tm : TaskMode.values()) {
			if(Iterables.find(labels, isTaskModeLabel(tm), null)!=null) {
				return tm;
			}
		}
		return null;
	}

	private List<LabelDto> findLabels(UserDto user, TrackerItemDto item) {
		if (item == null || item.getId() == null) {
			// A mutable list, because setTaskMode adds to and removes from what this returns.
			return new ArrayList<LabelDto>(1);
		}
		return entityLabelManager.findLabelsByEntityAndUser(user, EntityCache.TRACKER_ITEM_TYPE, item.getId());
	}

	private static String getTagName(TaskMode taskMode) {
		return "MS-PROJECT " + taskMode.name();
	}

}
