/*
 * Wraps one StandardAnalyzer, created on first request and shared by every instance and field, and
 * passes its components through unchanged.
 */
package com.oblavel.codebeamer.search.analysis;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Wraps a shared StandardAnalyzer.
 */
public final class DefaultStandardAnalyzer extends AnalyzerWrapper {

    protected DefaultStandardAnalyzer() {
        // GLOBAL_REUSE_STRATEGY reuses one set of components regardless of field name.
        super(GLOBAL_REUSE_STRATEGY);
    }

    private static Analyzer standardAnalyzer = null;

    @Override
    protected Analyzer getWrappedAnalyzer(String fieldName) {
        if (standardAnalyzer == null) {
            standardAnalyzer = new StandardAnalyzer();
        }
        return standardAnalyzer;
    }

    @Override
    protected TokenStreamComponents wrapComponents(String fieldName, TokenStreamComponents components) {
        // Returning the components untouched makes the output identical to the wrapped analyzer's.
        return components;
    }
}
