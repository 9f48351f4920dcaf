/*
 * Builds a provider-neutral push from a self-hosted Bitbucket webhook by calling back into the
 * server's REST API for commit details. createExternalPushObject takes the from and to hashes and
 * the ref from the first change, then fetches that commit range with the stored credentials. For
 * each commit it fetches the diff and sorts file paths into added, modified and removed by which
 * side of the diff is present. The commit list is reversed before conversion, and REST URLs are
 * built from baseUrl plus the project key and repository slug escaped as path segments.
 */
package com.oblavel.codebeamer.scm.provider.external.bitbucket;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.net.UrlEscapers;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalPushObject;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalRepository;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.selfhosted.BitBucketSelfHostedProject;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.selfhosted.BitBucketSelfHostedPushObject;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.selfhosted.BitBucketSelfHostedScmCommit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BitBucketSelfHostedParser extends BitBucketParser {

    /**
     * Performs every GET with the stored credentials; setBitBucketCommunicator can replace it
     * after construction.
     */
    private BitBucketCommunicator bitBucketCommunicator;

    private final ObjectMapper objectMapper = new ObjectMapper();

    private static final Logger logger = Logger.getLogger(BitBucketOrgParser.class);

    /**
     * Passed unchanged to each doGet call.
     */
    private String username;
    private String password;
    /**
     * Prefixed to every built URL followed by "/", so a trailing slash here would produce a double
     * slash.
     */
    private String baseUrl;

    public BitBucketSelfHostedParser(String username, String password, String baseUrl) {
        this.bitBucketCommunicator = new BitBucketCommunicator();
        this.username = username;
        this.password = password;
        this.baseUrl = baseUrl;
    }

    public ExternalPushObject createExternalPushObject(final String webHookRequestBody) throws IOException {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The body is parsed twice: once into a map for the change entry, which holds the hashes
        // and refId, and once below into the typed push DTO.
        Map<String, Object> requestMap = stringToMap(webHookRequestBody);
        Map<String, Object> change = getChange(requestMap);

        BitBucketSelfHostedPushObject bitBucketPushObject = objectMapper
                .readValue(webHookRequestBody, BitBucketSelfHostedPushObject.class);
        String url = createBitBucketSelfHostedCommitsUrl(webHookRequestBody, bitBucketPushObject);

        // Expected to be a JSON page whose "values" array lists the commits in the range.
        String getCommitsBody = bitBucketCommunicator.doGet(username, password, url);

        ExternalPushObject externalPushObject = initializeExternalPushObject(bitBucketPushObject);

        String projectKey = getProjectKey(bitBucketPushObject);
        String repositorySlug = getRepositorySlug(bitBucketPushObject);

        // Browser link prefix for commits, with key and slug not escaped, e.g. key PRJ and slug
        // repo give baseUrl/projects/PRJ/repos/repo/commits.
        String commitUrlStart = String.format("%s/projects/%s/repos/%s/commits", baseUrl, projectKey, repositorySlug);

        // Fills in a homepage when the webhook lacks one, so initializeExternalRepository still
        // gets a repository URL.
        if (StringUtils.isBlank(bitBucketPushObject.getRepository().getHomepage())) {
            bitBucketPushObject.getRepository().setHomepage(String.format("%s/projects/%s/repos/%s", baseUrl, projectKey, repositorySlug));
        }

        // Issues one further GET per commit to collect its changed files.
        List<BitBucketSelfHostedScmCommit> bitBucketSelfHostedScmCommits = populateBitBucketScmCommits(getCommitsBody, commitUrlStart, bitBucketPushObject);

        // reverse list to oldest first
        bitBucketSelfHostedScmCommits = Lists.reverse(bitBucketSelfHostedScmCommits);

        externalPushObject.setCommits(convertBitBucketScmCommitToExternalScmCommits(bitBucketSelfHostedScmCommits));
        ExternalRepository externalRepository = initializeExternalRepository(bitBucketPushObject);
        externalPushObject.setRepository(externalRepository);
        externalPushObject.setSender(new ExternalPushObject.ExternalUser(bitBucketPushObject.getUserName()));
        // The pushed ref comes from refId of the first change only.
        externalPushObject.setRef(change.get("refId").toString());
        return externalPushObject;
    }

    /**
     * Each commit map is written back to JSON and read into the typed commit DTO, then enriched
     * with file paths from its diff and a browser URL. Any exception, including a failed diff
     * request for one commit, is logged and drops the whole list to empty.
     */
    private List<BitBucketSelfHostedScmCommit> populateBitBucketScmCommits(final String apiResponseBody, String commitUrlStart,
            BitBucketSelfHostedPushObject bitBucketPushObject) {
        try {
            final List<BitBucketSelfHostedScmCommit> bitBucketScmCommits = new LinkedList<>();

            Map<String, Object> apiResponseMap = stringToMap(apiResponseBody);

            List<Map<String, Object>> commitsMap = getCommitsMap(apiResponseMap);

            for (Map<String, Object> commit : commitsMap) {
                String commitStr = objectMapper.writeValueAsString(commit);

                BitBucketSelfHostedScmCommit bitBucketScmCommit = objectMapper.readValue(commitStr, BitBucketSelfHostedScmCommit.class);

                String projectKey = bitBucketPushObject.getRepository().getProject().getKey();
                String repositorySlug = bitBucketPushObject.getRepository().getSlug();

                String diffsUrl = String.format("%s/rest/api/1.0/projects/%s/repos/%s/commits/%s/diff", baseUrl,
                        encodePathSegment(projectKey), encodePathSegment(repositorySlug), encodePathSegment(bitBucketScmCommit.getId()));
                // One request per commit, so the number of calls grows with the size of the pushed
                // range.
                String diffs = bitBucketCommunicator.doGet(username, password, diffsUrl);

                Map<String, Object> diffsMap = objectMapper.readValue(diffs, Map.class);

                // A missing or empty "diffs" array leaves the commit's path lists as deserialized.
                if (diffsMap.get("diffs") != null) {
                    ArrayList<Map<String, Object>> diffList = (ArrayList<Map<String, Object>>) diffsMap.get("diffs");
                    if (diffList.size() > 0) {
                        for (Map<String, Object> oneDiff : diffList) {
                            // The three predicates are mutually exclusive, so each diff entry adds
                            // at most one path, and an entry with neither side adds none.
                            if (fileAdded(oneDiff)) {
                                // Added and modified files use the destination path; removed files
                                // use the source path. Each side's "toString" field holds that
                                // path as text.
                                Map<String, Object> destination = (Map<String, Object>) oneDiff.get("destination");
                                final List<String> temp = bitBucketScmCommit.getAdded();
                                // Requires getAdded, and likewise getModified and getRemoved, to
                                // return a list that accepts add.
                                temp.add(destination.get("toString").toString());
                                bitBucketScmCommit.setAdded(temp);
                            }
                            if (fileModified(oneDiff)) {
                                Map<String, Object> destination = (Map<String, Object>) oneDiff.get("destination");
                                final List<String> temp = bitBucketScmCommit.getModified();
                                temp.add(destination.get("toString").toString());
                                bitBucketScmCommit.setModified(temp);
                            }
                            if (fileRemoved(oneDiff)) {
                                Map<String, Object> source = (Map<String, Object>) oneDiff.get("source");
                                final List<String> temp = bitBucketScmCommit.getRemoved();
                                temp.add(source.get("toString").toString());
                                bitBucketScmCommit.setRemoved(temp);
                            }
                        }
                    }
                }
                // Produces commitUrlStart plus "/" plus the commit id.
                bitBucketScmCommit.setUrl(String.format("%s/%s", commitUrlStart, bitBucketScmCommit.getId()));
                bitBucketScmCommits.add(bitBucketScmCommit);
            }

            return bitBucketScmCommits;
        } catch (final Exception e) {
            logger.warn(e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Builds the commit-range query from the first change, e.g. fromHash abc and toHash def give
     * .../commits/?since=abc&until=def&limit=999999. A missing key, slug or hash becomes an empty
     * string, not a null. Hashes are escaped as form parameters and the path parts as path
     * segments.
     */
    private String createBitBucketSelfHostedCommitsUrl(final String webhookRequestBody, BitBucketSelfHostedPushObject bitBucketPushObject) {
        Map<String, Object> requestMap = stringToMap(webhookRequestBody);
        Map<String, Object> change = getChange(requestMap);

        String projectKey = "";
        String repositorySlug = "";

        if (bitBucketPushObject.getRepository() != null) {
            if (bitBucketPushObject.getRepository().getProject() != null) {
                BitBucketSelfHostedProject project = bitBucketPushObject.getRepository().getProject();
                if (project.getKey() != null) {
                    projectKey = bitBucketPushObject.getRepository().getProject().getKey();
                }
            }
            if (bitBucketPushObject.getRepository().getSlug() != null) {
                repositorySlug = bitBucketPushObject.getRepository().getSlug();
            }
        }

        String fromHash = "";
        if (change.get("fromHash") != null) {
            fromHash = change.get("fromHash").toString();
        }

        String toHash = "";
        if (change.get("toHash") != null) {
            toHash = change.get("toHash").toString();
        }

        return String.format("%s/rest/api/1.0/projects/%s/repos/%s/commits/?since=%s&until=%s&limit=999999", baseUrl,
                encodePathSegment(projectKey), encodePathSegment(repositorySlug),
                UrlEscapers.urlFormParameterEscaper().escape(fromHash), UrlEscapers.urlFormParameterEscaper().escape(toHash));
    }

    /**
     * Null passes through, and String.format would then write the text "null". Other values are
     * escaped for a single path segment, e.g. "my repo" becomes "my%20repo".
     */
    private static String encodePathSegment(final String value) {
        return value == null ? null : UrlEscapers.urlPathSegmentEscaper().escape(value);
    }

    @Override
    protected boolean fileAdded(Map<String, Object> oneDiff) {
        return oneDiff.get("source") == null && oneDiff.get("destination") != null;
    }

    @Override
    protected boolean fileModified(Map<String, Object> oneDiff) {
        // Both sides present counts as modified, so a moved file is reported under its destination
        // path.
        return oneDiff.get("source") != null && oneDiff.get("destination") != null;
    }

    @Override
    protected boolean fileRemoved(Map<String, Object> oneDiff) {
        return oneDiff.get("source") != null && oneDiff.get("destination") == null;
    }

    /**
     * Returns an empty string at the first null along push, repository, project and key.
     */
    private String getProjectKey(BitBucketSelfHostedPushObject bitBucketPushObject) {
        if (bitBucketPushObject == null) {
            return "";
        }
        if (bitBucketPushObject.getRepository() == null) {
            return "";
        }
        if (bitBucketPushObject.getRepository().getProject() == null) {
            return "";
        }
        if (bitBucketPushObject.getRepository().getProject().getKey() == null) {
            return "";
        }
        return bitBucketPushObject.getRepository().getProject().getKey();
    }

    /**
     * Returns an empty string at the first null along push, repository and slug.
     */
    private String getRepositorySlug(BitBucketSelfHostedPushObject bitBucketPushObject) {
        if (bitBucketPushObject == null) {
            return "";
        }
        if (bitBucketPushObject.getRepository() == null) {
            return "";
        }
        if (bitBucketPushObject.getRepository().getSlug() == null) {
            return "";
        }
        return bitBucketPushObject.getRepository().getSlug();
    }

    public void setBitBucketCommunicator(final BitBucketCommunicator bitBucketCommunicator) {
        this.bitBucketCommunicator = bitBucketCommunicator;
    }
}
