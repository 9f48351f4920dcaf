package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.Heading;
import com.calsanix.jspwiki.parser.HeadingListener;
import com.calsanix.jspwiki.parser.WikiDocument;
import com.calsanix.jspwiki.plugin.TableOfContents;
import com.calsanix.jspwiki.render.XHTMLRenderer;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.tuckey.noclash.gzipfilter.org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Parse the given "text" for headings (= wiki sections)  
 * </p><p>
 * Needed to implement some of the section oriented functionality 
 * like section editing, section number numbering, etc.
 * </p>
 * <p>
 * Does this by adding a {@link HeadingListener} to the wiki parser
 * </p>
 */
public class WikiSectionParser {
	private static final Logger logger = Logger.getLogger(WikiSectionParser.class);

	/** request used for the wiki context */
	private HttpServletRequest request;
	public WikiSectionParser setRequest(HttpServletRequest request) {
		this.request = request;
		return this; //builder style
	}

	/** owner of the markup, the project is determined from it if it is project aware */
	private IdentifiableDto markupOwner;
	public WikiSectionParser setMarkupOwner(IdentifiableDto markupOwner) {
		this.markupOwner = markupOwner;
		return this; //builder style
	}

	/** user used for the wiki context */
	private UserDto user;
	public WikiSectionParser setUser(UserDto user) {
		this.user = user;
		return this; //builder style
	}

	/** value object representing a wiki section */
	public static class WikiSection {
		public String sectionTitle;
		public int sectionLevel = 0;
		public int sectionStart;
		private Integer sectionEnd;
		public int sectionNumber = 0;

		public WikiSection(Heading heading, int sectionStart) {
			sectionTitle = StringUtils.trimToEmpty( heading.originalTitle );
			sectionLevel = heading.m_level;
			this.sectionStart = sectionStart;
		}

		@Override
		public String toString() {
			return "WikiSection[start="+sectionStart+", level="+sectionLevel+", title='"+sectionTitle+"', end='"+sectionEnd+"']";
		}
	}

	// --- implementation ---------------------------------------------------

	/** section data gathered while parsing the wiki markup */
	private List<WikiSection> wikiSections = new ArrayList<WikiSection>();
	/** wiki markup kept for {@link #getSectionText} queries */
	private String lastMarkup;

	/** Render the wiki text and collect section headings */
	public void parseWiki(final String markup) throws IOException {
		lastMarkup = markup;
		if (logger.isDebugEnabled()) {
			logger.debug("Parsing wiki:\n<"+markup+"\n>");
		}
		// Sections from an earlier call are dropped here, before the empty check, so empty markup
		// always leaves an empty list.
		wikiSections.clear();
		if (StringUtils.isEmpty(markup)) {
			return;
		}

		final ProjectDto project;
		// Only a project aware owner yields a project; any other owner, or a null one, gives the
		// context a null project.
		if (markupOwner instanceof ProjectAwareDto) {
			project = ((ProjectAwareDto)markupOwner).getProject();
		} else {
			project = null;
		}

		/** add listener to pick up the headings */
		HeadingListener headingListener = new HeadingListener() {
			public void headingAdded(WikiContext wikiContext, Heading heading) {
				CodeBeamerWikiMarkupParser currentParser = CodeBeamerWikiMarkupParser.getCurrentWikiMarkupParser();
				// The parser reports its position after the heading markup, so the start is moved
				// back to the first '!' of the heading.
				int sectionStart = currentParser.getAbsolutePosition();
				sectionStart = correctSectionStart(sectionStart);
				WikiSection wikiSection = new WikiSection(heading, sectionStart);
				if (logger.isDebugEnabled()) {
					logger.debug("Section found:" + wikiSection);
				}
				wikiSections.add(wikiSection);
			}

			/**
			 * Moves the section start back to the beginning of the heading markup:
			 * walks backwards over the '!' characters and the whitespace (except new lines)
			 * in front of them, and stops at the first other character after a '!' was found.
			 */
			private int correctSectionStart(int sectionStart) {
				boolean exclamationFound = false;
				// Walks back from the reported position. For "ab\n  !!Title" it passes the '!'s
				// and the two spaces and stops after the newline. The loop never goes below 0.
				for (; sectionStart>0; sectionStart--) {
					char c = lastMarkup.charAt(sectionStart-1);
					if (c == '!') {
						exclamationFound = true;
					} else {
						boolean skipWhitespaceExceptNewLine = Character.isWhitespace(c) && c != '\n'; 
						if (exclamationFound && !skipWhitespaceExceptNewLine) {
							break;
						}
					}
				}
				return sectionStart;
			}
		};
		CodeBeamerWikiContext context = new CodeBeamerWikiContext(request, project, markupOwner, user) {
			@Override
			public void onBeforeParsing(CodeBeamerWikiMarkupParser parser) {
				super.onBeforeParsing(parser);
				// Headings are collected only by parsers outside the TableOfContents plugin, which
				// would otherwise add every heading a second time.
				if (TableOfContents.isInsideTableOfContentsPlugin(this)) {
					// TableOfContents plugin creates its own parsers,
					// so here we would see every heading twice!
					logger.debug("Skipping section discovery inside TableOfContents plugin," +
							" because the TableOfContents spawns its own parsers and that is causing duplicate sections");
				} else {
					parser.addHeadingListener(headingListener);
				}
			}

			/** find and set wikiSection end position */
			@Override
			public void onParsingFinished(CodeBeamerWikiMarkupParser parser) {
				super.onParsingFinished(parser);
				if (TableOfContents.isInsideTableOfContentsPlugin(this)) {
					// TableOfContents plugin creates its own parsers,
					// so here we would see every heading twice!
					return;
				}

				// Only the section added last gets this end; earlier sections keep a null end and
				// are closed later by level in findSectionEnd.
				int parserTextEnd = parser.getAbsolutePosition();
				if (logger.isDebugEnabled()) {
					logger.debug("Parser finished at position:" + parserTextEnd);
				}
				if (!wikiSections.isEmpty()) {
					WikiSection lastWikiSection = wikiSections.get(wikiSections.size() - 1);
					lastWikiSection.sectionEnd = parserTextEnd;
				}
			}
		};

		final CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(context, new StringReader(markup));
		context.setVariable("codebeamer.wikiMarkupFragment", markup);
		// Rendering below runs the plugins, so sections inside table and other plugins are found
		// too and appended after the main ones.
		parser.setResolveReferences(false);
		WikiDocument doc = parser.parse();

		//create renderer
		if (logger.isDebugEnabled()) {
			logger.debug("Rendering wiki for finding sections inside table (and other) plugins");
		}
		XHTMLRenderer renderer = new XHTMLRenderer(context, doc);
		renderer.getString(); //rendered only to discover the sections, the result is not needed

		//sort wiki sections by start position
		Collections.sort(wikiSections, new Comparator<WikiSection>() {
			public int compare(WikiSection first, WikiSection second) {
				// Subtracting is fine here: starts are non-negative string positions, so the
				// difference cannot overflow.
				return first.sectionStart - second.sectionStart;
			}
		});

		//update section numbers in order of sectionStart in the WikiText
		int idx=0;
		for (WikiSection wikiSection : wikiSections) {
			wikiSection.sectionNumber = idx++;
		}

		//close last section
		if (!wikiSections.isEmpty()) {
			WikiSection lastSection = wikiSections.get(wikiSections.size()-1);
			if (logger.isDebugEnabled()) {
				logger.debug("Last section will span till the text end:" + lastSection);
			}
			// The end set while parsing is cleared again for the last section so that it always
			// runs to the end of the markup.
			lastSection.sectionEnd = null;
		}
	}

