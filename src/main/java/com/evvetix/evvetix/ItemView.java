/*
 * Custom list row that paints its own paper background, a rule along the bottom edge and its text
 * offset by a left margin, with text size scaled to the row's measured height. When the text
 * begins with a digit it is an index: the entry is fetched from the MyApplication singleton and
 * drawn according to the current list type. Type 0 draws two text rows plus a status icon, chosen
 * by the status character and by whether a matching .caf file exists on external storage. Types 1
 * to 3 draw one field, or the whole entry as fallback. The paints made in init are reused by every
 * onDraw.
 */
package com.evvetix.evvetix;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;

public class ItemView extends TextView
{
	private Paint marginPaint;
	private Paint linePaint;
	private Paint textPaint;
	private Paint textPaint2;
	private int paperColor;
	private float margin;

	public ItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public ItemView(Context context)
	{
		super(context);
		init();
	}

	public ItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Every constructor calls this, so the paints, paper colour and margin are set before onDraw
	 * runs; onDraw only changes the text size.
	 */
	private void init()
	{
		Resources myResources = getResources();
		marginPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		marginPaint.setColor(myResources.getColor(R.color.notepad_margin));
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(myResources.getColor(R.color.notepad_lines));
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(myResources.getColor(R.color.notepad_text));
		textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint2.setColor(myResources.getColor(R.color.notepad_text2));
		paperColor = myResources.getColor(R.color.notepad_paper);
		margin = myResources.getDimension(R.dimen.notepad_margin);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Later checks override earlier ones: height 30 gives 0.75 and text size 12, height 60
		// gives 1.5 and size 24, height 70 passes both upper checks and ends at 2.0 and size 32,
		// and heights 34 to 54 keep 1.
		float coef=1;
		if (getMeasuredHeight() <=33) coef=0.75f;
		if (getMeasuredHeight() >=55) coef=1.5f;
		if (getMeasuredHeight() >=65) coef=2.0f;
		textPaint.setTextSize(16*coef);
		textPaint2.setTextSize(16*coef);
		canvas.drawColor(paperColor);
		// Drawn at y equal to the measured height, so the rule sits on the row's bottom edge.
		canvas.drawLine(0, getMeasuredHeight(), getMeasuredWidth(), 		getMeasuredHeight(), linePaint);

		// The matching restore at the end undoes both this margin shift and the icon shift below,
		// so nothing carries over to the next draw.
		canvas.save();
		canvas.translate(margin, 0);

		String myString=getText().toString();
		// a leading digit means the text is an index into the work list
		if (myString.charAt(0)>='0' && myString.charAt(0)<='9')
		{
			int n;
			switch (MyApplication.getInstance().getListType())
			{
			case 0:
				n=Integer.parseInt(myString);
				String myString0=MyApplication.getInstance().WLGet(n);
				String sId=MyApplication.getInstance().extract2(myString0,5);
				String sLine1=MyApplication.getInstance().getLine1(myString0,0);
				String sStatus=MyApplication.getInstance().getLine2(myString0,0);
				// Skips the first two characters, the first being the status code used below; this
				// text is drawn as a second row, indented by 16*coef with its baseline at 32*coef.
				String sLine2=sStatus.substring(2);
				canvas.drawText(sLine1,0,16*coef,textPaint);
				canvas.drawText(sLine2,16*coef,32*coef,textPaint2);

				// Cancels the margin so the icon is drawn 2*coef from the left edge. The "X" is
				// placed at 92% of the display width, not the view width.
				canvas.translate(-margin+2*coef,0.75f*coef);
				// the first status character selects the icon
				switch (sStatus.charAt(0))
				{
				case 'R':
					// The recording path joins external storage, the EvvetixWL directory, the
					// current folder and the id taken from field 5.
					File SoundFile1=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/EvvetixWL/"+MyApplication.getInstance().getFolder()+"/izd_"+sId+".caf");
					if(!SoundFile1.exists())
					{
						Bitmap myBitmap3 = BitmapFactory.decodeResource(getResources(),R.drawable.wl_h52);
						canvas.drawBitmap(myBitmap3,0,0,null);
						canvas.drawText("X",0.92f*getResources().getDisplayMetrics().widthPixels,24*coef, textPaint);
						break;
					}
					// an existing recording is shown like 'r'
				case 'r':
					Bitmap myBitmap1 = BitmapFactory.decodeResource(getResources(),R.drawable.wl_h72);
					canvas.drawBitmap(myBitmap1,0,0,null);
					canvas.drawText("X",0.92f*getResources().getDisplayMetrics().widthPixels,24*coef, textPaint);
					break;
				case 'V':
					Bitmap myBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.wl_h56);
					canvas.drawBitmap(myBitmap,0,0,null);
					canvas.drawText("X",0.92f*getResources().getDisplayMetrics().widthPixels,24*coef, textPaint);
					break;
				case 'C':
					File SoundFile2=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/EvvetixWL/"+MyApplication.getInstance().getFolder()+"/izd_"+sId+".caf");
					if(!SoundFile2.exists())
					{
						Bitmap myBitmap4 = BitmapFactory.decodeResource(getResources(),R.drawable.wl_h43);
						canvas.drawBitmap(myBitmap4,0,0,null);
						canvas.drawText("X",0.92f*getResources().getDisplayMetrics().widthPixels,24*coef, textPaint);
					}
					else
					{
						Bitmap myBitmap5 = BitmapFactory.decodeResource(getResources(),R.drawable.wl_h63);
						canvas.drawBitmap(myBitmap5,0,0,null);
						canvas.drawText("X",0.92f*getResources().getDisplayMetrics().widthPixels,24*coef, textPaint);
					}
					break;
				// Uses the same icon as 'C' with an existing recording; any status letter not
				// listed here draws no icon.
				case 'c':
					Bitmap myBitmap2 = BitmapFactory.decodeResource(getResources(),R.drawable.wl_h63);
					canvas.drawBitmap(myBitmap2,0,0,null);
					canvas.drawText("X",0.92f*getResources().getDisplayMetrics().widthPixels,24*coef, textPaint);
					break;
				}
				break;
			case 1:
				n=Integer.parseInt(myString);
				String myString1=MyApplication.getInstance().WLGet(n);
				// Type 1 shows field 3 and type 2 shows field 2; an empty field makes the whole
				// entry string appear instead.
				String sClas=MyApplication.getInstance().extract2(myString1,3);
				if (sClas.equals(""))
				{
					canvas.drawText(myString1,13*coef,24*coef,textPaint);
				}
				else
				{
					canvas.drawText(sClas,13*coef,24*coef,textPaint);
				}
				break;
			case 2:
				n=Integer.parseInt(myString);
				String myString2=MyApplication.getInstance().WLGet(n);
				String sSubj=MyApplication.getInstance().extract2(myString2,2);
				if (sSubj.equals(""))
				{
					canvas.drawText(myString2,13*coef,24*coef,textPaint);
				}
				else
				{
					canvas.drawText(sSubj,13*coef,24*coef,textPaint);
				}
				break;
			case 3:
				n=Integer.parseInt(myString);
				String myString3=MyApplication.getInstance().WLGet(n);
				String sRef="";

				if (sRef.equals(""))
				{
					canvas.drawText(myString3,13*coef,24*coef,textPaint);
				}
				else
				{
					canvas.drawText(sRef,13*coef,24*coef,textPaint);
				}
				break;
			}
		}
		else
		{
			// Text not starting with a digit is drawn unchanged, at the same offset used by list
			// types 1 to 3.
			canvas.drawText(myString,13*coef,24*coef,textPaint);
		}
		canvas.restore();
	}	
}
