package com.example.youdex.util

import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import java.net.URL

/**
 * Detector automático do tipo de playlist (M3U ou XTREAM CODES)
 * Identifica e converte playlists M3U para XTREAM quando possível
 */
object PlaylistDetector {
    
    /**
     * Analisa uma playlist e converte para XTREAM se for possível
     * 
     * Exemplo de conversão:
     * M3U: http://iptv.example/get.php?username=usuario&password=senha&type=m3u
     * XTREAM: http://iptv.example + username=usuario + password=senha
     * 
     * @param playlist Playlist a ser analisada
     * @return Playlist (convertida para XTREAM se possível, ou mantida como M3U)
     */
    fun detectAndConvert(playlist: Playlist): Playlist {
        // Se o path termina em .m3u, tratar como M3U
        val urlLooksM3u = playlist.url.trim().substringBefore('?').endsWith(".m3u", ignoreCase = true)
        if (urlLooksM3u) {
            return playlist.copy(type = PlaylistType.M3U)
        }
        
        // Se já tem credenciais e é XTREAM, manter como está
        if (playlist.type == PlaylistType.XTREAM && 
            playlist.username != null && 
            playlist.password != null &&
            !playlist.url.contains("get.php")) { // Evitar falso positivo
            return playlist
        }
        
        // Tentar extrair username e password da URL
        try {
            val url = URL(playlist.url)
            val query = url.query ?: return playlist
            
            // Parsear parâmetros da query (valor ausente vira "")
            val params = query.split("&").associate {
                val parts = it.split("=", limit = 2)
                parts[0] to (parts.getOrNull(1) ?: "")
            }
            
            val username = params["username"] ?: return playlist
            val password = params["password"] ?: return playlist
            
            // Construir URL base (sem a query string)
            val baseUrl = url.protocol + "://" + url.host +
                         (if (url.port != -1 && url.port != url.defaultPort) ":${url.port}" else "")
            
            android.util.Log.d("PlaylistDetector", "🔄 Convertendo playlist M3U para XTREAM")
            android.util.Log.d("PlaylistDetector", "  URL original: ${playlist.url.substringBefore('?')}")
            android.util.Log.d("PlaylistDetector", "  URL base: $baseUrl")
            android.util.Log.d("PlaylistDetector", "  Username: $username")
            android.util.Log.d("PlaylistDetector", "  Password: ***")
            
            // Converter para XTREAM
            return playlist.copy(
                url = baseUrl,
                username = username,
                password = password,
                type = PlaylistType.XTREAM
            )
            
        } catch (e: Exception) {
            android.util.Log.w("PlaylistDetector", "Erro ao analisar URL: ${e.message}")
            // Retornar playlist original se houver erro
            return playlist
        }
    }
}
