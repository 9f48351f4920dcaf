/*
 * Builds the template model for a wiki plugin that draws a Gantt chart, including library URLs, a
 * random chart id and a JSON string of tasks and links. When the command's input type is "json",
 * the body is read as lenient JSON. Otherwise the body is run through the wiki markup parser, and
 * its first table gives the tasks while an optional second table gives the links. Both paths end
 * in toScriptJson, so the template always receives the same escaped JSON form.
 */
package com.oblavel.codebeamer.wiki.plugins.dynamicgantt;

import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.calsanix.jspwiki.parser.WikiDocument;
import com.calsanix.jspwiki.plugin.PluginException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.springframework.stereotype.Component;
import org.springframework.validation.DataBinder;

/**
 * A plugin for displaying a Gantt chart.
 * The input data can either be specified as JSON data, or as tables in the wiki syntax as the body of the plugin.
 */
@Component
public class DynamicGanttPlugin extends AbstractCommandWikiPlugin<DynamicGanttCommand> {

	private static final String TEMPLATE_FILENAME = "dynamicgantt.vm";

	private static final String JS_LIB_FILENAME = "/js/dhtmlxgantt/dhtmlxgantt.js";
	private static final String CSS_LIB_FILENAME = "/js/dhtmlxgantt/dhtmlxgantt.css";
	
	/**
	 * Parallel to TASK_CELL_VALUE_DEFAULTS by index, and the order is the task table's column
	 * order. For example, a row with only "1" and "Design" becomes id "1", text "Design",
	 * start_date "2015-01-01", duration "1", progress "1.0", parent "" and open true.
	 */
	private final List<String> TASK_CELL_NAMES_IN_ORDER = Arrays.asList("id", "text", "start_date", "duration", "progress", "parent", "open");
	private final List<String> TASK_CELL_VALUE_DEFAULTS = Arrays.asList("", "Name", "2015-01-01", "1", "1.0", "", "true");
	private final Set<String> BOOLEAN_FIELDS = new HashSet<String>(Arrays.asList("open"));

	/**
	 * Expects digits, optional spaces, one or more dashes and then the escaped "&gt;" with no
	 * unescaping. The table path parses the body as-is, unlike the json path, so this is the form
	 * the cell value is matched against.
	 */
	private static final String LINKS_MAPPING_PATTERN = "(\\d+)\\s*\\-+&gt;\\s*(\\d+)";
	/**
	 * Link type names map to numeric codes kept as strings; a name not in the map yields a null
	 * "type".
	 */
	private static final Map<String, String> LINK_TYPE_MAPPING;
	private static final String DEFAULT_LINK_TYPE_MAPPING = "finish-to-start";
	
	static {
		Map<String, String> map = new HashMap<String, String>(3);
		map.put("finish-to-start", "0");
		map.put("start-to-start", "1");
		map.put("finish-to-finish", "2");
		LINK_TYPE_MAPPING = Collections.unmodifiableMap(map);
	}

	
	@Override
	public DynamicGanttCommand createCommand() throws PluginException {
		return new DynamicGanttCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, DynamicGanttCommand command, Map params) throws PluginException {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("command", command);
		model.put("jsLibUrl", getContextPath() + JS_LIB_FILENAME);
		model.put("cssLibUrl", getContextPath() + CSS_LIB_FILENAME);
		// A fresh UUID on every call gives each rendered chart its own id.
		model.put("ganttId", UUID.randomUUID().toString());
		
		// A missing _body parameter becomes an empty string.
		String body = StringUtils.trimToEmpty(getStringParameter(params,"_body",""));

		try {
			// HTML entities are unescaped only on the json path. In json mode an empty body
			// reaches the model as "" unchanged.
			model.put("jsonData", command.getInputType().equals("json") ? parseJsonData(StringEscapeUtils.unescapeHtml(body)) : tryParseInputData(body));
		}
		catch (IOException ex) {
			// Covers failures from markup parsing, JSON reading and JSON writing.
			throw new PluginException(ex);
		}
		
		return model;
	}

