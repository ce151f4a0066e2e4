/*
 * Shows the paper source settings reported for the printer, marks which ones the bound print
 * service can reproduce, and saves the one the user picks into the stored print settings. onCreate
 * loads the current setting, builds an empty list, binds to EpsonService and shows a working
 * dialog. Once connected, the service gets the callback and a message makes the handler read the
 * list from the launching intent and fill the rows. While the screen is resumed, PaperSourceInfo
 * can post NOTIFY_PAPERSOURCEINFO messages with a new list, which are handled the same way.
 * Tapping a supported row saves size, type and source, asks the service to update its settings,
 * and finishes with SETTING_DONE.
 */
package epson.print.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

import epson.print.Util.EPLog;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.AbstractListBuilder;
import epson.print.widgets.MediaInfo;

import java.util.ArrayList;
import java.util.Vector;

public class PaperSourceSettingScr extends Activity
{
	/**
	 * Set from the PRINT_DOCUMENT extra; picks the document or photo kind of PrintSetting, both
	 * for reading the current choice and for saving the new one.
	 */
	boolean isDocumentSetting = false;
	PaperSourceInfoBuilder mListBuilder = null;
	PaperSourceInfo paperSourceInfo = new PaperSourceInfo();
	
	// displays "Working" dialog
 	WorkingDialog progress = null;
 	
 	
 	/**
 	 * Posted from onServiceConnected after the callback is registered.
 	 */
 	private static final int ID_BINDSERVICE = 1;
 	/**
 	 * Dialog id shown when a row the service cannot match is tapped.
 	 */
 	private static final int ID_NOT_ESCPRSUPPORT = 10;
 	/**
 	 * Result code returned to the caller after a setting is saved.
 	 */
 	private static final int SETTING_DONE = 3;
 	
 	/**
 	 * Both cases replace aPaperSourceSetting with a whole new list and rebuild the rows; returning
 	 * false lets the Handler's own handleMessage run as well.
 	 */
 	Handler mHandler = new Handler(new Handler.Callback()
	{
		@SuppressWarnings("unchecked")
		public boolean handleMessage(Message msg)
	 	{
	 		switch(msg.what)
	 		{
	 		case ID_BINDSERVICE:
	 			
	 			// The first list comes from the launching intent, not from the service.
	 			aPaperSourceSetting = getIntent().getParcelableArrayListExtra("PAPERSOURCEINFO");
	 			addPaparSettings();
 				// The working dialog is dismissed only on this path, so it stays up until the
 				// service is bound.
 				progress.dismiss();
	 			
	 			break;
	 		case PaperSourceInfo.NOTIFY_PAPERSOURCEINFO:
	 			
	 			// If this arrives before the service is connected, addPaparSettings returns at
	 			// once and no rows are built from this list.
	 			aPaperSourceSetting = msg.getData().getParcelableArrayList("PAPERSOURCEINFO");
	 			addPaparSettings();
 				
	 			break;
	 		}
	 		
	 		return false;
	    }
	});
 	
