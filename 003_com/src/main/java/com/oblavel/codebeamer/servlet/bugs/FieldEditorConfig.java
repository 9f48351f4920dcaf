/*
 * Derives editor settings for one tracker layout field from its label DTO and exposes them as
 * public mutable fields. The constructor first sets defaults from the input type, the row and
 * column sizes and the reference-configuration flag. A switch on the field id then overrides
 * format, min/max, listability and aggregation for specific ids. Its default branch handles
 * user-defined and choice fields.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Class containing different field editing options.
 */
public class FieldEditorConfig {
	public static enum FieldTypes {
		text, integer, decimal, date, choice, member, references, bool;
	}
	
	public boolean withMinMax;
	public FieldTypes fieldFormat;
	public Integer input_cols;
	public Integer input_rows;
	public Integer colspan;
	public boolean canConfigInputMask = false;
	public boolean neverListable = false;
	public boolean allowAggregation = false;
	public boolean allowDistribution = false;
	public boolean formatted = false;
	public boolean isReferenceConfigAllowed = false;
	
	/**
	 * A null label returns at once, leaving fieldFormat, input_cols, input_rows and colspan null
	 * and every boolean false.
	 */
	public FieldEditorConfig(TrackerLayoutLabelDto f) {
		if (f == null)
			return ;
		
		int id = f.getId();
		int inputType = f.getInputType();
		
		withMinMax = (inputType == 1 || inputType == 2);
		
		input_rows = f.getRows();
		// Rows and colspan are clamped to at least 1, so null or 0 becomes 1, while input_cols is
		// kept as given, including null.
		if (input_rows == null || input_rows.intValue() < 1) {
			input_rows = 1;
		}
		input_cols = f.getCols();
		colspan = f.getColspan();
		if (colspan == null || colspan.intValue() < 1) {
			colspan = 1;
		}
		
		fieldFormat = FieldTypes.text;
		if (inputType == 3) {
			fieldFormat = FieldTypes.date;
		} else if (inputType == 4) {
			fieldFormat = FieldTypes.bool;
		}
		
		isReferenceConfigAllowed = f.isReferenceFieldConfigurationAllowed();
		 
		// The reference flag overrides the date or bool format chosen just above, and the id
		// switch below can still override both.
		if (isReferenceConfigAllowed) {
			fieldFormat = FieldTypes.choice;
		}
		
		formatted = (f.isUserDefined() && (f.getInputType() == 1 || f.getInputType() == 2));
		
		canConfigInputMask = (f.isUserDefined() && f.getInputType() == 0);
		
		neverListable = false;
		allowAggregation = false;
		allowDistribution = false;
		
		// Id rules run last, so they override everything derived from the input type; for example,
		// id 10 becomes decimal with min/max and formatting even when its input type would give
		// text.
		switch (id) {
			case 0:
				fieldFormat = FieldTypes.integer;
				withMinMax = false;
				neverListable = true;
				break;
			case 1:
			case 76:
				fieldFormat = FieldTypes.references;
				withMinMax = false;
				break;
				
			case 2:
			case 7:
				fieldFormat = FieldTypes.choice;
				withMinMax = false;
				
				allowDistribution = true;
				allowAggregation = true;
				
				break;
				
			// Summary
			case 3:
			case 80:
				neverListable = true;
				break;
				

			case 5:
			case 32:
				allowDistribution = true;
				allowAggregation = true;
				// falls through

			case 6:
			case 75:
				fieldFormat = FieldTypes.member;
				isReferenceConfigAllowed = false;
				break;
				
			// Start and close date
			case 8:
			case 9:
				allowAggregation = true;
				allowDistribution = true;
				break;
				
			// Estimated and spent hours
			case 10:
			case 11:
				withMinMax = true;
				fieldFormat = FieldTypes.decimal;
				
				allowAggregation = true;
				allowDistribution = true;
				
				formatted = true;
				
				break;
				
			case 12:
				withMinMax = false;
				fieldFormat = FieldTypes.decimal;
				break;

			case 77:
			case 79:
				fieldFormat = FieldTypes.references;
				neverListable = true;
				break;
				
			// Others...	
			default:
				// User defined fields
				if (f.isUserDefined() || f.isChoiceField()) {
					allowAggregation = true;
					allowDistribution = true;
					
					if (f.getFormula() != null) {
						withMinMax = false;
						allowAggregation = false;
						allowDistribution = false;
						
						break;
					}
					
					if (f.isBooleanField()) {
						withMinMax = false;
						canConfigInputMask = false;
					}
				}
				
				break;
		}
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
