package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.util.JsonImportExport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Serves project template export and import, role administration and project listing; templates
 * are JSON, or Smile when the file ends in .bson or .smile.
 */
@Controller
public class ProjectController extends AbstractJsonController {
	/**
	 * Smile is the binary JSON encoding written for binary exports and read back for .bson and
	 * .smile files.
	 */
	protected static final ObjectMapper smileMapper = new ObjectMapper(new SmileFactory());

	private static final String[] smileSuffixes = new String[] { ".bson", ".smile" };
	/**
	 * Any name ending in one of these is read as a raw template; every other file is tried as a
	 * zip archive.
	 */
	private static final String[] templateSuffixes = new String[] { ".json", ".bson", ".smile" };

	public static final Logger logger = Logger.getLogger(ProjectController.class);

	/**
	 * Categories.
	 */
	public static final List<String> categories = Collections.unmodifiableList(Arrays.asList(
		/*  0 */ "Communications",
		/*  1 */ "Collaborative",
		/*  2 */ "Database",
		/*  3 */ "Desktop",
		/*  4 */ "Education",
		/*  5 */ "Internet",
		/*  6 */ "Multimedia",
		/*  7 */ "Office",
		/*  8 */ "Printing",
		/*  9 */ "Scrum",
		/* 10 */ "System Development",
		/* 11 */ "Editors",
		/* 12 */ "Other"
	));

	@Autowired
	private SearchManager searchManager;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private RoleDaoImpl roleDao;

	@Autowired
	private UsersAndGroupsController usersAndGroupsController;

	@Autowired
	private ApplicationContext applicationContext;

