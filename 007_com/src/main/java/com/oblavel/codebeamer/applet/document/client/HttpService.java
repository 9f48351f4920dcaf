package com.oblavel.codebeamer.applet.document.client;

import com.oblavel.codebeamer.applet.document.Document;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.remoting.RemoteApi;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessControlException;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP service level; extension of SOAP/REST web service; logs and throws
 *
 */
public class HttpService {

	private static Logger log = Logger.getLogger(HttpService.class.getName());
	
	// service connection
	private RemoteApi api;
	private String session;
	private String login;
	private String password;
	private Integer doc_id;
	
	public HttpService(RemoteApi api, String session, String login, String password, Integer doc_id) {
		this.api = api;
		this.session = session;
		this.login = login;
		this.password = password;
		this.doc_id = doc_id;
	}

	@Override
	public String toString() {
		return "Document id <" + doc_id + "> at URL <" + api + "> for user <" + login + ">";
	}

	/**
	 * Load a document from web server using HTTP-based services of the main application
	 * 
	 * Equivalent to: api.login(); api.findArtifactById(); api.getArtifactRevisionBody(); BUT Simplified to fall into two categories: wiki-page or not
	 */
	public Document loadDocument() throws IOException {
		
		log.info("Retrieving document (id: " + doc_id + ") from <" + api + "> ...");
		// A supplied session is reused and never logged out; otherwise a fresh login is made here
		// and logged out in finally.
		String token = session != null ? session : api.login(login, password);
		
		try {
			// get document data e.g. last version
			ArtifactDto artifact = api.findArtifactById(token,doc_id);
			if (artifact==null || !artifact.isFile()) {
				throw new FileNotFoundException("Document (id: " + doc_id + ", doc: " + artifact + ") is not a file");
			}
			// The soft lock must be taken before the download. If anything below fails, the lock
			// is released again before rethrowing.
			if (!api.setArtifactLock(token,doc_id,true,false)) {
				throw new AccessControlException("Could not (soft-)lock document (" + artifact + ") for editing");
			}
			// download body
			try {
				log.info("Downloading <" + artifact + "> body of " + NumberFormat.getInstance().format(artifact.getFileSize()) + " bytes");
				byte[] byteArray = null;
				if (artifact.isWikiPage()) {
					byteArray = api.downloadWikiPageInExternalFormat(token,doc_id);
				}
				else {
					BinaryStreamDto content = api.getArtifactRevisionBody(token,doc_id,artifact.getVersion());
					if (content!=null) {
						byteArray = BinaryStreamDtoHelper.loadToMemory(content).getBytes();
					}
				}
				// -1 means no body was returned. An empty or missing body is only logged, not
				// rejected.
				int downLoadSize = byteArray == null ? -1 : byteArray.length;
				// controll
				if (downLoadSize <= 0) {
					log.warning("Zero bytes received. Document id: <" + doc_id + ">" + " name: <" + artifact.getName() + ">");
				}
				// create a document
				Document document = new Document();
				document.setEditingInRtf(artifact.isWikiPage());
				document.setContents(byteArray); 
				document.setId(doc_id);
				document.setMimeType(artifact.getMimeType());
				document.setName(artifact.getName());
				document.setArtifact(artifact);
				document.setGlobalModified(false);
				// The checksum taken at load time is later compared in saveDocument, so unchanged
				// content is never uploaded.
				document.rememberOriginalChecksum();
				log.fine("Document is loaded: " + document.toString());
				return document;
			}
			catch (Throwable ex) {
				try {
					api.setArtifactLock(token,doc_id,false,false);
				}
				catch (Throwable ix) {
					// ignore
				}
				throw ex;
			}
		}
		catch (Throwable ex) {
			// Callers declare only IOException, so any other failure is converted to
			// FileNotFoundException with the same message.
			log.log(Level.SEVERE, ex.toString(), ex);
			// must not break the interface
			if (ex instanceof IOException) {
				throw (IOException) ex;
			} else {
				throw new FileNotFoundException(ex.getMessage());
			}
		} finally {
			if(session==null) {
				api.logout(token); // closing connection
			}
		}
	}


