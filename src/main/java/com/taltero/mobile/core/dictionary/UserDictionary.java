/*
 * Wraps the engine for user-word work. open reads the engine settings from a raw resource once per
 * process into a static field, then has each new instance open the engine with them. Each edit
 * method checks that the engine is open, returning false, null, 0 or -1 when it is not. Edits also
 * clear the cached word count, so the next getRegistrationCount asks the engine again. After
 * close, the instance behaves as not open.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Context;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.DictionaryHandle;
import com.taltero.mobile.core.EngineConfig;
import com.taltero.mobile.core.PropertiesEngineConfig;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.CoreFactory;
import com.taltero.mobile.core.common.DeviceProfile;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

import java.io.IOException;
import java.io.InputStream;

public class UserDictionary {
    /**
     * Loaded by the first successful open and reused by every later open without reading the
     * resource again.
     */
    private static EngineConfig sharedData;
    /**
     * Cached number of registered words. -1 means unknown and forces a fresh engine query.
     */
    protected int registrationCount = -1;

    protected AtokEngine engine;
    protected DictionaryHandle subEngine;

    public static UserDictionary open(Context context) {
        final UserDictionary userDictionary = CoreFactory.createDictionary();
        if (sharedData == null) {
            InputStream inStream = null;
            try {
                inStream = context.getResources().openRawResource(R.raw.atokengine);
                sharedData = PropertiesEngineConfig.create(inStream);
            } catch (IOException e) {
                // A read failure becomes an unchecked exception and sharedData stays null, so the
                // next open tries the resource again.
                throw new IllegalStateException(e);
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        userDictionary.init(context, sharedData);
        LogGuard.checkObjectWarn("UserDictionary", "opened");
        return userDictionary;
    }

    void init(Context context, EngineConfig config) {
        // This runs only while no engine is held. An open result of 0 or less leaves engine null,
        // and every dictionary method then returns its not-open result.
        if (engine == null) {
            AtokEngine engine = AtokEngine.getInstance();
            if (engine.open(context, config, AtokEngine.getCarrierType()) > 0) {
                registrationCount = -1;
                this.engine = engine;
            }
            KeyboardSettings keyboardSettings = new KeyboardSettings(context);
            // The operator code comes from the keyboard settings and reaches the engine only if
            // the open succeeded.
            int op = DeviceProfile.toCarrierCode(keyboardSettings.getOperator()); 
            if (this.engine != null) {
                this.engine.initOperator(op);
            }
            // The sub-dictionary is fetched only on isPassportBuild builds, and only if not
            // already held.
            if (DeviceUtils.isPassportBuild() && subEngine == null) {
                subEngine = AtokEngine.getDictionary(context);
            }
        }
    }

    public void close() {
        if (engine != null) {
            try {
                engine.close();
            } catch (IOException e) {
            }
            // Both references are cleared even when engine.close throws, so a failed close still
            // leaves the instance not open.
            engine = null;
            subEngine = null;
        }
    }

    /**
     * @return If succeeded, returns true. If failed, returns false.
     */
    public boolean deleteRegistration(int rowid) {
        if (engine == null)
            return false;
        registrationCount = -1;
        return engine.deleteRegistration(rowid);
    }

    /**
     * Delete specified Word.
     * 
     * @return true if succeed, false otherwise.
     */
    public boolean deleteWord(Word word) {
        if (null == engine) {
            return false;
        }
        this.registrationCount = -1;
        return engine.deleteRegistration(word);
    }

    /**
     * Gets a registered word with specified ROWID.
     * 
     * @return a Word object, null if the engine is not open.
     */

    public Word getRegistration(int rowid) {
        return (null == engine ? null : engine.getRegistration(rowid));
    }

    /**
     * @return registered word count
     */
    public int getRegistrationCount() {
        // For example, after addRegistration the cache is -1, so the next call queries the engine
        // and stores, say, 120. Later calls return 120 until another edit. A closed engine yields
        // 0 without caching it.
        if (this.registrationCount >= 0) {
            return this.registrationCount;
        }
        if (null == this.engine) {
            return 0;
        }
        this.registrationCount = this.engine.getRegistrationCount();

        return this.registrationCount;
    }
    
    /**
     * @return the engine's result code, -1 if the engine is not open.
     */
    public int updateRegistration(int rowid, Word word) {
        int result = -1;
        if (engine != null) {
            this.registrationCount = -1;
            result = engine.modifyRegistration(rowid, word);
        }
        return result;
    }

    /**
     * Returns the engine's registerWord code, or -1 when not open. UserDictionaryTask treats -1 as
     * having no space left.
     */
    public int addRegistration(Word word) {
        int result = -1;
        if (engine != null) {
            registrationCount = -1;
            result = engine.registerWord(word);
        }
        return result;
    }

    public void saveEngine() {
        if (engine != null) {
            engine.saveUserwordData();
        }
    }

    int validateWord(Word word) {
        return 0;
    }

    double getWeight(Context context) {
        return 0;
    }


}
