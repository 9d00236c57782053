/*
 * Checked exception holding one message string; getError returns exactly what the constructor was
 * given.
 */
package com.dorretra.android.http.exception;

public class TokenInvalidException extends Exception {

	private static final long serialVersionUID = 1L;
	
	String error = "";

	public TokenInvalidException(String message) {
		super(message);
		error = message;
	}
	
	public String getError(){
		return error;
	}    

}
