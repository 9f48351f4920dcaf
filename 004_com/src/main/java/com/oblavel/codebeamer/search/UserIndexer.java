/*
 * Extends the base document built for a user with extra searchable text: the user's identifying
 * term as a stored, exact-match field, letter-and-digit-only variants of the phone and mobile
 * numbers, and the skills, the last three analyzed into the "text" field. Each number adds up to
 * two variants, and only when they differ from the trimmed input; for example "0711/123" adds
 * "0711123" and then "711123" with the leading zero dropped.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

public class UserIndexer extends IdentifiableDtoIndexer<UserDto> {
	/**
	 * Shared by all instances; nothing in this class adds to it.
	 */
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	@Override
	protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
		Document doc = super.createDocument(dto, servletContext);

		UserDto user = (UserDto) dto;
		// Null when no term can be built for the user, in which case no identity field is added.
		Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(user);

		if (term != null) {
			doc.add(createField(term.field(), term.text(), Field.Store.YES, Field.Index.NOT_ANALYZED, 1.0f));
		}

		// trimToEmpty turns a missing phone into "", which stripToLetterOrDigit needs because it
		// calls toCharArray on its argument.
		String phone = StringUtils.trimToEmpty(user.getPhone());
		String strippedPhone = stripToLetterOrDigit(phone);

		if (StringUtils.isNotBlank(strippedPhone) && StringUtils.isNotBlank(strippedPhone) && !phone.equals(strippedPhone)) {
			doc.add(createField("text", strippedPhone, Field.Store.NO, Field.Index.ANALYZED, 1.0f));

			phone = strippedPhone;
			// The second variant drops leading zeros, so "0049711" also becomes searchable as
			// "49711".
			strippedPhone = StringUtils.stripStart(phone, "0");

			if (StringUtils.isNotBlank(strippedPhone) && !phone.equals(strippedPhone)) {
				doc.add(createField("text", strippedPhone, Field.Store.NO, Field.Index.ANALYZED, 1.0f));
			}
		}

		String mobile = StringUtils.trimToEmpty(user.getMobile());
		strippedPhone = stripToLetterOrDigit(mobile);

		if (StringUtils.isNotBlank(mobile)) {
			String strippedMobile = stripToLetterOrDigit(mobile);
			if (StringUtils.isNotBlank(strippedMobile) && !mobile.equals(strippedMobile)) {
				doc.add(createField("text", strippedMobile, Field.Store.NO, Field.Index.ANALYZED, 1.0f));

				mobile = strippedMobile;
				strippedMobile = StringUtils.stripStart(mobile, "0");
				if (StringUtils.isNotBlank(strippedMobile) && !mobile.equals(strippedMobile)) {
					doc.add(createField("text", strippedMobile, Field.Store.NO, Field.Index.ANALYZED, 1.0f));
				}
			}
		}

		if (StringUtils.isNotBlank(user.getSkills())) {
			doc.add(createField("text", user.getSkills(), Field.Store.NO, Field.Index.ANALYZED, 1.0f));
		}

		return doc;
	}

	/**
	 * Keeps only characters that Character.isLetterOrDigit accepts, so spaces, "+", "-" and
	 * brackets vanish; "" gives "".
	 */
	protected String stripToLetterOrDigit(String string) {
		StringBuffer buf = new StringBuffer();
		char str[] = string.toCharArray();
		for (int i = 0, len = str.length; i < len; i++) {
			char c = str[i];
			if (Character.isLetterOrDigit(c)) {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
