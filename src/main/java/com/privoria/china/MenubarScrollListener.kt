/*
 * Marks the menu-bar button for the page nearest the horizontal scroll position. scrollX is split
 * into pages the width of the HorizontalScrollView and rounded to the nearest page. Only the
 * Button at that child index gets isSelected.
 */
package com.privoria.china

import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

internal class MenubarScrollListener(private val horizontalScrollView: HorizontalScrollView, private val linearLayout: LinearLayout) : View.OnScrollChangeListener {

    override fun onScrollChange(v : View, scrollX : Int, scrollY : Int, oldScrollX : Int, oldScrollY : Int){
        var index = scrollX / horizontalScrollView.width
        var x=scrollX % horizontalScrollView.width

        // For example, with width 1000 and scrollX 2600, the index is 2 and the remainder 600
        // exceeds 500, so the index becomes 3.
        if(x > horizontalScrollView.width/2){
            index ++
        }

        for(i in 0..linearLayout.childCount){
            if(linearLayout.getChildAt(i) is Button){
                (linearLayout.getChildAt(i) as Button).isSelected = false
                if(i == index)
                    (linearLayout.getChildAt(i) as Button).isSelected = true
            }
            if(i == linearLayout.childCount)
                break
        }
    }
}
