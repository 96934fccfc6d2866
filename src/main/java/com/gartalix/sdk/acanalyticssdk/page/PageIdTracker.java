/*
 * Keeps a process-wide record of the current page and turns Activity lifecycle callbacks, fragment
 * switches and page-id overrides into resume, pause and destroy reports to RefDigManager. Once
 * install registers the callbacks, a resumed activity joins activityStack and becomes the resumed
 * activity, and fragments are recorded per activity. getCurPage prefers the current activity's
 * fragment over the activity itself. Pausing takes two steps: the page and owner to pause go into
 * the pending fields first, then realOnPause reads and clears them on the main thread.
 * lastResumedPageId links the steps, dropping repeated resumes and ignoring pauses of a page that
 * is no longer current.
 */
package com.gartalix.sdk.acanalyticssdk.page;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.gartalix.sdk.acanalyticssdk.analytics.LogUtils;
import com.gartalix.sdk.acanalyticssdk.ref.RefDigManager;
import com.gartalix.sdk.acanalyticssdk.util.ProcessUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 维护当前页面标识，支持 Activity + Fragment，并为 PV/PD 提供页面标识。
 * 只对外提供固定页面标识来源：Activity 叶子 / Fragment 叶子。
 */
public final class PageIdTracker {
    private final String TAG = "PageIdTracker";
    private static final PageIdTracker INSTANCE = new PageIdTracker();

    /**
     * Guards against registering the lifecycle callbacks twice on repeated install calls.
     */
    private volatile boolean installed = false;
    private final Application.ActivityLifecycleCallbacks activityCallbacks;

    /**
     * One recorded fragment per activity, held weakly; entries are removed when the activity is
     * destroyed or when a lookup finds the fragment collected.
     */
    private final Map<Activity, WeakReference<Fragment>> currentFragmentByActivity = new ConcurrentHashMap<>();
    private volatile WeakReference<Activity> currentResumedActivityRef = null;
    /**
     * Activities are appended on their first resume or page-id override, not at creation, and
     * removed on destroy; the last element is the fallback current activity.
     */
    private final CopyOnWriteArrayList<Activity> activityStack = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 暂存待暂停的页面及其 owner
    private volatile String pendingPausePageId = null;
    private volatile WeakReference<LifecycleOwner> pendingPauseOwnerRef = null;
    private final Set<Activity> activityCreateEmitted = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The last page reported as resumed, or null after its pause was reported; realOnResume skips
     * a page equal to it, and realOnPause reports only a page equal to it.
     */
    private volatile String lastResumedPageId = null;

    /**
     * Page ids in this set still update lastResumedPageId but are never reported to RefDigManager.
     */
    private final Set<String> Exclude_PAGE_IDS = new HashSet<>(Arrays.asList(
            "MainActivity", "ReactNativeActivity", "ReactNativeFragment",
            "TransparentReactNativeActivity", "H5Activity"
    ));

