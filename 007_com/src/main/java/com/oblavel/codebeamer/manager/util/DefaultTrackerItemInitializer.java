package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutBuilder;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.el.ELContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;

/**
 * Initializes a newly create issue by default values.
 */
public class DefaultTrackerItemInitializer implements TrackerItemInitializer {

	public static final Logger logger= Logger.getLogger(DefaultTrackerItemInitializer.class);
	/**
	 * Splits on a semicolon and any following whitespace, unless the semicolon is preceded by a
	 * backslash.
	 */
	public static final Pattern splitter= Pattern.compile("(?<!\\\\);\\s*");
	public static final Pattern escaped= Pattern.compile("\\\\;");
	
	private final Map<String, Map<String, String>> configuration= new HashMap<String, Map<String, String>>();
	
	/**
	 * A failure to load the built-in properties is only logged, leaving the configuration empty
	 * rather than failing construction.
	 */
	public DefaultTrackerItemInitializer() {
		// Ensure a universal configuration is available.
		try {
			Properties init= TrackerLayoutBuilder.getProperties("data/NewReferringItem.properties", null);
			addConfiguration(init);
		} catch (Throwable ex) {
			logger.error("Could not load data/NewReferringItem.properties", ex);
		}
	}

	/**
	 * load resource and return as properties
	 * @param resource
	 * @return the loaded properties, or null if the resource is not readable
	 * @throws IOException
	 */
	public static Properties getProperties(Resource resource) throws IOException {
		Properties result = null;
		
		if (resource != null && resource.exists() && resource.isReadable()) {
			InputStream input= resource.getInputStream();
			
			if (input != null) {
				result= new Properties();
				try {
					result.load(input);
				} finally {
					// close input stream
					input.close();
				}
			}
		}
				
		return result;
	}
	
	/**
	 * Accepts the matching values from the properties passed in.
	 * @param properties
	 */
	public void addConfiguration(Properties properties) {
		if (properties != null) {
			Set<String> propNames= properties.stringPropertyNames();
			if (propNames != null && propNames.size() > 0) {
				for (String propName: propNames) {
					String initializers= StringUtils.trimToNull(properties.getProperty(propName));
					if (initializers != null) {
						// Each property value is a ";"-separated list of field=expression pairs;
						// unescaped separators become line breaks so the list can be parsed as a
						// nested properties text, then "\;" is turned back into a literal ";".
						initializers= splitter.matcher(initializers)
											  .replaceAll("\n");
						initializers= escaped.matcher(initializers)
											 .replaceAll(";");
						// Backslashes are doubled so Properties.load keeps them literally instead
						// of treating them as escapes.
						initializers= initializers.replace("\\", "\\\\");
						try {
							Properties fields= new Properties();
							fields.load(new StringReader(initializers));
							Set<String> fieldNames= fields.stringPropertyNames();
							if (fieldNames != null && fieldNames.size() > 0) {
								Map<String, String> fieldValues= configuration.get(propName);
								if (fieldValues == null) {
									// Repeated calls merge into the existing map per key, so a
									// later source overwrites earlier values for the same field.
									configuration.put(propName, fieldValues= new HashMap<String, String>(fieldNames.size()));
								}
								for (String fieldName: fieldNames) {
									String fieldValue= StringUtils.trimToNull(fields.getProperty(fieldName));
									// An empty value, "null" (any case) or "--" is stored as the
									// expression text "null".
									if (fieldValue == null || StringUtils.equalsIgnoreCase(fieldValue, "null") || StringUtils.equals(fieldValue, "--")) {
										fieldValue= "null";
									} else {
										fieldValue= fieldValue.replace("\\", "\\\\");
									}
									fieldValues.put(fieldName, fieldValue);
								}
							}
						} catch (Throwable ex) {
							// A malformed entry is logged and skipped; other keys are still
							// processed.
							logger.error("addConfiguration(" + propName + " : " + initializers + ") failed", ex);
						}
					}
				}			
			}
		}
	}

