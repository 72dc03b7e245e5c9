/*
 * Plays the `video` resource muted and looping, with the player's life tied to the surface.
 * `attach` registers for surface callbacks, and `surfaceCreated` and `surfaceDestroyed` open and
 * close the player. `resume` and `pause` record the wanted state in `started`, so an asynchronous
 * prepare that finishes later starts playback only if it is still wanted. Errors, teardown and
 * `release` all end in `close`.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Plays a raw video resource, muted, on a [SurfaceView], looping it for as
 * long as the surface is live. [onShowing] reports whether frames are
 * currently being rendered.
 */
internal class LoopingPlayer(
    private val context: Context,
    private val video: Int,
    private val onShowing: (Boolean) -> Unit,
) : SurfaceHolder.Callback {

    private var mediaPlayer: MediaPlayer? = null
    private var holder: SurfaceHolder? = null

    /** Playback has been requested via [resume] and not paused since. */
    private var started = false
    /** Prepare completed for the current player; the player is playable. */
    private var isPrepared = false

    fun attach(view: SurfaceView) {
        val surfaceHolder = view.holder.also {
            it.addCallback(this)
            holder = it
        }
        // A surface that already exists before the callback is added gets no `surfaceCreated`, so
        // it is opened here.
        if (view.holder.surface?.isValid == true) open(surfaceHolder)
    }

    fun resume() {
        started = true
        // Before prepare completes, the prepared listener does the start instead.
        if (isPrepared) mediaPlayer?.start()
    }

    fun pause() {
        started = false
        if (isPrepared) mediaPlayer?.pause()
    }

    fun release() {
        close()
        holder?.removeCallback(this)
        holder = null
    }

    private fun open(surfaceHolder: SurfaceHolder) {
        // A second open, for example `attach` followed by `surfaceCreated`, keeps the existing
        // player.
        if (mediaPlayer != null) return
        // The player is stored before setup so `close` in the catch or error path can release it.
        val newPlayer = MediaPlayer().also { mediaPlayer = it }
        try {
            newPlayer.setDataSource(context, Uri.parse("android.resource://" + context.packageName + "/" + video))
            newPlayer.setSurface(surfaceHolder.surface)
            newPlayer.setVolume(0f, 0f)
            newPlayer.isLooping = true
            newPlayer.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) onShowing(true)
                false
            }
            newPlayer.setOnErrorListener { _, _, _ ->
                close()
                // Returning true marks the error handled, so no completion callback follows.
                true
            }
            newPlayer.setOnPreparedListener {
                isPrepared = true
                if (started) it.start()
            }
            newPlayer.prepareAsync()
        } catch (e: Exception) {
            close()
        }
    }

    private fun close() {
        // Cleared first so a later `resume` or `pause` cannot touch the released player.
        isPrepared = false
        onShowing(false)
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        open(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        close()
    }
}
