/*
 * Holds an HTTP API error. success starts as false, and getCode falls back to "generic_error" when
 * no code is set.
 */
package com.prirelio.android.model;

import java.io.Serializable;

/**
 * Error from HTTP API
 *
 */
public class ErrorModel implements Serializable{
	private static final long serialVersionUID = -1225049509962406332L;
	private Boolean success = false;
	private String code;
	
	
	public ErrorModel(){
		
	}
	
	public Boolean getSuccess() {
		return success;
	}

	public String getCode() { 
		return (code != null)?code:"generic_error";
	}
	
	
}
