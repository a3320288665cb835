/*
 * Renders short text strings with OpenGL ES 2.0 by drawing each character as a textured quad cut
 * from a glyph atlas. The constructor compiles the shader program. It also rasterizes printable
 * ASCII plus eleven CJK characters into a 1024x1024 bitmap when the cell size is in range, and
 * records each cell's texture coordinates. createTexture then uploads that bitmap and has to run
 * before any drawing. Each drawText or drawTextMirrored call picks a layout method that turns
 * pixel positions into normalized device coordinates for two triangles per character, while
 * updateTextBuffer writes matching texture coordinates in the same vertex order. The constructor
 * and the draw methods issue GL calls, so they need the thread that holds a current GL context.
 */
package at.obvenor.Lvideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import at.obvenor.MyApplication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the GL program handles, the glyph atlas with per-cell texture coordinates, and reusable
 * vertex arrays; one instance serves the single view size given to its constructor.
 */
public class TextOverlay {

    /**
     * Multiplies each position by uMVPMatrix and forwards its texture coordinate unchanged;
     * positions arrive as 2-float vectors, and GL fills the missing z and w with 0 and 1.
     */
    private final String vertexShaderCode = "uniform mat4 uMVPMatrix;\n"
            +  "attribute vec4 vPosition;\n"
            + "attribute vec2 vCoordinate;\n"

            + "\n"
            + "varying vec2 aCoordinate;\n"
            + "\n"
            + "void main(){\n"
            + "    gl_Position=uMVPMatrix * vPosition;\n"
            + "    aCoordinate=vCoordinate;\n"
            + "}";

    /**
     * Outputs the atlas texel as is, so the colour and alpha baked into the bitmap by the paint
     * and its shadow are what the blend function in the draw methods works with.
     */
    private final String fragmentShaderCode = "precision mediump float;\n"

            + "\n"
            + "uniform sampler2D vTexture;\n"
            + "varying vec2 aCoordinate;\n"
            + "\n"
            + "void main(){\n"
            + "    gl_FragColor=texture2D(vTexture,aCoordinate);\n"
            + "}";

    /**
     * Positions for the current text, rebuilt by each layoutRot method: two floats per vertex, six
     * vertices per character.
     */
    private FloatBuffer vertexBuffer; //(顶点buffer)
    /**
     * Texture coordinates rebuilt by updateTextBuffer, in the same six-vertex order per character
     * as vertexBuffer.
     */
    private FloatBuffer texCoordBuffer; //(文理buffer)
    private int program; //(主程序)
    /**
     * Attribute and uniform locations looked up once by initProgram after linking; a name the
     * linker did not keep active yields -1.
     */
    private int posHandle; //(顶点数据句柄)
    private int texCoordHandle; //(文理数据句柄)
    private int textureHandle; //(文理数据句柄)
    private int mvpHandle; //(矩阵投影句柄)

    private float []baseVertices={
            -1f,0.9f,
            -1f,0.6917f,
            0.111f,0.6917f,
            0.111f,0.9f,
    };
    final private float alternateVertices[]={
            -1f,0.9f,
            -1f,0.6222f,
            0.1111f,0.6222f,
            0.111f,0.9f,
    };

    final private float[] texCoords={
            0.0f,0.0f,
            0.0f,1.0f,
            1.0f,1.0f,
            1.0f,0.0f,
    };
    /**
     * Factor from the 1080-pixel-wide design space used by the layout methods to real view pixels,
     * set in the constructor.
     */
    private float scale=0;
    /**
     * Identity, so the NDC positions computed by fillQuad reach gl_Position unchanged.
     */
    private float[] mvpMatrix={
    1,0,0,0,
            0,1,0,0,
            0,0,1,0,
            0,0,0,1,};//矩阵

    /**
     * Room for 12 glyphs. Each glyph is two triangles of three 2-float vertices, which is 12
     * floats, and 12 x 12 = 144. quadBuffer and textVertices start at this size and grow when a
     * longer text is laid out.
     */
    private final int vertexCount=144;

    int reserved1=0,reserved2=0;

    /**
     * Scratch array for texture coordinates; ensureCapacity only ever grows it, so after a longer
     * text it holds stale floats past the current one, which the draw count leaves out.
     */
    float[] textVertices=new float[vertexCount];


    /**
     * Target size in pixels that fillQuad normalizes against; the constructor replaces these
     * defaults with its arguments.
     */
    private int viewWidth=1080;
    private int viewHeight=1920;


    /**
     * Needs a current GL context because initProgram compiles shaders here; loadFont only builds
     * the atlas bitmap, so createTexture must still be called before drawing.
     */
    public TextOverlay(int width,int height) {


        this.viewWidth=width;
        this.viewHeight=height;

        // Example: width 720 gives scale 0.6667, so a 44-pixel design glyph is drawn
        // (int)(44*0.6667) = 29 view pixels wide.
        scale=(float)width/1080f;

        // Square views scale against 1440 instead, so a 1080x1080 view gets 0.75 rather than 1.0.
        if (width==height){
            scale=(float)width/1440f;

        }

        initProgram();


        // One width per ASCII atlas cell 0..95: the 95 printable characters plus a second space.
        charWidths=new float[96];

        // Font size 40 with 2 pixels of padding on each side of every cell.
        loadFont(40,2,2);

    }

