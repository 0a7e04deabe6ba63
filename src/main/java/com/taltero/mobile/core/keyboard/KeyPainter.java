/*
 * Draws keyboard keys onto a Canvas for a KeyRenderer. Key shapes are round flick-guide keys with
 * a centered label and an optional sublabel placed on a circle around it, pie-slice arc keys, and
 * rectangular keys holding text or a scaled icon. Colors come from the renderer's ThemeBase. When
 * darkTheme is set, fills use the first color of each theme array and labels are drawn once;
 * otherwise fills use linear or radial gradients and labels get a one-pixel offset shadow in a
 * second color. Four paints are shared by every call, so each draw method sets the color, shader
 * or size it needs and puts back state such as alpha or fake bold that later calls depend on.
 * Label sizes come from KeyRenderer.fitTextSizeForWidth, and guide and arc labels are also capped
 * by a dimension resource.
 */
package com.taltero.mobile.core.keyboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.EmojiHelper;
import com.taltero.mobile.core.emoji.EmojiUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile.service.R;

final class KeyPainter {

    /**
     * Copied from the renderer's plainLabels flag. True selects flat single-color fills and
     * single-pass text; false selects gradients, fake-bold labels and the two-pass shadowed text.
     */
    private final boolean darkTheme;

    /**
     * Display density multiplier, used to turn the 80 dp icon base size and the 2 dp plain-key
     * outline into pixels.
     */
    private final float density;

    private KeyRenderer context;

    /**
     * Taken from the renderer once, in the constructor; nothing in this class assigns it again.
     */
    private ThemeBase colors;

    /**
     * Shared by every label drawer. Its CENTER alignment means each drawText x value is the
     * label's horizontal center; color, size and fake bold change per call.
     */
    private final Paint textPaint;

    /**
     * Anti-aliased background fill. Each drawer replaces its shader or color before use, so its
     * state depends on the previous call.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * drawKey paints the full key rectangle with it, and drawPlainKey uses it for a 2 dp outline.
     */
    private final Paint strokePaint = new Paint();

    /**
     * Ring drawn over circle keys in tablet mode and over every arc key. Its color starts as the
     * menu text color and only applyBorderColor changes it afterwards.
     */
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reads the theme and the plainLabels flag from the renderer, so the renderer's theme must be
     * set before this painter is built.
     */
    KeyPainter(final KeyRenderer context, final float density) {

        this.context = context;
        this.colors = this.context.theme;

        this.darkTheme = this.context.plainLabels;

        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setTextAlign(Align.CENTER);
        // Fake bold is the default for gradient themes; drawTextWithView changes it for emoji and
        // then puts this default back.
        if (!darkTheme) {
            this.textPaint.setFakeBoldText(true);
        }

        this.fillPaint.setARGB(0xFF, 0, 0, 0);

        this.strokePaint.setStrokeWidth(1f);

        this.borderPaint.setColor(colors.menuTextColor);
        this.borderPaint.setStrokeWidth(1.5f);
        this.borderPaint.setStyle(Style.STROKE);

        this.density = density;
    }

    /**
     * Draws a complete guide key, background circle first and label second so the text lies on
     * top. A null label draws nothing at all, not even the circle or a sublabel.
     */
    void drawKeyLabels(final Canvas canvas, final int x, final int y, final int keySize, final int ymin, final int ymax,
            final CharSequence label, final CharSequence sublabel, final int labelPos, final boolean pressed,
            final boolean tabletMode) {
        if (label == null) {
            return;
        }

        drawCircleKey(canvas, x, y, keySize, ymin, ymax, labelPos, pressed, tabletMode);
        drawLabelWithHint(canvas, x, y, keySize, label, sublabel, labelPos, pressed);
    }

