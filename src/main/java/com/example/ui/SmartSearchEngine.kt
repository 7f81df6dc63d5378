package com.example.ui

object SmartSearchEngine {

    // نُخبة من المرادفات البحثية الاحترافية باللغات (العربية، التركية، الإنجليزية)
    // يتم توحيد الكلمات ضمن القاموس قبل القيام بأي مطابقة نصية ذكية.
    private val synonymClusters = listOf(
        // 🏨 الفنادق والمنتجعات والسياحة
        setOf("فندق", "فنادق", "اوتيل", "هوتيل", "سياحه", "سياحي", "منتجع", "منتجعات", "otel", "hotel", "hotels", "motel", "resort"),

        // 🍽️ المطاعم والمقاهي والوجبات
        setOf("مطعم", "مطاعم", "اكل", "طعام", "وجبات", "وجبه", "غداء", "عشاء", "فطور", "مشاوي", "restoran", "lokanta", "yemek", "restaurant", "food", "dining"),
        setOf("كباب", "شاورما", "دونر", "قص", "لحم", "دجاج", "برجر", "همبرغر", "بيتزا", "kebap", "kebab", "doner", "burger", "pizza"),
        setOf("كافيه", "كافيهات", "مقهى", "مقاهي", "قهوه", "كوفي", "شاي", "حلويات", "حلوى", "بقلاوه", "كيك", "kafe", "cafe", "coffee", "tea", "baklava", "cake"),

        // 👗 الملابس والأزياء والماركات
        setOf("ملابس", "ازياء", "موضه", "فساتين", "فستان", "بدله", "قميص", "بنطلون", "جينز", "تيشيرت", "بوتيك", "giyim", "elbise", "clothes", "fashion", "dress", "boutique"),

        // 👞 الأحذية والشنط والإكسسوارات
        setOf("احذيه", "حذاء", "بوط", "شوز", "حقائب", "حقيبه", "شنط", "شنطه", "ساعات", "نظارات", "ayakkabi", "canta", "shoes", "shoe", "bag", "bags", "watch"),

        // 💊 الصيدليات، الطب، المستشفيات
        setOf("صيدليه", "صيدليات", "دواء", "ادويه", "علاج", "مستشفى", "مستشفيات", "عياده", "عيادات", "دكتور", "طبيب", "eczane", "ilac", "hastane", "pharmacy", "medicine", "doctor", "clinic"),

        // 💇‍♂️ الحلاقة، التجميل، الصالونات
        setOf("حلاق", "حلاقه", "صالون", "كوافير", "تجميل", "عنايه", "مكياج", "عطور", "عطر", "kuafor", "berber", "salon", "barber", "beauty", "perfume", "cosmetics"),

        // 🚗 السيارات، التصليح، الصيانة، الغسيل
        setOf("سيارات", "سياره", "تصليح", "صيانه", "ميكانيك", "غسيل سيارات", "تأجير", "ايجار", "قطع غيار", "اطارات", "بنشر", "araba", "oto", "tamir", "car", "cars", "auto", "repair"),

        // 📱 الموبايلات والإلكترونيات والكمبيوتر
        setOf("موبايل", "موبايلات", "هواتف", "هاتف", "تلفون", "ايفون", "سامسونج", "لابتوب", "كمبيوتر", "حاسوب", "telefon", "bilgisayar", "laptop", "phone", "mobile", "phones", "tech"),
        setOf("شاحن", "شواحن", "شاحنه", "كيبل", "كابل", "شاحن اصلي", "sarj", "sarj aleti", "kablo", "charger", "chargers", "cable"),
        setOf("كفر", "كفرات", "جراب", "حافظه", "بيت موبايل", "kilif", "cover", "case"),

        // 🛠️ وظائف وعمل وإعلانات
        setOf("وظائف", "وظيفه", "عمل", "فرصه عمل", "عمال", "شغل", "توظيف", "is", "is ilani", "job", "jobs", "hiring", "work"),

        // 🛍️ سوبر ماركت وبقالة
        setOf("ماركت", "سوبرماركت", "سوق", "بقاله", "دكان", "تسوق", "مواد غذائيه", "market", "supermarket", "grocery", "groceries", "shop"),

        // 🏠 عقارات وشقق وتطيير
        setOf("عقارات", "عقار", "شقه", "شقق", "بيت", "منزل", "ايجار", "بيع", "شراء", "emlak", "ev", "daire", "real estate", "house", "apartment")
    )

