/*
 * Base for string hooks that do not edit text directly but collect MarkupChange entries spanning
 * the parser's current mutator position, which callers read back through getChanges.
 */
package com.oblavel.codebeamer.wiki.hook;

import com.calsanix.jspwiki.StringTransmutator;
import com.calsanix.jspwiki.WikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class AbstractMarkupModifierHook implements StringTransmutator {

	private static final Logger log = Logger.getLogger(AbstractMarkupModifierHook.class);

	/**
	 * MarkupChange does not override equals or hashCode, so every addChange call adds a distinct
	 * entry, and insertion order is not kept.
	 */
	private Set<MarkupChange> changes;

	public AbstractMarkupModifierHook() {
		super();
		changes = new HashSet<>();
	}

	protected int getStartIndex(WikiContext wikiContext) {
		return CodeBeamerWikiMarkupParser.MutatorPosition.get(wikiContext).start;
	}

	protected int getEndIndex(WikiContext wikiContext) {
		return CodeBeamerWikiMarkupParser.MutatorPosition.get(wikiContext).end;
	}
	
	/**
	 * @param wikiContext
	 * @return <code>true</code> if the current mutation is for a CamelCase link.
	 */
	protected boolean isCamelCaseLink(WikiContext wikiContext) {
		Boolean isCamelCaseLink = (Boolean)wikiContext.getVariable("codebeamer.isCamelCaseLink");
		return isCamelCaseLink != null ? isCamelCaseLink.booleanValue() : false;
	}
	
	protected void addChange(WikiContext wikiContext, String changedString) {
		// The span is read from the parser's position for this context at call time, so addChange
		// only makes sense during a mutation.
		MarkupChange change = new MarkupChange(getStartIndex(wikiContext), getEndIndex(wikiContext), changedString);
		log.debug("Change added: " + change);
		changes.add(change);
	}

	public Set<MarkupChange> getChanges() {
		return changes;
	}

}
