/*
 * Builds context menus for tracker items and trackers on AJAX requests. Each endpoint loads the
 * object for the current user, then resolves the Spring bean named by the builder parameter, which
 * must be an ActionMenuBuilder. That bean returns an ordered map of actions keyed by name. Two
 * endpoints render the actions to HTML with ActionMenuTag and return it under "menu". The JSON
 * endpoint converts them into a tree of ContextMenuItem and serializes it with Jackson. When the
 * object is not found, the HTML endpoints return an empty map and the JSON endpoint returns
 * {"success":false}.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.ActionMenuTag;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;
import com.mysql.jdbc.StringUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.HtmlUtils;

/**
 * Controller returns various context menu action lists for different beans / maps
 */
@Controller
@Validated
public class AjaxContextMenuController {

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private MessageSource messageSource;
	
	@Autowired
	private TrackerItemManager trackerItemManager;
	
	@Autowired
	private TrackerManager trackerManager;
	
	@Autowired
	private UserSettingSupport userSettingSupport;

	/**
	 * JSON node for one menu entry. Jackson names properties after the getters, so the map set by
	 * setExtraData appears as "attributes".
	 */
	public class ContextMenuItem implements Serializable {
		String name;
		String icon;
		String iconBgColor;
		String url;
		String onClick;
		String title;
		String className;
		boolean disabled;
		boolean separator;
		Map<String,String> attributes;
		/**
		 * Children keyed by label. It stays null for leaves and holds the top level in the root
		 * node.
		 */
		Map<String,ContextMenuItem> items= null;

		public String getName() {
			return name;
		}

		public void setName(final String name) {
			this.name = name;
		}

		public String getIcon() {
			return this.icon;
		}

		public void setIcon(final String icon) {
			this.icon = icon;
		}

		public String getIconBgColor() {
			return this.iconBgColor;
		}

		public void setIconBgColor(String iconBgColor) {
			this.iconBgColor = iconBgColor;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(final String callback) {
			this.url = callback;
		}

		public Map<String,ContextMenuItem> getItems() {
			return items;
		}

		public void setItems(final Map<String,ContextMenuItem> items) {
			this.items = items;
		}

		public String getOnClick() {
			return this.onClick;
		}

		public void setOnClick(final String onClick) {
			this.onClick = onClick;
		}

		public boolean isSeparator() {
			return separator;
		}

		public void setSeparator(final boolean separator) {
			this.separator = separator;
		}

		public Map<String, String> getAttributes() {
			return this.attributes;
		}

		public void setExtraData(final Map<String, String> attributes) {
			this.attributes = attributes;
		}

		public String getClassName() {
			return this.className;
		}

		public void setClassName(String className) {
			this.className = className;
		}

		public boolean isDisabled() {
			return this.disabled;
		}

		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}

		public String getTitle() {
			return this.title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
		
	}

	@RequestMapping(value = "/trackers/ajax/trackerItemMenu.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, String> getTrackerItemContextMenu(HttpServletRequest request, @RequestParam("task_id") Integer itemId,
			@Pattern(regexp = "([\\p{L}_$][\\p{L}\\p{N}_$]*\\.)*[\\p{L}_$][\\p{L}\\p{N}_$]*") @Valid @RequestParam("builder") String builder, @RequestParam("cssClass") String cssClass) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = this.trackerItemManager.findById(user, itemId);

		if (item != null) {

			Map<String, ActionItem> actions = getActions(request, user, item, builder);

			Object forceOpenParam = request.getParameter("forceOpenInNewWindow");

			// Boolean.parseBoolean gives true only for "true", ignoring case. An absent parameter
			// gives false.
			boolean forceOpen = (forceOpenParam == null ? false : Boolean.parseBoolean((String)forceOpenParam));

			ActionMenuTag renderer = new ActionMenuTag();
			renderer.setActions(actions);
			// cssClass comes straight from the request, so it is HTML-escaped before the renderer
			// uses it.
			renderer.setCssClass(HtmlUtils.htmlEscape(cssClass));
			renderer.setForceOpenInNewWindow(forceOpen);

			String menu = renderer.render(request, messageSource);

			return Collections.singletonMap("menu", menu);
		}
		return Collections.emptyMap();
	}


	/**
	 * Returns the menu in JSON format
	 */
	@RequestMapping(value = "/trackers/ajax/trackerItemMenuAsJson.spr", method = RequestMethod.GET)
	public JsonView getTrackerItemContextMenu(HttpServletRequest request, @RequestParam("task_id") Integer itemId,
			@RequestParam("builder") String builder) throws Exception {

		// Resolves message keys for labels and titles in the current request's context.
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = trackerItemManager.findById(user, itemId);

		if (item != null) {
			Map<String, ActionItem> actions = getActions(request, user, item, builder);
			return new JsonView(renderActionsAsJson(actions, resolver));
		}
		// Fixed JSON reply when the item is not found.
		return new JsonView("{\"success\":false}");
	}

