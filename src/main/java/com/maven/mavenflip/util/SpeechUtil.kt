package com.maven.mavenflip.util

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Read-aloud over Android's TextToSpeech, in Brazilian Portuguese. startService starts the engine
 * and calls delegate.started() once it is ready; speech reads a text and calls delegate.done()
 * when it is read; stopService stops and releases the engine.
 */
class SpeechUtil(private val delegate: SpeechDelegate) {

    private var textToSpeech: TextToSpeech? = null
    private var lastUtterance: String? = null
    private var count = 0

    /** True from speech() until the text is read, fails or is stopped. */
    var playing: Boolean = false
        private set

    fun startService(context: Context) {
        textToSpeech = TextToSpeech(context.applicationContext) { status ->
            val tts = textToSpeech
            if (status != TextToSpeech.SUCCESS || tts == null) {
                delegate.error()
                return@TextToSpeech
            }
            tts.language = Locale("pt", "BR")
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                }

                override fun onDone(utteranceId: String?) {
                    if (utteranceId != null && utteranceId == lastUtterance) {
                        playing = false
                        delegate.done()
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    playing = false
                    delegate.error()
                }
            })
            delegate.started()
        }
    }

    fun speech(text: String) {
        val tts = textToSpeech ?: return
        playing = true
        val id = "speech-${++count}"
        lastUtterance = id
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.ERROR) {
            playing = false
            delegate.error()
        }
    }

    /** Stops the reading and releases the engine; finalized() is called once per started engine. */
    fun stopService() {
        val tts = textToSpeech ?: return
        tts.stop()
        tts.shutdown()
        textToSpeech = null
        lastUtterance = null
        playing = false
        delegate.finalized()
    }
}
