package com.oblavel.codebeamer.wiki.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.base.AutoWiringCodeBeamerPlugin;

/**
 * Shows the status changes of the tracker item given by the "id" parameter, up to the "revision" parameter
 * if given; "showHeader" (default true) turns the table header on or off.
 */
public class TrackerItemStateHistoryPlugin extends AutoWiringCodeBeamerPlugin {

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Override
	protected void populateContext(VelocityContext velocityContext, Map params) throws PluginException {
		UserDto user = getUser();
		String id = getParameter(params, "id");
		String revision = getParameter(params, "revision");
		// A missing or non-numeric id is treated like an unknown item and fails with the id in the
		// message. isNumeric is false for null and empty text, so valueOf gets only digits.
		TrackerItemDto item = StringUtils.isNumeric(id) ? trackerItemManager.findById(user, Integer.valueOf(id)) : null;
		if (item == null) {
			throw new PluginException("Tracker item not found: " + id);
		}

		List<TrackerItemRevisionDto> history = new ArrayList<TrackerItemRevisionDto>();
		List<TrackerItemRevisionDto> changes = trackerItemManager.getStateChangeHistory(user, item.getId(), true);
		if (changes != null) {
			for (TrackerItemRevisionDto change : changes) {
				// Without a numeric revision every change is kept. A change with no version is
				// always kept. Otherwise only changes up to and including the revision are kept,
				// e.g. revision 3 keeps versions 1 to 3.
				if (!StringUtils.isNumeric(revision) || change.getVersion() == null || change.getVersion().intValue() <= Integer.parseInt(revision)) {
					history.add(change);
				}
			}
		}
		velocityContext.put("item", item);
		velocityContext.put("history", history);
		// Only "false", in any case, hides the header. A missing or any other value shows it.
		velocityContext.put("showHeader", Boolean.valueOf(!"false".equalsIgnoreCase(getParameter(params, "showHeader"))));
	}

	@Override
	protected String getTemplateFilename() {
		return "trackerItemStateHistory-plugin.vm";
	}
}
