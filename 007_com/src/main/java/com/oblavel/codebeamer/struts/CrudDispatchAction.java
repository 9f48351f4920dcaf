package com.oblavel.codebeamer.struts;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.LookupDispatchAction;

/**
 * Dispatch action for create/read/update/delete pages. The submit button pressed (the request
 * parameter named by the mapping's "parameter") selects the method: the button's label is looked
 * up among the messages of the keys below ("button.create" calls {@link #create}, "button.save"
 * and "button.update" call {@link #update}, "button.delete" {@link #delete}, "button.search"
 * {@link #search}); subclasses add their own buttons with {@link #addKeyMethod(String, String)}.
 * The parameter may also name one of these methods ("method=delete"). A request without it runs
 * the method that the mapping names in its "method" property (a link such as
 * /proj/label/editLabel.do calls "edit"), else shows the page ({@link #populate}).
 */
public abstract class CrudDispatchAction extends LookupDispatchAction {

	/**
	 * This maps message keys to method names. LookupDispatchAction reverses it to turn a button
	 * label into a method.
	 */
	private final Map<String, String> keyMethods = new HashMap<String, String>();

	public CrudDispatchAction() {
		// The "save" and "update" buttons both call update.
		addKeyMethod("button.create", "create");
		addKeyMethod("button.save", "update");
		addKeyMethod("button.update", "update");
		addKeyMethod("button.delete", "delete");
		addKeyMethod("button.search", "search");
	}

	/**
	 * Makes the button labelled with the message of the key call the method of this action.
	 */
	protected void addKeyMethod(String key, String methodName) {
		// A key added again replaces its earlier method. The method is called by name, so it needs
		// the public dispatch signature.
		keyMethods.put(key, methodName);
	}

	@Override
	protected Map<String, String> getKeyMethodMap() {
		return keyMethods;
	}

	@Override
	protected String getMethodName(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response, String parameter) throws Exception {
		String value = request.getParameter(parameter);
		// A missing or empty parameter falls back to the mapping's "method" property. If that is
		// unset too, the null name makes Struts call unspecified, which shows the page.
		if (value == null || value.length() == 0) {
			return mapping.getProperty("method");
		}
		// A value that is one of the mapped method names, e.g. "delete", is used directly without
		// a label lookup. "populate" is not mapped, so it is looked up as a label instead.
		if (keyMethods.containsValue(value)) {
			return value;
		}
		// Otherwise the value is taken as a button label and matched against the messages of the
		// keys.
		return super.getMethodName(mapping, form, request, response, parameter);
	}

	public abstract ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	public abstract ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	public abstract ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	/**
	 * Fills the form and shows the page.
	 */
	public abstract ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	/**
	 * Shows the page again with search results; by default the same as {@link #populate}.
	 */
	public ActionForward search(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return populate(mapping, form, request, response);
	}

	@Override
	protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return populate(mapping, form, request, response);
	}
}