	/**
	 * The live list is returned, so changes by callers affect later lookups.
	 */
	public List<WikiSection> getWikiSections() {
		return wikiSections;
	}

	/** Find a section by title, using the section number to choose when more sections have the same title */
	public WikiSection findSectionByTitle(String title, Integer sectionNo) {
		List<WikiSection> matching = new ArrayList<WikiSection>();
		
		//collect matching sections
		for (WikiSection section : wikiSections) {
			if (section.sectionTitle.equals(title)) {
				matching.add(section);
			}
		}
		
		// An unknown title gives null. Titles compare exactly against the trimmed heading text.
		if (matching.isEmpty()) {
			return null;
		}
		
		if (matching.size() == 1) {
			return matching.get(0);
		}
		
		//we have more then one section with the same name
		logger.debug("More than one section for title '"+title+"' is found:"+matching);
		
		//if the section number is provided, choose by it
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

	/** Find the end position of a given section, may return null if section is goes to the end of the wiki document */
	public Integer findSectionEnd(WikiSection wikiSection) {
		if (logger.isDebugEnabled()) {
			logger.debug("Determining section bounds for " + wikiSection);
		}

		// indexOf uses identity here because WikiSection has no equals, so only objects from the
		// current list are accepted.
		int sectionIdx = wikiSections.indexOf(wikiSection);
		if (sectionIdx == -1) {
			throw new AssertionError("Invalid section passed, this is not part of the markup!");
		}

		if (wikiSection.sectionEnd != null) {
			return wikiSection.sectionEnd;
		}
		
		//find next section with same or less level, which ends this wikiSection
		for (sectionIdx++; sectionIdx<wikiSections.size(); sectionIdx++) {
			WikiSection next = wikiSections.get(sectionIdx);
			if (logger.isDebugEnabled()) {
				logger.debug("\tSection: " + next);
			}
			// A following section of the same or higher level value ends this one; a lower value
			// counts as nested and is skipped.
			if (next.sectionLevel >= wikiSection.sectionLevel) {
				logger.debug("Found end of section at start of " + next);
				// Gives the position just before the next heading, one less than its start.
				return next.sectionStart-1; //return end of previous section
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("This section goes to the end of the wiki document");
		}
		return null;
	}

	/** utility method to get whole wiki markup (if user asks for it) */
	public String getLastMarkup() {
		return lastMarkup;
	}

	public int[] getSectionBounds(WikiSection wikiSection) {
		if (wikiSection == null) {
			return null;
		}

		int start = wikiSection.sectionStart;
		Integer end = findSectionEnd(wikiSection);
		if (end == null) {
			// A null end means the section runs to the end of the markup.
			end = lastMarkup.length();
		}

		return new int[] {start, end};
	}

	/** Reconstruct the wiki markup for a given section. */
	public String getSectionText(WikiSection wikiSection) {
		// Empty markup gives "" for any argument, even null; otherwise a null section makes the
		// bounds null and the substring call fails.
		if (StringUtils.isEmpty(lastMarkup)) {
			return "";
		}

		int[] bounds = getSectionBounds(wikiSection);
		String resultText = lastMarkup.substring(bounds[0], bounds[1]);
		return resultText;
	}

	@Override
	public String toString() {
		return "WikiSectionsParser["+wikiSections+"]";
	}

}
