package com.calsanix.jspwiki.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiEngine;

/**
 * Finds and runs the plugins of the wiki. A plugin name is a class name, either fully qualified
 * or relative to one of the packages of "jspwiki.plugin.searchPath" (comma separated) or of
 * this package; "Name" also finds the class "NamePlugin" (as PluginRenderingInterceptorForEditing
 * takes "Table" and "TablePlugin" for the same plugin).
 */
public class PluginManager {

	public static final String PROP_SEARCHPATH = "jspwiki.plugin.searchPath";
	public static final String PARAM_BODY = "_body";
	public static final String PARAM_CMDLINE = "_cmdline";

	private final List<String> m_searchPath = new ArrayList<String>();

	public PluginManager(WikiEngine engine, Properties props) {
		for (String pkg : props.getProperty(PROP_SEARCHPATH, "").split(",")) {
			if (pkg.trim().length() > 0) {
				m_searchPath.add(pkg.trim());
			}
		}
		m_searchPath.add(PluginManager.class.getPackage().getName());
	}

	/**
	 * @return the class of the named plugin
	 * @throws ClassNotFoundException if no package of the search path holds it
	 */
	public Class<?> findPluginClass(String name) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = PluginManager.class.getClassLoader();
		}
		try {
			return Class.forName(name, false, loader);
		} catch (ClassNotFoundException ex) {
			for (String pkg : m_searchPath) {
				for (String className : new String[] { pkg + "." + name, pkg + "." + name + "Plugin" }) {
					try {
						return Class.forName(className, false, loader);
					} catch (ClassNotFoundException notThere) {
						// try the next name or package
					}
				}
			}
		}
		throw new ClassNotFoundException("No plugin " + name + " in " + m_searchPath);
	}

	/**
	 * Runs the named plugin with the given parameters.
	 *
	 * @return the HTML of the plugin
	 */
	public String execute(WikiContext context, String name, Map<String, Object> params) throws PluginException {
		Object plugin;
		try {
			Class<?> pluginClass = findPluginClass(name);
			if (!WikiPlugin.class.isAssignableFrom(pluginClass)) {
				throw new PluginException(name + " is not a wiki plugin");
			}
			plugin = pluginClass.newInstance();
		} catch (ClassNotFoundException ex) {
			throw new PluginException("Could not find plugin " + name, ex);
		} catch (ReflectiveOperationException ex) {
			throw new PluginException("Cannot create plugin " + name, ex);
		}
		if (!(plugin instanceof WikiPlugin)) {
			throw new PluginException(name + " is not a wiki plugin");
		}
		return ((WikiPlugin) plugin).execute(context, params);
	}

	/**
	 * Parses plugin arguments: <code>name=value name2='value with spaces' ...</code>. The whole
	 * line goes to "_cmdline"; text after the first empty line is the body ("_body").
	 */
	public static Map parseArgs(String argstring) throws IOException {
		Map<String, Object> args = new LinkedHashMap<String, Object>();
		args.put(PARAM_CMDLINE, argstring);
		String param = null;
		boolean potentialEmptyLine = false;
		int i = 0;
		int len = argstring.length();
		while (i < len) {
			char c = argstring.charAt(i);
			String token = null;
			if (c == '\n') {
				if (potentialEmptyLine) {
					args.put(PARAM_BODY, argstring.substring(i + 1));
					return args;
				}
				potentialEmptyLine = true;
				i++;
			} else if (c == '\r' || c == '=' || Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'' || c == '"') {
				int end = argstring.indexOf(c, i + 1);
				if (end == -1) {
					throw new IOException("Unterminated quote in plugin parameters: " + argstring);
				}
				token = argstring.substring(i + 1, end);
				i = end + 1;
				potentialEmptyLine = false;
			} else {
				int end = i;
				while (end < len && !Character.isWhitespace(argstring.charAt(end)) && argstring.charAt(end) != '=') {
					end++;
				}
				token = argstring.substring(i, end);
				i = end;
				potentialEmptyLine = false;
			}
			if (token != null) {
				if (param == null) {
					param = token;
				} else {
					args.put(param, token);
					param = null;
				}
			}
		}
		return args;
	}
}
