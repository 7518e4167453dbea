package com.obnelor.partituri.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Extracted Compose lambdas from the `UpdateDialog` composable.
 */
object ComposableSingletons {
    /**
     * Each value is a val in an object, so it is built once and the same lambda instance is reused
     * on every recomposition.
     */
    object UpdateDialogKt {
        internal val `lambda$1033521836`: @Composable () -> Unit = {
            Text(text = "Este disponibilă o versiune nouă a aplicației.")
        }
        /**
         * The RowScope receiver matches the content slot of Material 3 buttons, so these values
         * suit button labels; the plain ones suit title or text slots.
         */
        internal val `lambda$1972592164`: @Composable RowScope.() -> Unit = {
            Text(text = "Actualizează")
        }
        internal val `lambda$1024540198`: @Composable RowScope.() -> Unit = {
            Text(text = "Mai târziu")
        }
        internal val `lambda$239471080`: @Composable () -> Unit = { }
        internal val `lambda$-2139640473`: @Composable RowScope.() -> Unit = {
            Text(text = "Anulează")
        }
        /**
         * The quoted word must match the "Instalează" label below, so change both together.
         */
        internal val `lambda$-999872210`: @Composable () -> Unit = {
            Text(text = "Apasă „Instalează” în fereastra Android care urmează.")
        }
        internal val `lambda$-60801882`: @Composable RowScope.() -> Unit = {
            Text(text = "Instalează")
        }
        internal val `lambda$-1008853848`: @Composable RowScope.() -> Unit = {
            Text(text = "Mai târziu")
        }
        internal val `lambda$604940398`: @Composable () -> Unit = {
            Text(text = "Descărcarea a eșuat")
        }
        internal val `lambda$130914415`: @Composable () -> Unit = {
            Text(text = "Verifică conexiunea și încearcă din nou.")
        }
        internal val `lambda$1069984743`: @Composable RowScope.() -> Unit = {
            Text(text = "Reîncearcă")
        }
        internal val `lambda$121932777`: @Composable RowScope.() -> Unit = {
            Text(text = "Închide")
        }
    }
}
