/*
 * The stand-in's data: loaded from stubs/server/data.json into memory, and changed there by the calls.
 */
package com.chinamobile.mobileticket.stub;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StubData {

	public static JSONObject data;

	static void load() throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}
}
