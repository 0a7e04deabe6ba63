/*
 * Talks to a remote file store over HTTP for one account. The login methods set the stored
 * SyncAccount, and its location becomes the base that every folder, listing and transfer request
 * is prefixed with. Only loginWithDays and renewSession record a location, taken from the redirect
 * headers of a successful login. login stores an account with an empty location, so the
 * location-based methods return 12 until one of those two succeeds. Each request runs on a fresh
 * HttpClient built from the shared one and given the account credentials, and each outcome is
 * reduced to an integer code where 1 means success.
 */
package com.taltero.mobile.core.sync.porting.remote;

import android.text.TextUtils;

import com.taltero.mobile.core.net.HttpClient;
import com.taltero.mobile.core.net.RequestData;
import com.taltero.mobile.core.net.Tuple;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SyncClient {
    /**
     * Within this class the shared client is only copied; no request is executed on it directly.
     */
    private final HttpClient httpClient;
    private SyncAccount account;
    private GroupEntry terminal;
    private int groupId;
    private int category;

    public SyncClient(HttpClient right, int groupId, int category) {
        httpClient = right;
        
        // Starts with an empty account, which fails isValid and has no location. Calls made before
        // a login therefore fail validation or return 12.
        account = new SyncAccount("", "");
        terminal = new GroupEntry("", 1, "", "", "");
        this.groupId = groupId;
        this.category = category;
    }

    /**
     * Returns code 1 with a copy holding only the uid and token, whose location is empty. When the
     * token is not 32 lowercase hex digits, it returns 12 with null.
     */
    public final Tuple<Integer, SyncAccount> validateAccount() {
        Tuple<Integer, SyncAccount> validation;
        
        if (account.isValid()) {
            SyncAccount myAccount = new SyncAccount(account.getTitle(), account.getValue());
            validation = new Tuple<Integer, SyncAccount>(Integer.valueOf(1), myAccount);
        } else
            validation = new Tuple<Integer, SyncAccount>(Integer.valueOf(12), null);
        
        return validation;
    }

    /**
     * Only checks the token format locally and sends no request. On success the stored account has
     * no location, so listing and transfers still return 12. An invalid token leaves the previous
     * account in place and returns 14.
     */
    public int login(String uid, String token) {
        SyncAccount myAccount = new SyncAccount(uid, token);
        int errorCode;
        
        if (myAccount.isValid()) {
            account = myAccount;
            errorCode = 1;
        } else
            errorCode = 14;
        
        return errorCode;
    }

    /**
     * Confirms the stored token with a login request. Redirects are disabled so that the 301 reply
     * itself is inspected, and 301 counts as success. Nothing stored is changed.
     */
    public int verifyLogin() {
        int errorCode;
        Tuple<Integer, SyncAccount> validation = validateAccount();
        
        if ((errorCode = validation.first.intValue()) == 1) {
            String uid = validation.second.getTitle();
            String token = validation.second.getValue();
            HttpClient clone = new HttpClient(httpClient);
            String resource = "/authhandle/login?token=" + token + "&days=0";
            ArrayList<String> headerLines = new ArrayList<String>();
            ArrayList<String> headers = new ArrayList<String>();
            RequestData request = new RequestData(1, resource, headerLines, "", 0, headers, "");
            
            clone.setCredentials(uid, token);
            clone.setFollowRedirects(false);
            
            Tuple<Integer, RequestData> result = clone.execute(request, 1);
            
            // Transport codes map 3 to 2, 4 to 13, 6 to 8 and 9 to 7. Any other code falls through
            // to the HTTP status check, where a missing response gives 7.
            switch (result.first.intValue()) {
            case 3:
                errorCode = 2;
                break;
            case 4:
                errorCode = 13;
                break;
            case 6:
                errorCode = 8;
                break;
            case 9:
                errorCode = 7;
                break;
            default:
                if (result.second != null) {
                    int httpCode = result.second.getHttpCode();
                    
                    if (httpCode == 301)
                        errorCode = 1;
                    else if (httpCode >= 500)
                        errorCode = 6;
                    else
                        errorCode = 2;
                } else
                    errorCode = 7;
                break;
            }
        }
        
        return errorCode;
    }

    /**
     * Password login for a session of the given number of days. Both strings must be non-empty and
     * pure ASCII, or it returns 4 without sending a request. Unlike the token-based methods,
     * transport code 4 also maps to 4 here.
     */
    public int loginWithDays(String uid, String password, int days) {
        int errorCode;
        
        if (isAscii(uid) && isAscii(password)) {
            HttpClient clone = new HttpClient(httpClient);
            String resource = "/authhandle/login?days=" + String.valueOf(days);
            ArrayList<String> headerLines = new ArrayList<String>();
            ArrayList<String> headers = new ArrayList<String>();
            RequestData request = new RequestData(1, resource, headerLines, "", 0, headers, "");
            
            clone.setCredentials(uid, password);
            clone.setFollowRedirects(false);
            
            Tuple<Integer, RequestData> result = clone.execute(request, 1);
            
            switch (result.first.intValue()) {
            case 3:
                errorCode = 2;
                break;
            case 4:
                errorCode = 4;
                break;
            case 6:
                errorCode = 8;
                break;
            case 9:
                errorCode = 7;
                break;
            default:
                if (result.second != null) {
                    int httpCode = result.second.getHttpCode();
                    
                    // A 301 reply must carry the username header, the session cookie and a
                    // Location header. The new account replaces the stored one only when all three
                    // are found. Otherwise the result is 10 and the old account stays.
                    if (httpCode == 301) {
                        Tuple<Boolean, SyncAccount> gotInfo = parseHeaders(result.second.getResponseHeaders());
                        
                        if (gotInfo.first.booleanValue()) {
                            SyncAccount dnaAccount = gotInfo.second;
                            SyncAccount myAccount =
                                    new SyncAccount(dnaAccount.getTitle(), dnaAccount.getValue(), dnaAccount.getLocation());
                            
                            account = myAccount;
                            errorCode = 1;
                        } else
                            errorCode = 10;
                    } else if (httpCode >= 500)
                        errorCode = 6;
                    else
                        errorCode = 2;
                } else
                    errorCode = 7;
                break;
            }
        } else
            errorCode = 4;
            
        return errorCode;
    }

    /**
     * Extends the stored session by the given number of days, but only when expectedUid equals the
     * stored uid; otherwise it returns 11. A failed validateAccount passes its 12 through
     * unchanged. A successful 301 replaces the account the same way loginWithDays does.
     */
    public int renewSession(String expectedUid, int days) {
        int errorCode;
        Tuple<Integer, SyncAccount> validation = validateAccount();
        
        if ((errorCode = validation.first.intValue()) == 1) {
            String uid = validation.second.getTitle();
            
            // A null expectedUid throws here, because equals is called on it.
            if (expectedUid.equals(uid)) {
                String token = validation.second.getValue();
    
                HttpClient clone = new HttpClient(httpClient);
                String resource =
                        "/authhandle/login?token=" + token + "&days=" + String.valueOf(days);
                ArrayList<String> headerLines = new ArrayList<String>();
                ArrayList<String> headers = new ArrayList<String>();
                RequestData request = new RequestData(1, resource, headerLines, "", 0, headers, "");
                
                clone.setCredentials(uid, token);
                clone.setFollowRedirects(false);
                
                Tuple<Integer, RequestData> result = clone.execute(request, 1);
                
                switch (result.first.intValue()) {
                case 3:
                    errorCode = 2;
                    break;
                case 4:
                    errorCode = 13;
                    break;
                case 6:
                    errorCode = 8;
                    break;
                case 9:
                    errorCode = 7;
                    break;
                default:
                    if (result.second != null) {
                        int httpCode = result.second.getHttpCode();
                        
                        if (httpCode == 301) {
                            Tuple<Boolean, SyncAccount> gotInfo = parseHeaders(result.second.getResponseHeaders());
                            
                            if (gotInfo.first.booleanValue()) {
                                SyncAccount dnaAccount = gotInfo.second;
                                SyncAccount myAccount =
                                        new SyncAccount(dnaAccount.getTitle(), dnaAccount.getValue(), dnaAccount.getLocation());
                                
                                account = myAccount;
                                errorCode = 1;
                            } else
                                errorCode = 10;
                        } else if (httpCode >= 500)
                            errorCode = 6;
                        else
                            errorCode = 2;
                    } else
                        errorCode = 7;
                    break;
                }
            } else
                errorCode = 11;
        }
        
        return errorCode;
    }

    /**
     * Checks the Sync folder first. When hasMembers reports 1 (a member tag found) or 18 (no
     * member tag), the folder counts as present and 1 is returned. Otherwise a verb-8 request is
     * sent for each level from .AppData down to Sync, and the code of the first level that does
     * not return 1 is returned.
     */
    public int createSyncFolders() {
        String appData = ".AppData";
        String jsAppSuite = appData + "/WelraLin";
        String atok = jsAppSuite + "/ATOK";
        String sync = atok + "/Sync";
        
        int errorCode = hasMembers(sync);
        
        if (errorCode != 1 && errorCode != 18) {
            String[] folders = { appData, jsAppSuite, atok, sync };
            
            // The array runs from the outermost path to the innermost, so an early failure leaves
            // the deeper levels without a request.
            for (String folder : folders) {
                errorCode = deleteRemote(folder);
                if (errorCode != 1)
                    break;
            }
        } else
            errorCode = 1;
        
        return errorCode;
    }

    /**
     * For example, groupId 7 checks ".../Sync/group7/mobile" and returns the code from hasMembers.
     */
    public int checkGroup(int groupId) {
        return hasMembers(".AppData/WelraLin/ATOK/Sync/" + groupName(groupId) + "/mobile");
    }

    /**
     * Uploads the given entry's toLine text as terminal-<key>.tsv in the Sync folder. It writes
     * the parameter, not the terminal field, and returns 11 without a request when the key is
     * invalid.
     */
    public int writeTerminalFile(GroupEntry terminal) {
        int errorCode;
        
        if (terminal.hasValidKey()) {
            String path = ".AppData/WelraLin/ATOK/Sync/terminal-" + terminal.getKey() + ".tsv";
            String gid = terminal.toLine();
            
            errorCode = writeFile(path, gid);
        } else
            errorCode = 11;
        
        return errorCode;
    }

    public void setTerminal(GroupEntry terminal) {
        this.terminal = terminal;
    }

    public final int getGroupId() {
        return groupId;
    }

    public void setGroupId(int newId) {
        groupId = newId;
    }

    public final int getCategory() {
        return category;
    }

    public void setCategory(int newCategory) {
        category = newCategory;
    }

    public final HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Lists keys in the current group's folder for the given category, or for the client's own
     * category when the argument is null or empty. For example, group 3 with category 4 lists
     * ".../Sync/group3/mobile". With flip set, each name has its ".tmp" suffix swapped. Returns 1
     * with the keys, 18 when no valid key is found, or the failure code from fetchFileList.
     */
    public Tuple<Integer, List<String>> listFiles(boolean flip, String category) {
        List<String> members = new ArrayList<String>();
        String folder = ".AppData/WelraLin/ATOK/Sync/" + groupName(getGroupId()) + "/" + (TextUtils.isEmpty(category) ? categoryName(getCategory()) : category);
        
        Tuple<Integer, String[]> list = fetchFileList(folder);
        int errorCode = list.first.intValue();
        
        Tuple<Integer, List<String>> fileTuple;
        
        if (errorCode == 1) {
            
            String[] lines = list.second;
            String text = "";
            
            // An empty or null body returns the one-argument tuple with code 1, unlike the 18
            // returned when lines exist but none holds a member tag.
            if (lines == null || lines.length == 0)
                fileTuple = new Tuple<Integer, List<String>>(errorCode);
            else {
                // Only the first line containing a member tag is scanned; tags on later lines are
                // not read.
                for (String line : lines)
                    if (line.contains("<vfs:member")) {
                        text = line;
                        break;
                    }
                
                if (TextUtils.isEmpty(text))
                    fileTuple = new Tuple<Integer, List<String>>(18);
                else {
                    // Captures each member's href, and each match is then cut down to its part
                    // below folder.
                    Matcher memberTag = Pattern.compile("<vfs:member\\s+xlink:href=\"([^\"]*)\"").matcher(text);
                    Pattern dotTmp = Pattern.compile("\\.tmp$");
                    String relName;
                    
                    int after = 0;
                    
                    // Resuming each search from the end of the previous match visits every tag in
                    // the line once.
                    while (memberTag.find(after)) {
                        relName = relativePath(memberTag.group(1), folder);
                        
                        // For example, "abc.tmp" becomes "abc", and "abc" becomes "abc.tmp".
                        if (flip) {
                            if (dotTmp.matcher(relName).find())
                                relName = relName.substring(0, relName.length() - 4);
                            else
                                relName += ".tmp";
                        }
                        
                        // Names that fail SyncFileInfo.isValidKey are skipped, so a listing whose
                        // members all fail ends in 18.
                        if (SyncFileInfo.isValidKey(relName))
                            members.add(relName);
                        
                        after = memberTag.end();
                    }
                    
                    fileTuple = members.size() > 0 ? new Tuple<Integer, List<String>>(Integer
                            .valueOf(1), members) : new Tuple<Integer, List<String>>(18);
                }
            }
        } else
            fileTuple = new Tuple<Integer, List<String>>(errorCode);
        
        return fileTuple;
    }

    /**
     * Requests the path under the account location with verb 1. Returns code 1 with the body lines
     * on HTTP 200, 18 on 404, 6 on other statuses, 7 when there is no response, and 12 without a
     * request when no location is stored.
     */
    private Tuple<Integer, String[]> fetchFileList(String path) {
        int errorCode;
        Tuple<Integer, String[]> listTuple;
        
        String vfsBase = account.getLocation();
        
        if (vfsBase.length() != 0)
        {
            Tuple<Integer, RequestData> response = request(vfsBase + path, 1);
            RequestData request;
            
            switch (response.first.intValue())
            {
                case 3:
                    errorCode = 2;
                    listTuple = new Tuple<Integer, String[]>(errorCode, null);
                    break;
                case 4:
                    errorCode = 13;
                    listTuple = new Tuple<Integer, String[]>(errorCode, null);
                    break;
                case 6:
                    errorCode = 8;
                    listTuple = new Tuple<Integer, String[]>(errorCode, null);
                    break;
                case 9:
                    errorCode = 7;
                    listTuple = new Tuple<Integer, String[]>(errorCode, null);
                    break;
                default:
                    if ((request = response.second) == null)
                        listTuple = new Tuple<Integer, String[]>(7);
                    else
                    {
                        switch (request.getHttpCode())
                        {
                            case 200:
                                errorCode = 1;
                                // A 200 body is read as an array of lines.
                                String[] lines = (String[]) request.getResponseBody();
                                listTuple = new Tuple<Integer, String[]>(errorCode, lines);
                                break;
                            case 404:
                                listTuple = new Tuple<Integer, String[]>(18);
                                break;
                            default:
                                listTuple = new Tuple<Integer, String[]>(6);
                                break;
                        }
                    }
                    break;
            }
        } else
            listTuple = new Tuple<Integer, String[]>(12, null);
        
        return listTuple;
    }

    /**
     * Uses the client's current category name; for example, category 2 gives "env".
     */
    public int syncFile(FileSyncTask toTransfer) {
        return syncFileTo(toTransfer, categoryName(getCategory()));
    }

    /**
     * Transfers toTransfer at ".../group<N>/<category>/<key>/content" under the account location
     * and then copies the final byte counts into the task. Returns 12 without a request when no
     * location is stored.
     */
    public int syncFileTo(FileSyncTask toTransfer, String category) {
        int errorCode;
        String uid = account.getTitle();
        String token = account.getValue();
        
        String vfsBase = account.getLocation();
        
        if (vfsBase.length() == 0)
            errorCode = 12;
        else
        {
            String path = ".AppData/WelraLin/ATOK/Sync/" + groupName(getGroupId()) + "/" + category + "/" + toTransfer.getPath() + "/content";
            HttpClient clone = new HttpClient(httpClient);
            ArrayList<String> headerLines = new ArrayList<String>();
            ArrayList<String> headers = new ArrayList<String>();
            String what = toTransfer.getName();
            RequestData request = new RequestData(1, vfsBase + path, headerLines, "", 0, headers, what);
            
            // Assigned before execute so that, while the call runs, the task's getDone, getTotal
            // and joinTimeout reach this instance rather than the shared client.
            toTransfer.httpClient = clone;
            clone.setCredentials(uid, token);
    
            Tuple<Integer, RequestData> response = clone.execute(request, 5);
            
            // The counts are kept in the task's own fields, which getTotal and getDone fall back
            // on when the task's httpClient is null.
            toTransfer.total = clone.getBytesSent();
            toTransfer.done = clone.getBytesReceived();
            
            // Besides the usual transport codes, 8 maps to 10, 10 to 21 and 11 to 23. FileSyncTask
            // turns 10, 21 and 23 into actions 11, 14 and 15.
            switch (response.first.intValue()) {
            case 3:
                errorCode = 2;
                break;
            case 4:
                errorCode = 13;
                break;
            case 6:
                errorCode = 8;
                break;
            case 8:
                errorCode = 10;
                break;
            case 9:
                errorCode = 7;
                break;
            case 10:
                errorCode = 21;
                break;
            case 11:
                errorCode = 23;
                break;
            default:
                if (response.second != null) {
                    int httpCode = response.second.getHttpCode();
                    
                    switch (httpCode) {
                    case 200:
                        errorCode = 1;
                        break;
                    case 404:
                        errorCode = 18;
                        break;
                    default:
                        errorCode = 6;
                        break;
                    }
                } else
                    errorCode = 7;
                break;
            }
        }
        
        return errorCode;
    }

    /**
     * Sends verb 8 to the path. Both 201 and 405 count as success (1); other statuses give 6, no
     * response gives 7, and no stored location gives 12.
     */
    private int deleteRemote(String path)
    {
        int errorCode;
        
        String vfsBase = account.getLocation();
        
        if (vfsBase.length() == 0)
            errorCode = 12;
        else
        {
            Tuple<Integer, RequestData> response = request(vfsBase + path, 8);
            RequestData request;
            
            switch (response.first.intValue())
            {
                case 3:
                    errorCode = 2;
                    break;
                case 4:
                    errorCode = 13;
                    break;
                case 6:
                    errorCode = 8;
                    break;
                case 9:
                    errorCode = 7;
                    break;
                default:
                    if ((request = response.second) == null)
                        errorCode = 7;
                    else
                    {
                        switch (request.getHttpCode())
                        {
                            case 201:
                            case 405:
                                errorCode = 1;
                                break;
                            default:
                                errorCode = 6;
                                break;
                        }
                    }
                    break;
            }
        }
        
        return errorCode;
    }

    /**
     * Lists the path and returns 1 when the first line containing "<vfs:member" has a member tag
     * followed by whitespace. A 200 body without such a tag gives 18, 404 gives 10, other statuses
     * give 6, and no location gives 12.
     */
    private int hasMembers(String path)
    {
        int errorCode;
        String vfsBase, alas;
        String[] lines;
        
        vfsBase = account.getLocation();
        
        if (vfsBase.length() == 0)
            errorCode = 12;
        else
        {
            Tuple<Integer, RequestData> response = request(vfsBase + path, 1);
            RequestData request;
            
            switch (response.first.intValue())
            {
                case 3:
                    errorCode = 2;
                    break;
                case 4:
                    errorCode = 13;
                    break;
                case 6:
                    errorCode = 8;
                    break;
                case 9:
                    errorCode = 7;
                    break;
                default:
                    if ((request = response.second) == null)
                        errorCode = 7;
                    else
                    {
                        switch (request.getHttpCode())
                        {
                            case 200:
                                lines = (String[]) request.getResponseBody();
                                errorCode = 18;
                                for (String line : lines)
                                    if (line.contains("<vfs:member"))
                                    {
                                        alas = line;
                                        
                                        // The line already contains "<vfs:member", so this check
                                        // only rejects it when no whitespace follows. For example,
                                        // "<vfs:members>" leaves the result at 18.
                                        Matcher memberTag = Pattern.compile("<vfs:member\\s").matcher(alas);
                                        
                                        if (memberTag.find())
                                            errorCode = 1;
                                        
                                        break;
                                    }
                                break;
                            case 404:
                                errorCode = 10;
                                break;
                            default:
                                errorCode = 6;
                                break;
                        }
                    }
                    break;
            }
        }
        
        return errorCode;
    }

    /**
     * Encodes the text with the platform default charset before uploading.
     */
    private int writeFile(String path, String text)
    {
        int errorCode;
        byte[] body = text.getBytes();
        
        errorCode = uploadBytes(path, body);
        
        return errorCode;
    }

    /**
     * Sends the body with verb 3. Statuses 201 and 204 count as success (1); other statuses give
     * 6, no response gives 7, and no stored location gives 12.
     */
    private int uploadBytes(String path, byte[] body)
    {
        int errorCode;
        
        String vfsBase = account.getLocation();
        
        if (vfsBase.length() == 0)
            errorCode = 12;
        else
        {
            Tuple<Integer, RequestData> response = send(vfsBase + path, 3, body);
            RequestData request;
            
            switch (response.first.intValue())
            {
                case 3:
                    errorCode = 2;
                    break;
                case 4:
                    errorCode = 13;
                    break;
                case 6:
                    errorCode = 8;
                    break;
                case 9:
                    errorCode = 7;
                    break;
                default:
                    if ((request = response.second) == null)
                        errorCode = 7;
                    else
                    {
                        switch (request.getHttpCode())
                        {
                            case 201:
                            case 204:
                                errorCode = 1;
                                break;
                            default:
                                errorCode = 6;
                                break;
                        }
                    }
                    break;
            }
        }
        
        return errorCode;
    }

    /**
     * Same as send, with an empty body.
     */
    private Tuple<Integer, RequestData> request(String address, int verb)
    {
        byte[] message = new byte[0];
        return send(address, verb, message);
    }

    /**
     * Each call builds its own HttpClient from the shared one and applies the stored account's
     * credentials to that instance.
     */
    private Tuple<Integer, RequestData> send(String address, int verb, byte[] body)
    {
        HttpClient clone = new HttpClient(httpClient);
        ArrayList<String> headerLines = new ArrayList<String>(1);
        ArrayList<String> headers = new ArrayList<String>(1);
        RequestData request = new RequestData(verb, address, headerLines, body, 0, headers, "");
        
        clone.setCredentials(account.getTitle(), account.getValue());
        
        Tuple<Integer, RequestData> response = clone.execute(request, 1);
        
        return response;
    }

    /**
     * True only for non-empty text whose UTF-8 byte count equals its char count. For example,
     * "abc" gives 3 chars and 3 bytes, while "é" gives 1 char but 2 bytes. The exception cannot
     * occur, because every Java platform must support UTF-8.
     */
    private static boolean isAscii(String text) {
        boolean result = false;
        
        try {
            int textLength = text.length();
            if (textLength == text.getBytes("UTF-8").length && textLength != 0)
                result = true;
        } catch (UnsupportedEncodingException unlikely) {
            // ignore.
        }
        
        return result;
    }

    /**
     * Returns the group of the first header that wholly matches the pattern, and later matches are
     * ignored. When no header matches, the result is false with an empty string.
     */
    private static Tuple<Boolean, String> matchFirstGroup(ArrayList<String> headers, Pattern pattern) {
        Matcher tag;
        StringBuilder sb = new StringBuilder();
        
        boolean found = false;
        
        for (String header : headers)
            if ((tag = pattern.matcher(header)).matches()) {
                sb.append(tag.group(1));
                found = true;
                break;
            }

        return new Tuple<Boolean, String>(Boolean.valueOf(found), sb.toString());
    }

    /**
     * Builds a candidate account from three response headers, matched case-insensitively: the
     * username header, the session cookie value, and Location as the new base. They are checked in
     * that order, and all three must be present, or the result is false with an empty account. The
     * cookie capture allows zero hex digits, so the token format is not checked here.
     */
    private static Tuple<Boolean, SyncAccount> parseHeaders(ArrayList<String> headers) {
        Tuple<Boolean, SyncAccount> info;
        
        Pattern userTag = Pattern.compile("^X-JS-IdiskUsername:\\s*(.*)\\s*$", Pattern.CASE_INSENSITIVE);
        Pattern dnaTag = Pattern.compile("^Set-Cookie:\\s*idisk_session=([0-9a-f]*).*$", Pattern.CASE_INSENSITIVE);
        Pattern vfsTag = Pattern.compile("^Location:\\s*(.*)$", Pattern.CASE_INSENSITIVE);
        
        SyncAccount sandbox = new SyncAccount("", "", "");
        
        Tuple<Boolean, String> usernameInfo = matchFirstGroup(headers, userTag);
        
        if (usernameInfo.first.booleanValue()) {
            String newUsername = usernameInfo.second;
            Tuple<Boolean, String> sessionIdInfo = matchFirstGroup(headers, dnaTag);
            
            if (sessionIdInfo.first.booleanValue())
            {
                String newSessionId = sessionIdInfo.second;
                Tuple<Boolean, String> vfsBaseInfo = matchFirstGroup(headers, vfsTag);
                
                if (vfsBaseInfo.first.booleanValue())
                {
                    String newVfsBase = vfsBaseInfo.second;
                    SyncAccount newAccount = new SyncAccount(newUsername, newSessionId, newVfsBase);
                    info = new Tuple<Boolean, SyncAccount>(Boolean.valueOf(true), newAccount);
                }
                else
                    info = new Tuple<Boolean, SyncAccount>(Boolean.valueOf(false), sandbox);
            }
            else
                info = new Tuple<Boolean, SyncAccount>(Boolean.valueOf(false), sandbox);
        }
        else
            info = new Tuple<Boolean, SyncAccount>(Boolean.valueOf(false), sandbox);
        
        return info;
    }

    /**
     * For example, 3 gives "group3".
     */
    private static String groupName(int group)
    {
        return "group" + Integer.toString(group);
    }

    /**
     * Maps 1 through 5 to folder names. Any other value, including 0 and negative numbers, falls
     * back to "dic" just like 1.
     */
    private static String categoryName(int category)
    {
        String name;
        switch (category)
        {
            case 1:
                name = "dic";
                break;
            case 2:
                name = "env";
                break;
            case 3:
                name = "favorite";
                break;
            case 4:
                name = "mobile";
                break;
            case 5:
                name = "tango";
                break;
            default:
                name = "dic";
                break;
        }
        return name;
    }

    /**
     * Returns the part of uri after the first occurrence of baseDir, with one leading and one
     * trailing slash removed, or "" when baseDir does not occur.
     */
    private static String relativePath(String uri, String baseDir) {
        int found = uri.indexOf(baseDir);
        String relativePath;

        if (found == -1)
            relativePath = "";
        else {
            StringBuilder sb;
            relativePath = uri.substring(found + baseDir.length());

            sb = new StringBuilder(relativePath);

            // For example, a uri ending "group3/dic/abc/" with baseDir ending "group3/dic" leaves
            // "/abc/". Deleting index 0 leaves "abc/" in both sb and relativePath, and the next
            // deletion at index 3 yields "abc". The second deletion's index is only right because
            // sb and relativePath hold the same text at that point.
            if (relativePath.length() != 0 && relativePath.charAt(0) == '/')
                relativePath = sb.deleteCharAt(0).toString();

            if (relativePath.length() != 0 && relativePath.charAt(relativePath.length() - 1) == '/')
                relativePath = sb.deleteCharAt(relativePath.length() - 1).toString();
        }
        return relativePath;
    }
}
