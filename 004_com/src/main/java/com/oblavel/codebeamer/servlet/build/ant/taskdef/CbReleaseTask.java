package com.oblavel.codebeamer.servlet.build.ant.taskdef;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Responsible for handling the documents upload. Uploads one or more files as documents into a CB project.
 * The files are placed under the target directory, which is created if it does not exist yet.
 * The simplest working example of using this Task for an upload of an artifact:
 * <pre>
 * &lt;CBRelease file="C:/dummy.txt" toDir="tmp" descriptionFormat="W" description="e.g. dummy description"/&gt;
 * </pre>
 * 
 * The connection uses the following Ant properties:
 * CB_REMOTE_API_URL the URL of the CB server,
 * CB_REF_PREFIX the CB user name,
 * CB_PASSIVE_MODE the CB password,
 * CB_USER_ID the id of the user who owns the uploaded documents,
 * CB_PROJ_ID the id of the project to which is being uploaded.
 *  
 */
public class CbReleaseTask extends AbstractCodeBeamerTask {

	// ant attributes
	private List fileList;

	private String toFile;

	private String toDir;

	private String description;

	private String descriptionFormat = "W";
	
	private String comment;
	
	private Integer status;
	
	/**
	 * Files to upload.
	 *
	 * @ant.required
	 *
	 * @param files
	 *            comma separated list of files to upload.
	 */

	public void setFile(String files) {
		// Each call replaces the whole list. "a.txt, b.txt" gives two files, with spaces trimmed
		// and empty tokens skipped.
		fileList = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(files, ",", false);
		while (tokenizer.hasMoreTokens()) {
			String filePath = tokenizer.nextToken().trim();
			File file = new File(filePath);
			if (!file.isAbsolute()) {
				// Relative paths are resolved against the project base directory.
				file = getProject().resolveFile(filePath);
			}
			log("setFile: " + file.getAbsolutePath(), Project.MSG_DEBUG);
			fileList.add(file);
		}
	}

	/**
	 * Target filename for a single uploaded file.
	 *
	 * @param file
	 *            the name of the file after this task been executed.
	 * @ant.not-required If omitted, the original file name is preserved.
	 */

	public void setToFile(String file) {
		// Backslashes become slashes, so "a\\b" is stored as "a/b"; a null input stays null.
		toFile = StringUtils.replaceChars(StringUtils.trim(file), '\\', '/');
	}

	/**
	 * Target dir under which the uploaded files should be placed. Directories are separated by / character.
	 * e.g: doc1/test1
	 *
	 * @param dir
	 *            the target directory.
	 * @ant.not-required If omitted, the files are being uploaded to the root folder of the target project.
	 */
	public void setToDir(String dir) {
		toDir = StringUtils.replaceChars(StringUtils.trim(dir), '\\', '/');
	}

	/**
	 * The comment of the uploaded files
	 *
	 * @param string
	 *            the comment.
	 * @ant.not-required
	 */
	public void setComments(String string) {
		// Blank input is stored as null.
		this.comment = StringUtils.trimToNull(string);
	}

	/**
	 * The description of the target file
	 *
	 * @param string
	 *            the description.
	 * @ant.not-required
	 */
	public void setDescription(String string) {
		this.description = StringUtils.trimToNull(string);
	}