    /**
     * Draws label centered on (x, y) and, when sublabel is non-null, a half-size sublabel offset
     * in the direction given by labelPos 0 to 4. Any other labelPos leaves dx and dy at 0, so the
     * sublabel lands at the key center.
     */
    void drawLabelWithHint(final Canvas canvas, final int x, final int y, final int keySize, final CharSequence label,
            final CharSequence sublabel, final int labelPos, final boolean pressed) {

        if (label == null) {
            return;
        }

        final Paint paint = textPaint;
        if (pressed) {
            paint.setColor(colors.accentColorMidCopy);
        } else {
            paint.setColor(colors.accentColorStartCopy);
        }
        // The label is fitted to the circle's diameter less 4 px, then capped at
        // key_guide_max_text_size so the size never exceeds that resource.
        float fontSize = context.fitTextSizeForWidth(keySize * 2 - 4f, label);
        final float maxTextSize = BaseAtokInputMethodService.getInstance().getResources()
                .getDimension(R.dimen.key_guide_max_text_size);
        if (fontSize > maxTextSize) {
            fontSize = maxTextSize;
        }
        paint.setTextSize(fontSize);

        // ascent is negative and descent positive, so -(ascent + descent) / 2 is the distance from
        // the text's vertical center to its baseline. For example, ascent -30 and descent 8 give
        // 11, so the baseline sits 11 px below y and the text is centered on y.
        final float halfLabelTextHeight = -(paint.ascent() + paint.descent()) * 0.5f;
        final float labelY = y + halfLabelTextHeight;

        // Gradient themes draw the label twice, one pixel apart, and put the main color back
        // between passes. Pressed keys draw the minor-color copy at (x, y) with the main color
        // shifted down-right over it. Unpressed keys draw the end-color shadow shifted and the
        // main color on top.
        if (pressed) {
            if (!darkTheme) {
                final int color = paint.getColor();
                paint.setColor(colors.accentColorMinorCopy);
                canvas.drawText(label, 0, label.length(), x, labelY, paint);
                paint.setColor(color);
                canvas.drawText(label, 0, label.length(), x + 1, labelY + 1, paint);
            } else {
                canvas.drawText(label, 0, label.length(), x, labelY, paint);
            }
        } else {
            if (!darkTheme) {
                final int color = paint.getColor();
                paint.setColor(colors.accentColorEndCopy);
                canvas.drawText(label, 0, label.length(), x + 1, labelY + 1, paint);
                paint.setColor(color);
                canvas.drawText(label, 0, label.length(), x, labelY, paint);
            } else {
                canvas.drawText(label, 0, label.length(), x, labelY, paint);
            }
        }

        if (sublabel != null) {
            // Places the sublabel on a circle around the key; 173/200 approximates sqrt(3)/2.
            final int r = keySize * 2 / 3;
            int dx = 0;
            int dy = 0;

            // Example: keySize 60 gives r = 40. Case 0 gives dx = -6920 / 200 = -34 (truncated
            // toward zero) and dy = -20, up and to the left. Case 2 is straight above at dy = -40,
            // and cases 3 and 4 mirror cases 1 and 0 to the right.
            switch (labelPos) {
            case 0:
                dx = -r * 173 / 200;
                dy = -r / 2;
                break;
            case 1:
                dx = -r / 2;
                dy = -r * 173 / 200;
                break;
            case 2:
                dx = 0;
                dy = -r;
                break;
            case 3:
                dx = r / 2;
                dy = -r * 173 / 200;
                break;
            case 4:
                dx = r * 173 / 200;
                dy = -r / 2;
                break;
            }

            // The sublabel uses half the label size, and half the label's baseline offset keeps
            // the smaller text centered on its point. The size is not restored, so every caller
            // sets its own.
            paint.setTextSize(fontSize / 2f);

            canvas.drawText(sublabel, 0, sublabel.length(), x + dx, y + dy + halfLabelTextHeight / 2f, paint);
        }
    }

