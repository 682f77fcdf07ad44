/*
 * Downloads an XMLTV guide from the host's xmltv.php endpoint and passes it to the repository's
 * parser, which maps programmes onto the given channels. Credentials and channels are fixed at
 * construction, and invoke does the whole job in one call. If the first request throws, invoke
 * retries once without the MAC parameter. Blank or non-XML responses, and any exception from
 * building the URL, downloading or parsing, all yield an empty map, so callers cannot tell a
 * failure from a guide with no matches.
 */
package com.example.youdex.data.repository

import android.util.Log
import com.example.youdex.api.XtreamEpgEntry
import com.example.youdex.data.model.Channel
import com.example.youdex.util.LogHelper
import java.net.URL
import java.net.URLEncoder
import kotlin.collections.emptyMap
import kotlin.io.readBytes
import kotlin.text.Charsets
import kotlin.text.isBlank
import kotlin.text.startsWith
import kotlin.text.take
import kotlin.text.trimStart

internal class EpgXmltvFetch(
    private val repository: XtreamRepository,
    private val host: String,
    private val username: String,
    private val password: String,
    private val channels: List<Channel>
) {

    /**
     * Blocks on network I/O through URL.readBytes, so on Android it must run off the main thread.
     */
    fun invoke(): Map<String, List<XtreamEpgEntry>> {
        LogHelper.d("XtreamRepository", "🎬 INÍCIO getEpgXmltv")
        LogHelper.d("XtreamRepository", "  Host: $host")
        LogHelper.d("XtreamRepository", "  Username: $username")
        LogHelper.d("XtreamRepository", "  Total de canais recebidos: ${channels.size}")
        try {
             // Construir URL do XMLTV usando o método normalizeUrl
             val normalizedHost = repository.normalizeUrl(host)
             // The MAC goes into the query as formatMacForUrl returns it; unlike the credentials,
             // it is not passed through URLEncoder here.
             val mac = repository.formatMacForUrl(repository.getMacAddress())
             Log.d("XtreamRepository", "  Host normalizado: $normalizedHost")
             Log.d("XtreamRepository", "  MAC: $mac")
             // Credentials are query values, so characters such as '&', '#', '+' or a space are encoded.
             val user = URLEncoder.encode(username, "UTF-8")
             val pass = URLEncoder.encode(password, "UTF-8")
             val xmltvUrl = "$normalizedHost/xmltv.php?username=$user&password=$pass&mac=$mac"
             // The logged URL shows the raw username and masks the password.
             Log.d("XtreamRepository", "📡 Buscando XMLTV de: $normalizedHost/xmltv.php?username=$username&password=***&mac=$mac")

             // Baixar o conteúdo do XMLTV; sem sucesso, tentar de novo sem o MAC
             val xmltvContent = try {
                 // The whole response body is read into memory and decoded as UTF-8, whatever
                 // charset the server declares.
                 URL(xmltvUrl).readBytes().toString(Charsets.UTF_8)
             } catch (e: Exception) {
                 Log.w("XtreamRepository", "⚠️ Falha ao buscar XMLTV com MAC, tentando sem MAC...", e)
                 // The fallback reuses the encoded credentials and drops only mac; if it also
                 // fails, e2 is rethrown to the outer catch, which returns an empty map.
                 val xmltvUrlWithoutMac = "$normalizedHost/xmltv.php?username=$user&password=$pass"
                 Log.d("XtreamRepository", "📡 Tentando XMLTV sem MAC: $normalizedHost/xmltv.php?username=$username&password=***")
                 try {
                     URL(xmltvUrlWithoutMac).readBytes().toString(Charsets.UTF_8)
                 } catch (e2: Exception) {
                     Log.e("XtreamRepository", "❌ Falha ao buscar XMLTV sem MAC também", e2)
                     throw e2
                 }
             }

             if (xmltvContent.isBlank()) {
                 Log.w("XtreamRepository", "⚠️ XMLTV retornou vazio")
                 return emptyMap()
             }

             Log.d("XtreamRepository", "✅ XMLTV baixado: ${xmltvContent.length} caracteres")
             // Log dos primeiros 500 caracteres para debug
             if (xmltvContent.length > 500) {
                 Log.d("XtreamRepository", "📄 Primeiros 500 caracteres do XMLTV: ${xmltvContent.take(500)}...")
             } else {
                 Log.d("XtreamRepository", "📄 Conteúdo completo do XMLTV: $xmltvContent")
             }

             // Verificar se é XML válido
             val trimmed = xmltvContent.trimStart()
             // Leading whitespace is skipped, so a body such as a JSON error object starting with
             // "{" is rejected here instead of reaching the parser.
             if (!trimmed.startsWith("<")) {
                 Log.e("XtreamRepository", "❌ Resposta não é XML válido. Primeiros caracteres: ${xmltvContent.take(100)}")
                 return emptyMap()
             }

             // Parsear XMLTV
             val epgData = repository.parseXmltv(xmltvContent, channels)
             Log.d("XtreamRepository", "✅ EPG parseado: ${epgData.size} canais com programação")
             // An empty result is still returned unchanged; these warnings only list likely causes
             // of the mismatch.
             if (epgData.isEmpty()) {
                 Log.w("XtreamRepository", "⚠️ Nenhum EPG foi mapeado. Verifique:")
                 Log.w("XtreamRepository", "  - Se os canais têm epgChannelId preenchido")
                 Log.w("XtreamRepository", "  - Se os IDs do XMLTV correspondem aos epgChannelId dos canais")
                 Log.w("XtreamRepository", "  - Se o XMLTV contém programas para os canais")
             }
             return epgData

        } catch (e: Exception) {
            Log.e("XtreamRepository", "❌ Erro ao buscar/parsear XMLTV", e)
            Log.e("XtreamRepository", "  Tipo de erro: ${e.javaClass.simpleName}")
            Log.e("XtreamRepository", "  Mensagem: ${e.message}")
            e.printStackTrace()
            return emptyMap()
        }
    }
}
