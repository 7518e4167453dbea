/*
 * Draws a collapsible, touch-driven toolbar for ink settings. The caller owns the current
 * InkSettings; each control sends back a modified copy through onSettings instead of changing
 * anything in place. The only state kept here is whether the bar is expanded, and rememberSaveable
 * keeps it across recreation. Pills, colour swatches and width dots all take their taps through
 * touchOnly, so none of them ever gets focus.
 */
package com.obnelor.partituri.ink

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obnelor.partituri.annotations.Tool

/** Semi-transparent dark bar background and the highlight colour for selected controls. */
private val Bar = Color(0xE61B1A19)
private val Accent = Color(0xFFFFC857)

/**
 * Annotation toolbar — touch-first.
 *
 *  - every control is a plain `Box` made tappable through [touchOnly];
 *  - canFocus(false) everywhere — tapping never takes focus;
 *  - only the toggle is visible while collapsed; the rest folds behind it.
 */
@Composable
fun InkToolbar(
    settings: InkSettings,
    onSettings: (InkSettings) -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collapsed by default.
    var expanded by rememberSaveable { mutableStateOf(false) }

    // The bar is clipped before the background is drawn, so the translucent fill follows the
    // rounded corners.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Bar)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The toggle is highlighted while the bar is open, and its text changes between the two
        // states. Its spoken label stays "Bara de scris" in both.
        Pill(if (expanded) "Ascunde" else "Scris", expanded, { expanded = !expanded }, "Bara de scris")

        // While collapsed, the other controls are left out of composition entirely rather than
        // hidden.
        if (expanded) {
            // A tool pill is highlighted only when the eraser is off. For example, tool=PEN with
            // eraser=true highlights only Radieră.
            Pill("Pix", !settings.eraser && settings.tool == Tool.PEN,
                { onSettings(settings.copy(tool = Tool.PEN, eraser = false)) }, "Pix")
            Pill("Marker", !settings.eraser && settings.tool == Tool.MARKER,
                { onSettings(settings.copy(tool = Tool.MARKER, eraser = false)) }, "Marker")
            // This flips the eraser and leaves tool unchanged. Turning the eraser off therefore
            // brings back the pen or marker that was chosen before.
            Pill("Radieră", settings.eraser,
                { onSettings(settings.copy(eraser = !settings.eraser)) }, "Radieră")

            Divider()
            // Choosing a colour also turns the eraser off. COLORS and COLOR_NAMES are read with
            // the same index, so they must have the same length.
            InkSettings.COLORS.forEachIndexed { index, color ->
                val selected = index == settings.colorIndex
                Box(
                    modifier = Modifier
                        .padding(3.dp)
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color(color))
                        .border(if (selected) 3.dp else 1.dp,
                            if (selected) Accent else Color.White.copy(alpha = 0.4f), CircleShape)
                        .touchOnly({ onSettings(settings.copy(eraser = false, colorIndex = index)) },
                            InkSettings.COLOR_NAMES[index]),
                )
            }

            Divider()
            // Changing the width keeps the current eraser and tool state. WIDTH_NAMES is read with
            // the same index as PEN_WIDTHS.
            InkSettings.PEN_WIDTHS.forEachIndexed { index, width ->
                val selected = index == settings.widthIndex
                Box(
                    modifier = Modifier
                        .padding(2.dp)
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(if (selected) Color.White.copy(alpha = 0.22f) else Color.Transparent)
                        .touchOnly({ onSettings(settings.copy(widthIndex = index)) }, "Grosime ${InkSettings.WIDTH_NAMES[index]}"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The preview dot is 4 + width × 2.5 dp. A width of 4 gives 14 dp, and widths
                    // above 12 would go past the 34 dp cell.
                    Box(
                        modifier = Modifier
                            .size((4f + width * 2.5f).dp)
                            .clip(CircleShape)
                            .background(Color.White),
                    )
                }
            }

            Divider()
            // Undo and redo are plain actions, so they are never highlighted and only call the
            // caller's handlers.
            Pill("Anulează", false, onUndo, "Anulează")
            Pill("Refă", false, onRedo, "Refă")
        }
    }
}

/**
 * A thin, faint vertical line that separates the groups of controls.
 */
@Composable
private fun Divider() {
    Box(Modifier.padding(horizontal = 4.dp).width(1.dp).height(22.dp)
        .background(Color.White.copy(alpha = 0.25f)))
}

/**
 * The outer padding sits outside the clip and leaves a gap between pills. The inner padding comes
 * after touchOnly, so the whole padded pill can be tapped.
 */
@Composable
private fun Pill(text: String, selected: Boolean, onClick: () -> Unit, label: String) {
    Box(
        modifier = Modifier
            .padding(2.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Accent else Color.Transparent)
            .touchOnly(onClick, label)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Dark text is used on the accent background and white text on the transparent one, so the
        // label stays readable in both states.
        Text(
            text = text,
            color = if (selected) Color(0xFF1B1A19) else Color.White,
            fontSize = 14.sp,
        )
    }
}

/**
 * A tap target that never takes focus and exposes [label] as its content description.
 */
private fun Modifier.touchOnly(onClick: () -> Unit, label: String): Modifier =
    this
        .focusProperties { canFocus = false }
        .semantics(mergeDescendants = false) {
            // The label sets the spoken name of the control and can differ from any visible text,
            // which the toggle pill relies on.
            this.contentDescription = label
        }
        .clickable(onClick = onClick)