    /**
     * Fills a circle of radius keySize at (x, y). labelPos 6 uses the highlight colors (a radial
     * gradient for gradient themes), 7 the list gradient, pressed keys the pressed colors
     * (separator colors for labelPos 5 in gradient themes), and all others the menu gradient. 6
     * and 7 are tested before pressed, so those keys look the same either way. Linear gradients
     * run vertically over the ymin to ymax band, not over the circle's own extent.
     */
    void drawCircleKey(final Canvas canvas, final int x, final int y, final int keySize, final int ymin, final int ymax,
            final int labelPos, final boolean pressed, final boolean tabletMode) {

        if (darkTheme) {
            final int color;
            if (labelPos == 6) {
                color = colors.menuHighlightColors[0];
            } else if (labelPos == 7) {
                color = colors.listGradientColors[0];
            } else if (pressed) {
                color = colors.menuPressedColors[0];
            } else if (labelPos == 5) {
                color = colors.menuGradientColors[0];
            } else {
                color = colors.menuGradientColors[0];
            }
            fillPaint.setColor(color);

        } else {
            final LinearGradient gradient;
            if (labelPos == 6) {
                Shader shader = new RadialGradient(x, y, keySize, colors.menuHighlightColors,
                        colors.menuHighlightStops, Shader.TileMode.CLAMP);
                fillPaint.setShader(shader);
            } else if (labelPos == 7) {
                gradient = new LinearGradient(x, ymin, x, ymax, colors.listGradientColors, colors.listGradientStops,
                        Shader.TileMode.CLAMP);
                fillPaint.setShader(gradient);
            } else if (pressed) {
                if (labelPos == 5) {
                    gradient = new LinearGradient(x, ymin, x, ymax, colors.menuSeparatorColors,
                            colors.menuSeparatorStops, Shader.TileMode.CLAMP);
                } else {
                    gradient = new LinearGradient(x, ymin, x, ymax, colors.menuPressedColors,
                            colors.menuPressedStops, Shader.TileMode.CLAMP);
                }
                fillPaint.setShader(gradient);
            } else {
                if (labelPos == 5) {
                    gradient = new LinearGradient(x, ymin, x, ymax, colors.menuGradientColors,
                            colors.menuGradientStops, Shader.TileMode.CLAMP);
                } else {
                    gradient = new LinearGradient(x, ymin, x, ymax, colors.menuGradientColors,
                            colors.menuGradientStops, Shader.TileMode.CLAMP);
                }
                fillPaint.setShader(gradient);
            }
        }

        // The radius is keySize, so the diameter 2 * keySize matches the width that label text is
        // fitted to.
        canvas.drawCircle(x, y, keySize, fillPaint);

        // The border color is set right before drawing because borderPaint is shared with
        // drawArcKey.
        if (tabletMode) {
            applyBorderColor(pressed);
            canvas.drawCircle(x, y, keySize, borderPaint);
        }
    }

    /**
     * Fills a solid circle, clearing any gradient an earlier draw left on fillPaint. Alpha is
     * reset afterwards because color may be translucent, and paint alpha would otherwise also dim
     * later gradient fills.
     */
    void fillCircle(final Canvas canvas, final int x, final int y, final int keySize, final int color) {
        fillPaint.setShader(null);
        fillPaint.setColor(color);
        canvas.drawCircle(x, y, keySize, fillPaint);
        fillPaint.setAlpha(0xFF);
    }

