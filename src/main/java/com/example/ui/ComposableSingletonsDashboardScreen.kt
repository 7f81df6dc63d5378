/*
 * Holds ready-made composable lambdas for a dashboard screen's permissions dialog and top bar.
 * Each one is stored once as an object val, so callers pass the same instance every time instead
 * of building a new lambda. The RowScope lambdas fit button content slots, and the plain ones fit
 * title, text and icon slots. adminChatIconCircle uses adminChatIcon as its Surface content, so
 * any change to the icon also shows inside the circle.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite

object ComposableSingletonsDashboardScreen {
    /**
     * The label is bold and drawn in SlateDarkBackground, so it depends on the caller's button
     * having a fill that contrasts with that dark color.
     */
    internal val grantPermissionsButtonContent: @Composable RowScope.() -> Unit = {
        Text("منح الصلاحيات الآن 🚀", color = SlateDarkBackground, fontWeight = FontWeight.Bold)
    }

    /**
     * This label uses TextGray at normal weight, so it reads as weaker than the bold grant label
     * above.
     */
    internal val laterButtonContent: @Composable RowScope.() -> Unit = {
        Text("لاحقاً", color = TextGray)
    }

    internal val permissionsDialogTitle: @Composable () -> Unit = {
        // Permissions Required List
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Security, contentDescription = "Permissions", tint = AmberPrimary)
            // The 8dp gap separates the icon from the title, and CenterVertically lines the icon
            // up with the middle of the 16sp text.
            Spacer(Modifier.width(8.dp))
            Text(
                "الصلاحيات المطلوبة للعمل",
                color = TextWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * The intro and both numbered items are joined into one string, so a single Text lays out the
     * whole body. To add a permission, append another line to this string.
     */
    internal val permissionsDialogText: @Composable () -> Unit = {
        Text(
            "لكي يعمل تطبيق MarketLink بصورة حقيقية واحترافية، يرجى السماح بالتالي:\n\n" +
            "1. الموقع الجغرافي (GPS): لتحديد موقعك والمحلات القريبة منك ودعم الخريطة التفاعلية.\n" +
            "2. الوصول للتخزين والوسائط: لرفع واستعراض صور المحلات والمنتجات.",
            color = TextGray,
            fontSize = 13.sp
        )
    }

    /**
     * Renders nothing, for a slot that requires a composable where no title should appear.
     */
    internal val emptyTitle: @Composable () -> Unit = {
        
    }

    internal val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, contentDescription = "Menu", tint = TextWhite)
    }

    internal val adminChatIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The icon sets its own 20dp size; the Box only centers it inside whatever bounds the
            // caller gives it.
            Icon(
                Icons.Default.Chat,
                contentDescription = "Admin Chat Messenger",
                modifier = Modifier.size(20.dp),
                tint = AmberPrimary
            )
        }
    }

    /**
     * A 36dp circle holding the 20dp icon leaves 8dp on each side, since (36 - 20) / 2 = 8. The
     * fill is AmberPrimary at 15% opacity, so the full-strength amber icon stays visible against
     * it.
     */
    internal val adminChatIconCircle: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.size(36.dp),
            shape = CircleShape,
            color = AmberPrimary.copy(alpha = 0.15f),
            content = adminChatIcon
        )
    }

    /**
     * Uses the same TextWhite tint as menuIcon, so only the amber chat icon stands out among these
     * icons.
     */
    internal val notificationsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Notifications, contentDescription = "Notifications", tint = TextWhite)
    }
}
