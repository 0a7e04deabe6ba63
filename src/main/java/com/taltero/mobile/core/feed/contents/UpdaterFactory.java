package com.taltero.mobile.core.feed.contents;

import android.content.Context;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.feed.FeedWordStore;

import java.util.ArrayList;
import java.util.List;

public final class UpdaterFactory {
	
	/**
	 * Every type, known or not, yields UpdaterImpl. The assert fires only with assertions enabled.
	 */
	public static Updater create(final int type,
			Context context) {
		Updater updater;
		switch (type) {
		case 1:
			updater = new UpdaterImpl(context);
			break;
		default:
			assert false;
			updater = new UpdaterImpl(context);
		}
		return updater;
	}
	
	
	// Basic express behavior
	//
	static final class UpdaterImpl implements Updater {
		
		// Applies updater mechanism
		private Context appContext;

		// Temporary contents editor
		private FeedStore settings;

		// dao for persistent aux dic
		//
		private FeedWordStore auxDic;
		/**
		 * auxDic and editor live from prepare to finish. baseTime stays for the life of the
		 * instance once set.
		 */
		private FeedStore.Editor editor;

		// update time
		//
		private long baseTime;
		
		UpdaterImpl(Context context) {
			// The application context is kept so the updater does not hold a shorter-lived
			// Context.
			this.appContext = context.getApplicationContext();
		}

		@Override
		public ItemList update(List<MergedContent> genres,
				FeedListeners listeners) {
			// If the preferences request it,
			// recreate dic file.
			//
			this.settings = FeedStore.getInstance(appContext);
			FeedPreferences pref = FeedPreferences.create(appContext);
			// The flag is cleared only after recreation succeeds, so a failure retries on the next
			// update.
			if (pref.needsRecreateDic()) {
				// try recreating dic file
				listeners.notifyStatus(4);
				int status = this.recreateDic(genres, listeners);
				if (status != 0) {
					// Recreation errors (304 or 303) end the run before any genre.
					return new ItemList(status, new ArrayList<StatusItem>());
				}
				pref.edit().setNeedRecreateDic(false).commit();
				listeners.notifyStatus(3);
			}
			return new ItemList(0, new ArrayList<StatusItem>());
		}

		@Override
		public StatusItem prepare(String uid) {
			// Initialize temporary contents
			//
			this.auxDic = FeedWordStore.open(appContext);
			if (this.auxDic == null) {
				// aux dic could not be read
				return new StatusItem(302);
			}
			this.editor = this.settings.openEditor();
			if (this.editor == null) {
				// settings db is busy
				return new StatusItem(301);
			}
			
			// assign genre's context
			if (this.baseTime <= 0L) {
				// Set only on the first prepare, so every genre after it shares one update record.
				this.baseTime = this.editor.insertUpdate(System.currentTimeMillis());
			}
			return new StatusItem(0);
		}

		@Override
		public StatusItem verifyGenre(FeedItem item, StatusItem last) {
			StatusItem result;
			if (item == null) {
				result = new StatusItem(400);
				return result;
			}
			// Record the received feed
			boolean status = this.editor.replaceReceivedContent(item, this.baseTime);
			if (!status) {
				result = new StatusItem(400);
				return result;
			}
			// now returning result
			return last;
		}

		@Override
		public StatusItem finish(String uid, StatusItem last) {
			boolean save = last.isSuccess();
			try {
				// is last status include error?
				if (!save) {
					return last;
				}
				// Save the dic first, then mark the
				// settings successful.
				//
				save = this.auxDic.save(this.appContext);
				// If the dic save fails, 303 is returned and the editor closes without
				// markSuccessful.
				if (!save) {
					return new StatusItem(303);
				}
				this.editor.markSuccessful();
				return last;
				
			} finally {
				// clean temporary files and resources
				//
				if (this.editor != null) {
					this.editor.close();
				}
				this.auxDic = null;
				this.editor = null;
			}
		}

