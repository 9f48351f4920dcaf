package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.UploadFileForm;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.tuckey.noclash.gzipfilter.org.apache.commons.lang.StringUtils;

/**
 * This is a Upload Handler. Adds each uploaded file as a comment (with attachment)
 * to the given parent artifact.
 *
 * @see com.oblavel.codebeamer.struts.UploadFileForm
 *
 */
public class UploadAttacherToArtifact implements UploadFileForm.IUploadFileHandler
{
	private static final Logger log = Logger.getLogger( UploadAttacherToArtifact.class );

	/** Injected via <code>autoWire</code> */
	@Autowired
	private ArtifactManager artifactManager = null;
	private UserDto owner;
	private HttpServletRequest request;

	/** The parent of artifact */
	private ArtifactDto parentArtifact;

	/** The date of creation artifact */
	private Date createdAt = new Date();

	/** Flag, that this handler successfully complete adding new document's comment with attachment */
	protected boolean success = false;

	/**
	 * Upload the source and attach to given parent-artifact.
	 *
	 * @param request The http-servlet-request.
	 * @param commentText The comment text to add, while the create current comment with upload
	 * @param parentArtifactId The id of the artifact to comment
	 */
	public UploadAttacherToArtifact( HttpServletRequest request, String commentText, Integer parentArtifactId )
	{
		ControllerUtils.autoWire( this, request );

		// check permission before calling manager functions
		this.owner      = ControllerUtils.getCurrentUser(request);
		// Anonymous or missing users leave parentArtifact and request null, so processUploadedFile
		// would then fail on the null parent.
		if ( owner == null || Acl.isAnonymousUser( owner ) )
			return;

		// Lookup uses the owner's rights, so an artifact the user cannot see is treated as not
		// found.
		this.parentArtifact = artifactManager.findById( owner, parentArtifactId );
		if ( parentArtifact == null ) // artifact may not exist already removed or never was
		{
			log.warn("Document <" + parentArtifactId + "> couldn't be found by account: " + owner);
			return;
		}

		// request is set only after the checks pass; create() reports errors through it.
		this.request = request;
		createMainComment(commentText);
	}

	/**
	 * Upload the source and attach to given parent-artifact.
	 *
	 * @param request The http-servlet-request.
	 * @param commentText The comment text to add, while the create current comment with upload
	 * @param parentArtifact The artifact to comment
	 * @param commentMainTask whether to create the main comment from <code>commentText</code>
	 */
	public UploadAttacherToArtifact( HttpServletRequest request, UserDto owner/*Nullable*/, String commentText, ArtifactDto parentArtifact, boolean commentMainTask)
	{
		// owner may be null here; it is passed to the manager without a check.
		ControllerUtils.autoWire( this, request );

		this.owner			= owner;
		this.request        = request;
		this.parentArtifact = parentArtifact;
		if (commentMainTask) {
			createMainComment(commentText);
		}
	}

	/**
	 * Method called to attached it to document
	 *
     * @see UploadFileForm.IUploadFileHandler#processUploadedFile(String, File)
	 */
	public void processUploadedFile(String fileName, File uploadedFile) throws Exception
	{
		// The stream is read once into the DTO, so it must not be consumed beforehand; it is not
		// closed here.
		FileInputStream uploadedFileInputStream = new FileInputStream(uploadedFile);
		ArtifactDto comment = prepareComment();

		/*
		 * Create the document-attachment
		 * Note: because the uploaded file stream can not read at second time :
		 * create first content-stream and create dto, prepare then 'attach'
		 */
		BinaryStreamDto attachment = BinaryStreamDtoHelper.createFromStream(uploadedFileInputStream);
		attachment.setFileName(fileName);

		// The comment is named after the file, replacing the default "Comment-<date>" name.
		comment.setName(attachment.getFileName());
		comment.setFileSize (attachment.getLength());

		// attach it
		if (log.isDebugEnabled()) {
			log.debug("Adding comment to document " + parentArtifact.getId() + " with attachment <" + fileName +">");
		}

		// create() swallows failures into a global message, so success is set even when creation
		// failed.
		create( comment, attachment );

		success = true;
	}

	/**
	 * Add to uploaded file specified by the <param>commentText</param>,
	 * if it is not empty.
	 *
	 * @param commentText The text of comment
	 */
	protected void createMainComment( String commentText )
	{
		if ( StringUtils.isNotEmpty( commentText ) )
		{
			ArtifactDto mainComment = prepareComment();
			mainComment.setDescription( commentText );
			create( mainComment, null );
		}
	}

	/**
	 * Prepares a comment to add to the parent-artifact "document".
	 *
	 * @return The prepared artifact representing a comment
	 */
	private ArtifactDto prepareComment()
	{
		ArtifactDto comment = new ArtifactDto();
		// Type 13 is the comment type the parent receives; "W" is the description format for each
		// comment.
		comment.setTypeId( 13 );
		comment.setParent( parentArtifact );
		comment.setOwner(owner);
		comment.setDescriptionFormat( "W" );
		comment.setDescription( "" );
		// All comments of one handler share createdAt, so they get the same default name and
		// timestamp.
		comment.setName("Comment-" + createdAt);
		comment.setCreatedAt(createdAt);

		return comment;
	}

	/**
	 * No actions.
	 *
    * @see UploadFileForm.IUploadFileHandler#complete(boolean)
	 */
	public void complete(boolean hasUploads) throws Exception
	{
		// no action
	}

	private void create(ArtifactDto comment, BinaryStreamDto attachment)
	{
		try
		{
			// Any Throwable becomes a user-visible error message instead of propagating to the
			// caller.
			artifactManager.create(owner, comment, attachment, request);
		}
		catch(Throwable ex)
		{
			GlobalMessages.getInstance(request).error( ex.getMessage() );
		}
	}

	/**
	 * Flag, that indicates whether adding new document's comment with attachment has been successful
	 *
	 * @return <code>true</code> - uploading of document's attachment was successful
	 */
	public boolean isSuccess()
	{
		return success;
	}

	/** The creation date of these artifacts.*/
	public void setCreatedAt(Date createdAt) {
		// Has to be called before comments are prepared to take effect; the main comment from the
		// constructor already used the old date.
		this.createdAt = createdAt;
	}
}
