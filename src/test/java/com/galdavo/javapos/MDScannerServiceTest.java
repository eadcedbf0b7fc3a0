/*
 * Drives a real jpos.Scanner through the service and plays the scanner over one path that a child
 * process creates. Each test starts the process, opens and claims the scanner by logical name, and
 * releases and closes it afterward. The test writes scan packets into that path and reads back the
 * framed commands the service sends. Listeners push events into blocking queues. Tests poll these
 * queues with timeouts, so a missing event appears as null after the wait rather than as a hang.
 */
package com.galdavo.javapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jpos.JposException;
import jpos.Scanner;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.services.EventCallbacks;

/**
 * Runs the service as a POS application does: jpos.Scanner opened by logical name from jpos.xml,
 * against the scanner's stand-in (stubs/scanner-device), the test playing the scanner.
 */
public class MDScannerServiceTest {
	/**
	 * The child process creates this path; the test both reads from it and writes to it.
	 */
	private static final String				DEVICE_SIDE	= "/tmp/mdscanner-device";
	/** Initial0 and Initial1 of jpos.xml, framed. */
	private static final String				INITIAL		= "\026M\rDEFALT.\026M\rAISENA1.";
	/**
	 * The listeners fill these queues on event threads. A poll that returns null within its
	 * timeout means that no event was delivered.
	 */
	private final BlockingQueue<Integer>	statuses	= new LinkedBlockingQueue<>();
	private final BlockingQueue<DataEvent>	dataEvents	= new LinkedBlockingQueue<>();
	private final Scanner					scanner		= new Scanner();
	private Process							device;
	private FileInputStream					fromService;
	private FileOutputStream				toService;

	@Before
	public void setUp() throws Exception {
		startDevice();
		// The listeners are added before open so that no status or data event is missed.
		scanner.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
		scanner.addDataListener(dataEvents::add);
		scanner.open("MDScanner");
		// The scanner is claimed here, so every test starts with this Scanner already holding the
		// claim.
		scanner.claim(0);
	}

	@After
	public void tearDown() throws Exception {
		try {
			scanner.setDeviceEnabled(false);
			scanner.release();
			scanner.close();
		} finally {
			stopDevice();
		}
	}

	private void startDevice() throws Exception {
		device = new ProcessBuilder("stubs/scanner-device").start();
		// Waits at most 100 × 50 ms, about 5 s, for the process to create the path, then opens it
		// anyway.
		for (int i = 0; i < 100 && !Files.exists(Paths.get(DEVICE_SIDE)); i++) {
			Thread.sleep(50);
		}
		fromService = new FileInputStream(DEVICE_SIDE);
		toService = new FileOutputStream(DEVICE_SIDE);
	}

	private void stopDevice() throws Exception {
		fromService.close();
		toService.close();
		device.destroy();
		// The wait is bounded, so a process that does not exit cannot stall teardown past 5 s.
		device.waitFor(5, TimeUnit.SECONDS);
	}

	private void enable() throws Exception {
		scanner.setDeviceEnabled(true);
		// Enabling must first report status 2001 and then send both initial commands.
		assertEquals(Integer.valueOf(2001), statuses.poll(5, TimeUnit.SECONDS));
		assertReceived(INITIAL);
	}

	private void assertReceived(String expected) throws Exception {
		byte[] got = new byte[expected.length()];
		int count = 0;
		// Reads only what is available, sleeping 50 ms when nothing is. After 100 rounds it
		// compares whatever arrived, so a short read fails as a string mismatch. Bytes beyond the
		// expected length are left for later reads.
		for (int i = 0; i < 100 && count < got.length; i++) {
			if (fromService.available() > 0) {
				count += fromService.read(got, count, got.length - count);
			} else {
				Thread.sleep(50);
			}
		}
		assertEquals(expected, new String(got, 0, count));
	}

	/** Sends one packet: 2-byte LE length, 2-byte LE symbology, data. */
	private void scan(int length, int symbology, String data) throws Exception {
		// Low byte first. For example, a length of 300 is written as 0x2C, 0x01, and symbology 3
		// as 0x03, 0x00.
		toService.write(new byte[] { (byte) length, (byte) (length >> 8), (byte) symbology, (byte) (symbology >> 8) });
		toService.write(data.getBytes());
		toService.flush();
	}

	@Test
	public void enableOpensDeviceAndSendsInitialCommandsFramed() throws Exception {
		assertEquals(1006000, scanner.getDeviceServiceVersion());
		enable();
	}

	@Test
	public void scanSetsDataLabelTypeAndCountAndFiresDataEvent() throws Exception {
		enable();
		scan(5, 3, "ABC\r\n");
		assertNotNull(dataEvents.poll(5, TimeUnit.SECONDS));
		// The scan data keeps the trailing CR LF, the label drops it, and the type is the packet's
		// symbology value.
		assertEquals("ABC\r\n", new String(scanner.getScanData()));
		assertEquals("ABC", new String(scanner.getScanDataLabel()));
		assertEquals(3, scanner.getScanDataType());
		assertEquals(1, scanner.getDataCount());
	}

