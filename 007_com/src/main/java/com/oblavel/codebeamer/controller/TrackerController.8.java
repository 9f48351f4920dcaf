package com.oblavel.codebeamer.controller;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.bugs.TrackerViewCreationType;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemEscalationManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto.Anchor;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff.ParagraphDiff;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff.ParagraphDiff.Type;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.ui.view.table.ParagraphDiffDecorator;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {
	
	public static final Logger logger = Logger.getLogger(TrackerController.class);
	
	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private TrackerItemManager trackerItemManager;
	@Autowired
	private TrackerDao trackerDao;
	@Autowired
	private TrackerViewDao trackerViewDao;
	@Autowired
	private TrackerViewManager trackerViewManager;
	@Autowired
	private TrackerItemEscalationManager trackerItemEscalationManager;

	@Autowired
	private ParagraphDiffDecorator paragraphDiffDecorator;
	
	@RequestMapping(value = "/proj/tracker/compareBaselines.spr", method = RequestMethod.GET)
	public String getDiff(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("revision1") Integer revision1,
			@RequestParam("revision2") Integer revision2,
			Model model) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		// Equal revisions, a missing tracker, or a tracker without a project produce no diff; the
		// page is still rendered with just the decorator.
		if (tracker!=null && tracker.getProject()!=null && revision1!=null && IdentifiableDto.compareInteger(revision1, revision2)!=0) {
			Baseline baseline1 = null; Baseline baseline2 = null;
			// Revisions are swapped so revision1 is always the older one; the Removed and Added
			// labels below depend on that order.
			if (IdentifiableDto.compareInteger(revision1, revision2) > 0) {
				// ascending order..
				Integer temp = revision1;
				revision1 = revision2;
				revision2 = temp;
			}
			
			ArtifactRevision<?> docViewRevision1 = artifactManager.findRevision(user, trackerId, revision1);
			ArtifactRevision<?> docViewRevision2 = artifactManager.findRevision(user, trackerId, revision2);
			// baseline2 may be null here (the second revision has no baseline) and is then
			// replaced by the head baseline, so comparing against the current state works.
			if ( docViewRevision1!=null
			     && (baseline1=docViewRevision1.getBaseline())!=null
			     && docViewRevision2!=null
			     && !baseline1.equals(baseline2=docViewRevision2.getBaseline()) ) {

				// Condition to render item diff links
				boolean showItemDiff = EntityCache.getInstance(user).hasAccess(tracker, TrackerPermission.issue_history_view.bit());

				Map<TrackerItemDto,ReleaseId> paragraphs1 = Collections.emptyMap();
				Map<TrackerItemDto,ReleaseId> paragraphs2 = Collections.emptyMap();
				if(baseline2 == null) {
					baseline2 = artifactManager.getHeadBaseline(request, tracker);
				}

				// The outline comparison runs only when both revisions yield at least one
				// paragraph; otherwise the generic baseline diff is used.
				if ( trackerDao.hasOutline(tracker)
						&& (paragraphs1=getParagraphs(request, user, docViewRevision1, false)).size()>0
						&& (paragraphs2=getParagraphs(request, user, docViewRevision2, false)).size()>0 ) {

					//Iterates on paragraphs in the document and looks for their positions in baseline2
					//1. if paragraph item version and position match in baseline1 and baseline2 => no diff, just skip
					//2. if paragraph item version or position differs => mark diff as modified resp. moved
					//3. if matching paragraph item is not found in baseline2 => mark diff as removed for the item
					//4. if the 'lookup' map is not empty after the main loop finished => iterates on that and mark diff as added for the items

					baseline1.getItemRevisions(PersistenceUtils.grabIds(paragraphs1.keySet()));
					baseline2.getItemRevisions(PersistenceUtils.grabIds(paragraphs2.keySet()));

					TreeMap<ReleaseId, DocumentViewDiff.ParagraphDiff> diffs = new TreeMap<ReleaseId, DocumentViewDiff.ParagraphDiff>();

					// The lookup is keyed by item id, not by the DTO, so the same item from the
					// two revisions matches even when the DTO instances differ.
					Map<Integer, Entry<TrackerItemDto, ReleaseId>> lookup = new HashMap<Integer, Entry<TrackerItemDto, ReleaseId>>(paragraphs2.size());
					for(Entry<TrackerItemDto, ReleaseId> entry : paragraphs2.entrySet()) {
						lookup.put(entry.getKey().getId(), entry);
					}

					for (Iterator<Entry<TrackerItemDto, ReleaseId>> it=paragraphs1.entrySet().iterator(); it.hasNext(); ) {
						Entry<TrackerItemDto, ReleaseId> entry1 = it.next();
						// Removing the match from lookup is what leaves only the added items in it
						// once the loop ends; a plain get would report every item as added.
						Entry<TrackerItemDto, ReleaseId> entry2 = lookup.remove(entry1.getKey().getId());
						if (entry2 != null) {
							TrackerItemDto item1 = entry1.getKey();
							TrackerItemDto item2 = entry2.getKey();

							Integer version1 = baseline1.getItemRevision(item1.getId());
							Integer version2 = baseline2.getItemRevision(item2.getId());
							ReleaseId paragraph1 = entry1.getValue();
							ReleaseId paragraph2 = entry2.getValue();

							// When revision 1 has no recorded item revision, the item is never
							// counted as modified, so a null version1 can at most yield a Moved
							// diff.
							boolean modified = version1!=null ? !version1.equals(version2) : false;
							boolean moved = !paragraph1.equals(paragraph2);

							// paragraph found in both revisions: remove it..
							it.remove();

							if ( !modified && !moved ) {
								// the paragraph is unchanged..
								continue;
							}

							// Moved takes precedence: an item that both moved and changed is
							// reported as Moved, carrying both versions in the nested diff.
							Type type = moved ? Type.Moved : Type.Modified;
								// The key is the paragraph label from revision 1, so the diff is
								// ordered by the old document position; the outer diff holds the
								// revision 2 side and the nested one the revision 1 side.
								diffs.put(paragraph1, new ParagraphDiff(type, paragraph2, item2, version2, baseline2,
									new ParagraphDiff(type, paragraph1, item1, version1, baseline1, null)));
						}
					}

					if (paragraphs1.size() > 0) {
						// remaining entries from revision 1 were not found in revision 2 -> these elements were removed in the new revision...
						for (Entry<TrackerItemDto,ReleaseId> entry : paragraphs1.entrySet()) {
							TrackerItemDto item = entry.getKey();
							Integer version = baseline1.getItemRevision(item.getId());
							ReleaseId paragraph = entry.getValue();
							diffs.put(paragraph, new ParagraphDiff(Type.Removed, paragraph, item, version, baseline1, null));
						}
					}

					if (lookup.size() > 0) {
						// remaining entries from paragraph2 -> means new elements were added in the new revision, which needs to be inserted...
						for (Entry<TrackerItemDto, ReleaseId> entry : lookup.values()) {
							TrackerItemDto item = entry.getKey();
							Integer version = baseline2.getItemRevision(item.getId());
							ReleaseId paragraph = entry.getValue();
							// An added item gets a synthetic key made of its new paragraph label
							// plus ".0.0.0.0.0.1", so in the TreeMap it sorts just after that
							// label, next to the paragraph it now sits beside, without colliding
							// with a key from revision 1 using the same label.
							diffs.put(new ReleaseId(paragraph.toString() + ".0.0.0.0.0.1"), new ParagraphDiff(Type.Added, paragraph, item, version, baseline2, null));
						}
					}

					model.addAttribute("viewDiff", new DocumentViewDiff(tracker, baseline1, baseline2, new ArrayList<DocumentViewDiff.ParagraphDiff>(diffs.values())));
				}
				else {
					TreeMap<Integer, DocumentViewDiff.ParagraphDiff> diffs = trackerManager.getTrackerBaselineDiff(trackerId, baseline1, baseline2);

					// get the list of item revisions
					List<DocumentViewDiff.ParagraphDiff> diffList = new ArrayList<DocumentViewDiff.ParagraphDiff>(diffs.values());
					// This fills in each diff's item DTO; diffs whose item could not be found in
					// either version stay with a null DTO and are dropped below.
					trackerItemManager.getTrackerItemDao().findRevisions(user, diffList);

					for (Iterator<DocumentViewDiff.ParagraphDiff> it=diffList.iterator(); it.hasNext(); ) {
						DocumentViewDiff.ParagraphDiff item = it.next();
						if (item.getDto()==null) {
							// Nor Item version 1, nor Item version 2 is found... something wrong...
							it.remove();
						}
					}

					// Diffs are grouped by type ordinal first and then by their natural order; a
					// diff with a null type skips the grouping and falls straight to compareTo.
					Collections.sort(diffList, new Comparator<DocumentViewDiff.ParagraphDiff> () {
						@Override
						public int compare(DocumentViewDiff.ParagraphDiff o1, DocumentViewDiff.ParagraphDiff o2) {
							if (o1.getType()!=null && o2.getType()!=null && o1.getType().ordinal()!=o2.getType().ordinal()) {
								return o1.getType().ordinal() - o2.getType().ordinal();
							}
							return o1.compareTo(o2);
						}
					});

					model.addAttribute("viewDiff", new DocumentViewDiff(tracker, baseline1, baseline2, diffList));
				}
				model.addAttribute("showItemDiff", showItemDiff);
			}
		}

		model.addAttribute("paragraphDiffDecorator", paragraphDiffDecorator);

		return "/bugs/tracker/baselineDiff.jsp";
	}

	/**
	 * Returns items mapped to their paragraph label; the map is an empty immutable map when
	 * nothing is found, so callers must not add to it.
	 */
	protected Map<TrackerItemDto,ReleaseId> getParagraphs(HttpServletRequest request, UserDto user, ArtifactRevision<?> trackerRevision, boolean resolveItems) {
		Map<TrackerItemDto,ReleaseId> paragraphs = Collections.emptyMap();
		if (trackerRevision!=null && trackerRevision.getDto() instanceof TrackerDto) {
			TrackerDto tracker = (TrackerDto) trackerRevision.getDto();
			Baseline baseline = trackerRevision.getBaseline();
			// A revision with a baseline id is read by parsing the stored wiki content of that
			// baseline, whereas one without a baseline is taken from the current outline in the
			// database.
			if (baseline!=null && baseline.getId()!=null) {
				BinaryStreamDto content = artifactManager.getContent(user, (VersionReferenceDto<? extends ArtifactDto>) trackerRevision, ArtifactManager.SILENTLY);
				InputStream istream = content!=null ? content.getInputStream() : null;
				if (istream!=null) {
					// The baseline is pushed as the page context so references resolve against
					// that baseline, and popped in finally so a parse failure cannot leave it in
					// place.
					ProviderUtils.pushPageContext(baseline);
					try {
						CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, tracker.getProject(), tracker, user);
						wikiContext.setResolveReferenceReferences(resolveItems);
						CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new InputStreamReader(istream, "UTF-8"));
						parser.parse();
						Collection<? extends ReferenceElement<?>> references = parser.getReferences();
						if (references!=null && references.size()>0) {
							paragraphs = new TreeMap<TrackerItemDto, ReleaseId>();
							for (ReferenceElement<?> reference : references) {
								if (reference.getReference()!=null && reference.getReference().getDto() instanceof TrackerItemDto) {
									TrackerItemDto item = (TrackerItemDto) reference.getReference().getDto();
									paragraphs.put(item, new ReleaseId(reference.getLabel()));
								}
							}
						}
					}
					catch (IOException ex) {
						logger.warn("Parsing failed", ex);
					}
					finally {
						ProviderUtils.popPageContext(baseline);
						IOUtils.closeQuietly(istream);
					}
				}
			}
			else {
				// get this list from DB..
				Map<Integer,ReleaseId> outline = trackerItemManager.getTrackerItemDao().getTrackerItemParagraphs(tracker.getId());
				if (outline!=null && outline.size()>0) {
					EntityCache cache = EntityCache.getInstance(user);
					// All outline items are loaded into the cache in one batch; items the user
					// cannot load come back null and are skipped.
					cache.load(EntityCache.TRACKER_ITEM_TYPE, outline.keySet());
					paragraphs = new TreeMap<TrackerItemDto, ReleaseId>();
					for (Entry<Integer, ReleaseId> paragraph : outline.entrySet()) {
						TrackerItemDto item = cache.getTrackerItem(paragraph.getKey());
						if (item!=null) {
							paragraphs.put(item, paragraph.getValue());
						}
					}
				}
			}
		}
		return paragraphs;
	}

	@RequestMapping(value = "/trackers/ajax/getTrackerFilters.spr", method = RequestMethod.GET)
	@ResponseView("DescribeableDto")
	public List<DescribeableDto> getTrackerFilters(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "viewTypeId", required=false) String viewTypeId,
			@RequestParam(value = "viewLayoutId", required=false) Integer viewLayoutId,
			@RequestParam(value = "creationType", required=false) String creationType) {
		List<DescribeableDto> result = Collections.emptyList();
		List<Integer> viewTypeIds = new ArrayList<Integer>(4);
		// viewTypeId is a comma separated list; blank and non-numeric tokens are silently ignored,
		// e.g. "1, x,,3" gives [1, 3].
		if ( (viewTypeId=StringUtils.trimToNull(viewTypeId)) != null ) {
			StringTokenizer parser = new StringTokenizer(viewTypeId, ",");
			while ( parser.hasMoreTokens() ) {
				String token = StringUtils.trimToNull(parser.nextToken());
				if (token!=null) {
					try { viewTypeIds.add(Integer.valueOf(token)); } catch (NumberFormatException ex) {}
				}
			}
		}
		// With no usable ids, only regular tracker views are returned.
		if (viewTypeIds.isEmpty()) {
			viewTypeIds.add(TrackerViewDto.TRACKER_VIEW_TYPE);
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			return result;
		}

		List<TrackerViewDto> views = trackerViewDao.findAll(null, tracker.getId(), viewTypeIds, TrackerViewDto.FILTERS);
		if ( views != null && views.size() > 0 ) {
			result = new ArrayList<DescribeableDto>(views.size());
			for (TrackerViewDto view : views) {
				String vcType = view.getString("creationType");
				// Views without a creation type always match. Without a requested creationType,
				// system-created views are hidden; with one, only views of exactly that type are
				// kept.
				if ( (vcType==null || (creationType!=null ? vcType.equals(creationType) : !vcType.equals(TrackerViewCreationType.SYSTEM.getCreationType())))
						&& (viewLayoutId==null || viewLayoutId.equals(view.getLayoutId())) ) {
					result.add(
							new DescribeableDto(view.getId(),
									trackerViewManager.getText(request, "tracker.view." + view.getName() + ".label", view.getName()),
									view.getDescription(), vcType ) );
				}
			}
			if (result.size()>1) {
				Collections.sort(result, new NamedDto.NameComparator(request.getLocale(), false));
			}
		}
		return result;
	}

	@RequestMapping(value = "/trackers/ajax/getProjectIdOfTracker.spr", method = RequestMethod.GET)
	@ResponseView
	public Integer getProjectIdOfTracker(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto currentTracker = trackerManager.findById(user, trackerId);

		// There is no null check here, so an unknown or inaccessible tracker id causes a
		// NullPointerException.
		ProjectDto projectOfTracker = currentTracker.getProject();

		return projectOfTracker.getId();
	}

	@RequestMapping(value = "/trackers/ajax/getAnchorFields.spr", method = RequestMethod.GET)
	@ResponseView("FieldsUpdatableOnTransition")
	public List<TrackerLayoutLabelDto> getTrackerAnchorFields(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("anchor") String anchorName,
			@RequestParam(value = "fieldId", required=false) Integer fieldId) throws AccessRightsException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);

		TrackerDto tracker = trackerManager.isUserAdministrator(user, cache.getTracker(trackerId));
		// Anchor.valueOf throws IllegalArgumentException for an unknown name, so the null check
		// below never sees a null from it.
		Anchor anchor = TrackerItemEscalationRuleDto.Anchor.valueOf(anchorName);

		List<TrackerLayoutLabelDto> result = Collections.emptyList();
		// AFTER_LAST_ESCALATION has no field list, so it always returns an empty result.
		if ( tracker!=null && anchor!=null && anchor!=Anchor.AFTER_LAST_ESCALATION ) {
			List<TrackerLayoutLabelDto> fields = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId()).getFlatFieldList();

			if ( fields!=null && fields.size()>0 ) {
				result = new ArrayList<TrackerLayoutLabelDto>(fields.size());
				for (Iterator<TrackerLayoutLabelDto> it=fields.iterator(); it.hasNext(); ) {
					TrackerLayoutLabelDto field1 = it.next();
					if ( ((anchor==Anchor.AFTER_LAST_MODIFICATION && TrackerItemPropertyComparator.doCompare(field1))
								|| (anchor!=Anchor.AFTER_LAST_MODIFICATION && anchor.isApplicable(field1)))   ) {
						// The field is cloned before relabelling so the shared layout definition
						// is not changed; the untranslated label is kept in the default value.
						field1 = field1.clone();
						// for localized label translation...
						field1.setDefaultValue(field1.getLabel());
						field1.setLabel(trackerManager.getText(request, "tracker.field." + field1.getLabel() + ".label", field1.getLabel()));
						result.add(field1);
					}
				}
			}
		}

		if (result.size()>1) {
			Collections.sort(result, new Comparator<TrackerLayoutLabelDto>() {
				private Collator collator = Collator.getInstance(request.getLocale());

				@Override
				public int compare(TrackerLayoutLabelDto field1, TrackerLayoutLabelDto field2) {
					return collator.compare(field1.getLabel(), field2.getLabel());
				}
			});
		}

		return result;
	}

	@RequestMapping(value = "/trackers/ajax/escalationRule.spr", method = RequestMethod.POST)
	@ResponseView
	public boolean validateTrackerEscalationRule(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestBody JsonNode rule) throws AccessRightsException, IllegalArgumentException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));
		TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(trackerId);
		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker);

		// A rule number of 1 is used for this standalone check against an unsaved item in the
		// tracker.
		if (trackerItemEscalationManager.validate(request, layout, item, null, decodeEscalationRule(tracker, null, 1, rule), 1)) {
			return true;
		}

		// Validation failure is reported by throwing with all collected error messages joined by
		// newlines, rather than by returning false.
		throw new IllegalArgumentException(StringUtils.join(GlobalMessages.getLocalMessages(request).getInfoMessages().getErrors(), "\n"));
	}
}
