/*
 * Exposes the fixed-form category and sentence tables through a content provider. A matcher turns
 * each URI into an integer code from 1 to 6, and the code chooses the table and the row filter.
 * Sentences point to their category through the category column. Both tables are ordered by
 * sort_index and then _id unless the caller gives another order. A successful insert notifies on
 * the new row's URI, and every delete or update notifies on the request URI. The initialize and
 * import URIs are handled only by update, which hands the database to FixedFormDbHelper to rebuild
 * the data.
 */
package com.taltero.mobile.core.fixedform;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.taltero.mobile.core.CoreFactory;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.io.AtokDatabaseHelper;

import java.util.HashMap;

public class BaseSentenceProvider extends ContentProvider
{
	public final static String AUTHORITY = CoreFactory.sentenceProviderName;
	public final static Uri CATEGORIES_URI =
		Uri.parse("content://" + AUTHORITY + "/categories");
	public final static Uri SENTENCES_URI =
		Uri.parse("content://" + AUTHORITY + "/sentences");
	public final static Uri INITIALIZE_URI =
		Uri.parse("content://" + AUTHORITY + "/initialize");
	public final static Uri IMPORT_URI =
		Uri.parse("content://" + AUTHORITY + "/import");

	/**
	 * Codes: 1 is all categories, 2 one category, 3 the sentences of a category, 4 one sentence, 5
	 * initialize and 6 import. The # segment matches only digits, so path segment 1 holds digits
	 * for codes 2 to 4.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Maps each exposed column to itself. Once this map is set, the query builder throws for a
	 * requested column that is not one of its keys.
	 */
	private static final HashMap<String, String> PROJECTION_MAP;

	private AtokDatabaseHelper databaseHelper;

	static
	{
		URI_MATCHER.addURI(AUTHORITY, "categories", 1);
		URI_MATCHER.addURI(AUTHORITY, "categories/#", 2);
		URI_MATCHER.addURI(AUTHORITY, "categories/#/sentences", 3);
		URI_MATCHER.addURI(AUTHORITY, "sentences/#", 4);
		URI_MATCHER.addURI(AUTHORITY, "initialize", 5);
		URI_MATCHER.addURI(AUTHORITY, "import", 6);

		PROJECTION_MAP = new HashMap<String, String>();
		PROJECTION_MAP.put("_id", "_id");
		PROJECTION_MAP.put("category", "category");
		PROJECTION_MAP.put("title", "title");
		PROJECTION_MAP.put("content", "content");
		PROJECTION_MAP.put("sort_index", "sort_index");
	}

