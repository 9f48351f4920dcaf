package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.LayoutContainer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.serializer.JsonComponentTreeConverter;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.project.QueryWidget;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerViewDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ForeignTrackerItemFilterDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;

/**
 * A streaming JSON importer and exporter.
 *
 * Reads and writes tracker fields, choice options, references, reference filters and associations
 * as JSON. Readers assume the parser sits on the token the method documents and leave it on the
 * closing token of what they consumed, so the next nextToken() call continues with the sibling
 * value.
 *
 * Specific importer that uses JsonTokens rather than DOM access.
 *
 * Reads and writes tracker settings through one streaming JSON parser and one generator. The next*
 * methods advance one token before reading, while the read* methods expect the parser to already
 * sit on the opening token. Either way, a value of the wrong kind is consumed with skipChildren,
 * so the stream stays aligned for the caller.
 *
 * Class for exporting and importing data to/from a JSON format.
 */
public class JsonImportExport extends ImporterSupport implements Closeable {
	public static final Logger logger = Logger.getLogger(JsonImportExport.class);

	/** Helper to parse ISO Dates */
	public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();

	/**
	 * Highest schema version this class accepts on import and the version it always writes on
	 * export. The parser constructor rejects any input whose declared version compares greater
	 * than this value.
	 */
	public static final ReleaseId VERSION = new ReleaseId("1.3");
	/**
	 * Compared with the parsed input version in readTrackerField; only data declaring exactly this
	 * version gets a false listable default for its fields.
	 */
	public static final ReleaseId V_1_0 = new ReleaseId("1.0");
	/**
	 * Used with replaceFirst to strip a query name prefix: a bracketed part, a dash and any
	 * whitespace after it. For example, "[12] - Open bugs" becomes "Open bugs". It has no trailing
	 * wildcard, so only the prefix is removed.
	 */
	private static final String projectIdInQuery = "\\[(.*)\\] -[\\s]*";
	/**
	 * Matches a whole query name that starts with the bracketed prefix. Group 1 captures the text
	 * between the brackets. The group is greedy, so "[a] - [b] - x" captures "a] - [b".
	 */
	private static final Pattern queryNamePattern = Pattern.compile("\\[(.*)\\] -[\\s]*.*");

	/**
	 * Schema version of the data being handled: parsed from the input header on import, and set to
	 * VERSION on export.
	 */
	private ReleaseId version;
	/** the import parser data source (if any) */
	private JsonParser source;
	/** the export generator data target (if any) */
	private JsonGenerator target;
	/** the internal cache for the current session */
	private EntityCache cache;
	
	/** the import/ export option for the project */
	private ProjectImportExportOption projectImportExportOption;
	/**
	 * Spring context used during export to look up the CbQL manager and the bean that parses
	 * dashboard markup into widgets.
	 */
	private final ApplicationContext applicationContext;
	/**
	 * Ids of queries that exported dashboards refer to, or that are shared with the exported
	 * project. writeArtifact adds to it and writeProjectConfiguration reads it. Entries are only
	 * removed when they match queries already scoped to the project, so ids collected for one
	 * project stay in the set for later calls on the same instance.
	 */
	private Set<Integer> referredQueryIds = new HashSet<>();
	/**
	 * Opens an import. The stream must start with an object whose first field is the version
	 * header. Its text becomes the version, and the next field name must equal content. The parser
	 * is then left on that field name, so a following next* call moves onto the payload value.
	 */
	public JsonImportExport(JsonParser source, String content, ApplicationContext applicationContext) throws IOException {
		this.source = source;
		this.applicationContext = applicationContext;

		// The three checks short-circuit in order: no opening brace, an empty object, or a first
		// field other than the version header all raise the same parse exception.
		if (source.nextToken() != JsonToken.START_OBJECT || source.nextToken() == JsonToken.END_OBJECT || !StringUtils.equals(source.getCurrentName(), "codeBeamer")) {
			throw new JsonParseException(source, "Input is not a \"codeBeamer\" JSON schema", source.getTokenLocation());
		}
		// nextTextValue moves onto the header value and returns its text, which is wrapped as a
		// ReleaseId for the comparison below and for later version-dependent defaults.
		version = new ReleaseId(source.nextTextValue());
		// For example, an input declaring a version above 1.3 fails here, while 1.0 to 1.3
		// continue.
		if (version.compareTo(VERSION) > 0) {
			throw new JsonParseException(source, "Cannot import \"codeBeamer\" JSON schema version \"" + version + "\" (Only up to \"" + VERSION + "\" is supported)", source.getTokenLocation());
		}
		// After the version the parser must sit on a FIELD_NAME equal to content; any other token
		// or name fails, and the message reports the name that was found.
		if (source.nextToken() != JsonToken.FIELD_NAME || !StringUtils.equals(source.getCurrentName(), content)) {
			throw new JsonParseException(source, "Expected to import \"" + content + "\" data, but got \"" + source.getCurrentName() + "\"", source.getTokenLocation());
		}
	}

	/**
	 * Same as the plain import constructor, then stores the options consulted by every
	 * isImporting* check. Passing null keeps every section enabled.
	 */
	public JsonImportExport(JsonParser source, String content,ProjectImportExportOption skip,ApplicationContext applicationContext) throws IOException {
		this(source,content,applicationContext);
		this.setProjectImportExportOption(skip);
	}

	/**
	 * Opens an export. It writes the root opening brace, the version header and the content field
	 * name, so the caller must write exactly one value next and then call close() to finish the
	 * root object.
	 */
	public JsonImportExport(JsonGenerator target, String content, ApplicationContext applicationContext) throws IOException {
		// Only this constructor sets the entity cache. Import instances keep it null, so the write
		// methods that evict from the cache or look up trackers in it need an export instance.
		cache = EntityCache.getInstance();
		this.target = target;
		version = VERSION;
		this.applicationContext = applicationContext;

		target.writeStartObject();
		target.writeStringField("codeBeamer", VERSION.toString());
		target.writeFieldName(content);
	}

	/**
	 * Calls the inherited clear(). On export it closes the root object opened by the constructor
	 * and flushes the generator. Neither the generator nor the parser is closed here.
	 */
	@Override
	public void close() throws IOException {
		clear();
		if (target != null) {
			target.writeEndObject();
			target.flush();
		} else if (source != null) {
		}
		// Dropping the cache reference means cache-using write methods cannot run on this instance
		// after close.
		cache = null;
	}

	public ReleaseId getVersion() {
		return version;
	}

	/**
	 * Skips the value that follows the field name just read. nextToken moves onto the value;
	 * skipChildren then jumps to the matching end token for an object or array, and leaves a
	 * scalar where it is. Either way, the next nextToken returns the following field or the end of
	 * the enclosing object.
	 */
	protected void skipNext(String name) throws IOException {
		source.nextToken();
		source.skipChildren();
	}

	/**
	 * Writes field as an object with id, name and an optional nested project reference. Nothing is
	 * written when the object or its id is null, which also makes a null project add no key. The
	 * nested call passes null as its project, so nesting stops after one level.
	 */
	public void writeNamedDtoField(String field, NamedDto object, ProjectDto project) throws IOException {
		if (object == null || object.getId() == null) {
			return;
		}
		target.writeObjectFieldStart(field);
		target.writeNumberField("id", object.getId());
		target.writeStringField("name", object.getName());
		writeNamedDtoField("project", project, null);
		target.writeEndObject();
	}

	/**
	 * Shorthand that writes the id/name object without any project reference.
	 */
	public void writeNamedDtoField(String field, NamedDto object) throws IOException {
		writeNamedDtoField(field, object, null);
	}

	/**
	 * Array-element form without a field name. It writes id and name only when each is set, and
	 * skips the object entirely when both are null, so arrays never get empty entries from it.
	 */
	public void writeNamedDto(NamedDto object, ProjectDto project) throws IOException {
		if (object == null || (object.getId() == null && object.getName() == null)) {
			return;
		}
		target.writeStartObject();
		if (object.getId() != null) {
			target.writeNumberField("id", object.getId());
		}
		if (object.getName() != null) {
			target.writeStringField("name", object.getName());
		}
		writeNamedDtoField("project", project, null);
		target.writeEndObject();
	}