	/**
	 * Latest list received; may be null, which leaves the list empty.
	 */
	ArrayList<PaperSourceSetting> aPaperSourceSetting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ViewGroup mLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.paper_source_setting, null);
		
		mListBuilder = new PaperSourceInfoBuilder(getBaseContext(), mLayout);
		mListBuilder.build();
		((TextView)mLayout.findViewById(R.id.empty)).setText(R.string.ph_Detail);
		mLayout.findViewById(R.id.rl_localremoteselect).setVisibility(View.GONE);
		mLayout.findViewById(R.id.ln_toolbar).setVisibility(View.GONE);
		
		ListView listView = (ListView)mLayout.findViewById(android.R.id.list);
		listView.setOnItemClickListener(listItemClickLister);
		
		setContentView(mLayout);
		
		isDocumentSetting = getIntent().getBooleanExtra("PRINT_DOCUMENT", false);
		
		PrintSetting rSetting; 
		if(isDocumentSetting)
			rSetting = new PrintSetting(this, PrintSetting.Kind.document);
		else 
			rSetting = new PrintSetting(this, PrintSetting.Kind.photo);
		
		// The stored size, type and source form curSetting, which marks the active row through
		// equals.
		rSetting.loadSettings();
		
		PaperSourceSetting paperSourceSetting = new PaperSourceSetting();
		
		paperSourceSetting.paperSizeId = rSetting.paperSizeValue;
		paperSourceSetting.paperTypeId = rSetting.paperTypeValue;
		paperSourceSetting.paperSource = rSetting.paperSourceValue;
		
		// Must run before any row is drawn, since buildViewHolderContentData calls
		// curSetting.equals.
		mListBuilder.setResource(paperSourceSetting);
		
		
		// bind to the print service
		if(mEpsonService == null)
		{
			Intent iService = new Intent();
			iService.setClass(this, EpsonService.class);
					
			// The connection answers later, through mEpsonConnection.
			bindService(iService, mEpsonConnection, Context.BIND_AUTO_CREATE);
		}
		
		progress = new WorkingDialog(this);
		progress.show();
		
	}
	
	@Override
	protected void onDestroy()
	{
		
		super.onDestroy();
		
		if(mEpsonService != null)
		{
			try
			{
				// Unregisters the callback while the binding still exists; clearing the field
				// stops later handler messages from building the list.
				mEpsonService.unregisterCallback(mCallback);
				mEpsonService = null;
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		// onCreate always binds, so the binding is released even when the service is not
		// connected (yet or any more) or the callback could not be unregistered.
		unbindService(mEpsonConnection);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Started in onResume and stopped in onPause, so updates arrive only while the screen is
		// visible.
		paperSourceInfo.start(this, mHandler);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		paperSourceInfo.stop();
	}
	
	/**
	 * Adds each paper source setting to the list, marking whether the printer supports it.
	 */
	void addPaparSettings()
	{
		// Capabilities can only be checked through the service.
		if(mEpsonService == null)
		{
			return;
		}
		
		mListBuilder.refresh();
		
		// A null list means the printer stopped answering: the list stays empty.
		if(aPaperSourceSetting == null)
		{
			return;
		}
		
		for(int i=0;i<aPaperSourceSetting.size();i++)
		{
			PaperSourceSetting paparSourceSetting = aPaperSourceSetting.get(i);
			
			// Any break check leaves bSupportESCPR false, but the row is still added below.
			check:
			{
				try
				{
					// Reset first, so a break or a RemoteException leaves the row marked
					// unsupported.
					paparSourceSetting.bSupportESCPR = false;
					
					// sizeIndex is the position of paperSizeId in the service's array; with an
					// array {X, Y} and paperSizeId Y it becomes 1 and is passed to
					// getPaperType(1). A null array skips the check and keeps index 0.
					int[] aPaperSize = mEpsonService.getPaperSize();
					int sizeIndex = 0;
					if(aPaperSize != null)
					{
						for(sizeIndex = 0; sizeIndex < aPaperSize.length; sizeIndex++)
						{
							if(aPaperSize[sizeIndex] == paparSourceSetting.paperSizeId)
							{
								break;
							}
						}
						// The loop ran past the end, so the size was not found.
						if(sizeIndex == aPaperSize.length)
							break check;
					}
					
					// The types offered depend on the chosen size index.
					int[] aPaperType = mEpsonService.getPaperType(sizeIndex);
					int typeIndex = 0;
					if(aPaperType != null)
					{
						for(typeIndex = 0; typeIndex < aPaperType.length; typeIndex++)
						{
							if(aPaperType[typeIndex] == paparSourceSetting.paperTypeId)
							{
								break;
							}
						}
						if(typeIndex == aPaperType.length)
							break check;
					}
					
					// The sources depend on both indexes; the third argument is passed as 1.
					int[] aPaperSource = mEpsonService.getPaperSource(sizeIndex, typeIndex, 1);
					if(aPaperSource != null)
					{
						int sourcedIndex;
						for(sourcedIndex = 0;sourcedIndex<aPaperSource.length;sourcedIndex++)
						{
							if(aPaperSource[sourcedIndex] == paparSourceSetting.paperSource)
							{
								break;
							}
						}
						if(sourcedIndex == aPaperSource.length)
							break check;
					}
					
					// Reached only when each non-null array held the setting's value.
					paparSourceSetting.bSupportESCPR = true;
				}
				catch(RemoteException e)
				{
					e.printStackTrace();
				}
			}
			
			// Every setting gets a row, supported or not.
			mListBuilder.addPaperInfoSetting(paparSourceSetting);
		}
		
	}

	@Override
    protected Dialog onCreateDialog(final int id)
	{	
    	Dialog dialog=super.onCreateDialog(id);
    	
    	switch(id)
		{
    	// Built by the Activity through showDialog from the click listener.
    	case ID_NOT_ESCPRSUPPORT:
    	{    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(getResources().getString(R.string.ph_cannotSet_Title))
    		.setMessage(getResources().getString(R.string.ph_cannotSet_Detail))
    		.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
    		dialog = builder.create();
    		break;
    	}
		default:
			break;
		}
		return dialog;
	}

	AdapterView.OnItemClickListener listItemClickLister = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			// Rows are added in list order, so pos indexes the builder's data directly.
			PaperSourceSetting setting = (PaperSourceSetting)mListBuilder.getData().elementAt(pos);
			
			if(!setting.bSupportESCPR)
			{
				showDialog(ID_NOT_ESCPRSUPPORT);
			}
			else
			{
				PrintSetting rSetting; 
				if(isDocumentSetting)
					rSetting = new PrintSetting(PaperSourceSettingScr.this, PrintSetting.Kind.document);
				else 
					rSetting = new PrintSetting(PaperSourceSettingScr.this, PrintSetting.Kind.photo);
				
				// Loading first keeps the other stored fields; only size, type and source are
				// replaced.
				rSetting.loadSettings();
				rSetting.paperSizeValue = setting.paperSizeId;
				rSetting.paperTypeValue = setting.paperTypeId;
				rSetting.paperSourceValue = setting.paperSource;
				
				rSetting.saveSettings();
				try
				{
					// Asks the service to reload the settings of the same kind that was just
					// saved.
					if(isDocumentSetting)
						mEpsonService.updatePrinterSettings(PrintSetting.Kind.document.toString());
					else 
						mEpsonService.updatePrinterSettings(PrintSetting.Kind.photo.toString());
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
				
				setResult(SETTING_DONE);
				finish();
			}
		}
	};
	
    private IEpsonService mEpsonService = null;
    private final ServiceConnection mEpsonConnection = new ServiceConnection()
    {
		public void onServiceDisconnected(ComponentName name)
		{
			EPLog.v("SettingScr", "onServiceDisconnected");
			try
			{
				// Unregistered before the field is cleared; with the field null, addPaparSettings
				// ignores later messages.
				mEpsonService.unregisterCallback(mCallback);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			
			mEpsonService = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Wraps the binder so calls go through the service interface.
			mEpsonService = IEpsonService.Stub.asInterface(service);
			
			EPLog.v("SettingScr", "onServiceConnected");
			
			if(mEpsonService != null)
			{
				try
				{
					mEpsonService.registerCallback(mCallback);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
				
				// List building is handed to the handler instead of running inside this callback.
				mHandler.sendEmptyMessage(ID_BINDSERVICE);
			}
		}
	};
	
	/**
	 * Every method is empty: this screen does nothing on printer search, error, job, page or
	 * status events.
	 */
	private final IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub()
	{
		public void onFindPrinterResult(String name, String ipAddr, String id,
				String sn) throws RemoteException
		{
			
		}
		
		public void onNotifyError(int state, int errLevel, boolean continuable)
				throws RemoteException
		{
			
		}
		
		public void onNotifyEndJob(int cancel) throws RemoteException
		{
			
		}

		@Override
		public void onGetInkState() throws RemoteException
		{
			
		}
		
		@Override
		public void onGetStatusState() throws RemoteException
		{
			
		}

		public void onNotifyPage(int page) throws RemoteException {
		}

		@Override
		public void onNotifyContinueable(int code) throws RemoteException
		{
			
		}
		
	};
	
	/**
	 * Fills the list rows from PaperSourceSetting objects held in mData.
	 */
	public class PaperSourceInfoBuilder extends AbstractListBuilder
	{
		/**
		 * Indexes into the view vector from buildViewHolderContent, in the order the views are
		 * added.
		 */
		private static final int SIZE = 0;
		private static final int TYPE = 1;
		private static final int ACTIVE = 2;
		
		MediaInfo.PaperSize mPaperSizeLookupTable;
		MediaInfo.PaperType mPaperTypeLookupTable;
		
		PaperSourceSetting curSetting = null;
		
		public PaperSourceInfoBuilder(Context context, ViewGroup parent)
		{
			super(context, parent);
			
			mPaperSizeLookupTable = new MediaInfo.PaperSize();
			mPaperTypeLookupTable = new MediaInfo.PaperType();
		}
		
		@Override
		protected void buildData()
		{
			// The data starts empty; rows arrive one by one through addPaperInfoSetting.
			mData.clear();
		}
		
		@Override
		public AlphabetIndexer getIndexer()
		{
			return null;
		}
		
		
		@Override
		public View buildViewHolder()
		{
			return mLayoutInflater.inflate(R.layout.printer_item, null);
		}
		@Override
		public Vector<View> buildViewHolderContent(View base)
		{
			Vector<View> views = new Vector<View>();
			
			views.add(base.findViewById(R.id.name));
			// The view with id ip is used for the paper type text.
			views.add(base.findViewById(R.id.ip));
			views.add(base.findViewById(R.id.active_icon));
			
			return views;
		}
		
		@Override
		public void buildViewHolderContentData(int position, Vector<View> views,
				Vector<Object> data)
		{
			PaperSourceSetting info = (PaperSourceSetting)data.elementAt(position);
			
			// The lookup tables map size and type ids to string resources.
			String sizeString = getResources().getString(mPaperSizeLookupTable.getStringId(info.paperSizeId));
			((TextView)views.elementAt(SIZE)).setText(sizeString);
			
			String typeString = getResources().getString(mPaperTypeLookupTable.getStringId(info.paperTypeId));
			((TextView)views.elementAt(TYPE)).setText(typeString);
			
			// The active icon shows on the row that equals the stored setting.
			if(curSetting.equals(info))
			{
				views.elementAt(ACTIVE).setVisibility(View.VISIBLE);
			}
			else
			{
				views.elementAt(ACTIVE).setVisibility(View.GONE);
			}
			
			// Rows the service cannot match get light gray size text; others get black.
			if(!info.bSupportESCPR)
			{
				((TextView)views.elementAt(SIZE)).setTextColor(mContext.getResources().getColor(com.epson.iprint.wifidirect.R.color.light_gray));
			}
			else
			{
				
				((TextView)views.elementAt(SIZE)).setTextColor(mContext.getResources().getColor(com.epson.iprint.wifidirect.R.color.all_black));
			}
		}
		
		@Override
		protected void notifyDataChange()
		{
			
		}
		
		@Override
		public void setResource(Object res)
		{
			// Holds the setting read in onCreate; it is not changed when the list is refreshed.
			curSetting = (PaperSourceSetting)res;
		}
		
		@Override
		public void addPrinter(String[] rst)
		{
			
		}
		
		public void addPaperInfoSetting(PaperSourceSetting info)
		{
			// Appends and notifies the adapter so the ListView redraws at once.
			mData.add(info);
			mAdapter.notifyDataSetChanged();
		}
	};
}
