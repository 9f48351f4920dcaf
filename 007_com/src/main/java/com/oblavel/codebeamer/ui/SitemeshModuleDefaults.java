/*
 * Keeps a registry of per-module page defaults (module name, module CSS class, optional
 * stylesheet) and builds the Sitemesh meta tags that pick a decorator for a page. Each constructor
 * call puts the new instance into the shared static map under its module name. The public
 * constants below therefore fill the registry as the class initializes, and getModuleDefaults
 * later looks entries up by that name.
 */
package com.oblavel.codebeamer.ui;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class SitemeshModuleDefaults implements Serializable {
    private static final Logger logger = Logger.getLogger(SitemeshModuleDefaults.class);

    /**
     * Must stay declared above the constants: static initializers run in textual order, and each
     * constructor call below puts into this map, which would still be null if it were declared
     * later.
     */
    private static Map<String, SitemeshModuleDefaults> moduleDefaults = new HashMap<String, SitemeshModuleDefaults>();

    private String module;

    private String breadcrumbStyle;
    /**
     * The stylesheet of this module
     */
    private String stylesheet;

    /**
     * The CSS class of this module
     */
    private String moduleCSSClass;

    /**
     * Arguments are the registry key, the CSS class (may hold several space-separated classes, as
     * BASELINES and CMDB show), and a stylesheet name or empty string when there is none.
     */
    public static final SitemeshModuleDefaults ADMIN = new SitemeshModuleDefaults("sysadmin", "sysadminModule", "");
    public static final SitemeshModuleDefaults LICENSE = new SitemeshModuleDefaults("license", "sysadminModule", "");
    public static final SitemeshModuleDefaults TRACKER = new SitemeshModuleDefaults("tracker", "trackersModule", "");
    public static final SitemeshModuleDefaults BUILD = new SitemeshModuleDefaults("build", "buildsModule", "");
    public static final SitemeshModuleDefaults CHAT = new SitemeshModuleDefaults("chat", "chatModule", "");
    public static final SitemeshModuleDefaults DOCUMENTS = new SitemeshModuleDefaults("docs", "documentsModule", "");
    public static final SitemeshModuleDefaults BASELINES = new SitemeshModuleDefaults("baselines", "documentsModule baselinesModule", "");

    public static final SitemeshModuleDefaults FORUM = new SitemeshModuleDefaults("forum", "forumsModule", "");
    public static final SitemeshModuleDefaults LABELS = new SitemeshModuleDefaults("labels", "labelsModule", "");
    public static final SitemeshModuleDefaults SOURCES = new SitemeshModuleDefaults("sources", "sourceCodeModule", "sources.css");
    public static final SitemeshModuleDefaults REPORT = new SitemeshModuleDefaults("queries", "reportModule", "");
    public static final SitemeshModuleDefaults SEARCH = new SitemeshModuleDefaults("global_search", "searchModule", "search.css");
    /**
     * Shares the key "queries" with REPORT; being constructed later, its put replaces REPORT, so
     * getModuleDefaults("queries") returns QUERIES.
     */
    public static final SitemeshModuleDefaults QUERIES = new SitemeshModuleDefaults("queries", "queriesModule", "");
    public static final SitemeshModuleDefaults WIKI = new SitemeshModuleDefaults("wikispace", "wikiModule", "");

    public static final SitemeshModuleDefaults WORKSPACE = new SitemeshModuleDefaults("project_browser", "workspaceModule", "");

    public static final SitemeshModuleDefaults MEMBERS = new SitemeshModuleDefaults("members", "membersModule", "");

    public static final SitemeshModuleDefaults MY_START = new SitemeshModuleDefaults("mystart", "workspaceModule", "");

    public static final SitemeshModuleDefaults CMDB = new SitemeshModuleDefaults("cmdb", "trackersModule CMDBModule", "");

    public SitemeshModuleDefaults(String module, String moduleCSSClass, String stylesheet) {
        this.module = module;
        this.stylesheet = stylesheet;
        this.moduleCSSClass = moduleCSSClass;

        // Registers on construction; a new instance with an existing module name overwrites that
        // registry entry.
        moduleDefaults.put(module, this);
    }

    /**
     * Returns null both for a null name and for a name with no registered defaults; only the
     * unknown-name case is logged, at debug level.
     */
    public static SitemeshModuleDefaults getModuleDefaults(String moduleName) {
        if (moduleName == null) {
            return null;
        }
        SitemeshModuleDefaults def = moduleDefaults.get(moduleName);
        if ((def == null) && logger.isDebugEnabled()) {
            logger.debug("Invalid module name '" + moduleName + "'");
        }
        return def;
    }

    public String getBreadcrumbStyle() {
        return breadcrumbStyle;
    }

    public String getModuleCSSClass() {
        return moduleCSSClass;
    }

    public String getStylesheet() {
        return stylesheet;
    }

    public String getModule() {
        return module;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    /**
     * Emits newline-separated meta tags: decorator is "popup" or "main", useModuleDefaults and
     * module are added only for a non-null module, pageTitle only for a non-null title. For
     * example ("docs", false, null) yields decorator=main, useModuleDefaults=true and module=docs.
     * The module is not checked against the registry.
     */
    public static String getModuleDefaultsMetaTags(String module, boolean popup, String pageTitle) {
        String meta = "<meta name=\"%s\" content=\"%s\"/>\n";
        String html = String.format(meta, "decorator", (popup ? "popup" : "main"));
      if (module != null) {
          html += String.format(meta, "useModuleDefaults", Boolean.TRUE.toString()) +
                  String.format(meta, "module", module);
      }
      if(pageTitle!=null)
          html += String.format(meta, "pageTitle", pageTitle);
        return html;
    }
}
