/*
 * Replaces ${name} or ${name|default} placeholders in text through a pluggable resolver, while a
 * wrapping collector records each referenced name and its non-blank default, and prefix
 * occurrences that match no recorded name are kept as invalid references. Bean properties whose
 * getter carries ParameterizedProperty and that also have a setter are wrapped as accessors, so
 * the same scan can either rewrite their values or only collect names. The invalid-reference list
 * is scanner state shared by all calls: it grows across scans until clearInvalidReferences empties
 * it.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.PropertyPlaceholderHelper.PlaceholderResolver;

/**
 * Scans texts and annotated bean properties for placeholders using {@link PropertyPlaceholderHelper}.
 */
public class ParametersScanner {

	private static final Logger logger = Logger.getLogger(ParametersScanner.class);


	/**
	 * Answers null for every name, so a placeholder that neither resolves nor carries a default
	 * stays in the text as written while ignoreUnresolvablePlaceholders is true.
	 */
	private PlaceholderResolver KEEP_PLACEHOLDER = new PlaceholderResolver() { public String resolvePlaceholder(String placeholderName) { return null; } };

	/**
	 * With these defaults a placeholder reads ${browser} or ${browser|firefox}, the part after the
	 * separator being the default value.
	 */
	private String placeholderPrefix = "${";
	private String placeholderPostfix = "}";
	private String valueSeparator = "|";
	/**
	 * When set to false, PropertyPlaceholderHelper throws on a placeholder it cannot resolve
	 * instead of leaving it in the text.
	 */
	private boolean ignoreUnresolvablePlaceholders = true;
	
	/** Blocks that look like a variable but do not match any collected variable */
	private List<String> invalidReferences = new ArrayList<String>();

	/**
	 * Returns null for null text; otherwise returns the text with resolved placeholders replaced
	 * and, as a side effect, appends to invalidReferences the blocks that match none of the names
	 * seen during this call.
	 */
	public String scanVariables(String wiki, PlaceholderResolver placeholderResolver) {
		if (wiki == null) { return wiki; }

		PropertyPlaceholderHelper placeHolderHelper = new PropertyPlaceholderHelper(placeholderPrefix, placeholderPostfix, valueSeparator, ignoreUnresolvablePlaceholders);
		if (placeholderResolver == null) { placeholderResolver = KEEP_PLACEHOLDER; }//IGNORE all unresolved values = keep the placeholder intact ...
		// The collector wraps the resolver, so every name the helper asks about is recorded while
		// the resolver still supplies the value.
		CollectReferencedVariables wrapper = new CollectReferencedVariables(valueSeparator, placeholderResolver);

		String result = placeHolderHelper.replacePlaceholders(wiki, wrapper);

		findInvalidReferences(wiki, wrapper.getReferencedVariables());

		return result;
	}
	
	/** Records the placeholder-like blocks of the text that do not start with any of the found variables. */
	private void findInvalidReferences(String text, final Set<String> foundVariables) {
		if (text == null || text.isEmpty()) { return; }
		try {
			// Each pass searches from one past the previous hit, starting at index 0, so every
			// occurrence of the prefix is examined once.
			for (int i = -1;; ) {
				i = text.indexOf(placeholderPrefix, i + 1);
				if (i == -1) { break; }
	
				// Takes the rest of the text after the prefix, trimmed; a block is valid when it
				// begins with a found name followed directly by the postfix or the separator, e.g.
				// with found {host}, "host} ..." and "host|x} ..." both pass.
				final String sub = text.substring(i + placeholderPrefix.length()).trim();
	
				String found = Iterables.find(foundVariables, new Predicate<String>() { 
					public boolean apply(String variable) { 
						boolean r = sub.startsWith(variable + placeholderPostfix) || sub.startsWith(variable + valueSeparator); 
						return r; }
				}, null);
	
				// Because sub runs to the end of the text, it is abbreviated to at most 40
				// characters.
				if (found == null) { invalidReferences.add(StringUtils.abbreviate(placeholderPrefix + sub, 40)); }
			}

		} catch (Throwable th) {
			// The failure is only logged, so this check never makes scanVariables fail.
			logger.warn("Failed to scan invalid references in <" + text + ">", th);
		}
	}

