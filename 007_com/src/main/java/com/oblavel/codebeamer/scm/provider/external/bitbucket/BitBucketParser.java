/*
 * Shared base for Bitbucket push parsers that turns raw JSON from a webhook or the Bitbucket API
 * into provider-neutral push, repository and commit objects. A subclass parses text into untyped
 * maps with stringToMap. It then takes the first change entry with getChange or the commit list
 * with getCommitsMap, and copies typed Bitbucket DTO fields into ExternalPushObject,
 * ExternalRepository and ExternalScmCommit. The map helpers log errors and return empty
 * collections rather than throwing, so malformed input yields empty results. The three abstract
 * predicates let each subclass decide whether one diff entry is an added, modified or removed
 * file.
 */
package com.oblavel.codebeamer.scm.provider.external.bitbucket;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalPushObject;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalRepository;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalScmCommit;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.BitBucketPushObject;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.BitBucketScmCommit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

public abstract class BitBucketParser {

    private static final Logger logger = Logger.getLogger(BitBucketOrgParser.class);

    /**
     * One mapper per parser instance; stringToMap reconfigures it on every call before reading.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    protected ExternalPushObject initializeExternalPushObject(BitBucketPushObject bitBucketPushObject) {
        ExternalPushObject pushObject = new ExternalPushObject();
        pushObject.setPusher(new ExternalPushObject.ExternalUser(bitBucketPushObject.getUserName()));
        return pushObject;
    }

    /**
     * Reading into a raw Map keeps every JSON field as nested maps, lists and scalars; any parse
     * error is logged and becomes an empty map, so callers never get null.
     */
    protected Map<String, Object> stringToMap(final String body) {
        try {
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return objectMapper.readValue(body, Map.class);
        } catch (final Exception e) {
            logger.error(e.getMessage(), e);
            return Collections.emptyMap();
        }
    }

    /**
     * Only the first element of the "changes" array is returned, e.g.
     * {"changes":[{"refId":"r1"},{"refId":"r2"}]} yields the map with refId r1. An empty request,
     * a missing key or an empty array all give an empty map.
     */
    protected Map<String, Object> getChange(final Map<String, Object> requestMap) {
        final String CHANGES = "changes";

        try {
            if (MapUtils.isEmpty(requestMap)) {
                return Collections.emptyMap();
            }
            if (requestMap.get(CHANGES) == null) {
                return Collections.emptyMap();
            }
            // Jackson decodes untyped JSON arrays as ArrayList; a non-array value throws
            // ClassCastException here, which the catch below turns into an empty map.
            final ArrayList changes = (ArrayList) requestMap.get(CHANGES);
            if (changes.size() == 0) {
                return Collections.emptyMap();
            }
            return (Map<String, Object>) changes.get(0);
        } catch (final Exception e) {
            logger.error(e.getMessage(), e);
            return Collections.emptyMap();
        }
    }

    /**
     * Copies the repository name and homepage as the URL; without a repository the result has
     * neither set.
     */
    protected ExternalRepository initializeExternalRepository(BitBucketPushObject bitBucketPushObject) {
        ExternalRepository externalRepository = new ExternalRepository();
        if (bitBucketPushObject.getRepository() != null) {
            externalRepository.setName(bitBucketPushObject.getRepository().getName());
            externalRepository.setUrl(bitBucketPushObject.getRepository().getHomepage());
        }
        return externalRepository;
    }

    /**
     * Field-by-field copy that keeps the input order; the added, modified and removed path lists
     * are set as the getters return them.
     */
    protected List<ExternalScmCommit> convertBitBucketScmCommitToExternalScmCommits(
            List<? extends BitBucketScmCommit> bitBucketScmCommits) {
        List<ExternalScmCommit> externalScmCommits = new ArrayList<>();

        for (BitBucketScmCommit bitBucketScmCommit : bitBucketScmCommits) {
            ExternalScmCommit externalScmCommit = new ExternalScmCommit();
            externalScmCommit.setId(bitBucketScmCommit.getId());
            externalScmCommit.setMessage(bitBucketScmCommit.getMessage());
            externalScmCommit.setTimestampAsSting(bitBucketScmCommit.getTimestampAsSting());
            externalScmCommit.setUrl(bitBucketScmCommit.getUrl());
            externalScmCommit.setCommitter(bitBucketScmCommit.getCommitter());
            externalScmCommit.setAdded(bitBucketScmCommit.getAdded());
            externalScmCommit.setModified(bitBucketScmCommit.getModified());
            externalScmCommit.setRemoved(bitBucketScmCommit.getRemoved());
            externalScmCommits.add(externalScmCommit);
        }
        return externalScmCommits;
    }

    /**
     * Returns the "values" array of a paged API response. The cast is unchecked, so non-map
     * elements only fail when the caller iterates.
     */
    protected List<Map<String, Object>> getCommitsMap(final Map<String, Object> apiResponseMap) {
        try {
            final String values = "values";

            if (MapUtils.isEmpty(apiResponseMap)) {
                return Collections.emptyList();
            }
            if (apiResponseMap.get(values) == null) {
                return Collections.emptyList();
            }

            return (ArrayList<Map<String, Object>>) apiResponseMap.get(values);
        } catch (final Exception e) {
            logger.warn(e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Each predicate receives one entry of a commit's "diffs" array.
     */
    protected abstract boolean fileAdded(final Map<String, Object> oneDiff);

    protected abstract boolean fileModified(final Map<String, Object> oneDiff);

    protected abstract boolean fileRemoved(final Map<String, Object> oneDiff);
}
