/*
 * Shared base for the app's activities: it wraps each base context with the locale from
 * LocaleUtils, keeps the first application context, and tracks every live instance in a static
 * list between onCreate and onDestroy. After each setContentView it scales the content, adjusts
 * the title bar on round screens, enables wheel scrolling and turns off forced dark mode.
 * restartMain uses the stored context and that list to start MainActivity and finish the tracked
 * activities.
 */
package com.veltera.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.LocaleUtils;
import com.veltera.app.util.WheelScrollHelper;

import java.util.ArrayList;

/** 所有 Activity 的基础：语言、缩放、圆屏、滚轮。 */
public class BaseActivity extends Activity {

    /** 返回 AppDialog 样式的上下文，供 Dialog 使用 */
    public static Context wrapWithTheme(Context ctx) {
        if (ctx == null) return null;
        // If the themed wrapper cannot be created, the plain context is returned, so callers get
        // null only for null input.
        try { return new ContextThemeWrapper(ctx, R.style.AppDialog); }
        catch (Throwable t) { return ctx; }
    }

    /**
     * This is set once, by the first activity to attach, and restartMain does nothing until then.
     */
    private static Context appContext;

    private static final ArrayList<Activity> activities = new ArrayList<Activity>();

    /** 强制重启到主页面：跳转 MainActivity + finish 所有已打开的 Activity */
    public static void restartMain() {
        Context ctx = appContext;
        if (ctx == null) return;
        try {
            Intent i = new Intent(ctx, MainActivity.class);
            // The stored context is an application context, not an activity, so starting an
            // activity from it needs the new-task flag.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable t) {}
        // 按逆序 finish 所有 Activity
        synchronized (activities) {
            // Activities are finished from newest to oldest, and each finish is guarded so that
            // one failure does not stop the rest.
            for (int i = activities.size() - 1; i >= 0; i--) {
                try { activities.get(i).finish(); } catch (Throwable t) {}
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtils.wrapContextWithLocale(newBase));
        if (appContext == null) {
            try { appContext = newBase.getApplicationContext(); } catch (Throwable t) {}
        }
    }

    /** 在 onContentChanged 里调用：缩放内容，圆屏时调整标题栏 */
    protected void applyWindowStyle() {
        try {
            View content = findViewById(android.R.id.content);
            float scale = DeviceUtil.getScaleFactor(this);
            DeviceUtil.scaleViewTree(content, scale);
            // 圆屏：调整标题栏和搜索
            View title = findViewById(R.id.btn_back);
            if (title != null && DeviceUtil.isRoundScreen(title)) {
                DeviceUtil.centerTitleBar(title);
                DeviceUtil.centerSearchForRoundScreen(this);
            }
        } catch (Throwable t) { /* 老系统保底 */ }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        applyWindowStyle();
        try { WheelScrollHelper.enableWheelScroll(this); } catch (Throwable t) {}
        // 关闭系统强制深色
        DeviceUtil.disableForceDark(getWindow().getDecorView());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        synchronized (activities) { activities.add(this); }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        synchronized (activities) { activities.remove(this); }
        super.onDestroy();
    }

}
