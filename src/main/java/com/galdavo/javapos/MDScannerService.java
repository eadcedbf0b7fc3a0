package com.galdavo.javapos;

import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService16;

/**
 * JavaPOS scanner service. Scans are read on a background thread (run), which opens the native
 * device, decodes each scan into the ScanData fields and fires DataEvents. setDeviceEnabled starts
 * and stops that thread.
 */
public class MDScannerService implements ScannerService16, Runnable {
	private boolean								deviceEnabled			= false;
	private volatile boolean					dataEventEnabled		= true;
	private EventCallbacks						eventCallbacks;
	private int									powerNotify				= 0;
	private boolean								autoDisable				= false;
	private int									scanCount				= 0;
	private boolean								decodeData				= true;
	private byte[]								scanData				= null;
	private byte[]								scanDataLabel			= null;
	private int									scanDataType			= 0;
	private String								checkHealthText			= "OK";
	private boolean								claimed					= false;
	private String								deviceServiceDescription= "Galdavo Scanner Service";
	/**
	 * In JavaPOS version encoding this reads as 1.6.0, matching ScannerService16.
	 */
	private int									deviceServiceVersion	= 1006000;
	private volatile boolean					freezeEvents			= false;
	private String								physicalDeviceDescription= "Galdavo Scanner";
	private String 								physicalDeviceName		= "MDScanner";
	private int									state					= 1;
	private volatile int						deviceId				= -1;  // Device ID from native library
	private Thread								scannerThread			= null;
	/**
	 * Guards only the claimed flag, shared by claim() and release().
	 */
	private final Object						lock					= new Object();
	private final String						identifier;
	private final String[]						initialCommands;

	static {
		// Runs when the class is initialized. If the library is missing, the first use of this
		// class fails.
		System.loadLibrary("mdjposscanner");
	}

	// Native methods
	public native int nativeOpen(String identifier);
	public native int nativeClose(int deviceId);
	public native int nativeScan(int deviceId, byte[] buffer);
	public native int nativeWrite(int deviceId, byte[] buffer);

	/**
	 * Works only after the scanner thread has opened the device; until then deviceId is -1 and
	 * this throws. A failed write throws too.
	 */
	public void sendCommand(String data) throws JposException {
		if (this.deviceId < 0) {
			throw new JposException(106, "Device not open");
		}

		// Prepare command with appropriate framing
		byte[] cmdBytes = data.getBytes();
		// Example: "ABC" becomes 7 bytes: 0x16 'M' 0x0D 'A' 'B' 'C' 0x2E. getBytes uses the
		// platform default charset.
		byte[] frame = new byte[cmdBytes.length + 4]; // 3-byte prefix + COMMAND + 1-byte suffix
	
		frame[0] = 0x16;  // SYN
		frame[1] = (byte) 'M';
		frame[2] = 0x0D;  // CR
	
		// Copy command bytes
		System.arraycopy(cmdBytes, 0, frame, 3, cmdBytes.length);
		
		frame[frame.length - 1] = 0x2E;  // '.' terminator
	
		if (nativeWrite(this.deviceId, frame) < 0) {
			throw new JposException(111, "Write failed");
		}
	}

