package app.network;

import java.util.Map;
import java.util.UUID;

import app.http.HttpRequestController;

/**
 * One call of the SDK's API: its path, method, parameters and the state of its attempts.
 */
public class SdkRequest {
    public enum Method { GET, POST }

    public interface StartListener {
        void onStart(SdkRequest request);
    }

    public interface ProgressListener {
        void onProgress(SdkRequest request, HttpRequestController.Progress progress);
    }

    public String tag;
    public Method method;
    public boolean wsse;
    private final String path;
    private final Class<?> responseType;
    private Map<String, String> params;
    private String baseUrl = "";
    private final String requestId = UUID.randomUUID().toString();
    private int retries;
    private int delay;
    private boolean timeSynced;
    private boolean cancelled;
    private StartListener startListener;
    private ProgressListener progressListener;

    public SdkRequest(String tag, Method method, String path, Map<String, String> params, Class<?> responseType) {
        this.tag = tag;
        this.method = method;
        this.path = path;
        this.params = params;
        this.responseType = responseType;
    }

    public String getPath() {
        return path;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getUrl() {
        return baseUrl + path;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Class<?> getResponseType() {
        return responseType;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public StartListener getStartListener() {
        return startListener;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public int getRetries() {
        return retries;
    }

    /**
     * Counts a timed-out attempt; each one lengthens the next timeout.
     */
    public void markRetry() {
        retries++;
    }

    /**
     * The number of polls after a 202 so far; each waits before it connects.
     */
    public int getDelay() {
        return delay;
    }

    /**
     * Starts the next poll after a 202: one more delay, with a fresh count of timeouts.
     */
    public void resetForRetry() {
        delay++;
        retries = 0;
    }

    /**
     * The server has taken the body; the request keeps none of it for later attempts.
     */
    public void clearBodyState() {
        params = null;
    }

    public boolean isTimeSynced() {
        return timeSynced;
    }

    public void setTimeSynced(boolean timeSynced) {
        this.timeSynced = timeSynced;
    }
}
