package com.solnofen.facion.gui;

import android.graphics.RectF;

import java.util.EnumSet;

import org.opencv.core.Rect;

import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Reading;

/**
 * {@link Runnable} implementation that saves an captured image and reading to history in the background.
 */
class FrameProcessingTask implements Runnable {
    final MainView mainView;
    final Size size;
    final EnumSet types;
    final Reading sample;

    FrameProcessingTask(MainView mainView, Size size, EnumSet types, Reading sample) {
        this.mainView = mainView;
        this.size = size;
        this.types = types;
        this.sample = sample;
    }

    @Override
    public void run() {
        // In finger mode, a face crop is exported before saving. Otherwise only heart rate is
        // saved, and breath rate is dropped.
        if (mainView.fingerMode) {
            Rect jrect = mainView.processor.getFaceRect();

            /** Convert jrect to android rect **/
            float left = (float) jrect.x;
            float top = (float) jrect.y;
            float right = (float) (jrect.x + jrect.width);
            float bottom = (float) (jrect.y + jrect.height);

            RectF faceRect = new RectF(left, top, right, bottom);
            // The face rectangle is combined with the full preview area and then squared.
            RectF previewRect = new RectF(0F, 0F, size.width, size.height);
            RectF sampleRect = FacionUtils.unionRect(faceRect, previewRect);

            /** Rectangle must be square **/
            FacionUtils.makeSquare(sampleRect);
            // Nothing is exported or saved when the squared rectangle is empty.
            if (!FacionUtils.isEmpty(sampleRect)) {
                // stateLock guards screenshotWriter, which the preview callback fills with frame
                // data under the same lock.
                synchronized (mainView.stateLock) {
                    // Exactly one measure type is expected per task. Heart rate is checked first,
                    // so if both were present, only heart rate would be saved.
                    assert types.size() == 1;
                    /** Export frame data with current preview size **/
                    mainView.screenshotWriter.exportFace(mainView.getContext(), sampleRect, sample.getValue() / 1000L);
                }
                assert types.size() == 1;
                if (mainView.includesHeartRate(types)) {
                    /** Save exported frame data in the DB with type, timestamp and value **/
                    HistoryDatabase db = HistoryDatabase.getInstance();
                    db.insertHeartbeat(sample.getValue() / 1000L, sample.getCount(), sample.getHuman());
                    mainView.showHeartRateSavedToast();
                } else if (mainView.includesBreathRate(types)) {
                    /** Save exported frame data in the DB with type, timestamp and value **/
                    HistoryDatabase db = HistoryDatabase.getInstance();
                    db.insertBreathRate(sample.getValue() / 1000L, sample.getCount(), sample.getHuman());
                    mainView.showBreathRateSavedToast();
                }
            }
        } else {
            if (mainView.includesHeartRate(types)) {
                /** Save reading in the DB with type, timestamp and value **/
                HistoryDatabase db = HistoryDatabase.getInstance();
                db.insertHeartbeat(sample.getValue() / 1000L, sample.getCount(), sample.getHuman());
                mainView.showHeartRateSavedToast();
            }

        }
    }
}