    /**
     * Draws a pie-slice key: a wedge of the circle of radius keySize around (x, y), centered on
     * beforeAngle and spanning angle degrees, filled, outlined and then labelled. Canvas angles
     * run clockwise from the positive x axis, so beforeAngle 90 is the slice pointing straight
     * down. That slice gets a radial gradient and its own label placement; the others get a
     * vertical gradient over ymin to ymax.
     */
    void drawArcKey(final Canvas canvas, final int x, final int y, final int keySize, final int height,
            final float beforeAngle, final float angle, final int ymin, final int ymax, final CharSequence label,
            final boolean pressed, final int orignalHeight, final boolean reducedLabel) {
        if (label == null) {
            return;
        }

        final Paint paint = this.textPaint;
        if (darkTheme) {
            final int color;
            final int fillColor;
            if (pressed) {
                color = colors.accentColorMidCopy;
                fillColor = colors.menuPressedColors[0];
            } else {
                color = colors.accentColorStartCopy;
                fillColor = colors.menuGradientColors[0];
            }
            paint.setColor(color);
            fillPaint.setColor(fillColor);
        } else {
            final Shader gradient;
            if (pressed) {
                final int color = colors.accentColorMidCopy;
                if (beforeAngle == 90) {
                    gradient = new RadialGradient(x, y, keySize, colors.menuPressedColors,
                            colors.menuPressedStops, Shader.TileMode.CLAMP);
                } else {
                    gradient = new LinearGradient(x, ymin, x, ymax, colors.menuPressedColors,
                            colors.menuPressedStops, Shader.TileMode.CLAMP);
                }
                paint.setColor(color);
                fillPaint.setShader(gradient);
            } else {
                final int color = colors.accentColorStartCopy;
                if (beforeAngle == 90) {
                    gradient = new RadialGradient(x, y, keySize, colors.menuGradientColors,
                            colors.menuShadowStops, Shader.TileMode.CLAMP);
                } else {
                    gradient = new LinearGradient(x, ymin, x, ymax, colors.menuGradientColors,
                            colors.menuGradientStops, Shader.TileMode.CLAMP);
                }

                paint.setColor(color);
                fillPaint.setShader(gradient);

            }
        }

        // Starting at beforeAngle - angle / 2 centers the wedge on beforeAngle; for example,
        // beforeAngle 0 with angle 60 sweeps from -30 to 30 degrees. useCenter true closes the
        // wedge through (x, y).
        canvas.drawArc(new RectF(x - keySize, y - keySize, x + keySize, y + keySize), beforeAngle - angle / 2, angle,
                true, fillPaint);

        // Unlike circle keys, arc keys get a border whether or not the keyboard is in tablet mode.
        applyBorderColor(pressed);
        canvas.drawArc(new RectF(x - keySize, y - keySize, x + keySize, y + keySize), beforeAngle - angle / 2, angle,
                true, borderPaint);

        float fontSize = context.fitTextSizeForWidth(keySize * 2 - 4f, label);
        final float maxTextSize = BaseAtokInputMethodService.getInstance().getResources()
                .getDimension(R.dimen.key_guide_max_text_size);
        if (fontSize > maxTextSize) {
            fontSize = maxTextSize;
        }
        paint.setTextSize(fontSize);

        final float halfLabelTextHeight = -(paint.ascent() + paint.descent()) * 0.5f;
        // The label starts half a radius below the center, with keySize / 2 computed as an
        // integer.
        float labelY = keySize / 2 + y + halfLabelTextHeight;

        // The downward slice moves the label a further keySize / 4 down, or pins it to a bottom
        // limit if that move would cross it. Example, not reduced: keySize 80, y 200, height 300,
        // maxTextSize 40 and halfLabelTextHeight 10 give labelY 250 and a limit of 200 + 300 - 80
        // - 20 = 400. Because 20 + 250 + 10 = 280 is below 400, labelY becomes 270.
        if (beforeAngle == 90) {
            // Reduced labels measure the limit from y + height - orignalHeight, with a margin of
            // three quarters of the maximum text size instead of half.
            if (reducedLabel) {
                final int topMargin = keySize / 4;
                final float bottomMargin = maxTextSize * 3.f / 4.f;
                if (topMargin + labelY - halfLabelTextHeight < y + height - orignalHeight - bottomMargin) {
                    labelY += topMargin;
                } else {
                    labelY = halfLabelTextHeight
                            + (y + height - orignalHeight - bottomMargin);
                }

            } else {
                final int topMargin = keySize / 4;
                final float bottomMargin = maxTextSize / 2f;

                if (topMargin + labelY + halfLabelTextHeight < y + height - keySize - bottomMargin) {
                    labelY += topMargin;
                } else {
                    labelY = y + height - keySize - bottomMargin
                            - halfLabelTextHeight;
                }
            }
        }

        // Same two-pass shadow as drawLabelWithHint, with the main color put back between passes.
        if (pressed) {
            if (!darkTheme) {
                final int color = paint.getColor();
                paint.setColor(colors.accentColorMinorCopy);
                canvas.drawText(label, 0, label.length(), x, labelY, paint);
                paint.setColor(color);
                canvas.drawText(label, 0, label.length(), x + 1, labelY + 1, paint);
            } else {
                canvas.drawText(label, 0, label.length(), x, labelY, paint);
            }
        } else {
            if (!darkTheme) {
                final int color = paint.getColor();
                paint.setColor(colors.accentColorEndCopy);
                canvas.drawText(label, 0, label.length(), x + 1, labelY + 1, paint);
                paint.setColor(color);
                canvas.drawText(label, 0, label.length(), x, labelY, paint);
            } else {
                canvas.drawText(label, 0, label.length(), x, labelY, paint);
            }
        }

    }

