package com.example.youdex.util

/**
 * Configuration centralisée de l'application
 * Contient toutes les constantes de configuration réseau et API
 */
object AppConfig {
    // 🔧 BACKEND - URL de base du serveur backend (tests et démarrage la pointent vers 127.0.0.1)
    var BACKEND_BASE_URL = "https://backend-server.example/"
}
