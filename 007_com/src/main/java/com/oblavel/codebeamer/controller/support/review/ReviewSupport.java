/*
 * Manages reviews that live in a dedicated system project with two REVIEW-type trackers: one holds
 * reviews and the other holds review items. Each review item points to a versioned original
 * tracker item and, through a reference field, back to its review. initializeReviewProject builds
 * the project, role, trackers and layouts when they are missing, and the lazily cached getters
 * later find them by name. Creating a review snapshots the chosen items in a baseline (new or
 * existing), creates the review, then one review item per snapshotted revision, optionally copying
 * the original outline. Closing, per-user completion, reopening and comments update statuses,
 * config artifacts and baselines inside callbacks passed to doInTransaction.
 */
package com.oblavel.codebeamer.controller.support.review;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ArtifactController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.review.merge.MergeRequestSupport;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.manager.AbstractEntityManagerImpl;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ReviewDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReviewBaselineDto;
import com.oblavel.codebeamer.persistence.dto.ReviewCompletionStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewConfigArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserCompletionInfo;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.OrdinalComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.servlet.bugs.TrackerOutlineBuilder;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.wiki.AttachmentsRelinkingWikiMarkupRewriter;

import java.io.IOException;
import java.security.Principal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.ServletContextAware;

/**
 * Provides some convenient method to handle review
 */
public class ReviewSupport extends AbstractEntityManagerImpl implements ServletContextAware {
	/**
	 * Attribute key on the review config artifact. saveKeepOriginalStructureProperty writes a
	 * boolean under it and getKeepOriginalStructureProperty reads it back, so both must go through
	 * this same key.
	 */
	private final static String KEEP_ORIGINAL_STRUCTURE_ATTRIBUTE = "keepOriginalStructure";
	/**
	 * Key under which saveMergeItemPairIds stores a JSON object of target-to-source item ids and
	 * getMergeItemPairIds reads it back.
	 */
	private final static String MERGE_ITEM_IDS_ATTRIBUTE = "mergeItemIds";
	/**
	 * Default options for creating reviews and review items: no indexing, notification,
	 * aggregation, distribution or e-mail. getReviewOptions copies this set before removing
	 * options, so the defaults themselves stay as declared.
	 */
	private final static EnumSet<TrackerItemManager.ActionOptions> REVIEW_CREATION_OPTIONS = EnumSet.of(
			TrackerItemManager.ActionOptions.DONT_INDEX,
			TrackerItemManager.ActionOptions.NO_NOTIFICATION,
			TrackerItemManager.ActionOptions.DONT_AGGREGATE,
			TrackerItemManager.ActionOptions.DONT_DISTRIBUTE,
			TrackerItemManager.ActionOptions.DONT_SEND_EMAIL);
	/**
	 * These names are the only keys getReviewTracker and getReviewItemTracker use to find the
	 * trackers inside the review project, and initializeReviewProject gives the trackers the same
	 * names.
	 */
	public static final String REVIEW_TRACKER_NAME = "codeBeamer Review Project Review Tracker";
	public static final String REVIEW_ITEM_TRACKER_NAME = "codeBeamer Review Project Review Item Tracker";
	/**
	 * Prefix of the upload conversation id built in saveReviewItemStatusComment as
	 * prefix-reviewItemId-userId, for example uploadForReviewItemComment-42-7 for review item 42
	 * and user 7.
	 */
	public static final String CONVERSATION_PREFIX = "uploadForReviewItemComment";

	/**
	 * Status of reviews and review items
	 */
	public enum ReviewStatus {
		/**
		 * setStatusFieldOptions turns each constant into a status choice whose id is the ordinal
		 * and whose name is the constant name: New 0, Accepted 1, Rejected 2, NotReviewed 3,
		 * Closed 4. Reordering constants therefore changes the ids assigned, and renaming them
		 * breaks findStatus, which matches by name. Accepted and Rejected carry the Successful
		 * flag, NotReviewed and Closed carry Closed, and New carries none.
		 */
		New(null), Accepted(TrackerItemDto.Flag.Successful), Rejected(TrackerItemDto.Flag.Successful), NotReviewed(TrackerItemDto.Flag.Closed), Closed(TrackerItemDto.Flag.Closed);

		/**
		 * Flag whose bit setStatusFieldOptions copies onto the status choice option; null means
		 * the option gets no flags set.
		 */
		private TrackerItemDto.Flag meaning;

		private ReviewStatus(TrackerItemDto.Flag meaning) {
			this.meaning = meaning;
		}

		public TrackerItemDto.Flag getMeaning() {
			return meaning;
		}
	}

	private final static Logger logger = Logger.getLogger(ReviewSupport.class);

	private final static ReviewSupport instance = new ReviewSupport();
	/**
	 * Shared lock for the three lazy lookups. getReviewTracker and getReviewItemTracker call
	 * getReviewProject while already holding it, which works because Java monitors are reentrant.
	 */
	private final static Object mutex = new Object();

	public static ReviewSupport getInstance() {
		return instance;
	}

	@Autowired
	ApplicationContext applicationContext;

	@Autowired
	ProjectDao projectDao;

	@Autowired
	RoleDao roleDao;

	@Autowired
	UserManager userManager;

	@Autowired
	ProjectManager projectManager;

	@Autowired
	TrackerManager trackerManager;

	@Autowired
	TrackerDao trackerDao;

	@Autowired
	ArtifactController artifactController;

	@Autowired
	ArtifactDao artifactDao;

	@Autowired
	TrackerItemManager trackerItemManager;

	@Autowired
	private UploadStorage uploadStorage;

	@Autowired
	private AddAttachmentSupport addAttachmentSupport;
	@Autowired
	private TrackerLayoutDao trackerLayoutDao;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private UserDao userDao;

	@Autowired
	private ReviewDao reviewDao;

	@Autowired
	private MergeRequestSupport mergeRequestSupport;

	/**
	 * Set through setServletContext and used only to build the mock requests that
	 * initializeReviewProject passes to the managers.
	 */
	private ServletContext servletContext;

	/**
	 * Cached lookups filled by the getters below and reset to null by initializeReviewProject. A
	 * lookup that finds nothing leaves the field null, so the next call queries again instead of
	 * caching the miss.
	 */
	private TrackerDto reviewItemTracker;
	private TrackerDto reviewTracker;
	private ProjectDto reviewProject;

	/**
	 * Returns the review project
	 *
	 * @return the review project
	 */
	public ProjectDto getReviewProject() {
		// Double-checked lookup: the outer test avoids locking once the project is cached, and the
		// inner test keeps two threads that both saw null from querying twice. The project is
		// found by its fixed name, with the Deleted flag set passed as the last DAO argument.
		if (reviewProject == null) {
			synchronized (mutex) {
				if (reviewProject == null) {
					reviewProject = projectDao.findByName(null, "codeBeamer Review Project", null, EnumSet.of(ProjectDto.Flag.Deleted));
				}
			}
		}
		return reviewProject;
	}

	/**
	 * Return the review role
	 *
	 * @return the review role
	 */
	public RoleDto getReviewRole() {
		// Looked up by name on every call rather than cached; initializeReviewProject creates the
		// role under this same name.
		return roleDao.findByName("codeBeamer Review Project Review Role");
	}

	/**
	 * Returns the review tracker
	 *
	 * @return the review tracker
	 */
	public TrackerDto getReviewTracker() {
		if (reviewTracker == null) {
			synchronized (mutex) {
				if (reviewTracker == null) {
					ProjectDto theProject = getReviewProject();
					// While the review project cannot be found, the tracker stays null and the
					// next call retries the lookup.
					if (theProject != null) {
						reviewTracker = trackerDao.findByNameAndProjectId(REVIEW_TRACKER_NAME, theProject.getId());
					}
				}
			}
		}
		return reviewTracker;
	}