    /**
     * Draws a rectangular key that has a label or an icon. The full rect is painted with
     * strokePaint in the text color, then the rect from DeviceUtils.insetRectCopy is filled with
     * the background. Functional keys take the sidebar colors, other keys the popup highlight
     * colors, and pressed keys of either kind the pressed gradient. An icon takes precedence over
     * the label, and isSpecial lays a translucent gray over everything.
     */
    void drawKey(final Canvas canvas, final int x, final int y, final int w, final int h, final CharSequence label,
            final Drawable icon, final boolean pressed, final boolean functional, final boolean isSpecial,
            final TextView textView) {

        if (label != null || icon != null) {
            final RectF rect = new RectF();
            rect.set(x, y, x + w, y + h);

            // These locals shadow the theme field, so in this method the theme is reached through
            // this.colors.
            final int[] colors;
            final float[] stops;
            final int color;
            if (functional) {
                color = this.colors.sidebarTextColor;
                if (pressed) {
                    colors = this.colors.keyPressedGradientColors;
                    stops = this.colors.keyPressedGradientStops;
                } else {
                    colors = this.colors.sidebarGradientColors;
                    stops = this.colors.sidebarGradientStops;
                }
            } else {
                color = this.colors.popupHighlightTextColor;
                if (pressed) {
                    colors = this.colors.keyPressedGradientColors;
                    stops = this.colors.keyPressedGradientStops;
                } else {
                    colors = this.colors.popupHighlightColors;
                    stops = this.colors.popupHighlightStops;
                }
            }

            if (!darkTheme) {
                final LinearGradient gradient = new LinearGradient(x, y, x, rect.bottom, colors, stops,
                        Shader.TileMode.CLAMP);
                fillPaint.setShader(gradient);
            } else {
                // For darkTheme, an unpressed functional key is white unless the theme reports
                // itself dark; in that case the first sidebar color is used.
                if (functional) {
                    if (pressed) {
                        fillPaint.setColor(colors[0]);
                    } else if (this.colors.isDarkTheme()) {
                        fillPaint.setColor(colors[0]);
                    } else {
                        fillPaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
                    }
                } else {
                    fillPaint.setColor(colors[0]);
                }
            }

            strokePaint.setColor(color);
            canvas.drawRect(rect, strokePaint);
            canvas.drawRect(DeviceUtils.insetRectCopy(rect), fillPaint);

            if (icon == null) {
                // textView is passed through for labels with private-use characters, which are
                // drawn by the TextView itself.
                drawTextWithView(canvas, x, y, w, h, label, pressed, functional, textView);
            } else {
                drawScaledDrawable(canvas, icon, rect);
            }

            // The overlay covers the whole rect, text or icon included. Alpha is reset afterwards
            // so later gradient fills stay opaque.
            if (isSpecial) {
                fillPaint.setShader(null);
                fillPaint.setColor(Color.argb(0xC8, 100, 100, 100));
                canvas.drawRect(rect, fillPaint);
                fillPaint.setAlpha(0xFF);
            }
        }
    }

