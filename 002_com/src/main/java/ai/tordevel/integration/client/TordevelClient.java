package ai.tordevel.integration.client;

import ai.tordevel.integration.client.model.ActionedResource;
import ai.tordevel.integration.client.model.IndexResourcesPayload;
import ai.tordevel.integration.client.model.PayloadStorageReference;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hc.client5.http.HttpRequestRetryStrategy;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TimeValue;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TordevelClient is responsible for sending resources to be indexed by the AI learning engine.
 * It handles OAuth2 authentication, batching of resources, and periodic retry mechanisms.
 */
public class TordevelClient {
    private static final Logger logger = LogManager.getLogger(TordevelClient.class);

    private static final int MAX_RETRIES = 3;
    private static final int BACKOFF_TIME_MS = 2000;
    private static final String UPLOAD_URL_ENDPOINT = "/storage/upload-url";
    public static final String INDEX_URL_ENDPOINT = "/ai/index";

    private final Long maxPayloadSize;
    private OAuth2Client oauth2Client;

    private final String baseUrl;
    private final ObjectMapper mapper;
    private final LinkedBlockingQueue<ActionedResource> batchQueue = new LinkedBlockingQueue<>();

    private final AtomicLong itemsSentSuccessfully = new AtomicLong(0);
    private final AtomicLong itemsFailedToSend = new AtomicLong(0);
    private String lastErrorMessage;

    private final int maxItems;
    private final long maxWaitTime;
    private final Date statsSince = new Date();

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private CloseableHttpClient httpClient;

    /**
     * Constructs an instance of the TordevelClient with the provided configuration.
     *
     * @param clientId      the client ID for OAuth2 authentication
     * @param clientSecret  the client secret for OAuth2 authentication
     * @param tokenUrl      the token endpoint for OAuth2
     * @param baseUrl       the base URL of the resources management API
     * @param maxItems      the maximum number of items to send in a single batch
     * @param maxWaitTime   the maximum amount of time (in milliseconds) to wait before sending a batch
     * @param userAgent     the user agent string for the HTTP client
     * @param maxPayloadSize the maximum payload size in bytes for sending resources
     */
    public TordevelClient(String clientId, String clientSecret, String tokenUrl, String baseUrl, int maxItems, long maxWaitTime, String userAgent, Long maxPayloadSize) {
        this.baseUrl = baseUrl;
        this.mapper = new ObjectMapper();
        this.mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"));
        this.maxItems = maxItems;
        this.maxWaitTime = maxWaitTime;
        // A null size falls back to 220 KiB (225,280 bytes); passing -1 turns the size check off,
        // so every payload is posted inline.
        this.maxPayloadSize = Optional.ofNullable(maxPayloadSize).orElse(220 * 1024L);

        // Use PoolingHttpClientConnectionManager and add retry strategy
        this.httpClient = HttpClients.custom()
                .setConnectionManager(new PoolingHttpClientConnectionManager())
                .setRetryStrategy(createRetryStrategy()) // Set retry strategy using HttpRequestRetryStrategy
                .evictIdleConnections(TimeValue.ofSeconds(30)) // Evict idle connections after 30 seconds
                .evictExpiredConnections() // Evict expired connections
                .setUserAgent(userAgent)
                .build();

        this.oauth2Client = new OAuth2Client(httpClient, clientId, clientSecret, tokenUrl);

        // Start scheduled task to periodically send batches
        scheduleBatchSender();
    }

    /**
     * Adds a new resource to the batch queue. If the queue reaches the maximum number of items, the batch will be sent.
     *
     * @param resource the resource to add to the batch.
     */
    public void addResourceToBatch(ActionedResource resource) {
        // Both this caller's thread and the scheduler thread may call sendBatch. drainTo on the
        // blocking queue keeps any resource from going into two batches.
        batchQueue.add(resource);
        logger.debug("Added resource to batch queue. Current queue size: {}", batchQueue.size());

        // Send batch if max items reached
        if (batchQueue.size() >= maxItems) {
            sendBatch();
        }
    }

    /**
     * Schedules the batch sender to run periodically based on the configured max wait time.
     */
    private void scheduleBatchSender() {
        // scheduleAtFixedRate rejects a maxWaitTime of zero or less, so the constructor throws in
        // that case. A run that overruns the period delays the next run instead of overlapping it.
        scheduler.scheduleAtFixedRate(() -> {
            if (!batchQueue.isEmpty()) {
                sendBatch();
            }
        }, maxWaitTime, maxWaitTime, TimeUnit.MILLISECONDS);
        logger.info("Batch sender scheduled to run every {} milliseconds.", maxWaitTime);
    }

