package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The types of trackers.
 */
public final class TrackerTypeDto extends ReadOnlyNamedDto {

	public static final TrackerTypeDto ITEM = new TrackerTypeDto(0, "ITEM", "Item", false, "#BEFF9E", "/images/trackertype/table.gif", "/images/trackertype/general.gif");
	public static final TrackerTypeDto ISSUE = new TrackerTypeDto(1, "ISSUE", "Issue", false, "#BEFF9E", "/images/trackertype/table.gif", "/images/trackertype/general.gif");
	public static final TrackerTypeDto BUG = new TrackerTypeDto(2, "BUG", "Bug", false, "#FF866E", "/images/trackertype/bugs.gif", "/images/trackertype/bug.gif");
	public static final TrackerTypeDto CHANGE = new TrackerTypeDto(3, "CHANGE", "Change Request", false, "#FFF78A", "/images/trackertype/changes.gif", "/images/trackertype/change.gif");
	public static final TrackerTypeDto TEST = new TrackerTypeDto(4, "TEST", "Test", false, "#98F780", "/images/trackertype/tests.gif", "/images/trackertype/test.gif");
	public static final TrackerTypeDto REQUIREMENT = new TrackerTypeDto(5, "REQUIREMENT", "Requirement", true, "#C6EAF7", "/images/trackertype/requirements.gif", "/images/trackertype/requirement.png");
	public static final TrackerTypeDto TASK = new TrackerTypeDto(6, "TASK", "Task", false, "#C8CAF7", "/images/trackertype/tasks.png", "/images/trackertype/task.gif");
	public static final TrackerTypeDto PULL = new TrackerTypeDto(7, "PULL", "Pull Request", false, "#B7F1F7", "/images/pull-url.gif", "/images/pull-url.gif");
	public static final TrackerTypeDto WORKLOG = new TrackerTypeDto(8, "WORKLOG", "Work Log", false, "#8088F7", "/images/trackertype/worklogs.gif", "/images/trackertype/worklog.png");
	public static final TrackerTypeDto TESTRUN = new TrackerTypeDto(9, "TESTRUN", "Testrun", false, "#98F780", "/images/trackertype/testruns.gif", "/images/trackertype/testrun.gif");
	public static final TrackerTypeDto USERSTORY = new TrackerTypeDto(10, "USERSTORY", "User Story", true, "#C8CAF7", "/images/trackertype/tasks.png", "/images/trackertype/testrun.gif");

	public static final TrackerTypeDto MILESTONE = new TrackerTypeDto(51, "MILESTONE", "Milestone", false, "#FFF67A", "/images/trackertype/milestones.gif", "/images/trackertype/milestone.png");
	public static final TrackerTypeDto FORUM_POST = new TrackerTypeDto(100, "FORUM_POST", "Forum Post", false, "#FFF67A", "/images/entity/forum.gif", "/images/entity/forumpost.gif");

	/** The types starting from this on belongs to the CMDB */
	public static final TrackerTypeDto CONFIG_ITEM = new TrackerTypeDto(101, "CONFIG_ITEM", "Configuration Item", false, "#F0C1F7", "/images/trackertype/objects.gif", "/images/trackertype/object.gif");
	public static final TrackerTypeDto TESTCASE = new TrackerTypeDto(102, "TESTCASE", "Testcase", true, "#D0F7B9", "/images/trackertype/testcases.png", "/images/trackertype/testcase.gif");
	public static final TrackerTypeDto RELEASE = new TrackerTypeDto(103, "RELEASE", "Release", false, "#EAE6F5", "/images/trackertype/releases.gif", "/images/trackertype/release.gif");
	public static final TrackerTypeDto USECASE = new TrackerTypeDto(104, "USECASE", "Usecase", true, "#D7ECF7", "/images/trackertype/usecases.gif", "/images/trackertype/usecase.gif");
	public static final TrackerTypeDto COMPONENT = new TrackerTypeDto(105, "COMPONENT", "Component", false, "#F0D9FF", "/images/trackertype/components.gif", "/images/trackertype/component.gif");
	public static final TrackerTypeDto PLATFORM = new TrackerTypeDto(106, "PLATFORM", "Platform", false, "#EAE6F5", "/images/trackertype/platforms.gif", "/images/trackertype/platform.gif");
	public static final TrackerTypeDto CONTACT = new TrackerTypeDto(107, "CONTACT", "Contact", false, "#EBF7F2", "/images/trackertype/contacts.gif", "/images/trackertype/contact.gif");
	public static final TrackerTypeDto TESTSET = new TrackerTypeDto(108, "TESTSET", "Testset", false, "#D0F7B9", "/images/trackertype/testsets.png", "/images/trackertype/testset.gif");
	public static final TrackerTypeDto TESTCONF = new TrackerTypeDto(109, "TESTCONF", "Testconf", false, "#D0F7B9", "/images/trackertype/testenvs.gif", "/images/trackertype/testenv.gif");