    /**
     * Draws a rectangular key's label centered in the box (x, y, w, h). Labels containing
     * private-use characters are drawn by laying out the supplied TextView at the key and drawing
     * it, so textView must be non-null for them. Other labels go through textPaint, with the
     * shadow pass for non-functional keys in gradient themes and a small half-width badge when
     * HalfWidthChecker reports one.
     */
    private void drawTextWithView(final Canvas canvas, final int x, final int y, final int w, final int h,
            final CharSequence label, final boolean pressed, final boolean functional, final TextView textView) {

        final Paint paint = this.textPaint;
        // Pressed keys always take the mid accent color. In darkTheme an unpressed label is black
        // when the theme is dark. In gradient themes, functional keys on a custom background
        // without a press animation also take the mid accent.
        final int color;
        if (pressed) {
            color = colors.accentColorMidCopy;
        } else if (darkTheme) {
            if (colors.isDarkTheme()) {
                color = ThemeColors.BLACK;
            } else {
                color = colors.accentColorStartCopy;
            }
        } else {
            if (colors.hasCustomBackground() && functional && !colors.hasPressAnimation()) {
                color = colors.accentColorMidCopy;
            } else {
                color = colors.accentColorStartCopy;
            }
        }
        paint.setColor(color);

        final float fontSize;

        // When EmojiUtils reports the workaround is needed, the size is fitted to the text as the
        // TextView formats it rather than to the raw label.
        if (DeviceUtils.containsPrivateUseChar(label) && EmojiUtils.needsGalaxyNexusWorkaround()) {
            textView.setText(label);
            final CharSequence formatedText = textView.getText();
            fontSize = context.fitTextSizeForWidth(w - 4, formatedText);
        } else {
            fontSize = context.fitTextSizeForWidth(w - 4, label);
        }

        paint.setTextSize(fontSize);

        // Fake bold lives on the shared textPaint, and the other draw methods don't set it, so it
        // is set back to the theme default before this method returns.
        if (EmojiHelper.isEmoji(label)) {
            textPaint.setFakeBoldText(false);
        } else {
            textPaint.setFakeBoldText(!darkTheme);
        }

        // (h + ascent - descent) / 2 is the gap above the text when its height (descent - ascent)
        // is centered in h. For example, h 100, ascent -30 and descent 8 give 31, and labelY = y +
        // 31 + 30 puts the baseline 61 px below the key top.
        final float halfLabelTextHeight = (h + paint.ascent() - paint.descent()) * 0.5f;

        final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        // The TextView is laid out to the key size and drawn with the canvas shifted to the key's
        // left edge and down by the same top gap. save and restore undo the shift.
        if (DeviceUtils.containsPrivateUseChar(label)) {
            textView.getPaint().setFakeBoldText(true);
            textView.setGravity(Gravity.CENTER);
            textView.layout(x, y, x + w, y + h);
            textView.setTextColor(color);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            textView.setText(label);
            canvas.save();
            canvas.translate(x, (int) halfLabelTextHeight + y);
            textView.draw(canvas);
            canvas.restore();
        } else {
            // With center alignment, labelX is the key's horizontal middle; w / 2 is computed as
            // an integer.
            final float labelX = w / 2 + x;
            final float labelY = halfLabelTextHeight + y - paint.ascent();

            final int length = label.length();
            // Functional keys are drawn in one pass with no shadow.
            if (functional) {
                canvas.drawText(label, 0, length, labelX, labelY, paint);
            } else if (pressed) {
                if (!darkTheme) {
                    final int oldColor = paint.getColor();
                    paint.setColor(colors.accentColorMinorCopy);
                    canvas.drawText(label, 0, length, labelX, labelY, paint);
                    paint.setColor(oldColor);
                    canvas.drawText(label, 0, length, labelX + 1, labelY + 1, paint);
                } else {
                    canvas.drawText(label, 0, length, labelX, labelY, paint);
                }
            } else {
                if (!darkTheme) {
                    final int oldColor = paint.getColor();
                    paint.setColor(colors.accentColorEndCopy);
                    canvas.drawText(label, 0, length, labelX + 1, labelY + 1, paint);
                    paint.setColor(oldColor);
                    canvas.drawText(label, 0, length, labelX, labelY, paint);
                } else {
                    canvas.drawText(label, 0, length, labelX, labelY, paint);
                }
            }

            if (HalfWidthChecker.isHalfWidth(label)) {
                // Small "half width" badge in the bottom-right corner of the key.
                final float hwMarginX = w / 8;
                final float hwMarginY = h / 8;
                // Alignment switches to LEFT so the measured width can place the badge's right
                // edge w / 8 from the key's right side, and it is restored afterwards. The badge
                // is 2/5 of the label size, with its baseline h / 8 above the bottom.
                final Align oldAlign = paint.getTextAlign();
                final String halfWidthText = service.getResources().getString(R.string.half_width);
                paint.setTextAlign(Align.LEFT);
                paint.setTextSize(2 * fontSize / 5);
                final float width = paint.measureText(halfWidthText, 0, halfWidthText.length());
                canvas.drawText(halfWidthText, 0, halfWidthText.length(), x + w - width - hwMarginX,
                        y + h - hwMarginY, paint);
                paint.setTextAlign(oldAlign);
            }
        }
        textPaint.setFakeBoldText(!darkTheme);
    }

