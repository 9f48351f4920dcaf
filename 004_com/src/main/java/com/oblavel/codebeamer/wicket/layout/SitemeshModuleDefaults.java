/*
 * Holds each module's layout defaults (module name, breadcrumb style, CSS class and stylesheet) as
 * constants. During class initialization each constant registers itself in a static map keyed by
 * module name, so getModuleDefaults can turn a name back into its instance.
 * getModuleDefaultsMetaTags builds the meta tags that carry the decorator choice, the module name
 * and the page title into a page.
 */
package com.oblavel.codebeamer.wicket.layout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class SitemeshModuleDefaults implements Cloneable, Serializable {

	private static final Logger logger = Logger.getLogger(SitemeshModuleDefaults.class);

	/**
	 * Filled by the constructor. It is declared before the constants because static initializers
	 * run in text order; declared after them, it would still be null when the first constant
	 * registers itself.
	 */
	private static Map<String, SitemeshModuleDefaults> moduleDefaults = new HashMap<String, SitemeshModuleDefaults>();

	private String module;
	private String breadcrumbStyle;
	private String stylesheet;
	private String moduleCSSClass;

	public static final SitemeshModuleDefaults ADMIN = new SitemeshModuleDefaults("sysadmin", "menubar_sysadmin", "sysadminModule", "");

	public static final SitemeshModuleDefaults LICENSE = new SitemeshModuleDefaults("license", null, "sysadminModule", "");
	
	public static final SitemeshModuleDefaults TRACKER = new SitemeshModuleDefaults("tracker", "menubar_tracker", "trackersModule", "");
	public static final SitemeshModuleDefaults CMDB;
	static {
		try {
			// clone() copies the fields without running the constructor. CMDB therefore shares
			// TRACKER's breadcrumb, CSS class and stylesheet, but must be renamed and put into the
			// map by hand. TRACKER stays registered under "tracker".
			CMDB = TRACKER.clone();
			CMDB.setModule("cmdb");
			moduleDefaults.put(CMDB.getModule(), CMDB);
		} catch(CloneNotSupportedException e) {
			throw new RuntimeException("Can not happen",e);
		}
	}

	public static final SitemeshModuleDefaults BUILD = new SitemeshModuleDefaults("build", "menubar_build", "buildsModule", "");
	public static final SitemeshModuleDefaults CHAT = new SitemeshModuleDefaults("chat", "menubar_chat", "chatModule", "");
	public static final SitemeshModuleDefaults DOCUMENTS = new SitemeshModuleDefaults("docs", "menubar_docs", "documentsModule", "");
	public static final SitemeshModuleDefaults FORUM = new SitemeshModuleDefaults("forum", "menubar_forum", "forumsModule", "");
	public static final SitemeshModuleDefaults LABELS = new SitemeshModuleDefaults("labels", null, "labelsModule", "");
	public static final SitemeshModuleDefaults SOURCES = new SitemeshModuleDefaults("sources", "menubar_sources", "sourceCodeModule", "sources.css");
	public static final SitemeshModuleDefaults REPORT = new SitemeshModuleDefaults("report", "menubar_report", "reportModule", "");
	public static final SitemeshModuleDefaults SEARCH = new SitemeshModuleDefaults("global_search", null, "searchModule", "search.css");
	public static final SitemeshModuleDefaults WIKI = new SitemeshModuleDefaults("wikispace", "menubar_wikispace", "wikiModule", "");
	public static final SitemeshModuleDefaults WORKSPACE = new SitemeshModuleDefaults("project_browser", null, "workspaceModule", "");
	public static final SitemeshModuleDefaults MEMBERS = new SitemeshModuleDefaults("members", "menubar_members", "membersModule", "");
	public static final SitemeshModuleDefaults MY_START = new SitemeshModuleDefaults("mystart", "", "workspaceModule", "");

	/**
	 * The argument order is module, breadcrumb style, CSS class, stylesheet, which differs from
	 * the field order above.
	 */
	public SitemeshModuleDefaults(String module, String breadcrumbStyle, String moduleCSSClass, String stylesheet) {
		this.breadcrumbStyle = breadcrumbStyle;
		this.module = module;
		this.stylesheet = stylesheet;
		this.moduleCSSClass = moduleCSSClass;
		// Every instance registers itself, including ones built outside this class, and a repeated
		// module name replaces the earlier entry.
		moduleDefaults.put(module, this);
	}

	public static SitemeshModuleDefaults getModuleDefaults(String moduleName) {
		// A null name returns null without a warning; an unknown name logs a warning and also
		// returns null.
		if (moduleName == null) {
			return null;
		}
		final SitemeshModuleDefaults def = moduleDefaults.get(moduleName);
		if (def==null) {
			logger.warn("Invalid module name '"+moduleName+"'");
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

	private void setModule(String module) {
		this.module = module;
	}

	@Override
	protected SitemeshModuleDefaults clone() throws CloneNotSupportedException {
		return (SitemeshModuleDefaults)super.clone();
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
	
	/**
	 * Example: module "wikispace", popup false and a null title give a decorator tag with content
	 * "main", then a useModuleDefaults tag and a module tag, each ending with a newline.
	 */
	public static String getModuleDefaultsMetaTags(String module, boolean popup, String pageTitle) {
		String meta = "<meta name=\"%s\" content=\"%s\"/>\n";
		String html = String.format(meta, "decorator", popup ? "popup" : "main");
		// The module-related tags are added only when a module is given; the decorator tag is
		// always written first.
		if (module!=null) {
			html += String.format(meta, "useModuleDefaults", "true");
			html += String.format(meta, "module", module);
		}
		if (pageTitle!=null) {
			html += String.format(meta, "pageTitle", pageTitle);
		}
		return html;
	}
}
