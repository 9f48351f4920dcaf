package com.oblavel.codebeamer.text.excel.jett;

import com.oblavel.codebeamer.controller.ControllerUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jett.tag.BaseTag;
import net.sf.jett.tag.TagContext;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.RichTextString;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.context.ApplicationContext;
import org.springframework.validation.DataBinder;

/**
 * A POI JETT Tag with Spring bindings.
 *
 */
public abstract class AbstractSpringTag extends BaseTag {
	/**
	 * Logs binding details at DEBUG and binding errors at INFO.
	 */
	private static final Logger logger = Logger.getLogger(AbstractSpringTag.class);
	
	/** should we bind the tag attributes to properties? */
	protected boolean autoBind = true;
    /** should we ignore unknown fields when binding? */
    protected boolean ignoreUnknownFields = true;
    /** attribute binder */
    protected DataBinder binder;

	/**
	 * @return the ApplicationContext found among the beans of the tag context
	 */
	public ApplicationContext getApplicationContext() {
		// The first ApplicationContext found among the context beans wins. With none present,
		// every tag that calls this fails.
		TagContext context = getContext();
		for (Object obj : context.getBeans().values()) {
			if (obj instanceof ApplicationContext) {
				return (ApplicationContext)obj;
			}
		}
		
		throw new IllegalArgumentException("Can not find ApplicationContext in scope!");
	}

	/**
	 * @see BaseTag#checkAttributes()
	 */
	@Override
	public void checkAttributes() {
		// Wiring happens before binding, so injected collaborators are available to any validator
		// and to later processing.
		ControllerUtils.autoWire(this, getApplicationContext());
		if (autoBind) {
			// With autoBind on, binding replaces BaseTag's own attribute checking entirely.
			bindAttributes();
		} else {
			super.checkAttributes();
		}
	}
	
	/**
	 * Attribute to property binder.
	 */
	protected void bindAttributes() {
        binder = createBinder();

        if (logger.isDebugEnabled()) {
            logger.debug("Binding tag " + this + " from attributes <" + getAttributes() + ">");
        }

        // Binding errors do not stop the tag. They are only logged, and validation is then
        // skipped.
        binder.bind(new MutablePropertyValues(getAttributesAsStrings()));
        if (binder.getBindingResult().hasErrors()) {
            logger.info("Binding errors <" + binder.getBindingResult() + ">");
        } else {
            // createBinder sets no validator, so validation runs only if a subclass supplies one.
            if (binder.getValidator() != null) {
                binder.validate();
            }
        }
    }

	/**
	 * @return the tag attributes with their values as plain strings
	 */
	protected Map<String, String> getAttributesAsStrings() {
		// Keeps the template's attribute order. A null rich text value is bound as null.
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		for (Map.Entry<String, RichTextString> attr : getAttributes().entrySet()) {
			RichTextString richText = attr.getValue();
			attrs.put(attr.getKey(), richText != null ? richText.getString() : null);
		}
		return attrs;
	}

	/**
	 * @return a new binder for this tag
	 */
	protected DataBinder createBinder() {
        // "tag" is the object name shown in binding results.
        DataBinder _binder = new DataBinder(this, "tag");
        _binder.setIgnoreUnknownFields(ignoreUnknownFields);
		return _binder;
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
