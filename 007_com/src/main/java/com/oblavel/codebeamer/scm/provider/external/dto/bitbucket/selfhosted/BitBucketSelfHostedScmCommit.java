package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.selfhosted;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalPushObject;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.BitBucketScmCommit;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * BitBucket self hosted - a commit of the commits api json. The changed files are added from the
 * diff api.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitBucketSelfHostedScmCommit implements BitBucketScmCommit {

    private String id;

    private String url;

    private String message;

    private String timestampAsSting;

    /**
     * The author of the commit ("name" and "emailAddress").
     */
    @JsonProperty("author")
    private ExternalPushObject.ExternalUser committer;

    private List<String> added = new ArrayList<String>();
    private List<String> modified = new ArrayList<String>();
    private List<String> removed = new ArrayList<String>();

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getTimestampAsSting() {
        return timestampAsSting;
    }

    public void setTimestampAsSting(String timestampAsSting) {
        this.timestampAsSting = timestampAsSting;
    }

    /**
     * The json has the commit time as "authorTimestamp" in milliseconds; it is kept in XML date
     * time format like the timestamps of the other providers.
     */
    @JsonProperty("authorTimestamp")
    public void setAuthorTimestamp(long millis) throws DatatypeConfigurationException {
        // The calendar uses the default time zone, and the text carries its offset. For example, 0
        // millis gives 1970-01-01T00:00:00.000Z only when the default zone is UTC.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(millis));
        // A new DatatypeFactory is made for each value. If no implementation is found, the checked
        // exception fails the deserialisation of the commit.
        this.timestampAsSting = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar).toXMLFormat();
    }

    @Override
    public ExternalPushObject.ExternalUser getCommitter() {
        return committer;
    }

    public void setCommitter(ExternalPushObject.ExternalUser committer) {
        this.committer = committer;
    }

    @Override
    public List<String> getAdded() {
        return added;
    }

    @Override
    public void setAdded(List<String> added) {
        this.added = added;
    }

    @Override
    public List<String> getModified() {
        return modified;
    }

    @Override
    public void setModified(List<String> modified) {
        this.modified = modified;
    }

    @Override
    public List<String> getRemoved() {
        return removed;
    }

    @Override
    public void setRemoved(List<String> removed) {
        this.removed = removed;
    }
}
