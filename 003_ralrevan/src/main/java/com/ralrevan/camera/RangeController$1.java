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
	public native void run();

	static native void __scpClassInit();
}
