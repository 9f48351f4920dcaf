/*
 * Drives the add and edit form for tracker and CMDB items. To show the form, getRequest refuses
 * items locked by someone else, locks the item and fills the request. To save it, postRequest
 * handles cancel, validation and binding errors, then calls submitTask, which creates or updates
 * the item, adds an optional association, records history and cleans up uploads. Failures become
 * global messages and send the user back to the edit page. The edit lock is held by
 * trackerItemManager, keyed by the command's numeric task id, so new items without an id are never
 * locked or checked.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.InfoMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.StrutsFormBeanToSpringValidatorAdapter;
import com.oblavel.codebeamer.controller.testmanagement.AddUpdateTestRunCommand;
import com.oblavel.codebeamer.controller.testmanagement.DistributeRunsStrategy;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.MultiValue;
import com.oblavel.codebeamer.wiki.hook.DataUriConverter;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.springframework.beans.PropertyAccessException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.DefaultBindingErrorProcessor;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.support.WebBindingInitializer;
import org.springframework.web.context.request.ServletWebRequest;
import org.springmodules.validation.validator.CompoundValidator;

/**
 * Subclasses bind their own command type and call getRequest to show the form and postRequest to
 * save it. They pass TRACKER_URLS or CMDB_URLS to choose the target pages, and they may override
 * validate, createIssue and updateIssue.
 */
public abstract class BaseAddUpdateTaskController<Command extends AddUpdateTaskCommand> {
	private static final Logger log = Logger.getLogger(BaseAddUpdateTaskController.class);

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private AddAttachmentSupport addAttachmentSupport;

	@Autowired
	private ProjectController projectController;

	/**
	 * Captures an optional sign and any digits after "view_id=", so a referer ending in
	 * "?view_id=-3&x=1" yields "-3". Because the digits are optional, a bare "view_id=" yields an
	 * empty group.
	 */
	public static final Pattern VIEW_ID_PATTERN = Pattern.compile("view_id=([+-]{0,1}\\d*)");

	/**
	 * The normal binding error processor would create an unfriendly error message in case of managed field types,
	 * if a "bad" value is sent for a select box field (Spring cannot bind "abc" to Set<Integer>)
	 */
	protected class FormBindingErrorProcessor extends DefaultBindingErrorProcessor {
		/**
		 * The request is used only to resolve the localized field label; the target's layout
		 * decides whether a failing property is a tracker field at all.
		 */
		private HttpServletRequest request;
		private AddUpdateTaskCommand target;

		public FormBindingErrorProcessor(HttpServletRequest request, AddUpdateTaskCommand target) {
			this.request = request;
			this.target = target;
		}

