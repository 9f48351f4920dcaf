/*
 * A JETT tag that takes script text from its attribute, a referenced cell, the cell's comment or
 * the cell's own string, evaluates it, and writes the result into the block's top-left cell. When
 * the template flag is set, evaluation goes through an IEvaluator chosen by type; otherwise it
 * runs through a cached javax.script engine. process drives the order: getCell, getScript,
 * evaluate, blanking the result when silent, then transforming any tag body. The context's bean
 * map serves as the shared scope, and script runs can write variables back into it. Failures are
 * caught and, with showError, shown in the cell with an error style.
 */
package com.oblavel.codebeamer.text.excel.jett;

import com.oblavel.codebeamer.text.excel.EvaluatorFactory;
import com.oblavel.codebeamer.text.excel.IEvaluator;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.utils.scripting.ScriptingCache;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import net.sf.jett.model.Block;
import net.sf.jett.model.WorkbookContext;
import net.sf.jett.tag.TagContext;
import net.sf.jett.transform.BlockTransformer;
import net.sf.jett.util.SheetUtil;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Script Tag implementation.
 *
 * Evaluates a script or template and places its result into the tag's top-left cell.
 */
public class ScriptTag extends AbstractSpringTag {

	private static final Logger logger = Logger.getLogger(ScriptTag.class);

	@Autowired
	private EvaluatorFactory evaluatorFactory;

	private String type = null;
	private boolean template = true;
	/**
	 * Kept as nullable Booleans so that an unset value falls back to the template flag: with
	 * template=false, both silent and exportVariables default to true.
	 */
	private Boolean _silent;
	private Boolean _exportVariables;

	private boolean useCommentAsScript = false;
	private boolean showError = true;
	private String scriptText = null;
	private String scriptRef = null;

	public static final String SCRIPT_TAG_NAME = "scriptTag";

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getName() {
		return "script";
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	/**
	 * Does not set value in address.
	 * Defaults to <code>!isTemplate()</code> 
	 */
	public boolean isSilent() {
		// Null means not configured, so plain scripts are silent by default and templates are not.
		if (_silent == null) {
			return !template;
		}

		return _silent;
	}

	public void setSilent(Boolean silent) {
		_silent = silent;
	}

	/**
	 * If true, exports changed variables into the JSTL scope
	 */
	public boolean isExportVariables() {
		if (_exportVariables == null) {
			return !template;
		}

		return _exportVariables;
	}

	public void setExportVariables(Boolean exportVariables) {
		_exportVariables = exportVariables;
	}

	/**
	 * Use the cell's comment as the script instead of the cells content to evaluate!
	 */
	public boolean isUseCommentAsScript() {
		return useCommentAsScript;
	}

	public void setUseCommentAsScript(boolean useCommentAsScript) {
		this.useCommentAsScript = useCommentAsScript;
	}

	/**
	 * Makes error message the cell's value
	 */
	public void setShowError(boolean showError) {
		this.showError = showError;
	}

	public boolean isShowError() {
		return showError;
	}

	public Cell getCell() {
		TagContext context = getContext();
		Sheet sheet = context.getSheet();
		Block block = context.getBlock();
		Row row = sheet.getRow(block.getTopRowNum());
		Cell cell = row.getCell(block.getLeftColNum());
		// A multi-cell block is not rejected; this only logs, and evaluation still uses the
		// top-left cell alone.
		if ((block.getTopRowNum() != block.getBottomRowNum()) || (block.getLeftColNum() != block.getRightColNum())) {
			logger.info("Only script in top-left cell is used, the rest is ignored!");
		}
		return cell;
	}

	@Override
	public boolean process() {
		TagContext context = getContext();
		Cell cell = getCell();

		WorkbookContext workbookContext = getWorkbookContext();

		String script = null;
		try {
			script = getScript(cell);
			Map<String, Object> scope = getScope();

			Object result = evaluate(script, scope);

			// setCellValue is still called, but with null instead of the result.
			if (isSilent()) {
				result = null;
			}
			SheetUtil.setCellValue(workbookContext, cell, result);
		} catch (Throwable th) {
			logger.info("Error evaluating" + cell + ", script:<" + script + ">", th);

			if (showError) {
				SheetUtil.setCellValue(workbookContext, cell, "ScriptError:" + th.getMessage() + ", script: <" + script + ">");
				CellStyle errorStyle = POIExcelUtils.createErrorStyle(cell.getSheet().getWorkbook());
				cell.setCellStyle(errorStyle);
			}
		}

		// The body is transformed after the cell is written, whether or not evaluation succeeded.
		if (!isBodiless()) {
			BlockTransformer transformer = new BlockTransformer();
			transformer.transform(context, getWorkbookContext(), false);
		}

		return true;
	}

	public Map<String, Object> getScope() {
		TagContext context = getContext();
		return context.getBeans();
	}

	public String getScriptText() {
		return scriptText;
	}

	public void setScriptText(String scriptText) {
		this.scriptText = scriptText;
	}

	public String getScriptRef() {
		return scriptRef;
	}

	public void setScriptRef(String scriptRef) {
		this.scriptRef = scriptRef;
	}

	/**
	 * Precedence is scriptText, then scriptRef, then the cell comment when enabled, and finally
	 * the cell's own string value.
	 */
	private String getScript(Cell cell) {
		if (getScriptText() != null) {
			return getScriptText();
		} else if (getScriptRef() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Resolving script using reference:" + getScriptRef());
			}
			CellReference ref = new CellReference(getScriptRef());
			// Only the first referenced cell is read; if nothing is found, null is returned, and
			// evaluate then yields null.
			List<Cell> reffed = POIExcelUtils.findCellsReferenced(cell.getSheet().getWorkbook(), cell.getSheet(), ref);
			if (!reffed.isEmpty()) {
				Cell first = reffed.get(0);
				return POIExcelUtils.getCellStringValueIgnoringType(first);
			}
			return null;
		} else if (useCommentAsScript) {
			String _script = POIExcelUtils.getCellCommentText(cell);
			// The comment is removed after reading, so it does not remain on the processed cell.
			cell.removeCellComment();
			if (logger.isDebugEnabled()) {
				logger.debug("Using cell's comment as script (comment is removed), cell: " + cell + ", script:<" + _script + ">");
			}
			return _script;
		} else {
			// POI's getStringCellValue throws on a numeric cell; process catches that like any
			// other failure.
			return cell.getStringCellValue();
		}
	}

