package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What kind of resource an indexed resource is: its tracker (id, name, type) and project, written as
 * JSON under the snake-case keys below.
 */
public class ResourceShape {

    /**
     * Serialized under the keys named here, not under the Java field names.
     */
    @JsonProperty("id")
    private final String id;

    @JsonProperty("name")
    private final String name;

    @JsonProperty("type_id")
    private final String typeId;

    @JsonProperty("project_id")
    private final String projectId;

    /**
     * Values are stored as given, with no check; a null stays null.
     */
    public ResourceShape(final String id, final String name, final String typeId, final String projectId) {
        this.id = id;
        this.name = name;
        this.typeId = typeId;
        this.projectId = projectId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getProjectId() {
        return projectId;
    }

}
