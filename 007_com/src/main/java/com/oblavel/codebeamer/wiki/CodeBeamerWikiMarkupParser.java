package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.Heading;
import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.calsanix.jspwiki.parser.WikiDocument;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.eventbus.EventBus;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.jspwiki.PositionsHolder;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TraceabilityDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.wiki.refs.ImageReference;
import com.oblavel.codebeamer.wiki.refs.TrackerItemReference;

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
import java.util.function.Supplier;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jdom.Element;
import org.springframework.util.StringUtils;

public class CodeBeamerWikiMarkupParser extends JSPWikiMarkupParser {
	private static final String CB_TYPE_PREFIX = "CB:";

	public static final String CB_ISCAMELCASELINK = "codebeamer.isCamelCaseLink";

	/**
	 * Whenever this parser finds a reference object (such as Requirement, Artifact)
	 * this list gets all of the 'references'.
	 */
	private List<ReferenceElement<?>> references = new ArrayList<>();

	/* enables the resolving of the references, default true */
	private boolean resolveReferences = true;

	private EventBus eventBus = new EventBus();

	private EmoticonsResolver emoticons = new EmoticonsResolver();

	/**
	 * Whenever we call {@link CodeBeamerWikiMarkupParser#parse()} - it
	 * put this current parser on a stack, so during event processing -
	 * we can get the current.
	 */
	private static ThreadLocal<Stack<CodeBeamerWikiMarkupParser>> currentWikiMarkupParserHolder = new InheritableThreadLocal<Stack<CodeBeamerWikiMarkupParser>>() {
		protected Stack<CodeBeamerWikiMarkupParser> initialValue() {
			return new Stack<>();
		};
	};
	public static final String CSS_CLASS_FOR_COMMENT_LINES = "cbcomment";

	/**
	 * During JSPWiki page extensions/plugins could access this value indicating
	 * from which expanding context this plugin is called.
	 * 
	 * @return the parser currently parsing on this thread, or null
	 */
	public static CodeBeamerWikiMarkupParser getCurrentWikiMarkupParser() {
		Stack<CodeBeamerWikiMarkupParser> parsers = currentWikiMarkupParserHolder.get();
		if (parsers.isEmpty()) {
			return null;
		}
		return parsers.peek();
	}

	/**
	 * Constructs this wikiparser
	 */
	public CodeBeamerWikiMarkupParser(WikiContext context, Reader in) {
		super(context, in);

		// this attribute is true/false depending on the context
		this.resolveReferences = getCodeBeamerWikiContext().isResolveReferences();

		// the attribute set in the page becomes more 'important'
		if (this.resolveReferences && context.getPage() != null) {
			// Only an explicit Boolean.FALSE page attribute turns resolving off; a missing
			// attribute, or any other value such as the string "false", leaves it on.
			this.resolveReferences = !Boolean.FALSE.equals(context.getPage().getAttribute("resolveReferences"));
		}
	}

	/**
	 * Counts the characters handed out, minus those pushed back, so getRelativePosition() reports
	 * the offset into the current input that mutator positions are measured from.
	 */
	class PushBackReaderWithPosition extends PushbackReader {
		private int readerPos = 0;

		public PushBackReaderWithPosition(Reader in, int size) {
			super(in, size);
		}

		/**
		 * @return the readerPos
		 */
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
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			int numRead = super.read(cbuf, off, len);
			if (numRead >= 0) {
				readerPos += numRead;
			}
			return numRead;
		}

