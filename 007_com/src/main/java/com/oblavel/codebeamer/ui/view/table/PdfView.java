/*
 * Replaces displaytag's PDF table setup so the export font can come from configuration. initTable
 * builds the iText table and then writes it and the font into private superclass fields through a
 * DirectFieldAccessor, since the superclass offers no setters for them. getFont reads properties
 * prefixed "export.pdf.font." from the table model's private properties and falls back to a small
 * Helvetica font.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.config.utils.ConfigUtils;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Table;

import java.awt.Color;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.displaytag.model.TableModel;
import org.springframework.beans.DirectFieldAccessor;

/**
 * Override original displaytag implementation.
 */
public class PdfView extends org.displaytag.export.PdfView {
	private static final Logger log = Logger.getLogger(PdfView.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initTable() throws BadElementException {
		// One PDF column per table model column.
		Table tablePDF = new Table(getModel().getNumberOfColumns());
		tablePDF.getDefaultCell().setVerticalAlignment(4);
		tablePDF.setCellsFitPage(true);
		tablePDF.setWidth(100);
		tablePDF.setPadding(2);
		tablePDF.setSpacing(0);

		// The configured font is used as the superclass's small font for table cells.
		Font smallFont = getFont();

		setTablePDF(tablePDF);
		setSmallFont(smallFont);
        
	}

	protected Font getFont() {
		Font font = null;

		Properties props = getProperties();
		try {
	        if (props != null) {
	        	// Only properties with the font prefix are passed to FontFactory.
	        	Properties fontProps = ConfigUtils.filterPropertiesWithPrefix(props, "export.pdf.font.");
	        	font = FontFactory.getFont(fontProps);
	        }
		} catch (Throwable th) {
			log.warn("Can not load font by properties, using default font instead." + props, th); //$NON-NLS-1$
		}

		// Null here means no properties were available or loading failed.
		if (font == null) {
			font = getDefaultFont();
		}

		return font;
	}

	protected Font getDefaultFont() {
		// Helvetica at 7 points, normal weight, black.
		return FontFactory.getFont(FontFactory.HELVETICA, 7, Font.NORMAL, new Color(0x00, 0x00, 0x00));
	}

	// private fields of the displaytag superclass are reached by reflection
	private DirectFieldAccessor fieldAccessor = new DirectFieldAccessor(this);

	private TableModel getModel() {
		// These names must match private fields of the displaytag PdfView; if a name does not
		// match, the access fails at runtime.
		return (TableModel) fieldAccessor.getPropertyValue("model");
	}

	private void setSmallFont(Font smallFont) {
		fieldAccessor.setPropertyValue("smallFont", smallFont);
	}

	private void setTablePDF(Table tablePDF) {
		fieldAccessor.setPropertyValue("tablePDF", tablePDF);
	}

	private Properties getProperties() {
		// The model's properties object keeps its Properties in a private field, which is read
		// through a second accessor.
		DirectFieldAccessor tablePropertiesAccessor = new DirectFieldAccessor(getModel().getProperties());
		Properties props = (Properties)tablePropertiesAccessor.getPropertyValue("properties");
		return props;
	}
}