	/**
	 * Returns the review item tracker
	 *
	 * @return the review item tracker
	 */
	public TrackerDto getReviewItemTracker() {
		if (reviewItemTracker == null) {
			synchronized (mutex) {
				if (reviewItemTracker == null) {
					ProjectDto theProject = getReviewProject();
					if (theProject != null) {
						reviewItemTracker = trackerDao.findByNameAndProjectId(REVIEW_ITEM_TRACKER_NAME, theProject.getId());
					}
				}
			}
		}
		return reviewItemTracker;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@PostConstruct
	void init() {
		// Registers a field-access extension so the generic field handler can decide read and
		// write access for items of the two review trackers from the review they belong to. Both
		// callbacks call getReviewItemTracker and getReviewTracker, so they depend on the review
		// project existing.
		TrackerItemFieldHandler.addExtension(new TrackerItemFieldHandler.Extension() {

			@Override
			public boolean isReadable(TrackerItemDto trackerItemDto, UserDto userDto) {
				TrackerDto tracker = trackerItemDto.getTracker();
				// A review item is readable when its review is public or when the user can read
				// the review itself. The review is reloaded through the user's EntityCache so the
				// check uses that user's view of it, and a review that cannot be resolved yields
				// false.
				if (TrackerTypeDto.REVIEW.equals(tracker.getType()) && getReviewItemTracker().equals(trackerItemDto.getTracker())) {
					TrackerItemDto review = ReviewItemDto.getReview(trackerItemDto);
					if (review != null) {
						review = EntityCache.getInstance(userDto).getTrackerItem(review.getId());
						if (review != null) {
							return new ReviewDto(review).isPublicReview() || TrackerItemFieldHandler.getInstance(userDto).isReadable(userDto, review);
						}
					}

					return false;
				} else if (TrackerTypeDto.REVIEW.equals(tracker.getType()) && getReviewTracker().equals(trackerItemDto.getTracker())) {
					ReviewDto review = new ReviewDto(trackerItemDto);
					return review.isPublicReview();
				}
				return false;
			}

			@Override
			public boolean isWritable(TrackerItemDto trackerItemDto, UserDto userDto) {
				TrackerDto tracker = trackerItemDto.getTracker();
				// A review item is writable exactly when the user can edit its review. Reviews
				// themselves and items of other trackers get false from this extension.
				if (TrackerTypeDto.REVIEW.equals(tracker.getType()) && getReviewItemTracker().equals(trackerItemDto.getTracker())) {
					TrackerItemDto review = ReviewItemDto.getReview(trackerItemDto);
					if (review != null) {
						return TrackerItemFieldHandler.getInstance(userDto).isEditable(userDto, review);
					}
					return false;
				}
				return false;
			}
		});
	}

	/**
	 * Crete the review project artifacts (project, tracker,tracker layout, roles
	 * ...) if there aren't exists already
	 */
	public void initializeReviewProject() {
		// Clears the cached lookups so the existence check below queries afresh. When the project
		// is found the method stops there, so running it on an initialized system only reloads the
		// lookups.
		reviewItemTracker = null;
		reviewTracker = null;
		reviewProject = null;
		if (getReviewProject() != null) {
			logger.info("Review project exists!");
			return;
		}
		logger.info("Review project doesn't exists!");
		// User use for adding default permission for system administrators
		final UserDto systemAdmin = getSystemAdministrator();

		final ProjectDto projectReview = new ProjectDto();
		projectReview.setName("codeBeamer Review Project");
		projectReview.setSystemProject(Boolean.TRUE);

		// The review role receives every project permission except tracker, project and CMDB
		// administration.
		Set<ProjectPermission> permissions = EnumSet.allOf(ProjectPermission.class);
		permissions.remove(ProjectPermission.tracker_admin);
		permissions.remove(ProjectPermission.project_admin);
		permissions.remove(ProjectPermission.cmdb_admin);

		// Both trackers are REVIEW type without workflow and are told apart by name and key. They
		// get ids only when trackerManager.create runs inside the transaction, which is why access
		// permissions and layouts are applied after those calls.
		final TrackerDto trackerReview = new TrackerDto();
		trackerReview.setName(REVIEW_TRACKER_NAME);
		trackerReview.setType(TrackerTypeDto.REVIEW);
		trackerReview.setProject(projectReview);
		trackerReview.setUsingWorkflow(false);
		trackerReview.setKeyName("REVIEW");

		final TrackerDto trackerReviewItem = new TrackerDto();
		trackerReviewItem.setName(REVIEW_ITEM_TRACKER_NAME);
		trackerReviewItem.setType(TrackerTypeDto.REVIEW);
		trackerReviewItem.setProject(projectReview);
		trackerReviewItem.setUsingWorkflow(false);
		trackerReviewItem.setKeyName("REVIEWITEM");

		try {
			// All creation steps run in one transaction callback. Any exception from it is logged
			// and rethrown wrapped in a RuntimeException, so callers of initializeReviewProject
			// only ever see an unchecked failure.
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {

					// No user request exists here, so each manager call gets a fresh mock request
					// built from the application and servlet contexts.
					projectManager.create(systemAdmin, projectReview, new ActionData(ControllerUtils.createMockRequestWithSpringContext(applicationContext, servletContext)));

					// create new role
					final RoleDto reviewRole = roleDao.getRole("codeBeamer Review Project Review Role", "codeBeamer Review Project Review Role");
					// The role returned by getRole is created in the new project with the
					// permission set built above, acting as the chosen system administrator.
					projectManager.createRole(systemAdmin, projectReview, reviewRole, "reviewRole", permissions, null, new ActionData<String>(
							ControllerUtils.createMockRequestWithSpringContext(applicationContext, servletContext)));

					trackerManager.create(systemAdmin, trackerReview, ControllerUtils.createMockRequestWithSpringContext(applicationContext, servletContext));

					trackerManager.create(systemAdmin, trackerReviewItem, ControllerUtils.createMockRequestWithSpringContext(applicationContext, servletContext));
					// Tracker permission mask for the review role: the bits for viewing, adding,
					// editing, history, attachment viewing, commenting, own attachment editing,
					// association editing and viewing, and closing are OR-ed together. The same
					// single-entry list is then set on both trackers.
					int access = TrackerPermission.issue_view.bit() |
							TrackerPermission.issue_add.bit() |
							TrackerPermission.issue_edit.bit() |
							TrackerPermission.issue_history_view.bit() |
							TrackerPermission.issue_attachment_view.bit() |
							TrackerPermission.issue_comment_add.bit() |
							TrackerPermission.issue_attachment_edit_own.bit() |
							TrackerPermission.issue_association_edit.bit() |
							TrackerPermission.issue_association_view.bit() |
							TrackerPermission.issue_close.bit();
					AccessPermissionDto reviewRolePermission = new AccessPermissionDto(reviewRole, access);
					artifactDao.setAccessPermissions(trackerReview.getId(), null, Arrays.asList(reviewRolePermission));
					artifactDao.setAccessPermissions(trackerReviewItem.getId(), null, Arrays.asList(reviewRolePermission));

					// Order matters: configReviewItemTracker builds a reference filter from
					// getReviewTracker().getId(), so the review tracker must already be created
					// and findable in this transaction.
					configReviewTracker(reviewRole);
					configReviewItemTracker(reviewRole);

					// Every existing user group is added to the review project with the review
					// role, acting as the system administrator.
					addUserGroupToReviewProject(
							ControllerUtils.createMockRequestWithSpringContext(applicationContext, servletContext),
							PersistenceUtils.grabIds(userManager.getUserGroups()), systemAdmin);
					// When a user named system exists, that user becomes Project Admin of the
					// review project. The reviewProject field read here was reset to null at the
					// start and is refilled only through the getReviewProject calls made inside
					// configReviewTracker and configReviewItemTracker.
					UserDto codebeamerSystemUser = userDao.findByName("system");
					if (codebeamerSystemUser != null) {
						//Adding codeBeamer system user to the admin role of the review project
						projectManager.setProjectRoleMembers(
								systemAdmin,
								reviewProject, roleDao.findByName("Project Admin"),
								Collections.singletonList(codebeamerSystemUser),
								new ActionData<String>(ControllerUtils.createMockRequestWithSpringContext(applicationContext, servletContext)));
					}
					return null;
				}

				// Starts from a clone of the review tracker's basic layout, opens built-in fields
				// to the review role, renames the date fields, then appends reference and custom
				// fields before saving the layout and writing the status options.
				private void configReviewTracker(RoleDto reviewRole) throws AccessRightsException {
					TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(systemAdmin);

					TrackerLayoutDto reviewTrackerLayout = fieldHandler.getBasicLayout(trackerReview.getId()).clone();

					//Make assignedTo editable and hide it from lists
					TrackerLayoutLabelDto assignedToField = reviewTrackerLayout.getField(TrackerLayoutLabelDto.ASSIGNED_TO_LABEL_ID);
					setReadAndWritePermission(assignedToField, reviewRole);
					assignedToField.setListable(Boolean.FALSE);

					// make status editable
					setReadAndWritePermission(reviewTrackerLayout.getField(TrackerLayoutLabelDto.STATUS_LABEL_ID), reviewRole);

					// Make start date field editable and change label
					TrackerLayoutLabelDto startDateField = reviewTrackerLayout.getField(TrackerLayoutLabelDto.START_DATE_LABEL_ID);
					setReadAndWritePermission(startDateField, reviewRole);
					startDateField.setLabel("Started");

					// Make end date field editable and change label
					TrackerLayoutLabelDto endDateField = reviewTrackerLayout.getField(TrackerLayoutLabelDto.END_DATE_LABEL_ID);
					setReadAndWritePermission(endDateField, reviewRole);
					endDateField.setLabel("Deadline");

					// Add closedAt field
					TrackerLayoutLabelDto closedAtField = reviewTrackerLayout.getField(TrackerLayoutLabelDto.CLOSED_AT_LABEL_ID);
					// The closed-at field may be missing from the basic layout. In that case it is
					// added with id 81, the id getReviewViewFields also shows under the Ended
					// title.
					if (closedAtField == null) {
						closedAtField = new TrackerLayoutLabelDto(81);
						reviewTrackerLayout.getFields().add(closedAtField);
					}
					setReadAndWritePermission(closedAtField, reviewRole);
					closedAtField.setLabel("Ended");
					closedAtField.setListable(Boolean.TRUE);

					// Make description field not requiered
					TrackerLayoutLabelDto descriptionField = reviewTrackerLayout.getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID);
					descriptionField.setRequired(Boolean.FALSE);
					setReadAndWritePermission(descriptionField, reviewRole);

					setReadAndWritePermission(reviewTrackerLayout.getField(TrackerLayoutLabelDto.DESCRIPTION_FORMAT_ID), reviewRole);
					setReadAndWritePermission(reviewTrackerLayout.getField(TrackerLayoutLabelDto.NAME_LABEL_ID), reviewRole);

					//Reference field for reviewer user
					TrackerLayoutLabelDto referenceFieldToReviewers = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
					referenceFieldToReviewers.setReferenceFilters(Collections.singletonList(new ReferenceFilterDto(null, null,
							EntityCache.USER_TYPE, new ReferenceDto(EntityCache.PROJECT_TYPE, null), null)));
					referenceFieldToReviewers.setLabel("Reviewers");
					reviewTrackerLayout.getFields().add(referenceFieldToReviewers);
					setReadAndWritePermission(referenceFieldToReviewers, reviewRole);

					//Reference field for moderator user
					TrackerLayoutLabelDto referenceFieldToModerators = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(1));
					referenceFieldToModerators.setReferenceFilters(Collections.singletonList(new ReferenceFilterDto(null, null,
							EntityCache.USER_TYPE, new ReferenceDto(EntityCache.PROJECT_TYPE, null), null)));
					referenceFieldToModerators.setLabel("Moderators");
					reviewTrackerLayout.getFields().add(referenceFieldToModerators);
					setReadAndWritePermission(referenceFieldToModerators, reviewRole);

					//Reference field for viewer user
					TrackerLayoutLabelDto referenceFieldToViewers = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(2));
					referenceFieldToViewers.setLabel("Viewers");
					referenceFieldToViewers.setListable(Boolean.FALSE);
					referenceFieldToViewers.setReferenceFilters(Collections.singletonList(new ReferenceFilterDto(null, null,
							EntityCache.USER_TYPE, new ReferenceDto(EntityCache.PROJECT_TYPE, null), null)));
					reviewTrackerLayout.getFields().add(referenceFieldToViewers);
					setReadAndWritePermission(referenceFieldToViewers, reviewRole);

					//Reference field for the review configuration artifact
					TrackerLayoutLabelDto referenceFieldToConfig = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(3));
					referenceFieldToConfig.setListable(Boolean.FALSE);
					referenceFieldToConfig.setReferenceFilters(Collections.singletonList(new ReferenceFilterDto(null, null,
							EntityCache.ARTIFACT_TYPE, new ReferenceDto(EntityCache.PROJECT_TYPE, null), null)));
					reviewTrackerLayout.getFields().add(referenceFieldToConfig);
					setReadAndWritePermission(referenceFieldToConfig, reviewRole);

