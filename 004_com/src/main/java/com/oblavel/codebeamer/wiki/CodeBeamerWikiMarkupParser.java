package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.calsanix.jspwiki.parser.WikiDocument;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.jspwiki.PositionsHolder;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.wiki.refs.ImageReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringEscapeUtils;
import org.jdom.Element;

/**
 * JSPWiki parser that records reader positions for mutators, collects reference elements during
 * parsing and renders them only after the whole document has been parsed, so their entities can be
 * resolved in one batch.
 */
public class CodeBeamerWikiMarkupParser extends JSPWikiMarkupParser {

	public static final String CB_STARTINDEX = "codebeamer.startIndex";

	public static final String CB_ENDINDEX = "codebeamer.endIndex";

	public static final String CB_ISCAMELCASELINK = "codebeamer.isCamelCaseLink";

	private List<ReferenceElement< ? >> references;

	private boolean resolveReferences = true;

	private static Map<String, String> styles = new HashMap<String, String>();
	private EmoticonsResolver emoticons = new EmoticonsResolver();

	/**
	 * Per-thread stack of the parsers currently running, so that nested parsing returns the
	 * innermost one. Because it is inheritable, threads started during parsing begin from the
	 * parent's stack.
	 */
	private static ThreadLocal<Stack<CodeBeamerWikiMarkupParser>> currentWikiMarkupParserHolder;

	static {
		readStyles();

		currentWikiMarkupParserHolder = new InheritableThreadLocal<Stack<CodeBeamerWikiMarkupParser>>() {
			@Override
			protected Stack<CodeBeamerWikiMarkupParser> initialValue() {
				return new Stack<CodeBeamerWikiMarkupParser>();
			}
		};
	}

	/**
	 * Returns the {@link CodeBeamerWikiMarkupParser}, instatiated in current thread.
	 * @return the Wiki parser or <code>null</code>
	 */
	public static CodeBeamerWikiMarkupParser getCurrentWikiMarkupParser() {
		Stack<CodeBeamerWikiMarkupParser> parsers = currentWikiMarkupParserHolder.get();
		if (parsers.isEmpty()) {
			return null;
		}

		return parsers.peek();
	}

	/**
	 * Wiki markup parser of codebeamer.
	 *
	 * @param context the wiki context
	 * @param in the reader
	 */
	public CodeBeamerWikiMarkupParser(WikiContext context, Reader in) {
		super(context, in);

		// Resolving stays on unless the variable is exactly Boolean.FALSE, so a missing value or a
		// string "false" leaves it enabled.
		this.resolveReferences = !Boolean.FALSE.equals(context.getVariable("resolveReferences"));

		// the page itself may also switch off the reference resolving
		if (resolveReferences && context.getPage() != null) {
			Object resolveFalse = context.getPage().getAttribute("resolveReferences");
			resolveReferences = !Boolean.FALSE.equals(resolveFalse);
		}
	}

	/**
	 * Counts the characters consumed from the underlying reader, so callMutatorChain can turn text
	 * back into source offsets. Unread and skip must adjust the count too, or every later position
	 * would drift.
	 */
	class PushBackReaderWithPosition extends PushbackReader {
	    private int readerPos = 0;

	    public PushBackReaderWithPosition(Reader in, int size) {
			super(in, size);
		}

		public int getReaderPos() {
			return readerPos;
		}

		@Override
		public int read() throws IOException {
			int result = super.read();
			if (result != -1) {
				readerPos++;
			}

			return result;
		};

		@Override
		public int read(char cbuf[], int off, int len) throws IOException {
			int numRead = super.read(cbuf, off, len);
			if (numRead >= 0) {
				readerPos += numRead;
			}

			return numRead;
		}

		@Override
		public void unread(char cbuf[], int off, int len) throws IOException {
			super.unread(cbuf, off, len);
			// Reduces by the full len because PushbackReader either pushes back all characters or
			// throws.
			readerPos -= len;
		}

		@Override
		public void unread(int c) throws IOException {
			super.unread(c);
			readerPos--;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = super.skip(n);
			readerPos += skipped;

			return skipped;
		}
	}

	public Reader setInputReader(Reader in) {
		Reader old = this.m_in;
		if (in != null) {
			// The position-tracking wrapper is required: getRelativePosition casts m_in to it. The
			// 10240-character pushback buffer limits how far the base parser can back up.
			this.m_in = new PushBackReaderWithPosition(new BufferedReader(in), 10240);
		}

		return old;
	}

