/*
 * Shows a full-screen, swipeable preview of the images in a cursor and lets the user tick each
 * image in or out of a selection held by the host activity. onViewCreated sets up the toolbar, the
 * done button, the pager listeners and the checkbox, then asks the host to load; updateContent
 * then installs an ImagePagerAdapter over the loaded cursor. The adapter, the page listener and
 * the checkbox listener all share one cursor, and each moves it to a position before
 * getCurrentImagePath reads it. On Lollipop and later, onCreate postpones the enter transition,
 * and PagerLayoutListener starts it once the pager has a child.
 */
package com.jalberix.picker.images

import android.annotation.TargetApi
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import uk.co.senab.photoview.PhotoView
import com.jalberix.picker.R
import com.jalberix.picker.base.BaseImageFragment
import com.jalberix.picker.common.SelectionHolder
import com.jalberix.picker.common.Loadable
import com.jalberix.picker.common.Confirmable
import com.jalberix.picker.common.animateScale
import com.jalberix.utils.getNavigationBarHeight
import com.jalberix.utils.getStatusBarHeight
import com.jalberix.utils.imageloader.ImageLoaderProvider
import com.jalberix.utils.setViewsVisible
import com.jalberix.utils.views.HackyViewPager
import com.jalberix.utils.views.SilentCheckBox