	/** The repository types start from this one */
	public static final TrackerTypeDto CHANGESET = new TrackerTypeDto(901, "CHANGESET", "Change Set", false, "#FFF78A", "/images/entity/repository.gif", "/images/entity/sourcefile.gif");
	public static final TrackerTypeDto CVS = new TrackerTypeDto(902, "CVS", "cvs", false, "#FFF78A", "/images/entity/repository.gif", "/images/entity/sourcefile.gif");
	public static final TrackerTypeDto SUBVERSION = new TrackerTypeDto(904, "SUBVERSION", "svn", false, "#FFF78A", "/images/entity/repository.gif", "/images/entity/sourcefile.gif");
	public static final TrackerTypeDto MERCURIAL = new TrackerTypeDto(905, "MERCURIAL", "hg", false, "#FFF78A", "/images/entity/repository.gif", "/images/entity/sourcefile.gif");
	public static final TrackerTypeDto GIT = new TrackerTypeDto(906, "GIT", "git", false, "#FFF78A", "/images/entity/repository.gif", "/images/entity/sourcefile.gif");

	/**
	 * List of tracker types
	 */
	public static final List<TrackerTypeDto> TYPES = Collections.unmodifiableList(Arrays.asList(new TrackerTypeDto[] {
		ITEM, ISSUE, BUG, CHANGE,
		TEST, REQUIREMENT, TASK,
		PULL, WORKLOG, TESTRUN,
		USERSTORY,
		MILESTONE,
		FORUM_POST, CONFIG_ITEM, TESTCASE,
		RELEASE, USECASE, COMPONENT, PLATFORM,
		CONTACT,
		TESTSET, TESTCONF,
		CHANGESET,
		CVS, SUBVERSION, MERCURIAL, GIT
	}));

	/**
	 * Tracker types that can be shown in the document view.
	 */
	public static final Collection<TrackerTypeDto> DOCUMENT_VIEW_TYPES = Arrays.asList(new TrackerTypeDto[] {
			REQUIREMENT,
			TESTCASE
		});

