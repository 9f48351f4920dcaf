package com.oblavel.codebeamer.manager;

import com.google.common.hash.Hashing;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.manager.util.BadgeColors;
import com.oblavel.codebeamer.manager.util.PredictableRandomColorGenerator;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.BlobQueryParams;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;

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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.util.DigestUtils;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.context.ServletContextAware;

import sun.awt.image.BufferedImageGraphicsConfig;

public class UserPhotoManager implements ServletContextAware {

	private static final Logger logger = Logger.getLogger(UserPhotoManager.class);

	/** A map for caching photo availability information in the request life-cycle */
	public static final String USER_PHOTO_CACHE_MAP = "USER_PHOTO_CACHE_MAP";

	/** Small user photo size in pixels */
	public static int SMALL_USERPHOTO_SIZE = 32;

	/** Large user photo size in pixels */
	public static int LARGE_USERPHOTO_SIZE = 64;

	/** User photos must be saved to this file format */
	private static String PHOTO_IMAGE_FORMAT_NAME = "jpg";

	private static final BlobQueryParams USER_PHOTO_SMALL_PARAMS
			= new BlobQueryParams("users", null, null, "photo_small", "id", null);

	private static final BlobQueryParams USER_PHOTO_LARGE_PARAMS
			= new BlobQueryParams("users", null, null, "photo_large", "id", null);

	private static UserPhotoManager instance = new UserPhotoManager();

	@Autowired
	private BinaryContentDao binaryContentDao;

	@Autowired
	private TempStorageService tempStorageService;

	@Autowired
	private UserDao userDao;

	@Autowired
	private TransactionSupport transactionSupport;

	@Autowired
	private PredictableRandomColorGenerator predictableRandomColorGenerator;

	private ServletContext servletContext;

	/**
	 * Singleton.
	 */
	protected UserPhotoManager() {
	}

	public static UserPhotoManager getInstance() {
		return instance;
	}

	/**
	 * Generates key for caching the photo.
	 *
	 * @param userId
	 * @param large
	 *
	 * @return key
	 */
	private String getCacheKey(Integer userId, boolean large) {
		// The key combines class name, user ID and a size letter, so the small and large photo of
		// one user are cached under separate keys.
		return getClass().getSimpleName() + userId + (large ? "l" : "s");
	}

	private int cacheHit = 0;
	private int cacheMiss = 0;

