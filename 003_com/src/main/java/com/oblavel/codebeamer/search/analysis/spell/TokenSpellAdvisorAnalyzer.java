package com.oblavel.codebeamer.search.analysis.spell;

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
import org.apache.lucene.index.memory.SynonymMap;
import org.apache.lucene.index.memory.SynonymTokenFilter;
import org.apache.lucene.search.spell.PlainTextDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.Directory;

/**
 * An analyzer that generates advices for correcting a spelling error through a TokenSpellAdvisorFilter
 * and/or generates a Boolean OR query ready for injecting with synonyms. The input string to these
 * analyzers may be a Lucene query which itself will be transformed into a more complex query.
 */
public class TokenSpellAdvisorAnalyzer extends CodebeamerTextQueryAnalyzer {

	/**
	 * Plain lexicographic order; stem keys sort exactly as String natural ordering would.
	 */
	private class PostStemmerWordComparator implements Comparator<String> {
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}
	}
	
	/**
	 * Comma-separated short words handed to TokenSpellAdvisorAdapter; StandardTokenizer-split
	 * queries such as "openin" rely on "in" being accepted.
	 */
	protected String defaultShortWordList = "in,on,mr,dr,ok,me,pi,to,up,so,us,or"; // default word lists like one- or two-character-words
	protected String languageName;
	protected Set<?> stopWords;
	protected SpellChecker spellChecker;
	protected boolean injectAdvice;
	protected TokenAdviceMap adviceMap;
	/**
	 * Static, so one loaded map is shared by every instance, and a later constructor call replaces
	 * it for all of them.
	 */
	protected static SynonymMap synonymMap;
	private int maxInjectSynonymCount = 5;
	private boolean useSynonymMap;
	/**
	 * Milliseconds to wait for the synonym loader thread when the caller asks for a blocking load.
	 */
	private final int SYNONYMMAP_LOAD_TIMEOUT = 10000;
	
	/* 
	 * Word "stemming" does not normally generate stems given the following input or source words:
	 * 	  1. real word: using good dictionaries
	 *    2. pre-stem: if no good dictionaries are available, preprocess words to produce non-word stems
	 *    3. post-stem: no preprocessing but post-process stems, e.g. use thesaurus 
	 */
	private TreeMap<String, Collection<String>> stemToWord;
	
	
	/**
	 * The SpellAdvisorAnalyzer is a special analyzer that 
	 * 1. adds a spell advice according to the given spelling checker
	 * 2. constructs a Boolean OR query with synonyms according to the given SynonymMap
	 * 3. creates from a matching word a list of related words (if post-stem dictionary was loaded)
	 * 
   	 * @param injectAdvice true, if the query string on the output should be enriched by the spell advice
   	 * @param languageName the default language name for stemmer
     * @param stopWords a Set of Strings with stopwords
	 */
	public TokenSpellAdvisorAnalyzer(boolean injectAdvice, TokenAdviceMap adviceMap, String languageName, 
			                         Set<?> stopWords, SpellChecker spellChecker, SynonymMap newSynonymMap, SnowballFilter wordStemmer) {
		
		this.injectAdvice            = injectAdvice;
		this.adviceMap               = adviceMap;
		this.languageName            = languageName;
		this.spellChecker            = spellChecker;
		this.stopWords               = stopWords;
		// This assignment replaces the shared map for all instances, including with null.
		TokenSpellAdvisorAnalyzer.synonymMap = newSynonymMap;
		this.useSynonymMap           = true;
		
		this.stemToWord = new TreeMap<String, Collection<String>>(new PostStemmerWordComparator());
	}
	
	/**
	 * The SpellAdvisorAnalyzer is a special analyzer that 
	 * 1. adds a spell advice according to the given spelling checker
	 * 2. constructs a Boolean OR query with synonyms according to the given SynonymMap
	 * 3. creates from a matching word a list of related words (if post-stem dictionary was loaded)
	 *
	 * The word list for spell dictionary is mandatory parameter. Otherwise a runtime exception
	 * occurs, if the dictionary does not exist or always generates an empty list of matches.
	 * 
   	 * @param injectAdvice true, if the query string on the output should be enriched by the spell advice
   	 * @param useWordStemming true, if a word stemmer should be used
   	 * @param adviceMap a map of spell advises for the input words
   	 * @param spellIndexDirectory the directory of spell dictionary
   	 * @param wordListForSpellPath the logical word list for spell dictionary
   	 * @param synonymListPath the path to "solr" formatted synlist file
	 */
	public TokenSpellAdvisorAnalyzer(boolean injectAdvice, boolean useWordStemming, TokenAdviceMap adviceMap, 
			                         Directory spellIndexDirectory, String wordListForSpellPath, String synonymListPath) {
		this(injectAdvice, useWordStemming, adviceMap, spellIndexDirectory, wordListForSpellPath, synonymListPath, true);
	}

	/**
	 * The SpellAdvisorAnalyzer is a special analyzer that 
	 * 1. adds a spell advice according to the given spelling checker
	 * 2. constructs a Boolean OR query with synonyms according to the given SynonymMap
	 * 3. creates from a matching word a list of related words (if post-stem dictionary was loaded)
	 *
	 * The word list for spell dictionary is mandatory parameter. Otherwise a runtime exception
	 * occurs, if the dictionary does not exist or always generates an empty list of matches.
	 * 
   	 * @param injectAdvice true, if the query string on the output should be enriched by the spell advice
   	 * @param useWordStemming true, if a word stemmer should be used
   	 * @param adviceMap a map of spell advises for the input words
   	 * @param spellIndexDirectory the directory of spell dictionary
   	 * @param wordListForSpellPath the logical word list for spell dictionary
   	 * @param synonymListPath the path to "solr" formatted synlist file
   	 * @param waitSynonymLoader true, if the loading of synonymMap is synchron 
	 */
	public TokenSpellAdvisorAnalyzer(boolean injectAdvice, boolean useWordStemming, TokenAdviceMap adviceMap, 
							         Directory spellIndexDirectory, String wordListForSpellPath, String synonymListPath, boolean waitSynonymLoader) {
		
		this.injectAdvice            = injectAdvice;
		this.adviceMap               = adviceMap;
		// Only English stemming is chosen here; an empty language name means no stemmer.
		if (useWordStemming) {
			this.languageName        = "English";
		} else {
			this.languageName        = "";
		}
		try {
			// The file list is read before the adapter is created, so an index that was empty
			// beforehand is filled from the word list.
			String[] indexFiles = spellIndexDirectory.list();
			this.spellChecker            = new TokenSpellAdvisorAdapter(spellIndexDirectory, defaultShortWordList);
			// A null list skips indexing; only an existing but empty directory triggers the
			// dictionary build.
			if ((indexFiles != null) && (indexFiles.length == 0)) {
				this.spellChecker.indexDictionary(new PlainTextDictionary(new File(wordListForSpellPath)));
			}
			// The map is loaded once per process; later instances reuse it and start no thread.
			if (synonymMap == null) {
				Thread synonymMapLoaderThread = new Thread( new SynonymMapLoader(synonymListPath, this) );
				synonymMapLoaderThread.start();			
				if (waitSynonymLoader) {
					try {
						// If loading takes longer than the timeout, construction continues and
						// tokenStream uses no synonyms until the map appears.
						synonymMapLoaderThread.join(SYNONYMMAP_LOAD_TIMEOUT);
					} catch (InterruptedException ie) {
					}
				}
			}
		} catch (IOException exIO) {
			// On an I/O failure the spell step is left out of every token stream, since
			// tokenStream checks for null.
			spellChecker = null;
		}
				
		this.stopWords = StopFilter.makeStopSet(StopAnalyzer.ENGLISH_STOP_WORDS);
		this.useSynonymMap           = true;	
		this.stemToWord = new TreeMap<String, Collection<String>>(new PostStemmerWordComparator());
	}
		
	private class SynonymMapLoader implements Runnable {

		private String synonymMapPath;
		private TokenSpellAdvisorAnalyzer advisorAnalyzer;
		
		public SynonymMapLoader(String synonymMapPath, TokenSpellAdvisorAnalyzer advisorAnalyzer) {
			this.synonymMapPath = synonymMapPath;
			this.advisorAnalyzer    = advisorAnalyzer;
		}
		
		public synchronized void run() {
			try {
				TokenSpellAdvisorAnalyzer.synonymMap = new SynonymMap(new FileInputStream(synonymMapPath));
			} catch (FileNotFoundException e) {
				// A missing or unreadable synonym file turns synonyms off for this analyzer only;
				// the shared map stays null.
				advisorAnalyzer.disableSynonymMap();;
			} catch (IOException e) {
				advisorAnalyzer.disableSynonymMap();
			}
		}
	}
         	
    /**
     * 	1. StandardTokenizer
     * 	2. StandardFilter
     *  3. LowerCaseFilter
     *  4. StopFilter
     *  5. TokenSpellAdvisorFilter
     *  6. SynonymTokenFilter
     */    
    @Override
    @SuppressWarnings("deprecation")
	public TokenStream tokenStream(String fieldName, Reader reader) {

        // Order matters: terms are lower-cased and stop words removed before spell advice, and
        // synonyms are injected last, on the advised terms.
        TokenStream result = new StandardTokenizer(reader);
        result = new StandardFilter(result);
        result = new LowerCaseFilter(result);       
        result = new StopFilter(result, (Set<?>) stopWords);
        if (spellChecker != null) {
        	result = new TokenSpellAdvisorFilter(result, injectAdvice, languageName, this.spellChecker, stemToWord);       
        	// The advice map is attached to each new filter so advice from every parsed query
        	// accumulates in the same map until the caller clears it.
        	if (adviceMap != null) {
        		((TokenSpellAdvisorFilter) result).setAdviceMap(adviceMap);
        	}
        }
        if (this.useSynonymMap && (synonymMap != null)) {
        	// At most maxInjectSynonymCount synonyms are added per token.
        	result = new SynonymTokenFilter(result, synonymMap, this.maxInjectSynonymCount);
        }
        return result;
    }

    /**
     * Load post-stemmer dictionary file.
     * If the file not exists, post-stemmer is deactivated silently.
     *  
     * @param dictFile - The post-stemmer file name
     * @return the number of loaded lines
     * @throws IOException
     */
    public int loadPostStemmerDictionary(String dictFile) throws IOException {
    	
    	int wordsCount = 0;
    	
    	try {    	
			// Uses the platform default charset.
			BufferedReader fileReader = new BufferedReader(new FileReader(dictFile));
			wordsCount = loadPostStemmerDictionary(fileReader);
			// Not reached if loading throws, so the reader is then left open.
			fileReader.close();
			
    	} catch (FileNotFoundException exFNF) {      		
    		// no operation
    	} catch (IOException exIO) {
    		throw exIO;
    	}
    	return wordsCount;
    }
        
    /**
     * Load post-stemmer dictionary from reader.
     * 
     * @param dictionary - The post-stemmer reader
     * @return the number of loaded lines
     * @throws IOException
     */
    public int loadPostStemmerDictionary(BufferedReader dictionary) throws IOException{
    	
    	String line = "";
    	String stem = "";
    	String word = "";
    	
    	int wordsCount = 0;
    	
    	try {
    		// ready() stops at the first moment no input is buffered, which may be before end of
    		// file for some readers.
    		while (dictionary.ready()) {
    			line = dictionary.readLine();
    			if (line != null) {
    				StringTokenizer tokenizer = new StringTokenizer(line);
    				// Lines must be exactly "word stem"; lines with fewer or more
    				// whitespace-separated tokens are skipped and not counted.
    				if (tokenizer.countTokens() == 2) {
    					word = tokenizer.nextToken();
    					stem = tokenizer.nextToken();
    					// Several words may share a stem, e.g. "stories stori" and "story stori"
    					// both go into the list for "stori"; duplicates are kept.
    					if (this.stemToWord.containsKey(stem)) {
    						Collection<String> words = this.stemToWord.get(stem);
    						words.add(word);	
    					} else {
    						final int CAPACITY = 5;
    						Collection<String> words = new ArrayList<String>(CAPACITY);
    						words.add(word);    						
    						this.stemToWord.put(stem,  words);
    					}
    					// Counts accepted lines, not distinct stems.
    					wordsCount++;
    				}
    			}
    		}      		
    	} catch (IOException exIO) {
    		throw exIO;
    	}
    	return wordsCount;
    }
    
    /**
     * @param maxInjectSynonymCount The maximum count of synonyms
     */
    public void setMaxInjectSynonymCount(int maxInjectSynonymCount) {
    	this.maxInjectSynonymCount = maxInjectSynonymCount;
    }
    
    /**  
     * @return The maximum count of synonyms
     */
    public int getMaxInjectSynonymCount() {
    	return this.maxInjectSynonymCount;
    }
    
    public void disableSynonymMap() {
    	this.useSynonymMap = false;
    }
}
