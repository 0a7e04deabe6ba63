/*
 * Shows the feed genres fetched from KeywordExpressService as a checklist and saves the checked
 * state back to the service. Binding in onCreate leads to onServiceConnected, which starts the
 * fetch and shows progress dialog 0. The result callback closes that dialog, rebuilds the genres
 * list filtered by the intent's filter bitmask, and refreshes the adapter. Checkbox changes write
 * straight into the shared GenreItem objects, and onPause turns that list into a key-to-Content
 * map for submitSaveContents. A long press offers the genre's detail page and an example word list
 * in UpdatedWordsActivity.
 */
package com.taltero.mobile.core.feed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.feed.contents.Content;
import com.taltero.mobile.core.feed.contents.ContentsResult;
import com.taltero.mobile.core.feed.contents.MergedContent;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

public final class GenresSettingsActivity extends ThemedActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Set when the last result's kind was 500, and handed to GenreItem.create for each genre.
     */
    private boolean serverBusy = false;
    /**
     * Bitmask matched against GenreItem.status; 0 keeps every genre.
     */
    private int filterFlags;
    /**
     * Replaced as a whole by updateGenres, not edited in place; the adapter and onPause read
     * whichever list is current.
     */
    private ArrayList<GenreItem> genres;
    private GenresAdapter adapter;
    private ListView genresList;
    private KeywordExpressService service;
    private ServiceConnection serviceConnection =
            new ServiceConnection() {

                public void onServiceConnected(ComponentName name, IBinder service) {
                    GenresSettingsActivity.this.service =
                            ((KeywordExpressService.LocalBinder) service).getService();

                    // A null Future is treated as the dictionary being busy: an error is shown and
                    // no progress dialog opens, so nothing waits for a result.
                    pendingRequest = GenresSettingsActivity.this.service.submitFeedFetch(
                                                resultListener);
                    if (pendingRequest != null) {
                        showDialog(0);
                    } else {
                        showErrorDialog(
                                getString(R.string.feed_message_error_dic_busy));
                    }
                }

                public void onServiceDisconnected(ComponentName name) {
                    GenresSettingsActivity.this.service = null;
                }
            };
    /**
     * Non-null only while a fetch is outstanding, so onDestroy can cancel it.
     */
    private Future<ContentsResult> pendingRequest;
    /**
     * Set first in onDestroy; results that arrive later skip the list and error dialog updates.
     */
    private boolean destroyed;
    private KeywordExpressService.ContentsCallback resultListener = new KeywordExpressService.ContentsCallback() {

        public void onResult(ContentsResult result) {
            // These two steps run before the destroyed check, so the request reference is cleared
            // on every result.
            dismissDialog(0);
            pendingRequest = null;

            if (!destroyed) {
                GenresSettingsActivity.this.serverBusy =
                        (result.kind == 500);
                updateGenres(result.items);

                // An error dialog appears only when the result is neither a success nor a failure,
                // with text from FeedMessages.errorMessage.
                if (!result.isSuccess() && !result.isFailed()) {
                    showErrorDialog(FeedMessages.errorMessage(result, GenresSettingsActivity.this));
                }
            }
        }

        // Hands the service this activity's Handler, which onCreate creates.
        public Handler getHandler() {
            return GenresSettingsActivity.this.handler;
        }
    };
    private Handler handler;
    private Dialog messageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyed = false;
        this.genres = new ArrayList<GenreItem>();
        handler = new Handler();

        Intent serviceIntent = new Intent(this, KeywordExpressService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.feed_genres);

        // Fills filterFlags, which updateGenres reads when the first result comes in.
        readFilterFromIntent();

        Toolbar tbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(tbar);

        ListView list = genresList = (ListView) findViewById(R.id.genresList);
        LayoutInflater inflater = getLayoutInflater();
        View header = inflater.inflate(R.layout.feed_genres_list_header, null);
        // The header takes list position 0, so genre rows are shifted by one in list positions but
        // not in the adapter's positions or ids.
        list.addHeaderView(header);

        list.setOnItemClickListener(this);
        registerForContextMenu(list);

        adapter = new GenresAdapter(this);
        list.setAdapter(adapter);

        View ok = findViewById(R.id.ok);
        // OK only closes the screen; saving happens in onPause, which finishing also triggers.
        ok.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();

        dismissMessageDialog();

        // Cancels the outstanding fetch, allowing interruption, so nothing is awaited once the
        // activity is gone.
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
            pendingRequest = null;
        }
        unbindService(serviceConnection);

        // Dropping the listeners and list references releases the views and items this activity
        // holds.
        if (genresList != null) {
            genresList.setOnItemClickListener(null);
            genresList.setOnCreateContextMenuListener(null);
            genres = null;
            adapter = null;
            genresList = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        KeywordExpressService ks = service;
        if (ks != null) {
            // Saves on every pause, with the enabled flags the checkboxes wrote into the items.
            // Nothing is saved if the service is not bound yet.
            HashMap<String, Content> contents = buildSettingsMap(genres);
            ks.submitSaveContents(contents);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 0 is the loading spinner. It is not cancelable, so it stays until onResult
        // dismisses it.
        if (id == 0) {
            ProgressDialog dlg = new ProgressDialog(this);
            dialog = dlg;
            dlg.setMessage(getString(R.string.loading));
            dlg.setCancelable(false);
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggling the row's checkbox fires GenresAdapter.onCheckedChanged, which updates the
        // item; rows without a genreCheck view are left alone.
        CheckBox check = (CheckBox) view.findViewById(R.id.genreCheck);
        if (check != null) {
            check.toggle();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info != null && info.id >= 0) {
            // info.id is the adapter's item id, which getItemId makes the genre index with the
            // header offset already removed; the header row has id -1.
            GenreItem item = genres.get((int) info.id);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // An empty detail URL adds no details entry.
                String detailUrl = item.detailUrl;
                if (detailUrl.length() > 0) {
                    MenuItem detailsPage = menu.add(R.string.feed_genres_details_page);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailUrl));
                    // The menu starts its intents from the window's non-activity context, which
                    // needs NEW_TASK (here and below).
                    detailsPage.setIntent(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                // The example words entry appears only for genres with a positive time, and stays
                // disabled unless an update is available. No update_num extra is sent, so
                // UpdatedWordsActivity uses 0.
                if (item.time > 0) {
                    Intent intent = new Intent(this, UpdatedWordsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("genre_id", item.key);
                    intent.putExtra("genre_title", item.title);
                    MenuItem wordsExamples = menu.add(R.string.feed_genres_words_examples);
                    wordsExamples.setIntent(intent).setEnabled(item.updateAvailable);
                }
            }
        }
    }

    private void readFilterFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            filterFlags = intent.getIntExtra("filter", 0);
        }
    }

    /**
     * Keys entries by item.key, so a duplicate key keeps only the last item's Content.
     */
    private HashMap<String, Content> buildSettingsMap(List<GenreItem> items) {
        HashMap<String, Content> contents = new HashMap<String, Content>(items.size());
        for (GenreItem item : items) {
            Content content = new Content(item.key,
                    item.type, item.name, item.title, item.enabled);
            contents.put(item.key, content);
        }
        return contents;
    }

    private void updateGenres(List<MergedContent> items) {
        ArrayList<GenreItem> genres = new ArrayList<GenreItem>();

        // Status values 1, 2 and 4 are single bits. Example: filter 3 keeps status 1 and 2 and
        // drops 0 and 4, since 4 & 3 and 0 & 3 are both 0.
        int filter = filterFlags;
        for (MergedContent item : items) {
            GenreItem genre = GenreItem.create(item, serverBusy);
            // 更新フィルタが設定されているのに該当しない場合は、リストに加えない
            if (filter == 0 || (genre.status & filter) > 0) {
                genres.add(genre);
            }
        }
        // The new list is swapped in before notifying, so the adapter reads the filtered list.
        this.genres = genres;
        adapter.notifyDataSetChanged();
    }

    private void showErrorDialog(String message) {
        // Null or empty messages are ignored; any open message dialog is dismissed first, so only
        // one is tracked.
        if (message != null && message.length() != 0) {
            dismissMessageDialog();
            messageDialog = AlertDialogs.create(this).setTitle(R.string.feed_title).
                    setMessage(message).
                    setPositiveButton(R.string.ok, null).
                    create();
            messageDialog.show();
        }
    }

    private void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * Binds genres to rows and writes checkbox changes back into the bound GenreItem through the
     * view tag.
     */
    final class GenresAdapter extends BaseAdapter
            implements CompoundButton.OnCheckedChangeListener {

        private final LayoutInflater inflater;

        GenresAdapter(Context context) {
            inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            CheckBox firstCheck = null;
            // Only freshly inflated rows get the listener; recycled views keep the one set here.
            if (view == null) {
                view = inflater.inflate(R.layout.feed_genres_list_item, null);
                CheckBox check = (CheckBox) view.findViewById(R.id.genreCheck);
                check.setOnCheckedChangeListener(this);
                firstCheck = check;
            }

            // position is an adapter position, so it indexes genres directly despite the list
            // header.
            GenreItem item = genres.get(position);

            CheckBox check = (firstCheck == null ?
                    (CheckBox) view.findViewById(R.id.genreCheck) :
                    firstCheck);
            TextView title = (TextView) view.findViewById(R.id.genreTitle);
            TextView mark = (TextView) view.findViewById(R.id.genreMark);
            TextView desc = (TextView) view.findViewById(R.id.genreDesc);
            TextView update = (TextView) view.findViewById(R.id.genreLastUpdate);

            bindCheckBox(check, item);
            bindTitle(title, item);
            bindMark(mark, item);
            bindDescription(desc, item);
            bindLastUpdate(update, item);

            return view;
        }

        public int getCount() {
            return genres.size();
        }

        public Object getItem(int position) {
            return genres.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            GenreItem item = (GenreItem) buttonView.getTag();
            if (item != null) {
                item.enabled = isChecked;
            }
        }

        private void bindCheckBox(CheckBox check, GenreItem item) {
            // The tag is set before setChecked, so a listener fired by rebinding a recycled box
            // writes the new item's own value back instead of changing the previous row's item.
            check.setTag(item);
            check.setChecked(item.enabled);
        }

        private void bindTitle(TextView title, GenreItem item) {
            title.setText(item.title);
        }

        private void bindMark(TextView mark, GenreItem item) {
            // Status 1, 2 and 4 get the NEW, UP and END badges; any other value hides the badge.
            switch (item.status) {
                case 1:
                    mark.setText("NEW");
                    mark.setBackgroundColor(0xffff0000);
                    mark.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    mark.setText("UP");
                    mark.setBackgroundColor(Color.rgb(128, 176, 255));
                    mark.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    mark.setText("END");
                    mark.setBackgroundColor(Color.GRAY);
                    mark.setVisibility(View.VISIBLE);
                    break;
                default:
                    mark.setText("");
                    mark.setVisibility(View.GONE);
            }
        }

        private void bindDescription(TextView desc, GenreItem item) {
            int updateStatus = item.status;
            // The description is hidden for status 0 and END (4), and shown for every other
            // status.
            if (updateStatus == 0 ||
                    updateStatus == 4) {
                desc.setText("");
                desc.setVisibility(View.GONE);
            } else {
                desc.setText(item.detailText);
                desc.setVisibility(View.VISIBLE);
            }
        }

        private void bindLastUpdate(TextView update, GenreItem item) {
            // Uses the same rule as bindDescription; the time is shown as a date with the year, in
            // 24-hour form.
            int updateStatus = item.status;
            if (updateStatus == 0 ||
                    updateStatus == 4) {
                update.setText("");
                update.setVisibility(View.GONE);
            } else {
                update.setText(DateUtils.formatDateTime(update.getContext(),
                        item.time,
                        DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                update.setVisibility(View.VISIBLE);
            }
        }
    }
}
