/*
 * Wraps an incoming Slack request and pulls out the verification token, Slack user id, team id and
 * response URL at construction. Three input shapes are handled: a JSON body, a form field
 * "payload" holding JSON, or plain form fields. A JSON body is read once from the underlying
 * stream and cached, and getInputStream and getReader replay that cached text so later readers
 * still see the content. isValidToken compares the extracted token with the configured workspace
 * verification token. Parse failures are only logged and leave the fields null, so the token check
 * then fails.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.slack.config.SlackWorkspaceConfig;
import com.oblavel.codebeamer.chatops.slack.vo.SlackVerifiableRequest;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Wrapper around the HTTP request to provide additional information to the
 * request<br/>
 * <br/>
 *
 *
 */
public class SlackRequestWrapper extends SecurityRequestWrapper {
    private static final Logger logger = Logger.getLogger(SlackRequestWrapper.class);

    /**
     * One mapper shared by all instances for reading the Slack JSON.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Set only for an exact "application/json" content type; null otherwise.
     */
    private String body;
    /**
     * Set only for form requests; null for JSON and other content types, and getParameterMap then
     * returns null.
     */
    private Map<String, String[]> params;
    private String token;
    private String slackUserId;
    private String slackTeamId;
    private String responseUrl;

    public SlackRequestWrapper(HttpServletRequest request) {
        super(request);
        try {
            // Content types are compared exactly, so a value with parameters, such as
            // "application/json; charset=utf-8", matches neither branch and all fields stay null.
            if ("application/json".equals(request.getContentType())) {
                // Consumes the underlying stream here; the cached text is what getInputStream
                // later replays.
                this.body = getRequestBody();
                SlackVerifiableRequest data = mapper.readValue(body, SlackVerifiableRequest.class);
                this.token = data.getToken();
                // A nested user or team object is used when present; otherwise the flat user_id
                // and team_id fields are used.
                this.slackUserId = data.getUser() != null ? data.getUser().getId() : data.getUser_id();
                this.slackTeamId = data.getTeam() != null ? data.getTeam().getId() : data.getTeam_id();
                this.responseUrl = data.getResponse_url();
            } else if ("application/x-www-form-urlencoded".equals(request.getContentType())) {
                this.params = request.getParameterMap();
                // Form posts carrying a "payload" field hold JSON in that field and are parsed
                // like a JSON body.
                String payload = this.getParameter("payload");
                if (payload != null) {
                    SlackVerifiableRequest data = mapper.readValue(payload, SlackVerifiableRequest.class);
                    this.token = data.getToken();
                    this.slackUserId = data.getUser() != null ? data.getUser().getId() : data.getUser_id();
                    this.slackTeamId = data.getTeam() != null ? data.getTeam().getId() : data.getTeam_id();
                    this.responseUrl = data.getResponse_url();
                } else {
                    // Without a payload field, the values are read directly from the form fields.
                    this.token = getParameter("token");
                    this.slackUserId = getParameter("user_id");
                    this.slackTeamId = getParameter("team_id");
                    this.responseUrl = getParameter("response_url");
                }
            }
        } catch (JsonParseException jpe) {
            logger.warn("Slack request does not have the appropriate format!", jpe);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }

    public boolean isValidToken() {
        // Returns false when there is no workspace config or the configured token is blank, so
        // every request is rejected until a token is set.
        SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();
        if(workspaceConfig != null){
            String verificationToken = workspaceConfig.getVerificationToken();
            if (StringUtils.isNotBlank(verificationToken)) {
              // For example, a configured token "abc" with a request token of null or "abd" gives
              // false.
              return verificationToken.equals(this.token);
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletRequestWrapper#getInputStream()
     */
    @Override
    public ServletInputStream getInputStream() throws IOException {
        // A null or blank body yields an empty stream rather than null.
        byte[] bytes = new byte[0];
        if (StringUtils.isNotBlank(this.body)){
            bytes = this.body.getBytes();
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        ServletInputStream servletInputStream = new ServletInputStream() {
            // Delegates to the in-memory stream, which returns -1 once the cached body is used up.
            public int read ()
            throws IOException {
                return byteArrayInputStream.read();
            }

            @Override
            public boolean isFinished() {
                // True as soon as no cached bytes remain.
                return byteArrayInputStream.available() > 0 ? false : true;
            }

            @Override
            public boolean isReady() {
                // The data is already in memory, so reads never block; the read listener is
                // ignored.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }
        };
        return servletInputStream;
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletRequestWrapper#getReader()
     */
    @Override
    public BufferedReader getReader() throws IOException {
        // Built on getInputStream, so each call starts a fresh reader at the beginning of the
        // cached body.
        return new BufferedReader(new InputStreamReader(getInputStream()));
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletRequestWrapper#getParameterMap()
     */
    @Override
    public Map<String, String[]> getParameterMap() {
        // Returns the map captured at construction instead of delegating to the wrapped request.
        return params;
    }

    public String getBody(){
        return this.body;
    }

    /**
     * Reads the wrapped request's stream, not this class's override, which would replay a body
     * that has not been set yet. Returns null on an IOException.
     */
    private String getRequestBody () {
        try {

            InputStream inputStream = this.getRequest().getInputStream();
            return IOUtils.toString(inputStream);

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String getSlackUserId() {
        return slackUserId;
    }

    public String getSlackTeamId() {
        return slackTeamId;
    }

    public String getToken() {
        return token;
    }

    public String getResponseUrl() {
        return responseUrl;
    }
}
