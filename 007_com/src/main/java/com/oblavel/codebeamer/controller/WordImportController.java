/*
 * Serves the current user's Word import options over two AJAX endpoints on the same URL. A GET
 * returns the stored settings text. A POST rebuilds the rules from the posted JSON into a
 * WordImportOptionsModel, serialises it and stores it as the user setting. On the POST path,
 * getRules picks a style action, an all-condition type and a list of conditions for each rule
 * through the lookup helpers below, and it drops entries that lack required keys instead of
 * rejecting the request.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.flow.importer.models.WordImportAllConditionType;
import com.oblavel.codebeamer.flow.importer.models.WordImportCategoryStyleAction;
import com.oblavel.codebeamer.flow.importer.models.WordImportCondition;
import com.oblavel.codebeamer.flow.importer.models.WordImportConditionType;
import com.oblavel.codebeamer.flow.importer.models.WordImportOptionsModel;
import com.oblavel.codebeamer.flow.importer.models.WordImportRule;
import com.oblavel.codebeamer.flow.importer.models.WordImportStyleAction;
import com.oblavel.codebeamer.flow.importer.models.WordImportTrackerStyleAction;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Word Import.
 *
 */
@Controller
public class WordImportController extends AbstractJsonController {

	@Autowired
	private UserSettingSupport userSettingSupport;

	/**
	 * Static logger, handed to the base controller through getLogger.
	 */
	public static final Logger logger = Logger.getLogger(WordImportController.class);

	@RequestMapping(value = "/ajax/wordImportUserSetting.spr", method = RequestMethod.GET)
	public JsonView getWordImportOptionsUserSetting(HttpServletRequest request) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		String setting = userSettingSupport.getUserSetting(user, UserSetting.WORD_IMPORT_OPTIONS);
		// An absent or empty stored setting answers with JsonView.FALSE, so the client gets false
		// rather than an empty string.
		if (setting != null && !setting.isEmpty()) {
			return new JsonView(setting);
		}
		return JsonView.FALSE;
	}

	@RequestMapping(value = "/ajax/wordImportUserSetting.spr", method = RequestMethod.POST)
	public JsonView storeWordImportOptionsUserSetting(HttpServletRequest request, @RequestBody JsonNode setting)
			throws JsonParseException, JsonMappingException, IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		List<WordImportRule> rules = getRules(setting);
		WordImportOptionsModel model = new WordImportOptionsModel();
		// Rules are only set when at least one survived parsing; with none, the model keeps
		// whatever rules its constructor gives it.
		if (rules.size() > 0) {
			model.setRules(rules);
		}
		// What is stored is the model serialised again, not the posted JSON, so keys the parser
		// does not read are not kept.
		ObjectMapper objectMapper = new ObjectMapper();
		userSettingSupport.setUserSetting(user, UserSetting.WORD_IMPORT_OPTIONS, objectMapper.writeValueAsString(model));
		return JsonView.TRUE;
	}

	private List<WordImportRule> getRules(JsonNode setting) {
		JsonNode rules = setting.get("rules");
		// A missing, non-array or empty "rules" node yields an empty list.
		if (rules != null && rules.isArray() && rules.size() > 0) {
			List<WordImportRule> ruleList = new ArrayList<>();
			Iterator<JsonNode> it = rules.iterator();
			while (it.hasNext()) {
				JsonNode rule = it.next();
				String actionIdString = rule.get("actionId") != null ? rule.get("actionId").asText() : null;
				Integer actionId = null;
				Integer categoryId = null;
				// Category actions arrive as text "4-<categoryId>": "4-17" gives categoryId 17 and
				// actionId 4. A non-numeric suffix makes Integer.valueOf throw
				// NumberFormatException out of the request.
				if (actionIdString != null && actionIdString.startsWith("4-")) {
					categoryId = Integer.valueOf(actionIdString.substring(2));
					actionId = 4;
				} else {
					// Other ids are read with asInt, so a numeric string such as "1005" also reads
					// as 1005.
					actionId = rule.get("actionId") != null ? rule.get("actionId").asInt() : null;
				}

				Integer allConditionTypeId = rule.get("allConditionTypeId") != null ? rule.get("allConditionTypeId").asInt() : null;
				// A rule lacking actionId or allConditionTypeId is skipped; the looked-up action
				// or type can still be null when no id matches.
				if (actionId != null && allConditionTypeId != null) {
					ruleList.add(getRuleModel(getStyleActionByActionId(actionId, categoryId), getAllConditionTypeById(allConditionTypeId), getConditions(rule)));
				}
			}
			return ruleList;
		}
		return new ArrayList<>();
	}

	private WordImportRule getRuleModel(WordImportStyleAction styleAction, WordImportAllConditionType allConditionType, List<WordImportCondition> conditions) {
		WordImportRule rule = new WordImportRule();
		rule.setStyleAction(styleAction);
		rule.setAllConditionType(allConditionType);
		rule.setConditions(conditions);
		return rule;
	}

	private List<WordImportCondition> getConditions(JsonNode rule) {
		List<WordImportCondition> conditionList = new ArrayList<>();

		JsonNode conditions = rule.get("conditions");
		if (conditions != null && conditions.isArray() && conditions.size() > 0) {
			Iterator<JsonNode> it = conditions.iterator();
			while (it.hasNext()) {
				JsonNode condition = it.next();

				Integer typeId = condition.get("typeId") != null ? condition.get("typeId").asInt() : null;
				JsonNode value = condition.get("text");
				Object conditionValue = null;
				// Plain values become strings, while an array "text" is kept as the JsonNode
				// itself; a missing "text" leaves the value null, and the condition is then
				// dropped.
				if (value != null && !value.isArray()) {
					conditionValue = value.asText();
				} else {
					conditionValue = value;
				}
				if (conditionValue != null && typeId != null) {
					WordImportCondition conditionModel = new WordImportCondition();
					// getConditionTypeById returns null for an unknown typeId, and that null is
					// stored as the type.
					conditionModel.setType(getConditionTypeById(typeId));
					conditionModel.setValue(conditionValue);
					conditionList.add(conditionModel);
				}
			}
		}
		return conditionList;
	}


	private WordImportStyleAction getStyleActionByActionId(Integer actionId, Integer categoryId) {
		// Ids above 1000 are tracker actions and win over a category: 1005 yields
		// WordImportTrackerStyleAction(1005), 4 with category 17 yields
		// WordImportCategoryStyleAction(17), and any other id is looked up in ACTIONS, giving null
		// when not found.
		if (actionId > 1000) {
			return new WordImportTrackerStyleAction(actionId);
		} else if (categoryId != null) {
			return new WordImportCategoryStyleAction(categoryId);
		} else {
			for (WordImportStyleAction action : WordImportStyleAction.ACTIONS) {
				if (action.getId().equals(actionId)) {
					return action;
				}
			}
		}
		return null;
	}

	/**
	 * Linear search by id over the fixed list; null when nothing matches.
	 */
	private WordImportAllConditionType getAllConditionTypeById(Integer id) {
		for (WordImportAllConditionType type : WordImportAllConditionType.ALL_CONDITION_TYPES) {
			if (type.getId().equals(id)) {
				return type;
			}
		}
		return null;
	}

	private WordImportConditionType getConditionTypeById(Integer id) {
		for (WordImportConditionType type : WordImportConditionType.CONDITION_TYPES) {
			if (type.getId().equals(id)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

}
