/*
 * Wraps another plugin rendering interceptor and forwards every call to it, timing each plugin
 * with one stop watch held by the instance. shouldExecute starts a task named after the plugin,
 * and the rendered, not-rendered or exception callback that follows stops it and logs the time.
 * Each start must be followed by one of those callbacks before the next plugin starts, since the
 * stop watch is shared.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.DefaultPluginRenderingInterceptor;
import com.calsanix.jspwiki.parser.IPluginRenderingInterceptor;
import com.calsanix.jspwiki.parser.PluginContent;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Decorates the {@link IPluginRenderingInterceptor} passed in construction.
 * Measures the time elapsed from {@link #shouldExecute(WikiContext, PluginContent)} until the plugin is rendered, not rendered or fails, and logs that time
 * with DEBUG, INFO or WARN level depending on its length.
 */
public class TimedPluginRendering implements IPluginRenderingInterceptor {

	private static final Logger logger = Logger.getLogger(TimedPluginRendering.class);

	SafeStopWatch sw = new SafeStopWatch();

	IPluginRenderingInterceptor decorated;
/**
 * @param decorated if null, just does the timing log
 */
	public TimedPluginRendering(IPluginRenderingInterceptor decorated) {
		// Falling back to the default interceptor means every delegated call below always has a
		// non-null target.
		if (decorated == null) {decorated = new DefaultPluginRenderingInterceptor();}
		this.decorated=decorated;
	}

	@Override
	public boolean shouldExecute(WikiContext context, PluginContent pluginContent) {
		sw.start("Plugin-" + pluginContent.getPluginName());
		return decorated.shouldExecute(context, pluginContent);
	}

	@Override
	public String interceptRenderedPluginResult(WikiContext context, PluginContent pluginContent, String rendered) {
		// The delegate runs before the stop, so its post-processing is counted in the measured
		// time.
		String result = decorated.interceptRenderedPluginResult(context, pluginContent, rendered);
		endTiming(pluginContent);
		return result;
	}

	private void endTiming(PluginContent pluginContent) {
		endTiming(sw, pluginContent);
	}
	public static void endTiming(SafeStopWatch sw, PluginContent pluginContent) {
		sw.stop();
		Level level = Level.DEBUG;
		long time = sw.getLastTaskTimeMillis();
		// Over 50 ms logs at INFO and over 500 ms at WARN; for example 120 ms gives INFO, while
		// 700 ms gives WARN and also logs the plugin markup.
		if (time > 50) {
			level = Level.INFO;
		}
		if (time > 500) {
			level = Level.WARN;
			if (pluginContent != null) {
				logger.log(level, "Slow wiki plugin:" + pluginContent.getPluginMarkup() );
			}
		}
		logger.log(level, "Plugin rendering times:" + sw.printTasksGrouped(true) );
	}

	@Override
	public String interceptNotRenderedPluginMarkup(WikiContext context, PluginContent pluginContent, String pluginMarkup) {
		endTiming( pluginContent);
		return decorated.interceptNotRenderedPluginMarkup(context, pluginContent, pluginMarkup);
	}

	@Override
	public String handleException(WikiContext context, PluginContent pluginContent, Exception exception, String defaultErrorMessage) {
		endTiming( pluginContent);
		return decorated.handleException(context, pluginContent, exception, defaultErrorMessage);
	}

}