    /**
     * Sends the current batch of resources to the server.
     */
    private void sendBatch() {
        // Drains at most maxItems, so one call never sends more than a single batch even if the
        // queue has grown past that. The rest waits for the next trigger.
        List<ActionedResource> batch = new ArrayList<>(maxItems); // Pre-size the batch
        batchQueue.drainTo(batch, maxItems);

        if (!batch.isEmpty()) {
            logger.info("Sending batch of {} resources.", batch.size());
            try {
                // The drained resources are not re-queued on failure. A failed batch is dropped,
                // and only lastErrorMessage and the log record it.
                indexResources(batch);
            } catch (Exception e) {
                // lastErrorMessage is written from more than one thread without synchronization
                // and holds only the most recent failure.
                lastErrorMessage = "Failed to send batch of resources: " + e.getMessage();
                logger.error("Error sending batch of resources", e);
            }
        }
    }

    /**
     * Sends a list of resources to be indexed by the AI learning engine.
     *
     * @param resources the list of resources to be indexed
     * @throws Exception if an error occurs during the request
     */
    public void indexResources(List<ActionedResource> resources) throws Exception {
        String accessToken = oauth2Client.getAccessToken();
        // orElseThrow fails the whole batch when the token carries no system ID claim, before
        // anything is serialized or sent.
        String systemId = oauth2Client.getSystemId().orElseThrow();

        IndexResourcesPayload payload = new IndexResourcesPayload(systemId, resources);
        String payloadString = mapper.writeValueAsString(payload);
        byte[] payloadBytes = payloadString.getBytes(StandardCharsets.UTF_8);

        // Check if the payload exceeds the maximum size allowed
        StringEntity entity;
        // A payload over the limit is stored first and only a small key-and-system reference is
        // posted to the index endpoint. Example: a 300 KiB payload with the default limit takes
        // this path, and 220 KiB exactly does not.
        if (this.maxPayloadSize != -1 && payloadBytes.length > this.maxPayloadSize) {
            logger.info("Payload size is {}KB, exceeding the {}KB limit. Using upload URL.", payloadBytes.length / 1024, this.maxPayloadSize / 1024);

            // Generate upload URL and get the key from the response
            String uploadURLResponse = generateUploadURL(httpClient);
            // The upload-URL response must be a JSON object with "url" and "key" fields. A null
            // body or a missing field fails here and the batch is not indexed.
            ObjectNode uploadURLObject = (ObjectNode) mapper.readTree(uploadURLResponse);
            String uploadURL = uploadURLObject.get("url").asText();
            String key = uploadURLObject.get("key").asText();

            // Upload the payload to the generated upload URL
            uploadPayload(uploadURL, payloadString);

            // Create the new payload reference
            PayloadStorageReference payloadReference = new PayloadStorageReference(key, systemId);
            entity = new StringEntity(mapper.writeValueAsString(payloadReference), ContentType.APPLICATION_JSON);
        } else {
            entity = new StringEntity(payloadString, ContentType.APPLICATION_JSON);
        }

        // Send the entity in the POST request
        HttpPost post = new HttpPost(baseUrl + INDEX_URL_ENDPOINT);
        post.setEntity(entity);
        post.setHeader("Authorization", "Bearer " + accessToken);

        try (CloseableHttpResponse response = httpClient.execute(post)) {
            // Failures count against itemsFailedToSend only when the index call returns a status.
            // Token, serialization and upload-URL errors throw earlier and leave both counters
            // unchanged.
            if (response.getCode() < 200 || response.getCode() >= 300) {
                itemsFailedToSend.addAndGet(resources.size());
                logger.error("Failed to index resources. Status code: {}", response.getCode());
                throw new CommunicationException("Failed to index resources. Status code: " + response.getCode());
            }
            itemsSentSuccessfully.addAndGet(resources.size());
            logger.info("Successfully sent {} resources to be indexed", resources.size());
        }
    }

