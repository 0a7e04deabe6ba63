/*
 * Drives the theme screens under Robolectric through their buttons and galleries, then rereads the
 * stored choice with KeyboardSettings.loadPreferences to check what the keyboard would be given.
 * The job tests go from the start page to NewThemeSelectionActivity, optionally on to
 * ThemeSelectionActivity, and then to CustomThemeEditorActivity, each reached with Screens.next on
 * the screen before it. The rule tests check SkinFile's skin.xml round trip, the palette a custom
 * skin takes, and ThemeManager.selectTheme's mapping from stored type and index. The default
 * SharedPreferences, the skins folder under the files dir and the ThemeManager instance are shared
 * by all of them.
 */
package com.taltero.mobile.core.theme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.Singletons;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.startpage.StartPageActivity;
import com.welralin.atokmobile.service.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Themes: NewThemeSelectionActivity (the start page's changeTheme button), ThemeSelectionActivity
 * (its classic-series button) and CustomThemeEditorActivity store what KeyboardSettings and
 * ThemeManager then give the keyboard. No keyboard service runs here.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    /**
     * Running before and after each test means a test neither sees another's leftovers nor leaves
     * its own behind, whatever order the runner picks.
     */
    @Before
    @After
    public void freshThemes() {
        // Process-wide state: the theme list, the skins folder of an earlier test's files, and a
        // keyboard service left by another test (none runs here).
        Singletons.forgetEarlierTests();
    }

    // ---- jobs ----

    @Test
    public void themeAndSubLabelChosenOnTheStartPageReachTheKeyboard() {
        // Built before any screen runs; the loadPreferences call after the last click is what
        // rereads the stored choice, so the asserts reflect only what the screens wrote.
        KeyboardSettings keyboard = new KeyboardSettings(app());
        ActivityController<NewThemeSelectionActivity> screen = openNewThemes();
        // Position 4 of the new-theme gallery is the item the assertions below expect to load as
        // TealTheme.
        choose(screen.get(), 4);
        // This one click on subLabel is what the checks below tie to both simple design and the
        // hidden ten-key sub-label.
        screen.get().findViewById(R.id.subLabel).performClick();
        screen.get().findViewById(R.id.theme_selection_ok).performClick();
        // OK both stores the choice and finishes the screen.
        assertTrue(screen.get().isFinishing());

        keyboard.loadPreferences(app());
        assertTrue(keyboard.getTheme() instanceof TealTheme);
        assertTrue(keyboard.isSimpleDesign());
        assertTrue(keyboard.getHideTenkeySublabel());
    }

    @Test
    public void cancelOnTheNewThemeScreenKeepsTheSettingsItOpenedWith() {
        KeyboardSettings keyboard = new KeyboardSettings(app());
        // Seeds stored type "1" with index "3", which loadPreferences turns into PinkTheme; cancel
        // must leave exactly this.
        prefs().edit().putString(app().getString(R.string.pref_set_theme_type), "1")
                .putString(app().getString(R.string.pref_theme), "3").commit();
        ActivityController<NewThemeSelectionActivity> screen = openNewThemes();
        choose(screen.get(), 4);
        screen.get().findViewById(R.id.subLabel).performClick();
        screen.get().findViewById(R.id.theme_selection_cancel).performClick();

        keyboard.loadPreferences(app());
        assertTrue(keyboard.getTheme() instanceof PinkTheme);
        // Read with default false, so the check fails only if cancel wrote true for the sub-label.
        assertFalse(prefs().getBoolean(app().getString(R.string.pref_hide_tenkey_sublabel), false));
    }

    @Test
    public void cancelRightAfterScrollingKeepsTheThemeItOpenedWith() {
        KeyboardSettings keyboard = new KeyboardSettings(app());
        prefs().edit().putString(app().getString(R.string.pref_set_theme_type), "1")
                .putString(app().getString(R.string.pref_theme), "3").commit();
        ActivityController<NewThemeSelectionActivity> screen = openNewThemes();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ((Gallery) screen.get().findViewById(R.id.theme_gallery)).setSelection(4);
        // Only 100 ms pass between moving the gallery and cancel, against the 600 ms that choose
        // waits, so the selection has not come to rest when cancel is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        screen.get().findViewById(R.id.theme_selection_cancel).performClick();
        // Idling after cancel lets any callback still queued from the scroll run before the theme
        // is reread, so a late write would fail the PinkTheme check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        keyboard.loadPreferences(app());
        assertTrue(keyboard.getTheme() instanceof PinkTheme);
    }

    @Test
    public void storedSkinIsSelectedAgainWhenTheNewThemeScreenOpens() {
        KeyboardSettings keyboard = new KeyboardSettings(app());
        // The stored choice is a skin named through custom_theme_name; opening the screen and
        // idling must select it again without replacing that name with the gallery's own item.
        prefs().edit().putString(app().getString(R.string.pref_set_theme_type), "2")
                .putString(app().getString(R.string.pref_new_theme), "0")
                .putString("custom_theme_name", "Custom2").commit();
        // No button is pressed: opening the screen alone must not disturb the stored skin.
        openNewThemes();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        keyboard.loadPreferences(app());
        assertEquals("Custom2", ((SkinTheme) keyboard.getTheme()).getName());
    }

    @Test
    public void classicThemeAndSimpleDesignChosenFromTheOldListButtonReachTheKeyboard() {
        KeyboardSettings keyboard = new KeyboardSettings(app());
        ActivityController<ThemeSelectionActivity> screen = openClassicThemes();
        // The classic gallery lists eight themes.
        assertEquals(8, ((Gallery) screen.get().findViewById(R.id.theme_gallery)).getAdapter().getCount());
        choose(screen.get(), 1);
        // The label text toggles simple design here; the cancel test below clicks the
        // theme_simple_taste view instead.
        screen.get().findViewById(R.id.theme_simple_taste_text).performClick();
        screen.get().findViewById(R.id.theme_selection_ok).performClick();

        keyboard.loadPreferences(app());
        assertTrue(keyboard.getTheme() instanceof NavyTheme);
        assertTrue(keyboard.isSimpleDesign());
    }

    @Test
    public void cancelOnTheClassicScreenKeepsTheThemeChosenBeforeIt() {
        KeyboardSettings keyboard = new KeyboardSettings(app());
        ActivityController<NewThemeSelectionActivity> newScreen = openNewThemes();
        choose(newScreen.get(), 4);
        // The new screen's OK is never pressed, yet TealTheme is expected at the end, so choosing
        // position 4 before opening the classic list is enough to store it.
        newScreen.get().findViewById(R.id.theme_old_list).performClick();
        ActivityController<ThemeSelectionActivity> screen = Screens.next(newScreen.get(), ThemeSelectionActivity.class);
        choose(screen.get(), 5);
        screen.get().findViewById(R.id.theme_simple_taste).performClick();
        screen.get().findViewById(R.id.theme_selection_cancel).performClick();

        keyboard.loadPreferences(app());
        assertTrue(keyboard.getTheme() instanceof TealTheme);
        // The simple-design click on the classic screen must be undone by its cancel as well as
        // the theme change.
        assertFalse(prefs().getBoolean(app().getString(R.string.pref_design_simple), false));
    }

    @Test
    public void customThemeEditedFromTheClassicScreenIsSavedAndGivenToTheKeyboard() throws IOException {
        KeyboardSettings keyboard = new KeyboardSettings(app());
        ActivityController<ThemeSelectionActivity> screen = openClassicThemes();
        // Position 6 of the classic gallery is the custom theme whose edit button opens the
        // editor.
        choose(screen.get(), 6);
        screen.get().findViewById(R.id.theme_edit).performClick();
        ActivityController<CustomThemeEditorActivity> editor = Screens.next(screen.get(), CustomThemeEditorActivity.class);
        CustomThemeEditorActivity e = editor.get();

        // Two solid images of different colour and size, so the portrait and landscape backgrounds
        // can be told apart after loading.
        pickImage(e, R.id.theme_image, image(40, 60, 0xff3366cc));
        pickImage(e, R.id.theme_image_land, image(80, 40, 0xffcc6633));
        // The sub image button stays hidden in this editor.
        assertEquals(android.view.View.GONE, e.findViewById(R.id.theme_image_sub).getVisibility());
        ((SeekBar) e.findViewById(R.id.theme_fore_seek)).setProgress(128);
        // The value label follows the slider; 128 is 0x80 per channel, which gives the 0xff808080
        // key label colour checked after saving.
        assertEquals("128", ((TextView) e.findViewById(R.id.theme_fore_value)).getText().toString());
        // Save writes the skin folder and finishes the editor.
        e.findViewById(R.id.save).performClick();
        assertTrue(e.isFinishing());

        // The editor saves under skins/ in the files dir, one JPEG per orientation.
        File skin = new File(app().getFilesDir(), "skins/カスタム1");
        assertTrue(new File(skin, "kbd_bg.jpg").isFile());
        assertTrue(new File(skin, "kbd_bg_land.jpg").isFile());
        keyboard.loadPreferences(app());
        ThemeBase theme = keyboard.getTheme();
        assertTrue(theme instanceof CustomTheme1);
        assertEquals(0xff808080, theme.keyLabelColor);
        Bitmap background = theme.loadBackgroundImage(app());
        // The 40 px wide portrait image loads back 20 px wide here.
        assertEquals(20, background.getWidth());
        // JPEG does not keep the colour exactly, hence the near-colour check.
        assertNearColor(0xff3366cc, background.getPixel(10, 10));

        // Switches the running configuration to landscape so the next load picks the landscape
        // background, which loads back 40 px wide from the 80 px image.
        RuntimeEnvironment.setQualifiers("+land");
        keyboard.loadPreferences(app());
        background = keyboard.getTheme().loadBackgroundImage(app());
        assertEquals(40, background.getWidth());
        assertNearColor(0xffcc6633, background.getPixel(10, 10));
    }

    @Test
    public void clearInTheEditorDropsTheSavedSkin() throws IOException {
        // Prepares a saved skin with gray 40 so the editor, opened on gallery position 7, has a
        // stored value to show.
        SkinFile saved = new SkinFile(SkinLoader.getSkinDir(app()), 0xffffffff);
        saved.setGray(40);
        saved.save("Custom1");
        ActivityController<NewThemeSelectionActivity> screen = openNewThemes();
        choose(screen.get(), 7);
        screen.get().findViewById(R.id.theme_edit).performClick();
        CustomThemeEditorActivity e = Screens.next(screen.get(), CustomThemeEditorActivity.class).get();
        assertEquals("40", ((TextView) e.findViewById(R.id.theme_fore_value)).getText().toString());

        // Clear only asks; nothing is removed until the positive button of its dialog.
        e.findViewById(R.id.clear).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.press(dialog, DialogInterface.BUTTON_POSITIVE);

        // The confirmed clear deletes the whole skin folder, resets the slider label to 255 and
        // shows the done toast.
        assertFalse(new File(app().getFilesDir(), "skins/Custom1").exists());
        assertEquals("255", ((TextView) e.findViewById(R.id.theme_fore_value)).getText().toString());
        assertEquals(app().getString(R.string.message_done_clear), ShadowToast.getTextOfLatestToast());
    }

    // ---- rules ----

    @Test
    public void skinXmlReadsBackItsForegroundInTheSkinsNamespaceOnly() throws IOException {
        File dir = SkinLoader.getSkinDir(app());
        SkinFile file = new SkinFile(dir, 0xffffffff);
        // 300 is above the 8-bit range and comes out as #ffffffff in the XML below, so gray is
        // held at 255.
        file.setGray(300);
        assertTrue(file.save("a"));
        // The exact bytes written: a UTF-8 standalone declaration and a skin element with a
        // prefixed namespace.
        assertEquals("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
                + "<n0:skin foreground=\"#ffffffff\" xmlns:n0=\"http://www.welralin.com/atokmobile/skins\" />",
                Screens.read(new File(dir, "a/skin.xml")));
        // A negative gray reads back as 0xff000000, so the low end is held at 0.
        file.setGray(-5);
        file.save("a");
        // The colour passed to the constructor is the default that load keeps when it finds no
        // usable foreground.
        SkinFile back = new SkinFile(dir, 0xff123456);
        assertTrue(back.load("a"));
        assertEquals(0xff000000, back.color);

        // The three files differ in one point each: upper-case element name, another namespace,
        // and a foreground that is not a colour.
        Screens.write(new File(dir, "b/skin.xml"), "<SKIN xmlns=\"http://www.welralin.com/atokmobile/skins\" foreground=\"#ff404040\"/>");
        Screens.write(new File(dir, "c/skin.xml"), "<skin xmlns=\"urn:other\" foreground=\"#ff404040\"/>");
        Screens.write(new File(dir, "d/skin.xml"), "<skin xmlns=\"http://www.welralin.com/atokmobile/skins\" foreground=\"grau\"/>");
        for (String name : new String[] {"b", "c", "d"}) {
            back = new SkinFile(dir, 0xff123456);
            assertTrue(back.load(name));
            // Only the file in the skins namespace gives its colour, even with an upper-case
            // element name; the other two still load but keep the default.
            assertEquals(name, name.equals("b") ? 0xff404040 : 0xff123456, back.color);
        }
        // A skin folder with no skin.xml makes load return false.
        assertFalse(new SkinFile(dir, 0).load("missing"));
    }

    @Test
    public void skinXmlWithoutForegroundKeepsTheDefaultColour() throws IOException {
        File dir = SkinLoader.getSkinDir(app());
        // A skin element with no foreground still loads and keeps the constructor's colour.
        Screens.write(new File(dir, "e/skin.xml"), "<skin xmlns=\"http://www.welralin.com/atokmobile/skins\"/>");
        SkinFile back = new SkinFile(dir, 0xff123456);
        assertTrue(back.load("e"));
        assertEquals(0xff123456, back.color);
    }

    @Test
    public void darkSkinTakesTheRolesOfTheLightGreyPalette() {
        SkinTheme skin = new Custom1Theme();
        // Gray 0x80 is the colour whose roles the test compares with LightGreyTheme field by
        // field.
        skin.applyCustomColor(0xff808080);
        ThemeBase palette = new LightGreyTheme();

        assertArrayEquals(palette.keyBottomGradientColors, skin.keyBottomGradientColors);
        assertArrayEquals(palette.keyPressGradientColors, skin.keyPressGradientColors);
        assertArrayEquals(palette.keyGradientDarkColors, skin.keyGradientDarkColors);
        assertArrayEquals(palette.candidateGradientColors, skin.candidateGradientColors);
        assertEquals(palette.candidateTextColor, skin.candidateTextColor);
        assertEquals(palette.candidateBorderColor, skin.candidateBorderColor);
        assertEquals(palette.candidateLineColor, skin.candidateLineColor);
        assertArrayEquals(palette.popupHighlightColors, skin.popupHighlightColors);
        assertEquals(palette.popupHighlightTextColor, skin.popupHighlightTextColor);
        assertArrayEquals(palette.sidebarGradientColors, skin.sidebarGradientColors);
        assertEquals(palette.sidebarTextColor, skin.sidebarTextColor);
        assertEquals(palette.menuTextColor, skin.menuTextColor);
        assertEquals(palette.menuBorderColor, skin.menuBorderColor);
        assertArrayEquals(palette.menuPressedColors, skin.menuPressedColors);
        assertEquals(palette.menuHighlightTint, skin.menuHighlightTint);
        assertArrayEquals(palette.listGradientColors, skin.listGradientColors);
        assertEquals(palette.keyLabelColor, skin.keyLabelColor);
        // LightGreyTheme reports itself dark, so the skin takes the roles of a palette the
        // keyboard treats as dark.
        assertTrue(palette.isDarkTheme());
    }

    @Test
    public void storedIndexPicksTheThemeOfItsSeries() {
        // The same index picks different themes per series: type "1" index "5" is YellowTheme
        // while type "2" index "5" is TealTheme.
        assertTrue(selected("1", "5") instanceof YellowTheme);
        assertTrue(selected("2", "5") instanceof TealTheme);
        assertTrue(selected("1", "9") instanceof GrayImageTheme);
        assertTrue(selected("2", "8") instanceof Custom1Theme);
        prefs().edit().putString("custom_theme_name", "mine").commit();
        // Type "1" index "0" gives a skin named by custom_theme_name.
        ThemeBase skin = selected("1", "0");
        assertEquals("mine", ((SkinTheme) skin).getName());

        // A floating keyboard that alone is transparent gets the transparent skin.
        prefs().edit().putBoolean(app().getString(R.string.pref_sip_floating_kbd_port), true)
                .putBoolean(app().getString(R.string.pref_sip_transparent_kbd), true)
                .putBoolean(app().getString(R.string.pref_sip_transparent_entire), false).commit();
        // The floating preference set above is the portrait one, so the test first proves the
        // configuration is portrait.
        assertEquals(Configuration.ORIENTATION_PORTRAIT, app().getResources().getConfiguration().orientation);
        // With that floating setup, type "2" index "3" yields TransparentTheme instead of the
        // series' own theme.
        assertTrue(selected("2", "3") instanceof TransparentTheme);
        // selectTheme also becomes the current theme, and the transparent skin counts as dark.
        assertTrue(ThemeManager.getInstance().getCurrentTheme().isDarkTheme());
    }

    // ---- helpers ----

    private static ActivityController<NewThemeSelectionActivity> openNewThemes() {
        // The new-theme screen is reached only through the start page's changeTheme button, as a
        // user does.
        StartPageActivity start = Screens.openStartPage();
        start.findViewById(R.id.changeTheme).performClick();
        return Screens.next(start, NewThemeSelectionActivity.class);
    }

    private static ActivityController<ThemeSelectionActivity> openClassicThemes() {
        // The classic screen opens from the new one, so both stay on the stack.
        ActivityController<NewThemeSelectionActivity> newScreen = openNewThemes();
        newScreen.get().findViewById(R.id.theme_old_list).performClick();
        return Screens.next(newScreen.get(), ThemeSelectionActivity.class);
    }

    /** Brings the gallery to the item and lets it rest there, as a fling that stops on it. */
    private static void choose(Activity screen, int position) {
        // Idling first lets the gallery settle after opening; idling after lets the moved
        // selection come to rest, as the cancel-after-scroll test needs it not to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ((Gallery) screen.findViewById(R.id.theme_gallery)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The picker is another app: its answer is an image Uri. */
    private static void pickImage(CustomThemeEditorActivity editor, int button, File image) {
        editor.findViewById(button).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    private static File image(int width, int height, int color) throws IOException {
        // Fills an ARGB bitmap with one colour and writes it as a PNG in the cache dir.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The name comes from the size, so the 40x60 and 80x40 images don't overwrite each other.
        File file = new File(app().getCacheDir(), width + "x" + height + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** JPEG keeps a flat colour within a few steps per channel. */
    private static void assertNearColor(int expected, int actual) {
        // Shifts 0, 8, 16 and 24 compare blue, green, red and alpha in turn; for 0xff3366cc the
        // blue byte 0xcc (204) accepts 198 to 210, since the ints widen to the delta overload of
        // assertEquals.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(expected >>> shift & 0xff, actual >>> shift & 0xff, 6);
        }
    }

    private static ThemeBase selected(String type, String index) {
        // Type "1" stores its index under pref_theme and any other type under pref_new_theme, so
        // each series keeps its own index.
        prefs().edit().putString(app().getString(R.string.pref_set_theme_type), type)
                .putString(app().getString(type.equals("1") ? R.string.pref_theme : R.string.pref_new_theme), index)
                .commit();
        // Returns what selectTheme picks from the values just committed.
        return ThemeManager.getInstance().selectTheme(app());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }
}
