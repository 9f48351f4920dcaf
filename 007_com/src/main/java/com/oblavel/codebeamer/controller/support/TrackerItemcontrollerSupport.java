package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.util.WebUtils;

/**
 * Controller support class
 */
@Component
public class TrackerItemcontrollerSupport {

	/**
	 * Unzip files to directory
	 * 
	 * @param request
	 * @return file, which represents the directory where the zip files were unzipped to
	 * @throws IOException
	 */
	public File unZipFiles(final HttpServletRequest request) throws IOException {
		// The request must hold a multipart request (also inside a wrapper). Every uploaded file is read as a zip archive
		// into the same new temporary directory.
		final Collection<MultipartFile> zipFiles = WebUtils.getNativeRequest(request, MultipartRequest.class).getFileMap().values();
		final File outputdirectory = Common.createTempDirectory("xunituploader", "zip");
		// The trailing separator keeps a sibling directory that shares the name prefix from
		// passing the startsWith check.
		final String outputPath = outputdirectory.getCanonicalPath() + File.separator;
		
		for (MultipartFile zipFile : zipFiles) {
			ZipInputStream zis = null;
			try {
				zis = new ZipInputStream(zipFile.getInputStream());
			    ZipEntry ze = zis.getNextEntry();

			    while(ze != null){

			    	final String fileName = ze.getName();
			    	// Directory entries are created as folders, and parent folders of file
			    	// entries are created before the file is written.
			    	final File newFile = new File(outputdirectory, fileName);

			    	// skip entries that would be written outside the output directory
			    	if (newFile.getCanonicalPath().startsWith(outputPath) && ze.isDirectory()) {
			    		newFile.mkdirs();
			    	} else if (newFile.getCanonicalPath().startsWith(outputPath)) {
			    		newFile.getParentFile().mkdirs();
				        FileOutputStream fos = null;
				        try {
				        	fos = new FileOutputStream(newFile);
				        	// This copies only the current entry, because ZipInputStream stops
				        	// reading at the end of each entry.
				        	IOUtils.copyLarge(zis, fos);
						} finally {
							IOUtils.closeQuietly(fos);
						}
			    	}
			    	
			    	ze = zis.getNextEntry();
			    }
			} finally {
				if (zis != null) {
					try {
						zis.closeEntry();
					} finally {
						IOUtils.closeQuietly(zis);
					}
				}
			}

		}
		return outputdirectory;
	}

}
