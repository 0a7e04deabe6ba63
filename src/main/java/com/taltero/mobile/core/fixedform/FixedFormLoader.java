/*
 * Imports an ffs text stream into the sentence provider, merging it with the data already stored.
 * parseFile fills categories (title to Category) and categoryOrder. mergeExisting removes titles
 * already in the database from categoryOrder and removes already stored sentences from the parsed
 * categories, then enforces the 100-category and 1000-sentence limits. buildCategoryValues inserts
 * only the remaining new titles. buildSentenceValues then re-reads every category, so the new ones
 * have ids, and attaches the parsed sentences by title. Counts and error messages gathered along
 * the way are read through the getters afterwards.
 */
package com.taltero.mobile.core.fixedform;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welralin.atokmobile.service.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.ListIterator;

public class FixedFormLoader {

	/**
	 * カテゴリー名リスト
	 * - 取り込みファイル内カテゴリー
	 * - DB内カテゴリー
	 * - 挿入されるカテゴリー
	 */
	private ArrayList<String> categoryOrder;
	
	/**
	 * カテゴリー定型句マップ（取り込みファイル内カテゴリー）
	 * - カテゴリー名をキーに
	 * - ファイル内のカテゴリーおよび定型句を保持
	 */
	private LinkedHashMap<String, Category> categories;
	
	/**
	 * エラーメッセージリスト
	 */
	private ArrayList<String> errors;
	
	/**
	 * 重複定型句数
	 * - ファイル⇔DB間
	 */
	private int duplicateCount = 0;
	
	/**
	 * カテゴリー挿入数
	 */
	private int categoryCount = 0;

	/**
	 * 定型句挿入数
	 */
	private int sentenceCount = 0;
	
	public FixedFormLoader() {
		categoryOrder = new ArrayList<String>();
		categories = new LinkedHashMap<String, Category>();
		errors = new ArrayList<String>();
	}
	
	/**
	 * ffs ファイルを読み込み DB に展開する.
	 * 
	 * @param is 取り込むffsファイル
	 * @param isOverwrite true: 上書き、 false: 追加
	 * @throws IOException
	 */
	public void importSentences(InputStream is, Context context,
			boolean isOverwrite) throws IOException {
		// Parsing completes before any provider call, so an IOException from the stream leaves the
		// database untouched.
		parseFile(is, context);
		ContentResolver cr = context.getContentResolver();
		if (isOverwrite) {
			// On overwrite, the provider's IMPORT_URI update runs before mergeExisting, so the
			// duplicate checks see the data as it stands after that call.
			cr.update(BaseSentenceProvider.IMPORT_URI, null, null, null);
		}
		// 1. 重複を削除
		mergeExisting(context);
		// 2. カテゴリーを追加
		ContentValues[] cvs = buildCategoryValues(context);
		// Categories must be inserted before buildSentenceValues runs, because that method finds
		// category ids by title. bulkInsert returns the inserted row count, which is stored as the
		// reported count.
		this.categoryCount = cr.bulkInsert(BaseSentenceProvider.CATEGORIES_URI, cvs);
		// 3. 定型句を追加
		cvs = buildSentenceValues(context);
		this.sentenceCount = cr.bulkInsert(ContentUris.withAppendedId(BaseSentenceProvider.SENTENCES_URI, 0L), cvs);
	}
	
