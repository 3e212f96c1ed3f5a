/*
 * Defines a suspending speak call, whose language is optional and defaults to null, and a plain
 * stop call.
 */
package com.quameren.recorder.tts

interface TextToSpeech {
    suspend fun speak(text: String, lang: String? = null)
    fun stop()
}
