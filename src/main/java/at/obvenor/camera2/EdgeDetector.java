package at.obvenor.camera2;

import android.graphics.Bitmap;

import com.google.android.exoplayer2.util.Log;

import java.util.LinkedList;

/**
 * Canny-style edge detector. All matrices are indexed [row][column] and sized to the source after
 * any downscaling. The result is both a grey bitmap and a packed bit array returned by getData.
 */
public class EdgeDetector {
    private Bitmap source;
    private int[][] gradient;
    private double[][] direction;
    private int height;
    private int width;
    private int highThreshold;
    private int lowThreshold;
    private float percentile;
    private static int weakValue = 125;
    private byte[] data;
    private long edgeCount = 0;

    /**
     *
     * @param source to be detect edges
     * @param percentile the ratio of edge to total pixels
     */
    public EdgeDetector(Bitmap source, float percentile) {
        // The longer side is capped at 200 and the aspect ratio kept, truncated: 800x600 becomes
        // 200x150. Smaller bitmaps are used as they are, so width never exceeds 200, which the
        // one-byte width in encodeBitmap relies on.
        int curSize = 200;

        if( Math.max(source.getWidth(), source.getHeight()) > curSize ) {
            int w, h;
            if( source.getWidth() > source.getHeight() ) {
                w = curSize;
                float ratio = source.getHeight() / (float)source.getWidth();
                h = (int) (curSize * ratio);
            } else {
                h = curSize;
                float ratio = source.getWidth() / (float)source.getHeight();
                w = (int) (curSize * ratio);
            }
            source = Bitmap.createScaledBitmap(source, w, h, false);
        }
        this.source = source;
        this.percentile = percentile;
        allocate();
    }

    /**
     * Must run after source is final, so gradient and direction match its size.
     */
    private void allocate() {
        height = source.getHeight();
        width = source.getWidth();
        gradient = new int[height][width];
        direction = new double[height][width];
    }

    /**
     * build a gaussian kernel
     * @param length kernel size = 2*length + 1
     * @param gaussianSigma
     * @return the gaussian distribution weight table
     */
    public float[][] gaussianKernel(int length, float gaussianSigma) {
        // Each weight is exp(-r/s)/(PI*s) with s = 2*sigma^2. For length 1 and sigma 0.6, s = 0.72
        // and the centre weight is about 0.44.
        int pixelLen = length*2 + 1;
        float[][] gaussianKernel = new float[pixelLen][pixelLen];
        float r = -1; // the squared distance from the kernel centre
        float s = 2 * gaussianSigma * gaussianSigma;
        float PI = 3.14159265f;

        int row = 0;
        for (int i = -length; i <= length; i++) // y axis
        {
            int u = 0;
            for (int j = -length; j <= length; j++) // x axis
            {
                r = (float) (i * i + j * j);
                gaussianKernel[row][u] = (float) (Math.exp(-r / s)) / (PI * s);
                u++;
            }
            row++;
        }

        return gaussianKernel;
    }

    /**
     * turn a bitmap into grey scale
     * @param src
     */
    public int[][] toGrayscale(Bitmap src) {
        // w holds the height and h the width, so mat is [row][column].
        int w=src.getHeight(), h=src.getWidth();
        int mat[][] = new int[w][h];

        for (int i=0; i < w; i++) {
            for (int j=0; j < h; j++) {
                int r, g, b;
                int p = src.getPixel(j, i);
                r = (p >> 16) & 0xff;
                g = (p >> 8) & 0xff;
                b = (p >> 0) & 0xff;

                // Plain channel mean with alpha ignored: pure red (255,0,0) gives 85.
                mat[i][j] = (r+g+b)/3;
            }
        }
        return mat;
    }

    /**
     * convolve with the gaussian kernel, return a matrix with values each pixel
     * @param mat the grey scale of a bitmap
     * @param kernelLength the size of the kernel
     * @param gaussianSigma
     */
    public int[][] convolve(int [][] mat, int kernelLength, float gaussianSigma) {
        // Works in place on mat. A border kernelLength wide is never smoothed and keeps its grey
        // values.
        float[][] gaussianKernel = gaussianKernel(kernelLength, gaussianSigma);
        int max = 0;
        int i2 = 0;
        int j;
        for(int i = kernelLength; i < width-kernelLength; i++)
            for(j = kernelLength; j < height-kernelLength; j++)
            {
                if(mat[j][i] > max)
                    max = mat[j][i];
                float sum = 0;

                for(int u = -kernelLength; u < kernelLength+1; u++)
                    for(int k = -kernelLength; k < kernelLength+1; k++)
                    {
                        sum += gaussianKernel[u+kernelLength][k+kernelLength] * mat[j + k][i + u];
                    }
                mat[j][i] = (int)sum;   //store the normalized value for further progress
                if(i2 < sum)
                    i2 = mat[j][i];
            }
        // Rescales so the largest smoothed value matches the largest original: if max is 200 and
        // i2 is 100, every inner value is doubled.
        float ratio = max / (float) i2;
        for(int i = kernelLength; i < width-kernelLength; i++)
            for(j = kernelLength; j < height-kernelLength; j++)
            {
                // The compound assignment truncates back to int.
                mat[j][i] *= ratio;
            }
        return mat;
    }