    /**
     * glVertexAttribPointer reads client-side arrays only from direct buffers in native byte
     * order; the position is reset to 0 so GL reads from the first float. Each call allocates a
     * new buffer.
     */
    public FloatBuffer toFloatBuffer(float[] a)  {
        ByteBuffer mbb = ByteBuffer.allocateDirect(4 * a.length);
        mbb.order(ByteOrder.nativeOrder());
        FloatBuffer b = mbb.asFloatBuffer();
        b.put(a);
        b.position(0);
        return b;
    }

    /**
     * Same allocation as toFloatBuffer; used for the texture-coordinate buffer.
     */
    public FloatBuffer toFloatBufferCopy(float[] a){
        ByteBuffer mbb=ByteBuffer.allocateDirect(4 *a.length);
        mbb.order(ByteOrder.nativeOrder());
        FloatBuffer b=mbb.asFloatBuffer();
        b.put(a);
        b.position(0);
        return b;
    }

    /**
     * Compiles both shaders, links, checks the link status and then caches the attribute and
     * uniform locations. A link failure deletes the program and throws with the GL info log. After
     * a good link the shaders are deleted, which only flags them; the program keeps the compiled
     * code.
     */
    public void initProgram(){
        //编译顶点着色器和片段着色器
        int vertexShader=compileShader(GLES20.GL_VERTEX_SHADER,vertexShaderCode);
        int fragmentShader=compileShader(GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);



        //创建空的openGL ES 程序



        program= GLES20.glCreateProgram();



        //将顶点着色器添加到程序中
        GLES20.glAttachShader(program, vertexShader);

        //将片段着色添加到程序中
        GLES20.glAttachShader(program, fragmentShader);

        //创建可执行OpenGL ES 程序
        GLES20.glLinkProgram(program);



        /*
        验证openGL链接程序
         */

        final   int[] linkStatus=new int[1];
        GLES20.glGetProgramiv(program,GLES20.GL_LINK_STATUS,linkStatus,0);
        if (linkStatus[0] == 0)
        {
            String linkLog = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Error linking program: " + linkLog);
        }


        //shader链接好后可以删除
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);



