/*
 * Unit tests for TextQueryBaseParser that feed raw search strings to rewrite(query, field) and
 * check the Lucene query tree it returns. Each test checks the classes of the clauses and then
 * matches the query's toString against a regex. With the default parser, a natural word becomes a
 * nested boolean of a NaturalWordFuzzyLikeThisQuery and a PrefixQuery, numbers and mixed tokens
 * become TermQuery, and quoted text becomes PhraseQuery. The parser built with false emits plain
 * prefix queries instead. A non-empty field argument is prefixed to each term, and every test
 * builds its own parser, so no state is shared between tests.
 */
package com.oblavel.codebeamer.search.query;

import com.oblavel.codebeamer.search.analysis.CustomizedStandardAnalyzer;

import junit.framework.TestCase;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Uses the JUnit 3 style, where each public void method whose name starts with test runs as one
 * test case.
 */
public class TextQueryBaseParserTests extends TestCase {

	/**
	 * Lowercase a-umlaut as a Unicode escape; the German test builds both its input words and its
	 * expected lowercase output from it, so the query and the regex contain the same character.
	 */
	private static final String AE = "\u00E4";

	public void testPureWords() throws Exception {
		// With a null field, the default parser should wrap each of the three words in its own
		// boolean clause.
		TextQueryProcessStrategy fuzzy = new TextQueryBaseParser();
		String testQuery = "Natural word test";
		BooleanQuery resultQuery = (BooleanQuery)fuzzy.rewrite(testQuery, null);
		assertNotNull(resultQuery);
		assertNotNull(resultQuery.getClauses());
		assertEquals(3, resultQuery.getClauses().length);
		for (BooleanClause clause : resultQuery.getClauses()) {
			assertEquals(BooleanQuery.class, clause.getQuery().getClass());
			int count = 0;
			for (BooleanClause subClause : ((BooleanQuery)clause.getQuery()).getClauses()) {
				// True only for even positions: count 0 gives 0.0 == 0.0, while count 1 gives
				// floor 0.0 against 0.5, so sub-clauses must alternate fuzzy, prefix, fuzzy,
				// prefix.
				if (Math.floor(count / 2.0d) == count / 2.0d) {
					assertEquals(NaturalWordFuzzyLikeThisQuery.class, subClause.getQuery().getClass());
				} else {
					assertEquals(PrefixQuery.class, subClause.getQuery().getClass());
				}
				count++;
			}
		}
	}

	public void testMixedWords() throws Exception {
		TextQueryProcessStrategy fuzzy = new TextQueryBaseParser();
		String testQuery = "Natural 123 test";
		// Appends every configured stop word; the clause count of 3 below shows that all of them
		// are dropped, leaving only Natural, 123 and test.
		for (Object stopWord : CustomizedStandardAnalyzer.STOP_WORDS) {
			testQuery += " " + stopWord;
		}
		BooleanQuery resultQuery = (BooleanQuery)fuzzy.rewrite(testQuery, "");
		assertNotNull(resultQuery);
		assertNotNull(resultQuery.getClauses());
		assertEquals(3, resultQuery.getClauses().length);
		int count = 0;
		for (BooleanClause clause : resultQuery.getClauses()) {
			// Positions 0 and 2 hold the words; position 1 holds the number, which must stay an
			// exact TermQuery with no fuzzy or prefix variant.
			if (count == 0 || count == 2) {
				// Not number query
				assertEquals(BooleanQuery.class, clause.getQuery().getClass());
				BooleanQuery subQuery = (BooleanQuery)clause.getQuery();
				assertEquals(2, subQuery.getClauses().length);
				assertEquals(NaturalWordFuzzyLikeThisQuery.class, subQuery.getClauses()[0].getQuery().getClass());
				assertEquals(PrefixQuery.class, subQuery.getClauses()[1].getQuery().getClass());
			} else {
				assertEquals(TermQuery.class, clause.getQuery().getClass());
			}
			count++;
		}
		// matches() must cover the whole string; the regex requires each word to print as "(null
		// word*)" inside a required group, with + marking a required clause.
		String resultText = resultQuery.toString();
		assertTrue("Invalid rewrite result <" + resultText + ">", 
				resultText.matches("\\+\\(null natural\\*\\) \\+123 \\+\\(null test\\*\\)"));
	}

