/*
 * Lets the user set a 24-bit colour on three 0–255 bars. The constructor keeps the starting
 * colour, and onCreate splits it onto the bars. Every bar change then rebuilds the colour field,
 * the number labels and the preview through updateColor, so once the dialog is shown the field
 * always matches the bars. The listener hears about the colour only when a button closes the
 * dialog.
 */
package de.calrator.msp.editor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import de.calrator.mspfree.R;

/**
 * Picks an RGB colour with a seek bar for red, green and blue each, and shows it in a preview.
 * OK hands the colour (0xRRGGBB, no alpha) to onOk, Cancel calls onCancel.
 */
public class RainbowColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

	public interface RainbowColorInterface {
		void onOk(RainbowColorPickerDialog dialog, int color);
		void onCancel(RainbowColorPickerDialog dialog);
	}

	final RainbowColorInterface listener;
	/**
	 * Holds RGB without alpha; it is rebuilt from the bars on every change, so it is exactly what
	 * OK reports.
	 */
	int color;
	SeekBar red, green, blue;

	public RainbowColorPickerDialog(Context context, int color, RainbowColorInterface listener) {
		super(context);
		// Masking drops the alpha byte, so 0xff123456 becomes 0x123456 and the shifts in onCreate
		// see only colour bits.
		this.color = color & 0xffffff;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rainbowcolor_dialog);
		setTitle("Choose your colour");
		// The shifts leave the higher channels in the value; setupBar's & 0xff keeps just the low
		// byte, e.g. 0x123456 >> 8 is 0x1234, shown as 0x34 on the green bar.
		red = setupBar(R.id.red_bar, color >> 16);
		green = setupBar(R.id.green_bar, color >> 8);
		blue = setupBar(R.id.blue_bar, color);
		// Needed once here: setupBar sets progress before attaching the listener, so no change
		// event has filled the labels and preview yet.
		updateColor();

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onOk(RainbowColorPickerDialog.this, color);
				dismiss();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onCancel(RainbowColorPickerDialog.this);
				dismiss();
			}
		});
	}

	private SeekBar setupBar(int id, int value) {
		SeekBar bar = (SeekBar) findViewById(id);
		bar.setMax(255);
		// Progress is set before this dialog becomes the listener; otherwise the red bar's change
		// would call updateColor while green and blue are still null.
		bar.setProgress(value & 0xff);
		bar.setOnSeekBarChangeListener(this);
		return bar;
	}

	private void updateColor() {
		color = (red.getProgress() << 16) | (green.getProgress() << 8) | blue.getProgress();
		((TextView) findViewById(R.id.red_text)).setText(String.valueOf(red.getProgress()));
		((TextView) findViewById(R.id.green_text)).setText(String.valueOf(green.getProgress()));
		((TextView) findViewById(R.id.blue_text)).setText(String.valueOf(blue.getProgress()));
		// The colour carries no alpha, so 0xff000000 is added to make the preview opaque rather
		// than fully transparent.
		findViewById(R.id.color_preview).setBackgroundColor(0xff000000 | color);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateColor();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
