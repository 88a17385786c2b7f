package com.maven.mavenflip.util.pagetransformer

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * Page change seen as depth: the page leaving to the left slides normally, the page coming from
 * the right stays in place behind it, fading in and growing from 75% to full size.
 */
class DepthPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        when {
            position <= -1f || position >= 1f -> {
                // Off screen.
                page.alpha = 0f
            }
            position <= 0f -> {
                page.alpha = 1f
                page.translationX = 0f
                page.scaleX = 1f
                page.scaleY = 1f
            }
            else -> {
                page.alpha = 1f - position
                // Cancels the pager's own sliding so the page stays behind.
                page.translationX = page.width * -position
                val scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - abs(position))
                page.scaleX = scale
                page.scaleY = scale
            }
        }
    }

    companion object {
        private const val MIN_SCALE = 0.75f
    }
}