	@RequestMapping(value = "/proj/admin/exportAsTemplate.spr", method = {RequestMethod.POST}, produces = "application/zip")
	public void exportProjectAsTemplate(HttpServletRequest request, final HttpServletResponse response, @RequestParam(value = "proj_id") Integer projectId,
			@RequestParam(value = "binary", required = false) Boolean binary,
			@RequestParam(value = "options", required = false) final String options,
			@RequestParam(value = "selectedTrackers", required = false) final String selectedTrackers) throws IOException, AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final EntityCache cache = EntityCache.getInstance(user);
		final ProjectDto project = cache.getProject(projectId);
		if (project != null && cache.hasPermission(project, ProjectPermission.project_admin)) {
			try {
				projectManager.doInTransaction(new TransactionCallback<ProjectConfiguration>() {

					@Override
					public ProjectConfiguration doInTransaction(TransactionStatus transaction) throws Exception {
						final JsonImportExport.ProjectImportExportOption exportProperties = castJSON(parseJSON(options), JsonImportExport.ProjectImportExportOption.class);
						// Stays null when no options are sent or skipTrackers is off, which is
						// passed on to getConfiguration unchanged.
						List<Integer> selectedTrackerIds = null;
						if (exportProperties != null) {
							// Associations are always exported, whatever the caller sent in the
							// options.
							exportProperties.setSkipAssosiations(false); // Disable fields that should never skip when exporting a project.
							if (exportProperties.isSkipTrackers()) {
								// With skipTrackers set, a missing selectedTrackers gives an empty
								// id list rather than null, so no trackers are chosen; non-numeric
								// parts such as "3,x,5" are dropped, giving [3, 5].
								final String[] trackerParts = selectedTrackers != null ? selectedTrackers.split(",") : new String[0];
								selectedTrackerIds = new ArrayList<Integer>();
								if (trackerParts != null) {
									for (String trackerPart : trackerParts) {
										Integer currentId = Common.tryToCreateInteger(trackerPart);
										if (currentId != null) {
											selectedTrackerIds.add(currentId);
										}
									}
								}
							}
						}
						final ProjectConfiguration configuration = projectManager.getConfiguration(user, project, selectedTrackerIds);
						// Spaces and both slash kinds become underscores so the project name can
						// serve as a file name in the header and the zip entry; "A/B C" gives
						// "A_B_C".
						String fileName = StringUtils.replaceEach(project.getName(), new String[] { " ", "/", "\\" }, new String[] { "_", "_", "_" });

						response.setCharacterEncoding("UTF-8");
						response.setHeader("Content-type", "application/zip");
						response.setHeader("Content-disposition", "attachment; filename=" + fileName + ".zip");

						ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
						try {
							zip.setMethod(ZipOutputStream.DEFLATED);
							// The entry suffix must match the format chosen below, because readers
							// pick the Smile or JSON parser from the file suffix alone.
							zip.putNextEntry(new ZipEntry(fileName + (Boolean.TRUE.equals(binary) ? ".bson" : ".json")));
							try {
								JsonGenerator generator;
								if (Boolean.TRUE.equals(binary)) {
									generator = smileMapper.getFactory().createGenerator(zip).setCodec(smileMapper);
								} else {
									generator = new JsonFactory().createGenerator(zip).useDefaultPrettyPrinter().setCodec(jsonMapper);
								}
								// The generator must not close the target: closing it would close
								// the zip stream before closeEntry, finish and flush run, leaving
								// the archive without its central directory.
								generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
								try {
									final JsonImportExport exporter = new JsonImportExport(generator, "project", ControllerUtils.getApplicationContext(request.getServletContext()));
									exporter.setUser(user);
									exporter.setProjectImportExportOption(exportProperties);
									try {
										exporter.writeProjectConfiguration(configuration);
									} finally {
										IOUtils.closeQuietly(exporter);
									}
								} finally {
									IOUtils.closeQuietly(generator);
								}
							} finally {
								try {
									zip.closeEntry();
								} catch (Exception e) {
									logger.warn("Closing Zip entry failed: " + fileName + (Boolean.TRUE.equals(binary) ? ".bson" : ".json"), e);
								}
							}
						} finally {
							try {
								zip.finish();
							} catch (Exception e) {
								logger.warn("Finishing zip failed!", e);
							}
							try {
								zip.flush();
							} catch (Exception e) {
								logger.warn("Flushing zip failed!", e);
							}
						}

						return configuration;
					}
				});
			} catch (Exception e) {
				logger.warn("Failed to create ZIP file for porject: " + project.toString(), e);
			}
		} else {
			throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", (user != null ? user.getName() : "--")));
		}
	}

	/**
	 * Returns the first project found in a raw template file or in the first matching zip entry,
	 * or null for a null file, a non-zip file, or a zip with no template entry.
	 */
	public ProjectDto previewProjectTemplate(File template) throws Exception {
		ProjectDto result = null;
		if (template != null) {
			String fileName = StringUtils.trimToEmpty(template.getName()).toLowerCase();
			if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
				result = readProject(fileName, new FileInputStream(template));
			} else {
				try {
					ZipFile zip = new ZipFile(template);
					try {
						for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
							ZipEntry entry = entries.nextElement();
							fileName = StringUtils.trimToEmpty(entry.getName()).toLowerCase();
							if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
								result = readProject(fileName, zip.getInputStream(entry));
								break;
							}
						}
					} finally {
						zip.close();
					}
				} catch (ZipException e) {
					// Not a zip file.
				}
			}
		}
		return result;
	}

	/**
	 * Files are checked in map order and the first one giving a result wins; a template-named file
	 * ends the search even when it holds no project.
	 */
	public ProjectDto previewProjectTemplate(UploadStorage.UploadConversation upload) throws Exception {
		ProjectDto result = null;
		if (upload != null) {
			Map<String, File> files = upload.getFilesMap();
			if (files != null && files.size() > 0) {
				for (Iterator<Map.Entry<String, File>> iter = files.entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry<String, File> file = iter.next();
					String fileName = StringUtils.trimToEmpty(file.getKey()).toLowerCase();
					if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
						result = readProject(fileName, new FileInputStream(file.getValue()));
						break;
					}
					// Files without a template suffix fall back to the zip lookup.
					result = previewProjectTemplate(file.getValue());
					if (result != null) {
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The format is chosen by suffix alone; callers pass the name already lower-cased, so ".SMILE"
	 * matches too.
	 */
	protected JsonParser getJsonParser(String fileName, InputStream input) throws JsonParseException, IOException {
		JsonParser parser = null;
		if (StringUtils.endsWithAny(fileName, smileSuffixes)) {
			parser = smileMapper.getFactory().createParser(input);
			parser.setCodec(smileMapper);
		} else {
			parser = new JsonFactory().createParser(input);
			parser.setCodec(jsonMapper);
		}
		return parser;
	}

	/**
	 * Closes importer, parser and input in that order, the input even when parsing fails.
	 */
	private ProjectDto readProject(String name, InputStream input) throws IOException {
		ProjectDto project = null;
		try {
			JsonParser parser = getJsonParser(name, input);
			try {
				JsonImportExport importer = new JsonImportExport(parser, "project", applicationContext);
				try {
					project = importer.nextProject();
				} finally {
					importer.close();
				}
			} finally {
				parser.close();
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
		return project;
	}

	/**
	 * Same lookup rules as previewProjectTemplate, but reads the full configuration and applies
	 * the given skip options.
	 */
	public ProjectConfiguration importProjectTemplate(File template, final JsonImportExport.ProjectImportExportOption skip) throws Exception {
		ProjectConfiguration result = null;
		if (template != null) {
			String fileName = StringUtils.trimToEmpty(template.getName()).toLowerCase();
			if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
				result = readProjectConfiguration(fileName, new FileInputStream(template), skip);
			} else {
				try {
					ZipFile zip = new ZipFile(template);
					try {
						for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
							ZipEntry entry = entries.nextElement();
							fileName = StringUtils.trimToEmpty(entry.getName()).toLowerCase();
							if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
								result = readProjectConfiguration(fileName, zip.getInputStream(entry), skip);
								break;
							}
						}
					} finally {
						zip.close();
					}
				} catch (ZipException e) {
					// Not a zip file.
				}
			}
		}
		return result;
	}

	/**
	 * Same search order as the preview for uploads: map order, first template-named file ends the
	 * search.
	 */
	public ProjectConfiguration importProjectTemplate(UploadStorage.UploadConversation upload, final JsonImportExport.ProjectImportExportOption skip) throws Exception {
		ProjectConfiguration result = null;
		if (upload != null) {
			Map<String, File> files = upload.getFilesMap();
			if (files != null && files.size() > 0) {
				for (Iterator<Map.Entry<String, File>> iter = files.entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry<String, File> file = iter.next();
					String fileName = StringUtils.trimToEmpty(file.getKey()).toLowerCase();
					if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
						result = readProjectConfiguration(fileName, new FileInputStream(file.getValue()), skip);
						break;
					}
					result = importProjectTemplate(file.getValue(), skip);
					if (result != null) {
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Closes importer, parser and input in that order, the input even when reading fails.
	 */
	private ProjectConfiguration readProjectConfiguration(String name, InputStream input, final JsonImportExport.ProjectImportExportOption skip) throws IOException {
		ProjectConfiguration config = null;
		try {
			JsonParser parser = getJsonParser(name, input);
			try {
				JsonImportExport importer = new JsonImportExport(parser, "project", skip, applicationContext);
				try {
					config = importer.nextProjectConfiguration();
				} finally {
					importer.close();
				}
			} finally {
				parser.close();
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
		return config;
	}

	/**
	 * Return list of roles configured on the server.
	 */
	@RequestMapping(value = "/roles", method = RequestMethod.GET)
	@ResponseView
	public List<RoleDto> getRoles(HttpServletRequest request) {
		return roleDao.findAll();
	}

	/**
	 * Create a role
	 */
	@RequestMapping(value = "/role", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public RoleDto createRole(HttpServletRequest request, @RequestView("RoleDetails") RoleDto role) throws AccessRightsException {
		usersAndGroupsController.checkUserIsSystemAdministrator(request);
		if (role == null || StringUtils.isBlank(role.getName())) {
			throw new IllegalArgumentException("role.name is null");
		}

		// Lookup by name also matches numeric ids and localized labels through getRole.
		RoleDto result = null;
		try {
			result = getRole(request, role.getName());
		} catch (ResourceNotFoundException ex) {
			result = roleDao.getRole(role.getName(), role.getDescription());
		}
		return result;
	}

	/**
	 * Update a role
	 */
	@RequestMapping(value = "/role", method = RequestMethod.PUT)
	@ResponseView
	public void updateRole(HttpServletRequest request, @RequestView("RoleDetails") RoleDto role) throws AccessRightsException {
		usersAndGroupsController.checkUserIsSystemAdministrator(request);
		// An update needs an id; a role without one is reported as not found instead of being
		// created.
		if (role == null || role.getId() == null) {
			throw new ResourceNotFoundException("/role");
		}

		roleDao.update(role);
	}

	/**
	 * Delete a role
	 *
	 * @param roleIdOrName may be the id of the role or the actual role name
	 */
	@RequestMapping(value = "/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteRole(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		usersAndGroupsController.checkUserIsSystemAdministrator(request);

		// Throws ResourceNotFoundException before any delete if no role matches.
		RoleDto role = getRole(request, roleIdOrName);

		roleDao.delete(role.getId());
	}

	/**
	 * Get one role.
	 *
	 * @param roleIdOrName may be the id of the role or the actual role name
	 */
	@RequestMapping(value = "/role/{roleIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView(value = "RoleDetails")
	public RoleDto getRole(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName) {
		RoleDto role = null;
		try {
			role = roleDao.findById(Integer.valueOf(roleIdOrName));
		} catch (NumberFormatException ex) {
			// Not a number,
			role = null;
		}
		if (role == null) {
			role = roleDao.findByName(roleIdOrName);
		}
		if (role == null) {
			//Testing for localized value
			for (RoleDto check : roleDao.findAll()) {
				String localName = projectManager.getText(request.getLocale(), "role." + check.getName() + ".label", check.getName());
				if (StringUtils.equalsIgnoreCase(roleIdOrName, check.getName()) || StringUtils.equalsIgnoreCase(roleIdOrName, localName)) {
					role = check;
					break;
				}
			}
		}

		if (role == null) {
			throw new ResourceNotFoundException("/role/" + roleIdOrName);
		}

		return role;
	}

	/**
	 * Returns the json schema for use with a Role dto.
	 */
	@RequestMapping(value = "/role/schema", method = RequestMethod.GET)
	@ResponseView(value = "RoleDetails")
	public Class<RoleDto> describeRole(HttpServletRequest request) {
		return RoleDto.class;
	}

	/**
	 * Fetch all the projects, which are accessible by the user.
	 */
	@RequestMapping(value = "/proj/ajax/projects.spr", method = RequestMethod.GET)
	@ResponseView("NamedDto")
	public List<ProjectDto> getAllUserProjects(HttpServletRequest request, @RequestParam(value = "currentFirst", required = false) Boolean currentFirst) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<ProjectDto> projects = getUserProjects(user, user, Boolean.FALSE);
		if (projects != null && projects.size() > 1 && Boolean.TRUE.equals(currentFirst)) {
			ProjectDto current = ControllerUtils.getCurrentProject(request);
			if (current != null && projects.remove(current)) {
				projects.add(0, current); //Adding project to the front
			}
		}
		return projects;
	}

	@RequestMapping(value = "/proj/ajax/projectsWithCategory.spr", method = RequestMethod.POST)
	@ResponseView("NamedDto")
	public List<ProjectDto> getUserProjectsWithCategory(HttpServletRequest request, @RequestBody JsonNode categoryArray) {
		List<ProjectDto> projects = getAllUserProjects(request, Boolean.FALSE);
		if (projects != null && projects.size() > 0 && categoryArray != null && categoryArray.isArray() && categoryArray.size() > 0) {
			Set<String> categories = new TreeSet<String>();
			for (Iterator<JsonNode> cit = categoryArray.elements(); cit.hasNext();) {
				String category = getString(cit.next(), "category");
				if (category != null) {
					categories.add(category);
				}
			}
			if (categories.size() > 0) {
				for (Iterator<ProjectDto> pit = projects.iterator(); pit.hasNext();) {
					ProjectDto project = pit.next();
					// Projects without a category are always dropped once a filter applies.
					if (project.getCategory() == null || !categories.contains(project.getCategory())) {
						pit.remove();
					}
				}
			}
		}
		return projects;
	}

	@RequestMapping(value = "/projects", method = RequestMethod.GET)
	@ResponseView("ProjectOverview")
	public List<ProjectDto> getProjects(HttpServletRequest request,
			@RequestParam(value = "category", required = false) String category,
			@RequestParam(value = "filter", required = false) String filter) throws IndexSearcherFactory.SearchNotAvailableException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Criteria criteria = new Criteria();

		// A filter that yields no search hits returns an empty list at once instead of leaving the
		// criteria unset, which would list every project.
		if ((filter = StringUtils.trimToNull(filter)) != null) {
			final String[] fields = { "text", "text", "text" };
			final Collection<Integer> projectIds = searchManager.search(filter, ProjectDto.class, fields, null);
			if (projectIds == null || projectIds.isEmpty()) {
				return Collections.emptyList();
			} else {
				criteria.add(Restrictions.in("project.proj_id", projectIds));
			}
		}

		if ((category = StringUtils.trimToNull(category)) != null) {
			// The category may be given in its localized form; it is normalized for the request
			// locale before matching.
			criteria.add(Restrictions.eq("project.topic", normalizeCategory(request.getLocale(), category)));
		}

		List<ProjectDto> projects;
		// With neither filter nor category, all projects visible to the user are returned.
		if (criteria.hasCriteria()) {
			projects = projectDao.findByCriteria(user, criteria);
		} else {
			projects = projectManager.findAll(user);
		}

		return projects;
	}

	@RequestMapping(value = "/projects/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("ProjectOverviewPage")
	public PaginatedDtoList<ProjectDto> getProjectsPage(HttpServletRequest request, @PathVariable("pageNo") int pageNo,
			@RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "category", required = false) String category,
			@RequestParam(value = "filter", required = false) String filter) throws IndexSearcherFactory.SearchNotAvailableException {
		List<ProjectDto> projects = getProjects(request, category, filter);
		// The page number is at least 1; page size defaults to 100 and is clamped to 1..500, so 0
		// gives 1 and 1000 gives 500.
		return PaginatedDtoList.getPage(projects, new PaginatedDtoList<ProjectDto>(Math.max(1, pageNo),
					(pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100), null, 0));
	}

	@RequestMapping(value = "/projects/qualifier/{qualifier:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectOverview")
	public List<ProjectDto> findQualifiedProjects(HttpServletRequest request, @PathVariable("qualifier") String qualifier) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		return projectManager.findProjects(user, qualifier);
	}
}
