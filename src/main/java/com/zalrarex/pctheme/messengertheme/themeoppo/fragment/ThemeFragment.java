/*
 * Shows a paged three-column grid of themes from a remote list, keeping only themes whose store
 * details page answers. loadList downloads and parses the whole list into allThemes, then posts
 * Loaded. onStartLoad hands the first slice to onLoadStatusShow, which checks each theme on a
 * worker thread and posts the themes that pass as LoadedList. onLoadedShow then appends them on
 * the main thread. Scrolling calls loadMore, which takes the next slice using page and next, and a
 * checked slice that comes back empty moves straight on to the one after. setStatus switches
 * between the loading, error and content views, and tapping a theme either launches it or opens
 * its detail pane.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalrarex.pctheme.messengertheme.themeoppo.App;
import com.zalrarex.pctheme.messengertheme.themeoppo.R;
import com.zalrarex.pctheme.messengertheme.themeoppo.adapter.ThemeAdapter;
import com.zalrarex.pctheme.messengertheme.themeoppo.inf.Listener;
import com.zalrarex.pctheme.messengertheme.themeoppo.model.ItemTheme;
import com.zalrarex.pctheme.messengertheme.themeoppo.ultils.Helper;
import com.zalrarex.pctheme.messengertheme.themeoppo.view.CustomText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeFragment extends Fragment implements View.OnClickListener, Listener {
    View root;
    /**
     * Status keys for setStatus; as compile-time constants they can serve as the case labels of
     * its switch.
     */
    final String ERROR = "error";
    final String LOAD = "load";
    final String SUCCESS = "success";
    /**
     * allThemes holds every theme parsed by the last list download; arrayList is what the adapter
     * shows, a growing filtered subset plus, during a load-more pass, a trailing null footer row.
     */
    ArrayList<ItemTheme> allThemes = new ArrayList<>();
    ArrayList<ItemTheme> arrayList = new ArrayList<>();
    RecyclerView rList;
    /**
     * Size of each slice; page counts the slices taken so far and is 1 after the first page.
     */
    private final int limit = 10;
    private int page = 1;
    FrameLayout frSub;
    /**
     * Posts view changes to the main thread, because setStatus is reached from OkHttp callbacks
     * and worker threads.
     */
    private Handler hanUI = new Handler(Looper.getMainLooper());
    ThemeAdapter themeAdapter;
    CustomText tv_refresh;
    FrameLayout frRefresh, frLoad;
    public boolean isShowSub;
    /**
     * callTheme is overwritten for each theme checked, so cancel reaches only the latest per-theme
     * request.
     */
    private Call callList, callTheme;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_theme, container, false);
        initView();
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // EventBus rejects registering the same subscriber twice, so the guard matters when the
        // view is recreated while the fragment lives; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    private void initView() {
        frSub = root.findViewById(R.id.frSub);
        rList = root.findViewById(R.id.rList);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        rList.setLayoutManager(manager);
        frRefresh = root.findViewById(R.id.frRefresh);
        frLoad = root.findViewById(R.id.frLoad);
        tv_refresh = root.findViewById(R.id.tv_refresh);
        // The adapter shares arrayList, so each change to the list below is followed by a notify
        // call.
        themeAdapter = new ThemeAdapter(arrayList, this, rList, R.layout.item_theme);
        rList.setAdapter(themeAdapter);
        tv_refresh.setOnClickListener(this);
        // Starting offline skips the download and shows only the refresh frame, without the toast
        // loadList gives; tv_refresh retries.
        if (Helper.getInstance().isOnline()) {
            setStatus(LOAD);
            loadList();
        } else {
            setStatus(ERROR);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_refresh:
                // Clearing first lets the next first page pass the size check in onLoadedShow, so
                // the loading view is hidden again.
                arrayList.clear();
                themeAdapter.notifyDataSetChanged();
                setStatus(LOAD);
                loadList();
                break;
        }
    }

    /**
     * Marker event posted after allThemes is replaced; onStartLoad receives it on an EventBus
     * background thread.
     */
    class Loaded {
    }

    /**
     * Carries one checked slice, possibly empty, to onLoadedShow on the main thread.
     */
    class LoadedList {
        ArrayList<ItemTheme> list;

        public LoadedList(ArrayList<ItemTheme> list) {
            this.list = list;
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onStartLoad(Loaded loaded) {
        // The first page is items 0 to 9, or the whole list when it is shorter; onLoadMore
        // continues from next, which starts where that page ends.
        page = 1;
        next = Math.min(limit, allThemes.size());
        onLoadStatusShow(allThemes.subList(0, next));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadedShow(LoadedList loadedList) {
        if (loadedList != null) {
            if (arrayList.size() > 0) {
                // Drops the last row; on a load-more pass that row is the null footer added by
                // onLoadMore(true).
                arrayList.remove(arrayList.size() - 1);
                themeAdapter.notifyItemRemoved(arrayList.size());
            }
            arrayList.addAll(loadedList.list);
            themeAdapter.notifyDataSetChanged();
        }
        themeAdapter.setLoaded();
        // Only the first page shown (nothing listed before it) hides the full-screen loading view;
        // later pages end with setLoaded alone.
        if (arrayList.size() == loadedList.list.size()) {
            setStatus(SUCCESS);
        }
    }

    /**
     * Index in allThemes where the next slice starts; first page covers 0 to limit.
     */
    int next = limit;

    /**
     * Runs on its own thread because each theme can block it for about two seconds. Themes whose
     * package equals this app's are skipped, and only themes whose store page answered 200 reach
     * newSub.
     */
    private void onLoadStatusShow(List<ItemTheme> subArr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One-element array so the callback, an inner class, can clear the flag that the
                // loop below polls.
                boolean[] isLock = {true};
                final ArrayList<ItemTheme> newSub = new ArrayList<>();
                for (int i = 0; i < subArr.size(); i++) {
                    final ItemTheme theme = subArr.get(i);
                    if (theme.pkg.equals(App.getSelf().getPackageName())) {
                        continue;
                    }
                    Log.e("THEMEEEEEEEE", "theme check visi:" + theme.name);
                    String link = "https://play.google.com/store/apps/details?id=" + theme.pkg;
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().get().url(link).build();
                    callTheme = client.newCall(request);
                    callTheme.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed request shows the refresh frame but leaves isLock set, so
                            // that theme waits out the full timeout.
                            setStatus(ERROR);

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Only the status code is read, so the body is closed at once.
                            response.close();
                            if (response.code() == 200) {
                                newSub.add(theme);
                                isLock[0] = false;
                            }
                        }
                    });
                    isLock[0] = true;
                    int time = 0;
                    while (isLock[0]) {
                        try {
                            Thread.sleep(100);
                            time++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // 20 ticks of 100 ms gives a theme about two seconds before it is left
                        // out.
                        if (time >= 20) {
                            isLock[0] = false;
                            time = 0;
                        }
                        Log.e("wait", "..................");
                    }
                }
                Log.e("THEMEEEEEEEE", "size load" + newSub.size());
                // With no theme kept, onLoadMore(false) tries the next slice, so the user still
                // gets content when a whole page fails the check.
                if (newSub.size() == 0) {
                    onLoadMore(false);
                } else EventBus.getDefault().post(new LoadedList(newSub));
            }
        }).start();
    }

    /**
     * Only a successful parse posts Loaded, which restarts paging from the first slice; a failed
     * request or bad JSON shows the refresh frame.
     */
    private void loadList() {
        if (Helper.getInstance().isOnline()) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().get().url(App.getSelf().api_list).build();
            callList = client.newCall(request);
            callList.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    setStatus(ERROR);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A new list replaces allThemes, so slices of the old one stay intact; elements
                    // that getItemTheme can't parse are skipped, and a JSON error shows the refresh
                    // frame.
                    String s = response.body().string();
                    ArrayList<ItemTheme> list = new ArrayList<>();
                    try {
                        JSONArray jsonArray = new JSONArray(s);
                        Log.e("loadlist", "" + jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            ItemTheme item = Helper.getInstance().getItemTheme(object);
                            if (item != null) list.add(item);
                        }
                    } catch (Exception e) {
                        Log.e("errrrrrrrrrrr load json", e.toString());
                        setStatus(ERROR);
                        return;
                    }
                    allThemes = list;
                    EventBus.getDefault().post(new Loaded());
                }
            });
        } else {
            setStatus(ERROR);
            Toast.makeText(getContext(), getString(R.string.offline), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view, int position) {
        // Installed themes open directly; others open the detail pane in frSub.
        if (arrayList.get(position).isInstall) {
            Helper.getInstance().goToApps(arrayList.get(position).pkg);
        } else showSub(arrayList.get(position));
    }

    @Override
    public void onClickMore() {

    }

    @Override
    public void loadMore() {
        onLoadMore(true);
    }

    /**
     * addFooter true means a footer row (null) is appended while the slice is checked; false is the
     * retry path from onLoadStatusShow.
     */
    private void onLoadMore(boolean addFooter) {
        Log.e("THEMEEEEEEEE", "loadmore: " + page + "/sub:" + next + " total: " + allThemes.size());
        page += 1;
        List<ItemTheme> sub;
        // Example with 25 themes and a limit of 10: the first page set next to 10. Then page 2
        // gives 20 ≤ 25 and items 10 to 19 with next 20; page 3 gives 30 > 25 and items 20 to 24
        // with next 25; page 4 gives items 25 to 25, an empty slice.
        if ((page * limit) > allThemes.size()) {
            sub = allThemes.subList(next, allThemes.size());
        } else {
            sub = allThemes.subList(next, next + limit);
        }
        // An empty slice asked for by loadMore adds no footer and changes no view.
        if (sub.size() > 0) {
            if (addFooter) {
                arrayList.add(null);
                hanUI.post(new Runnable() {
                    @Override
                    public void run() {
                        themeAdapter.notifyItemInserted(arrayList.size() - 1);
                    }
                });
            }
            onLoadStatusShow(sub);
            // next moves on only by the slice size, so it marks the start of the untaken part even
            // after a short last slice.
            next = next + sub.size();
        } else if (!addFooter) {
            // The retry path reached the end: an empty page ends the loading.
            EventBus.getDefault().post(new LoadedList(new ArrayList<ItemTheme>()));
        }
    }

    /**
     * Each case posts to the main looper since callers run on network and worker threads. SUCCESS
     * hides both frames, LOAD shows only frLoad and ERROR shows only frRefresh; before initView
     * has found both frames nothing happens.
     */
    private void setStatus(String status) {
        try {
            if (frRefresh != null && frLoad != null) {
                switch (status) {
                    case SUCCESS:
                        hanUI.post(new Runnable() {
                            @Override
                            public void run() {
                                frRefresh.setVisibility(View.GONE);
                                frLoad.setVisibility(View.GONE);
                            }
                        });
                        break;
                    case LOAD:
                        hanUI.post(new Runnable() {
                            @Override
                            public void run() {
                                frRefresh.setVisibility(View.GONE);
                                frLoad.setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                    case ERROR:
                        hanUI.post(new Runnable() {
                            @Override
                            public void run() {
                                frRefresh.setVisibility(View.VISIBLE);
                                frLoad.setVisibility(View.GONE);
                            }
                        });
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("errrrr", e.toString());
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        cancel();
        super.onDestroy();
    }

    private void cancel() {
        if (callList != null) callList.cancel();
        if (callTheme != null) callTheme.cancel();
    }

    public void onBack() {
        // Undoes showSub by hiding frSub and clearing isShowSub; the child fragment stays
        // attached.
        frSub.setVisibility(View.GONE);
        isShowSub = false;
    }

    private void showSub(ItemTheme data) {
        if (data != null) {
            isShowSub = true;
            frSub.setVisibility(View.VISIBLE);
            ShowSubThemeFragment showSubThemeFragment = ShowSubThemeFragment.newInstance(data);
            // replace leaves a single detail fragment in frSub, even after repeated taps.
            getChildFragmentManager().beginTransaction().replace(R.id.frSub, showSubThemeFragment).commit();
        }
    }
}
