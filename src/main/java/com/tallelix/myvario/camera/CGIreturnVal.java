/*
 * Mutable holder that pairs an integer return code with a returned data string, read and replaced
 * through matching getters and setters.
 */
package com.tallelix.myvario.camera;

public class CGIreturnVal {
	
	private int codeReturn;
	private String dataReturn;

	public CGIreturnVal (int codeReturn, String dataReturn) {
		this.codeReturn = codeReturn;
		this.dataReturn = dataReturn;
	}

	public int getReturnCode() {
		return codeReturn;
	}

	public void setReturnCode(int codeReturn) {
		this.codeReturn = codeReturn;
	}

	public String getReturnData() {
		return dataReturn;
	}

	public void setReturnData(String dataReturn) {
		this.dataReturn = dataReturn;
	}
}
