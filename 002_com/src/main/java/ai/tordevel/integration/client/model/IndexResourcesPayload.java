/*
 * Request body that pairs a system id with the list of actioned resources to be indexed,
 * serialized under the keys system_id and resources; both fields can be replaced through setters
 * after construction.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class IndexResourcesPayload {

    @JsonProperty("system_id")
    private String systemId;

    @JsonProperty("resources")
    private List<ActionedResource> resources;

    public IndexResourcesPayload(final String systemId, final List<ActionedResource> resources) {
        this.systemId = systemId;
        this.resources = resources;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public List<ActionedResource> getResources() {
        return resources;
    }

    public void setResources(List<ActionedResource> resources) {
        this.resources = resources;
    }
}
