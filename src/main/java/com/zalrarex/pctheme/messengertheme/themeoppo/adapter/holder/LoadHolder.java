/*
 * Empty RecyclerView holder that only wraps the item view it is given, with no binding of its own.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LoadHolder extends RecyclerView.ViewHolder {
    public LoadHolder(View itemView) {
        super(itemView);
    }
}
