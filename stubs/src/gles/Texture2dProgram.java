// Stand-in for the GL drawing sample's Texture2dProgram (gles, in no artifact): a plain stand-in with no
// GL program behind it (a renderer: the host has no GL). It keeps its type and the texture size.
package gles;

public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_EXT
    }

    private final ProgramType programType;
    private int texWidth;
    private int texHeight;

    public Texture2dProgram(ProgramType programType) {
        this.programType = programType;
    }

    public ProgramType getProgramType() {
        return programType;
    }

    public void setTexSize(int width, int height) {
        texWidth = width;
        texHeight = height;
    }
}
