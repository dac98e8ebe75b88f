/*
 * Checks the serialization helpers. It covers optional JSON reads with fallbacks and searches
 * inside arrays, Simple XML round trips with strict and lenient reading, and Java object
 * serialization through both ObjectSerializer's static methods and a JavaSerializer instance,
 * including failures on bad input bytes and on non-serializable objects.
 */
package com.albedor.android.girders.core.serialization;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.serialization.json.JsonUtils;
import com.albedor.android.girders.core.serialization.object.JavaSerializer;
import com.albedor.android.girders.core.serialization.object.ObjectSerializationException;
import com.albedor.android.girders.core.serialization.object.ObjectSerializer;
import com.albedor.android.girders.core.serialization.xml.XmlSerializationException;
import com.albedor.android.girders.core.serialization.xml.XmlSerializer;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.junit.Rule;
import com.albedor.android.girders.core.CurrentApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class SerializationTest {
    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    /**
     * Simple XML maps id to an attribute and name to a child element of artist, so a round trip
     * needs both public fields and the implicit no-argument constructor.
     */
    @Root(name = "artist")
    public static class Artist {
        @Attribute
        public int id;
        @Element
        public String name;
    }

    @Test
    public void readsOptionalJsonValues() throws Exception {
        // All the scalars are stored as strings. "5" reads as the integer 5, while "5.0" is not
        // accepted as an integer, so that lookup returns its default of 7.
        JSONObject json = new JSONObject("{\"n\":\"5\",\"bad\":\"5.0\",\"flag\":\"true\",\"tags\":[\"a\",\"b\"],"
                + "\"items\":[1,{\"id\":\"x\",\"v\":\"first\"},{\"id\":\"y\",\"v\":\"second\"}]}");
        assertEquals(5, JsonUtils.getOptionalInteger(json, "n", 0));
        assertEquals(7, JsonUtils.getOptionalInteger(json, "bad", 7));
        assertTrue(JsonUtils.getOptionalBoolean(json, "flag", false));
        assertEquals(Arrays.asList("a", "b"), JsonUtils.getOptionalStringList(json, "tags"));
        assertNull(JsonUtils.getOptionalString(json, "missing"));
        // items begins with the number 1, which is not an object, so both searches below must get
        // past it to find the objects keyed "x" and "y".
        JSONArray items = JsonUtils.getOptionalArray(json, "items");
        assertEquals("second", JsonUtils.searchObjectInArray(items, "id", "y").getString("v"));
        assertEquals("first", JsonUtils.searchStringInArray(items, "id", "x", "v"));
        // "n" holds a string rather than an array, and the optional read returns null for it
        // instead of throwing.
        assertNull(JsonUtils.getOptionalArray(json, "n"));
    }

    @Test
    public void writesAndReadsXml() throws Exception {
        Artist artist = new Artist();
        artist.id = 3;
        artist.name = "Band";
        String xml = XmlSerializer.toXml(artist);
        // The final true asks for strict reading, which succeeds here because the XML matches
        // Artist exactly.
        Artist read = (Artist) XmlSerializer.fromXml(xml.getBytes(UTF_8), Artist.class, true);
        assertEquals(3, read.id);
        assertEquals("Band", read.name);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer.toXml(artist, out, "UTF-8");
        // Writing to a stream with an explicit charset must produce the same text as the plain
        // toXml call.
        assertEquals(xml, out.toString("UTF-8"));

        // genre has no field in Artist. The lenient read with false ignores it, while the strict
        // read fails with XmlSerializationException.
        byte[] extra = "<artist id=\"1\"><name>A</name><genre>rock</genre></artist>".getBytes(UTF_8);
        assertEquals("A", ((Artist) XmlSerializer.fromXml(extra, Artist.class, false)).name);
        try {
            XmlSerializer.fromXml(extra, Artist.class, true);
            fail();
        } catch (XmlSerializationException expected) {
        }
    }

    @Test
    public void javaSerializationRoundTrips() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("list", Arrays.asList(1, 2));
        // store turns the map into bytes, and read must restore a map equal to the original,
        // including the nested list; the JavaSerializer instance must do the same.
        assertEquals(map, ObjectSerializer.read(ObjectSerializer.store(map)));
        assertEquals(map, new JavaSerializer().read(new JavaSerializer().store(map)));
        try {
            // Bytes that are not a Java serialization stream are reported as
            // ObjectSerializationException.
            ObjectSerializer.read("garbage".getBytes(UTF_8));
            fail();
        } catch (ObjectSerializationException expected) {
        }
        try {
            // A plain Object is not Serializable, so storing it fails with the same exception
            // type.
            ObjectSerializer.store(new Object());
            fail();
        } catch (ObjectSerializationException expected) {
        }
    }
}
