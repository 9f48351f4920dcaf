/*
 * Pairs an MHTML exporter with a Word document builder. Both references are fixed at construction
 * and exposed only through getters.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.text.docx.DocxBuilder;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class BeforeMhtmlRenderCompletedEvent {
	private MhtmlExporter mhtmlExporter;

	private DocxBuilder docxBuilder;

	public BeforeMhtmlRenderCompletedEvent(MhtmlExporter mhtmlExporter, DocxBuilder docxBuilder) {
		this.mhtmlExporter = mhtmlExporter;
		this.docxBuilder = docxBuilder;
	}

	public MhtmlExporter getMhtmlExporter() {
		return mhtmlExporter;
	}

	public DocxBuilder getDocxBuilder()	{
		return docxBuilder;
	}

	/**
	 * Prints every field by reflection.
	 */
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
