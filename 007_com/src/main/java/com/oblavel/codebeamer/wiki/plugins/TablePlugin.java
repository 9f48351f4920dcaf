package com.oblavel.codebeamer.wiki.plugins;

import brushed.jspwiki.tableplugin.Table;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.google.common.base.Splitter;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.wiki.plugins.base.IWikiContainerWikiPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The Table plugin, which can render the wiki content of all its cells in one go.
 */
public class TablePlugin extends Table implements IWikiContainerWikiPlugin {
	private static final Logger logger = Logger.getLogger(TablePlugin.class);

	/**
	 * true: this stage might be just a optimization of the rendering of the table's cell content:
	 * the content is pieced together then processed by WikiMarkupProcessor as one to minimalize
	 * number rendering of the all the content.
	 */
	private boolean enableOptimizedRendering = true;

	/**
	 * Property value is parsed by {@link Boolean#valueOf(String)}.
	 */
	public static final String PARAM_ENABLE_OPTIMIZED_RENDERING = "enableOptimizedRendering";
	/**
	 * Whether to fall back to normal rendering when the optimized rendering fails.
	 * Default: TRUE in PRODUCTION
	 * Default: FALSE OTHERWISE.
	 */
	private boolean fallbackOnException = Config.isProductionMode();

	@Override
	public String execute(WikiContext context, Map params) throws PluginException {

		// The parameter sets a field, so its value persists on this instance for later calls that
		// leave it out.
		String temp = (String) params.get(PARAM_ENABLE_OPTIMIZED_RENDERING);
		if (temp != null) {
			enableOptimizedRendering = Boolean.valueOf(temp).booleanValue();
			if (logger.isDebugEnabled()) {
				logger.debug("Optimized rendering for Table-plugin is:" + enableOptimizedRendering);
			}
		}

		// In optimized mode this pass leaves MARKER placeholders where the cell content belongs;
		// the cells are rendered later as one batch.
		String rendered = super.execute(context, params);

		if (enableOptimizedRendering) {
			String body = (String) params.get("_body");

			init(body);

			rendered = optimizedRenderingOfCells(rendered);
			if (rendered == null) {
				enableOptimizedRendering = false;
				// When optimized rendering fails and fallback is on, optimization is turned off
				// and the whole table is rendered again normally.
				return super.execute(context, params);
			}
		}
		return rendered;
	}

	/**
	 * A cell containing a '!' that is not part of a "%!" is rendered on its own.
	 */
	private boolean canCellUseOptimizedRendering(String cell) {
		// "%!" sequences are not counted, so a cell such as "%!x" stays optimizable while "!x" is
		// rendered alone.
		int styledCount = StringUtils.countMatches(cell, "%!");
		int exclamationCount = StringUtils.countMatches(cell, "!");
		if ((exclamationCount - styledCount) > 0) {
			return false;
		}
		return true;
	}

	@Override
	protected String renderCellContent(String cell) {
		if (cell == null || cell.isEmpty()) {
			// Empty cells add nothing to the batch, so they leave no marker to merge.
			return ""; //no need to render empty(length) cell
		}
		if (enableOptimizedRendering && canCellUseOptimizedRendering(cell)) {
			return placeHolderOfCellContent(cell);
		}
		return super.renderCellContent(cell);
	}

	/**
	 * Represents the place of the rendered cell content,
	 * which will be inserted into the table rendered without cell content.
	 */
	private static int unique = 0;
	/**
	 * Each instance gets a marker with its own counter value, so nested tables do not split on
	 * each other's markers. The counter is not synchronized.
	 */
	private String MARKER = "\u7f56TABLE_PLUGIN_MARKER" + unique++ + '\u7f56';
	
	/**
	 * Reserves capacity for the cells' wiki content.
	 */
	private void init(String body) {
		
		if (body != null) {
			// The body length is only a size hint; the buffer grows past it if needed.
			allCellWikiToRender.ensureCapacity(body.length());
		}
	}

	/**
	 * All the cell content is put in here (each followed by MARKER) to be rendered at once.
	 */
	private StringBuffer allCellWikiToRender = new StringBuffer();

	private String placeHolderOfCellContent(String content) {
		// Each cell is followed by a newline, MARKER and a newline, so its wiki text ends before
		// the marker and the marker is never joined to cell markup.
		allCellWikiToRender
			.append(content)
			.append("\n")
			.append(MARKER).append("\n") //follow it by MARKER
			;
		return MARKER;
	}

	/**
	 * Optimized rendering of table's cells' content in one go then merge 
	 * the rendered a list of cell wiki with table wiki on which cells were replaced
	 * by a placeholder in {@link #placeHolderOfCellContent(String)}.
	 */
	private String optimizedRenderingOfCells(String tableWithoutCellContents) {
		String allCellsRendered = null;
		try {
			if (logger.isDebugEnabled()) { 
				logger.debug("Table without cell's content:<" + tableWithoutCellContents + ">");
				logger.debug("Rendering cells in one go:<"     + allCellWikiToRender.toString() + ">");
			}
			// Rendering every cell in one call is the optimization; splitting on MARKER afterwards
			// only works if the renderer leaves MARKER unchanged.
			allCellsRendered = super.renderCellContent(allCellWikiToRender.toString());
			if (logger.isDebugEnabled()) {
				logger.debug("The rendered cells, each cell is prefixed by the marker character:<" + allCellsRendered + ">");
			}
			
			//--- Merging the table rendered and optimized rendered cell content ---
			
			Splitter splitter  = Splitter.on(MARKER);

			final Iterable<String> cells = splitter.split(allCellsRendered);
			final Iterator<String> tableSplit = splitter.split(tableWithoutCellContents).iterator();

			StringBuffer merged = new StringBuffer(allCellsRendered.length() + tableWithoutCellContents.length());
			// The Nth rendered piece is paired with the Nth table segment. If rendering drops a
			// marker, the counts differ, and next() can throw, which leads to the fallback below.
			for (String cell : cells) {
				//merging
				merged.append(tableSplit.next());
				// Removes the newlines added around each marker by placeHolderOfCellContent.
				cell = StringUtils.removeStart(cell,"\n");
				cell = StringUtils.removeEnd(cell,"\n");
				merged.append(cell);
			}
			//merge the rest of it
			while (tableSplit.hasNext()) {
				merged.append(tableSplit.next());
			}
			return merged.toString();
		} catch (Throwable th) {
			logger.warn("Failed optimized rendering of Table plugin" + (fallbackOnException?",reverting to normal render ":""), th);
			logger.warn("Table without cell's content:<" + tableWithoutCellContents + ">");
			logger.warn("Rendering cells in one go:<"     + allCellWikiToRender.toString() + ">");
			logger.warn("The rendered cells, each cell is prefixed by the marker character:<" + allCellsRendered + ">");

			// Returning null tells execute to render again without optimization; otherwise the
			// failure is rethrown.
			if (fallbackOnException) {
				return null;
			}
			throw new CodebeamerRuntimeException(th);
		}
	}

	@Override
	public Collection<String> getWikiAttributeNames() {
		return Collections.emptyList();
	}

	@Override
	public boolean isBodyContainsWiki() {
		return true;
	}
}
