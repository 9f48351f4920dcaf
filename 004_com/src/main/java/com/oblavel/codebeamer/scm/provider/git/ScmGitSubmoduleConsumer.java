/*
 * Builds ScmSubmodule entries from submodule config text fed one line at a time. Each "[submodule"
 * header starts a new entry, and later path and url lines fill in that entry. A path or url line
 * that comes before any header would find no current entry, so input has to start with a header.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.scm.provider.ScmSubmodule;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ScmGitSubmoduleConsumer implements OutputStreamLineConsumer {
	private List<ScmSubmodule> submodules = new ArrayList<ScmSubmodule>();
	private ScmSubmodule currentSubmodule;
	
	public ScmGitSubmoduleConsumer() {
	}
	
	/**
	 * Entries are appended to the caller's list rather than to a new one.
	 */
	public ScmGitSubmoduleConsumer(List<ScmSubmodule> submodules) {
		this.submodules = submodules;
	}

	@Override
	public void consumeLine(String line) {
		line = line.trim();
		
		// Lines starting with "fatal:" are ignored.
		if (line.startsWith("fatal:")) {
			// - nothing to do			
		} else {
			// handle submodule tag line
			if (line.startsWith("[submodule")) {
				currentSubmodule = new ScmSubmodule();
				submodules.add(currentSubmodule);
				
				// The name is the trimmed text between the first pair of quotes; for example
				// [submodule "lib"] gives "lib".
				currentSubmodule.setName(StringUtils.trim(StringUtils.substringBetween(line, "\"", "\"")));
			} else if (line.startsWith("path")) {
				// handle path line
				currentSubmodule.setPath(StringUtils.trim(StringUtils.substringAfter(line, "=")));
			} else if (line.startsWith("url")) {
				// handle url line
				currentSubmodule.setUrl(StringUtils.trim(StringUtils.substringAfter(line, "=")));
			}
		}
	}

	@Override
	public void finished() {
		// nothing to do
	}
	
	public List<ScmSubmodule> getSubmodules() {
		return submodules;
	}
}
