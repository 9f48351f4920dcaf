/*
 * Serves the tracker view editor: loading, creating, saving, save-as and deleting views, where a
 * view stores displayed columns, sort order and filter criteria for one tracker. Read requests
 * resolve or build a TrackerViewDto through getTrackerView and turn it into a nested configuration
 * map through getViewConfiguration, which the editor JSP or an AJAX client consumes as JSON. Write
 * requests go the other way: decodeViewConfiguration rebuilds a view from JSON, with columns as
 * "3,7", sorting as "3-A;7-D" and filters through TrackerItemFilterExpression, and
 * setViewConfiguration validates and persists it. Validation problems pile up in the request's
 * local GlobalMessages and are checked only at save time, so decoding must run before saving.
 * ModelCriteriaPopulator turns stored criteria back into editable maps.
 */
package com.oblavel.codebeamer.controller.bugs;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.TrackerItemDetailsController;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.controller.support.FormParseHandlerSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemEscalationManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueExpression;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterExpression;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.DefaultTrackerViewManager;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.DateChoice;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.utils.URLCoder;

import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Handles the requests for the tracker views.
 */
@Controller
public class TrackerViewController extends AbstractJsonController {

	/**
	 * Shared by every instance and also handed to the base class through getLogger.
	 */
	public static final Logger logger = Logger.getLogger(TrackerViewController.class);

	/**
	 * Request parameter names; VIEW_ID and VIEW_NAME are also the query keys that
	 * cancelTrackerView rewrites or appends in redirect URLs.
	 */
	public static final String VIEW_ID = "view_id";
	public static final String SAVE_AS = "save_as";
	public static final String VIEW_TYPE = "viewTypeId";
	public static final String VIEW_LAYOUT = "viewLayoutId";
	public static final String VIEW_NAME = "viewName";

	public static final String UNSET_LABEL = "--";
	public static final String ANY_LABEL = "Any";
	public static final String ANY_VALUE = "";

	/**
	 * Matches "view_id=" followed by an optional sign and any number of digits, zero included, so
	 * "view_id=" with no value also matches; for "/tracker/12?view_id=-3&x=1" the match is
	 * "view_id=-3".
	 */
	public static final Pattern VIEW_ID_PATTERN = Pattern.compile(VIEW_ID + "=([+-]{0,1}\\d*)");
	/**
	 * Captures everything after "viewName=" up to the next '&' or the end, so the whole encoded
	 * name is replaced as one unit.
	 */
	public static final Pattern VIEW_NAME_PATTERN = Pattern.compile(VIEW_NAME + "=([^&]*)");
	/**
	 * Needs at least one character before "?tracker_id=", then digits, then an optional
	 * "&view_id=" with digits directly after; for "/proj/tracker/view.spr?tracker_id=12&view_id=5"
	 * group 1 is "12" and group 3 is "5", and group 3 is null when the view id part is absent.
	 */
	public static final Pattern SAVE_AS_PATTERN = Pattern.compile(".+\\?tracker_id=(\\d+)(&" + VIEW_ID + "=(\\d+))?");

	/**
	 * Operator code 'd' is in neither operator list: renderOperator maps any operator starting
	 * with 'd' to this bean, and getFilter does not ask for a value when the operator starts with
	 * 'd'.
	 */
	public static final LabelValueBean FIELD_CHANGED = new LabelValueBean("changed", String.valueOf('d'));

	/**
	 * Operators offered for non-text fields; each value is a one-character code stored in the
	 * criteria, and renderOperator looks up the label to build the message key
	 * "tracker.view.op.<label>", e.g. 'l' becomes "tracker.view.op.lessThan".
	 */
	public static final List<LabelValueBean> OPERATORS = Collections.unmodifiableList(Arrays.asList(
		new LabelValueBean("in", String.valueOf('i')),
		new LabelValueBean("equals", String.valueOf('e')),
		new LabelValueBean("lessThan", String.valueOf('l')),
		new LabelValueBean("greaterThan", String.valueOf('g')),
		new LabelValueBean("lessEqual", String.valueOf('m')),
		new LabelValueBean("greaterEqual", String.valueOf('h')),
		new LabelValueBean("unset", String.valueOf('u')))
	);

	/**
	 * Operators for text fields: the plain list plus startsWith, endsWith and contains;
	 * renderOperator and showFilterEditor choose this list when field.isTextField() is true.
	 */
	public static final List<LabelValueBean> STRING_OPERATORS = Collections.unmodifiableList(Arrays.asList(
		new LabelValueBean("in", String.valueOf('i')),
		new LabelValueBean("equals", String.valueOf('e')),
		new LabelValueBean("startsWith", String.valueOf('s')),
		new LabelValueBean("endsWith", String.valueOf('x')),
		new LabelValueBean("contains", String.valueOf('c')),
		new LabelValueBean("lessThan", String.valueOf('l')),
		new LabelValueBean("greaterThan", String.valueOf('g')),
		new LabelValueBean("lessEqual", String.valueOf('m')),
		new LabelValueBean("greaterEqual", String.valueOf('h')),
		new LabelValueBean("unset", String.valueOf('u')))
	);

	/**
	 * Injected collaborators: managers for lookups, rights and persistence, DAOs for layouts, test
	 * queries and escalation rules, and the tracker controller for choice options and page meta
	 * info.
	 */
	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerController trackerController;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private TrackerLayoutDao trackerLayoutDao;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private DefaultTrackerViewManager defaultTrackerViewManager;

	@Autowired
	private TrackerItemEscalationDao trackerItemEscalationDao;

	@Autowired
	private TrackerItemEscalationManager trackerItemEscalationManager;

	/**
	 * Thin delegate to the view manager's localisation, returning the text for key in the given
	 * locale, or the default text with args filled in; the configuration builders use it for every
	 * UI label.
	 */
	public String getText(Locale locale, String key, String text, Object... args) {
		return trackerViewManager.getText(locale, key, text, args);
	}

