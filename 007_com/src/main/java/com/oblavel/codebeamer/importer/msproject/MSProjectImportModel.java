/*
 * Holds MS-Project import data as a list of rows: each row tied to a task is a TaskInfo that
 * records its row position, task ID, parent and predecessor task IDs and task mode, and element 0
 * serves as the header row. The add method fills both the list and an index by task ID, and that
 * index turns task ID links into row-index maps for the hierarchy and for predecessors. During
 * import the call order matters. beforeImport clears old tracker items, wires the managers and
 * stores the user. onImport attaches each created tracker item to its row. afterImportComplete
 * then saves dependencies and task modes for the rows that received an item.
 */
package com.oblavel.codebeamer.importer.msproject;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.flow.importer.IImportHierarchyBuilder;
import com.oblavel.codebeamer.flow.importer.IImportPostProcessor;
import com.oblavel.codebeamer.flow.importer.dataproviders.DefaultImportMetaData;
import com.oblavel.codebeamer.flow.importer.dataproviders.IImportData;
import com.oblavel.codebeamer.flow.importer.dataproviders.IImportMetaData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.mpxj.Duration;
import net.sf.mpxj.Task;
import net.sf.mpxj.TaskMode;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Rows are plain lists of cells, so methods that need task data check each row for TaskInfo with
 * instanceof and skip the others.
 */
public class MSProjectImportModel<T> extends ArrayList<List<T>>  implements IImportData, IImportHierarchyBuilder, IImportPostProcessor {
	
	private static final Logger logger = Logger.getLogger(MSProjectImportModel.class);

