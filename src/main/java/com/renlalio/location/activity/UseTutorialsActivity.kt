/*
 * Tutorial screen that pages through four images in a ViewPager linked to a TabLayout whose tabs
 * get custom title views. titles and content are parallel arrays indexed by page position, so they
 * must keep the same length and order. The adapter takes its count from content, and the tab loop
 * reads titles by tab index. Each page is sized from its image's aspect ratio so the image fills
 * the screen width.
 */
package com.renlalio.location.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.renlalio.location.R
import kotlinx.android.synthetic.main.activity_use_tutorials.*

class UseTutorialsActivity : AppCompatActivity(R.layout.activity_use_tutorials) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Entry i of titles labels the image at entry i of content.
        val titles = arrayOf("添加好友", "删除好友","好友轨迹", "紧急警报")
        val content = arrayOf(
            R.mipmap.ic_use_add_friends,
            R.mipmap.ic_use_delete_friends,
            R.mipmap.ic_use_track_friends,
            R.mipmap.ic_use_urgent_friends
        )


        useViewPager.adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return content.size
            }

            // instantiateItem returns the inflated page view itself as the key, so an equality
            // check is enough.
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                var height = 0F
                // inJustDecodeBounds reads only the image size without loading pixels. For
                // example, a 750×1500 image on a screen 1080 px wide gives 1500/750×1080 = 2160
                // px.
                BitmapFactory.Options().run {
                    inJustDecodeBounds = true
                    BitmapFactory.decodeResource(resources, content[position], this)
                    height = (outHeight.toFloat() / outWidth) * resources.displayMetrics.widthPixels
                }

                val layout =
                    LayoutInflater.from(this@UseTutorialsActivity).inflate(R.layout.item_use_tab,
                        container,
                        false
                    )
                // The adapter must attach the page itself; ViewPager does not add it.
                container.addView(layout)

                layout.findViewById<ImageView>(R.id.tabItemContent)
                    .run {
                        // The width fills the page and the height is the computed value.
                        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height.toInt())
                        // Exceptions thrown while starting the load are printed rather than
                        // crashing the page.
                        try {
                            Glide.with(this@UseTutorialsActivity)
                                .load(content[position])
                                .into(layout.findViewById<ImageView>(R.id.tabItemContent))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                return layout
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                // Removes a page made by instantiateItem once it leaves the pager's kept range.
                if (`object` is View) {
                    container.removeView(`object`)
                }
            }
        }

        // Creates one tab per adapter page, so tabCount equals content.size and the loop below
        // swaps each tab for a custom view.
        useTabLayout.setupWithViewPager(useViewPager)

        (0 until useTabLayout.tabCount).forEach {
            val view =
                LayoutInflater.from(this).inflate(R.layout.item_tab_use, useTabLayout, false)
            view.findViewById<TextView>(R.id.useTabTitle).text = titles[it]
            useTabLayout.getTabAt(it)?.customView = view
        }

    }
}
