package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.SourceDirectoryDao;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectPreferencesDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SourceDirectoryDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SourceFileDaoImpl;
import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceDirectoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolXrefDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DirectoryScanner;
import com.oblavel.codebeamer.utils.OutputStreamConsumer;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.springframework.beans.factory.annotation.Autowired;

public class ImportAndParse {
	private static final Logger log = Logger.getLogger(ImportAndParse.class);

	private static final int BULK_INSERT_SIZE = 150;
	private static final String FIELD_SEPARATOR = "\u0002";
	private static final int STAR_AFTER_EVER_FILE = 5;

	@Autowired
	private ProjectPreferencesDao projectPreferencesDao = ProjectPreferencesDaoImpl.getInstance();
	@Autowired
	private SourceDirectoryDao sourceDirectoryDao = SourceDirectoryDaoImpl.getInstance();
	@Autowired
	private SourceFileDao sourceFileDao = SourceFileDaoImpl.getInstance();
	@Autowired
	private ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();
	
	protected ScmRepositoryDto repository;
	private PrintWriter out;
	private List<File> dirsToParse;
	private ProjectPreferencesDto preferences;
	private ProgressMonitor progressMonitor;

	public ImportAndParse(PrintWriter out, ScmRepositoryDto repository, List<File> dirsToParse, ProgressMonitor progressMonitor) {
		this.out  = out;
		this.repository = repository;
		this.dirsToParse = dirsToParse;
		this.progressMonitor = progressMonitor;

		this.preferences = projectPreferencesDao.findByProjectId(repository.getProject().getId());
	}
	
	public void run() throws IOException {

		printlnBold("Scanning directories...");

		DirectoryScanner ds = new DirectoryScanner(Config.getIgnoredDirs());
		Collection<File> allFoundFiles = ds.listFiles(dirsToParse);
		Collection<File> allFoundDirs = ds.getDirectories();
		NumberFormat fmt = NumberFormat.getInstance();
		printlnBold("Importing " + fmt.format(allFoundFiles.size()) + " files from " + fmt.format(allFoundDirs.size()) + " directories...");

		Map<String, FileGroupDto> extensionMap = collectExtensions();

		//Collect all known files with unknown status
		Map<String, SourceDirectoryDto> knownDirs = collectKnownDirsAndCleanupDisappeared();
		Map<String, SourceFileDto> knownFiles = collectKnownFilesAndCleanupDisappeared();

		//Store new directories into DB
		for (File dir : allFoundDirs) {
			String dir_name = dir.getAbsolutePath().replace('\\', '/'); //Normalize windows paths!!!!
			if (!knownDirs.containsKey(dir_name)) {
				String relativDirname = getRepositoryRelativname(dir_name);
				SourceDirectoryDto directory = new SourceDirectoryDto();
				directory.setName(relativDirname);
				directory.setRepository(repository);
				sourceDirectoryDao.create(directory);

				if (progressMonitor != null)
					progressMonitor.incrementCounter();

				knownDirs.put(dir_name, directory);
				knownDirs.put(relativDirname, directory);
			}
		}

		Date now = new Date();

		List<SourceFileDto> newFiles = new ArrayList<SourceFileDto>();
		List<SourceFileDto> updateFiles = new ArrayList<SourceFileDto>();

		for (File file : allFoundFiles) {
			FileGroupDto fileGroup = getFileGroup(extensionMap, file.getName());
			if (fileGroup == null) {
				log.warn("Can not determine file group for file:" + file.getName());
				continue;
			}

			final SourceFileDto sourceFile = buildFileBasicInfo(knownFiles, knownDirs, fileGroup, file);
			sourceFile.setParsedAt(now);
			sourceFile.setFileTypeId(fileGroup.getType());

			if (sourceFile.getId() == null) {
				newFiles.add(sourceFile);
				if (newFiles.size()  % BULK_INSERT_SIZE == 0) {
					sourceFileDao.create(newFiles);
					newFiles.clear();
				}
			} else {
				updateFiles.add(sourceFile);
				if (updateFiles.size() % BULK_INSERT_SIZE == 0) {
					sourceFileDao.update(updateFiles);
				}
			}

			if (progressMonitor != null)
				progressMonitor.incrementCounter();
		}

		if (!newFiles.isEmpty()) {
			sourceFileDao.create(newFiles);
		}

		if (!updateFiles.isEmpty()) {
			sourceFileDao.update(updateFiles);
		}


		if (preferences.isSourceCodeSymbols())
			executeParsers();
	}

