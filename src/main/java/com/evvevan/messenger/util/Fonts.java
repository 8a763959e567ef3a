/*
 * Exposes five Roboto typefaces as interface constants, which are implicitly public static final
 * and are created together the first time the interface is initialized. All use the Roboto family
 * and differ only in weight (bold, normal, light) and style (normal, italic).
 */
package com.evvevan.messenger.util;

import android.graphics.Typeface;

import com.devspark.robototextview.util.RobotoTypefaceManager;
import com.evvevan.messenger.util.library.Utils;

public interface Fonts {
  /**
   * These typefaces load when the interface is first touched and need the application from
   * Utils.getApp() to exist by then.
   */
  Typeface ROBOTO_BOLD = RobotoTypefaceManager.obtainTypeface(Utils.getApp().getApplicationContext(),
      RobotoTypefaceManager.FontFamily.ROBOTO, RobotoTypefaceManager.TextWeight.BOLD, RobotoTypefaceManager.TextStyle.NORMAL);
  Typeface ROBOTO_NORMAL = RobotoTypefaceManager.obtainTypeface(Utils.getApp().getApplicationContext(),
      RobotoTypefaceManager.FontFamily.ROBOTO, RobotoTypefaceManager.TextWeight.NORMAL, RobotoTypefaceManager.TextStyle.NORMAL);
  Typeface ROBOTO_LIGHT = RobotoTypefaceManager.obtainTypeface(Utils.getApp().getApplicationContext(),
      RobotoTypefaceManager.FontFamily.ROBOTO, RobotoTypefaceManager.TextWeight.LIGHT, RobotoTypefaceManager.TextStyle.NORMAL);
  /**
   * Italic variants reuse the normal and light weights with the ITALIC style; there is no bold
   * italic constant.
   */
  Typeface ROBOTO_ITALIC = RobotoTypefaceManager.obtainTypeface(Utils.getApp().getApplicationContext(),
      RobotoTypefaceManager.FontFamily.ROBOTO, RobotoTypefaceManager.TextWeight.NORMAL, RobotoTypefaceManager.TextStyle.ITALIC);
  Typeface ROBOTO_LIGHT_ITALIC = RobotoTypefaceManager.obtainTypeface(Utils.getApp().getApplicationContext(),
      RobotoTypefaceManager.FontFamily.ROBOTO, RobotoTypefaceManager.TextWeight.LIGHT, RobotoTypefaceManager.TextStyle.ITALIC);
}
