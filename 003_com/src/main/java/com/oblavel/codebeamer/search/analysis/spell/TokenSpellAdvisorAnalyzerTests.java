/*
 * Drives TokenSpellAdvisorAnalyzer through Lucene's QueryParser against the spell index, word
 * lists and synonym list under the repository's lucene directory. Each test builds the analyzer
 * with setupAnalyzer, which hands it a shared TokenAdviceMap that parsing fills as a side effect.
 * The test then parses every key of queryToExpected and compares either the strongest advice or
 * the query string with the mapped value. The map is cleared after each query so that advice from
 * one parse does not carry into the next.
 */
package com.oblavel.codebeamer.search.analysis.spell;

import com.oblavel.codebeamer.search.analysis.TokenAdviceMap;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import junit.framework.TestCase;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.FSDirectory;

public class TokenSpellAdvisorAnalyzerTests extends TestCase {
	
	private TokenSpellAdvisorAnalyzer analyzer = null;
	TokenAdviceMap adviceMap = null;
	protected HashMap<String, String> queryToExpected = null;
	private final File baseDir = new File(CBPaths.getInstance().getRepositoryDir(),"lucene");
		
	public void testSpellAdvisorAnalyzerAdvice() throws Exception {		
		
		try {		
			/*
			 * Set spelling advisor analyzer. Enable: 
			 * - word stemming
			 * - post-stemmer dictionary 
			 */
			setupAnalyzer(true, true);
			
			/*
			 * Fill test HashMap with different query and their expected advice string.
			 */			
			setQueryToAdviceMap();
			
			QueryParser qp = new QueryParser("contents", analyzer);
			Iterator<String> queryIter = queryToExpected.keySet().iterator(); 
			while (queryIter.hasNext()) {
				
				String queryStr = queryIter.next();								
				qp.parse(queryStr);
			
				// The advice comes from the map rather than from the value parse returns, because
				// the analyzer's filter writes into this same adviceMap instance.
				assertEquals(this.queryToExpected.get(queryStr).trim(), adviceMap.getStrongestAdviceQuery().trim());
			
				adviceMap.clear();
			}
				
		} catch (ParseException exPars) {
			assertTrue(false);
			System.out.println("An error occured:" + exPars.getMessage());
		}					
	}

	public void testSpellAdvisorAnalyzerResult() throws Exception {		
		
		try {		
			/*
			 * Set spelling advisor analyzer. Enable: 
			 * - word stemming
			 * - post-stemmer dictionary 
			 */
			setupAnalyzer(true, true);
			
			/*
			 * Fill test HashMap with different query and their expected advice string.
			 */			
			setQueryToAdviceMap();
			
			QueryParser qp = new QueryParser("contents", analyzer);
			// This clears and refills queryToExpected, so the advice entries loaded just before
			// are replaced by the query-string expectations.
			setQueryToResultMap();
			Iterator<String> queryIter = queryToExpected.keySet().iterator();								
			while (queryIter.hasNext()) {
				
				String queryStr = queryIter.next();								
				Query query = qp.parse(queryStr);
				
				// Each expected string is the original term followed by its synonyms; "story"
				// yields five of them, matching the analyzer's default cap of five injected
				// synonyms.
				assertEquals(queryToExpected.get(queryStr).trim(), query.toString());
			
				adviceMap.clear();
			}
				
		} catch (ParseException exPars) {
			assertTrue(false);
			System.out.println("An error occured:" + exPars.getMessage());
		}					
	}

	private void setQueryToAdviceMap() {
		if (this.queryToExpected == null) {
			this.queryToExpected = new HashMap<String, String>();
		} else {
			this.queryToExpected.clear();
		}
		// "a" is a stop word, so the token stream is empty
		queryToExpected.put("a", "");
		queryToExpected.put("aa", "aa");
		queryToExpected.put("abc", "abc");
		queryToExpected.put("story", "story");	
		// Stemmed or plural forms expect the dictionary word, so both "stori" and "stories" map to
		// "story".
		queryToExpected.put("stori", "story");
		queryToExpected.put("stories", "story");
		queryToExpected.put("presidence", "preside");
		queryToExpected.put("visitors", "visitor");
		// Joined words expect a two-word split as their advice, such as "openin" becoming "open
		// in".
		queryToExpected.put("openin", "open in");
		queryToExpected.put("sourcecontrol", "source control");
		queryToExpected.put("mailaddress", "mail address");
	}
	
	private void setQueryToResultMap() {
		if (this.queryToExpected == null) {
			this.queryToExpected = new HashMap<String, String>();
		} else {
			this.queryToExpected.clear();
		}
		// "a" is a stop word, so the token stream is empty
		queryToExpected.put("a", "");
		queryToExpected.put("aa", "contents:aa");
		queryToExpected.put("abc", "contents:abc contents:basics contents:fundamentals contents:rudiments");
		queryToExpected.put("story", "contents:story contents:base contents:tale contents:rehearsal contents:incident contents:charge");
		queryToExpected.put("stori", "contents:story contents:base contents:tale contents:rehearsal contents:incident contents:charge");
		queryToExpected.put("stories", "contents:story contents:base contents:tale contents:rehearsal contents:incident contents:charge");
	}	

	private boolean setupAnalyzer(boolean useStemmer, boolean loadPostStemmerDictionary) throws IOException {
		
		String basePath = this.baseDir.getAbsolutePath();
		adviceMap = new TokenAdviceMap();
		adviceMap.setOutputFormat(TokenAdviceMap.OutputFormat.TextOutputFormat);
		// injectAdvice is false, so the query is not enriched with advice. The six-argument
		// constructor waits up to 10 seconds for the synonym list and indexes the word list only
		// when the index directory is empty.
		analyzer = new TokenSpellAdvisorAnalyzer(false, useStemmer, adviceMap, FSDirectory.getDirectory(basePath + "/index"), basePath + "/wl_stemmer_eng.txt", basePath + "/synlist_conv.txt");
		
		if (loadPostStemmerDictionary) {
			String dictFile = basePath + "/stemtoword.txt";
			// A missing stemtoword file is ignored and leaves the post-stemmer map empty.
			analyzer.loadPostStemmerDictionary(dictFile);
		}		
		return true;
	}
}
