/*
 * Holds one time block of a daily schedule: an actuator type, an instruction code, and start and
 * end times kept as separate hour and minute fields. Times are turned into minutes since midnight
 * (hour*60+minute) for comparing, for differencing and for the 15-minute minimum helpers.
 * setValuesFromDB goes the other way, from stored minute counts back to hour and minute.
 * getTextualInstruction turns the instruction code into a display label whose meaning depends on
 * the module type. Fields are public and are written directly as well as through setters, and no
 * method here checks that the start comes before the finish.
 */
package com.tallelix.myvario.programs;

import com.tallelix.myvario.utils.Constants;

import java.io.Serializable;

public class ScheduleBlock implements Serializable {

	private static final long serialVersionUID = 2L;
	
	private int id; //ID del bloque, hasta 6
	
	public int moduleType; //tipo de actuador a controlar

    /**
     * Decoded by getTextualInstruction: for camera and load blocks 1 means ON, for climate blocks
     * it is a temperature, and for other modules it is a code from 1 to 15.
     */
    public int instruction; //instrucción, varía según el moduleType

    public int initHour;
    public int initMinute;
    public int finishHour;
    public int finishMinute;
	public boolean isDefined;

    /**
     * Times stay at 0, giving 00:00 to 00:00, until setValues, setInitTime/setFinishTime or
     * setValuesFromDB fills them, and the block starts undefined.
     */
    public ScheduleBlock(int id, int moduleType, int instruction) {
		this.id = id;
		this.moduleType = moduleType;
		this.instruction = instruction;
		isDefined = false;
	}

    public ScheduleBlock(int id, int moduleType, int instruction, int initHour, int initMinute, int finishHour, int finishMinute, boolean isDefined) {
        this.id = id;
        this.moduleType = moduleType;
        this.instruction = instruction;
        this.initHour = initHour;
        this.initMinute = initMinute;
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
        this.isDefined = isDefined;
    }

	public void setValues(int initHour, int initMinute, int finishHour, int finishMinute, boolean isDefined) {
        this.initHour = initHour;
        this.initMinute = initMinute;
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
        this.isDefined = isDefined;
	}

    public void setValues(int instruction, int initHour, int initMinute, int finishHour, int finishMinute, boolean isDefined) {
        this.instruction = instruction;
        this.initHour = initHour;
        this.initMinute = initMinute;
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
        this.isDefined = isDefined;
    }
	 
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getModuleType() {
		return moduleType;
	}

	public void setModuleType(int moduleType) {
		this.moduleType = moduleType;
	}

    public boolean isDefined() {
        return isDefined;
    }

    public void setDefined(boolean isDefined) {
        this.isDefined = isDefined;
    }

    /**
     * The switch picks its branch from the field moduleType. The parameter is used only inside the
     * climate branch, to choose Fahrenheit or Celsius. Example: a climate block with instruction
     * 21 gives "21 ºC" for HEATING_CL_CELSIUS but "OFF" for HEATING_XP_FAHRENHEIT, because 21 is
     * not above 32. An instruction code with no case in the default branch returns the empty
     * string.
     */
    public String getTextualInstruction(int moduleType) {
        String textualInstruction = "";
        switch (this.moduleType) {
            case Constants.CAMERA_CODE:
            case Constants.CARGAS_CODE:
                if (instruction == 1) {
                    textualInstruction = "ON";
                } else {
                    textualInstruction = "OFF";
                }
                break;
            case Constants.CLIMATIZACION_CODE:
                if (moduleType == Constants.HEATING_CL_FAHRENHEIT || moduleType == Constants.HEATING_XP_FAHRENHEIT) {
                    if (instruction <= 32) {
                        textualInstruction = "OFF";
                    } else {
                        textualInstruction = String.valueOf(instruction) + " ºF";
                    }
                } else {
                    if (instruction <= 0) {
                        textualInstruction = "OFF";
                    } else {
                        textualInstruction = String.valueOf(instruction) + " ºC";
                    }
                }
                break;
            default:
                // Codes 5 to 14 map to 0 % to 90 % in steps of ten (code n gives (n-5)*10 %),
                // while 1, 3 and 15 all mean full level.
                switch (instruction) {
                    case 1:
                    case 3:
                    case 15:
                        textualInstruction = "100 %";
                        break;
                    case 2:
                    case 4:
                        textualInstruction = "OFF";
                        break;
                    case 5:
                        textualInstruction = "0 %";
                        break;
                    case 6:
                        textualInstruction = "10 %";
                        break;
                    case 7:
                        textualInstruction = "20 %";
                        break;
                    case 8:
                        textualInstruction = "30 %";
                        break;
                    case 9:
                        textualInstruction = "40 %";
                        break;
                    case 10:
                        textualInstruction = "50 %";
                        break;
                    case 11:
                        textualInstruction = "60 %";
                        break;
                    case 12:
                        textualInstruction = "70 %";
                        break;
                    case 13:
                        textualInstruction = "80 %";
                        break;
                    case 14:
                        textualInstruction = "90 %";
                        break;
                }
                break;
        }
        return textualInstruction;
    }

