/*
 * Builds Lucene documents for SCM change-sets on top of the generic identifiable-object indexer.
 * The base class creates the document, and this class adds analyzed, unstored "text" fields for
 * the revision hash and for each changed file's name, both with and without its extension.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class ScmChangeSetIndexer extends IdentifiableDtoIndexer<ProjectDto> {
	
	private static final Logger logger = Logger.getLogger(ScmChangeSetIndexer.class);
	
	/**
	 * Only a revision string of exactly this many characters is indexed; shorter or longer
	 * revisions are skipped.
	 */
	private static final int SHA_LENGTH = 40;

	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();
	
	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}
	
	@Override
	protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
		Document doc = super.createDocument(dto, servletContext);
		
		// The cast expects a change-set; any other dto type throws ClassCastException here.
		ScmChangeSetDto commit = (ScmChangeSetDto)dto;
		
		if (logger.isDebugEnabled()) {
			logger.debug("Processing change-set (id: " + commit.getId() + ") in project (id: " + (commit.getProject() == null ? null : commit.getProject().getId()) + ")");
		}
		
		// The null check must come first, since length() would fail on a null revision.
		if(commit.getRevision() != null && commit.getRevision().length()==SHA_LENGTH) {
		  doc.add(createField("text", commit.getRevision(), Field.Store.NO, Field.Index.ANALYZED, 1.0f));
		}
		
		for(ScmChangeFileDto changedFile: commit.getChangeFiles()) {
			String filename = changedFile.getFileName();
			doc.add(createField("text", filename, Field.Store.NO, Field.Index.ANALYZED, 1.0f));
			//index the file name without the extension
			filename = StringUtils.substringBeforeLast(filename, ".");
			doc.add(createField("text", filename, Field.Store.NO, Field.Index.ANALYZED, 1.0f));
		}

		return doc;
	}
	
}
