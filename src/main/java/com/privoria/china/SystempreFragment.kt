/*
 * Shows a three-page system panel: memory fields from /proc/meminfo, CPU fields from
 * /proc/cpuinfo, and apps found in a year of usage statistics. onCreateView inflates the layout
 * into views and then builds the toolbar, the tab menubar and the pages, each of which looks its
 * widgets up through views. loadData puts one screen-wide vertical ScrollView per page into
 * list_s_items, and each reader turns its source into title/value maps that addData draws as rows.
 * The tab buttons pick a page by scrolling the list_s_lists horizontal view to multiples of its
 * width, and the refresh button rebuilds all pages.
 */
package com.privoria.china

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Fragment
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.privoria.china.utils.LinearLayouts
import com.privoria.china.utils.TextViewSuper
import java.io.IOException
import java.util.Calendar

/**
 * Extends the framework android.app.Fragment, so activity is nullable here and every use goes
 * through !!, which throws if the fragment is not attached.
 */
class SystempreFragment : Fragment() {

    /**
     * Root of the inflated layout; it is lateinit, so any method that reads it before onCreateView
     * assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var views: View
    /**
     * Each row built by the three readers is also appended here, as the same map that is passed to
     * addData.
     */
    private val lists = ArrayList<Map<String, String>>()

    /**
     * Clears the container, then reads the whole file with readLines before adding any row, so an
     * IOException from opening or reading is swallowed and leaves the page empty. Each line
     * holding a colon is split into a trimmed name and value; e.g. "MemFree:  2048 kB" gives title
     * MemFree and value "2048 kB", which addData shows as 2.00M. Lines without a colon are
     * skipped.
     */
    fun getMemInfo(linearLayout: LinearLayout): Unit {
        linearLayout.removeAllViews()

        try {
            val fr = java.io.FileReader("/proc/meminfo")
            val bufferedReader = java.io.BufferedReader(fr, 8192)
            val infos = bufferedReader.readLines();
            // Chinese explanations keyed by the exact field name as it appears before the colon; a
            // field missing from this map gets no description row.
            val descs = HashMap<String, String>()
            descs["MemTotal"] = "所有可用RAM大小（即物理内存减去一些预留位和内核的二进制代码大小）"
            descs["MemFree"] = "LowFree与HighFree的总和，被系统留着未使用的内存"
            descs["Buffers"] = "用来给文件做缓冲大小"
            descs["Cached"] = "被高速缓冲存储器（cache memory）用的内存的大小（等于 diskcache minus SwapCache ）."
            descs["SwapCached"] = "被高速缓冲存储器（cache memory）用的交换空间的大小，已经被交换出来的内存，但仍然被存放在swapfile中。用来在需要的时候很快的被替换而不需要再次打开I/O端口。"
            descs["Active"] = "在活跃使用中的缓冲或高速缓冲存储器页面文件的大小，除非非常必要否则不会被移作他用."
            descs["Inactive"] = "在不经常使用中的缓冲或高速缓冲存储器页面文件的大小，可能被用于其他途径."
            descs["HighTotal"] = ""
            descs["HighFree"] = "该区域不是直接映射到内核空间。内核必须使用不同的手法使用该段内存。"
            descs["LowTotal"] = ""
            descs["LowFree"] = "低位可以达到高位内存一样的作用，而且它还能够被内核用来记录一些自己的数据结构。"
            descs["SwapTotal"] = "交换空间的总大小"
            descs["SwapFree"] = "未被使用交换空间的大小"
            descs["Dirty"] = " 等待被写回到磁盘的内存大小。"
            descs["Writeback"] = "正在被写回到磁盘的内存大小。"
            descs["AnonPages"] = "未映射页的内存大小"
            descs["Mapped"] = " 设备和文件等映射的大小。"
            descs["Slab"] = " 内核数据结构缓存的大小，可以减少申请和释放内存带来的消耗。"
            descs["SReclaimable"] = "可收回Slab的大小"
            descs["SUnreclaim"] = "不可收回Slab的大小（SUnreclaim+SReclaimable＝Slab）"
            descs["PageTables"] = "管理内存分页页面的索引表的大小。"
            descs["NFS_Unstable"] = "不稳定页表的大小"
            descs["VmallocTotal"] = "可以vmalloc虚拟内存大小"
            descs["VmallocUsed"] = "已经被使用的虚拟内存大小。"
            descs["VmallocChunk"] = "最大的连续块vmalloc区域"
            for (info in infos) {
                if (info.indexOf(":") != -1) {
                    val item = HashMap<String, String>()
                    val title = info.split(":")[0].trim()
                    val value = info.split(":")[1].trim()
                    item["title"] = title
                    item["value"] = value
                    // Only names present in the map get a descs entry, and that key is what makes
                    // addData add the second, gray row.
                    if (descs.containsKey(title)) {
                        item["descs"] = descs[title].toString()
                    }
                    lists.add(item)
                    addData(linearLayout, item)
                }
            }
            bufferedReader.close()
        } catch (e: IOException) {
        }
    }

