/*
 * Holds a JFreeChart with its pixel size and turns it into an HTML fragment. The chart is rendered
 * to PNG bytes, those bytes are put into the temporary storage service, and the returned key is
 * kept as cacheKey. That key then drives the image URL, the img id and the image map name, so
 * getUrl only gives a usable URL after a chart has been stored or a key has been set.
 */
package com.oblavel.codebeamer.chart;

import com.oblavel.codebeamer.controller.tempstorage.TempStorageController;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang.StringUtils;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.StandardToolTipTagFragmentGenerator;
import org.jfree.chart.imagemap.URLTagFragmentGenerator;
import org.springframework.web.util.HtmlUtils;

/**
 * Representation bean for a chart.
 *
 */
public class ChartBean {

	/**
	 * Key returned by the temporary storage; it stays null until generateChartWithHTML stores an
	 * image or a caller sets it.
	 */
	private String cacheKey = null;
	private JFreeChart chart = null;
	/**
	 * A width or height of zero or less is still passed to the PNG writer, but that size attribute
	 * is left out of the img tag.
	 */
	private int width = 0;
	private int height = 0;

	public ChartBean() {
	}
	
	public ChartBean( JFreeChart chart, int width, int height ) {
		this.chart = chart;
		this.width = width;
		this.height = height;
	}

	public JFreeChart getChart() {
		return chart;
	}

	public void setChart( JFreeChart chart ) {
		this.chart = chart;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight( int height ) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth( int width ) {
		this.width = width;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey( String cacheKey ) {
		this.cacheKey = cacheKey;
	}

	public String getUrl() {
		return TempStorageController.getUrl( cacheKey );
	}

	public TempStorageService.StoreData writeChartAsPNG(ChartRenderingInfo info) throws IOException {
		// The buffer starts at 1024 bytes and grows as needed; when info is null, no entity data
		// is collected during rendering.
		final ByteArrayOutputStream buf = new ByteArrayOutputStream( 1024 );
		ChartUtilities.writeChartAsPNG( buf, getChart(), getWidth(), getHeight(), info );
		return new TempStorageService.StoreData(buf.toByteArray(), "image/png");
	}

	/**
	 * Gives every image map area an empty URL fragment. It is used when the caller passes no
	 * generator, so areas carry tooltips but no links.
	 */
	static class NullURLTagFragmentGenerator implements URLTagFragmentGenerator {

		public String generateURLFragment( String urlText ) {
			return "";
		}
	}

	/**
	 * render Chart
	 */
	public String generateChartWithHTML( String contextPath, TempStorageService tempStorageService, boolean imageMap, URLTagFragmentGenerator urlFragmentGenerator, String tooltip ) throws IOException {
		StringWriter html = new StringWriter();
		PrintWriter out = new PrintWriter( html );
		ChartRenderingInfo info = null;
		// Rendering info with an entity collection is created only when an image map is wanted,
		// because the map is built from the entities recorded while rendering.
		if ( imageMap ) {
			info = new ChartRenderingInfo( new StandardEntityCollection() );
		}
		TempStorageService.StoreData imageData = writeChartAsPNG( info );

		String key = tempStorageService.storeData( imageData );
		// The key must be set before building the map name and calling getUrl, since both read
		// cacheKey.
		setCacheKey( key );

		String imageMapName = "map_" + cacheKey;
		// For example, key 42 with width 400 and height 0 gives id 42, a width attribute of 400
		// and no height attribute. It adds usemap #map_42 only when imageMap is set, and a title
		// only for a non-empty tooltip, which is HTML-escaped.
		out.write( String.format(
			"<img alt='Chart' id='%s' border='0' %s %s src='%s' %s %s></img>",
			key,
			width > 0 ? "width='" + width + "'" : "",
			height > 0 ? "height='" + height + "'" : "",
			contextPath + getUrl(),
			imageMap ? "usemap='#" + imageMapName + "'" : "",
			StringUtils.isEmpty( tooltip ) ? "" : "title='" + HtmlUtils.htmlEscape( tooltip ) + "'" ) );

		if ( imageMap ) {
			// The map element is written after the img tag into the same fragment, under the name
			// the img tag points to.
			ChartUtilities.writeImageMap( out, imageMapName, info, new StandardToolTipTagFragmentGenerator(), urlFragmentGenerator == null ? new NullURLTagFragmentGenerator() : urlFragmentGenerator );
		}

		out.flush();
		return html.toString();
	}
}
