/*
 * Holds the per-module layout settings (module key, breadcrumb style, CSS class, stylesheet) and
 * keeps a static lookup of them by module key. Each constant registers itself in the shared map
 * from its constructor during class initialization, so every constant can be found by name through
 * getModuleDefaults. CMDB is built by copying TRACKER and renaming its key.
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
	 * Must stay declared above the constants: static initializers run in text order, so moving it
	 * below them would leave the map null when the first constructor calls put.
	 */
	private static Map<String,SitemeshModuleDefaults> moduleDefaults = new HashMap<String, SitemeshModuleDefaults>();

	private String  module;

    private String breadcrumbStyle;

    private String stylesheet;

    private String moduleCSSClass;

    /**
     * Arguments are in the order module, breadcrumb style, CSS class, stylesheet, which differs
     * from the order of the getters and fields.
     */
    public static final SitemeshModuleDefaults ADMIN = new SitemeshModuleDefaults(
		"sysadmin",
		"menubar_sysadmin",
		"sysadminModule",
		"sysadmin.css");

	public static final SitemeshModuleDefaults TRACKER = new SitemeshModuleDefaults(
		"tracker",
		"menubar_tracker",
		"trackersModule",
		"tracker.css");

	// this is the odd one out as clone of TRACKER

	public static final SitemeshModuleDefaults CMDB;
	static {
		try {
			// The shallow copy shares all of TRACKER's values, so CMDB has tracker's breadcrumb
			// style, CSS class and stylesheet under a different key.
			CMDB = TRACKER.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Can not happen", e);
		}
		CMDB.setModule("cmdb");
		// Cloning does not run the constructor, so the copy is added to the map here by hand.
		moduleDefaults.put(CMDB.getModule(), CMDB);
	}

	public static final SitemeshModuleDefaults BUILD = new SitemeshModuleDefaults(
		"build",
		"menubar_build",
		"buildsModule",
		"build.css"
	);

	public static final SitemeshModuleDefaults CHAT = new SitemeshModuleDefaults(
		"chat",
		"menubar_chat",
		"chatModule",
		"chat.css"
	);

	public static final SitemeshModuleDefaults DOCUMENTS = new SitemeshModuleDefaults(
		"docs",
		"menubar_docs",
		"documentsModule",
		"doc.css"
	);

	public static final SitemeshModuleDefaults FORUM = new SitemeshModuleDefaults(
		"forum",
		"menubar_forum",
		"forumsModule",
		"forum.css"
	);

	/**
	 * A null breadcrumb style is stored as given; the constants with null here are LABELS, SEARCH
	 * and WORKSPACE.
	 */
	public static final SitemeshModuleDefaults LABELS = new SitemeshModuleDefaults(
		"labels",
		null,
		"labelsModule",
		"labels.css"
	);

	public static final SitemeshModuleDefaults SOURCES = new SitemeshModuleDefaults(
		"sources",
		"menubar_sources",
		"sourceCodeModule",
		"sources.css"
	);

	public static final SitemeshModuleDefaults REPORT = new SitemeshModuleDefaults(
		"report",
		"menubar_report",
		"reportModule",
		"report.css"
	);

	public static final SitemeshModuleDefaults SEARCH = new SitemeshModuleDefaults(
		"global_search",
		null,
		"searchModule",
		"search.css"
	);

	public static final SitemeshModuleDefaults WIKI = new SitemeshModuleDefaults(
		"wikispace",
		"menubar_wikispace",
		"wikiModule",
		"wikispace.css"
	);

	public static final SitemeshModuleDefaults WORKSPACE = new SitemeshModuleDefaults(
		"project_browser",
		null,
		"workspaceModule",
		"workspace.css"
	);

	public static final SitemeshModuleDefaults MEMBERS = new SitemeshModuleDefaults(
		"members",
		"menubar_members",
		"membersModule",
		"members.css"
	);

	/**
	 * Shares WORKSPACE's CSS class and stylesheet but is registered under its own key, so neither
	 * entry replaces the other.
	 */
	public static final SitemeshModuleDefaults ACCOUNT_INFO = new SitemeshModuleDefaults(
		"account_info",
		"",
		"workspaceModule",
		"workspace.css"
	);

	public SitemeshModuleDefaults(String module, String breadcrumbStyle, String moduleCSSClass, String stylesheet) {
		this.breadcrumbStyle = breadcrumbStyle;
		this.module = module;
		this.stylesheet = stylesheet;
		this.moduleCSSClass = moduleCSSClass;
		// Registration happens for every instance, not only the constants; a new instance with an
		// existing key replaces the earlier map entry.
		moduleDefaults.put(module, this);
	}

    public static SitemeshModuleDefaults getModuleDefaults(String moduleName) {
    	// Some quick return if moduleName is null, or is not valid
    	if (moduleName == null) {
    		// Null input returns null without a warning, while an unknown key returns null and
    		// logs a warning.
    		return null;
    	}

    	SitemeshModuleDefaults def = moduleDefaults.get(moduleName);
    	if (def == null) {
    		logger.warn("Invalid module name '" + moduleName + "'");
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

    /**
     * <p>
     * Legacy name of the module.
     * </p>
     * <p>
     * This value is also visible for clients via HTML in META tag for JavaScript and CSS
     * declarations.
     * </p>
     *
     */
    public String getModule() {
		return module;
	}

    /**
     * Private, so the key can change only inside this class, as done for CMDB before it is
     * registered.
     */
    private void setModule(String module) {
		this.module = module;
	}

    @Override
    protected SitemeshModuleDefaults clone() throws CloneNotSupportedException {
    	return (SitemeshModuleDefaults)super.clone();
    }

    @Override
    public String toString() {
    	// Lists every field by reflection, so new fields appear in the output without edits here.
    	return ReflectionToStringBuilder.toString(this);
    }
}
