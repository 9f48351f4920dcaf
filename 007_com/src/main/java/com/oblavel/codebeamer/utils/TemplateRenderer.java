/*
 * Renders Velocity templates, given as strings, readers or paths under the template directory,
 * into trimmed strings through one lazily built VelocityEngine. Each render first runs
 * addDefaultVariables, which sets a per-thread flag choosing whether Velocity errors are logged as
 * errors or warnings and copies server, locale and helper variables into the context; it then
 * fetches the engine and evaluates. Render calls turn caught failures into onError results:
 * onError logs them at the Parameters' level and returns an HTML error page or null. Template file
 * reads are cached by path and modification time, and setExtraResourcePaths drops the engine so
 * the next render rebuilds it.
 */
package com.oblavel.codebeamer.utils;

import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.utils.ehcache.WithCache;
import com.oblavel.codebeamer.utils.velocitytool.TextFormatter;
import com.oblavel.codebeamer.utils.velocitytool.VelocityContextUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import net.sf.ehcache.Cache;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.log.LogChute;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.ui.velocity.VelocityEngineFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * Rendering simple velocity templates
 */
public class TemplateRenderer {

	private static final Logger log = Logger.getLogger(TemplateRenderer.class);

	/**
	 * Injected by Spring when this object is a managed bean; while it stays null,
	 * addDefaultVariables adds nothing but the velocityContext self-reference.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Backing store for readTemplateFile, supplied through setCache.
	 */
	private Cache cache;

	/**
	 * Shared instance built with the default constructor, so its check interval depends on
	 * development mode when the class loads.
	 */
	private static final TemplateRenderer instance = new TemplateRenderer();

	private VelocityEngine ve; // lazily created in getVelocityEngine()

	public static TemplateRenderer getInstance() {
		return instance;
	}

	/**
	 * Seconds between checks for changed template files, passed to the file resource loader when
	 * the engine is built.
	 */
	private int modificationCheckInterval = 30; // default: every 30 seconds

	protected TemplateRenderer() {
		this(Config.isDevelopmentMode() ? 1 : 30); // in developer mode, check every second
	}

	protected TemplateRenderer(int modificationCheckInterval) {
		this.modificationCheckInterval = modificationCheckInterval;
	}

	/**
	 * Synchronized so concurrent first renders build only one engine; if building fails, ve stays
	 * null and the next call tries again.
	 */
	protected synchronized VelocityEngine getVelocityEngine() {
		if (ve != null) {
			return ve;
		}

		if (Config.isDevelopmentMode()) { // getting the source dir
			// Puts the source template folder ahead of the template directory;
			// setExtraResourcePaths re-enters forceReinit, which Java's reentrant monitors allow,
			// and only clears the already null engine.
			setExtraResourcePaths("./web/config/templates/");
		}

		initVelocityEngine();

		return ve;

	}

	/**
	 * Re-initialize the Velocity engine
	 */
	public synchronized void forceReinit() {
		// Only clears the field; the engine is rebuilt on the next getVelocityEngine call, so
		// changed paths or settings take effect from then on.
		ve = null; // get rid of it
	}

	/**
	 * Comma-separated loader paths placed ahead of the template directory; null or empty adds
	 * nothing.
	 */
	private String extraResourcePaths = null;

	public void setExtraResourcePaths(String extraResourcePaths) {
		this.extraResourcePaths = extraResourcePaths;

		forceReinit();
	}

	/** this extension object allows us to downgrade parse errors to warnings */
	public static class VelocityLog4jLogger extends Log4JLogChute
	{
		/**
		 * Per-thread switch, so one render's error level does not affect renders on other threads;
		 * an unset value reads as false.
		 */
		private static ThreadLocal<Boolean> supressErrors = new ThreadLocal<Boolean>();

		public static boolean isSupressErrors() {
			return Boolean.TRUE.equals(supressErrors.get());
		}

		public static void setSupressErrors(boolean supress) {
			supressErrors.set(supress);
		}

