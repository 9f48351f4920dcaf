package com.oblavel.codebeamer.mail;

import com.oblavel.codebeamer.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains code to rewrite image references inside mail content HTML body.
 * Images with URL starting with '/images' or '/cb/images' or '/cb/wiki/images' are
 * replaced with absolute full qualified ones, other images with a "not available" image
 */
public class ImageHTMLRewriter {

    private static final Pattern doNotReplace = Pattern.compile("(/cb)?(/wiki)?/images/.*");

    /** Format for parsing a single image attribute of the image tag: name, quote mark, value */
    private static final String ATTR_WITH_SEPARETOR = "\\s+%s=[\"']([^\"']+)";

    /**
     * Captures the tag up to but excluding the closing '>', so end(1) points at the '>' character.
     */
    private static final Pattern imgTag = Pattern.compile("(<img\\s+[^>]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern srcAttr = Pattern.compile(String.format(ATTR_WITH_SEPARETOR, "src"), Pattern.CASE_INSENSITIVE);

    /**
     * @param originalHtml the HTML body containing images
     * @return returns the HTML body with the modified image links
     */
    public static final String rewriteImgs(String originalHtml) {
        StringBuilder buffer = new StringBuilder(StringUtils.defaultString(originalHtml));
        String hostUrl = Config.getCodeBeamerHostUrl();
        String notAvailableUrl = Config.getCodeBeamerBaseUrl() + "/images/not_available.gif";
        String notAvailableImg = "<img border=\"0\" height=\"16\" width=\"16\" title=\"Remote image available only when using the web user interface.\" src=\"" + notAvailableUrl + "\" />";

        int fromIndex = 0;
        while (true) {
            // find all images starting form last position
            Matcher mImg = imgTag.matcher(buffer.substring(fromIndex));
            if (!mImg.find()) {
                break;
            }

            final int imgStartIndex = fromIndex + mImg.start(1);
            final int imgEndIndex = fromIndex + mImg.end(1);
            // Takes one extra character so the element includes the closing '>', and so does the
            // replaced range below.
            final int elementEnd = Math.min(imgEndIndex + 1, buffer.length());
            String imgElement = buffer.substring(imgStartIndex, elementEnd);
            // Moving past the tag keeps each image from being processed twice, including the
            // inserted "not available" tag.
            fromIndex = elementEnd;

            // find the src attribute in the image tag
            Matcher mSrc = srcAttr.matcher(imgElement);
            if (mSrc.find()) {
                String src = mSrc.group(1);
                if (doNotReplace.matcher(src).matches()) {
                    // only insert the host URL before the path
                    final int off = imgStartIndex + mSrc.start(1);
                    buffer.insert(off, hostUrl);
                    // Skips the inserted host URL so the next search starts after this tag's new
                    // end.
                    fromIndex += hostUrl.length();
                } else {
                    buffer.replace(imgStartIndex, imgEndIndex + 1, notAvailableImg);
                    // Resumes after the replacement so its own src pointing to /images is not
                    // rewritten again.
                    fromIndex = imgStartIndex + notAvailableImg.length();
                }
            }
        }

        return buffer.toString();
    }
}
