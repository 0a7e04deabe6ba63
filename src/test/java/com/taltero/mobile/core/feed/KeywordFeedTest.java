/*
 * Runs the keyword feed end to end through a CloudHarness rule, which supplies the application, a
 * KeywordExpressService and StandInServers serving the sample feed. Tests either walk the screens
 * or call the service's submit methods directly and wait on the futures those return. The screens
 * include the feed settings, sign-in, the genre and word lists, and the screens the notices'
 * content intents open. Receiving is checked in three ways: the words the engine offers
 * afterwards, the feed server's request log and the notifications posted. Automatic receiving is
 * driven by onInputStarted together with advancing the main looper's clock. The helpers at the end
 * sign in, save genres, serve an editable copy of the feed and lay out lists so their rows can be
 * found.
 */
package com.taltero.mobile.core.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.Engines;
import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.cloud.CloudHarness;
import com.taltero.mobile.core.feed.contents.Content;
import com.taltero.mobile.core.feed.contents.ContentsResult;
import com.taltero.mobile.core.feed.contents.FeedPreferences;
import com.taltero.mobile.core.feed.contents.FeedStore;
import com.taltero.mobile.core.feed.contents.FeedUpdate;
import com.taltero.mobile.core.feed.contents.ResultListener;
import com.taltero.mobile.core.feed.contents.MergedContent;
import com.taltero.mobile.core.feed.contents.NetworkResult;
import com.welralin.atokmobile.service.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import stubs.server.StandInServers;

