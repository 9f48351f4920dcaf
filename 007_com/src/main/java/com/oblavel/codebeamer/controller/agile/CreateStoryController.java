/*
 * Serves the quick "add story" dialog. The GET handler builds a blank form. It fills in a default
 * status, the release, grouping and role passed in, and a fresh upload conversation id. The POST
 * handler requires a summary and a description, then creates the tracker item. It attaches any
 * files uploaded under that conversation and records the item in the user's history. Both handlers
 * render the same JSP, and setupModel puts the form, the tracker and its id into the model. After
 * a save, the view either gets a close=true query or, when saveAndNew was sent, a new form that
 * keeps status and release.
 */
package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ValidationUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CreateStoryController {

	/**
	 * Both handlers return this view; after a save without saveAndNew, the POST appends
	 * ?close=true.
	 */
	private static final String NEW_STORY_JSP = "/agile/includes/fastAddStory.jsp";

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private UploadStorage uploadStorage;

	@Autowired
	private AddAttachmentSupport addAttachmentSupport;

	@RequestMapping(value = "/proj/tracker/createStory.spr", method = RequestMethod.GET)
	public String showCreateStory(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId,
	                              @RequestParam(value = "releaseId", required = false) Integer releaseId,
	                              @RequestParam(value = "roleId", required = false) Integer roleId,
	                              @RequestParam(value = "groupById", required = false) Integer groupById,
	                              Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		// When findById returns null, the JSP is still returned, but the model has no command,
		// tracker or trackerId.
		if (tracker != null) {
			CreateStoryForm form = new CreateStoryForm();
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			// Uses the layout's default status, else the tracker's first status option; if neither
			// exists it stays null and statusId is left unset.
			NamedDto defaultStatus = findDefaultStatus(trackerId, tracker, resolver);
			if (defaultStatus != null) {
				form.setStatusId(defaultStatus.getId());
			}

			form.setReleaseId(releaseId);
			form.setGroupById(groupById);
			form.setRoleId(roleId);
			// The same conversation id comes back with the POST, where addAttachments reads the
			// uploads stored under it and then removes them.
			form.setUploadConversationId(UploadStorage.newConversationId());

			setupModel(model, tracker, form);
		}

		return NEW_STORY_JSP;
	}

	@RequestMapping(value = "/proj/tracker/createStory.spr", method = RequestMethod.POST)
	public String createStory(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId,
	                          @ModelAttribute("command") @Valid CreateStoryForm form,
	                          BindingResult bindingResult,
	                          Model model) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// These checks add errors to the same BindingResult as the @Valid bean checks, so an empty
		// summary or description also stops the save below.
		ValidationUtils.rejectIfEmpty(bindingResult, "summary", "tracker.tree.maximumNoOfIssues.required.error");
		ValidationUtils.rejectIfEmpty(bindingResult, "description", "tracker.tree.maximumNoOfIssues.required.error");

		TrackerDto tracker = trackerManager.findById(user, trackerId);
		// The submitted form goes back under command, so the redisplayed dialog keeps the typed
		// values.
		if (bindingResult.hasErrors()) {
			model.addAttribute("errors", bindingResult);
			setupModel(model, tracker, form);
			return NEW_STORY_JSP;
		}

		if (tracker != null) {
			TrackerItemDto story = createStory(form, user, tracker);
			addAttachments(request, form, user, story);

			History.add(user, story);

			// On the save-and-new path, setupModel overwrites these entries with the new form; on
			// the close path they hold the saved form.
			model.addAttribute("command", form);
			model.addAttribute("tracker", tracker);
			// Only status, release and a new upload conversation carry over. Summary, description,
			// group-by and role start empty.
			if (request.getParameter("saveAndNew") != null) {
				CreateStoryForm newForm = new CreateStoryForm();
				newForm.setStatusId(form.getStatusId());
				newForm.setReleaseId(form.getReleaseId());
				newForm.setUploadConversationId(UploadStorage.newConversationId());
				setupModel(model, tracker, newForm);
				return NEW_STORY_JSP;
			} else {
				return NEW_STORY_JSP + "?close=true";
			}
		}
		// Reached only when the form has no errors and the tracker lookup returned null.
		return "";
	}

	private void setupModel(Model model, TrackerDto tracker, CreateStoryForm form) {
		model.addAttribute("command", form);
		model.addAttribute("trackerId", tracker.getId());
		model.addAttribute("tracker", tracker);
	}

	/**
	 * Builds an unsaved item from the form and stores it with trackerItemManager.create. The same
	 * object is returned, and addAttachments reads its id.
	 */
	private TrackerItemDto createStory(CreateStoryForm form, UserDto user, TrackerDto tracker)
		throws AccessRightsException, ChangeVetoedException, TimeoutException {

		TrackerItemDto story = new TrackerItemDto();
		story.setName(form.getSummary());
		story.setDescription(form.getDescription());
		story.setSubmitter(user);
		story.setTracker(tracker);

		story.setDescriptionFormat("W"); //fast add always should use wiki

		// A status id that does not resolve to a choice option of this tracker is ignored rather
		// than rejected.
		if (form.getStatusId() != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerChoiceOptionDto status = resolver.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, form.getStatusId());
			if (status != null) {
				story.setStatus(status);
			}
		}

		// The release becomes the story's only version, but only if the item is found and its
		// tracker is a version category; any other id is ignored.
		if (form.getReleaseId() != null) {
			TrackerItemDto release = trackerItemManager.findById(user, form.getReleaseId());
			if (release != null) {
				if (release.getTracker().isVersionCategory()) {
					story.setVersions(Collections.singletonList(release));
				}
			}
		}

		trackerItemManager.create(user, story, null);
		return story;
	}

	/**
	 * Does nothing when the conversation is missing or empty. Otherwise all its files become
	 * attachments in one addAttachments call, and the conversation is removed only after that call
	 * returns.
	 */
	private void addAttachments(HttpServletRequest request, CreateStoryForm form,
	                            UserDto user, TrackerItemDto story)
		throws IOException, AccessRightsException, ChangeVetoedException {

		UploadStorage.UploadConversation uploads = uploadStorage.getConversation(user, form.getUploadConversationId(), request);
		if (uploads != null && !uploads.isEmpty()) {
			ArtifactDto attachment = new ArtifactDto();
			List<ArtifactPlusContent> attachments = addAttachmentSupport.prepareUploadsAsAttachments(attachment, uploads.getFilesMap(), null);
			trackerItemManager.addAttachments(user, story.getId(), attachments, null, new ActionData<>(request));
			uploadStorage.removeConversation(user, form.getUploadConversationId());
		}
	}

	/**
	 * Returns null when the layout gives no default and the tracker has no status options. The
	 * fallback takes the first value of the option map, so the chosen status follows that map's
	 * iteration order.
	 */
	private NamedDto findDefaultStatus(Integer trackerId, TrackerDto tracker, TrackerItemFieldHandler resolver) {
		// 7 is the status field
		NamedDto defaultStatus = (NamedDto)resolver.getDefaultValue(resolver.getBasicLayout(trackerId).getField(7));
		if (defaultStatus == null) {
			List<TrackerChoiceOptionDto> statusOptions = new ArrayList<>(resolver.getFieldChoiceOptions(tracker, 7).values());
			if (statusOptions != null && !statusOptions.isEmpty()) {
				defaultStatus = statusOptions.get(0);
			}
		}
		return defaultStatus;
	}
}
