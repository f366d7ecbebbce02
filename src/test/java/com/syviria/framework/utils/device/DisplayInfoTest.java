/*
 * Builds an activity under Robolectric screen qualifiers for an extra-large, landscape, hdpi
 * display and checks what DisplayInfo reads from it: orientation, tablet size, the pixel sides,
 * and the width in dp.
 */
package com.syviria.framework.utils.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DisplayInfoTest {

    @Test
    @Config(qualifiers = "xlarge-land-hdpi")
    public void readsTheScreenOfATabletInLandscape() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayInfo info = new DisplayInfo(activity);
        assertTrue(info.isLandscape());
        assertTrue(info.isTablet());
        assertTrue(info.getWidthPixels() > info.getHeightPixels());
        // hdpi density is 1.5, so the dp width is the pixel width divided by 1.5; for example,
        // 1920 px gives 1280 dp, within 0.01.
        assertEquals(info.getWidthPixels() / 1.5f, info.getWidthDp(), 0.01f);
    }
}
