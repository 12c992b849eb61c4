/*
 * Unchecked exception that carries a destinations string in a public field; this class does not
 * parse the string.
 */
package com.jalratro.econnect.session;

public class RedirectException extends RuntimeException {
	private static final long serialVersionUID = -3287002606756820032L;
	public String destinations;
	   
	public RedirectException(String destinations){
	      this.destinations = destinations;
	}
	   
}
