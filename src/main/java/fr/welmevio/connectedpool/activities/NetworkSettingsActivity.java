/*
 * Lets the user view and edit the pool gateway's network settings as a list in two sections:
 * automatic or manual IP with its address, subnet mask and router, and automatic or manual DNS
 * with two servers. Edits from the list's switches and the text dialogs go into a cached copy of
 * the device from DataManager, and Done passes that cache to writeNetworkConfiguration. On resume
 * the device's configuration is requested until one read has succeeded. Replies arrive as
 * ProductEvents on the main thread; depending on their type they fill the cache, clear the busy
 * state, or lead on to the next screen and close this one. Every change to the cache ends with
 * updateUI, which rebinds all rows so that row counts and texts follow the cache.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on members it inherits rather than declares, such as mThisActivity, connectedPool,
 * hasBeenRead, isResumed, mEnteteTextView, showBusy and the Bluetooth helpers.
 */
public class NetworkSettingsActivity extends WFBLActivity
{
	private TextView mOptionTextView;
	private CurvesView curvesView;
	private RecyclerView recyclerView;
	private NetWorkSettingsRecyclerViewAdapter recyclerViewAdapter;

    /**
     * True when the screen was started with the fromInstallation extra; it decides whether a
     * completed setup opens a further screen before this one closes. It survives recreation
     * through onSaveInstanceState.
     */
    private boolean fromInstallation;

	/**
	 * The gateway taken from connectedPool. It receives the read and write requests, and only
	 * events whose product equals it are handled.
	 */
	private Product device;
    /**
     * The editable copy of the gateway. Row counts, row binds and all five dialogs read or write
     * its communicationData, and it is the object Done passes to the device.
     */
    private Product deviceCache;

	/**
	 * Builds the toolbar, header text and list, resolves fromInstallation, then looks up the
	 * gateway and its cache. The saved bundle takes priority over the intent extra so a recreated
	 * screen keeps its value; with neither present the field stays false.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pool_settings_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		curvesView = findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.networkSettings));

        if(savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
        } else {
            if(getIntent() != null) {
                fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            }
        }

		// The toolbar's navigation icon behaves exactly like the system back action.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		recyclerView = findViewById(R.id.recyclerView);
		recyclerViewAdapter = new NetWorkSettingsRecyclerViewAdapter();
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
		 
		// The decoration asks the adapter for each child's item view type to decide whether to
		// reserve divider space. It also hands drawing to adapter.drawDividers with the
		// decoration's own drawable.
		recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation())
		{
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
			{
				// No divider offset for view type 1
				if(recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1)
				{
					super.getItemOffsets(outRect, view, parent, state);
				}
			}

			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
			{
				// Replaces the default divider drawing entirely; super.onDraw is never called.
				recyclerViewAdapter.drawDividers(c, parent, getDrawable());
			}
		});

		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		// The toolbar's option text becomes the Done button that starts the write.
		mOptionTextView = findViewById(R.id.optionTextView);
		mOptionTextView.setText(R.string.done);
		mOptionTextView.setVisibility(View.VISIBLE);
		mOptionTextView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
                onClickDone(v);
			}
		});

		device = connectedPool.getGateway();
        // The cache is looked up per device, so the gateway has to be fetched first.
        deviceCache = DataManager.getInstance().getDeviceCache(device);
	}

	/**
	 * Stores fromInstallation so that onCreate reads it back from the bundle after recreation
	 * instead of reading the intent again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("fromInstallation", fromInstallation);
	}

	private boolean checkErrors()
	{
		return false;
	}

    /**
     * When checkErrors reports no error, shows the busy state and hands the cache to
     * writeNetworkConfiguration. The result comes back later as a ProductEvent, and onProductEvent
     * clears the busy state or leaves the screen.
     */
    private void onClickDone(View v)
	{
		if(checkErrors())
		{
			recyclerViewAdapter.showErrors();
		}
        else
        {
			showBusy(true);
            device.writeNetworkConfiguration(deviceCache);
        }
	}

