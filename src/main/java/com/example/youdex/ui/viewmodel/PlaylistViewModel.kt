/*
 * Holds the playlist and content state that the screens observe, as read-only StateFlows backed by
 * private mutable ones: the stored playlists, the active playlist, its live channels, movies and
 * series, the API categories, the EPG guide, the license and the Live TV selection.
 * loadActivePlaylist first asks the backend for the device status and a remote playlist, and falls
 * back to the locally stored active playlist. loadChannelsFromPlaylist then fills the content
 * flows from ContentCacheRepository when the cache matches the same URL and user, and otherwise
 * from an M3U parse or the Xtream API, writing the result back to the cache. Only one content load
 * runs at a time, because each new load cancels the job held in loadJob. The get and build methods
 * derive category lists from whatever the flows hold when they are called.
 */
package com.example.youdex.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.youdex.api.ApiClient
import com.example.youdex.api.LicenseInfoResponse
import com.example.youdex.api.XtreamCategory
import com.example.youdex.api.YouDexApiService
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ChannelCategory
import com.example.youdex.data.model.Movie
import com.example.youdex.data.model.MovieCategory
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.model.Series
import com.example.youdex.data.model.SeriesCategory
import com.example.youdex.data.repository.ContentCacheRepository
import com.example.youdex.data.repository.PlaylistRepository
import com.example.youdex.data.repository.XtreamRepository
import com.example.youdex.data.repository.loadAllContent
import com.example.youdex.util.AppConfig
import com.example.youdex.util.DeviceInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * AndroidViewModel supplies the Application that the repositories and DeviceInfo need. Every
 * coroutine here runs in viewModelScope, so all of them are cancelled when the ViewModel is
 * cleared.
 */
class PlaylistViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Stores the playlist list and the active playlist id, and parses M3U content.
     */
    private val repository = PlaylistRepository(application)
    /**
     * Internal rather than private, so code elsewhere in the module can reach the Xtream calls
     * through this ViewModel.
     */
    internal val xtreamRepository = XtreamRepository(application)
    /**
     * A disk cache of channels, movies, series and their categories, tagged with the URL and
     * username it was saved for.
     */
    private val cacheRepository = ContentCacheRepository(application)
    /**
     * Built once per ViewModel from the fixed backend base URL. It is used only for the
     * device-status call.
     */
    private val backendApi = ApiClient.create(AppConfig.BACKEND_BASE_URL).create(YouDexApiService::class.java)
    
    /**
     * Set to true at the start of each load and cleared on every exit path of that load.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    
    /**
     * Null means no error. loadActivePlaylist reads a non-null value after loadRemotePlaylist as
     * the sign that the device is blocked or the license has expired.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage
    
    // Dados separados por tipo
    private val _channels = MutableStateFlow<List<Channel>>(emptyList())
    /**
     * Each load replaces these three lists as a whole; they are never edited in place.
     */
    val channels: StateFlow<List<Channel>> = _channels
    
    private val _movies = MutableStateFlow<List<Movie>>(emptyList())
    val movies: StateFlow<List<Movie>> = _movies
    
    private val _series = MutableStateFlow<List<Series>>(emptyList())
    val series: StateFlow<List<Series>> = _series
    
    // Categorias completas da API (incluindo vazias)
    private val _liveCategoriesApi = MutableStateFlow<List<com.example.youdex.api.XtreamCategory>>(emptyList())
    /**
     * These category lists also decide which channels count as Live TV: getChannelsByCategory and
     * buildChannelCategoriesWithIcons keep only channels whose category id appears in the live
     * list.
     */
    val liveCategoriesApi: StateFlow<List<com.example.youdex.api.XtreamCategory>> = _liveCategoriesApi
    
    private val _vodCategoriesApi = MutableStateFlow<List<com.example.youdex.api.XtreamCategory>>(emptyList())
    val vodCategoriesApi: StateFlow<List<com.example.youdex.api.XtreamCategory>> = _vodCategoriesApi
    
    private val _seriesCategoriesApi = MutableStateFlow<List<com.example.youdex.api.XtreamCategory>>(emptyList())
    val seriesCategoriesApi: StateFlow<List<com.example.youdex.api.XtreamCategory>> = _seriesCategoriesApi
    
    /**
     * A copy of repository.getPlaylists(). It is refreshed by loadPlaylists after saves and
     * deletes, and patched in place by refreshClientInfo.
     */
    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists
    
    /**
     * Null when no playlist is active, for example after a blocked device, an expired license or
     * setActivePlaylistById("").
     */
    private val _activePlaylist = MutableStateFlow<Playlist?>(null)
    val activePlaylist: StateFlow<Playlist?> = _activePlaylist

    /**
     * Overwritten by every device-status response that loadRemotePlaylist or applyDevicePlaylist
     * handles, including blocked and expired ones.
     */
    private val _licenseInfo = MutableStateFlow<LicenseInfoResponse?>(null)
    val licenseInfo: StateFlow<LicenseInfoResponse?> = _licenseInfo
    
    /**
     * Keyed by channel id, which is the key getEpgForChannel tries first. It is emptied by
     * clearCache and by loads of any list that is not Xtream.
     */
    internal val _epgByChannel = MutableStateFlow<Map<String, List<com.example.youdex.api.XtreamEpgEntry>>>(emptyMap())
    val epgByChannel: StateFlow<Map<String, List<com.example.youdex.api.XtreamEpgEntry>>> = _epgByChannel
    
    // Flag para indicar se EPG está sendo carregado
    internal var isEpgLoading = false

    // The content load in progress; a new load cancels it, so an older list never lands last.
    private var loadJob: Job? = null
    
    // Estado para manter categoria e canal selecionados no LiveTVScreen
    private val _liveTvSelectedCategoryId = MutableStateFlow<String?>(null)
    /**
     * Plain UI state. It is not persisted and not cleared by clearCache or by a playlist switch.
     */
    val liveTvSelectedCategoryId: StateFlow<String?> = _liveTvSelectedCategoryId
    
    private val _liveTvSelectedChannelId = MutableStateFlow<String?>(null)
    /**
     * Kept next to the category id so the two are always written together by setLiveTvSelection.
     */
    val liveTvSelectedChannelId: StateFlow<String?> = _liveTvSelectedChannelId
    
    /**
     * Either argument may be null to clear that part of the selection.
     */
    fun setLiveTvSelection(categoryId: String?, channelId: String?) {
        _liveTvSelectedCategoryId.value = categoryId
        _liveTvSelectedChannelId.value = channelId
    }

    /** Categoria e canal guardados por setLiveTvSelection, lidos ao reabrir o LiveTV. */
    data class LiveTvSelection(val categoryId: String?, val channelId: String?)

    /**
     * A snapshot of both values at call time. Later calls to setLiveTvSelection do not change a
     * LiveTvSelection that was already returned.
     */
    fun loadLiveTvSelection() = LiveTvSelection(_liveTvSelectedCategoryId.value, _liveTvSelectedChannelId.value)

    /**
     * A app ainda não guarda favoritos de rádio (o ecrã de Rádio diz "Favoritos específicos não
     * implementados ainda"), por isso só regista os rádios da playlist ativa.
     */
    fun syncRadioFavoritesForActivePlaylistIfNeeded() {
        /**
         * Reading radioChannels recomputes the whole filter and writes its own log line each time
         * this runs.
         */
        Log.d("PlaylistViewModel", "📻 Rádios da playlist '${_activePlaylist.value?.name}': ${radioChannels.size}")
    }
    
    /**
     * Obtém EPG de um canal pelo ID
     * 
     * Estratégia:
     * 1. Tentar buscar pelo channel.id (epgChannelId)
     * 2. Se não encontrar, buscar pelo nome do canal (fallback)
     */
    fun getEpgForChannel(channelId: String, channelName: String): List<com.example.youdex.api.XtreamEpgEntry> {
        // The id lookup is a direct map access. The fallback scans the whole guide map and returns
        // the first guide whose channel name contains the search name, or an empty list when
        // neither lookup finds anything.
        Log.d("PlaylistViewModel", "🔍 Buscando EPG para canal: ID='$channelId', Nome='$channelName'")
        Log.d("PlaylistViewModel", "  Total de canais com EPG: ${_epgByChannel.value.size}")
        
        // 1. Tentar buscar pelo ID
        val epgById = _epgByChannel.value[channelId]
        // isNullOrEmpty means an id that maps to an empty list is treated like a missing id and
        // falls through to the name search.
        if (!epgById.isNullOrEmpty()) {
            Log.d("PlaylistViewModel", "✅ EPG encontrado por ID: ${epgById.size} programas")
            return epgById
        }
        
        Log.d("PlaylistViewModel", "⚠️ EPG não encontrado por ID, tentando fallback por nome...")
        
        // 2. Fallback: buscar pelo nome do canal
        // Normalizar nome (remover caracteres especiais, converter para minúsculas)
        val normalizedName = channelName
            .lowercase()
            .replace("fhd", "")
            .replace("hd", "")
            .replace("h265", "")
            .replace(Regex("[^a-z0-9 ]"), "")
            .trim()
        
        // Example: "Sport TV 1 FHD" becomes "sport tv 1 fhd", then "sport tv 1 " once "fhd" is
        // removed, and "sport tv 1" after the regex and trim. "fhd" is removed before "hd" so that
        // it does not leave a stray "f". These are plain substring replacements, so "hd" is
        // removed wherever it appears in the name.
        Log.d("PlaylistViewModel", "  Nome normalizado para busca: '$normalizedName'")
        
        // Procurar por nome similar: o nome do canal a que cada guia pertence
        val channelNames = _channels.value.associate { it.id to it.name }
        // Guide keys with no matching channel are skipped. The stored channel name is only
        // lowercased, not normalised, before the contains test. The first match in map order wins,
        // so a search for "sport tv 1" could return the guide of "Sport TV 10" if that entry comes
        // first.
        val epgByName = _epgByChannel.value.entries.firstOrNull { (epgChannelId, _) ->
            val channelNameInEvent = channelNames[epgChannelId] ?: return@firstOrNull false
            // A name that normalises to "" (for example "HD") would be contained in every string,
            // so it is refused here rather than matching the first guide.
            normalizedName.isNotEmpty() && channelNameInEvent.lowercase().contains(normalizedName)
        }?.value
        
        if (!epgByName.isNullOrEmpty()) {
            Log.d("PlaylistViewModel", "✅ EPG encontrado por nome (fallback): ${epgByName.size} programas")
            return epgByName
        }
        
        Log.w("PlaylistViewModel", "❌ EPG não encontrado para canal '$channelName' (ID: $channelId)")
        // Only the first ten guide keys are logged, to keep the line short on large guides.
        Log.w("PlaylistViewModel", "  Canais disponíveis no EPG: ${_epgByChannel.value.keys.take(10).joinToString(", ")}")
        
        // Callers get an empty list, never null, when no guide is found.
        return emptyList()
    }
    
    init {
        // Only the stored playlist list is read at construction. Content is not loaded until
        // loadActivePlaylist or a set call runs.
        loadPlaylists()
    }
    
    fun loadPlaylists() {
        // A synchronous read on the calling thread, replacing the whole list.
        _playlists.value = repository.getPlaylists()
    }
    
    /**
     * Limpa o cache e força recarregamento completo
     */
    fun clearCacheAndReload() {
        // The in-memory lists stay on screen until the forced reload replaces them. With no active
        // playlist, only the disk cache is cleared.
        Log.d("PlaylistViewModel", "🗑️ Limpando cache e recarregando...")
        // Runs before the reload so that nothing stale can be read back, although forceRefresh
        // already skips the cache check.
        cacheRepository.clearCache()
        
        // Recarrega a playlist ativa
        activePlaylist.value?.let { playlist ->
            loadChannelsFromPlaylist(playlist, forceRefresh = true)
        }
    }
    
    /**
     * Limpa o cache e as listas em memória
     */
    fun clearCache() {
        // Clears both disk and memory. It is used for a blocked device, an expired license and a
        // switch to another server or user, where earlier content must not stay visible.
        Log.d("PlaylistViewModel", "🗑️ Limpando cache...")
        cacheRepository.clearCache()
        _channels.value = emptyList()
        _movies.value = emptyList()
        _series.value = emptyList()
        _liveCategoriesApi.value = emptyList()
        _vodCategoriesApi.value = emptyList()
        _seriesCategoriesApi.value = emptyList()
        // The guide goes too, because it belongs to the channels just dropped.
        _epgByChannel.value = emptyMap()
    }
    
    fun loadActivePlaylist() {
        // Order matters here. The backend's remote playlist takes priority. A blocked or expired
        // result stops everything. Only when the backend returns no playlist, or the call fails,
        // is the locally stored active playlist used.
        viewModelScope.launch {
            _isLoading.value = true
            // Cleared first so that a non-null value further down can only come from
            // loadRemotePlaylist in this run.
            _errorMessage.value = null

            // Also saves the remote playlist and marks it active in the repository when one is
            // returned.
            val remotePlaylist = loadRemotePlaylist()
            if (remotePlaylist != null) {
                _activePlaylist.value = remotePlaylist
                // Refresh client info para playlist remota Xtream
                if (remotePlaylist.type == com.example.youdex.data.model.PlaylistType.XTREAM &&
                    remotePlaylist.username != null && remotePlaylist.password != null) {
                    // refreshClientInfo launches its own coroutine, so the client-info request
                    // runs alongside the content load rather than before it.
                    refreshClientInfo(remotePlaylist)
                }
                // Starts a separate job and returns at once without waiting for the content. That
                // job sets and clears isLoading on its own.
                loadChannelsFromPlaylist(remotePlaylist)
                _isLoading.value = false
                return@launch
            }

            // Dispositivo bloqueado ou licença expirada: não usa a playlist local
            if (_errorMessage.value != null) {
                _activePlaylist.value = null
                _isLoading.value = false
                return@launch
            }
            
            // Returns null when nothing is stored as active, in which case no load starts and only
            // isLoading is cleared.
            _activePlaylist.value = repository.getActivePlaylist()
            _activePlaylist.value?.let { playlist ->
                // Refresh client info para playlist Xtream antes de carregar canais
                if (playlist.type == com.example.youdex.data.model.PlaylistType.XTREAM && 
                    playlist.username != null && playlist.password != null) {
                    refreshClientInfo(playlist)
                }
                loadChannelsFromPlaylist(playlist)
            }
            _isLoading.value = false
        }
    }
    
    /**
     * Recarrega do cache filmes e séries com as suas categorias (após forceRefresh do cache).
     */
    fun loadItemsWithCategory() {
        // Reads only the cache, with no network call. The cache must already hold the current
        // user's data.
        _movies.value = cacheRepository.loadMovies()
        _series.value = cacheRepository.loadSeries()
        _vodCategoriesApi.value = cacheRepository.loadVodCategories()
        _seriesCategoriesApi.value = cacheRepository.loadSeriesCategories()
    }

    /**
     * Recarrega do cache os canais ao vivo com as suas categorias.
     */
    fun loadLiveChannelsWithCategory() {
        // Like loadItemsWithCategory but for live content. It does not touch the EPG map.
        _channels.value = cacheRepository.loadChannels()
        _liveCategoriesApi.value = cacheRepository.loadLiveCategories()
    }

    /**
     * Returns null in four cases: a blocked device, an expired license, a response without a
     * playlist, or any exception. Only the first two set errorMessage and clear the cache, so a
     * network failure lets the caller fall back to the local playlist.
     */
    private suspend fun loadRemotePlaylist(): Playlist? {
        return try {
            val macAddress = DeviceInfo.getMacAddress(getApplication())
            val deviceKey = DeviceInfo.getDeviceKey(getApplication())
            // The device is identified to the backend by its MAC address and device key together.
            val response = backendApi.getDeviceStatus(macAddress = macAddress, deviceKey = deviceKey)
            // Stored before the status checks, so the license is shown even for a blocked device.
            _licenseInfo.value = response.license

            // The device status is checked before the license, so a blocked device that also has
            // an expired license reports "Dispositivo bloqueado".
            if (response.device.status == "blocked") {
                _errorMessage.value = "Dispositivo bloqueado"
                clearCache()
                return null
            }

            if (response.license.status == "expired") {
                _errorMessage.value = "Licença expirada"
                clearCache()
                return null
            }

            // Unlike applyDevicePlaylist, a blank URL is not rejected here.
            val remote = response.playlist ?: return null
            val playlist = mapRemotePlaylist(remote)
            // Saved and marked active, so the remote playlist is also the local fallback the next
            // time the backend cannot be reached.
            repository.savePlaylist(playlist)
            repository.setActivePlaylist(playlist.id)
            playlist
        } catch (e: Exception) {
            Log.e("PlaylistViewModel", "❌ Erro ao carregar playlist remota", e)
            null
        }
    }

    /**
     * The type match ignores case: "Xtream" or "XTREAM" gives XTREAM, and anything else, including
     * an unknown value, gives M3U. The fixed id "remote" means every remote playlist uses the same
     * id as the previous one.
     */
    private fun mapRemotePlaylist(remote: com.example.youdex.api.PlaylistInfoResponse): Playlist {
        val type = when (remote.type.lowercase()) {
            "xtream" -> PlaylistType.XTREAM
            else -> PlaylistType.M3U
        }
        return Playlist(
            id = "remote",
            name = "Playlist Remota",
            url = remote.url,
            username = remote.username,
            password = remote.password,
            type = type
        )
    }

    /**
     * Runs on Dispatchers.IO and changes no state. Any failure becomes null. The caller decides
     * whether to pass the result to applyDevicePlaylist.
     */
    suspend fun fetchDeviceStatus(): com.example.youdex.api.DeviceStatusResponse? {
        return withContext(Dispatchers.IO) {
            try {
                val macAddress = DeviceInfo.getMacAddress(getApplication())
                val deviceKey = DeviceInfo.getDeviceKey(getApplication())
                backendApi.getDeviceStatus(macAddress = macAddress, deviceKey = deviceKey)
            } catch (e: Exception) {
                Log.e("PlaylistViewModel", "fetchDeviceStatus erro", e)
                null
            }
        }
    }

    fun applyDevicePlaylist(response: com.example.youdex.api.DeviceStatusResponse) {
        // The license is updated even when the response carries no usable playlist.
        _licenseInfo.value = response.license
        val remote = response.playlist ?: return
        // A remote entry with a blank URL leaves the current active playlist as it is.
        if (remote.url.isBlank()) return
        val playlist = mapRemotePlaylist(remote)
        repository.savePlaylist(playlist)
        repository.setActivePlaylist(playlist.id)
        // This does not check device or license status and starts no content load; the caller must
        // start one if it wants new content.
        _activePlaylist.value = playlist
        // Reloads the list so that the saved "remote" entry shows up there.
        loadPlaylists()
    }
    
    /**
     * Atualiza informações do cliente de uma playlist Xtream
     */
    fun refreshClientInfo(playlist: Playlist) {
        // Fire-and-forget: non-Xtream playlists and missing credentials do nothing, and a null
        // clientInfo or an exception leaves every flow unchanged.
        if (playlist.type == PlaylistType.XTREAM && 
            playlist.username != null && 
            playlist.password != null) {
            viewModelScope.launch {
                try {
                    // The !! operators rely on the null checks just above, which were made on the
                    // same immutable playlist object.
                    val clientInfo = xtreamRepository.getClientInfo(
                        host = playlist.url,
                        username = playlist.username!!,
                        password = playlist.password!!
                    )
                    
                    if (clientInfo != null) {
                        // The copy is built from the playlist passed in. Changes made to the
                        // stored playlist between the call and the response are replaced by this
                        // copy.
                        val updatedPlaylist = playlist.copy(clientInfo = clientInfo)
                        repository.savePlaylist(updatedPlaylist)
                        
                        // Atualiza playlist ativa se for a mesma
                        if (_activePlaylist.value?.id == playlist.id) {
                            _activePlaylist.value = updatedPlaylist
                        }
                        
                        // Atualiza lista de playlists
                        _playlists.value = _playlists.value.map { 
                            // Only the entry with the same id is replaced; the order of the list
                            // is kept.
                            if (it.id == playlist.id) updatedPlaylist else it
                        }
                        
                        android.util.Log.d("PlaylistViewModel", "✅ Informações do cliente atualizadas para playlist ${playlist.name}")
                    }
                } catch (e: Exception) {
                    android.util.Log.e("PlaylistViewModel", "❌ Erro ao buscar informações do cliente", e)
                }
            }
        }
    }
    
    /**
     * On a cache hit, the cached lists are published and the method returns without fetching,
     * apart from the optional guide and movie refreshes. On a miss, the method loads M3U or Xtream
     * content from the network, publishes it and caches it. Any failure ends up in errorMessage.
     */
    fun loadChannelsFromPlaylist(playlist: Playlist, forceRefresh: Boolean = false) {
        Log.d("PlaylistViewModel", "🎬 INÍCIO loadChannelsFromPlaylist")
        Log.d("PlaylistViewModel", "  Playlist ID: ${playlist.id}")
        Log.d("PlaylistViewModel", "  Playlist URL: ${playlist.url}")
        Log.d("PlaylistViewModel", "  Playlist Type: ${playlist.type}")
        Log.d("PlaylistViewModel", "  Force Refresh: $forceRefresh")
        // A load still running is replaced, its guide fetch with it.
        loadJob?.cancel()
        isEpgLoading = false
        // Holding the job lets the next call cancel it. Coroutine cancellation is cooperative, so
        // the old job stops at its next suspension point.
        loadJob = viewModelScope.launch {
            try {
                _isLoading.value = true
                _errorMessage.value = null

                // Detection may change the type; a converted playlist is saved so later loads skip
                // the conversion. The cache is read and written under the detected URL and user.
                val detectedPlaylist = com.example.youdex.util.PlaylistDetector.detectAndConvert(playlist)
                // The cache key uses the detected URL and username, which may differ from the ones
                // on the playlist passed in.
                val url = detectedPlaylist.url
                val username = detectedPlaylist.username
                // Only an Xtream list brings a guide; any other list drops the previous list's.
                if (detectedPlaylist.type != PlaylistType.XTREAM) _epgByChannel.value = emptyMap()
                
                // Verifica se deve usar cache (valida se é do mesmo usuário)
                if (!forceRefresh && cacheRepository.isCacheValid(url, username)) {
                    // forceRefresh skips this branch entirely. The M3U path saves the cache with a
                    // null username, so a later M3U check matches on URL and a null user.
                    Log.d("PlaylistViewModel", "📂 Cache válido encontrado para este usuário, carregando do cache...")
                    val cachedChannels = cacheRepository.loadChannels()
                    val cachedMovies = cacheRepository.loadMovies()
                    val cachedSeries = cacheRepository.loadSeries()
                    val cachedLiveCategories = cacheRepository.loadLiveCategories()
                    val cachedVodCategories = cacheRepository.loadVodCategories()
                    val cachedSeriesCategories = cacheRepository.loadSeriesCategories()
                    
                    // Se o cache estiver vazio, forçar recarregamento do servidor
                    if (cachedChannels.isEmpty() && cachedMovies.isEmpty() && cachedSeries.isEmpty()) {
                        // A valid cache with no channels, no movies and no series counts as a
                        // miss. Control falls through to the network load below, and categories
                        // alone are not enough to count as a hit.
                        Log.d("PlaylistViewModel", "⚠️ Cache vazio, carregando do servidor...")
                    } else {
                        // All six flows are set together, so the screens never mix cached lists
                        // with categories from an earlier playlist.
                        _channels.value = cachedChannels
                        _movies.value = cachedMovies
                        _series.value = cachedSeries
                        _liveCategoriesApi.value = cachedLiveCategories
                        _vodCategoriesApi.value = cachedVodCategories
                        _seriesCategoriesApi.value = cachedSeriesCategories
                        // The cache holds no EPG: an Xtream guide is fetched alongside.
                        if (detectedPlaylist.type == PlaylistType.XTREAM && _epgByChannel.value.isEmpty() && !isEpgLoading) {
                            // The flag is set before the launch so that any call that checks it
                            // after this point skips starting a second fetch.
                            isEpgLoading = true
                            // Launched inside loadJob, so the guide arrives after the cached lists
                            // are already shown, and a newer load cancels it.
                            launch { loadEpgInBackground(detectedPlaylist, cachedChannels) }
                        }
                        
                        _isLoading.value = false
                        Log.d("PlaylistViewModel", "✅ Conteúdo carregado do cache (INSTANTÂNEO):")
                        Log.d("PlaylistViewModel", "  📺 Canais: ${cachedChannels.size}")
                        Log.d("PlaylistViewModel", "  🎬 Filmes: ${cachedMovies.size}")
                        Log.d("PlaylistViewModel", "  📚 Séries: ${cachedSeries.size}")
                        Log.d("PlaylistViewModel", "  📁 Categorias Live: ${cachedLiveCategories.size}")
                        Log.d("PlaylistViewModel", "  📁 Categorias VOD: ${cachedVodCategories.size}")
                        Log.d("PlaylistViewModel", "  📁 Categorias Series: ${cachedSeriesCategories.size}")

                        // Example: three cached movies, all with addedAt null, trigger a refresh;
                        // if even one has a date, nothing is refreshed. An empty movie list never
                        // triggers it. The test uses the type of the playlist passed in, not the
                        // detected one.
                        val needsMoviesRefresh = playlist.type == PlaylistType.XTREAM &&
                            cachedMovies.isNotEmpty() &&
                            cachedMovies.all { it.addedAt == null }

                        if (needsMoviesRefresh) {
                            Log.d("PlaylistViewModel", "🔄 Cache de filmes sem data. Recarregando do servidor para obter added_at.")
                            if (playlist.username != null && playlist.password != null) {
                                // Only VOD streams are fetched. Channels, series and categories
                                // stay as they came from the cache, and this runs after isLoading
                                // has already been cleared.
                                val freshMovies = xtreamRepository.getVodStreams(playlist.url, playlist.username, playlist.password)
                                _movies.value = freshMovies
                                // Only the movie part of the cache is rewritten, under the
                                // playlist's own URL and username.
                                cacheRepository.saveMovies(freshMovies, playlist.url, playlist.username)
                                Log.d("PlaylistViewModel", "✅ Filmes recarregados: ${freshMovies.size} | com data: ${freshMovies.count { it.addedAt != null }}")
                            } else {
                                Log.w("PlaylistViewModel", "⚠️ Sem credenciais Xtream para recarregar filmes com data.")
                            }
                        }
                        
                        _isLoading.value = false
                        // This return skips the conversion save below, so a type change found on a
                        // cache hit is not saved on this path.
                        return@launch // Retorna imediatamente sem carregar do servidor
                    }
                } else {
                    // Both cases fall through to the network load below.
                    if (forceRefresh) {
                        Log.d("PlaylistViewModel", "🔄 Refresh forçado, carregando do servidor...")
                    } else {
                        Log.d("PlaylistViewModel", "🔄 Cache expirado ou de outro usuário, carregando do servidor...")
                    }
                }
                
                // Detecta tipo de playlist (M3U vs Xtream)
                Log.d("PlaylistViewModel", "🔍 Detectando tipo de playlist...")
                // Detection already happened before the cache check; this only logs the result.
                Log.d("PlaylistViewModel", "✅ Tipo detectado: ${detectedPlaylist.type}")
                
                // Se a playlist foi convertida, salva a versão atualizada
                if (detectedPlaylist.type != playlist.type) {
                    // Saved so that later loads start from the converted type and skip the
                    // conversion.
                    Log.d("PlaylistViewModel", "🔄 Playlist convertida: ${playlist.type} -> ${detectedPlaylist.type}")
                    repository.savePlaylist(detectedPlaylist)
                }
                
                // The when expression covers each PlaylistType value that appears here. The M3U
                // branch sets only the three content lists.
                when (detectedPlaylist.type) {
                    PlaylistType.M3U -> {
                        // Para playlists M3U, também separar conteúdo para LiveTV/Movies/Series
                        Log.d("PlaylistViewModel", "📥 Carregando playlist M3U: ${detectedPlaylist.url}")
                        // The M3U parse returns content already split into live channels, movies
                        // and series. This branch leaves the API category flows as they were.
                        val m3uContent: com.example.youdex.data.parser.PlaylistContent = repository.loadM3UPlaylistContent(detectedPlaylist.url)
                        
                        _channels.value = m3uContent.channels
                        _movies.value = m3uContent.movies
                        _series.value = m3uContent.series
                        
                        Log.d("PlaylistViewModel", "✅ Conteúdo M3U separado:")
                        Log.d("PlaylistViewModel", "  📺 Canais (LiveTV): ${m3uContent.channels.size}")
                        Log.d("PlaylistViewModel", "  🎬 Filmes (Movies): ${m3uContent.movies.size}")
                        Log.d("PlaylistViewModel", "  📚 Séries (Series): ${m3uContent.series.size}")

                        // Salva no cache apenas se não for muito grande
                        if (m3uContent.channels.size < 5000 && m3uContent.movies.size < 5000 && m3uContent.series.size < 1000) {
                            // The categories are saved as empty lists and the username as null, so
                            // a later cache hit publishes empty API categories for this list.
                            cacheRepository.saveAll(
                                m3uContent.channels,
                                m3uContent.movies,
                                m3uContent.series,
                                emptyList(),
                                emptyList(),
                                emptyList(),
                                detectedPlaylist.url,
                                null
                            )
                            Log.d("PlaylistViewModel", "💾 Conteúdo M3U salvo no cache (otimizado)")
                        } else {
                            Log.d("PlaylistViewModel", "⚠️ Playlist muito grande, não salvando no cache")
                        }
                    }
                    PlaylistType.XTREAM -> {
                        // Verifica se username e password estão presentes
                        if (detectedPlaylist.username == null || detectedPlaylist.password == null) {
                            // Caught by the outer catch, which turns it into "Erro ao carregar
                            // playlist: Credenciais Xtream Codes não fornecidas".
                            throw Exception("Credenciais Xtream Codes não fornecidas")
                        }
                        
                        Log.d("PlaylistViewModel", "📥 Carregando playlist Xtream: ${detectedPlaylist.url}")
                        Log.d("PlaylistViewModel", "  Username: ${detectedPlaylist.username}")
                        Log.d("PlaylistViewModel", "  Password: ***")
                        Log.d("PlaylistViewModel", "🔄 Chamando xtreamRepository.loadAllContent...")
                        
                        // Carrega o conteúdo completo usando Xtream Codes API
                        val allContent: com.example.youdex.data.repository.XtreamContentResult = try {
                            // A single call returns categories, content lists, the EPG map and the
                            // client info together.
                            xtreamRepository.loadAllContent(
                                host = detectedPlaylist.url,
                                username = detectedPlaylist.username!!,
                                password = detectedPlaylist.password!!
                            )
                        } catch (e: Exception) {
                            Log.e("PlaylistViewModel", "❌ ERRO ao chamar loadAllContent", e)
                            Log.e("PlaylistViewModel", "  Tipo: ${e.javaClass.simpleName}")
                            Log.e("PlaylistViewModel", "  Mensagem: ${e.message}")
                            e.printStackTrace()
                            // Rethrown after logging, so the outer catch still sets errorMessage
                            // and clears isLoading.
                            throw e
                        }
                        
                        Log.d("PlaylistViewModel", "✅ loadAllContent retornou com sucesso!")
                        Log.d("PlaylistViewModel", "  - Canais: ${allContent.liveChannels.size}")
                        Log.d("PlaylistViewModel", "  - EPG: ${allContent.epgByChannel.size} canais")
                        
                        // Salva as categorias completas da API
                        _liveCategoriesApi.value = allContent.liveCategories
                        // The categories are published before the lists, so category-based filters
                        // already know the valid ids when the lists arrive.
                        _vodCategoriesApi.value = allContent.vodCategories
                        _seriesCategoriesApi.value = allContent.seriesCategories
                        
                        // Distribui o conteúdo nas listas separadas
                        _channels.value = allContent.liveChannels
                        _movies.value = allContent.movies
                        _series.value = allContent.series
                        
                        // Salva no cache
                        cacheRepository.saveAll(
                            allContent.liveChannels,
                            allContent.movies,
                            allContent.series,
                            allContent.liveCategories,
                            allContent.vodCategories,
                            allContent.seriesCategories,
                            detectedPlaylist.url,
                            detectedPlaylist.username
                        )
                        // The guide and client info are not part of the cache write; they are
                        // applied separately below.
                        Log.d("PlaylistViewModel", "💾 Conteúdo completo salvo no cache (otimizado)")
                        Log.d("PlaylistViewModel", "📺 Recebendo EPG do Repository: ${allContent.epgByChannel.size} canais")
                        Log.d("PlaylistViewModel", "  Thread atual: ${Thread.currentThread().name}")
                        Log.d("PlaylistViewModel", "  Antes de atualizar: ${_epgByChannel.value.size} canais no StateFlow")
                        
                        // Cria uma cópia do Map do EPG
                        val newEpgMap = allContent.epgByChannel.toMap()
                        Log.d("PlaylistViewModel", "  Novo Map criado: ${newEpgMap.size} canais")
                        
                        // Atualiza o StateFlow com o novo Map
                        _epgByChannel.value = newEpgMap
                        
                        Log.d("PlaylistViewModel", "📺 EPG armazenado no ViewModel: ${_epgByChannel.value.size} canais")
                        Log.d("PlaylistViewModel", "  Thread após atualizar: ${Thread.currentThread().name}")
                        Log.d("PlaylistViewModel", "  Primeiros 5 IDs no StateFlow: ${_epgByChannel.value.keys.take(5).joinToString(", ")}")
                        Log.d("PlaylistViewModel", "  HashCode do Map antigo vs novo: ${allContent.epgByChannel.hashCode()} -> ${newEpgMap.hashCode()}")
                        
                        // Verifica se o EPG não está vazio
                        if (_epgByChannel.value.isEmpty()) {
                            // This and the check below repeat the empty test on the flow value and
                            // on the source map; both only log.
                            Log.e("PlaylistViewModel", "❌ PROBLEMA: EPG está vazio após carregamento!")
                            Log.e("PlaylistViewModel", "  Isso significa que o XMLTV não retornou dados ou houve erro no parsing.")
                        } else {
                            Log.d("PlaylistViewModel", "✅ EPG carregado com sucesso: ${_epgByChannel.value.size} canais")
                        }
                        // Logging only; an empty guide does not fail the load.
                        if (allContent.epgByChannel.isEmpty()) {
                            Log.w("PlaylistViewModel", "⚠️ ATENÇÃO: EPG está vazio!")
                            Log.w("PlaylistViewModel", "  Possíveis causas:")
                            Log.w("PlaylistViewModel", "  1. Servidor não retorna XMLTV")
                            Log.w("PlaylistViewModel", "  2. URL do XMLTV está incorreta")
                            Log.w("PlaylistViewModel", "  3. XMLTV está vazio ou inválido")
                            Log.w("PlaylistViewModel", "  4. Canais não têm epgChannelId preenchido")
                        } else {
                            Log.d("PlaylistViewModel", "✅ EPG carregado com sucesso!")
                            Log.d("PlaylistViewModel", "  Total de canais com EPG: ${allContent.epgByChannel.size}")
                            // Sums the programme counts across every channel's list.
                            val totalProgramas = allContent.epgByChannel.values.sumOf { it.size }
                            Log.d("PlaylistViewModel", "  Total de programas: $totalProgramas")
                            
                            // Mostra alguns exemplos de canais com EPG
                            allContent.epgByChannel.entries.take(3).forEach { (channelId, events) ->
                                val channelName = allContent.liveChannels.find { it.id == channelId }?.name ?: channelId
                                // The channel is named from the live list when its id matches a
                                // channel, otherwise the guide key is shown.
                                Log.d("PlaylistViewModel", "  - Canal '$channelName': ${events.size} programas")
                                if (events.isNotEmpty()) {
                                    Log.d("PlaylistViewModel", "    Primeiro programa: ${events.first().title} (${events.first().start})")
                                }
                            }
                        }
                        
                        // Atualiza informações do cliente na playlist
                        if (allContent.clientInfo != null) {
                            // Saves the detected playlist with the new client info. Unlike
                            // refreshClientInfo, this path does not update the _playlists list.
                            val updatedPlaylist = detectedPlaylist.copy(clientInfo = allContent.clientInfo)
                            repository.savePlaylist(updatedPlaylist)
                            
                            // Atualiza playlist ativa se for a mesma
                            if (_activePlaylist.value?.id == detectedPlaylist.id) {
                                // Compared by id, because the active playlist may be a different
                                // instance of the same playlist.
                                _activePlaylist.value = updatedPlaylist
                            }
                            
                            Log.d("PlaylistViewModel", "✅ Informações do cliente atualizadas: Status=${allContent.clientInfo.status}, Expira=${allContent.clientInfo.exp_date}")
                        }
                        
                        Log.d("PlaylistViewModel", "✅ Conteúdo Xtream separado:")
                        Log.d("PlaylistViewModel", "  📁 Categorias Live: ${allContent.liveCategories.size}")
                        Log.d("PlaylistViewModel", "  📺 Canais (LiveTV): ${allContent.liveChannels.size}")
                        Log.d("PlaylistViewModel", "  🎬 Filmes (Movies): ${allContent.movies.size}")
                        Log.d("PlaylistViewModel", "  📚 Séries (Series): ${allContent.series.size}")
                        
                        // Debug: mostra agrupamento por categoria
                        val categorySummary = allContent.liveChannels.groupBy { it.category }
                        // For logging only; it changes no state, and only the first ten groups are
                        // logged.
                        Log.d("PlaylistViewModel", "📊 Canais agrupados por category_id: ${categorySummary.size} grupos")
                        categorySummary.entries.take(10).forEach { (catId, channels) ->
                            Log.d("PlaylistViewModel", "  - category_id '$catId': ${channels.size} canais")
                        }
                    }
                }
                
                // Reached only on the network paths; the cache-hit path has already returned.
                _isLoading.value = false
            } catch (e: Exception) {
                // A cancelled job is rethrown rather than reported, so replacing a load never
                // shows an error message.
                if (e is CancellationException) throw e
                Log.e("PlaylistViewModel", "❌ Erro ao carregar playlist", e)
                _errorMessage.value = "Erro ao carregar playlist: ${e.message}"
                _isLoading.value = false
            } finally {
                // A load cancelled by a newer one leaves the flag to that one.
                if (isActive) _isLoading.value = false
            }
        }
    }
    
    /**
     * Clears old content when the server or user changes, saves the type conversion if there was
     * one, marks the playlist active in the repository and in memory, then starts a content load.
     */
    fun setActivePlaylist(playlist: Playlist) {
        // Detecta tipo de playlist ao definir como ativa
        val detectedPlaylist = com.example.youdex.util.PlaylistDetector.detectAndConvert(playlist)
        
        // Valida se é o mesmo usuário/servidor
        val currentPlaylist = _activePlaylist.value
        // Example: switching from user "a" to user "b" on the same URL clears the cache and lists
        // first, while re-selecting the same URL and user keeps them until the new load replaces
        // them. With no current playlist, nothing is cleared.
        if (currentPlaylist != null && 
            (currentPlaylist.url != detectedPlaylist.url || 
             currentPlaylist.username != detectedPlaylist.username)) {
            Log.d("PlaylistViewModel", "🔄 Troca de usuário/servidor detectada!")
            Log.d("PlaylistViewModel", "  Anterior: ${currentPlaylist.url} (${currentPlaylist.username})")
            Log.d("PlaylistViewModel", "  Novo: ${detectedPlaylist.url} (${detectedPlaylist.username})")
            Log.d("PlaylistViewModel", "🗑️ Limpando cache do usuário anterior...")
            clearCache()
        }
        
        // The converted playlist is saved, activated and loaded, so the later detection inside
        // loadChannelsFromPlaylist starts from the converted type.
        if (detectedPlaylist.type != playlist.type) {
            Log.d("PlaylistViewModel", "🔄 Playlist convertida ao definir ativa: ${playlist.type} -> ${detectedPlaylist.type}")
            repository.savePlaylist(detectedPlaylist)
            repository.setActivePlaylist(detectedPlaylist.id)
            _activePlaylist.value = detectedPlaylist
            loadChannelsFromPlaylist(detectedPlaylist)
        } else {
            repository.setActivePlaylist(playlist.id)
            _activePlaylist.value = playlist
            loadChannelsFromPlaylist(playlist)
        }
    }
    
    fun setActivePlaylistById(playlistId: String) {
        // An empty id is the way to clear the active playlist; no content is cleared or reloaded.
        if (playlistId.isEmpty()) {
            repository.setActivePlaylist("")
            _activePlaylist.value = null
            return
        }
        
        // Busca a playlist na lista atual
        val playlist = _playlists.value.find { it.id == playlistId }
        // Found in the in-memory list: goes through setActivePlaylist, which includes detection
        // and the user-switch clearing.
        if (playlist != null) {
            setActivePlaylist(playlist)
        } else {
            // Se não encontrou na lista, tenta buscar a playlist ativa do repositório
            val activePlaylist = repository.getActivePlaylist()
            // This fallback sets and loads the stored playlist directly, without the user-switch
            // check. If neither lookup finds the id, nothing changes.
            if (activePlaylist != null && activePlaylist.id == playlistId) {
                _activePlaylist.value = activePlaylist
                loadChannelsFromPlaylist(activePlaylist)
            }
        }
    }
    
    fun savePlaylist(playlist: Playlist) {
        // Content is not reloaded, even when the edited playlist is the active one.
        repository.savePlaylist(playlist)
        loadPlaylists()
        if (_activePlaylist.value?.id == playlist.id) {
            // Keeps the active instance in step with the stored one, for example after credentials
            // are edited.
            _activePlaylist.value = playlist
        }
    }
    
    fun deletePlaylist(playlistId: String) {
        // Deleting the active playlist also clears the stored active id, but the loaded content
        // lists remain in memory.
        repository.deletePlaylist(playlistId)
        loadPlaylists()
        if (_activePlaylist.value?.id == playlistId) {
            _activePlaylist.value = null
            repository.setActivePlaylist("")
        }
    }
    
    // Métodos para LiveTV (Canais)
    fun getChannelCategories(): List<String> {
        // Usa category_id ao invés de nome da categoria
        val categories = _channels.value.map { it.category }.distinct().sorted()
        // Sorting is by string, so category ids "10" and "2" come out as "10" before "2". The loop
        // below counts each category again only for logging.
        Log.d("PlaylistViewModel", "Categorias encontradas: ${categories.size} categorias")
        categories.forEachIndexed { index, catId ->
            val count = _channels.value.count { it.category == catId }
            Log.d("PlaylistViewModel", "  [$index] '$catId': $count canais")
        }
        return categories
    }
    
    fun getChannelsByCategory(categoryId: String): List<Channel> {
        // Filtra apenas canais cujo category_id existe nas categorias válidas da API (Live TV)
        val validCategoryIds = _liveCategoriesApi.value.map { it.category_id }.toSet()
        
        // If no live API categories are loaded, such as after an M3U load, this returns an empty
        // list for every category id.
        val filtered = _channels.value.filter { 
            it.category == categoryId &&
            validCategoryIds.contains(it.category) // Garante que é categoria válida de Live TV
        }
        Log.d("PlaylistViewModel", "📺 Filtro: categoria '$categoryId' -> ${filtered.size} canais (de ${_channels.value.size} total)")
        return filtered
    }
    
    /**
     * Retorna todos os canais de rádio
     * Filtra por:
     * 1. Categorias da API que contenham "RADIO" no nome
     * 2. Se não houver, canais cuja categoria contenha "RADIO"
     */
    val radioChannels: List<Channel> get() {
        // A computed property, so every read filters the whole channel list again against the
        // current flow values.
        val allChannels = _channels.value
        
        // Busca categorias que contenham "RADIO"
        val radioCategories = _liveCategoriesApi.value.filter { category ->
            category.category_name.uppercase().contains("RADIO")
        }
        
        // Busca canais dessas categorias
        val channelsFromRadioCategories = if (radioCategories.isNotEmpty()) {
            // When any API category name contains "RADIO", channels are taken only from those
            // categories, and the fallback below is skipped.
            val radioCategoryIds = radioCategories.map { it.category_id }.toSet()
            allChannels.filter { channel ->
                radioCategoryIds.contains(channel.category)
            }
        } else {
            // Se não encontrou categorias de rádio, busca pela categoria do canal
            allChannels.filter { channel ->
                channel.category.uppercase().contains("RADIO")
            }
        }
        
        // The result is not cached; each read of the property logs again.
        Log.d("PlaylistViewModel", "📻 Rádios encontrados: ${channelsFromRadioCategories.size} de ${allChannels.size} canais totais")
        
        return channelsFromRadioCategories
    }
    
    /**
     * Constrói categorias de canais a partir das categorias da API,
     * com contagem de canais e logo de um canal de cada categoria
     */
    fun buildChannelCategoriesWithIcons(): List<ChannelCategory> {
        // Always starts with an "all" entry whose count is the number of valid channels. With no
        // API categories, that entry is the only one and its count is 0.
        val apiCategories = _liveCategoriesApi.value
        val allChannels = _channels.value
        
        Log.d("PlaylistViewModel", "🔨 buildChannelCategoriesWithIcons:")
        Log.d("PlaylistViewModel", "  - Categorias da API: ${apiCategories.size}")
        Log.d("PlaylistViewModel", "  - Canais totais: ${allChannels.size}")
        
        val result = mutableListOf<ChannelCategory>()
        
        // Filtra apenas canais válidos (Live TV): o category_id deve existir nas categorias da API
        val validCategoryIds = if (apiCategories.isNotEmpty()) {
            // A set, so each channel's membership test is a hash lookup.
            apiCategories.map { it.category_id }.toSet()
        } else {
            emptySet()
        }
        
        // Filtra canais: deve pertencer a uma categoria válida
        val validChannels = if (validCategoryIds.isNotEmpty()) {
            // Channels whose category id is not among the live API categories are dropped from
            // every count below.
            allChannels.filter { channel ->
                validCategoryIds.contains(channel.category)
            }
        } else {
            emptyList()
        }
        
        Log.d("PlaylistViewModel", "  ✅ Canais válidos (filtrados): ${validChannels.size} de ${allChannels.size}")
        if (validChannels.size < allChannels.size) {
            Log.d("PlaylistViewModel", "  ❌ Canais removidos (não são Live TV): ${allChannels.size - validChannels.size}")
        }
        
        // Adiciona categoria "TUDO" primeiro
        result.add(ChannelCategory("all", "TUDO", validChannels.size, null))
        
        // Categories keep the API order. Each one counts its valid channels and borrows the logo
        // of the first such channel.
        if (apiCategories.isNotEmpty() && validChannels.isNotEmpty()) {
            // Filtra apenas categorias com pelo menos 1 canal válido
            val apiCategoriesWithCount = apiCategories.map { apiCat ->
                val count = validChannels.count { ch -> ch.category == apiCat.category_id }
                Log.v("PlaylistViewModel", "  Categoria API: '${apiCat.category_name}' (id: '${apiCat.category_id}') -> $count canais")
                
                // Tenta obter logo de um canal dessa categoria
                val logoUrl = validChannels.find { ch -> ch.category == apiCat.category_id }?.logoUrl
                // A blank logo URL becomes null, so the UI receives either a non-blank URL or
                // nothing.
                val cleanLogoUrl = logoUrl?.takeIf { it.isNullOrBlank().not() }
                
                // Example: an API category "News" with 12 valid channels becomes the entry "NEWS"
                // with a count of 12; one with 0 channels is removed by the filter that follows.
                ChannelCategory(apiCat.category_id, apiCat.category_name.uppercase(), count, cleanLogoUrl)
            }.filter { it.count > 0 } // Apenas filtra categorias vazias
            
            result.addAll(apiCategoriesWithCount)
            Log.d("PlaylistViewModel", "✅ Usando ${apiCategoriesWithCount.size} categorias da API (de ${apiCategories.size} total)")
        } else {
            Log.w("PlaylistViewModel", "  ⚠️ Nenhuma categoria da API encontrada - não será criado fallback 'Geral'")
            Log.w("PlaylistViewModel", "  Isso é esperado se o servidor não retornar categorias")
        }
        
        Log.d("PlaylistViewModel", "📁 Total de categorias: ${result.size}")
        result.forEachIndexed { index, cat ->
            Log.d("PlaylistViewModel", "  [$index] '${cat.name}' (ID: ${cat.id}): ${cat.count} canais")
        }
        
        return result
    }
    
    // Métodos para Movies
    fun getMovieCategories(): List<String> {
        // Distinct and sorted as strings, like getChannelCategories.
        return _movies.value.map { it.category }.distinct().sorted()
    }
    
    fun getMoviesByCategory(category: String): List<Movie> {
        // Exact match on the category value; it uses no API category list.
        return _movies.value.filter { it.category == category }
    }
    
    /**
     * Constrói categorias de filmes usando as categorias da API com hierarquia
     * Calcula o nível de pastas raiz (parent_id: 0) e subpastas (parent_id > 0)
     */
    fun buildMovieCategories(): List<MovieCategory> {
        // API categories that hold at least one movie keep the API order and get a hierarchy
        // level. Movie categories missing from the API are then added at the end as root entries.
        val apiCategories = _vodCategoriesApi.value
        val allMovies = _movies.value
        
        Log.d("PlaylistViewModel", "🎬 buildMovieCategories:")
        Log.d("PlaylistViewModel", "  - Categorias da API: ${apiCategories.size}")
        Log.d("PlaylistViewModel", "  - Filmes totais: ${allMovies.size}")
        
        val result = mutableListOf<MovieCategory>()
        
        if (apiCategories.isNotEmpty()) {
            // Usa categorias da API que tenham pelo menos 1 filme
            
            // Agrupa categorias por parent_id
            val categoriesByParent = apiCategories.groupBy { it.parent_id.toString() }
            // Keyed by category id. If the API sends the same id twice, the last entry wins.
            val categoryMap = apiCategories.associateBy { it.category_id }
            
            // Mapeia todas as categorias com contagem de filmes
            val categoriesWithCount = apiCategories.mapNotNull { apiCat ->
                val count = allMovies.count { movie -> movie.category == apiCat.category_id }
                // API categories with no movies are dropped, even when a child category has
                // movies.
                if (count > 0) {
                    // The level is computed on its own for each category, walking up the parent
                    // chain.
                    val level = calculateMovieLevel(categoryMap, apiCat.category_id, apiCat.parent_id)
                    MovieCategory(
                        id = apiCat.category_id,
                        name = apiCat.category_name.uppercase(),
                        count = count,
                        isAdultContent = false,
                        parentId = apiCat.parent_id,
                        level = level
                    ).also {
                        Log.d("PlaylistViewModel", "  📁 '${apiCat.category_name}' (ID: ${apiCat.category_id}, Parent: ${apiCat.parent_id}, Level: $level): $count filmes")
                    }
                } else {
                    null
                }
            }
            
            // Adiciona todas as categorias preservando a ordem da API
            result.addAll(categoriesWithCount)
            
            Log.d("PlaylistViewModel", "✅ Usando ${categoriesWithCount.size} categorias da API (organizadas hierarquicamente)")
            // Root means parent id 0. This count and the next one are for logging only.
            val rootCount = result.count { it.parentId == 0 }
            val subfolderCount = result.count { it.parentId != 0 }
            Log.d("PlaylistViewModel", "  📂 Estrutura: $rootCount pastas raiz, $subfolderCount subpastas")
        } else {
            // Fallback: usa as categorias dos próprios filmes
            val uniqueCategories = allMovies.map { it.category }.distinct()
            // Reached only when the API list was empty, so the name lookup normally finds nothing
            // and the name becomes "Categoria <id>".
            val fallbackCategories = uniqueCategories.map { categoryId ->
                val count = allMovies.count { it.category == categoryId }
                val apiCat = _vodCategoriesApi.value.find { it.category_id == categoryId }
                val categoryName = apiCat?.category_name ?: "Categoria $categoryId"
                MovieCategory(categoryId, categoryName.uppercase(), count, false, 0, 0)
            }
            result.addAll(fallbackCategories)
            Log.d("PlaylistViewModel", "⚠️ Usando fallback: ${fallbackCategories.size} categorias dos filmes")
        }
        
        // Adiciona categorias que não estão na API mas têm filmes
        val existingIds = result.map { it.id }.toMutableSet()
        // Example: movies in category "99", which is not in the API list, produce an entry named
        // "99" with parent 0 and level 0. Blank ids are skipped. In the fallback branch, every id
        // is already present.
        allMovies.map { it.category }.distinct().forEach { categoryId ->
            if (categoryId.isNotBlank() && !existingIds.contains(categoryId)) {
                val count = allMovies.count { it.category == categoryId }
                if (count > 0) {
                    result.add(MovieCategory(categoryId, categoryId.uppercase(), count, false, 0, 0))
                    existingIds.add(categoryId)
                }
            }
        }
        
        Log.d("PlaylistViewModel", "📁 Total de categorias de filmes: ${result.size}")
        return result
    }
    
    /**
     * Calcula o nível hierárquico de uma categoria
     * 0 = pasta raiz, 1 = subpasta, 2 = subsubpasta, etc.
     */
    private fun calculateMovieLevel(
        categoryMap: Map<String, XtreamCategory>,
        categoryId: String,
        parentId: Int,
        visited: MutableSet<String> = mutableSetOf()
    ): Int {
        // Se parent_id é 0, é pasta raiz (nível 0)
        if (parentId == 0) return 0
        
        // Evita loop infinito em hierarquias cíclicas
        if (visited.contains(categoryId)) return 0
        visited.add(categoryId)
        
        // Matches the parent either numerically or as text, so an id of "01" matches parent 1.
        // Example: A(id "1", parent 0), B("5", parent 1), C("9", parent 5). C finds B, B finds A,
        // A returns 0, so B is 1 and C is 2. A missing parent ends the chain at 0, and revisiting
        // a category in a cycle returns 0 for that step.
        val parent = categoryMap.values.find { it.category_id.toIntOrNull() == parentId || it.category_id == parentId.toString() }
        return if (parent != null) {
            // Each step up adds one level. The shared visited set carries along the recursion.
            calculateMovieLevel(categoryMap, parent.category_id, parent.parent_id, visited) + 1
        } else {
            // Se o parent não existe no mapa, trata como nível 0
            0
        }
    }
    
    // Métodos para Series
    fun getSeriesCategories(): List<String> {
        // Distinct and sorted as strings, like the movie version.
        return _series.value.map { it.category }.distinct().sorted()
    }
    
    fun getSeriesByCategory(category: String): List<Series> {
        // Exact match on the category value; it uses no API category list.
        return _series.value.filter { it.category == category }
    }
    
    /**
     * Constrói categorias de séries usando as categorias da API com hierarquia
     * Calcula o nível de pastas raiz (parent_id: 0) e subpastas (parent_id > 0)
     */
    fun buildSeriesCategories(): List<SeriesCategory> {
        // Follows the same steps as buildMovieCategories, with series counts and the series API
        // categories.
        val apiCategories = _seriesCategoriesApi.value
        val allSeries = _series.value
        
        Log.d("PlaylistViewModel", "📚 buildSeriesCategories:")
        Log.d("PlaylistViewModel", "  - Categorias da API: ${apiCategories.size}")
        Log.d("PlaylistViewModel", "  - Séries totais: ${allSeries.size}")
        
        val result = mutableListOf<SeriesCategory>()
        
        if (apiCategories.isNotEmpty()) {
            // Usa categorias da API que tenham pelo menos 1 série
            
            // Agrupa categorias por parent_id
            val categoriesByParent = apiCategories.groupBy { it.parent_id.toString() }
            // Keyed by category id. If the API sends the same id twice, the last entry wins.
            val categoryMap = apiCategories.associateBy { it.category_id }
            
            // Mapeia todas as categorias com contagem de séries
            val categoriesWithCount = apiCategories.mapNotNull { apiCat ->
                val count = allSeries.count { series -> series.category == apiCat.category_id }
                // API categories with no series are dropped.
                if (count > 0) {
                    // Uses the series copy of the level walk, with the same rules as the movie
                    // one.
                    val level = calculateSeriesLevel(categoryMap, apiCat.category_id, apiCat.parent_id)
                    SeriesCategory(
                        id = apiCat.category_id,
                        name = apiCat.category_name.uppercase(),
                        count = count,
                        isAdultContent = false,
                        parentId = apiCat.parent_id,
                        level = level
                    ).also {
                        Log.d("PlaylistViewModel", "  📁 '${apiCat.category_name}' (ID: ${apiCat.category_id}, Parent: ${apiCat.parent_id}, Level: $level): $count séries")
                    }
                } else {
                    null
                }
            }
            
            // Adiciona todas as categorias preservando a ordem da API
            result.addAll(categoriesWithCount)
            
            Log.d("PlaylistViewModel", "✅ Usando ${categoriesWithCount.size} categorias da API (organizadas hierarquicamente)")
            // Contagem de pastas raiz (não utilizada)
            val rootCount = result.count { _ ->
                apiCategories.find { it.category_id == result.firstOrNull()?.id }?.parent_id == 0
            }
            // Logs the total only; no root or subfolder split is logged here.
            Log.d("PlaylistViewModel", "  📂 Total de categorias de séries: ${result.size}")
        } else {
            // Fallback: usa as categorias das próprias séries
            val uniqueCategories = allSeries.map { it.category }.distinct()
            // Reached only when the series API list was empty, so names normally fall back to
            // "Categoria <id>".
            val fallbackCategories = uniqueCategories.map { categoryId ->
                val count = allSeries.count { it.category == categoryId }
                val apiCat = _seriesCategoriesApi.value.find { it.category_id == categoryId }
                val categoryName = apiCat?.category_name ?: "Categoria $categoryId"
                SeriesCategory(categoryId, categoryName.uppercase(), count, false, 0, 0)
            }
            result.addAll(fallbackCategories)
            Log.d("PlaylistViewModel", "⚠️ Usando fallback: ${fallbackCategories.size} categorias das séries")
        }
        
        // Adiciona categorias que não estão na API mas têm séries
        val existingIds = result.map { it.id }.toMutableSet()
        // Series categories missing from the API are added at the end as root entries. Blank ids
        // are skipped.
        allSeries.map { it.category }.distinct().forEach { categoryId ->
            if (categoryId.isNotBlank() && !existingIds.contains(categoryId)) {
                val count = allSeries.count { it.category == categoryId }
                if (count > 0) {
                    // The id is used as its own name, uppercased, with parent 0 and level 0.
                    result.add(SeriesCategory(categoryId, categoryId.uppercase(), count, false, 0, 0))
                    existingIds.add(categoryId)
                }
            }
        }
        
        // The order is API categories first, then the extra ones in the order they first appear
        // among the series.
        return result
    }
    
    /**
     * Calcula o nível hierárquico de uma categoria de série
     * 0 = pasta raiz, 1 = subpasta, 2 = subsubpasta, etc.
     */
    private fun calculateSeriesLevel(
        categoryMap: Map<String, XtreamCategory>,
        categoryId: String,
        parentId: Int,
        visited: MutableSet<String> = mutableSetOf()
    ): Int {
        // Se parent_id é 0, é pasta raiz (nível 0)
        if (parentId == 0) return 0
        
        // Evita loop infinito em hierarquias cíclicas
        if (visited.contains(categoryId)) return 0
        // Marks this category as visited before going up a level, so a cycle returns at the repeat
        // instead of recursing forever.
        visited.add(categoryId)
        
        // Matches the parent either numerically or as text, exactly as calculateMovieLevel does.
        val parent = categoryMap.values.find { it.category_id.toIntOrNull() == parentId || it.category_id == parentId.toString() }
        return if (parent != null) {
            // One level is added for each parent found. A missing parent ends the walk at 0.
            calculateSeriesLevel(categoryMap, parent.category_id, parent.parent_id, visited) + 1
        } else {
            // Se o parent não existe no mapa, trata como nível 0
            0
        }
    }
}
