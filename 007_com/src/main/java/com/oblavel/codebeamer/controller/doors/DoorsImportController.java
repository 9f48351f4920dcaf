/*
 * Serves the endpoints that browse a DOORS server through a bridge, bind DOORS modules to trackers
 * and folders to projects, and import module contents and whole baseline sets. Each remote call is
 * a DoorsBridgeAction passed to doInDoors, which delegates to the inherited doRemote; the connect
 * override supplies the bridge from DoorsBridgeManager or as a REST client. Loaders for meta data,
 * baselines and target trackers fan out over small thread pools and resubmit failed tasks for up
 * to three rounds. A tracker import runs getNewerThan, then doSynchronization, then
 * importDoorsContent, which builds items in memory and writes them in one createOrUpdate call.
 */
package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.reqif.DoorsTableManager;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.AssociationImportConfiguration;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.Numbers;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.SyncStatistics;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerItemChangeLog;
import com.oblavel.codebeamer.manager.util.TrackerItemHistoryConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemRevisionConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.codebeamer.utils.MultiValue;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.WikiTable;
import com.oblavel.doorsbridge.DoorsBridge;
import com.oblavel.doorsbridge.DoorsBridgeRestClient;
import com.oblavel.doorsbridge.manager.DoorsBridgeManager;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.ServiceUnavailableException;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

/**
 * {@link Controller} for importing trackers from IBM DOORS module(s).
 * <p>
 * DoorsImportController handles the data exchange between CB and the DOORS Bridge.
 * <p>
 * This controller handles the import of DOORS baseline sets into codebeamer trackers.
 */
