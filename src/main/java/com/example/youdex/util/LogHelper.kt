package com.example.youdex.util

/**
 * Helper para sistema de logs que também salva em arquivo
 */
object LogHelper {
    
    private const val MAX_LOG_LENGTH = 4000
    
    @JvmStatic
    fun d(tag: String, message: String, throwable: Throwable? = null) {
        android.util.Log.d(tag, message, throwable)
        // Também salva em arquivo
        FileLogger.logToFile(android.util.Log.DEBUG, tag, message, throwable)
    }
    
    @JvmStatic
    fun i(tag: String, message: String, throwable: Throwable? = null) {
        android.util.Log.i(tag, message, throwable)
        // Também salva em arquivo
        FileLogger.logToFile(android.util.Log.INFO, tag, message, throwable)
    }
    
    @JvmStatic
    fun w(tag: String, message: String, throwable: Throwable? = null) {
        android.util.Log.w(tag, message, throwable)
        // Também salva em arquivo
        FileLogger.logToFile(android.util.Log.WARN, tag, message, throwable)
    }
    
    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        android.util.Log.e(tag, message, throwable)
        // Também salva em arquivo
        FileLogger.logToFile(android.util.Log.ERROR, tag, message, throwable)
    }
    
    @JvmStatic
    fun v(tag: String, message: String, throwable: Throwable? = null) {
        android.util.Log.v(tag, message, throwable)
        // Também salva em arquivo
        FileLogger.logToFile(android.util.Log.VERBOSE, tag, message, throwable)
    }
    
    /**
     * Log para mensagens muito longas
     */
    @JvmStatic
    fun dLong(tag: String, message: String) {
        if (message.length <= MAX_LOG_LENGTH) {
            d(tag, message)
        } else {
            var i = 0
            while (i < message.length) {
                val end = minOf(i + MAX_LOG_LENGTH, message.length)
                d(tag, message.substring(i, end))
                i = end
            }
        }
    }
}
