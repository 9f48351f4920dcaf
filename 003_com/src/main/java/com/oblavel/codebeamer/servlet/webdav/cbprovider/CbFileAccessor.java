/*
 * Maps JNDI names onto files below per-project root directories and runs file-system operations on
 * them. Nearly every operation first calls getResourcePath, which takes the first name component
 * as the project name. It looks up that project's root in the shared CbProjectMapping while
 * holding the mapping's lock, then appends the remaining components after validating each one.
 * Missing targets raise NameNotFoundException and existing targets raise
 * NameAlreadyBoundException. A failed file-system call becomes a plain NamingException. The only
 * call that skips path resolution is list on an empty name, which instead returns one directory
 * entry per mapped project.
 */
package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import com.oblavel.codebeamer.servlet.docs.DocFileFilter;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;
import org.apache.naming.resources.Resource;
import org.apache.naming.resources.ResourceAttributes;

/**
 * Accessing the file system.
 */
class CbFileAccessor implements CbAccessor {
    private static final Logger log = Logger.getLogger(CbFileAccessor.class);

    /**
     * Position of the project name inside a Name, read by getResourcePath; rename reads position 0
     * directly.
     */
    protected static final int PROJECT_NAME_INDEX = 0;

    /**
     * One filter instance shared by all accessors; list applies it to every directory listing.
     */
    private static FileFilter fileFilter = new CbFileFilter();

    protected static CbNameParser nameParser = CbNameParser.getInstance();

    /**
     * Shared with whoever built this accessor; every read here synchronizes on this object.
     */
    protected CbProjectMapping projectMapping;



    /*
     * Constructor.
     */
    CbFileAccessor(CbProjectMapping projectMapping) {
        this.projectMapping = projectMapping;
    }

    /*
     * Unbind a file or a directory.
     */
    public void unbind(Name path) throws NamingException {
        // An empty name resolves to the separator path, and an unknown project raises
        // NameNotFoundException before anything is deleted.
        String resPath = getResourcePath(path);
        log.info("unbind: <" + resPath + ">");

        File res = new File(resPath);
        // File.delete reports failure by returning false, not by throwing, so a missing target
        // also ends up as a plain NamingException here rather than NameNotFoundException.
        boolean deleted = res.delete();
        if (!deleted) {
            String error = "unbind: can not delete ressource: <" + resPath +">";
            log.error(error);
            throw new NamingException(error);
        }
    }

    /**
     * Builds one NameClassPair per mapped project, each marked with the directory-context class
     * name.
     */
    private NameClassPair[] getRootDirectoryList() {
        // return the list of projects
        //
        NameClassPair[] namePairs;
        // Holding the mapping's monitor keeps the array size and the iteration in step, as long as
        // writers lock the same object.
        synchronized(projectMapping) {
            Iterator iter = projectMapping.listProjectNames();
            namePairs = new NameClassPair[projectMapping.size()];
            int counter = 0;
            while (iter.hasNext()) {
                String projectName = (String) iter.next();
                if (log.isDebugEnabled()) {
                    log.debug("Add project <" + projectName + "> to root directory list");
                }
                // Class.toString yields "class " plus the fully qualified name; list uses the same
                // form, so callers can compare the strings.
                namePairs[counter++] = new NameClassPair(projectName, CbDirContext.class.toString());
            }
        }
        return namePairs;
    }

    /*
     * Get a list of the resources bound in a context.
     */
    public NameClassPair[] list(Name path) throws NamingException {
        dumpPath(path);

        // Only size 0 lists the project names; a single project name lists the project's own
        // directory.
        if (path.size() < 1) {
            return getRootDirectoryList();
        } else {

        // An unknown project fails here with NameNotFoundException, before the file system is
        // touched.
        String dirPath = getResourcePath(path);

        File root = new File(dirPath);
        // A path that names a plain file also fails here, so listing a file is reported as a
        // missing directory.
        if (!root.exists() || !root.isDirectory()) {
            String error = "list: directory does not exist: <" + dirPath + ">";
            log.error(error);
            throw new NameNotFoundException(error);
        } else {
            // return the contents of the directory
            File[] dirContent = root.listFiles(fileFilter);

            // Entries are typed by what they are on disk: directories get the directory-context
            // class name and everything else gets Resource's, so callers can tell which entries to
            // descend into.
            NameClassPair[] ncpairs = new NameClassPair[dirContent.length];
            for (int i=0; i < dirContent.length; i++) {
                String fileName = dirContent[i].getName();
                if (dirContent[i].isDirectory()) {
                    ncpairs[i] = new NameClassPair(fileName, CbDirContext.class.toString());
                } else {
                    ncpairs[i] = new NameClassPair(fileName, Resource.class.toString());
                }
            }
            return ncpairs;
        }
        }
    }


