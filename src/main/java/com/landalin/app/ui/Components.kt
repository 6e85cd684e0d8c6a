/*
 * Shared Compose building blocks for the app's screens: filled and icon buttons, a logo drawn with
 * Canvas primitives, and a step-by-step tutorial overlay. The overlay takes a list of steps and a
 * map of target rectangles measured in root coordinates. It captures its own root position after
 * layout and shifts each rectangle into its local space with relativeTo. It dims everything, cuts
 * a padded rounded hole over the current target, and places the text card on the opposite half of
 * the screen. Both finishing the last step and exiting early call progressStore.markSeen(page)
 * before onClose.
 */
package com.landalin.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-width button with a fixed 52dp height. The disabled look comes from containerColor at 45%
 * alpha and black content at 55%, so a custom containerColor also sets the disabled tint.
 */
@Composable
fun PrimaryButton(
    text: String,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    containerColor: Color = LandaLinYellow,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = Color.Black,
            disabledContainerColor = containerColor.copy(alpha = 0.45f),
            disabledContentColor = Color.Black.copy(alpha = 0.55f)
        ),
        shape = RoundedCornerShape(16.dp)
    ) {
        // The icon and its 8dp gap are added only when an icon is given; otherwise the label
        // stands alone.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(21.dp))
            Spacer(Modifier.size(8.dp))
        }
        Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The touch target (buttonSize) is larger than the drawn circle (visualSize). With the defaults of
 * 42dp and 34dp, that leaves 4dp of tappable margin on each side of the faint circular background.
 */
@Composable
fun HeaderIconButton(
    icon: ImageVector,
    label: String,
    tint: Color = Color.White.copy(alpha = 0.86f),
    enabled: Boolean = true,
    visualSize: Dp = 34.dp,
    buttonSize: Dp = 42.dp,
    onClick: () -> Unit
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(buttonSize)
    ) {
        Box(
            modifier = Modifier
                .size(visualSize)
                .background(Color.White.copy(alpha = 0.07f), CircleShape)
                .border(1.dp, Color.White.copy(alpha = 0.08f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon is 56% of the circle, so 34dp gives about 19dp. When disabled, copy
            // replaces the alpha instead of scaling it, so the default 0.86 alpha becomes 0.28.
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (enabled) tint else tint.copy(alpha = 0.28f),
                modifier = Modifier.size(visualSize * 0.56f)
            )
        }
    }
}

