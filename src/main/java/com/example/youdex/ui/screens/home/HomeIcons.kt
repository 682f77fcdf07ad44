/*
 * Draws small line icons in two ways. Most functions paint path outlines on a Compose Canvas laid
 * out on a 24-unit grid. The refresh, settings, user and cart functions instead wrap stock
 * Material vectors in an Icon. Every function takes a modifier, a tint and a Dp size that sets the
 * layout box and, for the canvas icons, the scale applied to the grid. Canvas icons divide their
 * stroke width by that scale so lines stay 2 dp thick at any size.
 */
package com.example.youdex.ui.screens.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws a monitor as one stroked path: a screen rectangle spanning grid x 4..20 and y 4..16, and
 * below it a stand made of a base line and an open U shape.
 */
@Composable
fun MonitorOutlineIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    size: Dp = 64.dp
) {
    Canvas(modifier = modifier.size(size)) {
        val strokeWidth = 2.dp.toPx()
        // Inside the Canvas lambda, size is the Dp parameter rather than the draw scope's pixel
        // Size, because the parameter shadows the receiver member; at the default 64.dp and a
        // density of 2 this gives 128 px / 24 ≈ 5.33 pixels per grid unit.
        val scaleFactor = size.toPx() / 24f
        
        // Scaling about Offset.Zero keeps grid point (0,0) on the canvas's top-left corner and
        // puts (24,24) on the bottom-right; a centre pivot would shift the drawing off the box.
        withTransform({
            scale(scaleFactor, scaleFactor, pivot = Offset.Zero)
        }) {
            val rectPath = Path().apply {
                moveTo(4f, 4f)
                lineTo(20f, 4f)
                lineTo(20f, 16f)
                lineTo(4f, 16f)
                close()

                // Stand
                moveTo(8f, 20f)
                lineTo(16f, 20f)
                // moveTo starts a new unconnected subpath, so the U does not join the end of the
                // base line; these open subpaths show only because the path is stroked rather than
                // filled.
                moveTo(10f, 20f)
                lineTo(10f, 22f)
                lineTo(14f, 22f)
                lineTo(14f, 20f)
            }
            // The stroke width is measured in scaled grid units, so it is divided by the scale:
            // 2.dp at density 2 is 4 px, 4 / 5.33 ≈ 0.75 units, which the transform turns back
            // into 4 px on screen.
            drawPath(
                path = rectPath,
                color = tint,
                style = Stroke(width = strokeWidth / (size.toPx() / 24f))
            )
        }
    }
}

/**
 * Draws a square outline covering grid 4..20 on both axes, with a play triangle inside.
 */
@Composable
fun PlaySquareOutlineIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    size: Dp = 64.dp
) {
    Canvas(modifier = modifier.size(size)) {
        val strokeWidth = 2.dp.toPx()
        val scaleFactor = size.toPx() / 24f

        withTransform({
            scale(scaleFactor, scaleFactor, pivot = Offset.Zero)
        }) {
            val rectPath = Path().apply {
                moveTo(4f, 4f)
                lineTo(20f, 4f)
                lineTo(20f, 20f)
                lineTo(4f, 20f)
                close()
            }
            drawPath(
                path = rectPath,
                color = tint,
                style = Stroke(width = strokeWidth / (size.toPx() / 24f))
            )

            val playPath = Path().apply {
                moveTo(10f, 8f)
                lineTo(16f, 12f)
                lineTo(10f, 16f)
                close()
            }
            // No style is passed, so drawPath uses its default fill and the triangle is solid
            // while the square stays an outline.
            drawPath(
                path = playPath,
                color = tint
            )
        }
    }
}

/**
 * Draws a clapboard as a rectangle with three short vertical slats hanging from its top edge, all
 * stroked as one path.
 */
