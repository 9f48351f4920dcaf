/*
 * Extends the JSPWiki markup parser to track how many source characters have been read, so text
 * mutators can be told where their text sits in the source. Interwiki and image links go to
 * dedicated parsers; the reference elements they return are collected during parsing, resolved in
 * one batch and then rendered against the context. Plain text gets emoticon images, and CSS
 * classes can be mapped to replacement styles. Both tables are static, filled once from
 * configuration when the class loads, and shared by every instance. The context must be a
 * CodeBeamerWikiContext, since several methods cast to it.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.calsanix.jspwiki.parser.WikiDocument;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.wiki.refs.ImageReference;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringEscapeUtils;
import org.jdom.Element;

public class CodeBeamerWikiMarkupParser extends JSPWikiMarkupParser {
	public static final String CB_STARTINDEX = "codebeamer.startIndex";
	public static final String CB_ENDINDEX = "codebeamer.endIndex";
	public static final String CB_ISCAMELCASELINK = "codebeamer.isCamelCaseLink";

    private int readerPos;
    private List<ReferenceElement<?>> references;
	private boolean resolveReferences = true;

    public CodeBeamerWikiMarkupParser(WikiContext context, Reader in) {
		super(context, in);
		// Only an explicit Boolean.FALSE turns resolving off; an absent or other value leaves it
		// on. If the context variable is absent but the page attribute is Boolean.FALSE, the
		// result is false.
		this.resolveReferences = !Boolean.FALSE.equals(context.getVariable("resolveReferences"));
		if (this.resolveReferences && context.getPage() != null) {
			this.resolveReferences = !Boolean.FALSE.equals(context.getPage().getAttribute("resolveReferences"));
		}
    }

	@Override
	public Reader setInputReader(Reader in) {
		Reader result = super.setInputReader(in);
        // The position is reset only for a real reader; passing null keeps the old count.
        if (in != null) {
        	readerPos = 0;
        }
		return result;
	}

    protected JSPWikiMarkupParser createCleanTranslator()
    {
		// A fresh context is built from the same request, project, owner and user, so the nested
		// parser does not share this context's variables. It starts with no reader.
		CodeBeamerWikiContext myContext = (CodeBeamerWikiContext)m_context;
		CodeBeamerWikiContext dummyContext = new CodeBeamerWikiContext(myContext.getHttpRequest(), myContext.getProject(), myContext.getOwner(), myContext.getUser());
        return new CodeBeamerWikiMarkupParser(dummyContext, null);
    }
    
    public boolean isResolveReferences() {
		return resolveReferences;
	}
    
    public void setResolveReferences(boolean resolveReferences) {
		this.resolveReferences = resolveReferences;
	}

    @Override
	public WikiDocument parse() throws IOException {
    	// Cleared first so references from an earlier parse are not resolved or returned again;
    	// createLink refills it while the base parse runs.
    	references = null;
		WikiDocument result = super.parse();
		if (resolveReferences && references != null && !references.isEmpty()) {
			CodeBeamerWikiContext context = (CodeBeamerWikiContext)m_context;
			// All collected holders are resolved in one call before any of them renders, so
			// rendering sees the resolved data.
			EntityCache.getInstance(context.getUser()).resolveHolderRefs(references, false);
            for (ReferenceElement<?> reference : references) {
            	reference.render(context);
            }
		}

        return result;
	}

	/**
	 * Gets the {@link ReferenceHolderDto}s, that were parsed from the wiki markup.
     *
	 * @return the references
	 */
    public Collection<? extends ReferenceHolderDto> getReferences() {
		// Null before parsing, or when the last parse produced no reference elements. The live
		// list is returned, not a copy.
		return references;
	}

	protected Element makeCamelCaseLink( String wikiname ) {
		// The flag is TRUE only while the base class builds the link, so code reached from that
		// call can tell a camel-case link apart.
		m_context.setVariable(CB_ISCAMELCASELINK, Boolean.TRUE);
		Element element = super.makeCamelCaseLink(wikiname);
		m_context.setVariable(CB_ISCAMELCASELINK, Boolean.FALSE);

		return element;
	}

	@SuppressWarnings("all")
	protected String callMutatorChain( Collection list, String text )
	{
		// The start is counted back from the current position by the source length of the text;
		// unescaping makes an entity such as &amp; count as one character. With readerPos 20 and
		// text "a&amp;b" (3 characters once unescaped), start is 20 - 3 - 1 = 16 and end is 19.
		m_context.setVariable(CB_STARTINDEX, new Integer(this.readerPos - StringEscapeUtils.unescapeHtml(text).length() - 1));
		m_context.setVariable(CB_ENDINDEX,   new Integer(this.readerPos - 1));

		return super.callMutatorChain(list, text);
	}

    @Override
    protected int nextToken() throws IOException  {
    	int token = super.nextToken();
    	// End of stream (-1) consumes nothing, so it is not counted.
    	if (token != -1) {
    		this.readerPos++;
    	}
    	return token;
    }

    @Override
	protected void pushBack( int c ) throws IOException {
		super.pushBack(c);
        // Mirrors nextToken, so a read followed by a push-back leaves the position unchanged.
        if (c != -1 && m_in != null) {
        	this.readerPos--;
        }
	}

    protected int getReaderPos() {
		return readerPos;
	}

    @Override
	protected Element createLink( int linkType, String linkText, String linkRef, String text, String section ) {
        Element element = null;

		// 7: interwiki link, 1000: image reference
		if( linkType == 7 ) {
            element = InterwikiLinkParser.parse((CodeBeamerWikiContext)m_context, linkText, linkRef, text);
		} else if( linkType == 1000 ) {
			element = ImageReference.parse((CodeBeamerWikiContext)m_context, text, linkRef);
		}
		
        // Any other link type, or a dedicated parser that returned null, falls back to the base
        // link handling.
        if (element == null) {
        	element = super.createLink(linkType, linkText, linkRef, text, section);
        } else if (element instanceof ReferenceElement) {
            if (references == null) {
            	references = new ArrayList<ReferenceElement<?>>();
            }
			references.add((ReferenceElement<?>)element);
        }
		
		return element;
	}

	/**
	 * Static and shared by all instances; written only by the static initializer below.
	 */
	private static Map<String, String> styles = new HashMap<String, String>();
	private static Map<String, String> emoticons = new HashMap<String, String>();

	protected String overrideStyle(String clazz, String style) {
		if (clazz != null) {
			// Keys are lowercased when read, so class matching ignores case. With no class or no
			// match, the given style is returned unchanged.
			String overridingStyle = styles.get(clazz.toLowerCase());
			if (overridingStyle != null) {
				style = overridingStyle;
			}
		}

		return style;
	}

	@SuppressWarnings("all")
	protected static void readStyles() {
		Configuration config = Config.getConfiguration();
		String prefix = "wiki.styles.style";
		// The number of entries is taken from the count of name attributes, and each entry is then
		// read by index. An entry missing its name or value is skipped, and a later duplicate name
		// overwrites an earlier one.
		List entryNames = config.getList(prefix + "[@name]");
		for(int i=0; i<entryNames.size(); i++) {
            String name = config.getString(prefix + "(" + i + ")[@name]", null);
            String value = config.getString(prefix + "(" + i + ")", null);
            if(name != null && value != null) {
                styles.put(name.trim().toLowerCase(), value.trim());
            }
        }
	}

	@SuppressWarnings("all")
	protected static void readEmoticons() {
		Configuration config = Config.getConfiguration();
		String prefix = "wiki.emoticons.emoticon";
		List entryNames = config.getList(prefix + "[@name]");
		// Configured emoticons replace the built-in set entirely; the defaults apply only when
		// none are configured. Names are trimmed but keep their case, unlike style names.
		if (! entryNames.isEmpty()) {
			for(int i=0; i<entryNames.size(); i++) {
				String name = config.getString(prefix + "(" + i + ")[@name]", null);
				String value = config.getString(prefix + "(" + i + ")", null);
				if(name != null && value != null) {
					emoticons.put(name.trim(), value.trim());
				}
			}
		} else {
			//default:
			emoticons.put("(/)", "/images/emoticons/check.");
			// Each path ends in a dot because handlePlainText appends the image extension.
			emoticons.put("(x)", "/images/emoticons/error.");
			emoticons.put("(!)", "/images/emoticons/warning.");
			emoticons.put("(+)", "/images/emoticons/plus.");
			emoticons.put("(-)", "/images/emoticons/minus.");
			emoticons.put("(?)", "/images/emoticons/question.");
			emoticons.put("(y)", "/images/emoticons/yes.");
			emoticons.put("(n)", "/images/emoticons/no.");
			emoticons.put("(*)", "/images/emoticons/star.");
			emoticons.put("<3", "/images/emoticons/heart.");
			emoticons.put("(heart)", "/images/emoticons/heart.");
			emoticons.put(":)", "/images/emoticons/smile.");
			emoticons.put(":-)", "/images/emoticons/smile.");
			emoticons.put(":(", "/images/emoticons/sad.");
			emoticons.put(":l", "/images/emoticons/sad.");
			emoticons.put(":|", "/images/emoticons/sad.");
			emoticons.put("%-(", "/images/emoticons/sad.");
			emoticons.put(":-(", "/images/emoticons/sad.");
			emoticons.put(";)", "/images/emoticons/wink.");
			emoticons.put("*)", "/images/emoticons/wink.");
			emoticons.put(";-)", "/images/emoticons/wink.");
			emoticons.put(":D", "/images/emoticons/grin.");
			emoticons.put(":-D", "/images/emoticons/grin.");
			emoticons.put(":O", "/images/emoticons/shocked.");
			emoticons.put(":-O", "/images/emoticons/shocked.");
			emoticons.put("=-O", "/images/emoticons/shocked.");
			emoticons.put(":P", "/images/emoticons/tongue.");
			emoticons.put(":p", "/images/emoticons/tongue.");
			emoticons.put(":-P", "/images/emoticons/tongue.");
			emoticons.put("B)", "/images/emoticons/cool.");
			emoticons.put("B-)", "/images/emoticons/cool.");
			emoticons.put("8-)", "/images/emoticons/cool.");
			emoticons.put(":@", "/images/emoticons/angry.");
			emoticons.put(":-@", "/images/emoticons/angry.");
			emoticons.put(">:O", "/images/emoticons/angry.");
			emoticons.put(">:(", "/images/emoticons/angry.");
			emoticons.put("0:)", "/images/emoticons/angel.");
			emoticons.put("(angel)", "/images/emoticons/angel.");
			emoticons.put("|)", "/images/emoticons/sleeping.");
			emoticons.put("|-)", "/images/emoticons/sleeping.");
			emoticons.put("(doh)", "/images/emoticons/doh.");
			emoticons.put("(devil)", "/images/emoticons/devil.");
			emoticons.put("(rotfl)", "/images/emoticons/rotfl.");
			emoticons.put(":*", "/images/emoticons/kissing.");
			emoticons.put(":-*", "/images/emoticons/kissing.");
		}
	}
	
	static {
		// Static initializers run in textual order, so the map fields above already exist when
		// these calls fill them.
		readStyles();
		readEmoticons();
	}

	protected String handlePlainText( String string ) {
		String contextPath = Config.getLocationURL().getContextPath();
		// Each emoticon is searched across the whole string, including text already changed by
		// earlier emoticons.
		for(String src : emoticons.keySet()) {
			int start = 0;
			while ((start = string.indexOf(src, start)) != -1) {
				int end = start + src.length();
				// emoticon found, check borders
				char before = start > 0 ? string.charAt(start - 1) : ' ';
				char after = end < string.length() ? string.charAt(end) : ' ';
				if (Character.isWhitespace(before) && (Character.isWhitespace(after) || after == '!' || after == '.' || after == '?' || after == ',' || after == ';')) {
					// replace
					if (browserDependentImageFileExtension == null) {
						final UserAgent userAgent = new UserAgent(m_context.getHttpRequest());
						final boolean ie6 = userAgent.ie != 0.0d && userAgent.ie < 7.0d;
						browserDependentImageFileExtension = ie6 ? "gif" : "png";
					}
					final String image = emoticons.get(src);
	
					final String html = "<img class='emoticon' src='" + contextPath + image + browserDependentImageFileExtension + "' title='" + src + "' alt='" + src + "' />";
					String head = string.substring(0, start);
					String tail = string.substring(end);
					string = head + html + tail;
					// The search resumes just after the inserted HTML, so the replacement is never
					// scanned again for this emoticon; without a match it resumes right after the
					// token.
					end = head.length() + html.length();
				}
				start = end;
			}
		}
		return string;
	}

	@Override
	protected void finalize() throws Throwable {
		// Drops the collected reference list before the base finalizer runs.
		this.references = null;
		super.finalize();
	}

	/**
	 * The file extension of the emoticons to use, based on the browser version
	 */
	private String browserDependentImageFileExtension = null;
}
