/*
 * Exposes a stored artifact revision as a web resource in the WebDAV document tree. Name, size,
 * directory flag and timestamps are read straight from the artifact's DTO. Content is fetched
 * lazily through the artifact manager on the first call to getContent or doGetInputStream, pulled
 * into memory and kept in a field so that later calls reuse it. With no manager, or when loading
 * fails with an IOException, the content stays unloaded and a warning is logged.
 */
package com.oblavel.codebeamer.servlet.webdav.documents.resources;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.servlet.webdav.base.AbstractCBWebResource;

import java.io.IOException;
import java.io.InputStream;

import org.apache.catalina.WebResourceRoot;
import org.apache.log4j.Logger;

public class CbArtifactWebResource extends AbstractCBWebResource {
	
	private static final Logger logger = Logger.getLogger(CbArtifactWebResource.class);
	
	private UserDto user;
	private transient ArtifactManager manager;
	
	private ArtifactRevision<? extends ArtifactDto> artifact;
	private BinaryStreamDto binaryStream;
	
	public CbArtifactWebResource(WebResourceRoot webResourceRoot, String webAppPath, ArtifactRevision<? extends ArtifactDto> art, UserDto user, ArtifactManager manager) {
		super(webResourceRoot, webAppPath);
		this.artifact = art;
		this.user = user;
		this.manager = manager;
	}
	
	public CbArtifactWebResource(WebResourceRoot webResourceRoot, String webAppPath, ArtifactDto art, UserDto user, ArtifactManager manager) {
		// Wraps a plain artifact in a revision whose two extra arguments are null, so both
		// constructors share one path.
		this(webResourceRoot, webAppPath, new ArtifactRevision<ArtifactDto>(art, null, null), user, manager);
	}
	
	public ArtifactRevision<? extends ArtifactDto> getArtifact() {
		return artifact;
	}
	
	@Override
	protected InputStream doGetInputStream() {
		loadBinaryStream();
		if (binaryStream != null) {
			return binaryStream.getInputStream();
		}
		return null;
	}

	/**
	 * Does work only while binaryStream is null, so a successful load is cached. A null result
	 * from the manager, or a failure, leaves the field null and the next call tries again.
	 */
	private void loadBinaryStream() {
		if (binaryStream == null) {
			if (manager == null) {
				logger.warn("Can not load artifact content because manager is null!" + getArtifact());
				return;
			}
			
			try {
				binaryStream = manager.getContent(user, getArtifact(), null);
				if (binaryStream != null) {
					// Pulls the content into memory before either getBytes or getInputStream hands
					// it out.
					BinaryStreamDtoHelper.loadToMemory(binaryStream);
				}
			} catch (IOException ex) {
				logger.warn("Can not load artifact content:" + getArtifact(), ex);
			}			
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.manager = null;
		this.user = null;
		this.binaryStream = null;
		super.finalize();
	}
	
	@Override
	public long getLastModified() {
		// Expects both the DTO and its last-modified date to be non-null; getCreation makes the
		// same assumption about the creation date.
		return this.getArtifact().getDto().getLastModifiedAt().getTime();
	}
	
	@Override
	public boolean exists() {
		return true;
	}
	
	@Override
	public boolean isVirtual() {
		return false;
	}
	
	@Override
	public boolean isDirectory() {
		return this.getArtifact().getDto().isDirectory();
	}
	
	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public String getName() {
		return this.getArtifact().getDto().getName();
	}
	
	@Override
	public long getContentLength() {
		ArtifactDto art = this.getArtifact().getDto();
		// Returns -1 when the size is unknown, because either the DTO or its file size is null.
		if (art != null && art.getFileSize() != null) {
			return art.getFileSize().longValue();
		}
		return -1;
	}

	@Override
	public byte[] getContent() {
		loadBinaryStream();
		
		if (binaryStream != null) {
			return binaryStream.getBytes();
		}
		// Returns an empty array when nothing could be loaded, while doGetInputStream returns null
		// in the same case.
		return new byte[0];
	}
	
	@Override
	public long getCreation() {
		return this.getArtifact().getDto().getCreatedAt().getTime();
	}

}
