/*
 * Holds one day of a camera schedule: six blocks, each with a start, a finish and a command value,
 * plus the weekday and the id of the owning program. CameraProgram.decodeDay reads each block's
 * start and finish as minutes from midnight and marks the 15-minute slots between them, so a block
 * with both set to 0 covers nothing.
 */
package com.tallelix.myvario.camera;

import java.io.Serializable;

public class CameraProgramDay implements Serializable{
	private static final long serialVersionUID = 6L;

	/**
	 * Start and finish are minutes since midnight as decodeDay reads them; values are divided by
	 * 15 into slots 0-95.
	 */
	public int block1Init, block1Finish, block1Command;
	public int block2Init, block2Finish, block2Command;
	public int block3Init, block3Finish, block3Command;
	public int block4Init, block4Finish, block4Command;
	public int block5Init, block5Finish, block5Command;
	public int block6Init, block6Finish, block6Command;	
	/**
	 * Weekday index as getFormattedDays reads it: 0 is Sunday through 6 for Saturday; any other
	 * value is skipped there.
	 */
	public int day;
	public int status = 0;
	
	/**
	 * Id of the owning CameraProgram; the full constructor takes it as an int and widens it to
	 * long.
	 */
	public long associatedProgram;
	
	/**
	 * Leaves every block at 0, which decodeDay turns into an empty day; day stays 0, which
	 * getFormattedDays treats as Sunday.
	 */
	public CameraProgramDay() {
		block1Init = 0;
		block1Finish = 0;
		block1Command = 0;
		
		block2Init = 0;
		block2Finish = 0;
		block2Command = 0;
		
		block3Init = 0;
		block3Finish = 0;
		block3Command = 0;
		
		block4Init = 0;
		block4Finish = 0;
		block4Command = 0;
		
		block5Init = 0;
		block5Finish = 0;
		block5Command = 0;
		
		block6Init = 0;
		block6Finish = 0;
		block6Command = 0;		
	}
	
	public CameraProgramDay(int block1Init, int block1Finish, int block1Command,
							int block2Init, int block2Finish, int block2Command,
							int block3Init, int block3Finish, int block3Command,
							int block4Init, int block4Finish, int block4Command,
							int block5Init, int block5Finish, int block5Command,
							int block6Init, int block6Finish, int block6Command,
							int day, int associatedProgram) {
		
		this.block1Init = block1Init;
		this.block1Finish = block1Finish;
		this.block1Command = block1Command;
		
		this.block2Init = block2Init;
		this.block2Finish = block2Finish;
		this.block2Command = block2Command;
		
		this.block3Init = block3Init;
		this.block3Finish = block3Finish;
		this.block3Command = block3Command;
		
		this.block4Init = block4Init;
		this.block4Finish = block4Finish;
		this.block4Command = block4Command;
		
		this.block5Init = block5Init;
		this.block5Finish = block5Finish;
		this.block5Command = block5Command;
		
		this.block6Init = block6Init;
		this.block6Finish = block6Finish;
		this.block6Command = block6Command;		
		
		this.day = day;
		
		this.associatedProgram = associatedProgram;
	}
}
