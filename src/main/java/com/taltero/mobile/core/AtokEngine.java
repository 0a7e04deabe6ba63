/*
 * Wraps the native ATOK conversion library, which the static initializer loads, behind a lazily
 * created singleton that forwards each call to a swappable backend. The backend starts as
 * ClosedEngine. Its open configures learning data, user words, auxiliary dictionaries and patch
 * dictionaries, then replaces itself with NativeEngine. NativeEngine's close calls nativeClose and
 * installs a new ClosedEngine, so while closed every backend call except open and close throws
 * IllegalStateException. open and close keep a reference count under the instance lock, so only
 * the first successful open and the close that brings the count to zero touch the library.
 * NativeEngine converts Java strings to and from SJIS bytes and entity-encoded text through
 * SjisEntityCodec, and it sends enums as their ordinals. Sync, feed and downloaded auxiliary
 * dictionaries sit at native indexes tracked by SlotTable, and the sync dictionary paths are
 * static fields shared with getDictionary and loadDictionaries.
 */
package com.taltero.mobile.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dldic.DicEntry;
import com.taltero.mobile.core.dldic.DicIndex;
import com.taltero.mobile.core.feed.contents.FeedFiles;
import com.welralin.atokmobile.service.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ATOKエンジンのネイティブライブラリをラップするシングルトン.
 * <br>
 * openとcloseは参照カウントで管理され、synchronizedでスレッド安全である。
 */
public class AtokEngine {

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// インナークラス関係
	//

	/**
	 * 開閉可能なライブラリのインタフェース。
	 * AtokEngine用に宣言された共通の命令セット。
	 */
	private interface EngineApi extends Closeable {

		/**
		 * ClosedEngine does the real work here: when nativeOpen succeeds it swaps backend to
		 * NativeEngine. NativeEngine's version only reports success, because by then the library
		 * is already open.
		 */
		public abstract boolean open(Context context,
				EngineConfig configuration, CarrierType carrier);

		public abstract boolean activate();

		public abstract boolean deactivate();

		public abstract boolean flush();

		public abstract boolean resetRelation();

		public abstract String getInputed();

		public abstract boolean setInputMode(InputMode mode);

		public abstract boolean setKanjiMode(KanjiMode type);

		public abstract boolean setDisplayType(DisplayType type);

		public abstract boolean setLearningMode(boolean onoff);

		public abstract boolean setPriorityMode(PriorityMode mode);

		public abstract boolean appendAtohenkanCandidate(int index);

		public abstract boolean setUnfitCharacterFilter(int key);

		/**
		 * Both focus values are counted in characters of the decoded preedit that getPreedit
		 * returns, not in the units of the raw native string.
		 */
		public abstract int getFocusOffset();

		public abstract int getFocusLength();

		/**
		 * Returns null when the native state number has no matching InputState constant.
		 */
		public abstract InputState getInputState();

		public abstract boolean deleteLeft();

		public abstract boolean deleteRight();

		public abstract boolean moveCursorLeft();

		public abstract boolean moveCursorRight();

		public abstract boolean convertForward();

		public abstract boolean convertBackward();

		public abstract boolean commitPartly();

		public abstract boolean commitAll();

		public abstract boolean deleteAll();

		public abstract boolean cancelConversion();

		public abstract boolean cancelAllConversion();

		public abstract boolean moveBoundaryLeft();

		public abstract boolean moveBoundaryRight();

		/**
		 * Returns null, not a partial list, when the native side gives no reading, no candidates
		 * or no suffix offsets.
		 */
		public abstract CandidateList getCandidateList();

		public abstract boolean selectCandidate(int index);

		public abstract boolean convertToHiragana();

		public abstract boolean convertToKatakana();

		public abstract boolean convertToHalfwidth();

		public abstract boolean convertToRawInput();

		public abstract boolean undoCommitment();

		public abstract boolean inputChar(char character);

		public abstract boolean focusLeftClause();

		public abstract boolean focusRightClause();

		public abstract boolean focusTopClause();

		public abstract boolean focusEndClause();

		public abstract int getCurrentCandidateIndex();

		public abstract boolean inputString(String input);

		public abstract boolean modifyCharacter(KanaModifier key);

		public abstract void saveLearningData();

		public abstract void saveUserwordData();

		public abstract String getPreedit();

		public abstract String getCommitted();

		public abstract String getCommittedReading();

		public abstract int registerWord(Word word);

		public abstract Word getRegistration(int index);

		public abstract boolean deleteRegistration(int index);

		public abstract int getRegistrationCount();

		public abstract boolean deleteRegistration(Word word);

		public abstract int modifyRegistration(int index, Word word);

		public abstract String[] getEisuKanaCandidates();

		public abstract boolean commitEisuKanaCandidate(int index);

		public abstract void setCapitalizeMode(CapitalizeMode key);

		public abstract boolean setLanguage(InputLanguage language);

		public abstract boolean initOperator(int type);

		public abstract boolean changeOperator(int type, boolean onoff);

		public abstract boolean isSpaceNeeded();

		public abstract String[] getPredictions(int number);

		public abstract boolean commitPrediction(int index);

		public abstract boolean commitOutsidePrediction(Word word);

		public abstract boolean isPredictionDeletable(int index);

		public abstract boolean deletePrediction(int index);

		public abstract boolean restrictKanaeisuCand(boolean onoff);

	}

	/**
	 * 補助辞書の番号から
	 * 実際に使用されるインデックスへの変換テーブル。
	 */
	public class SlotTable {

		/**
		 * Holds the native start index for each of the four slots, with -1 meaning unset. In the
		 * callers shown, open uses slots 0 and 1, and updateDownloadDic uses slot 3.
		 */
		private int[] offsets = new int[4];
		/**
		 * Holds how many consecutive native indexes each slot occupies; the value stays 0 while
		 * the slot is unset.
		 */
		private int[] lengths = new int[4];

		public SlotTable() {
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = -1;
				lengths[i] = 0;
			}
		}

		public boolean isSet(int slot) {
			return getRawOffset(slot) != -1;
		}

		/**
		 * An unset slot starts right after the nearest set slot below it, or at 0 when none is
		 * set. Example: slot 0 at offset 0 with length 1 and slots 1 and 2 unset gives
		 * getOffset(3) = 0 + 1 = 1. If slot 1 is also set at 1 with length 1, getOffset(3) is 2.
		 */
		public int getOffset(int slot) {
			if (!isSet(slot)) {
				for (int i = slot - 1; i >= 0; i--) {
					if (isSet(i)) {
						return getRawOffset(i) + lengths[i];
					}
				}
				return 0;
			}
			return getRawOffset(slot);
		}

		private int getRawOffset(int slot) {
			return offsets[slot];
		}

		/**
		 * Writes only when the slot is unset; calling it on a set slot changes nothing. A write
		 * clears every higher slot, so getOffset then derives their positions from this slot's
		 * offset and length.
		 */
		public void set(int slot, int offset, int length) {
			if (!isSet(slot)) {
				offsets[slot] = offset;
				lengths[slot] = length;
				for (int i = slot + 1; i < offsets.length; i++) {
					clearSlot(i);
				}
			}
		}

		/**
		 * Clears the given slot and every slot above it. For example, clear(1) keeps only slot 0,
		 * and clear(3) touches only the last slot.
		 */
		public void clear(int slot) {
			clearSlot(slot);
			for (int i = slot + 1; i < offsets.length; i++) {
				clearSlot(i);
			}
		}

