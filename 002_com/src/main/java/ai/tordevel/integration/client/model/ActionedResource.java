/*
 * Models one indexed resource together with what happened to it and how the change was picked up,
 * adding an action, a source and a list of related context items to the shared BaseResource
 * fields. Jackson writes the three extra fields under the keys action, source and context, and
 * instances are gathered into IndexResourcesPayload.resources.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ActionedResource extends BaseResource {

    @JsonProperty("action")
    private final ActionType action;

    @JsonProperty("source")
    private final IndexingSource source;

    @JsonProperty("context")
    private final List<AiContextItem> context;

    public ActionedResource(
            final String id,
            final String text,
            final String title,
            final ResourceShape resourceShape,
            final Date modifiedOn,
            final Map<String, Object> fieldValues,
            final List<AiContextItem> context,
            final ActionType action,
            final IndexingSource source

    ) {
        super (
                id,
                text,
                title,
                resourceShape,
                modifiedOn,
                fieldValues
        );

        this.action = action;
        this.source = source;
        this.context = context;
    }

    public ActionType getAction() {
        return action;
    }

    public List<AiContextItem> getContext() {
        return context;
    }

    public enum ActionType {
        CREATED,
        UPDATED,
        DELETED
    }

    /**
     * The source has no getter, so it reaches the JSON only through its annotated field, which
     * Jackson reads directly.
     */
    public enum IndexingSource {
        LISTENER,
        BATCH
    }

}