@Composable
fun ClapboardOutlineIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    size: Dp = 64.dp
) {
    Canvas(modifier = modifier.size(size)) {
        val strokeWidth = 2.dp.toPx()
        val scaleFactor = size.toPx() / 24f

        withTransform({
            scale(scaleFactor, scaleFactor, pivot = Offset.Zero)
        }) {
            val bodyPath = Path().apply {
                moveTo(4f, 5f)
                lineTo(20f, 5f)
                lineTo(20f, 19f)
                lineTo(4f, 19f)
                close()

                // Each slat runs from the top edge at y = 5 down to y = 9 and begins with its own
                // moveTo, so the slats stay separate strokes.
                moveTo(7f, 5f)
                lineTo(7f, 9f)
                moveTo(12f, 5f)
                lineTo(12f, 9f)
                moveTo(17f, 5f)
                lineTo(17f, 9f)
            }
            drawPath(
                path = bodyPath,
                color = tint,
                style = Stroke(width = strokeWidth / (size.toPx() / 24f))
            )
        }
    }
}

/**
 * Draws a clock-like mark made of a two-segment hand and a 270-degree arc; with the default 24.dp
 * the scale equals the screen density, so one grid unit is one dp.
 */
@Composable
fun SyncOutlineIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    size: Dp = 24.dp
) {
    Canvas(modifier = modifier.size(size)) {
        val strokeWidth = 2.dp.toPx()
        val scaleFactor = size.toPx() / 24f
        
        withTransform({
            scale(scaleFactor, scaleFactor, pivot = Offset.Zero)
        }) {
            // The hand runs from (12,6) down to the arc's centre at (12,12), then bends toward
            // (16,14).
            val handPath = Path().apply {
                moveTo(12f, 6f)
                lineTo(12f, 12f)
                lineTo(16f, 14f)
            }
            drawPath(
                path = handPath,
                color = tint,
                style = Stroke(width = strokeWidth / (size.toPx() / 24f))
            )

            val circlePath = Path().apply {
                // The oval is the square from (7,7) to (17,17), a circle of radius 5 around
                // (12,12). Angles start at the right side and grow clockwise on screen because y
                // points down, so a 270-degree sweep leaves the upper-right quarter open.
                addArc(
                    oval = Rect(Offset(7f, 7f), Size(10f, 10f)),
                    startAngleDegrees = 0f,
                    sweepAngleDegrees = 270f
                )
            }
            drawPath(
                path = circlePath,
                color = tint,
                style = Stroke(width = strokeWidth / (size.toPx() / 24f))
            )
        }
    }
}

/**
 * Draws a landscape rectangle spanning grid y 6..18, with a filled play triangle centred on y =
 * 12.
 */
@Composable
fun VideoOutlineIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    size: Dp = 48.dp
) {
    Canvas(modifier = modifier.size(size)) {
        val strokeWidth = 2.dp.toPx()
        val scaleFactor = size.toPx() / 24f

        withTransform({
            scale(scaleFactor, scaleFactor, pivot = Offset.Zero)
        }) {
            val rectPath = Path().apply {
                moveTo(4f, 6f)
                lineTo(20f, 6f)
                lineTo(20f, 18f)
                lineTo(4f, 18f)
                close()
            }
            drawPath(
                path = rectPath,
                color = tint,
                style = Stroke(width = strokeWidth / (size.toPx() / 24f))
            )

            // The vertices (10,9), (16,12) and (10,15) put the triangle's tip on the centre line;
            // as in the play square, it fills because no stroke style is given.
            val playPath = Path().apply {
                moveTo(10f, 9f)
                lineTo(16f, 12f)
                lineTo(10f, 15f)
                close()
            }
            drawPath(
                path = playPath,
                color = tint
            )
        }
    }
}

/**
 * Shows the Material Refresh vector through Icon, which sizes and tints it directly, so no grid
 * scaling is needed; accessibility services read the contentDescription.
 */
@Composable
fun RefreshOutlineIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    size: Dp = 48.dp
) {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Refresh",
        modifier = modifier.size(size),
        tint = tint
    )
}

/**
 * Same Icon wrapper as the refresh icon, using the Material Settings vector.
 */
@Composable
fun SettingsOutlineIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    size: Dp = 48.dp
) {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = "Settings",
        modifier = modifier.size(size),
        tint = tint
    )
}

