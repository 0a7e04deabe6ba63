/*
 * Lets the user pick a keyboard theme from a horizontal gallery of thumbnails and previews the
 * choice on the live keyboard. Built-in themes are named from a string array, and skin themes get
 * decoded bitmaps; onResume rebuilds this list each time and restores the saved gallery position.
 * A selection is applied either at once on a click or through a Handler message 500 ms after the
 * gallery settles. Applying it marks the thumbnail, moves the arrow and dot overlays, enables Edit
 * only for skin themes, saves the theme through ThemeManager and reopens the soft keyboard on an
 * invisible EditText. Preferences read in onCreate are written back if the user cancels, while OK
 * only finishes.
 */
package com.taltero.mobile.core.theme;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.Toast;

import com.taltero.mobile.core.CoreFactory;
import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.IntPair;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves as the button, gallery, gallery-selection and checkbox listener, so onClick
 * tells its buttons apart by view id.
 */
public class NewThemeSelectionActivity extends ThemedActivity
        implements android.view.View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, android.widget.CompoundButton.OnCheckedChangeListener {

    /**
     * Draws one dot per gallery item in a row centred horizontally, with the dot at selectedIndex
     * drawn darker.
     */
    private static final class PageDotsView extends View {
        private int count;
        private final Paint dotPaint = new Paint();
        private int selectedIndex;

        public PageDotsView(Context context) {
            super(context);
            dotPaint.setAntiAlias(true);
        }

        /**
         * The second argument is the dot count; a count of 0 makes onDraw draw nothing.
         */
        void setState(int index, int i) {
            count = i;
            selectedIndex = index;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (count != 0) {
                Paint dotPaint = this.dotPaint;
                int width = getWidth();
                int height = getHeight();
                float scale = getResources().getDisplayMetrics().density;
                float dotRadius = 4 * scale;
                float dotY = height / 2;
                float dotSpacing = 16 * scale;
                // Dots are 16dp apart unless that does not fit, in which case the spacing becomes
                // width / count with integer division; for example, width 100, count 10 and
                // density 1 give 160 > 100, so the spacing is 10.
                if (width <= count * dotSpacing)
                    dotSpacing = width / count;
                // Shifts the first dot left by half the row so the row is centred; for example,
                // count 4, spacing 16 and width 200 give 100 - 1.5 * 16 = 76, so the dots fall at
                // 76, 92, 108 and 124 around 100.
                float startX = width / 2;
                if (count % 2 == 0)
                    startX -= (count / 2 - 0.5f) * dotSpacing;
                else
                    startX -= (count / 2) * dotSpacing;

                for (int i = 0; i < count; i ++) {
                    // Clears any shader so the dot is drawn in the flat colour set next.
                    dotPaint.setShader(null);
                    // The selected dot is opaque, and the others use the same grey with alpha
                    // 0x64.
                    if (i == selectedIndex)
                        dotPaint.setColor(0xFF717171);
                    else
                        dotPaint.setColor(0x64717171);
                    canvas.drawCircle(startX, dotY, dotRadius, dotPaint);
                    startX += dotSpacing;
                }
            }
        }
    }

    /**
     * Draws blue chevrons just outside the left and right of the centred thumbnail, fading in
     * after a selection is applied and fading out while the gallery moves; it starts invisible.
     */
    private static final class ArrowIndicatorView extends View implements android.view.animation.Animation.AnimationListener {
        private final Paint arrowPaint;
        private final Animation fadeInAnimation;
        private final Animation fadeOutAnimation;
        private boolean showLeftArrow;
        private boolean showRightArrow;
        private int targetWidth;

        public ArrowIndicatorView(Context context) {
            super(context);
            arrowPaint = new Paint();

            setVisibility(View.INVISIBLE);

            fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slow_fade_in);
            fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.short_fade_out);
            // Only the fade-out has this listener, so onAnimationEnd runs only after a fade-out
            // and hides the view.
            fadeOutAnimation.setAnimationListener(this);
        }

        /**
         * A null view is ignored. The first call (targetWidth still 0) or any call while the view
         * is hidden starts the fade-in. An arrow is hidden when its flag marks the first or last
         * item.
         */
        void update(android.view.View itemView, boolean disableLeft, boolean disableRight) {

            if (itemView == null) {
                return;
            }

            if (targetWidth == 0 || ! isShown()) {
                fadeIn();
            }

            targetWidth = itemView.getWidth();
            showLeftArrow = ! disableLeft;
            showRightArrow = ! disableRight;
            invalidate();
        }

        /**
         * Does nothing if the fade-in is already running, so that a repeat call from the handler
         * right after update does not restart it; it sets the view visible because a finished
         * fade-out left it invisible.
         */
        void fadeIn() {
            if (getAnimation() != fadeInAnimation) {
                clearAnimation();
                setVisibility(View.VISIBLE);
                startAnimation(fadeInAnimation);
            }
        }

        /**
         * Runs only while the view is shown and not already fading out; onAnimationEnd then hides
         * it.
         */
        void fadeOut() {
            if (getAnimation() != fadeOutAnimation && isShown()) {
                clearAnimation();
                startAnimation(fadeOutAnimation);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // targetWidth is unknown until update has run at least once.
            if (targetWidth == 0) {
                return;
            }

            float scale = getResources().getDisplayMetrics().density;

            int arrowSize = (int)(14 * scale);

            Paint arrowPaint = this.arrowPaint;
            arrowPaint.setAntiAlias(true);
            arrowPaint.setStyle(Paint.Style.STROKE);
            arrowPaint.setColor(0xFF3399FF);
            arrowPaint.setStrokeWidth(1.5f * scale);

            // The centred item spans (width - targetWidth) / 2 to (width + targetWidth) / 2, and
            // the arrows sit 78dp left and 68dp right of it; for example, width 480, target 200
            // and density 1 give leftX 140 - 78 = 62 and rightX 340 + 68 = 408.
            float leftX = (getWidth() - targetWidth) / 2 - 70 * scale - 8 * scale;
            float rightX = (getWidth() + targetWidth) / 2 + 68 * scale;

            // Each chevron is two 8dp-wide strokes from a tip at arrowY to arrowTopY and
            // arrowBottomY. With density 1 these are 14, 1, 15 and a midpoint of 14 / 2 + 1 = 8,
            // using integer division.
            float arrowTipDeltaX = 8 * scale;
            float arrowTopY = scale;
            float arrowBottomY = scale + arrowSize;
            float arrowY = arrowSize / 2 + scale;

            // The left tip is at leftX, so that chevron points left.
            if (showLeftArrow) {
                canvas.drawLines(new float[] {
                        leftX, arrowY, leftX + arrowTipDeltaX, arrowTopY,
                        leftX, arrowY, leftX + arrowTipDeltaX, arrowBottomY
                }, arrowPaint);
            }

            // The tip here is at rightX + 8dp, so this chevron points right; arrowTopY + arrowSize
            // equals arrowBottomY.
            if (showRightArrow) {
                canvas.drawLines(new float[] {
                        rightX + arrowTipDeltaX, arrowY, rightX, arrowTopY,
                        rightX + arrowTipDeltaX, arrowY, rightX, arrowTopY + arrowSize
                }, arrowPaint);
            }
        }

        /**
         * Leaves isShown() false after the fade-out, so the next update or fadeIn starts the
         * fade-in again.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * One gallery entry. The skin constructor takes its name from the theme and keeps a decoded
     * thumbnail, while the named constructor has no thumbnail. onResume gives built-ins a position
     * of i + 1 and skins their index in the theme array.
     */
    private static final class ThemeItem {
        private final String name;
        private final ThemeBase theme;
        private final Bitmap thumbnail;
        private final int position;

        public ThemeItem(SkinTheme theme, Bitmap thumbnail, int position) {
            this.theme = theme;
            this.name = theme.getName();
            this.position = position;
            this.thumbnail = thumbnail;
        }

        public ThemeItem(String name, ThemeBase theme, int position) {
            this.name = name;
            this.theme = theme;
            this.position = position;
            this.thumbnail = null;
        }

        public Bitmap getThumbnail() {
            return thumbnail;
        }

        public String getName() {
            return name;
        }

        public ThemeBase getTheme() {
            return theme;
        }
    }

    /**
     * Draws one gallery cell: a preview rectangle with the theme name centred below it. The
     * selected state changes the label and border colours.
     */
    private static final class ThemeThumbnailView extends View {
       private ThemeItem item;
        private boolean selected;

       private Paint fillPaint = new Paint();
       private final float density;
       private final RectF bounds = new RectF();
       private Paint strokePaint;
        private Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        public ThemeThumbnailView(Context context) {
            super(context);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // 17.33 is scaled by density here, unlike in measureLabelHeight.
            textPaint.setTextSize(17.33f * getResources().getDisplayMetrics().density);
            textPaint.setAntiAlias(true);

            strokePaint = new Paint();
            strokePaint.setAntiAlias(false);
            strokePaint.setStyle(Paint.Style.STROKE);

            density = getResources().getDisplayMetrics().density;
        }

        /**
         * Redraws only when a different item is bound, since the adapter reuses views.
         */
        public void setItem(NewThemeSelectionActivity.ThemeItem theme) {
            if (this.item != theme) {
                this.item = theme;
                invalidate();
            }
        }

        void setSelectedState(boolean selected) {
            this.selected = selected;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int width = getWidth();
            float scaleFactor = density;
            RectF bounds = this.bounds;

            // The label is opaque when selected and alpha 0x32 otherwise; it is white before Ice
            // Cream Sandwich and black from then on.
            if (selected) {
                if (DeviceUtils.isBeforeIceCreamSandwich()) {
                    textPaint.setColor(Color.WHITE);
                } else {
                    textPaint.setColor(Color.BLACK);
                }
            } else {
                if (DeviceUtils.isBeforeIceCreamSandwich()) {
                    textPaint.setColor(0x32FFFFFF);
                } else {
                    textPaint.setColor(0x32000000);
                }
            }

            // The label height is |top| + |bottom| + leading. The baseline sits half that plus
            // 20dp above the bottom, and the preview rectangle ends textHeight + 34dp above the
            // bottom, leaving room for the label.
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float fontHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom);
            float textHeight = fontMetrics.leading + fontHeight;

            String itemName = item.getName();
            canvas.drawText(itemName, width /2, height - textHeight /2 - 20 * scaleFactor, textPaint);

            bounds.set(2 * scaleFactor, 15 * scaleFactor, width - 4 * scaleFactor, height - textHeight - 34 * scaleFactor);

            // A null theme gets a translucent white box. A theme without a thumbnail gets a
            // top-to-bottom gradient of its fallback colours, or the white box when it has none.
            // Otherwise the bitmap is scaled into bounds.
            ThemeBase theme = item.getTheme();
            // fillPaint is reused across draws, so a gradient left from an earlier draw would
            // otherwise override the flat colour.
            fillPaint.setShader(null);
            if (theme == null) {
                fillPaint.setColor(0x80FFFFFF);
                canvas.drawRect(bounds, fillPaint);
            } else {
                Bitmap thumbnail = item.getThumbnail();
                if (thumbnail == null) {
                    int[] fallbackColors = theme.getFallbackColors();
                    if (fallbackColors == null) {
                        fillPaint.setColor(0x80FFFFFF);
                    } else {
                        // With null positions, LinearGradient spreads the colours evenly from
                        // bounds.top to bounds.bottom.
                        LinearGradient gradient = new LinearGradient(0, bounds.top, 0, bounds.bottom, fallbackColors, null, Shader.TileMode.CLAMP);
                        fillPaint.setShader(gradient);
                    }
                    canvas.drawRect(bounds, fillPaint);
                } else {
                    fillPaint.setColor(Color.WHITE);
                    canvas.drawBitmap(thumbnail, null, bounds, fillPaint);
                }
            }

            // Selected cells get a 2dp blue border and the others a 1.5dp grey one, drawn over the
            // preview.
            if (selected) {
                strokePaint.setStrokeWidth(2 * scaleFactor);
                strokePaint.setColor(0xFF3399FF);
            } else {
                strokePaint.setStrokeWidth(1.5f * scaleFactor);
                strokePaint.setColor(0xFF999999);
            }
            canvas.drawRect(bounds, strokePaint);
        }

        /**
         * Measures the label height with fake bold and a size of 17.33 that is not multiplied by
         * density, truncating to int; onCreate uses it to size the arrow overlay.
         */
        public static int measureLabelHeight() {
            Paint paint = new Paint();
            paint.setTextSize(17.33f);
            paint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float fontHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom);
            float textHeight = fontMetrics.leading + fontHeight;
            return (int) textHeight;
        }
    }

    /**
     * Supplies ThemeThumbnailViews for the list it is given. It keeps the same list object the
     * activity holds, so skin items that onResume adds after construction still appear.
     */
    private static final class ThemeGalleryAdapter extends BaseAdapter {
        private final Context context;
        private final List<ThemeItem> items;
        final int itemWidth;
        final int itemHeight;

        public ThemeGalleryAdapter(Context context, List<ThemeItem> items) {
            this.context = context;

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Each cell is at most 150dp on a side, and also at most 200/480 of the screen width
            // and 36% of its height; for example, 720x1280 px at density 2 gives min(300, 300) =
            // 300 wide and min(460, 300) = 300 high.
            itemWidth = Math.min(metrics.widthPixels * 200 / 480, (int) (150 * metrics.density));
            itemHeight = Math.min(metrics.heightPixels * 36 / 100, (int) (150 * metrics.density));

            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // ThemeItem does not override hashCode, so the id comes from Object identity.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            ThemeItem item = items.get(position);
            // A recycled view is reused only if it is a thumbnail view; new ones get the fixed
            // cell size.
            if (convertView instanceof ThemeThumbnailView) {
                view = convertView;
            } else {
                view = new ThemeThumbnailView(context);
                view.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
            }
            ((ThemeThumbnailView) view).setItem(item);

            return view;
       }
    }


    /**
     * Makes the IME-enable prompt run only after the first onPostResume.
     */
    private boolean firstResume = true;
    /**
     * Set on every onPostResume and cleared by the next updateSelection, so the IME picker prompt
     * appears at most once per resume.
     */
    private boolean imeSelectPending = true;
    /**
     * Message 0 carries the gallery position in arg1 and the item view in obj. Sending it applies
     * that selection and shows the arrows, and removeMessages(0) cancels any pending one.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            updateSelection((View) message.obj, message.arg1);
            arrowView.fadeIn();
        }
    };
    private ArrowIndicatorView arrowView;
    private PageDotsView dotsView;
    private Dialog dialog;
    private List<ThemeItem> themeItems;
    private View selectedView;
    private CheckBox subLabelCheckBox;
    /**
     * This field and the next three are snapshots from onCreate, and saveThemeSettings writes them
     * back on cancel.
     */
    private boolean hideTenkeySublabel;
    /**
     * Lets hideInputWindow hide the keyboard window once, then clears; it is set at the end of
     * onCreate.
     */
    private boolean hideWindowPending;
    private int savedThemeType;
    private int savedThemeIndex;
    private Button editButton;
    private String customThemeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();

        // pref_new_theme and pref_set_theme_type are stored as strings and parsed, with a default
        // of 1.
        PreferenceReader reader = new PreferenceReader(this);
        savedThemeIndex = reader.getIntParsed(R.string.pref_new_theme, 1);
        customThemeName = reader.getString("custom_theme_name", "");
        hideTenkeySublabel = reader.getBoolean(R.string.pref_hide_tenkey_sublabel, false);
        savedThemeType = reader.getIntParsed(R.string.pref_set_theme_type, 1);

        setContentView(R.layout.theme_list_material);

        // Tool bar
        Toolbar toolBar = (Toolbar) findViewById(R.id.tool_bar);
        this.setSupportActionBar(toolBar);

        // showSoftInput targets this invisible field so the keyboard appears as a preview.
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to the full-screen extract
        // editor.
        EditText invisibleText = ((EditText)findViewById(R.id.theme_invisible_text));
        int imeOptions = invisibleText.getImeOptions();
        imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        invisibleText.setImeOptions(imeOptions);

        Gallery themeGallery = ((Gallery)findViewById(R.id.theme_gallery));
        themeGallery.setOnItemClickListener(this);
        themeGallery.setOnItemSelectedListener(this);

        // Switches to ThemeSelectionActivity and closes this screen.
        Button oldList = (Button) findViewById(R.id.theme_old_list);
        oldList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewThemeSelectionActivity.this, ThemeSelectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        subLabelCheckBox = (CheckBox) findViewById(R.id.subLabel);
        subLabelCheckBox.setOnCheckedChangeListener(this);
        // Setting the box after attaching the listener fires onCheckedChanged only when the stored
        // value is true; that rewrites the preference and calls hideInputWindow while
        // hideWindowPending is still false.
        boolean isChecked = reader.getBoolean(R.string.pref_hide_tenkey_sublabel, false);
        subLabelCheckBox.setChecked(isChecked);

        editButton = (Button) findViewById(R.id.theme_edit);
        editButton.setOnClickListener(this);

        // mutate() lets the colour filter change only this copy of the shared system drawable; the
        // icon is sized to 1.5 times the button text size.
        Drawable pencilIcon = resources.getDrawable(android.R.drawable.ic_menu_edit).mutate();
        pencilIcon.setColorFilter(Color.rgb(0,100,0), PorterDuff.Mode.MULTIPLY);
        int size = (int)(editButton.getTextSize() * 1.5f);
        pencilIcon.setBounds(0, 0, size, size);
        editButton.setCompoundDrawables(pencilIcon, null, null, null);

        findViewById(R.id.theme_selection_ok).setOnClickListener(this);
        findViewById(R.id.theme_selection_cancel).setOnClickListener(this);

        arrowView = new ArrowIndicatorView(this);

        // Overlays the gallery frame: the arrow view is centred vertically with room for dots,
        // offset and label, and the 22dp dot row sits at the bottom.
        FrameLayout galleryFrame = (FrameLayout) findViewById(R.id.gallery_frame);
        float scaleFactor = resources.getDisplayMetrics().density;
        int dotsHeight = (int) (22 * scaleFactor);
        int dotsOffsetY = (int) (14 * scaleFactor);
        int arrowHeight = dotsHeight + dotsOffsetY + ThemeThumbnailView.measureLabelHeight();
        galleryFrame.addView(arrowView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, arrowHeight, Gravity.CENTER_VERTICAL));
        dotsView = new PageDotsView(this);
        galleryFrame.addView(dotsView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dotsHeight, Gravity.BOTTOM));

        hideWindowPending = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Resources resources = getResources();

        // When the screen in dp is wider than tall and under 500dp high, the opposite of the
        // current orientation is requested; for example, 800x480 px at density 1.5 is 533x320 dp,
        // so landscape becomes portrait.
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int phoneClassHeightDpi = 500;
        if ((int) (metrics.heightPixels / metrics.density) < (int) (metrics.widthPixels / metrics.density) && (int) (metrics.heightPixels/ metrics.density) < phoneClassHeightDpi) {
            Configuration config = resources.getConfiguration();
            if (config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (config.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        // Built-ins pair names[i] with themes[i], so the theme array must hold at least as many
        // entries as the string array, or the indexing throws.
        themeItems = new ArrayList();
        String[] themeNames = resources.getStringArray(R.array.setting_material_theme);
        int count = themeNames.length;
        ThemeManager themeManager = ThemeManager.getInstance();
        ThemeBase[] themes = themeManager.getThemeList(true, getApplicationContext());
        for (int i = 0; i < count; i ++) {
            themeItems.add(new ThemeItem(themeNames[i], themes[i], i + 1));
        }

        ThemeGalleryAdapter adapter = new ThemeGalleryAdapter(this, themeItems);

        SkinLoader.getSkinDir(this);

        IntPair size = new IntPair(adapter.itemWidth, adapter.itemHeight);
        int themeCount = themes.length;
        // Entries past the built-ins are added only if they are SkinTheme, each with a thumbnail
        // decoded at cell size; other types are skipped.
        for (int i = count; i < themeCount; i ++) {
            ThemeBase theme = themes[i];
            if (theme instanceof SkinTheme) {
                SkinTheme skinTheme = (SkinTheme) theme;
                Bitmap thumbnail = skinTheme.decodeScaled(this, size);
                themeItems.add(new ThemeItem(skinTheme, thumbnail, i));
            }
        }

        Gallery gallery = (Gallery)findViewById(R.id.theme_gallery);
        gallery.setAdapter(adapter);

        // Saved index 0 means a custom theme, so the gallery selects the skin whose name matches
        // custom_theme_name, or nothing if none matches. Values from 2 to the item count are
        // 1-based and select savedIndex - 1 without animation; for example, 3 selects position 2.
        // Anything else, including 1 and -1, selects the first item.
        PreferenceReader reader = new PreferenceReader(this);
        int savedIndex = reader.getIntParsed(R.string.pref_new_theme, 1);

        if (savedIndex == 0) {
            int index = 0;
            int total = themeItems.size();
            while (index < total) {
                ThemeItem item = themeItems.get(index);
                int position = item.position;
                if (isSkinTheme(item)) {
                    if (item.getName().equals(reader.getString("custom_theme_name", ""))) {
                        gallery.setSelection(index);
                        break;
                    }
                }
                index += 1;
            }
        } else if (savedIndex > 1 && savedIndex <= themeItems.size()) {
            gallery.setSelection(savedIndex - 1, false);
        } else {
            gallery.setSelection(0, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the input service reload settings whenever the screen leaves the foreground.
        hideInputWindow();
    }

    @Override
    protected void onDestroy() {
        // Frees thumbnail bitmaps from the item list current at destroy time.
        if (themeItems != null) {
            int count = themeItems.size();
            for (int i = 0; i < count; i++) {
                Bitmap thumbnail = themeItems.get(i).getThumbnail();
                if (thumbnail != null) {
                    thumbnail.recycle();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Re-arms the one-time IME picker prompt for the next applied selection.
        imeSelectPending = true;
        if (firstResume) {
            firstResume = false;
            promptEnableIme();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Edit opens the editor only when the centred item is a skin theme.
            case R.id.theme_edit: {
                Gallery themeGallery = (Gallery)findViewById(R.id.theme_gallery);
                ThemeItem item = (ThemeItem) themeGallery.getSelectedItem();
                if (isSkinTheme(item)) {
                    launchThemeEditor(item.getName());
                }
                break;
            }
            // Cancel drops any pending delayed selection and restores the onCreate snapshot before
            // finishing; OK finishes without writing, since each applied selection was already
            // saved.
            case R.id.theme_selection_cancel: {
                handler.removeMessages(0);
                saveThemeSettings();
                // Fall through
            }
            case R.id.theme_selection_ok: {
                finish();
                break;
            }
        }
    }

    /**
     * Shows a hint and opens the input method settings when this app's keyboard service is not
     * enabled.
     */
    private void promptEnableIme() {
        if (! isImeEnabled()) {
            Resources resources = getResources();
            Toast.makeText(this, resources.getString(R.string.enable_atok, resources.getString(R.string.ime_name)), Toast.LENGTH_LONG).show();
            DeviceUtils.openInputMethodSettingsInNewTask(this);
        }
    }

    /**
     * Builds this service's component id in one of two forms, compares it with the system's
     * default_input_method value, and opens the IME picker with a hint when they differ.
     */
    private void promptSelectIme() {
        if (isImeEnabled()) {
            String selectedIme = Settings.Secure.getString(getContentResolver(), "default_input_method");
            String imeId;
            Class serviceClass = CoreFactory.inputMethodServiceClass;

            if (DeviceUtils.isAppPassEdition() && !getPackageName().equals(serviceClass.getPackage().getName())) {
                imeId = getPackageName() + "/" + serviceClass.getName();
            } else {
                imeId = serviceClass.getPackage().getName() + "/" + "." + serviceClass.getSimpleName();
            }
            if (!imeId.equals(selectedIme)) {
                Resources resources = getResources();
                Toast.makeText(this, resources.getString(R.string.select_atok, resources.getString(R.string.ime_name)), Toast.LENGTH_LONG).show();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showInputMethodPicker();
            }
        }
    }

    /**
     * Checks each enabled input method's service name against the canonical name of
     * CoreFactory.inputMethodServiceClass.
     */
    private boolean isImeEnabled() {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethods = inputMethodManager.getEnabledInputMethodList();
        for (InputMethodInfo inputMethod: inputMethods) {
            String serviceName = inputMethod.getServiceName();
            if (CoreFactory.inputMethodServiceClass.getCanonicalName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSkinTheme(ThemeItem item) {
        return item.getTheme() instanceof SkinTheme;
    }

    /**
     * Tapping the already-applied skin thumbnail opens its editor; any other tap cancels the
     * delayed message and applies the selection at once.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
        handler.removeMessages(0);
        if (view == selectedView) {
            ThemeBase skinTheme = themeItems.get(position).getTheme();
            if (skinTheme instanceof SkinTheme) {
                launchThemeEditor(((SkinTheme) skinTheme).getName());
                return;
            }
        }
        updateSelection(view, position);
    }

    /**
     * Scrolling cancels the previous pending selection, hides the arrows and greys out Edit.
     * updateSelection later sets the real state once the position has been held for 500 ms.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View selectedItem, int position, long id) {
        handler.removeMessages(0);

        arrowView.fadeOut();

        editButton.setEnabled(false);
        editButton.setTextColor(0x64424242);

        // Apply the selection once the gallery has stayed on the item for a moment
        handler.sendMessageDelayed(handler.obtainMessage(0, position, 0, selectedItem), 500);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * The service instance may be null when the keyboard is not running. refreshSettings runs on
     * every call, while hideWindow runs only once while hideWindowPending is set.
     */
    private void hideInputWindow() {
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        if (service == null) {
            return;
        }

        service.refreshSettings();

        if (hideWindowPending) {
            if (service.isInputViewShown()) {
                service.hideWindow();
            }
            hideWindowPending = false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean checked) {
        // commit() writes synchronously, so refreshSettings in hideInputWindow can see the new
        // value.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(getResources().getString(R.string.pref_hide_tenkey_sublabel), checked);
        editor.commit();
        hideInputWindow();
    }

    /**
     * Ints are written as strings to match the parsed reads in onCreate and onResume.
     */
    private void saveThemeSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(getResources().getString(R.string.pref_new_theme), Integer.toString(savedThemeIndex));
        editor.putString("custom_theme_name", customThemeName);
        editor.putBoolean(getResources().getString(R.string.pref_hide_tenkey_sublabel), hideTenkeySublabel);
        editor.putString(getResources().getString(R.string.pref_set_theme_type), Integer.toString(savedThemeType));
        editor.commit();
    }

    private void launchThemeEditor(String themeName) {
        EditText invisibleText = (EditText)findViewById(R.id.theme_invisible_text);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(invisibleText.getWindowToken(), 1);
        Intent intent;
        // On the passport edition, a recent-save state from SkinLoader shows a message dialog
        // instead of opening the editor; otherwise both paths build the same intent.
        if (DeviceUtils.isPassportEdition()) {
            if (SkinLoader.isSaveRecent(getApplicationContext())) {
                showMessageDialog(R.string.dialog_message_custom_theme_saving);
                return;
            }
            intent = CoreFactory.createThemeEditorIntent(this, themeName);
        } else {
            intent = CoreFactory.createThemeEditorIntent(this, themeName);
        }
        startActivity(intent);
    }

    private void updateSelection(View selectedItem, int position) {
        // Clears the highlight on the previous view before marking the new one, so only one
        // thumbnail is drawn as selected.
        if (selectedView != selectedItem && selectedView instanceof ThemeThumbnailView) {
            ((ThemeThumbnailView) selectedView).setSelectedState(false);
        }

        if (selectedItem instanceof ThemeThumbnailView) {
            ((ThemeThumbnailView) selectedItem).setSelectedState(true);
        }

        // Position 0 hides the left arrow and the last position hides the right; a single item
        // hides both.
        arrowView.update(selectedItem, position == 0, position == themeItems.size() - 1);

        selectedView = selectedItem;

        dotsView.setState(position, themeItems.size());

        ThemeItem item = themeItems.get(position);

        boolean isSkinTheme = isSkinTheme(item);

        editButton.setEnabled(isSkinTheme);

        if (isSkinTheme) {
            editButton.setTextColor(0xFF424242);
        } else {
            editButton.setTextColor(0x64424242);
        }

        ThemeManager themeManager = ThemeManager.getInstance();
        ThemeBase theme = item.getTheme();
        // Built-ins are saved as 1-based indices (position 0 saves 1), a GrayImageTheme saves -1,
        // and any other theme is saved by name as a custom theme.
        if (position < themeManager.getThemeCount(true)) {
            themeManager.saveThemeIndex(position + 1, this, true);
        } else if (theme instanceof GrayImageTheme) {
            themeManager.saveThemeIndex(-1, this, true);
        } else {
            themeManager.saveCustomTheme(item.name, this, true);
        }

        // Refreshes the input service, then asks for the keyboard on the invisible field so the
        // new theme is shown.
        hideInputWindow();

        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        EditText invisibleText = (EditText)findViewById(R.id.theme_invisible_text);
        inputMethodManager.showSoftInput(invisibleText, InputMethodManager.SHOW_IMPLICIT);
        if (imeSelectPending) {
            imeSelectPending = false;
            promptSelectIme();
        }
    }

    /**
     * Dismisses any earlier dialog so only one is open at a time; the OK button only closes it.
     */
    private void showMessageDialog(int stringId) {
        if (dialog != null) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = AlertDialogs.create(this);
        builder.setTitle(stringId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog = builder.create();
        dialog.show();
    }
}
