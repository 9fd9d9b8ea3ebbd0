/*
 * Shows the users a network link reports in a list, lets the person send a text or a camera photo
 * to a chosen user, and shows incoming messages and yes/no questions in dialogs. The link is
 * created once with a listener and kept in static fields, together with the current activity and
 * an icon cache, so the listener reaches whichever activity instance is live through those fields.
 * Listener callbacks rebuild the user list or build dialogs, and hand their view work to
 * runOnUiThread. Icons are fetched through the shared runner, cached by URL and set on the UI
 * thread, while onCreate, onResume, onDestroy and onActivityResult are forwarded to the link.
 */
package quavano.android.networklink.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quavano.android.networklink.AsyncRunner;
import quavano.android.networklink.MessageImpl;
import quavano.android.networklink.NetworkManager;
import quavano.android.networklink.R;
import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.interfaces.NetworkLink;
import quavano.android.networklink.interfaces.NetworkListener;
import quavano.android.networklink.interfaces.Service;
import quavano.android.networklink.interfaces.User;
import quavano.android.networklink.socket.Messenger;

public class NetworkLinkActivity extends Activity {
	
	/**
	 * Request code passed with the camera intent; onActivityResult compares against it to
	 * recognise a photo capture.
	 */
	private static final int CAMERA_REQUEST = 1888;
	/**
	 * Set in every onCreate to the newest instance; the static listener class shows its dialogs
	 * and list updates through it.
	 */
	private static NetworkLinkActivity activity;
	/**
	 * Shared by all instances; icon downloads are queued on it and it is started in onCreate.
	 */
	private static final AsyncRunner runner = new AsyncRunner();
	/**
	 * Static, so it outlives a single activity instance and is created only while still null.
	 */
	private static NetworkLink netLink;
	/**
	 * Keyed by image URL. A null decode result is stored too, but reads back as a miss, so that
	 * URL is fetched again next time.
	 */
	private static Map<String, Bitmap> iconCache = new HashMap<String, Bitmap>();
	/**
	 * Recipient remembered between starting the camera and receiving its result; cleared once the
	 * photo is sent.
	 */
	private User photoUser;
	
