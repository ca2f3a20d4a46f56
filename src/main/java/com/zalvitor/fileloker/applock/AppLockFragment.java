/*
 * Shows every launcher activity except this app's own in a list, with a Lock toggle on each row. A
 * row starts locked when its package and class pair is in the list read from UserInfoManager.
 * Tapping the toggle adds or deletes that pair in storage. Icons and labels load lazily on a
 * three-thread pool, and only while the list is idle. Each result goes back through mHandler,
 * which drops it if the row's views now show a different app. onResume stops AppMonitorService and
 * onPause starts it again, so the monitor runs only while this screen is not in front and reloads
 * the stored list each time it restarts.
 */
package com.zalvitor.fileloker.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalvitor.fileloker.MyApplication;
import com.zalvitor.fileloker.R;
import com.zalvitor.fileloker.db.UserInfoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppLockFragment extends Fragment {

    private static final String TAG = "AppLockFragment";
    /**
     * Filled once by loadApps from onViewCreated. The adapter reads these entries, fetch tasks
     * fill in their drawable and name, and toggles update isChecked.
     */
    private ArrayList<Apps> mApps = new ArrayList<>();
    private AppListAdapter mAdapter;
    /**
     * Message code for a finished icon and label load; clearImageFetching removes any still queued
     * by this code.
     */
    private static final int GET_IMAGE = 0;

    /**
     * Set in onAttach and used as the Context for the database, the PackageManager and the service
     * start and stop calls.
     */
    private Activity mActivity;

    /**
     * Snapshot of the stored protected pairs, taken in onViewCreated; it only feeds the initial
     * isChecked values in loadApps.
     */
    private ArrayList<AppInfo> mUnderProtectedApp;
    private ListView mList;
    private UserInfoManager mUserInfoManager;


    //利用Handler机制同时显示TextView和ImageView
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            // Only GET_IMAGE messages are handled; any other code is ignored.
            if (msg.what == GET_IMAGE) {
                AppIcon pack = (AppIcon) msg.obj;
                // A recycled row now shows another app, whose own bind fills the views.
                if (pack.icon.getTag() != pack.app) {
                    return;
                }
                synchronized (pack.text) {
                    pack.icon.setImageDrawable(pack.drawable);
                }

                synchronized (pack.icon) {
                    pack.text.setText(pack.name);
                }
            }
        }
    };



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the later lifecycle methods and the adapter can reach a Context.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stored list must be read before loadApps runs, because loadApps reads
        // mUnderProtectedApp.size().
        mUserInfoManager = UserInfoManager.getUserInfoManager(mActivity);
        mUnderProtectedApp = mUserInfoManager.getAppInfoList();

        mList = view.findViewById(R.id.app_list);
        // Apps are loaded before the adapter is set, so the first getCount already sees the full
        // list.
        loadApps();

        mAdapter = new AppListAdapter(mActivity);
        mList.setAdapter(mAdapter);

        //滑动监听,三种状态，1.开始滑动，2.正在滑动，3.停止滑动
        mList.setOnScrollListener(mAdapter);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Stopping here means the monitor cannot show its window while the user edits locks on
        // this screen.
        Intent intent = new Intent(mActivity, AppMonitorService.class);
        mActivity.stopService(intent);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Pending icon loads are cancelled first, so pool threads are interrupted and queued
        // results never reach views that are leaving.
        mAdapter.clearImageFetching();

        // Each start reaches the service's onStart, which rebuilds its protected list from storage
        // and so picks up any toggles made here.
        Intent intent = new Intent(mActivity, AppMonitorService.class);
        mActivity.startService(intent);
    }


    /**
     * Returns true without checking below Android M. Otherwise it returns true only when the
     * usage-stats app op for this uid and package is MODE_ALLOWED; any other mode counts as no
     * permission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermissionToReadAppStats() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        AppOpsManager appOps = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getContext().getPackageName());
        if (mode == AppOpsManager.MODE_ALLOWED) {
            return true;
        }
        return false;
    }

    /**
     * Only opens the system usage access screen. The outcome is not observed, so after granting
     * access the user must tap the lock again.
     */
    private void requestReadAppStats() {
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));

    }


    /**
     * Builds mApps from launcher activities, that is ACTION_MAIN plus CATEGORY_LAUNCHER. An entry
     * is checked only when a stored pair matches both package and class. For example, with stored
     * pair pkg/A, the launcher entry pkg/A is checked and pkg/B is not.
     */
    private void loadApps(){
        Log.d(TAG, "load apps");
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);  //设置动作
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);  //获取启动信息
        PackageManager pManager = mActivity.getPackageManager();
        List<ResolveInfo> apps = pManager.queryIntentActivities(mainIntent, 0);
        int countOfApps = apps.size();
        int countOfProtectedApps = mUnderProtectedApp.size();
        Log.d(TAG, "load apps countOfProtectedApps = " + countOfProtectedApps);

        for (int i = 0; i < countOfApps; i++) {

            String packageName = apps.get(i).activityInfo.packageName;
            String className = apps.get(i).activityInfo.name;
            // This app's own launcher entry is left out, so it can never be locked from here.
            if(packageName.equals(MyApplication.PACKAGE_NAME)){
                continue;
            }

            boolean isChecked = false;
            for(int j=0; j<countOfProtectedApps; ++j){
                String protectPackageName = mUnderProtectedApp.get(j).mPackageName;
                String protectClassName = mUnderProtectedApp.get(j).mClassName;

                // The inner loop does not break, so a duplicate stored pair just sets isChecked to
                // true again.
                if(protectPackageName.equals(packageName)
                        && protectClassName.equals(className)){
                    isChecked = true;
                }
            }
            // drawable and name stay null here; fetchImage fills them later, and getView uses
            // drawable == null to decide whether to fetch.
            Apps a = new Apps();
            a.info = apps.get(i);
            a.isChecked = isChecked;

            mApps.add(a);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Row model for one launcher activity. drawable and name act as a cache filled by the pool,
     * and isChecked mirrors the stored lock state.
     */
    class Apps {

        ResolveInfo info;

        Drawable drawable;

        String name;

        boolean isChecked;


    }


    /**
     * Also serves as the list's scroll listener, so it knows the scroll state and fetches icons
     * only when the list is idle.
     */
    public class AppListAdapter extends BaseAdapter implements AbsListView.OnScrollListener{

        private LayoutInflater mInflater;
        /**
         * Defaults to 0, which equals SCROLL_STATE_IDLE, so the first binds start fetching before
         * any scroll event arrives.
         */
        private int mScrollState;

        /**
         * Created lazily in fetchImage, shut down and nulled by clearImageFetching. Both steps
         * lock on the fragment instance.
         */
        private ExecutorService mImageFetchThreadPool;

        public AppListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            return mApps.size();
        }


        @Override
        public Object getItem(int position) {
            return mApps.get(position);
        }


        @Override
        public long getItemId(int position) {
            // A row's id is simply its position.
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated once and its ViewHolder is stored in the view's tag; recycled
            // rows reuse the holder instead of calling findViewById.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.app_item, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.app_icon);
                holder.name = convertView.findViewById(R.id.app_name);
                holder.lock = convertView.findViewById(R.id.app_check);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();

            }

            final String packageName = mApps.get(position).info.activityInfo.packageName;
            // The icon view is tagged with the bound Apps entry. mHandler compares this tag, so a
            // late result for a previous occupant of a recycled row is dropped.
            holder.icon.setTag(mApps.get(position));

            if (mApps.get(position).drawable != null) {
                holder.icon.setImageDrawable(mApps.get(position).drawable);
                holder.name.setText(mApps.get(position).name);

            } else {

                // Without a cached icon the row shows a placeholder. While scrolling, no fetch
                // starts, and the row stays like this until the idle notifyDataSetChanged binds it
                // again.
                holder.icon.setImageResource(R.drawable.default_icon);
                holder.name.setText("loading...");

                if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                    fetchImage(holder.icon, holder.name, mApps.get(position));

                }
            }


            final String className = mApps.get(position).info.activityInfo.name;

            // setLock only sets state and image and never calls the listener, so binding a row
            // does not write to storage.
            if(mApps.get(position).isChecked){
                holder.lock.setLock(true);
                Log.d(TAG, "setLock = true, position = " + position);
            } else {
                holder.lock.setLock(false);
                Log.d(TAG, "setLock = false, position = " + position);
            }


            // A new listener replaces the old one on every bind. It captures this bind's position,
            // package and class, so a recycled row always writes the entry it currently shows.
            holder.lock.setOnCheckedChangeListener(new Lock.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean isCheck) {

                    // Locking needs usage access for the monitor. Without it the settings screen
                    // opens, nothing is stored and the toggle stays unlocked.
                    if(isCheck){
                        if(!hasPermissionToReadAppStats()){
                            ((Lock) view).setLock(false);
                            requestReadAppStats();
                            return;
                        }
                    }

                    if (isCheck == true) {

                        //把 packageName 写入到 UserInfo 数据库中
                        long id = mUserInfoManager.addAppInfo(packageName, className);
                        mApps.get(position).isChecked = true;
                        Log.d(TAG, "addAppInfo = " + id + ", position = " + position + ", mApps.get(position).isChecked = " + mApps.get(position).isChecked);

                    } else {
                        mUserInfoManager.deleteAppInfo(packageName, className);
                        mApps.get(position).isChecked = false;
                        Log.d(TAG, "onCheckedChanged  deleteAppInfo ");
                    }

                }
            });

            return convertView;
        }


        /**
         * Runs on a pool thread. It loads the icon and label through the PackageManager, caches
         * them on the Apps entry, then posts an AppIcon to mHandler. The interrupt checks before
         * and after loading let shutdownNow skip the load or the post.
         */
        private void fetchImage(final ImageView icon, final TextView text,
                                final Apps app) {

            Runnable task = new Runnable() {

                public void run() {
                    if (Thread.interrupted())
                        return;

                    app.drawable = app.info.activityInfo.loadIcon(mActivity.getPackageManager());
                    app.name = app.info.activityInfo.loadLabel(mActivity.getPackageManager()).toString();

                    if (Thread.interrupted())
                        return;

                    Message m = new Message();

                    AppIcon pack = new AppIcon();
                    pack.icon = icon;
                    pack.app = app;
                    pack.text = text;
                    pack.drawable = app.drawable;
                    pack.name = app.name;

                    m.what = GET_IMAGE;
                    m.obj = pack;
                    mHandler.sendMessage(m);
                }
            };

            // Creating the pool and running the task both happen under the same lock that
            // clearImageFetching takes, so a task cannot be handed to a pool that is being shut
            // down and nulled.
            synchronized (AppLockFragment.this) {

                if (mImageFetchThreadPool == null) {
                    // A fixed pool of three threads, so at most three icons load at once and the
                    // rest wait in its queue.
                    mImageFetchThreadPool = Executors.newFixedThreadPool(3);
                }

                mImageFetchThreadPool.execute(task);
            }
        }


        public void clearImageFetching() {

            synchronized (AppLockFragment.this) {

                if (mImageFetchThreadPool != null) {
                    // shutdownNow interrupts running tasks and drops queued ones. Nulling the
                    // field makes the next fetchImage build a fresh pool.
                    mImageFetchThreadPool.shutdownNow();
                    mImageFetchThreadPool = null;
                }
            }

            // Results already posted but not yet handled are discarded as well.
            mHandler.removeMessages(GET_IMAGE);

        }


        /**
         * Going idle calls notifyDataSetChanged, which rebinds visible rows and fetches any still
         * missing an icon. A fling cancels all fetching. A touch scroll only records the state, so
         * no new fetches start but running ones finish.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;

            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                    notifyDataSetChanged();

                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                    clearImageFetching();

            }
        }


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {


        }

        /**
         * Caches one row's three child views.
         */
        class ViewHolder {
            public ImageView icon;
            public TextView name;
            public Lock lock;

        }

    }


    /**
     * Payload from a pool thread to mHandler: the row, its target views plus the loaded icon and label.
     */
    class AppIcon {

        Apps app;

        ImageView icon;

        TextView text;

        Drawable drawable;

        /**
         * Overwritten with the loaded label before the message is sent.
         */
        String name = "";
    }
}
