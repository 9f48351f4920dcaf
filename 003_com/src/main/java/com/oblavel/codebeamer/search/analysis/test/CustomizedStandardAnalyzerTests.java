/*
 * Unit tests for CustomizedStandardAnalyzer. The tokenizer test runs each row of the source table
 * through a fresh analyzer and checks both the set of distinct tokens and each token's offsets in
 * the input. Another test checks that short common words such as "for" are dropped. Two further
 * tests measure heap growth and elapsed time, one over generated text and one over every Java file
 * under the working directory, using getUsedMemory before and after.
 */
package com.oblavel.codebeamer.search.analysis.test;

import com.oblavel.codebeamer.search.analysis.CodeBeamerFilter;
import com.oblavel.codebeamer.search.analysis.CodebeamerTextQueryAnalyzer;
import com.oblavel.codebeamer.search.analysis.CustomizedStandardAnalyzer;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Token;

public class CustomizedStandardAnalyzerTests extends TestCase {
	
	/**
	 * Messages are logged under the analyzer's class, not under the test class.
	 */
	private final static Logger logger = Logger.getLogger(CustomizedStandardAnalyzer.class);
	
	/**
	 * Umlaut and sharp-s characters are written as Unicode escapes, so the test data does not
	 * depend on the encoding of the source file.
	 */
	private static final String UE = "\u00fc"; 
	private static final String OE = "\u00f6"; 
	private static final String AE = "\u00e4"; 

	private static final String SS = "\u00df";

	/**
	 * Each row holds the input text first, followed by every term the analyzer must produce for
	 * it, in any order. The expected count is the row length minus one, and terms are compared
	 * lowercased, so an entry such as RemoteApiImpl expects the lowercased token. Rows cover
	 * dotted names, operators, separators, e-mail addresses, wiki markup, umlauts and CJK text.
	 */
	private final static String source[][] = {
		// formatted source (test string) and expected result ...
		new String[] {
			//CamelCaseName
			"com.remoting.RemoteApiImpl",
			"com.remoting.RemoteApiImpl", "com", "remoting","RemoteApiImpl", "com.remoting", "remoting.RemoteApiImpl",
		},
		new String[] {
			//Operators
			"* var>13<var1 * var2 > 17",
			"var", "13", "var1", "var2", "17", "var>13", "var>13<var1", "13<var1",
		},
		new String[] {
			"a!b@c#d$e",
			"a!b", "a!b@c", "a!b@c#d", "a!b@c#d$e", "b@c", "b@c#d", "b@c#d$e", "c#d", "c#d$e", "d$e"
		},
		new String[] {
			//Stop words
			"aaa bbb ccc @.,.",
			"aaa","bbb","ccc",
		},
		new String[] {
			".aaa, .bbb, ....[ccc]...",
			"aaa","bbb", "ccc"
		}, 
		new String[] {
			//Email address
			"j.sample@mailer.example",
			"j.sample@mailer.example", "sample", "mailer", "example", "j.sample", "j.sample@mailer", "sample@mailer", "sample@mailer.example", "mailer.example",
		},
		new String[] {
			"xyz@vendor.example",
			"xyz@vendor.example", "xyz", "xyz@vendor", "vendor.example", "vendor", "example"
		},
		new String[] {
			"The very simple test string",
			"very", "simple", "test", "string"
		},
		new String[] {
			//General alphanumeric
			"my t-online test",
			"my", "online", "t-online", "test"
		},
		new String[] {
			"aaa-bbb-ccc",
			"aaa-bbb-ccc","aaa", "bbb", "ccc", "aaa-bbb", "bbb-ccc"
		},
		new String[] {
			"comment1.description",
			"comment1.description", "comment1", "description"
		},
		new String[] {
			"comment1,description",
			"comment1,description", "comment1", "description"
		},
		new String[] {
			"comment1[description",
			"comment1[description", "comment1", "description"
		},
		new String[] {
			//AlphaNumeric
			"w1,w2.w3-w4-w5",
			"w1,w2.w3-w4-w5", 
			//atomic
			"w1",  "w2",  "w3", "w4", "w5",
			//permutations
			"w1,w2", "w1,w2.w3", "w1,w2.w3-w4", "w2.w3","w2.w3-w4", "w2.w3-w4-w5", "w3-w4", "w3-w4-w5","w4-w5"
		},
		 new String[] {
			//Wiki Tokenizer
			"''italic text''", "italic", "text"
		},
		 new String[] {
			"{{mono wikitext}}", "mono", "wikitext"
		}, 
		new String[] {
			"{{{pre wikitext}}}", "pre", "wikitext"
		}, 
		new String[] {
			"__bold wikitext__", "bold", "wikitext"
		}, 
		new String[] {
			"__wikitext_with_underscore__", "wikitext_with_underscore", "with_underscore", "wikitext", "wikitext_with", "underscore"
		}, 
		new String[] {
			//XML
			"(padding-bottom)", "padding-bottom", "padding", "bottom"
		},  
		new String[] {
			"[{MyApprovalsPlugin}]", "MyApprovalsPlugin"
		},  
		new String[] {
			"[{MyApprovalsPlugin}] [{MySubscriptionsPlugin}]}]", "MyApprovalsPlugin", "MySubscriptionsPlugin"
		},  
		new String[] {
			"[{MyApprovalsPlugin}][{MySubscriptionsPlugin}]}]", 
			"MyApprovalsPlugin{MySubscriptionsPlugin",
			"MyApprovalsPlugin",
			"MySubscriptionsPlugin"
		},  
		new String[] {
			"MyApprovalsPlugin|MySubscriptionsPlugin", "MyApprovalsPlugin|MySubscriptionsPlugin", "MyApprovalsPlugin", "MySubscriptionsPlugin"
		},  
		new String[] {
			"Qualit" + AE  +"ts Ger" + AE + "te Pl" + AE + "ne Liebesgr" + UE + SS + "e Grundgeb" + UE + "hr Kocht" + OE + "pfe",
			"Qualit" + AE  +"ts",
			"Ger" + AE + "te", 
			"Pl" + AE + "ne",
			"Liebesgr" + UE + SS + "e",
			"Grundgeb" + UE + "hr",
			"Kocht" + OE + "pfe",
		},
		new String[] {
			"Qualit" + AE  +"ts:Ger" + AE + "te-Pl" + AE + "ne", 
			"Qualit" + AE  +"ts:Ger" + AE + "te-Pl" + AE + "ne", 
			//atomic
			"Qualit" + AE  +"ts",
			"Ger" + AE + "te", 
			"Pl" + AE + "ne",
			//permutations
			   "Qualit" + AE  +"ts:Ger" + AE + "te","Ger" + AE + "te-Pl" + AE + "ne",
		},
		new String[] {
			//Chinese tokens
			"\u4e8c\u5cb8\u8cc7 \u8a0a\u8853\u8a9e \u5c0d\u7167\u8868",
			"\u4e8c\u5cb8\u8cc7", "\u8a0a\u8853\u8a9e", "\u5c0d\u7167\u8868",
		},
		new String[] {
			 "\u4e8c\u5cb8\u8cc7;\u8a0a\u8853\u8a9e\u3002\u5c0d\u7167\u8868",
			 "\u4e8c\u5cb8\u8cc7;\u8a0a\u8853\u8a9e\u3002\u5c0d\u7167\u8868",
			 "\u4e8c\u5cb8\u8cc7", "\u8a0a\u8853\u8a9e", "\u5c0d\u7167\u8868", "\u4e8c\u5cb8\u8cc7;\u8a0a\u8853\u8a9e", "\u8a0a\u8853\u8a9e\u3002\u5c0d\u7167\u8868",
		},
		new String[] {
			//Symbols
			"1 #2 12",
			"1", "2", "12"
		}
		
	};

	
	private void logStringAsHex(String string) {
	}


