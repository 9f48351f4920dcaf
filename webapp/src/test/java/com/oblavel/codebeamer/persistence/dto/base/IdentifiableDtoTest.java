package com.oblavel.codebeamer.persistence.dto.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Identity and ordering of DTOs by id, and the user license types.
 */
public class IdentifiableDtoTest {

	/**
	 * A null element maps to -1, so it can be told apart from a DTO whose id is null.
	 */
	private static List<Integer> ids(List<? extends IdentifiableDto> dtos) {
		List<Integer> result = new ArrayList<>();
		for (IdentifiableDto dto : dtos) {
			result.add(dto != null ? dto.getId() : Integer.valueOf(-1));
		}
		return result;
	}

	@Test
	public void idOrderPutsNullsLastAndDescendingReversesIt() {
		List<IdentifiableDto> dtos = new ArrayList<>(Arrays.asList(new IdentifiableDto(3), null, new IdentifiableDto(), new IdentifiableDto(1)));

		Collections.sort(dtos, new IdentifiableDto.IdComparator());
		// Ascending order puts the DTO without an id after the ids and the null element last.
		assertEquals(Arrays.asList(1, 3, null, -1), ids(dtos));

		Collections.sort(dtos, new IdentifiableDto.IdComparator(true));
		// Descending order reverses the whole order, so the null element comes first.
		assertEquals(Arrays.asList(-1, null, 3, 1), ids(dtos));
	}

	@Test
	public void equalityIsByIdOnlyAndNullSafe() {
		// Only the ids are compared, across subclasses; the name plays no part.
		assertTrue(IdentifiableDto.equals(new IdentifiableDto(5), new NamedDto(5, "five")));
		assertTrue(IdentifiableDto.equals(null, null));
		assertFalse(IdentifiableDto.equals(new IdentifiableDto(5), null));
		// A DTO without an id never equals one with an id.
		assertFalse(IdentifiableDto.equals(new IdentifiableDto(5), new IdentifiableDto()));
		// The static hash of a subclass instance equals the instance hash of a plain DTO with the
		// same id.
		assertEquals(new IdentifiableDto(7).hashCode(), IdentifiableDto.hashCode(new NamedDto(7, "seven")));
	}

	@Test
	public void describeableOrderIgnoresCaseAndPutsMissingDescriptionsLast() {
		List<DescribeableDto> dtos = new ArrayList<>(Arrays.asList(new DescribeableDto(1, "a", null, null), new DescribeableDto(2, "b", "beta", null),
				new DescribeableDto(3, "c", "Alpha", null)));

		Collections.sort(dtos, new DescribeableDto.DescriptionComparator());
		// "Alpha" sorts before "beta" because case is ignored, and the null description sorts
		// last.
		assertEquals(Arrays.asList(3, 2, 1), ids(dtos));
	}

	@Test
	public void userLicenseTypeCombinesUserTypeAndLicenseKind() {
		UserLicenseType type = UserLicenseType.get(UserType.CUSTOMER, LicenseKind.FLOATING);
		assertSame(UserLicenseType.CUSTOMER_WITH_FLOATING_LICENSE, type);
		assertSame(type, UserLicenseType.findById(type.getId()));
		assertTrue(type.kindOf(UserType.CUSTOMER));
		assertTrue(type.kindOf(LicenseKind.FLOATING));
		assertFalse(type.kindOf(LicenseKind.NAMED));

		// the license of the other user type with the other license kind
		assertSame(UserLicenseType.USER_WITH_NAMED_LICENSE, UserLicenseType.get(type.getUser().other(), type.getLicense().other()));
		// A null or unknown id gives null rather than throwing.
		assertNull(UserLicenseType.findById(null));
		assertNull(UserLicenseType.findById(99));
		// A null user type gives null.
		assertNull(UserLicenseType.get(null, LicenseKind.NAMED));
	}
}
