// Stand-in for the QR-code scanner screen of a scanner library (a camera device, not available here): finishes at once with no result.
package com.ercode.app;

import android.app.Activity;
import android.os.Bundle;

public class ErcodeScanResultActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
