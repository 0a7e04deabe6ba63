/*
 * Appends timestamped lines to a daily log file in an "ATOK" directory on external storage. log
 * passes the message to writeLog, which resolves the directory, builds the file name from the tag
 * and the current day, and then writes a time prefix, the message and a line separator. The shared
 * static formatters are locked around each use because SimpleDateFormat is not thread-safe.
 */
package com.taltero.mobile.core.common;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ログをファイルに書き込むのをサポートするクラス
 *
 */
public final class LogFileWriter {

    private String tag;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS ");

    /**
     * ログをファイルに保存する。
     *
     * @param str メッセージ内容
     * @return 成否：true=成功、false=失敗
     */
    public boolean log(String str) {
        return writeLog(str, tag);
    }

    private synchronized boolean writeLog(String str, String tag) {
        boolean rtn = false;
        // If the directory is missing and cannot be made, nothing is written and false is
        // returned.
        File dir = getLogDirectory(tag);
        if (dir == null) {
            return rtn;
        }
        // One Date is used for both the file name and the time prefix, so each line lands in the
        // file for the day its timestamp shows.
        Date date = new Date();
        String filename = buildFileName(tag, date);

        FileWriter writer = null;
        try {
            File logFile = new File(dir, filename);

            // Opening with true appends, so repeated calls on the same day accumulate in one file.
            writer = new FileWriter(logFile, true);

            synchronized (timeFormat) {
                writer.write(timeFormat.format(date));
            }
            writer.write(str);
            writer.write(System.getProperty("line.separator"));
            rtn = true;
        } catch (FileNotFoundException e) {
            rtn = false;
        } catch (IOException e) {
            rtn = false;
        } finally {
            if (writer != null) {
                try {
                    // A failed close returns false even when the write itself succeeded,
                    // overriding rtn.
                    writer.close();
                } catch (IOException e) {
                    // クローズに失敗した場合は失敗として扱う
                    return false;
                }
            }
        }
        return rtn;
    }

    private static File getLogDirectory(String tag) {
        File retval = null;

        File baseDir = Environment.getExternalStorageDirectory();
        if (baseDir == null) {
            return retval; // 何もしない
        }

        File logDir = new File(baseDir, "ATOK");
        if (logDir.exists()) {
            retval = logDir;
        } else {
            // mkdir creates only this last level, so it fails if the storage root is not present.
            boolean r = logDir.mkdir();
            if (r) {
                retval = logDir;
            }
        }

        return retval;
    }

    /**
     * Produces "tag_yyyyMMdd.log", or just "yyyyMMdd.log" when the tag is null or empty.
     */
    private static String buildFileName(String tag, Date date) {
    	StringBuilder builder = new StringBuilder();
    	if (tag != null && tag.length() > 0) {
    		builder.append(tag).append('_');
    	}
    	synchronized (dateFormat) {
    		builder.append(dateFormat.format(date));
    	}
    	builder.append(".log");
        return builder.toString();
    }

}
