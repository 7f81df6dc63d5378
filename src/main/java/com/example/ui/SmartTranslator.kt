/*
 * Translates short listing text between Arabic, Turkish and English. It first tries an HTTP
 * request to a public web translation endpoint, then falls back to an in-memory phrase table and
 * word maps when that request fails or yields nothing usable. translateAsync runs on the IO
 * dispatcher and reads a shared cache keyed by trimmed text plus target code. It skips the work
 * when the detected source already equals the target, and it stores whichever result it returns.
 * translateOffline and translate are synchronous and touch neither the network nor the cache.
 * detectLanguage gives both paths a two-letter code chosen from character counts.
 */
package com.example.ui

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * A single process-wide instance, so the HTTP client, the cache and the tables are shared by every
 * caller and every coroutine.
 */
object SmartTranslator {
    // Google Translate API (free endpoint) with offline phrasebook fallback

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Keys look like "Otel_ar". This is a concurrent map because translateAsync callers can write
     * to it from several IO threads at once.
     */
    private val cache = ConcurrentHashMap<String, String>()

    // High quality curated phrase book for common business listings
    private val phraseDictionary = listOf(
        // Hotel / Turizm
        Triple("فندق فاخر مع خدمات ممتازة", "Mükemmel hizmetlere sahip lüks otel", "Luxury hotel with excellent services"),
        // Restaurant / Dining
        Triple("مطعم مأكولات شهية ووجبات سريعة", "Lezzetli yemekler ve fast food restoranı", "Delicious food and fast food restaurant"),
        // Clothing / Fashion
        Triple("أفضل عروض وتخفيضات الملابس", "En iyi giyim fırsatları ve indirimleri", "Best clothing deals and discounts"),
        // Pharmacy / Healthcare
        Triple("صيدلية تقدم أفضل الأدوية والمستلزمات الطبية", "En iyi ilaç ve tıbbi malzemeleri sunan eczane", "Pharmacy providing the best medicines and medical supplies"),
        // Salon / Barber
        Triple("صالون حلاقة وتجميل رجالي ونسائي", "Bay ve bayan kuaför ve güzellik salonu", "Men's and women's barber and beauty salon"),
        // Coffee / Cafe
        Triple("أفضل المشروبات والقهوة الساخنة والباردة", "En iyi sıcak ve soğuk kahve ve içecekler", "Best hot and cold coffee and beverages"),
        // Car Maintenance / Auto
        Triple("خدمات صيانة وتصليح السيارات", "Oto bakım ve tamir servisleri", "Car maintenance and repair services"),
        // Mobile / Tech
        Triple("بيع وصيانة الموبايلات والالكترونيات", "Cep telefonu ve elektronik satış ve tamiri", "Mobile phone and electronics sales and repair"),
        // Job / Career
        Triple("فرصة عمل شاغرة براتب مجزي", "Dolgun maaşlı açık iş ilanı fırsatı", "Job vacancy opportunity with rewarding salary"),
        // General common
        Triple("منتج عالي الجودة متوفر الآن", "Yüksek kaliteli ürün şimdi mevcut", "High quality product available now"),
        Triple("توصيل سريع لكافة المناطق", "Tüm bölgelere hızlı teslimat", "Fast delivery to all areas"),
        Triple("مفتوح 24 ساعة طوال الأسبوع", "Haftanın her günü 24 saat açık", "Open 24 hours all week"),
        Triple("السبت - الخميس: 9:00 ص - 10:00 م", "Cumartesi - Perşembe: 09:00 - 22:00", "Saturday - Thursday: 9:00 AM - 10:00 PM"),
        Triple("عرض خاص لفترة محدودة", "Sınırlı süre için özel teklif", "Special offer for a limited time"),
        Triple("أسعار مناسبة ومنافسة", "Uygun ve rekabetçi fiyatlar", "Affordable and competitive prices")
    )

