package com.ralrevan.camera;

/**
 * Exception which can be thrown by the CamController.
 */
class CamControllerException extends Exception {
	/**
	 * A fixed serialVersionUID keeps the serialized form stable. The exception carries no message
	 * or cause.
	 */
	private static final long serialVersionUID = 7904697847749213106L;
}
