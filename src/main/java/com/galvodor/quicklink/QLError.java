/*
 * Error code held as a BoundedSetting integer, with constants running from SUCCESS 0 to FILE_IO 10
 * and a toString that names each code.
 */
package com.galvodor.quicklink;

public class QLError extends BoundedSetting {

	// -----------------------------------------------------------------------------------------
	// Definitions
	// -----------------------------------------------------------------------------------------
	public static final int SUCCESS = 0;

	public static final int DEVICE_IO = 1;
	public static final int DEVICE_NOT_STARTED = 2;
	public static final int DEVICE_IO_TIMEOUT = 3;
	public static final int INTERNAL = 4;
	public static final int TIMEOUT = 5;
	public static final int INTERNAL_TIMEOUT = 6;
	public static final int INPUT_INVALID = 7;
	public static final int CALIBRATION_NOT_STARTED = 8;
	public static final int UNSUPPORTED_ACTION = 9;

	/**
	 * FILE_IO is the highest code and is passed as the second superclass argument, so a new code
	 * above it would need that argument changed.
	 */
	public static final int FILE_IO = 10;

	// -----------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------
	public QLError() { this(SUCCESS); }
	/**
	 * Passes SUCCESS and FILE_IO, the lowest and highest codes defined here, plus SUCCESS as the
	 * third argument, then stores val through set.
	 */
	public QLError(int val) { super(SUCCESS, FILE_IO, SUCCESS); set(val); }
	public QLError(QLError qle) { super(qle); }

	// -----------------------------------------------------------------------------------------
	// Setters/Getters
	// -----------------------------------------------------------------------------------------
	@Override
	public String toString() {
		String temp;
		// Each known code maps to a fixed name; any value without a case gets the inherited text
		// with " - INVALID!" appended.
		switch(get()) {
		case SUCCESS:
			temp = "QLError.SUCCESS";
			break;
		case DEVICE_IO:
			temp = "QLError.DEVICE_IO";
			break;
		case DEVICE_NOT_STARTED:
			temp = "QLError.DEVICE_NOT_STARTED";
			break;
		case DEVICE_IO_TIMEOUT:
			temp = "QLError.DEVICE_IO_TIMEOUT";
			break;
		case INTERNAL:
			temp = "QLError.INTERNAL";
			break;
		case TIMEOUT:
			temp = "QLError.TIMEOUT";
			break;
		case INTERNAL_TIMEOUT:
			temp = "QLError.INTERNAL_TIMEOUT";
			break;
		case INPUT_INVALID:
			temp = "QLError.INPUT_INVALID";
			break;
		case CALIBRATION_NOT_STARTED:
			temp = "QLError.CALIBRATION_NOT_INITIALIZED";
			break;
		case UNSUPPORTED_ACTION:
			temp = "QLError.UNSUPPORTED_ACTION";
			break;
		case FILE_IO:
			temp = "QLError.FILE_IO";
			break;
		default:
			temp = super.toString() + " - INVALID!";
		}
		return temp;
	}

}