    /* Get the resource path for a correspoding resource name in the Name object.
       The name consists of:
       first part -> project name (required parameter)
       further parts -> file path inside of project root dir
     */
    protected String getResourcePath(Name relPath) throws NamingException {
        dumpPath(relPath);
        int relPathSize = relPath.size();
        // empty path is considered to be the '/' path
        if (relPathSize <= 0) {
            return File.separator;
        }

        // determine the project name
        String projectName = relPath.get(PROJECT_NAME_INDEX);
        if (log.isDebugEnabled()) {
            log.debug("getResourcePath project: <" + projectName + ">");
        }

        // determine the root path of the project
        String rootPath = null;
        // The lookup is done under the same lock that getRootDirectoryList uses.
        synchronized(this.projectMapping) {
            rootPath = projectMapping.getRootPathForProject(projectName);
        }
        // An unknown project is treated as a missing name, not as an invalid one.
        if (rootPath == null) {
            String error = "getResourcePath: project does not exist: <" + projectName + ">";
            log.error(error);
            throw new NameNotFoundException(error);
        }

        StringBuffer resPath = new StringBuffer(rootPath);

        // 2nd part -> file path inside of the project
        // The first element of the name is the project name
        for (int i=1; i < relPathSize; i++) {
            String component = relPath.get(i);
            // Validation happens before appending, so one bad component rejects the whole name
            // with InvalidNameException and no partial path is returned.
            if (!isValidPathComponent(component)) {
                String error = "getResourcePath: invalid path component: <" + component + ">";
                log.error(error);
                throw new InvalidNameException(error);
            }
            // The separator is added before each component, so a name holding only the project
            // resolves to the bare root path.
            resPath.append(File.separatorChar);
            resPath.append(component);
        }

        String resourcePath = resPath.toString();
        if (log.isDebugEnabled()) {
            log.debug("getResourcePath relPath <" + relPath.toString() + ">"
                      + "   resourcePath <" + resourcePath + ">");
        }
        return resourcePath;
    }

    /*
     * A path component must name a single entry inside its parent directory.
     */
    private static boolean isValidPathComponent(String component) {
        // Besides null and "..", a component is rejected if it holds either slash or the platform
        // separator. Checking both slashes covers both styles whatever File.separatorChar is, so
        // each accepted component adds exactly one level below the root.
        if (component == null || component.equals("..")) {
            return false;
        }
        return component.indexOf('/') < 0 && component.indexOf('\\') < 0
               && component.indexOf(File.separatorChar) < 0;
    }

    /*
     * Determine if the specified name refers to a directory.
     */
    public boolean isDirectory(Name relPath) throws NamingException {
        String dirPath = getResourcePath(relPath);
        if (log.isDebugEnabled()) {
            log.debug("isDirectory path: <" + dirPath + ">");
        }

        // root is a directory
        if (File.separator.equals(dirPath)) {
            return true;
        }

        File dir = new File(dirPath);
        // A missing entry raises NameNotFoundException rather than returning false, so callers
        // must handle the exception to tell "missing" from "file".
        if (!dir.exists()) {
            String error = "isDirectory: directory does not exist: <" + dirPath + ">";
            throw new NameNotFoundException(error);
        } else {
            return dir.isDirectory();
        }
    }

    /*
     * Get the metadata associated with the named resource.
     */
    public ResourceAttributes getAttributes(Name relPath)
            throws NameNotFoundException {
        // Always throws, whatever the name.
        throw new NameNotFoundException("This is not supported any more");
    }

