package com.oblavel.codebeamer.text.docx;

import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.io.StringReader;
import java.util.UUID;

import org.docx4j.customXmlProperties.DatastoreItem;
import org.docx4j.customXmlProperties.ObjectFactory;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Builds a custom XML part from the XML string held in this object and attaches it to a document.
 */
class CustomXMLDataStorage {

	private String xml;

	/**
	 * Adds a custom xml part to the given document
	 *
	 * @param partName        the name of the document part
	 * @param wordMLPackage   the document to add the part to
	 * @return the Relationship which was added to the document
	 * @throws Exception
	 */
	public Relationship add(String partName, WordprocessingMLPackage wordMLPackage) throws Exception {
		// The name is only a suggestion; because of RENAME_IF_NAME_EXISTS below, the part may be
		// stored under a different name when one with this name already exists.
		CustomXmlDataStoragePart customXmlDataStoragePart = new CustomXmlDataStoragePart(new PartName(partName));
		CustomXmlDataStorage data = new CustomXmlDataStorageImpl();
		// The XML string must be set before this call, because it is parsed here and invalid XML
		// throws.
		data.setDocument(createCustomXmlDocument());

		customXmlDataStoragePart.setData(data);

		Relationship relationship = wordMLPackage
				.getMainDocumentPart()
				.addTargetPart(customXmlDataStoragePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		// Properties are attached after the part joins the package, so the properties part hangs
		// off the data part rather than off the main document.
		addProperties(customXmlDataStoragePart);

		return relationship;
	}

	/**
	 * Adds the properties for the new XML part
	 *
	 * @param customXmlDataStoragePart
	 * @throws InvalidFormatException
	 */
	private void addProperties(CustomXmlDataStoragePart customXmlDataStoragePart) throws InvalidFormatException {
		CustomXmlDataStoragePropertiesPart part = new CustomXmlDataStoragePropertiesPart();
		ObjectFactory of = new ObjectFactory();
		DatastoreItem dsi = of.createDatastoreItem();
		// The item id is a random UUID in braces, for example
		// "{123e4567-e89b-12d3-a456-426614174000}".
		String newItemId = "{" + UUID.randomUUID().toString() + "}";
		dsi.setItemID(newItemId);
		part.setJaxbElement(dsi);
		customXmlDataStoragePart.addTargetPart(part);
	}

	protected Document createCustomXmlDocument() throws SAXException, IOException {
		return Common.parseXml(new StringReader(createXML()));
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	/**
	 * Subclasses may override this to produce the XML instead of using the stored string.
	 */
	protected String createXML() {
		return xml;
	}

}
