/*
 * Builds a scanner service from a JavaPOS configuration entry. It reads the Identifier property
 * and collects Initial0, Initial1 and so on, in order, as startup commands. It then passes both to
 * the service's constructor.
 */
package com.galdavo.javapos;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class MDScannerServiceFactory implements JposServiceInstanceFactory {

	@Override
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		System.out.println("MDScannerServiceFactory.createInstance " + logicalName);
		String interfaceName = null;
		String identifier = null;
		List<String> initialCommands = new ArrayList<>();
		
		try {
			// A null entry, or an exception while reading, still yields a service, keeping only
			// whatever was read before the failure.
			if (entry != null) {
				// Read Interface property
				if (entry.hasPropertyWithName("Interface")) {
					interfaceName = (String)entry.getPropertyValue("Interface");
					System.out.println("Interface: " + interfaceName);
				} else {
					System.err.println("Interface property not found");
				}
				
				// Read Identifier property
				if (entry.hasPropertyWithName("Identifier")) {
					identifier = (String)entry.getPropertyValue("Identifier");
					System.out.println("Identifier: " + identifier);
				} else {
					System.err.println("Identifier property not found");
				}

				// Read Initial commands (Initial0, Initial1, etc.)
				int i = 0;
				// Numbering must be contiguous: with Initial0 and Initial2 but no Initial1, only
				// Initial0 is read. Null or empty values are skipped, but the index still
				// advances.
				while (entry.hasPropertyWithName("Initial" + i)) {
					String command = (String)entry.getPropertyValue("Initial" + i);
					if (command != null && !command.isEmpty()) {
						initialCommands.add(command.trim());
						System.out.println("Found initial command #" + i + ": " + command.trim());
					}
					i++;
				}
			}
		} catch (Exception e) {
			System.out.println("Error getting properties: " + e.getMessage());
		}
		
		// An empty list becomes null, which the service treats the same as having no initial
		// commands.
		return new MDScannerService(identifier, initialCommands.isEmpty() ? null : initialCommands.toArray(new String[0]));
	}

}
