/*
 * Polls the current printer for the paper loaded in each source and posts the results to a UI
 * Handler. start launches one background task and stop cancels it. The task probes the printer,
 * then reads paper info every CHECK_INTEVAL milliseconds and sends each list as a
 * NOTIFY_PAPERSOURCEINFO message. If the task ends without being cancelled, it sends a null list
 * to signal disconnection. checkPaperMissmatch compares such a list with the chosen print
 * settings.
 */
package epson.print.screen;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.epson.iprint.wifidirect.WiFiDirectManager;

import epson.maintain.MaintainPrinter;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;

import java.util.ArrayList;

public class PaperSourceInfo {
	public static final String KEY_PAPERSOURCEINFO = "PAPERSOURCEINFO";
	public static final int NOTIFY_PAPERSOURCEINFO = 100;
	private static final String TAG = "PaperSourceInfo";
	private static final int EPS_COMM_BID = 2;
	private static final long CHECK_INTEVAL = 4000;
	
	/**
	 * Non-null while a task is running; start uses it to ignore repeat calls, and stop clears it
	 * so that start can launch a fresh task.
	 */
	private PaparInfoTask paparInfoTask = null;
	private MaintainPrinter mPrinter = new MaintainPrinter();
	
	//constructor
	public PaperSourceInfo(){		
		mPrinter.doInitDriver(EPS_COMM_BID);
	}
	
	public void start(Context context, Handler handler){
		EPLog.i(TAG, "call start()");
		
		if( paparInfoTask==null ){
			paparInfoTask = new PaparInfoTask();
			paparInfoTask.execute(context, handler);
		}
	}
	
	public void stop(){
		EPLog.i(TAG, "call stop()");
		
		if( paparInfoTask!=null ){
			mPrinter.doCancelFindPrinter();
			// cancel(true) interrupts the worker, so a sleeping poll ends in the
			// InterruptedException caught below; because the task is cancelled, no disconnect
			// message follows.
			paparInfoTask.cancel(true);
			paparInfoTask = null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public class PaparInfoTask extends AsyncTask<Object, Void, Void> {
		@Override
	    protected Void doInBackground(Object... params) {
			Context mContext = (Context)params[0];
			Handler mHandler = (Handler)params[1];
			

			try{
				MyPrinter printer = MyPrinter.getCurPrinter(mContext);
				switch(printer.getLocation()){
					// Location 1 falls through to the same polling as 3 unless a simple AP
					// connection is still needed; any other location skips polling and goes
					// straight to the disconnect message.
					case 1:
						if( WiFiDirectManager.isNeedConnectSimpleAp(mContext, "printer") ){
							break;
						}
					case 3:
						while(!isCancelled()){
							int ret = mPrinter.doProbePrinter(15, printer.getPrinterId(), printer.getIp(), printer.getLocation());
							if( ret==0 ){
								ret = mPrinter.doSetPrinter();
								if( ret!=0 ){
									// These breaks leave the probe loop and then the switch,
									// ending the task; only the -1300 branch loops back to probe
									// again.
									break;
								}
							}else if( ret==-1300 ){
								EPLog.i(TAG,"doProbePrinter() return " + ret);
								Thread.sleep(CHECK_INTEVAL);
								continue;
							}else{
								EPLog.e(TAG,"doProbePrinter() return " + ret);
								break;
							}
							
							//now we get the paperinfo
							while(!isCancelled()){
								// Index 0 is a status, index 1 the source count, then three ints
								// per source. With 2 sources, entries sit at 2..4 and 5..7 as
								// source, size id, type id.
								int[] retPaperInfo = mPrinter.getPaperInfo();
								if( retPaperInfo==null ){
									EPLog.e(TAG,"getPaperInfo() return null");
									break;
								}
								
								if( retPaperInfo[0]==0 ){
									int numPaperSouce = retPaperInfo[1];
									EPLog.i(TAG,"getPaperInfo() number = " + retPaperInfo[1]);
									
									if( numPaperSouce<1 ){
										break;
									}
									
									ArrayList<PaperSourceSetting> aPaperSourceSetting = new ArrayList<PaperSourceSetting>();
									//parse the result
									for( int i=0; i<numPaperSouce; i++ ){
										PaperSourceSetting paperSourceSetting = new PaperSourceSetting();
										paperSourceSetting.paperSource = retPaperInfo[3*i+2];
										paperSourceSetting.paperSizeId = retPaperInfo[3*i+3];
										paperSourceSetting.paperTypeId = retPaperInfo[3*i+4];
										aPaperSourceSetting.add(paperSourceSetting);
									}
									
									//build message
									Bundle bundle=new Bundle();
						    		bundle.putParcelableArrayList(KEY_PAPERSOURCEINFO, aPaperSourceSetting);
						    		Message msg=new Message();
						    		msg.what=NOTIFY_PAPERSOURCEINFO;         
						    		msg.setData(bundle);
						    		
						    		//notify the ui to update
						    		mHandler.sendMessage(msg);
								}else if( retPaperInfo[0]==-1100 ){
									EPLog.i(TAG,"getPaperInfo() return " + retPaperInfo[0]);
								}else{
									EPLog.e(TAG,"getPaperInfo() return " + retPaperInfo[0]);
									break;
								}
								
								Thread.sleep(CHECK_INTEVAL);
							}
							break;
						}
						break;
					default:
						break;
				}
			}catch(InterruptedException e){
			}
			
			// Reached when polling stops on its own, after a failed probe or poll, a zero-source
			// result, or an unpolled location.
			if( !isCancelled() ){
				//notify ui disconnected
				Bundle bundle=new Bundle();
	    		bundle.putParcelableArrayList(KEY_PAPERSOURCEINFO, null);
	    		Message msg=new Message();
	    		msg.what=NOTIFY_PAPERSOURCEINFO;         
	    		msg.setData(bundle);
	    		
	    		//notify the ui to update
	    		mHandler.sendMessage(msg);
			}
			
			return null;
		}            
	}
	
	/**
	 * Returns true at the first entry with the same source as printSetting but a different size or
	 * type. An empty list, or one with no entry for that source, gives false.
	 */
	public boolean checkPaperMissmatch(PrintSetting printSetting, ArrayList<PaperSourceSetting> aPaperSourceSetting){
		boolean paperMissmatch = false;
		for( int i=0; i<aPaperSourceSetting.size(); i++ ){
			if( printSetting.paperSourceValue==aPaperSourceSetting.get(i).paperSource
					&& ( printSetting.paperSizeValue!=aPaperSourceSetting.get(i).paperSizeId
							|| printSetting.paperTypeValue!=aPaperSourceSetting.get(i).paperTypeId )
					){
				paperMissmatch = true;
				break;
			}
		}
		
		return paperMissmatch;
	}
}
