/*
 * Holds one theme row's views, looked up once in the constructor, and fills them from an ItemTheme
 * in setData: the name text, the first icon loaded by Glide into the preview, and an installed
 * marker shown or hidden by the item's flag.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalrarex.pctheme.messengertheme.themeoppo.App;
import com.zalrarex.pctheme.messengertheme.themeoppo.R;
import com.zalrarex.pctheme.messengertheme.themeoppo.model.ItemTheme;

public class ThemeHolder extends RecyclerView.ViewHolder {
    private TextView tv_theme_name, tv_ins;
    public ImageView im_theme_pre;

    public ThemeHolder(View itemView) {
        super(itemView);
        this.im_theme_pre = itemView.findViewById(R.id.im_theme_pre);
        this.tv_theme_name = itemView.findViewById(R.id.tv_theme_name);
        this.tv_ins = itemView.findViewById(R.id.tv_ins);
    }

    /**
     * Needs data.icon to hold at least one entry, since only index 0 is loaded; the load drawable
     * shows until Glide finishes.
     */
    public void setData(ItemTheme data) {
        this.tv_theme_name.setText(data.name);
        Glide.with(App.getSelf()).load(data.icon[0]).placeholder(R.drawable.load).into(im_theme_pre);
        // Both branches set visibility because a recycled holder keeps the state left by its
        // previous item.
        if (data.isInstall) {
            this.tv_ins.setVisibility(View.VISIBLE);
        } else {
            tv_ins.setVisibility(View.GONE);
        }
    }
}
