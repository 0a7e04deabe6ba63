/*
 * Base keyboard that narrows its keys from one side, in two modes chosen by flags: floating
 * (singleColumn) with a single offset savedOffset, and compact (multiRow) with offsetX and offsetY
 * whose sum is capped at half the display width. getKeyOffset applies a change, clamps it, sends
 * the margin to the view manager, relays out the keys and saves the offsets to the default
 * SharedPreferences under names from prefKey. restoreOffsets and applyOffsets reach stored or
 * given offsets by passing differences to getKeyOffset, after setDirection picks the side to
 * change. In floating mode canShift first checks that every resized key stays at least half its
 * height wide.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.util.List;

/**
 * コンパクトキーボードとフローティングキーボードの基底クラス
 */
public abstract class AbstractScrollKeyboard extends BaseAtokKeyboard {
	/**
	 * Total width change applied in floating mode, saved under suffix 0.
	 */
	protected int savedOffset = 0;
	/**
	 * Compact-mode margins on the two sides; getKeyOffset keeps each at least 0 and their sum at
	 * most displayWidth / 2.
	 */
	protected int offsetX = 0;
	protected int offsetY = 0;
	protected boolean singleColumn = false;
	protected boolean multiRow = false;
	protected boolean forward = true;	// true: offsetX側を伸縮 false: offsetY側を伸縮

	protected AbstractScrollKeyboard(Context ctx, KeyboardType keyboardType, AtokKeyboardView view, KeyboardSettings settings) {
		this(ctx, keyboardType, view, settings, keyboardType.getXmlResId());
	}

	protected AbstractScrollKeyboard(Context ctx, KeyboardType keyboardType, AtokKeyboardView view, KeyboardSettings settings, int xmlLayoutResId) {
		super(ctx, keyboardType, view, settings, xmlLayoutResId);
	}

	@Override
	public boolean isCompact() {
		return multiRow;
	}

	@Override
	public final boolean isFloating() {
		return singleColumn;
	}

	/**
	 * オフセットをいじったら呼ぶ
	 */
	public void saveOffsets() {
		// Offsets are saved per screen orientation; a null name from prefKey for suffix 0 or 1
		// skips the write, and commit writes synchronously.
		BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ime);
		Resources res = ime.getResources();
		int orientation = res.getConfiguration().orientation;

