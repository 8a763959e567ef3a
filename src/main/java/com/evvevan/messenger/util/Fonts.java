package com.evvevan.messenger.util;

import android.graphics.Typeface;

import com.devspark.robototextview.util.RobotoTypefaceManager;
import com.evvevan.messenger.util.library.Utils;

public interface Fonts {
  /**
   * These typefaces load when the interface is first touched and need the application from
   * Utils.getApp() to exist by then. The integer arguments are passed to RobotoTypefaceManager
   * exactly as written.
   */
  Typeface ROBOTO_BOLD = RobotoTypefaceManager.obtainTypeface(Utils.getApp().getApplicationContext(), 0, 4, 0);
  Typeface ROBOTO_NORMAL = RobotoTypefaceManager.obtainTypeface(Utils.getApp().getApplicationContext(), 0, 0, 0);
  Typeface ROBOTO_LIGHT = RobotoTypefaceManager.obtainTypeface(Utils.getApp().getApplicationContext(), 0, 2, 0);
  Typeface ROBOTO_ITALIC = RobotoTypefaceManager.obtainTypeface(Utils.getApp().getApplicationContext(), 0, 0, 1);
  Typeface ROBOTO_LIGHT_ITALIC = RobotoTypefaceManager.obtainTypeface(Utils.getApp().getApplicationContext(), 0, 2, 1);
}
