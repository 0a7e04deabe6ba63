/*
 * Shows the files named in the launching intent's "atcf" string-array extra as a list, with the
 * import directory above it, and starts an import check when one is tapped. A tap builds
 * exportFile from the inherited settings directory plus the file name, asks the inherited
 * getImportStatus for a dialog id and shows that dialog. onCreateDialog builds the dialog through
 * the inherited createDialog and finishes the activity on its button or on cancel. The Cancel
 * button and a touch outside the window also finish the activity.
 */
package com.taltero.mobile.core.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.welralin.atokmobile.service.R;

import java.io.File;

/**
 * The activity notifies to user that when user select the item in list then import the select file
 */
public final class AutoImportSettingsActivity extends AbsPortSettingsActivity
{
    /**
     * Filled once in onCreate; the adapter is built from it in the same order, so a list position
     * indexes the matching name in the click handler.
     */
    String[] fileNames;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so that the views inflated afterwards use it.
        setTheme(ThemeStyle.current(this).themeFor(3));
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        fileNames = extras.getStringArray("atcf");
        // Without the extra there is nothing to list, so the activity closes before any layout is
        // set.
        if (fileNames == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.dlg_setting_auto_import);

        final TextView textView = (TextView) findViewById(R.id.ImportFileDir);
        textView.setText(settings.getImportDirectory());

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.dlg_setting_auto_import_list);
        for (String label : fileNames)
        {
            adapter.add(label);
        }
        final ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(
                    final AdapterView<?> parents,
                    final View view,
                    final int position,
                    final long id
            )
            {
                // The directory string and the file name are joined with no separator added, so
                // the directory value must already end with one for the path to name a file inside
                // it.
                final String path = AutoImportSettingsActivity.this.settings.getImportDirectory() + AutoImportSettingsActivity.this.fileNames[position];
                AutoImportSettingsActivity.this.exportFile = new File(path);
                // showDialog calls onCreateDialog with this id the first time that id is shown.
                final int dialogType = AutoImportSettingsActivity.this.getImportStatus();
                showDialog(dialogType);
            }
        });

        final Button button = (Button) findViewById(R.id.dlgButton);
        button.setText(R.string.cancel);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        return super.createDialog(
                id,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        finish();
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        finish();
                    }
                });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // get bounds of the window
        Rect bounds = new Rect();
        // A touch outside the decor view's rectangle finishes the activity, yet the event is still
        // handed to the superclass below.
        this.getWindow().getDecorView().getHitRect(bounds);
        // if touch is outside the window
        if (!bounds.contains((int) event.getX(), (int) event.getY()))
        {
            // close the activity
            finish();
        }

        return super.dispatchTouchEvent(event);
    }
}
