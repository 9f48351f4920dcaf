package com.oblavel.codebeamer.search.analysis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/** 
 * Base class for Lucene TokenFilters, that
 * give advice for the tokens in a token stream.
 */
public abstract class TokenAdvisorFilter extends TokenFilter {

	/**
	 * Distinct from adviceMap below despite the similar name: this one is always created and
	 * filled by getAdviceSet.
	 */
	protected HashMap<Token, Collection<Token>> AdviceMap; /**> Stores the advices for each token. */

	protected boolean injectAdviceIntoQuery;	/**> If true then the advices are injected into the query. */ 

	protected TokenAdviceMap adviceMap; /**> If not null then stores each tokens and their advices for it. */

	protected int numOfAdvices; /**> Maximum number of the advices to one input token. */
    
    /**
     * Upper bound applied by setNumOfAdvices; the constructor default of 5 is below it.
     */
    private final int MAX_NUMBER_OF_ADVICES = 10; // Maximum number of the adivices for one token.

    /**
     * @brief Constructs a TokenFilter.
     * @param injectAdvice If advices should be injected into the Lucene query.
     * @param input The TokenStream on which this filter operates.
     */
    protected TokenAdvisorFilter(TokenStream input, boolean injectAdvice) {
		super(input);
		AdviceMap = new HashMap<Token, Collection<Token>>();
		injectAdviceIntoQuery = injectAdvice;
		numOfAdvices = 5;
		adviceMap = null;
	}

    public TokenAdviceMap getAdviceMap() {
		return adviceMap;
	}

	public void setAdviceMap(TokenAdviceMap adviceMap) {
		this.adviceMap = adviceMap;
	}

    public int getNumOfAdvices() {
		return numOfAdvices;
	}

	public void setNumOfAdvices(int numOfAdvices) {
		// Only the upper bound is enforced; zero or negative values are kept as given.
		this.numOfAdvices = Math.min(numOfAdvices, MAX_NUMBER_OF_ADVICES);
	}

   public boolean isInjectAdviceIntoQuery() {
		return injectAdviceIntoQuery;
	}
	
	public void setInjectAdviceIntoQuery(boolean injectAdviceIntoQuery) {
		this.injectAdviceIntoQuery = injectAdviceIntoQuery;
	}

    /**
	 * @param nextToken
	 * @param compareToken
	 * @return The strongest advice (based on the given compareToken).
	 */
    protected Token getStrongestAdvice(Token nextToken, TokenAdviceComparator compareToken) {
		// The cast holds for collections created by getAdviceSet, which are ArrayLists; any other
		// Collection type stored under the key throws here.
		ArrayList<Token> advices = (ArrayList<Token>)AdviceMap.get(nextToken);
		if (advices != null && !advices.isEmpty()) {
			// Sorting reorders the stored list itself, so later readers of the map see it in
			// comparator order.
			Collections.sort(advices, compareToken);
			Iterator<Token> itrToken = advices.iterator();
			return itrToken.next();
		}
		// With no advice the token itself is returned, so callers always get a non-null token for
		// a non-null input.
		return nextToken;
	}

    /**
     * @brief Returns with the advices for the nextToken. 
     * 		  If there is not such a value in the hash map then a new empty value is added to the map.
     * @param nextToken The token with we make the library query for the advices.
     * @return The list of the advices for nextToken.
     */  
    protected Collection<Token> getAdviceSet(Token nextToken) {
	    Collection<Token> advices = null; // The collection of the advices for nextToken.
	    if (nextToken != null) {
	    	// Creating the empty list on first lookup lets callers add advices to the returned
	    	// collection and have them kept in the map.
	    	if (AdviceMap.containsKey(nextToken)) {
	    		advices = AdviceMap.get(nextToken);
	    	}
		    else {
		    	advices = new ArrayList<Token>();
		        AdviceMap.put(nextToken, advices);
		    }
	    }
	    // Null only when nextToken is null.
	    return advices; 
    }
    

    
    /* (non-Javadoc)
     * @see org.apache.lucene.analysis.TokenStream#close()
     */
    @Override
    public void close() throws IOException {
		// Only the wrapped stream is closed.
		input.close();
	}

    /* (non-Javadoc)
     * @see org.apache.lucene.analysis.TokenStream#reset()
     */
    @Override
    public void reset() throws IOException {
		// Resets this filter and then the wrapped stream.
		super.reset();
	}
}