    /*
     * Search a directory for all files whose name matches the given pattern.
     * If recursive is true then search recursively.
     */
    public SearchResult[] search(Name relPath, String pattern, boolean recursive) throws NamingException {
        String resPath = getResourcePath(relPath);
        if (log.isDebugEnabled()) {
            log.debug("search path: <" + resPath + "> pattern <" + pattern + ">  recursive: " + recursive);
        }

        File startDir = new File(resPath);
        // Only existence is checked. If the start is a plain file, searchFiles gets a null
        // listing, treats it as empty, and the result is an empty array.
        if (!startDir.exists()) {
            String error = "isDirectory: directory does not exist: <" + resPath + ">";
            throw new NameNotFoundException(error);
        }

        ArrayList foundFiles = new ArrayList();
        FileFilter filter = null;
        // A null pattern means no filter, so every entry is collected. Otherwise the pattern is
        // passed as both constructor arguments.
        if (pattern != null) {
            filter = new DocFileFilter(pattern, pattern);
        }
        searchFiles(startDir, foundFiles, filter, recursive);

        int foundCount = foundFiles.size();
        SearchResult[] result = new SearchResult[foundCount];
        for (int i=0; i < foundCount; i++) {
            File currentFile = (File) foundFiles.get(i);
            // Each hit carries six attributes: name, absolutePath, parent, directory (Boolean),
            // length and lastModified (Long), all read from the file when the result is built.
            Attributes resourceAttributes = new BasicAttributes();
            resourceAttributes.put(new BasicAttribute("name", currentFile.getName()));
            resourceAttributes.put(new BasicAttribute("absolutePath", currentFile.getAbsolutePath()));
            resourceAttributes.put(new BasicAttribute("parent", currentFile.getParent()));
            resourceAttributes.put(new BasicAttribute("directory", Boolean.valueOf(currentFile.isDirectory())));
            resourceAttributes.put(new BasicAttribute("length", new Long(currentFile.length())));
            resourceAttributes.put(new BasicAttribute("lastModified", new Long(currentFile.lastModified())));

            // The result's name is the bare file name, not a path relative to the start, so hits
            // from different subdirectories can share a name.
            result[i] = new SearchResult(currentFile.getName(), currentFile, resourceAttributes);
        }
        return result;
    }

    /**
     * Depth-first collection into foundFiles. Entries of startDir are added before those of its
     * subdirectories, and in listing order within a directory.
     */
    private void searchFiles(File startDir, ArrayList foundFiles, FileFilter filter, boolean recursive) {
        File[] allFiles = null;
        if (filter != null) {
            log.debug("filter with filther");
            File filterFiles[] = startDir.listFiles(filter);
            // listFiles returns null when startDir is not a readable directory; this is treated as
            // an empty match.
            if (filterFiles == null) {
                filterFiles = new File[0];
            }
            foundFiles.addAll(Arrays.asList(filterFiles));
            log.debug("found files: " + filterFiles.length);
        } else {
            allFiles = startDir.listFiles();
            if (allFiles != null) {
                foundFiles.addAll(Arrays.asList(allFiles));
            }
        }

        if (recursive) {
            // In the filtered branch allFiles is still null, so the directory is listed again
            // without the filter. Recursion therefore descends into every subdirectory, including
            // ones whose names do not match the pattern.
            if (allFiles == null) {
                allFiles = startDir.listFiles();
            }
            int len = allFiles == null ? 0 : allFiles.length;
            for (int i = 0; i < len; i++) {
                // Only directories are descended into; plain files were already collected above if
                // they matched.
                if (allFiles[i].isDirectory()) {
                    searchFiles(allFiles[i], foundFiles, filter, recursive);
                }
            }
        }
    }

    /*
     * Look up the named resource and return it as a CbFileResource object.
     */
    public Resource lookup(Name relPath) throws NamingException {
        String resPath = getResourcePath(relPath);

        if (log.isInfoEnabled()) {
            log.info("lookup  path: <" + resPath + ">");
        }

        File res = new File(resPath);
        // Directories and files are both accepted; only existence is checked.
        if (!res.exists()) {
            String error = "lookup: file does not exist <" + resPath + ">";
            log.error(error);
            throw new NameNotFoundException(error);
        }

        // The returned resource reads the file length once, when it is constructed.
        Resource resource = new CbFileResource(res);
        return resource;
    }

    /*
     * Create a new directory with the given name.
     */
    public void createDirectory(Name relPath) throws NamingException {
        String resPath = getResourcePath(relPath);

        if (log.isInfoEnabled()) {
            log.info("createDirectory path: <" + resPath + ">");
        }

        File res = new File(resPath);
        // Any existing entry, whether file or directory, blocks creation with
        // NameAlreadyBoundException.
        if (res.exists()) {
            String error = "createDirectory: directory already exists: <" + relPath + ">";
            log.error(error);
            throw new NameAlreadyBoundException(error);
        } else {
            // mkdir creates only the last level, so a missing parent directory makes it return
            // false and raises NamingException.
            boolean created = res.mkdir();
            if (!created) {
                String error = "createDirectory: can not create directory: <" + relPath + ">";
                log.error(error);
                throw new NamingException(error);
            }
        }
    }

