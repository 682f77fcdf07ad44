package com.example.youdex.api

/**
 * Status is "active", "trial" or "expired"; dates are epoch seconds or ISO text.
 */
data class LicenseInfoResponse(
    val status: String,
    val expires_at: String?,
    val trial_ends_at: String?
)
