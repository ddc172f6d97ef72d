package com.tallelix.myvario.programs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 
 * Este objeto define un día de programación.
 *    
 */
public class ProgramDay implements Serializable {

    /**
     * Changing the fields of this class changes its serialized form, and this id is what Java
     * checks when reading saved instances back.
     */
    private static final long serialVersionUID = 6L;

    /** Estado del día */
    public int status;

    /** Primer bloque, inicio */
    public int block1Init;

    /** Primer bloque, fin */
    public int block1Finish;

    /** Primer bloque, comando de arranque */
    public int block1Command;

    /** Segundo bloque, inicio */
    public int block2Init;

    /** Segundo bloque, fin */
    public int block2Finish;

    /** Segundo bloque, comando de arranque */
    public int block2Command;

    /** Tercer bloque, inicio */
    public int block3Init;

    /** Tercer bloque, fin */
    public int block3Finish;

    /** Tercer bloque, comando de arranque */
    public int block3Command;

    /** Cuarto bloque, inicio */
    public int block4Init;

    /** Cuarto bloque, fin */
    public int block4Finish;

    /** Cuarto bloque, comando de arranque */
    public int block4Command;

    /** Quinto bloque, inicio */
    public int block5Init;

    /** Quinto bloque, fin */
    public int block5Finish;

    /** Quinto bloque, comando de arranque */
    public int block5Command;

    /** Sexto bloque, inicio */
    public int block6Init;

    /** Sexto bloque, fin */
    public int block6Finish;

    /** Sexto bloque, comando de arranque */
    public int block6Command;

    /** Día de la semana */
    public int day;

    /** Id del programa al que está asociado */
    public int associatedProgram;

    /** Default constructor */
    public ProgramDay() {

	// -1 marks a field not loaded from the database; blocks after the last valid one keep it.
	status = -1;
	block1Init = -1;
	block1Finish = -1;
	block1Command = -1;
	block2Init = -1;
	block2Finish = -1;
	block2Command = -1;
	block3Init = -1;
	block3Finish = -1;
	block3Command = -1;
	block4Init = -1;
	block4Finish = -1;
	block4Command = -1;
	block5Init = -1;
	block5Finish = -1;
	block5Command = -1;
	block6Init = -1;
	block6Finish = -1;
	block6Command = -1;
	day = -1;
	associatedProgram = -1;
    }

    /**
     * Returns a List<ProgramDay> given the Program id in the database.
     * 
     * @param database
     *            the database to get the ProgramDays
     * @param programId
     *            the Program id in the database
     * @return the ProgramDays List
     */
    public static List<ProgramDay> getProgramDays(SQLiteDatabase database,
	    int programId) {

	// The reading loop uses these positions as fixed indices: dayOfWeek is 18, and block N has
	// Command, Init and Finish at 3(N-1), +1 and +2.
	String[] columns = { "block1Command", "block1Init", "block1Finish",
		"block2Command", "block2Init", "block2Finish", "block3Command",
		"block3Init", "block3Finish", "block4Command", "block4Init",
		"block4Finish", "block5Command", "block5Init", "block5Finish",
		"block6Command", "block6Init", "block6Finish", "dayOfWeek" };

	String where = "associatedProgram=" + programId;

	ProgramDay programDay;
	List<ProgramDay> programDays = new ArrayList<ProgramDay>();
	Cursor cursor = null;
	try {
	    // "1 ASC" sorts by the first selected column, block1Command, not by day.
	    cursor = database.query("ProgramDayDB", columns, where, null, null,
		    null, "1 ASC");

	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    programDay = new ProgramDay();

		    programDay.associatedProgram = programId;

		    // A negative day or a negative block1Command drops the whole row; continue in a
		    // do-while still runs moveToNext, so the loop goes on.
		    int aux = cursor.getInt(18);
		    if (aux >= 0) {
			programDay.day = aux;
		    } else {
			continue;
		    }

		    aux = cursor.getInt(0);
		    if (aux >= 0) {
			programDay.block1Command = aux;
		    } else {
			continue;
		    }
		    programDay.block1Init = cursor.getInt(1);
		    programDay.block1Finish = cursor.getInt(2);

		    aux = cursor.getInt(3);
		    if (aux >= 0) {
			programDay.block2Command = aux;
		    } else {
			// A negative command for blocks 2 to 6 ends the day there and keeps it; that block and
			// the ones after it stay at -1.
			programDays.add(programDay);
			continue;
		    }
		    programDay.block2Init = cursor.getInt(4);
		    programDay.block2Finish = cursor.getInt(5);

		    aux = cursor.getInt(6);
		    if (aux >= 0) {
			programDay.block3Command = aux;
		    } else {
			programDays.add(programDay);
			continue;
		    }
		    programDay.block3Init = cursor.getInt(7);
		    programDay.block3Finish = cursor.getInt(8);

		    aux = cursor.getInt(9);
		    if (aux >= 0) {
			programDay.block4Command = aux;
		    } else {
			programDays.add(programDay);
			continue;
		    }
		    programDay.block4Init = cursor.getInt(10);
		    programDay.block4Finish = cursor.getInt(11);

		    aux = cursor.getInt(12);
		    if (aux >= 0) {
			programDay.block5Command = aux;
		    } else {
			programDays.add(programDay);
			continue;
		    }
		    programDay.block5Init = cursor.getInt(13);
		    programDay.block5Finish = cursor.getInt(14);

		    aux = cursor.getInt(15);
		    if (aux >= 0) {
			programDay.block6Command = aux;
		    } else {
			programDays.add(programDay);
			continue;
		    }
		    programDay.block6Init = cursor.getInt(16);
		    programDay.block6Finish = cursor.getInt(17);

		    programDays.add(programDay);
		} while (cursor.moveToNext());
	    }
	} catch (Exception e) {
	    Log.e("ProgramDay", "Excepcion en getProgramDays(): "
		    + e.getMessage());
	    // On any exception the list is emptied, so the caller gets either every valid day or none
	    // of them.
	    programDays.removeAll(programDays);
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}

	return programDays;
    }

}
