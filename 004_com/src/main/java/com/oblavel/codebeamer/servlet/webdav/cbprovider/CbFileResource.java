/*
 * Wraps one artifact revision as a resource whose content is fetched lazily from the artifact
 * manager, as the given user, on the first streamContent call. After that fetch the user and
 * manager references are dropped, so later calls return the stream already obtained.
 */
package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.io.IOException;
import java.io.InputStream;

import org.apache.naming.resources.Resource;

public class CbFileResource extends Resource {

	private UserDto user;

	private ArtifactRevision<? extends ArtifactDto> file;

	private transient ArtifactManager manager;


	public CbFileResource(final UserDto user, final ArtifactRevision<? extends ArtifactDto> file, final ArtifactManager manager) {
		super();
		this.user = user;
		this.file = file;
		this.manager = manager;
	}

	public ArtifactRevision<? extends ArtifactDto> getFile() {
		return this.file;
	}

	@Override
	public InputStream streamContent() throws IOException {
		// The fetch happens only while the inherited content and stream are both unset and the
		// manager is present. If getContent returns null, the manager is still cleared, so the
		// result stays null and is never fetched again.
		if ((binaryContent == null) && (inputStream == null) && (manager != null)) {
			final BinaryStreamDto binaryStream = manager.getContent(user, file, null);
			if (binaryStream != null) {
				this.inputStream = binaryStream.getInputStream();
			}
			this.user = null;
			this.manager = null;
		}
		return this.inputStream;
	}

	@Override
	protected void finalize() throws Throwable {
		this.manager = null;
		this.file = null;
		this.user = null;
		super.finalize();
	}

}
