package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.reqif.DoorsTableManager;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.codebeamer.utils.MultiValue;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.doorsbridge.DoorsBridge;
import com.oblavel.doorsbridge.manager.DoorsBridgeManager;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.RestClientException;

/**
 * {@link Controller} for importing trackers from IBM DOORS module(s).
 */
@Controller
@Lazy(false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge> {

	/** {@link Logger} for this class. */
	public static final Logger logger = Logger.getLogger(DoorsImportController.class);
	
	public static final String DOORS = "DOORS";
	
	public static final String DOORS_PREFIX = "DOORS: ";
	
	/**
	 * Captures the src value of the first wiki image markup in a preview; the source ends at the
	 * next single quote, so a quoted source cannot contain one.
	 */
	public static final Pattern DOORS_PREVIEW_IMAGE = Pattern.compile("\\[\\{Image src='([^']*)'");
	
	/**
	 * The type id is derived from the String hash of DOORS, so it is stable across runs but is not
	 * a sequence value.
	 */
	public static final Integer DOORS_MODULE_TYPE_ID = DOORS.hashCode();
	
	public static final Integer DOORS_MODULE_FLD_ID = 0;
	
	public static final int DOORS_HISTORY_TS = 6791;
	public static final int DOORS_SYNC_REV = 6792;
	/**
	 * The custom field id is computed once from DOORS_SYNC_REV when the class loads.
	 */
	public static final Integer DOORS_SYNC_REV_ID = TrackerLayoutLabelDto.getCustomFieldId(DOORS_SYNC_REV);
	
	public static final String DOORS_SYNC = "DOORS Sync";
	
	public static final String DOORS_BRIDGE_BANNER = "<h1>This is codeBeamer Doors Bridge";
	
	/** Visible fields, except the listed system fields, that DOORS attributes can be imported into. */
	public static final FilterPredicate<TrackerLayoutLabelDto> PossibleDoorsTargetFields = new TrackerController.VisibleFields(false) {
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
						break;
					default: 
						result = super.apply(field);
						break;
				}
			}
			return result;
		}
	};
	
	private List<NamedDto> doorsSyncFields;
	
	@Autowired
	private ProjectController projectController;

	@Autowired(required = false)
	private DoorsBridgeManager doorsBridgeManager;
	
	@Autowired
	private TrackerItemManager trackerItemManager;

	/** A helper service that can handle DOORS tables. */
	@Autowired
	private DoorsTableManager doorsTableManager;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	public static interface DoorsBridgeAction<T> extends RemoteAction<DoorsBridge, T> {

	}
	
	public static class NodesByDateComparator implements Comparator<JsonNode> {
		private String fieldName;
		
		public NodesByDateComparator(String fieldName) {
			this.fieldName = fieldName;
		}
		
		@Override
		public int compare(JsonNode node1, JsonNode node2) {
			// Nodes without the date field, and null nodes, count as 0 and sort first.
			return Long.compare(getDate(node1), getDate(node2));
		}
		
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
	
	public static class ImportInfo {
		private Date date;
		private MultiValue<String, Date> baseline;
		
		public ImportInfo(Object date, Object baseline) {
			setDate(date);
			setBaseline(baseline);
		}
		
		/**
		 * Returns null when no date can be found, so a baseline without an import date is dropped.
		 * A JSON date is read as a long; a map date is passed on as is.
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
				// Any other non-null type is logged and treated as having no import info.
				logger.error("Unexpected import information (" + info.getClass() + "): " + info);
			}
			return date != null ? new ImportInfo(date, baseline) : null;
		}
		
		/**
		 * Conversion failures of any kind are logged and give null instead of propagating.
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
					// A JSON baseline falls back to the "Created On" field when there is no "date"
					// field.
					dt = AbstractJsonController.getLong(node, node.has("date") ? "date" : "Created On");
				} else if (object instanceof MultiValue) { // an MV
					@SuppressWarnings("rawtypes")
					MultiValue mv = (MultiValue) object;					
					// A MultiValue whose right side is null or already a Date is returned
					// unchanged. Any other right side is converted, and one whose left side is not
					// a String is dropped.
					if (mv.getLeft() instanceof String) {
						id = (String) mv.getLeft();
						dt = mv.getRight();
						if (dt == null || dt instanceof Date) {
							return mv;
						}
					}
				} else {
					logger.error("Unexpected baseline object (" + object.getClass() + "): " + object);
				}
				// A blank id means no baseline, even when a date is present.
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
			// Without a baseline id there is nothing to attach the date to.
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
		 * Equality compares the import date and the baseline id only; the baseline date is
		 * ignored. hashCode is not overridden, so instances should not be used as hash keys.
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
		
		public Map<String, Object> toMap(FancyDateFormat dateFormat) {
			Map<String, Object> result = null;
			if (date != null) {
				result = new LinkedHashMap<>(4);
				// Without a format, dates are written as epoch milliseconds.
				result.put("date", dateFormat != null ? dateFormat.format(date) : Long.valueOf(date.getTime()));
				String baselineId = getBaselineId();
				// A baseline with a date becomes a nested map with id and date. Without a date it
				// is written as the bare id string, which baselineIdAndDate also accepts when
				// reading.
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
			// Null when there is no import date.
			return result;
		}

		public JsonNode toJSON(FancyDateFormat dateFormat) {
			return AbstractJsonController.jsonMapper.valueToTree(toMap(dateFormat));
		}
	}
	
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
	 * A remote loader of meta data from the DOORS agent of a specific DOORS module.
	 */
	public class MetaDataLoader implements Callable<JsonNode>, DoorsBridgeAction<JsonNode> {

		private HttpServletRequest request;
		private DoorsBridge remote;
		private String module;
		private String baseline;

		public MetaDataLoader(HttpServletRequest request, DoorsBridge remote, String module, String baseline) {
			this.request = request;
			this.remote = remote;
			this.module = module;
			this.baseline = baseline;
		}

		@Override
		public JsonNode call() throws Exception {
			// A REST failure is passed to handle first and then rethrown, so callers of the Future
			// still see it.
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
			JsonNode result = bridge.getAttributes(module, baseline);
			if (result != null && result.isObject()) {
				JsonNode attribs = result.get("attributes");
				ArrayNode fields;
				// A missing, non-array or empty attributes entry is replaced by a new empty array.
				// This keeps the rest of the method working on a writable list.
				if (attribs != null && attribs.isArray() && attribs.size() > 0) {
					fixPrincipalAttributes(attribs);
					fields = (ArrayNode) attribs;
				} else {
					((ObjectNode) result).set("attributes", fields = AbstractJsonController.jsonMapper.createArrayNode());
				}
				// Proxy attributes are added only when this loader was built without its own
				// bridge, so a call through the bridge field never adds them.
				if (remote == null) {
					addProxyAttributes(fields);
				}
				// Link type attributes get the same memberType fix as module attributes.
				JsonNode linkTypes = result.get("linkTypes");
				if (linkTypes != null && linkTypes.isArray() && linkTypes.size() > 0) {
					for (JsonNode linkType : linkTypes) {
						if (linkType != null && linkType.isObject()) {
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
					// Only object attributes of type 5 that lack memberType are changed. Existing
					// values are kept.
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
			ObjectNode attribute = TrackerSyncConfigurationDto.attributeToImportToJson(field, user, request, request.getLocale(), trackerItemManager.getMessageSource());
			// The field id is removed so that the attribute is identified by its name, like the
			// DOORS attributes.
			attribute.remove("id");
			attribute.set("name", TextNode.valueOf(name));
			// The label and tooltip come from the doors.bridge.<name>.label and .tooltip messages.
			// The label falls back to the name, and the tooltip has no default.
			attribute.set("label", TextNode.valueOf(trackerItemManager.getText(request, "doors.bridge." + name + ".label", name)));
			attribute.set("description", TextNode.valueOf(trackerItemManager.getText(request, "doors.bridge." + name + ".tooltip", null)));
			// History is the only proxy attribute without the editable flag; the other two are
			// marked editable.
			if ("history".equals(name)) {
				attribute.remove("editable");
			} else {
				attribute.set("editable", BooleanNode.TRUE);
			}
			return attribute;
		}

		/** Append proxy attributes for attachments, comments and history. */
		public ArrayNode addProxyAttributes(ArrayNode fields) {
			// Without a request there is no user or locale, so nothing is appended.
			if (request != null && fields != null) {
				UserDto user = ControllerUtils.getCurrentUser(request);
				fields.add(getAttributeToImport("attachments", TrackerImportConfigurationDto.ATTACHMENTS, user));
				fields.add(getAttributeToImport("discussions", TrackerImportConfigurationDto.COMMENTS, user));
				fields.add(getAttributeToImport("history", TrackerImportConfigurationDto.HISTORY, user));
			}
			return fields;
		}
	};
}