internal class ImagePreviewFragment : BaseImageFragment() {
    /**
     * Image paths selected so far, owned by the host. The title, the done button's visibility and
     * the checkbox state are all derived from it.
     */
    private lateinit var checkedImages: SelectionHolder<String>
    /**
     * Host loader, started at the end of onViewCreated; its result arrives through updateContent.
     */
    private lateinit var cursorCallbacks: Loadable

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement both SelectionHolder and Loadable; any other host fails here
        // with a ClassCastException.
        checkedImages = context as SelectionHolder<String>
        cursorCallbacks = context as Loadable
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The transition is started once the pager has laid out its pages
            postponeEnterTransition()
            sharedElementEnterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.move)
            // With no enter transition, only the shared image animates in.
            enterTransition = null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (requireView().findViewById<View>(R.id.appBarLayout) as FrameLayout)
                .setPadding(0, activity!!.getStatusBarHeight(), 0, 0)
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity!!.onBackPressed() }

        updateTitle()
        setupDoneButton()

        val viewPager = requireView().findViewById<HackyViewPager>(R.id.viewPager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This listener is only needed where onCreate postponed the transition.
            viewPager.addOnLayoutChangeListener(PagerLayoutListener(viewPager, this))
        }
        viewPager.addOnPageChangeListener(PageChangeListener())

        requireView().findViewById<SilentCheckBox>(R.id.checkBox)
            .setOnCheckedChangeListener { _, isChecked ->
                val pager = requireView().findViewById<HackyViewPager>(R.id.viewPager)
                val currentPosition = pager.currentItem
                // Several pages can be built by the adapter, and each moves the shared cursor, so
                // it must be put back on the visible page before the path is read.
                getCursor()!!.moveToPosition(currentPosition)
                val path = getCurrentImagePath()
                // The done button appears with the first selected image and hides with the last one
                if (isChecked && checkedImages.selectedCount == 0) {
                    animateScale(requireView().findViewById<FloatingActionButton>(R.id.doneButton), true)
                } else if (!isChecked && checkedImages.selectedCount == 1) {
                    animateScale(requireView().findViewById<FloatingActionButton>(R.id.doneButton), false)
                }
                checkedImages.setSelected(path, isChecked)
                updateTitle()
            }

        cursorCallbacks.load()
    }

    private fun setupDoneButton() {
        val doneButton = requireView().findViewById<FloatingActionButton>(R.id.doneButton)
        val params = doneButton.layoutParams as ViewGroup.MarginLayoutParams
        // The bottom margin equals the navigation bar height, which keeps the button above that
        // bar.
        params.bottomMargin = activity!!.getNavigationBarHeight()

        // Sets the starting visibility from the current selection, so reopening with 2 images
        // already selected shows the button at once.
        val nextVisible = checkedImages.selectedCount > 0
        setViewsVisible(nextVisible, requireView().findViewById<FloatingActionButton>(R.id.doneButton))

        requireView().findViewById<FloatingActionButton>(R.id.doneButton)
            .setOnClickListener { (activity as Confirmable).confirm() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume and jumps to the base fragment's position without a scroll
        // animation.
        requireView().findViewById<HackyViewPager>(R.id.viewPager).setCurrentItem(getPosition(), false)
    }

    override fun updateContent(data: Cursor, position: Int) {
        super.updateContent(data, position)

        // Every call builds a fresh adapter over the current cursor, after placing the cursor on
        // the opened image.
        getCursor()!!.moveToPosition(getPosition())
        val pager = requireView().findViewById<HackyViewPager>(R.id.viewPager)
        pager.adapter = ImagePagerAdapter(getCursor()!!)
    }

    private fun updateTitle() {
        requireView().findViewById<Toolbar>(R.id.toolbar).title = if (checkedImages.selectedCount == 0) {
            getString(R.string.picker_select_images)
        } else {
            getString(R.string.picker_selected_images, checkedImages.selectedCount)
        }
    }

    private fun getCurrentImagePath(): String {
        // Reads the DATA column of whatever row the shared cursor is on, so callers must move the
        // cursor first.
        return getCursor()!!.getString(getCursor()!!.getColumnIndex(MediaStore.Images.Media.DATA))
    }

    inner class ImagePagerAdapter(private val cursor: Cursor) : PagerAdapter() {
        override fun getCount(): Int {
            return cursor.count
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun instantiateItem(view: ViewGroup, position: Int): Any {
            // This move changes the row seen by every other reader of the shared cursor.
            cursor.moveToPosition(position)
            val imagePath = getCurrentImagePath()

            val photoView = PhotoView(activity)
            // The top padding is the action bar size, plus the status bar height on Lollipop and
            // later; the bottom padding is the action bar size. For example, a 56 px bar and a 24
            // px status bar give 80 at the top and 56 at the bottom.
            var topPadding = actionBarSize
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                topPadding += activity!!.getStatusBarHeight()
            }
            photoView.setPadding(0, topPadding, 0, actionBarSize)
            view.addView(photoView)

            // Only the page opened from the grid takes part in the shared element transition
            if (position == this@ImagePreviewFragment.getPosition() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The name is the position as text, so position 3 becomes "3".
                photoView.transitionName = this@ImagePreviewFragment.getPosition().toString()
            }

            (activity!!.applicationContext as ImageLoaderProvider).imageLoader.displayResized(imagePath, photoView)

            return photoView
        }

        override fun destroyItem(view: ViewGroup, position: Int, `object`: Any) {
            view.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the PhotoView itself as the page key, so an identity check
            // is enough.
            return view === `object`
        }
    }

    inner class PageChangeListener : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            getCursor()!!.moveToPosition(position)

            // Keeps the checkbox in step with the newly shown image's selection state. It uses
            // setCheckedSilently rather than a plain setter.
            val imagePath = getCurrentImagePath()

            requireView().findViewById<SilentCheckBox>(R.id.checkBox).setCheckedSilently(checkedImages.isSelected(imagePath))
        }
    }

    // Starts the postponed enter transition as soon as the pager has children
    class PagerLayoutListener(private val pager: HackyViewPager, private val imagePreviewFragment: ImagePreviewFragment) : View.OnLayoutChangeListener {
        override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Removing the listener before starting the transition means the transition is started
            // only once, on the first layout that finds a page.
            if (imagePreviewFragment.requireView().findViewById<HackyViewPager>(R.id.viewPager).childCount > 0) {
                imagePreviewFragment.requireView().findViewById<HackyViewPager>(R.id.viewPager).removeOnLayoutChangeListener(this)
                imagePreviewFragment.startPostponedEnterTransition()
            }
        }
    }
}