	/**
	 * In case of fields that are searchable for ids that have no ftChars in query the query should return null.
	 */
	public void testSearchForIdProcess() throws Exception {
		TextQueryProcessStrategy fuzzy = new TextQueryBaseParser();
		String testQuery = "123";
		Query resultQuery = fuzzy.rewrite(testQuery, "");
		// With no field, a query made only of a number yields null rather than an empty query.
		assertNull(resultQuery);
		// Given the project_id field, the number becomes a single required term on that field.
		resultQuery = fuzzy.rewrite(testQuery, "project_id");
		assertNotNull(resultQuery);
		String resultText = resultQuery.toString();
		assertTrue("Invalid rewrite result <" + resultText + ">",
				resultText.matches("\\+project_id:123"));
		testQuery = "123 test";
		// For tracker_id the word test does not appear in the result; only the numeric term
		// remains.
		resultQuery = fuzzy.rewrite(testQuery, "tracker_id");
		resultText = resultQuery.toString();
		assertTrue("Invalid rewrite result <" + resultText + ">",
				resultText.matches("\\+tracker_id:123"));
		// With the text field, the same input keeps both tokens: the number as a TermQuery at
		// position 0 and the word as a fuzzy/prefix pair at position 1.
		BooleanQuery boolResultQuery = (BooleanQuery)fuzzy.rewrite(testQuery, "text");
		assertNotNull(boolResultQuery);
		assertNotNull(boolResultQuery.getClauses());
		assertEquals(2, boolResultQuery.getClauses().length);
		int count = 0;
		for (BooleanClause clause : boolResultQuery.getClauses()) {
			if (count == 1) {
				// Not number query
				assertEquals(BooleanQuery.class, clause.getQuery().getClass());
				BooleanQuery subQuery = (BooleanQuery)clause.getQuery();
				assertEquals(2, subQuery.getClauses().length);
				assertEquals(NaturalWordFuzzyLikeThisQuery.class, subQuery.getClauses()[0].getQuery().getClass());
				assertEquals(PrefixQuery.class, subQuery.getClauses()[1].getQuery().getClass());
			} else {
				assertEquals(TermQuery.class, clause.getQuery().getClass());
			}
			count++;
		}
		resultText = boolResultQuery.toString();
		assertTrue("Invalid rewrite result <" + resultText + ">", 
				resultText.matches("\\+text:123 \\+\\(null text:test\\*\\)"));
	}

	/**
	 * Text search: possibility to search for an exact phrase.
	 */
	public void testExactPhraseProcess() throws Exception {
		TextQueryProcessStrategy fuzzy = new TextQueryBaseParser();
		// Inside quotes the hyphen is dropped and the words are lowercased; the result has no
		// leading + because BooleanQuery.toString prints no sign for an optional SHOULD clause.
		String testQuery = "\"CIA - match\"";
		BooleanQuery resultQuery = (BooleanQuery)fuzzy.rewrite(testQuery, "");
		assertNotNull(resultQuery);
		String resultText = resultQuery.toString();
		assertTrue("Invalid rewrite result <" + resultText + ">",
				resultText.matches("\"cia match\""));
		// Expects six clauses: the phrases cia, multiple and matches first as optional clauses,
		// then find and complex as required fuzzy/prefix pairs, then +things as a required phrase;
		// with disappears, and adjacent quoted words stay separate phrases.
		testQuery = "find \"CIA\" with complex \"multiple\"\"matches\" +things";
		resultQuery = (BooleanQuery)fuzzy.rewrite(testQuery, "");
		assertNotNull(resultQuery);
		assertNotNull(resultQuery.getClauses());
		assertEquals(6, resultQuery.getClauses().length);
		int count = 0;
		for (BooleanClause clause : resultQuery.getClauses()) {
			// Positions 3 and 4 are find and complex; every other position, including +things at
			// 5, must be a PhraseQuery.
			if (count == 3 || count == 4) {
				// Not exact phrase query
				assertEquals(BooleanQuery.class, clause.getQuery().getClass());
				BooleanQuery subQuery = (BooleanQuery)clause.getQuery();
				assertEquals(2, subQuery.getClauses().length);
				assertEquals(NaturalWordFuzzyLikeThisQuery.class, subQuery.getClauses()[0].getQuery().getClass());
				assertEquals(PrefixQuery.class, subQuery.getClauses()[1].getQuery().getClass());
			} else {
				// Exact phrase query
				assertEquals(PhraseQuery.class, clause.getQuery().getClass());
			}
			count++;
		}
		assertNotNull(resultQuery);
		resultText = resultQuery.toString();
		assertTrue("Invalid rewrite result <" + resultText + ">",
				resultText.matches("\"cia\" \"multiple\" \"matches\" \\+\\(null find\\*\\) " +
						"\\+\\(null complex\\*\\) \\+\"things\""));

		testQuery = "find \"CIA\" with \"multiple\"";
		// With a field, both the phrases and the word clause are prefixed with text:, and the
		// optional phrases still come before the required word clause.
		resultQuery = (BooleanQuery)fuzzy.rewrite(testQuery, "text");
		assertNotNull(resultQuery);
		resultText = resultQuery.toString();
		assertTrue("Invalid rewrite result <" + resultText + ">",
				resultText.matches("text:\"cia\" text:\"multiple\" \\+\\(null text:find\\*\\)"));
	}

