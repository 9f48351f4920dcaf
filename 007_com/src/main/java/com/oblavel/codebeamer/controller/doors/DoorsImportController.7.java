package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.SyncStatistics;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.codebeamer.utils.MultiValue;
import com.oblavel.doorsbridge.DoorsBridge;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@Lazy(false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge> {

	/**
	 * Orders JSON nodes by a numeric date field. A missing node or field counts as 0, so such
	 * nodes sort first.
	 */
	public static class NodesByDateComparator implements Comparator<JsonNode> {
		private String fieldName;

		public NodesByDateComparator(String fieldName) {
			this.fieldName = fieldName;
		}

		@Override
		public int compare(JsonNode node1, JsonNode node2) {
			return Long.compare(getDate(node1), getDate(node2));
		}

		public long getDate(JsonNode node) {
			if (node != null) {
				JsonNode date = node.get(fieldName);
				if (date != null) {
					return date.asLong();
				}
			}
			return 0L;
		}
	}

	public static class TrackerImportInfo {
		private TrackerDto tracker;
		private ImportInfo lastImport;

		public TrackerImportInfo(TrackerDto tracker, ImportInfo lastImport) {
			this.tracker = tracker;
			this.lastImport = lastImport;
		}

		public TrackerDto getTracker() { return tracker; }

		public ImportInfo getLastImport() { return lastImport; }

		public void setLastImport(ImportInfo lastImport) {
			this.lastImport = lastImport;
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

		public List<MultiValue<ImportInfo, SyncStatistics>> getSuccessful() { return successful; }
		public ImportInfo getFailed() { return failed; }
	}

	/**
	 * Builds a deep copy of the module for one import step and records the chosen baseline on the
	 * target, so later steps compare against it. A null baseline marks a HEAD import. "newerThan"
	 * comes only from an existing last import.
	 */
	protected ObjectNode createModuleImport(JsonNode module, JsonNode baseline, JsonNode baselines, TrackerImportInfo target) {
		ObjectNode result = (ObjectNode) module.deepCopy();
		Date newerThan = null;
		ImportInfo lastImport = target != null ? target.getLastImport() : null;
		if (lastImport != null) {
			newerThan = lastImport.getNewerThan();
			lastImport.setBaseline(baseline);
		} else if (target != null) {
			// The first import of a tracker creates its ImportInfo here, so later baseline sets
			// see this baseline as the last one.
			target.setLastImport(new ImportInfo(null, baseline));
		}
		if (baselines != null) {
			result.set("baselines", baselines);
		} else {
			result.remove("baselines");
		}
		if (baseline == null) {
			result.set("head", BooleanNode.TRUE);
		}
		if (newerThan != null) {
			result.set("newerThan", LongNode.valueOf(newerThan.getTime()));
		} else {
			result.remove("newerThan");
		}
		return result;
	}

	/**
	 * Sorts the sets in place by their effective date and also returns the same list. A null or
	 * empty list is returned unchanged.
	 */
	protected List<ObjectNode> sortBaselineSets(List<ObjectNode> baselineSets, Map<String, JsonNode> moduleBaselines) {
		if (baselineSets != null && baselineSets.size() > 0) {
			for (ObjectNode baselineSet : baselineSets) {
				// The anchor starts at the set's own creation time and is raised to the newest
				// creation time of any module baseline it references. HEAD gets Long.MAX_VALUE so
				// it always sorts last.
				long anchor = baselineSet.get("Created On").asLong();
				if (StringUtils.equals(getString(baselineSet, "id"), "HEAD")) {
					anchor = Long.MAX_VALUE;
				} else {
					JsonNode moduleVersions = baselineSet.get("baselines");
					if (moduleVersions != null && moduleVersions.isObject() && moduleVersions.size() > 0) {
						Iterator<Map.Entry<String, JsonNode>> it = moduleVersions.fields();
						while (it.hasNext()) {
							Map.Entry<String, JsonNode> moduleVersion = it.next();
							JsonNode module = moduleBaselines.get(moduleVersion.getKey());
							String version = getString(moduleVersion.getValue(), null);
							if (module != null && module.isObject() && version != null) {
								JsonNode baselines = module.get("baselines");
								if (baselines != null && baselines.isArray() && baselines.size() > 0) {
									for (JsonNode baseline : baselines) {
										if (StringUtils.equals(getString(baseline, "id"), version)) {
											long created = baseline.get("Created On").asLong();
											if (created > anchor) {
												anchor = created;
											}
											break;
										}
									}
								}
							}

						}
					}
				}
				// Writes the computed anchor back as "date", which the sort below uses and which
				// importBaselineSet later reads as the artifact's creation time.
				baselineSet.set("date", LongNode.valueOf(anchor));
			}
			if (baselineSets.size() > 1) {
				baselineSets.sort(new NodesByDateComparator("date"));
			}
		}
		return baselineSets;
	}

	public List<ObjectNode> getBaselineSetImportSteps(HttpServletRequest request, RemoteConnection connection, JsonNode baselineSets) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<ObjectNode> result = Collections.emptyList();
		if (baselineSets != null && baselineSets.isArray() && baselineSets.size() > 0) {
			List<ObjectNode> baselineSetNodes = new ArrayList<>(baselineSets.size());
			Set<String> moduleIds = new TreeSet<String>();
			for (JsonNode baselineSet : baselineSets) {
				if (baselineSet == null || !baselineSet.isObject()) {
					continue;
				}
				baselineSetNodes.add((ObjectNode) baselineSet);
				JsonNode baselines = baselineSet.get("baselines");
				if (baselines != null && baselines.isObject() && baselines.size() > 0) {
					Iterator<String> it = baselines.fieldNames();
					while (it.hasNext()) {
						moduleIds.add(it.next());
					}
				}
			}
			// Only modules with a known import target take part. If none resolve, the result is
			// empty.
			Map<String, TrackerImportInfo> moduleImport = getTrackerImportInfo(request, user, moduleIds, null, null, null);
			if (moduleImport.size() > 0) {
				Map<String, JsonNode> moduleBaselines = doInDoors(request, connection, new BulkBaselinesLoader(moduleImport, moduleImport, FancyDateFormat.getInstance(user, request.getLocale(), trackerManager.getMessageSource())));
				if (moduleBaselines != null && moduleBaselines.size() > 0) {
					// Add tracker info to modules
					for (Map.Entry<String, JsonNode> entry : moduleBaselines.entrySet()) {
						JsonNode module = entry.getValue();
						// Every key in moduleBaselines is expected to also be in moduleImport,
						// because the loader was built from that map. Otherwise this throws
						// NullPointerException.
						TrackerDto tracker = moduleImport.get(entry.getKey()).getTracker();
						if (module instanceof ObjectNode && tracker != null) {
							((ObjectNode) module).set("tracker", jsonMapper.valueToTree(ResponseViewHandler.prepare(tracker, "TrackerInfo", user, request, request.getLocale(), projectManager.getMessageSource())));
						}
					}
					sortBaselineSets(baselineSetNodes, moduleBaselines);
					// Gather steps
					result = new ArrayList<>(baselineSetNodes.size());
					for (ObjectNode baselineSet : baselineSetNodes) {
						// Removes the module-to-version map from the node so the returned step
						// carries "modules" instead of "baselines".
						JsonNode moduleVersions = baselineSet.remove("baselines");
						if (moduleVersions != null && moduleVersions.isObject() && moduleVersions.size() > 0) {
							int importCount = 0;
							boolean importable = true;
							boolean isHeadRevSet = StringUtils.equals(getString(baselineSet, "id"), "HEAD");
							ArrayNode importModules = jsonMapper.createArrayNode();
							for (Map.Entry<String, JsonNode> entry : moduleBaselines.entrySet()) {
								JsonNode module = entry.getValue();
								TrackerImportInfo target = moduleImport.get(entry.getKey());
								JsonNode versionId = moduleVersions.get(entry.getKey());
								if (module != null && module.isObject() && target != null) {
									if (isHeadRevSet) {
										// The HEAD step takes all remaining baselines off the
										// module, so any set processed after HEAD would find none.
										// Sorting puts HEAD last to avoid that.
										JsonNode baselines = ((ObjectNode) module).remove("baselines");
										importModules.add(createModuleImport(module, null, baselines, target));
										importCount++;
									} else if (versionId != null && versionId.isTextual()) {
										String baselineId = versionId.asText();
										ImportInfo lastImport = target.getLastImport();
										String lastBaseline = lastImport != null ? lastImport.getBaselineId() : null;
										// A set whose baseline for this module equals the last
										// imported one adds nothing for the module, yet it still
										// counts toward importCount so the set is kept.
										if (lastBaseline == null || !StringUtils.equals(lastBaseline, baselineId)) {
											boolean canImport = false;
											JsonNode baselines = module.get("baselines");
											if (baselines != null && baselines.isArray() && baselines.size() > 0) {
												int index = 0;
												for (JsonNode baseline : baselines) {
													if (StringUtils.equals(getString(baseline, "id"), baselineId)) {
														canImport = true;
														break;
													}
													index++;
												}
												if (canImport) {
													ArrayNode available = (ArrayNode) baselines;
													ArrayNode included = jsonMapper.createArrayNode();
													JsonNode baseline = null;
													// Moves the first index+1 entries out of the
													// module's shared baselines array, so later baseline
													// sets see only what remains. With baselines
													// [b1,b2,b3] and target b2, this step imports
													// [b1,b2] and the next set starts from [b3].
													// Iteration order therefore matters: sets must
													// already be sorted by date.
													for (int i = 0; i <= index; i++) {
														included.add(baseline = available.remove(0));
													}
													module = createModuleImport(module, baseline, included, target);
												}
											}
											if (canImport) {
												importModules.add(module);
											} else {
												// One referenced module baseline that cannot be
												// found makes the whole set non-importable, and the
												// loop stops at once. Baselines already removed from
												// other modules in this set stay removed.
												importable = false;
											}
										}
										importCount++;
									}
								}
								if (!importable) {
									break;
								}
							}
							if (importable && importCount > 0) {
								baselineSet.set("modules", importModules);
								result.add(baselineSet);
							}
						}
					}
				}
			}
		}

		return result;
	}

	@RequestMapping(value = { "/ajax/doors/baselineSetImportSteps.spr", "/doors/baselineSets" }, method = RequestMethod.POST)
	public @ResponseView List<ObjectNode> getBaselineSetImportSteps(HttpServletRequest request, @RequestBody JsonNode params) throws Exception {
		return getBaselineSetImportSteps(request, RemoteConnection.valueOf(params), params.get("baselineSets"));
	}

	@RequestMapping(value = { "/doors/{projectOrFolder}/baselineSets/steps" }, method = RequestMethod.GET)
	public @ResponseView List<ObjectNode> getImportableBaselineSetImportSteps(HttpServletRequest request,
			@RequestParam(value = "server", required = false) String server,
			@RequestParam(value = "username", required = false) String username,
			@RequestParam(value = "password", required = false) String password,
			@PathVariable("projectOrFolder") String projectOrFolder) throws Exception {
		RemoteConnection connection = new RemoteConnection(server, username, password);
		// The connection is never null here. Only the emptiness check decides whether the user's
		// default connection is used.
		if (connection == null || connection.isEmpty()) {
			connection = getDefaultConnection(ControllerUtils.getCurrentUser(request));
		}
		List<ObjectNode> baselineSets = getBaselineSets(getDoorsBaselineSets(request, connection, projectOrFolder, true), null, null, null);
		if (baselineSets.size() > 0) {
			baselineSets = getBaselineSetImportSteps(request, connection, jsonMapper.createArrayNode().addAll(baselineSets));
		}
		return baselineSets;
	}

	protected Map<Integer, List<MultiValue<ImportInfo, SyncStatistics>>> importModuleBaselines(HttpServletRequest request, UserDto user, JsonNode modules) throws Exception {
		Map<Integer, List<MultiValue<ImportInfo, SyncStatistics>>> result = Collections.emptyMap();
		if (modules != null && modules.isArray() && modules.size() > 0) {
			Map<Integer, ModuleBaselinesImporter> importers = new LinkedHashMap<>(modules.size());
			for (JsonNode module : modules) {
				if (module == null || !module.isObject()) {
					continue;
				}
				JsonNode tracker = module.get("tracker");
				Integer trackerId = getInteger(tracker, "id");
				JsonNode baselines = module.get("baselines");
				if (trackerId != null && baselines != null && baselines.isArray() && baselines.size() > 0) {
					Date newerThan = ImportInfo.toDate(getLong(module, "newerThan"));
					List<MultiValue<String, Date>> baselineIdsAndDates = new ArrayList<>(baselines.size());
					for (JsonNode baseline : baselines) {
						MultiValue<String, Date> baselineIdAndDate = ImportInfo.baselineIdAndDate(baseline);
						if (baselineIdAndDate != null) {
							baselineIdsAndDates.add(baselineIdAndDate);
						}
					}
					if (baselineIdsAndDates.size() > 0) {
						importers.put(trackerId, new ModuleBaselinesImporter(request, trackerId, baselineIdsAndDates, newerThan, true));
					}
				}
			}
			if (importers.size() > 0) {
				// TreeMap keys the results by tracker id in ascending order, whatever order the
				// futures completed in.
				result = new TreeMap<>();
				if (importers.size() > 1) {
					// Runs at most 4 importers at once. A single module runs on the calling thread
					// instead.
					ExecutorService executor = Executors.newFixedThreadPool(Math.min(4, importers.size()));
					try {
						Map<Integer, Future<List<MultiValue<ImportInfo, SyncStatistics>>>> threads = new HashMap<>(importers.size());
						for (Map.Entry<Integer, ModuleBaselinesImporter> importer : importers.entrySet()) {
							threads.put(importer.getKey(), executor.submit(importer.getValue()));
						}
						for (Map.Entry<Integer, Future<List<MultiValue<ImportInfo, SyncStatistics>>>> thread : threads.entrySet()) {
							try {
								result.put(thread.getKey(), thread.getValue().get());
							} catch (ExecutionException ex) {
								Throwable cause = ex.getCause();
								// When an importer fails with ImportException, its partial
								// successes are kept. Any other failure leaves that tracker out of
								// the result.
								if (cause instanceof ImportException) {
									ImportException mbix = (ImportException) cause;
									result.put(thread.getKey(), mbix.getSuccessful());
								}
							}
						}
					} finally {
						if (!executor.isShutdown()) {
							executor.shutdown();
						}
					}
				} else {
					for (Map.Entry<Integer, ModuleBaselinesImporter> importer : importers.entrySet()) {
						result.put(importer.getKey(), importer.getValue().call());
					}
				}
			}
		}
		return result;
	}

	protected String getBaselineSetName(JsonNode baselineSet) {
		if (baselineSet != null && baselineSet.isObject()) {
			String def = getString(baselineSet.get("definition"), "name");
			String name = getString(baselineSet, "id");
			if (def != null && name != null) {
				return def + " - " + name;
			}
		}
		return null;
	}

	protected ArtifactDto importBaselineSet(HttpServletRequest request, UserDto user, ProjectDto project, JsonNode baselineSet) throws Exception {
		ArtifactDto baseline = null;
		if (baselineSet != null && baselineSet.isObject()) {
			String name = getBaselineSetName(baselineSet);
			String descr = getString(baselineSet, "description");
			String creator = getString(baselineSet, "Created By");
			Date created = ImportInfo.toDate(getLong(baselineSet, "Created On"));
			Date date = ImportInfo.toDate(getLong(baselineSet, "date"));
			// Falls back to the creation time when no sort date was computed. A set with neither
			// is rejected.
			if (date == null) {
				date = created;
			}
			if (name == null || date == null) {
				throw new IllegalArgumentException("Invalid baselineSet " + baselineSet.toString());
			}
			Map<Integer, List<MultiValue<ImportInfo, SyncStatistics>>> modules = importModuleBaselines(request, user, baselineSet.get("modules"));
			UserDto createdBy = userDao.findByName(creator);
			// When the creator is not a known user or the set date was moved from its creation
			// time, the original creator and time are kept in the description.
			if (createdBy == null || !date.equals(created)) {
				StringBuilder buf = new StringBuilder(StringUtils.length(descr) + name.length() + StringUtils.length(creator) + 40);
				if (StringUtils.isNotBlank(descr)) {
					buf.append(descr).append(" \n");
				}
				buf.append("DOORS Baseline Set: ").append(name).append(" (").append(ResponseViewHandler.ISO_DATE_TIME.print(created.getTime())).append(", ").append(creator).append(")");
				descr = buf.toString();
			}
			baseline = new ArtifactDto();
			baseline.setTypeId(12);
			baseline.setName(name);
			baseline.setDescription(descr);
			baseline.setDescriptionFormat("");
			baseline.setProject(project);
			baseline.setOwner(createdBy != null ? createdBy : user);
			baseline.setCreatedAt(date);
			baseline.setDate("configDate", new Date());
			List<ArtifactDto> existing = artifactDao.findByProjectAndNameAndType(null, project.getId(), Collections.singletonList(baseline.getName()), baseline.getTypeId());
			if (existing != null && existing.size() > 0) {
				for (ArtifactDto artifact : existing) {
					// Reuses an existing top-level artifact with the same name only when its
					// creation time matches, so re-importing a set does not duplicate it.
					if (artifact.getParent() == null && DtoComparator.IgnoreCase.compare(artifact.getCreatedAt(), created) == 0) {
						baseline.setId(artifact.getId());
						break;
					}
				}
			}
			if (baseline.getId() == null) {
				artifactDao.create(baseline);
			}
			if (modules != null && modules.size() > 0) {
				baseline.setAttribute("modules", modules);
			}
		}
		return baseline;
	}

	public List<ArtifactDto> importBaselineSets(HttpServletRequest request, ProjectDto project, JsonNode baselineSets) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<ArtifactDto> result = Collections.emptyList();
		// Requires tracker_admin on the project before anything is imported.
		if (!projectManager.hasUserPermission(user, project, new EntityPermission[] { ProjectPermission.tracker_admin })) {
			throw new AccessRightsException(
					projectManager.getText(request, "tracker.admin.permission.denied", "The user {0} is not authorized to administer trackers in this project.", user != null ? user.getName() : "--"));
		}
		if (baselineSets != null) {
			// Accepts a single set object as well as an array. Entries that produce no artifact
			// are skipped.
			if (baselineSets.isObject()) {
				ArtifactDto baseline = importBaselineSet(request, user, project, baselineSets);
				if (baseline != null) {
					result = Collections.singletonList(baseline);
				}
			} else if (baselineSets.isArray() && baselineSets.size() > 0) {
				result = new ArrayList<>(baselineSets.size());
				for (JsonNode baselineSet : baselineSets) {
					ArtifactDto baseline = importBaselineSet(request, user, project, baselineSet);
					if (baseline != null) {
						result.add(baseline);
					}
				}
			}
		}
		return result;
	}

}
