/*
 * Loads or receives a docx package and, on first demand, analyses its styles: it sorts the defined
 * styles into outline (heading) styles and list styles, then walks the body to find which
 * paragraph styles are really used with text, counting tables on the way. The findings land in a
 * DocxAnalyzerResults, together with a round-trip detector taken from a DocxToWiki. The getters
 * share lazy state: the first getter call runs analyzeDocument, which fills the available-style
 * fields and the results in one go, so later calls just return what is cached.
 */
package com.oblavel.codebeamer.text.docx;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.docProps.extended.Properties;
import org.docx4j.model.listnumbering.ListNumberingDefinition;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DocPropsExtendedPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.vml.CTPath;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase.NumPr;
import org.docx4j.wml.PPrBase.PStyle;
import org.docx4j.wml.R;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.springframework.beans.PropertyValue;

import com.oblavel.codebeamer.text.docx.Traversals.NodeVisitor;
import com.oblavel.codebeamer.text.docx.Traversals.TraversalsContext;

/**
 * Analyzes a Word docx, and provides some analytics, like:
 * the used outline-styles and whether the doc is non-well formatted.
 */
public class DocxAnalyzer {

	private static final Logger logger = Logger.getLogger(DocxAnalyzer.class);

	/**
	 * Matches whole style names such as "heading 1" or "Heading9" in any case; "Heading 10" or
	 * "Heading 1 Char" do not match, because matches() needs the full name to fit.
	 */
	private static final Pattern specialDefaultOutlineStyle = Pattern.compile("heading\\s*([1-9])", Pattern.CASE_INSENSITIVE);

	private WordprocessingMLPackage wordMLPackage;

	private Collection<String> availableOutlineStyles;

	private Map<String, NumPr> availableListStyles;

	/**
	 * The results object is created eagerly and is never null, so this flag, cleared at the end of
	 * analyzeUsedStyles, is what tells whether the analysis has run.
	 */
	private boolean resultsEmpty = true;

	private DocxAnalyzerResults results = new DocxAnalyzerResults();

	private DocxParsingContext docxParsingContext;

	/**
	 * Constructs an analyzer for the given docx.
	 * @param in - inputstream for the docx
	 * @param docxParsingContext - docx parsing context
	 * @throws Docx4JException
	 */
	public DocxAnalyzer(final InputStream in, final DocxParsingContext docxParsingContext) throws Docx4JException {
		this.docxParsingContext = docxParsingContext;
		// Measures only the package load, for the debug log below.
		final long beginTime = System.currentTimeMillis();
		wordMLPackage = WordprocessingMLPackage.load(in);
		if (logger.isDebugEnabled())
			logger.debug("Elapsed "+(System.currentTimeMillis() - beginTime) + " ms. loading "+ in);
		init();
	}

	/**
	 * Constructs an analyzer for the given docx.
	 * @param wordMLPackage
	 */
	public DocxAnalyzer(final WordprocessingMLPackage wordMLPackage) {
		// docxParsingContext stays null with this constructor, and analyzeIfRoundTrip hands it on
		// to DocxToWiki as it is.
		this.wordMLPackage = wordMLPackage;
		init();
	}

	private void init() {
		DocxAnalyzer.logCreatedByInfo(wordMLPackage);
	}

	static public void logCreatedByInfo(final WordprocessingMLPackage wordMLPackage) {
		final DocPropsExtendedPart docPropsExtendedPart = wordMLPackage.getDocPropsExtendedPart();
		// Logs the producing application only when the extended-properties part and its contents
		// both exist.
		if (docPropsExtendedPart != null && DocxUtils.getPartContents(docPropsExtendedPart)!= null) {
			final Properties extendedProps = DocxUtils.getPartContents(docPropsExtendedPart);
			logger.info("Created with application " + extendedProps.getApplication() + " v."+extendedProps.getAppVersion() + " template: "+extendedProps.getTemplate());
		}
	}

	public DocxAnalyzerResults getResults() {
		// Runs the whole analysis on the first call; afterwards the cached results are returned.
		if (resultsEmpty)
			analyzeDocument();
		return results;
	}

	public Collection<String> getAvailableOutlineStyles() {
		// A null field means the analysis has not run yet; analyzeUsedStyles sets both
		// available-style fields, so either getter triggers it at most once.
		if (availableOutlineStyles == null)
			analyzeDocument();
		return availableOutlineStyles;
	}

