package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.util.SyncStatistics;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.codebeamer.utils.MultiValue;
import com.oblavel.doorsbridge.DoorsBridge;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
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
import org.springframework.web.client.RestClientException;

@Controller
@Lazy(false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge> {

	public static final Logger logger = Logger.getLogger(DoorsImportController.class);

	/**
	 * The type id is the hash of the string "DOORS", which is stable across JVMs because
	 * String.hashCode is fully specified.
	 */
	public static final Integer DOORS_MODULE_TYPE_ID = "DOORS".hashCode();

	public static final Integer DOORS_MODULE_FLD_ID = 0;

	public static class TrackerImportInfo {

		private TrackerDto tracker;

		private ImportInfo lastImport;

		public TrackerImportInfo(TrackerDto tracker, ImportInfo lastImport) {
			this.tracker = tracker;
			this.lastImport = lastImport;
		}

		public TrackerDto getTracker() {
			return tracker;
		}

		public ImportInfo getLastImport() {
			return lastImport;
		}

		public void setLastImport(ImportInfo lastImport) {
			this.lastImport = lastImport;
		}

	}

	public interface DoorsBridgeAction<T> extends RemoteSynchronizationController.RemoteAction<DoorsBridge, T> {
	}

	public class BulkBaselinesLoader implements DoorsBridgeAction<Map<String, JsonNode>> {

		private Map<String, ?> modules;

		private Map<String, TrackerImportInfo> moduleImport;

		private FancyDateFormat dateFormat;

		public BulkBaselinesLoader(Map<String, ?> modules, Map<String, TrackerImportInfo> moduleImport, FancyDateFormat dateFormat) {
			this.modules = modules;
			this.moduleImport = moduleImport;
			this.dateFormat = dateFormat;
		}

		@Override
		public Map<String, JsonNode> call(DoorsBridge bridge) throws Exception {
			Map<String, JsonNode> result = Collections.emptyMap();
			// A null or empty module map skips the pool entirely and yields an immutable empty
			// map, so callers must not write into the result in that case.
			if (modules != null && modules.size() > 0) {
				// At most eight threads are used; for example 3 modules get a pool of 3, while 20
				// modules share 8.
				ExecutorService executor = Executors.newFixedThreadPool(Math.min(8, modules.size()));
				try {
					Map<String, BaselinesLoader> loaders = new HashMap<String, BaselinesLoader>(modules.size());
					Map<String, Future<JsonNode>> threads = new LinkedHashMap<String, Future<JsonNode>>(modules.size());
					for (Map.Entry<String, ?> module : modules.entrySet()) {
						TrackerImportInfo target = (moduleImport != null ? moduleImport.get(module.getKey()) : null);
						// Modules flagged "deleted" in the request are skipped and get no entry in
						// the result.
						if (module.getValue() instanceof ObjectNode && AbstractJsonController.getBoolean((ObjectNode) module.getValue(), "deleted")) {
							continue;
						}
						BaselinesLoader loader = new BaselinesLoader(bridge, module.getKey(), (target != null ? target.getLastImport() : null), dateFormat);
						if (loader != null) {
							loaders.put(module.getKey(), loader);
							threads.put(module.getKey(), executor.submit(loader));
						}
					}
					if (threads.size() > 0) {
						result = new HashMap<String, JsonNode>(threads.size());
						// Collect the results, resubmitting failed loaders for up to two more rounds
						for (int i = 0; i < 3; i++) {
							Map<String, Future<JsonNode>> jobs = null;
							logger.debug("Collecting retrieved baseline information (" + (i + 1) + ". iteration)");
							for (Map.Entry<String, Future<JsonNode>> thread : threads.entrySet()) {
								String moduleId = thread.getKey();
								try {
									JsonNode module = thread.getValue().get();
									result.put(moduleId, module);
								} catch (Throwable e) {
									Throwable ex = e;
									if (ex instanceof ExecutionException) {
										ex = ex.getCause();
									}
									logger.warn("Loading baselines of module \"" + moduleId + "\" failed", ex);
									// Failures whose message mentions "deleted" are not retried,
									// and the final round (i == 2) never resubmits, so each module
									// is attempted at most three times; a module that still fails
									// is simply absent from the result.
									if (i < 2 && !StringUtils.contains(ex.getMessage(), "deleted")) {
										BaselinesLoader loader = loaders.get(moduleId);
										if (loader != null) {
											if (jobs == null) {
												jobs = new LinkedHashMap<String, Future<JsonNode>>(threads.size());
											}
											jobs.put(moduleId, executor.submit(loader));
										}
									}
								}
							}
							// Only the resubmitted futures are collected in the next round;
							// modules that already succeeded keep their entry in result from an
							// earlier round.
							if (jobs != null && jobs.size() > 0) {
								threads = jobs;
							} else {
								break;
							}
						}
					}
				} finally {
					// shutdown() lets queued retries finish but accepts no new work; every future
					// is awaited above before this point.
					executor.shutdown();
				}
			}
			return result;
		}

	}

	public static class ImportException extends Exception {

		private List<MultiValue<ImportInfo, SyncStatistics>> successful;

		private ImportInfo failed;

		public ImportException(ImportInfo failed, Throwable cause, List<MultiValue<ImportInfo, SyncStatistics>> successful, String message) {
			super(message, cause);
			this.successful = successful;
			this.failed = failed;
		}

		public List<MultiValue<ImportInfo, SyncStatistics>> getSuccessful() {
			return successful;
		}

		public ImportInfo getFailed() {
			return failed;
		}

	}

	public class TargetTrackerBuilder implements Callable<TrackerDto> {

		private HttpServletRequest request;

		private String moduleId;

		private TrackerDto tracker;

		private JsonNode mapping;

		public TargetTrackerBuilder(HttpServletRequest request, String moduleId, TrackerDto tracker, JsonNode mapping) {
			this.request = request;
			this.moduleId = moduleId;
			this.tracker = tracker;
			this.mapping = mapping;
		}

		@Override
		public TrackerDto call() throws Exception {
			return trackerManager.doInTransaction(new TransactionCallback<TrackerDto>() {

				@Override
				public TrackerDto doInTransaction(TransactionStatus transaction) throws Exception {
					UserDto user = ControllerUtils.getCurrentUser(request);
					ReferenceDto<?> module = getModuleReference(moduleId);
					// If a tracker is already linked to this module, it is returned and nothing is
					// created, which keeps repeated imports of the same module from producing
					// duplicates.
					TrackerDto target = getRemoteTracker(module, DOORS_MODULE_FLD_ID);
					if (target != null) {
						return target;
					}
					trackerManager.create(request, transaction, user, tracker, null, false);
					// The reference name is set only after creation, so it does not take part in
					// the lookup above.
					module.setName(moduleId);
					setRemoteSettings(request, user, transaction, tracker, new VersionReferenceDto(module, DOORS_MODULE_FLD_ID), null, "DOORS Sync", getMapping());
					return tracker;
				}

			});
		}

		protected boolean isForModule(JsonNode node) {
			if (node instanceof ObjectNode) {
				// remove() strips the "modules" filter from the copied mapping as it is checked,
				// so the stored mapping holds no module lists; entries without a usable list apply
				// to every module.
				JsonNode modules = ((ObjectNode) node).remove("modules");
				if (modules == null || !modules.isArray()) {
					return true;
				}
				for (JsonNode module : modules) {
					if (StringUtils.equals(AbstractJsonController.getString(module, "id"), moduleId)) {
						return true;
					}
				}
			}
			return false;
		}

		protected void checkOptions(JsonNode options) {
			if (options != null && options.isArray() && options.size() > 0) {
				for (Iterator<JsonNode> it = options.elements(); it.hasNext();) {
					if (!isForModule(it.next())) {
						it.remove();
					}
				}
			}
		}

		protected boolean isModuleAttrib(JsonNode attrib) {
			if (isForModule(attrib)) {
				checkOptions(attrib.get("options"));
				return true;
			}
			return false;
		}

		protected void checkAttribs(JsonNode attribs) {
			if (attribs != null && attribs.isArray() && attribs.size() > 0) {
				for (Iterator<JsonNode> it = attribs.elements(); it.hasNext();) {
					if (!isModuleAttrib(it.next())) {
						it.remove();
					}
				}
			}
		}

		protected boolean isModuleLink(JsonNode link) {
			if (isForModule(link)) {
				checkAttribs(link.get("attributes"));
				return true;
			}
			return false;
		}

		protected void checkLinks(JsonNode links) {
			if (links != null && links.isArray() && links.size() > 0) {
				for (Iterator<JsonNode> it = links.elements(); it.hasNext();) {
					if (!isModuleLink(it.next())) {
						it.remove();
					}
				}
			}
		}

		public ObjectNode getMapping() {
			ObjectNode result = null;
			if (mapping != null && mapping.isObject()) {
				// A deep copy is edited so the shared mapping passed in stays untouched for other
				// modules.
				result = (ObjectNode) mapping.deepCopy();
				result.remove("project");
				result.remove("folder");
				result.remove("modules");
				result.remove("template");
				// Fields, their options, links and link attributes are pruned to the entries meant
				// for this module.
				checkAttribs(result.get("fields"));
				checkLinks(result.get("links"));
			}
			return result;
		}

	}

	public class BaselinesLoader implements Callable<JsonNode>, DoorsBridgeAction<JsonNode> {

		private DoorsBridge remote;

		private String module;

		private ImportInfo lastImport;

		private FancyDateFormat dateFormat;

		public BaselinesLoader(DoorsBridge bridge, String module, ImportInfo lastImport, FancyDateFormat dateFormat) {
			this.remote = bridge;
			this.module = module;
			this.lastImport = lastImport;
			this.dateFormat = dateFormat;
		}

		@Override
		public JsonNode call() throws Exception {
			try {
				return call(remote);
			} catch (RestClientException ex) {
				// Connection errors are passed to the controller handler before rethrowing, so the
				// bulk loader still sees the failure and can retry.
				DoorsImportController.this.handle(null, null, ex);
				throw ex;
			}
		}

		@Override
		public JsonNode call(DoorsBridge bridge) throws Exception {
			logger.debug("Loading baselines of " + module);
			JsonNode result = bridge.getBaselines(module);
			if (result instanceof ObjectNode) {
				ObjectNode moduleNode = (ObjectNode) result;
				String lastBaseline = getLastBaseline();
				Date newerThan = getNewerThan();
				if (dateFormat != null) {
					moduleNode.set("lastModifiedAt", TextNode.valueOf(dateFormat.format(bridge.getDate(moduleNode, "Last Modified On"))));
				}
				JsonNode baselines = moduleNode.get("baselines");
				if (baselines != null && baselines.isArray() && baselines.size() > 0) {
					for (Iterator<JsonNode> it = baselines.elements(); it.hasNext();) {
						JsonNode baseline = it.next();
						if (baseline instanceof ObjectNode) {
							Date createdAt = bridge.getDate(baseline, "Created On");
							if (StringUtils.equals(AbstractJsonController.getString(baseline, "id"), lastBaseline)) {
								newerThan = createdAt;
							}
							// Baselines created at or before the cut-off are dropped from the
							// array; the cut-off moves to the creation date of the last imported
							// baseline once it is reached, so only later baselines remain.
							if (newerThan != null && !createdAt.after(newerThan)) {
								it.remove();
								continue;
							}
							ObjectNode baselineNode = (ObjectNode) baseline;
							// The textual "Created On" value is replaced by epoch milliseconds so
							// the client receives a numeric timestamp.
							baselineNode.set("Created On", LongNode.valueOf(createdAt.getTime()));
							if (dateFormat != null) {
								baselineNode.set("createdAt", TextNode.valueOf(dateFormat.format(createdAt)));
							}
						}
					}
				}
				if (newerThan != null) {
					moduleNode.set("newerThan", LongNode.valueOf(newerThan.getTime()));
					// lastBaseline is non-null only when lastImport is non-null, so this
					// dereference cannot fail; the baseline date is filled in once and never
					// overwritten.
					if (lastBaseline != null && lastImport.getBaselineDate() == null) {
						lastImport.setBaselineDate(newerThan);
					}
				}
			}
			return result;
		}

		public String getLastBaseline() {
			return (lastImport != null ? lastImport.getBaselineId() : null);
		}

		public Date getNewerThan() {
			return (lastImport != null ? lastImport.getNewerThan() : null);
		}

	}

	public class ModuleBaselinesImporter implements Callable<List<MultiValue<ImportInfo, SyncStatistics>>> {

		private HttpServletRequest request;

		private Integer trackerId;

		private List<MultiValue<String, Date>> baselines;

		private Date newerThan;

		private boolean mirroring;

		public ModuleBaselinesImporter(HttpServletRequest request, Integer trackerId, List<MultiValue<String, Date>> baselines, Date newerThan, boolean mirroring) {
			this.request = request;
			this.trackerId = trackerId;
			this.newerThan = newerThan;
			this.baselines = baselines;
			this.mirroring = mirroring;
		}

		@Override
		public List<MultiValue<ImportInfo, SyncStatistics>> call() throws Exception {
			List<MultiValue<ImportInfo, SyncStatistics>> result = Collections.emptyList();
			if (trackerId != null && baselines != null && baselines.size() > 0) {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("direction", 1);
				params.put("mirroring", mirroring);
				result = new ArrayList<MultiValue<ImportInfo, SyncStatistics>>(baselines.size());
				for (MultiValue<String, Date> baseline : baselines) {
					if (baseline != null && baseline.getLeft() != null && baseline.getRight() != null) {
						// Baselines lacking an id or a date are skipped silently.
						ImportInfo importInfo = new ImportInfo(new Date(), baseline);
						params.put("baseline", baseline.getLeft());
						// The map is reused across iterations, so both "baseline" and "newerThan"
						// are overwritten for every import.
						params.put("newerThan", newerThan);
						try {
							result.add(new MultiValue<ImportInfo, SyncStatistics>(importInfo, newDoorsImport(request, trackerId, params)));
						} catch (Throwable ex) {
							// The exception carries the baselines imported so far and the one that
							// failed, so the caller can record partial progress; later baselines
							// are not attempted.
							throw new ImportException(importInfo, ex, result, "Importing baseline \"" + baseline.getLeft() + "\" into tracker #" + trackerId + " failed");
						}
						// Each baseline is imported relative to the previous one; for example
						// baselines B1 and B2 use newerThan, then B1's date, so the list must be
						// in ascending date order.
						newerThan = baseline.getRight();
					}
				}
			}
			return result;
		}

		public Date getNewerThan() {
			return newerThan;
		}

	}

	public static boolean isApplicable(TrackerDto tracker) {
		return tracker != null && isApplicable(tracker.getType());
	}

	/**
	 * Parses a DOORS module id, given as a hexadecimal string.
	 */
	public static Integer getModuleId(String moduleId) {
		Integer result = null;
		if (StringUtils.isNotBlank(moduleId)) {
			try {
				result = Integer.parseInt(moduleId, 16);
			} catch (Throwable ex) {
				logger.error("Could not parse '" + moduleId + "' as a hexadecimal number", ex);
			}
		}
		return result;
	}

	public static ReferenceDto<ReferableDto> getModuleReference(String moduleId) {
		return new ReferenceDto<ReferableDto>(DOORS_MODULE_TYPE_ID, getModuleId(moduleId));
	}

	public static VersionReferenceDto<TrackerItemDto> getObjectReference(String moduleId, Integer objectId) {
		return new VersionReferenceDto<TrackerItemDto>(DOORS_MODULE_TYPE_ID, getModuleId(moduleId), objectId);
	}

	public DoorsImportController() {
		super(UserSetting.DOORS_BRIDGE_LOGIN, DoorsImportConfiguration.config);
	}

	@Autowired
	@Override
	public void setScheduledJobManager(ScheduledJobManager scheduledJobManager) {
		super.setScheduledJobManager(scheduledJobManager);
		if (scheduledJobManager != null) {
			// The handler is registered under "DOORS Sync", the same name used when storing remote
			// settings for new trackers.
			scheduledJobManager.registerHandler(this, "DOORS Sync");
		}
	}

	@Override
	public Integer getRemoteTypeId() {
		return DOORS_MODULE_TYPE_ID;
	}

	@Override
	public String getRemoteName() {
		return "IBM Rational DOORS ©";
	}

	@Override
	public String getIconUrl() {
		return "/images/doors/doors16.png";
	}

	@Override
	public RemoteSynchronizationController.RemoteDataSource getRemoteSource(HttpServletRequest request, AssociationDto<?, ?> association, boolean validate) {
		if (association != null) {
			ReferenceDto<?> from = association.getFrom();
			if (from != null && DOORS_MODULE_TYPE_ID.equals(from.getTypeId())) {
				if (DOORS_MODULE_FLD_ID.equals(association.getFieldId())) {
					String ico = getIconUrl();
					String key = "doors.bridge.module.label";
					String txt = "Module";
					// Module ids are shown as eight-digit lowercase hex, the inverse of
					// getModuleId; for example 42 becomes "0000002a".
					String mod = ((from.getId() != null) ? String.format("%1$08x", from.getId()) : "null");
					String lnk = "importFromDOORS({0});";
					String svr = null;
					Throwable err = null;
					ReferenceDto<?> to = association.getTo();
					// An association targeting a project refers to a DOORS folder or project
					// instead of a module, so the label and client action change.
					if (to != null && EntityCache.PROJECT_TYPE.equals(to.getTypeId())) {
						key = "doors.bridge.folder.label";
						txt = "Project/Folder";
						lnk = "importDoorsBaselineSets({0});";
					}
					if (validate) {
						try {
							final Map<String, Object> settings = getRemoteSettings(association.getAttributes());
							RemoteConnection connection = RemoteConnection.valueOf(settings);
							if (connection != null) {
								svr = connection.getServer();
							}
							JsonNode node = doInDoors(request, connection, new DoorsBridgeAction<JsonNode>() {

								@Override
								public JsonNode call(DoorsBridge bridge) throws Exception {
									return bridge.getNode((String) settings.get("module"), false, false);
								}

							});
							// A missing node or one without "path" is reported as not found; any
							// error, including this one, is kept in err and attached to the
							// returned data source rather than thrown.
							if (node != null && node.isObject() && node.has("path")) {
								mod = node.get("path").asText();
								// Any other type keeps the defaults chosen above.
								switch (getInt(node, "type")) {
								case 1:
									ico = "/images/doors/folder.png";
									key = "doors.bridge.folder.type";
									txt = "Folder";
									break;
								case 2:
									ico = "/images/doors/project.png";
									key = "doors.bridge.project.label";
									txt = "Project";
									break;
								case 3:
									ico = "/images/doors/module.png";
									key = "doors.bridge.module.label";
									txt = "Module";
									break;
								}
							} else {
								throw new ResourceNotFoundException("DOORS " + trackerManager.getText(request, key, txt) + " " + mod + " @ " + svr);
							}
						} catch (Throwable ex) {
							err = ex;
						}
						if (err != null) {
							logger.warn("Could not validate DOORS " + txt + " " + mod + " associated with " + to, err);
						}
					}
					return new RemoteSynchronizationController.RemoteDataSource("DOORS " + trackerManager.getText(request, key, txt), request.getContextPath() + ico, svr, mod, (to != null && to.getId() != null ? MessageFormat.format(lnk, to.getId().toString()) : null), err);
				}
			}
		}
		return null;
	}

}
