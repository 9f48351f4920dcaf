/*
 * Builds the data behind a card board: it filters tracker items, places items and statuses into
 * board columns, works out which workflow moves are allowed between columns, and lays cards out in
 * a swimlane-by-column matrix. Column layout and display switches are stored as string attributes
 * on a tracker and read back through trackerManager, so getColumns and the setters share that
 * storage. Column lookups go through getColumns and then getColumn or getColumnForStatus. These
 * try the explicit status keys in the column configuration first, then fall back to status flags
 * and the four default columns. createIssueMatrix and computeCardPosition take their input already
 * grouped by groupIssuesToColumns.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.agile.AbstractCardboardModelPopulator;
import com.oblavel.codebeamer.controller.agile.CardboardColumnConfig;
import com.oblavel.codebeamer.controller.agile.fieldhandlers.FieldHandler;
import com.oblavel.codebeamer.controller.agile.fieldhandlers.FieldHandlerFactory;
import com.oblavel.codebeamer.controller.support.cardboard.CardboardDateFilter;
import com.oblavel.codebeamer.controller.support.cardboard.CardboardDateGrouper;
import com.oblavel.codebeamer.controller.support.cardboard.CardboardGroupKey;
import com.oblavel.codebeamer.controller.support.cardboard.CardboardRankComparatorFactory;
import com.oblavel.codebeamer.controller.support.shared.NamedDtoWithColor;
import com.oblavel.codebeamer.controller.support.shared.NamedDtoWithColorConverter;
import com.oblavel.codebeamer.controller.support.shared.SwimlaneHeaderDtoConverter;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ReferenceManager;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.utils.comparator.ComparatorIntegrityChecker;
import com.oblavel.codebeamer.utils.comparator.ReleaseConverter;
import com.oblavel.codebeamer.utils.dateprovider.DateProvider;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds no state of its own beyond the injected collaborators. Every cache or map built here, such
 * as the transition cache in findEditableIssues, exists only for one method call. Tracker-level
 * settings are fetched through trackerManager again on each call.
 */
@Component
public class CardboardSupport {

	private static final Logger logger = Logger.getLogger(CardboardSupport.class);

	/**
	 * Tracker attribute names for the per-tracker board switches; each is read through
	 * getBooleanTrackerAttribute, so a switch that was never stored reads as true.
	 */
	private static final String DISPLAY_RECURSIVE = "displayCardboardRecursive";

	private static final String DISPLAY_USER_PHOTO = "displayCardboardUserPhoto";

	private static final String DISPLAY_STORY_POINT = "displayCardboardStoryPoint";

    private static final String DISPLAY_PRIORITY = "displayCardboardPriority";

    private static final String DISPLAY_USER_STORY = "displayCardboardUserStory";

    private static final String DISPLAY_RELEASES = "displayCardboardReleases";

    private static final String DISPLAY_ASSIGNEES = "displayCardboardAssignees";

    /**
     * Integer attribute read by getCardNumber and written by setCardNumber, unlike the boolean
     * switches above.
     */
    private static final String DISPLAY_CARD_NUMBER = "displayCardboardCardNumber";

	/**
	 * Attribute holding the column list as JSON; updateColumnConfig writes it and getColumns
	 * parses it back.
	 */
	private static final String COLUMN_CONFIGURATION = "columnConfiguration";

	public static final int MAXIMUM_CARDS = 500;

	/**
	 * Maps each CardboardDateFilter constant name to the constant so filterIssues can resolve its
	 * modifiedIn string; a null or unknown name yields no entry and therefore no date restriction.
	 */
	public static final Map<String, CardboardDateFilter> DATE_OPTIONS = new HashMap<String, CardboardDateFilter>() {
	    {
	        for (CardboardDateFilter value : CardboardDateFilter.values()) {
	            this.put(value.name(), value);
	        }
	    }
	};

    /**
     * Used by getCardNumber when the tracker has no card number attribute or it cannot be parsed.
     */
    private static final Integer DEFAULT_CARD_NUMBER = 100;

    /**
     * The escalationDate swimlane uses this as its field id; isDateBased and getDate recognise
     * escalation grouping by comparing against it, since no real layout field backs it.
     */
    private static Integer ESCALATION_DATE_FIELD_VIRTUAL_ID = -1;

    /**
     * Team filter value that selects items having no team; filterIssues compares it in its string
     * form, "-1".
     */
    private static Integer NO_TEAM_VIRTUAL_ID = -1;

    /**
     * Ids of the four built-in columns. getDefaultColumns creates columns with these ids, and
     * getColumnForStatusByFlags looks them up by id among the columns flagged default, so a custom
     * configuration only gets flag-based placement for default-flagged columns carrying these ids.
     */
    public enum DefaultColumns {

	    ToDo(0),
	    InProgress(1),
	    ToVerify(2),
	    Done(3);
	    Integer id;

	    private DefaultColumns(Integer id) {
	        this.id = id;
	    }

	    public Integer getId() {
	        return id;
	    }

	}

	/**
	 * Named swimlane criteria, each tied to the field id whose values form the rows. requirement
	 * and userStory share SUBJECT_LABEL_ID, so createIssueMatrix tells them apart by the enum
	 * member rather than by the id.
	 */
	public enum SwimlanesBy {

        assignee(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID),
        priority(TrackerItemFieldHandler.PRIORITY_LABEL_ID),
        release(TrackerItemFieldHandler.VERSION_LABEL_ID),
        modifiedAt(TrackerItemFieldHandler.MODIFIED_BY_LABEL_ID),
        submittedAt(TrackerItemFieldHandler.SUBMITTED_AT_LABEL_ID),
        escalationDate(ESCALATION_DATE_FIELD_VIRTUAL_ID),
        team(TrackerItemFieldHandler.TEAM_LABEL_ID),
        requirement(TrackerItemFieldHandler.SUBJECT_LABEL_ID),
        userStory(TrackerItemFieldHandler.SUBJECT_LABEL_ID);

        private final Integer fieldId;

        private SwimlanesBy(Integer fieldId) {
            this.fieldId = fieldId;
        }

	    Integer fieldId() {
	        return fieldId;
	    }

		/**
		 * Case-insensitive match on the member name, so "Assignee" gives assignee; blank or
		 * unknown input gives null.
		 */
		public static SwimlanesBy lookup(String value) {
			SwimlanesBy result = null;
			if (StringUtils.isNotBlank(value)) {
				for (SwimlanesBy item : SwimlanesBy.values()) {
					if (item.name().equalsIgnoreCase(value)) {
						result = item;
						break;
					}
				}
			}

			return result;
		}

		/**
		 * Returns the first member in declaration order with that field id, so SUBJECT_LABEL_ID
		 * resolves to requirement and never to userStory; null or unmatched input gives null.
		 */
		public static SwimlanesBy lookup(Integer value) {
			SwimlanesBy result = null;
			if (value != null) {
				for (SwimlanesBy item : SwimlanesBy.values()) {
					if (item.fieldId.equals(value)) {
						result = item;
						break;
					}
				}
			}

			return result;
		}
	}

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private RuleEngine ruleEngine;

	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	@Autowired
	private VersionControllerSupport versionControllerSupport;

	@Autowired
    private IssueStatusStyles issueStatusStyles;

    @Autowired
    private TrackerItemEscalationDao trackerItemEscalationDao;

    /**
     * Supplies the current time to the date filters, so the modifiedIn window in filterIssues is
     * computed relative to it.
     */
    @Autowired
    private DateProvider currentDateProvider;

    @Autowired
    private TeamManager teamManager;

    @Autowired
    private ReferenceManager referenceManager;

    @Autowired
    private NamedDtoWithColorConverter namedDtoWithColorConverter;

    @Autowired
    private SwimlaneHeaderDtoConverter swimlaneHeaderDtoConverter;

    @Autowired
    private CardboardRankComparatorFactory cardboardRankComparatorFactory;