    // Regional local fallback wordmap
    private val wordMapArToTr = mapOf(
        "فندق" to "Otel",
        "مطعم" to "Restoran",
        "كافيه" to "Kafe",
        "صيدلية" to "Eczane",
        "حلاق" to "Kuaför",
        "ملابس" to "Giyim",
        "أزياء" to "Moda",
        "أحذية" to "Ayakkabı",
        "سيارات" to "Otomobil",
        "موبايل" to "Telefon",
        "وظائف" to "İş İlanları",
        "ماركت" to "Market",
        "وجبة" to "Yemek",
        "كباب" to "Kebap",
        "شاورما" to "Döner",
        "قهوة" to "Kahve",
        "شاي" to "Çay",
        "حلويات" to "Tatlılar",
        "عطور" to "Parfüm",
        "مكياج" to "Makyaj",
        "دواء" to "İlaç",
        "مستشفى" to "Hastane",
        "طبيب" to "Doktor",
        "سياحة" to "Turizm",
        "حجز" to "Rezervasyon",
        "تأجير" to "Kiralık",
        "بيع" to "Satılık",
        "جديد" to "Yeni",
        "عرض" to "Teklif",
        "سعر" to "Fiyat",
        "متوفر" to "Mevcut",
        "مغلق" to "Kapalı",
        "مفتوح" to "Açık",
        "توصيل" to "Teslimat",
        "خدمة" to "Hizmet",
        "جودة" to "Kalite",
        "أفضل" to "En iyi",
        "فاخر" to "Lüks",
        "سريع" to "Hızlı",
        "يومي" to "Günlük",
        "شهري" to "Aylık",
        "راتب" to "Maaş",
        "عمل" to "İş",
        "فرصة" to "Fırsat",
        "نينوى" to "Ninova",
        "الموصل" to "Musul",
        "العراق" to "Irak",
        "هاتف" to "Telefon"
    )

    /**
     * Keys are lowercase and often appear twice, with and without Turkish letters, so input typed
     * in plain ASCII (for example "kapali") still matches. Values may hold two alternatives
     * separated by " / ".
     */
    private val wordMapTrToAr = mapOf(
        "otel" to "فندق",
        "restoran" to "مطعم",
        "lokanta" to "مطعم",
        "kafe" to "كافيه",
        "eczane" to "صيدلية",
        "kuafor" to "حلاق / كوافير",
        "kuaför" to "حلاق / كوافير",
        "berber" to "حلاق",
        "giyim" to "ملابس",
        "elbise" to "فستان / ملابس",
        "ayakkabi" to "أحذية",
        "ayakkabı" to "أحذية",
        "araba" to "سيارة",
        "oto" to "سيارات",
        "tamir" to "تصليح وصيانة",
        "telefon" to "هاتف / موبايل",
        "is" to "وظيفة / عمل",
        "iş" to "وظيفة / عمل",
        "ilan" to "إعلان",
        "market" to "ماركت / متجر",
        "yemek" to "طعام / وجبة",
        "kebap" to "كباب",
        "doner" to "شاورما / دونر",
        "döner" to "شاورما / دونر",
        "kahve" to "قهوة",
        "cay" to "شاي",
        "çay" to "شاي",
        "tatli" to "حلويات",
        "tatlı" to "حلويات",
        "parfum" to "عطور",
        "parfüm" to "عطور",
        "ilac" to "دواء",
        "ilaç" to "دواء",
        "hastane" to "مستشفى",
        "doktor" to "طبيب",
        "turizm" to "سياحة",
        "rezervasyon" to "حجز",
        "kiralik" to "للإيجار",
        "kiralık" to "للإيجار",
        "satilik" to "للبيع",
        "satılık" to "للبيع",
        "yeni" to "جديد",
        "fiyat" to "السعر",
        "mevcut" to "متوفر",
        "kapali" to "مغلق",
        "kapalı" to "مغلق",
        "acik" to "مفتوح",
        "açık" to "مفتوح",
        "hizmet" to "خدمة",
        "kalite" to "جودة",
        "luks" to "فاخر",
        "lüks" to "فاخر",
        "hizli" to "سريع",
        "hızlı" to "سريع",
        "maas" to "راتب",
        "maaş" to "راتب"
    )

