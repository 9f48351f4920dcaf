/*
 * Ranks candidate replacement tokens by how close each is to one fixed original token, so a sort
 * puts the best advice first. Each compare adds up the scores of every configured StringDistance
 * against the original and orders by that sum, so setOriginalToken must be called before sorting.
 */
package com.oblavel.codebeamer.search.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.lucene.analysis.tokenattributes.PackedTokenAttributeImpl;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class TokenAdviceComparator implements Comparator<PackedTokenAttributeImpl>
{
    /**
     * Metrics whose scores are added together; Lucene StringDistance implementations return larger
     * values for more similar strings.
     */
    protected Collection<StringDistance> stringDistances;
    private PackedTokenAttributeImpl originalToken;

    public TokenAdviceComparator()
    {
        stringDistances = new ArrayList<StringDistance>();
        stringDistances.add(new LevensteinDistance());
    }

    public TokenAdviceComparator(Collection<StringDistance> stringDistances)
    {
        this.stringDistances = stringDistances;
    }

    public PackedTokenAttributeImpl getOriginalToken()
    {
        return originalToken;
    }

    public void setOriginalToken(PackedTokenAttributeImpl originalToken)
    {
        this.originalToken = originalToken;
    }

    /**
     * Orders by descending summed score: if arg0 scores 0.8 and arg1 scores 0.5, it returns -1 and
     * arg0 comes first. With a null metric collection, every pair compares equal.
     */
    public int compare(PackedTokenAttributeImpl arg0, PackedTokenAttributeImpl arg1)
    {
        if (stringDistances != null)
        {
            float distanceForArg0 = 0.0f, distanceForArg1 = 0.0f;
            Iterator<StringDistance> itr = stringDistances.iterator();
            while (itr.hasNext())
            {
                StringDistance stringDistance = itr.next();
                distanceForArg0 += stringDistance.getDistance(originalToken.toString(), arg0.toString());
                distanceForArg1 += stringDistance.getDistance(originalToken.toString(), arg1.toString());
            }

            if (distanceForArg0 < distanceForArg1)
                return 1;
            else if (distanceForArg0 > distanceForArg1)
                return -1;
        }

        return 0;
    }
}