	protected Object evaluate(String script, Map<String, Object> scope) throws ScriptException, Exception {
		// A null script, for example from an unresolved scriptRef, gives a null result without
		// touching an evaluator or engine.
		if (script == null) {
			return null;
		}
		if (!template) {
			return evaluateAsScript(script, scope);
		} else {
			return evaluateAsTemplate(script, scope);
		}
	}

	protected String evaluateAsTemplate(String script, Map<String, Object> scope) throws Exception {
		IEvaluator evaluator = evaluatorFactory.getEvaluatorByName(type);
		if (logger.isDebugEnabled()) {
			logger.debug("Evaluating script <" + script + "> using " + evaluator);
		}
		String result = evaluator.evaluate(script, scope, template);
		if (logger.isDebugEnabled()) {
			logger.debug("Script result:" + result);
		}
		return result;
	}

	protected Object evaluateAsScript(String script, Map<String, Object> scope) throws ScriptException {
		ScriptEngine engine = ScriptingCache.get().getEngineByName(type);
		Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
		// The whole scope is copied into the engine bindings, so the loop below also sees these
		// copied entries.
		bindings.putAll(scope);
		// The tag itself is exposed to the script under SCRIPT_TAG_NAME, and it is removed again
		// before export so it never lands in the scope.
		bindings.put(SCRIPT_TAG_NAME, this);

		Object result = engine.eval(script, bindings);

		if (isExportVariables()) {
			bindings.remove(SCRIPT_TAG_NAME);
			// exporting new and changed variables
			for (Map.Entry<String, Object> binding : bindings.entrySet()) {
				String name = binding.getKey();
				Object value = binding.getValue();

				Object scopeValue = scope.get(name);
				// The comparison is by identity: an entry is skipped only when the scope already
				// holds that same non-null object. For example, if x=a is in scope and the script
				// sets x=b, x is exported; an untouched x is skipped. New names and null-valued
				// bindings are always exported.
				if ((scopeValue != null) && (scopeValue == value)) {
					continue;
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Exporting " + binding);
				}
				scope.put(name, value);
			}
		}

		return result;
	}

}
