package com.oblavel.codebeamer.controller.support.shared;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.owasp.encoder.Encode;

/**
 * This class contains some functions to manipulate beans
 *
 *
 */
public class BeanUtils {

    /**
     * This method checks if the passed object has propertyName attribute
     *
     * @param obj
     *            - the object to check
     * @param propertyName
     *            - the property to check
     * @return true if the object has the propertyName attribute otherwise false
     **/
    public static Boolean isPropertyPresent(Object obj, String propertyName) {
        // Stays false when either argument is null.
        Boolean result = Boolean.FALSE;

        if (obj != null && propertyName != null) {
            try {
                // Any failure while introspecting, for example a nested or indexed path that
                // cannot be resolved, counts as absent rather than propagating.
                result = PropertyUtils.getPropertyDescriptor(obj, propertyName) != null;
            } catch (Exception e) {
                return Boolean.FALSE;
            }
        }
        return result;
    }

    /**
     * This method checks if the BaseDto is TrackerItemDto
     *
     * @param dto
     *            - the BaseDto to Check
     * @return true if the dto is TrackerItemDto otherwise false
     **/
    public static Boolean isTrackerItem(BaseDto dto) {
        return dto instanceof TrackerItemDto;
    }

    /**
     * This method checks if the BaseDto is ReferableDto
     *
     * @param dto
     *            - the BaseDto to Check
     * @return true if the dto is ReferableDto otherwise false
     **/
    public static Boolean isReferable(BaseDto dto) {
        return dto instanceof ReferableDto;
    }

    /**
     * This method checks if the BaseDto is ReferenceDto
     *
     * @param dto
     *            - the BaseDto to Check
     * @return true if the dto is ReferenceDto otherwise false
     **/
    public static Boolean isReference(BaseDto dto) {
        return dto instanceof ReferenceDto;
    }

    /**
     * This method checks if the BaseDto is ArtifactDto
     *
     * @param dto
     *            - the BaseDto to Check
     * @return true if the dto is ArtifactDto otherwise false
     **/
    public static Boolean isArtifact(BaseDto dto) {
        return dto instanceof ArtifactDto;
    }

    /**
     * This method checks if the BaseDto is TrackerItemReferenceWrapperDto
     *
     * @param dto
     *            - the BaseDto to Check
     * @return true if the dto is TrackerItemReferenceWrapperDto otherwise false
     **/
    public static Boolean isTrackerItemReferenceWrapper(BaseDto dto) {
        return dto instanceof TrackerItemReferenceWrapperDto;
    }

    /**
     * This method checks if the BaseDto is UserDto
     *
     * @param dto
     *            - the BaseDto to Check
     * @return true if the dto is UserDto otherwise false
     **/
    public static Boolean isUser(BaseDto dto) {
        return dto instanceof UserDto;
    }

    /**
     * This method checks if the Version is a Baseline or not
     *
     * @param version
     *            - the version to check
     * @return true if the version is baseline, otherwise false
     **/
    public static Boolean isBaseline(Integer version) {
        // Looks up the DAO through its static accessor since this is a static helper without
        // injection.
        ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
        return artifactDao.isBaseline(version);
    }

    /**
     * This method checks if the tracker of the TrackerItemDto supports document view, i.e. its type is an outline type.
     *
     * @param trackerItemDto
     *            - the {@link TrackerItemDto} to check
     * @return true if the {@link TrackerItemDto} supports document view, otherwise false
     **/
    public static Boolean isItemsTrackerSupportsDocumentView(TrackerItemDto trackerItemDto) {
        // Throws if the item has no tracker or the tracker has no type.
        return trackerItemDto.getTracker().getType().isOutline();
    }
    /**
     * Replace newline character from input string with replacedBy string
     * @param input input string
     * @param replacedBy replacement string
     * @return A new string where "\r" and "\n" are replaced with replacedBy param.
     */
    public static String replaceNewLine(String input, String replacedBy) {
    	String result = input;
    	// Blank input, or a null replacement, returns the input unchanged; "a\r\nb" with " " gives
    	// "a  b", two spaces, because each character is replaced separately.
    	if (StringUtils.isNoneBlank(input) && replacedBy != null) {
    		result = input.replace("\r", replacedBy).replace("\n", replacedBy);
    	}
    	return result;
    }
    /**
     * Encode the given string for safe use as HTML content; blank input is returned unchanged.
     * @param input input html string
     * @return encoded html string containing html entities.
     */
    public static String encodeForHtml(final String input) {
    	String result = input;
    	// Blank strings, including whitespace-only ones, skip encoding and come back as given.
    	if (StringUtils.isNoneBlank(input)) {
    		result = Encode.forHtml(input);
    	}
    	return result;
    }
}
