/*
 * Holds the settings for a monitoring chart: container id, width modifier, CSS class, title,
 * values and startup timestamps. values and systemStartupTimestamps are plain Strings, so any data
 * they hold arrives already as text.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class SystemMonitoringChartWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String	containerId;
	public String	widthModifier;
	public String	cssClass;
	public String	values;
	public String	title;
	public String	systemStartupTimestamps;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/systemMonitoringChart_wrapper.jsp";
	}
}
