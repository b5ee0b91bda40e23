/*
 * Entry screen shown when no session is active. On creation it clears the pool and every product
 * and list held by DataManager, draws the logo and a screen-sized background, and offers sign-in
 * or account creation. Back moves the task to the background instead of closing this screen.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.products.Product;

public class LoginActivity extends BaseActivity
{
	private CurvesView curvesView;
	private CurvesView blackCurves;
	private ImageView  logoImageView;
	private ImageView  backgroundImageView;
	private Button     mSignInButton;
	private Button     mSignUpButton;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Each product is dropped together with its current data, keyed by its SN, before all
		// lists are cleared.
		connectedPool = null;
		for (Product product : DataManager.getInstance().getDevicesList()) {
			DataManager.getInstance().dropProduct(product);
			DataManager.getInstance().dropCurrent(product.manufacturerData.getSN());
		}
		DataManager.getInstance().clearAllLists();

		setContentView(R.layout.activity_login);
		setSupportActionBar(null);

		curvesView = (CurvesView) findViewById(R.id.curvesView);
		curvesView.setType(CurvesView.CurvesType.toolbar_white);

		// position the app logo
		logoImageView = (ImageView) findViewById(R.id.logo);
		backgroundImageView = (ImageView) findViewById(R.id.background);
		logoImageView.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.logo_app));

		// set the background picture
		Display display = mThisActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		backgroundImageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.login_background, width, height));

		mSignInButton = (Button) findViewById(R.id.sign_in_button);
		mSignUpButton = (Button) findViewById(R.id.sign_up_button);

		mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v)
			{
				Intent intent = new Intent(mThisActivity, SignInActivity.class);
				startActivity(intent);
				mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		});

		mSignUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v)
			{
				onClickNoAccount();
			}
		});

		blackCurves = (CurvesView) findViewById(R.id.black_curves);
		blackCurves.setType(CurvesView.CurvesType.login_bottom_black);

	}

	/**
	 * Opens PersonalActivity with requestType 3 and request code 3, using the same slide
	 * transition as sign-in.
	 */
	public void onClickNoAccount ()
	{
		Intent intent = new Intent(mThisActivity, PersonalActivity.class);
		intent.putExtra("requestType", 3);
		startActivityForResult(intent, 3);
		mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	@Override
	public void onBackPressed ()
	{
		// The task goes behind other apps while this activity stays alive, so returning shows this
		// screen again.
		moveTaskToBack(true);
	}

}