    /**
     * Draws the icon's current state centered in rect, using one scale factor for both axes. Each
     * intrinsic dimension is divided by at least 80 dp, so the whole icon fits and one smaller
     * than 80 dp keeps its size relative to an 80 dp box. For example, density 2, a 120×100 rect
     * and a 64×64 icon give base 160 and scale min(0.75, 0.625) = 0.625. The result is a 40×40
     * icon offset 40 px from the left and 30 px from the top.
     */
    private void drawScaledDrawable(final Canvas canvas, final Drawable icon, final RectF rect) {
        // getCurrent returns the drawable for the icon's present state, and the bounds are set on
        // that one.
        final Drawable drawableToDrawCopy = icon.getCurrent();
        final int intrinsicWidth = drawableToDrawCopy.getIntrinsicWidth();
        final int intrinsicHeight = drawableToDrawCopy.getIntrinsicHeight();
        final int baseSizeDp = 80;
        final int baseSizePix = (int) (baseSizeDp * density);
        final float fillScale = Math.min(rect.width() / Math.max(baseSizePix, intrinsicWidth),
                rect.height() / Math.max(baseSizePix, intrinsicHeight));
        final int width = (int) (intrinsicWidth * fillScale);
        final int height = (int) (intrinsicHeight * fillScale);
        final int left = (int) (rect.left + (rect.width() - width) / 2f);
        final int top = (int) (rect.top + (rect.height() - height) / 2f);
        drawableToDrawCopy.setBounds(new Rect(left, top, left + width, top + height));
        drawableToDrawCopy.draw(canvas);
    }

    /**
     * Draws a bordered rectangular key that can be disabled. Pressed styling applies only when
     * enabled, and a disabled key draws its background, text and icon at alpha 0x96. The order is
     * background in the inset rect, then label or icon, then a 2 dp outline in the popup text
     * color over the full rect.
     */
    void drawPlainKey(final Canvas canvas, final int x, final int y, final int w, final int h,
            final CharSequence label, final Drawable icon, final boolean pressed, final boolean enabled) {

        if (label == null && icon == null) {
            return;
        }

        final RectF backgroundRect = new RectF();
        backgroundRect.set(x, y, x + w, y + h);

        final int textColor = colors.popupHighlightTextColor;
        final int[] colors;
        final float[] stops;
        if (pressed && enabled) {
            colors = this.colors.keyPressedGradientColors;
            stops = this.colors.keyPressedGradientStops;
        } else {
            colors = this.colors.popupHighlightColors;
            stops = this.colors.popupHighlightStops;
        }

        final int[] localColors;
        if (!enabled) {
            // Cloned so that changing the alpha does not alter the theme's shared array.
            localColors = colors.clone();
            for (int i = 0; i < localColors.length; ++i) {
                localColors[i] = Color.argb(0x96, Color.red(localColors[i]), Color.green(localColors[i]),
                        Color.blue(localColors[i]));
            }
        } else {
            localColors = colors;
        }

        if (!darkTheme) {
            final LinearGradient gradient = new LinearGradient(x, y, x, backgroundRect.bottom, localColors, stops,
                    Shader.TileMode.CLAMP);
            fillPaint.setShader(gradient);
        } else {
            fillPaint.setColor(localColors[0]);
        }

        canvas.drawRect(DeviceUtils.insetRectCopy(backgroundRect), fillPaint);

        if (icon == null) {
            drawShadowText(canvas, x, y, w, h, label, pressed, enabled);
        } else {
            drawDrawableWithAlpha(canvas, icon, backgroundRect, enabled);
        }
        // Needed because a darkTheme fill above may use a translucent color, whose alpha would
        // otherwise stay on fillPaint for later gradient fills.
        fillPaint.setAlpha(0xFF);

        strokePaint.setColor(textColor);
        // The style, width and anti-aliasing set here stay on the shared strokePaint after this
        // method returns.
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeWidth(2f * density);
        strokePaint.setAntiAlias(false);
        canvas.drawRect(backgroundRect, strokePaint);
    }

