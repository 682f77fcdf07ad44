/*
 * Plain snapshot of the stored license key, activation date and device count.
 */
package com.example.youdex.util

import java.util.Date

data class LicenseInfo(
    val licenseKey: String?,
    val activationDate: Date?,
    val totalActivatedDevices: Int
)
