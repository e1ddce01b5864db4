/*
 * Maps the Material 3 shape slots to rounded corners growing from 6.dp to 28.dp; DesignTokens.kt
 * repeats small, medium and large as bare numbers.
 */
package com.velrotra.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val VelrotraShapes =
    Shapes(
        extraSmall = RoundedCornerShape(6.dp),
        small = RoundedCornerShape(10.dp),
        medium = RoundedCornerShape(14.dp),
        large = RoundedCornerShape(20.dp),
        extraLarge = RoundedCornerShape(28.dp),
    )
