/*
 * Holds reusable composable lambdas as fields of one singleton object, so screens can pass the
 * same slot content (icons, button labels, a support hint) instead of building new lambdas each
 * time. Each field is an internal var, so code in the module can read or replace it, and no field
 * calls another. Two fields are RowScope extensions, so they run only where a RowScope receiver is
 * supplied, such as a row-based slot; the rest take no receiver.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.RedError
import com.example.ui.theme.TextGray

object ComposableSingletonsMainActivity {
    /**
     * Shows the Close glyph tinted white and announced as "Close"; dismissIcon reuses the same
     * glyph but is smaller, gray and announced as "Dismiss".
     */
    internal var closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = Color.White
        )
    }
    /**
     * The fixed 16.dp size overrides the icon's default size, and the content description is what
     * screen readers announce.
     */
    internal var dismissIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Dismiss",
            modifier = androidx.compose.ui.Modifier.size(16.dp),
            tint = TextGray
        )
    }
    /**
     * Uses 12.dp padding around the Arabic hint; an 18.sp line height on 12.sp text gives 1.5
     * times spacing between wrapped lines.
     */
    internal var supportHintText: @Composable () -> Unit = {
        Text(
            text = "ℹ️ إذا كنت تعتقد أن هذا الإجراء تم عن طريق الخطأ أو ترغب في الاستفسار، يسعدنا تواصلك مع فريق الدعم الفني.",
            modifier = androidx.compose.ui.Modifier.padding(12.dp),
            color = TextGray,
                fontSize = 12.sp,
            lineHeight = 18.sp
        )
    }
    /**
     * The RowScope receiver means this lambda can only be invoked inside a row scope; it shows a
     * single Arabic label at 14.sp.
     */
    internal var okButtonContent: @Composable() RowScope.() -> Unit = {
        Text(
            text = "حسناً، فهمت",
            color = TextGray,
                    fontSize = 14.sp
        )
    }
    /**
     * The icon has a null content description, so accessibility reads only the following text, and
     * the 8.dp spacer separates the 18.dp icon from the bold label.
     */
    internal var contactSupportButtonContent: @Composable() RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.SupportAgent,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(18.dp)
        )
        Spacer(androidx.compose.ui.Modifier.width(8.dp))
        Text(
            text = "التواصل مع الدعم الفني",
                    fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * A 64.dp circle filled with RedError at 15% alpha around a 36.dp icon leaves (64 − 36) / 2 =
     * 14.dp on each side.
     */
    internal var bannedIcon: @Composable () -> Unit = {
        Box(modifier = androidx.compose.ui.Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(RedError.copy(alpha = 0.15f)), contentAlignment = Alignment.Center, content = {
            Icon(
                imageVector = Icons.Default.Block,
                contentDescription = null,
                modifier = androidx.compose.ui.Modifier.size(36.dp),
                tint = RedError
            )
        })
    }
}
