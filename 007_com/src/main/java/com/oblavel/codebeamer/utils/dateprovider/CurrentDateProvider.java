package com.oblavel.codebeamer.utils.dateprovider;

import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Provides the current date and time.
 */
@Component
public class CurrentDateProvider implements DateProvider {

	@Override
	public Date getDate() {
		// Returns a new Date on each call, so two calls may differ.
		return new Date();
	}
}
