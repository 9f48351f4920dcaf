/*
 * Maps individual fields between MS Project tasks (read through MPXJ) and codeBeamer tracker
 * items. Each enum constant pairs a codeBeamer label id with one MPXJ task field. On import,
 * fromTaskToTrackerItem mostly calls getValueFromTask and writes the result into the item. On
 * export, fromTrackerItemToTask writes item values onto the task. Unit, priority, hyperlink and
 * resource conversions go through the shared MSProjectBuilder, which is passed in directly on
 * import and reached through MSProjectExporter on export. The static lookups return the first
 * constant in declaration order that matches a task field or a label id.
 */
package com.oblavel.codebeamer.importer.msproject;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.mpxj.Duration;
import net.sf.mpxj.Priority;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Resource;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.Task;
import net.sf.mpxj.TaskField;
import net.sf.mpxj.TaskType;
import net.sf.mpxj.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * Common code for mapping fields between MS project and codeBeamer.
 */
public enum FieldMapping {

  /**
   * Constants with a null label id are never returned by findByLabelId; their inherited methods do
   * nothing, and their getValueFromTask returns null.
   */
  SKIP_SUMMARY(null, TaskField.SUMMARY),
  SKIP_MILESTONE(null, TaskField.MILESTONE),

  ID(0, TaskField.HYPERLINK_ADDRESS) {
    @Override
    public void fromTaskToTrackerItem(Task task, TrackerItemDto trackerItem, MSProjectBuilder projectBuilder) {
      // Passes a null tracker because the id does not depend on it; if no id can be parsed, the
      // item id is set to null.
      Integer id = (Integer)getValueFromTask(task, projectBuilder, null);
      trackerItem.setId(id);
    }
    public Object getValueFromTask(Task task, MSProjectBuilder projectBuilder, TrackerDto tracker) {
      String hyperlink = task.getHyperlinkAddress();
      Integer id = null;
      try {
        if ( !StringUtils.isBlank(hyperlink) ) {
          // The id is the last path segment of the link written by setTaskHyperlink, so a link
          // ending in "/1234" gives "1234" and then 1234.
          String idStr = StringUtils.substringAfterLast(hyperlink, "/");
          id = Integer.valueOf(idStr);
        }
      } catch (Throwable th) {
        logger.info("Failed to parse id from hyperlink <" + hyperlink + ">, ignoring", th);
      }
      return id;
    }
    public void fromTrackerItemToTask(Task task, TrackerItemDto trackerItem, MSProjectExporter exporter) {
      MSProjectBuilder projectBuilder = exporter.getMsProjectBuilder();
      projectBuilder.setTaskHyperlink(task, trackerItem);
    }
  },

  PRIORITY(2, TaskField.PRIORITY) {
    public void fromTaskToTrackerItem(Task task, TrackerItemDto trackerItem, MSProjectBuilder projectBuilder) {
      logger.warn("Not yet implemented!");
    }
    public Object getValueFromTask(Task task, MSProjectBuilder projectBuilder, TrackerDto tracker) {
      Priority prio = task.getPriority();
      if (prio == null) {
        return null;
      }
      // Requirement trackers use a coarser scale with only ids 1, 3 and 5, so the nearest match is
      // searched among those keys only.
      Map<Integer, String> prioNamesMapping = prioNames;
      if (tracker != null && tracker.isRequirement()) {
        prioNamesMapping = requirementsPrioNames;
      }
      // E.g. an MS Project priority of 700 is closest to 600 (id 2), which gives "High" for
      // ordinary trackers; for requirements, ids 1 and 3 tie at a distance of 200.
      Integer closest = projectBuilder.getClosestCBPriority(prio, prioNamesMapping.keySet());
      if (closest == null) {
        return null;
      }
      return prioNamesMapping.get(closest);
    }
    public void fromTrackerItemToTask(Task task, TrackerItemDto trackerItem, MSProjectExporter exporter) {
      try {
        Integer prio = trackerItem.getPriority();
        MSProjectBuilder projectBuilder = exporter.getMsProjectBuilder();
        projectBuilder.setTaskPriority(task, prio);
      } catch (NullPointerException ex) {
        ex.printStackTrace();
      }
    }
  },

  NAME(3, TaskField.NAME) {
    public void fromTaskToTrackerItem(Task task, TrackerItemDto trackerItem, MSProjectBuilder projectBuilder) {
      String name = (String)getValueFromTask(task, projectBuilder, null);
      trackerItem.setName(name);
    }

    public Object getValueFromTask(Task task, MSProjectBuilder projectBuilder, TrackerDto tracker) {
      // An empty task name becomes "<No name>"; longer names are cut to 255 characters by
      // abbreviateFieldValue.
      String name = projectBuilder.abbreviateFieldValue(StringUtils.defaultIfEmpty(task.getName(), "<No name>"));
      return name;
    }

    public void fromTrackerItemToTask(Task task, TrackerItemDto trackerItem, MSProjectExporter exporter) {
      task.setName(trackerItem.getName());
    }
  },

