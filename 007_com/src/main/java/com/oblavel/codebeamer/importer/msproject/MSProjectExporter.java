package com.oblavel.codebeamer.importer.msproject;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sf.mpxj.ConstraintType;
import net.sf.mpxj.CustomField;
import net.sf.mpxj.DataType;
import net.sf.mpxj.Duration;
import net.sf.mpxj.FieldType;
import net.sf.mpxj.ProjectConfig;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Task;
import net.sf.mpxj.TaskField;
import net.sf.mpxj.TaskMode;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.mspdi.MSPDIWriter;
import net.sf.mpxj.writer.ProjectWriter;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

	/**
	 * Class responsible to convert codeBeamer data to ProjectFile
	 */
	public class MSProjectExporter extends MSProjectExchange {

	    private static final Logger logger = Logger.getLogger(MSProjectExporter.class);

		private static final List<TaskField> TEXT_TASK_FIELDS = findTaskFields("Text", DataType.STRING);
		private static final List<TaskField> DATE_TASK_FIELDS = findTaskFields("Date", DataType.DATE);
		private static final List<TaskField> NUMBER_TASK_FIELDS = findTaskFields("Number", DataType.NUMERIC);
	    private static final List<TaskField> BOOLEAN_TASK_FIELDS = findTaskFields("Flag", DataType.BOOLEAN);


		protected static List<TaskField> findTaskFields(String namePrefix, DataType dataType) {
		    List<TaskField> fields = new ArrayList<TaskField>();
		    for (TaskField field : TaskField.values()) {
		        if (field.getName().startsWith(namePrefix)) {
		            // Keeps only fields whose name starts with the prefix and whose data type
		            // matches; a null dataType yields an empty list.
		            if (dataType == null || !field.getDataType().equals(dataType)) {
		                continue;
		            }
		            fields.add(field);
		        }
		    }
		    return fields;
		}

	    /**
	     * Options set for the exporter
	     */
	    @Autowired
	    private Options options = new Options();
		
	    /**
	     * Manager of the task modes of tracker items
	     */
	    @Autowired
	    private TaskModeLabelManager taskModeLabelManager;
	    
	    /**
	     * Helper attribute to be able to create dependencies easily
	     */
	    private Map<Integer, Task> taskForTrackerItem = new HashMap<Integer, Task>();
	    
	    /**
	     * Registry of task fields used
	     */
	    private Map<Integer, TaskField> usedTaskFields = new HashMap<Integer, TaskField>();

	    /**
	     * Layout of our tracker to utilize our custom fields
	     */
	    private TrackerLayoutDto trackerLayout = null;
	    
	    @Autowired
	    private TrackerItemManager trackerItemManager;
	    
        public MSProjectExporter(UserDto user) {
            super(user);
        }

        /**
		 * Export tracker items into MSPDI stream
		 * 
		 * @param items
		 * @param out
		 * @throws IOException
		 */
		public void export(Collection<TrackerItemDto> items, OutputStream out) throws IOException {
			ProjectWriter writer = new MSPDIWriter();	
			ProjectFile project = export(items);
			writer.write(project, out);
			out.close();
		}
		
		/**
		 * Create a new ProjectFile based on the issues given
		 * @param items
		 * @return
		 */
        private ProjectFile export(Collection<TrackerItemDto> items) {
            ProjectFile project = new ProjectFile();
            determineTrackerId(items);
		    export(project, items);
		    return project;
		}
		
		    
		    /**
		     * Find the tracker ID and load layout info
		     * @param items
		     */
		    private void determineTrackerId(Collection<TrackerItemDto> items) {
		        if (!CollectionUtils.isEmpty(items)) {
		            // The first item fixes the tracker; every other item must share it, otherwise
		            // the export fails before any task is made.
		            Integer _trackerId = items.iterator().next().getTracker().getId();
		            for (TrackerItemDto item: items) {
		                if (!Objects.equals(item.getTracker().getId(), _trackerId)) {
		                    throw new IllegalArgumentException("All issues must come from the same tracker");
		                }
		            }
		            this.setTrackerId(_trackerId);
		        }

		    }

		    /**
		     * Modify the given project by appending the items given
		     * @param project
		     * @param items
		     */
		    public void export(final ProjectFile project, Collection<TrackerItemDto> items) {
                msProjectBuilder.setProject(project);
                ProjectConfig cfg = project.getProjectConfig();
                //Enable automatical WBS (task identification)
                cfg.setAutoTaskID(true);
                cfg.setAutoTaskUniqueID(true);
                cfg.setAutoWBS(true);
                
                // Sets the MPX delimiter to the char value 0xFFFF before writing.
                project.getProjectProperties().setMpxDelimiter((char) 0xFFFF);
                
                options.writeToProject(project);
                
                Set<TrackerItemDto> exportedTrackerItems = new LinkedHashSet<TrackerItemDto>(items.size());
                logger.info("Creating MS-tasks for #"+items.size());
                // Reset per export so dependencies and the already-exported check only see tasks
                // made in this call.
                taskForTrackerItem = new HashMap<Integer, Task>();
                for (TrackerItemDto item: items) {
                    Set<TrackerItemDto> exported = createTaskFromTrackerItem(project, null, 0, item, options);
                    exportedTrackerItems.addAll(exported);
                }
                
                //create dependencies between exported tasks
                logger.info("Creating dependencies...");
                // Dependencies are added only after all tasks exist, so either side of a link can
                // be found in taskForTrackerItem.
                exportDependencies(project, exportedTrackerItems);
	        }
		    
		    /**
		     * Wrap an issue to a Task and continue with its children
		     * @param project
		     * @param parent
		     * @param outline
		     * @param item
		     * @param opts settings for this task
		     * @return all tracker items processed in this call, including the descendants of this item
		     */
		    private Set<TrackerItemDto> createTaskFromTrackerItem(final ProjectFile project, 
		            Task parent, final int outline, TrackerItemDto item, Options opts) {
		        Set<TrackerItemDto> exported = new LinkedHashSet<TrackerItemDto>();
		        // An item reached twice, from the top level and as a child, gets one task; its
		        // children are still walked again.
		        Task task = taskForTrackerItem.get(item.getId());
                if (task != null) {
                    if (logger.isDebugEnabled()) logger.debug("Skipping already exported item:"+item);
                    //item is already exported, so we skip it and continue with creating its children
                } else {
                    //load item from DB to be sure it has all fields
                    Integer itemId = item.getId();
                    // Reloaded so every field is filled; an item the user cannot load is skipped
                    // along with its whole subtree.
                    item = trackerItemManager.findById(user , itemId);
                    if (item == null) {
                        String msg = "Can not find item, skipping "+itemId;
                        logger.info(msg);
                        return exported;
                    }
			         exported.add(item);
                    if (parent==null) {
                        task = project.addTask();
                    } else {
                        task = parent.addTask();
                    }
                    // Manual mode is set before populating so field setters do not trigger
                    // automatic rescheduling; the final mode is chosen afterwards.
                    task.setTaskMode(TaskMode.MANUALLY_SCHEDULED);
                    task.setOutlineLevel(outline);
                    task.setConstraintType(ConstraintType.AS_SOON_AS_POSSIBLE);
                    populateTaskFromTrackerItem(project, task, item);                 
                    // The mode is decided after population because it may depend on the values
                    // already written to the task.
                    TaskMode taskMode = opts.getTaskScheduleMode().determineTaskMode(task, item, taskModeLabelManager);
                    task.setTaskMode(taskMode);

                    if (logger.isInfoEnabled()) logger.info(String.format("Task created: %s(%d), mode:%s",task.getName(), task.getID(), task.getTaskMode()));
                    taskForTrackerItem.put(item.getId(), task);
                }
                //descend into children
                List<TrackerItemDto> children = item.getChildren();
			    if (children!=null && !children.isEmpty()) {
				    // Children are reloaded in one batch, and each recursion reloads the child
				    // again before making its task.
				    children = trackerItemManager.findById(user, PersistenceUtils.grabIds(true, children));
				    for (TrackerItemDto child: children) {
				        Set<TrackerItemDto> subexports = createTaskFromTrackerItem(project, task, outline+1, child, options);
				        exported.addAll(subexports);
				    }
			    }
		        return exported;
		    }
		    
		    private boolean exportCustomFields = true;
		    public static final String CB_CUSTOM_FIELD_PREFIX = "cb_";

		    public boolean isExportCustomFields() {
                return exportCustomFields;
            }

            public void setExportCustomFields(boolean exportCustomFields) {
                this.exportCustomFields = exportCustomFields;
            }

            /**
		     * Set the relevant fields of the task wrapping the tracker item
		     * @param project
		     * @param task  task to be set 
		     * @param trackerItem issue to be populated into the task
		     */
			private void populateTaskFromTrackerItem(ProjectFile project, Task task, TrackerItemDto trackerItem) {
			    
			    //first standard one-to-one mapped tracker item fields
			    for (FieldMapping mapping: FieldMapping.values()) {
			        mapping.fromTrackerItemToTask(task, trackerItem, this);
			    }
			    //then custom fields
			    if (exportCustomFields) {
				    for (Integer customFieldId: customFieldMap.values()) {
				        // Fields that already have a fixed mapping are skipped so a value is not
				        // written twice.
				        FieldMapping mapping = FieldMapping.findByLabelId(customFieldId);
				        if (mapping!=null) {
				            //field is previously exported directly by mapping
				            if (logger.isDebugEnabled()) logger.debug("Skipping already exported field, it won't be exported as custom field:"+mapping);
				            continue;
				        }
				        TaskField field = findTaskField(project, customFieldId);
				        if (field!=null) {
				            Object value = TrackerLayoutLabelDto.getValue(trackerItem, customFieldId);
				            // Named objects are exported by their name, then treated as strings.
				            if (value instanceof NamedDto) {
				                value = ((NamedDto) value).getName();
				            }
				            if (value instanceof String) {
				                //make the string content safe for a custom field
				                String safe = (String) value;
				                value = msProjectBuilder.createSafeCustomFieldContent(safe);
				            }
				            Object converted = DataTypeConversions.ensureValueMatchesFieldType(field, value, project);
				            // A value that cannot be converted to the field type is left unset
				            // rather than written as null.
				            if (converted!=null) {
				                task.set((FieldType) field, converted);
				            }
				        }
				    }
			    }
			}

	        /**
	         * Assign a free task field to the given field ID
	         * @param customFieldId
	         * @return null if no field is available
	         */
	        private TaskField findTaskField(ProjectFile project, Integer customFieldId) {
	            TaskField result = null;
	            // Unboxing throws a NullPointerException when customFieldId is null.
	            switch (customFieldId) {
                    case 79 : { //this field is never exported as custom field
                        return null;
                    }
	                default: {
    	                // Each custom field keeps the task field it got first, so all tasks use
    	                // the same column for it.
    	                if (usedTaskFields.containsKey(customFieldId)) {
    	                    return usedTaskFields.get(customFieldId);
    	                } else {
    	                    //find assign a free field by type
    	                    if (trackerLayout==null) {
    	                        trackerLayout = findTrackerLayout(trackerId);
    	                    }
    	                    TrackerLayoutLabelDto label = trackerLayout.getField(customFieldId);
    	                    if (label == null) {
    	                        return null;
    	                    } else {
    	                        List<TaskField> possibleFields = new ArrayList<TaskField>(); 
        	                    // A value class outside the four handled kinds gives an empty
        	                    // candidate list, so the field is not exported.
        	                    Class cls = label.getValueClass();
        	                    //TODO: handle usersDto, resources, categories
        	                    if (String.class.isAssignableFrom(cls) || NamedDto.class.isAssignableFrom(cls)) {
        	                        possibleFields.addAll(TEXT_TASK_FIELDS);
        	                    } 
        	                    
                                else if (Date.class.isAssignableFrom(cls)) {
        	                        possibleFields.addAll(DATE_TASK_FIELDS);
        	                    } else if (Boolean.class.isAssignableFrom(cls)) {
        	                        possibleFields.addAll(BOOLEAN_TASK_FIELDS);
        	                    } 
        	                    else if (Number.class.isAssignableFrom(cls)) {
        	                        possibleFields.addAll(NUMBER_TASK_FIELDS);
        	                    } 
        	                    
        	                    // Taking the first free slot means fields beyond the available
        	                    // Text, Date, Flag or Number slots are dropped.
        	                    possibleFields.removeAll(usedTaskFields.values());
        	                    if (possibleFields.isEmpty()) {
        	                        return null;
        	                    } else {
        	                        result = possibleFields.get(0);
        	                        usedTaskFields.put(customFieldId, result);
        	                        //set the alias of the field accordingly
        	                        String alias = getTaskFieldAlias(label);
        	                        // The alias is set only if the project already holds a
        	                        // CustomField entry for this slot.
        	                        CustomField f = project.getCustomFields().getCustomField((FieldType) result);
        	                        if (f!= null) {
        	                            f.setAlias(alias);
        	                        }
        	                        return result;
        	                    }
    	                    }
    	                }
	                }
	            }
            }

            /**
	         * Convert a label to a characteristic alias
	         * @param label
	         * @return
	         */
	        protected String getTaskFieldAlias(TrackerLayoutLabelDto label) {
	            // Example: a label "Severity" becomes the alias "cb_Severity".
	            return CB_CUSTOM_FIELD_PREFIX+label.getLabel();
	        }
	        
			
			/**
			 * Manager finding the dependencies of tracker items
			 */
			@Autowired
			private DependencyManager dependencyManager = new DependencyManager();
			
			/**
			 * Add directed MS-Project type post-dependencies to the task list assuming that 
			 * all predecessors are already created as MS-tasks. Only the dependenices will be added
			 * among the items in the exported set.
			 * @param project
			 * @param exported all items creation for the project 
			 */
			private void exportDependencies(ProjectFile project, Set<TrackerItemDto> exported) {
				for (TrackerItemDto item: exported) {
					List<AssociationDto<?, ?>> deps = dependencyManager.findDependencies(user, item);
					for (AssociationDto dep: deps) {
						//the dependency sits on a predecessor to task
						VersionReferenceDto from = dep.getFrom();
						VersionReferenceDto to = dep.getTo();
						// Links with a missing end are skipped because no task can stand for that
						// side.
						if (to == null || to.getId()==null || from == null || from.getId()==null) {
						    //do not create dependency on a non-existing (non-exported item)
						    if (logger.isDebugEnabled()) logger.debug("Skipping dependency because either the From or To side is missing:"+dep);
						} else {
							// The association's "to" side is the predecessor and "from" is the
							// successor; a link to an item outside this export is dropped.
							Task predecessor = taskForTrackerItem.get(to.getId());
							Task successor = taskForTrackerItem.get(from.getId());
							if (successor != null && predecessor != null) {
								//we can create a dependency assuming that both tasks are created in the project
								RelationType relationType = DependencyManager.findRelationTypeInDescription(dep.getDescription());
								if (relationType==null) {
								 //by default populate "finish to start" going from predecessor to successor
								 relationType =RelationType.FINISH_START;
								} 
								// Links are always created with zero lag.
								Duration lag = Duration.getInstance(0, TimeUnit.DAYS);
								successor.addPredecessor(predecessor, relationType, lag);
                                if (logger.isInfoEnabled()) logger.info(String.format("Dependency created: %s(%d) -> %s(%d)",predecessor.getName(), to.getId(), successor.getName(), from.getId()));

							}
						}
					}
				}
			}


			public Options getOptions() {
				return options;
			}

			public void setOptions(Options options) {
				this.options = options;
			}
			
			public void setDuration(Task task, Duration dur) {
				//TODO: check this nonsense mess with duration
				task.setManualDuration(dur);
				// Both values are set so manually scheduled and automatic tasks show the same
				// duration.
				task.setDuration(dur);
			}

	    }
