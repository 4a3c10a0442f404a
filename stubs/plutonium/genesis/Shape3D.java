package plutonium.genesis;

import java.io.Serializable;

/**
 * Stand-in for the outside modelling library's shape class, which can't be had: only the
 * serializable data that ShapeLoader, Mesh, RoadProfile, Vehicle and BurningMetalApplet use.
 * Vertices are x, y, z triples; vertexIndex and textureIndex hold three entries per triangle,
 * colorIndex one; textureUV holds u, v byte pairs.
 */
public class Shape3D implements Serializable {
    public float[] vertex;
    public short[] vertexIndex;
    public byte[] textureUV;
    public short[] textureIndex;
    public int[] color;
    public short[] colorIndex;
    public String textureName;

    public Shape3D() {
    }
}
