package com.oblavel.codebeamer.utils.dateprovider;

import java.util.Date;

/**
 * Provides the date that relative dates (e.g. "yesterday") are computed from.
 */
public interface DateProvider {

	/**
	 * Callers take the base date from here rather than from new Date().
	 */
	Date getDate();
}
