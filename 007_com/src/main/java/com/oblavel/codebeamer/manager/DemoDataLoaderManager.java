/*
 * Finds demo-data packs (zip files in a demo-data folder), expands a chosen pack and fills a
 * project with its content. The request-taking lookups first resolve the folder, then map each
 * pack's base name to its file. The pack is expanded and a callback is run on the extracted
 * directory, either to read the pack's description or to run the loaders for wiki pages,
 * documents, tracker items and source repositories in turn. Separate static helpers read a project
 * configuration from a JSON or zipped-JSON template and pick free project names, keys and
 * repository names, reserving project names and keys in a shared one-hour cache.
 */
package com.oblavel.codebeamer.manager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.DocxToWikiPageContentConverter;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.docs.UploadDocumentController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.flow.DocxToTrackerImporter;
import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.manager.util.JsonImportExport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.servlet.docs.DocumentAttributesForm;
import com.oblavel.codebeamer.text.docx.DocxParsingContext;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.MultiValue;
import com.oblavel.codebeamer.wiki.document.ExtendedElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;

/**
 * Loads demo data based on pre-defined demo-data packs.
 */
public class DemoDataLoaderManager {

	private static final Logger logger = Logger.getLogger(DemoDataLoaderManager.class);

	@Autowired
	private UploadDocumentController uploadDocumentController;

	@Autowired
	private DocxToWikiPageContentConverter docxToWikiPageContentConverter;

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Autowired
	private ScmRepositoryDao scmRepositoryDao;

	@Autowired
	private UploadStorage uploadStorage;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private TrackerDao trackerDao;

	@Autowired
	private ApplicationContext applicationContext;

	public static final String DEMO_DATA_FOLDER_NAME = "/demodata/";

	private static final String EXTENSION = "zip";

	/**
	 * When set through setDemoDataFolder this folder replaces the servlet-context lookup, so packs
	 * can be read without a deployed web application.
	 */
	private File demoDataFolderOverride = null;

	private static final String DEMO_DATA_PACK_DESCRIPTION_FILE = "description.txt";

	/**
	 * Returns null, after a warning, when the folder is missing or not a directory; callers treat
	 * null as "no packs available".
	 */
	private File getDemoDataFolder(HttpServletRequest request) {
		File folder = null;
		if (demoDataFolderOverride != null) {
			folder = demoDataFolderOverride;
		} else {
			// getSession() creates a session if the request has none; getRealPath returns null
			// when the path cannot be mapped to a real directory, which leads to the null result
			// below.
			ServletContext servletContext = request.getSession().getServletContext();
			String path = servletContext.getRealPath(DEMO_DATA_FOLDER_NAME);
			folder = (path == null ? null : new File(path));
		}

		if (folder == null || !folder.exists() || !folder.isDirectory()) {
			logger.warn("Demo-data folder is not found at " + DEMO_DATA_FOLDER_NAME + ", no demo-data pack is available! Folder:"
					+ (folder == null ? null : folder.getAbsolutePath()));
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Demo-data folder's path is: <" + folder.getAbsolutePath() + ">");
		}
		return folder;
	}

	public void setDemoDataFolder(File demoDataFolder) {
		this.demoDataFolderOverride = demoDataFolder;
	}

	/**
	 * Builds a TreeMap so pack names come back sorted; an empty map is returned when the folder is
	 * absent.
	 */
	private SortedMap<String, File> getDemoDataFiles(HttpServletRequest request) {
		TreeMap<String, File> result = new TreeMap<String, File>();
		File demoDataFolder = getDemoDataFolder(request);
		if (demoDataFolder == null) {
			return result;
		}
		for (File file : demoDataFolder.listFiles()) {
			String name = file.getName();
			String extension = FilenameUtils.getExtension(name);
			// The extension test ignores case, so "Demo.ZIP" counts as a pack. Two entries with
			// the same base name, such as "A.zip" and "A.Zip", share one key and the one listed
			// last wins.
			if (EXTENSION.equalsIgnoreCase(StringUtils.trimToEmpty(extension))) {
				String demoDataName = FilenameUtils.getBaseName(name);
				// A directory named like a zip file is also put in the map here;
				// getDemoDataPackFile filters it out with its isFile check.
				result.put(demoDataName, file);
			} else {
				logger.info("Ignoring file, because this is not a zip file:" + name);
			}
		}
		logger.info("Found demo-data in folder:< " + demoDataFolder.getAbsolutePath() + "> are: <" + result + ">");
		return result;
	}

