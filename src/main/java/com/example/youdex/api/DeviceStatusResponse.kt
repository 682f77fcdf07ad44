/*
 * Device-status reply decoded by Gson; playlist is the only nullable part.
 */
package com.example.youdex.api

data class DeviceStatusResponse(
    val device: DeviceInfoResponse,
    val license: LicenseInfoResponse,
    val playlist: PlaylistInfoResponse?
)

data class DeviceInfoResponse(
    val status: String
)
