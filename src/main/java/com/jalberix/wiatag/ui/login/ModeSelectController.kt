/*
 * Shows the mode picker, one card per entry of user_modes_titles. Tapping a card highlights it and
 * reveals its begin button. Tapping that button opens a name dialog and appends a UserModeEntity
 * tagged with the card index. The new mode is then either applied through a UserModesScreen target
 * or, on first run, stored as the current mode while HomeController becomes the root. A shared
 * ModeDescriptionResizer sizes each description to fit its card after layout. At startup,
 * loadSettingsAsync uses the bundled settings.json to decide whether this screen or home is shown.
 */
package com.jalberix.wiatag.ui.login

import android.content.Context
import android.os.Handler
import android.support.v7.widget.CardView
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.Router
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.dashboard.HomeController
import com.jalberix.wiatag.ui.datacollection.UserModesScreen
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.RemoteConfig
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.model.UserModeEntity
import com.jalberix.wiatag.util.prefs.SettingsStore

class ModeSelectController : Controller() {
    /**
     * Filled in onCreateView, where slot i holds child i of modes_container; modeClickListener
     * reads it, so it must be set before any click.
     */
    private lateinit var mModesViews: Array<View?>
    private val layoutChangeListener = ModeDescriptionResizer.instance
    /**
     * Selection is only visual: the clicked card gets full opacity, raised elevation and a begin
     * button that bounces from 30% to full scale over 900 ms, while all other cards are dimmed to
     * 0.7 alpha with hidden controls.
     */
    private val modeClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            for (modeView in mModesViews) {
                if (modeView == view) {
                    modeView?.findViewById<View>(R.id.begin_container)?.visibility = View.VISIBLE
                    modeView?.findViewById<View>(R.id.mode_select_button)?.let {
                        it.visibility = View.VISIBLE
                        it.scaleX = 0.3f
                        it.scaleY = 0.3f
                        it.animate().setInterpolator(BounceInterpolator()).scaleX(1.0f).scaleY(1.0f).setDuration(900).start()
                    }
                    (modeView as CardView).cardElevation = resources?.getDimension(R.dimen.mode_card_elevation_selected) ?: 0f
                    modeView.alpha = 1.0f
                } else {
                    modeView?.findViewById<View>(R.id.begin_container)?.visibility = View.INVISIBLE
                    modeView?.findViewById<View>(R.id.mode_select_button)?.visibility = View.INVISIBLE
                    (modeView as CardView).cardElevation = resources?.getDimension(R.dimen.mode_card_elevation_default) ?: 0f
                    modeView.alpha = 0.7f
                }
            }
        }
    }
    private val addModeClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val title = resources?.getString(R.string.name)
            // The card index stored as the tag in onCreateView picks the default title shown as
            // the hint; resources!! throws when the controller has no resources.
            val hint = resources!!.getStringArray(R.array.user_modes_titles)[view.tag as Int]
            val positiveButton = resources?.getString(R.string.save)
            val negativeButton = resources?.getString(R.string.cancel)
            UiMessages.showEditDialog(activity, title, hint, positiveButton, negativeButton, object : UiMessages.DialogCallback {
                override fun validateText(text: String?): Boolean {
                    return text != null && text.isNotEmpty()
                }

                override fun onOkWithText(text: String) {
                    super.onOkWithText(text)
                    AppUtils.hideKeyboard(activity)
                    var userModes = SettingsStore.getUserModes(activity)
                    // The new mode is appended, so its index is userModes.size - 1; with 2 saved
                    // modes, the new one is index 2.
                    userModes.add(UserModeEntity(text, System.currentTimeMillis(), view.tag as Int))
                    SettingsStore.saveUserModes(activity, userModes)
                    val target = targetController

                    // When opened from UserModesScreen, the new mode is applied and the screen
                    // closes. Otherwise this is the first-run flow: the selection is stored and
                    // home is shown.
                    if (target is UserModesScreen) {
                        target.applyUserMode(userModes.size - 1)
                        activity?.onBackPressed()
                    } else {
                        // The current mode is stored as its index string, e.g. "0" for the very
                        // first mode.
                        SettingsStore.setSetting(activity, "user_mode", (userModes.size - 1).toString())
                        router.setRoot(RouterTransaction.with(HomeController()))
                    }
                }
            })
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val root = inflater.inflate(R.layout.controller_choose_mode, container, false)

        // No target controller means the first-run flow, so the header's back button is hidden.
        if (targetController == null) root.findViewById<View>(R.id.header_left_button).visibility = View.INVISIBLE

        root.findViewById<TextView>(R.id.header_title).setText(R.string.add_mode)
        val modesContainer = root.findViewById<ViewGroup>(R.id.modes_container)
        val titles = resources?.getStringArray(R.array.user_modes_titles)
        val descriptions = resources?.getStringArray(R.array.user_modes_descriptions)

        // Titles must equal the number of cards and descriptions the number of titles; a mismatch
        // throws here, before the loop can index either array out of range.
        if (titles == null || titles.size != modesContainer.childCount) throw IllegalArgumentException("Wrong user modes lengths")
        if (descriptions == null || titles.size != descriptions.size) throw IllegalArgumentException("Wrong user modes lengths")

        // Sized by titles, which the check above ties to childCount, so every slot is filled by
        // the loop.
        mModesViews = arrayOfNulls(titles.size)

        for (i in 0 until modesContainer.childCount) {
            val child = modesContainer.getChildAt(i)
            child.findViewById<TextView>(R.id.mode_title).text = titles[i]
            child.findViewById<TextView>(R.id.mode_description).text = descriptions[i]
            // adding movement method to scroll text
            child.findViewById<TextView>(R.id.mode_description).movementMethod = ScrollingMovementMethod()
            // redirecting all clicks to the root
            child.findViewById<TextView>(R.id.mode_description).setOnClickListener(ModeDescriptionClickListener(child))
            child.setOnClickListener(modeClickListener)

            child.findViewById<View>(R.id.begin_container).setOnClickListener(addModeClickListener)
            // The tag is read back by addModeClickListener for the title hint and for the
            // UserModeEntity's last argument.
            child.findViewById<View>(R.id.begin_container).tag = i
            // The resizer looks up header_container and mode_description inside card_container, so
            // both must be its descendants.
            child.findViewById<View>(R.id.card_container).addOnLayoutChangeListener(layoutChangeListener)
            mModesViews[i] = child
        }

        return root
    }

    /**
     * Holds the card it forwards to; one instance per card.
     */
    class ModeDescriptionClickListener(private val target: View) : View.OnClickListener {
        override fun onClick(view: View) {
            target.performClick()
        }
    }

    /**
     * This class is used to calculate mode description height after mode views layouting
     * */
    class ModeDescriptionResizer : View.OnLayoutChangeListener {
        companion object {
            /**
             * One listener is shared by all cards, since it keeps no state and works only from the
             * view passed to each callback.
             */
            val instance = ModeDescriptionResizer()
        }

        /**
         * The description's height becomes card height minus header height minus 15sp of spacing.
         * For example, a 600px card with a 120px header at 3x text scaling (15sp = 45px) gives a
         * 435px description.
         */
        override fun onLayoutChange(view: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
            // Layout passes that leave the card's bounds unchanged are skipped, so the params are
            // not reset on every pass.
            if (ol != l || or != r || ot != t || ob != b) {
                val height = b - t
                if (height > 0) {
                    val headerHeight = view.findViewById<View>(R.id.header_container).height + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, view.context.resources.displayMetrics).toInt()
                    val modeDescription = view.findViewById<View>(R.id.mode_description)
                    val layoutParams = modeDescription.layoutParams
                    layoutParams.height = height - headerHeight
                    modeDescription.layoutParams = layoutParams
                }
            }
        }
    }

    companion object {
        /**
         * Reads the asset on a new thread, then posts to the main looper, since the router may
         * only be changed there.
         */
        fun loadSettingsAsync(context: Context, router: Router) {
            Thread(SettingsLoader(context, router)).start()
        }

        private class SettingsLoader(private val context: Context, private val router: Router) : Runnable {
            override fun run() {
                val config = AppUtils.readAssetText(context.resources?.assets, "settings.json")
                Handler(context.mainLooper).post {
                    // An empty string from readAssetText shows the mode picker; any other content
                    // skips it.
                    if (config.isEmpty()) {
                        // show mode selection
                        router.setRoot(RouterTransaction.with(ModeSelectController()))
                    } else {
                        // initial mode set, do not show mode selection and show home controller immediately
                        val modes = SettingsStore.getUserModes(context)
                        // A single mode named after the app, with no card index, is appended and
                        // made current by its position. The config text is then applied, and home
                        // is shown.
                        modes.add(UserModeEntity(context.resources?.getString(R.string.app_name), System.currentTimeMillis()))
                        SettingsStore.saveUserModes(context, modes)
                        SettingsStore.setSetting(context, "user_mode", (modes.size - 1).toString())
                        SettingsStore.clearCurrentUserMode()
                        RemoteConfig.applyRemoteConfig(context, config)

                        router.setRoot(RouterTransaction.with(HomeController()))
                    }
                }
            }
        }
    }
}