    /**
     * Keys are lowercase. This map is also consulted whenever the target is Arabic, whatever
     * source was detected.
     */
    private val wordMapEnToAr = mapOf(
        "hotel" to "فندق",
        "restaurant" to "مطعم",
        "cafe" to "كافيه",
        "pharmacy" to "صيدلية",
        "barber" to "حلاق",
        "salon" to "صالون تجميل",
        "clothes" to "ملابس",
        "fashion" to "أزياء",
        "shoes" to "أحذية",
        "car" to "سيارة",
        "auto" to "سيارات",
        "repair" to "تصليح",
        "phone" to "موبايل",
        "mobile" to "هاتف",
        "job" to "وظيفة",
        "jobs" to "وظائف",
        "market" to "ماركت",
        "food" to "طعام / وجبة",
        "kebab" to "كباب",
        "shawarma" to "شاورما",
        "coffee" to "قهوة",
        "tea" to "شاي",
        "sweets" to "حلويات",
        "perfume" to "عطور",
        "medicine" to "دواء",
        "hospital" to "مستشفى",
        "doctor" to "طبيب",
        "tourism" to "سياحة",
        "booking" to "حجز",
        "rent" to "إيجار",
        "sale" to "للبيع",
        "new" to "جديد",
        "price" to "السعر",
        "available" to "متوفر",
        "closed" to "مغلق",
        "open" to "مفتوح",
        "delivery" to "توصيل",
        "service" to "خدمة",
        "quality" to "جودة",
        "luxury" to "فاخر",
        "fast" to "سريع",
        "salary" to "راتب"
    )

    // Detect actual language of the given text
    fun detectLanguage(text: String): String {
        // Counts characters in the Unicode Arabic block U+0600 to U+06FF, which includes Arabic
        // digits and punctuation.
        val arabicChars = text.count { it.code in 0x0600..0x06FF }
        // Only letters specific to Turkish count here, so Turkish written in plain ASCII is
        // classed as English.
        val turkishChars = text.count { it in listOf('ç', 'Ç', 'ğ', 'Ğ', 'ı', 'İ', 'ö', 'Ö', 'ş', 'Ş', 'ü', 'Ü') }
        
        return when {
            // Arabic needs at least a quarter of the length, using integer division. For example,
            // a 12-character text with 3 Arabic characters gives 12 / 4 = 3 and counts as "ar". A
            // 20-character text with 2 Arabic characters and one 'ş' falls through to "tr".
            arabicChars > 0 && arabicChars >= text.length / 4 -> "ar"
            turkishChars > 0 -> "tr"
            else -> "en"
        }
    }

    /**
     * Runs on Dispatchers.IO because the HTTP call below blocks its thread until it finishes or
     * hits the 5-second timeouts.
     */
    suspend fun translateAsync(text: String, targetLang: String = "ar"): String = withContext(Dispatchers.IO) {
        // Blank input comes back unchanged and is not cached.
        if (text.isBlank()) return@withContext text
        // The key uses the trimmed text, so " Otel" and "Otel" share an entry, while detection and
        // the request still see the untrimmed text.
        val cacheKey = "${text.trim()}_$targetLang"
        cache[cacheKey]?.let { return@withContext it }

        val srcLang = detectLanguage(text)
        // Returns the input uncached when it is already in the target language. detectLanguage
        // only yields ar, tr or en, so any other target code always goes on to translation.
        if (srcLang == targetLang) return@withContext text

        try {
            // Form encoding turns spaces into '+' and percent-encodes the Arabic and Turkish bytes
            // as UTF-8.
            val encodedText = URLEncoder.encode(text, "UTF-8")
            // The source is sent as auto, so the server detects it itself; the local detection
            // above only decides whether to skip the request.
            val url = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=$targetLang&dt=t&q=$encodedText"
            
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0")
                .get()
                .build()
                
            // Any exception here, such as a timeout or an unreachable host, is caught below and
            // leads to the offline path.
            val resp = httpClient.newCall(req).execute()
            if (resp.isSuccessful) {
                // The body is read fully before the response is closed. A missing body becomes "",
                // which fails the '[' check and so falls back offline.
                val body = resp.body?.string() ?: ""
                resp.close()
                // Only a JSON array body is parsed. The translated text is expected in element 0
                // as a list of segments.
                if (body.startsWith("[")) {
                    val jsonArray = JSONArray(body)
                    val sentences = jsonArray.optJSONArray(0)
                    if (sentences != null && sentences.length() > 0) {
                        val sb = StringBuilder()
                        // Joins element 0 of each segment in order. For example, segments ["Hello
                        // ", ...] and ["world", ...] give "Hello world". Segments that are not
                        // arrays are skipped.
                        for (i in 0 until sentences.length()) {
                            val part = sentences.optJSONArray(i)
                            if (part != null) {
                                sb.append(part.optString(0, ""))
                            }
                        }
                        val translated = sb.toString().trim()
                        // Only a non-blank result is cached and returned. An empty parse drops
                        // through to the offline translation.
                        if (translated.isNotBlank()) {
                            cache[cacheKey] = translated
                            return@withContext translated
                        }
                    }
                }
            } else {
                // Closes the unsuccessful response so its connection is released before the
                // fallback runs.
                resp.close()
            }
        } catch (e: Exception) {
            // ignore, fall back to offline translator
        }

        // Fallback to custom offline translation
        val offlineResult = translateOffline(text, targetLang)
        // The fallback is cached under the same key, so later calls with this text and target
        // return it without trying the network again.
        cache[cacheKey] = offlineResult
        return@withContext offlineResult
    }