    /**
     *  Update an existing file
     */
    public void updateFile(Name relPath, InputStream instream) throws NamingException {
        String resPath = getResourcePath(relPath);
        log.info("updateFile  path: <" + resPath + ">");

        File res = new File(resPath);
        // The target must already exist and must be a plain file; creating new files goes through
        // createFile.
        if (!res.exists()) {
            String error = "updateFile: file does not exist: <" + relPath + ">";
            log.error(error);
            throw new NameNotFoundException(error);
        } else if (res.isDirectory()) {
            String error = "updateFile: file expected instead of directory <" + relPath + ">";
            log.error(error);
            throw new InvalidNameException(error);
        } else {
            try {
                // Opening a FileOutputStream without append truncates the file, so the old content
                // is replaced entirely by the stream's content.
                FileOutputStream out = new FileOutputStream(res);
                Common.copyStream(instream, out);
            } catch (IOException e) {
                // Only the IOException's message is carried over into the NamingException.
                throw new NamingException(e.getMessage());
            }
        }
    }

    /**
     * Create a new file with the given name and content.
     */
    public void createFile(Name relPath, InputStream instream)
            throws NameAlreadyBoundException, NamingException {
        String resPath = getResourcePath(relPath);
        if (log.isInfoEnabled()) {
            log.info("createFile  path: <" + resPath + ">");
        }

        File res = new File(resPath);
        // Refuses to overwrite, so createFile and updateFile split the cases cleanly: this one
        // handles absent names, updateFile handles existing ones.
        if (res.exists()) {
            String error = "createFile: file already exists: <" + relPath + ">";
            log.error(error);
            throw new NameAlreadyBoundException(error);
        } else {
            try {
                // Constructing the stream creates the file; the parent directory must already
                // exist or an IOException follows.
                FileOutputStream out = new FileOutputStream(res);
                Common.copyStream(instream, out);
            } catch (IOException e) {
                throw new NamingException(e.getMessage());
            }
        }
    }

    /**
     * Rename a resource.
     *
     * first part of path is the project name
     *
     */
    public void rename(Name oldPath, Name newPath) throws NamingException {
        // Equal names return at once, without checking that the resource exists.
        if (oldPath.equals(newPath)) {
            return;
        }

        // projects must be the same (compare first part)
        String oldProjectName = oldPath.get(0);
        String newProjectName = newPath.get(0);
        if (!oldProjectName.equals(newProjectName)) {
            throw new NamingException("rename is not allowed between different projects <"
                                      + oldProjectName + ">  <" + newProjectName + ">");
        }

        String resPathOld = getResourcePath(oldPath);
        String resPathNew = getResourcePath(newPath);
        if (log.isInfoEnabled()) {
            log.info("rename from <" + resPathOld + "> to <" + resPathNew + ">");
        }


        File oldFile = new File(resPathOld);
        File newFile = new File(resPathNew);
        if (!oldFile.exists()) {
            String error = "rename: file does not exist <" + resPathOld + ">";
            throw new NameNotFoundException(error);
        }

        // Refuses to replace an existing target, regardless of what File.renameTo would do on the
        // platform.
        if (newFile.exists()) {
            String error = "rename: file already exists <" + resPathNew + ">";
            log.error(error);
            throw new NameAlreadyBoundException(error);
        }

        // File.renameTo signals failure only by returning false, which is turned into a
        // NamingException here.
        boolean ok = oldFile.renameTo(newFile);
        if (!ok) {
            String error = "rename: can't rename <" + oldFile + "> to <" + newFile + ">";
            log.error(error);
            throw new NamingException(error);
        }
    }

    /*
     * Debug: dump the path.
     */
    protected void dumpPath(Name path) {
        // All formatting is skipped unless debug logging is on. For [alpha, docs] it logs "Path
        // size: 2 [0]=alpha,[1]=docs <alpha/docs>" (assuming the name prints with '/').
        if (log.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            int size = path.size();
            for (int i=0; i < size; i++) {
                if (buf.length() != 0) {
                    buf.append(',');
                }
                buf.append("[" + i + "]=" + path.get(i));
            }
            log.debug("Path size: " + path.size() + " " + buf + " <" + path + ">");
        }
    }
}
