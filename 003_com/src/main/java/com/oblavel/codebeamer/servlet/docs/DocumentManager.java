/*
 * Serves document artifacts (files, directories and reports) to web and WebDAV callers. It looks
 * them up by id, path, parent or project root, copies or moves them between folders, and creates
 * or updates their wiki-formatted comments. Most lookups go through
 * getDocumentAttributesByWhereCondition, which adds deleted, type and project filters to a
 * Criteria built by the caller, queries the ArtifactDao and then asks the shared DocumentScc for a
 * temporary checkout of each hit. getInstance returns one instance that is built eagerly, and its
 * collaborators are set through the setters, so they must be injected before any lookup or comment
 * method runs.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AddingAnAttachmentFailed;
import com.oblavel.codebeamer.manager.ArtifactCommentManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.webdav.cbprovider.CbFileResource;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.naming.resources.Resource;
import org.springframework.transaction.TransactionStatus;

/**
 * The document service class
 */
public class DocumentManager {
    private static final Logger log = Logger.getLogger(DocumentManager.class);

    /**
     * Each permission flag uses its own bit, so the flags can be combined with bitwise OR; for
     * example, write plus read gives 3.
     */
    public static final int STATUS_WRITEPER = 1;  /* 0000 0001 */
    public static final int STATUS_READPER = 2;   /* 0000 0010 */
    public static final int STATUS_DELETEPER = 4; /* 0000 0100 */
    
    public static final int TYPE_FILE = 1;
    public static final int TYPE_DIRECTORY = 2;
    
    public static final int TYPE_REPORT = 5;

    /**
     * Used as the type_id IN filter of every criteria-based lookup here, so artifacts with other
     * type ids never come back from those lookups.
     */
    public static final Integer[] DOCUMENT_TYPES = {TYPE_FILE, TYPE_DIRECTORY, TYPE_REPORT};

    /**
     * Created when the class loads, with every collaborator null until the setters below are
     * called.
     */
    private static final DocumentManager manager = new DocumentManager();

    // dependency injected

    private ArtifactManager artifactManager;
    private ArtifactDao artifactDao;
    
    // < Wikimarkup
    private TransactionSupport transactionSupport;
    private WikiMarkupProcessor wikiMarkupProcessor;
    private BinaryContentDao binaryContentDao;

    private ArtifactCommentManager artifactCommentManager;
    private Indexer indexer;
    // Wikimarkup >
    
    public static DocumentManager getInstance() {
        return manager;
    }

    /**
     * Returns the DocumentScc that ArtifactManager exposes; this class keeps none of its own, so
     * every checkout here goes through that one.
     */
    public static DocumentScc getDocumentScc() {
        return ArtifactManager.getDocumentScc();
    }

    /**
     * @param objectId
     * @param userId
     * @return tha ArtifactDto for given objectId
     */
    public ArtifactDto getDocumentById(Integer objectId, Integer userId) {
        final UserDto user = Acl.findUser(userId);
        
        final ArtifactDto found = artifactManager.findById(user, objectId);
        // The temporary checkout is refreshed only for a found document, and a checkout failure
        // still lets the caller receive the artifact.
        if (found != null) {
            try {
                getDocumentScc().checkoutTemp(user, found);
            } catch (DocumentSccException ex) {
                // checkout failures are ignored
            }
        }
        return found;
    }

    /**
     * Returns a WebDAV {@link Resource} of the given document.
     *
     * @param objectId
     * @param userId
     * @param remoteAddress
     * @return
     * @throws InternalTechnicalException
     * @throws ObjectNotExistsException
     */
    public Resource getDocumentById(final Integer objectId, final Integer userId, final String remoteAddress, boolean checkPermission, boolean setNotify) 
    throws InternalTechnicalException, ObjectNotExistsException {
        log.info( "getDocumentById id: " + objectId + " user_id: " + userId );
        final UserDto user = Acl.findUser(userId);

        // With checkPermission false the lookup passes a null user. With true, a document this
        // user cannot read also comes back null and is reported by the same exception as a missing
        // one.
        ArtifactDto document = artifactDao.findById(checkPermission ? user : null,  objectId );
        if (document==null) {
            String msg = "Document-id: " + objectId + " doesn't exist or isn't readable by user (id: " + userId + ")";
            log.warn(msg);
            throw new ObjectNotExistsException(msg);
        } else {
            try {       
                File file = getDocumentScc().checkout(null, document);
                CbFileResource res = new CbFileResource(file);
                
                //we have to set callback only if object is really opened -> not in case of MkCol and put operation
                if(setNotify) {
                    // Attached only when setNotify is true; when run, the callback records the
                    // open in history and fires the opened event with this user id and remote
                    // address.
                    res.setOpenCallback(new DocumentOpenCallback(artifactManager, document, userId, remoteAddress));
                }
                return res;
            } catch (DocumentSccException ex) {
                // For the WebDav interface this means that the document can't be checked out.
                throw new InternalTechnicalException(ex);
            }
        }
    }
    
