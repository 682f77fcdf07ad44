/*
 * Writes app log lines to a text file under the app's files directory, alongside logcat.
 * initialize must run first because it opens an append-mode writer, and logToFile drops every line
 * until then. The file, writer and flag are guarded by one ReentrantLock, which is reentrant, so
 * initialize and clearLogs can call logToFile while holding it. At startup, a file over the size
 * limit is renamed with a timestamp and older renamed files are pruned. shutdown closes the writer
 * so that initialize can reopen it.
 */
package com.example.youdex.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object FileLogger {
    private const val TAG = "FileLogger"
    private const val LOG_FILE_NAME = "youdex_logcat.txt"
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Rotation happens only when the file is strictly larger
     * than this, and the check runs once in initialize, not on each write.
     */
    private const val MAX_FILE_SIZE = 5 * 1024 * 1024 // 5 MB
    /**
     * Number of timestamped rotated files kept; the active file is not counted among them.
     */
    private const val MAX_FILES = 5
    private const val LOG_DIR_NAME = "logs"
    
    private var logFile: File? = null
    private var logWriter: FileWriter? = null
    private val lock = ReentrantLock()
    /**
     * Set only after the writer opens; shutdown resets it so that a later initialize runs again.
     */
    private var isInitialized = false
    
    fun initialize(context: Context) {
        lock.withLock {
            if (isInitialized) return
            
            try {
                val logDir = File(context.filesDir, LOG_DIR_NAME)
                if (!logDir.exists()) {
                    logDir.mkdirs()
                }
                
                logFile = File(logDir, LOG_FILE_NAME)
                
                // Se o arquivo atual é muito grande, rotacionar os logs
                if (logFile?.exists() == true && logFile!!.length() > MAX_FILE_SIZE) {
                    rotateLogs(logDir)
                }
                
                // Append mode keeps lines from earlier sessions in the same file. A writer that
                // rotateLogs or clearLogs opened is closed first.
                logWriter?.close()
                logWriter = FileWriter(logFile!!, true) // true = append mode
                // Must be true before the two logToFile calls below, or they return without
                // writing.
                isInitialized = true
                
                logToFile(Log.INFO, TAG, "📱 FileLogger inicializado - ${getCurrentTimestamp()}")
                logToFile(Log.INFO, TAG, "📁 Arquivo de log: ${logFile!!.absolutePath}")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Erro ao inicializar FileLogger", e)
            }
        }
    }
    
    /**
     * Called only from initialize, under the lock. The active file is renamed to
     * youdex_logcat_<yyyyMMdd_HHmmss>.txt, old rotated files are pruned, and a new empty active
     * file is opened.
     */
    private fun rotateLogs(logDir: File) {
        try {
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            logWriter?.close()
            
            // Renomear o arquivo atual
            val oldLogFile = File(logDir, LOG_FILE_NAME)
            if (oldLogFile.exists()) {
                val newName = LOG_FILE_NAME.replace(".txt", "_$timestamp.txt")
                val newFile = File(logDir, newName)
                oldLogFile.renameTo(newFile)
            }
            
            // Limpar arquivos antigos (manter apenas os 5 mais recentes)
            val logFiles = logDir.listFiles { file -> 
                file.name.startsWith("youdex_logcat_") && file.name.endsWith(".txt")
            }?.sortedByDescending { it.lastModified() }
            
            // Files are sorted newest first by modification time, so drop keeps the five newest,
            // including the one just renamed. With seven rotated files, the two oldest are
            // deleted. A failed rename or delete is ignored.
            logFiles?.drop(MAX_FILES)?.forEach { it.delete() }
            
            // Criar novo arquivo
            logFile = File(logDir, LOG_FILE_NAME)
            logWriter = FileWriter(logFile!!, true)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Erro ao rotacionar logs", e)
        }
    }
    
    fun logToFile(priority: Int, tag: String, message: String, throwable: Throwable? = null) {
        lock.withLock {
            // Lines logged before initialize or after shutdown are silently discarded.
            if (!isInitialized || logWriter == null) return
            
            try {
                val timestamp = getCurrentTimestamp()
                val priorityStr = when (priority) {
                    Log.VERBOSE -> "V"
                    Log.DEBUG -> "D"
                    Log.INFO -> "I"
                    Log.WARN -> "W"
                    Log.ERROR -> "E"
                    Log.ASSERT -> "A"
                    else -> "?"
                }
                
                val logLine = buildString {
                    // Produces a line such as "<yyyy-MM-dd HH:mm:ss.SSS> W/Net: timeout". When a
                    // throwable is given, its stack trace follows on new lines.
                    append("$timestamp $priorityStr/$tag: $message")
                    if (throwable != null) {
                        append("\n")
                        append(Log.getStackTraceString(throwable))
                    }
                    append("\n")
                }
                
                logWriter?.write(logLine)
                // Flushing after every line keeps the file complete if the process dies, at the
                // cost of one disk write per call.
                logWriter?.flush()
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Erro ao escrever no arquivo de log", e)
            }
        }
    }
    
    private fun getCurrentTimestamp(): String {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // across threads.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        return dateFormat.format(Date())
    }
    
    /**
     * Returns only the active file, or null if it has not been created. It reads the disk without
     * taking the lock.
     */
    fun getLogFilePath(context: Context): String? {
        return try {
            val logDir = File(context.filesDir, LOG_DIR_NAME)
            val file = File(logDir, LOG_FILE_NAME)
            if (file.exists()) file.absolutePath else null
        } catch (e: Exception) {
            null
        }
    }
    
    fun getAllLogFiles(context: Context): List<File> {
        return try {
            val logDir = File(context.filesDir, LOG_DIR_NAME)
            if (!logDir.exists()) return emptyList()
            
            // The prefix requires the underscore, so only rotated files match and the active
            // youdex_logcat.txt is excluded.
            logDir.listFiles { file -> 
                file.name.startsWith("youdex_logcat_") && file.name.endsWith(".txt")
            }?.sortedByDescending { it.lastModified() }?.toList() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    fun clearLogs(context: Context) {
        lock.withLock {
            try {
                logWriter?.close()
                logWriter = null
                
                val logDir = File(context.filesDir, LOG_DIR_NAME)
                if (logDir.exists()) {
                    // Deletes every file in the directory, including the active log and all
                    // rotated ones.
                    logDir.listFiles()?.forEach { it.delete() }
                }
                
                logFile = File(logDir, LOG_FILE_NAME)
                logWriter = FileWriter(logFile!!, true)
                
                // Written only if initialize has already run; otherwise logToFile drops it even
                // though the writer is open.
                logToFile(Log.INFO, TAG, "🧹 Logs limpos - ${getCurrentTimestamp()}")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Erro ao limpar logs", e)
            }
        }
    }
    
    fun shutdown() {
        lock.withLock {
            try {
                logWriter?.flush()
                logWriter?.close()
                logWriter = null
                // Lets a later initialize open a fresh writer.
                isInitialized = false
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Erro ao fechar FileLogger", e)
            }
        }
    }
}
