package bz.kakaduapps.recipesmanager.core.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Screen background: draws the wrapped drawable over this drawable's bounds. It has no intrinsic
 * size, so the background never makes the view it sits on larger.
 */
public class FastBackgroundDrawable extends Drawable {

    private final Drawable drawable;

    public FastBackgroundDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            // The wrapped drawable takes this one's bounds on every draw, so it follows a resized
            // view without a separate bounds callback.
            drawable.setBounds(getBounds());
            drawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // With nothing wrapped nothing is drawn, so the drawable reports itself transparent.
        return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }
}
