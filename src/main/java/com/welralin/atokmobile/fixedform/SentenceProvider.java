/*
 * Final subclass with an empty body, so all sentence-providing behaviour comes from
 * BaseSentenceProvider.
 */
package com.welralin.atokmobile.fixedform;

import com.taltero.mobile.core.fixedform.BaseSentenceProvider;

public final class SentenceProvider extends BaseSentenceProvider {
}
