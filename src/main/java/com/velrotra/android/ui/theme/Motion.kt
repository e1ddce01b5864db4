package com.velrotra.android.ui.theme

/**
 * Motion timings in milliseconds.
 */
object Motion {
    /**
     * Plain Int milliseconds, ready to pass as durationMillis to a tween.
     */
    const val fast = 120
    const val normal = 220
    const val slow = 300

    /** Scale applied while an element is pressed. */
    const val pressScale = 0.97f
}