    /**
     * Minutes since midnight, e.g. 18:45 gives 18*60+45 = 1125, and a finish of 24:00 from
     * setValuesFromDB gives 1440.
     */
    public int getFinishTime() {
        int time = (finishHour * 60) + finishMinute;
        return time;
    }

    public int getInitTime() {
        int time = (initHour * 60) + initMinute;
        return time;
    }

    public void setInitTime(int initHour, int initMin) {
        this.initHour = initHour;
        initMinute = initMin;
    }

    public void setFinishTime(int finHour, int finMin) {
        finishHour = finHour;
        finishMinute = finMin;
    }

    /**
     * Moves the start to 15 minutes before the current finish, e.g. finish 10:05 is 605 minutes,
     * so 590 gives a start of 9:50. The result is not wrapped at midnight: a finish of 00:10 gives
     * hour 0 and minute -5.
     */
    public void setMinimumInitTime() {
        int time = (finishHour * 60) + finishMinute;
        int hour = (time - 15) / 60;
        int minute = (time - 15) % 60;
        initHour = hour;
        initMinute = minute;
    }

    /**
     * Sets the finish to 15 minutes after the start, e.g. 23:50 is 1430 minutes, so 1445 gives
     * 24:05, because the hour is not reduced modulo 24.
     */
    public void setMinimumFinishTime() {
        int time = (initHour * 60) + initMinute;
        int hour = (time + 15) / 60;
        int minute = (time + 15) % 60;
        finishHour = hour;
        finishMinute = minute;
    }

    /**
     * Asigna los valores a un bloque.
     * @param instruction
     * @param initTime en minutos desde las 00:00
     * @param finishTime en minutos desde las 00:00
     */
    public void setValuesFromDB(int instruction, int initTime, int finishTime) {
        // Example split: an initTime of 510 gives 510/60 = 8 and 510%60 = 30, that is 8:30.
        this.instruction = instruction;
        this.initHour = initTime/60;
        this.initMinute = initTime%60;
        // A stored finish of 0 is read as the end of the day, so the block ends at 24:00 instead
        // of finishing at 00:00.
        if (finishTime == 0) {
            finishTime = 24*60;
        }
        this.finishHour = finishTime/60;
        this.finishMinute = finishTime%60;
        this.isDefined = true;
    }

    /**
     * True when the first time (brh:brm) is at or after the second (t1h:t1m), compared in minutes
     * since midnight, so equal times give true.
     */
    public static boolean compareTime(int brh, int brm, int t1h, int t1m) {
        int time1 = (t1h * 60) + t1m;
        int brtime1 = (brh * 60) + brm;
        if (brtime1 >= time1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finish minus start in minutes, e.g. 10:00 and 8:30 give 600-510 = 90. The result is negative
     * when the start is later than the finish.
     */
    public static int timeDiff(int blockFinishHour, int blockFinishMin, int blockInitHour, int blockInitMin) {

        int time1 = (blockFinishHour * 60) + blockFinishMin;
        int time2 = (blockInitHour * 60) + blockInitMin;

        int timeDifference = time1 - time2;

        return timeDifference;
    }
}
