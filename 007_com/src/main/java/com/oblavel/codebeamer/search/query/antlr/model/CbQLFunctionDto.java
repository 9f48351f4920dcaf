package com.oblavel.codebeamer.search.query.antlr.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A cbQL function as written in the query: its name and its parameters (as text).
 */
public class CbQLFunctionDto {

	private String functionName;

	private List<String> parameters;

	public CbQLFunctionDto(String functionName) {
		// A function written without parameters gets a new empty mutable list, so parameters can
		// be added later.
		this(functionName, new ArrayList<String>());
	}

	/**
	 * The list is kept, not copied, and a null list stays null.
	 */
	public CbQLFunctionDto(String functionName, List<String> parameters) {
		this.functionName = functionName;
		this.parameters = parameters;
	}

	public String getFunctionName() {
		return functionName;
	}

	public List<String> getParameters() {
		return parameters;
	}
}
