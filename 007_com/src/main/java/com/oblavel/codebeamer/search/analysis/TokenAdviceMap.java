/*
 * Maps each query token to its suggested replacements and renders them as a corrected query in
 * plain text, HTML or XML. put rewrites each token's start offset from a running position before
 * storing it, and getStrongestAdviceQuery sorts the keys by that start offset to walk them in
 * order. isThereAdvice records whether any put carried at least one suggestion.
 */
package com.oblavel.codebeamer.search.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.lucene.analysis.tokenattributes.PackedTokenAttributeImpl;

public class TokenAdviceMap extends HashMap<PackedTokenAttributeImpl, Collection<PackedTokenAttributeImpl>>
{
    private static final long serialVersionUID = 1L;
    // position in input text
    private int position = 0;
    /**
     * Becomes true on the first put with a non-empty collection and is never cleared.
     */
    private boolean isThereAdvice = false;

    public enum OutputFormat
    {
        TextOutputFormat,
        HTMLOutputFormat,
        XMLOutputFormat
    }

    private OutputFormat outputFormat = OutputFormat.TextOutputFormat;

    public int getPosition()
    {
        return position;
    }

    public boolean isThereAdvice()
    {
        return isThereAdvice;
    }

    public OutputFormat getOutputFormat()
    {
        return outputFormat;
    }

    public void setOutputFormat(OutputFormat outputFormat)
    {
        this.outputFormat = outputFormat;
    }

    /**
     * Orders tokens by ascending start offset; a null first argument compares equal to anything.
     */
    public static class TokenComparator implements Comparator<PackedTokenAttributeImpl>
    {

        public int compare(PackedTokenAttributeImpl arg0, PackedTokenAttributeImpl arg1)
        {
            if (arg0 != null)
            {
                if (arg0.startOffset() > arg1.startOffset())
                {
                    return 1;
                }
                else if (arg0.startOffset() < arg1.startOffset())
                {
                    return -1;
                }
            }

            return 0;
        }
    }

    @Override
    public Collection<PackedTokenAttributeImpl> put(PackedTokenAttributeImpl token,
            Collection<PackedTokenAttributeImpl> advices)
    {
        // The start becomes the running position, and the end is the token's old start plus its
        // term length; position then moves to that end. In a fresh map, "foo" at start 4 gets
        // offsets 0 to 7 and position 7, then "bar" at start 8 gets 7 to 11.
        int newStart = position++;
        int newEnd = token.startOffset() + token.length();
        token.setOffset(newStart, newEnd);

        position = token.endOffset();

        // The advices collection must be non-null, since its size is read here.
        if (advices.size() > 0)
            isThereAdvice = true;

        return super.put(token, advices);
    }

    /**
     * Builds the query from the sorted keys. Text and HTML emit each token's first suggestion, or
     * the original token when it has none, each followed by a space. XML lists every suggestion.
     * For "helo" with advice "hello" and "world" with none, text gives "hello world " and XML
     * gives <AdviceMap><Token
     * order="0"><Original>helo</Original><Advice>hello</Advice></Token><Token
     * order="1"><Original>world</Original></Token></AdviceMap>.
     */
    public String getStrongestAdviceQuery()
    {
        String adviceQuery = new String();

        int TokenOrder = 0; // for Xml tag

        Iterator<PackedTokenAttributeImpl> keyItr = keySet().iterator();

        ArrayList<PackedTokenAttributeImpl> listToSort = new ArrayList<PackedTokenAttributeImpl>();
        // add all tokens from map to list
        while (keyItr.hasNext())
        {
            PackedTokenAttributeImpl originalToken = keyItr.next();
            listToSort.add(originalToken);
        }

        // HashMap iteration order is unspecified, so sorting by the start offsets that put rewrote
        // restores input order.
        Collections.sort(listToSort, new TokenComparator());

        keyItr = listToSort.iterator();

        while (keyItr.hasNext())
        {
            PackedTokenAttributeImpl originalToken = keyItr.next();

            if (originalToken != null)
            {
                if (outputFormat == OutputFormat.XMLOutputFormat)
                {
                    adviceQuery = adviceQuery + "<Token order=\"" + (String.valueOf(TokenOrder++)) + "\">";
                    adviceQuery = adviceQuery + "<Original>" + originalToken.toString() + "</Original>";
                }
            }

            Collection<PackedTokenAttributeImpl> suggestionCollection = get(originalToken);

            if (suggestionCollection != null && !suggestionCollection.isEmpty())
            {
                Iterator<PackedTokenAttributeImpl> valItr = suggestionCollection.iterator();

                if (valItr.hasNext())
                {
                    if (outputFormat == OutputFormat.HTMLOutputFormat)
                        adviceQuery = adviceQuery + "<B>" + valItr.next().toString() + "</B> ";
                    else if (outputFormat == OutputFormat.XMLOutputFormat)
                    {
                        // Only the XML branch drains the iterator, so every suggestion becomes an
                        // Advice element.
                        while (valItr.hasNext())
                        {
                            adviceQuery = adviceQuery + "<Advice>" + valItr.next().toString() + "</Advice>";
                        }
                        adviceQuery = adviceQuery + "</Token>";
                    }
                    else
                    // text format
                        adviceQuery = adviceQuery + valItr.next().toString() + " ";
                }
            }
            else if (originalToken != null)
            // no advice, return original token
            {
                if (outputFormat == OutputFormat.XMLOutputFormat)
                    adviceQuery = adviceQuery + "</Token>";
                else
                    adviceQuery = adviceQuery + originalToken.toString() + " ";
            }
        }

        if (outputFormat == OutputFormat.XMLOutputFormat)
            adviceQuery = "<AdviceMap>" + adviceQuery + "</AdviceMap>";

        return adviceQuery;
    }
}
