package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.importexport.DefaultTemplateFileLoader;
import com.oblavel.codebeamer.controller.servicedesk.ServiceDeskSupport;
import com.oblavel.codebeamer.controller.servicedesk.TrackerServiceDeskSettings;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.riskmatrix.RiskMatrixDiagramManager;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditService;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	public static final Logger logger = Logger.getLogger(TrackerController.class);

	@Autowired private ProjectManager projectManager;

	@Autowired private ArtifactManager artifactManager;

	@Autowired private TrackerManager trackerManager;

	@Autowired private TrackerItemManager trackerItemManager;

	@Autowired private TrackerViewManager trackerViewManager;

	@Autowired private InboxDao inboxDao;
	
	@Autowired
	private DefaultTemplateFileLoader fileUploadHelper;
	
	@Autowired
	private ServiceDeskSupport serviceDeskSupport;
	
	@Autowired
    private RiskMatrixDiagramManager riskMatrixDiagramManager;

	@Autowired
    private ObjectRatingDao objectRatingDao;

    @Autowired
    private TrackerHistoryAuditService trackerHistoryAuditService;
    
    @Autowired
    private DefaultTemplateFileLoader helper;


	@RequestMapping(value = "/proj/tracker/editTracker.spr", method = RequestMethod.POST)
	public String crudTracker(HttpServletRequest request
			, @RequestParam(value = "tracker_id", required = false) Integer trackerId
			, @RequestParam(value = "proj_id", required = false) Integer projectId
			, @RequestParam(value = "dir_id", required = false) Integer parentId
			, @RequestParam(value = "type", required = false) String typeIdOrName
			, Model model) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// A null type leaves the current type alone further down, so an edit without a "type"
		// parameter keeps the tracker's type.
		TrackerTypeDto type = TrackerTypeDto.valueOf(typeIdOrName);

		TrackerDto tracker = new TrackerDto();
		// An id means edit or delete. Otherwise a new tracker goes under a directory when dir_id
		// is given, else directly under the project.
		if (trackerId != null) {
			tracker.setId(trackerId);
		} else if (parentId != null) {
			ArtifactDto parent = EntityCache.getInstance(user).getArtifact(parentId);

			if (parent == null) {
				throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
						"User \"{0}\" has no permission to access {1} with id = {2}",
						user != null ? user.getName() : "null",
						trackerManager.getText(request, "document.directory.label", "Directory"), parentId));
			}
			// 2: directory artifact type
			if (!parent.isA(2)) {
				throw new IllegalArgumentException(
						trackerManager.getText(request, "error.is.not.directory", "\"{0}\" is not a directory.",
								artifactManager.getPath(parent)));
			}
			tracker.setType(type);
			tracker.setParent(parent);
			tracker.setProject(parent.getProject());
		} else {
			tracker.setType(type);
			tracker.setProject(projectManager.findById(user, projectId));
		}

		if (request.getParameter("_cancel") == null) {
			tracker = trackerManager.isUserAdministrator(user, tracker);
			model.addAttribute("canAdminTracker", Boolean.TRUE);

			try {
				if (request.getParameter("DELETE") != null) {
					trackerManager.remove(user, trackerId, request);
					tracker = (TrackerDto) tracker.clone();
					tracker.setId(null);
					return String.format("redirect:/project/%s/tracker", tracker.getProject().getId());
				}

				TrackerDto orig = tracker;
				boolean validated = true;
				if (tracker.getId() != null) {
					// Edits work on a clone so that orig keeps the stored values; the name
					// comparison below relies on them.
					tracker = (TrackerDto) orig.clone();
					tracker.setLastModifiedBy(user);
					tracker.setLastModifiedAt(new Date());
				} else {
					tracker.setCreatedBy(user);
					tracker.setCreatedAt(new Date());
				}
				// templates
				TrackerDto template = trackerManager
						.findById(user, NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("templateTrackerId"))));
				if (template != null) {
					// Only existing trackers are checked for type compatibility. A new tracker
					// simply takes the template's type.
					if (tracker.getId() != null && !TrackerTypeDto.isCompatible(tracker.getType(), template.getType())) {
						GlobalMessages.getLocalMessages(request).error("tracker.template.incompatible");
						validated = false;
					} else {
						tracker.setTemplateId(template.getId());
						tracker.setType(template.getType());
					}
				} else {
					// Without a template, any earlier template link is cleared on every save.
					tracker.setTemplateId(null);
					if (type != null) {
						if (tracker.getId() != null && !TrackerTypeDto.isCompatible(tracker.getType(), type)) {
							GlobalMessages.getLocalMessages(request).error("tracker.type.incompatible");
							validated = false;
						} else {
							tracker.setType(type);
						}
					}
				}
				String name = StringUtils.trimToNull(request.getParameter("name"));
				if (name != null) {
					if (tracker.getId() != null) {
						// The form shows the localized name. If the user left it unchanged, the
						// stored name is kept instead of that translated text, so the name keeps
						// following the viewer's locale.
						String localName = trackerManager.getName(request.getLocale(), orig);
						if (StringUtils.equals(name, localName))
							name = orig.getName(); // we did not change text, re-use original name.
					}
					tracker.setName(name);
				}
				if (StringUtils.isBlank(tracker.getName())) {
					GlobalMessages.getLocalMessages(request).error("errors.required", trackerManager.getText(request, "tracker.name.label", "Name"));
					validated = false;
				}
				String keyName = StringUtils.trimToNull(request.getParameter("keyName"));
				if (keyName != null)
					tracker.setKeyName(keyName);
				if (StringUtils.isBlank(tracker.getKeyName())) {
					GlobalMessages.getLocalMessages(request).error("errors.required",
							trackerManager.getText(request, "tracker.keyName.label", "Key (short name)"));
					validated = false;
				}
				tracker.setDefaultLayout(TrackerViewDto.getLayoutByName(request.getParameter("defaultLayout")));

				String descriptionFormat = request.getParameter("descriptionFormat");
				if (descriptionFormat != null)
					tracker.setDescriptionFormat(StringUtils.trimToNull(descriptionFormat));

				String description = request.getParameter("description");
				if (description != null) {
					if ((description = StringUtils.trimToNull(description)) != null) {
						// The default description is computed on a clone with no description,
						// leaving the real tracker untouched.
						TrackerDto trackerWithDefaultDesc = (TrackerDto) tracker.clone();
						trackerWithDefaultDesc.setDescription(null);
						String defaultDescription = trackerManager.getDescription(request.getLocale(), trackerWithDefaultDesc);
						// Text equal to the locale default is stored as null, together with a null
						// format, so the default stays locale dependent instead of being frozen as
						// literal text.
						if (StringUtils.equals(description, defaultDescription)) {
							description = null;
							tracker.setDescriptionFormat(null);
						}
					}
					tracker.setDescription(description);
				}

				String color = StringUtils.trimToEmpty(request.getParameter("color"));
				tracker.setColor(color);

				// This checks the effective description, so a null description passes whenever the
				// manager supplies a default for this tracker.
				if (StringUtils.isBlank(trackerManager.getDescription(request.getLocale(), tracker))) {
					GlobalMessages.getLocalMessages(request).error("errors.required",
							trackerManager.getText(request, "tracker.description.label", "Description"));
					validated = false;
				}

				tracker.setTemplate(Boolean.parseBoolean(request.getParameter("template")));
				tracker.setUsingWorkflow(Boolean.parseBoolean(request.getParameter("usingWorkflow")));
				// Visibility is the negation of the "visible" parameter. "visible=true" makes the
				// tracker hidden, and a missing parameter makes it visible.
				tracker.setVisible(BooleanUtils.negate(Boolean.valueOf(request.getParameter("visible"))));

				// Resetting the icon skips the upload below, so an icon uploaded in the same
				// request is ignored.
				boolean resetDefaultIcon = (request.getParameter("resetDefaultIcon") != null);
				if (resetDefaultIcon)
					tracker.setIcon(null);

				// The icon is only validated and stored once the other fields passed, so no icon
				// artifact is created for a form that is rejected anyway.
				if (validated && !resetDefaultIcon) {
					String uploadConversationId = request.getParameter("uploadConversationId");
					boolean iconValid = validateTrackerIcon(request, user, uploadConversationId);
					if (iconValid && uploadConversationId != null) {
						// Icons go into a shared document directory that is found or created on
						// first use.
						ArtifactDto iconDirectory = helper.findOrCreateDocumentManagementDirectory(request, ".codeBeamer/Tracker Icons");

						UploadStorage.UploadConversation uploads = UploadStorage.getInstance().getConversation(user, uploadConversationId, request);
						if (uploads != null && !uploads.isEmpty()) {
							Map<String, File> filesMap = uploads.getFilesMap();
							// Only one icon is kept: the first file that can be stored wins. A
							// failing file is logged and the next one is tried, and the loop ends
							// after the first success.
							for (Map.Entry<String, File> entry : filesMap.entrySet()) {
								ArtifactDto upload = new ArtifactDto();
								upload.setName(entry.getKey());
								upload.setProject(iconDirectory.getProject());
								upload.setParent(iconDirectory);
								// 1: document artifact type
								upload.setTypeId(1);
								try {
									artifactManager.create(user, upload, new BinaryStreamDto(entry.getKey(), null, new FileInputStream(entry.getValue())), request);
									tracker.setIcon(upload.getId());
								} catch (Exception e) {
									logger.warn(e);
									continue;
								}
								break;
							}
							// The upload conversation is disposed only when it held files. It is
							// disposed whether or not any file was stored.
							uploads.dispose();
						}
					}
					// A failed icon check rejects the whole form even if every other field was
					// valid.
					validated = validated && iconValid;
				}

				if (validated) {
					// Create or update, inbox changes and history run in one transaction; see the
					// helper below.
					crudTracker(request, user, tracker, template);

					GlobalMessages.getInstance(request).notification("ajax.changes.successfully.saved");
					
                    // The audit cache for this tracker is cleared after a successful save, so it
                    // is rebuilt from the new configuration.
                    this.trackerHistoryAuditService.clearCache(tracker.getId());
					return "redirect:/proj/tracker/configuration.spr?tracker_id=" + tracker.getId();
				} else {
					return rejectTrackerConfiguration(request, user, trackerId, tracker, model);
				}
			} catch (Throwable ex) {
				logger.warn(ex);
				GlobalMessages.getLocalMessages(request).error("errors.message", ex.getMessage());
				return rejectTrackerConfiguration(request, user, trackerId, tracker, model);
			}
		} else {
			// On cancel the tracker is read back from the cache, so nothing built from the request
			// is kept.
			tracker = EntityCache.getInstance(user).getTracker(tracker.getId());
			return cancelTrackerConfiguration(tracker, request);
		}

	}

    @RequestMapping(value="/proj/tracker/resetRatings.spr", method=RequestMethod.POST)
    public JsonView resetRatings(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, @RequestParam(value = "view_id", required=false) Integer viewId) throws JsonProcessingException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerDto tracker = this.trackerManager.findById(user, trackerId);


        Map<String, Object> result = new HashMap<String, Object>();
        // The default is failure, which is what the caller gets when the tracker is not found or
        // not accessible.
        result.put("success", Boolean.FALSE);

        if (tracker != null) {
            // Without a view all items of the tracker are reset. With a view only the items that
            // view selects are reset.
            TrackerViewDto view = viewId == null ? null : this.trackerViewManager.findById(user, viewId);

            List<TrackerItemDto> issues = view == null
                    ? this.trackerItemManager.findByTracker(user, Collections.singletonList(trackerId), null)
                    : this.trackerItemManager.findByTrackerAndView(user, tracker, view);

            if (issues.isEmpty()) {
                result.put("success", Boolean.TRUE);
                result.put("noChange", Boolean.TRUE);
                result.put("message", "tracker.reset.ratings.no.items.message");
            }

            this.objectRatingDao.deleteEntityRatings(user, EntityCache.TRACKER_ITEM_TYPE, issues);
            result.put("success", Boolean.TRUE);
        }

        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(result);
        return new JsonView(json);
    }

	protected String rejectTrackerConfiguration(HttpServletRequest request, UserDto user, Integer trackerId, TrackerDto tracker, Model model) {
		// The session cache is reset before the rejected form is shown again, so no entities
		// modified during the failed attempt are reused.
		SessionCache.reset();
		// A clone may have lost its id. It is restored so the page shows the existing tracker,
		// except for read-only instances, which must not be changed.
		if (trackerId != null && tracker.getId() == null && !(tracker instanceof ReadOnlyDto))
			tracker.setId(trackerId);

		model.addAttribute("showTrackerBreadCrumbs", Boolean.TRUE);
		return showTrackerDetails(request, user, tracker, model, false);
	}
	
	@ResponseView
    @RequestMapping(value="/trackers/ajax/riskMatrixConfig.spr", method=RequestMethod.POST)
    public void updateRiskMatrixConfig(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId,
            @RequestParam("reverse_axis") Boolean reverseAxis, @RequestBody JsonNode colorData) throws AccessRightsException {
	    final UserDto user = ControllerUtils.getCurrentUser(request);
	    TrackerDto tracker = this.trackerManager.findById(user, trackerId);
	    if (tracker == null) {
            // A tracker that is missing or not visible to the user is reported as an access
            // violation.
            throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
                    "User \"{0}\" has no permission to access {1} with id = {2}",
                    user != null ? user.getName() : "null",
                    trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
	    }
        try {
            // Any failure while saving is turned into an IllegalArgumentException carrying a
            // localized message.
            this.riskMatrixDiagramManager.saveConfiguration(user, tracker, reverseAxis, colorData);
        } catch (Throwable ex) {
            throw new IllegalArgumentException(
                    trackerManager.getText(request, "tracker.riskManagement.config.save.failure", "Could not save Risk management configuration."));
        }
	}

    @RequestMapping(value = "/proj/tracker/trackerServiceDeskConfig.spr", method = RequestMethod.POST)
	public String updateTrackerServiceDeskConfig(HttpServletRequest request
			, @RequestParam("tracker_id") Integer trackerId
			, @RequestParam("title") String title
			, @RequestParam("description") String description
			, @RequestParam(value="enabled", required=false) Boolean enabled
			, @RequestParam("removeImage") boolean removeImage
			, @RequestParam("colorCode") String colorCode
			, Model model
			) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException, ParseException, JsonGenerationException, JsonMappingException, IOException {
	    final UserDto user = ControllerUtils.getCurrentUser(request);
	    TrackerDto tracker = this.trackerManager.findById(user, trackerId);
		
		// Cancel is checked before anything is loaded into settings, so it discards all submitted
		// values.
		if (request.getParameter("_cancel") != null) {
			return cancelTrackerConfiguration(tracker, request);
		}

		// An unchecked checkbox sends no parameter, so a missing value means disabled.
		if (enabled == null) {
		    enabled = Boolean.FALSE;
		}
		if (tracker != null) {
		    // The settings are changed on a clone, leaving the cached tracker instance unmodified.
		    tracker = (TrackerDto)tracker.clone();
		    TrackerServiceDeskSettings serviceDeskSettings = this.serviceDeskSupport.loadSettings(user, tracker);
		    serviceDeskSettings.setTitle(title);
		    serviceDeskSettings.setDescription(description);
		    serviceDeskSettings.setColorCode(colorCode);		    
		    // removeImage is applied before the upload, so a new image in the same request still
		    // replaces it.
		    if (removeImage) {
		        serviceDeskSettings.setImageId(null);
		    }
		    String uploadConversationId = request.getParameter("uploadConversationId");
		    if (uploadConversationId != null) {
                ArtifactDto iconDirectory = this.fileUploadHelper.findOrCreateDocumentManagementDirectory(request, ".codeBeamer/Tracker Icons");

                UploadStorage.UploadConversation uploads = UploadStorage.getInstance().getConversation(user, uploadConversationId, request);
                if (uploads != null && !uploads.isEmpty()) {
                    Map<String, File> filesMap = uploads.getFilesMap();
                    // Unlike the tracker icon, every file is tried here. Each success overwrites
                    // the image id, so the last stored file in the map's iteration order is kept.
                    for (Map.Entry<String, File> entry : filesMap.entrySet()) {
                        ArtifactDto upload = new ArtifactDto();
                        upload.setName(entry.getKey());
                        upload.setProject(iconDirectory.getProject());
                        upload.setParent(iconDirectory);
                        upload.setTypeId(1);
                        try {
                            artifactManager.create(user, upload, new BinaryStreamDto(entry.getKey(), null, new FileInputStream(entry.getValue())), request);
                            serviceDeskSettings.setImageId(upload.getId());
                        } catch (Exception e) {
                            logger.warn(e);
                        }
                    }
                    uploads.dispose();
                }
            }      
		    // A fresh clone is passed to both service desk calls.
		    TrackerDto clone = (TrackerDto)tracker.clone();
		    this.serviceDeskSupport.saveTrackerSettings(user, clone, serviceDeskSettings);
		    this.serviceDeskSupport.enableServiceDesk(user, clone, enabled);
		}

		GlobalMessages.getInstance(request).notification("ajax.changes.successfully.saved");
		return "redirect:/proj/tracker/configuration.spr?tracker_id=" + tracker.getId();

	}
	 
	 protected void crudTracker(final HttpServletRequest request, final UserDto user, final TrackerDto tracker, final TrackerDto template)
	            throws Exception {
	        try {
	            // Everything inside the callback commits or rolls back together.
	            trackerManager.doInTransaction(new TransactionCallback<Void>() {
	                @Override
	                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                        // A blank or missing inboxId gives a null inbox.
                        InboxDto inbox = inboxDao.findById(NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("inboxId"))));
                        if (tracker.getId() == null) {
                            boolean isInheritanceChecked = Boolean.parseBoolean(request.getParameter("inheritanceConfig"));
                            // With a template but no inheritance, the template link is removed
                            // from the new tracker. The template id is handed to creation through
                            // a request attribute instead, so its configuration can still be used
                            // without the lasting link.
                            if (template != null && !isInheritanceChecked) {
                                tracker.setTemplateId(null);
                                request.setAttribute("templateTrackerId", template.getId());
                            }
                            trackerManager.create(user, tracker, request);
                            // The creation time is used as the time of the inbox assignment.
                            setTrackerInbox(user, tracker.getCreatedAt(), tracker, inbox);
                        } else {                    
                            trackerManager.update(user, tracker, request);
                            // Inbox changes are made only for trackers that allow an inbox, and
                            // only when the selection really changed.
                            if (isInboxAllowed(tracker)) {
                                InboxDto current = inboxDao.findByTracker(tracker);
                                if (!IdentifiableDto.equals(current, inbox)) {
                                    // The old inbox is detached from the tracker before the new
                                    // one is attached, both at the modification time.
                                    setTrackerInbox(user, tracker.getLastModifiedAt(), null, current);
                                    setTrackerInbox(user, tracker.getLastModifiedAt(), tracker, inbox);
                                }
                            }
                        }
                        // The tracker is added to the user's navigation history after both create
                        // and update.
                        History.add(user, EntityCache.TRACKER_TYPE, tracker.getId(), null, tracker.getProject().getId());
	                    return null;
	                }
	            });
	        } catch (Exception ex) {
	            // The transaction wraps checked exceptions. These four declared types are
	            // unwrapped in this order, and anything else is rethrown as is.
	            TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
	            TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
	            TransactionSupport.throwIfCheckedException(ex, ArtifactNameConflictException.class);
	            TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
	            TransactionSupport.reThrow(ex);
	        }
	    }
	 
	 
	 @RequestMapping(value = "/proj/tracker/layout.spr", method = RequestMethod.GET)
	    public String getTrackerLayout(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId,
	            @RequestParam(value = "revision", required = false) Integer revision, Model model) throws AccessRightsException {
	        UserDto user = ControllerUtils.getCurrentUser(request);
	        // A null revision asks for the current state of the tracker.
	        ArtifactRevision tracker = artifactManager.findRevision(user, trackerId, revision);
	        // An id that resolves to an artifact that is not a tracker is reported like a missing
	        // one, as access denied.
	        if (tracker != null && tracker.getDto() instanceof TrackerDto) {
	            TrackerDto dto = (TrackerDto) tracker.getDto();
	            model.addAttribute("tracker", dto);
	            addMetaInfo(request.getLocale(), dto, model);
	            return showTrackerFieldConfig(request, user, tracker, trackerManager.getBasicLayout(tracker), model);
	        } else {
	            throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
	                    "User \"{0}\" has no permission to access {1} with id = {2}",
	                    user != null ? user.getName() : "null",
	                    trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
	        }
	    }
	 
}
