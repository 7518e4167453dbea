/*
 * Stores the fixed Romanian texts of an update flow as Compose lambdas, each created once as a
 * property of a nested object. The lambdas with a RowScope receiver can go where row-scoped
 * content is expected, such as a Material3 button's content, and the plain lambdas fill title or
 * text slots.
 */
package com.obnelor.partituri.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Extracted Compose lambdas from the `UpdateDialog` composable.
 */
object ComposableSingletons {
    object UpdateDialogKt {
        internal val newVersionText: @Composable () -> Unit = {
            Text(text = "Este disponibilă o versiune nouă a aplicației.")
        }
        internal val updateLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Actualizează")
        }
        internal val laterLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Mai târziu")
        }
        /**
         * An empty lambda draws nothing, so passing it fills a required slot without visible
         * content.
         */
        internal val noConfirmButton: @Composable () -> Unit = { }
        internal val cancelLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Anulează")
        }
        internal val installHintText: @Composable () -> Unit = {
            Text(text = "Apasă „Instalează” în fereastra Android care urmează.")
        }
        internal val installLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Instalează")
        }
        /**
         * Shows the same text as laterLabel but is a separate value.
         */
        internal val readyLaterLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Mai târziu")
        }
        /**
         * Has no receiver, so it suits a title slot.
         */
        internal val downloadFailedTitle: @Composable () -> Unit = {
            Text(text = "Descărcarea a eșuat")
        }
        internal val checkConnectionText: @Composable () -> Unit = {
            Text(text = "Verifică conexiunea și încearcă din nou.")
        }
        internal val retryLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Reîncearcă")
        }
        internal val closeLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Închide")
        }
    }
}
