/*
 * Wraps a context in the theme that a view's materialThemeOverlay attribute names, so a widget can
 * restyle itself from its own attributes. wrapWithOverlay reads that overlay first and returns the
 * context unchanged when none is set or when the context already carries it. Otherwise it builds a
 * ContextThemeWrapper, and readThemeAttr supplies any android:theme or app theme set on the same
 * view, which is applied over the overlay so those values win.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {

  /**
   * TypedArray indexes follow this order: index 0 is android:theme and index 1 is the app theme.
   */
  private static final int[] themeAttrs = new int[] {android.R.attr.theme, R.attr.theme};

  private static final int[] materialThemeAttrs = new int[] {R.attr.materialThemeOverlay};

  private static int readThemeAttr(Context context, AttributeSet attrs) {

    TypedArray array = context.obtainStyledAttributes(attrs, themeAttrs);

    int androidTheme = array.getResourceId(0 , 0);
    int appCompatTheme = array.getResourceId(1 , 0);

    array.recycle();

    int theme = androidTheme;

    // android:theme takes precedence, and the app theme is used only when android:theme is unset
    // (0).
    if (theme == 0) {
      theme = appCompatTheme;
    }

    return theme;
  }

  private static int readMaterialThemeAttr(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

    TypedArray array = context.obtainStyledAttributes(attrs, materialThemeAttrs, defStyleAttr, defStyleRes);

    int theme = array.getResourceId(0 , 0);

    array.recycle();

    return theme;
  }

  public static Context wrapWithOverlay(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

    int theme = readMaterialThemeAttr(context, attrs, defStyleAttr, defStyleRes);

    // Matching the wrapper's theme id keeps the same overlay from being stacked twice on one
    // context.
    boolean isContextWrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == theme;

    if (theme == 0 || isContextWrapped) {
      return context;
    }

    ContextThemeWrapper newContext = new ContextThemeWrapper(context, theme);

    int androidAndAppCompatTheme = readThemeAttr(context, attrs);

    if (androidAndAppCompatTheme != 0) {
      // The force flag true lets the view's own theme override values the overlay already set.
      newContext.getTheme().applyStyle(androidAndAppCompatTheme, true);
    }

    return newContext;
  }
}
