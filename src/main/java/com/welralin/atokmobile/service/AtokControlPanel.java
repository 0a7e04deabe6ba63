/*
 * Final subclass with an empty body, taking all control-panel behaviour from BaseAtokControlPanel.
 */
package com.welralin.atokmobile.service;

import com.taltero.mobile.core.service.BaseAtokControlPanel;

public final class AtokControlPanel extends BaseAtokControlPanel {
}