	/**
	 * Null or empty entries are skipped. A failed command is logged and the next one is still
	 * sent.
	 */
	private void sendInitialCommands() {
		if (initialCommands == null || initialCommands.length == 0) {
			return;
		}

		System.out.println("Sending " + initialCommands.length + " initial commands");
		for (String command : initialCommands) {
			if (command != null && !command.isEmpty()) {
				try {
					System.out.println("Sending initial command: " + command);
					sendCommand(command);
					// Add a small delay between commands to allow device to process
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// Restores the flag that sleep cleared, so the remaining commands are
						// skipped and run() can see the interrupt.
						Thread.currentThread().interrupt();
						break;
					}
				} catch (JposException e) {
					System.err.println("Error sending initial command: " + e.getMessage());
					// Continue with next command
				}
			}
		}
	}

	public MDScannerService(String identifier, String[] initialCommands) {
		this.identifier = identifier;
		this.initialCommands = initialCommands;
		System.out.println("MDScannerService instance created" + 
			(initialCommands != null ? " with " + initialCommands.length + " initial commands" : ""));
		deviceEnabled = false;
		dataEventEnabled = true;		
	}

	public MDScannerService(String identifier) {
		this(identifier, null);
	}
	
	@Override
	public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException {
		System.out.println("open() called, logical name: " + logicalName);
		this.eventCallbacks = eventCallbacks;
	}

	@Override
	public void close() throws JposException {
		System.out.println("close() called");
		if (deviceEnabled) {
			setDeviceEnabled(false);
		}
	}

	@Override
	public void claim(int timeout) throws JposException {
		System.out.println("claim() called");
		synchronized (lock) {
			// Timeout is in milliseconds, a negative one (JPOS_FOREVER) waits until release. If the
			// service is not claimed, this succeeds at once whatever the timeout.
			long deadline = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
			while (claimed) {
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0) {
					throw new JposException(112, "Timeout");
				}
				try {
					// wait releases the lock so release() can notify. The loop rechecks claimed
					// because another waiter may claim first.
					lock.wait(remaining);
				} catch (InterruptedException e) {
					throw new JposException(111, "Interrupted");
				}
			}
			claimed = true;
		}
	}

	@Override
	public void release() throws JposException {
		System.out.println("release() called");
		synchronized (lock) {
			claimed = false;
			lock.notifyAll();
		}
	}

	/**
	 * Layout: bytes 0-1 hold the data length and bytes 2-3 the symbology, both little-endian,
	 * followed by the data. Example: 05 00 03 00 'A' 'B' 'C' 0D 0A gives scanData "ABC\r\n", type
	 * 3 and label "ABC". Returns -1 and leaves the fields unchanged if the header is short or the
	 * length is under 2 or over length-4 (124 for the 128-byte buffer).
	 */
	private int unpackRawData(byte[] buffer) {
		if (buffer.length < 4)
			return -1;

		// Calculate the actual data length (excluding label length and symbology)
		int dataLength = ((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff);

		if (dataLength > buffer.length - 4 || dataLength < 2)
			return -1;

		int symbology = ((buffer[3] & 0xff) << 8) | (buffer[2] & 0xff);

		this.scanData = new byte[dataLength];
		System.arraycopy(buffer, 4, this.scanData, 0, dataLength);
		this.scanDataType = symbology;

		// The label is the data without its last two bytes.
		this.scanDataLabel = new byte[dataLength - 2];
		System.arraycopy(buffer, 4, this.scanDataLabel, 0, dataLength - 2);
		// Counts decoded scans. Only clearInput resets it.
		this.scanCount++;
		return 0;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[128];    

		while (!Thread.currentThread().isInterrupted()) {
			try {
				// Open device if not already open
				if (deviceId < 0) {
					deviceId = nativeOpen(identifier);
					if (deviceId < 0) {
						// Wait before retry if open failed
						Thread.sleep(1000);
						continue;
					}
					// open() must have set eventCallbacks before the device is enabled.
					holdEvent(false);
					eventCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent(this, 2001));
	
					// Send initial commands after device is opened
					sendInitialCommands();
				}
	
				// Wait for and process scan data
				int len = nativeScan(deviceId, buffer);
	
				// No data available
				if (len == 0) {
					continue;
				}
	
				// Error or device disconnected
				if (len < 0) {
					// Marking the device closed makes the next iteration reopen it.
					nativeClose(deviceId);
					deviceId = -1;
					holdEvent(false);
					eventCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent(this, 2003));
					Thread.sleep(1000);
					continue;
				}
	
				// Valid scan received
				if (decodeData) {
					if (unpackRawData(buffer) == 0) {
						// The fields are updated before the event fires, so listeners read the new
						// scan. Later scans wait in the device until this one is delivered.
						holdEvent(true);
						eventCallbacks.fireDataEvent(new DataEvent(this, 0));
					}
				}
	
			} catch (InterruptedException e) {
				// Disabling interrupted a sleep: stop reading.
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		nativeClose(deviceId);
		deviceId = -1;
	}

	/**
	 * Holds the scanner thread, and so the event it is about to fire, while the application
	 * freezes events or, for a data event, has data events off.
	 */
	private void holdEvent(boolean dataEvent) throws InterruptedException {
		while (freezeEvents || (dataEvent && !dataEventEnabled)) {
			Thread.sleep(100);
		}
	}

	@Override
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		System.out.println("setDeviceEnabled(" + deviceEnabled + ")");
		if (deviceEnabled == this.deviceEnabled) {
			return;
		}
		// Each enable starts a new thread running this object.
		if(deviceEnabled) {
			scannerThread = new Thread(this);
			scannerThread.start();
		}
		else if (scannerThread != null) {
			scannerThread.interrupt();
			try {
				// Blocks until run() returns, so nativeClose has been called before disable
				// completes.
				scannerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		this.deviceEnabled = deviceEnabled;
	}

	public int		getCapPowerReporting() throws JposException {
		return 0;
	}

	public int		getPowerNotify() throws JposException {
		return this.powerNotify;
	}

	public int		getPowerState() throws JposException {
		return 0;
	}

	public void		setPowerNotify(int powerNotify) throws JposException {
		this.powerNotify = powerNotify;
	}

	@Override
	public void clearInput() throws JposException {
		this.scanCount = 0;
		this.scanData = null;
		this.scanDataLabel = null;
		this.scanDataType = 0;
	}

	public boolean	getAutoDisable() throws JposException {
		return this.autoDisable;
	}

	public int		getDataCount() throws JposException {
		return this.scanCount;
	}

	public boolean	getDataEventEnabled() throws JposException {
		return this.dataEventEnabled;
	}

	public boolean	getDecodeData() throws JposException {
		return this.decodeData;
	}

	public byte[]	getScanData() throws JposException {
		return this.scanData;
	}

	public byte[]	getScanDataLabel() throws JposException {
		return this.scanDataLabel;
	}

	public int		getScanDataType() throws JposException {
		return this.scanDataType;
	}

	public void		setAutoDisable(boolean autoDisable) throws JposException {
		this.autoDisable = autoDisable;
	}

	public void		setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		this.dataEventEnabled = dataEventEnabled;
	}

	public void		setDecodeData(boolean decodeData) throws JposException {
		this.decodeData = decodeData;
	}

	public void		checkHealth(int level) throws JposException {
	}

	/**
	 * command and arg1 are ignored. data must be a String, which is sent framed through
	 * sendCommand.
	 */
	public void directIO(int command, int[] arg1, Object data) throws JposException {
		sendCommand((String) data);
	}

	@Override
	public void deleteInstance() throws JposException {
	}

	public String	getCheckHealthText() throws JposException {
		return this.checkHealthText;
	}

	public boolean	getClaimed() throws JposException {
		return this.claimed;
	}

	public boolean	getDeviceEnabled() throws JposException {
		return this.deviceEnabled;
	}

	public String	getDeviceServiceDescription() throws JposException {
		return this.deviceServiceDescription;
	}

	public int		getDeviceServiceVersion() throws JposException {
		return this.deviceServiceVersion;
	}

	public boolean	getFreezeEvents() throws JposException {
		return this.freezeEvents;
	}

	public void		setFreezeEvents(boolean freezeEvents) throws JposException {
		this.freezeEvents = freezeEvents;
	}

	public String	getPhysicalDeviceDescription() throws JposException{
		return this.physicalDeviceDescription;
	}

	public String	getPhysicalDeviceName() throws JposException{
		return this.physicalDeviceName;
	}

	public int		getState() throws JposException {
		return this.state;
	}
}