@Composable
fun TutorialHelpButton(
    size: Dp = 42.dp,
    onClick: () -> Unit
) {
    // Color.Unspecified leaves the text color to the text style and the content color supplied
    // around it.
    IconButton(onClick = onClick, modifier = Modifier.size(size)) {
        Text("?", color = Color.Unspecified, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun LogoMark(modifier: Modifier = Modifier) {
    // Every coordinate is a fraction of the canvas size, so the mark scales with whatever size the
    // modifier gives it.
    Canvas(modifier = modifier) {
        // The stroke is 7.5% of the shorter side, so a 40dp square gets a 3dp outline. The frame
        // spans the middle half horizontally and runs from 12% to 88% vertically.
        val stroke = size.minDimension * 0.075f
        val left = size.width * 0.25f
        val right = size.width * 0.75f
        val top = size.height * 0.12f
        val bottom = size.height * 0.88f
        drawRoundRect(
            color = Color(0xFF343A3E),
            topLeft = Offset(left, top),
            size = Size(right - left, bottom - top),
            cornerRadius = CornerRadius(size.width * 0.08f),
            style = Stroke(width = stroke)
        )
        // The fill starts at 53% of the height and is inset by one full stroke on the left, right
        // and bottom. Because a Stroke is centred on its path, this leaves a half-stroke gap
        // inside the outline.
        drawRect(
            color = Color(0xFF78989A),
            topLeft = Offset(left + stroke, size.height * 0.53f),
            size = Size(right - left - 2f * stroke, bottom - size.height * 0.53f - stroke)
        )
        // Two arrows beside the frame, the left one pointing left and the right one pointing right.
        val arrowStroke = Stroke(width = stroke * 0.72f)
        val leftArrowColor = Color(0xFFFF8C78)
        val rightArrowColor = Color(0xFFAFC8AE)
        val arrowY = size.height * 0.5f
        // Each arrow is a shaft plus two head lines that run from the tip to 42% and 58% of the
        // height. The left tip sits at 6% of the width and the right tip at 94%. Lines use 72% of
        // the frame stroke.
        drawLine(leftArrowColor, Offset(size.width * 0.17f, arrowY), Offset(size.width * 0.06f, arrowY), arrowStroke.width)
        drawLine(leftArrowColor, Offset(size.width * 0.06f, arrowY), Offset(size.width * 0.13f, size.height * 0.42f), arrowStroke.width)
        drawLine(leftArrowColor, Offset(size.width * 0.06f, arrowY), Offset(size.width * 0.13f, size.height * 0.58f), arrowStroke.width)
        drawLine(rightArrowColor, Offset(size.width * 0.83f, arrowY), Offset(size.width * 0.94f, arrowY), arrowStroke.width)
        drawLine(rightArrowColor, Offset(size.width * 0.94f, arrowY), Offset(size.width * 0.87f, size.height * 0.42f), arrowStroke.width)
        drawLine(rightArrowColor, Offset(size.width * 0.94f, arrowY), Offset(size.width * 0.87f, size.height * 0.58f), arrowStroke.width)
    }
}

/**
 * Shows one step at a time over the whole screen and blocks interaction with everything beneath it
 * until the user finishes or exits.
 */
@Composable
fun TutorialOverlay(
    page: TutorialPage,
    steps: List<TutorialStep>,
    targetBounds: Map<String, Rect>,
    progressStore: TutorialProgressStore,
    onClose: () -> Unit
) {
    // Keying remember on steps restarts at the first step whenever a different list is passed in.
    var stepIndex by remember(steps) { mutableIntStateOf(0) }
    val overlayOrigin = remember { mutableStateOf(Offset.Zero) }
    // An out-of-range index, such as one caused by an empty list, draws nothing and does not call
    // onClose.
    val step = steps.getOrNull(stepIndex) ?: return

    // The origin is read from state during composition. On the first frame it is Offset.Zero, and
    // after layout its update triggers a recomposition with the correct shift.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { overlayOrigin.value = it.positionInRoot() }
    ) {
        // Example: a target at root (100,300)-(200,340) inside an overlay placed at root (0,80)
        // becomes (100,220)-(200,260). An unknown targetId yields null, so the scrim has no hole
        // and the card goes to the bottom.
        val targetRect = targetBounds[step.targetId]?.relativeTo(overlayOrigin.value)
        val interactionSource = remember { MutableInteractionSource() }
        // This empty click handler swallows taps anywhere on the overlay, and a null indication
        // suppresses the ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(interactionSource = interactionSource, indication = null) {}
        )
        // Offscreen compositing lets BlendMode.Clear cut the highlight out of the scrim.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        ) {
            drawRect(Color.Black.copy(alpha = 0.68f))
            targetRect?.let { rect ->
                val padding = 7.dp.toPx()
                // The hole extends 7dp beyond the target on every side.
                val cutout = Rect(
                    left = rect.left - padding,
                    top = rect.top - padding,
                    right = rect.right + padding,
                    bottom = rect.bottom + padding
                )
                // Clear erases the scrim pixels inside the offscreen layer, so the real UI shows
                // through the hole.
                drawRoundRect(
                    color = Color.Transparent,
                    topLeft = cutout.topLeft,
                    size = cutout.size,
                    cornerRadius = CornerRadius(18.dp.toPx()),
                    blendMode = BlendMode.Clear
                )
                // A dashed outline is drawn on the same rectangle as the hole, with 9dp dashes and
                // 5dp gaps.
                drawRoundRect(
                    color = LandaLinYellow.copy(alpha = 0.95f),
                    topLeft = cutout.topLeft,
                    size = cutout.size,
                    cornerRadius = CornerRadius(18.dp.toPx()),
                    style = Stroke(
                        width = 3.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(9.dp.toPx(), 5.dp.toPx()))
                    )
                )
            }
        }

        // The card is placed on the half away from the target. With a maxHeight of 2000px, a
        // target centred at y=1000 is at or above the 1120 threshold, so the card goes to the
        // bottom; a target at y=1300 sends it to the top. Both values are in pixels.
        val cardAtBottom = targetRect == null || targetRect.center.y <= constraints.maxHeight * 0.56f
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp, vertical = 34.dp),
            verticalArrangement = if (cardAtBottom) Arrangement.Bottom else Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The card is capped at 520dp wide and centred by the outer column.
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .background(Color(0xF2101010), RoundedCornerShape(22.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(22.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Edit, contentDescription = null, tint = LandaLinYellow.copy(alpha = 0.90f), modifier = Modifier.size(14.dp))
                    Spacer(Modifier.size(5.dp))
                    // The counter is 1-based, so the first of four steps reads "1 / 4".
                    Text("${stepIndex + 1} / ${steps.size}", color = LandaLinYellow.copy(alpha = 0.90f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    Text(
                        "退出教学",
                        modifier = Modifier
                            .clickable {
                                // Exiting early records the page as seen, exactly as finishing
                                // does.
                                progressStore.markSeen(page)
                                onClose()
                            }
                            .padding(8.dp),
                        color = Color.White.copy(alpha = 0.62f),
                        fontSize = 12.sp
                    )
                }
                Text(step.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(step.detail, color = Color.White.copy(alpha = 0.78f), fontSize = 16.sp, lineHeight = 23.sp)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Each click advances the step until the last one; that final click records
                    // the page as seen and closes the overlay.
                    Button(
                        onClick = {
                            if (stepIndex + 1 < steps.size) stepIndex += 1 else {
                                progressStore.markSeen(page)
                                onClose()
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = LandaLinYellow, contentColor = Color.Black)
                    ) {
                        // The label uses the same last-step test as the click handler, so the
                        // wording and the action always match.
                        Text(if (stepIndex + 1 == steps.size) "知道了" else "下一步", fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/**
 * Subtracting the origin converts a root-space rectangle into the coordinate space of a layout
 * placed at that origin.
 */
fun Rect.relativeTo(origin: Offset): Rect = translate(-origin.x, -origin.y)
