/*
 * Bundles the ordered points of one drawn line with its tool and styling.
 */
package com.obnelor.partituri.annotations

import kotlinx.serialization.Serializable

@Serializable
data class Stroke(
    val tool: Tool,
    val color: Long,
    val width: Float,
    val points: List<Point>,
)
