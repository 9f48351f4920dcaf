/*
 * Turns a merge field name into a Velocity macro name and renders the field by invoking that macro
 * against a caller-supplied context, with a two-stage fallback. render derives the macro name and
 * runs the macro. If that fails, it runs a macro named defaultMacro with the failed name as its
 * argument. If that also fails, the field's default value is returned unchanged. runMacro returns
 * the trimmed macro output or null, and both stages use null as the signal to fall back.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.template;

import com.google.common.base.CaseFormat;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MappingUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a merge field with Velocity Engine.
 */
public class VelocityTemplateRenderer implements TemplateRenderer {

	private static final Logger logger = LoggerFactory.getLogger(VelocityTemplateRenderer.class);

	private final VelocityEngine velocityEngine;
	private final MappingUtil mappingUtil;

	public VelocityTemplateRenderer(VelocityEngine velocityEngine, MappingUtil mappingUtil) {
		this.velocityEngine = velocityEngine;
		this.mappingUtil = mappingUtil;
	}

	@Override
	public String render(String mergeFieldName, String defaultValue, VelocityContext velocityContext) {
		logger.debug("Rendering field \"{}\", default value is \"{}\"", mergeFieldName, defaultValue);

		String macroName = getMacroNameFromFieldName(mergeFieldName);

		// The default value goes into the shared context under defaultValue so macros can read it,
		// and it overwrites any earlier field's value in the same context.
		velocityContext.put("defaultValue", defaultValue);

		try (StringWriter writer = new StringWriter()) {
			// The field macro gets no arguments, and its failure is logged only at debug level
			// because falling back is an expected path.
			String result = runMacro(velocityContext, macroName, new String[0], writer, false);

			if (result == null) {
				// Whatever the failed macro managed to write is logged for diagnosis, then
				// discarded.
				writer.flush();
				logger.debug("Failed VM result: \"{}\"", writer.toString().trim());
				result = runDefaultMacro(mergeFieldName, defaultValue, macroName, velocityContext);
			}

			return result;
		} catch (IOException e) {
			// StringWriter declares IOException on close; if one is raised, the raw default value
			// is returned instead of failing the export.
			logger.warn("Velocity rendering failed for field: {}", mergeFieldName, e);
			return defaultValue;
		}
	}

	private String runDefaultMacro(String mergeFieldName, String defaultValue, String failedMacroName,
	                               VelocityContext velocityContext) throws IOException {
		try (StringWriter writerDefault = new StringWriter()) {
			// The failed macro name is passed so one default macro can serve every field; its
			// failure is logged as a warning.
			String defaultMacroResult = runMacro(velocityContext, "defaultMacro", new String[]{failedMacroName},
				writerDefault, true);
			if (defaultMacroResult == null) {
				logger.warn("Default macro was not successful for field: {}", mergeFieldName);
				return defaultValue;
			}
			return defaultMacroResult;
		}
	}

	/**
	 * Runs specified Velocity macro.
	 * @param velocityContext holding mappings with objects
	 * @param macroName name of macro
	 * @param params passed parameters
	 * @param writer resulting output
	 * @param logWarn if true, the exceptions are logged as warning
	 * @return null if not successful
	 */
	private String runMacro(VelocityContext velocityContext, String macroName, String[] params, StringWriter writer, boolean logWarn) {
		logger.debug("Running VM \"{}\"", macroName);
		String errorMsg = "VM call not successful \"" + macroName + "\"";
		try {
			// VEL is the log tag passed to Velocity; both a false return, such as for an undefined
			// macro, and a VelocityException end in null.
			boolean macroSuccessful = velocityEngine.invokeVelocimacro(macroName, "VEL", params, velocityContext, writer);
			if (macroSuccessful) {
				writer.flush();
				String macroResult = writer.toString().trim();
				logger.debug("VM result \"{}\"", macroResult);
				return macroResult;
			}
			if (logWarn) {
				logger.warn(errorMsg);
			} else {
				logger.debug(errorMsg);
			}
			return null;
		} catch(VelocityException e) {
			if (logWarn) {
				logger.warn(errorMsg, e);
			} else {
				logger.debug(errorMsg, e);
			}
			return null;
		}
	}

	/**
	 * Maps dotted fieldname to a lower camel case Velocity macroname.
	 */
	private String getMacroNameFromFieldName(String mergeFieldName) {
		// Example: for item.owner.name, if determineObjectLevelDepth returns 1, the parts item and
		// owner are kept, joined to item_owner and converted to itemOwner.
		String[] split = mergeFieldName.split("\\.");
		int depth = mappingUtil.determineObjectLevelDepth(split);
		// Keep only the parts up to the determined object level
		String[] namePart = Arrays.copyOfRange(split, 0, depth+1);
		String namePartUnderScores = StringUtils.join(namePart, '_');
		return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, namePartUnderScores);
	}

}