	@Test
	public void dataEventWaitsWhileDataEventsOffOrEventsFrozen() throws Exception {
		enable();
		scanner.setDataEventEnabled(false);
		scan(5, 3, "ABC\r\n");
		// While DataEventEnabled is false, the scan is held rather than delivered. Re-enabling it
		// releases the event.
		assertNull(dataEvents.poll(500, TimeUnit.MILLISECONDS));
		scanner.setDataEventEnabled(true);
		assertNotNull(dataEvents.poll(5, TimeUnit.SECONDS));
		scanner.setFreezeEvents(true);
		scan(4, 8, "XY\r\n");
		assertNull(dataEvents.poll(500, TimeUnit.MILLISECONDS));
		scanner.setFreezeEvents(false);
		assertNotNull(dataEvents.poll(5, TimeUnit.SECONDS));
		assertEquals("XY", new String(scanner.getScanDataLabel()));
	}

	@Test
	public void directIOSendsFramedCommand() throws Exception {
		enable();
		scanner.directIO(0, null, "BEPLVL0");
		assertReceived("\026M\rBEPLVL0.");
	}

	@Test
	public void clearInputClearsScan() throws Exception {
		enable();
		scan(5, 3, "ABC\r\n");
		assertNotNull(dataEvents.poll(5, TimeUnit.SECONDS));
		scanner.clearInput();
		assertEquals(0, scanner.getDataCount());
		assertNull(scanner.getScanData());
		assertNull(scanner.getScanDataLabel());
		assertEquals(0, scanner.getScanDataType());
	}

	@Test
	public void secondClaimTimesOutAndDirectIOBeforeOpenFails() throws Exception {
		try {
			// This Scanner was already claimed in setUp, so this second claim is expected to fail
			// with code 112.
			scanner.claim(200);
			fail("second claim succeeded");
		} catch (JposException e) {
			assertEquals(112, e.getErrorCode());
		}
		try {
			// The device was never enabled in this test, and directIO is expected to fail with
			// code 106.
			scanner.directIO(0, null, "BEPLVL0");
			fail("directIO succeeded before the device was open");
		} catch (JposException e) {
			assertEquals(106, e.getErrorCode());
		}
	}

	@Test
	public void ignoresShortAndOverlongPacketsAndUndecodedScans() throws Exception {
		enable();
		// The length 1 and length 125 packets must both produce no event.
		scan(1, 3, "A");
		scan(125, 3, new String(new char[125]));
		assertNull(dataEvents.poll(500, TimeUnit.MILLISECONDS));
		// With DecodeData off, a well-formed scan gives no event and leaves DataCount at 0.
		scanner.setDecodeData(false);
		scan(5, 3, "ABC\r\n");
		assertNull(dataEvents.poll(500, TimeUnit.MILLISECONDS));
		assertEquals(0, scanner.getDataCount());
		scanner.setDecodeData(true);
		scan(4, 8, "XY\r\n");
		assertNotNull(dataEvents.poll(5, TimeUnit.SECONDS));
		assertEquals("XY", new String(scanner.getScanDataLabel()));
		assertEquals(1, scanner.getDataCount());
	}

	@Test
	public void initialCommandsEndAtFirstMissingIndexAndSkipEmptyOnes() throws Exception {
		SimpleEntry entry = new SimpleEntry();
		entry.addProperty("Identifier", "/tmp/mdscanner");
		entry.addProperty("Initial0", "A");
		entry.addProperty("Initial1", "");
		entry.addProperty("Initial2", "B");
		entry.addProperty("Initial4", "C");
		MDScannerService service = (MDScannerService) new MDScannerServiceFactory().createInstance("Entry", entry);
		EventCallbacks[] callbacks = new EventCallbacks[1];
		// The anonymous subclass is needed to reach createEventCallbacks, so the service can be
		// opened without going through jpos.xml.
		new Scanner() {
			{
				callbacks[0] = createEventCallbacks();
			}
		};
		service.open("Entry", callbacks[0]);
		service.setDeviceEnabled(true);
		try {
			// The empty Initial1 is skipped, and the list stops at the missing Initial3, so C from
			// Initial4 is never sent.
			assertReceived("\026M\rA.\026M\rB.");
			Thread.sleep(500);
			assertEquals(0, fromService.available());
		} finally {
			service.setDeviceEnabled(false);
		}
	}

	@Test
	public void deviceLostAndBackReportsStatusAndResendsInitialCommands() throws Exception {
		enable();
		scanner.setFreezeEvents(true);
		stopDevice();
		// The lost-device status is held while events are frozen and is delivered once they are
		// unfrozen.
		assertNull(statuses.poll(500, TimeUnit.MILLISECONDS));
		scanner.setFreezeEvents(false);
		assertEquals(Integer.valueOf(2003), statuses.poll(5, TimeUnit.SECONDS));
		startDevice();
		assertEquals(Integer.valueOf(2001), statuses.poll(5, TimeUnit.SECONDS));
		// When the process comes back, the service reports status again and resends the initial
		// commands.
		assertReceived(INITIAL);
	}

	@Test
	public void closeWhileEnabledStopsReading() throws Exception {
		enable();
		scanner.close();
		scan(5, 3, "ABC\r\n");
		assertNull(dataEvents.poll(500, TimeUnit.MILLISECONDS));
		// The scanner is reopened and reclaimed so that tearDown's disable, release and close act
		// on an open device.
		scanner.open("MDScanner");
		scanner.claim(0);
	}

	/**
	 * The timeout fails the test if disabling blocks after the device process is gone.
	 */
	@Test(timeout = 10000)
	public void enablingAgainOpensAfreshAndDisableReturnsWithoutDevice() throws Exception {
		enable();
		scanner.setDeviceEnabled(false);
		enable();
		stopDevice();
		assertEquals(Integer.valueOf(2003), statuses.poll(5, TimeUnit.SECONDS));
		scanner.setDeviceEnabled(false);
	}
}
