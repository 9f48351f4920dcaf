package com.calsanix.jspwiki.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import com.calsanix.jspwiki.StringTransmutator;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiEngine;

/**
 * Base of the wiki markup parsers: the input, the context and the hooks called on links,
 * plugin calls and headings.
 */
public abstract class MarkupParser {

	/** How many characters the parser may push back into its input. */
	protected static final int PUSHBACK_BUFFER_SIZE = 10 * 1024;

	/** The characters allowed in a link besides letters and digits. */
	public static final String PUNCTUATION_CHARS_ALLOWED = " ()&+,-=._$";

	protected PushbackReader m_in;
	protected WikiContext m_context;
	protected WikiEngine m_engine;

	protected final List<StringTransmutator> m_localLinkMutatorChain = new ArrayList<StringTransmutator>();
	protected final List<StringTransmutator> m_externalLinkMutatorChain = new ArrayList<StringTransmutator>();
	protected final List<StringTransmutator> m_attachmentLinkMutatorChain = new ArrayList<StringTransmutator>();
	/**
	 * The element type is Object because plugin hooks come in more than one kind.
	 */
	protected final List<Object> m_pluginMutatorChain = new ArrayList<Object>();
	protected final List<HeadingListener> m_headingListenerChain = new ArrayList<HeadingListener>();

	protected MarkupParser(WikiContext context, Reader in) {
		m_context = context;
		// With no context there is no engine either, so m_engine stays null.
		m_engine = context != null ? context.getEngine() : null;
		setInputReader(in);
	}

	/**
	 * Replaces the input; a null reader keeps the current one.
	 *
	 * @return the previous input
	 */
	public Reader setInputReader(Reader in) {
		// The returned reader is the pushback wrapper built here, not the reader passed in before.
		Reader old = m_in;
		if (in != null) {
			// The pushback buffer lets the parser unread up to 10240 characters of lookahead.
			m_in = new PushbackReader(new BufferedReader(in), PUSHBACK_BUFFER_SIZE);
		}
		return old;
	}

	/** Adds a hook called with (and returning) each link to a wiki page. */
	public void addLocalLinkHook(StringTransmutator mutator) {
		m_localLinkMutatorChain.add(mutator);
	}

	/** Adds a hook called with (and returning) each external and interwiki link. */
	public void addExternalLinkHook(StringTransmutator mutator) {
		m_externalLinkMutatorChain.add(mutator);
	}

	/** Adds a hook called with (and returning) each attachment and image link. */
	public void addAttachmentLinkHook(StringTransmutator mutator) {
		m_attachmentLinkMutatorChain.add(mutator);
	}

	/**
	 * Adds a hook called with each plugin call: an ObjectTransmutator gets the
	 * {@link PluginContent}, a StringTransmutator the plugin markup.
	 */
	public void addPluginMutator(Object mutator) {
		m_pluginMutatorChain.add(mutator);
	}

	public void addHeadingListener(HeadingListener listener) {
		m_headingListenerChain.add(listener);
	}

	protected void callHeadingListenerChain(Heading hd) {
		for (HeadingListener listener : m_headingListenerChain) {
			// Listeners run in the order they were added, and all get the parser's context.
			listener.headingAdded(m_context, hd);
		}
	}

	public abstract WikiDocument parse() throws IOException;

	/**
	 * Cleans a link: trims it, keeps letters, digits and {@link #PUNCTUATION_CHARS_ALLOWED},
	 * and collapses runs of spaces into one.
	 */
	public static String cleanLink(String link) {
		if (link == null) {
			return null;
		}
		StringBuilder clean = new StringBuilder(link.length());
		boolean space = false;
		for (char ch : link.trim().toCharArray()) {
			if (Character.isWhitespace(ch)) {
				space = true;
			} else if (Character.isLetterOrDigit(ch) || PUNCTUATION_CHARS_ALLOWED.indexOf(ch) != -1) {
				// A space is written only before a kept character and after one already kept.
				// Leading and trailing spaces vanish, and dropped characters never leave two
				// spaces, so "  Main  ! Page " becomes "Main Page".
				if (space && clean.length() > 0) {
					clean.append(' ');
				}
				space = false;
				clean.append(ch);
			}
		}
		// Input made only of whitespace or disallowed characters yields an empty string, not null.
		return clean.toString();
	}
}
