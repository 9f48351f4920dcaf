/*
 * Passes on tokens whose length lies between min and max, plus any that NumberUtils.isNumber
 * accepts after one leading "#" is dropped; with min 2, "7" and "#7" survive while "a" is skipped.
 */
package com.oblavel.codebeamer.search.analysis;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class IdAwareLengthFilter extends TokenFilter {

	private int min, max;

	private CharTermAttribute termAtt;

	protected IdAwareLengthFilter(TokenStream input, int min, int max) {
		super(input);
		this.min = min;
		this.max = max;
		termAtt = addAttribute(CharTermAttribute.class);
	}

	@Override
	public boolean incrementToken() throws IOException {
		// Loops past rejected tokens until one passes or the input ends.
		while (input.incrementToken()) {
			final int len = termAtt.length();
			if ((len >= min && len <= max) || isNumber(termAtt.toString())) {
				return true;
			}
		}
		return false;
	}

	private boolean isNumber(String term) {
		if (StringUtils.startsWith(term, "#")) {
			term = StringUtils.substring(term, 1);
		}
		return NumberUtils.isNumber(term);
	}
}
