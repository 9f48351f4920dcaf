package com.oblavel.codebeamer.manager.testmanagement.wikiplugins;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.manager.testmanagement.parameters.storage.SimpleWikiParameterStorage;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.DataBinder;

/**
 * This is the @TestRunParameters wiki plugin, which renders the parameters of a Test Run.
 */
public class TestRunParametersPlugin extends AbstractCommandWikiPlugin<TestRunParametersPluginCommand> {

	private static final Logger logger = Logger.getLogger(TestRunParametersPlugin.class);

	public static final String PLUGIN_NAME = "TestRunParameters";

	//parameters are saved in properties format
	private static final boolean USE_PROPERTIES_FORMAT = true;

	public static final String START_OF_PARAMETER_ROW_AS_WIKI = "[{" + PLUGIN_NAME;

	public static final String END_OF_PARAMETER_ROW_AS_WIKI = "}]";

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin#createCommand()
	 */
	@Override
	public TestRunParametersPluginCommand createCommand() throws PluginException {
		return new TestRunParametersPluginCommand();
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin#getTemplateFilename()
	 */
	@Override
	protected String getTemplateFilename() {
		return "testmanagement/TestRunParameters.vm";
	}

	@Override
	protected Map populateModel(DataBinder binder, TestRunParametersPluginCommand command, Map params) throws PluginException {
		if (logger.isDebugEnabled()) {
			logger.debug("Rendering plugin parameters for <"+ command.getPluginBody() + ">");
		}
		Map<String, Object> model = new LinkedHashMap<String, Object>();
		Map<String, String> testParameters = parseParametersFromPluginBody(command.getPluginBody());
		model.put("testParameters", testParameters);
		return model;
	}

	/**
	 * Pairs with unescapeParamsFromWiki; both are identity now, so any escaping added here must be
	 * undone there.
	 */
	private static String escapeParamsToWiki(String pluginBody) {
		// nothing to escape
		return pluginBody;
	}

	private static String unescapeParamsFromWiki(String pluginBody) {
		// nothing to unescape
		return pluginBody;
	}

	/**
	 * Generates the Wiki coded part of the parameter set, that might be put into a page body to inject the parameters into it to specific positions.
	 *
	 * @param parameterSet probably a LinkedHashMap
	 */
	public static String buildPluginWiki(Map<String, ?> parameterSet) {
		String wiki = "";
		if (parameterSet != null) {
			if (USE_PROPERTIES_FORMAT) {
				StringWriter out = new StringWriter();
				for (Map.Entry<String, ?> entry : parameterSet.entrySet()) {
					String asProp = renderAsProperties(entry.getKey(), entry.getValue());
					out.append(asProp);
				}
				wiki = out.toString();
			}
		}

		wiki = escapeParamsToWiki(wiki);
		// The body always starts with a blank line and ends with a newline before the closing tag;
		// an empty or null map still yields an empty plugin block.
		wiki = START_OF_PARAMETER_ROW_AS_WIKI + "\n\n" + StringUtils.trimToEmpty(wiki) + "\n" + END_OF_PARAMETER_ROW_AS_WIKI;
		return wiki;
	}

	private static String renderAsProperties(String key, Object value) {
		// A null key is dropped and a null value is written as an empty string, so the round trip
		// gives "" rather than null.
		if (key == null) {
			return "";
		} else {
			if (value == null) {
				value = "";
			}
			Properties props = new Properties();
			props.setProperty(key, String.valueOf(value));
			StringWriter buf = new StringWriter(200);
			try {
				props.store(buf, null);
			} catch (IOException ex) {
				throw new CodebeamerRuntimeException(ex);
			}

			// skip the timestamp comment line written by Properties.store
			String asProp = buf.toString();
			// Properties.store writes a date comment as its first line; dropping everything up to
			// the first newline leaves just the escaped "key=value" line. Output lines end in the
			// platform separator.
			asProp = StringUtils.substringAfter(asProp, "\n");
			return asProp;
		}
	}

	/**
	 * @param body exactly the wiki text inside the Test Run Parameters plugin, without the starting and closing plugin tags.
	 */
	public static Map<String, String> parseParametersFromPluginBody(String body) {
		Map<String, String> params = new LinkedHashMap<String, String>();

		// A blank or null body gives an empty, modifiable map, never null.
		if (StringUtils.isBlank(body)){
			return params;
		}

		body = unescapeParamsFromWiki(body);

		try {
			TestParameters<String> parsed = SimpleWikiParameterStorage.extractOneDimensionalParametersAsPropertiesFromWiki(body);
			if (parsed != null) {
				// Only the first parameter row is used; extra rows are logged and ignored.
				if (parsed.size() > 1) {
					logger.warn("Unexpected: the parsed parameter should contain only 1 parameter-row, but it contains more. body:<" + body + ", found parameters:<" + parsed + ">");
				}
				if (parsed.size() >= 1) {
					params = parsed.getOneRow(0);
				}
			}
		} catch (IOException ex) {
			logger.info("Can not parse parameters from <" + body + ">", ex);
		}

		return params;
	}

}
