package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorResults;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * Translate a Java bean property name (path) to a {@link TrackerLayoutLabelDto}.
 *
 * <br><br>
 * The lookup names (the left side of the translation) are matched case insensitively
 * to support user input and at the same time allow quick lookup by converting them
 * to lower case once.
 */
public class TrackerItemPropertyTranslator {

	public final static Logger logger = Logger.getLogger(TrackerItemPropertyTranslator.class);

	private TrackerItemDto item;
	private MessageSource texts;
	private Locale locale;
	private TrackerLayoutDto layout;
	private TrackerItemFieldHandler handler;
	private boolean nonEnglish;
	private UserSelectorController userSelector;
	private Map<String,TrackerLayoutLabelDto> fieldLookup = Collections.emptyMap();
	private TrackerItemPropertyLabelIdTranslator translator;

	/**
	 * item and its tracker must not be null; the layout is loaded for that tracker.
	 */
	public TrackerItemPropertyTranslator(UserDto user, Locale locale, MessageSource texts,
			UserSelectorController userSelector, TrackerItemDto item) {
		this.translator = TrackerItemPropertyLabelIdTranslator.getInstance();
		this.item = item;
		this.texts = texts;
		this.locale = locale;
		this.handler = TrackerItemFieldHandler.getInstance(user);
		this.layout = handler.getBasicLayout(item.getTracker().getId());
		this.userSelector = userSelector;
		// Localized names are indexed only when the locale is not English and the message source
		// actually carries that language, judged by its "language" key.
		this.nonEnglish = texts != null && locale != null
				&& !StringUtils.equals(locale.getLanguage(), Locale.ENGLISH.getLanguage())
				&& StringUtils.equals(locale.getLanguage(), texts.getMessage("language", null, null, locale));
		if (layout != null && layout.getFields() != null) {
			// The capacity of 4 per field allows for a title and a label, each in its raw, English
			// and local form.
			this.fieldLookup = new HashMap<String,TrackerLayoutLabelDto>(4 * layout.getFields().size());
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				createLookup(field, field.getTitle());
				createLookup(field, field.getLabel());
			}
		}
	}

	/**
	 * Add an entry to a temporary lookup map to be able to find names.
	 */
	protected void createLookup(TrackerLayoutLabelDto field, String name) {
		// Keys are lowercased, so a later field with the same name overwrites an earlier one.
		if (StringUtils.isNotBlank(name)) {
			this.fieldLookup.put(name.toLowerCase(), field);
			if (texts != null) {
				String key = "tracker.field." + name + ".label";
				this.fieldLookup.put(getText(Locale.ENGLISH, key, name).toLowerCase(), field);
				if (nonEnglish) {
					this.fieldLookup.put(getText(locale, key, name).toLowerCase(), field);
				}
			}
		}
	}

	/**
	 * Return the {@link TrackerLayoutLabelDto} for a symbolic property name
	 */
	public TrackerLayoutLabelDto getField (String name) {
		TrackerLayoutLabelDto field = null;
		// Lookup order is numeric ID, then property path, then an exact case-insensitive name,
		// then a unique name prefix. An ambiguous prefix yields null.
		if ((name = StringUtils.trimToNull(name)) != null && layout != null) {
			if (StringUtils.isNumeric(name)) {
				try {
					field = this.layout.getField(name);
				} catch (NumberFormatException ne) {
					field = null;
				}
			}
			if (field == null) {
				field = this.layout.getField(translator.getLabelId(name));
			}
			if (field == null) {
				field = fieldLookup.get(name.toLowerCase());
			}
			if (field == null) {
				String lowName = name.toLowerCase();
				Set<TrackerLayoutLabelDto> matches = new HashSet<TrackerLayoutLabelDto>();
				for (Map.Entry<String,TrackerLayoutLabelDto> entry : this.fieldLookup.entrySet()) {
					if (entry.getKey().startsWith(lowName)) {
						matches.add(entry.getValue());
					}
				}
				if (matches.size() == 1) {
					field = matches.iterator().next();
				}
			}
		}
		return field;
	}

	/**
	 * Decode the text value of a {@link TrackerLayoutLabelDto} using the input user interface
	 * decoders. User references and choice options are resolved by their names.
	 */
	public Object decodeValue(TrackerLayoutLabelDto field, String value) throws Exception {
		Object result = null;
		// Blank input and the literal "null" in any case decode to null, which clears the field.
		if (field != null && field.getId() != null && (value = StringUtils.trimToNull(value)) != null
				&& !"null".equalsIgnoreCase(value)) {
			if (field.isUserReferenceField() || field.isChoiceField()) {
				// Field is a user reference or a choice entry
				List<? extends NamedDto> choices = decodeChoiceValues(field, value);
				if(choices != null && choices.size() > 0) {
					// A single-valued field gets only the first resolved value; it is wrapped in a
					// one-element list unless the field is a foreign key.
					if(field.isForeignKey())
						result = choices.get(0);
					else if(choices.size() > 1 && !Boolean.TRUE.equals(field.getMultipleSelection())) {
						result = choices.subList(0, 1);
					} else {
						result = choices;
					}
				}
			} else {
				// Field is string, int, double or boolean
				try {
					// A failure is rethrown, except that input type 3 gets a second attempt as a
					// fancy date.
					result = TrackerLayoutLabelDto.decodeString(handler.getUser(), value, field.getInputType());
				} catch (Exception e) {
					// Input type 3 is a date
					if (field.getInputType() == 3) {
						// Try to parse a date
						result = FancyDate.getInstance(value, handler.getUser(), locale);
					} else {
						throw e;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Get a {@link TrackerLayoutLabelDto} by its (local) name or its ID number and set its value
	 *
	 * @return true whether the field with <tt>name</tt> was found
	 */
	public boolean setValue(String name, String value) throws Exception {
		TrackerLayoutLabelDto field = getField(name);
		if (field != null) {
			// The decoded value is assigned even when it is null, so an unresolvable value clears
			// the field.
			field.setValue(this.item, decodeValue(field, value));
		}
		return field != null;
	}

	/**
	 * Return a text from a message resource in the current language. If no text is found
	 * for <tt>key</tt> in the current language, then <tt>text</tt> is returned.
	 * <p>
	 * The <tt>args</tt> called parameters of <tt>text</tt>, so it can be a template
	 * (e.g. "{0, choice, 0#No|1#Yes}").
	 *
	 * @param key a message key, e.g. "logging.login.success"
	 * @param text fallback text
	 * @param args text parameters
	 * @return the text
	 */
	public String getText(String key, String text, Object... args) {
		return getText(this.locale, key, text, args);
	}

	/**
	 * Return a text from a message resource in a specific language. If no text is found
	 * for <tt>key</tt> then <tt>text</tt> is returned.
	 * <p>
	 * The <tt>args</tt> called parameters of <tt>text</tt>, so it can be a template
	 * (e.g. "{0, choice, 0#No|1#Yes}").
	 *
	 * @param language
	 * @param key a message key, e.g. "logging.login.success"
	 * @param text fallback text
	 * @param args text parameters
	 * @return the text
	 * @see MessageSource#getMessage(String, Object[], String, Locale)
	 */
	protected String getText(Locale language, String key, String text, Object... args) {
		// With a message source the text comes from its lookup; otherwise the fallback is
		// formatted locally, and only when args are given.
		if (texts != null && language != null) {
			text = texts.getMessage(key, args, text, language);
		} else if (text != null && args != null && args.length > 0) {
			text = MessageFormat.format(text, args);
		}
		return text;
	}

	/**
	 * Resolve the comma or semicolon separated values to references, users, roles or choice options
	 */
	protected List<? extends NamedDto> decodeChoiceValues(TrackerLayoutLabelDto field, String encoded) {
		// Choice options and users
		UserSelectorCommand command = null;
		UserSelectorResults results = null;
		Collection<? extends ReferableDto> references = null;
		Map<String,TrackerChoiceOptionDto> optionMap = null;

		List<NamedDto> resolved = new ArrayList<NamedDto>(4);
		// Tokens are split on commas and semicolons; blank tokens are skipped and unresolved ones
		// are logged and dropped, not reported as errors.
		StringTokenizer parser = new StringTokenizer(encoded, ",;");
		while (parser.hasMoreTokens()) {
			String token = StringUtils.trimToNull(parser.nextToken());
			if (token == null) {
				continue;
			} else if (TrackerItemFieldHandler.fieldIsReference(field)) {
				NamedDto resolvedField = handler.resolveFieldValue(field.getId(), token);
				if (resolvedField == null) {
					if (field.isUserReferenceField()) {
						// Value is a user or role, must fetch the users and roles via an UserSelectorCommand
						if (results == null && userSelector != null) {
							command = new UserSelectorCommand();
							command.setTracker_id(item.getTracker().getId());
							command.setLabelId(field.getId());
							// Only users and roles with permissions on the tracker
							command.setOnlyUsersAndRolesWithPermissionsOnTracker(true);
							// Roles are offered only for multi-valued, non-foreign-key fields.
							command.setAllowRoleSelection(!field.isForeignKey() && Boolean.TRUE.equals(field.getMultipleSelection()));
							command.setAllowMemberFields(false);
							command.setOnlyMembers(false);
							results = this.userSelector.getResults(handler.getUser(), locale, command);
						}
						if (results != null) {
							// Roles are matched before users, so a role whose name equals a user
							// name wins.
							if (command.isAllowRoleSelection()) {
								// Resolve role names
								Map<ProjectDto,Map<RoleDto,Set<UserDto>>> roleSet = results.getProjectRoles();
								if (roleSet != null && roleSet.size() > 0) {
									Collection<Map<RoleDto,Set<UserDto>>> rolesByProject = roleSet.values();
									for (Map<RoleDto,Set<UserDto>> roles : rolesByProject) {
										for (RoleDto role : roles.keySet()) {
											if (StringUtils.equalsIgnoreCase(role.getDescription(), token)) {
												resolvedField = role;
												// This break leaves only the inner loop, so later
												// projects are still scanned and a later match can
												// replace the role.
												break;
											} else if (texts != null) {
												// User sees role name in a different language
												String key = "role." + role.getName() + ".label";
												if (StringUtils.equalsIgnoreCase(getText(Locale.ENGLISH, key, role.getDescription()), token)
														|| nonEnglish && StringUtils.equalsIgnoreCase(getText(locale, key, role.getDescription()), token)) {
													resolvedField = role;
													break;
												}
											}
										}
									}
								}
							}

							if (resolvedField == null) {
								// Resolve user e-mail and user name
								Set<UserDto> users = results.getUsers();
								// Active users are matched by account name before email address,
								// and the first hit wins.
								if (users != null && users.size() > 0) {
									for (UserDto user : users) {
										if (user.isActivated() && StringUtils.equalsIgnoreCase(user.getName(), token)) {
											resolvedField = user;
											break;
										}
									}
									if (resolvedField == null) {
										for (UserDto user : users) {
											if (user.isActivated() && StringUtils.isNotBlank(user.getEmail())) {
												for (String email : user.getEmails()) {
													if (StringUtils.equalsIgnoreCase(email, token)) {
														resolvedField = user;
														break;
													}
												}
												if (resolvedField != null) {
													break;
												}
											}
										}
									}
								}
							} // end if
						} // end if results != null
					} else {
						// Reference to some other ReferableDto which must be looked up
						if (references == null) {
							// Reference candidates are fetched once, on the first unresolved
							// token.
							references = EntityReferenceManager.getInstance().evaluate(handler.getUser(), field.getReferenceFilters());
						}
						if (references != null && references.size() > 0) {
							for (ReferableDto referable : references) {
								if (StringUtils.equalsIgnoreCase(referable.getShortDescription(), token)) {
									resolvedField = (NamedDto)referable;
									break;
								}
							}
						}
					} // end if isUserReferenceField
				} // end if resolvedField == null

				if (resolvedField != null) {
					resolved.add(resolvedField);
				} else {
					logger.info("Could not resolve field " + field + " value '" + token + "' to a ReferableDto");
				}
			} else {
				// Choice option
				final String lowToken = token.toLowerCase();
				// Lookup order is the lowercase option name, then a numeric option ID (decode
				// accepts hex and octal forms), then a translated name or unique prefix. The last
				// step runs only for non-numeric tokens when a message source exists.
				TrackerChoiceOptionDto choiceOption = handler.getFieldChoiceOption(item.getTracker(), field.getId(), lowToken);
				if (choiceOption == null) {
					try {
						// Try the token as a numeric option ID
						choiceOption = handler.getFieldChoiceOption(item.getTracker(), field.getId(), Integer.decode(token));
					} catch (NumberFormatException ne) {
						if (texts != null) {
							// Check if the token matches a translated name
							if (optionMap == null) {
								optionMap = new HashMap<String,TrackerChoiceOptionDto>();
								Map<Object,TrackerChoiceOptionDto> options = handler.getFieldChoiceOptions(item.getTracker(), field.getId());
								for (Map.Entry<Object,TrackerChoiceOptionDto> entry : options.entrySet()) {
									// Only entries keyed by Integer are indexed, which avoids
									// adding each option more than once.
									if (entry.getKey() instanceof Integer) {
										choiceOption = entry.getValue();
										String key = "tracker.choice." + choiceOption.getName() + ".label";
										String name = getText(Locale.ENGLISH, key, choiceOption.getName());
										optionMap.put(name.toLowerCase(), choiceOption);
										if (nonEnglish) {
											optionMap.put(getText(locale, key, choiceOption.getName()).toLowerCase(), choiceOption);
										}
									}
								}
							}
							if ((choiceOption = optionMap.get(lowToken)) == null) {
								Set<TrackerChoiceOptionDto> matches = new HashSet<TrackerChoiceOptionDto>();
								for (Map.Entry<String,TrackerChoiceOptionDto> entry : optionMap.entrySet()) {
									if (entry.getKey().startsWith(lowToken)) {
										matches.add(entry.getValue());
									}
								}
								if (matches.size() == 1) {
									choiceOption = matches.iterator().next();
								}
							}
						}
					}
				}
				if (choiceOption != null) {
					resolved.add((NamedDto)choiceOption);
				} else {
					logger.info("Could not resolve field " + field + " value '" + token + "' to a choice option");
				}
			}
		}
		return resolved;
	}
}
