/*
 * Turns a Bitbucket Cloud push webhook body into an ExternalPushObject by reading the push's old
 * and new commit hashes and then calling the Bitbucket REST API for the commits and their per-file
 * changes. createExternalPushObject parses the body, fetches the commit list ending at the new
 * hash, and pages through it until the old hash appears or no page is left. Each commit then gets
 * one more diffstat request to fill its added, modified and removed paths. The commits are held in
 * the instance field bitBucketOrgScmCommits while pages are collected, so one instance should not
 * run two parses at once.
 */
package com.oblavel.codebeamer.scm.provider.external.bitbucket;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalPushObject;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalRepository;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.org.BitBucketOrgPushObject;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.org.BitBucketOrgScmCommit;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.org.Change;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.org.Push;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

public class BitBucketOrgParser extends BitBucketParser {

    private static final Logger logger = Logger.getLogger(BitBucketOrgParser.class);

    /**
     * Performs every HTTP GET with the stored credentials; it can be replaced through
     * setBitBucketCommunicator.
     */
    private BitBucketCommunicator bitBucketCommunicator = new BitBucketCommunicator();
    /**
     * Shared by all parsing in this class. It is reconfigured on each call to ignore unknown JSON
     * properties before any reading happens.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Working list for the page loop; null means no page has been read yet during the current
     * parse.
     */
    private List<BitBucketOrgScmCommit> bitBucketOrgScmCommits = null;
    /**
     * Credentials passed unchanged on every API request: the commit pages, the next-page links and
     * each diffstat.
     */
    private String username;
    private String password;

