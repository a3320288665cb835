/*
 * Draws a textured rectangle over the current OpenGL ES 2.0 frame using alpha blending. Each
 * constructor works out a pixel rectangle from a 1080 by 1920 reference size and the dimensions it
 * is given. computeQuadCoords converts that rectangle into normalized device coordinates twice,
 * once per frame shape, and keeps the results as two vertex buffers. The constructors also compile
 * and link the shader program, so they must run on a thread with a current GL context. Callers
 * upload a Bitmap with createTexture, then call drawByOrientation or drawByRotation, and each
 * picks one of the two buffers.
 */
package at.obvenor.Lvideo;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import at.obvenor.MyApplication;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OverlayRenderer2
{
    /**
     * createProgram looks up vPosition, vCoordinate, uMVPMatrix and the fragment shader's vTexture
     * by name, so renaming one here needs the same change there.
     */
    private final String vertexShaderCode =
                "uniform mat4 uMVPMatrix;\n"+
                "attribute vec4 vPosition;\n"+
                "attribute vec2 vCoordinate;\n"+

                "\n"+
                "varying vec2 aCoordinate;\n"+

                "\n"+
                "void main(){\n"+
                "    gl_Position=uMVPMatrix * vPosition;\n"+
                "    aCoordinate=vCoordinate;\n"+
                "}";

    // 片段着色器
    private final String fragmentShaderCode =
                "precision mediump float;\n"+

                "\n"+
                "uniform sampler2D vTexture;\n"+      // 纹理，用来存储图片
                "varying vec2 aCoordinate;\n"+        // 纹理的坐标
                "\n"+
                "void main(){\n"+                     // 用指定的坐标方式从纹理中拾取对应点的像素值，并赋予该像素
                "    gl_FragColor=texture2D(vTexture,aCoordinate);\n"+
                "}";

    private int version;
    /**
     * This is the reference portrait frame, 1080 by 1920 pixels, against which the constructors
     * place and scale the quad.
     */
    private int refWidth;
    private int refHeight;
    /**
     * The default quad size in reference pixels is read only by the (w, h) constructor; the other
     * constructors take qW and qH as arguments.
     */
    private int quadWidth;
    private int quadHeight;
    /**
     * Each buffer holds eight floats: four (x, y) corners in TL, BL, BR, TR order, which the draw
     * methods bind as the position attribute.
     */
    private FloatBuffer coordsSecondBuffer;
    private FloatBuffer coordsFirstBuffer;
    // 定义矩形元素的坐标 -> 顶点的顺序：左上 ，左下 ，右下，右上
    private final float coordsFirst[]={
            -1f ,0.90f, // 左上
            -1f ,0.6917f, //左下
            0.111f, 0.6917f, // 右下
            0.111f,0.90f};

    /**
     * Every constructor overwrites these literal values, and those of coordsFirst, through
     * computeQuadCoords before the buffer is built.
     */
    private final float coordsSecond[]={
            -1f ,0.90f ,// 左上
            -1f ,0.6222f, // 左下
            0.1111f, 0.6222f,// 右下
            0.111f,0.90f};

    /**
     * The texture corners follow the vertex order TL, BL, BR, TR. GLUtils.texImage2D stores the
     * bitmap's first row at t=0, so with t=0 at the top the image appears upright. The s
     * coordinate stops at 0.99 rather than 1.
     */
    private final float texCoords[] ={
            0f,0f,
            0f,1f,
            0.99f,1f,
            0.99f,0f};

    private FloatBuffer texCoordBuffer;       // 用于将坐标映射到画布上


    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int textureHandle;
    private int mvpMatrixHandle;

    /**
     * This is the identity matrix and nothing in this class changes it, so positions from
     * computeQuadCoords reach the screen unchanged.
     */
    private float[] mvpMatrix = new float[]{
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };

    /**
     * Offsets of 60 and the 650x200 size are scaled by w/1080, or by w/1440 for a square frame,
     * then truncated to int. For w=1080 and h=1920 the scale is 1, so the quad spans x 60..710 and
     * y 60..260.
     */
    public OverlayRenderer2(int w, int h)
    {
        refWidth=1080;
        refHeight=1920;

        quadWidth=650;
        quadHeight=200;

        version=1;

        float scale=w/(float)refWidth;

        if(w==h)
            scale=w/1440f;

        int x=(int)(60*scale);
        int y=(int)(60*scale);

        computeQuadCoords(coordsSecond, w, h, x, y , (int)(quadWidth*scale), (int)(quadHeight*scale));
        coordsSecondBuffer= createFloatBuffer(coordsSecond);

        // The same pixel rectangle is mapped into a frame h wide and w high, so the offsets are
        // measured against the swapped axes.
        computeQuadCoords(coordsFirst, h, w, x, y , (int)(quadWidth*scale), (int)(quadHeight*scale));
        coordsFirstBuffer= createFloatBuffer(coordsFirst);

        initTexCoordBuffer();

        createProgram();
    }

    /**
     * Position and quad size are used as given, with no scaling. coordsSecond maps them into a
     * 1080 by 1080 square and coordsFirst into a frame 1920 wide and 1080 high.
     */
    public OverlayRenderer2(int x, int y, int qW, int qH)
    {
        refWidth=1080;
        refHeight=1920;

        quadWidth=650;
        quadHeight=200;

        version=1;

        computeQuadCoords(coordsSecond, refWidth, refWidth, x, y, qW, qH);
        coordsSecondBuffer= createFloatBuffer(coordsSecond);

        computeQuadCoords(coordsFirst, refHeight, refWidth, x, y, qW, qH);
        coordsFirstBuffer= createFloatBuffer(coordsFirst);

        initTexCoordBuffer();

        createProgram();
    }

    /**
     * The quad is pinned to the left edge (x=0) with its bottom 10*density above w. Here w is the
     * reference width 1080, stretched by screenHeight/screenWidth for rotation 90 or 270, or set
     * to 1440 for a square screen. The offset and size are then scaled by screenWidth/1080, or by
     * screenWidth/1440 for a square screen.
     */
    public OverlayRenderer2(int rotation, int qW, int qH, int screenWidth, int screenHeight)
    {
        refWidth=1080;
        refHeight=1920;

        quadWidth=650;
        quadHeight=200;

        version=1;

        float scale1=screenHeight/(float)screenWidth;

        int w=refWidth;
        if(rotation==90 || rotation==270)
            w=(int)(refWidth*scale1);

        float scale=screenWidth/(float)refWidth;

        if(screenWidth==screenHeight)
        {
            w=1440;
            scale=screenWidth/1440f;
        }

        int x=0;
        // Take rotation 0, a 1080x1920 screen, density 3 and qH=200: w=1080, scale=1, so
        // y=1080-30-200=850. In coordsFirst's frame, 1920 wide and 1080 high, the quad then spans
        // y 850..1050, 30 pixels above the bottom.
        int y=(int)((w-(10*MyApplication.density)-qH)*scale);

        computeQuadCoords(coordsSecond, screenWidth, screenHeight, x, y, (int)(qW*scale), (int)(qH*scale));
        coordsSecondBuffer= createFloatBuffer(coordsSecond);

        // This is the same expression as above, so both buffers share the top offset.
        y=(int)((w-(10*MyApplication.density)-qH)*scale);

        computeQuadCoords(coordsFirst, screenHeight, screenWidth, x, y, (int)(qW*scale), (int)(qH*scale));
        coordsFirstBuffer= createFloatBuffer(coordsFirst);

        initTexCoordBuffer();

        createProgram();
    }

    // Converts a pixel rectangle into normalized device coordinates (TL, BL, BR, TR)
    public void computeQuadCoords(float c[], int w, int h, int x, int y, int qW, int qH)
    {
        // 左上
        float px1=0f;
        float py1=0f;

        float px2=0f;
        float py2=0f;

        float px3=0f;
        float py3=0f;

        float px4=0f;
        float py4=0f;

        // left upper
        if(x<=w/2 && y<=h/2)
        {
            // All four branches reduce to px=(x-w/2)/(w/2) and py=(h/2-y)/(h/2). This turns pixels
            // with a top-left origin and y pointing down into NDC with y pointing up, and w/2 and
            // h/2 use integer division. A point exactly on a centre line takes the first matching
            // branch and gets the same value. Example: w=1080, h=1920, x=60, y=60 gives
            // px1=-480/540≈-0.889 and py1=900/960=0.9375.
            px1=-1*((w/2)-x)/(float)(w/2);
            py1=((h/2)-y)/(float)(h/2);

        }
        else if(x<=w/2 && y>=h/2)
        {
            px1=-1*((w/2)-x)/(float)(w/2);
            py1=-1*(y-h/2)/(float)(h/2);
        }
        else if(x>=w/2 && y<=h/2)
        {
            px1=((x)-(w/2))/(float)(w/2);
            py1=((h/2)-y)/(float)(h/2);
        }
        else if(x>=w/2 && y>=h/2)
        {
            px1=((x)-(w/2))/(float)(w/2);
            py1=-1*(y-h/2)/(float)(h/2);
        }

        // The corners are visited by moving y down by qH, then x right by qW, then y back up,
        // which yields TL, BL, BR, TR. The triangle fan and texCoords depend on this order.
        y=y+qH;

        // left bottom
        if(x<=w/2 && y<=h/2)
        {
            px2=-1*((w/2)-x)/(float)(w/2);
            py2=((h/2)-y)/(float)(h/2);

        }
        else if(x<=w/2 && y>=h/2)
        {
            px2=-1*((w/2)-x)/(float)(w/2);
            py2=-1*(y-h/2)/(float)(h/2);
        }
        else if(x>=w/2 && y<=h/2)
        {
            px2=((x)-(w/2))/(float)(w/2);
            py2=((h/2)-y)/(float)(h/2);
        }
        else if(x>=w/2 && y>=h/2)
        {
            px2=((x)-(w/2))/(float)(w/2);
            py2=-1*(y-h/2)/(float)(h/2);
        }

        // Continuing the example, y=260 gave py2=700/960≈0.729, and x now becomes 710, giving
        // px3=170/540≈0.315.
        x=x+qW;
        // right bottom
        if(x<=w/2 && y<=h/2)
        {
            px3=-1*((w/2)-x)/(float)(w/2);
            py3=((h/2)-y)/(float)(h/2);

        }
        else if(x<=w/2 && y>=h/2)
        {
            px3=-1*((w/2)-x)/(float)(w/2);
            py3=-1*(y-h/2)/(float)(h/2);
        }
        else if(x>=w/2 && y<=h/2)
        {
            px3=((x)-(w/2))/(float)(w/2);
            py3=((h/2)-y)/(float)(h/2);
        }
        else if(x>=w/2 && y>=h/2)
        {
            px3=((x)-(w/2))/(float)(w/2);
            py3=-1*(y-h/2)/(float)(h/2);
        }

        y=y-qH;
        // right upper
        if(x<=w/2 && y<=h/2)
        {
            px4=-1*((w/2)-x)/(float)(w/2);
            py4=((h/2)-y)/(float)(h/2);

        }
        else if(x<=w/2 && y>=h/2)
        {
            px4=-1*((w/2)-x)/(float)(w/2);
            py4=-1*(y-h/2)/(float)(h/2);
        }
        else if(x>=w/2 && y<=h/2)
        {
            px4=((x)-(w/2))/(float)(w/2);
            py4=((h/2)-y)/(float)(h/2);
        }
        else if(x>=w/2 && y>=h/2)
        {
            px4=((x)-(w/2))/(float)(w/2);
            py4=-1*(y-h/2)/(float)(h/2);
        }

        // c must hold at least eight floats; it is written in place and its old contents are
        // ignored.
        c[0]=px1;
        c[1]=py1;
        c[2]=px2;
        c[3]=py2;
        c[4]=px3;
        c[5]=py3;
        c[6]=px4;
        c[7]=py4;
    }

    /**
     * The floats are copied into a direct, native-order buffer of 4 bytes each, as
     * glVertexAttribPointer needs for client-side arrays. The position is reset to 0 so GL reads
     * from the first element. Calling it through Buffer binds to Buffer.position(int), which every
     * Java runtime has, rather than the FloatBuffer override added in Java 9.
     */
    public FloatBuffer createFloatBuffer(float c[])
    {
        ByteBuffer bb=ByteBuffer.allocateDirect(c.length*4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer=bb.asFloatBuffer();
        buffer.put(c);
        ((Buffer) buffer).position(0);

        return buffer;
    }

    /**
     * texCoordBuffer is built the same way as in createFloatBuffer, and both draw methods share
     * it.
     */
    public void initTexCoordBuffer()
    {
        ByteBuffer bb= ByteBuffer.allocateDirect(texCoords.length*4);
        bb.order(ByteOrder.nativeOrder());
        texCoordBuffer=bb.asFloatBuffer();
        texCoordBuffer.put(texCoords);
        ((Buffer) texCoordBuffer).position(0);
    }

    /**
     * loadShader returns 0 on a compile error, which makes the link fail, so compile and link
     * errors both end in the RuntimeException carrying the link log. The shaders are deleted on
     * both paths; GL keeps an attached shader alive until its program is deleted.
     */
    public void createProgram()
    {
        // prepare shaders and OpenGL program
        int vertexShader= loadShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader= loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        program= GLES20.glCreateProgram();             // create empty OpenGL Program
        GLES20.glAttachShader(program, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(program, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(program);                  // creates OpenGL program executables

        // If the link failed, delete the program.
        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0)
        {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            throw new RuntimeException("Error linking program: " + log);
        }

        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        // Set program handles for filter drawing
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "vCoordinate");
        textureHandle = GLES20.glGetUniformLocation(program, "vTexture");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
    }

    /**
     * This returns the new shader handle, or 0 after deleting the shader when compilation fails;
     * the compile log is not read.
     */
    public static int loadShader(int type, String code)
    {
        int shader= GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        // 判断加载shader是否成功
        int[] compiled= new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0)
        {
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    /**
     * It returns 0 when GL yields no texture name, or when bitmap is null, in which case it
     * deletes the name first. Otherwise it uploads the bitmap as RGBA level 0 with linear
     * filtering, edge clamping and no mipmaps, unbinds it and returns the id. This class never
     * deletes that texture, so the caller owns it.
     */
    public int createTexture(Bitmap bitmap)
    {
        final int textures[] = new int[1];
        GLES20.glGenTextures(1, textures, 0);

        if (textures[0] == 0)
        {
            return 0;
        }

        if (bitmap == null)
        {
            GLES20.glDeleteTextures(1, textures, 0);
            return 0;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        return textures[0];
    }

    /**
     * orientation 0 draws with coordsSecondBuffer, and 1 or 2 draw with coordsFirstBuffer.
     */
    public void drawByOrientation(int textureHandleID, int orientation)
    {

        GLES20.glUseProgram(program);

        // bind texture to fragment shader
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleID);
        // The sampler reads texture unit 0, so the bind above reaches the shader only while unit 0
        // is the active unit.
        GLES20.glUniform1i(textureHandle, 0);

        // pass the model view projection matrix
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionHandle);

        if(orientation==0)
        {
            GLES20.glVertexAttribPointer(positionHandle, 2,
                    GLES20.GL_FLOAT, false,
                    2 * 4, coordsSecondBuffer);

        }
        else if(orientation==1)
        {
            GLES20.glVertexAttribPointer(positionHandle, 2,
                    GLES20.GL_FLOAT, false,
                    2 * 4, coordsFirstBuffer);

        }
        else if(orientation==2)
        {
            GLES20.glVertexAttribPointer(positionHandle, 2,
                    GLES20.GL_FLOAT, false,
                    2 * 4, coordsFirstBuffer);
        }


        // Prepare the texturecoordinates
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2,
                GLES20.GL_FLOAT, false,
                2 * 4, texCoordBuffer);

        //Draw the rect
        {
            // This is non-premultiplied alpha blending over the existing frame, and blending stays
            // enabled afterwards. The fan over TL, BL, BR, TR covers the rectangle with two
            // triangles.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

        }

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);

        // The arrays and the texture binding are released so that later draws with other programs
        // do not read this quad's state.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);

        GLES20.glUseProgram(program);

    }

    /**
     * Rotation is in degrees: 90 or 270 use coordsSecondBuffer, and 0 or 180 use
     * coordsFirstBuffer. This pairs 0 with the buffer opposite to the one orientation 0 gets in
     * drawByOrientation; the GL state set is otherwise identical.
     */
    public void drawByRotation(int textureHandleID, int rotation)
    {

        GLES20.glUseProgram(program);

        // bind texture to fragment shader
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleID);
        GLES20.glUniform1i(textureHandle, 0);

        // pass the model view projection matrix
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionHandle);

        if(rotation==90)
        {
            GLES20.glVertexAttribPointer(positionHandle, 2,
                    GLES20.GL_FLOAT, false,
                    2 * 4, coordsSecondBuffer);

        }
        else if(rotation==270)
        {
            GLES20.glVertexAttribPointer(positionHandle, 2,
                    GLES20.GL_FLOAT, false,
                    2 * 4, coordsSecondBuffer);
        }
        else if(rotation==0)
        {
            GLES20.glVertexAttribPointer(positionHandle, 2,
                    GLES20.GL_FLOAT, false,
                    2 * 4, coordsFirstBuffer);
        }
        else if(rotation==180)
        {
            GLES20.glVertexAttribPointer(positionHandle, 2,
                    GLES20.GL_FLOAT, false,
                    2 * 4, coordsFirstBuffer);
        }

        // Prepare the texturecoordinates
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2,
                GLES20.GL_FLOAT, false,
                2 * 4, texCoordBuffer);

        //Draw the rect
        {
            // This uses the same blending and fan as drawByOrientation, and blending is left
            // enabled.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

        }

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);

        GLES20.glUseProgram(program);

    }
}
