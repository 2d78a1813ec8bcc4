// Stand-in for the message broker's API: a node's exception, its message holding the trace text
// and the inserts.
package com.ibm.broker.plugin;

import java.util.Arrays;

public class MbUserException extends MbException {

	private static final long serialVersionUID = 1L;

	public MbUserException(Object source, String methodName, String messageSource, String messageKey,
			String traceText, Object[] inserts) {
		super(traceText + (inserts == null ? "" : " " + Arrays.toString(inserts)));
	}
}
