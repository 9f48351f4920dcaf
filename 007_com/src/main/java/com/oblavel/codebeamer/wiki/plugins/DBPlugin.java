/*
 * Renders the results of SQL queries defined in an XML file as page output. execute delegates to
 * process, which takes the XML file name from the "query" parameter, resolves it inside the
 * queries folder of the templates directory, loads it, and calls processQuery once per query node.
 * Non-null outputs are joined in document order. Each query's SQL and Velocity template come
 * either inline or from a file in the same folder. The SQL is itself rendered with projectId and
 * user before it runs, and result rows become column-keyed maps for the template.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.Query;
import com.oblavel.codebeamer.config.utils.XmlConfigLoader;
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

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Executes a DB query and display the results according to a template.
 * 
 * Each plugin is parameterized by a XML file, which lists the SQL query that can be performed and the corresponding 
 * template that is used for formatting. The SQL query must be a SELECT or a SHOW. 
 * 
 * An example of the XML is below:
 * 
<queries>
    <query permission="admin">
        <sql>
            select p.name from projects p
        </sql>
        <template>
    <table class="table">
        <tr>
            #foreach($col in $columns)
                <th>$col</th>
            #end
        </tr>
        #foreach($row in $data)
            <tr>
                #foreach($col in $columns)
                    <td>$row.get($col)</td>
                #end
            </tr>
        #end
    </table>
        </template>
    </query>
    <query permission="admin">
        <sql>
            select j.name from jobs j
        </sql>
        <template>
    <table class="table">
        <tr>
            #foreach($col in $columns)
                <th>$col</th>
            #end
        </tr>
        #foreach($row in $data)
            <tr>
                #foreach($col in $columns)
                    <td>$row.get($col)</td>
                #end
            </tr>
        #end
    </table>
        </template>
    </query>
</queries>
 * 
 * The plugin is located inside the project pages and executes the queries referred by the query parameter
 * 
 *  [{DB query='myQueries'/}]

 * The queries and the XML have to be placed inside the templates folder's subfolder 'queries'
 */
public class DBPlugin extends AbstractCodeBeamerWikiPlugin {

    /** Logger instance. */
    private static final Logger log = Logger.getLogger(DBPlugin.class);

    /* (non-Javadoc)
     * @see com.calsanix.jspwiki.plugin.WikiPlugin#execute(com.calsanix.jspwiki.WikiContext, java.util.Map)
     */
    @Override
    public String execute(WikiContext wcontext, Map params) throws PluginException {
        // Any failure from process, including a PluginException it raises itself, is logged and
        // rewrapped as a new PluginException with the same message.
        try {
            return process(wcontext, params);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new PluginException(ex.getMessage(), ex);
        }
    }
    
    /**
     * The main processing method.
     */
    private String process(WikiContext wcontext, Map params) throws Exception {
        // The project id and the request principal, cast to UserDto, are the only values later put
        // into the Velocity context alongside the query results.
        ProjectDto project = ControllerUtils.getCurrentProject(wcontext.getHttpRequest());
        Integer projectId = project.getId();
        UserDto user = (UserDto) wcontext.getHttpRequest().getUserPrincipal();
        
        // getting the location of the XML file
        String xmlExtension = ".xml";
        String queryXmlFileName = StringUtils.trimToEmpty((String)params.get("query"));
        // The suffix is added only when missing, so query='myQueries' becomes myQueries.xml while
        // 'myQueries.xml' is kept unchanged.
        if (!queryXmlFileName.endsWith(xmlExtension)) {
            queryXmlFileName = queryXmlFileName + xmlExtension;
        }
        
        File queriesDir = getQueriesDir();
        File queryXmlFile = new File(queriesDir, queryXmlFileName);
        // Both paths are made absolute and normalized before comparing, so a name such as
        // ../other.xml resolves outside the folder and is rejected, while sub/q.xml stays inside
        // and is accepted.
        if (!queryXmlFile.toPath().toAbsolutePath().normalize().startsWith(queriesDir.toPath().toAbsolutePath().normalize())) {
            throw new PluginException("Query definition must be located in the queries folder: " + queryXmlFileName);
        }
        
        // loading the XML file
        Configuration config = XmlConfigLoader.loadXMLConfiguration(queryXmlFile, false);
        // The root attribute throw-permission-denied defaults to true; when it is false, a denied
        // query contributes the text "Permission denied" and the remaining queries still run.
        boolean throwPermisionException = config.getBoolean("queries[@throw-permission-denied]", true);
        
        StringBuffer result = new StringBuffer();
        
        // getting all query nodes under the "queries" root
        List queries = config.getList("queries.query.template");
        // The count of template elements is used as the number of queries, and each index i
        // addresses the i-th query node in processQuery.
        for (int i = 0; i < queries.size(); ++i){
            String out = processQuery(wcontext, throwPermisionException, projectId, user, config, i);
            if(out != null) {
                result.append(out);
            }
        }
        
        return result.toString();
    }