    public Integer getRecordId(int projectId, String scopename, String name) throws InternalTechnicalException {
        // Resolves the scope name to a parent directory of the project, then looks for a
        // non-deleted document with exactly this name under it.
        DirectoryDto parent = artifactDao.resolve(projectId, scopename);        
        Criteria criteria = new Criteria();
        criteria.setOnlyReadAble(false);
        criteria.add(Restrictions.eq("artifact.name", name));
        criteria.add(Restrictions.eq("artifact.parent_id", parent != null ? parent.getId() : null));
        
        // User id -1 turns into a null user, and onlyReadAble is off, so the match does not depend
        // on who calls.
        final List<ArtifactDto> result = getDocumentAttributesByWhereCondition(criteria, projectId, -1, false);
        log.info("getRecordId: get object id for project id: " + projectId + "  scopename <" + scopename + ">   name <" + name + "> matches: " + result.size());
        
        String msg = null;
    	// For example, zero matches give null, one match gives its id, and two same-named rows
    	// raise InternalTechnicalException with the criteria text in the message.
    	switch(result.size()) {
    	case 0:
    		return null;
    	case 1:
    		ArtifactDto doc = result.get(0);
    		return doc.getId();
    	default:
    		msg = result.size() + " matches found: " + criteria.toString();
    		log.error(msg);
    		throw new InternalTechnicalException(msg); 
    	}
    }

    /**
     * 
     * @param projectId
     * @param scopeName
     * @param name
     * @param userId
     * @return the ArtifactDto found at the given path, or null
     */
    public ArtifactDto getObjectStatusByPath(int projectId, String scopeName, String name, int userId) {
        Criteria criteria = new Criteria();
        Integer project = projectId;
        criteria.setOnlyReadAble(false);
        criteria.add(Restrictions.eq("artifact.proj_id", project));
        criteria.add(Restrictions.eq("artifact.name", name));
        
        // A blank scope name means the project root, matched by a null parent id. A scope that
        // resolves to no directory returns null without running the document query.
        if (StringUtils.isBlank(scopeName)) {
            criteria.add(Restrictions.isNull("artifact.parent_id"));
        } else {        
            DirectoryDto parent = artifactDao.resolve(project, scopeName);      
            if (parent == null) {
                return null;
            } else {
                criteria.add(Restrictions.eq("artifact.parent_id", parent.getId()));
            }
        }
        return getObjectStatusByWhereCondition(criteria, userId);
    }
    
    /**
     * Only the parent id and name narrow the search; no project filter is added, because the
     * shared helper passes project id -1.
     */
    public ArtifactDto getObjectStatusByParentId(int parentId, String name, int userId) {
        Criteria criteria = new Criteria ();
        criteria.add(Restrictions.eq("parent_id", parentId));
        criteria.add(Restrictions.eq("artifact.name", name));

        return getObjectStatusByWhereCondition(criteria, userId);
    }
    
    /**
     * Finds a top-level document of the project, meaning one with no parent.
     */
    public ArtifactDto getRootObjectStatusByProjectId(int projectId, String name, int userId) {
        Criteria criteria = new Criteria ();
        criteria.add(Restrictions.eq("artifact.proj_id", projectId));
        criteria.add(Restrictions.eq("artifact.name", name));
        criteria.add(Restrictions.isNull("artifact.parent_id"));
        
        return getObjectStatusByWhereCondition(criteria, userId);
    }

