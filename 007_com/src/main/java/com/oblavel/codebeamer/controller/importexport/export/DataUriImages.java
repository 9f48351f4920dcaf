package com.oblavel.codebeamer.controller.importexport.export;

import com.Ostermiller.util.MD5;
import com.oblavel.codebeamer.utils.Base64;
import com.oblavel.codebeamer.wiki.hook.DataUriConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Turns data-uri image links into stable file names plus decoded bytes, so the same embedded image
 * always maps to the same name.
 */
public class DataUriImages {
	
	private static final Logger logger = Logger.getLogger(DataUriImages.class);
	
	private static final Pattern DATA_URI_REGEXP = DataUriConverter.DATA_URI_PATTERN;
	
	private String dataUriFileNamePattern = "file:///dataUri-%s.%s";

    /**
     * Returns a file name for the image
     * 
     * @param data
     * @param imageType
     * @return "file:///dataUri-{MD5-HASH}.{IMAGE-TYPE-EXTENSION}"
     */
	public String generateDataUriFileName(byte[] data, String imageType) {
		String md5hash = MD5.getHashString(data);
		return String.format(dataUriFileNamePattern, md5hash, imageType);
	}

    /**
     * @param link
     *            the data uri
     * @return a pair with the new file name and decoded binary. There is a special case when the
     *         image is corrupted and the binary part of data uri can not be base64
     *         decoded. In this case the binary will be <code>new byte[0]</code>.
     */
	public Pair<String,byte[]> captureDataUriImage(String link) {
		// A null or blank link yields null, meaning "not a data-uri image"; surrounding whitespace
		// would otherwise make the full match fail.
		link = StringUtils.trimToEmpty(link);
		if (link.isEmpty()) {
			return null;
		}
		
		Matcher matcher = DATA_URI_REGEXP.matcher(link);
		if (matcher.matches()) {
			String base64data = matcher.group("data");
			// Group 1 becomes the file extension verbatim, so whatever the pattern captures there
			// ends up after the dot in the name.
			String imageType = StringUtils.trimToEmpty(matcher.group(1));
			byte[] data;
			try {
			    data = Base64.decode(base64data);
			} catch(Exception ex) {
			    logger.warn("Data-uri is corrupted for an image, dropping this image:<" + link + ">", ex);
			    // drop this image!
			    data = new byte[0];
			}
			// Corrupted data still gets a name, hashed from the empty array, so every corrupted
			// image shares one name.
			final String generatedImageName = generateDataUriFileName(data, imageType);
			if (logger.isDebugEnabled()) {
				logger.debug("Data-uri image is found, will be replaced with image name:<" + generatedImageName + ">");
			}
			return Pair.of(generatedImageName, data);
		} else if(link.startsWith("data:")) {
			logger.warn("Dropping malformed data-uri image: <" + StringUtils.abbreviate(link, 100) + ">");
			String droppedImageName = "file:///droppedImage-" + MD5.getHashString(link) + ".png";
			return Pair.of(droppedImageName,  new byte[0]);
		}
		return null;
	}
	
	
}
