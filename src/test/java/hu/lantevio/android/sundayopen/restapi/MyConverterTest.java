/*
 * Tests MyConverter in both directions. toBody wraps the Gson JSON of a value in an envelope
 * object holding the device uuid, an is_zipped flag and json_data. fromBody parses a plain JSON
 * answer into the result beans. The request test serialises two strings on either side of the zip
 * threshold and, for the zipped one, undoes Base64 and gzip to get the JSON back. tearDown resets
 * the app after each test.
 */
package hu.lantevio.android.sundayopen.restapi;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.restapi.beans.OpeningHour;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.beans.ShopsResult;
import hu.lantevio.android.sundayopen.util.GsonInstance;
import hu.lantevio.android.sundayopen.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedOutput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Requests go out in the WrappedRequest envelope, zipped above 500 characters; answers are plain JSON. */
@RunWith(RobolectricTestRunner.class)
public class MyConverterTest {

    /**
     * The Robolectric application context; the converter is built on it and the expected uuid is
     * read from it through Util.getUUID.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final MyConverter converter = new MyConverter(context);

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
    }

    /**
     * Writes the request body out in full and parses the bytes as UTF-8 JSON, giving the envelope
     * object whose fields the test checks.
     */
    private static JsonObject envelope(TypedOutput body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out);
        return JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
    }

    @Test
    public void requestsAreWrappedWithTheDeviceIdAndZippedAboveTheThreshold() throws Exception {
        StringBuilder text = new StringBuilder();
        // Builds 498 letters; Gson adds two quotes, so the JSON is 500 characters, the largest
        // size still sent unzipped.
        while (text.length() < 498) {
            text.append('a');
        }
        // as JSON, with its quotes, exactly 500 characters: sent as it is
        JsonObject plain = envelope(converter.toBody(text.toString()));
        assertEquals(Util.getUUID(context), plain.get("uuid").getAsString());
        assertFalse(plain.get("is_zipped").getAsBoolean());
        assertEquals(GsonInstance.get().toJson(text.toString()), plain.get("json_data").getAsString());

        // One more letter gives 501 JSON characters, one past the threshold, so this body must
        // come back zipped.
        text.append('a');
        JsonObject zipped = envelope(converter.toBody(text.toString()));
        assertEquals(Util.getUUID(context), zipped.get("uuid").getAsString());
        assertTrue(zipped.get("is_zipped").getAsBoolean());
        // The MIME decoder ignores line breaks in the encoded text, so the check holds whether or
        // not the encoder wraps its lines.
        byte[] gzip = Base64.getMimeDecoder().decode(zipped.get("json_data").getAsString());
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            byte[] buf = new byte[1024];
            // Copies the decompressed bytes in 1 KB chunks until read reports the end of the
            // stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                json.write(buf, 0, n);
            }
        }
        // The unzipped text must equal exactly what Gson produced, so zipping changes only how the
        // JSON travels, not the JSON.
        assertEquals(GsonInstance.get().toJson(text.toString()), json.toString("UTF-8"));
    }

    @Test
    public void answersParseIntoTheBeans() throws Exception {
        // One shop whose zipped week opens Monday from 420 to 1260 minutes (07:00 to 21:00), has
        // Tuesday unknown and Wednesday closed; the shop names its category only by id, and the
        // names come from the categories map under id5.
        String answer = "{\"update_count\":2,\"shops\":[{\"server_id\":7,\"lat\":47.5,\"lng\":19.05,"
                + "\"name\":\"Sarok Közért\",\"address\":\"Budapest\",\"vote_up\":3,\"vote_down\":1,\"category\":{\"id\":5},"
                + "\"opening_hours_zipped\":\"420,1260,_,_,-1,-1,0,1440,0,1440,0,1440,0,1440\",\"is_good\":false,"
                + "\"version\":4,\"last_mod\":\"2016-05-01 10:00:00.000\"}],"
                + "\"categories\":{\"id5\":{\"id\":5,\"name\":\"Élelmiszer\",\"name_en\":\"Food\"}}}";
        // The answer is given as UTF-8 bytes matching the declared charset, so the accented names
        // test the decoding.
        ShopsResult result = (ShopsResult) converter.fromBody(new TypedByteArray("application/json; charset=UTF-8",
                answer.getBytes(StandardCharsets.UTF_8)), ShopsResult.class);

        assertEquals(2, result.getUpdateCount());
        assertEquals("Élelmiszer", result.getCategories().get("id5").getNameHu());
        Shop shop = result.getShopsList().get(0);
        assertEquals(7, shop.getServerId());
        assertEquals("Sarok Közért", shop.getName());
        assertEquals(5, shop.getCategory().getServerId());
        assertFalse(shop.isGood());
        assertEquals(4, shop.getVersion());
        assertEquals("2016-05-01 10:00:00.000", shop.getLastMod());
        OpeningHour[] week = shop.getOpeningHours();
        // A fresh 420 to 1260 instance matches the parsed day, so OpeningHour is compared by
        // value.
        assertEquals(new OpeningHour(420, 1260), week[0]);
        assertTrue(week[2].isClosed());
    }
}
