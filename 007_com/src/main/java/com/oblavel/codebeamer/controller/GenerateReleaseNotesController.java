/*
 * Builds release notes for one release item. handle loads the release and its child sprints, and
 * settles which release and sprint ids the form selects. It fetches the items attached to each
 * selected id and splits them into successfully resolved items and open bugs. Each set is grouped
 * by tracker name, and both grouped maps go into a Velocity context. That context either renders
 * one of the registered text templates into a string or feeds a Word export. The same data is put
 * on the model for the releaseNotes.jsp view. setSprintSelector must run before getTrackerItems,
 * because getTrackerItems splits the selector string that setSprintSelector fills in.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.GenerateReleaseNotesForm;
import com.oblavel.codebeamer.controller.importexport.DocxRoundtripExporter;
import com.oblavel.codebeamer.controller.importexport.ITemplateFileLoader;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportOptions;
import com.oblavel.codebeamer.controller.importexport.TooManyItemsDocxExportException;
import com.oblavel.codebeamer.controller.importexport.issue.ImportExportRequirementController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByStartDate;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByTreeHierarhyAndDate;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.velocity.VelocityContext;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

/**
 * Controller for generate release notes of a version 
 */
public class GenerateReleaseNotesController extends AbstractCommandController {

	/** default sort order for versions/iterations: tree order, then start date sort */
	public static final Comparator<TrackerItemDto> versionsComparator = new VersionComparatorByTreeHierarhyAndDate(new VersionComparatorByStartDate());
	
	@Autowired
	private TrackerItemManager trackerItemManager;
	
	@Autowired
	private TemplateRenderer templateRenderer;
	
	/**
	 * Insertion-ordered, so the UI lists the choices in constructor order. Keys are template paths
	 * (or WORD_EXPORT_TYPE) and values are display labels; handle renders only a type whose key is
	 * found here.
	 */
	private Map<String, String> types = new LinkedHashMap<String, String>();

	/** identifier string used for Word export */
	public static final String WORD_EXPORT_TYPE = "Word";
	
	/**
	 * Supplies the .docx template stream used by doWordExport.
	 */
	@Autowired
	private transient ITemplateFileLoader templateFileLoader;

	/**
	 * Default constructor, add default template files which will be displayed in UI
	 */
	public GenerateReleaseNotesController() {
		// Each key is a Velocity template path passed to renderTemplateOnPath; the
		// WORD_EXPORT_TYPE key below is not a template and handle intercepts it before any
		// rendering.
		types.put("release-notes/plain-text.vm", "Plain text");
		types.put("release-notes/html.vm", "HTML");
		types.put("release-notes/wiki.vm", "Wiki with interwiki links");
		types.put("release-notes/wiki-nolinks.vm", "Wiki without interwiki links");
		types.put(WORD_EXPORT_TYPE, "MS Word");
	}

