/*
 * Writes user dictionary words to a text file while showing progress in the task's views.
 * onPreExecute copies either all registrations or the selected ones into a list. doInBackground
 * writes a BOM, header lines and one formatted line per word to the first file, publishing each
 * word as it goes. onProgressUpdate, onPostExecute and onCancelled turn the shared volatile
 * counters and errorMessage into progress, the success count and the final message.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Activity;
import android.widget.ProgressBar;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 選択された単語をファイルにエクスポートする。
 */
final class ExportWordsTask extends DictionaryTaskBase {

	private final int[] selectedIndices; // 単語をエクスポートすべきインデックスの配列。null の場合は全単語を対象とする。
	private final ArrayList<Word> words = new ArrayList<Word>(); // ファイルにエクスポートされる単語一覧。
	private final String[] pcPartOfSpeechNames; // ファイル出力用に PC 版エンジンの品詞名を格納する配列。

	private volatile String errorMessage; // エクスポートの処理中に発生したエラーの理由。

	/**
	 * The counters are volatile because the background loop writes them while onProgressUpdate
	 * reads them on the UI thread.
	 */
	private volatile int totalCount; // 対象単語の件数。
	private volatile int processedCount; // 処理済の件数。
	private volatile int successCount; // エラーなく処理できた件数。



	//////////////////////////////////////////////////
	// コンストラクタ
	//////////////////////////////////////////////////
	/**
	 * 指定されたファイルに候補を書き出すタスク
	 * @param activity 呼び出し元の {@link Activity}。
	 * @param selectedIndices 書き出す単語のインデックス。{@code null} の場合はすべてを書き出す。
	 */
	public ExportWordsTask(final Activity activity, final int[] selectedIndices) {
		// The constructor clears every progress view and labels the abort button, so a reused
		// layout starts blank.
		super(activity);
		this.selectedIndices = selectedIndices;
		this.pcPartOfSpeechNames = this.resources.getStringArray(R.array.part_of_speech_pc_atok);
		((ProgressBar) findView(R.id.Progress)).setProgress(0);
		setViewText(R.id.Text, "");
		setViewText(R.id.Reading, "");
		setViewText(R.id.PartOfSpeech, "");
		setViewText(R.id.ErrorReport, "");
		setViewText(R.id.Success, "0");
		setViewText(R.id.Message, R.string.msg_in_progress);
		getAbortButton().setText(R.string.abort);
	}

	//////////////////////////////////////////////////
	// 処理の実装
	//////////////////////////////////////////////////
	@Override
	protected void onPreExecute() {
		// With null, every registration is taken in order; otherwise the selected indices are
		// taken in array order, and a repeated index exports the word twice.
		if (this.selectedIndices == null) {
			final int count = this.userDictionary.getRegistrationCount();
			for (int i = 0; i < count; i++) {
				this.words.add(this.userDictionary.getRegistration(i));
			}
		} else {
			for (final int index : this.selectedIndices) {
				this.words.add(this.userDictionary.getRegistration(index));
			}
		}
		// The total is fixed here, before any writing, so progress percentages use a stable
		// divisor.
		this.totalCount = this.words.size();
	}



