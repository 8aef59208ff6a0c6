/*
 * Callbacks a list host implements: item taps, a more action, next-page requests.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.inf;

import android.view.View;

public interface Listener {
    void onClick(View view, int position);

    void onClickMore();

    void loadMore();
}
