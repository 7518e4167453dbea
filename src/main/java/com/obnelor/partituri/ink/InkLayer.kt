package com.obnelor.partituri.ink

import android.view.MotionEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.obnelor.partituri.annotations.PageAnnotations
import com.obnelor.partituri.annotations.Point
import com.obnelor.partituri.annotations.Stroke
import com.obnelor.partituri.annotations.Tool

/** Eraser hit radius. */
private const val ERASER_RADIUS = 0.02f

/**
 * Transparent overlay that captures the stylus over a page, draws the page's
 * committed strokes and renders the current in-progress stroke.
 *
 * [onStrokeDone] is called once per finished pen stroke (by default the stroke
 * is added to [annotations]).
 * [onErased] fires when an eraser pass removes something from [annotations].
 *
 * [registerPending], given a callback that finishes the in-flight stroke,
 * returns a function that unregisters it again.
 */
@Composable
fun InkLayer(
    annotations: PageAnnotations,
    tool: Tool,
    color: Long,
    width: Float,
    eraser: Boolean,
    modifier: Modifier = Modifier,
    onStrokeDone: (Stroke) -> Unit = { annotations.add(it) },
    onErased: () -> Unit = {},
    registerPending: ((() -> Unit) -> () -> Unit)? = null,
) {
    // Remembered so the in-flight points survive recomposition; its version drives only the live
    // canvas.
    val liveStroke = remember { LiveStroke() }
    // Held in state so the pointer loop, started once, always reads the latest size.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    val currentTool by rememberUpdatedState(tool)
    val currentColor by rememberUpdatedState(color)
    val currentWidth by rememberUpdatedState(width)
    val currentEraser by rememberUpdatedState(eraser)
    // Kept as a State rather than a delegate because finish reads its value at call time, so the
    // callback captured once by the effect below still reaches the latest onStrokeDone.
    val currentDone = rememberUpdatedState(onStrokeDone)
    val currentErased by rememberUpdatedState(onErased)
    val currentAnnotations by rememberUpdatedState(annotations)
    val currentRegister by rememberUpdatedState(registerPending)

    // Keyed on Unit so registration happens once per composition lifetime; the current* values
    // keep the captured lambdas up to date without re-registering.
    DisposableEffect(Unit) {
        // Finishes any in-flight stroke when the host asks for it or when this
        // layer leaves the composition.
        val unregister = currentRegister?.invoke { finish(liveStroke, currentDone) }
        onDispose {
            finish(liveStroke, currentDone)
            unregister?.invoke()
        }
    }

    Box(
        modifier
            .fillMaxSize()
            .onSizeChanged { canvasSize = it }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Only the first stylus to go down drives a pass; other pointers are ignored
                    // until it lifts.
                    var activePointerId: PointerId? = null
                    var erasingPass = false
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        val w = canvasSize.width.toFloat()
                        val h = canvasSize.height.toFloat()
                        // Points are normalized by dividing by the canvas size, so events that
                        // arrive before the first layout are dropped.
                        if (w <= 0f || h <= 0f) continue
                        for (change in event.changes) {
                            // Palm rejection: only stylus and stylus-eraser input is handled.
                            if (change.type != PointerType.Stylus && change.type != PointerType.Eraser) continue

                            // Eraser mode, a pressed stylus barrel button or the
                            // stylus eraser end make this pass erase.
                            if (change.pressed && !change.previousPressed && activePointerId == null) {
                                activePointerId = change.id
                                erasingPass =
                                    currentEraser ||
                                    isEraserInput(
                                        when {
                                            event.buttons.isSecondaryPressed ||
                                                event.buttons.isTertiaryPressed -> MotionEvent.BUTTON_SECONDARY
                                            // Compose reports the barrel button as primary.
                                            event.buttons.isPrimaryPressed -> MotionEvent.BUTTON_STYLUS_PRIMARY
                                            else -> 0
                                        },
                                        change.type == PointerType.Eraser,
                                    )
                                // Tool, color and width are captured at pen-down, so changes made
                                // mid-stroke apply only from the next stroke.
                                liveStroke.points.clear()
                                liveStroke.tool = currentTool
                                liveStroke.color = currentColor
                                liveStroke.width = currentWidth
                                // An erasing pass never draws ink, so the live
                                // stroke stays inactive.
                                liveStroke.active = !erasingPass
                            }

                            if (change.id == activePointerId) {
                                // The up change still carries a final position, so it is accepted
                                // before the stroke is finished.
                                if (change.pressed || change.changedToUp()) {
                                    // Historical samples catch fast strokes the
                                    // latest-only value would skip.
                                    for (sample in change.historical) {
                                        accept(
                                            normalizePoint(sample.position.x, sample.position.y, change.pressure, w, h),
                                            erasingPass, liveStroke, currentAnnotations, h / w, currentErased,
                                        )
                                    }
                                    // The aspect h / w lets the eraser treat the normalized radius
                                    // evenly on both axes, e.g. a 1000 × 2000 px canvas gives 2.
                                    accept(
                                        normalizePoint(change.position.x, change.position.y, change.pressure, w, h),
                                        erasingPass, liveStroke, currentAnnotations, h / w, currentErased,
                                    )
                                    // One redraw of the live stroke per pointer event.
                                    if (!erasingPass) liveStroke.bump()
                                    // Only the pressed change is consumed here; the up change is
                                    // consumed once the pass ends below.
                                    if (change.pressed) change.consume()
                                }
                                // Lifting ends the pass: ink is committed, an erasing pass has
                                // nothing to commit, and clearing the id lets the next pen-down
                                // start a new pass.
                                if (!change.pressed) {
                                    if (!erasingPass) finish(liveStroke, currentDone)
                                    change.consume()
                                    activePointerId = null
                                }
                            }
                        }
                    }
                }
            },
    ) {
        // Committed strokes — keyed on annotations.version so a new stroke
        // invalidates only this canvas, never the live in-progress stroke.
        Canvas(Modifier.fillMaxSize()) {
            annotations.version // read so the lambda tracks mutation
            for (s in annotations.strokes) drawInk(s.points, s.color, s.width, size)
        }
        // The live stroke — its own canvas so per-sample redraws leave the
        // committed strokes below untouched.
        Canvas(Modifier.fillMaxSize()) {
            liveStroke.version // read so the lambda tracks per-sample bumps
            if (liveStroke.active && liveStroke.points.isNotEmpty()) {
                drawInk(liveStroke.points, liveStroke.color, liveStroke.width, size)
            }
        }
    }
}

