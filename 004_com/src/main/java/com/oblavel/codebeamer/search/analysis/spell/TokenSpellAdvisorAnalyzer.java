package com.oblavel.codebeamer.search.analysis.spell;

import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.search.analysis.CodebeamerTextQueryAnalyzer;
import com.oblavel.codebeamer.search.analysis.TokenAdviceMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.search.spell.PlainTextDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.Directory;
import org.apache.lucene.wordnet.SynonymMap;
import org.apache.lucene.wordnet.SynonymTokenFilter;

/**
 * \class TokenSpellAdvisorAnalyzer
 * \brief Advises for word stemming, spelling and synonyms.
 */
public class TokenSpellAdvisorAnalyzer extends CodebeamerTextQueryAnalyzer {

	/*
	 * Orders the stemmed words alphabetically.
	 */
	private class PostStemmerWordComparator implements Comparator<String> {

		@Override
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}
	}

	/**
	 * Comma-separated, matching the separators used by TokenSpellAdvisorAdapter when loading the
	 * list.
	 */
	protected String defaultShortWordList = "in,on,mr,dr,ok,me,pi,to,up,so,us,or";	/**> Default words to process. */
	
	protected String languageName;			// To determine the language of the user.
	protected Set<?> stopWords;					// Stopwords for the query language.
	protected SpellChecker spellChecker;	// Spell checker (index should exist, it only opens it).	
	protected boolean injectAdvice;			// If true then we generate the strongest advices directly in the query.
	protected TokenAdviceMap adviceMap;		// If not null then stores all the advices for every token.
	
	/**
	 * Static, so every analyzer instance shares one synonym map; the two-arg-set constructor
	 * overwrites it for all.
	 */
	protected static SynonymMap synonymMap; // Synonym maps for giving synonyms.
	private int maxInjectSynonymCount = 5;	// At most 5 synonyms for a word by default.
	private boolean useSynonymMap;			// Switch to turn use synonymMap on or off.
	private final int SYNONYMMAP_LOAD_TIMEOUT = 10000; 	// Time to wait for the synonym loader in milliseconds.

	// Maps the stemmed words to their word forms (post stemmer).
	private TreeMap<String, Collection<String>> stemToWord;

	/**
	 * @brief Loads the synonym map in separate thread.
	 */
	private class SynonymMapLoader implements Runnable {
		private String synonymMapPath;					// Path to the synonym list.
		private TokenSpellAdvisorAnalyzer advisorAnalyzer;	// Text analyzer which this loader is for.

		public SynonymMapLoader(String synonymMapPath, TokenSpellAdvisorAnalyzer advisorAnalyzer) {
			this.synonymMapPath = synonymMapPath;	
			this.advisorAnalyzer = advisorAnalyzer;
		}
		
		@Override
		public synchronized void run() {
			try {
				synonymMap = new SynonymMap(new FileInputStream(synonymMapPath));
			} catch (FileNotFoundException e) {			// If the file not found.
				advisorAnalyzer.disableSynonymMap();
			} catch (IOException e) {
				advisorAnalyzer.disableSynonymMap();
			}		
		}
	}
	
	/**
	 * @brief Creates a new TokenAdvisorAnalyzer that by default shouldn't inject advices 
	 *        into the query. For injecting you need to set the injectAdvice to true or 
	 *        anytime in the runtime set the injectAdvice property of TokenAdvisor.
	 * @param injectAdvice If true the filter gives advices in the query, otherwise 
	 *        it stores the information to adviceMap.
	 * @param adviceMap Here we store the advices. May be null if injectAdvice is true.
	 * @param languageName Stores the language of the user.
	 * @param stopWords The set of the stop words for his language.
	 * @param spellChecker The Lucene spellchecker.
	 * @param synonymMap The Lucene synonym map.
	 */
	public TokenSpellAdvisorAnalyzer(boolean injectAdvice, TokenAdviceMap adviceMap, String languageName, Set<?> stopWords,
			SpellChecker spellChecker, SynonymMap synonymMap, SnowballFilter wordStemmer) {
		this.injectAdvice = injectAdvice;
		this.adviceMap = adviceMap;
		this.languageName = languageName;
		this.spellChecker = spellChecker;
		this.stopWords = stopWords;
		TokenSpellAdvisorAnalyzer.synonymMap = synonymMap;
		useSynonymMap = true;
		stemToWord = new TreeMap<String, Collection<String>>(new PostStemmerWordComparator());
	}

	/**
	 * @brief Creates a new TokenAdvisorAnalyzer that by default shouldn't inject advices 
	 *        into the query. For injecting you need to set the injectAdvice to true or 
	 *        anytime in the runtime set the injectAdvice property of TokenAdvisor.
	 * @param injectAdvice If true the filter gives advices in the query, otherwise it stores the information to adviceMap.
	 * @param adviceMap Here we store the advices. May be null if injectAdvice is true.
	 * @param useWordStemming If true then using the word stemmer.
	 * @param spellIndexDirectory The path to the spell index.
	 * @param wordListForSpellPath Path to the dictionary used for indexing the spell dictionary.
	 * @param synonymListPath Path to the synonym file for generating the synonyn map.
	 */
	public TokenSpellAdvisorAnalyzer(boolean injectAdvice, boolean useWordStemming, TokenAdviceMap adviceMap,
									Directory spellIndexDirectory, String wordListForSpellPath, 
									String synonymListPath, boolean waitSynonymLoader) {
		
		this.injectAdvice = injectAdvice;	
		this.adviceMap = adviceMap;
		if (useWordStemming) 
			languageName = "English";
		else
			languageName = "";
		try {
			// Loading the default short word dictinary.
			String[] indexFiles = spellIndexDirectory.listAll();
			// Created before indexing so the dictionary is written into the same directory the
			// adapter reads.
			spellChecker = new TokenSpellAdvisorAdapter(spellIndexDirectory, defaultShortWordList); 
			// If the spell index is empty then we load the dictionary for giving proposals.
			if (indexFiles != null && indexFiles.length == 0)
				spellChecker.indexDictionary(new PlainTextDictionary(new File(wordListForSpellPath)));
			// Starting a thread for loading the synonymMap.
			if (synonymMap == null) {
				Thread synonymMapLoaderThread = new Thread(new SynonymMapLoader(synonymListPath, this));
				synonymMapLoaderThread.start();
				if (waitSynonymLoader) {
					try {
						// Waits at most 10000 ms; after that construction continues and the map
						// may appear later from the running thread.
						synonymMapLoaderThread.join(SYNONYMMAP_LOAD_TIMEOUT);
					} catch (InterruptedException ie) {}
				}	
			}
		} catch (IOException exIO) {
			// Any IO failure leaves the analyzer without spell advice; tokenStream then skips the
			// spell filter.
			spellChecker = null;
		} 
		stopWords = StopAnalyzer.ENGLISH_STOP_WORDS_SET; // At English language (maybe we should make it to be dynamic)				
		// Set after the loader thread has started, so a failed load that already called
		// disableSynonymMap is overwritten back to true.
		useSynonymMap = true;	//At first we presume that synonymMap is will be loaded.
		stemToWord = new TreeMap<String, Collection<String>>(new PostStemmerWordComparator());
	}

	/**
	 * @brief Creates a new TokenAdvisorAnalyzer that by default shouldn't inject advices 
	 *        into the query. For injecting you need to set the injectAdvice to true or 
	 *        anytime in the runtime set the injectAdvice property of TokenAdvisor.
	 * @param injectAdvice If true the filter gives advices in the query, otherwise it stores the information to adviceMap.
	 * @param adviceMap Here we store the advices. May be null if injectAdvice is true.
	 * @param useWordStemming If true then using the word stemmer.
	 * @param spellIndexDirectory The path to the spell index.
	 * @param wordListForSpellPath Path to the dictionary used for indexing the spell dictionary.
	 * @param synonymListPath Path to the synonym file for generating the synonyn map.
	 */
	public TokenSpellAdvisorAnalyzer(boolean injectAdvice, boolean useWordStemming, TokenAdviceMap adviceMap,
									Directory spellIndexDirectory, String wordListForSpellPath, 
									String synonymListPath) {
		this(injectAdvice, useWordStemming, adviceMap, spellIndexDirectory, wordListForSpellPath, synonymListPath, true);
	}
	
	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
			TokenStream result = new StandardTokenizer(Indexer.LUCENE_VERSION, reader);
			result = new StandardFilter(Indexer.LUCENE_VERSION, result);
			result = new LowerCaseFilter(Indexer.LUCENE_VERSION, result);
	        // Kept as Object because the wrapping filters below change its concrete type.
	        Object o = new StopFilter(Indexer.LUCENE_VERSION, result, (Set) stopWords, false);

			if (spellChecker != null) {
				// All filters built by this analyzer share the same stemToWord map, so later
				// dictionary loads affect them too.
				o = new TokenSpellAdvisorFilter((TokenStream)o, injectAdvice, languageName, spellChecker, stemToWord);
				if (adviceMap != null) 
					((TokenSpellAdvisorFilter)o).setAdviceMap(adviceMap);
			}
			// The synonym filter wraps the spell filter, so synonyms are produced from the advised
			// tokens.
			if (useSynonymMap && synonymMap != null) {
				o = new SynonymTokenFilter((TokenStream)o, synonymMap, maxInjectSynonymCount);
			}
			return (TokenStream)o;
    }
	
	/**
	 * @brief Loads the specified file to the post stemmer dictionary.
	 * @param dictFile The file path. 
	 * @return The number of words of the input file, 0 if the file doesn't exist.
	 * @throws IOException 
	 */
	public int loadPostStemmerDictionary(String dictFile) throws IOException {
		int wordsCount = 0;
		try {
			// A missing file gives 0; other read errors propagate, and then the reader is not
			// closed.
			BufferedReader fileReader = new BufferedReader(new FileReader(dictFile));
			wordsCount = loadPostStemmerDictionary(fileReader);
			fileReader.close();
		} catch (FileNotFoundException exFNF) {
			// If no file exist then it just leaves.
		}
		return wordsCount;
	}
	
	/**
	 * @brief Reads the post stemmer dictionary from the reader. Each line is tokenized by whitespace 
	 * and must contain exactly two columns: the word and its stem. Other lines are skipped.
	 * @param dictionary The reader of the dictionary.
	 * @return The number of words read from the input.
	 * @throws IOException 
	 */
	public int loadPostStemmerDictionary(BufferedReader dictionary) throws IOException {
		String line = "";
		String stem = "";
		String word = "";
		int wordsCount = 0;

		// ready() stops at the first moment no input is buffered without blocking, which for slow
		// readers may end before the real end of input.
		while (dictionary.ready()) {
			line = dictionary.readLine();
			if (line != null) {
				StringTokenizer tokenizer = new StringTokenizer(line);
				// Lines with one, three or more columns, and blank lines, are skipped and not
				// counted.
				if (tokenizer.countTokens() == 2) {
					word = tokenizer.nextToken();
					stem = tokenizer.nextToken();
					// The same word listed twice under a stem is stored twice.
					if (stemToWord.containsKey(stem)) {
				        Collection<String> words = stemToWord.get(stem);
				        words.add(word);
					} else {
						ArrayList<String> words = new ArrayList<String>(5); // Keep it simple at the beginning (Its almost empty anyway).
						words.add(word);
						stemToWord.put(stem, words);
					}
					wordsCount++;
				}
			}
		}
		return(wordsCount);
	}
	
	/**
	 * @brief How much synonyms inject into the query for one token. The default is 5 tokens.
	 * @param maxInjectSynonymCount Number of synonyms.
	 */
	public void setMaxInjectSynonymCount(int maxInjectSynonymCount) {
		// No bounds are checked; the value is passed as is to each new synonym filter.
		this.maxInjectSynonymCount = maxInjectSynonymCount;
	}

	/**
	 * @brief How much synonyms inject into the query for one token. The default is 5 tokens.
	 * @return The maximum count of the synonyms put into the query for one token.
	 */
	public int getMaxInjectSynonymCount() {
		return maxInjectSynonymCount;
	}

	/**
	 * @brief Disables using the synonymMap. 
	 */
	public void disableSynonymMap() {
		// Affects only streams created after the call.
		useSynonymMap = false;
	}
	
}
