/*
 * Base for Lucene token filters that collect replacement suggestions per token and pick the best
 * one. Subclasses register suggestions through getAdviceSet, which creates an empty list the first
 * time a token is seen. getStrongestAdvice later sorts that list with a TokenAdviceComparator and
 * takes its head. The separate TokenAdviceMap in adviceMap starts null and is only supplied
 * through setAdviceMap.
 */
package com.oblavel.codebeamer.search.analysis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PackedTokenAttributeImpl;

//TODO get better names for constructors, input and output
public abstract class TokenAdvisorFilter extends TokenFilter
{
    /**
     * Working store of suggestions; every list created here is an ArrayList, which the cast in
     * getStrongestAdvice relies on.
     */
    protected HashMap<PackedTokenAttributeImpl, Collection<PackedTokenAttributeImpl>> AdviceMap;

    protected boolean injectAdviceIntoQuery;
    protected TokenAdviceMap adviceMap;
    /**
     * Defaults to 5; the setter caps it at MAX_NUMBER_OF_ADVICES, so 25 becomes 10, while lower
     * values, including negative ones, pass through unchanged.
     */
    protected int numOfAdvices;
    private final int MAX_NUMBER_OF_ADVICES = 10;

    protected TokenAdvisorFilter(TokenStream input, boolean injectAdvice)
    {
        super(input);

        this.AdviceMap = new HashMap<PackedTokenAttributeImpl, Collection<PackedTokenAttributeImpl>>();
        this.injectAdviceIntoQuery = injectAdvice;
        this.numOfAdvices = 5;
        this.adviceMap = null;
    }

    public TokenAdviceMap getAdviceMap()
    {
        return adviceMap;
    }

    public void setAdviceMap(TokenAdviceMap adviceMap)
    {
        this.adviceMap = adviceMap;
    }

    public int getNumOfAdvices()
    {
        return numOfAdvices;
    }

    public void setNumOfAdvices(int numOfAdvices)
    {
        this.numOfAdvices = Math.min(numOfAdvices, MAX_NUMBER_OF_ADVICES);
    }

    public boolean isInjectAdviceIntoQuery()
    {
        return injectAdviceIntoQuery;
    }

    public void setInjectAdviceIntoQuery(boolean injectAdviceIntoQuery)
    {
        this.injectAdviceIntoQuery = injectAdviceIntoQuery;
    }

    protected PackedTokenAttributeImpl getStrongestAdvice(PackedTokenAttributeImpl nextToken,
            TokenAdviceComparator compareToken)
    {
        ArrayList<PackedTokenAttributeImpl> advices = (ArrayList<PackedTokenAttributeImpl>) AdviceMap.get(nextToken);

        if ((advices != null) && !advices.isEmpty())
        {
            // Sorting reorders the stored list in place, so later reads for the same token see it
            // already ranked. The comparator's original token must be set before this call.
            Collections.sort(advices, compareToken);
            Iterator<PackedTokenAttributeImpl> itrToken = advices.iterator();

         // return strongest advice
            return itrToken.next();
        }
        else
        {
            // if the next token is not an advice by itself, then just return it
            return nextToken;
        }
    }

    protected Collection<PackedTokenAttributeImpl> getAdviceSet(PackedTokenAttributeImpl nextToken)
    {
        // get the advice list of the token from the map, creating it if missing
        Collection<PackedTokenAttributeImpl> advices = null;

        if (nextToken != null)
        {
            // Reusing the existing list lets repeated calls for the same token add to one
            // collection; a null token yields null.
            if (AdviceMap.containsKey(nextToken))
            {
                advices = AdviceMap.get(nextToken);
            }
            else
            // this is the time when the filter identifies the token is an advice
            {
                advices = new ArrayList<PackedTokenAttributeImpl>();
                this.AdviceMap.put(nextToken, advices);
            }
        }

        return advices;
    }

    @Override
    public void close() throws IOException
    {
        input.close();
    }

    @Override
    public void reset() throws IOException
    {
        super.reset();
    }
}