    /**
     * دالة التطبيع (Normalization) الذكية والمتقدمة
     * تعمل على حذف التشكيل العربي، الحركات، توحيد الألفات والياءات والتاءات،
     * وإلغاء حساسية حالة الأحرف (Lowercase/Uppercase) والأحرف التركية الخاصة
     */
    fun normalize(text: String): String {
        if (text.isBlank()) return ""
        val cleaned = StringBuilder(text.length)
        val lower = text.lowercase()

        for (char in lower) {
            when (char) {
                'ي', 'ى' -> cleaned.append('ي')
                'أ', 'إ', 'آ', 'ٱ' -> cleaned.append('ا')
                'ة' -> cleaned.append('ه')
                'ؤ' -> cleaned.append('و')
                'ئ' -> cleaned.append('ي')
                'ء' -> cleaned.append('ء')

                // التركية
                'ı' -> cleaned.append('i') // يتم ترجمة ı لتكتب كـ i في النص المطبع
                'İ' -> cleaned.append('i')
                'ş' -> cleaned.append('s')
                'ç' -> cleaned.append('c')
                'ö' -> cleaned.append('o')
                'ü' -> cleaned.append('u')
                'ğ' -> cleaned.append('g')

                // حرف التشكيل وعلامات التنسيق الواسعة
                '\u0307' -> {} // the dot that lowercasing the Turkish 'İ' leaves after the 'i'
                'ً', 'ٌ', 'ٍ', 'َ', 'ِ', 'ُ', 'ْ', 'ّ', 'ٰ', 'ـ' -> {
                    // حذف هذه الأحرف كلياً لضمان مطابقة "مِنْزِلْ" مع "منزل"
                }

                else -> {
                    // Any other symbol becomes a space, so words joined by punctuation split into
                    // separate words.
                    if (char.isLetterOrDigit() || char.isWhitespace()) {
                        cleaned.append(char)
                    } else {
                        // إضافة مسافة بدلاً من علامات الترقيم الملتصقة
                        cleaned.append(' ')
                    }
                }
            }
        }
        
        // إزالة المسافات الزائدة المتتابعة وتنسيق المسافات
        return cleaned.toString().replace("\\s+".toRegex(), " ").trim()
    }

    /**
     * توليد قائمة شاملة من الكلمات المفتاحية والمرادفات بناءً على كلمة البحث
     */
    fun expandSearchTokens(rawQuery: String): Set<String> {
        val normQuery = normalize(rawQuery)
        if (normQuery.isBlank()) return emptySet()

        // تقسيم لمُقاطع وكلمات مفردة إن وجدت
        val tokens = normQuery.split(" ").filter { it.isNotBlank() }.toMutableSet()
        
        // إضافة الاستعلام المطبع ككل كمرادف وكيان مرجعي
        tokens.add(normQuery)

        val expanded = mutableSetOf<String>()
        expanded.addAll(tokens)

        // البحث في القاموس عن أي تطابق ضمن الـ Clusters
        tokens.forEach { token ->
            val normalizedToken = normalize(token)
            synonymClusters.forEach { cluster ->
                // نقوم بتطبيع كلمات القاموس في الحال لمقارنتها بدقة عالية
                val normalizedCluster = cluster.map { normalize(it) }
                // A word listed in more than one cluster, such as "ايجار", pulls in the synonyms
                // of every cluster that contains it.
                if (normalizedCluster.contains(normalizedToken)) {
                    // إضافة جميع المرادفات الأخرى إلى نطاق البحث المعرفة
                    expanded.addAll(normalizedCluster)
                }
            }
        }

        return expanded
    }

