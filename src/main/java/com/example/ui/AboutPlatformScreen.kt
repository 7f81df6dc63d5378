package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.TextGray

/** What the platform is, what it offers, and the installed version. */
@Composable
fun AboutPlatformScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val version = remember { installedAppVersion(context) }
    Scaffold(
        topBar = {
            BackTopBar("عن المنصة", viewModel)
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(stringResource(R.string.app_name), color = AmberPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("الإصدار ${version.second} (${version.first})", color = TextGray, fontSize = 12.sp)
            InfoSection(
                "من نحن",
                "منصة عربية تجمع المتاجر والخدمات المحلية في أقسام واضحة، ليجد كل مستخدم ما يحتاجه بالقرب منه ويتواصل مع صاحب المتجر مباشرة."
            )
            InfoSection(
                "ماذا نقدم",
                "صفحات للمتاجر مع منتجاتها وأسعارها ووظائفها الشاغرة، وبحث ذكي وترتيب حسب الأقرب والأحدث والسعر، ومفضلة وإشعارات، وترجمة فورية للأوصاف."
            )
            InfoSection(
                "لأصحاب المتاجر",
                "أنشئ صفحتك مجاناً وأضف منتجاتك بصورها وخصائصها وانشر فرص العمل، وعدّل صفحتك أو أخفها متى شئت."
            )
            OutlinedButton(onClick = { viewModel.navigateTo(Screen.Support) }, modifier = Modifier.fillMaxWidth()) {
                Text("تواصل مع الدعم الفني")
            }
        }
    }
}
