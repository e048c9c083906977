package query;

import java.util.LinkedHashMap;

/**
 * Request parameters in the order they were put.
 */
public class ParamMap extends LinkedHashMap<String, String> {
    public ParamMap(int capacity) {
        super(capacity);
    }
}