	public void testTokenizer() throws Exception {
		for (int i=0; i < source.length; i++ ) {
			String test = source[i][0];
			logStringAsHex(test);
			// The set removes tokens that are equal under Token.equals before counting, so the
			// analyzer must yield exactly the expected number of distinct tokens.
			Set<Token> result = new HashSet<Token>();
			CodebeamerTextQueryAnalyzer analyzer = new CustomizedStandardAnalyzer();
			result.addAll(analyzer.analyzeToTokens(test));
			assertEquals("String["+i+"] <"+ test + "> " + result.toString(), source[i].length - 1, result.size());

			// After the size assertion the loop bound equals the expected term count, so every
			// expected term is looked up.
			for (int j=0; j < result.size(); j++ ) {
				final String term = source[i][j+1].toLowerCase();
				
				// Make sure the returned token is exists, no matter whether we generated additional tokens on the left or on the right
				boolean exists = CollectionUtils.exists(result, new Predicate() {
					@Override
					public boolean evaluate(Object element) {
						Token resToken = (Token) element;
						return getTermText(resToken).equals(term);
					}
				});
				
				assertTrue("Term not found: <"+ term +"> in result: " + result, exists);
			}
			
			// Make sure the character positions are correctly calculated
			final String searchPhrase = test.toLowerCase();
			for (Token tok : result) {
				int start = searchPhrase.indexOf(getTermText(tok));
				int end = start + getTermText(tok).length();
				
				assertEquals("[" + getTermText(tok) + "] wrong start position.", start, tok.startOffset());
				assertEquals("[" + getTermText(tok) + "] wrong end position.", end, tok.endOffset());
			}

		}
	}



	/**
	 * All term comparisons and offset checks read token text through this one helper.
	 */
	private static String getTermText(Token tok) {
		return CodeBeamerFilter.getTermText(tok);
	}

