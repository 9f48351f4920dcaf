package com.oblavel.codebeamer.controller.importexport.export;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.HtmlUtils;

/**
 * Not thread-safe: each resolveImages call stores the request and user in fields that the image
 * fetch reads later.
 */
public class HtmlImagesToWordConverter {

	private static final Logger logger = Logger.getLogger(HtmlImagesToWordConverter.class);

	private UserDto user;
	private HttpServletRequest request;
	private boolean convertDataUriImages = true;

	@Autowired
	private IImageFetcher imageFetcher;

	@Autowired
	private DataUriImages dataUriImages = new DataUriImages();

	private WordExportImageOptions wordExportImageOptions = new WordExportImageOptions();

	public static class Result {
		public String html;
		/** image url-to-binary map. Also contains dropped images.*/
		public Map<String, byte[]> imagesLoaded = Collections.<String, byte[]> emptyMap();

		@Override
		public String toString() {
			return "ImagesFound[# of images:" + imagesLoaded.size() + ", images:" + imagesLoaded.keySet() + "]";
		}
	}

	/**
     * Transforms html image tags to fixed-size images, fetches these images into the result.
     * 
     * @param _request
     *            user http request
     * @param _user
     *            user
     * @param html
     *            input html
     * @return Result containing modified html after image references have been changed to the downloaded images and the loaded images
     */
	public Result resolveImages(HttpServletRequest _request, UserDto _user, String html) {
		this.request = _request;
		this.user = _user;
		// Wiring happens per call, after the request is stored, so the injected fetcher can differ
		// from request to request.
		ControllerUtils.autoWire(this, request);
		return resolveImages(html);
	}
	
	
	/**
	 * @see #resolveImages(HttpServletRequest, UserDto, String) 
	 */
	protected Result resolveImages(String html) {
		if (logger.isDebugEnabled()) {
			logger.debug("Resolving images in html:<" + StringUtils.abbreviate(html, 200));
			logger.debug("HTML:<" + html + ">");
		}

		Result result = new Result();
		if (StringUtils.isBlank(html)) {
			return result;
		}
		Document doc = Jsoup.parse(html);
		// Pretty printing is off so the rewritten html keeps the original whitespace, which
		// matters inside preformatted text.
		doc.outputSettings().prettyPrint(false);

		Elements images = doc.select("img");
		if (logger.isDebugEnabled()) {
			logger.debug("Found " + images.size() + " img elements in html");
		}

		// Keyed by identity because distinct img elements can compare equal; the second pass must
		// find each element's own definition.
		Map<Element, ImageDefinition> imageDefs = new IdentityHashMap<>();
		for (final Element image : images) {
			final ImageDefinition def = ImageDefinition.parse(image);
			if (def != null) {
				imageDefs.put(image, def);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Fetching images");
		}
		// fetchImages rewrites data-uri definitions to their generated file names, so from here on
		// def.getUrl() can differ from the src attribute.
		result.imagesLoaded = fetchImages(imageDefs.values());
		if (logger.isDebugEnabled()) {
			logger.debug("Images fetched:" + result.imagesLoaded.size());
		}

		// With nothing loaded the original html is returned untouched and invalid images are not
		// replaced.
		if (result.imagesLoaded == null || result.imagesLoaded.isEmpty()) {
			result.html = html;
			return result;
		}

		for (final Element image : images) {
			ImageDefinition def = imageDefs.get(image);
			if (def == null) {
			    // invalid image
			    handleInvalidImage(image);
			    continue;
			}

			final String url = def.getUrl();
			if (logger.isDebugEnabled()) {
				logger.debug("Resolving image url:<" + url + ">");
			}
			
			String oldURL = image.attr("src");
			if (!StringUtils.isBlank(url) && !oldURL.equals(url)) {
			    // modify the image src attribute, eg: could have been converted from a data-uri to a file name
                image.attr("src", url); 
			}
			
			// Dropped data-uri images map to an empty array, which normally yields no size and so
			// is handled as invalid.
			byte[] imageBytes = result.imagesLoaded.get(url);
			Dimension imageSize = getImageSize(imageBytes, url);
			if (imageSize == null) {
			    // invalid image, replaced with markup unless it has an "alt" text
			    handleInvalidImage(image);
			    continue;
			}
			if (wordExportImageOptions.isResizeImages()) {
				AdjustedSize sizes = adjustImageSize(imageSize, def);
				if (sizes == null) {
				    // invalid image, replaced with markup unless it has an "alt" text
                    handleInvalidImage(image);
                    continue;
				}
				if (sizes.adjustedSize != null) {
					// Removing first and re-adding moves width and height to the end of the
					// attribute list.
					image.removeAttr("width");
					image.removeAttr("height");
					image.attr("width", String.valueOf(sizes.adjustedSize.width));
					image.attr("height", String.valueOf(sizes.adjustedSize.height));
				}
			}
		}

		String modifiedHTML = doc.html();
		result.html = modifiedHTML;
		logger.info("Resolved images # of images:" + result.imagesLoaded.size());
		return result;
	}

	/**
	 * Keeps the image when invalid images are configured to stay, when options are null, or when
	 * it has alt text; otherwise swaps in the configured markup. Errors are only logged.
	 */
	private void handleInvalidImage(Element image) {
        try {
            if (wordExportImageOptions == null || wordExportImageOptions.isKeepInvalidImages()) {
                return;
            }
            if (!StringUtils.isBlank(image.attr("alt"))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Keeping image as-is, because it has an alt text!" + image);
                }
                return;
            }
            String src = image.attr("src");
            String replacement = getInvalidImageMarkup(src);
            if (logger.isDebugEnabled()) {
                logger.debug("Replacing invalid image <" + src + "> with " + replacement);
            }
            if (replacement == null) {
                return;
            }
            image.after(replacement);
            image.remove();
        } catch (Throwable th) {
            logger.warn("Failed to replace invalid image " + image, th);            
        }
    }

