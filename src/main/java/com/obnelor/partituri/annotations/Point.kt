/*
 * Holds one serializable sampled position within a stroke, with its pressure.
 */
package com.obnelor.partituri.annotations

import kotlinx.serialization.Serializable

@Serializable
data class Point(
    val x: Float,
    val y: Float,
    val pressure: Float,
)
