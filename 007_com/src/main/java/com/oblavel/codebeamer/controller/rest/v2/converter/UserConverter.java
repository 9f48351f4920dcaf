/*
 * Maps user DTOs to REST user models and references, and cuts pages out of lists in memory. The
 * list overloads slice first with getPage and then convert only that page's entries.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.oblavel.codebeamer.controller.rest.v2.model.UserModel;
import com.oblavel.codebeamer.controller.rest.v2.model.UserStatus;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserReferenceModel;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class UserConverter {

	/**
	 * A null DTO yields null. Otherwise the profile fields are copied one to one, the date format
	 * and time zone come from their pattern getters, and the status is translated through
	 * UserStatus.resolveBy.
	 */
	public UserModel convert(UserDto userDto) {
		if (userDto == null) {
			return null;
		}
		UserModel userModel = new UserModel(userDto.getId(), userDto.getName());
		userModel.setFirstName(userDto.getFirstName());
        userModel.setLastName(userDto.getLastName());
        userModel.setEmail(userDto.getEmail());
        userModel.setTitle(userDto.getTitle());
        userModel.setCompany(userDto.getCompany());
        userModel.setAddress(userDto.getAddress());
        userModel.setZip(userDto.getZip());
        userModel.setCity(userDto.getCity());
        userModel.setState(userDto.getState());
        userModel.setCountry(userDto.getCountry());
        userModel.setDateFormat(userDto.getDateFormatPattern());
        userModel.setTimeZone(userDto.getTimeZonePattern());
        userModel.setLanguage(userDto.getLanguage());
        userModel.setPhone(userDto.getPhone());
        userModel.setSkills(userDto.getSkills());
		userModel.setRegistryDate(userDto.getRegistryDate());
		userModel.setStatus(UserStatus.resolveBy(userDto.getStatus()));
		return userModel;
	}

	/**
	 * Null DTOs inside the page convert to null and are dropped, so a page can hold fewer entries
	 * than pageSize.
	 */
	public List<UserModel> convert(List<UserDto> userDtoList, int pageNumber, int pageSize) {
		if (CollectionUtils.isEmpty(userDtoList)) {
			return Collections.emptyList();
		}
		return getPage(userDtoList, pageNumber, pageSize)
				.stream()
				.map(this::convert)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	public List<UserModel> convert(List<UserDto> userDtoList) {
		// Page 1 of size Integer.MAX_VALUE starts at index 0 and ends at the list size, so the
		// whole list is converted.
		return convert(userDtoList, 1, Integer.MAX_VALUE);
	}

	public UserReferenceModel convertToReference(UserDto userDto) {
		if (userDto == null) {
			return null;
		}
		return new UserReferenceModel(userDto.getId(), userDto.getName());
	}

	/**
	 * Retrieve a {@link List} of entries from the input list.
	 *
	 * @param <T>        element type
	 * @param sourceList source list
	 * @param page       requested page (1-indexed)
	 * @param pageSize   requested page size
	 * @return a list contains the result rows
	 */
	public static <T> List<T> getPage(List<T> sourceList, int page, int pageSize) {
		// Page and page size must both be at least 1, otherwise IllegalArgumentException is
		// thrown.
		if (pageSize <= 0 || page <= 0) {
			throw new IllegalArgumentException("invalid page size: " + pageSize);
		}
		// For page 3 and size 10, fromIndex is 20. A 25-entry list returns entries 20 to 24, and a
		// 20-entry list returns an empty sublist, because the check below only rejects lists
		// shorter than fromIndex.
		int fromIndex = (page - 1) * pageSize;
		if (sourceList == null || sourceList.size() < fromIndex) {
			return Collections.emptyList();
		}
		// subList returns a view backed by sourceList, so later changes to the source show through
		// the returned page.
		return sourceList.subList(fromIndex, Math.min(fromIndex + pageSize, sourceList.size()));
	}

}
