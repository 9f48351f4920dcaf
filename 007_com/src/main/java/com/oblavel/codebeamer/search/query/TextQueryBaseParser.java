/*
 * Turns a free-text search string into a Lucene query for one field. Quoted phrases are taken out
 * first and added as phrase queries. The remainder goes through the inherited preprocess step and
 * is split on whitespace, and each distinct token becomes a clause. Words made of letters, hyphens
 * and underscores get prefix and fuzzy matching on STRING fields; other tokens get an exact term
 * query or, when they end in a tilde, a FuzzyQuery. All clauses are SHOULD and are combined into
 * one group that is wrapped as a single MUST clause.
 */
package com.oblavel.codebeamer.search.query;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.SearchConfiguration;
import com.oblavel.codebeamer.search.Fields;
import com.oblavel.codebeamer.search.analysis.CodebeamerTextQueryAnalyzer;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.sandbox.queries.FuzzyLikeThisQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Advanced, exact text-queries:
 * 1. exact search (search term quoted with double-quote)
 * 2. Fuzzy search - words terminated by tilde sign(~)
 */
public class TextQueryBaseParser extends TextQueryPreAnalyzer{
	
	/**
	 * When false, tokens ending in "~" get an exact term query, and short natural words take the
	 * fuzzy-plus-prefix path instead of a bare prefix query.
	 */
	private boolean useFuzzification = true;
	
    // characters that may appear in a natural word besides letters
    private static final String wordChars = "-_";
    

    /**
     * Read once when the parser is constructed; supplies the short-word length, the fuzzy term
     * limit and the similarity factor.
     */
    private SearchConfiguration searchConfig = Config.getSearchConfig();
    
    public TextQueryBaseParser() {
	}
    
    public TextQueryBaseParser(boolean useFuzzification) {
    	this();
		this.useFuzzification = useFuzzification;
	}

    @Override
	public Query rewrite(String query, String field) throws IOException {
		
		// Tracks tokens already seen, so a repeated token adds only one clause.
		Set<String> tokens = new HashSet<String>();
		if(query != null) {
	    	/*
	    	 * Filter / extract phrases from search query
	    	 */
		    final BooleanQuery.Builder _mainQuery = new BooleanQuery.Builder();
    		// Phrase clauses go into the builder before any token clause. The returned string has
    		// the quoted parts removed, so their words are not searched again one by one.
    		query = extractPhrases(query, field, _mainQuery);
	    	
    		query = preprocess(query);
    		
	    	field = StringUtils.trimToEmpty(field);
			
			for (StringTokenizer tokenizer = new StringTokenizer(query); tokenizer.hasMoreTokens(); ) {
				String token = tokenizer.nextToken();

				if(tokens.add(token)) {
					// Fuzzy matching keeps this many leading characters fixed. With a short-word
					// length of 3, "document" gives min(4, 4) = 4 and "search" gives min(3, 4) =
					// 3.
					int prefixLength = Math.min(token.length()/2, searchConfig.getShortWordLength()+1);
					
					final BooleanClause.Occur occur = getOccurForToken(token);
					if(isNaturalWordToken(token)) {
						// Natural words on fields of any other type add no clause at all, because
						// of the continue below.
						if(Fields.fieldType(field).equals(Fields.FieldType.STRING)) {
							// isShortWord uses a fixed limit of three characters, so "doc" becomes
							// a prefix query matching terms such as "docs" and "document".
							if(useFuzzification && isShortWord(token)) {
								PrefixQuery tokenQuery;
								tokenQuery = new PrefixQuery(new Term(field, token));
								tokenQuery.setRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
								_mainQuery.add(tokenQuery, occur);
							} else {
								
								final int maxTerms = searchConfig.getMaxFuzzyTerms();
								final float similarity = searchConfig.getFuzzySimilarityFactor();
								Query tokenQuery = null;
								
								final CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
								// The analyzer is set to split only on spaces before
								// FuzzyLikeThisQuery uses it to break the token into terms.
								analyzer.setSplitOnlyBySpaces(true);
								tokenQuery = new FuzzyLikeThisQuery(maxTerms, analyzer);
								
		                        ((FuzzyLikeThisQuery)tokenQuery).addTerms(token, field, similarity, prefixLength);
								
								
								/*
								 * The PrefixQuery, 'OR' combined with the fuzzy query, boosts exact and prefix hits.
								 */
								final BooleanQuery.Builder _naturalWordGroup = new BooleanQuery.Builder();
								if(tokenQuery != null) {
									_naturalWordGroup.add(tokenQuery, BooleanClause.Occur.SHOULD);
								}
								
								// Exact and prefix matches also hit this clause, so they score
								// above purely fuzzy matches.
								final PrefixQuery prefix = new PrefixQuery(new Term(field, token));
								prefix.setRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
								_naturalWordGroup.add(prefix, BooleanClause.Occur.SHOULD);
								
								_mainQuery.add(_naturalWordGroup.build(), occur);
							}
						}
						continue;
					}
					
					// Tokens reaching here contain a character other than letters, hyphens or
					// underscores, such as a digit.
					Query tokenQuery;
					if(useFuzzification && token.endsWith("~"))
					{
						tokenQuery = new FuzzyQuery(new Term(field, token));
					} 
					else {
						tokenQuery = new TermQuery(new Term(field, token));
					}
					
					_mainQuery.add(tokenQuery, occur);
				}
			}
			
			final BooleanQuery mainQuery = _mainQuery.build();
			// An input with no phrases and no usable tokens, for example a single natural word on
			// a non-STRING field, gives null instead of an empty query.
			if(mainQuery.clauses().isEmpty()) {
				return null;
			}
			// Wrapping the group as MUST makes it required at the top level, so at least one of
			// its SHOULD clauses must match.
			BooleanQuery result = new BooleanQuery.Builder().add(mainQuery, getDefaultOccur()).build();
			return result;
		}
		// A null query string also gives null.
		return null;
	}

