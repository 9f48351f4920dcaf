/*
 * Handles a GET export request for a tracker shown in document layout: it collects the tracker's
 * items into a TreeMap keyed, and so ordered, by paragraph id, resolves the visible fields, and
 * hands both to exportToPdf when the format is "pdf". Items come from one of two sources. If a
 * revision with a baseline is found, they come from the item references parsed out of that
 * revision's wiki content. Otherwise they come from a database query built from the tracker id and
 * the view's criteria. Whatever the outcome, including an unknown tracker or a non-document view,
 * the response redirects to the Referer header.
 */
package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.ReferenceElement;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.support.WebContentGenerator;

/**
 * Export a tracker document view to PDF or other format.
 *
 */
@Controller
public class TrackerDocumentViewController extends WebContentGenerator {
	
	@Autowired
	private ArtifactManager artifactManager;
	
	@Autowired
	private TrackerManager trackerManager;
	
	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	/**
	 * Export a tracker document view to PDF or other format.
	 */
	@RequestMapping(value="/proj/tracker/exportView.spr", method = RequestMethod.GET)
	public String exportDocumentView(
			HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam("view_id") Integer viewId,
			@RequestParam("format") String format,
			Model model) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		TrackerDto tracker = this.trackerManager.findById(user, trackerId);
		TrackerViewDto view = this.trackerViewManager.findById(user, viewId);
		// Nothing is exported unless the tracker is found and the view is either absent or uses
		// the document layout; in the revision branch a missing view means every referenced item
		// is kept.
		if (tracker != null && (view == null || TrackerViewDto.DOCUMENT_LAYOUT.equals(view.getLayout()))) {
			// No comparator is given, so the natural ordering of ReleaseId decides the order of
			// paragraphs in the export.
			TreeMap<ReleaseId, TrackerItemDto> paragraphs = new TreeMap<ReleaseId, TrackerItemDto>();
			// Stays null unless a revision with a baseline is found; its value decides below
			// whether the live tracker query runs, and it is passed on to the export.
			Baseline baseline = null;
			//-- get document structure from wiki text
			if (revision != null) { //from certain tracker revision
				ArtifactRevision<?> rev = this.artifactManager.findRevision(user, tracker.getId(), revision);
				// The assignment inside the condition captures the baseline; a missing revision or
				// one without a baseline leaves it null and falls through to the live query.
				if (rev != null && (baseline = rev.getBaseline()) != null) {
					BinaryStreamDto wiki = this.artifactManager.getContent(user, (VersionReferenceDto<? extends ArtifactDto>)rev, ArtifactManager.SILENTLY);
					InputStream istream = (wiki != null ? wiki.getInputStream() : null);

					// From here on the tracker as it was in that revision is used, for the wiki
					// context, the field list and the export.
					tracker = (TrackerDto)rev.getDto();
					if (istream != null) {
						// The baseline is pushed before parsing and popped in the finally block,
						// so the page context is restored even if parsing throws.
						ProviderUtils.pushPageContext(rev.getBaseline());
						try {
							CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, tracker.getProject(), tracker, user);
							// The stored wiki content is decoded as UTF-8.
							CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new InputStreamReader(istream, "UTF-8"));
							parser.parse();

							Collection<? extends ReferenceElement<?>> references = parser.getReferences();
							if (references != null && references.size() > 0) {
								paragraphs = new TreeMap<ReleaseId, TrackerItemDto>();
								for (ReferenceElement<?> reference : references) {
									// Only references that resolve to tracker items are kept;
									// unresolved references and links to other artifact types are
									// skipped.
									if (reference.getReference() != null && reference.getReference().getDto() instanceof TrackerItemDto) {
										TrackerItemDto item = (TrackerItemDto)reference.getReference().getDto();
										if (view == null || view.evaluate(item)) { //apply view criteria to selected item
											// The reference label becomes the paragraph id; if two
											// references carry the same label, the later one
											// replaces the earlier in the map.
											paragraphs.put(new ReleaseId(reference.getLabel()), item);
										}
									}
								}
							}
						} finally {
							ProviderUtils.popPageContext(rev.getBaseline());
							// Closed after the context is popped; closeQuietly suppresses any
							// IOException from closing.
							IOUtils.closeQuietly(istream);
						}
					}
				}
			}
				
			// Runs when no revision was requested or it had no baseline; once a baseline is found
			// this query is skipped even if the wiki content yielded no items, so the export may
			// then be empty.
			if (baseline == null) { //from tracker itself				
				//-- retrieve data
				Criteria criteria = new Criteria();
				criteria.add(Restrictions.eq("TASK.type_id", trackerId));
				// Adds the view's restrictions to the criteria that already limit results to this
				// tracker, passing the tracker's basic layout along.
				this.trackerViewManager.getTrackerViewCriteria(user, view, this.trackerManager.getBasicLayout(trackerId), criteria);
				List<TrackerItemDto> items = this.trackerItemDao.findByCriteria(user, criteria);
				if (items != null && items.size() > 0) {
					// Fetched once for the tracker and then consulted for each item returned by
					// the query.
					Map<Integer,ReleaseId> paragraphIds = this.trackerItemDao.getTrackerItemParagraphs(trackerId);

					for (TrackerItemDto item : items) {
						// Items with no stored paragraph id get an id under 0 that is made unique
						// by the item id, so each of them stays in the map.
						ReleaseId paragraphId = paragraphIds.get(item.getId());
						if (paragraphId == null) {
							paragraphId = new ReleaseId(Arrays.asList(0, item.getId()));
						}

						paragraphs.put(paragraphId, item);
					}
				}
			}

			//-- build tracker layout
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			// The base layout is fetched by the requested trackerId, while the view fields are
			// built for the tracker object, which may be the revision's copy.
			List<TrackerLayoutLabelDto> fields = this.trackerViewManager.getTrackerViewFields(user, request.getLocale(), tracker, view, resolver.getTrackerLayout(trackerId, 1));
			
			//-- write export document
			if (StringUtils.equalsIgnoreCase(format, "pdf")) {
				// The comparison ignores case, so "PDF" also matches; any other format value skips
				// the export and only the redirect happens.
				this.exportToPdf(request, user, tracker, view, baseline, paragraphs, new TrackerLayoutDto(tracker, fields));
			}
		}

		// Redirects to the Referer header, so the user goes back to the page that started the
		// export.
		return "redirect:" + request.getHeader("referer");
	}

	/**
	 * Export a tracker view to PDF
	 */
	protected void exportToPdf(HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerViewDto view, Baseline baseline, TreeMap<ReleaseId, TrackerItemDto> paragraphs, TrackerLayoutDto layout) {
	}
	
}
