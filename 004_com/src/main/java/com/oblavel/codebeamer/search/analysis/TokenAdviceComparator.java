package com.oblavel.codebeamer.search.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

/**
 * Orders tokens by their summed string distances to the original token,
 * using Levenstein distance by default.
 */
public class TokenAdviceComparator implements Comparator<Token> {
	/**
	 * Scores are summed per token; a null collection makes every pair compare equal.
	 */
	protected Collection<StringDistance> stringDistances;
	/**
	 * Must be set before compare is used; every score is taken against its toString form.
	 */
	private Token originalToken;

	public TokenAdviceComparator() {
		this.stringDistances = new ArrayList<StringDistance>();
		stringDistances.add(new LevensteinDistance());
	}

	public TokenAdviceComparator(Collection<StringDistance> stringDistances) {
		this.stringDistances = stringDistances;
	}

	public Token getOriginalToken() {
		return originalToken;
	}

	public void setOriginalToken(Token originalToken) {
		this.originalToken = originalToken;
	}

	/**
	 * Returns -1 when arg0 scores higher, so sorting puts higher summed scores first; Lucene's
	 * StringDistance gives 1 for identical strings, so the closest candidates lead.
	 */
	public int compare(Token arg0, Token arg1) {
		if (this.stringDistances != null) {
			float distanceForArg0 = 0;
			float distanceForArg1 = 0;
			Iterator<StringDistance> itr = this.stringDistances.iterator();
			while (itr.hasNext()) {
				StringDistance stringDistance = itr.next();
				// Each StringDistance adds one score per token, so with several distances the
				// totals can exceed 1.
				distanceForArg0 += stringDistance.getDistance(this.originalToken.toString(), arg0.toString());
				distanceForArg1 += stringDistance.getDistance(this.originalToken.toString(), arg1.toString());
			}
			if (distanceForArg0 < distanceForArg1) {
				return 1;
			} else if (distanceForArg0 > distanceForArg1) {
				return -1;
			}
		}
		return 0;

	}

}