	/**
	 * ファイルを解析 [categories] を作成.
	 * 
	 * @param is 取り込むffsファイル
	 * @throws IOException
	 */
	private void parseFile(InputStream is, Context context) throws IOException {
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder content = new StringBuilder();
		Category category = null;
		String categoryTitle = null;
		
		String line = lnr.readLine();
		while (line != null) {
			if (line.startsWith("!!")) {
				// A category is stored only when the next header arrives or the file ends.
				// saveCategory ignores a null title, so sentences placed before the first "!!"
				// line are parsed but never saved.
				saveCategory(categoryTitle, category);
				
				categoryTitle = line.substring(2);
				if (categoryTitle.length() <= 0) {
					// A bare "!!" header falls back to the fixed default category title.
					categoryTitle = "未分類";
				}
				category = new Category();
			} else if (line.startsWith("?")) {
				try {
					String body = line.substring(1);
					
					// タイトルの切り出し
					int sepPos = body.lastIndexOf('#');
					// With no '#', sepPos is -1 and substring throws IndexOutOfBoundsException,
					// which is reported below as a malformed line.
					String title = body.substring(0, sepPos);
					if (title.length() == 0) {
						this.errors.add(context.getString(R.string.err_title_length_min)
								+ "\n" + line);
						// The content lines announced by this header are not consumed here. They
						// are read as separate lines on later passes and are reported unless they
						// are blank or start with "//".
						line = lnr.readLine();
						continue;
					} else if (title.length() > 30) {
						// A title longer than 30 characters is cut to its first 30 characters
						// rather than rejected.
						title = title.substring(0, 30);
					}
					
					// 定型句本文の切り出し
					int lineCnt = Integer.parseInt(body.substring(sepPos + 1));
					content.delete(0, content.length());
					for (int i = 0; i < lineCnt; i++) {
						content.append(lnr.readLine());
						content.append('\n');
					}
					// Joins the lines as the default loader does: "x" and "y" become "x\ny".
					content.delete(content.length() - 1, content.length());
					String text = content.toString();
					if (TextUtils.isEmpty(text.trim())) {
						// A blank or whitespace-only body is replaced by the title.
						text = title;
					}
					
					if (category == null) {
						category = new Category();
					}
					
					// A sentence equal in both title and content to one already in this category
					// is counted as a duplicate and dropped.
					int index = category.indexOfSentence(title, text);
					if (index != -1) {
						// 重複取り込みはしない
						this.duplicateCount++;
					} else {
						category.addSentence(title, text);
					}
				} catch (NumberFormatException e) {
					this.errors.add(context.getString(R.string.err_ffs_number_incorrect)
								+ "\n" + line);
				} catch (IndexOutOfBoundsException e) {
					this.errors.add(context.getString(R.string.err_ffs_incorrect)
							+ "\n" + line);
				}
			} else if (!line.startsWith("//") && !TextUtils.isEmpty(line)) {
				// Any other non-empty line that does not start with "//" is reported as an error
				// and skipped.
				this.errors.add(context.getString(R.string.err_pass_sentence)
						+ "\n" + line);
			}
			line = lnr.readLine();
		}
		// Saves the last category, since no following header will flush it.
		saveCategory(categoryTitle, category);
	}
	
	/**
	 * categoryTitle をキーにして、 categories にカテゴリーを保存.
	 * 
	 * 同名カテゴリーは後者を採用、定型句はマージ
	 */
	private void saveCategory(String categoryTitle, Category category) {
		if (categoryTitle != null) {
			// A repeated title keeps the later Category object and appends the earlier one's
			// sentences that it lacks, counting the rest as duplicates. The title then moves to
			// the end of both categories and categoryOrder.
			if (categories.containsKey(categoryTitle)) {
				Category previous = categories.get(categoryTitle);
				this.duplicateCount += category.mergeFrom(previous);
				categories.remove(categoryTitle);
				categoryOrder.remove(categoryTitle);
			}
			categories.put(categoryTitle, category);
			categoryOrder.add(categoryTitle);
		}
	}
	
