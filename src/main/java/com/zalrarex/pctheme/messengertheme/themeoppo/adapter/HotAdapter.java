/*
 * RecyclerView adapter that shows each hot theme as a square icon and hands the tapped ItemTheme
 * to an OnHotListener. The adapter keeps the caller's list itself rather than a copy, so changes
 * the caller makes appear after it notifies the adapter.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalrarex.pctheme.messengertheme.themeoppo.App;
import com.zalrarex.pctheme.messengertheme.themeoppo.R;
import com.zalrarex.pctheme.messengertheme.themeoppo.model.ItemTheme;
import com.zalrarex.pctheme.messengertheme.themeoppo.ultils.Helper;

import java.util.ArrayList;

public class HotAdapter extends RecyclerView.Adapter<HotAdapter.HotHolder> {

    /**
     * Callback the host implements to receive the tapped theme.
     */
    public interface OnHotListener{
        void onClickHot(ItemTheme item);
    }
    ArrayList<ItemTheme> arrHot;
    OnHotListener listener;

    public HotAdapter(ArrayList<ItemTheme> arrHot, OnHotListener listener) {
        this.arrHot = arrHot;
        this.listener = listener;
    }

    @Override
    public HotAdapter.HotHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hot,parent,false);
        // Each cell is one third of the screen width and as tall as it is wide, so a 1080 px
        // screen gives 360x360 cells.
        view.getLayoutParams().width = Helper.getInstance().getDisplayMetric().widthPixels/3;
        view.getLayoutParams().height = view.getLayoutParams().width ;
        return new HotHolder(view);
    }

    @Override
    public void onBindViewHolder(final HotAdapter.HotHolder holder, int position) {
        holder.setData(arrHot.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position when the click happens rather than the bound
                // position, so it follows items that moved after binding.
                listener.onClickHot(arrHot.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrHot.size();
    }

    class HotHolder extends RecyclerView.ViewHolder{

        ImageView im;

        public HotHolder(View itemView) {
            super(itemView);
            im = itemView.findViewById(R.id.im);

        }

        public void setData(ItemTheme data){
            // Only the first icon URL is loaded; using the application context ties the request to
            // the app's lifetime rather than to a screen's.
            Glide.with(App.getSelf()).load(data.icon[0]).into(im);
        }
    }
}
