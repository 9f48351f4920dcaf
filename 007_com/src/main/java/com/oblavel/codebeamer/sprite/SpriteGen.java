/*
 * Builds a sprite from a list of images found relative to a base directory. The images are laid
 * out left to right in rows no wider than MAXSIZE pixels, with GAP pixels between them, and drawn
 * onto one transparent ARGB image. That image is written out together with a CSS file and a test
 * HTML page. The shared ImageData objects carry state between the steps: calculatePositions fills
 * position, which merging and CSS generation read, and generateCSS fills cssClassName, which the
 * HTML step reads. For that reason createSprite runs the steps in this order. main builds a fixed
 * set of sprites into ./tmp/.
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
 * A simple utility for generating sprite from the given images.
 * Algorithm is very simple!
 */
public class SpriteGen {

	private static final Logger logger = Logger.getLogger(SpriteGen.class);
	
	/**
	 * Row width limit in pixels: an image whose right edge plus GAP would pass it starts a new
	 * row.
	 */
	private int MAXSIZE = 2000;
	
	/**
	 * Pixels left after each image's right edge and below each row; the total size also includes
	 * one trailing GAP on the right and at the bottom.
	 */
	private int GAP = 5;
	
	public SpriteGen() {
		
	}
	
	/**
	 * Load an image
	 */
	private BufferedImage loadImage(String path) {
		// Any read failure becomes an unchecked exception naming the path, so one unreadable file
		// stops the whole sprite.
		try {
			BufferedImage image = ImageIO.read(new File(path));
			int width = image.getWidth();
			int height = image.getHeight();
			logger.info("Image loaded: " + path + "\t\t size:"+width+","+height);
			return image;
		}
		catch(IOException ex) {
			throw new RuntimeException("Could not load image:"+path,ex);
		}
	}
	
	/**
	 * Keeps the relative path as the ImageData name, which later becomes the CSS class, while
	 * reading the file from baseDir joined with a slash. A baseDir that already ends in a slash
	 * gives a doubled separator, which java.io.File collapses. The result follows the collection's
	 * iteration order, and that order decides the layout.
	 */
	private List<ImageData> loadImages(String baseDir, Collection<String> imagePaths) {
		List images = new ArrayList(imagePaths.size());
		Iterator<String> iPaths = imagePaths.iterator();
		while (iPaths.hasNext()) {
			String path = iPaths.next();
			ImageData imgData = new ImageData(path,loadImage(baseDir+"/"+path));
			images.add(imgData);
		}
		return images;
	}

	/**
	 * Walks dirs and adds the relative paths of png, gif, jpg
	 */
	public Collection<String> walkDirs(String relativePath, File file) throws IOException {
		Collection result = new LinkedList();
		// Paths are built from the top-level call's relativePath. For example, walkDirs("", new
		// File("images")) on images/a/b.png yields "images/a/b.png": the starting directory's own
		// name is included and no leading slash appears.
		String filePath = relativePath+ (relativePath.length()==0?"":"/") + file.getName();
		
	    if (file.isDirectory()) {
	      String[] files = file.list();
	      for (int i = 0; i < files.length; i++) {
	        File file1 = new File(file.getPath() + "/" + files[i]);
	        result.addAll(walkDirs(filePath, file1));
	      }	      
	    } else if (file.getName().endsWith(".gif") || file.getName().endsWith(".png") || file.getName().endsWith(".jpg")){	    	 
	      // Only reached for names ending in lower-case .gif, .png or .jpg. The check is
	      // case-sensitive, so .PNG or .jpeg files are not collected and other files are ignored.
	      result.add(filePath);	      
	    }
	    
	    return result;
	  }
	
