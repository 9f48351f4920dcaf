/*
 * Serves, stores and removes user avatar images. Reads go through two synchronized LRU caches of
 * 512 entries, fall back to the DAO blob and then to a blank avatar file inside the web app.
 * Writes decode the upload once per size with resizeImageToSquare into 32- and 64-pixel
 * white-padded JPEG squares, save both in one DAO call and evict the cached bytes, so the next
 * read reloads them. Resizing blurs very large sources, halves their dimensions step by step, then
 * centres the result on a square canvas.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.io.IOUtils;
import org.springframework.util.FileCopyUtils;

import sun.awt.image.BufferedImageGraphicsConfig;
import sun.awt.image.ImageFormatException;

public class UserPhotoManager {
	/**
	 * Non-final sizes affect only photos saved later; stored blobs keep the size they were saved
	 * with.
	 */
	public static int SMALL_USERPHOTO_SIZE = 32;
	public static int LARGE_USERPHOTO_SIZE = 64;

	private static String PHOTO_IMAGE_FORMAT_NAME = "jpg";

	private static final int USER_PHOTO_CACHE_CAPACITY = 512;

	private static UserPhotoManager instance = new UserPhotoManager();

	/**
	 * LRUMap drops the least recently used entry beyond 512 and is not synchronized itself, so it
	 * is wrapped because the singleton is shared across requests.
	 */
	private Map<Integer, byte[]> userPhotoSmallCache = Collections.synchronizedMap(new LRUMap(USER_PHOTO_CACHE_CAPACITY));
	private Map<Integer, byte[]> userPhotoLargeCache = Collections.synchronizedMap(new LRUMap(USER_PHOTO_CACHE_CAPACITY));

	private BinaryContentDao binaryContentDao;

	protected UserPhotoManager() {
		super();
	}

	public static UserPhotoManager getInstance() {
		return instance;
	}


	/**
	 * Returns the photo of the User.
	 *
	 * @param request HTTP servlet request
	 * @param userId unique identifier of the User entity
	 * @param large specifies whether the large or small image is needed
	 * @return the photo of the user
	 */
	public byte[] getPhotoImage(HttpServletRequest request, Integer userId, boolean large) throws IOException {
		Map<Integer, byte[]> userPhotoCache = large ? userPhotoSmallCache : userPhotoLargeCache;

		byte[] bytes = userPhotoCache.get(userId);
		if (bytes == null) {
			InputStream in = null;

			// A null or zero userId skips the DAO, and a blob counts as present only with a
			// positive length.
			if (userId != null && userId.intValue() != 0) {
				BinaryStreamDto binaryStream = large ? binaryContentDao.loadLargeUserPhotoBlob(userId) : binaryContentDao.loadSmallUserPhotoBlob(userId);
				if (binaryStream != null && binaryStream.getLength() != null && binaryStream.getLength().longValue() > 0) {
					in = binaryStream.getInputStream();
				}
			}
			if (in == null) {
				// The blank avatar is read from the deployed web app and cached under this userId,
				// so a user without a photo keeps getting blank bytes until
				// removePhotoImageFromCache runs.
				String path = request.getSession().getServletContext().getRealPath(large ? "/images/blank-avatar-large.jpg" : "/images/blank-avatar-small.jpg");
				in = new FileInputStream(path);
			}
			if (in != null) {
				bytes = FileCopyUtils.copyToByteArray(in);
				// Empty results are not cached, so the next call loads again.
				if (bytes.length != 0) {
					userPhotoCache.put(userId, bytes);	// Save the user image into the cache
				}
			}

		}

		return bytes;
	}

	/**
	 * Checks whether a photo is available (exists) of the User.
	 *
	 * @param userId unique identifier of the User entity
	 * @return true if the user has photo otherwise false
	 */
	public boolean hasPhoto(Integer userId) {
		InputStream in = null;
		try {
			// Only the small blob is consulted, and its length is not checked; the stream is
			// opened just to test for presence and is closed in finally.
			BinaryStreamDto binaryStreamSmall = binaryContentDao.loadSmallUserPhotoBlob(userId);
			in = binaryStreamSmall != null ? binaryStreamSmall.getInputStream() : null;
			return in != null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Resizes the passed image to the small and large square sizes and stores both versions.
	 * 
	 * @param userId Unique identifier of the User
	 * @param in image data to store
	 */
	public void savePhoto(Integer userId, InputStream in) throws IOException, ImageFormatException {
		// The upload is buffered once because it is decoded twice, once per target size.
		byte[] imageBytes = FileCopyUtils.copyToByteArray(in);
		BufferedImage smallImage = resizeImageToSquare(imageBytes, SMALL_USERPHOTO_SIZE);
		BufferedImage largeImage = resizeImageToSquare(imageBytes, LARGE_USERPHOTO_SIZE);

		ByteArrayOutputStream outSmall = new ByteArrayOutputStream();
		ImageIO.write(smallImage, PHOTO_IMAGE_FORMAT_NAME, outSmall);

		ByteArrayOutputStream outLarge = new ByteArrayOutputStream();
		ImageIO.write(largeImage, PHOTO_IMAGE_FORMAT_NAME, outLarge);

		// Length is taken from the encoded buffer, and the id stays null.
		BinaryStreamDto binaryStreamSmall = new BinaryStreamDto(null, Long.valueOf(outSmall.size()), new ByteArrayInputStream(outSmall.toByteArray()));
		BinaryStreamDto binaryStreamLarge = new BinaryStreamDto(null, Long.valueOf(outLarge.size()), new ByteArrayInputStream(outLarge.toByteArray()));

		binaryContentDao.saveUserPhotoBlob(userId, binaryStreamSmall, binaryStreamLarge);

		// Eviction happens only after a successful save; if the DAO throws, the cache keeps the
		// old bytes.
		removePhotoImageFromCache(userId);
	}

	/**
	 * Removes the small and large photo of the User.
	 *
	 * @param userId Unique identifier of the User
	 */
	public void removePhoto(Integer userId) {
		// After both blobs are cleared and the cache entries are dropped, getPhotoImage serves the
		// blank avatar.
		binaryContentDao.clearSmallUserPhotoBlob(userId);
		binaryContentDao.clearLargeUserPhotoBlob(userId);

		removePhotoImageFromCache(userId);
	}

	/**
	 * Removes the photo image from the cache and thus ensures that
	 * the accessors of this manager will get the real data from
	 * the database.
	 *
	 * @param userId unique identifier of the User entity
	 */
	protected void removePhotoImageFromCache(Integer userId) {
		userPhotoLargeCache.remove(userId);
		userPhotoSmallCache.remove(userId);
	}

	/**
	 * Resize an image and create a square image. If the image is too large it is reduced in several steps to avoid the low quality of a single large resize.
	 * @param imageBytes image source data
	 * @param size square edge size
	 * @return modified image.
	 * @throws IOException 
	 */
	protected static BufferedImage resizeImageToSquare(byte[] imageBytes, int size) throws IOException, ImageFormatException {
		BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
		if (originalImage == null) {
			// ImageIO.read returns null when no registered reader accepts the data.
			throw new ImageFormatException("Unknown image format");
		}

		BufferedImage scaledImage = originalImage;

		// Blur the image first if it is much larger than the target size
		if (originalImage.getWidth() / size > 2 || originalImage.getHeight()/size > 2) {
			BufferedImage compatibleImage = createCompatibleImage(originalImage);
			scaledImage = blurImage(compatibleImage);
		}

		// Scale to correct size
		int scaledWidth = originalImage.getWidth();
		int scaledHeight = originalImage.getHeight();
		double aspectRatio = (double)scaledWidth / scaledHeight;

		// Resize the image step by step.
		while (Math.max(scaledWidth, scaledHeight) > size) {
			if (scaledWidth > scaledHeight) {
				scaledWidth /= 2;
				if (scaledWidth < size) {
					scaledWidth = size;
				}
				// Compute new height base on aspect ratio
				scaledHeight = (int) (scaledWidth / aspectRatio);
			} else {
				scaledHeight /= 2;
				if (scaledHeight < size) {
					scaledHeight = size;
				}
				// Compute the new witdh based on aspect ratio
				scaledWidth = (int) (scaledHeight * aspectRatio);
			}

			// Each step redraws into a new RGB image, so any alpha channel is dropped.
			BufferedImage tempImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_RGB);

			Graphics2D g2 = tempImage.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2.drawImage(scaledImage, 0, 0, scaledWidth, scaledHeight, null);
			g2.dispose();

			scaledImage = tempImage;
		}

		int width = scaledImage.getWidth();
		int height = scaledImage.getHeight();
		int x = 0;
		int y = 0;
		// Add paddings
		if (width > height) {
			// Centres the image in one band. Continuing 64 with aspect 1.333: y = (int)(32 * 0.25)
			// = 8, so it is drawn at 64x48 with 8-pixel bands above and below. Tall images pad x
			// the same way, and square ones get no padding.
			y = (int) (size / 2 * (1 - 1/aspectRatio));
		} else {
			x = (int) (size / 2 * (1 - aspectRatio));
		}

		BufferedImage finalImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = finalImage.createGraphics();

		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		//fill white background
		g2.setBackground(Color.WHITE);
		g2.clearRect(0, 0, size, size);

		g2.drawImage(scaledImage, x, y, size - 2*x, size - 2*y, null);

		g2.dispose();
		return finalImage;
	}

	/**
	 * Creates a new translucent image that is compatible with the
	 * graphics configuration of the passed image, draws the passed
	 * image on to it, then returns the compatible image.
	 *
	 * @param image The image that is being converted to a compatible image.
	 * @return The compatible image.
	 */
	protected static BufferedImage createCompatibleImage(BufferedImage image) {
		// obtain the graphics configuration of the image
		GraphicsConfiguration graphcisConfig = BufferedImageGraphicsConfig.getConfig(image);

		// The source is drawn into a same-sized translucent image so the blur works on that copy,
		// and the original is left untouched.
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage result = graphcisConfig.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
		// get the graphics context of the !! COMPATIBLE !! image
		Graphics2D g2 = result.createGraphics();
		// draw the image in the compatible image
		g2.drawRenderedImage(image, null);
		g2.dispose();
		return result;
	}
	
	/**
	 * Uses a 3x3 averaging filter to blur the image slightly.
	 *
	 * @param image The image to blur.
	 * @return The image with a blur effect.
	 */
	protected static BufferedImage blurImage(BufferedImage image) {
		// Each weight is 1/9, so every output pixel is the plain average of its 3x3 neighbourhood.
		// EDGE_NO_OP copies the one-pixel border unfiltered, and filter with a null destination
		// allocates a new image.
		float ninth = 1.0f/9.0f;
		float[] blurKernel = {
				ninth, ninth, ninth, 
				ninth, ninth, ninth, 
				ninth, ninth, ninth
		};

		Map map = new HashMap();
		map.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		map.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		RenderingHints hints = new RenderingHints(map);
		BufferedImageOp op = new ConvolveOp(new Kernel(3, 3, blurKernel), ConvolveOp.EDGE_NO_OP, hints);
		return op.filter(image, null);
	}

	public void setBinaryContentDao(BinaryContentDao binaryContentDao) {
		this.binaryContentDao = binaryContentDao;
	}
}
