/*
 * Queues parameter writes in call order and sends them over one connection when the task runs.
 * Each store method appends a parameter id and its raw value to two parallel lists, doInBackground
 * replays them pairwise, and onPostExecute hands the outcome to onResult. Temperatures are
 * converted to raw integers by dividing by TEMP_FACTOR and rounding.
 */
package com.valdatix.gc.lux;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class LuxWriter extends LuxConnector {

	/**
	 * param and value always grow together, so index i of one list matches index i of the other.
	 */
	private List<Integer> param = new ArrayList<Integer>();
	private List<Integer> value = new ArrayList<Integer>();

	public LuxWriter(String ip, int port) {
		super(ip, port);
	}

	public void storeWaterTarget(float waterTarget) {
		// Clamped to 30..60 before conversion, so 61 is sent as 60.
		if (waterTarget > 60) {
			waterTarget = 60f;
		} else if (waterTarget < 30) {
			waterTarget = 30f;
		}
		param.add(CONF_WATER_TARGET);
		value.add(Math.round(waterTarget / TEMP_FACTOR));
		System.out.println("send: param " + param + " > " + value);
	}

	public void storeHeatingDiff(float heatingDiff) {
		// Clamped to -5..5 before conversion, so -7 is sent as -5.
		if (heatingDiff < -5f) {
			heatingDiff = -5f;
		} else if (heatingDiff > 5f) {
			heatingDiff = 5f;
		}
		param.add(CONF_HEATING_DIFF);
		value.add(Math.round(heatingDiff / TEMP_FACTOR));
		System.out.println("send: param " + param + " > " + value);
	}

	public void storeModeWater(int modeWater) {
		param.add(CONF_WATER_MODE);
		value.add(modeWater);
		System.out.println("send: param " + param + " > " + modeWater);
	}

	public void storeHeatingThreshold(float heatingThreshold) {
		param.add(CONF_HEATING_THRESHOLD);
		value.add(Math.round(heatingThreshold / TEMP_FACTOR));
		System.out.println("send: param " + param + " > " + heatingThreshold);
	}

	public void storeModeHeating(int modeHeating) {
		param.add(CONF_HEATING_MODE);
		value.add(modeHeating);
		System.out.println("send: param " + param + " > " + modeHeating);
	}

	@Override
	protected Boolean doInBackground(Integer... cmd) {

		try {
			connect();

			boolean success = true;
			// Stops at the first failed store, so later entries are not sent and false is
			// returned; an empty queue returns true.
			for (int i = 0; i < param.size(); i++) {
				success = store(param.get(i), value.get(i));
				if (!success) {
					break;
				}
			}

			disconnect();

			return success;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		onResult((Boolean) result);
	}

	public abstract void onResult(Boolean result);
}