	/**
	 * Calculates the size of the merged image, and sets all positions on the ImageData objects. 
	 */
	private Point calculatePositions(Collection<ImageData> values) {
		// Worked example with MAXSIZE 2000, GAP 5 and images of 1000x20, 990x30 and 50x10. The
		// first goes to (0,0). The second goes to (1005,0), because nextleft is exactly 2000,
		// which is not over the limit. The third would reach 2055, so it wraps to (0,35): the row
		// height 30 plus GAP. The returned size is (2000,50). An empty collection returns (0,0).
		Point size = new Point(0,0);
		
		int top = 0;
		int left = 0;
		
		int maxheightInRow = 0;
		
		Iterator<ImageData> iImages = values.iterator();
		while (iImages.hasNext()) {
			
			ImageData imgData = iImages.next(); 
			
			int nextleft = left + imgData.image.getWidth() + GAP;
			
			// Check to fit the MAXSIZE
			if (nextleft > MAXSIZE) {
				// Wrapping advances top by the tallest image of the finished row plus GAP, so each
				// row is as tall as its tallest member.
				top += maxheightInRow + GAP;
				left = 0;
				// Recomputed from column 0 for the image moved to the new row.
				nextleft = imgData.image.getWidth() + GAP;
				maxheightInRow = 0;		
			}
			
			// Set position
			imgData.position = new Point(left, top);
			
			// Move to next position
			maxheightInRow = Math.max(maxheightInRow, imgData.image.getHeight());
			
			left = nextleft;
			
			// set size
			size.x = Math.max(size.x, left);
			// Recomputed for every image because a later, taller image in the current row can
			// raise the height.
			size.y = Math.max(size.y, top + maxheightInRow + GAP);
		}
		return size;
	}
	
	private void saveImage(BufferedImage all,String spriteformat,String spriteFileName, String outdir) throws IOException {		
		// outdir is concatenated directly, so it must end with a separator; main passes "./tmp/".
		File file = new File(outdir + spriteFileName);
		file.mkdirs();
		// spriteformat is an ImageIO format name such as "png".
		ImageIO.write(all,spriteformat,file);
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
	 * Merges the image data objects
	 */
	public BufferedImage mergeImages(final Collection images, Point imageSize) {		
		// Passed to drawImage as the background colour; because it is fully transparent,
		// transparent source pixels stay transparent in the result.
		final Color transparent = new Color(0, 0, 0, 0);
		// imageSize comes from calculatePositions; the BufferedImage constructor rejects a zero
		// width or height, so an empty image list cannot be merged.
		final BufferedImage resultImg=new BufferedImage(imageSize.x, imageSize.y, BufferedImage.TYPE_INT_ARGB);

		final Graphics g = resultImg.createGraphics();
		
		final ImageObserver observer = new ImageObserver() {
			public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
				
				return true;
			}
		};
		
		forAllImages(images, "Merging image", new IImageProcessor() {
			public void processImage(ImageData imageData) {
				// Images without a position, meaning ones not laid out by calculatePositions, are
				// left out of the sprite.
				if (imageData.position != null) {
					g.drawImage(imageData.image,imageData.position.x, imageData.position.y, transparent, observer);
				}
			}
		});
				
		// Releases the graphics context once every image is drawn; the returned image stays
		// usable.
		g.dispose();
		return resultImg;
	}
	
	/**
	 * Invokes the callback on each image in iteration order, logging a 1-based counter against the
	 * collection size before each call.
	 */
	public static void forAllImages(Collection<ImageData> images, String infoMessage, IImageProcessor processor) {
		int c = 0;
		Iterator<ImageData> iImageData = images.iterator();
		while (iImageData.hasNext()) {
			ImageData imageData = iImageData.next();
			logger.info(infoMessage+" #"+ (++c) + " of " + images.size() + "\t" + imageData);
			processor.processImage(imageData);
		}	
	}
	
