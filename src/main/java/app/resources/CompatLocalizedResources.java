/*
 * Wraps a Resources object through AppCompat's VectorEnabledTintResources so that string, text,
 * array and plural lookups go to a TextResolver, which returns a stored remote translation when
 * one exists and otherwise the bundled value. The getLocalized* methods call the superclass
 * getters directly, which gives the resolver a way back to the bundled values. Resource-name
 * lookups and the configuration pass straight through. The resolver is created only after the
 * superclass constructor has returned.
 */
package app.resources;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.widget.VectorEnabledTintResources;

public class CompatLocalizedResources extends VectorEnabledTintResources implements ResourceSource {
    /**
     * Set once in the constructor, and every overridden text getter delegates to it.
     */
    TextResolver resolver;

    @Override
    public String[] getLocalizedStringArray(int id) {
        // Calls super so the resolver's fallback reaches the bundled array; calling
        // this.getStringArray here would go back into the resolver and recurse without end.
        return super.getStringArray(id);
    }

    @Override
    public CharSequence getLocalizedText(int id) {
        return super.getText(id);
    }

    @Override
    public CharSequence getLocalizedQuantityText(int id, int quantity) {
        return super.getQuantityText(id, quantity);
    }

    @Override
    public Configuration getConfiguration() {
        return super.getConfiguration();
    }

    @Override
    public String getQuantityString(int id, int quantity) {
        // Uses the remote plural form if there is one, else the bundled one, then applies
        // toString, so a null result throws.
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
        // The resolver returns String elements, so arrays and plain text follow the same
        // remote-first order.
        return resolver.getTextArray(id);
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return resolver.formatQuantityString(id, quantity, formatArgs);
    }

    @Override
    public String getString(int id, Object... formatArgs) {
        return resolver.formatString(id, formatArgs);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        // Returns def only when the resolved text itself is null.
        return resolver.getTextOrDefault(id, def);
    }

    public CompatLocalizedResources(Context context, Resources resources) {
        super(context, resources);
        // Passing this as the ResourceSource routes fallbacks to the super getters above; building
        // the resolver also creates the shared LokaliseSdk instance if none exists.
        this.resolver = new TextResolver(context, this);
    }
}
