/*
 * Holds a rolling window of a player's last ten ping samples. It reports the latest value, the
 * jitter as the mean absolute change between consecutive samples, and whether at least three
 * samples exist.
 */
package org.braretec.goatanticheat.detection;

import java.util.ArrayDeque;
import java.util.Deque;

public class NetworkState {

	private static final int HISTORY_SIZE = 10;
	private final Deque<Integer> pingHistory = new ArrayDeque<>(HISTORY_SIZE);

	void recordPing(int ping) {
		// Once full, the oldest sample is dropped so the window stays at ten.
		if (pingHistory.size() >= HISTORY_SIZE) {
			pingHistory.pollFirst();
		}
		pingHistory.addLast(ping);
	}

	public int getLatestPing() {
		// Reports 0 before any sample arrives.
		return pingHistory.isEmpty() ? 0 : pingHistory.peekLast();
	}

	public double getJitter() {
		if (pingHistory.size() < 2) return 0.0;

		Integer[] samples = pingHistory.toArray(new Integer[0]);
		double sumAbsDiff = 0.0;

		for (int i = 1; i < samples.length; i++) {
			sumAbsDiff += Math.abs(samples[i] - samples[i - 1]);
		}

		// Example: samples 100, 140, 120 give changes of 40 and 20, so the jitter is 30.
		return sumAbsDiff / (samples.length - 1);
	}

	public boolean hasEnoughSamples() {
		return pingHistory.size() >= 3;
	}
}
