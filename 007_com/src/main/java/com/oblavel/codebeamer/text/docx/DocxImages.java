/*
 * Extracts the images referenced by one docx part into a private temporary directory on first
 * access and indexes the resulting files by relationship ID. Every accessor calls loadImages,
 * which walks the part's image relationships once and copies each internal binary part to a temp
 * file. convertImagePartsIfNecessary may replace that file with converted files, and addImages
 * then renames each file to its MD5 plus an extension and registers it in imagesById. When
 * autowiring succeeded, each file is also registered in UploadStorage under this instance's
 * conversation ID. Metafiles that could not be converted are counted and reported once as a
 * request warning, and deleteImageFiles removes the directory and the upload conversation once the
 * files are no longer needed.
 */
package com.oblavel.codebeamer.text.docx;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.text.OfficeFormatsConverter;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.StreamDigester;
import com.oblavel.codebeamer.utils.images.ImageUtils;

import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.bytesource.ByteSourceFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageGifPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageJpegPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileEmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart;
import org.docx4j.relationships.Relationship;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Lazy-loaded collection of images in a docx file
 */
public class DocxImages implements Serializable {
	private static final Logger logger = Logger.getLogger(DocxImages.class);
	/**
	 * Shared alternation group reused by both patterns below, so the accepted extensions are
	 * defined in one place.
	 */
	private static final String VALID_IMAGE_EXTENSIONS = "(jpg|jpeg|gif|png|bmp)";
	/**
	 * Used with matches(), so the whole extension must be one of the listed ones, in any letter
	 * case.
	 */
	private static final Pattern VALID_IMAGE_EXTENSIONS_PATTERN = Pattern.compile(VALID_IMAGE_EXTENSIONS, Pattern.CASE_INSENSITIVE);
	/**
	 * Used with find(), but the anchored "$" still requires the file name to end with a listed
	 * extension: "image1.PNG" matches, "image1.emf" does not.
	 */
	private static final Pattern SUPPORTED_IMAGE_FILE_NAME = Pattern.compile(".*\\." + VALID_IMAGE_EXTENSIONS + "$", Pattern.CASE_INSENSITIVE);


	/**
	 * One extracted image file, with the name it had inside the docx and the relationship that
	 * referenced it; the checksum and size are computed lazily and cached.
	 */
	public static class Image implements Serializable {
		public File imageFile;
		public String originalName;
		public String relationId;
		public String description;
		private String md5Checksum;
		private Dimension dimension;

		public Image(String originalName, File imageFile, String relationId) {
			this.originalName = originalName;
			this.imageFile = imageFile;
			this.relationId = relationId;
		}

		public Image setOriginalName(String originalName) {
			this.originalName = originalName;
			return this;
		}

		public Image setRelationId(String relationId) {
			this.relationId = relationId;
			return this;
		}
		public File getImageFile() {
			return imageFile;
		}
		/**
		 * After addImages renames the file this is the MD5-based name, not originalName.
		 */
		public String getName() {
			return imageFile.getName();
		}

		/**
		 * Computed at most once per instance, unless setMd5Checksum preset it; a null file yields
		 * null without caching, so a later call can still compute it.
		 */
		public String getMD5Checksum() throws IOException {
			if (md5Checksum != null) return md5Checksum;
			if (imageFile == null) return null;

			md5Checksum = computeMD5(new FileInputStream(imageFile));
			return md5Checksum;
		}

		/**
		 * Sets the cached MD5 checksum of the image file,
		 * should only be used when it is known to match the image file.
		 */
		public Image setMd5Checksum(String md5Checksum) {
			this.md5Checksum = md5Checksum;
			return this;
		}

		public Image setDescription(String description) {
			this.description = description;
			return this;
		}

		public static String computeMD5(InputStream inputStream) throws IOException {
			StreamDigester streamDigester = new StreamDigester();
			return streamDigester.createCheckSum(inputStream);
		}

		/**
		 * Reads only the image header through ImageUtils using originalName as a format hint; a
		 * successful result is cached.
		 */
		public Dimension getDimensions() {
			if (dimension != null) {
				return dimension;
			}

			try {
				if (this.getImageFile() == null) {
					logger.info("Can not determine image size because there is no image file:" + this);
					return null;
				}

				InputStream is = null;
				try {
					is = new FileInputStream(getImageFile());
					dimension = ImageUtils.getImageSize(is, originalName);
					return dimension;
				} finally {
					if (is != null)
						is.close();
				}
			} catch (Exception ex) {
				logger.warn("Can not determine image size " + this, ex);
			}

			// Failures are logged and return null without caching, so the next call tries again.
			return null;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
				.add("relationId", relationId)
				.add("file", imageFile == null ? null : imageFile.getAbsolutePath())
				.add("length", imageFile == null ? 0 : imageFile.length())
				.add("originaName", originalName)
				.add("description", description)
				.toString();
		}
	}

