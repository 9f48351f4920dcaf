/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.oblavel.codebeamer.search.analysis.spell;

class TokenSpellAdvisorAnalyzerClosure {
}
