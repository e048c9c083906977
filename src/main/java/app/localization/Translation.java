/*
 * Parses one stored translation value into styled text according to a type code. Code 0 treats the
 * value as a single HTML string, 1 as a JSON array of HTML strings, and 2 as a JSON object whose
 * values are HTML strings. The constructor fills only the field for that code, so the other two
 * getters return null. Any other code leaves all three fields null.
 */
package app.localization;

import android.text.Html;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Translation {

    public Translation(int type, String val) {
        switch (type) {
            case 0:
                this.text = Html.fromHtml(val);
                break;
            case 1:
                try {
                    // If the JSON itself is invalid, the exception is printed and array stays
                    // null.
                    JSONArray array = new JSONArray(val);
                    int l = array.length();
                    this.array = new CharSequence[l];
                    for (int x = 0; x < l; x++) {
                        // A failure inside the loop leaves the array allocated, with later slots
                        // null.
                        String json = array.getString(x);
                        this.array[x] = Html.fromHtml(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    JSONObject json = new JSONObject(val);
                    Iterator<String> iterator = json.keys();
                    // The map is sized to the key count; a failure part way through leaves only
                    // the entries added so far.
                    this.map = new HashMap<>(json.length());
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        this.map.put(key, Html.fromHtml(json.getString(key)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Field initializers run before the constructor body, so these nulls never overwrite parsed
     * values.
     */
    private Map<String, CharSequence> map = null;
    public Map<String, CharSequence> getMap() {
        return map;
    }

    private CharSequence[] array = null;
    public CharSequence[] getArray() {
        return array;
    }

    private  CharSequence text = null;
    public CharSequence getText() {
        return text;
    }
}
