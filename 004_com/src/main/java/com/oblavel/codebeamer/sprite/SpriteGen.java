/*
 * Builds CSS sprites: loads images by path relative to a base directory, lays them out left to
 * right in rows that wrap at MAXSIZE pixels with GAP spacing, and draws them onto one transparent
 * ARGB image. It then writes that image, a CSS file with one class per image, and a test HTML
 * page. The steps must run in that order: calculatePositions fills each image's position, which
 * mergeImages and generateCSS need, and generateCSS sets cssClassName, which generateTestHTML
 * reads. main builds a fixed set of sprites into ./tmp/.
 */
package com.oblavel.codebeamer.sprite;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 *
 * SpriteGen - building sprite images automatically from a list of images
 *
 */
public class SpriteGen {
	private static final Logger logger = Logger.getLogger(SpriteGen.class);

	/**
	 * Maximum row width in pixels; an image whose right edge plus GAP would pass this value starts
	 * a new row.
	 */
	private int MAXSIZE = 2000;

	/**
	 * Pixels left after each image and after each row; the sprite size also includes one trailing
	 * GAP on the right and at the bottom.
	 */
	private int GAP = 5;

	private BufferedImage loadImage(String path) {
		try {
			BufferedImage image = ImageIO.read(new File(path));
			int width = image.getWidth();
			int height = image.getHeight();
			logger.info("Image loaded: " + path + "\t\t size:" + width + "," + height);
			return image;
		} catch (IOException ex) {
			// Any unreadable file aborts the whole sprite, because the IOException is rethrown
			// unchecked.
			throw new RuntimeException("Could not load image:" + path, ex);
		}
	}

	/**
	 * Loads all the images in the imagePaths collection. baseDir is added to the beginning of each image path.
	 *
	 * @param baseDir
	 * @param imagePaths
	 * @return List of ImageData elements, each of them contains the image path and the loaded image
	 */
	private List<ImageData> loadImages(String baseDir, Collection<String> imagePaths) {
		// The list keeps the iteration order of imagePaths, and that order alone decides the
		// layout.
		List images = new ArrayList(imagePaths.size());
		Iterator<String> iPaths = imagePaths.iterator();
		while (iPaths.hasNext()) {
			String path = iPaths.next();
			// The stored name is the relative path without baseDir; CSS class names and HTML
			// titles are built from it.
			ImageData imgData = new ImageData(path, loadImage(baseDir + "/" + path));
			images.add(imgData);
		}
		return images;
	}

	/**
	 * Recursively collects paths of .gif, .png and .jpg files; the extension check is
	 * case-sensitive. Each path starts with the starting file's own name: walkDirs("", images) on
	 * images/a/b.png yields "images/a/b.png".
	 */
	public Collection<String> walkDirs(String relativePath, File file) throws IOException {
		Collection result = new LinkedList();
		String filePath = relativePath + (relativePath.length() == 0 ? "" : "/") + file.getName();
		if (file.isDirectory()) {
			String[] files = file.list();
			for (int i = 0; i < files.length; i++) {
				File file1 = new File(file.getPath() + "/" + files[i]);
				result.addAll(walkDirs(filePath, file1));
			}
		} else if (file.getName().endsWith(".gif") || file.getName().endsWith(".png") || file.getName().endsWith(".jpg")) {
			result.add(filePath);
		}
		return result;
	}