	/**
	 * Filters the supplied issues according to the supplied parameters
	 *
	 * @param user
	 *            the currently logged in user
	 * @param populator
	 *            the populator containing the subject (release tree or
	 *            tracker) of the cardboard
	 * @param issues
	 *            the source items to filter
	 * @param roleIds
	 *            project roles to search for
	 * @param userIds
	 *            users to search for
	 * @param releaseId
	 *            release id to find assigned items by
	 * @param modifiedIn
	 *            filter to check whether items were modified in a specific
	 *            timespan
	 * @param typeIds
	 *            types of items to include
	 * @param domains
	 *            email domains to find items by
	 * @return the items matching all filters
	 */
    public List<TrackerItemDto> filterIssues(final UserDto user, AbstractCardboardModelPopulator populator, final List<TrackerItemDto> issues, final List<Integer> roleIds, final List<Integer> userIds, final Integer releaseId,
			final String modifiedIn, final List<Integer> typeIds, final List<String> domains, final List<String> teams) throws NumberFormatException, ParseException {
	    // A missing release becomes -1, which the version check in the predicate treats as no
	    // release restriction.
	    final int nonNullReleaseId = releaseId == null ? -1 : releaseId;

		// The window bounds come from the filter and the current date; when no filter matches,
		// both stay null and neither side of the window is checked.
		final CardboardDateFilter date = DATE_OPTIONS.get(modifiedIn);
        final Date startDate = date != null ? date.getStartDate(currentDateProvider) : null;
        final Date endDate = date != null ? date.getEndDate(currentDateProvider) : null;

		// Pre-pass for role filtering: it collects every assigned user whose roles in that issue's
		// own project include any requested role, so the predicate can test role membership with a
		// set lookup. Assignees that are not users are skipped here and matched by id in the
		// predicate instead.
		final Set<UserDto> usersInRole = new HashSet<UserDto>();
		if (roleIds != null) {
			for (TrackerItemDto issue : issues) {
				List<? extends NamedDto> assignees = issue.getAssignedTo();
				if (assignees == null) {
					continue;
				}
				for (NamedDto assignee : assignees) {
					if (UserDto.class.isInstance(assignee)) {
						UserDto assignedUser = (UserDto) assignee;
						EntityCache cache = EntityCache.getInstance(assignedUser);
						Set<Integer> projRoles = cache.getUserProjectRoles(issue.getProject().getId());
						if (CollectionUtils.containsAny(projRoles, roleIds)) {
							usersInRole.add(assignedUser);
						}
					}
				}
			}
		}

		// The release is looked up even when no id was given, using -1. Recursive mode is honoured
		// only when the board's subject is a tracker item, the release is found, and the release's
		// tracker has the recursive switch on, which defaults to true when unset.
		final TrackerItemDto release = trackerItemManager.findById(user, Integer.valueOf(nonNullReleaseId));
        final boolean isReleaseSubject = populator != null && populator.getSubject() instanceof TrackerItemDto;
        final boolean recursive = isReleaseSubject && release != null && isRecursive(user, release.getTracker().getId());

		// Iterables.filter is lazy: the predicate runs only when Lists.newArrayList below walks
		// the result, so the team lookups and other calls happen there, once per issue. Each check
		// rejects on failure, so an item is kept only if it passes every active filter.
		Iterable<TrackerItemDto> filtered = Iterables.filter(issues, new Predicate<TrackerItemDto>() {

			@Override
			public boolean apply(TrackerItemDto story) {
				// Grouping items are always excluded, whatever the other filters say.
				if (story.isGroupingItem()) {
					return false;
				}

				// Items with no modification date are never rejected by the date window.
				Date modifiedAt = story.getModifiedAt();
				if (modifiedAt != null) {
					if (startDate != null && modifiedAt.before(startDate)) {
						return false;
					}
					if (endDate != null && modifiedAt.after(endDate)) {
						return false;
					}
				}

				// An empty role list means no role filter, although the pre-pass above still ran
				// for a non-null list. An assignee matches either because its own id is one of the
				// role ids or because the pre-pass found that it holds such a role.
				if (roleIds != null && !roleIds.isEmpty()) {
					if (story.getAssignedTo() == null) {
						return false;
					}
					List<? extends NamedDto> assignees = story.getAssignedTo();
					boolean hasRole = false;
					for (NamedDto assignee : assignees) {
						if (roleIds.contains(assignee.getId())) {
							hasRole = true;
							break;
						}
						if (usersInRole.contains(assignee)) {
							hasRole = true;
							break;
						}
					}
					if (!hasRole) {
						return false;
					}
				}

				// Keeps the item when any assignee id is among userIds; an empty list disables
				// this filter.
				if (userIds != null && !userIds.isEmpty()) {
					if (story.getAssignedTo() == null) {
						return false;
					}
					List<? extends NamedDto> assignees = story.getAssignedTo();
					if (!CollectionUtils.containsAny(PersistenceUtils.grabIds(assignees), userIds)) {
						return false;
					}
				}

				// Unlike the role and user filters, an empty typeIds list is not treated as
				// absent: no type id is contained in it, so every item is rejected.
				if (typeIds != null && !typeIds.contains(story.getTracker().getType().getId())) {
				    return false;
				}

				// A non-null domain list requires a submitter with an e-mail. Matching is a plain
				// String.endsWith test over all of the submitter's addresses and all domains, so a
				// domain also matches addresses whose host merely ends with it. An empty list
				// rejects every item.
				if (domains != null) {
				    UserDto submitter = story.getSubmitter();
					if (submitter == null || submitter.getEmail() == null) {
						return false;
					}

                    boolean atLeastOneMatches = false;
                    for (String email : submitter.getEmails()) {
                        for (String domain : domains) {
                            if (email.endsWith(domain)) {
                                atLeastOneMatches = true;
                            }
                        }
                    }

                    if (!atLeastOneMatches) {
                        return false;
                    }
                }

				// Team ids are compared as strings. An item with no team passes only when the list
				// contains NO_TEAM_VIRTUAL_ID; an item with teams must have at least one of them
				// listed.
				if (teams != null) {
				    List<TrackerItemDto> teamDtos = teamManager.getTeams(user, story);
				    boolean atLeastOneMatches = false;
				    if (!teamDtos.isEmpty()) {
				        for (TrackerItemDto teamDto : teamDtos) {
    				        if (teams.contains(teamDto.getId().toString())) {
    				            atLeastOneMatches = true;
    				            break;
    				        }
    				    }
				    } else if (teams.contains(NO_TEAM_VIRTUAL_ID.toString())) {
				        atLeastOneMatches = true;
				    }

				    if (!atLeastOneMatches) {
				        return false;
				    }
				}

				// If recursive print is checked then don't check versions. (because checking version at a release page makes no sense in case of recursive printing)
                if (!recursive) {
    				// With a release given, the item must list that exact release id among its
    				// versions, and items without versions are rejected; with no release (-1) this
    				// check is skipped.
    				if (nonNullReleaseId != -1) {
    				    if (story.getVersions() == null) {
    				        return false;
    				    } else {
    				        boolean containsVersion = false;
    				        for (final NamedDto version : story.getVersions()) {
    				            if (version.getId().equals(nonNullReleaseId)) {
    				                containsVersion = true;
    				            }
    				        }

    				        if (!containsVersion) {
    	                        return false;
    	                    }
    				    }
    				}
                }

				return true;
			}
		});

		return Lists.newArrayList(filtered);
	}

	/**
	 * Finds issues editable by the current user
	 *
	 * @param user
	 *            the logged in user
	 * @param issues
	 *            the source items to filter
	 * @param explanations
	 *            map that is updated with an explanation for why an issue was
	 *            not editable
	 * @return the editable items
	 */
	public List<TrackerItemDto> findEditableIssues(final UserDto user, List<TrackerItemDto> issues, final Map<Integer, String> explanations) {
		// transitionCache lives only for this call and saves one DAO lookup per tracker when
		// several issues share a tracker; it is keyed by TrackerDto, so hits depend on TrackerDto
		// equality.
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		final Map<TrackerDto, List<WorkflowTransitionDto>> transitionCache = new HashMap<TrackerDto, List<WorkflowTransitionDto>>();

		Iterable<TrackerItemDto> filtered = Iterables.filter(issues, new Predicate<TrackerItemDto>() {

			@Override
			public boolean apply(TrackerItemDto issue) {
				// check the existence of a lock
				boolean isLocked = trackerItemManager.isLockedByAnotherUser(user, issue.getId());

				// Rejection reasons are stored as message keys under the issue id for the caller
				// to translate; a lock is checked before any permission test.
				if (isLocked) {
					explanations.put(issue.getId(), "document.lockedBy.info");
					return false;
				}

				// check whether the item is only editable with workflow
				// transitions
				if (!issue.getTracker().isUsingWorkflow() && !resolver.isEditable(issue)) {
					explanations.put(issue.getId(), "tracker.view.layout.cardboard.no.permission.to.move.hint");
					return false;
				}

				// if workflow is used then check whether there is an applicable
				// workflow
				if (issue.getTracker().isUsingWorkflow()) {
				    // check whether user can edit the item
                    if (!resolver.isEditable(issue)) {
                        // Workflow items the user cannot edit are dropped without an entry in
                        // explanations, unlike the other rejections.
                        return false;
                    }

					List<WorkflowTransitionDto> transitions = transitionCache.get(issue.getTracker());
					if (transitions == null) {
						transitions = workflowTransitionDao.findByTrackerId(issue.getTracker().getId());
						transitionCache.put(issue.getTracker(), transitions);
					}
					// A transition applies when it starts from ANY_STATUS, starts from the item's
					// own status, or when both the transition's source and the item's status are
					// null; one applicable transition is enough to keep the item.
					boolean hasTransition = false;
					for (WorkflowTransitionDto transition : transitions) {
						if (!(transition.getFromStatus() == null && issue.getStatus() == null)) {
							if (!(transition.getFromStatus() != null && WorkflowTransitionDto.ANY_STATUS.equals(transition.getFromStatus()))) {
								if (!(transition.getFromStatus() != null && transition.getFromStatus().equals(issue.getStatus()))) {
									continue;
								}
							}
						}

						hasTransition = true;
						break;
					}
					if (!hasTransition) {
						explanations.put(issue.getId(), "tracker.view.layout.cardboard.no.transition.hint");
						return false;
					}
				}

				return true;
			}
		});

		return Lists.newArrayList(filtered);
	}

	/**
	 * Finds statuses that have at least 1 required field that has no default
	 * value
	 */
	public Map<Integer, Collection<Integer>> findStatusesWithRequiredFields(HttpServletRequest request, Set<TrackerDto> trackers) {
	    UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		Map<Integer, Collection<Integer>> result = new HashMap<Integer, Collection<Integer>>();

		// For each tracker, collects the ids of the options returned by the field 7 handler whose
		// layout has a required field without a default; trackers with no such option get no
		// entry.
		for (TrackerDto tracker : trackers) {
			Set<NamedDto> statusOptions = FieldHandlerFactory.createHandlerForField(7).
			        getFieldOptions(request, user, tracker);
			List<Integer> statusIds = new ArrayList<Integer>();
			// With workflow, each option is checked against its own status layout. Without
			// workflow there is one layout for all options, so the answer is the same for each
			// option and either all option ids or none are listed.
			if (tracker.isUsingWorkflow()) {
				for (NamedDto statusOption : statusOptions) {
					TrackerChoiceOptionDto option = (TrackerChoiceOptionDto) statusOption;
					if (option != null) {
						ReadOnlyLayoutDto layout = fieldHandler.getStatusLayout(tracker.getId(), option.getId());
						boolean hasRequiredField = hasLayoutRequiredFieldWithoutDefault(layout);
						if (hasRequiredField) {
							statusIds.add(option.getId());
						}
					}
				}
			} else {
				ReadOnlyLayoutDto layout = fieldHandler.getStatusLayout(tracker.getId(), null);
				for (NamedDto statusOption : statusOptions) {
					TrackerChoiceOptionDto option = (TrackerChoiceOptionDto) statusOption;
					if (option != null) {
						boolean hasRequiredField = hasLayoutRequiredFieldWithoutDefault(layout);
						if (hasRequiredField) {
							statusIds.add(option.getId());
						}
					}
				}
			}
			if (!statusIds.isEmpty()) {
				result.put(tracker.getId(), statusIds);
			}
		}

		return result;
	}

	/**
	 * Looks only at the status field of the basic layout; a tracker with no basic layout counts as
	 * not distributed.
	 */
	public boolean isStatusDistributed(TrackerDto tracker, TrackerItemFieldHandler resolver) {
		TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
		if (layout == null) {
			return false;
		}
		TrackerLayoutLabelDto statusField = layout.getField(TrackerLayoutLabelDto.STATUS_LABEL_ID);
		return doesAnyFieldHasRule(Collections.singletonList(statusField), DISTRIBUTION_RULE_PREDICATE);
	}

