/*
 * Renders an Excel template through JETT and writes the resulting workbook to the given stream.
 * render builds a scope from the entities and action data, opens a JDBC connection and exposes it
 * to the template as "jdbc", then applies any formula settings, the custom tag library and the
 * function registry to the injected transformer before transforming. When a size check is wired
 * in, the template first passes through it into a temporary file, and that file is transformed
 * instead. The temporary file and the connection are released in a finally block whether
 * transformation succeeds or fails.
 */
package com.oblavel.codebeamer.text.excel.jett;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.text.excel.AbstractTemplateRenderer;
import com.oblavel.codebeamer.text.excel.WorkbookSizeCheck;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jett.jdbc.JDBCExecutor;
import net.sf.jett.transform.ExcelTransformer;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Excel template engine based on JETT
 * 
 * @param <T>
 */
public class JETTExcelTemplateRenderer<T> extends AbstractTemplateRenderer<T> {
	final static Logger logger = Logger.getLogger(JETTExcelTemplateRenderer.class);
	
	@Autowired(required = false)
	private CustomTagLib customTagLib;
	/**
	 * Used only when a custom tag library is wired in, as the prefix it is registered under on
	 * every render.
	 */
	private String customTagLibPrefix = "cb";
	
	@Autowired
	private DataSource dataSource;
	
	@Autowired
	private ExcelTransformer transformer;

	@Autowired
	private WorkbookSizeCheck workbookSizeCheck = null;

	/**
	 * Each key and value is passed unchanged to registerFuncs on every render call, and
	 * LinkedHashMap keeps that registration in insertion order.
	 */
	private Map<String,Object> functionRegistry = new LinkedHashMap<String,Object>();

	/**
	 * Null leaves the transformer's own setting alone; a non-null value is pushed onto the
	 * injected transformer, which this renderer reuses, so it stays in effect for later calls.
	 */
	private Boolean evaluateFormulas = null;
	private Boolean forceRecalculationOnOpening = null;


	/**
	 * @param taglibPrefix the prefix the custom tag library is registered with
	 */
	public void setCustomTagLibPrefix(String taglibPrefix) {
		this.customTagLibPrefix = taglibPrefix;
	}

	/**
	 * @return the taglibPrefix
	 */
	public String getCustomTagLibPrefix() {
		return customTagLibPrefix;
	}

	public Map<String, Object> getFunctionRegistry() {
		return functionRegistry;
	}

	public void setFunctionRegistry(Map<String, Object> functionRegistry) {
		this.functionRegistry = functionRegistry;
	}

	@Override
	public OutputStream render(InputStream template, List<T> entities, OutputStream out, ActionData actionData) throws IOException {
		Map<String, Object> scope = createScope(entities, actionData);
		// May be null when no connection could be opened, in which case the template renders
		// without "jdbc" in scope.
		Connection conn = initJDBCExecutor(scope);
		File tmpFile = null;
		try {		
			if (evaluateFormulas != null) {
				transformer.setEvaluateFormulas(evaluateFormulas);
			}
	
			if (forceRecalculationOnOpening != null) {
				transformer.setForceRecalculationOnOpening(forceRecalculationOnOpening);
			}
	
			try {
				if (customTagLib != null) {
					transformer.registerTagLibrary(customTagLibPrefix, customTagLib);
				}
	
				registerFunctions(transformer, functionRegistry);
				
				Workbook workBook = null;		
				if (workbookSizeCheck != null) {
					// The check reads the template stream and returns a temporary file; that file
					// is reopened here and the stream is closed as soon as transform returns.
					tmpFile = workbookSizeCheck.checkLimits(template);
					InputStream tmpIn = new BufferedInputStream(new FileInputStream(tmpFile));
					try {
						workBook = transformer.transform(tmpIn, scope);
					} finally {
						tmpIn.close();
					}
				} else {
					workBook = transformer.transform(template, scope);
				}
				
				return saveWorkbook(out, workBook);
			} catch (InvalidFormatException ex) {
				// Wrapped so the failure fits the IOException-only signature of render.
				throw new IOException(ex);
			}
		} finally {
			// A close failure is only logged, so it never replaces the render result or the
			// exception already in flight.
			if (tmpFile != null) {
				FileUtils.deleteQuietly(tmpFile);
			}			
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					logger.warn("Failed to close JDBC connection", ex);
				}
			}
			
		}
	}


	/**
	 * @param scope template scope the JDBC executor is put into
	 * @return the opened connection, or null if it could not be opened
	 */
	private Connection initJDBCExecutor(Map<String, Object> scope) {
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
				
			JDBCExecutor jdbc = new JDBCExecutor(conn);
			scope.put("jdbc", jdbc);
		} catch (Throwable th) {
			logger.warn("Can not initialize JDBC excutor for Excel templates, the executor won't be available in template!", th);
		}
		return conn;
	}
	
	/**
	 * @param transf
	 * @param functions
	 */
	private void registerFunctions(ExcelTransformer transf, Map<String,Object> functions) {
		// A null map registers nothing, and a failing entry is logged and skipped so the remaining
		// entries still register.
		if (functions != null) {
			for (Map.Entry<String, Object> func : functions.entrySet()) {
				try {
					transf.registerFuncs(func.getKey(), func.getValue());
				} catch (Throwable th) {
					logger.info("Error registering:" + func, th);
				}
			}
		}
	}

	/**
	 * Sets whether Excel formulas should be evaluated after processing the template.<br/>
	 * This is almost never needed, use at your own risk.
	 * 
	 * @param evaluateFormulas true if you want the template to evaluate Excel formulas, false if not
	 */
	public void setEvaluateFormulas(Boolean evaluateFormulas) {
		this.evaluateFormulas = evaluateFormulas;
	}

	/**
	 * Sets whether Excel should recalculate formulas immediately upon opening the workbook.<br/>
	 * This is rarely needed if you are not using formulas, use at your own risk.
	 * 
	 * @param forceRecalculationOnOpening
	 */
	public void setForceRecalculationOnOpening(Boolean forceRecalculationOnOpening) {
		this.forceRecalculationOnOpening = forceRecalculationOnOpening;
	}
}
