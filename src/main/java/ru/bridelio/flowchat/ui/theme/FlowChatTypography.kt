package ru.bridelio.flowchat.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Slots not set here, such as headlineMedium or labelLarge, keep the Material 3 defaults and so do
 * not use interFontFamily. Tracking turns negative as size grows (-0.4sp on 28sp, about 1.4%) and
 * positive on small labels. bodyMedium and bodySmall leave letterSpacing unspecified instead of
 * taking Material's values.
 */
val flowChatTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = interFontFamily,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.4).sp,
        lineHeight = 34.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = interFontFamily,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.35).sp,
        lineHeight = 26.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = interFontFamily,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.2).sp,
        lineHeight = 21.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = interFontFamily,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = (-0.1).sp,
        lineHeight = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = interFontFamily,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 20.sp,
    ),
    bodySmall = TextStyle(
        fontFamily = interFontFamily,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 18.sp,
    ),
    labelMedium = TextStyle(
        fontFamily = interFontFamily,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.15.sp,
        lineHeight = 16.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = interFontFamily,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.2.sp,
        lineHeight = 14.sp,
    ),
)
