package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.velocitytool.TextFormatter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.ui.velocity.VelocityEngineFactory;

/**
 * Class for the Velocity template renderer.
 */
public class TemplateRenderer {

	private static final Logger log = Logger.getLogger(TemplateRenderer.class);

	@Autowired
	private LicenseCode licenseCode;

	@Autowired
	private ApplicationContext applicationContext;

	private static final TemplateRenderer instance = new TemplateRenderer();

	private VelocityEngine ve;

	/** Singleton instance of this class */
	public static TemplateRenderer getInstance() {
		return instance;
	}

	/*
	 * Seconds interval between checks in modification check in the internal
	 * velocity engine.
	 *
	 * During development the interval is one second. In production, template
	 * changes take effect in 30 seconds, if not clicking the Reload button.
	 */
	private int modificationCheckInterval = 30;

	protected TemplateRenderer() {
		// Development mode checks templates for changes every second; otherwise every 30 seconds.
		this(Config.isDevelopmentMode() ? 1 : 30);
	}

	protected TemplateRenderer(int modificationCheckInterval) {
		this.modificationCheckInterval = modificationCheckInterval;
	}

	/**
	 * Builds the engine lazily on first use after construction or forceReinit; synchronized so
	 * only one thread initializes.
	 */
	private synchronized VelocityEngine getVelocityEngine() {
		if (ve != null) {
			return ve;
		}
		initVelocityEngine();
		return ve;
	}

	/**
	 * Force reinitialization of the velocity engine.
	 * Discard the current velocity engine and use a new one instead in the next call to {@link #getVelocityEngine()}.
	 */
	public synchronized void forceReinit() {
		ve = null;
	}

	/**
	 * Extra Velocity template paths to include.
	 */
	private String extraResourcePaths = null;

	/**
	 * Override the Velocity file resource loader list of paths to search for
	 * templates. Useful to override the standard paths during testing.
	 *
	 * Multiple paths is separated with a comma.
	 *
	 * @param extraResourcePaths	 list of extra paths to be put in the resource loader list
	 */
	public void setExtraResourcePaths(String extraResourcePaths) {
		this.extraResourcePaths = extraResourcePaths;
		// A new path list takes effect only after the engine is rebuilt on the next render.
		forceReinit();
	}

