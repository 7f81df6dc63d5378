/*
 * Keeps a fixed in-code list of support contacts, each tagged with a platform type and a single
 * contact value.
 */
package com.example.data.database

/**
 * The support team's contacts shown until the server has support channels of its own.
 */
object AdminSupportConfig {
    enum class PlatformType { TELEGRAM, INSTAGRAM, WHATSAPP, EMAIL, PHONE }

    /**
     * Holds one display name for each language, with contactValue as the handle, number or address
     * for its platform.
     */
    data class SupportContact(
        val nameAr: String,
        val nameEn: String,
        val nameTr: String,
        val platform: PlatformType,
        val contactValue: String
    )

    /**
     * Five entries in a fixed order; the WhatsApp and Phone entries hold the same number.
     */
    val supportContacts = listOf(
        SupportContact("تيليجرام", "Telegram", "Telegram", PlatformType.TELEGRAM, "support_team"),
        SupportContact("إنستغرام", "Instagram", "Instagram", PlatformType.INSTAGRAM, "support_team"),
        SupportContact("واتساب", "WhatsApp", "WhatsApp", PlatformType.WHATSAPP, "+9647700000000"),
        SupportContact("البريد الإلكتروني", "E-mail", "E-posta", PlatformType.EMAIL, "support@company.example"),
        SupportContact("الهاتف", "Phone", "Telefon", PlatformType.PHONE, "+9647700000000")
    )
}