	/**
	 * The format of the description of the target file
	 *
	 * @param descriptionFormat
	 *            the format of the description.
	 * @ant.not-required
	 */
	public void setDescriptionFormat(String descriptionFormat) {
		this.descriptionFormat = descriptionFormat;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	/**
	 * Ignored.
	 */
	public void setKeywords(String string) {
	}

	/**
	 * Ignored.
	 *
	 * @param string
	 *            SCC commit message.
	 * @ant.not-required
	 */
	public void setSccCommitMessage(String string) {
	}

	/**
	 * Ignored.
	 *
	 * @param sccCommitMessageFormat
	 *            the format of the SCC commit message.
	 * @ant.not-required
	 */
	public void setSccCommitMessageFormat(String sccCommitMessageFormat) {
	}

	/**
	 * Uploads the files.
	 *
	 * @throws BuildException
	 *             If no file is specified, or if any error occurs during the upload and <code>failonerror</code> is true.
	 */
	public void execute() throws BuildException {
		// Checked before signIn, so a missing file list never opens a remote session.
		if (fileList == null || fileList.size() == 0) {
			throw new BuildException("\"file\" must be specified");
		}

		signIn();

		try {
			UserDto user = getOwnerUser();
			ProjectDto cbProject = getOwnerProject();

			// Get the directory path under which the uploads should be executed
			ArtifactDto directory = findOrCreateDirectory(user, cbProject, toDir);

			// Upload the file(s)
			int successfulUploads = 0;
			Iterator it = fileList.iterator();
			while(it.hasNext()) {					
				File fileToCopy = (File)it.next();
			
				String fileName = toFile;
				// toFile applies only when exactly one file is uploaded; with several files each
				// keeps its own name.
				if(StringUtils.isBlank(fileName) || fileList.size() > 1) {
					// In case of "toFile" is not set or more files should be uploaded the toFile should be ignored
					fileName = fileToCopy.getName();
				}
				
				try {
					// prepare and/or upload the artifact
					log( "Uploading \"" + fileName + "\" " + 
							"(" + NumberFormat.getInstance().format(fileToCopy.length()) + " bytes) " +
							"to " + (directory != null ? ("\"" + directory.getPath() + "\"") : "documents root"));
					
					// Create a new artifact and set its values
					ArtifactDto doc = new ArtifactDto();
					doc.setProject(cbProject);
					doc.setParent(directory);
					// Type 1 is used for uploaded files; directories created below use type 2.
					doc.setTypeId(1);
					doc.setName(fileName);
					doc.setDescription(description);
					doc.setDescriptionFormat(descriptionFormat);
					doc.setOwner(user);
					// Only positive status values are applied; null or zero leaves the status
					// unset.
					if(status != null && status > 0) {
						doc.setStatus(new ArtifactStatusDto(status, null));
					}
					doc.setComment(comment);
					
					// Set the attachment and upload the whole document
					doc = getApi().createArtifactWithBody(
						getToken(),
						doc,
						BinaryStreamDtoHelper.createFromFile(fileToCopy, false, null));

					// A null result is not counted and is not reported as an error.
					if (doc != null) {
						successfulUploads ++;
					}
				} catch(Exception ex) {
					// Handled per file, so with failonerror false the remaining files are still
					// uploaded; with it true, the BuildException ends the loop.
					processException(ex);
				}
			}
			
			log(successfulUploads + " file(s) uploaded");
		} catch(Exception ex) {
			processException(ex);
		} finally {
			signOut();
		}
	}
	
	/**
	 * Finds or creates the given {@link #toDir directory path}.
	 * 
	 * If a directory already exists then it will be used instead of creating a new one.
	 * 
	 * @param user owner of the directory
	 * @param domain project of the directory
	 * @param path directory path to get or create
	 * @return the directory, or null if {@link #toDir} was not specified or it was empty
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 * @throws ChangeVetoedException
	 */
	protected ArtifactDto findOrCreateDirectory(UserDto user, ProjectDto domain, String path)
		throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
			
		ArtifactDto parent = null;
		
		// A null path gives no tokens and returns null; empty segments such as "a//b" are skipped.
		StringTokenizer parser = new StringTokenizer(StringUtils.defaultString(path), "/");
		while(parser.hasMoreTokens()) {
			String name = StringUtils.trimToNull(parser.nextToken());
			
			if(name != null) {
				ArtifactDto found = null;
				
				// The first level is searched among the project's top artifacts, deeper levels
				// among the current parent's children.
				ArtifactDto[] artifacts = (parent == null ?
					getApi().findTopArtifactsByProject(getToken(), domain.getId()) :
					getApi().findArtifactsByParentArtifact(getToken(), parent.getId()));
					
				if(artifacts != null) {
					for(int i = 0; i < artifacts.length; ++ i) {
						// Names are compared exactly, case included, and the first match wins.
						if(artifacts[i].getName().equals(name)) {
							found = artifacts[i];
							break;
						}
					}
				}
				
				if(found != null) {
					if(found.isDirectory()) {
						parent = found; // Found the artifact -- next level
					} else {
						// A path segment that names an existing non-directory artifact aborts the
						// whole upload.
						throw new IllegalArgumentException("Invalid directory path '" + path + "': '" + found.getPath() + "' is not a directory");
					}
				} else {
					// No such directory -- create it
					do {
						// Once a segment is missing, every remaining segment is created without a
						// lookup, because none of them can exist under a new parent.
						log( "Creating new directory " + "\"" + name + "\"...", Project.MSG_INFO);
						
						found = new ArtifactDto();
						found.setProject(domain);
						found.setParent(parent);
						found.setTypeId(2);
						found.setName(name);
						found.setDescription("Created by ''<CBRelease>''.");
						found.setDescriptionFormat("W");
						found.setOwner(user);
									
						// The returned artifact becomes the parent of the next level; a null
						// result stops the creation loop.
						parent = getApi().createArtifact(getToken(), found);
					} while(parser.hasMoreTokens() && parent != null && (name = StringUtils.trimToNull(parser.nextToken())) != null);
				}
			}
		}
		// Null when no segments were given or a creation returned null; the caller then treats
		// null as the root.
		return parent;
	}
	
}
