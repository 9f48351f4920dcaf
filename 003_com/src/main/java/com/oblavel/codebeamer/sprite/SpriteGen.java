/*
 * Packs several small images into one sprite image and writes matching CSS and a test HTML page.
 * createSprite loads the listed files, and calculatePositions lays them out left to right in rows
 * no wider than MAXSIZE, with GAP pixels between them. mergeImages then draws them on one
 * transparent ARGB canvas, which is saved to outdir. generateCSS writes one class per image with
 * negated offsets as background-position, and generateTestHTML shows each class. The ImageData
 * objects are the shared state: positions must be set before merging and CSS generation, and
 * cssClassName is only assigned in generateCSS, so the HTML must be generated after it.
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

public class SpriteGen {

	private static final Logger logger = Logger.getLogger(SpriteGen.class);

	/**
	 * Row width limit in pixels and the spacing added after each image and each row.
	 */
	private int MAXSIZE = 2000;
	private int GAP = 5;
	
	
	/**
	 * An IOException is rethrown unchecked, which aborts the whole sprite.
	 */
	private BufferedImage loadImage(String path) {
		try {
			BufferedImage image = ImageIO.read(new File(path));
			int width = image.getWidth();
			int height = image.getHeight();
			logger.info("Image loaded: " + path+ "\t\t size:"+width+','+height);
			return image;
		} catch (IOException ex) {
			throw new RuntimeException("Could not load image:"+path, ex);
		}
	}


	/**
	 * Keeps the order of imagePaths, which fixes the layout order; the stored name is the relative
	 * path, later used for CSS class names and titles.
	 */
	private List<ImageData> loadImages(String baseDir, Collection<String> imagePaths) {
		List<ImageData> images = new ArrayList<ImageData>(imagePaths.size());
		for (Iterator<String> iPaths = imagePaths.iterator(); iPaths.hasNext();) {
			String path = iPaths.next();
			ImageData imgData = new ImageData(path,loadImage(baseDir+"/"+path));
			images.add(imgData);
		}		
		return images;
	}
	
	
	/**
	 * Recurses into directories, collecting relative paths of .gif, .png and .jpg files
	 * (case-sensitive); called with "" and a directory "images", a file images/a/b.png yields
	 * "images/a/b.png".
	 */
	public Collection<String> walkDirs(final String relativePath, File file) throws IOException {
		Collection<String> result = new LinkedList<String>();
		
		String filePath = relativePath+(relativePath.length()==0?"":"/")+file.getName();		
		if(file.isDirectory()) {
			final String[] files = file.list();
			for(int i=0; i<files.length; i++) {
				File file1 = new File(file.getPath()+"/"+files[i]);
				result.addAll(walkDirs(filePath, file1));
			}
		} else {
			if( file.getName().endsWith(".gif") || file.getName().endsWith(".png") || file.getName().endsWith(".jpg")) {
				result.add(filePath);
			}
		}
		return result;
	}


	
	/**
	 * With the default limits, three 16x16 images go to (0,0), (21,0) and (42,0), and the size is
	 * (63,21); an image that would push a row past MAXSIZE starts a new row lowered by the tallest
	 * height so far plus GAP. The returned size includes the trailing gap.
	 */
	private Point calculatePositions(Collection<ImageData> values) {
		Point size = new Point(0,0);
		int top=0,left=0;
		int maxheightInRow=0;
		
		for (Iterator<ImageData> iImages = values.iterator(); iImages.hasNext();) {
			ImageData imgData = iImages.next();		
			int nextleft = left + imgData.image.getWidth()+GAP;
			if (nextleft > MAXSIZE) {
				top += maxheightInRow+GAP;
				left = 0;
				nextleft = imgData.image.getWidth()+GAP;
				maxheightInRow=0;
			}
			imgData.position = new Point(left, top);
			maxheightInRow = Math.max(maxheightInRow, imgData.image.getHeight());
			left=nextleft;
			
			size.x = Math.max(size.x, left);
			size.y = Math.max(size.y, top+maxheightInRow+GAP);
		}
		return size;
	}


	
	/**
	 * Per-image callback used by forAllImages.
	 */
	interface IImageProcessor {
		void processImage(ImageData imageData);
	}
	
	private void saveImage(BufferedImage all, String spriteformat, String spriteFileName, String outdir)
			throws IOException {
		
		File file = new File(outdir+spriteFileName);
		file.mkdirs();
		
		ImageIO.write(all, spriteformat, file);
		logger.info("Image written!");
	}
	
	
	private static void dumpImageData(List images) {
		for (Iterator<ImageData> iImageData = images.iterator(); iImageData.hasNext();) {
			ImageData imageData = iImageData.next();
			logger.info(imageData.toString());
		}
	}

	
	
	/**
	 * Images with no position are skipped; the fully transparent background colour keeps their
	 * transparent pixels transparent on the ARGB canvas.
	 */
	public BufferedImage mergeImages(Collection images, final Point imageSize) {
		
		final Color transparent = new Color(0,0,0,0);
		final BufferedImage resultImg = new BufferedImage(imageSize.x, imageSize.y, BufferedImage.TYPE_INT_ARGB);
		final Graphics g = resultImg.createGraphics();
		final ImageObserver observer = new ImageObserver() {
			public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
				return true;
			}			
		};
		
		forAllImages((Collection<ImageData>)images, "Merging image", new IImageProcessor() {
			public void processImage(ImageData imageData) {
				if (imageData.position!=null) {
					
					g.drawImage(imageData.image, imageData.position.x, imageData.position.y, transparent, observer);
				}
			}
		});
		g.dispose();
		
		return resultImg;
	}


	/**
	 * Logs a 1-based counter against the collection size before calling the processor for each
	 * image.
	 */
	public static void forAllImages(Collection<ImageData> images, String infoMessage, IImageProcessor processor) {
		int count = 0;
		for (Iterator<ImageData> iImageData = images.iterator(); iImageData.hasNext();) {
			ImageData imageData = iImageData.next();
		
			logger.info(infoMessage+" #"+(++count)+" of "+images.size()+"\t"+imageData);
			
			processor.processImage(imageData);
			
		}
	}
		
		
	public String generateCSS(Collection<ImageData> images) {
		
		final StringBuffer css = new StringBuffer();
		
		forAllImages(images, "Generating CSS", new IImageProcessor() {
			public void processImage(ImageData imageData) {
				
				if (imageData.position!=null) {
					css.append("/* "+imageData.name + "*/\n");
					
					String namePrefix = "sprite-";
					// Every "/", "_" and "." becomes "-", so "header_elements/x.gif" becomes
					// "header-elements-x-gif" before the "sprite-" prefix.
					String cssClassName = imageData.name.replaceAll("/|_|(\\.)", "-");
					imageData.cssClassName = namePrefix + cssClassName;
					
					css.append("."+imageData.cssClassName+" {\n");
					// Offsets are negated to shift the sprite under the element; an image at
					// (21,0) gets "-21px 0".
					css.append("\tbackground-position: "+printPosition(-imageData.position.x) + ' ' + printPosition(-imageData.position.y) + ";\n");
					
					css.append("\twidth: "+imageData.image.getWidth() + "px; height:"+ imageData.image.getHeight() + "px;\n");
					css.append("}\n");
				}
			}

			private String printPosition(int position) {
				// Zero is written without a unit.
				if(position==0) return "0";
				return position+"px";
			}
		});

		return css.toString();
	}

	
	/**
	 * The page expects spriteName.css and spriteName.png beside it and relies on the cssClassName
	 * values set by generateCSS.
	 */
	public String generateTestHTML(Collection<ImageData> images, final String spriteName) {
		final StringBuffer html = new StringBuffer();
		
		html.append("<head>\n");
		html.append("\t<link rel='stylesheet' href='"+spriteName + ".css' type='text/css' media='all' />\n");
		html.append("\t<style type='text/css'>\n");
		html.append("\t.image {\n");
		html.append("\t\tbackground-image: url('"+spriteName+".png');\n");
		html.append("\t\tborder: solid 1px red;\n");
		html.append("\t}\n");
		html.append("   body { background: lightblue; }\n");
		html.append("\t</style>\n");
		html.append("</head>\n");
		
		html.append("<body>\n");
		
		forAllImages(images, "Generating html", new IImageProcessor() {
			public void processImage(ImageData imageData) {
				if (imageData.position!=null) {
					html.append("\t<img class='"+imageData.cssClassName + " image' src='../web/images/space.gif' "
							+ " title='"+imageData.name + "' >"+"</img>\n");
				}
			}
		});
		
		html.append("</body>\n");
		
		return html.toString();
	}
	
	
	
	private void createSprite(String baseDir, Collection<String> imagePaths, final String spriteName, final String imageformat,
			String outdir) throws IOException {
		
		List<ImageData> images = loadImages(baseDir, imagePaths);
		
		dumpImageData(images);
			
		Point size = calculatePositions(images);
		logger.info("---Merged image size:"+size.x+','+size.y);
		
		final BufferedImage image = mergeImages(images, size);

		// outdir is concatenated without a separator, so it must end with one, as "./tmp/" does in
		// main.
		String spriteFileName = spriteName+"."+imageformat;
		saveImage(image, imageformat, spriteFileName, outdir);
		
		String css = generateCSS(images);
		Writer writer = new FileWriter(outdir+spriteName+".css");
		// Each generated file starts with a timestamp comment.
		writer.write("/* CSS file generated by SpriteGen on "+Calendar.getInstance().getTime()+"*/\n");
		writer.write(css);
		writer.close();
		
		logger.info("Generated CSS:\n"+css);
		logger.info("------------");

		String html = generateTestHTML(images, spriteName);
		writer = new FileWriter(outdir+spriteName+".html");
		writer.write("<!-- HTML file generated by SpriteGen on "+Calendar.getInstance().getTime()+"-->\n");
		writer.write(html);
		writer.close();
		logger.info("Written html to '"+spriteName+".html'");  
				
		logger.info("Done.");		
	}

	
	/**
	 * Builds seven sprites from fixed image lists; all paths are relative to the working
	 * directory.
	 */
	public static void main(String[] args) throws Exception {
		
		SpriteGen spriteGen = new SpriteGen();
		
		String outdir="./tmp/";
		
		Collection<String> imagePaths = Arrays.asList(new String[]{
				"newstyle/header_elements/maintab_arrow_gray.gif",				
				"newstyle/header_elements/maintab_arrow_white.gif",				
				"newstyle/header_elements/maintab_arrow_black.gif",
		});
		spriteGen.createSprite( "./web/images/", imagePaths, "sprite-arrows", "png", outdir);
		
		imagePaths = Arrays.asList(new String[]{
				"entity_subscribed.gif", 
				"entity_notsubscribed.gif", 
				"entity_subscribednoneditable.gif", 
				"entity_notsubscribednoneditable.gif", 
		});
		spriteGen.createSprite( "./web/images/", imagePaths, "sprite-subscribe", "png", outdir);
		

		imagePaths = Arrays.asList(new String[]{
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
				
				"vline.gif",
		});
		// This base directory has no trailing slash; loadImages adds "/" between it and each name.
		spriteGen.createSprite( "./web/images/folders", imagePaths, "sprite-tree", "png", outdir);
		
		imagePaths = Arrays.asList(new String[]{
				"priority_1.gif",
				"priority_2.gif",
				"priority_3.gif",
				"priority_4.gif", 
				"priority_5.gif", 				
		});
		spriteGen.createSprite( "./web/images/", imagePaths, "sprite-priorities", "png", outdir);
		
		imagePaths = Arrays.asList(new String[]{
				"star-empty.png",
				"star-full.png",
				"star-full-red.png",
		});
		spriteGen.createSprite( "./web/images/", imagePaths, "sprite-rating-stars", "png", outdir);
		
		imagePaths = Arrays.asList(new String[]{
				"yes.png",
				"no.png",
				"yes_gray.png",
				"no_gray.png",
		});
		spriteGen.createSprite( "./web/images/emoticons/", imagePaths, "sprite-voting", "png", outdir);
		
		imagePaths = Arrays.asList(new String[]{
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
				"arrow-bottom_12_gray.gif",
		});
		spriteGen.createSprite( "./web/images/", imagePaths, "sprite-reorder-arrows", "png", outdir);
	}	
	
}