/**
 * Same Icon wrapper, using the Material Person vector and described as "User".
 */
@Composable
fun UserOutlineIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    size: Dp = 48.dp
) {
    Icon(
        imageVector = Icons.Default.Person,
        contentDescription = "User",
        modifier = modifier.size(size),
        tint = tint
    )
}

/**
 * Draws an hourglass as one closed outline whose two halves pinch to the point (12,12), plus a
 * horizontal stroke across the waist.
 */
@Composable
fun HourglassOutlineIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    size: Dp = 48.dp
) {
    Canvas(modifier = modifier.size(size)) {
        val strokeWidth = 2.dp.toPx()
        val scaleFactor = size.toPx() / 24f

        withTransform({
            scale(scaleFactor, scaleFactor, pivot = Offset.Zero)
        }) {
            // The outline passes through (12,12) twice, once from each side, so the closed loop
            // forms two trapezoids that touch at the waist instead of crossing.
            val hourglassPath = Path().apply {
                // Outline
                moveTo(6f, 2f)
                lineTo(18f, 2f)
                lineTo(18f, 8f)
                lineTo(12f, 12f)
                lineTo(18f, 16f)
                lineTo(18f, 22f)
                lineTo(6f, 22f)
                lineTo(6f, 16f)
                lineTo(12f, 12f)
                lineTo(6f, 8f)
                close()
                
                // Middle line
                moveTo(8f, 12f)
                lineTo(16f, 12f)
            }
            drawPath(
                path = hourglassPath,
                color = tint,
                style = Stroke(width = strokeWidth / (size.toPx() / 24f))
            )
        }
    }
}

/**
 * Draws two upper half-arcs above two horizontal lines, each group as its own stroked path.
 */
@Composable
fun RadioOutlineIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    size: Dp = 48.dp
) {
    Canvas(modifier = modifier.size(size)) {
        val strokeWidth = 2.dp.toPx()
        val scaleFactor = size.toPx() / 24f

        withTransform({
            scale(scaleFactor, scaleFactor, pivot = Offset.Zero)
        }) {
            // Outer arc
            val antPath = Path().apply {
                // The oval spans x 5..19 and y 5..13; starting at 180 degrees (the left end) and
                // sweeping 180 clockwise traces its upper half, ending at the right end at y = 9.
                addArc(
                    oval = Rect(Offset(5f, 5f), Size(14f, 8f)),
                    startAngleDegrees = 180f,
                    sweepAngleDegrees = 180f
                )
            }
            drawPath(
                path = antPath,
                color = tint,
                style = Stroke(width = strokeWidth / (size.toPx() / 24f))
            )

            // Inner arc
            val innerCircle = Path().apply {
                // This 6 by 6 circle is centred on (12,12), so its upper half rises from y = 12 to
                // y = 9 and its ends sit on the line drawn at y = 12.
                addArc(
                    oval = Rect(Offset(9f, 9f), Size(6f, 6f)),
                    startAngleDegrees = 180f,
                    sweepAngleDegrees = 180f
                )
            }
            drawPath(
                path = innerCircle,
                color = tint,
                style = Stroke(width = strokeWidth / (size.toPx() / 24f))
            )

            // Horizontal lines
            val bottomPath = Path().apply {
                // The upper line at y = 12 runs from x 3 to 21, past both arcs; the lower one at y
                // = 15 is shorter and runs from x 6 to 18.
                moveTo(3f, 12f)
                lineTo(21f, 12f)
                
                moveTo(6f, 15f)
                lineTo(18f, 15f)
            }
            drawPath(
                path = bottomPath,
                color = tint,
                style = Stroke(width = strokeWidth / (size.toPx() / 24f))
            )
        }
    }
}

/**
 * Same Icon wrapper, using the Material ShoppingCart vector and described as "Cart".
 */
@Composable
fun CartOutlineIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    size: Dp = 48.dp
) {
    Icon(
        imageVector = Icons.Default.ShoppingCart,
        contentDescription = "Cart",
        modifier = modifier.size(size),
        tint = tint
    )
}
