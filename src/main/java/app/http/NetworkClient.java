package app.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callback.ResponseCallback;
import app.errors.SdkNotInitializedException;
import app.headers.HeaderProvider;
import app.network.SdkRequest;
import app.network.SdkResponse;
import encoding.JsonParser;
import encoding.UrlEncoder;
import response.HttpResponse;

/**
 * Runs the SDK's requests one at a time on a worker thread and answers on the main thread.
 */
public class NetworkClient {
    private static NetworkClient instance;

    private final HttpRequestController controller;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private String baseUrl;

    private NetworkClient(HttpRequestController controller) {
        this.controller = controller;
    }

    /**
     * The first call makes the client; later calls return it.
     */
    public static synchronized NetworkClient init(Context context) {
        if (instance == null) {
            instance = new NetworkClient(HttpRequestController.initialize(context));
        }
        return instance;
    }

    public static synchronized NetworkClient getInstance() {
        if (instance == null) {
            throw new SdkNotInitializedException("NetworkClient was not initialised!");
        }
        return instance;
    }

    /**
     * Requests go to the environment added last. The system property "lokalise.ota.url", where
     * set, stands for every environment's address.
     */
    public void addEnvironment(String name, String url) {
        baseUrl = System.getProperty("lokalise.ota.url", url);
    }

    public void setHeaderProvider(HeaderProvider provider) {
        controller.setDefaultHeaders(provider);
    }

    @SuppressWarnings("unchecked")
    public <T> void enqueue(final SdkRequest request, final ResponseCallback<T> callback) {
        request.setBaseUrl(baseUrl);
        worker.execute(() -> {
            HttpResponse res = controller.execute(request, UrlEncoder.encode(request.getParams()));
            if (res == null) return;
            T body = null;
            try {
                body = (T) JsonParser.parse(res.getBody(), request.getResponseType());
            } catch (Exception e) {
                // no JSON of the expected type: the callback gets the response without a body
            }
            SdkResponse<T> response = new SdkResponse<>(res, body);
            mainThread.post(() -> callback.onResponse(request, response));
        });
    }
}
