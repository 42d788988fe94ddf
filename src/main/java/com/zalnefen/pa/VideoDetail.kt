/*
 * Plays the video at the "url" extra in a VideoView with a media controller attached, starting
 * playback as soon as the screen is created rather than waiting for a tap.
 */
package com.zalnefen.pa

import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.MediaController
import android.widget.VideoView

/**
 * Plays the video at the "url" extra.
 */
class VideoDetail : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_detail)

        val video = findViewById<VideoView>(R.id.video_view)
        video.setMediaController(MediaController(this))
        video.setVideoURI(Uri.parse(intent.getStringExtra("url")))
        video.start()
    }
}