	/**
	 * Scanns the <b>extensionMap</b> hashmap to determine the file group
	 * according to <b>filename</b>
	 *
	 * @param extensionMap
	 * @param filename
	 * @return the file group assigned to the extension, or the one of "txt"
	 */
	private FileGroupDto getFileGroup(Map<String, FileGroupDto> extensionMap, String filename) {
		String ext = null;
		int dirsepoff = filename.lastIndexOf(File.separatorChar);
		int off = filename.lastIndexOf(".");
		if (off == -1 || off < dirsepoff) {
			off = dirsepoff;
		}
		ext = filename.substring(off + 1).toLowerCase();
		FileGroupDto fp = extensionMap.get(ext);
		if (fp == null) {
			fp = extensionMap.get("txt");
			if (fp == null) {
				log.warn("No group is assigned to the extension <txt>");
				return null;
			}
		}
		return fp;
	}

	/**
	 * Create a File extension to file type mapping
	 * 
	 * @return extension map
	 */
	private Map<String, FileGroupDto> collectExtensions() {
		Map<String, FileGroupDto> extensionMap = new HashMap<String, FileGroupDto>();

		for (FileGroupDto fileGroup : preferences.getSourceFileGroups()) {
			for (String ext : fileGroup.getExtensionsList()) {
				extensionMap.put(ext, fileGroup);
			}
		}

		return extensionMap;
	}

	private SourceFileDto buildFileBasicInfo(Map<String, SourceFileDto> knownFiles, Map<String, SourceDirectoryDto> knownDirs, FileGroupDto fileGroup, File file) {
		String fn = file.getAbsolutePath().replace('\\', '/');

		SourceFileDto sourceFile;
		sourceFile = knownFiles.get(fn);
		if (sourceFile == null) {
			sourceFile = new SourceFileDto();
		}

		sourceFile.setName(file.getName());
		sourceFile.setLastModifiedAt(new Date(file.lastModified()));
		sourceFile.setLength(new Long(file.length()));

		int mode = (file.canRead() ? 0400 : 0)  | (file.canRead() ? 0600 : 0);
		sourceFile.setMode(new Long(mode));

		String type = fileGroup.getType();
		if (Character.isLetter(type.charAt(0))) {
			int[] linecount = getEmptyAndTotalLines(file);
			sourceFile.setTotalLines(linecount[0]);
			sourceFile.setEmptyLines(linecount[1]);
		}

		if (sourceFile.getId() == null) {
			if (log.isDebugEnabled())
				log.debug("Not known file <" + fn + ">");

			String dirname = file.getParent().replace('\\', '/');
			SourceDirectoryDto directory = knownDirs.get(dirname);
			if (directory == null) {
				log.warn("Not found director <" + dirname + "> for " + file.getAbsolutePath());
			}
			sourceFile.setDirectory(directory);
		}
		return sourceFile;
	}
	
		
	/**
	 * Determines the java package paths for each source file in <b>sourceFiles</b>.
	 * @param sourceFiles
	 * @return an array strings each package path
	 * @throws IOException
	 */
	private String[] getJavaPackagePathes(List<String> sourceFiles) throws IOException {
		Set<String> pck = new HashSet<String>(1000);
		RE regexp = null;
		try {
			regexp = new RE("^[ \t]*package[ \t]+([^ ;\t\n\r]+)");
		} 
		catch (RESyntaxException ex) {
			log.error("getJavaPackagePathes", ex);
			return null;
		}

		for (String filename : sourceFiles) {
			filename = filename.replace('\\', '/');
			// Skip strings following TAB character
			int off = filename.indexOf((int) '\t');
			if (off != -1) {
				filename = filename.substring(0, off);
			}

			off = filename.lastIndexOf((int) '/');
			String dirname = filename.substring(0, off);

			String pck_dirname = null;
			BufferedReader f = getFileReader(new File(filename));

			try {
				int readExceptions = 0;
				int lineNumber = 0;
				while (true) {
					try {
						String line = f.readLine();
						if (line == null) {
							break;
						}
						lineNumber++;

						if (regexp.match(line)) {
							String pn = regexp.getParen(1);
							pck_dirname = '/' + pn.replace('.', '/');

							// The file has been found in one of the package
							// directories
							if (dirname.endsWith(pck_dirname)) {
								pck.add(dirname.substring(0, dirname.length() - pn.length() - 1));
							}
							break;
						}
					} 
					catch (Throwable ex) {
						readExceptions++;
						log.error("getJavaPackagePathes: " + filename + " at line:" + lineNumber, ex);
					}

					/*
					 * Give up reading the file after more than one read error
					 */
					if (readExceptions > 1) {
						break;
					}
				}
				/*
				 * If nothing else helps use the directory path as a
				 * package/class path
				 */
				if (pck_dirname == null) {
					pck.add(dirname);
				}
			} finally {
				f.close();
			}
		}

		String[] pckstr = pck.toArray(new String[0]);
		return pckstr;
	}

	protected void printlnBold(String msg) {
		if (out != null) {
			out.println("<STRONG>" + StringEscapeUtils.escapeHtml(msg) + "</STRONG><BR>");
			out.flush();
		}
	}

