/*
 * Wraps the remote API for one document id and one account; each of its three operations connects
 * to serviceUrl, logs in and logs out in finally, so no session is kept between calls.
 * loadDocument soft-locks the artifact and builds a Document from its metadata and body;
 * saveDocument uploads changed content either as a temporary backup or, at the end, as a real
 * revision plus lock release; setSoftLock changes the lock alone. Failures inside a session leave
 * loadDocument and saveDocument as IOException, while setSoftLock reports them as false.
 */
package com.oblavel.codebeamer.applet.document.client;

import com.oblavel.codebeamer.applet.document.Document;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.remoting.RemoteApi;
import com.oblavel.codebeamer.remoting.RemoteApiFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessControlException;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP service.
 * 
 */
public class HttpService {

	private static Logger log = Logger.getLogger(HttpService.class.getName());
	private RemoteApiFactory remoteApiFactory = RemoteApiFactory.getInstance();

	private String serviceUrl;
	private String login;
	private String password;
	private Integer doc_id;

	public HttpService(String serviceUrl, String login, String password, Integer doc_id) {
		this.serviceUrl = serviceUrl;
		this.login = login;
		this.password = password;
		this.doc_id = doc_id;
	}

	@Override
	public String toString() {
		return "Document id <" + doc_id + "> at URL <" + serviceUrl + "> for user <" + login + ">";
	}

	public Document loadDocument() throws IOException {

		log.info("Retrieving document (id: " + doc_id + ") from <" + serviceUrl + "> ...");

		RemoteApi api = remoteApiFactory.connect(serviceUrl);
		// Logged in outside the try, so a login failure propagates as thrown and no logout is
		// attempted.
		String token = api.login(login, password);
		Document document = null;
		try
		{
			ArtifactDto artifact = api.findArtifactById(token, doc_id);
			
			// A missing or non-file artifact is rejected before any lock is taken.
			if (artifact == null || !artifact.isFile()) {
				throw new FileNotFoundException("Document (id: " + doc_id + ", doc: "
						+ artifact + ") is not a file");
			}

			// Request soft lock to make sure user can replace file
			if (!api.setArtifactLock(token, doc_id, true, false)) {
				// AccessControlException is not an IOException, so the outer catch turns it into a
				// FileNotFoundException carrying this message.
				throw new AccessControlException(
					"Could not (soft-)lock document (" + artifact + ") for editing");
			}
			
			try	{
				log.info("Downloading <" + artifact + "> body of " +
					NumberFormat.getInstance().format(artifact.getFileSize()) + " bytes");
			
			    byte[] byteArray = null;
			    // Wiki pages are fetched in the external format and flagged for RTF editing below;
			    // other files get the body of the artifact's current version.
			    if(artifact.isWikiPage()){
			        byteArray = api.downloadWikiPageInExternalFormat(token, doc_id);
			    } else {
			        BinaryStreamDto content = api.getArtifactRevisionBody(token, doc_id, artifact.getVersion());
			        if (content != null) {
			        	byteArray = BinaryStreamDtoHelper.loadToMemory(content).getBytes();
			        }
			    }
				
				int downLoadSize = byteArray == null ? -1 : byteArray.length;
				
				// An empty or missing body is only logged; the document is still built and its
				// temp copy will be empty.
				if (downLoadSize <= 0) {
					log.warning("Zero bytes received. Document id: <" + doc_id +  "> name: <"
							+ artifact.getName() + ">");
				}
				
				document = new Document();
				document.setEditingInRtf(artifact.isWikiPage());
				document.setContents(byteArray);
				document.setId(doc_id);
				document.setMimeType(artifact.getMimeType());
				document.setName(artifact.getName());
				document.setArtifact(artifact);
				document.setGlobalModified(false);
				// saveDocument compares against this checksum to skip uploading unchanged content.
				document.rememberOriginalChecksum();

				log.fine("Document is loaded: " + document.toString());
			} catch (Throwable ex) {
				// Release lock, because the next step was failed
				try {
					// Undoes the soft lock taken above when anything after it fails; errors from
					// the unlock are dropped so the first failure is the one rethrown.
					api.setArtifactLock(token, doc_id, false, false);
				} catch (Throwable ix) {
					// ignore
				}
				throw ex;
			}

		} catch (Throwable ex) {

			log.log(Level.SEVERE, ex.toString(), ex);

			// IOExceptions pass through unchanged; anything else, including the lock refusal,
			// becomes a FileNotFoundException with its message.
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			throw new FileNotFoundException(ex.getMessage());

		} finally {
			api.logout(token);
		}
		return document;
	}