	@Override
	protected ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);

		GenerateReleaseNotesForm form = (GenerateReleaseNotesForm) command;

		//preparing
		Set<Integer> unnecessaryTypes = new HashSet<Integer>();

		// groupTrackerItems skips any item whose tracker type id is one of these, so test runs,
		// test cases and forum posts never appear in the notes.
		unnecessaryTypes.add(TrackerTypeDto.TESTRUN.getId());
		unnecessaryTypes.add(TrackerTypeDto.TESTCASE.getId());
		unnecessaryTypes.add(TrackerTypeDto.FORUM_POST.getId());
		
		//get the version
		TrackerItemDto release = trackerItemManager.findById(user, form.getTask_id());

		//get all version sprints
		List<TrackerItemDto> sprints = this.getSprints(user, release);

		/* set radio sprint selector */
		this.setSprintSelector(form, sprints);
		
		/* get tracker items of selected sprint selector */
		List<TrackerItemDto> trackerItems = this.getTrackerItems(user, form);
		
		// filterKnownIssues fills these: successfully resolved items go to the first list, and
		// open bugs go to the second only when the form asks for known issues.
		List<TrackerItemDto> resolvedTrackerItemList = new ArrayList<TrackerItemDto>();
		List<TrackerItemDto> knownTrackerItems = new ArrayList<TrackerItemDto>();
		filterKnownIssues(trackerItems, resolvedTrackerItemList,knownTrackerItems, form);
		
		//group the items
		SortedMap<TrackerDto, SortedSet<TrackerItemDto>> trackerItemsGrouped = groupTrackerItems(resolvedTrackerItemList, unnecessaryTypes);
		// Both sets are grouped by the same rules, so templates and the view get maps keyed by
		// tracker and sorted by tracker name.
		SortedMap<TrackerDto, SortedSet<TrackerItemDto>> knownTrackerItemsGrouped = groupTrackerItems(knownTrackerItems, unnecessaryTypes);
		
		//render the relase notes
		String templateFileName = form.getType();

		VelocityContext velocityContext = new VelocityContext();
		// The release goes in under both "version" and "release", so a template may use either
		// name.
		velocityContext.put("version", release);
		velocityContext.put("release", release);
		velocityContext.put("trackerItemsGrouped", trackerItemsGrouped);
		velocityContext.put("knownTrackerItemsGrouped", knownTrackerItemsGrouped);
		velocityContext.put("isKnownIssues", form.isKnownIssues());
		
		// Stays empty for Word export or when the type is null or not a key of types, so the view
		// then shows no rendered text.
		String releaseNotes = "";
		
		ModelAndView mav = null;
		// Word export is tested first because its key is also in types but is not a template path
		// the renderer could load.
		if(WORD_EXPORT_TYPE.equals(templateFileName)) {
			//word export
			try {
				// With known issues on, only the open bugs are exported; otherwise only the
				// resolved items are. Boolean.TRUE.equals treats a null flag as off.
				mav = doWordExport(release, (Boolean.TRUE.equals(form.isKnownIssues())?knownTrackerItemsGrouped:trackerItemsGrouped), velocityContext, request);
			} catch (Throwable e) {//SupressWarning PMD.AvoidCatchingThrowable
				// Any export failure, including a too-many-items error, is logged and reported as
				// a page error; mav stays null, so the normal page is built below.
				logger.warn("Failed to generate Word export", e);
				GlobalMessages.getInstance(request).error("Failed to export to Word, because:" + GlobalMessages.getMessage(e, true));
			}
		} else if (templateFileName != null && types.containsKey(templateFileName)) {
			releaseNotes = templateRenderer.renderTemplateOnPath(templateFileName, velocityContext, new TemplateRenderer.Parameters(request.getLocale(), true));//SupressWarning PMD.LooseCoupling
		}
		
		// mav is null when the type is not Word, when the export threw, or when doWordExport found
		// no items and returned null.
		if(mav==null) {
			mav = new ModelAndView();			
		}
		mav.setViewName("/bugs/tracker/releaseNotes.jsp");
		mav.addObject(getCommandName(), form);
		mav.addObject("types", types);
		mav.addObject("version", release);
		mav.addObject("sprints", sprints);
		// This is the selector after setSprintSelector, so a default of all ids is sent back to
		// the form.
		mav.addObject("sprintSelector", form.getSprintSelector());
		mav.addObject("knownIssues", form.isKnownIssues());
		mav.addObject("trackerItemsGrouped", trackerItemsGrouped);
		mav.addObject("knownTrackerItemsGrouped", knownTrackerItemsGrouped);
		mav.addObject("releaseNotes", releaseNotes);

		return mav;
	}

	/**
	 * Export items to Word using template.
	 */
	private ModelAndView doWordExport(TrackerItemDto release, SortedMap<TrackerDto, SortedSet<TrackerItemDto>> exportItems, 
			VelocityContext velocityContext, HttpServletRequest request) 
					throws IOException, InvalidFormatException, Docx4JException, MessagingException, DatatypeConfigurationException, TooManyItemsDocxExportException {
		// Flattens the groups in tracker-name order while keeping each group's key-and-id order.
		// The first tracker by name is used to initialise the context and drive the export.
		List<TrackerItemDto> exportItemsList = new ArrayList<TrackerItemDto>();
		TrackerDto firstTracker = null;
		for(Map.Entry<TrackerDto, SortedSet<TrackerItemDto>> entry: exportItems.entrySet()) {
			if(firstTracker==null) {
				firstTracker = entry.getKey();
			}
			exportItemsList.addAll(entry.getValue());
		}
		// Nothing to export: a warning is queued and null is returned, so handle falls back to the
		// plain page.
		if(exportItemsList.isEmpty()) {
			GlobalMessages.getInstance(request).warn("cmdb.version.releaseNotes.empty.export");
			return null;
		}

		velocityContext.put("Title", "Export of "+release.getName());
		DocxRoundtripExporter.initVelocityContext(firstTracker,velocityContext, request);
		DocxRoundtripExporter<TrackerItemDto> docxExporter = new DocxRoundtripExporter<TrackerItemDto>(request, velocityContext);
		// The document is exported as a simple, non-editable export that includes comments.
		RoundtripExportOptions exportOptions = new RoundtripExportOptions();
		exportOptions.setContentEditable(false);
		exportOptions.setSimpleExport(true);
		exportOptions.setExportComments(true);
		docxExporter.setExportOptions(exportOptions);
		
		//pick an appropriate template file
		Pair<? extends InputStream,String> template = templateFileLoader.getTemplateContent(request, GenerateReleaseNotesController.class, "", false, RoundtripExportCommand.ExportKind.simpleWordExport);
		// Only the stream half of the loaded template pair is used.
		docxExporter.setDocxTemplateStream(template.getLeft());
		File exportFile = docxExporter.export(firstTracker, exportItemsList);

		// The release name is used as is; for a release named R1 the download is
		// "ReleaseNotes-R1.docx".
		String exportFileName = String.format("ReleaseNotes-%s.docx", release.getName());
		return ImportExportRequirementController.showExportFileDownloadDialog(request, docxExporter, exportFile, exportFileName);
	}		

	private SortedMap<TrackerDto, SortedSet<TrackerItemDto>> groupTrackerItems(Collection<TrackerItemDto> trackerItems,
			Set<Integer> unnecessaryTypes) {
		
		// Trackers are compared by name only, so two trackers with the same name share one group.
		SortedMap<TrackerDto, SortedSet<TrackerItemDto>> trackerItemsGrouped = new TreeMap<TrackerDto, SortedSet<TrackerItemDto>>(new Comparator<TrackerDto>() {
			@Override
			public int compare(TrackerDto tracker1, TrackerDto tracker2) {
				return tracker1.getName().compareTo(tracker2.getName());
			}
		});
		
		for (TrackerItemDto trackerItem : trackerItems) {
			// An item is left out only when its tracker's type id is in unnecessaryTypes.
			if (trackerItem.getTracker() == null ||
					trackerItem.getTracker().getType() == null ||
					(!unnecessaryTypes.contains(trackerItem.getTracker().getType().getId()))) {
				SortedSet<TrackerItemDto> trackerItemGroup = trackerItemsGrouped.get(trackerItem.getTracker());

				if (trackerItemGroup == null) {
					// Items in a group are ordered and de-duplicated by getKeyAndId. An item
					// reached through two selected sprints is therefore listed once.
					trackerItemGroup = new TreeSet<TrackerItemDto>(new Comparator<TrackerItemDto>() {

						@Override
						public int compare(TrackerItemDto trackerItem1,	TrackerItemDto trackerItem2) {
							return trackerItem1.getKeyAndId().compareTo(trackerItem2.getKeyAndId());
						}
					});

					trackerItemsGrouped.put(trackerItem.getTracker(), trackerItemGroup);
				}

				trackerItemGroup.add(trackerItem);
			}
		}	
		return trackerItemsGrouped;
	}

	private void filterKnownIssues(List<TrackerItemDto> trackerItems, List<TrackerItemDto> resolvedTrackerItemList,List<TrackerItemDto> knownTrackerItems, GenerateReleaseNotesForm form) {
		for (TrackerItemDto trackerItem : trackerItems) {				
			// The resolved check comes first, so an item that qualifies as resolved is never also
			// listed as a known issue.
			if (this.isClosedAndSuccessful(trackerItem)) {
				resolvedTrackerItemList.add(trackerItem);
			} else if (form.isKnownIssues()==Boolean.TRUE&&trackerItem.getTracker().getType().equals(TrackerTypeDto.BUG)&&trackerItem.isResolvedOrClosed()==false) {
				knownTrackerItems.add(trackerItem);
			}
		}
	}

	private void setSprintSelector(GenerateReleaseNotesForm form, List<TrackerItemDto> sprints) {
		// Default selection is the release itself plus every sprint and every child sprint, as
		// comma-separated ids, e.g. "10,11,12,13"; the form's first choice (the release) sends it empty.
		if (form.getSprintSelector() == null || form.getSprintSelector().isEmpty()) {
			// The release id always comes first. A release 10 with sprints 11 and 12, where 12 has
			// child 13, gives "10,11,12,13".
			StringBuilder sb = new StringBuilder(form.getTask_id().toString());
			for (TrackerItemDto sprint : sprints) {
				sb.append("," + sprint.getId());

				// Only one level of child sprints is added; getSprints fills in those children.
				if (sprint.getChildren() != null) {
					for (TrackerItemDto children : sprint.getChildren()) {
						sb.append("," + children.getId());
					}
				}
			}
			// Stored back on the form, because getTrackerItems reads the selector from there and
			// the view echoes it.
			form.setSprintSelector(sb.toString());
		}
	}

	/**
	 * True only when the item is resolved or closed and at least one of its resolutions carries
	 * the Successful flag. A closed item whose only resolution lacks that flag counts as not
	 * successful and may become a known issue.
	 */
	private boolean isClosedAndSuccessful(TrackerItemDto trackerItem) {
		if (!trackerItem.isResolvedOrClosed()) {
			return false;
		}

		// countMatches from commons-collections returns 0 for a null resolution list, so such an
		// item is treated as unsuccessful.
		int successfulResolutions = CollectionUtils.countMatches(trackerItem.getResolutions(), new Predicate() {
			@Override
			public boolean evaluate(Object obj) {
				TrackerChoiceOptionDto chOption = (TrackerChoiceOptionDto)obj;
				return TrackerItemDto.Flag.Successful.check(chOption.getFlags());
			}
		});

		if (successfulResolutions == 0) {
			return false;
		}

		return true;
	}

	private List<TrackerItemDto> getSprints(UserDto user, TrackerItemDto version) {
		List<TrackerItemDto> sprints;
		// A release without children gets an empty sprint list, and the selector then holds just
		// the release id.
		if (version.getChildren() != null) {
			List<Integer> ids = PersistenceUtils.grabIds(version.getChildren());
			sprints = trackerItemManager.findById(user, ids);
		} else {
			sprints = new ArrayList<TrackerItemDto>();
		}

		for (TrackerItemDto sprint : sprints) {
			// A sprint loaded without its children is fetched again on its own to obtain them.
			if (sprint.getChildren() == null) {
				TrackerItemDto subSprint = trackerItemManager.findById(user, sprint.getId());

				List<TrackerItemDto> children = subSprint.getChildren();
				if (children != null) {
					// The children are copied before sorting, so the re-fetched item's own list is
					// not reordered.
					List<TrackerItemDto> c = new ArrayList<TrackerItemDto>(children);
					Collections.sort(c, versionsComparator);
					sprint.setChildren(c);
				}
			}
		}
		// Sprints and their children use the same tree-then-start-date order that the selector
		// radio list shows.
		Collections.sort(sprints, versionsComparator);

		return sprints;
	}

	private List<TrackerItemDto> getTrackerItems(UserDto user, GenerateReleaseNotesForm form) {
		List<TrackerItemDto> trackerItems = new ArrayList<TrackerItemDto>();
		
		// Each comma-separated part is parsed with Integer.valueOf, so a blank or non-numeric part
		// throws NumberFormatException. "10,11" makes two lookups, and items found in both are
		// added twice here.
		for (String sprintIdStr : form.getSprintSelector().split(",")) {
			Integer sprintId = Integer.valueOf(sprintIdStr);

			List<TrackerItemDto> sprintItems = trackerItemManager.findTrackerItemsByRelease(user, sprintId, false);
			for (TrackerItemDto sprintItem : sprintItems) {
				trackerItems.add(sprintItem);
			}				
		}
		
		return trackerItems;
	}
}
