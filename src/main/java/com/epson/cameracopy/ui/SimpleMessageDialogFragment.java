/*
 * Builds an alert dialog that shows one string resource and an OK button that closes it.
 */
package com.epson.cameracopy.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.epson.mobilephone.cameracopy.R;

/**
 * A message with an OK button.
 */
public class SimpleMessageDialogFragment extends DialogFragment {

	private static final String PARAM_MESSAGE_ID = "message-id";

	/**
	 * The message id goes into the arguments, which survive recreation of the fragment, rather
	 * than into a field.
	 */
	public static SimpleMessageDialogFragment newInstance(int messageResId) {
		SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
		Bundle args = new Bundle();
		args.putInt(PARAM_MESSAGE_ID, messageResId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int messageResId = getArguments().getInt(PARAM_MESSAGE_ID);

		// OK has no listener, so it only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getString(messageResId))
				.setPositiveButton(R.string.ok_button, null)
				.create();
	}
}
