package com.synebex.chelingwang.widget.recorder;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/** Records one voice clip into a new file under the app's folder on external storage. */
public class AudioRecorder {
    private MediaRecorder recorder;
    private String fileName;

    /** Starts recording into a new file; its path, or null if the microphone can't be had. */
    public String start() {
        File dir = new File(Environment.getExternalStorageDirectory(), "chelingwang/voice");
        dir.mkdirs();
        fileName = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(fileName);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            return null;
        }
        return fileName;
    }

    /** Stops recording; the path of the clip. */
    public String stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
        return fileName;
    }

    /** Stops and deletes a clip that is too short to keep. */
    public void cancel() {
        stop();
        if (fileName != null) {
            new File(fileName).delete();
        }
    }
}
