package com.talsanix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.core.model.LocalAccount

/** Short human label for an account's kind. */
fun accountKind(account: LocalAccount?): String = when {
    account == null -> "No account"
    // This branch must stay above the plain Microsoft case, which would otherwise match first and
    // hide the sign-in prompt.
    account.isMicrosoft && account.needsSignIn -> "Microsoft account · sign in again"
    account.isMicrosoft -> "Microsoft account"
    else -> "Offline account"
}

/**
 * Neutral Microsoft/Offline pill. The kind is told by the word, and for a
 * Microsoft account also by an icon (a check for a healthy account, a warning
 * for one that needs a fresh sign-in); colour only reinforces it. A Microsoft
 * account tints the pill from the accent, an offline one from the quiet raised
 * tone; the re-sign state draws its border and icon in the error colour.
 */
@Composable
fun AccountBadge(account: LocalAccount, modifier: Modifier = Modifier) {
    val microsoft = account.isMicrosoft
    // needsSignIn only counts for Microsoft accounts, so an offline account with it set still gets
    // the plain offline pill.
    val needsResign = microsoft && account.needsSignIn
    Row(
        modifier
            .clip(AdShapes.pill)
            .background(if (microsoft) AdColors.accentSoft else AdColors.surfaceRaised)
            .border(1.dp, if (needsResign) AdColors.errorText.copy(alpha = 0.6f) else AdColors.border, AdShapes.pill)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Offline accounts get no icon, so the word alone tells their kind.
        if (microsoft) {
            Icon(
                if (needsResign) AdIcons.warning else AdIcons.check,
                contentDescription = null,
                modifier = Modifier.size(11.dp),
                tint = if (needsResign) AdColors.errorText else AdColors.sage,
            )
        }
        // The label stays "Microsoft" in the re-sign state too; only the icon and border carry the
        // warning.
        Text(
            if (microsoft) "Microsoft" else "Offline",
            style = AdType.secondary.copy(
                fontSize = 11.sp,
                color = if (microsoft) AdColors.text else AdColors.textMuted,
            ),
        )
    }
}
