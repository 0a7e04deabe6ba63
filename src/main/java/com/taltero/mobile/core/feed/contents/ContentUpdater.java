package com.taltero.mobile.core.feed.contents;

import android.content.Context;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.feed.xml.CloudSessionManager;
import com.taltero.mobile.core.feed.xml.ExtendedFeed;
import com.taltero.mobile.core.feed.xml.FeedDownloadTask;
import com.taltero.mobile.core.feed.xml.FeedFetchTask;
import com.taltero.mobile.core.feed.xml.WordFeedSource;
import com.taltero.mobile.core.feed.xml.WordFeedTask;
import com.taltero.mobile.core.feed.xml.WordListEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * dataSource and context are set only while update() runs, and the helpers read them. Calls on one
 * instance must therefore not overlap.
 */
public final class ContentUpdater {
	
	// Applies updater mechanism
	private Updater updater;
	private CloudSessionManager dataSource;
	private Context context;

	public ContentUpdater(Updater updater) {
		assert updater != null;
		this.updater = updater;
	}
	
	// Update dic content and metadata provides by
	// this feed reader.
	//
	public ItemList update(List<MergedContent> genres,
			CloudSessionManager dataSource, Context context,
			FeedListeners listeners) {
		final List<StatusItem> results = new ArrayList<StatusItem>();
		this.dataSource = dataSource;
		this.context = context;
		// Runs before any genre is touched. A failed preparation is returned as is.
		ItemList preparation = this.updater.update(genres, listeners);
		if (!preparation.isSuccess()) {
			return preparation;
		}
		// Code 0 means success. A non-null failed list takes precedence over this one below.
		ItemList finished = new ItemList(0, results);
		ItemList failed = null;
		try {
			// detect genres without received feeds
			//
			if (!ContentUpdater.hasTargetedGenre(genres)) {
				failed = new ItemList(402, results);
			// detect unchecked enabled genres
			//
			} else if (!ContentUpdater.hasEnabledGenre(genres)) {
				failed = new ItemList(401, results);
			} else {
				// selected changeable genres
				//
				final List<MergedContent> selected = ContentUpdater.selectUpdatable(genres);
				if (selected.size() == 0) {
					// no more changes
					//
					failed = new ItemList(1, results);
				} else {
					// start update loop
					//
					for (MergedContent genre : selected) {
						// check interruption request
						//
						if (Thread.interrupted()) {
							// Thread.interrupted() clears the flag, so each interrupt is seen by
							// one check only. The loop ends with code 2 and the results gathered
							// so far.
							finished = new ItemList(2, results);
							break;
						}
						// update single genre
						//
						listeners.notifyItemChanged(3, genre);
						StatusItem status = this.updateGenre(genre);
						// The first failing genre stops the loop; genres already in results stay
						// applied.
						if (!status.isSuccess()) {
							// error
							failed = new ItemList(status.kind, results);
							break;
						}
						results.add(status);
					}
				}
			}
		} catch (Exception e) {
			// An exception gives 400. If failed was already set, failed still wins.
			finished = new ItemList(400, results);
		} catch (Error e) {
			// Errors release and clear the fields before they are rethrown.
			this.updater.release(finished);
			this.dataSource = null;
			this.context = null;
			throw e;
		}
		ItemList result;
		if (failed != null) {
			// release's return is ignored here; only the success path lets release replace the
			// result.
			this.updater.release(failed);
			result = failed;
		} else {
			result = this.updater.release(finished);
		}
		// release global contexts
		//
		this.dataSource = null;
		this.context = null;
		return result;
	}
	
	// Update single genre data source
	//
	private StatusItem updateGenre(MergedContent genre) {
		// A selected genre may still lack a received feed.
		if (genre.getReceived() == null) {
			return new StatusItem(400);
		}
		
		// Checked before prepare, so nothing is opened that would need finish.
		if (!ContentUpdater.matchesSerial(genre)) {
			// The serial of the local content differs from the received feed.
			return new StatusItem(206);
		}

		// preparation for update
		//
		StatusItem result = this.updater.prepare(genre.getUid());
		boolean fetched = false;
		try {
			if (result.isSuccess()) {
				// collect fetch uriList (fetching can be interrupted)
				//
				List<String> uriList = new ArrayList<String>();
				result = this.collectContentUrls(genre, uriList);
				if (result.isSuccess()) {
					// fetch term entry (each request can be
					// interrupted or end with an error)
					//
					result = this.processWordSources(genre.getUid(), uriList);
					if (result.isSuccess()) {
						result = this.updater.verifyGenre(genre.getReceived(), result);
					}
					// Set once URL collection succeeds, whatever the word processing returned.
					fetched = true;
				}
			}
		} catch (Exception e) {
			LogGuard.checkObjectThrowableDebug("Express",
					"Updater#updateContent() was failed.", e);
			// finish sees the status from before the exception, but 400 is returned.
			this.updater.finish(genre.getUid(), result);
			return new StatusItem(400);
		} catch (Error e) {
			this.updater.finish(genre.getUid(), result);
			throw e;
		}
		// revert resources (DB, lock, files, etc...)
		//
		if (!fetched) {
			// keep the error of the failed step
			this.updater.finish(genre.getUid(), result);
			// finish's return is dropped, so the earlier error code is reported. On the fetched
			// path finish may replace the result, for example with 303.
			return result;
		}
		return this.updater.finish(genre.getUid(), result);
	}
	
