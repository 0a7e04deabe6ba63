/*
 * Static helpers for file paths, extensions, MIME types and icons, plus line readers. extensionOf
 * underlies the rest: mimeTypeOf maps its result through MimeTypeMap, resolveIcon asks the
 * PackageManager which activity can view the file and caches that icon under the extension, and
 * parseExtensions turns a label such as "Text (*.txt;*.csv)" into the extension array used for
 * filtering. openLineReader chooses between two LineReader implementations by platform version;
 * both throw IllegalArgumentException once closed.
 */
package com.taltero.mobile.core.io;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FileUtils {

    /**
     * Only the path component of the URI is used, whatever its scheme; a null URI or path gives
     * null.
     */
    public static File fileFromUri(Uri uri) {
        File file = null;
        if (uri != null) {
            String path = uri.getPath();
            if (path != null) {
                file = new File(path);
            }
        }
        return file;
    }

    // ファイルであればその親ディレクトリ、ディレクトリであればそのディレクトリを返却する
    public static File parentDirectory(File file) {
        File dir = null;
        if (file == null) {
            dir = null;
        } else if (file.isDirectory()) {
            dir = file;
        } else {
            // Reached for regular files and for paths that do not exist, since isDirectory is
            // false for both; a bare name with no parent gives null.
            dir = file.getParentFile();
        }
        return dir;
    }

    public static String mimeTypeOf(File file) {
        String mimeType = null;
        String ext = extensionOf(file);
        if (ext != null && ext.length() > 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mimeType == null) {
                mimeType = null;
            }
        }
        return mimeType;
    }

    public static Drawable resolveIcon(Context context, File file, String mimeType, Map<String, Drawable> iconCache) {
        Drawable ret = null;
        if (file != null) {
            // このファイルをどのアプリケーションで開くか調べる
            if (mimeType == null) {
                mimeType = FileUtils.mimeTypeOf(file);
            }

            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // mimeType may still be null here when no type is known for the extension.
            intent.setDataAndType(Uri.fromFile(file), mimeType);

            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && !list.isEmpty()) {
                // Only the first matching activity's icon is used; when nothing matches, null is
                // returned and nothing is cached.
                ret = list.get(0).loadIcon(pm);
                if (ret != null && iconCache != null) {
                    iconCache.put(extensionOf(file), ret);
                }
            }
        }
        return ret;
    }

    public static String extensionOf(File file) {
        String ext = null;
        if (file != null) {
            String name = file.getName();
            if (name != null) {
                // The last dot wins: "a.tar.gz" gives "gz", ".profile" gives "profile", "name."
                // gives an empty string and a name with no dot gives null.
                int index = name.lastIndexOf(".");
                if (index >= 0) {
                    ext = name.substring(index + 1);
                }
            }
        }
        return ext;
    }

    public static String[] parseExtensions(String option) {
        String[] extensions = null;
        if (option != null) {
            // Only the last parenthesised group is read; if the last ')' comes before the last '('
            // the result is null.
            int listFirstIndex = option.lastIndexOf('(');
            int listLastIndex = option.lastIndexOf(')');
            if (listFirstIndex >= 0 && listLastIndex >= listFirstIndex) {
                String ext = option.substring(listFirstIndex + 1, listLastIndex);
                String[] exts = ext.split(";");
                ArrayList<String> extList = new ArrayList<String>(exts.length);
                for (String e : exts) {
                    int index = e.lastIndexOf('.');
                    // The dot must be neither first nor last: "*.txt" yields "txt", while ".txt"
                    // and "*." are skipped; a group with no valid entry yields an empty array.
                    if (index > 0 && index < e.length() - 1) {
                        ext = e.substring(index + 1);
                        if ("*".equals(ext)) {
                            // アスタリスクが指定されている場合はサポート外なので null を返却する
                            return null;
                        }
                        extList.add(ext);
                    }
                }
                extensions = extList.toArray(new String[extList.size()]);
            }
        }
        return extensions;
    }

    public static LineReader openLineReader(Reader reader) {
        // Devices at or below DONUT get LegacyLineReader; newer ones wrap the reader in
        // BufferedReader.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT ? new LegacyLineReader(reader) : new BufferedLineReader(reader);
    }

    /**
     * BufferedReader.readLine already treats LF, CR and CRLF as line ends and returns null at end
     * of input.
     */
    static final class BufferedLineReader implements LineReader {
        private BufferedReader reader;

        BufferedLineReader(Reader reader) {
            this.reader = new BufferedReader(reader);
        }

        @Override
        public String readLine() throws IOException {
            if (reader == null) {
                throw new IllegalArgumentException();
            }
            return reader.readLine();
        }

        @Override
        public void close() throws IOException {
            if (reader != null) {
                reader.close();
                reader = null;
            }
        }
    }

    static final class LegacyLineReader implements LineReader {

        private Reader reader;
        /**
         * Holds the one character read past a lone CR, or -1 when none; it becomes the start of
         * the next line.
         */
        private int pendingChar = -1;

        LegacyLineReader(Reader reader) {
            this.reader = reader;
        }

        @Override
        public String readLine() throws IOException {
            synchronized (this) {
                if (reader == null) {
                    throw new IllegalArgumentException();
                }

                StringBuilder builder = new StringBuilder();
                boolean foundCr = false;

                // A pending CR comes from input such as "\r\r": the next line starts as if a CR
                // was already seen, so it is returned empty.
                if (pendingChar != -1) {
                    if ((char) pendingChar == '\r') {
                        foundCr = true;
                    } else {
                        builder.append((char) pendingChar);
                    }
                    pendingChar = -1;
                }
                // Trace for "a\rb\n": 'a' is appended, '\r' sets foundCr, 'b' is stored in
                // pendingChar and "a" is returned; the next call starts from 'b' and returns "b"
                // at '\n'.
                while (true) {
                    int proto = reader.read();
                    // A NUL character ends this read the same way as end of input.
                    if (proto == -1 || proto == '\0') {
                        break;
                    }
                    // Checked before foundCr so CRLF ends a single line: "a\r\n" returns "a" with
                    // nothing pending.
                    if (proto == '\n') {
                        return builder.toString();
                    }
                    if (foundCr) {
                        // CR 単独の改行だった場合、読みすぎた文字は次の行に回す
                        pendingChar = proto;
                        return builder.toString();
                    }
                    if (proto == '\r') {
                        foundCr = true;
                    } else {
                        builder.append((char) proto);
                    }
                }
                String buffer = null;
                // At end of input a trailing CR still yields a line, possibly empty, while an
                // empty builder without CR means nothing was left, so null is returned.
                if (foundCr) {
                    buffer = builder.toString();
                } else {
                    buffer = builder.length() > 0 ? builder.toString() : null;
                }
                return buffer;
            }
        }

        @Override
        public void close() throws IOException {
            if (reader != null) {
                reader.close();
                reader = null;
            }
        }
    }
}
