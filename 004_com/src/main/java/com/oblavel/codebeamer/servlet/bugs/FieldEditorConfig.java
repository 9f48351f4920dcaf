/*
 * Derives the editor settings for one tracker layout field: its value format, whether it takes
 * min/max limits, its size, and whether it may be listed, aggregated, distributed, formatted or
 * given an input mask or reference configuration. The constructor first sets values from the input
 * type and the field's flags. It then applies a switch on the field id, which overrides those
 * values for particular ids. Callers read the public fields directly.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class FieldEditorConfig {
	public boolean withMinMax;
	public FieldTypes fieldFormat;
	public Integer input_cols;
	public Integer input_rows;
	public Integer colspan;
	public boolean isReferenceConfigAllowed;

	public static enum FieldTypes {
		text, integer, decimal, date, choice, member, references, bool,
		language, country
	}

	public boolean canConfigInputMask = false;
	public boolean neverListable=false;
	public boolean allowAggregation=false;
	public boolean allowDistribution=false;
	public boolean formatted=false;

	public FieldEditorConfig(TrackerLayoutLabelDto ld) {
		// With a null layout the object keeps its defaults: fieldFormat, input_cols, input_rows
		// and colspan stay null and the flags stay false.
		if (ld==null)
			return;

		final int id = ld.getId();
		final int inputType = ld.getInputType();

		withMinMax =  (inputType==1) || (inputType==2);

		input_rows = ld.getRows();
		// Rows and colspan are forced to at least 1; cols is copied as given and may be null.
		if (input_rows==null || input_rows.intValue()<1)
			input_rows = 1;

		input_cols = ld.getCols();

		colspan = ld.getColspan();
		if (colspan==null || colspan.intValue()<1)
			colspan = 1;
		// Input types other than 3, 4, 8 and 9 keep the text format.
		fieldFormat = FieldTypes.text;
		if (inputType==3)
			fieldFormat = FieldTypes.date;
		else if (inputType==4)
			fieldFormat = FieldTypes.bool;
		else if (inputType==8)
			fieldFormat = FieldTypes.language;
		else if (inputType==9)
			fieldFormat = FieldTypes.country;

		isReferenceConfigAllowed = ld.isReferenceFieldConfigurationAllowed();
		// A field that allows reference configuration is shown as a choice whatever its input
		// type, unless the id switch below changes it again.
		if(isReferenceConfigAllowed)
			fieldFormat = FieldTypes.choice;

		formatted = ld.isUserDefined() && (ld.getInputType()==1 || ld.getInputType()==2);
		canConfigInputMask = ld.isUserDefined() && ld.getInputType()==0;

		neverListable = false;
		allowAggregation = false;
		allowDistribution = false;

		// Runs last, so for the listed ids it wins over everything set above.
		switch(id) {
			case 0: /* fallthrough */
			case 87:
				fieldFormat = FieldTypes.integer;
				withMinMax = false;
				break;

			case 1: /* fallthrough */
			case 76: /* fallthrough */
			case 82:
				fieldFormat = FieldTypes.references;
				withMinMax = false;
				break;

			case 2: /* fallthrough */
			case 7:
				fieldFormat = FieldTypes.choice;
				withMinMax = false;
				allowDistribution = true;
				allowAggregation = true;
				break;

			case 3: /* fallthrough */
			case 80:
			case 84:
			case 88:
				neverListable = true;
				break;

			// Ids 5 and 32 fall through into the next case, so they also get the member format and
			// lose reference configuration; ids 6 and 75 get only that part.
			case 5: /* fallthrough */
			case 32:
				allowAggregation = true;
				allowDistribution = true;
				/* no break */
			case 6: /* fallthrough */
			case 75:
				fieldFormat = FieldTypes.member;
				isReferenceConfigAllowed = false;
				break;

			case 8: /* fallthrough */
			case 9:
				allowAggregation = true;
				allowDistribution = true;
				break;

			case 10:
			// These ids take min/max limits whatever their input type.
			case 11:{
				withMinMax = true;
				fieldFormat = FieldTypes.decimal;
				allowAggregation = true;
				allowDistribution = true;
				formatted=true;
				break;
			}

			case 12:
				withMinMax = false;
				fieldFormat = FieldTypes.decimal;
				break;

			case 77: /* fallthrough */
			case 79:
				fieldFormat = FieldTypes.references;
				neverListable = true;
				break;

			case 83:
				withMinMax = false;
				fieldFormat = FieldTypes.member;
				neverListable = true;
				isReferenceConfigAllowed = false;
				break;

			case 85:
				withMinMax = false;
				fieldFormat = FieldTypes.integer;
				break;

			default:
				// A field that is neither user-defined nor a choice field keeps the values set
				// above, with no aggregation or distribution.
				if (ld.isUserDefined() || ld.isChoiceField()) {
					allowAggregation = true;
					allowDistribution = true;

					// A formula field gets no min/max, aggregation or distribution, even though it
					// is user-defined or a choice field.
					if (ld.getFormula()!=null) {
						withMinMax = false;
						allowAggregation = false;
						allowDistribution = false;
					} else if (ld.isBooleanField()) {
						withMinMax = false;
						canConfigInputMask = false;
					}
				}
				break;
		}
	}

	/**
	 * Lists every field by reflection, which makes the derived settings easy to log.
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
