/*
 * Declares an empty class with no fields or methods.
 */
package com.taltero.mobile.core;

public class AuxDictionaryProperty {
}
