// Stand-in for the GL drawing sample's FullFrameRect (gles, in no artifact): a plain stand-in that
// draws nothing (a renderer: the host has no GL). It hands out texture names, keeps its program and
// zoom, and lets the camera renderer run.
package gles;

public class FullFrameRect {
    private static int nextTexture = 1;

    private Texture2dProgram program;
    private float zoom = 1f;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    public void release(boolean doEglCleanup) {
        program = null;
    }

    public Texture2dProgram getProgram() {
        return program;
    }

    public void changeProgram(Texture2dProgram program) {
        this.program = program;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public int createTextureObject() {
        synchronized (FullFrameRect.class) {
            return nextTexture++;
        }
    }

    public void drawFrame(int textureId, float[] texMatrix, int rotation) {
    }
}