		@Override
		public void unread(char[] cbuf, int off, int len) throws IOException {
			super.unread(cbuf, off, len);
			// Unread characters are subtracted so the position counts only the characters
			// consumed.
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

	/*
	 * Override to return our PushBackReaderWithPosition
	 */
	public Reader setInputReader(Reader in) {
		Reader old = m_in;
		if (in != null) {
			// A null reader leaves the current reader in place; the old one is returned either
			// way.
			m_in = new PushBackReaderWithPosition(new BufferedReader(in), PUSHBACK_BUFFER_SIZE);
		}
		return old;
	}

	/**
	 * Creates a parser on a fresh context with the same request, project,
	 * owner and user as this parser's context.
	 * 
	 * @return a new instance of this class
	 */
	protected JSPWikiMarkupParser createCleanTranslator() {
		CodeBeamerWikiContext myContext = getCodeBeamerWikiContext();
		CodeBeamerWikiContext dummyContext = new CodeBeamerWikiContext(myContext.getHttpRequest(), myContext.getProject(), myContext.getOwner(), myContext.getUser());
		// The parser starts with a null reader, so getRelativePosition() returns 0 until
		// setInputReader is called.
		CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(dummyContext, null);
		return parser;
	}

	/**
	 * @return m_context if it is derived instanceof CodeBeamerWikiContext.
	 */
	public CodeBeamerWikiContext getCodeBeamerWikiContext() {
		// Returns null for a plain WikiContext; callers that dereference the result without an
		// instanceof check depend on the context being a CodeBeamerWikiContext.
		return (m_context instanceof CodeBeamerWikiContext)
			? (CodeBeamerWikiContext) m_context
			: null;
	}

	public boolean isResolveReferences() {
		return resolveReferences;
	}

	public void setResolveReferences(boolean resolveReferences) {
		this.resolveReferences = resolveReferences;
	}

	/**
	 * Used to notify about the WikiDocument we have parsed
	 * and finished the initial setup.
	 */
	public static class ParsingFinishedEvent {

		private WikiDocument wikiDocument;
		private CodeBeamerWikiMarkupParser codeBeamerWikiMarkupParser;

		public ParsingFinishedEvent(CodeBeamerWikiMarkupParser codeBeamerWikiMarkupParser, WikiDocument wikiDocument) {
			this.codeBeamerWikiMarkupParser = codeBeamerWikiMarkupParser;
			this.wikiDocument = wikiDocument;
		}

		public CodeBeamerWikiMarkupParser getCodeBeamerWikiMarkupParser() {
			return codeBeamerWikiMarkupParser;
		}

		public WikiDocument getWikiDocument() {
			return wikiDocument;
		}

	}

	/**
	 * Parses the document, then resolves and renders the collected references.
	 */
	@Override
	public WikiDocument parse() throws IOException {
		// push this context, so 'this' parser should be always returned even in nestings
		currentWikiMarkupParserHolder.get().push(this);

		try {
			// reinit the references so all the resolved references
			// are listed here
			references.clear();

			// when multiple parse is called reset the previous anchors for next round
			Object previousAnchors = m_context.getVariable("previousAnchors");
			if (previousAnchors != null) {
				((Map<?, ?>) previousAnchors).clear();
			}

			if (m_context instanceof CodeBeamerWikiContext) {
				getCodeBeamerWikiContext().onBeforeParsing(this);
			}

			// ------------- parse the document below -------------
			WikiDocument result = super.parse();

			// ---- resolve references now ----
			if (resolveReferences) {
				resolveReferences();
			}

			// Rendering happens whether or not resolving was done, so elements must render without
			// a resolved DTO.
			for (ReferenceElement<?> element : references) {
				element.render(getCodeBeamerWikiContext());
			}

			// notify about that we successfully parsed a document
			eventBus.post(new ParsingFinishedEvent(this, result));

			if (m_context instanceof CodeBeamerWikiContext) {
				getCodeBeamerWikiContext().onParsingFinished(this);
			}

			return result;
		} finally {
			// remove this parser from the top of the stack.
			Stack<CodeBeamerWikiMarkupParser> stack = currentWikiMarkupParserHolder.get();
			stack.pop();
			if (stack.isEmpty()) {
				// Removing the empty stack releases the thread-local, so pooled threads do not
				// keep an empty stack between requests.
				currentWikiMarkupParserHolder.remove();
			}
		}
	}

	/**
	 * The current references are stored in the 'references' list.
	 * 
	 * Resolve the references now from the database (using EntityResolver's resolve)
	 */
	private void resolveReferences() {
		CodeBeamerWikiContext context = getCodeBeamerWikiContext();

		// resolve the version references
		Directory directory = ProviderUtils.getPageContext();

		Baseline baseline = null;
		if (directory instanceof Baseline) {
			baseline = (Baseline) directory;
			// This runs before loading, so references with no explicit version carry the baseline
			// version when they are resolved.
			redirectVersionReferences(baseline);
		}

		// do not resolve the references' references
		if (context.isResolveReferenceReferences() != null && !context.isResolveReferenceReferences()) {
			// in a Baseline context the referenced items are loaded as of the baseline

			if (baseline != null) {
				// Keyed by id, so duplicate references to the same item collapse, and only the
				// last element for that id receives the loaded DTO.
				Map<Integer, ReferenceElement> referenceMap = new HashMap<>();
				for (ReferenceElement<?> reference : references) {
					referenceMap.put(reference.getReference().getId(), reference);
				}

				List<Integer> fieldsToLoad = new ArrayList<>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
				fieldsToLoad.add(Integer.valueOf(3));
				fieldsToLoad.add(Integer.valueOf(80));
				fieldsToLoad.add(Integer.valueOf(85));
				fieldsToLoad.add(Integer.valueOf(7));

				List<Integer> ids = new ArrayList<>(referenceMap.keySet());

				// Ids are loaded in slices of at most 5000. For 12000 ids the slices are 0-5000,
				// 5000-10000 and 10000-12000.
				final int CHUNK_SIZE = 5000;
				for (int i = 0; i < referenceMap.size(); i += CHUNK_SIZE) {
					List<Integer> chunkIds = ids.subList(i, (i + CHUNK_SIZE > ids.size()) ? ids.size() : i + CHUNK_SIZE);
					List<TrackerItemDto> resolvedRefs = TraceabilityDaoImpl.getInstance().loadTrackerItemsInOrderInBaseline(context.getUser(),
							chunkIds, baseline.getId(), fieldsToLoad);
					for (TrackerItemDto resolvedRef : resolvedRefs) {
						// Assumes every returned item's id was in the requested chunk; an id
						// missing from the map would throw a NullPointerException.
						referenceMap.get(resolvedRef.getId()).getReference().setDto(resolvedRef);
					}
				}
			}
		} else if (references.size() > 0) {
			List<ReferenceDto<?>> versionReferencesToLoad = new ArrayList<>(references.size());
			List<ReferenceElement<?>> otherReferencesToLoad = new ArrayList<>();
			for (ReferenceElement<?> reference : references) {
				// Only tracker item references without a stereotype are loaded by version;
				// everything else goes through resolveHolderRefs.
				if (reference.getReference() instanceof VersionReferenceDto &&
						// do not resolve version references with stereotype
						reference instanceof TrackerItemReference && !((TrackerItemReference) reference).hasStereotype()) {
					versionReferencesToLoad.add(reference.getReference());
				} else {
					otherReferencesToLoad.add(reference);
				}
			}

			if (!versionReferencesToLoad.isEmpty()) {
				EntityResolver.getInstance().resolve(
					context.getUser(),
					versionReferencesToLoad,
					false,
					false,
					new ReferenceAccessor[0]
				);
			}

			if (!otherReferencesToLoad.isEmpty()) {
				EntityResolver.getInstance().resolveHolderRefs(context.getUser(), otherReferencesToLoad);
			}
		}

		if (context.getPage() != null) {
			// Process the codebeamer.useOutlinkImage page attribute
			Object showLinkImages = context.getPage().getAttribute("codebeamer.useOutlinkImage");
			if (showLinkImages != null) {
				context.setVariable("codebeamer.useOutlinkImage", Boolean.valueOf(showLinkImages.toString()));
			}
		}

		// Runs again after loading, so references whose version was still null after resolving are
		// pointed at the baseline. Does nothing outside a baseline.
		redirectVersionReferences(baseline);
	}

	/**
	 * Returns the list of references collected during rendering.
	 * 
	 * @return the list of references found on this page.
	 */
	public Collection<? extends ReferenceElement<?>> getReferences() {
		if (references == null) {
			references = new ArrayList<>();
		}
		return references;
	}

	/**
	 * If we are in a baseline - and some references are referencing the
	 * latest version, we need also to tell what version that was: the
	 * version of the baseline.
	 * 
	 * @param baseline
	 *            the current baseline
	 */
	protected void redirectVersionReferences(Baseline baseline) {
		if (baseline == null) {
			return;
		}

		for (ReferenceElement<?> element : references) {
			redirectVersionReference(baseline, element.getReference());
		}
	}

	/**
	 * The {@link ReferenceDto} passed in - will become changed: if
	 * it has no explicit version and the referenced artifact or tracker item
	 * is contained in the baseline, the baseline's version is set on it.
	 * 
	 * @param baseline
	 * @param reference
	 */
	protected void redirectVersionReference(Baseline baseline, ReferenceDto<?> reference) {
		if (reference instanceof VersionReferenceDto<?>) {
			VersionReferenceDto<?> vref = (VersionReferenceDto<?>) reference;
			// if we have a reference with direct version ignore that.
			if (vref.getVersion() == null) {
				// redirect version references to the baseline version
				if (EntityCache.ARTIFACT_TYPE.equals(reference.getTypeId())) {
					Directory.Node item = baseline.getNode(vref.getId());
					if (item != null) {
						// The version set is the id of the baseline root, not the item's own
						// revision.
						vref.setVersion(baseline.getRoot().getId());
					}
				} else if (EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTypeId())) {
					if (baseline.getItemRevision(vref.getId()) != null) {
						vref.setVersion(baseline.getRoot().getId());
					}
				}
			}
		}
	}

