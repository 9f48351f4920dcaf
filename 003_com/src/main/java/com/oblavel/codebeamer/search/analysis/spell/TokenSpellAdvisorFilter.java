/*
 * Wraps a Lucene token stream and, for each incoming token, may replace it with its Snowball stem
 * or with a dictionary word mapped from that stem. It also tries to split long unknown terms into
 * dictionary words and collects spelling suggestions from a Lucene SpellChecker. next drives the
 * flow: it first drains pending split parts, passes synonym tokens through, then stems, then
 * attempts a split through getSplitAdvices, and finally falls back to getAdviceSet for
 * suggestions. Results go either into the inherited adviceMap, keyed by a copy of the token, or,
 * when advice injection is on, straight into the returned stream. The split iterator is state kept
 * between calls to next, so a split token yields one part per call.
 */
package com.oblavel.codebeamer.search.analysis.spell;

import com.oblavel.codebeamer.search.analysis.TokenAdviceComparator;
import com.oblavel.codebeamer.search.analysis.TokenAdvisorFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.search.spell.PlainTextDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.Directory;
import org.tartarus.snowball.SnowballProgram;

/**
 * Token filter that advises spelling suggestions, stemmed forms and word
 * splits for the tokens of the input stream.
 */
public class TokenSpellAdvisorFilter extends TokenAdvisorFilter {

    /**
     * Null when opening the spell index failed; next then skips stemming and splitting, and
     * getAdviceSet adds no suggestions.
     */
    private SpellChecker spellChecker;

    /**
     * Null when no language was given or the stemmer class could not be loaded; terms then stay
     * unstemmed.
     */
    private SnowballProgram stemmer;

    /**
     * Tokens shorter than this many characters get no spelling suggestions.
     */
    private final int MIN_WORD_LENGTH_IN_DICT = 3;

    /**
     * Split parts still to be emitted by later calls to next; null or exhausted means no split is
     * pending.
     */
    private Iterator<String> splitAdvicesItr = null;
    
    /**
     * Maps a stem to the original words that produced it, so getStem can turn a stem that is not a
     * dictionary word back into a real word.
     */
    private Map<String, Collection<String>> stemToWord = null;
    
    /**
     * Loads the stemmer by reflection from the language name, so "German" would load
     * org.tartarus.snowball.ext.GermanStemmer. It opens the spell checker on the given directory
     * and fills it from the plain-text word list only when the directory listing is non-null and
     * empty.
     */
    public TokenSpellAdvisorFilter(final TokenStream input, final boolean injectAdvice, final String languageName,
    Directory spellIndexDirectory, 
	String wordListForSpell, 
	TreeMap<String, Collection<String>> stemToWord) {
        super(input, injectAdvice);
        this.splitAdvicesItr = null;
        
        // An empty language name means no stemming; any loading failure leaves the stemmer null.
        if(languageName.length() > 0) {
            try {
                @SuppressWarnings("unchecked")
                final Class<? extends SnowballProgram> stemClass = (Class<? extends SnowballProgram>) Class.forName("org.tartarus.snowball.ext." + languageName + "Stemmer")
                        .asSubclass(SnowballProgram.class);
                this.stemmer = (SnowballProgram)stemClass.newInstance();
            } catch (Exception e) {
            }
        }
        try {
            this.spellChecker = new SpellChecker(spellIndexDirectory);
            String[] files = spellIndexDirectory.list();
            // A directory that already holds files is reused as is, so the word list is read only
            // on the first build.
            if (files != null && files.length == 0) {
                this.spellChecker.indexDictionary(new PlainTextDictionary(new File(wordListForSpell)));
            }
        } catch (IOException exIO) {
            // An I/O failure here turns off all dictionary-based advice for this filter.
            this.spellChecker = null;
        }
        this.stemToWord = stemToWord;
    }
    
    /**
     * Same setup as the other constructor, but takes a spell checker the caller has already
     * opened, so no index work happens here.
     */
    public TokenSpellAdvisorFilter(final TokenStream input, final boolean injectAdvice, final String languageName, 
    		SpellChecker spellChecker, 
    		TreeMap<String, Collection<String>> stemToWord) {
     super(input, injectAdvice);
     this.splitAdvicesItr = null;
    
    	this.spellChecker = spellChecker;
    	
		if (languageName.length() > 0) {
			try {
				@SuppressWarnings("unchecked")
				final Class<? extends SnowballProgram> stemClass = (Class<? extends SnowballProgram>) Class.forName(
						"org.tartarus.snowball.ext." + languageName + "Stemmer").asSubclass(SnowballProgram.class);
				this.stemmer = (SnowballProgram) stemClass.newInstance();
			} catch (Exception e) {
			}
		}
		this.stemToWord = stemToWord;
	}

