/*
 * Lucene token filter that keeps terms whose length lies within the inclusive min..max range, plus
 * any term that is a number after stripping one leading "#", whatever its length.
 */
package com.oblavel.codebeamer.search.analysis;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public final class IdAwareLengthFilter extends TokenFilter {

    private int min;
    private int max;
    private CharTermAttribute termAtt;

    protected IdAwareLengthFilter(TokenStream input, int min, int max) {
        super(input);

        this.min = min;
        this.max = max;

        this.termAtt = addAttribute(CharTermAttribute.class);
    }

    @Override
    public boolean incrementToken() throws IOException {
        // Skipped tokens are consumed here, and false is returned only once the input is
        // exhausted.
        while (input.incrementToken()) {
            final int len = this.termAtt.length();
            if ( (len >= this.min && len <= this.max) ||
                 isNumber(this.termAtt.toString()) ) {
                return true;
            }
        }
        return false;
    }
    private boolean isNumber(String term) {
        // Only one "#" is stripped, so "#42" is kept as a number but "##42" is not.
        if (StringUtils.startsWith(term, "#")) {
            term = StringUtils.substring(term, 1);
        }
        return NumberUtils.isNumber(term);
    }
}
