package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.SyncStatistics;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.doorsbridge.DoorsBridge;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@Lazy(false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge> {
	
	public static final Logger logger = Logger.getLogger(DoorsImportController.class);

	/**
	 * This is the type id under which DOORS import runs are stored and looked up. Changing it
	 * would orphan the history of earlier imports.
	 */
	public static final Integer DOORS_MODULE_TYPE_ID = "DOORS".hashCode();
	public static final Integer DOORS_MODULE_FLD_ID = 0;
	
	@Autowired
	private ProjectController projectController;
	
	/**
	 * Imports a set of DOORS baselines into the project.
	 */
	@RequestMapping(value = "/ajax/doors/importBaselineSet.spr", method = RequestMethod.POST)
	@ResponseView
	public List<ArtifactDto> importBaselineSets(HttpServletRequest request, @RequestParam("proj_id") Integer projectId, @RequestBody JsonNode baselineSet) throws Exception {	
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectManager.findById(user, projectId);
		return importBaselineSets(request, project, baselineSet);
	}
	
	/** A RESTful version of {@link #importBaselineSets(HttpServletRequest, Integer, JsonNode)} */
	@RequestMapping(value = "/project/{projIdOrName}/doors/baselineSets", method = RequestMethod.POST)
	@ResponseView
	public List<ArtifactDto> importBaselineSets(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @RequestBody JsonNode baselineSet) throws Exception {
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		return importBaselineSets(request, project, baselineSet);
	}

	@Override
	@RequestMapping(value = "/ajax/doors/trackerTemplate.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getNewTrackerInfo(HttpServletRequest request, @RequestParam("proj_id") Integer projectId) throws AccessRightsException {
		return super.getNewTrackerInfo(request, projectId);
	}

	@RequestMapping(value = "/ajax/doors/trackerTemplate.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> getTemplateConfig(HttpServletRequest request, @RequestParam("proj_id") Integer projectId, 
			@RequestBody JsonNode template) throws Exception {
		Map<String, Object> result = super.getTemplateConfig(request, projectId, template, PossibleDoorsTargetFields, 
				DoorsImportConfiguration.DesignatedCustomFields, DoorsImportConfiguration.DedicatedTargetFields);
		// When the template yields no field mapping, the response still offers a single
		// "attachments" entry mapped to the attachments label field.
		if (result.get("fields") == null) {
			Map<String, Object> attachments = new LinkedHashMap<String, Object>(4);
			attachments.put("name", "attachments");
			attachments.put("target", TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID);
			result.put("fields", Collections.singletonList(attachments));
		}
		return result;
	}
	
	@RequestMapping(value = "/project/{projIdOrName}/doors/trackerTemplate", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getNewTrackerInfo(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		return getNewTrackerInfo(request, project.getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/doors/trackerTemplate", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> getTemplateConfig(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@RequestBody JsonNode template) throws Exception {
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		return getTemplateConfig(request, project.getId(), template);
	}
	
	@RequestMapping(value = "/ajax/doors/createTrackers.spr", method = RequestMethod.POST)
	@ResponseView(value = "TrackerInfoMap")
	public Map<String, Object> createModuleTargetTrackers(HttpServletRequest request, @RequestParam("proj_id") Integer projectId, 
			@RequestBody JsonNode params) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectManager.findById(user, projectId);

		// The result stays an empty map when the body is not an object, has no non-empty "modules"
		// array, or no module carries an id.
		Map<String, Object> result = Collections.emptyMap();
		
		// The permission check runs before any tracker is built. A user without tracker_admin gets
		// an AccessRightsException even for an empty module list.
		if (!projectManager.hasUserPermission(user, project, ProjectPermission.tracker_admin)) {
			throw new AccessRightsException(projectManager.getText(request, "tracker.admin.permission.denied", "The user {0} is not authorized to administer trackers in the project.",
                    user != null ? user.getName() : "--"));
		}

		if (params != null && params.isObject()) {
			final JsonNode modules = params.get("modules");
			if (modules != null && modules.isArray() && modules.size() > 0) {
				final TrackerDto template = getNewTrackerTemplate(request, user, project, params.get("template"));
				
				// A LinkedHashMap keeps the result entries in the order the modules were
				// requested.
				final Map<String, TargetTrackerBuilder> builders = new LinkedHashMap<String, TargetTrackerBuilder>(modules.size());
				for (Iterator<JsonNode> it = modules.iterator(); it.hasNext();) {
					final JsonNode module = it.next();
					final String moduleId = getString(module, "id");
					// Modules without an "id" are skipped. A repeated id replaces the earlier
					// builder, so only the last module with that id is created.
					if (moduleId != null) {
						// Each module gets its own clone of the template, so the builders never
						// share a mutable tracker. The key prefix falls back to "REQ" when the
						// module gives none or a blank one.
						final TrackerDto tracker = (TrackerDto) template.clone();
						tracker.setName(getString(module, "name"));
						tracker.setDescription(getString(module, "description"));
						tracker.setDescriptionFormat(""); // plain text description
						tracker.setKeyName((String) StringUtils.defaultIfBlank(getString(module, "prefix"), "REQ"));
						builders.put(moduleId, new TargetTrackerBuilder(request, moduleId, tracker, params));
					}
				}
				
				if (builders.size() > 0) {
					result = new LinkedHashMap<String, Object>(builders.size());
					// One or two modules are built on the request thread. Starting a pool for them
					// is not worth it, and they get no deadlock retry.
					if (builders.size() > 2) {
						// The pool size is half the module count, clamped to the range 2..8. For
						// example, 3 modules give 2 threads, 10 give 5, and 40 give 8.
						final int numThreads = Math.min(Math.max(builders.size() / 2, 2), 8);  
						final ExecutorService executor = Executors.newFixedThreadPool(numThreads);
						try {
							Map<String, Future<TrackerDto>> threads = new LinkedHashMap<String, Future<TrackerDto>>(builders.size());
							for (Entry<String, TargetTrackerBuilder> module : builders.entrySet()) {
								threads.put(module.getKey(), executor.submit(module.getValue()));
							}
							
							// Collect the results, resubmitting builders that failed on a deadlock
							for (int iteration = 0; iteration < 3; iteration++) {
								Map<String, Future<TrackerDto>> nextIteration = null;
								logger.debug("Collecting built module trackers (" + (iteration + 1) + ". iteration)");
								for (Iterator<Entry<String, Future<TrackerDto>>> it = threads.entrySet().iterator(); it.hasNext();) {
									final Entry<String, Future<TrackerDto>> thread = it.next();
									final String moduleId = thread.getKey();
									try {
										final TrackerDto tracker = thread.getValue().get();
										result.put(moduleId, tracker);
									} catch (Throwable e) {
										Throwable ex = e;
										if (ex instanceof ExecutionException) {
											ex = ((ExecutionException) ex).getCause();
										}
										// Only database deadlocks are retried. Any other cause, or
										// a deadlock on the last pass, is logged and left as the
										// module's result.
										if (iteration < 2 && TransactionSupport.deadlockOccured(ex)) {
											logger.info("Deadlock while creating target tracker for module \"" + moduleId + "\"");
											TargetTrackerBuilder builder = builders.get(moduleId);
											if (builder != null) {
												// The first retry in a pass waits 100 ms and each
												// later one 50 ms. This staggers resubmissions so
												// the competing transactions are less likely to
												// collide again.
												if (nextIteration == null) {
													Thread.sleep(100);
													nextIteration = new LinkedHashMap<String, Future<TrackerDto>>(threads.size());
												} else {
													Thread.sleep(50);
												}
												nextIteration.put(moduleId, executor.submit(builder));
											}
										} else {
											logger.warn("Creating target tracker for module \"" + moduleId + "\" failed", ex);
										}
										// The exception is stored even when a retry was scheduled.
										// A successful retry in the next pass overwrites this
										// entry with the tracker, so callers only ever see the
										// final outcome per module.
										result.put(moduleId, ex);
									}
								}
								// The loop stops as soon as a pass schedules no retries. Otherwise
								// only the retried futures are collected next.
								if (nextIteration == null || nextIteration.size() <= 0) {
									break;
								}
								threads = nextIteration;
							}
						} finally {
							// The pool is shut down even when collection throws. Futures already
							// submitted still run to completion.
							executor.shutdown();
						}
					} else {
						for (Iterator<Entry<String, TargetTrackerBuilder>> it = builders.entrySet().iterator(); it.hasNext();) {
							final Entry<String, TargetTrackerBuilder> module = it.next();
							final String moduleId = module.getKey();
							try {
								final TrackerDto tracker = module.getValue().call();
								result.put(moduleId, tracker);
							} catch (Throwable ex) {
								logger.warn("Creating target tracker for module \"" + moduleId + "\" failed", ex);
								result.put(moduleId, ex);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	@RequestMapping(value = "/project/{projIdOrName}/doors/modules", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> createModuleTargetTrackers(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, 
			@RequestBody JsonNode params) throws Exception {
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		return createModuleTargetTrackers(request, project.getId(), params);
	}
	
	/**
	 * Returns information about the last "Import from DOORS".
	 * 	 
	 * @param request the actual HttpServletRequest
	 * @param trackerId the id of the Tracker which configured for DOORS Import
	 * @return the information about the last version / last import / etc...
	 */
	@RequestMapping(value = "/ajax/doors/import.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getDoorsImport(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId) throws Exception {
		return getSynchronization(request, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, "DOORS Sync", trackerId);
	}

	@Override
	protected Date addRemoteInformation(HttpServletRequest request, UserDto user, boolean isAdmin, Map<String, Object> importInfo,
			Map<String, Object> lastImport, Date lastImportAt, RemoteConnection connection, VersionReferenceDto<?> module) throws Exception {
		Date result = lastImportAt;
		if (module != null && module.getName() != null) {
			// The previous import is passed to the loader only when there was one. Its "baseline"
			// entry lets the loader mark which baselines are already imported.
			final ImportInfo prev = lastImportAt != null ? new ImportInfo(lastImportAt, lastImport.get("baseline")) : null;
			final BaselinesLoader loader = new BaselinesLoader(null, module.getName(), prev, 
					FancyDateFormat.getInstance(user, request.getLocale(), trackerManager.getMessageSource()));
			try {
				importInfo.put("module", doInDoors(request, connection, loader));
			} catch (Throwable ex) {
				logger.warn("Could not load baselines of DOORS module \"" + module.getName() + "\" from " + StringUtils.defaultIfEmpty(connection.getServer(), "local DOORS"), ex);
				if (isAdmin) {
					importInfo.put("error", ex);
				} else {
					throw ex;
				}
			}
			// The last baseline is copied into lastImport and the loader's newerThan becomes the
			// returned date, even after a load error.
			if (loader.getLastBaseline() != null) {
				lastImport.put("baseline", loader.getLastBaseline());
			}
			result = loader.getNewerThan();
		}
		
		return result;
	}

	@Override
	protected DoorsImportConfiguration getTrackerConfiguration(TrackerDto tracker, JsonNode settings, TrackerItemFieldHandler resolver) {
		return new DoorsImportConfiguration(tracker, settings, resolver);
	}

	@RequestMapping(value = "/ajax/doors/import.spr", method = RequestMethod.POST)
	@ResponseView
	public SyncStatistics newDoorsImport(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, @RequestBody Map<String, Object> params) throws Exception {
		// The license is checked before any synchronization work starts. Both the AJAX and the
		// REST POST endpoints go through this method.
		checkDoorsLicense(request);
		return newSynchronization(request, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, "DOORS Sync", trackerId, params, "doors.bridge.settings.none");
	}

	protected void checkDoorsLicense(HttpServletRequest request) {
		if (!licenseCode.isEnabled("doorsBridge")) {
			throw new IllegalArgumentException(trackerManager.getText(request, "remote.missing.license", null));
		}
	}

	/**
	 * A RESTful version of {@link #getDoorsImport(HttpServletRequest, Integer)}
	 */
	@RequestMapping(value = "/tracker/{trackerId}/doors/import", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getTrackerImport(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) throws Exception {
		return getDoorsImport(request, trackerId);
	}

	/**
	 * A RESTful version of {@link #newDoorsImport(HttpServletRequest, Integer, Map)}
	 */
	@RequestMapping(value = "/tracker/{trackerId}/doors/import", method = RequestMethod.POST)
	@ResponseView
	public SyncStatistics newTrackerImport(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId, @RequestBody Map<String, Object> params) throws Exception {
		return newDoorsImport(request, trackerId, params);
	}
	
	/**
	 * An AJAX endpoint to get the history of DOORS Imports for the tracker.
	 * 
	 * @param trackerId the tracker id
	 * @return the history information
	 */
	@RequestMapping(value = "/ajax/doors/import/history.spr", method = RequestMethod.GET)
	@ResponseView
	public PaginatedDtoList<Map<String, Object>> getDoorsImportHistory(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId) throws Exception {
		return getSynchronizationHistory(request, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, trackerId);
	}

	/**
	 * A RESTful version of {@link #getDoorsImportHistory(HttpServletRequest, Integer)}
	 */
	@RequestMapping(value = "/tracker/{trackerId}/doors/history", method = RequestMethod.GET)
	@ResponseView
	public PaginatedDtoList<Map<String, Object>> getTrackerImportHistory(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) throws Exception {
		return getDoorsImportHistory(request, trackerId);
	}
	
	@Override
	protected Date getNewerThan(HttpServletRequest request, Map<String, Object> lastSync, Map<String, Object> params) throws Exception {
		Date newerThan = null;
		final ImportInfo lastImport = ImportInfo.of(lastSync);
		if (lastImport != null) {
			// With a recorded baseline, importing the same baseline id again is refused. The new
			// import must start from that baseline's creation date.
			if (lastImport.getBaselineId() != null) {
				// A missing or blank "baseline" parameter becomes null, so it never matches a
				// recorded id.
				final String newBaselineId = StringUtils.trimToNull(AttributedDto.toString(params.get("baseline")));
				if (StringUtils.equals(newBaselineId, lastImport.getBaselineId())) {
					throw new IllegalArgumentException(trackerManager.getText(request, "doors.bridge.baseline.alreadyImported", 
							"The requested baseline \"{0}\" was already imported!", 
							newBaselineId));
				}
				
				newerThan = lastImport.getBaselineDate();
				// Older records may lack the baseline date. In that case the caller must supply
				// "newerThan", and it must be strictly before the last import date.
				if (newerThan == null) {
					if (params == null || (newerThan = AttributedDto.toDate(params.get("newerThan"))) == null) {
						throw new IllegalArgumentException(trackerManager.getText(request, "doors.bridge.tracker.import.newerThan.missing",
								"The \"newerThan\" date of the new import must be the creation date of the last imported DOORS baseline"));
					}
					if (!newerThan.before(lastImport.getDate())) {
						throw new IllegalArgumentException(trackerManager.getText(request, "doors.bridge.tracker.import.newerThan.invalid", 
								"The \"newerThan\" date of the new import must be before the date of the last import"));
					}
				}
			} else {
				// Without a recorded baseline, the incremental reference is simply the date of the
				// last import.
				newerThan = lastImport.getDate();
			}
		}
		return newerThan;
	}
	
	@Override
	protected SyncStatistics doSynchronization(HttpServletRequest request, TransactionStatus transaction, UserDto user, TrackerDto tracker, 
			Date importAt, Map<String, Object> syncInfo, DoorsBridge bridge, Map<String, Object> settings, int direction, Date newerThan, 
			Map<String, Object> params) throws Exception {
		final Object module = settings.get("module");
		// The module setting must be a String. Any other value, including null, means the tracker
		// was never configured for DOORS import.
		if (module instanceof String) {
			final DoorsImportConfiguration config = new DoorsImportConfiguration(tracker, settings, direction, newerThan, params, 
					TrackerItemFieldHandler.getInstance(user), associationDao.findTypes(), ASSOC_FIELDS, 
					artifactDao.getArtifactStatusOptions(user, tracker.getProject()));
			JsonNode content = bridge.getObjects(config.getModule(), config.getBaseline(), config.getAttributesToImport(), config.getLinkTypesToImport(), null, config.getNewerThan());
			
			if (content != null && content.isObject()) {
				final JsonNode baseline = content.get("baseline");
				if (baseline != null) {
					final String id = getString(baseline, "id");
					if (id != null) {
						// With a creation date the baseline is recorded as {id, date in epoch
						// millis}. Without one, only the id string is stored. getNewerThan reads
						// either form through ImportInfo.
						Date at = bridge.getDate(baseline, "Created On");
						if (at != null) {
							final Map<String, Object> baselineInfo = new LinkedHashMap<String, Object>(4);
							baselineInfo.put("id", id);
							baselineInfo.put("date", at.getTime());
							
							// A baseline created before the incremental reference date would
							// re-import older content, so it is rejected before anything is
							// written.
							if (newerThan != null && at.before(newerThan)) {
								throw new IllegalArgumentException(trackerManager.getText(request, "doors.bridge.baseline.notImportable",
										"The requested baseline \"{0}\" of module \"{1}\" is not longer importable, because it is older than the incremental import reference date!", 
										config.getBaseline(), getString(content, "name")));
							}
							
							syncInfo.put("baseline", baselineInfo);
						} else {
							syncInfo.put("baseline", id);
						}
					}
				} else if (config.getBaseline() != null) {
					throw new IllegalArgumentException(trackerManager.getText(request, "doors.bridge.baseline.notFound", 
							"The requested baseline \"{0}\" of module \"{1}\" does not exist!",
							config.getBaseline(), getString(content, "name")));
				}
				
				final JsonNode objects = content.get("objects");
				// Content is imported when a baseline came back, even if it has no objects, or
				// when there is at least one object. Otherwise null is returned and nothing is
				// imported.
				if (baseline != null || (objects != null && objects.isArray() && objects.size() > 0)) {
					return importDoorsContent(request, transaction, user, config, importAt, bridge, content);
				}
			}
		} else {
			throw new IllegalArgumentException(trackerManager.getText(request, "doors.bridge.settings.none", "This tracker has not been configured for an Import from DOORS yet!"));
		}
		return null;
	}

}