	/**
	 * Reads id, name and an optional project from the object the parser sits on into an
	 * ArtifactStatusDto. Callers use that DTO as a general id/name/project holder. A non-object
	 * value is skipped and null is returned. A non-integer id becomes 0 because nextIntValue(0)
	 * returns its default.
	 */
	public ArtifactStatusDto readNamedDto() throws IOException {
		ArtifactStatusDto result = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			result = new ArtifactStatusDto();
			// Each pass lands on a FIELD_NAME, and every branch consumes exactly that field's
			// value. This keeps the loop's next token either another field name or the closing
			// brace.
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("id".equals(fieldname))
        {result.setId(source.nextIntValue(0));}
				else if ("name".equals(fieldname))
        {result.setName(StringUtils.trimToNull(source.nextTextValue()));}
				else if ("project".equals(fieldname))
        {result.setProject(nextProjectReference());}
				else
        {skipNext(fieldname);}
			}
		} else
    {source.skipChildren();}
		return result;
	}

	/**
	 * Use while the parser sits on a field name: it advances onto the value and delegates objects
	 * to readNamedDto. Anything else, such as null or a number, is skipped and gives null.
	 */
	public ArtifactStatusDto nextNamedDto() throws IOException {
		ArtifactStatusDto result = null;
		if (source.nextToken() == JsonToken.START_OBJECT)
    {result = readNamedDto();}
		else
    {source.skipChildren();}
		return result;
	}

	/**
	 * Writes a named array of role objects. A null or empty collection writes no key at all, so
	 * readers see the field as absent rather than as an empty array.
	 */
	public void writeRoles(String field, Collection<RoleDto> roles) throws IOException {
		if (roles == null || roles.size() <= 0) {
			return;
		}
		target.writeArrayFieldStart(field);
		for (RoleDto role : roles) {
			writeNamedDto(role,null);
		}
		target.writeEndArray();
	}

	/**
	 * Returns an immutable empty list unless the parser is on an array. For an array it returns a
	 * new list of resolved roles, dropping entries that readRole could not resolve.
	 */
	public List<RoleDto> readRoles() throws IOException {
		List<RoleDto> roles = Collections.emptyList();
		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			roles = new ArrayList<RoleDto>();
			while (source.nextToken() != JsonToken.END_ARRAY) {
				RoleDto role = readRole();
				if (role != null) {
					roles.add(role);
				}
			}
		} else
    {source.skipChildren();}
		return roles;
	}

	/**
	 * For example, "roles": null moves onto the null token, skipChildren leaves it in place, and
	 * the immutable empty list is returned.
	 */
	public List<RoleDto> nextRoles() throws IOException {
		List<RoleDto> roles = Collections.emptyList();
		if (source.nextToken() == JsonToken.START_ARRAY)
    {roles = readRoles();}
		else
    {source.skipChildren();}
		return roles;
	}

	/**
	 * Reads an id/name object and resolves it through the inherited getRoleReference. Any project
	 * key read by readNamedDto is not used.
	 */
	public RoleDto readRole() throws IOException {
		RoleDto role = null;
		NamedDto idAndName = readNamedDto();
		if (idAndName != null) {
			role = getRoleReference(idAndName.getId(), idAndName.getName());
		}
		return role;
	}

	/**
	 * Advances onto the value and reads it as a role; a non-object value is skipped and gives
	 * null.
	 */
	public RoleDto nextRole() throws IOException {
		RoleDto role = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			role = readRole();
		} else
    {source.skipChildren();}
		return role;
	}

	/**
	 * Reads an id/name object into a user reference and returns null for a non-object value, which
	 * readNamedDto has already skipped.
	 */
	public UserDto readUser() throws IOException {
		UserDto user = null;
		NamedDto idAndName = readNamedDto();
		if (idAndName != null) {
			// Users are resolved by name only, the id is not used
			user = getUserReference(null, idAndName.getName());
		}
		return user;
	}

	/**
	 * Advances onto the value before reading a user, so call it while the parser sits on the field
	 * name.
	 */
	public UserDto nextUser() throws IOException {
		UserDto user = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			user = readUser();
		} else {
			source.skipChildren();
		}
		return user;
	}

	/**
	 * Collects id and name, skipping other keys, and resolves both together once the closing brace
	 * is reached. An empty object still triggers a lookup with null id and name.
	 */
	public ProjectDto readProjectReference() throws IOException {
		ProjectDto project = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			Integer id = null;
			String name = null;
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("id".equals(fieldname))
        {id = source.nextIntValue(0);}
				else if ("name".equals(fieldname))
        {name = StringUtils.trimToNull(source.nextTextValue());}
				else
        {skipNext(fieldname);}
			}

			// Resolution happens after the loop because id and name may come in either order.
			project = getProjectReference(id, name);
		} else
    {source.skipChildren();}
		return project;
	}

	/**
	 * Field-name form of readProjectReference; a non-object value is skipped and gives null.
	 */
	public ProjectDto nextProjectReference() throws IOException {
		ProjectDto project = null;
		if (source.nextToken() == JsonToken.START_OBJECT)
    {project = readProjectReference();}
		else
    {source.skipChildren();}
		return project;
	}

	/**
	 * Writes the project as one object in a fixed order: settings, roles, wiki pages, documents,
	 * trackers, associations and queries. The optional sections depend on the isImporting* flags.
	 * Pages and documents come before queries so that dashboards among them can add their query
	 * ids to referredQueryIds before the queries section is built.
	 */
	public void writeProjectConfiguration(ProjectConfiguration project) throws IOException {
		// A project without an id writes nothing, not even an empty object.
		if (project == null || project.getId() == null) {
			return;
		}
		target.writeStartObject();
		{
			// The id goes first under "project" because readProject and readProjectConfiguration
			// throw unless the first key has that name.
			target.writeNumberField("project", project.getId());
			target.writeStringField("name", project.getName());
			target.writeStringField("keyName", project.getKeyName());
			// Optional text settings are written only when not blank, so the reader's trimToNull
			// sees either a real value or a missing key.
			if (StringUtils.isNotBlank(project.getCategory()))
      {target.writeStringField("category", project.getCategory());}
			// descFormat is written only together with a description, the same pairing used for
			// artifacts and trackers.
			if (StringUtils.isNotBlank(project.getDescription())) {
				target.writeStringField("description", project.getDescription());
				if (StringUtils.isNotBlank(project.getDescriptionFormat()))
        {target.writeStringField("descFormat", project.getDescriptionFormat());}
			}
			// Each role goes through writeProjectRole, which may drop a role that lacks a type or
			// an attributes map; the array can therefore hold fewer entries than the list.
			List<? extends ProjectRole> projectRoles = project.getRoles();
			if (projectRoles != null && projectRoles.size() > 0) {
				target.writeArrayFieldStart("roles");
				for (ProjectRole projectRole : projectRoles) {
					writeProjectRole(projectRole);
				}
				target.writeEndArray();
			}
			if (StringUtils.isNotBlank(project.getPropagation()))
      {target.writeStringField("propagation", project.getPropagation());}
			// The project stores only the default role id. The role is loaded so it can be
			// exported with its name, and a role that can no longer be found leaves the key out.
			if (project.getDefaultMemberRoleId() != null) {
				RoleDto role = RoleDaoImpl.getInstance().findById(project.getDefaultMemberRoleId());
				if (role != null) {
					writeNamedDtoField("defaultMemberRole", role);
				}
			}
			// Dates are printed as ISO date-times without milliseconds, so sub-second precision
			// does not survive a round trip through this format.
			if (project.getStartDate() != null)
      {target.writeStringField("start", ISO_DATE_TIME.print(project.getStartDate().getTime()));}
			if (project.getEndDate() != null)
      {target.writeStringField("end", ISO_DATE_TIME.print(project.getEndDate().getTime()));}
			if (StringUtils.isNotBlank(project.getStatus()))
      {target.writeStringField("status", project.getStatus());}
			// Only positive flag values are written; zero or negative values leave the key out,
			// and the reader then leaves the project's flags as they are.
			if (project.getFlags() > 0)
      {target.writeNumberField("flags", project.getFlags());}
			// The Boolean is written as the text "true" or "false" and read back with
			// Boolean.valueOf.
			if (project.isStatus1() != null)
      {target.writeStringField("status1", project.isStatus1().toString());}
			if (StringUtils.isNotBlank(project.getMountPoint()))
      {target.writeStringField("mountPoint", project.getMountPoint());}
			// The JSON keys "hiddenMenuItems" and "var2" carry the unusedBlb1 and unusedVchr1
			// properties; readProject and readProjectConfiguration use the same mapping.
			if (StringUtils.isNotBlank(project.getUnusedBlb1()))
      {target.writeStringField("hiddenMenuItems", project.getUnusedBlb1());}
			if (StringUtils.isNotBlank(project.getUnusedVchr1()))
      {target.writeStringField("var2", project.getUnusedVchr1());}
			writeAdditionalAttributes(project.getAttributes());
			// Each page is written under the "wikipage" id key. The integer list passed along
			// holds the child artifact type ids that writeArtifact recurses into for that page.
			if (isImportingWikiPages()) {
				ArtifactDto navigationPage = project.getNavigationPage();
				if (navigationPage != null && navigationPage.getId() != null) {
					target.writeFieldName("navigationPage");
					// The id key "wikipage" replaces the default "artifact", and the readers pass
					// the same key to readArtifact, otherwise they would skip the page.
					writeArtifact(navigationPage, null, "wikipage", Arrays.asList(7, 13), project.getId());
				}
				ArtifactDto wikiHomePage = project.getWikiHomePage();
				if (wikiHomePage != null) {
					target.writeFieldName("wikiHomePage");
					writeArtifact(wikiHomePage, null, "wikipage", Arrays.asList(6, 31, 13), project.getId());
				}
				// Top-level pages form an array, while navigation, home and tracker pages are
				// single objects under their own keys.
				List<ArtifactDto> projectPages = project.getTopLevelPages();
				if (projectPages != null && projectPages.size() > 0) {
					target.writeArrayFieldStart("projectPages");
					for (ArtifactDto projectPage : projectPages) {
						writeArtifact(projectPage, null, "wikipage", Arrays.asList(6, 31, 13), project.getId());
					}
					target.writeEndArray();
				}
				ArtifactDto trackerPage = project.getTrackerPage();
				if (trackerPage != null && trackerPage.getId() != null) {
					target.writeFieldName("trackerPage");
					writeArtifact(trackerPage, null, "wikipage", Arrays.asList(11, 30, 13), project.getId());
				}
			}
			// Documents are found by project scope and the two listed type ids, and each is
			// written with its children of the listed types.
			if (isImportingDocuments()) {
				List<ArtifactDto> documents = ArtifactDaoImpl.getInstance().findByScopeAndName(null, project.getId(), null, null, false, false, Arrays.asList(2, 1));
				if (documents != null && documents.size() > 0) {
					target.writeArrayFieldStart("documents");
					for (ArtifactDto document : documents) {
						writeArtifact(document, null, null, Arrays.asList(2, 1, 13), project.getId());
					}
					target.writeEndArray();
				}
			}
			// Before each tracker is written, the queries scoped to it are fetched and stored on
			// its configuration, so writeTrackerQueries can output them inside that tracker's
			// object.
			Collection<? extends TrackerConfigurationDto> trackers = project.getTrackers();
			if (trackers != null && trackers.size() > 0) {
				target.writeArrayFieldStart("trackers");
				for (TrackerConfigurationDto tracker : trackers) {
					List<ArtifactDto> trackerQueries = ArtifactDaoImpl.getInstance().findByScopeAndName(null, project.getId(), tracker.getTracker().getId(), null, false, false, Collections.singletonList(29));
					tracker.setTrackerQueries(trackerQueries);
					writeTrackerConfiguration(tracker);
				}
				target.writeEndArray();
			}
			// Only associations whose field id is 0, 80 or 99 are written; the others in the
			// project are left out of the export.
			if (isImportingAssociations()) {
				List<AssociationDto<?, ?>> associations = AssociationDaoImpl.getInstance().findByProject(null, project, false);
				if (associations != null && associations.size() > 0) {
					target.writeArrayFieldStart("associations");
					for (AssociationDto<?, ?> association : associations) {
						if (association.getFieldId() == 0 || association.getFieldId() == 80 || association.getFieldId() == 99) {
							writeAssociation(project, association);
						}
					}
					target.writeEndArray();
				}
			}
			// Queries come from three sources: those scoped to the project, available queries with
			// a permission on this project, and dashboard references already in referredQueryIds.
			// Ids already in the project list are removed from the set before loading the rest, so
			// no query is written twice.
			if (isImportingQueries()) {
				List<ArtifactDto> projectQueries = ArtifactDaoImpl.getInstance().findByScopeAndName(null, project.getId(), null, null, false, false, Collections.singletonList(29));
				// The result is copied into a new list, or replaced by an empty one, because the
				// referred queries are appended to it further down.
				if (projectQueries == null) {
					projectQueries = new ArrayList<>();
				} else {
					projectQueries = new ArrayList<>(projectQueries);
				}

				// Collect queries of the user that have a permission on this project
				CbQLManager cbQlManager = applicationContext.getBean(CbQLManager.class);
				// getUser() comes from the inherited support class. The scan below runs one
				// aggregated-permission lookup per available query.
				List<CbQLDto> availableQueriesForUser = cbQlManager.findAllAvailableQuery(getUser());
				if (availableQueriesForUser != null) {
					for (CbQLDto cbQLDto : availableQueriesForUser) {
						List<AccessPermissionDto> queryPermissionsAggregated = cbQlManager.getQueryPermissionsAggregated(cbQLDto.getId());
						if (queryPermissionsAggregated != null) {
							for (AccessPermissionDto accessPermissionDto : queryPermissionsAggregated) {
								// A single permission for this project is enough to add the query,
								// so the inner loop stops at the first match.
								if (project.getId().equals(accessPermissionDto.getProjectId())){
									referredQueryIds.add(cbQLDto.getId());
									break;
								}
							}
						}
					}
				}

				if (!referredQueryIds.isEmpty()) {
					for (ArtifactDto projectQuery : projectQueries) {
						referredQueryIds.remove(projectQuery.getId());
					}
					// The ids left after removing the project's own queries are loaded in one call
					// and appended.
					List<ArtifactDto> referredQueries = ArtifactDaoImpl.getInstance().findById(referredQueryIds);
					if (referredQueries != null) {
						projectQueries.addAll(referredQueries);
					}
				}
				if (projectQueries.size() > 0) {
					target.writeArrayFieldStart("queries");
					for (ArtifactDto currentQuery : projectQueries) {
						// A query without a project is cloned before its project is set, so the
						// instance returned by the DAO keeps its null project while the written
						// copy carries this one.
						if (currentQuery.getProject() == null) {
							currentQuery = currentQuery.clone();
							currentQuery.setProject(project);
						}
						try {
							// Strip a "[project] - " prefix from the query name if it refers to an existing project
							String queryName = currentQuery.getName();
							if (queryName != null) {
								// For example, with "[MYPROJ] - Weekly" group 1 is "MYPROJ". A
								// numeric prefix such as "42" is looked up as a project id, and
								// any other prefix as a key name. The prefix is removed only when
								// such a project exists, giving "Weekly".
								Matcher m = queryNamePattern.matcher(queryName);
								if (m.matches() && m.groupCount() > 0) {
									String queryPrefix = m.group(1);
									if (StringUtils.isNotBlank(queryPrefix)) {
										ProjectDto queryProject;
										if (NumberUtils.isCreatable(queryPrefix)) {
											queryProject = ProjectDaoImpl.getInstance().findById(Integer.valueOf(queryPrefix));
										} else {
											queryProject = ProjectDaoImpl.getInstance().findByKeyName(null, queryPrefix);
										}
										if (queryProject != null){
											// replaceFirst uses the pattern without the trailing
											// wildcard, so only the prefix text is removed; the
											// rename goes onto a clone.
											queryName = queryName.replaceFirst(projectIdInQuery, "");
											currentQuery = currentQuery.clone();
											currentQuery.setName(queryName);
										}
									}
								}
							}
							// The query is turned into a CbQL DTO and its include expressions are
							// rewritten for the current user. If either step throws, the warning
							// is logged and the query is written in the last form assigned to
							// currentQuery.
							CbQLDto cbQlDto = CbQLManager.narrow(currentQuery);
							CbQLManager.getInstance().replaceIncludeExpression(cbQlDto,getUser());
							currentQuery = cbQlDto;
						}catch (Exception e){
							logger.warn(e.getMessage(),e);
						}

						// Queries are written with an empty child type list and with this
						// project's id for the permission filtering in writeArtifact.
						writeArtifact(currentQuery, null, null, Collections.<Integer> emptyList(), project.getId());
					}
					target.writeEndArray();
				}
			}
		}
		target.writeEndObject();
	}

	/**
	 * Reads a project object into a plain ProjectDto with its scalar settings and attributes only.
	 * Roles, pages, trackers and other content keys are skipped. Like readProjectConfiguration, it
	 * throws when the object does not start with the "project" id.
	 */
	public ProjectDto readProject() throws IOException {
		ProjectDto project = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT && StringUtils.equals(source.getCurrentName(), "project")) {
			// The leading key's value is the project id; a non-integer gives 0.
			project = new ProjectDto(source.nextIntValue(0), null);
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("name".equals(fieldname)) {
					project.setName(StringUtils.trimToNull(source.nextTextValue()));
					// The project is handed to addProjectReference as soon as its name is set,
					// before any later keys of the object are read.
					addProjectReference(project);
				} else if ("keyName".equals(fieldname))
        {project.setKeyName(StringUtils.trimToNull(source.nextTextValue()));}
				else if ("category".equals(fieldname))
        {project.setCategory(StringUtils.trimToNull(source.nextTextValue()));}
				else if ("description".equals(fieldname))
        {project.setDescription(StringUtils.trimToNull(source.nextTextValue()));}
				else if ("descFormat".equals(fieldname))
        {project.setDescriptionFormat(StringUtils.trimToNull(source.nextTextValue()));}
				else if ("propagation".equals(fieldname))
        {project.setPropagation(StringUtils.trimToNull(source.nextTextValue()));}
				else if ("defaultMemberRole".equals(fieldname)) {
					// Only the id of the resolved role is kept; an unresolved role leaves the
					// default member role unset.
					RoleDto defaultMemberRole = nextRole();
					if (defaultMemberRole != null) {
						project.setDefaultMemberRoleId(defaultMemberRole.getId());
					}
				} else if ("start".equals(fieldname))
        {project.setStartDate(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));}
				else if ("end".equals(fieldname))
        {project.setEndDate(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));}
				else if ("status".equals(fieldname))
        {project.setStatus(StringUtils.trimToNull(source.nextTextValue()));}
				else if ("flags".equals(fieldname))
        {project.setFlags(source.nextIntValue(0));}
				else if ("status1".equals(fieldname))
        {project.setStatus1(Boolean.valueOf(StringUtils.trimToNull(source.nextTextValue())));}
				else if ("mountPoint".equals(fieldname))
        {project.setMountPoint(StringUtils.trimToNull(source.nextTextValue()));}
				else if ("hiddenMenuItems".equals(fieldname))
        {project.setUnusedBlb1(StringUtils.trimToNull(source.nextTextValue()));}
				else if ("var2".equals(fieldname))
        {project.setUnusedVchr1(StringUtils.trimToNull(source.nextTextValue()));}
				else if ("attributes".equals(fieldname))
        {readAdditionalAttributes(project);}
				else
        {skipNext(fieldname);}
			}
		}
		else {
			// Both a non-object value and an object led by another key end here with a parse
			// exception at the current token location.
			throw new JsonParseException("Current object to parse is not a project configuration", source.getTokenLocation());
		}
		return project;
	}

	/**
	 * Field-name form: it advances onto the value, reads an object and skips anything else,
	 * returning null.
	 */
	public ProjectDto nextProject() throws IOException {
		ProjectDto project = null;
		if (source.nextToken() == JsonToken.START_OBJECT)
    {project = readProject();}
		else
    {source.skipChildren();}
		return project;
	}

	/**
	 * Parse a project object from input stream and returns with it.
	 * @return
	 * @throws IOException
	 */
	public ProjectConfiguration readProjectConfiguration() throws IOException {
		ProjectConfiguration project = null;

		// The payload must be an object whose first key is "project". Anything else throws, so a
		// malformed export stops the import instead of being skipped.
		if (source.getCurrentToken() != JsonToken.START_OBJECT || source.nextToken() == JsonToken.END_OBJECT || !StringUtils.equals(source.getCurrentName(), "project")) {
			throw new JsonParseException("Current object to parse is not a project configuration", source.getTokenLocation());
		}
		// The artifact list starts empty and is shared. Wiki pages, documents, queries, tracker
		// queries, association attributes and item attachments are all appended to it while the
		// object is parsed.
		project = new ProjectConfiguration(source.nextIntValue(0));
		project.setArtifacts(new ArrayList<ArtifactConfiguration>());

		String fieldname;
		while (source.nextToken() != JsonToken.END_OBJECT) {
			fieldname = source.getCurrentName();
			if ("name".equals(fieldname)) {
				project.setName(StringUtils.trimToNull(source.nextTextValue()));
				addProjectReference(project);
			} else if ("keyName".equals(fieldname)) {
				project.setKeyName(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("category".equals(fieldname)) {
				project.setCategory(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("description".equals(fieldname)) {
				project.setDescription(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("descFormat".equals(fieldname)) {
				project.setDescriptionFormat(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("roles".equals(fieldname)) {
				// A non-array "roles" value is skipped; otherwise each element goes through
				// readProjectRole, and skipped roles, which come back null, are dropped.
				if (source.nextToken() != JsonToken.START_ARRAY) {
					source.skipChildren();
				} else {
					List<ProjectRole> roles = new ArrayList<ProjectRole>();
					while (source.nextToken() != JsonToken.END_ARRAY) {
						ProjectRole role = readProjectRole(project);
						if (role != null) {
							roles.add(role);
						}
					}
					// Roles are set only when an array was present; otherwise the project keeps
					// whatever roles it had.
					project.setRoles(roles);
				}
			} else if ("propagation".equals(fieldname)) {
				project.setPropagation(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("defaultMemberRole".equals(fieldname)) {
				RoleDto defaultMemberRole = nextRole();
				if (defaultMemberRole != null) {
					project.setDefaultMemberRoleId(defaultMemberRole.getId());
				}
			} else if ("start".equals(fieldname)) {
				project.setStartDate(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));
			} else if ("end".equals(fieldname)) {
				project.setEndDate(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));
			} else if ("status".equals(fieldname)) {
				project.setStatus(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("flags".equals(fieldname)) {
				project.setFlags(source.nextIntValue(0));
			} else if ("status1".equals(fieldname)) {
				project.setStatus1(Boolean.valueOf(StringUtils.trimToNull(source.nextTextValue())));
			} else if ("mountPoint".equals(fieldname)) {
				project.setMountPoint(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("hiddenMenuItems".equals(fieldname)) {
				project.setUnusedBlb1(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("var2".equals(fieldname)) {
				project.setUnusedVchr1(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("attributes".equals(fieldname)) {
				readAdditionalAttributes(project);
			} else if ("navigationPage".equals(fieldname) && isImportingWikiPages()) {
				project.setNavigationPage(nextArtifact(project, null, null, "wikipage", project.getArtifacts()));
			} else if ("wikiHomePage".equals(fieldname) && isImportingWikiPages()) {
				// A home page exported as a plain wiki page is converted here: its type becomes
				// 31, and its stored markup is replaced by dashboard content that WikiPageManager
				// builds from that markup, id and name.
				ArtifactDto wikiHomePage = nextArtifact(project, null, null, "wikipage", project.getArtifacts());
				if (wikiHomePage.isWikiPage() && wikiHomePage.isDashboard() == false) {
					wikiHomePage.setTypeId(31);
					// The configuration holding the page's content is found by identity in the
					// shared artifact list, where readArtifact placed it.
					ArtifactConfiguration artifactContent = findContentArtifact(wikiHomePage, project.getArtifacts());
					String dashboradContent = WikiPageManager.getInstance().createDashboardContentFromWikiPageMarkup(wikiHomePage.getId(), getWikiMarkup(artifactContent), wikiHomePage.getName());
					setWikiMarkup(artifactContent, dashboradContent);
				}
				project.setWikiHomePage(wikiHomePage);
			} else if ("topLevelWikiPage".equals(fieldname) && isImportingWikiPages()) {
				// the returned page is not needed here
				nextArtifact(project, null, null, "wikipage", project.getArtifacts());
			} else if ("projectPages".equals(fieldname) && isImportingWikiPages()) {
				if (source.nextToken() != JsonToken.START_ARRAY) {
					source.skipChildren();
				} else {
					List<ArtifactDto> topLevelPages = new ArrayList<ArtifactDto>();
					while (source.nextToken() != JsonToken.END_ARRAY) {
						ArtifactDto page = readArtifact(project, null, null, "wikipage", project.getArtifacts());
						// Only pages of type 6 or 31 become top-level pages; pages of other types
						// still reach the shared artifact list through readArtifact.
						if (page != null && (page.isA(6) || page.isA(31))) {
							topLevelPages.add(page);	
						}
					}
					project.setTopLevelPages(topLevelPages);
				}
			} else if ("trackerPage".equals(fieldname) && isImportingWikiPages()) {
				// Tracker pages get the same conversion as the home page, but take type 30.
				ArtifactDto trackerHomePage = nextArtifact(project, null, null, "wikipage", project.getArtifacts());
				if (trackerHomePage.isWikiPage() && trackerHomePage.isDashboard() == false) {
					trackerHomePage.setTypeId(30);
					ArtifactConfiguration artifactContent = findContentArtifact(trackerHomePage, project.getArtifacts());
					String dashboradContent = WikiPageManager.getInstance().createDashboardContentFromWikiPageMarkup(trackerHomePage.getId(), getWikiMarkup(artifactContent), trackerHomePage.getName());
					setWikiMarkup(artifactContent, dashboradContent);
				}
				project.setTrackerPage(trackerHomePage);
			} else if ("documents".equals(fieldname) && isImportingDocuments()) {
				if (source.nextToken() != JsonToken.START_ARRAY) {
					source.skipChildren();
				} else {
					// Documents are only collected into the shared artifact list; the returned
					// artifacts are not kept separately.
					while (source.nextToken() != JsonToken.END_ARRAY) {
						readArtifact(project, null, null, null, project.getArtifacts());
					}
				}
			} else if ("trackers".equals(fieldname)) {
				if (source.nextToken() != JsonToken.START_ARRAY) {
					source.skipChildren();
				} else {
					while (source.nextToken() != JsonToken.END_ARRAY) {
						// Each tracker is read as a trunk (isBranch false), which lets its object
						// carry a nested "branches" array.
						TrackerConfigurationDto tracker = readTrackerConfiguration(project, false);
						if (tracker != null) {
							project.addTracker(tracker);
						}
					}
				}
			} else if ("associations".equals(fieldname) && isImportingAssociations() && isImportingTrackerItems()) {
				if (source.nextToken() != JsonToken.START_ARRAY) {
					source.skipChildren();
				} else {
					List<AssociationDto<?, ?>> associations = new ArrayList<AssociationDto<?, ?>>();
					while (source.nextToken() != JsonToken.END_ARRAY) {
						AssociationDto<?, ?> association = readAssociation(project);
						if (association != null) {
							project.getArtifacts().add(new ArtifactConfiguration(association.getAttributes()));
							associations.add(association);
						}
					}
					project.setAssociations(associations);
				}
			} else if ("queries".equals(fieldname) && isImportingQueries()) {
				// Queries, like documents, are gathered only into the shared artifact list.
				if (source.nextToken() != JsonToken.START_ARRAY) {
					source.skipChildren();
				} else {
					while (source.nextToken() != JsonToken.END_ARRAY) {
						readArtifact(project, null, null, null, project.getArtifacts());
					}
				}
			} else {
				// Unknown keys and keys of disabled sections are skipped here with their whole
				// value.
				skipNext(fieldname);
			}
		}
		return project;
	}

	/**
	 * Find the configuration from {@code artifacts} that holds the given artifact.
	 *
	 * @param artifact
	 * @param artifacts
	 * @return
	 */
	private ArtifactConfiguration findContentArtifact(final ArtifactDto artifact, final List<ArtifactConfiguration> artifacts) {
		ArtifactConfiguration result = null;
		for (ArtifactConfiguration artifactConfiguration : artifacts) {
			// The match uses reference equality, so only the instance readArtifact put into a
			// configuration is found; an equal copy is not, and no match gives null.
			if (artifactConfiguration.getArtifact() == artifact) {
				result = artifactConfiguration;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the wiki markup of the given artifact.
	 *
	 * @param conf
	 * @return
	 * @throws IOException
	 */
	private String getWikiMarkup(final ArtifactConfiguration conf) throws IOException {
		String markup = null;
		// Returns null when the configuration has no content or the content yields no stream. The
		// stream is decoded as UTF-8 and closed even if reading fails.
		if (conf.getContent() != null) {
			InputStream input = null;
			try {
				if ((input = conf.getContent().getInputStream()) != null) {
					markup = IOUtils.toString(input, "UTF-8");
				}
			} finally {
				if (input != null) {
					IOUtils.closeQuietly(input);
				}
			}
		}
		return markup;
	}

	/**
	 * Sets the given {@code markup} to the given {@code artifact}.
	 *
	 * @param artifactConfig
	 * @param markup
	 * @throws UnsupportedEncodingException
	 */
	public void setWikiMarkup(ArtifactConfiguration artifactConfig, String markup) throws UnsupportedEncodingException {
		if (markup != null) {
			final byte[] bytes = markup.getBytes("UTF-8");
			// Markup over 2048 UTF-8 bytes is spooled to a temporary file through
			// readArtifactContent, and smaller markup stays in memory. For example, 1000 ASCII
			// characters stay in memory while 3000 go to a file; non-ASCII characters count by
			// their encoded bytes. Null markup leaves the existing content in place.
			if (bytes.length > 2048) {
				artifactConfig.setContent(readArtifactContent(artifactConfig.getArtifact(), bytes));
			} else {
				artifactConfig.setContent(BinaryStreamDtoHelper.createFromBytes(bytes));
			}
		}
	}

	/**
	 * Parse a project object from input stream and sends it back to a ProjectConfiguration instance.
	 *
	 * @return
	 * @throws IOException
	 */
	public ProjectConfiguration nextProjectConfiguration() throws IOException {
		ProjectConfiguration config = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			config = readProjectConfiguration();
		} else {
			source.skipChildren();
		}
		return config;
	}

	/**
	 * Write a project role object to the output stream.
	 *
	 * @throws IOException
	 */
	public void writeProjectRole(ProjectRole projectRole) throws IOException {
		RoleDto type = null;
		// A role without a type or without an attributes map writes nothing. The assignment inside
		// the condition captures the type for use below.
		if (projectRole == null || (type = projectRole.getType()) == null || projectRole.getAttributes() == null) {
			return; // We do nothing.
		}

		target.writeStartObject();
		{
			// The role id must be the first key, because readProjectRole skips any role object
			// that starts with another key.
			target.writeNumberField("role", type.getId());

			if (StringUtils.isNotBlank(type.getName())) {
				target.writeStringField("name", type.getName());
			}

			if (StringUtils.isNotBlank(type.getDescription())) {
				target.writeStringField("description", type.getDescription());
			}

			if (StringUtils.isNotBlank(projectRole.getShortDescription())) {
				target.writeStringField("specDesc", projectRole.getShortDescription());
			}

			if (StringUtils.isNotBlank(projectRole.getTemplate())) {
				target.writeStringField("template", projectRole.getTemplate());
			}

			// The permission bitmask is always written, even when it is zero.
			target.writeNumberField("permissions", projectRole.getBitmask());

			// write the members of the role
			List<? extends Principal> members = projectRole.getMembers();
			if (members != null && members.size() > 0) {
				target.writeArrayFieldStart("members");
				for (Principal member : members) {
					// Group members are written as {"group": id} and users as {"user": id}, each
					// with an optional name. Principals of any other class are left out of the
					// array.
					if (member instanceof UserGroup) {
						UserGroup group = (UserGroup) member;
						target.writeStartObject();
						{
							target.writeNumberField("group", group.getId());
							if (StringUtils.isNotBlank(group.getName())) {
								target.writeStringField("name", group.getName());
							}
						}
						target.writeEndObject();
					} else if (member instanceof UserDto) {
						UserDto user = (UserDto) member;
						target.writeStartObject();
						{
							target.writeNumberField("user", user.getId());
							if (StringUtils.isNotBlank(user.getName())) {
								target.writeStringField("name", user.getName());
							}
						}
						target.writeEndObject();
					}
				}
				target.writeEndArray();
			}
		}
		target.writeEndObject();
	}

	/**
	 * Parse a ProjectRole object from input stream and returns with the next ProjectRole instance.
	 * @return
	 * @throws IOException
	 */
	public ProjectRole readProjectRole(final ProjectDto project) throws IOException {
		RoleConfiguration projectRole = null;
		RoleDto stereotype = null;
		String specialization = null;
		String template = null;
		String fieldname;
		int permissions = 0;

		// An object that is empty or not led by "role" is skipped whole and null is returned,
		// which readProjectConfiguration drops.
		if (source.getCurrentToken() != JsonToken.START_OBJECT || source.nextToken() == JsonToken.END_OBJECT || !StringUtils.equals(source.getCurrentName(), "role")) {
			source.skipChildren();
		} else {
			// The exported id starts an id-only RoleDto that then collects the name and
			// description used to look up the role type.
			stereotype = new RoleDto(source.nextIntValue(0));
			// Members default to an immutable empty list and are replaced only when a "members"
			// array is present.
			List<Principal> members = Collections.emptyList();
			while (source.nextToken() != JsonToken.END_OBJECT) {
				fieldname = source.getCurrentName();
				if ("name".equals(fieldname)) {
					stereotype.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("description".equals(fieldname)) {
					stereotype.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("specDesc".equals(fieldname)) {
					specialization = StringUtils.trimToNull(source.nextTextValue());
				} else if ("template".equals(fieldname)) {
					template = StringUtils.trimToNull(source.nextTextValue());
				} else if ("permissions".equals(fieldname)) {
					permissions = source.nextIntValue(0);
				} else if ("members".equals(fieldname)) {
					if (source.nextToken() != JsonToken.START_ARRAY) {
						source.skipChildren();
					} else {
						members = new ArrayList<Principal>();
						while (source.nextToken() != JsonToken.END_ARRAY) {
							// Non-object array entries are skipped whole, so an unexpected value
							// does not shift the parse.
							if (source.getCurrentToken() == JsonToken.START_OBJECT) {
								// read an anonymous object of a group or another user
								NamedDto member = null;
								// Inside a member object, the "group" or "user" key decides the
								// member's class. "name" is applied to the member created by that
								// key, so it is expected after it.
								while (source.nextToken() != JsonToken.END_OBJECT) {
									fieldname = source.getCurrentName();
									if ("group".equals(fieldname)) {
										member = new NamedDto(source.nextIntValue(0));
									} else if ("user".equals(fieldname)) {
										member = new UserDto(source.nextIntValue(0));
									} else if ("name".equals(fieldname)) {
										member.setName(StringUtils.trimToNull(source.nextTextValue()));
									} else {
										skipNext(fieldname);
									}
								}
								// Members are matched by name only: users through getUserReference
								// and groups through UserManager. The exported ids are not used,
								// and unnamed or unresolved members are dropped.
								if (member != null && member.getName() != null) {
									Principal principal = null;
									if (member instanceof UserDto) {
										principal = getUserReference(null, member.getName());
									} else {
										principal = UserManager.getInstance().getUserGroup(member.getName());
									}
									if (principal != null) {
										members.add(principal);
									}
								}
							} else {
								source.skipChildren();
							}
						}
					}
				} else {
					skipNext(fieldname);
				}
			}
			// The role type is fetched from RoleDaoImpl by name and description. The exported id,
			// specialization, template, bitmask and members then go into a RoleConfiguration bound
			// to the given project.
			projectRole = new RoleConfiguration(project, stereotype.getId(), RoleDaoImpl.getInstance().getRole(stereotype.getName(), stereotype.getDescription()), specialization, template, permissions, members);
		}
		return projectRole;
	}

	// --------------------------------------------------------------------------
	// export methods

	/** Writes an artifact, including the full artifact hierarchy and the wiki/file content, into the target. */
	public void writeArtifact(ArtifactDto artifact, final Integer scope, String key, List<Integer> childTypes, final Integer projectId) throws IOException {
		// Artifacts without an id or a type write nothing, so an array of them can come out
		// shorter than the input list.
		if (artifact != null && artifact.getId() != null && artifact.getTypeId() != null) {
			target.writeStartObject();
			// key replaces the default "artifact" id key, as with "wikipage" or "attachment"; the
			// reader must be given the same key or it skips the object.
			target.writeNumberField(StringUtils.defaultString(key, "artifact"), artifact.getId().intValue());
			target.writeNumberField("type", artifact.getTypeId().intValue());
			if (StringUtils.isNotBlank(artifact.getName())) {
				target.writeStringField("name", artifact.getName());
			}

			if (StringUtils.isNotBlank(artifact.getDescription())) {
				target.writeStringField("description", artifact.getDescription());
				if (StringUtils.isNotBlank(artifact.getDescriptionFormat())) {
					target.writeStringField("descFormat", artifact.getDescriptionFormat());
				}
			}
			// The status is written as an id/name object without a project, and nothing is written
			// when it has no id.
			writeNamedDtoField("status", artifact.getStatus());

			writeAdditionalAttributes(artifact.getAttributes());

			final ArtifactAdditionalInfoDto additionalInfo = artifact.getAdditionalInfo();
			// The "additional" block is written only when at least one of history count, lock
			// holder or frozen flag is present. Frozen is written only when true.
			if (additionalInfo != null && (additionalInfo.getKeptHistoryEntries() != null || additionalInfo.getLockedBy() != null || Boolean.TRUE.equals(additionalInfo.isContentFrozen()))) {
				target.writeObjectFieldStart("additional");
				if (additionalInfo.getKeptHistoryEntries() != null) {
					target.writeNumberField("history", additionalInfo.getKeptHistoryEntries().intValue());
				}

				writeNamedDtoField("lockedBy", additionalInfo.getLockedBy());
				if (Boolean.TRUE.equals(additionalInfo.isContentFrozen())) {
					target.writeBooleanField("frozen", true);
				}

				target.writeEndObject();
			}

			// Content is read inside a transaction. Wiki pages and dashboards are written as
			// "markup" text. Other artifacts are written as binary "content", which Jackson
			// base64-encodes, and only when a length is known.
			ArtifactManager.getInstance().doInTransaction(new TransactionCallback<Void>() {
				/**
				 * Callback run inside a transaction.
				 *
				 * @param transaction The current transaction
				 * @return always <code>null</code>
				 * @throws Exception
				 */
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					BinaryStreamDto content = ArtifactDaoImpl.getInstance().getFileContent(artifact);
					if (content != null) {
						InputStream input = null;
						try {
							if ((input = content.getInputStream()) != null) {
								if (artifact.isWikiPage() || artifact.isDashboard()) {
									String markup = IOUtils.toString(input, "UTF-8");
									target.writeStringField("markup", markup);

									if(artifact.isDashboard()) { //dashboard
										// parse the widgets and collect the ids of the queries they refer to
										JsonComponentTreeConverter jsonComponentTreeConverter = (JsonComponentTreeConverter) applicationContext.getBean("jsonComponentTreeConverter");
										final LayoutContainer container = jsonComponentTreeConverter.deserialize(markup);

										List<Widget> widgets = container.flattenHierarchy();
										if(widgets != null) {
											for(Widget w:widgets) {
												// A widget counts only if it has the chart query id
												// attribute or the query widget's query id
												// attribute. When both are present, the chart
												// attribute is used.
												if(w == null || w.getAttributes() == null || (w.getAttributes().get(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME) == null && w.getAttributes().get(QueryWidget.Attribute.QUERY_ID.getLabel()) == null) ) {
													continue;
												}

												WidgetAttribute queryId = w.getAttributes().get(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME);
												// For Query widgets, the attribute name is different
												if( queryId == null) {
													queryId = w.getAttributes().get(QueryWidget.Attribute.QUERY_ID.getLabel());
												}

												// Values that are not numeric text are skipped, so
												// only ids that Integer.valueOf can parse reach the
												// set.
												if(queryId == null || queryId.getValue() == null || !NumberUtils.isCreatable( queryId.getValue().toString())) {
													continue;
												}

												// Ids collected here are written later in the
												// queries section of writeProjectConfiguration,
												// which runs after the page and document sections.
												referredQueryIds.add(Integer.valueOf(queryId.getValue().toString()));
											}
										}
									}
								} else if (content.getLength() != null) {
									// writeBinary reads exactly the stored length from the stream
									// and writes it as base64 under "content".
									target.writeFieldName("content");
									target.writeBinary(input, content.getLength().intValue());
								}
							}
						} finally {
							if (input != null) {
								IOUtils.closeQuietly(input);
							}
						}
					}
					return null;
				}

			});

			// write the access permissions
			List<? extends AccessPermissionDto> permissions;
			// Artifacts whose permissions can reach beyond one project get all their permissions
			// loaded and filtered. All others get only the permissions for the given scope.
			if (AclCache.canBeOverProjectLevel(artifact)) {
				// keep only the permissions of this project, written as project independent ones,
				// and those without a project
				permissions = new ArrayList<>(ArtifactDaoImpl.getInstance().getAccessPermissions(artifact.getId(), null));
				for (ListIterator<AccessPermissionDto> it = (ListIterator<AccessPermissionDto>)permissions.listIterator(); it.hasNext();) {
					AccessPermissionDto currentPermission = it.next();
					// For example, when exporting project 5, a grant for project 5 is written
					// without a project, a grant for project 7 is dropped, and a grant with no
					// project is kept as it is.
					if (currentPermission.getProjectId() != null) {
						if (currentPermission.getProjectId().equals(projectId)) {
							AccessPermissionDto clone = currentPermission.clone();
							clone.setProjectId(null);
							it.set(clone);
						} else {
							it.remove();
						}
					}
				}
			} else {
				permissions = ArtifactDaoImpl.getInstance().getAccessPermissions(artifact.getId(), scope);
			}
			writeAccessPermissions("permissions", permissions);

			// Children are found by parent id and filtered by childTypes. Each is written
			// recursively with the same scope, type list and project id, nested under "children".
			List<ArtifactDto> children = ArtifactDaoImpl.getInstance().findByScopeAndName(null,
					null,
					artifact.getId(),
					null,
					Boolean.FALSE,
					false,
					childTypes);

			if (children != null && children.size() > 0) {
				ArtifactDaoImpl.getInstance().getAccessPermissions(children);

				target.writeArrayFieldStart("children");
				for (ArtifactDto child: children) {
					writeArtifact(child, scope, null, childTypes, projectId);
				}
				target.writeEndArray();
			}

			target.writeEndObject();
			// Once written, the artifact is evicted from the entity cache, so exported artifacts
			// do not stay cached for the rest of the export.
			cache.remove(EntityCache.ARTIFACT_TYPE, artifact.getId());
		}
	}

	/**
	 * Writes the map as an "attributes" object and leaves it out when null or empty. Each value
	 * goes through writeObjectField, which needs an ObjectCodec on the generator for values that
	 * are not plain JSON scalars.
	 */
	public void writeAdditionalAttributes(Map<String, Object> attributes) throws IOException {
		if (attributes != null && attributes.size() > 0) {
			target.writeObjectFieldStart("attributes");
			for (Map.Entry<String, Object> attribute: attributes.entrySet()) {
				target.writeObjectField(attribute.getKey(), attribute.getValue());
			}
			target.writeEndObject();
		}
	}

	// --------------------------------------------------------------------------
	// import methods

	/** Inputs an artifact object from the JsonParser. */
	public ArtifactDto readArtifact(ProjectDto project, TrackerItemDto item, ArtifactDto parent, String key, List<ArtifactConfiguration> artifacts) throws IOException {
		ArtifactDto artifact = null;
		// The object must be non-empty and led by the expected id key ("artifact" by default).
		// Otherwise it is skipped whole and null is returned.
		if (source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT && StringUtils.equals(source.getCurrentName(), StringUtils.defaultString(key, "artifact"))) {
			// The artifact is tied to its project and parent before its other keys are read. Its
			// configuration is created right away, so content and permissions can be attached
			// while parsing.
			artifact = new ArtifactDto(source.nextIntValue(0), null);
			artifact.setProject(project);
			artifact.setParent(parent);

			ArtifactConfiguration artifactConfig = new ArtifactConfiguration(artifact);
			artifactConfig.setItem(item);
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("type".equals(fieldname)) {
					artifact.setTypeId(source.nextIntValue(0));
					// artifacts of type 14 become attributes of their parent instead
					if (!artifact.isA(14)) {
						// The configuration joins the list only when "type" is read, so an object
						// without a type key is returned but never reaches the list.
						artifacts.add(artifactConfig);
					}
				} else if ("name".equals(fieldname)) {
					artifact.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("description".equals(fieldname)) {
					artifact.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("descFormat".equals(fieldname)) {
					artifact.setDescriptionFormat(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("status".equals(fieldname)) {
					// The status is read as an id/name/project holder; the artifact keeps it as an
					// ArtifactStatusDto without further resolution.
					artifact.setStatus(nextNamedDto());
				} else if ("attributes".equals(fieldname)) {
					readAdditionalAttributes(artifact);
				} else if ("additional".equals(fieldname)) {
					// The additional block is read key by key; lockedBy is resolved by user name
					// through nextUser.
					if (source.nextToken() == JsonToken.START_OBJECT) {
						ArtifactAdditionalInfoDto additionalInfo = new ArtifactAdditionalInfoDto();

						while (source.nextToken() != JsonToken.END_OBJECT) {
							fieldname = source.getCurrentName();
							if ("history".equals(fieldname)) {
								additionalInfo.setKeptHistoryEntries(source.nextIntValue(0));
							} else if ("lockedBy".equals(fieldname)) {
								additionalInfo.setLockedBy(nextUser());
							} else if ("frozen".equals(fieldname)) {
								additionalInfo.setContentFrozen(source.nextBooleanValue());
							} else {
								skipNext(fieldname);
							}
						}

						artifact.setAdditionalInfo(additionalInfo);
					} else {
						source.skipChildren();
					}
				} else if ("markup".equals(fieldname)) {
					// Markup is trimmed, and blank markup sets no content. Anything over 2048
					// UTF-8 bytes goes to a temporary file, the same threshold used by
					// setWikiMarkup.
					String markup = StringUtils.trimToNull(source.nextTextValue());
					if (markup != null) {
						byte[] bytes = markup.getBytes("UTF-8");
						if (bytes.length > 2048) {
							artifactConfig.setContent(readArtifactContent(artifact, bytes));
						} else {
							artifactConfig.setContent(BinaryStreamDtoHelper.createFromBytes(bytes));
						}
					}
				} else if ("content".equals(fieldname)) {
					// Binary content is accepted as a base64 string or an embedded object;
					// readArtifactContent then streams the parser's binary value into a temporary
					// file.
					JsonToken token = source.nextToken();
					if (token == JsonToken.VALUE_STRING || token == JsonToken.VALUE_EMBEDDED_OBJECT) {
						artifactConfig.setContent(readArtifactContent(artifact, null));
					} else {
						source.skipChildren();
					}
				} else if ("permissions".equals(fieldname)) {
					artifactConfig.setPermissions(nextAccessPermissions());
				} else if ("children".equals(fieldname)) {
					// Children are read recursively with this artifact as parent and the default
					// id key, appending to the same list. Their configurations and parent links
					// carry the result, so return values are not kept.
					if (source.nextToken() == JsonToken.START_ARRAY) {
						while (source.nextToken() != JsonToken.END_ARRAY) {
							readArtifact(project, item, artifact, null, artifacts);
						}
					} else {
						source.skipChildren();
					}
				} else {
					skipNext(fieldname);
				}
			}

			// A type-14 artifact is stored on its parent as an attribute named after it, with its
			// description as the value. Without a parent it is only returned.
			if (artifact.isA(14) && parent != null) {
				parent.setAttribute(artifact.getName(), artifact.getDescription());
			}
		} else {
			source.skipChildren();
		}

		return artifact;
	}

	/** Inputs the next artifact object from the JsonParser. */
	public ArtifactDto nextArtifact(ProjectDto project, TrackerItemDto item, ArtifactDto parent, String key, List<ArtifactConfiguration> artifacts) throws IOException {
		ArtifactDto artifact = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			artifact = readArtifact(project, item, parent, key, artifacts);
		} else {
			source.skipChildren();
		}

		return artifact;
	}

	/** Inputs content bytes and save it as file. */
	public BinaryStreamDto readArtifactContent(ArtifactDto artifact, byte[] bytes) {
		BinaryStreamDto result = null;
		File tempFile = null;
		try {
			// The output stream is opened inside the try, so both the stream and the temporary
			// file are cleaned up when any step fails.
			OutputStream out = new FileOutputStream(tempFile = File.createTempFile(artifact.isWikiPage() ? "wiki" : "file", null));
			try {
				if (bytes != null) {
					out.write(bytes);
				} else {
					source.readBinaryValue(out);
				}
			} finally {
				IOUtils.closeQuietly(out);
			}

			// Any failure is logged, the temporary file is deleted and null is returned, so
			// callers can end up with a configuration that has no content.
			result = BinaryStreamDtoHelper.createFromStream(new AutoClosingInputStream(tempFile, true), tempFile.length());
		} catch (Throwable ex) {
			logger.warn("Could not save " + artifact + " content to temporary file: " + tempFile, ex);
			FileUtils.deleteQuietly(tempFile);
		}

		return result;
	}

	/** Inputs the additional attributes from the JsonParser. */
	public void readAdditionalAttributes(AttributedDto artifact) throws IOException {
		// Advances onto the value. For an object, each entry is bound as a generic Java value,
		// such as a map, list, string or number. A non-object value is skipped and the DTO is left
		// unchanged.
		if (source.nextToken() == JsonToken.START_OBJECT) {
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String name = source.getCurrentName();
				// getCurrentName is read on the FIELD_NAME token first; nextValue then moves onto
				// the value that readValueAs binds.
				JsonToken value = source.nextValue();
				if (name != null && value != null) {
					try {
						// readValueAs needs an ObjectCodec on the parser, and throws without one.
						// Any binding failure is caught and that value skipped, so one bad
						// attribute does not stop the others.
						Object object = source.readValueAs(Object.class);
						artifact.setAttribute(name, object);
					} catch (Throwable ex) {
						source.skipChildren();
					}
				}
			}
		} else {
			source.skipChildren();
		}
	}

	/** Inputs a major tracker type from the JsonParser. */
	public TrackerTypeDto readTrackerType() throws IOException {
		// The type is looked up by id first; only when the id is unknown does valueOf try the
		// name.
		TrackerTypeDto type = null;
		NamedDto idAndName = readNamedDto();
		if (idAndName != null && (type = TrackerTypeDto.getInstance(idAndName.getId())) == null) {
			type = TrackerTypeDto.valueOf(idAndName.getName());
		}

		return type;
	}

	/** Inputs the next major tracker type IdAndName bean from the JsonParser. */
	public TrackerTypeDto nextTrackerType() throws IOException {
		TrackerTypeDto type = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			type = readTrackerType();
		} else {
			source.skipChildren();
		}

		return type;
	}

	/** Inputs a tracker reference DTO from the JsonParser. */
	public TrackerDto readTrackerReference(ProjectDto project) throws IOException {
		TrackerDto tracker = null;
		ArtifactStatusDto idNameAndProject = readNamedDto();
		if (idNameAndProject != null) {
			// The nested project counts only when it resolved and has a name; a bare id does not
			// override the caller's project.
			if (idNameAndProject.getProject() != null && idNameAndProject.getProject().getName() != null) {
				project = idNameAndProject.getProject();
			}

			tracker = getTrackerReference(project, idNameAndProject.getId(), idNameAndProject.getName());
		}
		return tracker;
	}

	/** Inputs the next tracker IdAndName bean from the JsonParser. */
	public TrackerDto nextTrackerReference(ProjectDto project) throws IOException {
		TrackerDto tracker = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			tracker = readTrackerReference(project);
		} else {
			source.skipChildren();
		}

		return tracker;
	}

	/** Writes the TrackerViewReference into the target. */
	public void writeTrackerViewReference(String field, TrackerDto tracker, NamedDto view) throws IOException {
		TrackerViewDto viewDef = (view != null ? (view instanceof TrackerViewDto ? (TrackerViewDto)view : TrackerViewDaoImpl.getInstance().findById(view.getId())) : null);
		if (viewDef != null && viewDef.getId() != null) {
			TrackerDto viewTracker = EntityCache.getInstance(null).getTracker(viewDef.getParent() != null ? viewDef.getParent().getId() : null);
			target.writeObjectFieldStart(field);
			target.writeNumberField("id", viewDef.getId().intValue());
			target.writeStringField("name", viewDef.getName());

			// The owning tracker is written only when it differs from the given tracker, and its
			// project only when that differs as well. A view of the same tracker is therefore just
			// id and name.
			if (viewTracker != null && !IdentifiableDto.equals(tracker, viewTracker)) {
				writeNamedDtoField("tracker", viewTracker, !IdentifiableDto.equals(tracker.getProject(), viewTracker.getProject()) ? viewTracker.getProject() : null);
			}
			target.writeEndObject();
		}
	}

	/** Inputs a tracker view reference DTO from the JsonParser. */
	public TrackerViewDto readTrackerViewReference(TrackerDto tracker) throws IOException {
		TrackerViewDto view = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			Integer id = null;
			String name = null;
			// The parent defaults to the given tracker; a nested "tracker" key replaces it,
			// resolved within the given tracker's project.
			TrackerDto parent = tracker;
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("id".equals(fieldname)) {
					id = source.nextIntValue(0);
				} else if ("name".equals(fieldname)) {
					name = StringUtils.trimToNull(source.nextTextValue());
				} else if ("tracker".equals(fieldname)) {
					parent = nextTrackerReference(tracker.getProject());
				} else {
					skipNext(fieldname);
				}
			}

			// Resolution happens after the closing brace, so id, name and tracker may come in any
			// order.
			view = getTrackerViewReference(parent, id, name);
		} else {
			source.skipChildren();
		}

		return view;
	}

	/** Inputs the next tracker view IdAndName bean from the JsonParser. */
	public TrackerViewDto nextTrackerViewReference(TrackerDto tracker) throws IOException {
		TrackerViewDto view = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			view = readTrackerViewReference(tracker);
		} else {
			source.skipChildren();
		}

		return view;
	}

	/** Writes an TrackerItemReference DTO into the target. */
	public void writeTrackerItemReference(String field, TrackerDto tracker, TrackerItemDto item) throws IOException {
		if (item != null && item.getId() != null) {
			target.writeObjectFieldStart(field);
			target.writeNumberField("item", item.getId().intValue());
			if (!IdentifiableDto.equals(tracker, item.getTracker())) {
				writeNamedDtoField("tracker", item.getTracker(), !IdentifiableDto.equals(tracker.getProject(), item.getTracker().getProject()) ? item.getTracker().getProject() : null);
			}
			target.writeEndObject();
		}
	}

	/** Inputs a TrackerItemReference DTO from the JsonParser. */
	public TrackerItemDto readTrackerItemReference(TrackerDto tracker) throws IOException {
		TrackerItemDto item = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			Integer id = null;
			String name = null;
			TrackerDto parent = tracker;
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				// writeTrackerItemReference writes the id as "item"
				if ("id".equals(fieldname) || "item".equals(fieldname)) {
					id = source.nextIntValue(0);
				} else if ("name".equals(fieldname)) {
					name = StringUtils.trimToNull(source.nextTextValue());
				} else if ("tracker".equals(fieldname)) {
					parent = nextTrackerReference(tracker.getProject());
				} else {
					skipNext(fieldname);
				}
			}

			// The parent tracker, id and name are resolved together after the object ends; for
			// data from writeTrackerItemReference the name is null.
			item = getTrackerItemReference(parent, id, name);
		} else {
			source.skipChildren();
		}

		return item;
	}

	/** Inputs the next TrackerItemReference DTO from the JsonParser. */
	public TrackerItemDto nextTrackerItemReference(TrackerDto tracker) throws IOException {
		TrackerItemDto item = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			item = readTrackerItemReference(tracker);
		} else {
			source.skipChildren();
		}

		return item;
	}

	/** Writes a full trackerConfiguration object, including the child Items and branches into the target. */
	public void writeTrackerConfiguration(TrackerConfigurationDto configuration) throws IOException {
		TrackerDto tracker = null;
		// A configuration without a tracker or without a tracker id writes nothing.
		if (configuration != null && (tracker = configuration.getTracker()) != null && tracker.getId() != null) {
			target.writeStartObject();
			// The tracker id comes first because readTrackerConfiguration throws when the first
			// key is not "tracker".
			target.writeNumberField("tracker", tracker.getId().intValue());
			target.writeStringField("name", tracker.getName());
			target.writeStringField("keyName", tracker.getKeyName());
			if (StringUtils.isNotBlank(tracker.getDescription())) {
				target.writeStringField("description", tracker.getDescription());
				if (StringUtils.isNotBlank(tracker.getDescriptionFormat())) {
					target.writeStringField("descFormat", tracker.getDescriptionFormat());
				}
			}
			writeNamedDtoField("project", tracker.getProject());
			writeNamedDtoField("type", tracker.getType());

			// The template tracker is written as "extends", with its project only when it differs
			// from this tracker's.
			TrackerDto template = configuration.getTemplateTracker();
			if (template != null) {
				writeNamedDtoField("extends", template, IdentifiableDto.equals(template.getProject(), tracker.getProject()) ? null : template.getProject());
			}
			// template and workflow are always written. visible is written only when explicitly
			// false, since readTrackerConfiguration starts every tracker as visible.
			target.writeBooleanField("template", tracker.isTemplate());
			target.writeBooleanField("workflow", tracker.isUsingWorkflow());
			if (Boolean.FALSE.equals(tracker.getVisible())) {
				target.writeBooleanField("visible", false);
			}

			// Settings are written before views, fields, transitions, escalations, notifications
			// and queries. Fields precede transitions because, on import, migrateWorkflowAction
			// looks fields up by name in the configuration read so far.
			writeAdditionalAttributes(tracker.getAttributes());
			writeAccessPermissions("permissions", configuration.getTrackerPermissions());

			writeTrackerViews(configuration.getTrackerViews());
			writeTrackerFields(tracker, configuration.getFlatFieldList(), configuration.getChoiceFieldValues(), configuration.getDefaultsPerStatusAndField(), configuration.getFieldValueCombinations());
			writeStateTransitions(tracker, configuration.getTransitions());
			writeEscalations(tracker, configuration.getEscalationRules());
			writeNotifications(configuration.getNotifications());
			writeTrackerQueries(configuration.getTrackerQueries());

			// Items are written after the fields, so on import their status and other choice
			// values can be matched to choice options that are already known.
			if (isImportingTrackerItems()) {
				writeTrackerItems("items", configuration.getTrackerItems());
			}

			// Branches are written only for trunks, as an array that may be empty. Each branch is
			// a full configuration written by the same method.
			if (isImportingBranches() && !tracker.isBranch()) {
				target.writeArrayFieldStart("branches");
				List<TrackerConfigurationDto> branches = configuration.getBranches();
				if (branches != null) {
					for (TrackerConfigurationDto branch: branches) {
						writeTrackerConfiguration(branch);
					}
				}
				target.writeEndArray();
			}

			target.writeEndObject();
		}
	}

	/**
	 * Each query is written with its parent's id as the permission scope and its own project id;
	 * queries get no child artifacts.
	 */
	private void writeTrackerQueries(List<ArtifactDto> trackerQueries) throws IOException {
		if(trackerQueries != null && !trackerQueries.isEmpty()) {
			target.writeArrayFieldStart("trackerQueries");
			for(ArtifactDto trackerQuery : trackerQueries) {
				writeArtifact(trackerQuery, trackerQuery.getParent().getId(), null, Collections.<Integer>emptyList(), trackerQuery.getProject().getId());
			}
			target.writeEndArray();
		}
	}

	/**
	 * Reads the definition of a tracker.
	 * 
	 * @param project optional parent project definition (could be null if not equals with the parent project of the tracker)
	 * @param isBranch flag the configuration is for a branch or trunk
	 * @return decoded tracker configuration
	 * @throws IOException
	 */
	public TrackerConfigurationDto readTrackerConfiguration(ProjectConfiguration project, boolean isBranch) throws IOException {
		TrackerConfigurationDto config = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT &&
				StringUtils.equals(source.getCurrentName(), "tracker")) {
			// A branch is read into a BranchDto, so nextBranches can clear its merge information
			// afterwards.
			TrackerDto tracker = isBranch ? new BranchDto() : new TrackerDto();
			tracker.setProject(project);
			// Every imported tracker starts visible, and only an explicit "visible" key changes
			// that.
			tracker.setVisible(Boolean.TRUE);
			tracker.setId(source.nextIntValue(0));
			config = new TrackerConfigurationDto(tracker);

			while(source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if("name".equals(fieldname)) {
					tracker.setName(StringUtils.trimToNull(source.nextTextValue()));
					// The tracker is registered through addTrackerReference once its name is
					// known.
					addTrackerReference(tracker);
				} else if("keyName".equals(fieldname)) {
					tracker.setKeyName(StringUtils.trimToNull(source.nextTextValue()));
				} else if("description".equals(fieldname)) {
					tracker.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if("descFormat".equals(fieldname)) {
					tracker.setDescriptionFormat(StringUtils.trimToNull(source.nextTextValue()));
				} else if("project".equals(fieldname)) {
					// When no project configuration was passed, the tracker's own project
					// reference is read and wrapped in a new ProjectConfiguration, which later
					// keys such as "extends" use. When one was passed, the key is skipped.
					if(project == null) {
						ProjectDto projectReference = nextProjectReference();
						project = new ProjectConfiguration(projectReference);
						tracker.setProject(projectReference);
					} else {
						skipNext("project");
					}
				} else if("type".equals(fieldname)) {
					tracker.setType(nextTrackerType());
				} else if("extends".equals(fieldname)) {
					// The template tracker is resolved within the current project configuration,
					// which an earlier "project" key may have replaced.
					config.setTemplateTracker(nextTrackerReference(project));
				} else if("template".equals(fieldname)) {
					tracker.setTemplate(Boolean.TRUE.equals(source.nextBooleanValue()));
				} else if("workflow".equals(fieldname)) {
					tracker.setUsingWorkflow(Boolean.TRUE.equals(source.nextBooleanValue()));
				} else if("visible".equals(fieldname)) {
					tracker.setVisible(source.nextBooleanValue());
				} else if("attributes".equals(fieldname)) {
					readAdditionalAttributes(tracker);
				} else if("permissions".equals(fieldname)) {
					// Tracker permissions are replaced as a whole; a non-array value yields an
					// empty list.
					config.setTrackerPermissions(nextAccessPermissions());
				} else if("views".equals(fieldname)) {
					config.setTrackerViews(nextTrackerViews(tracker));
				} else if("fields".equals(fieldname)) {
					// Reading fields also fills the configuration's choice options, status
					// defaults and value combinations. Transitions and items read later depend on
					// these.
					config.setFields(nextTrackerFields(config));
				} else if("transitions".equals(fieldname)) {
					// The configuration itself is passed as the layout, so migrated actions can
					// find fields by name among those read so far.
					config.setTransitions(nextStateTransitions(tracker, config));
				} else if("escalations".equals(fieldname)) {
					config.setEscalationRules(nextEscalations(tracker));
				} else if("notifications".equals(fieldname)) {
					config.setNotifications(nextNotifications(tracker));
				} else if("items".equals(fieldname) && isImportingTrackerItems()) {
					// With item import off the key falls through to skipNext, so the whole items
					// array is skipped.
					config.setTrackerItems(nextTrackerItems(config, null));
				} else if("trackerQueries".equals(fieldname)) {
					// Tracker queries are read with the tracker as parent, and their
					// configurations are appended to the project's shared artifact list.
					if(source.nextToken() == JsonToken.START_ARRAY) {
						while(source.nextToken() != JsonToken.END_ARRAY) {
							readArtifact(project, null, config.getTracker(), null, project.getArtifacts());
						}
					} else {
						source.skipChildren();
					}
				} else if(!isBranch && "branches".equals(fieldname) && isImportingBranches()) {
					config.setBranches(nextBranches(project));
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			// An object that is empty or not led by "tracker" stops the import with a parse
			// exception.
			throw new JsonParseException(null, "Current object to parse is not a tracker configuration", source.getTokenLocation());
		}
		return config;
	}

	/**
	 * Returns null when the value is not an array. Each branch has its merge information cleared
	 * before it is added.
	 */
	private List<TrackerConfigurationDto> nextBranches(ProjectConfiguration project) throws IOException {
		List<TrackerConfigurationDto> branches = null;
		if(source.nextToken() == JsonToken.START_ARRAY) {
			branches = new ArrayList<TrackerConfigurationDto>();
			while(source.nextToken() != JsonToken.END_ARRAY) {
				TrackerConfigurationDto currentBranch = readBranches(project);
				currentBranch.getBranch().setMergeInformation(null);
				branches.add(currentBranch);
			}
		} else {
			source.skipChildren();
		}
		return branches;
	}

	/**
	 * Reads one branch as a tracker configuration with isBranch true, so any "branches" key inside
	 * it is skipped.
	 */
	private TrackerConfigurationDto readBranches(ProjectConfiguration project) throws IOException {
		return readTrackerConfiguration(project, true);
	}

	/**
	 * Reads the definition of a tracker.
	 * 
	 * @param project optional parent project definition (could be null if not equals with the parent project of the tracker)
	 * @return decoded tracker configuration
	 * @throws IOException
	 */
	public TrackerConfigurationDto nextTrackerConfiguration(ProjectConfiguration project) throws IOException {
		TrackerConfigurationDto config = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			config = readTrackerConfiguration(project, false);
		} else {
			source.skipChildren();
		}
		return config;
	}

	/**
	 * Writes the views of a tracker.
	 * 
	 * @param views to output
	 * @throws IOException
	 */
	public void writeTrackerViews(List<TrackerViewDto> views) throws IOException {
		if(views != null && views.size() > 0) {
			target.writeArrayFieldStart("views"); // views: []
			for(TrackerViewDto view : views) {
				writeTrackerView(view);
			}
			target.writeEndArray(); // views: []
		}
	}

	/**
	 * Reads the views of a tracker.
	 * 
	 * @param tracker to be read
	 * @return the list of tracker views
	 * @throws IOException
	 * @see #nextTrackerViews(TrackerDto)
	 */
	public List<TrackerViewDto> readTrackerViews(TrackerDto tracker) throws IOException {
		List<TrackerViewDto> views = Collections.emptyList();
		if(source.getCurrentToken() == JsonToken.START_ARRAY) {
			views = new ArrayList<TrackerViewDto>();
			while(source.nextToken() != JsonToken.END_ARRAY) {
				TrackerViewDto view = readTrackerView(tracker);
				// Views that do not start with the "view" id key come back null from
				// readTrackerView and are left out.
				if(view != null) {
					views.add(view);
				}
			}
		} else {
			source.skipChildren();
		}
		return views;
	}

	/**
	 * Reads the views of a tracker.
	 * 
	 * @param tracker to be read
	 * @return the list of tracker views
	 * @throws IOException
	 * @see #readTrackerViews(TrackerDto)
	 */
	public List<TrackerViewDto> nextTrackerViews(TrackerDto tracker) throws IOException {
		List<TrackerViewDto> views = Collections.emptyList();
		if(source.nextToken() == JsonToken.START_ARRAY) {
			views = readTrackerViews(tracker);
		} else {
			source.skipChildren();
		}
		return views;
	}

	/**
	 * Writes tracker view definition
	 * 
	 * @param view to process
	 * @throws IOException
	 */
	public void writeTrackerView(TrackerViewDto view) throws IOException {
		// Only views with a positive id are written.
		if (view != null && view.getId() != null && view.getId().intValue() > 0) {
			target.writeStartObject(); // view: {
			target.writeNumberField("view", view.getId().intValue());
			if (StringUtils.isNotBlank(view.getName())) {
				target.writeStringField("name", view.getName());
			}
			if (StringUtils.isNotBlank(view.getDescription())) {
				target.writeStringField("description", view.getDescription());
			}
			if(view.getViewTypeId() != null) {
				target.writeNumberField("type", view.getViewTypeId().intValue());
			}
			if(view.getLayoutId() != null) {
				target.writeNumberField("layout", view.getLayoutId().intValue());
			}
			if(StringUtils.isNotBlank(view.getFieldLayout())) {
				target.writeStringField("fields", view.getFieldLayout());
			}
			if(StringUtils.isNotBlank(view.getSorting())) {
				target.writeStringField("sorting", view.getSorting());
			}
			if(StringUtils.isNotBlank(view.getRawCriteria())) {
				target.writeStringField("criteria", view.getRawCriteria());
			}
			if(StringUtils.isNotBlank(view.getAdvancedCriteria())) {
				target.writeStringField("advanced", view.getAdvancedCriteria());
			}
			writeAdditionalAttributes(view.getAttributes());
			target.writeEndObject(); // view: }
		}
	}

	/**
	 * Reads the definition of a tracker view.
	 * 
	 * @param tracker view belongs to
	 * @return the tracker view
	 * @throws IOException
	 * @see #nextTrackerView(TrackerDto)
	 */
	public TrackerViewDto readTrackerView(TrackerDto tracker) throws IOException {
		TrackerViewDto view = null;
		if(source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT &&
				StringUtils.equals(source.getCurrentName(), "view")) {
			view = new TrackerViewDto();
			view.setParent(tracker);
			view.setId(source.nextIntValue(0));
			// Every imported view is marked public, whatever it was in the source system.
			view.setPublic(true);
			while(source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if("name".equals(fieldname)) {
					view.setName(StringUtils.trimToNull(source.nextTextValue()));
					// The view is registered for its tracker through addTrackerViewReference once
					// it has a name.
					addTrackerViewReference(tracker, view);
				} else if("description".equals(fieldname)) {
					view.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if("type".equals(fieldname)) {
					view.setViewTypeId(source.nextIntValue(0));
				} else if("layout".equals(fieldname)) {
					view.setLayoutId(source.nextIntValue(0));
				} else if("fields".equals(fieldname)) {
					view.setFieldLayout(StringUtils.trimToNull(source.nextTextValue()));
				} else if("sorting".equals(fieldname)) {
					view.setSorting(StringUtils.trimToNull(source.nextTextValue()));
				} else if("criteria".equals(fieldname)) {
					view.setRawCriteria(StringUtils.trimToNull(source.nextTextValue()));
				} else if("advanced".equals(fieldname)) {
					view.setAdvancedCriteria(StringUtils.trimToNull(source.nextTextValue()));
				} else if("attributes".equals(fieldname)) {
					readAdditionalAttributes(view);
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return view;
	}

	/**
	 * Reads the definition of a tracker view.
	 * 
	 * @param tracker view belongs to
	 * @return the tracker view
	 * @throws IOException
	 * @see #readTrackerView(TrackerDto)
	 */
	public TrackerViewDto nextTrackerView(TrackerDto tracker) throws IOException {
		TrackerViewDto view = null;
		if(source.nextToken() == JsonToken.START_OBJECT) {
			view = readTrackerView(tracker);
		} else {
			source.skipChildren();
		}
		return view;
	}

	/**
	 * Writes a set of tracker fields.
	 * 
	 * @param tracker for filtering the reference fields
	 * @param fields a set of fields
	 * @param fieldOptions optional set of custom field options
	 * @param statusSpecific optional set of status specific overrides settings for a custom field
	 * @param fieldValueCombinations optional a set of possible field value combinations
	 * @throws IOException
	 */
	public void writeTrackerFields(TrackerDto tracker, List<TrackerLayoutLabelDto> fields, Map<Integer, Map<Object, TrackerChoiceOptionDto>> fieldOptions, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations) throws IOException {
		if(fields != null && fields.size() > 0) {
			target.writeArrayFieldStart("fields"); // fields: []
			for(TrackerLayoutLabelDto field : fields) {
				if(field != null && field.getId() != null) {
					// Options and combinations are looked up per field id. The status-specific map
					// is passed whole, because writeTrackerField picks out its own field's entry
					// from every status.
					writeTrackerField(tracker, field, fieldOptions != null ? fieldOptions.get(field.getId()) : null, statusSpecific, fieldValueCombinations != null ? fieldValueCombinations.get(field.getId()) : null);
				}
			}
			target.writeEndArray(); // fields: []
		}
	}

	/**
	 * Reads a set of tracker fields.
	 * 
	 * @param tracker to read fields of
	 * @return the fields of the tracker
	 * @throws IOException
	 * @see #nextTrackerFields(TrackerConfigurationDto)
	 */
	public List<TrackerLayoutLabelDto> readTrackerFields(TrackerConfigurationDto tracker) throws IOException {
		// Starts with immutable empty results; the mutable ones replace them only when the parser
		// is on an array.
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldValues = Collections.emptyMap();
		Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations = Collections.emptyMap();
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField = Collections.emptyMap();

		if(source.getCurrentToken() == JsonToken.START_ARRAY) {
			fields = new ArrayList<TrackerLayoutLabelDto>();
			choiceFieldValues = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>();
			fieldValueCombinations = new HashMap<Integer, Set<Map<Integer, String>>>();
			defaultsPerStatusAndField = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>();
			while(source.nextToken() != JsonToken.END_ARRAY) {
				TrackerLayoutLabelDto field = readTrackerField(tracker.getTracker(), choiceFieldValues, defaultsPerStatusAndField, fieldValueCombinations);
				if(field != null && field.getId() != null) {
					// A field without a name is not kept, and everything recorded for its id is
					// removed from the side maps. For example, a nameless field 1000 leaves no
					// options, combinations or status defaults for id 1000.
					if(StringUtils.isNotBlank(field.getName())) {
						fields.add(field);
					} else {
						choiceFieldValues.remove(field.getId());
						fieldValueCombinations.remove(field.getId());
						for(Map<Integer, TrackerLayoutLabelDto> status : defaultsPerStatusAndField.values()) {
							status.remove(field.getId());
						}
					}
				}
			}
		} else {
			source.skipChildren();
		}
		// The side maps are stored on the configuration even when no array was read, so it then
		// gets immutable empty maps.
		tracker.setChoiceFieldValues(choiceFieldValues);
		tracker.setFieldValueCombinations(fieldValueCombinations);
		tracker.setDefaultsPerStatusAndField(defaultsPerStatusAndField);
		return fields;
	}

	/**
	 * Reads a set of tracker fields.
	 * 
	 * @param tracker to read fields of
	 * @return the fields of the tracker
	 * @throws IOException
	 * @see #readTrackerFields(TrackerConfigurationDto)
	 */
	public List<TrackerLayoutLabelDto> nextTrackerFields(TrackerConfigurationDto tracker) throws IOException {
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		if(source.nextToken() == JsonToken.START_ARRAY) {
			fields = readTrackerFields(tracker);
		} else {
			source.skipChildren();
		}
		return fields;
	}

	/**
	 * Outputs the definiton of a tracker field.
	 * 
	 * @param tracker for filtering the reference fields
	 * @param field to be written
	 * @param options optional set of custom field options for the specified field
	 * @param statusSpecific optional set of status specific overrides settings for a custom field
	 * @param valueCombinations optional a set of possible field value combinations for a custom field
	 * @throws IOException
	 */
	public void writeTrackerField(TrackerDto tracker, TrackerLayoutLabelDto field, Map<Object, TrackerChoiceOptionDto> options, Map<Integer,Map<Integer, TrackerLayoutLabelDto>> statusSpecific, Set<Map<Integer, String>> valueCombinations) throws IOException {
		// Fields without a name are not written, which matches readTrackerFields dropping nameless
		// fields.
		if(field != null && field.getId() != null && StringUtils.isNotBlank(field.getName())) {
			target.writeStartObject(); // [] field: {
			target.writeNumberField("field", field.getId().intValue());
			if(field.getOffset() != null) {
				target.writeNumberField("pos", field.getOffset().intValue());
			}
			if(field.getValueType() != null) {
				target.writeNumberField("type", field.getValueType().intValue());
			}
			if(StringUtils.isNotBlank(field.getLabel())) {
				target.writeStringField("label", field.getLabel());
			}
			if(StringUtils.isNotBlank(field.getTitle())) {
				target.writeStringField("title", field.getTitle());
			}
			if (StringUtils.isNotBlank(field.getDescription())) {
				target.writeStringField("description", field.getDescription());
			}
			if(field.getListable() != null) {
				target.writeBooleanField("listable", field.getListable());
			}
			if(field.getRequired() != null) {
				target.writeBooleanField("required", field.getRequired());
			}
			if(field.getHidden() != null) {
				target.writeBooleanField("hidden", field.getHidden());
			}
			if(field.getMultipleSelection() != null) {
				target.writeBooleanField("multiple", field.getMultipleSelection());
			}
			if(options != null && options.size() > 0) {
				target.writeArrayFieldStart("options"); // [] options: []
				for(Map.Entry<Object, TrackerChoiceOptionDto> option : options.entrySet()) {
					// Only entries keyed by an Integer are written. readTrackerField also keys
					// each option by its lower-cased name, and such String keys are skipped here
					// so each option appears once.
					if(option.getKey() instanceof Integer) {
						writeChoiceOption(option.getValue());
					}
				}
				target.writeEndArray(); // [] options: []
			}
			// Each reference filter is written in the context of this tracker, so its domain and
			// view can leave out project or tracker details they share with it.
			Collection<? extends ReferenceFilterDto> referenceFilters = field.getReferenceFilters();
			if(referenceFilters != null && referenceFilters.size() > 0) {
				target.writeArrayFieldStart("references"); // [] references: []
				for(ReferenceFilterDto referenceFilter : referenceFilters) {
					writeReferenceFilter(tracker, field, referenceFilter);
				}
				target.writeEndArray(); // [] references: []
			}
			// Each combination maps field ids to values and is written as an object whose keys are
			// the ids as text, for example {"3": "a"}. Empty combinations are left out.
			if(valueCombinations != null && valueCombinations.size() > 0) {
				target.writeArrayFieldStart("combinations"); // [] combinations: []
				for(Map<Integer, String> valueCombination : valueCombinations) {
					if(valueCombination != null && valueCombination.size() > 0) {
						target.writeStartObject(); // [] combinations: [] {
						for(Map.Entry<Integer, String> fieldValue : valueCombination.entrySet()) {
							target.writeStringField(fieldValue.getKey().toString(), fieldValue.getValue());
						}
						target.writeEndObject(); // [] combinations: [] }
					}
				}
				target.writeEndArray(); // [] combinations: []
			}
			if(statusSpecific != null && statusSpecific.size() > 0) {
				// Status-specific settings for this field are split in two. Permission lists go to
				// "permissions", and entries with a default value, filter, required flag or flags
				// go to "defaults". LinkedHashMap keeps the order in which statusSpecific
				// iterates.
				Map<Integer, TrackerLayoutLabelDto> defaults = new LinkedHashMap<Integer, TrackerLayoutLabelDto>(statusSpecific.size());
				Map<Integer, Collection<? extends AccessPermissionDto>> permissions = new LinkedHashMap<Integer, Collection<? extends AccessPermissionDto>>(statusSpecific.size());
				for(Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : statusSpecific.entrySet()) {
					TrackerLayoutLabelDto specific = status.getValue().get(field.getId());
					if(specific != null) {
						Collection<? extends AccessPermissionDto> accessPerms = specific.getAccessPermissions();
						if(accessPerms != null && accessPerms.size() > 0) {
							permissions.put(status.getKey(), accessPerms);
						}
						// isNotEmpty rather than isNotBlank is used here, so a whitespace-only
						// default value or filter still counts as a setting.
						if(StringUtils.isNotEmpty(specific.getDefaultValue()) ||
								StringUtils.isNotEmpty(specific.getFilter()) ||
								specific.getRequired() != null ||
								specific.getFlags() != null) {
							defaults.put(status.getKey(), specific);
						}
					}
				}
				if(defaults.size() > 0) {
					target.writeArrayFieldStart("defaults"); // [] defaults: []
					for(Map.Entry<Integer, TrackerLayoutLabelDto> status : defaults.entrySet()) {
						writeFieldDefaults(status.getKey(), status.getValue());
					}
					target.writeEndArray(); // [] defaults: []
				}
				if(permissions.size() > 0) {
					target.writeArrayFieldStart("permissions"); // [] permissions: []
					for(Map.Entry<Integer, Collection<? extends AccessPermissionDto>> status : permissions.entrySet()) {
						writeFieldPermissions(status.getKey(), status.getValue());
					}
					target.writeEndArray(); // [] permissions: []
				}
			}
			// The field-level access mode and permissions are written separately from the
			// per-status permissions above, under "access" and "accessPerms".
			if(field.getAccessCtrl() != null) {
				target.writeNumberField("access", field.getAccessCtrl().intValue());
			}
			writeAccessPermissions("accessPerms", field.getAccessPermissions());
			if(StringUtils.isNotBlank(field.getFormula())) {
				target.writeStringField("formula", field.getFormula());
			}
			if(field.getFlags() != null) {
				target.writeNumberField("flags", field.getFlags().intValue());
			}
			if(StringUtils.isNotBlank(field.getFilter())) {
				target.writeStringField("filter", field.getFilter());
			}
			if(StringUtils.isNotBlank(field.getMinValue())) {
				target.writeStringField("min", field.getMinValue());
			}
			if(StringUtils.isNotBlank(field.getMaxValue())) {
				target.writeStringField("max", field.getMaxValue());
			}
			if(field.getCols() != null) {
				target.writeNumberField("width", field.getCols().intValue());
			}
			if(field.getRows() != null) {
				target.writeNumberField("height", field.getRows().intValue());
			}
			if(field.getAggregationRuleId() != null) {
				target.writeNumberField("aggr", field.getAggregationRuleId().intValue());
			}
			if(field.getDistributionRuleId() != null) {
				target.writeNumberField("dist", field.getDistributionRuleId().intValue());
			}
			if(field.getColspan() != null) {
				target.writeNumberField("colspan", field.getColspan().intValue());
			}
			if(field.getBreakRow() != null) {
				target.writeBooleanField("newline", field.getBreakRow().booleanValue());
			}
			if(field.getPropagateSuspected() != null) {
				target.writeBooleanField("propagateSuspected", field.getPropagateSuspected());
			}
			if(field.getReversedSuspect() != null) {
				target.writeBooleanField("reversedSuspect", field.getReversedSuspect());
			}
			if(field.getBidirectionalSuspect() != null) {
				target.writeBooleanField("bidirectSuspect", field.getBidirectionalSuspect());
			}
			if(field.getPropagateDependencies() != null) {
				target.writeBooleanField("propagateDependencies", field.getPropagateDependencies());
			}
			if(field.getDefaultReferenceVersionType() != null) {
				// The reference version type is written as its enum constant name and read back
				// through safeValueOf.
				target.writeStringField("defaultReferenceVersionType", field.getDefaultReferenceVersionType().name());
			}
			// Additional attributes come last; readTrackerField accepts keys in any order.
			writeAdditionalAttributes(field.getAttributes());
			target.writeEndObject(); // [] field: }
		}
	}
	
	/**
	 * Reads the data of a {@link TrackerLayoutLabelDto} from the current position of the JSON stream.
	 * The source must point to a JSON document structured like shown below:<BR>
	 * <PRE>{
	 *     "field": ...,
	 *     "pos": ...,
	 *     "type": ...,
	 *     "label": "...",
	 *     "title": "...",
	 *     "description": "...",
	 *     "listable": ...,
	 *     "required": ...,
	 *     "hidden": ...,
	 *     "multiple": ...,
	 *     "options": [
	 *         {
	 *             "option": ...,
	 *             "pos": ...,
	 *             "name": "...",
	 *             "description": "...",
	 *             "flags": ...
	 *         }, ...
	 *     ],
	 *     "references":[
	 *         {
	 *             "type": ...,
	 *             "qualifier": "...",
	 *             "domain": { ... },
	 *             "filter": { ... },
	 *             "flags": ...
	 *         }, ...
	 *     ],
	 *     "defaults": [
	 *         {
	 *             "status": { ... },
	 *             "default": ..,
	 *             "readonly": ..,
	 *             "hidden": ..,
	 *             "propagate": ...
	 *         }, ...
	 *     ],
	 *     "permissions": [
	 *     	{
	 *     		"role": { ... },
	 *     		"status": { ... },
	 *     		"access": ...
	 *     	}, ...
	 *     ],
	 *     "access": ...,
	 *     "accessPerms": [
	 *     	{ ... }, ...
	 *     ],
	 *     "formula": "...",
	 *     "flags": ...,
	 *     "filter": "...",
	 *     "min": "...",
	 *     "max": "...",
	 *     "width": ...,
	 *     "height": ...,
	 *     "aggr": ...,
	 *     "dist": ...,
	 *     "colspan": ...,
	 *     "newline": ...
	 * }</PRE>
	 * 
	 * @param tracker the parent {@link TrackerDto} of the field
	 * @param combinations returns the parsed choice options for the field (if any) a map keyed
	 *        by {@link TrackerChoiceOptionDto#id} and other attributes in case the field is 
	 *        of a type that allows choice options
	 * @param defaultsPerStatusAndField returns the parsed field defaults per status and field
	 * @param fieldValueCombinations returns the imported field value combinations
	 * @return the parsed field
	 * @throws IOException in case the stream was broken during parsing
	 */
	public TrackerLayoutLabelDto readTrackerField(TrackerDto tracker,
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> combinations,
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField,
			Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations) throws IOException {
		TrackerLayoutLabelDto field = null;
		if ((source.getCurrentToken() == JsonToken.START_OBJECT) && (source.nextToken() != JsonToken.END_OBJECT) && 
				StringUtils.equals(source.getCurrentName(), "field")) {
			
			// A non-integer id gives 0. The field is tied to the tracker before any option,
			// reference or default is read, because those readers take the tracker from the field.
			field = new TrackerLayoutLabelDto(source.nextIntValue(0));
			field.setTracker(tracker);	
			
			if (V_1_0.equals(version)) {
				//in the 1.0 format Listable defaults to false
				field.setListable(Boolean.FALSE);
			}

			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("pos".equals(fieldname)) {
					field.setOffset(source.nextIntValue(0));
				} else if ("type".equals(fieldname)) {
					field.setValueType(source.nextIntValue(0));
				} else if ("label".equals(fieldname)) {
					field.setLabel(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("title".equals(fieldname)) {
					field.setTitle(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("description".equals(fieldname)) {
					field.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("listable".equals(fieldname)) {
					field.setListable(source.nextBooleanValue());
				} else if ("required".equals(fieldname)) {
					field.setRequired(source.nextBooleanValue());
				} else if ("hidden".equals(fieldname)) {
					field.setHidden(source.nextBooleanValue());
				} else if ("multiple".equals(fieldname)) {
					field.setMultipleSelection(source.nextBooleanValue());
				} else if ("options".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						// Options are collected per field and stored in the shared map under the
						// field id once the array ends.
						Map<Object, TrackerChoiceOptionDto> choiceOptions = new HashMap<Object, TrackerChoiceOptionDto>();
						while (source.nextToken() != JsonToken.END_ARRAY) {
							TrackerChoiceOptionDto option = readChoiceOption(field);
							if ((option != null) && (option.getId() != null) && (option.getName() != null)) {
								// Each option is stored twice, under its id and under its
								// lower-cased name, so the map can be searched by either. A later
								// option with the same lower-cased name replaces the earlier one
								// under the name key.
								choiceOptions.put(option.getId(), option);
								choiceOptions.put(option.getName().toLowerCase(), option);							
							}
						}
						//choiceOptions can be empty even if the options attribute is given
						//  - if the array is empty
						//  - if no useful option could be parsed and therefore was excluded
						combinations.put(field.getId(), choiceOptions);
					} else {
						source.skipChildren();
					}
				} else if ("references".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						List<ReferenceFilterDto> referenceFilters = new ArrayList<ReferenceFilterDto>();
						while (source.nextToken() != JsonToken.END_ARRAY) {
							// Reference filters without a type id are dropped.
							ReferenceFilterDto referenceFilter = readReferenceFilter(field);
							if ((referenceFilter != null) && (referenceFilter.getTypeId() != null)) {
								referenceFilters.add(referenceFilter);
							}
						}
						//referenceFilters can be empty even if the references attribute is
						//given if the array is empty or if no useful filter could be
						//parsed and therefore was excluded
						field.setReferenceFilters(referenceFilters);
					} else {
						source.skipChildren();
					}
				} else if ("combinations".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						Set<Map<Integer, String>> valueCombinations = new HashSet<Map<Integer, String>>();
						while (source.nextToken() != JsonToken.END_ARRAY) {
							if (source.getCurrentToken() == JsonToken.START_OBJECT) {
								Map<Integer, String> valueCombination = new HashMap<Integer, String>();
								while (source.nextToken() != JsonToken.END_OBJECT) {
									fieldname = source.getCurrentName();
									try {
										// Keys must be numeric field ids. A non-numeric key makes
										// Integer.valueOf throw before the value is read, so
										// skipNext then skips that value; for example
										// {"3":"a","x":"b"} yields {3:"a"}.
										valueCombination.put(Integer.valueOf(fieldname), source.nextTextValue());
									} catch (Throwable ex) {
										skipNext(fieldname);
									}
								}
								// Empty combinations are dropped, and the HashSet merges equal
								// ones. The field gets an entry only when at least one combination
								// remains.
								if (valueCombination.size() > 0) {
									valueCombinations.add(valueCombination);
								}
							} else {
								source.skipChildren();
							}
						}
						if (valueCombinations.size() > 0) {
							fieldValueCombinations.put(field.getId(), valueCombinations);
						}
					} else {
						source.skipChildren();
					}
				} else if ("defaults".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						while (source.nextToken() != JsonToken.END_ARRAY) {
							TrackerLayoutLabelDto defaults = readFieldDefaults(field);
							if (defaults != null) {
								// Defaults are grouped by status id and then by field id. A
								// default without a status goes under the null status key, which
								// HashMap allows.
								Map<Integer, TrackerLayoutLabelDto> status = defaultsPerStatusAndField.get(defaults.getStatusId());
								if (status == null) {
									defaultsPerStatusAndField.put(defaults.getStatusId(), status = new HashMap<>());
								}
								status.put(field.getId(), defaults);
							}
						}
					} else {
						source.skipChildren();
					}
				} else if ("permissions".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						while (source.nextToken() != JsonToken.END_ARRAY) {
							// Permissions merge into the same status map as the defaults, so one
							// record can carry both a default and permissions for a status.
							readFieldPermissions(field, defaultsPerStatusAndField);
						}
					} else {
						source.skipChildren();
					}
				} else if ("access".equals(fieldname)) {
					field.setAccessCtrl(source.nextIntValue(0));
				} else if ("accessPerms".equals(fieldname)) {
					// Field-level permissions replace the field's list; a non-array value gives an
					// empty list.
					field.setAccessPermissions(nextAccessPermissions());
				} else if ("formula".equals(fieldname)) {
					field.setFormula(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("flags".equals(fieldname)) {
					field.setFlags(source.nextIntValue(0));
				} else if ("filter".equals(fieldname)) {
					field.setFilter(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("min".equals(fieldname)) {
					field.setMinValue(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("max".equals(fieldname)) {
					field.setMaxValue(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("width".equals(fieldname)) {
					field.setCols(source.nextIntValue(0));
				} else if ("height".equals(fieldname)) {
					field.setRows(source.nextIntValue(0));
				} else if ("aggr".equals(fieldname)) {
					field.setAggregationRuleId(source.nextIntValue(0));
				} else if ("dist".equals(fieldname)) {
					field.setDistributionRuleId(source.nextIntValue(0));
				} else if ("colspan".equals(fieldname)) {
					field.setColspan(source.nextIntValue(0));
				} else if ("newline".equals(fieldname)) {
					field.setBreakRow(source.nextBooleanValue());
				} else if ("propagateSuspected".equals(fieldname)) {
					field.setPropagateSuspected(source.nextBooleanValue());
				} else if ("reversedSuspect".equals(fieldname)) {
					field.setReversedSuspect(source.nextBooleanValue());
				} else if ("bidirectSuspect".equals(fieldname)) {
					field.setBidirectionalSuspect(source.nextBooleanValue());
				} else if ("propagateDependencies".equals(fieldname)) {
					field.setPropagateDependencies(source.nextBooleanValue());
				} else if ("defaultReferenceVersionType".equals(fieldname)) {
					field.setDefaultReferenceVersionType(TrackerLayoutLabelDto.DefaultReferenceVersionType.safeValueOf(source.nextTextValue()));
				} else if ("attributes".equals(fieldname)) {
					readAdditionalAttributes(field);
				} else {
					//unknown property, simply ignore it
					skipNext(fieldname);
				}
			}
		} else {
			//object must start with the keyword "field" or we ignore the entire object
			source.skipChildren();
		}
		return field;
	}
	
	/**
	 * Wrapper for {@link #readTrackerField} that
	 * parses the next token of the input stream as a {@link TrackerLayoutLabelDto}.
	 * @param tracker the parent {@link TrackerDto} of the field
	 * @param combinations returns the parsed choice options for the field (if any) a map keyed
	 *        by {@link TrackerChoiceOptionDto#id} and other attributes in case the field is 
	 *        of a type that allows choice options
	 * @param defaultsPerStatusAndField returns the parsed field defaults per status and field
	 * @param fieldValueCombinations returns the imported field value combinations
	 * @return the parsed field
	 * @throws IOException in case the stream was broken during parsing
	 */
	public TrackerLayoutLabelDto nextTrackerField(TrackerDto tracker,
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> combinations, 
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField, 
			Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations) throws IOException {
		TrackerLayoutLabelDto field = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			field = readTrackerField(tracker, combinations, defaultsPerStatusAndField, fieldValueCombinations);
		} else {
			source.skipChildren();
		}
		return field;
	}

	/**
	 * Writes out the passed {@link TrackerChoiceOptionDto} together with its additional attributes.
	 * @param option a {@link TrackerChoiceOptionDto} to output (can be <code>null</code>)
	 */
	public void writeChoiceOption(TrackerChoiceOptionDto option) throws IOException {
		// Options without an id write nothing; the id comes first under "option", which
		// readChoiceOption requires.
		if ((option != null) && (option.getId() != null)) {
			target.writeStartObject();
			target.writeNumberField("option", option.getId().intValue());
	
			//write out the predefined attributes for the option
			if (option.getOffset() != null) {
				target.writeNumberField("pos", option.getOffset().intValue());
			}
			if (StringUtils.isNotBlank(option.getName())) {
				target.writeStringField("name", option.getName());
			}
			if (StringUtils.isNotBlank(option.getDescription())) {
				target.writeStringField("description", option.getDescription());
			}
			// Only status options carry a style; other options never write one.
			if (option instanceof TrackerStatusOptionDto) {
				TrackerStatusOptionDto status = (TrackerStatusOptionDto) option;
				if (StringUtils.isNotBlank(status.getStyle())) {
					target.writeStringField("style", status.getStyle());
				}
			}
			// Flags are written only when positive.
			if (option.getFlags() > 0) {
				target.writeNumberField("flags", option.getFlags());
			}
	
			//write out additional attributes for the option
			writeAdditionalAttributes(option.getAttributes());
			
			target.writeEndObject();
		}
	}
	
	/**
	 * Reads an {@link TrackerChoiceOptionDto} from the current position of the JSON stream.
	 * The object must be in the following format:<BR>
	 * <PRE>{
	 *     "option": ...,
	 *     "pos": ...,
	 *     "name": "...",
	 *     "description": "...",
	 *     "style": "...",
	 *     "flags": ...,
	 *     "attributes": { ... }
	 * }</PRE><BR> 
	 * If the parent field is the status field, a {@link TrackerStatusOptionDto} is created and
	 * "style" is read, otherwise a {@link TrackerChoiceOptionDto} without style.
	 * @param field the parent {@link TrackerLayoutLabelDto} for the {@link TrackerChoiceOptionDto}
	 * @return the {@link TrackerChoiceOptionDto} (must be checked for <code>null</code>)
	 */
	public TrackerChoiceOptionDto readChoiceOption(TrackerLayoutLabelDto field) throws IOException {
		TrackerChoiceOptionDto option = null;

		if ((source.getCurrentToken() == JsonToken.START_OBJECT) && (source.nextToken() != JsonToken.END_OBJECT) && 
				StringUtils.equals(source.getCurrentName(), "option")) {

			// The class depends on the parent field, so the field must already have its id when
			// options are read.
			option = TrackerStatusOptionDto.FIELD_ID.equals(field.getId()) ? new TrackerStatusOptionDto()
					: new TrackerChoiceOptionDto();
			option.setLabelId(field.getId());
			// A non-integer option id becomes 0, and readTrackerField still keeps such an option
			// when it has a name.
			option.setId(source.nextIntValue(0));
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("pos".equals(fieldname)) {
					option.setOffset(source.nextIntValue(0));
				} else if ("name".equals(fieldname)) {
					option.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("description".equals(fieldname)) {
					option.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("style".equals(fieldname) && (option instanceof TrackerStatusOptionDto)) {
					((TrackerStatusOptionDto) option).setStyle(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("flags".equals(fieldname)) {
					option.setFlags(source.nextIntValue(0));
				} else if ("attributes".equals(fieldname)) {
					readAdditionalAttributes(option);
				} else {
					//unknown property, simply ignore it
					skipNext(fieldname);
				}
			}
		} else {
			//object must start with the keyword "option" or we ignore the entire object
			source.skipChildren();
		}
		return option;
	}
	
	/**
	 * Wrapper for {@link #readChoiceOption(TrackerLayoutLabelDto)} that
	 * parses the next token of the input stream as a {@link TrackerChoiceOptionDto}.
	 * @param field the parent {@link TrackerLayoutLabelDto} for the {@link TrackerChoiceOptionDto}
	 * @return the parsed {@link TrackerChoiceOptionDto} (can be <code>null</code>)
	 * @throws IOException in case the stream was broken during parsing
	 */
	public TrackerChoiceOptionDto nextChoiceOption(TrackerLayoutLabelDto field) throws IOException {
		TrackerChoiceOptionDto option = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			option = readChoiceOption(field);
		} else {
			source.skipChildren();
		}
		return option;
	}
	
	/**
	 * Writes the entire structure for a {@link ReferenceDto} to the JSON stream.
	 * The object is written in the following format:<BR>
	 * <PRE>{
	 *     "type": ...,
	 *     "id": ...,
	 *     "name": "...",
	 *     "tracker": { ... } or "project": { ... }
	 * }</PRE><BR>
	 * @param field the JSON property name for the reference
	 * @param project the parent {@link ProjectDto}
	 * @param reference the {@link ReferenceDto} to export
	 * @throws IOException if something went wrong while writing to the JSON stream
	 */
	public void writeReference(String field, ProjectDto project, ReferenceDto<?> reference) throws IOException {
		// A reference without a type writes nothing. With a type but no resolvable object, only
		// the type is written.
		if ((reference != null) && (reference.getTypeId() != null)) {
			target.writeObjectFieldStart(field);
			target.writeNumberField("type", reference.getTypeId().intValue());
			if (reference.getId() != null) {
				// Id and name come from the cached object rather than from the reference itself,
				// so the exported name reflects the cache.
				NamedDto object = EntityCache.getInstance(null).get(reference.getTypeId(), reference.getId());
				if (object != null) {
					target.writeNumberField("id", object.getId().intValue());
					target.writeStringField("name", object.getName());
					if (object instanceof TrackerItemDto) {
						TrackerItemDto item = (TrackerItemDto) object;
						TrackerDto tracker = item.getTracker();
						//the tracker's project is only written if it differs from the parent project
						writeNamedDtoField("tracker", tracker, 
								IdentifiableDto.equals(project, tracker.getProject()) ? null : tracker.getProject());
					} else {
						// For other objects the owning project is written only when they are
						// project-aware and belong to a project other than the one given.
						ProjectDto objectProject = object instanceof ProjectAwareDto ? 
								((ProjectAwareDto) object).getProject() : null;
						if ((objectProject != null) && !IdentifiableDto.equals(objectProject, project)) {
							writeNamedDtoField("project", objectProject, null);
						}
					}
				}
			}
			target.writeEndObject();
		}
	}
	
	/**
	 * Reads a {@link ReferenceDto} from the current position of the JSON stream.
	 * The object must be in the following format:<BR>
	 * <PRE>{
	 *     "type": ...,
	 *     "id": ...,
	 *     "name": "...",
	 *     "flags": ...,
	 *     "referenceRevision": ...,
	 *     "project": { ... },
	 *     "tracker": { ... }
	 * }</PRE><BR>
	 * @param project the parent {@link ProjectDto}
	 * @param tracker the parent optional {@link TrackerDto}
	 * @return the {@link ReferenceDto} (must be checked for <code>null</code>)
	 */
	public ReferenceDto<?> readReference(ProjectDto project, TrackerDto tracker) 
			throws IOException {
		ReferenceAdapter<ReferableDto> reference = null;
		
		//flags and reference revision are applied after the reference has been resolved
		Integer flags = null;
		Integer referenceRevision = null;
		
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			// Any object yields a reference, even an empty one, and resolveReference then runs
			// with whatever type, id and name were found.
			reference = new ReferenceAdapter<ReferableDto>();
	
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("type".equals(fieldname)) {
					reference.setTypeId(source.nextIntValue(0));
				} else if ("id".equals(fieldname)) {
					reference.setId(source.nextIntValue(0));
				} else if ("name".equals(fieldname)) {
					reference.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("flags".equals(fieldname)) {
					// Integer.MIN_VALUE is the default for a non-integer value and marks it as not
					// given, so the checks below ignore it.
					flags = Integer.valueOf(source.nextIntValue(Integer.MIN_VALUE));
				} else if ("referenceRevision".equals(fieldname)) {
					referenceRevision = Integer.valueOf(source.nextIntValue(Integer.MIN_VALUE));
				} else if ("project".equals(fieldname)) {
					// A "project" key replaces the project used for resolution, and a resolved
					// "tracker" replaces it again with the tracker's own project, so whichever of
					// the two keys comes later decides.
					project = nextProjectReference();
				} else if ("tracker".equals(fieldname)) {
					tracker = nextTrackerReference(project);
					//take over tracker's project if tracker could be found
					if (tracker != null) {
						project = tracker.getProject();
					}
				} else {
					//unknown property, simply ignore it
					skipNext(fieldname);
				}
			}
			
			//retrieve the referenced DTO
			resolveReference(reference, project, tracker);
		} else {
			//not an object, so we ignore it entirely
			source.skipChildren();
		}
		
		//if the referenced DTO is a tracker item, the flags and version information are
		//wrapped into a TrackerItemReferenceWrapperDto that replaces the original TrackerItemDto
		if (reference != null && reference.getDto() instanceof TrackerItemDto) {
			TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto();
			wrapper.setOriginalTrackerItem((TrackerItemDto) reference.getDto());
			// For example, flags holding only the Suspected bit become 0 after clearing and are
			// still set on the wrapper. The MIN_VALUE marker leaves the wrapper's flags unchanged.
			if ((flags != null) && (flags.intValue() != Integer.MIN_VALUE)) {
				int flagsAsInt = flags.intValue();
				//suspect flags are not imported
				flagsAsInt = AssociationDto.Flag.Suspected.clear(flagsAsInt);
				flagsAsInt = AssociationDto.Flag.BiDirectOutgoingSuspected.clear(flagsAsInt);
				flagsAsInt = AssociationDto.Flag.BiDirectIncomingSuspected.clear(flagsAsInt);
				wrapper.getReferenceDataDto().setFlags(flagsAsInt);
			}
			if ((referenceRevision != null) && (referenceRevision.intValue() != Integer.MIN_VALUE)) {
				//any given reference revision is imported as revision 1
				wrapper.getReferenceDataDto().setRevision(Integer.valueOf(1));
			}
			//now swap the original TrackerItemDto as reference for the wrapper as reference
			reference.setDto(wrapper);
		}
		return reference;
	}
	
	/**
	 * Wrapper for {@link #readReference(ProjectDto, TrackerDto)} that
	 * parses the next token of the input stream as a {@link ReferenceDto}.
	 * @param project the parent {@link ProjectDto}
	 * @param tracker the parent {@link TrackerDto}
	 * @return the parsed {@link ReferenceDto} (can be <code>null</code>)
	 * @throws IOException in case the stream was broken during parsing
	 */
	public ReferenceDto<?> nextReference(ProjectDto project, TrackerDto tracker) 
			throws IOException {
		ReferenceDto<?> reference = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			reference = readReference(project, tracker);
		} else {
			source.skipChildren();
		}
		return reference;
	}
	
	/**
	 * Writes the entire structure for the {@link ReferenceFilterDto} to the JSON stream.
	 * The object is written in the following format:<BR>
	 * <PRE>{
	 *     "type": ...,
	 *     "qualifier": "...",
	 *     "domain": { ... },
	 *     "filter": { ... },
	 *     "flags": ...
	 * }</PRE><BR>
	 * @param tracker the parent {@link TrackerDto}
	 * @param field the parent {@link TrackerLayoutLabelDto}
	 * @param referenceFilter the {@link ReferenceFilterDto} to export
	 * @throws IOException if something went wrong while writing to the JSON stream
	 */
	public void writeReferenceFilter(TrackerDto tracker, 
			TrackerLayoutLabelDto field, ReferenceFilterDto referenceFilter) throws IOException {
		// A filter without a type id writes nothing. flags is always written, even when zero.
		if ((referenceFilter != null) && (referenceFilter.getTypeId() != null)) {
			target.writeStartObject();
			target.writeNumberField("type", referenceFilter.getTypeId().intValue());
			if (StringUtils.isNotBlank(referenceFilter.getName())) {
				target.writeStringField("qualifier", referenceFilter.getName());
			}
			// The domain is written relative to the tracker's project, so a domain inside the same
			// project carries no project key.
			writeReference("domain", tracker.getProject(), referenceFilter.getReference());
			// The filter view is written relative to the tracker, so a view of the same tracker is
			// only id and name.
			writeTrackerViewReference("filter", tracker, referenceFilter.getFilter());
			target.writeNumberField("flags", referenceFilter.getFlags());
			target.writeEndObject();
		}
	}
	
	/**
	 * Reads a {@link ReferenceFilterDto} from the current position of the JSON stream.
	 * The object must be in the following format:<BR>
	 * <PRE>{
	 *     "type": ...,
	 *     "qualifier": "...",
	 *     "domain": { ... },
	 *     "filter": { ... },
	 *     "flags": ...
	 * }</PRE><BR>
	 * @param field the parent {@link TrackerLayoutLabelDto}
	 * @return the {@link ReferenceFilterDto} (must be checked for <code>null</code>)
	 */
	public ReferenceFilterDto readReferenceFilter(TrackerLayoutLabelDto field) 
			throws IOException {
		ReferenceFilterDto referenceFilter = null;

		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			referenceFilter = new ReferenceFilterDto();
	
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("type".equals(fieldname)) {
					referenceFilter.setTypeId(source.nextIntValue(0));
				} else if ("qualifier".equals(fieldname)) {
					referenceFilter.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("domain".equals(fieldname)) {
					// The domain is resolved in the field's tracker and that tracker's project, so
					// the field must already have its tracker set.
					referenceFilter.setReference(nextReference(field.getTracker().getProject(), field.getTracker()));
				} else if ("filter".equals(fieldname)) {
					// The filter view is resolved with the field's tracker as its default parent.
					referenceFilter.setFilter(nextTrackerViewReference(field.getTracker()));
				} else if ("flags".equals(fieldname)) {
					referenceFilter.setFlags(source.nextIntValue(0));
				} else {
					//unknown property, simply ignore it
					skipNext(fieldname);
				}
			}
		} else {
			//not an object, so we ignore it entirely
			source.skipChildren();
		}
		return referenceFilter;
	}
	
	/**
	 * Wrapper for {@link #readReferenceFilter(TrackerLayoutLabelDto)} 
	 * that parses the next token of the input stream as a {@link ReferenceFilterDto}.
	 * @param field the parent {@link TrackerLayoutLabelDto}
	 * @return the parsed {@link ReferenceFilterDto} (can be <code>null</code>)
	 * @throws IOException in case the stream was broken during parsing
	 */
	public ReferenceFilterDto nextReferenceFilter(TrackerLayoutLabelDto field) 
			throws IOException {
		ReferenceFilterDto referenceFilter = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			referenceFilter = readReferenceFilter(field);
		} else {
			source.skipChildren();
		}
		return referenceFilter;
	}
	
	/**
	 * Writes out the passed {@link AssociationDto} to the JSON stream uniquely formatted for
	 * this type of DTO with support for the import process to determine the type even in absence of a
	 * proper root element. The format should look like this: <PRE>{<BR>
     *     "association": ...,<BR>
     *     "type": { ... },
     *     "flags": ...,<BR>
     *     "description": "...",<BR>
     *     "descFormat": "...",<BR>
     *     "from": { ... },<BR>
     *     "to": { ... },<BR>
     *     "url": "..."<BR>
	 * }</PRE>
	 * @param project the parent {@link ProjectDto} of the association
	 * @param association the {@link AssociationDto} to export
	 */
	public void writeAssociation(ProjectDto project, AssociationDto<?, ?> association) 
			throws IOException {
		// Associations need an id and a type id; the id leads under "association", which
		// readAssociation requires.
		if ((association != null) && (association.getId() != null) && (association.getTypeId() != null)) {
			target.writeStartObject();
			target.writeNumberField("association", association.getId().intValue());
			writeNamedDtoField("type", association.getType());
			//suspect marks are not exported
			int flags = AssociationDto.Flag.Suspected.clear(association.getFlags());
			flags = AssociationDto.Flag.BiDirectIncomingSuspected.clear(flags);
			flags = AssociationDto.Flag.BiDirectOutgoingSuspected.clear(flags);
			if (flags > 0) {
				target.writeNumberField("flags", flags);
			}
			if (StringUtils.isNotBlank(association.getDescription())) {
				target.writeStringField("description", association.getDescription());
				if (StringUtils.isNotBlank(association.getDescriptionFormat())) {
					target.writeStringField("descFormat", association.getDescriptionFormat());
				}
			}
			// Both ends are written with writeReference relative to the project, so same-project
			// objects carry no project key.
			writeReference("from", project, association.getFrom());
			writeReference("to", project, association.getTo());
			if (StringUtils.isNotBlank(association.getUrl())) {
				target.writeStringField("url", association.getUrl());
			}
			
			target.writeEndObject();
			
			//the written association is dropped from the cache
			cache.remove(EntityCache.ARTIFACT_TYPE, association.getId());
		}
	}


	public AssociationDto<?, ?> readAssociation(ProjectDto project) throws IOException {
		AssociationDto<?, ?> association = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT
				&& StringUtils.equals(source.getCurrentName(), "association")) {
			// The leading "association" value becomes the id; a non-integer gives 0.
			association = new AssociationDto<>(Integer.valueOf(source.nextIntValue(0)));
			// The project goes on the association's attributes DTO, which readProjectConfiguration
			// also adds to the shared artifact list.
			association.getAttributes().setProject(project);
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				if ("type".equals(fieldname)) {
					NamedDto type = nextNamedDto();
					if (type != null) {
						association.setType(new AssociationTypeDto(type.getId(), type.getName()));
					}
				} else if ("flags".equals(fieldname)) {
					// suspected flags are not taken over on import
					int flags = AssociationDto.Flag.Suspected.clear(source.nextIntValue(0));
					flags = AssociationDto.Flag.BiDirectOutgoingSuspected.clear(flags);
					flags = AssociationDto.Flag.BiDirectIncomingSuspected.clear(flags);
					association.setFlags(flags);
				} else if ("description".equals(fieldname)) {
					association.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("descFormat".equals(fieldname)) {
					association.setDescriptionFormat(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("from".equals(fieldname)) {
					// The cast requires nextReference to return a VersionReferenceDto. A missing
					// or non-object value gives null, and a null end is stored as null.
					association.setFrom((VersionReferenceDto) nextReference(project, null));
				} else if ("to".equals(fieldname)) {
					association.setTo((VersionReferenceDto) nextReference(project, null));
				} else if ("url".equals(fieldname)) {
					association.setUrl(StringUtils.trimToNull(source.nextTextValue()));
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return association;
	}

	/**
	 * Writes one status's defaults for a field. A missing status is written as an explicit null,
	 * so readFieldDefaults leaves statusId null and the defaults end up under the null status key.
	 */
	public void writeFieldDefaults(Integer status, TrackerLayoutLabelDto field) throws IOException {
		if (field != null) {
			target.writeStartObject();
			if (status != null) {
				target.writeNumberField("status", status);
			} else {
				target.writeNullField("status");
			}
			if (field.getRequired() != null) {
				target.writeBooleanField("required", field.getRequired());
			}
			if (StringUtils.isNotEmpty(field.getDefaultValue())) {
				target.writeStringField("defaultValue", field.getDefaultValue());
			}
			if (StringUtils.isNotEmpty(field.getFilter())) {
				target.writeStringField("filter", field.getFilter());
			}
			if (field.getFlags() != null) {
				target.writeNumberField("flags", field.getFlags());
			}
			target.writeEndObject();
		}
	}

	public TrackerLayoutLabelDto readFieldDefaults(TrackerLayoutLabelDto field) throws IOException {
		TrackerLayoutLabelDto defaults = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			defaults = new TrackerLayoutLabelDto();
			// The defaults record copies the field's tracker and id, so it can be stored under
			// that field id in the per-status map.
			defaults.setTracker(field.getTracker());
			defaults.setId(field.getId());
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				if ("status".equals(fieldname)) {
					// Only an integer status is taken; a null status leaves statusId null.
					if (source.nextToken() == JsonToken.VALUE_NUMBER_INT) {
						defaults.setStatusId(source.getIntValue());
					}
				} else if ("required".equals(fieldname)) {
					defaults.setRequired(source.nextBooleanValue());
				} else if ("defaultValue".equals(fieldname)) {
					defaults.setDefaultValue(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("filter".equals(fieldname)) {
					defaults.setFilter(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("flags".equals(fieldname)) {
					defaults.setFlags(source.nextIntValue(0));
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return defaults;
	}



	public void writeFieldPermissions(Integer status, Collection<? extends AccessPermissionDto> permissions) throws IOException {
		if (permissions != null && permissions.size() > 0) {
			target.writeStartObject();
			// Objects are written only when there is at least one permission, with a missing
			// status written as null as for defaults.
			if (status != null) {
				target.writeNumberField("status", status);
			} else {
				target.writeNullField("status");
			}
			writeAccessPermissions("permissions", permissions);
			target.writeEndObject();
		}
	}

	public void readFieldPermissions(TrackerLayoutLabelDto field,  Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific) throws IOException {
		// Collects status and permissions, then merges them into statusSpecific. For example,
		// defaults for status 3 followed by permissions for status 3 end up in one record holding
		// both.
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			Integer status = null;
			List<AccessPermissionDto> permissions = null;
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				if ("status".equals(fieldname)) {
					if (source.nextToken() == JsonToken.VALUE_NUMBER_INT) {
						status = source.getIntValue();
					}
				} else if ("permissions".equals(fieldname)) {
					permissions = nextAccessPermissions();
				} else {
					skipNext(fieldname);
				}
			}
			// An entry without permissions changes nothing, and an empty "permissions" array
			// counts as none.
			if (permissions != null && permissions.size() > 0) {
				TrackerLayoutLabelDto field_ = null;
				// An existing status map can already hold a record for this field from the
				// "defaults" array; that record is reused so its defaults are kept.
				Map<Integer, TrackerLayoutLabelDto> status_ = statusSpecific.get(status);
				if (status_ == null) {
					statusSpecific.put(status, status_ = new HashMap<Integer, TrackerLayoutLabelDto>());
				} else {
					field_ = status_.get(field.getId());
				}
				if (field_ == null) {
					field_ = new TrackerLayoutLabelDto();
					field_.setTracker(field.getTracker());
					field_.setId(field.getId());
					field_.setStatusId(status);
					status_.put(field.getId(), field_);
				}
				// The permissions replace any list the reused record had.
				field_.setAccessPermissions(permissions);
			}
		} else {
			source.skipChildren();
		}
	}



	public void writeAccessPermissions(String field, Collection<? extends AccessPermissionDto> permissions) throws IOException {
		// Null or empty collections write no key, so the reader sees the permissions as absent.
		if (permissions != null && permissions.size() > 0) {
			target.writeArrayFieldStart(field);
			for (AccessPermissionDto permission: permissions) {
				writeAccessPermission(permission);
			}
			target.writeEndArray();
		}
	}

	public List<AccessPermissionDto> readAccessPermissions() throws IOException {
		List<AccessPermissionDto> permissions = Collections.emptyList();
		// Returns an immutable empty list for non-arrays, otherwise a new list without the entries
		// that were skipped.
		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			permissions = new ArrayList<AccessPermissionDto>();
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_ARRAY;) {
				AccessPermissionDto permission = readAccessPermission();
				if (permission != null) {
					permissions.add(permission);
				}
			}
		} else {
			source.skipChildren();
		}
		return permissions;
	}

	public List<AccessPermissionDto> nextAccessPermissions() throws IOException {
		List<AccessPermissionDto> permissions = Collections.emptyList();
		if (source.nextToken() == JsonToken.START_ARRAY) {
			permissions = readAccessPermissions();
		} else {
			source.skipChildren();
		}
		return permissions;
	}

	public void writeAccessPermission(AccessPermissionDto permission) throws IOException {
		if (permission != null) {
			// A permission whose role resolves is written with the role reference. Otherwise one
			// with a field id is written with that id, and a permission with neither is dropped.
			RoleDto role = RoleDaoImpl.getInstance().findById(permission.getRoleId());
			if (role != null) {
				target.writeStartObject();
				writeNamedDtoField("role", role);
				target.writeNumberField("access", permission.getAccess());
				target.writeEndObject();
			} else if (permission.getFieldId() != null) {
				target.writeStartObject();
				target.writeNumberField("field", permission.getFieldId());
				target.writeNumberField("access", permission.getAccess());
				target.writeEndObject();
			}
		}
	}

	public AccessPermissionDto readAccessPermission() throws IOException {
		AccessPermissionDto permission = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			permission = new AccessPermissionDto();
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				// The role reference is resolved through nextRole and only its id is kept; an
				// unresolved role leaves roleId unset.
				if ("role".equals(fieldname)) {
					RoleDto role = nextRole();
					if (role != null) {
						permission.setRoleId(role.getId());
					}
				} else if ("field".equals(fieldname)) {
					permission.setFieldId(source.nextIntValue(0));
				} else if ("access".equals(fieldname)) {
					permission.setAccess(source.nextIntValue(0));
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return permission;
	}

	public AccessPermissionDto nextAccessPermission() throws IOException {
		AccessPermissionDto permission = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			permission = readAccessPermission();
		} else {
			source.skipChildren();
		}
		return permission;
	}



	public void writeStateTransitions(TrackerDto tracker, List<WorkflowTransitionDto> transitions) throws IOException {
		if (transitions != null && transitions.size() > 0) {
			target.writeArrayFieldStart("transitions");
			for (WorkflowTransitionDto transition: transitions) {
				writeStateTransition(tracker, transition);
			}
			target.writeEndArray();
		}
	}

	public List<WorkflowTransitionDto> readStateTransitions(TrackerDto tracker, TrackerLayoutDto layout) throws IOException {
		List<WorkflowTransitionDto> transitions = null;
		// Returns null, not an empty list, when the value is not an array, unlike most list
		// readers here.
		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			transitions = new ArrayList<WorkflowTransitionDto>();
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_ARRAY;) {
				WorkflowTransitionDto transition = readStateTransition(tracker, layout);
				if (transition != null) {
					transitions.add(transition);
				}
			}
		} else {
			source.skipChildren();
		}
		return transitions;
	}

	public List<WorkflowTransitionDto> nextStateTransitions(TrackerDto tracker, TrackerLayoutDto layout) throws IOException {
		List<WorkflowTransitionDto> transitions = null;
		if (source.nextToken() == JsonToken.START_ARRAY) {
			transitions = readStateTransitions(tracker, layout);
		} else {
			source.skipChildren();
		}
		return transitions;
	}

	public void writeStateTransition(TrackerDto tracker, WorkflowTransitionDto transition) throws IOException {
		if (transition != null) {
			target.writeStartObject();
			// A transition without an id is written with 0, so the leading "transition" key that
			// the reader requires is always present.
			target.writeNumberField("transition", transition.getId() != null ? transition.getId() : 0);
			// The event is left out for plain state transitions; on import the key is then absent
			// and the DTO keeps its own default event.
			if (transition.getEvent() != WorkflowTransitionDto.Event.StateTransition) {
				target.writeStringField("event", transition.getEvent().name());
			}
			writeNamedDtoField("from", transition.getFromStatus());
			writeNamedDtoField("to", transition.getToStatus());
			if (StringUtils.isNotEmpty(transition.getName())) {
				target.writeStringField("name", transition.getName());
			}
			if (StringUtils.isNotEmpty(transition.getDescription())) {
				target.writeStringField("description", transition.getDescription());
			}
			if (StringUtils.isNotEmpty(transition.getPredicateId())) {
				target.writeStringField("predicate", transition.getPredicateId());
			}
			if (transition.getHidden() != null) {
				target.writeBooleanField("hidden", transition.getHidden());
			}
			// The guard view is written relative to this tracker, so a view of the same tracker
			// carries only id and name.
			writeTrackerViewReference("guard", tracker, transition.getGuard());
			writeWorkflowActions(tracker, transition, transition.getActions());
			writeAdditionalAttributes(transition.getAttributes());
			writeAccessPermissions("permissions", transition.getAccessPermissions());
			target.writeEndObject();
		}
	}

	public WorkflowTransitionDto readStateTransition(TrackerDto tracker, TrackerLayoutDto layout) throws IOException {
		WorkflowTransitionDto transition = null;
		// Objects that are empty or not led by "transition" are skipped whole and null is
		// returned.
		if (source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT
				&& StringUtils.equals(source.getCurrentName(), "transition")) {
			transition = new WorkflowTransitionDto();
			transition.setTracker(tracker);
			transition.setId(source.nextIntValue(0));
			List<WorkflowActionDto> actions = null;
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				if ("event".equals(fieldname)) {
					try {
						// An unknown event name is logged and the default event kept. A null name
						// also throws inside Enum.valueOf and is caught the same way.
						transition.setEvent(WorkflowTransitionDto.Event.valueOf(source.nextTextValue()));
					} catch (Throwable ex) {
						logger.warn("Invalid transition event", ex);
					}
				} else if ("from".equals(fieldname)) {
					transition.setFromStatus(nextNamedDto());
				} else if ("to".equals(fieldname)) {
					transition.setToStatus(nextNamedDto());
				} else if ("name".equals(fieldname)) {
					transition.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("description".equals(fieldname)) {
					transition.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("predicate".equals(fieldname)) {
					transition.setPredicateId(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("hidden".equals(fieldname)) {
					transition.setHidden(source.nextBooleanValue());
				} else if ("guard".equals(fieldname)) {
					transition.setGuard(nextTrackerViewReference(tracker));
				} else if ("action".equals(fieldname)) {
					// A single "action" text holds an action name in the older format.
					// migrateWorkflowAction turns it into a configured action, and one without an
					// ordinal gets its list position.
					WorkflowActionDto action = migrateWorkflowAction(tracker, layout,
							StringUtils.trimToNull(source.nextTextValue()));
					if (action != null && action.getName() != null) {
						if (actions == null) {
							actions = new ArrayList<WorkflowActionDto>();
						}
						if (action.getOrdinal() == null) {
							action.setOrdinal(actions.size());
						}
						actions.add(action);
					}
				}
				else if ("actions".equals(fieldname)) {
					// An "actions" array replaces the list variable, so actions gathered from
					// earlier keys in the same object do not carry over; the order of keys
					// matters.
					actions = nextWorkflowActions(tracker, transition);
				} else if ("attributes".equals(fieldname)) {
					readAdditionalAttributes(transition);
				} else if ("permissions".equals(fieldname)) {
					transition.setAccessPermissions(nextAccessPermissions());
				} else if ("fieldUpdates".equals(fieldname)) {
					// Transition-level field updates are read with readFlags false, so each one is
					// forced to the Set operation.
					List<TrackerLayoutLabelDto> fieldUpdates = nextFieldUpdates(tracker, false);
					if (fieldUpdates != null && fieldUpdates.size() > 0) {
						// These updates become a single "selfUpdates" action. When actions already
						// exist its ordinal becomes their count; as the first action it keeps the
						// value set by its constructor.
						WorkflowActionDto action = new WorkflowActionDto("selfUpdates", 0, null, null, fieldUpdates);
						if (actions == null) {
							actions = new ArrayList<WorkflowActionDto>();
						} else {
							action.setOrdinal(actions.size());
						}
						actions.add(action);
					}
				}
				else if ("refFieldUpdates".equals(fieldname)) {
					// Each referring-item update becomes one "referringItemUpdater" action.
					Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> refFieldUpdates = nextRefFieldUpdates(tracker);
					if (refFieldUpdates != null && refFieldUpdates.size() > 0) {
						// The index counts from 0 over these entries, while the ordinal is the
						// list position; for example, with one earlier action two entries get
						// ordinals 1 and 2.
						int index = 0;
						if (actions == null) {
							actions = new ArrayList<WorkflowActionDto>(refFieldUpdates.size() + 2);
						}
						for (Map.Entry<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> refFieldUpdate: refFieldUpdates.entrySet()) {
							WorkflowActionDto action = new WorkflowActionDto("referringItemUpdater", index++, refFieldUpdate.getKey(), null, refFieldUpdate.getValue());
							action.setOrdinal(actions.size());
							actions.add(action);
						}
					}
				} else {
					skipNext(fieldname);
				}
			}
			// Actions stay null when no action-related key produced any.
			transition.setActions(actions);
		} else {
			source.skipChildren();
		}
		return transition;
	}

	public WorkflowTransitionDto nextStateTransition(TrackerDto tracker, TrackerLayoutDto layout) throws IOException {
		WorkflowTransitionDto transition = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			transition = readStateTransition(tracker, layout);
		} else {
			source.skipChildren();
		}
		return transition;
	}


	public void writeWorkflowActions(TrackerDto tracker, WorkflowTransitionDto transition, List<WorkflowActionDto> actions) throws IOException {
		if (actions != null && actions.size() > 0) {
			target.writeArrayFieldStart("actions");
			for (WorkflowActionDto action: actions) {
				writeWorkflowAction(tracker, transition, action);
			}
			target.writeEndArray();
		}
	}

	public List<WorkflowActionDto> nextWorkflowActions(TrackerDto tracker, WorkflowTransitionDto transition) throws IOException {
		List<WorkflowActionDto> actions = null;
		if (source.nextToken() == JsonToken.START_ARRAY) {
			actions = new ArrayList<WorkflowActionDto>();
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_ARRAY;) {
				WorkflowActionDto action = readWorkflowAction(tracker, transition);
				// Actions without a name are dropped, and each kept action gets its list position
				// as ordinal, so stored ordinals are replaced by 0, 1, 2 and so on.
				if (action != null && action.getName() != null) {
					action.setOrdinal(actions.size());
					actions.add(action);
				}
			}
		} else {
			source.skipChildren();
		}
		return actions;
	}

	public void writeWorkflowAction(TrackerDto tracker, WorkflowTransitionDto transition, WorkflowActionDto action) throws IOException {
		if (action != null && action.getName() != null) {
			target.writeStartObject();
			target.writeStringField("action", action.getName());
			// "index" carries the generic reference id, or 0 when it is absent.
			target.writeNumberField("index", action.getGenericReferenceId() != null ? action.getGenericReferenceId() : 0);
			// The condition view and the foreign item filter are written relative to the tracker,
			// so same-tracker and same-project details are left out.
			writeTrackerViewReference("condition", tracker, action.getCondition());
			writeForeignItemFilterField("reference", tracker, action.getForeignItemFilter());
			// Parameters and field updates use the same object format; readWorkflowAction reads
			// both with their flags.
			writeFieldUpdates("parameters", action.getParameters());
			writeFieldUpdates("fieldUpdates", action.getFieldUpdates());
			writeNamedDtoField("executeAs", action.getExecuteAs());
			writeAdditionalAttributes(action.getAttributes());
			target.writeEndObject();
		}
	}

	public WorkflowActionDto readWorkflowAction(TrackerDto tracker, WorkflowTransitionDto transition) throws IOException {
		WorkflowActionDto action = null;
		// Any object yields an action, even without a name; nextWorkflowActions then drops the
		// nameless ones.
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			action = new WorkflowActionDto();
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				if ("action".equals(fieldname)) {
					action.setName(source.nextTextValue());
				} else if ("index".equals(fieldname)) {
					action.setGenericReferenceId(source.nextIntValue(0));
				} else if ("condition".equals(fieldname)) {
					action.setCondition(nextTrackerViewReference(tracker));
				} else if ("reference".equals(fieldname)) {
					action.setForeignItemFilter(nextForeignItemFilter(tracker));
				} else if ("parameters".equals(fieldname)) {
					// Unlike transition-level field updates, these keep their exported flags
					// because readFlags is true.
					action.setParameters(nextFieldUpdates(tracker, true));
				} else if ("fieldUpdates".equals(fieldname)) {
					action.setFieldUpdates(nextFieldUpdates(tracker, true));
				} else if ("executeAs".equals(fieldname)) {
					action.setExecuteAs(nextUser());
				} else if ("attributes".equals(fieldname)) {
					readAdditionalAttributes(action);
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return action;
	}

	public WorkflowActionDto migrateWorkflowAction(TrackerDto tracker, TrackerLayoutDto layout, String name) {
		WorkflowActionDto action = null;

		// A blank name gives null. Three known names get a prebuilt configuration, and any other
		// name yields a plain action of that name.
		if (StringUtils.isNotBlank(name)) {
			action = new WorkflowActionDto(name, 0, null);
			// This name becomes a referringItemCreator with ordinal 3. It targets the tracker
			// named Approvals in the same project, passes a distribution parameter and sets four
			// fields on the created item, each with the Set operation and marked required.
			if ("approvalProcessSpawner".equals(name)) {
				TrackerLayoutLabelDto distribution = new TrackerLayoutLabelDto();
				TrackerLayoutLabelDto priority = new TrackerLayoutLabelDto(2);
				TrackerLayoutLabelDto assignees = new TrackerLayoutLabelDto(5);
				TrackerLayoutLabelDto summary = new TrackerLayoutLabelDto(3);
				TrackerLayoutLabelDto description = new TrackerLayoutLabelDto(80);

				distribution.setName("distribution");
				distribution.setDefaultValue(String.valueOf(32));

				priority.setRows(2);
				priority.setFlags(FieldUpdateOp.Set.ordinal());
				priority.setRequired(Boolean.TRUE);

				assignees.setRows(32);
				assignees.setFlags(FieldUpdateOp.Set.ordinal());
				assignees.setRequired(Boolean.TRUE);

				// The summary and description of the created item are computed by formulas that
				// combine the first supervisor's first name with the item's name or link.
				summary.setFormula("concat(supervisors[0].firstName, \", please approve: \", name)");
				summary.setFlags(FieldUpdateOp.Set.ordinal());
				summary.setRequired(Boolean.TRUE);

				description.setFormula("concat(supervisors[0].firstName, \", Please have a look at: \", interwikiLink, \" and either Approve or Reject it.\")");
				description.setFlags(FieldUpdateOp.Set.ordinal());
				description.setRequired(Boolean.TRUE);

				action.setName("referringItemCreator");
				action.setOrdinal(3);

				// The Approvals tracker is looked up by name only. Whatever the lookup returns
				// becomes the spec's tracker, and the spec reports that tracker's id as its own
				// id.
				action.setForeignItemFilter(new ForeignTrackerItemFilterSpec(getTrackerReference(tracker.getProject(), null, "Approvals"),
						null, new TrackerLayoutLabelDto(17), false));

				action.setParameters(Arrays.asList(distribution));
				action.setFieldUpdates(Arrays.asList(priority, assignees, summary, description));
			} else if ("itemSignatureValidator".equals(name)) {
				List<TrackerLayoutLabelDto> parameters = new ArrayList<>(2);
				TrackerLayoutLabelDto signer = layout.getFieldByName("Signer");

				if (signer != null) {
					TrackerLayoutLabelDto signerParam = new TrackerLayoutLabelDto();
					signerParam.setName("signer");
					signerParam.setDefaultValue(signer.getId().toString());
					parameters.add(signerParam);
				}

				TrackerLayoutLabelDto signature = layout.getFieldByName("Signature");

				if (signature != null) {
					TrackerLayoutLabelDto signatureParam = new TrackerLayoutLabelDto();
					signatureParam.setName("signature");
					signatureParam.setDefaultValue(signature.getId().toString());
					parameters.add(signatureParam);
				}

				action.setOrdinal(0);
				action.setParameters(parameters);
			} else if ("staffFromTargetProject".equals(name)) {
				action.setOrdinal(4);

				TrackerLayoutLabelDto project = layout.getFieldByName("Project");

				if (project != null) {
					TrackerLayoutLabelDto projectParam = new TrackerLayoutLabelDto();
					projectParam.setName("projectField");
					projectParam.setRows(project.getId());

					action.setParameters(Collections.singletonList(projectParam));
				}
			}
		}
		return action;
	}

	public void writeFieldUpdates(String fieldName, List<TrackerLayoutLabelDto> fieldUpdates) throws IOException {
		if (fieldUpdates != null && fieldUpdates.size() > 0) {
			target.writeArrayFieldStart(fieldName);

			for (TrackerLayoutLabelDto fieldUpdate : fieldUpdates) {
				writeFieldUpdate(fieldUpdate);
			}

			target.writeEndArray();
		}
	}

	/**
	 * Updates with neither id nor name are dropped; null is returned when the value is not an
	 * array.
	 */
	public List<TrackerLayoutLabelDto> readFieldUpdates(TrackerDto tracker, boolean readFlags) throws IOException {
		List<TrackerLayoutLabelDto> fieldUpdates = null;

		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			fieldUpdates = new ArrayList<>();

			while ((source.nextToken() != JsonToken.END_ARRAY)) {
				TrackerLayoutLabelDto fieldUpdate = readFieldUpdate(tracker, readFlags);
				if (fieldUpdate != null && (fieldUpdate.getId() != null || fieldUpdate.getName() != null)) {
					fieldUpdates.add(fieldUpdate);
				}
			}
		} else {
			source.skipChildren();
		}
		return fieldUpdates;
	}

	public List<TrackerLayoutLabelDto> nextFieldUpdates(TrackerDto tracker, boolean readFlags) throws IOException {
		List<TrackerLayoutLabelDto> fieldUpdates = null;

		if (source.nextToken() == JsonToken.START_ARRAY) {
			fieldUpdates = readFieldUpdates(tracker, readFlags);
		} else {
			source.skipChildren();
		}
		return fieldUpdates;
	}

	public void writeFieldUpdate(TrackerLayoutLabelDto fieldUpdate) throws IOException {
		// Updates need an id or a non-blank name; both are written when present.
		if (fieldUpdate != null && (fieldUpdate.getId() != null || StringUtils.isNotBlank(fieldUpdate.getName()))) {
			target.writeStartObject();

			if (fieldUpdate.getId() != null) {
				target.writeNumberField("field", fieldUpdate.getId());
			}

			if (StringUtils.isNotBlank(fieldUpdate.getName())) {
				target.writeStringField("name", fieldUpdate.getName());
			}

			// For the staff field the cols property holds a role id. It is exported as a role
			// reference and mapped back by readFieldUpdate, and a role that no longer exists is
			// left out.
			if (TrackerItemFieldHandler.STAFF_LABEL_ID.equals(fieldUpdate.getId())) {
				RoleDto role = RoleDaoImpl.getInstance().findById(fieldUpdate.getCols());

				if (role != null) {
					writeNamedDtoField("role", role);
				}
			}

			if (fieldUpdate.getOffset() != null) {
				target.writeNumberField("offset", fieldUpdate.getOffset());
			}

			// Only one source of the new value is written, in this priority: a literal "value",
			// then "copyFrom" from rows, then "computeAs" from the formula.
			if (StringUtils.isNotEmpty(fieldUpdate.getDefaultValue())) {
				target.writeStringField("value", fieldUpdate.getDefaultValue());
			} else if (fieldUpdate.getRows() != null) {
				target.writeNumberField("copyFrom", fieldUpdate.getRows());
			} else if (StringUtils.isNotEmpty(fieldUpdate.getFormula())) {
				target.writeStringField("computeAs", fieldUpdate.getFormula());
			}

			// The filter property carries the separator; required is written only when true.
			if (StringUtils.isNotEmpty(fieldUpdate.getFilter())) {
				target.writeStringField("separator", fieldUpdate.getFilter());
			}

			if (fieldUpdate.getFlags() != null) {
				target.writeNumberField("flags", fieldUpdate.getFlags());
			}

			if (Boolean.TRUE.equals(fieldUpdate.getRequired())) {
				target.writeBooleanField("required", true);
			}

			target.writeEndObject();
		}
	}

	public TrackerLayoutLabelDto readFieldUpdate(TrackerDto tracker, boolean readFlags) throws IOException {
		TrackerLayoutLabelDto fieldUpdate = null;

		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			fieldUpdate = new TrackerLayoutLabelDto();
			fieldUpdate.setTracker(tracker);

			// With readFlags false every update starts with the Set operation, and any "flags" key
			// in the data is skipped.
			if (!readFlags) {
				fieldUpdate.setFlags(FieldUpdateOp.Set.ordinal());
			}

			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();

				if ("field".equals(fieldname)) {
					fieldUpdate.setId(source.nextIntValue(0));
				} else if ("name".equals(fieldname)) {
					fieldUpdate.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("role".equals(fieldname)) {
					RoleDto role = nextRole();

					// The role is kept only for the staff field, so "field" must come before
					// "role" in the object; otherwise the id is still unset and the role is
					// ignored.
					if (TrackerItemFieldHandler.STAFF_LABEL_ID.equals(fieldUpdate.getId())) {
						fieldUpdate.setCols(role != null ? role.getId() : null);
					}
				} else if ("offset".equals(fieldname)) {
					fieldUpdate.setOffset(source.nextIntValue(0));
				} else if ("value".equals(fieldname)) {
					fieldUpdate.setDefaultValue(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("copyFrom".equals(fieldname)) {
					fieldUpdate.setRows(source.nextIntValue(0));
				} else if ("computeAs".equals(fieldname)) {
					fieldUpdate.setFormula(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("separator".equals(fieldname)) {
					// The separator is not trimmed, unlike the other text values, so a separator
					// made of whitespace survives.
					fieldUpdate.setFilter(source.nextTextValue());
				} else if ("required".equals(fieldname)) {
					fieldUpdate.setRequired(source.nextBooleanValue());
				} else if ("flags".equals(fieldname)) {
					if (readFlags) {
						fieldUpdate.setFlags(source.nextIntValue(0));
					} else {
						skipNext(fieldname);
					}
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return fieldUpdate;
	}

	public TrackerLayoutLabelDto nextFieldUpdate(TrackerDto tracker, boolean readFlags) throws IOException {
		TrackerLayoutLabelDto fieldUpdate = null;

		if (source.nextToken() == JsonToken.START_OBJECT) {
			fieldUpdate = readFieldUpdate(tracker, readFlags);
		} else {
			source.skipChildren();
		}
		return fieldUpdate;
	}

	/**
	 * Filter that keeps the tracker it was built with and reports that tracker's id as its own id.
	 * writeForeignItemFilterField relies on this to find the tracker in the cache by that id.
	 */
	static class ForeignTrackerItemFilterSpec extends ForeignTrackerItemFilterDto {

		private TrackerDto tracker;

		public ForeignTrackerItemFilterSpec(TrackerDto tracker, Integer statusId, TrackerLayoutLabelDto field, boolean outgoing) {
			super(tracker, statusId, field, outgoing);
			this.tracker = tracker;
		}

		/** The id of the referenced tracker, if there is one. */
		@Override
		public Integer getId() {
			// Falls back to the superclass id only when no tracker was given.
			return tracker != null ? tracker.getId() : super.getId();
		}
	}

	/**
	 * Writes the field only when the referenced tracker is found in the entity cache by the
	 * filter's id. This needs an export instance, since only the export constructor sets the
	 * cache.
	 */
	public void writeForeignItemFilterField(String field, TrackerDto tracker, ForeignTrackerItemFilterDto reference) throws IOException {
		if (reference != null && reference.getId() != null) {
			TrackerDto refTracker = cache.getTracker(reference.getId());

			if (refTracker != null) {
				target.writeFieldName(field);
				writeForeignItemFilter(tracker, reference, refTracker);
			}
		}
	}

	public void writeForeignItemFilter(TrackerDto tracker, ForeignTrackerItemFilterDto reference, TrackerDto refTracker) throws IOException {
		if (reference != null && refTracker != null) {
			target.writeStartObject();
			// The tracker's project is written only when it differs from the current tracker's
			// project.
			writeNamedDtoField("tracker", refTracker, IdentifiableDto.equals(refTracker.getProject(), tracker.getProject()) ? null : refTracker.getProject());

			if (reference.getFieldId() != null) {
				target.writeNumberField("field", reference.getFieldId());
			}

			if (reference.getStatusId() != null) {
				target.writeNumberField("status", reference.getStatusId());
			} else {
				// A missing status is written as an explicit null, which readForeignItemFilter
				// accepts without setting a status.
				target.writeNullField("status");
			}

			target.writeBooleanField("outgoing", reference.isOutgoing());
			target.writeEndObject();
		}
	}

	/**
	 * Builds a filter only when the "tracker" key resolves; otherwise null is returned. The field
	 * is kept as an id-only label.
	 */
	public ForeignTrackerItemFilterSpec readForeignItemFilter(TrackerDto tracker) throws IOException {
		ForeignTrackerItemFilterSpec result = null;

		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			TrackerDto refTracker = null;
			Integer statusId = null;

			boolean outgoing = false;
			TrackerLayoutLabelDto field = null;

			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();

				if ("tracker".equals(fieldname)) {
					refTracker = nextTrackerReference(tracker.getProject());
				} else if ("field".equals(fieldname)) {
					field = new TrackerLayoutLabelDto(source.nextIntValue(0));
				} else if ("status".equals(fieldname)) {
					if (source.nextToken() == JsonToken.VALUE_NUMBER_INT) {
						statusId = source.getIntValue();
					}
				} else if ("outgoing".equals(fieldname)) {
					outgoing = Boolean.TRUE.equals(source.nextBooleanValue());
				} else {
					skipNext(fieldname);
				}
			}
			// Without a resolved tracker the status, field and direction read from the object are
			// dropped.
			if (refTracker != null) {
				result = new ForeignTrackerItemFilterSpec(refTracker, statusId, field, outgoing);
			}
		} else {
			source.skipChildren();
		}
		return result;
	}

	public ForeignTrackerItemFilterSpec nextForeignItemFilter(TrackerDto tracker) throws IOException {
		ForeignTrackerItemFilterSpec result = null;

		if (source.nextToken() == JsonToken.START_OBJECT) {
			result = readForeignItemFilter(tracker);
		} else {
			source.skipChildren();
		}
		return result;
	}

	/**
	 * Fills a new map, one entry per array element, through the object overload below; non-arrays
	 * give an immutable empty map.
	 */
	public Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> readRefFieldUpdates(TrackerDto tracker) throws IOException {
		Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> refFieldUpdates = Collections.emptyMap();

		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			refFieldUpdates = new HashMap<>();

			while ((source.nextToken() != JsonToken.END_ARRAY)) {
				readRefFieldUpdates(tracker, refFieldUpdates);
			}
		} else {
			source.skipChildren();
		}
		return refFieldUpdates;
	}

	public Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> nextRefFieldUpdates(TrackerDto tracker) throws IOException {
		Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> refFieldUpdates = Collections.emptyMap();

		if (source.nextToken() == JsonToken.START_ARRAY) {
			refFieldUpdates = readRefFieldUpdates(tracker);
		} else {
			source.skipChildren();
		}
		return refFieldUpdates;
	}

	/**
	 * Reads one entry made of a tracker, field, status, direction and field updates. It is added
	 * only when the tracker resolves and at least one update remains.
	 */
	public void readRefFieldUpdates(TrackerDto tracker, Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> refFieldUpdates) throws IOException {
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			TrackerDto where = null;
			Integer statusId = null;

			boolean outgoing = false;
			TrackerLayoutLabelDto field = null;
			List<TrackerLayoutLabelDto> fieldUpdates = null;

			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();

				if ("tracker".equals(fieldname)) {
					where = nextTrackerReference(tracker.getProject());
				} else if ("field".equals(fieldname)) {
					field = new TrackerLayoutLabelDto(source.nextIntValue(0));
				} else if ("status".equals(fieldname)) {
					if (source.nextToken() == JsonToken.VALUE_NUMBER_INT) {
						statusId = source.getIntValue();
					}
				} else if ("outgoing".equals(fieldname)) {
					outgoing = Boolean.TRUE.equals(source.nextBooleanValue());
				} else if ("fieldUpdates".equals(fieldname)) {
					// Updates are bound to the referenced tracker, so "tracker" must come before
					// "fieldUpdates"; readFlags false forces each update to Set.
					fieldUpdates = nextFieldUpdates(where, false);
				} else {
					skipNext(fieldname);
				}
			}
			// The map key is a new filter spec; entries with equal keys would replace each other
			// according to the DTO's equality.
			if (where != null && fieldUpdates != null && fieldUpdates.size() > 0) {
				refFieldUpdates.put(new ForeignTrackerItemFilterSpec(where, statusId, field, outgoing), fieldUpdates);
			}
		} else {
			source.skipChildren();
		}
	}

	/**
	 * Escalations are keyed by view name. Each name is looked up as a view of this tracker, and
	 * rules whose view cannot be found are not written.
	 */
	public void writeEscalations(TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> escalations) throws IOException {
		if (escalations != null && escalations.size() > 0) {
			target.writeArrayFieldStart("escalations");

			for (Map.Entry<String, List<TrackerItemEscalationRuleDto>> escalation : escalations.entrySet()) {
				TrackerViewDto items = TrackerViewDaoImpl.getInstance().findByName(null, tracker.getId(),
						escalation.getKey(), TrackerViewDto.TRACKER_VIEW_TYPE);

				writeEscalationRules(tracker, items, escalation.getValue());
			}

			target.writeEndArray();
		}
	}

	public Map<String, List<TrackerItemEscalationRuleDto>> readEscalations(TrackerDto tracker) throws IOException {
		Map<String, List<TrackerItemEscalationRuleDto>> escalations = Collections.emptyMap();

		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			escalations = new HashMap<>();

			while ((source.nextToken() != JsonToken.END_ARRAY)) {
				readEscalationRules(tracker, escalations);
			}
		} else {
			source.skipChildren();
		}
		return escalations;
	}

	public Map<String, List<TrackerItemEscalationRuleDto>> nextEscalations(TrackerDto tracker) throws IOException {
		Map<String, List<TrackerItemEscalationRuleDto>> escalations = Collections.emptyMap();

		if (source.nextToken() == JsonToken.START_ARRAY) {
			escalations = readEscalations(tracker);
		} else {
			source.skipChildren();
		}
		return escalations;
	}

	/**
	 * Writes one view with its rules. A missing view or an empty rule list writes nothing.
	 */
	public void writeEscalationRules(TrackerDto tracker, TrackerViewDto items, List<TrackerItemEscalationRuleDto> rules) throws IOException {
		if (items != null && rules != null && rules.size() > 0) {
			target.writeStartObject();
			writeTrackerViewReference("items", tracker, items);
			target.writeArrayFieldStart("rules");

			for (TrackerItemEscalationRuleDto rule : rules) {
				writeEscalationRule(rule);
			}

			target.writeEndArray();
			target.writeEndObject();
		}
	}

	/**
	 * Rules are built with the view read so far, so "items" must come before "rules". An entry is
	 * kept only with a named view and at least one rule, keyed by the view name; a later entry
	 * with the same name replaces it.
	 */
	public void readEscalationRules(TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> escalations) throws IOException {
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			TrackerViewDto items = null;
			List<TrackerItemEscalationRuleDto> rules = null;

			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();

				if ("items".equals(fieldname)) {
					items = nextTrackerViewReference(tracker);
				} else if ("rules".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						rules = new ArrayList<>();

						while ((source.nextToken() != JsonToken.END_ARRAY)) {
							TrackerItemEscalationRuleDto rule = readEscalationRule(tracker, items);

							if (rule != null) {
								rules.add(rule);
							}
						}
					} else {
						source.skipChildren();
					}
				} else {
					skipNext(fieldname);
				}
			}

			if (items != null && items.getName() != null && rules != null && rules.size() > 0) {
				escalations.put(items.getName(), rules);
			}
		} else {
			source.skipChildren();
		}
	}

	public void writeEscalationRule(TrackerItemEscalationRuleDto rule) throws IOException {
		if (rule != null) {
			target.writeStartObject();
			// The level is always written; the other rule settings only when present.
			target.writeNumberField("level", rule.getLevel());

			if (StringUtils.isNotBlank(rule.getOffset())) {
				target.writeStringField("offset", rule.getOffset());
			}

			if (rule.getUnit() != null) {
				target.writeNumberField("unit", rule.getUnit());
			}

			if (rule.getAnchor() != null) {
				target.writeStringField("anchor", rule.getAnchor().name());
			}

			if (rule.getFieldId() != null) {
				target.writeNumberField("field", rule.getFieldId());
			}

			if (rule.getStatusId() != null) {
				target.writeNumberField("status", rule.getStatusId());
			}

			List<? extends IdentifiableDto> listeners = rule.getListeners();

			if (listeners != null && listeners.size() > 0) {
				target.writeArrayFieldStart("listeners");

				for (IdentifiableDto listener : listeners) {
					if (listener != null && listener.getId() != null) {
						String field = null;
						String name = null;

						// Users and roles are written with their name and fields with their id
						// only. Any other listener class is left out.
						if (listener instanceof UserDto) {
							field = "user";
							name = ((UserDto)listener).getName();
						} else if (listener instanceof RoleDto) {
							field = "role";
							name = ((RoleDto)listener).getName();
						} else if (listener instanceof TrackerLayoutLabelDto) {
							field = "field";
						}

						if (field != null) {
							target.writeStartObject();
							target.writeNumberField(field, listener.getId());

							if (StringUtils.isNotBlank(name)) {
								target.writeStringField("name", name);
							}

							target.writeEndObject();
						}
					}
				}

				target.writeEndArray();
			}

			target.writeEndObject();
		}
	}

	/**
	 * @return the next Tracker Item Escalation Rule or null
	 */
	public TrackerItemEscalationRuleDto nextEscalationRule(final TrackerDto tracker, final TrackerViewDto items) throws IOException {
		TrackerItemEscalationRuleDto rule = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			rule = readEscalationRule(tracker, items);
		} else {
			source.skipChildren();
		}
		return rule;
	}

	/**
	 * @return the current Tracker Item Escalation Rule or null
	 */
	public TrackerItemEscalationRuleDto readEscalationRule(final TrackerDto tracker, final TrackerViewDto items)
			throws IOException {
		TrackerItemEscalationRuleDto rule = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			// Each rule starts at level 0 with the tracker and view; later keys override the
			// level.
			rule = new TrackerItemEscalationRuleDto(tracker, items, 0);

			String fieldname;
			while (source.nextToken() != JsonToken.END_OBJECT) {
				fieldname = source.getCurrentName();

				if ("level".equals(fieldname)) {
					rule.setLevel(source.nextIntValue(0));
				} else if ("offset".equals(fieldname)) {
					rule.setOffset(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("unit".equals(fieldname)) {
					rule.setUnit(source.nextIntValue(0));
				} else if ("anchor".equals(fieldname)) {
					// The anchor must be one of the Anchor constant names; valueOf throws for any
					// other value and the exception leaves this reader.
					rule.setAnchor(TrackerItemEscalationRuleDto.Anchor.valueOf(source.nextTextValue()));
				} else if ("field".equals(fieldname)) {
					rule.setFieldId(source.nextIntValue(0));
				} else if ("status".equals(fieldname)) {
					rule.setStatusId(source.nextIntValue(0));
				} else if ("listeners".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						final List<IdentifiableDto> listeners = new ArrayList<>();
						while (source.nextToken() != JsonToken.END_ARRAY) {
							if (source.getCurrentToken() == JsonToken.START_OBJECT) {
								IdentifiableDto listener = null;
								ReferenceDto<?> reference = null;
								// A listener's "user" or "role" key creates a typed reference, and
								// "field" creates an id-only field label. "name" applies to the
								// reference, so it must follow "user" or "role".
								while (source.nextToken() != JsonToken.END_OBJECT) {
									fieldname = source.getCurrentName();
									if ("user".equals(fieldname)) {
										reference = new ReferenceDto<>(EntityCache.USER_TYPE, source.nextIntValue(0));
									} else if ("role".equals(fieldname)) {
										reference = new ReferenceDto<>(EntityCache.ROLE_TYPE, source.nextIntValue(0));
									} else if ("field".equals(fieldname)) {
										listener = new TrackerLayoutLabelDto(source.nextIntValue(0));
									} else if ("name".equals(fieldname)) {
										reference.setName(StringUtils.trimToNull(source.nextTextValue()));
									} else {
										skipNext(fieldname);
									}
								}
								// Users and roles are resolved through resolveReference within the
								// tracker's project. Unresolved listeners are dropped, and a field
								// listener needs no resolution.
								if (listener == null) {
									listener = this.resolveReference(reference, tracker.getProject(), tracker);
								}
								if (listener != null) {
									listeners.add(listener);
								}
							} else {
								source.skipChildren();
							}
						}
						rule.setListeners(listeners);
					} else {
						source.skipChildren();
					}
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return rule;
	}

	public void writeNotifications(final Collection<TrackerNotificationDto> notifications) throws IOException {
		if (notifications != null && notifications.size() > 0) {
			target.writeArrayFieldStart("notifications");
			for (final TrackerNotificationDto notification : notifications) {
				writeNotification(notification);
			}
			target.writeEndArray();
		}
	}

	/**
	 * @return the next Tracker Notification list or empty
	 */
	public List<TrackerNotificationDto> nextNotifications(final TrackerDto tracker) throws IOException {
		List<TrackerNotificationDto> notifications = Collections.emptyList();
		if (source.nextToken() == JsonToken.START_ARRAY) {
			notifications = readNotifications(tracker);
		} else {
			source.skipChildren();
		}
		return notifications;
	}

	/**
	 * @return the current Tracker Notification list or empty
	 */
	public List<TrackerNotificationDto> readNotifications(final TrackerDto tracker) throws IOException {
		List<TrackerNotificationDto> notifications = Collections.emptyList();
		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			// All notifications share one placeholder item that carries only the tracker.
			final TrackerItemDto trackerItem = new TrackerItemDto();
			trackerItem.setTracker(tracker);

			notifications = new ArrayList<>();
			while (source.nextToken() != JsonToken.END_ARRAY) {
				final TrackerNotificationDto notification = readNotification(trackerItem);
				// Notifications marked deleted by readNotification are dropped here.
				if (notification != null && !notification.isDeleted()) {
					notifications.add(notification);
				}
			}
		} else {
			source.skipChildren();
		}
		return notifications;
	}

	public void writeNotification(final TrackerNotificationDto notification) throws IOException {
		if (notification == null) {
			return;
		} else if (notification.getFieldId() == null && (notification.getRole() == null || notification.getRole().getId() == null)) {
			return;
		}
		target.writeStartObject();
		if (notification.getEventMask() != null) {
			target.writeNumberField("event", notification.getEventMask().intValue());
		}
		if (notification.getStatusId() != null) {
			target.writeNumberField("statusId", notification.getStatusId().intValue());
		}
		// The field takes precedence: when a field id is set, the role is not written.
		if (notification.getFieldId() != null) {
			target.writeNumberField("field", notification.getFieldId().intValue());
		} else {
			writeNamedDtoField("role", notification.getRole());
		}
		// onlyMembers is written only when true, and the reader treats a missing key as false.
		if (notification.isOnlyMembers()) {
			target.writeBooleanField("onlyMembers", notification.isOnlyMembers());
		}
		target.writeEndObject();
	}

	/**
	 * @return the next Tracker Notification or null
	 */
	public TrackerNotificationDto nextNotification(final TrackerItemDto trackerItem) throws IOException {
		TrackerNotificationDto notification = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			notification = readNotification(trackerItem);
		} else {
			source.skipChildren();
		}
		return notification;
	}

	/**
	 * @return the current Tracker Notification or null
	 */
	public TrackerNotificationDto readNotification(final TrackerItemDto trackerItem) throws IOException {
		TrackerNotificationDto notification = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			notification = new TrackerNotificationDto();
			notification.setTrackerItem(trackerItem);

			String fieldname;
			while (source.nextToken() != JsonToken.END_OBJECT) {
				fieldname = source.getCurrentName();

				if ("event".equals(fieldname)) {
					notification.setEventMask(source.nextIntValue(0));
				} else if ("statusId".equals(fieldname)) {
					notification.setStatusId(source.nextIntValue(0));
				} else if ("field".equals(fieldname)) {
					notification.setFieldId(source.nextIntValue(0));
				} else if ("role".equals(fieldname)) {
					notification.setRole(nextRole());
				} else if ("onlyMembers".equals(fieldname)) {
					notification.setOnlyMembers(Boolean.TRUE.equals(source.nextBooleanValue()));
				} else if ("change".equals(fieldname) || "items".equals(fieldname)) {
					// notifications with these fields are marked deleted and dropped by readNotifications
					notification.setDeleted(true);
					skipNext(fieldname);
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return notification;
	}

	/**
	 * Accepts either a Collection or an Enumeration of items, and both are written as the same
	 * array. Any other object, including null, writes nothing, and an empty source writes no key.
	 */
	public void writeTrackerItems(final String field, final Object items) throws IOException {
		if (items instanceof Collection) {
			@SuppressWarnings("unchecked")
			final Collection<TrackerItemDto> itemsCollection = (Collection<TrackerItemDto>) items;
			if (itemsCollection.size() > 0) {
				target.writeArrayFieldStart(field);
				for (final TrackerItemDto item : itemsCollection) {
					writeTrackerItem(item);
				}
				target.writeEndArray();
			}
		} else if (items instanceof Enumeration) {
			@SuppressWarnings("unchecked")
			final Enumeration<TrackerItemDto> itemsEnumeration = (Enumeration<TrackerItemDto>) items;
			if (itemsEnumeration.hasMoreElements()) {
				target.writeArrayFieldStart(field);
				while (itemsEnumeration.hasMoreElements()) {
					writeTrackerItem(itemsEnumeration.nextElement());
				}
				target.writeEndArray();
			}
		}
	}

	/**
	 * @return the next list of Tracker Items or null
	 */
	public List<TrackerItemConfiguration> nextTrackerItems(final TrackerConfigurationDto tracker, final TrackerItemDto parent)
			throws IOException {
		List<TrackerItemConfiguration> items = null;
		if (source.nextToken() == JsonToken.START_ARRAY) {
			items = readTrackerItems(tracker, parent);
		} else {
			source.skipChildren();
		}
		return items;
	}

	/**
	 * @return the current list of Tracker Items or null
	 */
	public List<TrackerItemConfiguration> readTrackerItems(final TrackerConfigurationDto tracker, final TrackerItemDto parent)
			throws IOException {
		List<TrackerItemConfiguration> items = null;
		// Returns null when the value is not an array.
		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			items = new ArrayList<>();
			while (source.nextToken() != JsonToken.END_ARRAY) {
				final TrackerItemConfiguration item = readTrackerItem(tracker, parent);
				// Items without an id are dropped, as are objects readTrackerItem skipped for not
				// starting with "item".
				if (item != null && item.getId() != null) {
					items.add(item);
				}
			}
		} else {
			source.skipChildren();
		}
		return items;
	}

	/**
	 * Writes each reference with id, optional name and, when GroupTypeClassUtils gives a type, the
	 * type plus context. Tracker items add their tracker, and wrappers add flags and revision.
	 * Other project-aware objects add their project when it differs. Without a type, only id and
	 * name are written.
	 */
	public void writeReferenceField(final String field, final TrackerDto tracker, final Collection<? extends NamedDto> references)
			throws IOException {
		if (references != null && references.size() > 0) {
			target.writeArrayFieldStart(field);
			for (final NamedDto reference : references) {
				if (reference != null && reference.getId() != null) {
					target.writeStartObject();
					target.writeNumberField("id", reference.getId().intValue());
					if (StringUtils.isNotBlank(reference.getName())) {
						target.writeStringField("name", reference.getName());
					}
					// The type id tells readReference how to resolve the reference; without it the
					// entry carries only id and name.
					final Integer typeId = GroupTypeClassUtils.objectToGroupType(reference);
					if (typeId != null) {
						target.writeNumberField("type", typeId.intValue());
						if (reference instanceof TrackerItemDto) {
							final TrackerItemDto item = (TrackerItemDto) reference;
							if (!IdentifiableDto.equals(item.getTracker(), tracker)) {
								writeNamedDtoField("tracker", item.getTracker(),
									!IdentifiableDto.equals(tracker.getProject(), item.getTracker().getProject()) ? item.getTracker().getProject()
											: null);
							}
							// Flags and revision exist only on reference wrappers, so plain item
							// references carry neither.
							if (reference instanceof TrackerItemReferenceWrapperDto) {
								final TrackerItemReferenceDataDto refData = ((TrackerItemReferenceWrapperDto) reference)
										.getReferenceDataDto();
								// suspected flags are not written
								int flags = AssociationDto.Flag.Suspected.clear(refData.getFlags());
								flags = AssociationDto.Flag.BiDirectOutgoingSuspected.clear(flags);
								flags = AssociationDto.Flag.BiDirectIncomingSuspected.clear(flags);
								if (flags > 0) {
									target.writeNumberField("flags", flags);
								}
								if (refData.getRevision() != null) {
									target.writeNumberField("referenceRevision", refData.getRevision().intValue());
								}
							}
						} else if (reference instanceof ProjectAwareDto) {
							final ProjectDto project = ((ProjectAwareDto) reference).getProject();
							if (project != null && !IdentifiableDto.equals(project, tracker.getProject())) {
								writeNamedDtoField("project", project, null);
							}
						}
					}
					target.writeEndObject();
				}
			}
			target.writeEndArray();
		}
	}

	/**
	 * @return the next list or null
	 */
	public List<NamedDto> nextReferenceField(final TrackerConfigurationDto config, final Integer fieldId) throws IOException {
		List<NamedDto> result = null;
		if (source.nextToken() == JsonToken.START_ARRAY) {
			result = readReferenceField(config, fieldId);
		} else {
			source.skipChildren();
		}
		return result;
	}

	/**
	 * @return the current list or null
	 */
	public List<NamedDto> readReferenceField(final TrackerConfigurationDto config, final Integer fieldId) throws IOException {
		// Returns null unless the parser is on an array. Every element is read through
		// readReference with the configuration's tracker and project as context.
		List<NamedDto> result = null;
		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			final TrackerDto tracker = config.getTracker();
			result = new ArrayList<>();
			while (source.nextToken() != JsonToken.END_ARRAY) {
				final ReferenceDto<?> reference = readReference(tracker.getProject(), tracker);
				// For field 9990, references whose type is tracker item are skipped, and null
				// references are skipped for every field.
				if (Integer.valueOf(9990).equals(fieldId) && reference != null && EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTypeId())) {
					continue; // we shouldn't copy these
				} else if (reference == null) {
					continue;
				}
				// A resolved DTO is added as is; a reference without one is looked up as a choice
				// option of this field by its id, and unknown options are dropped.
				if (reference.getDto() != null) {
					result.add((NamedDto) reference.getDto());
				} else {
					// we assume that the reference is a Choice Option
					final TrackerChoiceOptionDto option = config.getChoiceOption(fieldId, reference.getId());
					if (option != null) {
						result.add(option);
					}
				}
			}
		} else {
			source.skipChildren();
		}
		return result;
	}

	/**
	 * Loads the item's permissions, groups each grant's field id under its role id and writes
	 * every role with the users whose ids are those field ids.
	 */
	public void writeTrackerItemStaff(final TrackerItemDto item) throws IOException {
		final List<AccessPermissionDto> staff = ArtifactDaoImpl.getInstance().getAccessPermissions(item.getTracker().getId(), item.getId());
		if (staff != null && staff.size() > 0) {
			// Grants without a role or a field id are ignored.
			final Map<Integer, Set<Integer>> roleStaff = new HashMap<>(staff.size());
			for (final AccessPermissionDto grant : staff) {
				if (grant != null && grant.getRoleId() != null && grant.getFieldId() != null) {
					Set<Integer> members = roleStaff.get(grant.getRoleId());
					if (members == null) {
						roleStaff.put(grant.getRoleId(), members = new HashSet<>(8));
					}
					members.add(grant.getFieldId());
				}
			}

			// The "staff" array is written whenever any permission was found, even if every role
			// is dropped below, so it can be empty.
			target.writeArrayFieldStart("staff");
			for (final Map.Entry<Integer, Set<Integer>> entry : roleStaff.entrySet()) {
				final RoleDto role = RoleDaoImpl.getInstance().findById(entry.getKey());
				// The grouped field ids are loaded as user ids in one call per role.
				final List<UserDto> members = UserDaoImpl.getInstance().findById(entry.getValue());

				// A role that no longer exists, or one without any found users, is left out.
				if (role != null && members != null && members.size() > 0) {
					target.writeStartObject();
					writeNamedDtoField("role", role);

					target.writeArrayFieldStart("members");
					for (final UserDto member : members) {
						if (member != null && member.getId() != null) {
							target.writeStartObject();
							target.writeNumberField("id", member.getId().intValue());
							target.writeStringField("name", member.getName());
							target.writeEndObject();
						}
					}
					target.writeEndArray();

					target.writeEndObject();
				}
			}
			target.writeEndArray();
		}
	}

	/**
	 * @return the staff members per role, or null
	 */
	public Map<RoleDto, List<UserDto>> readTrackerItemStaff(final TrackerItemDto item) throws IOException {
		Map<RoleDto, List<UserDto>> staff = null;

		// Returns null when the value is not an array.
		if (source.nextToken() == JsonToken.START_ARRAY) {
			staff = new HashMap<>();

			while (source.nextToken() != JsonToken.END_ARRAY) {
				if (source.getCurrentToken() == JsonToken.START_OBJECT) {
					String fieldname;
					RoleDto role = null;
					List<UserDto> members = null;
					while (source.nextToken() != JsonToken.END_OBJECT) {
						fieldname = source.getCurrentName();

						if ("role".equals(fieldname)) {
							role = nextRole();
						} else if ("members".equals(fieldname)) {
							if (source.nextToken() == JsonToken.START_ARRAY) {
								members = new ArrayList<>();
								while (source.nextToken() != JsonToken.END_ARRAY) {
									final UserDto member = readUser();
									if (member != null) {
										members.add(member);
									}
								}
							} else {
								source.skipChildren();
							}
						} else {
							skipNext(fieldname);
						}
					}
					// A role entry is stored only with a resolved role and at least one member; a
					// later entry for an equal role replaces the earlier one.
					if (role != null && members != null && members.size() > 0) {
						staff.put(role, members);
					}
				} else {
					source.skipChildren();
				}
			}
		} else {
			source.skipChildren();
		}
		return staff;
	}
	
	
	/**
	 * Options for project import/ export.
	 * 
	 */
	public static class ProjectImportExportOption {
		private boolean skipTrackerItems;
		private boolean skipWikiPages;
		private boolean skipAssosiations;
		private boolean skipDocuments;
		private boolean skipQueries;
		private boolean skipBranches;
		private boolean skipAllTrackers;

		public boolean isSkipTrackerItems() {
			return skipTrackerItems;
		}
		public void setSkipTrackerItems(boolean skipTrackerItems) {
			this.skipTrackerItems = skipTrackerItems;
		}
		public boolean isSkipWikiPages() {
			return skipWikiPages;
		}
		public void setSkipWikiPages(boolean skipWikiPages) {
			this.skipWikiPages = skipWikiPages;
		}
		public boolean isSkipAssosiations() {
			return skipAssosiations;
		}
		public void setSkipAssosiations(boolean skipAssosiations) {
			this.skipAssosiations = skipAssosiations;
		}
		public boolean isSkipDocuments() { 
			return skipDocuments;
		}
		public void setSkipDocuments(boolean skipDocuments) {
			this.skipDocuments = skipDocuments;
		}
		public boolean isSkipQueries() { 
			return skipQueries;
		}
		public void setSkipQueries(boolean skipQueries) {
			this.skipQueries = skipQueries;
		}
		public boolean isSkipBranches() { 
			return skipBranches;
		}
		public void setSkipBranches(boolean skipBranches) {
			this.skipBranches = skipBranches;
		}
		public boolean isSkipTrackers() { 
			return skipAllTrackers;
		}
		public void setSkipTrackers(boolean skipTrackers) {
			this.skipAllTrackers = skipTrackers;
		}

		/** skip content of project */
		public void skipContent() {
			skipAssosiations = true;
			skipDocuments = true;
			skipTrackerItems = true;
			skipWikiPages = true;
			skipQueries = true;
			skipBranches = true;
			skipAllTrackers = true;
		}
	}
	
	
	/**
	 * Write a tracker item.
	 */
	public void writeTrackerItem(TrackerItemDto item) throws IOException {
		// Items without an id write nothing.
		if (item == null || item.getId() == null) {
			return;
		}

		target.writeStartObject();

		// The id leads under "item" because readTrackerItem skips objects led by anything else;
		// ordinal is always written.
		target.writeNumberField("item", item.getId().intValue());
		target.writeNumberField("ordinal", item.getOrdinal());
		
		if (StringUtils.isNotBlank(item.getName())) {
			target.writeStringField("name", item.getName());
		}

		if (StringUtils.isNotBlank(item.getDescription())) {
			target.writeStringField("description", item.getDescription());
		}

		if (StringUtils.isNotBlank(item.getDescriptionFormat())) {
			target.writeStringField("descFormat", item.getDescriptionFormat());
		}

		// write the template reference
		IdentifiableDto template = item.getTemplate();
		// Only a template that is itself a tracker item is written, as an item reference relative
		// to this item's tracker.
		if (template instanceof TrackerItemDto) {
			writeTrackerItemReference("template", item.getTracker(), (TrackerItemDto) template);
		}
		
		// write the common named objects
		writeNamedDtoField( "status", item.getStatus());
		writeNamedDtoField( "priority", item.getNamedPriority());
		
		// write the common reference fields
		writeReferenceField("severity", item.getTracker(), item.getSeverities());
		writeReferenceField("category", item.getTracker(), item.getCategories());
		writeReferenceField("subject", item.getTracker(), item.getSubjects());
		writeReferenceField("resolution", item.getTracker(), item.getResolutions());
		writeReferenceField("assignedTo", item.getTracker(), item.getAssignedTo());
		writeReferenceField("supervisor", item.getTracker(), item.getSupervisors());
		writeReferenceField("team", item.getTracker(), item.getTeams());
		writeReferenceField("milestone", item.getTracker(), item.getMilestones());
		writeReferenceField("release", item.getTracker(), item.getVersions());

		// write the original branch item
		if (item.getBranchOriginalItem() != null) {
			// The branch original and master items are written as one-element reference lists;
			// readTrackerItem keeps them only when exactly one reference comes back.
			writeReferenceField("branchOriginal", item.getTracker(), Collections.singletonList(item.getBranchOriginalItem()));
		}
		
		// write the master branch item 
		if (item.getBranchMasterItem() != null) {
			writeReferenceField("branchMaster", item.getTracker(), Collections.singletonList(item.getBranchMasterItem()));
		}

		// write the date fields
		if (item.getStartDate() != null) {
			// Dates use the same ISO format without milliseconds as the project dates.
			target.writeStringField("start", ISO_DATE_TIME.print(item.getStartDate().getTime()));
		}
		if (item.getEndDate() != null) {
			target.writeStringField("end", ISO_DATE_TIME.print(item.getEndDate().getTime()));
		}

		// write the planned time, story points
		if (item.getStoryPoints() != null && item.getStoryPoints().intValue() > 0) {
			target.writeNumberField("points", item.getStoryPoints().intValue());
		}
		// Only positive durations and story points are written, so zero values are left out.
		if (item.getEstimatedMillis() != null && item.getEstimatedMillis() > 0) {
			target.writeNumberField("planned", item.getEstimatedMillis());
		}
		if (item.getSpentMillis() != null && item.getSpentMillis() > 0) {
			target.writeNumberField("spent", item.getSpentMillis());
		}
		if (item.getAccruedMillis() != null && item.getAccruedMillis() > 0) {
			target.writeNumberField("accrued", item.getAccruedMillis());
		}

		// write the custom flow dates
		if (item.getAssignedAt() != null) {
			target.writeStringField("assigned", ISO_DATE_TIME.print(item.getAssignedAt().getTime()));
		}
		if (item.getClosedAt() != null) {
			target.writeStringField("closed", ISO_DATE_TIME.print(item.getClosedAt().getTime()));
		}

		// write all bits of the flags field (except the unresolved dependency)
		if (item.getFlags() > 0) {
			// The check uses the flags before clearing, so a value made only of the two dependency
			// bits is still written, as 0.
			int flags = TrackerItemDto.Flag.HasPropagateUnresolvedDependency.clear(TrackerItemDto.Flag.HasUnresolvedDependency.clear(item.getFlags()));
			target.writeNumberField("flags", flags);
		}
		
		// write the rest of the choice fields
		Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();
		if (choiceLists != null && choiceLists.size() > 0) {
			target.writeObjectFieldStart("choiceLists");
			// Choice list keys are field indexes written as text; readTrackerItem parses them back
			// and maps each index to its field id.
			for (Map.Entry<Integer, List<? extends NamedDto>> choiceList : choiceLists.entrySet()) {
				writeReferenceField(choiceList.getKey().toString(), item.getTracker(), choiceList.getValue());
			}
			target.writeEndObject();
		}

		// write the custom string fields
		Map<Integer, String> customFields = item.getCustomFields();
		if (customFields != null && customFields.size() > 0) {
			target.writeObjectFieldStart("customFields");
			for (Map.Entry<Integer, String> customField : customFields.entrySet()) {
				target.writeStringField(customField.getKey().toString(), customField.getValue());
			}
			target.writeEndObject();
		}

		// write the custom reference fields
		Map<Integer, List<TrackerItemReferenceWrapperDto>> customFieldReferences = item.getCustomFieldReferences();
		if (customFieldReferences != null && customFieldReferences.size() > 0) {
			target.writeObjectFieldStart("customFieldReferences");
			for (Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> currentCustomField : customFieldReferences.entrySet()) {
				writeReferenceField(currentCustomField.getKey().toString(), item.getTracker(), currentCustomField.getValue());
			}
			target.writeEndObject();
		}

		// write the tracker item staff details
		writeTrackerItemStaff(item);
		
		// write the attachments
		List<? extends ArtifactDto> attachments = item.getAttachments();
		if (attachments != null && attachments.size() > 0) {
			target.writeArrayFieldStart("attachments");

			for (ArtifactDto attachment : attachments) {
				// Only attachments without a parent are written here. Each is written with its
				// type-15 children, the item id as permission scope and the item's project id.
				if (attachment != null && attachment.getParent() == null) {
					writeArtifact(attachment, item.getId(), "attachment", Collections.singletonList(15), item.getProject().getId());
				}
			}

			target.writeEndArray();
		}

		// write the children as well
		if (item.getChildren() != null && item.getChildren().size() > 0) {
			// The non-empty children list only triggers the export; the children themselves are
			// loaded again through TrackerItemManager, from the branch when the item has one and
			// otherwise from its tracker, and written recursively.
			writeTrackerItems("children", TrackerItemManager.getInstance().getItems(null, item.getBranch() != null ? new TrackerDto(item.getBranch().getId(), item.getBranch().getName()) : item.getTracker(), item, null));
		}
		
		target.writeEndObject();

		// remove the tracker item from the cache
		cache.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
	}
	
	/**
	 * Read a tracker item.
	 */
	public TrackerItemConfiguration readTrackerItem(TrackerConfigurationDto config, TrackerItemDto parent) throws IOException {
		TrackerItemConfiguration item = null;
		// Objects that are empty or not led by "item" are skipped whole and null is returned,
		// which readTrackerItems drops.
		if (source.getCurrentToken() != JsonToken.START_OBJECT || source.nextToken() == JsonToken.END_OBJECT || !StringUtils.equals(source.getCurrentName(), "item")) {
			source.skipChildren();
			return item;
		}

		// get the tracker object
		final TrackerDto tracker = config.getTracker();

		// A non-integer id gives 0, and such items are still added since the id is not null.
		item = new TrackerItemConfiguration(Integer.valueOf(source.nextIntValue(0)));

		item.setTracker(tracker);
		item.setParent(parent);
		// The item is registered through addTrackerItemReference right after getting its id,
		// before any of its fields or children are read.
		addTrackerItemReference(item);
		
		while (source.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = source.getCurrentName();
			if ("ordinal".equals(fieldname)) {
				item.setOrdinal(source.nextIntValue(0));
			} else if ("name".equals(fieldname)) {
				item.setName(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("description".equals(fieldname)) {
				item.setDescription(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("descFormat".equals(fieldname)) {
				item.setDescriptionFormat(StringUtils.trimToNull(source.nextTextValue()));
			} else if ("template".equals(fieldname)) {
				item.setTemplate(nextTrackerItemReference(tracker));
			} else if ("status".equals(fieldname)) {
				// Status, priority and release method are matched against the choice options read
				// with the tracker's fields, which is why writeTrackerConfiguration writes fields
				// before items.
				item.setStatus(config.getChoiceOption(TrackerItemFieldHandler.STATUS_LABEL_ID, nextNamedDto()));
			} else if ("priority".equals(fieldname)) {
				item.setNamedPriority(config.getChoiceOption(TrackerItemFieldHandler.PRIORITY_LABEL_ID, nextNamedDto()));
			} else if ("severity".equals(fieldname)) {
				// The common reference fields are each read with their own field id, which
				// readReferenceField uses for choice option lookups and for the field 9990 rule.
				item.setSeverities(nextReferenceField(config, TrackerItemFieldHandler.SEVERITY_LABEL_ID));
			} else if ("category".equals(fieldname)) {
				item.setCategories(nextReferenceField(config, TrackerItemFieldHandler.CATEGORY_LABEL_ID));
			} else if ("subject".equals(fieldname)) {
				item.setSubjects(nextReferenceField(config, TrackerItemFieldHandler.SUBJECT_LABEL_ID));
			} else if ("resolution".equals(fieldname)) {
				item.setResolutions(nextReferenceField(config, TrackerItemFieldHandler.RESOLUTION_LABEL_ID));
			} else if ("assignedTo".equals(fieldname)) {
				item.setAssignedTo(nextReferenceField(config, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID));
			} else if ("supervisor".equals(fieldname)) {
				item.setSupervisors(nextReferenceField(config, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID));
			} else if ("team".equals(fieldname)) {
				item.setTeams(nextReferenceField(config, TrackerItemFieldHandler.TEAM_LABEL_ID));
			} else if ("milestone".equals(fieldname)) {
				item.setMilestones(nextReferenceField(config, TrackerItemFieldHandler.MILESTONES_LABEL_ID));
			} else if ("release".equals(fieldname)) {
				item.setVersions(nextReferenceField(config, TrackerItemFieldHandler.VERSION_LABEL_ID));
			} else if ("start".equals(fieldname)) {
				item.setStartDate(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));
			} else if ("end".equals(fieldname)) {
				item.setEndDate(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));
			} else if ("points".equals(fieldname)) {
				item.setStoryPoints(new Integer(source.nextIntValue(0)));
			} else if ("planned".equals(fieldname)) {
				item.setEstimatedMillis(new Long(source.nextLongValue(0)));
			} else if ("spent".equals(fieldname)) {
				item.setSpentMillis(new Long(source.nextLongValue(0)));
			} else if ("accrued".equals(fieldname)) {
				item.setAccruedMillis(new Long(source.nextLongValue(0)));
			} else if ("assigned".equals(fieldname)) {
				item.setAssignedAt(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));
			} else if ("closed".equals(fieldname)) {
				item.setClosedAt(new Date(ISO_DATE_TIME.parseMillis(source.nextTextValue())));
			} else if ("flags".equals(fieldname) ) {
				item.setFlags(source.nextIntValue(0));
				// On import both dependency flags are cleared again, matching what the export
				// strips.
				item.setFlags(TrackerItemDto.Flag.HasPropagateUnresolvedDependency.clear(TrackerItemDto.Flag.HasUnresolvedDependency.clear(item.getFlags())));
			} else if ("releaseMethod".equals(fieldname)) {
				item.setReleaseMethod(config.getChoiceOption(TrackerItemFieldHandler.RELEASE_METHOD_LABEL_ID, nextNamedDto()));
			} else if ("choiceLists".equals(fieldname)) {
				if (source.nextToken() == JsonToken.START_OBJECT) {
					while (source.nextToken() != JsonToken.END_OBJECT) {
						fieldname = source.getCurrentName();
						try {                            
							// Each key is parsed as an index and mapped to its field id by
							// getChoiceFieldId; a key that is not a number is skipped with its
							// value.
							int index = Integer.parseInt(fieldname);
							item.setChoiceList(index, nextReferenceField(config, TrackerLayoutLabelDto.getChoiceFieldId(index)));
						} catch (Throwable ex) {
							skipNext(fieldname);
						}
					}
				} else {
					source.skipChildren();
				}
			} else if ("customFields".equals(fieldname)) {
				if (source.nextToken() == JsonToken.START_OBJECT) {
					while (source.nextToken() != JsonToken.END_OBJECT) {
						fieldname = source.getCurrentName();
						try {
							item.setCustomField(Integer.parseInt(fieldname), source.nextTextValue());
						} catch (Throwable ex) {
							logger.warn(ex.getMessage(), ex);
						}
					}
				} else {
					source.skipChildren();
				}
			} else if ("customFieldReferences".equals(fieldname)) {
				if (source.nextToken() == JsonToken.START_OBJECT) {
					while (source.nextToken() != JsonToken.END_OBJECT) {
						fieldname = source.getCurrentName();
						try {
							// Custom reference keys are field ids, used both to read the
							// references and to store them on the item.
							List references = nextReferenceField(config, Integer.valueOf(fieldname));
							item.setCustomFieldReference(Integer.parseInt(fieldname), references);
						} catch (Throwable ex) {
							skipNext(fieldname);
						}
					}
				} else {
					source.skipChildren();
				}
			} else if ("staff".equals(fieldname)) {
				item.setStaff(readTrackerItemStaff(item));
			} else if ("attachments".equals(fieldname)) {
				if (source.nextToken() == JsonToken.START_ARRAY) {
					// Attachments are read into a local list under the "attachment" id key. They
					// are then appended to the project's artifact list when the tracker's project
					// is a ProjectConfiguration, and their artifacts become the item's
					// attachments.
					List<ArtifactConfiguration> artifacts = new ArrayList<ArtifactConfiguration>();
					while (source.nextToken() != JsonToken.END_ARRAY) {
						readArtifact(tracker.getProject(), item, null, "attachment", artifacts);
					}

					if (artifacts.size() > 0) {
						if (tracker.getProject() instanceof ProjectConfiguration) {
							ProjectConfiguration projConfig = (ProjectConfiguration) tracker.getProject();
							if (projConfig.getArtifacts() != null) {
								projConfig.getArtifacts().addAll(artifacts);
							} else {
								projConfig.setArtifacts(artifacts);
							}
						}

						List<ArtifactDto> attachments = new ArrayList<ArtifactDto>(artifacts.size());
						for (ArtifactConfiguration artifact : artifacts) {
							if (artifact != null && artifact.getArtifact() != null) {
								attachments.add(artifact.getArtifact());
							}
						}

						item.setAttachments(attachments);
					}
				} else {
					source.skipChildren();
				}
			} else if ("children".equals(fieldname)) {
			   // Children are read recursively with this item as their parent.
			   item.setChildren((List) nextTrackerItems(config, item));
			} else if ("branchOriginal".equals(fieldname)) {
				// Exactly one reference is expected and it is wrapped as a reference wrapper; any
				// other count leaves the branch link unset.
				List<NamedDto> refs = nextReferenceField(config, TrackerItemFieldHandler.BRANCH_ORIGINAL_ITEM_LABEL_ID);
				if (refs != null && refs.size() == 1) {
					item.setBranchOriginalItem(new TrackerItemReferenceWrapperDto((TrackerItemDto)refs.get(0)));
				}
			} else if ("branchMaster".equals(fieldname)) {
				List<NamedDto> refs = nextReferenceField(config, TrackerItemFieldHandler.BRANCH_MASTER_ITEM_LABEL_ID);
				if (refs != null && refs.size() == 1) {
					item.setBranchMasterItem(new TrackerItemReferenceWrapperDto((TrackerItemDto)refs.get(0)));
				}
			} else {
				skipNext(fieldname);
			}
		}
		
		// Only items with neither a description nor a format get the default; an item with a
		// description keeps its missing format.
		if (item.getDescription() == null && StringUtils.isBlank(item.getDescriptionFormat())) {
			// set the default text markup
			item.setDescriptionFormat("W");
		}

		return item;
	}


	public ProjectImportExportOption getProjectImportExportOption() {
		return projectImportExportOption;
	}


	public void setProjectImportExportOption(ProjectImportExportOption projectImportExportOption) {
		this.projectImportExportOption = projectImportExportOption;
	}

	/**
	 * Each isImporting* check is true unless an option is set and its skip flag is on; export uses
	 * the same checks to decide which sections to write.
	 */
	public boolean isImportingDocuments() {
		return projectImportExportOption == null || !projectImportExportOption.isSkipDocuments();
	}
	
	public boolean isImportingWikiPages() {
		return projectImportExportOption == null || !projectImportExportOption.isSkipWikiPages();
	}

	public boolean isImportingTrackerItems() {
		return projectImportExportOption == null || !projectImportExportOption.isSkipTrackerItems();
	}

	public boolean isImportingAssociations() {
		return projectImportExportOption == null || !projectImportExportOption.isSkipAssosiations();
	}

	public boolean isImportingQueries() {
		return projectImportExportOption == null || !projectImportExportOption.isSkipQueries();
	}

	public boolean isImportingBranches() {
		return projectImportExportOption == null || !projectImportExportOption.isSkipBranches();
	}
}
