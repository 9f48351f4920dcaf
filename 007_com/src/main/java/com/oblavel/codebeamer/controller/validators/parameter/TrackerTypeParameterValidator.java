/*
 * Guards a multi-valued request parameter whose entries must each be an accepted TrackerTypeDto.
 * validate denies the request when the array is missing or empty, or when any entry resolves to
 * null or to a type outside ACCEPTED_TYPES. translate resolves the same entries but skips rejected
 * ones instead of denying.
 */
package com.oblavel.codebeamer.controller.validators.parameter;

import com.oblavel.codebeamer.controller.support.SpecialRequestResponder;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("trackerTypeParameterValidator")
public class TrackerTypeParameterValidator implements RequestParameterValidator<String[], List<TrackerTypeDto>> {
    /**
     * Both methods use this whitelist. It is unmodifiable, so an attempt to add to it at run time
     * throws UnsupportedOperationException.
     */
    public static final List<TrackerTypeDto> ACCEPTED_TYPES = Collections.unmodifiableList(Arrays.asList(TrackerTypeDto.ITEM, TrackerTypeDto.ISSUE, TrackerTypeDto.BUG,
            TrackerTypeDto.CHANGE, TrackerTypeDto.REQUIREMENT, TrackerTypeDto.EPIC, TrackerTypeDto.RISK, TrackerTypeDto.TASK, TrackerTypeDto.TESTRUN, TrackerTypeDto.USERSTORY,
            TrackerTypeDto.CONFIG_ITEM, TrackerTypeDto.TESTCASE, TrackerTypeDto.COMPONENT, TrackerTypeDto.PLATFORM, TrackerTypeDto.CONTACT, TrackerTypeDto.TESTSET,
            TrackerTypeDto.TESTCONF, TrackerTypeDto.TEAM));

    private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";
    private final SpecialRequestResponder requestResponder;

    @Autowired
    public TrackerTypeParameterValidator(@Qualifier("static") final SpecialRequestResponder requestResponder) {
        this.requestResponder = requestResponder;
    }

    @Override
    public void validate(HttpServletRequest request, HttpServletResponse response, String[] values) {
        Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
        Validate.notNull(response, NULL_MESSAGE_FORMAT, "response");

        // A missing parameter and an empty array are both denied before any entry is examined.
        if (values == null || values.length == 0) {
            requestResponder.denyRequest(request, response);
        } else {
            // The loop checks every entry and does not stop after a denial.
            for (String value : values) {
                TrackerTypeDto trackerTypeDto = TrackerTypeDto.valueOf(value);
                if (trackerTypeDto == null || !ACCEPTED_TYPES.contains(trackerTypeDto)) {
                    requestResponder.denyRequest(request, response);
                }
            }
        }
    }

    @Override
    public List<TrackerTypeDto> translate(String[] values) {
        // Unlike validate, a null array here throws NullPointerException instead of denying the
        // request.
        Validate.notNull(values, NULL_MESSAGE_FORMAT, "values");

        List<TrackerTypeDto> results = new ArrayList<>();

        for (String value : values) {
            TrackerTypeDto trackerTypeDto = TrackerTypeDto.valueOf(value);
            // Entries that resolve to null or to a type outside ACCEPTED_TYPES are skipped. The
            // result can therefore be shorter than the input, or empty.
            if (trackerTypeDto != null && ACCEPTED_TYPES.contains(trackerTypeDto)) {
                results.add(trackerTypeDto);
            }
        }

        return results;
    }
}
