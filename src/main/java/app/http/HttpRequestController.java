/*
 * Runs SdkRequest objects over HttpURLConnection through one process-wide instance that initialize
 * creates exactly once. execute appends GET parameters to the URL or streams them as a POST body.
 * It adds default headers, the request id, the retry count and an optional X-WSSE header whose
 * time comes from cache.timeSync, then reads the body and status and derives an error code. Some
 * error codes trigger one server-time resync, status 202 triggers polling, and socket timeouts
 * trigger up to five retries, all by calling execute again. Cancellation is checked between steps
 * and makes execute return null.
 */
package app.http;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.ErrorParser;
import app.util.StringUtils;
import response.HttpResponse;
import session.SessionStore;
import auth.AuthProvider;
import app.headers.HeaderProvider;
import auth.WsseProvider;
import app.network.SdkRequest;
import query.ParamMap;
import encoding.JsonParser;
import encoding.UrlEncoder;
import org.json.JSONObject;
import app.storage.PreferenceStorage;

public class HttpRequestController {
    /**
     * Set only by initialize, which throws if it is already non-null.
     */
    private static HttpRequestController instance;

    private Context context;
    /**
     * Holds timeSync: syncServerTime writes its offset and applyWsseHeader reads its time. It is
     * backed by preferences named "http_controller".
     */
    ResponseCache cache;
    HeaderProvider defaultHeaders;
    AuthProvider authProvider;

    /**
     * execute answers any request whose delay exceeds this with error 408, without opening a
     * connection.
     */
    private static int maxDelay = 40;
    /**
     * JSON field read from a 202 body and sent back as the only query parameter of the follow-up
     * GET.
     */
    private String requestKeyName = "request_key";

    SessionStore sessionStore;

    private HttpRequestController(Context c) {
        // Uses the application context when there is one, so the singleton keeps that context
        // rather than the one passed in.
        if (c.getApplicationContext() != null)
            c = c.getApplicationContext();

        this.context = c;
        cache = new ResponseCache(new PreferenceStorage(c, "http_controller"));
        sessionStore = new SessionStore(context);
    }

    /**
     * Target type JsonParser fills from the "progress" field of a 202 body. Listeners receive null
     * when that parsing fails.
     */
    public static class Progress {

    }

    /**
     * Returns whether the header was added. addRequestProperty appends, so a key set twice is sent
     * with both values.
     */
    private boolean addHeader(HttpURLConnection conn, String key, String value) {
        if (!StringUtils.isEmpty(value, false)) {
            conn.addRequestProperty(key, value);
            return true;
        }
        return false;
    }

