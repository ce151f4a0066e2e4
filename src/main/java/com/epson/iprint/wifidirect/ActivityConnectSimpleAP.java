/*
 * Activity that joins a printer's Wi-Fi access point and returns RESULT_OK or RESULT_CANCELED to
 * its caller, with the found printer's details when asked. Control runs from onCreate, through the
 * Wi-Fi enabling activity if needed, to onEnabledWifi, which either creates the network or scans
 * for the target SSID. A broadcast receiver and a timeout watchdog then watch the join until a
 * delayed ID_CONNECTED_WIFI reaches onConnectedWiFi, which may start a printer search. The status
 * field, shared by mHandler, the receiver and the callbacks, decides which messages are acted on.
 * Failures go through onError, and interruput stops background work when the activity is left.
 */
package com.epson.iprint.wifidirect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ActivityConnectSimpleAP extends Activity {

	/**
	 * Dialog ids passed to showDialog and dismissDialog and switched on in onCreateDialog.
	 */
	final int IDD_WIFI_WATING = 0;
	final int IDD_WIFI_ERROR = 1;

	/**
	 * Default in seconds; it is passed unchanged to the AP and printer searches and multiplied by
	 * 1000 for the watchdog.
	 */
	public static final int CONNECTING_TIMEOUT = 30;

	// Service searched.
	private static final int ID_RESULT = 0;
	/**
	 * ID_FOUND and ID_NOT_FOUND are read only while status is PRINTER_FINDING, so sharing the
	 * value 1 with the request code ID_ENABLED_WIFI causes no clash.
	 */
	private static final int ID_FOUND = 1;
	private static final int ID_NOT_FOUND = 2;
		
	private final static String TAG = "ActivityConnectSimpleAP"; 

	/**
	 * SimpleAP Name
	 */
	public static final String APNAME = "com.epson.iprint.wifidirect.apname";	
	/**
	 * SimpleAP Password
	 */
	public static final String APPASS = "com.epson.iprint.wifidirect.appass";  
	/**
	 * Whether show toast after connect 
	 */
	public static final String SHOWTIP = "com.epson.iprint.wifidirect.showconnecttip";   
	/**
	 * Whether show error dialog.
	 */
	public static final String SHOWERROR = "com.epson.iprint.wifidirect.showerror";      

	/**
	 * Whether create SimpleAP.
	 */
	public static final String CREATE = "com.epson.iprint.wifidirect.create";    
		
	/**
	 * need find printer after connect WiFi.
	 */
	public static final String NEEDINFO = "com.epson.iprint.wifidirect.needinfo";     

	/**
	 * WiFi connecting timeout
	 */
	public static final String TIMEOUT = "com.epson.iprint.wifidirect.timeout";
	
	WifiManager mWifiManager;			
	/**
	 * Watchdog that calls onError if the join is not confirmed before the timeout.
	 */
	ConnectingObserver connectingObserver = new ConnectingObserver();
	
	/**
	 * Handles search and connection results depending on the current status.
	 */
	Handler mHandler = new Handler() {
		// Dispatch is by status first, so the same msg.what can mean different things. IDLE and
		// PRINTER_FINDING return inside the first switch, and only WIFI_SCANNING and
		// WIFI_CONNECTING reach the ID_CONNECTED_WIFI switch at the end.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (status) {
			case WIFI_SCANNING:
				switch (msg.what) {
				case ID_RESULT:
				{
					Bundle data = msg.getData();
					// A null or empty bundle means the search ended without the target. A result
					// for any other SSID only breaks out, and scanning goes on.
					if (data != null && !data.isEmpty()) {
						// Known SimpleAP found, connect to it.
						if (targetSsid.equals(data.getString("ssid"))) {
							// Scanning is stopped before enabling the network so no further
							// ID_RESULT follows.
							findKnownSimpleAP.interruput();
							connectingNetworkId = data.getInt("id");
							// On failure status is still WIFI_SCANNING, so onError skips network
							// removal and finishes at once.
							if (!WiFiUtils.enableSimpleAP(ActivityConnectSimpleAP.this, mWifiManager, connectingNetworkId, data.getString("ssid"))) {
								onError();
							} else {
								status = Status.WIFI_CONNECTING;
								setupObserver();
							}
						}
						break;
					}

					EPLog.e(TAG, "Not Found Network");
					// Status is set to IDLE before onError so its network cleanup branch is
					// skipped.
					status = Status.IDLE;
					onError();
				}
				break;

				default:
					break;
				}
				break;

			case WIFI_CONNECTING:
				break;

			case PRINTER_FINDING:
				switch (msg.what) {
				case ID_FOUND:
				{
					Bundle data = msg.getData();
					if (data != null) {
						String printerName = data.getString("name");
						String printerIp = data.getString("ip");
						String printerId = data.getString("id");
						// All three strings are required; if any is missing the message is ignored
						// and the search keeps running.
						if (printerName != null && printerIp != null && printerId != null) {
							EPLog.i(TAG, "epsWrapperFindPrinter Success");
							interruptFindingPrinter();
							Intent intent = new Intent();
							// The whole bundle is forwarded, so the caller reads name, ip and id
							// under the same keys.
							intent.putExtras(data);
							onConnectedPrinter(intent);
						}
					}
				}
				return;

				case ID_NOT_FOUND:
					onError();
					return;

				default:
					return;
				}

			// IDLE drops every message, which is how interruput silences callbacks that were
			// already queued.
			default:
				return;
			}

			// A delayed ID_CONNECTED_WIFI that arrives after an interrupt or after the printer
			// search has begun never gets here.
			switch (msg.what) {
			case ID_CONNECTED_WIFI:
				onConnectedWiFi();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Posts its scan results to mHandler as ID_RESULT messages.
	 */
	SearchKnownSimpleAP findKnownSimpleAP = new SearchKnownSimpleAP();
		
	/**
	 * receive network state change 
	 */
	NetworkStateChangeReciever networkStateChangeReciever = null;  

	/**
	 * Find printer task after connecting WiFi.
	 */
	FindPrinterTask taskFindPrinter = null;
	
	/**
	 * SSID that want connect to
	 */
	String targetSsid = "";  
	/**
	 * password
	 */
	String targetPass = "";     
	
	boolean showErrorDlg = false;   
	boolean createSimpleAP = false;   
	boolean needInfo = false;   
	boolean showConnectedTip = true;   

	/**
	  Unit seconds
	  Connecting timeout
	 */
	int timeout = CONNECTING_TIMEOUT;      
		
	/**
	 * Status
	 */
	private Status status = Status.IDLE;   
	/**
	 * Counts ASSOCIATING supplicant states seen while connecting; it is never reset in this class.
	 */
	private int retryConnecting = 0;
	/**
	 * -1 means no network. It is set from createSimpleAP or the scan bundle's "id", compared with
	 * the current network in the receiver, and removed on error.
	 */
	private int connectingNetworkId = -1;  

	private static final int ID_ENABLED_WIFI = 1;
	/**
	 * With 5, the sixth ASSOCIATING state fails the attempt.
	 */
	private static final int MAX_RETRY_CONNECTING = 5;
	/**
	 * Kept apart from the 0 to 2 search codes, since it is checked after the status switch.
	 */
	private static final int ID_CONNECTED_WIFI = 10; 

	/**
	 * Milliseconds between a connected broadcast and onConnectedWiFi.
	 */
	private static final int DELAY_CONNECTED_WIFI = 1000;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		  
		super.onCreate(savedInstanceState);

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		//	Showing wait dialog.
		showDialog(IDD_WIFI_WATING);		
			      
		
		// Without extras the fields keep their defaults, including the 30-second timeout.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		if (null != bundle)
		{          			            
			targetSsid = bundle.getString(ActivityConnectSimpleAP.APNAME);
			targetPass = bundle.getString(ActivityConnectSimpleAP.APPASS);
			showErrorDlg = bundle.getBoolean(ActivityConnectSimpleAP.SHOWERROR, false);
			showConnectedTip = bundle.getBoolean(ActivityConnectSimpleAP.SHOWTIP, true);
			createSimpleAP = bundle.getBoolean(ActivityConnectSimpleAP.CREATE, false);
			needInfo = bundle.getBoolean(ActivityConnectSimpleAP.NEEDINFO, false);
			timeout = bundle.getInt(ActivityConnectSimpleAP.TIMEOUT, CONNECTING_TIMEOUT);
		}
						
		//	When wireless not opened, Open wireless control activities.
		if (!mWifiManager.isWifiEnabled()) {
			Intent intentControlWiFi = new Intent(this, ActivityControlWiFi.class);
			// The outcome returns in onActivityResult under ID_ENABLED_WIFI.
			startActivityForResult(intentControlWiFi,ID_ENABLED_WIFI);
			
		} else {        
			onEnabledWifi();  		
		}   	   
    }  
  	  
	 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	    super.onActivityResult(requestCode, resultCode, data);

  	    switch( requestCode ) {
    	case ID_ENABLED_WIFI:
    		
    		// Any result but RESULT_OK from the enabling activity closes the wait dialog and
    		// cancels.
    		switch( resultCode ){
    		case RESULT_OK:
    			onEnabledWifi();
    			break;
    			
    		default:   		   						
    			closeWatingDialog();
    			setResult(RESULT_CANCELED);
    			this.finish();
    		}

    	default:
    		break;
  	    }
    }
 
	/**
	 * Wireless opened,start search wireless AP.
	 */
    protected void onEnabledWifi() {    	    	

    	// Creating the network yields its id directly, so this path skips scanning and goes
    	// straight to WIFI_CONNECTING.
    	if (createSimpleAP)
    	{
    		connectingNetworkId = WiFiUtils.createSimpleAP(this, mWifiManager, targetSsid, targetPass);
    		
    		if (-1 != connectingNetworkId)
    		{
    	    	status = Status.WIFI_CONNECTING;
    	    	setupObserver();		      	        		
    		}
    		else
    		{
    			onError();
    		}
    	}
    	else
    	{    		    		        		
	    	// A false return means the search could not begin.
	    	if (!findKnownSimpleAP.start(this, this.mHandler, ID_RESULT, timeout)) {
	        	onError();
	
	        } else {
	        	status = Status.WIFI_SCANNING;
	    	}
    	}
    }

	@Override
	protected void onResume() {
		EPLog.d(TAG, "onResume()");
		super.onResume();
		// Foreground NFC dispatch is enabled only while the activity is resumed and disabled again
		// in onPause.
		NfcDispatchUtils.enableForegroundDispatch(this, null, null);
	}     
 
	@Override
	protected void onPause() {
		EPLog.d(TAG, "onPause()");
		super.onPause();
		NfcDispatchUtils.disableForegroundDispatch(this);
	}
      
	@Override
	protected void onStop() {
		EPLog.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		EPLog.d(TAG, "onDestroy()");
		super.onDestroy();
		
		// Stops every background task so none calls back into a destroyed activity.
		interruput();
	}

	/**
	 * called when KEYCODE_BACK is pressed
	 */
	@Override
	public void onBackPressed() {
		EPLog.d(TAG, "onBackPressed()");
		super.onBackPressed();
		interruput();
	}

	void interruput(){
		// IDLE is set first so that messages already queued in mHandler are dropped.
		status = Status.IDLE;
		
		findKnownSimpleAP.interruput();
			 					      		      
		//	Interrupt asynchronous tasks.			
	    interruputConnecting(); 
	    
		//	 Interrupt printer find task.
		interruptFindingPrinter();  	    	    
	}

	/**
	 Interrupt printer find task.
	 */
	void interruptFindingPrinter() {
		if (null != taskFindPrinter) {
			// The reference is cleared so later checks of taskFindPrinter see no search running.
			taskFindPrinter.cancel();
			taskFindPrinter = null;
		}
	}
	
	/**
	 * Interrupt asynchronous tasks.
	 */
	void interruputConnecting(){
			
		//	Interrupt connect observe task.			
	    connectingObserver.interrunpt();

	    //	Unregister connect WiFi receiver.  
	    if (networkStateChangeReciever != null){
	    	// One unregister removes all three filter registrations made in setupObserver; the
	    	// null check makes repeated calls harmless.
	    	unregisterReceiver(networkStateChangeReciever);
	    	networkStateChangeReciever = null;
	    }		
	}
	     	
	/**
 	 * Wifi Connected.
	 **/
	void onConnectedWiFi() {
	
		EPLog.d(TAG, "onConnect()");
																																															
		//	No need observing Wi-Fi connection.
		interruputConnecting();
		
		// The receiver and watchdog are stopped first so no timeout or supplicant error can reach
		// onError after the join. waitConnected blocks on a background thread, and the rest runs
		// on the UI thread in onPostExecute.
		new AsyncTask<Void, Void, Void>(){
			protected Void doInBackground(Void... arg0) {
				WiFiUtils.waitConnected(ActivityConnectSimpleAP.this);
				return null;
			}						    	    
						
	    	protected void onPostExecute(Void ret) {														 
			   
				if (showConnectedTip)
				{
					Toast.makeText(ActivityConnectSimpleAP.this, getString(R.string.str_notice_wifi_connected), Toast.LENGTH_SHORT).show();
				}
		   	    
			    // Without needInfo, joining the network is the whole job.
			    if(needInfo == false){    	
					closeWatingDialog();
		  		    setResult(RESULT_OK);
					ActivityConnectSimpleAP.this.finish();
					
					return;
			    }
			    
			    // A repeat connect notice only logs; the search already started goes on.
			    if (taskFindPrinter != null){
			    	EPLog.w(TAG, "Already called onConnect()");
			    	return;
			    }
			    
			    
		    	// Status changes before the task starts so its ID_FOUND and ID_NOT_FOUND messages
		    	// are handled.
		    	status = ActivityConnectSimpleAP.Status.PRINTER_FINDING;
		    
		    	//	Start searching printer asynchronous task.				    	
		    	taskFindPrinter = new FindPrinterTask(ActivityConnectSimpleAP.this.mHandler, timeout, ID_FOUND, ID_NOT_FOUND);	    				    			    				    		
		    	taskFindPrinter.execute();
			}
			}.execute();		    
	}
	        
	/**
	 * Printer found
	 */ 
	void onConnectedPrinter(Intent intent) {
		EPLog.d(TAG, "finish():RESULT_OK");
		closeWatingDialog();
		// The intent carries the printer's name, ip and id.
		setResult(RESULT_OK, intent);
		finish();
	}	
	
	/**
	 * WiFi connecting error
	 */
	void onError() {
		
	    // The toast helper also closes the wait dialog, which has to happen before the error
	    // dialog can show.
	    showToast();	    	    

		//	Asynchronous tasks to stop subject.  
		if (status == Status.WIFI_CONNECTING && connectingNetworkId != -1){
			interruputConnecting();  		
			WiFiUtils.removeNetwork(this, mWifiManager, connectingNetworkId);
			
			connectingNetworkId = -1;	
			
			WiFiUtils.reConnectNetwork(this, mWifiManager);
			
			//	WiFi-setting error?			   	    		
		    if(showErrorDlg)
		    {
		    	// The activity stays open; the dialog's OK button finishes it with
		    	// RESULT_CANCELED.
		    	showDialog(IDD_WIFI_ERROR);
		    	return;
		    }  
		}
		
		EPLog.d(TAG, "finish():RESULT_CANCELED");
		setResult(RESULT_CANCELED);
		finish();
	    
	}

	/**
	 * show toast error.
	 */
	private void showToast() {
		closeWatingDialog();
	
		Toast.makeText(ActivityConnectSimpleAP.this, getString(R.string.str_error_connecting_printer_short), Toast.LENGTH_LONG).show();	    
	}

	/** Close waiting dialog. */
	void closeWatingDialog(){
		EPLog.d(TAG, "Called closeWatingDialog()");

		// dismissDialog throws IllegalArgumentException for a dialog never shown, so catching it
		// lets every path call this more than once.
		try{
			ActivityConnectSimpleAP.this.dismissDialog(IDD_WIFI_WATING);				    				    
		}catch(IllegalArgumentException e){
			EPLog.d(TAG, "IDD_WIFI_WATING already closed");
		}
	}


	 @Override
	  protected Dialog onCreateDialog(int nId) {
         // Ids other than the two below fall back to the superclass result.
         Dialog ret = super.onCreateDialog(nId);

         switch (nId) {
         case IDD_WIFI_WATING: 		     			  			
         {
			 // Showing wait dialog.
			 // Progress Dialog.
			 ProgressDialog pDialog = new ProgressDialog(this);
			 pDialog.setMessage(getResources().getString(R.string.str_connecting_printer));
			 // The back key does not dismiss the waiting dialog.
			 pDialog.setCancelable(false);
             ret = pDialog;          
         }
         break;
         
         case IDD_WIFI_ERROR:
         {
        	 AlertDialog.Builder dialog = new AlertDialog.Builder(this)
             .setIcon(android.R.drawable.ic_dialog_alert)
             .setPositiveButton(getString(R.string.str_ok),
             		new DialogInterface.OnClickListener() {  // 確定
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                 	EPLog.d(TAG, "finish():RESULT_CANCELED");
                 	ActivityConnectSimpleAP.this.setResult(RESULT_CANCELED);
            		ActivityConnectSimpleAP.this.finish();	                                     
                 }
             })
            .setMessage(getString(R.string.str_error_connecting_printer))
            .setCancelable(false);
         
            ret = dialog.create();
         }
                  
         break;
         }

         return ret;
	  }
		
	

	/**
	 * Registers one receiver for three actions and starts the watchdog in milliseconds; a timeout
	 * of 30 gives 30000.
	 */
	void setupObserver() {
		
		//	receive network change message.
		networkStateChangeReciever = new NetworkStateChangeReciever();
    	registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    	
    	registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    	registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
    	
    	connectingObserver.start(timeout*1000);
		
	}

	class NetworkStateChangeReciever extends BroadcastReceiver{      	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			
			// Wi-Fi on/off changes are only logged.
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				
				EPLog.d(TAG, String.format("WiFi State Change : wifiState = %d", wifiState));						
			}else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){		                    

	             NetworkInfo mWifiNetworkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	             EPLog.d(TAG, "Network State Changed:" + mWifiNetworkInfo.toString());
	             
	             // May fire more than once; each time queues a delayed ID_CONNECTED_WIFI. Only the
	             // network being joined counts: the sticky broadcast delivered at registration
	             // reports the network in use before it.
	             if(mWifiNetworkInfo.isConnected() && WiFiUtils.getCurNetworkId(mWifiManager) == connectingNetworkId){
						EPLog.i(TAG, "Wi-Fi connected.");                	             
	                  
	                 // Each matching broadcast queues another message; mHandler turns it into
	                 // onConnectedWiFi only while scanning or connecting.
	                 mHandler.sendEmptyMessageDelayed(ID_CONNECTED_WIFI, DELAY_CONNECTED_WIFI);		                 
	             }			
			}else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
				SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
	            EPLog.d(TAG, "Supplicant State Changed: State = " + state.toString());
	            
	            // Any supplicant error while connecting fails the attempt at once.
	            if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)){  		            
		            Integer nSupplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
		            EPLog.d(TAG, "Supplicant State Changed: ErrorCode = " + nSupplicantError.toString());		                 			           		           
		            
		            if (status == Status.WIFI_CONNECTING){
		            	EPLog.d(TAG, "EXTRA_SUPPLICANT_ERROR");
		    			onError();
		    			return;
		            }
	            }	            

	            // Repeated association attempts are taken as retries; past the limit the join is
	            // given up.
	            if(state == SupplicantState.ASSOCIATING              	
	            		&& status == Status.WIFI_CONNECTING){
	            	retryConnecting++;	            	
	            	if (retryConnecting > MAX_RETRY_CONNECTING){
	            		
	        			EPLog.d(TAG, "Connecting Retry timeout");
	        			onError();	        		
	            	}
	            }
			}
		}
	}	
	
	class ConnectingObserver{
		AsyncTask<Void,Void,Void> observerTask = null;
		   
		void start(final int timeout){
			// Any running watchdog is stopped before a new one replaces it.
			interrunpt();
			
			EPLog.d(TAG, "Start ConnectingObserver");
			
			observerTask = new AsyncTask<Void,Void,Void>(){
	
				@Override
				protected Void doInBackground(Void... params) {			
						try {
					
							// The loop counts milliseconds in 100 ms steps, so 30000 means 300
							// sleeps. Cancellation is checked after each step, so a stop takes
							// effect within about 100 ms.
							for (int i=0;i<timeout;i+=100){
								Thread.sleep(100);	
								
								if (isCancelled()){
									return null;
								}
							}
						} catch (InterruptedException e) {
							// An interruption ends the wait early and still leads to
							// onPostExecute, and so to onError.
							e.printStackTrace();
						}						
					return null;
				}
				
	    	    // AsyncTask does not call onPostExecute for a cancelled task, so only an
	    	    // uncancelled expiry reports an error.
	    	    protected void onPostExecute(Void ret) {
	    	    	EPLog.i(TAG, "Timeout ConnectingObserver");
	    	    	
	    	    	onError();	    		  
	    	    }							
				
			};
			observerTask.execute();			
		}
		
		void interrunpt(){
			// Only a running, uncancelled task is cancelled. cancel(false) leaves the sleep alone
			// and lets the loop notice isCancelled.
			if (observerTask != null && 
					observerTask.getStatus() == AsyncTask.Status.RUNNING &&
					!observerTask.isCancelled()){
				EPLog.d(TAG, "Stop ConnectingObserver");
				
				observerTask.cancel(false);				
			}
					
		}
	}
	
	/**
	 * Normal progress is IDLE, then WIFI_SCANNING or straight to WIFI_CONNECTING, then
	 * PRINTER_FINDING when printer info is wanted; interruput and a failed scan set IDLE.
	 */
	enum Status{
		IDLE,
		WIFI_SCANNING,
		WIFI_CONNECTING,
		PRINTER_FINDING
	}
}