	protected File getSourceOutputDir() {
		File srcDir = scmRepositoryManager.getRepositorySourceDir(repository);
		return srcDir;
	}


	/**
	 * Collects all source directories to parse/import and
	 * check whether they still exist.
	 * @return the directories that still exist, by absolute path
	 */
	private Map<String, SourceDirectoryDto> collectKnownDirsAndCleanupDisappeared() {
		Map<String, SourceDirectoryDto> known_dirs = new HashMap<String, SourceDirectoryDto>();

		File sourceDir = getSourceOutputDir();

		List<Integer> dirsToDelete = new ArrayList<Integer>();
		List<SourceDirectoryDto> directories = sourceDirectoryDao.findByRepository(repository.getId());

		for (SourceDirectoryDto directory : directories) {
			String dir_name = directory.getName();
			Integer dir_id = directory.getId();

			if (log.isDebugEnabled())
				log.debug("Source dir: <" + dir_name + "> id: " + dir_id);

			File dir = new File(dir_name);
			if (dir_name.equals(".")) // add the checkout dir instead of current dir
				dir = sourceDir;
			else if (!dir.isAbsolute()) {
				dir = new File(sourceDir, dir_name);
			}

			if (dir.exists() && dir.isDirectory()) {
				if (!isChildOfScannedDirs(dir)) {
					if (log.isDebugEnabled())
						log.debug("Directory <" + dir + "> is found, but it is not below the project directory, so deleting from the database");
					dirsToDelete.add(dir_id);
					continue;
				}

				known_dirs.put(dir.getAbsolutePath().replace('\\', '/'), directory);
			} else {
				if (log.isDebugEnabled())
					log.debug("Directory <" + dir_name + "> disappeared");
				dirsToDelete.add(dir_id);
			}
		}
		sourceDirectoryDao.delete(dirsToDelete);
		return known_dirs;
	}

	/**
	 * Collects all source files ready to be analyzed and
	 * checks whether they are disappeared.
	 * If a file is disappeared, then its database entry is removed,
	 * so we can parse new content.
	 * @return the files that still exists
	 */
	private Map<String, SourceFileDto> collectKnownFilesAndCleanupDisappeared() {
		Map<String, SourceFileDto> known_files = new HashMap<String, SourceFileDto>();

		File sourceDir = getSourceOutputDir();

		List<Integer> idsToDelete = new ArrayList<Integer>();
		List<SourceFileDto> files = sourceFileDao.findByRepositoryId(null, repository.getId());

		for (SourceFileDto sourceFile : files) {
			String dir = sourceFile.getDirectory().getName();
			String file_name = sourceFile.getName();
			Integer file_id = sourceFile.getId();

			if (!(dir.length() == 0 || dir.equals("."))) {
				file_name = dir + "/" + file_name;
			}

			File file = new File(file_name);
			if (!file.isAbsolute()) {
				file = new File(sourceDir, file_name);
			}

			if (file.exists() && file.isFile()) {
				if (!isChildOfScannedDirs(file)) {
					if (log.isDebugEnabled())
						log.debug("File <" + file + "> is found, but it is not below the project directory, so deleting from the database");
					idsToDelete.add(file_id);
					continue;
				}

				String fn = file.getAbsolutePath().replace('\\', '/');
				if (log.isDebugEnabled())
					log.debug("Added to known files: " + file_id + " <" + fn + ">");
				known_files.put(fn, sourceFile);
			} else {
				if (log.isDebugEnabled())
					log.debug("File <" + file_name + "> disappeared");
				idsToDelete.add(file_id);
			}
		}

		sourceFileDao.delete(idsToDelete);
		return known_files;
	}

