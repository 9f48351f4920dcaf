/*
 * A Spring JSON HTTP message converter whose ObjectMapper ignores unknown JSON properties and
 * reads three field-value model hierarchies through type-discriminator deserializers. The
 * constructor configures the mapper once. Each inner class only binds
 * AbstractReferenceDeserializer to one base class, and that deserializer scans for the base
 * class's subtypes when it is created.
 */
package com.oblavel.codebeamer.config.web;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AssigneeFieldValueModel;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

public class CustomizedMappingJackson2HttpMessageConverter extends MappingJackson2HttpMessageConverter {

	public CustomizedMappingJackson2HttpMessageConverter() {
		configureObjectMapper();
	}

	public void configureObjectMapper() {
		// Unknown JSON properties are skipped instead of failing the request.
		getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		getObjectMapper().registerModule(registerDeserializer());
	}

	private SimpleModule registerDeserializer() {
		SimpleModule module = new SimpleModule();
		// SimpleModule matches deserializers by exact declared class, so only properties declared
		// as one of these three base types go through the "type" lookup. A property declared as a
		// concrete subtype is read directly.
		module.addDeserializer(AbstractFieldValueModel.class, new ValueFieldModelDeserializer());
		module.addDeserializer(AssigneeFieldValueModel.class, new AssigneeValueFieldModelDeserializer());
		module.addDeserializer(AbstractChoiceFieldValueModel.class, new AbstractChoiceFieldValueModelDeserializer());

		return module;
	}

	/**
	 * Inner, non-static classes; each instance is created inside registerDeserializer, where an
	 * enclosing converter exists.
	 */
	public class ValueFieldModelDeserializer extends AbstractReferenceDeserializer<AbstractFieldValueModel> {

		public ValueFieldModelDeserializer() {
			super(AbstractFieldValueModel.class);
		}
	}

	public class AssigneeValueFieldModelDeserializer extends AbstractReferenceDeserializer<AssigneeFieldValueModel> {

		public AssigneeValueFieldModelDeserializer() {
			super(AssigneeFieldValueModel.class);
		}
	}

	public class AbstractChoiceFieldValueModelDeserializer extends AbstractReferenceDeserializer<AbstractChoiceFieldValueModel> {

		public AbstractChoiceFieldValueModelDeserializer() {
			super(AbstractChoiceFieldValueModel.class);
		}
	}

}
