/*
 * Describes one provider service found by DicInfoLoader.listProviders: its package, service class
 * name and user-visible label.
 */
package com.taltero.mobile.core.dldic;

public final class ProviderInfo {

    final public String packageName;

    final public String className;

    final public String label;

    ProviderInfo(String packageName, String className, String label) {
        this.packageName = packageName;
        this.className = className;
        this.label = label;
    }
}
