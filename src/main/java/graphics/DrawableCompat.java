/*
 * Static helpers that pass tint list and tint mode straight to the Drawable's own setters; unwrap
 * hands back the very object it was given.
 */
package graphics;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class DrawableCompat {
    public static void setTintList(Drawable drawable,
            ColorStateList tint) {
            drawable.setTintList(tint);
    }

    public static void setTintMode(Drawable drawable,
            PorterDuff.Mode tintMode) {
            drawable.setTintMode(tintMode);
    }

    public static Drawable unwrap(Drawable drawable) {
        // Returns the original Drawable as is
        return drawable;
    }
}
