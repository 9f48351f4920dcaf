/*
 * Fixes how preformatted text looks in a Word export by turning on contextual spacing on named
 * paragraph styles once the DOCX is built. The Guava event bus calls the subscriber method, which
 * passes the event's DocxBuilder to the fix routine. That routine looks up each name in
 * stylesToFix in the main document part and changes the style's paragraph properties in place.
 */
package com.oblavel.codebeamer.controller.importexport.export;

import com.google.common.eventbus.Subscribe;
import com.oblavel.codebeamer.controller.importexport.BeforeDocxRenderingCompletedEvent;
import com.oblavel.codebeamer.text.docx.DocxBuilder;
import com.oblavel.codebeamer.text.docx.DocxUtils;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Style;

/**
 * Fixes the look of Preformatted text in Word export.
 * 
 * Turns on "contextual spacing" on the paragraph properties of the styles to fix.  
 */
public class FixLookOfPreformattedInsideTable {
	
	public static final Logger logger = Logger.getLogger(FixLookOfPreformattedInsideTable.class);
	
	/**
	 * Runs only if this object is registered with the event bus that posts
	 * BeforeDocxRenderingCompletedEvent.
	 */
	@Subscribe
	public void onDocxRenderingCompleted(BeforeDocxRenderingCompletedEvent docxRenderingCompleted) {
		fixLookOfPreformattedInsideTable(docxRenderingCompleted.getDocxBuilder());
	}

	/** Names of the styles to fix */
	private String[] stylesToFix = {
	      "HTML Preformatted"  
	};
	
	
	
	public String[] getStylesToFix() {
		return stylesToFix;
	}

	public void setStylesToFix(String[] stylesToFix) {
		this.stylesToFix = stylesToFix;
	}

	/**
	 * Returns without a change if there is no builder or no main document part.
	 */
	protected void fixLookOfPreformattedInsideTable(DocxBuilder docxBuilder) {
		if (docxBuilder == null) {
			return;
		}
		MainDocumentPart mainPart = docxBuilder.getMainDocumentPart();
		if (mainPart == null) {
			return;
		}
		
		for (final String styleToFix: stylesToFix) {
			// The try is inside the loop, so a failure on one style is logged and the remaining
			// styles are still processed.
			try {
				final Style style = DocxUtils.findStyleByName(mainPart, styleToFix);
				// A style that has no paragraph properties is skipped, not given new ones.
				if (style == null || style.getPPr() == null) {
					logger.info("Can not fix style <" + styleToFix + ">, not found");
				} else {
					style.getPPr().setContextualSpacing(DocxBuilder.createBooleanDefaultTrue(true));
				}
			} catch(Throwable th) {
				logger.warn("Failed to fix style <" + styleToFix + ">", th);
			}
		}
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
	
}
