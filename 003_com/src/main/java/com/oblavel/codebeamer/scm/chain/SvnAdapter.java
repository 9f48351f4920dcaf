/*
 * Turns one commit's change listing into a list of ScmChangeFileDto records on post-commit, while
 * pre-commit is passed straight to the base adapter. persistSvnCommitInfo walks the format text
 * one line per changed path. For each line it normalizes the action and path, splits the directory
 * from the file name, derives the previous revision and hands the entry to persistChangeInfo. Copy
 * sources come from getSvnRenamedFileTable, which parses the diff text with SvnModification and
 * keeps only copied entries keyed by target path, so both texts must name paths in the same form
 * for a copy to be linked.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * SVN postcommit hook and its adapter
 * 
 */
public class SvnAdapter extends AbstractScmAdapter {
	private static final Logger log = Logger.getLogger(SvnAdapter.class);

	@Override
	protected List<ScmChangeFileDto> onPreCommit(HttpServletRequest request,CommitInfo commitInfo) throws Exception {
		return super.onPreCommit(request, commitInfo);
	}

	@Override
	protected List<ScmChangeFileDto> onPostCommit(HttpServletRequest request,CommitInfo commitInfo) {
		return persistSvnCommitInfo(request, commitInfo);
	}

	/**
	 * Persist SVN commit changes in the database
	 */
	protected List<ScmChangeFileDto> persistSvnCommitInfo(HttpServletRequest request, CommitInfo commitInfo) {
		// Only non-null results of persistChangeInfo are collected, so the list can be shorter
		// than the number of parsed lines.
		List<ScmChangeFileDto> changeList = new ArrayList<ScmChangeFileDto>();

	    String matchingPackageName = commitInfo.getMatchingPackageName();
		
		// Built once before the loop; the lookups below use the full repository path, before the
		// directory is split off.
		Map modifiedFileTable = getSvnRenamedFileTable(commitInfo.getDiff());
		
        // Consecutive newlines yield no empty token here, but a line holding only spaces trims to
        // "" and ends up in the warning branch.
        StringTokenizer st = new StringTokenizer(commitInfo.getFormat(), "\n", false);
        while (st.hasMoreTokens()) 
        {
            String line = st.nextToken().trim();

            // Each line is expected as an action code, a space, then the path, e.g. "U
            // trunk/a.txt" gives action "U" and, after trimming, path "trunk/a.txt"; a line
            // without any space is only logged.
            int off = line.indexOf(' ');
            if (off >= 0) 
            {
                String action = line.substring(0, off).trim();
                // updates are reported as modifications
                if (action.equals("_U") || action.equals("U")) {
                		action = "M";
                }
                
                // Backslashes become slashes so the path can match keys from the diff table and be
                // split on '/' below.
                String repositoryFilename = line.substring(off + 1).trim().replace('\\', '/');

                // remove trailing /
                boolean isDir = repositoryFilename.endsWith("/");
                // A trailing slash marks a directory; it is dropped here and reported through
                // isDir instead.
                if (isDir) {
                    repositoryFilename = repositoryFilename.substring(0, repositoryFilename.length() - 1);
                }
                String filename = repositoryFilename;
				 		
                if (log.isDebugEnabled()) {
                    log.debug("Action: <" + action + "> file: <" + filename + "> package: <" + matchingPackageName + ">");
                }

                // find path
                String dirname = "";
                // For "trunk/src/A.java", dirname becomes "trunk/src" and filename "A.java"; a
                // path without '/' keeps an empty dirname.
                off = filename.lastIndexOf('/');
                if (off != -1) {
                    dirname = filename.substring(0, off);
                    filename = filename.substring(off + 1);
                }

                 String newVersion = commitInfo.getRevision();
				 		String oldVersion = null;
                // Additions get no previous revision; otherwise a numeric revision "42" gives
                // oldVersion "41", while revision "1" or a non-numeric value leaves it null.
                if (!action.equals("A")) {
                	 try {
                		 int v = Integer.parseInt(newVersion);
                		 if (v > 1) {
                			 oldVersion = Integer.toString(v - 1);                			 
                		 }
					 } catch (Exception e) {
                	 // not important, cannot be parsed
					 }
                }
                
                // Looked up with the trimmed, slash-normalized path without its trailing slash;
                // only copied entries are in the table.
                SvnModification modification = (SvnModification) modifiedFileTable.get(repositoryFilename);
                
                ScmChangeFileDto change = null;
                // The copy source path and revision are passed only for copied entries; every
                // other entry gets nulls.
                if ((modification != null) && modification.isCopied()) {
                	 change = persistChangeInfo(dirname, filename, newVersion, oldVersion, action, isDir, modification.getCopyFilePath(), modification.getCopyRevision());
                } else {
                	change = persistChangeInfo(dirname, filename, newVersion, oldVersion, action, isDir, null, null);
                }
                
                if (change != null) {
                		changeList.add(change);                	
                }
            } 
            else 
            {
                log.warn("Cannot parse line <" + line + ">");
            }
        }
        
        return changeList;
	}
	
