/*
 * Writes values of each type under the Settings name "test", reads them from a new instance, and
 * checks version-gated writes and removal.
 */
package com.obberel.libwindpix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest extends AppTestCase {

	@Test
	public void VersionedDefaultsAndTypedValuesAreKept() throws Exception {
		Settings First = new Settings(app, "test");
		First.SetString("url", "v1", 1);
		First.UpgradeVersion(1);
		// The version is now 1, so a write tagged 1 is skipped and url keeps v1.
		First.SetString("url", "again v1", 1);
		// This write is tagged 2, above the current 1, so it is written.
		First.SetInteger("count", 5, 2);
		// A lower version is ignored, and 1 is read back below.
		First.UpgradeVersion(0);
		First.SetFloat("f", 1.5f);
		First.SetDouble("d", 2.25);
		First.SetBool("b", true);
		First.SetJson("json", new JSONObject().put("k", "v"));
		First.SetArray("array", new Object[] {"a", 2});
		Hashtable<String, Object> Dict = new Hashtable<String, Object>();
		Dict.put("x", 1);
		First.SetDictionary("dict", Dict);

		Settings Again = new Settings(app, "test");
		assertEquals(1, Again.GetCurrentSettingsVersion());
		assertEquals("v1", Again.GetString("url"));
		assertEquals(5, Again.GetInteger("count"));
		assertEquals(1.5f, Again.GetFloat("f"), 0);
		assertEquals(2.25, Again.GetDouble("d"), 0);
		assertTrue(Again.GetBool("b"));
		assertEquals("v", Again.GetJson("json").getString("k"));
		assertArrayEquals(new Object[] {"a", 2}, Again.GetArray("array"));
		assertEquals(Dict, Again.GetDictionary("dict"));
		// A missing key gives null from GetArray and GetJson but an empty table from
		// GetDictionary.
		assertNull(Again.GetArray("none"));
		assertNull(Again.GetJson("none"));
		assertTrue(Again.GetDictionary("none").isEmpty());

		Again.Remove("url");
		assertNull(Again.GetString("url"));
		Again.RemoveAll();
		// RemoveAll clears the saved version too, setting it back to 0.
		assertEquals(0, new Settings(app, "test").GetCurrentSettingsVersion());
		assertNull(Again.GetJson("json"));
	}
}
