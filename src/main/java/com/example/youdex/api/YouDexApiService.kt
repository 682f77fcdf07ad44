package com.example.youdex.api

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The app's backend: device, licence and playlist assigned to a MAC address and device key.
 */
interface YouDexApiService {
    @GET("api/device/status")
    suspend fun getDeviceStatus(
        @Query("mac_address") macAddress: String,
        @Query("device_key") deviceKey: String
    ): DeviceStatusResponse
}
