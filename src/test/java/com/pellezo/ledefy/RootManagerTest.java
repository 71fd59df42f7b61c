/*
 * Checks that RootManager changes a file's mode. A temporary file starting at rw------- becomes
 * r--rw-rw- after `setPermissions` with "466", and rw-rw-rw- after `initPermissions`. Each call
 * must report success.
 */
package com.pellezo.ledefy;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;

public class RootManagerTest extends DeviceTestCase {
	@Test
	public void changesTheModeThroughRoot() throws Exception {
		File f = File.createTempFile("driver", null);
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
		assertTrue(RootManager.setPermissions(app, f.getPath(), "466"));
		assertEquals("r--rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
		assertTrue(RootManager.initPermissions(app, f.getPath()));
		assertEquals("rw-rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
		f.delete();
	}
}
