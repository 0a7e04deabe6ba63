/*
 * Lets the user pick a keyboard theme from a Gallery of built-in themes and skin themes, applying
 * each choice at once by writing preferences and refreshing the running input service. onCreate
 * snapshots the current preference values so Cancel can write them back; onResume rebuilds the
 * theme list and selects the stored theme; onDestroy recycles the skin bitmaps. Gallery selection
 * is debounced through a Handler, and only the settled position is saved. Nested views draw the
 * thumbnails, a row of page dots and arrow hints at the Gallery edges, and the activity also
 * prompts the user to enable and then select the input method.
 */
package com.taltero.mobile.core.theme;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.widget.LinearLayout;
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

public class ThemeSelectionActivity extends ThemedActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * These four values are read once in onCreate and are written back only by saveSettings, which
     * Cancel uses to undo changes made while browsing.
     */
    private String customThemeName;
    private Dialog alertDialog;

    private boolean simpleDesign;
    private int themeIndex;
    private int themeSetType;
    /**
     * True on Ice Cream Sandwich and later; refreshInputService hides the input window on its
     * first call with a running service and then clears this flag.
     */
    private boolean hideInputOnExit;


    /**
     * The thumbnail last highlighted; onItemClick compares against it to tell a second tap on the
     * current theme from a new choice.
     */
    private View selectedView;

    private Button editButton;

    private ScrollHintView scrollHint;
    private PageIndicatorView pageIndicator;

    private List<ThemeItem> themeItems;

    /**
     * Makes onPostResume run the enable-input-method prompt only on the first resume of this
     * instance.
     */
    private boolean isFirstResume = true;

    /**
     * Reset on every resume and cleared by the first selection after it, so the
     * select-input-method check runs at most once per resume.
     */
    private boolean pendingImeCheck = true;
    /**
     * Applies a selection after the 500 ms delay set in onItemSelected: msg.obj carries the
     * gallery view and arg1 its position, and 'what' is 0, the code every removeMessages(0) call
     * cancels.
     */
    private final Handler selectHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            onThemeSelected((View) msg.obj, msg.arg1);
            scrollHint.fadeIn();
        }

    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources r = getResources();
        final PreferenceReader pr = new PreferenceReader(this);
        // Theme preferences are stored as strings, so they are read with getIntParsed;
        // saveSettings writes them back with Integer.toString for the same reason.
        themeIndex = pr.getIntParsed(R.string.pref_theme, 1);
        customThemeName = pr.getString("custom_theme_name", "");
        simpleDesign = pr.getBoolean(R.string.pref_design_simple, false);
        themeSetType = pr.getIntParsed(R.string.pref_set_theme_type, 1);

        setContentView(R.layout.theme_list);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // キーボードが表示されるようにする
        final EditText invisibleText = (EditText) findViewById(R.id.theme_invisible_text);
        // The hidden EditText is the target for showSoftInput in onThemeSelected; the no-extract
        // flag keeps the keyboard from opening full-screen, so the theme preview stays visible.
        invisibleText.setImeOptions(invisibleText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // テーマ
        final Gallery gallery = (Gallery) findViewById(R.id.theme_gallery);
        gallery.setOnItemClickListener(this);
        gallery.setOnItemSelectedListener(this);

        // シンプルデザイン
        final CheckBox cb = (CheckBox) findViewById(R.id.theme_simple_taste);
        cb.setChecked(pr.getBoolean(R.string.pref_design_simple, false));
        cb.setOnCheckedChangeListener(this);

        final LinearLayout llTextView = (LinearLayout) findViewById(R.id.theme_simple_taste_text);
        llTextView.setOnClickListener(this);

        // 編集ボタン
        editButton = (Button) findViewById(R.id.theme_edit);
        editButton.setOnClickListener(this);

        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same system icon.
        final Drawable pencilMaybe = r.getDrawable(android.R.drawable.ic_menu_edit).mutate();
        pencilMaybe.setColorFilter(Color.rgb(0, 0x64, 0), PorterDuff.Mode.MULTIPLY);
        // The icon is square and scaled to the button text, e.g. 20 px text gives a 30 x 30 px
        // icon.
        final int textSizeInt = (int) (editButton.getTextSize() * 1.5f);
        pencilMaybe.setBounds(0, 0, textSizeInt, textSizeInt);
        editButton.setCompoundDrawables(pencilMaybe, null, null, null);

        // [OK]ボタン
        findViewById(R.id.theme_selection_ok).setOnClickListener(this);
        // [Cancel]ボタン
        findViewById(R.id.theme_selection_cancel).setOnClickListener(this);

        scrollHint = new ScrollHintView(this);

        final FrameLayout frame = (FrameLayout) findViewById(R.id.gallery_frame);

        // Both sizes are in dp; at density 2 that is 44 px for the indicator and 28 px of margin,
        // plus the thumbnail text height from measureHeight.
        final int pageIndicatorHeight = (int) (22 * r.getDisplayMetrics().density);
        final int scrollHintMargin = (int) (14 * r.getDisplayMetrics().density);
        final int frameHeight = pageIndicatorHeight + scrollHintMargin + ThemeThumbnailView.measureHeight();

        frame.addView(scrollHint, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                frameHeight,
                Gravity.CENTER_VERTICAL));

        pageIndicator = new PageIndicatorView(this);
        frame.addView(pageIndicator, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                pageIndicatorHeight,
                Gravity.BOTTOM));

        // Set once here and cleared in refreshInputService, so the input window is hidden at most
        // once per activity instance.
        hideInputOnExit = !DeviceUtils.isBeforeIceCreamSandwich();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Resources r = getResources();

        // 横長で高さの小さい画面では向きを切り替える
        final DisplayMetrics dm = r.getDisplayMetrics();
        // Only wide, short screens switch, to the opposite of the current orientation. Example:
        // 800 x 480 px at density 1.5 gives 320 dp high and 533 dp wide, and 320 < 500, so a
        // landscape screen requests portrait.
        final int heightDp = (int) (dm.heightPixels / dm.density);
        if (heightDp < (int) (dm.widthPixels / dm.density) &&
                heightDp < 500) {
            final int orientation = r.getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // テーマ名
        final String[] themeNames = r.getStringArray(R.array.setting_theme);
        final int size = themeNames.length;

        themeItems = new ArrayList<ThemeItem>();

        // The first entries of the returned array line up with the names in setting_theme and
        // become items at positions 0 to size-1, with the 1-based index i+1.
        final ThemeBase[] thms = ThemeManager.getInstance().getThemeList(false, getApplicationContext());

        for (int i = 0; i < size; i++) {
            final ThemeItem themeItem = new ThemeItem(themeNames[i], thms[i], i + 1);
            themeItems.add(themeItem);
        }
        final ThemeAdapter adapter = new ThemeAdapter(this, themeItems);
        SkinLoader.getSkinDir(this);

        final IntPair viewSize = new IntPair(adapter.itemWidth, adapter.itemHeight);

        // Only SkinTheme entries past the built-in names are added, each with a thumbnail decoded
        // at the Gallery item size; other entries are skipped, so Gallery positions here can
        // differ from the indexes in thms.
        for (int i = size, l = thms.length; i < l; i++) {
            final ThemeBase t = thms[i];
            if (t instanceof SkinTheme) {
                final SkinTheme skinTheme = (SkinTheme) t;
                final Bitmap b = skinTheme.decodeScaled(this, viewSize);
                final ThemeItem themeItem = new ThemeItem(skinTheme, b, i);
                themeItems.add(themeItem);
            }
        }

        final Gallery gallery = (Gallery) findViewById(R.id.theme_gallery);
        gallery.setAdapter(adapter);

        // プリファレンスの値で選択する
        final PreferenceReader pr = new PreferenceReader(this);
        // index、名前でそれぞれ取得する
        final int readThemeIndex = pr.getIntParsed(R.string.pref_theme, 1);
        // The stored index is 1-based for built-in themes, 0 for a custom theme looked up by name,
        // and -1 after a GrayImageTheme choice (see onThemeSelected).
        switch (readThemeIndex) {
            // Matches the stored custom name only among items past the built-in ones; if nothing
            // matches, the Gallery keeps its default selection.
            case 0:
                final int size2 = themeItems.size();
                for (int i = 0; i < size2; i++) {
                    final ThemeItem item = themeItems.get(i);
                    if ((i >= size) && item.getName().equals(pr.getString("custom_theme_name", ""))) {
                        gallery.setSelection(i);
                        break;
                    }
                }
                break;
            case 1:
                gallery.setSelection(0, true);
                break;
            default:
                // Within the default branch, readThemeIndex <= 1 can only mean a negative value
                // such as -1. Example: a stored 3 selects position 2; -1, or a value above the
                // item count, falls back to position 0.
                if (readThemeIndex <= 1 || readThemeIndex > themeItems.size()) {
                    gallery.setSelection(0, true);
                } else {
                    gallery.setSelection(readThemeIndex - 1, false);
                }
                break;
        }

        // シンプルデザイン
        final CheckBox cb = (CheckBox) findViewById(R.id.theme_simple_taste);
        cb.setChecked(pr.getBoolean(R.string.pref_design_simple, false));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pushes the settings saved while browsing, or restored by Cancel, to the running input
        // service.
        refreshInputService();
    }

    @Override
    protected void onDestroy() {
        // 背景画像を全開放する
        if (themeItems != null) {
            final int size = themeItems.size();
            for (int i = 0; i < size; i++) {
                final ThemeItem item = themeItems.get(i);
                final Bitmap b = item.getBitmap();
                if (b != null) {
                    b.recycle();
                }
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Lets the first selection after each resume check again that this input method is the
        // current one.
        pendingImeCheck = true;

        if (isFirstResume) {
            isFirstResume = false;

            promptEnableIme();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.theme_simple_taste_text: {
                final CheckBox cb = (CheckBox) findViewById(R.id.theme_simple_taste);
                cb.setChecked(!cb.isChecked());
                break;
            }
            case R.id.theme_edit: {
                final Gallery gallery = (Gallery) findViewById(R.id.theme_gallery);
                final ThemeItem item = (ThemeItem) gallery.getSelectedItem();
                if (isSkinItem(item)) {
                    launchThemeEditor(item.getName());
                }
                break;
            }
            // Cancel stops any pending delayed selection so it cannot save over the restored
            // values, writes back the onCreate snapshot, then falls through to the OK case to
            // finish; OK itself saves nothing, since every selection was already saved.
            case R.id.theme_selection_cancel:
                // 開始時の設定に戻す
                selectHandler.removeMessages(0);
                saveSettings();
            case R.id.theme_selection_ok:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * If the input method is not among the enabled ones, shows a toast and opens the system input
     * method settings in a new task.
     */
    private void promptEnableIme() {
        if (!isImeEnabled()) {
            final Resources r = getResources();
            Toast.makeText(this, r.getString(R.string.enable_atok, r.getString(R.string.ime_name)),
                    Toast.LENGTH_LONG)
                    .show();

            DeviceUtils.openInputMethodSettingsInNewTask(this);
        }
    }

    /**
     * Runs only when the input method is enabled; compares the system's default input method id
     * with this service's component name and opens the picker if they differ.
     */
    private void promptSelectIme() {
        if (isImeEnabled()) {
            final String id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);

            final Class<?> cls = CoreFactory.inputMethodServiceClass;
            final String componentName;

            // Builds the id in the same format as the DEFAULT_INPUT_METHOD setting. Example: for
            // service class a.b.Svc in an app with package a.b, this gives "a.b/.Svc"; for the
            // pass edition, when the app package p differs, it gives "p/a.b.Svc".
            if (DeviceUtils.isAppPassEdition() && !getPackageName().equals(cls.getPackage().getName())) {
                componentName = getPackageName() + "/" + cls.getName();
            } else {
                componentName = cls.getPackage().getName() + "/." + cls.getSimpleName();
            }

            if (!componentName.equals(id)) {
                final Resources r = getResources();
                Toast.makeText(this, r.getString(R.string.select_atok, r.getString(R.string.ime_name)), Toast.LENGTH_LONG)
                        .show();

                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
            }
        }
    }

    /**
     * Scans the enabled input methods for one whose service name equals the canonical name of the
     * configured service class.
     */
    private boolean isImeEnabled() {
        final List<InputMethodInfo> enabledIMList = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).getEnabledInputMethodList();
        for (final InputMethodInfo info : enabledIMList) {
            final String canonicalName = info.getServiceName();
            final String caonicalSISName = CoreFactory.inputMethodServiceClass.getCanonicalName();
            if (caonicalSISName.equals(canonicalName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies a settled selection: it moves the highlight, updates the hints, saves the theme and
     * refreshes the keyboard so the theme can be previewed.
     */
    private void onThemeSelected(final View convertView, final int position) {
        if ((selectedView != convertView) && (selectedView instanceof ThemeThumbnailView)) {
            ((ThemeThumbnailView) selectedView).setHighlighted(false);
        }
        if (convertView instanceof ThemeThumbnailView) {
            ((ThemeThumbnailView) convertView).setHighlighted(true);
        }

        // Edge arrows hide at the ends: position 0 suppresses the left arrow and the last position
        // suppresses the right one.
        scrollHint.update(convertView, (position == 0), (position == themeItems.size() - 1));
        selectedView = convertView;
        pageIndicator.setPosition(position, themeItems.size());

        final ThemeItem item = themeItems.get(position);
        // Before Ice Cream Sandwich only the enabled state changes; later versions also dim the
        // text by lowering its alpha to 0x64.
        if (DeviceUtils.isBeforeIceCreamSandwich()) {
            editButton.setEnabled(isSkinItem(item));
        } else {
            final boolean enable = isSkinItem(item);
            editButton.setEnabled(enable);
            if (enable) {
                editButton.setTextColor(0xff424242);
            } else {
                editButton.setTextColor(0x64424242);
            }
        }

        final ThemeManager tm = ThemeManager.getInstance();
        final ThemeBase theme = item.getTheme();
        // Built-in positions are saved as position+1, which matches the 1-based read in onResume;
        // GrayImageTheme is saved as -1, and any other theme is saved as a custom theme by name.
        if (position < tm.getThemeCount(false)) {
            tm.saveThemeIndex(position + 1, this, false);
        } else if (theme instanceof GrayImageTheme) {
            tm.saveThemeIndex(-1, this, false);
        } else {
            tm.saveCustomTheme(item.name, this, false);
        }

        // 即時反映
        refreshInputService();

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final EditText invisibleText = (EditText) findViewById(R.id.theme_invisible_text);
        // Shows the keyboard on the hidden field so the newly applied theme is visible right away.
        imm.showSoftInput(invisibleText, InputMethodManager.SHOW_IMPLICIT);

        if (pendingImeCheck) {
            pendingImeCheck = false;
            promptSelectIme();
        }
    }

    /**
     * Does nothing when no service instance exists; otherwise it reloads the service settings and,
     * on the first call only, hides a shown input window.
     */
    private void refreshInputService() {
        final BaseAtokInputMethodService s = BaseAtokInputMethodService.getInstance();
        if (s != null) {
            s.refreshSettings();

            if (hideInputOnExit) {
                if (s.isInputViewShown()) {
                    s.hideWindow();
                }
                hideInputOnExit = false;
            }
        }
    }

    private void launchThemeEditor(final String themeName) {
        final EditText invisibleText = (EditText) findViewById(R.id.theme_invisible_text);
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the preview keyboard before the editor opens.
        inputMethodManager.hideSoftInputFromWindow(invisibleText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

        final Intent intent;
        // In the passport edition, the editor is not opened while a recent skin save is in
        // progress; a message dialog is shown instead.
        if (DeviceUtils.isPassportEdition()) {
            // パス版は保存中なら編集画面を開かない
            final boolean saving = SkinLoader.isSaveRecent(getApplicationContext());
            if (saving) {
                showMessageDialog(R.string.dialog_message_custom_theme_saving);
                return;
            } else {
                intent = CoreFactory.createThemeEditorIntent(this, themeName);
            }
        } else {
            // パス版以外は無条件で起動
            intent = CoreFactory.createThemeEditorIntent(this, themeName);
        }
        startActivity(intent);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View convertView, final int position, final long itemId) {
        // Cancels any pending delayed selection, so this tap is applied at once and is not applied
        // a second time later.
        selectHandler.removeMessages(0);

        // A tap on the thumbnail that is already selected opens the editor for a skin theme; a tap
        // on any other thumbnail selects it instead.
        if (convertView == selectedView) {
            final ThemeBase theme = themeItems.get(position).getTheme();
            if (theme instanceof SkinTheme) {
                // 背景画像テーマならエディタを起動する
                final SkinTheme d = (SkinTheme) theme;
                launchThemeEditor(d.getName());
                return;
            }
        }
        onThemeSelected(convertView, position);
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View convertView, final int position, final long id) {
        // Fires repeatedly while the Gallery scrolls. Each call replaces the pending message, so
        // only a position that stays selected for 500 ms reaches onThemeSelected; until then the
        // hint fades and the edit button is disabled.
        selectHandler.removeMessages(0);

        scrollHint.fadeOut();
        editButton.setEnabled(false);
        if (!DeviceUtils.isBeforeIceCreamSandwich()) {
            editButton.setTextColor(0x64424242);
        }
        selectHandler.sendMessageDelayed(selectHandler.obtainMessage(0, position, 0, convertView), 500);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // Do nothing
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // commit() writes synchronously, so the service refreshed on the next line reads the new
        // value.
        final SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor pEditor = pf.edit();

        final Resources r = getResources();

        pEditor.putBoolean(r.getString(R.string.pref_design_simple), isChecked);

        pEditor.commit();

        // 即時反映
        refreshInputService();
    }

    /**
     * Writes back the values captured in onCreate, undoing every selection and checkbox change
     * made since.
     */
    private void saveSettings() {
        final SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor pEditor = pf.edit();

        final Resources r = getResources();
        pEditor.putString(r.getString(R.string.pref_theme), Integer.toString(themeIndex));
        pEditor.putString("custom_theme_name", customThemeName);
        pEditor.putBoolean(r.getString(R.string.pref_design_simple), simpleDesign);
        pEditor.putString(r.getString(R.string.pref_set_theme_type), Integer.toString(themeSetType));

        pEditor.commit();
    }

    private static boolean isSkinItem(final ThemeItem item) {
        return item.getTheme() instanceof SkinTheme;
    }

    private void showMessageDialog(final int messageId) {
        // Dismisses any earlier dialog so that at most one message dialog is shown at a time.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        final android.support.v7.app.AlertDialog.Builder builder = AlertDialogs.create(this);

        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nop
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * One Gallery entry pairing a display name with its theme; only skin entries carry a thumbnail
     * bitmap, which onDestroy recycles.
     */
    private static final class ThemeItem {

        private final ThemeBase theme;
        private final String name;
        private final int position;
        private final Bitmap bitmap;

        /**
         * Takes the name from the skin itself, whereas built-in items use names from the string
         * array.
         */
        public ThemeItem(final SkinTheme theme, final Bitmap bitmap, final int position) {
            super();
            this.theme = theme;
            this.name = theme.getName();
            this.position = position;
            this.bitmap = bitmap;
        }

        public ThemeItem(final String name, final ThemeBase theme, final int position) {
            super();
            this.name = name;
            this.theme = theme;
            this.position = position;
            this.bitmap = null;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getName() {
            return name;
        }

        public ThemeBase getTheme() {
            return theme;
        }
    }

    /**
     * Serves ThemeItems from the shared list to the Gallery and sets the thumbnail size that
     * onResume also uses to decode the skin bitmaps.
     */
    private static final class ThemeAdapter extends BaseAdapter {

        private final Context context;
        private final List<ThemeItem> items;
        final int itemWidth;
        final int itemHeight;

        public ThemeAdapter(final Context context, final List<ThemeItem> items) {
            this.context = context;

            final DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Each side is capped at 150 dp. Example: 720 x 1280 px at density 2 gives width
            // min(300, 300) = 300 and height min(460, 300) = 300.
            itemWidth = Math.min(dm.widthPixels * 200 / 480, (int) (150 * dm.density));
            itemHeight = Math.min(dm.heightPixels * 36 / 100, (int) (150 * dm.density));

            this.items = items;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final ThemeItem item = items.get(position);
            final View view;
            // Reuses convertView only when it is already a thumbnail view; otherwise it creates
            // one with the fixed item size.
            if (!(convertView instanceof ThemeThumbnailView)) {
                view = new ThemeThumbnailView(context);
                final Gallery.LayoutParams lp = new Gallery.LayoutParams(itemWidth, itemHeight);
                view.setLayoutParams(lp);
            } else {
                view = convertView;
            }
            ((ThemeThumbnailView) view).setItem(item);
            return view;

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // ThemeItem does not override hashCode, so the id is the item's identity hash.
            return getItem(position).hashCode();
        }

    }

    /**
     * Draws one thumbnail: the theme name near the bottom and, above it, a framed preview filled
     * from the skin bitmap, the fallback gradient or translucent white.
     */
    private static final class ThemeThumbnailView extends View {

        private Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private Paint fillPaint = new Paint();
        private Paint borderPaint = new Paint();
        private ThemeItem item;
        private boolean selected;

        private final float density;

        private final RectF frame = new RectF();

        public ThemeThumbnailView(final Context context) {
            super(context);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(17.33f * getResources().getDisplayMetrics().density);
            textPaint.setAntiAlias(true);
            borderPaint.setAntiAlias(false);
            borderPaint.setStyle(Paint.Style.STROKE);
            density = getResources().getDisplayMetrics().density;
        }

        /**
         * Redraws only when a different item is bound.
         */
        public void setItem(final ThemeItem item) {
            if (this.item != item) {
                this.item = item;
                invalidate();
            }
        }

        void setHighlighted(final boolean selected) {
            this.selected = selected;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int width = getWidth();
            final float d = density;

            if (selected) {
                if (DeviceUtils.isBeforeIceCreamSandwich()) {
                    textPaint.setColor(Color.WHITE);
                } else {
                    textPaint.setColor(Color.BLACK);
                }
            } else {
                if (DeviceUtils.isBeforeIceCreamSandwich()) {
                    textPaint.setColor(0x32ffffff);
                } else {
                    textPaint.setColor(0x32000000);
                }
            }

            final Paint.FontMetrics fm = textPaint.getFontMetrics();
            // The text line height, from top to bottom plus leading, sets both the baseline and
            // how far the frame's bottom sits above it.
            final float textHeight = Math.abs(fm.top) + Math.abs(fm.bottom) + fm.leading;
            canvas.drawText(item.getName(), width / 2, height - textHeight / 2 - 20 * d, textPaint);

            final RectF frame = this.frame;
            frame.set(2 * d, 15 * d, width - 4 * d, height - textHeight - 34 * d);

            final ThemeBase theme = item.getTheme();
            // The shader is cleared first because the same paint may keep a gradient from an
            // earlier draw.
            fillPaint.setShader(null);
            // Fill order: a null theme gets translucent white; a theme without a bitmap gets a
            // vertical gradient of its fallback colors, or translucent white if it has none;
            // otherwise the bitmap is scaled into the frame.
            if (theme == null) {
                fillPaint.setColor(0x80ffffff);
                canvas.drawRect(frame, fillPaint);
            } else {
                final Bitmap bm = item.getBitmap();
                if (bm == null) {
                    final int[] fallbackColors = theme.getFallbackColors();
                    if (fallbackColors == null) {
                        fillPaint.setColor(0x80ffffff);
                    } else {
                        final LinearGradient gradient = new LinearGradient(0, frame.top, 0.f, frame.bottom, fallbackColors, null, Shader.TileMode.CLAMP);
                        fillPaint.setShader(gradient);
                    }
                    canvas.drawRect(frame, fillPaint);
                } else {
                    fillPaint.setColor(Color.WHITE);
                    canvas.drawBitmap(bm, null, frame, fillPaint);
                }
            }

            if (selected) {
                borderPaint.setStrokeWidth(2 * d);
                borderPaint.setColor(0xff3399ff);
            } else {
                borderPaint.setStrokeWidth(1.5f * d);
                borderPaint.setColor(0xff999999);
            }
            canvas.drawRect(frame, borderPaint);
        }

        /**
         * Returns the text line height at size 17.33 with fake bold, not scaled by density;
         * onCreate uses it to size the frame.
         */
        public static int measureHeight() {
            final Paint p = new Paint();
            p.setTextSize(17.33f);
            p.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

            final Paint.FontMetrics fm = p.getFontMetrics();
            return (int) (Math.abs(fm.top) + Math.abs(fm.bottom) + fm.leading);
        }

    }

    /**
     * Draws one dot per theme, centered horizontally, with the selected position emphasized.
     */
    private static final class PageIndicatorView extends View {

        private final Paint dotPaint = new Paint();
        private int selectedIndex;
        private int pageCount;

        public PageIndicatorView(final Context context) {
            super(context);
            dotPaint.setAntiAlias(true);
        }

        void setPosition(final int position, final int pageCount) {
            this.pageCount = pageCount;
            selectedIndex = position;
            invalidate();
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            if (pageCount == 0) {
                return;
            }

            final int width = getWidth();
            final int height = getHeight();
            final float density = getResources().getDisplayMetrics().density;
            final float dotRadius = density * 4;
            final float dotY = height / 2;

            float dotDistance = 16 * density;
            // Dots are 16 dp apart unless that overflows the width, in which case the spacing
            // becomes width / pageCount using integer division.
            if (width <= pageCount * dotDistance) {
                dotDistance = width / pageCount;
            }

            final float dotWidth = width / 2;
            final float dotX;
            // Centers the row. Example: width 400, spacing 32 and 4 pages gives a start of 200 -
            // 1.5*32 = 152 (dots at 152 to 248); 5 pages gives 200 - 2*32 = 136 (dots at 136 to
            // 264).
            if (pageCount % 2 == 0) {
                dotX = dotWidth - (pageCount / 2 - 0.5f) * dotDistance;
            } else {
                dotX = dotWidth - pageCount / 2 * dotDistance;
            }

            float x = dotX;
            final Paint dotPaint = this.dotPaint;
            // Before Ice Cream Sandwich the selected dot gets a vertical gradient and the others a
            // solid color; later versions use one color and only change its alpha.
            if (DeviceUtils.isBeforeIceCreamSandwich()) {
                for (int i = 0; i < pageCount; i++) {
                    if (i == selectedIndex) {
                        final int[] colors = new int[]{-1447447, -8947849};
                        final LinearGradient g = new LinearGradient(0, dotY - 6, 0, dotY + 6, colors, null, Shader.TileMode.CLAMP);
                        dotPaint.setShader(g);

                    } else {
                        dotPaint.setShader(null);
                        dotPaint.setColor(0xff717171);
                    }
                    canvas.drawCircle(x, dotY, dotRadius, dotPaint);
                    x += dotDistance;
                }
            } else {
                for (int i = 0; i < pageCount; i++) {
                    dotPaint.setShader(null);
                    if (i == selectedIndex) {
                        dotPaint.setColor(0xff717171);
                    } else {
                        dotPaint.setColor(0x64717171);
                    }
                    canvas.drawCircle(x, dotY, dotRadius, dotPaint);
                    x += dotDistance;
                }
            }
        }
    }

    /**
     * Shows chevrons beside the selected thumbnail while a selection is settled and fades them out
     * during scrolling; the end of the fade-out makes the view invisible.
     */
    private static final class ScrollHintView extends View implements Animation.AnimationListener {

        private final Paint edgePaint = new Paint();
        private boolean showLeftEdge;
        private boolean showRightEdge;
        private int anchorWidth;

        private final Animation fadeInAnimation;
        private final Animation fadeOutAnimation;

        public ScrollHintView(final Context context) {
            super(context);
            setVisibility(View.INVISIBLE);

            fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slow_fade_in);
            fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.short_fade_out);
            fadeOutAnimation.setAnimationListener(this);
        }

        /**
         * Fades in on the first update (anchorWidth still 0) or when hidden, then records the
         * anchor width and which edges have more items.
         */
        void update(final View anchorView, final boolean firstItem, final boolean lastItem) {
            if (anchorView != null) {
                if (anchorWidth == 0 || !isShown()) {
                    fadeIn();
                }
                anchorWidth = anchorView.getWidth();
                showLeftEdge = !firstItem;
                showRightEdge = !lastItem;
                invalidate();
            }
        }

        /**
         * Does not restart a fade-in that is already set; otherwise it replaces any fade-out and
         * makes the view visible before animating.
         */
        void fadeIn() {
            if (getAnimation() != fadeInAnimation) {
                clearAnimation();
                setVisibility(View.VISIBLE);
                startAnimation(fadeInAnimation);
            }
        }

        /**
         * Skips the fade-out when the view is not shown or already fading out; onAnimationEnd then
         * hides it.
         */
        void fadeOut() {
            if (getAnimation() != fadeOutAnimation && isShown()) {
                clearAnimation();
                startAnimation(fadeOutAnimation);
            }
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            if (anchorWidth != 0) {
                final float density = getResources().getDisplayMetrics().density;
                final int size = (int) (14 * density);
                final float distanceFromCenter = 70 * density;
                final float length = 8 * density;
                final Paint paint = edgePaint;
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff3399ff);
                paint.setStrokeWidth(1.5f * density);

                // The chevrons sit just outside the anchor thumbnail: the left one ends 70 dp left
                // of its left edge, and the right one starts 68 dp right of its right edge.
                final float leftLeft = (getWidth() - anchorWidth) / 2 - distanceFromCenter - length;
                final float rightRight = (getWidth() + anchorWidth) / 2 + 68 * density;
                // Each chevron is two 8 dp lines from a tip at mid-height. At density 1, size is
                // 14 and y is 8, so the left tip is at (leftLeft, 8) with arms ending at
                // (leftLeft+8, 1) and (leftLeft+8, 15).
                final float y = density + size / 2;

                if (showLeftEdge) {
                    canvas.drawLines(new float[]{
                            // Left
                            leftLeft, y,
                            leftLeft + length, density,
                            leftLeft, y,
                            leftLeft + length, size + density,
                    }, paint);
                }

                if (showRightEdge) {
                    canvas.drawLines(new float[]{
                            // Right
                            rightRight + length, y,
                            rightRight, density,
                            rightRight + length, y,
                            rightRight, density + size,
                    }, paint);
                }
            }
        }

        /**
         * Only fadeOutAnimation has this listener, so only a finished fade-out hides the view.
         */
        @Override
        public void onAnimationEnd(final Animation animation) {
            setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationStart(final Animation animation) {
        }
    }
}