    @Override
	protected Collection<Token> getAdviceSet(final Token nextToken) {
        final Collection<Token> advices = super.getAdviceSet(nextToken);
        if(advices != null && this.spellChecker != null) {
            try {
                final String tokenTerm = nextToken.term();
                // Only words of at least three characters that the dictionary lacks get
                // suggestions; known words keep just the superclass advice.
                if(nextToken.termLength() >= MIN_WORD_LENGTH_IN_DICT && !this.spellChecker.exist(tokenTerm)) {
                    // Up to numOfAdvices suggestions, each turned into a token with the original
                    // offsets and type "word" so it lines up with the misspelled term.
                    final String[] suggestions = this.spellChecker.suggestSimilar(tokenTerm, this.numOfAdvices);
                    for(int i = 0; i < suggestions.length; ++i) {
						final Token token = new Token(nextToken.startOffset(), nextToken.endOffset(), "word");
                        token.setTermBuffer(suggestions[i]);
                        advices.add(token);
                    }
                }
            } catch (IOException exIO) {
            }
        }
        return advices;
    }
    
    /**
     * Tries to cut a term of six or more characters into dictionary words by shrinking a prefix
     * from the right until it is a known word, then testing whether the rest is a word. If the
     * dictionary held foot and ball, football is checked as footbal, footba, footb, then foot
     * matches, the remainder ball matches too, and [foot, ball] is returned. If the remainder is
     * unknown, the search continues inside it. Returns null when no full split is found or the
     * precondition fails; on an I/O error the parts found so far are returned.
     */
    protected Collection<String> getSplitAdvices(final Token complexToken) {
        // atomic token has more than a specific length?
        if(this.spellChecker != null && complexToken != null && complexToken.termLength() >= 6) {
            int startOfWord = 0;
            String termToSplit = new String(complexToken.term());
            int endOfWord = termToSplit.length();
        	StringBuffer checkTerm = new StringBuffer(termToSplit.substring(startOfWord, endOfWord));
            final ArrayList<String> splitTokens = new ArrayList<String>(2);
            try {
                // The loop stops once the prefix would drop below two characters, so the shortest
                // prefix tested has two characters.
                while(startOfWord < termToSplit.length() && endOfWord > startOfWord + 2) {
                    // move the end point to the left
                    --endOfWord;
                    // checkTerm is counted from startOfWord, so this removes the last character of
                    // the current prefix.
                    checkTerm.deleteCharAt(endOfWord - startOfWord);
                    if(this.spellChecker.exist(checkTerm.toString())) {
                        splitTokens.add(checkTerm.toString());                        // first word found
                        startOfWord = endOfWord; endOfWord = termToSplit.length();    // set new checkpoints
                        if(startOfWord < termToSplit.length()) {
                        	checkTerm = new StringBuffer(termToSplit.substring(startOfWord, endOfWord));
                            if(this.spellChecker.exist(checkTerm.toString())) {                   // second word found
                                splitTokens.add(checkTerm.toString());
                                break;
                            }    
                        }
                    }
                }
                // The split counts only if the last piece examined is blank or a known word;
                // otherwise the whole attempt is dropped.
                if((checkTerm.toString().trim().length() <= 0) || this.spellChecker.exist(checkTerm.toString())){
                    return splitTokens;
                }
   		 } catch (IOException exIO) {
                    return splitTokens;
            }

        }
        return null;
    }
    
    /**
     * Returns the Snowball stem, or the term itself when there is no stemmer. When the stem is not
     * a dictionary word but stemToWord knows it, the shortest mapped word replaces it, and the
     * first one wins a tie. A candidate list holding only empty words leaves the stem unchanged.
     */
    private String getStem(String term)
    throws IOException
    {
    	String stemTerm = term;
    	if (stemmer != null) {
    		stemmer.setCurrent(term);
    		stemmer.stem();
    		stemTerm = stemmer.getCurrent();
    	}
    	
    	// If stem is not in dictionary, look for original words similar to the stem.  
    	//   If there are several candidates, choose shortest one.
		if (null != spellChecker && null != stemToWord && 
			!spellChecker.exist(stemTerm) && stemToWord.containsKey(stemTerm)){
			int shortestLength = Integer.MAX_VALUE;
			String shortestEquivalent = "";
			Collection<String> words = stemToWord.get(stemTerm);
			Iterator<String> wordIter = words.iterator();
			while (wordIter.hasNext()){
				String current = wordIter.next();
				if (current.length() < shortestLength){
					shortestEquivalent = current;
				}
				shortestLength = Math.min(current.length(), shortestLength);
			}
			if (shortestEquivalent.length() > 0){
				stemTerm = shortestEquivalent;
			}
		}
    	return stemTerm;
    }


