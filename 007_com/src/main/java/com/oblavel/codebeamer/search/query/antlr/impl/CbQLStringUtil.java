package com.oblavel.codebeamer.search.query.antlr.impl;

import com.google.common.collect.ImmutableMap;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.translate.AggregateTranslator;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.EntityArrays;
import org.apache.commons.text.translate.JavaUnicodeEscaper;
import org.apache.commons.text.translate.LookupTranslator;

/**
 * Trimming and escaping of CbQL text and group key generation
 */
public class CbQLStringUtil {
	public static final CharSequenceTranslator ESCAPE_CBQL = new AggregateTranslator(
			new LookupTranslator(ImmutableMap.<CharSequence, CharSequence>builder().put("'","\\'").put("\\","\\\\").build()),
	        new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE),
	        JavaUnicodeEscaper.outsideOf(32, 0x7f)
	    );

	/**
	 * Return with trimmed literal
	 */
	public static String trimLiteral(String literal) {
		// Removes at most one leading and one trailing quote, so "'a''" becomes "a'"; a string
		// with no quotes is returned unchanged.
		return StringUtils.removeEnd(StringUtils.removeStart(literal, "'"), "'");
	}
	/**
	 * Return with trimmed and unescaped literal
	 */
	public static String trimAndUnEscapeLiteral(String literal) {
		// Quotes are stripped before unescaping, so an escaped \' at either end is kept as a quote
		// in the value.
		String ret = trimLiteral(literal);
		ret = unEscapeCbQL(ret);
		return ret;
	}

	/**
	 * Return with trimmed, unescaped and database escaped literal
	 */
	public static String trimAndDbEscapeLiteral(String literal) {
		// The CbQL escapes must be undone first, or the database escaping would be applied on top
		// of them.
		String ret = trimAndUnEscapeLiteral(literal);
		ret = DatabaseProviderFactory.getProvider().escapeString(ret);
		return ret;
	}

	public static String dbEscapeLiteral(String literal) {
		return DatabaseProviderFactory.getProvider().escapeString(literal);
	}
	/**
	 * CbQL syntax escape.
	 */
	public static String escapeCbQL(String cbql) {
		return ESCAPE_CBQL.translate(cbql);
	}

	/**
	 * CbQL syntax unEscape.
	 */
	public static String unEscapeCbQL(String cbql) {
		return StringEscapeUtils.unescapeJava(cbql);
	}

	/**
	 * Generate a key for a group by query result
	 */
	public static String generateGroupKey(Map<String, ? extends Serializable> group) {
		StringBuilder sb = new StringBuilder();

		// The key is built from the sorted map keys, so two maps with the same entries always give
		// the same key whatever their iteration order.
		boolean empty = group == null || group.isEmpty();
		if (!empty) {
			List<String> keys = new ArrayList<String>(group.keySet());
			Collections.sort(keys);
			for (String currentKey : keys) {
				// Keys and values are upper-cased, so groups that differ only in letter case share
				// one key, e.g. {b=x, a=Y} becomes "A@@@Y***B@@@X***". A null value throws here.
				sb.append(currentKey.toUpperCase()).append("@@@").append(group.get(currentKey).toString().toUpperCase()).append("***");
			}

		}

		if (empty){
			sb.append("EMPTY_KEY");
		}

		return sb.toString();

	}

	/**
	 * Generate a key for a group by query result, using only the group by aliases
	 */
	public static String generateGroupKey(Map<String, ? extends Serializable> group, List<String> groupByAliases) {
		StringBuilder sb = new StringBuilder();

		boolean empty = group == null || group.isEmpty();
		if (!empty) {
			// Reset so that a group with none of the group-by aliases also gets EMPTY_KEY.
			empty = true;
			List<String> keys = new ArrayList<String>(group.keySet());
			Collections.sort(keys);
			for (String currentKey : keys) {
				// The aliases are matched against the upper-cased key, so groupByAliases must hold
				// upper-case names to match.
				if (groupByAliases.contains(currentKey.toUpperCase())) {
					empty = false;
					sb.append(currentKey.toUpperCase()).append("@@@").append(group.get(currentKey).toString().toUpperCase()).append("***");
				}
			}

		}

		if (empty) {
			sb.append("EMPTY_KEY");
		}

		return sb.toString();
	}

	/**
	 * On MySQL, wraps the expression so that empty strings are treated as NULL.
	 */
	public static String trimToNull(String expression) {
		StringBuilder sb = new StringBuilder();
		if (DatabaseProviderFactory.isMySqlProvider()) {
			// The expression text appears twice, so it is evaluated twice inside the CASE.
			sb.append("(CASE WHEN ").append(expression).append(" = '' THEN NULL ELSE ").append(expression).append( " END)");
		} else {
			sb.append(expression);
		}

		return sb.toString();
	}

}