	// Collect feed urls
	//
	private StatusItem collectContentUrls(MergedContent genre, List<String> uriList) {
		// Phase I: Collect feed-entry
		// if entry accessible => success
		//
		StatusItem collect;
		List<FeedEntry> feedList = new ArrayList<FeedEntry>();
		collect = this.parseFeedIndex(genre, feedList);
		if (!collect.isSuccess()) {
			return collect;
		}

		// Phase II: collect feed urls
		//
		final Content local = genre.getContent();
		FeedEntry entry;
		// No local content or no update time means a full import. The first "ALL" entry is used,
		// or else every entry.
		if ((local == null) || (local.getUpdatedTime() <= 0L)) {
			// select latest "ALL"
			entry = ContentUpdater.findReady(feedList);
			if (entry == null) {
				// no "ALL" entry: use all entries
				for (FeedEntry innerFeed : feedList) {
					assert !innerFeed.isAll();
					collect = this.processFeedEntry(genre, innerFeed, uriList);
					if (!collect.isSuccess()) {
						return collect;
					}
				}
			} else {
				collect = this.processFeedEntry(genre, entry, uriList);
				if (!collect.isSuccess()) {
					return collect;
				}
			}
		} else {
			// select entries newer than the last update
			final long lastUpdate = local.getUpdatedTime();
			for (FeedEntry item : feedList) {
				if (item.isAll()) {
					// skip all entry
					continue;
				}
				if (item.time > lastUpdate) {
					// select diffs
					collect = this.processFeedEntry(genre, item, uriList);
					if (!collect.isSuccess()) {
						return collect;
					}
				}
			}
		}
		
		// Phase III: success!
		// All requests are success.
		collect = new StatusItem(0);
		return collect;
	}
	
