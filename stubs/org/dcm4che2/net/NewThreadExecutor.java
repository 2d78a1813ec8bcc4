// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs each task on a new thread named after the executor. */
public class NewThreadExecutor implements Executor {

	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public NewThreadExecutor(String name) {
		this.name = name;
	}

	public void execute(Runnable task) {
		new Thread(task, name + "-" + count.incrementAndGet()).start();
	}
}