    /**
	 * @param link
	 * @return
	 *         <ul>
	 *         <li>null if not a data-uri image or data-uri conversion is off
	 *         <li>pair(fileName, binary) if a valid data-uri image
	 *         <li>pair(fileName, new byte[0]) if data-uri image is corrupted
	 *         </ul>
	 */
	private Pair<String, byte[]> captureDataUriImages(String link) {
		if (convertDataUriImages && dataUriImages != null) {
			return dataUriImages.captureDataUriImage(link);
		}
		return null;
	}

	static class AdjustedSize {
		Dimension adjustedSize;
		Dimension originalSize;

		public AdjustedSize(Dimension adjustedSize, Dimension originalSize) {
			this.adjustedSize = adjustedSize;
			this.originalSize = originalSize;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Adjust the image size if required.
	 * 
	 * @param naturalSize
	 *            original image size
	 * @param def image-tag definition
	 * @return the adjusted and the original size, or null if the original size is unknown
	 */
	private AdjustedSize adjustImageSize(Dimension naturalSize, ImageDefinition def) {
		// Scaling priority: explicit tag size, else natural size; one given dimension derives the
		// other from the natural aspect, then both shrink to fit the max bounds.
		if (naturalSize == null) {
		    if (logger.isDebugEnabled()) {
		        logger.debug("Can not determine image size, probably not a valid image " + def);
		    }
			return null;
		}

		int width = naturalSize.width;
		int height = naturalSize.height;

		double naturalAspect = computeAspect(width, height);

		if (def == null || (def.getWidth() == null && def.getHeight() == null)) {
			// no image size declaration
		} else {
			if (def.getWidth() == null) {
				height = def.getHeight();
				// Example: natural 400x200 (aspect 2.0) with only height=50 gives width 100.
				width = (int) Math.round(height * naturalAspect);
			} else if (def.getHeight() == null) {
				width = def.getWidth();
				height = (int) Math.round(width / naturalAspect);
			} else {
				width = def.getWidth();
				height = def.getHeight();
			}
		}

		if (wordExportImageOptions != null) {
			Integer maxWidth = wordExportImageOptions.getMaxWidth();
			Integer maxHeight = wordExportImageOptions.getMaxHeight();

			double scaleByWidth = 1.0d;
			if (maxWidth != null && width > maxWidth) {
				scaleByWidth = (double) maxWidth / width;
			}
			double scaleByHeight = 1.0d;
			if (maxHeight != null && height > maxHeight) {
				scaleByHeight = (double) maxHeight / height;
			}
			// The smaller factor wins so both limits hold and the aspect is kept. Example:
			// 1000x500 with max 600x600 gives scale 0.6, so 600x300.
			double scale = Math.min(scaleByWidth, scaleByHeight);

			// adjust if required
			if (scale != 1.0d) {
				// Truncation, not rounding, so the result never exceeds the max.
				width = (int) (width * scale);
				height = (int) (height * scale);
			}
		}

		Dimension adjustedSize = new Dimension(width, height);
		return new AdjustedSize(adjustedSize, naturalSize);
	}

	private static double computeAspect(int imageWidth, int imageHeight) {
		// A zero dimension would make the ratio 0 or infinite, so 1.0 is used and derived sizes
		// copy the given one.
		if (imageWidth == 0 || imageHeight == 0) {
			return 1.0d;
		}
		double aspectRatio = (double) imageWidth / (double) imageHeight;
		return aspectRatio;
	}

	/**
	 * 
	 * @param imageBytes
	 *            image binary
	 * @param imageName
	 *            the original image file name or url
     * @return The natural size of the image, or null if it can not be determined.
	 */
	protected Dimension getImageSize(byte[] imageBytes, String imageName) {
		// Any failure from the fetcher, including runtime errors, counts as "size unknown".
		try {		
			return imageFetcher.getImageSize(imageBytes, imageName);
		} catch(Throwable th) {
			logger.warn("Couldn't determine image size", th);
			return null;
		}
	}

	/**
	 * Returns the html markup for imageName
	 * 
	 * @param imageName
	 *            the image name
	 * @return markup or null if no markup should be generated
	 */
	private String getInvalidImageMarkup(String imageName) {
		final String template = wordExportImageOptions.getInvalidImageMarkupReplacement();
		if (template == null) {
			return null;
		}
		// The name is html-escaped before going into the template, so a crafted src cannot inject
		// markup; the template must hold one %s.
		final String escaped = HtmlUtils.htmlEscape(StringUtils.defaultString(imageName));
		return String.format(template, escaped);
	}

	/**
	 * Fetches imageUrls
	 * 
	 * @param imageDefs
	 *            list of image definitions to load
	 * @return imageUrl-to-binary
	 */
	private Map<String, byte[]> fetchImages(Collection<ImageDefinition> imageDefs) {
		final Map<String, byte[]> images = new LinkedHashMap<>();
		if (imageDefs == null || imageDefs.isEmpty()) {
			return images;
		}
		final Map<String, byte[]> dataURIImages = new LinkedHashMap<>();

		final Set<String> imageUrls = new LinkedHashSet<>();
		
		for (final ImageDefinition def : imageDefs) {
			final String imageUrl = def.getUrl();
			final Pair<String,byte[]> dataUriImage = captureDataUriImages(imageUrl);
			if (dataUriImage != null) {
				// Mutates the shared definition, which the caller relies on to point the src at
				// the generated name.
				def.setUrl(dataUriImage.getKey());
				dataURIImages.put(dataUriImage.getKey(), dataUriImage.getValue());
			} else {	
				imageUrls.add(imageUrl);
			}
		}

		// Duplicate urls are fetched once because the set collapses them.
		final Map<String,byte[]> fetched = ImageFetcher.fetchImages(imageUrls, imageFetcher, this.request, this.user);		
		images.putAll(fetched);
		// Data-uri entries are added last, so on a key clash they replace a fetched entry.
		images.putAll(dataURIImages);
		return images;
	}

	public void setConvertDataUriImages(boolean convertDataUriImages) {
		this.convertDataUriImages = convertDataUriImages;
	}

	public boolean isConvertDataUriImages() {
		return convertDataUriImages;
	}

	public WordExportImageOptions getWordExportImageOptions() {
		return wordExportImageOptions;
	}

	public void setWordExportImageOptions(WordExportImageOptions wordExportImageOptions) {
		this.wordExportImageOptions = wordExportImageOptions;
	}

	public void setImageFetcher(IImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}

}