	/**
	 * Holds names in first-seen order, so a repeated name is stored once, with the default values
	 * kept alongside.
	 */
	public static class ReferencedVariables extends LinkedHashSet<String> {
		private List<String> invalidReferences;
		
		/**
		 * Keyed by the name without its default; a later non-blank default for the same name
		 * replaces the earlier one.
		 */
		private Map<String, String> parameterDefaultValues = new LinkedHashMap<String,String>();
		
		/**
		 * Stores the given list itself rather than a copy, so later scans by the same scanner show
		 * up in it; returns this for chaining.
		 */
		ReferencedVariables setInvalidReferences(List<String> invalidReferences) {
			this.invalidReferences = invalidReferences;
			return this;
		}
		
		public List<String> getInvalidReferences() {
			return invalidReferences;
		}
		
		public Map<String, String> getParameterDefaultValues() {
			return parameterDefaultValues;
		}
		
		@Override
		public String toString() { return "ReferencedVariables[" + super.toString() + "]"; }
	}
	
	/**
	 * Records every name passed to it, then hands back whatever the optional delegate returns, so
	 * with no delegate nothing is resolved.
	 */
	public static class CollectReferencedVariables implements PlaceholderResolver {
		
		final ReferencedVariables referencedVariables = new ReferencedVariables();
		private String valueSeparator;
		private PlaceholderResolver delegate;
		
		public CollectReferencedVariables(String valueSeparator) {
			this(valueSeparator, null);
		}
		
		public CollectReferencedVariables(String valueSeparator, PlaceholderResolver delegate) {
			this.valueSeparator = valueSeparator;
			this.delegate = delegate;
		}

		@Override
		public String resolvePlaceholder(String placeholderName) {
			String value = null;
			if (delegate != null) {
				// The delegate sees the name as received, before trimming and before any default
				// is split off.
				value = delegate.resolvePlaceholder(placeholderName);
			}

			//condition to check if a default value is provided
			placeholderName = placeholderName.trim();
			if (valueSeparator != null) {
				int idx = placeholderName.indexOf(valueSeparator);
				if (idx != -1) {
					// E.g. " host|localhost " is trimmed to "host|localhost", idx is 4, and
					// "localhost" is stored as the default of "host"; with "host|" the blank
					// default is not stored, but host is still added.
					String defaultValue = placeholderName.substring(idx+1); 
					placeholderName = placeholderName.substring(0, idx);

					if (!StringUtils.isBlank(defaultValue)) { 
						referencedVariables.getParameterDefaultValues().put(placeholderName,  defaultValue); 
					}
				}
			}
			
			referencedVariables.add(placeholderName);
			return value;
		}
		
		/** Get Placeholder names WITHOUT the default value */
		public ReferencedVariables getReferencedVariables() {
			return referencedVariables;
		}
		
	}
	
	/**
	 * Resolves names from a map, turning values into text with String.valueOf, e.g. an Integer
	 * 8080 becomes "8080".
	 */
	public static class ReplacePlaceholdersFromMap implements PlaceholderResolver {

		public Map<String,?> values;
		
		public ReplacePlaceholdersFromMap(Map<String,?> values) {
			this.values = values;
		}
		
		@Override
		public String resolvePlaceholder(String placeholderName) {
			// A null map, like a missing or null value, leaves the placeholder to its default or
			// keeps it in the text.
			if (values == null) { return null; }

			Object value = values.get(placeholderName);
			return value == null ? null : String.valueOf(value);
		}
		
	}

	/**
	 * Scans only to collect names: nothing is resolved, the scanned text is discarded, and invalid
	 * references still go to the scanner's list.
	 */
	public Set<String> getReferencedVariables(String wiki) {
		CollectReferencedVariables collector = new CollectReferencedVariables(valueSeparator);
		scanVariables(wiki, collector);
		return collector.getReferencedVariables();
	}
	
	public List<String> getInvalidReferences() {
		return invalidReferences;
	}
	
