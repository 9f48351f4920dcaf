/*
 * Serves the popup form that creates a baseline artifact. formBackingObject prefills the owner,
 * project and type, and referenceData runs the manager's new-baseline check. onSubmit validates
 * the name, handles an optional password signature, picks a parent and creates the artifact. The
 * parent comes from a doc_id parameter; failing that, from a tracker_id, whose shadow wiki page
 * listing the tracker's item paragraphs is created or refreshed. With neither, shadow pages are
 * refreshed for every tracker of the project and the baseline gets no parent. Each submit and
 * cancel redirects through the close-popup page, with a target URL that depends on the kind of
 * parent.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Create baseline
 */
@SuppressWarnings("unchecked")
public class CreateBaselineController extends CancellableFormController {
	private static final Logger logger = Logger.getLogger(CreateBaselineController.class);

	private ArtifactManager artifactManager;
	private WikiPageManager wikiPageManager;
	private TrackerManager trackerManager;
	private TrackerItemDao trackerItemDao;
	/**
	 * Optional: when it is null, any signature typed into the comment field is dropped instead of
	 * checked.
	 */
	private Realm cbRealm;

	/**
	 * Creates or updates the shadow wiki page of a tracker that has an outline.
	 * Returns null if the tracker has no outline.
	 */
	protected WikiPageDto createTrackerPage(HttpServletRequest request, Integer trackerId)
			throws IllegalArgumentException,
			ArtifactNameConflictException, AccessRightsException,
			ChangeVetoedException {
		/*
		 * 1) title is the tracker name
		 * 2) contains tracker description
		 * 3) separator line ------
		 * 4) tracker interwiki link, then issue and release ids from current tracker items
		 */
		WikiPageDto trackerPage = null;
		// A tracker without an outline gets no shadow page, so null is returned and the caller
		// leaves the baseline without a parent.
		if (trackerManager.hasOutline(trackerId)) {
			UserDto user = ControllerUtils.getCurrentUser(request);

			TrackerDto tracker = trackerManager.findById(null, trackerId);
			String itemType = tracker.isCategory() ? "ITEM" : "ISSUE";
			Map<Integer, ReleaseId> paragraphs = trackerItemDao.getTrackerItemParagraphs(trackerId);
			// The capacity is only a sizing hint, since StringBuilder grows as needed.
			// StringUtils.length gives 0 for a null description, so 100 description characters and
			// 3 paragraphs give 16 + 100 + 3 * 28 = 200.
			StringBuilder wikiBuilder = new StringBuilder(16 + StringUtils.length(tracker.getDescription()) + paragraphs.size() * 28); //28= 'ISSUE:4352971' + 'RELEASE:2';
			if (tracker.getDescription() != null) {
				wikiBuilder.append(tracker.getDescription());
			}
			wikiBuilder.append("\n--------\n");
			wikiBuilder.append(tracker.getInterwikiLink()).append("\n");
			//add paragraps
			for (Map.Entry<Integer, ReleaseId> paragraph : paragraphs.entrySet()) {
				// Each paragraph becomes one line of the form [release id|ISSUE:42] for item 42 of
				// a non-category tracker, or ITEM instead of ISSUE for a category tracker. Lines
				// follow the iteration order of the map returned by the DAO.
				wikiBuilder.append("[").append(paragraph.getValue()).append("|").
				append(itemType).append(":").
				append(paragraph.getKey()).append("]\n");
			}
			//find or create intermediate page
			String trackerPageName = tracker.getId().toString();
			// The page is looked up by the tracker id as text, which is also the name given to a
			// newly created page, so later calls update that page instead of creating a second
			// one.
			trackerPage = wikiPageManager.findTrackerPageByName(null, tracker.getProject().getId(), trackerPageName);
			if (trackerPage == null) { //not found
				WikiPageDto parentPage = wikiPageManager.findOrCreateTrackerHomePage(user, tracker.getProject(), request);

				ArtifactAdditionalInfoDto settings = new ArtifactAdditionalInfoDto();
				settings.setKeptHistoryEntries(0);

				trackerPage = new WikiPageDto();
				trackerPage.setOwner(user);
				trackerPage.setProject(tracker.getProject());
				trackerPage.setParent(parentPage);
				// getTargetView recognises this type through isA(11) and redirects to the tracker
				// whose id is stored below as the generic reference id.
				trackerPage.setTypeId(11);
				trackerPage.setName(trackerPageName);
				trackerPage.setDescription("Shadow page for document view of "+tracker.getInterwikiLink());
				trackerPage.setDescriptionFormat("W");
				trackerPage.setGenericReferenceId(tracker.getId());
				trackerPage.setAdditionalInfo(settings);

				wikiPageManager.create(user, trackerPage, wikiBuilder.toString(), request);
			} else { //good, the page exists!
				// The update goes to a clone, so the object returned by findTrackerPageByName is
				// not modified.
				trackerPage = (WikiPageDto) trackerPage.clone();
				trackerPage.setLastModifiedBy(user);
				wikiPageManager.update(user, trackerPage, wikiBuilder.toString(), request);
			}

			// This runs after create or update, so those calls received the tracker id as the
			// name. Only the returned object carries the localized label, which falls back to the
			// tracker name.
			trackerPage.setName(trackerManager.getText(request, "tracker." + tracker.getName() + ".label", tracker.getName()));
		}
		return trackerPage;
	}


	/**
	 * Each display of the form starts from a new artifact in wiki description format with type 12,
	 * owned by the current user in the current project. onSubmit may later replace that project
	 * with the parent's.
	 */
	@Override
	protected Object formBackingObject(final HttpServletRequest request) throws Exception {
		ArtifactDto tag = new ArtifactDto();
		tag.setDescriptionFormat("W");
		tag.setTypeId(12);

		tag.setOwner(ControllerUtils.getCurrentUser(request));
		tag.setProject(ControllerUtils.getCurrentProject(request));

		return tag;
	}

