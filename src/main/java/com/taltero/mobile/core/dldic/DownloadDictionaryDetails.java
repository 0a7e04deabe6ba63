/*
 * Shows a dictionary's details page. The named dictionary's blob is downloaded through
 * DicInfoLoader in a background task, written as a zip into a private directory, and extracted;
 * the extracted index.html is then loaded into a WebView. onCreateView reads the name argument,
 * sets up the WebView and a cancelable progress dialog, then starts DownloadTask. The task
 * downloads, resets the directory, writes the zip and unzips, in that order, and on completion
 * shows the page or a failure toast. The static downloadLock is shared between the background
 * polling and onDestroyView, which cancels the loader and nulls downloadTask so a late result is
 * ignored.
 */
package com.taltero.mobile.core.dldic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.taltero.mobile.core.common.CompatAsyncTask;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.welralin.atokmobile.service.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class DownloadDictionaryDetails extends Fragment {
    /**
     * The lock is static, so all instances share it. It guards dictionaryDownloader, which the
     * background thread creates and polls while onDestroyView() may cancel it from the UI thread.
     */
    private static final Object downloadLock = new Object();
    private WebView webView;
    private ProgressDialog progressDialog;
    /**
     * Created in onCreateView; showDetailsPage posts the failure toast and back navigation through
     * it.
     */
    private Handler handler;
    /**
     * Nulled by onDestroyView; showResult checks it so no page is shown once the view is gone.
     */
    private DownloadTask downloadTask;

    /**
     * The name is stored under "name_key", which onCreateView reads back to start the download.
     */
    public static DownloadDictionaryDetails newInstance(String name) {
        DownloadDictionaryDetails f = new DownloadDictionaryDetails();

        Bundle bundle = new Bundle(1);
        bundle.putString("name_key", name);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.dldic_details_label));

        View v = inflater.inflate(R.layout.dldic_webview, null);
        String name = getArguments().getString("name_key");
        webView = (WebView) v.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        // The final argument makes the dialog cancelable; cancelling it pops the back stack
        // instead of waiting for the task.
        progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.dldic_details_progress), false, true);
        progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (getActivity() instanceof BaseAtokControlPanel) {
                            ((BaseAtokControlPanel)getActivity()).popBackStack();
                        }
                    }
                }
        );

        // The handler is created before the task starts, so showDetailsPage can use it on the
        // failure path.
        handler = new Handler();
        downloadTask = new DownloadTask(getActivity(), name);
        downloadTask.executeCompat(new Void[0]);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Dismissed here so the dialog does not outlive the view when the user leaves before the
        // task finishes.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (downloadTask != null) {
            // The loader is created and polled by the background thread, so cancelling under the
            // same lock keeps this from interleaving with a poll or with getDictionaries.
            synchronized (downloadLock) {
                if (downloadTask.dictionaryDownloader != null) {
                    downloadTask.dictionaryDownloader.cancel();
                }
            }
            // After this, showResult sees null and skips showDetailsPage for a task that finishes
            // late.
            downloadTask = null;
        }

        super.onDestroyView();
    }

    private class DownloadTask extends CompatAsyncTask {
        private final Context context;
        private final String dictionaryName;
        /**
         * Assigned, polled and cancelled only inside downloadLock.
         */
        private DicInfoLoader dictionaryDownloader;
        /**
         * Stays null on timeout or interruption, which makes writeZipFile return without writing
         * anything.
         */
        private Map<String, DicBlob> entries = null;
        private String dataDirPath = null;
        private String zipPath = null;

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Void) result);
        }

        private DownloadTask(Context context, String dictionaryName) {
            this.context = context;
            this.dictionaryName = dictionaryName;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void showResult(Void result) {
            if (downloadTask != null) {
                showDetailsPage();
            }
        }

        /**
         * All four steps run even when the download failed: no zip is written, unzip fails to open
         * the file and logs it, and showDetailsPage finds no index.html and shows the failure
         * toast.
         */
        protected Void runInBackground(Void... params) {
            downloadDictionary();
            prepareDirectory();
            writeZipFile();
            unzip();

            return null;
        }

        private void downloadDictionary() {
            // Holding DownloadDictionaryService.scanLock for the whole load and wait serializes
            // this download with other code that takes that lock.
            synchronized (DownloadDictionaryService.scanLock) {
                HashSet<String> tmpSet = new HashSet<String>();
                tmpSet.add(dictionaryName);

                synchronized (downloadLock) {
                    dictionaryDownloader = new DicInfoLoader(context);
                    dictionaryDownloader.load(tmpSet);
                }

                boolean timeout = false;
                // count accumulates milliseconds, not iterations: it grows by 100 per sleep and
                // stops at 30000.
                int count = 0; // 100 ms * 300 = 30 seconds
                try {
                    while (true) {
                        synchronized (downloadLock) {
                            // Each check takes the lock, so a cancel from onDestroyView cannot run
                            // in the middle of it.
                            if (dictionaryDownloader.isLoaded()) {
                                break;
                            }
                        }
                        if (count >= 30000) {
                            timeout = true;
                            break;
                        }
                        Thread.sleep(100);
                        count += 100;
                    }
                    synchronized (downloadLock) {
                        // On timeout the loader is cancelled and entries stays null; otherwise the
                        // loaded map is taken.
                        if (timeout) {
                            dictionaryDownloader.cancel();
                        } else {
                            entries = dictionaryDownloader.getDictionaries();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait also cancels the loader, leaving entries null.
                    synchronized (downloadLock) {
                        dictionaryDownloader.cancel();
                    }
                }
            }
        }

        private void prepareDirectory() {
            // A fixed directory under the app's files directory is deleted and recreated on every
            // run, so files from a previous dictionary never show up.
            dataDirPath = context.getFilesDir().getAbsolutePath() + File.separator + ".dldic_details";
            File file = new File(dataDirPath);
            deleteRecursively(file);
            file.mkdir();
        }

        /**
         * Deletes children before the directory itself, because File.delete does not remove a
         * non-empty directory.
         */
        public void deleteRecursively(File file){
            if (file.isDirectory()){
                for (File child : file.listFiles()){
                    deleteRecursively(child);
                }
            }
            file.delete();
        }

        private void writeZipFile() {
            zipPath = dataDirPath + File.separator + "details.zip";
            File file = new File(zipPath);
            FileOutputStream fos = null;
            try {
                if (entries == null) {
                    return;
                }
                // Looks up the blob under the same name that was requested in downloadDictionary.
                DicBlob blob = entries.get(dictionaryName);
                if (blob == null) {
                    return;
                }
                fos = new FileOutputStream(file);
                // The payload is written unchanged and is read back by unzip as a zip archive.
                fos.write(blob.payload);
            } catch (IOException e) {
                LogGuard.checkObjectInfo(DownloadDictionaryDetails.this, "writeZipFile : " + e.getLocalizedMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        private void unzip() {
            ZipInputStream zis = null;
            BufferedOutputStream bos = null;
            try {
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
                ZipEntry ze = null;
                while ((ze = zis.getNextEntry()) != null) {
                    // Entry names are resolved relative to dataDirPath and may contain
                    // subdirectories.
                    File file = new File(dataDirPath + File.separator + ze.getName());
                    // Skip entries that would be extracted outside the data directory
                    if (!file.getCanonicalPath().startsWith(new File(dataDirPath).getCanonicalPath() + File.separator)) {
                        zis.closeEntry();
                        continue;
                    }
                    if (ze.isDirectory()) {
                        makeDirectories(file);
                        zis.closeEntry();
                        continue;
                    }
                    File parentDir = file.getParentFile();
                    // Parent directories are created first so nested entries can be written.
                    makeDirectories(parentDir);

                    FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
                    bos = new BufferedOutputStream(fos);
                    int b;
                    // Copies one byte at a time; the buffered stream keeps this from turning into
                    // one write per byte on the file.
                    while ((b = zis.read()) != -1) {
                        bos.write(b);
                    }
                    zis.closeEntry();
                    // Each entry's stream is closed here; if an exception interrupts a copy, the
                    // finally block closes the last one.
                    bos.close();
                }
            } catch (IOException e) {
                LogGuard.checkObjectInfo(DownloadDictionaryDetails.this, "unzip : " + e.getLocalizedMessage());
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (Exception e) {
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Creates missing directories parent-first by recursion, stopping at null or at a
         * directory that already exists.
         */
        private void makeDirectories(File file) {
            if (file == null) {
                return;
            }
            if (!file.exists()) {
                if (file.getAbsolutePath().contains(File.separator)) {
                    makeDirectories(file.getParentFile());
                }
                file.mkdir();
            }
        }

        private void showDetailsPage() {
            // The page is expected at the root of the extracted archive.
            File indexFile = new File(dataDirPath + File.separator + "index.html");
            if (indexFile.exists()) {
                if (webView != null) {
                    webView.loadUrl("file://" + indexFile.getAbsolutePath());
                }
            } else {
                // Failure path: shows a toast and leaves the screen through the control panel's
                // back stack.
                if (webView != null && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    context,
                                    DownloadDictionaryDetails.this.getString(R.string.dldic_details_failed_message),
                                    Toast.LENGTH_SHORT
                            ).show();
                            if (DownloadDictionaryDetails.this.getActivity() instanceof BaseAtokControlPanel) {
                                ((BaseAtokControlPanel) DownloadDictionaryDetails.this.getActivity()).popBackStack();
                            }
                        }
                    });
                }
            }
            // The progress dialog is dismissed on both the success and the failure path.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
