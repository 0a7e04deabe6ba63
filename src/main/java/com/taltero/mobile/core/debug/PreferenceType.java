/*
 * Maps a value's exact runtime class to one of the supported preference kinds, with OBJECT as the
 * fallback. toString gives the class's simple name, for example "Integer" for INTEGER.
 */
package com.taltero.mobile.core.debug;

enum PreferenceType {
    INTEGER(Integer.class),
    LONG(Long.class),
    FLOAT(Float.class),
    BOOLEAN(Boolean.class),
    STRING(String.class),
    OBJECT(Object.class);

    private Class<?> valueClass;

    private PreferenceType(Class<?> clazz) {
        this.valueClass = clazz;
    }

    static PreferenceType fromValue(Object value) {
        PreferenceType[] preferenceTypes = PreferenceType.values();
        // The loop stops before the last constant, OBJECT, so OBJECT is returned only when nothing
        // matches exactly, for example for a Double.
        for (int i = 0; i < preferenceTypes.length - 1; i++) {
            PreferenceType object = preferenceTypes[i];
            if (value.getClass().equals(object.valueClass)) {
                return object;
            }
        }
        return PreferenceType.OBJECT;
    }

    @Override
    public String toString() {
        return this.valueClass.getSimpleName();
    }
}
