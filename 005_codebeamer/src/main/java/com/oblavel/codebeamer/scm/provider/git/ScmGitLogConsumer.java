/*
 * Collects the files touched by one revision from status-and-path lines of git output into a set
 * of ScmChangeFile entries. Each entry is stamped with the given revision as its new revision and
 * the first parent, if there is one, as its old revision. An optional file set restricts which
 * paths are kept. The convenience constructors use a TreeSet ordered by path, so entries come back
 * sorted and a repeated path keeps only its first entry.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class ScmGitLogConsumer implements OutputStreamLineConsumer {

  private Set<ScmChangeFile> changeFiles = null;
  private Set<String> filter = null;
  private String[] parents;
  private String revision;

  private class ChangeSetComparator implements Comparator<ScmChangeFile> {

    /**
     * Comparison is by path alone, so two files with the same path but different actions count as
     * equal in the TreeSet.
     */
    public int compare(ScmChangeFile o1, ScmChangeFile o2) {
      if (o1 != null && o2 != null) {
        return o1.getPath().compareTo(o2.getPath());
      }
      return 0;
    }
  }

  public ScmGitLogConsumer(String revision, String[] parents) {
    this(null, revision, parents, null);
    // The four-argument constructor stores null here, so the set is created afterwards; called
    // directly, that constructor uses the caller's set as given.
    changeFiles = new TreeSet<ScmChangeFile>(new ChangeSetComparator());
  }

  public ScmGitLogConsumer(String revision, String[] parents, ScmFileSet fileSet) {
    this(null, revision, parents, fileSet);
    changeFiles = new TreeSet<ScmChangeFile>(new ChangeSetComparator());
  }

  public ScmGitLogConsumer(Set<ScmChangeFile> changeFiles, String revision, String[] parents, ScmFileSet fileSet) {
    this.changeFiles = changeFiles;
    this.revision = revision;
    this.parents = parents;

    if (!ScmFileSet.isEmpty(fileSet)) {
      this.filter = new TreeSet<String>();
      this.filter.addAll(fileSet.getFileList());
    }
  }

  public void consumeLine(String line) {
    // Only lines whose second character is whitespace are change lines, such as "M\tpath", or
    // rename/copy lines with a score, such as "R100\told\tnew" (kept under the new path); other
    // lines are skipped.
    if (StringUtils.isWhitespace(StringUtils.substring(line, 1, 2))) {
      String mode = StringUtils.substring(line, 0, 1);
      String file = StringUtils.trimToEmpty(StringUtils.substring(line, 2));

      createChangeFile(mode, file);
    } else if (line != null && line.matches("[RC]\\d+\t.*")) {
      String mode = StringUtils.substringBefore(line, "\t");
      String file = StringUtils.trimToEmpty(StringUtils.substringAfterLast(line, "\t"));

      createChangeFile(mode, file);
    }
  }

  public void finished() {
    // nothing to do
  }

  public Set<ScmChangeFile>  getChangeFiles() {
    return changeFiles;
  }

  protected void createChangeFile(String status, String path) {
    if (StringUtils.isNotBlank(path) && !filterPath(path)) {
      final ScmChangeFile file = new ScmChangeFile();
      file.setPath(path);
      file.setAction(status);

      if (parents.length > 0) {
        file.setOldRevision(parents[0]);
      }
      file.setNewRevision(this.revision);
      changeFiles.add(file);
    }
  }

  private boolean filterPath(String path) {
    // Without a filter every path passes; with one, any path not listed in the file set is
    // dropped.
    return filter != null && !filter.contains(path);
  }
}