    private PageIdTracker() {
        // Only callbacks from activities that are LifecycleOwners are turned into page events, but
        // every destroyed activity is still removed from the tracking state.
        activityCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof LifecycleOwner) {
                    final String pageId = PageIdReader.getPageId(activity);
                    realOnCreate(pageId);

                }

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof LifecycleOwner) {
                    LifecycleOwner owner = (LifecycleOwner) activity;
                    String pageId = PageIdReader.getPageId(owner);
                    onPageResumed(owner, pageId);

                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity instanceof LifecycleOwner) {
                    LifecycleOwner owner = (LifecycleOwner) activity;
                    String pageId = PageIdReader.getPageId(owner);
                    onPagePaused(owner, pageId);

                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof LifecycleOwner) {
                    String pageId = PageIdReader.getPageId(activity);
                    realOnDestroy(pageId, (LifecycleOwner) activity);
                }

                // Runs after the destroy report so that the activity is gone from the stack, its
                // fragment record is dropped and a stale resumed reference is cleared.
                activityStack.remove(activity);
                currentFragmentByActivity.remove(activity);
                if (currentResumedActivityRef != null && currentResumedActivityRef.get() == activity) {
                    currentResumedActivityRef = null;
                }


            }
        };

    }

    public static PageIdTracker getInstance() {
        return INSTANCE;
    }

    /**
     * The callbacks are registered only in the main process and only on the first successful call;
     * a null application or a non-main process leaves installed false.
     */
    public void install(Application application) {
        if (application == null) {
            return;
        }

        // 统计SDK只应该在主进程安装
        if (!ProcessUtils.isMainProcess(application)) {
            return;
        }
        // 只安装一次
        if (installed) {
            return;
        }

        installed = true;
        application.registerActivityLifecycleCallbacks(activityCallbacks);
    }

    /**
     * Only logs the page id; activity creation produces no RefDigManager report.
     */
    public void realOnCreate(String pageId) {
        LogUtils.d(TAG, "realOnCreate: " + pageId);
    }
    /**
     * 当前页面 Resume 时通知 RefDigManager
     */
    public void realOnResume() {
        // Reads the current page and owner at run time rather than taking them as arguments, so it
        // reports whatever the fragment and activity state is when it runs.
        String curPage = getCurPage();
        if (curPage == null) return;

        final LifecycleOwner currOwner = getCurOwner();

        // 同一个页面的 Resume 事件可能重复触发（跨 Activity，Activity 和 Fragment 等等情况）
        if (curPage.equals(lastResumedPageId)) {
            return;
        }
        // Set before the exclusion check, so an excluded page also suppresses a repeated resume of
        // itself.
        lastResumedPageId = curPage;
        LogUtils.d(this.TAG, "realOnResume " + curPage);

        if (!isExcludePageId(curPage)) {
            RefDigManager.getInstance().onPageResumed(curPage, currOwner);
        }
    }

    /**
     * 待暂停页面 Pause 时通知 RefDigManager
     */
    public void realOnPause() {
        // The pending values are copied and then cleared right away, so each stored pause is
        // consumed once; with no pending page, the current page and owner are used instead.
        String pendingPausePageId = this.pendingPausePageId;
        LifecycleOwner pendingPauseOwner;
        if (pendingPauseOwnerRef != null) {
            pendingPauseOwner = pendingPauseOwnerRef.get();
        } else {
            pendingPauseOwner = null;
        }

        this.pendingPausePageId = null;
        this.pendingPauseOwnerRef = null;

        if (pendingPausePageId == null) {
            pendingPausePageId = getCurPage();
            if (pendingPauseOwner == null) {
                pendingPauseOwner = getCurOwner();
            }
        }
        LogUtils.d(this.TAG, "realOnPause " + pendingPausePageId);

        if (pendingPausePageId == null) return;

        // 有新的页面Resumed了，说明Pause的页面不是当前页面因此忽略
        if (!isSamePage(pendingPausePageId, lastResumedPageId)) return;
        lastResumedPageId = null;

        if (!isExcludePageId(pendingPausePageId)) {
            RefDigManager.getInstance().onPagePaused(pendingPausePageId, pendingPauseOwner);
        }
    }


    public void realOnDestroy(String pageId) {
        realOnDestroy(pageId, null);
    }

    /**
     * Reports the destroy even when the page id is an excluded one; a null page id is ignored.
     */
    public void realOnDestroy(String pageId, LifecycleOwner pageOwner) {
        if (pageId == null) return;
        LogUtils.d(this.TAG, "realOnDestroy " + pageId);
        RefDigManager.getInstance().onPageDestroyed(pageId, pageOwner);

    }


    public Activity getCurrentActivity() {
        return getCurActivity();
    }

    /**
     * A recorded fragment of the current activity wins; otherwise the current activity's id is
     * used, and null is returned when no activity is tracked.
     */
    public String getCurPage() {
        Fragment curFragment = getCurFragment();
        if (curFragment != null) {
            return PageIdReader.getPageId(curFragment);
        }
        Activity curActivity = getCurActivity();
        return curActivity == null ? null : PageIdReader.getPageId(curActivity);
    }

    /**
     * Record the current fragment for the current activity. When the fragment changes,
     * automatically emit PD(old page) and PV(new page).
     */
    public void setCurrentFragment(Fragment fragment) {
        switchCurrentFragment(fragment, true);
    }

    /**
     * Record a fragment which is visible on top of the current fragment.
     * The previous page is paused, but not destroyed. When this fragment is popped and
     * the current fragment is notified again, the previous page resumes.
     */
    public void pushCurrentFragment(Fragment fragment) {
        switchCurrentFragment(fragment, false);
    }

    /**
     * The old page and owner are captured before the fragment record changes, because getCurPage
     * and getCurOwner read that record.
     */
    private void switchCurrentFragment(Fragment fragment, boolean destroyPreviousPage) {
        String oldPageId = getCurPage();
        LifecycleOwner oldOwner = getCurOwner();

        // A fragment without an activity is attached to the current activity; a null fragment
        // clears the record, so the page falls back to the host activity.
        if (fragment != null) {
            Activity activity = fragment.getActivity();
            if (activity == null) {
                activity = getCurActivity();
            }
            if (activity != null) {
                currentFragmentByActivity.put(activity, new WeakReference<>(fragment));
            }
        } else {
            Activity activity = getCurActivity();
            if (activity != null) {
                currentFragmentByActivity.remove(activity);
            }
        }

        // 该fragment没有换页
        String newPageId = getCurPage();
        // Setting the same page again is a no-op: no pause, destroy or resume is reported.
        if (isSamePage(oldPageId, newPageId)) {
            return;
        }

        final Activity currActivity = getCurActivity();
        String activityPageId = currActivity != null ? PageIdReader.getPageId(currActivity) : null;

        // The old page was the host activity's own page; only resume the new fragment page.
        boolean pageStaysInCurrentActivity = oldPageId != null
                && activityPageId != null
                && oldPageId.equals(activityPageId)
                && fragment != null
                && fragment.getActivity() == currActivity;
        // On a set (not push), moving from the host activity's own page to one of its fragments
        // only reports the fragment's resume: the activity page is neither paused nor destroyed.
        if (destroyPreviousPage && pageStaysInCurrentActivity) {
            runOnMainThread(this::realOnResume);
            return;
        }
        // 1：先记录旧页面，等待“新页面 resume”触发后再统一收尾旧页面生命周期。
        if (oldPageId != null) {
            // The pending fields must be written before the runnable runs, because realOnPause
            // reads them there instead of taking arguments.
            pendingPausePageId = oldPageId;

            if (oldOwner != null) {
                pendingPauseOwnerRef = new WeakReference<>(oldOwner);
            }
        }

        // push 时旧页面只暂停不销毁，因此为 null
        final String fragmentExchangeDestroyPageId = destroyPreviousPage ? oldPageId : null;

        // 说明是中间fragment来切换page的
        runOnMainThread(() -> {
            // Order matters: the pause runs while lastResumedPageId still names the old page, then
            // the destroy on a set, then the resume of the new current page.
            realOnPause();
            if (fragmentExchangeDestroyPageId != null) {
                realOnDestroy(fragmentExchangeDestroyPageId, oldOwner);
            }
            realOnResume();
        });

    }

    /**
     * Override page id for activity
     * @param activity the page owner, or null for the current owner
     * @param newPageId the page id to use from now on
     */
    public void overridePageId(LifecycleOwner activity, String newPageId) {
        // An empty id is rejected, so this method never clears an override; a null owner falls
        // back to the current owner.
        if (newPageId == null || newPageId.isEmpty()) {
            return;
        }

        LifecycleOwner owner = activity != null ? activity : getCurOwner();
        if (owner == null) {
            return;
        }
        // The React Native check runs only when an Activity is passed explicitly, not when the
        // owner comes from getCurOwner.
        if (activity instanceof Activity && !acceptRnActivityPageIdOverride((Activity) activity, newPageId)) {
            return;
        }

        // Read before writing the override, so pageChanged compares the previous id with the new
        // one.
        String oldPageId = PageIdReader.getPageId(owner);
        boolean pageChanged = !isSamePage(oldPageId, newPageId);

        // 写入覆盖值
        PageIdReader.setPageIdOverride(owner, newPageId);
        // RefDigManager is told about the rename whether or not the id actually changed.
        RefDigManager.getInstance().replaceCurrentPageId(oldPageId, newPageId);

        if (activity instanceof Activity) {
            Activity activityObj = (Activity) activity;
            ensureActivityInStack(activityObj);
            Lifecycle.State state = activity.getLifecycle().getCurrentState();
            // A resumed activity becomes the resumed activity, so realOnResume picks it up and
            // reports the new id; a non-resumed activity is only added to the stack.
            if (pageChanged && state != null && state.isAtLeast(Lifecycle.State.RESUMED)) {
                currentResumedActivityRef = new WeakReference<>(activityObj);
                runOnMainThread(this::realOnResume);
            }
            return;
        }
        // For a fragment or other owner, a resume is reported only if it is still the current
        // owner.
        if (pageChanged && owner == getCurOwner()) {
            runOnMainThread(this::realOnResume);
        }

    }

    public void overridePageId(String newPageId) {
        overridePageId(null, newPageId);
    }

    /**
     * One entry per tracked activity in stack order, "activityId" or "activityId, fragmentId" when
     * a live fragment is recorded.
     */
    public List<String> getAlivePageIds() {
        List<String> names = new ArrayList<>();
        for (Activity activity : activityStack) {
            StringBuilder sb = new StringBuilder(PageIdReader.getPageId(activity));
            WeakReference<Fragment> fragmentRef = currentFragmentByActivity.get(activity);
            Fragment currFragment = fragmentRef != null ? fragmentRef.get() : null;
            if (currFragment != null) {
                sb.append(", ").append(PageIdReader.getPageId(currFragment));
            }
            names.add(sb.toString());
        }
        return Collections.unmodifiableList(names);
    }

    private boolean isExcludePageId(String pageId) {
        return pageId != null && Exclude_PAGE_IDS.contains(pageId);
    }

    /**
     * Null-safe equality: two nulls count as the same page.
     */
    private boolean isSamePage(String pageId1, String pageId2) {
        return pageId1 == null ? pageId2 == null : pageId1.equals(pageId2);
    }

    private Activity getCurActivity() {
        // The resumed reference counts only while that activity is still in the stack; otherwise
        // the last stack element is used, and null when the stack is empty.
        Activity resumed = currentResumedActivityRef != null ? currentResumedActivityRef.get() : null;
        if (resumed != null && activityStack.contains(resumed)) {
            return resumed;
        }
        if (!activityStack.isEmpty()) {
            return activityStack.get(activityStack.size() - 1);
        }
        return null;
    }

    private Fragment getCurFragment() {
        Activity activity = getCurActivity();
        if (activity == null) {
            return null;
        }
        WeakReference<Fragment> ref = currentFragmentByActivity.get(activity);
        if (ref == null) {
            return null;
        }
        Fragment fragment = ref.get();
        // Drops a record whose fragment has been collected, so later lookups fall back to the
        // activity.
        if (fragment == null) {
            currentFragmentByActivity.remove(activity);
            return null;
        }
        return fragment;
    }

    /**
     * Matches getCurPage's precedence, so the reported owner is the one whose page was read; an
     * activity that is not a LifecycleOwner yields null.
     */
    private LifecycleOwner getCurOwner() {
        LifecycleOwner pageFrag = getCurFragment();
        if (pageFrag != null) {
            return  pageFrag;
        }
        Activity activity = getCurActivity();
        if (activity instanceof LifecycleOwner) {
            return (LifecycleOwner) activity;
        }
        return null;
    }

    private void ensureActivityInStack(Activity activity) {
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    /**
     * Work already on the main thread runs inline and synchronously; from other threads it is
     * posted and runs later.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void onPageResumed(LifecycleOwner owner, String pageId) {
        if (owner instanceof Activity) {
            Activity activity = (Activity) owner;
            ensureActivityInStack(activity);
            currentResumedActivityRef = new WeakReference<>(activity);

            // Always posted, even on the main thread, so the current page is read after this
            // callback and the rest of the current main-thread message have finished.
            mainHandler.post(() -> {
                realOnResume();
            });
        }
    }

    private void onPagePaused(LifecycleOwner owner, String pageId) {
        if (owner instanceof Activity) {
            // 该activity退到后台了，上报一下状态
            if (currentResumedActivityRef != null && currentResumedActivityRef.get() == owner) {
                // Stores the current page, which may be a fragment, as the one to pause, with that
                // page's owner or the activity as a fallback.
                LifecycleOwner currOwner = getCurOwner();
                pendingPausePageId = getCurPage();
                pendingPauseOwnerRef = new WeakReference<>(currOwner != null ? currOwner : owner);
                // Only the activity that is still the resumed one triggers a pause report;
                // clearing the reference makes getCurActivity fall back to the stack top.
                currentResumedActivityRef = null;

                mainHandler.post(() -> {
                    realOnPause();
                });
            }


        }
    }

    /**
     * Restricts overrides only for the two React Native activity classes named below, and only
     * when their intent names a known component; every other case is accepted.
     */
    private boolean acceptRnActivityPageIdOverride(Activity activity, String newPageId) {
        if (activity == null || TextUtils.isEmpty(newPageId)) {
            return true;
        }
        String activityClassName = activity.getClass().getSimpleName();
        if (!"ReactNativeActivity".equals(activityClassName)
                && !"TransparentReactNativeActivity".equals(activityClassName)) {
            return true;
        }

        String componentName = null;
        if (activity.getIntent() != null) {
            componentName = activity.getIntent().getStringExtra("rn_component_name");
        }

        String expectedPageId = getExpectedPageIdForRnComponent(componentName);
        if (TextUtils.isEmpty(expectedPageId)) {
            return true;
        }
        // Example: with rn_component_name "SmartDevicesPage" only "my_device" is accepted, and any
        // other new id makes overridePageId return without changing anything.
        return TextUtils.equals(expectedPageId, newPageId);
    }

    /**
     * Component names not listed, and empty names, give null, which leaves the override
     * unrestricted.
     */
    private String getExpectedPageIdForRnComponent(String componentName) {
        if (TextUtils.isEmpty(componentName)) {
            return null;
        }
        switch (componentName) {
            case "HealthDocumentHomeView":
                return "home_archives";
            case "MallCategoryHomeView":
                return "category";
            case "SmartDevicesPage":
                return "my_device";
            case "MyDevicePage":
                return "my_all_device";
            default:
                return null;
        }
    }

}