	/**
	 * Converts the tables from the body of the plugin to a JSON string of the form {data: [...], links: [...]}.
	 * The first table holds the tasks (columns: id, text, start_date, duration, progress, parent, open),
	 * the optional second table holds the links (columns: "source -&gt; target", link type).
	 */
	private String tryParseInputData(String body) throws IOException, PluginException {
		JSPWikiMarkupParser parser = new JSPWikiMarkupParser( getWikiContext(),new StringReader(body));
		final WikiDocument doc = parser.parse();
		
		List<Element> tables = doc.getRootElement().getChildren("table");
		
		// Only the tasks table is required; a missing links table just yields an empty "links"
		// list.
		if (tables.size() < 1) {
			throw new PluginException("Could not find tasks table in plugin body");
		}
				
		Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>(2); 
		
		result.put("data", extractTasks(tables));
		result.put("links", extractLinks(tables));
		
		ObjectMapper jsonMapper = new ObjectMapper();
		return toScriptJson(jsonMapper, result);
	}

	private String parseJsonData(String json) throws IOException {
		// Empty input skips parsing entirely, so no JSON validation happens for it.
		if (StringUtils.isEmpty(json)) {
			return json;
		}
		ObjectMapper jsonMapper = new ObjectMapper();
		// Accepts input like {data:[{id:'1'}]}, and readTree plus writeValueAsString re-emits it
		// with standard double quotes.
		jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		jsonMapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		return toScriptJson(jsonMapper, jsonMapper.readTree(json));
	}

	private static String toScriptJson(ObjectMapper jsonMapper, Object value) throws IOException {
		return jsonMapper.writeValueAsString(value)
				.replace("<", "\\u003c")
				.replace(">", "\\u003e")
				.replace("&", "\\u0026")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	private List<Map<String, Object>> extractLinks(List<Element> tables) {
		List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();
		
		if (tables.size() > 1) {
			Element linkTable = tables.get(1);
			List<Element> linkRows = linkTable.getChildren("tr");
			// Every tr row is converted, including one with an unmatched mapping, which adds an
			// empty map. The id i + 1 is the 1-based row position, so skipped rows still use up an
			// id.
			for (int i = 0; i < linkRows.size(); i++) {
				Element row = linkRows.get(i);
				links.add(convertLinkRowToMap(row, i + 1));
			}
		}
		
		return links;
	}

	private List<Map<String, Object>> extractTasks(List<Element> tables) {
		Element taskTable = tables.get(0);
		List<Element> taskRows = taskTable.getChildren("tr");
		List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>(); 

		for (Element row : taskRows) {
			tasks.add(convertTaskRowToMap(row));
		}
		return tasks;
	}

	private Map<String, Object> convertTaskRowToMap(Element row) {
		// A row without td cells, such as a header row of th cells, produces a task made entirely
		// of default values.
		List cells = row.getChildren("td");
		Map<String, Object> result = new HashMap<String, Object>(TASK_CELL_NAMES_IN_ORDER.size() + 1);
		for (int i = 0; i < TASK_CELL_NAMES_IN_ORDER.size(); i++) {
			String key = TASK_CELL_NAMES_IN_ORDER.get(i);
			// Cells past the end of the row count as empty and then take the column default.
			String cellValue = i < cells.size() ? StringUtils.trimToEmpty(((Element)cells.get(i)).getValue()) : "";
			
			// Replace empty values with the column's default value.
			Object value = StringUtils.defaultIfEmpty(cellValue, TASK_CELL_VALUE_DEFAULTS.get(i));
			
			// Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" becomes
			// false.
			if (BOOLEAN_FIELDS.contains(key))
				value = Boolean.valueOf(value.toString());
			
			result.put(key, value);
		}
		
		return result;
	}

	private Map<String, Object> convertLinkRowToMap(Element row, int index) {
		List cells = row.getChildren("td");
		Map<String, Object> result = new HashMap<String, Object>();

		String mapping = cells.isEmpty() ? "" : StringUtils.trimToEmpty(((Element)cells.get(0)).getValue());
		String cellLinkTypeValue = cells.size() > 1 ? StringUtils.trimToEmpty(((Element)cells.get(1)).getValue()) : "";
		String linkType = StringUtils.defaultIfEmpty(cellLinkTypeValue, DEFAULT_LINK_TYPE_MAPPING);
		
		Pattern pattern = Pattern.compile(LINKS_MAPPING_PATTERN);
		Matcher matcher = pattern.matcher(mapping);

		// find allows surrounding text. For example, "3 --&gt; 5" with an empty type cell gives
		// source "3", target "5" and type "0" (finish-to-start).
		if (matcher.find()) {
			result.put("id", Integer.toString(index));
			result.put("source", matcher.group(1));
			result.put("target", matcher.group(2));
			result.put("type", LINK_TYPE_MAPPING.get(linkType));
		}
		
		return result;
	}

	@Override
	protected String getTemplateFilename() {
		return TEMPLATE_FILENAME;
	}

}