  DESCRIPTION(80, TaskField.NOTES) {
    public void fromTaskToTrackerItem(Task task, TrackerItemDto trackerItem, MSProjectBuilder projectBuilder) {
      String desc = (String)getValueFromTask(task, projectBuilder, null);
      trackerItem.setDescription(desc);
    }

    public Object getValueFromTask(Task task, MSProjectBuilder projectBuilder, TrackerDto tracker) {
      // Reuses the ID mapping, so any task whose hyperlink yields a parseable item id returns
      // DO_NOT_MODIFY_VALUE instead of its notes.
      Object id = ID.getValueFromTask(task, projectBuilder, tracker);
      if (id != null) {
        // The task refers to an existing item: keep its description as it was before.
        return DO_NOT_MODIFY_VALUE;
      }
      // New items without notes get "--", so the returned description is never empty.
      String desc = StringUtils.defaultIfEmpty(task.getNotes(), "--");
      return desc;
    }

    public void fromTrackerItemToTask(Task task, TrackerItemDto trackerItem, MSProjectExporter exporter) {
      if (!StringUtils.isBlank(trackerItem.getDescription())) {
        MSProjectBuilder projectBuilder = exporter.getMsProjectBuilder();
        // Descriptions use the builder's abbreviateLength (1000 by default) rather than the
        // 255-character limit of other fields; blank descriptions leave the task notes untouched.
        String desc = StringUtils.abbreviate(trackerItem.getDescription(), projectBuilder.abbreviateLength);
        task.setNotes(desc);
      }
    }
  },

  START_DATE(8, TaskField.START) {
    public void fromTaskToTrackerItem(Task task, TrackerItemDto trackerItem, MSProjectBuilder projectBuilder) {
      trackerItem.setStartDate((Date)getValueFromTask(task, projectBuilder, null));
    }

    public Object getValueFromTask(Task task, MSProjectBuilder projectBuilder, TrackerDto tracker) {
      if (task.getStart() == null) {
        return null;
      }
      // Truncates to midnight of the same day, dropping the time of day; END_DATE does the same
      // with the finish date.
      return DateUtils.truncate(task.getStart(), Calendar.DATE);
    }

    public void fromTrackerItemToTask(Task task, TrackerItemDto trackerItem, MSProjectExporter exporter) {
      task.setStart(trackerItem.getStartDate());
    }
  },

  END_DATE(9, TaskField.FINISH) {
    public void fromTaskToTrackerItem(Task task, TrackerItemDto trackerItem, MSProjectBuilder projectBuilder) {
      trackerItem.setEndDate((Date)getValueFromTask(task, projectBuilder, null));
    }

    public Object getValueFromTask(Task task, MSProjectBuilder projectBuilder, TrackerDto tracker) {
      if (task.getFinish() == null) {
        return null;
      }
      return DateUtils.truncate(task.getFinish(), Calendar.DATE);
    }

    public void fromTrackerItemToTask(Task task, TrackerItemDto trackerItem, MSProjectExporter exporter) {
      task.setFinish(trackerItem.getEndDate());
    }
  },

  MANUAL_DURATION(10, TaskField.DURATION) {
    public void fromTaskToTrackerItem(Task task, TrackerItemDto trackerItem, MSProjectBuilder projectBuilder) {
      // With no task duration, durationToMillis yields null and the estimate is set to null; e.g.
      // a 3-hour duration gives 10,800,000 ms.
      Long est = durationToMillis(projectBuilder, getValueFromTask(task, projectBuilder, null));
      trackerItem.setEstimatedMillis(est);
    }

    public Object getValueFromTask(Task task, MSProjectBuilder projectBuilder, TrackerDto tracker) {
      return task.getDuration();
    }

    public void fromTrackerItemToTask(Task task, TrackerItemDto trackerItem, MSProjectExporter exporter) {
      if (trackerItem.getEstimatedMillis() != null) {
        // Milliseconds are cut to whole seconds, so 5,400,500 ms becomes 5400 s before
        // secondsToDuration picks a unit.
        long seconds = trackerItem.getEstimatedMillis() / 1000;
        MSProjectBuilder projectBuilder = exporter.getMsProjectBuilder();
        Duration duration = projectBuilder.secondsToDuration(seconds);
        exporter.setDuration(task, duration);
      }
    }
  },

