/*
 * Gives TextResolver access to the bundled strings, arrays, plurals and configuration, bypassing
 * the resolver-backed overrides.
 */
package app.resources;

import android.content.res.Configuration;

interface ResourceSource {
    String[] getLocalizedStringArray(int id);

    CharSequence getLocalizedText(int id);

    CharSequence getLocalizedQuantityText(int id, int quantity);

    Configuration getConfiguration();
}