    /**
     * Requests an upload URL for the payload using Apache HttpClient 5.
     * @param client The HTTP client to use for the request.
     * @return The response body holding the upload URL and storage key, or null if there is none.
     * @throws Exception if there is an error during the request.
     */
    private String generateUploadURL(CloseableHttpClient client) throws Exception {
        HttpPost post = new HttpPost(baseUrl + UPLOAD_URL_ENDPOINT);
        post.setHeader("Authorization", "Bearer " + oauth2Client.getAccessToken());

        try (CloseableHttpResponse response = client.execute(post)) {
            if (response.getCode() < 200 || response.getCode() >= 300) {
                throw new RuntimeException("Failed to get upload URL. Status code: " + response.getCode());
            }

            HttpEntity entity = response.getEntity();
            return entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;
        }
    }

    /**
     * Uploads the payload to the given URL using Apache HttpClient 5.
     * @param uploadURL The URL to upload the payload to.
     * @param payload The payload to upload.
     * @throws Exception if there is an error during the request.
     */
    private void uploadPayload(String uploadURL, String payload) throws Exception {
        HttpPut put = new HttpPut(uploadURL);
        put.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));

        // A non-2xx upload status throws, so no reference is posted for a key whose upload did
        // not succeed.
        try (CloseableHttpResponse response = httpClient.execute(put)) {
            if (response.getCode() < 200 || response.getCode() >= 300) {
                logger.error("Failed to upload payload. Status code: {}", response.getCode());
                throw new CommunicationException("Failed to upload payload. Status code: " + response.getCode());
            } else {
                logger.info("Payload successfully uploaded to upload URL.");
            }
        }
    }

    /**
     * Shuts down the batch sender and closes any resources.
     */
    public void close() {
        // Ensure last batch is sent before shutting down
        while (!batchQueue.isEmpty()) {
            sendBatch();
        }

        // Shutdown scheduler gracefully
        scheduler.shutdown();
        // Waits up to 60 s for an in-flight scheduled send before forcing shutdown. The loop
        // above sends batches of at most maxItems resources until the queue is empty.
        try {
            if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    // Package-private setters for testing
    void setHttpClient(CloseableHttpClient mockHttpClient) {
        this.httpClient = mockHttpClient;
    }

    void setOauth2Client(OAuth2Client mockOauth2Client) {
        this.oauth2Client = mockOauth2Client;
    }

    public Long getItemsSentSuccessfully() {
        return itemsSentSuccessfully.get();
    }

    public Long getItemsFailedToSend() {
        return itemsFailedToSend.get();
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public Long getQueuedItems() {
        return (long) batchQueue.size();
    }

    public Date getStatsSince() {
        return statsSince;
    }

    // Retry strategy handling both IOExceptions and HTTP status codes
    private HttpRequestRetryStrategy createRetryStrategy() {
        return new HttpRequestRetryStrategy() {
            @Override
            public boolean retryRequest(HttpRequest httpRequest, IOException exception, int executionCount, HttpContext context) {
                // executionCount starts at 1, so with MAX_RETRIES = 3 a request runs at most 4
                // times.
                if (executionCount > MAX_RETRIES) {
                    return false; // Stop retrying after max retries
                }
                logger.warn("Retrying request to {} (attempt {}/{}). Error: {}", httpRequest.getRequestUri(), executionCount, MAX_RETRIES, exception.getMessage());
                return true; // Retry for IOException
            }

            @Override
            public boolean retryRequest(HttpResponse response, int executionCount, HttpContext context) {
                int statusCode = response.getCode();
                // Every non-2xx response is retried, including 4xx and the POST to the index
                // endpoint. A POST the server already accepted may therefore run again.
                if (statusCode >= 200 && statusCode < 300) {
                    return false; // HTTP 2xx: success, no retry needed
                }
                if (executionCount <= MAX_RETRIES) {
                    HttpRequest request = (HttpRequest) context.getAttribute("http.request");
                    if (request != null) {
                        logger.warn("Retrying request to {} due to status code {} (attempt {}/{}).", request.getRequestUri(), statusCode, executionCount, MAX_RETRIES);
                    } else {
                        logger.warn("Retrying request to unknown URL due to status code {} (attempt {}/{}).", statusCode, executionCount, MAX_RETRIES);
                    }
                    return true; // Retry for any non-2xx status code
                }
                return false; // Stop retrying after max retries
            }

            @Override
            public TimeValue getRetryInterval(HttpResponse response, int executionCount, HttpContext context) {
                // Waits are 2 s, 4 s and 8 s for counts 1 to 3. This delay covers only
                // status-based retries; IOException retries use the strategy's own timing.
                return TimeValue.ofMilliseconds(BACKOFF_TIME_MS * (long) Math.pow(2, executionCount - 1)); // Exponential backoff
            }
        };
    }

}
