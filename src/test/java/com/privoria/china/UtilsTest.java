/*
 * Tests Utils helpers: plist colour strings to hex, lookup of dotted paths in a JSONObject, and
 * parname's renaming through Bundle extras.
 */
package com.privoria.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.privoria.china.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of utils.Utils that Home.plist's rows and the list screens rest on. */
public class UtilsTest extends AppTestBase {

    @Test
    public void plistColoursBecomeHexWithAlphaFirstAndPadding() {
        // Each component is scaled by 255 and rounded: 0.5 gives 127.5, shown as 80, and 0.01
        // gives 2.55, padded to "03".
        assertEquals("ff8000", Utils.colors2Hexs("1,0.5,0"));
        // A fourth component is alpha and moves to the front: 0.5 becomes 80, followed by 33, 66
        // and 99.
        assertEquals("80336699", Utils.colors2Hexs("0.2,0.4,0.6,0.5"));
        assertEquals("03", Utils.color2Hex("0.01"));
    }

    @Test
    public void getItemFollowsDottedPathsAndFailsOnAMissingKey() throws Exception {
        JSONObject answer = new JSONObject("{\"root\":{\"count\":2,\"data\":{\"list\":[1,2]}}}");
        assertEquals(2, Utils.getItem("root.count", answer));
        assertEquals(2, ((JSONArray) Utils.getItem("root.data.list", answer)).length());
        try {
            // A missing last key throws JSONException rather than giving null.
            Utils.getItem("root.total", answer);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void parnameRenamesOnlyWhatTheExtrasName() {
        Bundle extras = new Bundle();
        extras.putString("npc", "page");
        // parname returns the extras' string under the key when present, otherwise the key itself,
        // including when the extras are null.
        assertEquals("page", Utils.parname(extras, "npc"));
        assertEquals("opc", Utils.parname(extras, "opc"));
        assertEquals("npc", Utils.parname(null, "npc"));
    }
}
