/*
 * Forwards each level, with its optional throwable, to the matching LogHelper call, which writes
 * to android.util.Log and also to FileLogger. Code that imports this Log instead of
 * android.util.Log keeps the same call names.
 */
package com.example.youdex.util

/**
 * Redireciona para LogHelper
 */
object Log {
    
    @JvmStatic
    fun d(tag: String, message: String, throwable: Throwable? = null) {
        LogHelper.d(tag, message, throwable)
    }
    
    @JvmStatic
    fun i(tag: String, message: String, throwable: Throwable? = null) {
        LogHelper.i(tag, message, throwable)
    }
    
    @JvmStatic
    fun w(tag: String, message: String, throwable: Throwable? = null) {
        LogHelper.w(tag, message, throwable)
    }
    
    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        LogHelper.e(tag, message, throwable)
    }
    
    @JvmStatic
    fun v(tag: String, message: String, throwable: Throwable? = null) {
        LogHelper.v(tag, message, throwable)
    }
}
