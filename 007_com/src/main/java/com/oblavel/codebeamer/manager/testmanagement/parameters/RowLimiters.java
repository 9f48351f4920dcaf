/*
 * Cuts a collection of joined rows down to a given count, either keeping the first rows in
 * iteration order or picking rows at random without repeats. The static limitNumberOfRows returns
 * the rows unchanged when they are empty, when the limit is zero or negative, when they already
 * fit, or when no limiter is given, and only otherwise calls the chosen strategy.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public enum RowLimiters implements IRowLimiter {
	KEEP_FIRST {
		@SuppressWarnings("rawtypes")
		@Override
		public Collection limitNumberOfRows(int limit, Collection rowsToLimit) {
			// Returns the input itself when it holds fewer rows than the limit; otherwise copies
			// rows until the limit is reached.
			if (rowsToLimit.size() < limit) { return rowsToLimit; }
			@SuppressWarnings("unchecked")
			List limited = new ArrayList();
			for (Iterator i = rowsToLimit.iterator(); i.hasNext();) {
				Object o = i.next();
				limited.add(o);
				if (limited.size() >= limit) { return  limited; }
			} //for
			return limited; //OK, keep all available
		}
	},
	
	KEEP_RANDOM {
		@SuppressWarnings("rawtypes")
		@Override
		public Collection limitNumberOfRows(int limit, Collection rowsToLimit) {
			if (rowsToLimit.size() < limit) { return rowsToLimit; }
			List copy = new ArrayList(rowsToLimit);
			List limited = new ArrayList();
			while (limited.size() < limit) {
				// Each pick takes an index below the current copy size and removes that row, so no
				// row is taken twice; e.g. with 5 rows and limit 2, the first index falls in 0..4
				// and the second in 0..3.
				int rnd = ((int)(Math.random() * copy.size()));
				Object randompicked = copy.remove(rnd);
				limited.add(randompicked);
			}
			return limited;
		}
	};

	private static final Logger logger = Logger.getLogger(IRowLimiter.class);

	public static <X> Collection<X> limitNumberOfRows(final int limit, final Collection<X> rows, IRowLimiter<X> rowLimiter) {
		if (rows.isEmpty() || limit <= 0 || rows.size() <= limit || rowLimiter == null) { return rows; }
		@SuppressWarnings("unchecked")
		Collection<X> limited = rowLimiter.limitNumberOfRows(limit, rows);
		if (logger.isDebugEnabled() && limited.size() < rows.size()) {
			logger.debug("Limited number of rows from <" + rows.size() + "> to <" + limited.size() + ">");
		}
		return limited;
	}
}
