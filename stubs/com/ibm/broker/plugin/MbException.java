// Stand-in for the message broker's API.
package com.ibm.broker.plugin;

public class MbException extends Exception {

	private static final long serialVersionUID = 1L;

	public MbException(String message) {
		super(message);
	}
}