		@Override
		public ItemList release(ItemList last) {
			// release global contexts
			//
			this.appContext = null;
			this.settings = null;
			return last;
		}

		@Override
		public int addWord(final String uid, final WordInfo info) {
			// insert into persistent dic
			//
			int status = this.auxDic.addWord(info.toWord());
			// -6 counts as success, and the word is still recorded in settings. -1 gives 304.
			// Other negatives are logged and give 0 without a settings record.
			if ((status < 0) && (status != -6)) {
				if (status == -1) {
					return 304;
				} else if (status < 0) {
					LogGuard.checkObjectError("Express",
							"#" + String.valueOf(status) + " UpdaterMethod.addWord() was failed.");
				}
			} else {
				// record the word in the settings
				//
				boolean saved = this.editor.insertWord(uid, info, this.baseTime);
				if (!saved) {
					return 300;
				}
			}
			return 0;
		}

		@Override
		public int removeWord(String uid, WordInfo info) {
			// hit check
			//
			boolean hitFlag = this.editor.deleteWord(uid, info);
			// The dic entry is removed only when the settings no longer hold the word for any
			// genre.
			if (hitFlag) {
				Word word = info.toWord();
				if (!this.settings.containsWord(word)) {
					// no other genre holds the word
					//
					if (!this.auxDic.removeWord(word)) {
						// dic and db are out of sync
						LogGuard.checkObjectError("Express", "UpdaterMethod.removeWord() was failed. Propably unsync between dic and db.");
						
						// request recreating the dic
						FeedPreferences.create(this.appContext)
						.edit().setNeedRecreateDic(true).commit();
					}
				}
			}
			return 0;
		}

		@Override
		public int replaceWord(String uid, WordInfo info) {
			// delete
			//
			this.removeWord(uid, info);
			
			// insert
			//
			return this.addWord(uid, info);
		}
		
		// reconstruct dic file from genres
		//
		private int recreateDic(List<MergedContent> loaded, FeedListeners listeners) {
			// select enabled genres
			//
			List<MergedContent> enabled = this.selectEnabled(loaded);

			// create dao
			FeedWordStore auxDic;
			// Rebuilt from empty using only the enabled genres' words in settings. A null word
			// list is skipped.
			auxDic = FeedWordStore.createEmpty(this.appContext);
			
			// append valid words
			//
			for (MergedContent genre : enabled) {
				listeners.notifyItemChanged(4, genre);
				List<Word> overheadList = this.settings.getWords(genre.getUid());
				if (overheadList == null) {
					continue;
				}
				int count = overheadList.size();
				for (int index = 0; index < count; index++) {
					// Stops at the first full dic, and the store is not saved.
					if (!this.putWord(overheadList.get(index), auxDic, "Recreate Dic")) {
						return 304;
					}
				}
			}

			// ***** persist on storage *****
			//
			if (!auxDic.save(this.appContext)) {
				LogGuard.checkObjectInfo("Express", "Recreate Dic: AuxDicEditor.makeDic() was failed.");
				return 303;
			}
			return 0;
		}

		// select enabled genres
		//
		private List<MergedContent> selectEnabled(List<MergedContent> genres) {
			List<MergedContent> enabled = new ArrayList<MergedContent>();
			for (MergedContent genre : genres) {
				if (genre.isEnabled()) {
					enabled.add(genre);
				}
			}
			return enabled;
		}

		// encapsulate feeds-words putting
		//
		private boolean putWord(Word word, FeedWordStore auxDic, String tag) {
			boolean result = true;
			int status = auxDic.addWord(word);
			if (status < 0) {
				LogGuard.checkObjectError("Express",
						tag + ": #" + String.valueOf(status) +
						" AuxDicEditor.put() was failed.");
				// Only -1 fails. Other negatives are logged and the word is skipped.
				if (status == -1) {
					// dic is full
					result = false;
				}
			}
			return result;
		}

	}

}