	@Override
	public boolean onCreate()
	{
		databaseHelper = new AtokDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final Uri[] notifyUris;
		switch (URI_MATCHER.match(uri))
		{
		case 1:
			qb.setTables("fixed_form_category");
			qb.setProjectionMap(PROJECTION_MAP);
			notifyUris = null;
			break;
		case 2:
			qb.setTables("fixed_form_category");
			qb.setProjectionMap(PROJECTION_MAP);
			// Path segment 1 is the numeric id from the matched pattern. It is appended straight
			// into the WHERE clause, and the builder ANDs it with the caller's selection.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			notifyUris = null;
			break;
		case 3:
			qb.setTables("fixed_form_sentence");
			qb.setProjectionMap(PROJECTION_MAP);
			qb.appendWhere("category=" + uri.getPathSegments().get(1));
			notifyUris = new Uri[] {Uri.parse("content://" + AUTHORITY)};
			break;
		case 4:
			qb.setTables("fixed_form_sentence");
			qb.setProjectionMap(PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			notifyUris = new Uri[] {SENTENCES_URI};
			break;
		default:
			LogGuard.checkObjectInfo(this, "query / Unknown URI : " + uri);
			return null;
		}

		String orderBy;
		if (TextUtils.isEmpty(sortOrder))
		{
			// Lower sort_index comes first and ties are broken by _id. For example, two rows with
			// sort_index 3 come out in _id order.
			orderBy = "sort_index, _id";
		}
		else
		{
			orderBy = sortOrder;
		}

		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		final ContentResolver cr = getContext().getContentResolver();
		// Registers the request URI first, then any extra URI chosen above.
		c.setNotificationUri(cr, uri);

		// A sentence list also gets the authority root URI, and a single sentence gets the
		// sentences URI.
		if (notifyUris != null)
		{
			for (Uri notifyUri : notifyUris)
			{
				c.setNotificationUri(cr, notifyUri);
			}
		}
		return c;
	}

	@Override
	public String getType(Uri uri)
	{
		// Returns MIME types for codes 1 to 4 only. Initialize, import and unknown URIs get null.
		switch (URI_MATCHER.match(uri))
		{
		case 1:
			return "vnd.android.cursor.dir/vnd.atok.fixedform-category";
		case 2:
			return "vnd.android.cursor.item/vnd.atok.fixedform-category";
		case 3:
			return "vnd.android.cursor.dir/vnd.atok.fixedform-sentence";
		case 4:
			return "vnd.android.cursor.item/vnd.atok.fixedform-sentence";
		}
		LogGuard.checkObjectInfo(this, "getType / Unknown URI : " + uri);
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		// An empty set lets the helper methods fill in their defaults instead of failing on null.
		if (initialValues == null)
		{
			initialValues = new ContentValues();
		}

		Uri newUri;
		// Only codes 1 and 3 insert. A single-category URI, a single-sentence URI, initialize,
		// import and unknown URIs all return null.
		switch (URI_MATCHER.match(uri))
		{
		case 1:
			newUri = insertCategory(initialValues);
			break;
		case 3:
			newUri = insertSentence(uri, initialValues);
			break;
		default:
			newUri = null;
			LogGuard.checkObjectInfo(this, "insert / Unknown URI : " + uri);
			break;
		}
		return newUri;
	}

	private Uri insertCategory(ContentValues initialValues)
	{
		Uri newUri;
		if (initialValues.containsKey("title") == false)
		{
			Resources r = Resources.getSystem();
			initialValues.put("title", r.getString(android.R.string.untitled));
		}
		// Overrides any value the caller gave with Integer.MAX_VALUE, so under the default order a
		// new category sorts after every category with a lower sort_index.
		initialValues.put("sort_index", Integer.MAX_VALUE);

		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		long rowId = db.insert("fixed_form_category", null, initialValues);
		// SQLiteDatabase.insert returns -1 on failure. In that case no URI is built and no
		// notification is sent.
		if (rowId > 0)
		{
			newUri = ContentUris.withAppendedId(CATEGORIES_URI, rowId);
			getContext().getContentResolver().notifyChange(newUri, null);
		}
		else
		{
			newUri = null;
		}
		return newUri;
	}

	private Uri insertSentence(Uri uri, ContentValues initialValues)
	{
		Uri newUri;
		if (initialValues.containsKey("title") == false)
		{
			// The title comes first from the values, then from a title query parameter, then from
			// the system untitled string followed by a tab.
			String title = uri.getQueryParameter("title");
			if (title == null)
			{
				Resources r = Resources.getSystem();
				title = r.getString(android.R.string.untitled) + "\t";
			}
			initialValues.put("title", title);
		}
		if (initialValues.containsKey("content") == false)
		{
			initialValues.put("content", "");
		}

		int category;
		if (initialValues.containsKey("category") == false)
		{
			// Reached only through code 3, so segment 1 is the digits of categories/#/sentences.
			// For example, .../categories/12/sentences gives 12.
			category = Integer.parseInt(uri.getPathSegments().get(1));
			initialValues.put("category", category);
		}
		else
		{
			category = 1;
		}

		// Places the sentence after the category's current highest sort_index and replaces any
		// value the caller gave. For example, a maximum of 4 gives 5, stored as the string "5".
		int nextSeq = FixedFormUtil.getMaxSortIndex(getContext(), category) + 1;
		initialValues.put("sort_index", Integer.toString(nextSeq));

		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// The content column is named as the null-column hack, which SQLite needs to insert a row
		// that has no values.
		long rowId = db.insert("fixed_form_sentence", "content", initialValues);
		if (rowId > 0)
		{
			newUri = ContentUris.withAppendedId(SENTENCES_URI, rowId);
			getContext().getContentResolver().notifyChange(newUri, null);
		}
		else
		{
			newUri = null;
		}
		return newUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		int count;
		switch (URI_MATCHER.match(uri))
		{
			// Categories go through code 1 and sentences through code 4. Every other URI falls
			// back to ContentProvider's default, which calls insert once per value.
			case 1:
				count = bulkInsertCategories(values);
				break;
			case 4:
				count = bulkInsertSentences(values);
				break;
			default:
				LogGuard.checkObjectInfo(this, "bulkInsert / Unknown URI : " + uri);
				count = super.bulkInsert(uri, values);
				break;
		}
		return count;
	}

	private int bulkInsertCategories(ContentValues[] values)
	{
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = 0;
		SQLiteStatement st = db.compileStatement("INSERT INTO fixed_form_category"
				+ " (title, sort_index) VALUES (?,?);");
		// The whole batch runs in one transaction. If any row throws, setTransactionSuccessful is
		// skipped and endTransaction rolls back every row, and the finally block still closes the
		// statement.
		db.beginTransaction();
		try
		{
			// Only title is read from each value, and it must be non-null because bindString
			// throws on null. Every row gets sort_index Integer.MAX_VALUE.
			for (ContentValues contentValues : values)
			{
				st.bindString(1, contentValues.getAsString("title"));
				st.bindLong(2, Integer.MAX_VALUE);
				st.executeInsert();
				count++;
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			st.close();
		}
		return count;
	}

	private int bulkInsertSentences(ContentValues[] values)
	{
		int count = 0;
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		SQLiteStatement st = db.compileStatement("INSERT INTO fixed_form_sentence"
				+ " (title, content, category, sort_index) VALUES (?,?,?,?);");
		db.beginTransaction();
		try
		{
			for (ContentValues contentValues : values)
			{
				// Each value needs title, content, category and sort_index. A missing number
				// unboxes null and throws, which rolls back the whole batch.
				st.bindString(1, contentValues.getAsString("title"));
				st.bindString(2, contentValues.getAsString("content"));
				st.bindLong(3, contentValues.getAsLong("category"));
				st.bindLong(4, contentValues.getAsLong("sort_index"));
				st.executeInsert();
				count++;
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			st.close();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		int count;
		String categoryId;
		switch (URI_MATCHER.match(uri))
		{
		case 2: // categories/#
			categoryId = uri.getPathSegments().get(1);
			// Deletes the category's sentences before the category row, and the returned count is
			// the sum. For example, 3 sentences plus 1 category gives 4.
			count = db.delete("fixed_form_sentence", buildEqualsClause(
					"category", categoryId), null);
			count += db.delete("fixed_form_category", buildEqualsClause(
					"_id", categoryId), null);
			break;
		case 3: // categories/#/sentences
			count = db.delete("fixed_form_sentence", buildEqualsClause(
					"category", uri.getPathSegments().get(1)), null);
			break;
		case 4: // sentences/#
			count = db.delete("fixed_form_sentence", buildEqualsClause(
					"_id", uri.getPathSegments().get(1)), null);
			break;
		default:
			count = 0;
			LogGuard.checkObjectInfo(this, "delete / Unknown URI : " + uri);
			break;
		}

		// Notifies on the request URI even when nothing matched or the URI was unknown.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = 0;
		String segment;
		String where;
		switch (URI_MATCHER.match(uri))
		{
			case 1: // categories
	            // Only the bare categories URI passes the caller's selection and arguments through
	            // unchanged.
	            count = db.update("fixed_form_category", values, selection, selectionArgs);
	            break;
			case 2: // categories/#
	            segment = uri.getPathSegments().get(1);
	            where = buildEqualsClause("_id", segment);
	            count = db.update("fixed_form_category", values, where, null);
	            break;
			case 3: // categories/#/sentences
				String categoryId = uri.getPathSegments().get(1);
				where = buildEqualsClause("category", categoryId);
				// Wrapping the caller's selection in parentheses keeps an OR inside it from
				// escaping the id filter. For example, the result is category=2 AND (a=1 OR b=2).
				if (TextUtils.isEmpty(selection) == false)
				{
					where += " AND (" + selection + ")";
				}
				count = db.update("fixed_form_sentence", values, where, selectionArgs);
				break;
			case 4: // sentences/#
				segment = uri.getPathSegments().get(1);
				where = buildEqualsClause("_id", segment);
				if (TextUtils.isEmpty(selection) == false)
				{
					where += " AND (" + selection + ")";
				}
	            count = db.update("fixed_form_sentence", values, where, selectionArgs);
				break;
			case 5: // initialize
				// The count is the number of rows removed from both tables before
				// FixedFormDbHelper reloads the data. Import leaves the count at 0.
				count = db.delete("fixed_form_sentence", null, null);
				count += db.delete("fixed_form_category", null, null);
				FixedFormDbHelper.dropAndReload(getContext(), db);
				break;
			case 6: // import
				FixedFormDbHelper.resetWithUncategorized(getContext(), db);
				break;
			default:
				count = 0;
				LogGuard.checkObjectInfo(this, "delete / Unknown URI : " + uri);
				break;
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static String buildEqualsClause(String key, String value)
	{
		// Plain concatenation with no quoting. Callers pass digit-only path segments, so ("_id",
		// "7") gives _id=7.
		return key + "=" + value;
	}

	public static Uri getSentencesUri(long categoryId)
	{
		return Uri.withAppendedPath(Uri.withAppendedPath(CATEGORIES_URI, Long.toString(categoryId)), "sentences");
	}
}
