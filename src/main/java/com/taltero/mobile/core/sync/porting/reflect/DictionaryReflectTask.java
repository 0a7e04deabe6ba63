/*
 * Replaces the user dictionary with the words of a synchronization file, or in reset mode just
 * reports completion. Callers set the mode and listener before doWork. Mode 3 clears the
 * dictionary, registers each parsed word through ReflectVisitor, commits with runSync and saves
 * the word count. prepare reports the progress field.
 */
package com.taltero.mobile.core.sync.porting.reflect;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.DictionaryHandle;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.net.BackgroundTask;
import com.taltero.mobile.core.sync.DictionaryFileParser;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncListener;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;

import java.io.File;

public class DictionaryReflectTask extends BackgroundTask {

    /**
     * Parser callback that registers each word and records the outcome: how many words were
     * accepted, whether one was refused with code -1, and whether the parser reported an error.
     */
    private static final class ReflectVisitor implements DictionaryFileParser.Listener {
        private final AtokEngine.WordRegistrar dict;
        boolean finished;
        int count;
        boolean rejected;

        ReflectVisitor(AtokEngine.WordRegistrar dic) {
            dict = dic;
        }

        @Override
        public boolean onWord(Word word) {
            // A code of 0 or above counts as registered. A code of -1 stops parsing by returning
            // false. Any other negative code skips the word and parsing goes on.
            int code = dict.registerWord(word);
            if (code >= 0) {
                count += 1;
            } else if (code == -1) {
                rejected = true;
                return false;
            }
            return true;
        }

        @Override
        public void onError(int errCode) {
            // Any parser error marks the read as failed, which reflectDictionary turns into result
            // 314.
            finished = true;
        }
    }

    private int mode = 0;
    private int progress = 0;
    private SyncListener listener;


    private int reflectDictionary() {
        // 同期ファイルを読み込み、ユーザ辞書に反映する
        int result = 0;
        LogGuard.checkTag("mobile dictionary reflect start");
        progress = 0;
        File file = listener.file;
        if (file != null && file.exists()) {
            DictionaryHandle dict = AtokEngine.getDictionary(BaseAtok.getContext());

            // The dictionary is cleared before the file is read, so the file replaces the old
            // entries; it stays cleared even when reading fails.
            dict.clearUserDictionary();

            ReflectVisitor visitor = new ReflectVisitor(dict);
            DictionaryFileParser.readFile(file, visitor);
            if (visitor.finished) {
                // ファイルへのアクセスに失敗
                result = 314;
            } else {
                String name = dict.getName();
                if (!dict.runSync(name)) {
                    result = 503;
                } else {
                    // 辞書へ反映できた
                    SyncPreferences.setInnerWordCount(visitor.count);
                    if (visitor.rejected) {
                        result = 650;
                    }
                }
            }
        } else {
            // 同期ファイルが無い
            result = 314;
        }
        return result; // 0: succeeded
    }


    @Override
    public int doWork() {
        // Modes other than 3 and 5 fall through and return 502.
        int result = 502;
        switch (mode) {
            case 3:
                result = reflectDictionary();
                break;
            case 5:
                progress = 100;
                result = 0;
                break;
        }
        return result;
    }

    @Override
    public int prepare() {
        return progress;
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

}
