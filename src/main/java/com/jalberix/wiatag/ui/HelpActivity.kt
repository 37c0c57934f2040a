package com.jalberix.wiatag.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.Toolbar
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ResourceIds
import com.jalberix.wiatag.util.AnalyticsHelper
import com.jalberix.wiatag.util.AppUtils

/**
 * Shows the help screen. Its buttons request a trial or contact support, and the toolbar
 * navigation icon closes the screen.
 */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        val testAccountButton = findViewById<AppCompatButton>(ResourceIds.Id.testAccountButton)
        testAccountButton.setOnClickListener { openTrialPage() }
        val contactButton = findViewById<AppCompatButton>(ResourceIds.Id.contactButton)
        contactButton.setOnClickListener { contactSupport() }
        val toolbar = findViewById<Toolbar>(ResourceIds.Id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun contactSupport() {
        AnalyticsHelper.logCustomEvent("Contact us on login screen")
        AppUtils.sendEmail(this, "support@vendor.example")
    }

    private fun openTrialPage() {
        AnalyticsHelper.logCustomEvent("get trial on login screen")
        // Only ru, en and es pass through as they are. Any other language falls back to en, so
        // "de" gives ".../en/platform/request".
        var locale = resources.configuration.locale.language
        if (locale != "ru" && locale != "en" && locale != "es") {
            locale = "en"
        }
        val url = String.format("https://vendor.example/%s/platform/request", locale)
        // Opens the page in whatever app handles a VIEW intent for the URL.
        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
    }
}