	/**
	 * Sets the isCamelCaseLink context variable while the camel case link is made.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	protected Element makeCamelCaseLink(String wikiname) {
		// The flag is reset in finally, so it is TRUE only while super.makeCamelCaseLink runs,
		// even if it throws.
		m_context.setVariable(CB_ISCAMELCASELINK, Boolean.TRUE);
		Element element = null;
		try {
			element = super.makeCamelCaseLink(wikiname);
		} finally {
			m_context.setVariable(CB_ISCAMELCASELINK, Boolean.FALSE);
		}
		return element;
	}

	/*
 	 * extends functionality to support image lightbox for the wysiwyg editor
 	 */
	@Override
	protected void addNewContentImage(Element el, String link) {
		if (getCodeBeamerWikiContext().isRenderForWysiwyg()) {
			el.setAttribute("href", link);
			el.removeAttribute("onclick");
		} else {
			super.addNewContentImage(el, link);
		}
	}

	/*
	 * MutatorPosition gives the current position, ie. where we currently are, usable by the plugin.
	 */

	public static class MutatorPosition {
		public final int start;
		public final int end;
		private static final String KEY = "CB.mutatorPositionStack";

		public MutatorPosition(int start, int end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public String toString() {
			return "MutatorPosition[" + start + ", " + end + "]";
		}

		/**
		 * The stack lives in the context variables, so nested parsers sharing a context push onto
		 * the same stack.
		 */
		private static Stack<MutatorPosition> getMutatorPositionStack(WikiContext context) {
			@SuppressWarnings("unchecked")
			Stack<MutatorPosition> mutatorPositionStack = (Stack<MutatorPosition>) context.getVariable(KEY);
			if (mutatorPositionStack == null) {
				mutatorPositionStack = new Stack<>();
				context.setVariable(KEY, mutatorPositionStack);
			}
			return mutatorPositionStack;
		}

		public static Stack<MutatorPosition> push(WikiContext context, final int start, final int end) {
			Stack<MutatorPosition> stack = getMutatorPositionStack(context);
			stack.push(new MutatorPosition(start, end));
			return stack;
		}

		public static MutatorPosition get(WikiContext context) {
			Stack<MutatorPosition> stack = getMutatorPositionStack(context);
			return stack.isEmpty() ? null : stack.peek();
		}
	}

