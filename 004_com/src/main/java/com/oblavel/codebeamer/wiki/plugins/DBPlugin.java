/*
 * Produces wiki plugin output from named query definitions. process maps the "query" parameter to
 * an XML file inside the queries directory, loads it, and calls processQuery once per configured
 * template, concatenating the results. processQuery checks an optional role and takes its SQL and
 * output template either inline or from a file. It renders the SQL through Velocity with the
 * project id and user, and runs it only when it starts with SELECT or SHOW. Rows become
 * column-keyed maps for the output template, whose text may then go through wiki markup
 * conversion.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.Query;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCodeBeamerWikiPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Runs the read-only queries configured in an XML file of the "queries" template directory
 * and renders their results with Velocity templates.
 */
public class DBPlugin extends AbstractCodeBeamerWikiPlugin {

	private static final Logger log = Logger.getLogger(DBPlugin.class);
	
	@Override
	public String execute(WikiContext wcontext, Map params) throws PluginException {
		// Every failure, including PluginExceptions raised in process, is logged and rewrapped as
		// a new PluginException with the same message.
		try {
			return process(wcontext, params);
		} catch (Exception ex) {
			log.warn(ex.getMessage(), ex);
			throw new PluginException(ex.getMessage(), ex); 
		}
 	}

	private String process(WikiContext wcontext, Map params) throws Exception {
		// get context
		ProjectDto project = ControllerUtils.getCurrentProject(wcontext.getHttpRequest());
		Integer projectId = project.getId();
		UserDto user = (UserDto)wcontext.getHttpRequest().getUserPrincipal();

		// get parameters
		String xmlExtension = ".xml";
		// A missing parameter becomes empty, so "reports" and "reports.xml" both resolve to
		// reports.xml.
		String queryXmlFileName = StringUtils.trimToEmpty((String)params.get("query"));		
		if (!queryXmlFileName.endsWith(xmlExtension)) {
			queryXmlFileName += xmlExtension;
		}
		
		// read xml file of all queries
		File queriesDir = getQueriesDir().getCanonicalFile();
		File queryXmlFile = new File(queriesDir, queryXmlFileName).getCanonicalFile();
		// Both paths are canonical, so a name like "../x.xml" that lands outside the queries
		// directory fails; the trailing separator also rejects a sibling such as "queries2".
		if (!queryXmlFile.getPath().startsWith(queriesDir.getPath() + File.separator)) {
			throw new PluginException("Invalid query file <" + queryXmlFileName + ">");
		}
		XMLConfiguration config = new XMLConfiguration();
		// Without this, values would be split at the list delimiter and commas inside SQL or
		// template text would break them apart.
		config.setDelimiterParsingDisabled(true);
		config.setFile(queryXmlFile);
		config.load();
		// Defaults to true: a denied query aborts all output unless the root element sets this
		// attribute to false.
		boolean throwPermisionException = config.getBoolean("queries[@throw-permission-denied]", true);
		StringBuffer result = new StringBuffer();
		
		List queries = config.getList("queries.query.template");
		// Index i addresses the i-th query element in processQuery.
		for (int i = 0; i < queries.size(); i++) {
			String out = processQuery(wcontext, throwPermisionException, projectId, user, config, i);
			if (out != null) {
				result.append(out);
			}
		}
		return result.toString();
	}

	private String processQuery(WikiContext wcontext, boolean throwPermisionException, Integer projectId, UserDto user, XMLConfiguration config, int counter)
			throws Exception {
		// Zero-based, e.g. counter 2 gives queries.query(2), the third query element.
		String prefix = "queries.query(" + counter + ")";
		String permission = StringUtils.trimToNull(config.getString(prefix + "[@permission]", null));
		// A blank or absent permission attribute skips the role check.
		if (permission != null && !wcontext.getHttpRequest().isUserInRole(permission)) {
			log.warn("User doesn't have permission <" + permission + ">");
			String message = "Permission denied";
			if (throwPermisionException) {
				throw new PluginException(message);
			} else {
				return message;
			}
		}
		
		String templateAttributePrefix = prefix + ".template";
		String queryAttributePrefix = prefix + ".sql";		
				
		// get query filename		
		String queryContent = null;
		String queryFileName = config.getString(queryAttributePrefix + "[@file]", null);		
		// A non-blank file attribute wins; otherwise inline text is used, trimmed, and null if
		// empty.
		if (StringUtils.isBlank(queryFileName)) {
			queryContent = StringUtils.trimToNull(config.getString(queryAttributePrefix));	
		} else {
			queryContent = getTemplateFile(queryFileName);
		}
		log.info("Query content <" + queryContent + ">");
		
		// get html template filename		
		String templateContent = null;
		String templateFileName = config.getString(templateAttributePrefix + "[@file]", null);		
		if (StringUtils.isBlank(templateFileName)) {
			templateContent = StringUtils.trimToNull(config.getString(templateAttributePrefix));	
		} else {
			templateContent = getTemplateFile(templateFileName);
		}
		
		boolean isWikiPostRendering = config.getBoolean(templateAttributePrefix + "[@wiki]", false);
		log.info("queryFileName <" + queryFileName + "> templateFileName <" + templateFileName + ">");	
		
		// set parameters for the template		
		VelocityContext context = new VelocityContext();
		// Only these two values exist while the SQL renders; data and columns are added afterwards
		// for the output template.
		context.put("projectId", projectId);
		context.put("user", user);
		
		// render the sql
		String processedQuery = TemplateRenderer.getInstance().render(queryContent, context, null);
		// Trimming first keeps leading whitespace from defeating the prefix check below.
		processedQuery = processedQuery.trim();
		
		// only read-only statements may run
		String upperCaseQuery = processedQuery.toUpperCase();
		// Case-insensitive and applied to the rendered SQL, e.g. " select * from t" passes but
		// "UPDATE t ..." is refused.
		if (!(upperCaseQuery.startsWith("SELECT") || upperCaseQuery.startsWith("SHOW"))) {
			throw new PluginException("Only SELECT and SHOW are allowed");			
		}
		
		// run the sql
		List columns = new ArrayList();
		// execQuery fills columns with the result column names, matching the order of values in
		// each Object[] row.
		List data = Query.execQuery(processedQuery, columns);
		List queryResults = new ArrayList(data.size());
		for (Iterator it = data.iterator(); it.hasNext();) {
			// E.g. columns [id, name] and record [5, "x"] give {id=5, name=x}; a repeated column
			// name keeps the later value.
			Map row = new HashMap();
			queryResults.add(row);
			Object[] record = (Object[])it.next();
			for (int i = 0, len = record.length; i < len; i++) {
				row.put(columns.get(i), record[i]);
			}
		}
		context.put("data", queryResults);
		context.put("columns", columns);
		
		// render the output
		String result = TemplateRenderer.getInstance().render(templateContent, context, null);
		if (isWikiPostRendering) {
			// Applied after Velocity, so the template may emit wiki markup that becomes HTML.
			result = WikiMarkupProcessor.getInstance().transformToHtml(result, "W");
		}
		return result;
	}

	private String getTemplateFile(String filename) throws IOException {
		// The name is trimmed and resolved against the queries directory.
		File file = new File(getQueriesDir(), filename.trim());
		log.info("File: " + file.getAbsolutePath() + " input: <" + filename + ">");
		
		String content = Common.readFileToString(file);
		log.info("Content <" + content + ">");
		return content;
	}

	private File getQueriesDir() {
		File templateDir = CBPaths.getInstance().getTemplatesDir();
		return new File(templateDir, "queries");
	}
}
