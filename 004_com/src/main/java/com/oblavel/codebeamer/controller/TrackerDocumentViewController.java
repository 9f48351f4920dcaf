/*
 * Prepares a tracker's document view for export and then redirects the browser to the request's
 * Referer header. The single GET handler loads the tracker and view for the current user and fills
 * a ReleaseId-ordered map of items. The items come either from the wiki markup of a baselined
 * tracker page revision or, when no baseline is found, from a criteria query over the tracker's
 * current items. For the "pdf" format, the map, the baseline and a layout of the view's fields go
 * to exportToPdf.
 */
package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.ReferenceElement;

import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.support.WebContentGenerator;

/**
 * Handles export requests for the tracker document view.
 */
@Controller
public class TrackerDocumentViewController extends WebContentGenerator {

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	/**
	 * Work is done only when the tracker is found and the view is either absent or uses the
	 * document layout. A null view means no view filter and no view criteria. A format other than
	 * "pdf" (compared case-insensitively) still loads everything but exports nothing.
	 */
	@RequestMapping(value = "/proj/tracker/exportView.spr", method = RequestMethod.GET)
	public String exportDocumentView( HttpServletRequest request,
			@RequestParam( "tracker_id"	) final Integer trackerId,
			@RequestParam( value = "revision", required = false ) final Integer revision,
			@RequestParam( "view_id" ) final Integer viewId,
			@RequestParam( "format" ) final String format,
			final Model model ) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerDto tracker = trackerManager.findById(user, trackerId);
		TrackerViewDto view = trackerViewManager.findById(user, viewId);

		if (tracker != null && (view == null || TrackerViewDto.DOCUMENT_LAYOUT.equals(view.getLayout()))) {
			// A TreeMap keeps the entries sorted by ReleaseId, so consumers see the items in
			// paragraph order.
			TreeMap<ReleaseId, TrackerItemDto> paragraphs = new TreeMap<ReleaseId, TrackerItemDto>();
			Baseline baseline = null;

			// Each lookup here may return null: page, then revision, then baseline. Any miss
			// leaves baseline null, which sends control to the query over the tracker's current
			// items.
			if (revision != null) {
				final WikiPageDto trackerPage = wikiPageManager.findTrackerPageByName(user, tracker.getProject().getId(),	tracker.getId().toString());
				final ArtifactRevision<WikiPageDto> trackerRevision = trackerPage != null ? wikiPageManager.findRevision(user, trackerPage.getId(), revision) : null;
				baseline = trackerRevision != null ? trackerRevision.getBaseline() : null;

				if (baseline != null) {
					final String markup = wikiPageManager.download(user, trackerRevision, ArtifactManager.SILENTLY);

					if (StringUtils.isNotBlank(markup)) {
						// use the markup before the last separator as the tracker description
						tracker = (TrackerDto) tracker.clone();
						tracker.setDescription(StringUtils.substringBeforeLast(markup, "\n--------\n"));

						// The baseline stays set as page context only for the parse, and the
						// finally block resets it to null even when parsing throws.
						ProviderUtils.setPageContext(baseline);
						try {
							final CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, tracker.getProject(), tracker, user);
							CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new StringReader(markup));
							parser.parse();

							Collection<? extends ReferenceElement<?>> references = parser.getReferences();
							if (references != null && references.size() > 0) {
								paragraphs = new TreeMap<>();

								for (ReferenceElement<?> reference : references) {
									// Only references that resolve to tracker items and pass the
									// view's evaluate are kept. The key is the reference label
									// parsed as a ReleaseId, so a repeated label keeps the last
									// item put.
									if (reference.getReference() != null && reference.getReference().getDto() instanceof TrackerItemDto) {
										TrackerItemDto item = (TrackerItemDto) reference.getReference().getDto();
										if (view == null || view.evaluate(item)) {
											paragraphs.put(new ReleaseId(reference.getLabel()), item);
										}
									}
								}
							}
						} finally {
							ProviderUtils.setPageContext(null);
						}
					}
				}
			}

			// This query runs when no revision was asked for or no baseline was found. A baseline
			// whose markup is blank skips it and leaves the map empty.
			if (baseline == null) {
				Criteria criteria = new Criteria();
				criteria.add(Restrictions.eq("TASK.type_id", trackerId));
				// The view adds its own restrictions on top of the tracker id, resolved against
				// the tracker's basic layout.
				trackerViewManager.getTrackerViewCriteria(user, view, trackerManager.getBasicLayout(trackerId), criteria);
				List<TrackerItemDto> items = trackerItemDao.findByCriteria(user, criteria);

				if (items != null && items.size() > 0) {
					// Items without a stored paragraph number all get the key built from the
					// single number 0. The map therefore keeps one entry for that key: the last
					// such item put.
					Map<Integer, ReleaseId> paragraphIds = trackerItemDao.getTrackerItemParagraphs(trackerId);

					for (TrackerItemDto item : items) {
						ReleaseId paragraphId = paragraphIds.get(item.getId());
						if (paragraphId == null) {
							paragraphId = new ReleaseId(Collections.singletonList(0));
						}
						paragraphs.put(paragraphId, item);
					}
				}
			}

			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			// The exported columns are the fields getTrackerViewFields picks for the view from the
			// layout the field handler returns for this tracker.
			List<TrackerLayoutLabelDto> fields = trackerViewManager.getTrackerViewFields(user, view, resolver.getTrackerLayout(trackerId, 1));

			if (StringUtils.equalsIgnoreCase(format, "pdf")) {
				exportToPdf(request, user, tracker, view, baseline, paragraphs, new TrackerLayoutDto(tracker, fields));
			}
		}

		return "redirect:" + request.getHeader("referer");
	}

	/**
	 * Receives the items in ReleaseId order, the baseline (null when current items were queried)
	 * and a layout that pairs the possibly cloned tracker with the chosen fields.
	 */
	protected void exportToPdf(
			final HttpServletRequest request,
			final UserDto user,
			final TrackerDto tracker,
			final TrackerViewDto view,
			final Baseline baseline,
			final TreeMap<ReleaseId, TrackerItemDto> paragraphs,
			final TrackerLayoutDto tableLayout) {
	}
}
