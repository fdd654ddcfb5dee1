/*
 * Waits for one location fix, turns it into an address and fills an email form with it, then mails
 * a screenshot of that form. onCreate picks GPS if it is on, else the network provider, and
 * registers MyLocationListener; with GPS a cancelable progress dialog and an idle worker thread
 * are also started. Each fix goes to setLocation, which reverse-geocodes it and fills recipient,
 * subject and body from the time, three intent extras, the coordinates with a map link and up to
 * three address lines, then enables the send button. The handler is then signalled; it stops
 * updates and, only in the GPS case, closes the dialog. Pressing send saves a PNG of the window,
 * offers a chooser for an ACTION_SEND intent, stores the recipient in the "datos" preferences as
 * the next default and closes the screen.
 */
package wellavia.PlastecnicBlueV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class Ubicacion_email  extends Activity  implements Runnable
{
    /**
     * Registered with a single provider in onCreate; both the handler and onDestroy unregister it.
     */
    MyLocationListener mlocListener;
    LocationManager mlocManager;
    boolean isGPSEnabled=false;
    boolean isNetworkEnabled=false;
    private TextView messageTextView1;
    private TextView messageTextView2;
    private TextView body;
    private EditText recipient;
    private EditText subject;
    private Button sendcapt;
    private String strdiremail="";
    private ProgressDialog pd;
    /**
     * True only when GPS was chosen, which is the only case where writeSignalGPS created pd, so
     * the handler dismisses pd only then.
     */
    private boolean gps_status=false;
    /**
     * Volatile because it is written by the worker thread in run and read on the main thread in
     * onDestroy.
     */
    private volatile Looper workerLooper;

    // handler de cierre de dialogo
    private Handler handler = new Handler() {
        // The handler is created while the activity is constructed, so it runs on the main thread.
        // It is reached after a fix and when the wait dialog is cancelled; either way location
        // updates end here.
        public void handleMessage(Message msg) {
            if (gps_status) pd.dismiss();
            mlocManager.removeUpdates(mlocListener);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ubic_mail);
        messageTextView1 =(TextView) findViewById(R.id.message_id1);
        messageTextView2 =(TextView) findViewById(R.id.message_id2);

        recipient = (EditText)findViewById(R.id.recipient);
        subject = (EditText)findViewById(R.id.subject);
        body = (TextView) findViewById(R.id.body);
        body.setMovementMethod(LinkMovementMethod.getInstance());
        SharedPreferences preferencias = getSharedPreferences("datos", Context.MODE_PRIVATE);
        // This default applies until a send has stored the recipient under the same key.
        strdiremail = preferencias.getString("dir_email", "info@mail.example");

        mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();
        mlocListener.setMainActivity(this);

        //Get GPS and network status
        isGPSEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // GPS is preferred over the network provider. With neither enabled no updates are
        // requested, so setLocation never runs and the send button stays disabled.
        if (isGPSEnabled == false && isNetworkEnabled == false)
        {
            //No provider is enabled
            messageTextView1.setText(R.string.um_txt1);
            messageTextView2.setText("");
        }

        else if (isGPSEnabled==true)
        {
            // A minimum time and distance of 0 ask for every update; the handler stops them after
            // the first fix.
            mlocManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0,
                    0,
                    mlocListener);
            messageTextView1.setText(R.string.um_txt2);
            messageTextView2.setText("");
            gps_status=true;
            writeSignalGPS();
        }

        else if (isNetworkEnabled==true)
        {
            mlocManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0,
                    0,
                    mlocListener);
            messageTextView1.setText(R.string.um_txt3);
            messageTextView2.setText("");
            gps_status=false;
        }

        sendcapt = (Button) findViewById(R.id.sendCaptEmail);
        // Enabled only by setLocation once a geocoded address has filled the form.
        sendcapt.setEnabled(false);

        sendcapt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screenshot is taken before the fields are cleared below, so it shows the
                // filled form. The address saved next is whatever the recipient field holds at
                // that moment, including user edits.
                sendCaptEmail();

                // guardar la ultima direccion email
                SharedPreferences preferencias = getSharedPreferences("datos", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putString("dir_email", recipient.getText().toString());
                editor.commit();

                recipient.setText("");
                subject.setText("");
                body.setText("");
                finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Leaving the screen before a fix ends the location updates and the worker's message loop.
        mlocManager.removeUpdates(mlocListener);
        // Null when GPS was not chosen, because only writeSignalGPS starts the worker thread.
        if (workerLooper != null) workerLooper.quit();
        super.onDestroy();
    }

    public class MyLocationListener implements LocationListener
    {
        /**
         * Set in onCreate before updates are requested; onLocationChanged relies on it being
         * non-null.
         */
        Ubicacion_email mainActivity;

        public Ubicacion_email getMainActivity() {
            return mainActivity;
        }

        public void setMainActivity(Ubicacion_email mainActivity)

        {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onLocationChanged(Location loc)
        {
            // Listener callbacks reach the main looper because updates were requested from the
            // main thread, so views can be touched here.
            messageTextView1.setText(R.string.um_txt4);

            mainActivity.setLocation(loc);
            // The message is sent whatever setLocation did, so a fix that yields no address still
            // ends the search and leaves the form empty.
            handler.sendEmptyMessage(0);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            messageTextView1.setText(R.string.um_txt5);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            messageTextView1.setText(R.string.um_txt6);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    public void setLocation(Location loc)
    {
        Bundle dades = this.getIntent().getExtras();

        // A fix whose latitude or longitude is exactly 0.0 is ignored and the button stays
        // disabled.
        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0)
        {
            try
            {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // At most one result is asked for, and only the first address is used. A geocoder
                // failure raises IOException, which is reported in messageTextView2. A geocoder
                // without a backend may answer null, which is taken as no address.
                List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (list != null && !list.isEmpty())
                {
                    Address address = list.get(0);
                    // generar data
                    long date = System.currentTimeMillis();
                    // The pattern gives hours, minutes and seconds, then the day without a leading
                    // zero, a two-digit month and a four-digit year.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss d/MM/yyyy");
                    String dateString = sdf.format(date);
                    // Each value is read from the launching intent's extras and prefixed with its
                    // label. A missing key gives null, which string concatenation writes as
                    // "null"; the three parts are joined with ";" in the body.
                    String pesota = getString(R.string.um_txt9)+dades.getString("p_ta");
                    String pesone = getString(R.string.um_txt10)+dades.getString("p_ne");
                    String pesobr = getString(R.string.um_txt11)+dades.getString("p_br");

                    recipient.setText(strdiremail);
                    subject.setText("LECC 6.0");
                    // Html.fromHtml turns each <br> into a line break and the <a> into a link
                    // span, which the LinkMovementMethod set in onCreate makes clickable. A null
                    // address line becomes empty, but its <br> is kept.
                    body.setText(Html.fromHtml(dateString + "<br>" + getString(R.string.um_txt12) +
                            "<br>" + pesota + ";" + pesone + ";" + pesobr + "<br>" +
                            getString(R.string.um_txt13) + "<br>" +
                            "(" + loc.getLatitude() + ", " + loc.getLongitude() + ") " + "<a href=\"http://maps.google.com/maps?q=" + loc.getLatitude() + "," + loc.getLongitude() + "\">" + " Loc " + "</a><br>" +
                            (address.getAddressLine(0) != null ? address.getAddressLine(0) : "") + "<br>" +
                            (address.getAddressLine(1) != null ? address.getAddressLine(1) : "") + "<br>" +
                            (address.getAddressLine(2) != null ? address.getAddressLine(2) : "")));

                    messageTextView2.setText(R.string.um_txt15);

                    sendcapt.setEnabled(true);
                }
            }
            catch (IOException e)
            {
                messageTextView2.setText(R.string.um_txt14);
                e.printStackTrace();
            }
        }
    }

    protected void sendEmail()
    {
        // Builds the same intent as savesendBitmap, but without an attachment.
        String[] recipients = new String[]{recipient.getText().toString(),};
        Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, recipients);
        email.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
        // body.getText() is passed as a CharSequence, so its spans, such as the map link, go into
        // EXTRA_TEXT.
        email.putExtra(Intent.EXTRA_TEXT, body.getText());

        try {
            // the user can choose the email client
            startActivity(Intent.createChooser(email, getString(R.string.um_txt7)));

        } catch (ActivityNotFoundException ex)
        {
            Toast.makeText(this, R.string.um_txt8, Toast.LENGTH_LONG).show();
        }
    }

    protected void sendCaptEmail()
    {
        // capturar pantalla
        View rootView = getWindow().getDecorView().getRootView();
        // The drawing cache holds a bitmap of the window as it is drawn at this moment, which
        // savesendBitmap then writes out.
        rootView.setDrawingCacheEnabled(true);
        Bitmap myBitmap = rootView.getDrawingCache();
        savesendBitmap(myBitmap);
    }

    public void savesendBitmap(Bitmap bitmap)
    {
        // The file name is fixed, so each send overwrites the screenshot of the previous one.
        String di = Environment.getExternalStorageDirectory() +
        File.separator + "Pictures/plastecnic-cap.png";

        File imagePath = new File(di);
        FileOutputStream fos;
        boolean saved = false;
        try
        {
            fos = new FileOutputStream(imagePath);
            boolean written;
            // The inner finally closes the stream even when compress or flush throws; that
            // IOException then reaches the outer catch and saved stays false.
            try
            {
                // compress answers false when the stream could not be written.
                written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            finally
            {
                fos.close();
            }
            saved = written;
        }
        catch (FileNotFoundException e)
        {
            Log.e("GREC", e.getMessage(), e);
        }
        catch (IOException e)
        {
            Log.e("GREC", e.getMessage(), e);
        }

        String[] recipients = new String[]{recipient.getText().toString(),};
        Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, recipients);
        email.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
        email.putExtra(Intent.EXTRA_TEXT, body.getText());

        // The screenshot is attached only when it was written above; else the mail goes without it.
        Uri myUri = Uri.parse("file://" + di);
        if (saved) email.putExtra(Intent.EXTRA_STREAM, myUri);

        try
        {
            // the user can choose the email client
            startActivity(Intent.createChooser(email, getString(R.string.um_txt7)));

        } catch (ActivityNotFoundException ex)
        {
            Toast.makeText(this, R.string.um_txt8, Toast.LENGTH_LONG).show();
        }
    }

    private void writeSignalGPS()
    {
        // dialogo gps wait
        DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Toast.makeText(getBaseContext(), getResources().getString(
                        R.string.gps_signal_not_found), Toast.LENGTH_LONG).show();
                // Cancelling goes through the same handler as a fix, so the search stops and the
                // form stays empty with sending disabled.
                handler.sendEmptyMessage(0);
            }
        };

        // The dialog is indeterminate and cancelable, so back or a tap outside runs dialogCancel.
        pd = ProgressDialog.show(this, getResources().getString(R.string.search),
                getResources().getString(R.string.search_signal_gps), true, true,
                dialogCancel);

        // The worker thread only runs a message loop (see run), and nothing is posted to it here.
        // onDestroy quits the loop.
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run()
    {
        // The looper must be prepared before loop; loop blocks until onDestroy quits it, and only
        // then does run return.
        Looper.prepare();
        workerLooper = Looper.myLooper();
        Looper.loop();
        Looper.myLooper().quit();
    }
}
