/*
 * Feeds a RecyclerView of themes that mixes three row kinds and asks for more data as the user
 * nears the end. Each list entry sets its row kind: a null entry is a loading cell, an entry with
 * an empty pkg is a more button, and anything else is a theme card. The constructor attaches a
 * scroll listener that calls listener.loadMore once and then waits, so the caller must call
 * setLoaded after each load or no further pages are requested. Clicks go to the same Listener, as
 * onClick with a position or as onClickMore.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrarex.pctheme.messengertheme.themeoppo.R;
import com.zalrarex.pctheme.messengertheme.themeoppo.adapter.holder.LoadHolder;
import com.zalrarex.pctheme.messengertheme.themeoppo.adapter.holder.MoreHolder;
import com.zalrarex.pctheme.messengertheme.themeoppo.adapter.holder.ThemeHolder;
import com.zalrarex.pctheme.messengertheme.themeoppo.inf.Listener;
import com.zalrarex.pctheme.messengertheme.themeoppo.model.ItemTheme;
import com.zalrarex.pctheme.messengertheme.themeoppo.ultils.Helper;

import java.util.ArrayList;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private final int view_item = 0;
    private final int view_load = 1;
    private final int view_more = 2;
    ArrayList<ItemTheme> arrayList;
    Listener listener;
    int layoutId;

    /**
     * Guards loadMore: true from the moment a load is requested until setLoaded is called.
     */
    private boolean isLoad;
    /**
     * How close to the end, in rows, the last visible item must come before a load starts.
     */
    private int threshold = 5;
    private int totalItem,lastItem;
    RecyclerView recyclerView;




    public ThemeAdapter(ArrayList<ItemTheme> arrayList, Listener listener, RecyclerView recyclerView, int layoutId) {
        this.arrayList = arrayList;
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.layoutId = layoutId;
        configLoadmore();

    }

    private void configLoadmore() {
        // The RecyclerView must already have a LinearLayoutManager set before the adapter is
        // built, since the cast and the scroll check depend on it.
        final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItem = manager.getItemCount();
                lastItem = manager.findLastVisibleItemPosition();
                Log.e("fffff",totalItem+"/"+lastItem+"/"+isLoad);
                // With 20 items and the last visible row at position 15, 20 <= 15+5 holds, so a
                // load starts; at position 14 it does not.
                if(!isLoad && totalItem<=(lastItem+threshold) ){
                    listener.loadMore();
                    isLoad = true;
                }
            }
        });
    }

    public void setLoaded(){
        isLoad = false;
    }

    @Override
    public int getItemViewType(int position) {
        // Null is tested first, so pkg is never read on a loading entry.
        return arrayList.get(position) ==null?view_load:arrayList.get(position).pkg.isEmpty()?view_more:view_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if(viewType == view_item){
            // layoutId is a layout resource supplied by the caller, so different screens can share
            // this adapter.
            View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId,parent,false);
            final ThemeHolder themeHolder = new ThemeHolder(view);
            holder = themeHolder;
            themeHolder.im_theme_pre.getLayoutParams().width = Helper.getInstance().getDisplayMetric().widthPixels/3;
            // The preview is one third of the screen width and 1.6 times that tall; the integer
            // division runs first, so a 1080 px screen gives 360 wide and 576 high.
            themeHolder.im_theme_pre.getLayoutParams().height = (int) (Helper.getInstance().getDisplayMetric().widthPixels/3*1.6);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position when the click happens, not at creation, because
                    // holders are recycled.
                    listener.onClick(v,themeHolder.getAdapterPosition());
                }
            });
        }else if(viewType == view_more){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more,parent,false);
            holder = new MoreHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickMore();
                }
            });
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load,parent,false);
            view.getLayoutParams().width = Helper.getInstance().getDisplayMetric().widthPixels/3;
            // Loading cells take the same size as a theme preview, so the rows keep one size while
            // data arrives.
            view.getLayoutParams().height = (int) (Helper.getInstance().getDisplayMetric().widthPixels/3*1.6);
            holder = new LoadHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only theme cards bind data; more and loading cells have nothing to fill in.
        if(holder instanceof ThemeHolder) {
            ((ThemeHolder)holder).setData(arrayList.get(position));
        }

    }

    @Override
    public int getItemCount() {
        // Loading and more entries count as rows as well.
        return arrayList.size();
    }

}
