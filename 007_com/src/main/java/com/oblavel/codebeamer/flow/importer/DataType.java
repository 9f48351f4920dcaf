/*
 * Classifies a value by testing the constants in declaration order and returning the first that
 * matches. Other accepts anything, so it must stay last. A null value matches no instanceof test
 * and falls through to Other.
 */
package com.oblavel.codebeamer.flow.importer;

import java.util.Calendar;
import java.util.Date;

public enum DataType {
	Boolean {
		@Override
		boolean isType(Object o) {
			boolean matches = o instanceof Boolean;
			return matches;
		}
	},
	Date {
		@Override
		boolean isType(Object o) {
			boolean matches = o instanceof Date || o instanceof Calendar;
			return matches;
		}
	},
	Number {
		@Override
		boolean isType(Object o) {
			boolean matches = o instanceof Number;
			return matches;
		}
	},

	Other {
		@Override
		boolean isType(Object o) {
			return true;
		}
	};

	abstract/*non-static*/ boolean isType(Object o);

	public static DataType getDataType(Object o) {
		for (DataType dt : DataType.values()) {
			if (dt.isType(o)) {
				return dt;
			}
		}
		return DataType.Other;
	}
}
