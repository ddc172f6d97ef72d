/*
 * Stores an email address tied to a camera, typed as recipient or sender, with a password set only
 * through the five-argument constructor or setPassword. The static helpers split a list by testing
 * type against TYPE_SENDER; each returns a new list in input order holding the same objects and
 * leaves the input untouched.
 */
package com.tallelix.myvario.utils.dbentities;

import java.util.ArrayList;
import java.util.List;

public class CameraEmail {

	public static final int TYPE_RECIPIENT = 0;
	public static final int TYPE_SENDER = 1;
	
	private long id;
	private String email;
	private String associatedCamera;
	private int type;
	private String password;
	
	/**
	 * Defaults the type to recipient and leaves password null.
	 */
	public CameraEmail (long id, String email, String associatedCamera){
		this.id = id;
		this.email = email;
		this.associatedCamera = associatedCamera;
		this.type = TYPE_RECIPIENT;
	}
	
	public CameraEmail (long id, String email, String associatedCamera, int type, String password){
		this.id = id;
		this.email = email;
		this.associatedCamera = associatedCamera;
		this.type = type;
		this.password = password;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAssociatedCamera() {
		return associatedCamera;
	}

	public void setAssociatedCamera(String associatedCamera) {
		this.associatedCamera = associatedCamera;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	@Override
	public String toString(){
		return email;
	}

	/**
	 * Returns a new List without the Camera Emails of type SENDER: only recipients
	 * of the alert will remain
	 */
	public static List<CameraEmail> removeSenders(List<CameraEmail> cameraEmails){
		
		List<CameraEmail> cmRecipients = new ArrayList<CameraEmail>();
		
		// Any type other than TYPE_SENDER, including unknown values, is kept as a recipient, so
		// removeSenders and getSenders together place every element in exactly one result.
		for(CameraEmail email : cameraEmails){
			if(email.getType() != TYPE_SENDER)
				cmRecipients.add(email);
		}
		
		return cmRecipients;
	}

	/**
	 * Returns a new List with only the Camera Emails of type SENDER
	 */
	public static List<CameraEmail> getSenders(List<CameraEmail> cameraEmails){
		
		List<CameraEmail> cmSenders = new ArrayList<CameraEmail>();
		
		for(CameraEmail email : cameraEmails){
			if(email.getType() == TYPE_SENDER)
				cmSenders.add(email);
		}
		
		return cmSenders;
	}
}