	/**
	 * The input has five words, but only three tokens may come back; "for" must be among the
	 * dropped words while the umlaut word survives unchanged.
	 */
	public void testWordDroppings() throws Exception {
		
		CodebeamerTextQueryAnalyzer analyzer = new CustomizedStandardAnalyzer();
		
		String textToAnalyze = "java for file in m" + UE + "nchen"; 
		
		List<String> tokens = analyzer.analyzeToList(textToAnalyze);
		
		assertEquals(tokens.toString(), 3,tokens.size());
		
		int idx = tokens.indexOf("m" + UE + "nchen");
		
		final String munich = tokens.get(idx);
		assertEquals("m" + UE + "nchen", munich);
		assertEquals(-1, tokens.indexOf("for"));

	}
	
	/**
	 * Each of the 200 rounds appends a randomly chosen source input plus "." and the random
	 * number, then analyzes the whole accumulated text again, so later rounds process ever longer
	 * input. The index (int)(random*source.length) stays within 0 to length minus 1 because
	 * Math.random is below 1.
	 */
	public void testMemoryGrowth () throws IOException {
		long beginTime = System.currentTimeMillis();
		long startMemory = getUsedMemory();
		CustomizedStandardAnalyzer analyzer = new CustomizedStandardAnalyzer();
		String randomtext="";
		for(int i=0;i<200;i++){
			double random = Math.random();
			String addtext = source[(int)(random*source.length)][0];
			addtext = addtext + "." + random;
			randomtext = randomtext + addtext;
			analyzer.analyzeToTokens(randomtext);
		}
		
		long endTime = System.currentTimeMillis();
		
        logger.warn("Stopwatch: " + NumberFormat.getInstance().format(endTime - beginTime) + " ms.");
		// The difference of two gc-settled readings is divided by 1024, so the bound of 500 means
		// under 500 KB of growth.
		long usedMemory = (getUsedMemory()-startMemory)/1024;
		logger.warn("Memory used: " + usedMemory + "k");
		logger.warn("randomtext size: "+ randomtext.length());
		assertTrue("Too much memory is used: " + usedMemory + "k", usedMemory < 500);
	}
	
	/**
	 * Analyzes every .java file found below the working directory, so the outcome depends on where
	 * the test is started; it fails when 1,048,576 bytes of source or fewer were read.
	 */
	public void testMemoryGrowthJavaFiles () throws IOException {
		long beginTime = System.currentTimeMillis();
		
		List<File> javafiles = new ArrayList<File>();
		
		loadJavaFiles(new File("."), javafiles);
		
		assertFalse(javafiles.isEmpty());
		logger.warn("number of java files: "+ javafiles.size());
		long totalsize=0L;
		CustomizedStandardAnalyzer analyzer = new CustomizedStandardAnalyzer();

		// The baseline is taken after the file list and the analyzer exist, so only growth during
		// analysis is measured.
		long startMemory = getUsedMemory();

        long timeout = 100L;
		for (File javaFile : javafiles){
			totalsize+=javaFile.length();
			String javaFileContent = new String(Common.readFileToByteArray(javaFile));
			logger.debug("analyzing file: "+ javaFile);
			analyzer.analyzeToTokens(javaFileContent);

            // Elapsed time counts from before the directory scan; past 100,000 ms, the 100 seconds
            // named in the message, the test fails.
            long elapsed = System.currentTimeMillis() - beginTime;

            // Avoid endless cycle
            if (elapsed > 100000L) {
                fail(String.format("This test should finish in less than %s seconds!", timeout));
            }
        }
		
		// The file list is emptied before the final reading, so its entries are not counted as
		// retained memory.
		javafiles.clear();
		
		long usedMemory = (getUsedMemory()-startMemory)/1024;
		logger.warn("Memory used:" + usedMemory + "k");
		logger.warn("Total size of java files:" + totalsize/1024 + "k");

		long endTime = System.currentTimeMillis();

        logger.warn("StopWatch Java files: " + NumberFormat.getInstance().format(endTime - beginTime) + " ms.");
        
		int mb=1048576;
		assertTrue(totalsize>mb); // make sure we checked about 1mb java source
		// usedMemory is in KB while mb is a byte count, so this bound works out to 2,097,152 KB.
		assertTrue("Too much memory is used: " + usedMemory + "kb", usedMemory < 2 * mb);
	}

	/**
	 * Walks the directory tree depth first and adds each non-directory file whose name ends in
	 * .java.
	 */
	protected void loadJavaFiles(File dir, List<File> javaFiles) throws IOException {
		
		File[] files = dir.listFiles();
		
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				loadJavaFiles(file, javaFiles);				
			} else if (file.getName().endsWith(".java")) {
				javaFiles.add(file);
			}
		}
		
	}
	
	/**
	 * Runs the garbage collector twice with a 300 ms pause between the runs, then reports total
	 * minus free heap in bytes; an interrupted sleep is ignored.
	 */
	private long getUsedMemory() {
		Runtime rt = Runtime.getRuntime();
		rt.gc();
		try {
			Thread.sleep(300);
		} catch (InterruptedException ignored) {
		}
		rt.gc();
		return rt.totalMemory()-rt.freeMemory();
	}
	

}