	private <T> T rememberPosition(String text, Supplier<T> callme) {
		int readerPos = getRelativePosition();
		// the reader is one character past the end of the text
		int start = readerPos - text.length() - 1;
		int end = readerPos - 1;

		Stack<MutatorPosition> stack = MutatorPosition.push(m_context, start, end);
		try {
			return callme.get();
		} finally {
			// Popped in finally so the pushed position never outlives the mutator call, even if it
			// throws.
			stack.pop();
		}
	}

	@Override
	protected String callMutatorChain(@SuppressWarnings("rawtypes") Collection list, String text) {
		return rememberPosition(text, () -> {
			return super.callMutatorChain(list, text);
		});
	}

	@Override
	protected Object callMutatorChain(Collection list, Object source, String text) {
		return rememberPosition(text, () -> {
			return super.callMutatorChain(list, source, text);
		});
	}

	public int getRelativePosition() {
		if (m_in == null) {
			return 0;
		}
		// Assumes m_in was installed by setInputReader; any other Reader type throws a
		// ClassCastException.
		int positionInCurrentDocument = ((PushBackReaderWithPosition) m_in).getReaderPos();
		return positionInCurrentDocument;
	}

	protected int getAbsolutePosition() {
		PositionsHolder positions = PositionsHolder.get(m_context);
		// absolute position is the current m_in position and the start position (collected by nested subparsers)
		int absolutePosition = positions.getRelativePosition() + getRelativePosition();
		return absolutePosition;
	}

