/*
 * Renders one picture block from a plugin body that holds bracketed wiki image references. execute
 * reads the display, size, style and class parameters. splitBody cuts each [..] reference out of
 * the body, and resolveWikiMarkup turns each reference into HTML and pulls out a src and a caption
 * with regexes. The first image becomes the main picture and the others fill two index-aligned
 * lists. Everything goes into a Velocity context and is rendered by one template.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.calsanix.jspwiki.plugin.WikiPlugin;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A simple plugin that shows a picture in a little bit fancier way.
 */
public class ThumbnailImagePlugin implements WikiPlugin {
	/**
	 * resolveWikiRerenceOfImage tries these patterns in the order title, alt, plain, and the first
	 * pattern that finds a match decides the src and the caption.
	 */
	private static final Pattern IMAGE = Pattern.compile("<img.*src=\"(.*?)\".*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	private static final Pattern IMAGE_WITH_ALT = Pattern.compile("<img.*src=\"(.*?)\".*alt=\"(.*?)\".*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	/**
	 * Group 1 is the href and group 2 the img src, the reverse of the order in IMAGE_WITH_ALT.
	 */
	private static final Pattern IMAGE_WITH_TITLE = Pattern.compile("<a href=\"(.*)\"><img.*src=\"(.*?)\".*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	
	private static TemplateRenderer templateRenderer = TemplateRenderer.getInstance();

	/**
	 * Used for both width and height when a parameter is absent, so a missing width becomes the
	 * string "200".
	 */
	public final int THUMBNAIL_SIZE = 200;
	
	private static final List<String> displayOptions = Arrays.asList("both", "thumbnail", "link");
	
	public final static String PARAM_SRC = "src";
	public final static String PARAM_CAPTION = "caption";
	public final static String PARAM_LINK_TEXT = "linkText";
	public final static String PARAM_DISPLAY = "display";
	public final static String PARAM_THUMBNAIL_WIDTH = "width";
	public final static String PARAM_THUMBNAIL_HEIGHT = "height";
	public final static String PARAM_STYLE = "style";
	public final static String PARAM_CLASS = "class";

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;
	
	/**
	 * @see com.calsanix.jspwiki.plugin.WikiPlugin
	 *      #execute(com.calsanix.jspwiki.WikiContext, java.util.Map)
	 */
	@Override
	public String execute(WikiContext context, Map params) throws PluginException {
		// Runs before anything else because resolveWikiRerenceOfImage calls the injected
		// wikiMarkupProcessor.
		ControllerUtils.autoWire(this, context.getHttpRequest());
		
	    String linkText   =  (params.get(PARAM_LINK_TEXT) != null) ? (String)params.get(PARAM_LINK_TEXT) : "";
	    // The raw linkText is passed rather than the defaulted one so that "absent" stays null;
	    // with no linkText the display is "thumbnail" whatever display says.
	    String display = getDisplayOption((String)params.get(PARAM_LINK_TEXT), (String)params.get(PARAM_DISPLAY));
	    String thumbailWidth = params.get(PARAM_THUMBNAIL_WIDTH) == null ? String.valueOf(THUMBNAIL_SIZE) : (String)params.get(PARAM_THUMBNAIL_WIDTH);
	    String thumbailHeight = params.get(PARAM_THUMBNAIL_HEIGHT) == null ? String.valueOf(THUMBNAIL_SIZE) : (String)params.get(PARAM_THUMBNAIL_HEIGHT);
	    String style = params.get(PARAM_STYLE) != null ? (String)params.get(PARAM_STYLE) : "";
	    String cssClass = params.get(PARAM_CLASS) != null ? (String)params.get(PARAM_CLASS) : "";
	    
	    String body = (String) params.get("_body");	    
	    
	    List<String> wikiReferences = splitBody(body);
	    
	    List<WikiImage> images = resolveWikiMarkup(context, wikiReferences);
	    
		String caption = "";
		String src = "";
		List<String> additinalSrcs = new ArrayList<String>();
		List<String> additionalCaptions = new ArrayList<String>();
		
		// With three resolved images, index 0 gives src and caption, and indices 1 and 2 go in
		// order into both lists, so the two lists stay aligned.
		if (images.size() > 0) {
			src = images.get(0).getSrc();
			caption = images.get(0).getCaption();
			
			for (int i = 1; i < images.size(); i++) {
				additinalSrcs.add(images.get(i).getSrc());
				additionalCaptions.add(images.get(i).getCaption());
			}
		
		}
		
		VelocityContext velContext = new VelocityContext();
		velContext.put(PARAM_SRC, src);
		velContext.put(PARAM_DISPLAY, display);
		velContext.put(PARAM_CAPTION, caption);
		// A new random id on each call keeps several blocks on one page distinct.
		velContext.put("uuid", UUID.randomUUID().toString());
		velContext.put(PARAM_THUMBNAIL_WIDTH, thumbailWidth);
		velContext.put(PARAM_THUMBNAIL_HEIGHT, thumbailHeight);
		velContext.put("additinalSrcs", additinalSrcs);
		velContext.put("additionalCaptions", additionalCaptions);
		velContext.put("pictureCounterString", getPictureCounterString(context));
		velContext.put(PARAM_STYLE, style);
		velContext.put(PARAM_CLASS, cssClass);
		velContext.put(PARAM_LINK_TEXT, linkText);
		
		return renderPluginTemplate(velContext, context.getHttpRequest().getLocale());
	}

	/**
	 * Examples: linkText "x" with display "link" gives "link"; linkText "x" with display "foo" or
	 * null gives "both"; a null linkText gives "thumbnail" even with display "link".
	 */
	private String getDisplayOption(String linkText, String display) {
		String result = "thumbnail";

		if (linkText != null) {
			if (isValidDisplayOption(display)) {
				result = display;
			} else {
				result = "both";
			}
		}
		return result;
	}

	private boolean isValidDisplayOption(String display) {
		// contains is case-sensitive, so "Link" is not valid and the result falls back to "both".
		return display != null && displayOptions.contains(display);
	}

	/**
	 * Extracts the bracketed wiki references like [image.JPG] from the body.
	 */
	private List<String> splitBody(String body) {
		List<String> result = new ArrayList<String>();
		
		// Text outside brackets is dropped, and an empty body yields an empty list.
		StringBuilder sb = new StringBuilder(body);
		
		int indexOfOpenBracket =  sb.indexOf("[");
		
		while (indexOfOpenBracket != -1) {
			// The search for "]" starts at the "[" just found, so "[a[b]" is taken whole as one
			// reference.
			int indexOfCloseBracket = sb.indexOf("]", indexOfOpenBracket);
			
			if (indexOfCloseBracket == -1) {
				// An unmatched "[" ends the scan, and any later text is ignored.
				break;
			}
			
			String wikiMarkup = sb.substring(indexOfOpenBracket, indexOfCloseBracket +1 );
			result.add(wikiMarkup);
			
			// The extracted text is removed so that the next search from the start does not find
			// the same "[" again.
			sb.replace(indexOfOpenBracket, indexOfCloseBracket + 1, "");
			
			indexOfOpenBracket =  sb.indexOf("[");
		}
	
		return result;
	}

	private List<WikiImage> resolveWikiMarkup(WikiContext context, List<String> wikiReferences) {
		List<WikiImage> images = new ArrayList<WikiImage>();
		 
		for (String wikiReference : wikiReferences) {
			WikiImage image = resolveWikiRerenceOfImage(context, wikiReference);
			// References that render to no recognised img tag are skipped, so the list holds only
			// resolved images, in body order.
			if (image!= null) {
				images.add(image);
			}
		} 	
		return images;
	}

	private String getPictureCounterString(WikiContext context) {
		String message = SimpleMessageResolver.getInstance(context.getHttpRequest()).getMessage("wiki.thumbnail.slideshow");
		// The fallback keeps the %1 and %2 placeholders that the template fills with the position
		// and the total.
		return message == null ? "Image %1 of %2" : message;
	}

	/**
	 * Resolves a wiki reference like [image.JPG] to the src and caption of the rendered img tag.
	 */
	private WikiImage resolveWikiRerenceOfImage(WikiContext context, String wiki) {
		// The context must be a CodeBeamerWikiContext, otherwise the cast throws
		// ClassCastException.
		CodeBeamerWikiContext cbWikiContext = (CodeBeamerWikiContext)context;	
		
		boolean useExternalLinks = cbWikiContext.isUseExternalLinks();
		boolean useOutlinkImage = cbWikiContext.isUseOutLinkImage();
	
		// Both link flags are turned off only for this rendering and are restored in finally, even
		// if transformToHtml throws, so the shared context is left as it was found.
		try {
			cbWikiContext.setUseExternalLinks(false);
			cbWikiContext.setUseOutlinkImage(false);
		
			String html = this.wikiMarkupProcessor.transformToHtml(wiki, "W", false, false, cbWikiContext);
			Matcher imageWithTitleMatcher = IMAGE_WITH_TITLE.matcher(html);
			Matcher imageWithAltMatcher = IMAGE_WITH_ALT.matcher(html);
			Matcher imageMatcher = IMAGE.matcher(html);
			WikiImage result = null;
			if (imageWithTitleMatcher.find()) {
				String src = imageWithTitleMatcher.group(2);
				String caption = imageWithTitleMatcher.group(1);
				// A linked image uses its href as caption unless the href has a "/"; for example
				// "Diagram" stays, while "/files/x.png" becomes "".
				caption = caption.indexOf("/") == -1 ? caption: "";
				result = new WikiImage(src, caption);
			} else if (imageWithAltMatcher.find()) {
				String src = imageWithAltMatcher.group(1);
				String caption = imageWithAltMatcher.group(2);
				// An alt caption is blanked only when it contains "//".
				caption = caption.indexOf("//") == -1 ? caption: "";
				result = new WikiImage(src, caption);
			} else if (imageMatcher.find()) {
				String src = imageMatcher.group(1);
				String caption = "";
				result = new WikiImage(src, caption);
			}

			// Stays null when no pattern matches, and resolveWikiMarkup then skips the reference.
			return result;
		} finally {
			cbWikiContext.setUseExternalLinks(useExternalLinks);
			cbWikiContext.setUseOutlinkImage(useOutlinkImage);
		}
	}
	
    private String renderPluginTemplate(VelocityContext context, Locale locale) {
        String rendered = templateRenderer.renderTemplateOnPath("wiki-plugin/thumbnailimage-plugin.vm", context, 
                new TemplateRenderer.Parameters(locale, false));
        return rendered;        
    }
	
	/**
	 * Holds the src and caption taken from one rendered image.
	 */
	class WikiImage {
		private String src;
		private String caption;
		
		public WikiImage(String src, String caption) {
			super();
			this.src = src;
			this.caption = caption;
		}
		public String getSrc() {
			return src;
		}
		public String getCaption() {
			return caption;
		}	
		
	}
}