/**
 * Hands the live stroke, if it is active and has points, to the done callback
 * as one annotation stroke and resets the live state.
 */
private fun finish(liveStroke: LiveStroke, state: State<(Stroke) -> Unit>) {
    // An erasing pass leaves active false, so nothing is emitted for it; a second call (host
    // request, then dispose) finds the stroke inactive and empty and emits nothing either.
    if (liveStroke.active && liveStroke.points.isNotEmpty()) {
        // A copy, so the stored stroke does not alias the live points.
        state.value(Stroke(liveStroke.tool, liveStroke.color, liveStroke.width, liveStroke.points.toList()))
    }
    liveStroke.active = false
    liveStroke.points.clear()
    // Forces the live canvas to redraw, now empty.
    liveStroke.bump()
}

/** Routes a sample to the live stroke or the eraser, per the active pass. */
private fun accept(
    p: Point,
    erasingPass: Boolean,
    liveStroke: LiveStroke,
    annotations: PageAnnotations,
    aspect: Float,
    onErased: () -> Unit,
) {
    if (erasingPass) {
        if (annotations.erase(p, ERASER_RADIUS, aspect)) onErased()
    } else {
        liveStroke.points.add(p)
    }
}

/** Renders one stroke as a smoothed path (a circle for a single dot). */
private fun DrawScope.drawInk(points: List<Point>, argb: Long, widthUnits: Float, size: Size) {
    if (points.isEmpty()) return
    // A Long ARGB value, which Color(Long) reads directly.
    val color = Color(argb)
    val strokeWidthPx = strokeWidthPx(widthUnits, size.width)
    // A single-point stroke would give an empty path, so it is drawn as a circle whose diameter is
    // the stroke width.
    if (isDot(points)) {
        drawCircle(
            color = color,
            radius = strokeWidthPx / 2f,
            center = Offset(points[0].x * size.width, points[0].y * size.height),
        )
        return
    }
    val path = Path()
    strokePathOps(points, size.width, size.height).forEach { op ->
        when (op) {
            is PathOp.Move -> path.moveTo(op.x, op.y)
            is PathOp.Quad -> path.quadraticTo(op.cx, op.cy, op.x, op.y)
            is PathOp.Line -> path.lineTo(op.x, op.y)
        }
    }
    drawPath(
        path = path,
        color = color,
        style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}
