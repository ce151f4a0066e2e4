/*
 * A full-screen, translucent busy dialog that the user cannot dismiss. It shows the
 * work_dialog_transparent layout on a dark background, with its close button and both text views
 * hidden.
 */
package epson.print.screen;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

public class WorkingDialog extends Dialog {
    public WorkingDialog(Context context) {
        // setCancelable(false) blocks dismissal by the back key and by touches outside, so callers
        // must dismiss it themselves.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.setCancelable(false);
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getLayoutInflater().inflate(R.layout.work_dialog_transparent, null);

		Drawable drawable = getContext().getResources().getDrawable(R.drawable.dark_bg);
		
		view.setBackgroundDrawable(drawable);

		((Button)view.findViewById(R.id.close_btn)).setVisibility(View.INVISIBLE);
		((TextView)view.findViewById(R.id.loading_tv)).setVisibility(View.INVISIBLE);
		((TextView)view.findViewById(R.id.caution_tv)).setVisibility(View.INVISIBLE);

		this.setContentView(view);

	}

}
