package com.calsanix.jspwiki.parser;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Text;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.calsanix.jspwiki.plugin.PluginManager;

/**
 * A plugin call in a parsed document; its text is the output of the plugin, which runs (through
 * the context's {@link IPluginRenderingInterceptor}) each time the text is asked for.
 */
public class PluginContent extends Text {
	private static final long serialVersionUID = 1L;

	/** "{Name args}" or "{INSERT Name WHERE args}"; group 1 is the name. */
	private static final Pattern PLUGIN_LINE = Pattern.compile("^\\{?\\s*(?:INSERT\\s+)?([\\w\\._]+)[ \\t]*(?:WHERE[ \\t]+)?", Pattern.DOTALL);

	private final String m_pluginName;
	private final Map<String, Object> m_params;
	private final String m_markup;
	/**
	 * Transient, so a deserialized instance has no context of its own.
	 */
	private transient WikiContext m_context;

	public PluginContent(WikiContext context, String pluginName, Map<String, Object> params, String markup) {
		m_context = context;
		m_pluginName = pluginName;
		m_params = params;
		m_markup = markup;
	}

	/**
	 * Parses the inside of a plugin link, "{Name param='value' ...}".
	 */
	@SuppressWarnings("unchecked")
	public static PluginContent parsePluginLine(WikiContext context, String commandline) throws PluginException {
		Matcher m = PLUGIN_LINE.matcher(commandline);
		if (!m.find()) {
			throw new PluginException("Not a plugin call: " + commandline);
		}
		// Arguments are the text after the name and any WHERE. A closing brace is cut, so "{Foo
		// a=1}" gives "a=1".
		String args = commandline.substring(m.end());
		if (args.endsWith("}")) {
			args = args.substring(0, args.length() - 1);
		}
		try {
			// The markup is rebuilt inside square brackets, for example "[{Foo a=1}]".
			return new PluginContent(context, m.group(1), PluginManager.parseArgs(args), "[" + commandline + "]");
		} catch (IOException ex) {
			throw new PluginException("Cannot read plugin parameters of " + m.group(1), ex);
		}
	}

	public String getPluginName() {
		return m_pluginName;
	}

	/**
	 * @return the parameters; "_cmdline" is the parameter line, "_body" the text after the first empty line
	 */
	public Map<String, Object> getPluginParams() {
		return m_params;
	}

	public Object getParameter(String name) {
		return m_params.get(name);
	}

	/**
	 * @return the plugin call as written, with its brackets
	 */
	public String getPluginMarkup() {
		return m_markup;
	}

	private WikiContext getContext() {
		Document doc = getDocument();
		// The owning document's context wins. The context given at construction is used only when
		// the node is not in a WikiDocument or that document has none.
		if (doc instanceof WikiDocument && ((WikiDocument) doc).getContext() != null) {
			return ((WikiDocument) doc).getContext();
		}
		return m_context;
	}

	/**
	 * Runs the plugin and returns its HTML.
	 */
	@Override
	public String getText() {
		WikiContext context = getContext();
		IPluginRenderingInterceptor interceptor = context.getPluginRenderingInterceptor();
		if (interceptor == null) {
			interceptor = new DefaultPluginRenderingInterceptor();
		}
		// A declined plugin is not run, and the interceptor chooses what stands in for its markup.
		if (!interceptor.shouldExecute(context, this)) {
			return interceptor.interceptNotRenderedPluginMarkup(context, this, m_markup);
		}
		try {
			// The plugin runs again on every call, so its output is never cached here.
			String result = context.getEngine().getPluginManager().execute(context, m_pluginName, m_params);
			return interceptor.interceptRenderedPluginResult(context, this, result);
		} catch (Exception ex) {
			// The message is HTML-escaped before it goes into the error span, and the interceptor
			// decides whether that span is shown.
			String message = "<span class=\"error\">" + JSPWikiMarkupParser.escapeHTMLEntities("Plugin " + m_pluginName + " failed: " + ex.getMessage()) + "</span>";
			return interceptor.handleException(context, this, ex, message);
		}
	}

	@Override
	public String getValue() {
		// Reading the value also runs the plugin.
		return getText();
	}

	@Override
	public String toString() {
		return "PluginContent[" + m_markup + "]";
	}
}