	@Override
	protected Element createLink(int type, String interwikiLinkType, String link, String text, String section) {
		Element element = null;
		CodeBeamerWikiContext codeBeamerWikiContext = getCodeBeamerWikiContext();
		// Type 7 is handled by InterwikiLinkParser and type 1000 by ImageReference. A null result
		// from either, or any other type, falls back to the default link.
		if (type == 7) {
			element = InterwikiLinkParser.parse(codeBeamerWikiContext, interwikiLinkType, link, text);
		} else if (type == 1000) {
			element = ImageReference.parse(codeBeamerWikiContext, link, text);
		}

		if (element == null) {
			element = super.createLink(type, interwikiLinkType, link, text, section);
			// Text starting with "CB:" gets the link URL as its visible text.
			if (text.startsWith(CB_TYPE_PREFIX)) {
				showCbUrl(link, codeBeamerWikiContext, element);
			}
		} else if (element instanceof ReferenceElement) {
			// Only parsed reference elements are collected. These are the ones parse() resolves
			// and renders afterwards.
			this.references.add((ReferenceElement<?>) element);
		}

		return element;
	}

	private void showCbUrl(String link, CodeBeamerWikiContext codeBeamerWikiContext, Element element) {
		// display URL
		String absoluteUrl = "https?://.+";
		// Relative links are prefixed with the request base URL. If the base URL is empty, the
		// text is left as set by super.createLink.
		boolean isAbsolute = link.matches(absoluteUrl);

		if (isAbsolute) {
			element.setText(link);
		} else {
			String baseUrl = ControllerUtils.getRequestBaseUrl(codeBeamerWikiContext.getHttpRequest());
			if (!StringUtils.isEmpty(baseUrl)) {
				element.setText(baseUrl + link);
			}
		}
	}

	/* override CSS style before rendering the tag */
	protected String overrideStyle(String clazz, String style) {

		if (clazz != null) {
			// Lookup is by the lower-cased class name; with no match, the style passed in is kept.
			String overridingStyle = Config.getWikiStyleConfig().get(clazz.toLowerCase());

			if (overridingStyle != null) {
				style = overridingStyle;
			}
		}

		return style;
	}

