/*
 * STAND-IN for another app's download-dictionary provider service. On a device each provider is a
 * separate installed app whose service answers the intent action
 * "com.taltero.mobile.core.dldic.IDicProvider" and hands its dictionary over Binder
 * (IDicProvider.getDictionary fills the Bundle's "dldic" entry with a DicParcelable). This is not
 * any real provider app: two small providers made here, each with a few words in the word-file
 * format of the engine stand-in (stubs/atok/words.c) and a details archive (a zip holding
 * index.html). A test registers them in Robolectric's package manager under the package names
 * below and binds their binder (onBind) to their component.
 *
 * What the program reads from a provider: the service label (the dictionary's name), the app's
 * versionCode, and from DicParcelable the payload (the details zip), the signature (the dictionary
 * file itself, stored as files/.dldic/<class>.aad) and compressed (true = a dictionary is there).
 */
package stubs.dldic;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.taltero.mobile.core.dldic.DicParcelable;
import com.taltero.mobile.core.dldic.IDicProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class StandInDicProvider extends Service {

    /** The intent action the program looks providers up by. */
    public static final String ACTION = IDicProvider.class.getName();

    /** A provider of star names. */
    public static final class Stars extends StandInDicProvider {
        public static final String PACKAGE = "com.example.dicprovider.stars";
        public static final String LABEL = "星の名前辞書";
        public static final int VERSION = 3;
        public static final String WORDS = "#atok-stub-words 1\n"
                + "ほしぞら\t星空観測\t1\n"
                + "おりおん\tオリオン座\t33\n";

        public Stars() {
            super(LABEL, WORDS);
        }
    }

    /** A provider of bird names. */
    public static final class Birds extends StandInDicProvider {
        public static final String PACKAGE = "com.example.dicprovider.birds";
        public static final String LABEL = "野鳥の名前辞書";
        public static final int VERSION = 1;
        public static final String WORDS = "#atok-stub-words 1\n"
                + "つばめ\t燕尾\t1\n";

        public Birds() {
            super(LABEL, WORDS);
        }
    }

    private final String label;
    private final byte[] words;

    StandInDicProvider(String label, String words) {
        this.label = label;
        this.words = words.getBytes(StandardCharsets.UTF_8);
    }

    /** The details page the program unpacks and shows. */
    public static String detailsPage(String label) {
        return "<html><head><meta charset=\"UTF-8\"><link rel=\"stylesheet\" href=\"css/page.css\"></head>"
                + "<body><h1>" + label + "</h1><p>この辞書の単語を変換候補に出します。</p></body></html>";
    }

    private byte[] detailsZip() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(detailsPage(label).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("css/page.css"));
            zip.write("h1 { color: #1565c0; }".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final IDicProvider.Stub binder = new IDicProvider.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void getDictionary(Bundle data) {
            data.putParcelable("dldic", new DicParcelable(detailsZip(), words, true));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
