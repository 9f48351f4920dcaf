/*
 * Holds a base directory plus a list of paths relative to it, kept in the nested list, which
 * normalizes every added string: backslashes become slashes, trailing slashes and surrounding
 * whitespace are stripped, and blank entries are dropped. The constructors feed their paths
 * through that list, and isEmpty treats a null set or a null or empty list as empty.
 */
package com.oblavel.codebeamer.scm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ScmFileSet {

  private File basePath;

  private List<String> files;

   public ScmFileSet(File basedir) {
    this(basedir, new FilePathList(basedir));
  }

  public ScmFileSet(File basedir, String path) {
    this(basedir, new FilePathList(basedir));
    // A null or blank path leaves the list empty.
    path = StringUtils.trimToNull(path);
    if (path!=null) {
      getFileList().add(path);
    }
  }

  @SuppressWarnings("unchecked")
  public ScmFileSet(File basePath, List files) {
    if (basePath == null) {
      throw new NullPointerException("basedir must not be null");
    }

    if (files == null) {
      throw new NullPointerException("files must not be null");
    }

    this.files = new FilePathList(basePath);
    if (files.size() > 0) {
      for (Object file : files) {
          if (file != null) {
              if (file instanceof String) {
                  this.files.add((String) file);
              } else if (File.class.isAssignableFrom(file.getClass())) {
                  // Appending the separator keeps a sibling such as /repo2/x from matching base
                  // /repo; /repo/src/A.java is stored as src/A.java, and File entries outside the
                  // base are skipped.
                  if (((File) file).getAbsolutePath().startsWith(basePath.getAbsolutePath() + File.separatorChar)) {
                      this.files.add(((File) file).getAbsolutePath().substring(basePath.getAbsolutePath().length() + 1));
                  }
              }
          }
      }
    }

    this.basePath = basePath;
  }

  public File getBasePath() {
    return basePath;
  }

  /**
   * @return Returns a list of &lt;String&gt; paths that are relative to the basePath.
   */
  public List<String> getFileList() {
    return files;
  }

  public String toString() {
    return "basedir = " + this.basePath + "; files = " + this.files;
  }

  /**
   * @return true if the file set is null or has no files
   */
  public static boolean isEmpty(ScmFileSet fileSet) {
    return fileSet == null || fileSet.getFileList() == null || fileSet.getFileList().isEmpty();
  }

  static class FilePathList extends ArrayList<String> {

    File basedir;

    FilePathList(File basedir) {
      this.basedir = basedir;
    }

    /**
     * Each element goes through add(String) so it is normalized too; the result is true even when
     * every element was rejected.
     */
    public boolean addAll(Collection<? extends String> c) {
      for (String s : c) {
        add(s);
      }
      return true;
    }

    public boolean add(File file) {
      if (file != null && basedir != null) {
        // Unlike the list constructor, a file outside basedir is kept, as its absolute path.
        if (file.getAbsolutePath().startsWith(basedir.getAbsolutePath() + File.separatorChar)) {
          return add(file.getAbsolutePath().substring(basedir.getAbsolutePath().length() + 1));
        } else {
          return add(file.getAbsolutePath());
        }
      } else {
        return false;
      }
    }

    public boolean add(String path) {
      if (path != null) {
        // Example: " src\\main\\ " becomes "src/main"; "/" strips to empty and is rejected.
        path = path.trim().replace('\\', '/');
        path = StringUtils.stripEnd(path, "/");
        path = path.trim();
        if (path.length() != 0) {
          return super.add(path);
        } else {
          return false;
        }
      } else {
        return false;
      }

    }

  }
}
