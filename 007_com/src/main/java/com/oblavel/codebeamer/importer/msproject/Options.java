/*
 * Holds the import settings: the story-point to hours factor, working-time conversions and how
 * each task's schedule mode is chosen. writeToProject stores them in an MPXJ project's properties
 * as minutes per day and week, days per month, and a custom storyPointsToHours property.
 * readFromProject reads them back, dividing minutes by 60. The getters fall back to 8 hours a day,
 * 40 hours a week and 20 days a month when unset, so writing untouched options stores those
 * defaults.
 */
package com.oblavel.codebeamer.importer.msproject;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.ProjectProperties;
import net.sf.mpxj.Task;
import net.sf.mpxj.TaskMode;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Hold MS-Project related options and settings.
 */
public class Options implements Serializable {

	private static final Logger logger = Logger.getLogger(Options.class);

	/**
	 * Use this to set/retrieve the hours conversion to story-points.
	 * Default null means no conversion.
	 */
	private Double storyPointsToHours = null;

	/**
	 * The Working time conversion hours values for tasks (days, weeks).
	 */
	private Double hoursPerDay, hoursPerWeek;
	private Double daysPerMonth;

	/**
	 * Each constant picks the MPXJ TaskMode for one task: manual and auto always return a fixed
	 * mode, while smart derives it per task.
	 */
	public enum TaskSchedule {
		manual {
			@Override
			public TaskMode determineTaskMode(Task task, TrackerItemDto item, TaskModeLabelManager taskModeLabelManager) {
				return TaskMode.MANUALLY_SCHEDULED;
			}
		},
		auto {
			@Override
			public TaskMode determineTaskMode(Task task, TrackerItemDto item, TaskModeLabelManager taskModeLabelManager) {
				return TaskMode.AUTO_SCHEDULED;
			}
		},
		smart {
			@Override
			public TaskMode determineTaskMode(Task task, TrackerItemDto item, TaskModeLabelManager taskModeLabelManager) {
				// An existing task-mode tag on the item wins. It is looked up with a null user,
				// and when the label manager is absent or finds no tag, the choice falls through
				// to the task's dates.
				if(taskModeLabelManager!=null) {
					// Look for existing TaskMode tag, to derive the schedule from that
					TaskMode tm = taskModeLabelManager.getTaskMode(null, item);
					if(tm!=null) {
						if(logger.isDebugEnabled()) {
							logger.debug("Found TaskMode tag on " + item + " using that as TaskMode:" + tm);
						}
						return tm;
					}
				}
				// Decide from MS-Project data (not from CB)
				TaskMode schedule = TaskMode.MANUALLY_SCHEDULED;
				try {
					// tasks with dates are defaulted to MANUAL,
					// tasks without dates are AUTO
					if(task.getStart()!=null && task.getFinish()!=null) {
						return schedule;
					} else {
						logger.info("Setting automatic shedule for task without explicit dates:" + item);
						return TaskMode.AUTO_SCHEDULED;
					}
				} catch (Throwable th) {
					logger.warn("Can not determine Task schedule, using default:");
					return schedule;
				}
			}
		};

		public abstract TaskMode determineTaskMode(Task task, TrackerItemDto item, TaskModeLabelManager taskModeLabelManager);
	};

	/**
	 * Default use smart for TaskMode.
	 */
	private TaskSchedule taskScheduleMode = TaskSchedule.smart;

	public static final String CUSTOM_PROP_storyPointsToHours = "storyPointsToHours";

	/**
	 * Default smart
	 */
	public TaskSchedule getTaskScheduleMode() {
		return taskScheduleMode;
	}

	public void setTaskScheduleMode(TaskSchedule taskScheduleMode) {
		this.taskScheduleMode = taskScheduleMode;
	}

	/**
	 * All available schedule modes.
	 */
	public TaskSchedule[] getScheduleModes() {
		return TaskSchedule.values();
	}


	/**
	 * 1 story-point is how much hours.
	 * Default null which means to NOT use story-points
	 */
	public Double getStoryPointsToHours() {
		return storyPointsToHours;
	}

	public void setStoryPointsToHours(Double storyPointsToHours) {
		this.storyPointsToHours = storyPointsToHours;
	}

