/*
 * Serves the AJAX fragments behind an issue's property panel and saves edits made in it. Each GET
 * handler loads the item, puts attributes on the request, renders a JSP to a string and returns it
 * in a JsonView labelled text/html. The private helpers (attachments, constants, references, the
 * Office comment link) must all run before renderJSP, because the JSPs read only request
 * attributes. The POST handler delegates saving to the base controller, then returns either an
 * empty body or a JSON object listing messages.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.InfoMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UrlShortenerManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.controller.BaseAddUpdateTaskController;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AjaxIssueEditorController extends BaseAddUpdateTaskController<EditIssueCommand> {

	/**
	 * JSP fragments rendered in-process by ControllerUtils.renderJSP; their markup becomes the
	 * response body, not a page forward.
	 */
	private static final String DOCVIEW_VIEW_PROPERTIES_JSP = "/bugs/tracker/docview/viewPropertiesFragment.jsp";
	private static final String DOCVIEW_EDIT_PROPERTIES_JSP = "/bugs/tracker/docview/editPropertiesFragment.jsp";
	private static final String COMMENTS_JSP = "/bugs/tracker/docview/comments.jsp";
	/** The tracker item manager. */
	@Autowired
	private TrackerItemManager trackerItemManager;

	/** The tracker item DAO. */
	@Autowired
	private TrackerItemDao trackerItemDao;

	/** The Association manager. */
	@Autowired
	private AssociationManager associationManager;

	/** The short url service. */
	@Autowired
	private UrlShortenerManager urlShortenerManager;

	/** The User`s settings service. */
	@Autowired
	private UserSettingSupport userSettingSupport;

	/**
	 * Chooses between the editable and the read-only properties fragment for one item, optionally
	 * at a given revision, and records the visit in the user's history.
	 */
	@RequestMapping(value = {"/trackers/ajax/getIssueProperties.spr"}, method = {org.springframework.web.bind.annotation.RequestMethod.GET})
	public JsonView showForm(HttpServletRequest request, @RequestParam(value = "task_id") Integer taskId,
			@ModelAttribute("addUpdateTaskForm") EditIssueCommand form,
			@RequestParam(value = "revision", required = false) Integer revision, Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// A missing revision and a revision without a DTO both end in the same
		// AccessRightsException, so the caller cannot tell "not found" from "not visible".
		TrackerItemRevisionDto issueRevision = trackerItemDao.findRevision(user, taskId, revision);
		TrackerItemDto issue = issueRevision == null ? null : issueRevision.getDto();
		if (issue == null) {
			throw new AccessRightsException("issue not found with id [" + taskId + "]");
		}

		TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);

		// The body is rendered HTML, so the view is labelled text/html even though it is a
		// JsonView; the empty string is the body until rendering succeeds.
		JsonView view = new JsonView();
		view.setContentType("text/html");
		view.setJson("");
		String rendered = null;

		// The edit form is offered only for the current state: asking for any revision number,
		// even of an editable item, yields the read-only fragment.
		if (revision == null && handler.isEditable(issue)) {
			rendered = renderEditableView(request, form, revision, issue, handler);
		} else {
			rendered = renderReadonlyView(request, user, issue, revision, false, false);
		}

		view.setJson(rendered);

		// Only this endpoint adds to History; readIssueProperties and getIssueComments leave it
		// untouched.
		History.add(user, issue);
		return view;
	}

	/**
	 * Overload that always renders read-only and lets the caller choose whether the description
	 * and the add-comment controls appear. Spring maps an absent primitive boolean parameter to
	 * false, so both flags default off.
	 */
	@RequestMapping(value = {"/trackers/ajax/readIssueProperties.spr"}, method = {org.springframework.web.bind.annotation.RequestMethod.GET})
	public JsonView showForm(HttpServletRequest request, @RequestParam(value = "task_id") Integer taskId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam(value = "showDescription", required = false) boolean showDescription,
			@RequestParam(value = "allowAddComment", required = false) boolean allowAddComment, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto issue = trackerItemManager.findById(user, taskId);

		JsonView view = new JsonView();
		view.setContentType("text/html");
		view.setJson("");

		String rendered = renderReadonlyView(request, user, issue, revision, showDescription, allowAddComment);

		view.setJson(rendered);
		return view;
	}

	/**
	 * Renders only the comments and attachments block, from the item's current state rather than a
	 * revision.
	 */
	@RequestMapping(value = {"/trackers/ajax/getIssueComments.spr"}, method = {org.springframework.web.bind.annotation.RequestMethod.GET})
	public JsonView getIssueComments(HttpServletRequest request, @RequestParam(value = "task_id") Integer taskId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto issue = trackerItemManager.findById(user, taskId);

		JsonView view = new JsonView();
		view.setContentType("text/html");
		view.setJson("");

		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
		decorator.initRow(issue, 0, 0);
		List<TrackerItemAttachmentGroup> itemAttachments = decorator.getAttachments(false);

		request.setAttribute("itemAttachments", itemAttachments);

		request.setAttribute("item", issue);

		String rendered = ControllerUtils.renderJSP(request, COMMENTS_JSP);

		view.setJson(rendered);
		return view;
	}

	/**
	 * Renders the view fragment for the given revision number. The "revision" attribute keeps the
	 * raw number, possibly null, while the decorator is initialised from the loaded revision DTO.
	 */
	private String renderReadonlyView(HttpServletRequest request, UserDto user, TrackerItemDto issue, Integer version, boolean showDescription, boolean allowAddComment) {
		TrackerLayoutDto layout = trackerItemManager.getLayout(user, issue, Boolean.TRUE);

		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);

		TrackerItemRevisionDto revision = trackerItemDao.findRevision(user, issue.getId(), version);
		decorator.initRow(revision, 0, 0);

		request.setAttribute("decorated", decorator);
		request.setAttribute("layout", layout);
		request.setAttribute("item", issue);
		request.setAttribute("revision", version);

		// Without the flag neither attribute is set, so the JSP sees them as absent rather than
		// false.
		if (showDescription) {
			request.setAttribute("itemDescription", decorator.getDescription());
			request.setAttribute("showDescription", showDescription);
		}

		addAttachments(request, user, issue, revision, decorator, allowAddComment);
		setConstants(request);

		addReferences(issue, request);

		String rendered = ControllerUtils.renderJSP(request, DOCVIEW_VIEW_PROPERTIES_JSP);
		return rendered;
	}

	/**
	 * Publishes attachment groups, the item URL and whether the add-comment/attachment controls
	 * show. The permission is checked only when the caller allows comments and the revision has no
	 * baseline; otherwise the flag stays false. For example, getIssueProperties passes false and
	 * never shows them, while the editable view passes true and still needs issue_attachment_add.
	 */
	private void addAttachments(HttpServletRequest request, UserDto user, TrackerItemDto issue, TrackerItemRevisionDto revision,
			TrackerSimpleLayoutDecorator decorator, boolean allowAddComment) {
		boolean canAddCommentsAttachments = false;
		if (allowAddComment && (revision.getBaseline() == null)) {
			canAddCommentsAttachments = TrackerItemFieldHandler.getInstance(user).checkUserItemPermission(revision.getDto(), TrackerPermission.issue_attachment_add);
		}
		request.setAttribute("canAddCommentsAttachments", canAddCommentsAttachments);

		List<TrackerItemAttachmentGroup> itemAttachments = decorator.getAttachments(false);
		request.setAttribute("itemAttachments", itemAttachments);
		request.setAttribute("requestURI", issue.getUrlLink());
	}

	/**
	 * Exposes field-label ids to the JSPs as request attributes so the fragments can pick out the
	 * status, priority, assignee and other fields from the layout.
	 */
	private void setConstants(HttpServletRequest request) {
		request.setAttribute("GROUP_TRACKER", EntityCache.TRACKER_TYPE);
		request.setAttribute("STATUS_ID", TrackerItemFieldHandler.STATUS_LABEL_ID);
		request.setAttribute("PRIORITY_ID", TrackerItemFieldHandler.PRIORITY_LABEL_ID);
		request.setAttribute("ASSIGNED_TO_ID", TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
		request.setAttribute("SUPERVISOR_LABEL_ID", TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
		request.setAttribute("NAME_LABEL_ID", Integer.valueOf(3));
		request.setAttribute("DESCRIPTION_LABEL_ID", Integer.valueOf(80));
		request.setAttribute("STAFF_LABEL_ID", Integer.valueOf(TrackerItemFieldHandler.STAFF_LABEL_ID));
	}

	/**
	 * Builds the edit form. It is reached only from showForm when no revision was requested, so
	 * the later findRevision call always receives a null revision number.
	 */
	private String renderEditableView(HttpServletRequest request, EditIssueCommand form, Integer revision, TrackerItemDto issue, TrackerItemFieldHandler handler) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The form writes its own state into the request before the layout attributes are added.
		form.populateRequest(request);

		// The layout depends on both tracker and current status; an item without a status passes a
		// null status id.
		TrackerLayoutDto layout = handler.getStatusLayout(issue.getTracker().getId(), issue.getStatus() == null ? null : issue.getStatus().getId());
		layout = handler.filterFields(layout, issue, 2);
		// Status is editable only if the filtered layout still contains the status field for this
		// user and item.
		request.setAttribute("statusEditable", layout.getField(TrackerItemFieldHandler.STATUS_LABEL_ID) != null);
		request.setAttribute("itemEditable", Boolean.valueOf(handler.isEditable(issue)));
		request.setAttribute("item", issue);
		request.setAttribute("trackerId", issue.getTracker().getId());

		request.setAttribute("addUpdateTaskForm", form);
		request.setAttribute("revision", revision);
		request.setAttribute("canInsertAttachmentViaOffice", Config.getOfficeEditConfig().isEnabled());

		// Must run before rendering because the JSP reads the resulting "officeCommentAddUrl"
		// attribute.
		setOfficeEdtiUrl(request, user, issue);

		addReferences(issue, request);
		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);

		TrackerItemRevisionDto issueRevision = trackerItemDao.findRevision(ControllerUtils.getCurrentUser(request), issue.getId(), revision);
		decorator.initRow(issueRevision, 0, 0);
		request.setAttribute("decorated", decorator);

		// Passing true means edit mode shows the add-comment controls whenever the permission
		// check in addAttachments passes.
		addAttachments(request, user, issue, issueRevision, decorator, true);

		request.setAttribute("wikiFieldSizes", userSettingSupport.getUserSetting(user, ControllerUtils.UserSetting.ISSUE_WIKI_FIELD_SIZES));

		// clear the messages generated due to validaiton, otherwise it will be printed with the form
		GlobalMessages.getInstance(request).clear();

		String rendered = ControllerUtils.renderJSP(request, DOCVIEW_EDIT_PROPERTIES_JSP);
		return rendered;
	}

	/**
	 * Saves the submitted form through the base controller's postRequest. An empty body means
	 * success. Otherwise it returns {"messages": [...]}, holding each binding error resolved to
	 * text followed by the error entries of the info messages; two field errors plus one info
	 * error give a list of three strings.
	 */
	@RequestMapping(value = {"/trackers/ajax/saveIssueProperties.spr"}, method = {org.springframework.web.bind.annotation.RequestMethod.POST})
	public JsonView saveProperties(HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "task_id") Integer taskId,
			@ModelAttribute("addUpdateTaskForm") @Valid EditIssueCommand form, BindingResult bindingResult, Model model) throws JsonGenerationException, JsonMappingException, IOException {
		// Anonymous ForwardUrls set through an instance initializer; these URLs are what
		// postRequest uses for the submit, edit and cancel outcomes.
		postRequest(form, bindingResult, request, response, model, new BaseAddUpdateTaskController.ForwardUrls() {
			{
				this.submitNewUrl = "/cardboard/editCard.spr";
				this.editJSPPage = "/agile/includes/editCard.jsp";
				this.cancelUrl = "/agile/includes/close.jsp";
			}
		});

		InfoMessages infoMessages = GlobalMessages.getInstance(request).getInfoMessages();
		// Success requires both no binding errors and no info messages at all.
		if ((!bindingResult.hasErrors()) && (infoMessages.isEmpty())) {
			return new JsonView("");
		}
		ObjectMapper jsonMapper = new ObjectMapper();
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

		List<ObjectError> errors = bindingResult.getAllErrors();

		List<String> messages = new ArrayList();
		for (ObjectError error : errors) {
			// Each validation error is turned into user text from its code and arguments by the
			// request's message resolver.
			String message = resolver.getMessage(error.getCode(), error.getArguments());
			messages.add(message);
		}
		messages.addAll(infoMessages.getErrors());

		Map<String, List<String>> answer = new HashMap<String, List<String>>();
		answer.put("messages", messages);
		return new JsonView(jsonMapper.writeValueAsString(answer));
	}

	/**
	 * Loads references and suspect links for the single item into maps keyed by item id, which the
	 * association manager fills in place, then exposes them to the JSPs.
	 */
	private void addReferences(TrackerItemDto issue, HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<Integer, Collection<AssociationDto<?, ?>>> incomingReferencesByIssue = new HashMap<>();
		Map<Integer, Collection<AssociationDto<?, ?>>> outgoingReferencesByIssue = new HashMap<>();
		Map<Integer, Collection<AssociationDto<?, ?>>> urlReferencesByIssue = new HashMap<>();
		// The three maps start empty and are populated by findAssociations; wrapping the issue in
		// a singleton list reuses the batch API for one item.
		associationManager.findAssociations(user, Collections.singletonList(issue), incomingReferencesByIssue, outgoingReferencesByIssue, urlReferencesByIssue);

		Map<Integer, Set<Integer>> incomingSuspectLinksByIssue = new HashMap<>(1);
		Map<Integer, Set<Integer>> outgoingSuspectLinksByIssue = new HashMap<>(1);
		associationManager.findSuspectLinks(user, Collections.singletonList(issue), incomingSuspectLinksByIssue, outgoingSuspectLinksByIssue);

		request.setAttribute("incomingReferencesByIssue", incomingReferencesByIssue);
		request.setAttribute("outgoingReferencesByIssue", outgoingReferencesByIssue);
		request.setAttribute("outgoingSuspectLinksByIssue", outgoingSuspectLinksByIssue);
		request.setAttribute("urlReferencesByIssue", urlReferencesByIssue);
	}

	/**
	 * Builds the onclick script for adding a comment through Office live edit, from a short
	 * live-edit URI for the item and the servlet context path.
	 */
	private void setOfficeEdtiUrl(HttpServletRequest request, UserDto user, TrackerItemDto item) {
		String fullpath = this.urlShortenerManager.createLiveEditURI("c", "comment-", user, item.getId());

		// The trailing "return false;" stops the browser from following the link after the script
		// runs.
		String url =
				("OfficeEdit.addComment(" + item.getId() + ",'" + fullpath + "', '" + request.getContextPath() + "'); return false;");

		request.setAttribute("officeCommentAddUrl", url);
	}
}
