/*
 * Serves two GET AJAX endpoints that give date data to the client as JSON strings wrapped in a
 * JsonView. One asks PredefinedDateRangeSupport for range groups localized to the request's
 * locale. The other builds a small map of locale facts. Each call serializes with its own new
 * ObjectMapper.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.date.PredefinedDateRangeGroup;
import com.oblavel.codebeamer.date.PredefinedDateRangeSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PredefinedDateRangeController {

	@Autowired
	private PredefinedDateRangeSupport support;

	@RequestMapping(value = "/ajax/date/getPredefinedDateRanges.spr", method = RequestMethod.GET)
	public JsonView getRangesByGroups(HttpServletRequest request) throws JsonProcessingException {

		// The servlet API gives the locale from the client's preferred language, or the server
		// default when the client sends none.
		List<PredefinedDateRangeGroup> ranges = support.getAllByGroupsLocalized(request.getLocale());

		ObjectMapper jsonMapper = new ObjectMapper();

		String json = jsonMapper.writeValueAsString(ranges);

		return new JsonView(json);
	}

	/**
	 * Retrieve the locale data(specifically first day of week) for the current user locale.
	 *
	 * @param request
	 * @return locale, first day of week and country as JSON
	 * @throws JsonProcessingException
	 */
	@RequestMapping(value = "/ajax/date/getLocaleData.spr", method = RequestMethod.GET)
	public JsonView detLocaleData(HttpServletRequest request) throws JsonProcessingException {
		// HashMap gives no fixed key order, so clients must read the JSON fields by name.
		Map<String, Object> result = new HashMap<>();

		// Locale.toString joins language and country, for example "en_US".
		result.put("locale", request.getLocale().toString());
		// The whole request is passed, so the first day of week is derived there rather than from
		// the locale alone.
		result.put("firstDayOfWeek", PredefinedDateRangeSupport.getFirstDayOfWeek(request));
		// Empty string when the locale has only a language, for example "en".
		result.put("country", request.getLocale().getCountry());

		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(result);
		return new JsonView(json);
	}
}