	/**
	 * Scans the demo data folder for zip files. Uses the names of the zip file
	 * as template name where the names are: <Name without extension, not-null,>
	 */
	public List<String> getDemoDataPackNames(HttpServletRequest request) {
		// Each call rescans the folder, so packs added or removed on disk show up without a
		// restart.
		SortedMap<String, File> demoDataFiles = getDemoDataFiles(request);
		return new ArrayList<String>(demoDataFiles.keySet());
	}

	/**
	 * Holds what is read from a pack without loading it: only the default project description
	 * taken from description.txt, which stays null when that file is absent or unreadable.
	 */
	public static class DemoDataPack {

		private String defaultProjectDescription;

		public DemoDataPack() {
		}

		public String getDefaultProjectDescription() {
			return this.defaultProjectDescription;
		}

		public void setDefaultProjectDescription(String defaultProjectDescription) {
			this.defaultProjectDescription = defaultProjectDescription;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

	}

	/**
	 * Finds the file which will be loaded as demo data. We used the name(without
	 * extension) as a name for the demo-data pack.
	 */
	public File getDemoDataPackFile(HttpServletRequest request, String name) {
		// A null or unknown name gives a null file from the map and ends in the warning and null
		// result below.
		SortedMap<String, File> demoDataFiles = getDemoDataFiles(request);

		File file = demoDataFiles.get(name);
		if (file == null || !file.exists() || !file.isFile()) {
			logger.warn("The file <" + file + "> does not exist or not a simple file. Can not use it as demo data file <" + name + ">");
			return null;
		}
		return file;
	}

	/**
	 * Tells if the file is the "Default-Project" pack, the fallback template of a clean project.
	 */
	public static boolean isDefaultProjectTemplate(String fileName) {
		// Compares the base name case-sensitively, so "Default-Project.zip" and
		// "/x/Default-Project" match, but "default-project.zip" does not.
		return "Default-Project".equals(FilenameUtils.getBaseName(fileName));
	}

	/**
	 * Returns a {@link DemoDataPack} for the demo-data pack named <name>
	 *
	 * @param name
	 *            must be not null and must be an existing pack's name
	 * @throws IOException
	 */
	public DemoDataPack getDemoDataPack(String name, HttpServletRequest request) throws IOException {
		// Returns null when no pack with this name exists, because processDemoDataPack does so
		// before the callback ever runs.
		DemoDataPack demoDataPack = processDemoDataPack(name, request, new Function<File, DemoDataPack>() {
			public DemoDataPack apply(@Nullable File extractDirectory) {
				DemoDataPack _demoDataPack = new DemoDataPack();
				try {
					File descriptionFile = new File(extractDirectory, DEMO_DATA_PACK_DESCRIPTION_FILE);
					if (descriptionFile.exists()) {
						// The whole description file becomes the description text; a read failure
						// is only logged and leaves the description null.
						String description = Common.readFileToString(descriptionFile);
						_demoDataPack.setDefaultProjectDescription(description);
					}
				} catch (IOException ex) {
					logger.info("Failed to load <" + DEMO_DATA_PACK_DESCRIPTION_FILE + ">, ignoring it. ", ex);
				}
				return _demoDataPack;
			};

		});
		return demoDataPack;
	}

