package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.taltero.mobile.core.common.CandidateStyle;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.welralin.atokmobile.service.R;

import java.util.List;

/**
 * Adapter that lists skin tones and reports selection and taps through {@link SkinToneListener}.
 */
class SkinToneAdapter extends RecyclerView.Adapter<SkinToneAdapter.SkinToneViewHolder> {
    /**
     * Listener notified of selection changes and taps on a skin tone
     */
    interface SkinToneListener {
        /**
         * Called when the selected index changes
         * @param before previously selected index
         * @param after selected index
         */
        void onSelectionChanged(int before, int after);
        /**
         * Called when a skin tone is clicked
         * @param name skin tone name (text representation)
         */
        void onToneClick(String name);
        /**
         * Called when a skin tone is longclicked
         * @param name skin tone name (text representation)
         */
        void onToneLongClick(String name);
    }

    private final LayoutInflater inflater;
    private final CandidateStyle theme;
    private final List<String> skinTones;
    private final SkinToneListener listener;

    /**
     * Starts at 0. It becomes -1 when selectByText cannot find the tone, and then no row is marked
     * selected.
     */
    private int selectedIndex;

    SkinToneAdapter(Context context, List<String> skinToneList,
                    CandidateStyle theme, SkinToneListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.skinTones = skinToneList;
        this.theme = theme;
        this.listener = listener;
        selectedIndex = 0;
    }

    @Override
    public SkinToneViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the item itself; the parent only
        // supplies layout params.
        return new SkinToneViewHolder(inflater.inflate(R.layout.popup_skin_tone_list, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final SkinToneViewHolder skinToneViewHolder, final int i) {
        // Rows failing this guard keep the text and selected state of the recycled holder, but
        // still get the listeners below.
        if (skinTones != null && skinTones.size() > i && skinTones.get(i) != null) {
            skinToneViewHolder.toneText.setText(skinTones.get(i));
            skinToneViewHolder.toneText.setSingleLine();
            skinToneViewHolder.toneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.lineHeight);
            skinToneViewHolder.toneText.setTextColor(theme.baseColor);

            // This adapter never calls notify on selection change, so a row's selected state
            // refreshes only when it is rebound.
            skinToneViewHolder.itemView.setSelected(selectedIndex == i);
        }

        // Listeners are replaced on every bind. Each reads the index from the holder when the
        // event fires, not from the bound i.
        skinToneViewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Selection moves on touch down, before click or long-click fire. Returning false
                // leaves the event to those listeners.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int index = skinToneViewHolder.getAdapterPosition();
                    selectIndex(index);
                }
                return false;
            }
        });

        skinToneViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = skinToneViewHolder.getAdapterPosition();
                selectIndex(index);
                // toneAt returns null for an out-of-range index, so the listener can receive null.
                listener.onToneClick(toneAt(index));
            }
        });

        skinToneViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int index = skinToneViewHolder.getAdapterPosition();
                selectIndex(index);
                listener.onToneLongClick(toneAt(index));
                // Returning true consumes the long click, so onClick does not also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return skinTones != null ? skinTones.size() : 0;
    }


    /**
     * Selects the given skin tone
     * @param tone tone name to be selected
     */
    void selectByText(String tone) {
        if (skinTones != null) {
            // indexOf matches with equals; an absent tone gives -1, which is passed on as the new
            // selection.
            int index = skinTones.indexOf(tone);
            selectIndex(index);
        }
    }

    /**
     * Sets the selected index and notifies the listener
     * @param index index of the skin tone to be selected
     */
    private void selectIndex(int index) {
        int oldIndex = selectedIndex;
        selectedIndex = index;

        // Fires even when the index is unchanged (before == after).
        listener.onSelectionChanged(oldIndex, selectedIndex);
    }

    boolean isValidIndex(int index) {
        return skinTones != null && index >= 0 &&  index < skinTones.size();
    }

    private String toneAt(int index) {
        if (skinTones != null && index >= 0 && index < skinTones.size()) {
            return skinTones.get(index);
        }
        return null;
    }


    class SkinToneViewHolder extends RecyclerView.ViewHolder {
        AtokTextView toneText;

        SkinToneViewHolder(final View view) {
            super(view);
            this.toneText = (AtokTextView) view.findViewById(R.id.emojiText);
        }
    }
}
