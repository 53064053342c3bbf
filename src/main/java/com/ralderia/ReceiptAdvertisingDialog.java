/*
 * Builds receipt-advertising content for a fiscal device and writes it to the device's
 * commercial-area memory. The dialog lets the user pick a font and an alignment with two groups of
 * radio buttons and enter text. Two buttons then write either that text or a fixed bitmap pattern.
 * GetElementsFromEditBox turns each text line into a TEXT_ROW element, and GetElementsFromStrips
 * builds 50 BITMAP_LINE elements. Each element starts with a header of control bytes and a
 * horizontal offset, and FP5Device.WriteUtAndBitmapMemory writes the array. The result is shown as
 * a toast.
 */
package com.ralderia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pritavel.mpt5lib.NationalSpecific.FP5Device;
import com.pritavel.mpt5lib.NationalSpecific.UtAndBmpMemoryTypes;
import com.pritavel.mpt5lib.UtAndBmpElement;
import com.pritavel.mpt5lib.UtAndBmpMemories;

import java.io.UnsupportedEncodingException;

public class ReceiptAdvertisingDialog extends MyDialog
{

    /**
     * Holds the array from the most recent builder call. Both GetElementsFromStrips and
     * GetElementsFromEditBox replace it, so it reflects whichever ran last.
     */
    UtAndBmpElement[] at_MyElements;

    public ReceiptAdvertisingDialog(Context context) {
        super(context);
    }
    public void ShowDialog()
    {
        show();
    }


    /**
     * Returns 50 identical BITMAP_LINE elements. Each has 51 bytes: the alignment ordinal, a
     * two-byte offset, then 48 pattern bytes.
     */
    public UtAndBmpElement[] GetElementsFromStrips(UtAndBmpMemories.ControlCharIDs_t t_Allignment)
    {
        at_MyElements = new UtAndBmpElement[ 50 ];
        for (int rc_line = 0; rc_line < 50; rc_line++) {
            // example - strips
            byte[] as8_Strip8bytePerRow = new byte[48];
            // Fills the row with alternating 0xFF and 0x00 bytes, giving 24 pairs across the
            // 48-byte row.
            for (int b = 0; b < 48; b=b+2) {
                as8_Strip8bytePerRow[b] = (byte)0xFF;
                as8_Strip8bytePerRow[b+1] = (byte)0x00;
            }
            // The offset follows the chosen alignment: LEFT gives 0, CENTER gives 192, RIGHT gives
            // 350. Any other value keeps the initial 192.
            int s32_Offset = 192;
            switch (t_Allignment)
            {
                case LEFT:
                    s32_Offset = 0;
                    break;
                case CENTER:
                    s32_Offset = 192;
                    break;
                case RIGHT:
                    s32_Offset = 350;
                    break;
                default:
                    break;
            }
            at_MyElements[rc_line] = new UtAndBmpElement( 1 );
            at_MyElements[rc_line].ElementID = UtAndBmpMemories.BmpUtElementIDs_t.BITMAP_LINE;
            at_MyElements[rc_line].add( (byte)t_Allignment.ordinal() );
            // The offset is stored high byte first. For example, 350 becomes 0x01 then 0x5E, and
            // 192 becomes 0x00 then 0xC0.
            at_MyElements[rc_line].add( (byte)(s32_Offset >> 8) ); // horizontal offset
            at_MyElements[rc_line].add( (byte)s32_Offset );
            for (int xByte = 0; xByte < as8_Strip8bytePerRow.length; xByte++)
            {
                at_MyElements[rc_line].add( as8_Strip8bytePerRow[xByte] );
            }
        }
        return at_MyElements;
    }


