package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.context.ApplicationContext;

public class JsonImportExport extends ImporterSupport implements Closeable {
	public static final Logger logger = Logger.getLogger(JsonImportExport.class);

	public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();

	public static final ReleaseId VERSION = new ReleaseId("1.3");
	public static final ReleaseId V_1_0 = new ReleaseId("1.0");
	private static final String projectIdInQuery = "\\[(.*)\\] -[\\s]*";
	private static final Pattern queryNamePattern = Pattern.compile("\\[(.*)\\] -[\\s]*.*");

	private ReleaseId version;
	private JsonParser source;
	private JsonGenerator target;
	private EntityCache cache;
	
	private ProjectImportExportOption projectImportExportOption;
	private final ApplicationContext applicationContext;
	private Set<Integer> referredQueryIds = new HashSet<>();
	public JsonImportExport(JsonParser source, String content, ApplicationContext applicationContext) throws IOException {
		this.source = source;
		this.applicationContext = applicationContext;

		// The header must be an object whose first field is "codeBeamer" holding the schema
		// version. Any other layout or an empty object is rejected before reading further.
		if (source.nextToken() != JsonToken.START_OBJECT || source.nextToken() == JsonToken.END_OBJECT || !StringUtils.equals(source.getCurrentName(), "codeBeamer")) {
			throw new JsonParseException(source, "Input is not a \"codeBeamer\" JSON schema", source.getTokenLocation());
		}
		// nextTextValue() returns null if the version value is not a string, and it is passed to
		// ReleaseId unchanged.
		version = new ReleaseId(source.nextTextValue());
		// Newer schema versions are rejected and older ones are accepted. For example, "1.2"
		// passes against 1.3, while "1.4" throws.
		if (version.compareTo(VERSION) > 0) {
			throw new JsonParseException(source, "Cannot import \"codeBeamer\" JSON schema version \"" + version + "\" (Only up to \"" + VERSION + "\" is supported)", source.getTokenLocation());
		}
		// After the version, the next field must be named after the expected content. On success
		// the parser stands on that field name and the caller reads its value.
		if (source.nextToken() != JsonToken.FIELD_NAME || !StringUtils.equals(source.getCurrentName(), content)) {
			throw new JsonParseException(source, "Expected to import \"" + content + "\" data, but got \"" + source.getCurrentName() + "\"", source.getTokenLocation());
		}
	}

	public JsonImportExport(JsonParser source, String content,ProjectImportExportOption skip,ApplicationContext applicationContext) throws IOException {
		this(source,content,applicationContext);
		this.setProjectImportExportOption(skip);
	}

	/**
	 * The export constructor opens the root object and writes the header and content field name.
	 * close() must be called to write the matching end object.
	 */
	public JsonImportExport(JsonGenerator target, String content, ApplicationContext applicationContext) throws IOException {
		cache = EntityCache.getInstance();
		this.target = target;
		version = VERSION;
		this.applicationContext = applicationContext;

		target.writeStartObject();
		target.writeStringField("codeBeamer", VERSION.toString());
		target.writeFieldName(content);
	}

	@Override
	public void close() throws IOException {
		clear();
		if (target != null) {
			target.writeEndObject();
			target.flush();
		} else if (source != null) {
		}
		cache = null;
	}

	public ReleaseId getVersion() {
		return version;
	}

	/**
	 * The field name is not used. The parser advances to the field's value and skips it, including
	 * any nested object or array.
	 */
	protected void skipNext(String name) throws IOException {
		source.nextToken();
		source.skipChildren();
	}

