/*
 * Immutable snapshot of everything that affects how a keyboard is built: input mode and shift
 * state, editor flags copied from EditorInfo, the keyboard object and the screen size. Configs act
 * as value objects: equals compares every stored field except afterInput, which follows from mode,
 * and hashCode mixes a subset of those fields so that equal configs hash alike.
 */
package com.taltero.mobile.core.keyboard;

import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;

public final class KeyInputConfig {
	final AtokEngine.InputState   mode;
	final boolean              shifted;
	final boolean              locked;
	final boolean              multiLine;
	final boolean              afterInput;

	final boolean              autoCorrect;
	final boolean              passwordField;
	final boolean              fullScreen;

	final BaseAtokKeyboard     keyboardType;
	final int                  inputType;
	final int                  imeOptions;
	final boolean              suggestions;
	final boolean              hardKeyboard;

	final int                  width;
	final int                  height;
	final boolean              landscape;

	KeyInputConfig( AtokEngine.InputState inputMode, boolean inShift,
				boolean inLock,
				boolean inMulti,
				boolean enableCorrect,
				boolean isPassword,
				boolean isFullScreen,
				BaseAtokKeyboard type,
				EditorInfo info,
				boolean useSuggestion,
				boolean hardware,
				int w, int h, boolean land ) {
		// The null check runs only when assertions are enabled; equals and hashCode call methods
		// on mode and keyboardType without checking, so a null here fails later with
		// NullPointerException.
		assert inputMode != null && type != null; 
		mode          = inputMode;
		shifted       = inShift;
		locked        = inLock;
		multiLine     = inMulti;
		// True for every mode other than BEFORE_INPUT.
		afterInput    = inputMode != AtokEngine.InputState.BEFORE_INPUT;
		autoCorrect   = enableCorrect;
		passwordField = isPassword;
		fullScreen    = isFullScreen;

		keyboardType  = type;
		// A null EditorInfo yields zero for both inputType and imeOptions.
		inputType     = info == null ? 0 : info.inputType;
		int options   = info == null ? 0 : info.imeOptions;
		// Once input has started the editor action bits are dropped, so configs differing only in
		// action compare equal; e.g. options 0x10000003 become 0x10000000.
		if ( inputMode == AtokEngine.InputState.BEFORE_INPUT ) {
			imeOptions = options;
		} else {
			imeOptions = options & ~ EditorInfo.IME_MASK_ACTION;
		}

		suggestions = useSuggestion;
		hardKeyboard = hardware;
		width  = w;
		height = h;
		landscape = land;
	}

	/**
	 * Returns the class bits of inputType, or 0 when no EditorInfo was given.
	 */
	public int getInputClass() {
		return inputType & EditorInfo.TYPE_MASK_CLASS;
	}

	/**
	 * keyboardType is compared by reference, and its touch-disabled flag is compared as well.
	 */
	@Override
	public boolean equals( Object o ) {
		if ( !( o instanceof KeyInputConfig ) ) {
			return false;
		}
		KeyInputConfig c = (KeyInputConfig)o;
		return mode          == c.mode
				&& shifted       == c.shifted
				&& locked        == c.locked
				&& multiLine     == c.multiLine
				&& autoCorrect   == c.autoCorrect
				&& passwordField == c.passwordField
				&& fullScreen    == c.fullScreen

				&& inputType     == c.inputType
				&& imeOptions    == c.imeOptions
				&& keyboardType  == c.keyboardType
				&& keyboardType.isTouchDisabled() == c.keyboardType.isTouchDisabled()

				&& suggestions   == c.suggestions
				&& hardKeyboard  == c.hardKeyboard

				&& width         == c.width
				&& height        == c.height
				&& landscape     == c.landscape;
	}

	/**
	 * 次の項目はそれぞれ 1 バイトずつ格納する。
	 * 
	 * shifted, locked, autoCorrect, touchDisabled
	 *
	 * mode.hashCode(), imeOptions, inputType は XOR 合成する。
	 * 
	 * keyboardType.hashCode() も XOR 合成する。
	 */
	@Override
	public int hashCode() {
		// Every value hashed below is also compared in equals, so equal configs always produce
		// equal codes.
		int code = 0;
		if ( shifted )     code |= 0xff000000;
		if ( locked )      code |= 0x00ff0000;
		if ( autoCorrect ) code |= 0x0000ff00;
		if ( keyboardType.isTouchDisabled() ) code |= 0x000000ff;
		return ( mode.hashCode() ^ imeOptions ^ inputType ) ^ keyboardType.hashCode() ^ code ;
	}
}