	/**
	 * @param configFiles in additionally to the contructor configuration override some of the values
	*/
	public void setConfigFiles(Resource[] configFiles) {
		if (configFiles != null && configFiles.length > 0) {
			// Files are applied from last to first, so on the same key and field the earlier file
			// in the array wins.
			for(int i = configFiles.length-1; i >= 0; i--) {
				try {
					addConfiguration(getProperties(configFiles[i]));
				} catch (Throwable ex) {
					logger.error("addConfiguration(" + configFiles[i] + ") failed", ex);
				}
			}
		}
	}

	/**
	 * Insert the values from the configuration into the item's specified fields.
	 */
	@Override
	public void initialize(UserDto user, TrackerItemDto item, List<TrackerLayoutLabelDto> fields, List<TrackerLayoutLabelDto> references, TrackerItemDto other) {
		// Nothing is done unless a configuration exists, the item has fields and there is a
		// referring item to evaluate expressions against.
		if (configuration.size() > 0 && item != null && fields != null && fields.size() > 0 && other != null) {
			List<String> keys= getPermutations(item.getTracker(), references, other != null ? other.getTracker() : null);
			if (keys != null && keys.size() > 0) {
				// Store the values in the TrackerItem.
				TrackerItemFieldHandler resolver= TrackerItemFieldHandler.getInstance(user);
				// Establish the EL for evaluation.
				TrackerLayoutDto source= resolver.getItemLayout(other);
				ELContext context= TrackerItemFilterEL.getELContext(source, other);
				// Keep track of the fields handled.
				Set<TrackerLayoutLabelDto> done= new HashSet<TrackerLayoutLabelDto>(fields.size());
				// First try to resolve from the project/tracker@project.
				for (String key: keys) {
					Map<String, String> mapping= configuration.get(key);
					if (mapping != null && mapping.size() > 0) {
						for (TrackerLayoutLabelDto field: fields) {
							if (!done.contains(field)) {
								// A field may be configured by its label, its property or its REST
								// name, tried in that order.
								String[] fieldNames= { field.getName(), field.getProperty(), TrackerItemFieldHandler.getRestFieldName(field) };
								for (String fieldName: fieldNames) {
									if (StringUtils.isNotBlank(fieldName)) {
										String valueExpr= mapping.get(fieldName);
										if (valueExpr != null) {
											// Evaluate the configured EL.
											Object value= null;
											try {
												// Rewrite the field references in the expression before evaluating it.
												if ( (value= TrackerItemFilterEL.evaluate(context, RegexpUtils.replaceAllRegexpMatches(valueExpr, TrackerItemFilterEL.IDENTIFIER_PATTERN, TrackerItemFilterEL.fieldReferenceReplacer))) != null) {
													// Do the native type conversion...
													if (field.isTable()) {
														value= initializeTable(item, field, value, resolver, done);
													} else if (field.isChoiceField()) {
														// Look up ChoiceOptions, etc. 
														value= mapChoiceValues(item.getTracker(), field, value, resolver);
													}
													// ...and store it in the TrackerItem.
													if (value != null) {
														field.setValue(item, value);													
													}
												}
												// Whether it can be set or not, we're done with this field once it has been tried.
												done.add(field);
												// Continue with the next Field.
												break;
											} catch (Throwable ex) {
												// After a failure the loop goes on with the field's
												// next name or the next key.
												logger.warn("Could not set " + field + " = " + valueExpr + (value != null ? " (" + value.getClass() + ")" : ""), ex);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	protected Object initializeTable(TrackerItemDto item, TrackerLayoutLabelDto table, Object value, TrackerItemFieldHandler resolver, Set<TrackerLayoutLabelDto> done) throws Exception {
		List<TrackerLayoutLabelDto> columns= table.getTableColumns();
		if (columns != null && columns.size() > 0) {
			// Accepts a Table, a 2D array, or a collection whose elements are arrays or
			// collections; other elements leave null rows.
			Object[][] rows= (Object[][]) null;
			if (value instanceof TrackerItemFieldHandler.Table) {
				rows= ((TrackerItemFieldHandler.Table) value).getRows();
			} else if (value instanceof Object[][]) {
				rows= (Object[][]) value;
			} else if (value instanceof Collection<?>) {
				Collection<?> list= (Collection<?>) value;
				if (list.size() > 0) {
					int rowIdx= 0;
					rows= new Object[list.size()][];
					for (Object elem: list) {
						if (elem instanceof Object[]) {
							rows[rowIdx++]= (Object[]) elem;
						} else if (elem instanceof Collection<?>) {
							rows[rowIdx++]= ((Collection<?>) elem).toArray();
						}
					}
				}
			}
			if (rows != null && rows.length > 0) {
				int colPos= 0;
				for (TrackerLayoutLabelDto column: columns) {
					// Mark the column as done in any event.
					done.add(column);
					if (column.isChoiceField()) {
						// Look up ChoiceOptions, etc.
						for (int rowIdx= 0; rowIdx < rows.length; rowIdx++) {
							Object[] row= rows[rowIdx];
							// Columns are matched to row cells by position; short or null rows are
							// skipped.
							if (row != null && row.length > colPos && (value= row[colPos]) != null) {
								row[colPos]= mapChoiceValues(item.getTracker(), column, value, resolver);
							}
						}
					}
					colPos++;
				}
			}
			// Assign the value, even if null is passed.
			resolver.setTable(null, item, resolver.getItemLayout(item), new TrackerItemFieldHandler.Table(table, columns, false, rows));
		}
		return (Object) null;
	}

	protected Object mapChoiceValues(TrackerDto tracker, TrackerLayoutLabelDto field, Object value, TrackerItemFieldHandler resolver) throws Exception {
		Object result= value;
		if (value instanceof Collection<?>) {
			// Resolve the names to the corresponding ChoiceOption.
			Collection<?> values= (Collection<?>) value;
			// An empty input keeps the immutable empty list; the loop adds nothing and the result
			// becomes null.
			List<NamedDto> dtos= values.isEmpty() ? Collections.<NamedDto>emptyList() : new ArrayList<NamedDto>(values.size());
			NamedDto dto= null;
			for (Object item: values) {
				if (item instanceof NamedDto) {
					dto= (NamedDto) item;
				} else if (item instanceof String) {
					String name= (String) item;
					if (TrackerItemFieldHandler.fieldIsReference(field)) {
						dto= resolver.resolveFieldValue(field.getId(), name);
					} else {
						// Choice names are looked up lower-cased; when that fails the string is
						// tried as a numeric id, e.g. "0x10" decodes to 16.
						if ((dto= resolver.getFieldChoiceOption(tracker, field.getId(), name.toLowerCase())) == null) {
							try {
								dto= resolver.getFieldChoiceOption(tracker, field.getId(), Integer.decode(name));
							} catch (NumberFormatException ex) {
								// Nothing of interest here.
							}
						}
					}
				} else {
					// Non-interpretable.
					dto= null;
				}
				if (dto != null) {
					dtos.add(dto);
				}
			}
			if (dtos.isEmpty()) {
				result= null;
			} else if (field.isForeignKey()) {
				// A single value references another Tracker item. The actual choice does not matter.
				result= dtos.get(0);
			} else if (!Boolean.TRUE.equals(field.getMultipleSelection()) && dtos.size() > 1) {
				// Only take the first choice.
				result= dtos.subList(0, 1);
			} else {
				result= dtos;
			}
		} else if (value instanceof String) {
			// Interpret the string value.
			result= resolver.decodeFieldValue(field, (String) value);
		}
		return result;
	}
	
	/**
	 * Return the configured keys of the form "tracker.reference->target", built from the names of the tracker,
	 * the fields referring to the target (or "*") and the target, each with their ancestors.
	 * Without references or target, return the configured names of the tracker.
	 * 
	 * @param tracker
	 * @param references
	 * @param target
	 * @return the configuration keys that exist
	 */
	protected List<String> getPermutations(TrackerDto tracker, List<TrackerLayoutLabelDto> references, TrackerDto target) {
		// With a tracker and references but no target, the names are still filtered to existing
		// keys; without a tracker the list is empty.
		List<String> result= getNames(tracker);
		if (tracker != null && references != null && references.size() > 0 && target != null) {
			List<String> trackerNames= result;
			List<String> targetNames= getNames(target);
			// Construct the list of all fields referring to the target.
			List<String> referenceNames= new ArrayList<String>(2 * references.size() + 1);
			for (TrackerLayoutLabelDto reference: references) {
				if (reference != null && reference.getId() != null) {
					if (StringUtils.isNotBlank(reference.getName())) {
						referenceNames.add(reference.getName());
					}
					referenceNames.add(reference.getProperty());
				}
			}
			// "*" is last, so keys naming a specific reference field come before the wildcard.
			referenceNames.add("*");
			result= new ArrayList<String>();
			String configName;
			for (String trackerName: trackerNames) {
				for (String referenceName: referenceNames) {
					for (String targetName: targetNames) {
						configName= trackerName + "." + referenceName + "->" + targetName;
						if (configuration.containsKey(configName)) {
							result.add(configName);
						}
					}
				}
			}
		} else if (result.size() > 0) {
			// Filters a mutable copy, since getNames may return an immutable list.
			result= new ArrayList<String>(result);
			result.retainAll(configuration.keySet());
		}
		return result;
	}
	
	public static List<String> getNames(ProjectDto project) {
		List<String> names= Collections.<String>emptyList();
		if (project != null) {
			names= new ArrayList<String>(2);
			if (StringUtils.isNotBlank(project.getName())) {
				names.add(project.getName());
			}
			if (StringUtils.isNotBlank(project.getCategory())) {
				names.add(project.getCategory());
			}
		}
		return names;
	}

	public static List<String> getNames(TrackerDto tracker) {
		List<String> names= Collections.<String>emptyList();
		if (tracker != null && (names= getNames(tracker.getName(), tracker.getType())) != null && names.size() > 0) {
			List<String> projNames= getNames(tracker.getProject());
			if (projNames != null && projNames.size() > 0) {
				List<String> trackerNames= names;
				// Every tracker name is qualified with each project name or category, followed by
				// the unqualified names, so qualified keys are tried first.
				names= new ArrayList<String>((projNames.size() + 1) * trackerNames.size());
				for (String projName: projNames) {
					for (String trackerName: trackerNames) {
						names.add(trackerName + "@" + projName);
					}
				}
				names.addAll(trackerNames);
			}
		}
		return names;
	}
	
	public static List<String> getNames(String trackerName, TrackerTypeDto type) {
		List<String> names= Collections.<String>emptyList();
		if (type != null) {
			names= new ArrayList<String>(4);
			if (StringUtils.isNotBlank(trackerName)) {
				names.add(trackerName);	
			}
			names.add(type.getName());
			// Ancestors are added only for types ranked after ITEM: the immediate root type (ISSUE
			// or CONFIG_ITEM) unless the type is it, then ITEM.
			if (IdentifiableDto.compare(type, TrackerTypeDto.ITEM) > 0) {
				// First the immediate ancestor, then the root.
				if (type.isA(TrackerTypeDto.Kind.Tracker)) {
					if (IdentifiableDto.compare(type, TrackerTypeDto.ISSUE) > 0) {
						names.add(TrackerTypeDto.ISSUE.getName());
					}			
				} else if (type.isA(TrackerTypeDto.Kind.Category)) {
					if (IdentifiableDto.compare(type, TrackerTypeDto.CONFIG_ITEM) > 0) {
						names.add(TrackerTypeDto.CONFIG_ITEM.getName());
					}			
				}
				names.add(TrackerTypeDto.ITEM.getName());			
			}
		} else if (StringUtils.isNotBlank(trackerName)) {
			// Without a type only the tracker name is returned, as an immutable list.
			names= Collections.singletonList(trackerName);
		}
		return names;
	}
	
}