    /**
     * Same parsing as getMemInfo, applied to /proc/cpuinfo. Blank lines between processor blocks
     * have no colon and are dropped, and a line like "processor : 0" becomes title processor with
     * value 0. Its descs map stays empty, so CPU rows never get a description row.
     */
    fun getCpuInfo(linearLayout: LinearLayout): Unit {
        linearLayout.removeAllViews()

        try {
            val fr = java.io.FileReader("/proc/cpuinfo")
            val bufferedReader = java.io.BufferedReader(fr, 8192)
            val infos = bufferedReader.readLines();
            val descs = HashMap<String, String>()
            for ((index, info) in infos.withIndex()) {
                if (info.indexOf(":") != -1) {
                    val item = HashMap<String, String>()
                    val title = info.split(":")[0].trim()
                    val value = info.split(":")[1].trim()
                    item["title"] = title
                    item["value"] = value
                    if (descs.containsKey(title)) {
                        item["descs"] = descs[title].toString()
                    }
                    lists.add(item)
                    addData(linearLayout, item)
                }
            }
            bufferedReader.close()
        } catch (e: IOException) {
        }
    }

    /**
     * Lists each package seen in usage statistics over the past year, on Lollipop and later only;
     * on older versions the container is left as given. Unlike the other readers it does not clear
     * the container, relying on loadData having just created it empty.
     */
    @SuppressLint("NewApi", "MissingPermission")
    fun getAppInfo(linearLayout: LinearLayout): Unit {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val appOps = activity!!.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Checks the usage-stats app-op for this app's own uid and package; any mode other
            // than MODE_ALLOWED counts as not granted.
            val mode = appOps.checkOpNoThrow("android:get_usage_stats", Process.myUid(), activity!!.packageName)
            val granted = mode == AppOpsManager.MODE_ALLOWED
            if (!granted) {
                val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                // Opens the system usage-access settings screen. startActivityForResult returns at
                // once, so the query below still runs in this same call whether or not access has
                // been granted.
                startActivityForResult(intent, 0)
            }

            val packageManager = activity!!.packageManager
            val usm = activity!!.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            // endTime is the current moment and startTime the same moment one calendar year
            // earlier.
            val calendar = Calendar.getInstance()
            val endTime = calendar.timeInMillis
            calendar.add(Calendar.YEAR, -1)
            val startTime = calendar.timeInMillis
            // Daily buckets give one UsageStats per package per day, so a package can repeat;
            // distinctBy keeps only the first entry for each package name.
            val usageStatsList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime)
            for (usageStats in usageStatsList.distinctBy { it.packageName }) {
                try {
                    // getPackageInfo throws for a package that is no longer installed; the catch
                    // below logs it and continues with the next package, so one missing app does
                    // not end the list.
                    val app = packageManager.getPackageInfo(usageStats.packageName, 0).applicationInfo
                    val item = HashMap<String, String>()
                    // The title is the app's visible label and the value its package name; with no
                    // kB in it, addData shows the value unchanged.
                    item["title"] = app.loadLabel(packageManager).toString()
                    item["value"] = usageStats.packageName
                    if (app.flags and ApplicationInfo.FLAG_SYSTEM > 0) {
                    }
                    lists.add(item)
                    addData(linearLayout, item)

                    linearLayout.setOnClickListener(AppInfoClickListener)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Rebuilds all three pages inside list_s_items in the order memory, CPU, apps, which is the
     * order the tab buttons' scroll offsets 0, width and width * 2 expect. The three run blocks
     * share the same setup and differ only in the reader called at the end.
     */
    private fun loadData() {
        val linearLayout = views.findViewById<LinearLayout>(R.id.list_s_items);
        linearLayout.removeAllViews()

        run {
            val size = Point()
            val windowManager = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // getSize writes the display width into size.x, and each page's ScrollView is given
            // exactly that width so the pages sit side by side one screen apart.
            windowManager.defaultDisplay.getSize(size);
            val scrollView = ScrollView(activity!!);
            scrollView.isHorizontalScrollBarEnabled = false;
            scrollView.isVerticalFadingEdgeEnabled = true;
            scrollView.isVerticalScrollBarEnabled = true;
            val scrollViewLayoutParams = LinearLayout.LayoutParams(size.x, MATCH_PARENT);
            scrollViewLayoutParams.weight = 1.0f
            scrollView.layoutParams = scrollViewLayoutParams;
            linearLayout.addView(scrollView);
            val containerLinearLayout = LinearLayout(activity!!);
            containerLinearLayout.orientation = LinearLayout.VERTICAL;
            // Full width with wrapped height, so rows stack vertically and the ScrollView scrolls
            // once they are taller than the page.
            val containerLinearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            containerLinearLayoutParams.weight = 1.0f;
            containerLinearLayout.layoutParams = containerLinearLayoutParams;
            scrollView.addView(containerLinearLayout);
            // Called after the container is already attached, so rows go straight into the visible
            // page.
            getMemInfo(containerLinearLayout);
        }
        run {
            val size = Point()
            val windowManager = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getSize(size);
            val scrollView = ScrollView(activity!!);
            scrollView.isHorizontalScrollBarEnabled = false;
            scrollView.isVerticalFadingEdgeEnabled = true;
            scrollView.isVerticalScrollBarEnabled = true;
            val scrollViewLayoutParams = LinearLayout.LayoutParams(size.x, MATCH_PARENT);
            scrollViewLayoutParams.weight = 1.0f
            scrollView.layoutParams = scrollViewLayoutParams;
            linearLayout.addView(scrollView);
            val containerLinearLayout = LinearLayout(activity!!);
            containerLinearLayout.orientation = LinearLayout.VERTICAL;
            val containerLinearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            containerLinearLayoutParams.weight = 1.0f;
            containerLinearLayout.layoutParams = containerLinearLayoutParams;
            scrollView.addView(containerLinearLayout);
            getCpuInfo(containerLinearLayout);
        }
        run {
            val size = Point()
            val windowManager = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getSize(size);
            val scrollView = ScrollView(activity!!);
            scrollView.isHorizontalScrollBarEnabled = false;
            scrollView.isVerticalFadingEdgeEnabled = true;
            scrollView.isVerticalScrollBarEnabled = true;
            val scrollViewLayoutParams = LinearLayout.LayoutParams(size.x, MATCH_PARENT);
            scrollViewLayoutParams.weight = 1.0f
            scrollView.layoutParams = scrollViewLayoutParams;
            linearLayout.addView(scrollView);
            val containerLinearLayout = LinearLayout(activity!!);
            containerLinearLayout.orientation = LinearLayout.VERTICAL;
            val containerLinearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            containerLinearLayoutParams.weight = 1.0f;
            containerLinearLayout.layoutParams = containerLinearLayoutParams;
            scrollView.addView(containerLinearLayout);
            getAppInfo(containerLinearLayout);
        }
    }

    /**
     * Builds one card for an item and appends it to the container: a header row with the title in
     * a green TextViewSuper on the left and the value in gray on the right, an optional gray
     * description row, then a divider. The item must carry title and value; descs is optional.
     */
    private fun addData(linearLayout: LinearLayout, item: Map<String, String>): Unit {
        val cell = LinearLayouts(activity!!);
        cell.orientation = LinearLayout.VERTICAL;
        val margin = 20
        val cellLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cellLayoutParams.setMargins(margin, margin, margin, margin);
        cell.layoutParams = cellLayoutParams;

        val titleLinearLayout = LinearLayout(activity!!);
        titleLinearLayout.orientation = LinearLayout.HORIZONTAL;
        titleLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

        val titleTextView = TextViewSuper(activity!!);
        val titleLayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        titleLayoutParams.setMargins(margin, margin, margin, margin);
        titleTextView.layoutParams = titleLayoutParams;
        titleTextView.text = item["title"];
        val boxPadding = 10f
        titleTextView.setRids(floatArrayOf(boxPadding, boxPadding, boxPadding, boxPadding, boxPadding, boxPadding, boxPadding, boxPadding), Color.rgb(96, 163, 46));
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setPadding(15, 10, 15, 10);
        titleLinearLayout.addView(titleTextView);
        // The spacer's weight of 1 takes the free width between title and value, pushing the value
        // to the right end of the row.
        val spacerLinearLayout = LinearLayout(activity!!);
        val spacerLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        spacerLayoutParams.weight = 1f
        spacerLinearLayout.layoutParams = spacerLayoutParams;
        titleLinearLayout.addView(spacerLinearLayout);
        val valueTextView = TextView(activity!!);
        val valueLayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        valueLayoutParams.setMargins(margin, margin, margin, margin);
        valueTextView.layoutParams = valueLayoutParams;
        valueTextView.setTextColor(Color.GRAY);
        // Values containing kB are divided by 1024 and shown with two decimals and an M, e.g.
        // "2048 kB" gives 2.00M and "1536 kB" gives 1.50M. What remains after removing kB must
        // parse as a float, otherwise toFloat throws NumberFormatException, which the meminfo and
        // cpuinfo readers do not catch, since they catch only IOException.
        if (item["value"].toString().indexOf("kB") != -1) {
            val t = item["value"].toString().replace("kB", "");
            val m = t.trim().toFloat() / 1024.0f;
            valueTextView.text = String.format("%.2fM", m);
        } else {
            valueTextView.text = item["value"]
        }
        titleLinearLayout.addView(valueTextView);
        cell.addView(titleLinearLayout);

        // Present only for meminfo fields listed in getMemInfo's map; the locals in this block
        // shadow the header's names.
        if (item.containsKey("descs")) {
            val titleLinearLayout = LinearLayout(activity!!);
            titleLinearLayout.orientation = LinearLayout.HORIZONTAL;
            titleLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            val titleTextView = TextViewSuper(activity!!);
            val titleLayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            titleLayoutParams.setMargins(margin, margin, margin, margin);
            titleTextView.layoutParams = titleLayoutParams;
            titleTextView.text = item["descs"];
            titleTextView.setTextColor(Color.GRAY);
            titleTextView.setPadding(15, 10, 15, 10);
            titleLinearLayout.addView(titleTextView);
            cell.addView(titleLinearLayout);
        }

        // A full-width line one pixel high in light gray, placed 20 pixels below the content,
        // separates this card from the next.
        val lineLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        lineLayoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
        lineLayoutParams.setMargins(0, 20, 0, 0)
        val lineLayout = LinearLayout(activity!!);
        lineLayout.layoutParams = lineLayoutParams;
        lineLayout.setBackgroundColor(Color.rgb(220, 220, 220));
        cell.addView(lineLayout);

        linearLayout.addView(cell)
    }

    /**
     * Reports this fragment to the host before the usual start; the cast throws ClassCastException
     * if the fragment is hosted by any activity other than NavigationActivity.
     */
    override fun onStart() {
        (this.activity as NavigationActivity).setSelectedFragment(this)
        super.onStart()
    }

    @SuppressLint("NewApi")
    private fun clearMem() {
        val manager = activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val result = manager.clearApplicationUserData()
        Log.v("liuyang", result.toString())
    }

    /**
     * Adds a single refresh button to list_s_toolbar; tapping it calls loadData, which clears and
     * rebuilds every page from fresh reads.
     */
    private fun buildToolbar(): Unit {
        val toolbarLinearLayout = (views.findViewById(R.id.list_s_toolbar) as LinearLayout)
        val refreshButton = Button(activity!!)
        val margin = 10
        val refreshButtonLayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        refreshButtonLayoutParams.setMargins(margin, margin, margin, margin);
        refreshButton.layoutParams = refreshButtonLayoutParams
        refreshButton.text = resources.getString(R.string.refresh)
        toolbarLinearLayout.addView(refreshButton)
        refreshButton.setOnClickListener {
            loadData();
        }
    }

    /**
     * Adds three tab buttons for memory, CPU and apps to list_s_menubar, and wires list_s_lists so
     * each tab scrolls to its page. Only the memory button starts selected, which matches the
     * initial scroll position of 0.
     */
    private fun buildMenubar(): Unit {
        val bottomLinearLayout = (views.findViewById(R.id.list_s_menubar) as LinearLayout)
        val memButton = Button(activity!!)
        val margin = 10
        val memButtonLayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        // With margin at 10, -margin * 2 gives a bottom margin of -20 pixels.
        memButtonLayoutParams.setMargins(20, 20, margin, -margin * 2);
        memButton.layoutParams = memButtonLayoutParams
        memButton.text = resources.getString(R.string.mem)
        memButton.setBackgroundColor(Color.WHITE);
        // The first matching state spec wins: selected and enabled gives black, and the empty spec
        // matches any state, so every other state shows gray.
        memButton.setTextColor(ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_selected, android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Color.BLACK, Color.GRAY)
        ))
        memButton.isSelected = true;
        bottomLinearLayout.addView(memButton)
        memButton.setOnClickListener {
            // Deselects every Button child of the bar before selecting this one, so only one tab
            // looks selected; children that are not Buttons are left alone. With no children the
            // range 0..-1 is empty.
            for (index in 0..(bottomLinearLayout.childCount - 1)) {
                if (bottomLinearLayout.getChildAt(index) is Button) {
                    val button = bottomLinearLayout.getChildAt(index) as Button
                    button.isSelected = false;
                }
            }
            memButton.isSelected = true;
            val scrollView = views.findViewById<HorizontalScrollView>(R.id.list_s_lists);
            // Offset 0 shows the memory page, the first one loadData adds.
            scrollView.smoothScrollTo(0, 0)
        }
        val cpuButton = Button(activity!!)
        val cpuButtonLayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        cpuButtonLayoutParams.setMargins(margin, 20, margin, -margin * 2);
        cpuButton.layoutParams = cpuButtonLayoutParams
        cpuButton.text = resources.getString(R.string.cpu)
        cpuButton.setBackgroundColor(Color.WHITE);
        cpuButton.setTextColor(ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_selected, android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Color.BLACK, Color.GRAY)
        ))
        bottomLinearLayout.addView(cpuButton)
        cpuButton.setOnClickListener {
            for (index in 0..(bottomLinearLayout.childCount - 1)) {
                if (bottomLinearLayout.getChildAt(index) is Button) {
                    val button = bottomLinearLayout.getChildAt(index) as Button
                    button.isSelected = false;
                }
            }
            cpuButton.isSelected = true;
            val scrollView = views.findViewById<HorizontalScrollView>(R.id.list_s_lists);
            // One view width to the right reaches the CPU page when each page is as wide as the
            // horizontal view; e.g. a 1080-pixel-wide view scrolls to x = 1080.
            scrollView.smoothScrollTo(scrollView.width, 0)
        }
        val appButton = Button(activity!!)
        val appButtonLayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        appButtonLayoutParams.setMargins(margin, 20, margin, -margin * 2);
        appButton.layoutParams = appButtonLayoutParams
        appButton.text = resources.getString(R.string.app)
        appButton.setBackgroundColor(Color.WHITE);
        appButton.setTextColor(ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_selected, android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Color.BLACK, Color.GRAY)
        ))
        bottomLinearLayout.addView(appButton)
        appButton.setOnClickListener {
            for (index in 0..(bottomLinearLayout.childCount - 1)) {
                if (bottomLinearLayout.getChildAt(index) is Button) {
                    val button = bottomLinearLayout.getChildAt(index) as Button
                    button.isSelected = false;
                }
            }
            appButton.isSelected = true;
            val scrollView = views.findViewById<HorizontalScrollView>(R.id.list_s_lists);
            // Twice the width reaches the third page, the apps list; e.g. x = 2160 for a
            // 1080-pixel-wide view.
            scrollView.smoothScrollTo(scrollView.width * 2, 0)
        }

        val scrollView = views.findViewById<HorizontalScrollView>(R.id.list_s_lists);
        scrollView.isVerticalScrollBarEnabled = false;
        scrollView.isSmoothScrollingEnabled = true
        // setOnScrollChangeListener exists on View only from API 23, so below Marshmallow neither
        // listener is installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnTouchListener(BlockTouchListener);
            scrollView.setOnScrollChangeListener(MenubarScrollListener(scrollView, bottomLinearLayout))
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater?, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // views must be assigned first, because buildToolbar, buildMenubar and loadData all look
        // up their widgets through it. inflater is a nullable platform parameter, so !! throws if
        // it is null, and attachToRoot is false because the framework adds the returned view to
        // the container itself.
        views = inflater!!.inflate(R.layout.fragment_systempre, container, false)
        buildToolbar();
        buildMenubar();
        loadData()
        return views;
    }
}
