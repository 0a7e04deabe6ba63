/*
 * Builds the feed's content list by pairing each locally stored content with its entry in a
 * freshly downloaded index.xml. load reads the stored map from FeedStore, has loadIndex fill a
 * second map keyed by content UID, then merges the two over the union of their keys. The source
 * and session fields hold per-call state and are cleared when load returns, so an instance runs
 * one load at a time.
 */
package com.taltero.mobile.core.feed.contents;

import android.content.Context;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.feed.xml.BaseTask;
import com.taltero.mobile.core.feed.xml.CloudSessionManager;
import com.taltero.mobile.core.feed.xml.ContentItemSource;
import com.taltero.mobile.core.feed.xml.PlainFeedFetchTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads feed contents by merging the stored contents with the downloaded index.xml.
 */
public final class ContentsLoader {

    /**
     * Loads contents.
     * @param source resource source
     * @param context the current context
     * @return the result
     */
    public ContentsResult load(CloudSessionManager source, Context context) {
        this.source = source;
        // Thread.interrupted also clears the interrupt flag, so a cancelled load ends here with
        // result 2.
        if (Thread.interrupted()) {
            return new ContentsResult(2);
        }
        try {
            Map<String, Content> contentMap = FeedStore.getInstance(context).getContentMap();
            if (contentMap == null) {
                return new ContentsResult(301);
            }
            if (Thread.interrupted()) {
                return new ContentsResult(2);
            }
            Map<String, FeedItem> indexMap = new HashMap<String, FeedItem>();
            ContentsResult indexResult = loadIndex(indexMap, context);
            List<MergedContent> contentList = new ArrayList<MergedContent>();
            // If the index fails, the stored contents are still returned unmerged, carrying the
            // index result's kind.
            if (!indexResult.isSuccess()) {
                for (Content content : contentMap.values()) {
                    MergedContent merged = new MergedContent(content);
                    contentList.add(merged);
                }
                return new ContentsResult(indexResult.kind, contentList);
            }
            // A key present on only one side is passed to MergedContent.create with null for the
            // other side; a null merge drops that key and marks the whole result 3.
            boolean hasError = false;
            Set<String> keys = new HashSet<String>();
            keys.addAll(indexMap.keySet());
            keys.addAll(contentMap.keySet());
            for (String key : keys) {
                FeedItem item = indexMap.get(key);
                Content content = contentMap.get(key);
                MergedContent merged = MergedContent.create(content, item);
                if (merged == null) {
                    hasError = true;
                } else {
                    contentList.add(merged);
                }
            }
            return new ContentsResult(hasError ? 3 : 0, contentList);
        } catch (Exception e) {
            LogGuard.checkObjectThrowableDebug("Express", "ContentsLoader#loadContents() was failed.", e);
            return new ContentsResult(3);
        } finally {
            // Runs on every exit path, including the early returns.
            this.source = null;
            session = null;
        }
    }

    /**
     * Downloads index.xml to a temp file and maps each parsed FeedItem by content UID. A repeated
     * UID overwrites the earlier entry, and null items are skipped.
     */
    private ContentsResult loadIndex(Map<String, FeedItem> indexMap, Context context) {
        CloudConfig config = source.getCloudConfig();
        // For example, a basePath of feeds/a gives feeds/a/index.xml.
        String indexUrl = PathUtils.join(config.basePath, "index.xml");
        File tmpFile = FeedFiles.getTempFile(context);
        PlainFeedFetchTask request = source.newProfileRequest(tmpFile.getAbsolutePath(), indexUrl);
        // Set while the request runs and cleared once waitForReady returns.
        session = request;
        try {
            ItemCursor cursor = new ItemCursor(request);
            cursor.waitForReady();
            session = null;
            ContentsResult result = ContentsResult.fromResponse(cursor);
            if (!result.isSuccess()) {
                return result;
            }
            // loadResult is valid only after waitForReady; its failure code is passed through
            // StatusCodes.mapLevel.
            if (!cursor.loadResult()) {
                return new ContentsResult(StatusCodes.mapLevel(cursor.getResultCode()));
            }
            ContentItemSource itemReader = cursor.getItem();
            try {
                while (itemReader.hasNext()) {
                    FeedItem item = FeedItem.fromDocument(itemReader.getEntry(), config);
                    if (item != null) {
                        indexMap.put(item.getContentUid(), item);
                    }
                }
            } finally {
                if (itemReader != null) {
                    itemReader.reset();
                }
            }
            return new ContentsResult(0);
        } finally {
            session = null;
            // The temp file is removed whether parsing succeeded, failed or threw.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    private CloudSessionManager source;

    private BaseTask session;

}
