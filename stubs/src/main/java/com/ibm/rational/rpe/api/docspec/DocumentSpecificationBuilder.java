/*
 * Stand-in for the document generation engine's client API (com.ibm.rational.rpe), which no registry
 * serves: a plain stand-in that lets manager/rpe and controller/support/rpe run. Written from those
 * callers only; it generates no documents and reaches no document generation service.
 */
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.common.utils.RPEException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class DocumentSpecificationBuilder {

	/** An empty specification for the engine configuration at configURI. */
	public RPEDocumentSpecification create(String configURI) throws RPEException {
		return new RPEDocumentSpecification(configURI);
	}

	/** The template at path; the stand-in reads no template format, so it declares no variables. */
	public RPETemplate loadTemplate(String configURI, String path) throws RPEException {
		if (!new File(path).isFile()) {
			throw new RPEException("Template not found: " + path);
		}
		return new RPETemplate(path);
	}

	/** Writes the specification's templates into a file of the given name and returns its path. */
	public String packDocumentSpecification(RPEDocumentSpecification specification, boolean includeTemplates, String fileName) throws RPEException {
		try {
			File file = new File(File.createTempFile("docspec", "").getPath() + "-" + fileName);
			try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
				for (RPETemplate template : specification.getRuntime().getTemplates()) {
					out.println(template.getPath());
				}
			}
			return file.getPath();
		} catch (IOException ex) {
			throw new RPEException(ex.getMessage());
		}
	}
}
