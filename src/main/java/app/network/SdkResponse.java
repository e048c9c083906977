package app.network;

import response.HttpResponse;

public class SdkResponse<T> {
    private final HttpResponse httpResponse;
    private final T body;

    public SdkResponse(HttpResponse httpResponse, T body) {
        this.httpResponse = httpResponse;
        this.body = body;
    }

    /**
     * The parsed body, null when the body was no JSON of the request's type.
     */
    public T body() {
        return body;
    }

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }
}
