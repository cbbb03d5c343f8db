/*
 * Completion listener passed to MobileAds.initialize once consent allows ads; it keeps the
 * activity reference and does nothing on completion.
 */
package info.zenberex.fwe.tsukipuriEn;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class MobileAdsInitListener implements OnInitializationCompleteListener {
    final MainActivity mainActivity;
    MobileAdsInitListener(MainActivity mainActivity) {this.mainActivity = mainActivity;}

    @Override
    public void onInitializationComplete(final InitializationStatus initializationStatus) {
    }
}
