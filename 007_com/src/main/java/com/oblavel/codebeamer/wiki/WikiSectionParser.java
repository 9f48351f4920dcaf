package com.oblavel.codebeamer.wiki;

import com.Ostermiller.util.MD5;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.Heading;
import com.calsanix.jspwiki.parser.HeadingListener;
import com.calsanix.jspwiki.parser.WikiDocument;
import com.calsanix.jspwiki.plugin.TableOfContents;
import com.calsanix.jspwiki.render.XHTMLRenderer;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Parsing of Wiki markup to find sections with different levels of headings 
 */
public class WikiSectionParser {
	
	private static final Logger logger = Logger.getLogger(WikiSectionParser.class);

	/* Input */
	private HttpServletRequest request;
	private com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto markupOwner;
	private UserDto user;
	private boolean scanInsidePlugins = true;
	
	/* Output */
	private List<WikiSection> wikiSections = new ArrayList<WikiSection>();
	private String lastMarkup;

	public static class WikiSection {
		public String sectionTitle;
		public int sectionLevel = 0;
		public int sectionStart;
		private Integer sectionEnd;
		/** Section order, this is a sequence number: 0 is the first, 1 is the second, etc. */
		public int sectionNumber = 0;

		public WikiSection(Heading heading, int sectionStart) {
			this.sectionTitle = StringUtils.trimToEmpty(heading.originalTitle);
			this.sectionLevel = heading.m_level;
			this.sectionStart = sectionStart; 
		}

		@Override
		public String toString() {
			return "WikiSection[start="+sectionStart+", level="+sectionLevel+", title='"+sectionTitle+"', end="+getSectionEnd()+"]";
		}

		private Integer getSectionEnd() {
			return sectionEnd;
		}
		
		private void setSectionEnd(Integer sectionEnd) {
			this.sectionEnd = sectionEnd;
			// An end at or before the start would give an empty or reversed substring, so it is
			// discarded and the section falls back to the computed end.
			if (sectionEnd != null && sectionEnd <= sectionStart) {
				logger.warn("Invalid section end because it is smaller than section start, ignoring it:"+this);
				this.sectionEnd = null;
			}
		}

	}

	public WikiSectionParser setRequest(HttpServletRequest request) {
		this.request = request;
		return this;
	}

	public WikiSectionParser setMarkupOwner(com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto markupOwner) {
		this.markupOwner = markupOwner;
		return this;
	}

	public WikiSectionParser setUser(UserDto user) {
		this.user = user;
		return this;
	}

