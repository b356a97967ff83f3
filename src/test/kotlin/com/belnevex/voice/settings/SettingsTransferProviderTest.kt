/*
 * Checks that SettingsTransferProvider's export_settings_v1 call hands settings only to a
 * companion package with the same signature as this app. A custom PackageManager shadow makes
 * checkSignatures(uid, uid) compare the signatures of each uid's first package. exportAs installs
 * a caller package under uid 10077, sets that as the calling uid and calls the provider. The test
 * expects the Gemini provider and key in the export for the matching companion, and a
 * SecurityException for a different package name or a different signature.
 */
package com.belnevex.voice.settings

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Process
import config.ApiKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SettingsTransferProviderTest.SigningPackageManager::class])
class SettingsTransferProviderTest {
    /** Robolectric's checkSignatures(uid, uid) always matches; this one compares the uids' package signatures. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class SigningPackageManager : ShadowApplicationPackageManager() {
        /**
         * Compares only the first package of each uid; both uids must have packages, or the !!
         * throws.
         */
        @Implementation
        override fun checkSignatures(uid1: Int, uid2: Int): Int =
            checkSignatures(getPackagesForUid(uid1)!![0], getPackagesForUid(uid2)!![0])
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Calls export_settings_v1 from uid 10077, which holds [pkg] signed with [signature]. */
    private fun exportAs(pkg: String, signature: String): Bundle? {
        val pm = shadowOf(app.packageManager)
        // This app's package gets the signature the caller is compared with, and the current
        // process uid is mapped to it, so both sides of the comparison have a package.
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        pm.setPackagesForUid(Process.myUid(), app.packageName)
        pm.installPackage(PackageInfo().apply { packageName = pkg; signatures = arrayOf(Signature(signature)) })
        pm.setPackagesForUid(10077, pkg)
        ShadowBinder.setCallingUid(10077)
        return Robolectric.setupContentProvider(SettingsTransferProvider::class.java, "com.belnevex.voice.settings.transfer")
            .call("export_settings_v1", null, null)
    }

    @Test
    fun exportsToTheSignedCompanionOnly() {
        ApiKeyStore(app).save("transcription_api_key_gemini", "gm-2")
        ApiKeyStore(app).prefs.edit().putString("transcription_provider", "GEMINI").commit()
        val export = exportAs("com.belnevex.voice.personal", "0a0b")!!
        assertEquals("GEMINI", export.getString("transcription_provider"))
        assertEquals("gm-2", export.getString("transcription_gemini"))

        // The same signature under another package name is refused as well.
        assertThrows(SecurityException::class.java) { exportAs("com.example.other", "0a0b") }
        assertThrows(SecurityException::class.java) { exportAs("com.belnevex.voice.personal", "0c0d") }
    }
}
