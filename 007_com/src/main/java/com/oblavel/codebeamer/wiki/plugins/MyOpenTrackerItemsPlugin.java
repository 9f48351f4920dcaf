package com.oblavel.codebeamer.wiki.plugins;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.VelocityContext;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.base.AutoWiringCodeBeamerPlugin;

/**
 * Lists the open (neither resolved nor closed) tracker items of the current user, under the optional "title".
 */
public class MyOpenTrackerItemsPlugin extends AutoWiringCodeBeamerPlugin {

	@Override
	protected void populateContext(VelocityContext velocityContext, Map params) throws PluginException {
		velocityContext.put("title", getParameter(params, "title"));
		// false: not only direct items are listed; deleted, resolved and closed ones are excluded.
		velocityContext.put("items", findItems(getUser(), false,
				EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Resolved, TrackerItemDto.Flag.Closed)));
	}

	/**
	 * @return the items the user owns (is assigned to, submitted, supervises; only directly if onlyDirectUserItems), without those with the excluded flags
	 */
	protected List<TrackerItemDto> findItems(UserDto user, boolean onlyDirectUserItems, Set<TrackerItemDto.Flag> excludes) {
		// MyIssueSummaryPlugin calls this with its own exclusions, so a change here changes both
		// lists.
		return TrackerItemManager.getInstance().findByOwner(user, TrackerItemDao.DEFAULT_MEMBER_FIELDS, user, onlyDirectUserItems, null, null, null,
				excludes, null, 0);
	}

	@Override
	protected String getTemplateFilename() {
		return "myOpenTrackerItems-plugin.vm";
	}
}