	/**
	 * DB 内部のカテゴリーを [categories] にマージ.
	 * 
	 * 既存カテゴリーの重複定型句を削除
	 */
	private void mergeExisting(Context context) {
		ContentResolver cr = context.getContentResolver();
			Cursor cCategory = cr.query(
					BaseSentenceProvider.CATEGORIES_URI, FixedFormContract.CATEGORY_COLUMNS, null, null, null);
			if (cCategory != null) {
				cCategory.moveToFirst();
				// Here categoryCount is the number of categories already stored, and it shadows
				// the field of the same name.
				int categoryCount = cCategory.getCount();
				int idx = cCategory.getColumnIndex("title");
				// sentenceCount sums the stored sentences of every category and becomes the
				// starting total for the 1000-sentence limit below.
				int sentenceCount = 0; 
				for (; !cCategory.isAfterLast(); cCategory.moveToNext()) {
					String title = cCategory.getString(idx);

					// 取り込みCategoryが既存でも削除せず、定型句だけをマージ
					if (categoryOrder.contains(title)) {
						categoryOrder.remove(title);
					}
					
					// 定型句取得
					long id = cCategory.getLong(cCategory.getColumnIndex("_id"));
					Uri uri = BaseSentenceProvider.getSentencesUri(id);
					Cursor cSentence = cr.query(
							uri, FixedFormContract.SENTENCE_COLUMNS, null, null, null);
					if (cSentence == null) {
						return;
					} else {
						cSentence.moveToFirst();
						sentenceCount += cSentence.getCount();
						Category category = categories.get(title);
						
						if (category != null) {
							int idxTitle = cSentence.getColumnIndex("title");
							int idxContent = cSentence.getColumnIndex("content");
							for (; !cSentence.isAfterLast(); cSentence.moveToNext()) {
								// 重複する定型句を削除
								String sentenceTitle = cSentence.getString(idxTitle);
								String sentenceContent = cSentence.getString(idxContent);
								// Each stored sentence is looked up in the imported category, and
								// a matching imported copy is removed, so only new sentences
								// remain.
								int index = category.indexOfSentence(sentenceTitle, sentenceContent);
								if (index != -1) {
									this.duplicateCount++;// duplicate
									category.removeSentence(index);
								}
							}
						}
					}
				}// for
			cCategory.close();
			
			// 挿入カテゴリー数がオーバーしていないかチェック
			int over = categoryCount + categories.size() - 100;
			// The limit counts every key in categories, including titles that already exist in the
			// database. Example: 95 stored and 8 imported give over 3 and deleteTo 5, so titles[5]
			// to titles[7] are dropped and titles[5] is named in the error.
			if (over > 0) {
				int categoryCnt = categories.size();
				int deleteTo = categoryCnt - over;
				String[] titles = categories.keySet().toArray(new String[categoryCnt]);
				StringBuilder sb = new StringBuilder();
				sb.append(context.getString(R.string.err_category_max));
				sb.append(context.getString(R.string.err_category_max_desc));
				sb.append("\n");
				sb.append(titles[deleteTo]);
				
				this.errors.add(sb.toString());
				
				for (int i = deleteTo; i < categoryCnt; i++) {
					String key = titles[i];
					categories.remove(key);
					if (categoryOrder.contains(key)) {
						categoryOrder.remove(key);
					}
				}
			}
			
			// 挿入定型句数がオーバーしていないかチェック
			int i = 0;
			// Walks the imported categories in map order, adding each one's size to the running
			// total. At the first category that pushes the total past 1000, that category's excess
			// tail is cut and every later key is removed. Example: 990 stored, A with 4 (total
			// 994), B with 10 (total 1004): over is 4, fromIdx is 6, and B keeps 6 sentences.
			String[] titles = categories.keySet().toArray(new String[categories.size()]);
			boolean removeRest = false;
			for (; i < titles.length; i++) {
				if (removeRest == true) {
					// 上限を超えたカテゴリー以降を削除
					categories.remove(titles[i]);
				} else {
					Category category = categories.get(titles[i]);
					sentenceCount += category.getSentenceCount();
					over = sentenceCount - 1000;
					if (over > 0) {
						int fromIdx = category.getSentenceCount() - over;
						// fromIdx is negative when the total was already past 1000 before this
						// category. For example, 1005 stored and 3 imported give over 8 and
						// fromIdx -5, which is clamped to 0.
						if (fromIdx < 0) {
							fromIdx = 0;
						} 
						StringBuilder sb = new StringBuilder();
						sb.append(context.getString(R.string.err_sentence_max));
						sb.append(context.getString(R.string.err_sentence_max_desc));
						sb.append("\n");
						sb.append(category.titles.get(fromIdx));
						this.errors.add(sb.toString());
						category.truncateFrom(fromIdx);
						removeRest = true;
					}
				}
			}
		}
	}

	private ContentValues[] buildCategoryValues(Context context) {
		// Only titles still in categoryOrder are built, so a category already in the database is
		// not inserted a second time. No sort_index is set.
		ContentValues[] result = new ContentValues[categoryOrder.size()];
		int i = 0;
		for (String key : categoryOrder) {
			ContentValues cv = new ContentValues();
			cv.put("title", key);
			result[i] = cv;
			i++;
		}
		return result;
	}
	
