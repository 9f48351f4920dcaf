/*
 * Defines the JSON and XML mappers for the import service.
 */
package com.oblavel.codebeamer.excelimport.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.text.SimpleDateFormat;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Configuration
public class ImportServiceConfiguration {

	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSZ";

	/**
	 * The JSON mapper serializes ClientAnchorData map keys, such as those of ImportResult's
	 * images, with ClientAnchorDataKeySerializer and writes dates in DATE_PATTERN. It is marked
	 * primary among ObjectMapper beans, and its prototype scope with a class proxy means each call
	 * on the injected proxy goes to a freshly built mapper.
	 */
	@Bean
	@Primary
	@Scope(value = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
	public ObjectMapper jsonMapper() {
		ObjectMapper jsonMapper = new ObjectMapper();

		SimpleModule simpleModule = new SimpleModule();
		simpleModule.addKeySerializer(ClientAnchorData.class, new ClientAnchorDataKeySerializer());

		jsonMapper.registerModule(simpleModule);
		jsonMapper.setDateFormat(new SimpleDateFormat(DATE_PATTERN));

		return jsonMapper;
	}

	/**
	 * A plain XmlMapper with default settings.
	 */
	@Bean
	public XmlMapper testRunXmlMapper() {
		return new XmlMapper();
	}

}