	/**
	 * Set before loading starts, so an exception partway through leaves the partial result in
	 * place and loading is never retried.
	 */
	private boolean loaded = false;
	/**
	 * Created lazily when the first image is stored, so a document without images leaves it null.
	 */
	private File imageDirectory;

	/** key: image relation ID */
	private Map<String, List<Image>> imagesById = new HashMap<String, List<Image>>();

	/**
	 * Transient fields are not serialized, so after deserialization the part and the autowired
	 * services are no longer held.
	 */
	private transient Part part;

	private String uploadConversationId;

	@Autowired
	private transient UploadStorage uploadStorage;

	@Autowired
	private transient OfficeFormatsConverter officeFormatsConverter;

	DocxParsingContext docxParsingContext;

	/**
	 * Counts metafiles that convertAsMetafile could not turn into JPG; it is only ever
	 * incremented.
	 */
	private int unconvertedWMFEMF = 0;

	/**
	 * Without a context nothing is autowired and no conversation ID is created, so upload
	 * registration is skipped and metafile conversion always counts as failed.
	 */
	protected DocxImages(Part part, DocxParsingContext ctx) {
		this.part = part;
		this.docxParsingContext = ctx;

		if (ctx != null) {
			ControllerUtils.autoWire(this, ctx.applicationContext);
			this.uploadConversationId = UploadStorage.newConversationId();
		}
	}

	/**
	 * While false, images with unsupported names are kept with a warning instead of being dropped.
	 */
	private boolean dropUnsupportedImages = false;

	/**
	 * Loads all images once.
	 */
	private void loadImages() throws IOException {
		if (loaded) return;
		loaded = true;
		logger.info("Loading images from part:<" + part + ">");

		DocxRelationships relationships = new DocxRelationships(part);
		for (Relationship rel : relationships) {
			// Only image relationships are considered; hyperlinks, styles and other relation types
			// are skipped.
			if (!rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")) {
				continue;
			}
			// external (remote) images are ignored
			if (rel.getTargetMode() != null && !rel.getTargetMode().equalsIgnoreCase("internal")) {
				continue;
			}

			// Parts that are not binary cannot be copied to a file and are skipped.
			Part imagePart = relationships.getRelationShipPart(rel);

			if (!(imagePart instanceof BinaryPart)) {
				continue;
			}

			// The target path is reduced to its last segment, so "media/image1.png" becomes
			// "image1.png".
			String originalName = FilenameUtils.getName(rel.getTarget());
			if (!isImageSupported(originalName)) {
				if (dropUnsupportedImages) {
					logger.warn("Ignoring unsupported image: " + originalName);
					continue;
				} else {
					logger.warn("Strange/unsupported image type, but keeping it because such types may happen during round-trip:" + originalName);
				}
			}
			if (imageDirectory == null) {
				imageDirectory = Common.createTempDirectory("cbdocximg", "");
			}

			// The temp file has no extension yet; addImages gives it its final name and extension.
			File _imageFile = File.createTempFile("image", "", imageDirectory);
			if (logger.isDebugEnabled()) {
				logger.debug("target: " + rel.getTarget() + " image file: " + _imageFile.getAbsolutePath());
			}

			OutputStream fos = new BufferedOutputStream(new FileOutputStream(_imageFile));
			DocxUtils.copyBinaryPartToStream((BinaryPart)imagePart, fos);

			// A missing extension becomes an empty string and is later fixed by fixImageExtension.
			String extension = StringUtils.defaultIfBlank(FilenameUtils.getExtension(originalName), "").toLowerCase();
			Map<File, String> imageFiles = ImmutableMap.of(_imageFile, extension);

			// tries to convert image
			Map<File, String> converted = convertImagePartsIfNecessary(imagePart, _imageFile);
			// A null result means no conversion happened, so the original file with its
			// name-derived extension is kept.
			if (converted != null) {
				imageFiles = converted;
			}

			// the original file was replaced by converted files, deleting temp file
			if (!imageFiles.containsKey(_imageFile)) {
				FileUtils.deleteQuietly(_imageFile);
			}

			// Each file in the map becomes a separate Image under the same relationship ID.
			addImages(rel, originalName, imageFiles);
		}

		// The warning carries the number of failed WMF/EMF conversions and is only shown when a
		// request is available.
		if (getUnconvertedWMFEMF() > 0 && docxParsingContext != null && docxParsingContext.request != null) {
			GlobalMessages.getInstance(docxParsingContext.request).warn("issue.import.can.not.convert.wmfemf.error", getUnconvertedWMFEMF());
		}
	}

