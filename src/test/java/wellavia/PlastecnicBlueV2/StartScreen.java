/*
 * Runs Ubicacion_email once under Robolectric and prints what the screen shows at each stage,
 * without asserting anything. It enables at most one location provider, creates the Pictures
 * folder and starts the activity with the three weight extras. It then feeds one simulated fix and
 * idles the main looper so the screen can react. If the send button ends up enabled, it clicks it,
 * takes the mail intent out of the started activity's EXTRA_INTENT and copies the attached image
 * to target/screenshot.png.
 */
package wellavia.PlastecnicBlueV2;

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
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Starts the screen as the app's weighing screen does, playing the host's part: the location
 * providers, the Pictures folder and the intent with the weights. Run by the README's start
 * command; the system properties choose the weights, the provider, the fix and the address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        // With "gps" or "network" exactly that provider is enabled, and with any other value both
        // stay off; only "none" also ends the run after the first print.
        String provider = System.getProperty("provider", "gps");
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, provider.equals("gps"));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, provider.equals("network"));
        // The send path writes its screenshot under Pictures, so the folder has to exist on the
        // emulated external storage before the screen is started.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();

        Intent intent = new Intent(app, Ubicacion_email.class);
        // A property that is not set gives null, so that extra is stored as a null String rather
        // than left out.
        for (String key : new String[]{"p_ta", "p_ne", "p_br"})
            intent.putExtra(key, System.getProperty(key));
        Ubicacion_email screen = Robolectric.buildActivity(Ubicacion_email.class, intent).setup().get();
        // The dialog is captured once, right after setup, and the same object is read again after
        // the fix to show whether the screen dismissed it.
        Dialog wait = ShadowDialog.getLatestDialog();
        print(screen);
        System.out.println("wait dialog: " + (wait != null && wait.isShowing()));
        if (provider.equals("none")) return;

        Location fix = new Location(provider);
        // Coordinates default to 41.3874, 2.1686 when lat or lon are unset; a value that is not a
        // number throws NumberFormatException here.
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "41.3874")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lon", "2.1686")));
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // simulateLocation only queues delivery to the registered listeners, so the looper must be
        // idled before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("-- fix at " + fix.getLatitude() + ", " + fix.getLongitude());
        print(screen);
        System.out.println("wait dialog: " + (wait != null && wait.isShowing()));
        for (int id : new int[]{R.id.recipient, R.id.subject, R.id.body})
            System.out.println(screen.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) screen.findViewById(id)).getText());
        Button send = screen.findViewById(R.id.sendCaptEmail);
        System.out.println("send enabled: " + send.isEnabled());
        if (!send.isEnabled()) return;

        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity wraps the real mail in EXTRA_INTENT; if nothing was started, this
        // line throws NullPointerException.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("-- mail: to " + Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
                + ", subject " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        System.out.println(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        File shot = new File("target/screenshot.png");
        // getPath only works because the attachment is a file Uri. REPLACE_EXISTING lets repeated
        // runs overwrite the previous screenshot.
        Files.copy(new File(stream.getPath()).toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("attachment: " + stream + "\nscreenshot: " + shot.getAbsolutePath());
    }

    private static void print(Ubicacion_email screen)
    {
        System.out.println("status: " + ((TextView) screen.findViewById(R.id.message_id1)).getText()
                + " | " + ((TextView) screen.findViewById(R.id.message_id2)).getText());
    }
}
