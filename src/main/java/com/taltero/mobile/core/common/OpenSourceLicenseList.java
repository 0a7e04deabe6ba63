/*
 * Shows a themed activity listing open-source licenses. Tapping the support_v4 entry opens a
 * dialog whose message is read from a raw license resource.
 */
package com.taltero.mobile.core.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.dialog.DialogBuilder;
import com.welralin.atokmobile.service.R;

public final class OpenSourceLicenseList extends ThemedActivity implements View.OnClickListener {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.open_source_license_list);
    Toolbar toolBar = (Toolbar) findViewById(R.id.tool_bar);
    setupToolbar(toolBar);
    findViewById(R.id.support_v4).setOnClickListener(this);
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.support_v4:
        // Dialog id 3 must match the case in onCreateDialog. The framework builds the managed
        // dialog once per id and reuses it on later calls.
        showDialog(3);
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 3:
        return DialogBuilder.with(this).setMessage(
            RawTextLoader.readText(this, R.raw.license_support_v4)).create();
    }
    // Ids without a case here fall through to the base implementation.
    return super.onCreateDialog(id);
  }
}
