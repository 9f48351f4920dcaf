/*
 * Lists the remote synchronization connectors found in the Spring context and groups their remote
 * associations by project and tracker for the system administration pages. getControllers looks up
 * every RemoteSynchronizationController bean on each call and keys it by remote type id. The
 * endpoints build JSON-ready maps from that result and sort them by name with ByNameComparator in
 * the request's locale. getRemoteAssociations nests each association under its target project or,
 * for tracker targets, under that tracker inside its project. showRemoteSystemConnections reuses
 * getRemoteControllers to fill a JSP page.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class RemoteSynchronizationControllers extends AbstractJsonController {
	
	public static final Logger logger = Logger.getLogger(RemoteSynchronizationControllers.class);
	
	/**
	 * Set only by the constructor and queried for connector beans on every getControllers call
	 * rather than cached.
	 */
	private ApplicationContext applicationContext;
	
	/**
	 * Optional: when no UsersAndGroupsController bean exists this stays null and no administrator
	 * check is made.
	 */
	@Autowired(required = false)
	private UsersAndGroupsController userController;
	
	@Autowired
	private TrackerManager trackerManager;
	
	/**
	 * Orders the name/id maps by their "name" entry with a Collator, so the order follows the
	 * locale's alphabet rather than char codes; without a request it uses Locale.US.
	 */
	public static class ByNameComparator implements Comparator<Map<String, Object>> {
		
		private Collator collator;
		
		public ByNameComparator(HttpServletRequest request) {
			this.collator = Collator.getInstance(request != null ? request.getLocale() : Locale.US);
		}
		
		@Override
		public int compare(Map<String, Object> o1, Map<String, Object> o2) {
			return collator.compare(getName(o1), getName(o2));
		}
		
		protected String getName(Map<String, Object> map) {
			return map != null ? (String)map.get("name") : null;
		}
		
	}
	
	@Autowired
	public RemoteSynchronizationControllers(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	/**
	 * Returns an immutable empty map when there are no beans. Null beans and null remote type ids
	 * are skipped, and of two beans with the same id only the one iterated last is kept.
	 */
	public Map<Integer, RemoteSynchronizationController> getControllers() {
		Map<Integer, RemoteSynchronizationController> result = Collections.emptyMap();
		
		Map<String, RemoteSynchronizationController> beans = applicationContext.getBeansOfType(RemoteSynchronizationController.class);
		
		if (beans != null && beans.size() > 0) {
			result = new HashMap<Integer, RemoteSynchronizationController>(beans.size());
			
			for (RemoteSynchronizationController controller : beans.values()) {
				if (controller != null && controller.getRemoteTypeId() != null) {
					result.put(controller.getRemoteTypeId(), controller);
				}
			}
		}
		
		return result;
	}
	
	public UserDto checkUserIsSystemAdministrator(HttpServletRequest request) throws AccessRightsException {
		// With both a request and a user controller the check can throw AccessRightsException;
		// otherwise it returns the current user without any administrator check.
		return request != null && userController != null ? userController.checkUserIsSystemAdministrator(request) : ControllerUtils.getCurrentUser(request);
	}
	
	@RequestMapping(value = {"/remote/connectors", "/sysadmin/ajax/remoteConnectors.spr"}, method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getRemoteControllers(HttpServletRequest request) throws AccessRightsException {
		// Stays the immutable empty list when no connector exists.
		List<Map<String, Object>> result = Collections.emptyList();
		
		// Called only for its possible exception; the returned user is not needed.
		checkUserIsSystemAdministrator(request);
		
		Map<Integer, RemoteSynchronizationController> controllers = getControllers();
		
		if (controllers != null && controllers.size() > 0) {
			result = new ArrayList<Map<String, Object>>(controllers.size());
			
			Map<String, Object> info;
			
			for (RemoteSynchronizationController controller : controllers.values()) {
				// Each connector becomes an ordered map of id, name and icon, and sorting is
				// skipped when there is a single entry.
				result.add(info = new LinkedHashMap<String, Object>(4));
				
				info.put("id", controller.getRemoteTypeId());
				info.put("name", controller.getRemoteName());
				info.put("icon", controller.getIconUrl());
			}
			
			if (result.size() > 1) {
				result.sort(new ByNameComparator(request));
			}
		}
		
		return result;
	}
	
	@RequestMapping(value = {"/remote/associations", "/sysadmin/ajax/remoteAssociations.spr"}, method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getRemoteAssociations(HttpServletRequest request, 
			@RequestParam(value = "remoteTypeId", required = false) Integer... remoteTypeIds) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		// system administrators see the associations of all users
		try {
			// The user stays the current one if the check throws or no user controller exists, and
			// each connector's getRemoteAssociations then receives that user.
			if (userController != null) {
				checkUserIsSystemAdministrator(request);
				user = null;
			}
		} catch (AccessRightsException ex) {
		}
		
		List<Map<String, Object>> result = Collections.emptyList();
		Map<Integer, RemoteSynchronizationController> controllers = getControllers();
		
		if (controllers != null && controllers.size() > 0) {
			ByNameComparator sorter = new ByNameComparator(request);
			Map<Integer, Map<String, Object>> projects = new HashMap<Integer, Map<String, Object>>();
			List<AssociationDto<?, ?>> found;
			Map<String, Object> projInfo;
			Map<String, Object> trackerInfo;
			Map<Integer, Map<String, Object>> trackers;
			List<Map<String, Object>> connections;
			ProjectDto project;
			TrackerDto tracker;
			ReferenceDto<?> from;
			ReferenceDto<?> to;
			// Read once from the "validate" request parameter, where only "true" in any letter
			// case turns it on, and passed to every connector.
			boolean validate = request != null && Boolean.parseBoolean(request.getParameter("validate"));
			
			for (RemoteSynchronizationController controller : controllers.values()) {
				// A missing remoteTypeId parameter leaves remoteTypeIds null and includes every
				// connector. Given ids {2}, connectors whose type id is not 2 are skipped.
				if (remoteTypeIds != null && !ArrayUtils.contains(remoteTypeIds, controller.getRemoteTypeId())) {
					continue;
				}
				
				if ((found = controller.getRemoteAssociations(request, user, validate)) != null && found.size() > 0) {
					for (AssociationDto<?, ?> assoc : found) {
						// Associations lacking either end or its DTO are skipped, as are those
						// whose target is neither a project nor a tracker, since project stays
						// null for them.
						if ((from = assoc.getFrom()) == null || from.getDto() == null || (to = assoc.getTo()) == null || to.getDto() == null) {
							continue;
						}
						
						if (to.getDto() instanceof ProjectDto) {
							tracker = null;
							project = (ProjectDto)to.getDto();
						} else if (to.getDto() instanceof TrackerDto) {
							tracker = (TrackerDto)to.getDto();
							project = tracker.getProject();
						} else {
							tracker = null;
							project = null;
						}
						
						if (project != null) {
							// Each project is prepared once and cached by id, so associations that
							// share a project append to the same map.
							if ((projInfo = projects.get(project.getId())) == null) {
								projects.put(project.getId(), projInfo = (Map<String, Object>)ResponseViewHandler.prepare(project, "DescribeableDto", user, request, request.getLocale(), trackerManager.getMessageSource()));
								projInfo.put("icon", ColoredEntityIconProvider.getInstance().getIconUrl(project));
							}
							
							if (tracker != null) {
								if ((trackers = (Map<Integer, Map<String, Object>>)projInfo.get("trackers")) == null) {
									projInfo.put("trackers", trackers = new HashMap<Integer, Map<String, Object>>());
								}
								
								if ((trackerInfo = trackers.get(tracker.getId())) == null) {
									trackers.put(tracker.getId(), trackerInfo = (Map<String, Object>)ResponseViewHandler.prepare(tracker, "TrackerDesc", user, request, request.getLocale(), trackerManager.getMessageSource()));
									trackerInfo.put("icon", ColoredEntityIconProvider.getInstance().getIconUrl(tracker));
								}
								
								// Reassigning projInfo makes the connections list below attach to
								// the tracker's map instead of the project's.
								projInfo = trackerInfo;
							}
							
							if ((connections = (List<Map<String, Object>>)projInfo.get("connections")) == null) {
								projInfo.put("connections", connections = new ArrayList<Map<String, Object>>());
							}
							
							connections.add((Map<String, Object>)ResponseViewHandler.prepare(assoc, "RemoteAssociation", user, request, request.getLocale(), trackerManager.getMessageSource()));
						}
					}
				}
			}
			
			if (projects.size() > 0) {
				// The list holds the same map objects as projects, so replacing "trackers" below
				// edits the entries returned.
				result = new ArrayList<Map<String, Object>>(projects.values());
				
				for (Map<String, Object> projInfo2 : result) {
					// The id-keyed tracker map used while grouping becomes a name-sorted list in
					// the output.
					if ((trackers = (Map<Integer, Map<String, Object>>)projInfo2.get("trackers")) != null) {
						List<Map<String, Object>> trackerList = new ArrayList<Map<String, Object>>(trackers.values());
						
						if (trackerList.size() > 1) {
							trackerList.sort(sorter);
						}
						
						projInfo2.put("trackers", trackerList);
					}
				}
				
				if (result.size() > 1) {
					result.sort(sorter);
				}
			}
		}
		
		return result;
	}
	
	@RequestMapping(value = "/sysadmin/remoteSystemConnections.spr", method = RequestMethod.GET)
	public String showRemoteSystemConnections(HttpServletRequest request, Model model) throws AccessRightsException {
		// The administrator check runs inside getRemoteControllers, so a non-administrator gets
		// AccessRightsException before the model is filled.
		List<Map<String, Object>> controllers = getRemoteControllers(request);
		model.addAttribute("controllers", toJSONString(controllers));
		return "/sysadmin/remoteSystemConnections.jsp";
	}

	/**
	 * Supplies the static logger declared above.
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}
	
}
