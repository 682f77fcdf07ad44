package com.example.youdex.util

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.util.Log
import java.io.File
import java.security.MessageDigest

/**
 * Utilitário para obter informações do dispositivo
 */
object DeviceInfo {
    /**
     * Obtém o endereço MAC físico da placa de rede WiFi
     * Este método tenta ler diretamente do sistema Linux em busca do endereço MAC físico
     */
    fun getMacAddress(context: Context): String {
        Log.d("DeviceInfo", "Buscando MAC address fisico da placa de rede...")
        
        // MÉTODO 1: Tentar ler diretamente de /sys/class/net/wlan0/address
        try {
            val file = File("/sys/class/net/wlan0/address")
            if (file.exists() && file.canRead()) {
                val mac = file.readText().trim()
                // 17 characters is six two-digit hex octets plus five separators, e.g.
                // "AA:BB:CC:DD:EE:FF". A value that is blank, the wrong length or accepted by
                // isRandomMac falls through to the next source.
                if (mac.isNotBlank() && mac.length == 17 && !isRandomMac(mac)) {
                    val macUpper = mac.uppercase()
                    Log.d("DeviceInfo", "MAC fisico encontrado via /sys/class/net/wlan0/address: $macUpper")
                    return macUpper
                }
            }
        } catch (e: Exception) {
            Log.w("DeviceInfo", "Erro ao ler /sys/class/net/wlan0/address: ${e.message}")
        }
        
        // MÉTODO 2: Tentar outras interfaces de rede
        val interfaces = listOf("eth0", "eth1", "wlan1", "ap0", "p2p0")
        // These interfaces are tried in this fixed order after wlan0, and the first acceptable
        // address wins.
        for (iface in interfaces) {
            try {
                val file = File("/sys/class/net/$iface/address")
                if (file.exists() && file.canRead()) {
                    val mac = file.readText().trim()
                    if (mac.isNotBlank() && mac.length == 17 && !isRandomMac(mac)) {
                        val macUpper = mac.uppercase()
                        Log.d("DeviceInfo", "MAC fisico encontrado via /sys/class/net/$iface/address: $macUpper")
                        return macUpper
                    }
                }
            } catch (e: Exception) {
                // Continuar com a próxima interface
            }
        }
        
        // MÉTODO 3: Tentar ler de todas as interfaces disponíveis
        try {
            val netDir = File("/sys/class/net/")
            if (netDir.exists() && netDir.isDirectory) {
                // listFiles returns null when the directory can't be read, which skips this step.
                // The return inside forEach is inlined, so it exits getMacAddress, not just the
                // lambda.
                netDir.listFiles()?.forEach { interfaceDir ->
                    val interfaceName = interfaceDir.name
                    // Loopback reports an all-zero address, never a hardware one.
                    if (!interfaceName.equals("lo", ignoreCase = true)) { // Pular loopback
                        try {
                            val addressFile = File("/sys/class/net/$interfaceName/address")
                            if (addressFile.exists() && addressFile.canRead()) {
                                val mac = addressFile.readText().trim()
                                if (mac.isNotBlank() && mac.length == 17 && !isRandomMac(mac)) {
                                    val macUpper = mac.uppercase()
                                    Log.d("DeviceInfo", "MAC fisico encontrado via /sys/class/net/$interfaceName/address: $macUpper")
                                    return macUpper
                                }
                            }
                        } catch (e: Exception) {
                            // Continuar com a próxima interface
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("DeviceInfo", "Erro ao listar interfaces: ${e.message}")
        }
        
        // MÉTODO 4 (FALLBACK): Tentar usar WifiManager (pode dar MAC aleatório)
        Log.w("DeviceInfo", "Nao foi possivel obter MAC via arquivo do sistema. Tentando fallback...")
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager != null) {
                @Suppress("DEPRECATION")
                val wifiInfo: WifiInfo? = wifiManager.connectionInfo
                @Suppress("DEPRECATION")
                val mac = wifiInfo?.macAddress
                
                // Recent Android versions return the placeholder 02:00:00:00:00:00 here, which
                // isRandomMac rejects, so this branch usually falls through to the ANDROID_ID
                // fallback.
                if (!mac.isNullOrBlank() && mac.length == 17 && !isRandomMac(mac)) {
                    val macUpper = mac.uppercase()
                    Log.w("DeviceInfo", "MAC obtido via WifiManager (pode ser aleatorio): $macUpper")
                    return macUpper
                }
            }
            
            Log.e("DeviceInfo", "Nao foi possivel obter MAC fisico. Usando fallback.")
            val androidId = android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            // The result is stable for a given ANDROID_ID, so repeated calls on the same device
            // give the same address.
            generateMacFromAndroidId(androidId)
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Erro no fallback: ${e.message}")
            // If this lookup throws as well, the exception propagates to the caller.
            val androidId = android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            generateMacFromAndroidId(androidId)
        }
    }
    
    /**
     * Verifica se o endereço MAC é aleatório (começa com 02:00:00 ou é muito simples)
     */
    private fun isRandomMac(mac: String): Boolean {
        // Lowercasing makes the prefix checks case-insensitive.
        val macLower = mac.lowercase()
        // MACs aleatórios geralmente começam com 02:00:00 ou têm padrões muito simples
        val randomPatterns = listOf(
            "02:00:00:00:00:00",
            "02:00:00:",
            "ff:ff:ff:ff:"
        )
        // The "02:00:00:" prefix also covers the full placeholder entry in the list.
        return randomPatterns.any { macLower.startsWith(it.lowercase()) } ||
               macLower.matches(".*0{4,}.*".toRegex())
    }
    
    /**
     * Valida se o endereço MAC parece ser um MAC real válido
     * Rejeita endereços MAC conhecidos como inválidos ou padrões (mas permite MACs aleatórios válidos)
     */
    private fun isValidMacAddress(mac: String): Boolean {
        // Accepts ":" or "-" separators. The length check runs first, so the regex only ever sees
        // 17-character input.
        if (mac.isBlank() || mac.length != 17) return false
        
        val macLower = mac.lowercase()
        
        // Rejeitar endereços MAC conhecidos como inválidos (mas não aleatórios)
        val invalidMacs = listOf(
            "02:00:00:00:00:00", // MAC padrão quando não disponível
            "00:00:00:00:00:00", // MAC vazio
            "ff:ff:ff:ff:ff:ff" // Broadcast
        )
        
        if (invalidMacs.any { it.lowercase() == macLower }) {
            return false
        }
        
        // Rejeitar MACs que começam com ff:ff:ff:ff (exceto ff:ff:ff:ff:ff:ff que já foi verificado)
        if (macLower.startsWith("ff:ff:ff:ff:")) {
            return false
        }
        
        // Verificar se tem o formato correto (6 octetos separados por : ou -)
        val macPattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$".toRegex()
        return mac.matches(macPattern)
    }
    
    /**
     * Gera um endereço MAC baseado no ID do Android
     * Cria um MAC localmente administrado (locally administered) que é válido e único
     */
    private fun generateMacFromAndroidId(androidId: String?): String {
        // Without an ANDROID_ID there is nothing to hash, so the all-zero address is returned.
        if (androidId.isNullOrBlank()) {
            return "00:00:00:00:00:00"
        }
        
        return try {
            // Usar um hash do ANDROID_ID para gerar um MAC consistente
            val md = MessageDigest.getInstance("SHA-256")
            // SHA-256 yields 32 bytes, and only the first 6 are used.
            val hash = md.digest(androidId.toByteArray())
            
            // Pegar os primeiros 6 bytes do hash e formatar como MAC
            // Garantir que seja localmente administrado (bit 1 do primeiro byte = 1)
            val macBytes = hash.slice(0..5).toByteArray().toMutableList()
            
            // Definir bit de localmente administrado (bit 1 do primeiro byte)
            // E garantir que não seja um endereço multicast (bit 0 = 0)
            macBytes[0] = ((macBytes[0].toInt() or 0x02) and 0xFE).toByte()
            
            // In the first byte, 0x3D | 0x02 = 0x3F and 0x3F & 0xFE = 0x3E, so the address starts
            // "3E:". %02x formats a Byte as unsigned, so negative bytes still give two digits.
            macBytes.joinToString(":") { "%02x".format(it) }.uppercase()
        } catch (e: Exception) {
            "00:00:00:00:00:00"
        }
    }
    
    /**
     * Obtém a chave do dispositivo a partir do ANDROID_ID
     * Formato: últimos 6 caracteres do hashCode do ANDROID_ID
     */
    fun getDeviceKey(context: Context): String {
        // The result is the last six characters of the decimal hashCode. A short negative hash
        // keeps its minus sign, e.g. -12345 gives "-12345".
        val androidId = android.provider.Settings.Secure.getString(
            context.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
        // Pegar os últimos 6 caracteres do hashCode do ANDROID_ID
        return androidId.hashCode().toString().takeLast(6)
    }
}