	/**
	 * Shared entry point for every use of a pack: it resolves the file by name, and the callback
	 * receives the directory the pack is extracted to, and its result is passed back unchanged. A
	 * missing pack yields null without calling the callback.
	 */
	private <T> T processDemoDataPack(String name, HttpServletRequest request, Function<File, T> process) throws IOException {
		File demoDataPackFile = getDemoDataPackFile(request, name);
		if (demoDataPackFile == null) {
			return null;
		}

		logger.info("Processing demo data pack <" + name + "> from file <" + demoDataPackFile.getAbsolutePath() + ">");
		ServletContext servletContext = request.getSession().getServletContext();

		InputStream stream = new BufferedInputStream(new FileInputStream(demoDataPackFile));
		// The stream and the pack's file name are handed to Common.expandStreamAndProcess together
		// with the callback; its result is what this method returns.
		T result = Common.expandStreamAndProcess(servletContext, demoDataPackFile.getName(), stream, null, process);
		return result;
	}

	public List<Object> loadDemoDataPack(final UserDto user, final ProjectDto project, String name, HttpServletRequest request) throws IOException {
		// The result is null when the pack is missing; otherwise it mixes wiki pages, artifacts,
		// tracker items and repositories in load order.
		List<Object> entities = processDemoDataPack(name, request, getFileProcessors(user, project, request));
		// Info messages gathered in the request while loading are written to the log and then
		// removed from the request's global messages.
		logAndClearGlobalMessages(request);
		return entities;
	}

	private Function<File, List<Object>> getFileProcessors(final UserDto user, final ProjectDto project, final HttpServletRequest request) {
		return new Function<File, List<Object>>() {
			@Nullable
			public List<Object> apply(@Nullable File extractDirectory) {
				List<Object> result = new ArrayList<Object>();
				// Loaders run in this fixed order: wikis, documents, trackers, source code. Each
				// loader catches its own failures and returns an empty collection, so one failing
				// section does not stop the rest.
				result.addAll(loadWikis(user, project, extractDirectory, request));
				result.addAll(loadDocuments(user, project, extractDirectory, request));
				result.addAll(loadTrackers(user, project, extractDirectory, request));
				result.addAll(loadSourceCode(user, project, extractDirectory, request));
				return result;
			}
		};

	}

	private void logAndClearGlobalMessages(HttpServletRequest request) {
		GlobalMessages gm = GlobalMessages.getInstance(request);
		gm.getInfoMessages().logToLog4j(logger);
		gm.getInfoMessages().clear();
	}

	/**
	 * Returns the named subdirectory of the extracted pack, or null with a warning when the pack
	 * has no such directory, which makes that content type optional.
	 */
	private File findRequiredDirectory(File extractDirectory, String dirName) {
		File dir = new File(extractDirectory, dirName);
		if (dir.exists() && dir.isDirectory()) {
			return dir;
		}

		logger.warn("Can not find " + dirName + " directory in the demo data pack");
		return null;
	}

	/**
	 * Loading the wikis from the demo data pack. Each file of the wiki folder
	 * is converted to wiki page content of a new child page of the project's
	 * home page.
	 */
	protected Collection<WikiPageDto> loadWikis(UserDto user, ProjectDto project, File extractDirectory, HttpServletRequest request) {
		try {
			File wikidir = findRequiredDirectory(extractDirectory, "wiki");
			if (wikidir == null) {
				return Collections.emptyList();
			}

			// Every imported page is attached under the project's home page, which is looked up or
			// created once before the loop.
			WikiPageDto projectHomePage = wikiPageManager.findOrCreateProjectHomePage(user, project, request);
			List<WikiPageDto> wikisCreated = new ArrayList<WikiPageDto>();

			// Import the wikis found in the demo data pack
			for (File file : wikidir.listFiles()) {
				String fileName = file.getName();
				logger.info("Loading file " + fileName + " to a new wiki page");
				try {

					WikiPageDto newPage = new WikiPageDto();
					newPage.setProject(project);
					// The page name is the file's base name, so "Intro.docx" becomes a page called
					// "Intro".
					newPage.setName(FilenameUtils.getBaseName(fileName));
					newPage.setParentPage(projectHomePage);
					boolean success = docxToWikiPageContentConverter.createOrUpdateWikiPageContentFromDocx(user, newPage, fileName, file, request,
							DocxToWikiPageContentConverter.DEFAULT_IMPORT_METHOD);
					// Only pages whose conversion reported success are returned; failed files are
					// skipped, and any exception is logged and the loop continues with the next
					// file.
					if (success) {
						wikisCreated.add(newPage);
					}
				} catch (Throwable th) {
					logger.warn("Failed to load document to wiki page", th);
				}
			}
			return wikisCreated;
		} catch (Throwable th) {
			logger.warn("Exception when loading wikis from demo data pack", th);
			return Collections.emptyList();
		}
	}