	public void testNonWords() throws Exception {
		TextQueryProcessStrategy fuzzy = new TextQueryBaseParser();
		String testQuery = "noname@noname.com org* 123 #1 ~^+!%/=)";
		BooleanQuery resultQuery = (BooleanQuery)fuzzy.rewrite(testQuery, "");
		assertNotNull(resultQuery.getClauses());
		assertEquals(8, resultQuery.getClauses().length);
		int count = 0;
		for (BooleanClause clause : resultQuery.getClauses()) {
			if (count == 0) {
				assertEquals(BooleanQuery.class, clause.getQuery().getClass());
				BooleanQuery subQuery = (BooleanQuery)clause.getQuery();
				assertEquals(2, subQuery.getClauses().length);
				assertEquals(NaturalWordFuzzyLikeThisQuery.class, subQuery.getClauses()[0].getQuery().getClass());
				assertEquals(PrefixQuery.class, subQuery.getClauses()[1].getQuery().getClass());
			} else if (count == 5) {
				// The trailing * typed in the query makes org a PrefixQuery on its own, without a
				// fuzzy partner.
				assertEquals(PrefixQuery.class, clause.getQuery().getClass());
			} else {
				assertEquals(TermQuery.class, clause.getQuery().getClass());
			}
			count++;
		}
		String resultText = resultQuery.toString();
		assertTrue("Invalid rewrite result:" + resultText, 
				resultText.matches("\\+\\(null noname\\*\\) \\+noname@noname \\+noname@noname.com \\+noname.com \\+com " +
						"\\+org\\* \\+123 \\+1"));
	}

	public void testWordsWithSpecialCharacterPrefix() {
		TextQueryProcessStrategy fuzzy = new TextQueryBaseParser();
		String testQuery = "árvíztűrő tükörfúrógép";	// hungarian
		BooleanQuery resultQuery = (BooleanQuery)fuzzy.rewrite(testQuery, "");
		assertNotNull(resultQuery);
		assertNotNull(resultQuery.getClauses());
		// Accented letters count as word characters, so each Hungarian word stays one token and
		// gets its own fuzzy/prefix pair.
		assertEquals(2, resultQuery.getClauses().length);
		for (BooleanClause clause : resultQuery.getClauses()) {
			// Not number query
			assertEquals(BooleanQuery.class, clause.getQuery().getClass());
			BooleanQuery subQuery = (BooleanQuery)clause.getQuery();
			assertEquals(2, subQuery.getClauses().length);
			assertEquals(NaturalWordFuzzyLikeThisQuery.class, subQuery.getClauses()[0].getQuery().getClass());
			assertEquals(PrefixQuery.class, subQuery.getClauses()[1].getQuery().getClass());
		}
		String resultText = resultQuery.toString();
		assertTrue("Invalid rewrite result:" + resultText, 
				resultText.matches("\\+\\(null árvíztűrő\\*\\) \\+\\(null tükörfúrógép\\*\\)"));
		// The German words must lowercase to their a-umlaut forms and still be treated as natural
		// words.
		testQuery = "Qualit" + AE + "ts " +	// german
				"Ger" + AE + "te";
		resultQuery = (BooleanQuery)fuzzy.rewrite(testQuery, "");
		assertNotNull(resultQuery);
		assertNotNull(resultQuery.getClauses());
		assertEquals(2, resultQuery.getClauses().length);
		for (BooleanClause clause : resultQuery.getClauses()) {
			assertEquals(BooleanQuery.class, clause.getQuery().getClass());
			BooleanQuery subQuery = (BooleanQuery)clause.getQuery();
			assertEquals(2, subQuery.getClauses().length);
			assertEquals(NaturalWordFuzzyLikeThisQuery.class, subQuery.getClauses()[0].getQuery().getClass());
			assertEquals(PrefixQuery.class, subQuery.getClauses()[1].getQuery().getClass());
		}
		resultText = resultQuery.toString();
		assertTrue("Invalid rewrite result:" + resultText, 
				resultText.matches("\\+\\(null qualit" + AE + "ts\\*\\) \\+\\(null ger" + AE + "te\\*\\)"));
	}