	/**
	 * Returns null to keep the file unchanged, or a map of replacement files to their extensions;
	 * any Throwable is logged and also yields null.
	 */
	private Map<File, String> convertImagePartsIfNecessary(Part imagePart, File imageFile) {
		try {
			if (imagePart == null) {
				return null;
			}

			// GIF, JPEG and PNG parts need no conversion
			if (imagePart instanceof ImageGifPart || imagePart instanceof ImageJpegPart || imagePart instanceof ImagePngPart) {
				return null;
			}
			// Metafiles go to the office converter, picking the source format from the part type.
			if (imagePart instanceof MetafileWmfPart || imagePart instanceof MetafileEmfPart) {
				OfficeFormatsConverter.MetafileFormat sourceFormat = (imagePart instanceof MetafileWmfPart) ? OfficeFormatsConverter.MetafileFormat.wmf : OfficeFormatsConverter.MetafileFormat.emf;
				return convertAsMetafile(imageFile, sourceFormat);
			}

			// For other part types the real format is sniffed from the file bytes rather than
			// trusted from the content type.
			ImageFormat imageFormat = Imaging.guessFormat(new ByteSourceFile(imageFile));
			// Content that is already GIF, PNG or JPEG only gets its extension corrected from the
			// detected format, for example "png".
			if (imageFormat == ImageFormats.GIF || imageFormat == ImageFormats.PNG || imageFormat == ImageFormats.JPEG) {
				logger.info("Found " + imageFormat + " image with wrong content type in Word, but this needs no conversion");
				return ImmutableMap.of(imageFile, imageFormat.getExtension().toLowerCase());
			}

			if (imageFormat != null && imageFormat != ImageFormats.UNKNOWN) {
				logger.info("Found " + imageFormat + " image in Word (content-type:" + imagePart.getContentType() + "), needs conversion, converting to PNG");
				// The ImageConverter result replaces the original only when it is non-empty;
				// otherwise the log below runs and processing continues.
				Map<File, String> converted = new ImageConverter().convert(imageFile);
				if (converted != null && !converted.isEmpty()) {
					return converted;
				} {
					logger.info("Conversion of a " + imagePart.getContentType() + " image has failed, just attaching without conversion");
				}
			}

			// Parts with this content type are tried as EMF.
			if ("application/xhtml+xml".equalsIgnoreCase(imagePart.getContentType())) {
				return convertAsMetafile(imageFile, OfficeFormatsConverter.MetafileFormat.emf);
			}

			// Image conversion has not happen since it was not a wmf/emf, or it was a valid JPG/GIF/PNG, or conversion has failed
			return null;
		} catch (Throwable th) {
			logger.warn("Can not convert image, keeping file as-is: <" + imagePart + ">", th);
			return null;
		}
	}

	/**
	 * Returns the converted file mapped to "jpg", or null after counting the failure.
	 */
	private Map<File, String> convertAsMetafile(File imageFile, OfficeFormatsConverter.MetafileFormat sourceFormat) {
		File converted = (officeFormatsConverter == null) ? null : officeFormatsConverter.convertEmfOrWmfToJpg(imageFile, sourceFormat);
		if (converted != null) {
			return ImmutableMap.of(converted, "jpg");
		}

		unconvertedWMFEMF++;
		return null;
	}

	/**
	 * idx numbers the entries in iteration order, so only the first file keeps originalName
	 * exactly.
	 */
	private void addImages(Relationship rel, String originalName, Map<File, String> imageFiles) throws IOException {
		int idx = 0;
		//each of image files became an Image
		for (Map.Entry<File, String> entry : imageFiles.entrySet()) {
			File imageFile = entry.getKey();
			String extension = entry.getValue();

			if (imageFile != null) {
				extension = fixImageExtension(originalName, imageFile, extension);

				// Rename file to the md5 sum
				String name = (idx == 0) ? originalName : originalName + '-' + idx;
				Image image = new Image(name, imageFile, rel.getId());
				// The checksum is read from the temp file before the rename and becomes the base
				// of the new file name in imageDirectory.
				String fileName = image.getMD5Checksum();
				File targetFileWithExtension = new File(imageDirectory, fileName + '.' + extension);

				// If the rename fails the Image keeps pointing at the temp file, which then has no
				// extension.
				boolean renamed = imageFile.renameTo(targetFileWithExtension);
				if (renamed) {
					image.imageFile = targetFileWithExtension;
				} else {
					logger.warn("Image rename has failed, from:<" + image.getImageFile().getAbsolutePath() + "> to <" + targetFileWithExtension.getAbsolutePath() + ">");
				}

				logger.info("Image loaded:" + image + ", size:" + imageFile.length());

				addImageById(rel, image);

				// Registered under the image's final name, so the upload storage sees the
				// MD5-based file name.
				if (uploadStorage != null) {
					this.uploadStorage.addTempFile(docxParsingContext.user, uploadConversationId, image.getName(), image.getImageFile());
				}
			}
			// Incremented for null entries too, so suffixes follow map positions.
			idx++;
		}
	}

