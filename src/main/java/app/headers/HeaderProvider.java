package app.headers;

import java.util.Map;

/**
 * Asked for the default headers of every request.
 */
public interface HeaderProvider {
    Map<String, String> getHeaders();
}
