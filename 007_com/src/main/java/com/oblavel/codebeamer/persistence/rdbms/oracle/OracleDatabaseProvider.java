/*
 * Supplies Oracle-specific SQL fragments: a validation query, cast, date truncation and
 * extraction, bit test, sort, concatenation and full-text expressions, plus literal date
 * formatting. IN lists of 1000 or more values are split into groups of at most 1000, either
 * OR-joined inside one parenthesized clause or returned as separate clauses. Paging requests throw
 * UnsupportedRdbmsFeatureException, so callers must be ready to handle it. Two enums describe SQL
 * probes, each with an error code and a criticality flag, and getProviderAdditionalComponents
 * returns the probes of one of them.
 */
package com.oblavel.codebeamer.persistence.rdbms.oracle;

import com.oblavel.codebeamer.persistence.rdbms.AbstractDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.AdditionalDatabaseRequirement;
import com.oblavel.codebeamer.persistence.rdbms.UnsupportedRdbmsFeatureException;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class OracleDatabaseProvider extends AbstractDatabaseProvider {

	private static final Logger logger = Logger.getLogger(OracleDatabaseProvider.class);

	/**
	 * Largest number of values put into a single IN (...) list; lists of at least this size take
	 * the splitting paths below.
	 */
	public static final int ORACLE_IN_FIELDS_LIMIT = 1000;
	public static final int ORACLE_INSERT_FIELD_LIMIT = 1000;

	@Override
	public String getName() {
		return "oracle";
	}

	public OracleDatabaseProvider (String pConnectionUrl, String pUsername, String pPassword) {
		super(pConnectionUrl,pUsername,pPassword,"Oracle", 0);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider#getValidationQuery()
	 */
	@Override
	public String getValidationQuery() {
		return "SELECT 1 FROM DUAL";
	}

	@Override
	protected List buildStartupCommands() {
		//TODO: Oracle startup logic
		return null;
	}

	/**
	 * Always throws, for any page arguments, so queries for this provider cannot rely on a
	 * generated limit string.
	 */
	@Override
	public String getQueryLimitString(final int pageNumber, final int pageSize) throws UnsupportedRdbmsFeatureException {
		throw new UnsupportedRdbmsFeatureException("Paging is unsupported in Oracle");
	}

	@Override
	public String getQueryLimitStringFromIndex(final int fromIndex, final int pageSize) throws UnsupportedRdbmsFeatureException {
		throw new UnsupportedRdbmsFeatureException("Paging is unsupported in Oracle");
	}

	@Override
	public boolean isLocalFileDumpSupported() {
		return false;
	}

	@Override
	public void startServer() throws IOException {
		logger.debug("Server startup logic not implemented!");	//FIXME: startup Oracle server in an embedded scenario
	}

	@Override
	public void stopServer(boolean waitForClients) throws IOException {
		logger.debug("Server shutdown logic not implemented!");	//FIXME: shutdown Oracle server in an embedded scenario
		super.stopServer(waitForClients);
	}

	@Override
	public String getInClause(String propertyName, Collection<?> items, boolean stringItems) {
		String result = null;
		// The trimmed name is written back into propertyName before the size check. Exactly 1000
		// items already take the split path, which then yields one group.
		if (((propertyName = StringUtils.trimToNull(propertyName)) == null) || (items == null) || (items.size() < ORACLE_IN_FIELDS_LIMIT)) {	// Optimization
			result = super.getInClause(propertyName, items, stringItems);
		}
		else {
			final int itemCount = items.size();
			// Ceiling division, e.g. 2500 items gives 2 full groups plus 1 partial group, 3 in
			// all; this count only sizes the buffer.
			int totalGroups = itemCount / ORACLE_IN_FIELDS_LIMIT;
			int groupSize = 0;
			if ((itemCount % ORACLE_IN_FIELDS_LIMIT) > 0) {
				++totalGroups;
			}
			final StringBuilder buf = new StringBuilder(totalGroups * (StringUtils.length(propertyName)+16) + items.size() * 7);
			for (Object item : items) {
				// Null or blank items are skipped without taking a slot, so groups hold 1000 kept
				// values each; the item is replaced by its trimmed string form.
				if ((item != null) && ((item = StringUtils.trimToNull(item.toString())) != null)) {
					// The first group opens the outer parenthesis and later groups are joined with
					// OR, e.g. 2500 ids give "(p IN (…1000 values) OR p IN (…1000) OR p IN
					// (…500))".
					if (groupSize == 0) {
						if (buf.length() == 0) {
							buf.append("(");
						} else {
							buf.append(" OR ");
						}
						buf.append(StringUtils.trimToEmpty(propertyName)).append(" IN (");
					} else {
						buf.append(',');
					}
					if (stringItems) {
						buf.append('\'');
						buf.append(escapeString(item.toString()));
						buf.append('\'');
					} else {
						buf.append(item);
					}
					++groupSize;
					if (groupSize >= ORACLE_IN_FIELDS_LIMIT) {
						buf.append(")");
						groupSize = 0;
					}
				}
			}
			// Closes a last, partly filled group; a full group was already closed inside the loop.
			if (groupSize > 0) {
				buf.append(")");
			}
			// If every item was null or blank nothing was written and the method returns null.
			if (buf.length() > 0) {
				buf.append(")");
				result = buf.toString();
			}
		}
		return result;
	}
	
	/**
	 * Oracle does not support more than 1000 elements in an IN (...) clause.
	 * So we must split the IN clause into several smaller IN clauses.
	 */
	@Override
	public List<String> getInClauses(String propertyName, Collection<?> items, boolean stringItems) {
		List<String> result = null;
		if (((propertyName = StringUtils.trimToNull(propertyName)) == null) || (items == null) || (items.size() < ORACLE_IN_FIELDS_LIMIT)) {	// Optimization
			result = super.getInClauses(propertyName, items, stringItems);
		}
		else {
			final int itemCount = items.size();
			int totalGroups = itemCount / ORACLE_IN_FIELDS_LIMIT;
			int groupSize = 0;
			if ((itemCount % ORACLE_IN_FIELDS_LIMIT) > 0) {
				++totalGroups;
			}
			// Unlike getInClause, each group becomes its own string so the caller can combine
			// them; 2500 items yield a list of 3 clauses.
			result = new ArrayList<String>(totalGroups);
			final StringBuilder buf = new StringBuilder(StringUtils.length(propertyName) + 16 + ORACLE_IN_FIELDS_LIMIT * 7);
			for (Object item : items) {
				if ((item != null) && ((item = StringUtils.trimToNull(item.toString())) != null)) {
					if (groupSize == 0) {
						buf.append(StringUtils.trimToEmpty(propertyName)).append(" IN (");
					} else {
						buf.append(',');
					}
					if (stringItems) {
						buf.append('\'');
						buf.append(escapeString(item.toString()));
						buf.append('\'');
					} else {
						buf.append(item);
					}
					++groupSize;
					if (groupSize >= ORACLE_IN_FIELDS_LIMIT) {
						result.add(buf.append(")").toString());
						// The builder is emptied and reused for the next group instead of
						// allocating a new one.
						buf.delete(0, buf.length());
						groupSize = 0;
					}
				}
			}
			if (groupSize > 0) {
				result.add(buf.append(")").toString());
			}
		}
		return result;
	}

	@Override
	public String getIntegerCastClause(final String propertyName) {
		return "NUMERIC_VALUE(" + propertyName + ")";
	}

	@Override
	public String getDecimalCastClause(final String propertyName) {
		return getIntegerCastClause(propertyName);
	}

	@Override
	public String getVarcharCastClaus(final String expression) {
		return "TO_CHAR(" + expression + ")";
	}

	@Override
	public String getDateCastClause(String propertyName) {
		return "TO_DATE("+propertyName+", 'YYYY-MM-DD HH24:MI:SS')";
	}

	@Override
	public String getDateToISOStringClause(String expression) {
		// Converts the value to UTC first, so the ISO-style text does not depend on the session
		// time zone.
		return "TO_CHAR("+expression+" AT TIME ZONE 'UTC','YYYY-MM-DD HH24:MI:SS')";
	}

	/**
	 * @see DatabaseProvider#getCheckBitsClause(String, int)
	 */
	@Override
	public String getCheckBitsClause(String propertyName, int bitmask) {
		// BITAND returns only the bits set in both operands, e.g. a column value 7 with bitmask 6
		// yields 6 and a value 1 yields 0.
		return "BITAND(" + propertyName + ", " + bitmask + ")";
	}

	@Override
	public String caseInsensitiveSort(String column) {
		// BINARY_AI compares while ignoring both case and accents, so the column is sorted by that
		// key rather than its raw value.
		return "NLSSORT("+column+", 'NLS_SORT=BINARY_AI')";
	}

	@Override
	protected FastDateFormat getStringFormat(Date date) {
		// In FastDateFormat patterns quoted text is literal and a doubled quote prints one quote,
		// so the default renders as TO_DATE('<value as yyyy-MM-dd HH:mm:ss>', 'YYYY-MM-DD
		// HH24:MI:SS').
		String format = "'TO_DATE'(''yyyy-MM-dd HH:mm:ss'', '''YYYY-MM-DD HH24:MI:SS''')";
		// java.sql.Date and Time get date-only and time-only patterns; java.sql.Time is checked by
		// instanceof because both are Date subclasses.
		if (date instanceof java.sql.Date) {
			format = "'TO_DATE'(''yyyy-MM-dd'', '''YYYY-MM-DD''')";
		} else if (date instanceof Time) {
			format = "'TO_DATE'(''HH:mm:ss'', '''HH24:MI:SS''')";
		}
		return FastDateFormat.getInstance(format);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	public enum OracleSettingsCheck implements AdditionalDatabaseRequirement {
		/**
		 * Probes that the DBMS_LOB package is callable; a failure is reported under the given
		 * error code and is marked critical.
		 */
		DBMS_LOB("SELECT DBMS_LOB.SUBSTR('test message', 1) FROM dual", "oracle.missing.dbms_lob", true);

		private String sql;
		private String errorCode;
		private boolean isCritical;

		private OracleSettingsCheck(String sql, String errorCode, boolean isCritical) {
			this.sql = sql;
			this.errorCode = errorCode;
			this.isCritical = isCritical;
		}

		@Override
		public String getSql() {
			return sql;
		}

		@Override
		public boolean isCritical() {
			return isCritical;
		}

		@Override
		public String getErrorCode() {
			return errorCode;
		}
	}

	@Override
	public boolean isConstraintViolation(Throwable ex) {
		// ORA-00001 is Oracle's unique constraint error; only SQLExceptions whose message starts
		// with that code count, other constraint errors do not.
		return ex instanceof SQLException && StringUtils.startsWith(ex.getMessage(), "ORA-00001");
	}

	@Override
	public String truncateDate(String expression, int calendarField) {
		String truncateField;
		switch (calendarField) {
		case Calendar.YEAR:
			truncateField = "YEAR";
			break;
		case Calendar.MONTH:
			truncateField = "MONTH";
			break;
		// Oracle TRUNC with 'DAY' goes back to the first day of the week, so all three week-based
		// fields truncate to the week start.
		case Calendar.WEEK_OF_YEAR:
		case Calendar.WEEK_OF_MONTH:
		case Calendar.DAY_OF_WEEK:
			truncateField = "DAY";
			break;
		case Calendar.DAY_OF_MONTH:
		case Calendar.DAY_OF_YEAR:
			// 'DDD' truncates to the start of the day, matching both day fields.
			truncateField = "DDD";
			break;
		case Calendar.HOUR:
		case Calendar.HOUR_OF_DAY:
			truncateField = "HH";
			break;
		case Calendar.MINUTE:
			truncateField = "MI";
			break;
		case Integer.MIN_VALUE:  // Integer.MIN_VALUE is used to truncate to the start of the Quarter
			truncateField = "Q";
			break;
		default:
			throw new IllegalArgumentException("Unsupported calendar field:"+ calendarField);
		}
		// The surrounding spaces let the fragment be concatenated into SQL without extra spacing,
		// e.g. " TRUNC(created,'MONTH') ".
		return " TRUNC("+expression+",'"+truncateField+"') ";
	}

	@Override
	public String stringConcat(String... strings) {
		return StringUtils.join(strings, " || ");
	}

	@Override
	public String getDatePart(String expression, int calendarField) {
		String truncateField;
		switch (calendarField) {
		case Calendar.YEAR:
			truncateField = "YEAR";
			break;
		case Calendar.MONTH:
			truncateField = "MONTH";
			break;
		case Calendar.DAY_OF_MONTH:
		// Both day fields extract the day of the month, not the day of the year; week fields are
		// not handled here and throw.
		case Calendar.DAY_OF_YEAR:
			truncateField = "DAY";
			break;
		case Calendar.HOUR:
		case Calendar.HOUR_OF_DAY:
			truncateField = "HOUR";
			break;
		case Calendar.MINUTE:
			truncateField = "MINUTE";
			break;
		case Integer.MIN_VALUE:  // Integer.MIN_VALUE is used to extract the Quarter
			// TO_CHAR with 'Q' yields the quarter digit as text, which TO_NUMBER turns into 1 to
			// 4.
			return " TO_NUMBER(TO_CHAR("+expression+",'Q')) ";
		default:
			throw new IllegalArgumentException("Unsupported calendar field:"+ calendarField);
		}
		return " EXTRACT("+truncateField+" FROM "+expression+") ";
	}

	@Override
	public String getFullTextFilter(String column, String filter) {
		// filter must not be null. Literal ampersands become spaces so they cannot act as the AND
		// operator themselves.
		filter = filter.replaceAll("&", " ");
		filter = filter.trim();
		// Puts " & " before every word that follows whitespace, e.g. "foo  bar&baz" becomes "foo
		// & bar & baz", so all words must match.
		filter = filter.replaceAll("([\\s]+)([^\\s])", "$1 & $2");
		// CONTAINS returns a score greater than zero only for matching rows; the 1 is the label
		// for that score.
		return "CONTAINS("+column+", '"+escapeString(filter)+"', 1) > 0";
	}

	private enum OracleAdditionalComponent implements AdditionalDatabaseRequirement {
		/**
		 * Reuses the public DBMS_LOB check's query and error code so both enums run the same
		 * probe.
		 */
		DBMS_LOB(OracleSettingsCheck.DBMS_LOB.sql, OracleSettingsCheck.DBMS_LOB.errorCode, true),
		/**
		 * Passes when the named full-text index exists; a miss is not critical.
		 */
		FULL_TEXT("SELECT 1 FROM user_indexes WHERE UPPER(index_name) = 'TASK_DETAILS_FIDX'",
				"database.missing.task_details_full_index", false);

		private String sql;
		private String errorCode;
		private boolean isCritical;

		private OracleAdditionalComponent(String sql, String errorCode, boolean isCritical) {
			this.sql = sql;
			this.errorCode = errorCode;
			this.isCritical = isCritical;
		}

		@Override
		public String getErrorCode() {
			return errorCode;
		}

		@Override
		public boolean isCritical() {
			return isCritical;
		}

		@Override
		public String getSql() {
			return sql;
		}
	}

	@Override
	protected List<AdditionalDatabaseRequirement> getProviderAdditionalComponents() {
		// Returns every constant in declaration order, DBMS_LOB then FULL_TEXT.
		List<AdditionalDatabaseRequirement> ret = new ArrayList<AdditionalDatabaseRequirement>(OracleAdditionalComponent.values().length);

		for(OracleAdditionalComponent oracleAdditionalComponent : OracleAdditionalComponent.values()) {
			ret.add(oracleAdditionalComponent);
		}

		return ret;
	}

}