	@Override
	protected Boolean doInBackground(final File... files) {

		Writer writer = null;
		OutputStream output = null;
		boolean success;

		try {
			// Only files[0] is used; FileOutputStream replaces any existing content.
			output = new FileOutputStream(files[0]);
			// The UTF-16LE charset writes no byte order mark, so the two BOM bytes go straight to
			// the stream; the BufferedWriter has not flushed yet, so they come first in the file.
			writer = new BufferedWriter(new OutputStreamWriter(output, Charset.forName("UTF-16LE")));
			/** BOM */
			output.write(new byte[]{(byte) 0xff, (byte) 0xfe});
			/** ATOK PC テキストのヘッダ */
			writer.write("!!ATOK_TANGO_TEXT_HEADER_1\r\n");
			writer.write("!!一覧出力\r\n");
			writer.write("!!単語種類;登録単語(*)\r\n");
			writer.write("!!出力日時;");
			// The timestamp uses a two-digit year, the device's local time and 24-hour time.
			writer.write(new SimpleDateFormat("yy/MM/dd HH:mm").format(new Date()));
			writer.write("\r\n\r\n");

			writeWords(writer);
			writer.flush();

			// A cancelled run also reaches here, with only the words written before cancellation.
			success = true;
		}
		catch (SecurityException e) {
			success = handleError(e, R.string.err_msg_file_output_security);
		} catch (FileNotFoundException e) {
			success = handleError(e, R.string.err_msg_file_edit_open);
		} catch (IOException e) {
			success = handleError(e, R.string.err_msg_file_output);
		} catch (Exception e) {
			success = handleError(e, R.string.msg_aborted);
		}
		finally {
			// Closing the writer also closes the stream under it; the stream is closed alone only
			// when the writer was never built. Errors on close are ignored.
			if (writer != null || output != null) {
				try {
					if (writer != null) {
						writer.close();
					} else {
						output.close();
					}
				}
				catch (IOException e) {}
			}
		}
		return success;
	}


	/**
	 * Logs the cause and stores the message; onPostExecute decides between success and error from
	 * this field, not from the returned flag.
	 */
	private boolean handleError(final Exception e, final int messageId) {
		LogGuard.checkObjectDebug(this, e.getLocalizedMessage());
		this.errorMessage = getString(messageId);
		return false;
	}


	private void writeWords(final Writer writer) throws IOException {
		final int size = this.words.size();
		for(int i = 0; i < size; i++) {
			// Cancellation is checked before each word, so at most one more line is written after
			// cancel.
			if (isCancelled()) {
				break;
			}
			final Word word = this.words.get(i);
			// A null entry is not written but still counts as processed and is published, so the
			// bar can still reach 100 while successCount stays lower.
			if (word != null) {
				writer.write(formatLine(word, this.pcPartOfSpeechNames));
				this.successCount++;
			}
			this.processedCount++;
			publishProgress(word);
		}
	}


	//////////////////////////////////////////////////
	// 実行結果の表示
	//////////////////////////////////////////////////
	@Override
	protected void onProgressUpdate(final Word... words) {
		final ProgressBar progressBar = (ProgressBar) findView(R.id.Progress);
		// Guards against division by zero; otherwise integer percent, e.g. 3 of 8 gives 300 / 8 =
		// 37.
		if (this.totalCount <= 0) {
			progressBar.setProgress(this.processedCount > 0 ? 100 : 0);
		} else {
			progressBar.setProgress(100 * this.processedCount / this.totalCount);
		}
		setViewText(R.id.Success, Integer.toString(this.successCount));
		final Word word = words[0];
		if (word != null) {
			setViewText(R.id.Text, word.getText());
			setViewText(R.id.Reading, word.getReading());
			// getHinshi is 1-based, so hinshi 1 reads element 0 of the inherited name array.
			final String partOfSpeech = this.partOfSpeechNames[word.getHinshi() - 1];
			setViewText(R.id.PartOfSpeech, partOfSpeech);
		}
	}


	@Override
	protected void onPostExecute(final Boolean result) {
		// Any stored error message shows the error state, whatever doInBackground returned.
		if (this.errorMessage == null) {
			((ProgressBar) findView(R.id.Progress)).setProgress(100);
			setViewText(R.id.Message, R.string.msg_end_export);
		} else {
			setViewText(R.id.ErrorReport, this.errorMessage);
			setViewText(R.id.Message, R.string.msg_aborted_by_error);
		}
		getAbortButton().setText(R.string.close);
	}



	@Override
	protected void onCancelled() {
		// Sets the same close label as onPostExecute, so the button can leave the screen after an
		// abort.
		setViewText(R.id.Message, R.string.msg_aborted);
		getAbortButton().setText(R.string.close);
	}

}