	/**
	 * Writes nothing when the object or its id is null, so references without an id are omitted.
	 * The nested "project" entry is likewise skipped when project is null.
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

	public void writeNamedDtoField(String field, NamedDto object) throws IOException {
		writeNamedDtoField(field, object, null);
	}

	/**
	 * Unlike writeNamedDtoField, this accepts an object that has only a name or only an id, and
	 * writes whichever is present.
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
	 * The "read" methods expect the parser to already be on START_OBJECT or START_ARRAY. The
	 * matching "next" methods advance one token first. For a non-object value the result is null
	 * and the value is skipped.
	 */
	public ArtifactStatusDto readNamedDto() throws IOException {
		ArtifactStatusDto result = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			result = new ArtifactStatusDto();
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				// nextIntValue(0) yields 0 when the value is not an integer token.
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

	public ArtifactStatusDto nextNamedDto() throws IOException {
		ArtifactStatusDto result = null;
		if (source.nextToken() == JsonToken.START_OBJECT)
    {result = readNamedDto();}
		else
    {source.skipChildren();}
		return result;
	}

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

	public List<RoleDto> readRoles() throws IOException {
		// For a non-array value this returns the immutable empty list, so callers must not add to
		// the result.
		List<RoleDto> roles = Collections.emptyList();
		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			roles = new ArrayList<RoleDto>();
			// Entries that do not resolve to a role are dropped, so the list can be shorter than
			// the JSON array.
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

	public List<RoleDto> nextRoles() throws IOException {
		List<RoleDto> roles = Collections.emptyList();
		if (source.nextToken() == JsonToken.START_ARRAY)
    {roles = readRoles();}
		else
    {source.skipChildren();}
		return roles;
	}

	public RoleDto readRole() throws IOException {
		RoleDto role = null;
		NamedDto idAndName = readNamedDto();
		if (idAndName != null) {
			role = getRoleReference(idAndName.getId(), idAndName.getName());
		}
		return role;
	}

	public RoleDto nextRole() throws IOException {
		RoleDto role = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			role = readRole();
		} else
    {source.skipChildren();}
		return role;
	}

	public UserDto readUser() throws IOException {
		UserDto user = null;
		NamedDto idAndName = readNamedDto();
		if (idAndName != null) {
			// Users are resolved by name only, the id is not used
			user = getUserReference(null, idAndName.getName());
		}
		return user;
	}

	public UserDto nextUser() throws IOException {
		UserDto user = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			user = readUser();
		} else {
			source.skipChildren();
		}
		return user;
	}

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

