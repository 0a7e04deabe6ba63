/*
 * Getters for dictionary and learning file paths and sizes needed by the engine;
 * PropertiesEngineConfig supplies them from a properties stream.
 */
package com.taltero.mobile.core;

public interface EngineConfig {
    String getSystemDictionary();
    String getLearningFile();
    int getLearningSize1();
    int getLearningSize2();
    int getAiLearningSize();
    int getApLearningSize();
    int getEpLearningSize();
    String getUserWordFile();
    int getUserWordSize();
    String getSyncDictionaryFile();
}
