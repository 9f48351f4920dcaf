/*
 * Builds the three layout-switch actions for a project's members page: table, vcard and settings.
 * Each action links to the same members URL with a different layout value and carries its own
 * toolbar icon and CSS class.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class MemberViewsActionMenuBuilder extends AbstractActionMenuBuilder<ProjectDto> {

	private static final String TOOLBAR_ICON_PATH = "/images/newskin/item/toolbar/";
	private static final String TABLE_VIEW_TOOLBAR_ICON = TOOLBAR_ICON_PATH + "table-view.png";
	private static final String VCARD_VIEW_TOOLBAR_ICON = TOOLBAR_ICON_PATH + "business-cards.png";
	private static final String SETTINGS_VIEW_TOOLBAR_ICON = "/images/newskin/action/customize-s.png";

	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ProjectDto subject) throws Exception {
		// LinkedHashMap keeps insertion order, so the menu lists table, vcard and settings in that
		// order.
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		// All three URLs share this prefix and differ only in the layout value appended. For
		// example, with context path /cb and project id 5, the table link is
		// /cb/proj/members.spr?proj_id=5&layout=list. subject must not be null here.
		String url = request.getContextPath() + "/proj/members.spr?proj_id=" + subject.getId() + "&layout=";
		ActionItem item = new ActionItem("project.member.layout.table", url + "list");
		item.setToolbarIcon(TABLE_VIEW_TOOLBAR_ICON);
		item.setCssClass("tableViewActionIcon");
		actions.put("table", item);

		item = new ActionItem("project.member.layout.vcard", url + "vcard");
		item.setToolbarIcon(VCARD_VIEW_TOOLBAR_ICON);
		item.setCssClass("vcardViewActionIcon");
		actions.put("vcard", item);

		item = new ActionItem("project.member.layout.settings", url + "settings");
		item.setToolbarIcon(SETTINGS_VIEW_TOOLBAR_ICON);
		item.setCssClass("settingsViewActionIcon");
		actions.put("settings", item);
		return actions;

	}

}
