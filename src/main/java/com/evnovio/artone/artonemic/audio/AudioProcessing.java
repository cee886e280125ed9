/*
 * Loops microphone audio straight to the speaker: a background thread reads 16-bit mono PCM from
 * an AudioRecord, scales each sample by a gain, copies it into both left and right channels and
 * writes the stereo result to an AudioTrack. startProcessing builds the recorder and track and
 * starts the thread. stopProcessing only raises a flag that the loop checks once per buffer; the
 * thread then releases both objects and sets mState back to idle. Starting again while running
 * stops the old thread and waits for it first. setGainMic can change the gain at any time, and the
 * loop reads it for every sample.
 */
package com.evnovio.artone.artonemic.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;

import com.evnovio.artone.artonemic.log.MyLog;

public class AudioProcessing {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AudioProcessing mInstance;

    private AudioRecord mRecorder;
    private AudioTrack mAudioTrack;
    private BuffersAudioRecord mBuffers;
    /**
     * Written by the caller's thread and read by the audio thread, hence volatile.
     */
    private volatile boolean mStop = false;
    private static final int STATE_IDLE = 1;
    private static final int STATE_WORK = 2;

    /**
     * Stays STATE_WORK from thread start until the audio thread has released both devices;
     * startProcessing polls it to wait for a previous run to end.
     */
    private volatile int mState = STATE_IDLE;
    /**
     * Multiplier applied to each sample; 1.0 passes audio through unchanged.
     */
    private volatile float mGain = 1.0f;

    // Ring of recorder buffers: each write fills the next slot, each read copies out the oldest unread one
    private static class BuffersAudioRecord {
        private int AMOUNT_BUFFERS = 3;
        private short [][] buffers;
        private int mPointerWrite = 0;
        private int mPointerRead = 0;

        public BuffersAudioRecord(int sizeBuffer){
            buffers = new short[AMOUNT_BUFFERS][sizeBuffer];
        }

        public void write(AudioRecord recorder){
            recorder.read(buffers[mPointerWrite], 0, buffers[mPointerWrite].length);
            // The write index wraps 0 → 1 → 2 → 0.
            mPointerWrite = (mPointerWrite != (AMOUNT_BUFFERS-1) ? (mPointerWrite+1) : 0);
        }

        public short[] read(){
            // In the run loop each read comes right after a write, so the pointers are equal only
            // before that write and the read gets the slot just filled rather than null.
            if(mPointerWrite == mPointerRead)
                return null;
            // The slot is copied so the next recorder write into it cannot change the returned
            // array.
            short [] buff = new short[buffers[mPointerRead].length];
            System.arraycopy(buffers[mPointerRead], 0, buff, 0, buffers[mPointerRead].length);
            mPointerRead = (mPointerRead != (AMOUNT_BUFFERS-1) ? (mPointerRead+1) : 0);

            return buff;
        }
    }

    private AudioProcessing(){
    }

    public static AudioProcessing getInstance(){
        if(mInstance == null){
            mInstance = new AudioProcessing();
        }

        return mInstance;
    }

    public void startProcessing(){
        startProcessing(44100);
    }

    /**
     * Synchronized, so a second start waits here while the first is still stopping its old thread.
     */
    public synchronized void startProcessing(int freq){
        if(mState == STATE_WORK){
            MyLog.d("AudioProcessing has already started");

            stopProcessing();
            // Polls every 200 ms until the old audio thread sets mState to idle, which it does
            // only after releasing its recorder and track.
            while(mState == STATE_WORK) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the wait goes on.
                    e.printStackTrace();
                }
            }

            MyLog.d("AudioProcessing has stopped");
        }
        int minSize = AudioRecord.getMinBufferSize( freq,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT );
        mRecorder = new AudioRecord( AudioSource.DEFAULT, freq,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 10 );

        int minSizeSpeaker = AudioTrack.getMinBufferSize(freq, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, freq, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, minSizeSpeaker, AudioTrack.MODE_STREAM);


        // Only the recorder state is checked. If it failed to initialize, both are released, no
        // thread starts and mState stays idle.
        if(mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
            // Reset before the thread starts, so an earlier stop request does not end this run at
            // once, and a stop made before the thread runs is not lost.
            mStop = false;
            mState = STATE_WORK;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MyLog.d("Thread started");

                    // Each slot holds 256 shorts, so every pass reads 256 mono samples and writes
                    // 512 stereo shorts.
                    mBuffers = new BuffersAudioRecord(256);
                    mRecorder.startRecording();
                    mAudioTrack.play();

                    // The flag is checked only between buffers, so a stop takes effect after the
                    // current read and write finish.
                    while(!mStop) {
                        mBuffers.write(mRecorder);
                        short [] buff = mBuffers.read();

                        // Twice the length, because left and right samples are interleaved.
                        short [] buffDouble = new short[buff.length * 2];

                        for(int i = 0; i < buff.length; i++){
                            // Out-of-range results clip to the 16-bit range, e.g. 20000 * 2.0 =
                            // 40000 becomes 32767.
                            float sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buff[i] * mGain));
                            // The cast drops the fraction, e.g. 3 * 0.5 = 1.5 becomes 1.
                            buffDouble[i*2] = (short) sample;
                            buffDouble[i*2+1] = (short) sample;
                        }

                        mAudioTrack.write(buffDouble, 0, buffDouble.length);
                    }
                    // Both devices are stopped and released on the audio thread, only after the
                    // loop has ended.
                    mRecorder.stop();
                    mRecorder.release();
                    mRecorder = null;

                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;

                    // Set last, so a waiting startProcessing resumes only after both devices are
                    // freed.
                    mState = STATE_IDLE;
                    MyLog.d("Thread stopped");
                }
            }).start();
        } else {
            mRecorder.release();
            mAudioTrack.release();
        }
    }

    public void stopProcessing(){
        // Returns at once; the thread stops on its own at its next loop check.
        mStop = true;
    }

    public void setGainMic(float value){
        mGain = value;
    }
}
