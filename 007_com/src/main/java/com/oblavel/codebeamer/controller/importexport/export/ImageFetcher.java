/*
 * Turns image URLs found in exported content into byte streams, keeping results in an Ehcache
 * cache supplied through setImageCache. getImageStream wraps getImageStreamForCache in a
 * WithCache; the lookup routes each URL by its path: displayDocument artifacts or tracker-item
 * attachments, wiki attachments, files under images/, temp-storage entries, other base-URL
 * resources run through the local request dispatcher, and finally plain http(s) URLs. Each hit is
 * paired with a flag telling whether reading it was checked against the user, and that flag picks
 * the cache key. The static fetchImages drives any IImageFetcher over a set of URLs and collects
 * the bytes.
 */
package com.oblavel.codebeamer.controller.importexport.export;

import com.calsanix.jspwiki.attachment.Attachment;
import com.calsanix.jspwiki.attachment.AttachmentManager;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageController;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.controller.utils.BufferedHttpResponseWrapper;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.ehcache.WithCache;
import com.oblavel.codebeamer.utils.images.ImageUtils;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import net.sf.ehcache.Cache;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.FileCopyUtils;

/**
 * Provides images for processing
 */
public class ImageFetcher implements IImageFetcher {

	private static final Logger logger = Logger.getLogger(ImageFetcher.class);

	/**
	 * Holds image bytes (see convertToCache) under either the plain URL or the user-prefixed URL
	 * key.
	 */
	private Cache imageCache;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TempStorageService tempStorageService;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Override
	public InputStream getImageStream(HttpServletRequest request, UserDto user, String imageUrl) {
		// Key built from the user's string form plus the URL; used when the content was read with
		// the user's rights, so other users never share that entry.
		final String USER_DEPENDENT_CACHE_KEY = user + "-" + imageUrl;
		final WithCache<String, InputStream> withCache = new WithCache<String, InputStream>(imageCache, null) {

			@Override
			protected String[] getCacheKeys(InputStream data) {
				// Offers both key forms for this URL; the supplier below chooses which single key
				// a freshly loaded image is stored under.
				return new String[] { USER_DEPENDENT_CACHE_KEY, imageUrl };
			}

			@Override
			protected InputStream convertFromCache(Object cachedObject) {
				// The cache keeps raw bytes, so every hit gets its own new stream positioned at
				// the start.
				return new ByteArrayInputStream((byte[]) cachedObject);
			}

			@Override
			protected Object convertToCache(InputStream data) {
				try {
					// Marking before the copy and resetting after it leaves the stream readable
					// again for the caller; the supplier hands in a ByteArrayInputStream, which
					// supports mark and reset.
					data.mark(Integer.MIN_VALUE);
					byte[] cachedObject = FileCopyUtils.copyToByteArray(data);
					data.reset();
					return cachedObject;
				} catch (IOException e) {
					throw new CodebeamerRuntimeException(e);
				}
			}

		};

		InputStream result = withCache.callWithKeySupplier(new Supplier<Pair<InputStream, String[]>>() {

			@Override
			public Pair<InputStream, String[]> get() {
				try {
					// obtain image data
					final Pair<? extends InputStream, Boolean> data = getImageStreamForCache(request, user, imageUrl);
					// A missing image yields a null result, so nothing is cached for it.
					if (data == null || data.getLeft() == null) {
						return null; // nothing to cache
					}
					// Wiki attachments, documents and dispatched base-URL resources carry true and
					// use "user-url"; files under images/, temp-storage data and external URLs
					// carry false and share the bare URL key across users.
					final String cacheKey = Boolean.TRUE.equals(data.getRight()) ? USER_DEPENDENT_CACHE_KEY : imageUrl;

					// consume the stream and re-create it as an in-memory stream
					final byte[] bytes = FileCopyUtils.copyToByteArray(data.getLeft());

					// Reading the source fully here closes the dependency on the original resource
					// stream and gives convertToCache a stream it can mark and reset.
					return Pair.of(new ByteArrayInputStream(bytes), new String[] { cacheKey });
				} catch (Exception ex) {
					// Any failure, including the TransformerException from the lookup, reaches
					// callers as an unchecked exception.
					throw new CodebeamerRuntimeException(ex);
				}
			}
		});

		return result;
	}

