/*
 * Drives NavigationActivity through its drawer to three screens and checks them through their
 * views. open picks a menu item and clears the started-activity record, so later checks see only
 * intents the test causes. scan answers the ScanActivity request with contents as the result, or
 * with a cancel when contents is null. The tests check the scan history order and labels, the
 * system-info pages and the menubar following the horizontal scroll, and that showAd with nothing
 * loaded starts nothing and shows no dialog.
 */
package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import com.privoria.china.utils.Ad;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.stream.Collectors;

/** The barcode scanner, the system-info screen and the interstitial ad. */
public class BarcodeAndSystemTest extends AppTestBase {

    private static NavigationActivity open(int menuId) {
        NavigationActivity activity = launch(NavigationActivity.class, new Intent());
        pick(activity, menuId);
        // Drops anything the pick itself started, so getNextStartedActivity later returns only
        // what the test triggers.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** Taps the scan button and answers ScanActivity as the scanner would. */
    private static void scan(NavigationActivity activity, String contents) {
        withText(activity.findViewById(R.id.list_b_toolbar), "扫描").performClick();
        // The app must have started ScanActivity for a result; only the reply is delivered,
        // nothing is scanned.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), request.intent.getComponent().getClassName());
        // A null contents is delivered as RESULT_CANCELED with no data, which the app reports as a
        // Cancelled toast.
        Intent result = contents == null ? null : new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(activity).receiveResult(request.intent, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    @Test
    public void scansAreListedNewestFirstWithoutRepeatsAndLabelled() {
        NavigationActivity activity = open(R.id.menu_barcode);
        String web = "http://127.0.0.1:18917/html/index.html";
        scan(activity, "你好，世界");
        scan(activity, "http://weixin.qq.com/r/wechat-abc");
        scan(activity, web);
        // Scanning the first text again moves it to the top instead of adding a row, so four scans
        // and one cancel leave three rows.
        scan(activity, "你好，世界");
        scan(activity, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

        ViewGroup items = activity.findViewById(R.id.list_b_items);
        // Every time text is replaced by the pattern itself before comparing, so each row compares
        // as content, kind label, time whenever the test runs.
        String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"; // each scan's own time
        assertEquals(Arrays.asList("你好，世界", "文本", time, web, "网址", time, "http://weixin.qq.com/r/wechat-abc", "微信", time),
                texts(items).stream().map(t -> t.matches(time) ? time : t).collect(Collectors.toList()));

        // Tapping the row of the web address opens WebActivity with that address as the url extra.
        tap(withText(items, web));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(web, page.getStringExtra("url"));
    }

    @Test
    public void systemInfoShowsMemoryInMegabytesCpuAndAppsAndTheMenubarFollowsTheScroll() throws Exception {
        UsageStatsManager usage = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        // Two daily usage records for the app's package, one and two days back, each an hour long,
        // so the apps page has this app to list.
        for (int day = 1; day <= 2; day++) { // the app was used on two days
            long start = System.currentTimeMillis() - day * 86400000L;
            shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName("com.privoria.china").setFirstTimeStamp(start).setLastTimeStamp(start + 3600000L).build());
        }
        NavigationActivity activity = open(R.id.menu_system);
        ViewGroup pages = activity.findViewById(R.id.list_s_items);
        assertEquals(3, pages.getChildCount());

        String first;
        // The expected first memory row comes from the host's own /proc/meminfo first line; e.g.
        // 8000000 kB gives 8000000 / 1024 = 7812.50M.
        try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
            first = meminfo.readLine();
        }
        String kb = first.split(":")[1].replace("kB", "").trim();
        assertEquals(Arrays.asList("MemTotal", String.format("%.2fM", Float.parseFloat(kb) / 1024.0f),
                "所有可用RAM大小（即物理内存减去一些预留位和内核的二进制代码大小）"), texts(pages.getChildAt(0)).subList(0, 3));
        assertTrue(texts(pages.getChildAt(1)).size() > 0);
        assertEquals(Arrays.asList("华夏资讯", "com.privoria.china"), texts(pages.getChildAt(2)));

        HorizontalScrollView scroll = activity.findViewById(R.id.list_s_lists);
        ViewGroup menubar = activity.findViewById(R.id.list_s_menubar);
        // Layout runs on the looper, so the test waits until the three pages span three scroll
        // widths.
        waitFor(() -> scroll.getWidth() > 0 && pages.getWidth() == 3 * scroll.getWidth());
        int width = scroll.getWidth();
        assertTrue(menubar.getChildAt(0).isSelected());
        // With width 1000 the second page spans 1000 to 1999; 1501 is past its middle and selects
        // the third button, 1499 is not and selects the second.
        scroll.scrollTo(width + width / 2 + 1, 0); // past half of the second page: the third is chosen
        assertTrue(menubar.getChildAt(2).isSelected());
        scroll.scrollTo(width + width / 2 - 1, 0);
        assertTrue(menubar.getChildAt(1).isSelected());
        assertTrue(!menubar.getChildAt(2).isSelected());

        ((Button) menubar.getChildAt(0)).performClick();
        // A button click selects its own page and clears the one the scroll had chosen.
        assertTrue(menubar.getChildAt(0).isSelected());
        assertTrue(!menubar.getChildAt(1).isSelected());

        // Row count of the memory page before refresh; refresh must rebuild three pages with the
        // same count, not append to them.
        int memoryRows = ((ViewGroup) ((ViewGroup) pages.getChildAt(0)).getChildAt(0)).getChildCount();
        withText(activity.findViewById(R.id.list_s_toolbar), "刷新").performClick();
        assertEquals(3, pages.getChildCount());
        assertEquals(memoryRows, ((ViewGroup) ((ViewGroup) pages.getChildAt(0)).getChildAt(0)).getChildCount());
    }

    @Test
    public void interstitialIsAskedForAndNothingShowsWhileNoAdLoads() {
        NavigationActivity activity = open(R.id.menu_home);
        // With no ad response, showAd must leave no started activity and no showing dialog.
        new Ad(activity).showAd();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(null, dialogMessage());
    }
}
