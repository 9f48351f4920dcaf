/*
 * Describes each supported external SCM webhook source (its tracker type, discriminator, header
 * names, branch prefix and controller class) and turns its webhook requests into a common
 * ExternalPushObject. A caller resolves a constant with findByDiscriminator or findByTrackerType,
 * checks the request with validateRequest, parses it with getPushObject and can build a controller
 * with createControllerInstance. GitHub and PlasticSCM use the default methods: a form-encoded
 * payload and a hex signature prefixed "sha1=". BitBucket overrides both methods, picks a parser
 * by User-Agent and checks a "sha256=" HMAC signature; GitLab compares a plain token and maps its
 * own JSON shape. All constants share one static logger and ObjectMapper.
 */
package com.oblavel.codebeamer.scm.provider.external;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.scm.provider.external.bitbucket.BitBucketOrgParser;
import com.oblavel.codebeamer.scm.provider.external.bitbucket.BitBucketSelfHostedParser;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalPushObject;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalRepository;
import com.oblavel.codebeamer.scm.provider.external.dto.gitlab.GitLabPushObject;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public enum SupportedExternalScmProvider {

    /**
     * Serves both the cloud service and self-hosted servers, which send different event names and
     * payloads and are told apart only by the User-Agent header.
     */
    BitBucket(TrackerTypeDto.BITBUCKET, "bitbucket", ExternalScmRepositoryController.class, "X-Hub-Signature", "X-Event-Key", "refs/heads/") {

        // A User-Agent equal to this value, ignoring case, marks a cloud request; any other value
        // is handled as self-hosted.
        private final String BITBUCKET_ORG_USER_AGENT = "Bitbucket-Webhooks/2.0";

        @Override
        public ExternalPushObject getPushObject(final ExternalScmRequestWrapper request) throws IOException {
            // Credentials and base URL are read from Config on every call, so configuration
            // changes apply to the next webhook.
            String USERNAME = Config.getExternalRepositoryUsername(this);
            String PASSWORD = Config.getExternalRepositoryPassword(this);
            final String BASE_URL = Config.getExternalRepositoryBaseUrl(this);

            BitBucketSelfHostedParser bitBucketSelfHostedParser = new BitBucketSelfHostedParser(USERNAME, PASSWORD, BASE_URL);
            // Both parsers are built on each call, though only one is used; only the self-hosted
            // parser receives the base URL.
            BitBucketOrgParser bitBucketOrgParser = new BitBucketOrgParser(USERNAME, PASSWORD);

            final String webHookRequestBody = request.getBody();

            ExternalPushObject externalPushObject;
            if (isBitBucketOrg(request)) {
                externalPushObject = bitBucketOrgParser.createExternalPushObject(webHookRequestBody);
            } else {
                externalPushObject = bitBucketSelfHostedParser.createExternalPushObject(webHookRequestBody);
            }
            return externalPushObject;
        }

        @Override
        public boolean validateRequest(final ExternalScmRequestWrapper request) throws ExternalScmException {
            try {
                final String event = request.getHeader(this.getHeaderEventKey());
                final String signature = request.getHeader(this.getHeaderSecretKey());

                // Cloud webhooks must carry event "repo:push" and self-hosted ones
                // "repo:refs_changed"; a blank event, a blank signature or another event raises
                // ExternalScmException.
                if (isBitBucketOrg(request)) {
                    if (StringUtils.isBlank(event) || StringUtils.isBlank(signature) || !event.equalsIgnoreCase("repo:push")) {
                        throw new ExternalScmException("Invalid token: '" + signature + "' or event type: " + event);
                    }
                } else {
                    if (StringUtils.isBlank(event) || StringUtils.isBlank(signature) || !event.equalsIgnoreCase("repo:refs_changed")) {
                        throw new ExternalScmException("Invalid token: '" + signature + "' or event type: " + event);
                    }
                }
                final String propertySecret = Config.getExternalRepositorySecret(this);
                // Computes the HMAC-SHA256 hex digest of the raw body keyed with the configured
                // secret, then lowercases it and prefixes "sha256=". A header "sha256=AB12"
                // therefore matches a computed "sha256=ab12", because the comparison ignores case.
                String encoded = ExternalScmProviderImpl.encodedHexString(propertySecret, request.getBody(), "HmacSHA256");
                encoded = "sha256=" + encoded.toLowerCase();
                // A blank configured secret rejects every request, even one whose signature
                // happens to match.
                if (StringUtils.isBlank(propertySecret) || !signature.toLowerCase().equalsIgnoreCase(encoded)) {
                    throw new ExternalScmException("Invalid " + getHeaderSecretKey() + " :'" + signature.toLowerCase() + "' but the calculated: '" + encoded + "'. Please check the secret token.");
                }
                return true;
            } catch (ExternalScmException e) {
                throw e;
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
                return false;
            }
        }

        // Calls equalsIgnoreCase on the header value, so this relies on the User-Agent header
        // being present.
        private boolean isBitBucketOrg(final ExternalScmRequestWrapper request) {
            return request.getHeader("User-Agent").equalsIgnoreCase(BITBUCKET_ORG_USER_AGENT);
        }
    },

    /**
     * Relies on the default getPushObject and validateRequest.
     */
    GitHub(TrackerTypeDto.GIT_HUB, "github", ExternalScmRepositoryController.class, "X-Hub-Signature", "X-GitHub-Event", "refs/heads/"),

    /**
     * Also uses the default methods, with its own header names.
     */
    PlasticSCM(TrackerTypeDto.PLASTIC_SCM, "plasticscm", ExternalScmRepositoryController.class, "X-PlasticScm-Signature", "X-PlasticScm-Event", "refs/heads/"),

    /**
     * GitLab sends the secret itself in its token header rather than a signature over the body.
     */
    GitLab(TrackerTypeDto.GIT_LAB, "gitlab", ExternalScmRepositoryController.class, "X-Gitlab-Token", "X-Gitlab-Event", "refs/heads/") {

        @Override
        public ExternalPushObject getPushObject(final ExternalScmRequestWrapper request) throws IOException {

            final String body = request.getBody();

            // Parses the body directly as JSON, without the URL decoding and "payload=" stripping
            // that the default method does.
            GitLabPushObject gitLabPushObject = objectMapper.readValue(body, GitLabPushObject.class);
            ExternalPushObject pushObject = new ExternalPushObject();
            pushObject.setCommits(gitLabPushObject.getCommits());
            // The single user name fills both pusher and sender, and the repository homepage
            // becomes the repository URL.
            pushObject.setPusher(new ExternalPushObject.ExternalUser(gitLabPushObject.getUserName()));
            pushObject.setRef(gitLabPushObject.getRef());

            ExternalRepository externalRepository = new ExternalRepository();
            externalRepository.setName(gitLabPushObject.getRepository().getName());
            externalRepository.setUrl(gitLabPushObject.getRepository().getHomepage());
            pushObject.setRepository(externalRepository);
            pushObject.setSender( new ExternalPushObject.ExternalUser(gitLabPushObject.getUserName()));
            return pushObject;
        }

        @Override
        public boolean validateRequest(final ExternalScmRequestWrapper request) throws ExternalScmException {
            try {
                final String event = request.getHeader(this.getHeaderEventKey());
                final String requestSecretToken = request.getHeader(this.getHeaderSecretKey());

                // Accepts the event "push" or "push hook", ignoring case; a blank header or any
                // other event is rejected.
                if (StringUtils.isBlank(event) || StringUtils.isBlank(requestSecretToken) ||
                        ((!event.equalsIgnoreCase("push")) && (!event.equalsIgnoreCase("push hook")))
                ) {
                    throw new ExternalScmException("Invalid token: '" + requestSecretToken + "' or event type: " + event);
                }

                final String propertySecret = Config.getExternalRepositorySecret(this);
                // Compares the configured secret with the header token exactly, with case
                // significant.
                if (StringUtils.isBlank(propertySecret) || !propertySecret.equals(requestSecretToken)) {
                    // Logs only the length of the configured secret, not its value.
                    logger.warn("Invalid token: '" + requestSecretToken + "' length in configuration: " + propertySecret.length());
                    throw new ExternalScmException("Invalid token: '" + requestSecretToken + "'");
                }
                return true;
            } catch (ExternalScmException e) {
                throw e;
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
                return false;
            }
        }
    };

    /**
     * Shared by every constant, including the overriding constant bodies.
     */
    private static final Logger logger = Logger.getLogger(SupportedExternalScmProvider.class);
    /**
     * Used by the default getPushObject and by GitLab's override.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The following fields are set once by the constructor from each constant's arguments.
     */
    private TrackerTypeDto trackerType;
    private String discriminator;
    private Class<? extends ScmRepositoryController> controllerClass;
    private String headerSecretKey;
    private String headerEventKey;
    /**
     * "refs/heads/" for all four constants.
     */
    private String branchPrefix;

    SupportedExternalScmProvider(final TrackerTypeDto trackerType, final String discriminator, final Class<? extends ScmRepositoryController> controllerClass, final String headerSecretKey, final String headerEventKey, final String branchPrefix) {
        this.trackerType = trackerType;
        this.discriminator = discriminator;
        this.controllerClass = controllerClass;
        this.headerSecretKey = headerSecretKey;
        this.headerEventKey = headerEventKey;
        this.branchPrefix = branchPrefix;
    }

    public TrackerTypeDto getTrackerType() {
        return trackerType;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public String getHeaderSecretKey() {
        return headerSecretKey;
    }

    public String getHeaderEventKey() {
        return headerEventKey;
    }

    public String getBranchPrefix() {
        return branchPrefix;
    }

    /**
     * Scans the constants in declaration order and ignores case, so "GitLab" or "gitlab" finds
     * GitLab. An unknown value such as "svn", or null, returns null, so callers must check the
     * result.
     */
    public static final SupportedExternalScmProvider findByDiscriminator(final String discriminator) {
        SupportedExternalScmProvider result = null;
        for (SupportedExternalScmProvider provider : SupportedExternalScmProvider.values()) {
            if (provider.getDiscriminator().equalsIgnoreCase(discriminator)) {
                result = provider;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first constant whose tracker type equals the argument, or null when none does.
     */
    public static SupportedExternalScmProvider findByTrackerType(final TrackerTypeDto type) {
        SupportedExternalScmProvider result = null;
        for (SupportedExternalScmProvider provider : SupportedExternalScmProvider.values()) {
            if (provider.getTrackerType().equals(type)) {
                result = provider;
                break;
            }
        }
        return result;
    }

    /**
     * Requires controllerClass to have a public constructor taking (ScmRepositoryDto,
     * SupportedExternalScmProvider). Any reflection or constructor failure is logged and null is
     * returned instead of thrown.
     */
    public ExternalScmRepositoryController createControllerInstance(final ScmRepositoryDto repository) {
        ExternalScmRepositoryController result = null;
        try {
            Constructor cons = this.controllerClass.getConstructor(ScmRepositoryDto.class, SupportedExternalScmProvider.class);
            result = (ExternalScmRepositoryController) cons.newInstance(repository, this);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Expects a form-encoded body "payload=<url-encoded JSON>". It is decoded with the request's
     * charset, or UTF-8 when none is set, and the first "payload=" is then removed. For example,
     * "payload=%7B%22ref%22%3A%22refs%2Fheads%2Fmain%22%7D" becomes {"ref":"refs/heads/main"}
     * before it is mapped.
     */
    public ExternalPushObject getPushObject(final ExternalScmRequestWrapper request) throws IOException {
        String encoding = request.getCharacterEncoding();
        if (StringUtils.isBlank(encoding)) {
            encoding = "UTF-8";
        }
        String body = URLDecoder.decode(request.getBody(), encoding);
        body = body.replaceFirst("payload=", "");
        return objectMapper.readValue(body, ExternalPushObject.class);
    }

    public boolean validateRequest(final ExternalScmRequestWrapper request) throws ExternalScmException {
        try {
            final String event = request.getHeader(this.headerEventKey);
            final String signature = request.getHeader(this.headerSecretKey);
            // Uses the same event rule as GitLab: "push" or "push hook", ignoring case.
            if (StringUtils.isBlank(event) || StringUtils.isBlank(signature) ||
                ((!event.equalsIgnoreCase("push")) && (!event.equalsIgnoreCase("push hook")))
            ) {
                throw new ExternalScmException("Invalid token: '" + signature + "' or event type: " + event);
            }
            final String propertySecret = Config.getExternalRepositorySecret(this);
            // Uses the two-argument digest helper, and the result is compared as "sha1=" plus
            // lowercase hex.
            String encoded = ExternalScmProviderImpl.encodedHexString(propertySecret, request.getBody());
            encoded = "sha1=" + encoded.toLowerCase();
            if (StringUtils.isBlank(propertySecret) || !signature.toLowerCase().equalsIgnoreCase(encoded)) {
                throw new ExternalScmException("Invalid " + headerSecretKey + " :'" + signature.toLowerCase() + "' but the calculated: '" + encoded + "'. Please check the secret token.");
            }
            return true;
        } catch (ExternalScmException e) {
            throw e;
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return false;
        }
    }
}
