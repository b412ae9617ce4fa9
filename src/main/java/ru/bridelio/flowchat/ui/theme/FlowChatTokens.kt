package ru.bridelio.flowchat.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Shapes are built once from the radius values when this object is created, so CardShape,
 * SearchShape and ComposerFieldShape all follow RadiusLg.
 */
object FlowChatTokens {
    // Radius (dp)
    val RadiusXs = 8.dp
    val RadiusSm = 12.dp
    val RadiusMd = 16.dp
    val RadiusLg = 20.dp
    val RadiusXl = 24.dp
    /**
     * Compose scales oversized corners down to fit the shape, so 999dp gives fully round ends on
     * any chip under 1998dp tall.
     */
    val RadiusPill = 999.dp

    // Surfaces
    val CardShape = RoundedCornerShape(RadiusLg)
    val RowShape = RoundedCornerShape(RadiusMd)
    val SearchShape = RoundedCornerShape(RadiusLg)
    val ChipShape = RoundedCornerShape(RadiusPill)
    val IconBoxShape = RoundedCornerShape(RadiusSm)
    val ComposerFieldShape = RoundedCornerShape(RadiusLg)
    val ComposerPanelShape = RoundedCornerShape(RadiusXl)
    val ComposerDockShape = RoundedCornerShape(RadiusXl)
    val FloatingShape = RoundedCornerShape(22.dp)
    /**
     * These 24dp literals match RadiusXl but do not follow it if it changes.
     */
    val FloatingShapeLg = RoundedCornerShape(24.dp)
    val NavBarShape = RoundedCornerShape(24.dp)
    val DayChipShape = RoundedCornerShape(RadiusPill)
    val NavPillShape = RoundedCornerShape(14.dp)
    val ReactionShape = RoundedCornerShape(10.dp)

    // Bubbles
    val BubbleCorner = 18.dp
    val BubbleTightTop = 6.dp
    val BubbleTightBottom = 6.dp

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
    val SendButton = 38.dp
    val NavIconBox = 40.dp
}
