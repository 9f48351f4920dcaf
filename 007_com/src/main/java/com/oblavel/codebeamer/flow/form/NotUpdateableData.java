package com.oblavel.codebeamer.flow.form;

/**
 * Wraps cell data that must not be written back to its field during the import, e.g. a truncated
 * cell whose text would overwrite the full value.
 */
public class NotUpdateableData {

	private final Object data;

	public NotUpdateableData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		// Shows the wrapped data; null data gives "null".
		return String.valueOf(data);
	}
}