	@Override
	protected void initBinder(final HttpServletRequest request, final ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);
		// Trims every bound string while keeping empty strings rather than turning them into null,
		// so a blank name reaches the isBlank check in onSubmit.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}

	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		ArtifactDto tag = (ArtifactDto)command;
		try {
			// A veto only adds a global error message and the form is still shown. The returned
			// map adds no model entries.
			artifactManager.checkNewBaseline(tag);
		} catch (ChangeVetoedException ex) {
			GlobalMessages.getInstance(request).error(ex.getMessage());
		}

		return new HashMap<String, Object>(4);
	}

	@Override
	protected ModelAndView onCancel(final HttpServletRequest request, final HttpServletResponse response, final Object command) {
		return new ModelAndView("redirect:/menu/closeInlinePopup.jsp");
	}

	@Override
	protected ModelAndView onSubmit(final HttpServletRequest request, final HttpServletResponse response, final Object command, final BindException errors)
			throws Exception {
		ArtifactDto tag = (ArtifactDto) command;
		// The request principal must be a UserDto, because its name is used for the signature
		// check below.
		UserDto user = (UserDto) request.getUserPrincipal();

		if (StringUtils.isBlank(tag.getName())) {
			// A blank name re-shows the form with a required-field error whose argument is the
			// localized field label, defaulting to "Name".
			errors.rejectValue("name", "errors.required", new String[] {trackerManager.getText(request, "baseline.name.label", "Name")}, "{0} is required");
			return showForm(request, errors, getFormView());
		}

		//add a little signature
		if (StringUtils.isNotBlank(tag.getComment())) {
			if (cbRealm != null) {
				// The comment field carries a password, which is checked for the current user. On
				// success the comment is replaced by the key baseline.signed.label, so create
				// never receives the typed text.
				UserDto auth = cbRealm.authenticate(user.getName(), tag.getComment(), false);
				if (auth == null || !auth.isAuthenticated()) {
					errors.rejectValue("comment", "baseline.signature.invalid", null, "Your signature password is invalid"); 
					return showForm(request, errors, getFormView());
				} else {
					tag.setComment("baseline.signed.label");
				}
			} else {
				tag.setComment(null); //no signature
			}
		}

		// NumberUtils.toInt gives 0 for a missing or non-numeric parameter, so doc_id is used only
		// when it is positive. Otherwise tracker_id is tried, then the project.
		int parentId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("doc_id")));

		if (parentId > 0) {
			// A document id that is not found leaves the baseline in its current project with no
			// parent.
			ArtifactDto parent = artifactManager.findById(tag.getOwner(), parentId);
			if (parent != null) {
				tag.setParent(parent);
				tag.setProject(parent.getProject());
			}
		} else if ((parentId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("tracker_id"))) ) > 0) { //from tracker
			// parentId is reused here for the tracker id. A tracker without an outline leaves the
			// baseline without a parent.
			WikiPageDto trackerPage = createTrackerPage(request, parentId);
			if (trackerPage!=null) {
				tag.setParent(trackerPage);
				tag.setProject(trackerPage.getProject());
			}
		} else if (tag.getProject()!=null) { //from project
			// A project-wide baseline refreshes the shadow page of each tracker that has an
			// outline but keeps no parent, so it redirects to the project's baseline list.
			List<TrackerDto> trackers = trackerManager.findByProject(null, tag.getProject());
			if (trackers != null && trackers.size() > 0) {
				for (TrackerDto tracker : trackers) {
					createTrackerPage(request, tracker.getId());
				}
			}
		}

		try {
			// A missing access right is ignored and a veto becomes a global message. Both cases
			// still redirect as if the baseline had been created.
			artifactManager.create(user, tag, null, request);
		} catch (AccessRightsException ex) {
			//no error message required
		} catch (ChangeVetoedException ex) {
			GlobalMessages.getInstance(request).error(ex.getMessage());
		}

		return getTargetView(tag);
	}

	/**
	 * With a shadow tracker page as parent the redirect goes to that tracker, and with another
	 * wiki page to its baseline tab. Any other parent leads to the document baseline tab, and no
	 * parent leads to the project's baseline list, using -1 when the project or its id is missing.
	 */
	protected ModelAndView getTargetView(ArtifactDto tag) {
		String targetUrl = null;

		if (tag.getParent() != null) {
			if (tag.getParent() instanceof WikiPageDto) {
				if (tag.getParent().isA(11)) {
					targetUrl = "/tracker/"+tag.getParent().getGenericReferenceId();
				} else {
					targetUrl = "/proj/wiki/displayWikiPageProperties.spr?doc_id="+tag.getParent().getId()+"&orgDitchnetTabPaneId=wiki-page-baseline";
				}
			} else {
				targetUrl = "/proj/doc/details.spr?doc_id="+tag.getParent().getId()+"&orgDitchnetTabPaneId=document-baseline";
			}
		} else {
			String projectId = (tag.getProject() == null || tag.getProject().getId() == null) ? "-1" : tag.getProject().getId().toString();
			targetUrl = "/proj/baselines.spr?proj_id=" + projectId;
		}

		// The target is URL-encoded because it is passed as the targetURL parameter of the
		// close-popup page.
		final String url = "redirect:/menu/closeInlinePopup.jsp?targetURL=" + URLCoder.encode(targetUrl);
		logger.info(url);
		return new ModelAndView(url);
	}

	/**
	 * Each handler dereferences these collaborators without null checks, except cbRealm, so they
	 * must be set before requests arrive.
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setCbRealm(Realm cbRealm) {
		this.cbRealm = cbRealm;
	}
}
