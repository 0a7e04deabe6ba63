/*
 * Lets the user edit a keyboard skin: a portrait and a landscape background image and a grey
 * foreground color, stored through SkinFile and SkinLoader under the name from the "themeName"
 * extra. onCreate binds the views, then loadTheme fills themeStore and both bitmaps, and
 * refreshEditor pushes them into the previews and the seek bar. Picked images return through
 * onActivityResult and are downsampled and rotated by decodeSampledBitmap. Each pick sets
 * portraitChanged or landChanged, so saveTheme writes or deletes only the files of flagged images.
 * The hasChanges flag decides whether the back key asks for confirmation, and only a successful
 * save clears it.
 */
package com.taltero.mobile.core.theme;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.IntPair;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomThemeEditorActivity 
	extends ThemedActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private static final String tag = "ThemeEditor";
	
	/**
	 * Request codes that pickImage passes to startActivityForResult and that onActivityResult
	 * matches.
	 */
	private static final int SELECT_PORTRAIT = 1;
	private static final int SELECT_LAND = 2;
	
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog, and Activity reuses a built
	 * dialog for later calls with the same id.
	 */
	private static final int DIALOG_SAVE = 1;
	private static final int DIALOG_CONFIRM_CLOSE = 2;
	private static final int DIALOG_CONFIRM_CLEAR_LAND = 3;
	private static final int DIALOG_CONFIRM_CLEAR = 4;

	private String themeName;
	/**
	 * True only for the "Custom1" and "Custom2" names; it selects which pair of names picks the
	 * default color and the fallback preview drawable.
	 */
	private boolean customSlot;

	private SkinFile themeStore;
	/**
	 * Set by user seek moves, image picks, a new unnamed theme and clearing; while true the back
	 * key asks before closing.
	 */
	private boolean hasChanges;

	private Bitmap portraitBitmap;
	private Bitmap landBitmap;

	/**
	 * Mark images that differ from what is on disk; saveTheme writes or deletes only the file of a
	 * flagged image.
	 */
	private boolean portraitChanged;
	private boolean landChanged;

	private ImageView portraitPreview;
	private ImageView landPreview;
	private TextView portraitSubText;
	private TextView landSubText;

	private SeekBar foregroundSeek;
	private TextView foregroundValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set title (extra: themeName)
		String name = getIntent().getStringExtra("themeName");
		// A missing or empty extra keeps the default title and turns themeName into "". loadTheme
		// treats that as a new theme, and saveTheme answers it with the name dialog.
		if (name != null && name.length() > 0) setTitle(name);
		else name = "";
		themeName = name;
		
		// Flags
		customSlot = themeName.equals("Custom1") || themeName.equals("Custom2");

		// View setup
		setContentView(R.layout.theme_editor);
		setSupportActionBar((Toolbar)findViewById(R.id.tool_bar));

		hasChanges = false;
		portraitChanged = false;
		landChanged = false;

		portraitPreview = (ImageView)findViewById(R.id.theme_image_preview);
		landPreview = (ImageView)findViewById(R.id.theme_image_land_preview);
		portraitSubText = (TextView)findViewById(R.id.theme_image_sub);
		landSubText = (TextView)findViewById(R.id.theme_image_land_sub);
		foregroundSeek = (SeekBar)findViewById(R.id.theme_fore_seek);
		foregroundSeek.setOnSeekBarChangeListener(this);
		foregroundValue = (TextView)findViewById(R.id.theme_fore_value);

		findViewById(R.id.theme_image).setOnClickListener(this);
		findViewById(R.id.theme_image_land).setOnClickListener(this);
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		// loadTheme must run first, because refreshEditor reads themeStore.color and both bitmaps.
		loadTheme();
		refreshEditor();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the pixel memory of both decoded images once the screen is gone.
		recycleBitmaps();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user moves count as edits; the setProgress call in updateForegroundValue also
		// arrives here, with fromUser false.
		if (fromUser) hasChanges = true;
    	// The value is clamped to 0..255 and stored as an equal-channel grey, e.g. progress 180
    	// gives rgb(180,180,180).
    	int value = Math.min(Math.max(progress, 0), 255);
    	themeStore.color = Color.rgb(value, value, value);
    	// false leaves the seek bar untouched, since it already shows this value.
    	updateForegroundValue(false);
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {/* nop */}
	@Override public void onStopTrackingTouch(SeekBar seekBar) {/* nop */}

	@Override
	public void onClick(View v) {
    	switch (v.getId()) {
    		case R.id.theme_image:
    			pickImage(SELECT_PORTRAIT);
    			break;
    		
    		case R.id.theme_image_land:
    			pickImage(SELECT_LAND);
    			break;
	    		
    		case R.id.save:
    			// With an empty themeName this opens the name dialog instead of writing.
    			saveTheme(themeName);
    			break;
    			
    		case R.id.cancel:
    			finish();
    			break;
    			
    		case R.id.clear:
    			showDialog(DIALOG_CONFIRM_CLEAR);
    			break;
    	}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dlg;

		switch (id) {
			case DIALOG_SAVE:
				final EditText input = new EditText(this);
				final AlertDialog.Builder saveDialog = AlertDialogs.create(this);

				saveDialog.setTitle(R.string.dialog_title_save_theme);
				saveDialog.setView(input);
				saveDialog.setPositiveButton(
					R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Passes the typed name back into saveTheme; an empty entry opens this
							// dialog again.
							saveTheme(input.getText().toString());
						}
					}
				);
				saveDialog.setNegativeButton(
					R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}
				);
				dlg = saveDialog.create();
				break;

			case DIALOG_CONFIRM_CLOSE:
				final AlertDialog.Builder confirmCloseDialog = AlertDialogs.create(this);

				confirmCloseDialog.setMessage(R.string.dialog_message_confirm_close);
				confirmCloseDialog.setPositiveButton(
					R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CustomThemeEditorActivity.this.finish();
						}
					}
				);
				confirmCloseDialog.setNegativeButton(R.string.cancel, null);
				dlg = confirmCloseDialog.create();
				break;

			case DIALOG_CONFIRM_CLEAR_LAND:
				final AlertDialog.Builder confirmClearLandDialog = AlertDialogs.create(this);

				confirmClearLandDialog.setMessage(R.string.dialog_message_confirm_clear_land);
				confirmClearLandDialog.setPositiveButton(
					R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Acts only when a landscape image exists. landChanged makes saveTheme
							// delete kbd_bg_land.jpg, and the preview then falls back to the
							// portrait image.
							if (landBitmap != null) {
								landBitmap.recycle();
								landBitmap = null;
								landChanged = true;
								updateImagePreviews();
							}
						}
					}
				);
				confirmClearLandDialog.setNegativeButton(R.string.no, null);
				dlg = confirmClearLandDialog.create();
				break;

			case DIALOG_CONFIRM_CLEAR:
				final AlertDialog.Builder confirmClearDialog = AlertDialogs.create(this);

				confirmClearDialog.setMessage(R.string.dialog_message_confirm_clear);
				confirmClearDialog.setPositiveButton(
					R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// clearTheme deletes the stored skin and reloads the editor.
							clearTheme();
						}
					}
				);
				confirmClearDialog.setNegativeButton(R.string.cancel, null);
				dlg = confirmClearDialog.create();
				break;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or missing result data leaves all state unchanged.
		if (resultCode != RESULT_OK || data == null) return;

		Bitmap bitmap;

		switch (requestCode) {
			case SELECT_PORTRAIT:
				bitmap = decodeSampledBitmap(getContentResolver(), this, data.getData(), false);
				if (bitmap == null) {
					Toast.makeText(this, R.string.message_cannot_load, Toast.LENGTH_LONG).show();
					break;
				}
				// The question is asynchronous: the new portrait is applied below whatever the
				// answer, and only "yes" removes the landscape image.
				if (landBitmap != null) showDialog(DIALOG_CONFIRM_CLEAR_LAND);
				// The old bitmap is recycled before its reference is replaced, so its pixels are
				// released.
				if (portraitBitmap != null) portraitBitmap.recycle();
				portraitBitmap = bitmap;
				hasChanges = true;
				portraitChanged = true;
				updateImagePreviews();
				break;

			case SELECT_LAND:
				bitmap = decodeSampledBitmap(getContentResolver(), this, data.getData(), true);
				if (bitmap == null) {
					Toast.makeText(this, R.string.message_cannot_load, Toast.LENGTH_LONG).show();
					break;
				}
				if (landBitmap != null) landBitmap.recycle();
				landBitmap = bitmap;
				hasChanges = true;
				landChanged = true;
				updateImagePreviews();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with unsaved edits is consumed and turned into a confirmation; without edits, the
		// default handling runs.
		if (hasChanges && keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(DIALOG_CONFIRM_CLOSE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadTheme() {
		// An empty name means nothing is stored yet, so the screen starts out as changed.
		boolean isNew = themeName == null || themeName.length() <= 0;
		hasChanges = isNew;

		File fontRoot = SkinLoader.getSkinDir(this);
		// The second slot defaults to a black foreground, the others to white
		int defaultColor = customSlot
			? ("Custom2".equals(themeName) ? Color.BLACK : Color.WHITE)
			: ("カスタム2".equals(themeName) ? Color.BLACK : Color.WHITE);

		themeStore = new SkinFile(
			fontRoot,
			defaultColor
		);
		themeStore.load(themeName);

		// For a new theme the directory is null and goes to decodeBackground as is. The call with
		// 1 fills the portrait image and the call with 2 fills the landscape image.
		File defDir = isNew ? null : SkinLoader.resolveFile(fontRoot, themeName);
		// Releases bitmaps from an earlier load, as when clearTheme reloads.
		recycleBitmaps();
		portraitBitmap = SkinLoader.decodeBackground(defDir, 1, null);
		landBitmap = SkinLoader.decodeBackground(defDir, 2, null);
	}

	private void clearTheme() {
		if (themeName != null && themeName.length() > 0) {
			File f = SkinLoader.getSkinFile(this, themeName);
			// The saved directory and its contents are deleted before loadTheme runs, so the
			// reload starts from the cleared directory.
			SkinLoader.deleteRecursive(f);
		}
		loadTheme();
		refreshEditor();
		// Set after loadTheme, which resets hasChanges to false for a named theme. The image flags
		// are cleared because the stored files are already gone.
		hasChanges = true;
		portraitChanged = false;
		landChanged = false;

		((ScrollView)findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_UP);
		Toast.makeText(this, R.string.message_done_clear, Toast.LENGTH_SHORT).show();
	}

	private void refreshEditor() {
		updateImagePreviews();
		updateForegroundValue(true);
	}

	private void updateImagePreviews() {
		if (portraitBitmap != null) {
			portraitPreview.setImageBitmap(portraitBitmap);
			portraitPreview.invalidate();
			portraitSubText.setVisibility(View.GONE);

		} else {
			// Without a portrait image, the preview shows a bundled drawable chosen by slot and
			// name, and the hint text stays visible.
			int resId = customSlot
				? ("Custom2".equals(themeName) ? R.drawable.new_custom2_kbd_bg : R.drawable.new_custom1_kbd_bg)
				: ("カスタム2".equals(themeName) ? R.drawable.custom2_kbd_bg : R.drawable.custom1_kbd_bg);
			portraitPreview.setImageResource(resId);
			portraitSubText.setVisibility(View.VISIBLE);
		}

		if (landBitmap != null) {
			landPreview.setImageBitmap(landBitmap);
			landSubText.setVisibility(View.GONE);

		} else {
			// The landscape preview falls back first to the portrait image, then to the same
			// drawable; its hint text shows in both fallback cases.
			if (portraitBitmap != null) {
				landPreview.setImageBitmap(portraitBitmap);
			} else {
				int resId = customSlot
					? ("Custom2".equals(themeName) ? R.drawable.new_custom2_kbd_bg : R.drawable.new_custom1_kbd_bg)
					: ("カスタム2".equals(themeName) ? R.drawable.custom2_kbd_bg : R.drawable.custom1_kbd_bg);
				landPreview.setImageResource(resId);
			}
			landSubText.setVisibility(View.VISIBLE);
		}
	}

	private void updateForegroundValue(boolean changeSeek) {
		final int color = themeStore.color;
    	// The value is read from the red channel only, since colors set here are greys.
    	final int value = Color.red(color);
    	foregroundValue.setText(Integer.toString(value));
    	foregroundValue.setTextColor(color);
    	
    	// The shadow is the inverse grey, for contrast; e.g. value 200 gives a shadow of
    	// rgb(55,55,55).
    	final int shadow = 255 - value;
    	final int r = shadow;
    	final int g = shadow;
    	final int b = shadow;
    	foregroundValue.setShadowLayer(1.5f, 1.5f, 1.5f, Color.rgb(r, g, b));
		// Only refreshEditor asks for this, to move the seek bar to a loaded or cleared color.
		if (changeSeek) foregroundSeek.setProgress(value);
	}

	/**
	 * Opens any app that offers image content; the result comes back to onActivityResult with
	 * request as its code.
	 */
	private void pickImage(int request) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, request);
	}

	private boolean saveTheme(String name) {
		boolean result = true;

		// A null or empty name asks for a name through DIALOG_SAVE and reports false.
		if (name != null && name.length() > 0) {
			File outDir = SkinLoader.getSkinFile(this, name);
			// mkdir creates only the last path level.
			if (!outDir.exists()) outDir.mkdir();

			CompressFormat fmt = CompressFormat.JPEG;
			// Each step runs only while the earlier ones succeeded. For example, a failed portrait
			// write skips the landscape write and the store save, and the screen stays open.
			if (portraitChanged) {
				File out = new File(outDir, "kbd_bg.jpg");
				result = result && saveBitmapOrDelete(portraitBitmap, out, fmt);
			}
			if (landChanged) {
				File out = new File(outDir, "kbd_bg_land.jpg");
				result = result && saveBitmapOrDelete(landBitmap, out, fmt);
			}
			if (result) {
				// The store is saved only after the images, and finish follows only full success.
				result = result && themeStore.save(name);
			}
			if (result) {
				hasChanges = false;
				finish();
			}

		} else {
			showDialog(DIALOG_SAVE);
			result = false;
		}
		return result;
	}

	/**
	 * A null bitmap means the image was removed, so its file is deleted; the result is true
	 * whatever the delete returns.
	 */
	private static boolean saveBitmapOrDelete(Bitmap bitmap, File out, CompressFormat format) {
		boolean result;
		if (bitmap != null) {
			result = writeBitmap(out, bitmap, format);
		} else {
			out.delete();
			result = true;
		}
		return result;
	}

	private void recycleBitmaps() {
		if (portraitBitmap != null) {
			portraitBitmap.recycle();
			portraitBitmap = null;
		}
		if (landBitmap != null) {
			landBitmap.recycle();
			landBitmap = null;
		}
	}

	/**
	 * Writes at quality 100 through a buffer. An IOException while opening or flushing yields
	 * false, and errors on close are ignored.
	 */
	private static boolean writeBitmap(File outFile, Bitmap bitmap, CompressFormat format) {
		boolean result;
		OutputStream out = null;
		try {
			out = new FileOutputStream(outFile);
			out = new BufferedOutputStream(out);
			bitmap.compress(format, 100, out);
			out.flush();
			result = true;

		} catch (IOException e) {
			result = false;

		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e) { /* nop */ }
			}
		}
		return result;
	}

	/**
	 * Decodes in two passes: the first reads only the size, the second decodes with a sample size
	 * reduced relative to the screen. Returns null for a null uri.
	 */
	private static Bitmap decodeSampledBitmap(
			ContentResolver cr, Context context, Uri uri, boolean shrinkLandscape) {

		if (uri == null) return null;

		InputStream in = null;
		Bitmap resultBitmap = null;

		try {
			Options op = new Options();
			op.inJustDecodeBounds = true;
			in = cr.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, op);
			// The bounds pass consumes the stream, so it is closed and opened again for the real
			// decode.
			in.close();
			in = null;
			
			final int orientation = readExifOrientation(cr, uri);
	        final IntPair screenSize = getScreenSize(context, shrinkLandscape);
	        final int imageWidth;
	        final int imageHeight;
	        // A 90 or 270 degree orientation swaps the sides, so the size is compared with the
	        // screen as the image will be shown.
	        if (orientation != 90 && orientation != 270) {
	        	imageWidth = op.outWidth;
	        	imageHeight = op.outHeight;
	        } else {
	        	imageWidth = op.outHeight;
	        	imageHeight = op.outWidth;
	        }
	        // Sample the image down relative to the screen size, at least by 2
	        final int widthRate = imageWidth / screenSize.first;
	        final int heightRate = imageHeight / screenSize.second;
	        final int inSampleSize;
	        // E.g. a 4000x3000 image with orientation 0 on a 1080x1920 screen gives rates 3 and 1,
	        // so inSampleSize is 3.
	        final int maxRate = Math.max(widthRate, heightRate);
	        if (maxRate >= 2) {
		        inSampleSize = maxRate;
	        } else {
		        // When no side is at least twice the screen, it still samples by 2, or by 3 once
		        // either raw side reaches 1000 pixels. An 800x600 image gets 2 and a 1200x900
		        // image gets 3.
		        inSampleSize =
		        	(op.outWidth < 1000 && op.outHeight < 1000) ? 2 : 3;
	        }

			op.inJustDecodeBounds = false;
			op.inSampleSize = inSampleSize;
			in = cr.openInputStream(uri);
			resultBitmap = BitmapFactory.decodeStream(in, null, op);
			in.close();
			in = null;

			Bitmap source = resultBitmap;
			
			// Rotate according to the stored image orientation
		    if (orientation > 0) {
				// Rotation creates a new filtered bitmap, and the unrotated one is recycled right
				// after.
				final Matrix m = new Matrix();
			    m.postRotate(orientation);
			    resultBitmap = Bitmap.createBitmap(
			    	source, 0, 0, source.getWidth(), source.getHeight(), m, true
		    	);
				source.recycle();
		    }

		} catch (Exception e) {
		    // Any failure is logged, and the method returns the bitmap decoded so far, or null.
		    LogGuard.checkObjectException(tag, e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { LogGuard.checkObjectException(tag, e); }
			}
		}
		
		return resultBitmap;
	}
	
	/**
	 * Reads the MediaStore orientation column for the uri; with no cursor, no row or no such
	 * column it returns 0, so no rotation is applied.
	 */
	private static int readExifOrientation(ContentResolver cr, Uri uri) {
		final String[] orientationColumn = {
			MediaStore.Images.Media.ORIENTATION
		};
		int orientation = 0;
		Cursor cursor = null;
		try {
			cursor = MediaStore.Images.Media.query(cr, uri, orientationColumn);
			if (null != cursor && cursor.moveToFirst()) {
				final int index = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
				if (index >= 0) orientation = cursor.getInt(index);
			}			
		}
		finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return orientation;
	}

	/**
	 * Uses the short side as width for portrait and the long side for landscape; e.g. 1080x1920
	 * metrics give 1920x1080 when shrinkLandscape is true.
	 */
	private static IntPair getScreenSize(Context context, boolean shrinkLandscape) {
    	final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    	final int shortLength = Math.min(metrics.widthPixels, metrics.heightPixels);
    	final int longLength = Math.max(metrics.widthPixels, metrics.heightPixels);
    	final int width = shrinkLandscape ? longLength : shortLength;
    	final int height = shrinkLandscape ? shortLength : longLength;
    	return new IntPair(width, height);
    }
}
