// Stand-in for Firebase JobDispatcher (see FirebaseJobDispatcher).
package com.firebase.jobdispatcher;

import android.app.Service;

public final class Job implements JobParameters {
    private final String tag;
    private final String service;
    final int lifetime;
    final boolean replaceCurrent;

    private Job(Builder builder) {
        tag = builder.tag;
        service = builder.service.getName();
        lifetime = builder.lifetime;
        replaceCurrent = builder.replaceCurrent;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getService() {
        return service;
    }

    public static final class Builder {
        private Class<? extends Service> service;
        private String tag;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private boolean replaceCurrent;

        public Builder setService(Class<? extends Service> service) {
            this.service = service;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        /**
         * build validates nothing here, unlike the library's builder, which throws on an invalid
         * job. Here an unset service gives a NullPointerException instead.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
