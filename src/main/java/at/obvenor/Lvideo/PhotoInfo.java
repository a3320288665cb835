/*
 * A mutable record of one timed item holding a label, category and text, start and end times, a
 * position, x and y scale, and an angle, all set in one call by assign.
 */
package at.obvenor.Lvideo;

public class PhotoInfo
{
    public String label;
    public long   startTime=0;
    public long   endTime;
    public String category;
    public String text;

    public double posX=0;
    public double posY=0;

    /**
     * Scale and angle start at -1000, and position and startTime at 0, until assign overwrites
     * them.
     */
    public double scaleX=-1000;
    public double scaleY=-1000;

    public double angle=-1000;

    public void assign(String label, long startTime, long endTime, String category, String text, double x, double y, double scaleX, double scaleY, double angle)
    {
        this.label=label;
        this.startTime=startTime;
        this.endTime=endTime;
        this.category=category;
        this.text=text;

        this.posX=x;
        this.posY=y;

        this.scaleX=scaleX;
        this.scaleY=scaleY;

        this.angle=angle;
    }
}