	/**
	 * Fields with these ids and table fields are not offered as plain value filters.
	 */
	private boolean isFilterField(int id) {
		// Returns false for the listed field ids and for any table field
		// (TrackerLayoutLabelDto.isTable), true for everything else; getFilteringConfiguration
		// also offers choice, language and country fields as filters whatever this returns.
		switch (id) {
		case 1:
		case 88:
		case 84:
		case 83:
		case 72:
		case 73:
		case 12:
		case 79:
		case 78:
		case 99:
		case 85:
		case 86:
			return false;

		default:
			if (TrackerLayoutLabelDto.isTable(id)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the chosen view as this user's default for the tracker, then redirects to the tracker
	 * page with that view selected.
	 */
	@RequestMapping(value = "/proj/tracker/setViewAsDefault.spr", method = RequestMethod.GET)
	public String setViewAsDefault(final HttpServletRequest request,
								   @RequestParam("tracker_id") final Integer trackerId,
								   @RequestParam("view_id") final Integer viewId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		defaultTrackerViewManager.storeDefaultTrackerViewSetting(user, trackerId, viewId);
		return "redirect:/tracker/" + trackerId + "?view_id=" + viewId;
	}

	/**
	 * Removes the user's default setting for the tracker; removal is keyed only by user and
	 * tracker, and the redirect carries no view_id, so the tracker page opens without an explicit
	 * view.
	 */
	@RequestMapping(value = "/proj/tracker/unsetViewAsDefault.spr", method = RequestMethod.GET)
	public String unsetViewAsDefault(final HttpServletRequest request,
									 @RequestParam("tracker_id") final Integer trackerId,
									 @RequestParam("view_id") final Integer viewId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		defaultTrackerViewManager.removeDefaultTrackerViewSetting(user, trackerId);
		return "redirect:/tracker/" + trackerId;
	}

	/**
	 * GET entry to the full-page editor: resolves the tracker and the view (existing, predefined
	 * or new), blocks editing of a public view by users without public-view rights, and renders
	 * adminView.jsp through the protected showTrackerView.
	 */
	@RequestMapping(value = "/proj/tracker/view.spr", method = RequestMethod.GET)
	public String showTrackerView(final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam(value = "view_id", required = false) final Integer viewId,
			@RequestParam(value = VIEW_TYPE, required = false) final Integer viewTypeId,
			@RequestParam(value = SAVE_AS, required = false) final Boolean saveAs,
			@RequestParam(value = VIEW_LAYOUT, required = false) final Integer viewLayoutId,
			@RequestParam(value = "forcePublicView", required = false) final Boolean forcePublicView,
			@RequestParam(value = "referrer", required = false) String referrer, Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		// Throws AccessRightsException when the tracker or a positive viewId cannot be found for
		// this user, and IllegalArgumentException when the view's type, layout or public flag does
		// not match the request.
		TrackerViewDto view = getTrackerView(user, request.getLocale(), trackerId, viewId, viewTypeId, viewLayoutId, forcePublicView, saveAs);
		// A public view may only be edited by users who are allowed to define public views
		if (tracker != null && view != null && view.isPublic() && !trackerViewManager.canDefinePublicView(user, tracker.getId())) {
			throw new AccessRightsException(trackerManager.getText(request.getLocale(), "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}",
					user != null ? user.getName() : "null",
					trackerViewManager.getText(request.getLocale(), "tracker.view.label", "View"),
					viewId));
		}

		// The save-as info message appears only when both a view id and the save_as flag were
		// sent; it shows the name of the view being copied.
		if (viewId != null && saveAs != null) {
			GlobalMessages.getInstance(request).info("tracker.view.saveas", view.getName());
		}

		return showTrackerView(request, user, tracker, view, forcePublicView, referrer, model, saveAs);
	}

	/**
	 * Form POST handler with three outcomes: a "_cancel" parameter skips all processing, a
	 * "DELETE" parameter deletes the decoded view, and anything else saves it. A successful save
	 * returns a popup-close forward or a redirect from inside the try; only delete and cancel
	 * reach the final cancelTrackerView redirect at the end.
	 */
	@RequestMapping(value = "/proj/tracker/view.spr", method = RequestMethod.POST)
	public String crudTrackerView(final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam("configuration") final String configuration,
			@RequestParam(value = SAVE_AS, required = false) final Boolean saveAs,
			@RequestParam(value = "forcePublicView", required = false) final Boolean forcePublicView,
			@RequestParam(value = "referrer", required = false) final String referrer_, Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		TrackerViewDto view = null;
		String referrer = referrer_;

		// Only the presence of "_cancel" counts, not its value; on cancel, view stays null, so
		// cancelTrackerView adds no view id or name.
		if (request.getParameter("_cancel") == null) {
			if (tracker == null) {
				throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
						"User \"{0}\" has no permission to access {1} with id = {2}",
						user != null ? user.getName() : "null",
						trackerManager.getText(request, "tracker.label", "Tracker"),
						trackerId));
			}

			// Every Throwable, including the IllegalArgumentException that setViewConfiguration
			// throws for collected validation errors, is caught below and turned into an error
			// message on the re-rendered editor.
			try {
				boolean publicAllowed = trackerViewManager.canDefinePublicView(user, tracker.getId());
				// The configuration parameter holds the editor's JSON as text; a parse error lands
				// in the catch block below.
				JsonNode viewJSON = parseJSON(configuration);
				view = decodeViewConfiguration(request, user, tracker, viewJSON);
				// Views saved through this form are always marked USER-created, overriding the
				// SYSTEM default that decodeViewConfiguration gives new views without a
				// creationType.
				view.setAttribute("creationType", TrackerViewCreationType.USER.getCreationType());

				if (request.getParameter("DELETE") == null) {
					boolean publicView = getBoolean(viewJSON.get("public"), null);
					setViewConfiguration(request, user, tracker, view, publicView, publicAllowed, saveAs);
					if (referrer != null) {
						// The "window.opener:" prefix marks popup mode (showTrackerView sets
						// "popup" from it); it is stripped before the referrer goes through
						// ControllerUtils.safeReferrerURL, and the forward page closes the popup
						// and opens targetURL, or the tracker link when that is blank.
						String targetURL = ControllerUtils.safeReferrerURL(StringUtils.replace(referrer, "window.opener:", ""), request);
						return "forward:/menu/closeInlinePopup.jsp?targetURL=" + StringUtils.defaultIfBlank(targetURL, tracker.getUrlLink());
					} else {
						// Without a referrer the user lands on the tracker page with the saved
						// view, using the id the view holds after setViewConfiguration.
						return String.format("redirect:/tracker/%s?view_id=%s", trackerId, view.getId());
					}
				} else {
					// Delete is allowed only for a stored view (id set) that belongs to this
					// tracker and is either owned by the user or public while the user may define
					// public views; e.g. a public view owned by someone else is refused when
					// canDefinePublicView is false.
					if (view.getId() == null || !IdentifiableDto.equals(tracker, view.getParent())
							|| !IdentifiableDto.equals(user, view.getOwner()) && (!view.isPublic() || !publicAllowed)) {

						// Picks the message: a view whose parent is another tracker is inherited
						// from a template, otherwise the refusal is about ownership or public
						// rights.
						if (!IdentifiableDto.equals(tracker, view.getParent())) {
							throw new AccessRightsException(trackerManager.getText(request, "tracker.inherited.view.permission.denied",
									"You cannot delete views inherited from template trackers"));
						} else {
							throw new AccessRightsException(trackerManager.getText(request, "tracker.public.view.permission.denied",
									"User {0} has not permission to delete public views in tracker {1}",
									user.getName(), tracker.getId()));
						}
					} else {
						trackerViewManager.delete(user, view.getId(), new ActionData<TrackerViewDto>(request));
						// Clearing the view keeps cancelTrackerView from appending the deleted
						// view's id and name to the redirect.
						view = null;
					}
				}
			} catch (final Throwable ex) {
				GlobalMessages.getLocalMessages(request).error("errors.message", GlobalMessages.getMessage(ex, false));
				// A null view means decoding failed; a fresh default view (no id, no save-as) is
				// built so the editor can still render along with the error message.
				if (view == null) {
					view = getTrackerView(user, request.getLocale(), trackerId, null, null, null, forcePublicView, saveAs);
				}
				return showTrackerView(request, user, tracker, view, forcePublicView, referrer, model, saveAs);
			}

			// Update the selected view of the tracker after the change
			if(StringUtils.startsWith(referrer, tracker.getUrlLink())) {
				if(request.getParameter("DELETE") != null) {
					// The deleted view can no longer be selected
					trackerViewManager.selectTrackerView(user, tracker, TrackerViewManager.ATV_OPEN_TOPLEVEL_ITEMS, request);
				} else {
					trackerViewManager.selectTrackerView(user, tracker, view.getId(), request);
				}
			}
		}

		// Reached only after a delete or a cancel; the checked referrer falls back to the tracker
		// link when blank, so cancelTrackerView always gets a non-blank URL.
		referrer = ControllerUtils.safeReferrerURL(referrer, request);
		return cancelTrackerView(request, view, StringUtils.defaultIfBlank(referrer, tracker.getUrlLink()), saveAs);
	}

	/**
	 * Fills the Spring model for adminView.jsp: the view configuration map as a JSON string, the
	 * save-as and forced-public flags, whether delete is offered, the referrer and popup mode,
	 * plus tracker meta info added by TrackerController.
	 */
	protected String showTrackerView(final HttpServletRequest request, final UserDto user,
			final TrackerDto tracker, final TrackerViewDto view, final Boolean forcePublicView,
			final String referrer, final Model model, final Boolean saveAs) {
		Map<String, Object> configuration = getViewConfiguration(request, user, tracker, view, forcePublicView);
		// Runs on the configuration map before it is serialized, so save-as changes to the name
		// and public flag reach the editor without touching the view object.
		updateNameAndPublicIfSaveAs(configuration, saveAs);
		model.addAttribute("tracker", tracker);
		model.addAttribute("view", view);
		model.addAttribute("saveAs", saveAs);
		model.addAttribute("configuration", toJSONString(configuration));
		model.addAttribute("forcePublicView", forcePublicView != null ? forcePublicView : Boolean.FALSE);
		// Uses the same rules as the delete checks in crudTrackerView and deleteTrackerView:
		// stored, not inherited, and owned by the user or public with public-view rights, so the
		// button only shows when a delete would be accepted.
		model.addAttribute("canDelete", view.getId() != null && IdentifiableDto.equals(tracker, view.getParent())
				&& (IdentifiableDto.equals(user, view.getOwner()) || view.isPublic() && trackerViewManager.canDefinePublicView(user, tracker.getId())));
		// An explicit referrer wins; otherwise the browser's "referer" header is used, which may
		// be null.
		model.addAttribute("referrer", StringUtils.defaultIfEmpty(referrer, request.getHeader("referer")));
		model.addAttribute("popup", StringUtils.startsWith(referrer, "window.opener:"));
		this.trackerController.addMetaInfo(request.getLocale(), tracker, model);
		return "/bugs/tracker/adminView.jsp";
	}


	/**
	 * Builds the redirect after cancel, delete or save. Normally every view_id and viewName in the
	 * referrer is rewritten to the current view; after a cancel or save-as, a referrer matching
	 * SAVE_AS_PATTERN is turned into a tracker page URL; otherwise the referrer is kept as it is.
	 * Missing view parameters are then appended. Example: referrer "/tracker/12?view_id=5" and
	 * view id 7 gives "redirect:/tracker/12?view_id=7".
	 */
	protected String cancelTrackerView(HttpServletRequest request, TrackerViewDto view, String referrer, Boolean saveAs) {
		// Starts with room for the referrer plus 128 characters for the prefix and any appended
		// parameters; StringUtils.length treats null as 0.
		StringBuilder redirect = new StringBuilder(StringUtils.length(referrer) + 128);
		redirect.append("redirect:");

		boolean isCancel = request.getParameter("_cancel") != null;
		Matcher saveAsMatcher = SAVE_AS_PATTERN.matcher(referrer);

		if (!isCancel && saveAs == null) {
			// Each match is replaced with the current view id, or with an empty value when there
			// is no view or it has no id, e.g. after a delete.
			referrer = RegexpUtils.replaceAllRegexpMatches(referrer, VIEW_ID_PATTERN, new RegexpUtils.IReplacementLogic() {

				@Override
				public String getReplacement(Matcher matcher) {
					return VIEW_ID + "=" + ((view != null && view.getId() != null) ? view.getId().toString() : "");
				}
			});

			// Rewrites the name parameter with the URL-encoded current view name, or empties it
			// when there is none, so the target page does not show a stale name.
			referrer = RegexpUtils.replaceAllRegexpMatches(referrer, VIEW_NAME_PATTERN, new RegexpUtils.IReplacementLogic() {

				@Override
				public String getReplacement(Matcher matcher) {
					return VIEW_NAME + "=" + ((view != null && view.getName() != null) ? URLCoder.encode(view.getName()) : "");
				}
			});
			redirect.append(referrer);
		} else if (saveAsMatcher.find()) {
			// Group 3 is the view id from the referrer; a saved view's own id replaces it, so
			// after save-as the redirect opens the new copy and not the source view.
			String trackerId = saveAsMatcher.group(1);
			String viewId = saveAsMatcher.group(3);

			if (view != null && view.getId() != null) {
				viewId = view.getId().toString();
			}
			redirect.append(String.format("/tracker/%s?view_id=%s", trackerId, viewId));
		} else {
			redirect.append(referrer);
		}

		// The check runs on the possibly rewritten referrer; the separator is '?' when the
		// redirect has no query string yet and '&' otherwise, e.g. "/tracker/12" becomes
		// "/tracker/12?view_id=7".
		if (view != null) {
			if (view.getId() != null && !StringUtils.contains(referrer, VIEW_ID)) {
				redirect.append((redirect.indexOf("?") < 0 ? "?" : "&")) /* in case of saveAs is no question mark */
				.append(VIEW_ID).append("=").append(view.getId());
			}

			// The name is appended only when it is not blank and the referrer has no viewName key,
			// encoded the same way as in the rewrite above.
			if (StringUtils.isNotBlank(view.getName()) && !StringUtils.contains(referrer, VIEW_NAME)) {
				redirect.append((redirect.indexOf("?") < 0 ? "?" : "&")) /* in case of saveAs is no question mark */
				.append(VIEW_NAME).append("=").append(URLCoder.encode(view.getName()));
			}
		}
		return redirect.toString();
	}

	@RequestMapping(value = "/trackers/ajax/view.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getTrackerView(final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam(value = "view_id", required = false) final Integer viewId,
			@RequestParam(value = VIEW_TYPE, required = false) final Integer viewTypeId,
			@RequestParam(value = VIEW_LAYOUT, required = false) final Integer viewLayoutId,
			@RequestParam(value = "forcePublicView", required = false) final Boolean forcePublicView) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		TrackerViewDto view = getTrackerView(user, request.getLocale(), trackerId, viewId, viewTypeId, viewLayoutId, forcePublicView, Boolean.TRUE);
		return getViewConfiguration(request, user, tracker, view, forcePublicView);
	}

