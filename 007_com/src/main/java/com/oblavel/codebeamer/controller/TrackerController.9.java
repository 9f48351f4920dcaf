package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.RequestViewParameterHandler;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemEscalationManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.JsonImportExport;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.table.TrackerItemEscalationDecorator;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Tracker Rest API implementation.
 */
@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

    @Autowired
    private WikiMarkupProcessor wikiMarkupProcessor;

    @Autowired
    private ProjectController projectController;

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private TrackerViewDao trackerViewDao;

    @Autowired
    private TrackerItemEscalationManager trackerItemEscalationManager;

	/** command to set to escalation rule(s) of the tracker view item(s) */
    @RequestMapping(value = "/trackers/ajax/escalationRules.spr", method = RequestMethod.POST)
    @ResponseView
	public void setTrackerEscalationRules(HttpServletRequest request,
    									  @RequestParam("tracker_id") Integer trackerId,
    									  @RequestBody JsonNode escalations) throws AccessRightsException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
    	// The tracker returned by isUserAdministrator, not the plain findById result, is the one
    	// used for the rest of this method, including the final save.
    	final TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));
    	// The license is checked before any JSON is read, so an unlicensed installation rejects
    	// the request with AccessRightsException even when the body is empty or malformed.
    	if (!trackerManager.getLicenseCode().isEnabled("escalation")) {
    		throw new AccessRightsException(trackerManager.getText(request, "errors.license.not.includes", "Your {0} license does not include {1}.", trackerManager.getLicenseCode().getType(), "tracker escalation"));
    	}

    	// With a null, non-array or empty body this list stays empty and is passed to
    	// setTrackerEscalationRules as is, so such a request saves an empty rule list for the
    	// tracker.
    	List<TrackerItemEscalationRuleDto> escalationRules = Collections.emptyList();
    	if (escalations != null && escalations.isArray() && escalations.size() > 0) {
    		final TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(trackerId);
    		final String prefix = ". " + trackerManager.getText(request, "tracker.escalation.level.label", "Level") + ": ";
    		final TrackerItemDto item = new TrackerItemDto();
    		item.setTracker(tracker);

    		// The capacity is only a sizing guess of eight rules per view. For 3 views it reserves
    		// 24 slots, and the list grows past that if needed.
    		escalationRules = new ArrayList<TrackerItemEscalationRuleDto>(escalations.size()*8);
    		for (Iterator<JsonNode> it = escalations.iterator(); it.hasNext();) {
    			 final JsonNode escalation = it.next();
    			 // Entries that are null or not JSON objects are skipped without any message.
    			 if (escalation != null && escalation.isObject()) {
    				 // The view is looked up by the "id" inside the "items" object. When no view
    				 // is found, or "rules" is missing, not an array or empty, the whole entry is
    				 // skipped without an error message.
    				 final TrackerViewDto items = trackerViewDao.findById(getInteger(escalation.get("items"), "id"));
    				 final JsonNode rules = escalation.get("rules");
    				 if (items != null && rules != null && rules.isArray() && rules.size() > 0) {
    					// Levels are numbered from 1 within each view and go up for every entry in
    					// "rules", including ones that fail validation. A level therefore always
    					// matches the rule's position in the array: the third entry is level 3
    					// even if the second was rejected.
    					int level = 1;
    			        for (Iterator<JsonNode> rit = rules.iterator(); rit.hasNext();) {
    			        	final TrackerItemEscalationRuleDto rule = decodeEscalationRule(tracker, items, level, rit.next());
    			        	// The message prefix joins the view name, the level and the localized
    			        	// label. For a view "Open bugs", rule 2 and label "Level" it reads
    			        	// "Open bugs - 2. Level: ". The total rule count for the view is
    			        	// passed along as well.
    			        	if (trackerItemEscalationManager.validate(request, layout, item, items.getName() + " - " + level + prefix, rule, rules.size())) {
    			        		escalationRules.add(rule);
    			        	}
    			        	level++;
    			        }
    				 }
    			 }
    		}
    	}
    	// Rules that fail validation are left out but do not stop the loop, so every rule gets
    	// checked. After the loop, any messages collected on the request are joined with newlines
    	// and thrown together, and nothing is saved. Only when the list is clean does the call at
    	// 119 run.
    	final GlobalMessages errors = GlobalMessages.getLocalMessages(request);
    	if (!errors.isEmpty()) {
    		throw new IllegalArgumentException(StringUtils.join(errors.getInfoMessages().getErrors(), "\n"));
    	}

    	trackerManager.setTrackerEscalationRules(user, tracker, escalationRules);
	}

    /** @return an {@link TrackerItemEscalationRuleDto} object filled by values from the specified JSON structure */
    protected TrackerItemEscalationRuleDto decodeEscalationRule(TrackerDto tracker, TrackerViewDto items, int level, JsonNode rule) {
    	// Returns null when the tracker is null or the rule is not a JSON object. Enum valueOf
    	// throws IllegalArgumentException when "anchor" names no Anchor constant, so an unknown
    	// anchor fails the whole request instead of skipping the rule.
    	TrackerItemEscalationRuleDto result = null;
    	if (tracker != null && rule != null && rule.isObject()) {
    		result = new TrackerItemEscalationRuleDto(tracker,
    				  								  items,
    				  								  level,
    				  								  getString(rule.get("offset"), null),
    				  								  getInteger(rule.get("unit"), null),
    				  								  TrackerItemEscalationRuleDto.Anchor.valueOf(getString(rule.get("anchor"), null)),
    				  								  getInteger(rule.get("field"), "id"),
    				  								  getInteger(rule.get("status"), "id"));
			// The "notify" node is turned back into a field value string first, and the listeners
			// are then decoded from that string.
			result.setListeners(TrackerItemEscalationDecorator.decodeListeners(encodeFieldValue(rule.get("notify"))));
    	}
    	return result;
	}

	@RequestMapping(value = "/tracker/type/schema", method = RequestMethod.GET)
	@ResponseView("TrackerTypeDetails")
	public Class<TrackerTypeDto> describeTrackerType(HttpServletRequest request) {
		// Only the class is returned, and the named response view renders it as the schema.
		return TrackerTypeDto.class;
	}

    @RequestMapping(value = "/tracker/types", method = RequestMethod.GET)
	@ResponseView("TrackerTypeDetails")
	public List<TrackerTypeDto> getTrackerTypes(HttpServletRequest request,
												@RequestParam(value="kind", required=false) String kind,
												@RequestParam(value="outline", required=false) Boolean outline) {
        final EnumSet<TrackerTypeDto.Kind> which = getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker);

        // subList(1, size) leaves out the first entry of TYPES. The result is a view backed by
        // TYPES and is only read here, never changed.
        final List<TrackerTypeDto> allTypes = TrackerTypeDto.TYPES.subList(1, TrackerTypeDto.TYPES.size());
        final List<TrackerTypeDto> result = new ArrayList<TrackerTypeDto>(allTypes.size());
        for (final TrackerTypeDto type: allTypes) {
			// When outline is null there is no outline filter. Otherwise only types whose outline
			// flag equals the parameter are kept.
			if (type.isA(which) && (outline == null || outline.booleanValue() == type.isOutline())) {
				result.add(type);
			}
		}

		return result;
	}

    @RequestMapping(value = "/tracker/type/{trackerTypeIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerTypeDetails")
	public TrackerTypeDto getTrackerTypeDto(HttpServletRequest request, @PathVariable("trackerTypeIdOrName") String trackerTypeIdOrName) {
		final TrackerTypeDto type = findTrackerTypeDto(request, trackerTypeIdOrName, null);
		if (type == null) {
            throw new ResourceNotFoundException("/tracker/type/" + trackerTypeIdOrName);
		}
		return type;
	}

    @RequestMapping(value = "/tracker/permissions", method = RequestMethod.GET)
    @ResponseView
	public Set<TrackerPermission> getTrackerPermissions(HttpServletRequest request) {
        return EnumSet.allOf(TrackerPermission.class);
    }

    @RequestMapping(value = "/tracker/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
    @ResponseView
	public TrackerPermission getTrackerPermission(HttpServletRequest request, @PathVariable("permissionIdOrName") String permissionIdOrName) {
		TrackerPermission permission = null;
		// A blank or whitespace-only value is trimmed to null and ends as not found.
		if ((permissionIdOrName = StringUtils.trimToNull(permissionIdOrName)) != null) {
            Integer permissionId = null;
			try {
                // A value that does not parse as an integer is not an error. The lookup then runs
                // by name alone, with a null id.
                permissionId = Integer.valueOf(permissionIdOrName);
			} catch (final Throwable ex) {
				permissionId = null;
			}
            permission = RequestViewParameterHandler.resolveEntityPermission(TrackerPermission.class, permissionId, permissionIdOrName, request.getLocale(), ControllerUtils.getMessageSource(request));
		}
		if (permission == null) {
            // The path in the exception uses the trimmed value, which is null for blank input.
            throw new ResourceNotFoundException("/tracker/permission/" + permissionIdOrName);
		}
		return permission;
	}

    @RequestMapping(value = "/tracker/schema", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public Class<TrackerDto> describeTracker(HttpServletRequest request) {
		return TrackerDto.class;
	}

    @RequestMapping(value = "/tracker", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public TrackerDto createTracker(HttpServletRequest request,
                                    @RequestView("TrackerDetails") TrackerDto tracker) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);

    	trackerManager.create(user, tracker, request);

		return tracker;
    }

    @RequestMapping(value = "/tracker/{templateId}/clone", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public TrackerDto cloneTracker(HttpServletRequest request,
    		@PathVariable("templateId") Integer templateId,
            @RequestView("TrackerDetails") TrackerDto tracker) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);

    	final TrackerDto template = getTracker(request, templateId);
    	// The template is looked up first, so an unknown templateId is reported as not found even
    	// when the request has no body.
    	if (tracker != null) {
    		tracker.setTemplateId(template.getId());
    	}

    	// The clone is created through the same call as a new tracker. It differs only in the
    	// template id copied from the looked-up template.
    	trackerManager.create(user, tracker, request);

		return tracker;
    }

    @RequestMapping(value = "/tracker", method = RequestMethod.PUT)
    @ResponseView
    public void updateTracker(HttpServletRequest request,
                              @RequestView("TrackerDetails") TrackerDto tracker) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);

    	trackerManager.update(user, tracker, request);
    }

    @RequestMapping(value = "/tracker/{trackerId}", method = RequestMethod.DELETE)
    @ResponseView
    public void deleteTracker(HttpServletRequest request,
                              @PathVariable("trackerId") Integer trackerId) throws AccessRightsException, ChangeVetoedException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
    	// The tracker is fetched first so that an unknown id is reported as not found before any
    	// removal is tried.
    	final TrackerDto tracker = getTracker(request, trackerId);

    	trackerManager.remove(user, tracker.getId(), request);
    }
	@RequestMapping(value = "/tracker/{trackerId}", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public TrackerDto getTracker(HttpServletRequest request, @PathVariable("trackerId")  Integer trackerId) {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
            // Trackers that findById returns as null are reported as not found, and nothing is
            // returned to the caller.
            throw new ResourceNotFoundException("/tracker/" + trackerId);
		}
		return tracker;
	}

	@RequestMapping(value = "/tracker/{trackerId}/permissions", method = RequestMethod.GET)
	@ResponseView("TrackerPermissions")
	public Set<Map.Entry<RoleDto, Set<TrackerPermission>>> getTrackerPermissions(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) throws AccessRightsException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker  = getTracker(request, trackerId);
		return getTrackerPermissions(user, tracker).entrySet();
	}

	@RequestMapping(value = "/tracker/{trackerId}/roles/permissions", method = RequestMethod.GET)
	@ResponseView("TrackerPermissions")
	public Set<Map.Entry<RoleDto, Set<TrackerPermission>>> getTrackerRolesPermissions(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) throws AccessRightsException {
		return getTrackerPermissions(request, trackerId);
	}

	@RequestMapping(value = "/tracker/{trackerId}/role/{roleIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getTrackerRolePermissions(HttpServletRequest request,
														 @PathVariable("trackerId") Integer trackerId,
														 @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker  = getTracker(request, trackerId);
		final RoleDto role = projectController.getRole(request, roleIdOrName);
		final Set<TrackerPermission> result = getTrackerPermissions(user, tracker).get(role);
		// A role with no entry in the permission map gets an empty set, never null.
		return  result != null ? result : Collections.<TrackerPermission>emptySet();
	}

	@RequestMapping(value = "/tracker/{trackerId}/role/{roleIdOrName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setTrackerRolePermissions(HttpServletRequest request,
                                    	  @PathVariable("trackerId") Integer trackerId,
									   	  @PathVariable("roleIdOrName") String roleIdOrName,
									   	  @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {
		setTrackerRolePermissions(request, getTracker(request, trackerId), roleIdOrName, permissions);
    }

	@RequestMapping(value = "/tracker/{trackerId}/role/{roleIdOrName}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteTrackerRolePermissions(HttpServletRequest request,
											 @PathVariable("trackerId") Integer trackerId,
											 @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		// Deleting a role's permissions is done by setting an empty permission set.
		setTrackerRolePermissions(request, trackerId, roleIdOrName, Collections.<TrackerPermission>emptySet());
	}

	@RequestMapping(value = "/role/{roleIdOrName}/tracker/{trackerId}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getRoleTrackerPermissions(HttpServletRequest request,
														 @PathVariable("roleIdOrName") String roleIdOrName,
														 @PathVariable("trackerId") Integer trackerId) throws AccessRightsException {
		// The role-first URL forms only reorder the path variables and reuse the tracker-first
		// handlers.
		return getTrackerRolePermissions(request, trackerId, roleIdOrName);
	}

	@RequestMapping(value = "/role/{roleIdOrName}/tracker/{trackerId}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setRoleTrackerPermissions(HttpServletRequest request,
									   	  @PathVariable("roleIdOrName") String roleIdOrName,
										  @PathVariable("trackerId") Integer trackerId,
									   	  @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {
		setTrackerRolePermissions(request, trackerId, roleIdOrName, permissions);
    }

	@RequestMapping(value = "/role/{roleIdOrName}/tracker/{trackerId}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteRoleTrackerPermissions(HttpServletRequest request,
											 @PathVariable("roleIdOrName") String roleIdOrName,
											 @PathVariable("trackerId") Integer trackerId) throws AccessRightsException {
		deleteTrackerRolePermissions(request, trackerId, roleIdOrName);
	}

	@RequestMapping(value = "/tracker/{trackerId}/user/{userIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getTrackerUserPermissions(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId, @PathVariable("userIdOrName") String userIdOrName) throws AccessRightsException {
		return getUserPermissionsForTracker(request, userIdOrName, getTracker(request, trackerId));
	}

	@RequestMapping(value = "/user/{userIdOrName}/tracker/{trackerId}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getUserTrackerPermissions(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("trackerId") Integer trackerId) throws AccessRightsException {
		return getTrackerUserPermissions(request, trackerId, userIdOrName);
	}

	@RequestMapping(value = "/tracker/view/schema", method = RequestMethod.GET)
	@ResponseView("TrackerViewDetails")
	public Class<TrackerViewDto> describeTrackerViews(HttpServletRequest request) {
		return TrackerViewDto.class;
	}

	@RequestMapping(value = "/tracker/{trackerId}/views", method = RequestMethod.GET)
	@ResponseView("TrackerViewOverview")
	public List<? extends NamedDto> getTrackerViews(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) {
    	return getTrackerViews(ControllerUtils.getCurrentUser(request), getTracker(request, trackerId));
	}

	@RequestMapping(value = "/tracker/{trackerId}/view/{viewIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerViewDetails")
	public TrackerViewDto getTrackerView(HttpServletRequest request,
										 @PathVariable("trackerId") Integer trackerId,
										 @PathVariable("viewIdOrName") String viewIdOrName) {
		return getTrackerView(request, getTracker(request, trackerId), viewIdOrName);
	}

	@RequestMapping(value = "/tracker/{trackerId}/view/{viewIdOrName}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeTrackerView(HttpServletRequest request,
												@PathVariable("trackerId") Integer trackerId,
												@PathVariable("viewIdOrName") String viewIdOrName) {
		return getTrackerViewLayout(request, getTracker(request, trackerId), viewIdOrName);
	}

	@RequestMapping(value = "/tracker/{trackerId}/schema", method = RequestMethod.GET)
	@ResponseView
    public TrackerLayoutDto describeTrackerLayout(HttpServletRequest request,
												  @PathVariable("trackerId") Integer trackerId) {
		return getTrackerLayout(request, getTracker(request, trackerId));
	}

	@RequestMapping(value = "/tracker/{trackerId}/field/{fieldIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutLabelDto getTrackerField(HttpServletRequest request,
												 @PathVariable("trackerId") Integer trackerId,
												 @PathVariable("fieldIdOrName") String fieldIdOrName) {
		return getTrackerField(request, getTracker(request, trackerId), fieldIdOrName);
	}

    @RequestMapping(value = "/tracker/{trackerId}/configuration", method = RequestMethod.GET)
    public void getTrackerConfiguration(HttpServletRequest request, HttpServletResponse response,
    									@PathVariable("trackerId") Integer trackerId) throws IOException, AccessRightsException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerDto tracker = getTracker(request, trackerId);
        final TrackerConfigurationDto configuration = trackerManager.getConfiguration(user, tracker.getId(), false, null);

        // Set response headers
		response.setCharacterEncoding("UTF-8");
		// The content type is set by hand because this handler writes to the response stream
		// itself instead of returning a value.
		response.setHeader("Content-type", "application/json");

		// Create output stream wrapped JSON generator.
		final JsonGenerator generator = new JsonFactory().createGenerator(response.getOutputStream())
															.setCodec(jsonMapper)
															.useDefaultPrettyPrinter()
															.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		// AUTO_CLOSE_TARGET is disabled, so closing the generator flushes it but leaves the
		// servlet output stream open for the container to close.
		try {
			final JsonImportExport exporter = new JsonImportExport(generator, "tracker", ControllerUtils.getApplicationContext(request.getServletContext()));
			// The exporter is closed inside the outer try, so it is always closed before the
			// generator, even when writing fails.
			try {
				exporter.writeTrackerConfiguration(configuration);
		    } finally {
		    	exporter.close();
		    }
	    } finally {
			generator.close();
		}
    }

    public String transformToHtml(HttpServletRequest request, TrackerDto tracker, String markup) {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
    	// Returns an empty string, never null, when the tracker is null or the markup is blank,
    	// and the wiki processor is not called in that case.
    	String html = "";
    	if (tracker != null && StringUtils.isNotBlank(markup)) {
    		html = wikiMarkupProcessor.transformToHtml(request, markup, "W", true, false, tracker.getProject(), tracker, user, request.getLocale());
    	}

    	return html;
    }

    @RequestMapping(value = "/tracker/{trackerId}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
    @ResponseBody
	public  String transformTrackerWikiToHtml(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId, @RequestBody String markup) {
    	// Unknown tracker ids fail with not found before any markup is transformed.
    	return transformToHtml(request, getTracker(request, trackerId), markup);
    }
}