	public void clearInvalidReferences() {
		invalidReferences.clear();
	}

	
	/**
	 * Never returns null; a null bean gives an empty list.
	 */
	public static List<ParameterizedPropertyAccessor> findParameterizedProperties(final Object bean) {
		List<ParameterizedPropertyAccessor> accessors = new ArrayList<ParameterizedPropertyAccessor>(10);

		if (bean == null) { return accessors; }

		PropertyDescriptor[] properties = BeanUtils.getPropertyDescriptors(bean.getClass());
		for (final PropertyDescriptor prop : properties) {
			Method readMethod = prop.getReadMethod();
			// Only the getter's annotation counts, so a property annotated on its setter alone is
			// not found.
			Annotation annot = readMethod == null ? null : readMethod.getAnnotation(ParameterizedProperty.class);

			if (annot != null) {
				if (logger.isDebugEnabled()) { logger.debug("Found ParameterizedProperty annotation on <" + bean + ">, property:<" + prop + ">"); }
				
				//none of the accessors can be null
				if (prop.getReadMethod() == null || prop.getWriteMethod() == null) { logger.debug("Ingnoring not accessible field: <" + prop + ">"); continue; }

				// Read and write go through reflection on every call; failures are logged at info
				// and become a null read or an ignored write, so callers never see the exception.
				ParameterizedPropertyAccessor accessor = new ParameterizedPropertyAccessor() {
					@Override
					public String getValue() {
						try {
							Object value = prop.getReadMethod().invoke(bean);
							return value == null ? null : String.valueOf(value);

						} catch (Throwable th) {
							logger.info("Failed to read " + this, th);
							return null;

						}
					}

					@Override
					public void setValue(String newvalue) {
						try {
							// The String is passed as is, so a setter taking another type makes
							// invoke fail, which is only logged.
							prop.getWriteMethod().invoke(bean, newvalue);

						} catch (Throwable th) {
							logger.info("Failed to write " + this, th);
						}
					}

					@Override
					public void onComplete() {
						//no callback needed
					}

					@Override
					public String toString() { return "Property <" + prop.getName() + "> on <" + bean + ">"; }
				};

				accessors.add(accessor); 
			}
		}		

		return accessors;
	}

	/**
	 * Works in two passes: first every value is scanned and, when update is true and the text
	 * changed, written back; then onComplete runs on every accessor, including those whose scan
	 * failed.
	 */
	public void scanVariables(List<ParameterizedPropertyAccessor> props, PlaceholderResolver resolver, boolean update) {
		for (ParameterizedPropertyAccessor prop : props) {
			 try {
				String value = prop.getValue();
				if (value != null) {
					String newvalue = scanVariables(value, resolver);

					if (update && (newvalue != null) && !newvalue.equals(value)) {
						if (logger.isDebugEnabled()) { logger.debug("Setting <" + newvalue + "> on bean/property:<" + prop + ">"); }
						prop.setValue(newvalue);
					}
				}

			 } catch (Throwable th) {
				 // A failing property is logged and skipped, so the remaining properties are still
				 // scanned.
				 logger.info("Failed to handle <" + prop + ">", th);
			}
		} //params

		for (ParameterizedPropertyAccessor prop : props) {
			try {
				prop.onComplete();
			} catch (Throwable th) {
				logger.info("Failed to call onComplete on " + prop, th);
			}
		} //params
	}
	
	/**
	 * Collects all the variables referenced (both with placeholders and default values)
	 */
	public ReferencedVariables getReferencedVariables(List<ParameterizedPropertyAccessor> props) {
		CollectReferencedVariables collector = new CollectReferencedVariables(valueSeparator);
		// With update false the beans are only read, never written.
		scanVariables(props, collector, false);
		// The returned set carries the scanner's own invalidReferences list, including entries
		// from earlier scans not yet cleared.
		return collector.getReferencedVariables().setInvalidReferences(invalidReferences);
	}

	public String getValueSeparator() {
		return valueSeparator;
	}

	public void setValueSeparator(String valueSeparator) {
		this.valueSeparator = valueSeparator;
	}

	public boolean isIgnoreUnresolvablePlaceholders() {
		return ignoreUnresolvablePlaceholders;
	}

	public void setIgnoreUnresolvablePlaceholders(boolean ignoreUnresolvablePlaceholders) {
		this.ignoreUnresolvablePlaceholders = ignoreUnresolvablePlaceholders;
	}

	@Override
	public String toString() { return ReflectionToStringBuilder.toString(this); }
}
