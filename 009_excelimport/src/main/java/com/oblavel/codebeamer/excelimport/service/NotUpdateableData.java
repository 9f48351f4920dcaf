package com.oblavel.codebeamer.excelimport.service;

/**
 * Wraps the value of a truncated cell, so that it is imported but never written back.
 */
public class NotUpdateableData {

	/**
	 * Any cell value, null included, kept as given.
	 */
	private final Object data;

	public NotUpdateableData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

}
