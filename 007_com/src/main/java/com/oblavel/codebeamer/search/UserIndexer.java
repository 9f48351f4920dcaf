/*
 * Builds the Lucene document for a user and marks inactive users as deleted. It starts from the
 * base indexer's document and adds a stored, unanalyzed unique-id field. It then adds analyzed,
 * unstored "text" fields with normalized forms of the phone and mobile numbers and with the user's
 * skills, so searches can match them.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.search.analysis.FieldTypeBuilder;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;

/**
 * Process and indexes all the {@link UserDto}s.
 */
public class UserIndexer extends IdentifiableDtoIndexer<UserDto> {

	/**
	 * Shared static list returned by getDtoPropertiesToFields; nothing in this class adds entries
	 * to it.
	 */
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	@Override
	protected boolean isDeleted(UserDto dto) {
		// A user counts as deleted whenever the account is not activated.
		return !dto.isActivated();
	}

	@Override
	protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
		Document doc = super.createDocument(dto, servletContext);

		UserDto user = (UserDto)dto;

		//add a unique doc id
		Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(user);
		// The id field is added only when the helper yields a term; it is stored and not analyzed
		// so the exact value can be matched.
		if (term != null) {
			doc.add(createField(term.field(), term.text(), new FieldTypeBuilder().store(true).analyzed(false).build(), 1));
		}
		
		// trimToEmpty turns a null phone into "", so stripToLetterOrDigit never receives null
		// here.
		String phone = StringUtils.trimToEmpty(user.getPhone());
		String strippedPhone = stripToLetterOrDigit(phone);
		// Example: "(0711) 123-45" strips to "071112345", which differs from the input and is
		// added; its leading zero is then removed, giving "71112345", which is added as well. A
		// phone that is already only letters and digits adds nothing.
		if (StringUtils.isNotBlank(strippedPhone) && StringUtils.isNotBlank(strippedPhone) && !phone.equals(strippedPhone)) {
			doc.add(createField("text", strippedPhone, 
					new FieldTypeBuilder().store(false).analyzed(true).build(), 1));
            phone = strippedPhone;
            strippedPhone = StringUtils.stripStart(phone, "0");
            if (StringUtils.isNotBlank(strippedPhone) && !phone.equals(strippedPhone)) {
            	doc.add(createField("text", strippedPhone, 
    					new FieldTypeBuilder().store(false).analyzed(true).build(), 1));	
            }
		}
		String mobile = StringUtils.trimToEmpty(user.getMobile());
		strippedPhone = stripToLetterOrDigit(mobile);
		// Same two-step normalization as the phone; a blank mobile, or one that stripping leaves
		// unchanged, adds no field.
		if (StringUtils.isNotBlank(mobile)) {
            String strippedMobile = stripToLetterOrDigit(mobile);
            if (StringUtils.isNotBlank(strippedMobile) && !mobile.equals(strippedMobile)) {
            	doc.add(createField("text", strippedMobile, 
    					new FieldTypeBuilder().store(false).analyzed(true).build(), 1));
                mobile = strippedMobile;
                strippedMobile = StringUtils.stripStart(mobile, "0");
                if (StringUtils.isNotBlank(strippedMobile) && !mobile.equals(strippedMobile)) {
                	doc.add(createField("text", strippedMobile, 
    						new FieldTypeBuilder().store(false).analyzed(true).build(), 1));
                }
            }
        }
		// index the skills of the user
		if(StringUtils.isNotBlank(user.getSkills())) {
			// Skills go into the analyzed "text" field only when not blank.
			doc.add(createField("text", user.getSkills(), 
					new FieldTypeBuilder().store(false).analyzed(true).build(), 1));	
		}
		
		return doc;
	}

	/** Removes each non-letter and non-digit character */
	protected String stripToLetterOrDigit(String string) {
		// Keeps every char for which Character.isLetterOrDigit is true, so non-ASCII letters and
		// digits survive. A null argument would throw on toCharArray.
		StringBuilder buf = new StringBuilder();
		final char[] str = string.toCharArray();
		final int len = str.length;

		for (int i=0; i < len; i++) {
			char c = str[i];
			if (Character.isLetterOrDigit(c)) {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