        //得到顶点指令 数据变量指针
        posHandle=GLES20.glGetAttribLocation(program,"vPosition");
        texCoordHandle=GLES20.glGetAttribLocation(program,"vCoordinate");
        textureHandle=GLES20.glGetUniformLocation(program,"vTexture");
        mvpHandle=GLES20.glGetUniformLocation(program,"uMVPMatrix");
    }


    /*
    * 编译 顶点 片段 openGL程序着色器
    *
     */
    public static int compileShader(int typ, String shaderCode){
        //创建 顶点 或者片段着色器  类型取决于 typ
        final int shader=GLES20.glCreateShader(typ);

        //将源代码添加到创建的 着色器中
        GLES20.glShaderSource(shader,shaderCode);
        GLES20.glCompileShader(shader);

        final int[] compileStatus=new int[1];

        // On a failed compile the shader is deleted and 0 is returned; GL never hands out 0 as a
        // shader name, so it serves as the failure value.
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        //若编译失败则删除此 着色器
        if (compileStatus[0] == 0) {



            GLES20.glDeleteShader(shader);
            return  0;
        }else {


            return shader;
        }

    }

    //-------------------------
    //测量字符宽度
    final float charWidths[] ;

    /**
     * Padding in atlas pixels added on each side of a glyph when sizing cells; set by loadFont.
     */
    int paddingX =0, paddingY=0;
    /**
     * Font metrics in pixels from loadFont, rounded up; descent places the baseline so that
     * descenders stay inside the cell.
     */
    float  textLineHeight =0, ascent=0, descent=0;
    /**
     * GL texture name of the atlas; -1 until createTexture uploads it, and failed createTexture
     * calls leave it unchanged.
     */
    int textureId=-1;
    int atlasSize=0;
    float  maxCharWidth=0, baseLineHeight=0;
    /**
     * Size of one ASCII atlas cell in pixels: widest glyph or line height plus padding on both
     * sides.
     */
    int cellWidth=0, cellHeight=0;
    int charsPerRow=0;
    int rows=0;
    private Bitmap atlasBitmap;

    float overlayScaleX =1.0f;
    float overlayScaleY =1.0f;
    float overlayRotation=0; //in degrees

    /**
     * Texture coordinates per glyph index as returned by getGlyphIndex: rows 0..95 for ASCII
     * cells, 96..106 for the CJK cells. Rows never filled stay zero, and all rows stay zero if
     * loadFont returns before building the atlas.
     */
    float[][] glyphUvs=new float[120][8];

    /**
     * Scratch array of positions filled by the layout methods; like textVertices it only grows.
     */
    float[] quadBuffer=new float[144];

    /**
     * Example: a 15-character string needs 180 floats, so both arrays are reallocated from 144 to
     * 180 floats and shorter strings later reuse them. Reallocation discards the earlier contents.
     */
    private void ensureCapacity(int glyphs) {
        if (quadBuffer.length < glyphs * 12) {
            quadBuffer = new float[glyphs * 12];
        }
        if (textVertices.length < glyphs * 12) {
            textVertices = new float[glyphs * 12];
        }
    }

    // Fills two triangles (12 floats) for a w x h rectangle at (x, y) in view pixels,
    // converted to normalized device coordinates; the vertex order depends on rot.
    public void fillQuad(float[] quad, int rot, int startIndex, int viewW, int viewH,
                         float x, float y, int w, int h) {
        // Each corner goes from top-left-origin pixels to NDC: x maps to (x - W/2)/(W/2) and y to
        // (H/2 - y)/(H/2), which flips y to point up. The four branches per corner all reduce to
        // these two formulas. With W=1080, H=1920, x=270 and y=480 the top-left corner becomes
        // (-0.5, 0.5). W/2 and H/2 use integer division.
        float tlx, tly, trx, try_;
        float brx, bry, blx, bly;

        // Transformed coordinates for (top-left x, top-left y)
        if (x <= viewW/2 && y <= viewH/2) {
            tlx = -(viewW/2 - x)/(float)(viewW/2);
            tly = (viewH/2 - y)/(float)(viewH/2);

        } else if (x <= viewW/2 && y > viewH/2) {
            tlx = -(viewW/2 - x)/(float)(viewW/2);
            tly = -(y - viewH /2)/(float)(viewH /2);

        } else if (x > viewW/2 && y <= viewH/2) {
            tly= (viewH/2 - y)/(float)(viewH/2);
            tlx =(x - viewW/2)/(float)(viewW /2);
        } else if (x > viewW / 2 && y > viewH/2) {
            tlx = (x - viewW/2)/(float)(viewW/2);
            tly = -(y - viewH/2)/(float)(viewH/2);

        }else {
            // Reachable only when x or y is NaN, since the four branches above cover every other
            // pair.
            tlx=0;
            tly=0;
        }

        // Transformed coordinates for (bottom-left x, bottom-left y)
        int newY = (int)(y + h);

        // The int casts of y + h and x + w cut the bottom and right edges to whole pixels, while
        // the top-left corner keeps its fraction.
        if (x <= viewW/2 && newY <= viewH/2) {
            blx = -(viewW/2 - x)/(float)(viewW/2);
            bly = (viewH/2 - newY)/(float)(viewH/2);
        } else if (x <= viewW/2 && newY > viewH/2) {
            blx = -(viewW/2 - x)/(float)(viewW/2);
            bly = -(newY - viewH/2)/(float)(viewH/2);
        } else if (x > viewW/2 && newY <= viewH/2) {
            blx = (x - viewW/2)/(float)(viewW/2);
            bly = (viewH/2 - newY)/(float)(viewH/2);
        } else if (x > viewW / 2 && newY > viewH/2) {
            blx = (x - viewW/2)/(float)(viewW/2);
            bly = -(newY - viewH/2)/(float)(viewH/2);
        }else {
            blx=0;
            bly=0;
        }




        // Transformed coordinates for (top-right x, top-right y)
        int newX = (int)(x + w);
        if (newX <= viewW/2 && y <= viewH/2) {
            trx = -(viewW/2 - newX)/(float)(viewW/2);
            try_ = (viewH/2 - y)/(float)(viewH/2);
        } else if (newX <= viewW/2 && y > viewH/2) {
            trx = -(viewW/2 - newX)/(float)(viewW/2);
            try_ = -(y - viewH/2)/(float)(viewH/2);
        } else if (newX > viewW/2 && y <= viewH/2) {
            trx = (newX - viewW/2)/(float)(viewW/2);
            try_ = (viewH/2 - y)/(float)(viewH/2);
        } else if (newX > viewW/2 && y > viewH/2) {
            trx = (newX - viewW/2)/(float)(viewW/2);
            try_ = -(y - viewH/2)/(float)(viewH/2);
        }else {
            trx=0;
            try_=0;
        }

        // Transformed coordinates for (bottom-right x, bottom-right y)
        if (newX <= viewW /2 && newY <= viewH/2) {
            brx = -(viewW/2 - newX)/(float)(viewW/2);
            bry = (viewH/2 - newY)/(float)(viewH/2);
        } else if (newX <= viewW/2 && newY > viewH/2) {
            brx = -(viewW/2 - newX)/(float)(viewW/2);
            bry = -(newY - viewH/2)/(float)(viewH/2);
        } else if (newX > viewW / 2 && newY <= viewH/2) {
            brx = (newX - viewW/2)/(float)(viewW/2);
            bry = (viewH/2 - newY)/(float)(viewH/2);
        } else if (newX > viewW/2 && newY > viewH/2) {
            brx = (newX - viewW/2)/(float)(viewW/2);
            bry = -(newY - viewH/2)/(float)(viewH/2);
        }else {
            brx=0;
            bry=0;
        }

        // Each case writes two triangles that share two corners. updateTextBuffer puts the glyph's
        // bottom-left, top-left, bottom-right, top-left, bottom-right and top-right UVs into the
        // same six slots. rot 0 puts those at the matching screen corners, so the glyph stands
        // upright.
        if (rot == 0) {
            quad[startIndex] = blx;
            quad[startIndex + 1] = bly;
            quad[startIndex + 2] = tlx;
            quad[startIndex + 3] = tly;
            quad[startIndex + 4] = brx;
            quad[startIndex + 5] = bry;
            quad[startIndex + 6] = tlx;
            quad[startIndex + 7] = tly;
            quad[startIndex + 8] = brx;
            quad[startIndex + 9] = bry;
            quad[startIndex + 10] = trx;
            quad[startIndex + 11] = try_;

        }
        else if (rot == 1) {
            // rot 1: the glyph's top edge lands on the rectangle's right side, a quarter turn
            // clockwise; layoutRot0 swaps the box width and height to suit it.
            quad[startIndex] = tlx;
            quad[startIndex + 1] = tly;
            quad[startIndex + 2] = trx;
            quad[startIndex + 3] = try_;
            quad[startIndex + 4] = blx;
            quad[startIndex + 5] = bly;
            quad[startIndex + 6] = trx;
            quad[startIndex + 7] = try_;
            quad[startIndex + 8] = blx;
            quad[startIndex + 9] = bly;
            quad[startIndex + 10] = brx;
            quad[startIndex + 11] = bry;
        } else if (rot == 2) {
            // rot 2: the glyph's top edge lands on the rectangle's left side, a quarter turn
            // counterclockwise.
            quad[startIndex] = brx;
            quad[startIndex + 1] = bry;
            quad[startIndex + 2] = blx;
            quad[startIndex + 3] = bly;
            quad[startIndex + 4] = trx;
            quad[startIndex + 5] = try_;
            quad[startIndex + 6] = blx;
            quad[startIndex + 7] = bly;
            quad[startIndex + 8] = trx;
            quad[startIndex + 9] = try_;
            quad[startIndex + 10] = tlx;
            quad[startIndex + 11] = tly;

        } else {
            // Any other rot, 3 as used by layoutRot270: the glyph is turned half around, with its
            // top edge at the bottom.
            quad[startIndex] = trx;
            quad[startIndex + 1] = try_;
            quad[startIndex + 2] = brx;
            quad[startIndex + 3] = bry;
            quad[startIndex + 4] = tlx;
            quad[startIndex + 5] = tly;
            quad[startIndex + 6] = brx;
            quad[startIndex + 7] = bry;
            quad[startIndex + 8] = tlx;
            quad[startIndex + 9] = tly;
            quad[startIndex + 10] = blx;
            quad[startIndex + 11] = bly;

        }

    }



    // Computes the texture coordinates for the rectangle starting from (x, y) with size (w, h).
    public float[] computeQuadUv(int texWidth, int texHeight, float x, float y, int w, int h) {
        // Example with a 1024 texture, x=52, y=51, w=26, h=51: s runs from 0.0508 to 0.0762 and t
        // from 0.0498 to 0.0996, with the end values cut to whole pixels before dividing. The
        // output order is top-left, bottom-left, bottom-right, top-right, with t growing downward
        // as bitmap rows do, and updateTextBuffer relies on exactly this order.
        float[] uvCoords = new float[8];

        float startX = x / (float)texWidth;
        float startY = y / (float)texHeight;
        float endX = (int)(x + w) / (float)texWidth;
        float endY = (int)(y + h)/ (float)texHeight;

        // Origin's relative position is the upper left corner.
        uvCoords[0] = startX;
        uvCoords[1] = startY;
        uvCoords[2] = startX;
        uvCoords[3] = endY;
        uvCoords[4] = endX;
        uvCoords[5] = endY;
        uvCoords[6] = endX;
        uvCoords[7] = startY;

        return uvCoords;
    }

    // Measures width of each glyph in provided font and draws the glyph atlas
    public void loadFont(int fontSize, int fontPadX, int fontPadY) {



        // The fonts load from the app's assets through MyApplication's context: the first for
        // ASCII cells, the second for the CJK cells.
        paddingX = fontPadX;
        paddingY = fontPadY;

        final Typeface tf = Typeface.createFromAsset(MyApplication.getContext().getAssets(), "DroidSans.ttf");
        final Typeface weektf = Typeface.createFromAsset(MyApplication.getContext().getAssets(), "DroidSansFallback.ttf");


        Paint textPaint = new Paint();

        textPaint.setAntiAlias(true);
        // The shadow is drawn into the bitmap, so its offset and colour become part of each
        // glyph's texels.
        textPaint.setShadowLayer(3.0f, 1.0f, 1.0f, Color.DKGRAY);
        textPaint.setTextSize(fontSize);
        // Alpha 0xA0 makes the text translucent; the fragment shader keeps this alpha for the
        // blend function to use.
        textPaint.setColor(0xA0FFFFFF);
        textPaint.setTypeface(tf);



        // Get font metrics
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The line height spans the font's top to bottom, so any glyph fits vertically in a cell.
        textLineHeight = (float)Math.ceil(Math.abs(fm.bottom) + Math.abs(fm.top));
        ascent = (float)Math.ceil(Math.abs(fm.ascent));
        descent = (float)Math.ceil(Math.abs(fm.descent));

        // Measure each glyph's width from space ' ' to tilde '~' in ASCII
        char[] at=new char[2];
        baseLineHeight = 0;
        maxCharWidth = 0;
        int offset=0;
        float[] width=new float[2];
        // Fills charWidths[0..94] for codes 32..126; the largest width sets the cell width.
        for(char a=32;a<=126;a++){

          at[0]=a;

            textPaint.getTextWidths(at, 0, 1, width);
            charWidths[offset]=width[0];

            if (charWidths[offset]> maxCharWidth) {
                maxCharWidth = charWidths[offset];
            }
            offset++;


        }
// A second space goes in slot 95, the slot getGlyphIndex gives character 127.
at[0]=32;
        textPaint.getTextWidths(at, 0, 1, width);
        charWidths[offset]=width[0];

        if (charWidths[offset]> maxCharWidth) {
            maxCharWidth = charWidths[offset];
        }



        // Get base line height in pixel
        baseLineHeight = textLineHeight;

        // Compute cell's width and height in pixel
        cellWidth = ((int) maxCharWidth + 2 * paddingX);
        // Example: a widest glyph of 24.7 pixels and a line height of 48 give cells of 24+4 = 28
        // by 48+4 = 52 pixels.
        cellHeight = ((int) baseLineHeight + 2 * paddingY);

        // Only build the atlas for a reasonable cell size
        int maxDim= (cellWidth > cellHeight) ? cellWidth: cellHeight;
        // Cells under 6 or over 180 pixels skip the atlas entirely. Called from the constructor,
        // this leaves atlasBitmap null, so createTexture returns 0 and glyphUvs keeps its zeros.
        if (maxDim < 6 || maxDim > 180) {

            return;
        }

        atlasSize=1024;
        atlasBitmap = Bitmap.createBitmap(atlasSize, atlasSize, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(atlasBitmap);
        // Cleared to fully transparent so that only glyph pixels show through under alpha
        // blending.
        atlasBitmap.eraseColor(0x00000000);

        charsPerRow = atlasSize / cellWidth;
        rows = (int)Math.ceil(96.0f / charsPerRow);

        float xOffset = paddingX;
        // Baseline of the first row sits one pixel, the descent and the padding above the cell
        // bottom, so descenders stay within the cell; each later row moves it down by cellHeight.
        float yOffset = cellHeight-1-descent-paddingY;

        for(char a=32;a<=126;a++){
            at[0]=a;
            canvas.drawText(at,0, 1, xOffset, yOffset, textPaint);
            xOffset += cellWidth;


            // Wraps before a cell would cross the right edge. With x = xOffset - paddingX this is
            // the same test as x + cellWidth > atlasSize in the texture-coordinate loops below,
            // which keeps each drawn glyph and its UV rectangle in the same cell. With 28-pixel
            // cells a row holds 36 cells, since a 37th would end at 1036.
            if (xOffset + cellWidth - paddingX > atlasSize) {
                xOffset = paddingX;
                yOffset = yOffset + cellHeight;
            }


        }

        //画入一个空格
        at[0]=32;
        // Cell 95, matching slot 95 in charWidths.
        canvas.drawText(at,0, 1, xOffset, yOffset, textPaint);
        xOffset += cellWidth ;
        if (xOffset + cellWidth - paddingX > atlasSize) {
            xOffset = paddingX;
            yOffset = yOffset + cellHeight;
        }

        //画入日期
List<String> weelarray=new ArrayList<>();
        // Order here must match getGlyphIndex, which maps these characters to 96..106 in the same
        // sequence.
        weelarray.add("星");
        weelarray.add("期");
        weelarray.add("一");
        weelarray.add("二");
        weelarray.add("三");
        weelarray.add("四");
        weelarray.add("五");
        weelarray.add("六");
        weelarray.add("日");
        weelarray.add("年");
        weelarray.add("月");

        //特殊字符宽度调整
        cellWidth+=10;
        // The CJK cells are 10 pixels wider than ASCII cells and use the fallback typeface. The
        // drawing loop and the CJK UV loop both use this widened width, so their positions still
        // agree.
        textPaint.setTypeface(weektf);

        for(int i = 0; i < weelarray.size(); i++) {

            // Draws the substring from 0 to 1, the single character, at the current cell's
            // baseline.
            canvas.drawText(weelarray.get(i),0,1, xOffset, yOffset, textPaint);

            xOffset += cellWidth;

            if (xOffset + cellWidth - paddingX > atlasSize) {
                xOffset = paddingX;
                yOffset = yOffset + cellHeight;
            }


        }

        // Restored so that the ASCII UV loop uses the narrower width the ASCII cells were drawn
        // with.
        cellWidth=cellWidth-10;

    // x and y are in atlas pixels from the cell's top-left corner, without the padding offset used
    // for drawing, so each UV rectangle covers the whole cell including its padding.
    float x=0,y=0;

        // Compute texture coordinates of each glyph cell in the atlas
        for(int i = 0; i < 96; i++) {

            glyphUvs[i] = computeQuadUv(atlasSize, atlasSize, x, y, cellWidth, cellHeight);

            x += cellWidth;
            if (x + cellWidth > atlasSize) {
                y += cellHeight;
                x = 0;
            }
        }

        cellWidth+=10;


        for(int i = 0; i < weelarray.size(); i++) {

            // Fills rows 96..106 of glyphUvs.
            glyphUvs[i+96] = computeQuadUv(atlasSize, atlasSize, x, y, cellWidth, cellHeight);

            x += cellWidth;
            if (x + cellWidth > atlasSize) {
                y += cellHeight;
                x = 0;
            }
        }

    }

    /*
    bitmap转gl纹理
     */

    public int createTexture(){

        // Must run on the GL thread after loadFont. It returns 0, without touching textureId, when
        // GL hands out no texture name or the atlas was never built.
        int[] texture=new int[1];

        GLES20.glGenTextures(1, texture, 0);
        if (texture[0] == 0) {

            return 0;
        }

        if (atlasBitmap == null) {

            GLES20.glDeleteTextures(1, texture, 0);
            return 0;
        }


        // Bind to the texture in OpenGL
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);

        // Set filtering
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        // Nearest for minification, linear for magnification and no mipmaps, so level 0 alone
        // makes the texture complete.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Set wrapping mode  s=x ,t=y
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        // Clamping stops sampling at a cell on the atlas border from wrapping to the opposite
        // side.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, atlasBitmap, 0);

        // Unbinds after the upload; the draw methods bind textureId again each time they draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);
        textureId=texture[0];
return texture[0];
    }

    /**
     * orient is in degrees: 90 lays text out upright through layoutRot90, and so does 270 when
     * front is set. Any other value skips layout and reuses vertexBuffer from the previous call.
     * textureId must already hold the texture from createTexture. Blending is left enabled and the
     * program left bound afterwards.
     */
    public void  drawText(String text,int x,int y,int orient,boolean front){
        boolean mirror=front;


        if (orient==90){
            layoutRot90(text,x,y);

        }
        else if (orient==270){
            if (mirror){
                layoutRot90(text,x,y);

            }else {
                layoutRot270(text,x,y);

            }

        }
        else if (orient==0){
            layoutRot0(text,x,y,mirror);

        }
        else if (orient==180){
            layoutRot180(text,x,y,mirror);

        }

        // Runs after layout so that both buffers describe the same characters.
        updateTextBuffer(text,x,y);

        GLES20.glUseProgram(program);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textureId);//绑定材质
        // The sampler reads texture unit 0, which is where the atlas is bound as long as unit 0 is
        // the active unit.
        GLES20.glUniform1i(textureHandle,0);

        GLES20.glUniformMatrix4fv(mvpHandle,1,false,mvpMatrix,0);
        //Enable a handle to the vertex coordinates
        GLES20.glEnableVertexAttribArray(posHandle);



        // Stride 8 bytes: two tightly packed floats per vertex.
        GLES20.glVertexAttribPointer(posHandle, 2, GLES20.GL_FLOAT, false,
                2 * 4, vertexBuffer);


        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);//设置混合模式

        // Enable a handle to the texture coordinates
        GLES20.glEnableVertexAttribArray(texCoordHandle);


        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false,
                2 * 4, texCoordBuffer);


        // Source-over alpha blending mixes the translucent glyphs and their transparent cell
        // backgrounds with what the framebuffer already holds.
        GLES20.glEnable(GLES20.GL_BLEND);


        // Then six vertices per character are drawn, capped at the vertices vertexBuffer holds
        // (capacity / 2); a 5-character string draws 30 vertices from buffers of at least 60
        // floats.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);//设置混合模式




        // Draw the glyph triangles
       GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, Math.min(text.length() * 6, vertexBuffer.capacity() / 2));

        // Disable vertex arrays
        GLES20.glDisableVertexAttribArray(posHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glUseProgram(program);




    }


    /**
     * Same drawing sequence as drawText, but orient is a code rather than degrees. 0 lays out
     * upright through layoutRot90, 1 uses layoutRot0 and any other value uses layoutRot180, with
     * front picking the branch in the latter two. Every call produces a fresh layout, and the
     * program is unbound at the end.
     */
    public void drawTextMirrored(String text, int x, int y, int orient, boolean front) {
        boolean mirror = front;

        if (orient == 0) {
            layoutRot90(text, x, y);
        } else if (orient == 1) {
            layoutRot0(text, x, y, mirror);
        } else {
            layoutRot180(text, x, y, mirror);
        }

        updateTextBuffer(text, x, y);



        GLES20.glUseProgram(program);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textureId);//绑定材质
        GLES20.glUniform1i(textureHandle,0);

        GLES20.glUniformMatrix4fv(mvpHandle,1,false,mvpMatrix,0);
        //Enable a handle to the vertex coordinates
        GLES20.glEnableVertexAttribArray(posHandle);


        GLES20.glVertexAttribPointer(posHandle, 2, GLES20.GL_FLOAT, false,
                2 * 4, vertexBuffer);


        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);//设置混合模式

        // Enable a handle to the texture coordinates
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false,
                2 * 4, texCoordBuffer);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);//设置混合模式


        // Draw the glyph triangles
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, Math.min(text.length() * 6, vertexBuffer.capacity() / 2));

        // Disable vertex arrays
        GLES20.glDisableVertexAttribArray(posHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glUseProgram(0);
    }

    /**
     * Writes six texture coordinates per character in the corner order fillQuad uses: glyph
     * bottom-left, top-left, bottom-right, top-left, bottom-right, top-right. Characters go
     * through getGlyphIndex, so unknown ones take the space cell.
     */
    public  void updateTextBuffer(String txt, float x, float y) {
        ensureCapacity(txt.length());
        int bufferIndex=0;
        int curGlyphIndex;


        for(int i=0;i<txt.length();i++){

        curGlyphIndex=getGlyphIndex(txt.charAt(i));
        // Indices 2 and 3 of a computeQuadUv result are the cell's bottom-left.
        textVertices[bufferIndex + 0] = glyphUvs[curGlyphIndex][2];


        textVertices[bufferIndex + 1] = glyphUvs[curGlyphIndex][3];

        textVertices[bufferIndex + 2] = glyphUvs[curGlyphIndex][0];
        textVertices[bufferIndex + 3] = glyphUvs[curGlyphIndex][1];

        textVertices[bufferIndex + 4] = glyphUvs[curGlyphIndex][4];
        textVertices[bufferIndex + 5] = glyphUvs[curGlyphIndex][5];

        textVertices[bufferIndex + 6] = glyphUvs[curGlyphIndex][0];
        textVertices[bufferIndex + 7] = glyphUvs[curGlyphIndex][1];

        textVertices[bufferIndex + 8] = glyphUvs[curGlyphIndex][4];
        textVertices[bufferIndex + 9] = glyphUvs[curGlyphIndex][5];

        textVertices[bufferIndex +10] = glyphUvs[curGlyphIndex][6];
        textVertices[bufferIndex +11] = glyphUvs[curGlyphIndex][7];

        bufferIndex += 12;


        }

        // A fresh direct buffer spanning the whole array, including stale floats beyond this text,
        // which the draw count leaves out.
        texCoordBuffer= toFloatBufferCopy(textVertices);

    }


    /**
     * Lays characters out left to right and upright (rot 0), starting at design position (x, y)
     * scaled into view pixels. Each ASCII quad is 44x60 design pixels and each CJK quad 49x60, so
     * the whole atlas cell is stretched to that size.
     */
    public void layoutRot90(String text,int x,int y){
        ensureCapacity(text.length());
        int  newX=x,newY=y;
        int curGlyphIndex;
        for (int i=0;i<text.length();i++)
        {

            curGlyphIndex=getGlyphIndex(text.charAt(i));

            // Indices below 96 are ASCII cells with measured widths; CJK cells use a fixed step.
            if (curGlyphIndex<96){

                fillQuad(quadBuffer, 0,
                        i*12, viewWidth,viewHeight,
                        (newX)*scale,
                        (newY)*scale,
                        (int)(44*scale),
                        (int)(60*scale));
                 // Advance in design pixels is the measured width plus 3, truncated. Example: x=20
                 // and a width of 24.5 move newX to 47; at scale 0.6667 the next quad starts at
                 // 31.3 view pixels.
                 newX=(int)(newX+charWidths[curGlyphIndex])+3;
            }else {

                fillQuad(quadBuffer, 0,
                        i*12, viewWidth,viewHeight,
                        (newX)*scale,
                        (newY)*(scale),
                        (int)(49*scale),
                        (int)(60*scale));
                // CJK characters step a fixed 40 design pixels while their quads are 49 wide, so
                // neighbouring CJK quads overlap by 9 design pixels.
                newX=newX+40;
            }



        }


        // Converted after the loop so the buffer holds every quad; in a grown array, quads past
        // the end of this text are left from earlier calls.
        vertexBuffer= toFloatBuffer(quadBuffer);

    }

    /**
     * With front false the text runs down the view's right side. Each glyph takes a quarter turn
     * clockwise (rot 1) in a 60x44 design box whose left edge sits at viewWidth - y*scale -
     * 60*scale and whose top is x*scale, so a growing newX moves it down. With front true the
     * glyphs stand upright with a step of width+2, and fillQuad gets height and width swapped, so
     * x is normalized against viewHeight and y against viewWidth.
     */
    public void layoutRot0(String text,int x,int y,boolean front){
        ensureCapacity(text.length());

        int  newX=x,newY=y;

        int curGlyphIndex;

        for (int i=0;i<text.length();i++)
        {

            curGlyphIndex=getGlyphIndex(text.charAt(i));

            if (curGlyphIndex<96){

                if (front==false){

                    fillQuad(quadBuffer, 1,
                            i*12, viewWidth,viewHeight,
                            viewWidth-newY*scale-60*(scale),
                            newX*(scale),
                            (int)(60*scale),(int)(44*scale));
                    // Example at scale 1 in a 1080-wide view with x=100 and y=50: the first box
                    // spans x 970..1030 and y 100..144.
                    newX=(int)(newX+charWidths[curGlyphIndex])+2;

                }else {

                    fillQuad(quadBuffer, 0,
                            i*12, viewHeight,viewWidth,
                            (newX)*scale,
                            (newY)*scale,
                            (int)(44*scale),(int)(60*scale));
                    newX=(int)(newX+charWidths[curGlyphIndex])+2;

                }

            }else {

                if (front==false){

                    fillQuad(quadBuffer, 1,
                            i*12, viewWidth,viewHeight,
                            viewWidth-newY*scale-60*(scale),
                            newX*(scale),
                            (int)(60*scale),(int)(49*scale));
                    // CJK characters step 40 design pixels down the column inside 49-tall boxes.
                    newX=newX+40;

                }else {
                    fillQuad(quadBuffer, 0,
                            i*12, viewHeight,viewWidth,
                            (newX)*scale,
                            (newY)*scale,
                            (int)(49*scale),(int)(60*scale));
                    newX=newX+40;

                }

            }

        }


        vertexBuffer= toFloatBuffer(quadBuffer);

    }

    /**
     * With front false the text runs up the view's left side. Glyphs take a quarter turn
     * counterclockwise (rot 2) in 60x44 boxes with left edge y*scale and top viewHeight - x*scale
     * - 44*scale, so a growing newX moves each glyph upward. With front true it matches
     * layoutRot0's front branch.
     */
    public void layoutRot180(String text,int x,int y,boolean front){
        ensureCapacity(text.length());

        int  newX=x,newY=y;

        int curGlyphIndex;

        for (int i=0;i<text.length();i++)
        {

            curGlyphIndex=getGlyphIndex(text.charAt(i));

            if (curGlyphIndex<96){


                if (front==false){
                    // Example at scale 1 in a 1920-high view with x=100 and y=50: the box spans x
                    // 50..110 and y 1776..1820.
                    fillQuad(quadBuffer, 2,
                            i*12, viewWidth,viewHeight,
                            newY*scale, (viewHeight-newX*scale)-(float)(44*scale),
                            (int)(60*scale),(int)(44*scale));
                    newX=(int)(newX+charWidths[curGlyphIndex])+2;


                }else {
                    //前置 映射镜像纹理
                    fillQuad(quadBuffer, 0,
                            i*12, viewHeight,viewWidth,
                            (newX)*(scale),
                            (newY)*(scale),
                            (int)(44*scale),(int)(60*scale));
                    newX=(int)(newX+charWidths[curGlyphIndex])+2;


                }
            }else {

                if (front==false){
                    // CJK boxes are 49 tall and offset by 49, so their bottom edge also sits at
                    // viewHeight - x*scale, in line with the ASCII boxes.
                    fillQuad(quadBuffer, 2,
                            i*12, viewWidth,viewHeight,
                            newY*scale, (viewHeight-newX*scale)-(float)(49*scale),
                            (int)(60*scale),(int)(49*scale));
                    newX=newX+40;


                }else {
                    //前置 映射镜像纹理
                    fillQuad(quadBuffer, 0,
                            i*12, viewHeight,viewWidth,
                            (newX)*(scale),
                            (newY)*(scale),
                            (int)(49*scale),(int)(60*scale));
                    newX=newX+40;


                }

            }

        }


        vertexBuffer= toFloatBuffer(quadBuffer);

    }



    /**
     * Turns the text half around (rot 3) by reflecting each box through the view centre. The box's
     * top-left is (viewWidth - x*scale - 44*scale, viewHeight - y*scale - 60*scale), so text that
     * starts near the top-left is drawn near the bottom-right and advances leftward.
     */
    private  void  layoutRot270(String text,int x,int y){
        ensureCapacity(text.length());

        int  newX=x,newY=y;
        int curGlyphIndex;
        for (int i=0;i<text.length();i++)
        {

            curGlyphIndex=getGlyphIndex(text.charAt(i));

            if (curGlyphIndex<96){
                // Example at scale 1 in a 1080x1920 view with x=20 and y=30: the first box spans x
                // 1016..1060 and y 1830..1890.
                fillQuad(quadBuffer, 3,
                        i*12, viewWidth,viewHeight,
                        (viewWidth)-(newX)*(scale)-44*scale,
                        (viewHeight)-(newY)*(scale)-60*scale,
                        (int)(44*scale),(int)(60*scale));
                newX=(int)(newX+charWidths[curGlyphIndex])+3;
            }else {
                fillQuad(quadBuffer, 3,
                        i*12, viewWidth,viewHeight,
                        (viewWidth)-(newX)*(scale)-44*scale,
                        (viewHeight)-(newY)*(scale)-60*scale,
                        (int)(49*scale),(int)(60*scale));
                // Fixed 40-pixel design step for CJK, as in the other layouts.
                newX=newX+40;
            }



        }


        vertexBuffer= toFloatBuffer(quadBuffer);

    }


    /**
     * Maps a character to its row in glyphUvs and, below 96, to its slot in charWidths.
     */
    public int getGlyphIndex(char charString){

        int cur=0;

        // Codes 32..127 map to 0..95: 'A' (65) gives 33, and 127 gives 95, the second space cell.
        if (charString >= 32 && charString <= 127) {

            cur = (int) charString;

            return (cur - 32);
        }else {

            switch (charString){

                // The returned indices follow the order in which loadFont draws weelarray, 96
                // through 106.
                case '星':

                    return 96;


                case '期':

                    return 97;


                case '一':
                    return 98;

                case '二':
                    return 99;

                case '三':
                    return 100;


                case '四':
                    return 101;

                case '五':
                    return 102;

                case '六':
                    return 103;

                case '日':
                    return 104;

                case '年':
                    return 105;

                case '月':
                    return 106;
                default:
                    // Any other character, including codes below 32, falls back to index 0, the
                    // space cell.
                    return 0;
            }

        }

    }

}
