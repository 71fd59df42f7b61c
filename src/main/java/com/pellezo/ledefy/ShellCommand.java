package com.pellezo.ledefy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs shell commands through "su" when it gives a root shell, otherwise through "sh".
 */
public class ShellCommand {
	private Boolean _canSU = null;

	private final Shell su = new Shell("su");
	private final Shell sh = new Shell("sh");

	/**
	 * Asks su for the user id once and remembers whether it answered 0.
	 */
	public boolean canSU() {
		if (_canSU == null) {
			String out = su.runWaitFor("id -u");
			_canSU = out != null && "0".equals(out.trim());
		}
		return _canSU;
	}

	public Shell suOrSH() {
		return canSU() ? su : sh;
	}

	public class Shell {
		private String _shell;

		Shell(String shell) {
			_shell = shell;
		}

		/**
		 * Runs one command and waits for it to end. Returns what it printed when it exits with 0,
		 * otherwise null, also when the shell cannot be started.
		 */
		public String runWaitFor(String command) {
			try {
				Process p = new ProcessBuilder(_shell, "-c", command).redirectErrorStream(true).start();
				p.getOutputStream().close();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream is = p.getInputStream();
				byte[] buf = new byte[512];
				for (int n; (n = is.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				return p.waitFor() == 0 ? out.toString() : null;
			} catch (IOException e) {
				return null;
			} catch (InterruptedException e) {
				return null;
			}
		}
	}
}
