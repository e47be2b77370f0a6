package com.valdatix.gc.lux;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

/**
 * Base for tasks that talk to the heat pump over one TCP socket. Every field on the wire is a
 * 4-byte big-endian int, as DataInputStream and DataOutputStream read and write them.
 */
public abstract class LuxConnector extends AsyncTask<Integer, Integer, Object> {
	public static final int DEFAULT_PORT = 8888;

	protected static final int PARAM_PREFLOW = 10;
	protected static final int PARAM_POSTFLOW = 11;
	protected static final int PARAM_POSTFLOW_TARGET = 12;

	protected static final int PARAM_TEMP_OUTDOOR_ACTUAL = 15;
	protected static final int PARAM_TEMP_OUTDOOR_MEDIAN = 16;

	protected static final int PARAM_WATER_NOW = 17;

	protected static final int PARAM_VD_ACTIV = 44;
	protected static final int PARAM_VD_MODE = 119;
	protected static final int PARAM_VD_TIME = 120;
	protected static final int PARAM_VD_TIME_2 = 95;
	
	public static final int MODE_AUTO = 0x00;
	public static final int MODE_SEC = 0x01;
	public static final int MODE_HOLLYDAY = 0x03;
	public static final int MODE_OFF = 0x04;
	public static final int MODE_PARTY = 0x02;

	protected static final float TEMP_FACTOR = 0.10f;

	protected static final int CONF_HEATING_DIFF = 1;
	protected static final int CONF_HEATING_THRESHOLD = 700;

	protected static final int CONF_WATER_TARGET = 2;

	protected static final int CONF_HEATING_MODE = 3;
	protected static final int CONF_WATER_MODE = 4;

	protected static final int REQUEST_SET_PARAMETER = 3002;
	protected static final int REQUEST_GET_PARAMETER_CONF = 3003;
	protected static final int REQUEST_GET_PARAMETER_CALC = 3004;

	protected DataInputStream in;
	protected DataOutputStream out;
	protected Socket socket;
	protected boolean connected = false;
	protected String ip;
	protected int port;

	public LuxConnector(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Opens the socket connection to the heat pump.
	 * 
	 * @throws IOException
	 */
	protected void connect() throws IOException {
		this.socket = new Socket(this.ip, this.port);
		this.in = new DataInputStream(this.socket.getInputStream());
		this.out = new DataOutputStream(this.socket.getOutputStream());
		this.connected = true;
	}

	/**
	 * Closes the socket and its streams, ignoring errors.
	 * 
	 * @throws IOException
	 */
	protected void disconnect() throws IOException {
		// Calling this before connect() or a second time does nothing. Each close has its own try,
		// so one failure does not skip the others.
		if (this.connected) {
			try {
				this.socket.close();
			} catch (Exception e) {
			}
			try {
				this.in.close();
			} catch (Exception e) {
			}
			try {
				this.out.close();
			} catch (Exception e) {
			}
			this.connected = false;
		}
	}

	/**
	 * Writes a parameter value to the heat pump.
	 * 
	 * @param para
	 * @param value
	 * @return true if the heat pump acknowledged the parameter, false otherwise
	 */
	public boolean store(int para, int value) {
		boolean success = false;
		if (this.connected) {
			try {
				// Bytes left from an earlier exchange are discarded, so the next reads belong to
				// this request's reply. available() only counts bytes that have already arrived.
				while (this.in.available() > 0) {
					this.in.readByte();
				}
				this.out.writeInt(REQUEST_SET_PARAMETER);
				this.out.writeInt(para);
				this.out.writeInt(value);
				this.out.flush();
				// The reply echoes the command and then the parameter id. The id is read only when
				// the command matched, and anything after the id is left unread.
				if (this.in.readInt() != REQUEST_SET_PARAMETER) {
					System.err.println("REQ_STOREPARAMETER CMD");
				} else if (this.in.readInt() != para) {
					System.err.println("REQ_STOREPARAMETER ID");
				} else {
					success = true;
				}
			} catch (IOException e) {
				System.err.println(e.toString());
			}
		}
		return success;
	}

	/**
	 * Reads the parameter list answered to the given request.
	 * 
	 * @param request
	 * @return the values read, empty if not connected or the answer does not match
	 * @throws IOException
	 */
	protected int[] load(int request) throws IOException {
		System.out.println("Reading data of request " + request + " (" + this.connected + ")");
		if (!this.connected)
			return new int[0];

		while (this.in.available() > 0) {
			this.in.readByte();
		}

		this.out.writeInt(request);
		this.out.writeInt(0);
		this.out.flush();

		int result = this.in.readInt();
		if (result != request) {
			System.out.println("Err: no " + request + " but: " + result);
			return new int[0];
		}

		// calculated values are preceded by an extra field that is skipped
		if (request == REQUEST_GET_PARAMETER_CALC) {
			this.in.readInt();
		}

		// A negative count yields an empty array, as does a mismatched command echo.
		int num = this.in.readInt();
		if (num < 0) {
			System.out.println("Err: invalid parameter count " + num + " (" + request + ")");
			return new int[0];
		}
		// the array grows with the values actually received
		int[] array = new int[Math.min(num, 1024)];

		if (num > 0) {
			System.out.println("Reading " + num + " parameters(" + request + ")");

			for (int i = 0; i < num; i++) {
				if (i == array.length) {
					// With num 3000 the array grows 1024, 2048, 3000. A stream that ends early
					// throws EOFException instead of returning a partial array.
					array = Arrays.copyOf(array, (int) Math.min(num, array.length * 2L));
				}
				array[i] = this.in.readInt();
			}
		}
		return array;
	}
}
