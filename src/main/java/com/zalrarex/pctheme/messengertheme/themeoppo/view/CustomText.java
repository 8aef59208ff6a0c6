/*
 * A compat text view that only passes its context and layout attributes to the superclass, adding
 * no behavior of its own.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomText extends AppCompatTextView {

    public CustomText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
