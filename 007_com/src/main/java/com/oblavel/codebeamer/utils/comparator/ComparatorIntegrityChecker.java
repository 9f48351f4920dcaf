package com.oblavel.codebeamer.utils.comparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import com.google.common.base.Function;

/**
 * Checks whether a comparator keeps the contract of {@link Comparator} on some elements, so that
 * a comparator that would break sorting can be found. The check runs only with debug logging on
 * (it compares all pairs and triples); violations are logged as warnings.
 */
public class ComparatorIntegrityChecker {

	private static final Logger logger = Logger.getLogger(ComparatorIntegrityChecker.class);

	/**
	 * Checks that the comparator is antisymmetric and transitive on the elements.
	 *
	 * @param comparator the comparator to check
	 * @param elements the elements to compare
	 * @param describer describes an element in the log
	 * @return false if a violation was found (true if the check did not run)
	 */
	public static <T> boolean verifyTransitivity(Comparator<? super T> comparator, Collection<? extends T> elements, Function<? super T, String> describer) {
		// Skipped unless debug is on, because the check takes up to n³ comparisons: 100 elements
		// mean a million triples.
		if (!logger.isDebugEnabled() || elements == null) {
			return true;
		}
		List<T> list = new ArrayList<T>(elements);
		boolean valid = true;
		for (T a : list) {
			for (T b : list) {
				// Each element is also compared with itself, which must give 0.
				int ab = Integer.signum(comparator.compare(a, b));
				if (ab != -Integer.signum(comparator.compare(b, a))) {
					valid = false;
					logger.warn("Comparator " + comparator + " is not antisymmetric for " + describer.apply(a) + " and " + describer.apply(b));
				}
				// Only a <= b pairs start a triple; the a > b case comes up again with a and b
				// swapped.
				if (ab > 0) {
					continue;
				}
				for (T c : list) {
					// a <= b and b <= c must give a <= c
					if (comparator.compare(b, c) <= 0 && comparator.compare(a, c) > 0) {
						valid = false;
						logger.warn("Comparator " + comparator + " is not transitive for " + describer.apply(a) + ", " + describer.apply(b) + " and " + describer.apply(c));
					}
				}
			}
		}
		return valid;
	}
}
