/*
 * Asks for the microphone permission in an activity that closes itself once the answer arrives. If
 * the permission is already granted, it closes without prompting. If it is denied, it shows a
 * toast pointing to Settings.
 */
package com.belnevex.voice.ime

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast

class MicPermissionActivity : Activity() {
    companion object { private const val REQUEST_MIC = 71 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) { finish(); return }
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, counts as denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        if (!granted) Toast.makeText(this, "Bidet AI needs the microphone — allow it in Settings > Apps", Toast.LENGTH_LONG).show()
        finish()
        // Zero animations make the activity close without a visible transition.
        @Suppress("DEPRECATION") overridePendingTransition(0, 0)
    }
}
