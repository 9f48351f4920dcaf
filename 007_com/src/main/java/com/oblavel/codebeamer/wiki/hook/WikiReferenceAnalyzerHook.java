package com.oblavel.codebeamer.wiki.hook;

import java.util.LinkedHashSet;
import java.util.Set;

import com.calsanix.jspwiki.WikiContext;

/**
 * External link hook that collects the absolute URLs of the markup that do not point to a
 * codeBeamer object; the markup itself is left as it is.
 */
public class WikiReferenceAnalyzerHook extends AbstractInterwikiReferencesAwareHook {

	/**
	 * Keeps the order in which references were first seen and drops duplicates.
	 */
	private final Set<String> externalReferences = new LinkedHashSet<>();

	@Override
	public String mutate(WikiContext context, String source) {
		if (source != null && source.matches("(?i)^[a-z][a-z0-9+.-]*://.+") && getInterwikiReferenceKey(context, source) == null) {
			externalReferences.add(source);
		}
		return source;
	}

	public Set<String> getExternalReferences() {
		return externalReferences;
	}
}
