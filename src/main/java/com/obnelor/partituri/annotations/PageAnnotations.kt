package com.obnelor.partituri.annotations

import androidx.compose.runtime.mutableIntStateOf
import kotlin.collections.ArrayDeque
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Annotations for ONE page. It is BOTH the persistent data (`@Serializable`, field name `strokes`
 * is the JSON contract) AND the observable UI-facing state:
 * - Only `strokes` is serialized (`@Transient` for undo history and version).
 * - Mutations ([add]/[undo]/[redo]/[erase]) bump the observable [version] so Compose observes even
 *   mutations on `MutableList`.
 */
@Serializable
class PageAnnotations(
    val strokes: MutableList<Stroke> = mutableListOf(),
) {
    // Undo history is a RUNTIME concept (not part of persistence): operation-based.
    @Transient private val undoOps = ArrayDeque<Op>()
    @Transient private val redoOps = ArrayDeque<Op>()

    /**
     * A decoded instance starts with empty history and version 0.
     */
    @Transient private val versionState = mutableIntStateOf(0)
    /** Observable — increments on EVERY mutation. */
    val version: Int get() = versionState.intValue

    private fun bump() { versionState.intValue++ }

    fun add(stroke: Stroke) {
        strokes.add(stroke)
        undoOps.addLast(Op.Add(stroke))
        // A new edit makes the redo history invalid.
        redoOps.clear()
        bump()
    }

    /** Reverts the last operation (add or erase); undoing an erase restores the removed strokes. */
    fun undo(): Stroke? {
        val op = undoOps.removeLastOrNull()
        val changed: Stroke? = when (op) {
            is Op.Add -> { strokes.removeLastOrNull(); op.stroke }
            is Op.Erase -> {
                // Hits are stored in ascending index order, so each restored stroke lands at its
                // original index; the clamp keeps add() within bounds.
                op.removed.forEach { (i, s) -> strokes.add(i.coerceAtMost(strokes.size), s) }
                op.removed.firstOrNull()?.second
            }
            // With no history, such as strokes loaded from disk, the last stroke is still removed
            // and made redoable.
            null -> strokes.removeLastOrNull()?.also { redoOps.addLast(Op.Add(it)) }
        }
        if (changed != null) {
            // The null case already queued its redo entry.
            if (op != null) redoOps.addLast(op)
            bump()
        }
        return changed
    }

    fun redo(): Stroke? {
        val op = redoOps.removeLastOrNull() ?: return null
        val result = when (op) {
            is Op.Add -> { strokes.add(op.stroke); op.stroke }
            is Op.Erase -> {
                // Removing from the highest index down keeps the lower stored indices valid.
                op.removed.asReversed().forEach { (i, _) ->
                    if (i < strokes.size) strokes.removeAt(i)
                }
                op.removed.firstOrNull()?.second
            }
        }
        undoOps.addLast(op)
        bump()
        return result
    }

    /**
     * Whole-stroke eraser: removes (atomically, undoable) every stroke that passes within [radius]
     * of [at]; Y distances are scaled by [aspect].
     * Returns true if anything was erased.
     */
    fun erase(at: Point, radius: Float, aspect: Float = 1f): Boolean {
        // Squared distances are compared, so no square root is needed.
        val r2 = radius * radius
        val hits = strokes.withIndex()
            .filter { (_, s) -> strokeHit(s.points, at, r2, aspect) }
            .map { it.index to it.value }
        if (hits.isEmpty()) return false
        // Descending removal keeps the remaining hit indices valid.
        for (i in hits.indices.reversed()) strokes.removeAt(hits[i].first)
        undoOps.addLast(Op.Erase(hits))
        redoOps.clear()
        bump()
        return true
    }

    private fun strokeHit(pts: List<Point>, at: Point, r2: Float, aspect: Float): Boolean = when {
        pts.isEmpty() -> false
        // With a == b, dist2 is the distance to the single point.
        pts.size == 1 -> dist2(pts[0], pts[0], at, aspect) <= r2
        else -> (0 until pts.size - 1).any { dist2(pts[it], pts[it + 1], at, aspect) <= r2 }
    }

    /** Squared distance from [p] to segment [a]–[b]. */
    private fun dist2(a: Point, b: Point, p: Point, aspect: Float): Float {
        // Y scaled by aspect → circular distance in screen space even if the page isn't square.
        val dx = b.x - a.x; val dy = (b.y - a.y) * aspect
        val qx = p.x - a.x; val qy = (p.y - a.y) * aspect
        val l2 = dx * dx + dy * dy
        // The projection is clamped to the segment. For a=(0,0), b=(10,0), p=(5,3), aspect 1:
        // t=0.5, giving a result of 9.
        val t = if (l2 == 0f) 0f else ((qx * dx + qy * dy) / l2).coerceIn(0f, 1f)
        val ex = qx - dx * t; val ey = qy - t * dy
        return ex * ex + ey * ey
    }

    private sealed interface Op {
        class Add(val stroke: Stroke) : Op
        class Erase(val removed: List<Pair<Int, Stroke>>) : Op
    }

}