	/**
	 * Keyed by id. Every type must be listed in TYPES, or getInstance and valueOf will not find
	 * it.
	 */
	public static final Map<Integer, TrackerTypeDto> TYPE_MAP = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(TYPES));

	private static final Map<String, TrackerTypeDto> TYPE_LOOKUP = new HashMap<>(32);
	static {
		for (TrackerTypeDto type : TYPES) {
			// Both the constant name and the display name are keys, lower-cased, so "change" and
			// "change request" both find CHANGE. valueOf lower-cases its input the same way, and
			// the keys must stay lower-case for that to match.
			TYPE_LOOKUP.put(type.name().toLowerCase(), type);
			// When a display name lower-cases to the same key as another type's constant name, the
			// later type in TYPES replaces the earlier one.
			TYPE_LOOKUP.put(type.getName().toLowerCase(), type);
		}

		// These URL constants are declared further down but are compile-time String constants, so
		// they already hold their values while this static block runs.
		TESTSET.setEditorUrl(TrackerTypeDto.TESTSET_EDIT_URL);
		TESTCASE.setEditorUrl(TrackerTypeDto.TESTCASE_EDIT_URL);
		TESTRUN.setEditorUrl(TrackerTypeDto.TESTRUN_EDIT_URL);
	}


	/**
	 * The URL of the editor for test sets
	 */
	public static final String TESTSET_EDIT_URL = "/testset/edit.spr";

	/**
	 * The URL of the editor for test cases
	 */
	public static final String TESTCASE_EDIT_URL = "/testcase/edit.spr";

	/**
	 * The URL of the editor for test runs
	 */
	public static final String TESTRUN_EDIT_URL = "/proj/tracker/createtestrun.spr";


	/** The name of the constant */
	private String varname;
	/** The color of the type */
	private String color;
	/** whether this item is structural type (means, can contain childs) */
	private boolean outline;
	/**
	 * The icon URL for the tracker of this type.
	 */
	private String trackerIconUrl;
	/**
	 * The icon URL for the tracker items of this type.
	 */
	private String itemIconUrl;
	/**
	 * The URL of the editor for this type
	 */
	private String editorUrl;

	/**
	 * The id decides the group a type belongs to. Ids 0 to 99 are tracker types, 100 is neither,
	 * 101 to 900 are CMDB category types, and 901 and up are repository types. New constants must
	 * be numbered inside the intended range.
	 */
	private TrackerTypeDto(int id, String varname, String name, boolean outline, String colore,
			String trackerIconUrl, String itemIconUrl) {
		super(Integer.valueOf(id), name);

		this.varname = varname;
		this.outline = outline;
		this.color = colore;
		this.trackerIconUrl = trackerIconUrl;
		this.itemIconUrl = itemIconUrl;
	}

	/**
	 * Cloning is not supported, the types are shared constants
	 */
	@Override
	@Deprecated
	public Object clone() {
		// Each type is a single shared instance, and callers compare them with equals on the id. A
		// copy would also miss the editor URL set in the static block.
		throw new UnsupportedOperationException("TrackerTypeDto.clone()");
	}

	/**
	 * Returns the TrackerType by its id.
	 *
	 * @param typeId the id of the type
	 * @return the type, or null if not found
	 */
	public static TrackerTypeDto getInstance(Integer typeId) {
		// A null id returns null without a map lookup, so callers can pass an unset tracker type
		// id directly.
		return (typeId != null) ? TYPE_MAP.get(typeId) : null;
	}

	/**
	 * Returns the TrackerType by its name (case insensitive) or numeric id.
	 *
	 * @param name eg. Item, ISSUE,...
	 * @return the type, or null if not found
	 */
	public static TrackerTypeDto valueOf(String name) {
		// Digit-only input is read as an id, e.g. "5" gives REQUIREMENT; anything else is a
		// case-insensitive name, so "bug" and "BUG" both give BUG. A digit string too long for an
		// int makes Integer.valueOf throw NumberFormatException instead of returning null.
		return StringUtils.isNotBlank(name) ?
				( StringUtils.isNumeric(name) ? TYPE_MAP.get(Integer.valueOf(name)) : TYPE_LOOKUP.get(name.toLowerCase()) ) :
				null;
	}

	/**
	 * The constant name of the type e.g. BUG, REQUIREMENT etc.
	 */
	public String name() {
		return varname;
	}

	/**
	 * @return whether this type is structural (its items can contain children)
	 */
	public boolean isOutline() {
		return outline;
	}

	public String getTrackerIconUrl() {
		return trackerIconUrl;
	}

	public String getItemIconUrl() {
		return itemIconUrl;
	}

	public String getColor() {
		return color;
	}

	public String getEditorUrl() {
		return editorUrl;
	}

	public void setEditorUrl(String editorUrl) {
		this.editorUrl = editorUrl;
	}
	/**
	 * @param type
	 * @return the location of the editor for the given type.
	 */
	public static String getEditorUrl(TrackerTypeDto type) {
		// Only TESTSET, TESTCASE and TESTRUN are given an editor URL. Every other type returns
		// null here.
		return (type != null) && (type.getId() != null) ? type.getEditorUrl() : null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof TrackerTypeDto) {
			// Equality is delegated to the base class helper, and hashCode below uses the matching
			// helper, so the two stay consistent.
			return equals(this, (TrackerTypeDto)obj);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return hashCode(this);
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Whether the given <code>tracker</code> is instance of this type
	 * @param tracker the tracker to check
	 * @return true if the tracker is of this type
	 */
	public boolean isInstance(TrackerDto tracker) {
		// Compares this type's id with the tracker's issue type id. It returns false for a null
		// tracker or a null issue type id.
		return (tracker != null) && this.getId().equals(tracker.getIssueTypeId());
	}

	/**
	 * Return whenever the given type is a tracker type
	 * @param type the tracker type to check
	 * @return true if the given type is a tracker type
	 */
	public static boolean isTrackerType(TrackerTypeDto type) {
		/* NOTE: Keep the FORUM_POST as the first non-tracker type */
		return (type != null) && (type.getId() != null) && (type.getId().compareTo(FORUM_POST.getId()) < 0);
	}

	/**
	 * Return whenever the given type is a category (cmdb element) type
	 * @param type the category (cmdb element) type to check
	 * @return true if the given type is a category (cmdb element) type
	 */
	public static boolean isCategoryType(TrackerTypeDto type) {
		// Half-open range [101, 901): CONFIG_ITEM is included and CHANGESET is not. FORUM_POST
		// (100) therefore counts as neither a tracker type nor a category type.
		return (type != null) && (type.getId() != null)
				&& (type.getId().compareTo(CONFIG_ITEM.getId()) >= 0) && (type.getId().compareTo(CHANGESET.getId()) < 0);
	}

	/**
	 * Return whenever the given type is a repository type
	 * @param type the repository type to check
	 * @return true if the given type is a repository type
	 */
	public static boolean isRepositoryType(TrackerTypeDto type) {
		// Open-ended: any id of 901 or more counts, including CVS through GIT.
		return (type != null) && (type.getId() != null) && (type.getId().compareTo(CHANGESET.getId()) >= 0);
	}

	/**
	 * Depending the second argument whether the type is a tracker, or a category (cmdb element) type
	 * @param type the type
	 * @param cmdb if <code>false</code> then check the <code>type</code> whether it is a tracker type,
	 * 				otherwise check for category/CMDB element type
	 * @return depending property <code>cmdb</code> the <code>type</code> is a CMDB element or not
	 * @see #isCategoryType(TrackerTypeDto)
	 * @see #isTrackerType(TrackerTypeDto)
	 */
	public static boolean isA(TrackerTypeDto type, boolean cmdb) {
		// FORUM_POST and the repository types are false for both values of cmdb.
		return cmdb ? isCategoryType(type) : isTrackerType(type);
	}

	/**
	 * Whether the given type is abstract or not, in other words, this type is
	 * not defined, but it can be implemented.
	 * @param type the type to check
	 * @return whether the type is abstract or not
	 */
	public static boolean isAbstract(TrackerTypeDto type) {
		// Only ITEM and CHANGESET are abstract. A null type gives false.
		return ITEM.equals(type) || CHANGESET.equals(type);
	}
}
