package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.ui.velocity.VelocityEngineFactory;

/**
 * Renders Velocity-templates.
 */
public class TemplateRenderer {

	private final static Log log = LogFactory.getLog(TemplateRenderer.class);

	private final static LicenseCode licenseCode = LicenseCodeImpl.getInstance();

	/**
	 * Built when the class loads, so CBPaths and Config must already be usable by then.
	 */
	private static final TemplateRenderer instance = new TemplateRenderer();

	/**
	 * Singlton method.
	 */
	public static TemplateRenderer getInstance() {
		return instance;
	}
	
	private File templateDir = null;
	
	private VelocityEngine ve = null;

	protected TemplateRenderer() {
		// In development mode templates are checked for changes every second, otherwise every 30.
		this(Config.isDevelopmentMode() ? 1 : 30);
	}
	
	protected TemplateRenderer(int modificationCheckInterval) {
		Properties properties = new Properties();
		templateDir = CBPaths.getInstance().getTemplatesDir();
		// The loader searches the template root and its email, wiki and wiki-plugin
		// subdirectories, in that order.
		properties.setProperty("file.resource.loader.path",
	                templateDir.getAbsolutePath() + ", "
	                + templateDir.getAbsolutePath() + "/email" + ", "
	                + templateDir.getAbsolutePath() + "/wiki" + ", "
	                + templateDir.getAbsolutePath() + "/wiki-plugin");

		properties.setProperty("file.resource.loader.cache", "true");
		properties.setProperty("file.resource.loader.modificationCheckInterval",
		                String.valueOf(modificationCheckInterval));

		// let's override with data from file
		try {
			// Values in velocity.properties override the defaults set above; a missing file only
			// logs a warning.
			PropertiesLoaderUtils.fillProperties(properties, new FileSystemResource(getTemplateFile("velocity.properties")));
		} catch (IOException ex) {
			log.warn("Could not load velocity.properties", ex);
		}

		VelocityEngineFactory factory = new VelocityEngineFactory();
		factory.setVelocityProperties(properties);

		try {
			ve = factory.createVelocityEngine();
			// The static Velocity singleton is also initialised with the same properties,
			// separately from ve.
			Velocity.init(properties);
		} catch (Exception ex) {
			// A failure is only logged, which leaves ve null; later renders then fail and return
			// null through onError.
			log.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Sets the context variables provided by default by the renderer.
	 * @param context Where the variables should be set onto.
	 * @param absoluteURLs Whether the context variables should contain absolute URLs or not.
	 * @return context That has been updated with the new values.
	 */
	protected VelocityContext addDefaultVariables(final VelocityContext context, final boolean absoluteURLs) {
		/* Setting the hostname variables. */
		// cbBaseUrl will get absolute or relative URL depending on the called function parameter.
		LocationURL hostLocation = Config.getLocationURL();
		context.put("cbProtocol", hostLocation.getScheme());
		context.put("cbHost", hostLocation.getHostName());
		context.put("cbPort", Integer.toString(hostLocation.getPort()));
		context.put("cbContextPath", hostLocation.getContextPath());
		// Templates always receive these defaults, overwriting any caller values with the same
		// keys.
		context.put("product", licenseCode.getProductLicense().getType());
		
		/* Setting the url variable. */
		String cbBaseUrl;
		if (absoluteURLs) {
			// Absolute URLs use the configured base URL; relative ones use only the context path.
			cbBaseUrl = Config.getCodeBeamerBaseUrl();
		} else {
			cbBaseUrl = hostLocation.getContextPath();
		}
		context.put("cbBaseUrl", cbBaseUrl);

		/* Setting locale-dependant variables.*/
		context.put("numberFormat", NumberFormat.getInstance());
		
		return context;
	}
	
	/**
	 * Helper to return a file located in the template directory.
	 * @param filename
	 * @return the file within the template directory.
	 */
	public File getTemplateFile(String filename) {
		// The name is not checked, so "../" segments can reach files outside templateDir.
		return new File(templateDir, filename);
	}

	/**
	 * Returns the contents of the given template file.
	 * <p>
	 * WARNING: the file must be within the template directory.
	 * 
	 * @return the contents of the template as a string, or an empty string if it couldn't be read.
	 */
	public String readTemplateFile(String filename) {
		File file = getTemplateFile(filename);
		String string = "";
		try {
			string = Common.readFileToString(file);
		} catch (IOException ex) {
			log.warn("Couldn't read <" + file.getAbsolutePath() + ">");
		}
		
		return string;
	}
	
	/**
	 * Sets the contents of the given template file.
	 * <p>
	 * WARNING: the file must be within the template directory.
	 */
	public void writeTemplateFile(String filename, String string) {
		File file = getTemplateFile(filename);
		try {
			Common.writeStringToFile(file, string);
		} catch (IOException ex) {
			log.warn("Couldn't write <" + file.getAbsolutePath() + ">");
		}
		
	}

	/**
	 * A null context is replaced, but a given context is changed in place by the default
	 * variables.
	 */
	public String render(Reader templateReader, VelocityContext context, boolean absoluteURLs) {
		if (context == null) {
			context = new VelocityContext();
		}

		try {
			StringWriter writer = new StringWriter(512);
			addDefaultVariables(context, absoluteURLs);
			ve.evaluate(context, writer, "VEL", templateReader);
			// The output is trimmed; any failure returns null instead of throwing.
			return writer.toString().trim();
		} catch (Exception ex) {
			return onError(ex);
		}
	}

	private String onError(Exception ex) {
		log.error("Unable to evaluate Velocity template", ex);
		// Callers receive null as the error result.
		return null;
	}

	public String render(String template, VelocityContext context, boolean absoluteURLs) {
		StringReader templateReader = new StringReader(template);
		return render(templateReader, context, absoluteURLs);
	}

	public String render(String template, VelocityContext context) {
		return render(template, context, true);
	}
	
	/**
	 * Renders the content of a template file.
	 * @param path relative to the configured template loader paths.
	 * @param context the context variables for injecting into the expressions of the template file.
	 * @param absoluteURLs Whether the context variables should contain absolute URLs or not.
	 * @return the rendered text, or null on error.
	 */
	public String renderTemplateOnPath(String path, VelocityContext context, boolean absoluteURLs) {
		StringWriter writer = new StringWriter(512);

		try {
			addDefaultVariables(context, absoluteURLs);
			// The context is not null-checked here, unlike render().
			ve.mergeTemplate(path, Config.getCharaterEncoding(), context, writer);
		} catch (Exception ex) {
			return onError(ex);
		}

		return writer.toString().trim();

	}
}