	protected List<TrackerItemDto> loadTrackers(UserDto user, ProjectDto project, File extractDirectory, HttpServletRequest request) {
		try {
			File trackersDir = findRequiredDirectory(extractDirectory, "trackers");
			if (trackersDir == null) {
				return Collections.emptyList();
			}
			List<TrackerItemDto> issuesCreated = new ArrayList<TrackerItemDto>();
			for (File file : trackersDir.listFiles()) {
				String fileName = file.getName();

				logger.info("Loading file <" + fileName + "> to a tracker");
				// The file's base name must equal the name of a tracker already in the project,
				// for example "Requirements.docx" feeds the tracker "Requirements"; unmatched
				// files are skipped.
				String trackerName = FilenameUtils.getBaseName(fileName);
				TrackerDto tracker = findTrackerByName(project, trackerName);
				if (tracker == null) {
					logger.warn("Tracker <" + trackerName + "> not found, skipping file");
					continue;
				}
				// Only Word documents are imported; any other format is logged and ignored.
				if (DocxToWikiPageContentConverter.isDocxFile(fileName, request, false)) {
					issuesCreated.addAll(importIssuesFromWord(user, tracker, file, request));
				} else {
					logger.warn("Unknown extension/format for file <" + fileName + "> skipping it");
				}
			}
			return issuesCreated;
		} catch (Throwable th) {
			logger.warn("Exception when loading wikis from demo data pack", th);
			return Collections.emptyList();
		}
	}

	/**
	 * Imports items from word document into the given tracker.
	 */
	private Collection<? extends TrackerItemDto> importIssuesFromWord(UserDto user, final TrackerDto tracker, File file, HttpServletRequest request) {
		try {
			// The anonymous subclass sends every element of the document to the single given
			// tracker instead of choosing a tracker per element.
			DocxToTrackerImporter importer = new DocxToTrackerImporter(user, request) {
				@Override
				protected TrackerDto getTrackerForElement(ExtendedElement element) {
					// The <tracker> is used for all the elements in the word document
					return tracker;
				}
			};
			// Import errors are caught below and give an empty collection, so one bad document
			// does not stop the other tracker files.
			return importer.importFromWord(file, new DocxParsingContext(user, request), null);
		} catch (Throwable th) {
			logger.warn("Failed to import word document <" + file.getAbsolutePath() + ">", th);
			return Collections.emptyList();
		}
	}

	private TrackerDto findTrackerByName(ProjectDto project, String name) {
		return trackerDao.findByNameAndProjectId(name, project.getId());
	}

	protected Collection<ArtifactDto> loadDocuments(UserDto user, ProjectDto project, File extractDirectory, HttpServletRequest request) {
		try {
			ArtifactDto root = new ArtifactDto();
			root.setProject(project);

			// Documents are not a directory but one zip archive at the top level of the pack.
			String DOCUMENTS_ZIP = "documents.zip";

			File documents = new File(extractDirectory, DOCUMENTS_ZIP);
			if (!documents.exists() || !documents.isFile()) {
				logger.warn("documents.zip is not found in demo data pack!");
				return Collections.emptyList();
			}

			DocumentAttributesForm form = new DocumentAttributesForm();

			form.setProjId(project.getId());
			// With extract set, the uploaded archive is unpacked into the project's documents
			// rather than stored as one file.
			form.setExtract(true);

			MultiValue<ArtifactDto, List<ArtifactDto>> artifactsLoaded;
			try {
				artifactsLoaded = uploadDocumentController.uploadFile(request, user, form, documents.getName(), documents);
			} catch (Exception e) {
				logger.warn("Failed to load documents", e);
				return Collections.emptyList();
			}
			// A missing result or empty right side counts as "nothing loaded"; the right side is
			// the list of artifacts handed back to the caller.
			if (artifactsLoaded == null || artifactsLoaded.getRight() == null) {
				return Collections.emptyList();
			}
			return artifactsLoaded.getRight();
		} catch (Throwable th) {
			logger.warn("Exception when loading documents from demo data pack", th);
			return Collections.emptyList();
		}
	}

