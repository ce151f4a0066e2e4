/*
 * Shows a one-choice list for a single print setting, chosen by the "ID" extra, and returns the
 * picked value to the caller as an activity result. onCreate reads the allowed values for that
 * setting from the intent. buildElements then sets up the list builder, the title and a lookup
 * table, and posts a message to mHandler. The handler runs later on the main thread, settles the
 * array of values to show (falling back to the saved PrintSetting value) and feeds it to the
 * builder. A tap returns "ID", the row's value as "curValue" and its position as "INDEX".
 */
package epson.print.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

import epson.print.Util.EPLog;
import epson.print.widgets.AbstractListBuilder;
import epson.print.widgets.CommonDataKinds;
import epson.print.widgets.MediaInfo;
import epson.print.widgets.PrinterInfoDetailBuilder;

public class PrinterInfoDetail extends Activity {
	/**
	 * Allowed values for each setting as passed in the intent; onCreate fills at most one of them,
	 * the one matching id, and the rest stay null.
	 */
	private int[] printdate_info = null;
	private int[] paper_source_info = null;
	private int[] color_info = null;
	private int[] paper_size_info = null;
	private int[] paper_type_info = null;
	private int[] layout_info = null;
	private int[] quality_info = null;
	private int[] duplex_info = null;
	private int[] feed_direction_info = null;
	
	
	int id;
	/**
	 * Message codes posted to mHandler, one per setting; the switch in buildElements and the one
	 * in handleMessage must use the same codes.
	 */
	private final int GET_PAPER_SIZE = 1;
	private final int GET_PAPER_TYPE = 2;
	private final int GET_BORDER = 3;
	private final int GET_QUALITY = 4;
	private final int GET_PAPER_SOURCE = 5;
	private final int GET_COLOR = 6;
	private final int GET_DUPLEX = 7;
	private final int GET_FEED_DIRECTION = 8;
	private final int GET_PRINTDATE = 18;
	
	ViewGroup mLayout;
	AbstractListBuilder mBuilder;
	boolean isDocumentSetting;
	private int sizeIndex = 0, typeIndex = 0;
	
	/**
	 * Maps setting values to display entries for the chosen setting; it stays null if id matches
	 * no case, which is why onDestroy checks it.
	 */
	MediaInfo.AbstractInfo mLookupTable; 
	
	/**
	 * Values the handler passes to the builder; when it is null, no rows are added.
	 */
	private int[] info = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Selects the setting; it must equal one of the R.id values below, or no values are read
		// and the list gets no rows.
		id = bundle.getInt("ID");
		
		switch(id){
		
		case R.id.paper_size:
			paper_size_info = intent.getIntArrayExtra("PAPER_SIZE_INFO");
			break;
		case R.id.paper_type:
			paper_type_info = intent.getIntArrayExtra("PAPER_TYPE_INFO");
			break;
		case R.id.layout:
			layout_info = intent.getIntArrayExtra("LAYOUT_INFO");
			break;
		case R.id.quality:
			quality_info = intent.getIntArrayExtra("PRINT_QUALITY_INFO");
			break;
		case R.id.paper_source:
			paper_source_info = intent.getIntArrayExtra("PAPER_SOURCE_INFO");
			break;
		case R.id.color:
			color_info = intent.getIntArrayExtra("COLOR_INFO");
			break;
		case R.id.duplex:
			duplex_info = intent.getIntArrayExtra("DUPLEX_INFO");
			break;
		case R.id.feed_direction:
			feed_direction_info = intent.getIntArrayExtra("FEED_DIRECTION_INFO");
			break;
		case R.id.printdate:
			printdate_info = intent.getIntArrayExtra("PRINTDATE_INFO");
			break;
		}

		sizeIndex = bundle.getInt("sizeIndex");
		typeIndex = bundle.getInt("typeIndex");
		isDocumentSetting = bundle.getBoolean("isDocumentSetting");

