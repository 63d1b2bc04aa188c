/*
 * Stand-in for the game's native library, libcocos2dcpp.so (the cocos2d-x C++ game, not part of
 * this project). It implements the natives that the Java side calls: the getters answer the game's
 * settings, and the callbacks report what the game was told through android.util.Log under the
 * tag "cocos2dcpp".
 */
#include <jni.h>
#include <stdio.h>

#define TAG "cocos2dcpp"

static void log_info(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, message));
}

static void log_string(JNIEnv *env, const char *what, jstring value)
{
    char message[512];
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    snprintf(message, sizeof message, "%s: %s", what, chars ? chars : "(null)");
    if (chars)
        (*env)->ReleaseStringUTFChars(env, value, chars);
    log_info(env, message);
}

/* com.zalnelor.tools.GameActivity */

JNIEXPORT jstring JNICALL Java_com_zalnelor_tools_GameActivity_getFlurryLicenseKey(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "CITYRALLY2014ANALYTICSKEY");
}

/* com.zalnelor.tools.GoogleAds */

JNIEXPORT jstring JNICALL Java_com_zalnelor_tools_GoogleAds_getBannerAdId(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "ca-app-pub-3940256099942544/6300978111");
}

JNIEXPORT jstring JNICALL Java_com_zalnelor_tools_GoogleAds_getInterstitialAdId(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "ca-app-pub-3940256099942544/1033173712");
}

JNIEXPORT void JNICALL Java_com_zalnelor_tools_GoogleAds_startedShowingInterstitialAd(JNIEnv *env, jclass cls)
{
    log_info(env, "startedShowingInterstitialAd");
}

JNIEXPORT void JNICALL Java_com_zalnelor_tools_GoogleAds_updateUIForBannerAdSize(JNIEnv *env, jclass cls, jint width, jint height)
{
    char message[96];
    snprintf(message, sizeof message, "updateUIForBannerAdSize: %dx%d", (int) width, (int) height);
    log_info(env, message);
}

/* com.zalnelor.tools.InAppBilling */

JNIEXPORT jstring JNICALL Java_com_zalnelor_tools_InAppBilling_getPurchasePayload(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "cityrally2014-removeads-payload");
}

/* No licence key is given: the purchase signature check stays in force. */
JNIEXPORT jstring JNICALL Java_com_zalnelor_tools_InAppBilling_getGooglePlayBillingAppLicenseKey(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_zalnelor_tools_InAppBilling_getRemoveGoogleAdsProductID(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "com.zalnelor.cityrallyracing2014.removeads");
}

JNIEXPORT void JNICALL Java_com_zalnelor_tools_InAppBilling_unlockInAppBillingProduct(JNIEnv *env, jclass cls, jstring productId)
{
    log_string(env, "unlockInAppBillingProduct", productId);
}

JNIEXPORT void JNICALL Java_com_zalnelor_tools_InAppBilling_setRemoveAdsPriceString(JNIEnv *env, jclass cls, jstring price)
{
    log_string(env, "setRemoveAdsPriceString", price);
}