    /**
     * إيجاد مطابقة ذكية متعددة الطبقات
     */
    fun matches(query: String, vararg targets: String?): Boolean {
        val cleanQuery = normalize(query)
        // An empty or symbol-only query matches every item.
        if (cleanQuery.isBlank()) return true

        // Null fields are dropped and the rest are joined with spaces, so a query can match across
        // two fields.
        val combinedTarget = normalize(targets.filterNotNull().joinToString(" "))
        // When every field is null or blank, nothing can match.
        if (combinedTarget.isBlank()) return false

        // 1. مطابقة سريعة مباشرة (Exact/Contains text)
        if (combinedTarget.contains(cleanQuery)) {
            return true
        }

        // 2. مطابقة الكلمات المتعددة (Words Search)
        val queryWords = cleanQuery.split(" ").filter { it.isNotBlank() }
        val targetWords = combinedTarget.split(" ").filter { it.isNotBlank() }
        
        // توليد مرادفات كلمة البحث بأكملها
        val searchTokens = expandSearchTokens(cleanQuery)

        // إذا كان الاستعلام كلمة واحدة
        if (queryWords.size == 1) {
            val q = queryWords[0]
            
            // فحص الكلمات الجزئية داخل الكلمات
            val isPartialMatch = targetWords.any { tWord ->
                tWord == q || tWord.startsWith(q) || tWord.contains(q)
            }
            if (isPartialMatch) return true

            // فحص المرادفات (كلمة تؤدي إلى كلمة أخرى ضمن الـ Cluster)
            val isSynonymMatch = searchTokens.any { syn ->
                syn.length >= 3 && targetWords.any { tWord -> tWord == syn || tWord.startsWith(syn) }
            }
            if (isSynonymMatch) return true

            // دعم بسيط لخوارزمية الأخطاء الإملائية (Fuzzy Search / Levenshtein Small Distance)
            // يسمح بخطأ في حرف واحد (أو حرفين للكلمات الأطول من 5 أحرف) إذا كان طول الكلمة 4 أحرف أو أكثر
            if (q.length >= 4) {
                val hasTypoMatch = targetWords.any { tWord ->
                    tWord.length >= 4 && isFuzzyMatch(q, tWord)
                }
                if (hasTypoMatch) return true
            }

            return false
        }

        // إذا كان الاستعلام جملة أو عدة كلمات، نتأكد أن كل مقطع له مكان (حتى ولو جزئياً/مرادفاً)
        return queryWords.all { word ->
            val wordTokens = expandSearchTokens(word)
            targetWords.any { targetWrd ->
                targetWrd.contains(word) || 
                wordTokens.any { synWord -> targetWrd == synWord || (synWord.length >= 3 && targetWrd.contains(synWord)) } ||
                (word.length >= 4 && targetWrd.length >= 4 && isFuzzyMatch(word, targetWrd))
            }
        }
    }

    /**
     * خوارزمية Levenshtein Distance المبسطة جداً للبحث التقريبي (1 أو 2 Hops)
     */
    private fun isFuzzyMatch(s1: String, s2: String): Boolean {
        if (s1 == s2) return true
        // The limit is 2 only when both words are longer than 5 letters. "piza" against "pizza"
        // has one insertion and passes, while "hotle" against "hotel" costs 2 edits and fails with
        // limit 1.
        val maxDist = if (s1.length > 5 && s2.length > 5) 2 else 1
        // Edit distance is at least the length difference, so a larger gap can be rejected before
        // building the table.
        if (Math.abs(s1.length - s2.length) > maxDist) return false
        
        // Standard Levenshtein table: d[i][j] is the edit distance between the first i letters of
        // s1 and the first j letters of s2.
        val d = Array(s1.length + 1) { IntArray(s2.length + 1) }
        for (i in 0..s1.length) d[i][0] = i
        for (j in 0..s2.length) d[0][j] = j
        
        for (i in 1..s1.length) {
            for (j in 1..s2.length) {
                val cost = if (s1[i - 1] == s2[j - 1]) 0 else 1
                d[i][j] = minOf(
                    d[i - 1][j] + 1,
                    d[i][j - 1] + 1,
                    d[i - 1][j - 1] + cost
                )
            }
        }
        return d[s1.length][s2.length] <= maxDist
    }
}