	public String generateCSS(final Collection<ImageData> images) {
		final StringBuffer css = new StringBuffer();
	
		
		forAllImages(images, "Generating CSS", new IImageProcessor() {
			public void processImage(final ImageData imageData) {
				
				if (imageData.position != null) {
					css.append("/* " + imageData.name + "*/\n");
					
					// generate clazz name
					String namePrefix = "sprite-";
					// Slashes, underscores and dots all become hyphens, so
					// "newstyle/header_elements/maintab_arrow_gray.gif" gives the class
					// sprite-newstyle-header-elements-maintab-arrow-gray-gif.
					String cssClassName = imageData.name.replaceAll("/|_|(\\.)", "-");// change to - 
					// Stored on the ImageData because generateTestHTML reads it later.
					imageData.cssClassName = namePrefix + cssClassName;
					
					css.append("." + imageData.cssClassName + " {\n");
					// Offsets are negated so the sprite shifts and this image's top-left corner
					// sits at the element's origin. An image at (1005,0) gets
					// "background-position: -1005px 0".
					css.append("	background-position: "+printPosition(-imageData.position.x) + " " + printPosition(-imageData.position.y) + ";\n");		
					// The element is exactly the image's size, so neighbouring images in the
					// sprite stay outside the visible box.
					css.append("	width: " + imageData.image.getWidth() + "px; height:" + imageData.image.getHeight() + "px;\n");
					
					css.append("}\n");
				}
			}
			
			private String printPosition(int position) {
				// Zero is written without a unit; any other value gets "px".
				if (position == 0) {
					return "0";
				}
				
				return "" + position + "px";
			}
		});
				
		return css.toString();
	}
	
	/**
	 * Must run after generateCSS on the same ImageData objects, because each img tag uses the
	 * cssClassName that step assigned.
	 */
	public String generateTestHTML(final Collection<ImageData> images, final String spriteName) {
		final StringBuffer html = new StringBuffer();
			
		html.append("<head>\n");
		// The stylesheet is referenced as spriteName.css next to the page, which is where
		// createSprite writes it.
		html.append("	<link rel='stylesheet' href='"+spriteName+".css' type='text/css' media='all' />\n");
		html.append("	<style type='text/css'>\n");
		html.append("	.image {\n");
		html.append("		background-image: url('"+spriteName+".png');\n");
		html.append("		border: solid 1px red;\n");
		html.append("	}\n");
		
		html.append("   body { background: lightblue; }\n");
	
		html.append("	</style>\n");
		
		html.append("</head>\n");
		html.append("<body>\n");
		
		forAllImages(images, "Generating html", new IImageProcessor() {
			public void processImage(ImageData imageData) {
				if (imageData.position != null) {
					// Each image becomes an element carrying its own sprite class plus the shared
					// image class, which supplies the sprite background and a red border.
					html.append("	<img class='" + imageData.cssClassName + " image' src='../web/images/space.gif'  title='" + imageData.name + "' ></img>\n");
				}
			}
		});
		
		html.append("</body>\n");
		
		return html.toString();
	}
	
	/**
	 * Callback that forAllImages invokes once per ImageData.
	 */
	interface IImageProcessor {
		void processImage(ImageData imageData);
	};
	
	/**
	 * Creates the sprite from image paths
	 */
	private void createSprite(String baseDir, Collection<String> imagePaths,String spriteName,String imageformat, String outdir) throws IOException {
		
		
		// Load images
		List images = loadImages(baseDir,imagePaths);
		
		dumpImageData(images);
		
		// Set the positions to the image data
		Point size = calculatePositions(images);
		logger.info("---Merged image size:" + size.x + "," + size.y);
		
		// Merge the images into one bufferedImage.
		BufferedImage image;
 
		// Relies on the positions set by calculatePositions just above; images without a position
		// would be left out.
		image = mergeImages(images, size);
		
		// Save the merged sprite	
		String spriteFileName = spriteName+"."+imageformat;
		saveImage(image, imageformat,spriteFileName, outdir);
		
		// Generate the css
		String css = generateCSS(images);
		// The CSS goes to outdir + spriteName + ".css", with the generation time written as a
		// header comment before the rules.
		Writer writer = new FileWriter(outdir + spriteName+".css");
		writer.write("/* CSS file generated by SpriteGen on "+Calendar.getInstance().getTime() + "*/\n");
		writer.write(css);
		writer.close();
		
		logger.info("Generated CSS:\n" + css );
		logger.info("------------");
		
		// Generate the test html
		String html = generateTestHTML(images, spriteName);
		writer = new FileWriter(outdir + spriteName+".html");
		writer.write("<!-- HTML file generated by SpriteGen on "+Calendar.getInstance().getTime() + "-->\n");
		writer.write(html);
		writer.close();
		
		logger.info("Written html to '"+spriteName+".html'");
		logger.info("Done.");
	}
	
