/*
 * Renders a JSP page and shows its output as this label's text, unescaped, so the JSP's HTML
 * reaches the page as markup. The model resolves the page name lazily. On load it first copies
 * this component's attribute map onto the current servlet request, so the JSP can read them as
 * request attributes. It then renders the JSP through ControllerUtils with the current request and
 * response.
 */
package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.wicket.CBWicketApplication;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

/**
 * Renders a JSP page's output into a Label component. This component can be used in a Wicket template
 * to include the output of a JSP page.
 */
public class JSPIncludeLabel extends Label {

	/**
	 * A private copy of the constructor's map, filled once; entries put through getAttributes()
	 * before the model loads still reach the request.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();

	public JSPIncludeLabel(String id, IModel<String> jspPageModel, Map<String, Object> attributes) {
		super(id);
		if (attributes != null) {
			this.attributes.putAll(attributes);
		}
		setDefaultModel(new LoadJSPModel(jspPageModel));
		setEscapeModelStrings(false); // this is crucial !! do not escape html tags !!
	}

	public JSPIncludeLabel(String id, String jspPage) {
		this(id, new Model<String>(jspPage), null);
	}

	public JSPIncludeLabel(String id, String jspPage, Map<String, Object> attributes) {
		this(id, new Model<String>(jspPage), attributes);
	}

	@SuppressWarnings("serial")
	class LoadJSPModel extends LoadableDetachableModel {

		private IModel<String> jspPageModel;

		public LoadJSPModel(IModel<String> jspPageModel) {
			this.jspPageModel = jspPageModel;
		}

		@Override
		protected Object load() {
			HttpServletRequest httpRequest = CBWicketApplication.get().getHttpServletRequest();
			HttpServletResponse httpResponse = CBWicketApplication.get().getHttpServletResponse();
			Map<String, Object> attrs = getAttributes();
			if (attrs != null) {
				for (Map.Entry<String, Object> attr : attrs.entrySet()) {
					// The attributes stay on the shared request after rendering, so later code in
					// the same request still sees them.
					httpRequest.setAttribute(attr.getKey(), attr.getValue());
				}
			}
			String page = jspPageModel.getObject();
			return ControllerUtils.renderJSP(httpRequest, httpResponse, page);
		}
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