	/**
	 * AJAX save from a JSON body, always as create-or-update and never as save-as; validation
	 * errors come out as an IllegalArgumentException from setViewConfiguration because nothing
	 * catches them here, and the saved view is returned under the "DescribeableDto" profile.
	 */
	@RequestMapping(value = "/trackers/ajax/view.spr", method = RequestMethod.POST)
	@ResponseView("DescribeableDto")
	public TrackerViewDto setTrackerView(final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestBody final JsonNode configuration) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}",
					user != null ? user.getName() : "null",
					trackerManager.getText(request, "tracker.label", "Tracker"),
					trackerId));
		}

		TrackerViewDto view = decodeViewConfiguration(request, user, tracker, configuration);
		if (view != null) {
			boolean publicView = getBoolean(configuration.get("public"), null);
			boolean publicAllowed = trackerViewManager.canDefinePublicView(user, tracker.getId());
			setViewConfiguration(request, user, tracker, view, publicView, publicAllowed, Boolean.FALSE);
		}
		return view;
	}

	/**
	 * AJAX delete applying the checks in order: the view exists for the user, the tracker exists,
	 * the view belongs to this tracker rather than a template, and the user owns it or it is
	 * public while the user may define public views.
	 */
	@RequestMapping(value = "/trackers/ajax/view.spr", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteTrackerView(final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam("view_id") final Integer viewId) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerViewDto view = trackerViewManager.findById(user, viewId);
		if (view == null) {
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}",
					user != null ? user.getName() : "null",
					trackerViewManager.getText(request, "tracker.view.label", "View"),
					viewId));
		}

		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}",
					user != null ? user.getName() : "null",
					trackerManager.getText(request, "tracker.label", "Tracker"),
					trackerId));
		}

		if (!IdentifiableDto.equals(tracker, view.getParent())) {
			throw new AccessRightsException(trackerManager.getText(request, "tracker.inherited.view.permission.denied",
					"You cannot delete views inherited from template trackers"));
		}

		boolean publicAllowed = trackerViewManager.canDefinePublicView(user, tracker.getId());
		if (!IdentifiableDto.equals(user, view.getOwner()) && (!view.isPublic() || !publicAllowed)) {
			throw new AccessRightsException(trackerManager.getText(request, "tracker.public.view.permission.denied",
					"User {0} has not permission to delete public views in tracker {1}",
					user.getName(), tracker.getId()));
		}

		trackerViewManager.delete(user, view.getId(), new ActionData<TrackerViewDto>(request));
	}

	/**
	 * Renders the filter editor fragment for a single field. The value "NULL" stands for "unset"
	 * and is labelled Nobody for user references or Unset otherwise. Operators and choice options
	 * are added only for fields other than user-reference, choice, language, country and parent
	 * fields, and field 85 swaps in a flag picker.
	 */
	@RequestMapping(value = "/trackers/ajax/view/filter.spr", method = RequestMethod.GET)
	public String showFilterEditor(final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam("field") final int fieldId, final Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
		TrackerLayoutLabelDto field = layout.getField(fieldId);

		if (field != null) {
			// Earlier filter settings come in as request parameters so the fragment opens preset;
			// op and value are trimmed to null when blank.
			boolean not = Boolean.parseBoolean(request.getParameter("not"));
			String op = StringUtils.trimToNull(request.getParameter("op"));
			String value = StringUtils.trimToNull(request.getParameter("value"));
			String nullValue = field.isUserReferenceField()
				? trackerManager.getText(request, "project.members.choose.nobody", "Nobody")
				: trackerManager.getText(request, "tracker.view.op.unset", "Unset");
			model.addAttribute("tracker", tracker);
			model.addAttribute("field", field);
			// The millisecond suffix makes element ids differ each time the fragment is loaded, so
			// several open editors on one page do not clash.
			model.addAttribute("htmlId", StringUtils.defaultIfEmpty(request.getParameter("htmlId"), "filter") + System.currentTimeMillis());
			model.addAttribute("filterNot", not);
			model.addAttribute("filterOp", op);
			model.addAttribute("filterVal", value);
			model.addAttribute("unsetValue", "NULL");
			model.addAttribute("specialValues", Collections.singletonMap("NULL", nullValue));
			model.addAttribute("disabled", Boolean.FALSE);
			model.addAttribute("clientSideBinding", Boolean.TRUE);
			if (!(field.isUserReferenceField() || field.isChoiceField() || field.isLanguageField() || field.isCountryField()
					|| TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId()))) {
				// Text fields get the string operators (contains, startsWith and so on); the
				// options list also holds the "NULL" unset entry built from nullValue.
				model.addAttribute("operators", field.isTextField() ? STRING_OPERATORS : OPERATORS);
				model.addAttribute("options", trackerController.getChoiceOptions(request.getLocale(), resolver, tracker, null, field, "NULL", nullValue).entrySet());
			}

			// Field 85 is edited as item flags: any operators set above are removed, the
			// comma-separated value becomes the preselected flag list, and the options map goes
			// from each flag's bit (as a string) to its localized label, in the order inserted.
			if (new Integer(85).equals(field.getId())) {
				model.addAttribute("operators", null);
				model.addAttribute("flagValues", StringUtils.isNotBlank(value) ? Arrays.asList(StringUtils.split(value, ",")) : Collections.EMPTY_LIST);
				Map<String, String> flagOptions = new LinkedHashMap<String, String>();
				flagOptions.put(String.valueOf(TrackerItemDto.Flag.InProgress.bit()), trackerManager.getText(request, "issue.flag.InProgress.label", "InProgress"));
				flagOptions.put(String.valueOf(TrackerItemDto.Flag.Deleted.bit()), trackerManager.getText(request, "issue.flag.Deleted.label", "Deleted"));
				flagOptions.put(String.valueOf(TrackerItemDto.Flag.Folder.bit()), trackerManager.getText(request, "issue.flag.Folder.label", "Folder"));
				flagOptions.put(String.valueOf(TrackerItemDto.Flag.Resolved.bit()), trackerManager.getText(request, "issue.flag.Resolved.label", "Resolved"));
				flagOptions.put(String.valueOf(TrackerItemDto.Flag.Successful.bit()), trackerManager.getText(request, "issue.flag.Successful.label", "Successful"));
				flagOptions.put(String.valueOf(TrackerItemDto.Flag.Information.bit()), trackerManager.getText(request, "issue.flag.Information.label", "Information"));
				flagOptions.put(String.valueOf(TrackerItemDto.Flag.Closed.bit()), trackerManager.getText(request, "issue.flag.Closed.label", "Closed"));
				model.addAttribute("options", flagOptions);
			}
		}
		return "/bugs/tracker/includes/fieldFilter.jsp";
	}

	/**
	 * Converts one criterion submitted from the filter editor into the same map shape the editor
	 * uses for stored filters, so the client can show it. The raw value is encoded with
	 * populator.encodeValue and then decoded again for display. The result is the first entry of
	 * the populator's root block, or an empty map when the field is unknown.
	 */
	@RequestMapping(value = "/trackers/ajax/view/filter.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> showFilter(final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam("field") final int fieldId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
		TrackerLayoutLabelDto field = layout.getField(fieldId);
		Map<String, Object> filter = Collections.emptyMap();

		if (field != null) {
			ModelCriteriaPopulator populator = new ModelCriteriaPopulator(request, user, null);
			populator.addCriterion(StringUtils.trimToNull(request.getParameter("var")), field,
					Boolean.parseBoolean(request.getParameter("not")),
					StringUtils.trimToNull(request.getParameter("op")),
					populator.encodeValue(field, StringUtils.trimToNull(request.getParameter("value"))));
			filter = populator.getCriteria().get(0);
		}
		return filter;
	}

	/**
	 * Resolves the view to edit. A positive viewId loads an existing view and checks that it
	 * matches the requested type, layout and public flag. A zero or negative viewId with saveAs
	 * TRUE builds the matching predefined view. Anything else, a null viewId included, makes a
	 * blank view owned by the user. Example: viewId -2 gives a predefined view when saveAs is TRUE
	 * and a blank view when saveAs is null.
	 */
	protected TrackerViewDto getTrackerView(final UserDto user, Locale locale, final Integer trackerId,
			final Integer viewId, final Integer viewTypeId, final Integer viewLayoutId, final Boolean forcePublicView,
			final Boolean saveAs) throws AccessRightsException {
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			throw new AccessRightsException(trackerManager.getText(locale, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}",
					user != null ? user.getName() : "null",
					trackerManager.getText(locale, "tracker.label", "Tracker"),
					trackerId));
		}

		TrackerViewDto view;
		if (viewId != null && viewId.intValue() > 0) {
			view = trackerViewManager.findById(user, viewId);
			if (view == null) {
				throw new AccessRightsException(trackerManager.getText(locale, "error.access.to.entity.denied",
						"User \"{0}\" has no permission to access {1} with id = {2}",
						user != null ? user.getName() : "null",
						trackerViewManager.getText(locale, "tracker.view.label", "View"),
						viewId));
			} else {
				// Mismatches throw IllegalArgumentException, not AccessRightsException; the GET
				// page handler does not catch it.
				if (viewTypeId != null && !viewTypeId.equals(view.getViewTypeId())) {
					throw new IllegalArgumentException(trackerViewManager.getText(locale, "tracker.view.type.mismatch",
							"The type of the specified view ({0}) does not match the required type: {1}", view.getViewTypeId(), viewTypeId));
				}

				if (viewLayoutId != null && !viewLayoutId.equals(view.getLayoutId())) {
					// The required layout is looked up only to name it in the message; both layout
					// names are localized through "tracker.view.layout.<name>".
					NamedDto required = TrackerViewDto.getLayout(viewLayoutId);
					throw new IllegalArgumentException(trackerViewManager.getText(locale, "tracker.view.layout.mismatch",
							"The layout of the specified view ({0}) does not match the required layout: {1}",
							trackerViewManager.getText(locale, "tracker.view.layout." + view.getLayout().getName(), view.getLayout().getName()),
							trackerViewManager.getText(locale, "tracker.view.layout." + required.getName(), required.getName())));
				}

				if (Boolean.TRUE.equals(forcePublicView) && !view.isPublic()) {
					throw new IllegalArgumentException(trackerViewManager.getText(locale, "tracker.view.public.mismatch",
							"The requested view is private, but only public views are allowed"));
				}
			}
		} else if (viewId != null && viewId <= 0 && saveAs != null && saveAs) {
				// The predefined view gets its field layout from the view manager's field list, so
				// a save-as copy starts with the same columns the predefined view shows.
				view = TrackerViewManager.createPredefinedTrackerView(user, tracker, viewId);
				List<TrackerLayoutLabelDto> trackerViewFields = trackerViewManager.getTrackerViewFields(user, locale, tracker, view, null);
				view.setFieldLayoutFromLabels(trackerViewFields);
		} else {
			view = new TrackerViewDto();
			view.setParent(tracker);
			view.setOwner(user);
			view.setCreatedAt(new Date());
			// Defaults to a tracker view with table layout when type or layout is not given.
			view.setViewTypeId(viewTypeId != null ? viewTypeId : TrackerViewDto.TRACKER_VIEW_TYPE);
			view.setLayoutId(viewLayoutId != null ? viewLayoutId : TrackerViewDto.TABLE_LAYOUT.getId());

			// New views start public when the user may define public views; forcePublicView
			// without that right fails at once rather than quietly making a private view.
			if (trackerViewManager.canDefinePublicView(user, tracker.getId())) {
				view.setPublic(true);
			} else if (Boolean.TRUE.equals(forcePublicView)) {
				throw new AccessRightsException(trackerManager.getText(locale, "tracker.public.view.permission.denied",
						"User {0} has not permission to create public views in tracker {1}",
						user.getName(), tracker.getId()));
			}
		}
		return view;
	}

	/**
	 * Assembles everything the editor needs. The view is first serialized with the
	 * "TrackerViewEditor" profile, then comment and inherited flag are added, and a nested
	 * "viewConfiguration" map holds labels, rights, layout, display, sorting and filter settings.
	 * Layout configuration must be built before display configuration, because the display step
	 * returns the localized field names that the filtering step reuses.
	 */
	protected Map<String, Object> getViewConfiguration(final HttpServletRequest request, final UserDto user,
			final TrackerDto tracker, final TrackerViewDto view, final Boolean forcePublicView) {
		Locale locale = request.getLocale();
		TrackerLayoutDto layout = trackerViewManager.getViewLayout(user, tracker.getId(), view);
		DocumentListDecorator decorator = new DocumentListDecorator(request);
		// Prepares the decorator for this view as row 0 so getComment() below renders this view's
		// comment.
		decorator.initRow(view, 0, 0);

		Map<String, Object> result = (Map) ResponseViewHandler.prepare(view, "TrackerViewEditor", user, request,
				request.getLocale(), trackerViewManager.getMessageSource());
		result.put("comment", decorator.getComment());
		// True when the view's parent is another tracker, i.e. the view is inherited from a
		// template and cannot be deleted here.
		result.put("inherited", !IdentifiableDto.equals(tracker, view.getParent()));

		// Base AJAX URL for loading and saving this tracker's views; the client adds any further
		// parameters.
		StringBuilder viewUrl = new StringBuilder(128)
			.append(request.getContextPath())
			.append("/trackers/ajax/view.spr?");
		viewUrl.append("tracker_id").append("=").append(tracker.getId());

		Map<String, Object> viewConfiguration = new HashMap<String, Object>(24);
		viewConfiguration.put("viewUrl", viewUrl.toString());
		viewConfiguration.put("nameLabel", getText(locale, "tracker.view.name.label", "Name"));
		viewConfiguration.put("descriptionLabel", getText(locale, "tracker.view.description.label", "Description"));
		viewConfiguration.put("descriptionTooltip", getText(locale, "tracker.view.description.tooltip", "An optional description of this view/filter"));
		viewConfiguration.put("infoLabel", getText(locale, "tracker.view.info.label", "Administrative information"));
		viewConfiguration.put("infoTitle", getText(locale, "tracker.view.info.tooltip", "Additional/administrative information about this view/filter"));
		viewConfiguration.put("idLabel", getText(locale, "tracker.view.id.label", "ID"));
		viewConfiguration.put("versionLabel", getText(locale, "document.version.label", "Version"));
		viewConfiguration.put("createdByLabel", getText(locale, "document.createdBy.label", "Created by"));
		viewConfiguration.put("lastModifiedLabel", getText(locale, "document.lastModifiedBy.tooltip", "Last modified by"));
		viewConfiguration.put("commentLabel", getText(locale, "document.comment.label", "Comment"));
		viewConfiguration.put("publicLabel", getText(locale, "tracker.view.public.label", "Public"));
		viewConfiguration.put("publicTooltip", getText(locale, "tracker.view.public.tooltip", "Make this view public; usable by everybody"));
		viewConfiguration.put("publicRights", trackerViewManager.canDefinePublicView(user, tracker.getId()));
		viewConfiguration.put("forcePublic", forcePublicView != null ? forcePublicView : Boolean.FALSE);
		viewConfiguration.put("layoutLabel", getText(locale, "tracker.view.layout.label", "Layout"));
		viewConfiguration.put("layoutTooltip", getText(locale, "tracker.view.layout.tooltip", ""));
		viewConfiguration.put("layoutConfiguration", getLayoutConfiguration(request, user, tracker, view, result));

		// Fills "fields" and "orderBy" in result and the display and sort settings in
		// viewConfiguration, and returns field id to localized label for the filter step.
		Map<Integer, String> localNames = getDisplayConfiguration(request, user, tracker, view, layout, result, viewConfiguration);

		viewConfiguration.put("displayLabel", getText(locale, "tracker.view.display.label", "Display"));
		viewConfiguration.put("sortingLabel", getText(locale, "tracker.view.sorting.label", "Sorting"));
		viewConfiguration.put("filteringLabel", getText(locale, "tracker.view.filtering.label", "Filtering"));
		viewConfiguration.put("filteringTooltip", getText(locale, "tracker.view.filtering.tooltip", "The condition is a tree in \"Polish notation\": Operators like 'and', 'or' and 'not' must be the parents of their operands."));
		viewConfiguration.put("filterConfiguration", getFilteringConfiguration(request, user, tracker, view, layout, localNames, result));

		result.put("viewConfiguration", viewConfiguration);

		return result;
	}

	/**
	 * Builds the view to save from the editor's JSON. An id above 0 loads the stored view, which
	 * must exist for the user, and edits view.clone(), keeping the loaded one as orig for name and
	 * criteria comparison. Otherwise a new view is made for the user and tracker with the posted
	 * type and a creationType defaulting to SYSTEM. Columns, sorting and filters are then rebuilt
	 * from the JSON, and filter errors are only recorded in GlobalMessages.
	 */
	protected TrackerViewDto decodeViewConfiguration(final HttpServletRequest request,
			final UserDto user, final TrackerDto tracker, final JsonNode configuration) throws AccessRightsException {
		TrackerViewDto view = null;
		Integer viewId = getInt(configuration, "id");

		TrackerViewDto orig = null;
		if (viewId > 0) {
			view = trackerViewManager.findById(user, viewId);
			if (view == null) {
				throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
						"User \"{0}\" has no permission to access {1} with id = {2}",
						user != null ? user.getName() : "null",
						trackerViewManager.getText(request, "tracker.view.label", "View"),
						viewId));
			}
		}

		Date now = new Date();
		if (view != null) {
			orig = view;
			view = view.clone();
		} else {
			view = new TrackerViewDto();
			view.setOwner(user);
			view.setCreatedAt(now);
			view.setParent(tracker);
			view.setViewTypeId(getInt(configuration.get("type"), null));

			String creationType = getString(configuration.get("creationType"), null);

			if(StringUtils.isEmpty(creationType)) {
				creationType =  TrackerViewCreationType.SYSTEM.getCreationType();
			}

			view.setAttribute("creationType", creationType);
		}

		view.setLastModifiedBy(user);
		view.setLastModifiedAt(now);
		// Comment is reset on every save, so each save starts without one.
		view.setComment(null);
		view.setName(getString(configuration.get("name"), null));
		// The editor shows built-in view names translated through "tracker.view.<name>.label";
		// when the posted name equals that translation, the untranslated name is kept, so the
		// stored key still localizes for other users.
		if (orig != null && StringUtils.equals(view.getName(), trackerManager.getText(request, "tracker.view." + orig.getName() + ".label", orig.getName()))) {
			view.setName(orig.getName());
		}
		view.setDescription(getString(configuration.get("description"), null));
		view.setDescriptionFormat("");
		// The layout comes from the nested layout object's "id" and replaces the one loaded or set
		// above.
		view.setLayoutId(getInt(configuration.get("layout"), "id"));

		setFieldLayout(request, view, configuration.get("fields"));
		setOrderBy(request, view, configuration.get("orderBy"));
		// Filters are resolved against the tracker's basic layout; unknown field ids are dropped
		// and bad values are only recorded as local error messages, which setViewConfiguration
		// then turns into an exception.
		setFilters(request, user, trackerManager.getBasicLayout(tracker.getId()), view, configuration.get("filters"));
		String advanced = getString(configuration.get("advancedCriteria"), null);
		// A blank posted advanced criteria keeps the original's value, so this path cannot clear
		// advanced criteria on an existing view.
		if (StringUtils.isBlank(advanced) && orig != null && StringUtils.isNotBlank(orig.getAdvancedCriteria())) {
			advanced = orig.getAdvancedCriteria();
		}
		view.setAdvancedCriteria(advanced);

		return view;
	}

	/**
	 * Validates and persists a decoded view. Errors are collected for public without rights, a
	 * missing name, and a name already used by another view of this tracker; views inherited from
	 * templates may share a name. Any local message, including those from decoding, aborts with
	 * one IllegalArgumentException joining them by newlines. Save-as or a missing id creates a new
	 * view; otherwise the view is updated along with the escalation rules that use it.
	 */
	protected void setViewConfiguration(final HttpServletRequest request, final UserDto user,
			final TrackerDto tracker, final TrackerViewDto view, boolean publicView, boolean publicAllowed, Boolean saveAs)
					throws IllegalArgumentException {
		if (publicView && !publicAllowed) {
			GlobalMessages.getLocalMessages(request)
				.error("tracker.public.view.permission.denied", user.getName(), tracker.getId());
		}

		if (view.getName() == null) {
			GlobalMessages.getLocalMessages(request)
				.error("errors.required", trackerManager.getText(request, "tracker.view.name.label", "Name"));
		} else {
			TrackerViewDto existing = trackerViewManager.findByTrackerAndName(user, tracker.getId(), view.getName());
			if (existing != null && !IdentifiableDto.equals(existing, view) && IdentifiableDto.equals(tracker, existing.getParent())) {
				GlobalMessages.getLocalMessages(request)
					.error("tracker.view.name.duplicate.message", view.getName());
			}
		}

		// This check also sees errors recorded earlier by setFilters and validateFieldValue, since
		// they all share the request's local message list.
		if (GlobalMessages.getLocalMessages(request).isEmpty()) {
			final ActionData actionData = new ActionData<TrackerViewDto>(request);
			view.setPublic(publicView);
			// A new view gets a cleared id and is reset to belong to this tracker and user, with
			// creation time equal to the modification time just set, so a save-as copy of an
			// inherited or foreign view becomes the user's own view in this tracker.
			if ((saveAs != null && saveAs.equals(Boolean.TRUE)) || view.getId() == null) {
				view.setId(null);
				view.setParent(tracker);
				view.setOwner(user);
				view.setCreatedAt(view.getLastModifiedAt());
				trackerViewManager.create(user, view, actionData);
			} else {
				// Escalation rules whose predicate is this view are copied with ids cleared before
				// the update, so they can be stored again as new rows once the view changes.
				final List<TrackerItemEscalationRuleDto> escalationLevelsToUpdate = new ArrayList<TrackerItemEscalationRuleDto>();
				if (tracker != null) {
					Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(user, tracker);
					if ((escalationRules != null) && (escalationRules.values()!= null)) {
						for (List<TrackerItemEscalationRuleDto> trackerItemEscalationRuleDtos : escalationRules.values()) {
							for (TrackerItemEscalationRuleDto currentRule : trackerItemEscalationRuleDtos) {
								if ((currentRule.getPredicate() != null) && currentRule.getPredicate().getId().equals(view.getId())) {
									TrackerItemEscalationRuleDto rule = currentRule.clone();
									rule.setId(null);
									escalationLevelsToUpdate.add(rule);
								}
							}
						}
					}
				}
				// The update and the escalation rebuild run in one transaction, so a failing
				// rebuild does not leave the view updated alone.
				TrackerManager.getInstance().doInTransaction(new TransactionCallback<Void>() {

					@Override
					public Void doInTransaction(TransactionStatus transaction) throws Exception {
						Integer oldVersion = view.getVersion();
						trackerViewManager.update(user, view, actionData);
						// Rules are rebuilt only when the view had any and the update changed its
						// version; the old group for this tracker and view is deleted before the
						// copies are saved again.
						if (!escalationLevelsToUpdate.isEmpty() && !(oldVersion.equals(view.getVersion()))) {
							trackerItemEscalationManager.deleteGroup(user, tracker.getId(), view.getId());
							trackerItemEscalationManager.updateGroup(request, user, tracker, view, escalationLevelsToUpdate);
						}
						return null;
					}
				});
			}
		} else {
			throw new IllegalArgumentException(StringUtils.join(GlobalMessages.getLocalMessages(request).getInfoMessages().getErrors(), "\n"));
		}
	}

	/**
	 * Builds the layout part of the editor configuration. Only a view without an id gets a list of
	 * layouts to choose from, filtered to exclude the cardboard layout, so stored views keep their
	 * layout. The view's own layout, relabelled in the user's locale, goes into result as
	 * "layout". The config also carries three display tab labels.
	 */
	protected Map<String, Object> getLayoutConfiguration(final HttpServletRequest request,
		final UserDto user, final TrackerDto tracker, final TrackerViewDto view, final Map<String, Object> result) {
		Locale locale = request.getLocale();
		NamedDto layout = view.getLayout();
		List<NamedDto> layouts = Collections.emptyList();
		if (view.getId() == null) {
			List<NamedDto> viewLayouts = trackerViewManager.getViewLayouts(user, tracker.getId(), view.getViewTypeId());
			layouts = new ArrayList<NamedDto>(viewLayouts.size());
			for (NamedDto viewLayout : viewLayouts) {
				if (!viewLayout.equals(TrackerViewDto.CARDBOARD_LAYOUT)) {
					layouts.add(new ReadOnlyNamedDto(viewLayout.getId(), getText(locale, "tracker.view.layout." + viewLayout.getName() + ".label", viewLayout.getName())));
				}
			}
		}

		layout = new ReadOnlyNamedDto(layout.getId(), getText(locale, "tracker.view.layout." + layout.getName() + ".label", layout.getName()));
		String[] displays = new String[] {
			getText(locale, "tracker.view.columns.label", "Columns"),
			getText(locale, "tracker.view.fields.label", "Fields"),
			getText(locale, "tracker.view.charts.label", "Charts")
		};

		result.put("layout", layout);

		Map<String, Object> config = new HashMap<String, Object>(4);
		config.put("layouts", layouts);
		config.put("displays", displays);
		return config;
	}

	/**
	 * Sorts the tracker's fields into displayed and available columns and builds the display and
	 * sort settings. Fields with id 3 or that TrackerController.isListable accepts are offered;
	 * getListable() FALSE puts them in available, else in displayed. The returned map holds the
	 * localized label of every field, offered or not. A stored field layout on the view replaces
	 * the listable-based split.
	 */
	protected Map<Integer, String> getDisplayConfiguration(final HttpServletRequest request,
		final UserDto user, final TrackerDto tracker, final TrackerViewDto view, final TrackerLayoutDto layout,
		final Map<String, Object> result, final Map<String, Object> config) {
		Locale locale = request.getLocale();
		final Collator collator = Collator.getInstance(locale);
		final List<TrackerLayoutLabelDto> fields = layout.getFields();
		final List<LabelValueBean> allFields = new ArrayList<LabelValueBean>(fields.size());
		final List<LabelValueBean> displayed = new ArrayList<LabelValueBean>(fields.size());
		final List<LabelValueBean> available = new ArrayList<LabelValueBean>(fields.size());
		Map<Integer, String> localNames = new HashMap<Integer, String>(fields.size());
		for (TrackerLayoutLabelDto field : fields) {
			String label = trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabel());
			if (field.getId().intValue() == 3 || TrackerController.isListable(field)) {
				LabelValueBean fldBean = new LabelValueBean(label, field.getId().toString());
				fldBean.setTitle(field.getDescription());
				allFields.add(fldBean);

				if (Boolean.FALSE.equals(field.getListable())) {
					available.add(fldBean);
				} else {
					displayed.add(fldBean);
				}
			}
			localNames.put(field.getId(), label);
		}

		Comparator<LabelValueBean> sorter = new Comparator<LabelValueBean>() {

			@Override
			public int compare(LabelValueBean o1, LabelValueBean o2) {
				return collator.compare(o1.getLabel(), o2.getLabel());
			}
		};
		// Both lists are ordered by the locale's collator; displayed keeps layout order, since
		// column order matters.
		Collections.sort(allFields, sorter);
		Collections.sort(available, sorter);

		// Copied before reference statistics are appended below, so those extra columns can be
		// displayed but are never offered for sorting.
		List<LabelValueBean> sortableBy = new ArrayList<LabelValueBean>(allFields);
		if (TrackerViewDto.TRACKER_VIEW_TYPE.equals(view.getViewTypeId())) {
			Map<String, Map<Integer, List<Integer>>> references = trackerLayoutDao.findReferencingFields(tracker.getId());
			if (references != null && references.size() > 0) {
				List<String> referenceTypes = new ArrayList<String>(references.keySet());
				// With several reference types a "Total" entry is put first and the rest sorted,
				// e.g. keys {"b","a"} give ["Total","a","b"]; a single type gets no total.
				if (referenceTypes.size() > 1) {
					Collections.sort(referenceTypes);
					referenceTypes.add(0, "Total");
				}
				for (String referenceType : referenceTypes) {
					LabelValueBean fldBean = new LabelValueBean(trackerViewManager.getReferringIssueStatisticsFieldLabel(request.getLocale(), referenceType), referenceType);
					allFields.add(fldBean);
					available.add(fldBean);
				}
			}
		}
		// When the view has a stored field layout, this replaces the listable-based split above
		// with the stored order.
		separateSelectedColumns(view.getFieldLayout(), allFields, displayed, available);

		result.put("fields", displayed);
		// getOrderBy removes used sort fields from sortableBy, which then goes into orderByConfig
		// below, so the "more" list offers only fields not yet sorted on.
		result.put("orderBy", getOrderBy(view.getSorting(), sortableBy));

		Map<String, Object> displayConfig = new HashMap<String, Object>(8);
		displayConfig.put("editable", Boolean.TRUE);
		displayConfig.put("fields", available);
		displayConfig.put("defaultLabel", getText(locale, "tracker.view.fields.default", "Default"));
		displayConfig.put("moreLabel", getText(locale, "tracker.view.fields.more", "More..."));
		displayConfig.put("hideLabel", getText(locale, "tracker.view.fields.hide", "Hide"));
		displayConfig.put("hideAllLabel", getText(locale, "tracker.view.fields.hideAll", "Hide all"));
		config.put("displayConfiguration", displayConfig);

		Map<String, Object> orderByConfig = new HashMap<String, Object>(8);
		orderByConfig.put("editable", Boolean.TRUE);
		orderByConfig.put("sortableBy", sortableBy);
		orderByConfig.put("defaultLabel", getText(locale, "tracker.view.sorting.default", "Default"));
		orderByConfig.put("moreLabel", getText(locale, "tracker.view.sorting.more", "More..."));
		orderByConfig.put("removeLabel", getText(locale, "tracker.view.sorting.remove", "Remove"));
		config.put("orderByConfiguration", orderByConfig);

		return localNames;
	}

	/**
	 * Moves the fields listed in the comma separated layout into the selected columns, in layout order;
	 * all other fields remain in the non-selected columns.
	 *
	 * @param layout
	 * @param fields
	 * @param selectedColumns
	 * @param nonSelectedColumns
	 */
	private void separateSelectedColumns(String layout, List<LabelValueBean> fields, List<LabelValueBean> selectedColumns,
			List<LabelValueBean> nonSelectedColumns) {
		// Does nothing when the layout is null or there are no fields, leaving the caller's
		// default split. Otherwise ids are taken in layout order and blank, unknown or repeated
		// ids are skipped because a matched field leaves the non-selected list; e.g. layout "5,
		// 2,99" over fields 2, 5 and 8 gives selected [5,2] and non-selected [8].
		if (fields != null && fields.size() > 0 && layout != null) {
			selectedColumns.clear();
			nonSelectedColumns.clear();
			nonSelectedColumns.addAll(fields);
			StringTokenizer parser = new StringTokenizer(layout, ",");
			while (parser.hasMoreTokens()) {
				String selectedFieldId = StringUtils.trimToNull(parser.nextToken());
				if (selectedFieldId != null) {
					Iterator<LabelValueBean> it = nonSelectedColumns.iterator();
					while (it.hasNext()) {
						LabelValueBean field = it.next();
						if (field.getValue().equals(selectedFieldId)) {
							selectedColumns.add(field);
							it.remove();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Turns the posted column list into the comma-separated field layout; e.g.
	 * [{"value":"3"},{"value":"7"}] becomes "3,7". A missing or non-array node leaves the current
	 * layout, an empty array clears it to null, and entries without a value are skipped.
	 */
	private void setFieldLayout(final HttpServletRequest request, final TrackerViewDto view, final JsonNode fields) {
		if (fields != null && fields.isArray()) {
			if (fields.size() > 0) {
				StringBuilder buf = new StringBuilder(fields.size() * 12);
				Iterator<JsonNode> it = fields.iterator();
				while (it.hasNext()) {
					String field = null;
					JsonNode sort = it.next();
					if (sort != null && (field = getString(sort.get("value"), null)) != null) {
						if (buf.length() > 0) {
							buf.append(",");
						}
						buf.append(field);
					}
				}
				view.setFieldLayout(buf.toString());
			} else {
				view.setFieldLayout(null);
			}
		}
	}

	/**
	 * Parses stored sorting such as "3-A;7-D" into maps with value, label, title and a descending
	 * flag, in stored order. Tokens without exactly two parts, such as a value holding '-', or
	 * naming fields not in sortableFields are dropped. A matched field is removed from
	 * sortableFields, so each field appears at most once and the caller's list shrinks to the
	 * unused fields. Example: "3-A;7-D" gives 3 ascending and 7 descending.
	 */
	private List<Map<String, Object>> getOrderBy(String sorting, final List<LabelValueBean> sortableFields) {
		List<Map<String, Object>> result = Collections.emptyList();
		if (sortableFields != null && sortableFields.size() > 0 && StringUtils.isNotBlank(sorting)) {
			String[] orderBy = sorting.split(";");
			if (orderBy != null && orderBy.length > 0) {
				result = new ArrayList<Map<String, Object>>(orderBy.length);

				tokens: for (String sort : orderBy) {
					sort = StringUtils.trimToNull(sort);
					if (sort != null) {
						String[] parts = sort.split("-");
						if (parts.length == 2) {
							Iterator<LabelValueBean> it = sortableFields.iterator();
							while (it.hasNext()) {
								LabelValueBean field = it.next();
								if (field.getValue().equals(parts[0])) {
									Map<String, Object> sortField = new HashMap<String, Object>(4);
									sortField.put("value", field.getValue());
									sortField.put("label", field.getLabel());
									sortField.put("title", field.getTitle());
									sortField.put("descending", "D".equals(parts[1]));
									result.add(sortField);
									it.remove();
									continue tokens/* next token */;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Inverse of getOrderBy: [{"value":"3"},{"value":"7","descending":true}] becomes "3-A;7-D". A
	 * missing or non-array node leaves sorting unchanged and an empty array clears it to null.
	 */
	private void setOrderBy(final HttpServletRequest request, final TrackerViewDto view, final JsonNode orderBy) {
		if (orderBy != null && orderBy.isArray()) {
			if (orderBy.size() > 0) {
				StringBuilder buf = new StringBuilder(orderBy.size() * 12);
				Iterator<JsonNode> it = orderBy.iterator();
				while (it.hasNext()) {
					String field = null;
					JsonNode sort = it.next();
					if (sort != null && (field = getString(sort.get("value"), null)) != null) {
						boolean descendig = getBoolean(sort.get("descending"), null);
						if (buf.length() > 0) {
							buf.append(";");
						}
						buf.append(field).append("-").append(descendig ? "D" : "A");
					}
				}
				view.setSorting(buf.toString());
			} else {
				view.setSorting(null);
			}
		}
	}

	/**
	 * Builds the filter part of the editor. Reference-type views get no field filters or reference
	 * types, only the fixed option lists. Other views get reference types over all special tracker
	 * filters, their stored criteria parsed into editable maps, and a name-sorted list of
	 * filterable fields that reuses localNames where present. The parsed filters go into result as
	 * "filters" and the returned config holds options and labels.
	 */
	protected Map<String, Object> getFilteringConfiguration(final HttpServletRequest request,
		final UserDto user, final TrackerDto tracker, final TrackerViewDto view, final TrackerLayoutDto layout,
		Map<Integer, String> localNames, final Map<String, Object> result) {
		Locale locale = request.getLocale();

		StringBuilder filterUrl = new StringBuilder(64)
			.append(request.getContextPath())
			.append("/trackers/ajax/view/filter.spr?");
		filterUrl.append("tracker_id").append("=").append(tracker.getId());

		List<Map<String, Object>> filters = Collections.emptyList();
		List<DescribeableDto> filterFields = Collections.emptyList();
		Map<LabelValueBean, Set<TrackerDto>> referenceTypes = Collections.emptyMap();
		if (view == null || !TrackerViewDto.REFERENCE_VIEW_TYPE.equals(view.getViewTypeId())) {
			List<TrackerLayoutLabelDto> fields = layout.getFields();
			// The reference types drive both the "referenceTypes" options and the matching of
			// stored reference criteria in ModelCriteriaPopulator, so the same map is handed to
			// getFilters.
			referenceTypes = trackerManager.getReferenceTypes(user, locale, tracker.getId(), true, EnumSet.allOf(TrackerManager.SpecialTrackerFilter.class), null);
			filterFields = new ArrayList<DescribeableDto>(fields.size());
			filters = getFilters(request, user, layout, view, referenceTypes);

			for (TrackerLayoutLabelDto field : fields) {
				if (field.isChoiceField() || field.isLanguageField() || field.isCountryField() || isFilterField(field.getId())) {
					String localName = (localNames != null) ? localNames.get(field.getId()) : null;
					filterFields.add(new DescribeableDto(field.getId(),
						localName != null ? localName : trackerManager.getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()),
						field.getDescription(), ""));
				}
			}
			if (filterFields.size() > 1) {
				Collections.sort(filterFields, new NamedDto.NameComparator(locale, false));
			}
		}

		// Flag and filter options for reference criteria are localized through
		// "issue.flags.<name>.label" and "issue.filter.<name>.label"; their ids are what getFilter
		// writes into the stored value.
		List<NamedDto> referenceFlags = new ArrayList<NamedDto>(TrackerItemFlagsOption.LIST.size());
		for (TrackerItemFlagsOption flagsOption : TrackerItemFlagsOption.LIST) {
			referenceFlags.add(new ReadOnlyNamedDto(flagsOption.getId(), getText(locale, "issue.flags." + flagsOption.getName() + ".label", flagsOption.getName())));
		}

		List<NamedDto> referenceFilters = new ArrayList<NamedDto>(TrackerItemDetailsController.FILTER_LIST.size());
		for (NamedDto filter : TrackerItemDetailsController.FILTER_LIST) {
			referenceFilters.add(new ReadOnlyNamedDto(filter.getId(), getText(locale, "issue.filter." + filter.getName() + ".label", filter.getName())));
		}

		List<NamedDto> otherFilters = new ArrayList<NamedDto>(TrackerItemDetailsController.FILTER_LIST.size());
		// Field 85 is offered under "Other" as field options, the same flag filter that
		// showFilterEditor and getFlagsCriterion handle.
		otherFilters.add(new NamedDto(Integer.valueOf(85), getText(locale, "tracker.view.field.options", "Field Options")));

		result.put("filters", filters);

		Map<String, Object> config = new HashMap<String, Object>(32);
		config.put("editable", Boolean.TRUE);
		config.put("filterUrl", filterUrl.toString());
		config.put("filterFields", filterFields);
		// Only the keys go to the client; the tracker sets mapped to each reference type stay on
		// the server.
		config.put("referenceTypes", new ArrayList<LabelValueBean>(referenceTypes.keySet()));
		config.put("referenceFlags", referenceFlags);
		config.put("otherFilters", otherFilters);
		config.put("referenceFilters", referenceFilters);
		config.put("editLabel", getText(locale, "tracker.view.filtering.edit", "Edit"));
		config.put("editTooltip", getText(locale, "tracker.view.filtering.dblclick.hint", "Double click to edit the condition"));
		config.put("noneLabel", getText(locale, "tracker.view.filtering.none", "None"));
		config.put("moreLabel", getText(locale, "tracker.view.filtering.more", "More..."));
		config.put("blocksLabel", getText(locale, "tracker.view.filtering.grouping", "Grouping"));
		config.put("notLabel", getText(locale, "logical.not.label", "not"));
		config.put("andLabel", getText(locale, "logical.and.label", "and"));
		config.put("orLabel", getText(locale, "logical.or.label", "or"));
		config.put("fieldsLabel", getText(locale, "tracker.view.filtering.fields", "Fields"));
		config.put("changedLabel", getText(locale, "tracker.field.update.changed.label", "changed"));
		config.put("changedTitle", getText(locale, "tracker.field.update.changed.tooltip", "Criteria, that yields true if the field value has changed"));
		config.put("beforeLabel", getText(locale, "tracker.field.update.before.label", "was"));
		config.put("beforeTitle", getText(locale, "tracker.field.update.before.tooltip", "Criteria for the old field value before the update"));
		config.put("afterLabel", getText(locale, "tracker.field.update.after.label", "is"));
		config.put("afterTitle", getText(locale, "tracker.field.update.after.tooltip", "Criteria for the new field value after the update"));
		config.put("hasRefsLabel", getText(locale, "tracker.view.has.references.label", "Has"));
		config.put("hasNoRefsLabel", getText(locale, "tracker.view.no.references.label", "Has no"));
		config.put("referencesLabel", getText(locale, "tracker.view.filtering.references", "References"));
		config.put("otherLabel", getText(locale, "tracker.choice.Other.label", "Other"));
		config.put("withStatusLabel", getText(locale, "issue.references.status.label", "with status"));
		config.put("andDueLabel", getText(locale, "issue.references.filter.label", "and due"));
		config.put("submitText", getText(locale, "button.ok", "OK"));
		config.put("cancelText", getText(locale, "button.cancel", "Cancel"));
		config.put("removeLabel", getText(locale, "tracker.view.filtering.remove", "Remove"));
		config.put("removeConfirm", getText(locale, "tracker.view.filtering.remove.confirm", "Do you really want to remove this condition?"));

		return config;
	}

	/**
	 * Parses the view's stored raw criteria with the populator as callback target and returns the
	 * root block's criteria, nested blocks included; a null view or blank criteria gives an empty
	 * list.
	 */
	protected List<Map<String, Object>> getFilters(final HttpServletRequest request, final UserDto user,
			TrackerLayoutDto trackerLayout, final TrackerViewDto view, Map<LabelValueBean, Set<TrackerDto>> referenceTypes) {
		List<Map<String, Object>> result = Collections.emptyList();
		if (view != null && StringUtils.isNotBlank(view.getRawCriteria())) {
			ModelCriteriaPopulator populator = new ModelCriteriaPopulator(request, user, referenceTypes);
			TrackerItemFilterExpression.parse(trackerLayout, view.getRawCriteria(), populator);
			result = populator.getCriteria();
		}
		return result;
	}

	/**
	 * Rebuilds the raw criteria from the posted filter tree: each top-level entry goes into a root
	 * expression whose text is stored. A missing or non-array node leaves the criteria unchanged
	 * and an empty array clears them to null.
	 */
	protected void setFilters(final HttpServletRequest request,
			final UserDto user, final TrackerLayoutDto tracker, final TrackerViewDto view, final JsonNode filters) {
		if (filters != null && filters.isArray()) {
			if (filters.size() > 0) {
				FormParseHandlerSupport encoder = new FormParseHandlerSupport(user, request.getLocale());
				TrackerItemFilterExpression builder = new TrackerItemFilterExpression();
				Iterator<JsonNode> it = filters.iterator();
				while (it.hasNext()) {
					addFilter(request, user, tracker, it.next(), encoder, builder);
				}
				view.setRawCriteria(builder.toString());
			} else {
				view.setRawCriteria(null);
			}
		}
	}

	/**
	 * Handles one node of the posted filter tree. A node with "block" becomes a nested expression
	 * using that logical operator and filled recursively; blocks with no operator or no children
	 * are dropped silently. A node with "field" becomes one condition. Other nodes are ignored.
	 */
	protected void addFilter(final HttpServletRequest request, final UserDto user, final TrackerLayoutDto tracker,
			final JsonNode filter, final FormParseHandlerSupport encoder, final TrackerItemFilterExpression builder) {
		if (filter != null) {
			if (filter.has("block")) {
				String logicOp = StringUtils.trimToNull(filter.get("block").asText());
				JsonNode filters = filter.get("filters");
				if (logicOp == null || filters == null || !filters.isArray() || filters.size() == 0) {
					return;
				}

				TrackerItemFilterExpression nested = new TrackerItemFilterExpression(logicOp);
				Iterator<JsonNode> it = filters.iterator();
				while (it.hasNext()) {
					addFilter(request, user, tracker, it.next(), encoder, nested);
				}
				builder.add(nested);
			} else if (filter.has("field")) {
				int fieldId = getInt(filter.get("field"), "id");
				// Field 86 (marked REFERENCES) is not part of the tracker layout, so a bare label
				// with that id is made for it; any other id not in the layout is dropped.
				TrackerLayoutLabelDto field = (fieldId == 86) /*REFERENCES*/
						? new TrackerLayoutLabelDto(fieldId)
						: tracker.getField(fieldId);
				if (field != null) {
					builder.add(getFilter(request, user, tracker, field, filter, encoder));
				}
			}
		}
	}

	/**
	 * Turns one posted condition into an expression. For field 86 the posted "refField|typeList"
	 * type plus the flags and filter ids become one "|"-separated value. Choice, language, country
	 * and parent fields keep the posted value unencoded. Other fields need an operator: 'u' clears
	 * the value, 'i' encodes a comma list, and other operators validate and encode one value.
	 * Missing operators or values are recorded as errors.
	 */
	protected TrackerItemFieldValueExpression getFilter(final HttpServletRequest request,
			final UserDto user, final TrackerLayoutDto tracker, final TrackerLayoutLabelDto field,
			final JsonNode filter, final FormParseHandlerSupport encoder) {
		TrackerItemFieldValueExpression result = null;
		if (field != null && field.getId() != null && filter != null && filter.isObject()) {
			boolean not = getBoolean(filter.get("not"), null);
			if (field.getId().intValue() == 86 /*REFERENCES*/) {
				String type = getString(filter.get("type"), "value");

				final char TYPE_SEPARATOR = '|';
				int sepIdx = -1;

				// Without a separator in the type, no reference expression is built and null is
				// returned, so addFilter adds nothing to the builder.
				if (StringUtils.isNotBlank(type) && (sepIdx = type.indexOf(TYPE_SEPARATOR)) != -1) {
					String refField = type.substring(0, sepIdx).trim();
					String typeList = type.substring(sepIdx + 1).trim();

					int flagsId = getInt(filter.get("flags"), "id");
					int filterId = getInt(filter.get("filter"), "id");
					if (!StringUtils.isNumeric(refField)) {
						// A non-numeric reference field is qualified with the tracker id; e.g.
						// refField "X", typeList "Y", flags 2, filter 0 in tracker 12 becomes
						// "#12#X|Y|2|0".
						refField = "#" + tracker.getTracker().getId() + "#" + StringUtils.defaultString(refField);
					}
					String value = StringUtils.defaultString(refField)
							+ TYPE_SEPARATOR + StringUtils.defaultIfEmpty(typeList, " ")
							+ TYPE_SEPARATOR + flagsId
							+ TYPE_SEPARATOR + filterId;
					result = new TrackerItemFieldValueExpression(null, field, not, null, value);
				}
			} else {
				String var = getString(filter.get("var"), null);
				String op = getString(filter.get("op"), "value");
				String value = getString(filter.get("value"), null);
				if (field.isChoiceField() || field.isLanguageField() || field.isCountryField() || TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId())) {
					result = new TrackerItemFieldValueExpression(var, field, not, op, value);
				} else if (op != null) {
					if (op.charAt(0) == 'u') {
						value = "";
					} else if (StringUtils.isNotBlank(value)) {
						if (op.charAt(0) == 'i') {
							value = encodeCSV(request, user, field, encoder, op, value);
						} else {
							value = encoder.encodeValue(field, validateFieldValue(request, user, field, op, value));
						}
					} else if (op.charAt(0) != 'd') {
						GlobalMessages.getLocalMessages(request)
							.error("tracker.view.advanced.value.missing", trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR()));
					}
					result = new TrackerItemFieldValueExpression(var, field, not, op, value);
				} else {
					GlobalMessages.getLocalMessages(request)
						.error("tracker.view.advanced.op.missing", trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR()));
				}
			}
		}
		return result;
	}

	/**
	 * Splits a comma list, trims each entry, skips blank entries and those whose encoding is null,
	 * validates and encodes the rest one by one, and joins them with ','; e.g. " 1, ,2" yields two
	 * encoded values. A null input gives "". Validation errors are recorded per value but do not
	 * stop encoding.
	 */
	protected String encodeCSV(HttpServletRequest request, UserDto user, TrackerLayoutLabelDto field, FormParseHandlerSupport encoder, String op, String csv) {
		String result = "";
		if (csv != null) {
			List<String> values = new ArrayList<String>();
			StringTokenizer parser = new StringTokenizer(csv, ",");
			while (parser.hasMoreTokens()) {
				String value = StringUtils.trimToNull(parser.nextToken());
				if (value != null && (value = encoder.encodeValue(field, validateFieldValue(request, user, field, op, value))) != null) {
					values.add(value);
				}
			}
			if (values.size() == 1) {
				result = values.get(0);
			} else {
				result = StringUtils.join(values, ',');
			}
		}
		return result;
	}

	/**
	 * Checks a filter value by field input type and only records errors; the value is always
	 * returned unchanged. The input types reported as not.integer, not.decimal, not.date and
	 * not.duration are parsed with the matching parser; a date may also be a DateChoice
	 * definition. Any other type rejects quotes and then builds the condition into a trial query
	 * that is executed, so a value the query layer cannot handle is reported.
	 */
	protected String validateFieldValue(HttpServletRequest request, UserDto user,TrackerLayoutLabelDto field, String op, String value) {
		if (value != null) {
			switch (field.getInputType()) {
			case 1:
				try {
					Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					GlobalMessages.getLocalMessages(request)
						.error("tracker.view.advanced.value.not.integer", trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR()));
				}
				break;

			case 2:
				try {
					NumberFormat.getInstance(request.getLocale()).parse(value);
				} catch (Throwable ex) {
					GlobalMessages.getLocalMessages(request)
						.error("tracker.view.advanced.value.not.decimal", trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR()));
				}
				break;

			case 3:
				DateChoice choice = DateChoice.findDefinition(value);
				if (choice == null && FancyDate.getInstance(value, user, request.getLocale()) == null) {
					GlobalMessages.getLocalMessages(request)
						.error("tracker.view.advanced.value.not.date", trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR()));
				}
				break;

			case 11:
				try {
					new DurationFormat(request.getLocale()).parse(value);
				} catch (Throwable ex) {
					GlobalMessages.getLocalMessages(request)
						.error("tracker.view.advanced.value.not.duration", trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR()));
				}
				break;

			default:
				if (value.contains("'") || value.contains("\"")) {
					GlobalMessages.getLocalMessages(request)
						.error("tracker.view.advanced.value.illegal", trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR() ));
					break;
				}

				try {
					Criteria test = new Criteria();
					// The trial query is narrowed to the item id 0 before the condition is added;
					// only whether it throws matters, not its rows.
					test.add(Restrictions.eq("TASK.id", Integer.valueOf(0)));
					new TrackerItemFilterExpression.CriteriaParseHandler(user, test).addCondition(field, false, op, value);
					trackerItemDao.findByCriteria(user, test);
				} catch (Throwable ex) {
					GlobalMessages.getLocalMessages(request)
						.error("tracker.view.advanced.value.illegal", trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR() ));
				}
				break;
			}
		}

		return value;
	}

	/**
	 * Adjusts the editor configuration for save-as. Without public rights the copy is forced
	 * private. The name gets a number suffix: "Bugs-3" becomes "Bugs-4", "Bugs- 3" also becomes
	 * "Bugs-4" after trimming, "Bugs" becomes "Bugs-2", and "Open-items", whose suffix is not a
	 * number, becomes "Open-items-2" because count stays 1 and the whole name is kept.
	 */
	private void updateNameAndPublicIfSaveAs(Map<String, Object> configuration, Boolean saveAs) {
		if (saveAs != null && saveAs) {
			Boolean publicRights = (configuration.get("publicRights") != null) ? (Boolean) configuration.get("publicRights") : Boolean.FALSE;
			if (publicRights.equals(Boolean.FALSE)) {
				configuration.put("public", Boolean.FALSE);
			}
			String name =  (String) configuration.get("name");
			if (!StringUtils.isEmpty(name)) {
				int indexOfLastSeparator = name.lastIndexOf("-");
				if (indexOfLastSeparator != -1) {
					String numberCandidate = name.substring(indexOfLastSeparator+1);
					int count = 1;
					try {
						count = Integer.parseInt(numberCandidate.trim());
						name = name.substring(0, indexOfLastSeparator);
					} catch (NumberFormatException ex) {
					}
					name += "-" + (++count);
				} else {
					name += "-2";
				}
				configuration.put("name", name);
			}
		}
	}

	/**
	 * Gives AbstractJsonController this controller's logger.
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Receives callbacks from TrackerItemFilterExpression.parse (pushNested, add, popNested) and
	 * builds criteria as nested maps for the editor JSON, keeping open blocks on a stack. It also
	 * extends FormParseHandlerSupport to encode and decode field values. Reference criteria are
	 * recognised only when referenceTypes is not null, which is not the case in showFilter.
	 */
	public class ModelCriteriaPopulator extends FormParseHandlerSupport implements TrackerItemFilterExpression.ParseHandler {

		private Map<LabelValueBean, Set<TrackerDto>> referenceTypes;
		private TrackerSimpleLayoutDecorator decorator;
		/**
		 * The top holds the block currently being filled; the root AND block pushed in the
		 * constructor stays at the bottom and holds the final result.
		 */
		private LinkedList<TrackerItemFilterExpression.Block<List<Map<String, Object>>>> stack = new LinkedList<TrackerItemFilterExpression.Block<List<Map<String, Object>>>>();

		public ModelCriteriaPopulator(HttpServletRequest request, UserDto user, Map<LabelValueBean, Set<TrackerDto>> referenceTypes) {
			super(user, request.getLocale());
			this.referenceTypes = referenceTypes;
			this.decorator = new TrackerSimpleLayoutDecorator(request);

			// Top-level conditions join with AND unless they come inside an explicit nested block.
			stack.push(new TrackerItemFilterExpression.Block<List<Map<String, Object>>>("AND", new ArrayList<Map<String, Object>>()));
		}

		/**
		 * Opens a block for the logical operator; following conditions go into it until the
		 * matching popNested.
		 */
		@Override
		public void pushNested(String logicalOp) {
			stack.push(new TrackerItemFilterExpression.Block<List<Map<String, Object>>>(logicalOp, new ArrayList<Map<String, Object>>()));
		}

		/**
		 * Closes the current block; an empty block is discarded, otherwise it is added to the
		 * parent as {"block": op, "filters": list}, so the client gets the same tree shape that
		 * addFilter reads back.
		 */
		@Override
		public void popNested() {
			TrackerItemFilterExpression.Block<List<Map<String, Object>>> nestedBlock = stack.pop();
			if (nestedBlock != null && nestedBlock.getCriteria().size() > 0) {
				Map<String, Object> nestedFilters = new HashMap<String, Object>(4);
				nestedFilters.put("block", nestedBlock.getLogicalOp());
				nestedFilters.put("filters", nestedBlock.getCriteria());
				getCriteria().add(nestedFilters);
			}
		}

		/**
		 * Returns the list of the block on top of the stack; once the root has been popped the
		 * stack is empty and this throws IllegalStateException.
		 */
		public List<Map<String, Object>> getCriteria() {
			TrackerItemFilterExpression.Block<List<Map<String, Object>>> block = stack.peek();
			if (block == null) {
				throw new IllegalStateException("popNested() called on root");
			}
			return block.getCriteria();
		}

		/**
		 * Parser callback for one condition; null or empty criterion maps, e.g. unmatched
		 * reference types, are left out.
		 */
		@Override
		public void add(TrackerItemFieldValueExpression expression) {
			Map<String, Object> criterion = getCriterion(expression);
			if (criterion != null && criterion.size() > 0) {
				getCriteria().add(criterion);
			}
		}

		/**
		 * Same as add but from separate parts, used by showFilter for a single condition outside
		 * parsing.
		 */
		public void addCriterion(String variable, TrackerLayoutLabelDto field, boolean isNot, String operator, String value) {
			Map<String, Object> criterion = getCriterion(variable, field, isNot, operator, value);
			if (criterion != null && criterion.size() > 0) {
				getCriteria().add(criterion);
			}
		}

		protected Map<String, Object> getCriterion(TrackerItemFieldValueExpression expression) {
			return (expression != null)
				? getCriterion(expression.getVariable(), expression.getField(), expression.isNot(),
						expression.getOperator(), expression.getValue())
				: null;
		}

		/**
		 * Picks the map format by field kind: field 86 as a reference criterion, reference,
		 * language and country fields as choice criteria, choice fields as choice criteria with
		 * ':' separators turned into ',' (e.g. "1:2" becomes "1,2"), field 85 as flags, and all
		 * other fields as decoded text. Returns null for a null field or field id.
		 */
		protected Map<String, Object> getCriterion(final String variable, final TrackerLayoutLabelDto field,
				final boolean isNot, String operator, String value) {
			Map<String, Object> result = null;

			if (field != null && field.getId() != null) {
				if (field.getId().intValue() == 86 /*REFERENCES*/) {
					result = getReferencesCriterion(field, isNot, operator, value);
				} else if (TrackerItemFieldHandler.fieldIsReference(field) || field.isLanguageField() || field.isCountryField()) {
					result = getChoiceCriterion(variable, field, isNot, operator, value);
				} else if (field.isChoiceField()) {
					result = getChoiceCriterion(variable, field, isNot, operator, (value != null) ? value.replace(':', ',') : null);
				} else if (new Integer(85).equals(field.getId())) {
					result = getFlagsCriterion(variable, field, isNot, operator, value);
				} else {
					String rendered = value;
					if (StringUtils.isNotBlank(value)) {
						// For an 'in' operator each comma token is decoded separately and joined
						// with ", "; e.g. two encoded values produce "a, b". Other operators
						// decode the whole value at once.
						if (operator.charAt(0) == 'i') {
							StringBuilder decoded = new StringBuilder(value.length() + 8);
							StringTokenizer parser = new StringTokenizer(value, ",");
							while (parser.hasMoreTokens()) {
								decoded.append(decodeValue(field, parser.nextToken().trim()));
								if (parser.hasMoreTokens()) {
									decoded.append(", ");
								}
							}
							rendered = decoded.toString();
						} else {
							rendered = decodeValue(field, value);
						}
					}

					// Boolean fields and input type 3, the date type in validateFieldValue, keep
					// the encoded value in "value" so it round-trips unchanged; all others replace
					// it with the decoded text, while "rendered" always holds the decoded form.
					if (!field.isBooleanField() && field.getInputType() != 3) {
						value = rendered;
					}

					result = new HashMap<String, Object>(8);
					result.put("var", variable);
					result.put("field", renderField(field));
					result.put("not", isNot);
					result.put("op", renderOperator(field, operator));
					result.put("value", StringUtils.defaultString(value));
					result.put("rendered", StringUtils.defaultString(rendered));
				}
			}
			return result;
		}

		/**
		 * Reads a stored reference value "refField|typeList|flagsId|filterId". It needs exactly
		 * four parts and a reference type map. A "#trackerId#" prefix is removed, and
		 * "refField|typeList" must equal the value of one known reference type, otherwise the
		 * result is null. Example: "#12#X| |2|0" gives refField "X", typeList null and lookup key
		 * "X|". Unparseable flag or filter ids become 0.
		 */
		protected Map<String, Object> getReferencesCriterion(final TrackerLayoutLabelDto field, final boolean isNot, String operator, String value) {
			Map<String, Object> result = null;
			if (value != null && value.contains("|") && referenceTypes != null) {
				String[] parts = value.split("\\|");
				if (parts != null && parts.length == 4) {
					String refField = StringUtils.trimToNull(parts[0]);
					String typeList = StringUtils.trimToNull(parts[1]);
					Integer flagsId = NumberUtils.toInt(StringUtils.trimToNull(parts[2]), 0);
					Integer filterId = NumberUtils.toInt(StringUtils.trimToNull(parts[3]), 0);

					int sepIdx = -1;
					if (refField != null && refField.startsWith("#") && (sepIdx = refField.indexOf('#', 1)) > 1) {
						refField = refField.substring(sepIdx + 1);
					}

					String refType = StringUtils.defaultString(refField) + "|" + StringUtils.defaultString(typeList);
					for (LabelValueBean referenceType : referenceTypes.keySet()) {
						if (referenceType.getValue().equals(refType)) {
							result = new HashMap<String, Object>(8);
							result.put("field", renderField(field));
							result.put("not", isNot);
							result.put("op", null);
							result.put("type", referenceType);
							result.put("flags", renderFlags(TrackerItemFlagsOption.FLAGS_BY_ID.get(flagsId)));
							result.put("filter", renderFilter(TrackerItemDetailsController.FILTER_MAP.get(filterId)));
							break;
						}
					}
				}
			}
			return result;
		}

		/**
		 * Keeps the value as stored and adds a display form from render, with the field and
		 * operator localized.
		 */
		protected Map<String, Object> getChoiceCriterion(final String variable, final TrackerLayoutLabelDto field, final boolean isNot, String operator, final String value) {
			Map<String, Object> result;
			result = new HashMap<String, Object>(8);
			result.put("var", variable);
			result.put("field", renderField(field));
			result.put("not", isNot);
			result.put("op", renderOperator(field, operator));
			result.put("value", value);
			result.put("rendered", render(field, value));
			return result;
		}

		/**
		 * The field is labelled through "tracker.view.field.options" and the comma-separated flag
		 * values are shown as localized flag names.
		 */
		protected Map<String, Object> getFlagsCriterion(final String variable, final TrackerLayoutLabelDto field, final boolean isNot, String operator, final String value) {
			Map<String, Object> result;
			result = new HashMap<String, Object>(8);
			result.put("var", variable);
			result.put("field", new ReadOnlyNamedDto(field.getId(), decorator.getText("tracker.view.field.options", field.getName())));
			result.put("not", isNot);
			result.put("op", renderOperator(field, operator));
			result.put("value", value);
			result.put("rendered", renderFlags(field, value));
			return result;
		}

		/**
		 * Localizes date choices through "date.choice.<id>.label", falling back to the choice's
		 * own label.
		 */
		@Override
		protected String renderDateChoice(DateChoice option) {
			return decorator.getText("date.choice." + option.getId() + ".label", option.getLabel());
		}

		/**
		 * Localized id and label pair for the field, via "tracker.field.<label>.label".
		 */
		public NamedDto renderField(TrackerLayoutLabelDto field) {
			return new ReadOnlyNamedDto(field.getId(), decorator.getText("tracker.field." + field.getLabel() + ".label", field.getLabel()));
		}

		public NamedDto renderFlags(TrackerItemFlagsOption flags) {
			return new ReadOnlyNamedDto(flags.getId(), decorator.getText("issue.flags." + flags.getName() + ".label", flags.getName()));
		}

		public NamedDto renderFilter(NamedDto filter) {
			return new ReadOnlyNamedDto(filter.getId(), decorator.getText("issue.filter." + filter.getName() + ".label", filter.getName()));
		}

		/**
		 * Maps a stored operator code to a localized label and value pair: codes starting with 'd'
		 * become "changed", others are looked up in the list for the field's kind, and the label
		 * is translated through "tracker.view.op.<label>". An unknown or blank code gives null.
		 */
		public LabelValueBean renderOperator(TrackerLayoutLabelDto field, String operator) {
			LabelValueBean result = null;
			if (StringUtils.isNotBlank(operator)) {
				if (operator.charAt(0) == 'd') {
					result = FIELD_CHANGED;
				} else {
					List<LabelValueBean> ops = (field != null && field.isTextField()) ? STRING_OPERATORS : OPERATORS;
					for (LabelValueBean op : ops) {
						if (StringUtils.equals(op.getValue(), operator)) {
							result = op;
							break;
						}
					}
				}

				if (result != null && result.getLabel() != null) {
					result = new LabelValueBean(decorator.getText("tracker.view.op." + result.getLabel(), result.getLabel()), result.getValue());
				}
			}
			return result;
		}

		/**
		 * The resolver's current user is swapped for UserSelectorController.CURRENT_USER while
		 * rendering and restored in finally, so later rendering on the same decorator sees the
		 * original user even when rendering throws.
		 */
		public Object render(final TrackerLayoutLabelDto field, final String value) {
			UserDto current = decorator.getResolver().setCurrentUser(UserSelectorController.CURRENT_USER);
			try {
				return decorator.renderEncodedValue(field, value, true);
			} finally {
				decorator.getResolver().setCurrentUser(current);
			}
		}

		/**
		 * Each comma token is parsed as an integer and decoded into flags, and the union of all
		 * flags is listed; e.g. "3,4" shows every flag decoded from 3 or from 4. Unparseable
		 * tokens are skipped, the set's order is not fixed, and the joined labels are
		 * HTML-escaped, with blank output returned as "".
		 */
		private String renderFlags(TrackerLayoutLabelDto field, String value) {
			StringTokenizer tokenizer = new StringTokenizer(value, ",");
			Set<TrackerItemDto.Flag> flags = new HashSet<TrackerItemDto.Flag>();

			while (tokenizer.hasMoreTokens()) {
				try {
					flags.addAll(TrackerItemFlagHandler.decodeFlags(Integer.valueOf(tokenizer.nextToken()).intValue()));
				} catch (Exception e) {/*ignore*/}
			}

			StringBuilder buffer = new StringBuilder(flags.size() * 16);

			for (Iterator<TrackerItemDto.Flag> it = flags.iterator(); it.hasNext(); ) {
				final String flag = it.next().name();
				buffer.append(decorator.getText("issue.flag." + flag + ".label", flag));
				if (it.hasNext()) {
					buffer.append(", ");
				}
			}

			final String result = buffer.toString();
			return (StringUtils.isBlank(result)) ? "" : StringEscapeUtils.escapeHtml(result);
		}
	}
}
