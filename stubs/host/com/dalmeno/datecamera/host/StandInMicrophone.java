/*
 * Stand-in for the microphone (a device is not rebuilt): the source of Robolectric's AudioRecord, which the
 * start sets. Robolectric's own source answers each read at once with silence, so a read loop spins; this one
 * hears a quiet 440 Hz tone and, for a blocking read, takes as long as the samples last, as a microphone does.
 */
package com.dalmeno.datecamera.host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

public class StandInMicrophone implements ShadowAudioRecord.AudioRecordSource {
	private final int sampleRate;
	private long sample;

	public StandInMicrophone(AudioRecord record) {
		sampleRate = record.getSampleRate();
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		for (int i = 0; i < sizeInShorts; i++, sample++) {
			audioData[offsetInShorts + i] = (short) (2000 * Math.sin(2 * Math.PI * 440 * sample / sampleRate));
		}
		if (isBlocking) {
			try {
				Thread.sleep(1000L * sizeInShorts / sampleRate);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return sizeInShorts;
	}
}
