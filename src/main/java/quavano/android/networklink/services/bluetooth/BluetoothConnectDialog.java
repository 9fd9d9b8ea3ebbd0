/*
 * Shows discovered Bluetooth devices in a dialog and reports the user's choice to a
 * ConnectListener. addDevice, close and show post their work to the activity's UI thread, where
 * the adapter and row click handlers also use the shared device list, selection set and dialog
 * reference. With multiple choice, tapping a row toggles its membership in the selection and the
 * Connect button sends the whole set. With single choice, tapping a row sends that device at once
 * and dismisses the dialog. The Cancel button and a dialog cancel both report connectCanceled.
 */
package quavano.android.networklink.services.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quavano.android.networklink.NetworkManager;
import quavano.android.networklink.R;

/**
 * Manages a dialog that lists discovered devices and lets the user
 * pick those to connect to.
 */
public class BluetoothConnectDialog {

	/**
	 * connectRequest receives the devices in the selection set, as an array sized to that set.
	 */
	public interface ConnectListener {
		void connectRequest(BluetoothDevice[] devices);
		void connectCanceled();
	}

	// Contains devices that can be presented to the end user.
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	// Those devices that have actually been selected
	private final Set<BluetoothDevice> selected = new HashSet<BluetoothDevice>();

	// If true, users can only pick one device -- picking it connects
	// with that device immediately.
	private final boolean singleOnly;

	// Containing activity.
	private final Activity activity;

	private final ConnectListener listener;
	private final NetworkManager.Configuration config;
	private final ArrayAdapter<BluetoothDevice> adapter;
	private final ListView list;
	private AlertDialog connectDialog;

	/**
	 * singleOnly fixes both the list's choice mode and the row view type for the dialog's whole
	 * life; the one ListView built here is reused by every show().
	 */
	public BluetoothConnectDialog(NetworkManager.Configuration config, final Activity activity, ConnectListener listener, boolean singleOnly) {
		this.singleOnly = singleOnly;
		this.activity = activity;
		this.listener = listener;
		this.config = config;

		list = new ListView(activity);

		if (!singleOnly) {
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

		// Transparent background for the scroll region.
		list.setCacheColorHint(Color.TRANSPARENT);

		// getView builds a fresh row on every call and never reuses convertView, so each row's
		// checked state is restored from the selection set rather than kept in the view.
		adapter = new ArrayAdapter<BluetoothDevice>(activity, R.layout.bluetooth_list_entry, devices) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final BluetoothDevice device = devices.get(position);
				final TextView view;

				float scale = activity.getResources().getDisplayMetrics().density;
				// Converts density-independent units to pixels with rounding; at density 2.0 the
				// padding is (int)(4*2+0.5) = 8 px and the row height is (int)(40*2+0.5) = 80 px.
				int rowPadding =  (int)(4.0f * scale + 0.5f);

				// Multiple selection needs checkable rows.
				if (!singleOnly) {
					view = new CheckedTextView(activity);
				} else {
					view = new TextView(activity);
				}

				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int)(40.0f * scale + 0.5f)));
				view.setPadding(rowPadding, rowPadding, rowPadding, rowPadding);
				view.setGravity(Gravity.CENTER_VERTICAL);
				view.setClickable(true);
				view.setFocusable(true);
				view.setTextSize(24.0f);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!singleOnly) {
							CheckedTextView text = (CheckedTextView)view;
							text.toggle();

							if (text.isChecked()) {
								// The HashSet holds each device at most once, so toggling a row
								// twice leaves it unselected.
								selected.add(device);
							} else {
								selected.remove(device);
							}
						} else {
							// Immediately trigger connect logic...
							selected.add(device);

							listener.connectRequest(selected.toArray(new BluetoothDevice[selected.size()]));
							if (connectDialog != null) {
								connectDialog.dismiss();
							}
						}
					}

				});

				String name = device.getName();
				if (name != null) {
					view.setText(name);
				} else {
					// When the device has no name, its hardware address labels the row instead.
					view.setText("Unnamed device at " + device.getAddress());
				}

				// The !singleOnly test guards the cast, since only multiple-choice rows are
				// CheckedTextViews.
				if (selected.contains(device) && !singleOnly) {
					((CheckedTextView)view).setChecked(true);
				}

				return view;
			}
		};

		list.setAdapter(adapter);
	}

	/**
	 * Adds a device for consideration -- the user may select it to
	 * connect.
	 */
	public void addDevice(final BluetoothDevice device) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Devices are matched by address, so a device reported more than once still gets a
				// single row.
				for (BluetoothDevice d : devices) {
					if (d.getAddress().equals(device.getAddress()))
						return;
				}

				devices.add(device);
				// Called on the UI thread after the list changes so the ListView redraws with the
				// new row.
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void close() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check lets close run before show or more than once without error.
				if (connectDialog != null) {
					connectDialog.dismiss();
					connectDialog = null;
				}
			}
		});
	}

	/**
	 * Picks a theme by SDK level, for example 12 gives THEME_HOLO_DARK and 14 or higher gives
	 * THEME_DEVICE_DEFAULT_DARK.
	 */
	private static int getThemeID(int sdkVersion) {
		// Return the best matching system-installed dialog theme for this SDK.
		if (sdkVersion >= 14) {
			return AlertDialog.THEME_DEVICE_DEFAULT_DARK;
		} else if (sdkVersion >= 11) {
			return AlertDialog.THEME_HOLO_DARK;
		} else {
			return AlertDialog.THEME_TRADITIONAL;
		}
	}

	/**
	 * Shows the dialog.
	 */
	public void show()  {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String connectDevice = null;
				String cancel = null;
				String connect = null;

				Map<String, String> translations = config.translations;

				// A missing translation map, or a missing key in it, falls back to the English
				// text below.
				if (translations != null) {
					connectDevice = translations.get("ConnectDevice");
					connect = translations.get("Connect");
					cancel = translations.get("Cancel");
				}

				if (connectDevice == null) {
					connectDevice = "Connect to Device";
				}

				if (cancel == null) {
					cancel = "Cancel";
				}

				if (connect == null) {
					connect = "Connect";
				}

				// Dialog themes are only available from SDK 11
				int version = Build.VERSION.SDK_INT;
				AlertDialog.Builder builder;

				// The Builder constructor that takes a theme ID is only used from SDK 11 on.
				if (version >= 11) {
					builder = new AlertDialog.Builder(activity, getThemeID(version));
				} else {
					builder = new AlertDialog.Builder(activity);
				}

				builder.setTitle(connectDevice);
				builder.setView(list);

				// Only multiple-choice mode needs a Connect button, because single-choice mode
				// connects on the row tap.
				if (!singleOnly) {
					builder.setPositiveButton(connect, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							listener.connectRequest(selected.toArray(new BluetoothDevice[selected.size()]));
							dialog.dismiss();
						}
					});
				}

				builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.connectCanceled();
						dialog.dismiss();
					}
				});

				// Back presses and other dialog cancels reach the listener here, just as the
				// Cancel button does.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.connectCanceled();
						dialog.dismiss();
					}
				});

				// The dialog is kept so row taps and close() can dismiss it later.
				connectDialog = builder.create();
				connectDialog.show();
			}
        });
    }
}
