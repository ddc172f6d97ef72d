package com.tallelix.myvario;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

/**
 * Copies the zone, load and sensor lists into the database tables, one method per table. Each
 * method returns false on the first failed insert or update and true otherwise. A null list means
 * nothing to copy, so that method returns true.
 */
public class CloningManager {

	private NexhoApplication application;
	
	private Cursor mCursor;
	
	private String LOG_TAG = "CloningManager";
	
	private String zones[] = new String[0];
	private String zoneLoads[] = new String[0];
	private String moduleLoads[] = new String[0];
	
	private String presenceModules[] = new String[0];
	private String floodModules[] = new String[0];
	private String fireModules[] = new String[0];
	private String gasModules[] = new String[0];
		
	// Módulos genéricos
	private String generic1[] = new String[0];
	private String generic2[] = new String[0];
	private String generic3[] = new String[0];
	private String generic4[] = new String[0];
	private String generic5[] = new String[0];
	private String generic6[] = new String[0];
	
	// Tabla zoneLoads
	public boolean updateTableZoneLoad() {
		if(zoneLoads == null) {
			return true;
		}
		
		ContentValues newRowZoneLoad;
		mCursor = null;
		int sizeZoneLoads = zoneLoads.length;
		int[] idZoneLoads;
		
		try {
			// Any entry that is not a number stops the method before anything is written.
			idZoneLoads = stringArrayToNumberArray(zoneLoads);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		
		try {			
			/* Si ya existen zoneLoads en la base de datos solo debe sumar
			 * las zonas nuevas. Si no existen ninguna, se crean tantas
			 * como llegaron, enumeradas desde el 1.
			 */
			
			mCursor = application.getDb().query("ZoneLoad", new String[]{ "identifier" }, null, null, null, null, "1 ASC");
			
			// Holds the identifiers read from the cursor, up to 120 slots, with 0 as the default.
			// The first non-positive slot marks the end of the existing rows, so row 120 and
			// beyond are never compared.
			int[] table = getIntArray(120, 0);
			
			// If the first slot is positive, rows already exist and only the missing identifiers
			// are added. Existing rows are neither renamed nor removed.
			if(table[0] > 0) {
				// Existen zonas
				int i, j;
				boolean firstZero = false;
				
				// For each incoming identifier, the table is scanned until it is found or until
				// the first empty slot. Reaching an empty slot, or the end at 120, means the
				// identifier is new.
				for(j=0; j<sizeZoneLoads; j++) {
					for(i=0; i<120; i++) {
						if(table[i] <= 0) {
							firstZero = true;
							break;
						}
						
						if(table[i] == idZoneLoads[j]) {
							break;
						}
					}
					
					if(i == 120 || firstZero) {
						// La cadena de la App no existe en la base de datos
						firstZero = false;	// Resertea el valor para el siguiente bucle
						
						newRowZoneLoad = new ContentValues();
						newRowZoneLoad.put("identifier", idZoneLoads[j]);
						// New zones added to an existing table are named after their identifier.
						// For example, identifier 7 gives the name "C7".
						newRowZoneLoad.put("name", "C" + idZoneLoads[j]);
						
						if(application.getDb().insertOrThrow("ZoneLoad", null, newRowZoneLoad) < 0) {
							return false;
						}
					}
				}
			} else {
				// No hay ningún registro en ZonesLoad, por lo que se crean todos del tirón
				for(int i=0; i<sizeZoneLoads; i++) {
					newRowZoneLoad = new ContentValues();
					newRowZoneLoad.put("identifier", idZoneLoads[i]);
					// On an empty table the names follow the arrival order, not the identifier.
					// For example, identifiers {5, 9} give the names "C1" and "C2".
					newRowZoneLoad.put("name", "C" + (i+1));
							
					if(application.getDb().insertOrThrow("ZoneLoad", null, newRowZoneLoad) < 0) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the query or the inserts ends the method with false. Rows already
			// inserted in this call stay in the table.
			e.printStackTrace();
			return false;
		}
		
		Log.d(LOG_TAG, "Actualización correcta de la tabla " + "ZoneLoad");
		return true;
	}
	
	// Tabla moduleLoads
	public boolean updateTableModuleLoad() {
		// Borra la tabla antigua y crea otra desde cero
		application.getDb().delete("ModuleLoad", null, null);
		
		if(moduleLoads == null) {
			return true;
		}
		// ModuleLoad is emptied before these null checks, so a null list still leaves the table
		// empty.
		if(zoneLoads == null) {
			return true;
		}
		
		ContentValues newRowModulLoad;
		
		// Creamos los ModuleLoads, indicándole a que zonas están asignados
		int sizeZoneLoads = zoneLoads.length, zoneid;
		// moduleLoads[i] is the number of load modules for zoneLoads[i], so both lists must have
		// the same length. A non-numeric entry throws NumberFormatException, which this method
		// does not catch.
		for(int i=0; i<sizeZoneLoads; i++) {
			zoneid = Integer.parseInt(zoneLoads[i]);
			for(int j=0; j < Integer.parseInt(moduleLoads[i]); j++) {
				newRowModulLoad = new ContentValues();
				// Each module becomes one row of type 200 linked to its zone. For example, zone
				// "3" with count "2" inserts two rows with associatedZone 3.
				newRowModulLoad.put("moduleType", 200);
				newRowModulLoad.put("associatedZone", zoneid);
				if(application.getDb().insertOrThrow("ModuleLoad", null, newRowModulLoad) < 0) {
					return false;
				}
			}
		}
		
		Log.d(LOG_TAG, "Actualización correcta de la tabla " + "ModuleLoad");
		return true;
	}
	
	// Tabla Favorites
	public boolean updateTableFavorites() {
		// Vacía la tabla
		application.getDb().delete("Favorites", null, null);
		
		return true;
	}
	
	// Tabla FavoritesLoad
	public boolean updateTableFavoritesLoad() {
		// Vacía la tabla
		application.getDb().delete("FavoritesLoad", null, null);
		
		return true;
	}
	
	// Tabla SecurityModule
	public boolean updateTableSecurityModule() {
		if(zones == null) {
			return true;
		}
		
		// One ContentValues object is reused for every sensor, so it is cleared before each one.
		// Otherwise keys left over from the previous sensor's insert would go into the next
		// update.
		ContentValues newRowModule = new ContentValues();
		
		int sizeZones = zones.length, zoneid;
		
		// Every sensor list is indexed by the zone position i, so each non-null list needs at
		// least as many entries as zones. A null list skips that sensor type in every zone.
		for(int i=0; i<sizeZones; i++) {
			newRowModule.clear();
			zoneid = Integer.parseInt(zones[i]);
			
			// Sensor de presencia
			if(presenceModules != null) {				
				newRowModule.clear();
				
				// Each zone keeps at most one row per sensor type. This filter finds that row by
				// zone and type number.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(211);
				int state = Integer.parseInt(presenceModules[i]);
				
				// Only states 1 and 2 keep a row. Any other parsed value deletes the row for this
				// zone and type.
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					// If a row already exists, only its state is changed, so a name set earlier is
					// kept. The update is expected to touch at least one row.
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 211);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_presence));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor inundación
			if(floodModules != null) {				
				newRowModule.clear();
				
				// Same flow as the presence sensor, using type 212.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(212);
				int state = Integer.parseInt(floodModules[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 212);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_flooding));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
			
			// Sensor Fuego
			if(fireModules != null) {				
				newRowModule.clear();
				
				// Same flow, using type 213.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(213);
				int state = Integer.parseInt(fireModules[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 213);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_fire));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor Gas
			if(gasModules != null) {				
				newRowModule.clear();
				
				// Same flow, using type 214.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(214);
				int state = Integer.parseInt(gasModules[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);

					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 214);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_gas));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor genérico 1
			if(generic1 != null) {				
				newRowModule.clear();
				
				// The generic sensors use types 225 to 230, in the same order as generic1 to
				// generic6.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(225);
				int state = Integer.parseInt(generic1[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);

					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 225);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec1));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor genérico 2
			if(generic2 != null) {				
				newRowModule.clear();
				
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(226);
				int state = Integer.parseInt(generic2[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 226);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec2));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor genérico 3
			if(generic3 != null) {				
				newRowModule.clear();
				
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(227);
				int state = Integer.parseInt(generic3[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 227);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec3));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor genérico 4
			if(generic4 != null) {				
				newRowModule.clear();
				
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(228);
				int state = Integer.parseInt(generic4[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 228);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec4));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
			
			// Sensor genérico 5
			if(generic5 != null) {				
				newRowModule.clear();
				
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(229);
				int state = Integer.parseInt(generic5[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 229);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec5));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
			
			// Sensor genérico 6
			if(generic6 != null) {				
				newRowModule.clear();
				
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(230);
				int state = Integer.parseInt(generic6[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 230);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec6));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
			
		}
		
		Log.d(LOG_TAG, "Actualización correcta de la tabla " + "SecurityModule");
		return true;
	}
	
}