	/**
	 * Throws IndexOutOfBoundsException when no row has been added yet.
	 */
	public List<T> getHeaderRow() {
		return get(0);
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
	
	private Options options;
	
	public Options getOptions() {
		return options;
	}

	public void setOptions(Options options) {
		this.options = options;
	}

	/**
	 * Replaces every Duration cell in place with a SerializableDuration wrapper, in all rows
	 * including plain ones; other cell values are left unchanged.
	 */
	public void ensureSerializable() {
		for (List row: this) {
			for (int i = 0; i < row.size(); i++) {
				Object value = row.get(i);
				if (value instanceof Duration) {
					Object serializable = new SerializableDuration((Duration) value);
					row.set(i, serializable);
				}
			}
		}
	}
	
	@Override
	public IImportMetaData getImportMetaData() {
		return new DefaultImportMetaData();
	}
	
	/**
	 * Figure out the parent relationships
	 */
	@Override
	public Map<Integer, Integer> discoverIssueHierarchy(ImportIssueForm importIssueForm, 
			List<? extends List<?>> data, boolean cleanData)  {
		// Built only from the stored task infos; the form, data and cleanData arguments are not
		// read. For example, task 7 at row 3 whose parent is task 2 at row 1 gives the entry 3 ->
		// 1, while a task whose parent ID is unknown or null gets no entry.
		Map<Integer, Integer> hierarchy = new LinkedHashMap<Integer, Integer>();
		for (TaskInfo taskInfo: getTaskInfos()) {
			TaskInfo<T> parentTaskInfo = getTaskInfoById(taskInfo.getParentId());
			if (parentTaskInfo != null) {
				Integer rowIdx = taskInfo.getRowIdx();
				Integer parentIdx = parentTaskInfo.getRowIdx();
				if (rowIdx!=null && parentIdx!=null) {
					hierarchy.put(rowIdx, parentIdx);
				}
			}
		}
		return hierarchy;
	}

	/**
	 * Task infos of this importModel by their task ID
	 */
	private Map<Integer, TaskInfo<T>> taskInfosByTaskId = new LinkedHashMap<Integer, TaskInfo<T>>();
	
    /**
     * Transient fields are not kept across serialization; beforeImport sets the user and autowires
     * the managers again before the save methods use them.
     */
    transient private UserDto importUser;
    
    @Autowired
    transient private DependencyManager dependencyManager;
    
    @Autowired
    transient private TaskModeLabelManager taskModes;
    
    
    public void add(List<T> row, Task task) {
		// The row index is the list size before adding, so it equals the row's position in this
		// list.
		int rowIdx = size();
		TaskInfo<T> taskInfo = new TaskInfo<T>(task, rowIdx, row);
		super.add(taskInfo);
		// Rows without a task or task ID are still stored, but they cannot be found by ID, so no
		// hierarchy or predecessor lookup can reach them.
		if (task == null || task.getID()==null) {
			//fake rows not related to any task
		} else {
			// A later task with the same ID replaces the earlier entry in the index, although both
			// rows stay in the list.
			taskInfosByTaskId.put(task.getID(), taskInfo);
		}
	}
	
	public Integer getRowIdx(Task task) {
		TaskInfo taskInfo = getTaskInfo(task);
		return taskInfo==null ? null : taskInfo.getRowIdx();
	}
	
	private TaskInfo getTaskInfoById(Integer taskId) {
		if (taskId != null) {
			return taskInfosByTaskId.get(taskId);
		}
		return null;
	}
	
	private TaskInfo getTaskInfo(Task task) {
		if (task == null) {
			return null;
		}
		return getTaskInfoById(task.getID());
	}
	
	/**
	 * Collect all predecessor indexes by row ID
	 * @return
	 */
	public Map<Integer, List<Integer>> getPredecessorsIndexes() {
		// Keys are row positions and values are the row indexes of that row's predecessors.
		// Predecessors whose task ID is not indexed are dropped, and rows with no resolved
		// predecessor get no key.
		HashMap<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
		int i=0;
		for (List row: this) {
			List<Integer> transformed = new ArrayList<Integer>();
			if (row instanceof TaskInfo) {
				TaskInfo<T> taskInfo = (TaskInfo<T>) row;
				for (PredecessorRelation<Integer> pred: taskInfo.getPredecessors()) {
					Integer predTaskId = pred.getPredecessor();
					TaskInfo<T> predTask = getTaskInfoById(predTaskId); 
					if (predTask != null) {
						Integer predRowIdx = predTask.getRowIdx(); 
						if (predRowIdx != null) {
							transformed.add(predRowIdx);
						}
					}
				}
			}
			if (!transformed.isEmpty()) {
				map.put(i, transformed);
			}
			i++;
		}
		
		return map;
	}
	
	@Override
	public void beforeImport(HttpServletRequest request, UserDto user, ImportIssueForm form) {
		// Clearing items first means a row that onImport does not report in this run has no
		// tracker item, so the save methods skip it.
		for (List<T> row: this) {
			if (row instanceof TaskInfo) {
				((TaskInfo) row).setTrackerItemDto(null);
			}
		}
		ControllerUtils.autoWire(this, request);
		this.importUser = user;
	}
	
	@Override
	public void onImport(TrackerItemDto imported, int rowIdx) {
		if(imported != null) {
			// rowIdx is one-based relative to this list: a rowIdx of 1 updates element 0.
			List<T> row = get(rowIdx-1);
			if (row instanceof TaskInfo) {
				TaskInfo<T> taskInfo = (TaskInfo<T>) row;
				taskInfo.setTrackerItemDto(imported);
			}
		}
	}
	
	@Override
	public void afterImportComplete(List<TrackerItemDto> imported, boolean sucessful) {
		if (sucessful) {
			logger.info("Saving MS-Project dependencies to imported issues #"+imported.size());
			if (logger.isDebugEnabled()) logger.debug("Issues:"+imported);

			// ChangeVetoedException is checked, so it is rethrown wrapped in
			// CodebeamerRuntimeException, and in that case task modes are not saved.
			try {
				savePredecessorDependencies();
			} catch (ChangeVetoedException ex) {
				throw new CodebeamerRuntimeException(ex);
			}
			
			saveTaskModes();
		}
	}
	
	private List<TaskInfo> getTaskInfos() {
	    List<TaskInfo> infos = new ArrayList<TaskInfo>(this.size());
	    for (List<T> row: this) {
			if (row instanceof TaskInfo) {
				TaskInfo<T> info = (TaskInfo<T>) row;
				infos.add(info);
			}
		}
		return infos;
    }

    public void savePredecessorDependencies() throws ChangeVetoedException {
	    for (TaskInfo<T> info: getTaskInfos()) { 
	        TrackerItemDto item = info.getTrackerItemDto();
	        if (item != null) {
	            // Starts empty so that an item whose predecessors are null still gets
	            // saveDependencies called, with an empty list.
	            List<PredecessorRelation<TrackerItemDto>> predecessorItems = Collections.emptyList();
	         
	            if (info.getPredecessors() != null) {
	                predecessorItems = FluentIterable.from(info.getPredecessors())
	                        .transform(new Function<PredecessorRelation<Integer>, 
	                        		   PredecessorRelation<TrackerItemDto>>() {
		                            @Override
		            				public PredecessorRelation<TrackerItemDto> apply(
		                            		final PredecessorRelation<Integer> input) {
		                                 // Each predecessor task ID is mapped to the tracker item
		                                 // created for it. A predecessor with no indexed row or no
		                                 // imported item yields null, and the notNull filter
		                                 // removes it.
		                                 Integer taskId = input.getPredecessor();
		                                 TaskInfo pred = getTaskInfoById(taskId);
		                                 if (pred != null && pred.getTrackerItemDto() !=null) {
		                                     PredecessorRelation<TrackerItemDto> relation 
		                                     	= new PredecessorRelation<TrackerItemDto>(
		                                    		 pred.getTrackerItemDto(), 
		                                    		 input.getRelationType());
		                                     return relation;
		                                 } else {
		                                     return null;
		                                 }
		                            }
	                        }).filter(Predicates.notNull())
	                        .toList();
	            }
	            dependencyManager.saveDependencies(importUser, item, predecessorItems);
	        }
	    }
	}
	
	public void saveTaskModes() {
		for (TaskInfo<T> tInfo: getTaskInfos()) {
			TrackerItemDto ti = tInfo.getTrackerItemDto();
			if (ti != null) {
				TaskMode taskMode = tInfo.getTaskMode();
				// Every row with an imported item gets its task mode written, including a null
				// mode.
				taskModes.setTaskMode(importUser, ti, taskMode);
			}
		}
	}
	
	@Override
	public void close() throws IOException {
		
	}
	
}
