/*
 * Concrete control panel fragment that keeps BaseAtokControlPanelFragment's behaviour unchanged.
 */
package com.taltero.mobile.core.service;

public class AtokControlPanelFragment extends BaseAtokControlPanelFragment {

}