    /**
     * Tries a whole-phrase match first, then word-by-word substitution. Words without a mapping
     * keep their original form.
     */
    fun translateOffline(text: String, targetLang: String = "ar"): String {
        if (text.isBlank()) return text
        val srcLang = detectLanguage(text)

        // 1. Check high-quality direct dictionary
        for (triple in phraseDictionary) {
            // The whole trimmed text must equal one column of a row, ignoring case; a substring
            // does not match. The first matching row wins, whichever column it matched.
            if (text.trim().equals(triple.first.trim(), ignoreCase = true) || 
                text.trim().equals(triple.second.trim(), ignoreCase = true) || 
                text.trim().equals(triple.third.trim(), ignoreCase = true)) {
                // Any target other than "tr" or "en" gets the Arabic column.
                return when (targetLang) {
                    "tr" -> triple.second
                    "en" -> triple.third
                    else -> triple.first
                }
            }
        }

        // 2. Map terms word by word
        val words = text.split(" ")
        // Splitting on single spaces keeps the empty strings between repeated spaces, so joining
        // with " " restores the original spacing.
        val translatedWords = words.map { w ->
            val cleanWord = w.filter { it.isLetterOrDigit() }.lowercase()
            // The branches are checked in order. Arabic to Turkish uses the Arabic map, and any
            // Arabic target tries the Turkish map and then the English map. Other pairs, such as
            // Turkish to English, leave the word unchanged.
            val translated = when {
                srcLang == "ar" && targetLang == "tr" -> wordMapArToTr[cleanWord] ?: w
                targetLang == "ar" -> wordMapTrToAr[cleanWord] ?: (wordMapEnToAr[cleanWord] ?: w)
                srcLang == "en" && targetLang == "ar" -> wordMapEnToAr[cleanWord] ?: w
                else -> w
            }
            // When the word carried punctuation, only the letter part is replaced, so "Otel,"
            // becomes "فندق,". The case-insensitive match lets the lowercase key find "Otel". A
            // word made only of punctuation gives an empty key that never matches, so it stays as
            // it is.
            if (translated != w && w != cleanWord) {
                w.replace(cleanWord, translated, ignoreCase = true)
            } else {
                translated
            }
        }

        val joined = translatedWords.joinToString(" ")
        // Falls back to the original text if the joined result is blank.
        return if (joined.isNotBlank()) joined else text
    }

    // Synchronous offline translation
    fun translate(text: String, targetLang: String = "ar"): String {
        // Same result as translateOffline; it never uses the network or the cache.
        return translateOffline(text, targetLang)
    }
}
