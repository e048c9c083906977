package app.callback;

import android.util.Log;

import app.network.SdkRequest;
import app.network.SdkResponse;

/**
 * Receives a request's response on the main thread.
 */
public abstract class ResponseCallback<T> {
    public void onResponse(SdkRequest request, SdkResponse<T> response) {
        Log.d("LokaliseSDK", request.tag + " answered with code " + response.getHttpResponse().getErrorCode());
    }
}