    /**
     * Scans every field of the basic layout with the shared predicate; the first
     * doesAnyFieldHasRule overload fetches the layout and the second does the scan.
     */
    public boolean isAnyFieldDistributed(TrackerDto tracker, TrackerItemFieldHandler resolver) {
        return doesAnyFieldHasRule(tracker, resolver, DISTRIBUTION_RULE_PREDICATE);
    }

    public boolean isAnyFieldAggregated(TrackerDto tracker, TrackerItemFieldHandler resolver) {
        return doesAnyFieldHasRule(tracker, resolver, AGGREGATION_RULE_PREDICATE);
    }

    private boolean doesAnyFieldHasRule(final TrackerDto tracker, final TrackerItemFieldHandler resolver, final Predicate<TrackerLayoutLabelDto> rulePredicate) {
        final TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
        if (layout == null) {
            return false;
        }
        final List<TrackerLayoutLabelDto> fields = layout.getFields();
        return doesAnyFieldHasRule(fields, rulePredicate);
    }

    /**
     * Stops at the first field the predicate accepts; an empty collection gives false.
     */
    private boolean doesAnyFieldHasRule(final Collection<TrackerLayoutLabelDto> fields, final Predicate<TrackerLayoutLabelDto> rulePredicate) {
        for (final TrackerLayoutLabelDto field : fields) {
            if (rulePredicate.apply(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A field counts only when it names a distribution rule, has no formula, and ruleEngine can
     * resolve that rule id. ruleEngine is read when apply runs, not when this field is
     * initialised, so its injection after construction does not matter.
     */
    private final Predicate<TrackerLayoutLabelDto> DISTRIBUTION_RULE_PREDICATE = new Predicate<TrackerLayoutLabelDto>() {
        @Override
        public boolean apply(final TrackerLayoutLabelDto field) {
            if (field.getDistributionRuleId() != null && field.getFormula() == null) {
                DistributionRule rule = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
                if (rule != null) {
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * Same test for aggregation rules; it also returns false for a null field, such as a missing
     * status field passed in from isStatusAggregated.
     */
    private final Predicate<TrackerLayoutLabelDto> AGGREGATION_RULE_PREDICATE = new Predicate<TrackerLayoutLabelDto>() {
        @Override
        public boolean apply(final TrackerLayoutLabelDto field) {
            if (field != null && field.getAggregationRuleId() != null && field.getFormula() == null) {
                AggregationRule rule = ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId());
                if (rule != null) {
                    return true;
                }
            }

            return false;
        }
    };

	/**
	 * Mirror of isStatusDistributed using AGGREGATION_RULE_PREDICATE on the status field of the
	 * basic layout.
	 */
	public boolean isStatusAggregated(TrackerDto tracker, TrackerItemFieldHandler resolver) {
		TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
		if (layout == null) {
			return false;
		}
		TrackerLayoutLabelDto statusField = layout.getField(TrackerLayoutLabelDto.STATUS_LABEL_ID);
		return doesAnyFieldHasRule(Collections.singletonList(statusField), AGGREGATION_RULE_PREDICATE);
	}

	public boolean hasRequiredFieldsWithNoDefault(UserDto user, Integer trackerId, TrackerItemFieldHandler fieldHandler, TrackerItemDto issue) {
		//  check the basic layout
		TrackerLayoutDto layout = fieldHandler.getTrackerLayout(trackerId, 2);
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		// The layout fetched with argument 2 is always checked. For workflow trackers the initial
		// status layout is checked too. When an issue on a workflow tracker with a status is
		// given, its current status layout decides this flag instead. Any true answer makes the
		// method return true.
		boolean hasRequiredField = false;

		if (tracker != null && tracker.isUsingWorkflow()) {
    		TrackerLayoutDto statusLayout = getInitialStatusLayout(trackerId, fieldHandler);
    		if (statusLayout != null) {
    			// check the initial status layout
    		    hasRequiredField = hasLayoutRequiredFieldWithoutDefault(statusLayout);
    		}
		}

		// This assignment replaces, rather than combines with, the initial-status result computed
		// above.
		if (issue != null && issue.getTracker().isUsingWorkflow() && issue.getStatus() != null) {
		    TrackerLayoutDto statusLayout = fieldHandler.getStatusLayout(trackerId, issue.getStatus().getId().intValue());
		    hasRequiredField = hasLayoutRequiredFieldWithoutDefault(statusLayout);
		}

		return hasRequiredField || hasLayoutRequiredFieldWithoutDefault(layout);
	}

    /**
     * Returns the layout of the initial status of the tracker, i.e. the target
     * status of the first transition without a source status. Falls back to
     * the status layout without a status if there is no such transition.
     */
    public TrackerLayoutDto getInitialStatusLayout(UserDto user, TrackerDto tracker) {
        // Uses the user's field handler; the fallback asks for the status layout with a null
        // status, the same layout non-workflow trackers use in findStatusesWithRequiredFields.
        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

        TrackerLayoutDto statusLayout = getInitialStatusLayout(tracker.getId(), fieldHandler);
        if (statusLayout == null) {
            statusLayout = fieldHandler.getStatusLayout(tracker.getId(), null);
        }

        return statusLayout;
    }

    public TrackerLayoutDto getInitialStatusLayout(Integer trackerId,
            TrackerItemFieldHandler fieldHandler) {
        TrackerLayoutDto statusLayout = null;
        // we check the available workflow transitions and if there is a
        // successor without predecessor (which is an inserting transition)
        // then get the layout of that status
        List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(trackerId);
        // Only the first transition in DAO order with no source status and a target counts, and
        // later inserting transitions are ignored; null is returned when there is none, including
        // for trackers without transitions.
        if (transitions != null && transitions.size() > 0) {
            for (WorkflowTransitionDto transition : transitions) {
                if (transition != null) {
                    if (transition.getFromStatus() == null && transition.getToStatusId() != null) {
                        statusLayout = fieldHandler.getStatusLayout(trackerId, transition.getToStatusId().intValue()); // initial
                                                                                                            // layout
                                                                                                            // for
                                                                                                            // the
                                                                                                            // successor
                                                                                                            // of
                                                                                                            // the
                                                                                                            // inserting
                                                                                                            // transition
                        break;
                    }
                }
            }
        }
        return statusLayout;
    }

	/**
	 * Gathers which statuses belong to which columns for every tracker
	 */
	public Map<Integer, Map<Integer, Collection<Integer>>> getStatusesPerColumns(HttpServletRequest request, TrackerDto subjectTracker, Set<TrackerDto> trackers) {
	    UserDto user = ControllerUtils.getCurrentUser(request);
	    
	    // trackerId -> columnId -> statusId
		Map<Integer, Map<Integer, Collection<Integer>>> result = new HashMap<Integer, Map<Integer,Collection<Integer>>>();
		// Uses the id-matching grouping with no exclusions, then reduces columns and statuses to
		// ids, so column 1 holding statuses 4 and 6 of tracker 12 becomes {12: {1: [4, 6]}}.
		for (TrackerDto tracker : trackers) {
			Map<NamedDto, Collection<TrackerChoiceOptionDto>> groups = groupStatusesToColumns(request, subjectTracker, user, tracker).asMap();
			Map<Integer, Collection<Integer>> transformed = new HashMap<Integer, Collection<Integer>>();
			for (Map.Entry<NamedDto, Collection<TrackerChoiceOptionDto>> entry : groups.entrySet()) {
				transformed.put(entry.getKey().getId(), PersistenceUtils.grabIds(entry.getValue()));
			}
			result.put(tracker.getId(), transformed);
		}

		return result;
	}

	/**
	 * Gathers information about which transitions are allowed inside the tracker
	 */
	public Map<Integer, Map<Integer, Set<Integer>>> getWorkflowTransitions(HttpServletRequest request, TrackerDto contextTracker, Set<TrackerDto> trackers) {
		// Columns come from the context tracker, so every tracker's statuses are mapped onto the
		// same board columns.
		List<CardboardColumnConfig> columns = getColumns(request, contextTracker);
		// trackerId -> fromColumnId -> toColumnId
		Map<Integer, Map<Integer, Set<Integer>>> result = new HashMap<Integer, Map<Integer, Set<Integer>>>();
		for (TrackerDto tracker : trackers) {
			if (tracker.isUsingWorkflow()) {
				Map<Integer, Set<Integer>> transitionMapForTracker = new HashMap<Integer, Set<Integer>>();
				List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());
				// Considers transitions with no source, from ANY_STATUS to a choice option, or
				// between two choice options. A move between statuses in columns 0 and 1 adds 1 to
				// the set under key 0. Transitions with no source pass this test but record
				// nothing, because fromColumn stays null and they are not from ANY_STATUS.
				for (WorkflowTransitionDto transition : transitions) {
					if ((transition.getFromStatus() == null) || (((transition.getFromStatus() != null && WorkflowTransitionDto.ANY_STATUS.equals(transition.getFromStatus()))
							&& transition.getToStatus() instanceof TrackerChoiceOptionDto)
							|| (transition.getFromStatus() instanceof TrackerChoiceOptionDto && transition.getToStatus() instanceof TrackerChoiceOptionDto))) {
						CardboardColumnConfig fromColumn = transition.getFromStatus() instanceof TrackerChoiceOptionDto
								? getColumnForStatus(columns, (TrackerChoiceOptionDto) transition.getFromStatus(), tracker.getId()) : null;
						CardboardColumnConfig toColumn = getColumnForStatus(columns, (TrackerChoiceOptionDto) transition.getToStatus(), tracker.getId());
						if (fromColumn != null && toColumn != null) {
							if (transitionMapForTracker.get(fromColumn.getId()) == null) {
								transitionMapForTracker.put(fromColumn.getId(), new HashSet<Integer>());
							}
							transitionMapForTracker.get(fromColumn.getId()).add(toColumn.getId());
						} else if (WorkflowTransitionDto.ANY_STATUS.equals(transition.getFromStatus()) && toColumn != null) {
						    // A transition from ANY_STATUS with no source column found records its
						    // target column under STAR_TRANSITION_VIRTUAL_COLUMN, the key reserved
						    // for moves from any status.
						    if (!transitionMapForTracker.containsKey(CardboardColumnConfig.STAR_TRANSITION_VIRTUAL_COLUMN)) {
						        transitionMapForTracker.put(CardboardColumnConfig.STAR_TRANSITION_VIRTUAL_COLUMN, new HashSet<Integer>());

						    }
						    transitionMapForTracker.get(CardboardColumnConfig.STAR_TRANSITION_VIRTUAL_COLUMN).add(toColumn.getId());
						}
					}
				}
				// Trackers without workflow, or whose transitions map to no columns, are left out
				// of the result.
				if (!transitionMapForTracker.isEmpty()) {
					result.put(tracker.getId(), transitionMapForTracker);
				}
			}
		}

		return result;
	}

	/**
	 * Gathers information about which transitions are disallowed for the given
	 * item
	 */
	public String getDeniedWorkflowTransitions(HttpServletRequest request, UserDto user, TrackerItemDto trackerItem) {
	    String json = "[]";
		// Keys have the form fromStatusId-toStatusId, so "3-5", or "-1-5" for a transition with no
		// source status, mapped to transition ids; a tracker without workflow gives an empty map
		// and so the JSON "[]".
		Map<String, Integer> transitionIds = getTransitionIds(trackerItem.getTracker());
        try {
            Set<String> deniedWorkflows = getDeniedWorkflowTransitions(request, user, trackerItem, transitionIds);
            // convert to JSON
            StringWriter writer = new StringWriter();
            // Serialises the set of denied keys as a JSON array of strings; every Jackson or I/O
            // failure is logged and rethrown as IllegalArgumentException.
            ObjectMapper jsonMapper = new ObjectMapper();
            jsonMapper.writeValue(writer, deniedWorkflows);
            json = writer.toString();
            writer.close();
        } catch (JsonGenerationException e) {
            logger.error(e);
            throw new IllegalArgumentException(e);
        } catch (JsonMappingException e) {
            logger.error(e);
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            logger.error(e);
            throw new IllegalArgumentException(e);
        }
        return json;
	}

	/**
	 * Gets the names of the transitions the fromStatusId-toStatusId key with in
	 * the transition map
	 */
	public Map<Integer, Map<String, String>> getTransitionNames(Set<TrackerDto> trackers) {
		// The key format matches getTransitionIds and getDeniedWorkflowTransitions, so names, ids
		// and denied keys line up. Transitions without a target are skipped, and when two share a
		// key the later one in DAO order wins.
		Map<Integer, Map<String, String>> result = new HashMap<Integer, Map<String, String>>();
		for (TrackerDto tracker : trackers) {
			if (tracker.isUsingWorkflow()) {
				Map<String, String> trackerMap = new HashMap<String, String>();
				List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());
				for (WorkflowTransitionDto transition : transitions) {
					if (transition.getToStatus() != null) {
						trackerMap.put((transition.getFromStatus() == null ? "-1" : transition.getFromStatusId()) + "-" + transition.getToStatusId(), transition.getName());
					}
				}
				if (!trackerMap.isEmpty()) {
					result.put(tracker.getId(), trackerMap);
				}
			}
		}

		return result;
	}

	/**
	 * Reads the names of the statuses available for use
	 */
	public Map<Integer, Map<Integer, String>> getStatusNames(HttpServletRequest request, Set<TrackerDto> trackers) {
	    UserDto user = ControllerUtils.getCurrentUser(request);
		Map<Integer, Map<Integer, String>> result = new HashMap<Integer, Map<Integer, String>>();
		// Every option from the field 7 handler is cast to TrackerChoiceOptionDto; each tracker
		// gets an entry of option id to name, possibly empty.
		for (TrackerDto tracker : trackers) {
			Set<NamedDto> statusOptions = FieldHandlerFactory.createHandlerForField(7).getFieldOptions(request, user, tracker);
			Map<Integer, String> trackerMap = new HashMap<Integer, String>();
			for (NamedDto option : statusOptions) {
				TrackerChoiceOptionDto status = (TrackerChoiceOptionDto) option;
				trackerMap.put(status.getId(), status.getName());
			}
			result.put(tracker.getId(), trackerMap);
		}

		return result;
	}

	/**
	 * Reads the styles of the statuses available for use
	 */
	public Map<Integer, Map<Integer, IssueStatusStyles.Style>> getStatusStyles(HttpServletRequest request, Set<TrackerDto> trackers) {
	    UserDto user = ControllerUtils.getCurrentUser(request);
		Map<Integer, Map<Integer, IssueStatusStyles.Style>> result = new HashMap<Integer, Map<Integer, IssueStatusStyles.Style>>();
		// Same traversal as getStatusNames, storing the style issueStatusStyles returns for each
		// option with its second argument set to true.
		for (TrackerDto tracker : trackers) {
			Set<NamedDto> statusOptions = FieldHandlerFactory.createHandlerForField(7).getFieldOptions(request, user, tracker);
			Map<Integer, IssueStatusStyles.Style> trackerMap = new HashMap<Integer, IssueStatusStyles.Style>();
			for (NamedDto option : statusOptions) {
				TrackerChoiceOptionDto status = (TrackerChoiceOptionDto) option;
				IssueStatusStyles.Style style = issueStatusStyles.getStyle(status, true);
				trackerMap.put(status.getId(), style);
			}
			result.put(tracker.getId(), trackerMap);
		}

		return result;
	}

	/**
	 * Gets the ids of the transitions the fromStatusId-toStatusId key with in
	 * the transition map
	 */
	public Map<TrackerDto, Map<String, Integer>> getTransitionIds(Set<TrackerDto> trackers) {
		// Unlike getTransitionNames, the outer map is keyed by the TrackerDto itself, so lookups
		// depend on TrackerDto equality.
		Map<TrackerDto, Map<String, Integer>> result = new HashMap<TrackerDto, Map<String, Integer>>();
		for (TrackerDto tracker : trackers) {
			if (tracker.isUsingWorkflow()) {
				Map<String, Integer> trackerMap = new HashMap<String, Integer>();
				List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());
				for (WorkflowTransitionDto transition : transitions) {
					if (transition.getToStatus() != null) {
						trackerMap.put((transition.getFromStatus() == null ? "-1" : transition.getFromStatusId()) + "-" + transition.getToStatusId(), transition.getId());
					}
				}
				if (!trackerMap.isEmpty()) {
					result.put(tracker, trackerMap);
				}
			}
		}

		return result;
	}

	/**
	 * Reads the names of the issue types available for use
	 */
	public Map<Integer, String> getIssueTypes(HttpServletRequest request, Set<TrackerDto> trackers) {
		Map<Integer, String> result = new HashMap<Integer, String>();
		SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
		// Each tracker's type name is localised through the message key "tracker.type." followed
		// by the type name.
		for (TrackerDto tracker : trackers) {
			String name = messageResolver.getMessage("tracker.type." + tracker.getType().getName());
			result.put(tracker.getId(), name);
		}

		return result;
	}

	/**
	 * Package-visible helper for the layout checks above. Fields with ids 3 and 80 are skipped.
	 * Any other field whose required flag is true and whose default value is null makes the answer
	 * true. A null required flag counts as not required.
	 */
	boolean hasLayoutRequiredFieldWithoutDefault(TrackerLayoutDto layout) {
		List<TrackerLayoutLabelDto> allWritableFields = layout.getFields();
		List<Integer> visible = new ArrayList<Integer>();
		visible.add(Integer.valueOf(3));
		visible.add(Integer.valueOf(80));
		for (TrackerLayoutLabelDto field : allWritableFields) {
			if (field.getRequired() != null && field.getRequired() && !visible.contains(field.getId())) {
				String defaultValue = field.getDefaultValue();
				if (defaultValue == null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Groups the supplied issues to columns. Orders the column map according to
	 * the column and the issues in a column according to the supplied list
	 */
	public Multimap<NamedDto, TrackerItemDto> groupIssuesToColumns(final HttpServletRequest request, final TrackerDto subjectTracker, List<TrackerItemDto> issues) {
		// Remembers each issue's list position so the TreeMultimap value comparator keeps input
		// order within a column. An issue listed twice keeps only its last position, and values
		// that compare equal collapse into one entry.
		Map<TrackerItemDto, Integer> lookupMap = new HashMap<TrackerItemDto, Integer>();
		for (int index = 0; index < issues.size(); index++) {
			lookupMap.put(issues.get(index), index);
		}

		final List<CardboardColumnConfig> columns = getColumns(request, subjectTracker);
		// Columns are ordered by id, so the default columns appear as 0, 1, 2, 3.
		Multimap<NamedDto, TrackerItemDto> multimap = TreeMultimap.create(new Comparator<NamedDto>() {

			@Override
			public int compare(NamedDto arg0, NamedDto arg1) {
				return arg0.getId().compareTo(arg1.getId());
			}
		}, new Comparator<TrackerItemDto>() {

			@Override
			public int compare(TrackerItemDto o1, TrackerItemDto o2) {
				return lookupMap.get(o1) - lookupMap.get(o2);
			}
		});

		for (TrackerItemDto issue : issues) {
			NamedDto column = getColumn(columns, issue);
			// Issues for which no column is found are dropped from the board.
			if (column != null) {
				multimap.put(column, issue);
			}
		}

		return multimap;
	}

	/**
	 * Compares columns by reference; this works because getColumn returns entries of the same
	 * columns list for the card and for each item. If the card has no column, the items without a
	 * column are selected.
	 */
	public List<TrackerItemDto> getIssuesInColumn(HttpServletRequest request, TrackerDto subjectTracker, TrackerItemDto issue, List<TrackerItemDto> issues) {
		final List<CardboardColumnConfig> columns = getColumns(request, subjectTracker);
		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
		NamedDto issueColumn = getColumn(columns, issue);
		for (TrackerItemDto item : issues) {
			NamedDto column = getColumn(columns, item);
			if (column == issueColumn) {
				result.add(item);
			}
		}

		return result;
	}

	/**
	 * Find a column according to the status and the flags
	 */
	public CardboardColumnConfig getColumn(List<CardboardColumnConfig> columns, TrackerItemDto issue) {
		// The lookup uses a new TrackerChoiceOptionDto built from the item's status; items without
		// a tracker skip the tracker-qualified lookup.
		TrackerChoiceOptionDto status = issue.getStatus() == null ? null : new TrackerChoiceOptionDto((TrackerChoiceOptionDto) issue.getStatus());
		return issue.getTracker() != null
				? getColumnForStatus(columns, status, issue.getTracker().getId())
				: getColumnForStatus(columns, status);
	}

	/**
	 * Assigns the supplied statuses to columns
	 */
	public Multimap<NamedDto, TrackerChoiceOptionDto> groupStatusesToColumns(HttpServletRequest request, TrackerDto subjectTracker, UserDto user, TrackerDto tracker) {
		// Places options by explicit status keys with flag fallback, excluding nothing.
		return groupStatusesToColumns(request, subjectTracker, user, tracker, false, null);
	}

    public Multimap<NamedDto, TrackerChoiceOptionDto> groupStatusesToColumns(HttpServletRequest request, TrackerDto subjectTracker, UserDto user,
            TrackerDto tracker, boolean useOnlyFlags, Set<TrackerChoiceOptionDto> excludedOptions) {
        // HashMultimap keeps no ordering of columns or statuses; callers that need an order must
        // sort.
        Multimap<NamedDto, TrackerChoiceOptionDto> multimap = HashMultimap.create();
        Set<NamedDto> statusOptions = FieldHandler.getFieldOptions(request, user, tracker, TrackerItemFieldHandler.STATUS_LABEL_ID);

        List<CardboardColumnConfig> columns = getColumns(request, subjectTracker);

        for (NamedDto option : statusOptions) {
            TrackerChoiceOptionDto status = (TrackerChoiceOptionDto) option;
            // An excluded option is skipped only when it belongs to the tracker being grouped; an
            // excluded option owned by another tracker is still placed.
            if (excludedOptions != null && excludedOptions.contains(status) && status.getTracker().equals(tracker)) {
                // do not add local options
                continue;
            }

            // the clone is a local status
            TrackerChoiceOptionDto clone = new TrackerChoiceOptionDto(status);
            // Each stored option is tied to the grouped tracker, while the column is chosen from
            // the original option so that its own tracker key is tried first.
            clone.setTracker(tracker);
            // useOnlyFlags ignores the explicit status lists of the column configuration and
            // places the option by its flags alone.
            NamedDto column = useOnlyFlags ? getColumnForStatusByFlags(columns, status) : getColumnForStatus(columns, status, tracker.getId());
            multimap.put(column, clone);
        }

        return multimap;
    }

    /**
	 * Finds the column that can contain a particular status
	 */
	public CardboardColumnConfig getColumnForStatus(List<CardboardColumnConfig> columns, TrackerChoiceOptionDto status) {
		CardboardColumnConfig column = null;

	    if (status != null) {
	        String statusId = getTrackerStatusId(status);

            column = getColumnForStatusId(columns, statusId);
        }

        if (column == null) {
            column = getColumnForStatusByFlags(columns, status);
        }

		return column;
	}

	/**
	 * Finds the column that can contain a particular status
	 */
	public CardboardColumnConfig getColumnForStatus(List<CardboardColumnConfig> columns, TrackerChoiceOptionDto status, Integer trackerId) {
	    // Lookup order is the option's own key, then the key built from the supplied trackerId,
	    // then flags. For option 4 without a tracker shown on tracker 12, "-4" is tried first and
	    // then "12-4". trackerId must be non-null whenever status is.
	    CardboardColumnConfig column = null;

	    if (status != null) {
	        String statusId = getTrackerStatusId(status);

	        column = getColumnForStatusId(columns, statusId);
	        if (column == null) {
	            statusId = trackerId.toString() + "-" + status.getId();

	            column = getColumnForStatusId(columns, statusId);
	        }
	    }

	    if (column == null) {
	        column = getColumnForStatusByFlags(columns, status);
        }

	    return column;
    }

    /**
     * Scans all columns without stopping, so when several columns list the same status key the
     * last one wins.
     */
    private CardboardColumnConfig getColumnForStatusId(List<CardboardColumnConfig> columns, String statusId) {
        CardboardColumnConfig result = null;

        for (CardboardColumnConfig column : columns) {
            if (column.getStatuses() != null && Lists.newArrayList(column.getStatuses()).contains(statusId)) {
                result = column;
            }
        }

        return result;
    }

    /**
     * Flags are tested from Closed down to InProgress, so a status carrying both Closed and
     * Resolved lands in Done. Returns null when the matching default column is absent, as with a
     * custom configuration that has no default-flagged column with that id.
     */
    private CardboardColumnConfig getColumnForStatusByFlags(List<CardboardColumnConfig> columns, TrackerChoiceOptionDto status) {
        // if no column contains the status then look for the config to be
        // included in one of the default columns
        Map<Integer, CardboardColumnConfig> defaultConfigs = getDefaultColumnConfigs(columns);
        CardboardColumnConfig fallback = defaultConfigs.get(DefaultColumns.ToDo.id);
        if (status == null) {
            return fallback;
        }
        if (TrackerItemDto.Flag.Closed.check(status.getFlags())) {
            return defaultConfigs.get(DefaultColumns.Done.id);
        } else if (TrackerItemDto.Flag.Resolved.check(status.getFlags())) {
            return defaultConfigs.get(DefaultColumns.ToVerify.id);
        } else if (TrackerItemDto.Flag.InProgress.check(status.getFlags())) {
            return defaultConfigs.get(DefaultColumns.InProgress.id);
        } else {
            return defaultConfigs.get(DefaultColumns.ToDo.id);
        }
    }

	/**
	 * Returns the global option id, i.e. this never returns 'tracker_id-1'
	 */
	private String getTrackerStatusId(TrackerChoiceOptionDto status) {
		// For option 4 of tracker 12 this gives "12-4"; with no tracker the empty prefix gives
		// "-4".
		String statusId = (status.getTracker() == null
				? ""
				: status.getTracker().getId())
				+ "-" + status.getId();
		return statusId;
	}

	/**
	 * Returns the default columns or if there are custom columns then returns
	 * them.
	 */
	public List<CardboardColumnConfig> getColumns(HttpServletRequest request, TrackerDto tracker) {
		// This preset empty list is what the method returns when the stored JSON cannot be parsed;
		// the failure is only logged, and the flag fallbacks then find no default columns.
		List<CardboardColumnConfig> columns = new ArrayList<CardboardColumnConfig>();
		if (tracker == null) {
    		return getDefaultColumns(request);
		}
		Object columnConfiguration = tracker.getAttribute(COLUMN_CONFIGURATION);

		if (columnConfiguration == null) {
			columns = getDefaultColumns(request);
		} else {
			ObjectMapper mapper = new ObjectMapper();
			TypeReference<List<CardboardColumnConfig>> valueType = new TypeReference<List<CardboardColumnConfig>>() {
			};
			try {
				// The attribute is read through toString, so its string form must be the JSON list
				// written by updateColumnConfig.
				columns = mapper.readValue(columnConfiguration.toString(), valueType);
			} catch (Exception e) {
				logger.warn("Couldn't parse column configuration", e);
			}
		}

		return columns;
	}

	private List<CardboardColumnConfig> getDefaultColumns(HttpServletRequest request) {
		List<CardboardColumnConfig> columns = new ArrayList<CardboardColumnConfig>();
		SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
		// Each built-in column is flagged default, which getDefaultColumnConfigs requires for
		// flag-based placement; labels are localised for the request.
		columns.add(new CardboardColumnConfig(DefaultColumns.ToDo.id, messageResolver.getMessage("tracker.choice.ToDo.label"), true));
		columns.add(new CardboardColumnConfig(DefaultColumns.InProgress.id, messageResolver.getMessage("tracker.choice.In progress.label"), true));
		columns.add(new CardboardColumnConfig(DefaultColumns.ToVerify.id, messageResolver.getMessage("tracker.choice.To verify.label"), true));
		columns.add(new CardboardColumnConfig(DefaultColumns.Done.id, messageResolver.getMessage("tracker.choice.Done.label"), true));

		return columns;
	}

	private Map<Integer, CardboardColumnConfig> getDefaultColumnConfigs(List<CardboardColumnConfig> columns) {
		Map<Integer, CardboardColumnConfig> defaultColumns = new HashMap<Integer, CardboardColumnConfig>();
		// Only columns flagged default are indexed by id; with duplicate ids the later column
		// wins.
		for (CardboardColumnConfig column : columns) {
			// putting regular columns is not really needed (?)
			if (column.isDefaultColumn()) {
				defaultColumns.put(column.getId(), column);
			}
		}

		return defaultColumns;
	}

    /**
     * Delegates with prependNonOrderedItems set to false.
     */
    public List<TrackerItemDto> getIssuesOrdered(UserDto user, TrackerItemDto release) {
        return getIssuesOrdered(user, release, false);
    }

	/**
	 * Gets the issues found inside a version and orders them according to their
	 * place in the backlog
	 */
    public List<TrackerItemDto> getIssuesOrdered(UserDto user, TrackerItemDto release, boolean prependNonOrderedItems) {
		// The ordered list from versionControllerSupport is reloaded by id through
		// trackerItemManager and put back into the same id order, so the result carries freshly
		// loaded items in backlog order before ranks are attached.
		List<TrackerItemDto> ordered = versionControllerSupport.getIssuesByReleaseOrdered(user, release, false, prependNonOrderedItems);
		// reload the items by their ids and restore the original order
		List<Integer> idsInOrder = PersistenceUtils.grabIds(true, ordered);
		List<TrackerItemDto> itemsByVersion = trackerItemManager.findById(user, idsInOrder);
		ordered = PersistenceUtils.reoderByIds(itemsByVersion, idsInOrder);

		return addRaking(ordered);
    }

    /**
     * Assigns increasing numbers starting from 1 to the items supplied
     */
	public List<TrackerItemDto> addRaking(List<TrackerItemDto> ordered) {
		// Each item is wrapped in a new RankedTrackerItemDto, so [a, b, c] gets ranks 1, 2, 3; the
		// input list is not changed.
		List<TrackerItemDto> ranked = new ArrayList<TrackerItemDto>();
		int nextRank = 1;
		for (TrackerItemDto item : ordered) {
			ranked.add(new RankedTrackerItemDto(item, nextRank++));
		}

		return ranked;
	}

	/**
	 * Updates the column configuration saved in the tracker settings
	 */
	public void updateColumnConfig(UserDto user, Integer trackerId, List<CardboardColumnConfig> config) throws JsonGenerationException, JsonMappingException, IOException, IllegalArgumentException,
			ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		// A read-only tracker is cloned before it is changed and the clone is saved; the comment
		// is cleared so the update carries none.
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker instanceof ReadOnlyTrackerDto) {
			tracker = (TrackerDto) tracker.clone();
		}
		ObjectMapper mapper = new ObjectMapper();
		// Stored as JSON so getColumns can parse it back into CardboardColumnConfig objects.
		String json = mapper.writeValueAsString(config);
		tracker.setAttribute(COLUMN_CONFIGURATION, json);
		tracker.setComment(null);
		trackerManager.update(user, tracker, null);
	}

    /**
     * Like every boolean switch below, an attribute that was never stored reads as true.
     */
    public Boolean isRecursive(UserDto user, Integer trackerId) throws NumberFormatException, ParseException {
        return getBooleanTrackerAttribute(user, trackerId, DISPLAY_RECURSIVE);
    }

    public void setRecursive(UserDto user, Integer trackerId, Boolean recursive) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        setBooleanTrackerAttribute(user, trackerId, DISPLAY_RECURSIVE, recursive);
    }

    public Boolean isUserPhotoDisplayed(UserDto user, Integer trackerId) throws NumberFormatException, ParseException {
        return getBooleanTrackerAttribute(user, trackerId, DISPLAY_USER_PHOTO);
    }

    public void setUserPhotoDisplayed(UserDto user, Integer trackerId, Boolean isDisplayed) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        setBooleanTrackerAttribute(user, trackerId, DISPLAY_USER_PHOTO, isDisplayed);
    }

    public Boolean isStoryPointDisplayed(UserDto user, Integer trackerId) throws NumberFormatException, ParseException {
        return getBooleanTrackerAttribute(user, trackerId, DISPLAY_STORY_POINT);
    }

    public void setStoryPointDisplayed(UserDto user, Integer trackerId, Boolean isDisplayed) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        setBooleanTrackerAttribute(user, trackerId, DISPLAY_STORY_POINT, isDisplayed);
    }

    public Boolean isPriorityDisplayed(UserDto user, Integer trackerId) throws NumberFormatException, ParseException {
        return getBooleanTrackerAttribute(user, trackerId, DISPLAY_PRIORITY);
    }

    public void setPriorityDisplayed(UserDto user, Integer trackerId, Boolean isDisplayed) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        setBooleanTrackerAttribute(user, trackerId, DISPLAY_PRIORITY, isDisplayed);
    }

    public Boolean isUserStoryDisplayed(UserDto user, Integer trackerId) throws NumberFormatException, ParseException {
        return getBooleanTrackerAttribute(user, trackerId, DISPLAY_USER_STORY);
    }

    public void setUserStoryDisplayed(UserDto user, Integer trackerId, Boolean isDisplayed) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        setBooleanTrackerAttribute(user, trackerId, DISPLAY_USER_STORY, isDisplayed);
    }

    public Boolean isReleaseDisplayed(UserDto user, Integer trackerId) throws NumberFormatException, ParseException {
        return getBooleanTrackerAttribute(user, trackerId, DISPLAY_RELEASES);
    }

    public void setReleaseDisplayed(UserDto user, Integer trackerId, Boolean isDisplayed) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        setBooleanTrackerAttribute(user, trackerId, DISPLAY_RELEASES, isDisplayed);
    }

