package com.oblavel.codebeamer.search.query.antlr.model;

/**
 * A built-in query offered by id (negative ids), with its name, cbQL condition and icon.
 */
public class PredefinedQuery {

	private Integer id;

	private String name;

	private String cbQL;

	private String iconUrl;

	/**
	 * No argument is checked, so any of them may be null.
	 */
	public PredefinedQuery(Integer id, String name, String cbQL, String iconUrl) {
		this.id = id;
		this.name = name;
		this.cbQL = cbQL;
		this.iconUrl = iconUrl;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCbQL() {
		return cbQL;
	}

	public String getIconUrl() {
		return iconUrl;
	}
}