	protected Collection<ScmRepositoryDto> loadSourceCode(UserDto user, ProjectDto project, File extractDirectory, HttpServletRequest request) {
		try {
			File sourcecodeDir = findRequiredDirectory(extractDirectory, "sourcecode");
			if (sourcecodeDir == null) {
				return Collections.emptyList();
			}

			CreateProjectForm command = new CreateProjectForm();
			// Maps each repository type to "true" when it can be used, or to a text explaining why
			// not; the file extension is looked up here as the repository type.
			Map<String, String> availableRepositories = command.initAvailableScmSystems(scmRepositoryManager, request, messageSource);
			List<ScmRepositoryDto> repositoriesCreated = new ArrayList<ScmRepositoryDto>();
			for (File file : sourcecodeDir.listFiles()) {
				String fileName = file.getName();
				logger.info("Loading file " + fileName + " to a source repository");
				try {

					String baseName = FilenameUtils.getBaseName(fileName);
					String extension = FilenameUtils.getExtension(fileName);
					// For "apple.git" the type is "git" and the repository name starts from
					// "apple"; an extension not in the map is ignored.
					String available = availableRepositories.get(extension);
					if (available == null) {
						logger.warn("Ignoring file <" + fileName
								+ "> , because this is has an unknown or unsupported extension. The extension of file should be the repository type like 'apple.git'");
					} else {
						// Any value other than "true" is a reason the type is unavailable and is
						// only logged.
						if (!"true".equals(available)) {
							logger.warn("Can not load source code repository because this kind of repository is not available, because: <" + available + ">");
						} else {
							ScmRepositoryDto repository = loadScmDumpFile(user, project, file, baseName, extension, request);
							if (repository != null) {
								repositoriesCreated.add(repository);
							}
						}
					}
				} catch (Throwable th) {
					logger.warn("Failed to load source repository", th);
				}
			}
			return repositoriesCreated;
		} catch (Throwable th) {
			logger.warn("Exception when loading source code from demo data pack", th);
			return Collections.emptyList();
		}
	}

	/**
	 * Creates one new repository in the project from a dump file, returning whatever the create
	 * job returns; null results are skipped by the caller.
	 */
	private ScmRepositoryDto loadScmDumpFile(UserDto user, ProjectDto project, File file, String baseName, String extension, HttpServletRequest request) {
		CreateProjectForm command = new CreateProjectForm();
		ControllerUtils.autoWire(command, request);

		command.setScmRepositoryManager(scmRepositoryManager);

		command.setType(extension);
		// Repository names are made unique with a "-" suffix: if "apple" and "apple-1" exist, the
		// repository is named "apple-2".
		command.setRepositoryName(generateNonExistingName(baseName, "-", new Predicate<String>() {
			public boolean apply(@Nullable String repoName) {
				ScmRepositoryDto repo = scmRepositoryDao.findByName(null, repoName);
				return repo != null;
			}
		}));

		command.setCreateNewRepository(true);
		command.setUserDto(user);
		command.setProjectId(project.getId());

		// Add the scm dump file
		uploadStorage.addTempFile(user, command.getUploadConversationId(), file.getName(), file);
		// Running in the foreground makes the job finish within this call, so its repository can
		// be returned directly.
		command.setCreateProjectInBackgroundJob(false);

		return command.runCreateRepositoryJob(request, user, project, true);
	}

