/*
 * Runs the rows of an import form through a fixed sequence of hooks that subclasses implement. For
 * each row it calls startRow, then handles every column mapping: it reads the cell, may skip it as
 * not updatable, converts it and passes it to processConvertedData. Last it calls finishRow with
 * all of that row's results. Each cell gets a ConversionResult in a table that is rebuilt on each
 * processData call, and errors are tallied in a counter. Rows that throw in startRow or finishRow
 * keep the error on their RowMeta, and showRowsWithErrorCanNotBeImported reports those rows as
 * global error messages.
 */
package com.oblavel.codebeamer.flow.importer;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.flow.form.ConversionResult;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.form.NotUpdateableData;
import com.oblavel.codebeamer.flow.form.RowMeta;
import com.oblavel.codebeamer.flow.importer.converters.IImportValueConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Processes rows of import data and fires events to the derived classes.
 *
 */
public abstract class AbstractImportDataProcessor<Field extends ImportField, Entity> {

	private static final Logger logger = Logger.getLogger(AbstractImportDataProcessor.class);

	@Autowired
	private ApplicationContext applicationContext;

	/** How many errors have occured during the import */
	private int numImportErrors=0;

	/**
	 * Row index and mapping are the keys. Every processed cell gets an entry, including skipped
	 * and failed ones, so this table holds successes as well as errors.
	 */
	private Table<Integer, ImportForm.Mapping, ConversionResult<Field>> conversionResults= HashBasedTable.create();

	public AbstractImportDataProcessor(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;

		ControllerUtils.autoWire(this, applicationContext);
	}

	/**
	 * How many errors have been found during the import
	 */
	public int getNumImportErrors() {
		return numImportErrors;
	}

	/** The errors found during the conversions
	 * keys: row index, mapping  */
	public Table<Integer,ImportForm.Mapping,ConversionResult<Field>> getConversionResults() {
		return conversionResults;
	}

	/**
	 * Start the import from the given excel row
	 */
	public boolean processData(ImportForm<Field,Entity> importForm) {
		// A fresh table on each call keeps results from an earlier run out of this one.
		conversionResults= HashBasedTable.create();

		List<? extends List<?>> data = importForm.getDataFromStartRow();
		// False only when there is no data at all; otherwise the result is true even if every row
		// failed.
		if (data.isEmpty()) {
			return false;
		}

		// Indices follow the source numbering: with start row 3, the third data row gets index 5.
		int rowIdx=importForm.getStartImportAtRow();
		importForm.getRowMetaData().clear();

		// Iterate over every row ..
		List<ImportForm.Mapping<Field>> mappings = importForm.getColumnToImportFieldsMappings();
		for (List<?> dataRow : data) {
			// Iterate over the mappings ..
			Integer column;
			RowMeta<Entity> rowMeta = importForm.getOrCreateRowMeta(rowIdx);
			boolean processRow=true;

			try {
				// If startRow returns false or throws, the row's mappings and finishRow are
				// skipped. Only a throw records the error on rowMeta, and neither path increments
				// numImportErrors.
				processRow=startRow(rowIdx, dataRow, rowMeta);
			} catch(Throwable e) {
				rowMeta.setFailedWithError(e);
				processRow=false;
			}

			if (processRow) {
				Field field;
				int changedFields=0;
				// Collected in mapping order and handed to finishRow, so the subclass sees every
				// cell result of this row.
				List<ConversionResult<Field>> rowResults=new ArrayList<>(mappings.size());

				for (ImportForm.Mapping<Field> mapping : mappings) {
					column = mapping.getColumn();
					field = mapping.getField();

					ConversionResult<Field> conversionResult=new ConversionResult<>(rowMeta);
					conversionResult.setField(field);
					conversionResults.put(rowIdx, mapping, conversionResult);
					rowResults.add(conversionResult);

					try {
						// Get the excel cell we will read the value from ..
						Object value=null;

						try {
							// A row shorter than the mapped column gives a null value and a
							// warning instead of an error, and that null still goes on to
							// conversion.
							value = dataRow.get(column);
						} catch(IndexOutOfBoundsException e) {
							logger.warn("IndexOutOfBoundsException, the mapped column " + column + " is out of range at row "+rowIdx);
						}
						conversionResult.setOriginalValue(value);

						boolean notUpdatable=checkIfNotUpdateable(column, field, rowMeta, mapping, conversionResult, value,importForm.getDoNotModifyValue());
						conversionResult.setNotUpdateableData(notUpdatable);

						// A skipped cell keeps its original value as the converted one, is marked
						// unchanged and is not counted in changedFields.
						if (notUpdatable) {
							if (logger.isDebugEnabled())
							   logger.debug("Field is not updated "+field+" on row "+rowMeta+", content:<"+ value +">");
							conversionResult.setConvertedValue(value);
							conversionResult.setDataChanged(false);

							continue;
						}

						Object converted = convertData(importForm, column, field, conversionResult, value);
						conversionResult.setConvertedValue(converted);
						boolean success=processConvertedData(rowIdx, column, field, conversionResult, rowMeta);

						if (success) {
							changedFields++;
						} else {
							// Turning a false return into an exception lets a failed store be
							// counted and recorded just like a conversion failure.
							throw new IllegalArgumentException("Could not store value <"+value+">");
						}
					} catch (Throwable e) {
						numImportErrors++;
						// When the mapping has no column the error is still counted, but no
						// message is set on the result.
						if (column!=null) {
							String errorText = e.getMessage()==null ? String.valueOf(e) : e.getMessage();
							conversionResult.setConversionError(errorText);
							logger.info("Could not store value <"+conversionResult+"> found at row:<"+ rowIdx + ", column:<"+column+">"+" to field "+field +", because:<"+e.getMessage()+">", e);
						}
					}
				}
				boolean success=false;
				try {
					success = finishRow(rowIdx, changedFields, dataRow, rowResults, rowMeta);
				} catch(Throwable e) {
					rowMeta.setFailedWithError(e);
				}

				// A false return or a throw from finishRow adds one error for the row, but only a
				// throw marks rowMeta as failed.
				if (!success) {
					numImportErrors++;
				}
			}

			// Advances for skipped rows too, so indices stay aligned with the source rows.
			rowIdx++;
		}

		return true;
	}