		/**
		 * Only ERROR is changed, and only while the current thread's flag is on; every other level
		 * passes through unchanged.
		 */
		private int logAsWarningInsteadOfError(int level) {
			if (level == LogChute.ERROR_ID && isSupressErrors()) {
				level = LogChute.WARN_ID;
			}

			return level;
		}

		@Override
		public void log(int level, String message) {
			level = logAsWarningInsteadOfError(level);

			super.log(level, message);
		}
		@Override
		public void log(int level, String message, Throwable t) {
			level = logAsWarningInsteadOfError(level);

			super.log(level, message, t);
		}
	}

	private void initVelocityEngine() {
		Properties properties = new Properties();

		final File templateDir = getTemplateDir();
		// Builds the loader search order; with template dir /t this is "/t, /t/email, /t/wiki,
		// /t/wiki-plugin,/t/rss,/t/widget", and a template name is looked up in each folder in
		// turn.
		String resourcePaths = templateDir.getAbsolutePath() + ", " 														// first, the root templates dir is searched
				+ templateDir.getAbsolutePath() + "/email, "															// then the emails
				+ templateDir.getAbsolutePath() + "/wiki, " + templateDir.getAbsolutePath() + "/wiki-plugin,"			// then the wiki plugins
				+ templateDir.getAbsolutePath() + "/rss,"																// rss stuff
				+ templateDir.getAbsolutePath() + "/widget"																// widget related
			;

		if (StringUtils.isNotEmpty(extraResourcePaths)) {
			// Extra paths go first so their templates win over same-named ones in the template
			// directory, e.g. "./web/config/templates/,/t, /t/email, ...".
			resourcePaths = extraResourcePaths + "," + resourcePaths;
		}

		if (log.isDebugEnabled()) {
			log.debug("Using Velocity paths:" + resourcePaths);
		}


		properties.setProperty(VelocityEngine.FILE_RESOURCE_LOADER_PATH, resourcePaths);

		// File caching is on, and the check interval decides how soon edits on disk are picked up.
		properties.setProperty(VelocityEngine.FILE_RESOURCE_LOADER_CACHE, "true");
		properties.setProperty("file.resource.loader.modificationCheckInterval", String.valueOf(modificationCheckInterval));

		/**
		 * additional settings from velocity.properties in the template directory
		 */
		try {
			// Loaded after the defaults above, so entries in velocity.properties replace them; a
			// missing or unreadable file only logs a warning.
			PropertiesLoaderUtils.fillProperties(properties, new FileSystemResource(getTemplateFile("velocity.properties")));
		} catch (IOException ex) {
			log.warn("Could not load velocity.properties", ex);
		}

		/**
		 * We want to log errors al WARNs, errors irritate the user
		 */
		String logName = VelocityLog4jLogger.class.getName();
		// Set after velocity.properties is applied, so that file cannot replace the log system;
		// Velocity logging goes through VelocityLog4jLogger.
		properties.setProperty(VelocityEngine.RUNTIME_LOG_LOGSYSTEM_CLASS, logName);

		VelocityEngineFactory factory = new VelocityEngineFactory();

		// we want to receive logging stuff as well in velocity
		factory.setOverrideLogging(false);

		factory.setVelocityProperties(properties);

		try {
			// An exception here is logged and leaves ve null.
			ve = factory.createVelocityEngine();
			Velocity.init(properties); // also initialize the static Velocity singleton
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Outside development mode a null or missing directory only logs a warning and is returned as
	 * is; in development mode it throws IllegalArgumentException.
	 */
	private File getTemplateDir() {
		File templateDir = CBPaths.getInstance().getTemplatesDir();
		if (templateDir == null) {
			String msg = "Template directory is missing!";
			log.warn(msg);
			if(Config.isDevelopmentMode()) {
				throw new IllegalArgumentException(msg);
			}
		} else if (!templateDir.exists()) {
			String msg = "Template directory does not exist!" + templateDir.getPath();
			log.warn(msg);
			if(Config.isDevelopmentMode()) {
				throw new IllegalArgumentException(msg);
			}
		}
		return templateDir;
	}


	/**
	 * Must run before evaluation so the logging flag matches these params on the current thread;
	 * null params reset it, so a flag left by an earlier render on the same thread does not carry
	 * over.
	 */
	protected VelocityContext addDefaultVariables(VelocityContext context, Parameters params) {
		if (params != null) {
			params.configureLogging();
		} else {
			// put proper defaults
			Parameters.resetLogging();
		}

		if (applicationContext != null) {
			// The current user is read from the context's "user" key and must be a UserDto or
			// null; null params are replaced by fresh defaults.
			Map<String, Object> vars = getDefaultVariables(applicationContext, params != null ? params : new Parameters(), (UserDto) context.get("user"));

			TemplateRenderer.putMap(context, vars);
		}

		// Exposes the context to templates under its own name unless a caller already set that
		// key.
		if(context.get("velocityContext") == null) {
		    context.put("velocityContext", context);
		}

		return context;
	}
	public static Map<String, Object> getDefaultVariables(ApplicationContext applicationContext, Parameters params) {
		return getDefaultVariables(applicationContext, params, /*user=*/ null);
	}
	public static Map<String, Object> getDefaultVariables(ApplicationContext applicationContext, Parameters params, UserDto user) {
		// Insertion-ordered map of the values every template receives, sized for about 20 entries.
		Map<String, Object> context = new LinkedHashMap<String, Object>(20);

		LocationURL hostLocation = Config.getLocationURL();
		context.put("cbProtocol", hostLocation.getScheme());
		context.put("cbHost", hostLocation.getHostName());
		context.put("cbPort", Integer.toString(hostLocation.getPort()));
		context.put("cbContextPath", hostLocation.getContextPath());
		// Any failure getting the license bean only logs at info, leaving "product" out of the
		// map.
		try {
			final LicenseCode licenseCode = applicationContext.getBean(LicenseCode.class);
			context.put("product", licenseCode.getProductLicense().getType());
		} catch (final Throwable th) {
			log.info("Can not insert LicenseCode and Product to variables", th);
		}
		String cbBaseUrl;
		// absoluteUrls gives the full configured base URL; otherwise templates get only the
		// context path.
		if (params.absoluteUrls) {
			cbBaseUrl = Config.getCodeBeamerBaseUrl(true);
		} else {
			cbBaseUrl = hostLocation.getContextPath(); // just the ContextPath
		}
		context.put("cbBaseUrl", cbBaseUrl);

		// A null locale is replaced with US on the caller's Parameters object itself, so later
		// uses of that object see US too.
		if (params.locale == null) {
			params.locale = Locale.US;
		}
		context.put("numberFormat",  NumberFormat.getInstance(params.locale));

		final TextFormatter textFormatter = new TextFormatter(params.locale, params.absoluteUrls, applicationContext);
		context.put("textFormatter", textFormatter);

		// The field handler is created per user, so it is added only when a user is known.
		if (user != null) { // user aware tags
			final TrackerItemFieldHandler trackerItemFieldHandler = TrackerItemFieldHandler.getInstance(user);
			context.put("trackerItemFieldHandler", trackerItemFieldHandler);
			context.put("summaryFieldId", 3);
		}

		// allow the following linked-to classes to be used in a template
		context.put("userLink", UserLink.class);
		context.put("xssPreventionTools", XSSPreventionTools.class);

		// the year of the build date, or the current year if the build date is unknown
		Calendar cal = Calendar.getInstance();
		// Calendar starts at the current time and is moved to the build date when one is known, so
		// buildYear falls back to the current year.
		Date buildDate = Config.getBuildDate();
		if (buildDate != null) {
			cal.setTime(buildDate);
		}
		String buildYear = String.valueOf(cal.get(Calendar.YEAR));
		context.put("buildYear", buildYear);
		context.put("velocityContextUtils", VelocityContextUtils.class);
		return context;
	}

	/**
	 * Resolves filename against the template directory; when that directory is null, File treats
	 * filename on its own.
	 */
	public File getTemplateFile(String filename) {
		return new File(getTemplateDir(), filename);
	}

	public String readTemplateFile(String filename) {
		final File file = getTemplateFile(filename);
		String template = "";

		try {
			// File.lastModified is part of the key, so saving the file changes the key and forces
			// a fresh read; a missing file has lastModified 0.
			final String cacheKey = file.getAbsolutePath() + "-" + file.lastModified(); // we read the template file always (to  check the last modified)
			// The supplier runs only on a cache miss; its IOException is wrapped so it can leave
			// Supplier.get.
			template = WithCache.call(cache, cacheKey, new Supplier<String>() // we cache the template file content
			{
				@Override
				public String get()
				{
					try
					{
						return Common.readFileToString(file);
					}
					catch (IOException ex)
					{
						throw new CodebeamerRuntimeException(ex);
					}
				}
			});

		} catch (Throwable th) {
			// Any failure, read errors included, only logs a warning and the method returns the
			// empty string.
			log.warn("Couldn't read <" + filename + ">");
		}
		return template;
	}

	public void writeTemplateFile(String filename, String string) {
		File file = getTemplateFile(filename);

		try {
			Common.writeStringToFile(file, string);
		} catch (IOException ex) {
			log.warn("Couldn't write <" + file.getAbsolutePath() + ">");
			// Unlike reading, write failures are logged and then rethrown wrapped in
			// CodebeamerRuntimeException.
			throw new CodebeamerRuntimeException("Couldn't write <" + file.getAbsolutePath() + ">", ex);
		}
	}

	/**
	 * Per-render options: locale, absolute or relative URLs, whether errors render as HTML, and
	 * the log level for render failures.
	 */
	public static class Parameters {
		private Locale locale = Locale.US; // default Locale
		public boolean absoluteUrls = true;
		public boolean renderErrorsAsHtml = false; // by default not
		public static final Level DEFAULT_ERROR_LOG_LEVEL = Level.ERROR;
		private Level errorLogLevel = DEFAULT_ERROR_LOG_LEVEL;

		public Parameters() {
			// default ctor
		}

		/**
		 * Stores the locale even when null; getDefaultVariables later replaces null with US.
		 */
		public Parameters(Locale locale) {
			this.locale = locale;
		}

		/**
		 * Unlike the one-argument form, a null locale keeps the US default.
		 */
		public Parameters(Locale locale, boolean absoluteURLs) {
			if (locale != null) {
				this.locale = locale;
			}

			absoluteUrls = absoluteURLs;
		}

		/**
		 * Reads a null level as ERROR.
		 */
		public Level getErrorLogLevel() {
			return errorLogLevel == null ? DEFAULT_ERROR_LOG_LEVEL : errorLogLevel;
		}

		public Parameters setErrorLogLevel(Level errorLogLevel) {
			this.errorLogLevel = errorLogLevel;

			return this;
		}

		/**
		 * Called after the failure is logged; a successful render never returns null, so null
		 * marks a failure when HTML errors are off.
		 */
		protected String onError(Throwable th) {
			if (renderErrorsAsHtml) { // we return error stacks (viewable from the browser)
				return renderErrorAsHtml(th);
			} else {
				return null;
			}
		}

		/**
		 * Escapes both the message and the stack trace so the browser shows them as text inside a
		 * red pre block.
		 */
		public static String renderErrorAsHtml(Throwable th) {
			final String html = "<html><body><pre style='color:red;'>Failed to render because of an exception: " + HtmlUtils.htmlEscape(th.getMessage())
				+ "<br/>\n" + HtmlUtils.htmlEscape(Throwables.getStackTraceAsString(th))
				+ "</pre></body></html>";

			return html;
		}

		/**
		 * ToString method of commons lang, using reflection
		 */
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

		public void configureLogging() {
			// Suppression is on whenever the level is not the ERROR constant itself, e.g. WARN or
			// null; Velocity errors on this thread are then logged as warnings.
			VelocityLog4jLogger.setSupressErrors(errorLogLevel != Level.ERROR);
		}

		/**
		 * Turns suppression off for the current thread.
		 */
		public static void resetLogging() {
			VelocityLog4jLogger.setSupressErrors(false);
		}
	}

	public String render(Reader templateReader, VelocityContext context, Parameters params) {
		// A null context becomes an empty one so default variables still have somewhere to go.
		if (context == null) {
			context = new VelocityContext();
		}
		try {
			StringWriter writer = new StringWriter(512);
			addDefaultVariables(context, params);
			VelocityEngine engine = getVelocityEngine();

			// "VEL" is the template name Velocity uses in its log messages for this evaluation.
			engine.evaluate(context, writer, "VEL", templateReader);

			// Output is trimmed, so a successful render returns a non-null, possibly empty,
			// string.
			return writer.toString().trim(); // strip white space around
		} catch(Throwable th) {
			return onError(th, params);
		}
	}
	/**
	 * Null params log at ERROR and return null; otherwise the level comes from params and the
	 * result from Parameters.onError.
	 */
	private String onError(Throwable th, Parameters params) {
		// content parsing has gone bad
		log.log(params == null ? Parameters.DEFAULT_ERROR_LOG_LEVEL : params.errorLogLevel, "Unable to evaluate Velocity template", th);

		if (params != null) {
			return params.onError(th);
		}

		return null;
	}
	public String render(final String template, VelocityContext context, Parameters params) {
		return render(new StringReader(template), context, params);
	}

	/** a helper for ideal scenarios, where no error happens, just the rendered template */
	public String render(final String template, VelocityContext context) {
		// Default Parameters: failures are logged at ERROR and return null rather than an HTML
		// error page.
		return render(template, context, new Parameters());
	}

	/**
	 * Finds path through the loader search path built in initVelocityEngine and reads it with the
	 * configured character encoding; only Exceptions become onError results, while Errors
	 * propagate.
	 */
	public String renderTemplateOnPath(String path, VelocityContext context, Parameters params) {
		if (params == null) {
			params = new Parameters();
		}

		StringWriter writer = new StringWriter(512);
		try {
			addDefaultVariables(context, params);

			VelocityEngine engine = getVelocityEngine();
			engine.mergeTemplate(path, Config.getCharaterEncoding(), context, writer);
		} catch (Exception th) {
			return onError(th, params);
		}

		return writer.toString().trim(); // strip space around
	}

	/**
	 * Supplies the cache that readTemplateFile looks template contents up in.
	 */
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	/**
	 * In case of simple MAP-s we can use our custom tool
	 */
	public static void putMap(VelocityContext ctx, Map<String, ?> data) {
		VelocityContextUtils.putMap(ctx, data);
	}
	public static Map<String, Object> convertVelocityContextToMap(Context velocityContext) {
		return VelocityContextUtils.convertVelocityContextToMap(velocityContext);
	}

	/**
	 * Returns the failing line (with a marker line under it when a column is known) and a snippet
	 * of surrounding lines, or null for null input or any failure inside.
	 */
	public static Pair<String, String> getWhereErrorHappened(String template, ParseErrorException parserError) {
		try {
			if (template == null || parserError == null) {
				return null;
			}

			StringBuffer errorPart = new StringBuffer();
			String errorLine = null;

			// Splits on LF or CRLF; lines are counted from 1 to match the parser's line number.
			Iterable<String> lines = Splitter.on(Pattern.compile("\r?\n")).split(template);
			int lineNo = 1;
			int errLine = parserError.getLineNumber();
			for (String line : lines) {
				int delta = Math.abs(errLine - lineNo);
				if (delta < 10) {
					errorPart.append(line).append("\n");
				}

				if (delta == 0) {
					errorLine = line;

					int col = parserError.getColumnNumber();
					if (col >= 0) {
						StringBuilder errorMarker = new StringBuilder(100);
						// Pads with col - 1 spaces since the column is 1-based; column 5 gives
						// four spaces then "^ ERROR IS HERE ^", and column 0 gives no padding.
						for (int i = 0; i < col - 1; i++) {
							errorMarker.append(" ");
						}
						errorMarker.append("^ ERROR IS HERE ^");
						errorLine = errorLine + "\n" + errorMarker;

						errorPart.append(errorMarker).append("\n");
					}

				}

				lineNo++;
			}

			// errorLine stays null when the reported line lies past the template's end.
			return Pair.of(errorLine, errorPart.toString());
		} catch (Throwable th) {
			log.warn(th);
			return null;
		}
	}
}