	/**
	 * Replaces all earlier results. Null or empty markup leaves an empty section list without
	 * parsing.
	 */
	public void parseWiki(String markup) throws IOException {
		this.lastMarkup = markup;
		if (logger.isDebugEnabled()) {
			logger.debug("Parsing wiki:\n<"+markup+"\n>");
		}
		wikiSections.clear();
		if (StringUtils.isEmpty(markup)) {
			return;
		}
		
		HeadingListener headingListener = new HeadingListener() {
			
			@Override
			public void headingAdded(WikiContext ctx, Heading hd) {
				// The parser pointer is at the end of the Heading, so we find back from the end of the Heading
				CodeBeamerWikiMarkupParser currentParser = CodeBeamerWikiMarkupParser.getCurrentWikiMarkupParser();
				int sectionStart = currentParser.getAbsolutePosition();
				sectionStart = correctSectionStart(sectionStart);
				WikiSection wikiSection = new WikiSection(hd, sectionStart);
				if (logger.isDebugEnabled()) {
					logger.debug("Section found:"+wikiSection);
				}
				wikiSections.add(wikiSection);
			}

			/**
			 * Seek backwards from the found section start position till 
			 * the first character is in line.
			 */
			private int correctSectionStart(int sectionStart) {
				// Find the first character in line, we will start with the last section position
				//
				// We will search backwards till the first character is in the same line
				boolean exclamationFound = false;
				// Walks left from the parser position, skipping the run of '!' heading marks and
				// any spaces or tabs before them; it stops at the first other character once a '!'
				// was seen. A newline is not skipped, so the start never crosses into the previous
				// line. For "a\n  !!Title" it stops just after the '\n'.
				for (; sectionStart > 0; sectionStart--) {
					char c = lastMarkup.charAt(sectionStart - 1);
					if (c == '!') {
						exclamationFound = true;
						continue;
					}
					boolean skipWhitespaceExceptNewLine = Character.isWhitespace(c) && c != '\n'; 
					if (exclamationFound && !skipWhitespaceExceptNewLine) {
						return sectionStart;
					}
				}
				return sectionStart;
			}
		};
		CodeBeamerWikiContext context = new CodeBeamerWikiContext(request, markupOwner, user) {
			
			@Override
			public void onBeforeParsing(CodeBeamerWikiMarkupParser parser) {
				super.onBeforeParsing(parser);
				// Headings reported while inside the TableOfContents plugin are ignored, because
				// that plugin parses the markup again and would add every heading twice.
				if (TableOfContents.isInsideTableOfContentsPlugin(this)) {
					logger.debug("Skipping section discovery inside TableOfContents plugin, because the TableOfContents spawns its own parsers and that is causing duplicate sections");
					return;
				}
				parser.addHeadingListener(headingListener);
			}
			
			@Override
			public void onParsingFinished(CodeBeamerWikiMarkupParser parser) {
				super.onParsingFinished(parser);
				if (TableOfContents.isInsideTableOfContentsPlugin(this)) {
					return;
				}
				if (!wikiSections.isEmpty()) {
					// Set the end position of the last section to the end position of the parser.
					WikiSection lastWikiSection = wikiSections.get(wikiSections.size()-1);
					// Get the position of the parser, when the parsing has finished, this is at the end of parsed markup
					Integer parserTextEnd = parser.getAbsolutePosition();
					if (logger.isDebugEnabled()) {
						logger.debug("Parser finished at position:"+parserTextEnd);
					}
					// The end is only replaced when it is unset or at least two characters short
					// of the parser end. An end one character short, such as a trailing newline,
					// is kept as it is.
					if (lastWikiSection.getSectionEnd() == null 
							|| 
							lastWikiSection.getSectionEnd().compareTo(parserTextEnd) < -1) 
					{
						lastWikiSection.setSectionEnd(parserTextEnd);
					}
				}
			}

		};
		CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(context, new StringReader(markup));
		// The full markup is stored as a context variable before parsing starts, so anything that
		// reads it during parsing sees this fragment.
		context.setVariable("codebeamer.wikiMarkupFragment", markup);
		parser.setResolveReferences(false);
		WikiDocument wikiDocument = parser.parse();
		
		if (logger.isDebugEnabled()) {
			logger.debug("Rendering wiki for finding sections inside table (and other) plugins");
		}
		// Rendering runs the plugins, and their inner parsers report headings through the same
		// listener. This is how headings inside table and other plugin bodies are found; with the
		// flag off, only top-level headings are collected.
		if (scanInsidePlugins ) {
			XHTMLRenderer renderer = new XHTMLRenderer(context, wikiDocument);
			renderer.getString();
		}

		// Order headings by their starting position
		Collections.sort(wikiSections, new Comparator<WikiSection>() {
			@Override
			public int compare(WikiSection o1, WikiSection o2) {
				return o1.sectionStart - o2.sectionStart;
			}
		});
		
		if (logger.isDebugEnabled()) {
			logger.debug("Sections found:"+wikiSections.size());
		}
		// Numbers are assigned after sorting, so sectionNumber is the document order and can be
		// used to tell apart sections that share a title.
		int idx = 0;
		for (WikiSection wikiSection : wikiSections) {
			wikiSection.sectionNumber = idx++;
			if (logger.isDebugEnabled()) {
				logger.debug("Section #"+(idx-1)+":<"+getSectionText(wikiSection)+">");
			}
		}
		
		if (!wikiSections.isEmpty()) {
			// Fix up the end of the last section, it has no end set, but will span till the end of the markup
			WikiSection lastSection = wikiSections.get(wikiSections.size()-1);
			if (logger.isDebugEnabled()) {
				logger.debug("Last section will span till the text end:"+lastSection);
			}
			// The last section's end is cleared so that findSectionEnd returns null and
			// getSectionBounds extends it to the end of the markup. This overrides the end set in
			// onParsingFinished.
			lastSection.setSectionEnd(null);
		}
	}

