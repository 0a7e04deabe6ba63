/*
 * Answers whether the paint has a glyph for the string by calling c.a on API level 23 and up, and
 * d.a on lower levels.
 */
package android.support.v4.b;

import android.graphics.Paint;
import android.os.Build;

public final class b {
   public static boolean a(Paint paint, String string) {
      boolean result;
      if(Build.VERSION.SDK_INT >= 23) {
         result = c.a(paint, string);
      } else {
         result = d.a(paint, string);
      }

      return result;
   }
}
