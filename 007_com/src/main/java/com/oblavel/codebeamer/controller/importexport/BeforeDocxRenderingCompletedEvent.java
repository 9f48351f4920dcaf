/*
 * Holds the Word document builder, the root entity, the exported entities and the round-trip
 * exporter in one object that exposes them through getters. The constructor stores each argument
 * as it is given. There are no setters, so these references cannot be replaced after construction.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.text.docx.DocxBuilder;

import java.util.Collection;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class BeforeDocxRenderingCompletedEvent<T extends NamedDto> {

	private DocxBuilder docxBuilder;

	private DescribeableDto rootEntity;

	private Collection<T> entities;

	private DocxRoundtripExporter<T> docxRoundtripExporter;

	public BeforeDocxRenderingCompletedEvent(DocxBuilder docxBuilder, DescribeableDto rootEntity, Collection<T> entities, DocxRoundtripExporter<T> docxRoundtripExporter) {
		this.docxBuilder = docxBuilder;
		this.rootEntity = rootEntity;
		this.entities = entities;
		this.docxRoundtripExporter = docxRoundtripExporter;
	}

	public DocxBuilder getDocxBuilder() {
		return docxBuilder;
	}

	public DescribeableDto getRootEntity() {
		return rootEntity;
	}

	public Collection<T> getEntities() {
		return entities;
	}

	public DocxRoundtripExporter<T> getDocxRoundtripExporter() {
		return docxRoundtripExporter;
	}

	/**
	 * The reflection-based string lists every field, so a new field appears in it without any
	 * change here.
	 */
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
