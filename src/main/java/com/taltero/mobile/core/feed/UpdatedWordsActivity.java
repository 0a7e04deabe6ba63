/*
 * Shows example words for one genre as a list of reading and text pairs, with a word count and an
 * update date. The words are fetched from KeywordExpressService using the genre_id and update_num
 * extras. The fetch starts in onServiceConnected, and only for a non-empty genre id;
 * resultCallback fills the parallel readings and texts lists and rebuilds the adapter over them.
 * When some activity handles ACTION_WEB_SEARCH, tapping a word searches for its text; otherwise
 * the search icon is hidden in every row.
 */
package com.taltero.mobile.core.feed;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.feed.contents.ResultListener;
import com.taltero.mobile.core.feed.contents.WordsResult;
import com.welralin.atokmobile.service.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public final class UpdatedWordsActivity extends ThemedListActivity {

    private ArrayAdapter<String> adapter;
    /**
     * readings and texts are parallel: index i of each belongs to the same word, and the adapter
     * and click handler both index texts by position.
     */
    private List<String> readings;
    private List<String> texts;
    private TextView userWordsCountView;
    private TextView updatedAtView;
    private ListView listView;
    /**
     * Decided once in onCreate; controls both the click handler and the search icon in the rows.
     */
    private boolean    webSearchAvailable;
    /**
     * Returned to the service through resultCallback.getHandler.
     */
    private volatile Handler	handler;
    private boolean		destroyed;
    private KeywordExpressService	service;
    private final ServiceConnection serviceConnection =
            new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            UpdatedWordsActivity.this.service =
                    ((KeywordExpressService.LocalBinder)service).getService();
            Intent intent = getIntent();
            long updateNum = getUpdateNum(intent);
            String genreId = getGenreId(intent);
            // An empty genre id, from a missing extra or a null intent, means no request is made
            // and the list stays empty.
            if (genreId.length() > 0) {
                UpdatedWordsActivity.this.service.submitGetWords(genreId,
                                                    updateNum, resultCallback);
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            UpdatedWordsActivity.this.service = null;
        }
    };
    private final ResultListener<WordsResult> resultCallback
                                        = new ResultListener<WordsResult>() {
        public void onResult(WordsResult wordsResult)
        {
            // A null result, or one arriving after onDestroy, is ignored.
            if (!destroyed && wordsResult != null) {
                int size = wordsResult.words.size();
                // Fresh lists are created and the adapter is rebuilt, since refreshAdapter binds
                // the readings list object that exists at the time.
                readings = new ArrayList<String>(size);
                texts = new ArrayList<String>(size);
                for (int i = 0; i < size; ++i) {
                    Word word = wordsResult.words.get(i);
                    readings.add(word.getReading());
                    texts.add(word.getText());
                }
                refreshAdapter();

                String word = getString(R.string.user_dic_word_count_post);
                // Example: 1234 words show as "1,234" followed by a space and the count label in
                // an English locale.
                String sizeString =
                        NumberFormat.getIntegerInstance().format(size) +
                                    " " + word;
                userWordsCountView.setText(sizeString);
                userWordsCountView.invalidate();

                String updateText = FeedMessages.formatDate(wordsResult.updatedAt,
                                                             UpdatedWordsActivity.this);
                updatedAtView.setText(updateText);
                updatedAtView.invalidate();
            }
        }

        public Handler getHandler()
        {
            return handler;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feed_words_list);
        Toolbar tbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(tbar);

        // アップデート分の例示用UIの作成開始
        Intent intent = getIntent();
        String genreTitle = getGenreTitle(intent);
        if (genreTitle.length() > 0) {
            // The title gets a suffix marking the list as an example; with no title extra, the
            // default title stays.
            setTitle(genreTitle + "（一例）");
        }

        destroyed = false;
        handler = new Handler();

        Intent serviceIntent = new Intent(this, KeywordExpressService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        userWordsCountView = (TextView) findViewById(R.id.UserWordsCount);

        listView = (ListView) findViewById(R.id.List);
        listView.setFastScrollEnabled(true);

        Intent query = new Intent(Intent.ACTION_WEB_SEARCH);
        PackageManager packageManager = getPackageManager();
        // Checks for any activity that can take a web search; when there is none, no click
        // listener is set.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(query, 0);
        webSearchAvailable = resolveInfos.size() > 0;
        if (webSearchAvailable) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes texts directly, which relies on this list having no header
                    // view.
                    String item = texts.get(position);

                    Intent query = new Intent(Intent.ACTION_WEB_SEARCH);
                    query.putExtra(SearchManager.QUERY, item);

                    startActivity(query);
                }
            });
        }

        updatedAtView = (TextView) findViewById(R.id.UpdatedAt);

        // Empty lists give an empty adapter until the result arrives, so the ListView always has
        // an adapter.
        readings = new ArrayList<String>(0);
        texts = new ArrayList<String>(0);
        refreshAdapter();
    }

    /**
     * Each call makes a new ArrayAdapter over the current readings list, showing readings in
     * R.id.Reading and the matching text in R.id.Text.
     */
    private void refreshAdapter() {
        adapter = new ArrayAdapter<String>(this,
                                   R.layout.feed_words_list_item,
                                   R.id.Reading,
                                   readings) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(R.id.Text);
                text.setText(texts.get(position));
                // Without a web search handler, each row hides its search icon.
                if (!webSearchAvailable) {
                    view.findViewById(R.id.Search).setVisibility(View.GONE);
                }
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
        // Because destroyed is set before unbinding, a late result is dropped.
        unbindService(serviceConnection);
    }

    /**
     * Never returns null: a missing intent or extra gives an empty string.
     */
    private String getGenreId(Intent intent) {
        if (intent == null) {
            return "";
        }
        String strValue = intent.getStringExtra("genre_id");
        if (strValue == null) {
            strValue = "";
        }
        return strValue;
    }

    private long getUpdateNum(Intent intent) {
        // Defaults to 0 when there is no intent or no update_num extra, as when the screen is
        // opened from the genre settings context menu.
        return intent == null ? 0 : intent.getLongExtra("update_num", 0);
    }

    /**
     * Handles null the same way as getGenreId, for the genre_title extra.
     */
    private String getGenreTitle(Intent intent) {
        if (intent == null) {
            return "";
        }
        String strValue = intent.getStringExtra("genre_title");
        if (strValue == null) {
            strValue = "";
        }
        return strValue;
    }
}
