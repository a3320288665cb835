/*
 * Draws the current drawable through a BitmapShader clipped to one of three shapes: shapeType 0 is
 * a circle, 1 (the default) a rounded rectangle, and 2 an oval. onMeasure squares the view for the
 * circle, onSizeChanged sets the drawing rect inset by padding, and onDraw rebuilds the shader on
 * every frame before filling the shape. Corner radii are based on density and, with the bottomOnly
 * attribute, limited to the two bottom corners. ImageView's own onDraw is never called.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import at.obvenor.R;

/**
 * 实现可以自定义圆角和圆形的ImageView，目前只能作用画在画布上的图片
 * 示例：
 *   <at.obvenor.LMyViewClass.RoundAngleImageView
 *       android:layout_width="wrap_content"
 *       android:layout_height="60dp"
 *       app:bottomOnly="true"//只展示底部圆角
 *       android:layout_margin="20dp"
 *       android:src="@drawable/ic_delete_red_24dp"/>
 */
public class RoundAngleImageView extends AppCompatImageView {

    //矩形边界
    private RectF rect;
    //画圆笔
    private Paint paint;
    //图片缩放matrix
    private Matrix matrix;
    //画圆角效果
    private BitmapShader shader;
    //view measuredSize
    private int measuredSize;
    //圆角半径
    private int roundRadius;
    /**
     * Read from the layout in the constructor before initPaint, which uses it to pick the corners
     * to round.
     */
    private boolean bottomOnly = false;//底部圆角(上面为0)

    //各角的圆角半径
    private float[] radii = {
            0, 0, //左上
            0, 0,  //右上
            10, 10, //右下
            10, 10 //左下
    };
    //圆形
    private int radius;
    //图片样式(圆形,圆角矩形，椭圆)
    private int shapeType = 1;
    //内边距
    private int padding = 0;

