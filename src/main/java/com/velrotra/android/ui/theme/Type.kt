package com.velrotra.android.ui.theme

import androidx.compose.material3.Typography

/** Plain default Material typography. */
val VelrotraTypography = Typography()
