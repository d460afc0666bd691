/*
 * Defines the int codes for QR code kinds and an annotation that lets lint check that an annotated
 * Int holds one of them. Payment-collection codes take 1 to 8, business-card codes take 33 to 46,
 * and three other kinds sit apart at 128, 144 and 145. Nothing here converts or checks values at
 * runtime.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Every constant below must be listed here, or lint will flag it when passed where FcQrCodeType is
 * expected.
 */
@IntDef(
    //收款码
    FcQrCodeType.COLLECTION_CODE_WECHAT,
    FcQrCodeType.COLLECTION_CODE_ALIPAY,
    FcQrCodeType.COLLECTION_CODE_PAYPAL,
    FcQrCodeType.COLLECTION_CODE_QQ,
    FcQrCodeType.COLLECTION_CODE_PAYTM,
    FcQrCodeType.COLLECTION_CODE_PHONE_PE,
    FcQrCodeType.COLLECTION_CODE_GPAY,
    FcQrCodeType.COLLECTION_CODE_BHIM,
    //名片
    FcQrCodeType.BUSINESS_CARD_WECHAT,
    FcQrCodeType.BUSINESS_CARD_ALIPAY,
    FcQrCodeType.BUSINESS_CARD_QQ,
    FcQrCodeType.BUSINESS_CARD_FACEBOOK,
    FcQrCodeType.BUSINESS_CARD_WHATSAPP,
    FcQrCodeType.BUSINESS_CARD_TWITTER,
    FcQrCodeType.BUSINESS_CARD_INSTAGRAM,
    FcQrCodeType.BUSINESS_CARD_FACEBOOK_MESSENGER,
    FcQrCodeType.BUSINESS_CARD_LINE,
    FcQrCodeType.BUSINESS_CARD_SNAPCHAT,
    FcQrCodeType.BUSINESS_CARD_SKYPE,
    FcQrCodeType.BUSINESS_CARD_EMAIL,
    FcQrCodeType.BUSINESS_CARD_PHONE,
    FcQrCodeType.BUSINESS_CARD_LINKEDIN,
    FcQrCodeType.NUCLEIC_ACID_CODE,
    FcQrCodeType.CULT_SIGN_IN,
    FcQrCodeType.MULTI_MEDIA,
)
/**
 * BINARY retention keeps the annotation in class files for lint, but it cannot be seen through
 * reflection at runtime.
 */
@Retention(AnnotationRetention.BINARY)
annotation class FcQrCodeType {
    companion object {
        //收款码
        const val COLLECTION_CODE_WECHAT = 1
        const val COLLECTION_CODE_ALIPAY = 2
        const val COLLECTION_CODE_PAYPAL = 3
        const val COLLECTION_CODE_QQ = 4
        const val COLLECTION_CODE_PAYTM = 5
        const val COLLECTION_CODE_PHONE_PE = 6
        const val COLLECTION_CODE_GPAY = 7
        const val COLLECTION_CODE_BHIM = 8

        //名片
        const val BUSINESS_CARD_WECHAT = 33
        const val BUSINESS_CARD_ALIPAY = 34
        const val BUSINESS_CARD_QQ = 35
        const val BUSINESS_CARD_FACEBOOK = 36
        const val BUSINESS_CARD_WHATSAPP = 37
        const val BUSINESS_CARD_TWITTER = 38
        const val BUSINESS_CARD_INSTAGRAM = 39
        const val BUSINESS_CARD_FACEBOOK_MESSENGER = 40
        const val BUSINESS_CARD_LINE = 41
        const val BUSINESS_CARD_SNAPCHAT = 42
        const val BUSINESS_CARD_SKYPE = 43
        const val BUSINESS_CARD_EMAIL = 44
        const val BUSINESS_CARD_PHONE = 45
        const val BUSINESS_CARD_LINKEDIN = 46

        /**
         * These three values fall outside both numbered groups, so range checks written for either
         * group will not match them.
         */
        const val NUCLEIC_ACID_CODE = 128
        const val CULT_SIGN_IN = 144
        const val MULTI_MEDIA = 145
    }
}
