/*
 * Holds, in final fields, which user completed an item, when, and with what signature. The
 * annotated constructor lets Jackson build it from JSON properties of the same names.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Objects;

/** Describes which user completed an item, when, and with which signature.
 */
public class UserCompletionInfo {
    private final Integer userId;
    private final Date signedAt;
    private final String signature;

    public UserCompletionInfo(
        @JsonProperty("userId") Integer userId, @JsonProperty("signedAt") Date signedAt,
        @JsonProperty("signature") String signature) {
        this.userId = userId;
        this.signedAt = signedAt;
        this.signature = signature;
    }

    public Integer getUserId() {
        return userId;
    }

    public Date getSignedAt() {
        return signedAt;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact classes must match, so an instance of a subclass never equals a plain
        // instance. All three fields must then be equal, nulls included, and these are the same
        // fields hashed in hashCode.
        if (o == null || getClass() != o.getClass()) return false;
        UserCompletionInfo that = (UserCompletionInfo) o;
        return Objects.equals(userId, that.userId) &&
                Objects.equals(signedAt, that.signedAt) &&
                Objects.equals(signature, that.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, signedAt, signature);
    }
}
