/*
 * Provider-backed operations on stored sentences: moving them to another category, deleting them
 * by id, reordering them, and exporting everything as ffs text. Ordering relies on sort_index.
 * getMaxSortIndex gives the starting point for appended sentences, and swapWithNeighbor exchanges
 * the indexes of two adjacent rows. exportText writes the same "!!" and "?title#N" format the
 * loaders read, so an export can be imported again.
 */
package com.taltero.mobile.core.fixedform;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.taltero.mobile.core.common.DeviceUtils;

public final class FixedFormUtil {

    
    /**
     * position indexes the category list that excludes the current category. If position is out of
     * range, nothing is updated and oldCategoryPosition is returned.
     */
    static long moveToCategory(Activity activity, long oldCategoryPosition, int position, long[] fixedFormIds) {
        long categoryPosition = oldCategoryPosition;
        ContentResolver cr = activity.getContentResolver();
        Uri sentenceUri = BaseSentenceProvider.SENTENCES_URI;

        ContentValues values = new ContentValues();

        Cursor cListCategory = DeviceUtils.queryContent(activity, BaseSentenceProvider.CATEGORIES_URI,
                FixedFormContract.CATEGORY_COLUMNS,
                "_id <> " + oldCategoryPosition, null, null);
        if (!cListCategory.moveToPosition(position)) {
            cListCategory.close();
        } else {
            int idIndex = cListCategory.getColumnIndex("_id");
            categoryPosition = cListCategory.getLong(idIndex);
            cListCategory.close();

            // ソートインデックスを算出(カテゴリ移動先で)
            int index = FixedFormUtil.getMaxSortIndex(activity, categoryPosition);
            

            // Each moved sentence gets the next index above the target's maximum. With 0 to 4
            // stored, getMaxSortIndex returns 5, so two moved sentences get 6 and 7.
            for (long id : fixedFormIds) {
                // カテゴリ移動
                Uri editUri = Uri.withAppendedPath(sentenceUri, Long.toString(id));
                
                // values is reused, and put replaces both keys on each pass.
                values.put("category", categoryPosition);
                
                // 取得したソートインデックスに1加算
                index = index + 1;
                values.put("sort_index", index);
                
                cr.update(editUri, values, null, null);
            }
        }
        
        return categoryPosition;
    }
    
    static void deleteByIds(Context context, Uri baseUri, long[] uriPositions) {
        ContentResolver cr = context.getContentResolver();
        for (long pos : uriPositions) {
            // Issues one delete per id, each against baseUri with the id appended as a path
            // segment.
            Uri deleteUri = Uri.withAppendedPath(baseUri, Long.toString(pos));
            cr.delete(deleteUri, null, null);
        }
    }
    
    public static int getMaxSortIndex(Context context, long categoryId) {
    	int sortIndex = 0;
    	ContentResolver cr = context.getContentResolver();
    	Uri uri = BaseSentenceProvider.getSentencesUri(categoryId);
        Cursor cListFixedForm = cr.query(uri, new String[]{ "sort_index" }, null, null, null);
        if (cListFixedForm == null) {
        	return 0;
        } else {
        	int count = cListFixedForm.getCount();
        	int idxSI = cListFixedForm.getColumnIndex("sort_index");
        	
        	cListFixedForm.moveToFirst();
        	// Starting from the row count means an empty category, or a failed query, yields 0,
        	// and indexes 0, 1 and 2 yield 3. A larger stored index such as 7 wins over the count.
        	sortIndex = count;
        	for (int i = 0; i < count; i++) {
        		if (sortIndex < cListFixedForm.getInt(idxSI)) {
        			sortIndex = cListFixedForm.getInt(idxSI); 
        		}
	    		cListFixedForm.moveToNext();
	    	}
        	
	        cListFixedForm.close();
	        
        }
        return sortIndex;
    }
    
