package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * A data point that carries extra data for the tooltip (read there as point.payload).
 */
public class CustomPayloadDataPoint extends DataPoint {

	/**
	 * A point without a payload is written to JSON like a plain DataPoint, because a null payload
	 * is left out.
	 */
	@JsonInclude(Include.NON_NULL)
	private Object payload;

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}
}