	protected String handlePlainText(String string) {
		String result = string;
		if (getCodeBeamerWikiContext().isRenderEmoticons()) {
			result = emoticons.replaceEmoticons(m_context.getHttpRequest(), result);
		}

		// Unescaping runs even when emoticons are not rendered.
		result = emoticons.unescape(result);
		return result;
	}

	/**
	 * Explicitly clear the references list to
	 * assist the GC in clearing them.
	 */
	@Override
	protected void finalize() throws Throwable {
		references.clear();
		super.finalize();
	}

	protected Element handleCommentLine(String line) {
		// Returning null when comment lines are not rendered leaves the line to the base parser's
		// handling.
		if (!(m_context instanceof CodeBeamerWikiContext))
			return null;
		if (!getCodeBeamerWikiContext().isRenderWikiCommentLines())
			return null;

		Element commentEl = new Element("div").setAttribute("class", CSS_CLASS_FOR_COMMENT_LINES);
		commentEl.addContent(StringUtils.trimTrailingWhitespace(line));
		return commentEl;
	}

	/**
	 * Posted on the event bus whenever a heading is made.
	 */
	public static class HeadingFoundEvent {
		/**
		 * The parser that found the heading.
		 */
		public CodeBeamerWikiMarkupParser parser;
		/**
		 * The level of the heading.
		 */
		public int level;
		/**
		 * The title of the heading.
		 */
		public String title;
		/**
		 * The heading parameters.
		 */
		public Heading hd;
		/**
		 * The headingElement.
		 */
		public Element headingElement;

		public HeadingFoundEvent(CodeBeamerWikiMarkupParser parser, int level, String title, Heading hd, Element headingElement) {
			super();
			this.parser = parser;
			this.level = level;
			this.title = title;
			this.hd = hd;
			this.headingElement = headingElement;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}

		// no equals / hashcode needed.
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	@Override
	public Element makeHeading(int level, String title, Heading hd) {
		Element headingElement = super.makeHeading(level, title, hd);
		// Posted after super.makeHeading, so subscribers receive the already built element and can
		// change it.
		eventBus.post(new HeadingFoundEvent(this, level, title, hd, headingElement));
		return headingElement;
	}
	
	@Override
	public Element popElement(String s) {
		return super.popElement(s);
	}
	
	@Override
	public Element pushElement(Element e) {
		return super.pushElement(e);
	}

	public static class LinkFoundEvent {
		public CodeBeamerWikiMarkupParser parser;
		public String link;

		public LinkFoundEvent(CodeBeamerWikiMarkupParser parser, String link) {
			this.parser = parser;
			this.link = link;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}

	/**
	 * A method that overrides the base class, JSPWikiMarkupParser.
	 * The link is posted as a {@link LinkFoundEvent}, and then calls super::handleHyperlinks.
	 */
	@Override
	protected Element handleHyperlinks(String link) {
		LinkFoundEvent event = new LinkFoundEvent(this, link);
		// Posted before the link is handled, so subscribers see the raw link text.
		eventBus.post(event);
		return super.handleHyperlinks(link);
	}

	/**
	 * When stereotypes are not rendered, the metadata markup is kept as
	 * its source, wrapped into a plugin source element.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	protected Element handleMetadata(String link) {
		CodeBeamerWikiContext cbWikiContext = getCodeBeamerWikiContext();
		if (!cbWikiContext.isRenderStereoTypes()) {
			// move the stereotype to a leaf element
			String wiki = "[" + link + "]";
			Element el = PluginRenderingInterceptorForEditing.createPluginSourceWrapperElement(wiki);

			// Pushed and popped at once so the wrapper becomes a closed leaf, and later content is
			// not nested inside it.
			super.pushElement(el);
			super.popElement(el.getName());

			return el;
		}

		return super.handleMetadata(link);
	}
}
