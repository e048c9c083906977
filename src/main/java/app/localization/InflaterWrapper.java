package app.localization;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The LayoutInflater of a wrapping context: inflates as the platform's phone inflater does, with
 * the factories of the inflater it was made from, for views that read their context's Resources.
 */
public class InflaterWrapper extends LayoutInflater {
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

    /**
     * cloned tells whether it was made by cloneInContext.
     */
    public InflaterWrapper(LayoutInflater original, Context newContext, boolean cloned) {
        super(original, newContext);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new InflaterWrapper(this, newContext, true);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
                // not in this package: try the next one
            }
        }
        return super.onCreateView(name, attrs);
    }
}
