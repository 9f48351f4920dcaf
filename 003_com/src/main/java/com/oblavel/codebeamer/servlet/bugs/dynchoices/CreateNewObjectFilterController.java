package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.ObjectFilterComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.ObjectFilterComponentRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller for the new object type filtering.
 */
public class CreateNewObjectFilterController extends CancellableFormController {
	
	private static final Logger logger = Logger.getLogger(CreateNewObjectFilterController.class);

	public static final String FILTER_BIND_PATH = "filter";
	/**
	 * Not final, so this error code can be reassigned at runtime; it is passed to Errors.reject
	 * when no UI controller matches the selected path.
	 */
	public static String ERROR_MISSING_FILTER = "errorcode.TODO.missing.filter";

	private ObjectFilterComponentRegistry objectFilterComponentRegistry = ObjectFilterComponentRegistry.getInstance();
	
	public static final String ATTR_SELECTED_FILTER = "selectedFilter";
	public static final String PARAM_SELECTED_PATH = "selectedPath";
	
	/**
	 * Binding on the new form lets request parameters such as selectedPath and assocTypeId fill
	 * the command on the first GET, not only on submit.
	 */
	public CreateNewObjectFilterController() {
		this.setCommandClass(CreateNewObjectFilterCommand.class);
		this.setBindOnNewForm(true);
	}
	
	/**
	 * Puts the JSON-model for the tree-dropdown component and the selected filter-ui
	 * into the model.
	 */
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		CreateNewObjectFilterCommand createNewObjectFilterCommand = (CreateNewObjectFilterCommand) command;
		
		Map refData = new HashMap();
		// The registry is asked again on every call, so the tree and the selection always reflect
		// the controllers available to this request.
		List uiControllers = getUIControllers(request);

		TreeBuilder treeBuilder = new TreeBuilder();
		
		TreeBuilder.TreeNode treeroot = treeBuilder.buildTree(uiControllers);

		UIController selectedUI = getSelectedUIContoller(uiControllers, createNewObjectFilterCommand.getSelectedPath());
		if (selectedUI != null) {
			// The selected UI gets the filter bean, not the wizard command, so its own reference
			// data works on its own command type.
			Map uirefData = selectedUI.referenceData(request, createNewObjectFilterCommand.getFilter(), errors);
			if (uirefData != null) {
				refData.putAll(uirefData);
			}
		}
		
		// The tree builder returns only the inner JSON members; the braces here make it one JSON
		// object for the page.
		String componentTreeJSON = "{" + treeBuilder.convertToJSON(treeroot) + "}";
		refData.put("componentTreeJSON", componentTreeJSON);

		// Null when no path is selected or the path matches no controller, so the view must handle
		// a missing selected filter.
		ObjectFilterComponent selectedFilter = (selectedUI != null ?  selectedUI.getObjectFilterComponent() : null);
		refData.put(ATTR_SELECTED_FILTER, selectedFilter);
		
		return refData;
	}
	
	/**
	 * Get list of each defined UI Controller for the component-tree
	 */
	private List getUIControllers(HttpServletRequest request) {
		return objectFilterComponentRegistry.getUIControllers(request);
	}
	
	/**
	 * Returns a selected UI-Controller for the currently set filter-path or null is not found.
	 */
	private UIController getSelectedUIContoller(List uiControllers, String selectedPath) {
		if (selectedPath != null) {
			Iterator iUIControllers = uiControllers.iterator();
			while (iUIControllers.hasNext()) {
				UIController ui = (UIController) iUIControllers.next();
				String pathStr = ui.getPathString();
				// Only an exact string match selects a controller; a path that no registered
				// controller reports yields null.
				if (pathStr.equals(selectedPath)) {
					logger.debug("UIController found for selectedPath='" + selectedPath + "' is:" + ui);
					return ui;					
				}
			}
		} // if ends
		
		logger.debug("No UIController found for selectedPath='" + selectedPath + "'");
		return null;
	}

	/**
	 * create-from filter-wizard-ui
	 * A filter stored before will be fetched back from the model, only
	 * the selected UI path can change over post-backs!
	 */
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		CreateNewObjectFilterCommand command = (CreateNewObjectFilterCommand) super.formBackingObject(request);
		
		// this a full new object, default-values needed!
		command.setFilter(null);
		
		String selectedPath = request.getParameter(PARAM_SELECTED_PATH);
		
		if (selectedPath != null) {
			// selected path changes as the user navigates on the UI.
			UIController uiController = getSelectedUIContoller(getUIControllers(request), selectedPath);
			if (uiController != null) {
				// Each post-back builds a fresh filter bean from the controller for the current
				// path, so only the path survives between requests.
				Object commandForUIController = uiController.getCommand(request);
				logger.debug("Using command-bean for current ui-controller:" + commandForUIController);
				command.setFilter(commandForUIController);
			}
		}
		return command;
	}
	
	/**
	 * A non-cancel form submission only counts when the "setButton" parameter is present.
	 * 
	 * @param request  the current HTTP servlet request
	 * @return <code>true</code> if this request is form submission else <code>false</code>
	 */
	protected boolean isFormSubmission(HttpServletRequest request) {
		boolean submit = super.isFormSubmission(request);
		// Cancel requests keep the plain submission result so cancelling works without the
		// "setButton" parameter; any other post without it is treated as a redisplay, such as a
		// path change.
		if (submit && ! isCancelRequest(request)) {
			// we allow Ok submission only when clicking with set/modify/configure..
			submit = request.getParameter("setButton") != null;
		}
		return submit;
	}
	
	/**
	 * Adds a 'filter' nested path to the  traversal:
	 * The used UI component needs to have a filter set and not null field ids may be set.
	 */
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
		CreateNewObjectFilterCommand myCommand = (CreateNewObjectFilterCommand) command;
		
		// Runs before the base class validation so errors from the selected filter UI are already
		// recorded when the base validators run.
		validateSelectedUIComponent(request, myCommand, errors); 

		super.onBindAndValidate(request, command, errors);
	}

	protected void validateSelectedUIComponent(HttpServletRequest request, CreateNewObjectFilterCommand myCommand, BindException errors) {
		UIController uiController = getSelectedUIContoller(getUIControllers(request), myCommand.getSelectedPath());
		if (uiController == null) {
			// filter for the dest refernce-type tracker not set
			errors.reject(ERROR_MISSING_FILTER, "Please select and configure a Filter!");
		} else {
			// Errors from the UI controller are recorded under the "filter" prefix, matching the
			// command property that holds the filter bean.
			errors.pushNestedPath(FILTER_BIND_PATH);
			try {
				uiController.onBindAndValidate(request, myCommand.getFilter(), errors); 
			} finally {
				errors.popNestedPath();
			}
		}
	}

	/**
	 * Returns the configured filter my {@link ObjectFilterComponent#store()}.
	 */
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		CreateNewObjectFilterCommand myCommand = (CreateNewObjectFilterCommand) command;

		// Reached only after validation passed, which requires a matching UI controller; the cast
		// assumes that controller's command bean is an ObjectFilterComponent.
		ObjectFilterComponent comp = (ObjectFilterComponent) myCommand.getFilter();
		logger.debug("Filter-Component is ready:" + comp);
		
		comp.store();
		Map model = new HashMap();
		model.put("addNewFilter", comp);
		model.put("assocTypeId", myCommand.getAssocTypeId());

		return new ModelAndView(getSuccessView(), model);
	}
	
	public void setObjectFilterComponentRegistry(ObjectFilterComponentRegistry objectFilterComponentRegistry) {
		this.objectFilterComponentRegistry = objectFilterComponentRegistry;
	}
}
