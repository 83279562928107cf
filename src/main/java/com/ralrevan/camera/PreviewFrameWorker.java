package com.ralrevan.camera;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;

import java.lang.ref.WeakReference;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Worker that hands camera frames to {@link FrameCallback} on a separate thread
 */
class PreviewFrameWorker {

  private static final Logger LOGGER = LogUtils.getLogger();
  private final Object lock = new Object();
  private PreviewFrame[] previewFrames;
  private Mat[] mFrameMatChain;
  private int mChainIdx = 0;
  private WeakReference<FrameCallback> frameCallbackRef;
  private boolean mStopThread;

  interface FrameCallback {
    void onCameraFrame(PreviewFrame previewFrame);
  }

  PreviewFrameWorker(FrameCallback frameCallback, int width, int height) {
    frameCallbackRef = new WeakReference<>(frameCallback);
    mStopThread = false;
    mFrameMatChain = new Mat[2];
    // NV12 needs height + height / 2 rows; 480 gives 720, and an odd 481 gives 721 through integer
    // division.
    mFrameMatChain[0] = new Mat(height + height / 2, width, CvType.CV_8UC1);
    mFrameMatChain[1] = new Mat(height + height / 2, width, CvType.CV_8UC1);
    previewFrames = new PreviewFrame[]{new PreviewFrame(mFrameMatChain[0], width, height),
        new PreviewFrame(mFrameMatChain[1], width, height)};
    // The worker thread starts here and runs until stop().
    new Thread(new CameraWorker(), "CameraWorker_" + System.currentTimeMillis()).start();
  }

  /**
   * Clean-up resources
   */
  void release() {
    // release does not stop the thread; stop does that.
    if (mFrameMatChain != null) {
      mFrameMatChain[0].release();
      mFrameMatChain[1].release();
    }
    if (previewFrames != null) {
      previewFrames[0].release();
      previewFrames[1].release();
    }
  }

  /**
   * Stop this worker thread
   */
  void stop() {
    LOGGER.debug("Notify thread");
    synchronized (lock) {
      // The flag is set under the lock, so the worker sees it before it next waits, and exits
      // instead of processing another frame.
      mStopThread = true;
      lock.notify();
    }
  }

  /**
   * Consumes preview data
   *
   * @param data completed single frame in NV12 format
   */
  void onPreviewFrameAvailable(byte[] data) {
    synchronized (lock) {
      // Writes into the buffer not being read, then wakes the worker; data must fit width * height
      // * 1.5 bytes.
      mFrameMatChain[1 - mChainIdx].put(0, 0, data);
      lock.notify();
    }
  }

  private class CameraWorker implements Runnable {

    @Override
    public void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      do {
        synchronized (lock) {
          try {
            // Each wake-up, from a frame or from stop, runs exactly one pass; a stop that came
            // while the worker was busy is seen here instead of waited out.
            if (!mStopThread) {
              lock.wait();
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // Swaps buffers under the lock, so this pass reads the one just written and the
          // writer fills the other one meanwhile.
          mChainIdx = 1 - mChainIdx;
        }

        if (!mStopThread) {

          // The callback is held weakly; frames are skipped once it has been collected.
          if (!mFrameMatChain[mChainIdx].empty() && frameCallbackRef.get() != null) {

            frameCallbackRef.get().onCameraFrame(previewFrames[mChainIdx]);
          }
        }
      } while (!mStopThread);
      LOGGER.debug("Finish processing thread");
    }
  }

}