    @Override
    public Query rewrite( Query queryInterface, final String field) throws IOException {
        // Only the query's string form is used; it is parsed again as text.
        final String query = queryInterface.toString();
        return rewrite(query, field);
    }
	
	public boolean isNaturalWordToken(final String token) {
		// Hyphens and underscores are dropped before the letters-only check, so "e-mail" and
		// "foo_bar" qualify while "v2" and "c#" do not. A token such as "-" leaves an empty
		// string, which isAlpha accepts.
		return (StringUtils.isAlpha(StringUtils.replaceChars(token, wordChars, "")));
	}

	protected boolean isShortWord(final String token) {
		return (token != null) ? (token.length() <= 3) : false;
	}
	
	protected boolean isNumber(final String token) {
		final String number;
		// A leading "#" is allowed, so "#42" and "42" count as numbers, while "#" alone and "4a"
		// do not.
		if(token.startsWith("#")) {
			number = StringUtils.substring(token, 1);
		} else {
			number = token;
		}
		return StringUtils.isNotBlank(number) && StringUtils.isNumeric(number);
	}
	
	/**
	 * Adds search-terms in double-quotes as phrase queries and removes them from the query
	 */
	private String extractPhrases(String query, final String field, BooleanQuery.Builder result) throws IOException {
		
		// Needs at least two quotes; with a single quote the query is returned unchanged, quote
		// included.
		if(StringUtils.countMatches(query, "\"")>1) {
			// substringsBetween pairs quotes in order, the first with the second and the third
			// with the fourth, so an unpaired last quote yields no phrase.
			final String[] phrases = StringUtils.substringsBetween(query, "\"", "\"");

			// Phrase queries are built only for STRING fields, but the quoted text is removed
			// below for every field type.
			if (Fields.fieldType(field).equals(Fields.FieldType.STRING)) {
				for (String phrase : phrases) {
					// The inherited tokenize splits the phrase into terms in order, and each term
					// becomes the next position of the phrase.
					List<String> terms = tokenize(phrase);

					if (terms != null && !terms.isEmpty()) {
						final PhraseQuery.Builder phraseQuery = new PhraseQuery.Builder();
						for (String term : terms) {
							phraseQuery.add(new Term(field, term));
						}
						// Each phrase is optional on its own; the whole group is made required
						// later in rewrite.
						result.add(phraseQuery.build(), BooleanClause.Occur.SHOULD);
					}
				}
			}
			
			// remove quoted phrases from query
			StringBuilder output = new StringBuilder();
			// Trace for a "b c" d: the first quote is at 2, so "a " is kept. The closing quote at
			// 6 moves start to 7, no further quote is found, and " d" is appended, giving "a  d".
			int start = 0;
			int end = StringUtils.indexOf(query, "\"", start);
			// Text outside quote pairs is kept; after the last closing quote, the remainder after
			// that quote is appended.
			while (start>-1 && end>-1) {
				if(end>start) {
					output.append(StringUtils.substring(query, start,end));
				}
				
				start = StringUtils.indexOf(query, "\"", end+1);
				if(start<0) {
					// an unmatched last quote keeps its following text
					output.append(StringUtils.substring(query, end+1));
					break;
				}
				// Steps past the closing quote so that the text after it is kept.
				start++;
				end = StringUtils.indexOf(query, "\"", start);
				if(end<0 && start>-1){
					output.append(StringUtils.substring(query, start));
				}
			}
			return output.toString();
		}
		
		return query;
	}
	
	/**
	 * Every token clause is SHOULD, so any token or phrase can satisfy the group.
	 */
	private BooleanClause.Occur getOccurForToken(String token) {
		return BooleanClause.Occur.SHOULD;
	}
	
	private BooleanClause.Occur getDefaultOccur() {
		return BooleanClause.Occur.MUST;
	}
}