	/**
	 * Initialize the velocity engine. It has a file loader for the commonly used directories for templates.
	 */
	private void initVelocityEngine() {
		Properties properties = new Properties();

		File templateDir = getTemplateDir();

		// Velocity searches these directories in the order given, so the base template directory
		// comes before its subdirectories.
		String resourcePaths = templateDir.getAbsolutePath()  + ", "
				+ templateDir.getAbsolutePath() + "/email" + ", "
				+ templateDir.getAbsolutePath() + "/wiki" + ", "
				+ templateDir.getAbsolutePath() + "/wiki-plugin" + ","
				+ templateDir.getAbsolutePath() + "/rss";

		if(StringUtils.isNotEmpty(extraResourcePaths)) {
			// Extra paths go first so their templates win over the standard ones with the same
			// name.
			resourcePaths = extraResourcePaths + "," + resourcePaths;
		}

		if (log.isDebugEnabled()) {
			log.debug("Using Velocity paths:" + resourcePaths);
		}

		properties.setProperty("file.resource.loader.path", resourcePaths);

		properties.setProperty("file.resource.loader.cache", "true");
		properties.setProperty("file.resource.loader.modificationCheckInterval", String.valueOf(modificationCheckInterval));


		try {
			// velocity.properties is loaded after the defaults above, so its entries override
			// them; if it is missing, the defaults are used.
			PropertiesLoaderUtils.fillProperties(properties, new FileSystemResource(getTemplateFile("velocity.properties")));
		} catch (IOException ex) {
			log.warn("Could not load velocity.properties", ex);
		}

		VelocityEngineFactory factory = new VelocityEngineFactory();
		factory.setVelocityProperties(properties);

		try {
			// If creation fails, the error is only logged and ve stays null, so getVelocityEngine
			// tries again on the next call.
			ve = factory.createVelocityEngine();

			// also initialize the static Velocity singleton with the same settings
			Velocity.init(properties);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	private File getTemplateDir() {
		return CBPaths.getInstance().getTemplatesDir();
	}

	/**
	 * Add commonly used Velocity variables in a VelocityContext.
	 *
	 * @return VelocityContext with the added items
	 *
	 */
	protected VelocityContext addDefaultVariables(VelocityContext context, Locale locale, boolean absoluteURLs) {
		LocationURL hostLocation = Config.getLocationURL();

		context.put("cbProtocol", hostLocation.getScheme());
		context.put("cbHost", hostLocation.getHostName());
		context.put("cbPort", Integer.toString(hostLocation.getPort()));
		context.put("cbContextPath", hostLocation.getContextPath());
		// Requires licenseCode and applicationContext to be injected; on an instance built without
		// injection this throws NullPointerException.
		context.put("product", licenseCode.getProductLicense().getType());

		String cbBaseUrl;
		if (absoluteURLs) {
			cbBaseUrl = Config.getCodeBeamerBaseUrl();
		} else {
			cbBaseUrl = hostLocation.getContextPath();
		}
		context.put("cbBaseUrl", cbBaseUrl);

		if (locale == null) {
			// A missing locale defaults to US for number formatting and the text formatter.
			locale = Locale.US;
		}
		context.put("numberFormat", NumberFormat.getInstance(locale));
		TextFormatter textFormatter = new TextFormatter(locale, absoluteURLs);
		ControllerUtils.autoWire(textFormatter, applicationContext);
		context.put("textFormatter", textFormatter);

		Calendar cal = Calendar.getInstance();
		Date buildDate = Config.getBuildDate();
		// Without a build date, buildYear falls back to the current year.
		if (buildDate != null) {
			cal.setTime(buildDate);
		}
		String buildYear = String.valueOf(cal.get(Calendar.YEAR));
		context.put("buildYear", buildYear);

		return context;
	}

	public File getTemplateFile(String filename) {
		return new File(getTemplateDir(), filename);
	}

	public String readTemplateFile(String filename) {
		File file = getTemplateFile(filename);
		// A file that cannot be read yields an empty string, not an exception.
		String string = "";

		try {
			string = Common.readFileToString(file);
		} catch (IOException ex) {
			log.warn("Couldn't read <" + file.getAbsolutePath() + ">");
		}

		return string;
	}

	public void writeTemplateFile(String filename, String string) {
		File file = getTemplateFile(filename);

		try {
			Common.writeStringToFile(file, string);
		} catch (IOException ex) {
			log.warn("Couldn't write <" + file.getAbsolutePath() + ">");
			throw new RuntimeException("Couldn't write <" + file.getAbsolutePath() + ">", ex);
		}
	}

	/**
	 * Render a Velocity template.
	 *
	 * @param templateReader reader of the Velocity template
	 * @param context the Velocity variables
	 * @param locale Locale that will be used by tools
	 * @param absoluteURLs whether to use relative or absolute URLs
	 * @return the rendered template
	 */
	public String render(Reader templateReader, VelocityContext context, Locale locale, boolean absoluteURLs) {
		// A null context is replaced, because the default variables must be put into a context.
		if (context == null) {
			context = new VelocityContext();
		}

		try {
			StringWriter writer = new StringWriter(512);
			// The default variables overwrite caller entries with the same names.
			addDefaultVariables(context, locale, absoluteURLs);

			getVelocityEngine().evaluate(context, writer, "VEL", templateReader);
			// Output is trimmed, and any failure returns null through onError rather than
			// throwing.
			return writer.toString().trim();
		} catch (Exception ex) {
			return onError(ex);
		}
	}

	private String onError(Exception ex) {
		log.error("Unable to evaluate Velocity template", ex);
		return null;
	}

	/**
	 * Render a Velocity template.
	 *
	 * @param template string containing the Velocity template
	 * @param context the Velocity variables
	 * @param locale Locale that will be used by tools
	 * @param absoluteURLs whether to use relative or absolute URLs
	 * @return the rendered template
	 */
	public String render(String template, VelocityContext context, Locale locale, boolean absoluteURLs) {
		return render(new StringReader(template), context, locale, absoluteURLs);
	}

	/**
	 * Render a Velocity template using absolute URLs
	 *
	 * @param template string containing the Velocity template
	 * @param context the Velocity variables
	 * @param locale Locale that will be used by tools
	 * @return the rendered template
	 */
	public String render(String template, VelocityContext context, Locale locale) {
		return render(template, context, locale, true);
	}

	/**
	 * Render a Velocity template.
	 *
	 * @param path path of the Velocity template
	 * @param context the Velocity variables
	 * @param locale Locale that will be used by tools
	 * @param absoluteURLs whether to use relative or absolute URLs
	 * @return the rendered template
	 */
	public String renderTemplateOnPath(String path, VelocityContext context, Locale locale, boolean absoluteURLs) {
		StringWriter writer = new StringWriter(512);
		try {
			// Unlike render, a null context is not replaced here, so it fails and the method
			// returns null.
			addDefaultVariables(context, locale, absoluteURLs);
			getVelocityEngine().mergeTemplate(path, Config.getCharaterEncoding(), context, writer);
		} catch (Exception ex) {
			return onError(ex);
		}
		return writer.toString().trim();
	}

}
