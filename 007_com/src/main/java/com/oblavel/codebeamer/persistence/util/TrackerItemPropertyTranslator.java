package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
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
import com.oblavel.codebeamer.utils.DurationFormat;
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
 * A utility class for using proper field ids and values converted from readable text, very handy in dealing
 * with localized labels for fields and values.<br/>
 * The tracker layout itself has the readable field labels that grant access to their ids
 * and readable choice option descriptions that grant access to their values.
 * @see TrackerItemFieldHandler
 *
 */
public class TrackerItemPropertyTranslator {

	/**
	 * Our logger
	 */
	public static final Logger logger = Logger.getLogger(TrackerItemPropertyTranslator.class);

	/**
	 * The item we are concerned about
	 */
	private TrackerItemDto item;

	/**
	 * Localized text provider
	 */
	private MessageSource texts;

	/**
	 * The locale
	 */
	private Locale locale;

	/**
	 * The tracker layout for the item
	 */
	private TrackerLayoutDto layout;

	/**
	 * The item field handler
	 */
	private TrackerItemFieldHandler handler;

	/**
	 * The locale is other than English
	 */
	private boolean nonEnglish;

	/**
	 * The user selector
	 */
	private UserSelectorController userSelector;

	/**
	 * Duration converter
	 */
	private DurationFormat durationFormat;

	/**
	 * Lower case, localized field labels to field proxy
	 */
	private Map<String, TrackerLayoutLabelDto> fieldLookup = Collections.emptyMap();

	/**
	 * The field name translator
	 */
	private TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();

