package com.oblavel.codebeamer.wiki.hook;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.PluginContent;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Allows to rewrite a plugin's contents before it is written back to the existing Wiki page.<br>
 * Sublclasses should override {@link #rewriteBody(String)} and/or {@link #rewriteParameters(Map)} as needed.
 */
public class WikiPluginRewriterHook {

	private static final Logger logger = Logger.getLogger(WikiPluginRewriterHook.class);

	protected PluginContent pluginContent;

	/**
	 * Constructs a new plugin rewriter and binds the given plugin markup to the hook.
	 */
	public WikiPluginRewriterHook(PluginContent pluginContent) {
		this.pluginContent = pluginContent;
	}

	public String rewrite(WikiContext context, AbstractMarkupModifierHook hook) {
		// A hook gets a change only when rewrite() produced a source, so a null result leaves the
		// hook untouched.
		final String rebuiltPluginSource = rewrite();
		if (rebuiltPluginSource != null) {
			if (hook != null) {
				hook.addChange(context, rebuiltPluginSource);
			}
		}

		return rebuiltPluginSource;
	}

	/**
	 * If true the plugin source is only rebuilt when the parameters or the body have changed.
	 */
	protected boolean onlyRewriteWhenChangeDetected = true;

	/**
	 * Uses {@link #rewriteBody(String)} and {@link #rewriteParameters(Map)} to obtain the updated plugin source.
	 * Returns null if the rewriter decides that no change is necessary (e.g. because no change detected in the body or parameters)
	 */
	public String rewrite() {
		if (logger.isDebugEnabled()) {
			logger.debug("Rewriting plugin's sources <" + this.pluginContent.getPluginMarkup() + ">");
		}

		Map<String, Object> params = this.pluginContent.getPluginParams();
		if (params == null) {
			params = Collections.emptyMap();
		}

		// Two separate copies are taken so that a subclass which changes the map it gets in place
		// still leaves originalParams unchanged for the change check.
		Map<String, Object> originalParams = new LinkedHashMap<>(params);
		Map<String, Object> rewrittenParams = new LinkedHashMap<>(params);

		// give subclasses to opportunity to modify params
		rewrittenParams = rewriteParameters(rewrittenParams);

		String body = getPluginBody(this.pluginContent);

		// give subclasses to opportunity to modify body
		String rewrittenBody = rewriteBody(body);

		// A change is detected when the maps or the bodies differ. Since LinkedHashMap equality
		// ignores order, reordering parameters alone does not count as a change.
		boolean changed = !Objects.equals(originalParams, rewrittenParams) || !Objects.equals(body, rewrittenBody);
		if (!changed) {
			logger.debug("No change found in plugin");
		}

		// only if change detected
		boolean rewrite = !this.onlyRewriteWhenChangeDetected || changed;

		if (rewrite) {
			final String rebuiltPluginSource = rebuildPluginSource(rewrittenParams, rewrittenBody);
			if (logger.isDebugEnabled()) {
				logger.debug("Rebuilt plugin sources:" + rebuiltPluginSource);
			}
			return rebuiltPluginSource;
		}

		return null;
	}

	/** pseudo plugin params that should not be persisted back */
	public static final List<String> PSEUDO_PLUGIN_PARAMS = Arrays.asList("_body", "_cmdline");

	/**
	 * Turn the parameters into the original command line format: <code>property1='value1' property2='value2'</code>
	 */
	public static String buildCommandLine(Map<String, ?> params) {

		if (params == null) {
			return null;
		}

		final StringBuilder buf = new StringBuilder(params.size() * 20);

		for (Map.Entry<String, ?> e : params.entrySet()) {
			final String key = e.getKey();
			// "_body" and "_cmdline" come back in the parameter map but are not real parameters.
			// Writing them back would duplicate the body and the raw command line.
			if (PSEUDO_PLUGIN_PARAMS.contains(key)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Don't write back pseudo param:" + key);
				}
				continue;
			}

			final Object val = e.getValue();
			// Entries with a null value are dropped entirely, which is how a subclass can remove a
			// parameter.
			if (val != null) {
				if (buf.length() > 0) {
					buf.append(" ");
				}
				// The value is written as is, so a value that itself contains a single quote is
				// not escaped.
				buf.append(key).append("='").append(val).append("'"); // quote value as they may have spaces
			}
		}

		return buf.toString();
	}

	/**
	 * Assemble a plugin's source from its parts.
	 *
	 * @param pluginName
	 *            the plugin's own name
	 * @param params
	 *            the parameters of the plugin
	 * @param body
	 *            the contents/body of the plugin
	 * @return the plugin's source that can go into the Wiki page, including the enclosing { } symbols.
	 */
	public static final String buildPluginSource(String pluginName, Map<String, Object> params, String body) {

		final StringBuilder buf = new StringBuilder(300);
		buf.append("{" + pluginName);
		if (params != null) {
			// A non-null but empty map still appends a space, giving "{Name }".
			buf.append(" ").append(buildCommandLine(params));
		}

		// A blank body, including one of only whitespace, is omitted together with its separating
		// empty line.
		if (!StringUtils.isBlank(body)) {
			// an empty line separates the parameters from the body
			buf.append("\n\n");
			buf.append(body);
		}
		buf.append("}");

		return buf.toString();
	}

	/**
	 * Assemble markup for the current plugin making sure that the parameters are still in the original order.
	 *
	 * @param rewrittenAttributes
	 *            the rewritten parameters of the plugin
	 * @param rewrittenBody
	 *            the rewritten body of the plugin
	 */
	protected String rebuildPluginSource(Map<String, Object> rewrittenAttributes, String rewrittenBody) {

		final Map<String, Object> attributesInSameOrderAsOriginal = sortParamsToOriginalOrder(rewrittenAttributes);
		return buildPluginSource(this.pluginContent.getPluginName(), attributesInSameOrderAsOriginal, rewrittenBody);
	}

	/**
	 * @return a version of the given parameter list in which the parameters that exist in the plugin markup are sorted in the same order as the markup
	 * is using them. The other, new parameters will be listed at the end, using the normal alphabetical order.
	 */
	private Map<String, Object> sortParamsToOriginalOrder(Map<String, Object> rewrittenAttributes) {

		if (rewrittenAttributes == null) {
			return rewrittenAttributes;
		}

		// A missing command line becomes "", so every key counts as new and the order falls back
		// to alphabetical.
		final String cmdLine = StringUtils.defaultString(getPluginCommandLine(this.pluginContent));

		// The comparator orders keys by where they first appear in the original command line. Keys
		// that appear come first, and unknown keys follow in alphabetical order. For example, with
		// cmdline "b='1' a='2'" and keys {a, b, c}, the order is b, a, c.
		final Map<String, Object> attributesInSameOrderAsOriginal = new TreeMap<>((attr1, attr2) -> {

					// indexOf matches the name anywhere in the text, so a key that also occurs
					// inside another key or a value can be placed by that earlier occurrence.
					int idx1 = cmdLine.indexOf(attr1);
					int idx2 = cmdLine.indexOf(attr2);
					if (idx1 != -1 && idx2 != -1) {
						// same position (one name is a prefix of the other): keep both keys distinct
						return idx1 != idx2 ? idx1 - idx2 : attr1.compareTo(attr2);
					} else if (idx1 != -1) {
						return -1; // prefer known attributes to new ones
					} else if (idx2 != -1) {
						return 1; // ditto
					} else {
						return attr1.compareTo(attr2); // both are new
					}
				}

		);
		// Keys the comparator treats as equal would collapse into one entry, so the tie-break on
		// compareTo above keeps distinct names apart.
		attributesInSameOrderAsOriginal.putAll(rewrittenAttributes);
		return attributesInSameOrderAsOriginal;
	}

	/**
	 * At rewrite: allows the implementing class to modify the parameters of the plugin.
	 */
	protected Map<String, Object> rewriteParameters(Map<String, Object> params) {
		return params;
	}

	/**
	 * At rewrite: allows the implementing class to modify the body contents of the plugin.
	 */
	protected String rewriteBody(String body) {
		return body;
	}

	/**
	 * @return a new instance of the plugin that is represented by the given {@link PluginContent}, or null if it can not be created
	 * or is not of the expected class.
	 */
	public static <T> T createPluginInstance(WikiContext context, PluginContent pluginContent, Class<T> expectedPluginClass) {

		if (pluginContent != null) {

			final String pluginName = pluginContent.getPluginName();

			try {
				// resolve plugin
				final Class pluginClass = context.getEngine().getPluginManager().findPluginClass(pluginName);

				if (expectedPluginClass != null) {
					// This check only runs when an expected class is given. Without one, any
					// resolved plugin class is instantiated and then cast unchecked.
					if (!expectedPluginClass.isAssignableFrom(pluginClass)) {
						// got a plugin class, but it does not implement the interface
						if (logger.isDebugEnabled()) {
							logger.debug("Plugin class " + pluginClass + " is not instance of " + expectedPluginClass);
						}
						return null;
					}
				}

				// newInstance calls the public no-argument constructor, and any failure here is
				// caught below, so the method returns null instead of throwing.
				final Object pluginInstance = pluginClass.newInstance();

				return (T) pluginInstance;
			} catch (Exception ex) {
				if (ex instanceof ClassNotFoundException) {
					logger.debug("Ignoring plugin source as the plugin's class is not found: " + pluginName, ex);
				} else {
					logger.info("Can not create instance of " + pluginName + ", reason:" + ex.getMessage(), ex);
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Plugin markup:<" + pluginContent.getPluginMarkup() + ">");
				}
			}
		}

		return null;
	}

	/**
	 * @return the body of the given plugin
	 */
	public static String getPluginBody(PluginContent pluginContent) {

		// A null parameter map means there is no body, as in rewrite(), which substitutes an empty
		// map.
		final Map params = pluginContent.getPluginParams();
		if (params == null) {
			return null;
		}
		return (String) params.get("_body");
	}

	/**
	 * @return the command line that this plugin was defined with.
	 */
	public static String getPluginCommandLine(PluginContent pluginContent) {
		final Map params = pluginContent.getPluginParams();
		if (params == null) {
			return null;
		}
		return (String) params.get("_cmdline");
	}
}
