/*
 * Sign-in screen with user ID and password fields whose button is enabled only while both are
 * non-empty. The button or the keyboard's Go action pass the entered values to trySignIn, which
 * calls the subclass's validateCredentials and, only on success, its submitCredentials. Subclasses
 * also supply the saved user ID shown at start and use showProgress and dismissProgress around
 * their work, checking isDestroying before touching the screen again. Cancelling returns
 * RESULT_CANCELED and finishes.
 */
package com.taltero.mobile.core.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.welralin.atokmobile.service.R;

/**
 * JustAccountでサインインを行うための画面Activity
 */
public abstract class JustAccountSignInActivity extends ThemedActivity {
    private EditText userIdField;
    private EditText passwordField;
    private ProgressDialog progressDialog;
    private Button signInButton;
    /**
     * Becomes true in onDestroy and is read through isDestroying.
     */
    private boolean destroyed;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        setContentView(R.layout.js_signin);
        bindViews();
        // Runs after bindViews so the fields and button exist and any saved user ID is already
        // filled in.
        updateSignInEnabled();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Closes any progress dialog while the activity's window still exists.
        dismissProgress();
        super.onDestroy();
    }

    // ユーザの操作によってサインインが取りやめられたときの処理
    protected void cancelSignIn() {
        // Protected and not final, so a subclass may override it; the cancel button always goes
        // through it.
        setResult(RESULT_CANCELED);
        finish();
    }

    // サインインに必要な入力値の検証と検証後の処理を行う
    protected final void trySignIn(String userId, String password) {
        // Feedback about invalid input is up to validateCredentials; nothing is submitted when it
        // returns false.
        boolean valid = validateCredentials(userId, password);
        if (valid) {
            submitCredentials(userId, password);
        }
    }

    // 画面の破棄が行われたかを取得する
    protected final boolean isDestroying() {
        return destroyed;
    }

    // プログレスダイアログを表示する
    protected final void showProgress(String message) {
        // An open dialog is closed first so only one is ever shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Created with no title and as not cancelable, so the user cannot close it; only
        // dismissProgress or onDestroy removes it.
        progressDialog = ProgressDialog.show(this, "", message, false, false);
    }

    // プログレスダイアログを解除する
    protected final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so repeated calls do nothing.
            progressDialog = null;
        }
    }

    private void bindViews() {
        userIdField = (EditText) findViewById(R.id.usrid);
        passwordField = (EditText) findViewById(R.id.password);
        signInButton = (Button) findViewById(R.id.signin);

        userIdField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        passwordField.setOnEditorActionListener(editorActionListener);

        final CheckBox passVisibility = (CheckBox) findViewById(R.id.passVisibility);
        signInButton.setOnClickListener(signInClickListener);

        Button cancel = (Button) findViewById(R.id.cancel);
        passVisibility.setOnCheckedChangeListener(checkedChangeListener);
        cancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancelSignIn();
            }
        });

        final String userId = loadSavedUserId();
        // loadSavedUserId must not return null; an empty string means no saved ID. setText here
        // fires the text watcher, which uses signInButton, so the button is looked up earlier.
        if (userId.length() > 0) {
            userIdField.setText(userId);
            passwordField.requestFocus();
        }
    }

    private void updateSignInEnabled() {
        // Any character counts, including spaces.
        signInButton.setEnabled(userIdField.length() > 0 && passwordField.length() > 0);
    }

    private final View.OnClickListener signInClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userId = userIdField.getText().toString();
                final String password = passwordField.getText().toString();
                trySignIn(userId, password);
            }
        };

    private final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable edit) {
                updateSignInEnabled();
            }
        };

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Setting the text and input type again moves the cursor, so the selection is
                    // saved here and restored after.
                    int psoStart = passwordField.getSelectionStart();
                    int psoEnd = passwordField.getSelectionEnd();

                    passwordField.setText(passwordField.getText().toString());
                    if (isChecked) {
                        // Checked shows the password as plain text; unchecked masks it again.
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD |
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    passwordField.setSelection(psoStart, psoEnd);
                }
            };

    private final TextView.OnEditorActionListener editorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Go action submits; returning false leaves the default handling of
                    // every action in place.
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_GO:
                            final String userId = userIdField.getText().toString();
                            final String password = passwordField.getText().toString();
                            trySignIn(userId, password);
                            break;
                    }
                    return false;
                }
            };

    // 入力値の検証を行う子クラスで実装する必要がある
    protected abstract boolean validateCredentials(String userId, String password);

    // 入力値に対する検証の実行後に呼び出す子クラスで実装する必要がある
    protected abstract void submitCredentials(String userId, String password);

    // 入力欄のユーザID欄に設定する値を取得するための子クラスで実装する必要がある
    protected abstract String loadSavedUserId();
}
