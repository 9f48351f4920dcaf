/*
 * Synchronises a project's source-file records with the directories on disk and can then run an
 * external symbol parser over them. The constructor loads the project preferences once, and run
 * uses them throughout. run scans the requested directories and calls getDirFileIDInfo to load the
 * stored directory and file rows, deleting any whose path no longer exists. It then creates rows
 * for new directories and bulk-creates or bulk-updates file rows with size, mode and line counts.
 * When symbol parsing is enabled, executeParsers calls runParser for each file group. runParser
 * writes temporary list files and starts the parser through execLocal, whose stdout consumer turns
 * parser records into batched symbol, reference and file writes.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.SourceDirectoryDao;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectPreferencesDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SourceDirectoryDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SourceFileDaoImpl;
import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.SourceDirectoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolXrefDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.admin.project.ProgressMonitor;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;
import com.oblavel.codebeamer.utils.DirScan;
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
import java.util.Arrays;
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

public class ImportAndParse {
	private static final Logger log = Logger.getLogger(ImportAndParse.class);
	
	/**
	 * Batch size for file rows in run and for the parser-record buffers flushed by
	 * insertParsedData.
	 */
	private static final int BULK_INSERT_SIZE = 150;
	/**
	 * Separator between the fields of one parser record; processParserData splits on it.
	 */
	private static final String FIELD_SEPARATOR = "\2";
	/**
	 * In non-debug mode, one "*" is printed for every this many progress lines from the parser.
	 */
	private static final int STAR_AFTER_EVER_FILE = 5;
	
	private static final ProjectPreferencesDao projectPreferencesDao = ProjectPreferencesDaoImpl.getInstance();
	private static final SourceDirectoryDao sourceDirectoryDao = SourceDirectoryDaoImpl.getInstance();
	private static final SourceFileDao sourceFileDao = SourceFileDaoImpl.getInstance();
	
	private static final ScmProjectManager scmProjectManager = ScmProjectManager.getInstance();
	
	/**
	 * Accepts only regular files in the listed directory whose lower-cased name ends in ".zip" or
	 * ".jar"; getExtendedClassPath uses it on the JRE lib directory.
	 */
	class ClassPathFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			File file = new File(dir.getPath() + File.separator + filename);
			if (!file.isFile()) {
				return false;
			}
			filename = filename.toLowerCase();
			return filename.endsWith(".zip") || filename.endsWith(".jar");
		}
	}
	
	protected Integer projectId;
	private PrintWriter out;
	private List<String> dirsToParse;
	private ProjectPreferencesDto preferences;
	private ProgressMonitor progressMonitor;
	
	/**
	 * The preferences are read here once, so changes saved after construction are not seen by run
	 * or the parser steps.
	 */
	public ImportAndParse(PrintWriter out, Integer projectId, List<String> dirsToParse, ProgressMonitor progressMonitor) {
		this.out = out;
		this.projectId = projectId;
		this.dirsToParse = dirsToParse;
		this.progressMonitor = progressMonitor;
		this.preferences = projectPreferencesDao.findByProjectId(projectId);
	}
	
	/**
	 * run must finish the directory rows before the file loop, because new files look up their
	 * directory in knownDirs by parent path. It must also finish all file writes before
	 * executeParsers, which reads the file rows back from the database by type.
	 */
	public void run() throws IOException {
		printlnBold("Scanning directories...");
		String all_extensions = "";
		DirScan ds = new DirScan(all_extensions,preferences.getIgnoredSourceDirs());
		// rc is the separator of the other platform; it is rewritten to the local one before
		// scanning.
		char rc = File.separatorChar == '/' ? '\\' : '/';
	    
		// Duplicates are detected on the raw string, before separator normalisation, so "a/b" and
		// "a\b" are both scanned.
		Set<String> uniqDirsToPars = new HashSet<>(dirsToParse.size());
		for (String dir_name : dirsToParse) {
			if (uniqDirsToPars.contains(dir_name)) {
				continue;
			}
			uniqDirsToPars.add(dir_name);
			
			dir_name = dir_name.replace(rc, File.separatorChar);
			log.info("Scanning directory:"+dir_name);
			ds.scan(dir_name);
		}
		String[] all_found_files = ds.getFiles();
	    
	    // Case-insensitive sorting makes directories and files get created in a stable,
	    // name-ordered sequence.
	    Arrays.sort(all_found_files, new CompareToIgnoreCase());
	    String[] all_found_dirs = ds.getDirs();
	    Arrays.sort(all_found_dirs, new CompareToIgnoreCase());
		
	    NumberFormat fmt = NumberFormat.getInstance(); 
	    printlnBold("Importing "+ fmt.format(all_found_files.length) + " files from "+ fmt.format(all_found_dirs.length) + " directories...");;
	   
	    Map<String, FileGroupDto> extensionMap = new HashMap<>();
	    Map<String, SourceFileDto> knownFiles = new HashMap<>();
	    Map<String, SourceDirectoryDto> knownDirs = new HashMap<>();
	    
	    // Maps each extension of each group, split on ";" and trimmed, to its group; an extension
	    // listed in two groups ends up mapped to the later one.
	    for (FileGroupDto fileGroup : preferences.getSourceFileGroups()) {
	    	StringTokenizer st = new StringTokenizer(fileGroup.getExtensions(), ";", false);
            while (st.hasMoreElements()) {
            	String ext = st.nextToken().trim();
            	extensionMap.put(ext, fileGroup);
            }
	    }
	    
	    ProjectDto project = new ProjectDto();
		project.setId(projectId);
		
		getDirFileIDInfo(knownFiles, knownDirs);
		
		// knownDirs keys use forward slashes, so scanned paths are normalised the same way before
		// lookup.
		for (String dir_name : all_found_dirs) {
			dir_name = dir_name.replace('\\','/');
			if (!knownDirs.containsKey(dir_name)) {
				String relativDirname = getProjectRelativname(dir_name);
				
				SourceDirectoryDto directory = new SourceDirectoryDto();
				directory.setName(relativDirname);
				directory.setProject(project);
				
				sourceDirectoryDao.create(directory);
				
				if (progressMonitor != null)
					progressMonitor.incrementCounter();
				
				// The new directory is stored under both its absolute and its project-relative
				// name, so both forms of lookup find it.
				knownDirs.put(dir_name, directory);
				knownDirs.put(relativDirname, directory);
			}
		}
		
		// All files of one run share the same parsedAt timestamp.
		Date now = new Date();
		
		List<SourceFileDto> newFiles = new ArrayList<>();
		List<SourceFileDto> updateFiles = new ArrayList<>();
		
		int len = all_found_files.length;
		
		for (int counter = 0; counter < len; counter++) {
	      String filename = all_found_files[counter];
	      // Extension worked example: for "/s/a/Foo.JAVA" the last dot follows the last separator,
	      // giving "java". For "/s/a.b/README", the dot lies before the separator, so off becomes
	      // dirsepoff and ext is "readme". A name with no dot also falls back to the whole file
	      // name.
	      int dirsepoff = filename.lastIndexOf(File.separatorChar);
	      int off = filename.lastIndexOf(".");
	      if (off==-1 || off < dirsepoff) {
	          off = dirsepoff;
	      }
	      
	      String ext = filename.substring(off+1).toLowerCase();
	      FileGroupDto fp = extensionMap.get(ext);
	      // Unknown extensions fall back to the "txt" group; if that group is also missing, the
	      // file is skipped and not stored.
	      if (fp == null) {
	    	  fp = extensionMap.get("txt");
	      }
	      if (fp == null) {
	    	  log.warn("No group is assigned to the extension <txt>");
	    	  continue;
	      }
	      
	      SourceFileDto sourceFile = parseFileAndBasicInfo(knownFiles, knownDirs, fp, filename);
	      sourceFile.setParsedAt(now);
	      sourceFile.setProject(project);
	      sourceFile.setFileTypeId(fp.getType());
	      // A null id means no stored row matched the absolute path in knownFiles, so the file is
	      // queued for insert; otherwise it is queued for update.
	      if (sourceFile.getId() == null) {
	    	  newFiles.add(sourceFile);
	    	  
	    	  // Each list is flushed every time it reaches 150 entries and then cleared; the
	    	  // remainder, up to 149, is written after the loop.
	    	  if (newFiles.size() % BULK_INSERT_SIZE == 0) {
	    		  sourceFileDao.create(newFiles);
	    		  newFiles.clear();
	    	  }
	      } else {
	    	  updateFiles.add(sourceFile);
	    	  if (updateFiles.size() % BULK_INSERT_SIZE == 0) {
		    	  sourceFileDao.update(updateFiles);
		    	  updateFiles.clear();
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
		
		if (preferences.isSourceCodeSymbols()) {
			executeParsers();
		}
	}
	
	/**
	 * Looks up the stored row by absolute, slash-normalised path and reuses it, or creates a new
	 * DTO, then refreshes name, timestamp, length and mode from disk.
	 */
	private SourceFileDto parseFileAndBasicInfo(Map<String, SourceFileDto> known_files, Map<String, SourceDirectoryDto> known_dirs, FileGroupDto fp, String filename) {
		File f = new File(filename);
		String fn = f.getAbsolutePath().replace('\\','/');
		SourceFileDto sourceFile = known_files.get(fn);
		
		if (sourceFile == null) {
			sourceFile = new SourceFileDto();
		}
		
		sourceFile.setName(f.getName());
		sourceFile.setLastModifiedAt(new Date(f.lastModified()));
		sourceFile.setLength(new Long(f.length()));
		
		// Mode worked example: a readable file gets 0400 (256); if it is also writable, OR-ing
		// 0600 gives 0600 (384). A writable-only file also gets 0600.
		int mode = f.canRead() ? 0400 : 0;
		mode |= f.canWrite() ? 0600 : 0;
		sourceFile.setMode(new Long(mode));
		
		String type = fp.getType();
		// Line counts are computed only for groups whose type starts with a letter; other groups
		// keep whatever counts the DTO already holds.
		if (Character.isLetter(type.charAt(0))) {
			int[] totalLinesOfFile = new int[1];
			int[] emptyLinesOfFile = new int[1];
			getEmptyAndTotalLines(f, totalLinesOfFile, emptyLinesOfFile);
			
			sourceFile.setTotalLines(new Integer(totalLinesOfFile[0]));
			sourceFile.setEmptyLines(new Integer(emptyLinesOfFile[0]));
		}
		// The directory is assigned only to new files; stored rows keep their existing directory.
		// The lookup uses the parent path, which run registered earlier, and it yields null if
		// that path is not a key.
		if (sourceFile.getId() == null) {
			log.debug("Not known file: <"+fn+">");
			
			String dirname = f.getParent().replace('\\','/');
	      
			SourceDirectoryDto directory = known_dirs.get(dirname);
			sourceFile.setDirectory(directory);
		}
		
		return sourceFile;
	}

	/**
	 * Collects the Java package pathes.
	 */
	private String[] getJavaPackagePathes(List<String> sourceFiles) throws IOException {
		// Each entry is a source root derived from the package declaration. For
		// "/p/src/com/x/A.java" declaring "package com.x;", dirname "/p/src/com/x" ends with
		// "/com/x". Cutting 12 - 5 - 1 = 6 characters leaves "/p/src".
		Set<String> pck = new HashSet<>(1000);
		RE regexp = null;

		try {
			regexp = new RE("^[ \t]*package[ \t]+([^ ;\t\n\r]+)");
		} catch (RESyntaxException ex) {
			log.error("getJavaPackagePathes", ex);
			return null;
		}

		for (String filename : sourceFiles) {
			filename = filename.replace('\\', '/');
			// cut off anything after a tab
			int off = filename.indexOf('\t');
			if (off != -1) {
				filename = filename.substring(0, off);
			}

			off = filename.lastIndexOf('/');
			String dirname = filename.substring(0, off);
			String pck_dirname = null;

			BufferedReader f = getFileReader(new File(filename));
			try {
				// read until the package declaration, giving up after the second read error
				int readExceptions = 0;

				int lineNumber = 0; // for error reporting
				do {
					try {
						String line = f.readLine();
						if (line == null) {
							break;
						}

						lineNumber++;
						if (regexp.match(line)) {
							String pn = regexp.getParen(1);
							pck_dirname = '/' + pn.replace('.', '/');
							// If the declared package does not match the directory tail, no root
							// is added for this file. pck_dirname is still set, so the file's own
							// directory is not added either.
							if (dirname.endsWith(pck_dirname)) {
								pck.add(dirname.substring(0, dirname.length()
										- pn.length() - 1));
							}
							// Only the first package line is used; reading stops there.
							break;
						}
					} catch (Throwable ex) {
						readExceptions++;
						log.error("getJavaPackagePathes: " + filename
								+ " at line:" + lineNumber, ex);
					}
				} while (readExceptions <= 1);

				// A file with no package declaration, or an unreadable one, contributes its own
				// directory as a root.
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
	
	/**
	 * Output goes to the HTML page: the text is HTML-escaped, wrapped in STRONG with a line break,
	 * and flushed so progress appears while the import runs. Nothing is written when no writer was
	 * given.
	 */
	protected void printlnBold(String msg) {
		if (out != null) {
			out.println("<STRONG>" + StringEscapeUtils.escapeHtml(msg) + "</STRONG><BR>");
			out.flush();
		}
	}
	
	/**
	 * Builds the default "<projects dir>/<projectId>/src" path, passes it to the SCM project
	 * manager, and uses the absolute path of the directory the manager returns.
	 */
	protected String getSourceOutputDir() {
		String srcDir = CBPaths.getInstance().getProjectsDir() + File.separatorChar + projectId + File.separatorChar + "src";
		srcDir = scmProjectManager.getProjectSourceDir(projectId, new File(srcDir)).getAbsolutePath();

		return srcDir;
	}
	
	/**
	 * Fills known_dirs and known_files, keyed by absolute slash-normalised path, with rows whose
	 * paths still exist. Rows whose directory or file is gone are deleted from the database.
	 */
	private void getDirFileIDInfo(Map<String, SourceFileDto> known_files, Map<String, SourceDirectoryDto> known_dirs) {
		File sourceDir = new File(getSourceOutputDir());
	    
		List<Integer> del_disappeared_ids = new ArrayList<>();
	    List<SourceDirectoryDto> directories = sourceDirectoryDao.findByProjectId(projectId);
	    
	    for (SourceDirectoryDto directory : directories) {
	    	String dir_name = directory.getName();
	    	Integer dir_id = directory.getId();
	    	log.debug("Source dir: <"+dir_name+"> id: "+dir_id);
	    	
	    	File dir = new File(dir_name);
	    	// A stored name of "." stands for the source root itself; other relative names are
	    	// resolved against it, while absolute names are used as they are.
	    	if (dir_name.equals(".")) {
	    		dir = sourceDir;
	    	} else if (!dir.isAbsolute()) {
	    		dir = new File(sourceDir, dir_name);
	    	}

	    	if (dir.exists() && dir.isDirectory()) {
	    		known_dirs.put(dir.getAbsolutePath().replace('\\', '/'), directory);
	    	} else {
	    		log.debug("Directory <"+dir_name+"> disappeared");
	    		del_disappeared_ids.add(dir_id);
	    	}
	    }
	    
	    // Directory rows are deleted before the file rows are loaded.
	    sourceDirectoryDao.delete(del_disappeared_ids);
	    
	    del_disappeared_ids = new ArrayList<>();
	    List<SourceFileDto> files = sourceFileDao.findByProjectId(projectId);
	    
	    for (SourceFileDto sourceFile : files) {
	    	String dir = sourceFile.getDirectory().getName();
	    	String file_name = sourceFile.getName();
	    	Integer file_id = sourceFile.getId();
	    	
	    	// An empty or "." directory name means the file sits directly in the source root, so
	    	// no prefix is added.
	    	if (dir.length() != 0 && !dir.equals(".")) {
	    		file_name = dir + "/" + file_name;
	    	}
	      
	    	File file = new File(file_name);
	    	if (!file.isAbsolute()) {
	    		file = new File(sourceDir, file_name);
	    	}
  
	    	if (file.exists() && file.isFile()) {
	    		String fn = file.getAbsolutePath().replace('\\', '/');
				
	    		log.debug("Added to known files: " + file_id + " <" + fn + ">");
	    		known_files.put(fn, sourceFile);
	    	} else {
	    		log.debug("File <" + file_name + "> disappeared");
	    		del_disappeared_ids.add(file_id);
	    	}
	    }
	    
	    sourceFileDao.delete(del_disappeared_ids);
	}
	
	/**
	 * Runs one parser per file group. Groups whose program is "-" or empty are skipped, and so are
	 * groups with no stored files of their type.
	 */
	private void executeParsers() throws IOException {
		printlnBold("Parsing...");
	    
	    for (FileGroupDto fg : preferences.getSourceFileGroups()) {
	    	String parserName = fg.getProgram();
	    	if (parserName.equals("-") || parserName.length() == 0) {
	    		continue;
	    	}
	    	
	    	String fileType = fg.getType();
	    	List<SourceFileDto> data = sourceFileDao.findByProjectIdAndTypeId(projectId, fileType);
	    	
	    	log.info("File Type: <" + fileType + "> found: " + data.size());
	    	if (data.isEmpty()) {
	    		continue;
	    	}

	    	runParser(fg, data);
	    }
	}
	
	/**
	 * ISO-8859-1 maps every byte to one character, so reading never fails on byte sequences that
	 * are invalid in other encodings.
	 */
	protected BufferedReader getFileReader(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
        
        return reader;
	}
	
	/**
	 * A null encoding means FileWriter, which uses the platform default encoding.
	 */
	protected PrintWriter getPrintWriter(File file, String fileEnconding) throws IOException {
        PrintWriter fileWriter = null;
        
        if (fileEnconding != null) {
        	fileWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), fileEnconding));
        } else {
	    	fileWriter = new PrintWriter(new FileWriter(file));
        }
        
        return fileWriter;
	}
	
	/**
	 * Writes a directory list and a file list to temporary files, builds the parser command line
	 * around them, and runs it in the source directory.
	 */
	private void runParser(FileGroupDto fg, List<SourceFileDto> fileData) throws IOException {
		String sourceOutputDir = getSourceOutputDir();
		
		List<SourceDirectoryDto> dirData = sourceDirectoryDao.findByProjectId(projectId);
	    File dirNamesFile = File.createTempFile("cbdir" + fg.getType(), null);
	    PrintWriter fileWriter = getPrintWriter(dirNamesFile, null);
	    try {
	    	
	    	fileWriter.println("#Directory list");
	    	for (SourceDirectoryDto directory : dirData) {
	    		String dirname = directory.getName();
	    		// Empty or "." names become the source root; other relative names are prefixed
	    		// with it, so the parser receives absolute paths.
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
	    } finally {
	    	fileWriter.close();
	    }
	    
	    File fileNamesFile = File.createTempFile("cbsrc" + fg.getType(), null);
	    List<String> sourceFiels = new ArrayList<>();
	    
	    fileWriter = getPrintWriter(fileNamesFile, null);
	    try {
	    	
	    	fileWriter.println("#File list");
	    	// Each line is "fileId dirId path". A relative path starting with "./" has those two
	    	// characters dropped before the source root is prefixed.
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
	    		// The same absolute paths are kept in memory for the Java package scan below.
	    		sourceFiels.add(filename);
	    	}
	    } finally {
	    	fileWriter.close();
	    }
	    
	    // build parser command
	    String parserName = fg.getProgram();
	    File execFile = new File(parserName);
	    String execParserFile = execFile.getParent() + File.separatorChar + execFile.getName();
	    
	    // Argument order built here: program, group switches, optional "-m" macro file for type
	    // "c", "-I" directory list, and "-s" file list. Then come optional "-C" classpath for type
	    // "j", optional "-x 1", and "-t" with the database provider name. The last two arguments
	    // are "UNUSED" and the project id.
	    List<String> parserCommand = new ArrayList<>();
	    parserCommand.add(execParserFile);
	    parserCommand.addAll(fg.getSwitches());
		
	    File classpathFile = null;
	    File C_MacroFile = null;

	    // For Java groups, the source roots found from package declarations are written into a
	    // classpath list file. For C groups with configured macros, the macros are written to a
	    // file.
	    if (fg.getType().equals("j")) {
	    	String[] class_path_dirs = getJavaPackagePathes(sourceFiels);
	    	classpathFile = createClassPathFile(null, sourceOutputDir, null, class_path_dirs);
	    } else if (fg.getType().equals("c") && preferences.getMacros() != null && preferences.getMacros().length() != 0) {
    		C_MacroFile = File.createTempFile("cbmac", null);    
	    	Common.writeStringToFile(C_MacroFile, preferences.getMacros() + "\n");
	    	parserCommand.add("-m");
	    	parserCommand.add(C_MacroFile.getAbsolutePath());
	    }
	    
	    parserCommand.add("-I");
	    parserCommand.add(dirNamesFile.getAbsolutePath());
	    parserCommand.add("-s");
	    parserCommand.add(fileNamesFile.getAbsolutePath());

	    if (classpathFile != null) {
	    	parserCommand.add("-C");
	    	parserCommand.add(classpathFile.getAbsolutePath());
	    }
		  
	    if (preferences.isXref()) {
	    	parserCommand.add("-x");
	    	parserCommand.add("1");
	    }
	    
	    parserCommand.add("-t");
	    String dbProviderName = DatabaseProviderFactory.getProvider().getName();
	    parserCommand.add(dbProviderName);
	    
	    parserCommand.add("UNUSED");
	    parserCommand.add(projectId.toString());
  
	    // run parser
	    execLocal(parserCommand, sourceOutputDir, preferences.isXref());
	    
	    // With debug logging on, the temporary files are left in place; otherwise they are deleted
	    // after the parser finishes.
	    if (!log.isDebugEnabled()) {
	    	dirNamesFile.delete();
	    	fileNamesFile.delete();
	    	if (classpathFile != null) {
	    		classpathFile.delete();
	    	}
	    	if (C_MacroFile != null) {
	    		C_MacroFile.delete();
	    	}
	    }
	}
	
	/**
	 * Results go into the one-element arrays. Carriage returns are ignored, and only newlines and
	 * non-whitespace characters update previousCh, so whitespace-only lines count as empty. Worked
	 * example: "a\n  \nb\n" gives total 3 and empty 1. A last line with no trailing newline is not
	 * counted, and a leading blank line is not counted as empty because previousCh starts at 0.
	 */
	protected void getEmptyAndTotalLines(File file, int[] totalLinesOfFile, int[] emptyLinesOfFile) {
		totalLinesOfFile[0] = 0;
		emptyLinesOfFile[0] = 0;
    
		BufferedReader reader = null;
		try {
			reader = getFileReader(file);
			
			int ch = 0;
			int previousCh = 0;
			while ((ch = reader.read()) != -1) {
				if (ch == '\r') {
					continue;
				}
        	
				if (ch == '\n') {
					totalLinesOfFile[0]++;
					if (previousCh == '\n') {
						emptyLinesOfFile[0]++;
					}
				}
				
				if (ch == '\n' || !Character.isWhitespace((char) ch)) {
					previousCh = ch;
				}
			}
		} catch (IOException ex) {
		    // do nothing;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
		}
	}
	
	/**
	 * Worked example: with source root "/cb/7/src", "/cb/7/src/a/b" becomes "a/b", and "/cb/7/src"
	 * itself becomes ".". A path outside the root is returned unchanged, apart from slash
	 * normalisation.
	 */
	private String getProjectRelativname(String dir_name) {
		String projectDir =	getSourceOutputDir().replace('\\', '/');
				
		dir_name = dir_name.replace('\\', '/');
		if (dir_name.startsWith(projectDir)) {
			if (dir_name.length() == projectDir.length()) {
				dir_name = "."; // root dir for the project
			} else {
				dir_name = dir_name.substring(projectDir.length() + 1);
			}
		}
		return dir_name;
	}
	
	/**
	 * Creates a class path list file for the parser. The param, the source
	 * directories, the downloaded jars, the extra classpath entries and the
	 * server's classpath are added to it.
	 * @return classpath list file.
	 */
	private File createClassPathFile(String jarOutputDir, String sourceOutputDir, String classpath_param, String[] knownSourceDirectories) throws IOException {
		File classPathFile = File.createTempFile("cbcp", null);
		log.debug("CLASSPATH will be stored into <" + classPathFile.getAbsolutePath() + ">");
	    
		PrintWriter f = getPrintWriter(classPathFile, null);
		try {
			
			// Semicolons become colons, and each user entry is resolved relative to
			// sourceOutputDir.
			classpath_param = (classpath_param != null) ? classpath_param.trim().replace(';', ':') : "";
			if (classpath_param != null && classpath_param.length() != 0) {
				f.println("# Adding user classpath entries...");
				StringTokenizer st = new StringTokenizer(classpath_param, ":", false);
				
				while (st.hasMoreTokens()) {
					String cp = sourceOutputDir + File.separatorChar + st.nextToken();
					f.println(cp.trim().replace('\\', '/'));
				}
			}
			
			// add source dirs
			f.println("# Adding source directories to classpath...");
			int len = knownSourceDirectories.length;
			for (int i = 0; i < len; i++) {
				f.println(knownSourceDirectories[i].replace('\\', '/'));
			}
	      
			// add jar files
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
	      
			// check holds entries already written, so an entry that appears both in the extra list
			// and on the server classpath is written once. Server entries are compared after slash
			// normalisation, extra entries as given.
			Set check = new HashSet();
	      
			// add the configured extra classpath entries
			f.println("# Adding extra CLASSPATH entries...");
			for (String item : Config.getExtraClasspath()) {
				if (!check.contains(item)) {
					check.add(item);
					f.println(item);
				}
			}
	      
			// add the server's classpath
			f.println("# Adding servers's CLASSPATH entries...");
			String classpath = getExtendedClassPath();
			log.debug("Adding servers's CLASSPATH entries <" + classpath + ">");
			StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator, false);
			
			while (st.hasMoreTokens()) {
				String cpfnm = st.nextToken();
				// Entries starting with "." are skipped, and only entries that exist and are
				// absolute are written.
				if (cpfnm.startsWith(".")) {
					continue;
				}
	    	 
				File cpf = new File(cpfnm);
				if (cpf.exists() && cpf.isAbsolute()) {
					cpfnm = cpfnm.replace('\\', '/');
					if (!check.contains(cpfnm)) {
						check.add(cpfnm);
						log.debug("Adding <" + cpfnm + "> to CLASSPATH");
						f.println(cpfnm);
					}
				}
			}
		} finally {
			f.close();
		}
		
		return classPathFile;
	}

	/**
	 * Returns java.class.path followed by every .zip or .jar file directly in "<java.home>/lib",
	 * joined with the platform path separator.
	 */
	private String getExtendedClassPath() {
		Properties props = System.getProperties();
	    
		StringBuilder classpath = new StringBuilder(props.getProperty("java.class.path"));
		
		String javaHome = props.getProperty("java.home");
		String javaLib = javaHome + File.separatorChar + "lib";
		File lib = new File(javaLib);
	    
		String[] lst = lib.list(new ClassPathFilter());
		for (String path : lst) {
			classpath.append(File.pathSeparatorChar);
	      
			String absNm = javaLib + File.separatorChar + path;
			if (log.isDebugEnabled()) {
				log.debug("Found for CLASSPATH: " + absNm);
			}
			classpath.append(absNm);
		}
	      
		return classpath.toString();
	}
	
	public void deleteSymbolData() {
		sourceFileDao.deleteSymbolData(projectId);
	}
	
	/**
	 * Runs the command and blocks until it exits. Stdout is split into records on byte value 1;
	 * stderr lines are logged and echoed bold. A failing exit code is reported, but it is not
	 * thrown.
	 */
	public void execLocal(List<String> cmd, String sourceOutputDir, final boolean withXref) {
		log.info("Started");
		long startTime = System.currentTimeMillis();

		if (sourceOutputDir != null) {
			sourceOutputDir = sourceOutputDir.replace('\\', '/');
			if (log.isDebugEnabled()) {
				log.debug("Skip strings from pipe <" + sourceOutputDir + ">");
			}
		}
		
		final String sourceDir = sourceOutputDir;
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();

		OutputStreamConsumer errorStream = null;
		OutputStreamConsumer outputStream = null;
		
		try {
			class StdOutConsumer implements OutputStreamLineConsumer {
				/**
				 * lineCounter starts at 1, so the star is printed on the 5th, 10th and later
				 * progress lines.
				 */
				private int lineCounter = 1;
				private int processedSqlCommands = 0;
				
				private List<SourceFileDto> files = new ArrayList<>();
				private List<SourceFileSymbolDto> symbols = new ArrayList<>();
				/**
				 * When withXref is false, add drops every reference and returns false, so nothing
				 * is stored for it.
				 */
				private List<SourceFileSymbolXrefDto> xref = new ArrayList() {
					@Override
					public boolean add(Object ref) {
						if (withXref) {
							return super.add(ref);
						}
						return false;
					}
				};
				
				int getProcessedSqlCommands() {
					return processedSqlCommands;
				}
				
				@Override
				public void consumeLine(String line) {
					
					// Lines starting with a tab and "$" are data records; the two marker
					// characters are stripped before parsing. All other lines are progress output.
					if (line.startsWith("\t$")) {
						processedSqlCommands++;
						processParserData(line.substring(2), files, symbols, xref);
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Read from pipe: <" + line + ">");
						}

						line = line.replace('\\', '/');

						try {
							if (out != null) {
								// A path under the source directory is shortened by the directory
								// and the following slash, so the page shows project-relative
								// names.
								if (sourceDir != null && line.startsWith(sourceDir)) {
									line = line.substring(sourceDir.length() + 1);
								}
								
								if (log.isDebugEnabled()) {
									out.println(StringEscapeUtils.escapeHtml(line) + "<BR>");
									out.flush();
								} else if (lineCounter++  % STAR_AFTER_EVER_FILE == 0) {
									// in non debug mode print only imported file's progress
									out.println("*");
									out.flush();
								}
							}
						} catch (Throwable ex) {
							log.error(ex.getMessage(), ex);
							printlnBold(ex.getMessage());
						}
					}
				}

				@Override
				public void finished() {
					if (out != null)
						out.flush();
					
					// insert the remaining buffered records
					insertParsedData(files, symbols, xref, -1);
				}
			}
	        
			StdOutConsumer stdOutConsumer = new StdOutConsumer();
			
	        class StdErrorConsumer implements OutputStreamLineConsumer {
	        	@Override
	        	public void consumeLine(String line) {
	        		log.error("Read from pipe: " + line);
	        		printlnBold(line);
	        	}

				@Override
				public void finished() {
				}
	        }
	        
			errorStream = new OutputStreamConsumer(new StdErrorConsumer(), null);
			outputStream = new OutputStreamConsumer(stdOutConsumer, null);
			// Records are delimited by byte value 1 instead of line ends, so records may contain
			// newlines.
			outputStream.setLineSeparator((byte) 1);
	
			PumpStreamHandler handler = new PumpStreamHandler(outputStream, errorStream);
			Execute execute = new Execute(handler);
			execute.setWorkingDirectory(new File(sourceOutputDir));
	
			// replace the "%d%" placeholder with the libexec dir of the install dir
	        String[] cmdArray = cmd.toArray(new String[0]);
	        // A "%d%" in the program path is replaced with the "libexec" directory under the
	        // install directory; only the program argument is rewritten.
	        String execPath = CBPaths.getInstance().getCbInstallDir() + File.separatorChar + "libexec";
	        cmdArray[0] = StringUtils.replace(cmdArray[0], "%d%", execPath);
	
	        String execString = "\"" + StringUtils.join(cmdArray, "\" \"") + "\"";
	        log.info("Executing " + execString);
	
	        execute.setCommandline(cmdArray);
	        int exitCode = execute.execute();
	        
	        stopWatch.stop();
	        
	        String exitCodeString = "Process exit code: " + exitCode + ", elapsed time: " + stopWatch.toString();
	        if (Execute.isFailure(exitCode)) {
	        	log.error(exitCodeString);
	        	printlnBold(exitCodeString);
	        }
			
			NumberFormat nr_fmt = NumberFormat.getInstance();
	
			long runTimeinSec = (System.currentTimeMillis() - startTime) / 1000;
			log.info("Processed " + nr_fmt.format(stdOutConsumer.getProcessedSqlCommands()) + " records in " + nr_fmt.format(runTimeinSec) + " seconds.");
		} catch (IOException e) {
			log.warn("execLocal error; " + e.getMessage());
		} finally {
			if (errorStream != null) {
				try {
					errorStream.close();
				} catch (IOException ex) {
					log.error(ex);
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
					log.error(ex);
				}
			}
		}
	}
	
	/**
	 * Writes each buffer and clears it. With size > 0, a buffer is written only once it holds at
	 * least size entries; with size <= 0, all three are written, empty ones included.
	 */
	private static void insertParsedData(List<SourceFileDto> files, List<SourceFileSymbolDto> symbols, List<SourceFileSymbolXrefDto> xref, int size) {
		if ((files.size() >= size && size > 0) || size <= 0) {
			sourceFileDao.update(files);
			files.clear();
		}

		if ((symbols.size() >= size && size > 0) || size <= 0) {
			sourceFileDao.createDefinition(symbols);
			symbols.clear();
		}

		if ((xref.size() >= size && size > 0) || size <= 0) {
			sourceFileDao.createReference(xref);
			xref.clear();
		}
	}

	/**
	 * Splits a record on FIELD_SEPARATOR, keeping empty fields, so field positions stay fixed for
	 * the DTO constructors. The first field selects "symbols", "xref" or "files"; "jtags" is
	 * accepted without storing, and anything else is logged. After every record, full buffers are
	 * flushed at BULK_INSERT_SIZE.
	 */
	private static void processParserData(String string, List<SourceFileDto> files, List<SourceFileSymbolDto> symbols, List<SourceFileSymbolXrefDto> xref) {
		if (string == null || string.length() == 0) {
			return;
		}
		
		try {
			if (log.isTraceEnabled()) {
				log.trace("Parsed info: " + string);
			}
			
			String[] value = StringUtils.splitPreserveAllTokens(string, FIELD_SEPARATOR);

			String cmd = value[0];
			if ("symbols".equals(cmd)) {
				symbols.add(new SourceFileSymbolDto(value));
			} else if ("xref".equals(cmd)) {
				xref.add(new SourceFileSymbolXrefDto(value));
			} else if ("files".equals(cmd)) {
				files.add(new SourceFileDto(value));
			} else if ("jtags".equals(cmd)) {
				// jtags records are ignored
			} else {
				log.warn("Unexpected <" + cmd + "> " + string);
			}

			insertParsedData(files, symbols, xref, BULK_INSERT_SIZE);
		} catch (Throwable ex) {
			// records that cannot be processed are skipped
			log.error("processParserData: " + string, ex);
		}
	}
}
