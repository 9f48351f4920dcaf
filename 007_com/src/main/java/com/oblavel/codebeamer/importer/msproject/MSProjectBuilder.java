/*
 * Holds the loaded MPXJ ProjectFile and the import/export Options, and provides the conversions
 * both directions need. These cover codeBeamer priorities to and from MS Project priority values,
 * MPXJ durations to and from seconds, resources to and from codeBeamer users and roles, and
 * hyperlinks to codeBeamer objects. setProject must be called before the methods that use the
 * project, such as secondsToDuration and initResource; it also refreshes the options that
 * durationToSeconds reads. Text written into the project is cut to 255 characters by
 * abbreviateFieldValue.
 */
package com.oblavel.codebeamer.importer.msproject;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.mpxj.CustomField;
import net.sf.mpxj.CustomFieldContainer;
import net.sf.mpxj.Duration;
import net.sf.mpxj.Priority;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.ProjectProperties;
import net.sf.mpxj.Resource;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.ResourceField;
import net.sf.mpxj.Task;
import net.sf.mpxj.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Common functionality for both importing from and exporting to MS Project file.
 */
public class MSProjectBuilder {

  public MSProjectBuilder() {
    // Maps codeBeamer priority ids 1 to 5 onto the MS Project priority scale; id 3 maps to the
    // same value as defaultTaskPriority.
    CBPriorityToTaskPriorityMap.put(1, 900);
    CBPriorityToTaskPriorityMap.put(2, 600);
    CBPriorityToTaskPriorityMap.put(3, 500);
    CBPriorityToTaskPriorityMap.put(4, 400);
    CBPriorityToTaskPriorityMap.put(5, 100);
  }

  private static final Logger logger = Logger.getLogger(MSProjectBuilder.class);

  private ProjectFile project;

  @Autowired
  private Options options = new Options();

  public static final String ROLE_POSTFIX = " Role";

  private static final String RESOURCE_FIELD_FOR_REFERENCING_CB_ACCOUNT = "cb_account";

  protected static final long MINUTES_TO_SEC = 60L;
  protected static final long HOURS_TO_SEC = 3600L;
  /**
   * Used only as the limit for exported descriptions; other text uses the fixed 255 of
   * abbreviateFieldValue.
   */
  public int abbreviateLength = 1000;

  protected Map<Integer, Integer> CBPriorityToTaskPriorityMap = new HashMap<Integer, Integer>();
  protected Integer defaultTaskPriority = 500;

  public void setProject(ProjectFile project) {
    this.project = project;
    this.options.readFromProject(project);
  }

  public ProjectFile getProject() {
    return this.project;
  }

  @Override
  public String toString() {
    return "MSProjectBuilder[" + "project:" + this.project + "]";
  }

  protected void initResource(NamedDto assigned, Resource resource) {
    resource.setName(assigned.getName());
    // The plain name is set first so users keep it; roles then overwrite it with the "
    // Role"-suffixed form.
    if (assigned instanceof UserDto) {
      initResouceFromUser(assigned, resource);
    }
    if (assigned instanceof RoleDto) {
      initResourceFromRole(assigned, resource);
    }

    /* Map the TEXT1 resource field to codeBeamer account and role names... */
    CustomFieldContainer customFields = this.project.getCustomFields();
    // The TEXT1 custom field is aliased as cb_account so the name can be written and read back by
    // alias.
    CustomField text1 = customFields.getCustomField(ResourceField.TEXT1);
    if (text1 != null) {
      text1.setAlias(RESOURCE_FIELD_FOR_REFERENCING_CB_ACCOUNT);
    }
    // Stores the final resource name, so role "Analyst" is stored as "Analyst Role", which
    // getAssignedFromResource turns back into a role.
    resource.setFieldByAlias(RESOURCE_FIELD_FOR_REFERENCING_CB_ACCOUNT, resource.getName());
  }

  protected void initResourceFromRole(NamedDto assigned, Resource resource) {
    RoleDto role = (RoleDto)assigned;
    resource.setName(abbreviateFieldValue(role.getName() + ROLE_POSTFIX));
    resource.setNotes(abbreviateFieldValue(role.getName()));

    String hyperlink = getHyperlink(role);
    setResourceHyperlink(resource, hyperlink);
  }

