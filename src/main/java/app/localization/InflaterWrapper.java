package app.localization;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

/**
 * The LayoutInflater of a wrapping context: inflates as the platform's phone inflater does, with
 * the factories of the inflater it was made from. A view that takes a layout's android:text or
 * android:hint gets it read through the inflating context's Resources, so a stored translation
 * shows in it.
 */
public class InflaterWrapper extends LayoutInflater {
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * cloned tells whether it was made by cloneInContext, whose factories are wrapped already;
     * those of another inflater are wrapped here.
     */
    public InflaterWrapper(LayoutInflater original, Context newContext, boolean cloned) {
        super(original, newContext);
        if (!cloned && original.getFactory2() != null) {
            setFactory2(original.getFactory2());
        } else if (!cloned && original.getFactory() != null) {
            setFactory(original.getFactory());
        }
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new InflaterWrapper(this, newContext, true);
    }

    @Override
    public void setFactory(Factory factory) {
        super.setFactory(new LocalizingFactory(factory));
    }

    @Override
    public void setFactory2(Factory2 factory) {
        super.setFactory2(new LocalizingFactory(factory));
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return localize(view, attrs);
                }
            } catch (ClassNotFoundException e) {
                // not in this package: try the next one
            }
        }
        return localize(super.onCreateView(name, attrs), attrs);
    }

    /**
     * Sets the layout's text and hint resources again, read through the inflating context's
     * Resources, which give a stored translation where there is one and the bundled text else.
     */
    private View localize(View view, AttributeSet attrs) {
        int text = attrs.getAttributeResourceValue(ANDROID, "text", 0);
        int hint = attrs.getAttributeResourceValue(ANDROID, "hint", 0);
        if (view instanceof TextView && text != 0) {
            ((TextView) view).setText(getContext().getResources().getText(text));
        }
        if (view instanceof TextView && hint != 0) {
            ((TextView) view).setHint(getContext().getResources().getText(hint));
        }
        if (view instanceof TextInputLayout && hint != 0) {
            ((TextInputLayout) view).setHint(getContext().getResources().getText(hint));
        }
        return view;
    }

    /**
     * A factory (AppCompat's or Material's among them) whose views are localized. A view with a
     * text or hint that it leaves to the inflater is created here, as the inflater would create it.
     */
    private class LocalizingFactory implements Factory2 {
        private final Factory factory;

        LocalizingFactory(Factory factory) {
            this.factory = factory;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            View view = factory instanceof Factory2 ? ((Factory2) factory).onCreateView(parent, name, context, attrs)
                    : factory.onCreateView(name, context, attrs);
            if (view != null) {
                return localize(view, attrs);
            }
            if (attrs.getAttributeResourceValue(ANDROID, "text", 0) == 0 && attrs.getAttributeResourceValue(ANDROID, "hint", 0) == 0) {
                return null;
            }
            try {
                return name.indexOf('.') == -1 ? InflaterWrapper.this.onCreateView(parent, name, attrs) : localize(createView(name, null, attrs), attrs);
            } catch (ClassNotFoundException e) {
                return null; // the inflater reports it
            }
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }
    }
}
