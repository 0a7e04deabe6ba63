/*
 * Delegates directly to Paint.hasGlyph; b reaches it only on API level 23 or higher.
 */
package android.support.v4.b;

import android.graphics.Paint;

class c {
   static boolean a(Paint paint, String string) {
      return paint.hasGlyph(string);
   }
}
