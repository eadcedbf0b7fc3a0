import java.io.BufferedReader;
import java.io.InputStreamReader;

import jpos.JposException;
import jpos.Scanner;

/**
 * The POS application's part: opens the scanner by logical name (default MDScanner), prints each
 * scan and status, and sends each line typed on standard input to the scanner as a command.
 */
public class ScanExample {
	public static void main(String[] args) throws Exception {
		Scanner scanner = new Scanner();
		scanner.addDataListener(e -> {
			try {
				System.out.println("Scan: " + new String(scanner.getScanDataLabel()) + " type " + scanner.getScanDataType() + " count " + scanner.getDataCount());
			} catch (JposException ex) {
				System.err.println("Error reading scan: " + ex.getMessage());
			}
		});
		scanner.addStatusUpdateListener(e -> System.out.println("Status: " + e.getStatus()));
		scanner.open(args.length > 0 ? args[0] : "MDScanner");
		scanner.claim(1000);
		scanner.setDeviceEnabled(true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				scanner.directIO(0, null, line);
			} catch (JposException e) {
				System.err.println("Error sending command: " + e.getMessage());
			}
		}
		scanner.setDeviceEnabled(false);
		scanner.release();
		scanner.close();
	}
}