	/**
	 * Failures such as a missing ringtone are only logged, so the listener callbacks that call
	 * this carry on.
	 */
	private void playSound() {
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
			Ringtone r = RingtoneManager.getRingtone(this, notification);  
			r.play(); 
		} catch (Exception err) {
			Log.e("NetworkLinkActivity", "Cannot play notification sound: " + err.toString());
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Stored before the link is created so listener callbacks can reach this instance.
		activity = this;	
		
		final Button connectButton = (Button) findViewById(R.id.connect_button);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				netLink.displayConnectDialog();
			}
		});

		final Button postButton = (Button) findViewById(R.id.post_button);
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});		
		
		final Button inviteButton = (Button) findViewById(R.id.invite_button);
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});		
		// Only the first onCreate in the process builds the link and its listener; later instances
		// reuse both and are reached via the activity field.
		if(netLink == null) {
			final NetworkManager.Configuration config = new NetworkManager.Configuration();
			config.domain = "NetworkLinkActivity";
			config.listener = new NetworkTestListener();
			netLink =  NetworkManager.
					getNetworkLink(this, config);
		}
		// Fills the list with the users already known before the link receives onCreate.
		updateUserList(netLink.getUsers());
		netLink.onCreate(this);
		runner.start();
	}
	
	/**
	 * A null URL loads nothing. The cache lookup runs inside the queued task, so hits and misses
	 * both pass through the runner, and the view is updated only on the UI thread.
	 */
	private void loadIconFromURL(final ImageView view, final String url) {

		if(url != null) {
			runner.queue(new Runnable() {
	
				@Override
				public void run() {
					InputStream in = null;
				    OutputStream out = null;
		
				    final Bitmap icon = iconCache.get(url);
				    if(icon != null) {
				    	Log.i("NetworkLinkActivity", "Using cached icon: " + url);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {									
								view.setImageBitmap(icon);
							}
						});
				    } else {
				    	try {
					        in = new BufferedInputStream(
					        		new URL(url).openStream(), 1024);
					        
					    	// The whole response is collected in memory in 512-byte reads before
					    	// decoding.
					    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
							out = new BufferedOutputStream(baos, 1024);
					        byte[] buffer = new byte[512];
					        int read = 0;
					        while ((read = in.read(buffer)) > 0) {
					                out.write(buffer, 0, read);
					        }
					        // Without this flush, bytes still held in the 1024-byte buffer would
					        // be missing from baos.toByteArray().
					        out.flush();
		
					        final byte[] response = baos.toByteArray();
					        BitmapFactory.Options options = new BitmapFactory.Options();
					        final Bitmap bitmap = BitmapFactory.
					        	decodeByteArray(response, 0, response.length, options);
					        iconCache.put(url, bitmap);	
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									view.setImageBitmap(bitmap);
								}
							});							 
				    	} catch (IOException err) {
				    		// Only IOException is handled; the view keeps whatever image it had.
				    		Log.e("NetworkLinkActivity", "Could not load Bitmap from: " + url);
				    	} finally {
				    		// Each stream is closed on its own and close errors are ignored, so
				    		// one failure does not skip the other.
				    		if(in != null) {
				    			try { in.close(); } catch (IOException err) {}
				    		}
				    		if(out != null) {
				    			try { out.close(); } catch (IOException err) {}
				    		}
				    	}
				    }
				}
			});	
		}
	}
	
	/**
	 * The adapter reads straight from the given array; each getView inflates a new row and starts
	 * an icon load for that position.
	 */
	private void updateUserList(final User[] users) {
		

		final ArrayAdapter<User> adapter = new ArrayAdapter<User>(this, R.layout.list_entry, users) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				LayoutInflater inflater = getLayoutInflater();
		        View row = inflater.inflate(R.layout.list_entry, parent, false);
		        
		        /* Set the Name of this item */
		        TextView label = (TextView) row.findViewById(R.id.name);
		        label.setText(users[position].getLoginInfo().getName());
		        
		        /* Set the service name of this item */
		        label = (TextView) row.findViewById(R.id.service_name);
		        label.setText(users[position].getLoginInfo().getServiceName());		        	
		        
		        
		        /* Set the Icon of the user */
		        ImageView imageView = (ImageView)row.findViewById(R.id.icon);
		        // When the row layout has no icon view, no download is queued.
		        if(imageView != null) {
		        	loadIconFromURL(imageView, users[position].getLoginInfo().getImageURL());
		        }
		        
		        return row;
			}
		};
			
		// runOnUiThread runs at once on the UI thread and posts otherwise, so this works both from
		// onCreate and from listener callbacks.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				ListView list = (ListView) findViewById(R.id.user_list);
				list.setAdapter(adapter);
		        
		        // The click listener is replaced on each update and indexes the same array as the
		        // adapter, so positions match the rows shown.
		        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						displayMessageDialog(users[position]);						
					}});   
		        
		        adapter.notifyDataSetChanged();			
				
			}
		});
	
	}

	/**
	 * Builds two dialogs: the chooser is shown now, and the text dialog is prepared in advance but
	 * shown only if "Send Text" is picked.
	 */
	private void displayMessageDialog(final User user) {
		
		Log.i("NetworkLinkActivity", "Sending message to user: " + user.getLoginInfo().getName());
		final EditText textInput = new EditText(this);
		final AlertDialog.Builder textBuilder = new AlertDialog.Builder(this);
		textBuilder.setTitle("Send Text Message");
		textBuilder.setMessage("Enter message to send to " + user.getLoginInfo().getName());

		textBuilder.setView(textInput);
		textBuilder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        
		    	MessageImpl msg = new MessageImpl();
		    	// Stored under "text", the key messageReceived reads back.
		    	msg.setValue("text", textInput.getText().toString());
		    	user.send(msg);
		    	dialog.dismiss();
		    }
		});
		
		

		final AlertDialog.Builder chooserBuilder = new AlertDialog.Builder(this);
		chooserBuilder.setTitle("Send message to " + user.getLoginInfo().getName());
		// The click position indexes this list; "Send Photo" is offered only when the device
		// reports a camera.
		final List<String> options = new ArrayList<String>();
		options.add("Send Text");
	    PackageManager pm = getPackageManager();
	    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
	    	options.add("Send Photo");
	    }
		// Passing -1 pre-selects nothing; picking an item acts at once and closes the chooser.
		chooserBuilder.setSingleChoiceItems(options.toArray(new String[options.size()]), -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				
				String item = options.get(position);
				// Dispatch compares labels, so these strings must match the ones added to options.
				if(item.equals("Send Text")) {
					textBuilder.create().show();
				} else if (item.equals("Send Photo")) {
					// Kept because the captured photo arrives later, in onActivityResult.
					photoUser = user;
			    	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
			        startActivityForResult(cameraIntent, CAMERA_REQUEST); 					
				}
				dialog.dismiss();				
			}
		});
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chooserBuilder.create().show();
				
			}
		});
	} 
	
	@Override
	public void onPause() {
		super.onPause();
			
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The link is told of destruction but stays in the static field for the next instance.
		netLink.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		netLink.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Acts only when the camera returned a capture. The "data" extra is the small capture
		// bitmap, which is sent as JPEG at quality 50.
		if(requestCode == CAMERA_REQUEST && resultCode == RESULT_OK && intent != null && intent.hasExtra("data")) {
			 Bitmap bitmap = (Bitmap) intent.getExtras().get("data"); 
			 ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			 bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
			 byte[] bitmapBytes = baos.toByteArray();
			 Log.i("NetworkLinkActivity", "Sending photo, size: " + bitmapBytes.length);
			 MessageImpl msg = new MessageImpl();
			 msg.setValue("photo", bitmapBytes);
			 // The photo is sent only if a recipient was stored; clearing it stops a later capture
			 // from going to the same user.
			 if(photoUser != null) {
				 photoUser.send(msg);
				 photoUser = null;
			 }
		}
		// Every result is also passed to the link, whatever its request code.
		netLink.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Static nested listener with no reference of its own to an activity; it uses the static
	 * activity and netLink fields.
	 */
	static class NetworkTestListener implements NetworkListener {

		private NetworkTestListener() {
		}

		@Override
		public void userAvailable(User user) {
			// play a sound
			activity.playSound();
			
			Log.i("NetworkLinkActivity", "User available: " + user.getLoginInfo().getName());
			activity.updateUserList(netLink.getUsers());
		}

		@Override
		public void userUnavailable(User user) {
			
			Log.i("NetworkLinkActivity", "User unavailable: " + user.getLoginInfo().getName());
			activity.updateUserList(netLink.getUsers());						
		}

		@Override
		public void serviceConnected(Service service) {
			Log.i("NetworkLinkActivity", "Service connected: " + service.getName());
		}

		@Override
		public void serviceDisconnected(Service service) {
			Log.i("NetworkLinkActivity", "Service disconnected: " + service.getName());
		}

		@Override
		public void messageReceived(User user, Message message) {
			Log.i("NetworkLinkActivity", "Got message: " + message + " from " + user.getUniqueID());
			activity.playSound();
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			// A message may carry text, a photo or both; with both, the photo title replaces the
			// text title while the text stays as the dialog message.
			String text = (String) message.getValue("text");
			byte[] photo = (byte[]) message.getValue("photo");
			if(text != null) {
				builder.setTitle("Message from " + user.getLoginInfo().getName());
				builder.setMessage(text);
			}
			
			if(photo != null) {
				builder.setTitle("Photo from " + user.getLoginInfo().getName());
				ImageView img = new ImageView(activity);
				// Decodes the bytes that onActivityResult sends, JPEG-compressed, into the
				// dialog's image view.
				Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(photo));
				img.setImageBitmap(bitmap);
				builder.setView(img);
			}
			builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	               }
	           });

			// The builder is filled on the calling thread and only create and show run on the UI
			// thread.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					builder.create().show();
				}
			});
			
		}

		@Override
		public void requestReceived(final User user, Message message, final Messenger.RequestContext context) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Question from " + user.getLoginInfo().getName());
			builder.setMessage(message.getValue("text").toString());
	           builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	               	MessageImpl msg = new MessageImpl();
	               	msg.setValue("text", "Yes");
	               	context.reply(msg);
	                   dialog.dismiss();
	               }
	           });
	           builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
		               	MessageImpl msg = new MessageImpl();
		               	msg.setValue("text", "No");
		               	context.reply(msg);
		                   dialog.dismiss();
	               }
	           });

			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					builder.create().show();
				}
			});
		}

		/**
		 * Connection progress and errors for a device trigger no action here.
		 */
		@Override
		public void deviceConnecting(String deviceName) {
			
		}

		@Override
		public void deviceConnectError(String deviceName) {
			
		}
		
	}
}
