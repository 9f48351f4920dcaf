package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.WikiTable;
import com.oblavel.doorsbridge.DoorsBridge;
import com.oblavel.doorsbridge.DoorsBridgeRestClient;
import com.oblavel.doorsbridge.manager.DoorsBridgeManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ServiceUnavailableException;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

/**
 * DoorsImportController handles the data exchange between CB and the DOORS Bridge.
 */
@Controller
@Lazy(false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge> {

	public static final Pattern DOORS_PREVIEW_IMAGE = Pattern.compile("\\[\\{Image src='([^']*)'");
	public static final Integer DOORS_MODULE_TYPE_ID = "DOORS".hashCode();
	public static final Integer DOORS_MODULE_FLD_ID = 0;
	/** id of the "sync revision" system field used by IBM Doors */
	public static final Integer DOORS_SYNC_REV_ID = TrackerLayoutLabelDto.getCustomFieldId(6792);

	/**
	 * A {@link RemoteAction} invoked against the DOORS Bridge.
	 */
	public interface DoorsBridgeAction<T> extends RemoteAction<DoorsBridge,T> {}

	@Autowired(required = false)
	private DoorsBridgeManager doorsBridgeManager;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	/** list of pre-defined DOORS synchronization fields */
	private List<NamedDto> doorsSyncFields;

	@Override
	public Collection<? extends NamedDto> getSynchronizationFields() {
		if (doorsSyncFields == null) {
			List<NamedDto> syncFields = new ArrayList<NamedDto>(DoorsImportConfiguration.KeyFields.size() + 2);
			syncFields.addAll(DoorsImportConfiguration.KeyFields.values());
			syncFields.add(new ReadOnlyNamedDto(TrackerLayoutLabelDto.getCustomFieldId(6791), null)); // Doors Id
			syncFields.add(new ReadOnlyNamedDto(DOORS_SYNC_REV_ID, null)); // Sync Revision
			doorsSyncFields = Collections.unmodifiableList(syncFields);
		}
		return doorsSyncFields;
	}

	/**
	 * @return <code>true</code> if no URL was given, the DOORS Bridge version string if the URL points
	 * to a "codeBeamer DOORS Bridge", otherwise <code>false</code>
	 */
	@RequestMapping(value = "/ajax/doors/bridge/test.spr", method = RequestMethod.POST)
	@ResponseView
	public Object testDoorsBridgeUrl(@RequestParam("url") String url) {
		Object result = Boolean.TRUE;

		if (StringUtils.isNotBlank(url)) {
			result = Boolean.FALSE;
			try {
				RestHttpClient client = new RestHttpClient((RemoteConnection) null);
				client.getMessageConverters().add(new StringHttpMessageConverter());
				String response = (String)client.getForObject(url, String.class);
				if (StringUtils.containsIgnoreCase(response, "<h1>This is codeBeamer Doors Bridge")) {
					// fetch DOORS Bridge version
					JsonNode server = client.getForObject(url + "/server", JsonNode.class);
					if (server != null && server.isObject() && server.has("version")) {
						// found correct URL
						result = "codeBeamer DOORS Bridge " + getString(server, "version");
						if (server.has("build")) {
							result = result + ", build " + getInt(server, "build");
						}
					}
				}
			}
			catch (Throwable ex) {
				// wrong URL
				result = Boolean.FALSE;
			}
		}

		return result;
	}

	/**
	 * Analyzes the specified Exception. The response body of this Exception might contain information
	 * about the original cause of the error.
	 */
	@Override
	protected void handle(HttpServletRequest request, RemoteConnection connection, RestClientException rcx) throws Exception {
		Throwable ex = rcx;

		if (rcx instanceof HttpStatusCodeException) {
			HttpStatusCodeException hex = (HttpStatusCodeException) rcx;
			try {
				// extract real message and recreate exception
				JsonNode result = parseJSON(hex.getResponseBodyAsString());
				String what     = getString(result, "exception");
				String msg      = getString(result, "message");

				if ("FailedLoginException".equals(what)) {
					ex = new FailedLoginException(msg).initCause(ex);
				}
				else if ("ServiceUnavailableException".equals(what)) {
					ex = new ServiceUnavailableException(msg).initCause(ex);
				}
				else if ("IllegalArgumentException".equals(what)) {
					ex = new IllegalArgumentException(msg).initCause(ex);
				}
				else if ("RuntimeException".equals(what)) {
					ex = new RuntimeException(msg).initCause(ex);
				}
				else {
					// don't know, what's going on -> wrap exception
					ex = new RestClientException(what + ": " + msg, ex);
				}
			}
			catch (Throwable x) {
				// ignore, rethrow original exception
			}
		}

		throw (Exception) ex;
	}

	@Override
	protected DoorsBridge connect(HttpServletRequest request, RemoteConnection connection) throws Exception {
		final DoorsBridge bridge;

		if (doorsBridgeManager != null) {
			// connect via the DOORS Bridge manager
			bridge = doorsBridgeManager.connect(connection);
		}
		else {
			// connect to the remote DOORS Bridge via REST
			if (connection == null || !StringUtils.startsWith(connection.getServer(), "http")) {
				throw new IllegalArgumentException(userManager.getText(request, "remote.connection.server.required", "Please enter the URL (web address) of the remote server/host"));
			}
			else {
				bridge = new DoorsBridgeRestClient(connection);
			}
		}

		return bridge;
	}

	/**
	 * Runs the specified {@link DoorsBridgeAction} against the DOORS Server.
	 */
	public <T> T doInDoors(HttpServletRequest request, RemoteConnection connection, DoorsBridgeAction<T> action) throws Exception {
		return doRemote(request, connection, action);
	}

	/**
	 * @return the JSON structure of the requested DOORS hierarchy
	 */
	public JsonNode getDoorsHierarchy(HttpServletRequest request, RemoteConnection connection,
			final String node, final boolean recursively, final boolean baselineSets) throws Exception {
		return doInDoors(request, connection, new DoorsBridgeAction<JsonNode>() {
			public JsonNode call(DoorsBridge bridge) throws Exception {
				JsonNode result = null;
				if (StringUtils.isBlank(node)) {
					result = bridge.getHierarchy(recursively, baselineSets);
				}
				else {
					result = bridge.getChildren(node, recursively, baselineSets);
				}
				return result;
			}
		});
	}

	/**
	 * Same as {@link #getDoorsHierarchy(HttpServletRequest, RemoteConnection, String, boolean, boolean)}
	 * except the URL (or login) is specified using a query string.
	 */
	@RequestMapping(value = "/doors/hierarchy", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getDoorsHierarchy(HttpServletRequest request,
			@RequestParam(value = "server", required =  false) String  server,
			@RequestParam(value = "username", required =  false) String  username,
			@RequestParam(value = "password", required =  false) String  password,
			@RequestParam(value = "recursively", required =  false) Boolean recursively,
			@RequestParam(value = "baselineSets", required =  false) Boolean baselineSets) throws Exception {
		return getDoorsHierarchy(request, new RemoteConnection(server, username, password),
				null, Boolean.TRUE.equals(recursively), Boolean.TRUE.equals(baselineSets));
	}

	/**
	 * Same as {@link #getDoorsHierarchy(HttpServletRequest, RemoteConnection, String, boolean, boolean)}
	 * except the URL (or login) is specified using a query string.
	 */
	@RequestMapping(value = "/doors/{node}/children", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getDoorsChildren(HttpServletRequest request,
			@RequestParam(value = "server", required =  false) String  server,
			@RequestParam(value = "username", required =  false) String  username,
			@RequestParam(value = "password", required =  false) String  password,
			@PathVariable("node") String node,
			@RequestParam(value = "recursively", required =  false) Boolean recursively,
			@RequestParam(value = "baselineSets", required =  false) Boolean baselineSets) throws Exception {
		return getDoorsHierarchy(request, new RemoteConnection(server, username, password),
				node, Boolean.TRUE.equals(recursively), Boolean.TRUE.equals(baselineSets));
	}

	/**
	 * @return the projects/folders from the specified DOORS server
	 */
	@RequestMapping(value = "/ajax/doors/hierarchy.spr", method = RequestMethod.POST)
	@ResponseView
	public JsonNode getDoorsHierarchy(HttpServletRequest request, @RequestBody JsonNode params) throws Exception {
		return getDoorsHierarchy(request, RemoteConnection.valueOf(params),
				getString(params, "node"), getBoolean(params, "recursively"), getBoolean(params, "baselineSets"));
	}

	/**
	 * @return the baseline sets of the specified project or folder from the DOORS Bridge
	 */
	public JsonNode getDoorsBaselineSets(HttpServletRequest request, RemoteConnection connection, final String projectOrFolder, final boolean baselines) throws Exception {
		if (connection == null || connection.isEmpty()) {
			// use default connection
			connection = getDefaultConnection(ControllerUtils.getCurrentUser(request));
		}
		return doInDoors(request, connection, new DoorsBridgeAction<JsonNode>() {
			@Override
			public JsonNode call(DoorsBridge bridge) throws Exception {
				return bridge.getBaselineSets(projectOrFolder, baselines);
			}
		});
	}

	/**
	 * Same as {@link #getDoorsBaselineSets(HttpServletRequest, RemoteConnection, String, boolean)}
	 * except the URL (or login) is specified using a query string.
	 */
	@RequestMapping(value = "/doors/{projectOrFolder}/baselineSets", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getDoorsBaselineSets(HttpServletRequest request,
			@RequestParam(value = "server", required =  false) String  server,
			@RequestParam(value = "username", required =  false) String  username,
			@RequestParam(value = "password", required =  false) String  password,
			@PathVariable("projectOrFolder") String projectOrFolder,
			@RequestParam(value = "baselines", required =  false) Boolean baselines) throws Exception {
		return getDoorsBaselineSets(request, new RemoteConnection(server, username, password),
				projectOrFolder, Boolean.TRUE.equals(baselines));
	}

	/**
	 * Loads the meta data of the DOORS module with the given <code>moduleId</code>.
	 */
	public JsonNode getDoorsMetaData(HttpServletRequest request, RemoteConnection connection,
			String moduleId, String baselineId) throws Exception {
		return doInDoors(request, connection, new MetaDataLoader(request, null, moduleId, baselineId));
	}

	/**
	 * Loads the meta data of one DOORS module or merges the meta data of two or more DOORS modules.
	 */
	public JsonNode getMergedMetaData(HttpServletRequest request, RemoteConnection connection,
			Collection<String> modules) throws Exception {
		JsonNode result = null;
		if (connection == null || connection.isEmpty()) {
			connection = getDefaultConnection(ControllerUtils.getCurrentUser(request));
		}
		if (modules != null && modules.size() > 0) {
			// one or many?
			result = doInDoors(request, connection, modules.size() > 1
				? new MergedMetaDataLoader(request, modules)
				: new MetaDataLoader(request, null, modules.iterator().next(), null));
		}
		return result;
	}

	/**
	 * Same as {@link #getDoorsMetaData(HttpServletRequest, RemoteConnection, String, String)}
	 * except the URL (or login) is specified using a query string.
	 */
	@RequestMapping(value = "/doors/{module}/metaData", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getDoorsMetaData(HttpServletRequest request,
			@RequestParam(value = "server", required =  false) String  server,
			@RequestParam(value = "username", required =  false) String  username,
			@RequestParam(value = "password", required =  false) String  password,
			@PathVariable("module") String module) throws Exception {
		// one or more separated by comma
		Set<String> moduleIds = new LinkedHashSet<String>();
		StringTokenizer parser = new StringTokenizer(module, ",");
		while (parser.hasMoreTokens()) {
			String moduleId = StringUtils.trimToNull(parser.nextToken());
			if (moduleId != null) {
				moduleIds.add(moduleId);
			}
		}

		return getMergedMetaData(request, new RemoteConnection(server, username, password), moduleIds);
	}

	/**
	 * Loads the meta data of the requested DOORS module, or of all requested "modules" merged together.
	 */
	@RequestMapping(value = "/ajax/doors/metaData.spr", method = RequestMethod.POST)
	@ResponseView
	public JsonNode getDoorsMetaData(HttpServletRequest request, @RequestBody JsonNode params) throws Exception {
		String moduleId = getString(params, "module");
		if (params != null && params.isObject()) {
			JsonNode modules = params.get("modules");
			if (modules != null && modules.isArray()) {
				Set<String> moduleIds = new LinkedHashSet<String>(modules.size());
				for (JsonNode module : modules) {
					if ((moduleId = getString(module, "id")) != null) {
						moduleIds.add(moduleId);
					}
				}
				return getMergedMetaData(request, RemoteConnection.valueOf(params), moduleIds);
			}
		}

		return getDoorsMetaData(request, RemoteConnection.valueOf(params), moduleId, null);
	}

	/**
	 * Returns some entries of the specified module as HTML.
	 *
	 * @param request containing user information
	 * @param connection to DOORS
	 * @param moduleId id of the module to load
	 * @param baseline name of the baseline (optional)
	 * @param length number of entries to read
	 * @return some entries of the specified module rendered as HTML
	 */
	public String getDoorsModulePreview(final HttpServletRequest request, final RemoteConnection connection,
			final String moduleId, final String baseline, final Integer length) throws Exception {
		return doInDoors(request, connection, new DoorsBridgeAction<String>() {
			@Override
			public String call(DoorsBridge bridge) throws Exception {
				StringBuilder markup = new StringBuilder(8000);

				// get preview version of the module
				JsonNode content = bridge.getObjects(moduleId, baseline, Collections.singleton("preview"), null, length, null);
				if (content != null && content.isObject()) {
					JsonNode objects = content.get("objects");
					if (objects != null && objects.isArray() && objects.size() > 0) {
						Paragraph root = new Paragraph();
						Map<Integer, Paragraph> outline = new HashMap<Integer, Paragraph>(objects.size());
						WikiTable     table      = null;
						Paragraph     headLevel;
						RegexpUtils.IReplacementLogic image = new RegexpUtils.IReplacementLogic() {
							@Override
							public String getReplacement(Matcher matcher) {
								String attachment = matcher.group(1);
								return "[{Image src='" + connection.getServer() + "/attachment/" + attachment + "'";
							}
						};

						for (JsonNode object : objects) {
							final Integer id      = getInteger(object, "id");
							final Integer pid     = getInteger(object, "pid");
							final int     type    = getInt(object, "type");
							final boolean deleted = getBoolean(object, "deleted");

							if (deleted == false) {
								if (table != null) {
									String text = getString(object, "text");
									if (StringUtils.isNotBlank(text)) {
										text = RegexpUtils.replaceAllRegexpMatches(text, DOORS_PREVIEW_IMAGE, image);
									}
									if (table.add(type, null, text, getString(object, "align"), getInt(object, "width"))) {
										continue;
									}
									else {
										table.render(markup);
										table = null;
									}
								}

								switch (type) {
								case 3: // table: begin a new one
									table = new WikiTable();
									continue;
								case 1: // documentation text
									// nothing here
									break;
								case 2: // heading
									Paragraph parent = pid != null ? outline.get(pid) : null;
									headLevel = new Paragraph(parent != null ? parent : root);
									outline.put(id, headLevel);
									markup.append("\n!").append(headLevel.getLevel()).append(' ').append(headLevel).append(' ');
									markup.append(StringUtils.defaultString(getString(object, "name"))).append('\n');
									break;
								default: // not supported types
									continue;
								}

								// render text (if not a table)
								String text = getString(object, "text");
								if (StringUtils.isNotBlank(text)) {
									text = RegexpUtils.replaceAllRegexpMatches(text, DOORS_PREVIEW_IMAGE, image);
									markup.append('\n').append(text).append('\n');
								}
							}
						}

						// don't forget the latest table
						if (table != null) {
							table.render(markup);
							table = null;
						}
						markup.append('\n');

						if (length != null && objects.size() >= length) {
							markup.append("\\\\\n...\n");
						}
					}
				}

				if (markup.length() == 0) {
					markup.append("%%information ").append(trackerManager.getText(request, "doors.bridge.module.empty.warning", "This module does not contain items (yet).")).append(" %%");
				}

				// transform markup to HTML
				return wikiMarkupProcessor.transformToHtml(request, markup.toString(), "W", false);
			}
		});
	}

	/**
	 * Same as {@link #getDoorsModulePreview(HttpServletRequest, RemoteConnection, String, String, Integer)}
	 * except the URL (or login) is specified using a query string.
	 */
	@RequestMapping(value = "/doors/{module}/preview", method = RequestMethod.GET, produces = "text/html; charset=UTF-8")
	@ResponseBody
	public String getDoorsModulePreview(HttpServletRequest request,
			@RequestParam(value = "server", required =  false) String  server,
			@RequestParam(value = "username", required =  false) String  username,
			@RequestParam(value = "password", required =  false) String  password,
			@PathVariable("module") String module,
			@RequestParam(value = "baseline", required =  false) String  baseline,
			@RequestParam(value = "length", required =  false) Integer  length) throws Exception {
		return getDoorsModulePreview(request, new RemoteConnection(server, username, password),
				module, baseline, length != null ? length : 50);
	}

	/**
	 * @return the first entries of a DOORS module as HTML
	 */
	@RequestMapping(value = "/ajax/doors/preview.spr", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	@ResponseBody
	public String getDoorsModulePreview(HttpServletRequest request, @RequestBody JsonNode params) throws Exception {
		return getDoorsModulePreview(request, RemoteConnection.valueOf(params), getString(params, "module"), getString(params, "baseline"), getInteger(params, "length"));
	}

	@Override
	protected VersionReferenceDto<?> getRemoteReference(Object settings) {
		VersionReferenceDto<?> result = null;
		String moduleId = null;
		if (settings instanceof Map) {
			moduleId = DoorsImportConfiguration.getModule(((Map)settings).get("module"));
		}
		else if (settings instanceof JsonNode) {
			moduleId = getString(((JsonNode)settings).get("module"), "id");
		}

		Integer moduleNo = getModuleId(moduleId);
		if (moduleNo != null) {
			result = new VersionReferenceDto<Integer>(DOORS_MODULE_TYPE_ID, moduleNo, DOORS_MODULE_FLD_ID);
			result.setName(moduleId);
		}
		return result;
	}

	@Override
	protected void setRemoteReference(Object settings, VersionReferenceDto<?> reference) {
		String moduleId = (reference != null && DOORS_MODULE_TYPE_ID.equals(reference.getTypeId()) && reference.getId() != null) ? reference.getName() : null;
		if (settings instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String,Object> settingsMap = (Map<String, Object>) settings;
			if (moduleId != null) {
				settingsMap.put("module", moduleId);
			}
			else {
				settingsMap.remove("module");
			}
		}
		else if (settings instanceof ObjectNode) {
			final ObjectNode settingsNode = (ObjectNode) settings;
			if (moduleId != null) {
				settingsNode.set("module", TextNode.valueOf(moduleId));
			}
			else {
				settingsNode.remove("module");
			}
		}
	}

	/**
	 * @return the DOORS module associated with the specified tracker.
	 */
	protected AssociationDto<?,TrackerDto> getDoorsModule(TrackerDto tracker) {
		return getRemoteAssociation(DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, tracker);
	}

}