  /**
   * The task side of this mapping is the actual duration: import fills the spent time, and export
   * also derives the percent complete.
   */
  PERCENT_COMPLETE(11, TaskField.ACTUAL_DURATION) {
    public void fromTaskToTrackerItem(Task task, TrackerItemDto trackerItem, MSProjectBuilder projectBuilder) {
      Long spent = durationToMillis(projectBuilder, getValueFromTask(task, projectBuilder, null));
      trackerItem.setSpentMillis(spent);
    }

    public Object getValueFromTask(Task task, MSProjectBuilder projectBuilder, TrackerDto tracker) {
      if (task.getActualDuration() == null) {
        return null;
      }
      return task.getActualDuration();
    }

    public void fromTrackerItemToTask(Task task, TrackerItemDto trackerItem, MSProjectExporter exporter) {
      // A null spent time exports as a zero actual duration.
      long seconds = 0;
      if (trackerItem.getSpentMillis() != null) {
        seconds = trackerItem.getSpentMillis() / 1000;
      }
      MSProjectBuilder projectBuilder = exporter.getMsProjectBuilder();
      Duration actualDuration = projectBuilder.secondsToDuration(seconds);
      task.setActualDuration(actualDuration);
      double pct = 0;
      if (trackerItem.getSpentEstimatedHours() != null) {
        // The spent-to-estimated ratio becomes a percentage, e.g. 0.4 gives 40.
        pct = trackerItem.getSpentEstimatedHours() * 100;
      }
      // Only 0 < pct <= 100 sets the percentage. Above 100 (e.g. a ratio of 1.25 gives 125), the
      // task duration is stretched to the actual duration with nothing remaining. At 0, or with no
      // ratio, neither is touched.
      if (pct > 0 && pct <= 100) {
        task.setPercentageComplete(pct);
      } else if (pct > 100) {
        task.setDuration(actualDuration);
        task.setRemainingDuration(Duration.getInstance(0, TimeUnit.HOURS));
      }
      // These two are set on every export, whichever branch ran above.
      task.setType(TaskType.FIXED_DURATION);
      task.setEffortDriven(true);
    }
  },

