/*
 * Adapts a swappable list of Word objects to a list view, inflating WordCell rows from the given
 * layout or reusing recycled ones. Count and items come from the words field, not from
 * ArrayAdapter's internal storage, so updateWords is what changes the displayed rows.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.taltero.mobile.core.Word;

import java.util.List;

public class WordListAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    private int layoutResId;
    private List<Word> words;

    @Override
    public Object getItem(int position) {
        return getWord(position);
    }

	public WordListAdapter(Context context, int resource, List words) {
        super(context, resource);
        this.layoutResId = resource;
        this.words = words;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public boolean updateWords(List<Word> words) {
        // words must not be null; an equal list is ignored, so no redraw is triggered.
        boolean updated = !words.equals(this.words);
        if (updated) {
            this.words = words;
            this.notifyDataSetChanged();
        }
        return updated;
    }

    @Override
    public int getCount() {
        return null == words ? 0 : words.size();
    }
    
	public Word getWord(int position) {
		return words.get(position);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	WordCell cell = null;
    	if (convertView == null) {
    		// The layout's root view must be a WordCell, otherwise this cast throws.
    		cell = (WordCell) inflater.inflate(this.layoutResId, parent, false);
    	} else {
    		cell = (WordCell) convertView;
    	}
    	
    	Word word = getWord(position);
    	if (word != null) cell.setItem(word);
    	
    	return cell;
    }

}
