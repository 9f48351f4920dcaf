package com.oblavel.codebeamer.wiki.hook;

import com.Ostermiller.util.MD5;
import com.calsanix.jspwiki.plugin.PluginManager;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.Base64;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.activemq.util.ByteArrayInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper class for DataUriConverter(filters). It is stateful and collects data-uris (embedded images).
 * The collected data is stored per-request and can be attached to the uploads by calling {@link #attachDataUriImagesToUploads(UploadStorage.UploadConversation)}.
 * 
 * Resulting images will be stored in the {@link #dataUriAttachments} which can be later on processed as uploads.
 * 
 */
public class DataUriConverter
{
	private static final Logger logger = Logger.getLogger(DataUriConverter.class);

	/**
	 * Group 1 is lazy and the charset part optional, so "data:image/png;charset=utf-8;base64,..."
	 * yields "png" as type; the data group allows only base64 characters, so with matches() any
	 * other character rejects the src.
	 */
	public static final String _DATA_URI_IMAGE_REGEXP_STRING = "data:image/(.*?)(?:;charset=.*?)?;base64,(?<data>[0-9a-zA-Z\\+/=]*)";
	//regexp-group1 contains the image type (e.g png, jpg..), the group named "data" contains the base64 content
	public static final Pattern DATA_URI_PATTERN = Pattern.compile(_DATA_URI_IMAGE_REGEXP_STRING);
	private static final String IMAGE_PLUGIN_REGEXP = "\\[\\{Image\\s*(.*?)\\]";
	private static final Pattern imagePluginRegexp = Pattern.compile(IMAGE_PLUGIN_REGEXP);

	/**
	 * Static, so setEnabled switches the converter for every request and instance at once.
	 */
	private static boolean enabled = true;

	private UserDto uploadOwner = null;
	private String uploadConversationId = null;

	/**
	 * Enables or disables the converter globally.
	 */
	public static void setEnabled(boolean enabled) {
		logger.info("DataUriConverter is enabled:" + enabled);
		DataUriConverter.enabled = enabled;
	}

	/**
	 * Use {@link #getInstance(HttpServletRequest)} to retrieve an instance
	 */
	private DataUriConverter() { }

	/**
	 * Map between the image file name and the binary content of the image from the data-uri.
	 * The image data captured in data-uris will be stored here until it is added to the uploads.
	 */
	private Map<String, byte[]> dataUriAttachments = new HashMap<String, byte[]>();

	private static final String REQUEST_ATTRIBUTE = DataUriConverter.class.getName();

	/**
	 * Uploaded images from DATA URIs will look like this for easy identification and prevent name clashes
	 */
	private static final String GENERATED_IMAGE_NAME_PATTERN = "pasted-%s.%s"; //pasted-{MD5}.png

	/**
	 * Locking on the request makes the check-then-set atomic, so concurrent callers on one request
	 * share one instance and its collected images.
	 */
	public static DataUriConverter getInstance(HttpServletRequest request) {
		synchronized (request) {
			DataUriConverter instance = (DataUriConverter)request.getAttribute(REQUEST_ATTRIBUTE);
			if (instance == null) {
				instance = new DataUriConverter();
				request.setAttribute(REQUEST_ATTRIBUTE, instance);
			}
			return instance;
		}
	}

	/**
	 * Use this method in filters, that already have access to a {@link UploadStorage.UploadConversation} ID and a {@link UserDto} identifying who started rendering the wiki.
	 * After that, the data-uri images collected by this instance are automatically connected to the given uploads
	 * @param owner the {@link UserDto} that belongs to the data-uri image uploads
	 * @param conversationId the conversationId of the current upload conversation in the request
	 */
	public void registerConversation(UserDto owner, String conversationId) {
		this.uploadOwner = owner;
		this.uploadConversationId = conversationId;
	}

	public static String mutate(HttpServletRequest request, String text) {
		return mutate(request, text, "W");
	}

	/**
	 * Only "W" format text is rewritten; a null request or text, or any other format, passes
	 * through unchanged.
	 */
	public static String mutate(HttpServletRequest request, String text, String textFormat) {
		if (request == null || text == null || !"W".equals(textFormat)) {
			return text;
		}
		return getInstance(request).mutate(text);
	}

	/**
	 * Rewrites all {@code [{Image} ...] } referencing images stored as DATA URIs to reference uploaded image files and 
	 * strips these DATA URIs of form <code> src='data:image/...'</code> of their binary content
	 */
	private String mutate(final String source) {
		if (!enabled || source == null) {
			return source;
		}

		Matcher matcher = imagePluginRegexp.matcher(source);
		StringBuffer modified = new StringBuffer();
		boolean foundMatch = false;
		// A body that throws is logged and left as it is; a null replacement also leaves that
		// match untouched, since appendReplacement is skipped and appendTail copies it later.
		while (matcher.find()) {
			try {
				String imagePluginBody = matcher.group(1);
				String replacement = mutateImagePluginBody(imagePluginBody);
				if (replacement != null) {
					foundMatch = true;					
					// quoteReplacement keeps "$" and "\" in the rebuilt markup from being read as
					// group references.
					matcher.appendReplacement(modified, Matcher.quoteReplacement(replacement));
				}
			} catch (Exception ex) {
				logger.warn("Base64/image data is corrupted, leaving it as-is, data:<" + matcher.group() + ">", ex);
			}
		}
		// With no replacement the source is returned as is and appendTail is skipped.
		if (!foundMatch) {
			return source;
		}
		matcher.appendTail(modified);
		return modified.toString();
	}

	private String mutateImagePluginBody(String imagePluginBody) {
		if (StringUtils.isBlank(imagePluginBody)) {
			return null; //[{Image}], makes no sense, do not touch
		}

		try
		{
			Map<String, String> params = PluginManager.parseArgs(imagePluginBody);

			String src = params.get("src");
			String alt = params.get("alt");
			if (alt == null) {
				alt = "";
			}

			// Bodies with no src or a non data-uri src return null so the caller keeps the
			// original plugin markup.
			if (StringUtils.isBlank(src)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Image plugin does not contain src, so can not rewrite:" + params);
				}
				return null;
			}

			src = StringUtils.trimToEmpty(src);

			Matcher matcher = DATA_URI_PATTERN.matcher(src);
			if (!matcher.matches()) {
				return null; //not a data-uri, not interested
			}

			String base64data = matcher.group("data");
			String imageType = matcher.group(1);
			String imageName = addDataUriAttachment(alt, imageType, base64data);

			// Pseudo parameters, src and alt are dropped; alt has already been used for the file
			// name.
			params.keySet().removeAll(WikiPluginRewriterHook.PSEUDO_PLUGIN_PARAMS); //remove the pseudo plugin parameters
			params.keySet().removeAll(Arrays.asList("src", "alt"));

			String wiki = "[!" + imageName + "!]";
			// With no other parameters the image becomes plain image markup, e.g.
			// "[!pasted-<md5>.png!]"; otherwise an Image plugin is rebuilt with that markup in the
			// wiki parameter.
			if (params.isEmpty()) {
				return wiki;
			}

			//rebuild the plugin, "name='value'" join by " "
			StringBuilder asImagePlugin = new StringBuilder();
			asImagePlugin.append("[{Image wiki='" + wiki + "'");
			for (Map.Entry<String, String> p : params.entrySet()) {
				// Values are written inside single quotes, or inside double quotes when they contain an apostrophe.
				String quote = StringUtils.contains(p.getValue(), "'") ? "\"" : "'";
				asImagePlugin.append(" ").append(p.getKey()).append("=").append(quote).append(p.getValue()).append(quote);
			}
			asImagePlugin.append(" }]");

			return asImagePlugin.toString();
		}
		catch (IOException ex)
		{
			logger.warn("Can not parse plugin body " + imagePluginBody, ex);
		}
		return null;
	}

	/**
	 * Returns a "synthetic" image name composed from the MD5 hash of the image data and the image type
	 * @param data the binary content of the image
	 * @param imageType e.g pdf, png, jpg. contains parts after / in "data:image/[e.g:png;]"
	 * @return the generated image name
	 */
	protected static String generateFileName(byte[] data, String imageType) {
		// Same data and type always give the same name, so repeated pasting of one image maps to
		// one attachment key.
		String md5hash = MD5.getHashString(data);
		return String.format(GENERATED_IMAGE_NAME_PATTERN, md5hash, imageType);
	}

	/**
	 * Puts images into the dataUriAttachments for later processing.
	 * It handles file-name composition and management of dataUriAttachments based on the parameters.
	 * 
	 * @param imageNameFromAlt the alt parameter of the image-plugin, e.g: [{Image src="data:image/png;base64,iVBORw0KGgoAA ... gICAgICAgIGHtt4jhfnZfAAAAABJRU5ErkJggg==" alt="test.png"}] will result in a filename like "image-{timestamp}-test.png"
	 * @param imageType the type of the image extracted with the dataUriRegexp (e.g pdf, png, jpg)
	 * @param base64Data the content data in base64 encoded form
	 * 
	 */
	private String addDataUriAttachment(String imageNameFromAlt, String imageType, String base64Data) {
		byte[] data = Base64.decode(base64Data);
		// A blank alt falls back to the hash based name; a given alt is cleaned, lowercased, gets
		// ".png" unless it already ends in a known image extension, and is prefixed with the
		// current time, e.g. alt "My Pic" gives "image-<millis>-my-pic.png".
		String imageName = StringUtils.trimToNull(imageNameFromAlt);
		if (imageName == null) {
			imageName = generateFileName(data, imageType);
		}
		else { 
			// Quotes, colons, equals signs and spaces are removed or replaced because the name is
			// put back inside wiki and plugin markup.
			imageName = imageName.replaceAll("'", "");
			imageName = imageName.replaceAll(":", "-");
			imageName = imageName.replaceAll("=", "-");
			imageName = imageName.replaceAll(" ", "-");
			
			imageName = imageName.toLowerCase();
			if (!imageName.endsWith(".png") && !imageName.endsWith(".jpg") && !imageName.endsWith(".jpeg") && !imageName.endsWith(".gif")) {
				imageName = imageName + ".png";
			}

			imageName = "image-" + System.currentTimeMillis() + "-" + imageName;
		}
		
		// Equal names overwrite earlier data in the map.
		dataUriAttachments.put(imageName, data); //even if the alt parameter is missing, there is an image saved.
		// With a registered conversation each image is moved to the uploads right away and the map
		// cleared; without one it stays in the map.
		attachDataUriImagesToUploads(); //as soon as they get in, we attach them to the uploads

		return imageName;
	}

	public Map<String, byte[]> getDataUriAttachments() {
		return dataUriAttachments;
	}

	/**
	 * Convert {@link #dataUriAttachments} to a {@link File} map and clear the {@link #dataUriAttachments}
	 * @return a {@link File} map where the key is a synthetic file name and the value is a temporary file
	 */
	private Map<String, File> getDataUriAttachmentsAsFilesAndClear() {
		// Keeps iteration order of the source map; entries whose temp file can not be written are
		// skipped, yet the map is cleared anyway, so their data is dropped.
		Map<String, File> files = new LinkedHashMap<String, File>(5);
		if (dataUriAttachments.isEmpty()) {
			return files;
		}

		for (Map.Entry<String, byte[]> data : dataUriAttachments.entrySet()) {
			try {
				String fileName = data.getKey(); //synthetic file name
				logger.debug("Adding data captured in the data-uris to uploads, fileName:<" + fileName + ">, size:" + data.getValue().length);
				File tmpFile = File.createTempFile("datauri", "");
				// The output stream is passed to Common.copyStream without being closed here.
				Common.copyStream(new ByteArrayInputStream(data.getValue()), new FileOutputStream(tmpFile));
				files.put(fileName, tmpFile);
			} catch (IOException ex) {
				logger.warn("Failed to create temporary file for <" + data.getKey() + ">, data is lost.", ex);
			}
		}
		dataUriAttachments.clear();

		return files;
	}

	/**
	 * Call this method if data-uri images need to be attached immediately to the current uploads.
	 * This method requires a previous call to {@link #registerConversation(UserDto, String)} which specifies where the data-uri images should be attached.
	 * Calling of this method manually is usually not required, check {@link #extractDataUriImagesToUploads(String, UserDto, String)} instead.
	 */
	private void attachDataUriImagesToUploads() {
		// Without registerConversation this does nothing, and collected images stay in
		// dataUriAttachments.
		if (uploadConversationId == null) {
			return; //no conversation registered
		}
		UploadStorage.UploadConversation uploadConversation = UploadStorage.getInstance().getConversation(uploadOwner, uploadConversationId, null);
		attachDataUriImagesToUploads(uploadConversation);
	}

	/**
	 * This method converts any possible embedded data-uri to referenced image-uploads and adds them to the uploads managed by the uploadConversation
	 * @param wiki the format must be "W", no HTML will be parsed for data-uris
	 * @param owner this data-uri images should be attached with the user
	 * @param conversationId the identifier of the conversation of the upload related to the content
	 * @return the wiki-text where all data-uris are replaced with references to files {@code [!pasted-44e1ef4a9a3206bc7bce85df0edd5565.png!]}
	 * The given conversation is registered on a new instance, not on the one returned by {@link #getInstance(HttpServletRequest)}.
	 */
	public static String extractDataUriImagesToUploads(String wiki, UserDto owner, String conversationId) {
		// Blank input is returned as is without creating a converter.
		if (StringUtils.isBlank(wiki)) {
			return wiki;
		}
		DataUriConverter dataUriConverter = new DataUriConverter();
		dataUriConverter.registerConversation(owner, conversationId); //important: must be new instance, registerConversation affects the returned UploadConversation
		String wikiWithoutDataUri = dataUriConverter.mutate(wiki);
		// Flushes anything still collected; normally addDataUriAttachment has attached them
		// already.
		dataUriConverter.attachDataUriImagesToUploads();

		return wikiWithoutDataUri;
	}

	/**
	 * Adds the collected data-uri images to the uploads managed by the uploadConversation
	 * @param uploadConversation the upload conversation with an upload storage to add data-uri images to
	 */
	public void attachDataUriImagesToUploads(UploadStorage.UploadConversation uploadConversation) {
		// A null conversation leaves the collected images in place rather than clearing them.
		if (uploadConversation == null) {
			return; //no conversation registered
		}
		Map<String, File> uploadsFromDataUris = getDataUriAttachmentsAsFilesAndClear();
		uploadConversation.putAll(uploadsFromDataUris);
	}
}