  protected void initResouceFromUser(NamedDto assigned, Resource resource) {
    UserDto user = (UserDto)assigned;
    resource.setEmailAddress(abbreviateFieldValue(user.getEmail()));
    resource.setNotes(abbreviateFieldValue(user.getRealName()));

    String hyperlink = getHyperlink(user);
    setResourceHyperlink(resource, hyperlink);
  }

  public NamedDto getAssignedFromResource(Resource resource) {
    if (resource == null) {
      return null;
    }
    /* Use a custom field for referencing the actual role/user */
    Object cbAccount = resource.getFieldByAlias(RESOURCE_FIELD_FOR_REFERENCING_CB_ACCOUNT);
    String name;
    // The cb_account value takes precedence over the resource name when present.
    if (cbAccount != null) {
      logger
      .info("Using cb_account for finding codeBeamer account/role for resource:" + resource);
      name = String.valueOf(cbAccount);
    } else {
      name = resource.getName();
    }
    if (StringUtils.isBlank(name)) {
      return null;
    }
    // The suffix decides the kind: "Analyst Role" becomes a RoleDto named "Analyst", and any other
    // name becomes a UserDto. Both carry only a name, not an id.
    if (name.endsWith(ROLE_POSTFIX)) {
      name = name.substring(0, name.length() - ROLE_POSTFIX.length());
      RoleDto role = new RoleDto();
      role.setName(name);
      return role;
    }
    else {
      UserDto user = new UserDto();
      user.setName(name);
      return user;
    }
  }

  public void setResourceHyperlink(Resource resource, String hyperlink) {
    // A null link leaves the resource unchanged; otherwise the same text goes into both the
    // display field and the address field.
    if (hyperlink != null) {
      resource.setHyperlink(hyperlink);
      resource.setHyperlinkAddress(hyperlink);
    }
  }

  public void setTaskHyperlink(Task task, TrackerItemDto trackerItem) {
    // Unlike for resources, a null link is passed to the task as it is.
    String url = getHyperlink(trackerItem);
    task.setHyperlinkAddress(url);
    task.setHyperlink(url);
  }

  public String getHyperlink(ReferableDto ref) {
    if (ref == null) {
      return null;
    }
    String url = ref.getUrlLink();
    if (StringUtils.isBlank(url)) {
      return null;
    }
    // Prepends the base URL to the DTO's relative link; the ID mapping later reads the item id
    // back from the last path segment.
    return Config.getCodeBeamerBaseUrl(true) + url;
  }

  public long durationToSeconds(Duration dur) {
    return _durationToSeconds(dur, this.options);
  }

  public static long _durationToSeconds(Duration dur, Options opts) {
    if (dur == null) {
      return 0;
    }
    // Working days, weeks and months follow the configured options, while elapsed units use
    // calendar time; e.g. 2 DAYS at 8 hours per day gives 2 * 28800 = 57600 seconds.
    final double DAYS_TO_SEC = 3600.0 * opts.getHoursPerDay();
    final double WEEKS_TO_SEC = 3600.0 * opts.getHoursPerWeek();
    final double MONTH_TO_SEC = DAYS_TO_SEC * opts.getDaysPerMonth();
    final double num = dur.getDuration();
    double mux = 1.0;
    switch (dur.getUnits()) {
      case MINUTES:
      case ELAPSED_MINUTES:
        mux = MINUTES_TO_SEC;
        break;
      case HOURS:
      case ELAPSED_HOURS:
        mux = HOURS_TO_SEC;
        break;
      case DAYS:
        mux = DAYS_TO_SEC;
        break;
      case ELAPSED_DAYS:
        // An elapsed day is a calendar day of 24 hours, not a working day.
        mux = 24 * HOURS_TO_SEC;
        break;
      case WEEKS:
        mux = WEEKS_TO_SEC;
        break;
      case MONTHS:
        mux = MONTH_TO_SEC;
        break;
      case YEARS:
        mux = MONTH_TO_SEC * 12;
        break;
      // Other units keep a factor of 1, so their number is returned unchanged as seconds.
      default:
        break;
    }
    // The cast truncates toward zero, dropping fractions of a second.
    return (long)(num * mux);
  }