	/**
	 * Default 8
	 */

	public Double getHoursPerDay() {
		if(hoursPerDay==null) {
			return 8d;
		}
		return hoursPerDay;
	}


	public void setHoursPerDay(Double hoursPerDay) {
		this.hoursPerDay = hoursPerDay;
	}


	/**
	 * Default 40
	 */
	public Double getHoursPerWeek() {
		if(hoursPerWeek==null) {
			return 40d;
		}
		return hoursPerWeek;
	}


	public void setHoursPerWeek(Double hoursPerWeek) {
		this.hoursPerWeek = hoursPerWeek;
	}


	private Double getMinutesPerDay() {
		// With the default 8 hours a day this gives 480 minutes, the unit the project properties
		// use.
		return 60d*getHoursPerDay();
	}


	private void setMinutesPerDay(Double d) {
		// 480.0 minutes becomes 8.0 hours. A null stays null, so getHoursPerDay falls back to 8.
		setHoursPerDay(minToHours(d));
	}

	private Double getMinutesPerWeek() {
		return 60d*getHoursPerWeek();
	}

	private void setMinutesPerWeek(Double d) {
		setHoursPerWeek(minToHours(d));
	}


	private Double minToHours(Double d) {
		if(d!=null) {
			d = d/60d;
		}
		return d;
	}


	/**
	 * Default 20
	 */
	public Double getDaysPerMonth() {
		if(daysPerMonth==null) {
			return 20d;
		}
		return daysPerMonth;
	}


	/**
	 * Number of days per month.
	 */

	public void setDaysPerMonth(Double daysPerMonth) {
		this.daysPerMonth = daysPerMonth;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Copies the header's custom properties into a new map, so edits reach the header only through
	 * setCustomProperties. With no header or no properties the map is empty.
	 */
	private Map<String, Object> getCustomProperties(ProjectProperties header) {
		Map<String, Object> customProps = null;
		if(header!=null && header.getCustomProperties()!=null) {
			customProps = new LinkedHashMap<String, Object>(header.getCustomProperties());
		}

		if(customProps==null) {
			customProps = new LinkedHashMap<String, Object>();
		}
		return customProps;
	}

	public void writeToProject(ProjectFile project) {
		ProjectProperties header = project.getProjectProperties();
		if(header!=null) {
			header.setMinutesPerDay(getMinutesPerDay());
			header.setMinutesPerWeek(getMinutesPerWeek());
			header.setDaysPerMonth(getDaysPerMonth());

			Map<String, Object> customProps = getCustomProperties(header);

			// Written even when null, so a null factor replaces any earlier value under this key.
			customProps.put(CUSTOM_PROP_storyPointsToHours, storyPointsToHours);
			header.setCustomProperties(customProps);

			logger.info("Options are written to project " + project +", opts:" + this);
		} else {
			logger.warn("No header is found in project " + project);
		}
	}


	public void readFromProject(ProjectFile project) {
		ProjectProperties header = project.getProjectProperties();
		if(header!=null) {
			setMinutesPerDay(numToDouble(header.getMinutesPerDay()));
			setMinutesPerWeek(numToDouble(header.getMinutesPerWeek()));
			// Assigned directly. A missing value leaves the field null, and getDaysPerMonth then
			// returns 20.
			daysPerMonth = numToDouble(header.getDaysPerMonth());

			try {
				Map<String, Object> customProps = getCustomProperties(header);
				Object storyPoints = customProps.get(CUSTOM_PROP_storyPointsToHours);
				if(storyPoints!=null) {
					// Parsed through its string form, so a stored Number or a numeric String both
					// work: "2.5" becomes 2.5. An unparsable value throws, is logged below, and
					// leaves the previous factor in place.
					storyPointsToHours = Double.valueOf(String.valueOf(storyPoints));
				}
			} catch (Throwable th) {
				logger.info("Failed to read "+CUSTOM_PROP_storyPointsToHours+" from project " + project, th);
			}
		} else {
			logger.warn("No header is found in project " + project);
		}
		logger.info("Using options as read from project"+project +", opts:" + this);
	}



	private Double numToDouble(Number num) {
		if(num==null) {
			return null;
		}
		return num.doubleValue();
	}

}
