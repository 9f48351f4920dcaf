package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LabelMapEncoderTest {

	@Test
	void labelMapSurvivesTheRequestParameter() {
		Map<String, String> labels = new LinkedHashMap<String, String>();
		// Characters that mean something in query strings, quotes and an empty value must all come
		// back unchanged.
		labels.put("alpha%^&*!'\"= x", "anything!@#$%&=+");
		labels.put("beta", "");

		String encoded = new LabelMapEncoder().encodeLabelMap(labels);

		SelectReferenceCommand command = new SelectReferenceCommand();
		command.setLabelMap(encoded);
		assertEquals(labels, command.getLabelTranslationMap());

		// A blank parameter gives no map, and encoding null gives null.
		command.setLabelMap(" ");
		assertNull(command.getLabelTranslationMap());
		assertNull(new LabelMapEncoder().encodeLabelMap(null));
	}
}
