/*
 * Visual role of a key; KeyboardPainter gives TAB keys the preview view.
 */
package com.taltero.mobile.core.keyboard;

public	 enum KeyRole {
	NORMAL,
	SPECIAL,
	TAB,
	SWITCH,
	HEAD,
	SYMBOL   
}
