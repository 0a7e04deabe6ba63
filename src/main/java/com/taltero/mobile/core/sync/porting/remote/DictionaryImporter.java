/*
 * Copies a dictionary stream to a file after reading a fixed 55-byte header and choosing a writer
 * from the format number in that header. Version 1 is read as text lines and rewritten with CRLF
 * endings. Version 2 is first spooled raw to a temporary file named from pendingPath; its gzip
 * body is then inflated and checked line by line. Both writers record the version in formatVersion
 * and add their output size to totalBytes, so these statics carry state from one import to the
 * next. Results are integer codes: 1 for success, 9 for an I/O failure, 11 for a bad line ending,
 * and 8 or 10 for an unusable version.
 */
package com.taltero.mobile.core.sync.porting.remote;

import android.text.TextUtils;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.io.FileUtils;
import com.taltero.mobile.core.io.LineReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class DictionaryImporter {

    /**
     * Holds the last format chosen by importDictionary and keeps its earlier value when the header
     * is not recognized.
     */
    private static int formatVersion = 1;
    /**
     * Running count of bytes written across all imports; each call adds its own count, narrowed to
     * int.
     */
    private static int totalBytes = 0;
    /**
     * Path of the kept version-2 temporary file, or empty after a failed version-2 import.
     */
    private static String pendingPath = "";

    public static int getTotalBytes() {
        return totalBytes;
    }

    public static int getFormatVersion() {
        return formatVersion;
    }

    public static String getPendingPath() {
        return pendingPath;
    }

    /**
     * Returns 9 if the header read fails, otherwise the chosen writer's code. The pendingPath
     * argument shadows the static field and only names the version-2 temporary file.
     */
    public static int importDictionary(InputStream input, File output, String pendingPath) {

        // The header is 55 bytes; the format tag sits at offsets 26..35
        byte[] headerBytes = new byte[55];
        try {
            int off = 0;
            int n;
            // Loops because read may return fewer bytes than asked for; a stream shorter than 55
            // bytes leaves the rest of the array as zeros.
            while (off < headerBytes.length
                    && (n = input.read(headerBytes, off, headerBytes.length - off)) != -1) {
                off += n;
            }
        } catch (IOException e1) {
            return 9;
        }
        String headerString = new String(headerBytes);
        // These nine characters hold a tag such as "FORMAT: 2", which parseFormatVersion turns
        // into 2.
        String tmpFormatVersion = headerString.substring(26, 35);

        // Stays 8 when the tag can't be parsed (-1), or when it names an unknown version on a
        // non-passport build.
        int errno = 8;
        int result = parseFormatVersion(tmpFormatVersion);
        switch (result) {
        case 1:
            formatVersion = 1;
            errno = writePlainFormat(headerBytes, input, output);
            break;
        case 2:
            formatVersion = 2;
            errno = writeCompressedFormat(headerBytes, input, output,
                    pendingPath);
            break;
        case -1:
            break;
        default:
            if (DeviceUtils.isPassportBuild()) {
                errno = 10;
            }
            break;
        }

        return errno;
    }

    /**
     * Returns the integer after the "FORMAT: " prefix, or -1 when the text is empty, lacks the
     * prefix, or has a non-number after it; for example "FORMAT: x" gives -1.
     */
    private static int parseFormatVersion(String formatVersion) {
        int result = -1;
        if (TextUtils.isEmpty(formatVersion)
                || (formatVersion.startsWith("FORMAT: ") == false)) {
            // Don't care
        } else {
            try {
                result = Integer.valueOf(formatVersion.substring("FORMAT: "
                        .length()));
                LogGuard.checkObjectDebug("discriminateFormatVersion", "format is " + result);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    private static int writePlainFormat(byte[] headerBytes, InputStream input, File file) {

        int errno = 9;
        long bytes = 0;

        LineReader lineReader = FileUtils.openLineReader(new InputStreamReader(input));
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(file));
            for (byte headerByte : headerBytes) {
                writer.write(headerByte);
            }
            bytes += headerBytes.length;

            String line = null;
            while ((line = lineReader.readLine()) != null) {
                // Every line returned by the reader is written with CRLF appended.
                writer.write(line + "\r\n");
                // Counts the line's length encoded in the default charset, plus 2 for CRLF; for
                // example "abc" adds 5.
                bytes += line.getBytes().length + 2;
            }
            errno = 1;
        } catch (IOException e) {
            // Don't care
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (lineReader != null) {
                    lineReader.close();
                }
            } catch (IOException e) {
                // A failed close turns success into 9, since buffered text may not have reached
                // the file.
                errno = 9;
            }
        }

        // This is added even after a failure, so a partial write still counts toward totalBytes.
        totalBytes = (int)(bytes + totalBytes);

        return errno;
    }

    private static int writeCompressedFormat(byte[] headerBytes,
            InputStream input, File file, String pendingPath) {

        int errno = 9;
        long bytes = 0;

        BufferedOutputStream outputStream = null;
        // The raw copy includes the 55 header bytes, so the later read has to skip them.
        String tmpPath = pendingPath + ".tmp";
        File outputFile = new File(tmpPath);
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(
                    outputFile));

            outputStream.write(headerBytes);

            int data;
            // Copies the rest of the input byte by byte; importDictionary has already consumed the
            // header.
            while ((data = input.read()) != -1) {
                outputStream.write(data);
            }
            outputStream.flush();
            errno = 1;
        } catch (IOException e) {
            // Don't care
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                errno = 9;
            }
        }

        // If the copy fails, the temporary file is removed and both statics are cleared, whereas
        // the later failure path leaves totalBytes as it was.
        if (errno != 1) {
            outputFile.delete();
            DictionaryImporter.pendingPath = "";
            totalBytes = 0;
            return errno;
        }

        FileInputStream tmp = null;
        int line_buffer_size = 40;
        char line_buffer[] = new char[line_buffer_size];
        BufferedWriter writer = null;
        InputStream gzstream = null;
        BufferedReader reader = null;
        int line_pos = 0;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            for (byte headerByte : headerBytes) {
                writer.write(headerByte);
            }
            bytes += headerBytes.length;

            // The gzip payload follows the uncompressed header
            tmp = new FileInputStream(outputFile);
            tmp.skip(55);
            gzstream = new GZIPInputStream(
                    new BufferedInputStream(tmp));
            reader = new BufferedReader(new InputStreamReader(gzstream));
            for (int data; (data = reader.read()) != -1;) {
                if (data == '\n') {
                    // Only CRLF ends a line: the char before '\n' must be '\r', and it is dropped.
                    // A bare '\n' aborts with code 11. For example, 'a','b','\r','\n' leaves
                    // line_pos at 2, writes "ab\r\n" and adds 4 bytes.
                    if ((line_pos > 0) && (line_pos <= line_buffer.length) && (line_buffer[line_pos-1] == '\r')) {
                        line_pos--;
                    } else {
                        throw new MalformedLineException("eol is not CRLF");
                    }
                    String line = String.valueOf(line_buffer, 0, line_pos);
                    line_pos = 0;
                    line_buffer = new char[line_buffer_size];
                    writer.write(line + "\r\n");
                    bytes += line.getBytes().length + 2;
                } else {
                    // When a 41st char arrives, the 40-char buffer is copied into an 80-char one,
                    // and it grows by 40 again each time it fills.
                    if (line_pos >= line_buffer.length) {
                        char tmp_line_buffer[] = new char[line_buffer.length + line_buffer_size];
                        System.arraycopy(line_buffer, 0, tmp_line_buffer, 0, line_buffer.length);
                        line_buffer = tmp_line_buffer;
                    }
                    line_buffer[line_pos++] = (char)data;
                }
            }
        } catch (IOException e) {
            errno = 9;
            // Don't care
        } catch (MalformedLineException e) {
            errno = 11;
        } finally {
            try {
                if (tmp != null) {
                    tmp.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (gzstream != null) {
                    gzstream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                errno = 9;
            }
        }
        // On failure the temporary file is deleted, pendingPath becomes empty, and this call's
        // bytes are not added.
        if (errno != 1) {
            outputFile.delete();
            tmpPath = "";
            bytes = 0;
        }

        // On success the temporary file is kept and its path is exposed through getPendingPath.
        DictionaryImporter.pendingPath = tmpPath;
        totalBytes = (int)(bytes + totalBytes);

        return errno;
    }

    /**
     * Signals a line that ends in '\n' without a preceding '\r'; writeCompressedFormat maps it to
     * code 11.
     */
    private static class MalformedLineException extends Exception {

        MalformedLineException(String desc) {
            super(desc);
        }
    }
}
