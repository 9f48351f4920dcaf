package com.oblavel.codebeamer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;

class XMLStreamReaderUtilTest {

	@Test
	void copiesOrSkipsTheCurrentElement() throws Exception {
		XMLStreamReader source = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(
				"<div><p class=\"x&amp;y\">a &lt; b<br/></p><skip><i>gone</i></skip><end/></div>"));
		source.nextTag(); // div
		source.nextTag(); // p
		StringBuilder content = new StringBuilder();
		// The whole current element is copied with its attributes and text, with & and < escaped
		// again.
		XMLStreamReaderUtil.append(source, content);
		assertEquals("<p class=\"x&amp;y\">a &lt; b<br/></p>", content.toString());
		// The reader is left on the copied element's end tag.
		assertEquals(XMLStreamConstants.END_ELEMENT, source.getEventType());

		source.nextTag(); // skip
		// The reader ends on the skipped element's own end tag, so the next nextTag reaches its
		// sibling.
		XMLStreamReaderUtil.skipElement(source);
		assertEquals("skip", source.getLocalName());
		source.nextTag();
		assertEquals("end", source.getLocalName());
	}
}
