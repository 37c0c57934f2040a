/*
 * Shows the images of a cursor supplied by the host activity as a grid and lets the user mark them
 * as selected. The host context must implement Callbacks, SelectionHolder<String> and Loadable,
 * which onAttachContext casts it to. onViewCreated sets up the toolbar, done button and
 * RecyclerView, reads the single-choice argument, then asks the host to load; the host hands a
 * cursor back through updateContent, which builds a new GridAdapter. Each holder reads its file
 * path from the cursor, mirrors its selection from the shared SelectionHolder and writes changes
 * back, refreshing the toolbar title and done button.
 */
package com.jalberix.picker.images

import android.annotation.TargetApi
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.transition.Explode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import com.jalberix.picker.R
import com.jalberix.picker.base.BaseImageFragment
import com.jalberix.picker.base.CursorRecyclerAdapter
import com.jalberix.picker.common.GridSpacingDecoration
import com.jalberix.picker.common.Loadable
import com.jalberix.picker.common.SelectionHolder
import com.jalberix.picker.common.Confirmable
import com.jalberix.picker.common.animateScale
import com.jalberix.picker.common.createCroppedImageView
import com.jalberix.picker.common.createFullWidthView
import com.jalberix.picker.common.wrapCheckBox
import com.jalberix.picker.widget.ColorOverlayView
import com.jalberix.utils.dpToPx
import com.jalberix.utils.getNavigationBarHeight
import com.jalberix.utils.getStatusBarHeight
import com.jalberix.utils.ifNotNull
import com.jalberix.utils.imageloader.ImageLoaderProvider
import com.jalberix.utils.isPreLollipop
import com.jalberix.utils.setViewsVisible
import com.jalberix.utils.views.SilentCheckBox

class GridFragment : BaseImageFragment() {

    /**
     * All three refer to the same attached context; a host lacking Callbacks or Loadable fails the
     * cast with ClassCastException in onAttachContext.
     */
    private lateinit var callbacks: Callbacks
    private lateinit var checkedImages: SelectionHolder<String>
    private lateinit var cursorCallbacks: Loadable
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Replaced by a new adapter each time updateContent delivers a cursor.
     */
    private lateinit var gridAdapter: GridAdapter

    /**
     * Stays false unless the arguments carry argKey; it is read in onViewCreated before load() is
     * requested.
     */
    private var singleChoice = false
    // The key is built from the class name, so every instance computes the same string, for
    // example "class com.jalberix.picker.images.GridFragment.arg_is_single_choice".
    private val argKey = GridFragment::class.java.toString() + ".arg_is_single_choice"

    // false while the user drags the list; pending image loads are then cancelled on rebind
    private var idle = true

