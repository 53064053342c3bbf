/*
 * Builds arrays of UtAndBmpElement records for the device's user print task and sends them through
 * FP5Device from a dialog. The text button turns each line of the EditText into a TEXT_ROW element
 * with the chosen font and alignment. The strip button sends a fixed pattern of fifty BITMAP_LINE
 * elements that uses only the chosen alignment. Both builders store their array in the shared
 * field at_MyElements and replace it on every call. The listeners make the font and alignment
 * radio buttons mutually exclusive by hand and mirror the choice on the EditText's gravity and
 * text size.
 */
package com.ralderia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pritavel.mpt5lib.NationalSpecific.FP5Device;
import com.pritavel.mpt5lib.PrintUserTask;
import com.pritavel.mpt5lib.PrintUserTask.ExternalPrintVariant;
import com.pritavel.mpt5lib.UtAndBmpElement;
import com.pritavel.mpt5lib.UtAndBmpMemories.BmpUtElementIDs_t;
import com.pritavel.mpt5lib.UtAndBmpMemories.ControlCharIDs_t;
import com.pritavel.mpt5lib.UtAndBmpMemories.FontIDs_t;

import java.io.UnsupportedEncodingException;

public class ExternalPrintTaskDialog extends MyDialog
{

	/**
	 * Holds the array from the most recent GetElementsFromStrips or GetElementsFromEditBox call;
	 * each call allocates a new array here and returns that same reference.
	 */
	UtAndBmpElement at_MyElements[];

	public ExternalPrintTaskDialog(Context context)
	{
		super(context);
	}

	public void ShowDialog()
	{
		this.show();
	}

	/**
	 * Returns fifty identical BITMAP_LINE elements of 54 bytes each: the alignment ordinal, a
	 * two-byte big-endian offset, a zero byte, a two-byte bit count and then the 48 strip bytes.
	 */
	public UtAndBmpElement[] GetElementsFromStrips(ControlCharIDs_t t_Allignment)
	{
		// The starting value 192 is used only for an alignment that matches none of the three
		// cases below.
		int s32_Offset = 192;
		at_MyElements = new UtAndBmpElement[50];
		for (int s32_Elements = 0; s32_Elements < 50; s32_Elements++)
		{
			// Rebuilt on each pass as 48 bytes alternating 0xFF and 0x00, so the loop steps by
			// two; the length must stay even or index s32_Strip + 1 runs past the end.
			byte as8_Strip[] = new byte[48];
			for (int s32_Strip = 0; s32_Strip < as8_Strip.length; s32_Strip += 2)
			{
				as8_Strip[s32_Strip] = (byte) 0xff;
				as8_Strip[s32_Strip + 1] = (byte) 0x00;
			}
			switch (t_Allignment)
			{
				case LEFT:
					s32_Offset = 0;
					break;
				case CENTER:
					s32_Offset = 192;
					break;
				case RIGHT:
					// For RIGHT the offset is 350, sent as high byte 1 and low byte 94 (350 = 256
					// + 94).
					s32_Offset = 360 - 10;
					break;
			}
			//bitmap line element
			at_MyElements[s32_Elements] = new UtAndBmpElement(1);
			at_MyElements[s32_Elements].ElementID = BmpUtElementIDs_t.BITMAP_LINE;
			at_MyElements[s32_Elements].add((byte) t_Allignment.ordinal());
			at_MyElements[s32_Elements].add((byte) (s32_Offset >> 8));
			at_MyElements[s32_Elements].add((byte) s32_Offset);
			at_MyElements[s32_Elements].add((byte) 0);
			// Bit count of the strip: 48 bytes times 8 is 384, sent as high byte 0x01 and low byte
			// 0x80.
			at_MyElements[s32_Elements].add((byte) ((as8_Strip.length * 8) >> 8));
			at_MyElements[s32_Elements].add((byte) (as8_Strip.length * 8));
			for (int s32_Strip3 = 0; s32_Strip3 < as8_Strip.length; s32_Strip3++)
			{
				at_MyElements[s32_Elements].add(as8_Strip[s32_Strip3]);
			}
		}
		return at_MyElements;
	}

