/*
 * Shows a splash layout and, once resumed, opens the first real screen and finishes itself. A
 * non-empty stored user JSON means someone signed in before: that user goes to the main screen
 * when DataManager holds connected pools, otherwise the stored token and user are cleared and
 * login opens.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity
{
    private Handler handler;

    private Runnable launchHome = new Runnable()
    {
        @Override
        public void run()
        {
            Intent intent;
            if (App.getInstance().getUserJSON().length() != 0)
            {
                //user logged once
                if (DataManager.getInstance().getConnectedPoolsList().isEmpty())
                {
                    //no pool: reset user and do login
                    App.getInstance().setUserToken("");
                    App.getInstance().setUserJSON(new JSONObject());
                    intent = new Intent(mThisActivity, LoginActivity.class);
                }
                else
                    intent = new Intent(mThisActivity, MainActivity.class);
            }
            else
                intent = new Intent(mThisActivity, LoginActivity.class);

            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        handler = new Handler();
    }

    @Override
    protected void onPause()
    {
        handler.removeCallbacks(launchHome);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Even with zero delay the launch runs on a later loop pass, after onResume returns;
        // onPause removes it, so leaving first cancels navigation until the next resume.
        handler.postDelayed(launchHome, 0);
    }
}