    /**
     * Returns one TEXT_ROW element per line of the edit box. Each element carries a six-byte
     * header, the line encoded as Windows-1250 and a 0x00 terminator.
     */
    public UtAndBmpElement[] GetElementsFromEditBox(EditText etTexts, UtAndBmpMemories.FontIDs_t t_FontID, UtAndBmpMemories.ControlCharIDs_t t_Allignment)
    {
        String s_TextOneLine;

        String s_AllLines = etTexts.getText().toString();
        // A limit of -1 keeps trailing empty strings. So "A\nB\n" counts 3 lines and an empty box
        // counts 1. This count also sets the size of the returned array.
        int s32_LineCount = s_AllLines.split("\n", -1).length;
        String[] as_editBoxLines = new String[s32_LineCount];
        at_MyElements = new UtAndBmpElement[s32_LineCount];

        // FIRST SPLIT text string


        int iChar = 0; // reset index
        // iChar walks the whole text across all lines and steps past each newline. Each entry
        // holds at most 100 characters.
        for (int iLine = 0; iLine < s32_LineCount; iLine++)
        {
            s_TextOneLine = "";
            int i_Char = 0;
            while (i_Char < 100)
            {
                // Once the text is used up, this and any later entries stay "".
                if (iChar >= s_AllLines.length())
                {
                    iChar++;
                    break;
                }
                if ( s_AllLines.charAt(iChar) == '\n')
                {
                    iChar++;
                    break;
                }
                s_TextOneLine += s_AllLines.charAt(iChar);
                iChar++;
                i_Char++;
            }
            as_editBoxLines[iLine] = s_TextOneLine;
        }


        // PREPARE UT
        for (int iEditBoxLine = 0; iEditBoxLine < s32_LineCount; iEditBoxLine++)
        {
            byte[] as_8bitAscii;
            try {
                // Windows-1250 encodes one byte per character, so the byte count equals the line
                // length.
                as_8bitAscii = as_editBoxLines[iEditBoxLine].getBytes("Windows-1250");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // On this fallback the element still gets its header and terminator, but no text
                // bytes when the line is non-empty.
                as_8bitAscii = new byte[0];
            }

            // LEFT gives 0, CENTER gives 170, RIGHT gives 340. For example, 340 is sent as 0x01
            // then 0x54.
            int s32_Offset = 170;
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
                default:
                    break;
            }

            at_MyElements[iEditBoxLine] = new UtAndBmpElement( 1 );
            at_MyElements[iEditBoxLine].ElementID = UtAndBmpMemories.BmpUtElementIDs_t.TEXT_ROW;
            // The header order is font ordinal, 1, 10, alignment ordinal, offset high byte, offset
            // low byte.
            at_MyElements[iEditBoxLine].add( (byte)t_FontID.ordinal() );
            at_MyElements[iEditBoxLine].add( (byte)1 );
            at_MyElements[iEditBoxLine].add( (byte)10 );
            at_MyElements[iEditBoxLine].add( (byte)t_Allignment.ordinal() );
            at_MyElements[iEditBoxLine].add( (byte)(s32_Offset >> 8) ); // horizontal offset
            at_MyElements[iEditBoxLine].add( (byte)s32_Offset );

            if (as_editBoxLines[iEditBoxLine].length() > 0)
            {
                for (int iChar2 = 0; iChar2 < as_8bitAscii.length; iChar2++)
                {
                    at_MyElements[iEditBoxLine].add( as_8bitAscii[iChar2] );
                }
            }
            else
            {
                // An empty line sends a single space, so the row still has one character before
                // the terminator.
                at_MyElements[iEditBoxLine].add( (byte)0x20 );
            }
            // Each row ends with a 0x00 terminator after its text.
            at_MyElements[iEditBoxLine].add( (byte)0x00 );

        }
        return at_MyElements;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The layout is set here instead of in onCreate, so the views looked up below exist only
        // from attachment onwards.
        setContentView(R.layout.receipt_advertising_dialog);
        setTitle("Receipt advertising");

        final RadioButton RadioButton_Arial26 = (RadioButton)findViewById(R.id.radioButton_Arial26);
        final RadioButton RadioButton_Arial22bold = (RadioButton)findViewById(R.id.radioButton_Arial22bold);
        final RadioButton RadioButton_Arial33bold  = (RadioButton)findViewById(R.id.radioButton_Arial33bold);
        final RadioButton RadioButton_Left = (RadioButton)findViewById(R.id.radioButton_Left);
        final RadioButton RadioButton_Center = (RadioButton)findViewById(R.id.radioButton_Center);
        final RadioButton RadioButton_Right = (RadioButton)findViewById(R.id.radioButton_Right);