	/**
	 * Get the image stream based on URL
	 * 
	 * @return (pair of) the image and whether it depends on the user, or null if not found
	 */
	private Pair<? extends InputStream, Boolean> getImageStreamForCache(HttpServletRequest request, UserDto user,
			String imageUrl) throws TransformerException {
		String baseUrl = Config.getCodeBeamerBaseUrl(true);
		try {
			String relativeUrl;
			if (imageUrl.startsWith(baseUrl)) {
				relativeUrl = StringUtils.substringAfter(StringUtils.substringAfter(imageUrl, baseUrl), "/");
			} else {
				relativeUrl = StringUtils.substringAfter(imageUrl, request.getContextPath() + "/");
			}
			if (StringUtils.indexOf(relativeUrl, "displayDocument") == 0) {
				// The appended "&" terminates the last parameter, so substringBetween finds a
				// value even for the final one, e.g. "...&artifact_id=68&" gives "68".
				imageUrl +="&";
				/*
				 *  the displayDocument is usually called in one of the following forms:
				 *  "displayDocument?name=errordoc&amp;artifact_id=68&amp;task_id=417&amp;revision=370&amp;rev=true&themeName=dark&design=wiki" or
				 *  "displayDocument?name=errordoc&amp;artifact_id=68&themeName=dark&design=wiki" or
				 *  "displayDocument?name=errordoc&amp;doc_id=68&themeName=dark&design=wiki" or
				 */
				final Integer docId = NumberUtils.createInteger(imageUrl.contains("doc_id=")?StringUtils.substringBetween(imageUrl, "doc_id=", "&"):StringUtils.substringBetween(imageUrl, "artifact_id=", "&"));
				// An absent parameter gives null from substringBetween and createInteger, so
				// taskId null selects the document branch and a null revision is passed on as is.
				final Integer taskId = NumberUtils.createInteger(StringUtils.substringBetween(imageUrl, "task_id=", "&"));
				final Integer revision = NumberUtils.createInteger(StringUtils.substringBetween(imageUrl, "revision=", "&"));
				if (docId != null) {
					// Without a task id the document content itself is read; with one, the
					// attachments of that tracker item revision are filtered down to the one whose
					// id equals docId.
					if(taskId == null) {
						VersionReferenceDto<ArtifactDto> revisionReference = new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, docId, revision);
						BinaryStreamDto content = artifactManager.getContent(user, revisionReference, ArtifactManager.SILENTLY);
						if (content != null) {
							return Pair.of(content.getInputStream(), true);
						}
					} else {
						TrackerItemRevisionDto itemRevision = trackerItemDao.findRevision(user, taskId, revision);
						Map<ArtifactDto, BinaryStreamDto> attachments = trackerItemManager.downloadAttachments(user, itemRevision, new Predicate<ArtifactDto>() {

							@Override
							public boolean apply(@Nullable ArtifactDto input) {
								return docId.equals(input.getId());
							}
						}, ArtifactManager.SILENTLY);
						// Only the first matching attachment is used.
						if (attachments.size() > 0) {
							BinaryStreamDto content = attachments.values().iterator().next();
							return Pair.of(content.getInputStream(),true);
						}
					}
				}
			} else if (StringUtils.indexOf(relativeUrl, "proj/wiki/attach/") == 0) {
				// identify attachment
				String attachmentName = StringUtils.substringBefore(StringUtils.substringAfter(relativeUrl, "/attach/"), "?");
				// attachment names might contain special characters encoded
				attachmentName = URLDecoder.decode(attachmentName, "UTF-8");
				if (StringUtils.isNotBlank(attachmentName)) {
					// obtain image directly
					AttachmentManager attachmentManager = WikiBootstrap.getInstance().getWikiEngine()
							.getAttachmentManager();
					Attachment attachment = attachmentManager.getAttachmentInfo(attachmentName);
					// its page is named by the wiki page's id: returned (and cached for this user) only if the user may read that page
					if (artifactManager.findById(user, new Integer(attachment.getParentName())) != null) {
						return Pair.of(attachmentManager.getAttachmentStream(attachment), true);
					}
				}
			} else if (StringUtils.indexOf(relativeUrl, "images/") == 0) {
				// load local file
				String filePath = request.getSession().getServletContext().getRealPath(relativeUrl);
				File file = new File(filePath);
				try {
					return Pair.of(new FileInputStream(file), false);
				} catch (FileNotFoundException e) {
					// A missing file falls through to the dispatcher and URL attempts below.
					logger.debug("File not found on server: " + filePath);
					// no return here, go further
				}
			} else if (StringUtils.indexOf("/"+relativeUrl, "/tmp.spr") == 0) {
				final TempStorageService.StoreData imagedata = TempStorageController.getStoredImageData(relativeUrl, tempStorageService);
				if (imagedata != null) {
					return Pair.of(new ByteArrayInputStream(imagedata.getData()),false);
				}
			}
			// Reached both for unmatched paths and when a branch above found nothing; the resource
			// is rendered within the current user's request, hence flagged user dependent.
			if (imageUrl.startsWith(baseUrl)) {
				// for all other internal resources, use the local request dispatcher aka execute as a direct local URL
				try {
					final BufferedHttpResponseWrapper response = ControllerUtils.execLocalRequest(request, null, "/"+relativeUrl, false);
					if (response != null) {
						byte[] data = response.getContentAsByteArray();
						if (data != null) {
							return Pair.of(new ByteArrayInputStream(data),true);
						}
					}
				} catch (Throwable th) {
					// A dispatch failure is only logged, so a base URL still gets the http(s)
					// attempt below.
					logger.info("Failed to load local url <"+imageUrl+"> using request-dispatcher", th);
				}
			}
			if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
				// let's try the URL
				URL url = new URL(imageUrl);
				try {
					// URLs outside the base URL are refused when their host resolves to a
					// loopback, site-local, link-local or wildcard address, and the lookup ends
					// with null.
					if (!imageUrl.startsWith(baseUrl) && isInternalHost(url.getHost())) {
						logger.warn("Image URL host is not allowed: " + imageUrl);
						return null;
					}
					return Pair.of(url.openStream(), false);
				} catch (Throwable ex) {
					// Any failure here, including an unresolvable host, is logged and leads to a
					// null result rather than an exception.
					logger.warn(ex.toString(),ex);
					String manipulatedHref = url.getFile();
					logger.info("Using href <" + manipulatedHref + "> instead of <" + imageUrl + ">");
					imageUrl = manipulatedHref;
				}
			}
		} catch (Throwable ex) {
			// Other failures, such as a bad number in a parameter or a decoding error, are
			// rethrown as TransformerException.
			logger.error("Can't resolve URI " + imageUrl, ex);
			throw new TransformerException(ex);
		}
		return null; // no image found
	}

	/**
	 * Checks every address the host resolves to; one local address is enough to return true, and a
	 * failed resolution throws UnknownHostException.
	 */
	private static boolean isInternalHost(String host) throws IOException {
		for (InetAddress address : InetAddress.getAllByName(host)) {
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
				return true;
			}
		}
		return false;
	}

	public void setImageCache(Cache imageCache) {
		this.imageCache = imageCache;
	}

	/**
	 * Fetches the images from given URLs.
	 * @param imageUrls the set of image URLS identifying the image
	 * @param imageFetcher an external image fetcher
	 * @param request the current HTTP request
	 * @param user the current user
	 * @return the fetched images as byte array mapped by their URLs
	 */
	public static Map<String, byte[]> fetchImages(Set<String> imageUrls,
			IImageFetcher imageFetcher, HttpServletRequest request, UserDto user) {
		// Sized to the number of URLs, the most entries the map can hold.
		Map<String, byte[]> imageParts = new HashMap<String, byte[]>(imageUrls.size());

		for (String imageUrl : imageUrls) {
			if(imageParts.containsKey(imageUrl)) {
				//already fetched
				continue;
			}
			try {
				logger.info("Fetching image:<" + imageUrl + ">");
				SafeStopWatch sw = new SafeStopWatch();
				sw.start();
				// Only the fetch itself is timed; reading the returned stream afterwards is not.
				InputStream inputStream = imageFetcher.getImageStream(request, user, imageUrl);
				sw.stop();
				logger.info("Fetched image in "+sw.getLastTaskTimeMillis()+" ms");
				// A null stream means no image was found, so that URL is left out of the result
				// map.
				if (inputStream != null) {
					byte[] bytes = FileCopyUtils.copyToByteArray(inputStream);
					imageParts.put(imageUrl, bytes);
				}
			} catch (Exception ex) {
				// log error and continue
				logger.error("Failed to resolve image URL <" + imageUrl + ">", ex);
			}
		}

		return imageParts;
	}

	@Override
	public Dimension getImageSize(byte[] imageBytes, String imageName) {
		// Measures from the bytes already fetched, so callers pass values taken from the
		// fetchImages result.
		return ImageUtils.getImageSize(imageBytes, imageName);
	}

}