    // Views of R.layout.fragment_grid, looked up by id in the created view
    private val appBarLayout: View
        get() = view!!.findViewById(R.id.appBarLayout)
    /**
     * Each access runs findViewById again, and view!! throws NullPointerException if the view is
     * not created yet or already destroyed.
     */
    private val toolbar: Toolbar
        get() = view!!.findViewById(R.id.toolbar)
    private val recyclerView: RecyclerView
        get() = view!!.findViewById(R.id.recyclerView)
    private val doneButton: View
        get() = view!!.findViewById(R.id.doneButton)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Explode exists only from API 21, so older devices get no enter transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val transition = Explode()
            transition.setDuration(200L)
            setEnterTransition(transition)
        }
    }

    override fun onAttachContext(context: Context) {
        super.onAttachContext(context)
        callbacks = context as Callbacks
        checkedImages = context as SelectionHolder<String>
        cursorCallbacks = context as Loadable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_grid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Moves the app bar content below the status bar by padding its top with the status bar
        // height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout.setPadding(0, statusBarHeight, 0, 0)
        }

        with(toolbar) {
            setNavigationOnClickListener {
                activity!!.onBackPressed()
            }
        }

        updateToolbarTitle()

        updateDoneButton()
        setupRecyclerView()

        // With no arguments bundle, or without the key, the fragment stays in multi-choice mode.
        ifNotNull(arguments) {
            if (it.containsKey(argKey)) {
                singleChoice = it.getBoolean(argKey)
            }
        }

        // Runs last so the views and singleChoice are ready before a cursor can arrive through
        // updateContent.
        cursorCallbacks.load()
    }

    /**
     * Pre-Lollipop devices report 0, so every margin or padding that adds it is unchanged there.
     */
    private val statusBarHeight: Int
        get() = if (isPreLollipop()) {
            0
        } else {
            activity!!.getStatusBarHeight()
        }

    /**
     * Each delivered cursor gets a fresh GridAdapter, and the RecyclerView switches to it.
     */
    override fun updateContent(data: Cursor, position: Int) {
        super.updateContent(data, position)
        gridAdapter = GridAdapter(activity!!, data)
        recyclerView.adapter = gridAdapter
    }

    /**
     * With no selection the plain title is shown; with 3 selected, picker_selected_images is
     * formatted with 3.
     */
    private fun updateToolbarTitle() {
        toolbar.title =
            if (checkedImages.selectedCount == 0) {
                getString(R.string.picker_select_images)
            } else {
                getString(R.string.picker_selected_images, checkedImages.selectedCount)
            }
    }

    private fun updateDoneButton() {
        // The bottom margin equals the navigation bar height, keeping the button above that bar.
        val lp = doneButton.layoutParams as ViewGroup.MarginLayoutParams
        lp.bottomMargin = activity!!.getNavigationBarHeight()

        // The button is visible only while at least one image is selected; ItemListener later
        // animates it in or out.
        val isVisible = checkedImages.selectedCount > 0
        setViewsVisible(isVisible, doneButton)
        // Tapping it casts the activity to Confirmable, so a host without it fails there.
        doneButton.setOnClickListener { (activity as Confirmable).confirm() }
    }

    private fun setupRecyclerView() {
        // The column count comes from the resource integer R.integer.columns, so it can differ per
        // resource qualifier.
        gridLayoutManager = GridLayoutManager(activity, resources.getInteger(R.integer.columns))
        recyclerView.apply {
            layoutManager = gridLayoutManager
            // lp and layoutParams are the same object, so both margins land on the RecyclerView's
            // parameters.
            val lp = this.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = activity!!.getNavigationBarHeight()

            val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
            // For example, actionBarSize 56 and status bar 24 give a top margin of 80, placing the
            // grid below the toolbar and status bar.
            layoutParams.topMargin = actionBarSize + statusBarHeight

            addItemDecoration(GridSpacingDecoration(2.dpToPx()))

            setHasFixedSize(true)
            // Only DRAGGING clears idle; SETTLING after a fling and IDLE both set it back to true.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    idle = when (newState) {
                        RecyclerView.SCROLL_STATE_DRAGGING -> false
                        else -> true
                    }
                }
            })
        }
    }

    /**
     * Because argKey is the same string on every instance, a bundle built here is read correctly
     * by any GridFragment.
     */
    fun createArguments(isSingleChoice: Boolean): Bundle {
        val bundle = Bundle()
        bundle.putBoolean(argKey, isSingleChoice)

        return bundle
    }

    /**
     * An inner class, so holders read and write the fragment's singleChoice, idle, checkedImages
     * and doneButton directly.
     */
    private inner class GridAdapter(context: Context, cursor: Cursor?) : CursorRecyclerAdapter(context, cursor) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createImageViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, cursor: Cursor) {
            bindImage(holder as ImageViewHolder, cursor)
        }

        private fun createImageViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {

            val checkBox = SilentCheckBox(activity).apply {
                android.support.v4.widget.CompoundButtonCompat.setButtonTintList(this, android.support.v4.content.ContextCompat.getColorStateList(activity!!, R.color.selector_image_check_box))
            }

            val imageView = createCroppedImageView(activity!!)

            val checkFrameLayout = wrapCheckBox(activity!!, checkBox)
            val itemContainer = createFullWidthView(activity!!)

            // ImageViewHolder takes imageView.parent as its itemView, so the image must be added
            // to itemContainer before the holder is built.
            itemContainer.addView(imageView)
            itemContainer.addView(checkFrameLayout)

            return ImageViewHolder(imageView, checkFrameLayout, checkBox)
        }

        private fun bindImage(holder: ImageViewHolder, cursor: Cursor) {
            // The DATA column holds the file path, which serves both as the selection key and as
            // the thumbnail source.
            val uri = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))
            holder.bind(uri)
        }

        inner class ImageViewHolder(val imageView: ColorOverlayView, checkFrameLayout: FrameLayout, val checkBox: SilentCheckBox) : RecyclerView.ViewHolder(imageView.parent as View) {
            private lateinit var uri: String

            init {
                // A single ItemListener serves both listeners: tapping the frame calls
                // performClick on the checkbox, which toggles it and triggers onCheckedChanged.
                with(ItemListener()) {
                    checkFrameLayout.setOnClickListener(this)
                    checkBox.setOnCheckedChangeListener(this)
                }

                // In single-choice mode a tap first marks this image selected, then the host
                // receives the view and adapter position.
                itemView.setOnClickListener {
                    if (singleChoice) {
                        checkedImages.setSelected(uri, true)
                    }

                    callbacks.onItemClick(itemView, adapterPosition)
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            fun bind(uri: String) {
                this.uri = uri

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The position string, for example "5", gives each cell a distinct transition
                    // name.
                    itemView.setTransitionName(adapterPosition.toString())
                }

                // While the user drags, the image view's pending load is cancelled before a new
                // thumbnail load is requested for the rebound path.
                if (!idle) {
                    (activity!!.applicationContext as ImageLoaderProvider).imageLoader.cancel(imageView)
                }

                // Holders are recycled across positions, so overlay and check state are restored
                // from SelectionHolder on every bind.
                val isSelected = checkedImages.isSelected(uri)
                imageView.foregroundColor = if (isSelected) R.color.alpha_white else null
                checkBox.setCheckedSilently(isSelected)
                (activity!!.applicationContext as ImageLoaderProvider).imageLoader.displayThumbnail(uri, imageView)
                checkBox.visibility = if (singleChoice) View.GONE else View.VISIBLE
            }

            inner class ItemListener : View.OnClickListener, CompoundButton.OnCheckedChangeListener {

                override fun onClick(v: View?) {
                    checkBox.performClick()
                }

                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // The count is read before setSelected runs: going from 0 to 1 selected scales
                    // the done button in, from 1 to 0 scales it out.
                    if (isChecked && checkedImages.selectedCount == 0) {
                        animateScale(doneButton, true)
                    } else if (!isChecked && checkedImages.selectedCount == 1) {
                        animateScale(doneButton, false)
                    }

                    checkedImages.setSelected(uri, isChecked)
                    updateToolbarTitle()

                    imageView.foregroundColor = if (isChecked) R.color.alpha_white else null
                }
            }
        }
    }

    /**
     * Implemented by the host context; receives taps on grid cells together with their adapter
     * position.
     */
    interface Callbacks {

        fun onItemClick(view: View, position: Int)
    }
}
