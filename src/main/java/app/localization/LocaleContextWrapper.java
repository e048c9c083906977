/*
 * Wraps a Context so that resource lookups and layout inflation go through localizing wrappers.
 * wrap() first calls LokaliseSdk.initDefaults(), attaches a non-null context to the SDK instance,
 * and then returns the wrapper. getResources() builds one Resources wrapper on first use and keeps
 * it. getSystemService() returns one cached InflaterWrapper for the layout inflater service and
 * defers every other service to the base context.
 */
package app.localization;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.LayoutInflater;

import app.resources.CompatLocalizedResources;
import app.resources.LocalizedResources;
import app.resources.LokaliseSdk;

public class LocaleContextWrapper extends ContextWrapper {

    // CONSTRUCTORS
    public LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * A null context skips the SDK attachment but is still wrapped.
     */
    public static ContextWrapper wrap(Context context) {
        LokaliseSdk.initDefaults();

        if (context != null) {
            LokaliseSdk.getOrCreate(context).attachContext(context);
        }
        return new LocaleContextWrapper(context);
    }

    // FIELDS
    Resources  resources;
    InflaterWrapper inflater;

    @Override
    public Resources getResources() {
        // The readiness check runs only on the first call, so a later change in
        // LokaliseSdk.isReady() never replaces the cached instance.
        if (resources == null) {
            Resources base = super.getResources();
            if (LokaliseSdk.isReady()) {
                resources = new CompatLocalizedResources(getBaseContext().getApplicationContext(), base);
            }else {
                resources = new LocalizedResources(getBaseContext().getApplicationContext(), base);
            }
        }
        return resources;
    }

    @Override
    public Object getSystemService(String name) {
        // Hand out a single wrapping inflater bound to this context instead of the base one.
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                // Created from the base context's inflater on the first request, with this wrapper
                // passed in, and then reused.
                inflater = new InflaterWrapper(LayoutInflater.from(getBaseContext()), this, false);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }
}