	/**
	 * Calculates the sprite layout based on the placed images. The images should have their image.width, image.height
	 * values already set.
	 *
	 * @param values
	 *            The calculated positions are stored in their position field
	 * @return the size of the sprite
	 */
	private Point calculatePositions(Collection<ImageData> values) {
		// With GAP 5, three 16x16 images get x positions 0, 21 and 42, all at top 0, and the size
		// becomes (63, 21). An image starting at left 1990 with width 16 gives nextleft 2011,
		// which is over 2000, so it moves to x 0 in the next row.
		Point size = new Point(0, 0);
		int top = 0;
		int left = 0;
		int maxheightInRow = 0;

		Iterator<ImageData> iImages = values.iterator();
		while (iImages.hasNext()) {
			ImageData imgData = iImages.next();
			int nextleft = left + imgData.image.getWidth() + GAP;
			if (nextleft > MAXSIZE) {
				// The new row starts below the tallest image of the finished row, plus GAP.
				top += maxheightInRow + GAP;
				left = 0;
				// The image that wrapped starts a new row at left 0, and the next image follows it
				// in that row.
				nextleft = imgData.image.getWidth() + GAP;
				// start next row;
				maxheightInRow = 0;
			}
			imgData.position = new Point(left, top);
			maxheightInRow = Math.max(maxheightInRow, imgData.image.getHeight());
			left = nextleft;
			// Both sizes are running maximums, so rows of different lengths and heights are all
			// covered.
			size.x = Math.max(size.x, left);
			size.y = Math.max(size.y, top + maxheightInRow + GAP);
		}
		return size;
	}

	/**
	 * Saves the generated sprite image.
	 *
	 * @param all
	 * @param spriteFileName
	 * @throws IOException
	 */
	private void saveImage(BufferedImage all, String spriteformat, String spriteFileName, String outdir) throws IOException {
		// The path is plain concatenation, so outdir must end with a separator, as "./tmp/" does
		// in main.
		File file = new File(outdir + spriteFileName);
		file.mkdirs();
		ImageIO.write(all, spriteformat, file);
		logger.info("Image written!");
	}

	private static void dumpImageData(List images) {
		Iterator<ImageData> iImageData = images.iterator();
		while (iImageData.hasNext()) {
			ImageData imageData = iImageData.next();
			logger.info(imageData.toString());
		}
	}

	/**
	 * Create the big image. All the images are drawn at their calculated positions.
	 *
	 * @param images
	 * @param imageSize
	 * @return
	 */
	public BufferedImage mergeImages(Collection images, final Point imageSize) {
		// Transparent pixels of each source are filled with this fully transparent color, so the
		// canvas stays transparent there.
		final Color transparent = new Color(0, 0, 0, 0);

		// TYPE_INT_ARGB keeps the alpha channel; the new image starts with every pixel zero, which
		// is fully transparent.
		final BufferedImage resultImg = new BufferedImage(imageSize.x, imageSize.y, BufferedImage.TYPE_INT_ARGB);

		final Graphics g = resultImg.createGraphics();

		ImageObserver observer = new ImageObserver() {
			public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
				return true;
			}

		};