	public Map<String, NumPr> getAvailableListStyles() {
		if (availableListStyles == null)
			analyzeDocument();
		return availableListStyles;
	}

	public Collection<PropertyValue> getUsedOutlineStyles() {
		return getResults().getUsedOutlineStyles();
	}

	public Collection<PropertyValue> getUsedListStyles() {
		return getResults().getUsedListStyles();
	}

	public Collection<PropertyValue> getUsedStyles() {
		return getResults().getUsedStyles();
	}

	protected void analyzeDocument() {
		// The two steps write separate parts of the same results object: the style sets and table
		// count first, then the round-trip detector.
		analyzeUsedStyles();
		analyzeIfRoundTrip();
	}

	/**
	 * Resolves a paragraph to its list definition through the PPr and NumPr overloads; a missing
	 * step anywhere in the chain returns null.
	 */
	static ListNumberingDefinition getListNumberingDefinition(final MainDocumentPart documentPart, final P paragraph) {
		if (paragraph == null)
			return null;

		final PPr ppr = paragraph.getPPr();
		return getListNumberingDefinition(documentPart, ppr);
	}

	static ListNumberingDefinition getListNumberingDefinition(final MainDocumentPart documentPart, final PPr ppr) {
		if (ppr == null)
			return null;

		return getListNumberingDefinition(documentPart, ppr.getNumPr());
	}

	static ListNumberingDefinition getListNumberingDefinition(final MainDocumentPart documentPart, final NumPr numPr) {
		if (numPr == null)
			return null;
		// A document without a numbering part has no list definitions, so no style or paragraph
		// can resolve to one.
		if (documentPart.getNumberingDefinitionsPart() == null)
			return null;
		final Map<String, ListNumberingDefinition> listDefinitions = documentPart.getNumberingDefinitionsPart().getInstanceListDefinitions();
		if (listDefinitions == null)
			return null;

		//some bad numid found
		if (numPr == null || numPr.getNumId() == null || numPr.getNumId().getVal() == null)
			return null;

		// Definitions are keyed by the numId as a string, e.g. a numId of 3 looks up the key "3".
		final String id = numPr.getNumId().getVal().toString();
		final ListNumberingDefinition lnd = listDefinitions.get(id);
		return lnd;
	}

	/**
	 * Returns the paragraph's style id whatever kind of style it is, or null when the paragraph
	 * has none; the paragraph itself must not be null.
	 */
	public static String getOutlineStyle(final P paragraph) {
		final PPr ppr = paragraph.getPPr();
		return getOutlineStyle(ppr);
	}

	static String getOutlineStyle(final PPr ppr) {
		String style = null;
		if (ppr != null && ppr.getPStyle() != null && ppr.getPStyle().getVal() != null) {
			final PStyle pStyle = ppr.getPStyle();
			style = pStyle.getVal();
		}
		return style;
	}