		// Reuses the printer search layout and hides its local/remote selector and toolbar,
		// leaving the list, title and back button.
		mLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.search_printer_layout, null);
		mLayout.findViewById(R.id.rl_localremoteselect).setVisibility(View.GONE);
		mLayout.findViewById(R.id.ln_toolbar).setVisibility(View.GONE);

		// buildElements switches on id, so it has to run after id is read above.
		buildElements();

		setContentView(mLayout);
	}
	
	private void buildElements(){
		mBuilder = new PrinterInfoDetailBuilder(getBaseContext(), mLayout);
		mBuilder.build();
		// The caller's current value goes to the builder before refresh, ahead of any rows being
		// added.
		mBuilder.setResource(getIntent().getExtras().getInt("curValue"));
		mBuilder.refresh();
		EPLog.i("buildElements", "id = " + id);

		switch(id){
		case R.id.paper_size:
			mLookupTable = new MediaInfo.PaperSize();
			((TextView)mLayout.findViewById(com.epson.iprint.wifidirect.R.id.title)).setText(getString(R.string.paper_size));
			// Only posts the request; the rows are filled in when the handler runs. mHandler is a
			// field initializer, so it already exists when onCreate gets here.
			mHandler.sendEmptyMessage(GET_PAPER_SIZE);
			break;
		case R.id.paper_type:
			mLookupTable = new MediaInfo.PaperType();
			((TextView)mLayout.findViewById(com.epson.iprint.wifidirect.R.id.title)).setText(getString(R.string.paper_type));
			mHandler.sendEmptyMessage(GET_PAPER_TYPE);
			break;
		case R.id.layout:
			mLookupTable = new MediaInfo.Layout();
			((TextView)mLayout.findViewById(com.epson.iprint.wifidirect.R.id.title)).setText(getString(R.string.layout));
			mHandler.sendEmptyMessage(GET_BORDER);
			break;
		case R.id.quality:
			mLookupTable = new MediaInfo.Quality();
			((TextView)mLayout.findViewById(com.epson.iprint.wifidirect.R.id.title)).setText(getString(R.string.quality));
			mHandler.sendEmptyMessage(GET_QUALITY);
			break;
		case R.id.paper_source:
			mLookupTable = new MediaInfo.PaperSource();
			((TextView)mLayout.findViewById(com.epson.iprint.wifidirect.R.id.title)).setText(getString(R.string.paper_source));
			mHandler.sendEmptyMessage(GET_PAPER_SOURCE);
			break;
		case R.id.color:
			mLookupTable = new MediaInfo.Color();
			((TextView)mLayout.findViewById(com.epson.iprint.wifidirect.R.id.title)).setText(getString(R.string.color));
			mHandler.sendEmptyMessage(GET_COLOR);
			break;
		case R.id.duplex:
			mLookupTable = new MediaInfo.Duplex();
			((TextView)mLayout.findViewById(com.epson.iprint.wifidirect.R.id.title)).setText(getString(R.string.duplex));
			mHandler.sendEmptyMessage(GET_DUPLEX);
			break;
		case R.id.feed_direction:
			mLookupTable = new MediaInfo.FeedDirection();
			((TextView)mLayout.findViewById(com.epson.iprint.wifidirect.R.id.title)).setText(getString(R.string.feed_direction));
			mHandler.sendEmptyMessage(GET_FEED_DIRECTION);
			break;
		case R.id.printdate:
			mLookupTable = new MediaInfo.PrintDate();
			((TextView)mLayout.findViewById(com.epson.iprint.wifidirect.R.id.title)).setText(getString(R.string.date_print));
			mHandler.sendEmptyMessage(GET_PRINTDATE);
			break;

		}
		((Button)mLayout.findViewById(R.id.function_button)).setVisibility(View.GONE);
		mLayout.findViewById(R.id.progress_bar).setVisibility(View.GONE);
		
		ListView lv = ((ListView) mLayout.findViewById(android.R.id.list));
		// pos indexes the builder's data, so curValue is the value of the tapped row; setResult
		// followed by finish returns that choice and closes the screen.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) { 
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("ID", id);
				bundle.putInt("curValue", ((CommonDataKinds.PrinterInfo)(mBuilder.getData().elementAt(pos))).getValue());
				bundle.putInt("INDEX", pos);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
			


		((Button)mLayout.findViewById(R.id.back_button)).setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// mBuilder is set by buildElements from onCreate, while mLookupTable may be null when id
		// matched no case.
		mBuilder.destructor();
		if(mLookupTable != null){
			mLookupTable.destructor();
		}
	}
	
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			EPLog.i("handleMessage", "msg.what = " + msg.what);
			
			// Loaded on every message to supply the saved value when the caller passed no
			// allowed-values array; isDocumentSetting chooses the document or the photo settings.
			PrintSetting settings = new PrintSetting(PrinterInfoDetail.this, isDocumentSetting ? PrintSetting.Kind.document : PrintSetting.Kind.photo);
			settings.loadSettings();
			
			switch(msg.what){
			case GET_PAPER_SIZE:
				
				if (paper_size_info != null){
					info = new int[paper_size_info.length];
					info = paper_size_info;
				} else {
					// Without a list from the caller, only the saved paper size is offered, as a
					// single entry; the other settings below follow the same rule.
					info = new int[1];
					info[0] = settings.paperSizeValue;
				}
				break;
			case GET_PAPER_TYPE:
				
				if (paper_type_info != null){
					info = new int[paper_type_info.length];
					info = paper_type_info;
				} else {
					info = new int[1];
					info[0] = settings.paperTypeValue;
				}
				break;
			case GET_BORDER:
				if (layout_info != null){
					info = new int[layout_info.length];
					info = layout_info;
					// Drop layout value 8 from the list
					for ( int i=0; i<info.length; i++ ){
						if ( info[i] == 8 ){
							if ( info.length == 1 ){
								info = null;
								break;
							}
							int[] temp = new int[info.length-1];
							System.arraycopy(info, 0, temp, 0, i);
							System.arraycopy(info, i+1, temp, i, info.length-1-i);
							info = null;
							info = temp;
							break;
						}
					}
				} else {
					info = new int[1];
					info[0] = settings.layoutValue;
				}
				
				break;
				
			case GET_QUALITY:
				EPLog.e("CMV", "Get Quality");
				if (quality_info != null){
					info = new int[quality_info.length];
					info = quality_info;
				} else {
					info = new int[1];
					info[0] = settings.qualityValue;
				}
				break;
			case GET_PAPER_SOURCE:
				
				if (paper_source_info != null){
					info = new int[paper_source_info.length];
					info = paper_source_info;
				} else {
					info = new int[1];
					info[0] = settings.paperSourceValue;
				}
				break;
			case GET_COLOR:
				
				if (color_info != null){
					info = new int[color_info.length];
					info = color_info;
				} else {
					info = new int[1];
					info[0] = settings.colorValue;
				}
				break;
			case GET_DUPLEX:
				
				if (duplex_info != null){
					info = new int[duplex_info.length];
					info = duplex_info;
				} else {
					info = new int[1];
					info[0] = settings.duplexValue;
				}
				break;
			case GET_FEED_DIRECTION:
				// Feed direction ignores the intent and the saved settings and offers values 0 and
				// 1; print date below likewise offers 0 to 3.
				info = new int[2];
				info[0] = 0;
				info[1] = 1;
				break;

			case GET_PRINTDATE:
				info = new int[4];
				info[0] = 0;
				info[1] = 1;
				info[2] = 2;
				info[3] = 3;
				break;

			
			}
			
			// Null only when the layout list held nothing but 8; in that case the builder receives
			// no rows.
			if(info != null){
				((PrinterInfoDetailBuilder)mBuilder).addPrinterInfo(info, mLookupTable);
			}
			
			
			return true;
		}
		
	});
}
