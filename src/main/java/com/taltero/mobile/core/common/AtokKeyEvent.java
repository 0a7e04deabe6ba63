/*
 * Subclasses KeyEvent with a protected constructor that fixes both action and key code to zero.
 */
package com.taltero.mobile.core.common;

import android.view.KeyEvent;

public class AtokKeyEvent extends KeyEvent
{
    protected AtokKeyEvent()
    {
        super(0, 0);
    }

}
