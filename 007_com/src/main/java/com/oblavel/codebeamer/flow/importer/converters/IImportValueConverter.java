package com.oblavel.codebeamer.flow.importer.converters;

import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.importer.ImportField;

import java.io.Serializable;

/**
 * 
 * Converts import inputted cell value of specific column and mapped import field to the value
 * that will be set for the field.
 *
 * @param <S> the type of source input probably the CSV/XLSX source or the output of a previous converter
 * @param <T> the type of output after the conversion
 */
public interface IImportValueConverter<S, T> extends Serializable {
		
	/**
	 * @return the unique name of the converter
	 */
	public String getId();
	
	/**
	 * Initiates the converter before it is used in the actual import.
	 */
	public <Field extends ImportField, Entity> void init(final ImportForm<Field, Entity> importForm, final Integer column, final Field field);
	
	/**
	 * @return the jsp that can configure the importer
	 */
	public String getConfigurationJSP();

	/**
	 * Determines if the converter is available for the field.
	 * 
	 * @param importField the current field
	 * @return true iff the converter is available for the given field
	 */
	public boolean isAvailable(final ImportField importField);

	/**
	 * @param source the value from the CSV/XLSX cell, or any other source
	 * @param field the field mapped to CSV/XLSX column (can be null)
	 * @param column the column mapped to the field or optional, if no field mapped (can be null)
	 * @param importForm the original ImportForm (can be null) that holds the mapping, and may provide info about the row,
	 * which is being currently imported
	 * @return the target object, the converted value that will be the field value in the imported data
	 */
	public T convert(final S source, final ImportField field, final Integer column, final ImportForm<?, ?> importForm);
	
}