    private String processQuery(WikiContext wcontext, boolean throwPermisionException, Integer projectId, UserDto user, Configuration config, int counter) throws Exception {
        // The index is zero-based in the configuration key syntax, so counter 2 builds
        // queries.query(2), the third query node.
        String prefix = "queries.query(" + counter + ")";
        // check the permission if specified
        String permission = StringUtils.trimToNull(config.getString(prefix + "[@permission]", null));
        // The permission attribute is treated as a servlet role name; when it is absent or blank,
        // no check is made.
        if (permission != null && !wcontext.getHttpRequest().isUserInRole(permission)) {
            log.warn("User doesn't have permission <" + permission + ">");
            String message = "Permission denied";
            if (throwPermisionException) {
                throw new PluginException(message);                
            } else {
                return message;
            }
        }

        // getting the content of the SQL query either from the file or from the XML itself
        String templateAttributePrefix = prefix + ".template";
        String queryAttributePrefix = prefix + ".sql";
        
        String queryContent = null;
        // A non-blank file attribute on the sql element takes precedence over inline SQL text, and
        // the file is read from the queries folder.
        String queryFileName = config.getString(queryAttributePrefix + "[@file]", null);
        if (StringUtils.isBlank(queryFileName)) {
            queryContent = StringUtils.trimToNull(config.getString(queryAttributePrefix));
        } else {
            queryContent = getTemplateFile(queryFileName);
        }
        log.info("Query content <" + queryContent + ">");
        
        // getting the content of the template either from the file or from the XML itself
        String templateContent = null;
        String templateFileName = config.getString(templateAttributePrefix + "[@file]", null);
        if (StringUtils.isBlank(templateFileName)) {
            templateContent = StringUtils.trimToNull(config.getString(templateAttributePrefix));
        } else {
            templateContent = getTemplateFile(templateFileName);
        }        
        
        // The wiki attribute on the template element defaults to false; when it is true, the
        // rendered output is further converted from wiki markup to HTML.
        boolean isWikiPostRendering = config.getBoolean(templateAttributePrefix + "[@wiki]", false);
        
        log.info("queryFileName <" + queryFileName + "> templateFileName <" + templateFileName + ">");

        // putting the variable in the context
        VelocityContext context = new VelocityContext();
        context.put("projectId", projectId);
        context.put("user", user);
        
        // processing the SQL statement for variables
        String processedQuery = TemplateRenderer.getInstance().render(queryContent, context).trim();
        
        String upperCaseQuery = processedQuery.toUpperCase();
        // The check compares only the upper-cased prefix, so "select ..." and "Show tables" pass,
        // while a statement beginning with WITH or UPDATE is rejected.
        if (!upperCaseQuery.startsWith("SELECT") && !upperCaseQuery.startsWith("SHOW")) {
            throw new PluginException("Only SELECT and SHOW are allowed");
        }
        
        // Query.execQuery fills this list with the column names, in the same order as the
        // positions in each returned Object[] record.
        List columns = new ArrayList(); //will be filled in
        List data = Query.execQuery(processedQuery, columns);
        List queryResults = new ArrayList(data.size());
        for (Iterator it = data.iterator(); it.hasNext();){
            Map row = new HashMap();
            queryResults.add(row);
            
            Object[] record = (Object[]) it.next();
            
            // Each record becomes a map from column name to value, so columns [name] and record
            // ["p1"] give {name=p1}. If two columns share a name, the later value overwrites the
            // earlier one in the HashMap.
            for (int i = 0, len = record.length; i < len; ++i){
                row.put(columns.get(i), record[i]);
            }
        }
        // The data and columns entries are added to the same context that already holds projectId
        // and user, so the template can use all four.
        context.put("data", queryResults);
        context.put("columns", columns);

        // rendering the template, then the optional wiki markup processing
        String result = TemplateRenderer.getInstance().render(templateContent, context);
        if (isWikiPostRendering) {
            result = WikiMarkupProcessor.getInstance().transformToHtml(result, "W");
        }
        
        return result;
    }
    
    /**
     * Getting the content of the template file.
     * 
     * @param filename the name of the file
     * @return the content of the file
     */
    private String getTemplateFile(String filename) throws IOException {
        // The trimmed name is resolved relative to the queries folder. It is used for both SQL
        // files and template files.
        File file = new File(getQueriesDir(), filename.trim());
        log.info("File: " + file.getAbsolutePath() + " input: <" + filename + ">");
        String content = Common.readFileToString(file);
        log.info("Content <" + content + ">");
        return content;
    }
    
    /**
     * Get the location of the queries folder
     * 
     * @return queries folder. e.g. data/templates/queries
     */
    private File getQueriesDir() {
        // The queries folder is always the fixed "queries" subfolder of the templates directory,
        // so process and getTemplateFile resolve names against the same base.
        File templateDir = CBPaths.getInstance().getTemplatesDir();
        return new File(templateDir, "queries");
    }
}
