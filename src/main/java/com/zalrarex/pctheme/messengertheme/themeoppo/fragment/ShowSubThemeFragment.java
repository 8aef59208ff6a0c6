/*
 * Shows one theme's detail: its name, a swipeable pager of its icon images with a circle
 * indicator, and an install button that passes the theme's pkg to Helper's goToStore. The theme
 * travels as a serializable argument set by newInstance; views are looked up in onCreateView and
 * bound in onViewCreated, so the arguments must be set before the view is created.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrarex.pctheme.messengertheme.themeoppo.R;
import com.zalrarex.pctheme.messengertheme.themeoppo.adapter.ImageAdapter;
import com.zalrarex.pctheme.messengertheme.themeoppo.model.ItemTheme;
import com.zalrarex.pctheme.messengertheme.themeoppo.ultils.Helper;

import me.relex.circleindicator.CircleIndicator;

public class ShowSubThemeFragment extends Fragment {

    View root;
    ViewPager viewpagerImage;
    CircleIndicator indicator;
    ImageAdapter imageAdapter;
    TextView tvThemeName;
    Button btnInstall;


    /**
     * Use this factory rather than the bare constructor: onViewCreated reads the data argument
     * from the bundle stored here, and fragment arguments are kept when the framework recreates
     * the fragment.
     */
    public static ShowSubThemeFragment newInstance(ItemTheme data) {
        ShowSubThemeFragment showSubThemeFragment = new ShowSubThemeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", data);
        showSubThemeFragment.setArguments(bundle);
        return showSubThemeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_show_sub_theme, container, false);
        tvThemeName = root.findViewById(R.id.tv_theme_name);
        viewpagerImage = root.findViewById(R.id.viewpagerImg);
        indicator = root.findViewById(R.id.indicator);
        btnInstall = root.findViewById(R.id.btn_install);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // swallow clicks so they don't reach the views underneath
            }
        });
        // With a null theme the views stay empty and the install button gets no listener.
        final ItemTheme data = (ItemTheme) getArguments().getSerializable("data");
        if (data != null) {
            tvThemeName.setText(data.name);
            imageAdapter = new ImageAdapter(data.icon);
            viewpagerImage.setAdapter(imageAdapter);
            // The indicator is bound after the adapter is set so it has the icon pages to draw
            // dots for.
            indicator.setViewPager(viewpagerImage);
            btnInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Helper.getInstance().goToStore(data.pkg);
                }
            });
        }
    }
}
