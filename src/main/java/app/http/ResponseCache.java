package app.http;

import app.preferences.LongPreference;
import app.storage.PreferenceStorage;

/**
 * What the HTTP engine keeps between requests.
 */
class ResponseCache {
    final TimeSync timeSync;

    ResponseCache(PreferenceStorage storage) {
        timeSync = new TimeSync(storage.longPreference("time_offset", 0L));
    }

    /**
     * The server's clock: the device clock plus the offset found at the last sync.
     */
    static class TimeSync {
        private final LongPreference offset;

        TimeSync(LongPreference offset) {
            this.offset = offset;
        }

        long getTime() {
            return System.currentTimeMillis() + offset.get();
        }

        void setOffset(long millis) {
            offset.putLong(millis);
        }
    }
}
