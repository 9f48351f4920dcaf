package com.oblavel.codebeamer.importer.msproject;

import com.google.common.collect.ForwardingList;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sf.mpxj.Relation;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Task;
import net.sf.mpxj.TaskMode;

import org.apache.commons.collections.CollectionUtils;

/**
 * A data structure to keep both the MS-Project task information and the built TrackerItemDto related to the task together to
 * set parent tasks and predecessors relationships both by row index but keeping the link to the actual objects too.
 *
 * Use this object to keep both Task (from MS-Project) and TrackerItemDto (from CB) related information.
 * This way we know how to set parent/predecessors later on when the underlying TrackerItemDto is saved.
 *
 * @param <T> the type of the row data elements
 */
class TaskInfo<T> extends ForwardingList<T> implements Serializable {

	/**
	 * Ids are MS-Project task ids, not row indexes; parent and predecessors refer to tasks through
	 * these ids.
	 */
	private Integer taskId;

	private Integer rowIdx;

	private TaskMode taskMode;

	/**
	 * Stays null for top-level tasks.
	 */
	private Integer parentId = null;

	/**
	 * Predecessor relations, referencing the predecessors by their MS-Project task id.
	 */
	public List<PredecessorRelation<Integer>> predecessors = new ArrayList<PredecessorRelation<Integer>>();

	private TrackerItemDto trackerItemDto;

	private List<T> data;

	/**
	 * Parent and predecessor ids are captured here so the MPXJ Task itself need not be kept or
	 * serialized.
	 */
	public TaskInfo(Task task, int rowIdx, List<T> data) {
		this.taskId = task.getID();
		this.rowIdx = rowIdx;
		this.taskMode = task.getTaskMode();

		if (task.getParentTask() != null) {
			this.parentId = task.getParentTask().getID();
		}
		collectPredecessorsRelations(task);
		this.data = data;
	}


	@Override
	protected List<T> delegate() {
		return data;
	}

	public Integer getTaskId() {
		return taskId;
	}

	public Integer getRowIdx() {
		return rowIdx;
	}


	public TaskMode getTaskMode() {
		return taskMode;
	}


	public Integer getParentId() {
		return parentId;
	}

	private void collectPredecessorsRelations(Task task) {
		if (task == null || CollectionUtils.isEmpty(task.getPredecessors())) {
			return;
		}
		for (Relation r : task.getPredecessors()) {
			// A relation may point either way, so the end that is not this task is taken as the
			// predecessor.
			Task relatedTask = r.getSourceTask() != task ? r.getSourceTask() : r.getTargetTask();
			RelationType type = r.getType();
			PredecessorRelation<Integer> pred = new PredecessorRelation<Integer>(relatedTask.getID(), type);
			predecessors.add(pred);
		}
	}

	public List<PredecessorRelation<Integer>> getPredecessors() {
		return predecessors;
	}


	public TrackerItemDto getTrackerItemDto() {
		return trackerItemDto;
	}


	public void setTrackerItemDto(TrackerItemDto trackerItemDto) {
		this.trackerItemDto = trackerItemDto;
	}

	/**
	 * The list operations, toString included, act on the row data only, not on the task fields.
	 */
	@Override
	public String toString() {
		return super.toString();
	}
}
