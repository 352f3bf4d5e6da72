package com.telrivia.android.digitizerbooster;

import android.app.Activity;
import android.os.Bundle;

/**
 * Asks the user to support Digitizer Booster by getting its donate version. Back closes it.
 */
public class DigitizerBoosterPleaseDonate extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The screen holds only this layout, whose first view shows R.string.please_donate.
		setContentView(R.layout.pleasedonate);
	}
}
