/*
 * Names the two drawing tools that a serialized stroke can record.
 */
package com.obnelor.partituri.annotations

import kotlinx.serialization.Serializable

@Serializable
enum class Tool { PEN, MARKER }
