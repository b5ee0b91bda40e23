package fr.welmevio.connectedpool.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import fr.welmevio.connectedpool.data_model.App;

/**
 * Asks the system to switch Bluetooth on. Started for result 4141 by BaseActivity and
 * BaseFragment; it ends with RESULT_OK when Bluetooth is on, RESULT_CANCELED otherwise. It
 * extends AppCompatActivity, not BaseActivity, so none of BaseActivity's own prompts (Bluetooth,
 * location, updates) are shown on top of the system dialog. The translucent theme is set in the
 * manifest.
 */
public class AskBleActivity extends AppCompatActivity
{
    private static final int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Already on: nothing to ask.
        if (App.getInstance().isBluetoothLEStarted()) {
            endWithResult();
            return;
        }

        // After a recreation the system request is still pending, so it is not sent again.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            }
            catch (ActivityNotFoundException | SecurityException e) {
                // No Bluetooth on this device, or the request is refused.
                endWithResult();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            // The adapter state decides, not resultCode: the user may have switched Bluetooth on
            // by another way meanwhile.
            endWithResult();
        }
    }

    /**
     * RESULT_OK when the adapter is on now, RESULT_CANCELED otherwise.
     */
    private void endWithResult()
    {
        setResult(App.getInstance().isBluetoothLEStarted() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
