/*
 * Describes a resource linked to an indexed resource, carrying the shared BaseResource fields plus
 * the direction of the link; lists of these fill ActionedResource.context. Unlike the inherited
 * fields, the relationship can be changed through its setter after construction.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

public class AiContextItem extends BaseResource {

    @JsonProperty("relationship")
    private Relationship relationship;

    public AiContextItem(
            final String id,
            final String text,
            final String title,
            final ResourceShape resourceShape,
            final Relationship relationship,
            final Date modifiedOn,
            final Map<String, Object> fieldValues
    ) {
        super (
                id,
                text,
                title,
                resourceShape,
                modifiedOn,
                fieldValues
        );

        this.relationship = relationship;
    }

    public Relationship getRelationship() {
        return relationship;
    }

    public void setRelationship(Relationship relationship) {
        this.relationship = relationship;
    }

    /**
     * Each constant is written to JSON under its own name, as given in its annotation.
     */
    public enum Relationship {
        @JsonProperty("DOWNSTREAM")
        DOWNSTREAM,

        @JsonProperty("UPSTREAM")
        UPSTREAM,

        @JsonProperty("PEER")
        PEER
    }
}
