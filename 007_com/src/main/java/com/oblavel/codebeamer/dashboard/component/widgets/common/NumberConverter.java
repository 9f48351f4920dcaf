package com.oblavel.codebeamer.dashboard.component.widgets.common;

import java.math.BigDecimal;

/**
 * Converts numbers of any type to {@link BigDecimal}, so that e.g. an Integer 2 and a Double 2.0 compare as equal.
 */
public class NumberConverter {

	/**
	 * @param number the number to convert, may be <code>null</code>
	 * @return the exact decimal value of the number, <code>null</code> for <code>null</code>
	 */
	public BigDecimal createBigDecimal(Number number) {
		if (number == null) {
			return null;
		}
		if (number instanceof BigDecimal) {
			return (BigDecimal) number;
		}
		// Going through toString keeps the decimal as printed, e.g. Double 0.1 gives 0.1. A NaN or
		// infinity throws NumberFormatException.
		return new BigDecimal(number.toString());
	}
}
