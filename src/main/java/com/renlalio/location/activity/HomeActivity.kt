/*
 * Runs the main screen: a view pager with five fragment pages, a tab strip built from custom tab
 * views, and a status bar style that changes with the selected page. The fragments, tabIcon and
 * tabTitle arrays are read with the same index, so changing the order of one means changing all
 * three. onCreate starts the location update service, connects the pager and tabs, then watches
 * AddFriendsActivity.showAddFriendDialog. When that flag turns true, the pager jumps to the
 * location page, the flag is cleared, and a sliding animation plays that ends by showing a pay tip
 * dialog leading to openVip.
 */
package com.renlalio.location.activity

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.location.openVip
import com.renlalio.location.MyViewPager
import com.renlalio.location.R
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.fragment.HomeFragment
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.fragment.MyFragment
import com.renlalio.location.fragment.TabMessageFragment
import com.renlalio.location.fragment.UrgentFragment
import com.renlalio.location.service.LocationUpdateService

class HomeActivity : AppCompatActivity(R.layout.activity_home) {
    /**
     * Created once and handed out by getItem, so the adapter always returns these same instances.
     * Their order here sets the tab order.
     */
    private val fragments: Array<Fragment> by lazy {
        arrayOf(HomeFragment(), TabMessageFragment(), LocationFragment(), UrgentFragment(), MyFragment())
    }
    private val tabIcon: Array<Int> by lazy {
        arrayOf(R.drawable.icon_tab_home, R.drawable.icon_tab_message, R.drawable.icon_tab_lacotion, R.drawable.icon_tab_urgent, R.drawable.icon_tab_my)
    }
    /**
     * The third entry is empty because the location tab's layout shows only tabIcon2 and never
     * sets a title.
     */
    private val tabTitle: Array<String> by lazy {
        arrayOf("首页", "消息", "", "紧急调取", "我的")
    }
    /**
     * Built the first time an animation ends normally. Its next button calls openVip.
     */
    private val payTipDialog: PayTipDialog by lazy {
        PayTipDialog(this, PayTipDialog.PayTipType.location).apply {
            nextBtnAction = {
                openVip()
            }
        }
    }
    /**
     * Lazy, so both the screen height and the view's height are read when the animation first
     * starts, not in onCreate. Example: a 2000 px screen and a 300 px view give translationY 0 →
     * 1700 → 0 over 2000 ms, sliding the view down to the bottom and back.
     */
    private val objectAnimator: ObjectAnimator by lazy {
        val height = resources.displayMetrics.heightPixels
        ObjectAnimator.ofFloat(
            findViewById<View>(R.id.findFriendAnimator), "translationY",
            0f, height.toFloat() - findViewById<View>(R.id.findFriendAnimator).height, 0f
        ).apply {
            this.duration = 2000
            this.interpolator = AccelerateDecelerateInterpolator()
            this.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    findViewById<View>(R.id.findFriendView).visibility = View.VISIBLE
                }

                // The dialog appears only on a normal end. A cancel just hides the overlay.
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<View>(R.id.findFriendView).visibility = View.GONE
                    payTipDialog.show()
                }

                override fun onAnimationCancel(animation: Animator) {
                    findViewById<View>(R.id.findFriendView).visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

            })
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(false)
            .init()

        // Called on every onCreate, including recreation.
        LocationUpdateService.startOneSelf(this)


        findViewById<MyViewPager>(R.id.homeViewPager).apply {
            // Only the visible page is resumed. Because offscreenPageLimit equals the page count,
            // all five pages stay alive once created.
            adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount(): Int {
                    return fragments.size
                }

                override fun getItem(position: Int): Fragment {
                    return fragments[position]
                }
            }
        }.offscreenPageLimit = fragments.size
        // setupWithViewPager creates one tab per adapter page, so tabCount equals fragments.size
        // and the index it is valid for all three arrays.
        findViewById<TabLayout>(R.id.homeTabLayout).setupWithViewPager(findViewById<MyViewPager>(R.id.homeViewPager))
        repeat(findViewById<TabLayout>(R.id.homeTabLayout).tabCount) {
            findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(it)?.apply {
                val fragment = fragments[it]
                val customView = LayoutInflater.from(this@HomeActivity)
                    .inflate(R.layout.tab_home1, findViewById<TabLayout>(R.id.homeTabLayout), false).apply {
                        val switcher = findViewById<ViewSwitcher>(R.id.tabViewSwitcher)
                        // The location tab shows the second switcher child, all other tabs the first
                        if ((switcher.currentView == findViewById<ConstraintLayout>(R.id.tabLayout1)) xor (fragment !is LocationFragment)) {
                            // Example: for the location tab, a freshly inflated switcher shows
                            // tabLayout1, so true xor false is true and showNext moves to the
                            // second child. Any other tab gives true xor true, which is false, so
                            // it keeps the first child.
                            switcher.showNext()
                        }
                        if (fragment !is LocationFragment) {
                            findViewById<TextView>(R.id.tabTitle).text = tabTitle[it]
                            findViewById<ImageView>(R.id.tabIcon).setImageResource(tabIcon[it])
                        } else {
                            findViewById<ImageView>(R.id.tabIcon2).setImageResource(tabIcon[it])
                        }
                    }
                // Setting customView replaces the tab's default text and icon with the inflated
                // layout.
                this.customView = customView
            }
        }
        findViewById<MyViewPager>(R.id.homeViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Runs only when the selection changes, not for the initial page. The light status bar
            // font set in onCreate therefore covers HomeFragment at index 0.
            override fun onPageSelected(position: Int) {
                ImmersionBar.with(this@HomeActivity)
                    .statusBarColor(android.R.color.transparent)
                    .statusBarDarkFont(
                        when (fragments[position]) {
                            is HomeFragment -> false
                            is TabMessageFragment -> true
                            is LocationFragment -> {
                                // The permission request runs on every selection of the location
                                // page, including the jump from the observer. The status bar style
                                // is applied without waiting for the result.
                                this@HomeActivity.requestPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), "使用该功能需要定位权限，是否去申请？")
                                true
                            }
                            is UrgentFragment -> true
                            is MyFragment -> true
                            else -> { false }
                        }
                    )
                    .init()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        initFindFriendsAnimator()
    }

    private fun initFindFriendsAnimator() {

        // Tied to this activity's lifecycle, so values arrive only while the activity is started.
        AddFriendsActivity.showAddFriendDialog.observe(this) {
            if (it == true) {
                // find returns the first LocationFragment or null. The array holds no null, so
                // indexOf(null) gives -1 and the jump is skipped.
                fragments.indexOf(fragments.find { it is LocationFragment }).takeIf { it != -1 }?.let {
                    findViewById<MyViewPager>(R.id.homeViewPager).currentItem = it
                }
                // Clearing the flag before the animation stops a stored true from being delivered
                // again to this observer, which would repeat the jump and the animation. The false
                // value that then arrives is ignored.
                AddFriendsActivity.showAddFriendDialog.value = false
                objectAnimator.start()
            }
        }

    }
}