	/**
	 * <p>
	 * Create a clean parser that can be used to convert another Wiki markup to
	 * HTML. The new parser gets a new context built from the request, project, owner and user
	 * of the current context.
	 * </p>
	 *
	 * @return a clean {@link JSPWikiMarkupParser} implementation
	 */
	protected JSPWikiMarkupParser createCleanTranslator() {
	    CodeBeamerWikiContext myContext = (CodeBeamerWikiContext) m_context;
	    CodeBeamerWikiContext dummyContext = new CodeBeamerWikiContext(myContext.getHttpRequest(), myContext.getProject(), myContext.getOwner(), myContext.getUser());
	    // A null reader is passed here; the caller is expected to supply the input through
	    // setInputReader before parsing.
	    CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(dummyContext, null);

		return parser;
	}

	public boolean isResolveReferences() {
		return resolveReferences;
	}

	public void setResolveReferences(boolean resolveReferences) {
		this.resolveReferences = resolveReferences;
	}

	@Override
	public WikiDocument parse() throws IOException {
		// initialize the parser, that is used by this thread
		currentWikiMarkupParserHolder.get().push(this);

		try {
			// Cleared so that references from an earlier parse on this instance are not rendered
			// again.
			references = null;

			// enter the parsing mode
			if (m_context instanceof CodeBeamerWikiContext) {
				((CodeBeamerWikiContext)m_context).onBeforeParsing(this);
			}

				// References are filled by createLink while super.parse runs, so resolving has to
				// come after it.
				WikiDocument result = super.parse();
			if (resolveReferences && references != null && !references.isEmpty()) {
				CodeBeamerWikiContext context = (CodeBeamerWikiContext)m_context;

				// Version reference resolving
				Directory directory = ProviderUtils.getPageContext();
					Baseline baseline = null;
				if (directory instanceof Baseline) {
					baseline = (Baseline) directory;
					// Version numbers must be assigned before resolveHolderRefs, because resolving
					// uses the version.
					redirectVersionReferences(baseline);
				}
				// Resolves all collected references in one call instead of one lookup per link.
				EntityResolver.getInstance().resolveHolderRefs(context.getUser(), references);

				// take over the useOutlinkImage setting of the page
				if (context.getPage() != null) {
					Object showLinkImages = context.getPage().getAttribute("codebeamer.useOutlinkImage");
					if (showLinkImages != null) {
						context.setVariable("codebeamer.useOutlinkImage", Boolean.valueOf(showLinkImages.toString()));
					}
				}

				// Elements are rendered after the original JSP wiki parsing
				for (ReferenceElement< ? > element : references) {
					if (baseline!=null)
						redirectVersionReference(baseline, element.getReference());
					element.render(context);
				}
			}

			// exiting of the the parsing mode
			if (m_context instanceof CodeBeamerWikiContext) {
				((CodeBeamerWikiContext)m_context).onParsingFinished(this);
			}

			return result;
		} finally {
			Stack<CodeBeamerWikiMarkupParser> stack = currentWikiMarkupParserHolder.get();
			stack.pop();

			if (stack.isEmpty()) {
				// Removing the empty stack keeps a pooled thread from holding a stale value.
				currentWikiMarkupParserHolder.remove();
			}
		}
	}

	public Collection< ? extends ReferenceElement< ? >> getReferences() {
		return references;
	}

	protected void redirectVersionReferences(Baseline baseline) {
		for (ReferenceElement< ? > element : references) {
			redirectVersionReference(baseline, element.getReference());
		}
	}