	/**
	 * Upload the document to the server. This is either a full upload (uploadDocumentAndReleaseSoftLock==true) or a lightweight temporary backup (uploadDocumentAndReleaseSoftLock==false)
	 *
	 * On a full upload the soft-lock of the document is released as well.
	 */
	public void saveDocument(Document document, boolean uploadDocumentAndReleaseSoftLock) throws IOException {
		
		ArtifactDto artifact = document.getArtifact();
		
		log.fine("Checking whether localy modified document: +" + document);
		
		String token = session != null ? session : api.login(login, password);
		try {
			// A final save also uploads when an earlier backup has set globalModified, even if
			// nothing changed since that backup.
			if (document.isModified() || (uploadDocumentAndReleaseSoftLock && document.isGlobalModified())) {
				// updateContents returning false means the file changed while it was being copied;
				// the save is skipped, but on a final save the soft lock is still released.
				if (!document.updateContents()) {
					// file is in use?
					log.warning("File was updated during copy. Transfer canceled.");
					if (uploadDocumentAndReleaseSoftLock) {
						api.setArtifactLock(token,artifact.getId(),false,false);
					}
					return;
				}
				String checksum = document.calculateChecksum();
				// Edits that restore the original bytes are not uploaded; a final save still
				// releases the lock.
				if(checksum.equals(document.getOriginalChecksum())) {
					log.info("The file has not been changed since the original, cancelling upload!");
					if (uploadDocumentAndReleaseSoftLock) {
						api.setArtifactLock(token,artifact.getId(),false,false);
					}
					return;
				}
				byte[] documentContent = document.getContents();
				if (uploadDocumentAndReleaseSoftLock) {
					log.info("uploadArtifact:" + document + ", checksum: <" + checksum + ">");
					String commitComment = "Updated by document applet.";
					if (document.isEditingInRtf()) {
						api.uploadWikiPageInExternalFormat(token,document.getId(),documentContent,commitComment,"",checksum);
					} else {
						api.updateArtifactBody(token,document.getId(),BinaryStreamDtoHelper.createFromBytes(documentContent),commitComment,checksum); 
					}
				}
				else {
					log.info("uploadArtifactTemporary:" + document + ", checksum:<" + checksum + ">");
					api.uploadArtifactTemporary(token,document.getId(),BinaryStreamDtoHelper.createFromBytes(documentContent),checksum);
				}
                log.info("upload finished for:" + document + ", new-revision: " + artifact.getVersion());
				// Marks that the server holds newer content than at load time, which forces the
				// final upload.
				document.setGlobalModified(true);
			}
			if (uploadDocumentAndReleaseSoftLock) {
				log.info("Releasing soft-lock on document <" + document.getName() + "> (id: " + document.getId() + ")");
				api.setArtifactLock(token,artifact.getId(),false,false);
			}
			// reload the artifact (refresh expire-date)
			artifact = api.findArtifactById(token,doc_id);
			document.setArtifact(artifact);
		}
		catch (Throwable ex) {
			log.log(Level.SEVERE, ex.toString(), ex);
			throw new IOException(ex.getMessage());
		} finally {
			if(session==null) {
				api.logout(token); // closing connection
			}
		}
		
		log.finer("Document <" + document.getName() + "> (id: " + document.getId() + ") processed");
		
	}

	/**
	 * Set (or release) soft lock on the current document (and update lock expire date)
	 * @return false in case of any failure (to log out exception)
	 */
	public boolean setSoftLock(Document document, boolean lock) { 
		log.info((lock ? "Setting" : "Releasing") + " soft-lock on document " + document);
		boolean result = false;
		try {
			String token = session != null ? session : api.login(login, password);
			try {
				result = api.setArtifactLock(token,document.getArtifact().getId(),lock,false);
			} finally {
				if(session==null) {
					api.logout(token); // closing connection
				}
			}
		} catch (Throwable ex) {
			log.log(Level.SEVERE, ex.toString(), ex);
		}
		return result;
	}


}