/**
 * The keyword feed as the program opens it: the cloud hub, the feed settings, sign-in, genres,
 * receiving (by hand and automatically), the notifications and the screens they open, against the
 * local stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class KeywordFeedTest {

    /**
     * The rule wraps each test. It must be declared before app, because field initializers run in
     * order and app reads cloud.app.
     */
    @Rule
    public final CloudHarness<KeywordExpressService> cloud = new CloudHarness<KeywordExpressService>(KeywordExpressService.class);
    private final Application app = cloud.app;

    @Test
    public void enablingSignsInChoosesGenresAndReceivesWordsForConversion() throws Exception {
        PreferenceFragmentCompat settings = openFeedSettings();
        final Activity signIn = openSignIn(settings);
        // Once the password is accepted, the sign-in screen finishes itself and shows the
        // signed-in toast.
        CloudHarness.typeCredentials(signIn, StandInServers.PASSWORD);
        Screens.waitFor(() -> signIn.isFinishing());
        assertEquals(app.getString(R.string.feed_message_signed_in), ShadowToast.getTextOfLatestToast());

        // The activity sign-in starts next is the genres screen, so the test builds it from that
        // very intent.
        Intent next = shadowOf(signIn).getNextStartedActivity();
        ActivityController<GenresSettingsActivity> genresController =
                Robolectric.buildActivity(GenresSettingsActivity.class, next).setup();
        final ListView list = (ListView) genresController.get().findViewById(R.id.genresList);
        // Four rows means the header plus the three genres.
        Screens.waitFor(() -> list.getCount() == 4); // the header and the three genres of index.xml
        // Rows exist as list children only after layout, and rowTitled searches the children.
        layOut(list);
        View places = rowTitled(list, "日本の名所");
        // Every genre starts ticked, so this tap unticks the places genre. Pressing ok then saves
        // that choice.
        list.performItemClick(places, list.indexOfChild(places), 0);
        assertFalse(((CheckBox) places.findViewById(R.id.genreCheck)).isChecked());
        genresController.get().findViewById(R.id.ok).performClick();
        genresController.pause().stop().destroy();

        cloud.backToSettings(); // back on the settings screen
        ShadowLooper.idleMainLooper();
        // The manual-receive preference starts a receive in the background, so the test waits for
        // the received toast.
        settings.findPreference(app.getString(R.string.pref_feed_manual)).performClick();
        Screens.waitFor(() -> app.getString(R.string.feed_toast_message_received).equals(
                ShadowToast.getTextOfLatestToast()));
        assertTrue(((CheckBoxPreference) settings.findPreference(
                app.getString(R.string.pref_feed_enable))).isChecked());
        // Words of the two ticked genres are offered afterwards, while the unticked places genre
        // adds nothing.
        assertTrue(Engines.candidates(app, "かしわもち").contains("柏餅"));
        assertTrue(Engines.candidates(app, "こがらし").contains("木枯らし"));
        assertFalse(Engines.candidates(app, "あらしやま").contains("嵐山"));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheFeedStaysOff() throws Exception {
        final Activity signIn = openSignIn(openFeedSettings());
        CloudHarness.typeCredentials(signIn, "wrong-password");
        // The error appears as a support AlertDialog. The sign-in screen stays open and the feed
        // remains off.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(app.getString(R.string.feed_message_error_auth_input),
                Screens.message(ShadowDialog.getLatestDialog()));
        assertFalse(signIn.isFinishing());
        assertFalse(FeedPreferences.create(app).isEnabled());
    }

    @Test
    public void autoReceiveNotifiesAndTheNoticeShowsTheReceivedWords() throws Exception {
        signIn();
        saveGenres(true);
        // The input method calls this when input starts; nothing was received yet, so it is due now.
        cloud.service.onInputStarted();
        // Nothing has been received yet, so onInputStarted receives at once and the notice
        // follows.
        final Notification notice = cloud.waitForNotification(3);
        assertEquals(app.getString(R.string.feed_notify_message_received),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notice's content intent opens the updated genres, listing three rows.
        Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
        Activity genres = Robolectric.buildActivity(UpdatedGenresActivity.class, opened).setup().get();
        final ListView list = (ListView) genres.findViewById(R.id.list);
        Screens.waitFor(() -> list.getCount() == 3);
        layOut(list);
        View food = rowTitled(list, "和の食べもの");
        // The word count text starts with two spaces before the number.
        assertEquals("  5 語", ((TextView) food.findViewById(R.id.genreWordsCount)).getText().toString());
        list.performItemClick(food, list.indexOfChild(food), 0);

        // A web search app is installed, so the words can be looked up.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("web.search", "Search"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("web.search", "Search"),
                new IntentFilter(Intent.ACTION_WEB_SEARCH));
        Activity words = Screens.next(genres, UpdatedWordsActivity.class).get();
        final ListView wordList = (ListView) words.findViewById(R.id.List);
        // Two rows: the words the feed marks as examples for this genre.
        Screens.waitFor(() -> wordList.getCount() == 2); // the words the feed marks as examples
        layOut(wordList);
        assertTrue(words.getTitle().toString().startsWith("和の食べもの"));
        View first = wordList.getChildAt(0);
        assertEquals("かしわもち", ((TextView) first.findViewById(R.id.Reading)).getText().toString());
        wordList.performItemClick(first, 0, 0);
        Intent search = shadowOf(words).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The search query is the word itself, not its reading.
        assertEquals("柏餅", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void autoReceiveWithNoGenreOnNotifiesAndOpensTheGenresWithTheirMenu() throws Exception {
        signIn();
        saveGenres(true);
        // get() waits for this first receive, so the all-off save that follows applies only to the
        // next automatic run.
        cloud.service.submitReceive().get();
        saveGenres(false);
        // The next automatic receive comes one interval (a day by default) after the last one.
        cloud.service.onInputStarted();
        // Advancing one day reaches the next automatic receive. With every genre off it fails with
        // the no-enabled-contents message, which the notice carries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        Notification notice = cloud.waitForNotification(4);
        assertEquals(app.getString(R.string.feed_message_error_update_no_enabled_contents),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
        GenresSettingsActivity genres = Robolectric.buildActivity(GenresSettingsActivity.class, opened)
                .setup().get();
        final ListView list = (ListView) genres.findViewById(R.id.genresList);
        Screens.waitFor(() -> list.getCount() == 4);
        layOut(list);
        View season = rowTitled(list, "季節のことば");
        // The context menu's first item links to the genre's about.html on the server's base URL.
        // The enabled second item opens the example words.
        list.showContextMenuForChild(season);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        MenuItem details = (MenuItem) menu.getAdapter().getItem(0);
        MenuItem examples = (MenuItem) menu.getAdapter().getItem(1);
        assertEquals(app.getString(R.string.feed_genres_details_page), details.getTitle().toString());
        assertTrue(details.getIntent().getDataString().startsWith(cloud.servers().getBaseUrl() + "/feed/season/about.html"));
        assertTrue(examples.isEnabled());
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        Activity words = Robolectric.buildActivity(UpdatedWordsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        final ListView wordList = (ListView) words.findViewById(R.id.List);
        Screens.waitFor(() -> wordList.getCount() == 2);
    }

    @Test
    public void aLaterReceiveFetchesOnlyTheNewerChangesOfAGenre() throws Exception {
        // The server's genre list first dates the season genre at its full list, then at its diff.
        File index = new File(serveFeedCopy(), "index.xml");
        // index.xml is read from the served copy, so editing it changes what the next fetch sees.
        // Replacing the season entry's updated value makes the first receive take that genre at
        // its full list.
        String published = Screens.read(index);
        String atFullList = "<updated>2025060100</updated><atws:content_uid>season";
        Screens.write(index, published.replace("<updated>2025061009</updated><atws:content_uid>season",
                atFullList));
        signIn();
        saveGenres(true);
        // Both receives must return kind 0.
        assertEquals(0, cloud.service.submitReceive().get().kind);
        assertTrue(Engines.candidates(app, "こがらし").contains("木枯らし"));
        assertFalse(Engines.candidates(app, "にゅうどうぐも").contains("入道雲"));

        // Restoring the published index dates the season genre after what was received, so the
        // second receive applies only its diff.
        Screens.write(index, published);
        assertEquals(0, cloud.service.submitReceive().get().kind);
        assertTrue(Engines.candidates(app, "にゅうどうぐも").contains("入道雲")); // appended by the diff
        assertFalse(Engines.candidates(app, "こがらし").contains("木枯らし")); // deleted by the diff
        assertTrue(Engines.candidates(app, "かしわもち").contains("柏餅")); // the other genres stay
        List<String> requests = cloud.servers().feedContent().requests();
        // Over two receives, list-all.xml is fetched once (the first time) and the food feed once,
        // because food did not change between them.
        assertEquals(1, Collections.frequency(requests, "GET /feed/season/list-all.xml"));
        assertEquals(1, Collections.frequency(requests, "GET /feed/food/feed.xml"));
    }

    @Test
    public void aNewGenreOnTheServerIsNoticedAndOfferedMarkedNew() throws Exception {
        File index = new File(serveFeedCopy(), "index.xml");
        signIn();
        saveGenres(true);
        cloud.service.submitReceive().get();
        String published = Screens.read(index);
        // Copies the food entry from its title up to the closing feed tag, renames it to sweets,
        // and appends it as an extra entry.
        String food = published.substring(published.indexOf("<entry><title>和の食べもの"),
                published.indexOf("</feed>"));
        Screens.write(index, published.replace("</feed>", food.replace("food", "sweets")
                .replace("和の食べもの", "甘いもの") + "</feed>"));

        cloud.service.onInputStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        // A genre the server lists that was not saved before is what gives the new-genres notice.
        Notification notice = cloud.waitForNotification(2);
        assertEquals(app.getString(R.string.feed_notify_message_new_genres),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        GenresSettingsActivity genres = Robolectric.buildActivity(GenresSettingsActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
        final ListView list = (ListView) genres.findViewById(R.id.genresList);
        Screens.waitFor(() -> list.getCount() > 1);
        layOut(list);
        View sweets = rowTitled(list, "甘いもの");
        // The new genre is marked NEW and already ticked.
        assertEquals("NEW", ((TextView) sweets.findViewById(R.id.genreMark)).getText().toString());
        assertTrue(((CheckBox) sweets.findViewById(R.id.genreCheck)).isChecked());
    }

    @Test
    public void automaticReceivingFollowsTheChosenIntervalAndNotice() throws Exception {
        signIn();
        saveGenres(true);
        PreferenceFragmentCompat settings = openFeedSettings();
        Preference interval = settings.findPreference(app.getString(R.string.pref_feed_auto_interval));
        interval.performClick();
        ShadowLooper.idleMainLooper();
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice is hourly, as the summary then reads.
        choices.performItemClick(choices.getChildAt(0), 0, 0); // every hour
        ShadowLooper.idleMainLooper();
        assertEquals("1時間ごと", interval.getSummary().toString());
        // The click turns the receive-result notice off, so no result notice should be posted
        // later.
        settings.findPreference(app.getString(R.string.pref_feed_notify_receive_result)).performClick(); // off

        cloud.service.onInputStarted();
        // This waits until the first automatic receive has recorded a success time.
        Screens.waitFor(() -> FeedPreferences.create(app).getLastReceivedSucceed() > 0);
        CloudHarness.waitForTheNextRun();
        final int indexReads = Collections.frequency(cloud.servers().feedContent().requests(), "GET /feed/index.xml");
        // After 59 minutes the index has not been read again. One more minute completes the hour
        // and starts the next receive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertEquals(indexReads, Collections.frequency(cloud.servers().feedContent().requests(), "GET /feed/index.xml"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Screens.waitFor(() -> Collections.frequency(cloud.servers().feedContent().requests(), "GET /feed/index.xml") > indexReads
                && !cloud.service.isReceiving());
        // A task queued behind the receive ends after it; then what it posted is delivered.
        cloud.service.submitGetUpdates(new ResultListener<FeedUpdate>() {
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            public void onResult(FeedUpdate result) {
            }
        }).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(null, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(3));
    }

    @Test
    public void disablingAsksAndErasesTheReceivedWords() throws Exception {
        signIn();
        saveGenres(true);
        cloud.service.submitReceive().get();
        assertTrue(Engines.candidates(app, "かしわもち").contains("柏餅"));

        PreferenceFragmentCompat settings = openFeedSettings();
        CheckBoxPreference enable = (CheckBoxPreference) settings.findPreference(
                app.getString(R.string.pref_feed_enable));
        assertTrue(enable.isChecked());
        // Clicking the checked box first asks for confirmation. Pressing positive turns the feed
        // off and erases the received words from the engine.
        enable.performClick();
        Screens.press(Screens.latestDialog(), Dialog.BUTTON_POSITIVE);
        assertFalse(enable.isChecked());
        assertFalse(FeedPreferences.create(app).isEnabled());
        assertFalse(Engines.candidates(app, "かしわもち").contains("柏餅"));
    }

    @Test
    public void genresSavedBeforeAnyFetchAreKept() throws Exception {
        // The save is submitted without waiting. The getUpdates queued after it is awaited
        // instead, so the store is checked only once the save has run.
        cloud.service.submitSaveContents(Collections.singletonMap("food",
                new Content("food", 0, "food.xml", "和の食べもの", true)));
        cloud.service.submitGetUpdates(new ResultListener<FeedUpdate>() { // runs after the save
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            public void onResult(FeedUpdate result) {
            }
        }).get();
        // The store keeps food even though no feed fetch has ever run.
        assertTrue(FeedStore.getInstance(app).getContentMap().containsKey("food"));
    }

    /** Serves a copy of the sample feed, to be changed as the server would; returns its folder. */
    private File serveFeedCopy() throws Exception {
        final Path from = StandInServers.FEED_DATA.toPath();
        final Path to = new File(app.getCacheDir(), "feed-copy").toPath();
        // Files.walk yields the root first and every folder before its contents, so Files.copy
        // creates each target folder before any file in it. The copy fails if feed-copy already
        // exists, so the method can only be called once per test.
        for (Path path : (Iterable<Path>) Files.walk(from)::iterator) {
            Files.copy(path, to.resolve(from.relativize(path).toString()));
        }
        // The harness switches to servers that read the copied folder, with their own work folder
        // and the test credentials.
        cloud.serve(StandInServers.start(to.toFile(), new File(app.getCacheDir(), "server-work"),
                StandInServers.USER, StandInServers.PASSWORD));
        return to.toFile();
    }

    /** The cloud hub, then its feed entry: the feed settings fragment. */
    private PreferenceFragmentCompat openFeedSettings() {
        return cloud.openSettings(0, FeedSettingsActivity.class);
    }

    private Activity openSignIn(PreferenceFragmentCompat settings) {
        return cloud.openSignIn(settings, R.string.pref_feed_enable, FeedSignInActivity.class);
    }

    /** Signs in through the service, as the sign-in screen does. */
    private void signIn() throws Exception {
        // The callback does nothing; get() blocks until the sign-in result is ready.
        NetworkResult result = cloud.service.submitAuth(StandInServers.USER, StandInServers.PASSWORD,
                new KeywordExpressService.ServiceCallback() {
                    public Handler getHandler() {
                        return new Handler(Looper.getMainLooper());
                    }

                    public void onResult(NetworkResult result) {
                    }
                }).get();
        assertTrue(result.isSuccess());
    }

    /** Saves every genre of the index as on or off, as the genres screen does when it closes. */
    private void saveGenres(boolean on) throws Exception {
        // The fetch gives every genre's uid, type, file name and key, which the saved Content
        // entries need.
        ContentsResult contents = cloud.service.submitFeedFetch(new KeywordExpressService.ContentsCallback() {
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            public void onResult(ContentsResult result) {
            }
        }).get();
        HashMap<String, Content> map = new HashMap<String, Content>();
        for (MergedContent item : contents.items) {
            map.put(item.getUid(), new Content(item.getUid(), item.getType(), item.getFilename(),
                    item.getKey(), on));
        }
        // This is not awaited here. Tasks submitted later to the service run after it, as the
        // genre and receive calls that follow rely on.
        cloud.service.submitSaveContents(map);
    }

    private static void layOut(ListView list) {
        // An exact size of 480 by 4000 is tall enough for every row of these short lists to become
        // a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private static View rowTitled(ListView list, String title) {
        // Only laid-out children are searched. Rows without a genreTitle view, such as the header,
        // are skipped, and if no row matches the method throws an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.genreTitle);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }
}
