/*
 * For each resource id, chooses between a translation held in the shared SDK's store and the
 * bundled value reached through ResourceSource. Text, arrays and plurals each pass their own
 * second argument (0, 1 and 2) to getTranslation. A found entry wins and the bundled value is the
 * fallback. The formatting methods resolve the text first and then apply String.format.
 */
package app.resources;

import android.content.Context;

import app.localization.Translation;

import java.util.Map;

public class TextResolver {
    LokaliseSdk lokalise;

    ResourceSource source;

    public TextResolver(Context context, ResourceSource source) {
        this.source = source;
        // Creating a resolver also creates the shared SDK instance if it does not exist yet.
        this.lokalise = LokaliseSdk.getOrCreate(context);
    }

    public String getQuantityString(int id, int quantity) {
        // Throws NullPointerException if the resolved text is null.
        return resolveQuantityText(id, quantity).toString();
    }

    public String formatQuantityString(int id, int quantity, Object... formatArgs) {
        // Formats with the default locale, unlike formatString, which uses the resource
        // configuration's locale.
        return String.format(getQuantityString(id, quantity), formatArgs);
    }

    public CharSequence resolveQuantityText(int id, int quantity) {
        Map<String, CharSequence> translation;
        // plural category key for this quantity, used to pick the matching remote form
        String categoryKey = source.getLocalizedQuantityText(AppResourceIds.pluralCategory, quantity).toString();
        // The bundled plural text is the result unless a remote map supplies a form.
        CharSequence text = source.getLocalizedQuantityText(id, quantity);
        Translation remote = lokalise.getTranslationStore().getTranslation(id, 2);
        if (!(remote == null || (translation = remote.getMap()) == null)) {
            // The exact category key is tried first, then "other", then the bundled text. Example:
            // if the key is "few" and the map holds only "other", the "other" text is returned.
            if (translation.containsKey(categoryKey)) {
                text = translation.get(categoryKey);
            } else if (translation.containsKey("other")) {
                text = translation.get("other");
            }
        }
        return text;
    }

    public String getStringValue(int id) {
        return resolveText(id).toString();
    }

    public String formatString(int id, Object... formatArgs) {
        return String.format(source.getConfiguration().locale, getStringValue(id), formatArgs);
    }

    public String[] getStringArrayValue(int id) {
        String[] textArray;
        CharSequence[] remoteArray;
        boolean isRemoteTranslation = false;
        Translation remote = lokalise.getTranslationStore().getTranslation(id, 1);
        // A remote array is copied element by element into Strings; without one, the bundled array
        // is returned.
        if (!(remote == null || (remoteArray = remote.getArray()) == null)) {
            textArray = new String[remoteArray.length];
            for (int index = 0; index < remoteArray.length; index++) {
                textArray[index] = remoteArray[index].toString();
            }
            isRemoteTranslation = true;
        } else {
            textArray = null;
        }
        if (!isRemoteTranslation) {
            return source.getLocalizedStringArray(id);
        }
        return textArray;
    }

    public CharSequence resolveText(int id) {
        Translation remote = lokalise.getTranslationStore().getTranslation(id, 0);
        if (remote != null) {
            // A stored entry is returned even if its text is null, and only getTextOrDefault
            // substitutes a default for that null.
            return remote.getText();
        }
        return source.getLocalizedText(id);
    }

    public CharSequence getTextOrDefault(int id, CharSequence defaultValue) {
        CharSequence text = resolveText(id);
        return text != null ? text : defaultValue;
    }

    public CharSequence[] getTextArray(int id) {
        // Returns the String[] from getStringArrayValue unchanged, which Java array covariance
        // allows as a CharSequence[].
        return getStringArrayValue(id);
    }
}
