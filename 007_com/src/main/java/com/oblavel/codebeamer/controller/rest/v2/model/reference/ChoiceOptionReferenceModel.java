/*
 * Reference to one choice option, identified by tracker, field and option ids. JSON input supplies
 * only a uri and a name. The uri is split into its three ids, and the second constructor puts them
 * back into the same uri format before handing them to the parent. A uri and its ids therefore
 * stay consistent whichever constructor is used.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

@Schema(
    name = "ChoiceOptionReference",
    description = "Reference to a choice option"
)
public class ChoiceOptionReferenceModel extends AbstractReferenceModel {

    @JsonCreator
    public ChoiceOptionReferenceModel(@JsonProperty("uri") String uri,
                                      @JsonProperty("name") String name) {
        // Each helper splits the uri again; for example "/tracker/12/field/3/option/7" yields
        // tracker 12, field 3 and option 7.
        this(
            getTrackerIdFromUri(uri),
            getFieldIdFromUri(uri),
            getOptionIdFromUri(uri),
            name
        );
    }

    public ChoiceOptionReferenceModel(Integer trackerId, Integer fieldId, Integer id, String name) {
        super(ChoiceOptionReferenceModel.class, id, String.format("/tracker/%s/field/%s/option/%s", trackerId, fieldId, id), name);
    }

    private static Integer getTrackerIdFromUri(String uriValue) {
        // Index 1 is the segment after "tracker"; the words between the ids are not checked, only
        // the segment count.
        return Integer.valueOf(getUriPaths(uriValue)[1]);
    }

    private static Integer getFieldIdFromUri(String uriValue) {
        return Integer.valueOf(getUriPaths(uriValue)[3]);
    }

    private static Integer getOptionIdFromUri(String uriValue) {
        return Integer.valueOf(getUriPaths(uriValue)[5]);
    }

    // Splits a uri of the form /tracker/{id}/field/{id}/option/{id}
    private static String[] getUriPaths(String uriValue) {
        String[] paths = StringUtils.split(uriValue, "/");
        // StringUtils.split drops empty tokens, so repeated or trailing slashes are ignored. Any
        // other count than six segments throws IllegalArgumentException before an id is parsed,
        // and a non-numeric id segment fails afterwards in Integer.valueOf.
        Assert.isTrue(paths.length == 6, "uri is not valid");
        return paths;
    }
}