        final EditText etTexts = (EditText)findViewById(R.id.etPrintText);
        // Makes the three alignment buttons mutually exclusive by hand, and mirrors the choice in
        // the edit box's gravity as a preview.
        CompoundButton.OnCheckedChangeListener AlignmentListener =
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                    {
                        if (b)
                        {
                            // Unchecking the other buttons calls this listener again with b false,
                            // and that call is ignored. Re-checking the source keeps it selected
                            // even if it was among those cleared.
                            RadioButton_Left.setChecked(false);
                            RadioButton_Center.setChecked(false);
                            RadioButton_Right.setChecked(false);
                            compoundButton.setChecked(true);
                            switch (compoundButton.getId())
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
                                default:
                                    break;
                            }
                        }
                    }
                };

        // Works like the alignment listener, but previews the chosen font by setting the edit box
        // text size to 15, 11 or 23.
        CompoundButton.OnCheckedChangeListener FontListener =
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                    {
                        if (b)
                        {
                            RadioButton_Arial26.setChecked(false);
                            RadioButton_Arial22bold.setChecked(false);
                            RadioButton_Arial33bold.setChecked(false);
                            compoundButton.setChecked(true);
                            switch (compoundButton.getId())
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
                                default:
                                    break;
                            }
                        }
                    }
                };

        // default
        RadioButton_Left.setChecked(true);
        // The defaults are set before the listeners are attached, so they do not change the edit
        // box's gravity or text size.
        RadioButton_Arial26.setChecked(true);
        RadioButton_Left.setOnCheckedChangeListener(AlignmentListener);
        RadioButton_Center.setOnCheckedChangeListener(AlignmentListener);
        RadioButton_Right.setOnCheckedChangeListener(AlignmentListener);
        RadioButton_Arial26.setOnCheckedChangeListener(FontListener);
        RadioButton_Arial22bold.setOnCheckedChangeListener(FontListener);
        RadioButton_Arial33bold.setOnCheckedChangeListener(FontListener);



        Button buttonPrintText = (Button)findViewById(R.id.btn_save_text);
        buttonPrintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Handler belongs to the UI thread that runs onClick. The device write
                // therefore runs on the main thread, after the click handler returns.
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            // These defaults apply only if no button in a group is checked.
                            // Otherwise the last checked test wins.
                            UtAndBmpMemories.FontIDs_t t_FontID = UtAndBmpMemories.FontIDs_t.ARIAL_NARROW_26;
                            UtAndBmpMemories.ControlCharIDs_t t_Allignment = UtAndBmpMemories.ControlCharIDs_t.CENTER;
                            if (RadioButton_Arial26.isChecked()) t_FontID = UtAndBmpMemories.FontIDs_t.ARIAL_NARROW_26;
                            if (RadioButton_Arial22bold.isChecked()) t_FontID = UtAndBmpMemories.FontIDs_t.ARIAL_NARROW_22_BOLD;
                            if (RadioButton_Arial33bold.isChecked()) t_FontID = UtAndBmpMemories.FontIDs_t.ARIAL_NARROW_33_BOLD;

                            if (RadioButton_Left.isChecked()) t_Allignment = UtAndBmpMemories.ControlCharIDs_t.LEFT;
                            if (RadioButton_Center.isChecked()) t_Allignment = UtAndBmpMemories.ControlCharIDs_t.CENTER;
                            if (RadioButton_Right.isChecked()) t_Allignment = UtAndBmpMemories.ControlCharIDs_t.RIGHT;

                            // Writes the text rows to the commercial-area memory. OK and
                            // WRITE_FAILED get their own toasts, and any other error ID gets a
                            // generic one.
                            UtAndBmpMemories.Result t_ResultWrite = FP5Device.WriteUtAndBitmapMemory( UtAndBmpMemoryTypes.BmpUtMemoryIDs.UT_AND_BMP_COMMERCIAL_AREA_API, GetElementsFromEditBox(etTexts, t_FontID, t_Allignment) );
                            switch(t_ResultWrite.ErrorID)
                            {
                                case OK: Toast.makeText(getContext(), "OK", Toast.LENGTH_LONG).show(); break;
                                case WRITE_FAILED: Toast.makeText(getContext(), "Write fail", Toast.LENGTH_LONG).show(); break;
                                default:  Toast.makeText(getContext(), "Unspecified error", Toast.LENGTH_LONG).show(); break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "Unspecified error", Toast.LENGTH_LONG).show();
                        }

                    }
                };
                h.post(r);
            }
        });


        // Follows the same flow as the text button, but writes the 50-row bitmap pattern and uses
        // only the alignment choice.
        Button buttonPrintStrip = (Button)findViewById(R.id.btn_save_bmp);
        buttonPrintStrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {

                            UtAndBmpMemories.ControlCharIDs_t t_Allignment = UtAndBmpMemories.ControlCharIDs_t.CENTER;
                            if (RadioButton_Left.isChecked()) t_Allignment = UtAndBmpMemories.ControlCharIDs_t.LEFT;
                            if (RadioButton_Center.isChecked()) t_Allignment = UtAndBmpMemories.ControlCharIDs_t.CENTER;
                            if (RadioButton_Right.isChecked()) t_Allignment = UtAndBmpMemories.ControlCharIDs_t.RIGHT;

                            UtAndBmpMemories.Result t_ResultWrite = FP5Device.WriteUtAndBitmapMemory( UtAndBmpMemoryTypes.BmpUtMemoryIDs.UT_AND_BMP_COMMERCIAL_AREA_API, GetElementsFromStrips(t_Allignment) );
                            switch (t_ResultWrite.ErrorID)
                            {
                                case OK:
                                    Toast.makeText(getContext(), "OK", Toast.LENGTH_LONG).show();
                                    break;
                                case WRITE_FAILED:
                                    Toast.makeText(getContext(), "Write fail", Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(getContext(), "Unspecified error", Toast.LENGTH_LONG).show();
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "Unspecified error", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                h.post(r);
            }
        });


    }

    @Override
    public void onBackPressed()
    {
        KonecZPET();
    }
    /**
     * Dismisses the dialog and then hides it. The back key routes here.
     */
    private void KonecZPET()
    {
        dismiss();
        hide();
    }
}
