/*
 * Supplies one ListView page per symbol tab to a ViewPager, filling each page with the items
 * MycolleStore holds for the KeyboardType at the same index of MycolleUtility.tabSymbols.
 * instantiateItem builds or reuses a page's list view, makes the activity its click, long-click
 * and context-menu listener, and caches it by position in pageViews. After the activity edits a
 * list, refreshPage and refreshAll reload those cached views in place from the store. A page with
 * no cached view is skipped by a refresh.
 */
package com.taltero.mobile.core.mycolle;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.WeakHashMap;

final class MycollePagerAdapter extends PagerAdapter {

    /**
     * Page views keyed by page position; instantiateItem fills and reuses entries, and refreshPage
     * reads them to update a page without rebuilding it.
     */
    WeakHashMap<Integer, ListView> pageViews;

    private final int pageCount;
    private MycolleUtility activity;
    private MycolleStore store;

    public MycollePagerAdapter(MycolleUtility activity, int pageCount) {
        this.activity = activity;
        store = MycolleStore.getInstance();
        this.pageCount = pageCount;
        pageViews = new WeakHashMap<Integer, ListView>(pageCount);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    void refreshAll() {
        for (int i = 0; i < pageCount; i++) {
            refreshPage(i);
        }
    }

    /**
     * Clears and refills the adapter of an existing page so the same ListView shows the store's
     * current list. The cast relies on instantiateItem having set an ArrayAdapter of CharSequence,
     * and index must be a valid position in tabSymbols.
     */
    @SuppressWarnings("unchecked")
    void refreshPage(int index) {
        ListView listView = pageViews.get(index);
        if (null != listView) {
            ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) listView.getAdapter();
            adapter.clear();
            MycolleStore.ItemList list = store.getList(MycolleUtility.tabSymbols[index], activity);
            for (int i = 0; i < list.size(); i++) {
                adapter.add(list.get(i));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        Context context = collection.getContext();
        MycolleStore.ItemList currentItemList = store.getList(MycolleUtility.tabSymbols[position], activity);

        // Copies the store's items into a new list owned by the adapter, so a later
        // adapter.clear() in refreshPage empties only this copy and never the store's ItemList.
        ArrayList<CharSequence> arrayList = new ArrayList<CharSequence>();
        for (int i = 0; i < currentItemList.size(); i++) {
            arrayList.add(currentItemList.get(i));
        }
        ArrayAdapter<CharSequence> mCommentAdapter = new ArrayAdapter<CharSequence>(
                context, R.layout.mycolle_item, R.id.Text, arrayList);
        // 存在するならば一度取得する
        ListView listView = pageViews.get(position);
        // Reuses a cached view after destroyItem has detached it, so refreshPage keeps pointing at
        // the view the pager actually shows.
        if (null == listView) {
            listView = (ListView) LayoutInflater.from(context).inflate(R.layout.util_list, null);
            pageViews.put(position, listView);
        }

        listView.setAdapter(mCommentAdapter);
        listView.setOnItemClickListener(activity);
        listView.setOnItemLongClickListener(activity);
        listView.setOnCreateContextMenuListener(activity);
        ((ViewPager) collection).addView(listView, 0);

        return listView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        LogGuard.checkTag("view class:" + view.getClass().toString());
        LogGuard.checkTag("object class:" + object.getClass().toString());
        // instantiateItem returns the ListView itself as the page key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }
}
