package com.oblavel.codebeamer.search.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.lucene.analysis.Token;

/**
 * @brief Holds advices for every tokens.
 */
public class TokenAdviceMap extends HashMap<Token, Collection<Token>> {
	
	// Serialization ID.
	private static final long serialVersionUID = 1L;
	
	/**
	 * \enum OutputFormat
	 * \brief Output Formats for the getStrongestAdviceQuery() method
	 */	
	public enum OutputFormat {
		TextOutputFormat,				/**> Simple text output format. Tokens are separated by space.									*/
		HTMLOutputFormat,				/**> HTML output format. Advices are in bold tags.													*/
		XMLOutputFormat					/**> XML Format. Tokens are in <Token order="number"> XML elements. These elements are in the top	*/
										/** level <AdviceMap> element. Original tokens are in <Original> elements, their advices are	*/
										/** consequently in <Advice> elements.															*/
	}

	private int position = 0; 						/**> The map extends the token streams internally. The next token position in the stream. 	*/

	private boolean isThereAdvice = false;			/**> If advice was stored in the map. 																		*/
	
	private OutputFormat outputFormat = OutputFormat.TextOutputFormat; /**> Text format is default. 																*/
	
	public int getPosition() {
		return position;
	}

	public boolean isThereAdvice() {
		return isThereAdvice;
	}

	public OutputFormat getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(OutputFormat outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * @brief Stores the advice for the given token.
	 * @see Map#put(Object, Object)
	 */
	@Override
	public Collection<Token> put(Token token, Collection<Token> advices) {
		// Offsets are rewritten so stored tokens sit one after another: each start is one past the
		// previous end. Example: a first token of length 4 gets offsets 0..4, so a second token of
		// length 3 gets 5..8.
		token.setStartOffset(position++); 					// Recalculate the position in the stream.
		token.setEndOffset(token.startOffset() + token.length());
		position = token.endOffset();
		// The flag is only ever set, never cleared; once any token had an advice it stays true. A
		// null advices collection throws here before the map is touched, but after the position
		// has already moved.
		if (advices.size() > 0)						// If there is at least one advice then we set the flag.
			isThereAdvice = true;
		// Tokens are hash keys, so a token equal to an earlier one replaces its entry while the
		// position still advances.
		return super.put(token, advices);
	}

	/**
	 * @brief Compares the orginal tokens in their position order.
	 */
	public static class TokenComparator implements Comparator<Token> {
		@Override
		public int compare(Token arg0, Token arg1) {
			// A null first argument compares equal to anything; a null second argument with a
			// non-null first throws.
			if (arg0 != null) {
				if (arg0.startOffset() > arg1.startOffset())
					return 1;
				else if (arg0.startOffset() < arg1.startOffset())
						return -1;
				else
						return 0;
			}
			else 
				return 0;
		}		
	}
	
	/**
	 * Creates the query string from the original tokens in their position order. A token that has a stored advice
	 * is replaced by its first (strongest) advice; in HTML format the advice is in bold tags.
	 * @return Extended query.
	 */
	public String getStrongestAdviceQuery() {

		// Generating of the strongest advices at first.
		String adviceQuery = new String();					// A temproary string buffer.		
		int TokenOrder = 0;									// Token order in the resulted query.
		
		// First we search only the keys.
		Iterator<Token> keyItr = keySet().iterator();
		ArrayList<Token> listToSort = new ArrayList<Token>();	// First we store tokens in the list and then we sort them.
		while (keyItr.hasNext()) {
			Token originalToken = keyItr.next();
			listToSort.add(originalToken);
		}
		// Keys come out of the hash map in no particular order, so sorting by the offsets set in
		// put restores insertion order.
		Collections.sort(listToSort, new TokenComparator());	// Sorting is by token order.
		keyItr = listToSort.iterator();
		while (keyItr.hasNext()) {								// Processing of the tokens in theire input order.
			Token originalToken = keyItr.next();
			if (originalToken != null && outputFormat == OutputFormat.XMLOutputFormat) {
				adviceQuery += "<Token order=\"" + String.valueOf(TokenOrder++) + "\">"; 
				adviceQuery += "<Original>" + escapeMarkup(originalToken.toString()) + "</Original>";
			}
			Collection<Token> suggestionCollection = get(originalToken);
			// An empty advice collection is treated the same as a missing one, so the original
			// token is written.
			if (suggestionCollection != null && !suggestionCollection.isEmpty()) {
				// Text and HTML formats take only the first advice, the XML format lists all of them.
				Iterator<Token> valItr = suggestionCollection.iterator();
				if (valItr.hasNext()) {
					// In HTML format the advice gets a trailing space like the text format, so the
					// result ends with a space.
					if (outputFormat == OutputFormat.HTMLOutputFormat) {
						adviceQuery += "<B>" + escapeMarkup(valItr.next().toString()) + "</B> ";
					}
					else {
						if (outputFormat == OutputFormat.XMLOutputFormat) {
							// The XML branch already consumed no advice, so every advice,
							// including the first, is listed.
							while (valItr.hasNext())
								adviceQuery += "<Advice>" + escapeMarkup(valItr.next().toString()) + "</Advice>";
							adviceQuery += "</Token>";
						}	
						else
							adviceQuery += valItr.next().toString() + " ";
					}
				}	
			}
			else {				// If there is no advice for the given token then we write only the token.
				if (originalToken != null) {
				    if (outputFormat == OutputFormat.XMLOutputFormat)
				    	adviceQuery += "</Token>";
				    else
				    	adviceQuery += originalToken.toString() + " ";
				}    
			}
		}
		// The wrapper is added only after all tokens, so an empty map still yields an empty
		// AdviceMap element in XML.
		if (outputFormat == OutputFormat.XMLOutputFormat)
			adviceQuery = "<AdviceMap>" + adviceQuery + "</AdviceMap>";
		return(adviceQuery);	// The query is now readly when every token procesed.
    }

	/**
	 * Replaces the markup special characters of the text with entity references.
	 */
	private static String escapeMarkup(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}


}
