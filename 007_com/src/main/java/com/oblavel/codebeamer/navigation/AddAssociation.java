/*
 * Handles the Struts dialog that links one entity, given by fromTypeId and fromId, to other
 * entities or to external URLs, and edits such links. execute turns away robots and anonymous
 * users, wires collaborators, runs the search controller and then dispatches to populate, create,
 * update, search or cancelled. create turns the submitted picks into AssociationDto objects in
 * parseAssociations and saves them in createAssociations; any error re-renders the form through
 * preparePage. An "inverse-" prefix on the association type swaps from and to. preprocessForm
 * strips it before the type is parsed as a number, and create puts it back when the form is shown
 * again. The propagating-dependencies flag is cleared unless both ends are tracker items of types
 * not excluded from dependency checking.
 */
package com.oblavel.codebeamer.navigation;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.SearchController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.controller.tracker.TrackerItemRelationsRenderer;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.exception.AssociationAlreadyExistsException;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.utils.URLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

/**
 * Every handler reads its collaborators from the fields below, and execute calls
 * ControllerUtils.autoWire on this instance before it dispatches to any handler.
 */
public class AddAssociation extends CrudDispatchAction {

	/**
	 * Parameter in the submitted form which indicates that the free text search was called
	 * and passed to the current action, so no association should be created.
	 */
	private static final String FROM_SEARCH = "FROM_SEARCH";

	private static final Logger logger = Logger.getLogger(AddAssociation.class);

	/**
	 * Marks a reversed type in the submitted assocType. For example "inverse-7" means type 7 with
	 * the origin entity as the target rather than the source.
	 */
	private static final String INVERSE_PREFIX = "inverse-";

	/**
	 * URLs are cut to this many characters with StringUtils.left, both when editing and when
	 * parsing new URL items.
	 */
	private static final int MAXIMUM_URL_LENGTH = 4000;

	private ArtifactDao artifactDao;

	private AssociationManager associationManager;

	private TrackerItemManager trackerItemManager;

	private ProjectManager projectManager;

	private AssociationDao associationDao;

	private SearchController searchController;

	private TrackerItemRelationsRenderer trackerItemRelationsRenderer;

	private ArtifactManager artifactManager;

	private TrackerItemDao trackerItemDao;


    /**
     * Cancelling saves nothing and returns the same close forward that a successful save uses.
     */
    @Override
	protected ActionForward cancelled(ActionMapping mapping, ActionForm actionForm,
    		HttpServletRequest request, HttpServletResponse response)
    {
    	AddAssociationForm form = (AddAssociationForm) actionForm;
    	return getCloseActionForward(mapping, form, request);
    }

	/**
	 * Returns the redirection ActionForward depending on the isInline flag of the form.
	 */
	private ActionForward getCloseActionForward(final ActionMapping mapping, final AddAssociationForm form, final HttpServletRequest request) {
		// The referrer is passed through ControllerUtils.safeReferrerURL before it becomes the
		// targetURL of the close redirect.
		String targetURL = form.getReferrer();
		targetURL = ControllerUtils.safeReferrerURL(targetURL, request);

		String extraParam = "";

		ActionForward forw;
		if (form.isInline()) {
			forw = mapping.findForward("closeInline");

			// add special parameters to be able to do a callback after forwarding to the parent window:
			if (!StringUtils.isBlank(form.getCallback()) && form.getCallback().matches("[A-Za-z_$][\\w$.]*")) {
				// The callback is only appended when it matches the identifier-like pattern. For
				// example "parent.reloadList" passes, while "a;b" fails and falls through to the
				// plain closeInline forward.
				extraParam = "&noReload=true&callback=" + URLCoder.encode(form.getCallback());

				// The callback and targetURL travel as query parameters of a new redirecting
				// forward, so the close page gets them from the browser's URL.
				String path = forw.getPath() + "?targetURL=" + URLCoder.encode(targetURL) + extraParam;

				// redirect = true
				forw = new ActionForward(forw.getName(), path, true);
			} else {
				forw = mapping.findForward("closeInline");
			}
		} else {
			// Non-inline dialogs use the "close" forward, and no callback is passed.
			forw = mapping.findForward("close");
		}
		return forw;
	}

