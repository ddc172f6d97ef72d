/*
 * Zone holds a zone's numeric code, name and programming status, and its helpers read and delete
 * zone-related rows in an SQLite database. Each database method picks its tables from a type
 * argument: 200 selects the "Load" tables (ZoneLoad, ModuleLoad, FavoritesLoad, ProgramLoad), and
 * any other value selects the plain tables (Zone, Module, Favorites, Program). Queries build their
 * selection strings by concatenating integers, so no selection arguments are passed, and cursors
 * are closed in finally blocks. Status codes 1 and 2 mean inactive and active in both the int
 * setter and the string lookup, and anything else means not programmed. Failures are reported as
 * -1, null, an empty list or false.
 */
package com.tallelix.myvario.utils.dbentities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Zone implements Serializable{
	
	private static String LOG_TAG = Zone.class.getSimpleName();
	
	/**
	 * Starts as NOT_PROGRAMMED in the constructor and changes only through the two setters.
	 */
	private Constants.PROGRAM_STATUS programStatus;
	
	private static final long serialVersionUID = 1L;
	
	private String name;
	private int code;
	
	public Zone(int code,String name){
		this.name = name;
		this.code = code;
		this.programStatus = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
	}

	/**
	 * @return the programStatus
	 */
	public Constants.PROGRAM_STATUS getProgramStatus() {
		return programStatus;
	}

	/**
	 * @param programStatus the programStatus to set
	 */
	public void setProgramStatus(Constants.PROGRAM_STATUS programStatus) {
		this.programStatus = programStatus;
	}
	
	/**
	 * Maps a stored numeric status to the enum, for example 2 to ACTIVE, 1 to INACTIVE, and 0 or 3
	 * to NOT_PROGRAMMED.
	 */
	public void setProgramStatus(int programStatus) {
		switch(programStatus){
		
			case 1:
				this.programStatus = Constants.PROGRAM_STATUS.INACTIVE;
				break;
				
			case 2:
				this.programStatus = Constants.PROGRAM_STATUS.ACTIVE;
				break;
				
			default:
				this.programStatus = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
			
		}
		
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(int code) {
		this.code = code;
	}
	
	
	/**
	 * Reads the identifier and name of every row in ZoneLoad (type 200) or Zone and builds one
	 * Zone per row, each with the default NOT_PROGRAMMED status.
	 */
	public static List<Zone> getAllZones(SQLiteDatabase db,int type){
	
		Cursor cursor = null;
		String table = type == 200?"ZoneLoad":"Zone";
		// "1 ASC" orders by the first selected column, identifier.
		String[] columns = new String[]{"identifier","name"},orderBy = new String[]{"1 ASC"};
		List<Zone> ret = new ArrayList<Zone>();
	
		try {
            cursor = db.query(table, columns, null, null, null, null, orderBy[0]);
            if (cursor != null && cursor.moveToFirst()){
            	do{
                    ret.add(new Zone(cursor.getInt(0),cursor.getString(1)));
                }while(cursor.moveToNext());
            }
		
		} catch (Exception ex) {
            ex.printStackTrace();
            // Removing the list from itself empties it, so callers get an empty list both when the
            // table has no rows and when the query fails part way.
            ret.removeAll(ret);
			
		}finally{
	        if (cursor != null && !cursor.isClosed()) cursor.close();

		}
	
		return ret;
		
	}
	
	/**
	 * Counts the rows in ModuleLoad or Module whose moduleType equals type and whose
	 * associatedZone equals this zone's code, so type acts as both table switch and filter value;
	 * returns -1 if the query throws.
	 */
	public int getNumberOfModules(SQLiteDatabase db,int type){
		Cursor cursor = null;
		String table = type == 200?"ModuleLoad":"Module";
		String[] columns = new String[]{"id"},selectionArgs = null;
		
        String selection = "moduleType = "+type+" AND associatedZone = "+code;
		
		try {
	        cursor = db.query(table, columns, selection, selectionArgs, null, null, null);

	        int count = cursor.getCount(); 

	        return count;
		
		} catch (Exception ex) {
            return -1;
			
		}finally{
	        if (cursor != null && !cursor.isClosed()) cursor.close();

		}
		
	}
	
    /**
     * Returns the row count of ZoneLoad or Zone, 0 when the cursor has no first row, and -1 when
     * the query throws.
     */
    public static int getNumberOfZones(int type,SQLiteDatabase db) {
        Cursor cursor = null;

        String table = type == 200?"ZoneLoad":"Zone";

        try {
            cursor = db.query(table, new String[]{"identifier"}, null, null, null, null, null);
            if (cursor.moveToFirst()) return cursor.getCount();
            else{
                return 0;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();

        }
    }
	
	/**
	 * ACTIVE and INACTIVE get their own localized strings; every other status falls through to the
	 * not-programmed text.
	 */
	public static String getProgramStatusAsString(Context context,Constants.PROGRAM_STATUS programStatus){
		String programStatusInString;
		switch(programStatus){
		
			case ACTIVE:
				programStatusInString = context.getString(R.string.prog_active);
				break;
			case INACTIVE:
				programStatusInString = context.getString(R.string.prog_inactive);
				break;
			default:
				programStatusInString = context.getString(R.string.not_progrmmed);
		
		}
		
		return programStatusInString;
	}
	
	/**
	 * Uses the same numbering as setProgramStatus(int): 2 is active, 1 is inactive, and any other
	 * value is not programmed.
	 */
	public static String getProgramStatusAsString(Context context,int programStatus){
		String programStatusInString;
		switch(programStatus){
		
			case 2:
				programStatusInString = context.getString(R.string.prog_active);
				break;
			case 1:
				programStatusInString = context.getString(R.string.prog_inactive);
				break;
			default:
				programStatusInString = context.getString(R.string.not_progrmmed);
		
		}
		
		return programStatusInString;
	}

    /**
     * If no row has identifier zoneId, moveToFirst fails, reading the column throws, and the catch
     * leaves zoneName null.
     */
    public static String getZoneName(SQLiteDatabase db,int type,int zoneId){
        String table = type == 200?"ZoneLoad":"Zone",zoneName = null;
        String[] columns = new String[]{"name"},selectionArgs = null;
        String selection = "identifier = "+zoneId;
        Cursor cursor = null;

        try {
            cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            zoneName = cursor.getString(cursor.getColumnIndex("name"));
        } catch (Exception e) {
            e.printStackTrace();

        }finally{
            if (cursor != null && !cursor.isClosed()) cursor.close();

        }

        return zoneName;
    }
	
	/**
	 * First reads associatedZone from ModuleLoad (200) or Module for the given moduleType, turns
	 * that column into identifiers through Constants.getIntegerList, then queries each zone's name
	 * by identifier. Returns null if the list is null or any lookup throws, for example when a
	 * referenced zone row is absent.
	 */
	public static List<Zone> getZonesWithMod(SQLiteDatabase db,int moduleType){
		Cursor cursor = null;
		switch(moduleType){
		
			case 200:
				try {
					cursor = db.query("ModuleLoad", new String[]{"id","associatedZone"}, "moduleType = "+moduleType, null, null, null, "1 ASC");

					List<Integer> identifiers = Constants.getIntegerList(cursor, 1, true);
                    if(identifiers == null) return null;
                    String[] columns = new String[]{"name"},selectionArgs = null;
                    List<Zone> ret = new ArrayList<Zone>();
                    for(int i : identifiers){
                        // Each iteration assigns a new cursor to the same variable, and the
                        // finally block closes the one held at the end.
                        cursor = db.query("ZoneLoad", columns, "identifier = "+i, selectionArgs, null, null, null);
                        cursor.moveToFirst();
                        ret.add(new Zone(i,cursor.getString(cursor.getColumnIndex("name"))));
                    }

					return ret;
				
				} catch (Exception ex) {
		            ex.printStackTrace();
		            return null;
					
				}finally{
			        if (cursor != null && !cursor.isClosed()) cursor.close();

				}

			
			// Every moduleType other than 200 uses Module and Zone.
			default:
				try {
					cursor = db.query("Module", new String[]{"id","associatedZone"}, "moduleType = "+moduleType, null, null, null, "1 ASC");

					List<Integer> identifiers = Constants.getIntegerList(cursor, 1, true);
                    if(identifiers == null) return null;
                    String[] columns = new String[]{"name"},selectionArgs = null;
                    List<Zone> ret = new ArrayList<Zone>();
                    for(int i : identifiers){
                        cursor = db.query("Zone", columns, "identifier = "+i, selectionArgs, null, null, null);
                        cursor.moveToFirst();
                        ret.add(new Zone(i,cursor.getString(cursor.getColumnIndex("name"))));
                    }

					return ret;
				
				} catch (Exception ex) {
		            ex.printStackTrace();
		            return null;
					
				}finally{
			        if (cursor != null && !cursor.isClosed()) cursor.close();

				}
		}
	}
	
	@Override
	public String toString(){
		// For example, code 3 and name "Hall" give "3 - Hall".
		return code+" - "+name;
	}

    /**
     * Codes 232 and 2111 share the security label; a code not listed leaves the TextView
     * unchanged.
     */
    public static void setModuleTypeString(int moduleType,TextView tv){
        switch(moduleType){
            case 199:
                tv.setText(R.string.temp);
                break;
            case 200:
                tv.setText(R.string.others);
                break;
            case 201:
                tv.setText(R.string.ligths);
                break;
            case 202:
                tv.setText(R.string.motors);
                break;
            case 203:
                tv.setText(R.string.scenes_title);
                break;
            case 232:
            case 2111:
                tv.setText(R.string.security_title);
                break;
        }
    }
	
	/**
	 * Deletes this zone's modules, favourites and programs, then renumbers favourite slots 1 to 5
	 * so that no gaps remain. Type 200 clears every Load row for the zone, while other types touch
	 * only rows with that moduleType or programType. Returns false if any step throws and true
	 * otherwise.
	 */
	public boolean deleteZoneInDB(SQLiteDatabase db,int type){
		
		Cursor cursor = null;
		
		try {
			if(type == 200){
				String selection = "associatedZone="+code;
				db.delete("ModuleLoad", selection, null);
				db.delete("FavoritesLoad", selection, null);
				
				// close gaps in the favorite numbering, restarting the scan after each move
				for(int i=1;i<=5;i++){
					// When slot i is empty, the first occupied slot among i+1 to i+4 is moved down
					// to i and i is set to 0, so the scan restarts at 1. Example: with slots 1 and
					// 3 filled, i=2 is empty, 3 moves to 2, and the rescan finds 1 and 2 filled.
					// If slot 1 is empty and nothing moves, the whole table is deleted.
					cursor = db.query("FavoritesLoad", null, "favoriteNumber="+i, null, null, null, null);
					if(!cursor.moveToFirst()){
						ContentValues values = new ContentValues();
						values.put("favoriteNumber", String.valueOf(i));
						if(db.update("FavoritesLoad", values, "favoriteNumber="+(i+1), null) > 0) i = 0;
						else if(db.update("FavoritesLoad", values, "favoriteNumber="+(i+2), null) > 0) i = 0;
						else if(db.update("FavoritesLoad", values, "favoriteNumber="+(i+3), null) > 0) i = 0;
						else if(db.update("FavoritesLoad", values, "favoriteNumber="+(i+4), null) > 0) i = 0;
						else if(i == 1) db.delete("FavoritesLoad", null, null);
					}else if(cursor.getCount() == 1){
					// A slot that now has exactly one row has multipleZones reset to 0.
					ContentValues values = new ContentValues();
						values.put("multipleZones", 0);
						db.update("FavoritesLoad", values, "favoriteNumber="+i, null);
					}
					
				}
				
				// Program ids are read before the delete so that, afterwards, the day rows of the
				// first id returned can still be removed.
				selection = "associatedZoneLoad="+code;
				cursor = db.query("ProgramLoad", new String[]{"id"}, selection, null, null, null, null);
				db.delete("ProgramLoad", selection, null);
				if(cursor != null && cursor.moveToFirst()){
					db.delete("ProgramLoadDayDB", "associatedProgramLoad="+cursor.getInt(0), null);
				}
				
			}else{
				String selection = "associatedZone="+code+" AND moduleType="+type;
				db.delete("Module", selection, null);
				db.delete("Favorites", selection, null);
				
				// close gaps in the favorite numbering
				for(int i=1;i<=5;i++){
					// The renumbering is limited to this moduleType and uses continue, so the scan
					// goes on from i+1 without restarting. Example: with slots 1, 3 and 4 filled,
					// i=2 takes 3, i=3 takes 4, and at i=4 slots 5 to 8 are empty, leaving 1, 2,
					// 3.
					cursor = db.query("Favorites", null, "moduleType="+type+" AND favoriteNumber="+i, null, null, null, null);
					if(!cursor.moveToFirst()){
						ContentValues values = new ContentValues();
						values.put("favoriteNumber", String.valueOf(i));
						if(db.update("Favorites", values,"moduleType="+type+" AND favoriteNumber="+(i+1), null) > 0) continue;
						else if(db.update("Favorites", values,"moduleType="+type+" AND favoriteNumber="+(i+2), null) > 0) continue;
						else if(db.update("Favorites", values,"moduleType="+type+" AND favoriteNumber="+(i+3), null) > 0) continue;
						else if(db.update("Favorites", values,"moduleType="+type+" AND favoriteNumber="+(i+4), null) > 0) continue;
						else if(i == 1) db.delete("Favorites", "moduleType=?", new String[]{String.valueOf(type)});
					}
					
				}
				
				// Matches programs by programType rather than moduleType, then removes the
				// ProgramDayDB rows of the first id returned.
				selection = "associatedZone="+code+" AND programType="+type;
				cursor = db.query("Program", new String[]{"id"}, selection, null, null, null, null);
				db.delete("Program", selection, null);
				if(cursor != null && cursor.moveToFirst())db.delete("ProgramDayDB", "associatedProgram="+cursor.getInt(0), null);
			}				
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
			
		}finally{
	        if (cursor != null && !cursor.isClosed()) cursor.close();

		}
		
		return true;
		
	}
	
}