	/**
	 * An unversioned artifact or tracker item reference that exists in the baseline is pinned to
	 * the baseline root version. References that already carry a version are left unchanged.
	 */
	protected void redirectVersionReference(Baseline baseline, ReferenceDto< ? > reference) {
		// unversioned references to entities in the baseline get the baseline root as version
		if (reference instanceof VersionReferenceDto<?>) {
			VersionReferenceDto< ? > vref = (VersionReferenceDto< ? >)reference;
			if (vref.getVersion()==null) {
				if (EntityCache.ARTIFACT_TYPE.equals(reference.getTypeId())) {
					Directory.Node item = baseline.getNode(vref.getId());
					if (item!=null)
						vref.setVersion(baseline.getRoot().getId());
				}
				else
					if (EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTypeId()) && baseline.getItemRevision(vref.getId())!=null)
						vref.setVersion(baseline.getRoot().getId());
			}
		}
	}

	@Override
	protected Element makeCamelCaseLink(String wikiname) {
		// The flag is set only while the base class builds the link, so code reached from that
		// call can tell a CamelCase link from other links.
		m_context.setVariable(CB_ISCAMELCASELINK, Boolean.TRUE);
		Element element = super.makeCamelCaseLink(wikiname);
		m_context.setVariable(CB_ISCAMELCASELINK, Boolean.FALSE);
		return element;
	}

	/**
	 * Override so that the position of the text in the reader is stored in the context.
	 *
	 * @see JSPWikiMarkupParser#callMutatorChain(Collection, String)
	 */
	@Override
	protected String callMutatorChain(Collection list, String text) {
		int readerPos = getRelativePosition();

		// Derives the source span of text from the current reader position. The text is unescaped
		// first so its length matches the raw markup. For example, at position 20 with text
		// "a&amp;b" (unescaped length 3), start is 20-3-1=16 and end is 19.
		int start = readerPos - StringEscapeUtils.unescapeHtml(text).length() - 1;
		int end = readerPos - 1;

		m_context.setVariable(CB_STARTINDEX, new Integer(start));
		m_context.setVariable(CB_ENDINDEX, new Integer(end));

		return super.callMutatorChain(list, text);
	}

	/**
	 * @return position of the reader in this node.
	 */
	public int getRelativePosition() {
		// Returns 0 before any input reader has been set.
		if (m_in == null) {
			return 0;
		}

		int positionInCurrentDocument = ((PushBackReaderWithPosition)m_in).getReaderPos();
		return positionInCurrentDocument;
	}

	/**
	 * @return the total position of the reader in the original document
	 */
	protected int getAbsolutePosition() {
		PositionsHolder positions = PositionsHolder.get(m_context);
		// Adds the offset of this node within the enclosing document to the position in the
		// current reader.
		int absolutePosition = positions.getRelativePosition() + getRelativePosition();
		return absolutePosition;
	}

	/**
	 * @see com.calsanix.jspwiki.parser.JSPWikiMarkupParser
	 *
	 */
	@Override
	protected Element createLink(int type, String interwikiLinkType, String link, String text, String section) {
		Element element = null;

		// 7: interwiki link, 1000: image reference
		if (type == 7) {
			element = InterwikiLinkParser.parse((CodeBeamerWikiContext)m_context, interwikiLinkType, link, text);
		} else if (type == 1000){
			element = ImageReference.parse((CodeBeamerWikiContext)m_context, link, text);
		}

		if (element == null) {
			// Only elements that implement ReferenceElement are collected for deferred rendering.
			element = super.createLink(type, interwikiLinkType, link, text, section);
		} else if (element instanceof ReferenceElement< ? >) {
			// list of references will be notified at the end of the
			// parsing phase
			if (references == null) {
				references = new ArrayList<ReferenceElement< ? >>();
			}

			references.add((ReferenceElement< ? >)element);
		}

		return element;
	}

	protected String overrideStyle(final String clazz, final String style) {
		String result = style;
		if (clazz != null)
		{
			// check whether style is overriden
			String overridingStyle = styles.get(clazz.toLowerCase());
			if (overridingStyle != null) {
				result = overridingStyle;
			}
		}
		return result;
	}

	/**
	 * Runs once from the static initializer. Entries with a missing name or value are skipped, and
	 * a later entry with the same name replaces an earlier one.
	 */
	protected static void readStyles() {
		final Configuration config = Config.getConfiguration();

		final String prefix = "wiki.styles.style";

		final List entries = config.getList(prefix + "[@name]");
		for (int i = 0; i < entries.size(); i++) {
			final String name = config.getString(prefix + "(" + i + ")[@name]", null);
			final String value = config.getString(prefix + "(" + i + ")", null);

			if (name != null && value != null) {
				styles.put(name.trim().toLowerCase(), value.trim());
			}
		}
	}

	protected String handlePlainText(final String string) {
		String result = emoticons.replaceEmoticons(m_context.getHttpRequest(), string);

		return result;
	}

	@Override
	protected void finalize() throws Throwable {
		references = null;
		super.finalize();
	}
}