		if (isFloating()) {
			String key = prefKey(res, orientation, 0);

			if (key != null) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt(key, savedOffset);
				edit.commit();
			}
		} else if (isCompact()) {
			SharedPreferences.Editor edit = prefs.edit();

			String key = prefKey(res, orientation, 1);
			if (key != null) {
				edit.putInt(key, offsetX);
				edit.putInt(prefKey(res, orientation, 2), offsetY);
				edit.commit();
			}
		}
	}

	/**
	 * Returns the preference name for an orientation and suffix (0 floating offset, 1 compact X, 2
	 * compact Y), or null to turn saving and restoring off.
	 */
	protected abstract String prefKey(Resources res, int orientation, int suffix);

	/**
	 * オフセットを保存済みのものに戻すことがある
	 */
	public final void restoreOffsets() {
		BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ime);
		Resources res = ime.getResources();
		int orientation = res.getConfiguration().orientation;

		if (isFloating()) {
			String key = prefKey(res, orientation, 0);
			if (key == null) {
				return;
			}

			// Only the difference is applied, and only if canShift allows it: stored 30 against
			// savedOffset 10 applies 20.
			int offset = prefs.getInt(key, 0);
			int diff = offset - savedOffset;

			if (canShift(diff)) {
				getKeyOffset(diff);
				savedOffset = offset;
			}
		} else if (isCompact()) {
			String key = prefKey(res, orientation, 1);
			if (key == null) {
				return;
			}

			// A missing entry reads as 0, which moves that side back to no offset.
			int offsetX = prefs.getInt(key, 0);
			int offsetY = prefs.getInt(prefKey(res, orientation, 2), 0);

			int diffX = offsetX - this.offsetX;
			int diffY = offsetY - this.offsetY;

			// 合計が上限で切り詰められないよう、減らす側を先に適用する
			if (diffY < 0 && diffX > 0) {
				// Example with displayWidth 1000 (cap 500): from X 100, Y 400 to X 300, Y 100,
				// shrinking Y first lets X reach 300; growing X first would leave it capped at
				// 100.
				setDirection(-1);
				getKeyOffset(diffY);

				setDirection(1);
				getKeyOffset(diffX);
			} else {
				setDirection(1);
				getKeyOffset(diffX);

				setDirection(-1);
				getKeyOffset(diffY);
			}
		}
	}

	@Override
	public void releasePressedKeys() {
		// The margin is reset before release, and restoreOffsets then sends it again through
		// getKeyOffset in compact mode when prefKey gives a name.
		BaseAtokInputMethodService.getInstance().getViewManager().resetContentMargin();

		super.releasePressedKeys();

		restoreOffsets();
	}

	@Override
	public void onKeyboardShown() {
		super.onKeyboardShown();
	}

	/**
	 * オフセットの変化をビューマネージャーに通知する
	 * @param startOver 伸縮の向き
	 * @param distance 現在のオフセット
	 */
	protected final void notifyScroll(boolean startOver, int distance) {
		// Does nothing when there is no service instance or view manager yet.
		BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
		if (ime != null && ime.getViewManager() != null) {
			ime.getViewManager().setContentMargin(startOver, distance);
		}
	}

	/**
	 * 指定したオフセットに合わせる
	 */
	public final void applyOffsets(int offsetX, int offsetY) {
		// Same ordering as restoreOffsets, and each getKeyOffset call also saves the offsets.
		int diffX = offsetX - this.offsetX;
		int diffY = offsetY - this.offsetY;

		if (diffY < 0 && diffX > 0) {
			setDirection(-1);
			getKeyOffset(diffY);

			setDirection(1);
			getKeyOffset(diffX);
		} else {
			setDirection(1);
			getKeyOffset(diffX);

			setDirection(-1);
			getKeyOffset(diffY);
		}
	}

	public final int getOffsetX() {
		return offsetX;
	}

	public final int getOffsetY() {
		return offsetY;
	}

	/**
	 * キー伸縮
	 */
	@Override
	public int getKeyOffset(int diff) {
		// Returns the change actually applied, which can be smaller than diff after clamping and
		// is what relayoutKeys receives.
		int result = diff;

		if (isFloating()) {
			// In floating mode a zero or rejected change returns 0 with no relayout or save.
			if (diff == 0 || !canShift(diff)) {
				return 0;
			}

			savedOffset += diff;
		} else if (isCompact()) {
			// A zero change still re-sends the current margin of the active side, so restoring
			// unchanged offsets after a reset sets it again.
			if (diff == 0) {
				if (forward) {
					notifyScroll(true, offsetX);
				} else {
					notifyScroll(false, offsetY);
				}

				return 0;
			}

			if (forward) {
				// Clamped at 0: offsetX 20 with diff -50 yields result -20.
				if (offsetX + diff < 0) {
					result = -offsetX;
					offsetX = 0;
				} else if ((offsetX + diff + offsetY) * 1 > (displayWidth / 2)) {
					result = displayWidth / 2 - offsetY - offsetX;
					offsetX = displayWidth / 2 - offsetY;
				} else {
					offsetX += diff;
				}

				notifyScroll(forward, offsetX);
			} else {
				if (offsetY + diff < 0) {
					result = -offsetY;
					offsetY = 0;
				} else if ((offsetX + diff + offsetY) * 1 > (displayWidth / 2)) {
					result = displayWidth / 2 - offsetY - offsetX;
					offsetY = displayWidth / 2 - offsetX;
				} else {
					offsetY += diff;
				}

				notifyScroll(forward, offsetY);
			}
		}

		// With neither mode set both calls do nothing and diff comes back unchanged.
		relayoutKeys(result);
		saveOffsets();

		return result;
	}

	/**
	 * キー伸縮後の再レイアウト処理
	 * @param diff 伸縮量
	 */
	protected final void relayoutKeys(int diff) {
		// Floating mode shifts keys by diff from their current places; compact mode rebuilds every
		// position from the offsets in initKeys.
		if (isFloating()) {
			List<Keyboard.Key> list = getKeys();

			if (list == null) {
				return;
			}

			final int start = 0;
			final int count = list.size();
			int normalLeftKeys = 0;		// 拡縮対象の数(左)
			int normalRightKeys = 0;	// 拡縮対象の数(右)

			if (diff != 0) {
				List<Keyboard.Key> keyList = list;
				int blockStart = 0;

				// Keys are scanned in list order and grouped into blocks ending at a key whose
				// isBottomEdge is true; only blocks with at least one resizable key change.
				for (int i = start; i < count; i++) {
					FlickKey key = (FlickKey) keyList.get(i);

					// Keys with direction -1 or 1 are resizable, except left keys with code -30
					// and right keys with code -31, which only move; direction 0 keys are skipped
					// but absorb their neighbours' change.
					if (key.movingDirection == -1) {
						if (key.getPrimaryCode() != -30) {
							normalLeftKeys++;
						}
					} else if (key.movingDirection == 1) {
						if (key.getPrimaryCode() != -31) {
							normalRightKeys++;
						}
					}

					if (key.isBottomEdge()) {
						if (normalLeftKeys + normalRightKeys > 0) {
							int leftOffset = 0;
							// Right keys move right by what they and later right keys lose: diff
							// 10 with 3 resizable right keys moves them by 30, 20 and 10, each
							// shrinking by 10.
							int rightOffset = diff * normalRightKeys;

							for (int j = blockStart; j <= i; j++) {
								FlickKey key2 = (FlickKey) keyList.get(j);

								if (key2.movingDirection == 0) {
									continue;
								}

								if (key2.movingDirection == -1) {
									// Left keys move left by what earlier left keys shrank, so
									// each stays against the previous one.
									key2.x -= leftOffset;

									if (key2.getPrimaryCode() != -30) {
										key2.width -= diff;
										leftOffset += diff;
									}

									// A fixed key right after a left key moves left and widens by
									// the left shrinkage so far, filling the gap.
									if (j + 1 <= i) {
										FlickKey nextKey = (FlickKey) keyList.get(j + 1);
										if (nextKey != null) {
											if (nextKey.movingDirection == 0) {
												nextKey.x -= leftOffset;
												nextKey.width += leftOffset;
												invalidateKey(nextKey);
											}
										}
									}
								} else if (key2.movingDirection == 1) {
									key2.x += rightOffset;

									// A fixed key just before a right key widens by the current
									// rightOffset, taking the space the right keys gave up.
									if (j - 1 >= blockStart) {
										FlickKey prevKey = (FlickKey) keyList.get(j - 1);
										if (prevKey != null) {
											if (prevKey.movingDirection == 0) {
												prevKey.width += rightOffset;
												invalidateKey(prevKey);
											}
										}
									}

									if (key2.getPrimaryCode() != -31) {
										key2.width -= diff;
										rightOffset -= diff;
									}
								}

								if (key2.width <= 0) {
									key2.width = 0;
								}

								if (key2.x < 0) {
									key2.x = 0;
								}

								invalidateKey(key2);
							}

							normalLeftKeys = 0;
							normalRightKeys = 0;
							blockStart = i + 1;
						}
					}
				}

				// Once all blocks are adjusted, onAttached is called on a builder made for the
				// service instance.
				createKeyboardBuilder(BaseAtokInputMethodService.getInstance()).onAttached();
			}
		} else if (isCompact()) {
			// コンパクト時は常に再構成する
			initKeys();
		}
	}

	/**
	 * オフセットに合わせてキーを再配置する
	 */
	private final void initKeys() {
		List<Keyboard.Key> list = getKeys();

		if (list == null) {
			return;
		}

		final int start = 0;
		final int count = list.size();
		int normalLeftKeys = 0;		// 拡縮対象の数(左)
		int normalRightKeys = 0;	// 拡縮対象の数(右)
		int blockStart = 0;

		for (int i = start; i < count; i++) {
			FlickKey key = (FlickKey) list.get(i);

			if (key.movingDirection == -1) {
				if (key.getPrimaryCode() != -30) {
					normalLeftKeys++;
				}
			} else if (key.movingDirection == 1) {
				if (key.getPrimaryCode() != -31) {
					normalRightKeys++;
				}
			}

			if (key.isBottomEdge()) {
				if (normalLeftKeys + normalRightKeys > 0) {
					float leftKeyOffset = offsetX;
					float rightKeyOffset = offsetX;

					for (int j = blockStart; j <= i; j++) {
						FlickKey key2 = (FlickKey) list.get(j);
						// displayWidth 1000, offsetX 100 and offsetY 50 give width 850, so a key
						// with widthRatio 0.25 spans about 212 px.
						int width = displayWidth - offsetX - offsetY;
						float widthPerKeys = key2.widthRatio * width;

						if (key2.movingDirection == 0) {
							continue;
						}

						if (key2.movingDirection == -1) {
							key2.x = (int) leftKeyOffset;

							if (key2.getPrimaryCode() != -30) {
								leftKeyOffset = leftKeyOffset + widthPerKeys;

								if (leftKeyOffset >= (offsetX + width)) {
									leftKeyOffset = offsetX + width - 1;
								}

								key2.width = (int) leftKeyOffset - key2.x;
							}

							if (j + 1 <= i) {
								FlickKey nextKey = (FlickKey) list.get(j + 1);
								if (nextKey != null) {
									if (nextKey.movingDirection == 0) {
										nextKey.x = (int) leftKeyOffset;
										// Fixed keys take their width from the full displayWidth,
										// not the reduced width.
										nextKey.width = (int) (displayWidth * nextKey.widthRatio);
										invalidateKey(nextKey);
									}
								}
							}
						} else if (key2.movingDirection == 1) {
							key2.x = (int) rightKeyOffset;

							if (j - 1 >= blockStart) {
								FlickKey prevKey = (FlickKey) list.get(j - 1);
								if (prevKey != null) {
									if (prevKey.movingDirection == 0) {
										prevKey.width = (int) (displayWidth * prevKey.widthRatio);
										invalidateKey(prevKey);
									}
								}
							}

							if (key2.getPrimaryCode() != -31) {
								rightKeyOffset = rightKeyOffset + widthPerKeys;

								if (rightKeyOffset >= (offsetX + width)) {
									rightKeyOffset = offsetX + width - 1;
								}

								key2.width = (int) rightKeyOffset - key2.x;
							}
						}

						if (key2.width <= 0) {
							key2.width = 0;
						}

						if (key2.x < 0) {
							key2.x = 0;
						}

						invalidateKey(key2);
					}

					normalLeftKeys = 0;
					normalRightKeys = 0;
					blockStart = i + 1;
				}
			}
		}

		createKeyboardBuilder(BaseAtokInputMethodService.getInstance()).onAttached();
	}

	/**
	 * 伸縮後の幅がキーの高さの半分以上あるか確認
	 */
	protected boolean fitsWidth(FlickKey key, int diff) {
		// With height 60, a key 40 wide passes diff -10 (30 is at least 30) but fails -11.
		return (key.width + diff) >= key.height / 2;
	}

	/**
	 * Dry run of the floating relayout: walks the same blocks and returns false at the first
	 * resized or neighbouring fixed key that would fall below half its height; view types other
	 * than 1 and 3 never shift, and for those two a zero diff always passes.
	 */
	protected boolean canShift(int diff) {
		boolean result = true;

		if (keyboardType.viewType == 1 || keyboardType.viewType == 3) {
			if (diff == 0) {
				return true;
			}

			List<Keyboard.Key> list = getKeys();
			if (list == null) {
				return false;
			}

			final int start = 0;
			final int count = list.size();
			int normalLeftKeys = 0;		// 拡縮対象の数(左)
			int normalRightKeys = 0;	// 拡縮対象の数(右)

			List<Keyboard.Key> keyList = list;
			int blockStart = 0;

			for (int i = start; i < count; i++) {
				FlickKey key = (FlickKey) keyList.get(i);

				if (key.movingDirection == -1) {
					if (key.getPrimaryCode() != -30) {
						normalLeftKeys++;
					}
				} else if (key.movingDirection == 1) {
					if (key.getPrimaryCode() != -31) {
						normalRightKeys++;
					}
				}

				if (key.isBottomEdge()) {
					if (normalLeftKeys + normalRightKeys > 0) {
						int leftOffset = 0;
						int rightOffset = diff * normalRightKeys;

						for (int j = blockStart; j <= i; j++) {
							FlickKey key2 = (FlickKey) keyList.get(j);

							if (key2.movingDirection == 0) {
								continue;
							}

							if (key2.movingDirection == -1) {
								if (key2.getPrimaryCode() != -30) {
									// Resizable keys lose diff, so the check passes -diff.
									if (fitsWidth(key2, (diff * -1))) {
										leftOffset += diff;
									} else {
										result = false;
										break;
									}
								}

								if (j + 1 <= i) {
									FlickKey nextKey = (FlickKey) keyList.get(j + 1);
									if (nextKey != null) {
										if (nextKey.movingDirection == 0) {
											if (!fitsWidth(nextKey, leftOffset)) {
												result = false;
												break;
											}
										}
									}
								}
							} else if (key2.movingDirection == 1) {
								if (j - 1 >= blockStart) {
									FlickKey prevKey = (FlickKey) keyList.get(j - 1);
									if (prevKey != null) {
										if (prevKey.movingDirection == 0) {
											if (!fitsWidth(prevKey, rightOffset)) {
												result = false;
												break;
											}
										}
									}
								}

								if (key2.getPrimaryCode() != -31) {
									if (fitsWidth(key2, (diff * -1))) {
										rightOffset -= diff;
									} else {
										result = false;
										break;
									}
								}
							}
						}

						// Scanning stops at the first failing block.
						if (result == false) {
							break;
						}

						normalLeftKeys = 0;
						normalRightKeys = 0;
						blockStart = i + 1;
					}
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Set the direction
	 * @param direction 1: Right, -1: Left
	 */
	public final void setDirection(int direction) {
		List<Keyboard.Key> list = getKeys();

		if (list == null) {
			return;
		}

		final int count = list.size();
		for (int i = 0; i < count; i++) {
			FlickKey key = (FlickKey) list.get(i);
			// Fixed keys keep direction 0 and all others switch side; forward follows, so
			// getKeyOffset changes offsetX for 1 and offsetY for -1.
			if (key.movingDirection != 0) {
				key.movingDirection = direction;
			}
		}

		forward = (direction == 1);
	}
}