		private void clearSlot(int slot) {
			offsets[slot] = -1;
			lengths[slot] = 0;
		}
	}

	/**
	 * ライブラリを開いている間のインタフェースの担い手クラス。
	 * 各操作をネイティブ側へ委譲する。
	 */
	private final class NativeEngine implements EngineApi {

		NativeEngine() {
		}

		@Override
		public boolean open(Context context, EngineConfig configuration,
				CarrierType carrier) {
			// The library is already open at this point, because ClosedEngine.open did the
			// opening, so this just reports success.
			return true;
		}

		@Override
		public void close() {
			// Swapping backend after nativeClose makes every later call except open and close
			// throw IllegalStateException until the next successful open.
			nativeClose();
			backend = new ClosedEngine();
		}

		@Override
		public boolean activate() {
			return nativeActivate();
		}

		@Override
		public boolean deactivate() {
			return nativeDeactivate();
		}

		@Override
		public boolean flush() {
			return nativeFlush();
		}

		@Override
		public boolean resetRelation() {
			return nativeResetRelation();
		}

		@Override
		public String getInputed() {
			// decodeEntities turns the entity-encoded text that native code returns into the plain
			// Java string given to callers.
			return SjisEntityCodec.decodeEntities(nativeGetInputed());
		}

		@Override
		public boolean setKanjiMode(KanjiMode type) {
			// The enum ordinal is the value sent to native code. Reordering the constants of
			// KanjiMode, DisplayType, InputMode or any other enum passed this way changes what the
			// library receives.
			return nativeSetKanjiMode(type.ordinal());
		}

		@Override
		public boolean setDisplayType(DisplayType type) {
			return nativeSetDisplayCharacterType(type.ordinal());
		}

		@Override
		public boolean setInputMode(InputMode mode) {
			return nativeSetFixedInputMode(mode.ordinal());
		}

		@Override
		public boolean setLearningMode(boolean onoff) {
			return nativeSetLearningMode(onoff);
		}

		@Override
		public boolean setPriorityMode(PriorityMode mode) {
			// priorityMode is stored only when the native call succeeds, so that setLanguage can
			// restore the same mode after switching the prediction language.
			boolean ret = nativeSetPriorityMode(mode.ordinal());
			if (ret) {
				priorityMode = mode;
			}
			return ret;
		}

		@Override
		public boolean appendAtohenkanCandidate(int index) {
			return nativeAppendAtohenkanCandidate(index);
		}

		@Override
		public boolean setUnfitCharacterFilter(int key) {
			return nativeSetUnfitCharacterFilter(key);
		}

		@Override
		public int getFocusOffset() {
			// A null preedit means there is no composition, so the focus offset is 0.
			final String preedit = nativeGetPreedit();
			if (preedit == null) {
				return 0;
			}
			// The native focus top indexes the raw preedit string; decoding the prefix before it
			// gives the matching position in the decoded text. Example: if the first 5 raw
			// characters decode to 3 characters, the offset is 3.
			final int focusTopInSjis = nativeGetFocusTop();
			return SjisEntityCodec.decodeEntities(
					preedit.substring(0, focusTopInSjis)).length();
		}

		@Override
		public int getFocusLength() {
			final String preedit = nativeGetPreedit();
			if (preedit == null) {
				return 0;
			}
			final int focusTopInSjis = nativeGetFocusTop();
			// This uses the same raw-to-decoded mapping as getFocusOffset. It decodes the raw
			// slice that starts at focus top and runs for focus length characters, so a raw slice
			// of 4 characters that decodes to 2 gives a length of 2.
			final int focusLengthInSjis = nativeGetFocusLength();
			return SjisEntityCodec.decodeEntities(
					preedit.substring(focusTopInSjis, focusTopInSjis
							+ focusLengthInSjis)).length();
		}

		@Override
		public InputState getInputState() {
			// The native int is used as an InputState ordinal. A negative or too large value gives
			// null instead of an array index exception.
			int stateInt = AtokEngine.nativeGetInputState();
			if (stateInt < 0 || stateInt >= InputState.ALL.length) {
				return null;
			}
			return InputState.ALL[stateInt];
		}

		@Override
		public boolean deleteLeft() {
			return nativeDeleteLeft();
		}

		@Override
		public boolean deleteRight() {
			return nativeDeleteRight();
		}

		@Override
		public boolean moveCursorLeft() {
			return nativeMoveCursorLeft();
		}

		@Override
		public boolean moveCursorRight() {
			return nativeMoveCursorRight();
		}

		@Override
		public boolean convertForward() {
			return nativeConvertForward();
		}

		@Override
		public boolean convertBackward() {
			return nativeConvertBackward();
		}

		@Override
		public boolean commitPartly() {
			return nativeCommitPartly();
		}

		@Override
		public boolean commitAll() {
			return nativeCommitAll();
		}

		@Override
		public boolean deleteAll() {
			return nativeDeleteAll();
		}

		@Override
		public boolean cancelConversion() {
			return nativeCancelConversion();
		}

		@Override
		public boolean cancelAllConversion() {
			return nativeCancelAllConversion();
		}

		@Override
		public boolean moveBoundaryLeft() {
			return nativeMoveBoundaryLeft();
		}

		@Override
		public boolean moveBoundaryRight() {
			return nativeMoveBoundaryRight();
		}

		@Override
		public CandidateList getCandidateList() {
			// The three getters read data prepared by this call. The clear call runs before the
			// null check, so it runs whether or not any part came back.
			nativePrepareCandidatesWithSuffix();
			final String reading = nativeGetReading();
			final String[] candidates = nativeGetCandidates2();
			final int[] suffixOffsets = nativeGetSuffixOffsets();
			nativeClearCandidatesWithSuffix();
			if (reading == null || candidates == null || suffixOffsets == null) {
				return null;
			}
			return new CandidateList(reading, candidates, suffixOffsets);
		}

		@Override
		public boolean selectCandidate(int index) {
			return nativeSelectCandidate(index);
		}

		@Override
		public boolean convertToHiragana() {
			return nativeConvertToHiragana();
		}

		@Override
		public boolean convertToKatakana() {
			return nativeConvertToKatakana();
		}

		@Override
		public boolean convertToHalfwidth() {
			return nativeConvertToHalfwidth();
		}

		@Override
		public boolean convertToRawInput() {
			return nativeConvertToRawInput();
		}

		@Override
		public boolean undoCommitment() {
			return nativeUndoCommitment();
		}

		@Override
		public boolean inputChar(char character) {
			// Characters that SJIS cannot represent are rejected with IllegalArgumentException
			// before anything reaches native code. An accepted character is sent as a
			// one-character string through nativeInputString, the same native call inputString
			// uses.
			if (!SjisEntityCodec.canEncodeChar(character)) {
				throw new IllegalArgumentException(
						"a_char dosen't convert SJIS char.");
			}
			return nativeInputString(SjisEntityCodec.toSjisBytes(Character
					.toString(character)));
		}

		@Override
		public boolean focusLeftClause() {
			return nativeFocusLeftClause();
		}

		@Override
		public boolean focusRightClause() {
			return nativeFocusRightClause();
		}

		@Override
		public boolean focusTopClause() {
			return nativeFocusTopClause();
		}

		@Override
		public boolean focusEndClause() {
			return nativeFocusEndClause();
		}

		@Override
		public int getCurrentCandidateIndex() {
			return nativeGetCurrentCandidateIndex();
		}

		@Override
		public boolean inputString(String input) {
			// A null input gives NullPointerException and text that cannot be encoded in SJIS
			// gives IllegalArgumentException, both before the native call, as the public
			// inputString documents.
			if (input == null) {
				throw new NullPointerException("a_input is null.");
			}
			if (!SjisEntityCodec.canEncode(input)) {
				throw new IllegalArgumentException(
						"a_input dosen't convert SJIS string.");
			}
			return nativeInputString(SjisEntityCodec.toSjisBytes(input));
		}

		@Override
		public boolean modifyCharacter(KanaModifier key) {
			return nativeModifyCharacter(key.ordinal());
		}

		@Override
		public void saveLearningData() {
			nativeSaveLearningData();
		}

		@Override
		public void saveUserwordData() {
			nativeSaveUserwordData();
		}

		@Override
		public String getPreedit() {
			return SjisEntityCodec.decodeEntities(nativeGetPreedit());
		}

		@Override
		public String getCommitted() {
			return SjisEntityCodec.decodeEntities(nativeGetCommitted());
		}

		@Override
		public String getCommittedReading() {
			return SjisEntityCodec.decodeEntities(nativeGetCommittedReading());
		}

		@Override
		public int registerWord(Word word) {
			// A null word gives IllegalArgumentException here. The reading goes straight to SJIS
			// bytes, while the text is entity-encoded first and then turned into SJIS bytes;
			// hinshi is passed unchanged.
			if (word == null) {
				throw new IllegalArgumentException("a_word is null.");
			}
			return nativeRegisterWord(SjisEntityCodec.toSjisBytes(word
					.getReading()), SjisEntityCodec.toSjisBytes(
					SjisEntityCodec.encodeEntities(word.getText())),
					word.getHinshi());
		}

		@Override
		public Word getRegistration(int index) {
			return SjisEntityCodec.decodeWord(nativeGetRegistration(index));
		}

		@Override
		public boolean deleteRegistration(int index) {
			return nativeDeleteRegistration(index);
		}

		@Override
		public int getRegistrationCount() {
			return nativeGetRegistrationCount();
		}

		@Override
		public boolean deleteRegistration(Word word) {
			if (word == null) {
				throw new IllegalArgumentException("a_word is null.");
			}
			// Deleting by word builds the reading, the entity-encoded text and hinshi the same way
			// registerWord does, so the bytes match those used at registration.
			return nativeDeleteRegistration(SjisEntityCodec.toSjisBytes(word
					.getReading()), SjisEntityCodec.toSjisBytes(SjisEntityCodec
					.encodeEntities(word.getText())), word.getHinshi());
		}

		@Override
		public int modifyRegistration(int index, Word word) {
			if (word == null) {
				throw new IllegalArgumentException("a_word is null.");
			}
			// The index is passed through unchecked; only a null word is rejected before the
			// native call.
			return nativeModifyRegistration(index, SjisEntityCodec
					.toSjisBytes(word.getReading()), SjisEntityCodec
					.toSjisBytes(SjisEntityCodec.encodeEntities(word.getText())),
					word.getHinshi());
		}

		@Override
		public String[] getEisuKanaCandidates() {
			return nativeGetEisuKanaCandidates();
		}

		@Override
		public boolean commitEisuKanaCandidate(int index) {
			return nativeCommitEisuKanaCandidate(index);
		}

		@Override
		public void setCapitalizeMode(CapitalizeMode key) {
			nativeSetCapitalizeMode(key.ordinal());
		}

		@Override
		public boolean setLanguage(InputLanguage language) {
			// Only the result of nativeChangePredictMode is returned. The priority mode restore
			// that follows ignores its own result and uses the last mode that setPriorityMode
			// stored, DEFAULT until then.
			boolean ret = nativeChangePredictMode(language.ordinal());
			// priorityModeのリストア
			nativeSetPriorityMode(priorityMode.ordinal());
			return ret;
		}

		@Override
		public boolean initOperator(int type) {
			return nativeInitOperator(type);
		}

		@Override
		public boolean changeOperator(int type, boolean onoff) {
			return nativeChangeOperator(type, onoff);
		}

		@Override
		public boolean isSpaceNeeded() {
			return nativeIsSpaceNeeded();
		}

		@Override
		public String[] getPredictions(int number) {
			// A count below 1 is rejected with IllegalArgumentException. Each returned prediction
			// is decoded from its entity form before being returned.
			if (number < 1) {
				throw new IllegalArgumentException("a_number is illegal value.");
			}
			return SjisEntityCodec.decodeAll(nativeGetPredictions(number));
		}

		@Override
		public boolean commitPrediction(int index) {
			// A negative index throws IllegalArgumentException; no upper bound is checked here.
			if (index < 0) {
				throw new IllegalArgumentException("a_index is illegal value.");
			}
			return nativeCommitPrediction(index);
		}

		@Override
		public boolean commitOutsidePrediction(Word word) {
			if (word == null) {
				throw new IllegalArgumentException("a_word is null.");
			}
			return nativeCommitOutsidePrediction(SjisEntityCodec
					.toSjisBytes(word.getReading()), SjisEntityCodec
					.toSjisBytes(SjisEntityCodec.encodeEntities(word.getText())),
					word.getHinshi());
		}

		@Override
		public boolean isPredictionDeletable(int index) {
			// Same lower-bound check as commitPrediction; no upper bound is checked.
			if (index < 0) {
				throw new IllegalArgumentException("a_index is illegal value.");
			}
			return nativeIsPredictionDeletable(index);
		}

		@Override
		public boolean restrictKanaeisuCand(boolean onoff) {
			return nativeRestrictKanaeisuCand(onoff);
		}

		@Override
		public boolean deletePrediction(int index) {
			// Same lower-bound check as commitPrediction before the native delete.
			if (index < 0) {
				throw new IllegalArgumentException("a_index is illegal value.");
			}
			return nativeDeletePrediction(index);
		}
	}

	/**
	 * インタフェースの（実態のない）担い手クラス。
	 * open以外の操作は例外を送出する。
	 */
	private final class ClosedEngine implements EngineApi {

		ClosedEngine() {
		}

		@Override
		public boolean open(Context context, EngineConfig configuration,
				CarrierType carrier) {
			// A null configuration throws before nativeInitialize, so nothing native is touched;
			// context is used without any null check.
			if (configuration == null) {
				throw new NullPointerException("a_configuration is null.");
			}

			// The order is nativeInitialize, then every nativeSetConfiguration call and auxiliary
			// dictionary load, then nativeOpen last.
			nativeInitialize();

			// Data files live in the app's private files directory, which is created if missing.
			// absDir ends with a separator so file names can be appended directly.
			File userdir = context.getFilesDir();
			if (!userdir.exists()) {
				userdir.mkdir();
			}
			String absDir = userdir.getAbsolutePath() + File.separator;

			// An existing file named after the configured system dictionary is deleted from the
			// files directory on every open.
			File atokengineDat = new File(absDir
					+ configuration.getSystemDictionary());
			if (atokengineDat.exists()) {
				atokengineDat.delete();
			}

			boolean isLearningLoaded = false;
			/* 学習データ */
			File learningDat = new File(absDir + configuration.getLearningFile());
			// The learning file path is set under id 2 whether or not the file exists, and before
			// any load is tried.
			nativeSetConfiguration(2,
					learningDat.getAbsolutePath());
			// isLearningLoaded becomes true only when the load returns without throwing; any
			// Throwable from the load is swallowed.
			if (learningDat.exists()) {
				try {
					nativeLoadlearningData();
					isLearningLoaded = true;
				} catch (Throwable ex) {
				}
				// A learning file that failed to load is renamed to its name plus .bak, replacing
				// any older .bak. The next open therefore finds no learning file and goes straight
				// to the configured sizes.
				if (!isLearningLoaded) {
					// 学習データが読み込めなかった場合は、バックアップとして退避する
					try {
						File learningDatBak = new File(absDir + configuration
								.getLearningFile()
								+ ".bak");
						if (learningDatBak.exists()) {
							learningDatBak.delete();
						}
						learningDat.renameTo(learningDatBak);
					} catch (SecurityException ex) {
						LogGuard.checkObjectThrowableDebug(this,
								"rename learning.dat", ex);
					}
				}
			}
			// The five size settings, ids 3 to 7, are sent only when no learning data was loaded:
			// either the file was missing, or it failed to load and was moved aside.
			if (false == isLearningLoaded) {
				nativeSetConfiguration(
						3,
						configuration.getLearningSize1());
				nativeSetConfiguration(
						4,
						configuration.getLearningSize2());
				nativeSetConfiguration(
						5,
						configuration.getAiLearningSize());
				nativeSetConfiguration(
						6,
						configuration.getApLearningSize());
				nativeSetConfiguration(
						7,
						configuration.getEpLearningSize());
			}

			/* 単語登録データ */
			boolean isRegWordLoaded = false;
			// The user word path goes under id 8. Success of the following id 9 size call is what
			// sets isRegWordLoaded, and any Throwable from it leaves the flag false.
			String userwordDat = absDir + configuration.getUserWordFile();
			nativeSetConfiguration(
					8,
					userwordDat);
			try {
				nativeSetConfiguration(9,
						configuration.getUserWordSize());
				isRegWordLoaded = true;
			} catch (Throwable ex) {
			}
			// On failure, an existing user word file is moved to .bak, replacing any older one,
			// and the size call is repeated. A second throw is not caught and propagates out of
			// open, leaving openCount unchanged.
			if (!isRegWordLoaded) {
				try {
					File userWord = new File(userwordDat);
					if (userWord.exists()) {
						File userWordDatBak = new File(userwordDat + ".bak");
						if (userWordDatBak.exists()) {
							userWordDatBak.delete();
						}
						userWord.renameTo(userWordDatBak);
					}
				} catch (SecurityException ex) {
					LogGuard.checkObjectThrowableDebug(this,
							"rename userword.dat", ex);
				}
				nativeSetConfiguration(9,
						configuration.getUserWordSize());
			}

			// 補助辞書優先順位の初期化
			nativeSetConfiguration(10, 13);

			/* ダウンロード辞書のスロット以降を初期化する */
			auxSlots.clear(3);

			/* 補助辞書: 同期辞書 */
			int slot = auxSlots.getOffset(0);
			// dicPath and tempDicPath are static fields shared with getDictionary and
			// loadDictionaries, and open sets them from this configuration. Before this line, slot
			// 3 was cleared and slot 0's offset was taken, which is 0 when slot 0 is unset.
			dicPath = absDir + configuration.getSyncDictionaryFile();
			tempDicPath = dicPath + ".tmp";
			// 同期辞書はあったら読み込み、なければ無視。
			if (new File(dicPath).exists()) {
				// A missing sync dictionary is skipped. A present one is loaded at the slot 0
				// offset and recorded with length 1; on a first set this clears slots 1 to 3.
				try {
					if (changeAuxDic(slot, dicPath,
							1)) {
						auxSlots.set(0, slot, 1);
					}
				} catch (Throwable e) {
					LogGuard.checkObjectThrowableDebug(this,
							"error in setAuxDictionaryInfo()", e);
				}
			}
			/* 補助辞書: フィード辞書 */
			slot = auxSlots.getOffset(1);
			// When slot 1 is unset, the feed dictionary's offset comes after the sync dictionary:
			// 1 if slot 0 loaded at 0, otherwise 0.
			File usercontentsDic = FeedFiles.getDbFile(context);
			String usercontentsDicPath = usercontentsDic.getAbsolutePath();
			// フィード辞書はあったら読み込み、なければ無視。
			if (usercontentsDic.exists()) {
				try {
					if (changeAuxDic(slot, usercontentsDicPath,
							1)) {
						auxSlots.set(1, slot, 1);
					}
				} catch (Throwable e) {
					LogGuard.checkObjectThrowableDebug(this,
							"error in setAuxDictionaryInfo()", e);
				}
			}


			/* 読み込むパッチ辞書の配列を定義する */
			final int[] patches = { R.raw.atokp };
			// For each raw patch resource, the file descriptor, start offset and length are
			// collected, because openRawResourceFd can return a region inside the package file
			// rather than a separate file.
			final int patchTableCount = patches.length;
			FileDescriptor[] patchFds = new FileDescriptor[patchTableCount];
			long[] startOffsets = new long[patchTableCount];
			long[] patchLengths = new long[patchTableCount];
			for (int i = 0; i < patchTableCount; i++) {
				AssetFileDescriptor afd = context.getResources()
						.openRawResourceFd(patches[i]);
				patchFds[i] = afd.getFileDescriptor();
				startOffsets[i] = afd.getStartOffset();
				patchLengths[i] = afd.getLength();
			}
			// backend becomes NativeEngine only when nativeOpen succeeds. On false, ClosedEngine
			// stays and AtokEngine.open keeps openCount at 0, so the whole setup runs again on the
			// next open.
			final boolean result = nativeOpen(patchTableCount, patchFds,
					startOffsets, patchLengths, carrier.ordinal());
			if (result) {
				backend = new NativeEngine();
			}
			return result;
		}

		/**
		 * Closing while already closed does nothing.
		 */
		@Override
		public void close() {
		}

		@Override
		public boolean activate() {
			// Every operation other than open and close throws IllegalStateException on this
			// backend, so callers must open the engine first.
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean deactivate() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean flush() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean resetRelation() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public String getInputed() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean setKanjiMode(KanjiMode type) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean setDisplayType(DisplayType type) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean setInputMode(InputMode mode) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean setLearningMode(boolean onoff) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean setPriorityMode(PriorityMode mode) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean appendAtohenkanCandidate(int index) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean setUnfitCharacterFilter(int key) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public int getFocusOffset() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public int getFocusLength() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public InputState getInputState() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean deleteLeft() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean deleteRight() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean moveCursorLeft() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean moveCursorRight() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean convertForward() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean convertBackward() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean commitPartly() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean commitAll() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean deleteAll() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean cancelConversion() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean cancelAllConversion() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean moveBoundaryLeft() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean moveBoundaryRight() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public CandidateList getCandidateList() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean selectCandidate(int index) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean convertToHiragana() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean convertToKatakana() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean convertToHalfwidth() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean convertToRawInput() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean undoCommitment() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean inputChar(char character) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean focusLeftClause() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean focusRightClause() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean focusTopClause() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean focusEndClause() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public int getCurrentCandidateIndex() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean inputString(String input) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean modifyCharacter(KanaModifier key) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public void saveLearningData() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public void saveUserwordData() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public String getPreedit() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public String getCommitted() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public String getCommittedReading() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public int registerWord(Word word) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public Word getRegistration(int index) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean deleteRegistration(int index) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public int getRegistrationCount() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean deleteRegistration(Word word) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public int modifyRegistration(int index, Word word) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public String[] getEisuKanaCandidates() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean commitEisuKanaCandidate(int index) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public void setCapitalizeMode(CapitalizeMode key) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean setLanguage(InputLanguage language) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean initOperator(int type) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean changeOperator(int type, boolean onoff) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean isSpaceNeeded() {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public String[] getPredictions(int number) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean commitPrediction(int index) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean commitOutsidePrediction(Word word) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean isPredictionDeletable(int index) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean deletePrediction(int index) {
			throw new IllegalStateException("already closed.");
		}

		@Override
		public boolean restrictKanaeisuCand(boolean onoff) {
			throw new IllegalStateException("already closed");
		}
	}

	/**
	 * 予測変換の優先順位変更モード.
	 */
	public static enum PriorityMode {
		/**
		 * The ordinals go to nativeSetPriorityMode, so the order of these constants is part of
		 * what the library receives.
		 */
		DEFAULT,PERSON,PLACE
	}

	/**
	 * 単語登録を行うインタフェース.
	 */
	public static interface WordRegistrar {
		public abstract int registerWord(Word word);
	}


	/**
	 * 入力言語モード.
	 */
	public static enum InputLanguage {
		/**
		 * The ordinals go to nativeChangePredictMode when setLanguage switches language.
		 */
		JAPANESE,ENGLISH
	}

	/**
	 * 大文字小文字モード.
	 */
	public static enum CapitalizeMode {
		/**
		 * The ordinals go to nativeSetCapitalizeMode.
		 */
		AUTO_CAPS, MANUAL, CAPITALIZE, UPPERCASE, LOWERCASE
	}

	/**
	 * かな文字モディファイア.
	 */
	public static enum KanaModifier {
		/**
		 * The ordinals go to nativeModifyCharacter, so NORMAL is sent as 0 and DAKUON as 1.
		 */
		NORMAL, DAKUON, HANDAKUON, SMALL, CAPITAL, FULL_WIDTH, HALF_WIDTH, AUTO1, AUTO2, AUTO3, AUTO4,
	}

	/**
	 * キャリアタイプ.
	 */
	public static enum CarrierType {
		/**
		 * The ordinal is passed to nativeOpen. getCarrierType chooses UNICODE6 on KitKat or later
		 * and CARRIER otherwise.
		 */
		CARRIER, UNICODE6,
	}

	public static enum InputMode {
		/**
		 * OFF is ordinal 0, so HIRAGANA reaches nativeSetFixedInputMode as 1.
		 */
		OFF, HIRAGANA, KATAKANA, RAW, HALF_WIDTH_KATAKANA, HALF_WIDTH_RAW,
	}

	public static enum DisplayType {
		/**
		 * DisplayType has no OFF, so the same names have different ordinals than in InputMode:
		 * HIRAGANA is 0 here and 1 there.
		 */
		HIRAGANA, KATAKANA, RAW, HALF_WIDTH_KATAKANA, HALF_WIDTH_RAW,
	}

	public static enum KanjiMode {
		ROMAN, KANA
	}

	/**
	 * 入力状態を返す列挙系.
	 * 現在の入力がどのような状態にあるかを返す。
	 */
	public static enum InputState {
		/**
		 * The order must match the integers that nativeGetInputState returns, because
		 * getInputState uses them as indexes into ALL.
		 */
		BEFORE_INPUT, BEFORE_CONVERT, CONVERTING, CANDIDATE_EMPTY, POST_CONV_KANA, POST_CONV_HALF, POST_CONV_RAW, CANDIDATES, MOVE_CLAUSE_GAP;

		/**
		 * Keeps one copy of values() so getInputState does not clone the array on every call.
		 */
		private static InputState[] ALL = values();

	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// フィールド関係
	//

	/** エンジン本体（ラッピング） */
	private EngineApi backend = new ClosedEngine();

	/** 入力モード */
	InputMode inputMode = InputMode.OFF;

	/** インスタンス */
	private static AtokEngine instance;

	/** 同期辞書のハンドル */
	private static DictionaryHandle dictionary;

	/** 言語モード */
	private InputLanguage language = null;

	/** 読み込み済みのダウンロード辞書の一覧 */
	private List<DicEntry> downloadedDics = new ArrayList<DicEntry>();

	/** 補助辞書のスロット変換テーブル */
	private SlotTable auxSlots = new SlotTable();

	/** 現在の優先順位設定 */
	private PriorityMode priorityMode = PriorityMode.DEFAULT;

	/** ライブラリインスタンス参照カウント */
	private int openCount;

	/** 同期辞書ファイル名 */
	private static String dicPath = null;

	/** 同期辞書（一時）ファイル名 */
	private static String tempDicPath = null;

	static {
		// Because the library loads in the static initializer, a load failure surfaces as
		// ExceptionInInitializerError on first use of AtokEngine, before any instance exists.
		try {
			System.loadLibrary("atok");
		} catch (Throwable ex) {
			throw new ExceptionInInitializerError(
					"failed to load ATOK library.");
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// コンストラクタ関係
	//

	/**
	 * コンストラクタなし.
	 * インスタンスは{@link #getInstance()}から取得する。
	 */
	private AtokEngine() {
	}

	/**
	 * シングルトンインスタンスを返す.
	 *
	 * @return インスタンス
	 */
	public synchronized static AtokEngine getInstance() {
		// The instance is created lazily under the class lock and is never cleared afterwards.
		if (instance == null) {
			instance = new AtokEngine();
		}
		return instance;
	}

	/**
	 * このデバイスで対応しているキャリアの種類を返す.
	 *
	 * @return CarrierType
	 */
	public static CarrierType getCarrierType() {
		if (DeviceUtils.isKitKatOrLater()) {
			return CarrierType.UNICODE6;
		}
		return CarrierType.CARRIER;
	}

	/**
	 * エンジンを開く.
	 * 最初のopenでのみライブラリを初期化し、以降は参照カウントを増やす。
	 * スレッド安全
	 *
	 * @param context
	 *            コンテキスト
	 * @param configuration
	 *            エンジン設定
	 * @param carrier
	 *            CarrierType
	 * @return openのカウンタ番号
	 * @see #close()
	 */
	public synchronized int open(Context context, EngineConfig configuration,
			CarrierType carrier) {
		// Only the first open touches the library, and the count rises only if that open succeeds,
		// so a return of 0 means failure. Later opens just add to the count and ignore their
		// arguments. Example: open, open, close returns 1, 2, 1.
		if (openCount == 0) {
			if (backend.open(context, configuration, carrier)) {
				++openCount;
			}
		} else {
			++openCount;
		}
		return openCount;
	}

	/**
	 * エンジンのクローズ.
	 * 参照カウントが0になった時点でライブラリを閉じる。
	 * スレッド安全
	 *
	 * @return openのカウンタ番号
	 * @throws IOException
	 * @see #open(Context, EngineConfig, CarrierType)
	 */
	public synchronized int close() throws IOException {
		// The library is closed only when the count reaches 0. A close without a matching open
		// drives the count below 0, which trips the assertion when assertions are enabled.
		--openCount;
		if (openCount <= 0) {
			assert openCount == 0 : "over close";
			backend.close();
		}
		return openCount;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// エンジン操作
	//

	/**
	 * アクティベート.
	 *
	 * @return 実行の結果
	 */
	public boolean activate() {
		// This and the operations below are not synchronized, unlike open and close, and they go
		// to whichever backend is current when called.
		return backend.activate();
	}

	/**
	 * ディアクティベート
	 *
	 * @return 実行の結果
	 */
	public boolean deactivate() {
		return backend.deactivate();
	}

	/**
	 * フラッシュする.
	 *
	 * @return 実行の結果
	 */
	public boolean flush() {
		return backend.flush();
	}

	/**
	 * 関連をリセットする.
	 *
	 * @return 実行の結果
	 */
	public boolean resetRelation() {
		return backend.resetRelation();
	}

	/**
	 * 入力された文字列を返す。
	 *
	 * @return 入力文字列
	 */
	public String getInputed() {
		return backend.getInputed();
	}

	/**
	 * 固定入力モードをセットする.
	 *
	 * @param mode
	 *            固定入力モード（InputMode）
	 * @return 実行の結果
	 * @see InputMode
	 */
	public boolean setInputMode(InputMode mode) {
		// The field is updated before the backend call, so getInputMode reports the new mode even
		// if the call returns false or throws because the engine is closed.
		this.inputMode = mode;
		return backend.setInputMode(mode);
	}

	/**
	 * 入力モードを返す.
	 *
	 * @return 入力モード
	 */
	public InputMode getInputMode() {
		return inputMode;
	}

	/**
	 * 漢字モードを設定する.
	 *
	 * @param type
	 *            漢字モード
	 * @return 実行の結果
	 * @see KanjiMode
	 */
	public boolean setKanjiMode(KanjiMode type) {
		return backend.setKanjiMode(type);
	}

	/**
	 * 表示文字種を設定する.
	 *
	 * @param type 表示に利用する文字種
	 * @return 実行の結果
	 * @see DisplayType
	 */
	public boolean setDisplayType(DisplayType type) {
		return backend.setDisplayType(type);
	}

	/**
	 * 学習モードをセットする.
	 *
	 * @param onoff
	 *            true/false
	 * @return 実行の結果
	 */
	public boolean setLearningMode(boolean onoff) {
		return backend.setLearningMode(onoff);
	}

	/**
	 * 優先順位モードを設定する.
	 *
	 * @param mode
	 *            優先順位モード
	 * @return 実行の結果
	 * @see PriorityMode
	 */
	public boolean setPriorityMode(PriorityMode mode) {
		return backend.setPriorityMode(mode);
	}

	/**
	 * 後変換候補を追加する.
	 *
	 * @param index
	 *            インデックス
	 * @return 実行の結果
	 */
	public boolean appendAtohenkanCandidate(int index) {
		return backend.appendAtohenkanCandidate(index);
	}

	/**
	 * 不適合文字のフィルタを設定する.
	 *
	 * @param key
	 *            オプション
	 * @return 実行の結果
	 */
	public boolean setUnfitCharacterFilter(int key) {
		return backend.setUnfitCharacterFilter(key);
	}

	/**
	 * プリエディット先頭からのフォーカス位置.
	 *
	 * @return 頭からのoffset値
	 * @see #getFocusLength()
	 */
	public int getFocusOffset() {
		return backend.getFocusOffset();
	}

	/**
	 * フォーカスの長さを返す.
	 *
	 * @return offset値からの長さ
	 * @see #getFocusOffset()
	 */
	public int getFocusLength() {
		return backend.getFocusLength();
	}

	/**
	 * 現在の入力状態を返す.
	 *
	 * @return 現在の入力状態。不明な値の場合はnull
	 * @see InputState
	 */
	public InputState getInputState() {
		return backend.getInputState();
	}

	/**
	 * 左文字削除.
	 *
	 * @return 実行の結果
	 */
	public boolean deleteLeft() {
		return backend.deleteLeft();
	}

	/**
	 * 右文字削除.
	 *
	 * @return 実行の結果
	 */
	public boolean deleteRight() {
		return backend.deleteRight();
	}

	/**
	 * カーソルを左に移動する.
	 *
	 * @return 実行の結果
	 */
	public boolean moveCursorLeft() {
		return backend.moveCursorLeft();
	}

	/**
	 * カーソルを右に移動する.
	 *
	 * @return 実行の結果
	 */
	public boolean moveCursorRight() {
		return backend.moveCursorRight();
	}

	/**
	 * 順方向に変換する.
	 *
	 * @return 実行の結果
	 */
	public boolean convertForward() {
		return backend.convertForward();
	}

	/**
	 * 逆方向に変換する.
	 *
	 * @return 実行の結果
	 */
	public boolean convertBackward() {
		return backend.convertBackward();
	}

	/**
	 * 部分確定する.
	 *
	 * @return 実行の結果
	 */
	public boolean commitPartly() {
		return backend.commitPartly();
	}

	/**
	 * 全体を確定する.
	 *
	 * @return 実行の結果
	 */
	public boolean commitAll() {
		return backend.commitAll();
	}

	/**
	 * 全体を削除する.
	 *
	 * @return 実行の結果
	 */
	public boolean deleteAll() {
		return backend.deleteAll();
	}

	/**
	 * 変換をキャンセルする.
	 *
	 * @return 実行の結果
	 */
	public boolean cancelConversion() {
		return backend.cancelConversion();
	}

	/**
	 * 全ての変換をキャンセルする.
	 *
	 * @return 実行の結果
	 */
	public boolean cancelAllConversion() {
		return backend.cancelAllConversion();
	}

	/**
	 * 文節区切りを左側に移動する.
	 *
	 * @return 実行の結果
	 */
	public boolean moveBoundaryLeft() {
		return backend.moveBoundaryLeft();
	}

	/**
	 * 文節区切りを右側に移動する.
	 *
	 * @return 実行の結果
	 */
	public boolean moveBoundaryRight() {
		return backend.moveBoundaryRight();
	}

	/**
	 * 読み、変換候補、サフィックス位置を含む候補リストを取り出す.
	 *
	 * @return 候補リスト。取得できない場合はnull
	 */
	public CandidateList getCandidateList() {
		return backend.getCandidateList();
	}

	/**
	 * 変換候補を選択する.
	 *
	 * @param index
	 *            変換候補のインデックス
	 * @return 実行の結果
	 * @see #getCandidateList()
	 */
	public boolean selectCandidate(int index) {
		return backend.selectCandidate(index);
	}

	/**
	 * ひらがなに変換する.
	 *
	 * @return 実行の結果
	 */
	public boolean convertToHiragana() {
		return backend.convertToHiragana();
	}

	/**
	 * カタカナに変換する.
	 *
	 * @return 実行の結果
	 */
	public boolean convertToKatakana() {
		return backend.convertToKatakana();
	}

	/**
	 * 半角に変換する.
	 *
	 * @return 実行の結果
	 */
	public boolean convertToHalfwidth() {
		return backend.convertToHalfwidth();
	}

	/**
	 * 入力されたままの文字に変換する.
	 *
	 * @return 実行の結果
	 */
	public boolean convertToRawInput() {
		return backend.convertToRawInput();
	}

	/**
	 * 確定を取り消す.
	 *
	 * @return 実行の結果
	 */
	public boolean undoCommitment() {
		return backend.undoCommitment();
	}

	/**
	 * １文字づつの入力を行う.
	 * 円記号は0x1Dに置き換えて渡す。
	 *
	 * @param character
	 *            入力文字
	 * @return 実行の結果
	 */
	public boolean inputChar(char character) {
		// The yen sign is replaced by 0x1D before the SJIS check and the native input; every other
		// character passes through unchanged.
		if (character == '¥') {
			character = 0x1D;
		}
		return backend.inputChar(character);
	}

	/**
	 * フォーカスを左の文節に移動する.
	 *
	 * @return 実行の結果
	 */
	public boolean focusLeftClause() {
		return backend.focusLeftClause();
	}

	/**
	 * フォーカスを右の文節に移動する.
	 *
	 * @return 実行の結果
	 */
	public boolean focusRightClause() {
		return backend.focusRightClause();
	}

	/**
	 * フォーカスを先頭文節に移動する
	 *
	 * @return 実行の結果
	 */
	public boolean focusTopClause() {
		return backend.focusTopClause();
	}

	/**
	 * フォーカスを末尾文節に移動する
	 *
	 * @return 実行の結果
	 */
	public boolean focusEndClause() {
		return backend.focusEndClause();
	}

	/**
	 * 現在の候補インデックスを返す
	 *
	 * @return 現在の候補インデックス
	 */
	public int getCurrentCandidateIndex() {
		return backend.getCurrentCandidateIndex();
	}

	/**
	 * 文字列を入力する.
	 *
	 * @param input
	 *            入力文字列
	 * @return 実行の結果
	 * @throws NullPointerException
	 *             引数nullの場合
	 * @throws IllegalArgumentException
	 *             SJISに変換できない文字列を渡された場合
	 */
	public boolean inputString(String input) {
		return backend.inputString(input);
	}

	/**
	 * 文字を修飾するモディファイア.
	 *
	 * @param key
	 *            モディファイア種別
	 * @return 実行の結果
	 */
	public boolean modifyCharacter(KanaModifier key) {
		return backend.modifyCharacter(key);
	}

	/**
	 * 学習データのセーブ.
	 */
	public void saveLearningData() {
		backend.saveLearningData();
	}

	/**
	 * 学習データのクリア.
	 */
	public void clearLearningData() {
		// Calls native code directly instead of going through backend, so this method has no
		// closed-state check.
		nativeClearLearningData();
	}

	/**
	 * ユーザー単語データのセーブ.
	 */
	public void saveUserwordData() {
		backend.saveUserwordData();
	}

	/**
	 * プリエディットの取得.
	 *
	 * @return プリエディットの現在の値
	 */
	public String getPreedit() {
		return backend.getPreedit();
	}

	/**
	 * 確定文字列を返す.
	 *
	 * @return 確定文字列
	 */
	public String getCommitted() {
		return backend.getCommitted();
	}

	/**
	 * 確定された読みを返す.
	 *
	 * @return 確定された読み
	 */
	public String getCommittedReading() {
		return backend.getCommittedReading();
	}

	/**
	 * 単語の登録.
	 *
	 * @param word
	 *            単語エンティティ
	 * @return 登録の結果
	 */
	public int registerWord(Word word) {
		return backend.registerWord(word);
	}

	/**
	 * 登録単語を取得する.
	 *
	 * @param index
	 *            登録索引
	 * @return 取得単語エンティティ
	 */
	public Word getRegistration(int index) {
		return backend.getRegistration(index);
	}

	/**
	 * 登録単語を索引で削除する.
	 *
	 * @param index
	 *            索引
	 * @return 実行の結果
	 */
	public boolean deleteRegistration(int index) {
		return backend.deleteRegistration(index);
	}

	/**
	 * 登録単語の総数を返す.
	 *
	 * @return 総数
	 */
	public int getRegistrationCount() {
		return backend.getRegistrationCount();
	}

	/**
	 * 登録単語を単語指定で削除する.
	 *
	 * @param word
	 *            削除する単語
	 * @return 実行の結果
	 */
	public boolean deleteRegistration(Word word) {
		return backend.deleteRegistration(word);
	}

	/**
	 * 登録済み単語を変更する.
	 *
	 * @param index
	 *            既存の単語のインデックス
	 * @param word
	 *            置き換える単語
	 * @return 登録の結果
	 */
	public int modifyRegistration(int index, Word word) {
		return backend.modifyRegistration(index, word);
	}

	/**
	 * 英数カナ候補を得る.
	 *
	 * @return 英数カナ候補
	 */
	public String[] getEisuKanaCandidates() {
		return backend.getEisuKanaCandidates();
	}

	/**
	 * 英数カナ候補を確定する.
	 *
	 * @param index
	 *            インデックス
	 * @return 実行の結果
	 */
	public boolean commitEisuKanaCandidate(int index) {
		return backend.commitEisuKanaCandidate(index);
	}

	/**
	 * 大文字小文字の設定モード.
	 *
	 * @param key
	 *            CapitalizeMode
	 * @see CapitalizeMode
	 */
	public void setCapitalizeMode(CapitalizeMode key) {
		backend.setCapitalizeMode(key);
	}

	/**
	 * 言語モード変更を試みる.
	 * 入力前か変換前の状態でのみ切り替えられる。
	 *
	 * @param language
	 *            言語入力モード
	 * @return 実行の結果
	 * @see InputLanguage
	 */
	public boolean setLanguage(InputLanguage language) {
		boolean result = false;
		// Only the two pre-conversion states switch the language. In any other state, language
		// keeps its value and the method returns false.
		if (getInputState() == InputState.BEFORE_INPUT) {
			this.language = language;
			result = backend.setLanguage(language);
		} else if (getInputState() == InputState.BEFORE_CONVERT) {
			// 入力中の文字列を退避して消去し、言語を切り替えてから再入力する。
			final String inputed = getInputed();
			// The pending input is read as decoded text, deleted, and typed again after the
			// switch. inputString throws if that text cannot be encoded in SJIS.
			deleteAll();
			this.language = language;
			result = backend.setLanguage(language);
			inputString(inputed);
		}
		return result;
	}

	/**
	 * オペレータの初期化を行う.
	 *
	 * @param type 種別
	 * @return 実行の結果
	 */
	public boolean initOperator(int type) {
		return backend.initOperator(type);
	}

	/**
	 * オペレータの変更.
	 * 入力前の状態でのみ変更できる。
	 *
	 * @param type
	 *            種別
	 * @param onoff
	 *            true/false
	 * @return 実行の結果
	 */
	public boolean changeOperator(int type, boolean onoff) {
		// The change is attempted only in BEFORE_INPUT; on success, learning and user word data
		// are saved before returning true. In any other state the assertion fails when enabled,
		// and otherwise the method returns false.
		if (getInputState() == InputState.BEFORE_INPUT) {
			boolean result = backend.changeOperator(type, onoff);
			if (result) {
				// オペレータが更新された場合には、学習データ・
				// 単語登録データの保存
				saveLearningData();
				saveUserwordData();
				return true;
			}
		} else {
			// オペレータを変更する時にはクリアするか
			// 入力前の状態にすること
			assert false;
		}
		return false;
	}

	/**
	 * 言語の入力モード種別を取得する.
	 *
	 * @return 日本語・英語入力の種別
	 * @see InputLanguage
	 */
	public InputLanguage getLanguage() {
		// Null until setLanguage is called in BEFORE_INPUT or BEFORE_CONVERT. The field is set
		// before the backend call, whatever that call returns.
		return language;
	}

	/**
	 * スペースが必要かどうか.
	 *
	 * @return bool値
	 */
	public boolean isSpaceNeeded() {
		return backend.isSpaceNeeded();
	}

	/**
	 * 予測変換候補の取得.
	 *
	 * @param number
	 *            取得数（1以上）
	 * @return 予測変換候補
	 */
	public String[] getPredictions(int number) {
		return backend.getPredictions(number);
	}

	/**
	 * 予測変換候補の確定.
	 *
	 * @param index
	 *            インデックス（0以上）
	 * @return 実行の結果
	 */
	public boolean commitPrediction(int index) {
		return backend.commitPrediction(index);
	}

	/**
	 * 外部の予測変換候補の確定.
	 *
	 * @param word
	 *            確定する単語
	 * @return 実行の結果
	 */
	public boolean commitOutsidePrediction(Word word) {
		return backend.commitOutsidePrediction(word);
	}

	/**
	 * 予測変換候補が削除可能かどうか.
	 *
	 * @param index
	 *            インデックス（0以上）
	 * @return 削除可能ならtrue
	 */
	public boolean isPredictionDeletable(int index) {
		return backend.isPredictionDeletable(index);
	}

	/**
	 * 英数カナ候補を制限する.
	 *
	 * @param onoff
	 *            true/false
	 * @return 実行の結果
	 */
	public boolean restrictKanaeisuCand(boolean onoff) {
		return backend.restrictKanaeisuCand(onoff);
	}

	/**
	 * 予測変換候補の削除.
	 *
	 * @param index
	 *            インデックス（0以上）
	 * @return 実行の結果
	 */
	public boolean deletePrediction(int index) {
		return backend.deletePrediction(index);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// 補助辞書系
	//

	/**
	 * 補助辞書情報をチェックする.
	 * 壊れている場合はファイルを.bakへ退避する。
	 *
	 * @param kind
	 * @param slot
	 * @param file
	 * @param key
	 * @return 正常ならtrue
	 */
	private static boolean verifyAuxDic(int kind, int slot, File file, int key) {
		// The path and kind go to the native check. On failure, any older path.bak is deleted and
		// the file is renamed to it, so a later setAuxDic call finds no file at the path and loads
		// nothing.
		if (!nativeCheckAuxDictionaryInfo(file.getPath(), kind)) {
			LogGuard.checkTag("WARNING:AuxDic is broken");
			File badFile = new File(file.getPath() + ".bak");
			if (badFile.exists()) {
				badFile.delete();
			}
			file.renameTo(badFile);
			return false;
		}

		return true;
	}


	/**
	 * 補助辞書へ単語登録
	 *
	 * @param type 補助辞書種別
	 * @param word 登録する単語
	 * @return 登録の結果
	 */
	public static int registerAuxWord(int type, Word word) {
		// Static and independent of backend, so it calls native code whether or not the engine is
		// open. The type argument is passed through as the native slot argument.
		return nativeAuxRegisterWord(type, SjisEntityCodec.toSjisBytes(word.getReading()),
				SjisEntityCodec.toSjisBytes(SjisEntityCodec.encodeEntities(word.getText())), word.getHinshi());
	}

	public static Word getAuxRegistration(int type, int index) {
		// Also static, so it runs without an open engine; the native Word is passed through
		// decodeWord before returning.
		return SjisEntityCodec.decodeWord(nativeAuxGetRegistration(type, index));
	}

	public static boolean deleteAuxRegistration(int type, Word word) {
		// Builds the reading, the entity-encoded text and hinshi the same way registerAuxWord
		// does, so the bytes match those used at registration.
		return nativeAuxDeleteRegistration(type, SjisEntityCodec.toSjisBytes(word.getReading()),
				SjisEntityCodec.toSjisBytes(SjisEntityCodec.encodeEntities(word.getText())), word.getHinshi());
	}

	/**
	 * 補助辞書初期化ファイルの作成.
	 *
	 * @param type
	 * @param dicPath
	 * @return true/false
	 */
	public static boolean makeAuxInit(int type, String dicPath) {
		return nativeAuxMakeInit(type, dicPath);
	}

	/**
	 * 補助辞書の作成.
	 *
	 * @param type
	 *            補助辞書種別
	 * @param dicPath
	 *            辞書のパス
	 * @return true/false
	 */
	public static boolean makeAuxDic(int type, String dicPath) {
		// A static pass-through, like makeAuxInit, so it can run before open.
		return nativeAuxMakeDic(type, dicPath);
	}

	/**
	 * 補助辞書の切り替え.
	 *
	 * @param slot
	 *            スロット
	 * @param path
	 *            補助辞書のパス
	 * @param priority
	 *            優先順位
	 * @return true/false
	 */
	private boolean changeAuxDic(int slot, String path, int priority) {
		// slot here is the native index obtained from SlotTable.getOffset, not the SlotTable slot
		// number.
		return nativeChangeAuxDic(slot, path, priority);
	}

	/**
	 * 補助辞書の削除.
	 *
	 * @param slot
	 *            補助辞書のスロット番号
	 * @return true/false
	 */
	private boolean deleteAuxDic(int slot) {
		// Also takes a native index, as the offset + i passed by updateDownloadDic shows.
		return nativeDeleteAuxDic(slot);
	}

	/**
	 * 補助辞書の読み込み.
	 * 同期辞書、フィード辞書、ダウンロード辞書を設定する。
	 *
	 * @param context Context
	 */
	public void loadDictionaries(Context context) {
		// 同期辞書
		setAuxDic(0, dicPath, tempDicPath, 1);
		// フィード辞書
		setAuxDic(
				1,
				FeedFiles.getDbFile(context).getAbsolutePath(),
				FeedFiles.getDbTempFile(context).getAbsolutePath(),
				1);
		// ダウンロード辞書
		updateDownloadDic(context);
	}


	/**
	 * DL辞書更新.
	 * 初回、または更新フラグが立っている場合にダウンロード辞書を登録し直す。
	 *
	 * @param context Application Context
	 */
	protected void updateDownloadDic(Context context) {
		// スロット3はダウンロード辞書
		boolean isFirstSetup = !auxSlots.isSet(3);
		// Work happens on first setup, meaning slot 3 is unset, or when the shared preference flag
		// for updated downloads is true; otherwise nothing changes.
		if (isFirstSetup ||
			context.getApplicationContext()
				.getSharedPreferences(context.getString(R.string.prefname_eternal),
						Context.MODE_PRIVATE)
				.getBoolean(context.getString(R.string.pref_dic_download_updated), false)) {
			// idx is the wanted list in order. downloadedDics is the list loaded last time, one
			// entry per native index counting up from slot 3's offset.
			List<DicEntry> idx = DicIndex.readIndex(context);
			String dldir = DicIndex.getDicDir(context) + File.separator;
			int nextSize = idx.size();
			final int currSize = downloadedDics.size();

			// 既存辞書もインデックスも0件ならスキップ
			if (currSize != 0 || nextSize != 0) {
				// offset is where download dictionaries start, which is right after the last set
				// lower slot while slot 3 is unset. When both lists are empty, the update flag is
				// left as it is.
				int offset = auxSlots.getOffset(3);

				// 減った分の辞書を後ろから削除
				for (int i = currSize - 1; i>=nextSize; i--) {
					// Surplus dictionaries are removed from the highest native index down.
					// Example: currSize 3, nextSize 1 and offset 2 delete indexes 4 then 3. Slot 3
					// is cleared each time, so the next set call in this method writes fresh
					// values.
					try {
						deleteAuxDic(offset+i); auxSlots.clear(3);
					} catch (Exception e) {
						LogGuard.checkTag("Failure delete download dic["+i+"] : "+downloadedDics.get(i));
					}
				}

				// On first setup every entry is loaded, since nothing is known to sit at its index
				// yet.
				boolean forceSet = isFirstSetup;
				boolean result = true;
				// Entries actually held at consecutive native indexes from offset.
				List<DicEntry> loadedDics = new ArrayList<DicEntry>();

				// 既存項目チェックと再登録・新規登録の作業
				int atokIndex = offset;
				try {
					for (int i=0; i<nextSize; i++) {
						String fname = null;
						DicEntry currDic = null;

						fname = idx.get(i).fileName;
						// An entry is kept only when its position, file name and versionCode all
						// match the previous load and no earlier load in this pass failed;
						// otherwise it is loaded at atokIndex. Example: offset 2, old [A v1, B v1]
						// and new [A v1, B v2] keep A at 2 and load B at 3.
						if (   forceSet ||  /* 初回ロード */
								i >= currSize ||
								(currDic = downloadedDics.get(i)) == null || /* ない */
								!currDic.fileName.equals(fname) || /* 名前違う */
								currDic.versionCode != idx.get(i).versionCode) { /* バージョン番号違う */
							String path = dldir + fname;
							// Each success advances atokIndex and records slot 3 as starting at
							// offset with the number of dictionaries loaded so far.
							if (changeAuxDic( atokIndex, path, 1)) {
								atokIndex++; // インデックス移行
								auxSlots.set(3, offset, (atokIndex - offset));
								loadedDics.add(idx.get(i));
							} else {// ロード失敗ならインデックス移行なし
								// Any failed load keeps the update flag set, so a later call tries
								// again. Later entries shift down one index, so they are reloaded.
								result = false;
								forceSet = true;
							}
						} else {
							// Unchanged entries are counted without reloading, so atokIndex keeps
							// pace with the native indexes they already occupy.
							atokIndex++; //　据え置き
							loadedDics.add(idx.get(i));
						}
					}
				} catch (Exception e) {
					// An exception logs and returns before downloadedDics or the flag are updated,
					// so the next call compares against the old list.
					LogGuard.checkObjectError(
							"AtokEngine#updateDownloadDic(Context)",
							e.getLocalizedMessage());
					return;
				}

				// The list is replaced with the entries that are actually loaded.
				downloadedDics = loadedDics; // インデックス更新

				// 全て登録できた場合のみ更新フラグを下ろす
				if (result) {
					// The flag is cleared with commit, which writes to storage before returning,
					// so it stays cleared across process restarts.
					SharedPreferences sharedPref = context.getApplicationContext()
							.getSharedPreferences(
									context.getString(R.string.prefname_eternal),
									Context.MODE_PRIVATE
							);
					sharedPref.edit().putBoolean(
							context.getString(R.string.pref_dic_download_updated), false)
							.commit();
				}
			}
		}
	}

	/**
	 * 補助辞書の設定.
	 *
	 * @param slot
	 *            スロット
	 * @param path
	 *            読み込む辞書パス
	 * @param compPath
	 *            比較用の辞書パス。pathより新しい場合はpathへ置き換える
	 * @param priority
	 *            優先順位
	 * @return true/false
	 */
	public boolean setAuxDic(int slot, String path, String compPath,
			int priority) {
		boolean result = false;

		try {
			// 入力前の状態でのみ補助辞書を切り替える
			if (getInputState() == InputState.BEFORE_INPUT) {
				// replaceIfNewer runs on every call made in BEFORE_INPUT, even for a set slot, so
				// a compPath file that is newer than path, or that exists when path does not, is
				// moved over path first. The dictionary is reloaded only when the slot is unset or
				// that move happened.
				final boolean set = auxSlots.isSet(slot);
				final boolean updated = replaceIfNewer(compPath, path);
				if (!set || updated) {
					final File f = new File(path);
					if (f.exists()) {
						// i is the native index for this slot: its own offset if the slot is set,
						// otherwise the end of the nearest set lower slot.
						int i = auxSlots.getOffset(slot);
						// The slot number is passed as the dictionary kind for the native check.
						if (verifyAuxDic(slot, i, f, priority)) {
							LogGuard.checkTag("change Aux Dic : " + path);
							if (changeAuxDic(i, path,
									priority)) {
								// Recorded with length 1. If the slot was already set, the table
								// is left as it was.
								auxSlots.set(slot, i, 1);
								result = true;
							}
						} else { // 破損した辞書はスロットから外す
							// verifyAuxDic has already moved the broken file to .bak. Clearing the
							// slot also clears slot 3, so the next updateDownloadDic treats it as
							// a first setup and reloads every download dictionary.
							deleteAuxDic(i);
							auxSlots.clear(slot);
						}
					}
				} else {
					// 登録済みで更新もないので何もしない
					result = true;
				}
			}
		} catch (Exception ex) {
			// ネイティブ層から送出されたIOExceptionのみ失敗として扱う
			if (!(ex instanceof IOException)) {
				// Only IOException turns into a false result; any other exception propagates to
				// the caller.
				throw ex;
			}
			result = false;
		}
		// Also false when the state is not BEFORE_INPUT, when the file is missing, or when the
		// native load fails.
		return result;
	}

	/**
	 * sourcePathのファイルがtargetPathより新しければtargetPathへ置き換える.
	 *
	 * @param sourcePath
	 *            置き換え元
	 * @param targetPath
	 *            置き換え先
	 * @return 置き換えた場合true
	 */
	 private boolean replaceIfNewer(String sourcePath, String targetPath) {
		boolean result = false;
		File sourceFile = new File(sourcePath);
		File targetFile = new File(targetPath);
		if (sourceFile.exists()) {
			if (targetFile.exists()) {
				// Only a strictly newer sourcePath replaces targetPath, and equal timestamps keep
				// targetPath. Example: sourcePath at 2000 ms and targetPath at 1000 ms: targetPath is
				// deleted and sourcePath is renamed to it. A missing targetPath is replaced outright,
				// and a missing sourcePath returns false.
				if (sourceFile.lastModified() > targetFile.lastModified()) {
					targetFile.delete();
				} else {
					return result; // 新しくないのでfalse
				}
			}
			sourceFile.renameTo(targetFile);
			result = true;
		}
		return result;
	}


	/**
	 * 同期辞書の取得.
	 * 存在する辞書ファイル（一時ファイル優先）を設定して返す。
	 *
	 * @param context
	 * @return 同期辞書のハンドル
	 */
	public static synchronized DictionaryHandle getDictionary(Context context) {
		// Static and synchronized on the class, which is a separate lock from the instance lock
		// used by open and close.
		if (dictionary == null) {
			// dicPath is still null if no open has set it, so the sync dictionary file name is
			// read from the atokengine raw resource through PropertiesEngineConfig instead.
			if (dicPath == null) {
				InputStream is = null;
				EngineConfig config = null;
				try {
					is = context.getResources().openRawResource(
							R.raw.atokengine);
					config = PropertiesEngineConfig.create(is);
				} catch (IOException ex) {
					assert false : "editSyncDic failed "
							+ ex.getLocalizedMessage();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception ex) {
						}
					}
				}
				File userdir = context.getFilesDir();
				if (!userdir.exists()) {
					userdir.mkdir();
				}
				String absDir = userdir.getAbsolutePath() + File.separator;
				dicPath = absDir + config.getSyncDictionaryFile();
				tempDicPath = dicPath + ".tmp";
			}
			// The handle is created once with the temp path, and later calls reuse it.
			dictionary = new DictionaryHandle(0, tempDicPath);
		}
		// On every call the temp file is preferred over the main file, and null is passed when
		// neither file exists.
		String userWordDic = null;
		if (new File(tempDicPath).exists()) {
			userWordDic = tempDicPath;
		} else if (new File(dicPath).exists()) {
			userWordDic = dicPath;
		}
		dictionary.addUserWord(userWordDic);
		return dictionary;
	}

	/**
	 * ライブラリの初期化.
	 */
	private static native void nativeInitialize();

	/**
	 * パッチ辞書を指定してライブラリを開く.
	 *
	 * @param atokpnumber
	 *            パッチ辞書の数
	 * @param atokp
	 *            パッチ辞書のファイルディスクリプタ
	 * @param offsets
	 *            開始オフセット
	 * @param length
	 *            長さ
	 * @param carrier
	 *            CarrierTypeの序数
	 * @return 実行の結果
	 */
	private static native boolean nativeOpen(int atokpnumber,
			FileDescriptor[] atokp, long[] offsets, long[] length, int carrier);

	/**
	 * ライブラリを閉じる.
	 */
	private static native void nativeClose();

	private static native boolean nativeActivate();

	private static native boolean nativeDeactivate();

	private static native boolean nativeFlush();

	private static native boolean nativeResetRelation();

	private static native String nativeGetInputed();

	private static native boolean nativeSetKanjiMode(int type);

	private static native boolean nativeSetDisplayCharacterType(int type);

	private static native boolean nativeSetFixedInputMode(int type);

	private static native boolean nativeSetLearningMode(boolean onoff);

	private static native boolean nativeSetPriorityMode(int key);

	private static native boolean nativeAppendAtohenkanCandidate(int index);

	private static native boolean nativeSetUnfitCharacterFilter(int key);

	/**
	 * A position in units of the raw string from nativeGetPreedit; getFocusOffset turns it into a
	 * decoded offset.
	 */
	private static native int nativeGetFocusTop();

	private static native int nativeGetFocusLength();

	private static native int nativeGetInputState();

	private static native boolean nativeDeleteLeft();

	private static native boolean nativeDeleteRight();

	private static native boolean nativeMoveCursorLeft();

	private static native boolean nativeMoveCursorRight();

	private static native boolean nativeConvertForward();

	private static native boolean nativeConvertBackward();

	private static native boolean nativeCommitPartly();

	private static native boolean nativeCommitAll();

	private static native boolean nativeDeleteAll();

	private static native boolean nativeCancelConversion();

	private static native boolean nativeCancelAllConversion();

	private static native boolean nativeMoveBoundaryLeft();

	private static native boolean nativeMoveBoundaryRight();

	/**
	 * Prepares the data read by nativeGetReading, nativeGetCandidates2 and nativeGetSuffixOffsets.
	 * getCandidateList pairs it with nativeClearCandidatesWithSuffix.
	 */
	private static native void nativePrepareCandidatesWithSuffix();

	private static native String nativeGetReading();

	private static native String[] nativeGetCandidates2();

	private static native int[] nativeGetSuffixOffsets();

	private static native void nativeClearCandidatesWithSuffix();

	private static native boolean nativeSelectCandidate(int index);

	private static native boolean nativeConvertToHiragana();

	private static native boolean nativeConvertToKatakana();

	private static native boolean nativeConvertToHalfwidth();

	private static native boolean nativeConvertToRawInput();

	private static native boolean nativeUndoCommitment();

	private static native boolean nativeFocusLeftClause();

	private static native boolean nativeFocusRightClause();

	private static native boolean nativeFocusTopClause();

	private static native boolean nativeFocusEndClause();

	private static native int nativeGetCurrentCandidateIndex();

	/**
	 * Receives SJIS bytes from SjisEntityCodec.toSjisBytes, for both inputChar and inputString.
	 */
	private static native boolean nativeInputString(byte[] input);

	private static native boolean nativeModifyCharacter(int key);

	private static native void nativeSaveLearningData();

	private static native void nativeSaveUserwordData();

	private static native String nativeGetPreedit();

	private static native String nativeGetCommitted();

	private static native String nativeGetCommittedReading();

	private static native int nativeRegisterWord(byte[] reading, byte[] text,
			int hinshi);

	private static native Word nativeGetRegistration(int index);

	private static native int nativeGetRegistrationCount();

	private static native boolean nativeDeleteRegistration(int index);

	private static native boolean nativeDeleteRegistration(byte[] reading,
			byte[] text, int hinshi);

	private static native int nativeModifyRegistration(int index,
			byte[] reading, byte[] text, int hinshi);

	private static native String[] nativeGetEisuKanaCandidates();

	private static native boolean nativeCommitEisuKanaCandidate(int index);

	private static native void nativeSetCapitalizeMode(int key);

	private static native boolean nativeChangePredictMode(int language);

	private static native boolean nativeInitOperator(int type);

	private static native boolean nativeChangeOperator(int type, boolean onoff);

	private static native void nativeClearLearningData();

	private static native boolean nativeIsSpaceNeeded();

	/**
	 * Settings are addressed by numeric id. open uses this string form for file paths and the int
	 * overload for sizes and the id 10 value.
	 */
	private static native void nativeSetConfiguration(int stringId,
			String value);

	private static native void nativeSetConfiguration(int stringId, int value);

	private static native String[] nativeGetPredictions(int number);

	private static native boolean nativeCommitPrediction(int index);

	private static native boolean nativeCommitOutsidePrediction(byte[] reading,
			byte[] text, int hinshi);

	private static native boolean nativeIsPredictionDeletable(int index);

	private static native boolean nativeRestrictKanaeisuCand(boolean onoff);

	private static native boolean nativeDeletePrediction(int index);

	// 学習データ読み込み
	private static native void nativeLoadlearningData();

	// 補助辞書向けメソッド
	private static native boolean nativeCheckAuxDictionaryInfo(String path,
			int kind);

	/**
	 * The native parameter is named slot, though registerAuxWord passes its type argument here.
	 */
	private static native int nativeAuxRegisterWord(int slot, byte[] reading, byte[] text, int hinshi);

	private static native boolean nativeAuxDeleteRegistration(int slot, byte[] reading, byte[] text, int hinshi);

	private static native Word nativeAuxGetRegistration(int type, int index);

	private static native boolean nativeAuxMakeInit(int type, String dicPath);

	private static native boolean nativeAuxMakeDic(int type, String dicPath);

	/**
	 * The first argument is the native index from changeAuxDic, and the last is its priority.
	 */
	private static native boolean nativeChangeAuxDic(int type, String file_name, int key);

	/**
	 * Takes the same native index that changeAuxDic loaded into.
	 */
	private static native boolean nativeDeleteAuxDic(int dictype);
}
