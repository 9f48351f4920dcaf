/*
 * Base for decoders that read whitespace-separated tokens. A decoder built from a prefix shares
 * that prefix's tokenizer and current token, so a nested decoder continues where the outer one
 * stopped. After parsing, decode copies the current token back to the prefix, so the outer decoder
 * sees what the inner one consumed.
 */
package com.oblavel.codebeamer.utils;

import java.text.ParseException;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public abstract class StringDecoder<T> {

	private StringDecoder<?> prefix;

	private String definition;

	protected StringTokenizer parser;

	protected String token;

	public StringDecoder(String definition) {
		this.definition = definition;
		// A null or blank definition leaves parser null, so decode returns null.
		if ((definition = StringUtils.trimToNull(definition)) != null) {
			this.parser = new StringTokenizer(definition);
			this.token = this.parser.nextToken();
		}
	}

	protected StringDecoder(StringDecoder<?> prefix) {
		this.prefix = prefix;
		if (prefix != null) {
			this.definition = prefix.definition;
			this.parser = prefix.parser;
			this.token = prefix.token;
		}
	}

	public String getDefinition() {
		return this.definition;
	}

	public final T decode() throws ParseException {
		T result = null;
		try {
			// A pending token is reused; otherwise the next one is pulled, and with none left,
			// parse is skipped.
			if (this.parser != null && (this.token != null || (this.parser.hasMoreTokens() && (this.token = this.parser.nextToken()) != null))) {
				result = parse();
			}
		} finally {
			if (this.prefix != null) {
				this.prefix.token = this.token;
			}
		}

		return result;
	}

	abstract protected T parse() throws ParseException;

}