  public static double _durationToHours(Duration dur, Options opts) {
    long secs = _durationToSeconds(dur, opts);
    // E.g. 5400 seconds gives 1.5 hours.
    double hours = secs / (1.0 * HOURS_TO_SEC);
    return hours;
  }

  public Duration secondsToDuration(long seconds) {
    // The seconds are first expressed in minutes, then converted using the project's working-time
    // properties.
    Duration durInMinutes = Duration.getInstance(1.0d * seconds / MINUTES_TO_SEC, TimeUnit.MINUTES);
    ProjectProperties _defaults = getProject().getProjectProperties();
    // First check days, otherwise hours, otherwise minutes...
    TimeUnit[] units = new TimeUnit[] {TimeUnit.DAYS, TimeUnit.HOURS};
    for (TimeUnit unit : units) {
      // E.g. 5400 s is 90 minutes; with an 8-hour day that is 0.1875 days (four digits, rejected)
      // and then 1.5 hours (accepted).
      Duration d = durInMinutes.convertUnits(unit, _defaults);
      // Use the first unit whose value has at most one fraction digit
      if (getNumberOfFractionDigits(d.getDuration()) <= 1) {
        return d;
      }
    }
    return durInMinutes;
  }

  private static int getNumberOfFractionDigits(double d) {
    // Counts the characters after "0." in the fraction's string form: 0.5 gives 1, 0.25 gives 2,
    // and a whole number gives "0.0" and also 1.
    double fractionPart = d - (int) d;
    return Double.valueOf(fractionPart).toString().length() - 2;
  }

  /**
   * Creates a CB String field content that can safely be stored into MS Project
   */
  public Object createSafeCustomFieldContent(String safe) {
    if (safe == null) {
      return null;
    }
    // Line breaks are removed, text fields are stored as one-liners
    safe = safe.replaceAll("\r|\n", "");
    safe = abbreviateFieldValue(safe);
    return safe;
  }

  public ResourceAssignment addResourceAssignment(Task task, TrackerItemDto trackerItem, Resource resource) {
    ResourceAssignment assignment = task.addResourceAssignment(resource);
    // Work, regular work and remaining work all copy the task's duration at call time, so the
    // duration must be set before assigning.
    Duration dur = task.getDuration();
    assignment.setWork(dur);
    assignment.setUnits(ResourceAssignment.DEFAULT_UNITS);
    assignment.setRegularWork(dur);
    assignment.setRemainingWork(dur);
    return assignment;
  }

  public Integer getClosestCBPriority(Priority priority, Collection<Integer> validPriorities) {
    if (priority == null) {
      return null;
    }
    Integer closest = null;
    int closestDistance = Integer.MAX_VALUE;
    for (Map.Entry<Integer, Integer> entry : CBPriorityToTaskPriorityMap.entrySet()) {
      Integer prioId = entry.getKey();
      if (validPriorities.contains(prioId)) {
        int prioValue = entry.getValue();
        // E.g. task priority 700 is 200 from id 1, 100 from id 2 and 200 from id 3, so id 2 wins.
        // On equal distances, the strict comparison keeps the id the map iteration met first.
        int dist = Math.abs(prioValue - priority.getValue());
        if (dist < closestDistance) {
          closest = prioId;
          closestDistance = dist;
        }
      }
    }
    return closest;
  }

  public void setTaskPriority(Task task, Integer cbPrio) {
    Integer taskPrio = null;
    if (cbPrio != null) {
      taskPrio = CBPriorityToTaskPriorityMap.get(cbPrio);
    }
    // A null or unmapped codeBeamer priority falls back to 500.
    if (taskPrio == null) {
      taskPrio = this.defaultTaskPriority;
    }
    task.setPriority(Priority.getInstance(taskPrio));
  }

  public Options getOptions() {
    return this.options;
  }

  public String abbreviateFieldValue(String value) {
    // abbreviate keeps the result at most 255 characters long, including its trailing "...".
    return (value == null)? null : StringUtils.abbreviate(value, 255);
  }

}