    /**
     * compute gradients of each pixel
     * @param mat convoluted matrix after gaussian convolution
     */
    public void computeGradient(int[][] mat) {
        // The outermost rows and columns stay 0 in gradient and direction.
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {

                // These are 2x2 differences averaged over two rows (gx) or two columns (gy), and
                // integer division truncates. Inputs are at most 255, so each lies in -255..255
                // and the magnitude stays below 361.
                int gx = (mat[y][x + 1] - mat[y][x] + mat[y + 1][x + 1] - mat[y + 1][x]) / 2;
                int gy = (mat[y][x] - mat[y+1][x] + mat[y][x+1] - mat[y+1][x+1]) / 2;

                gradient[y][x] = (int)Math.sqrt(gx * gx + gy * gy);
                direction[y][x] = Math.atan2(gy, gx);

                // atan2 gives (-PI, PI]. Shifting keeps direction in [0, 2*PI), which the sector
                // tests in suppressNonMaxima assume.
                if (direction[y][x] < 0)
                    direction[y][x] += Math.PI * 2;
            }
        }
    }

    /***
     * This function builds a new "edge image" which records the original points with larger intensity of each edge.
     * So only the local "peaks" would be reserved, and new edges may be discontinuous.
     * In this way the edge becomes thinner, while the edges at different directions are distinguished according to angle.
     * @param mat the gradient magnitude matrix
     * @param direction edge angle arc, ranged from 0 to 2*PI
     * @return edge matrix after NMS
     */
    public int[][] suppressNonMaxima(int[][] mat, double[][] direction) {
        int[][] result = new int[height][width];
        int x, y, sp = 0;
        double curDir, h1, h2;
        double Pi = Math.PI, x2, x1, y2, y1;
        // Row 0 and column 0 hold direction 0, which matches none of the four sectors, so the i-1
        // and j-1 reads below never happen there. An interior pixel with direction exactly 0 is
        // likewise never kept.
        for (int i = 0; i < height - 1; i++) {

            for (int j = 0; j < width - 1; j++) {
                curDir = direction[i][j];  /*Angle of actual point*/
                x = i;
                y = j;

                sp = (curDir / Pi) > 0 ? 1 : (((curDir / Pi) == 0) ? 0 : -1);

                // interpolate the two neighbours along the gradient direction and keep only local maxima
                if ((sp > 0 && (curDir / Pi) <= 0.25) | ((curDir / Pi) > 1 && (curDir / Pi) <= 1.25)) {
                    x1 = mat[i - 1][j + 1];
                    x2 = mat[i][j + 1];
                    y1 = mat[i + 1][j - 1];
                    y2 = mat[i][j - 1];
                    h1 = x2 + Math.abs(Math.tan(direction[i][j])) * (x1 - x2);
                    h2 = y2 + Math.abs(Math.tan(direction[i][j])) * (y1 - y2);
                    // The comparison is strict: a pixel tied with an interpolated neighbour is
                    // suppressed.
                    if ((mat[x][y] > h1) && (mat[x][y] > h2)) {
                        result[x][y] = 255;
                    }
                }
                if (((curDir / Pi) <= 2 && (curDir / Pi) > 1.75) | ((curDir / Pi) <= 1 && (curDir / Pi) > 0.75)) {
                    x1 = mat[i + 1][j + 1];
                    x2 = mat[i][j + 1];
                    y1 = mat[i - 1][j - 1];
                    y2 = mat[i][j - 1];
                    h1 = x2 + Math.abs(Math.tan(direction[i][j])) * (x1 - x2);
                    h2 = y2 + Math.abs(Math.tan(direction[i][j])) * (y1 - y2);
                    if (mat[x][y] > h1 && mat[x][y] > h2) {
                        result[x][y] = 255;
                    }
                }
                // The sectors overlap: 0.2*PI matches both this test and the first. A pixel is
                // kept if any matching test passes, and result is never reset to 0.
                if ((sp > 0 && (curDir / Pi) <= 0.5) | ((curDir / Pi) > 1 && (curDir / Pi) <= 1.5)) {
                    x1 = mat[i - 1][j];
                    x2 = mat[i - 1][j + 1];
                    y1 = mat[i + 1][j];
                    y2 = mat[i + 1][j - 1];
                    h1 = x1 + Math.abs(1 / Math.tan(direction[i][j])) * (x2 - x1);
                    h2 = y1 + Math.abs(1 / Math.tan(direction[i][j])) * (y2 - y1);
                    if ((mat[x][y] > h1) && (mat[x][y] > h2)) {
                        result[x][y] = 255;
                    }
                }
                if (((curDir / Pi) > 1.5 && (curDir / Pi) <= 1.75) | ((curDir / Pi) > 0.5 && (curDir / Pi) <= 0.75)) {
                    x1 = mat[i - 1][j];
                    x2 = mat[i - 1][j - 1];
                    y1 = mat[i + 1][j];
                    y2 = mat[i + 1][j + 1];
                    h1 = x1 + Math.abs(1 / Math.tan(direction[i][j])) * (x2 - x1);
                    h2 = y1 + Math.abs(1 / Math.tan(direction[i][j])) * (y2 - y1);
                    if ((mat[x][y] > h1) && (mat[x][y] > h2)) {
                        result[x][y] = 255;
                    }
                }
            }
        }
        return result;
    }

    /**
     * use the double threshold algorithms to detect real edges and discard impossible points
     * @param mat
     * @param highThreshold
     * @param lowThreshold
     */
    public void applyThresholds(int[][] mat, int highThreshold, int lowThreshold) {
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {

                // Only pixels kept by suppressNonMaxima change. The tests compare the gradient
                // magnitude, not mat.
                if (mat[y][x] == 255) { // if it was chose as edge

                    if (gradient[y][x] < lowThreshold) // if smaller than low threshold
                        mat[y][x] = 0;

                    // A gradient exactly equal to lowThreshold, or at least highThreshold, leaves
                    // the pixel at 255.
                    if (gradient[y][x] > lowThreshold && gradient[y][x] < highThreshold) // if between low and high threshold
                        mat[y][x] = weakValue;
                }
            }
        }
    }

    /**
     * compute the threshold of great likelihood to be edges
     * @param mat
     */
    private int computeHighThreshold(int[][] mat) {
        // 500 bins cover every magnitude computeGradient can produce, which stays below 361.
        int[] hist = new int[500];
        int res = 0;
        int j;
        int cnt = 0;

        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++)
                hist[mat[y][x]]++;
        }
        int edgesTotal=0;
        int last = 0;

        // Bin 0 is skipped, so the total counts only pixels with a nonzero gradient.
        for (int y = 1; y < 500; y++)
        {
            if (hist[y] > 0)
                last = y;
            edgesTotal += hist[y];
        }
        int NPH = (int)(percentile * edgesTotal);

        // Finds the lowest value at or below which at least NPH of those pixels lie. With 1000
        // such pixels and percentile 0.7, bins are summed until the count reaches 700. If that
        // happens only on adding the last non-empty bin, or NPH is 0, the result is 0.
        for (j = 1; j <= last; j++)
        {
            if(cnt >= NPH)
            {
                res = j - 1;
                break;
            }
            cnt += hist[j];
        }
        return res;
    }

    /**
     *
     * @param lowThreshold  the minimum value for a pixel to join an edge
     * @param mat   the matrix which has an edge in 255,0 pattern
     */
    public void traceEdges(double lowThreshold, int[][] mat) {
        // Flood fill from each 255 pixel: every 8-connected pixel at or above lowThreshold that is
        // reachable through such pixels becomes 255. Weak pixels not connected to a 255 pixel keep
        // their value.
        int[][] checked = new int[height][width];
        class Point2 {
            /**
             * x holds the row and y the column.
             */
            int x, y;
            Point2(int row,int column){
                x = row;
                y = column;
            }
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                if (mat[y][x] == 255 && checked[y][x] == 0) { //if it is a edge
                    if (mat[y][x] >= lowThreshold ) { // and larger than the certain threshold
                        if(checked[y][x] == 0) {
                            // checked stops a pixel from being queued twice. The 3x3 scan includes
                            // the pixel itself, which is already checked.
                            checked[y][x] = 1;
                            LinkedList<Point2> front = new LinkedList<>();
                            front.add(new Point2(y, x));
                            while (!front.isEmpty()) {
                                Point2 p = front.removeFirst();

                                for (int i3 = -1; i3 <= 1; i3++) {   //this point itself and its neighbours are included.
                                    for (int i4 = -1; i4 <= 1; i4++) {
                                            if ((p.x+i3 < 0 || p.x+i3 >= height || p.y+i4 < 0 || p.y+i4 >= width))
                                                continue;
                                            else if(mat[p.x+i3][p.y+i4] >= lowThreshold && checked[p.x+i3][p.y+i4] == 0) {
                                                front.add(new Point2(p.x+i3, p.y+i4));
                                                checked[p.x+i3][p.y+i4] = 1;
                                                mat[p.x+i3][p.y+i4] = 255;
                                            }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * translate infomation from matrix to bitmap and data bytes
     * @param mat
     */
    public Bitmap encodeBitmap(int[][] mat) {
        int h = mat.length, w = mat[0].length;
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int k=0;
        byte p = 0;
        edgeCount = 0;
        // One bit per pixel, rounded up to whole bytes, plus a trailing width byte.
        data = new byte[((w*h+7)/8)+1];

        for(int y = 0; y < h; y++)
        {
            for(int x = 0; x < w; x++)
            {
                int pixel;
                int temp = mat[y][x];
                // -16777216 is 0xFF000000, so each value becomes an opaque grey: 125 gives mid
                // grey, 255 white.
                pixel = -16777216 + (temp << 16) + (temp << 8) + temp;

                k = y*w + x;
                int u = k%8;

                if(mat[y][x] != 0){
                    edgeCount++;
                    // Any nonzero value sets a bit, so weak pixels count too. Pixel k goes to bit
                    // k%8 of byte k/8, least significant bit first.
                    p |= 1<<u;
                }

                if(u==7 || (y == h-1 && x == w-1))
                {
                    // Bytes are stored offset by -0x80, wrapping within a byte, and decodeBitmap
                    // type "0" adds it back. Pixels 0 and 2 set give p = 5, stored as -123.
                    data[k/8] = (byte)(p - 0x80);
                    p=0;
                }

                image.setPixel(x,y,pixel);
            }
        }
        // The width fits one byte only because the constructor keeps it at most 200.
        data[data.length-1] = (byte)(w - 0x80);
        return image;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Type "0" reads the layout written by encodeBitmap. Type "1" reads unshifted bits, with width
     * and height as the last two unsigned bytes. Any other type returns null. The output is only
     * black or white.
     */
    public static Bitmap decodeBitmap(byte[] source, String type) {
        Bitmap decoded = null;
        if(type.equals("0")) {
            int localMinWidth = source[source.length-1]+0x80;
            // Height comes from the byte count: 3751 bytes with width 200 give 3750*8/200 = 150
            // rows.
            int localMinHeight = (source.length-1)*8/localMinWidth;
            decoded = Bitmap.createBitmap(localMinWidth, localMinHeight, Bitmap.Config.RGB_565);
            for(int y = 0; y < localMinHeight; y++)
            {
                for(int x = 0; x < localMinWidth; x++)
                {
                    int pixel;
                    int index = y*localMinWidth + x;
                    int u = index%8;

                    boolean flag = (source[index/8]+0x80 & (1<<u)) != 0;
                    pixel = flag ? 0xffffffff : 0xff000000;

                    decoded.setPixel(x,y, pixel);
                }
            }
        } else if(type.equals("1")) {
            // Adding 0x100 reads the signed byte as 0..255.
            int localMinWidth = source[source.length-2] < 0 ? source[source.length-2] + 0x100 : source[source.length-2];
            int localMinHeight = source[source.length-1] < 0 ? source[source.length-1] + 0x100 : source[source.length-1];
            decoded = Bitmap.createBitmap(localMinWidth, localMinHeight, Bitmap.Config.RGB_565);
            for(int y = 0; y < localMinHeight; y++)
            {
                for(int x = 0; x < localMinWidth; x++)
                {
                    int pixel;
                    int index = y*localMinWidth + x;
                    int u = index%8;

                    boolean flag = (source[index/8] & (1<<u)) != 0;
                    pixel = flag ? 0xffffffff : 0xff000000;

                    decoded.setPixel(x,y, pixel);
                }
            }
        }
        return decoded;
    }

    public Bitmap detectEdges() {
        int[][] mat = toGrayscale(source);           // image to grayscale

        mat = convolve(mat, 1, 0.6f);
        computeGradient(mat);
        // The threshold is taken from the gradient histogram before suppression replaces mat with
        // 0/255 values.
        highThreshold = computeHighThreshold(gradient);
        mat = suppressNonMaxima(gradient, direction);

        // lowThreshold is 40% of the high one, truncated: 37 gives 14.
        lowThreshold = scaleThreshold(highThreshold);
        applyThresholds(mat, highThreshold, lowThreshold);
        // Passing weakValue lets both weak (125) and strong (255) pixels join an edge.
        traceEdges(weakValue, mat);

        { // report interior pixels that are not edges
            for(int y = 1; y < height-1; y++)
            {
                for (int x = 1; x < width - 1; x++) {
                    if (mat[y][x] == 255) {

                    } else
                        Log.d("edg", "???");
                }
            }
        }
        return encodeBitmap(mat);
    }

    private int scaleThreshold(int t) {
        double scale = 0.4;
        return (int)(t*scale);
    }
}