@Controller
@Lazy(false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge> {

	/** {@link Logger} for this class. */
	public static final Logger logger = Logger.getLogger(DoorsImportController.class);
	
	/**
	 * The String hash of this text becomes DOORS_MODULE_TYPE_ID, so the type id follows the
	 * String.hashCode rules. Changing this text would change the id that every stored module,
	 * folder and object reference and association lookup in this class carries.
	 */
	public static final String DOORS = "DOORS";
	
	/**
	 * Same text that getUser writes before a DOORS user id (or the user's name) into the user's
	 * unused0 field when it builds a detached user.
	 */
	public static final String DOORS_PREFIX = "DOORS: ";
	
	/**
	 * Matches the opening of a wiki image tag and captures the src value up to the next single
	 * quote. The module preview replaces each match with the same tag whose source points at the
	 * connection's server under /attachment/ followed by the captured value.
	 */
	public static final Pattern DOORS_PREVIEW_IMAGE = Pattern.compile("\\[\\{Image src='([^']*)'");
	
	/**
	 * Type id carried by every DOORS reference built here: module and folder references, object
	 * references whose version is the object id, and the filters used to find module-to-tracker
	 * and folder-to-project associations.
	 */
	public static final Integer DOORS_MODULE_TYPE_ID = DOORS.hashCode();
	
	/**
	 * Serves both as the association field id of a module or folder binding and as the version of
	 * module references. Association lookups filter on it, so other links that share the DOORS
	 * type id are not taken for the binding itself.
	 */
	public static final Integer DOORS_MODULE_FLD_ID = 0;
	
	/**
	 * Custom field index read by importHistory as the last imported DOORS history timestamp.
	 * History entries whose timestamp is at or below the stored value are skipped, and the value
	 * is advanced only when new revisions were added, so each DOORS change turns into a revision
	 * at most once.
	 */
	public static final int DOORS_HISTORY_TS = 6791;
	/**
	 * Custom field index that resolveConflicts fills with the item's version at the end of each
	 * import. needsUpdate treats a differing value as a change, and importDoorsContent passes this
	 * index to the history lookup that gathers local revisions for conflict resolution.
	 */
	public static final int DOORS_SYNC_REV = 6792;
	/**
	 * Field id derived from DOORS_SYNC_REV; getSynchronizationFields lists it after the history
	 * timestamp field.
	 */
	public static final Integer DOORS_SYNC_REV_ID = TrackerLayoutLabelDto.getCustomFieldId(DOORS_SYNC_REV);
	
	/**
	 * Same text as the literal job and sync name passed to registerHandler, setRemoteSettings,
	 * deleteRemoteSettings and the synchronization calls below.
	 */
	public static final String DOORS_SYNC = "DOORS Sync";
	
	/**
	 * Same text that testDoorsBridgeUrl looks for, ignoring case, in the page returned by a
	 * candidate bridge URL.
	 */
	public static final String DOORS_BRIDGE_BANNER = "<h1>This is codeBeamer Doors Bridge";
	
	/** Visible fields, except the listed system fields, that DOORS attributes can be imported into. */
	public static final FilterPredicate<TrackerLayoutLabelDto> PossibleDoorsTargetFields = new TrackerController.VisibleFields(false) {
		// Rejects null fields and fields without an id. The ids listed in the switch are always
		// rejected; any other id is decided by the visible-fields check of the parent predicate,
		// which was constructed with false.
		@Override
		public boolean apply(TrackerLayoutLabelDto field) {
			boolean result = false;
			if (field != null && field.getId() != null) {
				switch (field.getId()) {
					case 3:
					case 11:
					case 12:
					case 18:
					case 29:
					case 76:
					case 80:
					case 82:
					case 84:
					case 88:
						// Leaving through break keeps result false, so these ids never show up as
						// targets for DOORS attributes.
						break;
					default: 
						result = super.apply(field);
						break;
				}
			}
			return result;
		}
	};
	
	/**
	 * Filled lazily by getSynchronizationFields and then reused as an unmodifiable list. Two
	 * threads arriving before it is set may each build a list, but both lists have the same
	 * content.
	 */
	private List<NamedDto> doorsSyncFields;
	
	@Autowired
	private ProjectController projectController;

	/**
	 * Optional bean; when it is absent, connect talks to a remote bridge over REST and then
	 * demands a server URL starting with http.
	 */
	@Autowired(required = false)
	private DoorsBridgeManager doorsBridgeManager;
	
	@Autowired
	private TrackerItemManager trackerItemManager;

	/** A helper service that can handle DOORS tables. */
	@Autowired
	private DoorsTableManager doorsTableManager;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * Narrows RemoteAction to the DoorsBridge remote so that every loader and anonymous action
	 * below can be passed to doInDoors and also run directly against a bridge it already holds.
	 */
	public static interface DoorsBridgeAction<T> extends RemoteAction<DoorsBridge, T> {

	}
	
	/**
	 * Orders JSON nodes ascending by one numeric field. A null node or a missing field counts as
	 * 0, so such nodes sort first. getBaselineSets uses it with "Created On"; sortBaselineSets
	 * uses it with the "date" value it stamps on each set.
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
		
		/**
		 * Jackson's asLong turns a textual value into a number when it can be parsed and gives 0
		 * otherwise, so a date field must hold epoch milliseconds to sort as expected.
		 */
		public long getDate(JsonNode node) {
			if (node != null) {
				JsonNode date = node.get(fieldName);
				if (date != null) {
					return date.asLong();
				}
			}
			return 0;
		}
	}
	
	/**
	 * Holds when an import ran and, optionally, which DOORS baseline it imported together with
	 * that baseline's creation date. It is read from the lastImport attribute of a module's
	 * association, as a Map or as JSON. The baseline date, when known, is the cut-off that later
	 * imports must be newer than; otherwise the import date is.
	 */
	public static class ImportInfo {
		private Date date;
		private MultiValue<String, Date> baseline;
		
		public ImportInfo(Object date, Object baseline) {
			setDate(date);
			setBaseline(baseline);
		}
		
		/**
		 * Accepts a Map with date and baseline keys or a JsonNode; any other non-null value is
		 * logged and ignored. It returns null when no date is present, so stored information that
		 * names only a baseline counts as no previous import at all.
		 */
		public static ImportInfo of(Object info) {
			Object date = null;
			Object baseline = null;
			if (info instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) info;
				date = map.get("date");
				baseline = map.get("baseline");
			} else if (info instanceof JsonNode) {
				JsonNode node = (JsonNode) info;
				date = AbstractJsonController.getLong(node, "date");
				baseline = node.get("baseline");
			} else if (info != null) {
				logger.error("Unexpected import information (" + info.getClass() + "): " + info);
			}
			return date != null ? new ImportInfo(date, baseline) : null;
		}
		
		/**
		 * Converts through AttributedDto.toDate. Any failure there is logged and gives null
		 * instead of propagating, so a broken stored date leaves the import without that date
		 * rather than aborting it.
		 */
		public static Date toDate(Object date) {
			Date result = null;
			try {
				result = AttributedDto.toDate(date);
			} catch (Throwable ex) {
				logger.error("Invalid date (" + date.getClass() + ")" + date, ex);
			}
			return result;
		}
		
		public Date getDate() {
			return date;
		}
		
		public void setDate(Object date) {
			this.date = toDate(date);
		}

		public MultiValue<String, Date> getBaseline() {
			return baseline;
		}
		
		public void setBaseline(Object baseline) {
			this.baseline = baselineIdAndDate(baseline);
		}
		
		/**
		 * Normalises the shapes a baseline reference takes: a bare id string (no date), a Map with
		 * id and date, a JSON node whose date comes from "date" or else "Created On", or a
		 * MultiValue. A blank or missing id gives null, so such a baseline is dropped. Example:
		 * JSON {"id":"B7","Created On":1500} gives ("B7", the date at 1500 ms).
		 */
		public static MultiValue<String, Date> baselineIdAndDate(Object object) {
			MultiValue<String, Date> result = null;
			if (object != null) {
				String id = null;
				Object dt = null;
				if (object instanceof String) {
					id = (String) object;
				} else if (object instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) object;
					id = AttributedDto.toString(map.get("id"));
					dt = map.get("date");
				} else if (object instanceof JsonNode) {
					JsonNode node = (JsonNode) object;
					id = AbstractJsonController.getString(node, "id");
					// Baseline nodes produced by BaselinesLoader carry "Created On", while stored
					// import information uses "date", so both keys are accepted here.
					dt = AbstractJsonController.getLong(node, node.has("date") ? "date" : "Created On");
				} else if (object instanceof MultiValue) { // an MV
					@SuppressWarnings("rawtypes")
					MultiValue mv = (MultiValue) object;					
					if (mv.getLeft() instanceof String) {
						id = (String) mv.getLeft();
						dt = mv.getRight();
						// A MultiValue with a String id and a null or Date right side already has
						// the target shape and is returned unchanged; any other right side is
						// converted through toDate below.
						if (dt == null || dt instanceof Date) {
							return mv;
						}
					}
				} else {
					logger.error("Unexpected baseline object (" + object.getClass() + "): " + object);
				}
				if (StringUtils.isNotBlank(id)) {
					result = new MultiValue<>(id, toDate(dt));
				}
			}
			return result;
		}

		/** @return {@link #baseline}'s {@link MultiValue#getLeft()} if any. */
		public String getBaselineId() {
			return baseline != null ? baseline.getLeft() : null;
		}

		/** @return {@link #baseline}'s {@link MultiValue#getRight()} if any. */
		public Date getBaselineDate() {
			return baseline != null ? baseline.getRight() : null;
		}

		/** Sets {@link #baseline}'s {@link MultiValue#getRight()}, if there is a baseline id and the date is valid. */
		public void setBaselineDate(Object date) {
			String baselineId = getBaselineId();
			Date baselineDate = toDate(date);
			// A baseline date is only recorded together with an existing baseline id; an
			// ImportInfo without a baseline keeps none after this call.
			if (baselineId != null && baselineDate != null) {
				baseline = new MultiValue<>(baselineId, baselineDate);
			}
		}

		/** @return {@link #getBaselineDate()} if any; {@link #getDate()} otherwise. */
		public Date getNewerThan() {
			Date result = getBaselineDate();
			return result != null ? result : getDate();
		}

		/**
		 * Compares the import date and the baseline id only. The baseline date is ignored, so an
		 * ImportInfo whose baseline date was back-filled later still equals one read before the
		 * back-fill.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof ImportInfo) {
				ImportInfo other = (ImportInfo) obj;
				return (date == null ? other.getDate() == null : date.equals(other.getDate())) &&
						NamedDto.compareString(getBaselineId(), other.getBaselineId()) == 0;
			}
			return false;
		}
		
		/**
		 * Produces the map stored as lastImport, or null when there is no date. With a date format
		 * the dates become display text; without one they are epoch milliseconds. The baseline is
		 * written as an id and date map when its date is known, otherwise as the bare id string.
		 */
		public Map<String, Object> toMap(FancyDateFormat dateFormat) {
			Map<String, Object> result = null;
			if (date != null) {
				result = new LinkedHashMap<>(4);
				result.put("date", dateFormat != null ? dateFormat.format(date) : Long.valueOf(date.getTime()));
				String baselineId = getBaselineId();
				if (baselineId != null) {
					Date baselineDate = getBaselineDate();
					if (baselineDate != null) {
						Map<String, Object> baselineInfo = new LinkedHashMap<>(4);
						baselineInfo.put("id", baselineId);
						baselineInfo.put("date", dateFormat != null ? dateFormat.format(baselineDate) : Long.valueOf(baselineDate.getTime()));
						result.put("baseline", baselineInfo);
					} else {
						result.put("baseline", baselineId);
					}
				}
			}
			return result;
		}

		/**
		 * Used to attach the last import to module nodes sent to the client, with the dates
		 * formatted when a date format is given.
		 */
		public JsonNode toJSON(FancyDateFormat dateFormat) {
			return AbstractJsonController.jsonMapper.valueToTree(toMap(dateFormat));
		}
	}
	
	/**
	 * Pairs the tracker bound to a DOORS module with that binding's last import. The last import
	 * is replaced while a baseline set plan moves a module forward, and the tracker is null for
	 * modules the plan tracks without a binding.
	 */
	public static class TrackerImportInfo {
		private TrackerDto tracker;
		private ImportInfo lastImport;
		
		/**
		 * Constructor.
		 *
		 * @param tracker the {@link #tracker} to use
		 * @param lastImport the {@link #lastImport} to use
		 */
		public TrackerImportInfo(TrackerDto tracker, ImportInfo lastImport) {
			this.tracker = tracker;
			this.lastImport = lastImport;
		}

		/** @return the tracker*/
		public TrackerDto getTracker() {
			return tracker;
		}

		/** @return the lastImport */
		public ImportInfo getLastImport() {
			return lastImport;
		}

		/** @param lastImport the lastImport to set */
		public void setLastImport(ImportInfo lastImport) {
			this.lastImport = lastImport;
		}
	}
	
	/**
	 * The user and target tracker of a DOORS import, as given to a {@link DoorsImportExtensionFactory}.
	 */
	public static class ImportContext {
		private final UserDto user;
		private final TrackerDto tracker;

		public ImportContext(UserDto user, TrackerDto tracker) {
			this.user = user;
			this.tracker = tracker;
		}

		/** @return the user who runs the import */
		public UserDto getUser() {
			return user;
		}

		/** @return the tracker the module is imported into */
		public TrackerDto getTracker() {
			return tracker;
		}
	}

	/** 
	 * A remote loader of meta data from the DOORS agent of a specific DOORS module.
	 */
	public class MetaDataLoader implements Callable<JsonNode>, DoorsBridgeAction<JsonNode> {

		private HttpServletRequest request;
		private DoorsBridge remote;
		private String module;
		private String baseline;

		/**
		 * remote is the bridge used by the Callable form. Passing null marks a top-level load:
		 * call(bridge) then appends the proxy attributes for attachments, comments and history.
		 * Loaders built by MergedMetaDataLoader carry a bridge and leave those attributes to the
		 * merged result.
		 */
		public MetaDataLoader(HttpServletRequest request, DoorsBridge remote, String module, String baseline) {
			this.request = request;
			this.remote = remote;
			this.module = module;
			this.baseline = baseline;
		}

		/**
		 * Callable entry used by thread pools. A RestClientException is handed to handle, which
		 * always throws, so the translated exception propagates and the rethrow after it is never
		 * reached.
		 */
		@Override
		public JsonNode call() throws Exception {
			try {
				return call(remote);
			} catch (RestClientException ex) {
				handle(null, null, ex);
				throw ex;
			}
		}

		/**
		 * @return {@link DoorsBridge#getAttributes(String, String)} for this module and baseline.
		 */
		@Override
		public JsonNode call(DoorsBridge bridge) throws Exception {
			// Asks the bridge for the module's attribute and link type definitions at the given
			// baseline; getLoaders passes a null baseline for a module's head.
			JsonNode result = bridge.getAttributes(module, baseline);
			if (result != null && result.isObject()) {
				JsonNode attribs = result.get("attributes");
				ArrayNode fields;
				// A missing or empty attribute array is replaced by a fresh empty array on the
				// result, so the proxy attributes can still be appended to it.
				if (attribs != null && attribs.isArray() && attribs.size() > 0) {
					fixPrincipalAttributes(attribs);
					fields = (ArrayNode) attribs;
				} else {
					((ObjectNode) result).set("attributes", fields = AbstractJsonController.jsonMapper.createArrayNode());
				}
				// Only a top-level load adds the proxy attributes. Adding them per module inside a
				// merged load would create duplicates, so MergedMetaDataLoader adds them once to
				// the merged list instead.
				if (remote == null) {
					addProxyAttributes(fields);
				}
				JsonNode linkTypes = result.get("linkTypes");
				if (linkTypes != null && linkTypes.isArray() && linkTypes.size() > 0) {
					for (JsonNode linkType : linkTypes) {
						if (linkType != null && linkType.isObject()) {
							// Attributes of each link type receive the same memberType default as
							// module attributes.
							fixPrincipalAttributes(linkType.get("attributes"));
						}
					}
				}
			}
			return result;
		}

		/** Sets a missing "memberType" of attributes of type 5 to 2. */
		protected void fixPrincipalAttributes(JsonNode attribs) {
			if (attribs != null && attribs.isArray() && attribs.size() > 0) {
				for (JsonNode attrib : attribs) { // fix missing "memberType"
					if (attrib != null && attrib.isObject() &&
						AbstractJsonController.getInt(attrib, "type") == 5 &&
						!attrib.has("memberType")) {

						((ObjectNode) attrib).set("memberType", IntNode.valueOf(2));
					}
				}
			}
		}

		/** @return an attribute tuned for its purpose. */
		protected ObjectNode getAttributeToImport(String name, TrackerLayoutLabelDto field, UserDto user) {
			// Starts from the JSON form of the target tracker field, removes its id and renames it
			// to the proxy name, so the client lists it as a DOORS attribute. Label and tooltip
			// come from the message keys doors.bridge.<name>.label and .tooltip; the label falls
			// back to the name itself.
			ObjectNode attribute = TrackerSyncConfigurationDto.attributeToImportToJson(field, user, request, request.getLocale(), trackerItemManager.getMessageSource());
			attribute.remove("id");
			attribute.set("name", TextNode.valueOf(name));
			attribute.set("label", TextNode.valueOf(trackerItemManager.getText(request, "doors.bridge." + name + ".label", name)));
			attribute.set("description", TextNode.valueOf(trackerItemManager.getText(request, "doors.bridge." + name + ".tooltip", null)));
			// The history proxy loses the editable flag, while the attachment and discussion
			// proxies are marked editable.
			if ("history".equals(name)) {
				attribute.remove("editable");
			} else {
				attribute.set("editable", BooleanNode.TRUE);
			}
			return attribute;
		}

		/** Append proxy attributes for attachments, comments and history. */
		public ArrayNode addProxyAttributes(ArrayNode fields) {
			// Without a request there is no current user or locale for message lookup, so the list
			// is returned unchanged.
			if (request != null && fields != null) {
				UserDto user = ControllerUtils.getCurrentUser(request);
				fields.add(getAttributeToImport("attachments", TrackerImportConfigurationDto.ATTACHMENTS, user));
				fields.add(getAttributeToImport("discussions", TrackerImportConfigurationDto.COMMENTS, user));
				fields.add(getAttributeToImport("history", TrackerImportConfigurationDto.HISTORY, user));
			}
			return fields;
		}
	};

	/**
	 * Collects the meta data of several modules and baselines and merges the attributes, options
	 * and link types into one result.
	 */
	public class MergedMetaDataLoader implements DoorsBridgeAction<JsonNode> {
		private HttpServletRequest request;
		/**
		 * Maps each module id to the baselines whose meta data is wanted. A null collection means
		 * the head revision only; an empty collection means nothing is loaded for that module, as
		 * getLoaders shows.
		 */
		private Map<String, ? extends Collection<String>> moduleBaselines;

		/**
		 * Accumulates one attribute, identified by type and name, across modules. The first JSON
		 * node seen is kept and mutated, each module that defines the attribute is passed to
		 * addModule, and options are merged by name, each option also collecting its modules.
		 */
		public class MergedAttrib {
			private ObjectNode attrib;
			private Map<String, ObjectNode> options;

			/**
			 * The options array is removed here and rebuilt by toAttribute from the merged map, so
			 * options appear in first-seen order with one entry per name.
			 */
			public MergedAttrib(JsonNode module, ObjectNode attribute) {
				super();

				this.attrib = attribute;

				this.attrib.set("modules", jsonMapper.createArrayNode());
				addModule(this.attrib, module);

				mergeOptions(module, this.attrib.remove("options"));
			}

			public void merge(JsonNode module, JsonNode attribute) {
				if ( module != null && attribute != null && attribute.isObject() ) {
					addModule(this.attrib, module);

					// Flags are combined with OR: once any module marks the attribute editable,
					// hidden or dxl, the merged attribute keeps true, and a later false never
					// clears it.
					if ( getBoolean(attribute, "editable") )
						attrib.set("editable", BooleanNode.TRUE);
					if ( getBoolean(attribute, "hidden") )
						attrib.set("hidden", BooleanNode.TRUE);
					if ( getBoolean(attribute, "dxl") )
						attrib.set("dxl", BooleanNode.TRUE);

					mergeOptions(module, attribute.get("options"));
				}
			}

			protected void mergeOptions(JsonNode module, JsonNode optionArray) {
				if ( optionArray != null && optionArray.isArray() && optionArray.size() > 0 ) {
					if ( this.options == null )
						this.options = new LinkedHashMap<String, ObjectNode>(optionArray.size());

					for( JsonNode option : optionArray )
						mergeOption(module, option);
				}
			}

			/**
			 * The first option node with a textual name becomes the representative and gets a
			 * modules array; later options with the same name only add their module. Options
			 * without a textual name are dropped.
			 */
			protected void mergeOption(JsonNode module, JsonNode option) {
				if ( option != null && option.isObject() ) {
					JsonNode optName = option.get("name");

					if ( optName != null && optName.isTextual() ) {
						String name = optName.asText();
						ObjectNode exists = this.options.get(name);

						if ( exists == null ) {
							this.options.put(name, exists = (ObjectNode) option);
							exists.set("modules", jsonMapper.createArrayNode());
						}

						addModule(exists, module);
					}
				}
			}

			/**
			 * Writes the merged options back, or removes the key when no module contributed
			 * options. It rebuilds the array on each call, so it belongs after all modules have
			 * been merged.
			 */
			public ObjectNode toAttribute() {
				if ( this.options != null )
					this.attrib.set("options", jsonMapper.createArrayNode().addAll(this.options.values()));
				else
					this.attrib.remove("options");

				return this.attrib;
			}

			@Override
			public String toString() {
				return this.attrib.toString();
			}
		}

		/** for already merged link type */
		public class MergedLinkType {
			private ObjectNode linkDef;
			private Map<NamedDto, MergedAttrib> attributes;

			/**
			 * Link types are keyed by id in the caller; their attributes are merged into a
			 * per-link map using the same MergedAttrib logic as module attributes.
			 */
			public MergedLinkType(JsonNode module, ObjectNode linkType) {
				super();

				this.linkDef = linkType;

				this.linkDef.set("modules", jsonMapper.createArrayNode());
				addModule(this.linkDef, module);

				mergeAttributes(module, this.linkDef.remove("attributes"));
			}

			public void merge(JsonNode module, JsonNode linkType) {
				if ( module != null && linkType != null && linkType.isObject() ) {
					addModule(this.linkDef, module);
					mergeAttributes(module, linkType.get("attributes"));
				}
			}

			protected void mergeAttributes(JsonNode module, JsonNode attribs) {
				if ( attribs != null && attribs.isArray() && attribs.size() > 0 ) {
					if ( this.attributes == null )
						this.attributes = new LinkedHashMap<NamedDto, MergedAttrib>(attribs.size());

					for( JsonNode attrib : attribs )
						mergeAttribute(module, attrib, this.attributes);
				}
			}

			/**
			 * Emits the merged attributes in key order, or removes the key when no module
			 * contributed link attributes.
			 */
			public ObjectNode toLinkType() {
				if ( this.attributes != null ) {
					ArrayNode mergedAttributes = jsonMapper.createArrayNode();

					for( MergedAttrib mergedAttrib : this.attributes.values() )
						mergedAttributes.add(mergedAttrib.toAttribute());

					this.linkDef.set("attributes", mergedAttributes);
				} else {
					this.linkDef.remove("attributes");
				}

				return this.linkDef;
			}

			@Override
			public String toString() {
				return this.linkDef.toString();
			}
		}

		public MergedMetaDataLoader(HttpServletRequest request, Map<String, ? extends Collection<String>> moduleBaselines) {
			super();

			this.request = request;
			this.moduleBaselines = moduleBaselines;
		}

		/**
		 * Builds a head-only request: each non-blank id maps to null, which getLoaders turns into
		 * one loader for the head revision. With no ids moduleBaselines stays null, and call then
		 * returns null.
		 */
		public MergedMetaDataLoader(HttpServletRequest request, Collection<String> moduleIds) {
			super();

			this.request = request;

			if ( moduleIds != null && moduleIds.size() > 0 ) {
				Map<String, Collection<String>> moduleHeadRevs = new LinkedHashMap<String, Collection<String>>(moduleIds.size());

				for( String moduleId : moduleIds ) {
					if ( StringUtils.isNotBlank(moduleId) )
						moduleHeadRevs.put(moduleId, null);
				}

				this.moduleBaselines = moduleHeadRevs;
			}
		}

		/**
		 * Creates a loader per module and baseline, merges their attributes and link types into
		 * sorted maps, and emits them as arrays together with the modules that were loaded. Up to
		 * 8 modules load one after another on this thread; more run in a pool. Returns null when
		 * there is nothing to load.
		 */
		@Override
		public JsonNode call(DoorsBridge bridge) throws Exception {
			ObjectNode result = null;
			ObjectNode meta;
			Map<String, Map<String, MetaDataLoader>> moduleLoaders;
			MetaDataLoader loader;
			Map<NamedDto, MergedAttrib> mergedAttributes;
			Map<String, MergedLinkType> mergedLinkTypes;
			ArrayNode attributes;
			ArrayNode linkTypes;

			moduleLoaders = getLoaders(bridge);

			if ( moduleLoaders != null && moduleLoaders.size() > 0 ) {
				// TreeMaps give a stable output order: attributes in the ordering of their
				// NamedDto keys, link types by id.
				mergedAttributes = new TreeMap<NamedDto, MergedAttrib>();
				mergedLinkTypes = new TreeMap<String, MergedLinkType>();
				loader = null;
				meta = result = jsonMapper.createObjectNode();

				result.set("modules", jsonMapper.createArrayNode());

				if ( moduleLoaders.size() > 8 ) {
					ExecutorService executor;
					int nThreads;

					// Threads grow with the module count: 9 to 16 modules get 2 threads, 17 to 32
					// get 3, more get 4. Example: 20 modules load on 3 threads.
					nThreads = moduleLoaders.size() > 32 ? 4 : (moduleLoaders.size() > 16 ? 3 : 2);
					nThreads = Math.min(nThreads, moduleLoaders.size());

					executor = Executors.newFixedThreadPool(nThreads);
					try {
						loader = collectAndMerge(bridge, executor, moduleLoaders, submit(executor, moduleLoaders), result, mergedAttributes, mergedLinkTypes);
					} finally {
						// The pool is shut down in finally, so a failed collection does not leave
						// idle worker threads behind; shutdown lets running loads finish but
						// accepts no new ones.
						executor.shutdown();
					}
				} else {
					loader = loadAndMerge(moduleLoaders, result, mergedAttributes, mergedLinkTypes);
				}

				attributes = jsonMapper.createArrayNode();
				linkTypes = jsonMapper.createArrayNode();

				for( MergedAttrib merged : mergedAttributes.values() )
					attributes.add(merged.toAttribute());
				// The proxy attributes are appended once to the merged list. The loader is used
				// only for its request, because these loaders carry the bridge and therefore
				// skipped the proxy step themselves.
				loader.addProxyAttributes(attributes);

				for( MergedLinkType merged : mergedLinkTypes.values() )
					linkTypes.add(merged.toLinkType());

				meta.set("attributes", attributes);
				meta.set("linkTypes", linkTypes);
			}

			return result;
		}

		/**
		 * A null baseline collection yields one loader keyed by null (head); a non-empty one
		 * yields one loader per baseline; an empty one yields none, and blank module ids are
		 * skipped. The maps are HashMaps, so load and merge order does not follow the request
		 * order.
		 */
		protected Map<String, Map<String, MetaDataLoader>> getLoaders(DoorsBridge bridge) {
			Map<String, Map<String, MetaDataLoader>> moduleLoaders;
			Map<String, Map<String, MetaDataLoader>> whatsNew;
			Map<String, MetaDataLoader> loaders;
			Collection<String> baselines;
			String moduleId;

			moduleLoaders = Collections.<String, Map<String, MetaDataLoader>> emptyMap();
			if ( this.moduleBaselines != null && this.moduleBaselines.size() > 0 ) {
				whatsNew = new HashMap<String, Map<String, MetaDataLoader>>(this.moduleBaselines.size());

				for( Map.Entry<String, ? extends Collection<String>> module : this.moduleBaselines.entrySet() ) {
					moduleId = module.getKey();
					baselines = module.getValue();

					if ( StringUtils.isNotBlank(moduleId) ) {
						loaders = null;

						if ( baselines == null ) {
							loaders = Collections.singletonMap((String) null, new MetaDataLoader(this.request, bridge, moduleId, null));
						} else if ( baselines.size() > 0 ) {
							loaders = new HashMap<String, MetaDataLoader>(baselines.size());

							for( String baseline : baselines )
								loaders.put(baseline, new MetaDataLoader(this.request, bridge, moduleId, baseline));
						}

						if ( loaders != null && loaders.size() > 0 )
							whatsNew.put(moduleId, loaders);
					}
				}

				moduleLoaders = whatsNew;
			}

			return moduleLoaders;
		}

		/**
		 * Sequential path: each result is merged as soon as it arrives, and the first failure
		 * propagates at once without retry. The last loader is returned so the caller can add the
		 * proxy attributes through it.
		 */
		protected MetaDataLoader loadAndMerge(Map<String, Map<String, MetaDataLoader>> moduleLoaders, ObjectNode result, Map<NamedDto, MergedAttrib> attributes, Map<String, MergedLinkType> linkTypes) throws Exception {
			MetaDataLoader last = null;

			if ( moduleLoaders != null && moduleLoaders.size() > 0 ) {
				for( Map<String, MetaDataLoader> baselines : moduleLoaders.values() ) {
					if ( baselines != null && baselines.size() > 0 ) {
						for( MetaDataLoader loader : baselines.values() ) {
							if ( loader != null ) {
								merge(loader.call(), result, attributes, linkTypes);
								last = loader;
							}
						}
					}
				}
			}

			return last;
		}

		/**
		 * Submits every loader and keeps the futures keyed by module and baseline, the same keys
		 * as moduleLoaders, so collectAndMerge can find the loader behind a failed future and
		 * resubmit it.
		 */
		protected Map<String, Map<String, Future<JsonNode>>> submit(ExecutorService executor, Map<String, Map<String, MetaDataLoader>> moduleLoaders) throws Exception {
			Map<String, Map<String, Future<JsonNode>>> moduleThreads;
			Map<String, Future<JsonNode>> threads;
			MetaDataLoader loader;

			moduleThreads = Collections.emptyMap();

			if ( moduleLoaders != null && moduleLoaders.size() > 0 ) {
				moduleThreads = new LinkedHashMap<String, Map<String, Future<JsonNode>>>(moduleLoaders.size());

				for( Map.Entry<String, Map<String, MetaDataLoader>> module : moduleLoaders.entrySet() ) {
					Map<String, MetaDataLoader> baselines = module.getValue();

					if ( baselines != null && baselines.size() > 0 ) {
						threads = new LinkedHashMap<String, Future<JsonNode>>(baselines.size());

						for( Map.Entry<String, MetaDataLoader> baseline : baselines.entrySet() ) {
							if ( (loader = baseline.getValue()) != null )
								threads.put(baseline.getKey(), executor.submit(loader));
						}

						moduleThreads.put(module.getKey(), threads);
					}
				}
			}

			return moduleThreads;
		}

		/**
		 * Waits on each future in turn and merges its result. A failure in the first or second
		 * round resubmits that loader into the next round; a failure in the third round rethrows
		 * the unwrapped cause. Rounds stop once nothing failed. Example: a load failing twice and
		 * then succeeding is merged in round three.
		 */
		protected MetaDataLoader collectAndMerge(DoorsBridge bridge, ExecutorService executor,
				Map<String, Map<String, MetaDataLoader>> moduleLoaders, Map<String, Map<String, Future<JsonNode>>> moduleThreads,
				ObjectNode result, Map<NamedDto, MergedAttrib> attributes, Map<String, MergedLinkType> linkTypes) throws Exception {
			Map<String, Map<String, Future<JsonNode>>> nextIteration;
			Map<String, Future<JsonNode>> baselines;
			Map<String, Future<JsonNode>> threads;
			Map<String, MetaDataLoader> loaders;
			MetaDataLoader loader;
			String moduleId;
			String baselineId;
			Future<JsonNode> inProgress;
			Throwable ex;

			loader = null;
			if ( moduleLoaders != null && moduleLoaders.size() > 0 ) {
				if ( moduleThreads != null && moduleThreads.size() > 0 ) {
					// max 3 iteration
					for( int iteration = 0; iteration < 3; iteration++ ) {
						// Holds only the resubmitted futures, so loads that already succeeded are
						// not merged a second time in the next round.
						nextIteration = null;

						logger.debug("Collecting retrieved meta data (" + (iteration + 1) + ". iteration)");

						// iterate over each module (in-progress) data
						for( Map.Entry<String, Map<String, Future<JsonNode>>> module : moduleThreads.entrySet() ) {
							// Merging happens on this thread only, one future at a time, so the
							// shared result node and maps are never touched by two threads at
							// once.
							moduleId = module.getKey();

							baselines = module.getValue();
							loaders = moduleLoaders.get(moduleId);

							if ( baselines != null && baselines.size() > 0 && loaders != null && loaders.size() > 0 ) {
								// iterate over each baseline's data
								for( Map.Entry<String, Future<JsonNode>> baseline : baselines.entrySet() ) {
									// The future's key matches the loader's key, which is how a
									// failed load finds the loader to rerun.
									baselineId = baseline.getKey();
									inProgress = baseline.getValue();

									if ( inProgress != null && (loader = loaders.get(baselineId)) != null ) {
										try {
											merge(inProgress.get(), result, attributes, linkTypes);
										} catch (Throwable e) {
											ex = e;
											// unwrap the cause of an ExecutionException
											if ( ex instanceof ExecutionException )
												ex = ex.getCause();

											// Logged at warn level even when a retry follows, so
											// every failed attempt is visible.
											logger.warn("Loading meta data of baseline \"" + baselineId + "\" of module \"" + moduleId + "\" failed", ex);
											// Rounds 0 and 1 resubmit; in round 2 the error is
											// rethrown, so each loader runs at most three times.
											if ( iteration < 2 ) {		// re-up on fail
												threads = null;

												if ( nextIteration == null ) {
													nextIteration = new LinkedHashMap<String, Map<String, Future<JsonNode>>>(moduleThreads.size());
												} else {
													threads = nextIteration.get(moduleId);
												}

												if ( threads == null )
													nextIteration.put(moduleId, threads = new LinkedHashMap<String, Future<JsonNode>>(baselines.size()));

												// The same loader instance is resubmitted; it only
												// holds the values given to its constructor, so a
												// rerun repeats the same request.
												threads.put(baselineId, executor.submit(loader));
											} else {		// rethrow on last
												if ( ex instanceof Exception )
													throw (Exception) ex;
												else if ( ex instanceof Error )
													throw (Error) ex;
											}
										}
									}
								}
							}
						}

						if ( nextIteration != null && nextIteration.size() > 0 )
							moduleThreads = nextIteration;
						else
							break;		// nothing to redo, no more iteration need
					}
				}
			}

			return loader;
		}

		/**
		 * Strips the attributes and linkTypes arrays from a loaded module node, merges their
		 * entries into the shared maps tagged with the module's id node, and adds the stripped
		 * node to result.modules. Nodes without an id are ignored.
		 */
		protected void merge(JsonNode module, ObjectNode result, Map<NamedDto, MergedAttrib> attributes,
				Map<String, MergedLinkType> linkTypes) {
			if ( module instanceof ObjectNode ) {
				JsonNode moduleId = module.get("id");

				if ( moduleId != null ) {
					ObjectNode moduleNode = (ObjectNode) module;
					JsonNode attribs = moduleNode.remove("attributes");
					JsonNode links;

					if ( attribs != null && attribs.isArray() && attribs.size() > 0 ) {
						for( JsonNode attrib : attribs )
							mergeAttribute(moduleId, attrib, attributes);
					}

					links = moduleNode.remove("linkTypes");
					if ( links != null && links.isArray() && links.size() > 0 ) {
						for( JsonNode link : links )
							mergeLinkType(moduleId, link, linkTypes);
					}

					addModule(result, moduleNode);
				}
			}
		}

		/**
		 * Adds module to the node's modules array unless an entry with the same id string is
		 * already there; the array is created on demand. A module whose id cannot be read as a
		 * string is not added.
		 */
		protected void addModule(ObjectNode node, JsonNode module) {
			ArrayNode modules;
			String moduleId;

			moduleId = getString(module, "id");
			if ( node != null && moduleId != null ) {
				modules = (ArrayNode) node.get("modules");
				if ( modules == null )
					node.set("modules", modules = jsonMapper.createArrayNode());

				boolean exists = false;
				if ( modules.size() > 0 ) {
					for( JsonNode existing : modules ) {
						if ( StringUtils.equals(getString(existing, "id"), moduleId) ) {
							exists = true;

							break;
						}
					}
				}

				if ( !exists )
					modules.add(module);
			}
		}

		/**
		 * Attributes are keyed by a NamedDto built from type and name. When the NamedDto ordering
		 * gives 0, the anonymous subclass lets IdentifiableDto.compare decide, so the TreeMap
		 * merges two attributes only when both orderings call them equal.
		 */
		protected void mergeAttribute(JsonNode moduleId, JsonNode attribute, Map<NamedDto, MergedAttrib> attributes) {
			MergedAttrib merged;

			if ( attribute != null && attribute.isObject() ) {
				NamedDto key = new NamedDto(getInteger(attribute, "type"), getString(attribute, "name")) {
					/** {@inheritDoc} */
					@Override
					public int compareTo(Object obj) {
						int result = super.compareTo(obj);

						if ( result == 0 )
							result = IdentifiableDto.compare(this, (NamedDto) obj);

						return result;
					}
				};

				merged = attributes.get(key);

				// The first node for a key is handed to MergedAttrib, which mutates it in place
				// and keeps it as the merged attribute.
				if ( merged == null )
					attributes.put(key, new MergedAttrib(moduleId, (ObjectNode) attribute));
				else
					merged.merge(moduleId, attribute);
			}
		}

		/**
		 * Link types without an id are dropped; others are merged per id across modules.
		 */
		protected void mergeLinkType(JsonNode moduleId, JsonNode linkType, Map<String, MergedLinkType> linkTypes) {
			MergedLinkType merged;
			String id;

			if ( linkType != null && linkType.isObject() ) {
				id = getString(linkType, "id");

				if ( id != null ) {
					merged = linkTypes.get(id);

					if ( merged == null )
						linkTypes.put(id, new MergedLinkType(moduleId, (ObjectNode) linkType));
					else
						merged.merge(moduleId, linkType);
				}
			}
		}
	}

	/**
	 * Loads the baselines of many modules in parallel, one BaselinesLoader per module seeded with
	 * its last import, so only newer baselines come back. Modules whose node is flagged deleted
	 * are skipped. The result lacks modules whose load failed three times or failed with a message
	 * containing "deleted".
	 */
	public class BulkBaselinesLoader implements DoorsBridgeAction<Map<String, JsonNode>> {

		/**
		 * Keyed by module id. Values are inspected only for a deleted flag and only when they are
		 * ObjectNodes, so a map of TrackerImportInfo can be passed here as well.
		 */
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
			if (modules != null && modules.size() > 0) {
				// At most 8 threads, fewer when there are fewer modules; 3 modules run on 3
				// threads.
				ExecutorService executor = Executors.newFixedThreadPool(Math.min(8, modules.size()));
				try {
					Map<String, BaselinesLoader> loaders = new HashMap<String, BaselinesLoader>(modules.size());
					Map<String, Future<JsonNode>> threads = new LinkedHashMap<String, Future<JsonNode>>(modules.size());
					for (Map.Entry<String, ?> module : modules.entrySet()) {
						// The loader shares the TrackerImportInfo's ImportInfo object, so a
						// baseline date it back-fills becomes visible to the caller.
						TrackerImportInfo target = (moduleImport != null ? moduleImport.get(module.getKey()) : null);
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
							// Holds only resubmitted futures for the next round; a null map after
							// a round means nothing needs another try.
							Map<String, Future<JsonNode>> jobs = null;
							logger.debug("Collecting retrieved baseline information (" + (i + 1) + ". iteration)");
							for (Map.Entry<String, Future<JsonNode>> thread : threads.entrySet()) {
								String moduleId = thread.getKey();
								try {
									// get blocks on each future in submission order; only
									// successful loads are put, so a retry success in a later
									// round never collides with an earlier entry.
									JsonNode module = thread.getValue().get();
									result.put(moduleId, module);
								} catch (Throwable e) {
									Throwable ex = e;
									if (ex instanceof ExecutionException) {
										ex = ex.getCause();
									}
									logger.warn("Loading baselines of module \"" + moduleId + "\" failed", ex);
									// A failure whose message mentions "deleted" is not retried,
									// and nothing is retried in the third round; those modules
									// simply stay missing from the result.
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
							if (jobs != null && jobs.size() > 0) {
								threads = jobs;
							} else {
								break;
							}
						}
					}
				} finally {
					executor.shutdown();
				}
			}
			return result;
		}

	}

	/**
	 * Carries the baseline import that failed together with the results of the baselines imported
	 * before it in the same sequence, so importModuleBaselines can still record the partial
	 * success of that tracker.
	 */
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

	/**
	 * Creates, in its own transaction, the tracker that one DOORS module imports into unless a
	 * tracker is already bound to the module, and stores the module reference and a
	 * module-specific copy of the mapping as the tracker's remote settings.
	 */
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
			// The lookup, creation and settings all run inside one transaction callback.
			// createModuleTargetTrackers resubmits a builder whose transaction ended in a
			// deadlock.
			return trackerManager.doInTransaction(new TransactionCallback<TrackerDto>() {

				@Override
				public TrackerDto doInTransaction(TransactionStatus transaction) throws Exception {
					UserDto user = ControllerUtils.getCurrentUser(request);
					ReferenceDto<?> module = getModuleReference(moduleId);
					// Checked inside the transaction, so a tracker already bound to this module,
					// for example by an earlier attempt, is returned instead of a second one being
					// created.
					TrackerDto target = getRemoteTracker(module, DOORS_MODULE_FLD_ID);
					if (target != null) {
						return target;
					}
					trackerManager.create(request, transaction, user, tracker, null, false);
					// The reference gets the hex module id as its name; setRemoteReference writes
					// that name back into the settings as the module id.
					module.setName(moduleId);
					setRemoteSettings(request, user, transaction, tracker, new VersionReferenceDto(module, DOORS_MODULE_FLD_ID), null, "DOORS Sync", getMapping());
					return tracker;
				}

			});
		}

		/**
		 * A node without a modules array applies to every module; otherwise it applies only when
		 * one entry's id equals this module id. The array is removed as a side effect, so the
		 * stored mapping holds no merge bookkeeping.
		 */
		protected boolean isForModule(JsonNode node) {
			if (node instanceof ObjectNode) {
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

		/**
		 * Drops options that were merged in from other modules only.
		 */
		protected void checkOptions(JsonNode options) {
			if (options != null && options.isArray() && options.size() > 0) {
				for (Iterator<JsonNode> it = options.elements(); it.hasNext();) {
					if (!isForModule(it.next())) {
						it.remove();
					}
				}
			}
		}

		/**
		 * An attribute kept for this module also has its option list filtered to this module.
		 */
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

		/**
		 * A link type kept for this module also has its attributes, and their options, filtered to
		 * this module.
		 */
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

		/**
		 * Works on a deep copy because every builder of one request shares the same mapping node
		 * and the filters remove entries and modules arrays. The project, folder, modules and
		 * template keys belong to the request, not to one tracker, and are removed.
		 */
		public ObjectNode getMapping() {
			ObjectNode result = null;
			if (mapping != null && mapping.isObject()) {
				result = (ObjectNode) mapping.deepCopy();
				result.remove("project");
				result.remove("folder");
				result.remove("modules");
				result.remove("template");
				checkAttribs(result.get("fields"));
				checkLinks(result.get("links"));
			}
			return result;
		}

	}

	/**
	 * Fetches a module's baselines and drops those not created after the last import's cut-off,
	 * then records that cut-off as newerThan on the module node. If the last import names a
	 * baseline without a date, the baseline's creation date found in the list is written into
	 * lastImport, which the caller shares.
	 */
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

		/**
		 * Callable entry for thread pools; a RestClientException is translated by handle, which
		 * always throws.
		 */
		@Override
		public JsonNode call() throws Exception {
			try {
				return call(remote);
			} catch (RestClientException ex) {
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
				// Both values come from lastImport: the last baseline id, and the cut-off, which
				// is the baseline date when known and the import date otherwise.
				String lastBaseline = getLastBaseline();
				Date newerThan = getNewerThan();
				if (dateFormat != null) {
					// Display strings are added only when a date format is given; planning code
					// passes null and keeps raw values.
					moduleNode.set("lastModifiedAt", TextNode.valueOf(dateFormat.format(bridge.getDate(moduleNode, "Last Modified On"))));
				}
				JsonNode baselines = moduleNode.get("baselines");
				if (baselines != null && baselines.isArray() && baselines.size() > 0) {
					for (Iterator<JsonNode> it = baselines.elements(); it.hasNext();) {
						JsonNode baseline = it.next();
						if (baseline instanceof ObjectNode) {
							Date createdAt = bridge.getDate(baseline, "Created On");
							// Meeting the last imported baseline moves the cut-off to its creation
							// date, so it is dropped and later entries are compared with its date.
							// Example: import date 1000, last baseline B with no stored date; A at
							// 700 is dropped against 1000, B at 800 becomes the cut-off and is
							// dropped, C at 900 is kept.
							if (StringUtils.equals(AbstractJsonController.getString(baseline, "id"), lastBaseline)) {
								newerThan = createdAt;
							}
							// A baseline is kept only when created strictly after the cut-off; an
							// equal timestamp is dropped.
							if (newerThan != null && !createdAt.after(newerThan)) {
								it.remove();
								continue;
							}
							ObjectNode baselineNode = (ObjectNode) baseline;
							// Dates are rewritten as epoch milliseconds so sortBaselineSets and
							// NodesByDateComparator can read them with asLong.
							baselineNode.set("Created On", LongNode.valueOf(createdAt.getTime()));
							if (dateFormat != null) {
								baselineNode.set("createdAt", TextNode.valueOf(dateFormat.format(createdAt)));
							}
						}
					}
				}
				if (newerThan != null) {
					moduleNode.set("newerThan", LongNode.valueOf(newerThan.getTime()));
					// Back-fills the missing baseline date into the shared ImportInfo;
					// getNewerThan and later planning steps then see that date.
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

	/**
	 * Imports one module's baselines into one tracker in the listed order, each as its own
	 * synchronization. The previous baseline's date becomes newerThan for the next, so every step
	 * after the first is incremental. A failure stops the sequence and is wrapped, with the
	 * results so far, in ImportException.
	 */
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
				// Direction 1 and the mirroring flag are the same for every baseline; only
				// baseline and newerThan change between steps.
				params.put("direction", 1);
				params.put("mirroring", mirroring);
				result = new ArrayList<MultiValue<ImportInfo, SyncStatistics>>(baselines.size());
				for (MultiValue<String, Date> baseline : baselines) {
					// Entries without an id or a date are skipped and do not move newerThan
					// forward.
					if (baseline != null && baseline.getLeft() != null && baseline.getRight() != null) {
						// The import time is taken before the import runs and is recorded with its
						// statistics.
						ImportInfo importInfo = new ImportInfo(new Date(), baseline);
						params.put("baseline", baseline.getLeft());
						params.put("newerThan", newerThan);
						try {
							result.add(new MultiValue<ImportInfo, SyncStatistics>(importInfo, newDoorsImport(request, trackerId, params)));
						} catch (Throwable ex) {
							throw new ImportException(importInfo, ex, result, "Importing baseline \"" + baseline.getLeft() + "\" into tracker #" + trackerId + " failed");
						}
						// Advances only after a successful import. Example: starting cut-off t0
						// and baselines B1 at t1 and B2 at t2 import B1 newer than t0, then B2
						// newer than t1.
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

	/**
	 * A null tracker is never applicable; otherwise the decision belongs to the type-based
	 * overload.
	 */
	public static boolean isApplicable(TrackerDto tracker) {
		return tracker != null && isApplicable(tracker.getType());
	}

	/**
	 * Parses a DOORS module id, given as a hexadecimal string.
	 */
	public static Integer getModuleId(String moduleId) {
		// Module ids arrive as hexadecimal strings; example: "1a" gives 26. Blank input gives
		// null, and text that does not parse, including values that do not fit a signed int, is
		// logged and gives null.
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
		// The reference id is null when the module id cannot be parsed.
		return new ReferenceDto<ReferableDto>(DOORS_MODULE_TYPE_ID, getModuleId(moduleId));
	}

	public static VersionReferenceDto<TrackerItemDto> getObjectReference(String moduleId, Integer objectId) {
		// The object id goes into the version slot of the reference; resolveTrackerItem reads it
		// back through getVersion.
		return new VersionReferenceDto<TrackerItemDto>(DOORS_MODULE_TYPE_ID, getModuleId(moduleId), objectId);
	}

	public DoorsImportController() {
		// Registers the user setting key for stored bridge logins and the DOORS configuration with
		// the base controller.
		super(UserSetting.DOORS_BRIDGE_LOGIN, DoorsImportConfiguration.config);
	}

	@Autowired
	@Override
	public void setScheduledJobManager(ScheduledJobManager scheduledJobManager) {
		// Besides the base wiring, registers this controller as handler for scheduled "DOORS Sync"
		// jobs; a null manager skips that.
		super.setScheduledJobManager(scheduledJobManager);
		if (scheduledJobManager != null) {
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
		// Only associations from the DOORS type carrying the module field id describe a DOORS
		// binding; anything else gives null. A binding whose target is a project is shown as a
		// folder binding and links to the baseline set import.
		if (association != null) {
			ReferenceDto<?> from = association.getFrom();
			if (from != null && DOORS_MODULE_TYPE_ID.equals(from.getTypeId())) {
				if (DOORS_MODULE_FLD_ID.equals(association.getFieldId())) {
					String ico = getIconUrl();
					String key = "doors.bridge.module.label";
					String txt = "Module";
					// Without validation the id is shown as eight hex digits; example: 26 shows as
					// 0000001a.
					String mod = ((from.getId() != null) ? String.format("%1$08x", from.getId()) : "null");
					String lnk = "importFromDOORS({0});";
					String svr = null;
					Throwable err = null;
					ReferenceDto<?> to = association.getTo();
					if (to != null && EntityCache.PROJECT_TYPE.equals(to.getTypeId())) {
						key = "doors.bridge.folder.label";
						txt = "Project/Folder";
						lnk = "importDoorsBaselineSets({0});";
					}
					// With validate, the node is fetched to show its path and its real kind from
					// the type switch. Any failure is logged and returned inside the data source
					// instead of being thrown.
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
							// A node without a path counts as not found; the exception thrown
							// below is caught right away and stored as err.
							if (node != null && node.isObject() && node.has("path")) {
								mod = node.get("path").asText();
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
					// The link is a script call with the target id filled in by MessageFormat;
					// there is no link when the target or its id is missing.
					return new RemoteSynchronizationController.RemoteDataSource("DOORS " + trackerManager.getText(request, key, txt), request.getContextPath() + ico, svr, mod, (to != null && to.getId() != null ? MessageFormat.format(lnk, to.getId().toString()) : null), err);
				}
			}
		}
		return null;
	}

	@Override
	public Collection<? extends NamedDto> getSynchronizationFields() {
		// The key fields of the configuration come first, then the history timestamp and sync
		// revision custom fields; the list is built once and reused.
		if (doorsSyncFields == null) {
			List<NamedDto> syncFields = new ArrayList<NamedDto>(DoorsImportConfiguration.KeyFields.size() + 2);
			syncFields.addAll(DoorsImportConfiguration.KeyFields.values());
			syncFields.add(new ReadOnlyNamedDto(TrackerLayoutLabelDto.getCustomFieldId(DOORS_HISTORY_TS), null)); // Doors Id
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
		// A blank URL gives true. A page containing the banner, followed by a /server reply with a
		// version, gives a text made of a fixed prefix, the version and, when reported, a build
		// number. Anything else, including any connection error, gives false.
		Object result = Boolean.TRUE;

		if (StringUtils.isNotBlank(url)) {
			result = Boolean.FALSE;
			try {
				RestHttpClient client = new RestHttpClient((RemoteConnection) null);
				// A String converter is added so the banner page can be read as plain text.
				client.getMessageConverters().add(new StringHttpMessageConverter());
				String response = client.getForObject(url, String.class);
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
		// Rebuilds a bridge error from its JSON body: known exception names become the matching
		// Java exception, with the REST error set as cause; other names are wrapped in a
		// RestClientException naming both. If the body cannot be read, the caught exception is
		// thrown as it is. This method always throws.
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

		// The in-process bridge manager wins when present; otherwise a REST client is created for
		// a server URL starting with http.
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
		// Runs the action through the inherited doRemote with the given connection; each endpoint
		// builds its own action.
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
				// A blank node asks for the whole hierarchy, any other value for that node's
				// children; the recursively and baselineSets flags pass straight to the bridge.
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
		// Missing query flags count as false, and this route always starts from the top of the
		// hierarchy.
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
		// An empty connection falls back to the current user's default connection, unlike the
		// hierarchy calls above.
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
		// A null remote makes the loader append the proxy attributes.
		return doInDoors(request, connection, new MetaDataLoader(request, null, moduleId, baselineId));
	}

	/**
	 * Loads the meta data of one DOORS module or merges the meta data of two or more DOORS modules.
	 */
	public JsonNode getMergedMetaData(HttpServletRequest request, RemoteConnection connection,
			Collection<String> modules) throws Exception {
		// Several ids go through MergedMetaDataLoader, a single id through a plain MetaDataLoader;
		// both fall back to the user's default connection. Null or empty input gives null.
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
		// Splits the path segment on commas, trims each part, and drops blanks and duplicates
		// while keeping order; example: "a, b,,a" gives [a, b].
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
		// A "modules" array of objects with ids takes precedence over the single "module" string;
		// entries without an id are skipped.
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
				// Reads at most length objects carrying only the preview attribute and renders
				// them as wiki markup: headings get outline numbers, tables are collected into a
				// WikiTable, image sources point at the bridge's attachment URL, and deleted
				// objects and unknown types are skipped.
				StringBuilder markup = new StringBuilder(8000);

				// get preview version of the module
				JsonNode content = bridge.getObjects(moduleId, baseline, Collections.singleton("preview"), null, length, null);
				if (content != null && content.isObject()) {
					JsonNode objects = content.get("objects");
					if (objects != null && objects.isArray() && objects.size() > 0) {
						Paragraph root = new Paragraph();
						// Maps heading object ids to their Paragraph so a child heading can find
						// its parent's numbering through pid.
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
								// While a table is open, each object is offered to it. Objects the
								// table accepts go no further; the first one it rejects closes and
								// renders the table and then gets normal handling.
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
									// A heading whose parent is not a known heading hangs under
									// root and starts a new top-level number.
									Paragraph parent = pid != null ? outline.get(pid) : null;
									headLevel = new Paragraph(parent != null ? parent : root);
									outline.put(id, headLevel);
									// Writes the wiki heading marker with the Paragraph's level,
									// then its outline number and the object's name.
									markup.append("\n!").append(headLevel.getLevel()).append(' ').append(headLevel).append(' ');
									markup.append(StringUtils.defaultString(getString(object, "name"))).append('\n');
									break;
								// Unsupported object types produce no markup at all.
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

						// When as many objects came back as were asked for, more may exist, so an
						// ellipsis marks the cut.
						if (length != null && objects.size() >= length) {
							markup.append("\\\\\n...\n");
						}
					}
				}

				// An empty module renders a localized information box instead of an empty page.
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
		// Without a length parameter the preview reads 50 objects.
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
		// A settings Map yields the module through DoorsImportConfiguration.getModule, a settings
		// JSON node through module.id. An unparsable id gives null; otherwise the reference is
		// named by the id string so it can be written back.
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
			result = new VersionReferenceDto<ReferableDto>(DOORS_MODULE_TYPE_ID, moduleNo, DOORS_MODULE_FLD_ID);
			result.setName(moduleId);
		}
		return result;
	}

	@Override
	protected void setRemoteReference(Object settings, VersionReferenceDto<?> reference) {
		// The reference name is written back as the module id; a reference that is not DOORS or
		// has no id removes the module key. Settings of any other type are left untouched.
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

    protected TrackerDto getModuleTracker(final ReferenceDto<ReferableDto> module) {
        return getRemoteTracker(module, DOORS_MODULE_FLD_ID);
    }

    @Override
    protected Map<String, Object> getRemoteItemReferences(final ReferenceDto<?> module, final TrackerDto tracker) {
        // Describes how associations from objects of this module are found: from the DOORS type
        // and module number to tracker items. Other references give an empty map.
        Map<String, Object> result = Collections.emptyMap();
        if (module != null && DOORS_MODULE_TYPE_ID.equals(module.getTypeId())) {
            result = new HashMap<>(4);
            result.put("fromTypeId", module.getTypeId());
            result.put("fromId", module.getId());
            result.put("toTypeId", EntityCache.TRACKER_ITEM_TYPE);
        }
        return result;
    }

    @Override
    public List<AssociationDto<?, ?>> getRemoteAssociations(final HttpServletRequest request, final UserDto user, final boolean validate) {
        return getRemoteAssociations(request, user, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, validate);
    }

    @RequestMapping(value = "/ajax/doors/mapping.spr", method = RequestMethod.GET)
    @ResponseView(value = "TrackerInfo")
    public TrackerDto checkModuleTracker(final HttpServletRequest request,
                                         @RequestParam("moduleId") final String moduleId,
                                         @RequestParam(value = "tracker_id", required = false) final Integer trackerId
    ) throws AccessRightsException, IllegalArgumentException {
        // With a tracker id, the tracker is loaded through isUserAdministrator and checked against
        // its existing binding, failing with a localized message when it already imported from a
        // different module. The result is the tracker already bound to the module, if any.
        final ReferenceDto<ReferableDto> moduleRef = getModuleReference(moduleId);
        if (trackerId != null) {
            final UserDto user = ControllerUtils.getCurrentUser(request);
            final TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));
            checkRemoteAssociation(moduleRef, DOORS_MODULE_FLD_ID, tracker, getDoorsModule(tracker), trackerManager.getText(
                request, "doors.bridge.tracker.import.immutable",
                "Cannot change the formal IBM Rational DOORS module to import from, because we did already import from the current DOORS module"
            ));
        }
        return getRemoteTracker(request, moduleRef, DOORS_MODULE_FLD_ID);
    }

    @RequestMapping(value = "/doors/{moduleId}/tracker", method = RequestMethod.GET)
    @ResponseView(value = "TrackerInfo")
    public TrackerDto getModuleTracker(final HttpServletRequest request,
                                       @PathVariable("moduleId") final String moduleId,
                                       @RequestParam(value = "tracker_id", required = false) final Integer trackerId
    ) throws AccessRightsException, IllegalArgumentException {
        return checkModuleTracker(request, moduleId, trackerId);
    }

    @RequestMapping(value = "/ajax/doors/settings.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getDoorsSettings(final HttpServletRequest request,
                                                @RequestParam("tracker_id") final Integer trackerId,
                                                @RequestParam(value = "version", required = false) final Integer version
    ) throws Exception {
        // Settings are loaded with the DOORS field filters and then converted. A module stored as
        // a string is replaced by the bridge's node for it, so the client sees its path and type;
        // when the bridge cannot be reached the string stays.
        final Map<String, Object> settings = getRemoteSettings(request, trackerId, version,
            DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, PossibleDoorsTargetFields, DoorsImportConfiguration.DesignatedCustomFields,
            DoorsImportConfiguration.DedicatedTargetFields);
        DoorsImportConfiguration.convert(settings);
        final Object module = settings.get("module");
        if (module instanceof String) {   // Must validate the module ID
            try {
                settings.put("module", doInDoors(request, RemoteConnection.valueOf(settings), new DoorsBridgeAction<JsonNode>() {
                    @Override
                    public JsonNode call(final DoorsBridge bridge) throws Exception {
                        return bridge.getNode((String) module, false, false);
                    }
                }));
            } catch (Throwable ex) {
                logger.warn("Could not validate module \"" + module + "\" in the DOORS settings of tracker #" + trackerId, ex);
            }
        }
        final Object attribs = settings.get("fields");
        // Without configured fields, DOORS attachments are mapped into the attachments field by
        // default.
        if (attribs == null) {
            final Map<String, Object> attachments = new LinkedHashMap<>(4);
            attachments.put("name", "attachments");
            attachments.put("target", TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID);
            settings.put("fields", Collections.singletonList(attachments));
        }
        return settings;
    }

    @RequestMapping(value = "/ajax/doors/settings.spr", method = RequestMethod.PUT)
    @ResponseView
    public void setDoorsSettings(final HttpServletRequest request,
                                 @RequestParam("tracker_id") final Integer trackerId,
                                 @RequestBody final JsonNode body
    ) throws Exception {
        // The message keys cover an immutable module binding, a module already associated with
        // another tracker, and a missing module.
        setRemoteSettings(request, trackerId, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, "DOORS Sync", body,
            "doors.bridge.tracker.import.immutable", "doors.bridge.module.associated.with", "doors.bridge.module.missing"
        );
    }

    @RequestMapping(value = "/ajax/doors/settings.spr", method = RequestMethod.DELETE)
    @ResponseView
    public void deleteDoorsSettings(final HttpServletRequest request,
                                    @RequestParam("tracker_id") final Integer trackerId
    ) throws Exception {
        deleteRemoteSettings(request, trackerId, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, "DOORS Sync");
    }

    @RequestMapping(value = "/tracker/{trackerId}/doors/settings", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getTrackerSettings(final HttpServletRequest request,
                                                  @PathVariable("trackerId") final Integer trackerId,
                                                  @RequestParam(value = "version", required = false) final Integer version
    ) throws Exception {
        return getDoorsSettings(request, trackerId, version);
    }

    @RequestMapping(value = "/tracker/{trackerId}/doors/settings", method = RequestMethod.PUT)
    @ResponseView
    public void setTrackerSettings(final HttpServletRequest request,
                                   @PathVariable("trackerId") final Integer trackerId,
                                   @RequestBody final JsonNode body
    ) throws Exception {
        setDoorsSettings(request, trackerId, body);
    }

    @RequestMapping(value = "/tracker/{trackerId}/doors/settings", method = RequestMethod.DELETE)
    @ResponseView
    public void deleteTrackerSettings(final HttpServletRequest request,
                                      @PathVariable("trackerId") final Integer trackerId
    ) throws Exception {
        deleteDoorsSettings(request, trackerId);
    }

    protected List<ObjectNode> getBaselineSets(final JsonNode baselineSetDefinitions, final JsonNode hierarchy,
        /* Output */
        final Map<String, ObjectNode> modules,
        /* Output */
        final Set<String> moduleIds
    ) {
        // Flattens baseline set definitions into baseline sets, each given a link back to its
        // definition. Modules of each definition go into modules, module ids named by a set's
        // baselines into moduleIds. Sets without baselines are dropped, and the list is sorted by
        // "Created On". With a hierarchy, a synthetic HEAD set covering every module found is
        // appended last.
        final List<ObjectNode> result = new ArrayList<>();
        if (baselineSetDefinitions != null && baselineSetDefinitions.isArray() && baselineSetDefinitions.size() > 0) {
            for (final JsonNode bsd : baselineSetDefinitions) {
                if (bsd instanceof ObjectNode) {
                    final ObjectNode baselineSetDefinition = (ObjectNode) bsd;
                    // The definition's modules and baselineSets arrays are removed, so the
                    // definition attached to each set does not nest all its sets again.
                    final JsonNode modulesInSet = baselineSetDefinition.remove("modules");
                    if (modulesInSet != null && modulesInSet.isArray() && modulesInSet.size() > 0 && modules != null) {
                        for (final JsonNode module : modulesInSet) {
                            if (module instanceof ObjectNode) {
                                final String id = getString(module, "id");
                                if (id != null) {
                                    modules.put(id, (ObjectNode) module);
                                }
                            }
                        }
                    }
                    final JsonNode baselineSetArray = baselineSetDefinition.remove("baselineSets");
                    if (baselineSetArray != null && baselineSetArray.isArray() && baselineSetArray.size() > 0) {
                        for (final JsonNode bs : baselineSetArray) {
                            if (bs instanceof ObjectNode) {
                                final ObjectNode baselineSet = (ObjectNode) bs;
                                final JsonNode baselines = baselineSet.get("baselines");
                                if (baselines != null && baselines.isObject() && baselines.size() > 0) {
                                    // Every set of one definition shares the same definition node.
                                    baselineSet.set("definition", baselineSetDefinition);
                                    if (moduleIds != null) {
                                        final Iterator<String> it = baselines.fieldNames();
                                        while (it.hasNext()) {
                                            moduleIds.add(it.next());
                                        }
                                    }
                                    result.add(baselineSet);
                                }
                            }
                        }
                    }
                }
            }
            if (result.size() > 1) {
                result.sort(new NodesByDateComparator("Created On"));
            }
        }
        if (hierarchy != null) {
            final ObjectNode headRevisions = jsonMapper.createObjectNode();
            // climbDown fills headRevisions with module id mapped to null, meaning the head
            // revision.
            climbDown(hierarchy, null, modules, moduleIds, headRevisions);
            if (headRevisions.size() > 0) {
                final ObjectNode headRevisionSet = jsonMapper.createObjectNode();
                headRevisionSet.set("id", TextNode.valueOf("HEAD"));
                headRevisionSet.set("Created By", TextNode.valueOf("System"));
                // The HEAD set is dated now; sortBaselineSets later gives it the largest date so
                // it sorts last.
                headRevisionSet.set("Created On", LongNode.valueOf(System.currentTimeMillis()));
                headRevisionSet.set("baselines", headRevisions);
                result.add(headRevisionSet);
            }
        }
        return result;
    }

    protected void climbDown(final JsonNode hierarchy, final String path,
        /* Output */
        final Map<String, ObjectNode> modules,
        /* Output */
        final Set<String> moduleIds,
        /* Output */
        final ObjectNode headRevisions
    ) {
        // Walks the children depth-first; type 3 nodes are modules, others are containers whose
        // name extends the path with a slash. Example: project P containing folder F with module M
        // gives M the path "P/F/M". A module already in modules keeps its entry and path.
        if (hierarchy != null && hierarchy.isArray() && hierarchy.size() > 0) {
            for (final JsonNode node : hierarchy) {
                if (node != null && node.isObject()) {
                    final String id = getString(node, "id");
                    final String name = getString(node, "name");
                    final int type = getInt(node, "type");
                    if (id != null && name != null) {
                        if (type == 3) {
                            ObjectNode module = modules.get(id);
                            if (module == null) {
                                module = (ObjectNode) node;
                                module.set("path", TextNode.valueOf(StringUtils.isBlank(path) ? name : (path + name)));
                                modules.put(id, module);
                            }
                            if (moduleIds != null) {
                                moduleIds.add(id);
                            }
                            headRevisions.set(id, NullNode.instance);
                        } else {
                            climbDown(node.get("children"), (StringUtils.isBlank(path) ? name : (path + name)) + "/", modules, moduleIds, headRevisions);
                        }
                    }
                }
            }
        }
    }

    public Map<String, TrackerImportInfo> getTrackerImportInfo(
        final HttpServletRequest request,
        final UserDto user, final Collection<String> moduleIds,
        /* Optional output */
        final Map<String, ObjectNode> modules,
        /* Optional output */
        final Set<Integer> trackerIds,
        /* Optional */
        final FancyDateFormat dateFormat
    ) {
        // Finds with one association query the tracker bound to each module id and the binding's
        // lastImport. Ids that are not hex are ignored and trackers at deletedLevel 9000 or above
        // are skipped. Optional outputs receive tracker data and last import on each module node,
        // and the bound tracker ids.
        Map<String, TrackerImportInfo> result = Collections.emptyMap();
        if (moduleIds != null && moduleIds.size() > 0) {            // Find the trackers associated with these DOORS modules
            // Maps parsed numbers back to the caller's strings so the result is keyed exactly by
            // the given ids.
            final Map<Integer, String> moduleNumbers = new HashMap<>(moduleIds.size());
            for (final String moduleId : moduleIds) {
                final Integer moduleNo = DoorsImportController.getModuleId(moduleId);
                if (moduleNo != null) {
                    moduleNumbers.put(moduleNo, moduleId);
                }
            }
            if (moduleNumbers.size() > 0) {
                final List<AssociationDto<?, ?>> associations = associationDao.findByItems(
                    null,
                    moduleNumbers.keySet(),
                    DOORS_MODULE_TYPE_ID.intValue(),
                    Collections.singletonList(AssociationTypeDto.DERIVED),
                    null,
                    null,
                    false
                );
                if (associations != null && associations.size() > 0) {
                    result = new HashMap<>(associations.size());
                    for (final AssociationDto<?, ?> association : associations) {
                        if (association != null && DOORS_MODULE_FLD_ID.equals(association.getFieldId())
                            && association.getTo() != null && association.getTo().getDto() instanceof TrackerDto) {
                            final String moduleId = moduleNumbers.get(association.getFrom().getId());
                            final TrackerDto tracker = (TrackerDto) association.getTo().getDto();
                            if (moduleId != null && tracker.getDeletedLevel() < 9000) { // skip deleted trackers
                                // A missing or dateless lastImport gives null through
                                // ImportInfo.of.
                                final ImportInfo lastImport = ImportInfo.of(association.getAttributes().getAttribute("lastImport"));
                                result.put(moduleId, new TrackerImportInfo(tracker, lastImport));
                                if (modules != null) {
                                    final ObjectNode module = modules.get(moduleId);
                                    if (module != null) {
                                        module.set("tracker", jsonMapper.valueToTree(ResponseViewHandler.prepare(tracker, "TrackerInfo", user, request, request.getLocale(), projectManager.getMessageSource())));
                                        if (lastImport != null) {
                                            module.set("lastImport", lastImport.toJSON(dateFormat));
                                        }
                                    }
                                }
                                if (trackerIds != null) {
                                    trackerIds.add(tracker.getId());
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @RequestMapping(value = "/ajax/doors/projectMapping.spr", method = RequestMethod.GET)
    @ResponseView(value = "NamedDto")
    public ProjectDto checkDoorsFolderProject(final HttpServletRequest request,
                                              @RequestParam("folderId") final String folderId,
                                              @RequestParam(value = "proj_id", required = false) final Integer projectId
    ) throws IllegalArgumentException {
        // Same check as checkModuleTracker for a folder bound to a project; the result is the
        // project already bound to the folder, if any.
        final ReferenceDto<ReferableDto> folderRef = getModuleReference(folderId);
        if (projectId != null) {
            final UserDto user = ControllerUtils.getCurrentUser(request);
            final ProjectDto project = projectManager.findById(user, projectId);
            checkRemoteAssociation(folderRef, DOORS_MODULE_FLD_ID, project, getRemoteAssociation(DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, project), trackerManager.getText(
                request, "doors.bridge.tracker.import.immutable",
                "Cannot change the formal IBM Rational DOORS module to import from, because we did already import from the current DOORS module"
            ));
        }
        return getTargetProject(folderRef, DOORS_MODULE_FLD_ID);
    }

    @RequestMapping(value = "/doors/{projectOrFolder}/project", method = RequestMethod.GET)
    @ResponseView(value = "NamedDto")
    public ProjectDto getDoorsFolderProject(final HttpServletRequest request,
                                            @PathVariable("projectOrFolder") final String projectOrFolder,
                                            @RequestParam(value = "proj_id", required = false) final Integer projectId
    ) throws IllegalArgumentException {
        return checkDoorsFolderProject(request, projectOrFolder, projectId);
    }

    @RequestMapping(value = "/ajax/doors/projectFolder.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getProjectDoorsFolder(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId) throws Exception {
        // Replaces a stored folder id with the bridge's node for it, as getDoorsSettings does for
        // modules, and removes any baselineSets entry from the response.
        final Map<String, Object> settings = getProjectSettings(request, projectId, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID);
        final Object node = settings.get("module");
        if (node instanceof String) {   // Must validate the node ID
            try {
                settings.put("module", doInDoors(request, RemoteConnection.valueOf(settings), new DoorsBridgeAction<JsonNode>() {
                    @Override
                    public JsonNode call(final DoorsBridge bridge) throws Exception {
                        return bridge.getNode((String) node, false, false);
                    }
                }));
            } catch (Throwable ex) {
                logger.warn("Could not validate folder \"" + node + "\" in the DOORS settings of project #" + projectId, ex);
            }
        }
        settings.remove("baselineSets");
        return settings;
    }

    @RequestMapping(value = "/ajax/doors/projectFolder.spr", method = RequestMethod.PUT)
    @ResponseView
    public void setProjectDoorsFolder(final HttpServletRequest request,
                                      @RequestParam("proj_id") final Integer projectId,
                                      @RequestBody final JsonNode body
    ) throws Exception {
        setProjectSettings(request, projectId, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, body,
            "doors.bridge.tracker.import.immutable", "doors.bridge.folder.associated.with"
        );
    }

    @Override
    protected void saveProjectSettings(UserDto user, AttributedDto attributes, Map<String, Object> settings) {
        // With baselineSets in the request, records them as the project's lastImport together with
        // user and time, and appends every non-HEAD set, stripped of display-only values and
        // stamped with the import info, to the stored history. Without them, only the set list is
        // removed from the existing lastImport. The base class then saves the remaining settings.
        List<Map<String, Object>> baselineSets = (List<Map<String, Object>>) settings.remove("baselineSets");
        if (baselineSets!=null && baselineSets.size()>0) {
            Map<String, Object> importInfo = new LinkedHashMap<>(4);
            importInfo.put("user", user.getId());
            importInfo.put("date", new Long(System.currentTimeMillis()));
            importInfo.put("baselineSets", baselineSets);
            attributes.setAttribute("lastImport", importInfo);
            // A copy without the sets serves as the stamp for each history entry, so no entry
            // embeds the whole batch.
            importInfo = new LinkedHashMap<>(importInfo);
            importInfo.remove("baselineSets");

            List<Map<String, Object>> baselineSetHistory = (List<Map<String, Object>>) attributes.getAttribute("baselineSets");
            if (baselineSetHistory!=null && !baselineSetHistory.isEmpty()) {
                // The stored list is copied before appending instead of being changed in place.
                baselineSetHistory = new ArrayList<>(baselineSetHistory);
            } else {
                baselineSetHistory = new ArrayList<>(baselineSets.size());
            }
            for (Map<String, Object> baselineSet : baselineSets) {
                if (baselineSet!=null && baselineSet.size()>0) {
                    // Remove calculated values from baseline set
                    baselineSet.remove("createdAt");
                    baselineSet.remove("status");
                    List<Map<String, Object>> modules = (List<Map<String, Object>>) baselineSet.get("modules");
                    if (modules!=null && modules.size()>0) {
                        for (Map<String, Object> module : modules) {
                            if (module!=null && module.size()>0) {
                                // Remove module details from baseline set
                                module.remove("tracker");
                                module.remove("lastImport");
                                module.remove("newerThan");
                                List<Map<String, Object>> baselines = (List<Map<String, Object>>) module.get("baselines");
                                if (baselines!=null && baselines.size()>0) {
                                    for (Map<String, Object> baseline : baselines) {
                                        if (baseline!=null && baseline.size()>0) {
                                            // Remove calculated dates from module's baseline
                                            baseline.remove("createdAt");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Object id = baselineSet.get("id");
                    // HEAD is synthetic and never enters the history; a real set is copied before
                    // being stamped.
                    if (id!=null && !"HEAD".equals(id)) {
                        baselineSet = new LinkedHashMap<>(baselineSet);
                        baselineSet.put("imported", importInfo);
                        baselineSetHistory.add(baselineSet);
                    }
                    // For a real set these removals act on the history copy, so history entries
                    // keep only the set's own fields while the entry in lastImport keeps its
                    // modules; for HEAD they act on the entry inside lastImport.
                    baselineSet.remove("modules");
                    baselineSet.remove("baselines");
                }
            }
            attributes.setAttribute("baselineSets", baselineSetHistory);
        } else {
            Map<String, Object> lastSync = (Map<String, Object>) attributes.getAttribute("lastImport");
            if (lastSync!=null) {
                lastSync.remove("baselineSets");
            }
        }
        super.saveProjectSettings(user, attributes, settings);
    }

    public JsonNode getImportedBaselineSets(HttpServletRequest request, UserDto user, ProjectDto project, FancyDateFormat dateFormat) {
        // Reads the project's stored set history and replaces each tracker reference in a set's
        // mapping with the tracker's display form, loading all referenced trackers in one query.
        // Trackers no longer found appear with the name "not found". Each set's imported info goes
        // through renderLastSync.
        JsonNode result = null;
        AssociationDto<?, ?> association = getRemoteAssociation(DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, project);
        if (association != null) {
            List<Map<String, Object>> baselineSets = (List<Map<String, Object>>) association.getAttributes().getAttribute("baselineSets");
            if (baselineSets != null && (result = jsonMapper.valueToTree(baselineSets)) != null && result.isArray()
                    && result.size() > 0) {
                Set<Integer> trackerIds = new TreeSet<>();
                for (JsonNode importedSet : result) {
                    if (importedSet != null && importedSet.isObject()) {
                        JsonNode mapping = importedSet.get("mapping");
                        if (mapping != null && mapping.isObject()) {
                            for (JsonNode tracker : mapping) {
                                Integer trackerId = getInteger(tracker, "id");
                                if (trackerId != null) {
                                    trackerIds.add(trackerId);
                                }
                            }
                        }
                        renderLastSync(request, user, importedSet.get("imported"), dateFormat);
                    }
                }
                if (trackerIds.size() > 0) {
                    Map<Integer, TrackerDto> trackers = PersistenceUtils
                            .createLookupMap(trackerManager.findById(null, trackerIds));
                    if (trackers != null && trackers.size() > 0) {
                        for (JsonNode importedSet : result) {
                            if (importedSet != null && importedSet.isObject()) {
                                JsonNode mapping = importedSet.get("mapping");
                                if (mapping != null && mapping.isObject()) {
                                    Iterator<Map.Entry<String, JsonNode>> it=mapping.fields();
                                    while (it.hasNext()) {
                                        Map.Entry<String, JsonNode> module = it.next();
                                        Integer trackerId = getInteger(module.getValue(), "id");
                                        TrackerDto tracker = trackerId != null ? trackers.get(trackerId) : null;
                                        if (tracker == null) {
                                            tracker = new TrackerDto(trackerId, "not found");
                                        }
                                        module.setValue(
                                                jsonMapper.valueToTree(
                                                        ResponseViewHandler.prepare(tracker, "TrackerInfo", user,
                                                                request, request.getLocale(),
                                                                projectManager.getMessageSource())));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    protected JsonNode getImportedBaselineSet(JsonNode baselineSet, JsonNode importedBaselineSets) {
        // Matches by definition name and set id; the first match wins.
        if (baselineSet!=null && baselineSet.isObject() && importedBaselineSets!=null && importedBaselineSets.isArray() && importedBaselineSets.size()>0) {
            String def;
            String id;
            def = getString(baselineSet.get("definition"), "name");
            id = getString(baselineSet, "id");
            for (JsonNode imported : importedBaselineSets) {
                if (imported!=null && imported.isObject()) {
                    if (StringUtils.equals(getString(imported.get("definition"), "name"), def)
                            && StringUtils.equals(getString(imported, "id"), id)) {
                        return imported;
                    }
                }
            }
        }
        return null;
    }

    @RequestMapping(value = "/project/{projIdOrName}/doors/settings", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getProjectDoorsFolder(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws Exception {
        ProjectDto project = projectController.getProject(request, projIdOrName);
        return getProjectDoorsFolder(request, project.getId());
    }

    @RequestMapping(value = "/project/{projIdOrName}/doors/settings", method = RequestMethod.PUT)
    @ResponseView
    public void setProjectDoorsFolder(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @RequestBody JsonNode body) throws Exception {
        ProjectDto project = projectController.getProject(request, projIdOrName);
        setProjectDoorsFolder(request, project.getId(), body);
    }

    public Map<String, Object> getImportableBaselineSets(final HttpServletRequest request, final ProjectDto project,
            RemoteConnection connection, final String projectOrFolder) throws Exception {
        // Builds the plan shown before a baseline set import: all sets of the DOORS project or
        // folder plus HEAD, every module they touch with its binding and newer baselines, and a
        // status per set. Sets are importable, imported (found in project history) or blocked.
        // Requires tracker admin permission.
        final UserDto user=ControllerUtils.getCurrentUser(request);
        if (!projectManager.hasUserPermission(user, project, new EntityPermission[]{ProjectPermission.tracker_admin})) {
            throw new AccessRightsException(projectManager.getText(request, "tracker.admin.permission.denied", "The user {0} is not authorized to administer trackers in this project.", user!=null?user.getName():"--"));
        }
        if (connection==null || connection.isEmpty()) {
            connection = getDefaultConnection(user);
        }
        return doInDoors(request, connection, new DoorsBridgeAction<Map<String, Object>>() {

            @Override
            public Map<String, Object> call(DoorsBridge bridge) throws Exception {
                Collection<TrackerDto> trackers=Collections.emptyList();
                Map<String, ObjectNode> modules = new TreeMap<>();
                Set<String> moduleIds=new TreeSet<>();
                // The hierarchy is read recursively so HEAD covers modules in nested folders too.
                List<ObjectNode> baselineSets=getBaselineSets(bridge.getBaselineSets(projectOrFolder, true), bridge.getChildren(projectOrFolder, true, false), modules, moduleIds);
                if (baselineSets!=null && baselineSets.size()>0) {
                    // Some modules referenced in baseline set definition might not be children of the selected
                    // project or folder, so we need to query them separately. Also maybe we need to remove
                    // some modules from the set that are not in the baseline set definition
                    modules.keySet().retainAll(moduleIds);
                    // moduleIds now holds only ids named by sets but missing from the hierarchy;
                    // each is fetched on its own and kept only when the bridge returns a module
                    // with that id.
                    moduleIds.removeAll(modules.keySet());
                    for (String moduleId : moduleIds) {
                        JsonNode module=bridge.getNode(moduleId, false, false);
                        if (module instanceof ObjectNode) {
                            String id=getString(module,"id");
                            int type=getInt(module, "type");
                            if (StringUtils.equals(id, moduleId) && type==3) {
                                modules.put(id, (ObjectNode)module);
                            }
                        }
                    }
                    Set<Integer> trackerIds=new TreeSet<>();
                    final FancyDateFormat dateFormat = FancyDateFormat.getInstance(user, request.getLocale(),
                            trackerManager.getMessageSource());
                    Map<String, TrackerImportInfo> moduleImport=getTrackerImportInfo(request, user, modules.keySet(), modules, trackerIds, dateFormat);
                    // No date format is passed, so baseline dates stay numeric for
                    // sortBaselineSets.
                    Map<String, JsonNode> moduleBaselines=new BulkBaselinesLoader(modules, moduleImport, null).call(bridge);
                    JsonNode importedSets=getImportedBaselineSets(request, user, project, dateFormat);
                    // Sets are evaluated in date order because each importable set consumes the
                    // module baselines up to its own, and the next set's check sees only what
                    // remains.
                    sortBaselineSets(baselineSets, moduleBaselines);
                    for (ObjectNode baselineSet : baselineSets) {
                        String status = "importable";
                        // HEAD gets a localized pseudo definition and "Now" as its date and is
                        // always importable.
                        if (StringUtils.equals(getString(baselineSet, "id"), "HEAD")) {
                            ObjectNode definition=jsonMapper.createObjectNode();
                            definition.set("name", TextNode.valueOf(projectManager.getText(request,"doors.bridge.baselineSet.HEAD.definition.label","Project/Folder")));
                            definition.set("description", TextNode.valueOf(projectManager.getText(request,"doors.bridge.baselineSet.HEAD.definition.tooltip","This is an automatically generated pseudo baseline set definition, that includes all formal modules in the selected project or folder")));
                            baselineSet.set("definition",definition);
                            baselineSet.set("description", TextNode.valueOf(projectManager.getText(request,"doors.bridge.baselineSet.HEAD.tooltip","The current/head revisions of all formal modules in the selected project or folder")));
                            baselineSet.set("createdAt", TextNode.valueOf(projectManager.getText(request,"Now","Now")));
                        } else {
                            JsonNode imported=getImportedBaselineSet(baselineSet, importedSets);
                            if (imported!=null) {
                                status = "imported";
                                baselineSet.set("imported", imported.get("imported"));
                                baselineSet.set("mapping", imported.get("mapping"));
                            } else {
                                JsonNode moduleVersions = baselineSet.get("baselines");
                                if (moduleVersions != null && moduleVersions.isObject() && moduleVersions.size() > 0) {
                                    ObjectNode blockers = jsonMapper.createObjectNode();
                                    Iterator<Map.Entry<String, JsonNode>> bit=moduleVersions.fields();
                                    while (bit.hasNext()) {
                                        Map.Entry<String, JsonNode> entry =bit.next();
                                        // Modules without loaded baselines, or with no version
                                        // named by the set, are not checked and cannot block the
                                        // set.
                                        JsonNode module=moduleBaselines.get(entry.getKey());
                                        TrackerImportInfo target=moduleImport.get(entry.getKey());
                                        String baselineId=getString(entry.getValue(), null);
                                        if (module!=null && baselineId!=null) {
                                            ImportInfo lastImport=target!=null?target.getLastImport():null;
                                            // Skip modules whose last imported baseline is the requested one
                                            if (lastImport!=null && StringUtils.equals(lastImport.getBaselineId(), baselineId)) {
                                                continue;
                                            }
                                            boolean importable=false;
                                            JsonNode baselines=module.get("baselines");
                                            if (baselines!=null && baselines.isArray() && baselines.size()>0) {
                                                int index=0;
                                                for (JsonNode baseline: baselines) {
                                                    if (StringUtils.equals(getString(baseline, "id"), baselineId)) {
                                                        importable=true;
                                                        break;
                                                    }
                                                    index++;
                                                }
                                                if (importable) {
                                                    // Remove the available baselines up to and including the import candidate
                                                    ArrayNode available=(ArrayNode)baselines;
                                                    // The last removed node becomes the module's assumed
                                                    // last import, so later sets treat this baseline as
                                                    // done.
                                                    JsonNode baseline=null;
                                                    for (int i=0; i<=index; ++i) {
                                                        baseline=available.remove(0);
                                                    }
                                                    if (lastImport!=null) {
                                                        lastImport.setBaseline(baseline);
                                                    } else {
                                                        if (target!=null) {
                                                            target.setLastImport(new ImportInfo(null, baseline));
                                                        } else {
                                                            // getTrackerImportInfo may return an immutable empty
                                                            // map, so it is replaced before the first put.
                                                            if (moduleImport.isEmpty()) {
                                                                moduleImport=new HashMap<>(modules.size());
                                                            }
                                                            moduleImport.put(entry.getKey(), new TrackerImportInfo(null, new ImportInfo(null,baseline)));
                                                        }
                                                    }
                                                }
                                            }
                                            // A requested baseline missing from the module's
                                            // remaining newer baselines blocks the set; example:
                                            // it is older than the last import, or an earlier set
                                            // in this plan already consumed it.
                                            if (!importable) {
                                                blockers.set(entry.getKey(), entry.getValue());
                                            }
                                        }
                                    }
                                    if (blockers.size()>0) {
                                        status="blocked";
                                        baselineSet.set("blockers", blockers);
                                    }
                                }
                            }
                            // Non-HEAD sets get "Created On" normalised to milliseconds and a
                            // display date.
                            Date createdAt = bridge.getDate(baselineSet, "Created On");
                            baselineSet.set("Created On", LongNode.valueOf(createdAt.getTime()));
                            baselineSet.set("createdAt", TextNode.valueOf(dateFormat.format(createdAt)));
                        }
                        baselineSet.set("status", TextNode.valueOf(status));
                    }
                    // Candidate trackers are looked up only when some module still lacks a
                    // tracker; bound trackers and trackers of non-applicable types are removed,
                    // and the rest are localized and sorted.
                    if (baselineSets.size()>0 && modules.size()>trackerIds.size() &&
                            (trackers=trackerManager.findByProject(user, project))!=null && trackers.size()>0) {
                        for (Iterator<TrackerDto> it=trackers.iterator(); it.hasNext();) {
                            TrackerDto tracker=it.next();
                            if (tracker==null || trackerIds.contains(tracker.getId()) || !isApplicable(tracker)) {
                                it.remove();
                            }
                        }
                        trackers=trackerManager.getLocalizedTrackerSet(trackers, request.getLocale(), new TrackerManager.TrackerComparator(Collator.getInstance(request.getLocale())));
                    }
                }
                Map<String, Object> result = new HashMap<>(8);
                result.put("project", ResponseViewHandler.prepare(project, "NamedDto", user, request, request.getLocale(), projectManager.getMessageSource()));
                result.put("trackers", ResponseViewHandler.prepare(trackers, "TrackerInfo", user, request, request.getLocale(), projectManager.getMessageSource()));
                result.put("modules", modules);
                result.put("baselineSets", baselineSets);
                return result;
            }
        });
    }

    @RequestMapping(value = {"/doors/{projectOrFolder}/baselineSets/project/{projIdOrName}", "/project/{projIdOrName}/doors/{projectOrFolder}/baselineSets"}, method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getImportableBaselineSets(HttpServletRequest request, @RequestParam(value = "server",required = false) String server, @RequestParam(value = "username",required = false) String username, @RequestParam(value = "password",required = false) String password,
        @PathVariable("projectOrFolder") String projectOrFolder, @PathVariable("projIdOrName") String projIdOrName) throws Exception {
        return getImportableBaselineSets(request, projectController.getProject(request, projIdOrName),
                new RemoteConnection(server,username,password), projectOrFolder);
    }

    @RequestMapping(value = "/ajax/doors/importableBaselineSets.spr", method = RequestMethod.POST)
    @ResponseView
    public Map<String, Object> getImportableBaselineSets(HttpServletRequest request, @RequestParam("proj_id") Integer projectId,  @RequestBody JsonNode params) throws Exception {
        UserDto user = ControllerUtils.getCurrentUser(request);
        ProjectDto project = projectManager.findById(user, projectId);
        return getImportableBaselineSets(request, project, RemoteConnection.valueOf(params), getString(params, "folder"));
    }

	protected ObjectNode createModuleImport(JsonNode module, JsonNode baseline, JsonNode baselines, TrackerImportInfo target) {
		// Builds one module entry of an import step from a copy of the module node: the baselines
		// to import, a head marker when no baseline is given, and newerThan from the previous
		// import. It also moves the shared TrackerImportInfo to the new baseline, so later steps
		// of the same plan start from it.
		ObjectNode result = (ObjectNode) module.deepCopy();
		Date newerThan = null;
		ImportInfo lastImport = target != null ? target.getLastImport() : null;
		if (lastImport != null) {
			// Read before setBaseline so the cut-off reflects the state before this step;
			// setBaseline replaces only the baseline and keeps the earlier import date.
			newerThan = lastImport.getNewerThan();
			lastImport.setBaseline(baseline);
		} else if (target != null) {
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

	protected List<ObjectNode> sortBaselineSets(List<ObjectNode> baselineSets, Map<String, JsonNode> moduleBaselines) {
		// Stamps each set with a "date": the latest of its own creation and the creation of each
		// module baseline it names, with HEAD at Long.MAX_VALUE so it sorts last; then sorts by
		// it. Example: a set created at 100 naming baselines created at 120 and 90 gets 120.
		if (baselineSets != null && baselineSets.size() > 0) {
			for (ObjectNode baselineSet : baselineSets) {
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
											// Reads "Created On" as milliseconds, the form
											// BaselinesLoader writes. A baseline already filtered
											// out as old is not found, and the set keeps its other
											// values.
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
				baselineSet.set("date", LongNode.valueOf(anchor));
			}
			if (baselineSets.size() > 1) {
				baselineSets.sort(new NodesByDateComparator("date"));
			}
		}
		return baselineSets;
	}

	public List<ObjectNode> getBaselineSetImportSteps(HttpServletRequest request, RemoteConnection connection, JsonNode baselineSets) throws Exception {
		// Turns client-selected baseline sets into ordered import steps. In date order, each bound
		// module named by a set gets the run of newer baselines up to and including the requested
		// one, or the head for HEAD. A set is kept only when every bound module can reach its
		// baseline and at least one bound module appears in it.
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
			Map<String, TrackerImportInfo> moduleImport = getTrackerImportInfo(request, user, moduleIds, null, null, null);
			if (moduleImport.size() > 0) {
				// Only modules already bound to a tracker are loaded; moduleImport serves both as
				// module list and last-import source, so baseline dates the loader back-fills land
				// in these ImportInfo objects.
				Map<String, JsonNode> moduleBaselines = doInDoors(request, connection, new BulkBaselinesLoader(moduleImport, moduleImport, FancyDateFormat.getInstance(user, request.getLocale(), trackerManager.getMessageSource())));
				if (moduleBaselines != null && moduleBaselines.size() > 0) {
					// Add tracker info to modules
					for (Map.Entry<String, JsonNode> entry : moduleBaselines.entrySet()) {
						JsonNode module = entry.getValue();
						TrackerDto tracker = moduleImport.get(entry.getKey()).getTracker();
						if (module instanceof ObjectNode && tracker != null) {
							((ObjectNode) module).set("tracker", jsonMapper.valueToTree(ResponseViewHandler.prepare(tracker, "TrackerInfo", user, request, request.getLocale(), projectManager.getMessageSource())));
						}
					}
					sortBaselineSets(baselineSetNodes, moduleBaselines);
					// Gather steps
					result = new ArrayList<>(baselineSetNodes.size());
					for (ObjectNode baselineSet : baselineSetNodes) {
						// The set's module-to-baseline map is removed; the step carries its module
						// entries under "modules" instead.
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
									// For HEAD, all remaining newer baselines are taken from the
									// module and passed along as the step's baselines with a null
									// target baseline, which createModuleImport marks as head and
									// which clears the module's last baseline.
									if (isHeadRevSet) {
										JsonNode baselines = ((ObjectNode) module).remove("baselines");
										importModules.add(createModuleImport(module, null, baselines, target));
										importCount++;
									} else if (versionId != null && versionId.isTextual()) {
										String baselineId = versionId.asText();
										ImportInfo lastImport = target.getLastImport();
										String lastBaseline = lastImport != null ? lastImport.getBaselineId() : null;
										// A module already at the requested baseline adds no entry
										// but still counts toward importCount.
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
													// Example: remaining [B1, B2, B3] with B2 requested
													// moves B1 and B2 into this step and leaves [B3] for
													// later sets.
													for (int i = 0; i <= index; i++) {
														included.add(baseline = available.remove(0));
													}
													module = createModuleImport(module, baseline, included, target);
												}
											}
											if (canImport) {
												importModules.add(module);
											} else {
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
							// A blocked set is left out entirely, and since the loop broke early,
							// modules after the blocking one were not consumed.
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
		if (connection == null || connection.isEmpty()) {
			connection = getDefaultConnection(ControllerUtils.getCurrentUser(request));
		}
		// No hierarchy is passed, so no HEAD set is added and only real baseline sets become
		// steps.
		List<ObjectNode> baselineSets = getBaselineSets(getDoorsBaselineSets(request, connection, projectOrFolder, true), null, null, null);
		if (baselineSets.size() > 0) {
			baselineSets = getBaselineSetImportSteps(request, connection, jsonMapper.createArrayNode().addAll(baselineSets));
		}
		return baselineSets;
	}

	protected Map<Integer, List<MultiValue<ImportInfo, SyncStatistics>>> importModuleBaselines(HttpServletRequest request, UserDto user, JsonNode modules) throws Exception {
		// Runs the baseline sequence of each module in a step, keyed by tracker id; several
		// trackers run in a pool of up to 4 threads. There, a tracker whose sequence failed keeps
		// the baselines imported before the failure. With a single tracker the sequence runs on
		// this thread and its ImportException propagates.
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
					// newerThan comes from the step's module entry, written by createModuleImport.
					Date newerThan = ImportInfo.toDate(getLong(module, "newerThan"));
					List<MultiValue<String, Date>> baselineIdsAndDates = new ArrayList<>(baselines.size());
					for (JsonNode baseline : baselines) {
						// Baselines without an id are dropped here; ones without a date are kept
						// but later skipped by ModuleBaselinesImporter.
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
				result = new TreeMap<>();
				if (importers.size() > 1) {
					ExecutorService executor = Executors.newFixedThreadPool(Math.min(4, importers.size()));
					try {
						Map<Integer, Future<List<MultiValue<ImportInfo, SyncStatistics>>>> threads = new HashMap<>(importers.size());
						for (Map.Entry<Integer, ModuleBaselinesImporter> importer : importers.entrySet()) {
							threads.put(importer.getKey(), executor.submit(importer.getValue()));
						}
						for (Map.Entry<Integer, Future<List<MultiValue<ImportInfo, SyncStatistics>>>> thread : threads.entrySet()) {
							try {
								// get waits for each tracker's sequence; only an
								// ExecutionException whose cause is ImportException records
								// partial results.
								result.put(thread.getKey(), thread.getValue().get());
							} catch (ExecutionException ex) {
								Throwable cause = ex.getCause();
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
				// Example: definition "Release" and set id "2" give "Release - 2"; either part
				// missing gives null.
				return def + " - " + name;
			}
		}
		return null;
	}

	protected ArtifactDto importBaselineSet(HttpServletRequest request, UserDto user, ProjectDto project, JsonNode baselineSet) throws Exception {
		// Imports the module baselines of one step, then records the set as a project artifact of
		// type 12 named from definition and id, dated with the step's "date" or else its creation
		// time. A top-level artifact with that name and DOORS creation time supplies the id
		// instead of a new creation.
		ArtifactDto baseline = null;
		if (baselineSet != null && baselineSet.isObject()) {
			String name = getBaselineSetName(baselineSet);
			String descr = getString(baselineSet, "description");
			String creator = getString(baselineSet, "Created By");
			Date created = ImportInfo.toDate(getLong(baselineSet, "Created On"));
			Date date = ImportInfo.toDate(getLong(baselineSet, "date"));
			if (date == null) {
				date = created;
			}
			// A set without a usable name or date is refused before any module is imported.
			if (name == null || date == null) {
				throw new IllegalArgumentException("Invalid baselineSet " + baselineSet.toString());
			}
			Map<Integer, List<MultiValue<ImportInfo, SyncStatistics>>> modules = importModuleBaselines(request, user, baselineSet.get("modules"));
			UserDto createdBy = userDao.findByName(creator);
			// When the creator is not a known user, or the artifact date differs from the DOORS
			// creation date, the description records the set name, DOORS creation time and creator
			// so that origin stays visible.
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
			// Candidates are matched by name and type within the project; the loop below picks the
			// one without parent and with the same creation time.
			List<ArtifactDto> existing = artifactDao.findByProjectAndNameAndType(null, project.getId(), Collections.singletonList(baseline.getName()), baseline.getTypeId());
			if (existing != null && existing.size() > 0) {
				for (ArtifactDto artifact : existing) {
					if (artifact.getParent() == null && DtoComparator.IgnoreCase.compare(artifact.getCreatedAt(), created) == 0) {
						baseline.setId(artifact.getId());
						break;
					}
				}
			}
			if (baseline.getId() == null) {
				artifactDao.create(baseline);
			}
			// The per-tracker import results are attached under "modules" on the returned
			// artifact.
			if (modules != null && modules.size() > 0) {
				baseline.setAttribute("modules", modules);
			}
		}
		return baseline;
	}

	public List<ArtifactDto> importBaselineSets(HttpServletRequest request, ProjectDto project, JsonNode baselineSets) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<ArtifactDto> result = Collections.emptyList();
		// Requires tracker admin permission; accepts a single set object or an array, imports sets
		// in the given order, and the first failure aborts the rest.
		if (!projectManager.hasUserPermission(user, project, new EntityPermission[] { ProjectPermission.tracker_admin })) {
			throw new AccessRightsException(
					projectManager.getText(request, "tracker.admin.permission.denied", "The user {0} is not authorized to administer trackers in this project.", user != null ? user.getName() : "--"));
		}
		if (baselineSets != null) {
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
		// Without configured fields, DOORS attachments are mapped into the attachments field by
		// default, as in getDoorsSettings.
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
		// Creates or finds one target tracker per requested module from a common template. Results
		// map each module id to its tracker or to the exception that stopped it, so one failure
		// does not stop the others; more than two modules run in a pool.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectManager.findById(user, projectId);

		Map<String, Object> result = Collections.emptyMap();
		
		if (!projectManager.hasUserPermission(user, project, ProjectPermission.tracker_admin)) {
			throw new AccessRightsException(projectManager.getText(request, "tracker.admin.permission.denied", "The user {0} is not authorized to administer trackers in the project.",
                    user != null ? user.getName() : "--"));
		}

		if (params != null && params.isObject()) {
			final JsonNode modules = params.get("modules");
			if (modules != null && modules.isArray() && modules.size() > 0) {
				final TrackerDto template = getNewTrackerTemplate(request, user, project, params.get("template"));
				
				final Map<String, TargetTrackerBuilder> builders = new LinkedHashMap<String, TargetTrackerBuilder>(modules.size());
				for (Iterator<JsonNode> it = modules.iterator(); it.hasNext();) {
					final JsonNode module = it.next();
					final String moduleId = getString(module, "id");
					if (moduleId != null) {
						// Each module gets its own clone of the template so names, descriptions
						// and keys do not leak between trackers; the key falls back to "REQ".
						final TrackerDto tracker = (TrackerDto) template.clone();
						tracker.setName(getString(module, "name"));
						tracker.setDescription(getString(module, "description"));
						tracker.setDescriptionFormat(""); // plain text description
						tracker.setKeyName(StringUtils.defaultIfBlank(getString(module, "prefix"), "REQ"));
						builders.put(moduleId, new TargetTrackerBuilder(request, moduleId, tracker, params));
					}
				}
				
				if (builders.size() > 0) {
					result = new LinkedHashMap<String, Object>(builders.size());
					if (builders.size() > 2) {
						// Threads are half the module count, at least 2 and at most 8; example: 5
						// modules get 2 threads, 20 get 8.
						final int numThreads = Math.min(Math.max(builders.size() / 2, 2), 8);  
						final ExecutorService executor = Executors.newFixedThreadPool(numThreads);
						try {
							Map<String, Future<TrackerDto>> threads = new LinkedHashMap<String, Future<TrackerDto>>(builders.size());
							for (Entry<String, TargetTrackerBuilder> module : builders.entrySet()) {
								threads.put(module.getKey(), executor.submit(module.getValue()));
							}
							
							// Collect the results, resubmitting builders that failed on a deadlock
							for (int iteration = 0; iteration < 3; iteration++) {
								// Holds only the resubmitted builders, so trackers already created
								// are not collected again.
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
										// Only deadlocks are retried, at most twice, after a pause
										// of 100 ms for the first resubmission in a round and 50
										// ms for each further one. The exception is still put into
										// the result and is overwritten if the retry succeeds.
										if (iteration < 2 && TransactionSupport.deadlockOccured(ex)) {
											logger.info("Deadlock while creating target tracker for module \"" + moduleId + "\"");
											TargetTrackerBuilder builder = builders.get(moduleId);
											if (builder != null) {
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
										result.put(moduleId, ex);
									}
								}
								if (nextIteration == null || nextIteration.size() <= 0) {
									break;
								}
								threads = nextIteration;
							}
						} finally {
							executor.shutdown();
						}
					} else {
						for (Iterator<Entry<String, TargetTrackerBuilder>> it = builders.entrySet().iterator(); it.hasNext();) {
							final Entry<String, TargetTrackerBuilder> module = it.next();
							final String moduleId = module.getKey();
							try {
								// Two or fewer modules are built one after another on this thread,
								// without deadlock retries.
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
		// Reads the synchronization status of the tracker's DOORS binding through the shared
		// implementation, which calls addRemoteInformation for the module details.
		return getSynchronization(request, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, "DOORS Sync", trackerId);
	}

	@Override
	protected Date addRemoteInformation(HttpServletRequest request, UserDto user, boolean isAdmin, Map<String, Object> importInfo,
			Map<String, Object> lastImport, Date lastImportAt, RemoteConnection connection, VersionReferenceDto<?> module) throws Exception {
		// Adds to importInfo the module's baselines newer than the last import and returns the
		// cut-off. If loading fails, an admin gets the error inside importInfo while anyone else
		// gets it thrown.
		Date result = lastImportAt;
		if (module != null && module.getName() != null) {
			// Without a previous import date there is no cut-off, and every baseline is listed.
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
			if (loader.getLastBaseline() != null) {
				// Replaces any stored baseline entry in lastImport with the bare baseline id.
				lastImport.put("baseline", loader.getLastBaseline());
			}
			// Reflects the baseline date the loader may have back-filled, else the last import
			// date.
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
		// Checks the license first, then delegates to newSynchronization with the DOORS type,
		// field, job name and the message key used when no settings exist.
		checkDoorsLicense(request);
		return newSynchronization(request, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, "DOORS Sync", trackerId, params, "doors.bridge.settings.none");
	}

	protected void checkDoorsLicense(HttpServletRequest request) {
		// Throws IllegalArgumentException with a localized message when the doorsBridge license
		// feature is off.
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
		// Decides the cut-off for an import. With no previous import there is none. When the last
		// import named a baseline, requesting it again is refused and the cut-off is its date; if
		// that date was never stored, params must supply newerThan before the last import date.
		// Otherwise the last import date itself is the cut-off.
		Date newerThan = null;
		final ImportInfo lastImport = ImportInfo.of(lastSync);
		if (lastImport != null) {
			if (lastImport.getBaselineId() != null) {
				final String newBaselineId = StringUtils.trimToNull(AttributedDto.toString(params.get("baseline")));
				if (StringUtils.equals(newBaselineId, lastImport.getBaselineId())) {
					throw new IllegalArgumentException(trackerManager.getText(request, "doors.bridge.baseline.alreadyImported", 
							"The requested baseline \"{0}\" was already imported!", 
							newBaselineId));
				}
				
				newerThan = lastImport.getBaselineDate();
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
				newerThan = lastImport.getDate();
			}
		}
		return newerThan;
	}

	@Override
	protected SyncStatistics doSynchronization(HttpServletRequest request, TransactionStatus transaction, UserDto user, TrackerDto tracker, 
			Date importAt, Map<String, Object> syncInfo, DoorsBridge bridge, Map<String, Object> settings, int direction, Date newerThan, 
			Map<String, Object> params) throws Exception {
		// Requires a module id string in the settings. Fetches the configured attributes and links
		// of objects newer than the cut-off, at the configured baseline or head, records the
		// baseline read in syncInfo, and imports only when a baseline came back or objects did;
		// otherwise returns null.
		final Object module = settings.get("module");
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
						Date at = bridge.getDate(baseline, "Created On");
						if (at != null) {
							final Map<String, Object> baselineInfo = new LinkedHashMap<String, Object>(4);
							baselineInfo.put("id", id);
							baselineInfo.put("date", at.getTime());
							
							// A baseline created before the incremental cut-off is refused with a
							// localized error.
							if (newerThan != null && at.before(newerThan)) {
								throw new IllegalArgumentException(trackerManager.getText(request, "doors.bridge.baseline.notImportable",
										"The requested baseline \"{0}\" of module \"{1}\" is not longer importable, because it is older than the incremental import reference date!", 
										config.getBaseline(), getString(content, "name")));
							}
							
							// Stored as id plus milliseconds, the shape ImportInfo reads back; a
							// baseline without a date is stored as the bare id.
							syncInfo.put("baseline", baselineInfo);
						} else {
							syncInfo.put("baseline", id);
						}
					}
				} else if (config.getBaseline() != null) {
					// A requested baseline the bridge does not return is an error rather than a
					// silent head import.
					throw new IllegalArgumentException(trackerManager.getText(request, "doors.bridge.baseline.notFound", 
							"The requested baseline \"{0}\" of module \"{1}\" does not exist!",
							config.getBaseline(), getString(content, "name")));
				}
				
				final JsonNode objects = content.get("objects");
				if (baseline != null || (objects != null && objects.isArray() && objects.size() > 0)) {
					return importDoorsContent(request, transaction, user, config, importAt, bridge, content);
				}
			}
		} else {
			throw new IllegalArgumentException(trackerManager.getText(request, "doors.bridge.settings.none", "This tracker has not been configured for an Import from DOORS yet!"));
		}
		return null;
	}

	/**
	 * Imports the incoming data of a remote DOORS module into a tracker.
	 * @param request   the servlet HTTP request
	 * @param transaction   the transaction status
	 * @param user   the user who initiated the import
	 * @param config   the import configuration
	 * @param date   the current server time
	 * @param bridge   a remote synchronization bridge for the DOORS system
	 * @param content   the DOORS module contents in JSON format
	 * @return   the statistics of the import operation
	 * @throws Exception   in case of any issues
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected SyncStatistics importDoorsContent(HttpServletRequest request, TransactionStatus transaction, UserDto user,
			DoorsImportConfiguration config, Date date,
			DoorsBridge bridge, JsonNode content) throws Exception {
		// Turns module JSON into tracker changes: users, an optional baseline or initial head
		// artifact, every object as an item under a root template, then attachments, discussions,
		// history and links. Items live in memory, linked by DOORS object id through
		// ImporterSupport, until one createOrUpdate call; a tracker baseline follows when
		// mirroring.
		final ImporterSupport importer = new ImporterSupport();
		final SyncStatistics result = new SyncStatistics();
		importer.setRequest(request);
		importer.setUser(user);
		importer.setDate(date);
		if (content != null && content.isObject()) {
			final ReferenceDto<ReferableDto> moduleRef = getModuleReference(getString(content, "id"));
			TrackerDto tracker = config.getTracker();
			// Starts from the configuration; an initial head import forces it on.
			boolean mirror = config.isMirroring();
			final ImportStatistics imported = result.imported();

			// Step 1: Import the known users
			if (config.importUsers()) {
				importUsers(content.get("users"), bridge, importer, imported);
			}

			Date created;
			// In a full import, an earlier DOORS module creation date is written as an earlier
			// tracker revision, so the tracker history starts with the module.
			if (!config.isIncremental() && (created = bridge.getDate(content, "Created On")) != null) {
				// Update the creation time of the tracker if the module has an earlier creation date
				if (created.before(tracker.getCreatedAt())) {
					// Later steps use this clone, which carries the revision comment and modifier.
					tracker = (TrackerDto) tracker.clone();
					tracker.setLastModifiedBy(user);
					tracker.setComment("Creation of associated DOORS Module: " + getString(content, "name") + " (" + getString(content, "id") + ")");
					tracker.setDate("configDate", date);
					((ArtifactDaoImpl) artifactDao).createRevisionAt(tracker, null, created);
				}
			}

			// Step 2: Import the baseline revision of the module if it's a baseline import
			ArtifactDto baseline = importBaseline(tracker, content.get("baseline"), bridge, importer);

			// Step 3: Without a baseline, import the module head as of its last modification
			if (baseline == null) {
				// Without a baseline, items are dated at the module's last modification when it
				// lies in the past; a full import also creates an "Initial DOORS Import" baseline
				// at that time.
				Date lastModifiedOn = bridge.getDate(content, "Last Modified On");
				if (lastModifiedOn != null && lastModifiedOn.before(date)) {
					importer.setDate(lastModifiedOn);
					if (!config.isIncremental()) {
						baseline = importModuleHead(user, tracker, content, lastModifiedOn);
						mirror = true;
					}
				}
			}

			// Collects artifacts and associations produced while items are read; they are written
			// together in createOrUpdate.
			final ProjectConfiguration project = new ProjectConfiguration(tracker.getProject());
			project.setLastModifiedBy(user);
			project.setLastModifiedAt(importer.getDate());
			project.addTracker(config);

			// Step 4: Import the incoming Module Objects into the tracker
			final JsonNode objects = content.get("objects");
			if (objects != null && objects.isArray() && objects.size() > 0) {
				// since is one second after the cut-off and until the import date; dates of new
				// items, artifacts and history are clamped into that range. Example: cut-off
				// 10:00:00 gives since 10:00:01.
				final Date since = config.getNewerThan() != null ? new Date(config.getNewerThan().getTime() + 1000L) : null;
				final Date until = importer.getDate();
				final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance((UserDto)null);
				final TrackerItemNumbers numbers = new TrackerItemNumbers(config.isIncremental());
				Directory outline = null;
				TrackerItemDto root = new TrackerItemDto();

				List<TrackerItemDto> moved = new ArrayList<>();
				List<TrackerItemDto> tables = new ArrayList<>();
				List<TrackerItemDto> updates = new ArrayList<>(objects.size());
				List<TrackerItemRevisionDto> revisions = new ArrayList<>(objects.size());
				TreeMap<Date, Set<ArtifactDto>> obsolete = new TreeMap<>();	// obsolete attachments and associations by removal date
				// Existing item ids are found by DOORS object id here, and itemAssocs holds the
				// existing associations of those items for link matching.
				Map<Object, Integer> externalIds = getExternalIds(config, "id");
				Map<Integer, List<AssociationDto<?, ?>>> itemAssocs = prepareItemImport(config, objects, "id", resolver);
				Map<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> importedItems = new HashMap<>(objects.size());

				imported.put("objects", numbers);
				root.setTracker(tracker);
				root.setSubmitter(user);
				root.setSubmittedAt(until);
				// root is the template cloned for new items and, through its children, the top of
				// the tree handed to createOrUpdate.
				trackerItemManager.initialize(request, user, root, config.getFields(), null, null);
				config.setNewItemTemplate(root);
				config.setDoorsURL(getString(content, "url"));
				for (JsonNode object : objects) {
					final Integer id = getInteger(object, "id");
					final Integer pid = getInteger(object, "pid");
					final Integer pos = getInteger(object, "pos");
					final int type = getInt(object, "type");
					final boolean deleted = getBoolean(object, "deleted");
					// Marks where this object's history revisions start in the shared list.
					final int firstRev = revisions.size();
					final Integer itemId = externalIds.get(id);
					TrackerItemDto item = importer.getTrackerItemReference(id);

					// An outline entry only repositions an item: it is changed only when its
					// parent or position differs from the stored outline node. DOORS positions are
					// 1-based, ordinals 0-based.
					if (getBoolean(object, "outline")) {
						if (outline == null) {
							outline = trackerItemDao.getTrackerOutline(tracker.getId(), true);
						}
						Directory.Node node = outline.getNode(itemId);
						if (node != null) {
							final int ordinal = (pos != null) && (pos > 0) ? pos.intValue() - 1 : 0;
							TrackerItemDto parent = importer.getTrackerItemReference(pid);
							final Integer parentId = parent != null ? parent.getId() : externalIds.get(pid);
							if (IdentifiableDto.compareInteger(parentId, node.getParentId()) != 0 || ordinal != node.getType()) {
								final TrackerItemDto orig = resolver.getEntityCache().getTrackerItem(itemId);
								if (orig != null) {
									item = orig.clone();
									item.setModifiedAt(until);
									item.setModifier(user);
									item.setOrdinal(ordinal);
									item.setChildren(null);
									// A parent change travels through the tree as a full update; a
									// pure reorder goes to moved and is written later by
									// updateOrdinals.
									if (IdentifiableDto.compareInteger(parentId, node.getParentId()) != 0) {
										parent = parentId == null ? null : (parent != null ? parent : resolver.getEntityCache().getTrackerItem(parentId));
										item.setParent(parent);
										List<TrackerItemDto> items = root.getChildren();
										if (items == null || items.isEmpty()) {
											root.setChildren(items = new ArrayList<>());
										}
										items.add(item);
										updates.add(item);
									} else {
										moved.add(item);
									}
	
									switch (type) {
									case 4: // table row
										addTableRow(tables, item, resolver, numbers, true, false);
										break;
									case 5: // table cell
										addTableCell(tables, item, resolver, numbers, true);
										break;
									default:
										if (!deleted) {
											numbers.addUpdated(orig, item);
										}
									}
								}
							}
							// With nothing cloned, a bare item holding only the tracker and id
							// stands in, so children can still reference this object as parent.
							if (item == null || item instanceof ImporterSupport.TrackerItemProxy) {
								if (itemId != null) {
									item = new TrackerItemDto();
									item.setTracker(tracker);
									item.setId(itemId);
								}
							}
							importer.addTrackerItemReference(id, item);
						}
					} else {
						// Reuses an item already built for this id in this run, else clones the
						// stored item with that external id, else clones root and sets the DOORS
						// object id as its id until creation.
						if (item == null || item instanceof ImporterSupport.TrackerItemProxy) {
							if ((item = resolver.getEntityCache().getTrackerItem(itemId)) != null) {
								final TrackerItemDto orig = item;
								item = item.clone();
								// Only types below 4 are counted here; table rows and cells are
								// counted by the table helpers.
								if (type < 4) {
									if (deleted && !item.isDeleted()) {
										numbers.addDeleted(item);
									} else if (!deleted) {
										numbers.addUpdated(orig, item);
									}
								}
							} else {
								item = root.clone();
								item.setId(id);
								if (type < 4 && !deleted) {
									numbers.addImported(item);
								}
							}
							item.setModifiedAt(until);
							item.setModifier(user);
							item.setChildren(null);
						}
						setRemoteId(item, id);
						DoorsTableManager.setDoorsType(item, type, deleted);
						// The parent comes from the DOORS parent id; without a known parent the
						// item is placed under root.
						TrackerItemDto parent = importer.getTrackerItemReference(pid);
						if (parent != null) {
							item.setParent(parent);
						} else {
							parent = root;
						}
						item.setDeleted(deleted);
						switch (type) {
						// A cell is registered with its table and then falls through so it also
						// takes name and wiki text; a row is kept with the deleted flag set.
						case 5: // table cell, falls through to also take name and text
							addTableCell(tables, item, resolver, numbers, false);
							DoorsTableManager.setCellMetaData(item, object);
						case 1:
						case 2:
							item.setName(getString(object, "name"));
							item.setDescription(getWikiText(object.get("text"), bridge));
							item.setDescriptionFormat("W");
							break;
						case 4: // table row
							addTableRow(tables, item, resolver, numbers, false, false);
							item.setDeleted(true);
							break;
						}
						// Headings get the configured heading option; tables are registered so
						// their markup is rebuilt once all rows and cells are read.
						if (type == 2) {
							config.setHeadingOption(item);
						} else if (type == 3) {
							addTable(tables, item, null);
						}
						importer.addTrackerItemReference(id, item);
						importItemFieldValues(project, config, item, object, bridge, importer, imported, resolver);

						// New items get submit dates clamped into [since, until] and are
						// remembered for reference rewriting; existing items go to updates for
						// conflict resolution.
						if (newItem.apply(item)) {
							if (item.getSubmittedAt() == null || item.getSubmittedAt().after(until)) {
								item.setSubmittedAt(until);
							} else {
								if (since != null && item.getSubmittedAt().before(since)) {
									item.setSubmittedAt(since);
								}
							}
							importedItems.put(new VersionReferenceDto<>(moduleRef, id), new ReferenceAdapter<>(item, null));
						} else {
							updates.add(item);
						}
						if (item.getModifiedAt() == null || item.getModifiedAt().after(until)) {
							item.setModifiedAt(until);
						} else {
							if (since != null && item.getModifiedAt().before(since)) {
								item.setModifiedAt(since);
							}
						}

						// Import the Attachments and the Discussions
						if (config.importAttachments() || config.importDiscussions()) {
							// Tracks the item's current attachments and discussions, which new
							// items lack; finish returns those this import did not match, which
							// are then removed.
							final AttachmentsAndDiscussions existing = newItem.apply(item) ? null : new AttachmentsAndDiscussions(user, until, item, config.importAttachments(), config.importDiscussions());
							if (config.importAttachments()) {
								importAttachments(project, config, item, existing, object.get("attachments"), bridge, importer, imported);
							}
							if (config.importDiscussions()) {
								importDiscussions(project, config, item, existing, object.get("discussions"), bridge, importer, imported);
							}
							if (existing != null) {
								Set<ArtifactDto> oldAttachments = existing.finish(project, item);
								if (oldAttachments != null && oldAttachments.size() > 0) {
									// For a table, attachments named for cells of other objects
									// are kept, since those belong to the cells.
									if (type == 3) {
										Iterator<ArtifactDto> it = oldAttachments.iterator();
										while (it.hasNext()) {
											if (isCellAttachment(it.next(), id)) {
												it.remove();
											} 
										}
									} 
									if (oldAttachments.size() > 0) {
										final TrackerItemChangeLog itemLog = numbers.updateOf(item);
										// Removals are grouped by the item's modification time,
										// and each group is removed at that time later.
										Set<ArtifactDto> removedAt = obsolete.get(item.getModifiedAt());
										if (removedAt == null) {
											obsolete.put(item.getModifiedAt(), removedAt = new HashSet<>(Math.max(oldAttachments.size(), 16)));
										}
										for (ArtifactDto attachment : oldAttachments) {
											itemLog.updated(TrackerImportConfigurationDto.ATTACHMENTS, FieldUpdateOp.Remove, attachment);
											removedAt.add(attachment);
										}
										imported.numbers("attachments").addDeleted(oldAttachments.size());
									}
								}
							}
						}

						// Import the item history as new tracker item revisions
						if (config.isImportingHistory()) {
							importHistory(project, config, item, object.get("history"), since, until, revisions, bridge, importer, imported.numbers("history"));
							if (revisions.size() > firstRev) {
								// New revisions ride on choice list 8998 until resolveConflicts
								// takes them off.
								item.setChoiceList(8998, new ArrayList<>(revisions.subList(firstRev, revisions.size())));
							}
						}

						// Only new parents hold children in the tree; an item under an existing
						// parent is listed among root's children, its parent link kept on the
						// item.
						parent = item.getParentItem();
						if (!newItem.apply(parent)) {
							parent = root;
						}
						List<TrackerItemDto> children = parent.getChildren();
						if (children == null || children.isEmpty()) {
							parent.setChildren(children = new ArrayList<>());
						}
						// Example: pos 3 gives ordinal 2; a new item without a position goes to
						// the end.
						if (pos != null && pos.intValue() > 0) {
							item.setOrdinal(pos.intValue() - 1);
						} else if (newItem.apply(item)) {
							item.setOrdinal(children.size());
						}
						children.add(item);
					}
					// Links are imported for every object except table rows; existing associations
					// left in lookup after matching are scheduled for removal at until.
					if (item != null && config.isImportingAssociations() && type != 4) {
						Map<String, AssociationDto<?, ?>> lookup = createLookupMap(newItem.apply(item) ? null : itemAssocs.get(item.getId()), "DOORS", String.class);

						importAssociations(project, config, item, lookup, "DOORS", object.get("links"), bridge, importer, imported);
						if (lookup.size() > 0) {
							Set<ArtifactDto> removedAt = obsolete.get(until);
							if (removedAt == null) {
								obsolete.put(until, removedAt = new HashSet<>(Math.max(lookup.size(), 16)));
							}
							for (AssociationDto<?, ?> removed : lookup.values()) {
								imported.numbers("links").addDeleted();
								removedAt.add(removed.getAttributes());
							}
						}
					}
				}
				
				// Add the embedded DOORS tables to the tracker
				if (tables != null && tables.size() > 0) {
					// Each table's wiki description is rebuilt: new tables from their collected
					// rows and cells, existing ones through doorsTableManager against the outline.
					// Existing tables are then placed under their parent and queued for update.
					for (TrackerItemDto table : tables) {
						table.setDescriptionFormat("W");
						if (newItem.apply(table)) {
							table.setDescription(DoorsTableManager.toWiki(table, RemoteIdAccessor));
						} else {
							if (table.getChildren() != null && table.getChildren().size() > 0) {
								if (outline == null) {
									outline = trackerItemDao.getTrackerOutline(tracker.getId(), true);
								}
								TrackerItemDto renderTable = doorsTableManager.getTable(table, resolver, outline); 
								table.setDescription(DoorsTableManager.toWiki(renderTable, RemoteIdAccessor));
								table.setAttachments(renderTable.getAttachments());
								for (TrackerItemDto row : table.getChildren()) {
									if (!newItem.apply(row)) {
										row.setChildren(null);
									}
								}
								table.setChildren(null);
							}
							TrackerItemDto parent = table.getParentItem();
							if (!newItem.apply(parent)) {
								parent = root;
							}
							List<TrackerItemDto> children = parent.getChildren();
							if (children == null || children.isEmpty()) {
								parent.setChildren(children = new ArrayList<>());
							}
							// contains keeps a table already placed by the object loop from being
							// added twice.
							if (!children.contains(table)) {
								children.add(table);
								updates.add(table);
							}
						}
					}
					tables.clear();
				}
				
				// Revisions go to the configuration so conflict resolution can read and trim them.
				config.setTrackerItemRevisions(revisions);
				if (importedItems != null && importedItems.size() > 0) {
					for (ReferenceDto<TrackerItemDto> newItemRef : importedItems.values()) {
						// New items have no local changes; only history cleanup and the sync
						// revision apply.
						resolveConflicts(project, config, newItemRef.getDto(), false, null, bridge, importer, resolver);
					}
				}
				if (updates != null && updates.size() > 0) {
					// Local revisions are fetched once for the whole tracker instead of per item.
					final Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> localItemHistory = trackerItemHistoryDao.findTrackerItemRevisionsNewerThanCustomFieldValue(tracker.getId(), DOORS_SYNC_REV);
					for (TrackerItemDto item : updates) {
						Map<Integer, List<IdentifiableFieldValueDto>> localChanges = getLocalChanges(config, item, null, true, localItemHistory, resolver);
						resolveConflicts(project, config, item, true, localChanges, bridge, importer, resolver);
					}
					updates.clear();
					removeUnnecessaryUpdates(root.getChildren(), config.getTrackerItemRevisions(), resolver);
				}
				revisions = config.getTrackerItemRevisions();

				// Remove the obsolete attachments and associations
				if (obsolete != null && obsolete.size() > 0) {
					// Removal times are clamped to [since, until minus one second]; example: until
					// 12:00:00 allows at most 11:59:59.
					Date removedUntil = new Date(until.getTime() - 1000L);
					for (Map.Entry<Date, Set<ArtifactDto>> removed : obsolete.entrySet()) {
						Date removedAt = removed.getKey();
						if (removedAt.after(removedUntil)) {
							removedAt = removedUntil;
						} else {
							if (since != null && removedAt.before(since)) {
								removedAt = since;
							}
						}
						artifactDao.remove(user, removedAt, PersistenceUtils.grabIdSet(new Collection[]{removed.getValue()}));
					}
					obsolete.clear();
				}
				
				// Artifacts with pseudo ids count as new, alongside those the newObject predicate
				// accepts.
				final Predicate<ArtifactDto> newArtifact = Predicates.or(newObject, importer.pseudoArtifactIdPredicate());
				checkCreationAndModificationDates(project.getArtifacts(), newArtifact, since, until);
				rewriteRemoteItemReferences(project.getAssociations(), DOORS_MODULE_TYPE_ID, importedItems);
				trackerItemManager.createOrUpdate(request, user, transaction, tracker, root.getChildren(), revisions, project.getArtifacts(), project.getAssociations(), newItem, newArtifact, config.isIncremental() ? null : new ImportedItemIdSetter(tracker, root.getChildren(), newItem));
				// Reordered existing items are written after the main update.
				trackerItemDao.updateOrdinals(moved);
				addRemoteToImportedItemReferences(transaction, importedItems);
				numbers.render(request, user, config, "ForeignID");
			}
			
			// Step 5: Create a baseline revision in the CodeBeamer tracker
			if (baseline != null && mirror) {
				// The tracker baseline is stamped and created only after createOrUpdate has
				// written the items.
				baseline.setDate("configDate", date);
				trackerItemManager.createTrackerDocument(user, tracker.getId(), baseline);
				artifactDao.create(baseline);
				imported.numbers("baselines").addImported();
			}
			
			// Remap the unresolved DOORS references to the CodeBeamer tracker items (if any)
			remapUnresolvedReferences(transaction, importer.getUnresolvedReferences());
		}
		return result;
	}

	protected static boolean isCellAttachment(final ArtifactDto attachment, final Integer tableId) {
		// Recognises names of the form O<number>-T...; true when the number parses and differs
		// from tableId. Example: "O12-T5.png" with tableId 7 gives true, with 12 gives false.
		if (attachment != null && StringUtils.startsWith(attachment.getName(), "O")) {
			final int idx = attachment.getName().indexOf("-T");
			if (idx > 0) {
				final Integer cellId = NumberUtils.createInteger(attachment.getName().substring(1, idx));
				return cellId != null && !cellId.equals(tableId);
			}
		}
		return false;
	}

	protected TrackerItemDto getParent(final TrackerItemDto item, final TrackerItemFieldHandler resolver) {
		// Returns the item's parent; an existing parent is swapped for its cached stored copy and
		// set on the item unless the item is read-only. A new parent is returned as is, and a
		// cache miss gives null.
		TrackerItemDto parent = null;
		if (item != null && (parent = item.getParentItem()) != null && !newItem.apply(parent)
				&& (parent = resolver.getEntityCache().getTrackerItem(parent)) != null && !(item instanceof ReadOnlyDto)) {
			item.setParent(parent);
		}
		return parent;
	}

	protected TrackerItemDto addTable(final List<TrackerItemDto> tables, TrackerItemDto table, final TrackerItemNumbers numbers) {
		// Registers a table once, matched with indexOf. An existing table is cloned for change
		// tracking and its children cleared so rows can be collected afresh; callers must use the
		// returned instance, which may be that clone.
		if (tables != null && table != null) {
			final int index = tables.indexOf(table);
			if (index == -1) {
				if (!newItem.apply(table) && numbers != null) {
					numbers.addUpdated(table, table = table.clone());
					table.setChildren(null);
				}
				tables.add(table);
			} else {
				table = tables.get(index);
			}
		}
		return table;
	}

	protected TrackerItemDto addTableRow(final List<TrackerItemDto> tables, TrackerItemDto row, final TrackerItemFieldHandler resolver, final TrackerItemNumbers numbers, final boolean force, final boolean clone) {
		// Finds or registers the row's table, then adds the row once; rows join new tables only,
		// unless force. With clone, an existing row is copied and re-parented under the registered
		// table.
		final TrackerItemDto table = addTable(tables, getParent(row, resolver), numbers);
		if (table != null && (force || !newItem.apply(table))) {
			List<TrackerItemDto> rows = table.getChildren();
			if (rows == null || rows.isEmpty()) {
				table.setChildren(rows = new ArrayList<>());
			}
			final int index = rows.indexOf(row);
			if (index == -1) {
				if (!newItem.apply(row) && clone) {
					row = row.clone();
					row.setParent(table);
					row.setChildren(null);
				}
				rows.add(row);
			} else {
				row = rows.get(index);
			}
		}
		return row;
	}

	protected void addTableCell(final List<TrackerItemDto> tables, final TrackerItemDto cell, final TrackerItemFieldHandler resolver, final TrackerItemNumbers numbers, final boolean force) {
		// Cells join their row the same way, through the row's registration with its table.
		final TrackerItemDto row = addTableRow(tables, getParent(cell, resolver), resolver, numbers, force, true);
		if (row != null && (force || !newItem.apply(row))) {
			List<TrackerItemDto> cells = row.getChildren();
			if (cells == null || cells.isEmpty()) {
				row.setChildren(cells = new ArrayList<>());
			}
			cells.add(cell);
		}
	}

	// Import a Module Baseline
	protected ArtifactDto importBaseline(final TrackerDto tracker, final JsonNode node, final DoorsBridge bridge, final ImporterSupport importer) {
		// Builds an unsaved tracker baseline named by the DOORS baseline id, owned by its creator
		// when resolvable, and moves the importer date to the baseline's creation so items are
		// dated at the baseline.
		ArtifactDto baseline = null;
		if (node != null && node.isObject()) {
			final Date createdOn = bridge.getDate(node, "Created On");
			final UserDto createdBy = importer.getUserReference(null, getString(node, "Created By"));

			baseline = new ArtifactDto();
			baseline.setTypeId(12);
			baseline.setParent(tracker);
			baseline.setProject(tracker.getProject());
			baseline.setName(getString(node, "id"));
			baseline.setDescription(getString(node, "description"));
			baseline.setDescriptionFormat("");
			baseline.setOwner(createdBy != null ? createdBy : importer.getUser());
			baseline.setCreatedAt(createdOn);

			importer.setDate(createdOn);
		}
		return baseline;
	}

	// Create the initial import baseline of a DOORS module
	protected ArtifactDto importModuleHead(final UserDto user, final TrackerDto tracker, final JsonNode module, final Date lastModifiedOn) {
		// Unsaved baseline for the first full import of a module's head, dated at its last
		// modification.
		ArtifactDto head = new ArtifactDto();
		head.setTypeId(12);
		head.setParent(tracker);
		head.setProject(tracker.getProject());
		head.setName("Initial DOORS Import");
		head.setDescription("Initial Import of DOORS Module: " + getString(module, "name") + " (" + getString(module, "id") + ")");
		head.setDescriptionFormat("");
		head.setOwner(user);
		head.setCreatedAt(lastModifiedOn);
		return head;
	}

	/**
	 * Import the attachments of a DOORS object
	 */
	protected void importAttachments(final ProjectConfiguration project, final DoorsImportConfiguration tracker, final TrackerItemDto item, final AttachmentsAndDiscussions existing,
		final JsonNode node, final DoorsBridge bridge, final ImporterSupport importer, final ImportStatistics statistics) {
		// node maps file names to text values; each becomes an artifact on the item and in the
		// project list, matched against existing attachments by name.
		if (node != null && node.isObject() && node.size() > 0) {
			List<ArtifactConfiguration> artifacts = project.getArtifacts();
			if (artifacts == null || artifacts.isEmpty()) {
				project.setArtifacts(artifacts = new ArrayList<>(Math.max(node.size(), 100)));
			}
			List<ArtifactDto> attachments = (List<ArtifactDto>) item.getAttachments();
			if (attachments == null) {
				item.setAttachments(attachments = new ArrayList<>(node.size()));
			}
			for (final Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
				final Map.Entry<String, JsonNode> field = it.next();
				final ArtifactConfiguration attachment = importAttachment(project, tracker, item, existing, field.getKey(), field.getValue(), bridge, importer, statistics);
				if (attachment != null && attachment.getArtifact() != null) {
					attachment.setItem(item);
					artifacts.add(attachment);
					attachments.add(attachment.getArtifact());
				}
			}
		}
	}

	protected ArtifactConfiguration importAttachment(final ProjectConfiguration project, final DoorsImportConfiguration tracker, final TrackerItemDto item, final AttachmentsAndDiscussions existing, final String name,
		final JsonNode file, final DoorsBridge bridge, final ImporterSupport importer, final ImportStatistics statistics) {
		ArtifactConfiguration result = null;
		if (name != null && file != null && file.isTextual()) {
			// An existing attachment is reused and marked modified; incremental imports log it per
			// item, full imports only count it.
			ArtifactDto artifact = existing != null ? existing.getAttachment(name) : null;
			if (artifact != null) {
				artifact = existing.getModified(artifact, item.getModifier(), item.getModifiedAt());
				if (tracker.isIncremental()) {
					statistics.items("objects", true).updateOf(item).updated(TrackerImportConfigurationDto.ATTACHMENT, FieldUpdateOp.Set, artifact);
				} else {
					statistics.numbers("attachments").addUpdated();
				}
			} else {
				artifact = new ArtifactDto();
				// A pseudo id marks the attachment as new for the newArtifact predicate.
				artifact.setId(importer.pseudoArtifactId());
				artifact.setTypeId(15);
				artifact.setName(name);
				artifact.setProject(project);
				artifact.setInteger("DOORS", AttachmentsAndDiscussions.DOORS_ATTACHMENT);
				artifact.setOwner(item.getModifier());
				artifact.setCreatedAt(item.getModifiedAt());
			
				if (tracker.isIncremental()) {
					statistics.items("objects", true).updateOf(item).updated(TrackerImportConfigurationDto.ATTACHMENT, FieldUpdateOp.Add, artifact);
				} else {
					statistics.numbers("attachments").addImported();					
				}
			}
			result = new ArtifactConfiguration(artifact, new DoorsAttachment(bridge, name, file.asText()));
		}
		return result;
	}

	/**
	 * Import the discussions of a DOORS object, together with their comments
	 */
	protected void importDiscussions(final ProjectConfiguration project, final DoorsImportConfiguration config, final TrackerItemDto item, final AttachmentsAndDiscussions existing, final JsonNode node,
			final DoorsBridge bridge, final ImporterSupport importer, final ImportStatistics statistics) {
		if (node != null && node.isArray() && node.size() > 0) {
			List<ArtifactConfiguration> artifacts = project.getArtifacts();
			if (artifacts == null || artifacts.isEmpty()) {
				project.setArtifacts(artifacts = new ArrayList<>(Math.max(node.size(), 100)));
			}
			List<ArtifactDto> attachments = (List<ArtifactDto>) item.getAttachments();
			if (attachments == null) {
				item.setAttachments(attachments = new ArrayList<>(node.size()));
			}
			for (final JsonNode element : node) {
				if (element != null && element.isObject()) {
					final String name = getString(element, "name");
					final Date createdOn = bridge.getDate(element, "Created On");
					final UserDto createdBy = importer.getUserReference(null, getString(element, "Created By"));
					final Date modifiedOn = bridge.getDate(element, "Last Modified On");
					final UserDto modifiedBy = importer.getUserReference(null, getString(element, "Last Modified By"));

					// Discussions are matched to stored ones by this derived name, so the same
					// DOORS discussion maps to the same artifact on each import.
					final String cbName = "Discussion-" + getInt(element, "Created On");

					ArtifactDto discussion = existing != null ? existing.getDiscussion(cbName) : null;
					if (discussion != null) {
						// The modification date moves only when DOORS reports a newer one;
						// otherwise the importer date is used.
						discussion = existing.getModified(discussion, modifiedBy, modifiedOn != null && modifiedOn.after(discussion.getLastModifiedAt()) ? modifiedOn : importer.getDate());
						if (config.isIncremental()) {
							statistics.items("objects", true).updateOf(item).updated(DoorsImportConfiguration.DISCUSSION, FieldUpdateOp.Set, discussion);
						} else {
							statistics.numbers("discussions").addUpdated();
						}
					} else {
						discussion = new ArtifactDto();
						discussion.setId(importer.pseudoArtifactId());
						discussion.setTypeId(15);
						discussion.setName(cbName);
						discussion.setProject(project);
						discussion.setOwner(createdBy);
						discussion.setCreatedAt(createdOn);
						discussion.setLastModifiedAt(modifiedOn != null ? modifiedOn : importer.getDate());
						discussion.setLastModifiedBy(modifiedBy != null ? modifiedBy : importer.getUser());
						discussion.setInteger("DOORS", AttachmentsAndDiscussions.DOORS_DISCUSSION);
						discussion.setDescription(name);
						discussion.setDescriptionFormat("");
						attachments.add(discussion);

						if (config.isIncremental()) {
							statistics.items("objects", true).updateOf(item).updated(DoorsImportConfiguration.DISCUSSION, FieldUpdateOp.Add, discussion);
						} else {
							statistics.numbers("discussions").addImported();
						}
					}

					// Status is mapped for new and existing discussions alike.
					discussion.setStatus(config.getDiscussionStatus(getString(element, "status")));

					final ArtifactConfiguration artifact = new ArtifactConfiguration(discussion);
					artifact.setItem(item);
					artifacts.add(artifact);

					importComments(config, item, discussion, element.get("comments"), artifacts, bridge, importer, statistics);
				}
			}
		}
	}

	/**
	 * Import the comments of a discussion
	 */
	protected void importComments(final DoorsImportConfiguration config, final TrackerItemDto item, final ArtifactDto discussion, final JsonNode node, final List<ArtifactConfiguration> artifacts,
			final DoorsBridge bridge, final ImporterSupport importer, final ImportStatistics statistics) {
		if (node != null && node.isArray() && node.size() > 0) {
			List<ArtifactDto> attachments = (List<ArtifactDto>) item.getAttachments();
			if (attachments == null) {
				item.setAttachments(attachments = new ArrayList<>(node.size()));
			}
			for (final JsonNode element : node) {
				if (element != null && element.isObject()) {
					final Date date = bridge.getDate(element, "date");
					final UserDto author = importer.getUserReference(null, getString(element, "author"));
					final String text = getString(element, "text");
					// Comments without text are skipped; every comment is created as new, with no
					// matching against stored ones.
					if (text != null) {
						final ArtifactDto comment = new ArtifactDto();
						comment.setId(importer.pseudoArtifactId());
						comment.setTypeId(15);
						comment.setName("Comment-" + getInt(element, "date"));
						comment.setProject(item.getProject());
						comment.setParent(discussion);
						comment.setOwner(author);
						comment.setCreatedAt(date);
						comment.setDescription(text);
						comment.setDescriptionFormat("");
						comment.setInteger("DOORS", AttachmentsAndDiscussions.DOORS_COMMENT);
						attachments.add(comment);

						final ArtifactConfiguration artifact = new ArtifactConfiguration(comment);
						artifact.setItem(item);
						artifacts.add(artifact);

						if (config.isIncremental()) {
							statistics.items("objects", true).updateOf(item).updated(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Add, comment);							
						} else {
							statistics.numbers("comments").addImported();
						}
					}
				}
			}
		}
	}

	/**
	 * Import History
	 */
	protected Numbers importHistory(final ProjectConfiguration project, final DoorsImportConfiguration config, final TrackerItemDto item, final JsonNode node, final Date since, final Date until,
		final List<TrackerItemRevisionDto> revisions, final DoorsBridge bridge, final ImporterSupport importer, Numbers numbers) throws Exception {
		// Turns DOORS history entries newer than the stored timestamp into revisions: consecutive
		// changes by the same author at the same time share one revision, and repeated changes of
		// a field within it merge. Creation entries only set the submit date. Finally the item
		// takes the last revision's version and the highest timestamp seen.
		if (numbers == null) {
			numbers = new Numbers();
		}
		if (node != null && node.isArray() && node.size() > 0) {
			final int initial = revisions.size();
			int headRev = item.getVersion();
			final int lastTs = NumberUtils.toInt(item.getCustomField(DOORS_HISTORY_TS));
			int nextTs = lastTs;
			TrackerItemRevisionDto revision = null;
			final Map<Integer, TrackerItemHistoryConfiguration> changes = new TreeMap<>();
			for (final JsonNode n : node) {
				if (n != null && n.isObject()) {
					final int ts = getInt(n, "date");
					// Entries at or below the stored timestamp were imported before.
					if (ts > lastTs) {
						final String action = getString(n, "action");
						final UserDto user = importer.getUserReference(null, getString(n, "author"));
						Date date = bridge.getDate(n, "date");
						if (date != null) {
							if (date.after(until)) {
								date = until;
							} else if (since != null && date.before(since)) {
								date = since;
							}
						}
						if (StringUtils.endsWith(action, "Object")) {
							TrackerLayoutLabelDto field = null;
							Object oldVal = null;
							Object newVal = null;
							if (StringUtils.startsWith(action, "create")) {
								item.setSubmittedAt(date);
								continue; // creation only sets the submit date, no revision
							} else if (StringUtils.startsWith(action, "modify")) {
								field = config.getMappedField(getString(n, "attribute")); // null if the attribute is not mapped to a field
								oldVal = importFieldValue(project, config, item, field, n.get("old"), bridge, importer, null, null);
								newVal = importFieldValue(project, config, item, field, n.get("new"), bridge, importer, null, null);
							} else if (StringUtils.startsWith(action, "delete")) {
								field = config.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID);
								oldVal = TrackerItemDto.Flag.Deleted.clear(item.getFlags());
								newVal = TrackerItemDto.Flag.Deleted.set(item.getFlags());
							} else if (StringUtils.startsWith(action, "unDelete")) {
								field = config.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID);
								oldVal = TrackerItemDto.Flag.Deleted.set(item.getFlags());
								newVal = TrackerItemDto.Flag.Deleted.clear(item.getFlags());
							}
							if (user != null && date != null && field != null && (oldVal != null || newVal != null) && DtoComparator.CaseSensitive.compare(oldVal, newVal) != 0) {
								// A new revision starts when author or time changes and the
								// current one has changes. Example: edits by A at t1, A at t1, B
								// at t2 give two revisions, the first holding both of A's changes.
								if (revision == null || ((!IdentifiableDto.equals(revision.getSubmitter(), user) || !revision.getSubmittedAt().equals(date)) && changes.size() > 0)) {
									if (revision != null) {
										revision.setChanges(new ArrayList<>(changes.values()));
										revisions.add(revision);
										changes.clear();
										numbers.addImported();
									}
									// Versions count up from the item's current version.
									revision = new TrackerItemRevisionConfiguration(item, ++headRev);
								}
								revision.setSubmitter(user);
								revision.setSubmittedAt(date);
								final TrackerItemHistoryConfiguration change = new TrackerItemHistoryConfiguration(revision, field, oldVal, newVal);
								final TrackerItemHistoryConfiguration existing = changes.get(field.getId());
								if (existing != null) {
									existing.merge(change);
								} else {
									changes.put(field.getId(), change);
								}
							} else if (user == null || date == null || field == null) {
								logger.warn("Object: " + getRemoteId(item) + " - importHistory(" + n + ") not possible: " + (date == null ? "Date is missing" : user == null ? "Could not resolve author to a user" : "Could not resolve attribute to a field"));
							}
						} else if (StringUtils.endsWith(action, "OLE") || StringUtils.endsWith(action, "Link")) {
							// OLE and link changes are not imported into the history
						}
						// Advances for every processed entry, also those with no effective change,
						// except creation entries, which leave through continue.
						nextTs = Math.max(nextTs, ts);
					}
				}
			}
			if (revision != null && changes.size() > 0) {
				revision.setChanges(new ArrayList<>(changes.values()));
				revisions.add(revision);
				changes.clear();
				numbers.addImported();
			}
			// Update item ...
			if (revisions.size() > initial) {
				revision = revisions.get(revisions.size() - 1);
				item.setVersion(revision.getVersion());
				item.setCustomField(DOORS_HISTORY_TS, String.valueOf(nextTs));
			}
		}
		return numbers;
	}

	@Override
	protected TrackerItemRevisionDto importItemRevision(final ProjectConfiguration project, final DoorsImportConfiguration tracker, final TrackerItemDto item, final int version, final JsonNode revision,
			final DoorsBridge bridge, final ImporterSupport importer, final ImportStatistics statistics, final TrackerItemFieldHandler resolver) {
		// Revisions come from importHistory instead; this hook contributes none.
		return null;
	}

	@Override
	protected boolean checkRemoteFieldUpdate(final DoorsImportConfiguration tracker, final TrackerLayoutLabelDto field) {
		if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
			return false; // Ignore attachment changes
		} else {
			return super.checkRemoteFieldUpdate(tracker, field);
		}
	}

	@Override
	protected boolean wasChangedRemotely(final DoorsImportConfiguration tracker, final TrackerItemDto item, final TrackerLayoutLabelDto field, final TrackerItemDto orig, final List<TrackerItemRevisionDto> imported) {
		if (TrackerItemFieldHandler.DESCRIPTION_LABEL_ID.equals(field.getId()) && DoorsTableManager.getDoorsType(item) == 3) {
			// Always import description updates of DOORS objects of this type
			return true;
		} else {
			return super.wasChangedRemotely(tracker, item, field, orig, imported);
		}
	}

	@Override
	protected boolean addNewDelta(TrackerItemDto item, TrackerLayoutLabelDto field, Object result, TrackerItemHistoryConfiguration conf) {
		if (item != null && field.isWikiTextField()) {
			// Wiki text fields only get a new delta if there is no history configuration yet
			return (conf == null);
		}
		return super.addNewDelta(item, field, result, conf);
	}

	protected void resolveConflicts(ProjectConfiguration project, DoorsImportConfiguration tracker, TrackerItemDto item, boolean update,
			Map<Integer, List<IdentifiableFieldValueDto>> localChanges, DoorsBridge bridge, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		// Takes the revisions parked on choice list 8998 off the item, resolves them against local
		// changes for updates, trims history, and stamps the sync revision with the item's
		// version.
		TrackerItemDto existing = null;
		List<TrackerItemRevisionDto> doorsChanges = (List<TrackerItemRevisionDto>) item.getChoiceList(8998);
		item.setChoiceList(8998, null);
		if (update) {
			existing = resolver.getEntityCache().getTrackerItem(item.getId());
			resolveConflicts(project, tracker, item, existing, localChanges, doorsChanges, bridge, importer, resolver);
		}
		cleanupItemHistory(tracker, item, existing, doorsChanges, importer, resolver);
		item.setCustomField(DOORS_SYNC_REV, item.getVersion().toString());
	}

	@Override
	protected boolean needsUpdate(TrackerItemDto item, TrackerItemDto orig) {
		// Besides the base checks, changed cell metadata or a changed sync revision forces a
		// write, so a new DOORS_SYNC_REV value alone is enough.
		return super.needsUpdate(item, orig) || DoorsTableManager.isCellMetaDataDifferent(item, orig)
				|| !StringUtils.equals(item.getCustomField(DOORS_SYNC_REV), orig.getCustomField(DOORS_SYNC_REV));
	}

	@Override
	protected Object exportNamedDto(ProjectConfiguration project, DoorsImportConfiguration tracker, TrackerItemDto item, TrackerLayoutLabelDto field,
			NamedDto value, DoorsBridge bridge, TrackerLayoutLabelDto doorsField, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		// Users are exported by name, using the importer's resolved user for that id when known.
		Object result = null;
		if (value instanceof UserDto) {
			UserDto user = (UserDto) value;
			if (importer.hasUserReference(user.getId())) {
				user = importer.getUserReference(user.getId(), null);
			}
			result = user.getName();
		} else {
			result = super.exportNamedDto(project, tracker, item, field, value, bridge, doorsField, importer, resolver);
		}
		return result;
	}

	@Override
	protected VersionReferenceDto<TrackerItemDto> getRemoteItemReference(JsonNode object) {
		// An object node yields module and id; any other node yields only an id. The module string
		// becomes the reference id and the object id its version.
		VersionReferenceDto<TrackerItemDto> result = null;

		if (object != null && !object.isNull()) {
			final String moduleId;
			final Integer objectId;
			if (object.isObject()) {
				moduleId = getString(object, "module");
				objectId = getInteger(object, "id");
			} else {
				moduleId = null;
				objectId = getInteger(object, "id");
			}
			if (objectId != null) {
				result = getObjectReference(moduleId, objectId);
			}
		}

		return result;
	}

	@Override
	protected VersionReferenceDto<TrackerItemDto> resolveTrackerItem(DoorsImportConfiguration config, VersionReferenceDto<TrackerItemDto> object,
			ImporterSupport importer) {
		// Without a module, the object id is looked up among this tracker's external keys, else an
		// importer reference is used. With a module, an item already imported from it is used;
		// otherwise the reference is kept and recorded as unresolved for later remapping.
		VersionReferenceDto<TrackerItemDto> result = null;

		if (object != null && DOORS_MODULE_TYPE_ID.equals(object.getTypeId()) && object.getVersion() != null) {
			if (object.getId() == null) {
				Integer targetItemId = config.lookupExternalKey(object.getVersion());
				if (targetItemId != null) {
					result = new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, targetItemId, null);
				} else {
					result = new ReferenceAdapter<TrackerItemDto>(importer.getTrackerItemReference(config.getTracker(), object.getVersion(), null), null);
				}
			} else if ((result = getImportedItemReference(object)) == null) {
				importer.addUnresolvedReference(object);
				result = object;
			}
		}

		return result;
	}

	@Override
	protected AssociationDto<TrackerItemDto, TrackerItemDto> getAssociation(ProjectConfiguration project,
			DoorsImportConfiguration config, JsonNode link, DoorsBridge bridge, ImporterSupport importer) {
		// Builds an association for a link whose type has a mapping: text targets become URL
		// links, object targets resolve to tracker items. The DOORS attribute holds a key of type,
		// module and target; example: type T, module 1a, target 7 give "T-1a-7".
		AssociationDto<TrackerItemDto, TrackerItemDto> result = null;

		if (link != null && link.isObject()) {
			final String type = getString(link, "type");
			final JsonNode target = link.get("to");
			final AssociationImportConfiguration mapping = config.getAssocMapping(type);
			if (mapping != null && target != null && !target.isNull()) {
				final String name = getString(link, "name");
				final String descr = getString(link, "description");
				final String targetUrl;
				final String moduleId;
				final Integer targetId;
				if (target.isTextual()) {
					targetUrl = target.asText();
					moduleId = null;
					targetId = null;
				} else if (target.isObject()) {
					targetUrl = null;
					moduleId = getString(target, "module");
					targetId = getInteger(target, "id");
				} else {
					targetUrl = null;
					moduleId = null;
					targetId = getInteger(target, "id");
				}
				int len = type.length() + StringUtils.length(moduleId) + 12;
				StringBuilder doorsId = new StringBuilder(len);
				doorsId.append(type).append('-');
				if (moduleId != null) {
					doorsId.append(moduleId).append('-');
				}
				if (targetId != null) {
					doorsId.append(targetId);
				} else {
					doorsId.append(targetUrl);
				}

				result = new AssociationDto<TrackerItemDto, TrackerItemDto>();
				result.setType(mapping);
				if (targetUrl != null) {
					result.setUrl(targetUrl);
				} else {
					result.setTo(resolveTrackerItem(config, getObjectReference(moduleId, targetId), importer));
					result.setUrl(config.getObjectURL(moduleId, targetId));
				}
				final ArtifactDto attributes = result.getAttributes();
				attributes.setAttribute("DOORS", doorsId.toString());
				attributes.setDescription(name != null ? (descr != null ? name + " - " + descr : name) : descr);
				attributes.setDescriptionFormat("");
				attributes.setComment(null);

				setAssociationFieldValues(project, config, result, attributes, link, mapping.getAttribs(), bridge, importer);

				// Links last modified before the cut-off are flagged NoStatistics.
				if (config.getNewerThan() != null && attributes.getLastModifiedAt() != null && attributes.getLastModifiedAt().before(config.getNewerThan())) {
					attributes.setAttribute("NoStatistics", Boolean.TRUE);
				}
			}
		}

		return result;
	}

	@Override
	protected UserDto getUser(JsonNode user) {
		// Builds a detached user keyed by name. Missing forename and surname come from fullName,
		// split at its last word, or else from the login split on dot, underscore or space with
		// capitalised parts. Example: "first.last" gives First and Last; a one-word login gives
		// "User" plus the name.
		UserDto result = null;
		if (user != null && user.isObject()) {
			result = new UserDto(null, getString(user, "name"));
			result.setUnused0("DOORS: " + StringUtils.defaultIfBlank(getString(user, "id"), result.getName()));
			result.setAddress(getString(user, "address"));
			result.setPhone(getString(user, "telephone"));
			result.setEmail(getString(user, "email"));

			String fname;
			String lname;
			fname = getString(user, "forename");
			lname = getString(user, "surname");
			if (fname == null && lname == null) {
				final String fullName = getString(user, "fullName");
				if (fullName != null) {
					final String[] names = StringUtils.split(fullName);
					if (names != null && names.length > 0) {
						// A one-word full name leaves an empty first name.
						fname = StringUtils.join(ArrayUtils.subarray(names, 0, names.length - 1), ' ');
						lname = names[names.length - 1];
					} else {
						fname = "User";
						lname = result.getName();
					}
				} else {
					final String[] names = StringUtils.split(result.getName(), "._ ");
					if (names != null && names.length > 1) {
						for (int i = 0; i < names.length; ++i) {
							names[i] = StringUtils.capitalize(names[i]);
						}
						fname = StringUtils.join(ArrayUtils.subarray(names, 0, names.length - 1), ' ');
						lname = names[names.length - 1];
					} else {
						fname = "User";
						lname = result.getName();
					}
				}
			}
			result.setFirstName(fname);
			result.setLastName(lname);
		}
		return result;
	}

	@Override
	protected UserGroup getGroup(JsonNode user) {
		return null;
	}

	@Override
	protected TrackerItemDto getWorkItem(JsonNode item) {
		return null;
	}

	@Override
	protected JsonNode getFieldValueArray(TrackerLayoutLabelDto field, JsonNode value) {
		// A multi-line text value for a choice field is split into one value per non-empty line;
		// example "A\nB" gives ["A","B"].
		if (field != null && field.isChoiceField() && value != null && value.isTextual()) {
			final String valueStr = value.asText();
			// Support multiline fields
			if (StringUtils.contains(valueStr, '\n')) {
				ArrayNode array = jsonMapper.createArrayNode();
				StringTokenizer parser = new StringTokenizer(valueStr, "\n");
				while (parser.hasMoreTokens()) {
					array.add(parser.nextToken());
				}
				return array;
			}
		}

		return super.getFieldValueArray(field, value);
	}

	protected void checkCreationAndModificationDates(List<ArtifactConfiguration> artifacts, Predicate<ArtifactDto> newArtifact, final Date since, final Date until) {
		// Clamps creation dates of new artifacts and modification dates of all artifacts into
		// [since, until]; a missing date becomes until.
		if (artifacts != null && artifacts.size() > 0) {
			for (ArtifactConfiguration configuration : artifacts) {
				if (configuration != null) {
					ArtifactDto artifact = configuration.getArtifact();
					if (artifact != null) {
						if (newArtifact.apply(artifact)) {
							// Keep the creation date of new artifacts between since and until
							Date createdAt = artifact.getCreatedAt();
							if (createdAt == null || createdAt.after(until)) {
								artifact.setCreatedAt(until);
							} else if (since != null && (createdAt.before(since))) {
								artifact.setCreatedAt(since);
							}
						}

						Date modifiedAt = artifact.getLastModifiedAt();
						if (modifiedAt == null || modifiedAt.after(until)) {
							artifact.setLastModifiedAt(until);
						} else if (since != null && (modifiedAt.before(since))) {
							artifact.setLastModifiedAt(since);
						}
					}
				}
			}
		}
	}

	@Override
	protected Date getDate(JsonNode node, DoorsBridge doorsBridge) {
		return doorsBridge.getDate(node, null);
	}

	@Override
	protected Object exportDate(final Date date, DoorsBridge doorsBridge, TrackerLayoutLabelDto doorsField) {
		// Dates go to DOORS as epoch milliseconds.
		return date != null ? new Long(date.getTime()) : null;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