	/**
	 * Turns the EditText content into one TEXT_ROW element per line, so the returned array is as
	 * long as the line count from the split, including an empty final line after a trailing
	 * newline.
	 */
	public UtAndBmpElement[] GetElementsFromEditBox(EditText EditBox, FontIDs_t t_FontID, ControlCharIDs_t t_Allignment)
	{
		byte as_Win1250[];
		int s32_Elements = 0;

		String s_AllLines = EditBox.getText().toString();

		// The limit -1 keeps trailing empty strings, so "ab\n" counts as 2 lines and an empty box
		// counts as 1.
		int s32_ElBuffSize = s_AllLines.split("\n", -1).length;
		int s32_PosInWholeText = 0;
		String RadekUI;

		String[] as_editBoxLines = new String[s32_ElBuffSize];

		at_MyElements = new UtAndBmpElement[s32_ElBuffSize];

		for (s32_Elements = 0; s32_Elements < s32_ElBuffSize; s32_Elements++)
		{

			RadekUI = "";
			// Copies characters up to the next newline or the end of the text, at most 100 per
			// entry. Because the newline has not yet been consumed, the rest of a longer line
			// starts the following entry. Once the position passes the end of the text, any later
			// entries stay empty.
			for (int s32_Count = 0; s32_Count < 100; s32_Count++)
			{
				if (s32_PosInWholeText >= s_AllLines.length())
				{
					s32_PosInWholeText++;
					break;
				} else if (s_AllLines.charAt(s32_PosInWholeText) == '\n')
				{
					s32_PosInWholeText++;
					break;
				} else
				{
					RadekUI += s_AllLines.charAt(s32_PosInWholeText++);
				}
			}
			as_editBoxLines[s32_Elements] = RadekUI;
		}

		for (s32_Elements = 0; s32_Elements < s32_ElBuffSize; s32_Elements++)
		{
			int s32_Offset = 170;
			try
			{
				// The text is sent as Windows-1250 bytes; if the platform lacks that charset, the
				// row carries only its header and the final 0.
				as_Win1250 = as_editBoxLines[s32_Elements].getBytes("Windows-1250");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				as_Win1250 = new byte[0];
			}
			// Text offsets are LEFT 0, CENTER 170 and RIGHT 340; RIGHT is sent as bytes 1 and 84.
			switch (t_Allignment)
			{
				case LEFT:
					s32_Offset = 0;
					break;
				case CENTER:
					s32_Offset = 170;
					break;
				case RIGHT:
					s32_Offset = 340;
					break;
			}

			//text row element
			at_MyElements[s32_Elements] = new UtAndBmpElement(1);
			at_MyElements[s32_Elements].ElementID = BmpUtElementIDs_t.TEXT_ROW;
			at_MyElements[s32_Elements].add((byte) t_FontID.ordinal());
			at_MyElements[s32_Elements].add((byte) 1);//font count
			at_MyElements[s32_Elements].add((byte) 10);//font width
			at_MyElements[s32_Elements].add((byte) t_Allignment.ordinal());//allign
			at_MyElements[s32_Elements].add((byte) (s32_Offset >> 8));
			at_MyElements[s32_Elements].add((byte) s32_Offset);
			// An empty line is sent as a single space byte (32) instead of no text bytes.
			if (as_editBoxLines[s32_Elements].length() > 0)
			{
				for (int s32_Text = 0; s32_Text < as_Win1250.length; s32_Text++)
				{
					at_MyElements[s32_Elements].add(as_Win1250[s32_Text]);
				}
			} else
			{
				at_MyElements[s32_Elements].add((byte) 32);
			}
			// A 0 byte closes every row.
			at_MyElements[s32_Elements].add((byte) 0);
		}
		return at_MyElements;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttachedToWindow()
	{

		super.onAttachedToWindow();
		// The layout is set and all views are wired here rather than in onCreate, so this runs
		// each time the dialog is attached to a window.
		this.setContentView(R.layout.external_print_task_dialog);
		this.setTitle("External print task");

		final RadioButton RadioButton_Arial26;
		final RadioButton RadioButton_Arial22bold;
		final RadioButton RadioButton_Arial33bold;
		final RadioButton RadioButton_Left;
		final RadioButton RadioButton_Center;
		final RadioButton RadioButton_Right;
		final EditText etTexts;

		RadioButton_Arial26 = (RadioButton) findViewById(R.id.radioButton_Arial26);
		RadioButton_Arial22bold = (RadioButton) findViewById(R.id.radioButton_Arial22bold);
		RadioButton_Arial33bold = (RadioButton) findViewById(R.id.radioButton_Arial33bold);
		RadioButton_Left = (RadioButton) findViewById(R.id.radioButton_Left);
		RadioButton_Center = (RadioButton) findViewById(R.id.radioButton_Center);
		RadioButton_Right = (RadioButton) findViewById(R.id.radioButton_Right);
		etTexts = (EditText) findViewById(R.id.etPrintText);



		// Unchecks all three alignment buttons and rechecks the one that fired, so they act as one
		// exclusive group. The unchecks re-enter this listener with isChecked false and return at
		// once. Rechecking an already checked button fires no further event. The chosen alignment
		// is mirrored on the EditText gravity.
		final OnCheckedChangeListener AlignmentListener =
				new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton btnView, boolean isChecked)
					{
						if (!isChecked)
						{
							return;
						} else
						{
							RadioButton_Left.setChecked(false);
							RadioButton_Center.setChecked(false);
							RadioButton_Right.setChecked(false);
							btnView.setChecked(true);
							switch (btnView.getId())
							{
								case R.id.radioButton_Left:
									etTexts.setGravity(Gravity.LEFT);
									break;
								case R.id.radioButton_Center:
									etTexts.setGravity(Gravity.CENTER_HORIZONTAL);
									break;
								case R.id.radioButton_Right:
									etTexts.setGravity(Gravity.RIGHT);
									break;
							}
						}
					}
				};

