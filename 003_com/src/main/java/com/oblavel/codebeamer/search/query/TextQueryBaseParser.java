package com.oblavel.codebeamer.search.query;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.search.Fields;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class TextQueryBaseParser extends TextQueryPreAnalyzer {
	private boolean useFuzzification = true;

	public TextQueryBaseParser() {

	}

	public TextQueryBaseParser(boolean useFuzzification) {
		this();

		this.useFuzzification = useFuzzification;
	}

	/**
	 * Returns null for a null query or when no clause could be built for the field.
	 */
	public Query rewrite(String query, String field) {
		Set<String> tokens = new HashSet<String>();

		if (query != null) {
			BooleanQuery result = new BooleanQuery();
			// detect and translate quoted phrases only
			query = extractPhrases(query, field, result);
			query = preprocess(query);
			field = StringUtils.trimToEmpty(field);

			// counts the tokens, so that a lone number can be treated as an id
			int tokenCount = 0;

			StringTokenizer tokenizer = new StringTokenizer(query);
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();

				tokenCount++;

				// Duplicate tokens are skipped, so each distinct token adds at most one clause.
				if (tokens.add(token)) {
					// Required prefix for fuzzy matching is half the token, capped at 4; "example"
					// gives 3, "searching" gives 4.
					int prefixLength = Math.min(token.length() / 2, 4);

					BooleanClause.Occur occur = getOccurForToken(token);

					// Alphabetic tokens on a non-STRING field add no clause at all.
					if (isNaturalWordToken(token)) {
						// natural words are only searched in STRING fields
						if (Fields.fieldType(field).equals(Fields.FieldType.STRING)) {
							if (isShortWord(token)) {
								Query tokenQuery = new TermQuery(new Term(field, token));
								result.add(tokenQuery, occur);
							} else if (useFuzzification) {
								// Longer words match either a similar term or any term starting
								// with the word.
								NaturalWordFuzzyLikeThisQuery tokenQuery = new NaturalWordFuzzyLikeThisQuery(CodebeamerTextQueryConstants.MAX_FUZZY_TERMS, Config.getSearchAnalyzer());
								tokenQuery.addTerms(token, field, CodebeamerTextQueryConstants.FUZZY_SIMILARITY_FACTOR, prefixLength);

								// either the fuzzy or the prefix match is enough
								BooleanQuery naturalWordGroup = new BooleanQuery();
								naturalWordGroup.add(tokenQuery, BooleanClause.Occur.SHOULD);
								naturalWordGroup.add(new PrefixQuery(new Term(field, token)), BooleanClause.Occur.SHOULD);
								result.add(naturalWordGroup, occur);
							} else {
								result.add(new PrefixQuery(new Term(field, token)), occur);
							}
						}
					} else if (isNumber(token) && !tokenizer.hasMoreTokens() && tokenCount == 1) {
						// a single number token, optionally prefixed with '#', is looked up as an id
						if (Fields.fieldType(field).equals(Fields.FieldType.NUMBER)) {
							// strip the '#' prefix, the type of the field is NUMBER
							token = StringUtils.stripStart(token, CodebeamerTextQueryConstants.ID_PREFIX);

							Query tokenQuery = new TermQuery(new Term(field, token));
							result.add(tokenQuery, occur);
						}

					} else if (isNumber(token) && Fields.fieldType(field).equals(Fields.FieldType.NUMBER)) {
						// Number token comes with other tokens, we have to be sure that the type of the field is NUMBER
						token = StringUtils.stripStart(token, CodebeamerTextQueryConstants.ID_PREFIX);
						Query tokenQuery = new TermQuery(new Term(field, token));
						result.add(tokenQuery, occur);
					} else {
						// Didn't match the token
						if (StringUtils.endsWith(token, "*")) {
							// Only trailing asterisks are removed; "abc**" searches the prefix
							// "abc".
							Query tokenQuery = new PrefixQuery(new Term(field, StringUtils.stripEnd(token, "*")));
							result.add(tokenQuery, occur);
						} else if (StringUtils.startsWith(token, "+")) {
							PhraseQuery phraseQuery = new PhraseQuery();
							// A leading plus becomes a one-term phrase on the rest of the token.
							phraseQuery.add(new Term(field, StringUtils.substring(token, 1)));
							result.add(phraseQuery, occur);
						} else {
							Query tokenQuery = new TermQuery(new Term(field, token));
							result.add(tokenQuery, occur);
						}
					}
				}
			}

			// Unmatched tokens leave the query empty, and null is returned instead of a query
			// matching nothing.
			if (result.clauses().isEmpty()) {
				return null;
			}

			return result;
		}

		return null;
	}

	public Query rewrite(Query query, String field) {
		return rewrite(query.toString(), field);
	}

	/**
	 * Check whether the token is a natural (alphabetic) word or not
	 *
	 * @param token
	 */
	public boolean isNaturalWordToken(String token) {
		return StringUtils.isAlpha(token);
	}

	/**
	 * Check whether the word/token is short or not
	 *
	 * @param token
	 */
	protected boolean isShortWord(String token) {
		return token != null ? token.length() <= CodebeamerTextQueryConstants.SHORT_WORD_LENGTH : false;
	}

	protected boolean isNumber(String token) {
		if (token.startsWith(CodebeamerTextQueryConstants.ID_PREFIX)) {
			token = StringUtils.substring(token, 1);
		}

		return StringUtils.isNotBlank(token) && StringUtils.isNumeric(token);
	}

	private String extractPhrases(String query, String field, BooleanQuery result) {
		// At least two quote characters are needed before any phrase is extracted.
		if (StringUtils.countMatches(query, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER) > 1) {
			String[] phrases = StringUtils.substringsBetween(query, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER);

			if (Fields.fieldType(field).equals(Fields.FieldType.STRING)) {
				for (String phrase:phrases) {
					List<String> terms = tokenize(phrase);

					if (terms != null && !terms.isEmpty()) {
						PhraseQuery phraseQuery = new PhraseQuery();

						for (String term:terms) {
							phraseQuery.add(new Term(field, term));
						}

						// adding the resulting query into the final boolean query
						result.add(phraseQuery, BooleanClause.Occur.SHOULD);
					}
				}
			}

			// Constructing an output string what is the input query without phrases
			StringBuilder output = new StringBuilder();

			int start = 0;
			// start and end walk quote positions, copying only the text outside quoted spans into
			// the output.
			int end = StringUtils.indexOf(query, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER, start);

			while (start > -1 && end > -1) {
				if (end > start) {
					output.append(StringUtils.substring(query, start, end));
				}

				// The next segment starts just after the closing quote of the current span, and its
				// end at the quote after that.
				start = StringUtils.indexOf(query, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER, end+1);
				if (start > -1) {
					start++;
				}
				end = StringUtils.indexOf(query, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER, start);

				if (end < 0 && start > -1) {
					output.append(StringUtils.substring(query, start));
				}
			}

			return output.toString();
		}

		return query;
	}

	private BooleanClause.Occur getOccurForToken(String token) {
		return BooleanClause.Occur.MUST;
	}
}
