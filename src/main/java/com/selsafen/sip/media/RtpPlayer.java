/*
 * Runs a call's audio on two threads over one RTP socket that outlives the calls. start() builds
 * the recorder, the track and the effects, then starts a sender that reads the mic, encodes mu-law
 * and paces packets to 20 ms, and a receiver that decodes incoming packets into the track. stop()
 * clears running, waits for both threads and then frees the audio objects, so the threads finish
 * before what they use is released. Gains are read from AppConfig on every frame, so booster
 * changes apply during a call.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.preference.PreferenceManager;

import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.SettingsPreferenceActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * A call's audio: the mic, 8 kHz mono, sent as PCMU in RTP packets of 20 ms while recording is
 * true, and the RTP received from the far end played through AudioTrack. The boosters' gains and
 * the settings' echo, noise and gain effects apply.
 */
public class RtpPlayer {
	/** False while the call is muted: no mic audio is sent. */
	public static volatile boolean recording = true;

	/**
	 * 160 samples at 8000 Hz make one 20 ms frame, which is also 160 payload bytes in PCMU.
	 */
	private static final int rate = 8000, frame = 160;

	private final DatagramSocket socket;
	private volatile boolean running;
	private volatile InetSocketAddress remote;
	private AudioRecord recorder;
	private AudioTrack track;
	private final List<AudioEffect> effects = new ArrayList<AudioEffect>();
	private Thread sender, receiver;