	private boolean isChildOfScannedDirs(File file) {
		for (File dir: dirsToParse) {
			String rootpath = dir.getAbsolutePath();
			String filepath = file.getAbsolutePath();
			if (filepath != null && filepath.startsWith(rootpath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the appropriate parser from the libexec directory on each file type.
	 */
	private void executeParsers() throws IOException {
		printlnBold("Parsing...");

		for (FileGroupDto fg : preferences.getSourceFileGroups()) {
			String parserName = fg.getProgram();

			// Skip file groups without parser binary.
			if (parserName.equals("-") || parserName.length() == 0)
				continue;

			String fileType = fg.getType();
			List<SourceFileDto> data = sourceFileDao.findByRepositoryIdAndTypeId(null, repository.getId(), fileType);

			log.info("File Type: <" + fileType + "> found: " + data.size());

			if (data.isEmpty())
				continue;

			runParser(fg, data);
		}
	}

	protected BufferedReader getFileReader(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
		return reader;
	}

	protected PrintWriter getPrintWriter(File file, String fileEnconding) throws IOException {
		PrintWriter fileWriter = null;
		if (fileEnconding != null) {
			fileWriter  = new PrintWriter(new OutputStreamWriter(new
						FileOutputStream(file), fileEnconding));
		} else {
			fileWriter  = new PrintWriter(new FileWriter(file));
		}
		return fileWriter;
	}

	/**
	 * This method runs a parser on the given <b>fileData</b> files.
	 * @param fg extension, prog, etc information of this type of source files.
	 * @throws IOException
	 */
	private void runParser(FileGroupDto fg, List<SourceFileDto> fileData) throws IOException {
		/*
		 * Generate the directory file
		 */
		String sourceOutputDir = getSourceOutputDir().getAbsolutePath();
		List<SourceDirectoryDto> dirData = sourceDirectoryDao.findByRepository(repository.getId());

		File dirNamesFile = File.createTempFile("cbdir" + fg.getType(), null);
		PrintWriter fileWriter = getPrintWriter(dirNamesFile, null);

		try {
			fileWriter.println("#Directory list");
			for (SourceDirectoryDto directory : dirData) {
				String dirname = directory.getName();

				if (dirname.length() == 0 || dirname.equals(".")) {
					dirname = sourceOutputDir;
				} else {
					File dir = new File(dirname);
					if (!dir.isAbsolute()) {
						dirname = sourceOutputDir + "/" + dirname;
					}
				}
				fileWriter.println(dirname.replace('\\', '/'));
			}
		}
		finally {
			fileWriter.close();
		}

		/*
		 * Generate file name list
		 */
		File fileNamesFile = File.createTempFile("cbsrc" + fg.getType(), null);
		List<String> sourceFiels = new ArrayList<String>();
		fileWriter = getPrintWriter(fileNamesFile, null);
		try {
			fileWriter.println("#File list");
			for (SourceFileDto sourceFile : fileData) {
				Number file_id = sourceFile.getId();
				Number dir_id = sourceFile.getDirectory().getId();
				String dirname = sourceFile.getDirectory().getName();
				String filename = sourceFile.getName();

				if (dirname != null && dirname.length() != 0) {
					filename = dirname + '/' + filename;
				}
				fileWriter.print(file_id);
				fileWriter.print(" ");
				fileWriter.print(dir_id);
				fileWriter.print(" ");
				File file = new File(filename);
				if (!file.isAbsolute()) {
					if (filename.startsWith("./")) {
						filename = sourceOutputDir + "/" + filename.substring(2);
					} else {
						filename = sourceOutputDir + "/" + filename;
					}
				}
				fileWriter.println(filename.replace('\\', '/'));
				sourceFiels.add(filename);
			}
		}
		finally {
			fileWriter.close();
		}

		/*
		 * Compute path of the executable parser program
		 */
		String parserName = fg.getProgram();
		File execFile = new File(parserName);
		String execParserFile = execFile.getParent() + File.separatorChar + execFile.getName();

		List<String> parserCommand = new ArrayList<String>();
		parserCommand.add(execParserFile);
		parserCommand.addAll(fg.getSwitches());

		/*
		 * Create CLASSPATH file
		 */
		File classpathFile = null;
		File C_MacroFile = null;

		if (fg.getType().equals("j")) {
			String[] class_path_dirs = getJavaPackagePathes(sourceFiels);
			classpathFile = createClassPathFile(null, sourceOutputDir, null, class_path_dirs);
		}
		/*
		 * Create C_Macros file
		 */
		else if (fg.getType().equals("c") && preferences.getMacros() != null && preferences.getMacros().length() != 0) {
			C_MacroFile = File.createTempFile("cbmac", null);
			Common.writeStringToFile(C_MacroFile, preferences.getMacros() + "\n");
			parserCommand.add("-m");
			parserCommand.add(C_MacroFile.getAbsolutePath());
		}

		// -I
		parserCommand.add("-I");
		parserCommand.add(dirNamesFile.getAbsolutePath());

		// -s
		parserCommand.add("-s");
		parserCommand.add(fileNamesFile.getAbsolutePath());

		if (classpathFile != null) {
			// -C
			parserCommand.add("-C");
			parserCommand.add(classpathFile.getAbsolutePath());
		}

		// -x
		if (preferences.isXref()) {
			parserCommand.add("-x");
			parserCommand.add("1");
		}

		// -t
		parserCommand.add("-t");
		String dbProviderName = DatabaseProviderFactory.getProvider().getName();
		parserCommand.add(dbProviderName);
		parserCommand.add("UNUSED");
		parserCommand.add(repository.getId().toString());

		execLocal(parserCommand, sourceOutputDir, preferences.isXref());
		if (!log.isDebugEnabled()) {
			dirNamesFile.delete();
			fileNamesFile.delete();
			if (classpathFile != null) {
				classpathFile.delete();
			}
			if (C_MacroFile != null)
				C_MacroFile.delete();
		}
	}


	private static final int MAX_ALLOWED_BINARY_CHARACTER_PER_ASCII_FILE =  3;

	/**
	 * Counts the total and the empty lines in a file.
	 * In addition to thish, it checks whether the file is text file.
	 * If it contains <b>3 or more</b> control caracters (smaller then 9)
	 * then sets <b>totalLinesOfFile</b> and <b>emptyLinesOfFile</b>
	 * to zero, this effectevly excluding the file from any source code
	 * statistics.
	 *
	 * @param file the file to analyze
	 * @return an array of integer, one for the total lines one for the empty lines
	 */
	protected int[] getEmptyAndTotalLines(File file) {
		int totalLinesOfFile = 0;
		int emptyLinesOfFile = 0;

		BufferedReader reader = null;
		int binaryCharcaters = 0;

		try {
			reader = getFileReader(file);
			int ch = 0;
			int previousCh = 0;
			while ((binaryCharcaters < MAX_ALLOWED_BINARY_CHARACTER_PER_ASCII_FILE) && (ch = reader.read()) != -1) {
				// Collect binary field in the file
				if (ch >= 0 && ch < 9) {
					binaryCharcaters++;
					continue;
				}
				if (ch == '\r') {
					continue;
				}
				if (ch == '\n') {
					totalLinesOfFile++;
					if (previousCh == '\n') {
						emptyLinesOfFile++;
					}
				}
				if (ch != '\n' && Character.isWhitespace((char) ch)) {
					continue;
				}
				previousCh = ch;
			}
		} 
		catch (IOException ex) {
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
		}

		if (binaryCharcaters >= MAX_ALLOWED_BINARY_CHARACTER_PER_ASCII_FILE) {
			totalLinesOfFile = 0;
			emptyLinesOfFile = 0;
		}

		return new int[] {totalLinesOfFile, emptyLinesOfFile};
	}

	private String getRepositoryRelativname(String dirName) {
		String repoDir = getSourceOutputDir().getAbsolutePath().replace('\\', '/');
		dirName = dirName.replace('\\', '/');

		if (dirName.startsWith(repoDir)) {
			if (dirName.length() == repoDir.length()) {
				dirName = ".";
			} else {
				dirName = dirName.substring(repoDir.length() + 1);
			}
		}
		return dirName;
	}

	/**
	 * Creates the CLASSPATH temporary file for the Java parser
	 *
	 * @param jarOutputDir
	 *            if not null the downloaded jars will be added to the
	 *            classpath
	 * @return the created CLASSPATH file
	 * @throws IOException
	 */
	private File createClassPathFile(String jarOutputDir, String sourceOutputDir, String classpath_param, String[] knownSourceDirectories) throws IOException {
		File classPathFile = File.createTempFile("cbcp", null);
		log.debug("CLASSPATH will be stored into <" + classPathFile.getAbsolutePath() + ">");
		PrintWriter f = getPrintWriter(classPathFile, null);

		try {
			classpath_param = (classpath_param != null ? classpath_param.trim().replace(';', ':') : "");

			if (classpath_param != null && classpath_param.length() != 0) {
				f.println("# Adding user classpath entries...");

				StringTokenizer st = new StringTokenizer(classpath_param, ":", false);
				while (st.hasMoreTokens()) {
					String cp = sourceOutputDir + File.separatorChar + st.nextToken();
					f.println(cp.trim().replace('\\', '/'));
				}
			}

			f.println("# Adding source directories to classpath...");
			int len = knownSourceDirectories.length;
			for (int i = 0; i < len; i++) {
				f.println(knownSourceDirectories[i].replace('\\', '/'));
			}

			if (jarOutputDir != null) {
				File jardir = new File(jarOutputDir);

				if (jardir.exists() && jardir.isDirectory()) {
					String[] jars = jardir.list();
					f.println("# Adding downloaded jar files to classpath...");
					if (jars.length > 0) {
						log.debug("# Adding downloaded jar files to CLASSPATH...");
					}
					for (int i = 0; i < jars.length; i++) {
						String cp = jarOutputDir + File.separatorChar + jars[i];
						log.debug("Adding <" + cp + "> to CLASSPATH");
						f.println(cp.replace('\\', '/'));
					}
				}
			}

			Set check = new HashSet();

			f.println("# Adding extra CLASSPATH entries...");
			for (String item : Config.getExtraClasspath()) {
				if (!check.contains(item)) {
					check.add(item);
					f.println(item);
				}
			}

			f.println("# Adding servers's CLASSPATH entries...");
			String classpath = getExtendedClassPath();
			log.debug("Adding servers's CLASSPATH entries <" + classpath + ">");
			StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator, false);
			while (st.hasMoreTokens()) {
				String cpfnm = st.nextToken();

				if (cpfnm.startsWith(".")) {
					continue;
				}

				File cpf = new File(cpfnm);
				if (!cpf.exists() || !cpf.isAbsolute()) {
					continue;
				}

				cpfnm = cpfnm.replace('\\', '/');
				if (!check.contains(cpfnm)) {
					check.add(cpfnm);
					log.debug("Adding <" + cpfnm + "> to CLASSPATH");
					f.println(cpfnm);
				}
			}
		} finally {
			f.close();
		}

		return classPathFile;
	}

	/**
	 * Returns the Java server's CLASSPATH extended with lib directory found in the JRE home
	 * @return The CLASSPATH string
	 */
	private String getExtendedClassPath() {
		Properties props = System.getProperties();
		StringBuilder classpath = new StringBuilder(props.getProperty("java.class.path"));

		String javaHome = props.getProperty("java.home");
		String javaLib = javaHome + File.separatorChar + "lib";
		File lib = new File(javaLib);
		String[] lst = lib.list(new ClassPathFilter());
		for (String path: lst) {
			classpath.append(File.pathSeparatorChar);
			String absNm = javaLib + File.separatorChar + path;
			if (log.isDebugEnabled())
				log.debug("Found for CLASSPATH: " + absNm);
			classpath.append(absNm);
		}

		return classpath.toString();
	}

	class ClassPathFilter implements FilenameFilter {
		public boolean accept(File dir, String filename) {
			File file = new File(dir.getPath() + File.separator + filename);
			if (!file.isFile()) {
				return false;
			}

			filename = filename.toLowerCase();
			return filename.endsWith(".zip") || filename.endsWith(".jar");
		}
	}

	public void deleteSymbolData() {
		sourceFileDao.deleteSymbolData(repository.getId());
	}

	public void execLocal(final List<String> cmd, String sourceOutputDir, final boolean withXref) {
		log.info("Started");
		long startTime = System.currentTimeMillis();
		if (sourceOutputDir != null) {
			sourceOutputDir = sourceOutputDir.replace('\\', '/');
			if (log.isDebugEnabled()) {
				log.debug("Skip strings from pipe <" + sourceOutputDir + ">");
			}
		}
		final String sourceDir = sourceOutputDir;
		final StopWatch stopWatch = new StopWatch();
		stopWatch.start();

		OutputStreamConsumer errorStream = null;
		OutputStreamConsumer outputStream = null;
		try {
			class StdOutConsumer implements OutputStreamLineConsumer {
				private int lineCounter = 1;
				private int processedSqlCommands = 0;
				private List<SourceFileDto> files =  new ArrayList<SourceFileDto>();
				private List<SourceFileSymbolDto> symbols = new ArrayList<SourceFileSymbolDto>();
				private List<SourceFileSymbolXrefDto> xref = new ArrayList<SourceFileSymbolXrefDto>() {
					@Override
					public boolean add(SourceFileSymbolXrefDto ref) {
						if (withXref) {
							return super.add(ref);
						}

						return false;
					}
				};

				int getProcessedSqlCommands() {
					return processedSqlCommands;
				}

				public void consumeLine(String line) {
					if (line.startsWith("\t$")) {
						processedSqlCommands++;
						processParserData(line.substring(2), files, symbols, xref);
					}
					else {
						if (log.isDebugEnabled()) {
							log.debug("Read from pipe: <" + line + ">");
						}
						line = line.replace('\\', '/');
						try {
							if (out != null) {
								// Trim OS specific information
								if (sourceDir != null && line.startsWith(sourceDir)) {
									line = line.substring(sourceDir.length() + 1);
								}
								if (log.isDebugEnabled()) {
									out.println(StringEscapeUtils.escapeHtml(line) + "<BR>");
									out.flush();
								}
								else if (lineCounter++ % STAR_AFTER_EVER_FILE == 0) {
									out.println("*");
									out.flush();
								}
							}
						}
						catch (Throwable ex) {
							log.error(ex.getMessage(), ex);
							printlnBold(ex.getMessage());
						}
					}
				}

				public void finished() {
					if (out != null) {
						out.flush();
					}
					insertParsedData(files, symbols, xref, -1);
				}
			}

			final StdOutConsumer stdOutConsumer = new StdOutConsumer();

			class StdErrorConsumer implements OutputStreamLineConsumer {
				public void consumeLine(String line) {
					log.error("Read from pipe: " + line);
					printlnBold(line);
				}

				public void finished() {}
			}

			errorStream = new OutputStreamConsumer(new StdErrorConsumer(), null);
			outputStream = new OutputStreamConsumer(stdOutConsumer, null);
			outputStream.setLineSeparator((byte) 1); // reads SQL commands line per line
			PumpStreamHandler handler = new PumpStreamHandler(outputStream, errorStream);

			Execute execute = new Execute(handler);
			execute.setWorkingDirectory(new File(sourceOutputDir));

			String[] cmdArray = cmd.toArray(new String[0]);
			String execPath = CBPaths.getInstance().getCbInstallDir() + File.separatorChar + "libexec";
			cmdArray[0] = StringUtils.replace(cmdArray[0], "%d%", execPath);

			String execString = "\"" + StringUtils.join(cmdArray, "\" \"") + "\"";
			log.info("Executing " + execString);

			execute.setCommandline(cmdArray);

			int exitCode = execute.execute();

			stopWatch.stop();
			String exitCodeString = "Process exit code: "+ exitCode + ", elapsed time: " + stopWatch.toString();
			if (Execute.isFailure(exitCode)) {
				log.error(exitCodeString);
				printlnBold(exitCodeString);
			}

			NumberFormat nr_fmt = NumberFormat.getInstance();
			long runTimeinSec = (System.currentTimeMillis() - startTime) / 1000;
			log.info("Processed " + nr_fmt.format(stdOutConsumer.getProcessedSqlCommands()) + " records in " + nr_fmt.format(runTimeinSec) + " seconds.");
		} 
		catch (IOException e) {
			log.warn("execLocal error; " + e.getMessage());
		}
		finally {
			if (errorStream != null) {
				try { errorStream.close(); } catch (IOException ex) { log.error(ex); }
			}

			if (outputStream != null) {
				try { outputStream.close(); } catch (IOException ex) { log.error(ex); }
			}
		}
	}

	private void insertParsedData(List<SourceFileDto> files, List<SourceFileSymbolDto> symbols, List<SourceFileSymbolXrefDto> xref, int size) {
		if (files.size() >= size && size > 0 || size <= 0) {
			sourceFileDao.update(files);
			files.clear();
		}
		if (symbols.size() >= size && size > 0 || size <= 0) {
			sourceFileDao.createDefinition(symbols);
			symbols.clear();
		}
		if (xref.size() >= size && size > 0 || size <= 0) {
			sourceFileDao.createReference(xref);
			xref.clear();
		}
	}

	private void processParserData(String string, List<SourceFileDto> files, List<SourceFileSymbolDto> symbols, List<SourceFileSymbolXrefDto> xref) {
		if (string == null || string.length() == 0) {
			return;
		}

		try {
			if (log.isTraceEnabled()) {
				log.trace("Parsed info: " + string);
			}

			final String[] value = StringUtils.splitPreserveAllTokens(string, FIELD_SEPARATOR);
			final String cmd = value[0];

			// Parsing of files, symbols, xrefs, jtags cvs lines
			if ("symbols".equals(cmd)) {
				symbols.add(parseSymbol(value));
			} 
			else if ("xref".equals(cmd)) {
				xref.add(parseXRef(value));
			}
			else if ("files".equals(cmd)) {
				files.add(parseFile(value));
			} 
			else if ("jtags".equals(cmd)) {
				// jtags lines are ignored
			} 
			else {
				log.warn("Unexpected <" + cmd + "> " + string);
			}

			/*
			 * Save the collected data into the database once a while so that
			 * the memory is not overloaded but optimal performance is
			 * maintained
			 */
			insertParsedData(files, symbols, xref, BULK_INSERT_SIZE);
		} catch (Throwable ex) {
			log.error("processParserData: " + string, ex);
		}
	}

	/**
	 * Creates SourceFileDto from array elements to create file info.
	 * @param data all parameters
	 * @return new SourceFileDto instance
	 */
	static public SourceFileDto parseFile(String data[]) {
		SourceFileDto file = new SourceFileDto();

		file.setId(Integer.valueOf(data[1]));
		file.setComments(Integer.valueOf(data[2]));
		file.setCommentLines(Integer.valueOf(data[3]));

		return file;
	}

	/**
	 * Creates SourceFileSymbolDto from array elements to create symbol info.
	 * @param data all parameters
	 * @return new SourceFileSymbolDto instance
	 */
	static public SourceFileSymbolDto parseSymbol(String data[]) {
		ScmRepositoryDto repo = new ScmRepositoryDto();
		SourceDirectoryDto dir = new SourceDirectoryDto();
		SourceFileDto file = new SourceFileDto();
		SourceFileSymbolDto symbol = new SourceFileSymbolDto();

		int cou = 1;
		dir.setRepository(repo);
		file.setDirectory(dir);

		repo.setId(new Integer(data[cou++]));
		file.setId(new Integer(data[cou++]));
		dir.setId(new Integer(data[cou++]));
		file.setFileTypeId(data[cou++]);
		symbol.setFile(file);									// 5

		symbol.setType(data[cou++]);
		symbol.setTemplate(StringUtils.trimToNull(data[cou++]));
		symbol.setPackageName(data[cou++]);
		symbol.setClassName(data[cou++]);						// 9
		symbol.setName(data[cou++]);									
		symbol.setStartOffset(new Integer(data[cou++]));		// 11			

		symbol.setEndOffset(new Integer(data[cou++]));			// 12
		symbol.setHighlightStarOffset(new Integer(data[cou++]));
		symbol.setHighlightEndOffset(new Integer(data[cou++]));
		symbol.setStartLine(new Integer(data[cou++]));			// 15
		symbol.setStartColumn(new Integer(data[cou++]));
		symbol.setEndLine(new Integer(data[cou++]));
		symbol.setEndColumn(new Integer(data[cou++]));
		symbol.setAttr(new Integer(data[cou++]));
		symbol.setReturnType(StringUtils.trimToNull(data[cou++]));			// 20
		symbol.setArgumentTypes(StringUtils.trimToNull(data[cou++]));		// 21
		symbol.setArgumentNames(StringUtils.trimToNull(data[cou++]));		// 22
		symbol.setDeepestLevel(Integer.valueOf(data[cou++]));				// 23
		symbol.setNumberOfStatements(Integer.valueOf(data[cou++]));			// 24
		symbol.setComment(StringUtils.trimToNull(data[cou++]));				// 25
		symbol.setOriginalArguments(StringUtils.trimToNull(data[cou++]));	// 26

		String author = StringUtils.trimToNull(data[cou++]);				
		if (author != null) {
			int off = author.indexOf('\n');
			if (off != -1) {
				author = author.substring(0, off).trim();
			}
		}
		symbol.setAuthor(author);											// 27

		symbol.setDeprecated(StringUtils.trimToNull(data[cou++]));			// 28
		symbol.setPamaremeters(StringUtils.trimToNull(data[cou++]));		// 29
		symbol.setReturnValue(StringUtils.trimToNull(data[cou++]));			// 30
		symbol.setSee(StringUtils.trimToNull(data[cou++]));					// 31
		symbol.setSerial(StringUtils.trimToNull(data[cou++]));				// 32
		symbol.setSerialData(StringUtils.trimToNull(data[cou++]));			// 33
		symbol.setSerialField(StringUtils.trimToNull(data[cou++]));			// 34
		symbol.setSince(StringUtils.trimToNull(data[cou++]));				// 35
		symbol.setThrowsException(StringUtils.trimToNull(data[cou++]));		// 36
		symbol.setVersion(StringUtils.trimToNull(data[cou++]));				// 37

		symbol.setNumberOfArguments(Integer.valueOf(data[cou++]));			// 38
		symbol.setNumberOfPamaremeters(Integer.valueOf(data[cou++]));		// 39

		return symbol;
	}

	/**
	 * Creates SourceFileSymbolDto from array elements to create symbol and/or cross reference info.
	 * @param data all parameters
	 * @return new SourceFileSymbolXrefDto instance
	 */
	static public SourceFileSymbolXrefDto parseXRef(String data[]) {
		ScmRepositoryDto repo = new ScmRepositoryDto();
		SourceDirectoryDto dir = new SourceDirectoryDto();
		SourceFileDto file = new SourceFileDto();
		SourceFileSymbolDto referrer = new SourceFileSymbolDto();
		SourceFileSymbolXrefDto xref = new SourceFileSymbolXrefDto();

		int cou = 1;
		dir.setRepository(repo);
		file.setDirectory(dir);

		repo.setId(new Integer(data[cou++]));
		file.setId(new Integer(data[cou++]));
		dir.setId(new Integer(data[cou++]));
		file.setFileTypeId(data[cou++]);
		referrer.setFile(file);				// 5

		referrer.setType(data[cou++]);
		referrer.setPackageName(data[cou++]);
		referrer.setClassName(StringUtils.trimToNull(data[cou++]));			// 8
		referrer.setName(StringUtils.trimToNull(data[cou++]));

		SourceFileSymbolDto referred = new SourceFileSymbolDto();
		referred.setType(data[cou++]);
		referred.setPackageName(data[cou++]);						// 11
		referred.setClassName(data[cou++]);
		referred.setName(data[cou++]);

		referrer.setStartOffset(new Integer(data[cou++]));			// 14
		referrer.setEndOffset(new Integer(data[cou++]));			// 15
		referrer.setStartLine(new Integer(data[cou++]));
		referrer.setStartColumn(new Integer(data[cou++]));
		referrer.setEndLine(new Integer(data[cou++]));
		referrer.setEndColumn(new Integer(data[cou++]));

		xref.setReferrer(referrer);
		xref.setReferred(referred);

		xref.setAccess(StringUtils.trimToNull(data[cou++]));		// 20
		referrer.setArgumentTypes(StringUtils.trimToNull(data[cou++]));
		referred.setArgumentTypes(StringUtils.trimToNull(data[cou++]));								

		return xref;
	}
}
