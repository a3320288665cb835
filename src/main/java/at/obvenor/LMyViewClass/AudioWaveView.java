/*
 * Draws a scrolling graph of recent audio levels taken from an Android Visualizer, either as
 * joined line segments or as vertical bars depending on waveMode. attachVisualizer binds a
 * Visualizer to a MediaPlayer's audio session. Each waveform capture goes to addWaveData, which
 * turns the buffer's first byte into one signed level, pushes it onto the front of samples and
 * invalidates the view. onDraw then calls drawWave, which turns one screen's worth of samples into
 * BarSample geometry spaced barSpacing pixels apart. viewWidth and viewHeight are cached by
 * onLayout and stay 0 until it runs.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

public class AudioWaveView extends View
{
	
    /**
     * Horizontal pixel gap between neighbouring samples; together with viewWidth it caps how many
     * samples are kept and drawn.
     */
    private final int barSpacing = 30;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Rect bounds = new Rect();
	private Paint backgroundPaint = new Paint();
	private Paint overlayPaint = new Paint();
	private Paint strokePaint = new Paint();
	Visualizer visualizer;
   
	/**
	 * Level history with the newest value at index 0; drawWave reads each value as a percentage of
	 * the view height.
	 */
	LinkedList<Integer> samples = new LinkedList<>();
	
	/**
	 * Cleared and rebuilt on every drawWave pass; holds the screen geometry of each drawn sample
	 * in index order.
	 */
	private LinkedList<BarSample> bars = new LinkedList<>();
	
	/**
	 * True joins neighbouring samples with line segments in waveLines; false fills barLines with
	 * one vertical segment per sample.
	 */
	private boolean waveMode = true;
	/**
	 * Count of the newest (leftmost) samples drawn by the first drawLines call; drawWave clamps it
	 * to visibleCount and keeps the clamped value.
	 */
	public int splitIndex = 20;
	
	public Paint primaryPaint = new Paint();
	public Paint secondaryPaint = new Paint();
	public Paint lowerPaint = new Paint();
	public Paint upperPaint = new Paint();
	/**
	 * Offscreen bitmap and its canvas, created once in onDraw at the size of the first canvas
	 * drawn to; drawWave paints on the view's canvas instead.
	 */
	Bitmap bitmap;
	Canvas canvas;
	private byte[] fftData;
	private byte[] waveData;
	private float[] waveLines;
	private float[] barLines;
	/**
	 * visibleCount is the number of samples drawn this frame, pointsPerBar the float slots
	 * reserved per sample in waveLines, and barStride the index step per sample in barLines.
	 */
	private int visibleCount,barStride,pointsPerBar;
	
	public AudioWaveView(Context context) {
        super(context);
        initPaints();
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    boolean capturing =false;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(0,0, getWidth(),getHeight());
        // Both are made only when null, so later size changes do not recreate them.
        if(bitmap==null)
        	bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        if(this.canvas==null)
        this.canvas = new Canvas(bitmap);
        drawWave(canvas);
    }

  
    
    
    private void drawWave(Canvas canvas){
        // Nothing is drawn until addWaveData has delivered at least one sample.
        if(samples.size() == 0)
        {
        	return;
        }
        bars.clear();
        //距离=宽度/柱间距离
        visibleCount = (int)(viewWidth / barSpacing) + 2;
        if (visibleCount > samples.size())
            visibleCount = samples.size();
        // Eight float slots are reserved per sample, but wave mode writes only the first four of
        // each block, one segment as x0, y0, x1, y1.
        pointsPerBar = 8;
        waveLines = new float[pointsPerBar * visibleCount];
        barLines = new float[pointsPerBar * visibleCount];

        for (int i = 0; i < visibleCount; i++)
        {
        	BarSample bar = new BarSample(samples.get(i));
        	bar.x= (int) (i*barSpacing);
        	// Amplitude is read as a percentage of the view height, with integer division
        	// truncating; e.g. amplitude 40 on a 500 px view gives 200 px.
        	bar.scaledHeight = bar.amplitude * viewHeight / 100;	/* scale vertical ratio to bar height */
        	bar.absHeight =  Math.abs(bar.scaledHeight);
        	bar.negHeight =  -Math.abs(bar.scaledHeight);
        	// Y grows downward, so topY sits absHeight above a baseline 5 px above the bottom edge
        	// (height 500, absHeight 200 gives 295), while bottomY lies absHeight below that
        	// baseline.
        	bar.topY =  -bar.absHeight + viewHeight - 5;
        	bar.bottomY =  -bar.negHeight + viewHeight - 5;
        	bars.addLast(bar);
        	if (waveMode)
            {
                // Each segment joins this sample to the one before it (nextX holds index i-1), so
                // the first sample only serves as the far end of the second segment.
                if (i > 0)
                {
                	BarSample nextX = (BarSample) bars.get(i-1);

                    int offset = pointsPerBar * i;
                    waveLines[offset + 0] =bar.x;
                    waveLines[offset + 1] =bar.topY;
                    waveLines[offset + 2] = nextX.x;
                    waveLines[offset + 3] =  nextX.topY;
                }
            }
            else
            {                                                                                    	
                barLines[i*barStride] =  bar.x;
                barLines[i*barStride+ 1] =  bar.topY;
                barLines[i*barStride + 2] =  bar.x;
                barLines[i*barStride+ 3] =  bar.bottomY;
            }
        }
        
        // Keeps both drawLines ranges within the filled arrays when fewer samples are drawn than
        // splitIndex.
        if (splitIndex > visibleCount)
        	splitIndex = visibleCount;
        
      
        if (waveMode)
        {
        	// drawLines counts floats, not points: the first splitIndex blocks of pointsPerBar
        	// floats use primaryPaint and the rest use secondaryPaint.
        	canvas.drawLines(waveLines,0,splitIndex*pointsPerBar,primaryPaint);
        	canvas.drawLines(waveLines,splitIndex*pointsPerBar,(visibleCount-splitIndex)*pointsPerBar,secondaryPaint);
            
        }
        else
        {
        	canvas.drawLines(barLines,0,splitIndex*barStride,lowerPaint);
        	canvas.drawLines(barLines,splitIndex*barStride,(visibleCount-splitIndex)*barStride,lowerPaint);
        }
    }


	/**
	 * Called from both constructors; sets the colours and stroke widths, 5 px for the wave paints
	 * and 15 px for the bar paints.
	 */
	private void initPaints() {
        waveData = null;
        fftData = null;
        backgroundPaint.setColor(Color.argb(122, 255, 255, 255));
        overlayPaint.setColor(Color.argb(238, 255, 255, 255));
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setPathEffect(null);

        strokePaint.setColor(Color.BLUE);
        strokePaint.setStrokeWidth(3.0f);
        
        primaryPaint.setStrokeWidth(5.0f);
        primaryPaint.setColor(0xFFFE2F3F);

        secondaryPaint.setStrokeWidth(5.0f);
        secondaryPaint.setColor(0xFFFE2F3F);
        
        lowerPaint.setStrokeWidth(15.0f);
        lowerPaint.setColor(0xFF901F5F);
        
        upperPaint.setStrokeWidth(15.0f);
        upperPaint.setColor(0xFF901F5F);
    }
	
	 @Override
	 protected void onLayout(boolean changed, int l, int t, int r, int b)
	 {
	        super.onLayout(changed, l, t, r, b);
	        // The cached size feeds both drawWave's scaling and addWaveData's cap on the history
	        // length.
	        viewWidth = getWidth();
	        viewHeight = getHeight();
	 }

	 @Override
	 protected void onDetachedFromWindow()
	 {
	        super.onDetachedFromWindow();
	        // Releases the audio effect when the view leaves its window.
	        releaseVisualizer();
	 }

	 /**
	  * Disables and releases the current Visualizer if one exists, then clears the field so a
	  * later attach starts fresh.
	  */
	 private void releaseVisualizer()
	 {
		 if (visualizer != null) {
			 visualizer.setEnabled(false);
			 visualizer.release();
			 visualizer = null;
		 }
	 }
	 
	 public void attachVisualizer(MediaPlayer mediaPlayer)
	 {
		 	if (mediaPlayer == null) return;
		 	// Any earlier Visualizer is released first, so each view holds at most one.
		 	releaseVisualizer();
		 	visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
		 	// Requests the largest capture size the device allows.
		 	visualizer.setCaptureSize((int) Visualizer.getCaptureSizeRange()[1]);
	        Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener()
	        {
	            @Override
	            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
	            {
	                // Hands the raw waveform buffer to addWaveData, which uses only its first
	                // byte.
	                AudioWaveView.this.addWaveData(bytes);
	            }
	
	            @Override
	            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
	            {
	                // Builds magnitudes in a local array: model[0] from bytes[1], then eight
	                // values from the real and imaginary pairs in bytes[2..17] via hypot.
	                byte[] model = new byte[bytes.length / 2 + 1];
	                model[0] = (byte) Math.abs(bytes[1]);
	                int j = 1;
	                for (int i = 2; i < 18; ) {
	                    model[j] = (byte) Math.hypot(bytes[i], bytes[i + 1]);
	                    i += 2;
	                    j += 1;
	                }
	            }
	        };
	
	        visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
	        // The callback rate is half the maximum, and the two true flags ask for both waveform
	        // and FFT captures.
	        visualizer.setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate() / 2, true, true);
	        visualizer.setEnabled(true);
	 }
	 
	 public void disableVisualizer()
	 {
		visualizer.setEnabled(false);
	 }
	 public void enableVisualizer()
	 {
		visualizer.setEnabled(true);
	 }
	

    /**
     * Maps the first byte to a signed level. A byte b from 0 to 127 gives (128 - b) / 1.5, e.g. 64
     * gives 42. A negative b gives -(b + 128) / 1.5, e.g. -64 gives -42. Results fall in about
     * -84..85.
     */
    public void addWaveData(byte[] a_data)
    {
        int waveSample = a_data[0];
        if (waveSample < 0)
        {
            waveSample += 128;
            waveSample =  (int) (-waveSample / 1.5);
        }
        else
            waveSample =  (int) ((128 - waveSample) / 1.5);

        // The cap is one screen plus two entries. Once the list exceeds it, the oldest (last)
        // entry is dropped before the new one is added, so the list settles at the cap plus one.
        if (samples.size() > (viewWidth / barSpacing) + 2)
        	samples.removeLast();
        samples.addFirst(waveSample);	/* newest sample first */
        invalidate();
    }
    
   
    /**
     * Per-sample geometry built by drawWave; absHeight and negHeight are the magnitude and its
     * negation, so topY and bottomY sit at equal distances on either side of the baseline.
     */
    class BarSample{
    	int x;	/* x position on screen */
    	int amplitude;	/* height of bar from sample data */
    	int scaledHeight;/* version of height scaled to screen size */
    	int absHeight;
    	int negHeight;
    	int topY;	/* y of the bar's top on screen */
    	int bottomY;
    	public BarSample(int amp){amplitude=amp;};
    }
}
