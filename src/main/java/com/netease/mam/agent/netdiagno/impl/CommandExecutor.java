/*
 * Runs ping with -c and the command's count against its host, merging stderr into stdout, and
 * returns each printed line with a newline appended.
 */
package com.netease.mam.agent.netdiagno.impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs the system ping and returns what it printed.
 */
public class CommandExecutor {

	public static class Command {
		final String host;
		final int count;

		public Command(String host, int count) {
			this.host = host;
			this.count = count;
		}
	}

	/**
	 * Returns "" when the command cannot run.
	 */
	public static String execute(Command command) {
		StringBuilder output = new StringBuilder();
		try {
			Process process = new ProcessBuilder("ping", "-c", String.valueOf(command.count), command.host)
					.redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append("\n");
			}
			reader.close();
			// waitFor runs after the output is drained; the exit status is not checked, so a ping
			// that fails still returns what it printed.
			process.waitFor();
		} catch (Exception e) {
			DiagnoLog.debug("ping failed: " + e.getMessage());
			// Any exception, including interruption while waiting, drops the partial output.
			return "";
		}
		return output.toString();
	}
}
