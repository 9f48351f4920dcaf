/*
 * Converts Mercurial hook data into persisted change-file records. Post-commit parses one list of
 * status lines such as "M: SrcDiff.php" from the diff. Pre-update and post-update decode
 * length-prefixed values into one entry per pushed revision and build a CommitInfo for each,
 * appending it to commits. The first character of each status line goes through
 * ScmChangeFileModeMap to give the action, and old revisions are derived only from numeric
 * revision strings.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Gets latest commit information from the mercurial repository.
 *
 */
public class HgAdapter extends AbstractScmAdapter {
	private static final Logger log = Logger.getLogger(HgAdapter.class);
	List<CommitInfo> commits = new ArrayList<CommitInfo>();

	@Override
	protected List<ScmChangeFileDto> onPreCommit(HttpServletRequest request, CommitInfo commitInfo) throws Exception {
		return super.onPreCommit(request, commitInfo);
	}

	@Override
	protected List<ScmChangeFileDto> onPostCommit(HttpServletRequest request, CommitInfo commitInfo) {
		return persistHgCommitInfo(commitInfo);
	}
	
	@Override
	protected List<List<ScmChangeFileDto>> onPostUpdate(HttpServletRequest request, CommitInfo commitInfo) throws Exception {
		return splitHgCommitInfo(commitInfo);
	}
	
	@Override
	protected List<List<ScmChangeFileDto>> onPreUpdate(HttpServletRequest request, CommitInfo commitInfo) throws Exception {
		return splitHgCommitInfo(commitInfo);
	}
	
	@Override
	protected List<CommitInfo> getCommitInfos() {
		return this.commits;
	}
	
	/**
	 * Maps HG status indicator to change file mode (action)
	 */
	private class ScmChangeFileModeMap {
		/**
		 * Diff contains this.
		 */
		private String hgIndicator;
		/**
		 * Change file modes.
		 */
		private Map<String, String> modeMap = new HashMap<String, String>();
		
		public String getScmChangeFileMode() {
			if (modeMap.containsKey(hgIndicator)) {
				return modeMap.get(hgIndicator);
			} else {
				// Unmapped indicators such as "?" count as added, which also means no old revision
				// is computed.
				return "A";
			}
		}
		
		ScmChangeFileModeMap (String hgIndicator) {
			this.hgIndicator = hgIndicator;
			modeMap.put("A", "A"); 	// added
			modeMap.put("M", "M"); 	// modified or updated
			modeMap.put("D", "D"); 	// deleted
			modeMap.put(" ", "D"); 	// not tracked -> deleted
			modeMap.put("!", "R"); 	// missing -> removed
		}
	}
	