	/**
	 * Each call writes spriteName.png, .css and .html into ./tmp/. The image base directories
	 * resolve against the working directory.
	 */
	public static void main(String[] args) throws Exception {
		SpriteGen spriteGen = new SpriteGen(); 
		
		String outdir = "./tmp/";
		
		Collection imagePaths;
		
		imagePaths = Arrays.asList(new String[] {
				"newstyle/header_elements/maintab_arrow_gray.gif",
				"newstyle/header_elements/maintab_arrow_white.gif",
				"newstyle/header_elements/maintab_arrow_black.gif"});
		spriteGen.createSprite("./web/images/",imagePaths,"sprite-arrows","png",outdir);
		
		// Entity subscribe
		imagePaths = Arrays.asList(new String[] {
				"entity_subscribed.gif",				
				"entity_notsubscribed.gif",
				"entity_subscribednoneditable.gif",
				"entity_notsubscribednoneditable.gif"});
		spriteGen.createSprite("./web/images/",imagePaths,"sprite-subscribe","png",outdir);
		
	
		imagePaths = Arrays.asList(new String[] {
				"tn.gif",
				"tm.gif",
				"tmh.gif",
				"tp.gif",
				"tph.gif",				
				"ln.gif",
				"lm.gif",
				"lmh.gif",				
				"lp.gif",
				"lph.gif",
				"vline.gif"});						
		spriteGen.createSprite("./web/images/folders",imagePaths,"sprite-tree","png",outdir);
		
	
		imagePaths = Arrays.asList(new String[] {
				"priority_1.gif",
				"priority_2.gif",
				"priority_3.gif",
				"priority_4.gif",
				"priority_5.gif"});						
		spriteGen.createSprite("./web/images/",imagePaths,"sprite-priorities","png",outdir);

		imagePaths = Arrays.asList(new String[] {
				"star-inactive.png",
				"star-active.png"});						
		spriteGen.createSprite("./web/images/newskin/action/",imagePaths,"sprite-rating-stars","png",outdir);		

		imagePaths = Arrays.asList(new String[] {
				"label_gray.gif",
				"label.gif"});						
		spriteGen.createSprite("./web/images/",imagePaths,"sprite-tags","png",outdir);
		
		imagePaths = Arrays.asList(new String[] {				
				"vote_up.png",
				"vote_down.png",
				"vote_up_off.png",
				"vote_down_off.png",				
				"vote_up_disabled.png",
				"vote_down_disabled.png"});
		spriteGen.createSprite("./web/images/",imagePaths,"sprite-voting","png",outdir);
		
		imagePaths = Arrays.asList(new String[] {
				"arrow-up_12.gif",
				"arrow-down_12.gif",
				"left.gif",
				"right.gif",				
				"arrow-up_12_gray.gif",
				"arrow-down_12_gray.gif",
				"left_gray.gif",
				"right_gray.gif",
				"arrow-top_12.gif",
				"arrow-bottom_12.gif",
				"arrow-top_12_gray.gif",
				"arrow-bottom_12_gray.gif"
				});
		spriteGen.createSprite("./web/images/",imagePaths,"sprite-reorder-arrows","png",outdir);
		
		imagePaths = Arrays.asList(new String[] {
				 "hide-up-s.png", "hide-down-s.png",
				});						
		spriteGen.createSprite("./web/images/newskin/action/",imagePaths,"sprite-header-collapse","png",outdir);
		
		imagePaths = Arrays.asList(new String[] {
				"control_start_blue.png",
				"control_play_back_blue.png",
				"control_play_blue.png",
				"control_end_blue.png",
				"control_start_disabled.png",
				"control_play_back_disabled.png",
				"control_play_disabled.png",
				"control_end_disabled.png"
				});						
		spriteGen.createSprite("./web/images/",imagePaths,"sprite-runner-navigations","png",outdir);		
				
		
		imagePaths = Arrays.asList(new String[] {
				 "content-more.png", "content-less.png"
				});						
		spriteGen.createSprite("./web/images/newskin/action/",imagePaths,"sprite-collapse-expand","png",outdir);
	}

}
