/*
 * PagerAdapter that turns an array of image URLs into one ImageView page each, loaded by Glide
 * with a placeholder shown while the download runs.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.adapter;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalrarex.pctheme.messengertheme.themeoppo.App;
import com.zalrarex.pctheme.messengertheme.themeoppo.R;

public class ImageAdapter extends PagerAdapter {

    String[] arrImg;

    public ImageAdapter(String[] arrImg) {
        this.arrImg = arrImg;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.e("loadimg",arrImg[position]);
        // Inflated without attaching so it can be added on the next line, and that same view is
        // returned as the page key.
        ImageView v = (ImageView) LayoutInflater.from(container.getContext()).inflate(R.layout.item_image,container,false);
        Glide.with(App.getSelf()).load(arrImg[position]).placeholder(R.drawable.load_img_2).into(v);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return arrImg.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, which matches what instantiateItem returns.
        return  view == object;
    }
}