    public RoundAngleImageView(Context context) {
        this(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //获取自定布局属性
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
        // Index 0 of the RoundAngleImageView styleable is taken as bottomOnly; this has to precede
        // initPaint, or all four corners would be rounded.
        bottomOnly = ta.getBoolean(0, false);
        initPaint(context);
    }

    /**
     * 初始化画笔
     */
    private void initPaint(Context context){
        //抗锯齿
        paint = new Paint();
        paint.setAntiAlias(true);
        //缩放矩阵
        matrix = new Matrix();
        //默认圆角弧度
        roundRadius = 5;

        DisplayMetrics dm = new DisplayMetrics();
        // Corner radius in px is density × roundRadius − 2. For example, at density 3 with the
        // default 5, each rounded corner is 13 px. setRoundRadius recomputes them.
        float px = context.getResources().getDisplayMetrics().density;
        // Pairs are the x and y radii per corner in the order top-left, top-right, bottom-right,
        // bottom-left, so indices 4 to 7 are the bottom corners and the top ones stay 0.
        if (bottomOnly) {
            for (int i = 4; i< 8; i++) {
                radii[i] = px * roundRadius - 2;
            }
        } else {
            for (int i = 0; i< 8; i++) {
                radii[i] = px * roundRadius - 2;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //计算最小的边长
        if (shapeType == 0){
            // For the circle the smaller side wins: a 200×120 measurement becomes 120×120 with
            // radius 60.
            measuredSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
            //得到半径
            radius = measuredSize / 2;
            //设置控件大小
            setMeasuredDimension(measuredSize, measuredSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //获取Drawable
        Drawable drawable = getDrawable();
        // Without a drawable no shape is drawn.
        if (drawable == null){
            return;
        }
        //设置缩放规则,和bitmapShader (随view大小变化)
        updateShader();

        // The circle is drawn at (radius, radius) over the squared view; padding does not apply to
        // it.
        if (shapeType == 0){
            //画圆圈
            canvas.drawCircle(radius, radius, radius, paint);

        }else if (shapeType == 1){ //圆角矩形
            paint.setColor(Color.RED);//如果想画一个圆角矩形，这里指定一个颜色
            Path path = new Path();
            // The canvas is clipped to the rounded path and then filled with the shader paint, so
            // the bitmap shows only inside the rounded area.
            path.addRoundRect(rect, radii, Path.Direction.CW);
            canvas.clipPath(path);
            canvas.drawPaint(paint);
        }
        else if (shapeType == 2){
            //画椭圆
            canvas.drawOval(rect, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // rect is built only here and in setPadding, so it exists from the first size change on;
        // shapes 1 and 2 draw with it.
        super.onSizeChanged(w, h, oldw, oldh);
        //圆角矩形的区域
        rect = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
    }

    /**
     * 更新bitmapShader设置
     */
    private void updateShader() {
        //获取drawable
        Drawable drawable = getDrawable();
        if (drawable == null){
            return;
        }
        //转为bitmap
        Bitmap bitmap = toBitmap(drawable);
        if (bitmap == null) return;
        //设置bitmapShader
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        //对图片进行缩放
        float scale = 1.0f;
        if (shapeType == 0){
            //对圆形图片的缩放
            int bitmapSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // For the circle, the bitmap's shorter side is stretched to the measured size: size
            // 120 with a 60×80 bitmap gives scale 2.
            scale = measuredSize * 1.0f / bitmapSize;
        }else if (shapeType == 1 || shapeType == 2){
            //圆角矩形图片或者椭圆图片的缩放
            //比较计算缩放比例
            float scaleX = getWidth() * 1.0f / bitmap.getWidth();
            float scaleY = getHeight() * 1.0f / bitmap.getHeight();
            // The larger factor makes the bitmap cover the view: a 200×100 view with a 100×100
            // bitmap gives max(2, 1) = 2, a 200×200 image whose lower half falls outside.
            scale = Math.max(scaleX, scaleY);
        }
        //缩放图片(向内放大),否则坐标系原点在original bitmap的左上角，当原图比控件小时，不填充整个控件，填充不满；
        //这里未考虑scaleType
        matrix.setScale(scale, scale);
        //为着色器设置缩放矩阵
        shader.setLocalMatrix(matrix);
        //画笔设置渲染器
        paint.setShader(shader);
    }


    /**
     * 这里的原理是 通过新建一个bitmap， 将原图片的信息吸到这个bitmap中
     * @param drawable drawable
     * @return bitmap
     */
    private Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable returns its own bitmap. Any other drawable is rendered into a new
        // ARGB_8888 bitmap at its intrinsic size on every call, so it needs a positive intrinsic
        // width and height for createBitmap.
        if (drawable instanceof BitmapDrawable){
            BitmapDrawable bd = (BitmapDrawable) drawable;
            return bd.getBitmap();
        }else { //xml 设置Background为vector vectorDrawable
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            //建立bitmap
            Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
            //画绘图类
            Canvas canvas = new Canvas(bitmap);
            //吸色
            drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);

            drawable.draw(canvas);
            return bitmap;
        }
    }

    public int getType() {
        return shapeType;
    }

    /**
     * Values other than 0, 1 and 2 draw no shape at all.
     */
    public void setType(int type) {
        if (shapeType != type) {
            shapeType = type;
            // The circle's size and radius come from onMeasure, so a new shape needs a new layout.
            requestLayout();
            invalidate();
        }
    }

    /**
     * This one-argument overload only insets rect for the rounded rectangle and the oval; View's
     * own padding and the circle are unaffected.
     */
    public void setPadding(int p) {
        padding = p;
        rect = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
        invalidate(); // Redraw
    }

    public int getRoundRadius() {
        return roundRadius;
    }

    public void setRoundRadius(int r) {
        // Uses the same formula and corner choice as initPaint; an unchanged value skips the
        // redraw.
        if (roundRadius != r) {
            roundRadius = r;
            float px = getResources().getDisplayMetrics().density;
            for (int i = bottomOnly ? 4 : 0; i < 8; i++) {
                radii[i] = px * roundRadius - 2;
            }
            invalidate();

        }
    }
}