	/**
	 * Parses the diff output and persists the ScmChangeFiles.
	 */
	protected List<ScmChangeFileDto> persistHgCommitInfo(CommitInfo commitInfo)
	{
		List<ScmChangeFileDto> changeList = new ArrayList<ScmChangeFileDto>();
		// Without a project id nothing is persisted and an empty list is returned.
		if (commitInfo.getProject() == null || commitInfo.getProject().getId() == null) {
			return changeList;
		}
		
		ScmChangeFileModeMap action; // added, deleted or modified
		String repositoryFilename;   // the full dir and filename
		String filename, directory, newVersion, oldVersion;
		int off;

		String matchingPackageName = commitInfo.getMatchingPackageName();
		
        StringTokenizer st = new StringTokenizer(commitInfo.getDiff(), "\n", false);
		
		while (st.hasMoreTokens()) {
			// stripEnd trims only the right side, so a leading space survives as the " "
			// indicator, mapped to "D".
			String line = StringUtils.stripEnd(st.nextToken(), null);
			off = 1;
			// example status line is: "M: SrcDiff.php"
			action = new ScmChangeFileModeMap(line.substring(0, off));
			// Skips the indicator and its separator: "M: SrcDiff.php" becomes "SrcDiff.php". A
			// line of one character makes substring throw.
			repositoryFilename = line.substring(off + 1).trim().replace('\\', '/');
		
			directory = "";
			filename = repositoryFilename;
			// divide path and filename
			off = repositoryFilename.lastIndexOf('/');
			if (off != -1) {
				directory = repositoryFilename.substring(0, off);
				filename = repositoryFilename.substring(off + 1);
			}
			
			newVersion = commitInfo.getRevision();
			oldVersion=null;
			if(action.getScmChangeFileMode().equals("A")){
				// If action "Add" then old version is null (oldVersion)	
			}else{
				// Try to calculate old version
				try {
					// Examples: new 10 and old 5 give "4"; new 10 and old 1 give "9"; new 1 gives
					// null. Any parse failure leaves null.
					int newNum = Integer.parseInt(newVersion);
					int oldNum = Integer.parseInt(commitInfo.getRevisionOld());
					if (newNum>oldNum && oldNum>1){
						oldVersion = Integer.toString(oldNum-1);						
					}else if(newNum>1) {
						oldVersion = Integer.toString(newNum-1);
					}else{
						// No old version is known.
					}
				} catch (Exception x) {						
		        }	
			}
			if (log.isDebugEnabled()) log.debug("Action: <" + action + "> file: <" + filename + "> package: <" + matchingPackageName + ">");
			ScmChangeFileDto change = persistChangeInfo(directory, filename, newVersion, oldVersion, action.getScmChangeFileMode(),
					false, null, null);
			// Files for which persistChangeInfo returns null are left out.
			if (change != null) {
				changeList.add(change);
			}
		}		
		return changeList;
	}	
	
	/**
	 * Parses the diff output and persists the ScmChangeFiles, one list for each pushed revision.
	 */
	protected List<List<ScmChangeFileDto>> splitHgCommitInfo(CommitInfo commitInfo)
	{
		// Each property is decoded into its own list; index i of every list belongs to revision i.
		Map<String, List<String>> commitStore = new HashMap<String, List<String>>();
		createListFromData(commitStore, "diff", commitInfo.getDiff());
		createListFromData(commitStore, "diffOutput", commitInfo.getDiffOutput());
		createListFromData(commitStore, "message", commitInfo.getMessage());
		createListFromData(commitStore, "author", commitInfo.getUsername());
		
		// Space-separated revisions, one per pushed changeset; repeated spaces give no empty
		// entries.
		List<String> revisions = createRevisionList(commitInfo.getRevision());
		
		List<List<ScmChangeFileDto>> changeFileList = new ArrayList<List<ScmChangeFileDto>>();
		// Checked only after decoding, so a missing project still returns an empty list.
		if (commitInfo.getProject() == null || commitInfo.getProject().getId() == null) {
			return changeFileList;
		}
		
		ScmChangeFileModeMap action; // added, deleted or modified
		String filename, directory, oldVersion;
		int off;

		for(int i = 0; i < revisions.size(); ++i){
			List<ScmChangeFileDto> changeFiles = new ArrayList<ScmChangeFileDto>();
			String diff = "";
			// Files are parsed only in post_update mode; in pre_update the diff is "" and each
			// revision yields an empty file list plus its CommitInfo.
			if (StringUtils.contains(commitInfo.getMode(), "post_update")) {
				diff = (i < commitStore.get("diff").size() ? commitStore.get("diff").get(i) : "");
			}
			// Revisions without a matching decoded entry get "".
			String diffOutput = (i < commitStore.get("diffOutput").size() ? commitStore.get("diffOutput").get(i) : "");
			String message = (i < commitStore.get("message").size() ? commitStore.get("message").get(i) : "");
			String author = (i < commitStore.get("author").size() ? commitStore.get("author").get(i) : "");
			CommitInfo commit = updateCommitInfo(diff, diffOutput, message, revisions.get(i), author, commitInfo);
			String matchingPackageName = commit.getMatchingPackageName();
			StringTokenizer st = new StringTokenizer(commit.getDiff(), "\n", false);
			
			while (st.hasMoreTokens()) {
				// trim() also drops a leading space, so unlike persistHgCommitInfo the " "
				// indicator cannot occur here.
				String line = st.nextToken().trim();
				off = 1;
				// example status line is: "M: SrcDiff.php"
				action = new ScmChangeFileModeMap(line.substring(0, off));
				filename = line.substring(off + 1).trim().replace('\\', '/');
			
				directory = "";
				// divide path and filename
				off = filename.lastIndexOf('/');
				if (off != -1) {
					directory = filename.substring(0, off);
					filename = filename.substring(off + 1);
				}
				
				// Find and set the corresponding revision 
				String newVersion = commit.getRevision();
				
				oldVersion=null;
				if(action.getScmChangeFileMode().equals("A")){
					// If action "Add" then old version is null (oldVersion)	
				}else{
					// Try to calculate old version
					try {
						// Revision "12" gives old "11"; a non-numeric id makes parseInt throw and
						// leaves null.
						int newNum = Integer.parseInt(newVersion);
						oldVersion = Integer.toString(newNum-1);
					} catch (Exception x) {						
			        }	
				}
				if (log.isDebugEnabled()) log.debug("Action: <" + action + "> file: <" + filename + "> package: <" + matchingPackageName + ">");
				ScmChangeFileDto change = persistChangeInfo(directory, filename, newVersion, oldVersion, action.getScmChangeFileMode(),
						false, null, null);
				if (change != null) {
					changeFiles.add(change);
				}
			}
			// Result lists and appended commits follow the order of revisions.
			changeFileList.add(changeFiles);
			this.commits.add(commit);
		}
		return changeFileList;
	}
	
