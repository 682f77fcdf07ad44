package com.example.youdex.util

/**
 * Configuration centralisée de l'application
 * Contient toutes les constantes de configuration réseau et API
 */
object AppConfig {
    // 🔧 BACKEND - URL de base du serveur backend
    const val BACKEND_BASE_URL = "https://backend-server.example/"
}
