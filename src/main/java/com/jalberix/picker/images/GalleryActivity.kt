/*
 * Hosts the image picker. It queries the device's images with a cursor loader and shows them
 * either in a grid fragment or in a single-image preview fragment, while keeping the set of
 * checked items. The loaded cursor is stored and handed to whichever fragment the current mode
 * names, and fragments call back through the Loadable, SelectionHolder and Confirmable interfaces.
 * The mode, position and checked items survive recreation through saved state. confirm returns the
 * checked items as the activity result, which parseResult reads back.
 */
package com.jalberix.picker.images

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.LoaderManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.jalberix.picker.R
import com.jalberix.picker.base.BaseImageFragment
import com.jalberix.picker.common.Confirmable
import com.jalberix.picker.common.Loadable
import com.jalberix.picker.common.SelectionHolder
import com.jalberix.picker.common.createFrameLayout
import com.jalberix.picker.common.updateSet
import com.jalberix.utils.ifNotNull

private const val REQUEST_LOADER_MEDIA_LIST = 1
private const val MODE_GRID: String = "mode_grid"
private const val MODE_PAGER: String = "mode_pager"
private const val STATE_CURRENT_MODE = ".state_current_mode"
private const val STATE_ITEM_POSITION = ".state_item_position"
private const val STATE_CHECKED_IMAGES = ".state_checked_images"
private const val EXTRA_IS_SINGLE_CHOICE = "com.jalberix.picker.images.GalleryActivity.extra_is_single_choice"
private const val EXTRA_RESULT = "com.jalberix.picker.images.GalleryActivity.extra_result"

class GalleryActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor>,
        SelectionHolder<String>, Loadable, Confirmable, GridFragment.Callbacks {
    private var itemPosition: Int = 0
    private var cursor: Cursor? = null
    private var singleChoice: Boolean = false
    private val checkedImages: MutableSet<String> = mutableSetOf()
    /**
     * Either MODE_GRID or MODE_PAGER, and also used as the fragment tag.
     */
    private var currentMode = MODE_GRID

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        // From Lollipop on, content is laid out behind the status bar, which takes the alpha_black
        // colour resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = ContextCompat.getColor(this, R.color.alpha_black)
        }

        singleChoice = intent.getBooleanExtra(EXTRA_IS_SINGLE_CHOICE, false)

        val rootContainer = createFrameLayout(this, R.id.root, ContextCompat.getColor(this, R.color.picker_background))
        setContentView(rootContainer)

        // State is restored before the fragment is chosen and before the loader starts, so the
        // first cursor goes to the fragment for the restored mode.
        showInitialFragment(state)

        supportLoaderManager.initLoader(REQUEST_LOADER_MEDIA_LIST, Bundle(), this)
    }

    private fun showInitialFragment(inputState: Bundle?) {
        restoreState(inputState)

        // The mode is used as the tag, so after recreation currentFragment finds the restored
        // fragment by that tag instead of building a second one.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.root, currentFragment(), currentMode)
                .commit()
    }

    private fun currentFragment(): BaseImageFragment {
        val taggedFragment = if (currentMode == MODE_GRID) {
            supportFragmentManager.findFragmentByTag(MODE_GRID)
        } else {
            supportFragmentManager.findFragmentByTag(MODE_PAGER)
        }

        // A fragment found by tag is reused. Otherwise a new one is built, and a new grid receives
        // the single-choice flag in its arguments.
        fun fragmentForMode() = if (currentMode == MODE_GRID) {
            taggedFragment ?: GridFragment().also { it.arguments = it.createArguments(singleChoice) }
        } else {
            taggedFragment ?: ImagePreviewFragment()
        }

        // The cast holds only while both tags name BaseImageFragment subclasses.
        return fragmentForMode() as BaseImageFragment
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.let {
            it.putString(STATE_CURRENT_MODE, currentMode)
            it.putInt(STATE_ITEM_POSITION, itemPosition)

            // An empty set is not written; restoreState checks containsKey, so it then adds
            // nothing.
            if (checkedImages.isNotEmpty()) {
                it.putStringArrayList(STATE_CHECKED_IMAGES, ArrayList<String>(checkedImages))
            }
        }

        super.onSaveInstanceState(outState)
    }

    private fun restoreState(inState: Bundle?) {
        inState?.let {
            currentMode = it.getString(STATE_CURRENT_MODE, MODE_GRID)
            itemPosition = it.getInt(STATE_ITEM_POSITION, 0)
            if (it.containsKey(STATE_CHECKED_IMAGES)) {
                checkedImages.addAll(it.getStringArrayList(STATE_CHECKED_IMAGES))
            }
        }
    }

    override fun onBackPressed() {
        // openPager put the preview on the back stack, so the mode returns to grid before super
        // pops it, matching the fragment left on screen.
        if (currentMode == MODE_PAGER) {
            currentMode = MODE_GRID
        }
        super.onBackPressed()
    }

    override fun onItemClick(view: View, position: Int) {
        // In single-choice mode a tap confirms at once with whatever is already checked; otherwise
        // it opens the preview at that position.
        if (singleChoice) {
            confirm()
        } else {
            openPager(view, position)
        }
    }

    private fun openPager(view: View, position: Int) {
        itemPosition = position
        currentMode = MODE_PAGER
        // The tapped view is the shared element, matched by its transition name; the !! throws if
        // that name is not set.
        supportFragmentManager.beginTransaction()
                .addSharedElement(view, ViewCompat.getTransitionName(view)!!)
                .addToBackStack(MODE_PAGER)
                .replace(R.id.root, currentFragment(), MODE_PAGER)
                .commit()
    }

    override fun load() {
        // Does nothing until the loader has delivered a cursor; after that, the current fragment
        // receives it together with the saved position.
        ifNotNull(cursor) { currentFragment().updateContent(it, itemPosition) }
    }

    override fun isSelected(item: String) = checkedImages.contains(item)
    override fun setSelected(item: String, selected: Boolean) {
        checkedImages.updateSet(item, selected)
    }

    override val selectedCount: Int
        get() = checkedImages.size

    /**
     * Finishes with RESULT_OK and every checked item, in the order the items were added to the
     * set.
     */
    override fun confirm() {
        setResult(RESULT_OK,
                Intent().putStringArrayListExtra(EXTRA_RESULT, ArrayList<String>(checkedImages)))
        finish()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Selects only image rows from the external files table, newest first by DATE_ADDED.
        val mediaTypeSelection = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " +
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE

        val projection = arrayOf(MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE)

        return CursorLoader(this,
                MediaStore.Files.getContentUri("external"),
                projection,
                mediaTypeSelection,
                null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, loadedCursor: Cursor?) {
        // A null cursor is ignored. A new cursor is kept for load and sent to the current fragment
        // at position 0.
        loadedCursor?.let {
            cursor = it
            currentFragment().updateContent(it)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    companion object {
        /**
         * Reads the list that confirm put into the result intent.
         */
        fun parseResult(intent: Intent): List<String> {
            return intent.getStringArrayListExtra(EXTRA_RESULT)
        }
    }
}
