import com.fazecast.jSerialComm.SerialPort;

/**
 * Thread that holds a COM port open: it latches each rising edge of CTS and DSR as one pulse,
 * and drives RTS and DTR. Port n is opened as "COM"+n, which jSerialComm takes as the COM port on
 * Windows and elsewhere as a link named COMn in the working directory, else /dev/COMn.
 */
public class listenCOM extends Thread {
	int port=1;
	SerialPort com;
	volatile boolean opened=false;
	volatile boolean ended=false;
	boolean RTS=false;
	boolean pulseCTS=false;
	boolean pulseDSR=false;

	public void setPort(int n) {
		port= n;
	}

	/**
	 * RTS and DTR are cleared before openPort, which otherwise raises both. CTS and DSR are polled
	 * about every millisecond until the thread is interrupted, and the port is closed at the end.
	 */
	public void run() {
		try {
			com= SerialPort.getCommPort("COM"+port);
			com.clearRTS();
			com.clearDTR();
			opened= com.openPort();
		} catch(Exception e) {
			opened= false;
		}
		ended= !opened;
		if(!opened)
			return;
		boolean CTS= com.getCTS();
		boolean DSR= com.getDSR();
		while(!isInterrupted()) {
			boolean newCTS= com.getCTS();
			boolean newDSR= com.getDSR();
			synchronized(this) {
				if(newCTS && !CTS) pulseCTS=true;
				if(newDSR && !DSR) pulseDSR=true;
			}
			CTS= newCTS;
			DSR= newDSR;
			try {
				sleep(1);
			} catch(InterruptedException e) {
				break;
			}
		}
		com.closePort();
		ended= true;
	}

	/**
	 * Waits up to ms for the port to be open; false when it could not be opened.
	 */
	public boolean isStarted(int ms) {
		long end= System.currentTimeMillis()+ms;
		while(!opened && !ended && System.currentTimeMillis()<end) {
			try {
				sleep(5);
			} catch(InterruptedException e) {
				return false;
			}
		}
		return opened;
	}

	public synchronized void sendRTS(boolean b) {
		RTS= b;
		if(b) com.setRTS();
		else com.clearRTS();
	}

	public void sendDTR(boolean b) {
		if(b) com.setDTR();
		else com.clearDTR();
	}

	public synchronized void switchRTS() {
		sendRTS(!RTS);
	}

	/**
	 * True once for each DSR pulse seen since the last call.
	 */
	public synchronized boolean isDSR() {
		boolean b= pulseDSR;
		pulseDSR= false;
		return b;
	}

	public synchronized boolean isCTS() {
		boolean b= pulseCTS;
		pulseCTS= false;
		return b;
	}
}
