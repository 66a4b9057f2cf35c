/*
 * Checks MaterialThemeOverlay.wrapWithOverlay under Robolectric, starting from a light AppCompat
 * theme. An attribute set naming a dark overlay must yield a ContextThemeWrapper whose theme is
 * that overlay and whose isLightTheme is false. Wrapping a context that already carries the
 * overlay, or passing no overlay attribute, must hand back the very same context. An android:theme
 * on the view still decides lightness, while the wrapper's theme id stays the overlay's.
 */
package com.google.android.material.theme.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeOverlayTest {

    private static final int DARK = R.style.ThemeOverlay_AppCompat_Dark;

    /**
     * Resolves isLightTheme through the theme chain; a boolean attribute resolves with nonzero
     * data when true.
     */
    private static boolean isLight(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    /**
     * Only the first argument is used, as the view's android:theme; with none, the set carries
     * only the overlay.
     */
    private static AttributeSet overlay(String... themeOnView) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark");
        if (themeOnView.length > 0) {
            builder.addAttribute(android.R.attr.theme, themeOnView[0]);
        }
        return builder.build();
    }

    @Test
    public void wrapsTheContextWithTheOverlay() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light);
        Context wrapped = MaterialThemeOverlay.wrapWithOverlay(context, overlay(), 0, 0);
        assertEquals(DARK, ((ContextThemeWrapper) wrapped).getThemeResId());
        assertTrue(!isLight(wrapped));

        assertSame(wrapped, MaterialThemeOverlay.wrapWithOverlay(wrapped, overlay(), 0, 0));
        assertSame(context, MaterialThemeOverlay.wrapWithOverlay(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }

    @Test
    public void aThemeOnTheViewWinsOverTheOverlay() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light);
        Context wrapped = MaterialThemeOverlay.wrapWithOverlay(context, overlay("@style/ThemeOverlay.AppCompat.Light"), 0, 0);
        assertEquals(DARK, ((ContextThemeWrapper) wrapped).getThemeResId());
        assertTrue(isLight(wrapped));
    }
}
