/*
 * Turns a platform name plus a user-entered handle, number or link into an Android intent and
 * starts it. Where a branch sets a package, that app is tried first, with a web or generic address
 * after it. launchSocialAppOrBrowser normalises the value per platform and passes each intent to
 * safeStartActivity. That helper retries once with an optional fallback URI and shows a Toast if
 * nothing handles it. No state is kept between calls.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * دالة ذكية لفتح الروابط/الأسماء الاجتماعية مباشرة في التطبيق المثبت لدى المستخدم
 * مع الحفاظ على الحماية ومنع سقوط التطبيق (crash-proof)
 */
fun launchSocialAppOrBrowser(context: Context, platform: String, rawValue: String) {
    // Trimming happens once, so every branch, the shared fallback and the Toast text see the same
    // value. A blank value returns before any intent is built, so nothing opens and no Toast
    // appears.
    val cleanVal = rawValue.trim()
    if (cleanVal.isBlank()) return

    try {
        // Upper-casing makes the match case-insensitive, so "whatsapp" and "WhatsApp" take the
        // same branch. Any other name goes to the else branch as a plain web link.
        when (platform.uppercase()) {
            "WHATSAPP" -> {
                // روابط مجموعات واتساب تُفتح كرابط مباشر، وإلا نستخرج الرقم من مسارات الويب (wa.me)
                if (cleanVal.contains("chat.whatsapp.com")) {
                    val url = if (cleanVal.startsWith("http")) cleanVal else "https://$cleanVal"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    safeStartActivity(context, cleanVal, intent, Uri.parse(url))
                    return
                }
                // The wa.me prefixes are removed first, then one leading plus, then every space
                // and dash, so "+966 50-123" becomes "96650123" for the phone parameter.
                val cleanNum = cleanVal.removePrefix("https://wa.me/")
                    .removePrefix("http://wa.me/")
                    .removePrefix("wa.me/")
                    .removePrefix("+")
                    .replace(" ", "")
                    .replace("-", "")
                // A value already starting with http is reused unchanged as the web address.
                // Otherwise the address is built from the cleaned number.
                val waUri = if (cleanVal.startsWith("http")) Uri.parse(cleanVal) else Uri.parse("https://wa.me/$cleanNum")
                // 1. محاولة بروتوكول مباشر لواتساب
                try {
                    val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?phone=$cleanNum")).apply {
                        // setPackage limits resolution to that one app, so startActivity throws
                        // when it is missing and control moves to the catch below.
                        setPackage("com.whatsapp")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(appIntent)
                    return
                } catch (e: Exception) {
                    // 2. محاولة رابط ويب wa.me
                    try {
                        val webIntent = Intent(Intent.ACTION_VIEW, waUri)
                        // safeStartActivity handles launch failures itself, retrying with waUri
                        // and then showing a Toast.
                        safeStartActivity(context, cleanVal, webIntent, waUri)
                        return
                    } catch (ex: Exception) {
                        // fallback
                    }
                }
            }
            "TELEGRAM" -> {
                // التعامل مع روابط الدعوات الخاصة بالتلجرام
                if (cleanVal.contains("joinchat") || cleanVal.contains("+")) {
                    val url = if (cleanVal.startsWith("http")) cleanVal else "https://t.me/${cleanVal.removePrefix("@")}"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    safeStartActivity(context, cleanVal, intent, Uri.parse(url))
                    return
                }
                val cleanUser = cleanVal.removePrefix("https://t.me/")
                    .removePrefix("http://t.me/")
                    .removePrefix("t.me/")
                    .removePrefix("@")
                    .trim()
                    .removeSuffix("/")
                // 1. بروتوكول خاص لتلجرام
                try {
                    val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$cleanUser")).apply {
                        setPackage("org.telegram.messenger")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(appIntent)
                    return
                } catch (e: Exception) {
                    // 2. أي تطبيق يدعم بروتوكول tg:// ثم رابط ويب t.me العادي
                    try {
                        // This retry drops setPackage, so any installed app handling the tg scheme
                        // may open it. If none does, safeStartActivity falls back to the https
                        // t.me address.
                        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$cleanUser"))
                        safeStartActivity(context, cleanVal, webIntent, Uri.parse(if (cleanVal.startsWith("http")) cleanVal else "https://t.me/$cleanUser"))
                        return
                    } catch (ex: Exception) {
                        // fallback
                    }
                }
            }
            "INSTAGRAM" -> {
                val cleanUser = cleanVal.removePrefix("https://instagram.com/")
                    .removePrefix("https://www.instagram.com/")
                    .removePrefix("http://instagram.com/")
                    .removePrefix("http://www.instagram.com/")
                    .removePrefix("@")
                    .trim()
                    .removeSuffix("/")
                // 1. رابط الإنستغرام الخاص بالتطبيق
                try {
                    // The _u address goes only to the package set below. Without that app,
                    // startActivity throws and the catch opens the web profile.
                    val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/$cleanUser")).apply {
                        setPackage("com.instagram.android")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(appIntent)
                    return
                } catch (e: Exception) {
                    // 2. رابط ويب عادي
                    try {
                        val webUri = Uri.parse(if (cleanVal.startsWith("http")) cleanVal else "https://instagram.com/$cleanUser")
                        val webIntent = Intent(Intent.ACTION_VIEW, webUri)
                        safeStartActivity(context, cleanVal, webIntent, webUri)
                        return
                    } catch (ex: Exception) {
                        // fallback
                    }
                }
            }
            "FACEBOOK" -> {
                // 1. رابط فيسبوك الخاص بالتطبيق
                try {
                    val fbWeb = if (cleanVal.startsWith("http")) cleanVal else "https://${if(cleanVal.startsWith("facebook.com")) cleanVal else "facebook.com/$cleanVal"}"
                    val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=$fbWeb")).apply {
                        setPackage("com.facebook.katana")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(appIntent)
                    return
                } catch (e: Exception) {
                    // 2. رابط ويب فيسبوك العادي
                    try {
                        // This repeats the fbWeb construction because fbWeb is scoped to the try
                        // block and is not visible here.
                        val webUri = if (cleanVal.startsWith("http")) {
                            Uri.parse(cleanVal)
                        } else {
                            Uri.parse("https://${if(cleanVal.startsWith("facebook.com")) cleanVal else "facebook.com/$cleanVal"}")
                        }
                        val webIntent = Intent(Intent.ACTION_VIEW, webUri)
                        safeStartActivity(context, cleanVal, webIntent, webUri)
                        return
                    } catch (ex: Exception) {
                        // fallback
                    }
                }
            }
            "TIKTOK" -> {
                val cleanUser = cleanVal.removePrefix("https://tiktok.com/@")
                    .removePrefix("https://www.tiktok.com/@")
                    .removePrefix("@")
                    .trim()
                val url = if (cleanVal.startsWith("http")) cleanVal else "https://tiktok.com/@$cleanUser"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                safeStartActivity(context, cleanVal, intent, Uri.parse(url))
                return
            }
            "SNAPCHAT" -> {
                val cleanUser = cleanVal.removePrefix("https://snapchat.com/add/")
                    .removePrefix("snapchat.com/add/")
                    .removePrefix("@")
                    .trim()
                val url = if (cleanVal.startsWith("http")) cleanVal else "https://snapchat.com/add/$cleanUser"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                safeStartActivity(context, cleanVal, intent, Uri.parse(url))
                return
            }
            "YOUTUBE" -> {
                val url = if (cleanVal.startsWith("http")) {
                    cleanVal
                } else {
                    val prefix = if (cleanVal.startsWith("youtube.com") || cleanVal.startsWith("youtu.be")) cleanVal else "youtube.com/$cleanVal"
                    "https://$prefix"
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                safeStartActivity(context, cleanVal, intent, Uri.parse(url))
                return
            }
            "EMAIL" -> {
                val mailto = if (cleanVal.startsWith("mailto:")) cleanVal else "mailto:$cleanVal"
                // SENDTO with a mailto URI targets mail apps. No fallback URI is passed, so a
                // failure shows the generic Toast.
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(mailto)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                safeStartActivity(context, cleanVal, intent)
                return
            }
            "PHONE" -> {
                val tel = if (cleanVal.startsWith("tel:")) cleanVal else "tel:$cleanVal"
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call. For example, "0501" becomes "tel:0501".
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(tel)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                safeStartActivity(context, cleanVal, intent)
                return
            }
            else -> {
                // رابط خارجي عادي
                val url = if (cleanVal.startsWith("http://") || cleanVal.startsWith("https://")) {
                    cleanVal
                } else {
                    "https://$cleanVal"
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                safeStartActivity(context, cleanVal, intent, Uri.parse(url))
                return
            }
        }
    } catch (e: Exception) {
        // fallback عام
    }

    // خطة احتياطية عامة في حال فشل كل ما سبق
    val fallbackUrl = if (cleanVal.startsWith("http://") || cleanVal.startsWith("https://")) cleanVal else "https://$cleanVal"
    safeStartActivity(context, cleanVal, Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
}

// دالة مساعدة لتأمين فتح النوايا وإلغاء الـ crash إذا لم يوجد تطبيق
private fun safeStartActivity(context: Context, cleanVal: String, intent: Intent, fallbackUri: Uri? = null) {
    // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, for example an
    // application context. Adding it to intents that already carry it changes nothing.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        // جرب fallback للمتصفح إذا توفر
        if (fallbackUri != null) {
            try {
                // The retry builds a fresh ACTION_VIEW intent on fallbackUri, so the original
                // action and any package restriction are dropped.
                val browserIntent = Intent(Intent.ACTION_VIEW, fallbackUri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(browserIntent)
            } catch (ex: Exception) {
                // Only this path puts the value into the message. Failures with no fallback URI
                // use the generic text below.
                Toast.makeText(context, "تعذر فتح الرابط: $cleanVal", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "تعذر فتح التطبيق المطلوب لهذا الرابط", Toast.LENGTH_SHORT).show()
        }
    }
}
