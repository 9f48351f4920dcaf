package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class JsonImportExport extends ImporterSupport implements Closeable {

	/** Helper to parse ISO Dates */
	public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();

	private JsonParser source;

	private JsonGenerator target;

	/**
	 * Parse a project object from input stream and returns with it.
	 * @return
	 * @throws IOException
	 */
	public ProjectConfiguration readProjectConfiguration() throws IOException {
		ProjectConfiguration project = null;

		// Precondition: the parser must be positioned on the START_OBJECT of a project, and the
		// first field must be "project". The short-circuit order matters here, because nextToken()
		// only advances when the current token is START_OBJECT. An empty object, or one whose
		// first field has another name, is rejected with the location of the offending token.
		if (source.getCurrentToken() != JsonToken.START_OBJECT || source.nextToken() == JsonToken.END_OBJECT || !StringUtils.equals(source.getCurrentName(), "project")) {
			throw new JsonParseException("Current object to parse is not a project configuration", source.getTokenLocation());
		}
		// The value of the "project" field becomes the project id. If that value is missing or is
		// not an integer, the id defaults to 0.
		project = new ProjectConfiguration(source.nextIntValue(0));
		project.setArtifacts(new ArrayList<ArtifactConfiguration>());

		String fieldname;
		while (source.nextToken() != JsonToken.END_OBJECT) {
			fieldname = source.getCurrentName();
			if ("name".equals(fieldname)) {
				project.setName(StringUtils.trimToNull(source.nextTextValue()));
				// The project is registered as a reference as soon as its name is known. Fields
				// that come after "name", such as roles or trackers, may rely on this reference,
				// so field order in the input affects how they resolve.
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
				// Dates must be ISO date-times without milliseconds, for example
				// 2020-01-31T10:15:00Z. A missing value or a malformed string makes the parse
				// throw instead of leaving the date unset.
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
				ArtifactDto wikiHomePage = nextArtifact(project, null, null, "wikipage", project.getArtifacts());
				// An imported wiki home page that is not already a dashboard is converted. Its
				// type is changed, and its stored markup is replaced with dashboard content
				// generated from that markup. This relies on nextArtifact having added a
				// configuration for the page to project.getArtifacts(); otherwise getWikiMarkup
				// receives null.
				if (wikiHomePage.isWikiPage() && wikiHomePage.isDashboard() == false) {
					wikiHomePage.setTypeId(31);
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
						// Only pages of type 6 or 31 are collected as top-level pages. All other
						// artifacts read here are still kept in project.getArtifacts().
						if (page != null && (page.isA(6) || page.isA(31))) {
							topLevelPages.add(page);	
						}
					}
					project.setTopLevelPages(topLevelPages);
				}
			} else if ("trackerPage".equals(fieldname) && isImportingWikiPages()) {
				ArtifactDto trackerHomePage = nextArtifact(project, null, null, "wikipage", project.getArtifacts());
				// This is the same conversion as the wiki home page, but it uses type 30 for the
				// tracker home page.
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
					while (source.nextToken() != JsonToken.END_ARRAY) {
						readArtifact(project, null, null, null, project.getArtifacts());
					}
				}
			} else if ("trackers".equals(fieldname)) {
				if (source.nextToken() != JsonToken.START_ARRAY) {
					source.skipChildren();
				} else {
					while (source.nextToken() != JsonToken.END_ARRAY) {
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
				if (source.nextToken() != JsonToken.START_ARRAY) {
					source.skipChildren();
				} else {
					while (source.nextToken() != JsonToken.END_ARRAY) {
						readArtifact(project, null, null, null, project.getArtifacts());
					}
				}
			} else {
				// Unknown fields, and fields whose import option is switched off, are skipped so
				// that parsing stays aligned on the next field name.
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
			// Matching uses reference identity, not equals(), so this finds only the configuration
			// that holds this exact DTO instance. It returns null when there is no match.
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
		// Returns null when there is no content or no input stream. Otherwise the content is
		// decoded as UTF-8, and the stream is closed even if reading fails.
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
		// A null markup leaves the existing content unchanged. Markup longer than 2048 UTF-8 bytes
		// goes through readArtifactContent; smaller markup is held in memory as a byte array.
		if (markup != null) {
			final byte[] bytes = markup.getBytes("UTF-8");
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
		// If the next token is not an object, its whole value is skipped and null is returned.
		// Callers can therefore iterate over an array of projects and ignore entries that are not
		// objects.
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
		// A role with no type or no attributes is not written at all, so the output never contains
		// a role object without its "role" id.
		if (projectRole == null || (type = projectRole.getType()) == null || projectRole.getAttributes() == null) {
			return; // We do nothing.
		}

		target.writeStartObject();
		{
			// "role" must be the first field, because readProjectRole rejects an object whose
			// first field has any other name.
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

			target.writeNumberField("permissions", projectRole.getBitmask());

			// write the members of the role
			List<? extends Principal> members = projectRole.getMembers();
			// An empty or null member list leaves out the "members" field entirely. Members that
			// are neither groups nor users are silently dropped.
			if (members != null && members.size() > 0) {
				target.writeArrayFieldStart("members");
				for (Principal member : members) {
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

		// A role object must start with a "role" field, just as a project must start with
		// "project". Anything else is skipped as a whole value and yields null, which the caller
		// ignores.
		if (source.getCurrentToken() != JsonToken.START_OBJECT || source.nextToken() == JsonToken.END_OBJECT || !StringUtils.equals(source.getCurrentName(), "role")) {
			source.skipChildren();
		} else {
			stereotype = new RoleDto(source.nextIntValue(0));
			// The member list stays an immutable empty list unless a "members" array is present.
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
							if (source.getCurrentToken() == JsonToken.START_OBJECT) {
								// read an anonymous object of a group or another user
								NamedDto member = null;
								while (source.nextToken() != JsonToken.END_OBJECT) {
									fieldname = source.getCurrentName();
									if ("group".equals(fieldname)) {
										member = new NamedDto(source.nextIntValue(0));
									} else if ("user".equals(fieldname)) {
										member = new UserDto(source.nextIntValue(0));
									} else if ("name".equals(fieldname)) {
										// This assumes that "group" or "user" comes before "name"
										// in each member object. If "name" comes first, member is
										// still null here and the call throws a
										// NullPointerException.
										member.setName(StringUtils.trimToNull(source.nextTextValue()));
									} else {
										skipNext(fieldname);
									}
								}
								// Members are resolved by name, not by id, so ids from the
								// exported system are not carried over. A member whose name is
								// missing or cannot be resolved is dropped.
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
					// Any unrecognised field, including any non-object entry inside "members", is
					// skipped so that its value does not cause the following tokens to be misread
					// as field names.
					skipNext(fieldname);
				}
			}
			// The role is looked up by name and description through RoleDaoImpl, while the id read
			// from "role" is also passed along.
			projectRole = new RoleConfiguration(project, stereotype.getId(), RoleDaoImpl.getInstance().getRole(stereotype.getName(), stereotype.getDescription()), specialization, template, permissions, members);
		}
		return projectRole;
	}

}
