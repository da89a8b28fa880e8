/*
 * Builds one hardware-decoded video renderer whose frame timing is checked against a playback
 * position shifted by a user-set delay, so video runs ahead of or behind the audio clock.
 * setAudioDelayMs clamps the delay and stores it in a field that the renderer reads through
 * videoPositionUs each time it handles an output buffer. A new delay therefore takes effect on the
 * next buffer without rebuilding the player.
 */
package tv.firstwave.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Shifts the clock the video renderer sees by a user-set audio delay, limited to one second either way.
 * Positive values delay audio, negative values advance audio.
 */
final class VodRenderersFactory extends DefaultRenderersFactory {
    /**
     * Volatile so a delay written on one thread is seen by the renderer's playback thread without
     * locking.
     */
    volatile int audioDelayMs;

    VodRenderersFactory(Context context) {
        super(context);
    }

    void setAudioDelayMs(int ms) {
        // Clamped to -1000..1000 ms, so 2500 becomes 1000 while -40 is kept as is.
        audioDelayMs = Math.max(-1000, Math.min(1000, ms));
    }

    long videoPositionUs(long positionUs) {
        // The 1000L makes the multiply long arithmetic; with a 200 ms delay, 5,000,000 us becomes
        // 5,200,000 us, so frames fall due sooner relative to audio.
        return positionUs + audioDelayMs * 1000L;
    }

    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback,
            Handler eventHandler, VideoRendererEventListener eventListener, long allowedJoiningTimeMs,
            ArrayList<Renderer> out) {
        // super is not called, so this renderer is the only one this method adds.
        out.add(new MediaCodecVideoRenderer(
                context, getCodecAdapterFactory(), mediaCodecSelector, allowedJoiningTimeMs,
                enableDecoderFallback, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY) {
            @Override
            protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs,
                    MediaCodecAdapter codec, ByteBuffer buffer, int bufferIndex, int bufferFlags,
                    int sampleCount, long bufferPresentationTimeUs, boolean isDecodeOnlyBuffer,
                    boolean isLastBuffer, Format format) throws ExoPlaybackException {
                // Only the position is shifted; the buffer's presentation time and the elapsed
                // realtime pass through unchanged.
                return super.processOutputBuffer(videoPositionUs(positionUs), elapsedRealtimeUs, codec,
                        buffer, bufferIndex, bufferFlags, sampleCount, bufferPresentationTimeUs,
                        isDecodeOnlyBuffer, isLastBuffer, format);
            }
        });
    }
}
