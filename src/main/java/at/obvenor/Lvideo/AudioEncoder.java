/*
 * Records microphone PCM and encodes it to AAC with MediaCodec, writing the encoded frames into a
 * MediaMuxer passed in by the caller. The constructor configures the encoder and starts recording.
 * run, on a worker thread, repeatedly reads one buffer and passes it through drainEncoder, which
 * feeds the codec and drains its output. Starting the muxer and writing samples are gated by flags
 * on the UploadState controller; this class starts the muxer and sets the cancelled flag itself
 * once its output format is known and getPaused() is true.
 */
package at.obvenor.Lvideo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.Log;

import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.camera2.callback.Callback;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder implements Runnable {
    /**
     * Volatile, so the run loop sees changes that setRecording makes from another thread.
     */
    private volatile boolean recording = false;//录音标志位
    private AudioRecord audioRecord;//音频录制类
    private MediaCodec encoder;//编码类
    private MediaCodec.BufferInfo bufferInfo;//编码缓冲区信息
    final private String tag = "MyAduioRecode";
    private int sampleRate = 44100;//采样率
    private int channelConfig = 2;//通道数，会影响buffSize大小
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;//设置采样数据格式，默认16比特PCM
    private int bufferSize = 0;//音频录制获取缓冲区大小
    private MediaMuxer muxer;//复用器
    UploadState controller;
    private Callback listener;

    /*使用AAC编码*/
    private String mimeType = "audio/mp4a-latm";//编码格式
    /**
     * Holds the most recently read PCM block, sized to the recorder's minimum buffer. drainEncoder
     * always queues the whole array.
     */
    private byte[] audioBuffer;//音频获取的一帧数据
    /**
     * Stays -1 until the encoder reports its output format and the track is added to the muxer.
     */
    private int audioTrackIndex;//音轨
    private boolean formatChanged;//音频格式
    /**
     * Timestamp of the last output frame that carried data, whether or not it was written.
     * computePresentationTimeUs never returns less than this.
     */
    private long lastPresentationTimeUs = 0;//上一帧的时间

    public AudioEncoder(MediaMuxer muxer, UploadState controller, Callback listener)
    {
        this.muxer = muxer;//muxer应该做了初始化而且是公用的
        this.controller = controller;
        this.listener = listener;
        try {
            configureEncoder();//编码器配置
        } catch (IOException e) {
            e.printStackTrace();
        }
        //初始化录音器
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, channelConfig, audioEncoding, bufferSize);
        audioBuffer = new byte[bufferSize];//音频一帧数据
        //开始录音
        audioRecord.startRecording();
        audioRecord.read(audioBuffer, 0, bufferSize);
    }
    /**
     * Must be true before run starts, or run returns at once.
     */
    public void setRecording(boolean recording)
    {
        this.recording = recording;
    }
    //录音结束，释放内存
    public void stopAndRelease()
    {
        // Nulling both fields makes a second call do nothing, and makes later drainEncoder calls
        // return early.
        if (audioRecord != null)
        {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        if (encoder != null)
        {
            encoder.stop();
            encoder.release();
            encoder = null;
            DebugLog.logError("audio", "音频编码资源释放了");
        }
    }
    @Override
    public void run() {// 开辟子线程录音
        DebugLog.logError("MyAduioRecode", "Audio线程run第一句" + System.currentTimeMillis());
        // An exception from reading or encoding ends the thread after its trace is printed; the
        // recorder and encoder stay open until stopAndRelease.
        try {
            while (recording)
            {
                // Reads and encodes only while getFinished() is true; otherwise the loop keeps
                // cycling without reading until recording turns false.
                if(controller.getFinished())//还在录音
                {
                    audioRecord.read(audioBuffer, 0, bufferSize);//读取一帧buff
                    drainEncoder(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*配置编码器*/
    public void configureEncoder() throws IOException {
        bufferInfo = new MediaCodec.BufferInfo();
        // AAC-LC, mono, 44.1 kHz, 96 kbit/s. Each codec input buffer must hold the whole recorder
        // buffer, or ByteBuffer.put throws BufferOverflowException.
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, 44100, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);//要使用哪个AAC编码规格
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);//声道数
        format.setInteger(MediaFormat.KEY_BIT_RATE, 96000);//比特率（编码器输出的码率）
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024*100);
        encoder = MediaCodec.createEncoderByType(mimeType);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        if (encoder == null)
        {
            DebugLog.logError(tag, "create audioCoder failed");
        }
        encoder.start();
        audioTrackIndex = -1;//音频轨道序号Index
        formatChanged = false;
    }
    /*音频编码一帧数据drainEncoder（）*/
    public void drainEncoder(boolean endOfStream)
    {
        /*音频编码*/
        if(endOfStream)//录制完之后进行的停止
        {
            Log.d(tag, "end of stream");
            try {
                // With a released encoder this throws inside the try and only prints a trace; the
                // null check below then returns.
                encoder.signalEndOfInputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(encoder == null)
        {
            return;
        }
        int encoderStatus;//编码缓冲区状态
        //得到空闲缓冲区
        int inputBufferId = encoder.dequeueInputBuffer(endOfStream ? -1 : 10000);//等待10ms，结束时一直等待
        if (inputBufferId >= 0)//有空闲的缓冲区
        {
            ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferId);//获取缓冲区
            inputBuffer.clear();
            if (audioBuffer.length > 0)
            {
                inputBuffer.put(audioBuffer);
                // Each block is stamped with the clock reading at queue time, not with a count of
                // samples.
                encoder.queueInputBuffer(inputBufferId, 0, audioBuffer.length, computePresentationTimeUs(),
                        endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);//传递数据到编码缓冲区
            }
        }
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        //获取音频编码数据，传递给复用器
        while (true) {
            encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);//bufferInfo编码缓冲区相关的信息set、get
            // Without end of stream, an empty output queue ends this drain. At end of stream the
            // loop keeps polling until a buffer carries the end-of-stream flag.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                if(!endOfStream)//输入流还存在
                {
                    break;
                }
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                encoderOutputBuffers = encoder.getOutputBuffers();
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // A second format change throws, because a track was already added for the first
                // one.
                if (formatChanged)
                {
                    throw new RuntimeException("format changed twice");
                }
                /// should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = encoder.getOutputFormat();//输出新的编码格式
                audioTrackIndex = muxer.addTrack(newFormat);//将格式添加到muxer对象中
                controller.setUploading(true);
                // Only when getPaused() is true does this encoder start the muxer, set the
                // cancelled flag that allows writes and report completion to the listener.
                if(controller.getPaused())
                {
                    muxer.start();
                    controller.setCancelled(true);
                    if (listener != null)
                    {
                        listener.onComplete();
                    }
                }
                formatChanged = true;
            }
            else if (encoderStatus < 0)
            {
                // let's ignore it

            }
            else
            {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer was null");
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0)
                {
                    // Data arriving before the track exists would have no track index to write to,
                    // so it throws.
                    if (!formatChanged)
                    {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    // The codec's own timestamp is replaced by a fresh clock reading that never
                    // decreases.
                    bufferInfo.presentationTimeUs = computePresentationTimeUs();
                    /*传递数据写入文件*/
                    if(controller.getCancelled())
                    {
                        // Frames are written only while getCancelled() is true; frames encoded
                        // before that are dropped.
                        muxer.writeSampleData(audioTrackIndex, encodedData, bufferInfo);
                        lastWriteTimeMillis = System.currentTimeMillis();//上一次写时间
                    }
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs;//保存此次时间，防止下次时间小于此次
                }
                // Every output buffer must be returned to the codec, including config and empty
                // ones, or the codec runs out of buffers.
                encoder.releaseOutputBuffer(encoderStatus, false);//释放编码缓冲区
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    if (!endOfStream) {
                        Log.w(tag, "reached end of stream unexpectedly");
                        break;      // out of while
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
    }
    long lastWriteTimeMillis = 0;
    private long computePresentationTimeUs()
    {
        // 当前时间（微秒），保证不小于上一帧的时间
        long presentationTimeUs = (System.nanoTime() + TextureMovieEncoder.clockOffsetNanos) / 1000L;
        // Clamps to the previous timestamp: if the clock gives 900 µs after a frame at 1000 µs,
        // this returns 1000. Equal timestamps are therefore possible, but a decrease is not.
        if (presentationTimeUs < lastPresentationTimeUs)
        {
            presentationTimeUs += (lastPresentationTimeUs-presentationTimeUs);
        }
        return presentationTimeUs;
    }
}
