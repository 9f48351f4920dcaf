/*
 * Serves the dashboard pages and the AJAX endpoints that view, preview, edit, add, move, copy and
 * paste dashboard widgets. Most handlers first build a DashboardPersistenceManager from the
 * request and the optional project and tracker ids. They then check read or edit permission
 * through that manager and hand the real work to DashboardControllerSupport. Copy, cut and paste
 * share state through the HTTP session under WidgetCopyKey names: copy stores the widget and a cut
 * flag, cut adds the origin manager and dashboard id, and paste reads all of them and then removes
 * them. Failures become localized GlobalMessages, error HTML from WidgetPreviewErrorRenderer, or
 * bare HTTP status codes.
 */
package com.oblavel.codebeamer.controller.dashboard;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.TrackerHomePageTreeNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.TrackerHomePageSupport;
import com.oblavel.codebeamer.controller.support.dashboard.DashboardControllerSupport;
import com.oblavel.codebeamer.controller.support.dashboard.persistence.DashboardPersistenceManager;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.exception.DashboardLoadingException;
import com.oblavel.codebeamer.dashboard.component.exception.ValidationError;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetNotPresentException;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingException;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetValidationException;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.LayoutType;
import com.oblavel.codebeamer.dashboard.component.widgets.common.LivePreviewWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetPreviewErrorRenderer;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.docs.UploadAttacherToArtifact;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Dashboard controller class.
 */
@Controller
public class DashboardController {
	/**
	 * Name of the request parameter that saveAttachments reads to find which upload conversation's
	 * files should be attached to the dashboard page.
	 */
	private static final String UPLOAD_CONVERSATION_ID = "uploadConversationId";
	/**
	 * Message key used for every permission failure in this controller; the two check methods
	 * resolve it with the request locale and a single empty argument.
	 */
	private static final String PERMISSION_ERROR_MESSAFE_CODE = "dashboard.permission.error";

	/**
	 * View for the new-dashboard form, also reused when creating a child dashboard fails with
	 * IllegalArgumentException.
	 */
	private static final String DASHBOARD_CREATE_JSP = "/dashboard/createDashboard.jsp";

	/**
	 * Widget editor page, returned when an existing widget's editor opens, when a new widget's
	 * editor opens, and when an update or add attempt fails.
	 */
	private static final String WIDGET_EDITOR_JSP = "/dashboard/editor.jsp";

	public static final Logger logger = Logger.getLogger(DashboardController.class);

	/**
	 * Does the dashboard work behind every handler: it creates the persistence manager, loads,
	 * renders, creates, updates and removes widgets, and localizes validation errors.
	 */
	private final DashboardControllerSupport dashboardControllerSupport;
	/**
	 * Only updateDashboard uses this, to turn the submitted description markup into HTML for its
	 * JSON reply.
	 */
	private final WikiMarkupProcessor wikiMarkupProcessor;
	/**
	 * Only createChildDashboard uses this, to load the parent artifact that the new dashboard is
	 * placed under.
	 */
	private final ArtifactManager artifactManager;
	/**
	 * Resolves the permission error text and the warning shown when a child dashboard cannot be
	 * created.
	 */
	private final LocalizedTextRetriever localizedTextRetriever;
	/**
	 * Only the preview error paths use this, to build a RenderingContext for the dashboard with an
	 * empty parameter map before rendering an error box.
	 */
	private final RenderingContextFactory renderingContextFactory;
	/**
	 * Only getTreeWithoutFolder uses this, as the source of the tracker home page tree nodes.
	 */
	private final TrackerHomePageSupport support;


	/**
	 * Spring injects all six collaborators here; the fields are final, so every request handled by
	 * this bean uses the same instances.
	 */
	@Autowired
	public DashboardController(DashboardControllerSupport dashboardControllerSupport, WikiMarkupProcessor wikiMarkupProcessor, ArtifactManager artifactManager, LocalizedTextRetriever localizedTextRetriever, RenderingContextFactory renderingContextFactory, TrackerHomePageSupport support) {
		this.dashboardControllerSupport = dashboardControllerSupport;
		this.wikiMarkupProcessor = wikiMarkupProcessor;
		this.artifactManager = artifactManager;
		this.localizedTextRetriever = localizedTextRetriever;
		this.renderingContextFactory = renderingContextFactory;
		this.support = support;
	}

