/*
 * A dialog for adding a word to the user dictionary or editing an existing one. Its arguments hold
 * the index to edit (-1 for a new word), the text, the reading and the 0-based spinner position.
 * The positive button's listener is attached in onShow, so a failed save leaves the dialog open.
 * saveWord adds or updates through UserDictionary and turns negative result codes into message ids
 * for the host activity. After a successful save in a non-restricted edition, shareWord may upload
 * the word on a new thread. All callbacks go to the host only when it implements
 * WordRegisterListener.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.emoji.EmojiUtils;
import com.welralin.atokmobile.service.R;

import java.io.IOException;

public class WordRegisterDialogFragment extends DialogFragment {

	// パラメータ
	private static final String EXTRA_MODIFY_INDEX = "extra_modify_index";
	private static final String EXTRA_TEXT = "extra_text";
	private static final String EXTRA_READING = "extra_reading";
	private static final String EXTRA_PART_OF_SPEECH = "extra_part_of_speech";

	public static final String TAG = WordRegisterDialogFragment.class.getSimpleName();

	// view
	private EditText readingEdit;
	private EditText wordEdit;
	private Spinner posSpinner;
	/**
	 * Left null in restricted editions; shareWord runs only in the other editions, where this is
	 * set.
	 */
	private CheckBox sendCheckBox;

	// 編集対象の index
	private int modifyIndex = -1;



	/**
	 * The -1 position is never applied, because the arguments are read into the views only when
	 * modifyIndex is 0 or more.
	 */
	static WordRegisterDialogFragment newRegisterInstance() {
		return createInstance(-1, "", "", -1);
	}


	static WordRegisterDialogFragment newModifyInstance(int modifyIndex, Word word) {
		// Converts the 1-based hinshi to a 0-based spinner position, e.g. hinshi 3 selects
		// position 2.
		return createInstance(modifyIndex, word.getText(), word.getReading(), word.getHinshi() - 1);
	}


	static WordRegisterDialogFragment createInstance(int modifyIndex, String text, String reading, int partOfSpeech) {
		WordRegisterDialogFragment fragment = new WordRegisterDialogFragment();

		Bundle args = new Bundle();
		args.putInt(EXTRA_MODIFY_INDEX, modifyIndex);
		args.putString(EXTRA_TEXT, text);
		args.putString(EXTRA_READING, reading);
		args.putInt(EXTRA_PART_OF_SPEECH, partOfSpeech);

		fragment.setArguments(args);

		return fragment;
	}



	//////////////////////////////////////////////////
	// DialogFragment のライフサイクル
	//////////////////////////////////////////////////
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuilder = AlertDialogs.create(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.word_register, null, false);

		readingEdit = (EditText) layout.findViewById(R.id.TextRead);
		// The string reaches the input method through the field's private IME options.
		readingEdit.setPrivateImeOptions("ATOK_WordRegister_TextRead");
		wordEdit = (EditText) layout.findViewById(R.id.TextWord);
		// 絵文字禁止のためにフラグを設定
		if (EmojiUtils.needsGalaxyNexusWorkaround()) {
			wordEdit.getInputExtras(true).putBoolean("notAllowEmoji", true);
		}
		posSpinner = (Spinner) layout.findViewById(R.id.SpinnerPos);
		ArrayAdapter<CharSequence> posAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.part_of_speech,
				R.layout.support_simple_spinner_dropdown_item);
		posSpinner.setAdapter(posAdapter);
		posSpinner.setSelection(0);

		modifyIndex = getArguments().getInt(EXTRA_MODIFY_INDEX, -1);
		// Any index of 0 or more means an existing entry is edited, which changes the title,
		// button label and generic error.
		final boolean isReregister = modifyIndex >= 0;

		dialogBuilder.setTitle(isReregister ? R.string.word_reg_title_modify : R.string.word_reg_title);
		// No listener is given here; passing one would let the built-in handling close the dialog
		// even when saving fails.
		dialogBuilder.setPositiveButton(isReregister ? R.string.word_reg_modify : R.string.register, null);
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// 単語送信が無効な版では送信関連の設定を行わない
		if (!DeviceUtils.isRestrictedEdition()) {
			setupSendCheckBox(layout);
			setupCooperationButton(layout);
		}

		dialogBuilder.setView(layout);
		// Both the builder and the fragment are made non-cancelable, so only the buttons close the
		// dialog.
		dialogBuilder.setCancelable(false);
		setCancelable(false);

		if (isReregister) {
			String reading = getArguments().getString(EXTRA_READING);
			// Null arguments fall back to "" so setText never receives null.
			if (reading == null) {
				reading = "";
			}
			readingEdit.setText(reading);
			String text = getArguments().getString(EXTRA_TEXT);
			if (text == null) {
				text = "";
			}
			wordEdit.setText(text);
			posSpinner.setSelection(getArguments().getInt(EXTRA_PART_OF_SPEECH, 0));
		}

		final AlertDialog dialog = dialogBuilder.create();
		// 入力エラー時にダイアログを閉じないよう、表示後に Positive ボタンのリスナーを設定する
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				if (!(d instanceof AlertDialog)) {
					return;
				}
				final AlertDialog alertDialog = (AlertDialog) d;
				Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

				if(button != null){
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// On success the host is told before the dismiss; on failure the
							// dialog stays open with the user's input.
							boolean success = submitWord();
							if (success) {
								if (getActivity() instanceof WordRegisterListener) {
									((WordRegisterListener) getActivity()).onWordRegistered();
								}
								alertDialog.dismiss();
								// 単語送信が有効な版では単語を送信する
								if (!DeviceUtils.isRestrictedEdition()) {
									// The upload runs off the UI thread after the dialog is
									// dismissed, reading the views from that thread.
									new Thread(new Runnable() {
										@Override
										public void run() {
											shareWord();
										}
									}).start();
								}
							}
						}
					});
				}
			}
		});

		return dialog;
	}


	/**
	 * 単語をユーザ辞書に登録する。
	 */
	private boolean submitWord() {
		return saveWord(
				readingEdit.getText().toString(),
				wordEdit.getText().toString(),
				posSpinner.getSelectedItemPosition()
		);
	}



	private boolean saveWord(String reading, String text, int partOfSpeech) {
		boolean success = true;

		UserDictionary userDictionary = UserDictionary.open(getActivity());
		try {
			// Spinner positions are 0-based and hinshi is 1-based, so 1 is added.
			Word newRegister  = new Word(reading, text, partOfSpeech + 1);
			// Both calls return the entry's index on success or a negative code on failure.
			int registeredIndex = modifyIndex >= 0
					? userDictionary.updateRegistration(modifyIndex, newRegister)
					: userDictionary.addRegistration(newRegister);
			// エラーが起きたらユーザ向けのエラーメッセージを用意する
			if (registeredIndex < 0) {
				success = false;
				int messageId;
				// Some codes depend on the input, e.g. -3 with an empty reading gives
				// word_reg_error_empty_reading. Unlisted negatives give the generic add or modify
				// message.
				switch (registeredIndex) {
				case -1:
					messageId = R.string.word_reg_error_no_space;
					break;
				case -2:
					messageId = R.string.word_reg_error_too_long_reading;
					break;
				case -3:
					messageId = 0 == reading.length()
							? R.string.word_reg_error_empty_reading
							: R.string.word_reg_error_invalid_reading
							;
					break;
				case -4:
					messageId = R.string.word_reg_error_too_long_text;
					break;
				case -5:
					messageId = 0 == text.length()
							? R.string.word_reg_error_empty_text
							: R.string.word_reg_error_invalid_text
							;
					break;
				case -6:
					messageId = R.string.word_reg_error_already_exist;
					break;
				default:
					messageId = modifyIndex >= 0 ? R.string.word_mod_error_generic : R.string.word_reg_error_generic;
					break;
				}
				showErrorMessage(messageId);
			} else {
				// The engine is saved only after a successful change.
				userDictionary.saveEngine();
			}
		} finally {
			// The dictionary is closed in finally, even when an exception is thrown.
			userDictionary.close();
		}

		return success;
	}


	private void setupSendCheckBox(View layout) {
		sendCheckBox = (CheckBox) layout.findViewById(R.id.SendResistWordCheck);
		sendCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The cooperation message appears only on the first check ever. The preference
				// flag is set to false asynchronously with apply.
				if (isChecked) {
					Context context = getActivity();
					Resources res = context.getResources();
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					String key = res.getString(R.string.pref_send_registword_check_first);
					boolean isFirst = preferences.getBoolean(key, true);
					if (isFirst) {
						preferences.edit().putBoolean(key, false).apply();
						showErrorMessage(R.string.request_cooperation);
					}
				}
			}
		});
	}


	private void setupCooperationButton(View layout) {
		Button button = (Button) layout.findViewById(R.id.ButtonRequestCooperation);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showErrorMessage(R.string.request_cooperation);
			}
		});
	}



	private void shareWord() {
		// Nothing is uploaded unless the box is checked when the thread runs.
		if (sendCheckBox.isChecked()) {
			int partOfSpeech = posSpinner.getSelectedItemPosition() + 1;
			// On the upload thread the fragment may be detached already; the spinner keeps its context.
			String pcPartOfSpeech = PartOfSpeechMap.getPcPartOfSpeechName(partOfSpeech, posSpinner.getContext());
			// The spinner position is turned back into a hinshi and then into the PC
			// part-of-speech name before upload.
			WordRegistrar.uploadWord(
					readingEdit.getText().toString(),
					wordEdit.getText().toString(),
					pcPartOfSpeech
			);
		}
	}


	/**
	 * A host that does not implement the listener gets no message.
	 */
	private void showErrorMessage(int id) {
		if (getActivity() instanceof WordRegisterListener) {
			((WordRegisterListener)getActivity()).onWordError(id);
		}
	}


	//////////////////////////////////////////////////
	// ユーティリティ
	//////////////////////////////////////////////////
	public static View createCooperationView(Context context) {
		ScrollView scrollView = new ScrollView(context);

		TextView textView = new TextView(context);
		// Converts 5 dp to pixels, rounding half up, e.g. density 1.5 gives 7.5 + 0.5 = 8 px.
		int padding = (int)(5 * context.getResources().getDisplayMetrics().density + 0.5f);
		textView.setPadding(padding, padding, padding, padding);
		textView.setText(StringUtils.loadRawText(context, R.raw.atok_request_for_cooperation));
		scrollView.addView(textView);

		return scrollView;
	}



	//////////////////////////////////////////////////
	// サブクラス・インターフェイス等
	//////////////////////////////////////////////////
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The host is told after every dismiss, whether from saving or cancelling.
		if (getActivity() instanceof WordRegisterListener) {
			((WordRegisterListener)getActivity()).onWordDialogDismissed();
		}
	}

	/**
	 * Callbacks a host activity implements to hear about saves, errors and dismissal.
	 */
	interface WordRegisterListener {
		public void onWordRegistered();
		public void onWordError(int errorId);
		public void onWordDialogDismissed();
	}
}