			// Resolution is delegated with whichever of id and name were present. The id is 0 when
			// the value was not an integer.
			project = getProjectReference(id, name);
		} else
    {source.skipChildren();}
		return project;
	}

	public ProjectDto nextProjectReference() throws IOException {
		ProjectDto project = null;
		if (source.nextToken() == JsonToken.START_OBJECT)
    {project = readProjectReference();}
		else
    {source.skipChildren();}
		return project;
	}

	public void writeProjectConfiguration(ProjectConfiguration project) throws IOException {
		if (project == null || project.getId() == null) {
			return;
		}
		target.writeStartObject();
		{
			// The project id is written under the key "project". readProject depends on this being
			// the first field.
			target.writeNumberField("project", project.getId());
			target.writeStringField("name", project.getName());
			target.writeStringField("keyName", project.getKeyName());
			if (StringUtils.isNotBlank(project.getCategory()))
      {target.writeStringField("category", project.getCategory());}
			if (StringUtils.isNotBlank(project.getDescription())) {
				target.writeStringField("description", project.getDescription());
				if (StringUtils.isNotBlank(project.getDescriptionFormat()))
        {target.writeStringField("descFormat", project.getDescriptionFormat());}
			}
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
			if (project.getDefaultMemberRoleId() != null) {
				RoleDto role = RoleDaoImpl.getInstance().findById(project.getDefaultMemberRoleId());
				if (role != null) {
					writeNamedDtoField("defaultMemberRole", role);
				}
			}
			if (project.getStartDate() != null)
      {target.writeStringField("start", ISO_DATE_TIME.print(project.getStartDate().getTime()));}
			if (project.getEndDate() != null)
      {target.writeStringField("end", ISO_DATE_TIME.print(project.getEndDate().getTime()));}
			if (StringUtils.isNotBlank(project.getStatus()))
      {target.writeStringField("status", project.getStatus());}
			// Flags are written only when positive. On import an absent field leaves the DTO's
			// default.
			if (project.getFlags() > 0)
      {target.writeNumberField("flags", project.getFlags());}
			if (project.isStatus1() != null)
      {target.writeStringField("status1", project.isStatus1().toString());}
			if (StringUtils.isNotBlank(project.getMountPoint()))
      {target.writeStringField("mountPoint", project.getMountPoint());}
			if (StringUtils.isNotBlank(project.getUnusedBlb1()))
      {target.writeStringField("hiddenMenuItems", project.getUnusedBlb1());}
			if (StringUtils.isNotBlank(project.getUnusedVchr1()))
      {target.writeStringField("var2", project.getUnusedVchr1());}
			writeAdditionalAttributes(project.getAttributes());
			if (isImportingWikiPages()) {
				ArtifactDto navigationPage = project.getNavigationPage();
				if (navigationPage != null && navigationPage.getId() != null) {
					target.writeFieldName("navigationPage");
					writeArtifact(navigationPage, null, "wikipage", Arrays.asList(7, 13), project.getId());
				}
				ArtifactDto wikiHomePage = project.getWikiHomePage();
				if (wikiHomePage != null) {
					target.writeFieldName("wikiHomePage");
					writeArtifact(wikiHomePage, null, "wikipage", Arrays.asList(6, 31, 13), project.getId());
				}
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
			if (isImportingDocuments()) {
				// Documents are looked up directly by project scope rather than taken from the
				// configuration object.
				List<ArtifactDto> documents = ArtifactDaoImpl.getInstance().findByScopeAndName(null, project.getId(), null, null, false, false, Arrays.asList(2, 1));
				if (documents != null && documents.size() > 0) {
					target.writeArrayFieldStart("documents");
					for (ArtifactDto document : documents) {
						writeArtifact(document, null, null, Arrays.asList(2, 1, 13), project.getId());
					}
					target.writeEndArray();
				}
			}
			Collection<? extends TrackerConfigurationDto> trackers = project.getTrackers();
			if (trackers != null && trackers.size() > 0) {
				target.writeArrayFieldStart("trackers");
				for (TrackerConfigurationDto tracker : trackers) {
					// Each tracker's queries are fetched and stored on the tracker DTO before it
					// is written, so writeTrackerConfiguration can include them.
					List<ArtifactDto> trackerQueries = ArtifactDaoImpl.getInstance().findByScopeAndName(null, project.getId(), tracker.getTracker().getId(), null, false, false, Collections.singletonList(29));
					tracker.setTrackerQueries(trackerQueries);
					writeTrackerConfiguration(tracker);
				}
				target.writeEndArray();
			}
			if (isImportingAssociations()) {
				List<AssociationDto<?, ?>> associations = AssociationDaoImpl.getInstance().findByProject(null, project, false);
				if (associations != null && associations.size() > 0) {
					target.writeArrayFieldStart("associations");
					for (AssociationDto<?, ?> association : associations) {
						// Only associations with field id 0, 80 or 99 are exported. All others
						// found for the project are skipped.
						if (association.getFieldId() == 0 || association.getFieldId() == 80 || association.getFieldId() == 99) {
							writeAssociation(project, association);
						}
					}
					target.writeEndArray();
				}
			}
			if (isImportingQueries()) {
				List<ArtifactDto> projectQueries = ArtifactDaoImpl.getInstance().findByScopeAndName(null, project.getId(), null, null, false, false, Collections.singletonList(29));
				if (projectQueries == null) {
					projectQueries = new ArrayList<>();
				} else {
					// A copy is made because query lists found through permissions are appended to
					// it below.
					projectQueries = new ArrayList<>(projectQueries);
				}

				// Collect queries of the user that have a permission on this project
				CbQLManager cbQlManager = applicationContext.getBean(CbQLManager.class);
				// referredQueryIds is a field and keeps ids from earlier calls on the same
				// instance. Ids already present among this project's own queries are removed
				// before lookup, so no query is written twice.
				List<CbQLDto> availableQueriesForUser = cbQlManager.findAllAvailableQuery(getUser());
				if (availableQueriesForUser != null) {
					for (CbQLDto cbQLDto : availableQueriesForUser) {
						List<AccessPermissionDto> queryPermissionsAggregated = cbQlManager.getQueryPermissionsAggregated(cbQLDto.getId());
						if (queryPermissionsAggregated != null) {
							for (AccessPermissionDto accessPermissionDto : queryPermissionsAggregated) {
								// One permission entry for this project is enough to include the
								// query, so the loop stops at the first match.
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
					List<ArtifactDto> referredQueries = ArtifactDaoImpl.getInstance().findById(referredQueryIds);
					if (referredQueries != null) {
						projectQueries.addAll(referredQueries);
					}
				}
				if (projectQueries.size() > 0) {
					target.writeArrayFieldStart("queries");
					for (ArtifactDto currentQuery : projectQueries) {
						// Queries without a project are cloned before the project is set, so the
						// DTO returned by the lookup stays unchanged.
						if (currentQuery.getProject() == null) {
							currentQuery = currentQuery.clone();
							currentQuery.setProject(project);
						}
						try {
							// Strip a "[project] - " prefix from the query name if it refers to an existing project
							String queryName = currentQuery.getName();
							if (queryName != null) {
								Matcher m = queryNamePattern.matcher(queryName);
								if (m.matches() && m.groupCount() > 0) {
									String queryPrefix = m.group(1);
									if (StringUtils.isNotBlank(queryPrefix)) {
										ProjectDto queryProject;
										// A numeric prefix is looked up as a project id and
										// anything else as a key name. The prefix is removed only
										// when such a project exists.
										if (NumberUtils.isCreatable(queryPrefix)) {
											queryProject = ProjectDaoImpl.getInstance().findById(Integer.valueOf(queryPrefix));
										} else {
											queryProject = ProjectDaoImpl.getInstance().findByKeyName(null, queryPrefix);
										}
										if (queryProject != null){
											// Removes only the first "[prefix] - " and the spaces
											// after it. Because (.*) is greedy, a name containing
											// two "] -" sequences strips up to the last one.
											queryName = queryName.replaceFirst(projectIdInQuery, "");
											currentQuery = currentQuery.clone();
											currentQuery.setName(queryName);
										}
									}
								}
							}
							CbQLDto cbQlDto = CbQLManager.narrow(currentQuery);
							CbQLManager.getInstance().replaceIncludeExpression(cbQlDto,getUser());
							currentQuery = cbQlDto;
						}catch (Exception e){
							logger.warn(e.getMessage(),e);
						}

						writeArtifact(currentQuery, null, null, Collections.<Integer> emptyList(), project.getId());
					}
					target.writeEndArray();
				}
			}
		}
		target.writeEndObject();
	}

	public ProjectDto readProject() throws IOException {
		ProjectDto project = null;
		// Only accepts an object whose first field is "project". The id must come before any other
		// field, otherwise the whole object is rejected with a parse exception.
		if (source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT && StringUtils.equals(source.getCurrentName(), "project")) {
			project = new ProjectDto(source.nextIntValue(0), null);
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("name".equals(fieldname)) {
					// The project is registered as a reference as soon as its name is known. Later
					// reference lookups during the same import can then find it.
					project.setName(StringUtils.trimToNull(source.nextTextValue()));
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
			// Any other object layout, or a non-object value, aborts the import instead of being
			// skipped.
			throw new JsonParseException("Current object to parse is not a project configuration", source.getTokenLocation());
		}
		return project;
	}

	public ProjectDto nextProject() throws IOException {
		ProjectDto project = null;
		if (source.nextToken() == JsonToken.START_OBJECT)
    {project = readProject();}
		else
    {source.skipChildren();}
		return project;
	}
}