	/**
	 * Refreshes the list from the cache first so it shows the current data at once. The device is
	 * asked for its configuration only while hasBeenRead is false; the reply handler sets it, so
	 * returning here after a successful read sends no new request. ensureBleIsAvailable runs on
	 * every resume.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		updateUI();
		if(!hasBeenRead) {
			showBusy(true);
			device.readNetworkConfiguration();
		}
		ensureBleIsAvailable();
	}

	/**
	 * Extends the base refresh by rebinding the list. The null check covers any call made before
	 * the adapter exists.
	 */
	@Override
	protected void updateUI()
	{
		super.updateUI();
		if(recyclerViewAdapter != null) {
			recyclerViewAdapter.update();
		}
	}

	/**
	 * Opens a text dialog for the manual IP address, prefilled with the cached value. The four
	 * dialog methods below repeat this flow and differ only in title, getter and setter, so a
	 * change to one usually belongs in all five.
	 */
	private void onClickIpAddress(View v)
	{
		LayoutInflater inflater = mThisActivity.getLayoutInflater();
		// Inflating against a throwaway LinearLayout with attachToRoot false resolves the root
		// layout parameters without adding the view anywhere; the dialog takes the view through
		// setView.
		View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
		final EditText valueEditText = (EditText)dialogLayout.findViewById(R.id.editText);

        final String oldValue = deviceCache.communicationData.getIPAddress();

		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

		builder.setTitle(getString(R.string.ipAddress));
		valueEditText.setFocusable(true);
		// Only digits and dots can be typed; the text is not parsed or otherwise checked before it
		// is stored.
		valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

		builder.setView(dialogLayout);

		valueEditText.setText(oldValue);
		// Puts the cursor after the prefilled text, so typing appends to it; for a 12-character
		// value the cursor sits at index 12.
		valueEditText.setSelection(valueEditText.length());

		// Both buttons share this listener: it hides the soft keyboard through the edit text's
		// window token, then dismisses the dialog.
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
				dialog.dismiss();
			}
		};

		builder.setNegativeButton(R.string.cancel, onClickListener);

		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Closes the dialog before reading the text. Dismissing does not clear the
				// EditText, so the read below still sees what was typed.
				onClickListener.onClick(dialog, which);

                String newValue = valueEditText.getText().toString();

				// Unchanged text writes nothing and skips the refresh. If the getter returned
				// null, equals is false for any entry, so even empty text is stored.
				if(!newValue.equals(oldValue))
				{
                    deviceCache.communicationData.setIPAddress(newValue);
					updateUI();
				}
			}
		};

		builder.setPositiveButton(R.string.validate, okClickListener);

        // The dialog's buttons exist only once it is shown, so their colours are set after show().
        // The soft-input mode asks for the keyboard to be visible when the dialog window gains
        // focus.
        final AlertDialog dialog = builder.show();
        if(dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}
    
    /**
     * Same dialog flow as onClickIpAddress, editing the cached subnet mask.
     */
    private void onClickSubnetMask(View v)
	{
		LayoutInflater inflater = mThisActivity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
		final EditText valueEditText = (EditText)dialogLayout.findViewById(R.id.editText);

        final String oldValue = deviceCache.communicationData.getSubnetMask();

		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

		builder.setTitle(getString(R.string.subnetMask));
		valueEditText.setFocusable(true);
		valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

		builder.setView(dialogLayout);

		valueEditText.setText(oldValue);
		valueEditText.setSelection(valueEditText.length());

		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
				dialog.dismiss();
			}
		};

		builder.setNegativeButton(R.string.cancel, onClickListener);

		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				onClickListener.onClick(dialog, which);

                String newValue = valueEditText.getText().toString();

				if(!newValue.equals(oldValue))
				{
                    deviceCache.communicationData.setSubnetMask(newValue);
					updateUI();
				}
			}
		};

		builder.setPositiveButton(R.string.validate, okClickListener);

        final AlertDialog dialog = builder.show();
        if(dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}
    
    /**
     * Same dialog flow, editing the cached router address.
     */
    private void onClickRouter(View v)
	{
		LayoutInflater inflater = mThisActivity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
		final EditText valueEditText = (EditText)dialogLayout.findViewById(R.id.editText);

        final String oldValue = deviceCache.communicationData.getRouterIpAddress();

		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

		builder.setTitle(getString(R.string.router));
		valueEditText.setFocusable(true);
		valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

		builder.setView(dialogLayout);

		valueEditText.setText(oldValue);
		valueEditText.setSelection(valueEditText.length());

		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
				dialog.dismiss();
			}
		};

		builder.setNegativeButton(R.string.cancel, onClickListener);

		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				onClickListener.onClick(dialog, which);

                String newValue = valueEditText.getText().toString();

				if(!newValue.equals(oldValue))
				{
                    deviceCache.communicationData.setRouterIpAddress(newValue);
					updateUI();
				}
			}
		};

		builder.setPositiveButton(R.string.validate, okClickListener);

        final AlertDialog dialog = builder.show();
        if(dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

    /**
     * Same dialog flow for the first DNS server; the title appends " 1" to the shared dnsServer
     * string.
     */
    private void onClickDNSServer1(View v)
	{
		LayoutInflater inflater = mThisActivity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
		final EditText valueEditText = (EditText)dialogLayout.findViewById(R.id.editText);

        final String oldValue = deviceCache.communicationData.getDnsServer1();

		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

		builder.setTitle(getString(R.string.dnsServer) + " 1");
		valueEditText.setFocusable(true);
		valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

		builder.setView(dialogLayout);

		valueEditText.setText(oldValue);
		valueEditText.setSelection(valueEditText.length());

		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
				dialog.dismiss();
			}
		};

		builder.setNegativeButton(R.string.cancel, onClickListener);

		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				onClickListener.onClick(dialog, which);

                String newValue = valueEditText.getText().toString();

				if(!newValue.equals(oldValue))
				{
                    deviceCache.communicationData.setDnsServer1(newValue);
					updateUI();
				}
			}
		};

		builder.setPositiveButton(R.string.validate, okClickListener);

        final AlertDialog dialog = builder.show();
        if(dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

    /**
     * Same dialog flow for the second DNS server, titled with " 2".
     */
    private void onClickDNSServer2(View v)
	{
		LayoutInflater inflater = mThisActivity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
		final EditText valueEditText = (EditText)dialogLayout.findViewById(R.id.editText);

        final String oldValue = deviceCache.communicationData.getDnsServer2();

		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

		builder.setTitle(getString(R.string.dnsServer) + " 2");
		valueEditText.setFocusable(true);
		valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

		builder.setView(dialogLayout);

		valueEditText.setText(oldValue);
		valueEditText.setSelection(valueEditText.length());

		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
				dialog.dismiss();
			}
		};

		builder.setNegativeButton(R.string.cancel, onClickListener);

		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				onClickListener.onClick(dialog, which);

                String newValue = valueEditText.getText().toString();

				if(!newValue.equals(oldValue))
				{
                    deviceCache.communicationData.setDnsServer2(newValue);
					updateUI();
				}
			}
		};

		builder.setPositiveButton(R.string.validate, okClickListener);

        final AlertDialog dialog = builder.show();
        if(dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

    /**
     * EventBus delivers on the main thread, so views, dialogs and the Handler below can be used
     * directly. Events that arrive while the screen is not resumed, or that concern a product
     * other than the gateway by equals, are dropped. Type values with no case pass through the
     * switch with no effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent)
    {
		if(!isResumed)
		{
			return;
		}

		if(productEvent.product.equals(device))
		{
			switch(productEvent.type)
			{
				// Plays a sound, ends the BLE connection and clears the busy state. If Bluetooth
				// LE is not started, it asks the user to turn it on.
				case 1:
				{
                    SoundPlayer.getInstance().playSound(false);
                    BleManager.getInstance().endConnection();
					showBusy(false);
					if(!App.getInstance().isBluetoothLEStarted())
					{
						askBTActivation();
					}
                    break;
				}

				case 6:
				{
					// Shows the network-setup-complete popup. After 1000 ms on the main thread,
					// the runnable below either moves on or simply closes the screen.
					App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.networkSetupComplete));

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A next screen opens only during installation: sensor calibration for
                            // input 1 when connectedPool has a MAS, otherwise the help screen with
                            // its type extra and CLEAR_TOP. finish() runs in both cases, after any
                            // next activity has been started.
                            if(fromInstallation)
                            {
                                if(connectedPool.getMAS() != null) {
                                    Intent intent = new Intent(mThisActivity, SensorCalibrationActivity.class);
                                    intent.putExtra("inputIndex", 1);
                                    intent.putExtra("fromInstallation", true);
                                    startActivityForResult(intent, SensorCalibrationActivity.SENSOR_CALIBRATION_ACTIVITY);
                                } else {
                                    Intent intent = new Intent(mThisActivity, HelpBlActivity.class);
                                    intent.putExtra("fr.welmevio.solemwf.type", 148);
                                    intent.putExtra("keepDevices", true);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                }
                            }
                            finish();
                        }
                    }, 1000);
					break;
				}

                case 4:
				{
					// Copies the configuration just read from the device into the cache so the
					// rows show it. Setting hasBeenRead stops onResume from reading again.
					device.communicationData.copyNetworkConfigurationTo(deviceCache.communicationData);
                    hasBeenRead = true;
					showBusy(false);
					updateUI();
					break;
				}
			}
		}
    }

	/**
	 * Holds two sections keyed by their index as a string: "0" for IP and "1" for DNS. Each
	 * CustomSection receives the same index and uses it to choose its rows.
	 */
	private class NetWorkSettingsRecyclerViewAdapter extends SectionedRecyclerViewAdapter
	{
		public NetWorkSettingsRecyclerViewAdapter()
		{
			addSection(String.valueOf(0), new CustomSection((NetworkSettingsActivity) mThisActivity, getString(R.string.setupTheIp), 0));
			addSection(String.valueOf(1), new CustomSection((NetworkSettingsActivity) mThisActivity, getString(R.string.dns), 1));
		}

		/**
		 * Looks up sections by String.valueOf(i) for i from 0 to size-1, which works only because
		 * the constructor used consecutive indices as keys. It then rebinds so the sections can
		 * redraw.
		 */
		public void showErrors()
		{
			for(int i = 0; i < getSectionsMap().size(); i++)
			{
				((CustomSection)getSection(String.valueOf(i))).showErrors();
			}
			update();
		}

		/**
		 * Rebinds every row, so the counts from getContentItemsTotal are computed again; this is
		 * how switching IP to manual grows the section from 1 row to 4. It goes through the outer
		 * recyclerViewAdapter field, which holds this same instance once onCreate has assigned it.
		 */
		public void update()
		{
			recyclerViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A list section bound to one part of the activity's cache. Being static, it reaches the
	 * activity only through the stored reference. showErrors does nothing but set the flag.
	 */
	static class CustomSection extends Section
	{
		boolean showErrors = false;
		NetworkSettingsActivity activity;
		String title;
		int index;

		public CustomSection(NetworkSettingsActivity activity, String title, int index)
		{
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);

			this.activity = activity;
			this.title = title;
			this.index = index;
		}

		/**
		 * Row 0 is always the automatic switch, and manual mode adds the address rows. For
		 * example, the IP section with isIpAutomatic false gives 4 rows (switch, IP, subnet,
		 * router), while the DNS section with isDNSAutomatic true gives 1. Any other index gives
		 * no rows.
		 */
		@Override
		public int getContentItemsTotal()
		{
			switch(index)
			{
				case 0: { return activity.deviceCache.communicationData.isIpAutomatic() ? 1 : 4; } // Switch, IP Address, Subnet mask, Router
				case 1: { return activity.deviceCache.communicationData.isDNSAutomatic() ? 1 : 3; }  // Switch, DNS server 1, DNS server 2

				default: { return 0; }
			}
		}

		public void showErrors()
		{
			showErrors = true;
		}

		/**
		 * Must agree with getItemViewTypeForPosition and getItemResourceId, which give row 0 type
		 * 0 and the switch layout. Every other type gets the text-row holder.
		 */
		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
		{
			if(viewType == 0)
			{ 
				return new SwitchViewHolder(view);
			}
			else
			{
				return new CustomViewHolder(view);
			}
		}

		/**
		 * Binds by section index, then by row position, matching the counts in
		 * getContentItemsTotal; positions outside those counts have no case and bind nothing. Each
		 * case casts the holder to the class its row expects, so row 0 must be a SwitchViewHolder
		 * and later rows CustomViewHolders.
		 */
		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			CustomViewHolder customViewHolder;
			SwitchViewHolder switchViewHolder;

			switch(index)
			{
				case 0: // IP
				{
					switch(position)
					{
						case 0: // Switch
						{
							switchViewHolder = (SwitchViewHolder)holder;

							switchViewHolder.tvTitle.setText(activity.getString(R.string.automatic));

							// The old listener is removed before setChecked so that binding a
							// recycled switch does not fire it, which would write the cache and
							// start another refresh from inside the bind.
							switchViewHolder.infoSwitch.setOnCheckedChangeListener(null);
							switchViewHolder.infoSwitch.setChecked(activity.deviceCache.communicationData.isIpAutomatic());
							switchViewHolder.infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
							{
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
								{
									// Writes the cache, then updateUI rebinds the list, and the
									// section changes between 1 row and 4.
									activity.deviceCache.communicationData.setIpAutomatic(isChecked);
									activity.updateUI();
								}
							});
							
							// Clears any click listener on the row so that only the switch itself
							// reacts.
							switchViewHolder.container.setOnClickListener(null);

							break;
						}

                        case 1: // IP address
                        {
                            customViewHolder = (CustomViewHolder)holder;

							customViewHolder.tvTitle.setText(activity.getString(R.string.ipAddress));
							customViewHolder.tvInfo.setText(activity.deviceCache.communicationData.getIPAddress());
							// Tapping the row opens the matching edit dialog in the activity. The
							// dialog writes the cache and refreshes, which rebinds this row with
							// the new text.
							customViewHolder.container.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									activity.onClickIpAddress(v);
								}
							});

                            break;
                        }
                        
                        case 2: // Subnet mask
                        {
                            customViewHolder = (CustomViewHolder)holder;

							customViewHolder.tvTitle.setText(activity.getString(R.string.subnetMask));
							customViewHolder.tvInfo.setText(activity.deviceCache.communicationData.getSubnetMask());
							customViewHolder.container.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									activity.onClickSubnetMask(v);
								}
							});

                            break;
                        }

                        case 3: // Router
                        {
                            customViewHolder = (CustomViewHolder)holder;

							customViewHolder.tvTitle.setText(activity.getString(R.string.router));
							customViewHolder.tvInfo.setText(activity.deviceCache.communicationData.getRouterIpAddress());
							customViewHolder.container.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									activity.onClickRouter(v);
								}
							});

                            break;
                        }
					}
					break;
				}

				case 1: // DNS
				{
					switch(position)
					{
						case 0: // Switch
						{
							switchViewHolder = (SwitchViewHolder)holder;

							switchViewHolder.tvTitle.setText(activity.getString(R.string.automatic));

							// Same listener reset as in the IP section, applied to the DNS switch.
							switchViewHolder.infoSwitch.setOnCheckedChangeListener(null);
							switchViewHolder.infoSwitch.setChecked(activity.deviceCache.communicationData.isDNSAutomatic());
							switchViewHolder.infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
							{
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
								{
									// On the next rebind the DNS section changes between 1 row and
									// 3.
									activity.deviceCache.communicationData.setDNSAutomatic(isChecked);
									activity.updateUI();
								}
							});
							
							switchViewHolder.container.setOnClickListener(null);

							break;
						}

                        case 1: // DNS server 1
                        {
                            customViewHolder = (CustomViewHolder)holder;

							customViewHolder.tvTitle.setText(activity.getString(R.string.dnsServer) + " 1");
							customViewHolder.tvInfo.setText(activity.deviceCache.communicationData.getDnsServer1());
							customViewHolder.container.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									activity.onClickDNSServer1(v);
								}
							});

                            break;
                        }

                        case 2: // DNS server 2
                        {
                            customViewHolder = (CustomViewHolder)holder;

							customViewHolder.tvTitle.setText(activity.getString(R.string.dnsServer) + " 2");
							customViewHolder.tvInfo.setText(activity.deviceCache.communicationData.getDnsServer2());
							customViewHolder.container.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									activity.onClickDNSServer2(v);
								}
							});

                            break;
                        }
					}
					break;
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view)
		{
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
		{
			// The header shows the section title given to the constructor, in capitals.
			NetworkSettingsActivity.CustomSection.HeaderViewHolder headerViewHolder = (NetworkSettingsActivity.CustomSection.HeaderViewHolder)holder;

			headerViewHolder.tvTitle.setText(title);

			headerViewHolder.tvTitle.setAllCaps(true);
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView tvTitle;

			public HeaderViewHolder(View view)
			{
				super(view);

				tvTitle = view.findViewById(R.id.tvTitle);
			}
		}

		/**
		 * Footer rows get a holder, but their bind sets nothing on them.
		 */
		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view)
		{
			return new FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
		{
			NetworkSettingsActivity.CustomSection.FooterViewHolder footerViewHolder = (NetworkSettingsActivity.CustomSection.FooterViewHolder)holder;
		}

		class FooterViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView tvTitle;

			public FooterViewHolder(View view)
			{
				super(view);

				tvTitle = view.findViewById(R.id.tvTitle);
			}
		}

		/**
		 * Argument 0 gets the switch layout and any other value the text-row layout, matching
		 * getItemViewTypeForPosition.
		 */
		@Override
		public int getItemResourceId(int indexSection)
		{
			switch(indexSection)
			{
				case 0:
				{ 
					return R.layout.switch_listitem;
				}
				default:
				{ 
					return R.layout.custom_listitem;
				}
			}
		}

		@Override public int getItemViewTypeForPosition(int indexSection)
		{
			switch(indexSection)
			{
				case 0:
				{ 
					return 0;
				}
				default:
				{ 
					return 1;
				}
			}
		}

		/**
		 * Holder for the automatic switch row; the product and alert icons of the shared layout
		 * are hidden.
		 */
		class SwitchViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView ivProduct, ivAlert;
			private final TextView tvTitle;
			private final Switch infoSwitch;
			private final View container;

			public SwitchViewHolder(View itemView)
			{
				super(itemView);

				ivProduct = itemView.findViewById(R.id.productImageView);
				ivAlert = itemView.findViewById(R.id.alertImageView);
				tvTitle = itemView.findViewById(R.id.titleTextView);
				infoSwitch = itemView.findViewById(R.id.infoSwitch);
				// The view whose click listener the binds set or clear.
				container = itemView.getRootView();

				ivProduct.setVisibility(View.GONE);
				ivAlert.setVisibility(View.GONE);
			}
		}

		/**
		 * Holder for a text row showing a title and the current cached value, with its icons
		 * hidden as in the switch holder.
		 */
		class CustomViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView ivProduct, ivAlert;
			private final TextView tvTitle, tvInfo;
			private final View container;

			public CustomViewHolder(View itemView)
			{
				super(itemView);

				ivProduct = itemView.findViewById(R.id.productImageView);
				ivAlert = itemView.findViewById(R.id.alertImageView);
				tvTitle = itemView.findViewById(R.id.titleTextView);
				tvInfo = itemView.findViewById(R.id.infoTextView);
				container = itemView.getRootView();

				ivProduct.setVisibility(View.GONE);
				ivAlert.setVisibility(View.GONE);
			}
		}
	}
}
