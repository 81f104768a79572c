/*
 * Drives an AudioRecorder from touch events: pressing starts a clip and releasing stops it. A
 * press shorter than a second, a failed start or a cancelled gesture deletes the clip and resets
 * the label. A kept clip's path goes to the RecordListener. setAudioRecord and setRecordListener
 * must be called before the first touch.
 */
package com.synebex.chelingwang.widget.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

/** Press and hold to record a voice clip; on release the clip goes to the RecordListener. */
public class RecordButton extends Button {
    /** The length of the last clip in milliseconds. */
    public static long intervalTime;
    /**
     * Milliseconds: a 999 ms press is rejected, a 1000 ms press is kept.
     */
    private static final int MIN_INTERVAL_TIME = 1000;
    private AudioRecorder audioRecorder;
    private RecordListener listener;
    private String fileName;

    public interface RecordListener {
        void recordEnd(String fileName);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("按住 说话");
    }

    public void setAudioRecord(AudioRecorder audioRecorder) {
        this.audioRecorder = audioRecorder;
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    /** Back to the idle state, ready for a new clip. */
    public void setOnResume() {
        fileName = null;
        setText("按住 说话");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Null here when the recorder could not start, which the up branch treats like a
                // too-short clip.
                fileName = audioRecorder.start();
                setText("松开 结束");
                break;
            case MotionEvent.ACTION_UP:
                // Hold length from the down event's time to the up event's time, kept in the
                // static field.
                intervalTime = event.getEventTime() - event.getDownTime();
                if (intervalTime < MIN_INTERVAL_TIME || fileName == null) {
                    audioRecorder.cancel();
                    setOnResume();
                    Toast.makeText(getContext(), "时间太短！", Toast.LENGTH_SHORT).show();
                } else {
                    setText("按住 说话");
                    // stop() returns the same path start() gave.
                    listener.recordEnd(audioRecorder.stop());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                audioRecorder.cancel();
                setOnResume();
                break;
        }
        // Returning true keeps the gesture's later events, up and cancel included, coming to this
        // button.
        return true;
    }
}