	public List<WikiSection> getWikiSections() {
		return wikiSections;
	}

	/**
	 * @return a wiki section with title=title OR MD5-hash-of title=title.
	 */
	public WikiSection findSectionByTitleOrHash(String title, Integer sectionNo) {
		List<WikiSection> matching = new ArrayList<WikiSection>();
		// Find a section with the given title or the MD5-hash of given title
		for (WikiSection section : wikiSections) {
			if (section.sectionTitle.equals(title)) {
				matching.add(section);
			} else {
				// Last resort: try by MD5 hash
				String md5OfTitle = MD5.getHashString(section.sectionTitle);
				if (md5OfTitle.equals(title)) {
					matching.add(section);
				}
			}
		}
		
		if (matching.isEmpty()) {
			return null;
		}
		if (matching.size() == 1) {
			return matching.get(0);
		}
		
		// However, if more than one section is found, use ordering information to choose correct
		logger.debug("More than one section for title '"+title+"' is found:"+matching);
		if (sectionNo != null) {
			for (WikiSection section : matching) {
				if (section.sectionNumber == sectionNo) {
					logger.debug("Choosen section by # "+sectionNo+" is: "+section);
					return section;
				}
			}
		}
		logger.debug("Section not found with title='"+title+"' and sectionNo="+sectionNo);
		return null;
	}
	
	/**
	 * Returns the stored end if one was set. Otherwise the end is one character before the next
	 * section whose level number is the same or greater; null means the section runs to the end of
	 * the markup. A section that is not in the list raises AssertionError.
	 */
	protected Integer findSectionEnd(WikiSection wikiSection) {
		if (logger.isDebugEnabled()) {
			logger.debug("Determining section bounds for "+wikiSection);
		}
		// Find next other section with the same or small level
		int sectionIdx = wikiSections.indexOf(wikiSection);
		if (sectionIdx == -1) {
			throw new AssertionError("Invalid section passed, this is not part of the markup!");
		}
		
		if (wikiSection.getSectionEnd() != null) {
			return wikiSection.getSectionEnd();
		}
		
		// No section end is known,
		// We should check if after this section, we don't have a section with the same or less LEVEL
		// in that case, we find that parent's start position as our end position
		
		for (sectionIdx++; sectionIdx < wikiSections.size(); sectionIdx++) {
			WikiSection next = wikiSections.get(sectionIdx);
			if (logger.isDebugEnabled()) {
				logger.debug("\tSection: "+next);
			}
			if (next.sectionLevel >= wikiSection.sectionLevel) {
				logger.debug("Found end of section at start of "+next);
				return next.sectionStart -1;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("This section goes to the end of the wiki document");
		}
		return null;
	}

	public String getLastMarkup() {
		return lastMarkup;
	}
	
	/** @return section start and section end character index*/
	public int[] getSectionBounds(WikiSection wikiSection) {
		if (wikiSection == null) {
			return null;
		}
		int start = wikiSection.sectionStart;
		Integer end = findSectionEnd(wikiSection);
		if (end == null) {
			// No more section after this one, put the end to the end of the markup
			end = lastMarkup.length();
		}
		return new int[] {start, end};
	}

	public String getSectionText(WikiSection wikiSection) {
		if (StringUtils.isEmpty(lastMarkup)) {
			return "";
		}
		int[] bounds = getSectionBounds(wikiSection);
		// The text is trimmed, so the leading and trailing whitespace that the bounds include is
		// dropped.
		return lastMarkup.substring(bounds[0], bounds[1]).trim();
	}
	
	@Override
	public String toString() {
		return "WikiSectionsParser["+wikiSections+"]";
	}

	public boolean isScanInsidePlugins() {
		return scanInsidePlugins;
	}

	public WikiSectionParser setScanInsidePlugins(boolean scanInsidePlugins) {
		this.scanInsidePlugins = scanInsidePlugins;
		return this;
	}

}