	protected boolean checkIfNotUpdateable(Integer column, Field field, RowMeta<Entity> rowMeta, ImportForm.Mapping<Field> mapping, ConversionResult<Field> conversionResult, Object value, String doNotModifyValue) {
		if (value instanceof NotUpdateableData) {
			// Skip columns whose content was populated during
			// source data processing
			value=((NotUpdateableData)value).getData();
			// Unwraps the payload, so the result shows the plain data instead of the wrapper.
			conversionResult.setOriginalValue(value);
			return true;
		}

		if (!StringUtils.isBlank(doNotModifyValue)) {
			// With the marker "-", a cell holding "-" is left untouched. The comparison calls
			// String.equals, so a non-String cell never matches.
			return doNotModifyValue.equals(value);
		}

		return false;
	}

	protected Object convertData(ImportForm<Field,Entity> importForm, Integer column, Field field, ConversionResult<Field> conversionResult, Object value) {

		@SuppressWarnings("unchecked")
		IImportValueConverter<Object, ?> importValueConverter = (IImportValueConverter<Object, ?>) importForm.getImportValueConverter(column, field);
		if (importValueConverter!=null) {
			// Derived classes wanted the value to be converted
			if (logger.isDebugEnabled()) logger.debug("Using converter <" + importValueConverter + "> for value conversion. Value:<"+value+">");
			// Wired again on every cell before use. Without a converter the value passes through
			// unchanged.
			ControllerUtils.autoWire(importValueConverter, applicationContext);
			value = importValueConverter.convert(value, field, column, importForm);
		}

		return value;
	}

	/** Before this row is processed */
	protected abstract boolean startRow(int rowIdx, List<?> dataRow, RowMeta<Entity> rowMeta);

	/** Implements the copying of converted data into the Entity */
	protected abstract boolean processConvertedData(int rowIdx, Integer column, Field field, ConversionResult<Field> conversionResult,
												 RowMeta<Entity> rowMeta) throws Exception;

	/**
	 * Implements the saving and cleanups tasks
	 */
	protected abstract boolean finishRow(int rowIdx, int changedFields, List<?> dataRow, List<ConversionResult<Field>> rowResults, RowMeta<Entity> rowMeta);

	/**
	 * Reports only rows whose startRow or finishRow threw. Failures of single cells are not shown
	 * here.
	 */
	public void showRowsWithErrorCanNotBeImported(ImportForm<Field,Entity> importForm, HttpServletRequest request) {
		GlobalMessages gm = GlobalMessages.getInstance(request);

		for (Map.Entry<Integer, RowMeta<Entity>> entry : importForm.getRowMetaData().entrySet()) {
			Integer rowIdx = entry.getKey();
			RowMeta<Entity> rowMeta = entry.getValue();

			if (rowMeta.getFailedWithError() != null) {
				gm.error("issue.import.skipped.row.because.error", rowIdx, rowMeta.getFailedWithError());
			}
		}
	}
}