	/**
	 * Create copied/renamed file table based on the diff output
	 */
	protected static Map getSvnRenamedFileTable(String changes) {
		// Maps the target file path to its SvnModification; a later line with the same path
		// replaces the earlier one.
		Map renamedFileTable = new HashMap();

        StringTokenizer st = new StringTokenizer(changes, "\n", false);

        int wrongLines = 0;
        while (st.hasMoreTokens()) 
        {
            String line = st.nextToken().trim();
            if (line.length() == 0) {
            	 continue;
            }            
            
            SvnModification modification = new SvnModification(line);
            if (modification.isWrong()) {
            	 // Unparseable lines are skipped; the post-increment lets the first five through
            	 // to the warning while counting continues.
            	 if (wrongLines++ < 5) { // warn only 5 times
            		 log.warn("Wrong modification line in <" + line + ">");
            	 }
            	 continue;
            }
            if (modification.isCopied()) {
					 renamedFileTable.put(modification.getFilePath(), modification);            	
            }
            if (log.isDebugEnabled()) {
            	log.debug("Modification <" + modification + ">");
            }
        }
		
		return renamedFileTable;
	}

	/**
	 * A static nested class that hold information about a SVN modification.
	 * 
	 */
   private static class SvnModification {
		static final int ADDED = 1;
		static final int DELETED = 2;
		static final int COPIED = 3;
		static final int MODIFIED = 4;

		private int kind;
		private String directory;
		private String file;
		
		private String copyDirectory;
		private String copyFile;
		private String copyRevision;
		
		/**
		 * Starts true and is cleared only at the end of a successful parse, so every early return
		 * leaves the entry marked wrong.
		 */
		private boolean wrong = true;
		/**
		 * Construct the object from the text line given by the system 
		 */
		SvnModification(String line) {
			if (line.indexOf(":") == -1) {
				return;
			}
			
			// The action word before the first ':' is matched case-insensitively; any other word
			// is logged and leaves the entry wrong.
			String action = StringUtils.substringBefore(line, ":").toLowerCase();
			if ("added".equals(action)) {
				this.kind = ADDED;				
			} else if ("deleted".equals(action)) {
				this.kind = DELETED;
			} else if ("modified".equals(action)) {
				this.kind = MODIFIED;
			} else if ("copied".equals(action)) {
				this.kind = COPIED;
			} else {
				log.warn("Unsupported action <" + action + ">");
				return;
			}
			
			line = StringUtils.substringAfter(line, ":").trim();
			
			final String FROM = "(from";
			String targetLine = line;
			if (isCopied()) {
				// For copies the target path ends before "(from"; e.g. "trunk/b.txt (from rev 12,
				// trunk/a.txt)" gives target "trunk/b.txt".
				targetLine = StringUtils.substringBefore(line, FROM).trim();
			}
			
         int off = targetLine.lastIndexOf('/');
         if (off != -1) {
             this.directory = targetLine.substring(0, off);
             this.file = targetLine.substring(off + 1);
         } else {
             this.file = targetLine;
         }
         

			if (!isCopied()) {
				wrong = false;
				return;
			}
			
			// Continuing that example, the remainder "rev 12, trunk/a.txt)" loses its last
			// character; matches() then requires the whole string to fit, so despite the reluctant
			// group copyRevision becomes "12" and the copy path "trunk/a.txt".
			line = StringUtils.substringAfter(line, FROM).trim();
			// remove ')' finally
			line = line.substring(0, line.length() - 1);
			
			final String patternStr = "rev (\\d+), (.*?)";
			Pattern pattern = Pattern.compile(patternStr);
	      Matcher matcher = pattern.matcher(line);
	      if (!matcher.matches()) {
					log.warn("Wrong format for COPY action: " + line);
	         return;
	      }
	      this.copyRevision = matcher.group(1);
	      String copyLine = matcher.group(2);
			
         off = copyLine.lastIndexOf('/');
         if (off != -1) {
             this.copyDirectory = copyLine.substring(0, off);
             this.copyFile = copyLine.substring(off + 1);
         } else {
             this.copyFile = copyLine;
         }

 			wrong = false;			
		}
				
		public boolean isCopied() {
			return this.kind == COPIED;
		}
				
		public String getCopyFilePath() {
			 return (copyDirectory == null) ? copyFile : copyDirectory + "/" + copyFile;
		}
		
		public String getCopyRevision() {
			 return (copyRevision);
		}
		
		public String getFilePath() {
			 return (directory == null) ? file : directory + "/" + file;
		}
		
		public boolean isWrong() {
			 return this.wrong;
		}
		
		@Override
		public String toString() {
			if (wrong) {
				return "WRONG modification";
			}
			
			StringBuffer out = new StringBuffer();
			switch (this.kind) {
         case ADDED:
				 out.append("Added");
				 break;
         case COPIED:
				 out.append("Copied");
				 break;
         case DELETED:
				 out.append("Deleted");
				 break;
         case MODIFIED:
				 out.append("Modified");
				 break;
			default:
				out.append("--");
				break;
			}
			out.append(": ");
			out.append(getFilePath());
			if (isCopied()) {
				out.append(" (from rev ");
				out.append(copyRevision);
				out.append(", ");
				out.append(getCopyFilePath());
				out.append(")");					
			}
			
			return out.toString();
		}
   }		
}
