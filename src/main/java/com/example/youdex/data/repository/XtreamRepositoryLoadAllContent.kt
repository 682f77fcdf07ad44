/*
 * Loads a full Xtream account in one sequential pass: live, VOD and series categories, then their
 * streams. It keeps only the live streams whose category is a known live category and turns them
 * into Channels with playable URLs. It then fetches the XMLTV guide for those channels and the
 * client info, and returns everything as one XtreamContentResult. A failure in any category or
 * stream fetch is logged and rethrown, while guide and client-info failures become an empty map
 * and null.
 */
package com.example.youdex.data.repository

import android.util.Log

import com.example.youdex.api.XtreamCategory
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ClientInfo
import com.example.youdex.util.LogHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Extension function para carregar todo o conteúdo Xtream de uma vez
 */
suspend fun XtreamRepository.loadAllContent(
    host: String,
    username: String,
    password: String
): XtreamContentResult = withContext(Dispatchers.IO) {
    LogHelper.d("XtreamRepository", "🚀 INÍCIO loadAllContent")
    LogHelper.d("XtreamRepository", "  Host: $host")
    LogHelper.d("XtreamRepository", "  Username: $username")
    // This try covers every step. A catalog fetch that throws skips everything after it and is
    // rethrown at the end.
    try {
        LogHelper.d("XtreamRepository", "📋 PASSO 1: Carregando categorias...")
        // Categories are loaded before streams because the live category ids are needed to filter
        // the live stream list.
        val liveCategories = getLiveCategories(host, username, password)
        val vodCategories = getVodCategories(host, username, password)
        val seriesCategories = getSeriesCategories(host, username, password)
        LogHelper.d("XtreamRepository", "✅ Categorias carregadas: Live=${liveCategories.size}, VOD=${vodCategories.size}, Series=${seriesCategories.size}")
    
    // CRÍTICO: Filtrar streams para incluir APENAS os que têm category_id de Live TV válido
    Log.d("XtreamRepository", "📋 PASSO 2: Criando lista de category_id válidos...")
    // Live streams whose category_id is not in this set are removed in step 4. An empty live
    // category list therefore leaves no channels at all.
    val validCategoryIds = liveCategories.map { it.category_id }.toSet()
    Log.d("XtreamRepository", "📋 Categorias Live TV válidas: ${validCategoryIds.size}")
    Log.d("XtreamRepository", "  IDs válidos: ${validCategoryIds.take(10).joinToString(", ")}")
    
    Log.d("XtreamRepository", "📋 PASSO 3: Carregando streams...")
    val liveStreamsRaw = getLiveStreams(host, username, password)
    // Movies and series are kept as returned, without any category filtering.
    val vodStreams = getVodStreams(host, username, password)
    val series = getSeries(host, username, password)
        Log.d("XtreamRepository", "✅ Streams carregados: Live=${liveStreamsRaw.size}, VOD=${vodStreams.size}, Series=${series.size}")
    
    Log.d("XtreamRepository", "📊 Streams brutos recebidos: ${liveStreamsRaw.size}")
    Log.d("XtreamRepository", "📋 PASSO 4: Filtrando streams...")
    
    // This keeps only the streams whose category_id is among the live category ids.
    val streamsFiltrados = liveStreamsRaw.filter { validCategoryIds.contains(it.category_id) }
    Log.d("XtreamRepository", "✅ Streams filtrados (apenas Live TV): ${streamsFiltrados.size}")
    Log.d("XtreamRepository", "  ❌ Streams removidos (não são Live TV): ${liveStreamsRaw.size - streamsFiltrados.size}")
    
    // Log de exemplos de streams removidos (se houver)
    val removidos = liveStreamsRaw.filter { !validCategoryIds.contains(it.category_id) }
    // The removed category ids are collected only to be logged.
    if (removidos.isNotEmpty()) {
        val categoryIdsRemovidos = removidos.map { it.category_id }.distinct()
        Log.d("XtreamRepository", "  🚫 Category IDs removidos: ${categoryIdsRemovidos.take(10).joinToString(", ")}")
    }
    
    // Converter LiveStream para Channel
    Log.d("XtreamRepository", "📋 PASSO 5: Convertendo streams para canais...")
    // The MAC is read once for all channel URLs and sent in its colon-free form, unlike movie
    // URLs, which carry the raw MAC.
    val macAddressRaw = getMacAddress()
    val macAddress = formatMacForUrl(macAddressRaw)
    val normalizedHost = normalizeUrl(host)
    
    Log.d("XtreamRepository", "🔧 Construindo URLs de stream:")
    Log.d("XtreamRepository", "  MAC bruto: $macAddressRaw")
    Log.d("XtreamRepository", "  MAC formatado: $macAddress")
    Log.d("XtreamRepository", "  Host normalizado: $normalizedHost")
    
    // The extension defaults to "ts", and the channel number falls back to the 1-based position in
    // the filtered list. For example, the third kept stream with no num becomes channel 3.
    val liveChannels = streamsFiltrados.mapIndexed { index, stream ->
        // Garantir que container_extension não seja null (usar "ts" como padrão)
        val extension = stream.container_extension ?: "ts"
        
        // Formato: host/live/username/password/stream_id.extensao?mac=MAC
        val directStreamUrl = "$normalizedHost/live/$username/$password/${stream.stream_id}.$extension?mac=$macAddress"
        
        if (index < 3) {
            // A senha não é registrada no log
            val maskedStreamUrl = "$normalizedHost/live/$username/***/${stream.stream_id}.$extension?mac=$macAddress"
            Log.d("XtreamRepository", "  Stream ${index + 1}: ${stream.name}")
            Log.d("XtreamRepository", "    URL: $maskedStreamUrl")
        }
        
        // The channel id is stream_id as text, and that is the key getEpgXmltv uses in its result
        // map.
        Channel(
            id = stream.stream_id.toString(),
            name = stream.name.orEmpty(),
            number = stream.num ?: (index + 1),
            logoUrl = stream.stream_icon?.takeIf { it.isNotBlank() },
            streamUrl = directStreamUrl,
            category = stream.category_id ?: "",
            isLocked = false,
            epgChannelId = stream.epg_channel_id
        )
    }
    
    Log.d("XtreamRepository", "✅ Canais convertidos: ${liveChannels.size}")
    
    LogHelper.d("XtreamRepository", "📋 PASSO 6: Buscando EPG via XMLTV...")
    LogHelper.d("XtreamRepository", "  Host: $host")
    LogHelper.d("XtreamRepository", "  Username: $username")
    LogHelper.d("XtreamRepository", "  Total de canais para mapear EPG: ${liveChannels.size}")
    
    // Verificar quantos canais têm epgChannelId
    val canaisComEpgId = liveChannels.count { !it.epgChannelId.isNullOrBlank() }
    LogHelper.d("XtreamRepository", "  Canais com epgChannelId: $canaisComEpgId")
    
    if (canaisComEpgId == 0) {
        LogHelper.w("XtreamRepository", "⚠️ ATENÇÃO: Nenhum canal tem epgChannelId preenchido!")
        LogHelper.w("XtreamRepository", "  O EPG não pode ser mapeado sem epgChannelId.")
    }
    
    // Carregar EPG via XMLTV
    val epgData = try {
        LogHelper.d("XtreamRepository", "🔄 Chamando getEpgXmltv...")
        val epgResult = getEpgXmltv(host, username, password, liveChannels)
        LogHelper.d("XtreamRepository", "✅ getEpgXmltv retornou: ${epgResult.size} canais com EPG")
        epgResult
    } catch (e: Exception) {
        LogHelper.e("XtreamRepository", "❌ ERRO CRÍTICO ao buscar EPG XMLTV", e)
        LogHelper.e("XtreamRepository", "  Tipo: ${e.javaClass.simpleName}", e)
        LogHelper.e("XtreamRepository", "  Mensagem: ${e.message}", e)
        e.printStackTrace()
        emptyMap()
    }
    LogHelper.d("XtreamRepository", "📺 EPG carregado para ${epgData.size} canais")
    
    if (epgData.isEmpty()) {
        LogHelper.w("XtreamRepository", "⚠️ ATENÇÃO: EPG está vazio após tentativa de carregamento!")
        LogHelper.w("XtreamRepository", "  Verifique se o servidor suporta XMLTV e se a URL está correta.")
        LogHelper.w("XtreamRepository", "  Canais com epgChannelId: $canaisComEpgId")
    } else {
        LogHelper.d("XtreamRepository", "✅ EPG carregado com sucesso!")
    }
        
        // Carregar informações do cliente
        Log.d("XtreamRepository", "📋 PASSO 7: Buscando informações do cliente...")
        // getClientInfo returns null instead of throwing on failure, so in the result, missing
        // account details show up as a null clientInfo.
        val clientInfo = try {
            getClientInfo(host, username, password)
        } catch (e: Exception) {
            Log.w("XtreamRepository", "⚠️ Não foi possível buscar informações do cliente", e)
            null // Retornar null se falhar
        }
        
        Log.d("XtreamRepository", "✅ loadAllContent concluído com sucesso!")
        Log.d("XtreamRepository", "  Resumo final:")
        Log.d("XtreamRepository", "    - Canais Live: ${liveChannels.size}")
        Log.d("XtreamRepository", "    - Filmes VOD: ${vodStreams.size}")
        Log.d("XtreamRepository", "    - Séries: ${series.size}")
        Log.d("XtreamRepository", "    - EPG: ${epgData.size} canais com programação")
        
        // The guide map is keyed by channel.id, matching the ids of liveChannels above.
        XtreamContentResult(
            liveCategories = liveCategories,
            liveChannels = liveChannels,
            vodCategories = vodCategories,
            movies = vodStreams,
            seriesCategories = seriesCategories,
            series = series,
            epgByChannel = epgData,
            clientInfo = clientInfo
        )
    } catch (e: Exception) {
        Log.e("XtreamRepository", "❌ ERRO CRÍTICO ao carregar todo conteúdo", e)
        Log.e("XtreamRepository", "  Tipo: ${e.javaClass.simpleName}")
        Log.e("XtreamRepository", "  Mensagem: ${e.message}")
        Log.e("XtreamRepository", "  Stack trace completo:")
        e.printStackTrace()
        // The rethrow lets the caller tell a failed load apart from a successful one that happened
        // to return empty lists.
        throw e // Re-lançar para que o código chamador saiba que houve erro
    }
}
