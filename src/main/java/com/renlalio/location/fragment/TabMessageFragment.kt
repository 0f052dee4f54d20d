package com.renlalio.location.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R

/**
 * 消息页：每种消息一页，标签上显示新消息数
 */
class TabMessageFragment : Fragment(R.layout.fragment_tab_message) {

    private val types = arrayOf(
        MessageFragment.MessageType.friends,
        MessageFragment.MessageType.urgent,
        MessageFragment.MessageType.sys
    )
    private val fragments by lazy { types.map { MessageFragment.newInstance(it) } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewPager = view.findViewById<ViewPager>(R.id.messageViewPager)
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = fragments.size

            override fun getItem(position: Int) = fragments[position]
        }
        viewPager.offscreenPageLimit = fragments.size
        val tabLayout = view.findViewById<TabLayout>(R.id.messageTabLayout)
        tabLayout.setupWithViewPager(viewPager)
        fragments.forEachIndexed { index, fragment ->
            tabLayout.getTabAt(index)?.customView = layoutInflater.inflate(R.layout.tab_message, tabLayout, false).apply {
                findViewById<TextView>(R.id.tabTitle).text = types[index].lable
                val newCount = findViewById<TextView>(R.id.newCount)
                fragment.observerNewMsg(viewLifecycleOwner) { count ->
                    newCount.text = count.toString()
                    newCount.visibility = if (count > 0) View.VISIBLE else View.GONE
                }
            }
        }
        // Each page loads its list once its view exists, and again whenever the user changes.
        childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                refresh(f as MessageFragment)
            }
        }, false)
        UserInfo2.observe(viewLifecycleOwner) {
            fragments.filter { it.view != null }.forEach { refresh(it) }
        }
    }

    private fun refresh(fragment: MessageFragment) {
        UserInfo2.getUserInfo()?.let { fragment.refreshMessage(it.user_id, {}, {}) }
    }
}
