/*
 * Thread with a volatile stop flag that its run loop must poll.
 */
package com.lannetor.android.tools.otaupdate44;

class myThread extends Thread{
	private volatile boolean runable=true;
	public void shut(){
		runable = false;
	}
	public boolean getrun(){
		return runable;
	}
}
