package com.obnelor.partituri.ink

import com.obnelor.partituri.annotations.Point

// Conversie geometrica pura pt. desenat: latimea in pixeli si traseul din
// pozitiile punctelor.

fun strokeWidthPx(widthUnits: Float, pageWidthPx: Float): Float =
    (widthUnits / 1000f * pageWidthPx).coerceAtLeast(1f)

/**
 * A single point yields no path, so draw it as a dot.
 */
fun isDot(points: List<Point>): Boolean = points.size == 1

/** Netezire cu curbe patratice: interiorul foloseste punctul curent ca control
 *  si mijlocul segmentului ca destinatie, iar ultimul segment se termina intr-o
 *  linie dreapta in punctul final. `w`/`h` = dimensiunile paginii in pixeli
 *  cu care se scaleaza coordonatele. < 2 puncte => traseu gol (dot-ul e tratat
 *  separat prin `isDot`). */
fun strokePathOps(points: List<Point>, w: Float, h: Float): List<PathOp> {
    if (points.size < 2) return emptyList()
    val ops = ArrayList<PathOp>(points.size + 1)
    // Point coordinates are multiplied by page pixels, so points are page fractions.
    ops.add(PathOp.Move(points[0].x * w, points[0].y * h))
    // Three points give Move(p0), Quad(p1 to midpoint of p1 and p2), Line(p2); two points give
    // only Move and Line.
    for (i in 1 until points.size - 1) {
        val cx = points[i].x * w
        val cy = points[i].y * h
        val mx = (points[i + 1].x * w + cx) / 2f
        val my = (points[i + 1].y * h + cy) / 2f
        ops.add(PathOp.Quad(cx, cy, mx, my))
    }
    val last = points.last()
    ops.add(PathOp.Line(last.x * w, last.y * h))
    return ops
}