	/**
	 * uploadDocumentAndReleaseSoftLock true is the final save; false is a backup that keeps the
	 * lock.
	 */
	public void saveDocument(Document document, boolean uploadDocumentAndReleaseSoftLock)
	throws IOException {

		ArtifactDto artifact = document.getArtifact();

		log.fine("Checking whether localy modified document: +" + document);

		RemoteApi api = remoteApiFactory.connect(serviceUrl);
		String token = api.login(login, password);

		try {			
			// The final save also uploads once an earlier backup has been sent (isGlobalModified),
			// even if the local copy has not changed since.
			if (document.isModified()
					|| (uploadDocumentAndReleaseSoftLock && document.isGlobalModified())) {
				
				// A false result means the file changed while being read, so this call uploads
				// nothing.
				if (! document.updateContents()) {
					log.warning("File was updated during copy. Transfer canceled.");
					return;
				}
				
				String checksum = document.calculateChecksum();
				
				// Don't upload if the original file has been returned
				if (checksum.equals(document.getOriginalChecksum())) {
					log.info("The file has not been changed since the original, cancelling upload!");
					// On the final save the lock is still released before returning.
					if (uploadDocumentAndReleaseSoftLock) {
						api.setArtifactLock(token, artifact.getId(), false, false);
					}
					return;
				}
				
				byte[] documentContent = document.getContents();

				if (uploadDocumentAndReleaseSoftLock) {

					log.info("uploadArtifact:" + document + ", checksum: <" + checksum + ">");

					final String commitComment = "Updated by document applet.";

					if(document.isEditingInRtf()){
						api.uploadWikiPageInExternalFormat(token, document.getId(),
								documentContent, commitComment, "", checksum);
					} else{
						api.updateArtifactBody(token, document.getId(),
								BinaryStreamDtoHelper.createFromBytes(documentContent), commitComment, checksum);
					}
					
					
				} else {

					log.info("uploadArtifactTemporary:" + document + ", checksum:<" + checksum + ">");

					// Temporary uploads carry the checksum but no commit comment.
					api.uploadArtifactTemporary(token, document.getId(),
							BinaryStreamDtoHelper.createFromBytes(documentContent), checksum);

				}

				log.info("upload finished for:" + document + ", new-revision: "
						+ artifact.getVersion());
				// Marks that the server holds content differing from the original, which makes the
				// final save upload.
				document.setGlobalModified(true);
			}

			if (uploadDocumentAndReleaseSoftLock) {
				log.info("Releasing soft-lock on document <" + document.getName() + "> (id: "
						+ document.getId() + ")");

				api.setArtifactLock(token, artifact.getId(), false, false);
			}

			// Refreshes the artifact so later calls work with the server's current metadata.
			artifact = api.findArtifactById(token, doc_id);
			document.setArtifact(artifact);

		} catch (Throwable ex) {
			log.log(Level.SEVERE, ex.toString(), ex);
			// Every failure, IOException included, is rewrapped with only its message, so the full
			// stack trace appears only in the log.
			throw new IOException(ex.getMessage());

		} finally {
			api.logout(token);
		}

		log.finer(
			"Document <" + document.getName() + "> (id: " + document.getId() + ") processed");
	}

	/**
	 * Returns false both when the server refuses and when any error occurs; nothing is thrown.
	 */
	public boolean setSoftLock(Document document, boolean lock) {
		log.info((lock ? "Setting" : "Releasing") + " soft-lock on document " + document);

		boolean result = false;
		try	{
			RemoteApi api = remoteApiFactory.connect(serviceUrl);
			String token = api.login(login, password);
			
			try {
				result = api.setArtifactLock(token, document.getArtifact().getId(), lock, false);
			} finally {
				api.logout(token);
			}

		} catch (Throwable ex) {
			log.log(Level.SEVERE, ex.toString(), ex);
		}
		
		return result;
	}

}
