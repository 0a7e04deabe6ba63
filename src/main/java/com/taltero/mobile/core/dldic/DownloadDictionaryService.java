/*
 * Keeps a private directory of dictionary files in step with the ordered list of selected
 * dictionary names held in up to ten default-preference slots. A check starts when the service is
 * created and then repeats every 30 minutes. It also runs when a package is removed, a media scan
 * finishes or media is unmounted, and when a package that provides dictionaries is added. Each
 * check runs DictionaryChecker on a worker thread; requests that arrive while it is running
 * collapse into a single rerun. The worker loads the names, polls DicInfoLoader until it is done
 * or 30 seconds pass, then writes, rewrites or deletes the files. It then refreshes the index file
 * and sets an "updated" flag in a separate preferences file when anything changed.
 */
package com.taltero.mobile.core.dldic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.LogFileWriter;
import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class DownloadDictionaryService extends Service {

    /**
     * Held for a whole scan, so only one DicInfoLoader scan runs at a time.
     */
    static final Object scanLock = new Object();

    /**
     * Guards the scanner field and every call on the current loader, shared between the worker
     * thread and onDestroy.
     */
    private static final Object dictionaryLock = new Object();
    /**
     * One preference key per slot; the array length caps how many dictionaries can be selected and
     * is also shown to the user as the limit.
     */
    static final int[] prefKeys = {
        R.string.pref_dic_download_1, R.string.pref_dic_download_2,
        R.string.pref_dic_download_3, R.string.pref_dic_download_4,
        R.string.pref_dic_download_5, R.string.pref_dic_download_6,
        R.string.pref_dic_download_7, R.string.pref_dic_download_8,
        R.string.pref_dic_download_9, R.string.pref_dic_download_10
    };

    private final LocalBinder binder = new LocalBinder();

    private Handler handler;

    private Runnable checkRunnable;

    private Thread checkThread;

    private DictionaryChecker checker;

    /**
     * Set when checkDictionaries is called while a check is already running; read and cleared
     * under the service monitor when the worker finishes.
     */
    private boolean checkPending = false;

    private static LogFileWriter debugLogger = null;

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogGuard.checkObjectWarn(DownloadDictionaryService.this, "onReceive : " + intent.getAction().toString());
            // Only added packages get handlePackageChange, which may first append that package's
            // dictionaries to the selection; every other action goes straight to a check.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                handlePackageChange(context, intent);
            } else {
                checkDictionaries();
            }
        }
    };

    @Override
    public void onCreate() {
        LogGuard.checkObjectWarn(this, "onCreate");
        super.onCreate();
        registerPackageReceiver();
        handler = new Handler();
        // The runnable reposts itself, so a single post at creation is enough to keep checks
        // running until onDestroy removes it.
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                if (null != debugLogger) {
                    debugLogger.log("checkDictionaries() was called.");
                }
                checkDictionaries();
                // Check again every 30 minutes.
                handler.postDelayed(this, 1800000L);
            }
        };
        // The checker must exist before the first post; with a delay of 0 the runnable still runs
        // later on the main looper, not inside onCreate.
        checker = new DictionaryChecker(this);
        handler.postDelayed(checkRunnable, 0);
    }

    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // The filter accepts the "package" scheme for package add and remove broadcasts and the
        // "file" scheme for the media scanner and unmount broadcasts.
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        registerReceiver(packageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LogGuard.checkObjectWarn(this, "onDestroy");
        super.onDestroy();
        // The receiver is unregistered and the repeating check removed before the scanner is
        // cancelled, so no new check is queued during teardown.
        unregisterReceiver(packageReceiver);
        handler.removeCallbacks(checkRunnable);
        if (null != checker) {
            // Cancels a scan that may still be running on the worker thread; the lock stops this
            // from racing with the worker, which replaces or cancels the same scanner.
            synchronized (dictionaryLock) {
                if (null != checker.scanner) {
                    checker.scanner.cancel();
                }
            }
            checker = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogGuard.checkObjectWarn(this, "onBind");
        return binder;
    }

    /**
     * Gives a caller bound in the same process a direct reference to the service instance.
     */
    public class LocalBinder extends Binder {
        public DownloadDictionaryService getService() {
            return DownloadDictionaryService.this;
        }
    }

    /**
     * Synchronized on the service so that reading checkThread and setting checkPending is atomic
     * with the worker clearing checkThread. If three calls arrive during one check, only one extra
     * check follows.
     */
    public synchronized void checkDictionaries() {
        LogGuard.checkObjectWarn(this, "checkDictionaries");
        if (null == checkThread) {
            checkThread = new Thread(checker);
            checkThread.start();
        } else {
            checkPending = true;
        }
    }

    /**
     * State is per run: the name list, the scan result and both index lists are replaced at the
     * start of each check.
     */
    private class DictionaryChecker implements Runnable {

        private final Context context;

        private List<String> packageNames = null;

        /**
         * Stays null when the scan times out or is interrupted, which tells run to skip
         * updateFiles.
         */
        private Map<String, DicBlob> dataByName = null;

        private List<DicEntry> installedFiles = null;

        private List<DicEntry> newFiles = null;

        private DicInfoLoader scanner;

        private DictionaryChecker(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // The names are read fresh each run, so preference changes made since the last check
            // are included.
            this.packageNames = loadDictionaryNames(context);

            scanDictionaries();

            if (this.dataByName == null) {
                LogGuard.checkObjectInfo(DownloadDictionaryService.this, "scan time out");
            } else {
                updateFiles();
            }

            // Clearing the thread and honouring checkPending under the same monitor as
            // checkDictionaries means a request is either picked up as a pending rerun or starts
            // its own thread; it cannot be lost.
            synchronized (DownloadDictionaryService.this) {
                checkThread = null;

                if (true == checkPending) {
                    checkPending = false;
                    checkDictionaries();
                }
            }
        }

        private void scanDictionaries() {
            // Polls every 100 ms for up to 30000 ms, so at most about 300 polls before giving up.
            final long checkTimeout = 30000;
            final long delay = 100;
            long time = 0;
            boolean timeout = false;

            synchronized (scanLock) {
                // Reset before each scan so a stale result cannot be used if this scan fails.
                this.dataByName = null;
                synchronized (dictionaryLock) {
                    this.scanner = new DicInfoLoader(this.context);
                    // A copy of the names is handed over as a set, so duplicates go and the loader
                    // cannot change this run's list.
                    this.scanner.load(new HashSet<String>(this.packageNames));
                }
                // Poll until the loader has finished or the timeout has elapsed.
                while (true) {
                    // The lock is held only for the check, not during the sleep, so onDestroy can
                    // cancel the loader between polls.
                    synchronized (dictionaryLock) {
                        if (true == scanner.isLoaded()) {
                            break;
                        }
                    }
                    if (time < checkTimeout) {
                        try {
                            Thread.sleep(delay);
                            time += delay;
                        } catch (InterruptedException e) {
                            // On interrupt the loader is cancelled and dataByName stays null, so
                            // run logs a timeout and leaves the files alone.
                            synchronized (dictionaryLock) {
                                scanner.cancel();
                            }
                            return;
                        }
                    } else {
                        timeout = true;
                        break;
                    }
                }
                synchronized(dictionaryLock) {
                    // A timed-out scan is cancelled and leaves dataByName null; only a finished
                    // scan's result is kept.
                    if (timeout) {
                        scanner.cancel();
                    } else {
                        this.dataByName = scanner.getDictionaries();
                    }
                }
            }
        }

        /**
         * For each selected name: an existing file whose dictionary is not flagged compressed is
         * deleted; an existing file with a changed version is rewritten; a current file is kept. A
         * missing file is written only when the dictionary is flagged compressed. Every file that
         * ends up present gets a new index entry.
         */
        private void updateFiles() {
            this.installedFiles = DicIndex.readIndex(context);
            this.newFiles = new ArrayList<DicEntry>();
            // Must run before any path is built, because filePathFor reads dirPath, which starts
            // out null.
            ensureDirectory();
            boolean hasModification = false;
            for (String name : this.packageNames) {
                if (fileExists(name)) {
                    if (isNotDownloaded(name)) {
                        deleteFileWithRetry(name);
                        hasModification = true;
                    } else if (isVersionOutdated(name)) {
                        writeFileWithRetry(name);
                        newFiles.add(createFileEntry(name));
                        hasModification = true;
                    } else {
                        newFiles.add(createFileEntry(name));
                    }
                } else if (isDownloaded(name)) {
                    writeFileWithRetry(name);
                    newFiles.add(createFileEntry(name));
                    hasModification = true;
                }
            }
            if (removeStaleFiles()) {
                hasModification = true;
            }
            // The index is rewritten only when the new entries differ from those on disk, which
            // also counts as a change.
            if (!DicIndex.isSameIndex(installedFiles, newFiles)) {
                hasModification = true;
                DicIndex.writeIndex(context, newFiles);
            }

            if (hasModification) {
                markUpdated();
            }
        }

        private String filePathFor(String name) {
            return this.dirPath + File.separator + toFileName(name);
        }

        private String toFileName(String name) {
            return name + ".aad";
        }

        private String dirPath = null;
        /**
         * Sets dirPath as a side effect; mkdir creates only the last level, and the files
         * directory is its parent.
         */
        private void ensureDirectory() {
            this.dirPath = context.getFilesDir().getAbsolutePath() + File.separator + ".dldic";
            File dir = new File(this.dirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }

        private DicEntry findInstalledFile(String name) {
            String fileName = toFileName(name);
            for (DicEntry entry : this.installedFiles) {
                if (fileName.equals(entry.fileName)) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * Asks DicInfoLoader for the provider list again on every call, once per lookup.
         */
        private ProviderInfo findDictionaryEntry(String name) {
            for (ProviderInfo entry : DicInfoLoader.listProviders(this.context)) {
                if (name.equals(entry.className)) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * A name with no index entry counts as version 0. Index 3 against an installed package at
         * 4 means outdated, and a provider that is gone (0) against index 3 does too.
         */
        private boolean isVersionOutdated(String name) {
            DicEntry entry = findInstalledFile(name);
            int oldVersion = entry != null ? entry.versionCode : 0;
            return oldVersion != getInstalledVersion(name);
        }

        /**
         * Returns 0 when no provider matches the name or its package can no longer be found.
         */
        private int getInstalledVersion(String name) {
            ProviderInfo entry = findDictionaryEntry(name);
            if (entry != null) {
                String packageName = entry.packageName;
                PackageManager pm = this.context.getPackageManager();
                try {
                    return pm.getPackageInfo(packageName, PackageManager.GET_SERVICES).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            return 0;
        }

        private boolean fileExists(String name) {
            File file = new File(filePathFor(name));
            return file.exists();
        }

        /**
         * Reads the compressed flag of the scanned blob; a name with no blob counts as false.
         */
        private boolean isDownloaded(String name) {
            DicBlob blob = dataByName.get(name);
            return blob != null ? blob.compressed : false;
        }

        private boolean isNotDownloaded(String name) {
            return !isDownloaded(name);
        }

        /**
         * One retry after 100 ms; the outcome is not reported, so updateFiles adds the index entry
         * either way.
         */
        private void writeFileWithRetry(String name) {
            boolean writeSuccess = writeDictionaryFile(name);
            if (writeSuccess == false) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                writeSuccess = writeDictionaryFile(name);
            }
        }

        /**
         * Writes the blob's signature bytes to a ".tmp" file next to the target and renames it
         * into place. The finally block removes a temp file the rename did not consume.
         */
        private boolean writeDictionaryFile(String name) {
            String filePath = filePathFor(name);
            String tempPath = filePath + ".tmp";
            File file = new File(filePath);
            File tempFile = new File(tempPath);
            boolean result = false;
            FileOutputStream out = null;
            try {
                DicBlob blob = dataByName.get(name);
                out = new FileOutputStream(tempFile);
                out.write(blob.signature);
                result = tempFile.renameTo(file);
            } catch (IOException e) {
                LogGuard.checkObjectInfo(DownloadDictionaryService.this, "innerCreate : " + e.getLocalizedMessage());
                result = false;
            } finally {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
            return result;
        }

        private void deleteFileWithRetry(String name) {
            boolean deleteSuccess = deleteFile(name);
            if (deleteSuccess == false) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                deleteSuccess = deleteFile(name);
            }
        }

        private boolean deleteFile(String name) {
            String filePath = filePathFor(name);
            File file = new File(filePath);
            // A file that is already absent counts as deleted, so the retry only happens when a
            // delete fails.
            return file.exists() ? file.delete() : true;
        }

        /**
         * Keeps "index.xml" and the ".aad" files of selected names. Everything else in the
         * directory is deleted, including leftover ".tmp" files and files of dictionaries removed
         * from the selection.
         */
        private boolean removeStaleFiles() {
            boolean removed = false;
            File dir = new File(this.dirPath);
            for (File file : dir.listFiles()) {
                String fileName = file.getName();
                if (!"index.xml".equals(fileName)) {
                    if (!fileName.endsWith(".aad")) {
                        file.delete();
                        removed = true;
                        continue;
                    }

                    // Strips the last ".aad"; "abc.aad" yields the name "abc", which is then
                    // matched against the selection.
                    String name = fileName.substring(0, fileName.lastIndexOf(".aad"));
                    if (!packageNames.contains(name)) {
                        file.delete();
                        removed = true;
                    }
                }
            }
            return removed;
        }

        private DicEntry createFileEntry(String name) {
            String fileName = toFileName(name);
            // The version stored in the index is the installed package's versionCode at write
            // time, which isVersionOutdated later compares against.
            int version = getInstalledVersion(name);
            return new DicEntry(fileName, version);
        }

        private void markUpdated() {
            // The flag goes into a separate named preferences file, not the default preferences
            // that hold the name slots.
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
            String key = context.getString(R.string.pref_dic_download_updated);
            prefs.edit().putBoolean(key, true).commit();
        }
    }

    /**
     * The scheme-specific part of a "package:" URI is the package name. Every provider class from
     * that package is added to the end of the selection unless already present.
     */
    private void handlePackageChange(Context context, Intent intent) {
        String packageName = intent.getData().getSchemeSpecificPart();
        List<ProviderInfo> list = DicInfoLoader.listProviders(context);
        List<String> updatePackages = new ArrayList<String>();
        for (ProviderInfo info : list) {
            if (info.packageName.equals(packageName)) {
                updatePackages.add(info.className);
            }
        }

        // Packages that provide no dictionaries are ignored, and no check is started for them.
        if (updatePackages.size() == 0) {
            return;
        }

        List<String> packageNames = loadDictionaryNames(context);
        for (String name : updatePackages) {
            if (packageNames.contains(name) == false) {
                packageNames.add(name);
            }
        }

        // The list is saved only if it fits in the slots; with 9 saved and 2 new it is not saved,
        // but a check still runs.
        if (packageNames.size() <= DownloadDictionaryService.prefKeys.length) {
            saveDictionaryNames(context, packageNames);
        }
        checkDictionaries();
    }

    /**
     * Reads the slots in order, skips empty values and drops repeats, so the result is an ordered
     * list of distinct names.
     */
    static List<String> loadDictionaryNames(Context context) {
        List<String> packageNames = new ArrayList<String>();
        Resources res = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        for (int key : DownloadDictionaryService.prefKeys) {
            String name = prefs.getString(res.getString(key), "");
            if (!"".equals(name) && name != null && packageNames.contains(name) == false) {
                packageNames.add(name);
            }
        }

        return packageNames;
    }

    static boolean saveDictionaryNames(Context context, List<String> packageNames) {
        boolean isChanged = false;
        Resources res = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Compares against the normalized list; when equal nothing is written and false is
        // returned.
        if (loadDictionaryNames(context).equals(packageNames) == false) {
            for (int i = 0; i < DownloadDictionaryService.prefKeys.length; ++i) {
                String key = res.getString(DownloadDictionaryService.prefKeys[i]);
                // Every slot is written, and slots past the list end get "", so a shorter list
                // clears the trailing ones.
                String name = i < packageNames.size() ? packageNames.get(i) : "";
                prefs.edit().putString(key, name).commit();
            }
            isChanged = true;
        }
        return isChanged;
    }
}
