package com.oblavel.codebeamer.search.analysis.spell;

import java.io.IOException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.spell.Dictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.search.spell.StringDistance;
import org.apache.lucene.store.Directory;

/**
 * @brief Converts the Lucene Spellcheck to SpellAdvisor.
 * Short words (at most 2 chars long) are not looked up in the spell index. 
 * In other languages than English the short words might differ 
 * (In Hungarian: a=his, b=their ,c=your etc.)
 * So if the word length is less then 3 the another dictionary is used for searching 
 * in the dictionary by the short words, others go through the normal way.
 */
public class TokenSpellAdvisorAdapter extends SpellChecker {

	private SortedSet<String> shortWords;		/**> Dictionary of the short words (at most 2 chars long). */

	private final int MAX_SHORT_WORD_LENGTH = 2; /**> Maximum size of the short word. */
	
	
	/** 
	 * Constructs a spellchecker instance.
	 * @param spellIndex The path to the spell index.
	 * @param shortWordList The input dictionary with the words.
	 * @throws IOException
	 */
	public TokenSpellAdvisorAdapter(Directory spellIndex,
									Dictionary shortWordList,
									StringDistance sd) throws IOException {
		super(spellIndex, sd);
		loadDictionaryIntoList(shortWordList);
	}

	/** 
	 * Constructs a spellchecker instance.
	 * @param spellIndex The path to the spell index.
	 * @param shortWordList The input list separated by sigle characters.
	 * @throws IOException
	 */
	public TokenSpellAdvisorAdapter(Directory spellIndex,
									String shortWordList,
									StringDistance sd) throws IOException {
		super(spellIndex, sd);
		loadStringIntoList(shortWordList);
	}

	/** 
	 * Constructs a spellchecker instance.
	 * @param spellIndex The path to the spell index.
	 * @param shortWordList The input dictionary with the words.
	 * @throws IOException
	 */
	public TokenSpellAdvisorAdapter(Directory spellIndex,
										   Dictionary shortWordList) throws IOException {
		super(spellIndex);
		loadDictionaryIntoList(shortWordList);
	}	
	
	/** 
	 * Constructs a spellchecker instance.
	 * @param spellIndex The path to the spell index.
	 * @param shortWordList The input list separated by sigle characters.
	 * @throws IOException
	 */
	public TokenSpellAdvisorAdapter(Directory spellIndex,
										   String shortWordList) throws IOException {
		super(spellIndex);
		loadStringIntoList(shortWordList);
	}
	
	/**
	 * @brief Overridden method for processing the short words with the own dictionary.
	 */
	@Override
	public boolean exist(String word) throws IOException {
		// Words of length 1 or 2 are checked only against the short word set, never the spell
		// index; an empty string counts as short too.
		if (word.length() > MAX_SHORT_WORD_LENGTH)
			return super.exist(word);
		else
			return shortWords.contains(word);
	}

	/**
	 * @brief Overriden to process short words separe (they should be always good).
	 */
	@Override
	public String[] suggestSimilar(String word, int numSug, IndexReader ir, String field, boolean morePopular) throws IOException {
		// Short words are returned unchanged as their only suggestion, regardless of numSug, the
		// reader or the field.
		if (word.length() > MAX_SHORT_WORD_LENGTH)
			return super.suggestSimilar(word, numSug, ir, field, morePopular);
		else {
			return new String[] { word };
		}
	}
	
	/**
	 * @brief Overriden to process short words separe (they should be always good).
	 */
	@Override
	public String[] suggestSimilar(String word, int numSug) throws IOException {
		if (word.length() > MAX_SHORT_WORD_LENGTH)
			return super.suggestSimilar(word, numSug);
		else
			return new String[] { word };		
	}
	
	private void loadDictionaryIntoList(Dictionary shortWordDict) {
		// A TreeSet keeps the words sorted and drops duplicates; contains is exact and
		// case-sensitive.
		shortWords = new TreeSet<String>();		// Load my dictionary for processing the short words separate. 
		Iterator<?> iter = shortWordDict.getWordsIterator();
		Object word;
		while (iter.hasNext()) {
			word = iter.next();
			// The cast assumes the dictionary yields Strings; any other element type throws
			// ClassCastException.
			shortWords.add((String)word);
		}		
	}
	
	private void loadStringIntoList(String shortWordList) {
		shortWords = new TreeSet<String>();
		// Newline, comma and semicolon all separate words; spaces do not, so a space stays part of
		// the word.
		StringTokenizer wordTokens = new StringTokenizer(shortWordList, "\n,;");
		while (wordTokens.hasMoreTokens()) {
			shortWords.add(wordTokens.nextToken());
		}
	}
	
}
