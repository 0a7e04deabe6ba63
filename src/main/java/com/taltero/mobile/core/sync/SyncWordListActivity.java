/*
 * Shows the dictionary's words 1000 to a page, with previous and next menu items. Each refresh
 * reads one page from the DictionaryHandle into three parallel lists, rebuilds the list adapter
 * over them, and recomputes the page count from the SyncPreferences word count. The menu enables
 * its items from pageIndex and pageCount, and the page handlers change pageIndex and then refresh.
 * The dictionary is fetched on create and on resume, and dropped on pause.
 */
package com.taltero.mobile.core.sync;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.DictionaryHandle;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.List;

public final class SyncWordListActivity extends ThemedListActivity {

    private static final int MAX_PAGE_WORDS = 1000;

    private static final int MENU_ID_PREV = 1;
    private static final int MENU_ID_NEXT = 2;

    private DictionaryHandle dictionary;
    private TextView pageInfoView;
    private ListView wordList;
    private TextView userWordsCountView;
    private List<String> words;
    private List<String> readings;
    private List<Integer> partOfSpeechIds;
    private String[] partOfSpeechNames;
    private ArrayAdapter<String> wordAdapter;
    /**
     * Zero-based current page; the field is not reset on pause or resume.
     */
    private int pageIndex;
    /**
     * Page total from the last updatePageInfo; it bounds nextPage and the next menu item.
     */
    private int pageCount;

    void refresh() {
        loadWords();
        setupAdapter();
        updatePageInfo();
    }

    /**
     * Reads indices from pageIndex*1000 up to, but not including, the next 1000, stopping at the
     * first null word; page 2 covers 2000 to 2999. words receives each getReading() value and
     * readings each getText() value, and the three lists stay index-aligned.
     */
    private void loadWords() {
        words = new ArrayList<>();
        readings = new ArrayList<>();
        partOfSpeechIds = new ArrayList<>();
        // With no dictionary, the lists stay empty and the page shows nothing.
        if (dictionary != null) {
            int start = pageIndex * MAX_PAGE_WORDS;
            int end = start + MAX_PAGE_WORDS;
            for (int i = start; i < end; i++) {
                Word word = dictionary.getWord(i);
                if (word == null) {
                    break;
                }

                words.add(word.getReading());
                readings.add(word.getText());
                partOfSpeechIds.add(word.getHinshi());
            }
        }
    }

    private void setupAdapter() {
        // The base adapter binds words into R.id.Reading; getView then fills Text and PartOfSpeech
        // from the same position in the parallel lists.
        wordAdapter = new ArrayAdapter<String>(this, R.layout.word_item, R.id.Reading, words) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView textWord = (TextView) v.findViewById(R.id.Text);
                textWord.setText(readings.get(position));
                TextView partOfSpeech = (TextView) v.findViewById(R.id.PartOfSpeech);
                // Part-of-speech ids start at 1: id 1 maps to partOfSpeechNames[0].
                partOfSpeech.setText(partOfSpeechNames[partOfSpeechIds.get(position) - 1]);
                return v;
            }
        };
        wordList.setAdapter(wordAdapter);
    }

    void updatePageInfo() {
        Resources r = getResources();

        int userWordsCount = SyncPreferences.getInnerWordCount();
        // This format has no explicit Locale, so digit grouping follows the device default.
        String count =
                String.format("%1$,3d %2$s",
                        userWordsCount,
                        r.getString(R.string.user_dic_word_count_post));
        userWordsCountView.setText(count);

        // Ceiling division: 2500 words give 2 full pages plus a partial one, so 3; exactly 2000
        // words give 2; 0 words give 0, shown as "1/0".
        int count2 = userWordsCount / MAX_PAGE_WORDS;
        if ((MAX_PAGE_WORDS * count2) < userWordsCount) {
            count2++;
        }
        // The total comes from the SyncPreferences word count, not from how many words loadWords
        // read.
        pageCount = count2;

        String pageInfo =
                (pageIndex + 1) + "/" + count2 + " " + r.getString(R.string.page);
        pageInfoView.setText(pageInfo);

        userWordsCountView.invalidate();
        pageInfoView.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_words_list);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        dictionary = AtokEngine.getDictionary(getApplicationContext());
        partOfSpeechNames = getResources().getStringArray(R.array.part_of_speech);

        userWordsCountView = (TextView) findViewById(R.id.UserWordsCount);
        wordList = (ListView) findViewById(R.id.List);
        wordList.setFastScrollEnabled(true);
        pageInfoView = (TextView) findViewById(R.id.PageInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause drops the handle, so it is fetched again here; on the first resume, onCreate has
        // already set it.
        if (dictionary == null) {
            dictionary = AtokEngine.getDictionary(getApplicationContext());
        }
        refresh();
    }

    @Override
    protected void onPause() {
        if (dictionary != null) {
            dictionary = null;
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first means repeated calls never add duplicate items.
        menu.clear();

        Resources r = getResources();
        menu.add(0, MENU_ID_PREV, 1, r.getString(R.string.prev_page));
        menu.add(0, MENU_ID_NEXT, 2, r.getString(R.string.next_page));
        updateMenuItems(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuItems(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Previous is enabled only after page 0, and next only before the last page; with pageCount 3,
     * page index 2 disables next.
     */
    private void updateMenuItems(Menu menu) {
        menu.findItem(MENU_ID_PREV).setEnabled(pageIndex > 0);
        menu.findItem(MENU_ID_NEXT).setEnabled((pageIndex + 1) < pageCount);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Menu actions are ignored while no dictionary is loaded.
        if (dictionary != null) {
            switch (item.getItemId()) {
                case MENU_ID_PREV:
                    result = previousPage();
                    break;

                case MENU_ID_NEXT:
                    result = nextPage();
                    break;
            }
        }

        return result;
    }

    /**
     * Returns whether the page moved; refresh then reloads the words and page info for the new
     * index.
     */
    private boolean previousPage() {
        boolean result = false;
        if (pageIndex > 0) {
            pageIndex--;
            refresh();
            result = true;
        }
        return result;
    }

    private boolean nextPage() {
        boolean result = false;

        if (pageIndex + 1 < pageCount) {
            pageIndex++;
            refresh();
            result = true;
        }

        return result;
    }
}
