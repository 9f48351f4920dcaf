package com.oblavel.codebeamer.search.query;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.SearchConfiguration;
import com.oblavel.codebeamer.search.Fields;
import com.oblavel.codebeamer.search.analysis.CodebeamerTextQueryAnalyzer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyLikeThisQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * This class implements pre-query analysis of Codebeamer search index. It is
 * different from the default Lucene QueryParser class, because it is much more
 * relaxed in terms on what it allows in the query string. This is a class to convert
 * query strings into a rather complex lucene Query.
 */
public class TextQueryBaseParser extends TextQueryPreAnalyzer {

    private boolean useFuzzification = true;

    private static final String wordChars = "-_";

    private SearchConfiguration searchConfig = Config.getSearchConfig();

    public TextQueryBaseParser() {
        super();
    }

    public TextQueryBaseParser(boolean useFuzzification) {
        this();
        this.useFuzzification = useFuzzification;
    }

    @Override
    public Query rewrite(String query, String field) {
        // Tracks tokens already seen so a repeated word adds only one clause.
        Set<String> tokens = new HashSet<String>();

        if (query != null) {
            BooleanQuery result = new BooleanQuery();
            BooleanQuery mainQuery = new BooleanQuery();

            // Quoted phrases are turned into phrase clauses first and removed from the string, so
            // their words are not also added as single-word clauses.
            query = extractPhrases(query, field, mainQuery);
            query = preprocess(query);

            field = StringUtils.trimToEmpty(field);

            for (StringTokenizer tokenizer = new StringTokenizer(query); tokenizer.hasMoreTokens();) {
                String token = tokenizer.nextToken();

                // If token already exists then skip it
                if (tokens.add(token)) {
                    // Fuzzy matching requires this many leading characters to agree: half the
                    // token, capped at short word length + 1; for "searching" with a short word
                    // length of 3 this is min(4, 4) = 4.
                    int prefixLength = Math.min(token.length() / 2, searchConfig.getShortWordLength() + 1);
                    BooleanClause.Occur occur = getOccurForToken(token);

                    // Only tokens made of letters, optionally with "-" or "_", get prefix or fuzzy
                    // handling; anything else, like numbers or "#7", becomes an exact term query.
                    if (isNaturalWordToken(token)) {

                        if (Fields.fieldType(field).equals(Fields.FieldType.STRING)) {

                            // short word
                            if (useFuzzification && isShortWord(token)) {
                                PrefixQuery tokenQuery = new PrefixQuery(new Term(field, token));
                                tokenQuery.setRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
                                mainQuery.add(tokenQuery, occur);
                                continue;
                            }

                            // standard word - use fuzzy query and prefix query
                            else {

                                // fuzzy query on the token
                                int maxTerms = searchConfig.getMaxFuzzyTerms();
                                float similarity = searchConfig.getFuzzySimilarityFactor();

                                Query tokenQuery = null;
                                CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
                                // Splitting only on spaces keeps hyphenated or underscored words
                                // whole for the fuzzy terms.
                                analyzer.setSplitOnlyBySpaces(true);
                                tokenQuery = new FuzzyLikeThisQuery(maxTerms, analyzer);
                                ((FuzzyLikeThisQuery) tokenQuery).addTerms(token, field, similarity, prefixLength);

                                // A longer word matches either by similarity or as a prefix,
                                // either clause being enough.
                                BooleanQuery naturalWordGroup = new BooleanQuery();

                                if (tokenQuery != null) {
                                    naturalWordGroup.add(tokenQuery, BooleanClause.Occur.SHOULD);
                                }

                                PrefixQuery prefix = new PrefixQuery(new Term(field, token));
                                prefix.setRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
                                naturalWordGroup.add(prefix, BooleanClause.Occur.SHOULD);

                                mainQuery.add(naturalWordGroup, occur);
                            }
                        }
                    } else {
                        // exact match
                        Query tokenQuery = new TermQuery(new Term(field, token));
                        mainQuery.add(tokenQuery, occur);
                    }
                }
            }

            // When nothing produced a clause, null is returned instead of an empty query, which
            // would match nothing.
            if (mainQuery.clauses().isEmpty()) {
                return null;
            }

            // The wrapper makes the whole group of optional token clauses required as one unit.
            result.add(mainQuery, getDefaultOccur());
            return result;
        }

        return null;
    }

    @Override
    public Query rewrite(Query query, String field) {
        // The query is turned back into text and parsed again, so field prefixes in its string
        // form become part of the text.
        return rewrite(query.toString(), field);
    }

    public boolean isNaturalWordToken(String token) {
        return StringUtils.isAlpha(StringUtils.replaceChars(token, wordChars, ""));
    }

    protected boolean isShortWord(String token) {
        return token != null ? token.length() <= CodebeamerTextQueryConstants.SHORT_WORD_LENGTH : false;
    }

    protected boolean isNumber(String token) {
        // remove id prefix from the token
        if (token.startsWith(CodebeamerTextQueryConstants.ID_PREFIX)) {
            token = StringUtils.substring(token, 1);
        }

        return StringUtils.isNotBlank(token) && StringUtils.isNumeric(token);
    }

    /**
     * Extracts any quoted phrases and adds them into the result query parameter with SHOULD parameters as quoted phrase query
     * @param query complex query string
     * @param field the search field
     * @param result where we will accumulate phase queries
     * @return the input query string stripped from phrase text
     */
    private String extractPhrases(String query, String field, BooleanQuery result) {

        // At least two quote characters are needed to form a phrase; a single quote leaves the
        // query untouched.
        if (StringUtils.countMatches(query, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER) > 1) {
            String[] phrases = StringUtils.substringsBetween(query, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER);

            // do not add if not a string field
            if (Fields.fieldType(field).equals(Fields.FieldType.STRING)) {
                for (String phrase : phrases) {
                    List<String> terms = tokenize(phrase);

                    if (terms == null || terms.isEmpty()) {
                        continue;
                    }

                    PhraseQuery phraseQuery = new PhraseQuery();

                    for (String term : terms) {
                        phraseQuery.add(new Term(field, term));
                    }

                    result.add(phraseQuery, BooleanClause.Occur.SHOULD);
                }
            }

            // Strip phrases from the original query

            StringBuilder output = new StringBuilder();
            int start = 0;
            int end = StringUtils.indexOf(query, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER, start);

            // start points at text outside quotes and end at the next quote; after each round the
            // indices jump over one quoted section, so an unmatched last quote keeps its following
            // text.
            while (start > -1 && end > -1) {
                if (end > start) {
                    output.append(StringUtils.substring(query, start, end));
                }

                // after the opening quote find the closing one
                start = StringUtils.indexOf(query, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER, end + 1);

                // an unmatched last quote keeps its following text
                if (start < 0) {
                    output.append(StringUtils.substring(query, end + 1));
                    break;
                }

                // skip the closing quote
                start++;

                // after the closing quote find the next opening one
                end = StringUtils.indexOf(query, CodebeamerTextQueryConstants.PHRASEQUERY_BORDER, start);

                // add the rest of the text
                if (end < 0) {
                    output.append(StringUtils.substring(query, start));
                }
            }

            return output.toString();
        }

        return query;
    }

    private BooleanClause.Occur getOccurForToken(String token) {
        return BooleanClause.Occur.SHOULD;
    }

    private BooleanClause.Occur getDefaultOccur() {
        return BooleanClause.Occur.MUST;
    }
}