	/**
	 * Helper method for retrieving user photos. User photo is taken in the following order:
	 * <ol>
	 *     <li>Internal DB photo
	 *     <li>Gravatar photo (this is only queried if gravatar is enabled in the config)
	 *     <li>Blank person photo
	 * </ol>
	 *
	 * @param request real request required if photo is not in the cache
	 * @param userId user ID of the photo to get
	 * @param large  large or small photo
	 * @return bytes of the photo. In case of 404 occurred on gravatar, returns a blank person photo
	 *
	 * @throws IOException if the blank person photo cannot be read
	 */
	public byte[] getPhotoImage(HttpServletRequest request, Integer userId, boolean large) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Fetching user's photo image userId=<" + userId + ">, large=" + large);
		}
		String cacheKey = getCacheKey(userId, large);
		// Only non-empty results are cached, so a miss that finds nothing repeats the whole
		// lookup, Gravatar call included, on every request.
		TempStorageService.StoreData imageData = tempStorageService.getData(cacheKey);
		if (imageData == null) {
			cacheMiss++;
			//search internal photos
			byte[] bytes = getInternalPhoto(userId, large);

			//search gravatar, if enabled
			if (bytes == null && Config.isGravatarEnabled()) {
				bytes = getGravatarPhoto(userId, large);
			}

			//return blank photo
			if (bytes == null) {
				// Captures the context from the first request that carries one; later calls with a
				// null request, such as version lookups, reuse it.
				if (servletContext == null && request != null) {
					servletContext = request.getSession().getServletContext();
				}
				if (servletContext != null) {
					String path = servletContext.getRealPath(large ? "/images/newskin/item/blank-person-l.jpg" : "/images/newskin/item/blank-person-s.jpg");
					bytes = FileUtils.readFileToByteArray(new File(path));
				}
			}
			//save the data to cache, only if something has been found
			if (bytes != null && bytes.length != 0) {
				imageData = new TempStorageService.StoreData(bytes, "image/jpg");
				tempStorageService.storeData(cacheKey, imageData);
			}
		} else {
			cacheHit++;
		}
		// Logs once every 100 fetches. The counters are plain ints on the singleton and are never
		// reset.
		if (logger.isDebugEnabled() && (cacheHit+cacheMiss) % 100 == 0) {
			Double ratio = cacheHit * 100d / (cacheHit+cacheMiss);
			logger.debug(String.format("User photo manager cache hit ratio: %.1f (%d fetches)", ratio, cacheHit+cacheMiss));
		}
		return imageData == null ? null : imageData.getData();
	}

	/**
	 * Returns true if the user has photo.
	 *
	 * @param userId user ID
	 * @return true if the user has photo
	 */
	public boolean hasPhoto(Integer userId) {
		return userDao.hasUserPhoto(userId);
	}

	/**
	 * Returns true if the user has photo (cached).
	 *
	 * @param request
	 * @param userId user ID
	 * @return true or false
	 */
	public boolean hasPhoto(HttpServletRequest request, Integer userId) {
		Map<Integer, Boolean> availableUserPhotosMap = (Map<Integer, Boolean>) request.getAttribute(USER_PHOTO_CACHE_MAP);
		if (availableUserPhotosMap == null) {
			// Stored as a request attribute, so the availability answers last for a single request
			// only.
			request.setAttribute(USER_PHOTO_CACHE_MAP, availableUserPhotosMap = new HashMap<Integer, Boolean>());
		}
		if (!availableUserPhotosMap.containsKey(userId)) {
			boolean hasPhotosForCurrentUser = hasPhoto(userId);
			availableUserPhotosMap.put(userId, hasPhotosForCurrentUser);
		}
		// Unboxing is fine here because the value put above is never null.
		return availableUserPhotosMap.get(userId);
	}

	/**
	 * Returns some hex colors for the user badge.
	 *
	 * @return generated hex colors.
	 */
	public BadgeColors getUniqueHexColor(Integer userId) {
		UserDto user = userDao.findById(userId);
		// Black-on-white default used when no user with this ID exists.
		BadgeColors result = new BadgeColors("#000000", "#FFFFFF");
		if (user != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(user.getName());
			builder.append(user.getFirstName());
			builder.append(user.getLastName());
			// Name parts are joined directly with no separator, and a null part is appended as the
			// text "null"; the same input always gives the same colors.
			result = predictableRandomColorGenerator.generate(builder.toString());
		}
		return result;
	}

	/**
	 * Takes the photo and saves both in large and in small form to the DB.
	 *
	 * @param userId user ID
	 * @param in     the uploaded photo
	 *
	 * @throws IOException if storing fails
	 */
	public void savePhoto(Integer userId, InputStream in) throws IOException {
		// Reads the whole upload into memory because it has to be decoded twice, once for each
		// size.
		byte[] imageBytes = FileCopyUtils.copyToByteArray(in);

		// scale the uploaded photo to small
		BufferedImage smallImage = resizeImageToSquare(imageBytes, SMALL_USERPHOTO_SIZE);
		// scale the uploaded photo to large
		BufferedImage largeImage = resizeImageToSquare(imageBytes, LARGE_USERPHOTO_SIZE);

		// save small photo image to DB
		ByteArrayOutputStream outSmall = new ByteArrayOutputStream();
		ImageIO.write(smallImage, UserPhotoManager.PHOTO_IMAGE_FORMAT_NAME, outSmall);

		// save big photo image to DB
		ByteArrayOutputStream outLarge = new ByteArrayOutputStream();
		ImageIO.write(largeImage, UserPhotoManager.PHOTO_IMAGE_FORMAT_NAME, outLarge);

		// Length comes from the encoded output, not from the upload.
		BinaryStreamDto binaryStreamSmall = new BinaryStreamDto(null, Long.valueOf(outSmall.size()), new ByteArrayInputStream(outSmall.toByteArray()));
		binaryStreamSmall.setId(userId);

		binaryContentDao.saveBlob(USER_PHOTO_SMALL_PARAMS, binaryStreamSmall);

		BinaryStreamDto binaryStreamLarge = new BinaryStreamDto(null, Long.valueOf(outLarge.size()), new ByteArrayInputStream(outLarge.toByteArray()));
		binaryStreamLarge.setId(userId);

		binaryContentDao.saveBlob(USER_PHOTO_LARGE_PARAMS, binaryStreamLarge);

		// remove elements from cache, we need to render again.
		removePhotoImageFromCache(userId);
	}

	/**
	 * Removes the user photos from the DB.
	 *
	 * @param userId user ID
	 */
	public void removePhoto(Integer userId) {
		binaryContentDao.clearBlob(USER_PHOTO_SMALL_PARAMS, userId, null);
		binaryContentDao.clearBlob(USER_PHOTO_LARGE_PARAMS, userId, null);

		removePhotoImageFromCache(userId);
	}

	/**
	 * Helper method for retrieving image from the DB.
	 *
	 * @param userId user ID
	 * @param large  true if you need the large one
	 *
	 * @return photo image or null if the user has no photo
	 */
	protected byte[] getInternalPhoto(final Integer userId, final boolean large/* the final word is needed for inner class*/) {
		byte[] bytes = null;
		// An ID of 0 is treated like null and never hits the database.
		if (userId != null && userId != 0) {
			bytes = transactionSupport.doInTransaction(new TransactionCallback<byte[]>() {
				@Override
				public byte[] doInTransaction(TransactionStatus transactionStatus) throws Exception {
					BinaryStreamDto binaryStream = binaryContentDao.loadBlob(large ? USER_PHOTO_LARGE_PARAMS : USER_PHOTO_SMALL_PARAMS, userId, null);
					// A blob with a missing or zero length counts as no photo, so the caller moves
					// on to Gravatar or the blank photo.
					if (binaryStream != null && binaryStream.getLength() != null && binaryStream.getLength() > 0) {
						try {
							InputStream input = binaryStream.getInputStream();
							try {
								return IOUtils.toByteArray(input);
							} finally {
								IOUtils.closeQuietly(input);
							}
						} catch (IOException e) {
							// Read errors are treated as a missing photo instead of being
							// propagated.
							return null;
						}
					}
					return null;
				}
			});
		}
		return bytes;
	}

	/**
	 * Gets a photo via Gravatar.
	 *
	 * @param userId user ID
	 * @param large  large or small image is needed
	 *
	 * @return photo image or null if no photo to found
	 */
	protected byte[] getGravatarPhoto(Integer userId, boolean large) {
		byte[] bytes = null;
		if (userId != null) {
			UserDto user = userDao.findById(userId);
			if (user != null && StringUtils.isNotBlank(user.getEmail())) {
				// Gravatar identifies users by the MD5 of the trimmed, lowercased email address.
				String emailHash = DigestUtils.md5DigestAsHex(user.getEmail().toLowerCase().trim().getBytes());
				// The d=404 parameter makes Gravatar answer 404 for unknown emails; openStream
				// then throws, and the catch below turns that into null so the blank photo is
				// used.
				String gravatarUrl = "http://www.gravatar.com/avatar/" + emailHash + ".jpg?d=404&s=" + (large ? "64" : "32");
				try {
					InputStream input = new URL(gravatarUrl).openStream();
					try {
						bytes = IOUtils.toByteArray(input);
					} finally {
						IOUtils.closeQuietly(input);
					}
				} catch (Exception e) { //all exceptions are swallowed, null is returned
				}
			}
		}
		return bytes;
	}

	/**
	 * Removes a photo from cache.
	 * @param userId
	 */
	protected void removePhotoImageFromCache(Integer userId) {
		// remove elements from tmpstorage, we need to render again
		tempStorageService.deleteData(getCacheKey(userId, false));
		tempStorageService.deleteData(getCacheKey(userId, true));
		
		// reset version
		userPhotoVersionCache.remove(userId);
	}

	protected static BufferedImage resizeImageToSquare(byte[] imageBytes, int size) throws IOException {
		BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
		// ImageIO returns null for undecodable input; this surfaces it as an IOException to the
		// uploader.
		if (originalImage == null) {
			throw new IOException("Unknown image format");
		}

		// Gradually shrinks the image to maintain image quality
		BufferedImage scaledImage = originalImage;
		// The 2x margin uses integer division, so blurring starts only when a side is at least
		// three times the target: a 100px side against 32 gives 3 and blurs, a 95px side gives 2
		// and does not.
		if (originalImage.getWidth()/size > 2 || originalImage.getHeight()/size > 2) {
			BufferedImage compatibleImage = createCompatibleImage(originalImage);
			scaledImage = blurImage(compatibleImage);
		}

		// The halving loop starts from the original dimensions but draws from the possibly blurred
		// copy, which keeps the original's size, so each step still scales the whole picture.
		int scaledWidth = originalImage.getWidth();
		int scaledHeight = originalImage.getHeight();
		double aspectRatio = (double) scaledWidth / scaledHeight;

		// Each pass halves the longer side and clamps it to size, recomputing the other side from
		// the original ratio. Example: 400x200 with size 32 goes 200x100, 100x50, 50x25, 32x16.
		while (Math.max(scaledWidth, scaledHeight) > size) {
			// which is the larger dimension
			if (scaledWidth > scaledHeight) {
				// scale by half
				scaledWidth /= 2;
				// check we didn't go too far
				if (scaledWidth < size) {
					scaledWidth = size;
				}
				// scale proportionally to maintain the original aspect ratio
				scaledHeight = (int) (scaledWidth / aspectRatio);
			} else {
				scaledHeight /= 2;
				if (scaledHeight < size) {
					scaledHeight = size;
				}
				scaledWidth = (int) (scaledHeight * aspectRatio);
			}
	
			// Create another buffer to write the scaling to
			BufferedImage tempImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = tempImage.createGraphics();
			// Set Good interpolation, Bicubic does a better job than Bilinear.
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// Draw the old image to the new
			g2.drawImage(scaledImage, 0, 0, scaledWidth, scaledHeight, null);
			g2.dispose();
	
			scaledImage = tempImage;
		}

		int width = scaledImage.getWidth();
		int height = scaledImage.getHeight();
		int x = 0, y = 0;
		if (width > height) {
			// Centers a landscape image vertically by letterboxing. With aspect 2.0 and size 32, y
			// = 16 * (1 - 0.5) = 8, so the picture is drawn 32x16 at (0, 8).
			y = (int) ( (size / 2) * (1.0d - (1.0d / aspectRatio)) );
		} else {
			// Centers a portrait image horizontally. With aspect 0.5 and size 64, x = 32 * (1 -
			// 0.5) = 16, so the picture is drawn 32x64 at (16, 0). A square image gives x = 0.
			x = (int) ( (size/2) * (1.0d - aspectRatio) );
		}

		// JPEG output is written from this buffer, so it has to be an RGB type without an alpha
		// channel.
		BufferedImage finalImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB/*NOTE: transparency must be disabled*/);
		Graphics2D g2 = finalImage.createGraphics();
		// Set Good interpolation.
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setBackground(Color.WHITE); //needed to avoid transparent parts to render as black
		g2.clearRect(0, 0, size, size);
		// Draw the old image to the new
		g2.drawImage(scaledImage, x, y, size - 2 * x, size - 2 * y, null);
		g2.dispose();

		return finalImage;
	}

	protected static BufferedImage createCompatibleImage(BufferedImage image) {
        GraphicsConfiguration gc = BufferedImageGraphicsConfig.getConfig(image);
        int w = image.getWidth();
        int h = image.getHeight();
        // Translucent copy in the source's own configuration, used as input for the blur.
        BufferedImage result = gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
        Graphics2D g2 = result.createGraphics();
        g2.drawRenderedImage(image, null);
        g2.dispose();
        
        return result;
	}
	protected static BufferedImage blurImage(BufferedImage image) {
		float ninth = 1.0f / 9.0f;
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
        // A 3x3 box blur that smooths detail before heavy downscaling. EDGE_NO_OP leaves the
        // one-pixel border unblurred.
        BufferedImageOp op = new ConvolveOp( new Kernel(3, 3, blurKernel), ConvolveOp.EDGE_NO_OP, hints);

		return op.filter(image, null);
	}

	/**
	 * Takes a user photo url for provided user
	 *
	 * @param userId
	 * @param large  if the large photo is needed
	 *
	 * @return the user photo url
	 */
	public String getUserPhotoUrl(String userId, boolean large) {
		Integer id = null;
		try {
			// Any non-numeric input leaves id null, which yields a "/user/photo/null" URL with the
			// default version.
			id = Integer.valueOf(userId);
		} catch (Throwable ex) {
		}
		return getUserPhotoUrl(id, large);
	}

	/**
	 * Takes a user photo url for provided user
	 *
	 * @param userId
	 * @param large  if the large photo is needed
	 *
	 * @return the user photo url
	 */
	public String getUserPhotoUrl(Integer userId, boolean large) {
		String url = "/user/photo/" + userId;
		if (large) {
			url = url + "/large";
		}
		url = url + "?version=" + getUserPhotoVersion(userId, large);

		return url;
	}

	/**
	 * Takes the URL to the default user photo.
	 *
	 * @param large if the large photo is needed
	 *
	 * @return the user photo url
	 */
	public String getDefaultUserPhotoUrl(boolean large) {
		return large ? "/images/newskin/item/blank-person-l.jpg" : "/images/newskin/item/blank-person-s.jpg";
	}

	/**
	 * Synchronized map shared by every caller of the singleton; entries are dropped only by
	 * removePhotoImageFromCache.
	 */
	private Map<Integer, String> userPhotoVersionCache = Collections.synchronizedMap(new HashMap<Integer, String>());
	/**
	 * Fixed when the class loads, so URLs for users without a resolvable photo stay the same until
	 * restart.
	 */
	private static final String DEFAULT_HASH = String.valueOf(System.currentTimeMillis());

	private String getUserPhotoVersion(Integer userId, boolean large) {
		if (userId == null) {
			return DEFAULT_HASH;
		}

		// version info currently doesn't contain large and small version
		large = false;

		String hash = userPhotoVersionCache.get(userId);
		if (hash != null) {
			return hash;
		}

		try {
			// A null request means the blank photo can only be found if a servlet context was
			// already set or captured earlier; otherwise photo stays null and the default hash is
			// returned.
			byte[] photo = getPhotoImage(null, userId, large);
			if (photo != null) {
				// The hash of the photo bytes is the URL version, so the URL changes whenever the
				// stored photo changes and stays the same otherwise.
				hash = Hashing.murmur3_32().hashBytes(photo).toString();
				userPhotoVersionCache.put(userId, hash);
				return hash;
			}
		} catch(IOException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not fetch photo for userId=" + userId + ", large=" + large, ex);
			}
		}
		return DEFAULT_HASH;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
