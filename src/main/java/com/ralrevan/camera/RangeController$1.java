package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

class RangeController$1 implements Runnable {
	// accessed by name from native code
	final RangeController this$0;

	static {
		scp.initialize();
		__scpClassInit();
	}

	/**
	 * Holds the controller whose work run performs.
	 */
	RangeController$1(RangeController controller) {
		this$0 = controller;
	}

	@Override
	public void run() {
		// the frame just taken: the far face, once the least interval has passed, ends the frames
		final RangeController controller = this$0;
		final long elapsed = System.currentTimeMillis() - RangeController.access$000(controller);
		final FaceController.DataHolder dataHolder = controller.curDh;
		if (elapsed >= RangeController.access$100() && FDController.detect(dataHolder.mat, RangeController.access$200())) {
			controller.farFaceDetected = true;
			RangeController.access$300(controller);
			return;
		}
		// only the near frame is kept until the far one comes
		if (dataHolder.index > 0) {
			dataHolder.mat.release();
			dataHolder.mat = null;
		}
		final int next = RangeController.access$408(controller) + 1;
		if (next < controller.dhArray.length && elapsed <= RangeController.access$500()) {
			controller.curDh = controller.dhArray[next];
			controller.recognitionCallback.setSingleFrameCallback(controller.curDh);
		} else {
			// no far face in time
			((FaceController.AuthCallback) controller.recognitionCallback).faceNotVerified();
		}
	}

	static void __scpClassInit() {
	}
}
