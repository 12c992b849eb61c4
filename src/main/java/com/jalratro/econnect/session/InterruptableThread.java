/*
 * A Thread whose interrupt first tells an optional job monitor, then does the standard thread
 * interrupt. The monitor is a public field assigned from outside; while it is null only the
 * standard interrupt happens.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.job.InterruptableJobMonitor;

public class InterruptableThread extends Thread {
	public InterruptableJobMonitor monitor = null;

	public InterruptableThread() {
		super();
	}

	public InterruptableThread(Runnable target) {
		super(target);
	}

	public InterruptableThread(Runnable target, String name) {
		super(target, name);
	}

	public InterruptableThread(String name) {
		super(name);
	}

	public InterruptableThread(ThreadGroup group, Runnable target) {
		super(group, target);
	}

	public InterruptableThread(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}

	public InterruptableThread(ThreadGroup group, Runnable target,
			String name, long stackSize) {
		super(group, target, name, stackSize);
	}

	public InterruptableThread(ThreadGroup group, String name) {
		super(group, name);
	}
	
	public void interrupt(){
		try{
			// Any monitor failure is swallowed so the standard interrupt below still runs.
			if(null != monitor)
				monitor.interrupt();
		}catch(Throwable e){}
		super.interrupt();
	}
}
