/*
 * Keeps license state in the private "YouDexLicense" preferences file: a JSON-encoded set of
 * normalized MAC strings, plus the last key entered and its activation time. Activation normalizes
 * this device's MAC, merges it into the set and saves the key and time. Deactivation removes that
 * MAC and clears the key and time. The license check compares the device's normalized MAC against
 * the set, so every write and lookup must use the same uppercase, colon-free form. Every change
 * reads the whole set, edits it and writes it back with apply().
 */
package com.example.youdex.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

/**
 * Gerenciador de licenças baseado em MAC address
 * NÃO requer servidor - validação local
 */
class LicenseManager(context: Context) {
    
    /**
     * All state lives in this one named file, so every instance, whatever Context built it, reads
     * and writes the same set and key.
     */
    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences("YouDexLicense", Context.MODE_PRIVATE)
    
    private val gson = Gson()
    
    companion object {
        // The authorized set is kept as a JSON array string rather than a string set, so Gson
        // decodes it on every read.
        private const val KEY_ACTIVATED_MACS = "activated_macs"
        private const val KEY_LICENSE_KEY = "license_key"
        private const val KEY_ACTIVATION_DATE = "activation_date"
    }
    
    /**
     * Obtém o MAC address do dispositivo
     */
    fun getDeviceMacAddress(context: Context): String {
        return DeviceInfo.getMacAddress(context)
    }
    
    /**
     * Obtém o MAC address formatado (sem especiais)
     */
    fun getFormattedMacAddress(context: Context): String {
        // Example: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", the form stored in the set and used
        // for lookups.
        val mac = DeviceInfo.getMacAddress(context)
        // Remove : para facilitar comparação
        return mac.replace(":", "").uppercase()
    }
    
    /**
     * Obtém lista de MACs autorizados (persistida)
     */
    fun getActivatedMacs(): Set<String> {
        val json = sharedPreferences.getString(KEY_ACTIVATED_MACS, null)
        if (json == null) return emptySet()
        
        val type = object : TypeToken<Set<String>>() {}.type
        // Gson yields null for a stored JSON null, which also maps to an empty set.
        return gson.fromJson(json, type) ?: emptySet()
    }
    
    /**
     * Adiciona um MAC à lista de autorizados
     */
    private fun addActivatedMac(mac: String) {
        val currentMacs = getActivatedMacs().toMutableSet()
        // Normalizing already formatted input changes nothing; because this is a set, adding a MAC
        // already present leaves the count unchanged.
        val formattedMac = mac.replace(":", "").uppercase()
        currentMacs.add(formattedMac)
        
        // Salva a lista atualizada
        val json = gson.toJson(currentMacs)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate getActivatedMacs() already sees the new set.
        sharedPreferences.edit().putString(KEY_ACTIVATED_MACS, json).apply()
        
        android.util.Log.d("LicenseManager", "✅ MAC autorizado adicionado: $formattedMac")
        android.util.Log.d("LicenseManager", "📋 Total de MACs autorizados: ${currentMacs.size}")
    }
    
    /**
     * Remove um MAC da lista de autorizados
     */
    fun removeActivatedMac(mac: String) {
        val currentMacs = getActivatedMacs().toMutableSet()
        val formattedMac = mac.replace(":", "").uppercase()
        // Removing a MAC that is absent is a no-op, but the set is still rewritten.
        currentMacs.remove(formattedMac)
        
        val json = gson.toJson(currentMacs)
        sharedPreferences.edit().putString(KEY_ACTIVATED_MACS, json).apply()
        
        android.util.Log.d("LicenseManager", "❌ MAC removido: $formattedMac")
    }
    
    /**
     * Verifica se o dispositivo atual está licenciado
     */
    fun isDeviceLicensed(context: Context): Boolean {
        val deviceMac = getFormattedMacAddress(context)
        val activatedMacs = getActivatedMacs()
        
        // Exact string match, so any difference from the stored form counts as unlicensed.
        val isLicensed = activatedMacs.contains(deviceMac)
        
        android.util.Log.d("LicenseManager", "🔍 Verificando licença:")
        android.util.Log.d("LicenseManager", "  MAC do dispositivo: $deviceMac")
        android.util.Log.d("LicenseManager", "  MACs autorizados: ${activatedMacs.size}")
        android.util.Log.d("LicenseManager", "  Licenciado: ${if (isLicensed) "✅ SIM" else "❌ NÃO"}")
        
        return isLicensed
    }
    
    /**
     * Ativa a licença para este dispositivo
     */
    fun activateLicense(context: Context, licenseKey: String): Boolean {
        // Only a blank key returns false; any other key is stored and the device added, so every
        // non-blank input returns true.
        if (licenseKey.isBlank()) {
            android.util.Log.e("LicenseManager", "❌ Código de licença vazio")
            return false
        }
        
        // Normaliza o código da licença
        val normalizedKey = licenseKey.trim().uppercase()
        
        val deviceMac = getFormattedMacAddress(context)
        
        // Adiciona o MAC à lista de autorizados
        addActivatedMac(deviceMac)
        
        // Salva informações da licença
        sharedPreferences.edit()
            .putString(KEY_LICENSE_KEY, normalizedKey)
            .putLong(KEY_ACTIVATION_DATE, System.currentTimeMillis())
            .apply()
        
        android.util.Log.d("LicenseManager", "✅ Licença ativada com sucesso!")
        android.util.Log.d("LicenseManager", "  Código: $normalizedKey")
        android.util.Log.d("LicenseManager", "  MAC: $deviceMac")
        android.util.Log.d("LicenseManager", "  Data: ${Date(System.currentTimeMillis())}")
        
        return true
    }
    
    /**
     * Desativa a licença deste dispositivo
     */
    fun deactivateLicense(context: Context) {
        // Only this device's MAC leaves the set; other MACs stay, so totalActivatedDevices can
        // remain above zero.
        val deviceMac = getFormattedMacAddress(context)
        removeActivatedMac(deviceMac)
        
        // Key and time are shared by the whole file, so hasSavedLicense() turns false even while
        // other MACs stay authorized.
        sharedPreferences.edit()
            .remove(KEY_LICENSE_KEY)
            .remove(KEY_ACTIVATION_DATE)
            .apply()
        
        android.util.Log.d("LicenseManager", "🔄 Licença desativada para MAC: $deviceMac")
    }
    
    /**
     * Obtém informações da licença atual
     */
    fun getLicenseInfo(): LicenseInfo {
        val licenseKey = sharedPreferences.getString(KEY_LICENSE_KEY, null)
        // 0 is the default for a missing entry and is turned into a null date below.
        val activationDate = sharedPreferences.getLong(KEY_ACTIVATION_DATE, 0L)
        val activatedMacs = getActivatedMacs()
        
        return LicenseInfo(
            licenseKey = licenseKey,
            activationDate = if (activationDate > 0) Date(activationDate) else null,
            totalActivatedDevices = activatedMacs.size
        )
    }
    
    /**
     * Obtém o código de licença salvo
     */
    fun getSavedLicenseKey(): String? {
        return sharedPreferences.getString(KEY_LICENSE_KEY, null)
    }
    
    /**
     * Verifica se há uma licença salva
     */
    fun hasSavedLicense(): Boolean {
        // Checks only the stored key, not the MAC set; isDeviceLicensed() is the per-device test.
        return getSavedLicenseKey() != null
    }
}
