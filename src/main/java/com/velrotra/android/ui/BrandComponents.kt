/*
 * Wraps Material 3's Card so branded surfaces share one look: the fill, the content colour and a
 * one-dp border default to the ambient surface tokens, and the corners always use the theme's
 * large shape.
 */
package com.velrotra.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrotra.android.ui.theme.LocalSurfaces

/** Branded card. Default colours and border come from the [LocalSurfaces] tokens;
 *  the shape is the theme's large shape. */
@Composable
fun BrandCard(
    modifier: Modifier = Modifier,
    colors: CardColors = CardDefaults.cardColors(
        containerColor = LocalSurfaces.current.card,
        contentColor = LocalSurfaces.current.onCard,
    ),
    stroke: BorderStroke = BorderStroke(1.dp, LocalSurfaces.current.cardBorder),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The shape has no parameter here, so callers can change the colours and the border but never
    // the corners.
    Card(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        colors = colors,
        border = stroke,
        content = content,
    )
}
