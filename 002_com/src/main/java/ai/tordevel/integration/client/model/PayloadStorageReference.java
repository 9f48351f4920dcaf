/*
 * Pairs a system id with a payload storage reference string, written to JSON as
 * payload_storage_reference and system_id; the class only stores both values and exposes getters
 * and setters for them.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PayloadStorageReference {

    @JsonProperty("payload_storage_reference")
    private String payloadStorageReference;

    @JsonProperty("system_id")
    private String systemId;

    public PayloadStorageReference(final String payloadStorageReference, final String systemId) {
        this.payloadStorageReference = payloadStorageReference;
        this.systemId = systemId;
    }

    public String getPayloadStorageReference() {
        return payloadStorageReference;
    }

    public void setPayloadStorageReference(String payloadStorageReference) {
        this.payloadStorageReference = payloadStorageReference;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
}
