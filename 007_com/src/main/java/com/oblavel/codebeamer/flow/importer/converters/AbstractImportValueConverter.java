package com.oblavel.codebeamer.flow.importer.converters;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.importer.ImportField;

import java.io.Serializable;

/**
 * Abstract functionality of import value converters.
 * 
 */
public abstract class AbstractImportValueConverter<I, O> implements IImportValueConverter<I, O>, Serializable {
	
	@Override
	public String getId() {
		// The simple class name doubles as the JSP lookup key, so renaming a subclass changes
		// which configuration page is used.
		return getClass().getSimpleName();
	}
	
	@Override
	public <Field extends ImportField, Entity> void init(final ImportForm<Field, Entity> importForm, final Integer column, final Field field) {
		// no init required
	}
	
	/**
	 * @return the JSP that should be called to configure the converter.
	 * The JSP is looked up in the "/bugs/importing/conversions" directory by the id of the converter.
	 */
	@JsonIgnore
	@Override
	public String getConfigurationJSP() {
		// For example ValueMapper resolves to "/bugs/importing/conversions/ValueMapper.jsp".
		return "/bugs/importing/conversions/" + getId() + ".jsp";
	}
	
	@Override
	public boolean isAvailable(final ImportField importField) {
		return true;
	}

}
