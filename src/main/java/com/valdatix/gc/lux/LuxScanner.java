package com.valdatix.gc.lux;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;

/**
 * Looks for the heater on the device's Wi-Fi /24 by trying a connection to hosts getMin() to
 * getMax(). The first address that accepts is the result.
 */
public abstract class LuxScanner extends LuxConnector {

	private Context ctx;

	public LuxScanner(Context ctx, int port) {
		super(null, port);
		this.ctx = ctx;
	}

	@Override
	protected String doInBackground(Integer... cmd) {
		// Returns null both when no Wi-Fi address is found and when no host in the range answers;
		// onPostExecute tells them apart by the ip field, still null when no address was tried.
		String _ip = getIP();
		Log.i("com.valdatix.gc", "IP: " + _ip);

		if (_ip != null) {
			// get IP header
			int idx = _ip.lastIndexOf(".") + 1;
			String ipHeader = _ip.substring(0, idx);

			// wlan ip found, check for heater in address range
			for (int i = getMin(); i <= getMax(); i++) {
				// The ip field keeps the last address tried. onPostExecute treats ip == null as a
				// network error.
				ip = ipHeader + i;
				publishProgress(i);
				try {
					connect();
					disconnect();
					return ip;
				} catch (IOException e) {
					// no heater at this address, try the next one
				}
			}

		} else {
			// Keine WLan IP gefunden
			return null;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(result == null) {
			if(ip == null ) {
				onNetworkError();
			} else {
				onFail();				
			}
		} else {			
			onSuccess((String) result);
		}
	}

	private String getIP() {
		try {
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			String address = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
			// Accepts the address only if its last dot lies after index 3. Android reports 0.0.0.0
			// when Wi-Fi is off or not connected, which counts as no address.
			if (address != null && !"".equals(address) && !"0.0.0.0".equals(address)
					&& ((address.lastIndexOf(".") + 1) > 4)) {
				return address;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getMin() {
		return 1;
	}

	public int getMax() {
		return 254;
	}

	public abstract void onSuccess(String ip);

	public abstract void onFail();
	
	public abstract void onNetworkError();
}
