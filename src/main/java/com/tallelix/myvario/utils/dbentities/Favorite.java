package com.tallelix.myvario.utils.dbentities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.List;

/**
 * Recent command shortcut. Numbers 1 to 5 are kept in the Favorites table, or in FavoritesLoad for
 * module type 200.
 */
public class Favorite {

	private int command;
	private List<Zone> zones;
	private boolean multiple;
	private int modType;
	private static String LOG_TAG = "Favorite";
	
	
	public Favorite(int command, List<Zone> zones, boolean multiple, int modType){
		this.command = command;
		this.zones = zones;
		this.multiple = multiple;
		this.modType = modType;
	}
	
	/**
	 * Borra el favorito número 5 e incrementa en base de datos los números de los demás
	 * @param db
	 * @param associatedType
	 */
	public static void increaseFavID(SQLiteDatabase db, int associatedType){
		
		try{
			String table;
			//200: módulo de cargas
			if(associatedType == 200)
				table = "FavoritesLoad";
			else
				table = "Favorites";
			
			//Borrar aquel que tiene ID 5
			db.delete(table, 
					"favoriteNumber" + " = " 
					+ String.valueOf(5) + (associatedType == 200 ? "" : " AND moduleType = ?"),
					associatedType == 200 ? null : new String[]{String.valueOf(associatedType)});
			
			//Actualizo los Ids de los demás
			ContentValues newValues = new ContentValues();
			for(int i = 5 - 1; i >= 1; i--){
				
				//añado 1 al id del favorito para moverlo hacia "abajo"
				newValues.put("favoriteNumber", i + 1);
					
				
				// FavoritesLoad has no moduleType column, so only Favorites updates are restricted
				// to the given type.
				if(associatedType == 200){
					
					db.update(table, newValues, 
							"favoriteNumber" + "=" + i, null);
				} else{
					
					db.update(table, newValues, 
						"favoriteNumber" + "=" + i 
						+ " AND " + "moduleType" + " =" + associatedType,
						null);
				}
				
				// The same ContentValues object is reused, so it is cleared to avoid carrying the
				// previous number into the next update.
				newValues.clear();
			}

		} catch(SQLiteException ex){
			Log.e(LOG_TAG, "Excepción en increaseFavID()" + ex.getMessage());
			return;
		}
		Log.d(LOG_TAG, "Ajustados los números de favoritos");
		
	}
	
/**
 * Actualiza en la base de datos los ids de los favoritos si ha sido borrado uno.
 * Ejemplo 1: Si se ha borrado el 1, el 2 pasa a ser el 1, el 3 el 2 y el 5 el 4.
 * Ejemplo 2: Si se ha borrado el 3, el 4 pasa a ser el 3 y el 5 el 4.
 * @param db
 * @param associatedType
 */
public static void updateFavoriteNumbers(SQLiteDatabase db, int associatedType){
		
		String tableName;
		
		if(associatedType == 200)
			tableName = "FavoritesLoad";
		else
			tableName = "Favorites";
		
		Cursor queryResult=null;
		String columns[] = {"favoriteNumber"};

		// FavoritesLoad has no moduleType column, so only Favorites rows are restricted to the type.
		String typeFilter = associatedType == 200 ? "" : " AND moduleType = ?";
		String[] typeArgs = associatedType == 200 ? null : new String[] { String.valueOf(associatedType) };

		// For each gap in numbers 1 to 5, the nearest higher favorite, up to four steps up, is
		// moved into it. Only favorites of the given module type are considered.
		for(int i = 1; i <= 5; i++){
			
			try{
				queryResult = db.query(tableName, columns, 
						"favoriteNumber" + "=" + i + typeFilter, typeArgs, null, null, null);
				//si en la query no ha encontrado un fav con este id, se ha borrado y modifico los otros
				if(!queryResult.moveToFirst()){
					ContentValues values = new ContentValues();
						
					//el siguiente favorito existente pasa a tener este id
					values.put("favoriteNumber", String.valueOf(i));
					
					if(db.update(tableName, values, 
						"favoriteNumber" + "=" + (i + 1) + typeFilter, typeArgs) <= 0){
						if(db.update(tableName, values, 
						"favoriteNumber" + "=" + (i + 2) + typeFilter, typeArgs) <= 0){
							if(db.update(tableName, values, 
								"favoriteNumber" + "=" + (i + 3) + typeFilter, typeArgs) <= 0){
								// When no higher favorite exists there is nothing left to move.
								if(db.update(tableName, values, 
									"favoriteNumber" + "=" + (i + 4) + typeFilter, typeArgs) <= 0){
									//Si no hay ninguno mayor, no queda nada que ajustar
									break;
								}
							}
						}
					}
				}
			} catch(SQLiteException ex){
				ex.printStackTrace();
				// On error the method returns early, and earlier updates in the loop are not
				// rolled back.
				return;
			}finally{
				// The cursor is closed on every iteration, including the early return on error.
				if(queryResult != null && !queryResult.isClosed())
					queryResult.close();
			}
		}
		
		Log.d(LOG_TAG, "Ajustados los números de favoritos");
	}
	
	/**
	 * Guarda uno de los últimos comandos usados en la tabla de Favoritos o FavoritesLoad
	 * dependiendo de si el módulo es o no de carga
	 * @param db
	 * @param moduleType type of module for the favorite(can be TYPE_ID_LOAD)
	 * @param command ON/OFF/UP/DOWN. TEMP.UP/DOWN
	 * @param moduleZone Zone of the module associated to this favorite
	 */
	public static void saveFavorite(SQLiteDatabase db, int moduleType, int command, boolean multipleZones, int moduleZone){
		
		ContentValues values = new ContentValues();
		String tableName;
		
		// Load favorites do not store moduleType; FavoritesLoad has no such column.
		if(moduleType == 200){
			tableName = "FavoritesLoad";
			//no se guarda el tipo de module para FavoritesLoad
		} else{
			tableName = "Favorites";
			values.put("moduleType", moduleType);
		}
		
		try{
			values.put("command", command);
			// A new favorite always takes number 1, so the existing ones must already have been
			// shifted.
			values.put("favoriteNumber", 1);
			
			values.put("multipleZones", multipleZones);
			values.put("associatedZone", moduleZone);
			
			//insertar favorito
			if(db.insert(tableName, null, values) == -1)
				Log.d(LOG_TAG, "No se pudo guardar un favorito");
		} catch(Exception ex){
			Log.e(LOG_TAG, "Excepción guardando un favorito" + ex.getMessage());
		}
	}
	
	public List<Zone> getZones() {
		return zones;
	}

	public void setZones(List<Zone> zones) {
		this.zones = zones;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public int getModType() {
		return modType;
	}
	
	public void setModType(int modType){
		this.modType = modType;
	}
	
	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	/**
	 * 
	 * @return String with names of the zones associated to the favorite, separated by commas
	 */
	public String getZonesNames(){
		
		// Returns "" for null zones; names are joined with ", " and no trailing separator.
		if(zones == null)
			return "";
		String names = "";
		boolean isFirst = true;
		
		for(Zone zone: zones){
			
			if(isFirst){
				isFirst = false;
				names = zone.getName();
			} else{
				names = names + ", " + zone.getName();
			}
				
		}
		
		return names;
	}

}
