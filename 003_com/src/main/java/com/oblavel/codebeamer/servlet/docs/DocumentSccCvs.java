/*
 * Stores project documents in CVS by running the cvs command-line tool, with one repository per
 * project under the install directory and one working copy (sandbox) per project under the
 * projects directory. Each operation builds a cvs argument list and hands it to execute, which
 * adds the executable, -Q and the -d repository root, runs it in a chosen directory and turns a
 * non-zero exit into a DocumentSccException. execProcess copies the child's stdout into a
 * caller-supplied stream and reads stderr on a second thread. Revisions are read back by parsing
 * the text printed by cvs status and cvs commit. Renaming does not go through cvs: the ,v file is
 * moved inside the repository and the sandbox CVS/Entries files are rewritten directly. init must
 * run first, because it creates the repository and the sandbox that the other calls work in.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class DocumentSccCvs extends DocumentScc {
	private static final Logger log = Logger.getLogger(DocumentSccCvs.class);
	/**
	 * Passed to cvs add so new files are stored in binary keyword mode, where cvs neither expands
	 * $Keyword$ strings nor converts line endings.
	 */
	private static final String KEYWORD_BINARY = "-kb";

	/**
	 * Creates the project repository with cvs init, then checks out the whole repository as the
	 * sandbox. The checkout also brings the administrative CVSROOT module into the sandbox, so
	 * that folder is deleted from disk. Its D/CVSROOT line is also dropped from doc/CVS/Entries;
	 * the new name is empty and deleteEntry is true, so the line is removed rather than renamed.
	 */
	@Override
	public void init(ProjectDto project) throws DocumentSccException {
       Number proj_id = project.getId();
        log.debug("Init proj_id: " + proj_id);

        List execCmd = new ArrayList();
        execCmd.add("init");
        // Neither a working directory nor an output stream is needed, because init uses only the
        // -d root that execute adds.
        execute(proj_id, execCmd, null, null);

        // Create the sandbox, and delete the CVSROOT directory
        File doc_dir = getDocumentDir(proj_id);
        execCmd.clear();
        execCmd.add("checkout");
        execCmd.add("-d");
        execCmd.add("doc");
        execCmd.add(".");

        // Running in the parent with -d doc makes cvs create the sandbox at getDocumentDir itself,
        // and the module . means the whole repository.
        execute(proj_id, execCmd, doc_dir.getParentFile(), null);
        File cvsrootDir = new File(doc_dir, "CVSROOT");

        Common.rmdir(cvsrootDir);
        renameFileinEntries(doc_dir, "CVSROOT", "", true);
	}
	
	/**	
	 * @param document document to add
	 * @param actionData action data holding the commit comment
	 */
	public void checkin(ArtifactDto document, ActionData actionData) throws DocumentSccException{
        String filename = document.getName();
        Number proj_id = document.getProject().getId();

        final String action="Add";
        log.debug(action+" file: " + filename);

        List execCmd = new ArrayList();

        File rep_dir = getRepositoryProjectRoot(proj_id);
        // cvs keeps each file in the repository as name,v. Resolving that path inside the project
        // root rejects names that climb out with .. before the existence check.
        File rep_file = resolveInside(rep_dir, filename+",v");
        if (rep_file.exists()) {
	        log.warn(rep_file+" already exists");
        	// File already exists in the repository: only read its revision.
              execCmd.add("status");
              // Backslashes become slashes because cvs takes forward-slash paths, relative to the
              // sandbox it runs in.
              execCmd.add(filename.replace('\\', '/'));
              OutputStream stdout = new ByteArrayOutputStream();
              execute(proj_id, execCmd, getDocumentDir(proj_id), stdout);
              String revision = null;
              String msg = stdout.toString();
              // cvs status prints a line such as 'Repository
              // revision:<tab>1.3<tab>/root/5/a.doc,v'. The text after the colon is trimmed and
              // its first token, 1.3 here, is kept. If that line is missing, revision stays null
              // and null is stored.
              int off = msg.indexOf("Repository revision:");
              if (off != -1) {
                 off = msg.indexOf(':', off);
                 msg = msg.substring(off+1).trim();
                 StringTokenizer st = new StringTokenizer(msg);
                 revision = st.nextToken();
              }
              log.debug("Revision: <"+(revision==null ?"#" : revision)+">");
              document.getAdditionalInfo().setRevision(revision);
        } else {
	        // File doesn't exist
	        execCmd.add("add");
	        String kFlag = DocumentSccCvs.KEYWORD_BINARY; // binary
 	        // The file must already be in the sandbox. cvs add only schedules it, and the commit
 	        // below creates the ,v file and returns its first revision.
 	        execCmd.add(DocumentSccCvs.KEYWORD_BINARY);
	        execCmd.add(filename.replace('\\', '/'));
	        execute(proj_id, execCmd, getDocumentDir(proj_id), null);
	        String revision = commit(document,actionData);
	        document.getAdditionalInfo().setRevision(revision);
      }
	}

	/**
     * Check out file to temporary location
     * @param user user
     * @param document document to check out
     * @param revision specified revision. null for head revision
     * @return temporary file
     * @throws DocumentSccException in case of error
     */
	public File checkout(UserDto user, ArtifactDto document, String revision) throws DocumentSccException{
		try {
			// The temp file gets the prefix cbdoco and the default .tmp suffix in the system temp
			// directory. It is not deleted here, so the caller owns it.
			File tmpfile=File.createTempFile("cbdoco", null);
			checkout(user,document,revision,tmpfile);
			return tmpfile;
		}
		catch (IOException ex) {
			// Only a failure to create the temp file lands here; errors from the checkout itself
			// already arrive as DocumentSccException.
			throw new DocumentSccException(ex);
		}
	}
	
	@Override
	public File getDocumentRootDir(Integer projectId) {
		// Not implemented
		return null; 
	}

	public boolean exists(UserDto user, ArtifactDto document, String revision) throws DocumentSccException{
		throw new UnsupportedOperationException("Not implemented");	
	}
        
	/**
     * Performs checkout specified revision of document.
     * Documents are looked up in project folder.
     * @param user user
     * @param document document to check out
     * @param revision specified revision. null for head revisions
     * @param output target file to write document
     * @throws DocumentSccException in case of error
     */
	public void checkout(UserDto user, ArtifactDto document, String revision, File output) throws DocumentSccException{
        // The cvs path is scope/name when a scope is set, otherwise just the name, relative to the
        // sandbox. For example, scope specs and name a.doc give specs/a.doc.
        String dirname = document.getScopeName();
        String filename = dirname;
        if (filename == null || filename.length() == 0) {
        	filename = document.getName();
        } else {
        	filename += "/"+document.getName();
        }
        Number proj_id = document.getProject().getId();

        List execCmd = new ArrayList();
        execCmd.add("update");
        // A blank or whitespace-only revision is treated like null and fetches the head. Otherwise
        // -r selects the trimmed value, so ' 1.2 ' becomes -r 1.2.
        if (revision != null && revision.trim().length() != 0) {
            execCmd.add("-r");
            execCmd.add(revision.trim());
        }

        // -p makes update print the file contents to stdout instead of writing into the sandbox,
        // so the working copy is left as it is and the bytes go into output.
        execCmd.add("-p");
        execCmd.add(filename);	
        
        try {
	        log.debug("Outputfile: "+output.getAbsolutePath());
	        // execProcess closes this stream in its finally block, whatever the outcome, so it is
	        // not closed here.
	        OutputStream stdout = new BufferedOutputStream(new FileOutputStream(output));
	        execute(proj_id, execCmd, getDocumentDir(proj_id), stdout);
        }
        catch (FileNotFoundException e) {
        	log.error("FileNotFoundException", e);
        	throw new DocumentSccException("FileNotFoundException: "+e.getMessage());
        }
	}

	@Override
	public void checkinTemp(UserDto user, ArtifactDto document, ActionData actionData) throws DocumentSccException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public File checkoutTemp(UserDto user, ArtifactDto document) throws DocumentSccException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void deleteTemp(UserDto user, ArtifactDto document) throws DocumentSccException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public File checkout(UserDto user, ArtifactDto document) throws DocumentSccException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void checkout(UserDto user, ArtifactDto document, File outfile) throws DocumentSccException {
		throw new UnsupportedOperationException();
	}
        
	/**
	 * Remove file from the working directory and commit the removal.
	 * @param user user
	 * @param document document to remove
	 */
	public void remove(UserDto user, ArtifactDto document) throws DocumentSccException {
       String filename = document.getName();
        Number proj_id = document.getProject().getId();

        log.debug("Delete: " + filename);

        List execCmd = new ArrayList();
        // Runs from the sandbox root with the name relative to it, and only schedules the
        // deletion.
        execCmd.add("remove");
        execCmd.add(filename);
        execute(proj_id, execCmd, getDocumentDir(proj_id), null);
        // CVS also needs a commit after the remove
        execCmd.clear();
        execCmd.add("commit");
        execCmd.add("-m");
        // The empty log message is passed explicitly so that cvs does not open an editor to ask
        // for one.
        execCmd.add("");
        execCmd.add(filename);
        execute(proj_id, execCmd, getDocumentDir(proj_id), null);
	}

	/**
	 * Delete document and all of its revisions/versions permanently.
	 * @param document 
	 */
	public void delete(ArtifactDto document) {
		throw new UnsupportedOperationException("DocumentSccCvs.delete(document)");
	}
	
	/**
	 * Delete all documents and their versions permanently.
	 * @param project 
	 */
	public void deleteAll(ProjectDto project) {
		throw new UnsupportedOperationException("DocumentSccCvs.deleteAll(project)");
	}

    /**
     * Renames a document by moving its ,v file inside the repository and rewriting sandbox Entries
     * files, without running cvs. The method is synchronized, so concurrent renames on this
     * instance do not interleave their edits of Entries and of the shared Entries2 temporary file.
     */
    @Override
	public synchronized void rename(ArtifactDto oldDocument, ArtifactDto newDocument) throws DocumentSccException {
		Number proj_id = newDocument.getProject().getId();
        String oldFilename = oldDocument.getName();
        boolean directoryRename = false;
        String newFilename = newDocument.getName();
        log.debug("Rename: <"+oldFilename+"> to <"+newFilename+"> directoryRename: "+directoryRename);
        // Both names are checked against the sandbox first, so a name that escapes it with ..
        // fails before anything is moved.
        File newFile = resolveInside(getDocumentDir(proj_id), newFilename);
		File oldFile = resolveInside(getDocumentDir(proj_id), oldFilename); // not a ,v file !
		// dir is the sandbox directory that holds the old file; its CVS/Entries contains the line
		// to change.
		File dir = oldFile.getParentFile();

        File reposDir = getRepositoryProjectRoot(proj_id); // in repository, not in sandbox

        log.debug("oldFile <"+oldFile.getAbsolutePath()+"> isDirectory: "+oldFile.isDirectory());
        if (!directoryRename) {
	        // Rename directly.
        	// Rename ,v file in repository
           File oldReposFile = resolveInside(reposDir, oldFilename+",v");
           File newReposFile = resolveInside(reposDir, newFilename+",v");
           // When the parent differs, the entry is deleted from the old directory's Entries and
           // the saved line, carrying the new file name, is appended to the new directory's
           // Entries.
           boolean moveToNewDir = !oldReposFile.getParentFile().equals(newReposFile.getParentFile());
           // The Entries edits happen only after the move succeeded.
           if (!oldReposFile.renameTo(newReposFile)) {
               throw new DocumentSccException("Couldn't rename: "+oldReposFile);
           }
           // Modify CVS/Entries
           String lineInEntry = renameFileinEntries(dir, oldFilename, newFilename, moveToNewDir);
           // lineInEntry is null when the old name had no Entries line, and then nothing is
           // appended.
           if (moveToNewDir && lineInEntry != null) {
               addLineToEntryFile(newFile.getParentFile(), lineInEntry);
        	}
		} else {
			// rename all .,v file which is under this directory
			File oldReposDir = resolveInside(reposDir, oldFilename);
			File newReposDir = resolveInside(reposDir, newFilename);
			oldReposDir.renameTo(newReposDir);
			// modify Repository file of all of the subdir in oldDir.
			renameDirInRepositoryFiles(getDocumentDir(proj_id), dir, oldFilename, newFilename);
		}
	}
	
	public long getUsedStorageSize(ArtifactDto document) {
		return -1;
	}

	public long getUsedStorageSize(File projectDir, ArtifactDto document) {
		return -1;
	}

	/**
	 * Commits a single file and returns the revision parsed from cvs output, or an empty string
	 * when neither marker appears. cvs runs in the file's own sandbox directory and gets only the
	 * bare file name, so nested names such as a/b/c.doc work.
	 */
	public String commit(ArtifactDto document, ActionData actionData) throws DocumentSccException {
		Number proj_id= document.getProject().getId();
		String filename = document.getName();
		
		log.debug("Commit: " + filename);

        List execCmd = new ArrayList();
        execCmd.add("commit");
        execCmd.add("-m");
        String commitMessage = actionData.getComment();
        // A null comment becomes an empty message, which still keeps cvs from prompting.
        execCmd.add(commitMessage==null ? "" : commitMessage);

        File file = resolveInside(getDocumentDir(proj_id), filename);
        execCmd.add(file.getName());
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        execute(proj_id, execCmd, file.getParentFile(), stdout);
        final String reply = stdout.toString();
        log.info("Commit reply: <" + reply + ">");

        String revision = "";
        int beg, end;
        // For an existing file cvs prints 'new revision: 1.4; previous revision: 1.3'. The text
        // between the colon and the ';' gives 1.4.
        beg = reply.indexOf("new revision:");
        if (beg == -1) {
                // A first commit prints 'initial revision: 1.1' at the end of a line, so the text
                // up to the newline is taken.
                beg = reply.indexOf("initial revision:");
            if (beg != -1) {
                beg = reply.indexOf(":", beg);
                end = reply.indexOf("\n", beg);
                revision = reply.substring(beg+1, end).trim();
            }
        } else {
            beg = reply.indexOf(":", beg);
            end = reply.indexOf(";", beg);
            revision = reply.substring(beg+1, end).trim();
        }
        log.debug(reply+" revision: <"+revision+">");
        return revision;
	}

    /**
     * Brings the sandbox, or one entry in it, up to date from the repository. With a filename, cvs
     * runs in that entry's parent directory and gets only its last name segment. With null, it
     * runs in the sandbox root and updates everything. -P prunes directories that are left empty.
     */
    public void update(Number proj_id, boolean pruneEmptyDirs, int user_id, int doc_id, String filename) throws DocumentSccException {
        log.debug("Update: " + filename);

        List execCmd = new ArrayList();
        execCmd.add("update");
        if (pruneEmptyDirs) {
	        execCmd.add("-P");
	    }

        File dir = null;
        File runDir = null;
        if (filename != null) {
	        dir = new File(getDocumentDir(proj_id), filename);
	        runDir = dir.getParentFile();
	        execCmd.add(dir.getName());
        } else {
        	dir = getDocumentDir(proj_id);
        	runDir = dir;
        }

        execute(proj_id, execCmd, runDir, null);
    }

    /**
     * Joins name to base and rejects the result unless its canonical path lies strictly below
     * base. Names that climb out with .. fail, and so does an empty name, which resolves to base
     * itself. For example, base /r/5 and name ../6/a.doc,v resolve to /r/6/a.doc,v, which lacks
     * the prefix /r/5/, so the call throws. The file returned is the joined path, not the
     * canonical one.
     */
    private static File resolveInside(File base, String name) throws DocumentSccException {
        File file = new File(base, name);
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(basePath + File.separator)) {
                throw new DocumentSccException("Invalid document name: " + name);
            }
        } catch (IOException e) {
            throw new DocumentSccException(e);
        }
        return file;
    }

    /**
     * Appends a single Entries line in dir's CVS folder. It opens the file in append mode, so the
     * existing entries stay.
     */
    private static void addLineToEntryFile(File dir, String lineInEntry) {
        File cvsDir = new File(dir, "CVS");
        File entries = new File(cvsDir, "Entries");
        log.debug("addLineToEntryFile: "+entries.getAbsolutePath()+" line: <"+lineInEntry+">");

        BufferedWriter out = null;
        try {
	        out = new BufferedWriter(new FileWriter(entries, true)); // append mode
        	out.write(lineInEntry);
	        out.newLine();
        } catch (IOException ex) {
        	// ignored
        } finally {
        	if (out != null) {
        		try {
					out.close();
				} catch (IOException e) {
					log.error("close error", e);
				}
        	}
        }
    }

    /**
     * Walks dir depth-first and adds to foundDirs each subdirectory that has its own CVS folder.
     * CVS folders themselves are skipped, and the walk also descends into directories that lack
     * one.
     */
    private static void getAllDirs(File dir, List foundDirs) {
    	File [] lst = dir.listFiles();
    	for (int i=0; i<lst.length; i++) {
    		File f = lst[i];
    		if (f.isDirectory() && !f.getName().equals("CVS")) {
    			File cvsDir = new File(f, "CVS");
    			if (cvsDir.exists()  && cvsDir.isDirectory()) {
    				foundDirs.add(f);
    			}
    			getAllDirs(f, foundDirs);
    		}
    	}
    }

    // update all "Repository" files with new filenames (move the files/directories within the project)
    private void renameDirInRepositoryFiles(File reposDir, File dir, String oldFilename, String newFilename) throws DocumentSccException {
	    // Entries lines hold only the last path segment, so the parent directory's Entries is
	    // edited by last name.
	    oldFilename = oldFilename.replace('\\','/');
		// The sandbox directories below dir are collected before any file is rewritten.
		List dirs = new ArrayList();
		getAllDirs(dir, dirs);

		// update entry in the folder in which the directory is located
		renameFileinEntries(dir, oldFilename, newFilename, false);

		// Update Repository files and the parent directory
		Iterator it = dirs.iterator();
		while (it.hasNext()) {
			File d = (File)it.next();
			renameDirInRepositoryFile(reposDir, d);
			renameFileinEntries(d, oldFilename, dir.getName(), false);
		}
    }

	// update Repository file for the given directory
	private void renameDirInRepositoryFile(File reposDir, File dir) throws DocumentSccException {
		// Overwrites dir/CVS/Repository with dir's path relative to reposDir, using forward
		// slashes. For example, reposDir /p/5/doc and dir /p/5/doc/a/b write a/b. The +1 skips the
		// slash after the prefix, so dir must lie below reposDir.
		File repository = new File(dir, "CVS"+File.separator+"Repository");
		log.debug("renameDirInRepositoryFile: "+repository.getAbsolutePath());

		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(repository));
			String reposName = reposDir.getAbsolutePath().replace('\\','/');
			String name = dir.getAbsolutePath().replace('\\','/');
			name = name.substring(reposName.length()+1); // +1 is the trailing '/' character
			out.write(name);
			out.newLine();
			out.close();
		} catch(IOException e) {
			log.error("IOException", e);
			throw new DocumentSccException(e.getMessage());
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException ex) {}
		}
	}

    /**
     * Rewrites dir/CVS/Entries via a temporary Entries2, matching only the last path segment of
     * the names. A matching line is either dropped (deleteEntry) or has its name replaced. Returns
     * the last matching line with its name replaced, or null if none matched.
     */
    private String renameFileinEntries(File dir, String oldFilename, String newFilename, boolean deleteEntry) throws DocumentSccException {
    	// Only the final segment is compared, because an Entries file lists only the names in its
    	// own directory; old specs/a.doc is matched as a.doc.
    	oldFilename = oldFilename.replace('\\','/');
    	newFilename = newFilename.replace('\\','/');
    	int off = oldFilename.lastIndexOf('/');
    	if (off != -1) {
    		oldFilename = oldFilename.substring(off+1);
    	}
    	off = newFilename.lastIndexOf('/');
    	if (off != -1) {
    		newFilename = newFilename.substring(off+1);
    	}
        File cvsDir = new File(dir, "CVS"); // the CVS dir is an invisible one
        File oldEntries = new File(cvsDir, "Entries");
        File newEntries = new File(cvsDir, "Entries2");
        BufferedReader in =  null;
        BufferedWriter out = null;
        String lineInEntry = null;

        try {
	        in = new BufferedReader(new FileReader(oldEntries));
	        out = new BufferedWriter(new FileWriter(newEntries));
	        String line = null;
	        while((line=in.readLine()) != null) {
	        	// File lines look like /name/revision/date/options/tag, and directory lines like
	        	// D/name////. In both, the name sits between the first two slashes. Lines with
	        	// fewer than two slashes are copied unchanged.
	        	int off1 = line.indexOf('/');
	        	int off2 = line.indexOf('/', off1+1);
	        	if (off1 != -1 && off2 != -1) {
		        	//    0123      0    1
		        	// line: /file.txt/1.2/Fri...
		        	String name = line.substring(off1+1, off2);
		        	if (name.equals(oldFilename)) {
		        		// For example, '/a.doc/1.2/Fri.../-kb/' with the new name b.doc becomes
		        		// '/b.doc/1.2/Fri.../-kb/', keeping the revision, date and options.
		        		String newLine = line.substring(0, off1+1)+newFilename+line.substring(off2);
		        		lineInEntry = newLine;
		        		// The rewritten line is recorded before a deleted entry is skipped, so a
		        		// caller moving the file can append it in the new directory.
		        		if (deleteEntry) {
		        			continue;
		        		} else {
		        			log.debug("Modify: <"+line+"> to: <"+newLine+">");
		        			line = newLine;
		        		}
		        	}
		        }
	        	out.write(line);
	        	out.newLine();
	        }
	        // Both streams are closed before the swap, so that the files can be deleted and
	        // renamed on systems that lock open files.
	        in.close();
	        out.close();
	        oldEntries.delete(); // this seems to be not a good idea, but...
	        if (!newEntries.renameTo(oldEntries)) {
	        	throw new DocumentSccException("Couldn't rename: "+newEntries);
	        }
        } catch(IOException e) {
        	log.error("IOException", e);
        	throw new DocumentSccException(e.getMessage());
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ex) {}
			try {
				if (out != null) out.close();
			} catch (IOException ex) {}
		}
        return lineInEntry;
    }

    /**
     * Schedules a sandbox directory with cvs add. cvs records a directory in the repository at
     * once, so no commit follows.
     */
    public void addDir(ArtifactDto document, int user_id, String filename) throws DocumentSccException {
        log.debug("Add directory: " + filename);
        List execCmd = new ArrayList();
        execCmd.add("add");
        execCmd.add(filename);
        Number proj_id = document.getProject().getId();
        execute(proj_id, execCmd, getDocumentDir(proj_id), null);
    }

    /**
     * Prefers the cvs binary bundled in libexec under the install directory, with .exe where the
     * separator is a backslash. If it is absent, the bare name cvs or cvs.exe is returned for exec
     * to locate.
     */
    private String getExecutable() {
		File ins_dir = new File(CBPaths.getInstance().getCbInstallDir());
		File libexec=new File(ins_dir,"libexec");
		String execName="cvs";
		String extension = File.separatorChar == '\\' ? ".exe" : "";
		File execFile=new File(libexec, execName+extension);
		
		return execFile.exists() ? execFile.getAbsolutePath() : execFile.getName();
    }
    
    /**
     * Builds the full command line: the executable, -Q, -d and the root, then the caller's
     * arguments. Entries of cmd that are File objects become absolute paths, and anything else
     * goes through toString. The command runs in execDir, stdout receives cvs output when it is
     * not null, and a non-zero exit throws with the captured stderr text.
     */
    private void execute(Number proj_id, List cmd, File execDir, OutputStream stdout) throws DocumentSccException {
        List execCmd = new ArrayList();
        
        execCmd.add(getExecutable());
        execCmd.add("-Q"); // be really quiet
        execCmd.add("-d");
        File rep_dir = getRepositoryProjectRoot(proj_id);
        // With backslash separators the root is given as :local: followed by the path with forward
        // slashes; with slash separators it is the plain absolute path.
        String protocol = (File.separatorChar == '/') ? "" : ":local:";
        execCmd.add(protocol+rep_dir.getAbsolutePath().replace('\\', '/'));
        execCmd.addAll(cmd);

        String[] acmd = new String[execCmd.size()];
        int counter = 0;
        StringBuffer stringCmd = new StringBuffer();
		for (Iterator it = execCmd.iterator(); it.hasNext(); counter++) {
			Object cmdObj = it.next();
			if (cmdObj instanceof File) {
			  File f = (File)cmdObj;
			  cmdObj = f.getAbsolutePath();
			}
			acmd[counter] = cmdObj.toString();
			if (stringCmd.length() != 0) {
				stringCmd.append(' ');
			}
			stringCmd.append(cmdObj);
		}

        log.info("execute: "+stringCmd);

		// A non-null env array replaces the inherited environment, so cvs sees only
		// CODEBEAMER=true.
		String[] env = new String[1];
		env[0] = "CODEBEAMER=true";
		final OutputStream stderr = new ByteArrayOutputStream();

		try {
	        int exit_code = execProcess(acmd, env, execDir, stderr, stdout);
	        if (exit_code != 0) {
	        	String errmsg = stderr.toString();
	        	log.error(errmsg);
	        	throw new DocumentSccException(errmsg);
	        }
		} catch (IOException e) {
			throw new DocumentSccException(e.getMessage());
		}
    }

    /**
     * Runs the command, copies its stdout on this thread while a helper thread copies stderr, then
     * waits for the exit code. The finally block destroys the process and closes all four streams,
     * including the caller's stdout and stderr.
     */
    private int execProcess(String[] acmd, String[] env, File execDir, final OutputStream  stderr, OutputStream stdout) throws IOException {
        long start_time = System.currentTimeMillis();
        Process pr = null;
        InputStream perr = null;
        InputStream pin = null;
		final int BUFFER_SIZE = 8192;
        try {
        	String exe_dir = execDir != null ? execDir.getAbsolutePath() : "#";
        	log.debug("execDir: "+exe_dir);
        	pr = Runtime.getRuntime().exec(acmd, env, execDir);
            pin = pr.getInputStream();

            // NOTE: Need to read the error stream too, otherwise it blocks the process!
            final InputStream p_err = pr.getErrorStream();
            perr = p_err; // final it

    		Thread t = new Thread("Exec-Stderr-Thread")
    		{
    			public void run() {
    				try
    				{
    					byte[] buf = new byte[BUFFER_SIZE];
    					int len = -1;
    					while((len = p_err.read(buf)) != -1) {
    						// With a null stderr the pipe is still read to the end and the bytes
    						// are discarded.
    						if (stderr != null) {
    							stderr.write(buf, 0, len);
    						}
    					}
     				} catch(IOException e) {
    				}
    			}
    		};
    		t.start();

			try {
				byte[] buf = new byte[BUFFER_SIZE];
				int len = -1;
				while((len = pin.read(buf)) != -1) {
					if (stdout != null) {
						stdout.write(buf, 0, len);
					}
				}
				if (stdout != null) {
					stdout.flush();
				}
			} catch(IOException e) {
				throw e;
			}

            int exitCode = -1;
            boolean interrupted = true;
            // waitFor is called again after each interrupt until the exit code arrives; the
            // interrupt itself is consumed.
            while (interrupted) {
            	try {
            		exitCode = pr.waitFor();
            		interrupted = false;
            	} catch(InterruptedException e) {
            		interrupted = true;
            	}
            }
            long end_time = System.currentTimeMillis();

            // Elapsed time is logged in seconds, so 1530 ms prints as 1.53.
            log.info("Exit code: " + exitCode+" sec: "+(end_time-start_time)/1000.0);
            return exitCode;
        } catch(IOException ioex) {
            log.debug("IOException: " + ioex.getMessage());
            throw new IOException(ioex.getMessage());
        } finally {
        	if (pr != null) pr.destroy();
            if (perr != null) {
                try {
                             perr.close();
                } catch (IOException ex) {}
            }
            if (pin != null) {
                try {
                             pin.close();
                } catch (IOException ex) {}
            }
            if (stdout != null) {
                try {
                             stdout.close();
                } catch (IOException ex) {}
            }
            if (stderr != null) {
                try {
                             stderr.close();
                } catch (IOException ex) {}
           }
        }
    }

	protected File getRepositoryRoot() {
		// <install dir>\repository\doc
		File ins_dir = new File(CBPaths.getInstance().getCbInstallDir());
        File root = new File(ins_dir, "repository"+File.separator+"doc");
		return root;
	}

	/**
	 * Each project has its own repository named by its id; for example, id 5 gives <install
	 * dir>/repository/doc/5, the -d root that execute passes to cvs.
	 */
	protected File getRepositoryProjectRoot(Number proj_id) {
		File top = getRepositoryRoot();
        return new File(top, proj_id.toString());
	}

	/**
	 * This is the project's sandbox, created by init; most cvs calls run in it or in a directory
	 * below it.
	 */
	protected File getDocumentDir(Number proj_id) {
		// <projects dir>\<project id>\doc
		return new File(CBPaths.getInstance().getProjectsDir()+File.separatorChar+proj_id+File.separatorChar+"doc");
	}
}
