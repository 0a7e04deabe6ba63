/*
 * Estimates whether the paint can draw a string as one glyph by measuring widths. Text as wide as
 * the reference string is compared by bounds, and matching bounds count as no glyph. The Rect pair
 * for that comparison is reused per thread through a().
 */
package android.support.v4.b;

import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.util.Pair;

class d {
   /**
    * One Rect pair per thread, so concurrent calls never share bounds.
    */
   private static final ThreadLocal<Pair<Rect, Rect>> a = new ThreadLocal();

   static boolean a(Paint paint, String string) {
      boolean hasGlyph = true;
      int length = string.length();
      boolean result;
      // A single whitespace char is accepted without any measuring.
      if(length == 1 && Character.isWhitespace(string.charAt(0))) {
         result = true;
      } else {
         float referenceWidth = paint.measureText("\udb3f\udffd");
         float textWidth = paint.measureText(string);
         // Zero measured width means nothing would be drawn, so the answer is false.
         if(textWidth == 0.0F) {
            result = false;
         } else {
            check: {
               // several code points only count as one glyph when drawn narrower than their parts
               if(string.codePointCount(0, string.length()) > 1) {
                  // Text wider than twice the reference width is rejected without measuring each
                  // code point.
                  if(textWidth > referenceWidth * 2.0F) {
                     result = false;
                     break check;
                  }

                  float sumWidth = 0.0F;

                  int charCount;
                  // Steps by whole code points, so a surrogate pair is measured as one unit. For
                  // "ab" measured at 10 and 12, sumWidth is 22; a textWidth of 22 or more then
                  // returns false.
                  for(int index = 0; index < length; index += charCount) {
                     int codePoint = Character.codePointAt(string, index);
                     charCount = Character.charCount(codePoint);
                     sumWidth += paint.measureText(string, index, index + charCount);
                  }

                  if(textWidth >= sumWidth) {
                     result = false;
                     break check;
                  }
               }

               // Only a width equal to the reference width triggers the bounds check; any other
               // width counts as a glyph.
               if(textWidth == referenceWidth) {
                  Pair bounds = a();
                  paint.getTextBounds("\udb3f\udffd", 0, "\udb3f\udffd".length(), (Rect)bounds.first);
                  paint.getTextBounds(string, 0, length, (Rect)bounds.second);
                  if(((Rect)bounds.first).equals(bounds.second)) {
                     hasGlyph = false;
                  }

                  result = hasGlyph;
               } else {
                  result = true;
               }
            }
         }
      }

      return result;
   }

   /**
    * Creates the pair on a thread's first call and empties both Rects on later calls, so no bounds
    * from a previous call carry over.
    */
   private static Pair<Rect, Rect> a() {
      Pair bounds = (Pair)a.get();
      if(bounds == null) {
         bounds = new Pair(new Rect(), new Rect());
         a.set(bounds);
      } else {
         ((Rect)bounds.first).setEmpty();
         ((Rect)bounds.second).setEmpty();
      }

      return bounds;
   }
}
