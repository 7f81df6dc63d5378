/*
 * Supplies fixed composable content lambdas for update screens: button rows, standalone icons,
 * text-field labels and two information cards. Each lambda is stored once in a private property of
 * the nested object and read through an internal getter with a `lambda$...` name, so callers pass
 * a stored lambda into a Material slot instead of writing an inline one. Button contents extend
 * RowScope and go into Row-based slots. Labels, icons and cards are plain no-argument lambdas. No
 * lambda takes parameters, so the text, sizes and colors are fixed, and the five imported theme
 * colors supply every explicit tint and text color.
 */
package com.example.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.GreenSuccess
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite

/**
 * The object is internal, so only code in the same module can reach these getters; it holds no
 * state other than the nested object's properties.
 */
internal object ComposableSingletons {
    // Shared composable contents (button labels, icons, field labels, cards) of the app update screens.
    object AppUpdateComponents {
        /**
         * Draws nothing. It is exposed as `lambda$_1546840608`, so a slot that requires a
         * composable can be given one that emits no UI.
         */
        private var emptyContent: @Composable () -> Unit = {}

        /**
         * Shows a 20 dp Download icon, an 8 dp spacer and bold 15 sp text, all in
         * SlateDarkBackground. As a RowScope extension, its three children are placed along the
         * enclosing Row, which mirrors their order under a right-to-left layout direction.
         */
        private var updateAndInstallNowButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Default.Download,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = SlateDarkBackground
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "\u062a\u062d\u062f\u064a\u062b \u0648\u062a\u062b\u0628\u064a\u062a \u0627\u0644\u0622\u0646 \u2b07\ufe0f",
                color = SlateDarkBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * Text only, with no icon, at 13 sp in TextGray and normal weight. This makes it visually
         * secondary to the bold 15 sp primary button contents.
         */
        private var updateLaterButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0644\u0627\u062d\u0642\u0627\u064b",
                color = TextGray,
                fontSize = 13.sp
            )
        }

        /**
         * This uses the same icon, 8 dp spacer and text layout as the button above, but in
         * TextWhite. Keep the two layouts in step if either changes.
         */
        private var downloadCompleteInstallNowButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = TextWhite
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "\u0627\u0643\u062a\u0645\u0644 \u0627\u0644\u062a\u0646\u0632\u064a\u0644 - \u062a\u062b\u0628\u064a\u062a \u0627\u0644\u0622\u0646 \ud83d\udcf2",
                color = TextWhite,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * No fontSize is set, so the size comes from the ambient text style of the slot. The
         * string, color and weight match retryUpdateButtonContent exactly, so change both
         * together.
         */
        private var retryButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \ud83d\udd04",
                color = SlateDarkBackground,
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * Amber 12 sp text with no icon. It uses the same string and style as
         * openUpdateInBrowserButtonContent.
         */
        private var openInBrowserButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u0641\u062a\u062d \u0648\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u0631\u0627\u0628\u0637 \u0639\u0628\u0631 \u0627\u0644\u0645\u062a\u0635\u0641\u062d \ud83c\udf10",
                color = AmberPrimary,
                fontSize = 12.sp
            )
        }

        /**
         * The Box has no modifier and wraps the icon. Its Center alignment only takes effect when
         * the caller's slot imposes a minimum size larger than the icon.
         */
        private var checkingForUpdatesIcon: @Composable () -> Unit = {
            Box(contentAlignment = Alignment.Center) {
                // Without a size modifier the Icon takes its default size. A null
                // contentDescription makes accessibility services treat it as decorative.
                Icon(
                    Icons.Default.CloudSync,
                    contentDescription = null,
                    tint = AmberPrimary
                )
            }
        }

        /**
         * Unlike the icons inside button rows, this one sets contentDescription to "Refresh", so
         * it is announced on its own. checkForUpdatesIcon draws the same icon and tint with a
         * different description.
         */
        private var refreshIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Refresh,
                contentDescription = "Refresh",
                tint = AmberPrimary
            )
        }

        /**
         * At 11 sp this label is smaller than the field labels from versionCodeLabel onward, which
         * leave the size to the slot's style.
         */
        private var fillCurrentVersionLabel: @Composable () -> Unit = {
            Text(
                text = "\ud83d\udce5 \u0645\u0644\u0621 \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0625\u0635\u062f\u0627\u0631 \u0627\u0644\u062d\u0627\u0644\u064a",
                fontSize = 11.sp
            )
        }

        /**
         * Also fixed at 11 sp, so this label and fillCurrentVersionLabel render at the same size
         * side by side or stacked.
         */
        private var prepareNextVersionLabel: @Composable () -> Unit = {
            Text(
                text = "\u26a1 \u062a\u062c\u0647\u064a\u0632 \u0625\u0635\u062f\u0627\u0631 \u0642\u0627\u062f\u0645 (+1)",
                fontSize = 11.sp
            )
        }

        /**
         * This label and the ones through releaseNotesLabel set only the text. Font, size and
         * color therefore come from whatever text style the caller's slot provides.
         */
        private var versionCodeLabel: @Composable () -> Unit = {
            Text(
                text = "\u0643\u0648\u062f \u0627\u0644\u0625\u0635\u062f\u0627\u0631 (\u0631\u0642\u0645 \u062a\u0633\u0644\u0633\u0644\u064a)"
            )
        }

        /**
         * Like the other field labels, it sets no style of its own.
         */
        private var versionNameLabel: @Composable () -> Unit = {
            Text(
                text = "\u0631\u0642\u0645 \u0627\u0644\u0625\u0635\u062f\u0627\u0631 (\u0645\u062b\u0644 2.0.4)"
            )
        }

        /**
         * Text only; it draws the label and holds no link value.
         */
        private var apkUrlLabel: @Composable () -> Unit = {
            Text(
                text = "\u0631\u0627\u0628\u0637 \u0645\u0644\u0641 \u0627\u0644\u0640 APK \u0627\u0644\u0645\u0628\u0627\u0634\u0631 (Direct APK URL)"
            )
        }

        /**
         * The sample URL is displayed text only; nothing here reads or validates it as a link.
         */
        private var apkUrlPlaceholder: @Composable () -> Unit = {
            Text(
                text = "https://.../SampleApp-Latest.apk"
            )
        }

        /**
         * Plain label with no style set, same as the other field labels.
         */
        private var updateTitleLabel: @Composable () -> Unit = {
            Text(
                text = "\u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u062a\u062d\u062f\u064a\u062b"
            )
        }

        /**
         * Plain label; it carries no unit logic, only displayed text.
         */
        private var fileSizeLabel: @Composable () -> Unit = {
            Text(
                text = "\u062d\u062c\u0645 \u0627\u0644\u0645\u0644\u0641 (MB)"
            )
        }

        /**
         * Plain label; any wrapping of its text depends on the width the slot gives it.
         */
        private var releaseNotesLabel: @Composable () -> Unit = {
            Text(
                text = "\u0645\u0627 \u0627\u0644\u062c\u062f\u064a\u062f \u0641\u064a \u0627\u0644\u062a\u062d\u062f\u064a\u062b (\u0627\u0644\u0645\u0645\u064a\u0632\u0627\u062a \u0648\u0627\u0644\u0625\u0635\u0644\u0627\u062d\u0627\u062a)"
            )
        }

        /**
         * The RocketLaunch icon has no size modifier, so it uses the default icon size. It is
         * followed by an 8 dp spacer and bold 14 sp text in SlateDarkBackground.
         */
        private var publishUpdateButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Default.RocketLaunch,
                contentDescription = null,
                tint = SlateDarkBackground
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "\u062d\u0641\u0638 \u0648\u0646\u0634\u0631 \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0644\u062c\u0645\u064a\u0639 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645\u064a\u0646 \u0627\u0644\u0622\u0646 \ud83d\ude80",
                color = SlateDarkBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * The AutoMirrored arrow flips under a right-to-left layout direction, so it points toward
         * the start edge in either direction. Its description "Back" is announced by accessibility
         * services.
         */
        private var backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = TextWhite
            )
        }

        /**
         * Uses the same Refresh icon and AmberPrimary tint as refreshIcon. Only the description
         * "Check For Updates" differs, so pick whichever announcement fits the slot.
         */
        private var checkForUpdatesIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Refresh,
                contentDescription = "Check For Updates",
                tint = AmberPrimary
            )
        }

        /**
         * Uses a larger 22 dp icon and a 10 dp spacer, against the 20 dp and 8 dp in
         * updateAndInstallNowButtonContent. Text is bold 15 sp.
         */
        private var searchForUpdatesButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Default.CloudSync,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = SlateDarkBackground
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "\u0627\u0644\u0628\u062d\u062b \u0639\u0646 \u062a\u062d\u062f\u064a\u062b\u0627\u062a \u062c\u062f\u064a\u062f\u0629 \u0627\u0644\u0622\u0646 \ud83d\udd04",
                color = SlateDarkBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * The Download icon here has no size modifier, unlike the 20 dp one in
         * updateAndInstallNowButtonContent. The text is bold 14 sp rather than 15 sp.
         */
        private var downloadAndInstallUpdateButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Default.Download,
                contentDescription = null,
                tint = SlateDarkBackground
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "\u062a\u0646\u0632\u064a\u0644 \u0648\u062a\u062b\u0628\u064a\u062a \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0622\u0646 \ud83d\ude80",
                color = SlateDarkBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * The SystemUpdate icon and TextWhite tint separate this "downloaded" state from the
         * Download-icon buttons, which use SlateDarkBackground.
         */
        private var installDownloadedUpdateButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Default.SystemUpdate,
                contentDescription = null,
                tint = TextWhite
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "\u0627\u0643\u062a\u0645\u0644 \u0627\u0644\u062a\u0646\u0632\u064a\u0644 - \u062a\u062b\u0628\u064a\u062a \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0622\u0646 \ud83d\udcf2",
                color = TextWhite,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * Same string, color and weight as retryButtonContent. The size is inherited from the
         * ambient style.
         */
        private var retryUpdateButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \ud83d\udd04",
                color = SlateDarkBackground,
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * Same string, 12 sp size and AmberPrimary color as openInBrowserButtonContent.
         */
        private var openUpdateInBrowserButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u0641\u062a\u062d \u0648\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u0631\u0627\u0628\u0637 \u0639\u0628\u0631 \u0627\u0644\u0645\u062a\u0635\u0641\u062d \ud83c\udf10",
                color = AmberPrimary,
                fontSize = 12.sp
            )
        }

        /**
         * A Column with 18 dp padding on every side. CenterHorizontally centers each child's box
         * within the column's width.
         */
        private var upToDateCard: @Composable () -> Unit = {
            Column(
                modifier = Modifier.padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A 36 dp icon tinted GreenSuccess, larger than any icon in the button contents;
                // it is decorative, with a null description.
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = GreenSuccess
                )
                // A 10 dp vertical gap between the icon and the title.
                Spacer(modifier = Modifier.height(10.dp))
                // The title is bold 15 sp TextWhite.
                Text(
                    text = "\u062a\u0637\u0628\u064a\u0642\u0643 \u0645\u062d\u062f\u062b \u0628\u0627\u0644\u0643\u0627\u0645\u0644!",
                    color = TextWhite,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // A 4 dp gap keeps the body text close to the title.
                Spacer(modifier = Modifier.height(4.dp))
                // The column only centers the Text box, so textAlign Center is needed to center
                // each wrapped line inside it. An 18 sp lineHeight on 12 sp text gives 1.5×
                // spacing.
                Text(
                    text = "\u0623\u0646\u062a \u062a\u0633\u062a\u062e\u062f\u0645 \u0622\u062e\u0631 \u0648\u0623\u0641\u0636\u0644 \u0625\u0635\u062f\u0627\u0631 \u0645\u0633\u062a\u0642\u0631 \u0645\u0646 \u0645\u0646\u0635\u0629 SampleApp. \u0644\u0627 \u062a\u0648\u062c\u062f \u062a\u062d\u062f\u064a\u062b\u0627\u062a \u062c\u062f\u064a\u062f\u0629 \u0645\u062a\u0648\u0641\u0631\u0629 \u0641\u064a \u0627\u0644\u0648\u0642\u062a \u0627\u0644\u0631\u0627\u0647\u0646.",
                    color = TextGray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )
            }
        }

        /**
         * The Row has 14 dp padding. Alignment.Top aligns the icon with the top of the two-text
         * column, next to the heading's first line, rather than centering it on the column's full
         * height.
         */
        private var securityNotice: @Composable () -> Unit = {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A 20 dp amber icon with a null description, so it is not announced.
                Icon(
                    Icons.Default.Security,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = AmberPrimary
                )
                // A 10 dp horizontal gap between the icon and the texts.
                Spacer(modifier = Modifier.width(10.dp))
                // The Row measures children in order, so this Column gets the width left after the
                // 20 dp icon and 10 dp spacer. Both texts wrap within that width.
                Column {
                    // The heading is bold 13 sp TextWhite.
                    Text(
                        text = "\u0623\u0645\u0627\u0646 \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u0627\u062a \u0648\u062d\u0641\u0638 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \ud83d\udd12",
                        color = TextWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A 4 dp gap between the heading and the body.
                    Spacer(modifier = Modifier.height(4.dp))
                    // The body is 11 sp TextGray with a 16 sp lineHeight, about 1.45× its size.
                    Text(
                        text = "\u062c\u0645\u064a\u0639 \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u0627\u062a \u0645\u0648\u062b\u0642\u0629 \u0648\u0645\u062d\u0645\u064a\u0629 \u0628\u0634\u0647\u0627\u062f\u0629 \u0627\u0644\u0623\u0645\u0627\u0646 \u0627\u0644\u0631\u0633\u0645\u064a\u0629\u060c \u0648\u062a\u062a\u0645 \u0628\u0633\u0644\u0627\u0633\u0629 \u062a\u0627\u0645\u0629 \u062f\u0648\u0646 \u0627\u0644\u062a\u0623\u062b\u064a\u0631 \u0639\u0644\u0649 \u062d\u0633\u0627\u0628\u0643 \u0623\u0648 \u0635\u0641\u062d\u0627\u062a\u0643 \u0623\u0648 \u0627\u0644\u0645\u0646\u062a\u062c\u0627\u062a \u0627\u0644\u0645\u0641\u0636\u0644\u0629.",
                        color = TextGray,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                }
            }
        }

        /**
         * Each getter returns whatever its private property currently holds. Callers use these
         * names, so renaming a getter means updating them, while the private names can change
         * freely.
         */
        internal val `lambda$_1113242864`: @Composable RowScope.() -> Unit
            get() = retryButtonContent

        /**
         * Returns openInBrowserButtonContent, which renders the same as the content from
         * `lambda$1167625065`.
         */
        internal val `lambda$_1153734194`: @Composable RowScope.() -> Unit
            get() = openInBrowserButtonContent

        internal val `lambda$_1177049044`: @Composable () -> Unit
            get() = fillCurrentVersionLabel

        internal val `lambda$_1493162415`: @Composable RowScope.() -> Unit
            get() = publishUpdateButtonContent

        /**
         * The only getter that returns emptyContent.
         */
        internal val `lambda$_1546840608`: @Composable () -> Unit
            get() = emptyContent

        internal val `lambda$_1552086553`: @Composable () -> Unit
            get() = apkUrlLabel

        internal val `lambda$_1576947817`: @Composable RowScope.() -> Unit
            get() = updateAndInstallNowButtonContent

        internal val `lambda$_1589928657`: @Composable RowScope.() -> Unit
            get() = updateLaterButtonContent

        internal val `lambda$_1768371627`: @Composable () -> Unit
            get() = versionNameLabel

        internal val `lambda$_1844353075`: @Composable () -> Unit
            get() = backIcon

        /**
         * Returns the centered CloudSync icon; note this differs from `lambda$348494901`, whose
         * button content also uses CloudSync but at 22 dp.
         */
        internal val `lambda$_267598265`: @Composable () -> Unit
            get() = checkingForUpdatesIcon

        internal val `lambda$_555258801`: @Composable RowScope.() -> Unit
            get() = downloadCompleteInstallNowButtonContent

        internal val `lambda$_891985013`: @Composable () -> Unit
            get() = updateTitleLabel

        internal val `lambda$_943917427`: @Composable RowScope.() -> Unit
            get() = downloadAndInstallUpdateButtonContent

        /**
         * Returns openUpdateInBrowserButtonContent, which is visually identical to the one from
         * `lambda$_1153734194`.
         */
        internal val `lambda$1167625065`: @Composable RowScope.() -> Unit
            get() = openUpdateInBrowserButtonContent

        internal val `lambda$1286467688`: @Composable () -> Unit
            get() = apkUrlPlaceholder

        internal val `lambda$1359535971`: @Composable () -> Unit
            get() = prepareNextVersionLabel

        /**
         * Returns the security notice Row, a full block rather than a single label or icon.
         */
        internal val `lambda$1406167794`: @Composable () -> Unit
            get() = securityNotice

        internal val `lambda$1558634740`: @Composable () -> Unit
            get() = fileSizeLabel

        /**
         * Returns the Refresh icon with the "Check For Updates" description; `lambda$411388265`
         * returns the one described as "Refresh".
         */
        internal val `lambda$1743529950`: @Composable () -> Unit
            get() = checkForUpdatesIcon

        internal val `lambda$18554581`: @Composable RowScope.() -> Unit
            get() = installDownloadedUpdateButtonContent

        internal val `lambda$348494901`: @Composable RowScope.() -> Unit
            get() = searchForUpdatesButtonContent

        /**
         * Returns the centered up-to-date card column.
         */
        internal val `lambda$400609414`: @Composable () -> Unit
            get() = upToDateCard

        internal val `lambda$411388265`: @Composable () -> Unit
            get() = refreshIcon

        internal val `lambda$456154448`: @Composable () -> Unit
            get() = releaseNotesLabel

        /**
         * Returns retryUpdateButtonContent, which renders the same as the content from
         * `lambda$_1113242864`.
         */
        internal val `lambda$625148138`: @Composable RowScope.() -> Unit
            get() = retryUpdateButtonContent

        /**
         * Returns versionCodeLabel, an unstyled field label.
         */
        internal val `lambda$75975916`: @Composable () -> Unit
            get() = versionCodeLabel
    }
}