    /**
     * Uses the same centering arithmetic as drawTextWithView, with no fake-bold change, no
     * TextView and no size cap. Pressed and enabled keys in gradient themes draw the minor-color
     * copy under the main color. All other gradient-theme keys draw an end-color shadow at alpha
     * 0x96 under it. A pressed but disabled key therefore takes the mid accent at alpha 0x96 but
     * the unpressed shadow layout.
     */
    private void drawShadowText(final Canvas canvas, final int x, final int y, final int w, final int h,
            final CharSequence label, final boolean pressed, final boolean enabled) {

        final Paint paint = this.textPaint;
        final int color;
        if (pressed) {
            color = colors.accentColorMid;
        } else {
            if (darkTheme) {
                color = colors.accentColorStart;
            } else {
                color = colors.accentColorStart;
            }
        }
        final int localColor;
        if (!enabled) {
            localColor = Color.argb(0x96, Color.red(color), Color.green(color), Color.blue(color));
        } else {
            localColor = color;
        }
        paint.setTextSize(context.fitTextSizeForWidth(w - 4, label));

        final float halfLabelTextHeight = (h + paint.ascent() - paint.descent()) * 0.5f;
        final float labelX = w / 2 + x;
        final float labelY = halfLabelTextHeight + y - paint.ascent();
        final int length = label.length();

        if (pressed && enabled) {
            if (!darkTheme) {
                paint.setColor(colors.accentColorMinor);
                canvas.drawText(label, 0, length, labelX, labelY, paint);
                paint.setColor(localColor);
                canvas.drawText(label, 0, length, labelX + 1, labelY + 1, paint);
            } else {
                paint.setColor(localColor);
                canvas.drawText(label, 0, length, labelX, labelY, paint);
            }
        } else {
            if (!darkTheme) {
                paint.setColor(colors.accentColorEnd);
                // setColor just set the color's own alpha, so the shadow alpha is applied after
                // it, and the next setColor replaces it.
                paint.setAlpha(0x96);
                canvas.drawText(label, 0, length, labelX + 1, labelY + 1, paint);
                paint.setColor(localColor);
                canvas.drawText(label, 0, length, labelX, labelY, paint);
            } else {
                paint.setColor(localColor);
                canvas.drawText(label, 0, length, labelX, labelY, paint);
            }
        }
    }

    /**
     * Scales and centers the icon exactly like drawScaledDrawable. For a disabled key it draws at
     * alpha 150, then sets 255 back, because the alpha stays on the drawable returned by
     * getCurrent.
     */
    private void drawDrawableWithAlpha(final Canvas canvas, final Drawable icon, final RectF rect,
            final boolean enabled) {
        final Drawable drawableToDrawCopy = icon.getCurrent();
        final int intrinsicWidth = drawableToDrawCopy.getIntrinsicWidth();
        final int intrinsicHeight = drawableToDrawCopy.getIntrinsicHeight();
        final int baseSizeDp = 80;
        final int baseSizePix = (int) (baseSizeDp * density);
        final float fillScale = Math.min(rect.width() / Math.max(baseSizePix, intrinsicWidth),
                rect.height() / Math.max(baseSizePix, intrinsicHeight));
        final int width = (int) (intrinsicWidth * fillScale);
        final int height = (int) (intrinsicHeight * fillScale);
        final int left = (int) (rect.left + (rect.width() - width) / 2f);
        final int top = (int) (rect.top + (rect.height() - height) / 2f);
        drawableToDrawCopy.setBounds(new Rect(left, top, left + width, top + height));

        if (enabled) {
            drawableToDrawCopy.draw(canvas);
        } else {
            final int transparent = 150;
            drawableToDrawCopy.setAlpha(transparent);
            drawableToDrawCopy.draw(canvas);
            drawableToDrawCopy.setAlpha(0xFF);
        }
    }

    /**
     * Only dark themes change the border: the selected tint when pressed, the menu text color
     * otherwise. Other themes keep the constructor's menu text color, since nothing else sets this
     * paint's color.
     */
    private void applyBorderColor(final boolean pressed) {

        if (colors.isDarkTheme()) {
            if (pressed) {
                borderPaint.setColor(colors.menuSelectedTint);
            } else {
                borderPaint.setColor(colors.menuTextColor);
            }
        }
    }
}
