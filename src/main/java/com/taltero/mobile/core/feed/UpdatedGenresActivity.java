/*
 * Asks KeywordExpressService for the latest feed update as soon as the service is bound. It lists
 * the updated genres with their word counts and puts the update date in the toolbar subtitle. A
 * tap opens UpdatedWordsActivity for that genre, passing the update number from the same result.
 * The showUpdateResult checkbox mirrors the notify-on-result preference: it is read in onCreate
 * and onResume and written in onPause only when the user changed it.
 */
package com.taltero.mobile.core.feed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.feed.contents.ContentSummary;
import com.taltero.mobile.core.feed.contents.FeedPreferences;
import com.taltero.mobile.core.feed.contents.FeedUpdate;
import com.taltero.mobile.core.feed.contents.ResultListener;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;

/**
 * 最後に確認した日時と、その時点で更新されていたジャンルの一覧を表示する。
 */
public final class UpdatedGenresActivity extends ThemedActivity
                                            implements AdapterView.OnItemClickListener {
    private UpdatedGenresAdapter adapter;
    private ArrayList<UpdatedGenreItem> genres;
    private Toolbar toolbar;
    /**
     * Stays 0 until a result arrives; it is taken from every result, successful or not, and sent
     * as update_num.
     */
    private long	latestUpdateNum;
    private CheckBox showUpdateResult;
    /**
     * The preference value last read or written. It is null until loadUpdateSetting runs, and
     * while null saveUpdateSetting does nothing.
     */
    private Boolean  updateResultEnabled;
    private KeywordExpressService	service;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iservice)
        {
            service = ((KeywordExpressService.LocalBinder)iservice).getService();
            // The fetch starts as soon as the binder arrives; resultCallback receives the answer.
            service.submitGetUpdates(resultCallback);
        }

        public void onServiceDisconnected(ComponentName name)
        {
            service = null;
        }
    };
    /**
     * Set in onDestroy so a late result skips all work.
     */
    private boolean		destroyed;
    private Handler		handler;
    private ResultListener<FeedUpdate> resultCallback = new ResultListener<FeedUpdate>() {
        public void onResult(FeedUpdate feedUpdate)
        {
            if (!destroyed) {
                latestUpdateNum = feedUpdate.latestNum;

                // A failed update keeps the previous list and subtitle.
                if (feedUpdate.isSuccess()) {
                    if (toolbar != null) {
                        String s = FeedMessages.formatDate(feedUpdate.updatedAt,
                                                           UpdatedGenresActivity.this);
                        toolbar.setSubtitle(s);
                    }

                    // A new list is built and swapped in, so the adapter never sees a half-filled
                    // list.
                    ArrayList<UpdatedGenreItem> genres = new ArrayList<UpdatedGenreItem>();
                    for (ContentSummary contentSummary : feedUpdate.updatedContents) {
                        UpdatedGenreItem updatedGenreItem = new UpdatedGenreItem(contentSummary.genreId,
                                                                                 contentSummary.title,
                                                                                 contentSummary.wordCount);
                        genres.add(updatedGenreItem);
                    }
                    UpdatedGenresActivity.this.genres = genres;
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public Handler getHandler()
        {
            return handler;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, KeywordExpressService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        latestUpdateNum = 0;
        destroyed = false;
        handler = new Handler();

        genres = new ArrayList<UpdatedGenreItem>();

        setContentView(R.layout.feed_updated_genres);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.feed_last_received_title);

        showUpdateResult =
            (CheckBox) findViewById(R.id.showUpdateResult);

        ListView listView = (ListView)findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        UpdatedGenresAdapter adapter = this.adapter = new UpdatedGenresAdapter();
        listView.setAdapter(adapter);

        // Syncs the checkbox with the stored preference; onResume repeats this.
        loadUpdateSetting();
    }

    @Override
    protected void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
        // Unbinding releases the service; because destroyed is already set, a result delivered
        // afterwards does nothing.
        unbindService(serviceConnection);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on pause captures the checkbox state whenever the screen leaves the foreground.
        saveUpdateSetting();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        loadUpdateSetting();
    }

    /**
     * Rows map to genres one to one, since this list has no header. A null item sends no genre_id,
     * and UpdatedWordsActivity then fetches nothing.
     */
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
        Intent intent = new Intent(this, UpdatedWordsActivity.class);
        // CLEAR_TOP removes activities above any running UpdatedWordsActivity instead of stacking
        // another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        UpdatedGenreItem item = genres.get(position);
        if (item != null) {
            intent.putExtra("genre_id", item.genreId);
            intent.putExtra("genre_title", item.genreTitle);
        }
        intent.putExtra("update_num", latestUpdateNum);
        startActivity(intent);
    }

    private void loadUpdateSetting()
    {
        FeedPreferences feedPref = FeedPreferences.create(this);
        updateResultEnabled = feedPref.isNotifyOnResult();
        showUpdateResult.setChecked(updateResultEnabled);
    }

    private void saveUpdateSetting()
    {
        // Writes only when the box differs from the value last loaded, then records the new value
        // so later pauses skip the write.
        boolean enabled = showUpdateResult.isChecked();
        if (updateResultEnabled != null) {
            if (updateResultEnabled.booleanValue() != showUpdateResult.isChecked())
            {
                FeedPreferences feedPref = FeedPreferences.create(this);
                feedPref.edit().
                        setNotifyOnResult(showUpdateResult.isChecked()).
                        commit();
                updateResultEnabled = enabled;
            }
        }
    }

    /**
     * Reads the enclosing activity's genres and inflater; each row shows a title and a word count.
     */
    final class UpdatedGenresAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public UpdatedGenresAdapter()
        {
            inflater = getLayoutInflater();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.feed_updated_genres_item, null);
            }

            // Reads the activity's current genres list, which the result callback replaces.
            UpdatedGenreItem item = genres.get(position);
            if (item != null) {
                TextView title = (TextView) view.findViewById(R.id.genreTitle);
                title.setText(item.genreTitle);

                TextView wordsCount = (TextView) view.findViewById(R.id.genreWordsCount);
                // Groups digits and pads to width 3: 5 gives "  5 語" and 1234 gives "1,234 語",
                // with the separator set by the default locale.
                String cntTxt = String.format("%1$,3d %2$s", item.wordCount, "語");
                wordsCount.setText(cntTxt);
            }

            return view;
        }

        public Object getItem(int position) {
            return genres.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            return genres.size();
        }
    }

    /**
     * Immutable row data copied from one ContentSummary.
     */
    final static class UpdatedGenreItem {

        final String genreId;
        final String genreTitle;
        final int wordCount;

        UpdatedGenreItem(String genreId, String genreTitle, int wordCount) {
            this.genreId = genreId;
            this.genreTitle = genreTitle;
            this.wordCount = wordCount;
        }
    }
}
