/*
 * Lets the user choose a first and last page to print, using plus and minus buttons or a print-all
 * toggle, and returns the choice to the launching activity. onCreate reads the page count and
 * prior range from the intent extras, shows them, and enables only the arrows that can move. The
 * shared onClick moves start and end one page at a time and, on save, returns printAll, startValue
 * and endValue. The toggle's own listener hides the arrows and pins the range to 1..sheets.
 */
package epson.print.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.epson.mobilephone.cameracopy.R;

public class PageRangeSetting extends Activity implements View.OnClickListener {

	Button startPagePlus, startPageMinus, endPagePlus, endPageMinus;
	TextView startPage, endPage;
	public static final String PREFS_NAME = "PrintSetting";
	/**
	 * Current range and total page count; the arrow handlers only move start within 1..end and end
	 * within start..sheets, so a valid incoming range stays valid.
	 */
	int start, end, sheets;
	ToggleButton btnPrintAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_range_layout);
		TextView tTitle = (TextView) findViewById(com.epson.iprint.wifidirect.R.id.title);
		tTitle.setText(getString(R.string.page_range));
		btnPrintAll = (ToggleButton) findViewById(R.id.print_all_toggle_button);
		((Button) findViewById(R.id.save_button)).setText(getString(R.string.str_done));
		((Button) findViewById(R.id.save_button)).setOnClickListener(this);

		// Falls back to 10 pages when the caller sends no SHEETS extra; this count is also the
		// default end page below.
		sheets = getIntent().getIntExtra("SHEETS", 10);

		startPage = (TextView) findViewById(R.id.start_page_value);
		start = getIntent().getExtras().getInt("startValue", 1);
		startPage.setText(String.valueOf(start));

		endPage = (TextView) findViewById(R.id.end_page_value);
		end = getIntent().getExtras().getInt("endValue", sheets);

        endPage.setText(String.valueOf(end));

		startPagePlus = (Button) findViewById(R.id.start_page_plus_button);
		startPageMinus = (Button) findViewById(R.id.start_page_minus_button);
		endPagePlus = (Button) findViewById(R.id.end_page_plus_button);
		endPageMinus = (Button) findViewById(R.id.end_page_minus_button);

		startPagePlus.setOnClickListener(this);
		startPageMinus.setOnClickListener(this);
		endPagePlus.setOnClickListener(this);
		endPageMinus.setOnClickListener(this);

		// Disable arrows that would leave the range: at start 1 the start minus is off, at end
		// sheets the end plus is off, and when start equals end neither bound can move inward. For
		// example start 1, end 1, sheets 1 leaves all four arrows disabled.
		if(start == 1){
			startPageMinus.setEnabled(false);
			if( start < end ){
				startPagePlus.setEnabled(true);
			} else {
				startPagePlus.setEnabled(false);
			}
		}
		if(end == sheets){
			endPagePlus.setEnabled(false);
			if( end > start ){
				endPageMinus.setEnabled(true);
			} else {
				endPageMinus.setEnabled(false);
			}
		}
		if(start==end){
			startPagePlus.setEnabled(false);
			endPageMinus.setEnabled(false);
		}

		// With print-all on, the stored range is overridden to the whole document and the arrows
		// are hidden, so start and end cannot change until it is switched off.
		boolean printAll = getIntent().getExtras().getBoolean("printAll", false);
		btnPrintAll.setChecked(printAll);
		if (btnPrintAll.isChecked()) {
			startPagePlus.setVisibility(View.GONE);
			startPageMinus.setVisibility(View.GONE);
			endPagePlus.setVisibility(View.GONE);
			endPageMinus.setVisibility(View.GONE);
			start = 1;
			end = sheets;
			startPage.setText(String.valueOf(1));
			endPage.setText(String.valueOf(sheets));
			if(start == 1){
				startPageMinus.setEnabled(false);
				if( start < end ){
					startPagePlus.setEnabled(true);
				}
			}
			if(end == sheets){
				endPagePlus.setEnabled(false);
				if( end > start ){
					endPageMinus.setEnabled(true);
				}
			}
		}

        /* The listeners */

        btnPrintAll.setOnClickListener(new View.OnClickListener() {

            // Checking resets start and end to 1..sheets and discards any custom range; unchecking
            // shows the arrows again with the current start and end, which stay 1..sheets if the
            // toggle was on earlier.
            @Override
            public void onClick(View v) {
                if (btnPrintAll.isChecked()) {

                    startPagePlus.setVisibility(View.GONE);
                    startPageMinus.setVisibility(View.GONE);
                    endPagePlus.setVisibility(View.GONE);
                    endPageMinus.setVisibility(View.GONE);
                    start=1;
                    end=sheets;
                    startPage.setText(String.valueOf(1));
                    endPage.setText(String.valueOf(sheets));
                } else {
                    startPagePlus.setVisibility(View.VISIBLE);
                    startPageMinus.setVisibility(View.VISIBLE);
                    if(start == 1){
                        startPageMinus.setEnabled(false);
                        if( start < end ){
                            startPagePlus.setEnabled(true);
                        }
                    }
                    endPagePlus.setVisibility(View.VISIBLE);
                    endPageMinus.setVisibility(View.VISIBLE);
                    startPage.setText(String.valueOf(start));
                    endPage.setText(String.valueOf(end));
                    if(end == sheets){
                        endPagePlus.setEnabled(false);
                        if( end > start ){
                            endPageMinus.setEnabled(true);
                        }
                    }
                }

            }
        });

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// Returns the range under the same keys onCreate reads, so the caller can pass them
			// straight back when it opens this screen again.
			case R.id.save_button:
				Intent intent = new Intent();
				Bundle data = new Bundle();

				data.putBoolean("printAll", btnPrintAll.isChecked());
		    	data.putInt("startValue", start);
		    	data.putInt("endValue", end);
		    	intent.putExtras(data);
		    	setResult(RESULT_OK, intent);
		    	finish();
				break;
			case R.id.start_page_minus_button:
				if (start > 1) {
					start--;
					startPage.setText(String.valueOf(start));
					// Start is now below end, so start plus and end minus can be used again.
					startPagePlus.setEnabled(true);
					endPageMinus.setEnabled(true);
					if(start == 1){
						startPageMinus.setEnabled(false);
					}
				}
				break;
			case R.id.start_page_plus_button:
				if (start < end) {
					start++;
					startPage.setText(String.valueOf(start));
					startPageMinus.setEnabled(true);
					// Example: start 3, end 4, plus pressed gives start 4 equal to end, so both
					// inward arrows are disabled.
					if(start == end){
						startPagePlus.setEnabled(false);
						endPageMinus.setEnabled(false);
					}
				}
				break;
			case R.id.end_page_minus_button:
				if (end > start) {
					end--;
					endPage.setText(String.valueOf(end));
					// Start minus is recomputed from start alone, since whether it can move does
					// not depend on end.
					if(start > 1){
						startPageMinus.setEnabled(true);
					} else {
						startPageMinus.setEnabled(false);
					}
					endPagePlus.setEnabled(true);
					if(end == start){
						endPageMinus.setEnabled(false);
						startPagePlus.setEnabled(false);
					}
				}
				break;
			case R.id.end_page_plus_button:
				if (end < sheets) {
					end++;
					endPage.setText(String.valueOf(end));
					endPageMinus.setEnabled(true);
					// End is now above start, so both inward arrows are re-enabled; end plus turns
					// off once end reaches sheets.
					startPagePlus.setEnabled(true);
					if(end == sheets){
						endPagePlus.setEnabled(false);
					}
				}
				break;
			default:
				break;
		}
	}
}
