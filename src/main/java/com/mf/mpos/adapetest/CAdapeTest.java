/*
 * Shows a dialog whose text view accumulates coloured HTML lines, here filled with the device
 * model and the value of Controler.SDKVer(). All members are static and share mContext, mTextView
 * and lastinfo, so Test must run first: it stores the activity, builds the view through initview
 * and resets the text before any append. Each append helper wraps its message in markup and passes
 * it to appendhtml, which grows lastinfo and re-renders the whole string on the UI thread.
 */
package com.mf.mpos.adapetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mf.mpos.pub.Controler;

public class CAdapeTest {

	static   TextView mTextView;
	static   String lastinfo;
	static Activity mContext;
	static ScrollView svResult;
	
	/**
	 * lastinfo is read and grown inside the posted runnable, so appends land in the order they
	 * were posted, and the full HTML is parsed again on every call.
	 */
	private static void appendhtml(final String msg){
		mContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				lastinfo = lastinfo + msg;
				mTextView.setText(Html.fromHtml(lastinfo));			
			}			
		});
		
	}
	
	
	private static void clear(){
		// Both resets run on the UI thread, so appends posted before this call are applied before
		// the text is cleared.
		mContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mTextView.setText("");		
				lastinfo = "";
			}		
		});
	
	}
	
	private static void appendtitle(String msg){
		  appendhtml("<br><b>" + msg +"</b>");  
	}
	
	private static void appendtext(String msg){
		appendhtml("<br>" + msg );		
	}
	
	private static void appendsucc(String msg){
		
		appendhtml("<br><font color='#006400'>" + msg +"</font>");
		
	}
	
	private static void appendwarning(String msg){
		
		appendhtml("<br><font color='#8B4513'>" + msg +"</font>");
		
	}
	
	private static void appenderr(String msg){
		
		appendhtml("<h1><font color='#8B0000'>" + msg +"</font><h1>");
		
	}
	
	 
	/**
	 * mTextView is created here, so any append made before initview has run would fail. It sits in
	 * a horizontal row beside a second view that shows fixed red text, and both views wrap their
	 * content.
	 */
	private static View initview(){
		
		RelativeLayout layout = new RelativeLayout(mContext);
	
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
		 
		 LinearLayout lLayout = new LinearLayout(mContext);
		  lLayout.setOrientation(LinearLayout.HORIZONTAL);
		  LinearLayout.LayoutParams lLayoutlayoutParams = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		  lLayout.setLayoutParams(lLayoutlayoutParams);
         
         mTextView = new TextView(mContext);
      
         TextView tv_num = new TextView(mContext);
         tv_num.setText("222");  
         tv_num.setTextColor(0xFFFF0000);
       
         LinearLayout.LayoutParams layoutParams_txt = new LinearLayout.LayoutParams
        		 (ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
         mTextView.setLayoutParams(layoutParams_txt);
         tv_num.setLayoutParams(layoutParams_txt);
         lLayout.addView(mTextView);
         lLayout.addView(tv_num);
         
	    layout.addView(lLayout,relativeParams);
	         
		return layout;
		
	}  				  

	public static void  Test(Activity ac) {  
		mContext = ac;	
		View v = initview();

		AlertDialog.Builder ab =	   new AlertDialog.Builder( ac);		
		// lastinfo starts out as null, so without this reset the first append would render "null"
		// followed by the message. The reset also drops text left over from an earlier Test.
		lastinfo = "";
		
		
		appendwarning(Build.MODEL);
		appendwarning(Controler.SDKVer());
		
		appendwarning(Build.MODEL);
		appendwarning(Controler.SDKVer());
		
		appendwarning(Build.MODEL);
		appendwarning(Controler.SDKVer());
		
		appendwarning(Build.MODEL);
		appendwarning(Controler.SDKVer());
		
		appendwarning(Build.MODEL);
		appendwarning(Controler.SDKVer());
		appendwarning(Build.MODEL);
		appendwarning(Controler.SDKVer());
		
		appendwarning(Build.MODEL);
		appendwarning(Controler.SDKVer());
 
		ab.setTitle("适配性测试")
		  .setView(v)
		  .show();
		
	}
	 


}