    public static boolean swapWithNeighbor(Activity activity, long categoryId, long fixedFormId, boolean next) {
        Uri sentenceUri = BaseSentenceProvider.SENTENCES_URI;
        boolean result = false;
        int idxId, targetSI, neighborSI;
        long neighborId;
        targetSI = neighborSI = 0;
        neighborId = 0L;
        Cursor cList = DeviceUtils.queryContent(activity,
                BaseSentenceProvider.getSentencesUri(categoryId),
                new String[]{ "_id", "sort_index" },
                null, null, null);
        if (cList == null) {
            return false;
        } else {
            ContentValues values = new ContentValues();
            
            idxId = cList.getColumnIndex("_id");
            int idxSI = cList.getColumnIndex("sort_index");
            
            if (cList.moveToFirst()) {
                int count = cList.getCount();
                for (int i = 0; i < count; i++) {
                    long pos = cList.getLong(idxId);
                    // Rows before the target are skipped. If fixedFormId is absent, the loop ends
                    // with result still false.
                    if (fixedFormId != pos) {
                        cList.moveToNext();
                        continue;
                    }
                    targetSI = cList.getInt(idxSI);
                    // The neighbour is the adjacent row in the provider's cursor order. At the
                    // first row (moving up) or the last row (moving down) the move fails, nothing
                    // is updated, and false is returned.
                    result = next ? cList.moveToNext() : cList.moveToPrevious();
                    if (result) {
                        // swap sort index
                        ContentResolver cr = activity.getContentResolver();
                        neighborSI = cList.getInt(idxSI);
                        neighborId = cList.getLong(idxId);
                        
                        Uri targetUri = Uri.withAppendedPath(sentenceUri, Long.toString(fixedFormId));
                        // Two separate updates exchange the indexes. The shared values object has
                        // sort_index overwritten before the second update.
                        values.put("sort_index", neighborSI);
                        cr.update(targetUri, values, null, null);

                        Uri nextUri = Uri.withAppendedPath(sentenceUri, Long.toString(neighborId));
                        // ソートインデックスの更新
                        values.put("sort_index", targetSI);
                        cr.update(nextUri, values, null, null);
                        result = true;
                    }
                    break;
                } //end for
                cList.close();
            } else {
                cList.close();
                result = false;
            } 
        }
        return result;
    }
    
    /**
     * Up means the previous row in the provider's cursor order.
     */
    public static boolean moveUp(Activity activity, long categoryId, long fixedFormId) {
    	return FixedFormUtil.swapWithNeighbor(activity, categoryId, fixedFormId, false);
    }
    
    public static boolean moveDown(Activity activity, long categoryId, long fixedFormId) {
    	return FixedFormUtil.swapWithNeighbor(activity, categoryId, fixedFormId, true);
    }
    
    public static String exportText(Context context) {
    	ContentResolver cr = context.getContentResolver();
        Uri categoryUri = BaseSentenceProvider.CATEGORIES_URI;

        StringBuilder sb = new StringBuilder();
        	// カテゴリ一覧を取得
            Cursor cCategory = cr.query(
                    categoryUri, FixedFormContract.CATEGORY_COLUMNS, null, null, null);
            if (cCategory != null) {
                cCategory.moveToFirst();
                int idxCategoryTitle = cCategory.getColumnIndex("title");
                for (; !cCategory.isAfterLast(); cCategory.moveToNext()) { 
                	// カテゴリタイトル
                	sb.append("!!" + cCategory.getString(idxCategoryTitle) + "\n");
                	// 定型句取得
                	long categoryId = cCategory.getLong(cCategory.getColumnIndex("_id"));
                	Uri uri = BaseSentenceProvider.getSentencesUri(categoryId);
                	Cursor cListFixedForm = cr.query(uri,
            				FixedFormContract.SENTENCE_COLUMNS, null, null, null);
                    // A failed sentence query discards everything built so far and returns an
                    // empty string.
                    if (cListFixedForm == null) {
                        return "";
                    } else {
                		cListFixedForm.moveToFirst();
                        int idxTitle = cListFixedForm.getColumnIndex("title");
                        int idxContent = cListFixedForm.getColumnIndex("content");
                		while (!cListFixedForm.isAfterLast()) {
                			String title = cListFixedForm.getString(idxTitle);
                			String content = cListFixedForm.getString(idxContent);
                			// 末尾の空行も行数に含める
                			sb.append("?" + title + "#" + content.split("\n", -1).length + "\n");
                			// Example: content "a\nb\n" splits into "a", "b" and "", so the header
                			// gets "#3". The loader reads those three lines and, after dropping
                			// the final newline, restores "a\nb\n".
                			sb.append(content + "\n");
                			cListFixedForm.moveToNext();
                		}
                    }
                }
                cCategory.close();
            } else {
                return "";
            }
        return sb.toString();
    }
}
