package com.oblavel.codebeamer.flow.importer.converters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ArrayListMultimap;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.importer.ImportField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Maps the value of different source cell or raw value to a specific value.
 * This value mapping is useful, when individual input values are mapped to field
 * values, such as enumerations or single and multi selections.
 * 
 */
public class ValueMapper extends AbstractImportValueConverter<Object, Object> implements IImportValueConverter<Object, Object> {
	
	private static final Logger logger = Logger.getLogger(ValueMapper.class);
	
	/**
	 * Sorted and without duplicates; filled by init and also settable directly.
	 */
	private Set<String> inputValues = new TreeSet<String>();
	
	/**
	 * A Map in its JSON form.
	 * Keys are the output values, and value parts are list of the input values to map onto the output values.
	 */
	private String valueMappingsJSON="";
	
	/**
	 * Rebuilt from valueMappingsJSON by its setter. Being transient, it is null after Java
	 * deserialization, hence the null check in convert.
	 */
	protected transient ArrayListMultimap<String, String> valueMappings = ArrayListMultimap.create();
	
	public Set<String> getInputValues() {
		return inputValues;
	}
	
	public void setInputValues(final Set<String> value) {
		this.inputValues = value;
	}
	
	/**
	 * @return A Map in its JSON form.
	 * Keys are the output values, and value parts are list of the input values to map onto the output value.
	 */
	public String getValueMappingsJSON() {
		return valueMappingsJSON;
	}
	
	public void setValueMappingsJSON(String valueMappingsJSON) {
		this.valueMappingsJSON = valueMappingsJSON;
		// Parsing happens here, so convert never reads JSON.
		this.valueMappings = parseValueMappings();
	}

	@Override
	public <Field extends ImportField, Entity> void init(final ImportForm<Field, Entity> importForm, final Integer column, final Field field) {
		collectUniqueInputValues(importForm, column);
	}
	
	/**
	 * Collects the unique values in the data set, which were imported as input of this mapper.
	 */
	private <Field extends ImportField, Entity> void collectUniqueInputValues(final ImportForm<Field, Entity> importForm, final Integer column) {
		try {
			// Rows before the start row are already excluded by getDataFromStartRow; rowIdx only
			// numbers rows for the log.
			final List<? extends List<?>> data = importForm.getDataFromStartRow();
			if (data!=null && column!=null) {
				int rowIdx = importForm.getStartImportAtRow();
				for (List<?> row : data) {
					try {
						// Rows too short for the column throw and are skipped one by one. Any
						// other failure ends collection with an info log.
						final Object value = row.get(column);
						if (value!=null) {
							inputValues.add(String.valueOf(value));
						}
					} catch (final Throwable ignored) {
						if(logger.isDebugEnabled()) {logger.debug("Can not get value of <" + rowIdx + ">, column <" + column + ">");}
					}
					rowIdx++;
				}
			}
		} catch (final Throwable ignored) {
			logger.info("Ignored exception", ignored);
		}
	}
	
	private ArrayListMultimap<String, String> parseValueMappings() {
		// Reset first, so a blank or unparsable JSON leaves an empty mapping; convert then returns
		// every input unchanged.
		valueMappings = ArrayListMultimap.create();
		
		try {
			if (!StringUtils.isBlank(valueMappingsJSON)) {
				final ObjectMapper mapper = new ObjectMapper();
				
				final Map<String, List<String>> outputToInputMappings = mapper.readValue(valueMappingsJSON, new TypeReference<LinkedHashMap<String, List<String>>>(){});
				
				valueMappings = ArrayListMultimap.create();
				
				// Inverts output-to-inputs into input-to-outputs; e.g.
				// {"High":["1","H"],"Low":["1"]} maps "1" to [High, Low] and "H" to [High].
				for (Map.Entry<String, List<String>> entry : outputToInputMappings.entrySet()) {
					for (String value : entry.getValue()) {
						valueMappings.put(value, entry.getKey());
					}
				}
				
				if(logger.isDebugEnabled()) {logger.debug("Value mappings JSON is parsed. JSON:< " + valueMappingsJSON + ">, mapping:" + valueMappings);}
			}
		} catch (final Throwable ex) {
			logger.warn("Can not parse JSON map <" + valueMappingsJSON + ">", ex);
		}
		
		return valueMappings;
	}

	@Override
	public Object convert(final Object source, final ImportField field, final Integer columnMappedToField, final ImportForm<?, ?> importForm) {
		if (valueMappings!=null) {
			// null is looked up as "", so a mapping that lists "" also catches null cells.
			final String inputAsString = (source==null) ? "" : String.valueOf(source);

			final List<String> mapped = valueMappings.get(inputAsString);
			if (mapped !=null && !mapped.isEmpty()) {
				// LinkedHashMap keeps JSON key order, so the first output key listing this input
				// wins; High in the example above.
				if (mapped.size() > 1) {
					logger.warn("Multiple mapped values found for <" + inputAsString + ">, these are:<" + mapped + ">, using the 1st one only");
				}
				final String output = mapped.get(0);
				if (output!=null) {
					return output;
				}
			}
		}
		
		// not found, so return the original value
		return source;
	}
	
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
