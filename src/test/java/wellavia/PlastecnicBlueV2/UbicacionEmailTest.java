/*
 * Tests Ubicacion_email under Robolectric, with Geocoder lookups answered by GeocoderStandIn from
 * the "address" and "geocoder" system properties. Each test opens the screen through open(), which
 * sets the enabled providers and passes the weights 1200, 8000 and 9200. It then pushes a fix
 * through fix() and checks the status lines, the send button, mail fields, dialogs, toasts, and
 * whether location listeners remain registered. System properties outlive a single test, so
 * tearDown clears both of them to keep one test's geocoder setting out of the next.
 */
package wellavia.PlastecnicBlueV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class UbicacionEmailTest
{
    private Application app;
    private LocationManager lm;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The stub splits this on "|" into three address lines, which the mail body is expected to
        // show on separate lines.
        System.setProperty("address", "Carrer Major 1|08001 Barcelona|España");
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
    }

    @After
    public void tearDown()
    {
        System.clearProperty("address");
        System.clearProperty("geocoder");
    }

    /**
     * The provider flags are set before setup() drives the activity through create, start and
     * resume, so the screen sees them when it chooses a provider.
     */
    private Ubicacion_email open(boolean gps, boolean network)
    {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        Intent intent = new Intent(app, Ubicacion_email.class)
                .putExtra("p_ta", "1200").putExtra("p_ne", "8000").putExtra("p_br", "9200");
        return Robolectric.buildActivity(Ubicacion_email.class, intent).setup().get();
    }

    private void fix(String provider, double lat, double lon)
    {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        shadowOf(lm).simulateLocation(loc);
        // Idling runs the queued listener callback, so the screen has reacted before any assertion
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Ubicacion_email screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * status1 is a string resource compared with the first status line, while status2 is the
     * literal text expected in the second line.
     */
    private void assertScreen(Ubicacion_email screen, int status1, String status2, boolean send)
    {
        assertEquals(app.getString(status1), text(screen, R.id.message_id1));
        assertEquals(status2, text(screen, R.id.message_id2));
        assertEquals(send, screen.findViewById(R.id.sendCaptEmail).isEnabled());
    }

    @Test
    public void opensWithGpsNetworkOrNeither()
    {
        // With neither provider the screen shows um_txt1, and with network only it shows um_txt3
        // and opens no dialog. With both enabled, GPS wins: there is one GPS listener and a wait
        // dialog is showing.
        assertScreen(open(false, false), R.string.um_txt1, "", false);
        assertScreen(open(false, true), R.string.um_txt3, "", false);
        assertNull(ShadowDialog.getLatestDialog());
        assertScreen(open(true, true), R.string.um_txt2, "", false);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fixIsGeocodedIntoTheMail()
    {
        Ubicacion_email screen = open(true, false);
        fix(LocationManager.GPS_PROVIDER, 41.5, 2.25);
        assertScreen(screen, R.string.um_txt4, app.getString(R.string.um_txt15), true);
        assertEquals("info@mail.example", text(screen, R.id.recipient));
        assertEquals("LECC 6.0", text(screen, R.id.subject));
        String body = text(screen, R.id.body);
        // (?s) lets .* run across newlines. The first line must be a time and date such as
        // "09:05:33 7/03/2025".
        assertTrue(body, body.matches("(?s)\\d\\d:\\d\\d:\\d\\d \\d{1,2}/\\d\\d/\\d{4}\n.*"));
        // Worked trace: the weights from open() become "Tara: 1200;Neto: 8000;Bruto: 9200", the
        // fix (41.5, 2.25) is written as "(41.5, 2.25) Loc ", and the three lines from setUp
        // follow.
        assertTrue(body, body.contains(app.getString(R.string.um_txt12) + "\nTara: 1200;Neto: 8000;Bruto: 9200\n"
                + app.getString(R.string.um_txt13) + "\n(41.5, 2.25) Loc \nCarrer Major 1\n08001 Barcelona\nEspaña"));
        // Once a fix has been handled, listeners are expected to be removed and the wait dialog
        // dismissed.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fixWithoutAddressFillsNothing()
    {
        // "off" makes the lookup throw IOException. The screen is then expected to show um_txt14,
        // keep send disabled and still drop its listeners.
        System.setProperty("geocoder", "off");
        Ubicacion_email screen = open(false, true);
        fix(LocationManager.NETWORK_PROVIDER, 41.5, 2.25);
        assertScreen(screen, R.string.um_txt4, app.getString(R.string.um_txt14), false);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // "none" makes the lookup return null, which is expected to leave the second status line
        // empty.
        System.setProperty("geocoder", "none");
        screen = open(false, true);
        fix(LocationManager.NETWORK_PROVIDER, 41.5, 2.25);
        assertScreen(screen, R.string.um_txt4, "", false);

        System.clearProperty("geocoder");
        screen = open(false, true);
        // The address property from setUp is still set, so an address would be returned. Even so,
        // a longitude of 0.0 is expected to give no status, an empty body and a disabled send
        // button.
        fix(LocationManager.NETWORK_PROVIDER, 41.5, 0.0);
        assertScreen(screen, R.string.um_txt4, "", false);
        assertEquals("", text(screen, R.id.body));
    }

    @Test
    public void cancellingTheGpsWaitOrLeavingStopsUpdates()
    {
        open(true, false);
        // Cancelling the GPS wait dialog is expected to show the gps_signal_not_found toast and
        // unregister the listener.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.gps_signal_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // No weight extras are passed here. Network only registers a listener, and the pause, stop
        // and destroy sequence must remove it.
        ActivityController<Ubicacion_email> left = Robolectric.buildActivity(Ubicacion_email.class,
                new Intent(app, Ubicacion_email.class)).setup();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        left.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void providerTurnedOffOrOnWhileWaiting()
    {
        Ubicacion_email screen = open(true, false);
        // Each provider change is delivered through the looper. Turning GPS off while waiting is
        // expected to show um_txt5, and turning it back on to show um_txt6.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.um_txt5), text(screen, R.id.message_id1));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.um_txt6), text(screen, R.id.message_id1));
    }

    @Test
    public void sendAttachesScreenshotAndSavesRecipient()
    {
        Ubicacion_email screen = open(true, false);
        fix(LocationManager.GPS_PROVIDER, 41.5, 2.25);
        ((TextView) screen.findViewById(R.id.recipient)).setText("jefe@mail.example");
        String body = text(screen, R.id.body);
        screen.findViewById(R.id.sendCaptEmail).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("jefe@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("LECC 6.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(body, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The screenshot must be a non-empty file at this path, attached as a file Uri.
        File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/plastecnic-cap.png");
        assertEquals(Uri.fromFile(shot), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(shot.length() > 0);
        assertEquals("", text(screen, R.id.body));
        assertTrue(screen.isFinishing());
        assertEquals("jefe@mail.example",
                app.getSharedPreferences("datos", Context.MODE_PRIVATE).getString("dir_email", null));

        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent. The second send is then expected to show the um_txt8 toast, after
        // the saved recipient has been loaded into the field.
        shadowOf(app).checkActivities(true);
        screen = open(true, false);
        fix(LocationManager.GPS_PROVIDER, 41.5, 2.25);
        assertEquals("jefe@mail.example", text(screen, R.id.recipient));
        screen.findViewById(R.id.sendCaptEmail).performClick();
        assertEquals(app.getString(R.string.um_txt8), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendEmailHasNoAttachment()
    {
        Ubicacion_email screen = open(true, false);
        fix(LocationManager.GPS_PROVIDER, 41.5, 2.25);
        // Calling sendEmail directly uses the default recipient and the current body, and attaches
        // no EXTRA_STREAM.
        screen.sendEmail();
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(text(screen, R.id.body), mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
    }
}
