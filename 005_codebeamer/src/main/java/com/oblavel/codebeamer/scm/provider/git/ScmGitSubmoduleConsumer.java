/*
 * Reads .gitmodules lines one by one: each [submodule header starts a new entry, and the path and
 * url lines that follow fill it in. Lines starting with fatal: are skipped.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.scm.provider.ScmSubmodule;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A consumer that parses the content of a .gitmodules file into submodules.
 */
public class ScmGitSubmoduleConsumer implements OutputStreamLineConsumer {

  private List<ScmSubmodule> submodules = new ArrayList<ScmSubmodule>();
  private ScmSubmodule currentSubmodule;

  public ScmGitSubmoduleConsumer() {
  }

  public ScmGitSubmoduleConsumer(List<ScmSubmodule> submodules) {
    // Entries are appended to the caller's list rather than to a new one.
    this.submodules = submodules;
  }

  public void consumeLine(String line) {
    line = line.trim();
    if (line.startsWith("fatal:")) {
      return;
    }
    if (line.startsWith("[submodule")) {
      currentSubmodule = new ScmSubmodule();
      submodules.add(currentSubmodule);
      // The name is the text between the first pair of double quotes, so [submodule "lib"] gives
      // lib.
      currentSubmodule.setName(StringUtils.trim(StringUtils.substringBetween(line, "\"", "\"")));
    } else if (line.startsWith("path")) {
      // Only the text after the first = is kept, then trimmed, so path = ext/lib gives ext/lib.
      currentSubmodule.setPath(StringUtils.trim(StringUtils.substringAfter(line, "=")));
    } else if (line.startsWith("url")) {
      currentSubmodule.setUrl(StringUtils.trim(StringUtils.substringAfter(line, "=")));
    }
  }

  public void finished() {
    // nothing to do
  }

  public List<ScmSubmodule> getSubmodules() {
    return submodules;
  }
}