  /**
   * Shares TaskField.DURATION with MANUAL_DURATION, so findByTaskField(DURATION) always returns
   * MANUAL_DURATION, which is declared first.
   */
  STORY_POINTS(19, TaskField.DURATION) {
    public void fromTaskToTrackerItem(Task task, TrackerItemDto trackerItem, MSProjectBuilder projectBuilder) {
      logger.warn("Not yet implemented!");
    }

    public void fromTrackerItemToTask(Task task, TrackerItemDto trackerItem, MSProjectExporter exporter) {
      if (task.getDuration() != null) {
        // Do not overwrite duration
        return;
      }
      Options opts = exporter.getOptions();
      // Conversion runs only when the exporter's options hold a story-points-to-hours factor and
      // the item has story points.
      if (opts.getStoryPointsToHours() != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Converting story points to hours");
        }
        Integer sp = trackerItem.getStoryPoints();
        if (sp != null) {
          // E.g. a factor of 2 with 3 story points gives 6 hours, which is 21600 seconds.
          double hours = opts.getStoryPointsToHours() * sp;
          MSProjectBuilder projectBuilder = exporter.getMsProjectBuilder();
          Duration spDuration = projectBuilder.secondsToDuration((long)(hours * 3600));
          exporter.setDuration(task, spDuration);
        }
      }
    }
  },

  ASSIGNED_TO(5, TaskField.RESOURCE_NAMES) {
    public void fromTaskToTrackerItem(Task task, TrackerItemDto trackerItem, MSProjectBuilder projectBuilder) {
      logger.warn("Not yet implemented!");
    }

    public Object getValueFromTask(Task task, MSProjectBuilder projectBuilder, TrackerDto tracker) {
      // A missing task, or one without assignments, yields an empty string rather than null.
      if (task == null) {
        return "";
      }
      List<ResourceAssignment> assignments = task.getResourceAssignments();
      if (CollectionUtils.isEmpty(assignments)) {
        return "";
      }
      List<String> names = new ArrayList<String>();
      for (ResourceAssignment as : assignments) {
        Resource resource = as.getResource();
        // Resources that resolve to neither a user nor a role add no name.
        NamedDto assigned = projectBuilder.getAssignedFromResource(resource);
        if (assigned != null) {
          if (assigned instanceof UserDto) {
            names.add(assigned.getName());
          } else if (assigned instanceof RoleDto) {
            // Roles are indicated with brackets: "[Analyst]"
            names.add("[" + assigned.getName() + "]");
          }
        }
      }
      // Joined without spaces, e.g. user "u1" and role Analyst give "u1,[Analyst]".
      String result = Joiner.on(',').join(names);
      return result;
    }

    public void fromTrackerItemToTask(Task task, TrackerItemDto trackerItem, MSProjectExporter exporter) {
      List<? extends NamedDto> assignees = trackerItem.getAssignedTo();
      // Each assignee is matched to the project resource whose id equals its codeBeamer id. The
      // resource is created and initialised on first use, so later tasks with the same assignee
      // reuse it. Roles are still assigned after the warning.
      if (!CollectionUtils.isEmpty(assignees)) {
        for (NamedDto assigned : assignees) {
          if (assigned instanceof RoleDto) {
            logger.warn("How to handle roles in MS project");
          }
          MSProjectBuilder projectBuilder = exporter.getMsProjectBuilder();
          ProjectFile project = projectBuilder.getProject();
          Resource resource = project.getResourceByID(assigned.getId());
          if (resource == null) {
            resource = project.addResource();
            resource.setID(assigned.getId());
            projectBuilder.initResource(assigned, resource);
          }
          // The assignment copies the task's current duration as its work, so any duration must
          // already be on the task to be carried over.
          projectBuilder.addResourceAssignment(task, trackerItem, resource);
        }
      }
    }
  };

  private static final Logger logger = Logger.getLogger(FieldMapping.class);

  /**
   * Ids 1 to 5 are the keys of the builder's priority map, which translates them to MS Project
   * values from 900 down to 100.
   */
  private static Map<Integer, String> prioNames = new ImmutableMap.Builder<Integer, String>().
      put(1, "Highest").
      put(2, "High").
      put(3, "Normal").
      put(4, "Low").
      put(5, "Lowest").
      build();

  private static Map<Integer, String> requirementsPrioNames = new ImmutableMap.Builder<Integer, String>().
      put(1, "Must have").
      put(3, "Should have").
      put(5, "Nice to have").
      build();

  /**
   * Returns null for anything that is not a Duration, null included; otherwise converts using the
   * builder's configured working-time lengths.
   */
  private static Long durationToMillis(MSProjectBuilder projectBuilder, Object value) {
    if (!(value instanceof Duration)) {
      return null;
    }
    return Long.valueOf(projectBuilder.durationToSeconds((Duration)value) * 1000);
  }

  /** Special return value which tells that the field value does not need to be modified */
  public static final Object DO_NOT_MODIFY_VALUE = new Object();

  /**
   * Null only for the SKIP constants; findByLabelId relies on that null check.
   */
  protected Integer labelId;
  protected TaskField taskField;

  /**
   * The int form boxes the value and delegates. The null literal used by the SKIP constants cannot
   * convert to int, so those constants resolve to the Integer constructor.
   */
  FieldMapping(int labelId, TaskField taskField) {
    this((Integer)labelId, taskField);
  }

  private FieldMapping(Integer labelId, TaskField taskField) {
    this.labelId = labelId;
    this.taskField = taskField;
  }

  public Integer getLabelId() {
    return labelId;
  }

  public TaskField getTaskField() {
    return taskField;
  }

  /**
   * Updates a tracker item based on the contents of a task.
   */
  public void fromTaskToTrackerItem(Task task, TrackerItemDto trackerItem, MSProjectBuilder projectBuilder) {
  }

  /**
   * Sets the value of a field based on the contents of a tracker item
   */
  public void fromTrackerItemToTask(Task task, TrackerItemDto trackerItem, MSProjectExporter exporter) {
  }

  /**
   * Returns the value to be set to a tracker item field
   */
  public Object getValueFromTask(Task task, MSProjectBuilder projectBuilder, TrackerDto tracker) {
    // Used by constants that do not override this method: the SKIP constants and STORY_POINTS.
    return null;
  }

  /**
   * Linear scan in declaration order that returns null when no constant uses the field; a null
   * argument matches nothing because every constant has a non-null task field.
   */
  public static FieldMapping findByTaskField(TaskField field) {
    for (FieldMapping fieldMap : FieldMapping.values()) {
      if (fieldMap.taskField.equals(field)) {
        return fieldMap;
      }
    }
    return null;
  }

  public static FieldMapping findByLabelId(int customFieldId) {
    for (FieldMapping fieldMap : FieldMapping.values()) {
      // Constants without a label id are skipped, so this lookup can never return a SKIP constant.
      if (fieldMap.labelId != null && fieldMap.labelId.intValue() == customFieldId) {
        return fieldMap;
      }
    }
    return null;
  }

}
