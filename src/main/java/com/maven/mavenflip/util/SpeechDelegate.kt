package com.maven.mavenflip.util

/**
 * Events of a SpeechUtil. started: the engine is ready (speak from here); done: the text was
 * read to the end; error: the engine failed; finalized: the reading was stopped with stopService.
 * done and error may arrive off the UI thread.
 */
interface SpeechDelegate {
    fun started()
    fun finalized()
    fun done()
    fun error()
}
