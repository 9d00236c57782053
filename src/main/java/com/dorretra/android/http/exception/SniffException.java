package com.dorretra.android.http.exception;

/**
 * Represents a generic exception for HTTP connection
 *
 */
public class SniffException extends Exception {

	private static final long serialVersionUID = 1L;
	
	String error = "";

	public SniffException(String message) {
		super(message);
		// The same message is kept in error and returned by getError, as in the other exceptions.
		error = message;
	}
	
	public String getError(){
		return error;
	}    

}