    /**
     * Shared by the three single-object lookups: it turns off the readable-only filter, passes
     * project -1 and excludes deleted rows. Only an exact single match is returned; zero or
     * several matches both give null, where getRecordId would throw on duplicates.
     */
    private ArtifactDto getObjectStatusByWhereCondition(Criteria criteria, int user_id) {
        criteria.setOnlyReadAble(false);
        criteria.addOrder(Order.asc("artifact.deleted"));
        final List<ArtifactDto> res = getDocumentAttributesByWhereCondition(criteria, -1, user_id, false);
        ArtifactDto doc = null;
        if ( (res != null) && (res.size() == 1) ) {
            doc = res.get(0);
        }
        return doc;
    }
    
    /**
     * 
     * @param proj_id
     * @param parentId
     * @param userId
     * @param deleted
     * @return list of ArtifactDto objects for given parent 
     */
    public List<ArtifactDto> getDocumentAttributesByParentId(int proj_id, int parentId, int userId, boolean deleted) {   	
        Criteria criteria = new Criteria();
        // A positive parent id selects that folder's children. Zero or below selects the project
        // root, where names in DOCUMENT_NAMES_TO_IGNORE are left out.
        if (parentId > 0) {
            criteria.add(Restrictions.eq("artifact.parent_id", parentId));
        } else {
            criteria.add(Restrictions.isNull("artifact.parent_id"));
            criteria.add(Restrictions.isNotIn("artifact.name", ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE));
        }
        
        return getDocumentAttributesByWhereCondition(criteria, proj_id, userId, deleted);
    }
    
    /**
     * 
     * @param criteria
     * @param proj_id
     * @param user_id
     * @param deleted
     * @return list of ArtifactDto objects matching the given criteria 
     */
    private List<ArtifactDto> getDocumentAttributesByWhereCondition (Criteria criteria, int proj_id, int user_id, boolean deleted) {
        // Adds restrictions to the Criteria it is given, so a Criteria object carries them into
        // any later use. With deleted false only rows with deleted = 0 match; with true no deleted
        // filter is added, so deleted and live rows both come back.
        if (!deleted) {
            criteria.add(Restrictions.eq("artifact.deleted", 0));
        }       
        criteria.add(Restrictions.in("artifact.type_id", DOCUMENT_TYPES));

        // A project id of 0 or below leaves the project unrestricted, and the single-object
        // lookups rely on this.
        if (proj_id > 0) {
            criteria.add(Restrictions.eq("artifact.proj_id", proj_id));
        }

        // A user id of 0 or below passes a null user to the DAO query and to each temporary
        // checkout.
        final UserDto user = user_id <= 0 ? null : Acl.findUser(user_id);
        
        List<ArtifactDto> artifactList = artifactDao.findByCriteria(user, criteria);
        // Failures are caught per artifact, so one failing checkout neither stops the loop nor
        // removes items from the returned list.
        for (ArtifactDto artifact : artifactList) {
            try {
                getDocumentScc().checkoutTemp(user, artifact);
            } catch (DocumentSccException ex) {
                // checkout failures are ignored
            }
        }
        
        return artifactList;
    }
    
	/**
	 * Paste the given documents from one folder to another
	 * remove the original if it is move and not copy
	 */
	public void pasteDocuments(UserDto user, ProjectDto targetProject, ArtifactDto targetDir, List<ArtifactDto> documents, boolean cut) throws AccessRightsException, DocumentSccException {
		//skip if moving documents to the same directory where they already are
		final Number targetProjectId = targetProject.getId();
		// A null target directory stands for the root folder of the target project.
		final Number targetDirId = (targetDir == null) ? null : targetDir.getId();

		// If any one document already sits in the target folder (same folder id, or both at the
		// root of the same project), the method returns before anything is pasted, so the whole
		// batch is skipped. For example, pasting documents from folders 7 and 9 into folder 9 does
		// nothing.
		for (ArtifactDto attr : documents) {
			final Number sourceDirId = (attr.getParent() == null) ? null : attr.getParent().getId();
			if ((targetDirId != null && targetDirId.equals(sourceDirId)) ||
					(targetProjectId.equals(attr.getProject().getId()) && (targetDirId == null && sourceDirId == null))) {
				//source and target directory is the same, skip action
				log.info("Source and target directories are the same, do nothing.");
				return;
			}
		}

		// The project root has no artifact of its own, so an ArtifactDto that carries only the
		// project serves as the destination.
		ArtifactDto destination = targetDir;
		if (targetDir == null && targetProject != null) {
			//Target directory is the project root folder - make a fake ArtifactDto for that
			destination = new ArtifactDto();
			destination.setProject(targetProject);
		}
		
		// cut true moves the documents; false copies them, leaving the originals in place.
		if (cut) {
			artifactManager.move(user, documents, destination, ArtifactManager.DOCUMENTS);
		} else {
			artifactManager.copy(user, documents, destination, ArtifactManager.DOCUMENTS);			
		}					
	}
	
