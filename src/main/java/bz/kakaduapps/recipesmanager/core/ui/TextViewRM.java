/*
 * Applies the app-wide main typeface to every instance from each constructor, and keeps the
 * default typeface when that font is null.
 */
package bz.kakaduapps.recipesmanager.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import bz.kakaduapps.recipesmanager.core.RMApp;

public class TextViewRM extends TextView {

    public TextViewRM(Context context) {
        super(context);
        init();
    }

    public TextViewRM(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewRM(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * This runs during construction, from the superclass constructor path, before any subclass
     * field initializers have run.
     */
    protected void init() {
        if (RMApp.fontMain != null)
            setTypeface(RMApp.fontMain);
    }
}
