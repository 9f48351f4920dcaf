/*
 * Holds the options submitted for exporting wiki pages: which pages and revision, output format,
 * document path, header and footer, image resolution, whether each page gets its own document, and
 * the template choice. Unset values fall back to defaults: the format to docx, including when null
 * is stored, and dpi to 300. getSelectedWikiPageIds turns the chosen pages into a duplicate-free,
 * ordered list of integer IDs. It reads the selected entries first and parses the comma-separated
 * wikiPageId only when no selected entry yields a number.
 */
package com.oblavel.codebeamer.controller.importexport.wiki;

import com.oblavel.codebeamer.controller.importexport.TemplateSelectionCommand;
import com.oblavel.codebeamer.controller.importexport.wiki.ExportWikiPageController.ExportFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Data backing object for the export wiki page form.
 */
public class ExportWikiPageForm {

	private static final Logger log = Logger.getLogger(ExportWikiPageForm.class);

	/*
	 * Default value of Export format for Wiki Pages;
	 */
	private static final ExportFormat DEFAULT_FORMAT = ExportFormat.docx;

	/**
	 * Each entry is parsed from the text after its first "-". For example, "page-12" yields 12.
	 */
	private List<String> selectedWikiPageId;
	private String wikiPageId;
	private Integer revision;

	public List<String> getSelectedWikiPageId() {
		return selectedWikiPageId;
	}

	public void setSelectedWikiPageId(List<String> selectedWikiPageid) {
		this.selectedWikiPageId = selectedWikiPageid;
	}

	/**
	 * setFormat may store null, so read the value through getFormat, which maps null back to the
	 * default.
	 */
	private ExportFormat format = DEFAULT_FORMAT;

	/* Path in the Documents tree. */
	private String path;
	private String header;
	private String footer;
	private Integer dpi = 300;

	private boolean singlePageExport = false;//There are two export modes: All selected pages in one document or a single document per wiki page.

	/**
	 * Created here and never reassigned in this class, so getTemplateSelection does not return
	 * null.
	 */
	private TemplateSelectionCommand templateSelection = new TemplateSelectionCommand();

	public String getWikiPageId() {
		return this.wikiPageId;
	}

	public void setWikiPageId(String wikiPageId) {
		this.wikiPageId = wikiPageId;
	}

	public boolean isSinglePageExport() {
		return singlePageExport;
	}

	public void setSinglePageExport(boolean singlePageExport) {
		this.singlePageExport = singlePageExport;
	}

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(Integer revision) {
		this.revision = revision;
	}

	public ExportFormat getFormat() {
		if (format == null) {
			return DEFAULT_FORMAT;
		}
		return format;
	}

	public void setFormat(ExportFormat format) {
		this.format = format;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getHeader() {
		return header;
	}

	public String getFooter() {
		return footer;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public Integer getDpi() {
		return dpi;
	}

	public void setDpi(Integer dpi) {
		this.dpi = dpi;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * @return the IDs of the selected wiki pages, or the comma separated wikiPageId values if none is selected
	 */
	public List<Integer> getSelectedWikiPageIds() {
		// The linked set drops repeated IDs but keeps first-seen order. For example, "a-5", "b-5",
		// "c-7" give [5, 7].
		LinkedHashSet<Integer> wikiIds = new LinkedHashSet<Integer>();
		List<String> selectedIds = getSelectedWikiPageId();
		if (CollectionUtils.isNotEmpty(selectedIds)) {
			for (String selectedId : selectedIds) {
				// An entry without "-" yields an empty string, which trimToNull turns into null,
				// so it is skipped.
				String id = StringUtils.trimToNull(StringUtils.substringAfter(selectedId, "-"));
				if (id != null) {
					try {
						wikiIds.add(Integer.valueOf(id));
					} catch (NumberFormatException ex) {
						// Unparsable IDs are logged and skipped rather than failing the whole
						// export.
						log.warn("Error parsing wiki page ID <" + id + ">");
					}
				}
			}
		}

		// The fallback runs only if no selected entry produced a valid ID.
		if (wikiIds.isEmpty()) {
			if (StringUtils.isBlank(getWikiPageId())) {
				log.warn("No wiki page is provided");
				return Collections.emptyList();
			}

			// For example, " 3, ,x,4" yields [3, 4]: the blank token is skipped and "x" is logged.
			StringTokenizer st = new StringTokenizer(getWikiPageId(), ",", false);
			while (st.hasMoreElements()) {
				String id = StringUtils.trimToNull(st.nextToken());
				if (id != null) {
					try {
						wikiIds.add(Integer.valueOf(id));
					} catch (NumberFormatException ex) {
						log.warn("Error parsing wiki page ID <" + id + ">");
					}
				}
			}
		}
		return new ArrayList<Integer>(wikiIds);
	}

	public TemplateSelectionCommand getTemplateSelection() {
		return templateSelection;
	}
}