    @Override
    public final Token next(final Token reusableToken)
	    throws IOException {
	
	assert reusableToken != null;
	// Pending split parts are emitted first, one per call, before the next input token is read.
	if (this.splitAdvicesItr != null && this.splitAdvicesItr.hasNext() && isInjectAdviceIntoQuery()) {
	    final String splitPart = this.splitAdvicesItr.next();
	    reusableToken.reinit(reusableToken, splitPart);
	    reusableToken.setTermBuffer(splitPart);
	    reusableToken.setTermLength(splitPart.length());
	    return reusableToken;
	}
	final Token nextToken = this.input.next(reusableToken);

	// Synonym tokens are returned untouched, with no stemming, splitting or advice.
	if (nextToken != null && nextToken.type() == "SYNONYM"){
	    return nextToken; 
	}
	
	if (this.spellChecker != null && nextToken != null) {
	    try {
		String term = reusableToken.term();
		String stemTerm = term;
		boolean doSplit = true;
		// A stem missing from the dictionary replaces the term and may still be split; a stem
		// found in the dictionary is written into the token and rules out splitting.
		if (this.stemmer != null) {
		    stemTerm = getStem(term);
		    if (!this.spellChecker.exist(stemTerm)) {
			term = stemTerm;
			reusableToken.reinit(reusableToken, term);
			reusableToken.setTermBuffer(term);
			reusableToken.setTermLength(term.length());
		    } else {
			doSplit = (!true);
			if (nextToken != null) {
			    nextToken.reinit(nextToken, stemTerm);
			    nextToken.setTermBuffer(stemTerm);
			    nextToken.setTermLength(stemTerm.length());
			}
		    }
		} else {
		    // Without a stemmer, only terms the dictionary lacks are split.
		    doSplit = !this.spellChecker.exist(term);
		}

		// An exhausted iterator is cleared so that a new split can be computed for this token.
		if (this.splitAdvicesItr != null && !this.splitAdvicesItr.hasNext()) {
		    this.splitAdvicesItr = null;
		}
		if (this.splitAdvicesItr == null && doSplit) {
		    final Collection<String> splitAdvices = getSplitAdvices(reusableToken);
		    if (splitAdvices != null) {
			this.splitAdvicesItr = splitAdvices.iterator();
		    }
		}
		if (this.splitAdvicesItr != null && this.splitAdvicesItr.hasNext()) {
		    // use the advice as the current token
		    // this will be used in the adviceMap too
		    if (isInjectAdviceIntoQuery()) {
			term = this.splitAdvicesItr.next();
			if (this.adviceMap != null) {
			    final Token adviceToken = new Token(0, term.length(), reusableToken.type());
			    adviceToken.setTermBuffer(term);
			    // put the first advice into the advice map to mark the
			    // beginning of the advice
			    final ArrayList<Token> splitAdvicesList = new ArrayList<Token>();
			    splitAdvicesList.add(adviceToken);
			    this.adviceMap.put(adviceToken, splitAdvicesList);
			}
			reusableToken.reinit(reusableToken, term);
			reusableToken.setTermBuffer(term);
			reusableToken.setTermLength(term.length());
			return reusableToken;
		    } else {
			// do inject the advices into the adviceMap
			while (this.splitAdvicesItr.hasNext()) {
			    term = this.splitAdvicesItr.next();
			    final Token adviceToken = new Token(0, term.length(), reusableToken.type());
			    adviceToken.setTermBuffer(term);
			    // insert the advice into a list first
			    final ArrayList<Token> splitAdvicesList = new ArrayList<Token>();
			    splitAdvicesList.add(adviceToken);
			    this.adviceMap.put(adviceToken, splitAdvicesList);
			}
			return nextToken;
		    }
		}
	    } catch (IOException exIO) {
	    }
	}
	if (nextToken == null) {
	    return nextToken;
	}
	// Reached when no split applied or dictionary work hit an I/O error; the superclass plus the
	// spelling suggestions then decide the advice.
	final Collection<Token> advices = getAdviceSet(nextToken);
	if (advices != null) {
	    if (this.adviceMap != null) {
		// create a clone of the reusable token to prevent changes in
		// the dictionary
		final Token adviceToken = new Token(0, nextToken.termLength(), nextToken.type());
		adviceToken.setTermBuffer(nextToken.term());
		this.adviceMap.put(adviceToken, advices);
	    }
	    if (isInjectAdviceIntoQuery()) {
		// In inject mode, the comparator ranks advices by lexical similarity to the original
		// token, and the best one is returned in its place.
		final TokenAdviceComparator tokenAdviceComp = new TokenAdviceComparator();
		tokenAdviceComp.setOriginalToken(nextToken);
		// sort advices according to lexical similarity with original
		// term
		final Token token = getStrongestAdvice(nextToken, tokenAdviceComp);
		return token;
	    } else {
		return nextToken;
	    }
	} else {
	    if (this.adviceMap != null) {
		// create a clone of the current token
		final Token adviceToken = new Token(0, nextToken.termLength(), nextToken.type());
		adviceToken.setTermBuffer(nextToken.term());
		// An empty list records that this token was seen but got no advice.
		this.adviceMap.put(adviceToken, new ArrayList());
	    }
	    return nextToken;
	}
    }
    
}
