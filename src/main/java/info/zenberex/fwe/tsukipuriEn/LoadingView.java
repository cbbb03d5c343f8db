/*
 * An ImageView whose performClick runs the default click handling, then reports the click as
 * handled even when no listener is set.
 */
package info.zenberex.fwe.tsukipuriEn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LoadingView extends ImageView {

    public LoadingView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