    public BitBucketOrgParser(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public ExternalPushObject createExternalPushObject(String webHookRequestBody) throws IOException {
        // Resetting to null is required: the page loop uses null to know it must read the first
        // page, and without it a second call would append to the previous push's commits.
        this.bitBucketOrgScmCommits = null;
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Uses the typed DTO for repository, user and ref. The raw body is parsed again as a map
        // below to reach the old and new hashes.
        BitBucketOrgPushObject bitBucketOrgPushObject = objectMapper.readValue(webHookRequestBody, BitBucketOrgPushObject.class);

        ExternalPushObject externalPushObject = initializeExternalPushObject(bitBucketOrgPushObject);

        String getCommitsFromApiUrl = createGetBitBucketCommitsUrl(webHookRequestBody, bitBucketOrgPushObject);
        String apiResponseBody = bitBucketCommunicator.doGet(username, password, getCommitsFromApiUrl);
        String repositoryFullName = getRepositoryFullName(bitBucketOrgPushObject);
        String commitUrlStart = String.format("https://bitbucket.org/%s/commits", repositoryFullName);
        // The result is a reversed view of the collected list and replaces the field's value.
        bitBucketOrgScmCommits = populateBitBucketScmCommitsFromAllPages(webHookRequestBody, apiResponseBody, commitUrlStart, bitBucketOrgPushObject);

        externalPushObject.setCommits(convertBitBucketScmCommitToExternalScmCommits(bitBucketOrgScmCommits));
        ExternalRepository externalRepository = initializeExternalRepository(bitBucketOrgPushObject);
        externalPushObject.setRepository(externalRepository);
        externalPushObject.setSender(new ExternalPushObject.ExternalUser(bitBucketOrgPushObject.getUserName()));
        Push pushProperty = bitBucketOrgPushObject.getPush();
        externalPushObject.setRef(getRef(pushProperty));
        return externalPushObject;
    }

    /**
     * Collects commits from the first response and any following pages, then keeps only the
     * commits newer than the push's old hash, oldest first. For example, pages listing C3, C2, C1,
     * C0 with old hash C1 give index 2, sublist [C3, C2], returned as [C2, C3].
     */
    private List<BitBucketOrgScmCommit> populateBitBucketScmCommitsFromAllPages(String webHookRequestBody, String apiResponseBody, String commitUrlStart, BitBucketOrgPushObject bitBucketOrgPushObject) {
        Map<String, Object> requestMap = stringToMap(webHookRequestBody);
        Map<String, Object> push = getPush(requestMap);
        Map<String, Object> change = getChange(push);
        // Old hash of the push from push.changes' old.target.hash. It is an empty string when
        // absent, and then only the lack of a next link ends the loop.
        String fromHash = getHash(change, "old");
        Map<String, Object> apiResponseMap = stringToMap(apiResponseBody);
        while (true) {
            // The first pass only converts the initial response; continue re-runs the stop test on
            // it before any further page is fetched.
            if (bitBucketOrgScmCommits == null) {
                bitBucketOrgScmCommits = populateBitBucketScmCommits(apiResponseBody, commitUrlStart, bitBucketOrgPushObject);
                continue;
            }
            // Stops once the old hash is among the collected commits or the current page has no
            // "next" link.
            if (bitBucketOrgScmCommits.stream().anyMatch(
                    item -> item.getId().equals(fromHash)) || apiResponseMap.get("next") == null) {
                // If the old hash is not found, orElse(size) keeps every collected commit.
                int fromHashIndex = IntStream.range(0, bitBucketOrgScmCommits.size()).filter(item -> bitBucketOrgScmCommits.get(item).getId().equals(fromHash)).findFirst().orElse(bitBucketOrgScmCommits.size());
                bitBucketOrgScmCommits = bitBucketOrgScmCommits.subList(0, fromHashIndex);
                return Lists.reverse(bitBucketOrgScmCommits);
            }
            // "next" holds the full URL of the following page, fetched as is.
            String url = apiResponseMap.get("next").toString();
            apiResponseBody = bitBucketCommunicator.doGet(username, password, url);
            apiResponseMap = stringToMap(apiResponseBody);
            // A page that fails to convert contributes an empty list, so paging goes on without
            // its commits.
            bitBucketOrgScmCommits.addAll(populateBitBucketScmCommits(apiResponseBody, commitUrlStart, bitBucketOrgPushObject));
        }
    }

    /**
     * Converts one API page into commit DTOs, adds each commit's link, and requests a diffstat for
     * each commit to sort file paths by status. The whole page becomes an empty list if reading or
     * converting it throws.
     */
    private List<BitBucketOrgScmCommit> populateBitBucketScmCommits(String apiResponseBody, String commitUrlStart, BitBucketOrgPushObject bitBucketOrgPushObject) {
        try {
            List<BitBucketOrgScmCommit> bitBucketScmCommits = new LinkedList<>();
            Map<String, Object> apiResponseMap = stringToMap(apiResponseBody);
            List<Map<String, Object>> commitsMap = getCommitsMap(apiResponseMap);

            for (Map<String, Object> commit : commitsMap) {
                // Round-trips each commit map through JSON to bind it to BitBucketOrgScmCommit,
                // ignoring fields the DTO lacks.
                String commitStr = objectMapper.writeValueAsString(commit);
                BitBucketOrgScmCommit bitBucketScmCommit = objectMapper.readValue(commitStr, BitBucketOrgScmCommit.class);
                //get diffs: https://api.bitbucket.org/2.0/repositories/:accountName/:repositoryName/diffstat/:commitId
                try {
                String repositoryFullName = getRepositoryFullName(bitBucketOrgPushObject);
                // Splits "owner/name" at the first slash. A full name without a slash gives -1, so
                // substring throws, the inner catch logs it, and the commit is kept without file
                // lists.
                int ownerEnd = repositoryFullName.indexOf('/');
                String diffsUrl = buildDiffsUrl(repositoryFullName.substring(0, ownerEnd), repositoryFullName.substring(ownerEnd + 1), bitBucketScmCommit.getId());
                String diffs = bitBucketCommunicator.doGet(username, password, diffsUrl);
                Map<String, Object> diffsMap = objectMapper.readValue(diffs, Map.class);
                if (diffsMap.get("values") != null) {
                    ArrayList<Map<String, Object>> diffList = (ArrayList<Map<String, Object>>) diffsMap.get("values");
                    if (diffList.size() > 0) {
                        for (Map<String, Object> oneDiff : diffList) {
                            if (fileAdded(oneDiff)) {
                                // Added files are read from the entry's "new" side, while modified
                                // and removed files use the "old" path.
                                Map<String, Object> destination = (Map<String, Object>) oneDiff.get("new");
                                List<String> temp = bitBucketScmCommit.getAdded();
                                temp.add(destination.get("path").toString());
                                bitBucketScmCommit.setAdded(temp);
                            }
                            if (fileModified(oneDiff)) {
                                Map<String, Object> destination = (Map<String, Object>) oneDiff.get("old");
                                List<String> temp = bitBucketScmCommit.getModified();
                                temp.add(destination.get("path").toString());
                                bitBucketScmCommit.setModified(temp);
                            }
                            if (fileRemoved(oneDiff)) {
                                Map<String, Object> source = (Map<String, Object>) oneDiff.get("old");
                                List<String> temp = bitBucketScmCommit.getRemoved();
                                temp.add(source.get("path").toString());
                                bitBucketScmCommit.setRemoved(temp);
                            }
                        }
                    }
                }
                } catch (Exception e) {
                    logger.warn(e.getMessage(), e);
                }
                // The link is set after the diff block so a commit whose diffstat failed still
                // gets a URL and is still added.
                bitBucketScmCommit.setUrl(String.format("%s/%s", commitUrlStart, bitBucketScmCommit.getId()));
                bitBucketScmCommits.add(bitBucketScmCommit);
            }
            return bitBucketScmCommits;
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        return new LinkedList<>();
    }

    @Override
    protected boolean fileAdded(Map<String, Object> oneDiff) {
        // Matches the diffstat status case-insensitively, and a missing status is never a match;
        // the two methods below follow the same rule.
        return (oneDiff.get("status") != null && oneDiff.get("status").toString().equalsIgnoreCase("added"));
    }

    @Override
    protected boolean fileModified(Map<String, Object> oneDiff) {
        return (oneDiff.get("status") != null && oneDiff.get("status").toString().equalsIgnoreCase("modified"));
    }

    @Override
    protected boolean fileRemoved(Map<String, Object> oneDiff) {
        return (oneDiff.get("status") != null && oneDiff.get("status").toString().equalsIgnoreCase("removed"));
    }

    private String buildDiffsUrl(String user, String repositoryName, String commitId) {
        return String.format("https://api.bitbucket.org/2.0/repositories/%s/%s/diffstat/%s", user, repositoryName, commitId);
    }

    /**
     * Builds the commit-list URL from the push's new.target.hash; a missing hash leaves the URL
     * ending in "commits/".
     */
    private String createGetBitBucketCommitsUrl(String webHookRequestBody, BitBucketOrgPushObject bitBucketOrgPushObject) {
        //we have to create request to: https://api.bitbucket.org/2.0/repositories/{fullName}/commits/{toHash}
        //for push event, get the toHash (hash from the target of the new element)

        Map<String, Object> requestMap = stringToMap(webHookRequestBody);
        Map<String, Object> push = getPush(requestMap);
        Map<String, Object> change = getChange(push);
        String toHash = getHash(change, "new");

        String fullName = bitBucketOrgPushObject.getRepository().getFullName();
        return String.format("https://api.bitbucket.org/2.0/repositories/%s/commits/%s", fullName, toHash);
    }

    /**
     * Returns an empty string if the object, its repository or the full name is null, so string
     * building never sees null.
     */
    private String getRepositoryFullName(BitBucketOrgPushObject bitBucketOrgPushObject) {
        if (bitBucketOrgPushObject == null) {
            return "";
        }

        if (bitBucketOrgPushObject.getRepository() == null) {
            return "";
        }

        if (bitBucketOrgPushObject.getRepository().getFullName() == null) {
            return "";
        }
        return bitBucketOrgPushObject.getRepository().getFullName();
    }

    /**
     * Returns push from the webhook map, or an empty map when the map is empty, the key is
     * missing, or the value is not a map (the ClassCastException is logged).
     */
    private Map<String, Object> getPush(Map<String, Object> requestMap) {
        final String PUSH = "push";
        try {
            if (MapUtils.isEmpty(requestMap)) {
                return Collections.emptyMap();
            }

            if (requestMap.get(PUSH) == null) {
                return Collections.emptyMap();
            }

            return (Map<String, Object>) requestMap.get(PUSH);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return Collections.emptyMap();
    }

    /**
     * Walks type → target → hash, for example change["new"]["target"]["hash"]. Any missing level
     * or wrong-typed value yields an empty string instead of an exception.
     */
    private String getHash(Map<String, Object> requestMap, String type) {
        final String TARGET = "target";
        try {
            if (MapUtils.isEmpty(requestMap)) {
                return "";
            }

            if (requestMap.get(type) == null) {
                return "";
            }

            Map<String, Object> typeMap = (Map<String, Object>) requestMap.get(type);

            if (typeMap.get(TARGET) == null) {
                return "";
            }

            Map<String, Object> targetMap = (Map<String, Object>) typeMap.get(TARGET);
            if (targetMap.get("hash") == null) {
                return "";
            }

            return targetMap.get("hash").toString();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    /**
     * Takes the ref of the first change only. It returns an empty string when there is no push, no
     * changes, or the first change or its ref is null.
     */
    private String getRef(Push pushProperty) {
        String ref = "";
        if (pushProperty != null) {
            List<Change> changes = pushProperty.getChanges();
            if (CollectionUtils.isNotEmpty(changes)) {
                Change change = changes.get(0);
                if (change != null && change.getRef() != null) {
                    ref = change.getRef();
                }
            }
        }
        return ref;
    }

    /**
     * Swaps the communicator used for all later GETs; it must be called before
     * createExternalPushObject to take effect for that parse.
     */
    public void setBitBucketCommunicator(BitBucketCommunicator bitBucketCommunicator) {
        this.bitBucketCommunicator = bitBucketCommunicator;
    }

}
