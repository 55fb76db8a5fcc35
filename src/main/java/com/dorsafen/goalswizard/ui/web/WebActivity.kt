/*
 * Shows a web page in a screen whose title, page and exit buttons are set by intent extras.
 * onCreate reads the extras, sets up the toolbar, then picks the page by comparing the title with
 * string resources. The terms and privacy titles load fixed URLs, and any other title loads the
 * passed URL. Both toolbar buttons finish with RESULT_OK, and the hide-back flag also blocks
 * system back.
 */
package com.dorsafen.goalswizard.ui.web

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ActivityWebBinding

class WebActivity : AppCompatActivity() {
    private lateinit var binding: ActivityWebBinding
    /**
     * Read from HIDE_BACK; when true the back icon is hidden and onBackPressed does nothing.
     */
    private var showBackBtn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A null intent or a missing extra both give false.
        showBackBtn = intent?.getBooleanExtra(HIDE_BACK, false) ?: false

        val title = intent?.getStringExtra(EXTRA_TITLE)
        val url = intent?.getStringExtra(EXTRA_URL)
        val isGwIntro = intent?.getBooleanExtra(EXTRA_IS_GW_INTRO, false) ?: false

        binding.inAppStatusBar.webNextBtn.visibility = if (isGwIntro) View.VISIBLE else View.GONE

        setSupportActionBar(binding.inAppStatusBar.webToolbar)
        binding.inAppStatusBar.webCollapsedTitle.text = title
        binding.inAppStatusBar.webNextBtn.setOnClickListener {
            // Returns an empty Intent, while the back icon below returns the launching intent with
            // its extras.
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
        if (showBackBtn) {
            // INVISIBLE keeps the icon's space in the toolbar, unlike GONE.
            binding.inAppStatusBar.webBackIv.visibility = View.INVISIBLE
        }
        binding.inAppStatusBar.webBackIv.setOnClickListener {
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.setBackgroundColor(Color.TRANSPARENT);

        // The page to show is chosen by the screen title
        if (title == resources.getString(R.string.terms_of_service_underline)) {
            // A null title matches no resource and falls to the last branch, which loads only a
            // non-null URL.
            binding.webView.loadUrl(ApplicationUtil.getString().urlTermsOfUse())
        } else if (title == resources.getString(R.string.privacy_policy)) {
            binding.webView.loadUrl(ApplicationUtil.getString().urlPrivacyPolicy())
        } else if (title == resources.getString(R.string.activity_title_intro)) {
            if (url != null) {
                binding.webView.loadUrl(url)
            }
            // A tap hides the preview image and calls start on videoWebView.
            binding.videoContainer.setOnClickListener {
                binding.videoIv.visibility = View.GONE
                binding.videoWebView.start()
            }
        } else if (title == resources.getString(R.string.learn_more_title_goals)) {
            if (url != null) {
                binding.webView.loadUrl(url)
            }
            binding.videoContainer.setOnClickListener {
                binding.videoIv.visibility = View.GONE
                binding.videoWebView.start()
            }
        } else {
            if (url != null) {
                binding.webView.loadUrl(url)
            }
            binding.videoContainer.setOnClickListener {
                binding.videoIv.visibility = View.GONE
                binding.videoWebView.start()
            }
        }
    }

    override fun onBackPressed() {
        // With the flag set, system back is ignored and the screen stays open.
        if (!showBackBtn) {
            super.onBackPressed()
        }
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_IMAGE_ID = "imageId"
        const val EXTRA_VIDEO_URL = "videoUrl"
        const val EXTRA_TITLE = "title"
        const val EXTRA_IS_GW_INTRO = "isGwIntro"
        const val HIDE_BACK = "hideBack"
    }
}