					//Hidden field for holding the baseline ids of items that the review is created from
					TrackerLayoutLabelDto baselineHolder = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
					setReadAndWritePermission(baselineHolder, reviewRole);
					baselineHolder.setInputType(0);
					baselineHolder.setListable(Boolean.FALSE);

					reviewTrackerLayout.getFields().add(baselineHolder);

					//Id of the baseline that contains the review data
					TrackerLayoutLabelDto reviewBaselineHolder = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(1));
					setReadAndWritePermission(reviewBaselineHolder, reviewRole);
					reviewBaselineHolder.setInputType(1);
					reviewBaselineHolder.setListable(Boolean.FALSE);

					reviewTrackerLayout.getFields().add(reviewBaselineHolder);

					//Field that indicates if there is need for baseline data
					TrackerLayoutLabelDto isNecessaryReviewBaselineSignature = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(2));
					setReadAndWritePermission(isNecessaryReviewBaselineSignature, reviewRole);
					isNecessaryReviewBaselineSignature.setInputType(4);
					isNecessaryReviewBaselineSignature.setListable(Boolean.FALSE);

					reviewTrackerLayout.getFields().add(isNecessaryReviewBaselineSignature);

					TrackerLayoutLabelDto isMergeRequest = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(3));
					setReadAndWritePermission(isMergeRequest, reviewRole);
					isMergeRequest.setInputType(4);
					isMergeRequest.setListable(Boolean.FALSE);

					reviewTrackerLayout.getFields().add(isMergeRequest);

					TrackerLayoutLabelDto mergeTarget = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(4));
					setReadAndWritePermission(mergeTarget, reviewRole);
					mergeTarget.setInputType(1);
					mergeTarget.setListable(Boolean.FALSE);

					reviewTrackerLayout.getFields().add(mergeTarget);

					// The layout must be bound to its tracker before updateTrackerLayout. The
					// status options are written afterwards, based on the status field of the
					// saved basic layout.
					reviewTrackerLayout.setTracker(trackerReview);
					TrackerManager.getInstance().updateTrackerLayout(systemAdmin, reviewTrackerLayout);

					setStatusFieldOptions(getReviewTracker());
				}

				private void configReviewItemTracker(RoleDto reviewRole) throws AccessRightsException {
					TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(systemAdmin);
					TrackerLayoutDto reviewItemTrackerLayout = fieldHandler.getBasicLayout(getReviewItemTracker().getId()).clone();

					// Create reference field to pont to the original item
					TrackerLayoutLabelDto referenceFieldToOriginalTrackerItem = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
					referenceFieldToOriginalTrackerItem.setReferenceFilters(Collections.singletonList(new ReferenceFilterDto(null, null,
							EntityCache.TRACKER_ITEM_TYPE, new ReferenceDto(EntityCache.PROJECT_TYPE, null), null)));

					reviewItemTrackerLayout.getFields().add(referenceFieldToOriginalTrackerItem);
					setReadAndWritePermission(referenceFieldToOriginalTrackerItem, reviewRole);

					// Create reference field to point to the review
					TrackerLayoutLabelDto referenceToReview = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(1));
					referenceToReview.setReferenceFilters(Collections.singletonList(new ReferenceFilterDto(null, null,
							EntityCache.TRACKER_ITEM_TYPE, new ReferenceDto(EntityCache.TRACKER_TYPE, getReviewTracker().getId()), null)));
					reviewItemTrackerLayout.getFields().add(referenceToReview);
					setReadAndWritePermission(referenceToReview, reviewRole);

					setReadAndWritePermission(reviewItemTrackerLayout.getField(TrackerLayoutLabelDto.ASSIGNED_TO_LABEL_ID), reviewRole);
					setReadAndWritePermission(reviewItemTrackerLayout.getField(TrackerLayoutLabelDto.STATUS_LABEL_ID), reviewRole);

					// Make description field not requiered
					TrackerLayoutLabelDto descriptionField = reviewItemTrackerLayout.getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID);
					descriptionField.setRequired(Boolean.FALSE);
					setReadAndWritePermission(descriptionField, reviewRole);

					setReadAndWritePermission(reviewItemTrackerLayout.getField(TrackerLayoutLabelDto.DESCRIPTION_FORMAT_ID), reviewRole);

					// Make summary field not required
					TrackerLayoutLabelDto summaryField = reviewItemTrackerLayout.getField(TrackerLayoutLabelDto.NAME_LABEL_ID);
					// Summary and description are made optional here because review items receive
					// their name and description from the reviewed item.
					summaryField.setRequired(Boolean.FALSE);
					setReadAndWritePermission(summaryField, reviewRole);

					reviewItemTrackerLayout.setTracker(getReviewItemTracker());
					TrackerManager.getInstance().updateTrackerLayout(systemAdmin, reviewItemTrackerLayout);
					setStatusFieldOptions(getReviewItemTracker());
				}

				// Replaces the status field's choices with one option per ReviewStatus constant,
				// taking the ordinal as id and the name as option name. For example, NotReviewed
				// becomes option 3 named NotReviewed, carrying the Closed flag bit.
				private void setStatusFieldOptions(TrackerDto tracker) {
					Collection<TrackerChoiceOptionDto> choiceOptions = new ArrayList<>();
					TrackerLayoutLabelDto statusField = TrackerItemFieldHandler.getInstance(systemAdmin).getBasicLayout(tracker.getId()).getField(TrackerLayoutLabelDto.STATUS_LABEL_ID);

					for (ReviewStatus currentStatus : ReviewStatus.values()) {
						TrackerChoiceOptionDto choice = new TrackerChoiceOptionDto(tracker, statusField.getId(), Integer.valueOf(currentStatus.ordinal()), currentStatus.name());
						if (currentStatus.getMeaning() != null) {
							choice.setFlags(currentStatus.getMeaning().bit());
						}
						choiceOptions.add(choice);
					}
					trackerLayoutDao.setTrackerFieldChoices(systemAdmin, statusField, choiceOptions);
				}

				// Gives the field a single permission entry for the review role with access value
				// 3, replacing any entries the cloned layout had, and sets access control mode 1.
				private void setReadAndWritePermission(TrackerLayoutLabelDto field, RoleDto reviewRole) {
					field.setAccessPermissions(Collections.singleton(new AccessPermissionDto(reviewRole.getId(), null, 3)));
					field.setAccessCtrl(1);
				}
			});
		} catch (Exception e) {
			logger.error("Failed to create project for Review!" + e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Add specified user group to review project to a specified role
	 *
	 * @param request
	 * @param groupIds
	 * @param user
	 * @throws ChangeVetoedException,
	 *             AccessRightsException, ArtifactNameConflictException
	 */
	public void addUserGroupToReviewProject(HttpServletRequest request, Collection<Integer> groupIds, UserDto user)
			throws ChangeVetoedException, AccessRightsException, ArtifactNameConflictException {
		// Groups without attributes or with a blank name are skipped entirely: they get neither
		// the review role nor the review user permission.
		Map<UserGroup, Collection<?>> membersAndRoles = new HashMap<UserGroup, Collection<?>>();
		ActionData actionData = new ActionData(request);
		// The option set is stored as the payload of the action data passed to
		// setProjectMemberRoles after the loop.
		EnumSet<ProjectManager.ActionOptions> options = EnumSet.of(ProjectManager.ActionOptions.NO_PERMISSION_CHECK);
		actionData.setData(options);

		// Grant the reviewer permission for the user groups
		List<UserGroup> groups = userManager.getUserGroups(groupIds);
		for (final UserGroup group : groups) {
			if (group.getAttributes() != null && StringUtils.isNotBlank(group.getAttributes().getName())) {
				membersAndRoles.put(group, Collections.singletonList(getReviewRole()));
				// Edits go to a clone of the group attributes, which is then saved through
				// artifactManager.update together with a modifier and a comment.
				ArtifactDto attributes = group.getAttributes().clone();

				attributes.setLastModifiedBy(user);
				attributes.setComment("add review permission");
				// The status id is treated as a bit mask, and the review bit is OR-ed in so
				// existing bits survive. For example, if the id were 5 and the review bit were 8,
				// the result would be 13. A group without a status gets a new one holding only the
				// review bit.
				ArtifactStatusDto currentStatus = attributes.getStatus();
				int bitMask = UserPermission.review.bit();
				if (currentStatus != null) {
					currentStatus = currentStatus.clone();
					bitMask = currentStatus.getId() | UserPermission.review.bit();
				} else {
					currentStatus = new ArtifactStatusDto();
				}
				currentStatus.setId(bitMask);
				attributes.setStatus(currentStatus);
				artifactManager.update(user, attributes, null, request);
			}
		}
		// All qualifying groups get their role in one call after the loop, so a failing artifact
		// update stops the loop before any membership is set.
		projectManager.setProjectMemberRoles(user, getReviewProject(), membersAndRoles, actionData);

	}

	/**
	 * Remove the specified user group to review project. User groups are identified by group IDs.
	 *
	 * @param request
	 * @param groups
	 * @throws ChangeVetoedException,
	 *             AccessRightsException
	 */
	public void removeUserGroupToReviewProject(Collection<Integer> groups, UserDto user, final HttpServletRequest request) throws ChangeVetoedException, AccessRightsException {
		// Each group is removed by setting its roles in the review project to null, one manager
		// call per group id.
		for (Integer group : groups) {
			final Principal member = userManager.getUserGroup(group);
			projectManager.setProjectMemberRoles(user, getReviewProject(), member, null, new ActionData(request));
		}
	}

	public void createReviewFromExistingBaseline(final ReviewDto reviewDto,
												 final Collection<TrackerItemDto> trackerItems, final UserDto user, final HttpServletRequest request, final Integer baselineId) throws AccessRightsException {
		// Keeps the flat layout: no original structure is mirrored.
		createReviewFromExistingBaseline(reviewDto, trackerItems, user, request, baselineId, false);
	}

	public void createReviewFromExistingBaseline(final ReviewDto reviewDto,
												 final Collection<TrackerItemDto> trackerItems, final UserDto user, final HttpServletRequest request, final Integer baselineId, final boolean keepOriginalStructure) throws AccessRightsException {
		// The permission check comes first, so users without review permission fail before the
		// baseline is even loaded.
		checkPermissionUserGroupPermission(user);

		//Check if trackerItems are in baseline
		final Baseline baseline = artifactDao.getBaseline(baselineId);

		if (baseline == null) {
			throw new IllegalArgumentException("Baseline id is required!");
		}
		// Starts as the set of all requested ids, then drops those the baseline holds revisions
		// for; whatever remains is missing. For example, items 1, 2 and 3 against a baseline
		// holding 1 and 3 leave {2}, and the call fails listing 2.
		Set<Integer> idsNotInBaseline = PersistenceUtils.grabIdSet(true, trackerItems);

		Map<Integer, VersionReferenceDto> foundInBaseline = baseline.getItemRevisions(idsNotInBaseline);

		idsNotInBaseline.removeAll(foundInBaseline.keySet());
		if (!idsNotInBaseline.isEmpty()) {
			throw new IllegalArgumentException("The following trackerItems don't exist in baseline: " + StringUtils.join(idsNotInBaseline, ","));
		}

		// The review is placed in the review tracker and remembers the baseline it was created
		// from; getKeepOriginalStructureProperty later returns false for any review with this id
		// set.
		reviewDto.setTracker(getReviewTracker());
		reviewDto.setCreationBaselineId(baselineId);

		doInTransaction(new TransactionCallback<ReviewDto>() {
			@Override
			public ReviewDto doInTransaction(TransactionStatus transaction) throws Exception {
				prepareCreateReview(reviewDto, user, request);
				reviewDto.setReviewItemBaselineIds(baselineId);
				// The review is created before its items so each review item can reference the
				// saved review. getReviewOptions decides whether notifications and e-mail are
				// sent.
				trackerItemManager.create(user, reviewDto, ControllerUtils.createActionData(request, getReviewOptions(reviewDto)));
				Map<Integer, VersionReferenceDto> baselineItemRevisions = baseline.getItemRevisions(PersistenceUtils.grabIdSet(trackerItems));
				// Resolve version
				Collection referenceToResolve = new ArrayList(baselineItemRevisions.size());

				// Items without a revision in the baseline would be skipped here, but the check
				// before the transaction already rejected such input.
				for (TrackerItemDto item : trackerItems) {
					VersionReferenceDto reference = baselineItemRevisions.get(item.getId());
					if (reference != null) {
						referenceToResolve.add(new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, reference.getId(), reference.getVersion()));
					}
				}
				// Resolves the versioned references so each getDto returns the item as it was at
				// that revision; createReviewItem reads the items from these references.
				entityReferenceResolver.resolve(user, referenceToResolve, false);
				createReviewItem(referenceToResolve, reviewDto, request, user, keepOriginalStructure);
				return reviewDto;
			}
		});
	}

	/**
	 * Method create a new review (TrackerItemDto) based on a data, then crates the
	 * child review items (TrackerItemDto) under the review related to specified
	 * TrackerItemDto List.
	 *
	 * @param reviewDto
	 *            - the data that is used to create review
	 * @param trackerItems
	 *            - The list of tracker items that is affected by the review
	 * @param user
	 *            - The user who the review created by
	 * @param request
	 *            - HTTP request identify a session
	 * @param baselineSignature
	 *            - the electronic signature of create review
	 * @throws AccessRightsException
	 */
	public void createReview(final ReviewDto reviewDto, final Collection<TrackerItemDto> trackerItems, final UserDto user, final HttpServletRequest request,
							  final String baselineSignature) throws AccessRightsException {
		// Keeps the flat layout: no original structure is mirrored.
		createReview(reviewDto, trackerItems, user, request, baselineSignature, false);
	}

	public void createReview(final ReviewDto reviewDto, final Collection<TrackerItemDto> trackerItems, final UserDto user, final HttpServletRequest request,
							  final String baselineSignature, final boolean keepOriginalStructure) throws AccessRightsException {
		checkPermissionUserGroupPermission(user);

		Set<ProjectDto> projectsInReview = new HashSet<>();
		for (TrackerItemDto trackerItem : trackerItems) {
			projectsInReview.add(trackerItem.getTracker().getProject());
		}
		reviewDto.setTracker(getReviewTracker());

		doInTransaction(new TransactionCallback<ReviewDto>() {
			@Override
			public ReviewDto doInTransaction(TransactionStatus transaction) throws Exception {
				final ReviewBaselineDto baseline = new ReviewBaselineDto();
				// The name joins the user id and the current time in milliseconds, for example
				// Review Baseline-7-<millis>, so repeated calls by one user produce different
				// names.
				baseline.setTypeId(34);
				baseline.setName("Review Baseline-" + user.getId() + "-" + System.currentTimeMillis());
				baseline.setProject(getReviewProject());
				baseline.setOriginalTrackerItems(trackerItems);
				// The baseline is created through the artifact controller, with the caller's
				// signature, before the review, so its id is available for
				// setReviewItemBaselineIds.
				artifactController.createArtifact(request, user, baseline.getProject(), baseline, baselineSignature);

				prepareCreateReview(reviewDto, user, request);
				reviewDto.setReviewItemBaselineIds(baseline.getId());
				trackerItemManager.create(user, reviewDto, ControllerUtils.createActionData(request, getReviewOptions(reviewDto)));

				Collection referenceToResolve = new ArrayList(trackerItems.size());
				// Reads the stored baseline back. getItemRevisions is called with all ids before
				// the per-item getItemRevision lookups in the loop.
				Baseline savedBaseline = artifactDao.getBaseline(baseline.getId());
				savedBaseline.getItemRevisions(PersistenceUtils.grabIds(trackerItems));

				for (TrackerItemDto trackerItem : trackerItems) {
					// Unlike the existing-baseline path, every item gets a reference here, taking
					// whatever getItemRevision returns as its version.
					referenceToResolve.add(new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, trackerItem.getId(), savedBaseline.getItemRevision(trackerItem.getId())));
				}
				entityReferenceResolver.resolve(user, referenceToResolve, false);
				createReviewItem(referenceToResolve, reviewDto, request, user, keepOriginalStructure);
				return reviewDto;
			}
		});
	}

	/**
	 * Notification and e-mail options are removed when either notify flag is set. For example,
	 * notifyReviewers true with notifyModerators false leaves only the indexing, aggregation and
	 * distribution options.
	 */
	private EnumSet getReviewOptions(ReviewDto reviewDto) {
		EnumSet<TrackerItemManager.ActionOptions> options = EnumSet.copyOf(REVIEW_CREATION_OPTIONS);
		if (reviewDto.getNotifyModerators() || reviewDto.getNotifyReviewers()) {
			options.remove(TrackerItemManager.ActionOptions.DONT_SEND_EMAIL);
			options.remove(TrackerItemManager.ActionOptions.NO_NOTIFICATION);
		}
		return options;
	}

	private void prepareCreateReview(ReviewDto reviewDto, UserDto user, HttpServletRequest request) throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException {
		prepareReviewConfig(reviewDto, user, request);
	}

	/**
	 * A config attached to the review is moved into the review project and persisted as a new
	 * artifact; a review without a config is left without one.
	 */
	private void prepareReviewConfig(ReviewDto reviewDto, UserDto user, HttpServletRequest request)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		ReviewConfigArtifactDto config = reviewDto.getReviewConfig();
		if (config != null) {
			config.setProject(getReviewProject());
			artifactManager.create(user, config, null, request);
			reviewDto.setReviewConfig(config);
		}
	}

	private void saveKeepOriginalStructureProperty(ReviewDto review, UserDto user, HttpServletRequest request, boolean keepOriginalStructure)
			throws ArtifactNameConflictException, AccessRightsException, ChangeVetoedException, IllegalArgumentException, TimeoutException {
		// With no config yet, a fresh one in the review project is attached and persisted first,
		// so the update below has an existing artifact to change.
		ReviewConfigArtifactDto config = review.getReviewConfig();
		if (config == null) {
			// the review may have no configuration yet, just create a new one then
			config = new ReviewConfigArtifactDto(getReviewProject());
			review.setReviewConfig(config);
			prepareReviewConfig(review, user, request);
		}

		// The boolean is stored on the config, and the review itself is then updated using the
		// quiet creation options.
		config.setAttribute(KEEP_ORIGINAL_STRUCTURE_ATTRIBUTE, keepOriginalStructure);
		artifactManager.update(user, config, null, request);

		// update the review itself as well
		trackerItemManager.update(user, review, ControllerUtils.createActionData(request, REVIEW_CREATION_OPTIONS));
	}

	/**
	 * Saves merge item pair IDs into the review configuration.
	 * @param user user saving the attribute
	 * @param review review for which to store the merge item pairs
	 * @param mergeItemPairIds a map of target ID to source ID
	 * @throws JsonProcessingException
	 * @throws ArtifactNameConflictException
	 * @throws AccessRightsException
	 * @throws ChangeVetoedException
	 */
	public void saveMergeItemPairIds(final UserDto user, final ReviewDto review, final Map<Integer, Integer> mergeItemPairIds)
			throws JsonProcessingException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException{
		// The map is serialized as a JSON object whose keys become strings; for example, a map
		// from 5 to 9 becomes {"5":9}. The config is moved into the review project and updated
		// without a request.
		final ReviewConfigArtifactDto reviewConfig = review.getReviewConfig();
		ObjectMapper objectMapper = new ObjectMapper();
		String json = objectMapper.writeValueAsString(mergeItemPairIds);
		reviewConfig.setAttribute(MERGE_ITEM_IDS_ATTRIBUTE, json);
		reviewConfig.setProject(getReviewProject());
		artifactManager.update(user, reviewConfig, null, null);
	}

	public Map<Integer, Integer> getMergeItemPairIds(final UserDto user, final ReviewDto review) throws NumberFormatException, ParseException {
		final ReviewConfigArtifactDto reviewConfig = review.getReviewConfig();
		// An absent attribute and JSON that cannot be parsed both yield null, so callers cannot
		// tell them apart. The TypeReference makes Jackson turn the string keys back into Integer
		// keys.
		String json = (String) reviewConfig.getAttributeAs(MERGE_ITEM_IDS_ATTRIBUTE, 0);
		if (json == null) {
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		final TypeReference<Map<Integer, Integer>> valueType = new TypeReference<Map<Integer, Integer>>() {};
		try {
			return mapper.readValue(json, valueType);
		} catch (Exception e) {
			logger.warn("Couldn't parse complete review configuration", e);
			return null;
		}
	}

	private boolean getKeepOriginalStructureProperty(ReviewDto review) throws NumberFormatException, ParseException {
		// Reviews created from an existing baseline report false whatever the stored attribute
		// says. Otherwise a missing config or a missing attribute also means false.
		if (review.getCreationBaselineId() != null) {
			return false;
		}

		final ReviewConfigArtifactDto config = review.getReviewConfig();
		if (config == null) {
			return false;
		}

		final Boolean value = (Boolean) config.getAttributeAs(KEEP_ORIGINAL_STRUCTURE_ATTRIBUTE, 4);
		if (value == null) {
			return false;
		}

		return value;
	}

	public void closeReview(final Integer reviewId, final UserDto user, final HttpServletRequest request, final String reviewSignature) throws AccessRightsException {
		closeReview(reviewId, user, request, reviewSignature, null);
	}


	/**
	 * Closes the specified review identifier, and create a new baseline.
	 * @param reviewId
	 * @param user
	 * @param request
	 * @param reviewSignature
	 * @throws AccessRightsException
	 */
	public void closeReview(final Integer reviewId, final UserDto user, final HttpServletRequest request, final String reviewSignature, final String comment) throws AccessRightsException {
		// Only top-level items of the review tracker are closed; any other id returns without
		// changes. The statuses are looked up before the transaction starts.
		checkPermissionUserGroupPermission(user);
		TrackerItemDto reviewTrackerItem = trackerItemManager.findById(user, reviewId);

		final ReviewDto review = new ReviewDto(reviewTrackerItem);
		if (isFromReviewTracker(reviewTrackerItem)) {
			final List<TrackerItemDto> children = reviewItemsInReview(user, reviewTrackerItem);
			if (children != null) {
				final NamedDto notReviewedStatus = findStatus(reviewTrackerItem.getTracker().getId(), ReviewStatus.NotReviewed.name());
				doInTransaction(new TransactionCallback<Void>() {
					@Override
					public Void doInTransaction(TransactionStatus transaction) throws Exception {
						for (TrackerItemDto currentReviewItem : children) {
							// Every child not already Accepted or Rejected, including children
							// without a status, is set to NotReviewed. Read-only instances are
							// cloned first so the update works on a mutable copy.
							if (currentReviewItem.getStatus() == null || (
									!ReviewStatus.Accepted.name().equals(currentReviewItem.getStatus().getName())
											&& !ReviewStatus.Rejected.name().equals(currentReviewItem.getStatus().getName()))) {
								if (currentReviewItem instanceof ReadOnlyDto) {
									currentReviewItem = currentReviewItem.clone();
								}
								currentReviewItem.setStatus(notReviewedStatus);
								EnumSet<TrackerItemManager.ActionOptions> actionOptions = EnumSet.of(TrackerItemManager.ActionOptions.DONT_AGGREGATE, TrackerItemManager.ActionOptions.DONT_DISTRIBUTE);
								trackerItemManager.update(user, currentReviewItem, ControllerUtils.createActionData(request, actionOptions));
							}
						}

						// For merge requests, the comment goes to the current head of each
						// original item, fetched by id, because the review item references a
						// baselined revision. Items whose head cannot be loaded are left out. For
						// other reviews the comment is attached to the review after it is closed.
						if (comment != null && review.isMergeRequest()){
							final Set<TrackerItemDto> originalItems = new HashSet<TrackerItemDto>();
							for (TrackerItemDto child: children) {
								// we need to make sure we're adding comment the latest version of the original item!
								TrackerItemDto referenced = new ReviewItemDto(child).getReviewItem();
								TrackerItemDto head = EntityCache.getInstance(user).getTrackerItem(referenced.getId());
								if (head != null) {
									originalItems.add(head);
								}
							}
							mergeRequestSupport.addCommentToMergedItems(request, comment, new ReviewDto(reviewTrackerItem), user, originalItems);
						}
						// The review is closed before the closing baseline is created, so the
						// baseline captures the closed state of the review.
						review.setStatus(findStatus(review.getTracker().getId(), ReviewStatus.Closed.name()));
						trackerItemManager.update(user, review, new ActionData(request));
						if (comment != null && !review.isMergeRequest()) {
							addCommentForReview(request, user, review, comment);
						}

						// Create a baseline for the review after all of the review items are closed
						final ReviewBaselineDto baseline = new ReviewBaselineDto();
						baseline.setTypeId(34);
						baseline.setName("Review Baseline-" + reviewId + "-" + user.getId() + "-" + System.currentTimeMillis());
						baseline.setProject(getReviewProject());
						baseline.setOriginalTrackerItems(Collections.singletonList(reviewTrackerItem));
						baseline.setBaselineCreatedCallback(new ReviewBaselineDto.BaselineCreatedCallback() {
							@Override
							public void addBaselineIdToReview(Integer baselineId) throws Exception {
								ReviewDto clone = new ReviewDto(new ReviewDto(EntityCache.getInstance(user).getTrackerItem(reviewId)));
								clone.setReviewBaselineId(baselineId);
								trackerItemManager.update(user, clone, new ActionData(request));
							}
						});
						artifactController.createArtifact(request, user, getReviewProject(), baseline, reviewSignature);
						return null;
					}
				});
			}
		}
	}

	/**
	 * Records the current user's completion (user id, current time and signature) on the review's
	 * completion status without changing the review status, then persists the config, the review
	 * and the optional comment.
	 */
	public void closeReviewForUser(final HttpServletRequest request, final Integer reviewId, final String reviewSignature, final String comment) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkPermissionUserGroupPermission(user);

		TrackerItemDto reviewTrackerItem = trackerItemManager.findById(user, reviewId);
		if (isFromReviewTracker(reviewTrackerItem)) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					ReviewDto review = new ReviewDto(reviewTrackerItem);
					ReviewCompletionStatusDto reviewCompletionStatus = getReviewCompletionStatusDto(review);

					UserCompletionInfo info = new UserCompletionInfo(user.getId(), new Date(), reviewSignature);

					reviewCompletionStatus.addUserCompletionInfo(info);
					review.setReviewCompletionStatus(reviewCompletionStatus);
					updateReviewWithComment(request, user, review, comment);

					return null;
				}
			});
		}
	}

	/**
	 * Counterpart of closeReviewForUser: removes the current user's completion entry and persists
	 * the config, the review and the optional comment in the same way.
	 */
	public void reoOpenReviewForUser(final HttpServletRequest request, final Integer reviewId, final String comment) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkPermissionUserGroupPermission(user);

		TrackerItemDto reviewTrackerItem = trackerItemManager.findById(user, reviewId);
		if (isFromReviewTracker(reviewTrackerItem)) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					ReviewDto review = new ReviewDto(reviewTrackerItem);
					ReviewCompletionStatusDto reviewCompletionStatus = getReviewCompletionStatusDto(review);

					reviewCompletionStatus.removeUserCompletionInfo(user);
					review.setReviewCompletionStatus(reviewCompletionStatus);
					updateReviewWithComment(request, user, review, comment);
					return null;
				}
			});


		}
	}

	/**
	 * Persists the review config through artifactManager.create before updating the review, then
	 * adds the comment if one is present.
	 */
	private void updateReviewWithComment(final HttpServletRequest request, final UserDto user, final ReviewDto review, final String comment) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException, TimeoutException {
		artifactManager.create(user, review.getReviewConfig(), null, request);
		trackerItemManager.update(user, review, new ActionData(request));
		addCommentForReview(request, user, review, comment);
	}

	private void addCommentForReview(final HttpServletRequest request, final UserDto user, final ReviewDto review, final String comment) throws AccessRightsException, ChangeVetoedException {
		// Null or empty comments are skipped. Otherwise the text becomes the description of a new
		// attachment artifact with no content.
		if (StringUtils.isNotEmpty(comment)) {
			ArtifactDto commentDto = new ArtifactDto();
			commentDto.setDescription(comment);
			List<ArtifactPlusContent> attachments = Collections.singletonList(
					new ArtifactPlusContent(commentDto, null));
			trackerItemManager.addAttachments(user, review.getId(), attachments, null, new ActionData<String>(request));
		}
	}

	/**
	 * Falls back to ReviewCompletionStatusDto.createDefault when the review holds no completion
	 * status, so callers never receive the review's missing value.
	 */
	private ReviewCompletionStatusDto getReviewCompletionStatusDto(ReviewDto review) {
		ReviewCompletionStatusDto reviewCompletionStatus = review.getReviewCompletionStatus();
		if (reviewCompletionStatus == null) {
			reviewCompletionStatus = ReviewCompletionStatusDto.createDefault();
		}
		return reviewCompletionStatus;
	}

	public void reOpenReview(final UserDto userDto, final Integer reviewId, final Collection<TrackerItemDto> itemsToReopen, final List<UserDto> reviewers,
			final List<UserDto> moderators, final String baselineSignature, final boolean notifyModerators, final boolean notifyReviewers, final boolean notifyOnItemUpdate,
			final HttpServletRequest request) throws AccessRightsException {
		checkPermissionUserGroupPermission(userDto);

		TrackerItemDto reviewTrackerItem = trackerItemManager.findById(userDto, reviewId);
		final EntityCache cache = EntityCache.getInstance(userDto);

		// An id that finds no item makes the whole call a no-op after the permission check.
		if (reviewTrackerItem != null) {
			final ReviewDto review = new ReviewDto(reviewTrackerItem);
			// Null reviewer or moderator lists keep the current ones, while the three notify flags
			// are always overwritten.
			if (reviewers != null) {
				review.setReviewers(reviewers);
			}
			if (moderators != null) {
				review.setModerators(moderators);
			}
			review.setNotifyModerators(notifyModerators);
			review.setNotifyReviewers(notifyReviewers);
			review.setNotifyOnItemUpdate(notifyOnItemUpdate);

			List<TrackerItemDto> reviewItems = reviewItemsInReview(userDto, reviewTrackerItem);
			// Keyed by original item id, so requested originals can be matched to their review
			// items. Requested items that are not in the review are ignored; for example,
			// reopening originals 10 and 11 when only 10 is reviewed reopens one review item.
			final Map<Integer, ReviewItemDto> reviewItemsMapByReferredItemId = new HashMap<Integer, ReviewItemDto>();

			for (TrackerItemDto reviewItemTrackerItem : reviewItems) {
				ReviewItemDto reviewItem = new ReviewItemDto(reviewItemTrackerItem);
				if (reviewItem.getReviewItem() != null) {
					reviewItemsMapByReferredItemId.put(reviewItem.getReviewItem().getId(), reviewItem);
				}
			}

			Set<ProjectDto> projectsInReview = new HashSet<ProjectDto>();

			final List<ReviewItemDto> reviewItemsToReopen = new ArrayList<ReviewItemDto>(itemsToReopen.size());
			for (TrackerItemDto currentItem : itemsToReopen) {
				ReviewItemDto reviewItem = reviewItemsMapByReferredItemId.get(currentItem.getId());
				if (reviewItem != null) {
					reviewItemsToReopen.add(reviewItem);
					projectsInReview.add(currentItem.getProject());
				}
			}

			final NamedDto newStatus = findStatus(review.getTracker().getId(), ReviewStatus.New.name());

			// Preloads the matched review items into the user's cache so the loop inside the
			// transaction can fetch each one by id.
			cache.load(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(reviewItemsToReopen));

			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					// A new baseline snapshots the items being reopened. Items without a revision
					// in it get no reference and are skipped by the loop below.
					final ReviewBaselineDto baseline = new ReviewBaselineDto();
					baseline.setTypeId(34);
					baseline.setName("Review Baseline-" + userDto.getId() + "-" + System.currentTimeMillis());
					baseline.setProject(getReviewProject());
					baseline.setOriginalTrackerItems(itemsToReopen);
					artifactController.createArtifact(request, userDto, baseline.getProject(), baseline, baselineSignature);
					final Baseline savedBaseline = artifactDao.getBaseline(baseline.getId());
					savedBaseline.getItemRevisions(PersistenceUtils.grabIds(itemsToReopen));

					// Resolve version
					Collection referenceToResolve = new ArrayList(itemsToReopen.size());

					for (TrackerItemDto trackerItem : itemsToReopen) {
						final Integer versionOfItemInBaseline = savedBaseline.getItemRevision(trackerItem.getId());
						if (versionOfItemInBaseline != null) {
							referenceToResolve.add(new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, trackerItem.getId(), versionOfItemInBaseline));
						}
					}
					entityReferenceResolver.resolve(userDto, referenceToResolve, false);
					final Map<Integer, VersionReferenceDto> trackerItemInBaselineRevision = PersistenceUtils.createLookupMap(referenceToResolve);

					for (ReviewItemDto reviewItemDto : reviewItemsToReopen) {
						// Each review item is reloaded from the cache, pointed at its original's
						// revision in the new baseline, renamed after that revision, given its
						// rewritten description and set back to New.
						reviewItemDto = new ReviewItemDto(cache.getTrackerItem(reviewItemDto.getId()));
						VersionReferenceDto newOriginalItem = trackerItemInBaselineRevision.get(reviewItemDto.getReviewItem().getId());
						if (newOriginalItem == null) {
							continue;
						}
						reviewItemDto.setStatus(newStatus);
						TrackerItemReferenceWrapperDto originalItemRef = new TrackerItemReferenceWrapperDto((TrackerItemDto) newOriginalItem.getDto());
						originalItemRef.getReferenceDataDto().setRevision(newOriginalItem.getVersion());
						originalItemRef.getReferenceDataDto().setReferredItemId(newOriginalItem.getId());
						originalItemRef.getReferenceDataDto().setReferrerItemId(reviewItemDto.getId());
						reviewItemDto.setReviewItem(originalItemRef);
						reviewItemDto.setName(originalItemRef.getOriginalTrackerItem().getName());

						AttachmentsRelinkingWikiMarkupRewriter rewriter = configureMarkupRewriter(request, originalItemRef.getOriginalTrackerItem());
						rewriter.getConfig().setUseVersionedLinks(true);
						rewriter.getConfig().setRewriteDocumentLinks(true);

						reviewItemDto.setDescription(rewriter.rewrite(originalItemRef.getOriginalTrackerItem().getDescription()));
						trackerItemManager.update(userDto, reviewItemDto, new ActionData(request));
					}

					// Completion entries of all users are cleared, so everyone has to complete the
					// reopened review again.
					ReviewCompletionStatusDto reviewCompletionStatusDto = review.getReviewCompletionStatus();
					if (reviewCompletionStatusDto == null) {
						reviewCompletionStatusDto = ReviewCompletionStatusDto.createDefault();
					}
					reviewCompletionStatusDto.removeAllUserCompletionInfo();

					review.setReviewCompletionStatus(reviewCompletionStatusDto);

					artifactManager.create(userDto, review.getReviewConfig(), null, request);
					// The review now points to the new baseline for its items and loses its
					// closing baseline id, and its status returns to New.
					review.setReviewItemBaselineIds(baseline.getId());
					review.setStatus(findStatus(review.getTracker().getId(), ReviewStatus.New.name()));

					review.setReviewBaselineId(null);

					trackerItemManager.update(userDto, review, new ActionData(request));

					// When the original structure is kept, the hierarchy is rebuilt from all
					// current review items, keyed by the original items held in their references,
					// not only from the reopened ones.
					boolean keepOriginalStructure = getKeepOriginalStructureProperty(review);
					if (keepOriginalStructure){
						List<TrackerItemDto> updatedReviewItems = reviewItemsInReview(userDto, reviewTrackerItem);

						UserDto user = ControllerUtils.getCurrentUser(request);

						Map<TrackerItemDto, ReviewItemDto> itemToReviewItem = new HashMap<TrackerItemDto, ReviewItemDto>();
						Collection<VersionReferenceDto> originalItemReferences = new ArrayList<VersionReferenceDto>();
						for (TrackerItemDto item: updatedReviewItems){
							ReviewItemDto reviewItem = new ReviewItemDto(item) ;
							TrackerItemReferenceWrapperDto wrapper = reviewItem.getReviewItem();
							if (wrapper != null){
								itemToReviewItem.put(wrapper.getOriginalTrackerItem(), reviewItem);
								VersionReferenceDto ref = new VersionReferenceDto(wrapper.getOriginalTrackerItem(), wrapper.getVersion());
								originalItemReferences.add(ref);
							}
						}

						mirrorOriginalHierarchy(request, user, originalItemReferences, itemToReviewItem);
					}

					return null;
				}
			});

		}
	}

	private void createReviewItem(Collection<VersionReferenceDto> itemsToReview, final ReviewDto reviewDto, final HttpServletRequest request, final UserDto user, final boolean keepOriginalStructure)
			throws AccessRightsException, ChangeVetoedException, TimeoutException, ArtifactNameConflictException {

		Map<TrackerItemDto, ReviewItemDto> itemToReviewItem = new HashMap<TrackerItemDto, ReviewItemDto>();

		// To keep the structure, items are sorted by the outline of the first item's tracker and
		// then reversed, so this path needs at least one item. Each original is also a key in
		// itemToRef, so its versioned reference can be recovered in the new order.
		if (keepOriginalStructure) {
			List<TrackerItemDto> originalItems = new ArrayList<TrackerItemDto>();
			Map<TrackerItemDto, VersionReferenceDto> itemToRef = new HashMap<TrackerItemDto, VersionReferenceDto>();
			for (VersionReferenceDto ref : itemsToReview) {
				TrackerItemDto item = (TrackerItemDto) ref.getDto();
				originalItems.add(item);
				itemToRef.put(item, ref);
			}

			TrackerOutlineBuilder outlineBuilder = new TrackerOutlineBuilder(request);
			outlineBuilder.sortItemsByOutline(originalItems.get(0).getTracker(), originalItems, null);
			Collections.reverse(originalItems);

			List<VersionReferenceDto> refsOrdered = new ArrayList<VersionReferenceDto>();
			for (TrackerItemDto originalItem : originalItems) {
				refsOrdered.add(itemToRef.get(originalItem));
			}
			itemsToReview = refsOrdered;
		}

		// Creates one review item per reference, in the order chosen above. Each references the
		// original at its baselined revision and the review, and copies the name, the description
		// (attachment links rewritten to versioned links) and the description format.
		for (VersionReferenceDto versionReferenceDto : itemsToReview) {
			TrackerItemDto trackerItem = (TrackerItemDto) versionReferenceDto.getDto();

			ReviewItemDto reviewItem = new ReviewItemDto();
			reviewItem.setTracker(getReviewItemTracker());
			TrackerItemReferenceWrapperDto referenceToBaselinedItem = new TrackerItemReferenceWrapperDto(trackerItem);
			referenceToBaselinedItem.getReferenceDataDto().setRevision(versionReferenceDto.getVersion());
			referenceToBaselinedItem.getReferenceDataDto().setReferredItemId(trackerItem.getId());
			reviewItem.setReviewItem(referenceToBaselinedItem);
			reviewItem.setReview(new TrackerItemReferenceWrapperDto(reviewDto));
			reviewItem.setName(trackerItem.getName());

			AttachmentsRelinkingWikiMarkupRewriter rewriter = configureMarkupRewriter(request, trackerItem);
			reviewItem.setDescription(rewriter.rewrite(trackerItem.getDescription()));
			reviewItem.setDescriptionFormat(trackerItem.getDescriptionFormat());
			trackerItemManager.create(user, reviewItem, ControllerUtils.createActionData(request, REVIEW_CREATION_OPTIONS));

			// Keys are the original items; mirrorOriginalHierarchy looks up parents in this same
			// map.
			itemToReviewItem.put(trackerItem, reviewItem);
		}

		if (keepOriginalStructure) {
			mirrorOriginalHierarchy(request, user, itemsToReview, itemToReviewItem);

			// The keep-structure flag is saved only after all items exist and have been arranged.
			saveKeepOriginalStructureProperty(reviewDto, user, request, keepOriginalStructure);
		}
	}

	private void mirrorOriginalHierarchy(final HttpServletRequest request, final UserDto user, Collection<VersionReferenceDto> itemsToReview,
			Map<TrackerItemDto, ReviewItemDto> itemToReviewItem) throws AccessRightsException, ChangeVetoedException, TimeoutException {
		// Each reviewed original passes its ordinal to its review item. If the original's parent
		// was also reviewed, the review item is moved under that parent's review item and fully
		// updated; otherwise only the ordinal is written. For example, with B under A and both
		// reviewed, B's review item becomes a child of A's; if A was not reviewed, it stays
		// top-level.
		for (VersionReferenceDto versionReferenceDto : itemsToReview) {
			final TrackerItemDto trackerItem = (TrackerItemDto) versionReferenceDto.getDto();

			ReviewItemDto parentItemreview = trackerItem.getParent() == null ? null : itemToReviewItem.get(trackerItem.getParent());
			ReviewItemDto childItemReview = itemToReviewItem.get(trackerItem);

			if (childItemReview != null) {

				childItemReview.setOrdinal(trackerItem.getOrdinal());

				if (parentItemreview != null) {
					childItemReview.setParent(parentItemreview);
					trackerItemManager.update(user, childItemReview, ControllerUtils.createActionData(request, REVIEW_CREATION_OPTIONS));
				} else {
					trackerItemDao.updateOrdinal(childItemReview);
				}
			}

		}
	}

	/**
	 * Passes only when the item belongs to the review item tracker and the user can read the
	 * original it references. A null item, or a missing or unreadable original, throws
	 * AccessRightsException, while an item from another tracker throws IllegalArgumentException.
	 */
	public void checkPermissionOfComment(final HttpServletRequest request, final UserDto userDto, TrackerItemDto reviewTrackerItem, final Integer reviewItemId) throws AccessRightsException {
		checkPermissionUserGroupPermission(userDto);

		if (reviewTrackerItem != null) {
			if (!getReviewItemTracker().equals(reviewTrackerItem.getTracker())) {
				throw new IllegalArgumentException("It is not a review item.");
			}
			TrackerItemReferenceWrapperDto originalItem = ReviewItemDto.getReviewItem(reviewTrackerItem);
			TrackerItemFieldHandler trackerItemFieldHandler = TrackerItemFieldHandler.getInstance(userDto);
			if (originalItem != null && trackerItemFieldHandler.isReadable(originalItem.getOriginalTrackerItem())) {
				return;
			} else {
				throw new AccessRightsException(trackerItemManager.getText(request, "error.access.to.entity.denied",
						"User \"{0}\" has no permission to access {1} with id = {2}",
						userDto != null ? userDto.getName() : "null", reviewItemId, reviewItemId));
			}
		} else {
			throw new AccessRightsException(trackerItemManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}",
					userDto != null ? userDto.getName() : "null", reviewItemId, reviewItemId));
		}
	}

	public void saveReviewItemStatusComment(final HttpServletRequest request, final UserDto userDto, final Integer reviewItemId, final ReviewItemCommentStatusDto commentStatus)
			throws IOException, ChangeVetoedException, AccessRightsException {
		TrackerItemDto reviewTrackerItem = trackerItemManager.findById(userDto, reviewItemId);

		checkPermissionOfComment(request, userDto, reviewTrackerItem, reviewItemId);

		// Uploads for a comment are kept in a conversation per review item and user. Its files
		// become attachments carrying the comment status; without files, the status alone is
		// attached. The conversation is removed only after adding succeeds.
		String uploadConversationId = CONVERSATION_PREFIX + "-" + reviewItemId + "-" + userDto.getId();
		UploadStorage.UploadConversation uploads = uploadStorage.getConversation(userDto, uploadConversationId, request);
		List<ArtifactPlusContent> attachments;
		if (uploads != null && !uploads.isEmpty()) {
			attachments = addAttachmentSupport.prepareUploadsAsAttachments(commentStatus, uploads.getFilesMap(), null);
		} else {
			attachments = Collections.singletonList(new ArtifactPlusContent(commentStatus, null));
		}
		trackerItemManager.addAttachments(userDto, reviewItemId, attachments, null, new ActionData<String>(request));
		uploadStorage.removeConversation(userDto, uploadConversationId);
	}

	public void setStatusForReviewItem(UserDto user, ReviewItemDto reviewItem, ReviewStatus accepted, HttpServletRequest request) throws AccessRightsException, ChangeVetoedException, TimeoutException {
		checkPermissionUserGroupPermission(user);
		// Null items and items outside the review item tracker are ignored silently. The option is
		// chosen by constant name; for example, ReviewStatus.Accepted selects the option named
		// Accepted.
		if (reviewItem != null && getReviewItemTracker().equals(reviewItem.getTracker())) {
			reviewItem.setStatus(findStatus(reviewItem.getTracker().getId(), accepted.name()));
			trackerItemManager.update(user, reviewItem, new ActionData(request));
		}
	}

	/**
	 * Returns the review items under the specified review
	 *
	 * @param user
	 * @param review
	 * @return the list of review items
	 * @throws AccessRightsException
	 */
	public List<TrackerItemDto> reviewItemsInReview(UserDto user, TrackerItemDto review) throws AccessRightsException {
		// No baseline and no paging: the current, non-deleted review items.
		return reviewItemsInReview(user, review, null);
	}

	public List<TrackerItemDto> reviewItemsInReview(UserDto user, TrackerItemDto review, Baseline baseline) throws AccessRightsException {
		return reviewItemsInReview(user, review, baseline, null);
	}

	public List<TrackerItemDto> reviewItemsInReview(UserDto user, TrackerItemDto review, Baseline baseline, PaginatedDtoList<?> page) throws AccessRightsException {
		checkPermissionUserGroupPermission(user);
		// Search for items of REVIEW-type trackers whose choice field 1 refers to the review,
		// which is how review items point to their review.
		Map<Integer, List<Integer>> refFieldsInTrackers = new HashMap<Integer, List<Integer>>();
		refFieldsInTrackers.put(TrackerLayoutLabelDto.getChoiceFieldId(1), null);
		Collection types = new ArrayList(1);
		types.add(TrackerTypeDto.REVIEW);
		List<TrackerItemDto> referringItems = new ArrayList<TrackerItemDto>();

		// Without a baseline, the Deleted flag set is passed and paging is optional. With a
		// baseline, referrers of the review's revision in that baseline are used, each inserted at
		// the front, before everything is sorted by ordinal.
		if (baseline == null) {
			Set<TrackerItemDto.Flag> flags = EnumSet.of(TrackerItemDto.Flag.Deleted);

			if (page == null) {
				referringItems = trackerItemDao.getReferringIssues(user, review.getId(), refFieldsInTrackers, types, flags, null, 0);

			} else {
				referringItems = trackerItemDao.getReferringIssuesPage(user, review, refFieldsInTrackers, types, flags, null, 0, true, page).getList();
			}
		} else {
			final TrackerItemRevisionDto revision = new TrackerItemRevisionDto(review.getId(), review.getVersion(), baseline);

			final List<TrackerItemRevisionDto> referringItemRevisions = trackerItemDao.getReferringIssues(user, revision, refFieldsInTrackers, types, null, 0);
			for (TrackerItemRevisionDto revisionDto : referringItemRevisions) {
				referringItems.add(0, revisionDto.getDto());
			}
		}

		Collections.sort(referringItems, new OrdinalComparator());

		return setReviewItemChildren(referringItems);
	}

	/**
	 * Returns the referencedItem (review item) under the specified review
	 *
	 * @param user
	 * @param reviewId
	 * @param reviewItemId
	 * @return the review item, or null if it is not found
	 */
	public TrackerItemDto getReviewItemOfReview(UserDto user, Integer reviewId, Integer reviewItemId) {
		// Same referrer search as reviewItemsInReview, narrowed by a TASK.id criterion to one
		// item. It returns the first match, or null when the item does not refer to that review.
		Map<Integer, List<Integer>> refFieldsInTrackers = Collections.singletonMap(TrackerLayoutLabelDto.getChoiceFieldId(1), null);
		Collection types = Collections.singletonList(TrackerTypeDto.REVIEW);
		Set<TrackerItemDto.Flag> flags = EnumSet.of(TrackerItemDto.Flag.Deleted);
		Criterion itemIdCriterion = Restrictions.eq("TASK.id", reviewItemId);
		Criteria criteria = new Criteria(itemIdCriterion);

		List<TrackerItemDto> referringItems = trackerItemDao.getReferringIssues(user, reviewId, refFieldsInTrackers, types, flags, criteria, 0);

		if (referringItems.size() > 0) {
			return referringItems.get(0);
		}

		return null;
	}

	/**
	 * Find review items under the specified review and set children
	 *
	 * @param referringItems
	 *            - List of review items
	 * @return review items with setted children
	 */
	private List<TrackerItemDto> setReviewItemChildren(List<TrackerItemDto> referringItems) {
		// Null or empty input gives an immutable empty list. Otherwise each item is copied and
		// given the input items whose parent item equals it; items with no such children get null,
		// not an empty list. For example, A, B (parent A) and C (parent A) give A with children
		// [B, C], and B and C with null.
		if (CollectionUtils.isEmpty(referringItems)) {
			return Collections.emptyList();
		}

		final Multimap<TrackerItemDto, TrackerItemDto> parentToChildren = ArrayListMultimap.create();

		for (TrackerItemDto referring : referringItems) {
			if (referring.getParentItem() != null) {
				parentToChildren.put(referring.getParentItem(), referring);
			}
		}

		final List<TrackerItemDto> result = new ArrayList<>();
		for (TrackerItemDto referring : referringItems) {
			TrackerItemDto dto = new TrackerItemDto(referring);
			List<TrackerItemDto> children = parentToChildren.containsKey(dto) ? new ArrayList<>(parentToChildren.get(dto)) : null;
			dto.setChildren(children);
			result.add(dto);
		}

		return result;
	}

	/**
	 * Returns a system administrator
	 *
	 * @return a system administrator
	 */
	private UserDto getSystemAdministrator() {
		// Takes the first activated system administrator with system_project_create permission, in
		// the order findSysAdmins returns them; null if there is none.
		UserDto result = null;
		final List<UserDto> systemAdmins = UserManager.getInstance().findSysAdmins();
		for (UserDto systemAdmin : systemAdmins) {
			if (systemAdmin.isActivated() && EntityCache.getInstance(systemAdmin).hasPermission(UserPermission.system_project_create)) {
				result = systemAdmin;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the choice option of the specified tracker and the status
	 *
	 * @param trackerId
	 * @param status
	 * @return the choice option of the specified tracker and the status
	 */
	private NamedDto findStatus(Integer trackerId, String status) {
		TrackerChoiceOptionDto ret = null;
		// Reads the choice options of label id 7 on the tracker and returns the first whose name
		// equals the status exactly; null if none matches.
		final List<TrackerChoiceOptionDto> options = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(trackerId, Integer.valueOf(7));
		for (TrackerChoiceOptionDto currentOption : options) {
			if (currentOption.getName().equals(status)) {
				ret = currentOption;
				break;
			}
		}
		return ret;
	}

	public List<TrackerItemAttachmentGroup> getAttachments(HttpServletRequest request, TrackerItemDto item) {
		// Collects the review item's own attachments and then those of its original at the
		// referenced version, dropping review status comments from both. The same decorator is
		// reinitialised for the second row.
		TrackerSimpleLayoutDecorator trackerDecorator = new TrackerSimpleLayoutDecorator(request);
		List<TrackerItemAttachmentGroup> result = new ArrayList<>();
		trackerDecorator.initRow(item, 0, 0);
		List<TrackerItemAttachmentGroup> attachments = trackerDecorator.getAttachments(false);
		if (attachments != null) {
			result.addAll(filterReviewComments(attachments));
		}
		TrackerItemReferenceWrapperDto reviewItem = new  ReviewItemDto(item).getReviewItem();
		if (reviewItem != null && reviewItem.getOriginalTrackerItem() != null) {
			TrackerItemDto original = reviewItem.getOriginalTrackerItem();
			original = trackerItemDao.findRevision(original.getId(), original.getVersion()).getDto();
			trackerDecorator.initRow(original, 0, 0);
			attachments = trackerDecorator.getAttachments(false);
			if (attachments != null) {
				result.addAll(filterReviewComments(attachments));
			}
		}
		return result;
	}

	public Collection<TrackerItemAttachmentGroup> filterReviewComments(Collection<TrackerItemAttachmentGroup> attachments) {
		// Collections2.filter returns a live filtered view, not a copy. Entries whose review
		// status is set are excluded.
		return Collections2.filter(attachments, new Predicate<TrackerItemAttachmentGroup>() {
			@Override
			public boolean apply(final TrackerItemAttachmentGroup artifact) {
				ReviewItemCommentStatusDto comment = new ReviewItemCommentStatusDto(artifact.getDto());
				return comment.getReviewStatus() == null;
			}
		});
	}

	/**
	 * Rejects a null user, the configured anonymous user and users lacking the review permission,
	 * in that order; most public entry points call this first.
	 */
	public void checkPermissionUserGroupPermission(UserDto user) throws AccessRightsException {
		if (user == null) {
			throw new AccessRightsException("User has no permission to access the review, user is null");
		}
		if (isAnonymousUser(user)) {
			throw new AccessRightsException("User has no permission to access the review, user is anonymous");
		}
		if (!EntityCache.getInstance(user).hasPermission(UserPermission.review)){
			throw new AccessRightsException("User " + user + " has no permission to access the review");
		}
	}

	/**
	 * Indicates that has user the edit access right on the Review. For
	 * example accept or reject a review item.
	 *
	 * @return true when the license enables reviews
	 */
	public boolean hasEditLicenseForReview() {
		// Edit access needs the reviews license feature, while read access also accepts
		// documentReview.
		return licenseCode.isEnabled("reviews");
	}

	/**
	 * Indicates that has user the read-only access right on the Review.
	 * For example show the review item in the Navigator.
	 *
	 * @return true when the license enables document reviews or reviews
	 */
	public boolean hasReadLicenseForReview() {
		return licenseCode.isEnabled("documentReview") || hasEditLicenseForReview();
	}

	/**
	 * Retrieve the set of visible fields for a Review tracker
	 */
	private static final Set<Integer> visibleFields = new HashSet<Integer>(Arrays.asList(
			3,
			8,
			9,
			81,
			TrackerLayoutLabelDto.getChoiceFieldId(1),
			TrackerLayoutLabelDto.getChoiceFieldId(0)
	));

	/**
	 * Creating a set of fields for the review tracker view
	 *
	 * @param trackerViewFields
	 * @return a set of fields for the review
	 */
	public List<TrackerLayoutLabelDto> getReviewViewFields(List<TrackerLayoutLabelDto> trackerViewFields, boolean mergeRequests) {
		// Keeps copies of the view fields whose ids are in visibleFields, in the caller's order,
		// and renames ids 8, 81 and 9 to Started, Ended and Deadline. When 81 is missing, an Ended
		// column is inserted right after Deadline, or first if Deadline is absent. For example,
		// input ids [3, 9, 8] give [3, 9, 81, 8].
		final List<TrackerLayoutLabelDto> result = new ArrayList<TrackerLayoutLabelDto>();
		if (trackerViewFields != null) {
			for (TrackerLayoutLabelDto trackerViewField : trackerViewFields) {
				if (visibleFields.contains(trackerViewField.getId())) {
					result.add(new TrackerLayoutLabelDto(trackerViewField));
				}
			}
		}

		final Map<Integer, String> newTitles = new HashMap<Integer, String>() {
			{
				put(8, "Started");
				put(81, "Ended");
				put(9, "Deadline");
			}
		};

		Map<Integer, TrackerLayoutLabelDto> lookup = PersistenceUtils.createLookupMap(result);

		for (Integer id : newTitles.keySet()) {
			if (lookup.containsKey(id)) {
				lookup.get(id).setTitle(newTitles.get(id));
			}
		}

		if (!lookup.containsKey(81)) {
			TrackerLayoutLabelDto closedAt = new TrackerLayoutLabelDto(81);
			closedAt.setTitle("Ended");
			closedAt.setLabel("Ended");
			TrackerLayoutLabelDto deadlineLabel = lookup.get(9);
			int index = deadlineLabel == null ? 0 : result.indexOf(deadlineLabel) + 1;
			result.add(index, closedAt);
		}


		// Merge request views also get a TargetTracker column for custom field 4, appended last.
		if (mergeRequests) {
			int mergeTargetFieldId = TrackerLayoutLabelDto.getCustomFieldId(4);

			TrackerLayoutLabelDto targetTracker = new TrackerLayoutLabelDto(mergeTargetFieldId);
			targetTracker.setTitle("TargetTracker");
			targetTracker.setLabel("TargetTracker");

			result.add(targetTracker);
		}

		return result;

	}

	/**
	 * Search for Reviews, optionally restricted to the trackers of the specified project
	 *
	 * @param userDto The user making the request
	 * @param project The project used to filter reviews.
	 * @param showOnlyCurrentProjectRelatedReviews Only show reviews that are related to the specified project
	 * @return Found reviews
	 */
	public PaginatedDtoList<ReviewDto> findReviewsByProject(UserDto userDto, ProjectDto project, PaginatedDtoList<?> page, boolean showOnlyOpenReviews, boolean showOnlyCurrentProjectRelatedReviews) {
		// With project filtering, a project without trackers returns an empty page built from the
		// given page's number and size, so page must be non-null then. Otherwise projectTrackers
		// stays null and is passed as is to the DAO.
		List<TrackerDto> projectTrackers = null;
		if (showOnlyCurrentProjectRelatedReviews) {
			projectTrackers = trackerManager.findByProject(userDto, project);
			if (projectTrackers == null || projectTrackers.isEmpty()) {
				return new PaginatedDtoList<>(page.getPageNumber(), page.getObjectsPerPage(), Collections.<ReviewDto> emptyList(), 0);
			}
		}

		return reviewDao.findReviewsByTrackers(userDto, getReviewTracker(), projectTrackers, page, showOnlyOpenReviews);
	}

	private AttachmentsRelinkingWikiMarkupRewriter configureMarkupRewriter(HttpServletRequest request, TrackerItemDto trackerItem) {
		// Configures the rewriter for versioned links and document-link rewriting; reOpenReview
		// sets the same two options again on the rewriter it gets back.
		AttachmentsRelinkingWikiMarkupRewriter rewriter = new AttachmentsRelinkingWikiMarkupRewriter(request, trackerItem);
		rewriter.getConfig().setUseVersionedLinks(true).setRewriteDocumentLinks(true);
		return rewriter;
	}

	private boolean isFromReviewTracker(TrackerItemDto reviewTrackerItem) {
		// True only for a top-level item of the review tracker. It compares tracker ids, so the
		// review tracker must be findable.
		return reviewTrackerItem != null && reviewTrackerItem.getTracker().getId().equals(getReviewTracker().getId()) && reviewTrackerItem.getParent() == null;
	}

	private boolean isAnonymousUser(UserDto user) {
		// Compares the user with the configured anonymous user; when no anonymous user is
		// configured, nobody counts as anonymous.
		return Config.getAnonymousUser() != null && Config.getAnonymousUser().equals(user);
	}
}
