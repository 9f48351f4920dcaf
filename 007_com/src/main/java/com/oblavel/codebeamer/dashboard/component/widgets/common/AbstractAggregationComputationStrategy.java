package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.widgets.chart.shared.ValuePreProcessor;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractAggregationComputationStrategy implements AggregationComputationStrategy {

    /**
     * Escapes (') and (,).
     */
    protected String escapeGroupAlias(String groupAlias) {
        if (null == groupAlias) {
        	return null;
        }
        // Single quotes are removed outright, while commas are backslash-escaped, so "a'b,c"
        // becomes "ab\,c".
        return groupAlias.replaceAll("\'", "")
                .replaceAll(",", "\\,");
    }

    /**
	 * Helper method to get the group as Comparable object from the rowData
	 */
	protected Comparable getGroup(CaseInsensitiveHashMap<? extends Serializable> rowData, String escapedGroupingField, String withoutGroupText) {
		Comparable group = null;
        
        // Get group from the row data group by alias.
        NamedDto dto = (NamedDto) rowData.get(escapedGroupingField);
        if (null == dto) {
            // A row without a group value falls into a fallback bucket, named by withoutGroupText,
            // or "No Group" when that text is empty or null.
            return StringUtils.isEmpty(withoutGroupText) ? "No Group" : withoutGroupText;
        }
        
        // Dates and numbers keep their own Comparable types so groups sort by value rather than as
        // text.
        if (dto instanceof CbQLAbstractResolver.DateNamedDto) {
            group = ((CbQLAbstractResolver.DateNamedDto) dto).getDate();
        } else if (dto instanceof CbQLAbstractResolver.NumberNamedDto) {
        	NumberConverter numberConverter = new NumberConverter();
        	group = numberConverter.createBigDecimal(((CbQLAbstractResolver.NumberNamedDto) dto).getNumber());
        } else {
            group = dto.getName();
            if (group != null) {
            	 // Commas in names are escaped the same way as in the alias, because the grouped
            	 // output is comma-separated.
            	 group = group.toString().replace(",", "\\,");
            }
        }
		return group;
	}
	
	/**
	 * Helper method to get value from the string value. 
	 * @param value - value as string
	 * @param valuePreProcessor - how to process the value before returning it
	 * @return the numeric value of 'value' or 0 ('value' is blank)
	 */
	protected Double getValue(String value, ValuePreProcessor valuePreProcessor) {
		Double result = new Double(0.0);
        // Blank or null input yields 0.0 without consulting the preprocessor; non-numeric text
        // throws NumberFormatException from Double.valueOf.
        if (StringUtils.isNoneBlank(value)) {
        	Double rawValue = Double.valueOf(value);
        	// The result may be null if the preprocessor returns null for a non-null input.
        	result = valuePreProcessor.process(rawValue);
        }
        return result;
	}
    
}
