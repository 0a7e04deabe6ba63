/*
 * Starts the local STAND-INS for the outside servers the program talks to; none of them is a real
 * service. They run on this machine only (127.0.0.1, a free port), in-process, with the JDK's
 * com.sun.net.httpserver, and each serves stored files or keeps what it gets:
 *
 *   /token/login        TokenSignIn        the feed's token sign-in (plain stand-in)
 *   /feed/...           FeedContentServer  the feed content server (files of a feed folder)
 *   /authhandle/login   SyncSignIn         the sync sign-in (plain stand-in)
 *   /vfs/<user>/...     SyncFileStore      the sync file store (a folder; keeps what is PUT)
 *   /upload/            WordUploadServer   the opt-in word upload (stores each request)
 *
 * The paths don't overlap, so one port serves them all: the code's hosts (KeywordExpressService,
 * SyncSession, WordRegistrar) are pointed here by one setting, the default-SharedPreferences string
 * HttpClient.PREF_SERVER_BASE ("debug_server_base") = getBaseUrl(), e.g. "http://127.0.0.1:41234";
 * pointAt(context) writes it. With the setting unset the code's own hosts stand.
 *
 * In a test:   StandInServers servers = StandInServers.start();   // sample data, temp folders
 *              servers.pointAt(RuntimeEnvironment.getApplication());
 *              ... sign in with StandInServers.USER / StandInServers.PASSWORD ...
 *              servers.stop();
 * Standalone:  java -cp ... stubs.server.StandInServers [feedFolder [workFolder]]
 */
package stubs.server;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.taltero.mobile.core.net.HttpClient;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StandInServers {

    /** The account both sign-in stand-ins accept by default. */
    public static final String USER = "sample-user";
    public static final String PASSWORD = "sample-pass";

    /** The sample data set (relative to the project folder, or to the system property stubs.dir). */
    public static final File DATA = new File(System.getProperty("stubs.dir", "stubs"), "data");
    public static final File FEED_DATA = new File(DATA, "feed");
    public static final File SYNC_DICTIONARY = new File(DATA, "sync/dictionary.txt");

    private final HttpServer server;
    private final ExecutorService executor;
    private final TokenSignIn tokenSignIn;
    private final FeedContentServer feedContent;
    private final SyncSignIn syncSignIn;
    private final SyncFileStore syncStore;
    private final WordUploadServer wordUpload;
    /** The work folder start() made, deleted again by stop(). */
    private File temporaryWork;

    private StandInServers(File feedFolder, File workFolder, String user, String password)
            throws IOException {
        tokenSignIn = new TokenSignIn(user, password);
        feedContent = new FeedContentServer(feedFolder, tokenSignIn);
        syncSignIn = new SyncSignIn(user, password);
        syncStore = new SyncFileStore(new File(workFolder, "sync-store"), syncSignIn);
        syncStore.createAccount(user);
        wordUpload = new WordUploadServer(new File(workFolder, "word-uploads"));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(TokenSignIn.PATH, tokenSignIn);
        server.createContext(FeedContentServer.PATH, feedContent);
        server.createContext(SyncSignIn.PATH, syncSignIn);
        server.createContext(SyncFileStore.PATH, syncStore);
        server.createContext(WordUploadServer.PATH, wordUpload);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts all stand-ins on a free port: the feed files of feedFolder, the sync store and the
     * word uploads in workFolder, one account (user, password) with empty sync folders.
     */
    public static StandInServers start(File feedFolder, File workFolder, String user, String password)
            throws IOException {
        return new StandInServers(feedFolder, workFolder, user, password);
    }

    /**
     * Starts all stand-ins with the sample data: the feed set of stubs/data/feed, a new temporary
     * work folder, the account USER/PASSWORD, and its sync store holding one dictionary made from
     * stubs/data/sync/dictionary.txt (FORMAT 1).
     */
    public static StandInServers start() throws IOException {
        File work = Files.createTempDirectory("stand-in-servers").toFile();
        StandInServers servers = start(FEED_DATA, work, USER, PASSWORD);
        servers.temporaryWork = work;
        servers.syncStore.putDictionary(USER, SYNC_DICTIONARY, 1);
        return servers;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Scheme, host and port of all stand-ins, e.g. "http://127.0.0.1:41234": the setting's value. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Points the program's server hosts at these stand-ins (writes the setting). */
    public void pointAt(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(HttpClient.PREF_SERVER_BASE, getBaseUrl()).commit();
    }

    /** Removes the setting: the hosts written in the code stand again. */
    public static void unpoint(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(HttpClient.PREF_SERVER_BASE).commit();
    }

    public TokenSignIn tokenSignIn() {
        return tokenSignIn;
    }

    public FeedContentServer feedContent() {
        return feedContent;
    }

    public SyncSignIn syncSignIn() {
        return syncSignIn;
    }

    public SyncFileStore syncStore() {
        return syncStore;
    }

    public WordUploadServer wordUpload() {
        return wordUpload;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (temporaryWork != null) {
            StandIn.delete(temporaryWork);
        }
    }

    /** Runs the stand-ins until the process is stopped. Arguments: [feedFolder [workFolder]]. */
    public static void main(String[] args) throws Exception {
        final StandInServers servers;
        if (args.length == 0) {
            servers = start();
        } else {
            File work = args.length > 1 ? new File(args[1])
                    : Files.createTempDirectory("stand-in-servers").toFile();
            servers = start(new File(args[0]), work, USER, PASSWORD);
        }
        System.out.println("Stand-in servers at " + servers.getBaseUrl()
                + " (account " + USER + " / " + PASSWORD + ")");
        System.out.println("Setting: default SharedPreferences string \"" + HttpClient.PREF_SERVER_BASE
                + "\" = \"" + servers.getBaseUrl() + "\"");
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                servers.stop();
                stopped.countDown();
            }
        });
        stopped.await();
    }
}
