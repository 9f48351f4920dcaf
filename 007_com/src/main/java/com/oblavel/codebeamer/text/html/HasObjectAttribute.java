/*
 * A Guava predicate over parsed tokens that is true only for a TagNode whose object attributes
 * exist and whose value under the given name passes valueCheck. The default check is notNull; the
 * two-argument constructor uses equalTo on the expected value instead.
 */
package com.oblavel.codebeamer.text.html;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import info.bliki.htmlcleaner.BaseToken;
import info.bliki.htmlcleaner.TagNode;

/**
 * Check if node has an object attribute whose value passes the value check.
 */
public class HasObjectAttribute implements Predicate<BaseToken> {
	
	private String attributeName;
	private Predicate<Object> valueCheck = Predicates.notNull();

	public HasObjectAttribute(String attributeName) {
		this.attributeName = attributeName;
	}
	
	public HasObjectAttribute(String attributeName, Object expectedValue) {
		this(attributeName);
		valueCheck = Predicates.equalTo(expectedValue);
	}

	public Predicate<Object> getValueCheck() {
		return valueCheck;
	}

	/**
	 * Replaces either check and returns this, so it can follow a constructor call.
	 */
	public HasObjectAttribute setValueCheck(Predicate<Object> valueCheck) {
		this.valueCheck = valueCheck;
		return this;
	}

	@Override
	public boolean apply(BaseToken input) {
		if(input instanceof TagNode) {
			TagNode tagNode = (TagNode) input;
			if(tagNode.getObjectAttributes() != null) {
				Boolean value = (Boolean) tagNode.getObjectAttributes().get(this.attributeName);
				return valueCheck.apply(value);
			}
		}
		// Tokens that are not TagNodes, and nodes with null object attributes, give false whatever
		// the check.
		return false;
	}

}