		/**
		 * The property name is translated to a layout label id. Only properties that map to a
		 * field of the command's layout get the custom message; anything else, including a command
		 * whose layout is null, falls through to Spring's default handling.
		 */
		@Override
		public void processPropertyAccessException(PropertyAccessException ex, BindingResult bindingResult) {
			String property = ex.getPropertyName();
			Object value = ex.getValue();
			TrackerLayoutDto layout = target.getLayout();
			TrackerLayoutLabelDto field = null;
			if (layout != null
					&& (field = layout.getField(TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(property))) != null) {
				// rest is the duplication of the super.processPropertyAccessException w/o logging the error (we might get a lot) and w/ custom error message

				String label = trackerItemManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabel());
				// The message arguments are the localized label, the rejected value and the
				// cause's message. For example, "abc" sent for a select field labelled Priority
				// renders as 'Priority: "abc" is not a valid value: ...' when the code has no
				// translation.
				bindingResult.rejectValue(property, "errors.binding.field.value.failed",
						new Object[] { label, value, ex.getCause().getMessage() }, "{0}: \"{1}\" is not a valid value: {2}");

			} else {
				// default behavior
				super.processPropertyAccessException(ex, bindingResult);
			}
		}

	}

	/**
	 * Runs before each binding. The target is autowired first, so its validator and its own
	 * initBinder can use injected beans. Struts ActionForm targets are reset and validated through
	 * a CompoundValidator. Commands implementing WebBindingInitializer customise the binder
	 * themselves. AddUpdateTaskCommand targets get the friendlier binding error processor.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		Object command = binder.getTarget();
		if (log.isDebugEnabled()) {
			log.debug("Initializing binder for: " + command);
		}

		if (command != null) {
			ControllerUtils.autoWire(command, applicationContext);
		}

		if (command instanceof ActionForm) {
			ActionForm form = (ActionForm) command;
			// reset gets no action mapping, only the request.
			form.reset(null, request);

			CompoundValidator compoundValidator = new CompoundValidator();
			// An already configured validator is kept and runs alongside the Struts form adapter,
			// which is added after it.
			if (binder.getValidator() != null) {
				compoundValidator.addValidator(binder.getValidator());
			}
			compoundValidator.addValidator(new StrutsFormBeanToSpringValidatorAdapter(form, request));

			binder.setValidator(compoundValidator);
		}

		if (command instanceof WebBindingInitializer) {
			((WebBindingInitializer) command).initBinder(binder, new ServletWebRequest(request));
		}

		if (command instanceof AddUpdateTaskCommand) {
			binder.setBindingErrorProcessor(new FormBindingErrorProcessor(request, (AddUpdateTaskCommand) command));
		}
	}

	/**
	 * Only the presence of "_cancel" matters; even an empty value counts as cancel.
	 */
	protected boolean isCancelled(HttpServletRequest request) {
		return request.getParameter("_cancel") != null;
	}

	/**
	 * Bundles the target pages for one item kind. The fields are not final and the instances are
	 * shared statics, so assigning a field changes it for every later request.
	 */
	protected static class ForwardUrls {
		protected String cancelUrl = "/proj/tracker/browseTracker.do";

		protected String submitNewUrl = "/proj/tracker/submitNew.spr";

		public String editJSPPage = "/bugs/addUpdateTask.jsp";

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	public static final String ADD_ISSUE_URL = "/proj/tracker/submitNew.spr";
	public static final String ADD_CMDB_ITEM_URL = "/proj/cmdb/submitNew.spr";
	public static final String EDIT_ISSUE_URL = "/proj/tracker/addUpdateTrackerItem.spr";
	public static final String EDIT_CMDB_ITEM_URL = "/proj/cmdb/addUpdateItem.spr";
	public static final String ADD_ISSUE_NO_PERMISSION_CHECK_URL = "/proj/tracker/newIssue.spr";

	protected static final ForwardUrls TRACKER_URLS = new ForwardUrls();

	/**
	 * An anonymous subclass whose instance initializer overrides the cancel and submit-new
	 * targets; editJSPPage is set to the same page as the default.
	 */
	protected static final ForwardUrls CMDB_URLS = new ForwardUrls() {
		{
			cancelUrl = "/proj/cmdb/browseCategory.do";

			submitNewUrl = "/proj/cmdb/submitNew.spr";

			editJSPPage = "/bugs/addUpdateTask.jsp";
		}
	};

	/**
	 * permissionDeniedUrl is a complete Spring view name with a "forward:" prefix. closePopupUrl
	 * is a bare path that gets query parameters appended, and callers prefix it with "redirect:".
	 */
	private String permissionDeniedUrl = "forward:/permissionDenied.do";
	private String closePopupUrl = "/menu/closeInlinePopup.jsp";

	/**
	 * Populate the request with the necessary data
	 */
	protected String getRequest(Command command, BindingResult bindingResult, HttpServletRequest request, HttpServletResponse response, ForwardUrls urls) throws AccessRightsException {
		// The lock check must come before locking. If another user holds the lock, an
		// AccessRightsException ends the request before this user's lock call is made.
		throwExceptionIfLocked(command, request);
		lockItem(command, request);

		return populateRequest(command, request, urls);
	}

	/**
	 * A null message means the item is new, unlocked or locked by the current user. Any other
	 * message is thrown as an AccessRightsException carrying that text.
	 */
	protected void throwExceptionIfLocked(Command command, HttpServletRequest request) throws AccessRightsException {
		String lockErrorMessage = getLockErrorMessage(command, request);
		if (lockErrorMessage != null) {
			throw new AccessRightsException(lockErrorMessage);
		}
	}

	/**
	 * Checks if the tracker item of the command is locked by another user
	 * @param command
	 * @param request
	 */
	protected String getLockErrorMessage(Command command, HttpServletRequest request) {
		// Returns null for items without a numeric task id. Otherwise the message is resolved with
		// the item and the locking user as arguments.
		UserDto user = ControllerUtils.getCurrentUser(request);
		Integer taskId = getTaskId(command);
		if (taskId != null && trackerItemManager.isLockedByAnotherUser(user, taskId)) {
			UserDto locker = trackerItemManager.getLocker(user, taskId);
			SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
			return messageResolver.getMessage("document.lockedBy.info", command.getTrackerItem(), locker);
		}

		return null;
	}

	/**
	 * The previous view id is captured first. Permission checks then return the denied forward
	 * before any lock is taken, so denied users never lock the item. On success the edit JSP path
	 * of the given urls is returned.
	 */
	protected String populateRequest(Command command, HttpServletRequest request, ForwardUrls urls) {
		GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		String referer = request.getHeader("referer");

		// A referer containing view_id wins over an explicit _previous_view_id parameter. For
		// example, referer "...?view_id=12" stores "12" even when the parameter says "7". The
		// value lands in a request attribute; the cancel and save-and-new paths read the parameter
		// of that name.
		if (referer != null && referer.indexOf("view_id=") > -1) {
			Matcher viewIdMatcher = VIEW_ID_PATTERN.matcher(referer);
			if (viewIdMatcher.find()) {
				String viewId = viewIdMatcher.group(1);
				request.setAttribute("_previous_view_id", viewId);
			}
		} else if (request.getParameter("_previous_view_id") != null) {
			request.setAttribute("_previous_view_id", request.getParameter("_previous_view_id"));
		}

		// sanity
		if (command.getTracker() == null || currentUser == null || Config.isAnonymousUser(currentUser)) {
			globalMessages.error("tracker.update.permission.denied", request.getUserPrincipal());
			return permissionDeniedUrl;
		}

		if (!command.isWritable()) {
			globalMessages.error("tracker.update.permission.denied", request.getUserPrincipal());
			return permissionDeniedUrl;
		}

		// populateRequest is protected and can be called without getRequest, so it locks too. On
		// the getRequest path this repeats the lock for the same user.
		lockItem(command, request);

		command.populateRequest(request);

		request.setAttribute("wikiFieldSizes", userSettingSupport.getUserSetting(currentUser, UserSetting.ISSUE_WIKI_FIELD_SIZES));

		// Reads the canAddComment attribute after command.populateRequest has run. Visibility
		// choices are computed only when that attribute is Boolean true.
		if (request.getAttribute("canAddComment") != null && (Boolean)request.getAttribute("canAddComment")) {
			populateRequestForCommentVisibility(command, request, currentUser);
		}

		return urls.editJSPPage;
	}

	/**
	 * Offers the member fields and roles that the current user may choose as the visibility of a
	 * new comment. It starts from all member fields of the item's tracker and all roles of its
	 * project. An item without a tracker or project gets empty lists.
	 */
	private void populateRequestForCommentVisibility(Command command, HttpServletRequest request, UserDto currentUser) {
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(currentUser);

		// get information about the associated fields and roles for this item
		TrackerItemDto task = command.getTrackerItem();
		EntityCache cache = EntityCache.getInstance(currentUser);

		List<TrackerLayoutLabelDto> memberFields = task != null && task.getTracker() != null ? resolver.getMemberFields(task.getTracker().getId()) :
			Collections.emptyList();
		List<RoleDto> roles = task != null && task.getProject() != null ? projectController.getDefinedRoles(request, task.getProject().getId()) :
			Collections.emptyList();

		// get allowed member fields and roles for the current user
		Set<String> allowed = addAttachmentSupport.getVisibility(resolver, task, AddAttachmentSupport.ALLOWED_VISIBILITY,
				AddAttachmentSupport.DEFAULT_VISIBILITY);
		// A null or empty allowed set means no filtering, so every member field and role is
		// offered.
		if (allowed != null && allowed.size() > 0) {
			if (memberFields.size() > 0) {
				Set<Integer> allowedFieldIds = addAttachmentSupport.getMemberFieldIds(allowed);

				// remove disallowed member fields for the current user
				if (allowedFieldIds.size() > 0) {
					// Removal goes through the iterator, so the list from getMemberFields must be
					// modifiable. The empty fallback list is never reached here because of the
					// size check above.
					for (Iterator<TrackerLayoutLabelDto> field = memberFields.iterator(); field.hasNext(); ) {
						if (!allowedFieldIds.contains(field.next().getId())) {
							field.remove();
						}
					}
				} else {
					// If the allowed entries name no member field ids, no member field is offered,
					// while roles are still filtered below by their reference id.
					memberFields = Collections.emptyList();
				}
			}

			// remove disallowed roles for the current user
			if (roles.size() > 0) {
				for (Iterator<RoleDto> role = roles.iterator(); role.hasNext(); ) {
					if (!allowed.contains(ReferenceHandlerSupport.getReferenceId(role.next()))) {
						role.remove();
					}
				}
			}
		}

		// publish this information to JSP to be able to choose visibility for new comments
		request.setAttribute("memberFields", memberFields);
		request.setAttribute("roles", roles);

		// preserve (the default) comment visibility according to the new user (owner) when it is changed
		Set<String> visibility = addAttachmentSupport.getVisibility(TrackerItemFieldHandler.getInstance(cache), task,
				AddAttachmentSupport.DEFAULT_VISIBILITY);
		// The default visibility is resolved with a handler built from the entity cache. It is
		// published comma-joined, so {"a","b"} becomes "a,b". Nothing is published for a null or
		// empty set.
		if (visibility != null && visibility.size() > 0) {
			request.setAttribute("defaultVisibility", StringUtils.join(visibility, ','));
		}
	}

	/**
	 * Popup requests always get the close-popup page. Otherwise a referrer URL accepted by
	 * ControllerUtils.safeReferrerURL wins, then the URL of the item found by task id. Null means
	 * the caller uses its own fallback; lookup failures are logged at debug level and also yield
	 * null.
	 */
	protected String getForwardAfterSubmitOrCancel(Command command, HttpServletRequest request, HttpServletResponse response) {
		if (request.getParameter("isPopup") != null) {
			StringBuilder builder = new StringBuilder(closePopupUrl);
			builder.append("?noReload=");
			builder.append(StringUtils.trimToEmpty(request.getParameter("noReload")));
			builder.append("&callback=");
			builder.append(StringUtils.trimToEmpty(request.getParameter("callback")));
			// For example, noReload "1", a missing callback and task id "42" give
			// "/menu/closeInlinePopup.jsp?noReload=1&callback=&taskId=42".
			if (StringUtils.isNotEmpty(command.getTask_id())) {
				builder.append("&taskId=");
				builder.append(StringUtils.trimToEmpty(command.getTask_id()));
				// For a saved test run, a JavaScript call is placed in the executeJS attribute.
				// The name is HTML-escaped, then Java-escaped, so it can sit inside the
				// double-quoted string argument. The last argument is true when a run per test
				// case was requested or the distribution strategy is not sharedBetweenMembers.
				if (command instanceof AddUpdateTestRunCommand) {
					if (command.getTrackerItem() != null && command.getTrackerItem().isA(TrackerTypeDto.TESTRUN)) {
						AddUpdateTestRunCommand testRunCommand = (AddUpdateTestRunCommand) command;
						boolean multipleTestRunsGenerated = testRunCommand.isCreateTestRunForEachTestCase() || DistributeRunsStrategy.sharedBetweenMembers != testRunCommand.getDistributeRunsStrategy();
						String testRunName = StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(command.getTrackerItem().getName()));
						request.setAttribute("executeJS", "testRunGenerated(" + StringUtils.trimToEmpty(command.getTask_id()) + "," + command.getTrackerItem().getTracker().getId() + ", " + "\"" + testRunName + "\", " + multipleTestRunsGenerated + ")");
					}
				}
			}
			return builder.toString();
		} else {
			String safeReferrerURL = ControllerUtils.safeReferrerURL(command.getReferrerUrl(), request);
			if (safeReferrerURL != null) {
				return safeReferrerURL;
			}
		}

		// A non-numeric task id makes Integer.valueOf throw; that is caught below and leads to
		// null.
		UserDto user = ControllerUtils.getCurrentUser(request);
		if (StringUtils.isNotEmpty(command.getTask_id())) {
			try {
				Integer taskId = Integer.valueOf(command.getTask_id());
				TrackerItemDto item = trackerItemDao.findById(user, taskId);
				if (item == null) {
					return null;
				}
				return item.getUrlLink();
			}
			catch (Throwable t) {
				log.debug("Error finding the issue for forward:" + command.getTask_id(), t);
			}
		}

		return null;
	}

	/**
	 * Returns the view paired with the saved item; the item is null on every path except a
	 * successful save. The steps run in this order: cancel, command.populateRequest, the validate
	 * hook, binding errors, and only then the save. clearModel is forwarded to the success
	 * handling.
	 */
	@SuppressWarnings("unchecked")
    protected MultiValue<String, TrackerItemDto> postRequest(Command command, BindingResult bindingResult,
			HttpServletRequest request, HttpServletResponse response, Model model, ForwardUrls urls, boolean clearModel) {
		// The binding result goes into the model as "errors" up front, so every return to the edit
		// page can render field errors.
		model.addAttribute("errors", bindingResult);

		GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		boolean cancelled = isCancelled(request);
		// On cancel, this user's lock is released and queued messages are discarded, so they do
		// not appear on the page redirected to.
		if (cancelled) {
			unlockItem(command, request);
			globalMessages.clear();
			return new MultiValue(getCancelForward(command, request, response), null);
		}

		command.populateRequest(request);

		// A non-null view from the validate hook is returned unchanged and nothing is saved.
		String redirectOrForward = validate(command, bindingResult, request, response, model, urls);
		if (redirectOrForward != null) {
			return new MultiValue(redirectOrForward, null);
		}

		if (bindingResult.hasErrors()) {
			return new MultiValue(urls.editJSPPage, null);
		}

		TrackerItemDto item = null;
		try {
			item = submitTask(request, command);
			// The lock is released only after a successful save. On any failure the user returns
			// to the edit page still holding it.
			unlockItem(command, request);
		} catch (Throwable e) {
			Throwable ex = e;

			// Bad arguments, missing rights and vetoed changes, thrown directly or as the cause,
			// are logged as warnings. Other failures with an IllegalArgumentException cause are
			// also warnings; everything else is an error.
			if (ex instanceof IllegalArgumentException || ex instanceof AccessRightsException || ex instanceof ChangeVetoedException
					|| (ex.getCause() != null && ex.getCause() instanceof ChangeVetoedException)) {
				log.warn(ex, ex);
				// For a stale revision, the head item is reloaded to report who changed it and
				// when. For example, modifiedAt 1,000,000 ms with now at 1,090,000 ms gives
				// secsAgo 90. If the item cannot be reloaded, "Unknown" and 0 are shown.
				if (ex instanceof IllegalArgumentException && TrackerItemDaoImpl.isAttemptToUpdateNonHeadRevision(ex)) {
					UserDto other = null;
					int secsAgo = 0;
					if ((item = command.getTrackerItem()) != null && (item = trackerItemDao.findById(item.getId())) != null) {
						other = item.getModifier();
						secsAgo = (int) ((System.currentTimeMillis() - item.getModifiedAt().getTime()) / 1000);
					}

					// other user has modified the issue since this user started the edit
					// issue : already updated by another user
					// X has already edited this item Y seconds ago. Please retry your edit [on latest version].
					globalMessages.error("issue.edit.conflict", other != null ? other.getRealName() : "Unknown", secsAgo);

					// Clearing ex suppresses the generic error message, so only the conflict
					// message appears.
					ex = null;
				}
			} else if (ex.getCause() != null && ex.getCause() instanceof IllegalArgumentException) {
				log.warn(ex, ex);
			} else {
				log.error(ex, ex);
			}
			if (ex != null) {
				String message = ex.getMessage();
				// When the cause is an IllegalArgumentException, only the text after the last
				// colon is shown. For example, "a.b.X: Value too long" becomes " Value too long",
				// with the leading space kept. A message ending in a colon is shown whole.
				if (ex.getCause() != null && ex.getCause() instanceof IllegalArgumentException && StringUtils.isNotEmpty(message)) {
					if (message.contains(":") && message.lastIndexOf(":") + 1 < message.length()) {
						message = message.substring(message.lastIndexOf(":") + 1);
					}
				}
				globalMessages.addMessage(InfoMessages.Level.ERROR, "errors.message", false, message);
			}
			// Every failure returns to the edit page with no item.
			return new MultiValue(urls.editJSPPage, null);
		}

		return new MultiValue(getForwardAfterSuccessfullSubmit(command, request, response, urls, item, model, clearModel), item);
	}

	/**
	 * Subclass hook. A non-null view name skips the save and becomes the response; this base
	 * version always lets the save proceed.
	 */
	protected String validate(Command command, BindingResult bindingResult, HttpServletRequest request, HttpServletResponse response, Model model, ForwardUrls urls) {
		return null;
	}

	/**
	 * The SUBMIT parameter redirects to the submit-or-cancel forward, or else to the user's own
	 * unresolved items. SUBMIT_AND_NEW always clears the model, records the item in history and
	 * redirects to a fresh form. That form is the command's save-and-new URL if safeReferrerURL
	 * accepts it, else the tracker's create link, with parent_id for sub-tasks. With neither
	 * parameter the edit page is shown again.
	 */
	protected String getForwardAfterSuccessfullSubmit(Command command, HttpServletRequest request, HttpServletResponse response, ForwardUrls urls, TrackerItemDto item, Model model, boolean clearModel) {
		if (isSubmit(request)) {
			if (clearModel) {
				model.asMap().clear();
			}
			String forward = getForwardAfterSubmitOrCancel(command, request, response);
			if (forward != null) {
				return "redirect:" + forward;
			}
			return "redirect:/browseIssues.spr?onlyAssignedToUser=true&onlyOwnedByUser=true&show=Unresolved&onlyDirectUserItems=true";
		} else if (isSubmitAndNew(request)) {
			model.asMap().clear();
			History.add((UserDto) request.getUserPrincipal(), item);

			String path = command.getForwardUrlAfterSaveAndNew();
			path = ControllerUtils.safeReferrerURL(path, request);

			if (StringUtils.isBlank(path)) {
				TrackerDto tracker = new TrackerDto();
				tracker.setId(command.getTracker_id());
				path = tracker.getCreateContainedUrlLink();

				if (command.isCreatingSubTask()) {
					path = path + "?parent_id=" + command.getParent_id();
				}
			}

			String previousViewId = request.getParameter("_previous_view_id");
			if (StringUtils.isNotBlank(previousViewId)) {
				// For example, a path L with _previous_view_id "7" becomes
				// "L?_previous_view_id=7", and "L?parent_id=3" becomes
				// "L?parent_id=3&_previous_view_id=7". A path already mentioning the parameter is
				// left alone.
				if (path.indexOf("_previous_view_id") == -1) {
					path += (path.indexOf('?') == -1 ? "?" : "&") + "_previous_view_id=" + previousViewId;
				}
			}

			return "redirect:" + path;
		}

		return urls.editJSPPage;
	}

	/**
	 * Cancel falls back in this order: the popup, referrer or item URL from
	 * getForwardAfterSubmitOrCancel, then the parent task, then the item named by source_task_id,
	 * then the tracker, and last the command's item URL.
	 */
	private String getCancelForward(Command command, HttpServletRequest request, HttpServletResponse response) {
		String forward = getForwardAfterSubmitOrCancel(command, request, response);
		if (forward != null) {
			return "redirect:" + forward;
		}
		if (command.getParentTask() != null) {
			return "redirect:" + command.getParentTask().getUrlLink();
		}
		Integer sourceTrackerItemId = Common.tryToCreateInteger(request.getParameter("source_task_id"));
		if (sourceTrackerItemId != null) {
			TrackerItemDto sourceTracker = trackerItemManager.getTrackerItemDao().findById(ControllerUtils.getCurrentUser(request), sourceTrackerItemId);
			return "redirect:" + sourceTracker.getUrlLink();
		}
		if (command.getTracker_id() != null) {
			TrackerDto tracker = new TrackerDto();
			tracker.setId(command.getTracker_id());

			String previousViewId = request.getParameter("_previous_view_id");
			if ( StringUtils.isNotBlank(previousViewId) ) {
				// For example, tracker link L with previous view "7" gives "redirect:L?view_id=7",
				// returning to the view the user came from.
				return "redirect:" + tracker.getUrlLink() + "?view_id=" + previousViewId;
			}

			return "redirect:" + tracker.getUrlLink();
		}
		return command.getTrackerItem().getUrlLink();
	}

	/**
	 * Only the presence of the button parameter is tested; its value is ignored.
	 */
	private boolean isSubmit(HttpServletRequest request) {
		return request.getParameter("SUBMIT") != null;
	}

	private boolean isSubmitAndNew(HttpServletRequest request) {
		return request.getParameter("SUBMIT_AND_NEW") != null;
	}

	/**
	 * Before saving, the item is prepared: it is marked as duplicate when new, the wiki
	 * description line endings are fixed, the branch flag is set and data URIs are converted. If
	 * any step throws, uploaded files are kept and the exception is rethrown to postRequest;
	 * cleanup runs only after full success.
	 */
	@SuppressWarnings("unchecked")
    protected TrackerItemDto submitTask(HttpServletRequest request, Command form) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto trackerItem = form.getTrackerItem();
		if (trackerItem.getId() == null) {
			trackerItem.toDuplicate();
		}

		if ("W".equals(trackerItem.getDescriptionFormat())) {
			//remove double spaces between lines
			trackerItem.setDescription(WikiHookUtils.fixLineEndings(trackerItem.getDescription()));
		}

		if (trackerItem.getTracker().isBranch()) {
			trackerItem.setBranchItem(true);
		}

		// The data URI conversion runs after the line-ending fix, on the final description and its
		// format.
		trackerItem.setDescription(DataUriConverter.mutate(request, trackerItem.getDescription(), trackerItem.getDescriptionFormat()));

		ActionData actionData = buildSubmitActionData(user, request, form);

		boolean skipCleanupUploadFiles = false;
		try {
			actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES));
			if (form.isCreatingSubTask()) {
				// parent_id is parsed as an integer. Non-numeric input throws, which keeps the
				// uploaded files and reaches postRequest.
				trackerItem.setParent(trackerItemManager.findById(user, new Integer(form.getParent_id())));
			}

			if (trackerItem.getId() == null) {
				if (trackerItem.getTracker() == null || trackerItem.getTracker().getId() == null) {
					// set tracker from searching
					trackerItem.setTracker(form.getTracker());
				}

				TrackerItemDto parent = trackerItem.getParentItem();
				// A new item with a parent and a position other than Child is placed as a sibling.
				// The ordinal is computed against the parent and the item is moved under the
				// parent's own parent. Child, or a position that cannot be parsed, leaves the item
				// as a child, and errors here never block the save.
				if (parent != null) {
					try {
						Position position = Position.valueOf(form.getPosition());
						if (position != null && position != Position.Child) {
							Integer ordinal = trackerItemManager.getTrackerItemDao().getOrdinals(trackerItem.getTracker(), parent, position, Collections.singletonList(trackerItem)).get(trackerItem.getId());
							if (ordinal != null) {
								trackerItem.setOrdinal(ordinal);
							}
							trackerItem.setParent(parent.getParentItem());
						}
					} catch (Throwable t) {
					} // eat the invalid position if any
				}

				createIssue(user, trackerItem, actionData, form);
			} else {
				// An override of updateIssue may return a different instance; the returned one is
				// used for the association, the history and the result.
				trackerItem = updateIssue(user, trackerItem, actionData, form);
			}

			if (StringUtils.isNotBlank(form.getAssociation())) {
				addAssociation(request, form, trackerItem);
			}

			History.add(user, trackerItem);
		} catch (Throwable t) {
			// The flag is set before rethrowing, so the finally block skips the upload cleanup.
			skipCleanupUploadFiles = true;
			throw t;
		}
		finally {
			if(!skipCleanupUploadFiles) {
				form.cleanupUploadedFiles(user);
			}
		}

		return trackerItem;
	}

	/**
	 * The comment and the uploads go into the action data. A visibility chosen on the form wins;
	 * otherwise the default set is comma-joined, so {"a","b"} becomes "a,b". A blank choice with
	 * no default passes null to getPermissions.
	 */
	protected ActionData buildSubmitActionData(UserDto user, HttpServletRequest request, Command form) {
		Map<String, File> uploads = form.getUploadedFiles(user, request);
		ActionData actionData = new ActionData(form.getComment(), form.getCommentFormat(), request);
		actionData.setUploads(uploads);

		// set the default or chosen visibility and valid values as permissions for the new comment
		TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);

		TrackerItemDto item = form.getTrackerItem();
		String visibility = StringUtils.trimToNull(form.getVisibility());
		if (visibility == null) {
			Set<String> defaultVisibility = addAttachmentSupport.getVisibility(handler, item, AddAttachmentSupport.DEFAULT_VISIBILITY);
			if (CollectionUtils.isNotEmpty(defaultVisibility)) {
				visibility = StringUtils.join(defaultVisibility, ',');
			}
		}
		actionData.setCommentVisibility(addAttachmentSupport.getPermissions(handler, item, visibility));

		return actionData;
	}

	/**
	 * Subclass hook. The base version updates through trackerItemManager and returns the same
	 * instance.
	 */
	protected TrackerItemDto updateIssue(UserDto user, TrackerItemDto trackerItem, ActionData actionData, Command form)
			throws AccessRightsException, ChangeVetoedException, TimeoutException {
		trackerItemManager.update(user, trackerItem, actionData);
		return trackerItem;
	}

	/**
	 * Subclass hook. It returns nothing, so submitTask keeps using the instance it passed in.
	 */
	protected void createIssue(UserDto user, TrackerItemDto trackerItem, ActionData actionData, Command form)
			throws AccessRightsException, ChangeVetoedException, TimeoutException {
		trackerItemManager.create(user, trackerItem, actionData);
	}


	/**
	 * Associates the tracker item with the entity given as "typeId-id" in the form's association
	 */
	@SuppressWarnings("unchecked")
	private void addAssociation(HttpServletRequest request, AddUpdateTaskCommand form, TrackerItemDto trackerItem) {
		// The association string is split on "-". For example, "9-120" targets type id 9 and id
		// 120. The source is this item with a null version, and the description reuses the comment
		// format.
		UserDto user = (UserDto) request.getUserPrincipal();

		String assoc = form.getAssociation(); // how will this be normalized?
		String parts[] = assoc.trim().split("-");

		AssociationDto association = new AssociationDto();
		association.setSubmitter(user);
		// A non-numeric association type throws here; inside submitTask this keeps the uploads and
		// fails the save.
		association.setTypeId(Integer.valueOf(form.getAssociationType()));

		association.setFrom(new VersionReferenceDto(EntityCache.TRACKER_ITEM_TYPE, trackerItem.getId(), null));
		association.setTo(new NavigationHistoryDto(user, null, null, Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), null));
		association.setDescription(form.getAssociationComment());
		association.setDescriptionFormat(form.getCommentFormat());

		associationDao.create(association);
	}

	/**
	 * Switches off the reference validation for the given action
	 * @param actionData
	 */
	protected void setSkipReferenceValidation(ActionData actionData) {
		// Null action data is ignored.
		if (actionData != null) {
			actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.NO_REFERENCE_VALIDATION));
		}
	}

	/**
	 * Both locking and unlocking are skipped when the command has no numeric task id.
	 */
	private void lockOrUnlockItem(Command command, HttpServletRequest request, boolean lock) {
		Integer taskId = getTaskId(command);
		if (taskId != null) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			if (lock) {
				trackerItemManager.lock(user, taskId);
			} else {
				trackerItemManager.unlock(user, taskId);
			}
		}
	}

	/**
	 * Does a backend check to decide whether the given task is locked by another user
	 */
	protected boolean isLocked(UserDto user, Command command) {
		// Items without a numeric task id are reported as not locked.
		Integer taskId = getTaskId(command);
		if (taskId != null) {
			return trackerItemManager.isLockedByAnotherUser(user, taskId);
		}
		return false;
	}

	protected void lockItem(Command command, HttpServletRequest request) {
		lockOrUnlockItem(command, request, true);
	}

	protected void unlockItem(Command command, HttpServletRequest request) {
		lockOrUnlockItem(command, request, false);
	}

	/**
	 * Returns null for a missing or non-numeric task id, which the lock methods treat as a new
	 * item.
	 */
	protected Integer getTaskId(Command command) {
		if (command.getTask_id() != null && NumberUtils.isCreatable(command.getTask_id())) {
			return Integer.valueOf(command.getTask_id());
		}
		return null;
	}

}
