/*
 * Declares a Lucene StandardAnalyzer subclass that adds no behaviour of its own.
 */
package com.oblavel.codebeamer.search.handler.types.text;

import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class WikiAnalyzer extends StandardAnalyzer {

}
