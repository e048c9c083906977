/*
 * Plain Resources subclass with the same lookup routing as the AppCompat wrapper: text, string,
 * array and plural getters ask a TextResolver, which prefers a stored remote translation, and the
 * getLocalized* methods give the resolver direct access to the bundled values. It is built from
 * the context's assets together with another Resources object's display metrics and configuration.
 * Formatted getters resolve the text first and then format it. Name lookups and getConfiguration
 * are passed through unchanged.
 */
package app.resources;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class LocalizedResources extends Resources implements ResourceSource {
    /**
     * Assigned after super() in the second constructor; each overridden getter relies on it.
     */
    TextResolver resolver;

    @Override
    public String[] getLocalizedStringArray(int id) {
        // Must call super, because this.getStringArray goes to the resolver, whose fallback comes
        // back here.
        return super.getStringArray(id);
    }

    @Override
    public CharSequence getLocalizedText(int id) {
        return super.getText(id);
    }

    @Override
    public CharSequence getLocalizedQuantityText(int id, int quantity) {
        // Bundled plural lookup; the resolver also calls it with the plural category id to get the
        // key.
        return super.getQuantityText(id, quantity);
    }

    @Override
    public Configuration getConfiguration() {
        return super.getConfiguration();
    }

    @Override
    public String getQuantityString(int id, int quantity) {
        return resolver.getQuantityString(id, quantity);
    }

    @Override
    public CharSequence getQuantityText(int id, int quantity) {
        return resolver.resolveQuantityText(id, quantity);
    }

    @Override
    public String getResourceEntryName(int id) {
        return super.getResourceEntryName(id);
    }

    @Override
    public String getResourceName(int id) {
        return super.getResourceName(id);
    }

    @Override
    public String getResourcePackageName(int id) {
        return super.getResourcePackageName(id);
    }

    @Override
    public String getResourceTypeName(int id) {
        return super.getResourceTypeName(id);
    }

    @Override
    public String getString(int id) {
        return resolver.getStringValue(id);
    }

    @Override
    public String[] getStringArray(int id) {
        return resolver.getStringArrayValue(id);
    }

    @Override
    public CharSequence getText(int id) {
        return resolver.resolveText(id);
    }

    @Override
    public CharSequence[] getTextArray(int id) {
        return resolver.getTextArray(id);
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return resolver.formatQuantityString(id, quantity, formatArgs);
    }

    @Override
    public String getString(int id, Object... formatArgs) {
        // The resolver formats with the locale of getConfiguration, so the override of that method
        // is what it reads.
        return resolver.formatString(id, formatArgs);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        // Returns def only if the resolver produces null, for example when a stored entry has null
        // text.
        return resolver.getTextOrDefault(id, def);
    }

    public LocalizedResources(Context context, Resources resources) {
        // Copies display metrics and configuration from the given Resources but takes its assets
        // from the context.
        this(context.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration(), context);
    }

    public LocalizedResources(AssetManager assets, DisplayMetrics metrics, Configuration config, Context context) {
        super(assets, metrics, config);
        // Passes this as the ResourceSource; this also gets or creates the shared LokaliseSdk
        // instance.
        this.resolver = new TextResolver(context, this);
    }
}
