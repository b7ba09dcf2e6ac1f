/*
 * Shows a heart-rate reading as a rounded whole number, together with a confidence bar. The
 * constructor inflates the layout into this frame, finds the text and bar children, and creates
 * two reading processors that each receive this view. clearReading and setBpm then update those
 * children. When the layout height is wrap_content, the view measures itself as a square sized
 * from the width.
 */
package com.solnofen.facion.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnofen.facion.algo.ReadingProcessor;

public class HeartbeatReadingView extends FrameLayout {
	private HeartbeatReflectionTextView heartbeatText;
	ConfidenceBarView confidenceBar;

	private ReadingProcessor firstProcessor;
	private ReadingProcessor secondProcessor;
	
  public HeartbeatReadingView(Context context, AttributeSet attrs) {
    super(context, attrs);

   LayoutInflater.from(context).inflate(R.layout.heartbeatreadingview, this, true);


    heartbeatText = (HeartbeatReflectionTextView) findViewById(R.id.heartBeatText);
    heartbeatText.setText("-- ");
    
    Typeface font = FontLoader.loadTypeface(context);
    ((TextView)findViewById(R.id.title)).setTypeface(font);
    
    confidenceBar = (ConfidenceBarView) findViewById(R.id.confidenceBar);
    
    // getFirstProcessor sees the still-null field, builds the processor with this view and stores
    // it, so this assignment re-stores that same object; the same holds for the second processor.
    this.firstProcessor = this.getFirstProcessor();
    this.secondProcessor=this.getSecondProcessor();
  }
  
  public final void clearReading() {
    // Any value not above zero, including the -1 used here, shows the "-- " placeholder.
    setBpm(-1);
    this.confidenceBar.setConfidence(-1.0);
    postInvalidate();
  }

  public final void setBpm(double bpm) {
    if (bpm > 0) {
      // Adding 0.5 before truncating rounds a positive value to the nearest beat, e.g. 72.6
      // becomes 73 and 72.4 becomes 72.
      heartbeatText.setText("" + (int)(0.5 + bpm));
    } else {
      heartbeatText.setText("-- ");
    }
  }

  public final ReadingProcessor getFirstProcessor() {
    if(this.firstProcessor == null) {
      this.firstProcessor = new FirstReadingProcessor(this);
    }
    return this.firstProcessor;
  }
  
  public final ReadingProcessor getSecondProcessor() {
    if(this.secondProcessor == null) {
      this.secondProcessor = new SecondReadingProcessor(this);
    }
    return this.secondProcessor;
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  // Only a wrap_content height takes the square path, where the height spec is ignored and
	  // both sides come from the width size.
	  if (this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
	  {
		// Use the widthMeasureSpec measurements for both dims since we want to create a SQUARE view
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		
		int squareSize = MeasureSpec.getSize(widthMeasureSpec);
	    setMeasuredDimension(squareSize, squareSize);
	  }
	  else
	  {
		  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		  setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				  MeasureSpec.getSize(heightMeasureSpec));
	  }
	}
}
