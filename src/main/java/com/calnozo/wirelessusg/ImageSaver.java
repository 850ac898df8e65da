package com.calnozo.wirelessusg;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

/**
 * Exports the cine buffer as an H.264 MP4: the listener draws each frame (on the UI thread), a
 * background thread encodes them; the activity then saves the video and the listener is told.
 */
public class ImageSaver {

    private static ImageSaver instance;
    private MainActivity.ImageExporter listener;

    public static ImageSaver getInstance() {
        if (instance == null)
            instance = new ImageSaver();
        return instance;
    }

    public void setListener(MainActivity.ImageExporter listener) {
        this.listener = listener;
    }

    /**
     * Encodes frames 0..count-1 at width x height (multiples of 16) and fps frames a second into the
     * cache folder, hands the file to MainActivity.saveVideo, and ends with listener.showExportDone,
     * also when encoding failed.
     */
    public void export(final Context context, final int count, final int width, final int height, final int fps) {
        final MainActivity.ImageExporter exporter = listener;
        final Handler ui = new Handler(Looper.getMainLooper());
        final File file = new File(context.getCacheDir(), "cine.mp4");
        new Thread() {
            @Override
            public void run() {
                boolean encoded = false;
                try {
                    encode(exporter, ui, file, count, width, height, Math.max(1, fps));
                    encoded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean save = encoded;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (save)
                            ((MainActivity) context).saveVideo(file.getPath());
                        exporter.showExportDone(file.getName());
                    }
                });
            }
        }.start();
    }

    private static void encode(final MainActivity.ImageExporter exporter, Handler ui, File file, int count,
                               final int width, final int height, int fps) throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaMuxer muxer;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            codec.release();
            throw e;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        try {
            for (int i = 0; ; ) {
                int in = i <= count ? codec.dequeueInputBuffer(10000) : -1;
                if (in >= 0) {
                    if (i < count) {
                        final int frame = i;
                        FutureTask<Bitmap> capture = new FutureTask<>(() -> exporter.captureScaledFrame(frame, width, height));
                        ui.post(capture);
                        byte[] yuv = nv12(capture.get(), width, height);
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        buffer.clear();
                        buffer.put(yuv);
                        codec.queueInputBuffer(in, 0, yuv.length, i * 1000000L / fps, 0);
                    } else {
                        codec.queueInputBuffer(in, 0, 0, i * 1000000L / fps, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    i++;
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || out >= 0 && track < 0) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                }
                if (out >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
                        muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        break;
                }
            }
        } finally {
            codec.stop();
            codec.release();
            if (track >= 0)
                muxer.stop();
            muxer.release();
        }
    }

    /** The bitmap (scaled to width x height) as YUV 4:2:0 with interleaved U and V (NV12, BT.601). */
    private static byte[] nv12(Bitmap bitmap, int width, int height) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height)
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + y / 2 * width + x;
                    yuv[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
