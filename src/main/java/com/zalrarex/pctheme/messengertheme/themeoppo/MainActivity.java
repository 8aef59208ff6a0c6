/*
 * Hosts a two-page ViewPager with tabs for an apply screen and a themes store, restyling the
 * custom tab labels as pages change. onCreate initialises the wallpaper helper, lets the layout
 * draw behind the system bars and builds the pager. onResume draws a blurred copy of the
 * background drawable and asks Helper to check installed apps. Page changes and the back button
 * both go through the theme fragment's onBack, and back only leaves once no theme sub view is
 * showing and the rating dialog reports it did not show.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrarex.pctheme.messengertheme.themeoppo.adapter.ViewPagerAdapter;
import com.zalrarex.pctheme.messengertheme.themeoppo.fragment.ApplyFragment;
import com.zalrarex.pctheme.messengertheme.themeoppo.fragment.ThemeFragment;
import com.zalrarex.pctheme.messengertheme.themeoppo.ultils.Helper;
import com.startapp.build.RateDialog;
import com.startapp.build.Wallpaper;

import jp.wasabeef.blurry.Blurry;

public class MainActivity extends AppCompatActivity {

    /**
     * Both fragments are created with the activity and passed to the adapter in tab order, so
     * index 0 is apply and index 1 is the store.
     */
    ApplyFragment applyFragment = new ApplyFragment();
    ThemeFragment themeFragment = new ThemeFragment();
    ViewPager viewpager;
    ViewPagerAdapter adapter;
    TabLayout tabLayout;
    /**
     * Index of the tab currently styled as selected; changeTab reads it to undo the old styling.
     */
    int previousPosition =0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            // A failure here is only logged, so the rest of the screen still builds.
            Wallpaper.Init(this);
        }catch (Exception e){
            Log.e("eeeeeeeeeeeeee",e.toString());
        }

        setWindowNoLimits();
        initView();
    }

    private void setWindowNoLimits() {
        // Only on API 19 and up; lets the content extend under the status and navigation bars.
        if (Build.VERSION.SDK_INT >= 19) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
            if(bm!=null){
                // Halving each side, for example 1080x1920 to 540x960, leaves a quarter of the
                // pixels to blur.
                Bitmap bmScale = Bitmap.createScaledBitmap(bm,(int) (bm.getWidth()*0.5),(int) (bm.getHeight()*0.5),false);
                Blurry.with(this)
                        .radius(20)
                        .from(bmScale)
                        .into(findViewById(R.id.bg));

                // Both bitmaps are recycled once the blur call has returned.
                bm.recycle();
                bmScale.recycle();
            }
        }catch(OutOfMemoryError e){
        }catch(Exception ee){

        }

       // Runs on every resume, including each return from another app.
       Helper.getInstance().checkInstallApps(MainActivity.this);
    }

    private void initView() {
        viewpager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tab);
        adapter = new ViewPagerAdapter(getSupportFragmentManager(),new Fragment[]{applyFragment,themeFragment});
        viewpager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewpager);

        // Custom label views replace the default tab text so changeTab can set colour and weight
        // on them directly.
        TextView textView_first_tab = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, null);
        textView_first_tab.setText("Apply theme");
        tabLayout.getTabAt(0).setCustomView(textView_first_tab);
        TextView textView_second_tab = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, null);
        textView_second_tab.setText("Themes store");

        tabLayout.getTabAt(1).setCustomView(textView_second_tab);

        viewpager.setCurrentItem(0);
        // Applies the selected look to the first tab at once, before any swipe.
        changeTab(0);

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page change calls the theme fragment's onBack, whichever page is selected.
                if(themeFragment!=null) {
                    themeFragment.onBack();
                }
                changeTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * previousPosition starts at 0, so the first call restyles tab 0 twice and ends with it bold.
     */
    private void changeTab(int position) {
        ((TextView) tabLayout.getTabAt(previousPosition).getCustomView()).setTextColor(ContextCompat.getColor(this, R.color.tab_unselect));
        ((TextView) tabLayout.getTabAt(previousPosition).getCustomView()).setTypeface(null, Typeface.NORMAL);
        ((TextView) tabLayout.getTabAt(position).getCustomView()).setTextColor(ContextCompat.getColor(this, R.color.tab_select));
        ((TextView) tabLayout.getTabAt(position).getCustomView()).setTypeface(null, Typeface.BOLD);
        // Stored so the next call resets this tab to the unselected look.
        previousPosition = position;
    }

    @Override
    public void onBackPressed() {
        // While a theme sub view is showing, back goes to the fragment instead of leaving.
        if(themeFragment.isShowSub){
            themeFragment.onBack();
        }else {
            try{
                // finish runs only when showRate returns false; if it returns true or throws, the
                // activity stays open.
                if(!RateDialog.build(this).showRate()){
                    finish();
                }
            }catch (Exception e){
                e.toString();
            }

        }


    }
}
