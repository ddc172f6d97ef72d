/*
 * Holds a numbered alert as a command code, a delay and a defined flag, and offers static helpers
 * that turn raw command codes and delays into the values a display shows. The helpers take plain
 * ints and never read an Alert instance.
 */
package com.tallelix.myvario.utils.dbentities;

import java.io.Serializable;

public class Alert implements Serializable{

	private static final long serialVersionUID = 1L;
	private int id;
	private int command;
	private int delay;
	/**
	 * true cuando la alerta está definida, false cuando no
	 */
	private boolean isDefined;

	/**
	 * A new alert starts undefined, with command and delay at zero; setValues later fills all
	 * three at once.
	 */
	public Alert(int id){
		this.id = id;
		isDefined = false;
		command = 0;
		delay = 0;
	}

	public Alert(int id, int command, int delay, boolean isDefined) {
		this.id = id;
		this.command = command;
		this.delay = delay;
		this.isDefined = isDefined;
	}

	public void setValues(int command, int delay, boolean isDefined){
		this.command = command;
		this.delay = delay;
		this.isDefined = isDefined;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public boolean isDefined() {
		return isDefined;
	}

	public void setDefined(boolean isDefined) {
		this.isDefined = isDefined;
	}
	
	/**
	 * Hours below 10 get a leading zero, and minutes of exactly 0 become "00"; other minutes are
	 * appended as given, so 7 and 30 give "07:30".
	 */
	public static String getDelayToDisplay(int hours, int minutes){
		String strH, strSec;

		strSec = (minutes == 0) ? "00" : minutes + "";
		strH = (hours < 10) ? "0" + hours : hours + "";

		return strH + ":" + strSec;
	}
	
	/**
	 * Commands 6 to 14 step by ten as (command - 5) * 10, so 8 gives 30; 1 and 15 give 100, 3
	 * gives 10, 4 gives -10, and 2, 5 and any unlisted code give 0.
	 */
	public static int getPercToDisplayFromCommand(int command){
		
		switch(command){
		case 1:
			return 100;
		case 2:
			return 0;
		case 3:
			return 10;
		case 4:
			return -10;
		case 5:
			return 0;
		case 6:
			return 10;
		case 7:
			return 20;
		case 8:
			return 30;
		case 9:
			return 40;
		case 10:
			return 50;
		case 11:
			return 60;
		case 12:
			return 70;
		case 13:
			return 80;
		case 14:
			return 90;
		case 15:
			return 100;
		}
		return 0;
	}
	
	/**
	 * Codes 1 to 3 give command * 15, so 2 gives 30; any other code gives 0.
	 */
	public static int getSecondToDisplay(int command){
		
		switch(command){
		case 1:
			return 15;
		case 2:
			return 30;
		case 3:
			return 45;
		}
		return 0;
	}
	
	
	/**
	 * Any command other than 0, 3 and 4 is returned unchanged as the temperature, so 22 gives 22.
	 */
	public static int getTempToDisplayFromCommand(int command, int typeId){
		
		int temperature;
		//Sin comando: valor por defecto según el tipo de módulo (36 / 136 usan 41)
		if(command == 0){
			if(typeId == 36 || typeId == 136)
				temperature = 41;
			else{
				temperature = 5;
			}
		} else{
			//3 y 4 son pulsos de +1 y -1
			switch(command){
			case 3:
				temperature = 1;
				break;
			case 4:
				temperature = -1;
				break;
			default:
				temperature = command;
				break;
			}
		}
		
		return temperature;
	}
}
