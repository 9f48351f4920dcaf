package com.oblavel.codebeamer.search.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.junit.jupiter.api.Test;

/**
 * TokenAdvisorFilter over a tokenizer, consumed as every analysis consumes a token stream: reset, then the tokens.
 */
class TokenAdvisorFilterTest {

	@Test
	void tokensAreReadAfterReset() throws Exception {
		WhitespaceTokenizer tokenizer = new WhitespaceTokenizer();
		tokenizer.setReader(new StringReader("flux capacitor"));
		// the advisors' own work lies in their incrementToken; this one passes the tokens on
		TokenAdvisorFilter filter = new TokenAdvisorFilter(tokenizer, false) {
			@Override
			public boolean incrementToken() throws java.io.IOException {
				return input.incrementToken();
			}
		};
		CharTermAttribute term = filter.addAttribute(CharTermAttribute.class);
		List<String> tokens = new ArrayList<String>();
		filter.reset();
		while (filter.incrementToken()) {
			tokens.add(term.toString());
		}
		filter.end();
		filter.close();
		assertEquals(List.of("flux", "capacitor"), tokens);
	}
}