		// Same exclusive-group logic for the three font buttons, mirroring the choice as EditText
		// text size 15, 11 or 23.
		final OnCheckedChangeListener FontListener =
				new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton btnView, boolean isChecked)
					{
						if (!isChecked)
						{
							return;
						} else
						{
							RadioButton_Arial26.setChecked(false);
							RadioButton_Arial22bold.setChecked(false);
							RadioButton_Arial33bold.setChecked(false);
							btnView.setChecked(true);
							switch (btnView.getId())
							{
								case R.id.radioButton_Arial26:
									etTexts.setTextSize(15);
									break;
								case R.id.radioButton_Arial22bold:
									etTexts.setTextSize(11);
									break;
								case R.id.radioButton_Arial33bold:
									etTexts.setTextSize(23);
									break;
							}
						}
					}
				};

		// These defaults are set before any listener is attached, so they change neither gravity
		// nor text size.
		RadioButton_Left.setChecked(true);
		RadioButton_Arial26.setChecked(true);
		RadioButton_Left.setOnCheckedChangeListener(AlignmentListener);
		RadioButton_Center.setOnCheckedChangeListener(AlignmentListener);
		RadioButton_Right.setOnCheckedChangeListener(AlignmentListener);
		RadioButton_Arial26.setOnCheckedChangeListener(FontListener);
		RadioButton_Arial22bold.setOnCheckedChangeListener(FontListener);
		RadioButton_Arial33bold.setOnCheckedChangeListener(FontListener);
		RadioButton_Arial26.setChecked(true);

		Button buttonPrintText = (Button) findViewById(R.id.btn_print_external_task);
		buttonPrintText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				final Runnable r = new Runnable()
				{
					public void run()
					{
						try
						{
							// The radio buttons are read at print time and a later check wins: if
							// several are checked, Right beats Center beats Left. CENTER with
							// ARIAL_NARROW_26 is used when none is checked.
							FontIDs_t t_FontID = FontIDs_t.ARIAL_NARROW_26;
							ControlCharIDs_t t_Allignment = ControlCharIDs_t.CENTER;

							if (RadioButton_Arial26.isChecked())
								t_FontID = FontIDs_t.ARIAL_NARROW_26;
							if (RadioButton_Arial22bold.isChecked())
								t_FontID = FontIDs_t.ARIAL_NARROW_22_BOLD;
							if (RadioButton_Arial33bold.isChecked())
								t_FontID = FontIDs_t.ARIAL_NARROW_33_BOLD;

							if (RadioButton_Left.isChecked())
								t_Allignment = ControlCharIDs_t.LEFT;
							if (RadioButton_Center.isChecked())
								t_Allignment = ControlCharIDs_t.CENTER;
							if (RadioButton_Right.isChecked())
								t_Allignment = ControlCharIDs_t.RIGHT;

							// The text task uses PrintUserTask_Extended with the
							// WITHOUT_HEAD_AND_HEEL variant. Any ErrorID not listed below, and any
							// exception from building or printing, ends in an "Unspecified error"
							// toast.
							PrintUserTask.Result t_ResultPrint = FP5Device.PrintUserTask_Extended(GetElementsFromEditBox(etTexts, t_FontID, t_Allignment), ExternalPrintVariant.WITHOUT_HEAD_AND_HEEL);
							switch (t_ResultPrint.ErrorID)
							{
								case OK:
									Toast.makeText(getContext(), "OK", Toast.LENGTH_LONG).show();
									break;
								case PRINTER_BUSSY:
									Toast.makeText(getContext(), "Printer bussy", Toast.LENGTH_LONG).show();
									break;
								case MEMORY_WRITE_FAIL:
									Toast.makeText(getContext(), "Memory write fail", Toast.LENGTH_LONG).show();
									break;
								case INVALID_ELEMENT:
									Toast.makeText(getContext(), "Invalid element", Toast.LENGTH_LONG).show();
									break;
								case END_OF_PAPER:
									Toast.makeText(getContext(), "End of paper", Toast.LENGTH_LONG).show();
									break;
								case OTHER_ERROR:
									Toast.makeText(getContext(), "Other error", Toast.LENGTH_LONG).show();
									break;
								default:
									Toast.makeText(getContext(), "Unspecified error", Toast.LENGTH_LONG).show();
									break;
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							Toast.makeText(getContext(), "Unspecified error", Toast.LENGTH_LONG).show();
						}
					}
				};


				// A Handler created here is bound to the looper of the thread handling the click,
				// so the print and its toasts run on that thread after this click callback
				// returns.
				final Handler h = new Handler();
				h.post(r);
			}
		});


		Button buttonPrintStrip = (Button) findViewById(R.id.btn_print_external_task_bmp);
		buttonPrintStrip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				final Runnable s = new Runnable()
				{
					public void run()
					{
						try
						{
							// Only alignment is read for the bitmap strips; the font buttons play
							// no part.
							ControlCharIDs_t t_Allignment = ControlCharIDs_t.CENTER;

							if (RadioButton_Left.isChecked())
								t_Allignment = ControlCharIDs_t.LEFT;
							if (RadioButton_Center.isChecked())
								t_Allignment = ControlCharIDs_t.CENTER;
							if (RadioButton_Right.isChecked())
								t_Allignment = ControlCharIDs_t.RIGHT;

							// Unlike the text button, strips go through plain PrintUserTask with
							// no print variant.
							PrintUserTask.Result t_ResultPrint = FP5Device.PrintUserTask(GetElementsFromStrips(t_Allignment));
							switch (t_ResultPrint.ErrorID)
							{
								case OK:
									Toast.makeText(getContext(), "OK", Toast.LENGTH_LONG).show();
									break;
								case PRINTER_BUSSY:
									Toast.makeText(getContext(), "Printer bussy", Toast.LENGTH_LONG).show();
									break;
								case MEMORY_WRITE_FAIL:
									Toast.makeText(getContext(), "Memory write fail", Toast.LENGTH_LONG).show();
									break;
								case INVALID_ELEMENT:
									Toast.makeText(getContext(), "Invalid element", Toast.LENGTH_LONG).show();
									break;
								case END_OF_PAPER:
									Toast.makeText(getContext(), "End of paper", Toast.LENGTH_LONG).show();
									break;
								case OTHER_ERROR:
									Toast.makeText(getContext(), "Other error", Toast.LENGTH_LONG).show();
									break;
								default:
									Toast.makeText(getContext(), "Unspecified error", Toast.LENGTH_LONG).show();
									break;
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							Toast.makeText(getContext(), "Unspecified error", Toast.LENGTH_LONG).show();
						}
					}
				};

				final Handler h = new Handler();
				h.post(s);
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		KonecZPET();
	}

	/**
	 * Reached from onBackPressed; it dismisses the dialog and then hides it.
	 */
	private void KonecZPET()
	{
		this.dismiss();
		this.hide();
	}
}
