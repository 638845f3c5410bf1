package bz.kakaduapps.recipesmanager.core.utils;

import android.view.View;

/**
 * Helpers for list rows.
 */
public class ViewHelper {

    /**
     * Puts back what the adapters' row animation (alpha 0..1, scaleX and scaleY 0.5..1) changes,
     * so a recycled row that is not animated again shows fully.
     */
    public static void clear(View v) {
        // All three are reset, since an animation stopped midway can leave any of them below 1.
        v.setAlpha(1f);
        v.setScaleX(1f);
        v.setScaleY(1f);
    }
}
