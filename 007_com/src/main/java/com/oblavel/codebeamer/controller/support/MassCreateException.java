/*
 * Exception pairing a wrapped exception with the TrackerItemDto list supplied alongside it; both
 * are held as given and returned unchanged by the getters.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.List;

/**
 *
 * Carries the original exception together with the items created before it occurred.
 *
 */
public class MassCreateException extends Exception {

	private Exception originalException;
	private List<TrackerItemDto> createdItems;

	public MassCreateException(Exception originalException, List<TrackerItemDto> createdItems) {
		// originalException must be non-null or getMessage throws here; it is not passed as the
		// cause, so only getOriginalException exposes it.
		super(originalException.getMessage());

		this.originalException = originalException;
		this.createdItems = createdItems;
	}

	public Exception getOriginalException() {
		return originalException;
	}

	public List<TrackerItemDto> getCreatedItems() {
		return createdItems;
	}

}
