/*
 * Holds a camera's schedule program (an id, the camera it belongs to and a status) and converts
 * that status between the PROGRAM_STATUS enum, the int codes 0-2 and localized strings. It also
 * turns a list of CameraProgramDay entries into 21 int bitmasks. decodeDay marks the 96
 * quarter-hour slots of one day, and the three packers split those slots into 32-bit words. In
 * every converter, any status int other than 0 or 1, and any enum value other than ACTIVE or
 * INACTIVE, falls to the not-programmed case.
 */
package com.tallelix.myvario.camera;

import android.content.Context;

import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.Constants.PROGRAM_STATUS;

import java.io.Serializable;
import java.util.List;

public class CameraProgram implements Serializable {
	private static final long serialVersionUID = 4L;
	
	/**
	 * Int codes used where a status is stored as a number; parseStatus and getProgramStatus map
	 * them back and send any other value to NOT_PROGRAMMED.
	 */
	public static final int STATE_INACTIVE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_NOT_PROGRAMMED = 2;
	
	public static final int ALARM_SCHEDULE_DISABLE = 0;
	public static final int ALARM_SCHEDULE_ENABLE = 1;

	public long id;
	public String associatedCamera;
	public PROGRAM_STATUS status;
	
	public CameraProgram(long id, PROGRAM_STATUS status, String associatedCamera) {
		this.id = id;
		this.status = status;
		this.associatedCamera = associatedCamera;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAssociatedCamera() {
		return associatedCamera;
	}

	public void setAssociatedCamera(String associatedCamera) {
		this.associatedCamera = associatedCamera;
	}

	public PROGRAM_STATUS getStatus() {
		return status;
	}
	
	public int getStatusAsInt() {
		int rv;
		// Switching on a null status throws NullPointerException; every enum value other than
		// ACTIVE and INACTIVE yields STATE_NOT_PROGRAMMED.
		switch(status) {
			case ACTIVE:
				rv = STATE_ACTIVE;
				break;
			case INACTIVE:
				rv = STATE_INACTIVE;
				break;
			default:
				rv = STATE_NOT_PROGRAMMED;
		}
		return rv;
	}

	/**
	 * Static twin of the instance method, for statuses not held in a CameraProgram object.
	 */
	public static int getStatusAsInt(PROGRAM_STATUS status) {
		int rv;
		switch(status) {
			case ACTIVE:
				rv = STATE_ACTIVE;
				break;
			case INACTIVE:
				rv = STATE_INACTIVE;
				break;
			default:
				rv = STATE_NOT_PROGRAMMED;
		}
		return rv;
	}	
	
	/**
	 * Same mapping as getProgramStatus; for example, 5 and -1 both yield NOT_PROGRAMMED.
	 */
	public static PROGRAM_STATUS parseStatus(int status) {
		PROGRAM_STATUS st;
		switch(status) {
			case STATE_ACTIVE:
				st = PROGRAM_STATUS.ACTIVE;
				break;
			case STATE_INACTIVE:
				st = PROGRAM_STATUS.INACTIVE;
				break;
			default:
				st = PROGRAM_STATUS.NOT_PROGRAMMED;
		}
		return st;
	}	
	
	public void setStatus(PROGRAM_STATUS status) {
		this.status = status;
	}
	
	public static PROGRAM_STATUS getProgramStatus(int status) {
		switch (status) {
			case STATE_INACTIVE:
				return PROGRAM_STATUS.INACTIVE;
			case STATE_ACTIVE:
				return PROGRAM_STATUS.ACTIVE;
			default:
				return PROGRAM_STATUS.NOT_PROGRAMMED;
		}
	}	
	
	/**
	 * Resolves the label through the given Context, so the text comes from the app's string
	 * resources for the current configuration.
	 */
	public static String getProgramStatusAsString(Context context, PROGRAM_STATUS status) {
		switch(status) {
		case INACTIVE:
			return context.getString(R.string.prog_inactive);
		case ACTIVE:
			return context.getString(R.string.prog_active);
		default:
			return context.getString(R.string.not_progrmmed);
		}
	}	
	
	/**
	 * Int-code variant; an unknown code gets the not-programmed label rather than an error.
	 */
	public static String getProgramStatusAsString(Context context, int status) {
		switch(status) {
		case STATE_INACTIVE:
			return context.getString(R.string.prog_inactive);
		case STATE_ACTIVE:
			return context.getString(R.string.prog_active);
		default:
			return context.getString(R.string.not_progrmmed);
		}
	}	
	
	/**
	 * Builds 21 ints: three 32-bit slot masks per day, with Sunday first (indices 0-2) and
	 * Saturday last (18-20), in the order setAlarmCGI takes them.
	 */
	public static int[] getFormattedDays(List<CameraProgramDay> l) {
		int sunday1 = 0, sunday2 = 0, sunday3 = 0;
		int monday1 = 0, monday2 = 0, monday3 = 0;
		int tuesday1 = 0, tuesday2 = 0, tuesday3 = 0;
		int wednesday1 = 0, wednesday2 = 0, wednesday3 = 0;
		int thursday1 = 0, thursday2 = 0, thursday3 = 0;
		int friday1 = 0, friday2 = 0, friday3 = 0;
		int saturday1 = 0, saturday2 = 0, saturday3 = 0;
		CameraProgramDay d;
		// A day with no entry never uses its array, and its three masks stay 0, so an empty list
		// yields 21 zeros.
		char[] sundayBin = new char[96];
		char[] mondayBin = new char[96];
		char[] tuesdayBin = new char[96];
		char[] wednesdayBin = new char[96];
		char[] thursdayBin = new char[96];
		char[] fridayBin = new char[96];
		char[] saturdayBin = new char[96];
		boolean sundayFound = false;
		boolean mondayFound = false;
		boolean tuesdayFound = false;
		boolean wednesdayFound = false;
		boolean thursdayFound = false;
		boolean fridayFound = false;
		boolean saturdayFound = false;
		
		// If the list holds two entries for the same day, the later one replaces the earlier; day
		// values outside 0-6 match no case and are skipped.
		for (int x = 0; x < l.size(); x++) {
			d = l.get(x);
			switch(d.day) {
				case 0:
					sundayBin = CameraProgram.decodeDay(d);	
					sundayFound = true;
					break;
				case 1:
					mondayBin = CameraProgram.decodeDay(d);
					mondayFound = true;
					break;
				case 2:
					tuesdayBin = CameraProgram.decodeDay(d);
					tuesdayFound = true;
					break;
				case 3:
					wednesdayBin = CameraProgram.decodeDay(d);
					wednesdayFound = true;
					break;
				case 4:
					thursdayBin = CameraProgram.decodeDay(d);
					thursdayFound = true;
					break;
				case 5:
					fridayBin = CameraProgram.decodeDay(d);
					fridayFound = true;
					break;
				case 6:
					saturdayBin = CameraProgram.decodeDay(d);
					saturdayFound = true;
					break;
			}
		}
		
		// The order in which days are packed does not matter; only the positions in the days array
		// below fix the output layout.
		if (saturdayFound) {
			saturday1 = getFirstByte(saturdayBin);
			saturday2 = getSecondByte(saturdayBin);
			saturday3 = getThirdByte(saturdayBin);
		}
		
		if (sundayFound) {
			sunday1 = getFirstByte(sundayBin);
			sunday2 = getSecondByte(sundayBin);
			sunday3 = getThirdByte(sundayBin);
		}
		
		if (mondayFound) {
			monday1 = getFirstByte(mondayBin);
			monday2 = getSecondByte(mondayBin);
			monday3 = getThirdByte(mondayBin);
		}
		
		if (tuesdayFound) {
			tuesday1 = getFirstByte(tuesdayBin);
			tuesday2 = getSecondByte(tuesdayBin);
			tuesday3 = getThirdByte(tuesdayBin);
		}
		
		if (wednesdayFound) {
			wednesday1 = getFirstByte(wednesdayBin);
			wednesday2 = getSecondByte(wednesdayBin);
			wednesday3 = getThirdByte(wednesdayBin);
		}
		
		if (thursdayFound) {
			thursday1 = getFirstByte(thursdayBin);
			thursday2 = getSecondByte(thursdayBin);
			thursday3 = getThirdByte(thursdayBin);
		}
		
		if (fridayFound) {
			friday1 = getFirstByte(fridayBin);
			friday2 = getSecondByte(fridayBin);
			friday3 = getThirdByte(fridayBin);
		}
		
		// Each day takes three consecutive words: word 1 covers slots 0-31 (00:00-08:00), word 2
		// covers slots 32-63 (08:00-16:00) and word 3 covers slots 64-95 (16:00-24:00).
		int[] days = new int[21];
		days[0] = sunday1;
		days[1] = sunday2;
		days[2] = sunday3;
		
		days[3] = monday1;
		days[4] = monday2;
		days[5] = monday3;
		
		days[6] = tuesday1;
		days[7] = tuesday2;
		days[8] = tuesday3;
		
		days[9] = wednesday1;
		days[10] = wednesday2;
		days[11] = wednesday3;
		
		days[12] = thursday1;
		days[13] = thursday2;
		days[14] = thursday3;
		
		days[15] = friday1;
		days[16] = friday2;
		days[17] = friday3;
		
		days[18] = saturday1;
		days[19] = saturday2;
		days[20] = saturday3;
		
		return days;
	}
	
	// Marks every 15-minute slot of the day covered by one of the six blocks;
	// a finish of 0 with a non-zero start means the block runs until midnight.
	protected static char[] decodeDay(CameraProgramDay day) {
		// One entry per quarter hour (96 x 15 = 1440 minutes); a new char array starts as all
		// zero, so unmarked slots stay 0.
		char[] times = new char[96];
		int min, max;
		
		// Integer division floors, so a block from 485 to 600 gives slots 32 to 39 (08:00 up to
		// 10:00, finish slot exclusive). A finish below the start marks nothing, and overlapping
		// blocks simply set the same slots again.
		min = day.block1Init/15;
		max = day.block1Finish/15;
		// Example: start 1320 with finish 0 gives min 88 and max 96, marking slots 88-95 (22:00 to
		// midnight). Start 0 with finish 0 leaves the block empty. A finish/15 above 96 indexes
		// past the array and throws ArrayIndexOutOfBoundsException.
		if (max == 0 && min != 0)
			max = 96;
		for (int x = min; x < max; x++)
			times[x] = 1;
		
		min = day.block2Init/15;
		max = day.block2Finish/15;
		if (max == 0 && min != 0)
			max = 96;
		for (int x = min; x < max; x++)
			times[x] = 1;

		min = day.block3Init/15;
		max = day.block3Finish/15;
		if (max == 0 && min != 0)
			max = 96;
		for (int x = min; x < max; x++)
			times[x] = 1;
		
		min = day.block4Init/15;
		max = day.block4Finish/15;
		if (max == 0 && min != 0)
			max = 96;
		for (int x = min; x < max; x++)
			times[x] = 1;
		
		min = day.block5Init/15;
		max = day.block5Finish/15;
		if (max == 0 && min != 0)
			max = 96;
		for (int x = min; x < max; x++)
			times[x] = 1;

		min = day.block6Init/15;
		max = day.block6Finish/15;
		if (max == 0 && min != 0)
			max = 96;
		for (int x = min; x < max; x++)
			times[x] = 1;
		
		return times;
	}
	
	// Packs 32 slots into one int bitmask; int shifts use the distance modulo 32.
	protected static int getFirstByte(char[] times) {
		// Slot x sets bit x; because each slot has its own bit, adding works like OR. A set slot
		// 31 makes the result negative: only slot 31 set gives Integer.MIN_VALUE.
		int i = 0;
		for (int x = 0; x < 4*8; x++) {
			i += times[x] << x;
		}
		return i;
	}
	
	protected static int getSecondByte(char[] times) {
		int i = 0;
		// Slot 32 shifts by 32, which Java reduces to 0, so slot 32 lands in bit 0 and slot 63 in
		// bit 31.
		for (int x = 4*8; x < 4*8*2; x++) {
			i += times[x] << x;
		}		
		return i;
	}
	
	protected static int getThirdByte(char[] times) {
		int i = 0;
		// Works like the others for slots 64-95: slot 64 becomes bit 0, so a block from 16:00 to
		// 17:00 (slots 64-67) gives 0xF.
		for (int x = 4*8*2; x < 4*8*3; x++) {
			i += times[x] << x;
		}
		return i;
	}
}
