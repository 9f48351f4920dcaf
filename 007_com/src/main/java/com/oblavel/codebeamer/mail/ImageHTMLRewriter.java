package com.oblavel.codebeamer.mail;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.utils.PatternCache;
import com.oblavel.codebeamer.wiki.refs.ImageReference;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Rewrite the &lt;img&gt; references in an email html to public URLs, so the email client
 * can render the image.
 *
 */
public class ImageHTMLRewriter {
	private static final Logger logger = Logger.getLogger(ImageHTMLRewriter.class);

    private static final Pattern doNotReplaceUrl = Pattern.compile("http://(www\\.)?vendor\\.example/.*");

    /**
     * Entries expire one minute after last access, and at most 100 are kept. Weak keys compare by
     * identity, so only the same String instance hits the cache.
     */
    private LoadingCache<String, String> rewriteImagesCache = CacheBuilder.newBuilder()
        .expireAfterAccess(1, TimeUnit.MINUTES)
        .maximumSize(100)
        .weakKeys()
        .weakValues()
        .recordStats()
        .build(new CacheLoader<String, String>() {
            public String load(String html) throws Exception {
                return _rewriteImgs(html);
            }
        });

    /**
	 * Prepare the html to send it in the Emailable alert.
	 *
	 * @param originalHtml is html with relative paths to "locationURl + /wiki/images"
	 * @return the HTML with the correct public URLs
	 */
    public String rewriteImgs(String originalHtml) {
        String rewritten = this.rewriteImagesCache.getUnchecked(originalHtml);
        if (logger.isDebugEnabled()) {
            logger.debug("Cache stats:" + this.rewriteImagesCache.stats());
        }

        return rewritten;
    }

	private static final PatternCache patternCache = new PatternCache();

	private String _baseUrl = null;
	private String _contextPath = null;


    private static ImageHTMLRewriter instance = new ImageHTMLRewriter();
    public static ImageHTMLRewriter getInstance() {
        return instance;
    }

    public String getBaseUrl() {
        return _baseUrl;
    }

    public ImageHTMLRewriter setBaseUrl(String baseUrl) {
        this._baseUrl = baseUrl;
        return this;
    }

    public String getContextPath() {
        return _contextPath;
    }

    public ImageHTMLRewriter setContextPath(String contextPath) {
        this._contextPath = contextPath;
        return this;
    }

    /**
     * Every img is either made absolute, kept, or replaced by a placeholder. A blank src, or one
     * pointing to an unknown host, is replaced.
     */
    private final String _rewriteImgs(String originalHtml) {
        if (StringUtils.isBlank(originalHtml)) {
            return "";
        }

		// local variable used in the operation so the service is threadsafe
        String hostUrl = _baseUrl;
        if (hostUrl == null) {
            hostUrl = Config.getCodeBeamerBaseUrl(false);
        }

        String contextPath = _contextPath;
        if (contextPath == null) {
        	contextPath = Config.getLocationURL().getContextPath();
		}

        String notAvailableImg = "<img border=\"0\" height=\"16\" width=\"16\" title=\"Remote image available only when using the web user interface.\" src=\"" + ImageReference.EXTERNAL_URL
                + "\" />";

		// load the html to HTMLDocument
		Document doc = Jsoup.parse(originalHtml);
		// XML syntax makes void tags such as img self-closed in the output.
		doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);

        // e.g. http://localhost:8080/ + /wiki/images
        Pattern relativeURLMatcher = patternCache.compileRegexp("(" + contextPath + ")?(/wiki)?/images/.*");

		Elements images = doc.select("img");
		for (Element img : images) {
		    String src = img.attr("src");
            if (logger.isDebugEnabled()) {
                logger.debug("Checking image with src:" + src);
            }
		    boolean keep = false;
		    if (StringUtils.isBlank(src)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Image has no src, so replace it:" + img.outerHtml());
                }
            } else if (doNotReplaceUrl.matcher(src).matches()) {
		        keep = true;

		    } else if (relativeURLMatcher.matcher(src).matches()) {
		        // keep as replace with full url
		        String prefix = hostUrl;
		        // A relative src without the context path gets it added. For example, with
		        // contextPath "/cb", "/wiki/images/a.png" becomes base + "/cb/wiki/images/a.png".
		        if (!StringUtils.isBlank(contextPath) && !src.startsWith(contextPath)) {
		            // the image reference was created without the context path,
		            // so add the configured one, otherwise the public url would be broken
		            prefix += contextPath;
		        }
		        img.attr("src", prefix + src);
                keep = true;

		    } else if (src.startsWith(hostUrl + contextPath)) {
		        // http://some host name/codebeamer/wiki/images
		        // resolve the public image and assume that it is a relative url: /wiki/images

		        String relativeUrl = StringUtils.removeStart(src, hostUrl + contextPath);
		        if (relativeURLMatcher.matcher(relativeUrl).matches()) {
		            keep = true;
		        }
		    }

		    if (!keep) {
		        if (logger.isDebugEnabled()) {
		            logger.debug("Removing image and replacing with not-available image:" + img.outerHtml());
		        }
		        // The placeholder is inserted before removal, so it takes the image's place.
		        img.before(notAvailableImg);
		        img.remove();
		    }
		}

		return doc.html();
    }
}