    public Boolean isAssigneeDisplayed(UserDto user, Integer trackerId) throws NumberFormatException, ParseException {
        return getBooleanTrackerAttribute(user, trackerId, DISPLAY_ASSIGNEES);
    }

    public void setAssigneeDisplayed(UserDto user, Integer trackerId, Boolean isDisplayed) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        setBooleanTrackerAttribute(user, trackerId, DISPLAY_ASSIGNEES, isDisplayed);
    }

    public void setCardNumber(UserDto user, Integer trackerId, Integer cardNumber) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        setTrackerAttribute(user, trackerId, DISPLAY_CARD_NUMBER, cardNumber);
    }

    public Integer getCardNumber(UserDto user, Integer trackerId) {
        Integer maxCardNumber = null;

        try {
            // Reads the attribute with type code 1; a parse failure is logged and, like a missing
            // value, yields DEFAULT_CARD_NUMBER, 100.
            maxCardNumber = getTrackerAttribute(user, trackerId, DISPLAY_CARD_NUMBER, 1);
        } catch (ParseException e) {
            logger.warn(e.getMessage(), e);
        }
        if (maxCardNumber == null) {
            maxCardNumber = DEFAULT_CARD_NUMBER;
        }
        return maxCardNumber;
    }

    public Boolean getBooleanTrackerAttribute(UserDto user, Integer trackerId, String attributeName) throws NumberFormatException, ParseException {
        // Requests type code 4 and falls back to Boolean.TRUE when the attribute is absent.
        Boolean value = getTrackerAttribute(user, trackerId, attributeName, 4);
        if (value == null) {
            value = Boolean.TRUE;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private <T> T getTrackerAttribute(UserDto user, Integer trackerId, String attributeName, int type) throws ParseException {
        // The unchecked cast means a value of an unexpected type fails with ClassCastException
        // only where the caller assigns it.
        TrackerDto tracker = trackerManager.findById(user, trackerId);
        return (T) tracker.getAttributeAs(attributeName, type);
    }

    public void setBooleanTrackerAttribute(UserDto user, Integer trackerId, String attributeName, Boolean value) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        setTrackerAttribute(user, trackerId, attributeName, value);
    }

    private void setTrackerAttribute(UserDto user, Integer trackerId, String attributeName, Object value) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
        // Same clone-then-update path as updateColumnConfig; the value is stored as its toString
        // form, so it must not be null.
        TrackerDto tracker = trackerManager.findById(user, trackerId);
        if (tracker instanceof ReadOnlyTrackerDto) {
            tracker = (TrackerDto) tracker.clone();
        }
        tracker.setAttribute(attributeName, value.toString());
        tracker.setComment(null);
        trackerManager.update(user, tracker, null);
    }

    /**
     * Creates a multi-table based on the given items, the columns the unique
     * field options and the field id used to create the matrix. Ensures that
     * each unique field has all cardboard columns in the inner matrix and that
     * these inner matrices have the items in the correct order.
     *
     * @param request
     *            http request
     * @param subjectTracker
     *            the tracker supplied as context for the cardboard
     * @param user
     *            the logged in user
     * @param grouped
     *            a multi-map that matches cardboard columns to lists of items
     * @param swimlanes
     *            the swimlanes criterion selected
     * @param release
     *            the release or sprint used to rank requirement and user story swimlanes
     * @return a map of the field options on the first dimesion of the matrix.
     *         The keys are sorted according to the criterium. The values are
     *         maps that have cardboard columns for their keys and an ordered
     *         list of items for their values.
     */
    public Map<CardboardGroupKey, Map<NamedDto, Collection<TrackerItemDto>>> createIssueMatrix(
            HttpServletRequest request,
            TrackerDto subjectTracker, UserDto user,
            Multimap<NamedDto, TrackerItemDto> grouped,
            String swimlanes, final TrackerItemDto release) {

        // The swimlane string resolves case-insensitively to a named criterion and its field id;
        // otherwise a numeric string is used as a raw field id, and anything else leaves -1.
        SwimlanesBy swimlanesBy = getSwimlanesBy(swimlanes);

        Integer groupByFieldId = -1;
        if (swimlanesBy == null) {
            if (NumberUtils.isCreatable(swimlanes)) {
                groupByFieldId = Integer.valueOf(swimlanes);
            }
        } else {
            groupByFieldId = swimlanesBy.fieldId();
        }

        // The field handler supplies row values only in the last, generic branch of the loop,
        // which covers assignee, priority, release and numeric field ids.
        FieldHandler fieldHandler = FieldHandlerFactory.createHandlerForField(groupByFieldId);
        NamedDto unset = getUnsetDto(request, swimlanesBy);

        boolean isDateBased = isDateBased(groupByFieldId);

        // Priority rows use the priority comparator and date rows the id comparator. Requirement
        // and user story rows use a rank comparator built from backlog order with
        // UNSET_AS_LAST_COMPARATOR, and everything else the field option comparator. Since result
        // is a TreeMap, keys this comparator treats as equal share one row.
        Comparator<CardboardGroupKey> comparator;
        if (groupByFieldId.equals(TrackerItemFieldHandler.PRIORITY_LABEL_ID)) {
            comparator = CardboardGroupKey.PRIORITY_COMPARATOR;
        } else if (isDateBased) {
            comparator = CardboardGroupKey.ID_COMPARATOR;
        } else if (isRequirementSwimlaneSelected(swimlanesBy) || isUserStorySwimlaneSelected(swimlanesBy)) {
            List<TrackerItemDto> sprintContent;
            List<TrackerItemDto> releaseBacklogContent;
            // A release with a parent is treated as a sprint. Swimlanes are then ranked first by
            // the sprint's order and then by the order of the topmost ancestor's backlog. For a
            // top-level release, only its own backlog is used. Without a release, no backlog
            // order is used.
            if (release == null) {
                sprintContent = new ArrayList<>(0);
                releaseBacklogContent = new ArrayList<>(0);
            } else if (release.getParentItem() != null) {
                sprintContent = getIssuesOrdered(user, release);
                final TrackerItemDto releaseBacklog = getReleaseBacklogForSprint(release);
                // The backlog comes from the topmost ancestor found by getReleaseBacklogForSprint,
                // not necessarily from the sprint's direct parent.
                releaseBacklogContent = getIssuesOrdered(user, releaseBacklog);
            } else {
                sprintContent = new ArrayList<>(0);
                releaseBacklogContent = getIssuesOrdered(user, release);
            }
            comparator = cardboardRankComparatorFactory.createInstance(sprintContent, releaseBacklogContent, CardboardGroupKey.UNSET_AS_LAST_COMPARATOR);
        } else {
            comparator = CardboardGroupKey.FIELD_OPTION_COMPARATOR;
        }

        Map<CardboardGroupKey, Map<NamedDto, Collection<TrackerItemDto>>> result = new TreeMap<CardboardGroupKey, Map<NamedDto, Collection<TrackerItemDto>>>(comparator);

        List<CardboardColumnConfig> columns = getColumns(request, subjectTracker);

        // Flattens all grouped items into one list; the column is recomputed per item in
        // putItemIntoResult, so the grouping only supplies the items.
        List<TrackerItemDto> values = new ArrayList<TrackerItemDto>(grouped.values());

        if (isDateBased) {
            // Reversing a comparator that sorts null dates first puts the newest dates first and
            // undated items last, so each cell lists cards newest first.
            Collections.sort(values, Collections.reverseOrder(getDateComparator(groupByFieldId)));
        }

        if (isModifiedAtField(groupByFieldId)) {
            // ensure that there is a cardboard column even when there are no items in 'today'
            Map<NamedDto, Collection<TrackerItemDto>> rowMap = new HashMap<NamedDto, Collection<TrackerItemDto>>();
            CardboardColumnConfig firstColumn = getDefaultColumnConfigs(columns).get(DefaultColumns.ToDo.id);
            rowMap.put(firstColumn, new ArrayList<TrackerItemDto>());
            CardboardGroupKey today = CardboardGroupKey.from(CardboardDateGrouper.getToday(request));
            result.put(today, rowMap);
        }

        // When grouping by the escalation date field id, items that never had an escalation fire
        // are left out rather than put in the unset row.
        boolean ignoreUnsetItems = groupByFieldId.equals(SwimlanesBy.escalationDate.fieldId());

        for (TrackerItemDto item : values) {
            List<? extends NamedDto> fieldValues;

            if (isDateBased) {
                DateTime date = getDate(item, groupByFieldId);
                // Date rows come from CardboardDateGrouper; a null date goes to the unset row.
                NamedDto fieldValueGroup = (date != null ? CardboardDateGrouper.getGroup(request, date) : unset);
                fieldValues = Collections.singletonList(fieldValueGroup);
            } else if (isTeamSwinlaneSelected(swimlanesBy)) {
                // An item in several teams yields several row values and so appears in several
                // rows; an item in none goes to the unset row.
                fieldValues = namedDtoWithColorConverter.converTrackerItemDtosToNamedDtoWithColor(teamManager.getTeams(user, item));
                fieldValues = populateWithUnsetDtoWhenEmpty(fieldValues, unset);
            } else if (isRequirementSwimlaneSelected(swimlanesBy)) {
                // A requirement item heads its own row; any other item is placed under every
                // requirement it references, or under unset when it references none. The user
                // story branch below works the same way.
                if (item.isA(TrackerTypeDto.REQUIREMENT)) {
                    fieldValues = swimlaneHeaderDtoConverter.converTrackerItemDtosToSwimlaneHeaderDto(Collections.singletonList(item));
                } else {
                    fieldValues = swimlaneHeaderDtoConverter.converTrackerItemDtosToSwimlaneHeaderDto(referenceManager.getReferencedTrackerItemsForTrackerItems(user, Collections.singletonList(item), TrackerTypeDto.REQUIREMENT));
                }
                fieldValues = populateWithUnsetDtoWhenEmpty(fieldValues, unset);
            } else if (isUserStorySwimlaneSelected(swimlanesBy)) {
                if (item.isA(TrackerTypeDto.USERSTORY)) {
                    fieldValues = swimlaneHeaderDtoConverter.converTrackerItemDtosToSwimlaneHeaderDto(Collections.singletonList(item));
                } else {
                    fieldValues = swimlaneHeaderDtoConverter.converTrackerItemDtosToSwimlaneHeaderDto(referenceManager.getReferencedTrackerItemsForTrackerItems(user, Collections.singletonList(item), TrackerTypeDto.USERSTORY));
                }
                fieldValues = populateWithUnsetDtoWhenEmpty(fieldValues, unset);
            } else {
                // Generic branch: the field's current values, so a card with two assignees appears
                // in both assignee rows.
                fieldValues = fieldHandler.getFieldValue(user, item);
                fieldValues = populateWithUnsetDtoWhenEmpty(fieldValues, unset);
            }
            for (NamedDto fieldValue : fieldValues) {
                // Null entries in the value list also go to the unset row.
                if (fieldValue == null) {
                    fieldValue = unset;
                }

                // The identity test works because each unset value in this method is the one
                // instance from getUnsetDto.
                boolean ignoreItem = ignoreUnsetItems && fieldValue == unset;
                if (!ignoreItem) {
                    putItemIntoResult(result, columns, item, CardboardGroupKey.from(fieldValue));
                }
            }
        }

        return result;
    }

   /**
    * The result matrix does not have empty swimlanes or swimlanes with an empty row,
    * so if any of the conditions is true, then an unset (aka 'None') swimlane will be
    * added to the result matrix.
    *
    * @return a NamedDto instance representing the unset state of a field
    */
    public NamedDto getUnsetDto(HttpServletRequest request, SwimlanesBy swimlanesBy) {
        // Each variant has id -1; team, requirement and user story rows use NamedDtoWithColor with
        // no color, the others a plain NamedDto.
        NamedDto nullDto;

        SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
        if (SwimlanesBy.assignee.equals(swimlanesBy)) {
            String unsetLabel = messageResolver.getMessage("issue.assignedTo.none");
            nullDto = new NamedDto(-1, unsetLabel);
        } else if (SwimlanesBy.team.equals(swimlanesBy)) {
            String unsetLabel = messageResolver.getMessage("cmdb.version.stats.team.none");
            nullDto = new NamedDtoWithColor(-1, unsetLabel, null);
        } else if (SwimlanesBy.requirement.equals(swimlanesBy)) {
            String unsetLabel = messageResolver.getMessage("cardboard.field.userstory.none");
            nullDto = new NamedDtoWithColor(-1, unsetLabel, null);
        } else if (SwimlanesBy.userStory.equals(swimlanesBy)) {
            String unsetLabel = messageResolver.getMessage("cardboard.field.requirement.none");
            nullDto = new NamedDtoWithColor(-1, unsetLabel, null);
        } else {
            String unsetLabel = messageResolver.getMessage("tracker.transition.unset.status");
            nullDto = new NamedDto(-1, unsetLabel);
        }
        return nullDto;
    }

    public List<? extends NamedDto> populateWithUnsetDtoWhenEmpty(List<? extends NamedDto> fieldValues, NamedDto unset) {
        // A null or empty list becomes a singleton of unset, so each item lands in at least one
        // row; a non-empty list is returned unchanged.
        boolean hasItemForEveryColumn = (fieldValues != null) && (fieldValues != null && !fieldValues.isEmpty());
        return hasItemForEveryColumn ? fieldValues : Collections.singletonList(unset);
    }

    public boolean isDateBased(Integer fieldId) {
        // True only for the modifiedAt, submittedAt and escalationDate field ids.
        return Arrays.asList(new Integer[] {SwimlanesBy.modifiedAt.fieldId(), SwimlanesBy.submittedAt.fieldId(), SwimlanesBy.escalationDate.fieldId()}).contains(fieldId);
    }

    public DateTime getDate(TrackerItemDto item, Integer fieldId) {
        // Joda's DateTime treats a null instant as now, so items without a modified or submitted
        // date are grouped as current; only escalation grouping can return null. Escalation dates
        // are fetched from the DAO on every call.
        if (isModifiedAtField(fieldId)) {
            return new DateTime(item.getModifiedAt());
        } else if (isSubmittedAtField(fieldId)) {
            return new DateTime(item.getSubmittedAt());
        } else if (ESCALATION_DATE_FIELD_VIRTUAL_ID.equals(fieldId)) {
            Date dateOfLastFiredEscalation = trackerItemEscalationDao.getDateOfLastFiredEscalation(item.getId());
            return dateOfLastFiredEscalation != null ? new DateTime(dateOfLastFiredEscalation) : null;
        } else {
            throw new IllegalArgumentException("Unknown date field: " + fieldId);
        }
    }

    private Comparator<TrackerItemDto> getDateComparator(final Integer fieldId) {
        // Fails fast for ids getDate cannot handle, before any comparison runs.
        if (!isDateBased(fieldId)) {
            throw new IllegalArgumentException("Unknown date field: " + fieldId);
        }

        return new Comparator<TrackerItemDto>() {
            @Override
            public int compare(TrackerItemDto o1, TrackerItemDto o2) {
                // Null items and null dates sort before any date. getDate runs for both sides on
                // every comparison, which for escalation grouping means a DAO lookup each time.
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }

                DateTime date1 = getDate(o1, fieldId);
                DateTime date2 = getDate(o2, fieldId);

                if (date1 == null && date2 == null) {
                    return 0;
                }
                if (date1 == null) {
                    return -1;
                }
                if (date2 == null) {
                    return 1;
                }

                return date1.compareTo(date2);
            }
        };
    }

	public boolean isModifiedAtField(Integer fieldId) {
		return SwimlanesBy.modifiedAt.fieldId().equals(fieldId);
	}

    public boolean isSubmittedAtField(Integer fieldId) {
        return SwimlanesBy.submittedAt.fieldId().equals(fieldId);
    }

    public boolean isTeamSwinlaneSelected(SwimlanesBy swimlanesBy) {
        return SwimlanesBy.team.equals(swimlanesBy);
    }

    public boolean isRequirementSwimlaneSelected(SwimlanesBy swimlanesBy) {
        return SwimlanesBy.requirement.equals(swimlanesBy);
    }

    public boolean isUserStorySwimlaneSelected(SwimlanesBy swimlanesBy) {
        return SwimlanesBy.userStory.equals(swimlanesBy);
    }

    /**
     * Puts the supplied item into the supplied result matrix using the supplied
     * field value and issue column combination
     *
     * @param result
     *            the 2 dimensional result matrix
     * @param columns
     *            the vertical coordinates of the matrix
     * @param item
     *            the item to put inside the matrix
     * @param fieldValue
     *            the horizontal coordinate
     */
    private void putItemIntoResult(Map<CardboardGroupKey, Map<NamedDto, Collection<TrackerItemDto>>> result, List<CardboardColumnConfig> columns, TrackerItemDto item, CardboardGroupKey fieldValue) {
        // check whether there is a map for every criteria value
        Map<NamedDto, Collection<TrackerItemDto>> rowMap = result.get(fieldValue);
        // Rows and cells are created on first use, so the matrix only holds combinations that have
        // items, apart from the today row added by createIssueMatrix; items with no column go
        // under a null key in the row map.
        if (rowMap == null) {
            rowMap = new HashMap<NamedDto, Collection<TrackerItemDto>>();
            result.put(fieldValue, rowMap);
        }
        // check whether there is a collection for every column
        CardboardColumnConfig column = getColumn(columns, item);
        // Cells are always created as ArrayList, here and for the today row, which keeps this cast
        // valid.
        List<TrackerItemDto> issuesInColumn = (List<TrackerItemDto>)rowMap.get(column);
        if (issuesInColumn == null) {
            issuesInColumn = new ArrayList<TrackerItemDto>();
            rowMap.put(column, issuesInColumn);
        }
        issuesInColumn.add(item);
    }

    /**
     * Resolves the field id of the grouping criterion, -1 if there is none
     */
    public Integer getGroupingFieldId(String groupingFieldName) {
        // Name matching here is case-sensitive, unlike SwimlanesBy.lookup: "assignee" gives
        // ASSIGNED_TO_LABEL_ID, while "Assignee" falls through to the numeric test and then to -1.
        Integer defaultId = -1;
        if (groupingFieldName == null) {
            return defaultId;
        }

        for (SwimlanesBy option : SwimlanesBy.values()) {
            if (option.name().equals(groupingFieldName)) {
                return option.fieldId();
            }
        }

        if (NumberUtils.isCreatable(groupingFieldName)) {
            return Integer.valueOf(groupingFieldName);
        }

        return defaultId;
    }

    public SwimlanesBy getSwimlanesBy(String groupingFieldName) {
        SwimlanesBy swimlanesBy = null;
        // Uses the case-insensitive lookup; a blank or unknown name gives null.
        swimlanesBy = SwimlanesBy.lookup(groupingFieldName);
        if (swimlanesBy == null) {
            swimlanesBy = SwimlanesBy.lookup(groupingFieldName);
        }
        return swimlanesBy;
    }

    /**
     * Returns true if the grouping field is not empty and the value is different in the two items
     */
    public boolean didGroupingFieldChange(UserDto user, String swimlanes, TrackerItemDto original, TrackerItemDto updated) {
        // A null name, an unknown name or -1 never counts as a change.
        Integer groupingFieldId = getGroupingFieldId(swimlanes);
        if (groupingFieldId == null || groupingFieldId.equals(-1)) {
            return false;
        }

        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        // Each value is read through the item's own layout, so the two items may resolve the same
        // field id through different layouts.
        Object originalValue = fieldHandler.getItemLayout(original).getField(groupingFieldId.intValue()).getValue(original);
        Object updatedValue = fieldHandler.getItemLayout(updated).getField(groupingFieldId.intValue()).getValue(updated);

        // True when exactly one value is null or both are non-null and unequal by equals; null to
        // a value is a change, null to null is not.
        return (originalValue == null && updatedValue != null)
                || (originalValue != null && updatedValue == null)
                || ((originalValue != null && !originalValue.equals(updatedValue)));
    }

    /**
     * Computes the card position in the ordered list using the order from the populator
     */
    public Map<Integer, Map<Integer, Integer>> computeCardPosition(HttpServletRequest request, UserDto user, TrackerItemDto card, TrackerDto subjectTracker, List<TrackerItemDto> issues, String swimlanes, AbstractCardboardModelPopulator<?> populator) {
        // swimlane id -> item id -> order
        Map<Integer, Map<Integer, Integer>> result = new HashMap<Integer, Map<Integer,Integer>>();

        // Only issues sharing the card's column are considered, so the numbers describe the card's
        // neighbours within that column.
        List<TrackerItemDto> issuesInColumn = getIssuesInColumn(request, subjectTracker, card, issues);
        Multimap<NamedDto, TrackerItemDto> grouped = groupIssuesToColumns(request, subjectTracker, issuesInColumn);

        Map<CardboardGroupKey, Map<NamedDto, Collection<TrackerItemDto>>> matrix;
        // With swimlanes, the release is taken from the populator, which must then be non-null;
        // without swimlanes all items form one row, keyed by a NamedDto with id -2.
        if (StringUtils.trimToNull(swimlanes) != null) {
            TrackerItemDto release = extractSubjectFromPopulator(populator);
            matrix = createIssueMatrix(request, subjectTracker, user, grouped, swimlanes, release);
        } else {
            matrix = new HashMap<CardboardGroupKey, Map<NamedDto,Collection<TrackerItemDto>>>();
            matrix.put(CardboardGroupKey.from(new NamedDto(-2)), grouped.asMap());
        }

        // Within each row, items are numbered from 0 across that row's columns in map order, so
        // cards 10 and 11 become {10: 0, 11: 1}; the result is keyed by each row's group id.
        for (CardboardGroupKey key : matrix.keySet()) {
            Map<Integer, Integer> order = new HashMap<Integer, Integer>();
            int index = 0;
            for (Collection<TrackerItemDto> issueList : matrix.get(key).values()) {
                for (TrackerItemDto issue : issueList) {
                    order.put(issue.getId(), index++);
                }
            }
            result.put(key.getGroupId(), order);
        }

        return result;
    }

    /**
     * Returns the set of trackers of the supplied issues
     */
    public Set<TrackerDto> getTrackers(List<TrackerItemDto> issues) {
        // Trackers that are equal under TrackerDto equality collapse into one entry.
        Set<TrackerDto> trackers = new HashSet<TrackerDto>();
        for (TrackerItemDto issue : issues) {
            trackers.add(issue.getTracker());
        }
        return trackers;
    }

    /**
     * Gets recursively all children (children, their children etc)
     */
    public List<TrackerItemDto> getDescendants(TrackerItemDto issue) {
        // Direct children come first, then each child's descendants in turn, so children [A, B]
        // where A has A1 give [A, B, A1].
        List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
        if (issue.getChildren() != null) {
            result.addAll(issue.getChildren());
            for (TrackerItemDto child : issue.getChildren()) {
                result.addAll(getDescendants(child));
            }
        }

        return result;
    }

    /**
     * Gets all parents (parent, parent's parent etc)
     */
    public List<TrackerItemDto> getAllParents(TrackerItemDto issue) {
        // Ordered from the direct parent up to the root; an item without a parent gives an empty
        // list.
        List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
        while (issue.getParentItem() != null) {
            result.add(issue.getParentItem());
            issue = issue.getParentItem();
        }

        return result;
    }

    public IdentifiableDto findSubject(UserDto user, Integer id) {
        // The id is first tried as an item, returned only if it is a release; otherwise the same
        // id is looked up as a tracker and that result, possibly null, is returned.
        TrackerItemDto release = trackerItemManager.findById(user, id);
        if (release != null && release.isA(TrackerTypeDto.RELEASE)) {
            return release;
        }
        return trackerManager.findById(user, id);
    }

    public void filterAndSortReleases(List<TrackerItemDto> releases) {
        // Works in place: resolved or closed releases are removed, then versionsComparator is
        // checked for transitivity on the rest before the list is sorted with it.
        filterReleases(releases);

        if (CollectionUtils.isNotEmpty(releases)) {
            ComparatorIntegrityChecker.verifyTransitivity(VersionsViewModel.versionsComparator, releases, new ReleaseConverter());
            Collections.sort(releases, VersionsViewModel.versionsComparator);
        }
    }

    public void filterReleases(Collection<TrackerItemDto> releases) {
        // Removal goes through the iterator, so the collection must support Iterator.remove.
        Iterator<TrackerItemDto> it = releases.iterator();
        while (it.hasNext()) {
            TrackerItemDto version = it.next();
            if (version.isResolvedOrClosed()) {
                it.remove();
            }
        }
    }

    public TrackerItemDto extractSubjectFromPopulator(AbstractCardboardModelPopulator<?> populator) {
        TrackerItemDto result = null;
        // Returns the subject only when it is a tracker item, as on a release board; a tracker
        // subject gives null. The populator itself must be non-null.
        if (populator.getSubject() != null && populator.getSubject() instanceof TrackerItemDto) {
            result = (TrackerItemDto)populator.getSubject();
        }

        return result;
    }

    /*
     * Finds all possible status field options from all trackers
     */
    public Set<NamedDto> findFieldOptions(HttpServletRequest request, UserDto user, List<TrackerItemDto> items) {
        // Options from all trackers of the items are merged; options equal under NamedDto equality
        // appear once.
        Set<NamedDto> result = new HashSet<NamedDto>();
        Set<TrackerDto> trackers = getTrackers(items);
        for (TrackerDto tracker : trackers) {
            result.addAll(FieldHandler.getFieldOptions(request, user, tracker, TrackerItemFieldHandler.STATUS_LABEL_ID));
        }

        return result;
    }

    private TrackerItemDto getReleaseBacklogForSprint(TrackerItemDto sprint) {
        // Walks up to the ancestor whose parent is null, so for sprint S under R1 under R0 the
        // result is R0; an item without a parent gives null.
        TrackerItemDto release = sprint.getParentItem();
        if (release != null && release.getParentItem() != null) {
            release = getReleaseBacklogForSprint(release);
        }
        return release;
    }

    /**
     * Gets the ids of the transitions the fromStatusId-toStatusId key with in
     * the transition map
     */
    private Map<String, Integer> getTransitionIds(TrackerDto tracker) {
        // Per-tracker variant returning an empty map for trackers without workflow; its keys match
        // the public getTransitionIds.
        Map<String, Integer> result = new HashMap<String, Integer>();
        if (tracker.isUsingWorkflow()) {
            List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());
            for (WorkflowTransitionDto transition : transitions) {
                if (transition.getToStatus() != null) {
                    result.put((transition.getFromStatus() == null ? "-1" : transition.getFromStatusId()) + "-" + transition.getToStatusId(), transition.getId());
                }
            }
        }

        return result;
    }

    /**
     * Collects the keys of the transitions that are not available for the supplied item
     */
    private Set<String> getDeniedWorkflowTransitions(HttpServletRequest request, UserDto user, TrackerItemDto trackerItem, Map<String, Integer> transitionIds) {
        Set<String> result = new HashSet<String>();
        TrackerDto tracker = trackerItem.getTracker();
        // A closed item of a test run tracker has every transition key denied.
        if (TrackerTypeDto.TESTRUN.equals(tracker.getType()) && trackerItem.isClosed()) {
            // test cases of a closed run cannot be moved around
            result.addAll(transitionIds.keySet());
        } else {
            // Otherwise each transition is reloaded by id and denied when it is missing from the
            // item's available transitions; a transition that cannot be loaded is not denied.
            List<WorkflowTransitionDto> availableTransitions = trackerItemManager.getAvailableTransitions(request, user, trackerItem);
            for (Map.Entry<String, Integer> entry: transitionIds.entrySet()) {
                WorkflowTransitionDto transition = workflowTransitionDao.findById(user, entry.getValue());
                if (transition != null && !availableTransitions.contains(transition)) {
                    result.add(entry.getKey());
                }
            }
        }

        return result;
    }

}