	/**
	 * Returns the name itself when free, otherwise appends separator and 1, 2, 3… until the
	 * predicate says a candidate is free. The loop has no upper bound and ends only when the
	 * predicate returns false.
	 */
	public static String generateNonExistingName(String name, String separator, Predicate<String> isExisting) {
		if (!isExisting.apply(name)) {
			return name;
		}

		int i = 1;
		while (true) {
			String generatedName = name + separator + i;
			if (!isExisting.apply(generatedName)) {
				return generatedName;
			}
			i++;
		}
	}

	/**
	 * Returns null for a null template, an empty zip, or a zip whose first entry does not end in
	 * ".json" (case ignored); only that first entry is read.
	 */
	public ProjectConfiguration loadFromJSONTemplateFile(File template) throws Exception {
		if (template == null) {
			return null;
		}

		try {
			ZipFile zip = new ZipFile(template);

			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				if (!entries.hasMoreElements()) {
					return null;
				}

				ZipEntry entry = entries.nextElement();
				String name = StringUtils.trimToEmpty(entry.getName()).toLowerCase();
				if (!name.endsWith(".json")) {
					return null;
				}
				InputStream input = zip.getInputStream(entry);
				// The configuration is read before the finally block closes the zip, so the entry
				// stream is still open while parsing.
				return readProjectConfiguration(input);

			} finally {
				zip.close();
			}
		} catch (ZipException ex) {
			// A file that is not a zip archive is treated as plain JSON and parsed directly.
			InputStream input = new FileInputStream(template);
			return readProjectConfiguration(input);
		}
	}

	/**
	 * Reads one project configuration from the "project" data in the stream; importer, parser and
	 * input are closed in reverse order of opening even when reading fails, and null is returned
	 * when no configuration is found.
	 */
	private ProjectConfiguration readProjectConfiguration(InputStream input) throws IOException {
		ProjectConfiguration config = null;
		try {
			JsonParser parser = new JsonFactory().createJsonParser(input);
			try {
				JsonImportExport importer = new JsonImportExport(parser, "project", applicationContext);

				try {
					config = importer.nextProjectConfiguration();
					if (config != null) {
						return config;
					}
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
	 * Shared by all instances; only the presence of a key matters, and each entry disappears one
	 * hour after it is written.
	 */
	private static Cache<String, String> reservedProjectNameAndKeys = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();

	/**
	 * Reserves a project name or key for an hour, so that concurrently created
	 * projects do not get the same name or key. Returns false if it is already
	 * reserved.
	 */
	private static synchronized boolean reserveProjectNameOrKey(String projectNameOrKey) {
		// A null name or key needs no reservation and is reported as free.
		if (projectNameOrKey == null) {
			return true;
		}
		// Check and put happen inside one synchronized static method, so two threads cannot both
		// reserve the same value within this JVM.
		if (reservedProjectNameAndKeys.getIfPresent(projectNameOrKey) != null) {
			return false;
		}
		reservedProjectNameAndKeys.put(projectNameOrKey, "ANYTHING");
		return true;
	}

	/**
	 * Unique project names use a space separator, for example "Demo", then "Demo 1", "Demo 2".
	 */
	public static String ensureNotExistingProjectName(final ProjectDao projectDao, String _projectName) {
		return generateNonExistingName(_projectName, " ", new Predicate<String>() {
			public boolean apply(String projectName) {
				// A value reserved within the last hour counts as taken even if no project has it
				// yet. A free value is reserved before the database check and stays reserved even
				// when the database shows it is already used.
				if (!reserveProjectNameOrKey(projectName)) {
					return true;
				}

				ProjectDto project = projectDao.findByName(null, projectName, null, null);
				return project != null;
			}
		});
	}

	public static String ensureNotExistingProjectKey(final ProjectDao projectDao, String _keyName) {
		// Keys get a number appended with no separator, for example "DEMO", then "DEMO1", "DEMO2".
		return generateNonExistingName(_keyName, "", new Predicate<String>() {
			public boolean apply(String key) {
				// Already reserved counts as existing, otherwise the database is checked too
				if (!reserveProjectNameOrKey(key)) {
					return true;
				}

				// The key is matched through the key argument of findByName, with the name left
				// null.
				ProjectDto project = projectDao.findByName(null, null, key, null);
				return project != null;
			}
		});
	}
}
