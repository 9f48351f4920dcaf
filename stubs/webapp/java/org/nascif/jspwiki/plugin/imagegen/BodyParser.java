/*
 * Stand-in for org.nascif.jspwiki.plugin.imagegen.BodyParser of a wiki chart plugin (no registry serves it).
 * Written for its caller, wiki/plugins/chart/ChartParameters: a chart body may hold plugin calls
 * ("[{DataSet ...}]") that produce the chart data; each is run by the wiki engine and replaced by its output.
 */
package org.nascif.jspwiki.plugin.imagegen;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.PluginContent;

public class BodyParser {

	/** @return the body with each plugin call "[{Name ...}]" replaced by what the plugin returns */
	public String evalBody(WikiContext context, String body) throws Exception {
		StringBuilder result = new StringBuilder(body.length());
		int from = 0;
		for (int start; (start = body.indexOf("[{", from)) != -1;) {
			// the end of the call: the "}]" that closes it, nested calls included
			int end = start + 2;
			for (int depth = 1; depth > 0; end++) {
				if (end + 1 >= body.length()) {
					throw new IllegalArgumentException("Unterminated plugin call: " + body.substring(start));
				}
				if (body.startsWith("[{", end)) {
					depth++;
					end++;
				} else if (body.startsWith("}]", end)) {
					depth--;
					end++;
				}
			}
			PluginContent plugin = PluginContent.parsePluginLine(context, body.substring(start + 1, end - 1));
			result.append(body, from, start);
			result.append(context.getEngine().getPluginManager().execute(context, plugin.getPluginName(), plugin.getPluginParams()));
			from = end;
		}
		return result.append(body.substring(from)).toString();
	}
}