	//<< Wikimarkup
	@SneakyThrows
	public void updateDocumentComment(final HttpServletRequest request, final UserDto user, final ArtifactDto doc, final ArtifactCommentDto comment, final String description, final BinaryStreamDto blobStream ) {
		// Wiki processing and the comment update run in one transaction. @SneakyThrows lets
		// checked exceptions from doInTransaction leave the method without being declared.
		transactionSupport.doInTransaction(new TransactionCallback() {
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				// process description for wiki markup
				final CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, doc.getProject(), comment, user);
				// The description passes through wiki pre-save processing before it is stored on
				// the comment that update receives.
				String descriptionModified = wikiMarkupProcessor.processBeforeSaving(request, description, wikiContext);
				comment.setDescription(descriptionModified);
				
				// process attachment
                try {
                    artifactCommentManager.update(user, comment, new ActionData( request ), blobStream);
                    indexer.indexArtifacts(comment.getClass());
                } catch (ChangeVetoedException ex) {
                    // A vetoed change is added to the request's messages at level 2 and the
                    // callback returns normally, so the veto does not propagate to the caller.
                    GlobalMessages.getInstance(request).addMessage(2, ex.getMessage());
                }
				
				return null;
			}
		});
	}

	/**
	 * Unlike the update path, creation is not wrapped in a transaction here. The description is
	 * stored in processed form and marked with the format code W.
	 */
	public void createDocumentComment(final HttpServletRequest request, final UserDto user, final ArtifactDto doc, final ArtifactCommentDto comment, String description, final BinaryStreamDto binaryStream) {
		// process description for wiki markup
		final CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, doc.getProject(), comment, user);
		description = wikiMarkupProcessor.processBeforeSaving(request, description, wikiContext);
		comment.setDescription(description);
		comment.setDescriptionFormat("W");
		// With no stream, the comment's filename stays unset.
		if (binaryStream!=null) {
			comment.setFilename(binaryStream.getFileName()); 
		}
		
		// process attachment
		try {
            artifactCommentManager.create(user, comment, new ActionData( request ));
            try {
                // A failure while saving the blob is reported on the request through
                // AddingAnAttachmentFailed. It does not undo the comment that already exists, and
                // post-processing and indexing still run.
                binaryContentDao.saveArtifactCommentBlob(comment, binaryStream);
            } catch (Exception ex) {
                AddingAnAttachmentFailed.showAddAttachmentFailures(request, new AddingAnAttachmentFailed(null, comment, ex));
            }
            // Post-save processing receives the already processed description and the same wiki
            // context that was used before saving.
            wikiMarkupProcessor.processAfterSaving(request, description, wikiContext);
            indexer.indexArtifacts(comment.getClass());
        } catch (ChangeVetoedException ex) {
            // A veto from create skips the blob save, post-processing and indexing, and is only
            // shown as a message.
            GlobalMessages.getInstance(request).addMessage(2, ex.getMessage());
        }
	}
	//>> Wikimarkup

    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

    public void setTransactionSupport(TransactionSupport transactionSupport) {
        this.transactionSupport = transactionSupport;
    }

    public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }

    public void setBinaryContentDao(BinaryContentDao binaryContentDao) {
        this.binaryContentDao = binaryContentDao;
    }

    public void setArtifactCommentManager(ArtifactCommentManager artifactCommentManager) {
        this.artifactCommentManager = artifactCommentManager;
    }

    public void setIndexer(Indexer indexer) {
        this.indexer = indexer;
    }
}
