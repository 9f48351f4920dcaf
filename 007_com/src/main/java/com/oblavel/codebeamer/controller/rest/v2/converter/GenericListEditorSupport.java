package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.PropertyEditorSupport;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Generic collection editor support for arguments
 * available parities:
 * [1,2]  =>  array of json numbers
 * [1]    =>  array of json literals
 * []     =>  empty array 
 * 1      =>  array of json numbers with missing brackets
 * 
 *
 */
public class GenericListEditorSupport  extends PropertyEditorSupport {
	
	/**
	 * Holds the last value set or parsed list, or the prior value if parsing failed with an exception.
	 */
	private Object value;
	private ObjectMapper mapper;
	private Class<?> collectionClass;
	
	public GenericListEditorSupport(Class<?> collectionClass) {
		this.collectionClass = collectionClass;
		this.mapper = new ObjectMapper();
		// Trailing input such as "[1] x" is rejected rather than silently ignored.
		this.mapper.enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
		
		// allows literal values
		this.mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,true);
		this.mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES,true);
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyEditorSupport#getValue()
	 */
	@Override
	public Object getValue() {
		return this.value;
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyEditorSupport#setValue(java.lang.Object)
	 */
	@Override
	public void setValue(Object value) {
		this.value = value;
		super.setValue(value);
	}


	/* (non-Javadoc)
	 * @see java.beans.PropertyEditorSupport#setAsText(java.lang.String)
	 */
	@Override
	public void setAsText(final String text) throws IllegalArgumentException {
		try {
			this.value = getArrayValue(text);
		} catch (IOException e) {
			// Parse failures surface as IllegalArgumentException, which property editors use to
			// signal invalid text.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	protected List<?> getArrayValue(final String text) throws JsonParseException, JsonMappingException, IOException {
		// already bracketed, parse as is
		if (StringUtils.startsWith(text, "[") && StringUtils.endsWith(text, "]")) {
			return converToList(text);
		} 

		// wrap in brackets before parsing
		else {
			return converToList("[" + text + "]");
		}

	}

	protected List<?> converToList(String text) throws IOException, JsonParseException, JsonMappingException {
		// Elements are bound to collectionClass, so "['a']" fails when the class is Integer.
		JavaType type = mapper.getTypeFactory().constructCollectionType(List.class, collectionClass);
		return (List<?>)mapper.readValue(text, type);
	}
}
