package app.api;

import com.google.gson.annotations.SerializedName;

import app.network.SdkRequest;

public final class ProjectConfig {

    /**
     * Asks which translation bundle is current for the project in the request headers.
     */
    public static final SdkRequest updateRequest =
            new SdkRequest("ProjectUpdate", SdkRequest.Method.GET, "/update", null, ProjectUpdate.class);

    public static class ProjectUpdate {
        public ProjectUpdateData data;

        public static class ProjectUpdateData {
            @SerializedName("bundle_id")
            public long bundleId;
        }
    }
}