	protected void analyzeUsedStyles() {
		final MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();

		//style-ids, keep insertion order
		final Set<String> usedStyleIds = new LinkedHashSet<String>();
		//keep insertion order
		final Set<String> usedListStyleIds = new LinkedHashSet<String>();

		//style-id <-> style mapping, for convenient pick
		final Map<String, Style> knownStyles = new HashMap<String, Style>();

		// Both fields are rebuilt from scratch on each run of this method.
		availableOutlineStyles = new HashSet<String>();
		availableListStyles = new HashMap<String, NumPr>();

		//looping over all *defined* styles
		for (final Style s : DocxUtils.getStyleDefinitions(documentPart)) {
			final String styleId = s.getStyleId();
			//collect styles by id for faster pick
			knownStyles.put(styleId, s);
			//collect defined heading/outline styles
			final PPr ppr = s.getPPr();
			// A null level marks a style without an outline level; only such styles are checked
			// for list numbering below.
			final Integer outline = DocxUtils.getOutlineLevel(ppr, documentPart, false);
			final String styleName = (s.getName() == null ? "#" : s.getName().getVal() == null ? "#" : s.getName().getVal().toString());

			final String basedOnStyleName = (s.getBasedOn() == null ? null : s.getBasedOn().getVal());

			final NumPr numPr = (ppr == null) ? null : ppr.getNumPr();
			// A failure while resolving numbering only means the style is not recorded as a list
			// style; it is logged at debug level and the loop carries on.
			try {
				if (outline == null) {
					//check the list style
					if (getListNumberingDefinition(documentPart, numPr) != null) {
						availableListStyles.put(styleId, numPr);
					}
				}
			} catch (final Throwable ex) {
				logger.debug("Can not check if style is list-style: <" + styleId + ">", ex);
			}

			if (logger.isDebugEnabled()) {
				final String outLineVal = outline == null ? "#": outline.toString();
				logger.debug("styleId <" + styleId + "> name <" + styleName + "> type <" + s.getType() + "> outline: " + outLineVal + " isList: " + availableListStyles.containsKey(styleId));
			}
			// Style is Heading1-9, has an outline level or is based on an outline style: treat it as outline
			if (specialDefaultOutlineStyle.matcher(styleName).matches() || outline != null ||
				availableOutlineStyles.contains(basedOnStyleName)) {
				// The based-on test sees only styles collected so far, so a style based on
				// Heading1 counts as outline only when Heading1 is defined before it; add returns
				// false for an id already present, which keeps the log to one line per id.
				final boolean changed = availableOutlineStyles.add(styleId);
				if(changed) {
					logger.info("Found heading style id:<" + styleId + ">, name:<" + styleName + ">");
				}
			}
		}

		//detect the used styles by visiting the *paragraphs*, then extracting their styles
		final Body body = DocxUtils.getBody(documentPart);
		// Collects used style ids from paragraphs and counts tables while walking; leave does
		// nothing.
		final class MyCallback implements NodeVisitor {

			public void enter(final Object o, final Traversals traversals) {
				if (o instanceof P) {
					final P paragraph = (P) o;
					final String style = getOutlineStyle(paragraph);
					if (style != null) {
						//try not to use metadata-only paragraphs, but only those having some text
						if (!usedStyleIds.contains(style)) {
							// Only the first paragraph of a style that has non-blank text is
							// examined, so empty or metadata-only paragraphs do not mark a style
							// as used, and later paragraphs of the same style are never checked
							// again.
							final String text = DocxUtils.extractText(paragraph);
							if (StringUtils.isNotBlank(text)) {
								usedStyleIds.add(style);
								//if the style is not an outline style, check if it's a list-style,
								//and add it to the usedListStyles list
								if (!availableOutlineStyles.contains(style)) {
									// The list check reads the paragraph's own numbering
									// properties, not the style's, so a style becomes a used list
									// style only when its first non-blank paragraph carries a
									// numPr that resolves to a definition.
									final ListNumberingDefinition lnd = getListNumberingDefinition(documentPart, paragraph);
									if (lnd != null)
										usedListStyleIds.add(style);
								}
							}
						}
					}
				}
				// Each table reached adds one to the results' table count.
				if (o instanceof Tbl)
					results.incNumTables();

				// Children of tables, hyperlinks, bookmarks, fields, shapes and the like are
				// skipped, so paragraphs inside table cells never feed the used-style sets and
				// nested tables are not counted.
				final boolean traverse = shouldTraverse(o);
				if (!traverse)
					traversals.skipChildren();
			}

			private boolean shouldTraverse(final Object o) {
				final boolean v =  (!(o instanceof Tbl)
						&& !(o instanceof P.Hyperlink)
						&& !(o instanceof CTBookmark)
						&& !(o instanceof CTMarkupRange)
						&& !(o instanceof FldChar)  // Note: this doesn't cover possible runs with instrText
						&& !(o instanceof STFldCharType)
						&& !(o instanceof R.Tab)
						&& !(o instanceof CTShape)
						&& !(o instanceof CTPath)
						&& !(o instanceof Body));
				return v;
			}

			public void leave(final Object o, final Traversals traversals) {
			}

		}
		// Visits the body's children with the collector, using the TOC-filtering traversal.
		new TraversalsWithTocFiltered(new TraversalsContext(wordMLPackage)).walkChildrenOnly(body, new MyCallback());

		final List<PropertyValue> usedOutlineStylesList = new ArrayList<PropertyValue>();
		final List<PropertyValue> usedStylesList = new ArrayList<PropertyValue>();
		final List<PropertyValue> usedListStylesList = new ArrayList<PropertyValue>();

		//fill in the used styles, using the known style names
		for (final String styleId: usedStyleIds) {
			// Ids with no matching style definition are dropped; the rest are handled in the order
			// their styles first appeared in the body.
			final Style style = knownStyles.get(styleId);
			if (style != null) {
				// A used style without a name falls back to "#", as in the other branches.
				String styleName = (style.getName() == null || style.getName().getVal() == null ? "#" : style.getName().getVal());
				//use the linked style's name when it is longer
				if (style.getLink() != null && style.getLink().getVal() != null) {
					// Example: a style named "Heading 1" linked to one named "Heading 1 Zchn"
					// takes the longer name, which the suffix strip below turns back into "Heading
					// 1".
					final Style linkedStyle = knownStyles.get(style.getLink().getVal());
					if (linkedStyle != null && linkedStyle.getName() != null && linkedStyle.getName().getVal() != null
							&& linkedStyle.getName().getVal().length() > styleName.length())
						styleName = linkedStyle.getName().getVal();
				}
				//strip the character-style suffix
				styleName = styleName.replaceFirst("\\s*(Zchn|Zeichen)", "");
				// The readable name becomes the property name and the style id its value.
				final PropertyValue pv = new PropertyValue(styleName, styleId);
				// Outline wins over list, and every used style with a definition also goes into
				// the full used-styles list.
				if (availableOutlineStyles.contains(styleId)) {
					usedOutlineStylesList.add(pv);
				} else if (usedListStyleIds.contains(styleId)) {
					usedListStylesList.add(pv);
				}
				usedStylesList.add(pv);
			}
		}

		// Without any used outline style the import is flagged as non-well formatted and each
		// defined style whose name fits the HeadingN pattern is offered instead; none of these was
		// used with text, since a used one would already be an outline style here, so no
		// duplicates arise.
		if (usedOutlineStylesList.isEmpty()) {
			// No used outline style found: mark the import as non-well formatted,
			// and fill in with the defined 'HeadingN'-like styles
			results.setNonWellFormattedImport(true);
			for (final Entry<String, Style> entry : knownStyles.entrySet()) {
				final Style style = entry.getValue();
				final String styleName = (style.getName() == null ? "#" : style.getName().getVal() == null ? "#" : style.getName().getVal().toString());
				if (specialDefaultOutlineStyle.matcher(styleName).matches()) {
					final PropertyValue pv = new PropertyValue(styleName, entry.getKey());
					usedOutlineStylesList.add(pv);
					usedStylesList.add(pv);
				}
			}
		}

		//sort used styles by name
		final StyleComparator cmp = new StyleComparator();
		// Sorting by name fixes the order that the LinkedHashSets below keep, which also removes
		// the arbitrary HashMap order left by the fallback loop.
		Collections.sort(usedOutlineStylesList, cmp);
		Collections.sort(usedStylesList, cmp);
		Collections.sort(usedListStylesList, cmp);

		results.usedOutlineStyles = new LinkedHashSet<PropertyValue>(usedOutlineStylesList);
		results.usedStyles = new LinkedHashSet<PropertyValue>(usedStylesList);
		results.usedListStyles = new LinkedHashSet<PropertyValue>(usedListStylesList);

		// Clearing the flag here stops getResults from running the analysis again.
		resultsEmpty = false;
	}

	protected void analyzeIfRoundTrip() {
		// A DocxToWiki is built only to read its round-trip detector into the results.
		DocxToWiki docxToWiki = new DocxToWiki(wordMLPackage, docxParsingContext);
		results.roundtripDocumentDetector = docxToWiki.getRoundtripDocumentDetector();
	}

	class StyleComparator implements Comparator<PropertyValue> {

		/**
		 * Names are compared ignoring case, character by character, so "Heading 10" sorts before
		 * "Heading 2"; a name that cannot be read counts as an empty string and sorts first.
		 */
		public int compare(final PropertyValue o1, final PropertyValue o2) {
			String name1 = "";
			try {
				name1 = o1.getName();
			} catch (final Exception ex) {}
			String name2 = "";
			try {
				name2 = o2.getName();
			} catch (final Exception ex) {}
			return name1.compareToIgnoreCase(name2);
		}

	}

}
