/*
 * Exposes the relationships of a docx4j part as a list, so they can be searched by id and their
 * binary targets copied out. The constructor walks from the part to its relationships part to the
 * relationship list, and falls back to an empty list when any step is missing. Lookups resolve a
 * relationship to its target part, and binary targets are streamed into a caller's stream or
 * collected into a byte array.
 */
package com.oblavel.codebeamer.text.docx;

import com.google.common.collect.ForwardingList;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;

public class DocxRelationships extends ForwardingList<Relationship> {
	private static final Logger logger = Logger.getLogger(DocxRelationships.class);

	protected Part part;
	protected RelationshipsPart relationshipsPart;

	protected Relationships relationShips;
	protected List<Relationship> relations;

	public DocxRelationships(Part part) {
		this.part = part;

		if (part != null) {
			this.relationshipsPart = part.getRelationshipsPart();
			if (relationshipsPart != null) {
				this.relationShips = relationshipsPart.getRelationships();
			}
			if (relationShips != null) {
				this.relations = relationShips.getRelationship();
			}
		}
		// Keeps delegate() non-null, so iteration and size() work even for a null part or one
		// without relationships.
		if (relations == null) {
			this.relations = Collections.emptyList();
		}
	}

	@Override
	protected List<Relationship> delegate() {
		return relations;
	}

	public Part getRelationShipPart(Relationship rel) {
		return relationshipsPart.getPart(rel);
	}

	public Relationship findRelationShipById(String relationId) {
		if (relationId == null) {
			return null;
		}
		// Returns the first relationship whose id matches, so among duplicate ids the earliest in
		// the list wins.
		for (Relationship rel : this) {
			if (relationId.equals(rel.getId())) {
				return rel;
			}
		}
		return null;
	}

	/**
	 * copies the binary content of the <code>rel</code> into <code>os</code>
	 */
	public void copyBinaryRelationContent(Relationship rel, OutputStream os) {
		Part relPart = getRelationShipPart(rel);

		// A missing or non-binary target writes nothing and leaves the stream untouched.
		if (relPart instanceof BinaryPart) {
			try {
				DocxUtils.copyBinaryPartToStream((BinaryPart) relPart, os);
			} catch (IOException e) {
				// Rethrows the stream failure unchecked, so callers need not declare IOException.
				throw new CodebeamerRuntimeException(e);
			}
		}
	}

	/**
	 * copies the binary content identified by <code>id</code> into <code>os</code>
	 */
	public void copyBinaryRelationContent(String id, OutputStream os) {
		Relationship rel = findRelationShipById(id);

		copyBinaryRelationContent(rel, os);
	}

	public static byte[] loadBinaryRelationContent(MainDocumentPart part, String id) {
		logger.info("Loading binary relation: " + id);
		DocxRelationships relationShips = new DocxRelationships(part);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		relationShips.copyBinaryRelationContent(id, os);

		// An empty array means nothing binary was copied for this id.
		return os.toByteArray();
	}
}
