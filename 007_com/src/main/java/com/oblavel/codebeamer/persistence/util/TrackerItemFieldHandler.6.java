package com.oblavel.codebeamer.persistence.util;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.TrackerItemReferenceDto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import org.apache.commons.lang.StringUtils;

/**
 * Resolves encoded field values, references and choice options of tracker items into DTOs, and
 * applies field update operations (set, clear, append, increase, add, remove, retain) to item
 * field values.
 */
public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();
	private static final EntityReferenceResolver entityReferenceResolver = EntityReferenceResolver.getInstance();

	/** cache for entity lookups */
	protected EntityCache entityCache;

	public NamedDto resolveFieldValue(final Integer fieldId, final String interwikiId) {
		final ReferenceDto<?> decoded = decodeFieldReference(fieldId, interwikiId);
		NamedDto resolved = null;

		if (decoded != null) {
			if (decoded instanceof TrackerItemReferenceDto) {
				final TrackerItemReferenceDto referenceDto = (TrackerItemReferenceDto)decoded;
				final TrackerItemDto trackerItem = trackerItemManager.findById(getUser(), referenceDto.getId());
				final TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto(trackerItem);

				if (referenceDto.getAssociationId() != null) {
					wrapper.getReferenceDataDto().setAssocId(referenceDto.getAssociationId());
				}

				// The association artifact is replaced by a clone before any further setter runs,
				// so the changes below land on a private copy.
				wrapper.getReferenceDataDto().setAssociactionArtifact(wrapper.getReferenceDataDto().getAssociationArtifact().clone());

				if (wrapper.getReferenceDataDto().getAssocId() != null) {
					ArtifactDto artifact = ArtifactManager.getInstance().findById(getUser(), wrapper.getReferenceDataDto().getAssocId());

					// Read-only artifacts are cloned before they are attached, so the wrapper can
					// hold and change its own copy.
					if (artifact instanceof ReadOnlyArtifactDto) {
						artifact = artifact.clone();
					}

					wrapper.getReferenceDataDto().setAssociactionArtifact(artifact);
				}

				wrapper.getReferenceDataDto().setPropagatingSuspects(referenceDto.isPropagateSuspects());
				wrapper.getReferenceDataDto().setReverse(referenceDto.isReverseSuspect());
				wrapper.getReferenceDataDto().setBiDirectReference(referenceDto.isBidirectionalSuspect());
				wrapper.getReferenceDataDto().setPropagatingDependencies(referenceDto.isPropagateDependencies());

				if (referenceDto.getVersion() != null) {
					wrapper.getReferenceDataDto().setRevision(referenceDto.getVersion());
				}

				resolved = wrapper;
			} else if (decoded instanceof AssociationVersionReferenceDto) {
				final AssociationVersionReferenceDto associationRef = (AssociationVersionReferenceDto)decoded;
				// Looks up the association as it was at the given version, not its current state.
				final AssociationDto<?, ?> association = AssociationDaoImpl.getInstance().findRevision(null, associationRef.getAssociationId(), associationRef.getAssociationVersion());

				if (association != null && association.getTo() != null) {
					final Object associationTarget = association.getTo().getDto();
					// The association target is cast to a tracker item, so a target of any other
					// type throws ClassCastException here.
					final TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto((TrackerItemDto)associationTarget);
					wrapper.getReferenceDataDto().setAssocId(associationRef.getAssociationId());
					wrapper.getReferenceDataDto().setAssociactionArtifact(association.getAttributes());
					wrapper.getReferenceDataDto().setReferrerItemId(association.getFrom().getId());
					// The revision stored on the wrapper is the item version from the reference,
					// not the association version.
					wrapper.getReferenceDataDto().setRevision(((AssociationVersionReferenceDto)decoded).getItemVersion());

					resolved = wrapper;
				}
			} else if (EntityCache.USER_TYPE.equals(decoded.getTypeId()) && decoded.getId() != null && decoded.getId().intValue() == -1) {
				// user id -1 stands for the current user
				resolved = getCurrentUser(null);
			} else {
				// Any other decoded reference is looked up through the entity cache by its type
				// and id; a miss yields null.
				resolved = entityCache.get(decoded.getTypeId(), decoded.getId());
			}
		}

		return resolved;
	}

	/**
	 * Decodes a comma or semicolon separated list of references and resolves them all in one batch
	 * through the entity cache. References whose DTO is not a NamedDto after resolution are
	 * dropped, and empty input yields an immutable empty list.
	 */
	public List<NamedDto> resolveFieldValues(final Integer fieldId, final String interwikiIds) {
		List<NamedDto> resolved = Collections.emptyList();
		final List<ReferenceDto<?>> references = decodeFieldReferences(fieldId, interwikiIds);

		if (!references.isEmpty()) {
			entityCache.resolve(references, false);

			// Checked again because the resolve call may leave the list empty.
			if (!references.isEmpty()) {
				resolved = new ArrayList<NamedDto>(references.size());

				for (final ReferenceDto<?> reference : references) {
					if (reference.getDto() instanceof NamedDto) {
						resolved.add((NamedDto)reference.getDto());
					}
				}
			}
		}

		return resolved;
	}

	/**
	 * Without an explicit type id and with a field id that maps to no entity type, the value id is
	 * taken as a choice option id of the item's tracker.
	 */
	public NamedDto resolveItemFieldValue(final TrackerItemDto item, final Integer fieldId, Integer typeId, final Integer valueId) {
		NamedDto result = null;
		typeId = checkTypeId(typeId, fieldId);

		if (typeId == null) {
			result = getFieldChoiceOption(item.getTracker(), fieldId, valueId);
		} else {
			result = entityCache.get(typeId, valueId);
		}

		return result;
	}

	/**
	 * Returns the value the field should have after applying op. When the item, field or op is
	 * null, when op does not apply to the field, or when the op changes nothing, currentValue is
	 * returned unchanged. String values are first decoded by field type, so operands can arrive
	 * either as text or as typed objects.
	 */
	public Object applyItemFieldValueOp(final TrackerItemDto item, final TrackerLayoutLabelDto field, final FieldUpdateOp op, Object currentValue, Object value, final String separator) throws ParseException {
		Object result = currentValue;

		if (item != null && field != null && op != null && op.apply(field)) {
			if (currentValue instanceof String) {
				currentValue = decodeString(field, (String)currentValue);
			}

			switch (op) {
			// set new value as is
			case Set:
				result = value;
				break;

			// clear value
			case Clear:
				result = null;
				break;

			// append/prepend new value to current one, joined by separator
			case Append:
			case Prepend:
				final String stringValue = value != null ? value.toString() : null;

				// A blank operand leaves the current value untouched.
				if (!StringUtils.isBlank(stringValue)) {
					final String currentString = currentValue != null ? currentValue.toString() : null;

					// With a blank current value the operand replaces it and no separator is
					// added. For example, Append of "b" to "a" with "," gives "a,b", Prepend gives
					// "b,a", and Append of "b" to "" gives "b".
					if (StringUtils.isNotBlank(currentString)) {
						final StringBuilder buf = new StringBuilder(currentString.length() + StringUtils.length(separator) + stringValue.length());

						if (op == FieldUpdateOp.Prepend) {
							buf.append(stringValue);

							if (separator != null) {
								buf.append(separator);
							}
						}

						buf.append(currentString);

						if (op == FieldUpdateOp.Append) {
							if (separator != null) {
								buf.append(separator);
							}

							buf.append(stringValue);
						}

						result =  buf.toString();
					} else {
						result = stringValue;
					}
				}
				break;

			// increase/decrease value by new one
			case Increase:
			case Decrease:
				if (value instanceof String) {
					value = decodeString(field, (String)value);
				}

				// A non-numeric operand, or a String that does not decode to a Number, leaves the
				// value unchanged.
				if (value != null && value instanceof Number) {
					if (currentValue instanceof Number) {
						final Number currentNumber = (Number)currentValue;
						final Number numberValue = (Number)value;

						// The arithmetic follows the type of the current value: a Long stays a
						// Long, an Integer stays an Integer. A Double operand is truncated when
						// applied to an integral value, so an Increase of 2 by 1.7 gives 3. Other
						// Number types are left unchanged.
						if (currentNumber instanceof Long) {
							long longVal = currentNumber.longValue();
							final long diffVal = numberValue.longValue();

							// A zero difference keeps the current value object as it is.
							if (diffVal != 0) {
								if (op == FieldUpdateOp.Increase) {
									longVal += diffVal;
								} else {
									longVal -= diffVal;
								}

								// Fields of input type 11 are clamped at zero. For example, 3
								// decreased by 5 gives 0 instead of -2. The int and long sums can
								// still overflow silently.
								if (field.getInputType() == 11) {
									longVal = Math.max(0, longVal);
								}

								result = longVal;
							}
						} else if (currentValue instanceof Integer) {
							int intVal = currentNumber.intValue();
							final int diffInt = numberValue.intValue();

							if (diffInt != 0) {
								if (op == FieldUpdateOp.Increase) {
									intVal += diffInt;
								} else {
									intVal -= diffInt;
								}

								if (field.getInputType() == 11) {
									intVal = Math.max(0, intVal);
								}

								result = intVal;
							}
						} else if (currentValue instanceof Double) {
							double dblVal = currentNumber.doubleValue();
							final double dblDiff = numberValue.doubleValue();

							if (dblDiff != 0.0) {
								if (op == FieldUpdateOp.Increase) {
									dblVal += dblDiff;
								} else {
									dblVal -= dblDiff;
								}

								result = new Double(dblVal);
							}
						}
					} else if (op == FieldUpdateOp.Increase) {
						result = value;
					}
				}
				break;

			// add new value to current one unless it contains the same value
			case Add:
				// pass on
			case Remove:
				// pass on
			// remove additional values from current one if it is not equals to new one
			case Retain:
				if (value instanceof String) {
					value = decodeString(field, (String)value);
				}

				if (value != null) {
					if (currentValue == null) {
						// A null current value is treated as empty, so Add can start a new
						// collection.
						currentValue = Collections.emptyList();
					}

					if (currentValue instanceof Collection<?>) {
						Collection<Object> collection = (Collection<Object>)currentValue;

						// On an empty collection only Add can change anything, so Remove and
						// Retain skip the work. The copy keeps the caller's collection unmodified.
						if (!(collection.isEmpty() && op != FieldUpdateOp.Add)) {
							collection = new LinkedList<Object>(collection);
							boolean modified = false;

							if (value instanceof Collection<?>) {
								final Collection values = (Collection)value;

								if (op == FieldUpdateOp.Retain) {
									// For member choice fields, matching goes through
									// isPrincipalInList with the item as context, not through
									// plain equals. The elements that are kept or removed are
									// decided per member.
									if (field.isMemberChoice()) {
										Iterator<Object> it = collection.iterator();
										Object elem;

										while (it.hasNext()) {
											elem = it.next();

											if (!(elem instanceof NamedDto && isPrincipalInList((NamedDto)elem, item, values, null))) {
												it.remove();
												modified = true;
											}
										}
									} else {
										// Wrapped tracker item references are unwrapped first, so
										// they compare equal to the plain items in the collection.
										modified = collection.retainAll(TrackerItemReferenceWrapperDto.unwrapCollection(values));
									}
								} else if (op == FieldUpdateOp.Remove) {
									if (field.isMemberChoice()) {
										Iterator<Object> it = collection.iterator();
										Object elem;

										while (it.hasNext()) {
											elem = it.next();

											if (elem instanceof NamedDto && isPrincipalInList((NamedDto)elem, item, values, null)) {
												it.remove();
												modified = true;
											}
										}
									} else {
										modified = collection.removeAll(TrackerItemReferenceWrapperDto.unwrapCollection(values));
									}
								} else if (values.size() > 0) {
									for (final Object object : values) {
										if (object != null) {
											switch (op) {
												case Add:
													// The duplicate check runs on the unwrapped object,
													// but the object is added as given, so a wrapper may
													// be stored.
													if (!collection.contains(TrackerItemReferenceWrapperDto.unwrap(object))) {
														if (collection.add(object)) {
															modified = true;
														}
													}
													break;

												case Remove:
													if (collection.remove(TrackerItemReferenceWrapperDto.unwrap(object))) {
														modified = true;
													}
													break;

												default:
													break;
											}
										}
									}
								}
							} else if (value != null) {
								switch (op) {
									case Add:
										if (!collection.contains(TrackerItemReferenceWrapperDto.unwrap(value))) {
											modified = collection.add(value);
										}
										break;

									case Remove:
										if (field.isMemberChoice() && value instanceof NamedDto) {
											final List<NamedDto> principals = Collections.singletonList((NamedDto)value);
											Iterator<Object> it = collection.iterator();
											Object elem;

											while (it.hasNext()) {
												elem = it.next();

												if (elem instanceof NamedDto && isPrincipalInList((NamedDto)elem, item, principals, null)) {
													it.remove();
													modified = true;
												}
											}
										} else {
											modified = collection.remove(TrackerItemReferenceWrapperDto.unwrap(value));
										}
										break;

									case Retain:
										if (field.isMemberChoice() && value instanceof NamedDto) {
											final List<NamedDto> principals = Collections.singletonList((NamedDto) value);
											Iterator<Object> it = collection.iterator();
											Object elem;

											while (it.hasNext()) {
												elem = it.next();

												if (!(elem instanceof NamedDto && isPrincipalInList((NamedDto)elem, item, principals, null))) {
													it.remove();
													modified = true;
												}
											}
										} else if (collection.contains(TrackerItemReferenceWrapperDto.unwrap(value))) {
											if (collection.size() > 1) {
												collection.clear();
												collection.add(value);
												modified = true;
											}
										} else if (collection.size() > 0) {
											collection.clear();
											modified = true;
										}
										break;

									default:
										break;
								}
							}

							if (modified) {
								// An emptied collection becomes null. Collections with several
								// elements are sorted, so their elements must be mutually
								// Comparable or sorting throws ClassCastException.
								if (collection.isEmpty()) {
									result = null;
								} else {
									if (collection.size() > 1) {
										Collections.sort((List) collection);
									}

									result = collection;
								}
							}
						}
					}
				}
				break;

			default:
				break;
			}
		}

		return result;
	}

	/**
	 * Reads the field's current value from the item, applies the op, and writes the result back
	 * through setItemFieldValue, including a null result.
	 */
	public void applyItemFieldValueOp(final TrackerItemDto item, final TrackerLayoutDto layout, final TrackerLayoutLabelDto field, final FieldUpdateOp op, final Object value, final String separator) throws Exception {
		if (item != null && field != null && op != null && op.apply(field)) {
			final Object oldValue = field.getValue(item);
			final Object newValue = applyItemFieldValueOp(item, field, op, oldValue, value, separator);

			setItemFieldValue(null, item, layout, field, newValue);
		}
	}

	public List<IdentifiableFieldValueDto> collectItemChoiceValues(final TrackerItemDto item) {
		List<IdentifiableFieldValueDto> result = Collections.emptyList();

		if (item != null) {
			result = new TrackerItemFieldValueCollector(this).add(item).getFieldValues();
		}

		return result;
	}

	/**
	 * Only fills in a missing typeId: user reference fields map to users, 78 and 79 to tracker
	 * items, 88 to artifacts, and any other field stays null. A given typeId is returned
	 * unchanged.
	 */
	public static Integer checkTypeId(Integer typeId, final Integer fieldId) {
		if (typeId == null && fieldId != null) {
			if (TrackerLayoutLabelDto.isUserReferenceField(fieldId.intValue())) {
				typeId = EntityCache.USER_TYPE;
			} else {
				switch (fieldId) {
					case 78:
					case 79:
						typeId = EntityCache.TRACKER_ITEM_TYPE;
						break;

					case 88:
						typeId = EntityCache.ARTIFACT_TYPE;
						break;

					default:
						break;
				}
			}
		}

		return typeId;
	}

	public static boolean fieldIsReference(final TrackerLayoutLabelDto field) {
		return field != null && (field.isUserReferenceField() || field.getInputType() == 7);
	}

	/**
	 * An interwiki link is tried first. Otherwise a bare number is accepted for fields that have
	 * an entity type, and Integer.decode also accepts hex forms such as "0x1F". Text that is not a
	 * number yields null.
	 */
	public static ReferenceDto<?> decodeFieldReference(final Integer fieldId, String ref) {
		ReferenceDto decoded = entityReferenceResolver.decodeInterwikiLink(ref);

		if (decoded == null && (ref = StringUtils.trimToNull(ref)) != null) {
			final Integer typeId = checkTypeId(null, fieldId);

			if (typeId != null) {
				try {
					decoded = new ReferenceDto<>(typeId, Integer.decode(ref));
				} catch (NumberFormatException e) {
					/* ignore */
				}
			}
		}

		return decoded;
	}

	/**
	 * Tokens that cannot be decoded are skipped silently. The returned list is an immutable empty
	 * list until the first reference is found.
	 */
	public static List<ReferenceDto<?>> decodeFieldReferences(final Integer fieldId, String refs) {
		List<ReferenceDto<?>> decoded = Collections.emptyList();

		if ((refs = StringUtils.trimToNull(refs)) != null) {
			final StringTokenizer parser = new StringTokenizer(refs, ",;");

			while (parser.hasMoreTokens()) {
				final ReferenceDto<?> reference = decodeFieldReference(fieldId, parser.nextToken());

				if (reference != null) {
					if (decoded.isEmpty()) {
						decoded = new ArrayList<ReferenceDto<?>>();
					}

					decoded.add(reference);
				}
			}
		}

		return decoded;
	}

	public static void clearChoiceList(final List<? extends NamedDto> choiceList) {
		if (choiceList != null) {
			choiceList.clear();
		}
	}

	public static void clearPredefinedChoices(final TrackerItemDto item) {
		if (item != null) {
			item.setAssignedTo(null);
			item.setSupervisors(null);
			item.setCategories(null);
			item.setMilestones(null);
			item.setSubjects(null);
			item.setTeams(null);
			item.setPlatforms(null);
			item.setResolutions(null);
			item.setSeverities(null);
			item.setVersions(null);
			item.setReleaseMethod(null);
			item.setBranchOriginalItem(null);
			item.setBranchMasterItem(null);
			item.setBranchMergeChain(null);
			item.setMergeInformation(null);
		}
	}

	public static void clearCustomChoices(final TrackerItemDto item) {
		if (item != null) {
			final Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();

			if (choiceLists != null) {
				choiceLists.clear();
			}
		}
	}

	/**
	 * Unlike the two helpers it calls, this method dereferences item and throws on null.
	 */
	public static void clearReferences(final TrackerItemDto item) {
		clearPredefinedChoices(item);
		clearCustomChoices(item);
		item.setReferers(null);
		item.setChildren(null);
		item.setAttachments(null);
	}

	/**
	 * Appends value to list, but only if the value has an id. A null or empty list is replaced
	 * with a new ArrayList, and otherwise the given list is changed in place and returned. When
	 * the value is rejected, the input list is returned as given, even if null.
	 */
	public static <T extends IdentifiableDto> List<T> addListValue(final List<? extends T> list, final T value) {
		List<T> result = (List<T>) list;

		if (value != null && value.getId() != null) {
			if (result == null || result.isEmpty()) {
				result = new ArrayList<T>(4);
			}

			result.add(value);
		}

		return result;
	}

	public void addItemFieldValue(final TrackerItemDto item, final int fieldId, final NamedDto value) {
		final TrackerItemDto valueItem = value instanceof TrackerItemDto ? (TrackerItemDto)value : null;
		final TrackerItemDto unwrappedItem = valueItem != null && valueItem instanceof TrackerItemReferenceWrapperDto ? ((TrackerItemReferenceWrapperDto)valueItem).getOriginalTrackerItem() : valueItem;

		// Tracker item values are added only when they are not deleted and the user can read them.
		// The parent field 76 bypasses that check.
		if (item != null && value != null && (valueItem == null || fieldId == 76 || (!valueItem.isDeleted() && isReadable(getUser(), valueItem)))) {
			switch (fieldId) {
				case 1:
					if (value instanceof TrackerDto) {
						item.setTracker((TrackerDto)value);
					}
					break;

				case 5:
					item.setAssignedTo(addListValue(item.getAssignedTo(), value));
					break;

				case 13:
					item.setCategories(addListValue(item.getCategories(), value));
					break;

				case 14:
					item.setSeverities(addListValue(item.getSeverities(), value));
					break;

				case 15:
					item.setResolutions(addListValue(item.getResolutions(), value));
					break;

				case 16:
					item.setPlatforms(addListValue(item.getPlatforms(), value));
					break;

				case 17:
					item.setSubjects(addListValue(item.getSubjects(), value));
					break;

				case 21:
					item.setTeams(addListValue(item.getTeams(), value));
					break;

				case 30:
					item.setMilestones(addListValue(item.getMilestones(), value));
					break;

				case 31:
					item.setVersions(addListValue(item.getVersions(), value));
					break;

				case 32:
					item.setSupervisors(addListValue(item.getSupervisors(), value));
					break;

				case 33:
					item.setReleaseMethod(value);
					break;

				case 34:
					// Fields 34 and 35 expect a wrapper, and any other NamedDto throws
					// ClassCastException.
					item.setBranchOriginalItem((TrackerItemReferenceWrapperDto)value);
					break;

				case 35:
					item.setBranchMasterItem((TrackerItemReferenceWrapperDto)value);
					break;

				case 36:
					item.setBranchMergeChain(addListValue(item.getBranchMergeChain(), value));
					break;

				case 37:
					item.setMergeInformation(addListValue(item.getMergeInformation(), value));
					break;

				case 76:
					item.setParent(unwrappedItem != null ? unwrappedItem : value);
					break;

				case 78:
					item.setReferers(addListValue(item.getReferers(), value));
					break;

				case 79:
					if (unwrappedItem != null) {
						// Children are stored unwrapped, while referers at 78 keep the value as
						// given.
						item.setChildren(addListValue(item.getChildren(), unwrappedItem));
					}
					break;

				case 82:
					item.setTemplate(value);
					break;

				case 88:
					if (value instanceof ArtifactDto) {
						item.setAttachments(addListValue(item.getAttachments(), (ArtifactDto)value));
					}
					break;

				default:
					// Any other field id is treated as a custom choice list slot. Ids without a
					// slot are ignored.
					final int idx = TrackerLayoutLabelDto.getChoiceFieldIndex(fieldId);

					if (idx != -1) {
						item.setChoiceList(idx, addListValue(item.getChoiceList(idx), value));
					}
					break;
			}
		}
	}

	public void addItemFieldValue(final TrackerItemDto item, final IdentifiableFieldValueDto value) {
		// A null field id is mapped to 0 here only to look up a custom field index. The choice
		// path below unboxes the field id and throws on null.
		final int userDefinedFieldIdx = TrackerLayoutLabelDto.getCustomFieldIndex(value.getFieldId() != null ? value.getFieldId().intValue() : 0);

		if (userDefinedFieldIdx != -1) {
			item.setCustomField(userDefinedFieldIdx, value.getStringValue());
		} else {
			final NamedDto choice = resolveItemFieldValue(item, value.getFieldId(), value.getTypeId(), value.getIntValue());

			if (choice != null) {
				addItemFieldValue(item, value.getFieldId(), choice);
			}
		}
	}

}
