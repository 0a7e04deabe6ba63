/*
 * Extends the settings menu popup with a grid of up to seven toggle icons and a seek bar. The seek
 * bar edits either keyboard transparency or key colour. The constructor decides which toggles are
 * visible for the current orientation and keyboard mode, and records each one's starting state in
 * a PanelItem. It lays them out three per row and grows the window by one item height per row.
 * Clicking a toggle flips it and dismisses; dismiss then writes changed toggles to preferences and
 * applies the effects of the floating, learning, fullscreen and separation items. Seek bar moves
 * are saved immediately.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.keyboard.KeyboardModeController;
import com.taltero.mobile.core.preference.PreferenceWriter;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.SkinFile;
import com.taltero.mobile.core.theme.SkinLoader;
import com.welralin.atokmobile.service.R;

import java.io.File;

/**
 * 設定パネルを提供するポップアップウィンドウ
 */
public final class SettingPanelPopup extends SettingMenuPopup
    implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * 設定パネルで管理するメニューの項目数
     */
    private static final int MENU_ITEM_COUNT = 7;

    /**
    * 高さ調整設定
    */
   static final int PANEL_ADJUSTER     = 0;

   /**
    * フローティングキーボード表示設定
    */
   static final int PANEL_KBD_FLOATING = 1;

   /**
    * 文脈学習設定
    */
   static final int PANEL_LEARNING = 2;

   /**
    * フルスクリーン自動切り替え設定
    */
   static final int PANEL_AUTO_FULLSCREEN = 3;

   /**
    * 自動スペース設定
    */
   static final int PANEL_AUTO_SPACE = 4;

   /**
    * QWERTY英字直接入力設定
    */
   static final int PANEL_ALPHABET_ON_DIRECT_INPUT = 5;
   /**
    * キーパネル分離設定
    */
   static final int PANEL_ITEM_SEPARATE = 6;

   /**
    * Keyed by PANEL_* index. Items hidden by isItemVisible are never put, so get returns null for
    * them and every loop over the indices skips nulls.
    */
   private final SparseArray<PanelItem> menuItems = new SparseArray<PanelItem>();

   /**
    * Taken once from the service singleton and used for every preference write and service call in
    * this popup.
    */
   private BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
   /**
    * Non-null only when the seek bar edits the key colour. onProgressChanged uses this to choose
    * between saving the skin and writing the transparency preference.
    */
   private SkinFile colorTheme;

    /**
     * コンストラクタ
     *
     * @param menuView 設定メニューのxml
     * @param listener 各メニューのチェック変更を通知するリスナー
     * @param style スタイル
     */
    public SettingPanelPopup(final View menuView, final MenuPopupWindow.ItemSelectedListener listener, final int style) {
        // The base constructor has already measured menuView and set the window height; the final
        // step of this constructor adds item rows to it.
        super( menuView, listener, style );
        final KeyboardModeController keyboardController = this.service.getViewManager().getInputModeHelper();
        final KeyboardSettings settings = this.service.getSettings();
        final Resources resources = this.service.getResources();
        final int orientation = resources.getConfiguration().orientation;
        final boolean isAlphabetMode = keyboardController.isAlphabetMode();
        final boolean isQwerty = keyboardController.isQwertyMode();

        final int menuWidth = resources.getDimensionPixelSize( R.dimen.setting_panel_menu_width );
        final int menuHeight = resources.getDimensionPixelSize( R.dimen.setting_panel_menu_height );
        final int padding = resources.getDimensionPixelSize( R.dimen.setting_panel_padding_left );
        final int paddingTop = resources.getDimensionPixelSize( R.dimen.setting_panel_padding_top );
        final RelativeLayout panelParent = (RelativeLayout) menuView.findViewById( R.id.panelParent );
        // Without the grid container, the popup stays a plain settings menu: no toggles, no seek
        // bar setup and no height change.
        if ( panelParent == null ) {
            return;
        }

        // Indices run in PANEL_* order, so visible items fill the grid in that order, left to
        // right and then top to bottom.
        for ( int i = 0 ; i < SettingPanelPopup.MENU_ITEM_COUNT ; ++i ) {
            // Visibility is decided once, from settings and mode as they are now; the panel is not
            // rebuilt while open.
            if ( !PanelItem.isItemVisible( settings, i, orientation, isAlphabetMode, isQwerty ) ) {
                continue;
            }

            // The item reads the current setting as its starting state, which dismiss later
            // compares against.
            final PanelItem item = new PanelItem( this.service, settings, i, orientation );
            final CheckedImageView view = item.view;
            view.setOnClickListener( this );
            view.setPadding( padding, paddingTop, padding, paddingTop );
            // The view opens showing the current setting, so an untouched item never counts as
            // changed.
            view.setChecked( item.defaultChecked );

            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( menuWidth, menuHeight );
            // layoutItem must run before addView because it uses the current child count as the
            // new item's grid position.
            layoutItem( params, panelParent, view );
            panelParent.addView( view, params );

            this.menuItems.put( i, item );
        }

        // 透過率の変更バー
        final SeekBar seekBar = (SeekBar) menuView.findViewById( R.id.transparency );
        int hideSeek = 0;
        // There are three modes. With transparency off, the bar is hidden. With whole-keyboard
        // transparency, it edits a percentage. Otherwise it edits the key colour stored in the
        // skin.
        if ( !settings.isFloatingTransparent(orientation) ) {
            // 透過機能Offの時に操作バーを隠す
            final View titleView = menuView.findViewById( R.id.transparencyTitle );
            // These heights come from the base constructor's measure pass, made while both views
            // were visible. Subtracting them at the end removes their space from the window.
            hideSeek = titleView.getMeasuredHeight() + seekBar.getMeasuredHeight();
            titleView.setVisibility( View.GONE );
            seekBar.setVisibility( View.GONE );
        } else if ( settings.isTransparentEntire() ) {
            // 透過率20～80をバーの最小、最大に合わせてset
            final int progress = (int)( settings.getKeyboardScale(orientation) * 100.f );
            // The bar spans 0 to 60 and maps to 20 to 80. For example, a scale of 0.5 gives 50,
            // shown as progress 30; onProgressChanged writes progress + 20 back.
            seekBar.setMax( 100 - 40 );     // FIXME : マジックナンバー
            seekBar.setProgress( progress - 20 );
            // The listener is attached after setProgress, so setting the initial position does not
            // trigger a write.
            seekBar.setOnSeekBarChangeListener( this );
        } else {
            ( (TextView) menuView.findViewById( R.id.transparencyTitle ) ).setText( R.string.key_front_color );
            final File dir = SkinLoader.getSkinDir( menuView.getContext() );
            this.colorTheme = new SkinFile( dir, 0xff808080 );
            // The skin's "transparent" entry is loaded, and its red channel becomes the bar
            // position on a 0 to 255 scale. onProgressChanged saves the chosen value back under
            // the same name as gray.
            this.colorTheme.load( "transparent" );
            final int color = this.colorTheme.getRed();
            seekBar.setMax( 255 );      // FIXME : マジックナンバー
            seekBar.setProgress( color );
            seekBar.setOnSeekBarChangeListener( this );
        }

        // 3カラムレイアウト
        final double count = panelParent.getChildCount();  // 追加したイメージビューの個数
        // count is a double so the division keeps its fraction. Five items give ceil(5 / 3.0) = 2
        // rows, which adds two item heights minus any hidden seek bar height.
        final int rows = (int)Math.ceil( count / 3. );
        final int adjusted_height = getHeight() + menuHeight * rows - hideSeek;
        setHeight( adjusted_height );
    }

    /**
     * Places the new view at grid position c, the number of children already in the container:
     * column c % 3, row c / 3. The first column aligns to the parent's left and the others sit
     * right of the previous child. Each column gets its own divider flags.
     */
    private void layoutItem(final RelativeLayout.LayoutParams params, final RelativeLayout panelParent, final CheckedImageView view) {
        final int c = panelParent.getChildCount();
        switch ( c % 3 ) {
        case 1:
            params.addRule( RelativeLayout.RIGHT_OF, panelParent.getChildAt( c - 1 ).getId() );
            view.setDivider( true, false, true, true );
            break;
        case 2:
            params.addRule( RelativeLayout.RIGHT_OF, panelParent.getChildAt( c - 1 ).getId() );
            view.setDivider( true, false, false, true );
            break;
        default:
            params.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
            view.setDivider( false, false, true, true );
            break;
        }

        // The first row aligns to the top; later rows sit below the child three positions back,
        // the one in the same column. For example, c = 4 goes right of child 3 and below child 1.
        switch ( c / 3 ) {
        case 0:
            params.addRule( RelativeLayout.ALIGN_PARENT_TOP );
            break;
        default:
            params.addRule( RelativeLayout.BELOW, panelParent.getChildAt( c - 3 ).getId() );
            break;
        }
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        // A click on a toggle flips it and closes the popup, and the change is saved on close. Any
        // other view falls through to the base handling of the three menu buttons, which also ends
        // in dismiss.
        for ( int i = 0 ; i < SettingPanelPopup.MENU_ITEM_COUNT ; ++i ) {
            // 非表示の項目はnull
            final PanelItem item = this.menuItems.get(i);
            if ( item == null ) {
                continue;
            }
            if ( v == item.view ) {
                item.view.toggle();
                dismiss();
                return;
            }
        }

        super.onClick( v );
    }

    /* (非 Javadoc)
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Runs on every position change, including while dragging. Each change is saved and
        // applied through refreshSettings at once, not deferred to dismiss.
        if ( this.colorTheme != null ) {
            this.colorTheme.setGray(progress);
            this.colorTheme.save( "transparent" );
        } else {
            // Adding 20 undoes the offset applied during setup: progress 0 stores 20 and progress
            // 60 stores 80.
            PreferenceWriter.setInt(this.service, R.string.pref_sip_transparency, progress + 20);
        }
        this.service.refreshSettings();
    }

    /* (非 Javadoc)
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
     */
    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    /* (非 Javadoc)
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void dismiss() {
        super.dismiss();
        boolean change = false;
        // Only items whose state differs from the one at opening are written; an item with
        // prefKeyRes 0 has no preference to store.
        for ( int i = 0 ; i < SettingPanelPopup.MENU_ITEM_COUNT ; ++i ) {
            final PanelItem item = this.menuItems.get(i);
            if ( ( item == null ) || ( !item.isCheckedChanged() ) ) {
                continue;
            }
            if ( item.prefKeyRes != 0 ) {
                // Each write goes through before any service call below reads the settings.
                PreferenceWriter.setBoolean(this.service, item.prefKeyRes, item.view.isChecked() );
            }
            change = true;
        }
        // Service-side effects run only when at least one toggle changed; closing without a change
        // touches no settings.
        if ( change ) {
            final PanelItem floatingItem = this.menuItems.get( PANEL_KBD_FLOATING );
            // A floating toggle that started off has just been turned on, so margins are forced.
            // One that started on is being turned off, so margins are reset. Either way the
            // keyboard is rebuilt.
            if ( ( floatingItem != null ) && ( floatingItem.isCheckedChanged() ) ) {
                final boolean isPort = ( this.service.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT );
                if ( !floatingItem.defaultChecked ) {
                    KeyboardSettings.forceMargins( this.service, isPort );
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        this.service.getApplicationContext() );
                    final String key = this.service.getResources().getString( R.string.pref_floating_on_count );
                    // The counter lives in the default shared preferences, so the limit of three
                    // holds across separate openings of the popup.
                    final int floatingCount = prefs.getInt( key, 0 );
                    if ( floatingCount < 3 ) {
                        // 最初の3回だけ通知
                        this.service.getViewManager().setInputViewSize( R.string.quick_setting_msg_to_floating
                            , 5 );
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt( key, floatingCount + 1 );
                        editor.commit();
                    }
                } else {
                    KeyboardSettings.resetMargins( this.service, isPort );
                }
                this.service.getViewManager().getInputModeHelper().rebuildKeyboard();
            }
            // refreshSettings follows the preference writes, so the service reloads the new values
            // before the learning, fullscreen and separation changes below are applied.
            this.service.refreshSettings();
            final PanelItem learningItem = this.menuItems.get( PANEL_LEARNING );
            if ( ( learningItem != null ) && ( learningItem.isCheckedChanged() ) ) {
                // The learning preference was already written in the loop above, so a failed
                // switch has to overwrite it again with the starting value.
                final boolean success = this.service.setLearningMode( learningItem.view.isChecked() );
                if ( !success ) {
                    // 切替に失敗した場合は元の設定に戻す
                    PreferenceWriter.setBoolean(this.service, learningItem.prefKeyRes, learningItem.defaultChecked );
                }
            }
            final PanelItem fullscreenItem = this.menuItems.get( PANEL_AUTO_FULLSCREEN );
            if ( ( fullscreenItem != null ) && ( fullscreenItem.isCheckedChanged() ) ) {
                // Auto fullscreen takes effect through the service as well as through its stored
                // preference.
                this.service.setFullscreenMode( fullscreenItem.view.isChecked() );
            }
            final PanelItem splittedItem = this.menuItems.get( PANEL_ITEM_SEPARATE );
            if ( ( splittedItem != null ) && ( splittedItem.isCheckedChanged() ) ) {
                // The separation item has no preference key, so its change is applied only through
                // this key code, with no code array.
                final int[] codes = null;
                this.service.handleKeyCode( -90, codes );
            }
            // A layout of the input view is requested once, after all the changes above.
            this.service.getViewManager().requestInputViewLayout();
        }
    }

    /**
     * 項目を提供するためのクラス
     */
    private static class PanelItem {
        /**
         * Preference key resource, or 0 when the item stores nothing (the separation item).
         * dismiss checks for 0 before writing.
         */
        private final int prefKeyRes;
        /**
         * The setting's value when the popup opened. isCheckedChanged compares the live view
         * against it.
         */
        private final boolean defaultChecked;

        /**
         * Toggle view with a checked and an unchecked icon; its checked state is the pending value
         * of the setting.
         */
        private final CheckedImageView view;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param settings KeyboardSettingsのインスタンス
         * @param item 項目
         */
        private PanelItem( final Context context, final KeyboardSettings settings
            , final int item, final int orientation ) {
            this.prefKeyRes = prefKeyFor( item, orientation );
            this.defaultChecked = defaultState( settings, item, orientation );
            final Resources resources = context.getResources();
            final Drawable checked = resources.getDrawable( checkedIcon( item ) );
            final Drawable unchecked = resources.getDrawable( uncheckedIcon( item ) );
            this.view = new CheckedImageView( context, checked, unchecked );
            // Only the separation item uses one background for both states, so only its icon shows
            // the state.
            if ( hasCheckedBackground( item ) ) {
                this.view.setBackgroundDrawable( resources.getDrawable( R.drawable.setting_panel_item_back_checked )
                    , resources.getDrawable( R.drawable.setting_panel_item_back_unchecked ) );
            } else {
                final Drawable bg = resources.getDrawable( R.drawable.setting_panel_item_back_unchecked );
                this.view.setBackgroundDrawable( bg, bg );
            }
            // item + 100 gives each view a distinct nonzero id, which the RIGHT_OF and BELOW rules
            // in layoutItem refer to.
            this.view.setId( item + 100 );
        }

        /**
         * 項目の設定キー
         * @return 設定キーのリソースID
         */
        private int prefKeyFor( final int item, final int orientation ) {
            switch ( item ) {
            case PANEL_ADJUSTER:     return R.string.pref_sip_adjuster;

            case PANEL_LEARNING:                        return R.string.pref_learning;
            case PANEL_AUTO_SPACE:                      return R.string.pref_auto_space;
            case PANEL_ALPHABET_ON_DIRECT_INPUT:        return R.string.pref_kbd_qwerty_direct_alpha;

            // Orientation-dependent keys use the portrait key only for ORIENTATION_PORTRAIT;
            // landscape and any other orientation value get the landscape key.
            case PANEL_KBD_FLOATING:
                switch ( orientation ) {
                case Configuration.ORIENTATION_PORTRAIT:
                    return R.string.pref_sip_floating_kbd_port;
                default:
                    return R.string.pref_sip_floating_kbd_land;
                }

            case PANEL_AUTO_FULLSCREEN:
                switch ( orientation ) {
                case Configuration.ORIENTATION_PORTRAIT:
                    return R.string.pref_sip_auto_fullscreen_port;
                default:
                    return R.string.pref_sip_auto_fullscreen_land;
                }

            // Nothing is stored for separation; dismiss applies it through a key code instead.
            case PANEL_ITEM_SEPARATE:                       return 0;

            default:
                return 0;
            }
        }

        /**
         * 背景をcheckedにするかどうか
         * @param item 項目
         * @return 背景をcheckedにするか場合はtrue
         */
        private boolean hasCheckedBackground( final int item ) {
            switch ( item ) {
            case PANEL_ITEM_SEPARATE:   return false;

            default:
                return true;
            }
        }

        /**
         * 項目の初期状態
         * @param settings アプリの設定
         * @param item 項目
         * @return 項目の初期状態
         */
        private boolean defaultState( final KeyboardSettings settings, final int item, final int orientation ) {
            switch ( item ) {
            case PANEL_ADJUSTER:    return settings.getSipAdjuster();

            case PANEL_LEARNING:    return settings.getLearningEnabled();
            case PANEL_AUTO_SPACE:  return settings.getAutoSpace();
            case PANEL_ALPHABET_ON_DIRECT_INPUT:    return settings.getQwertyDirectAlpha();

            case PANEL_KBD_FLOATING:
                switch ( orientation ) {
                case Configuration.ORIENTATION_PORTRAIT:
                    return settings.getFloatingKbdPort();
                default:
                    return settings.getFloatingKbdLand();
                }

            case PANEL_AUTO_FULLSCREEN:
                // The orientation is passed through to the settings rather than choosing a key
                // here.
                return settings.getAutoFullscreen( orientation );

            // The separation state comes from the service's current floating-keyboard state, not
            // from a stored setting.
            case PANEL_ITEM_SEPARATE:   return BaseAtokInputMethodService.getInstance().isFloatingKeyboard();

            default:
                return false;
            }
        }

        /**
         * チェックONのアイコン
         * @param item 項目
         * @return リソースID
         */
        private int checkedIcon( final int item ) {
            // Both icon lookups return 0 for an unknown index. The constructor loop only reaches
            // them with the seven PANEL_* values.
            switch ( item ) {
            case PANEL_ADJUSTER:   return R.drawable.menu_ic_height_adjuster_checked;

            case PANEL_KBD_FLOATING:                    return R.drawable.menu_ic_floating_kbd_checked;
            case PANEL_LEARNING:                        return R.drawable.menu_ic_learning_checked;
            case PANEL_AUTO_FULLSCREEN:                 return R.drawable.menu_ic_auto_fullscreen_checked;
            case PANEL_AUTO_SPACE:                      return R.drawable.menu_ic_auto_space_checked;
            case PANEL_ALPHABET_ON_DIRECT_INPUT:        return R.drawable.menu_ic_direct_input_checked;
            case PANEL_ITEM_SEPARATE:                   return R.drawable.menu_ic_separated;

            default:
                return 0;
            }
        }

        /**
         * チェックOFFのアイコン
         * @param item 項目
         * @return リソースID
         */
        private int uncheckedIcon( final int item ) {
            switch ( item ) {
            case PANEL_ADJUSTER:    return R.drawable.menu_ic_height_adjuster_unchecked;

            case PANEL_KBD_FLOATING:                    return R.drawable.menu_ic_floating_kbd_unchecked;
            case PANEL_LEARNING:                        return R.drawable.menu_ic_learning_unchecked;
            case PANEL_AUTO_FULLSCREEN:                 return R.drawable.menu_ic_auto_fullscreen_unchecked;
            case PANEL_AUTO_SPACE:                      return R.drawable.menu_ic_auto_space_unchecked;
            case PANEL_ALPHABET_ON_DIRECT_INPUT:        return R.drawable.menu_ic_direct_input_unchecked;
            case PANEL_ITEM_SEPARATE:                   return R.drawable.menu_ic_separatable;

            default:
                return 0;
            }
        }

        /**
         * チェック状態が元々の状態から変化しているか確認
         * @return 元々の状態から変わっている場合はtrue
         */
        private boolean isCheckedChanged() {
            return ( this.view.isChecked() != this.defaultChecked );
        }

        /**
         * 表示の条件を満たすか確認する
         */
        static boolean isItemVisible( final KeyboardSettings settings, final int item, final int orientation
                 , final boolean alphabetMode, final boolean qwerty ) {
             // Adjuster and learning are always offered. The rest depend on the device,
             // orientation and keyboard mode at the moment the popup is built.
             switch ( item ) {
             case PANEL_ADJUSTER:
             case PANEL_LEARNING:
                 return true;

             case PANEL_KBD_FLOATING:
                 final boolean isFullscreen  = BaseAtokInputMethodService.getInstance().isFullscreenMode();
                 final boolean isTransparent = settings.isFloatingTransparent(orientation);
                 // The tablet flag is chosen by keyboard type and orientation, e.g. a QWERTY
                 // keyboard in portrait reads getQwertyTabletPort.
                 final boolean isTablet;
                 if ( qwerty ) {
                     switch ( orientation ) {
                     case Configuration.ORIENTATION_PORTRAIT:
                         isTablet = settings.getQwertyTabletPort(); break;
                     default:
                         isTablet = settings.getQwertyTabletLand(); break;
                     }
                 } else {
                     switch ( orientation ) {
                     case Configuration.ORIENTATION_PORTRAIT:
                         isTablet = settings.getTenkeyTabletPort(); break;
                     default:
                         isTablet = settings.getTenkeyTabletLand(); break;
                     }
                 }
                 // The floating toggle needs Honeycomb or later and no fullscreen. It also needs
                 // the keyboard to be transparent or not in the tablet layout.
                 return (
                     !DeviceUtils.isBeforeHoneycomb() && !isFullscreen && ( isTransparent || !isTablet ) );

             case PANEL_AUTO_FULLSCREEN:
                 // Auto fullscreen is offered only outside portrait.
                 return ( orientation != Configuration.ORIENTATION_PORTRAIT );

             case PANEL_AUTO_SPACE:
                 // Auto space is offered in alphabet mode. It is hidden for QWERTY when direct
                 // alphabet input is on, so alphabet + QWERTY + direct input hides it.
                 return ( alphabetMode && ( !qwerty || !settings.getQwertyDirectAlpha() ) );

             case PANEL_ALPHABET_ON_DIRECT_INPUT:
                 return ( alphabetMode && qwerty );

             case PANEL_ITEM_SEPARATE:
                 // Separation needs a QWERTY keyboard in the tablet layout for this orientation,
                 // with the separate-display setting off.
                 if ( !qwerty ) {
                     return false;
                 }
                 switch ( orientation ) {
                 case Configuration.ORIENTATION_PORTRAIT:
                     return ( settings.getQwertyTabletPort() && !settings.getQwertyTabletShowSeparate() );
                 default:
                     return ( settings.getQwertyTabletLand() && !settings.getQwertyTabletShowSeparate() );
                 }

             default:
                 return false;
             }
         }
    }

}
