/*
 * Chart variant of the project date form that, on each reset, fills in chart defaults: a normal
 * geometry, a daily resolution with its choice list, the request's action, and groupByUser set to
 * false. Properties the form may not define are set inside try blocks, and their
 * IllegalArgumentException is swallowed.
 */
package com.oblavel.codebeamer.struts;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

@SuppressWarnings("serial")
public class ProjectChartDateSelectorForm extends ProjectDateSelectorForm {

    protected static final String defaultTimeResolution = "daily";

	/*
	 * for 'dispDate' selection
	 */
	protected List getTimeResolution() {
		// A new list is built on every call; the values daily, weekly and monthly are what
		// dispDate ends up holding.
		final List list = new ArrayList();
		list.add(new org.apache.struts.util.LabelValueBean("Daily", "daily"));
		list.add(new org.apache.struts.util.LabelValueBean("Weekly", "weekly"));
		list.add(new org.apache.struts.util.LabelValueBean("Monthly", "monthly"));
		return list;
	}

	/**
	 * Initialize or update this form.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		String value = (String) get("geometry");
		if (value == null || value.length() == 0) {
			set("geometry", "normal");
		}

		// dispDate and timeResolutionList are handled together, so if dispDate is not defined the
		// choice list is not set either.
		try {
			value = (String) get("dispDate");
			if (value == null || value.length() == 0) {
				set("dispDate", defaultTimeResolution);
			}
			set("timeResolutionList", getTimeResolution());
		} catch (IllegalArgumentException ill) {
		}

		final String action = request.getParameter("action");
		if (action != null) {
			set("action", action);
		}
		
		// Set false before request population so an unticked checkbox, which the browser does not
		// submit, reads as false.
		try {
			set("groupByUser", Boolean.FALSE);
		} catch (IllegalArgumentException ill) {
		}
	}
}