	@RequestMapping(value = "/trackers/ajax/trackerMenu.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, String> getTrackerContextMenu(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, @RequestParam("builder") String builder,
			@RequestParam("cssClass") String cssClass, @RequestParam("availableKeys") String availableKeys) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		if (tracker != null) {
			Map<String, ActionItem> actions = getActions(request, user, tracker, builder);

			// availableKeys is split on commas with trimming, and only the listed actions are
			// kept. For example "edit, delete" keeps the "edit" and "delete" entries. Entries are
			// removed through the iterator so the map can change during the loop.
			if (availableKeys != null) {
				List<String> availableKeyList = StringUtils.split(availableKeys, ",", true);
				for (Iterator<Map.Entry<String, ActionItem>> it = actions.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, ActionItem> entry = it.next();
					if (!availableKeyList.contains(entry.getKey())) {
						it.remove(); // remove not available actions
					}
				}
			}

			ActionMenuTag renderer = new ActionMenuTag();
			renderer.setActions(actions);
			renderer.setCssClass(HtmlUtils.htmlEscape(cssClass));
			
			// Only a logged-in user's setting is read, and it defaults to "true" when unset.
			if (user != null) {
				String alwaysDisplayContextMenuIconsStr = userSettingSupport.getUserSetting(user, UserSetting.ALWAYS_DISPLAY_CONTEXT_MENU_ICONS, Boolean.TRUE.toString());
				renderer.setAlwaysDisplayContextMenuIcons(Boolean.valueOf(alwaysDisplayContextMenuIconsStr));
			}

			String menu = renderer.render(request, messageSource);

			return Collections.singletonMap("menu", menu);
		}
		return Collections.emptyMap();
	}

	/**
	 * Return the given actions as a JSON String
	 *
	 * @throws JsonProcessingException
	 */
	private String renderActionsAsJson(final Map<String, ActionItem> actions, final SimpleMessageResolver resolver) throws JsonProcessingException {

		Map<String, ContextMenuItem> contextMenuItems = convertToContextMenuItems(actions, resolver);
		ContextMenuItem root = new ContextMenuItem();
		root.setItems(contextMenuItems);

		ObjectMapper objectMapper = new ObjectMapper();

		// No items gives "{}". Otherwise the root is serialized, so the actions appear under
		// "items" next to the root's empty fields.
		return CollectionUtils.isEmpty(contextMenuItems) ? objectMapper.writeValueAsString(contextMenuItems) : objectMapper.writeValueAsString(root);
	}

	private Map<String, ContextMenuItem> convertToContextMenuItems(final Map<String, ActionItem> actions, SimpleMessageResolver resolver) {
		Map<String, ContextMenuItem> items = new LinkedHashMap<String, ContextMenuItem>();
		if (actions == null) {
			return items;
		}

		for (Map.Entry<String, ActionItem> entry : actions.entrySet()) {
			items.put(entry.getKey(), convertToContextMenuItem(entry.getValue(), resolver));
		}
		return items;
	}

	private ContextMenuItem convertToContextMenuItem(final ActionItem action, final SimpleMessageResolver resolver){
		ContextMenuItem item = new ContextMenuItem();
		// A separator gets only the fixed name and the flag; every other field keeps its default.
		if(action.isSeparator()) {
			item.name = "-----";
			item.separator = true;
		} else {
			// The label is translated through the resolver. Only disabled items get a title, the
			// no-permission message.
			item.name = resolver.getMessage(action.getLabel());
			item.icon = action.getIcon();
			item.iconBgColor = action.getIconBgColor();
			item.url = action.getUrl();
			item.className = action.getCssClass();
			item.attributes = action.getAttributes();
			item.disabled = action.isDisabled();
			item.title = item.disabled ? resolver.getMessage("reference.field.create.no.permission") : null;

			if(action.getOnClick() != null) {
				item.onClick = action.getOnClick();
			}
			// Children are converted recursively and keyed by their raw, untranslated label. A
			// later child with the same label replaces an earlier one in the map.
			if (action.getChildren() != null && !action.getChildren().isEmpty()) {
				item.items= new LinkedHashMap<String,ContextMenuItem>();
				for(ActionItem child: action.getChildren()){
					item.items.put(child.getLabel()!=null ? child.getLabel(): generateKey(child),
							convertToContextMenuItem(child, resolver));
				}
			}
		}
		return item;
	}

	private String generateKey(ActionItem item) {
		// Math.round(Math.random() * 1000) gives 0 to 1000, so keys run from "generatedKey0" to
		// "generatedKey1000".
		return "generatedKey" + Math.round(Math.random() * 1000);
	}

	/**
	 * Returns actions according to builder from parameters
	 */
	@SuppressWarnings("rawtypes")
	private Map<String, ActionItem> getActions(HttpServletRequest request, UserDto user, Object object, String builder) throws Exception {
		// A bean of another type causes IllegalArgumentException. isTypeMatch itself throws
		// NoSuchBeanDefinitionException when no bean has that name.
		if (!applicationContext.isTypeMatch(builder, ActionMenuBuilder.class)) {
			throw new IllegalArgumentException("Unknown action menu builder: " + builder);
		}
		ActionMenuBuilder builderBean = applicationContext.getBean(builder, ActionMenuBuilder.class);
		return builderBean.build(request, user, object);
	}

}
