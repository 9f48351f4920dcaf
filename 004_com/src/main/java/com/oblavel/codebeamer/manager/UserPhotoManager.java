/*
 * Serves, stores and removes per-user avatar images at two square sizes, 32 and 64 pixels.
 * getPhotoImage looks first in a temporary-storage cache keyed by user and size. On a miss it
 * tries the photo_small or photo_large blob column of the users table, then Gravatar when
 * configured, then a bundled blank image, and caches what it read. savePhoto scales one upload
 * into both sizes through resizeImageToSquare, stores them as JPEG blobs and evicts both cache
 * entries; removePhoto also evicts them after clearing the blobs, so the next read rebuilds from
 * the database. The three collaborator fields are marked for Spring autowiring, and callers reach
 * the object through the static instance.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.BlobQueryParams;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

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
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.DigestUtils;
import org.springframework.util.FileCopyUtils;

import sun.awt.image.BufferedImageGraphicsConfig;
import sun.awt.image.ImageFormatException;

public class UserPhotoManager {

	/**
	 * Edge length in pixels of the small square photo; the Gravatar request passes the same value
	 * as a literal.
	 */
	public static int SMALL_USERPHOTO_SIZE = 32;

	public static int LARGE_USERPHOTO_SIZE = 64;

	/**
	 * Passed to ImageIO as the output format and used to build the cached content type
	 * "image/jpg".
	 */
	private static String PHOTO_IMAGE_FORMAT_NAME = "jpg";

    /**
     * Blob locations for the two sizes: the users table, the named photo column and the id key
     * column, with rows addressed by user id.
     */
    private static final BlobQueryParams USER_PHOTO_SMALL_PARAMS = new BlobQueryParams("users", null, null, "photo_small", "id", null);
	private static final BlobQueryParams USER_PHOTO_LARGE_PARAMS = new BlobQueryParams("users", null, null, "photo_large", "id", null);

	private static UserPhotoManager instance = new UserPhotoManager();

	@Autowired
	private BinaryContentDao binaryContentDao;
	@Autowired
	private TempStorageService tempStorageService;
	@Autowired
	private UserDao userDao;

	protected UserPhotoManager() {
	}

	public static UserPhotoManager getInstance() {
		return instance;
	}

	/**
	 * Builds keys such as UserPhotoManager42s or UserPhotoManager42l from the runtime class name,
	 * so one user's small and large images are cached apart and removePhotoImageFromCache can
	 * evict both.
	 */
	private String getCacheKey(Integer userId, boolean large) {
		return getClass().getSimpleName() + userId + (large ? "l" : "s");
	}

	/**
	 * Returns the image bytes for one user and size, or null when the chosen source yields zero
	 * bytes. Only non-empty results are cached, so an empty source is read again on the next call.
	 * The request is used only to resolve the blank avatar's file path.
	 */
	public byte[] getPhotoImage(HttpServletRequest request, Integer userId, boolean large) throws IOException {
		final String cacheKey = getCacheKey(userId, large);

		// A cache hit skips every lookup below, so a changed photo appears only once savePhoto or
		// removePhoto has evicted the entry.
		TempStorageService.StoreData imageData = tempStorageService.getData(cacheKey);
		if (imageData == null) {
			InputStream in = getInternalPhoto(userId, large); // First check to find reasonable image in database
			if (in == null && Config.isGravatarEnabled()) {
				in = getGravatarPhoto(userId, large); // try to get image from Gravatar site
			}
			if (in == null) {
				// fall back to the bundled blank avatar image
	            final String path = request.getSession().getServletContext().getRealPath(large ? "/images/blank-avatar-large.jpg" : "/images/blank-avatar-small.jpg");
	            in = new FileInputStream(path);
	        }

			if (in != null) {
				// Reads the whole stream into memory whichever of the three sources supplied it;
				// the content type is always recorded as JPEG.
				byte[] bytes = FileCopyUtils.copyToByteArray(in);
				if (bytes.length != 0) {
					imageData = new TempStorageService.StoreData(bytes, "image/" + PHOTO_IMAGE_FORMAT_NAME);
					tempStorageService.storeData(cacheKey, imageData);
				}
			}
		}

		return imageData == null ? null : imageData.getData();
	}

	/**
	 * Reports whether a small photo blob could be opened for the user. Unlike getInternalPhoto it
	 * does not look at the blob's length, and it does not consult the large column.
	 */
	public boolean hasPhoto(final Integer userId) {
		InputStream in = null;
		try {
			final BinaryStreamDto binaryStreamSmall = binaryContentDao.loadBlob(USER_PHOTO_SMALL_PARAMS, userId, null);
			if (binaryStreamSmall != null) {
				in = binaryStreamSmall.getInputStream();
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
		final boolean b = in != null;
		IOUtils.closeQuietly(in);
		return b;
	}

	/**
	 * Stores the image scaled to the small and the large photo size.
	 * @throws ImageFormatException
	 */
	public void savePhoto(final Integer userId, InputStream in) throws IOException, ImageFormatException {
		// The stream is copied into an array once because each resize decodes the image again from
		// those bytes.
		final byte[] imageBytes = FileCopyUtils.copyToByteArray(in);

		final BufferedImage smallImage = resizeImageToSquare(imageBytes, SMALL_USERPHOTO_SIZE);
		final BufferedImage largeImage = resizeImageToSquare(imageBytes, LARGE_USERPHOTO_SIZE);

		final ByteArrayOutputStream outSmall = new ByteArrayOutputStream();
		ImageIO.write(smallImage, PHOTO_IMAGE_FORMAT_NAME, outSmall);
		final ByteArrayOutputStream outLarge = new ByteArrayOutputStream();
		ImageIO.write(largeImage, PHOTO_IMAGE_FORMAT_NAME, outLarge);

		// Each blob row is keyed by setting the DTO id to the user id, and the length is the size
		// of the encoded JPEG.
		BinaryStreamDto binaryStreamSmall = new BinaryStreamDto(null, Long.valueOf(outSmall.size()), new ByteArrayInputStream(outSmall.toByteArray()));
		binaryStreamSmall.setId(userId);
		binaryContentDao.saveBlob(USER_PHOTO_SMALL_PARAMS, binaryStreamSmall);

		BinaryStreamDto binaryStreamLarge = new BinaryStreamDto(null, Long.valueOf(outLarge.size()), new ByteArrayInputStream(outLarge.toByteArray()));
		binaryStreamLarge.setId(userId);
		binaryContentDao.saveBlob(USER_PHOTO_LARGE_PARAMS, binaryStreamLarge);

		// Evicting after both saves drops any entry cached before or during the writes.
		removePhotoImageFromCache(userId);
	}

	public void removePhoto(final Integer userId) {
		binaryContentDao.clearBlob(USER_PHOTO_SMALL_PARAMS, userId, null);
		binaryContentDao.clearBlob(USER_PHOTO_LARGE_PARAMS, userId, null);

		removePhotoImageFromCache(userId);
	}

	protected InputStream getInternalPhoto(final Integer userId, boolean large) {
		InputStream in = null;

		// Null and 0 ids skip the database. A blob with a missing or zero length counts as no
		// photo, which lets the caller fall through to Gravatar or the blank image.
		if (userId != null && userId != 0) {
			final BinaryStreamDto binaryStream = binaryContentDao.loadBlob((large ? USER_PHOTO_LARGE_PARAMS : USER_PHOTO_SMALL_PARAMS), userId, null);
			if (binaryStream != null && binaryStream.getLength() != null && binaryStream.getLength() > 0) {
				in = binaryStream.getInputStream();
			}
		}

		return in;
	}

	/**
	 * Using the hash of the email address
	 *
	 * @param userId
	 * @return
	 */
	protected InputStream getGravatarPhoto(final Integer userId, boolean large) {
		InputStream in = null;

		if (userId != null) {
			final UserDto user = userDao.findById(userId);
			if (user != null && StringUtils.isNotBlank(user.getEmail())) {
				// Gravatar identifies an image by the MD5 hex digest of the trimmed, lower-cased
				// address. With d=404 it answers with an error instead of a default picture, so
				// openStream throws, the empty catch leaves null and the caller uses the blank
				// avatar. The s parameter requests the same pixel size as the two constants.
				final String emailHash = DigestUtils.md5DigestAsHex( user.getEmail().toLowerCase().trim().getBytes() );
				final String gravatarUrl = "http://www.gravatar.com/avatar/" + emailHash + ".jpg?d=404&s=" + (large ? "64" : "32");

				try {
					in = new URL(gravatarUrl).openStream();
				} catch (Exception ex) {
				}
			}
		}

		return in;
	}

	/**
	 * Clears both sizes, since savePhoto and removePhoto change both blobs together.
	 */
	protected void removePhotoImageFromCache(final Integer userId) {
		tempStorageService.deleteData(getCacheKey(userId, false));
		tempStorageService.deleteData(getCacheKey(userId, true));
	}

    /**
     * Decodes the bytes, repeatedly halves the longer side until the image fits in size x size,
     * and centres it on a white square of that size while keeping the aspect ratio. For example,
     * with 500x300 and size 64 the width goes 250, 125, then 62 raised to 64, and the height
     * follows as 150, 75, 38. The final draw then makes it 64 wide and 40 high from y = 12.
     */
    protected static BufferedImage resizeImageToSquare(byte[] imageBytes, int size) throws IOException, ImageFormatException {
        final BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
        // ImageIO.read returns null when no installed reader recognises the bytes, and that case
        // is reported as ImageFormatException.
        if (originalImage == null) {
            throw new ImageFormatException("Unknown image format");
        }

        BufferedImage scaledImage = originalImage;
        // Because of integer division this is true only from three times the target size upward: a
        // 96-pixel-wide image qualifies for size 32 (96/32 = 3), but a 95-pixel one does not.
        if (originalImage.getWidth() / size > 2 || originalImage.getHeight() / size > 2) {
            // blur will be applied to the first (source) non-halved image
            // it's only useful to apply this if the source image is appreciably larger than the target
            // It gives more natural-looking greytones with fewer pixel jitters on the many-halving resolution reduction
        	BufferedImage compatibleImage = createCompatibleImage(originalImage);
        	scaledImage = blurImage(compatibleImage);
        }

        /* Do the image resizing */
        int scaledWidth = originalImage.getWidth();
        int scaledHeight = originalImage.getHeight();
        // Taken from the original dimensions and reused after every halving, so the shorter side
        // is always recomputed from the longer one instead of being halved and rounded on its own.
        final double aspectRatio = (double)scaledWidth / (double)scaledHeight;
        while (Math.max(scaledWidth, scaledHeight) > size) {
            if (scaledWidth > scaledHeight) {
                scaledWidth /= 2;
                if (scaledWidth < size) { // not less then requested thumbnail size
                    scaledWidth = size;
                }
                // The cast truncates, and the shorter side can drop below size here; the final
                // centring step stretches the result to the computed box anyway.
                scaledHeight = (int)(scaledWidth / aspectRatio);
            } else {
                scaledHeight /= 2;
                if (scaledHeight < size) { // not less then requested thumbnail size
                    scaledHeight = size;
                }
                scaledWidth = (int)(scaledHeight * aspectRatio);
            }

            /*
             * create new empty image
             * make first one be a halved-up version of the source image
             * thereafter, use the result of the first pass as the source for each halving
             * ie when using blurred, halfsized source, maintain high graphics quality and bicubic interpolaionn
             */
            final BufferedImage tempImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_RGB);

            final Graphics2D g2 = (Graphics2D) tempImage.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // Each pass draws the previous pass's result, so the first pass reads the blurred copy
            // when one was made and each later pass halves again. TYPE_INT_RGB drops any alpha
            // channel.
            g2.drawImage(scaledImage, 0, 0, scaledWidth, scaledHeight, null);
            g2.dispose();

            scaledImage = tempImage;
        }

        final int width = scaledImage.getWidth();
        final int height = scaledImage.getHeight();

        // center the scaled image on the square canvas
        int x = 0;
        int y = 0;
        // The border on each side of the shorter dimension is (size/2)(1 - short/long) from the
        // original ratio. For example, 400x800 at size 32 gives a ratio of 0.5, so x = 8 and the
        // image is drawn 16 wide and 32 high. With the even sizes 32 and 64, size/2 is exact.
        if (width > height) {
            y = (int)((size / 2) * (1 - 1 / aspectRatio));
        } else {
            x = (int)((size / 2) * (1 - aspectRatio));
        }

        final BufferedImage finalImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = finalImage.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        // clearRect fills with the background colour, so the border around a non-square photo
        // comes out white in the JPEG.
        g2.setBackground(Color.WHITE);
        g2.clearRect(0, 0, size, size);
        g2.drawImage(scaledImage, x, y, size - 2 * x, size - 2 * y, null);
        g2.dispose();

        return finalImage;
    }

    /**
     * Copies the image pixel for pixel into a new translucent image of the same width and height,
     * created through the graphics configuration the source reports. The caller blurs this copy,
     * not the source.
     */
    protected static BufferedImage createCompatibleImage(BufferedImage image) {
        final GraphicsConfiguration gc = BufferedImageGraphicsConfig.getConfig(image);
        final int w = image.getWidth();
        final int h = image.getHeight();
        BufferedImage result = gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
        Graphics2D g2 = result.createGraphics();
        g2.drawRenderedImage(image, null);
        g2.dispose();
        return result;
    }

    /**
     * Applies a 3x3 box blur: every output pixel is the mean of itself and its eight neighbours,
     * each weighted 1/9 so the weights sum to one and brightness is kept. EDGE_NO_OP copies the
     * one-pixel border unchanged, and filter with a null destination returns a new image.
     */
    protected static BufferedImage blurImage(BufferedImage image) {
        final float ninth = 1.0f / 9.0f;
        final float[] blurKernel = {
                ninth, ninth, ninth,
                ninth, ninth, ninth,
                ninth, ninth, ninth
        };

        final Map map = new HashMap();
        map.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        map.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        RenderingHints hints = new RenderingHints(map);
        BufferedImageOp op = new ConvolveOp(new Kernel(3, 3, blurKernel), ConvolveOp.EDGE_NO_OP, hints);
        return op.filter(image, null);
    }

}