	public void testPureWordsPrefix() throws Exception {
		// Passing false builds a parser that turns natural words into bare required prefix queries
		// with no fuzzy part.
		TextQueryProcessStrategy wildcard = new TextQueryBaseParser(false);
		String testQuery = "Natural word test";
		Query resultQuery = wildcard.rewrite(testQuery, "");
		assertNotNull(resultQuery);
		String resultText = resultQuery.toString();
		assertTrue("Invalid rewrite result:" + resultText, 
				resultText.matches("\\+natural\\* \\+word\\* \\+test\\*"));
		// A null field must give the same unqualified output as the empty field.
		resultQuery = wildcard.rewrite(testQuery, null);
		assertNotNull(resultQuery);
		resultText = resultQuery.toString();
		assertTrue("Invalid rewrite result:" + resultText, 
				resultText.matches("\\+natural\\* \\+word\\* \\+test\\*"));
		// A non-empty field is written in front of each prefix term.
		resultQuery = wildcard.rewrite(testQuery, "text");
		assertNotNull(resultQuery);
		resultText = resultQuery.toString();
		String expectedResult = "\\+text:natural\\* \\+text:word\\* \\+text:test\\*";
		assertTrue("Invalid rewrite result:" + resultText, resultText.matches(expectedResult));
	}

	public void testMixedWordsPrefix() throws Exception {
		TextQueryProcessStrategy wildcard = new TextQueryBaseParser(false);
		String testQuery = "Natural 123 test";
		for (Object stopWord : CustomizedStandardAnalyzer.STOP_WORDS) {
			testQuery += " " + stopWord;
		}
		Query resultQuery = wildcard.rewrite(testQuery, "");
		assertNotNull(resultQuery);
		String resultText = resultQuery.toString();
		// Stop words disappear and the number stays an exact term, while the words become prefix
		// terms.
		assertTrue("Invalid rewrite result:" + resultText, 
				resultText.matches("\\+natural\\* \\+123 \\+test\\*"));
	}

	public void testNonWordsPrefix() throws Exception {
		TextQueryProcessStrategy wildcard = new TextQueryBaseParser(false);
		String testQuery = "noname@noname.com 123 ~^+!%/=)";
		Query resultQuery = wildcard.rewrite(testQuery, "");
		assertNotNull(resultQuery);
		String resultText = resultQuery.toString();
		// Only the first token, noname, gets a prefix form; the address pieces and the number stay
		// plain terms, and the punctuation-only token adds nothing.
		assertTrue("Invalid rewrite result:" + resultText, 
				resultText.matches("\\+noname\\* \\+noname@noname \\+noname@noname.com \\+noname.com " +
						"\\+com \\+123"));
	}

	public void testIsNaturalWordToken() {
		TextQueryBaseParser wildcard = new TextQueryBaseParser();
		// Tokens made only of letters, including umlauts and CJK characters, count as natural
		// words.
		String[] naturalWords = new String[] {
				"abc",
				"d\u00FCsseldorf",	// dusseldorf
				"m\u00FCnchen",		// munich
				"新增文字文件",
		};
		for (int i = 0; i < naturalWords.length; i++) {
			String word = naturalWords[i];
			assertTrue(word, wildcard.isNaturalWordToken(word));
		}
		// A digit anywhere in the token, at the end, in the middle or throughout, means it is not
		// a natural word.
		String[] nonNaturalWords = new String[] {
				"abc9",
				"abc8d",
				"132",
		};
		for (int i = 0; i < nonNaturalWords.length; i++) {
			String word = nonNaturalWords[i];
			assertFalse(word, wildcard.isNaturalWordToken(word));
		}
	}

}
