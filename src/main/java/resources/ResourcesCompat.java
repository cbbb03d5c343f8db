/*
 * Resolves a color state list by passing the resource id and theme to Resources.getColorStateList,
 * so theme attributes in the list resolve against the given theme. An unknown id raises
 * Resources.NotFoundException to the caller.
 */
package resources;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class ResourcesCompat {
    private static final ThreadLocal<TypedValue> sTempTypedValue = new ThreadLocal<>();
    private static final WeakHashMap<Object, SparseArray<Object>>
            sColorStateCaches = new WeakHashMap<>(0 /* no initial capacity... */);
    private static final Object sColorStateCacheLock = new Object();

    public static ColorStateList getColorStateList(Resources res, int id,
            Resources.Theme theme) throws Resources.NotFoundException {
        return res.getColorStateList(id, theme);
    }
}