    private void applyDefaultHeaders(HttpURLConnection conn) {
        if (defaultHeaders != null) {
            for (Map.Entry<String, String> entry : defaultHeaders.getHeaders().entrySet())
                addHeader(conn, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns false when there is no provider, it is unavailable, or it is not a WsseProvider.
     * execute ignores the result, so a request asking for WSSE may still be sent without the
     * header.
     */
    private boolean applyWsseHeader(HttpURLConnection conn) {
        if (authProvider == null || !authProvider.isAvailable())
            return false;

        if (authProvider instanceof WsseProvider) {
            return addHeader(conn, "X-WSSE", ((WsseProvider) authProvider).buildHeader(cache.timeSync.getTime()));
        }
        return false;
    }

    public static int getMaxDelay() {
        return maxDelay;
    }

    private String readResponse(HttpURLConnection conn) throws IOException {
        InputStream responseStream;
        // Statuses of 400 and above are read from the error stream, because getInputStream throws
        // for them.
        if(conn.getResponseCode() >= 400) {
            responseStream = conn.getErrorStream();
        } else {
            responseStream = conn.getInputStream();
        }
        // An error status with no body has no error stream.
        if (responseStream == null) return "";

        BufferedReader bufReader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
        int c = 0;
        StringBuffer responseBuffer = new StringBuffer();

        // Reads one char at a time, decoded as UTF-8, until end of stream.
        while ((c = bufReader.read()) != -1) {
            responseBuffer.append((char) c);
        }
        return responseBuffer.toString();
    }

    /**
     * Must be called once before the instance is used; a second call throws instead of returning
     * the existing instance.
     */
    static synchronized HttpRequestController initialize(Context context) {
        if (instance != null)
            throw new RuntimeException("HTTPRequestController is already initialized!");

        instance = new HttpRequestController(context);
        return instance;
    }

    private void logWithLevel(int level, SdkRequest request, String name, String value) {
        // Every line is tagged with the request tag and path, and the session logger is flushed
        // after each write.
        Log.println(level, "HTTPRequest " + request.tag + " " + request.getPath(), name + ": " + value);
        sessionStore.logger.flush();
    }

    private void logAssert(SdkRequest request, String name, String value) {
        logWithLevel(Log.ASSERT, request, name, value);
    }

    private void logInfo(SdkRequest request, String name, String value) {
        logWithLevel(Log.INFO, request, name, value);
    }

    private void logHeaders(Map<String, List<String>>  headers, SdkRequest request) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey();
            List<String> vals = header.getValue();
            int cnt = vals.size();
            for (int i = 0 ; i < cnt; i++)
                // the WSSE header carries credentials and is not written to the log
                logInfo(request, name, "X-WSSE".equalsIgnoreCase(name) ? "***" : vals.get(i));
        }
    }

    /**
     * Parses an HTTP Date header in the US locale. Any parse failure or null input lands in the
     * empty catch block.
     */
    private void syncServerTime(String responseDate, SdkRequest request) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            Date d = dateFormat.parse(responseDate);

            Calendar calendar = Calendar.getInstance();
            // Server seconds minus device seconds plus 40. Example: server 1000 and device 900
            // give 1000 - 940 = 60, stored below as 60000 ms.
            long newOffset = (d.getTime() / 1000) - ((calendar.getTimeInMillis() / 1000) + 40L);

            logInfo(request, "Server time", (d.getTime() / 1000) + "");
            logInfo(request, "Device time", (calendar.getTimeInMillis() / 1000) + "");
            logInfo(request, "New offset", newOffset + "\n\n");

            cache.timeSync.setOffset(newOffset * 1000);
        } catch(Exception ex) {
            // missing or unparsable date: the offset stays as it was
        }
    }

    /**
     * Each caller in execute returns null when this is true, so a cancelled request yields no
     * response object.
     */
    private boolean isCancelled(SdkRequest request) {
        if (request.isCancelled()) {
            logAssert(request, "Request cancelled", Calendar.getInstance().getTimeInMillis() + "");
            return true;
        }
        return false;
    }

    /**
     * Recursion for resync, polling and timeout retries runs the whole method again. That means
     * the start listener fires again and the delay check repeats each time.
     */
    HttpResponse execute(SdkRequest request, String params) {
        if (isCancelled(request)) return null;

        if (request.getStartListener() != null)
            request.getStartListener().onStart(request);

        HttpURLConnection conn = null;
        HttpResponse res = new HttpResponse();

        // A delay from 1 to 40 sleeps a fixed 2000 ms whatever its value. An interrupt restores
        // the interrupt flag and the request continues.
        if (request.getDelay() > 0) {
            if (request.getDelay() > getMaxDelay()) {
                res.setErrorCode(408);
                return res;
            }
            else {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        String url = request.getUrl();
        // Used for both the connect and read timeouts. Example: 3 retries give 5000 + 6000 = 11000
        // ms.
        int timeout = 5000 + (request.getRetries() * 2000);

        try {
            if (request.getDelay() > 0 || request.getRetries() > 0)
                logAssert(request, "Request re-start", Calendar.getInstance().getTimeInMillis() + "");
            else
                logAssert(request, "Request start", Calendar.getInstance().getTimeInMillis() + "");

            logInfo(request, "Timeout value", timeout + "");

            logInfo(request, "URL", url);

            if (!StringUtils.isEmpty(params)) {
                logInfo(request, "Parameters", params);
            }

            // For GET the parameters go in the query string. For POST they are written as the body
            // further down.
            if (request.method == SdkRequest.Method.GET) {
                if (!StringUtils.isEmpty(params)) {
                    url += "?" + params;
                }

                logInfo(request, "Final URL", url);
                logInfo(request,  "Method", "GET");
            }

            if (isCancelled(request)) return null;

            URL connUrl = new URL(url);
            conn = (HttpURLConnection) connUrl.openConnection();

            if (isCancelled(request)) return null;

            applyDefaultHeaders(conn);

            addHeader(conn, "X-Request-Id", request.getRequestId());

            if (request.getRetries() > 0)
                addHeader(conn, "X-Retry", String.valueOf(request.getRetries()));

            if (request.wsse)
                applyWsseHeader(conn);

            conn.setUseCaches(false);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);

            if (isCancelled(request)) return null;

            if (request.method == SdkRequest.Method.POST) {
                logInfo(request,  "Method", "POST");
                conn.setRequestMethod("POST");

                if (!StringUtils.isEmpty(params)) {
                    // The length is counted in UTF-8 bytes, not chars; "a=é" is 3 chars but 4
                    // bytes. Fixed-length streaming requires exactly that many bytes to be
                    // written.
                    int postLength = params.getBytes("UTF-8").length;
                    conn.setRequestProperty("Content-Length", Integer.toString(postLength));

                    // Headers are logged before any connect, because getRequestProperties throws
                    // once the connection is open.
                    logHeaders(conn.getRequestProperties(), request);

                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(postLength);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    writer.write(params);
                    writer.flush();
                    writer.close();

                    os.close();
                } else {
                    logHeaders(conn.getRequestProperties(), request);
                }
            } else {
                logHeaders(conn.getRequestProperties(), request);
            }

            if (isCancelled(request)) return null;

            // readResponse opens the connection, so the body is read before the status code is
            // fetched.
            res.setBody(readResponse(conn));

            if (isCancelled(request)) return null;

            res.setStatusCode(conn.getResponseCode());

            if (isCancelled(request)) return null;

            // An empty body takes the HTTP status as its error code. Otherwise ErrorParser
            // supplies both the code and the message.
            if (StringUtils.isEmpty(res.getBody())) {
                res.setErrorCode(res.getStatusCode());
            } else {
                res.setErrorCode(ErrorParser.parseCode(res.getBody()));
                res.setErrorMessage(ErrorParser.parseMessage(res.getBody()));
            }

            logInfo(request, "Response status", res.getStatusCode() + "");

            logInfo(request, "Response text", res.getBody());

            // these error codes trigger one time sync with the server's Date header and a retry
            if (res.getErrorCode() == 100
                    || res.getErrorCode() == 101
                    || res.getErrorCode() == 1104
                    || res.getErrorCode() == 1105) {

                logAssert(request, "Server Date", conn.getHeaderField("Date"));

                // The resync and rerun happen only once per request. A second matching error
                // returns the response as it is.
                if (!request.isTimeSynced()) {
                    syncServerTime(conn.getHeaderField("Date"), request);
                    request.setTimeSynced(true);
                    return execute(request, params);
                } else {
                    return res;
                }

            } else if (res.getStatusCode() == 202) {
                // accepted: query again, by the returned request key if there is one
                if (request.method == SdkRequest.Method.POST) {
                    // The request switches to GET with the key as its only parameter only when the
                    // 202 body holds a non-empty key. Otherwise the same method and parameters are
                    // sent again.
                    String qId = null;
                    try {
                        JSONObject obj = new JSONObject(res.getBody());
                        qId = obj.optString(requestKeyName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!StringUtils.isEmpty(qId)) {
                        request.method = SdkRequest.Method.GET;
                        ParamMap paramMap = new ParamMap(1);
                        paramMap.put(requestKeyName, qId);
                        params = UrlEncoder.encode(paramMap);
                    }
                }

                if (request.getProgressListener() != null) {
                    Progress progress = null;
                    try {
                        progress = JsonParser.parse(new JSONObject(res.getBody()).optString("progress"), Progress.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    request.getProgressListener().onProgress(request, progress);
                }

                // The recursive result replaces res, so the caller gets the response from the
                // final, non-202 round.
                request.resetForRetry();
                request.clearBodyState();
                res = execute(request, params);
            } else {
                // Example: a 404 whose body makes ErrorParser return -1 ends with error code 404.
                // A 200 keeps -1.
                if (res.getStatusCode() != 200 && res.getErrorCode() == -1) {
                    res.setErrorCode(res.getStatusCode());
                }
            }
            return res;
        } catch (SocketTimeoutException e) {
            String className = e.getClass().getName();
            String msg = e.getLocalizedMessage() != null ? className + " - " + e.getMessage() : className;
            logInfo(request, "EXCEPTION", msg);
            // Retries while the count is below 5, and each retry adds 2000 ms to the timeout:
            // 5000, 7000, up to 15000 ms on the fifth retry. After that the result is 408.
            if (request.getRetries() < 5) {
                request.markRetry();
                return execute(request, params);
            } else {
                res.setErrorCode(408);
                return res;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            String className = ex.getClass().getName();
            String msg = ex.getLocalizedMessage() != null ? className + " - " + ex.getMessage() : className;
            logInfo(request, "EXCEPTION", msg);
            // Any other failure, such as a malformed URL or an I/O error, gives error code 0.
            res.setErrorCode(0);
            return res;
        } finally {
            // Each recursive call disconnects its own connection. The "Request end" line is
            // written only if delay and retries are still zero, which is no longer true after a
            // timeout retry.
            if (conn != null)
                conn.disconnect();

            if (!request.isCancelled() && request.getDelay() == 0 && request.getRetries() == 0)
                logAssert(request, "Request end", Calendar.getInstance().getTimeInMillis() + "");
        }
    }

    /**
     * Read on every execute; setting null stops default headers from being added.
     */
    void setDefaultHeaders(HeaderProvider provider) {
        this.defaultHeaders = provider;
    }
}