	RtpPlayer() {
		try {
			socket = new DatagramSocket();
			// The 200 ms receive timeout lets the play loop see running go false without waiting
			// for a packet.
			socket.setSoTimeout(200);
		} catch (SocketException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** Starts sending to and playing from the far end's RTP address. */
	public synchronized void start(Context context, InetSocketAddress remoteAddress) {
		// The previous call's threads and audio objects are stopped before new ones are made.
		stop();
		remote = remoteAddress;
		// Each call starts unmuted.
		recording = true;
		running = true;
		// Each buffer holds at least four frames of 16-bit samples: 160 * 2 * 4 = 1280 bytes.
		int recordSize = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), frame * 2 * 4);
		recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, recordSize);
		int playSize = Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT), frame * 2 * 4);
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, playSize, AudioTrack.MODE_STREAM);
		addEffects(context, recorder.getAudioSessionId());
		recorder.startRecording();
		track.play();
		// The threads get their own references, so stop() can null the fields without affecting a
		// thread's loop.
		final AudioRecord mic = recorder;
		final AudioTrack speaker = track;
		sender = new Thread(new Runnable() {
			@Override
			public void run() {
				send(mic);
			}
		}, "rtp-send");
		receiver = new Thread(new Runnable() {
			@Override
			public void run() {
				play(speaker);
			}
		}, "rtp-play");
		sender.start();
		receiver.start();
	}

	/** The settings' echo, noise and gain effects (default on), where the device has them. */
	private void addEffects(Context context, int session) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean(SettingsPreferenceActivity.echoPreference, true) && AcousticEchoCanceler.isAvailable()) {
			effects.add(AcousticEchoCanceler.create(session));
		}
		if (prefs.getBoolean(SettingsPreferenceActivity.noisePreference, true) && NoiseSuppressor.isAvailable()) {
			effects.add(NoiseSuppressor.create(session));
		}
		if (prefs.getBoolean(SettingsPreferenceActivity.gainPreference, true) && AutomaticGainControl.isAvailable()) {
			effects.add(AutomaticGainControl.create(session));
		}
		for (AudioEffect effect : effects) {
			// create() may return null on some devices, so null effects are skipped here and in
			// stop().
			if (effect != null) {
				effect.setEnabled(true);
			}
		}
	}

	/** Stops the audio of the call; the socket stays for the next one. */
	public synchronized void stop() {
		running = false;
		// The sender exits after its current frame and the receiver within its 200 ms timeout;
		// each join waits at most 1 s.
		join(sender);
		join(receiver);
		sender = receiver = null;
		releaseRecorder();
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
		for (AudioEffect effect : effects) {
			if (effect != null) {
				effect.release();
			}
		}
		effects.clear();
	}

	/** Frees the microphone when the player still holds it. */
	public synchronized void releaseRecorder() {
		if (recorder != null) {
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.stop();
			}
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Called from MediaManager.release(); closing the socket also ends a receive that is still
	 * blocked.
	 */
	void close() {
		stop();
		socket.close();
	}

	private static void join(Thread thread) {
		// A thread that calls stop() on itself is not joined, since that would only wait out the
		// timeout.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(1000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void send(AudioRecord mic) {
		short[] samples = new short[frame];
		byte[] packet = new byte[12 + frame];
		// A random non-negative source id for this call's stream.
		int ssrc = (int) (Math.random() * Integer.MAX_VALUE);
		int sequence = 0;
		long timestamp = 0, next = System.nanoTime();
		while (running) {
			int read = mic.read(samples, 0, frame);
			if (read <= 0) {
				return;
			}
			double gain = AppConfig.micBoosterEnabled ? AppConfig.micGain : 1.0;
			for (int i = 0; i < read; i++) {
				// Gain is applied before clipping: a sample of 20000 at gain 2.0 gives 40000,
				// which is clipped to 32767.
				packet[12 + i] = linearToUlaw(clip(samples[i] * gain));
			}
			// The deadline moves 20 ms per frame from the start, so a late frame is sent at once
			// and the stream catches up.
			next += 20000000L;
			long wait = next - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
				} catch (InterruptedException ex) {
					return;
				}
			}
			// While muted nothing is sent and the sequence holds, but the timestamp keeps moving,
			// so the far end sees the gap as elapsed time.
			if (recording) {
				// The first byte marks version 2 with no padding, extension or CSRC; the second is
				// payload type 0, the PCMU of the SDP offer, without the marker bit.
				packet[0] = (byte) 0x80;
				packet[1] = 0;
				putShort(packet, 2, sequence++);
				putInt(packet, 4, (int) timestamp);
				putInt(packet, 8, ssrc);
				try {
					socket.send(new DatagramPacket(packet, 12 + read, remote));
				} catch (IOException ex) {
					return;
				}
			}
			timestamp += read;
		}
	}

	private void play(AudioTrack speaker) {
		byte[] buffer = new byte[2048];
		short[] samples = new short[2048];
		while (running) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException ex) {
				continue;
			} catch (IOException ex) {
				return;
			}
			// The header is 12 bytes plus 4 for each CSRC counted in the low nibble of byte 0;
			// 0x82 gives 20.
			int header = 12 + 4 * (buffer[0] & 0x0F);
			// Packets with no payload or with a payload type other than 0 are dropped; the 0x7F
			// mask ignores the marker bit.
			if (packet.getLength() <= header || (buffer[1] & 0x7F) != 0) {
				continue;
			}
			double gain = AppConfig.spkBoosterEnabled ? AppConfig.spkGain : 1.0;
			// At most 2036 payload bytes fit the 2048-byte buffer, so samples never overflows.
			int count = packet.getLength() - header;
			for (int i = 0; i < count; i++) {
				samples[i] = clip(ulawToLinear(buffer[header + i]) * gain);
			}
			speaker.write(samples, 0, count);
		}
	}

	private static short clip(double sample) {
		// Rounds, then clamps into the 16-bit range.
		return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample)));
	}

	/** G.711 mu-law encoding of one 16-bit sample. */
	static byte linearToUlaw(int sample) {
		int sign = sample < 0 ? 0x80 : 0;
		// A sample of 1000 gives magnitude 1132, exponent 3 (highest bit 1024) and mantissa (1132
		// >> 6) & 15 = 1, so the byte is ~0x31 = 0xCE.
		int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	/** G.711 mu-law decoding of one byte. */
	static int ulawToLinear(byte value) {
		int u = ~value & 0xFF;
		// Decoding 0xCE: u = 0x31, magnitude (8 + 132) << 3 = 1120, minus the 132 bias gives 988,
		// close to the 1000 encoded.
		int magnitude = (((u & 0x0F) << 3) + 0x84) << ((u >> 4) & 0x07);
		return (u & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84;
	}

	private static void putShort(byte[] data, int at, int value) {
		// Big-endian, the byte order of RTP headers.
		data[at] = (byte) (value >> 8);
		data[at + 1] = (byte) value;
	}

	private static void putInt(byte[] data, int at, int value) {
		// The high 16 bits go first, so the four bytes are big-endian too.
		putShort(data, at, value >> 16);
		putShort(data, at + 2, value);
	}
}