	/**
	 * Split the concatenated push commit values to a String list.
	 * Each value is prefixed with its length and a space.
	 * @return Returns the number of elements which was put to the list.
	 */
	private int createListFromData(Map<String, List<String>> commitStore, String property, String value) {
		// Input "3 abc 5 hello" reads 3, takes "abc", skips one separator, then reads 5 and takes
		// "hello", giving ["abc", "hello"]. A non-numeric prefix gives length 0 and an empty
		// entry; a null or empty value leaves an empty list.
		int count = 0;
		if (!commitStore.containsKey(property)) {
			commitStore.put(property, new ArrayList<String>());
		}
		while (value != null && value.length() > 0) {
			int len = NumberUtils.toInt(org.apache.commons.lang.StringUtils.substringBefore(value, " "));
			value = org.apache.commons.lang.StringUtils.substringAfter(value, " ");
			String partValue = org.apache.commons.lang.StringUtils.substring(value, 0, len);
			value = org.apache.commons.lang.StringUtils.substring(value, len + 1);
			commitStore.get(property).add(partValue);
			count++;
		}
		return count;
	}
	
	/**
	 * Splits the space separated revisions into a list.
	 */
	private List<String> createRevisionList(String revision) {
		StringTokenizer tokenizer = new StringTokenizer(revision, " ");
		List<String> revisions = new ArrayList<String>();
		while (tokenizer.hasMoreTokens()) {
			revisions.add(tokenizer.nextToken());
		}		
		
		return revisions;
	}
	
	/**
	 * Creates the commit info of a single pushed revision.
	 */
	private CommitInfo updateCommitInfo(String diff, String diffOutput, String message, String revision, String author, CommitInfo commitInfo) {
		// When no user matches, the display name is parsed from the raw author string.
		UserDto commitUser = ScmUtils.parseAndResolveAuthor(author, commitInfo.getProject());		
		return new CommitInfo(commitInfo.getFormat(), 
			diff, 
			diffOutput, 
			commitInfo.getHostname(),
			commitInfo.getScmType(), 
			commitInfo.getTag(), 
			revision,
			commitInfo.getMode(),
			commitInfo.getCvsUser(), 
			commitInfo.getProject(), 
			commitUser,
			commitUser != null ? commitUser.getName() : ScmUtils.parseAuthorName(author), 
			commitInfo.getScmTask(),
			commitInfo.getFileSeparator(), 
			commitInfo.getCvsRoot(), 
			commitInfo.getRepository(),
			message,
			commitInfo.getMatchingPackageName());
	}

}
