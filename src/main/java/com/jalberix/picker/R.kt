package com.jalberix.picker

/**
 * The picker's resources. They are built into the app's resources, so each name here is the app R's
 * value of the same name.
 */
object R {
    object attr {
        const val actionBarSize = com.gammagps.gammatag.R.attr.actionBarSize
    }

    object color {
        const val alpha_black = com.gammagps.gammatag.R.color.alpha_black
        const val alpha_white = com.gammagps.gammatag.R.color.alpha_white
        const val picker_background = com.gammagps.gammatag.R.color.picker_background
        const val selector_image_check_box = com.gammagps.gammatag.R.color.selector_image_check_box
    }

    object id {
        const val appBarLayout = com.gammagps.gammatag.R.id.appBarLayout
        const val checkBox = com.gammagps.gammatag.R.id.checkBox
        const val doneButton = com.gammagps.gammatag.R.id.doneButton
        const val recyclerView = com.gammagps.gammatag.R.id.recyclerView
        const val root = com.gammagps.gammatag.R.id.root
        const val toolbar = com.gammagps.gammatag.R.id.toolbar
        const val viewPager = com.gammagps.gammatag.R.id.viewPager
    }

    object integer {
        const val columns = com.gammagps.gammatag.R.integer.columns
    }

    object layout {
        const val fragment_grid = com.gammagps.gammatag.R.layout.fragment_grid
        const val fragment_pager = com.gammagps.gammatag.R.layout.fragment_pager
    }

    object string {
        const val picker_select_images = com.gammagps.gammatag.R.string.picker_select_images
        const val picker_selected_images = com.gammagps.gammatag.R.string.picker_selected_images
    }
}