		forAllImages(images, "Merging image", new IImageProcessor() {
			public void processImage(ImageData imageData) {
				// An image without a position is skipped; after calculatePositions every image has
				// one.
				if (imageData.position != null) {
					g.drawImage(imageData.image, imageData.position.x, imageData.position.y, transparent, observer);
				}
			}
		});
		// Releases the graphics context once all images are drawn.
		g.dispose();
		return resultImg;
	}

	/*
	 * Helper interface for simplifying the forAll* methods
	 */
	interface IImageProcessor {
		public void processImage(ImageData imageData);
	}

	/**
	 * Logs the progress as "#n of total" for each image, then hands the image to the processor in
	 * collection order.
	 */
	public static void forAllImages(Collection<ImageData> images, String infoMessage, IImageProcessor processor) {
		int count = 0;
		Iterator<ImageData> iImageData = images.iterator();
		while (iImageData.hasNext()) {
			ImageData imageData = iImageData.next();
			logger.info(infoMessage+" #" + (++count) + " of " + images.size() + "\t" + imageData);
			processor.processImage(imageData);
		}
	}

	/**
	 * Generates and returns the css for the passed in images.
	 *
	 * @param images
	 * @return
	 */
	public String generateCSS(Collection<ImageData> images) {
		// Final so that the anonymous processor can append to it.
		final StringBuffer css = new StringBuffer();
		forAllImages(images, "Generating CSS", new IImageProcessor() {

			public void processImage(ImageData imageData) {
				if (imageData.position != null) {
					css.append("/* " + imageData.name + "*/\n");
					String namePrefix = "sprite-";
					// Replaces '/', '_' and '.' with '-':
					// "newstyle/header_elements/maintab_arrow_gray.gif" becomes class
					// sprite-newstyle-header-elements-maintab-arrow-gray-gif.
					String cssClassName = imageData.name.replaceAll("/|_|(\\.)", "-");
					// Stored on the ImageData so that generateTestHTML can reuse the same class
					// name.
					imageData.cssClassName = namePrefix + cssClassName;
					css.append("." + imageData.cssClassName + " {\n");
					// The offsets are negated because the background is shifted left and up to
					// show the image at its position; position (21, 0) prints "-21px 0".
					css.append("\tbackground-position: " + printPosition(-imageData.position.x) + " " + printPosition(-imageData.position.y) + ";\n");
					css.append("\twidth: " + imageData.image.getWidth() + "px; height:" + imageData.image.getHeight() + "px;\n");
					css.append("}\n");
				}
			}

			private String printPosition(int position) {
				// Zero is printed without a unit.
				if (position == 0) {
					return "0";
				}
				return position + "px";
			}
		});
		return css.toString();
	}

	/**
	 * Generates and returns a test html
	 *
	 * @param images
	 * @param spriteName
	 * @return
	 */
	public String generateTestHTML(Collection<ImageData> images, final String spriteName) {
		final StringBuffer html = new StringBuffer();
		html.append("<head>\n");
		html.append("\t<link rel='stylesheet' href='" + spriteName + ".css' type='text/css' media='all' />\n");
		html.append("\t<style type='text/css'>\n");
		html.append("\t.image {\n");
		// The background file name is built from spriteName with a .png extension, not from the
		// format passed to createSprite.
		html.append("\t\tbackground-image: url('" + spriteName + ".png');\n");

		html.append("\t\tborder: solid 1px red;\n");
		html.append("\t}\n");
		html.append("   body { background: lightblue; }\n");
		html.append("\t</style>\n");
		html.append("</head>\n");
		html.append("<body>\n");

		forAllImages(images, "Generating html", new IImageProcessor() {
			public void processImage(ImageData imageData) {
				if (imageData.position != null) {
					// Each img carries its own sprite class plus the shared image class, which
					// supplies the background and red border; src is a placeholder path.
					html.append("\t<img class='" + imageData.cssClassName + " image' " + "src='../web/images/space.gif' " + " title='" + imageData.name + "' >" + "</img>\n");
				}
			}
		});
		html.append("</body>\n");
		return html.toString();
	}

	/**
	 * Generates a sprite image and its corresponding css.
	 *
	 * @param baseDir
	 * @param imagePaths
	 * @param spriteName
	 * @throws IOException
	 */
	private void createSprite(String baseDir, Collection<String> imagePaths, final String spriteName, final String imageformat, final String outdir) throws IOException {
		// The list goes through loading, layout, merge and save, then CSS and HTML; each step
		// relies on fields set by the one before.
		List images = loadImages(baseDir, imagePaths);
		dumpImageData(images);
		Point size = calculatePositions(images);
		logger.info("---Merged image size:" + size.x + "," + size.y);

		BufferedImage image = mergeImages(images, size);
		String spriteFileName = spriteName + "." + imageformat;
		saveImage(image, imageformat, spriteFileName, outdir);
		String css = generateCSS(images);

		// CSS and HTML files land next to the sprite image, named after spriteName, again by plain
		// concatenation with outdir.
		Writer writer = new FileWriter(outdir + spriteName + ".css");
		// The header records the current time at generation.
		writer.write("/* CSS file generated by SpriteGen on " + Calendar.getInstance().getTime() + "*/\n");
		writer.write(css);
		writer.close();

		logger.info("Generated CSS:\n" + css);

		logger.info("------------");
		String html = generateTestHTML(images, spriteName);
		writer = new FileWriter(outdir + spriteName + ".html");
		writer.write("<!-- HTML file generated by SpriteGen on " + Calendar.getInstance().getTime() + "-->\n");
		writer.write(html);
		writer.close();
		logger.info("Written html to '" + spriteName + ".html'");
		logger.info("Done.");

	}

	/**
	 * Runs spritegen
	 *
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Paths are relative to the working directory; each createSprite call writes an image, a
		// .css and an .html file into outdir.
		SpriteGen spriteGen = new SpriteGen();
		String outdir = "./tmp/";

		// generate arrows
		Collection imagePaths = Arrays.asList(new String[] { "newstyle/header_elements/maintab_arrow_gray.gif", "newstyle/header_elements/maintab_arrow_white.gif", "newstyle/header_elements/maintab_arrow_black.gif" });
		spriteGen.createSprite("./web/images/", imagePaths, "sprite-arrows", "png", outdir);

		// create the sub/unsub icons
		imagePaths = Arrays.asList(new String[] { "entity_subscribed.gif", "entity_notsubscribed.gif", "entity_subscribednoneditable.gif", "entity_notsubscribednoneditable.gif" });
		spriteGen.createSprite("./web/images/", imagePaths, "sprite-subscribe", "png", outdir);

		// create the tree icons
		imagePaths = Arrays.asList(new String[] { "tn.gif", "tm.gif", "tmh.gif", "tp.gif", "tph.gif", "ln.gif", "lm.gif", "lmh.gif", "lp.gif", "lph.gif", "vline.gif" });
		// The base directory has no trailing slash, which is fine because loadImages inserts "/"
		// between baseDir and each path.
		spriteGen.createSprite("./web/images/folders", imagePaths, "sprite-tree", "png", outdir);

		// create the priorities
		imagePaths = Arrays.asList(new String[] { "priority_1.gif", "priority_2.gif", "priority_3.gif", "priority_4.gif", "priority_5.gif" });
		spriteGen.createSprite("./web/images/", imagePaths, "sprite-priorities", "png", outdir);

		// stars
		imagePaths = Arrays.asList(new String[] { "star-empty.png", "star-full.png", "star-full-red.png", "star-empty-12.png", "star-full-12.png", "star-full-red-12.png" });
		spriteGen.createSprite("./web/images/", imagePaths, "sprite-rating-stars", "png", outdir);

		// create the tags
		imagePaths = Arrays.asList(new String[] { "label_gray.gif", "label.gif" });
		spriteGen.createSprite("./web/images/", imagePaths, "sprite-tags", "png", outdir);

		// thumbs
		imagePaths = Arrays.asList(new String[] { "yes.png", "no.png", "yes_gray.png", "no_gray.png" });
		spriteGen.createSprite("./web/images/emoticons/", imagePaths, "sprite-voting", "png", outdir);

		// arrows
		imagePaths = Arrays.asList(new String[] { "arrow-up_12.gif", "arrow-down_12.gif", "left.gif", "right.gif", "arrow-up_12_gray.gif", "arrow-down_12_gray.gif", "left_gray.gif", "right_gray.gif",
				"arrow-top_12.gif", "arrow-bottom_12.gif", "arrow-top_12_gray.gif", "arrow-bottom_12_gray.gif" });
		spriteGen.createSprite("./web/images/", imagePaths, "sprite-reorder-arrows", "png", outdir);

		// collapse arrows
		imagePaths = Arrays.asList(new String[] { "tree_close_up_d.png", "tree_open_down_d.png" });
		spriteGen.createSprite("./web/images/", imagePaths, "sprite-header-collapse", "png", outdir);

	}
}
