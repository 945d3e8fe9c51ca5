/*
 * Shows a history of scanned QR-code contents as a stack of cards. The toolbar button built in
 * onCreateView starts a ZXing scan through IntentIntegrator with ScanActivity. onActivityResult
 * then reads the parsed result from the host NavigationActivity, moves the content to the front of
 * lists and prepends its card with addData. buildData redraws the whole container from lists, or
 * shows a placeholder when lists is empty. Each card is tagged with its text through
 * LinearLayouts.setId, so addData can find and drop an older card for the same content before
 * inserting the new one at the top.
 */
package com.privoria.china

import android.app.Fragment
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.integration.android.IntentIntegrator
import com.privoria.china.utils.LinearLayouts
import com.privoria.china.utils.TextViewSuper
import com.privoria.china.utils.TimerUtil

import org.json.JSONException

class BarcodeFragment : Fragment() {
    /**
     * Root view set in onCreateView. addData and buildData look up the list container through it,
     * so they must not run before onCreateView.
     */
    private lateinit var views: View
    /**
     * Scanned contents, newest first, with no duplicates, because onActivityResult removes an
     * entry before re-adding it at index 0.
     */
    private val lists = ArrayList<String>()

    /**
     * Builds one card (bold title, type badge, spacer, timestamp, then a divider) and inserts it
     * at index 0 of list_b_items. Any existing card with the same text is removed first.
     */
    private fun addData(str: String) {
        val listBItems = views.findViewById<LinearLayout>(R.id.list_b_items)
        // 直接移除原来存在的
        for (i in 0..listBItems.childCount) {
            // The range runs up to childCount inclusive. At that index getChildAt yields null,
            // which fails the is-check, and the check below ends the loop. Only the first matching
            // card is removed.
            if (listBItems.getChildAt(i) is LinearLayouts) {
                val tmp = (listBItems.getChildAt(i) as LinearLayouts)
                if (tmp.stringId == str) {
                    listBItems.removeView(tmp)
                    break
                }
            }
            if(i == listBItems.childCount)
                break
        }

        // 标题区容器
        val box = LinearLayouts(activity)
        box.orientation = LinearLayout.VERTICAL
        // 通过一个不唯一的id来定义容器
        box.setId(str)

        // Used as the margin, in pixels, on the box, the title, the badge and the timestamp.
        val padding = 20
        var layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(padding, padding, padding, padding)
        box.layoutParams = layoutParams

        // 标题
        val title = TextView(activity)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(padding, padding, padding, padding)
        title.layoutParams = layoutParams
        title.paint.isFakeBoldText = true
        title.setTextColor(Color.BLACK)
        title.text = str
        box.addView(title)

        // 底层边缘容器
        val subBox = LinearLayout(activity)
        subBox.orientation = LinearLayout.HORIZONTAL
        subBox.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        val txtClass = TextViewSuper(activity)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(padding, padding, padding, padding)
        txtClass.layoutParams = layoutParams
        val radius = 10f
        val rids = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        if (str.indexOf("http")==-1 && str.indexOf("www.")==-1 && str.indexOf(".com")==-1) {
            txtClass.setRids(rids, Color.rgb(96, 96, 96))
            txtClass.text = resources.getString(R.string.texture)
            txtClass.setTextColor(Color.WHITE)
        }else{
            if (str.indexOf("wechat")!=-1) {
                txtClass.setRids(rids, Color.rgb(96, 163, 46))
                txtClass.text = resources.getString(R.string.weichat)
                txtClass.setTextColor(Color.WHITE)
            } else {
                txtClass.setRids(rids, Color.rgb(0, 119, 230))
                txtClass.text = resources.getString(R.string.web)
                txtClass.setTextColor(Color.WHITE)
            }
            // The whole card opens WebActivity with the raw scanned text under the "url" extra.
            box.setOnClickListener {
                try {
                    val intent = Intent()
                    intent.setClass(activity, WebActivity::class.java)
                    val extras = Bundle()
                    extras.putString("url",str)
                    intent.putExtras(extras)
                    activity.startActivity(intent)
                    activity.overridePendingTransition(R.anim.animation_enter, R.anim.animation_stay)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        txtClass.setPadding(15, 10, 15, 10)
        subBox.addView(txtClass)

        val spacer = LinearLayout(activity)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        // Weight 1 makes the spacer take the remaining width, which pushes the timestamp to the
        // right end of the row.
        layoutParams.weight = 1F
        spacer.layoutParams = layoutParams
        subBox.addView(spacer)

        val time = TextView(activity)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(padding, padding, padding, padding)
        time.layoutParams = layoutParams
        time.setTextColor(Color.GRAY)
        // The time is taken when the card is built, so cards redrawn by buildData show the redraw
        // time rather than the scan time.
        time.text = TimerUtil.getNowTime()
        subBox.addView(time)

        box.addView(subBox)

        //用一条线分割
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1)
        layoutParams.layoutDirection = LinearLayout.LAYOUT_DIRECTION_LTR
        // A 1-pixel-high grey strip with a 20-pixel top margin separates this card from the next.
        layoutParams.setMargins(0, 20, 0, 0)
        val linearLayout = LinearLayout(activity)
        linearLayout.layoutParams = layoutParams
        linearLayout.setBackgroundColor(Color.rgb(220,220,220))
        box.addView(linearLayout)

        // 第一行添加最新的元素
        listBItems.addView(box, 0)
    }

    /**
     * Clears the container before drawing, so calling it again does not duplicate cards.
     */
    private fun buildData() {
        val listBItems = views.findViewById<LinearLayout>(R.id.list_b_items)
        listBItems.removeAllViews()
        if(lists.size == 0) {
            val padding = 100
            val txtSt = TextViewSuper(activity)
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT)
            layoutParams.setMargins(padding, padding, padding, padding)
            txtSt.layoutParams = layoutParams
            txtSt.setTextColor(Color.BLACK)
            txtSt.paint.isFakeBoldText = true
            txtSt.textSize = 17F
            val radius = 50f
            val rids = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
            txtSt.setRids(rids, Color.rgb(200,200,200))
            txtSt.setTextColor(Color.WHITE)
            txtSt.text = resources.getString(R.string.barcodedescs)
            txtSt.setPadding(50, 50, 50, 50)
            listBItems.addView(txtSt)
        }else{
            // lists is newest first and addData inserts at index 0, so items are added oldest
            // first. For example, [C, B, A] is added as A, B, C, which leaves C on top.
            for(st in lists.asReversed())
                addData(st)
        }

    }


    /**
     * The scan result comes from the host's result property rather than from data. The host must
     * be a NavigationActivity, otherwise the cast throws. A null result falls through to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = (activity as NavigationActivity).result
        if (result != null) {
            // A result with null contents, such as a backed-out scan, only shows a toast.
            if (result.contents == null) {
                Toast.makeText(activity, "Cancelled", Toast.LENGTH_LONG).show()
            } else {
                // Rescanning existing content moves it to the front. For example, [B, A] plus a
                // scan of A gives [A, B], and addData replaces A's old card with a new one on top.
                // Size 1 also occurs when the only entry is rescanned, and clearing then just
                // drops its old card early.
                lists.remove(result.contents)
                lists.add(0, result.contents)
                // 第一条记录替换“暂无数据”的提示
                if (lists.size == 1) views.findViewById<LinearLayout>(R.id.list_b_items).removeAllViews()
                addData(result.contents)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }

    }

    override fun onStart() {
        (activity as NavigationActivity).setSelectedFragment(this)
        super.onStart()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // views must be assigned before buildData runs below. A null inflater throws here.
        views = inflater!!.inflate(R.layout.fragment_barcode, container, false)
        val toolbar = views.findViewById<LinearLayout>(R.id.list_b_toolbar)
        val scanButton = Button(activity)
        var padding = 10
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(padding, padding, padding, padding)
        scanButton.layoutParams = layoutParams
        scanButton.text = resources.getString(R.string.scan)
        toolbar.addView(scanButton)
        scanButton.setOnClickListener{

            // Scans for QR formats only, using camera 0 with a beep and no saved barcode image.
            val integrator = IntentIntegrator(activity)
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES)
            integrator.setPrompt(resources.getString(R.string.barcodehelp))
            integrator.setCaptureActivity(ScanActivity::class.java)
            integrator.setCameraId(0)
            integrator.setBeepEnabled(true)
            integrator.setBarcodeImageEnabled(false)
            integrator.initiateScan()
        }
        buildData()
        return views
    }
}