	/**
	 * Create a property converter for an item processed by a user with a locale.
	 * @param user the user of the text
	 * @param locale the locale of the text
	 * @param texts the text provider for the locale
	 * @param userSelector the user and role selector tool
	 * @param item the item
	 */
	public TrackerItemPropertyTranslator(UserDto user, Locale locale, MessageSource texts, UserSelectorController userSelector, TrackerItemDto item) {
		this.item = item;
		this.texts = texts;
		this.locale = locale;
		this.handler = TrackerItemFieldHandler.getInstance(user);
		// A null layout leaves fieldLookup as the shared empty map, so createLookup must never be
		// reached in that case; getField then returns null for every name.
		this.layout = handler.getBasicLayout(item.getTracker().getId());
		this.userSelector = userSelector;
		this.durationFormat = new DurationFormat(locale);
		// Localized names are added only when the locale's language differs from English and the
		// text source holds texts for it, so an English locale adds nothing beyond the English
		// entries.
		this.nonEnglish = texts != null && locale != null && !StringUtils.equals(locale.getLanguage(), Locale.ENGLISH.getLanguage()) &&
				SimpleMessageResolver.isValidTextLocale(locale, texts);

		// build lookup by field titles and labels, including their localizations
		if (layout != null && layout.getFields() != null) {
			// Sized for up to four keys per field: title and label, each with an English and
			// possibly a localized variant.
			this.fieldLookup = new HashMap<String, TrackerLayoutLabelDto>(layout.getFields().size() * 4);
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				createLookup(field, field.getTitle());
				createLookup(field, field.getLabel());
			}
		}
	}

	/**
	 * Stores the field in the searchable lookup under all the possible names, including localizations.
	 * The more specific locale variants have precedence over less specific ones (language only, or neutral)
	 * @param field the field
	 * @param name the name of the the field
	 */
	protected void createLookup(TrackerLayoutLabelDto field, String name) {
		if (StringUtils.isNotBlank(name)) {
			// Keys are lower-cased so lookups ignore case; a later field with the same name
			// silently replaces an earlier one.
			this.fieldLookup.put(name.toLowerCase(), field);
			if (texts != null) {
				String key = "tracker.field." + name + ".label";
				// The raw name doubles as the fallback text, so a missing message key just
				// re-stores the same key.
				fieldLookup.put(getText(Locale.ENGLISH, key, name).toLowerCase(), field);
				if (nonEnglish) {
					// Put after the English entry so the localized text wins if both map to the
					// same string for different fields.
					fieldLookup.put(getText(locale, key, name).toLowerCase(), field);
				}
			}
		}
	}

	/**
	 * Locate the field object that belongs to the name specified. The name can be a label or a product of a label through localization.
	 * @param name the name
	 * @return the field or null if not found
	 * @see #createLookup(TrackerLayoutLabelDto, String)
	 */
	public TrackerLayoutLabelDto getField(String name) {
		TrackerLayoutLabelDto field = null;
		// Blank or null names are rejected up front, and the lookups run in a fixed order: numeric
		// id, label id, exact name, unique prefix.
		if ((name = StringUtils.trimToNull(name)) != null && layout != null) {
			// lookup by id if numeric
			if (StringUtils.isNumeric(name)) {
				// isNumeric accepts digit strings too long for an int, so the parse inside
				// getField can still fail and is treated as not found.
				try {
					field = layout.getField(name);
				} catch (NumberFormatException e) {
					field = null;
				}
			}

			// lookup by regular label id (not by other user text value)
			if (field == null) {
				field = layout.getField(this.translator.getLabelId(name));
			}

			// try exact match
			if (field == null) {
				// The name is lower-cased here because every key in fieldLookup was stored
				// lower-cased.
				field = this.fieldLookup.get(name.toLowerCase());
			}

			// try prefix match
			if (field == null) {
				String lowName = name.toLowerCase();
				Set<TrackerLayoutLabelDto> matches = new HashSet<TrackerLayoutLabelDto>();
				for (Map.Entry<String, TrackerLayoutLabelDto> entry : this.fieldLookup.entrySet()) {
					if (entry.getKey().startsWith(lowName)) {
						matches.add(entry.getValue());
					}
				}
				// An ambiguous prefix resolves to nothing; several keys for the same field still
				// count as one match since the set dedupes fields. For example "sta" matching both
				// "status" and "start date" yields null.
				if (matches.size() == 1) {
					field = matches.iterator().next();
				}
			}
		}
		return field;
	}

	/**
	 * Decode a string text value to its correct representation with regards to the field it is destined to.<br/>
	 * Fields with reference settings stand to reason referable entities, choice capable fields can receive a number {@link TrackerChoiceOptionDto}
	 * and fields with input types translate their appropriate formats back and forth.
	 * @param field the target field where the data is going to
	 * @param value textual value
	 * @return appropriate representation or null
	 */
	public Object decodeValue(TrackerLayoutLabelDto field, String value) throws Exception {
		Object result = null;
		// The literal text "null", in any case, is treated like an empty value, so the field is
		// cleared rather than given the string.
		if (field != null && field.getId() != null && (value = StringUtils.trimToNull(value)) != null && !"null".equalsIgnoreCase(value)) {
			if (field.isUserReferenceField() || field.isChoiceField()) {
				List<? extends NamedDto> choices = decodeChoiceValues(field, value);
				if (choices != null && choices.size() > 0) {
					if (field.isForeignKey()) {
						// A foreign key field holds one entity, so only the first resolved choice
						// is kept even if several were given.
						result = choices.get(0); // return single object
					} else if (choices.size() > 1 && !Boolean.TRUE.equals(field.getMultipleSelection())) {
						// A single-select field given several values keeps only the first, still
						// wrapped in a list.
						result = choices.subList(0, 1); // return only the first..
					} else {
						result = choices; // return all..
					}
				}
			} else {
				// feed only fields that are not keys of other items..
				if (field.getInputType() == 11) { // duration
					result = this.durationFormat.parse(value);
				} else {
					try {
						result = TrackerLayoutLabelDto.decodeString(handler.getUser(), value, field.getInputType());
					} catch (Exception e) {
						// last ditch effort for dates..
						if (field.getInputType() == 3) {
							result = FancyDate.getInstance(value, handler.getUser(), locale);
						} else {
							throw e;
						}
					}

				}
			}
		}
		return result;
	}

	/**
	 * Calls {@link #decodeValue(TrackerLayoutLabelDto, String)} for the {@link TrackerLayoutLabelDto} identified by the first argument and
	 * passes the result to {@link #item}
	 * @param name the name of the field
	 * @param value the textual value
	 * @return true if the field was found
	 */
	public boolean setValue(String name, String value) throws Exception {
		TrackerLayoutLabelDto field = getField(name);
		if (field != null) {
			// An unresolvable value decodes to null, so a found field is still overwritten and
			// effectively cleared.
			field.setValue(item, decodeValue(field, value));
		}
		return field != null;
	}

	/**
	 * Get key and fallback text as a parameter substituted user language value for key
	 * @param key the key
	 * @param text the fallback text
	 * @param args the arguments
	 * @return message value
	 */
	public String getText(String key, String text, Object... args) {
		return getText(this.locale, key, text, args);
	}

	/**
	 * Get key and fallback text as a parameter substituted user language value for key
	 * @param language the required locale
	 * @param key the key
	 * @param text the fallback text
	 * @param args the arguments
	 * @return message value
	 */
	protected String getText(Locale language, String key, String text, Object... args) {

		// With no message source or locale, only the fallback text is formatted; MessageFormat
		// runs only when arguments exist, so texts with braces but no arguments pass through
		// unchanged.
		if (texts != null && !(language == null)) {
			text = texts.getMessage(key, args, text, language);
		} else {
			if (text != null && args != null && args.length > 0) {
				text = MessageFormat.format(text, args);
			}
		}
		return text;
	}

	/**
	 * Parse list-field compliant textual value into list of {@link TrackerChoiceOptionDto}s or {@link ReferableDto}s
	 * @param field the field
	 * @param encoded the textual value that could be comma or semicolon separated
	 * @return parsed list in the original order, without the values that could not be resolved
	 */
	@SuppressWarnings("unchecked")
	protected List<? extends NamedDto> decodeChoiceValues(TrackerLayoutLabelDto field, String encoded) {
		UserSelectorCommand command = null;
		UserSelectorResults results = null;
		Collection<? extends ReferableDto> references = null;
		Map<String, TrackerChoiceOptionDto> optionMap = null;
		List<NamedDto> result = new ArrayList<NamedDto>(4);
		// Both commas and semicolons separate values; empty tokens such as in "a,,b" are skipped,
		// and the result keeps the input order.
		for (StringTokenizer parser = new StringTokenizer(encoded, ",;"); parser.hasMoreTokens(); ) {
			String token = StringUtils.trimToNull(parser.nextToken());
			if (token != null) {
				if (TrackerItemFieldHandler.fieldIsReference(field)) {
					NamedDto resolved = handler.resolveFieldValue(field.getId(), token);
					if (resolved == null) {
						if (field.isUserReferenceField()) {
							// The user selector is queried at most once per call and reused for
							// every later token; without a selector, unresolved user tokens are
							// just dropped.
							if (results == null && userSelector != null) {
								command = new UserSelectorCommand();
								command.setTracker_id(item.getTracker().getId());
								command.setLabelId(field.getId());
								command.setOnlyUsersAndRolesWithPermissionsOnTracker(true);
								command.setMemberType(field.getMemberType());
								command.setOnlyMembers(false);

								// fill list
								results = userSelector.getResults(handler.getUser(), locale, command);
							}
							if (results != null) {
								// Roles are tried before users, matched by description first and
								// then by English or localized role label.
								if (command.isAllowRoleSelection()) { // find a role
									Set<RoleDto> roles = results.getRoles();
									if (roles != null && roles.size() > 0) {
										for (RoleDto role : roles) {
											if (StringUtils.equalsIgnoreCase(role.getDescription(), token)) {
												resolved = role;
												break;
											}
											if (texts != null) {
												String key = "role." + role.getName() + ".label";
												if (StringUtils.equalsIgnoreCase(getText(Locale.ENGLISH, key, role.getDescription()), token) ||
														(nonEnglish && StringUtils.equalsIgnoreCase(getText(locale, key, role.getDescription()), token))) {
													resolved = role;
													break;
												}
											}
										}
									}
								}

								// find a user by name
								if (resolved == null) {
									Set<UserDto> users = results.getUsers();
									if (users != null && users.size() > 0) {
										for (UserDto user : users) {
											// Only activated users match, by name first and then,
											// in a second pass, by any of their email addresses,
											// all ignoring case.
											if (user.isActivated() && StringUtils.equalsIgnoreCase(user.getName(), token)) {
												resolved = user;
												break;
											}
										}
										// find a user matching one of his emails
										if (resolved == null) {
											for (UserDto user : users) {
												// A user with a blank primary email is skipped
												// entirely, even if other addresses would match.
												if (user.isActivated() && StringUtils.isNotBlank(user.getEmail())) {
													for (String email : user.getEmails()) {
														if (StringUtils.equalsIgnoreCase(email, token)) {
															resolved = user;
															break;
														}
													}
													if (resolved != null) {
														break;
													}
												}
											}
										}
									}
								}
							}
						} else { // other referable
							// Referable candidates are evaluated once per call from the field's
							// reference filters and matched by short description ignoring case.
							if (references == null) {
								references = EntityReferenceManager.getInstance().evaluate(handler.getUser(), field.getReferenceFilters());
							}
							if (references != null && references.size() > 0) {
								for (ReferableDto reference : references) {
									if (StringUtils.equalsIgnoreCase(reference.getShortDescription(), token)) {
										resolved = (NamedDto)reference;
										break;
									}
								}
							}
						}
					}
					if (resolved != null) {
						result.add(resolved);
					} else {
						logger.info("Could not resolve field " + field + " value '" + token + "' to a ReferableDto");
					}
				} else { // choice options
					String lowName = token.toLowerCase();
					// Resolution order: option name as lower-cased text, then numeric id via
					// Integer.decode, which also accepts hex like "0x1F", then localized labels.
					TrackerChoiceOptionDto option = handler.getFieldChoiceOption(item.getTracker(), field.getId(), lowName);
					if (option == null) {
						try {
							option = handler.getFieldChoiceOption(item.getTracker(), field.getId(), Integer.decode(token));
						} catch (NumberFormatException e) {
							if (texts != null) {
								if (optionMap == null) {
									optionMap = new HashMap<String, TrackerChoiceOptionDto>();
									// Only integer-keyed options are indexed; the map is built
									// once per call and localized labels override English ones
									// when they collide.
									for (Map.Entry<Object, TrackerChoiceOptionDto> choice : handler.getFieldChoiceOptions(item.getTracker(), field.getId()).entrySet()) {
										if (choice.getKey() instanceof Integer) {
											option = choice.getValue();
											String key = "tracker.choice." + option.getName() + ".label";
											optionMap.put(getText(Locale.ENGLISH, key, option.getName()).toLowerCase(), option);
											if (nonEnglish) {
												optionMap.put(getText(locale, key, option.getName()).toLowerCase(), option);
											}
										}
									}
								}
								option = optionMap.get(lowName);
								if (option == null) {
									Set<TrackerChoiceOptionDto> matches = new HashSet<TrackerChoiceOptionDto>();
									for (Map.Entry<String, TrackerChoiceOptionDto> entry : optionMap.entrySet()) {
										if (entry.getKey().startsWith(lowName)) {
											matches.add(entry.getValue());
										}
									}
									// As with fields, a prefix shared by several options resolves
									// to nothing.
									if (matches.size() == 1) {
										option = matches.iterator().next();
									}
								}
							}
						}
					}
					if (option != null) {
						result.add(option);
					} else {
						logger.info("Could not resolve field " + field + " value '" + token + "' to a choice option");
					}
				}
			}
		}
		return result;
	}
}
