/*
 * Exposes a generated export file as a naming Resource whose content is read from that file when
 * requested.
 */
package com.oblavel.codebeamer.servlet.office;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.naming.resources.Resource;

public class OfficeEditResource extends Resource {
	
	private File generatedTempFile;

	public OfficeEditResource(File generatedFile) {
		this.generatedTempFile = generatedFile;
	}

	public File getExport() {
		return generatedTempFile;
	}

    @Override
    public InputStream streamContent() throws IOException {
        // Each call opens a new stream on the file, which the caller must close.
        return new FileInputStream(generatedTempFile);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
