/*
 * Full-screen pager of images. Callers open it through launch or launchSingle, which put a URL
 * list, a remote flag and a starting position into the intent extras. onCreate reads those extras
 * back and builds a pager adapter that creates one ImageFragment per URL, each with the shared
 * remote flag. It then jumps to the selected page and wires the close button to back navigation.
 */
package com.jalberix.chat.images

import android.support.v4.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.TextView
import com.jalberix.chat.R
import com.jalberix.utils.views.HackyViewPager
import java.util.ArrayList

class ImagesActivity : AppCompatActivity() {
    companion object Launcher {
        /**
         * Extra keys are the qualified class name plus a suffix, e.g.
         * "com.jalberix.chat.images.ImagesActivity.extra_urls".
         */
        private val extraUrlsKey = ImagesActivity::class.qualifiedName + ".extra_urls"
        private val extraIsRemoteKey = ImagesActivity::class.qualifiedName + ".extra_is_remote"
        private val extraSelectedPositionKey = ImagesActivity::class.qualifiedName + ".extra_selected_position"

        /**
         * The URL list is copied into an ArrayList for the intent, and onCreate reads it back with
         * getStringArrayListExtra. The position is not checked against the list size.
         */
        fun launch(context: Context, urls: List<String>, position: Int, isRemote: Boolean) {
            context.startActivity(
                Intent(context, ImagesActivity::class.java)
                    .putExtra(extraUrlsKey, ArrayList(urls))
                    .putExtra(extraIsRemoteKey, isRemote)
                    .putExtra(extraSelectedPositionKey, position)
            )
        }

        /**
         * Opens one remote image as a one-element list at position 0.
         */
        fun launchSingle(context: Context, url: String) {
            launch(context, arrayListOf(url), 0, true)
        }
    }

    private lateinit var urls: List<String>
    private lateinit var counterView: TextView
    private var isRemote: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_images)
        // Missing extras fall back to isRemote true and position 0, the same values launchSingle
        // passes.
        isRemote = intent.getBooleanExtra(extraIsRemoteKey, true)
        val selectedPosition = intent.getIntExtra(extraSelectedPositionKey, 0)
        // getStringArrayListExtra gives null when the URL extra is absent, so starting this
        // activity without launch fails here.
        urls = intent.getStringArrayListExtra(extraUrlsKey).toMutableList()
        findViewById<HackyViewPager>(R.id.viewPager).run {
            adapter = UrlPagerAdapter(urls)
            // The adapter is set before currentItem, so the position refers to existing pages. For
            // example, three URLs with position 2 open on the third image.
            currentItem = selectedPosition
        }
        counterView = findViewById(R.id.counterTextView) as TextView
        counterView.text = "Image"
        findViewById<HackyViewPager>(R.id.viewPager).addOnPageChangeListener(PageChangeListener())
        findViewById<ImageView>(R.id.closeButton).setOnClickListener { onBackPressed() }
    }


    /**
     * getItem builds a fresh ImageFragment for the URL at that position, and getCount is the list
     * size, so pages run from 0 to size - 1.
     */
    private inner class UrlPagerAdapter(private val urls: List<String>) : FragmentPagerAdapter(supportFragmentManager) {
        override fun getItem(position: Int): Fragment {
            return ImageFragment.newInstance(urls[position], isRemote)
        }

        override fun getCount(): Int {
            return urls.size
        }
    }

    // Registered on the pager but reacts to no page events.
    private class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {}
    }
}
