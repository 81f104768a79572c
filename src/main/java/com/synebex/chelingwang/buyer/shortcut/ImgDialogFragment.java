/*
 * Shows a dialog with no title bar over a transparent window background, filled from the image
 * dialog layout, whose delete image closes it when tapped.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.synebex.chelingwang.R;

public class ImgDialogFragment extends DialogFragment {
	private View rootView;
	private ImageView img_delete;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title feature is requested here, before the fragment hands this view to the dialog
		// as content, because requesting a window feature after content is set throws.
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getDialog().getWindow().setBackgroundDrawable(new
		 ColorDrawable(Color.TRANSPARENT));
		rootView = inflater.inflate(
				R.layout.imgdialog_fragment,
				container, false);
			initView(rootView);
			return rootView;
	}
	
	private void initView(View rootView) {
		img_delete=(ImageView) rootView.findViewById(R.id.img_delete);
		img_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
	}
}
