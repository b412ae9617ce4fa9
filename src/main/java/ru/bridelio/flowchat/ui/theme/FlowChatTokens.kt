package ru.bridelio.flowchat.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Shapes are built once from the radius values when this object is created, so cardShape,
 * searchShape and composerFieldShape all follow RadiusLg.
 */
object FlowChatTokens {
    // Radius (dp)
    val radiusXs = 8.dp
    val radiusSm = 12.dp
    val RadiusMd = 16.dp
    val RadiusLg = 20.dp
    val RadiusXl = 24.dp
    /**
     * Compose scales oversized corners down to fit the shape, so 999dp gives fully round ends on
     * any chip under 1998dp tall.
     */
    val radiusPill = 999.dp

    // Surfaces
    val cardShape = RoundedCornerShape(RadiusLg)
    val rowShape = RoundedCornerShape(RadiusMd)
    val searchShape = RoundedCornerShape(RadiusLg)
    val chipShape = RoundedCornerShape(radiusPill)
    val iconBoxShape = RoundedCornerShape(radiusSm)
    val composerFieldShape = RoundedCornerShape(RadiusLg)
    val composerPanelShape = RoundedCornerShape(RadiusXl)
    val composerDockShape = RoundedCornerShape(RadiusXl)
    val floatingShape = RoundedCornerShape(22.dp)
    /**
     * These 24dp literals match RadiusXl but do not follow it if it changes.
     */
    val floatingShapeLg = RoundedCornerShape(24.dp)
    val NavBarShape = RoundedCornerShape(24.dp)
    val dayChipShape = RoundedCornerShape(radiusPill)
    val navPillShape = RoundedCornerShape(14.dp)
    val ReactionShape = RoundedCornerShape(10.dp)

    // Bubbles
    val bubbleCorner = 18.dp
    val bubbleTightTop = 6.dp
    val bubbleTightBottom = 6.dp

    // Spacing (dp)
    val SpaceXs = 4.dp
    val SpaceSm = 8.dp
    val SpaceMd = 12.dp
    val SpaceLg = 16.dp
    val SpaceXl = 20.dp
    val Space2xl = 24.dp
    val Space3xl = 32.dp

    // Floating stack margins
    val FloatingMarginH = 12.dp
    val FloatingMarginV = 8.dp

    // Motion (ms)
    const val MotionPressMs = 90
    const val MotionShortMs = 140
    const val MotionFloatMs = 160
    const val MotionTabMs = 160
    const val MotionChatMs = 180

    // Avatars and buttons (dp)
    val AvatarList = 52.dp
    val AvatarHeader = 42.dp
    val AvatarThread = 34.dp
    val sendButton = 38.dp
    val navIconBox = 40.dp
}