	/**
	 * Creates the submitted associations and closes the dialog. Otherwise it re-renders the form
	 * with messages, for a search submit, a validation error, a missing selection or a failed
	 * parse.
	 */
	@Override
	public ActionForward create(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		final AddAssociationForm form = (AddAssociationForm) actionForm;

		final UserDto user = ControllerUtils.getCurrentUser(request);
		ActionMessages errors = new ActionMessages();

		// Cancel the association creation, because free text search was called
		// and already filtered form's list of items, so show the form with the items.
		final boolean filtering = StringUtils.isNotBlank(request.getParameter(FROM_SEARCH));
		// A FROM_SEARCH parameter means the submit only refreshed the search list. The form is
		// redrawn with no validation and no creation.
		if (filtering) {
			return preparePage(mapping, actionForm, request, response);
		}

		// Otherwise check the form and create the associations.
		try {
			// Throws IllegalArgumentException for a non-numeric fromTypeId or fromId; the catch
			// below turns that into a page message.
			validateParameters(form);

			if (StringUtils.isNotBlank(form.getAssocType())) {
				// Must run before parseAssociations, which converts assocType to an Integer and
				// would fail on the "inverse-" prefix.
				boolean isReverseDirection = preprocessForm(form);
				form.setPropagatingSuspects(form.isPropagatingSuspects());

				final List<AssociationDto<ReferableDto, ReferableDto>> toAdd = parseAssociations(request, form, isReverseDirection, errors);
				if (errors.isEmpty()) {
					// A URL has no entity that could act as the source, so a reversed type is
					// refused as soon as any selected item is a URL.
					boolean reverseDirectionUrl = isReverseDirection && doesAssociationListContainUrls(toAdd);

					if (! reverseDirectionUrl) {
						if (toAdd != null && ! toAdd.isEmpty()) {
							// When createAssociations returns a forward, the dialog closes.
							// Per-item save failures are reported through GlobalMessages, not
							// through the errors list.
							ActionForward fwd = createAssociations(mapping, request, form, user, toAdd);
							if (fwd != null) {
								return fwd;
							}
						} else {
							addErrorMsg(errors, "association.warn.select.at.least.one.artifact");
						}
					} else {
						errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("association.warn.reverse.direction.for.url"));
					}

					// Restores the prefix that preprocessForm stripped, so the redrawn drop-down
					// still shows the reversed choice the user made.
					if (isReverseDirection) {
						form.setAssocType(INVERSE_PREFIX + form.getAssocType());
					}
				}
			} else {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("association.warn.select.association.type"));
			}
		}
		catch(Exception e) {
			// Any exception, including a NumberFormatException from a malformed item such as
			// "9-abc", ends up as one global "errors.message" entry.
			logger.warn(e.getMessage(), e);
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", e.getMessage()));
		}

		if (! errors.isEmpty()) {
			saveErrors(request, errors);
		}
		// Errors are saved first, so the form page shows them.
		return preparePage(mapping, actionForm, request, response);
	}
	
	private void addErrorMsg(ActionMessages errors, String msg) {
		errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(msg));
	}

    @Override
	public ActionForward delete(ActionMapping mapping, ActionForm actionForm,
    		HttpServletRequest request, HttpServletResponse response) {
        // Deleting through this action is not supported; any call throws.
        throw new UnsupportedOperationException("this method is disabled");
    }

	/**
	 * Saves changes to an existing association found by assoc_id and then closes the dialog. If no
	 * association is found, nothing is saved, but the dialog still closes.
	 */
	@Override
    public ActionForward update(ActionMapping mapping, ActionForm actionForm,
                HttpServletRequest request, HttpServletResponse response) {
        final GlobalMessages gm = GlobalMessages.getInstance(request);
        final UserDto user = ControllerUtils.getCurrentUser(request);
        AssociationDto association;

        AddAssociationForm form = (AddAssociationForm) actionForm;
        // For an edit, the reversed prefix is applied by swapping from and to on the copy obtained
        // from clone(), and the form values are written onto that copy.
        boolean isReverseDirection = preprocessForm(form);
		form.setPropagatingSuspects(form.isPropagatingSuspects());

        association = associationDao.findById(user, Integer.valueOf(form.getAssoc_id()));
        if (association != null) {
        	association = association.clone();
        	if (isReverseDirection) {
        		VersionReferenceDto oldFrom = association.getFrom();
        		association.setFrom(association.getTo());
        		association.setTo(oldFrom);
        	}
        	writeCommonFormDataToAssociation(form, association);
        	// A blank URL field keeps the stored URL. A non-blank one must pass
        	// URLUtils.validateExternalUrl.
        	if (!StringUtils.isBlank(form.getUrl())) {
        		String validUrl = URLUtils.validateExternalUrl(form.getUrl());
        		if (validUrl == null) {
        			// An invalid URL stops the update and shows the form again with an
        			// "errors.invalid" message naming the entered URL.
        			gm.error("errors.invalid", form.getUrl());
        			return preparePage(mapping, actionForm, request, response);
        		}

        		association.setUrl(StringUtils.left(validUrl,MAXIMUM_URL_LENGTH));
        	}

            // Dependencies stay enabled only when both ends resolve to tracker items whose types
            // are not in EXCLUDED_TYPES_FOR_DEPENDENCY_CHECKING. URL links, with one end null,
            // always lose the flag.
            if (association.getTo() != null && association.getFrom() != null) {
                TrackerItemDto from =  ((association.getFrom().getDto() instanceof TrackerItemDto) ? ((TrackerItemDto) association.getFrom().getDto()) : null);
                TrackerItemDto to =  ((association.getTo().getDto() instanceof TrackerItemDto) ? ((TrackerItemDto) association.getTo().getDto()) : null);

                if (from == null || from.isA(TrackerTypeDto.EXCLUDED_TYPES_FOR_DEPENDENCY_CHECKING) || to == null
                        || to.isA(TrackerTypeDto.EXCLUDED_TYPES_FOR_DEPENDENCY_CHECKING)) {
                    /* Dependencies are only possible between tracker items of types not excluded from dependency checking */
                    association.setPropagatingDependencies(false);
                }
            } else {
                /* External associations do not have dependencies */
                association.setPropagatingDependencies(false);
            }

            // update
            try {
                // A failure from the manager is reported as a global error, and the method still
                // returns the close forward.
                this.associationManager.update(user, association, new ActionData<Object>(request));
            } catch(Exception ex) {
            	gm.error(ex);
            }
        }

		return getCloseActionForward(mapping, form, request);
    }

	/**
	 * Returns true at the first association with a non-empty URL, and false for an empty list.
	 */
	private boolean doesAssociationListContainUrls(final Collection<AssociationDto<ReferableDto, ReferableDto>> associations) {
		for (AssociationDto<?, ?> a : associations) {
			if (StringUtils.isNotEmpty(a.getUrl())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves each association separately, so one failure does not stop the rest. A duplicate gets a
	 * readable "already exists" message, and any other error gets its own message.
	 */
	private ActionForward createAssociations(final ActionMapping mapping,
			final HttpServletRequest request,
			final AddAssociationForm form, final UserDto user,
			final List<AssociationDto<ReferableDto,ReferableDto>> toCreate) {
		for (AssociationDto<ReferableDto, ReferableDto> assoc : toCreate) {
		    try {
		        this.associationManager.create(user, assoc, new ActionData<Object>(request));
		    } catch (AssociationAlreadyExistsException e) {
		        MessageSource messageSource = ControllerUtils.getMessageSource(request);
				AssociationTypeDto type = assoc.getType();
				// The verb comes from a message key built from the type name. For example, a type
				// named "depends" is looked up as "association.typeId.depends" in the request
				// locale.
				String key = "association.typeId." + type.getName();
				String relationVerb = messageSource.getMessage(key, null, request.getLocale());

		        GlobalMessages.getInstance(request).error("association.already.exists", relationVerb, getLabel(user, assoc.getFrom()), getLabel(user, assoc.getTo()));
		    } catch(Exception ex) {
		    	 GlobalMessages.getInstance(request).error("errors.message", GlobalMessages.getMessage(ex, false));
		    }
		}

		return getCloseActionForward(mapping, form, request);
	}
	
	/**
	 * Builds a readable label for an association end. A null reference gives "null". A NamedDto
	 * gives its name. A tracker item or project is looked up by id. Anything else, or a failed
	 * lookup, gives reference.toString().
	 */
	private String getLabel(UserDto user, VersionReferenceDto<?extends ReferableDto> reference){
		if (reference == null) {
			return "null";
		}

		ReferableDto dto = reference.getDto();
		if (dto != null && dto instanceof NamedDto) {
			return ((NamedDto)dto).getName();
		}

		// look up the label (name)
		if (EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTypeId())) {
			// The lookup goes through the manager with the current user. A null result falls
			// through to the toString label.
			TrackerItemDto trackerItem = trackerItemManager.findById(user, reference.getId());
			if (trackerItem != null) {
				return trackerItem.getName();
			}
		} else if (EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTypeId())) {
			ArtifactRevision<ArtifactDto> toRevision = artifactDao.findRevision(reference.getId(), reference.getVersion());
			if (toRevision != null) {
				return toRevision.getName();
			}
		} else if (EntityCache.PROJECT_TYPE.equals(reference.getTypeId())) {
			// Projects are looked up the same way, by id through the manager, for the current
			// user.
			ProjectDto project = projectManager.findById(user, reference.getId());
			if (project != null) {
				return project.getName();
			}
		}

		// return the default string representation
		return reference.toString();
	}

	@Override
	public ActionForward search(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Search submits only redraw the page; execute has already run the search controller for
		// this request.
		return preparePage(mapping, actionForm, request, response);
	}

	@Override
	public ActionForward populate(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		// Fills the form for a new or edited association. The origin entity is resolved from
		// fromTypeId, fromId and an optional "revision" request parameter.
		AddAssociationForm form = (AddAssociationForm) actionForm;

		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);

		try {
			validateParameters(form);

			// A missing or blank revision parameter becomes null through trimToNull and
			// createInteger. A non-numeric one throws and is reported by the catch below.
			Integer revision = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("revision")));
			VersionReferenceDto<?> origin = new VersionReferenceDto<>(Integer.valueOf(form.getFromTypeId()), Integer.valueOf(form.getFromId()), revision);
			IdentifiableDto fromEntity = cache.resolve(origin);

			// If the origin cannot be resolved, the form is left unfilled and shows one error
			// message, but the page is still drawn.
			if (fromEntity == null) {
					String msg = String.format("Can not find entity for association for (type-id='%s',id='%s')", form.getFromTypeId(), form.getFromId());
					logger.warn(msg);
					ActionMessages errors = new ActionMessages();
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
					saveErrors(request, errors);
			} else {
				form.setEntity(fromEntity);

				if (form.isEditing()) {
					// When editing, the stored association is read at the requested revision, and
					// its values are copied into the form fields that create and update read back.
					AssociationDto<?, ?> association = associationDao.findRevision(user, Integer.valueOf(form.getAssoc_id()), revision);

					form.setComment(association.getDescription());
					form.setFormat(association.getDescriptionFormat());
					form.setAssocType(association.getTypeId() != null ? association.getTypeId().toString() : null);
					form.setPropagatingSuspects(association.isPropagatingSuspects());
					form.setPropagatingDependencies(association.isPropagatingDependencies());
					// The reverse and bidirectional suspect flags are only copied when suspects
					// propagate, matching how writeCommonFormDataToAssociation writes them.
					if (association.isPropagatingSuspects()) {
						form.setReverseSuspect(association.isReverse());
						form.setBidirectionalSuspect(association.isBiDirectReference());
					}

					if(association.getTo() != null && association.getTo().getVersion() != null) {
						form.setVersion(association.getTo().getVersion());
					}

					// A null target marks an external link, so the form gets the URL instead of a
					// target entity.
					if (association.getTo() != null) {
						form.setTargetEntity((IdentifiableDto)association.getTo().getDto());
					} else {
						// external link
						form.setTargetEntity(null);
						form.setUrl(association.getUrl());
					}

					ArtifactDto attributes = association.getAttributes();
					// Loads the revision history of the association's attributes artifact into the
					// current pagination page and exposes it as "revisions".
					PaginatedDtoList<ArtifactDto> historyPage = ControllerUtils.getCurrentPage(request);
					historyPage = artifactDao.getRevisionHistory(user, attributes.getId(), attributes.getVersion(), historyPage);
					ControllerUtils.setCurrentPage(request, historyPage);
					request.setAttribute("revisions", historyPage);
				} else {
					// The inline flag is taken from the request only for new associations.
					if (Boolean.parseBoolean(request.getParameter("inline"))) {
						form.setInline(true);
					}
				}

				// reset the filter inputs
				form.setFilter("");
				form.setOwnerPattern("");
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", e.getMessage()));
			saveErrors(request, errors);
		}

		return preparePage(mapping, actionForm, request, response);
	}

    /**
     * Both origin ids must parse as integers. A null from Common.tryToCreateInteger counts as
     * missing and raises IllegalArgumentException.
     */
    private void validateParameters(AddAssociationForm form) {
        if (Common.tryToCreateInteger(form.getFromTypeId()) == null) {
            throw new IllegalArgumentException("Missing 'fromTypeId' request-parameter!");
        }
        if (Common.tryToCreateInteger(form.getFromId()) == null) {
            throw new IllegalArgumentException("Missing 'fromId' request-parameter!");
        }
    }

	@Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
		
		// Robots and anonymous or missing users are redirected to the permission-denied page
		// before anything is wired or dispatched.
		if (UserAgent.isRobot(request)) {
			GlobalMessages.getInstance(request).error("error.robot.access.denied");
			return new ActionForward("/permissionDenied.do", true);
		}
		
    	UserDto user = ControllerUtils.getCurrentUser(request);

    	if (user == null || Config.isAnonymousUser(user)) {
    		GlobalMessages.getInstance(request).error("association.warn.anonymous");
    		return new ActionForward("/permissionDenied.do", true);
    	}

    	// Wiring happens here, so any handler reached through super.execute finds the collaborator
    	// fields set.
    	ControllerUtils.autoWire(this, ControllerUtils.getSpringDispatcherServletContext(request));

    	// The search runs for every dispatched request, and its model is put into the request so
    	// the rendered form can list results.
    	ModelAndView mv = searchController.handleRequest(request, response);
    	ControllerUtils.putModelAndViewToRequest(request, mv);

    	return super.execute(mapping, form, request, response);
    }

	private ActionForward preparePage(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		// Sets every request attribute the form view reads and then returns the "success" forward.
		// Every handler that shows the form ends here.
		AddAssociationForm form = (AddAssociationForm)actionForm;

		List<AssociationTypeDto> assocTypes = associationDao.findTypes();

		request.setAttribute("associationTypes", assocTypes);

		List<Map<String, Object>> detailedAssocTypes = new ArrayList<>(2*assocTypes.size());
		// Only one entry per association type is added, each built with isIncoming set to false.
		detailedAssocTypes.addAll(getAssociationDropDownData(request, form, false, assocTypes));
		request.setAttribute("detailedAssocTypes", detailedAssocTypes);

		// The arrays submitted by the form are exposed again, so the user's picks stay checked
		// after a re-render.
		request.setAttribute("selectedHistoryValues", Arrays.asList(form.getHistoryItem()));
    	request.setAttribute("selectedItems", Arrays.asList(form.getSearchItem()));
    	request.setAttribute("urlItems", Arrays.asList(form.getUrlItems()));

		// Baselines are loaded only when fromTypeId is "9". In that case the form entity is
		// treated as a TrackerItemDto.
		if(form.getFromTypeId() != null && form.getFromTypeId().equals(Integer.valueOf(9).toString())) {
			request.setAttribute("baselines", getBaselines(request, (TrackerItemDto)form.getEntity()));
		}

		form.setDefault(request);
		return mapping.findForward("success");
	}

	/**
	 * Returns the baseline tags of the item's project, or an empty list when no item is set.
	 */
	private List<ArtifactDto> getBaselines(HttpServletRequest request, TrackerItemDto item) {
		if(item == null) {
			return Collections.emptyList();
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		return artifactManager.findBaselineTags(request, user, item.getProject(), null);
	}

	/**
	 * Builds one drop-down entry per type. Each entry holds the id, the isIncoming flag, the short
	 * verb as "name", the full "incoming" sentence and supportsSuspected. The origin's type name
	 * is also stored as the request attribute "typeName".
	 */
	private List<Map<String, Object>> getAssociationDropDownData(final HttpServletRequest request, AddAssociationForm form, final boolean isIncoming, final Collection<AssociationTypeDto> associationTypes) {
		List<Map<String, Object>> result = new ArrayList<>(associationTypes.size());
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		final String typeName = this.trackerItemRelationsRenderer.getTypeName(form.getEntity(), request.getLocale());
		request.setAttribute("typeName", typeName);

		for (AssociationTypeDto assocType : associationTypes) {
			// For a type named "related", the keys are "association.typeId.incoming.related.short"
			// and "association.typeId.incoming.parametric.related".
			String relationVerb = messageSource.getMessage("association.typeId.incoming."+assocType.getName()+".short", null, request.getLocale());
			final String incomingRelationSentence = messageSource.getMessage("association.typeId.incoming.parametric."+assocType.getName(), null, request.getLocale());
			Map<String, Object> assoc = new HashMap<>();
			assoc.put("id", assocType.getId());
			assoc.put("isIncoming", isIncoming);

			assoc.put("name", relationVerb);
			assoc.put("incoming", incomingRelationSentence);

			assoc.put("supportsSuspected", assocType.supportsSuspected());

			result.add(assoc);
		}
		return result;
	}

	/**
	 * Gathers picks from the history, search, URL and tree inputs and turns each into an
	 * association, plus a reversed twin when bidirectional is chosen. It then clears propagating
	 * dependencies where the ends do not allow it.
	 */
	private List<AssociationDto<ReferableDto, ReferableDto>> parseAssociations(HttpServletRequest request, AddAssociationForm form, final boolean isReverseDirection, final ActionMessages errors) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);

		Integer fromId = NumberUtils.toInt(form.getFromId());
		// NumberUtils.toInt gives 0 for an unparseable id. create has already run
		// validateParameters, so fromId is numeric here.
		ReferenceDto<ReferableDto> from = ReferenceDto.of((ReferableDto)cache.get(Integer.valueOf(form.getFromTypeId()),	fromId));

		// A TreeSet drops duplicates, so an item picked in both history and search yields one
		// association. Items are processed in string order.
		Set<String> selected = new TreeSet<>();
		// Blank history and search entries are skipped.
		for (String association : form.getHistoryItem()) {
			String assoc = StringUtils.trimToNull(association);
			if (assoc != null) {
				selected.add(association);
			}
		}
		for (String association : form.getSearchItem()) {
			String assoc = StringUtils.trimToNull(association);
			if (assoc != null) {
				selected.add(association);
			}
		}
		for (String url : form.getUrlItems()) {
			if(!StringUtils.isBlank(url)) {
				// Valid URLs join the same set with a "url:" prefix. Invalid ones add an error
				// with the URL HTML-escaped and are not used.
				String validUrl = URLUtils.validateExternalUrl(url);
				if (validUrl != null) {
					// kind of hack to handle URLs the same way as the other references
					// other references look like:
					// form.getHistoryItem()[0] == "39-57777"
					selected.add("url:"+StringUtils.left(validUrl,MAXIMUM_URL_LENGTH));
				} else {
					SimpleMessageResolver sm = SimpleMessageResolver.getInstance(request);
					addErrorMsg(errors, sm.getMessage("errors.invalid", HtmlUtils.htmlEscape(url)));
				}
			}
		}
		if (form.getTreeItems() != null) {
			// Tree picks arrive as one comma-separated string. For example "9-12,,9-13" yields
			// "9-12" and "9-13", and the empty piece is skipped.
			String[] items = form.getTreeItems().split(",");
			for (String treeItem : items) {
				if (!StringUtils.isEmpty(treeItem))
					selected.add(treeItem);
			}
		}


		List<AssociationDto<ReferableDto, ReferableDto>> list = new ArrayList<>(selected.size());

		// Each item is either "url:<address>" or "<typeId>-<entityId>" with an optional
		// "/<version>" suffix.
		for (String item : selected) {
			String url = null;
			VersionReferenceDto<ReferableDto> to = null;
			if (item.startsWith("url:")) {
				url = item.substring("url:".length());
			} else {
				// "9-1234/3" splits into "9" and "1234/3". Any count of dash-separated parts other
				// than two throws, which aborts the whole create.
				String[] parts = item.trim().split("-");
				if (parts.length != 2) {
					if (logger.isDebugEnabled()) {
						logger.debug("Wrong Association definition");
					}
					throw new IllegalArgumentException("Wrong Association definition.");
				}

				Integer typeId = Integer.valueOf(parts[0]);
				Integer version = null;
				Integer entityId;

				// support suspicion targeting concrete revisions:
				int versionIdx = (parts[1].indexOf("/"));
				if (versionIdx >= 0) {
					entityId = NumberUtils.createInteger(StringUtils.trimToNull(parts[1].substring(0, versionIdx)));
					parts[1] = StringUtils.trimToNull(parts[1].substring(versionIdx + 1));
					if(parts[1] != null) {
						// revision ID is specified
						try {
							version = NumberUtils.createInteger(parts[1]);
						} catch (NumberFormatException e) {
							// no revision number specified
						}
					}
				} else {
					entityId = Integer.valueOf(parts[1]);
				}

				// add current version
				if(form.isAssocTargetVersion() && version == null) {
					IdentifiableDto target = cache.get(typeId, entityId);
					if (target instanceof VersionedReferableDto) {
						version = ((VersionedReferableDto)target).getVersion();
					}
				}

				// add baseline
				if(form.getBaselineId() != null && NumberUtils.isNumber(form.getBaselineId())) {
					Integer baselineVersion = Common.tryToCreateInteger(form.getBaselineId());
					// if null nothing to do
					if (baselineVersion != null) {
						if(baselineVersion == 0) {
							//use last version
							IdentifiableDto target = cache.get(typeId, entityId);
							if (target instanceof VersionedReferableDto) {
								version = ((VersionedReferableDto)target).getVersion();
							}
						} else {
							VersionReferenceDto<? extends VersionedReferableDto> baselinedVersion = EntityResolver.getInstance().resolve(user, typeId, entityId, Common.tryToCreateInteger(form.getBaselineId()));
							if (baselinedVersion != null && baselinedVersion.getDto() != null) {
								version = ((VersionReferenceDto<? extends VersionedReferableDto>) baselinedVersion).getDto().getVersion();
							}
						}
					}
				}

				// The target end is built from the ids alone, so its DTO is loaded later for the
				// dependency check.
				to = new NavigationHistoryDto(user, null, null, typeId, entityId, version);
			}

			AssociationDto<ReferableDto, ReferableDto> association;
			// Reversing makes the picked item the source and the origin the target. For URL items
			// the picked end is null.
			if (isReverseDirection) {
				association = new AssociationDto<>(to, from);
			} else {
				association = new AssociationDto<>(from, to);
			}
			association.setSubmitter(user);
			association.setUrl(url);
			writeCommonFormDataToAssociation(form, association);

			list.add(association);

			/*
			 * In case of bidirectional associations we add another association record
			 * with the opposite direction.
			 */
			if (form.isBidirectionalAssociation() && isBidirectionalAssociationPossible(association)) {
				final VersionReferenceDto transformedFrom;
				// When target versions are pinned and the origin end has no version, the twin's
				// target is pinned to the origin DTO's current version.
				if (form.isAssocTargetVersion() && (association.getFrom().getVersion() == null) && (association.getFrom().getDto() != null)) {
					VersionedReferableDto dto = (VersionedReferableDto)association.getFrom().getDto();

					transformedFrom = new NavigationHistoryDto(user, null, null, association.getFrom().getTypeId(), association.getFrom().getId(), dto.getVersion());
				} else {
					transformedFrom = association.getFrom();
				}

				association = new AssociationDto<>(association.getTo(), transformedFrom);
				association.setSubmitter(user);
				association.setUrl(url);
				writeCommonFormDataToAssociation(form, association);

				list.add(association);
			}
		}

		/* Some tracker item types do not support dependencies, so the tracker items at the other end of the
		 * associations are loaded to check their types */
		List<Integer> idsOfMissingDtos = Lists.transform(list, new Function<AssociationDto, Integer>() {
			@Override
			public Integer apply(AssociationDto association) {
				final boolean isToDtoMissing = !isReverseDirection;
				if (association.getTo() != null && association.getFrom() != null) {
					if (isToDtoMissing && EntityCache.TRACKER_ITEM_TYPE.equals(association.getTo().getTypeId()) ||
							(!isToDtoMissing && EntityCache.TRACKER_ITEM_TYPE.equals(association.getFrom().getTypeId()))) {
						return isToDtoMissing ? association.getTo().getId() : association.getFrom().getId();
					}
				}
				return null;
			}
		});

		// Lists.transform is a lazy view, so apply runs while the nulls are filtered out. The
		// remaining ids are loaded in one DAO call.
		List<TrackerItemDto> missingDtos = trackerItemDao.findById(user, Collections2.filter(idsOfMissingDtos, Predicates.notNull()),
				false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		updatePropagateDependencies(list, missingDtos, isReverseDirection);
		return list;
	}

	/**
	 * For each association, the loaded DTO with the same id replaces the end built from ids, and
	 * the same type rule as in update is applied. The flag is only ever cleared here, never set to
	 * true.
	 */
	private void updatePropagateDependencies(final List<AssociationDto<ReferableDto, ReferableDto>> associationList, final List<TrackerItemDto> missingDtos, final boolean isReverseDirection) {
		for (AssociationDto association : associationList) {
			boolean allowed = true;
			if (association.getTo() != null && association.getFrom() != null) {
				TrackerItemDto fromDto = (association.getFrom().getDto() instanceof TrackerItemDto) ? ((TrackerItemDto) association.getFrom().getDto()) : null;
				TrackerItemDto toDto = (association.getTo().getDto() instanceof TrackerItemDto) ? ((TrackerItemDto) association.getTo().getDto()) : null;

				// Linear match by id. The first loaded DTO whose id equals the unloaded end's id
				// is used.
				for (TrackerItemDto dto : missingDtos) {
					if (isReverseDirection) {
						if (dto.getId().intValue() == association.getFrom().getId().intValue()) {
							fromDto = dto;
							break;
						}
					} else {
						if (dto.getId().intValue() == association.getTo().getId().intValue()) {
							toDto = dto;
							break;
						}
					}
				}

				/* Dependencies are only possible between tracker items of types not excluded from dependency checking */
				if (fromDto == null || fromDto.isA(TrackerTypeDto.EXCLUDED_TYPES_FOR_DEPENDENCY_CHECKING) ||
						toDto == null || toDto.isA(TrackerTypeDto.EXCLUDED_TYPES_FOR_DEPENDENCY_CHECKING)) {
					allowed = false;
				}
				if (!allowed) {
					association.setPropagatingDependencies(false);
				}
			} else {
				association.setPropagatingDependencies(false);
			}
		}
	}

	/**
	 * True only when both ends are non-null, meaning entity-to-entity links and not URL links.
	 */
	private boolean isBidirectionalAssociationPossible(final AssociationDto<ReferableDto,ReferableDto> association) {
		boolean result = false;

		VersionReferenceDto<? extends ReferableDto> to = (association.getTo() != null ? association.getTo() : null);
		VersionReferenceDto<? extends ReferableDto> from = (association.getFrom() != null ? association.getFrom() : null);

		if (to != null && from != null) {
			result = true;
		}

		return result;
	}

	private void writeCommonFormDataToAssociation(final AddAssociationForm form, final AssociationDto association) {
		// Throws NumberFormatException if assocType is not a plain number, which is why
		// preprocessForm must strip "inverse-" first.
		association.setTypeId(new Integer(form.getAssocType()));
		association.setDescription(form.getComment());
		association.setDescriptionFormat(form.getFormat());
		association.setPropagatingSuspects(form.isPropagatingSuspects());
		association.setPropagatingDependencies(form.isPropagatingDependencies());

		// The bidirectional suspect flag is only written when the association reports that it
		// supports it.
		if (form.isPropagatingSuspects()) {
			association.setReverse(form.isReverseSuspect());
			if (association.isBiDirectReferenceSupported()) {
				association.setBiDirectReference(form.isBidirectionalSuspect());
			}
		}

		// suspicion may be removed
		if (! form.isPropagatingSuspects()) {
			association.setSuspected(false);
			association.setBiDirectReference(false);
		}
	}

	/**
	 * Preprocesses form input to see if we have to reverse the association,
	 * which is indicated by the "inverse-" prefix of the association type.
	 * @param form - form to process
	 * @return <code>TRUE</code> if reverse direction is needed, <code>FALSE</code> otherwise
	 */
	private boolean preprocessForm(AddAssociationForm form) {
		// "inverse-7" turns into "7" and returns true. "7" is left as is and returns false, and so
		// is a null type.
		final boolean isReverseDirection = StringUtils.startsWith(form.getAssocType(), INVERSE_PREFIX);
		if (isReverseDirection) {
			form.setAssocType(StringUtils.removeStart(form.getAssocType(), INVERSE_PREFIX));
		}
		return isReverseDirection;
	}

    public void setAssociationDao(AssociationDao associationDao) {
        this.associationDao = associationDao;
    }

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

    public void setAssociationManager(AssociationManager associationManager) {
		this.associationManager = associationManager;
	}

	/**
	 * Its handleRequest is called in execute for every request that passes the robot and user
	 * checks.
	 */
	public void setSearchController(SearchController searchController) {
		this.searchController = searchController;
	}

    @Autowired
	public void setTrackerItemRelationsRenderer(TrackerItemRelationsRenderer trackerItemRelationsRenderer) {
		this.trackerItemRelationsRenderer = trackerItemRelationsRenderer;
	}

    @Autowired
	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

    @Autowired
    public void setProjectManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Autowired
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

    @Autowired
    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
    	this.trackerItemDao = trackerItemDao;
    }

}
