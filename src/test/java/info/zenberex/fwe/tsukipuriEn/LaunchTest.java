package info.zenberex.fwe.tsukipuriEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchBindsInterfaceAndSetsGameHeaders() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.mainWebView));
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("android"));
        assertEquals("gl", activity.webClient.requestHeaders.get("X-NOVEL-APPLICATION"));
        assertEquals("1", activity.webClient.requestHeaders.get("X-APPLICATION-VERSION"));
    }
}