	// Parse entry contents
	//
	private StatusItem processFeedEntry(final MergedContent genre,
			final FeedEntry entry, List<String> uriList) {
		// build url
		//
		final String url = PathUtils.join(
				PathUtils.getDirectoryPath(
						ContentUpdater.buildUrl(
								this.dataSource.getCloudConfig(),
								genre.getReceived())),
				entry.url);
		// The temp file is deleted in finally whether the request succeeds, fails or throws.
		final File file = FeedFiles.getTempFile(this.context);
		WordFeedTask feedRequest = this.dataSource.createPutRequest(url, file.getAbsolutePath());
		RowCursor contents = new RowCursor(feedRequest);
		try {
			StatusItem status;
			contents.waitForReady();
			// The request status is checked first, then the cursor's own success flag, whose error
			// goes through StatusCodes.mapLevel.
			status = StatusItem.fromStatus(contents);
			if (!status.isSuccess()) {
				return status;
			}
			if (!contents.loadResult()) {
				return new StatusItem(StatusCodes.mapLevel(
						contents.getResultCode()));
			}
			// collect all items
			//
			final List<WordListEntry> storage = new ArrayList<WordListEntry>();
			storage.addAll(contents.readAll());
			// normalize source uri and push into list
			//
			final String directory = PathUtils.getDirectoryPath(url);
			for (WordListEntry item : storage) {
				// On interrupt, uriList may already hold part of this entry list.
				if (Thread.interrupted()) {
					return new StatusItem(2);
				}
				// href is joined to the directory of this list's url.
				String uri = (String) item.getLink().getHeaders().get("href");
				uriList.add(PathUtils.join(directory, uri));
			}
			return new StatusItem(0);
		} finally {
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	// Collect all feed index items from xml feed index
	//
	private StatusItem parseFeedIndex(MergedContent genre, List<FeedEntry> feedList) {
		final String url = ContentUpdater.buildUrl(
				this.dataSource.getCloudConfig(),
				genre.getReceived());
		
		final File file = FeedFiles.getTempFile(this.context);
		FeedDownloadTask feed = this.dataSource.createPostRequest(url, file.getAbsolutePath());
		FeedCursor reader = new FeedCursor(feed);
		try {
			StatusItem status;
			reader.waitForReady();
			status = StatusItem.fromStatus(reader);
			if (!status.isSuccess()) {
				return status;
			}
			if (!reader.loadResult()) {
				return new StatusItem(StatusCodes.mapLevel(
						reader.getResultCode()));
			}
			feedList.addAll(reader.readAll());
			status = new StatusItem(0);
			return status;
		} finally {
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	// Process incremental sources
	//
	private StatusItem processWordSources(final String uid,
			List<String> uriList) {
		StatusItem result = new StatusItem(0);
		for (String uri : uriList) {
			if (Thread.interrupted()) {
				result = new StatusItem(2);
				break;
			}
			// Each uri gets its own temp file, deleted after that uri is processed.
			final File file = FeedFiles.getTempFile(this.context);
			final FeedFetchTask fetcher = this.dataSource.createFeedFetch(uri, file.getAbsolutePath());
			final EntryCursor entryReader = new EntryCursor(fetcher);
			try {
				entryReader.waitForReady();
				result = StatusItem.fromStatus(entryReader);
				if (!result.isSuccess()) {
					// network error
					break;
				}
				if (!entryReader.loadResult()) {
					// parse error
					result = new StatusItem(
							StatusCodes.mapLevel(entryReader.getResultCode()));
					break;
				}
				WordFeedSource source = null;
				try {
					source = entryReader.getEntry();
					if (source != null) {
						result = this.processEntryList(uid, source);
					}
				} finally {
					// a missing source or a failed result ends the loop
					// and drops any pending exception
					if (source == null) {
						// like an invalid xml format
						result = new StatusItem(206);
						break;
					}
					// Runs even when processEntryList threw, so the source is closed on every
					// non-null path.
					source.reset();
					if (!result.isSuccess()) {
						break;
					}
				}
			} finally {
				if (file.exists()) {
					file.delete();
				}
			}
		}
		return result;
	}
	
	// Apply each entry of the word source
	//
	private StatusItem processEntryList(final String uid,
			WordFeedSource entry) {
		StatusItem result = new StatusItem(0);
		// Interruption is checked after next(), so one item is consumed without being applied.
		while (entry.hasNext()) {
			ExtendedFeed source = entry.getEntry();
			if (Thread.interrupted()) {
				// return without committing 
				return new StatusItem(2);
			}
			// prepare for request
			//
			ResultRecord request = ResultRecord.fromRequest(
					source, this.context);
			// do request
			//
			StatusItem status = this.applyAction(uid, request);
			// 305 is skipped and the loop goes on. Any other failure stops the remaining entries.
			if (!status.isSuccess() && (status.kind != 305)) {
				// critical error
				return status;
			}
		}
		return result;
	}
	
	// Apply a single word action to the genre
	//
	private StatusItem applyAction(final String uid,
			ResultRecord tele) {
		int status;
		// 1 adds, 2 removes, 3 replaces. Any other code gives 400; the assert fires only with
		// assertions enabled.
		switch (tele.code) {
		case 1:
			status = this.updater.addWord(uid, tele.data);
			break;
		case 2:
			status = this.updater.removeWord(uid, tele.data);
			break;
		case 3:
			status = this.updater.replaceWord(uid, tele.data);
			break;
		default:
			assert false;
			status = 400;
			break;
		}
		return new StatusItem(status);
	}

	// Compare serial of local and server
	//
	private static boolean matchesSerial(MergedContent genre) {
		final FeedItem recieved = genre.getReceived();
		final Content local = genre.getContent();
		// A missing feed, missing local content or empty serial counts as a match. Otherwise the
		// local serial must equal the received summary exactly.
		if ((recieved == null) || (local == null)) {
			return true;
		}
		String serial = local.getSerial();
		if ((serial == null) || (serial.length() <= 0)) {
			return true; // no information
		}
		return serial.equals(recieved.getSummary());
	}
	
	// Check genre has updatable contents
	//
	private static boolean hasTargetedGenre(List<MergedContent> genres) {
		boolean found = false;
		for (MergedContent genre : genres) {
			if (genre.getReceived() != null) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	private static boolean hasEnabledGenre(List<MergedContent> genres) {
		boolean found = false;
		for (MergedContent genre : genres) {
			if (genre.isEnabled()) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	// Select targets
	// 
	// 1.=> enabled && (state 4 || state 3)
	//
	private static List<MergedContent> selectUpdatable(List<MergedContent> genres) {
		List<MergedContent> found = new ArrayList<MergedContent>();
		int count = genres.size();
		for (int index = 0; index < count; index++) {
			MergedContent genre = genres.get(index);
			// States 4 and 3 are the ones GenreItem ranks 1 and 2. The genre must also be enabled.
			if (genre.isEnabled() && ((genre.getState() == 4) ||
					(genre.getState() == 3))) {
				found.add(genre);
			}
		}
		return found;
	}
	
	// Construct enclosure url
	//
	private static String buildUrl(final CloudConfig config,
			final FeedItem item) {
		// The scheme follows config.secure, and the host is followed directly by the joined base
		// path and href.
		return (new StringBuilder())
		.append((config.secure) ? "https://"  : "http://")
		.append(config.host)
		.append(PathUtils.join(config.basePath, item.getHref()))
		.toString();
	}
	
	// Find ready feed
	//
	private static FeedEntry findReady(List<FeedEntry> feedList) {
		// Returns the first ALL entry in list order, or null when there is none.
		int count = feedList.size();
		
		for (int index = 0; index < count; index++) {
			FeedEntry item = feedList.get(index);
			if (item.isAll()) {
				return item;
			}
		}
		return null;
	}

}
