package com.oblavel.codebeamer.persistence.dto;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public final class TrackerTypeDto extends ReadOnlyNamedDto {
	/*
	 * Basic Types
	 */
	public static final TrackerTypeDto ITEM = new TrackerTypeDto(0, "ITEM", "Item", false, "#BEFF9E",
			"/images/trackertype/table.gif", "/images/trackertype/general.gif");
	public static final TrackerTypeDto ISSUE = new TrackerTypeDto(1, "ISSUE", "Issue", false, "#BEFF9E",
			"/images/trackertype/table.gif", "/images/trackertype/general.gif");
	public static final TrackerTypeDto BUG = new TrackerTypeDto(2, "BUG", "Bug", false, "#FF866E",
			"/images/trackertype/bugs.gif", "/images/trackertype/bug.gif");
	public static final TrackerTypeDto CHANGE = new TrackerTypeDto(3, "CHANGE", "Change Request", true, "#FFF78A",
			"/images/trackertype/changes.gif", "/images/trackertype/change.gif");

	/**
	 * @deprecated see {@link #TESTCASE}
	 */
	@Deprecated
	public static final TrackerTypeDto TEST = new TrackerTypeDto(4, "TEST", "Test", false, "#98F780",
			"/images/trackertype/tests.gif", "/images/trackertype/test.gif");
	public static final TrackerTypeDto REQUIREMENT = new TrackerTypeDto(5, "REQUIREMENT", "Requirement", true, "#C6EAF7",
			"/images/trackertype/requirements.gif", "/images/trackertype/requirement.png");
	public static final TrackerTypeDto RISK = new TrackerTypeDto(11, "RISK", "Risk", true, "#C6EAF7",
			"/images/trackertype/requirements.gif", "/images/trackertype/requirement.png");

	public static final TrackerTypeDto TASK = new TrackerTypeDto(6, "TASK", "Task", true, "#C8CAF7",
			"/images/trackertype/tasks.png",
			"/images/trackertype/task.gif");
	public static final TrackerTypeDto PULL = new TrackerTypeDto(7, "PULL", "Pull Request", false, "#B7F1F7",
			"/images/pull-url.gif", "/images/pull-url.gif");
	public static final TrackerTypeDto WORKLOG = new TrackerTypeDto(8, "WORKLOG", "Work Log", false, "#8088F7",
			"/images/trackertype/worklogs.gif", "/images/trackertype/worklog.png");
	public static final TrackerTypeDto TESTRUN = new TrackerTypeDto(9, "TESTRUN", "Testrun", false, "#98F780",
			"/images/trackertype/testruns.gif", "/images/trackertype/testrun.gif");


	/*
	 * Agile types
	 */
	public static final TrackerTypeDto USERSTORY = new TrackerTypeDto(10, "USERSTORY", "User Story", true, "#C8CAF7",
			"/images/trackertype/tasks.png", "/images/trackertype/testrun.gif");
	public static final TrackerTypeDto EPIC = new TrackerTypeDto(12, "EPIC", "Epic", true, "#C8CAF7",
			"/images/trackertype/tasks.png", "/images/trackertype/task.gif");

	/**
	 * @deprecated
	 */
	@Deprecated
	public static final TrackerTypeDto MILESTONE = new TrackerTypeDto(51, "MILESTONE", "Milestone", false, "#FFF67A",
			"/images/trackertype/milestones.gif", "/images/trackertype/milestone.png");

	/**
	 * @deprecated
	 */
	@Deprecated
	public static final TrackerTypeDto FORUM_POST = new TrackerTypeDto(100,
			"FORUM_POST", "Forum Post", false, "#FFF67A",
			"/images/trackertype/icon_forum.png", "/images/trackertype/icon_forum.png");

	/*
	 * Category Types
	 */
	public static final TrackerTypeDto CONFIG_ITEM = new TrackerTypeDto(101, "CONFIG_ITEM", "Configuration Item", true, "#F0C1F7",
			"/images/trackertype/objects.gif", "/images/trackertype/object.gif");
	public static final TrackerTypeDto TESTCASE = new TrackerTypeDto(102, "TESTCASE", "Testcase", true, "#D0F7B9",
			"/images/trackertype/testcases.png", "/images/trackertype/testcase.gif");
	public static final TrackerTypeDto RELEASE = new TrackerTypeDto(103, "RELEASE", "Release", false, "#EAE6F5",
			"/images/trackertype/releases.gif", "/images/trackertype/release.gif");

	/**
	 * @deprecated
	 */
	@Deprecated
	public static final TrackerTypeDto USECASE = new TrackerTypeDto(104, "USECASE", "Usecase", true, "#D7ECF7",
			"/images/trackertype/usecases.gif", "/images/trackertype/usecase.gif");

	public static final TrackerTypeDto COMPONENT = new TrackerTypeDto(105, "COMPONENT", "Component", true, "#F0D9FF",
			"/images/trackertype/components.gif", "/images/trackertype/component.gif");

	public static final TrackerTypeDto PLATFORM = new TrackerTypeDto(106, "PLATFORM", "Platform", false, "#EAE6F5",
			"/images/trackertype/platforms.gif", "/images/trackertype/platform.gif");
	public static final TrackerTypeDto CONTACT = new TrackerTypeDto(107, "CONTACT", "Contact", true, "#EBF7F2",
			"/images/trackertype/contacts.gif", "/images/trackertype/contact.gif");
	public static final TrackerTypeDto TESTSET = new TrackerTypeDto(108, "TESTSET", "Testset", true, "#D0F7B9",
			"/images/trackertype/testsets.png", "/images/trackertype/testset.gif", true, false);
	public static final TrackerTypeDto TESTCONF = new TrackerTypeDto(109, "TESTCONF", "Testconf", false, "#D0F7B9",
			"/images/trackertype/testenvs.gif", "/images/trackertype/testenv.gif");

	public static final TrackerTypeDto RPEREPORT = new TrackerTypeDto(110, "RPEREPORT",
			 "RPE Report", true, "#D0F7B9",
			 "/images/trackertype/rpe.gif", "/images/trackertype/rpe.gif");

	public static final TrackerTypeDto TEAM = new TrackerTypeDto(150, "TEAM",
			"Team", false, "#D0F7B9",
			"/images/trackertype/objects.gif", "/images/trackertype/object.gif");

	/*
	 * SCM Repositories / change sets
	 */
	/**
	 * List of SCM types
	 */
	public static final List<TrackerTypeDto> SCMRepositoryTypes = new ArrayList<>();

	/**
	 * Factory for Scm repo types
	 *
	 * @param id
	 *            numeric id
	 * @param typeName
	 *            e.g. CHANGESET
	 * @param scmName
	 *            e.g. Change Set or git
	 *
	 * @return the created tracker type DTO
	 */
	private static TrackerTypeDto createScmType(final int id, final String typeName,
			final String scmName) {

		// This adds to SCMRepositoryTypes while the class is being initialized. SCMRepositoryTypes
		// must therefore be declared above the first createScmType call, or the list would still
		// be null here and initialization would fail.
		TrackerTypeDto type = new TrackerTypeDto(id, typeName, scmName, false, "#FFF78A",
				"/images/entity/repository.gif", "/images/entity/sourcefile.gif");
		SCMRepositoryTypes.add(type);
		return type;
	}

	public static final TrackerTypeDto CHANGESET = createScmType(901, "CHANGESET", "Change Set");

	/**
	 * CVS
	 */
	public static final TrackerTypeDto CVS = createScmType(902, "CVS", ScmRepositoryType.cvs.name());

	/**
	 * Subversion service - client language independent
	 */
	public static final TrackerTypeDto SUBVERSION = createScmType(904, "SUBVERSION", ScmRepositoryType.svn.name());
	/**
	 * Mercurial - client language independent
	 */
	public static final TrackerTypeDto MERCURIAL = createScmType(905, "MERCURIAL", ScmRepositoryType.hg.name());
	/**
	 * git - client language independent
	 */
	public static final TrackerTypeDto GIT = createScmType(906, "GIT", ScmRepositoryType.git.name());
	/**
	 * git hub - client language independent
	 */
	public static final TrackerTypeDto GIT_HUB = createScmType(907, "GIT_HUB", "github");

	/**
	 * PlasticSCM
	 */
	public static final TrackerTypeDto PLASTIC_SCM = createScmType(908, "PLASTIC_SCM", "plasticscm");

	/**
	 * git lab - client language independent
	 */
	public static final TrackerTypeDto GIT_LAB = createScmType(909, "GIT_LAB", "gitlab");

    /**
     * Perforce - client language independent
     */
    public static final TrackerTypeDto PERFORCE = createScmType(910, "PERFORCE", ScmRepositoryType.perforce.name());

	/**
	 * bitbucket - client language independent
	 */
	public static final TrackerTypeDto BITBUCKET = createScmType(911, "BITBUCKET", "bitbucket");

	public static final TrackerTypeDto REVIEW = new TrackerTypeDto(10000, "REVIEW",
			"REVIEW", false, "#C8CAF7",
			"/images/trackertype/review.png", "/images/trackertype/review.gif");

	/**
	 * TYPES drives TYPE_MAP, TYPE_LOOKUP, grabIds and every Kind expansion. A new constant that is
	 * left out of it can never be found through getInstance or valueOf. TYPES is not ordered by
	 * id; for example, RPEREPORT (110) comes before TASK (6).
	 */
	public static final List<TrackerTypeDto> TYPES = Collections.unmodifiableList(Arrays.asList(ITEM, ISSUE, BUG,
			CHANGE, TEST, REQUIREMENT, RISK, RPEREPORT, TASK, PULL, WORKLOG, TESTRUN, USERSTORY, EPIC, REVIEW, MILESTONE, FORUM_POST,
			CONFIG_ITEM, TESTCASE, RELEASE, USECASE, COMPONENT, PLATFORM, CONTACT, TESTSET, TESTCONF, TEAM, CHANGESET,
			CVS, SUBVERSION, MERCURIAL, GIT, GIT_HUB, PLASTIC_SCM, GIT_LAB, PERFORCE, BITBUCKET));

	public static final List<TrackerTypeDto> WORK_ITEM_TYPES = Collections.unmodifiableList(Arrays.asList(ITEM, ISSUE, BUG, CHANGE, REQUIREMENT, RISK,
			TASK, USERSTORY, EPIC, REVIEW, FORUM_POST));

	/**
	 * Supported Tracker Types for creating new items from ChatOps plugin.
	 */
	public static final List<TrackerTypeDto> CHATOPS_CREATE_TYPES = Collections
			.unmodifiableList(Arrays.asList(ISSUE, BUG, CHANGE, REQUIREMENT, TASK, USERSTORY));

	/**
	 * Supported Tracker Types by ChatOps plugin for attaching to channel
	 */
	public static final List<TrackerTypeDto> CHATOPS_CHANNEL_ATTACH_TYPES = Collections
			.unmodifiableList(Arrays.asList(ISSUE, BUG, CHANGE, REQUIREMENT, TASK, USERSTORY, RELEASE));

	/**
	 * obsolete types
	 */
	public static final List<TrackerTypeDto> OBSOLETE = Collections.unmodifiableList(Arrays.asList(TrackerTypeDto.TEST,
			TrackerTypeDto.MILESTONE, TrackerTypeDto.FORUM_POST, TrackerTypeDto.USECASE));

	/**
	 * Tracker types supported by document view
	 */
	public static final Collection<TrackerTypeDto> DOCUMENT_VIEW_TYPES = Arrays.asList(REQUIREMENT, RISK, TESTCASE, USERSTORY, EPIC, CHANGE, RPEREPORT);

	/**
	 * Tracker types for excluding from usage by other items due to dependency to
	 * parent or tracker type that prevents usage.
	 */
	 public static final Collection<TrackerTypeDto> EXCLUDED_TYPES_FOR_DEPENDENCY_CHECKING = Stream.concat(SCMRepositoryTypes.stream(), Arrays
			 .asList(TrackerTypeDto.TESTRUN, REVIEW).stream()).collect(Collectors.toList());

	/**
	 * Tracker type ID. TrackerDto uses the issueTypeId field to store this information
	 */
	public static final Map<Integer, TrackerTypeDto> TYPE_MAP = Collections
			.unmodifiableMap(PersistenceUtils.createLookupMap(TYPES));

	/** tracker type name lookup */
	private static final Map<String, TrackerTypeDto> TYPE_LOOKUP = new HashMap<>(32);

	static {
		// add names to lookup map so we can look TrackerTypes by name
		for (TrackerTypeDto type : TYPES) {
			TYPE_LOOKUP.put(type.name().toLowerCase(), type);
			TYPE_LOOKUP.put(type.getName().toLowerCase(), type);
		}
		// The *_EDIT_URL constants are declared below this block, but they are compile-time String
		// constants. They are inlined, so they are already set here. Changing one to a
		// non-constant expression would make these calls store null.
		TESTSET.setEditorUrl(TrackerTypeDto.TESTSET_EDIT_URL);
		TESTCASE.setEditorUrl(TrackerTypeDto.TESTCASE_EDIT_URL);
		TESTRUN.setEditorUrl(TrackerTypeDto.TESTRUN_EDIT_URL);
	}

	/**
	 * Helps understanding if and when a TrackerTypeDto instance represents a certain context.
	 */
	public enum Kind implements Predicate<TrackerTypeDto> {
		/**
		 * Defines a "Tracker" kind of {@link TrackerTypeDto tracker type}:
		 * {@code ID <= TrackerTypeDto.FORUM_POST}
		 */
		Tracker {
			@Override
			public boolean apply(TrackerTypeDto type) {
				// Tracker covers every id from 0 up to FORUM_POST (100), including deprecated
				// types. A new non-category type must get an id of 100 or less, or it falls out of
				// this kind.
				return type != null && type.getId() != null && type.getId().compareTo(FORUM_POST.getId()) <= 0;
			}
		},

		/**
		 * Defines a "CMDB category" kind of {@link TrackerTypeDto tracker type}:
		 * {@code ID >= TrackerTypeDto.CONFIG_ITEM && ID < TrackerTypeDto.CHANGESET}
		 */
		Category {
			@Override
			public boolean apply(TrackerTypeDto type) {
				// Category is the half-open range [101, 901), so it includes TEAM (150) and
				// RPEREPORT (110). Any id from 901 upward is never a category.
				return type != null && type.getId() != null && type.getId().compareTo(CONFIG_ITEM.getId()) >= 0
						&& type.getId().compareTo(CHANGESET.getId()) < 0;
			}
		},

		/**
		 * Defines the "code repository" kind of {@link TrackerTypeDto tracker type}:
		 * {@code TrackerTypeDto.SCMRepositoryTypes.contains(type)}
		 */
		Repository {
			@Override
			public boolean apply(TrackerTypeDto type) {
				// Repository is decided by membership in the list, not by id range. A type in the
				// 9xx range that is not created through createScmType is not a repository.
				return type != null && type.getId() != null && SCMRepositoryTypes.contains(type);
			}
		},

		/**
		 * Defines the "system" kind of {@link TrackerTypeDto tracker type}:
		 * {@code ID >= TrackerTypeDto.REVIEW}
		 */
		System {
			@Override
			public boolean apply(TrackerTypeDto type) {
				// System starts at REVIEW's id (10000). Any later type with a higher id would also
				// count as System.
				return type != null && type.getId() != null && type.getId().compareTo(REVIEW.getId()) >= 0;
			}
		};
	}

	public static final String TESTSET_EDIT_URL = "/testset/edit.spr";

	public static final String TESTCASE_EDIT_URL = "/testcase/edit.spr";

	public static final String TESTRUN_EDIT_URL = "/proj/tracker/createtestrun.spr";

	/** Variable name of the type, e.g. ISSUE */
	private String varname;
	/** Image URL of the tracker item contained by the tracker type */
	private String trackerIconUrl;
	/** Image URL of the item of the tracker type */
	private String itemIconUrl;
	/** Item color */
	private String color;
	/** Whether items of this type are outline (artifact) items */
	private boolean outline;

	/** Item can be branched */
	private boolean branchable;

	/** Supports merged type edit view */
	private boolean docEditView;

	private String editorUrl;

	/**
	 * DTO constructor. Creates a new trackertype instance.
	 *
	 * @param id - - the ID of the new trackertype
	 * @param varname - - the variable name of the item type
	 * @param name - - the name of the item type
	 * @param outline
	 * @param color - #code
	 * @param trackerIconUrl
	 * @param itemIconUrl
	 */
	private TrackerTypeDto(int id, String varname, String name, boolean outline, String color, String trackerIconUrl,
			String itemIconUrl) {
		super(id, name);
		this.varname = varname;
		this.outline = outline;
		this.color = color;
		this.trackerIconUrl = trackerIconUrl;
		this.itemIconUrl = itemIconUrl;
		// By default, branchable and docEditView follow outline. Only the longer constructor below
		// can set them apart, as TESTSET does (branchable, but no doc edit view).
		this.branchable = outline;
		this.docEditView = outline;
	}

	private TrackerTypeDto(int id, String varname, String name, boolean outline, String color, String trackerIconUrl,
		String itemIconUrl, boolean branchable, boolean docEditVew ) {
		// This delegates first so that the two flags set afterwards override the defaults copied
		// from outline.
		this(id, varname, name, outline, color, trackerIconUrl, itemIconUrl);
		this.branchable = branchable;
		this.docEditView = docEditVew;
	}

	@Override
	@Deprecated
	public Object clone() {
		// The constants are meant to be unique per id; a clone would be a second instance that
		// compares equal but differs in identity. This matters because isCompatible starts with an
		// == check.
		throw new UnsupportedOperationException("TrackerTypeDto.clone()");
	}

	/**
	 * Returns a Constant ItemType instance for the ID
	 *
	 * @param typeId - ID of the ItemType
	 * @return a Constant ItemType instance for the ID
	 */
	public static TrackerTypeDto getInstance(Integer typeId) {
		// An id that is not in TYPE_MAP yields null, the same as a null id.
		return typeId != null ? TYPE_MAP.get(typeId) : null;
	}

	/**
	 * Returns tracker type by its name. Supports lookup by Tracker Type
	 * DB ID, variable name and human friendly name.
	 * Returns null if not found.
	 *
	 * The variable name is the upper case name sometimes used
	 * to define type, e.g. ISSUE or REQUIREMENT.
	 *
	 * @param name - name to lookup
	 * @return The tracker type instance or null. Will not return unspecified
	 * types.
	 */
	public static TrackerTypeDto valueOf(String name) {
		// Numeric strings are looked up by id, and anything else is looked up case-insensitively
		// by name. For example, "5" → REQUIREMENT, "change request" → CHANGE.
		// StringUtils.isNumeric accepts digit strings too long for an int, and Integer.valueOf
		// throws NumberFormatException on those.
		return (StringUtils.isNotBlank(name)
				? (StringUtils.isNumeric(name) ? TYPE_MAP.get(Integer.valueOf(name)) : TYPE_LOOKUP.get(name.toLowerCase()))
						: null);
	}

	/**
	 * Returns the variable name of the tracker type.
	 *
	 * @return the type name
	 */
	public String name() {
		return varname;
	}

	/**
	 * Returns true for artifact types, false for bugs etc.
	 *
	 * @return true - is outline item (artifact), false - otherwise
	 * @see #name()
	 */
	public boolean isOutline() {
		return outline;
	}

	/**
	 * Returns the url of the tracker icon
	 *
	 * @return the url of the tracker icon
	 */
	public String getTrackerIconUrl() {
		return trackerIconUrl;
	}

	/**
	 * Returns the url of the item(of this type) icon
	 *
	 * @return the url of the item(of this type) icon
	 */
	public String getItemIconUrl() {
		return itemIconUrl;
	}

	/**
	 * Returns the color of the item
	 * Represented as an HTML colour code.
	 *
	 * @return The color of this item
	 */
	public String getColor() {
		return color;
	}

	public String getEditorUrl() {
		return editorUrl;
	}

	public void setEditorUrl(String editorUrl) {
		this.editorUrl = editorUrl;
	}

	public static String getEditorUrl(TrackerTypeDto type) {
		String addIssueUrl = null;

		// see if the tracker type have special edit view
		if (type != null && type.getId() != null) {
			addIssueUrl = type.getEditorUrl();
		}
		return addIssueUrl;
	}

	/**
	 * This returns the first matching kind in declaration order (Tracker, Category, Repository,
	 * System). The current id ranges do not overlap, so each constant matches at most one kind. It
	 * returns null for a type with a null id.
	 */
	public Kind getKind() {
		for (final Kind kind : Kind.values()) {
			if (kind.apply(this)) {
				return kind;
			}
		}

		return null;
	}

	/**
	 * Checks if this tracker type qualifies as any of the specified Kinds.
	 *
	 * @param kinds the kinds to inspect
	 * @return {@code true} if at least one kind qualify this tracker type
	 */
	public boolean isA(Kind... kinds) {
		// A null or empty argument, or one made only of null entries, yields false.
		if (kinds != null && kinds.length > 0) {
			for (Kind kind : kinds) {
				if (kind != null && kind.apply(this)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks if this tracker type qualifies as any of the specified Kinds.
	 *
	 * @param kinds the kinds to inspect
	 * @return {@code true} if at least one kind qualify this tracker type
	 */
	public boolean isA(Collection<Kind> kinds) {
		if (kinds != null && kinds.size() > 0) {
			for (Kind kind : kinds) {
				if (kind != null && kind.apply(this)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof TrackerTypeDto) {
			return equals(this, (TrackerTypeDto)obj);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return IdentifiableDto.hashCode(this);
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Checks whether this tracker type is type of the tracker or not.
	 * @param tracker target tracker
	 * @return true if the tracker is type of this issue type, false otherwise
	 */
	public boolean isInstance(final TrackerDto tracker) {
		// This compares the ids with Integer.equals, so it never throws on a null issueTypeId. It
		// does require this type's own id to be non-null.
		return tracker != null && getId().equals(tracker.getIssueTypeId());
	}

	/**
	 * Checks if the specified TrackerTypeDto is any tracker type, e.g. SCM repositories are no.
	 *
	 * @param type the type to inspect
	 * @return {@code true} if the specified tracker type is any tracker type
	 *
	 * @see Kind#Tracker
	 */
	public static boolean isTrackerType(TrackerTypeDto type) {
		return Kind.Tracker.apply(type);
	}

	/**
	 * Checks if the specified TrackerTypeDto is a CMDB category, e.g. Configuration Item is yes, TESTRUN is no.
	 *
	 * @param type the type to inspect
	 * @return {@code true} if the specified tracker type is a CMDB category
	 *
	 * @see Kind#Category
	 */
	public static boolean isCategoryType(TrackerTypeDto type) {
		return Kind.Category.apply(type);
	}

	/**
	 * Checks if the specified TrackerTypeDto is a SCM repository.
	 *
	 * @param type the type to inspect
	 * @return {@code true} if the specified tracker type is a SCM repository
	 *
	 * @see Kind#Repository
	 */
	public static boolean isRepositoryType(TrackerTypeDto type) {
		return Kind.Repository.apply(type);
	}

	/**
	 * Checks if the specified TrackerTypeDto is a tracker kind of type (cmdb = false) or a CMDB category kind of type (cmdb = true).
	 * <br>
	 * <table>
	 * 	<tr><td>cmdb</td><td>type</td><td>result</td></tr>
	 * 	<tr><td>true</td><td>Tracker</td><td>false</td></tr>
	 * 	<tr><td>true</td><td>CMDB Category</td><td>true</td></tr>
	 * 	<tr><td>true</td><td>Repository</td><td>false</td></tr>
	 * 	<tr><td>false</td><td>Tracker</td><td>true</td></tr>
	 * 	<tr><td>false</td><td>CMDB Category</td><td>false</td></tr>
	 * 	<tr><td>false</td><td>Repository</td><td>false</td></tr>
	 * </table>
	 *
	 * @param type the type to inspect
	 * @param cmdb whether to check for CMDB Categories or not
	 * @return {@code true} if the specified tracker type corresponds with the specified flag
	 *
	 * @see #isCategoryType(TrackerTypeDto)
	 * @see #isTrackerType(TrackerTypeDto)
	 */
	public static boolean isA(TrackerTypeDto type, boolean cmdb) {
		return (cmdb ? Kind.Category : Kind.Tracker).apply(type);
	}

	/**
	 * Checks if the specified TrackerTypeDto does not represent a concrete item type, e.g. CHANGESET is yes, MILESTONE is no.
	 *
	 * @param type the type to inspect
	 * @return {@code true} if the specified tracker type is abstract
	 *
	 * @see #ITEM
	 * @see #CHANGESET
	 */
	public static boolean isAbstract(TrackerTypeDto type) {
		// ITEM and CHANGESET are compared with equals, so the id-based equality from the base
		// class decides. Any instance with id 0 or 901 counts as abstract.
		return ITEM.equals(type) || CHANGESET.equals(type);
	}

	/**
	 * Replacing the {@code oldType} with the {@code newType} won't lead to loss of information, etc. scenario, like WORKLOG to TASK
	 * etc.
	 *
	 * @param oldType the current type, i.e. where we move an item from
	 * @param newType the new type, i.e. where we move an item to
	 * @return {@code true} if the two types are compatible
	 */
	public static boolean isCompatible(TrackerTypeDto oldType, TrackerTypeDto newType) {
		// An identity check is enough for the shared constants, and it also makes two nulls
		// compatible.
		if (oldType == newType) {
			return true;
		}

		if (oldType == null || newType == null) {
			return false;
		}

		// WORKLOG, PULL and repository types can only "move" to an equal type. Every other
		// non-null pair is treated as compatible, including a move into one of those types.
		if (WORKLOG.equals(oldType) || PULL.equals(oldType) || isRepositoryType(oldType)) {
			return oldType.equals(newType);
		}

		return true;
	}

	/**
	 * Retrieves the tracker type IDs recognized from the input collection.
	 *
	 * @param types collection containing unspecified items like {@code TrackerTypeDto}s, their {@code ID}s, {@code Kinds}, etc.
	 * @return a set containing the found type IDs, or {@code null} if the input is {@code null}
	 */
	public static Set<Integer> grabIds(Collection<?> types) {
		// The result is null for null input and an immutable empty set for an empty collection.
		// Only a non-empty input gets a mutable TreeSet, so the ids come back in ascending order.
		Set<Integer> result = null;

		if (types != null) {
			result = Collections.emptySet();

			if (types.size() > 0) {
				result = new TreeSet<>();

				for (Object type : types) {
					Object item = type;

					if (item instanceof Integer) {
						item = TrackerTypeDto.getInstance((Integer)item);
					} else if (item instanceof String) {
						String name = (String)item;
						// A string is first tried as a type id or name. Only if that gives null is
						// it tried as an exact, case-sensitive Kind constant name, such as
						// "Category".
						if ((item = TrackerTypeDto.valueOf(name)) == null) {
							try {
								item = Kind.valueOf(name);
							} catch (Throwable error) {
								// not a kind name either, ignore it
							}
						}
					}

					// Elements that resolve to neither a type nor a Kind are skipped without
					// error. Unknown Integer ids become null at this point.
					if (item instanceof TrackerTypeDto) {
						result.add(((TrackerTypeDto)item).getId());
					} else if (item instanceof Kind) {
						Kind kind = (Kind)item;

						for (TrackerTypeDto check : TYPES) {
							// A Kind expands to all its TYPES members except ITEM and CHANGESET.
							// For example, Repository adds 902 through 911 but not 901. A
							// TrackerTypeDto or an id given directly is still added even when it
							// is abstract.
							if (kind.apply(check) && !TrackerTypeDto.isAbstract(check)) {
								result.add(check.getId());
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns true if the given tracker item can be branched.
	 *
	 * @return boolean
	 */
	public boolean isBranchable() {
		return branchable;
	}

	public boolean isDocEditView() {
		return docEditView;
	}

}