	private ContentValues[] buildSentenceValues(Context context) {
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();

		ContentResolver cr = context.getContentResolver();
		// Re-queries all categories, including those just inserted, and matches each one to the
		// parsed map by title.
		Cursor cCategory = cr.query(BaseSentenceProvider.CATEGORIES_URI,
				FixedFormContract.CATEGORY_COLUMNS, null, null, null);
		if (cCategory == null) {
			return null;
		} else {
			cCategory.moveToFirst();
			int idxTitle = cCategory.getColumnIndex("title");
			while (!cCategory.isAfterLast()) {
				String categoryTitle = cCategory.getString(idxTitle);
				Long categoryId = cCategory.getLong(cCategory.getColumnIndex("_id"));
				Category category = categories.get(categoryTitle);
				if (category != null) {
					int sentenceCnt = category.titles.size();
					// New sentences are numbered from getMaxSortIndex upward. With stored indexes
					// 0, 1 and 2 it returns 3, so the imported sentences get 3, 4, and so on.
					int index = FixedFormUtil.getMaxSortIndex(context, categoryId);
					for (int i = 0; i < sentenceCnt; i++) {
						ContentValues cv = new ContentValues();
						cv.put("title", category.titles.get(i));
						cv.put("content", category.contents.get(i));
						cv.put("category", categoryId);
						cv.put("sort_index", index);
						cvs.add(cv);
						index++;
					}
				}
				cCategory.moveToNext();
			}
		}
		return cvs.toArray(new ContentValues[cvs.size()]);
	}
	
	/**
	 * These values are set by importSentences; before it runs they are 0.
	 */
	public int getCategoryCount() {
		return this.categoryCount;
	}
	
	public int getSentenceCount() {
		return this.sentenceCount;
	}
	
	public int getDuplicateCount() {
		return this.duplicateCount;
	}
	
	public int getErrorCount() {
		return this.errors.size();
	}
	
	/**
	 * idx must be below getErrorCount(). Each entry is a localized message, a newline, and then
	 * the offending line or title.
	 */
	public String getError(int idx) {
		return this.errors.get(idx);
	}
	
	/**
	 * Keeps titles and contents as parallel lists where index k in each belongs to the same
	 * sentence, so every add or remove must touch both lists.
	 */
	class Category {
		private ArrayList<String> titles;
		private ArrayList<String> contents;
		
		public Category() {
			titles = new ArrayList<String>();
			contents = new ArrayList<String>();
		}
		
		public int getSentenceCount() {
			return titles.size();
		}
		
		public void addSentence(String title, String content) {
			this.titles.add(title);
			this.contents.add(content);
		}
		
		/**
		 * 定型句のマージ
		 * 重複する場合は後者を残し、前者を削除
		 */
		public int mergeFrom(Category former) {
			// Appends each sentence of former that this category lacks, after its own sentences.
			// Returns how many were skipped as duplicates.
			int duplicate = 0;
			for (int i = 0; i < former.getSentenceCount(); i++) {
				String formerTitle = former.titles.get(i);
				String formerContent = former.contents.get(i);
				int index = this.indexOfSentence(formerTitle, formerContent);
				if (index != -1) {
					 duplicate++;
				} else {
					addSentence(formerTitle, formerContent);
				}
			}
			return duplicate;
		}
		
		public void removeSentence(int index) {
			this.titles.remove(index);
			this.contents.remove(index);
		}
		
		/*
		 * @ fromIdx includes deleting item
		 */
		public void truncateFrom(int fromIdx) {
			// Removes every entry from fromIdx to the end of both lists, leaving exactly fromIdx
			// sentences.
			ListIterator<String> titleItr = titles.listIterator(fromIdx);
			ListIterator<String> contentItr = contents.listIterator(fromIdx);
			while (titleItr.hasNext()) {
				titleItr.next();
				titleItr.remove();
			}
			while (contentItr.hasNext()) {
				contentItr.next();
				contentItr.remove();
			}
		}
		
		public int indexOfSentence(String title, String content) {
			// Only the first sentence with the given title is compared. A later sentence with the
			// same title and matching content is therefore not found.
			int index = this.titles.indexOf(title); 
			if (index != -1 && this.contents.get(index).equals(content)) {
				return index;
			} else {
				return -1;
			}
		}
	}

}
