package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AmberPrimary

/** What the app collects, why, and the user's rights. */
@Composable
fun PrivacyPolicyScreen(viewModel: MainViewModel) {
    Scaffold(
        topBar = {
            BackTopBar("سياسة الخصوصية", viewModel)
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            InfoSection(
                "البيانات التي نجمعها",
                "الاسم واسم المستخدم والبريد الإلكتروني والصورة الشخصية والنبذة التي تدخلها في ملفك، وبيانات الصفحات والمنتجات والوظائف التي تنشرها، وموقعك التقريبي عند السماح بذلك لعرض أقرب المتاجر."
            )
            InfoSection(
                "كيف نستخدم بياناتك",
                "لتشغيل حسابك وعرض صفحاتك ومنتجاتك للمستخدمين، وإرسال الإشعارات، والرد على رسائلك للدعم الفني، وحماية المنصة من الإساءة ومراجعة البلاغات."
            )
            InfoSection(
                "حماية البيانات",
                "تُحفظ كلمة المرور لدى خدمة المصادقة فقط ولا نطّلع عليها، وتُخفى البيانات الحساسة من سجلات الأخطاء، ولا نبيع بياناتك لأي طرف."
            )
            InfoSection(
                "حقوقك",
                "يمكنك تعديل ملفك الشخصي وتغيير بريدك الإلكتروني وكلمة المرور، وحذف سجل محادثاتك، وحذف حسابك نهائياً من إعدادات الحساب."
            )
            InfoSection(
                "التواصل معنا",
                "لأي استفسار عن الخصوصية تواصل مع فريق الدعم من شاشة الدعم الفني."
            )
        }
    }
}

/** A titled paragraph of the privacy policy and about pages. */
@Composable
fun InfoSection(title: String, body: String) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = AmberPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(body, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}
