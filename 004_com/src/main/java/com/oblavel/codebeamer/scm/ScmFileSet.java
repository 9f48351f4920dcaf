package com.oblavel.codebeamer.scm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a collection of absolute file paths that belong to a common base directory.
 */
public class ScmFileSet
{
    // base path from which the file list is relative
    private File basePath;

    // list of all files located under the base path
    private List<String> files = new ArrayList<String>();

    /**
     * Makes an ScmFileSet base on the supplied basedir with an empty file list.
     * @param basedir the base path of this file set
     */
	public ScmFileSet(File basedir) {
        // An empty list leaves the file list as the new, mutable ArrayList.
        this(basedir, new ArrayList());
    }

    public ScmFileSet(File basedir, String path) {
		this(basedir, new ArrayList());
        // A blank path adds nothing, leaving an empty file list.
        path = StringUtils.trimToNull(path);
        if (path!=null)
        {
			getFileList().add(path);
        }
    }

	/**
	 * Makes an ScmFileSet based on the supplied basePath with the given list of files or directories.
	 * @param basePath the base path of this file set
	 * @param files    ether a list of String or File objects.
	 */
	@SuppressWarnings("unchecked")
	public ScmFileSet(File basePath, List files) {
        if(basePath==null)
            throw new NullPointerException("basedir must not be null");
        if(files==null)
            throw new NullPointerException("files must not be null");

        if (files.size() > 0) {
            // The first element alone decides how the whole list is treated. A String list is
            // stored by reference, so later changes by the caller show through.
            Object file  = files.get(0);
            if(file instanceof String)
                this.files = files;
            else if (File.class.isAssignableFrom(file.getClass())) {
                String filepath = "";
                for (Object newFile: files) {
                    // A File is turned into a path relative to basePath by dropping the base
                    // prefix and the separator after it; for example base "/repo" and file
                    // "/repo/src/A.java" give "src/A.java".
                    filepath = StringUtils.substringAfter(((File)newFile).getAbsolutePath(), basePath.getAbsolutePath());
                    this.files.add(filepath.substring(1));
                }
            }
        }

        this.basePath = basePath;
    }

    /** Returns the base path of this file set. */
    public File getBasePath() {
        return basePath;
    }

    /**
     * Returns the list of all relative path names of files and directories in this file set.
     */
    public List<String> getFileList() {
        return files;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "basedir = "+basePath+"; files = "+files;
    }
}
