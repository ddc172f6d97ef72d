package com.tallelix.myvario.utils.dbentities;

/**
 * One row of a scene, from the SceneItem table (or SceneItemLoad for module type 200): the command
 * value sent to one zone of one module type (199 heating, 200 loads, 201 lights, 202 blinds).
 */
public class SceneItem {

	private long id;
	private int command;
	private Zone zone;
	/**
	 * The module type decides which table the row came from; 200 means SceneItemLoad.
	 */
	private int modType;

	/**
	 * The zone is held by reference, so later changes to that Zone object show through this item.
	 */
	public SceneItem(long id, int command, Zone zone, int modType){
		this.id = id;
		this.command = command;
		this.zone = zone;
		this.modType = modType;
	}

	public int getCommand() {
		return command;
	}

	public Zone getZone() {
		return zone;
	}

	public int getModType() {
		return modType;
	}
}