	private void addImageById(Relationship rel, Image image) {
		String relationId = rel.getId();
		List<Image> images = imagesById.get(relationId);
		if (images == null)  {
			images = new ArrayList<Image>();
			imagesById.put(relationId, images);
		}

		images.add(image);
	}

	/**
	 * Only replaces an extension outside the accepted list; the first detected type wins and
	 * "jpeg" is shortened to "jpg", and if detection finds nothing the invalid extension is
	 * returned unchanged.
	 */
	private String fixImageExtension(String originalName, File imageFile, String extension) {
		if (!VALID_IMAGE_EXTENSIONS_PATTERN.matcher(extension).matches()) {
			logger.info("Invalid extension for image <" + originalName + ">, fixing this");

			List<String> imageTypes = com.oblavel.codebeamer.utils.images.ImageFormats.detectImageFormat(imageFile);
			if (logger.isDebugEnabled()) {
				logger.debug("Image types detected:<" + imageTypes + ">");
			}

			if (!imageTypes.isEmpty()) {
				extension = imageTypes.get(0);
				if (extension.equals("jpeg")) {
					extension = "jpg";
				}
				logger.info("Renaming file to detected format <" + extension + "> from <" + originalName + ">");
			}
		}
		return extension;
	}

	/**
	 * Delete underlying image files.
	 * Should call when any image won't need.
	 */
	public void deleteImageFiles() {
		// Clears the index together with the directory, but loaded stays true, so later accessors
		// return empty results instead of reloading.
		if (imageDirectory != null) {
			imagesById.clear();
			FileUtils.deleteQuietly(imageDirectory);
			imageDirectory = null;
		}
		if (uploadStorage != null) {
			uploadStorage.removeConversation(docxParsingContext.user, uploadConversationId);
		}
	}

	/**
	 * Returns the files of all images.
	 *
	 * @return the image files
	 * @throws IOException
	 */
	public List<File> getImageFiles() throws IOException {
		// Flattens all relationship lists into one list; the order follows HashMap iteration, not
		// document order.
		loadImages();

		List<File> imageFiles = new ArrayList<File>();
		for (List<Image> images : imagesById.values()) {
			imageFiles.addAll(imagesToImageFiles(images));
		}

		return imageFiles;
	}

	/**
	 * A null list gives an empty result rather than null.
	 */
	public static List<File> imagesToImageFiles(List<Image> images) {
		List<File> imageFiles = new ArrayList<File>();
		if (images != null) {
			for (Image image : images) {
				imageFiles.add(image.imageFile);
			}
		}
		return imageFiles;
	}

	/**
	 * A null name is reported as unsupported.
	 */
	protected static boolean isImageSupported(String imageFileName) {
		boolean supported = imageFileName != null && SUPPORTED_IMAGE_FILE_NAME.matcher(imageFileName).find();
		return supported;
	}

	/**
	 * Returns the list of {@link Image} objects belonging to a particular Relationship.
	 */
	protected List<Image> getImageByRelationId(String relationId) throws IOException {
		// Returns null when the relationship ID has no images.
		loadImages();
		return imagesById.get(relationId);
	}

	/**
	 * Returns the internal map itself, so changes by the caller affect this instance.
	 */
	public Map<String, List<Image>> getImagesById() throws IOException {
		loadImages();
		return imagesById;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("images", imagesById).toString();
	}

	/**
	 * Builds a new list on each call, so modifying it does not touch the index.
	 */
	public Collection<Image> getImages() throws IOException {
		List<Image> all = new ArrayList<>();
		for (List<Image> images : getImagesById().values()) {
			all.addAll(images);
		}
		return all;
	}

	public String getUploadConversationId() {
		return uploadConversationId;
	}

	/**
	 * Meaningful only after an accessor has triggered loading; before that it is zero.
	 */
	public int getUnconvertedWMFEMF() {
		return unconvertedWMFEMF;
	}
}