	/**
	 * Shows the given dashboard's view.
	 * @param request Http servlet request.
	 * @param projectId Project id.
	 * @param dashboardId Dashboard id.
	 * @param model Model object.
	 * @return Returns the jsp for the dashboard.
	 * @throws AccessRightsException Throws it if the current user don't have access right to read the given dashboard.
	 */
	@RequestMapping(value = "/dashboard/dashboard.spr", method = RequestMethod.GET)
	public String showDashboard(HttpServletRequest request,
			@RequestParam(value = "projectId", required = false) Integer projectId,
			@RequestParam(value = "trackerId", required = false) Integer trackerId,
			@RequestParam("dashboardId") Integer dashboardId, Model model) throws AccessRightsException{
		// The manager is built per request from the optional projectId and trackerId, and every
		// later call in this handler goes through it.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, trackerId);
		// The read check runs before the dashboard is loaded, so an AccessRightsException stops
		// the request before anything is put into the model.
		checkPermissionReadable(dashboardPersistenceManager, dashboardId, ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		WikiPageDto dashboard = dashboardPersistenceManager.getDashboard(dashboardId);
		model.addAttribute("dashboard", dashboard);
		model.addAttribute("projectId", projectId);
		// Edit rights are queried separately from the read check, because a reader who may not
		// edit still gets the page with this flag set to false.
		model.addAttribute("editable", dashboardPersistenceManager.isDashboardEditable(dashboardId));
		// The dashboard is added to the history only after the read check has passed and the
		// dashboard has been loaded.
		dashboardControllerSupport.addToHistory(request, dashboard);
		return "/dashboard/dashboard.jsp";
	}

	/**
	 * Renders the given dashboard.
	 * @param request
	 * @param dashboardId
	 * @param projectId
	 * @return Returns the rendered dashboard.
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/dashboard/retrieve.spr", method = RequestMethod.GET, produces = "text/html;charset=UTF-8")
	public ResponseEntity<String> getDashboard(HttpServletRequest request,
			@RequestParam("dashboardId") Integer dashboardId,
			@RequestParam(value = "projectId", required = false) Integer projectId,
			@RequestParam(value = "trackerId", required = false) Integer trackerId)
			throws AccessRightsException {
		// Only exceptions raised outside the inner try can reach the outer catch, because the
		// inner catch takes every Exception thrown by renderDashboard.
		try {
			DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, trackerId);
			checkPermissionReadable(dashboardPersistenceManager, dashboardId, ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
			ResponseEntity<String> responseEntity;
			try {
				String html = dashboardControllerSupport.renderDashboard(request, dashboardPersistenceManager, dashboardId);
				responseEntity = new ResponseEntity<String>(html, HttpStatus.OK);
			} catch(Exception exp){
				// Any rendering failure is logged and replaced by a localized error page, so the
				// client still receives displayable HTML, sent with status 500 instead of 200.
				logger.error(dashboardId + " dashboard failed to render.", exp);
				String html = dashboardControllerSupport.renderDashboardErrorPage(request.getLocale(), dashboardId);
				responseEntity = new ResponseEntity<String>(html, HttpStatus.INTERNAL_SERVER_ERROR);
			}
			return responseEntity;
		} catch(DashboardLoadingException ex) {
			// Dashboard loading failures are reported to the caller as missing access rights.
			throw new AccessRightsException(ex);
		}
	}

	/**
	 * Returns the preview of the given widget.
	 * @param request Http servlet request.
	 * @param updateWidgetCommand Widget.
	 * @return Returns the preview of the given widget.
	 * @throws AccessRightsException Throws it if the current user hasn't access right to get preview.
	 */
	@RequestMapping(value = "/dashboard/preview.spr", method = RequestMethod.POST, produces = "text/html;charset=UTF-8", params = "widgetId")
	@ResponseBody
	public String getWidgetPreview(HttpServletRequest request, @ModelAttribute UpdateWidgetCommand updateWidgetCommand) throws AccessRightsException {
		// Previewing an existing widget needs only read permission, even though the preview uses
		// the submitted, unsaved values.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, updateWidgetCommand.getProjectId(), updateWidgetCommand.getTrackerId());
		checkPermissionReadable(dashboardPersistenceManager, updateWidgetCommand.getDashboardId(), ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		// The stored widget is loaded only for its type name; its stored title and parameters are
		// replaced by the ones in the command.
		final Widget widget = dashboardControllerSupport.getWidget(dashboardPersistenceManager, updateWidgetCommand.getDashboardId(), updateWidgetCommand.getWidgetId());
		// The flag is set before any rendering, so it is already on the request whether the
		// preview renderer or one of the error renderers runs.
		request.setAttribute("preview", true);
		String result = "";
		try {
			// A new instance of the same type is built from the submitted title and params, so a
			// preview never changes the stored widget.
			final Widget reboundWidget =dashboardControllerSupport.createWidgetInstance(updateWidgetCommand.getDashboardId(), widget.getTypeName(), updateWidgetCommand.getTitle(), updateWidgetCommand.getParams(), true);
			result = dashboardControllerSupport.renderWidgetPreview(request, dashboardPersistenceManager, updateWidgetCommand.getDashboardId(), reboundWidget);
		} catch(WidgetValidationException ex) {
			// Validation errors are localized and drawn as an error box inside the preview,
			// returned as normal HTML instead of an error status; the renderer gets null for the
			// exception argument.
			logger.info(ex.getMessage(), ex);
			RenderingContext renderingContext = renderingContextFactory.createInstance(request, dashboardPersistenceManager.getDashboard(updateWidgetCommand.getDashboardId()), Collections.EMPTY_MAP);
			WidgetPreviewErrorRenderer widgetErrorRenderer = new WidgetPreviewErrorRenderer();
			result = widgetErrorRenderer.render(renderingContext, null, dashboardControllerSupport.getLocalizedErrorList(request, ex.getErrorList()));
		} catch(WidgetRenderingException ex) {
			// A rendering failure is drawn by the same error renderer, this time with the
			// exception and a null error list.
			logger.info(ex.getMessage(), ex);
			RenderingContext renderingContext = renderingContextFactory.createInstance(request, dashboardPersistenceManager.getDashboard(updateWidgetCommand.getDashboardId()), Collections.EMPTY_MAP);
			WidgetPreviewErrorRenderer widgetErrorRenderer = new WidgetPreviewErrorRenderer();
			result = widgetErrorRenderer.render(renderingContext, ex, null);
		}
		return result;
	}

	/**
	 * Returns the preview of the given widget.
	 * @param request Http servlet request.
	 * @param addWidgetCommand Widget.
	 * @return Returns the preview of the given widget.
	 * @throws AccessRightsException Throws it if the current user hasn't access right to get preview.
	 */
	@RequestMapping(value = "/dashboard/preview.spr", method = RequestMethod.POST, produces = "text/html;charset=UTF-8")
	@ResponseBody
	public String getWidgetPreview(HttpServletRequest request, @ModelAttribute AddWidgetCommand addWidgetCommand) throws AccessRightsException {
		// Serves preview requests that have no widgetId parameter; those that have one go to the
		// overload above, because its params condition makes it the more specific mapping. Read
		// permission is enough here too.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, addWidgetCommand.getProjectId(), addWidgetCommand.getTrackerId());
		checkPermissionReadable(dashboardPersistenceManager, addWidgetCommand.getDashboardId(), ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		request.setAttribute("preview", true);
		try {
			// The widget is built from the submitted type, title and params, and it is never
			// stored on the dashboard.
			Widget widget = dashboardControllerSupport.createWidgetInstance(addWidgetCommand.getDashboardId(), addWidgetCommand.getWidgetType(), addWidgetCommand.getTitle(), addWidgetCommand.getParams(), true);
			return dashboardControllerSupport.renderWidgetPreview(request, dashboardPersistenceManager, addWidgetCommand.getDashboardId(), widget);
		} catch(WidgetValidationException ex) {
			// The error handling matches the overload above: validation errors become a localized
			// list, rendering errors are passed as the exception, and both come back as HTML.
			RenderingContext renderingContext = renderingContextFactory.createInstance(request, dashboardPersistenceManager.getDashboard(addWidgetCommand.getDashboardId()), Collections.EMPTY_MAP);
			logger.info(ex.getMessage(), ex);
			WidgetPreviewErrorRenderer widgetErrorRenderer = new WidgetPreviewErrorRenderer();
			return widgetErrorRenderer.render(renderingContext, null, dashboardControllerSupport.getLocalizedErrorList(request, ex.getErrorList()));
		} catch(WidgetRenderingException ex) {
			RenderingContext renderingContext = renderingContextFactory.createInstance(request, dashboardPersistenceManager.getDashboard(addWidgetCommand.getDashboardId()), Collections.EMPTY_MAP);
			logger.info(ex.getMessage(), ex);
			WidgetPreviewErrorRenderer widgetErrorRenderer = new WidgetPreviewErrorRenderer();
			return widgetErrorRenderer.render(renderingContext, ex, null);
		}
	}

	/**
	 * Shows the given widget in a container.
	 * @param request
	 * @param dashboardId
	 * @param widgetId
	 * @param projectId
	 * @return Returns the a response whhich contains the widget.
	 */
	@RequestMapping(value = "/dashboard/widget.spr", method = RequestMethod.GET, produces = "text/html;charset=UTF-8")
	public ResponseEntity<String> getWidget(HttpServletRequest request,
			@RequestParam("dashboardId") Integer dashboardId,
			@RequestParam("widgetId") String widgetId,
			@RequestParam(value = "projectId", required = false) Integer projectId,
			@RequestParam(value = "trackerId", required = false) Integer trackerId)
			throws AccessRightsException {
		// Serves a single widget wrapped in its container, for example to refresh one widget
		// without reloading the whole dashboard page.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, trackerId);
		checkPermissionReadable(dashboardPersistenceManager, dashboardId, ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		// If the widget cannot be rendered because it is no longer present, the reply is an empty
		// 403 rather than an exception.
		Widget widget = dashboardControllerSupport.getWidget(dashboardPersistenceManager, dashboardId, widgetId);
		ResponseEntity<String> result = null;
		try {
			String html = dashboardControllerSupport.renderWidgetInContainer(request, dashboardPersistenceManager, dashboardId, widget);
			result = new ResponseEntity<String>(html, HttpStatus.OK);
		} catch(WidgetNotPresentException ex) {
			// WidgetNotPresentException comes from the render step, not from the lookup above, and
			// it leaves the body empty.
			result = new ResponseEntity<String>(HttpStatus.FORBIDDEN);
		}
		return result;
	}

	/**
	 * Shows the editor for the given widget.
	 * @param request Http servlet request.
	 * @param response Http servlet response.
	 * @param dashboardId Dashboard id.
	 * @param projectId Project id.
	 * @param widgetId Widget id.
	 * @param model Model object.
	 * @return Returns the jsp for the widget editor.
	 * @throws AccessRightsException Throws it if the current user hasn't access right to read the given dashboard.
	 */
	@RequestMapping(value = "/dashboard/widgetEditor.spr", method = RequestMethod.GET, produces = "text/html;charset=UTF-8")
	public String getWidgetEditor(HttpServletRequest request, HttpServletResponse response,
			@RequestParam("dashboardId") Integer dashboardId,
			@RequestParam(value = "projectId", required = false) Integer projectId,
			@RequestParam(value = "trackerId", required = false) Integer trackerId,
			@RequestParam("widgetId") String widgetId,
			@RequestParam(value = "columnNumber", required = false) Integer columnNumber,
			@RequestParam(value = "rowNumber", required = false) Integer rowNumber, Model model)
			throws AccessRightsException {
		// Opening the editor for an existing widget requires edit permission, not just read
		// permission.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, trackerId);
		checkPermissionEditable(dashboardPersistenceManager, dashboardId, ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		Widget widget = null;
		widget = dashboardControllerSupport.getWidget(dashboardPersistenceManager, dashboardId, widgetId);
		String view = WIDGET_EDITOR_JSP;
		try {
			// Fills the model for the editor JSP; columnNumber and rowNumber may be null when the
			// request leaves them out.
			dashboardControllerSupport.populateEditorModel(request, dashboardPersistenceManager, widget, dashboardId, projectId, widgetId, columnNumber, rowNumber, model);
		}catch(WidgetNotPresentException ex) {
			// When the widget is gone, the request is forwarded to the popup-closing page, which
			// runs the named client function and does not reload. For dashboard 42 the target URL
			// is the encoded form of "/wiki/42".
			view = "forward:/menu/closeInlinePopup.jsp?executeJS=codebeamer.dashboard.showEditorErrorNotification&noReload=true&targetURL=" + URLCoder.encode("/wiki/" + dashboardId);
		}
		return view;
	}

	/**
	 * Shows the editor for the given new widget.
	 * @param request Http servlet request.
	 * @param addWidgetCommand Widget command.
	 * @param model Model object.
	 * @return Returns the jsp for the widget editor.
	 * @throws AccessRightsException Throws it if the current user hasn't access right to read the given dashboard.
	 */
	@RequestMapping(value = "/dashboard/widgetEditor.spr", method = RequestMethod.GET, params = "widgetType", produces = "text/html;charset=UTF-8")
	public String getNewWidgetEditor(HttpServletRequest request, @ModelAttribute AddWidgetCommand addWidgetCommand, Model model) throws AccessRightsException {
		// Chosen over getWidgetEditor whenever a widgetType parameter is present, because of the
		// params condition. The null widget passed below makes the editor start from a fresh
		// widget of that type.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, addWidgetCommand.getProjectId(), addWidgetCommand.getTrackerId());
		checkPermissionEditable(dashboardPersistenceManager, addWidgetCommand.getDashboardId(), ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		return getNewWidgetEditor(request, addWidgetCommand, model, null);
	}

	/**
	 * Shows the editor for the given new widget. This endpoint is called through an ajax call.
	 * @param request Http servlet request.
	 * @param addWidgetCommand Add command.
	 * @param model Model object.
	 * @return Returns the rendered widget editor.
	 * @throws AccessRightsException Throws it if the current user hasn't access right.
	 */
	@RequestMapping(value = "/ajax/dashboard/widgetEditor.spr", method = RequestMethod.GET)
	public ResponseEntity<String> getNewWidgetEditorThroughAjax(HttpServletRequest request, @ModelAttribute AddWidgetCommand addWidgetCommand, Model model) throws AccessRightsException {
		// The AJAX variant returns only the rendered editor markup with status 200, without the
		// JSP or the model that the page variant fills.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, addWidgetCommand.getProjectId(), addWidgetCommand.getTrackerId());
		checkPermissionEditable(dashboardPersistenceManager, addWidgetCommand.getDashboardId(), ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		return new ResponseEntity<String>(getNewIncrementalWidgetEditor(request, addWidgetCommand, model, null), HttpStatus.OK);
	}

	/**
	 * Updates the given dashboard's widget.
	 * @param request Http servlet request.
	 * @param updateWidgetCommand Widget command.
	 * @param model Model object.
	 * @return Returns the jsp for the widget editor.
	 * @throws AccessRightsException Throws it if the current user hasn't access right to update a given dashboard's widget.
	 */
	@RequestMapping(value = "/dashboard/updateWidget.spr", method = RequestMethod.POST, produces = "text/html;charset=UTF-8", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public String updateWidget(HttpServletRequest request, @ModelAttribute UpdateWidgetCommand updateWidgetCommand, Model model) throws Exception {
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, updateWidgetCommand.getProjectId(), updateWidgetCommand.getTrackerId());
		checkPermissionEditable(dashboardPersistenceManager, updateWidgetCommand.getDashboardId(), ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		boolean success = false;
		try {
			// When the title is blank, the error is recorded and success stays false. The
			// createWidgetInstance result is discarded; if that call throws
			// WidgetValidationException, the catch below adds those messages as well.
			if (StringUtils.isBlank(updateWidgetCommand.getTitle())){
				GlobalMessages.getInstance(request).error("widget.editor.field.error.NO_TITLE");
				Widget widget = dashboardControllerSupport.getWidget(dashboardPersistenceManager, updateWidgetCommand.getDashboardId(), updateWidgetCommand.getWidgetId());
				dashboardControllerSupport.createWidgetInstance(updateWidgetCommand.getDashboardId(), widget.getTypeName(), updateWidgetCommand.getTitle(), updateWidgetCommand.getParams(), true);
			} else {
				// The boolean returned here alone decides which view is shown; attachments are
				// saved after the update call whether it returned true or false.
				success = dashboardControllerSupport.updateWidget(dashboardPersistenceManager, updateWidgetCommand.getDashboardId(), updateWidgetCommand.getWidgetId(),
						updateWidgetCommand.getTitle(), updateWidgetCommand.getColor(), updateWidgetCommand.isHeaderHidden(), updateWidgetCommand.getPinnedLayout(), updateWidgetCommand.getParams());
				saveAttachments(request, updateWidgetCommand, dashboardPersistenceManager);
			}
		} catch(WidgetValidationException exp){
			// Each localized validation error becomes its own global error message, and success
			// stays false, so the editor is shown again.
			emitValidationErrorMessages(request, exp.getErrorList());
			logger.info(exp.getMessage(), exp);
		} catch(CodebeamerRuntimeException exp) {
			// The exception message itself is shown as the error text.
			logger.error(exp.getMessage(), exp);
			GlobalMessages.getInstance(request).error(exp.getMessage());
		}
		String view = "";
		if(success) {
			// On success the closeEditor JSP receives the widget id as a query parameter.
			view = "/dashboard/closeEditor.jsp?widgetId=" + updateWidgetCommand.getWidgetId();
		} else {
			view = WIDGET_EDITOR_JSP;
			Widget widget = dashboardControllerSupport.getWidget(dashboardPersistenceManager, updateWidgetCommand.getDashboardId(), updateWidgetCommand.getWidgetId());
			// On failure the widget is rebuilt from the submitted title, params and color rather
			// than the stored ones, so the editor reopens with what the user typed. This call is
			// outside the try, so any exception it raises leaves the method.
			Widget reboundWidget = dashboardControllerSupport.createWidgetInstance(updateWidgetCommand.getDashboardId(), widget.getTypeName(), updateWidgetCommand.getTitle(), updateWidgetCommand.getParams(), false);
			reboundWidget.setColor(updateWidgetCommand.getColor());
			try {
				// This overload is called with a trailing true and with null column and row, since
				// an existing widget keeps its place.
				dashboardControllerSupport.populateEditorModel(request, dashboardPersistenceManager, reboundWidget, updateWidgetCommand.getDashboardId(), updateWidgetCommand.getProjectId(), updateWidgetCommand.getWidgetId(), null, null, model, true);
			}catch(WidgetNotPresentException ex) {
				// Same fallback as in getWidgetEditor: if the widget vanished while being edited,
				// the popup closes and the client shows an error notification.
				view = "forward:/menu/closeInlinePopup.jsp?executeJS=codebeamer.dashboard.showEditorErrorNotification&noReload=true&targetURL=" + URLCoder.encode("/wiki/" + updateWidgetCommand.getDashboardId());
			}
		}
		return view;
	}

	/**
	 * Shows the create form for a new dashboard.
	 * @param request Http servlet request.
	 * @return Returns the create page for a new dashboard.
	 */
	@RequestMapping(value = "/dashboard/create.spr", method = RequestMethod.GET)
	public String showCreateDashboardPage(HttpServletRequest request, @ModelAttribute("addDashboardCommand") AddDashboardCommand command) {
		// Only returns the form view; the @ModelAttribute binding puts the command object into the
		// model under "addDashboardCommand" for the form.
		return DASHBOARD_CREATE_JSP;
	}


	/**
	 * Saves a new dashboard.
	 * @param request Http servlet request.
	 * @param command Add dashboard command.
	 * @return Returns the new dashboard.
	 */
	@RequestMapping(value = "/dashboard/create.spr", method = RequestMethod.POST)
	public String createDashboard(HttpServletRequest request, @ModelAttribute("addDashboardCommand") AddDashboardCommand command) {
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, command.getProjectId(), command.getTrackerId());
		// A null parent artifact makes this a dashboard without a parent, unlike
		// createChildDashboard. The returned id is used to redirect to the new dashboard's view.
		Integer id = dashboardControllerSupport.createDashboard(dashboardPersistenceManager, command.getName(), command.getDescription(), null);
		return "redirect:/dashboard/dashboard.spr?dashboardId=" + id + "&projectId=" + command.getProjectId();
	}

	/**
	 * Creates a new dashboard under another artifact.
	 * @param request Http servlet request.
	 * @param command Add dashboard command.
	 * @return Returns the new dashboard's view and closes the dialog.
	 */
	@RequestMapping(value = "/dashboard/create.spr", method = RequestMethod.POST, params = "parent_id")
	public String createChildDashboard(HttpServletRequest request, @ModelAttribute("addDashboardCommand") AddDashboardCommand command) {
		// Chosen instead of createDashboard when a parent_id parameter is present.
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto artifact = artifactManager.findById(user, command.getParent_id());
		// The project is taken from the parent artifact rather than from the command, and is null
		// when the artifact has no project.
		Integer projectId = artifact.getProject() != null?artifact.getProject().getId():null;
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, command.getTrackerId());
		String result = "";
		try {
			Integer id = dashboardControllerSupport.createDashboard(dashboardPersistenceManager, command.getName(), command.getDescription(), artifact);
			// On success the popup closes and the page reloads (noReload=false) at the new
			// dashboard's wiki URL.
			result = "forward:/menu/closeInlinePopup.jsp?noReload=false&targetURL=" + URLCoder.encode("/wiki/" + id);
		} catch(IllegalArgumentException ex) {
			// The name is HTML-escaped and passed twice to the message, once plain and once
			// wrapped in bold tags, and the create form is shown again.
			GlobalMessages.getInstance(request).warn(localizedTextRetriever.getText(request.getLocale(), "dashboard.child.create.error", StringEscapeUtils.escapeHtml(command.getName()),  "<b>" + StringEscapeUtils.escapeHtml(command.getName()) + "</b>"));
			result = DASHBOARD_CREATE_JSP;
		}
		return result;
	}

	/**
	 * Updates the given dashboard.
	 * @param request Http servlet request.
	 * @param command Update dashboard command.
	 * @return Returns a map with the updated dashboard's name and rendered description.
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/dashboard/update.spr", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> updateDashboard(HttpServletRequest request, @ModelAttribute UpdateDashboardCommand command) throws AccessRightsException {
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, command.getProjectId(), command.getTrackerId());
		checkPermissionEditable(dashboardPersistenceManager, command.getDashboardId(), ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		// The name and description are saved first; the reply is built only after that succeeds.
		dashboardControllerSupport.updateDashboard(dashboardPersistenceManager, command.getDashboardId(), command.getName(), command.getDescription());
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("name", command.getName());
		// The name is echoed back as submitted, while the description is converted from wiki
		// markup to HTML so the client can show it without a reload.
		result.put("description", wikiMarkupProcessor.transformToHtml(command.getDescription(), "W"));
		return result;
	}

	/**
	 * Adds a new widget to the given dashboard.
	 * @param request Http servlet request.
	 * @param addWidgetCommand Widget command.
	 * @param model Model object.
	 * @return Returns the edit view for the widget.
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/dashboard/addWidget.spr", method = RequestMethod.POST, consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public String addWidget(HttpServletRequest request, @ModelAttribute AddWidgetCommand addWidgetCommand, Model model) throws Exception {
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, addWidgetCommand.getProjectId(), addWidgetCommand.getTrackerId());
		checkPermissionEditable(dashboardPersistenceManager, addWidgetCommand.getDashboardId(), ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		try{
			Widget newWidget = null;
			// With a blank title nothing is added and newWidget stays null. The
			// createWidgetInstance call exists only so that its validation errors can be reported
			// alongside the missing-title error.
			if (StringUtils.isBlank(addWidgetCommand.getTitle())){
				GlobalMessages.getInstance(request).error("widget.editor.field.error.NO_TITLE");
				dashboardControllerSupport.createWidgetInstance(addWidgetCommand.getDashboardId(), addWidgetCommand.getWidgetType(), addWidgetCommand.getTitle(), addWidgetCommand.getParams(), true);
			}
			else {
				// Both the title check and this addWidget call use the submitted column and row,
				// and the fourth argument is false here.
				newWidget = dashboardControllerSupport.addWidget(dashboardPersistenceManager, addWidgetCommand.getDashboardId(), addWidgetCommand.getWidgetType(), addWidgetCommand.getTitle(), false, addWidgetCommand.getColor(),
						addWidgetCommand.isHeaderHidden(), addWidgetCommand.getColumnNumber(), addWidgetCommand.getRowNumber(), addWidgetCommand.getParams());
			}
			// Attachments are saved after both branches, including the blank-title branch, and are
			// skipped only when one of the calls above throws.
			saveAttachments(request, addWidgetCommand, dashboardPersistenceManager);
			if(newWidget != null) {
				// The rendered widget HTML is escaped for a JavaScript string, so the closeEditor
				// JSP can insert it into the page.
				model.addAttribute("widget", StringEscapeUtils.escapeJavaScript(dashboardControllerSupport.renderWidgetInContainer(request, dashboardPersistenceManager, addWidgetCommand.getDashboardId(), newWidget)));
				model.addAttribute("columnNumber", addWidgetCommand.getColumnNumber());
				// isFirst is true only when the widget goes into row 0; for example, rowNumber 0
				// gives TRUE and rowNumber 2 gives FALSE.
				model.addAttribute("isFirst", addWidgetCommand.getRowNumber().equals(0) ? Boolean.TRUE : Boolean.FALSE);
				return "/dashboard/closeEditor.jsp?addingNewWidget=true";
			}
		} catch(WidgetValidationException exp){
			emitValidationErrorMessages(request, exp.getErrorList());
			logger.info(exp.getMessage(), exp);
		}catch(CodebeamerRuntimeException exp) {
			logger.error(exp.getMessage(), exp);
			GlobalMessages.getInstance(request).error(exp.getMessage());
		}
		// Every failure path ends here. The widget is rebuilt from the submitted values, and
		// because it is not null, the editor keeps the user's input and no live preview is
		// rendered.
		Widget widget = dashboardControllerSupport.createWidgetInstance(addWidgetCommand.getDashboardId(), addWidgetCommand.getWidgetType(), addWidgetCommand.getTitle(), addWidgetCommand.getParams(), false);
		return getNewWidgetEditor(request, addWidgetCommand, model, widget);
	}

	/**
	 * Attaches the files uploaded in the conversation named by the request parameter to the
	 * dashboard's wiki page, as the current user. Both updateWidget and addWidget call this after
	 * their main step.
	 */
	private void saveAttachments(HttpServletRequest request, AddUpdateWidgetCommand addWidgetCommand, DashboardPersistenceManager dashboardPersistenceManager) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		WikiPageDto dashboard = dashboardPersistenceManager.getDashboard(addWidgetCommand.getDashboardId());
		final UploadAttacherToArtifact attacher = new UploadAttacherToArtifact(request, user, "--", dashboard, false);
		final String uploadConversationId = request.getParameter(UPLOAD_CONVERSATION_ID);
		new UploadFileForm(uploadConversationId).handleUploadedFiles(user, attacher, request);
	}

	/**
	 * Remove the given dashboard's widget.
	 * @param request Http servlet request.
	 * @param dashboardId Dashboard id.
	 * @param projectId Project id.
	 * @param widgetId Widget id.
	 * @return Returns true or false.
	 * @throws AccessRightsException Throws it if the current user hasn't access right.
	 */
	@RequestMapping(value = "/dashboard/removeWidget.spr", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public JsonView removeWidget(HttpServletRequest request, @RequestParam("dashboardId") Integer dashboardId,
			@RequestParam(value = "projectId", required = false) Integer projectId,
			@RequestParam(value = "trackerId", required = false) Integer trackerId,
			@RequestParam("widgetId") String widgetId) throws AccessRightsException {
		// Removing a widget requires edit permission; the reply is the shared true or false JSON
		// value.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, trackerId);
		checkPermissionEditable(dashboardPersistenceManager, dashboardId, ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		boolean success = dashboardControllerSupport.removeWidget(dashboardPersistenceManager, dashboardId, widgetId);
		return createResponseJson(success);
	}

	/**
	 * Pins or unpins the given widget.
	 * @param request Http servlet request.
	 * @param dashboardId Dashboard id.
	 * @param projectId Project id.
	 * @param widgetId Widget id.
	 * @param pinned Pinned value which is true or false.
	 * @return Returns true or false.
	 * @throws AccessRightsException Throws it if the current user hasn't access right.
	 */
	@RequestMapping(value = "/dashboard/pinUnpinWidget.spr", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	public JsonView pinUnpinWidget(HttpServletRequest request, @RequestParam("dashboardId") Integer dashboardId,
			@RequestParam(value = "projectId", required = false) Integer projectId,
			@RequestParam(value = "trackerId", required = false) Integer trackerId,
			@RequestParam("widgetId") String widgetId, @RequestParam("pinned") boolean pinned)
			throws AccessRightsException {
		// Pinning and unpinning both require edit permission and report only whether the support
		// call succeeded.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, trackerId);
		checkPermissionEditable(dashboardPersistenceManager, dashboardId, ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		boolean success = dashboardControllerSupport.pinUnpinWidget(dashboardPersistenceManager, dashboardId, widgetId, pinned);
		return createResponseJson(success);
	}

	/**
	 * Moves the given widget to its new place.
	 * @param request Http servlet request.
	 * @param dashboardId Dashboard id.
	 * @param projectId Project id.
	 * @param widgetId Widget id.
	 * @param columnNumber Column number.
	 * @param rowNumber Row number.
	 * @return Returns true or false.
	 * @throws AccessRightsException Throws it if the current user hasn't access right.
	 */
	@RequestMapping(value = "/dashboard/moveWidget.spr", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public JsonView moveWidget(HttpServletRequest request, @RequestParam("dashboardId") Integer dashboardId,
			@RequestParam(value = "projectId", required = false) Integer projectId,
			@RequestParam(value = "trackerId", required = false) Integer trackerId,
			@RequestParam("widgetId") String widgetId, @RequestParam("columnNumber") Integer columnNumber,
			@RequestParam("rowNumber") Integer rowNumber) throws AccessRightsException {
		// The new column and row are required parameters and are passed to the support call
		// unchanged.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, trackerId);
		checkPermissionEditable(dashboardPersistenceManager, dashboardId, ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		boolean success = dashboardControllerSupport.moveWidget(dashboardPersistenceManager, dashboardId, widgetId, columnNumber, rowNumber);
		return createResponseJson(success);
	}

	/**
	 * Resizes the given dashboard.
	 * @param request Http servlet request.
	 * @param dashboardId Dashboard id.
	 * @param projectId Project id.
	 * @param layoutType Layout type.
	 * @return Returns true or false.
	 * @throws AccessRightsException Throws it if the current user hasn't access right.
	 */
	@RequestMapping(value = "/dashboard/resize.spr", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public JsonView resizeDashboard(HttpServletRequest request, @RequestParam("dashboardId") Integer dashboardId,
			@RequestParam(value = "projectId", required = false) Integer projectId,
			@RequestParam(value = "trackerId", required = false) Integer trackerId,
			@RequestParam(value = "layoutType", required = false) LayoutType layoutType) throws AccessRightsException {
		// layoutType is optional and is passed on as null when it is missing.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, trackerId);
		checkPermissionEditable(dashboardPersistenceManager, dashboardId, ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		boolean success = dashboardControllerSupport.resizeContainer(dashboardPersistenceManager, dashboardId, layoutType);
		return createResponseJson(success);
	}

	/**
	 * Copies the given widget.
	 * @param request
	 * @param response
	 * @param dashboardId
	 * @param projectId
	 * @param widgetId
	 * @return Returns true or false.
	 */
	@RequestMapping(value = "/dashboard/copyWidget.spr", method = RequestMethod.GET, produces = "text/html;charset=UTF-8")
	public JsonView copyWidget(HttpServletRequest request, HttpServletResponse response, @RequestParam("dashboardId") Integer dashboardId,
			@RequestParam(value = "projectId", required = false) Integer projectId,
			@RequestParam(value = "trackerId", required = false) Integer trackerId,
			@RequestParam("widgetId") String widgetId) {
		// Copying needs only read permission. A permission failure is logged and returned as a
		// false JSON result rather than thrown, which is why this handler declares no exception.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, trackerId);
		try {
			checkPermissionReadable(dashboardPersistenceManager, dashboardId, ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		} catch (AccessRightsException exp) {
			logger.warn(exp);
			return createResponseJson(false);
		}
		Widget widget = null;
		widget = dashboardControllerSupport.getWidget(dashboardPersistenceManager, dashboardId, widgetId);
		boolean success = false;
		// A missing widget gives false and leaves the session as it was.
		if(widget != null) {
			// The widget object itself is kept in the session, replacing any earlier copy, so only
			// one widget can be on the clipboard at a time.
			request.getSession().setAttribute(WidgetCopyKey.WIDGET_TO_COPY_KEY.getName(), widget);
			// A plain copy sets the cut flag to false, so a later paste leaves the origin widget
			// in place.
			request.getSession().setAttribute(WidgetCopyKey.WIDGET_CUT_KEY.getName(), false);
			success = true;
		}
		return createResponseJson(success);
	}

	/**
	 * Cuts the given widget.
	 * @param request
	 * @param response
	 * @param dashboardId
	 * @param projectId
	 * @param widgetId
	 * @return Returns true or false.
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/dashboard/cutWidget.spr", method = RequestMethod.GET, produces = "text/html;charset=UTF-8")
	public JsonView cutWidget(HttpServletRequest request, HttpServletResponse response, @RequestParam("dashboardId") Integer dashboardId,
			@RequestParam(value = "projectId", required = false) Integer projectId,
			@RequestParam(value = "trackerId", required = false) Integer trackerId,
			@RequestParam("widgetId") String widgetId) throws AccessRightsException {
		// Cutting requires edit permission on the source dashboard, because the paste will later
		// remove the widget from it.
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, trackerId);
		checkPermissionEditable(dashboardPersistenceManager, dashboardId, ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
		JsonView result = copyWidget(request, response, dashboardId, projectId, trackerId, widgetId);
		// This has to run after copyWidget, which has just written false to the same key; setting
		// true afterwards is what marks the clipboard entry as a cut.
		request.getSession().setAttribute(WidgetCopyKey.WIDGET_CUT_KEY.getName(), true);
		// The origin manager and dashboard id are stored so that pasteWidget can delete the
		// original, even when it is pasted into a different dashboard.
		request.getSession().setAttribute(WidgetCopyKey.WIDGET_ORIGIN_PERSISTENCE_MANAGER_KEY.getName(), dashboardPersistenceManager);
		request.getSession().setAttribute(WidgetCopyKey.WIDGET_ORIGIN_DASHBOARD_ID_KEY.getName(), dashboardId);
		return result;
	}

	/**
	 * Pastes a previous copied widget.
	 * @param request
	 * @param response
	 * @param dashboardId
	 * @param projectId
	 * @return Returns editor view for the pasted widget.
	 */
	@RequestMapping(value = "/dashboard/pasteWidget.spr", method = RequestMethod.GET, produces = "text/html;charset=UTF-8")
	public ResponseEntity<String> pasteWidget(HttpServletRequest request, HttpServletResponse response, @RequestParam("dashboardId") Integer dashboardId,
			@RequestParam(value = "projectId", required = false) Integer projectId,
			@RequestParam(value = "trackerId", required = false) Integer trackerId
	) {
		ResponseEntity<String> result;
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, projectId, trackerId);
		try {
			// Pasting requires edit permission on the target dashboard; a failure becomes a 403
			// through the catch below.
			checkPermissionEditable(dashboardPersistenceManager, dashboardId, ControllerUtils.getCurrentUser(request),  request.getLocale(), PERMISSION_ERROR_MESSAFE_CODE);
			Widget widget = (Widget)request.getSession().getAttribute(WidgetCopyKey.WIDGET_TO_COPY_KEY.getName());
			// Without a copied widget in the session, the reply is an empty 404.
			if (widget != null) {
				// A clone of the session widget is added to the target dashboard, and its editor
				// is rendered inside a widget container as the reply.
				Widget clonedWidget = dashboardControllerSupport.addCloneOfWidget(dashboardPersistenceManager, dashboardId, widget, request.getLocale());
				String html = dashboardControllerSupport.renderWidgetEditorInWidgetContainer(request, dashboardPersistenceManager, dashboardId, clonedWidget);
				result = new ResponseEntity<String>(html, HttpStatus.OK);
				Boolean isCut = (Boolean)request.getSession().getAttribute(WidgetCopyKey.WIDGET_CUT_KEY.getName());
				// copyWidget always writes the cut flag together with the widget, so the flag is
				// present whenever a widget was found above.
				if(isCut.equals(Boolean.TRUE)) {
					DashboardPersistenceManager originDashboardPersistenceManager = (DashboardPersistenceManager)request.getSession().getAttribute(WidgetCopyKey.WIDGET_ORIGIN_PERSISTENCE_MANAGER_KEY.getName());
					Integer originDashboardId = (Integer)request.getSession().getAttribute(WidgetCopyKey.WIDGET_ORIGIN_DASHBOARD_ID_KEY.getName());
					// For a cut, the original is removed through the manager saved at cut time,
					// using the id of the session widget.
					dashboardControllerSupport.removeWidget(originDashboardPersistenceManager, originDashboardId, widget.getId());
					if(originDashboardId.equals(dashboardId)) {
						// When the source and target dashboards are the same, the editor HTML is
						// replaced by an empty 201. For example, a cut from dashboard 42 pasted
						// into 42 gives 201, while pasting into 7 gives 200 with HTML.
						result = new ResponseEntity<String>("", HttpStatus.CREATED);
					}
				}
				// All four clipboard keys are cleared after a paste, so a second paste without a
				// new copy returns 404.
				request.getSession().removeAttribute(WidgetCopyKey.WIDGET_TO_COPY_KEY.getName());
				request.getSession().removeAttribute(WidgetCopyKey.WIDGET_CUT_KEY.getName());
				request.getSession().removeAttribute(WidgetCopyKey.WIDGET_ORIGIN_DASHBOARD_ID_KEY.getName());
				request.getSession().removeAttribute(WidgetCopyKey.WIDGET_ORIGIN_PERSISTENCE_MANAGER_KEY.getName());
			} else {
				result = new ResponseEntity<String>(HttpStatus.NOT_FOUND);
			}
		} catch (AccessRightsException exp) {
			// A permission failure leaves the session untouched, so the clipboard is still
			// available for a paste into another dashboard.
			result = new ResponseEntity<String>(HttpStatus.FORBIDDEN);
			logger.warn(exp);
		}
		return result;
	}

	/**
	 * Fills the model for the editor JSP when adding a widget. A null widget means the editor is
	 * opening for the first time; a non-null widget is one rebuilt after a failed add. The flag
	 * passed to renderNewWidgetEditor is true only in the second case.
	 */
	private String getNewWidgetEditor(HttpServletRequest request, AddWidgetCommand addWidgetCommand, Model model, Widget widget) {
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, addWidgetCommand.getProjectId(), addWidgetCommand.getTrackerId());
		Widget currentWidget = getWidget(request, addWidgetCommand, widget);
		String editorForm = dashboardControllerSupport.renderNewWidgetEditor(request, dashboardPersistenceManager,  addWidgetCommand.getDashboardId(), currentWidget, addWidgetCommand.getIncrementalRender(), widget != null);
		model.addAttribute("editorForm", editorForm);
		model.addAttribute("isAddingWidget", Boolean.TRUE);
		model.addAttribute("projectId", addWidgetCommand.getProjectId());
		model.addAttribute("dashboardId", addWidgetCommand.getDashboardId());
		model.addAttribute("widgetType", addWidgetCommand.getWidgetType());
		model.addAttribute("widget", currentWidget);
		model.addAttribute("columnNumber", addWidgetCommand.getColumnNumber());
		model.addAttribute("rowNumber", addWidgetCommand.getRowNumber());
		model.addAttribute("dashboardUrl", request.getContextPath() + "/wiki/" + addWidgetCommand.getDashboardId());
		// Only widgets that implement LivePreviewWidget get a preview, and it is rendered only
		// when the editor first opens, not when it is shown again after a failed add.
		final Boolean isLivePreviewWidget = currentWidget instanceof LivePreviewWidget;
		if (isLivePreviewWidget.equals(Boolean.TRUE)) {
			model.addAttribute("isLivePreviewWidget", Boolean.TRUE);
			if(widget == null) {
				model.addAttribute("widgetPreview", dashboardControllerSupport.renderWidget(request, dashboardPersistenceManager, addWidgetCommand.getDashboardId(), currentWidget));
			}
		} else {
			model.addAttribute("isLivePreviewWidget", Boolean.FALSE);
		}
		// Every widget that reaches this point must be an AbstractWidget; any other Widget would
		// cause a ClassCastException here.
		final AbstractWidget widgetAsAbstractWidget = (AbstractWidget)currentWidget;
		String title = widgetAsAbstractWidget.getTitle();
		// A blank title falls back to the localized default title from the widget's key.
		if(StringUtils.isBlank(title)) {
			title = dashboardControllerSupport.getWidgetDefaultTitle(request, widgetAsAbstractWidget.getDefaultTitleKey());
		}
		model.addAttribute("widgetTitle", title);
		model.addAttribute("newWidget", Boolean.TRUE);
		return WIDGET_EDITOR_JSP;
	}

	/**
	 * Returns only the editor markup for the AJAX endpoint. No model attributes are set, and the
	 * last render flag is always false.
	 */
	private String getNewIncrementalWidgetEditor(HttpServletRequest request, AddWidgetCommand addWidgetCommand, Model model, Widget widget) {
		DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, addWidgetCommand.getProjectId(), addWidgetCommand.getTrackerId());
		Widget currentWidget = getWidget(request, addWidgetCommand, widget);
		return dashboardControllerSupport.renderNewWidgetEditor(request, dashboardPersistenceManager, addWidgetCommand.getDashboardId(),  currentWidget, addWidgetCommand.getIncrementalRender(), false);
	}

	/**
	 * Returns the given widget unchanged. When it is null, a new widget is built from the
	 * command's type and subtype and given its localized default title.
	 */
	private Widget getWidget(HttpServletRequest request, AddWidgetCommand addWidgetCommand, Widget widget) {
		Widget result = widget;
		if(result == null) {
			result = dashboardControllerSupport.createWidgetByType(addWidgetCommand.getWidgetType(), addWidgetCommand.getSubType());
			result.setTitle(dashboardControllerSupport.getWidgetDefaultTitle(request, result.getDefaultTitleKey()));
		}
		return result;
	}

	/**
	 * Maps the boolean onto the two shared JsonView constants, so no new view object is created
	 * per request.
	 */
	private JsonView createResponseJson(boolean success) {
		JsonView  result;
		if(success) {
			result = JsonView.TRUE;
		} else {
			result = JsonView.FALSE;
		}
		return result;
	}

	/**
	 * Each localized validation error is added as a separate global error message, in the order
	 * returned by getLocalizedErrorList.
	 */
	private void emitValidationErrorMessages(HttpServletRequest request, List<ValidationError> valdiationErrors) {
		List<String> errorMessages = dashboardControllerSupport.getLocalizedErrorList(request, valdiationErrors);
		for(String message : errorMessages) {
			GlobalMessages.getInstance(request).error(message);
		}
	}

	/**
	 * Throws unless the manager reports the dashboard as editable; the exception text is the
	 * localized message for the code, with one empty argument.
	 */
	private void checkPermissionEditable(DashboardPersistenceManager dashboardPersistenceManager, Integer dashboardId,
			UserDto user, Locale locale, String errorMessageCode) throws AccessRightsException {
		if (!dashboardPersistenceManager.isDashboardEditable(dashboardId)) {
			String message = localizedTextRetriever.getText(locale, errorMessageCode, "");
			throw new AccessRightsException(message);
		}
	}

	/**
	 * Same as the edit check, but asks the manager whether the dashboard is readable.
	 */
	private void checkPermissionReadable(DashboardPersistenceManager dashboardPersistenceManager, Integer dashboardId, UserDto user,
			Locale locale, String errorMessageCode) throws AccessRightsException {
		if (!dashboardPersistenceManager.isDashboardReadable(dashboardId)) {
			String message = localizedTextRetriever.getText(locale, errorMessageCode, "");
			throw new AccessRightsException(message);
		}
	}

	/**
	 * Returns the tracker home page tree as JSON, where each top-level node is copied with its id,
	 * text and folder flag, and its children are replaced by a flat list of the trackers found
	 * below it. The original nodes are changed in place by getTrackersOfGroup, and each request
	 * serializes the result with a new ObjectMapper.
	 */
	@RequestMapping(value = "/ajax/getTrackerHomePageTreeWithoutFolders.spr", method = RequestMethod.GET)
	public JsonView getTreeWithoutFolder(HttpServletRequest request, @RequestParam("proj_id") Integer projectId, @RequestParam(value = "mode", required = false) String mode, @RequestParam(value = "revision", required = false) Integer revision) throws JsonProcessingException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerHomePageTreeNode> nodes = support.getTreeNodes(request, user, projectId, revision, mode, true);
		List<TrackerHomePageTreeNode> nodesWithoutFolders = new ArrayList<TrackerHomePageTreeNode>();
		for (TrackerHomePageTreeNode trackerHomePageTreeNode : nodes) {
			TrackerHomePageTreeNode newNode = new TrackerHomePageTreeNode(trackerHomePageTreeNode.getId(), trackerHomePageTreeNode.getText());
			newNode.setFolder(trackerHomePageTreeNode.isFolder());
			// A new list is passed for each top-level node, so trackers from different groups
			// never end up in the same list.
			newNode.setChildren(getTrackersOfGroup(trackerHomePageTreeNode, new ArrayList<TrackerHomePageTreeNode>()));
			nodesWithoutFolders.add(newNode);
		}
		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(nodesWithoutFolders);
		return new JsonView(json);
	}

	/**
	 * Collects into nodeArray the non-folder nodes below group: folders are walked but not added,
	 * and non-folders are added and then walked if they have children. A group with no children
	 * that is not a folder adds itself. Example: a folder G holding folder F with T1, and T2 with
	 * child T3, gives [T1, T2, T3].
	 */
	private ArrayList<TrackerHomePageTreeNode> getTrackersOfGroup(TrackerHomePageTreeNode group, ArrayList<TrackerHomePageTreeNode> nodeArray) {
		List<TrackerHomePageTreeNode> children = group.getChildren();
		if (children.isEmpty()&&(!group.isFolder())){
			nodeArray.add(group);
		}else{
			for (TrackerHomePageTreeNode childNode : children) {
				if(childNode.isFolder()){
					getTrackersOfGroup(childNode, nodeArray);
				}else{
					nodeArray.add(childNode);
					if(!childNode.getChildren().isEmpty()){
						getTrackersOfGroup(childNode, nodeArray);
					}
				}
			}
		}
		// This loop runs at every level of the recursion and gives each collected node an empty
		// child list, so the returned list is flat. In the example above, T2 loses its child T3
		// once the inner call for T2 finishes, and T3 is kept only in the flat list.
		for (TrackerHomePageTreeNode node : nodeArray) {
			node.setChildren(new ArrayList<TrackerHomePageTreeNode>());
		}
		return nodeArray;
	}
}
