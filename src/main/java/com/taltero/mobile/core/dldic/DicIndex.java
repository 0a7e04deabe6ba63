/*
 * Keeps an XML index of dictionaries in a ".dldic" directory under the app's private files
 * directory. readIndex parses each dictionary element into a DicEntry. writeIndex writes a list of
 * entries back to the same file. Both methods are synchronized on the class, so a read never
 * overlaps a write. isSameIndex compares two entry lists, so a caller can tell whether the index
 * needs rewriting.
 */
package com.taltero.mobile.core.dldic;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import com.taltero.mobile.core.common.LogGuard;

public final class DicIndex {

    /**
     * Both constants begin with a separator so they can be appended straight to an absolute path,
     * giving for example <filesDir>/.dldic/index.xml.
     */
    private static final String dicDirPath =
        File.separator + ".dldic";

    private static final String indexFileName =
        File.separator + "index.xml";

    public static String getDicDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + dicDirPath;
    }

    private static String getIndexFile(Context context) {
        return getDicDir(context) + indexFileName;
    }

    /**
     * Returns entries in document order. A missing file gives an empty list. A parser setup, parse
     * or I/O failure happens before the loop, so it is logged and the list also comes back empty.
     */
    public static synchronized List<DicEntry> readIndex(Context context) {
        List<DicEntry> dicEntries = new ArrayList<DicEntry>();
        File file = new File(getIndexFile(context));

        if (file.exists()) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(file);
                // getElementsByTagName matches dictionary elements at any depth, not only direct
                // children of the root.
                NodeList nodeList = document.getElementsByTagName("dictionary");
                for(int i = 0; i < nodeList.getLength(); ++i) {
                    Element element = (Element) nodeList.item(i);
                    String fileName = element.getAttribute("fileName");
                    int versionCode;
                    try {
                        // DOM getAttribute returns "" for an absent attribute, and parseInt("")
                        // throws, so an entry without a numeric version is skipped rather than
                        // failing the whole read.
                        versionCode = Integer.parseInt(element.getAttribute("versionCode"));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // A missing fileName attribute arrives here as "", so the empty check is what
                    // filters it out.
                    if (fileName != null && !"".equals(fileName)) {
                        dicEntries.add(new DicEntry(fileName, versionCode));
                    }
                }
            } catch (ParserConfigurationException e) {
                LogGuard.checkObjectInfo(DicIndex.class, "read : " + e.getLocalizedMessage());
            } catch (SAXException e) {
                LogGuard.checkObjectInfo(DicIndex.class, "read : " + e.getLocalizedMessage());
            } catch (IOException e) {
                LogGuard.checkObjectInfo(DicIndex.class, "read : " + e.getLocalizedMessage());
            }
        }
        return dicEntries;
    }

    /**
     * Overwrites the index with exactly the given list. The .dldic directory must already exist;
     * otherwise FileWriter throws and the IOException is only logged.
     */
    static synchronized void writeIndex(Context context, List<DicEntry> dicEntries) {
        FileWriter indexFileWriter = null;

        try {
            XmlSerializer serializer = Xml.newSerializer();

            String indexFile = getIndexFile(context);
            // FileWriter truncates any existing file at this point, so a failure later in the
            // method leaves a partial document. readIndex then fails to parse it and returns an
            // empty list.
            indexFileWriter = new FileWriter(indexFile);
            serializer.setOutput(indexFileWriter);
            // Declares UTF-8 encoding with standalone="yes" in the XML prolog.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "dictionaries");
            for (DicEntry dicEntry : dicEntries) {
                serializer.startTag("", "dictionary");
                serializer.attribute("",
                                     "fileName",
                                     dicEntry.fileName);
                serializer.attribute("",
                                     "versionCode",
                                     Integer.toString(dicEntry.versionCode));
                serializer.endTag("", "dictionary");
            }
            serializer.endTag("", "dictionaries");
            serializer.endDocument();
        } catch (IllegalArgumentException e) {
            LogGuard.checkObjectInfo(DicIndex.class, "write : " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            LogGuard.checkObjectInfo(DicIndex.class, "write : " + e.getLocalizedMessage());
        } catch (IOException e) {
            LogGuard.checkObjectInfo(DicIndex.class, "write : " + e.getLocalizedMessage());
        } finally {
            // The writer is closed on every path, including after a serializer exception. A close
            // failure is ignored because nothing further is written.
            if (indexFileWriter != null) {
                try {
                    indexFileWriter.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
        }
    }

    /**
     * The comparison is order-sensitive: [a v1, b v2] and [b v2, a v1] count as different. Lists
     * of different sizes are rejected before any element is read.
     */
    static boolean isSameIndex(List<DicEntry> l1, List<DicEntry> l2) {
        int m = l1.size();
        if (m != l2.size()) {
            return false;
        }

        for (int i = 0; i < m; ++i) {
            DicEntry e1 = l1.get(i);
            DicEntry e2 = l2.get(i);
            if (!e1.fileName.equals(e2.fileName)) {
                return false;
            }
            if (e1.versionCode != e2.versionCode) {
                return false;
            }
        }

        return true;
    }
}
