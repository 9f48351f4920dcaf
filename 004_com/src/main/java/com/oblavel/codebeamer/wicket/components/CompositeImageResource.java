/*
 * Renders a 16x16 PNG by stacking a base icon and any number of overlay icons read from resource
 * references. render binds every reference to the current application, reads all images first,
 * then clears the canvas and paints the base followed by each overlay in argument order, so later
 * overlays cover earlier ones. A failed read throws a WicketRuntimeException before anything is
 * drawn. Caching is turned off, so the image is rendered again on each request.
 */
package com.oblavel.codebeamer.wicket.components;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.wicket.Application;
import org.apache.wicket.ResourceReference;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.markup.html.image.resource.RenderedDynamicImageResource;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.ResourceStreamNotFoundException;

/**
 * Composite image resource.
 *
 */
public class CompositeImageResource extends RenderedDynamicImageResource {

	private static final long serialVersionUID = 1L;

	private static final int ICON_WIDTH = 16;
	private static final int ICON_HEIGHT = 16;

	private final ResourceReference source;
	private final ResourceReference[] overlays;

	public CompositeImageResource(ResourceReference originalIcon, ResourceReference... overlays) {
		super(ICON_WIDTH, ICON_HEIGHT);
		setCacheable(false);
		setFormat("png");
		// ARGB keeps an alpha channel, so the cleared background and the icons' transparent pixels
		// stay transparent in the PNG.
		setType(BufferedImage.TYPE_INT_ARGB);
		source = originalIcon;
		this.overlays = overlays;
	}

	@Override
	protected boolean render(final Graphics2D g2) {
		// Bind the resource references to the application before reading their resources
		source.bind(Application.get());
		
		for (ResourceReference ref: overlays){
			ref.bind(Application.get());
		}

		BufferedImage baseIcon;
		// Sized to the overlays, so with no overlays only the base icon is drawn.
		BufferedImage[] errorIcons = new BufferedImage[overlays.length];
		try {
			baseIcon = readImage(source);
			for(int i = 0; i < overlays.length; i++){
				errorIcons[i] = readImage(overlays[i]);
			}
		} catch (IOException e) {
			// Both checked exceptions are wrapped, because render cannot declare them.
			throw new WicketRuntimeException(e);
		} catch (ResourceStreamNotFoundException e) {
			throw new WicketRuntimeException(e);
		}

		// Set transparent background
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0));
        Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, ICON_WIDTH, ICON_HEIGHT);
        // With the CLEAR rule, this fill sets every pixel of the canvas to fully transparent.
        g2.fill(rect);

        // Draw base icon
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
		g2.drawImage(baseIcon, null, null);

		// SRC_OVER at full opacity lets each overlay's transparent pixels show the icons beneath
		// it.
		for(BufferedImage errorIcon : errorIcons){
			// Draw error mark
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
			g2.drawImage(errorIcon, null, null);
		}

		return true;
	}

	private static BufferedImage readImage(ResourceReference ref) throws IOException, ResourceStreamNotFoundException {
		IResourceStream stream = ref.getResource().getResourceStream();
		try {
			// The finally block closes the stream even when reading fails.
			return ImageIO.read(stream.getInputStream());
		} finally {
			stream.close();
		}
	}

}
