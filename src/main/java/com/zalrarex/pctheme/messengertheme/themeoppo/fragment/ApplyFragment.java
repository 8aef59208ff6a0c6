/*
 * Drives a theme install-and-apply screen: a carousel of three bundled preview images, an Apply
 * toggle, an install panel and a horizontal list of hot themes fetched from a JSON endpoint. On
 * resume, once the external-storage check passes, the AsyInitTheme task copies every asset under
 * data into a folder named after the package unless Helper's checkInstall returns true. Without
 * permission it asks with request code 0 (install) or 1 (read apply state), and
 * onRequestPermissionsResult resumes the matching step. The isApply field is shared by the button
 * listener and the permission callback and decides the button text and animation. Network results
 * arrive on OkHttp's thread and are posted to the main looper before touching views.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.fragment;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrarex.pctheme.messengertheme.themeoppo.App;
import com.zalrarex.pctheme.messengertheme.themeoppo.PermissionManager;
import com.zalrarex.pctheme.messengertheme.themeoppo.R;
import com.zalrarex.pctheme.messengertheme.themeoppo.adapter.HotAdapter;
import com.zalrarex.pctheme.messengertheme.themeoppo.adapter.ImageAdapter;
import com.zalrarex.pctheme.messengertheme.themeoppo.model.ItemTheme;
import com.zalrarex.pctheme.messengertheme.themeoppo.ultils.Helper;
import com.tmall.ultraviewpager.UltraViewPager;
import com.tmall.ultraviewpager.transformer.UltraDepthScaleTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyFragment extends Fragment implements HotAdapter.OnHotListener {

    /**
     * Inflated layout kept so findView and listenerView can look up children after onCreateView.
     */
    View root;
    UltraViewPager viewpager;
    TextView tvStatus;
    LinearLayout ll_ins, ll_complete;
    Button btn_apply;
    FrameLayout fr_load, fr_refresh;
    RecyclerView re_hot;
    /**
     * Mirrors the apply state: set from Helper's checkApply and flipped by each button click.
     */
    boolean isApply = false;

    /**
     * Filled by the hot-list response on OkHttp's thread and handed to HotAdapter on the main
     * thread; cleared at the start of each refresh.
     */
    ArrayList<ItemTheme> arrHot = new ArrayList<>();
    HotAdapter hotAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_apply, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run first, since the permission branch writes to btn_apply; listenerView
        // comes after the check because it reads isApply to decide whether to start the button
        // animation.
        findView();
        if (PermissionManager.checkExternal(getContext())) {
            isApply = Helper.getInstance().checkApply();
            if (isApply) {
                btn_apply.setText("Cancel Apply");
            } else {
                btn_apply.setText("Apply");
            }
        } else {
            // Code 1 makes onRequestPermissionsResult read the apply state once permission is
            // granted.
            requestPer(1);
        }
        listenerView();
        setUpList();
    }

    /**
     * Fills the carousel with three bundled asset images; multiScreen 0.6 lets neighbouring pages
     * show at the sides, and starting on item 1 puts the middle of the three images in the centre.
     */
    private void setUpList() {
        String prefix = "file:///android_asset/";
        String[] arr = new String[]{prefix + "ic.png", prefix + "ic1.png", prefix + "ic2.png"};
        ImageAdapter imageAdapter = new ImageAdapter(arr);
        viewpager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        viewpager.setAdapter(imageAdapter);
        viewpager.setMultiScreen(0.6f);
        viewpager.setItemRatio(0.7);
        viewpager.setAutoMeasureHeight(true);
        viewpager.setPageTransformer(false, new UltraDepthScaleTransformer());
        viewpager.setCurrentItem(1);
    }

    /**
     * Runs on every resume, so returning to the screen rechecks the install: a false checkInstall
     * starts the copy task, otherwise the complete panel replaces the install panel. Without
     * permission, code 0 is used so a grant goes straight to the copy.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (PermissionManager.checkExternal(getContext())) {
            if (!Helper.getInstance().checkInstall()) {
                new AsyInitTheme().execute();
            } else {
                ll_complete.setVisibility(View.VISIBLE);
                ll_ins.setVisibility(View.GONE);
            }
        } else {
            requestPer(0);
        }
    }

    private void findView() {
        viewpager = root.findViewById(R.id.view_pager);
        tvStatus = root.findViewById(R.id.st);
        ll_ins = root.findViewById(R.id.ll_ins);
        ll_complete = root.findViewById(R.id.ll_complete);
        btn_apply = root.findViewById(R.id.btn_apply);
        fr_load = root.findViewById(R.id.frLoad);
        fr_refresh = root.findViewById(R.id.frRefresh);
        re_hot = root.findViewById(R.id.re_hot);
    }

    /**
     * Wires the Apply toggle and the refresh text, then starts the first hot-list load.
     */
    private void listenerView() {
        btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click flips isApply first, so the branch below acts on the new state:
                // turning on stops the animation, calls startApply and then goToApps with the app
                // name; turning off restarts the zomout animation and calls startCancel.
                isApply = !isApply;
                if (isApply) {
                    btn_apply.clearAnimation();
                    btn_apply.setText("Cancel Apply");
                    Helper.getInstance().startApply();
                    Helper.getInstance().goToApps(App.getSelf().appName);
                } else {
                    btn_apply.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zomout));
                    btn_apply.setText("Apply");
                    Helper.getInstance().startCancel();
                }
            }
        });
        // The animation plays only while not applied, matching the state read in onViewCreated.
        if (!isApply)
            btn_apply.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zomout));

        root.findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUpListHot();
            }
        });
        setUpListHot();
    }

    /**
     * Reloads the hot list: clears arrHot, then, if Helper reports being online, shows the loading
     * frame and enqueues a GET to api_hot. Success hides both frames on the main looper, and
     * failure swaps the loader for the refresh frame.
     */
    private void setUpListHot() {
        arrHot.clear();
        final Handler hanUi = new Handler(Looper.getMainLooper());
        if (Helper.getInstance().isOnline()) {
            hanUi.post(new Runnable() {
                @Override
                public void run() {
                    fr_refresh.setVisibility(View.GONE);
                    fr_load.setVisibility(View.VISIBLE);
                }
            });
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().get().url(App.getSelf().api_hot).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    hanUi.post(new Runnable() {
                        @Override
                        public void run() {
                            fr_refresh.setVisibility(View.VISIBLE);
                            fr_load.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String s = response.body().string();
                    try {
                        JSONArray jsonArray = new JSONArray(s);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            ItemTheme itemTheme = Helper.getInstance().getItemTheme(object);
                            if (itemTheme != null) arrHot.add(itemTheme);
                        }
                        hanUi.post(new Runnable() {
                            @Override
                            public void run() {
                                // A new HotAdapter and layout manager are set on every successful
                                // load rather than updating the previous adapter.
                                hotAdapter = new HotAdapter(arrHot, ApplyFragment.this);
                                re_hot.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                                re_hot.setAdapter(hotAdapter);
                                fr_refresh.setVisibility(View.GONE);
                                fr_load.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        Log.e("errrrrrrrr load hot", e.toString());
                        // A malformed body is routed to onFailure so the UI ends in the same
                        // refresh state as a network error.
                        onFailure(call, new IOException(e));
                    }
                }
            });
        } else {
            // Offline path sends no request: it shows a toast and the refresh frame so the user
            // can retry through tv_refresh.
            Toast.makeText(getContext(), "You are offline!", Toast.LENGTH_SHORT).show();
            fr_refresh.setVisibility(View.VISIBLE);
            fr_load.setVisibility(View.GONE);
        }
    }

    /**
     * Only asks on API 23 and above; one missing permission is enough to request the whole perList
     * once, and the break stops a second request. Below 23 nothing is asked, so no result callback
     * follows from here.
     */
    private void requestPer(int requestcode) {
        if (Build.VERSION.SDK_INT >= 23) {
            for (String p : PermissionManager.perList) {
                if (getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(PermissionManager.perList, requestcode);
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results are a cancelled request (the second of two at once): nothing is granted.
        if (grantResults.length == 0) return;
        // Any denied entry aborts with a toast, so the follow-up step runs only when every
        // requested permission is granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Error Permission denail!", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The code tells which step was blocked: 0 came from onResume and starts the copy, 1 came
        // from onViewCreated and re-reads the apply state for the button.
        switch (requestCode) {
            case 0: {
                new AsyInitTheme().execute();
                break;
            }
            case 1: {
                isApply = Helper.getInstance().checkApply();
                if (isApply) {
                    btn_apply.clearAnimation();
                    btn_apply.setText("Cancel Apply");
                } else {
                    btn_apply.setText("Apply");
                }
                break;
            }

        }
    }

    /**
     * HotAdapter callback for a tapped item; a null item is ignored, otherwise its pkg is passed
     * to Helper's goToStore.
     */
    @Override
    public void onClickHot(ItemTheme itemTheme) {
        if (itemTheme != null)
            Helper.getInstance().goToStore(itemTheme.pkg);

    }

    /**
     * Copies the bundled data assets to external storage off the main thread, reporting file
     * counts and ending in either the complete panel or an error text.
     */
    class AsyInitTheme extends AsyncTask<Void, Integer, Void> {
        /**
         * Written only in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
         * thread after the background work returns.
         */
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the copy, showing the install panel in place of the
            // complete panel.
            ll_ins.setVisibility(View.VISIBLE);
            ll_complete.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Target folder is pathName followed by the package name and a slash, and each asset
            // keeps its own name inside it.
            String path = App.getSelf().pathName + App.getSelf().getPackageName() + "/";
            File file = new File(path);
            file.delete();
            file.mkdirs();
            AssetManager manager = null;
            try {
                manager = App.getSelf().getAssets();
                // With an empty asset list no file is copied and the task still ends in the
                // complete panel.
                String[] list = manager.list("data");
                for (int i = 0; i < list.length; i++) {
                    // Progress is sent before each file, so with three assets the text shows 0 /
                    // 3, 1 / 3 and 2 / 3, and the end is shown only by the switch to the complete
                    // panel.
                    publishProgress(i, list.length);
                    Log.e("start copy", "" + list[i]);
                    InputStream in = manager.open("data/" + list[i]);
                    OutputStream out = new FileOutputStream(path + list[i]);
                    // Streams in 1 KB chunks until read returns -1, writing only the bytes
                    // actually read in each pass.
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    while ((size = in.read(buffer)) != -1) {
                        out.write(buffer, 0, size);
                    }
                    in.close();
                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                // A failed copy leaves no partial folder, so the next resume installs again.
                File[] copied = file.listFiles();
                if (copied != null) for (File f : copied) f.delete();
                file.delete();
                failed = true;
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the index of the file being copied and values[1] the total count.
            tvStatus.setText("Install......." + values[0] + " / " + values[1]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // On failure the install panel stays visible with the error text instead of switching
            // to the complete panel.
            if (failed) {
                tvStatus.setText("Install failed!");
                return;
            }
            ll_ins.setVisibility(View.GONE);
            ll_complete.setVisibility(View.VISIBLE);

        }
    }
}
