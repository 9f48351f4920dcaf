package com.oblavel.codebeamer.search.analysis.spell;

import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;

import junit.framework.TestCase;

import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Depends on a spell index already present under the repository's "lucene/index" directory.
 */
public class TokenSpellAdvisorAdapterTests extends TestCase {

	private final File baseDir = new File(CBPaths.getInstance().getRepositoryDir(),"lucene");
		
	public TokenSpellAdvisorAdapterTests(String name ) {
		super(name);
	}
	
	public void testSpellAdaptor() throws Exception {
	    
		/*
		 *  The "in" control word is a short control word in the spell dictionary.
		 *  The word "foo" is not there.
		 */
	    String defaultShortWordList = "in"; 
		
		// The adapter and the plain SpellChecker open the same directory, so any difference in
		// their results comes from the adapter's short word list.
		Directory spellIndexDirectory = FSDirectory.getDirectory(baseDir.getAbsolutePath() + "/index");
		
		//	Create the adapter and a normal SpellChecker on the same index...
		TokenSpellAdvisorAdapter advisorSpellAdapter = new TokenSpellAdvisorAdapter(spellIndexDirectory, defaultShortWordList);
		SpellChecker spellChecker = new SpellChecker(spellIndexDirectory);
		
		/*
		 * With the TokenSpellAdvisorAdapter the short control word "in" must be ok.
		 */
		assertTrue(advisorSpellAdapter.exist("in"));	
		// "fuu" is neither a short word nor expected in the dictionary.
		assertFalse(advisorSpellAdapter.exist("fuu"));	

		/*
		 * With the SpellChecker the word "in" is not ok.
		 */
		assertFalse(spellChecker.exist("in"));		
		
		/*
		 * With the TokenSpellAdvisorAdapter the short control word "in" is its only suggestion.
		 */
		String suggestList[] = advisorSpellAdapter.suggestSimilar("in", 5);		
		// A short word is returned as its only suggestion instead of dictionary neighbours.
		assertEquals(1, suggestList.length);
		assertEquals("in", suggestList[0]);
			
		/* 
		 * The word "foo" is not in the control words list. Then the suggestions from
		 * the TokenSpellAdvisorAdapter and from the SpellChecker must be equal.
		 */
		String[] suggestListOriginal;
		// For words outside the short list, the adapter must return exactly the SpellChecker's
		// suggestions in the same order.
		suggestListOriginal = spellChecker.suggestSimilar("foo", 5);
		suggestList = advisorSpellAdapter.suggestSimilar("foo", 5);
		
		assertEquals(suggestListOriginal.length, suggestList.length);		
		for (int i=0; i<suggestListOriginal.length; i++) {
			assertEquals(suggestListOriginal[i], suggestList[i]);
		}
	}
}
