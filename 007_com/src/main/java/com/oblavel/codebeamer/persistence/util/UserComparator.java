/*
 * Sorts users by one property, chosen by name when the comparator is built, then breaks ties with
 * a second key and can reverse the order. The constructor turns the property name into a numeric
 * code once. compare switches on that code and compares the chosen field: text fields
 * case-insensitively, dates by value. If that comparison ties, it falls back to a second key.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public class UserComparator implements Comparator<UserDto> {

	/**
	 * Code of the property to compare. It stays 0, which compares by name, when the default
	 * constructor is used or when the property is blank or matches no known name.
	 */
	private int compareBy = 0;

	private boolean descending;

	public UserComparator() {
	}

	/**
	 * Property names match case-insensitively, so "LASTNAME" selects code 3. An unknown name keeps
	 * code 0.
	 */
	public UserComparator(final String property, final boolean descending) {
		if (StringUtils.isNotBlank(property)) {
			if (property.equalsIgnoreCase("name")) {
				compareBy = 0;
			} else if (property.equalsIgnoreCase("title")) {
				compareBy = 1;
			} else if (property.equalsIgnoreCase("firstName")) {
				compareBy = 2;
			} else if (property.equalsIgnoreCase("lastName")) {
				compareBy = 3;
			} else if (property.equalsIgnoreCase("address")) {
				compareBy = 4;
			} else if (property.equalsIgnoreCase("zip")) {
				compareBy = 5;
			} else if (property.equalsIgnoreCase("city")) {
				compareBy = 6;
			} else if (property.equalsIgnoreCase("state")) {
				compareBy = 7;
			} else if (property.equalsIgnoreCase("country")) {
				compareBy = 8;
			} else if (property.equalsIgnoreCase("company")) {
				compareBy = 9;
			} else if (property.equalsIgnoreCase("email")) {
				compareBy = 10;
			} else if (property.equalsIgnoreCase("phone")) {
				compareBy = 11;
			} else if (property.equalsIgnoreCase("mobile")) {
				compareBy = 12;
			} else if (property.equalsIgnoreCase("status")) {
				compareBy = 15;
			} else if (property.equalsIgnoreCase("registryDate")) {
				compareBy = 16;
			} else if (property.equalsIgnoreCase("lastLogin")) {
				compareBy = 17;
			}
		}

		this.descending = descending;
	}

	public int compare(final UserDto user1, final UserDto user2) {
		if (user1 == user2) {
			return 0;
		}

		int result = 0;

		switch (compareBy) {
			case 1: {
				result = NamedDto.compareStringIgnoreCase(user1.getTitle(), user2.getTitle());
				break;
			}

			case 2: {
				result = NamedDto.compareStringIgnoreCase(user1.getFirstName(), user2.getFirstName());
				break;
			}

			case 3: {
				result = NamedDto.compareStringIgnoreCase(user1.getLastName(), user2.getLastName());
				break;
			}

			case 4: {
				result = NamedDto.compareStringIgnoreCase(user1.getAddress(), user2.getAddress());
				break;
			}

			case 5: {
				result = NamedDto.compareStringIgnoreCase(user1.getZip(), user2.getZip());
				break;
			}

			case 6: {
				result = NamedDto.compareStringIgnoreCase(user1.getCity(), user2.getCity());
				break;
			}

			case 7: {
				result = NamedDto.compareStringIgnoreCase(user1.getState(), user2.getState());
				break;
			}

			case 8: {
				result = NamedDto.compareStringIgnoreCase(user1.getCountry(), user2.getCountry());
				break;
			}

			case 9: {
				result = NamedDto.compareStringIgnoreCase(user1.getCompany(), user2.getCompany());
				break;
			}

			case 10: {
				// e-mail addresses are ordered by domain first
				final String domain1 = StringUtils.substringAfter(user1.getEmail(), "@");
				final String domain2 = StringUtils.substringAfter(user2.getEmail(), "@");

				if ((result = NamedDto.compareStringIgnoreCase(domain1, domain2)) == 0) {
					result = NamedDto.compareStringIgnoreCase(user1.getEmail(), user2.getEmail());
				}

				break;
			}

			case 11: {
				result = NamedDto.compareStringIgnoreCase(user1.getPhone(), user2.getPhone());
				break;
			}

			case 12: {
				result = NamedDto.compareStringIgnoreCase(user1.getMobile(), user2.getMobile());
				break;
			}

			case 15: {
				result = NamedDto.compareStringIgnoreCase(user1.getStatus(), user2.getStatus());
				break;
			}

			case 16: {
				// In ascending order a missing registry date sorts after a present one. If only
				// user2's date is null the result is -1; if both are null it is 0.
				result = user1.getRegistryDate() != null ? (user2.getRegistryDate() != null ? user1.getRegistryDate()
						.compareTo(user2.getRegistryDate()) : -1) : (user2.getRegistryDate() != null ? 1 : 0);

				break;
			}

			case 17: {
				// Uses the same rule as the registry date: a missing last login sorts after a
				// present one.
				result = user1.getLastLogin() != null ? (user2.getLastLogin() != null ? user1.getLastLogin().compareTo(user2.getLastLogin()) : -1) : (user2.getLastLogin() != null ? 1 : 0);
				break;
			}

			default: {
				result = NamedDto.compareNames(user1, user2);
			}
		}

		// A tie on any property other than name falls back to a second key. A last name tie uses
		// first name, a first name tie uses last name, and every other tie uses compareNames.
		if (result == 0 && compareBy != 0) {
			if (compareBy == 3) {
				result = NamedDto.compareStringIgnoreCase(user1.getFirstName(), user2.getFirstName());
			} else if (compareBy == 2) {
				result = NamedDto.compareStringIgnoreCase(user1.getLastName(), user2.getLastName());
			} else {
				result = NamedDto.compareNames(user1, user2);
			}
		}

		// Negation reverses the whole result, including any tie-break applied above.
		return descending ? -result : result;
	}
}
